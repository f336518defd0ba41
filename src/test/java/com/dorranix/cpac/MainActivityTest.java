/*
 * Robolectric tests drive MainActivity through its views and check the page it loads, the panels
 * it shows, the language bullets it marks and the push tags it sends. Each test builds an activity
 * with start(), and goOffline() can come before or after it to change what later starts and
 * refreshes see. The helpers read view visibility, the WebView shadow's last URL and reload count,
 * and the resource a bullet drawable came from. OneSignal.tags is a static map, so tag assertions
 * see every tag sent or deleted earlier, even across activity restarts.
 */
package com.dorranix.cpac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.ImageView;

import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL the activity must load at launch and again when home is pressed.
     */
    private static final String START = "https://www.channel.example/";
    private MainActivity activity;

    private void start() {
        // setup() runs create, start and resume, so the activity has already made its first page
        // load when tests inspect it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void goOffline() {
        // A null active network makes connectivity checks report offline, and it stays that way
        // for the rest of the test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private boolean shown(int id) {
        // isShown() is true only when the view and every ancestor are visible and attached.
        return activity.findViewById(id).isShown();
    }

    private ShadowWebView web() {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean selected(int id) {
        ImageView bullet = activity.findViewById(id);
        // A bullet counts as selected only when its drawable was created from bullet_selected.
        return shadowOf(bullet.getDrawable()).getCreatedFromResId() == R.drawable.bullet_selected;
    }

    @Test
    public void startLoadsStartPageWithPanelsHiddenAndOffSelected() {
        start();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(START, web().getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
        assertFalse(shown(R.id.aboutView) || shown(R.id.settingsView) || shown(R.id.noInternetView));
        assertTrue(selected(R.id.bullet_off) && !selected(R.id.bullet_eng));
        // Restarting after going offline checks that the no-internet panel appears at launch.
        goOffline();
        start();
        assertTrue(shown(R.id.noInternetView));
    }

    @Test
    public void linksStayInTheWebViewAndHomeLoadsStartPage() {
        start();
        String link = START + "news";
        // A true result means the client handles the link itself, and the next assertion confirms
        // it loaded the link in the same WebView.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(R.id.webview), link));
        assertEquals(link, web().getLastLoadedUrl());
        click(R.id.home_btn);
        assertEquals(START, web().getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsOnlineAndShowsNoInternetOffline() {
        start();
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeLayout);
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private field
        // and called directly to simulate a pull.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        click(R.id.about_btn);
        layout.setRefreshing(true);
        listener.onRefresh();
        assertFalse(shown(R.id.aboutView) || layout.isRefreshing());
        // Online, one refresh gives exactly one reload and closes the about panel.
        assertEquals(1, web().getReloadInvocations());
        goOffline();
        layout.setRefreshing(true);
        listener.onRefresh();
        assertTrue(shown(R.id.noInternetView) && !layout.isRefreshing());
        // The count stays at 1, so an offline refresh shows the panel without reloading.
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void aboutAndSettingsOpenTheirPanelAndCancelClosesEveryPanel() {
        // Starting offline shows the no-internet panel, so the settings check can prove opening a
        // panel hides it.
        goOffline();
        start();
        click(R.id.about_btn);
        assertTrue(shown(R.id.aboutView));
        click(R.id.cancel_btn);
        assertFalse(shown(R.id.aboutView));
        click(R.id.settings_btn);
        assertTrue(shown(R.id.settingsView) && !shown(R.id.noInternetView));
        click(R.id.settings_cancel_btn);
        assertFalse(shown(R.id.settingsView));
    }

    @Test
    public void languageChoiceIsStoredTaggedMarkedAndReapplied() {
        start();
        click(R.id.eng_view);
        // Map equality also proves English is the only tag key present.
        assertEquals(Map.of(MainActivity.English, "1"), OneSignal.tags);
        assertTrue(selected(R.id.bullet_eng) && !selected(R.id.bullet_off));
        click(R.id.french_view);
        // The new activity still marks French, so the choice outlives the instance that made it.
        start();
        assertEquals(Map.of(MainActivity.French, "1"), OneSignal.tags);
        assertTrue(selected(R.id.bullet_french) && !selected(R.id.bullet_eng));
        click(R.id.off_view);
        // Choosing off deletes the language tag, leaving the map empty.
        assertTrue(OneSignal.tags.isEmpty() && selected(R.id.bullet_off));
    }

    @Test
    public void manifestDeclaresAndUsesTheC2dPermission() throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.dorranix.cpac", PackageManager.GET_PERMISSIONS);
        // The C2D permission must be the first one the manifest declares.
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.permissions[0].protectionLevel);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }
}
