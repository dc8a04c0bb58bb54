/*
 * Keeps the app's small persistent state in one private preferences file: the saved photo path,
 * the first-launch flag, and the Twitter session (OAuth token, token secret, login flag, user
 * name). Every method is static and takes a Context, so callers hold no handle and any Context of
 * the app reaches the same data. Each saver writes one key; each getter returns a fixed default
 * when its key was never written. The Twitter values are written by the login flow and read back
 * when posting.
 */
package com.draratro.picturethis.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers over one preferences file, PREFS_NAME, opened in private mode on every call.
 * Writes use apply(), which updates the in-memory copy at once and saves to disk later, so a read
 * right after a save already sees the new value.
 */
public class PictureThisPreferences {

    /**
     * A key holds one value type, so a key written with putString must be read with getString and
     * a boolean key with getBoolean, or the read throws ClassCastException.
     */
    private static final String PREF_KEY_OAUTH_TOKEN = "com.draratro.picturethis.preferences.oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "com.draratro.picturethis.preferences.oauth_token_secret";
    private static final String PREF_USER_NAME = "com.draratro.picturethis.preferences.twitter_user_name";
    private static final String TWITTER_LOGGED = "com.draratro.picturethis.preferences.twitter_logged";
    /**
     * The file name shared by every method; renaming it would start from an empty file and leave
     * stored values behind.
     */
    private static final String PREFS_NAME = "com.draratro.picturethis.preferences";
    private static final String FIRST_LAUNCH = "com.draratro.picturethis.preferences.first_launch";
    private static final String PHOTO_PATH = "com.draratro.picturethis.preferences.photo_path";

    public static void savePhotoPath(Context context, String photoPath) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PHOTO_PATH, photoPath);
        editor.apply();
    }

    /**
     * Gives an empty string, not null, when no path was saved, so a caller has to check for
     * emptiness rather than null.
     */
    public static String getSavedPhotoPath(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PHOTO_PATH, "");
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until
     * setIsFirstLaunch(context, false) is called.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(FIRST_LAUNCH, true);
    }

    public static void setIsFirstLaunch(Context context, boolean isFirstLaunch) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FIRST_LAUNCH, isFirstLaunch);
        editor.apply();
    }

    /**
     * Defaults to false, so no stored flag means logged out; the login checks use this flag, not
     * the presence of a token.
     */
    public static boolean isTwitterLogged(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(TWITTER_LOGGED, false);
    }

    public static void saveTwitterLoginState(Context context, boolean isLogin) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(TWITTER_LOGGED, isLogin);
        editor.apply();
    }

    /**
     * Token, secret, flag and name are each saved by a separate call with its own edit; nothing
     * here groups them.
     */
    public static void saveTwitterKeyAuthToken(Context context, String authToken) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY_OAUTH_TOKEN, authToken);
        editor.apply();
    }

    public static void saveTwitterKeyAuthSecret(Context context, String authSecret) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY_OAUTH_SECRET, authSecret);
        editor.apply();
    }

    public static void saveTwitterUsername(Context context, String username) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_NAME, username);
        editor.apply();
    }

    /**
     * Named activity, but any Context works; returns an empty string before a token is saved.
     */
    public static String getTwitterAuthToken(Context activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_KEY_OAUTH_TOKEN, "");
    }

    public static String getTwitterAuthSecret(Context activity) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_KEY_OAUTH_SECRET, "");
    }

    public static String getTwitterUsername(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_NAME, "");
    }


}
