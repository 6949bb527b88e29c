/*
 * Keeps the chosen GIF path in a private SharedPreferences file behind one lazily created,
 * process-wide instance.
 */
package vlwp.video.live.wallpaper.com;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Custom GIF Preferences class, all settings are stored in a private SharedPreferences area
 */
public class GIFPreferences {
	
    private static String preferences_name = "com.video.live.wallpaper.gif_preferences";
    
    private static GIFPreferences preferences;
    
    SharedPreferences mSharedPreferences;
    
    private GIFPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(preferences_name,
                Context.MODE_PRIVATE);
    }
    
    /**
     * Get instance
     */
    public static synchronized GIFPreferences getPreferences(Context context) {
        // The first caller's context opens the preferences; later calls get the same instance
        // whatever context they pass.
        if (preferences == null) {
            preferences = new GIFPreferences(context);
        }
        return preferences;
    }
    
    /**
     * Set image path
     */
    public void setImagePath(String Path) {
        // commit writes synchronously, so the path is saved before the engine goes on to decode
        // it.
        mSharedPreferences.edit().putString("GIFPath", Path).commit();
    }
    
    /**
     * Get image path
     */
    public String getImagePath() {
        // Null means no GIF has been chosen yet.
        return mSharedPreferences.getString("GIFPath", null);
    }
}
