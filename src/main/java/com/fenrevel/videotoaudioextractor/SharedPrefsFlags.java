/*
 * Stores a few app settings and counters as typed values in one private SharedPreferences file,
 * reached through the shared instance from getSettings. Each setter writes one key and commits at
 * once; each getter returns a fixed default when the key was never set.
 */
package com.fenrevel.videotoaudioextractor;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsFlags {

    private String VIDEO_TEXT_SETTINGS = "cevideosettings";
    private String purchaseFlag="purchaseFlag";
    private String neverFlag="neverFlag";
    private String ratingFlag="ratingFlag";
    private String videoCount="videoCount";
    private String viewType="viewType";
    private String COUNTER="COUNTER";
    private SharedPreferences appSharedPrefs;

    private SharedPreferences.Editor prefsEditor;

    private static SharedPrefsFlags settings;


    /**
     * Creates the instance on the first call only; later calls ignore their context and return the
     * same object.
     */
    public static SharedPrefsFlags getSettings(Context context){
        if(settings ==null){
            settings = new SharedPrefsFlags(context);
        }

        return settings;
    }

    public SharedPrefsFlags(Context context) {
        this.appSharedPrefs =
                context.getSharedPreferences(VIDEO_TEXT_SETTINGS,
                        Context.MODE_PRIVATE);
        // One editor serves every setter; commit writes synchronously on the calling thread.
        this.prefsEditor = appSharedPrefs.edit();
    }

    public void setPurchaseFlag(boolean isPurchaseDone) {
        prefsEditor.putBoolean(purchaseFlag, isPurchaseDone).commit();
    }

    public boolean getPurchaseFlag() {
        return appSharedPrefs.getBoolean(purchaseFlag, false);
    }

    public void setViewType(int type) {
        prefsEditor.putInt(viewType, type).commit();
    }

    public int getViewType() {
        // Returns 2 until a view type has been saved.
        return appSharedPrefs.getInt(viewType, 2);
    }


    public boolean getNeverFlag() {
        return appSharedPrefs.getBoolean(neverFlag, false);
    }

    public void setNeverFlag(boolean isEnable) {
        prefsEditor.putBoolean(neverFlag, isEnable).commit();
    }

    public boolean getRatingFlag() {
        return appSharedPrefs.getBoolean(ratingFlag, false);
    }

    public void setRatingFlag(boolean isEnable) {
        prefsEditor.putBoolean(ratingFlag, isEnable).commit();
    }

    /**
     * The audio count is stored under the "videoCount" key.
     */
    public void setAudioCount(int audioCount) {
        prefsEditor.putInt(videoCount, audioCount).commit();
    }

    public int getAudioCount() {
        return appSharedPrefs.getInt(videoCount, 0);
    }

    public void setCounter(int counter) {
        prefsEditor.putInt(COUNTER, counter).commit();
    }

    public int getCounter() {
        return appSharedPrefs.getInt(COUNTER, 0);
    }
}
