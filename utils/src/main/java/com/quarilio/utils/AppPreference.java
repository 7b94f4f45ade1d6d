/*
 * Stores a few settings (last music and wall positions and three on/off flags) in one private
 * SharedPreferences file, through static getters and setters. init must run before any other
 * method, because every getter and put reads the static prefs field, which stays null until then.
 */
package com.quarilio.utils;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

public class AppPreference {


    /**
     * Only the first call opens the file; later calls keep the existing instance, even if they
     * pass another dbname.
     */
    public static void init(Application app, String dbname) {
        if (prefs == null) {
            prefs = app.getSharedPreferences(dbname,
                    Activity.MODE_PRIVATE);
        }
    }


    private static SharedPreferences prefs;
    private static final String LASTMUSICPOS = "last_music_pos";
    private static final String LASTWALLPOS = "last_wall_pos";
    private static final String IS_BACK_PLAY = "is_back_music";
    private static final String IS_RING_WHILE_WP = "is_ring_while_wp";
    private static final String IS_VIBRATE_WHILE_RING = "is_vibrate_while_ring";

    public static void putMusicPos(int pos) {
        put(LASTMUSICPOS, pos);
    }

    public static int getMusicPos() {
        // -1 means no position has been saved yet.
        return prefs.getInt(LASTMUSICPOS, -1);
    }

    public static void putBackPlay(boolean bPlay) {
        put(IS_BACK_PLAY, bPlay);
    }

    public static boolean getBackPlay() {
        // Defaults to true until a value is saved.
        return prefs.getBoolean(IS_BACK_PLAY, true);
    }


    public static void putWallPos(int pos) {
        put(LASTWALLPOS, pos);
    }

    public static int getWallPos() {
        return prefs.getInt(LASTWALLPOS, -1);
    }

    public static void putIsRingWP(boolean isRingWP) {
        put(IS_RING_WHILE_WP, isRingWP);
    }

    public static boolean getIsRingWP() {
        return prefs.getBoolean(IS_RING_WHILE_WP, true);
    }

    public static void putIsVibrateRing(boolean isVibrate) {
        put(IS_VIBRATE_WHILE_RING, isVibrate);
    }

    public static boolean getIsVibrateRing() {
        return prefs.getBoolean(IS_VIBRATE_WHILE_RING, false);
    }

    /**
     * Picks the editor method by the exact runtime class of value, so int and boolean arguments
     * arrive boxed as Integer or Boolean. Any other type writes nothing, though commit still runs.
     * commit writes synchronously on the calling thread.
     */
    private static void put(String name, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value.getClass() == String.class)

            editor.putString(name, (String) value);
        else if (value.getClass() == Boolean.class) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value.getClass() == Integer.class) {
            editor.putInt(name, (Integer) value);
        }
        editor.commit();
    }

}
