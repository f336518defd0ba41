/*
 * Stand-in for the OneSignal push SDK: its push service, servers, Firebase and Google Play services
 * can't be had here, so it only keeps the device's tags, where a caller can read them back.
 */
package com.onesignal;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
    /**
     * The tags this device has sent, by key.
     */
    public static final Map<String, String> tags = new HashMap<>();

    /**
     * Stub only stores the tag; the real SDK sends it to OneSignal.
     */
    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }
}
