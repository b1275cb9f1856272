/*
 * Stores session, settings and help values in preferences, reached through static methods. Each
 * setter puts one key through a shared editor and commits before returning. Each getter reads with
 * a fixed default, so unset keys come back as false, zero or a default string. logout wipes the
 * whole session file but keeps the help flags, then restarts the app at the start screen.
 */
package com.evterex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Static access to two private preference files. "AndroidEvterexPref" holds the session and
 * settings, and "AndroidEvterexHelpPref" holds the help flags. initialize must run before any
 * other method. Until then the static fields are null, and every call fails with a
 * NullPointerException.
 */
public class SessionManager
{
    /**
     * Guards initialize so the constructor runs at most once. Later calls, even with a different
     * Context, change nothing.
     */
    private static SessionManager instance = null;
    private static SharedPreferences preferences;
    private static SharedPreferences helpPreferences;
    private static SharedPreferences.Editor editor;
    private static SharedPreferences.Editor helpEditor;
    /**
     * This instance field is initialized before the constructor body runs, so both files below are
     * opened in private mode.
     */
    int mode = Context.MODE_PRIVATE;

    private SessionManager(Context context)
    {
        preferences = context.getSharedPreferences("AndroidEvterexPref", mode);
        helpPreferences = context.getSharedPreferences("AndroidEvterexHelpPref", mode);
        // These editors are kept and reused by every setter below, each of which commits through
        // them.
        editor = preferences.edit();
        helpEditor = helpPreferences.edit();
        editor.apply();
        helpEditor.apply();
    }

    public static void initialize(Context context)
    {
        if(instance == null)
            instance = new SessionManager(context);
    }

    public static void setNotification(boolean status)
    {
        editor.putBoolean("notification", status);
        // commit writes on the calling thread before returning, and its boolean result is ignored
        // here.
        editor.commit();
    }

    public static boolean getNotification()
    {
        return preferences.getBoolean("notification", false);
    }

    public static void setDiscountMyId(String myId)
    {
        editor.putString("discount_my_id", myId);
        editor.commit();
    }

    public static String getDiscountMyId()
    {
        // Returns an empty string when no id was ever stored or after logout cleared it.
        return preferences.getString("discount_my_id", "");
    }

    public static void setHomeHelp(boolean homeHelp)
    {
        helpEditor.putBoolean("home_help", homeHelp);
        // Help flags go to their own file through helpEditor, so logout's clear never touches
        // them.
        helpEditor.commit();
    }

    public static boolean getHomeHelp()
    {
        return helpPreferences.getBoolean("home_help", false);
    }

    public static void setSearchHelp(boolean searchHelp)
    {
        helpEditor.putBoolean("search_help", searchHelp);
        helpEditor.commit();
    }

    public static boolean getSearchHelp()
    {
        return helpPreferences.getBoolean("search_help", false);
    }

    public static void setStoreFavoriteHelp(boolean storeFavoriteHelp)
    {
        helpEditor.putBoolean("store_favorite_help", storeFavoriteHelp);
        helpEditor.commit();
    }

    public static boolean getStoreFavoriteHelp()
    {
        return helpPreferences.getBoolean("store_favorite_help", false);
    }

    public static void setStoreReviewHelp(boolean storeReviewHelp)
    {
        helpEditor.putBoolean("store_review_help", storeReviewHelp);
        helpEditor.commit();
    }

    public static boolean getStoreReviewHelp()
    {
        return helpPreferences.getBoolean("store_review_help", false);
    }

    public static void setFavorite(boolean status)
    {
        editor.putBoolean("favorite", status);
        editor.commit();
    }

    public static boolean getFavorite()
    {
        return preferences.getBoolean("favorite", false);
    }

    public static void setMapType(boolean type)
    {
        editor.putBoolean("mapType", type);
        editor.commit();
    }

    public static boolean getMapType()
    {
        return preferences.getBoolean("mapType", false);
    }

    public static void setLatitude(float latitude)
    {
        // Latitude and longitude are separate keys, each committed on its own. Unset, each reads
        // back as 0.
        editor.putFloat("latitude", latitude);
        editor.commit();
    }

    public static void setLongitude(float longitude)
    {
        editor.putFloat("longitude", longitude);
        editor.commit();
    }

    public static float getLatitude()
    {
        return preferences.getFloat("latitude", 0);
    }

    public static float getLongitude()
    {
        return preferences.getFloat("longitude", 0);
    }

    public static String getToken()
    {
        // Returns the literal fallback when no token is stored, which includes the state after
        // logout.
        return preferences.getString("token", "demo");
    }

    public static void login(String token)
    {
        // The flag and the token go out in a single commit, so isLoggedIn and getToken change
        // together.
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("token", token);
        editor.commit();
    }

    public static void logout(Context context)
    {
        // clear removes every key in the session file, including notification, map type,
        // coordinates, favorite and discount id, not only the login.
        editor.clear();
        editor.commit();

        Intent startScreenIntent = new Intent(context, StartScreenActivity.class);
        // NEW_TASK lets this start from a non-activity context. With CLEAR_TASK, the task's
        // existing activities are finished first, so the start screen opens in an emptied task.
        startScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startScreenIntent);
    }

    public static boolean isLoggedIn()
    {
        return preferences.getBoolean("IsLoggedIn", false);
    }
}
