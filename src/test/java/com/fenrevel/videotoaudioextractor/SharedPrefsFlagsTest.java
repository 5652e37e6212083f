/*
 * Checks SharedPrefsFlags persistence and the purchase flag. Values set through one instance must
 * be read back by a fresh one, and the audio count lands under "videoCount" in the private
 * "cevideosettings" file. A recorded purchase must leave the launcher's interstitial unset and
 * hide the My Creations banner.
 */
package com.fenrevel.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.fenrevel.videotoaudioextractor.mycreations.ActivityAudioList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefsFlagsTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flagsAndCountsAreKeptInTheSettingsFileAcrossInstances() {
        // With nothing stored, the view type reads as 2.
        assertEquals(2, new SharedPrefsFlags(context).getViewType());
        SharedPrefsFlags first = new SharedPrefsFlags(context);
        first.setAudioCount(3);
        first.setCounter(7);
        first.setViewType(1);
        first.setRatingFlag(true);
        first.setNeverFlag(true);

        SharedPrefsFlags second = new SharedPrefsFlags(context);
        assertEquals(3, second.getAudioCount());
        assertEquals(7, second.getCounter());
        assertEquals(1, second.getViewType());
        assertTrue(second.getRatingFlag());
        assertTrue(second.getNeverFlag());
        // Reads the raw preferences file directly to pin the file name and the key that
        // setAudioCount writes.
        assertEquals(3, context.getSharedPreferences("cevideosettings", Context.MODE_PRIVATE).getInt("videoCount", 0));
    }

    @Test
    public void aRecordedPurchaseTurnsOffBothAds() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Cleared first, because the launcher leaves this static field untouched when a purchase
        // is recorded, so an ad from an earlier test would otherwise remain.
        ActivityMainLauncher.interstitial = null;
        SharedPrefsFlags.getSettings(context).setPurchaseFlag(true);
        try {
            Robolectric.buildActivity(ActivityMainLauncher.class).setup();
            ActivityAudioList list = Robolectric.buildActivity(ActivityAudioList.class).setup().get();
            // Runs main-thread work queued during setup before the banner's visibility is checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(ActivityMainLauncher.interstitial);
            assertEquals(View.GONE, list.findViewById(R.id.ad).getVisibility());
        } finally {
            // In finally, so the purchase flag is cleared even when an assertion fails.
            SharedPrefsFlags.getSettings(context).setPurchaseFlag(false);
        }
    }
}
