/*
 * Reads and writes ints and strings in one private SharedPreferences file. The public constants
 * name the keys the app stores, such as the access token, event and chosen session. Each call
 * reopens the preferences by file name, so no state is held here.
 */
package pt.telnotec.accesscontrolapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class Preferences {
    /**
     * Every accessor uses this file name, so changing it makes previously saved values
     * unreachable.
     */
    private static String PREF_FILE = "your_prefs";

    public static String VALIDATION_SCREEN_TIMEOUT = "timeoutScreenExit";
    public static String SOUND_OK = "soundOK";
    public static String SOUND_ERROR = "soundError";

    /**
     * These short strings are the stored keys; renaming one loses whatever was saved under the old
     * key.
     */
    public static String ACCESS_TOKEN = "atkn";
    public static String ACCESS_LEVEL = "alv";
    public static String EVENT = "ev";
    public static String CHOSEN_SESSION_ID = "sid";
    public static String EVENT_LIST = "evList";

    /**
     * Returns defaultValue when the key has never been saved.
     */
    public static int getInt(Context ctx, String key, int defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    public static void saveInt(Context ctx, String key, int value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread; its success flag is not checked.
        editor.commit();
    }

    public static String getString(Context ctx, String key, String defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public static void saveString(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
