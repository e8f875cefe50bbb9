/*
 * Keeps a process-wide singleton around one private SharedPreferences file named after the
 * package, with typed getters and setters for login, sync, display and language settings. Every
 * setter opens an editor, writes one key and commits it synchronously, and each getter supplies
 * its own default when the key is absent. The static context is set only when the first
 * getInstance call builds the instance, so getInstance must run before the static getStorageDir or
 * any getter touches that context.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class AppPreferences {
	/**
	 * Created lazily by the synchronized getInstance; later calls return it and ignore the context
	 * they pass.
	 */
	private static AppPreferences instance = null;
    /**
     * Static so that getStorageDir, which has no instance, can reach it; it keeps whichever
     * context the first getInstance call passed.
     */
    private static Context appContext;
    private SharedPreferences prefs;
    private static boolean debugEnabled = false;
    private final String tag = this.getClass().getSimpleName();

    private AppPreferences(Context context) {
        AppPreferences.appContext = context;
        prefs = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        AppPreferences.debugEnabled = debugEnabled;
    }

    /**
     * Returns null when external storage reports MEDIA_REMOVED, so callers must check the result.
     * When storage is mounted it uses the app's external files dir, otherwise the internal files
     * dir, and it also falls back to internal when the external dir comes back null.
     */
    public static File getStorageDir() {
        File storageDir = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                storageDir = AppPreferences.appContext.getExternalFilesDir(null);
            } else {
                storageDir = AppPreferences.appContext.getFilesDir();
            }
            if (storageDir == null) {
                storageDir = AppPreferences.appContext.getFilesDir();
            }
            // Rebuilds the File from its absolute path, then creates the directory and any parents
            // if they do not exist yet; the mkdirs result is not checked.
            storageDir = new File(storageDir.getAbsolutePath());
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
        }
        return storageDir;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public void setSyncFrequency(int frequency) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sync_frequency", frequency);
        editor.commit();
    }

    public void setUpdateTime(long updateTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("update_time", updateTime);
        editor.commit();
    }

    /**
     * A null argument removes the key rather than storing false, so isFirstLogin falls back to its
     * default of true; setFirst, setDownloadFirst and setNotification follow the same pattern.
     */
    public void setFirstLogin(Boolean firstLogin) {
        SharedPreferences.Editor editor = prefs.edit();
        if (firstLogin == null) {
            editor.remove("first_login");
        } else {
            editor.putBoolean("first_login", firstLogin);
        }
        editor.commit();
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.commit();
    }

    public void setLanguage(Locale locale) {
    	Logger.logDebug(tag,"setLanguage, locale="+locale);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as the locale's toString form, such as "en" or "zh_TW", which getLanguage
        // compares against to map it back.
        editor.putString("language", locale.toString());
        editor.commit();
    }

    public void setLogin(boolean isLogin) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("login", isLogin);
        editor.commit();
    }

    public String getPassword() {
        return prefs.getString("password", null);
    }

    public void setTextSize(int textSize) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("text_size", textSize);
        editor.commit();
    }

    public void setFirst(Boolean first) {
    	Logger.logDebug(tag,"setFirst, value="+first);
        SharedPreferences.Editor editor = prefs.edit();
        if (first == null) {
            editor.remove("first");
        } else {
            editor.putBoolean("first", first);
        }
        editor.commit();
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("password", password);
        editor.commit();
    }

    public void setGuestOpen(boolean isGuestOpen) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("guest_open", isGuestOpen);
        editor.commit();
    }

    public void setDownloadFirst(Boolean downloadfirst) {
        SharedPreferences.Editor editor = prefs.edit();
        if (downloadfirst == null) {
            editor.remove("downloadfirst");
        } else {
            editor.putBoolean("downloadfirst", downloadfirst);
        }
        editor.commit();
    }

    /**
     * An empty string removes the key, so getIcatalogColum returns "colum_small" again; length()
     * is called on the argument directly, so null throws a NullPointerException.
     */
    public void setIcatalogColum(String icatalogColum) {
        SharedPreferences.Editor editor = prefs.edit();
        if (icatalogColum.length() == 0) {
            editor.remove("icatalog_colum");
        } else {
            editor.putString("icatalog_colum", icatalogColum);
        }
        editor.commit();
    }

    public void setPush(boolean isPush) {
    	Logger.logDebug(tag, "setPush, open = " + isPush);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("push", isPush);
        editor.commit();
    }

    public boolean isLogin() {
        return prefs.getBoolean("login", false);
    }

    public void setNotification(Boolean notification) {
        SharedPreferences.Editor editor = prefs.edit();
        if (notification == null) {
            editor.remove("notification");
        } else {
            editor.putBoolean("notification", notification);
        }
        editor.commit();
    }

    /**
     * Same rule as setIcatalogColum: an empty string clears the key and the getter falls back to
     * "colum_large".
     */
    public void setIvideoColum(String ivideoColum) {
        SharedPreferences.Editor editor = prefs.edit();
        if (ivideoColum.length() == 0) {
            editor.remove("ivideo_colum");
        } else {
            editor.putString("ivideo_colum", ivideoColum);
        }
        editor.commit();
    }

    public boolean isGuestOpen() {
        return prefs.getBoolean("guest_open", false);
    }

    public boolean isPush() {
    	// Defaults to true, so push counts as enabled until setPush(false) is stored.
    	boolean data = prefs.getBoolean("push", true);
    	Logger.logDebug(tag, "getPush, data = " + data);
        return data;
    }

    public boolean isFirstLogin() {
        return prefs.getBoolean("first_login", true);
    }

    public boolean isFirst() {
    	boolean data = prefs.getBoolean("first", true);
    	Logger.logDebug(tag, "setFirst, getFirst="+data);
        return data;
    }

    public boolean isDownloadFirst() {
        return prefs.getBoolean("downloadfirst", true);
    }

    public String getIcatalogColum() {
        return prefs.getString("icatalog_colum", "colum_small");
    }

    public String getIvideoColum() {
        return prefs.getString("ivideo_colum", "colum_large");
    }

    public boolean isNotification() {
        return prefs.getBoolean("notification", true);
    }

    /**
     * The stored value is a count of days and the result is in seconds: the default of 7 gives 7 *
     * 24 * 3600 = 604800.
     */
    public int getSyncFrequency() {
        return prefs.getInt("sync_frequency", 7) * 24 * 3600;
    }

    public int getTextSize() {
        return prefs.getInt("text_size", 1);
    }

    /**
     * Only the English, Taiwan and China locales are recognised; a missing key or any other stored
     * code returns the locale of the current resources configuration.
     */
    public Locale getLanguage() {
        String localeCode = prefs.getString("language", null);
        if (localeCode == null) {
            return appContext.getResources().getConfiguration().locale;
        } else {
            if (localeCode.equals(Locale.ENGLISH.toString())) {
                return Locale.ENGLISH;
            } else if (localeCode.equals(Locale.TAIWAN.toString())) {
                return Locale.TAIWAN;
            } else if (localeCode.equals(Locale.CHINA.toString())) {
                return Locale.CHINA;
            }
        }
        return appContext.getResources().getConfiguration().locale;
    }

    public long getUpdateTime() {
        return prefs.getLong("update_time", 0);
    }
}
