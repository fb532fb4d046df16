/*
 * Holds string keys for stored settings. Every field is static but not final, so any code can
 * reassign a key, and all later readers then see the changed value.
 */
package com.evtedor.arosiring;

public class SharedKeys {

    public static String LAST_RANDOM_SONG_ID = "song_id";
    public static String FIRST_OPENING = "first_opening";
    public static String IS_REPEAT = "is_repeat";
    public static String IS_SHUFFLE = "is_shuffle";
    public static String VERSION_CODE = "version_code";
    public static String VISUALIZER_PERMISSIONS = "visualizer_permissions";
    public static String SPLASH_AD_MUSIC = "splash_ad_music";
    public static String SPLASH_AD = "splash_ad";

    public static String SHOW_RATE = "show_rate";
    public static String RATE_COUNT = "rate_count";
}
