/*
 * Hosts a site in a WebView with overlay panels for about, settings and no-connection states, all
 * shown through a shared popup container. The notification choice (English, French or Off) is
 * saved in SharedPreferences, sent to OneSignal as tags and shown with bullet icons. onCreate must
 * look up every view before hideAllView and updatePreferences run, because both touch those
 * fields. Swipe-to-refresh and the home button each reload content, and swipe-to-refresh also
 * rechecks connectivity.
 */
package com.dorranix.cpac;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.onesignal.OneSignal;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private RelativeLayout popupView;
    private RelativeLayout aboutView;
    private RelativeLayout settingsView;
    private RelativeLayout noInternetView;
    private TextView homeTextView;
    private SwipeRefreshLayout layoutRefresh;

    private ImageView engBullet;
    private ImageView frenchBullet;
    private ImageView offBullet;

    /**
     * Opened in onCreate on the "pref" file and holds only the Notification key.
     */
    SharedPreferences sharedpreferences;

    /**
     * The three choices are stored under Notification; English and French are also used as
     * OneSignal tag keys.
     */
    public static final String English = "English";
    public static final String French = "French";
    public static final String Off  = "Off";
    public static final String Notification  = "notification";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedpreferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        // Without this client, link clicks would be handed to an outside browser instead of
        // staying in this view.
        webView.setWebViewClient(new WebViewController());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.channel.example/");
        popupView = findViewById(R.id.popupview);
        aboutView = findViewById(R.id.aboutView);
        settingsView = findViewById(R.id.settingsView);
        noInternetView = findViewById(R.id.noInternetView);
        homeTextView = findViewById(R.id.home_btn);
        engBullet = findViewById(R.id.bullet_eng);
        frenchBullet = findViewById(R.id.bullet_french);
        offBullet = findViewById(R.id.bullet_off);
        layoutRefresh = findViewById(R.id.swipeLayout);
        // When online, this hides the popup and no-connection panels and reloads the current page;
        // when offline, it shows them.
        layoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(isNetworkAvailable()) {
                    popupView.setVisibility(View.GONE);
                    noInternetView.setVisibility(View.GONE);
                    // getUrl is null until a page has started loading, and then there is nothing
                    // to reload.
                    if(webView.getUrl() != null) {
                        webView.reload();
                    }
                } else {
                    popupView.setVisibility(View.VISIBLE);
                    noInternetView.setVisibility(View.VISIBLE);
                }
                // This runs on both branches, so the spinner always stops, even when offline.
                layoutRefresh.setRefreshing(false);
            }
        });
        // Order matters: panels are reset first, then the saved choice is applied (Off when none
        // is stored), and the connectivity check runs last so its overlay is not hidden again.
        hideAllView();
        populateAllBtnActions();
        updatePreferences(sharedpreferences.getString(Notification, Off));
        checkForInternetConnection();
    }

    /**
     * Goes back to the start page instead of reloading whatever page is current.
     */
    private void refresh() {
        webView.loadUrl("https://www.channel.example/");
    }

    /**
     * Uses the same visibility rule as the swipe handler but does not reload.
     */
    private void checkForInternetConnection() {
        if(isNetworkAvailable()) {
            popupView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.GONE);
        } else {
            popupView.setVisibility(View.VISIBLE);
            noInternetView.setVisibility(View.VISIBLE);
        }
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, such as in airplane mode, getActiveNetworkInfo returns null and
        // this yields false instead of throwing.
        return (activeNetworkInfo != null) && (activeNetworkInfo.isConnected());
    }

    /**
     * Both cancel buttons call hideAllView, which also closes the no-connection panel. The about
     * and settings buttons show the popup container along with their own panel.
     */
    private void populateAllBtnActions() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAllView();
            }
        });
        findViewById(R.id.settings_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAllView();
            }
        });
        findViewById(R.id.about_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupView.setVisibility(View.VISIBLE);
                aboutView.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupView.setVisibility(View.VISIBLE);
                settingsView.setVisibility(View.VISIBLE);
            }
        });
        homeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        populateSettingsBtnActions();
    }

    private void populateSettingsBtnActions() {
        findViewById(R.id.eng_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePreferences(MainActivity.English);
            }
        });
        findViewById(R.id.french_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePreferences(MainActivity.French);
            }
        });
        findViewById(R.id.off_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePreferences(MainActivity.Off);
            }
        });
    }


    /**
     * commit writes synchronously, so the choice is saved before the tags change. For example,
     * French sends tag French=1 and deletes English. Off, or any value that is not English or
     * French, deletes both tags and selects the Off bullet.
     */
    private void updatePreferences(String tag) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(Notification, tag);
        editor.commit();

        if(English.equals(tag)) {
            OneSignal.sendTag(tag, "1");
            OneSignal.deleteTag(French);
            engBullet.setImageResource(R.drawable.bullet_selected);
            frenchBullet.setImageResource(R.drawable.bullet);
            offBullet.setImageResource(R.drawable.bullet);
        } else if(French.equals(tag)) {
            OneSignal.sendTag(tag, "1");
            OneSignal.deleteTag(English);
            engBullet.setImageResource(R.drawable.bullet);
            frenchBullet.setImageResource(R.drawable.bullet_selected);
            offBullet.setImageResource(R.drawable.bullet);
        } else {
            OneSignal.deleteTag(English);
            OneSignal.deleteTag(French);
            engBullet.setImageResource(R.drawable.bullet);
            frenchBullet.setImageResource(R.drawable.bullet);
            offBullet.setImageResource(R.drawable.bullet_selected);
        }
    }
    /**
     * Returning true after loading the URL here keeps every navigation inside this WebView.
     */
    public class WebViewController extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Sets all four overlays to GONE, including the no-connection panel, even if the device is
     * still offline.
     */
    public void hideAllView() {
        popupView.setVisibility(View.GONE);
        aboutView.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
        noInternetView.setVisibility(View.GONE);
    }

}
