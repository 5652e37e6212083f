/*
 * Checks that the progress screen copies AppFlags.progressVal into its label and bar while the
 * export flag is set. The value is changed after creation, and the main looper is advanced 500 ms
 * so that the re-posted refresh shows the new value.
 */
package com.fenrevel.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityProgressShowTest {

    @Test
    public void showsTheExportProgressWhileItRuns() {
        // Set before creation so the first refresh keeps polling instead of opening My Creations.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.progressVal = 10;
        ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
        AppFlags.progressVal = 42;
        // 500 ms matches the re-post delay, so exactly the next refresh runs and shows 42 rather
        // than the first value, 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("42%", ((TextView) progress.findViewById(R.id.txtProgress)).getText().toString());
        assertEquals(42, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        // Resets the static flag so later tests in the same JVM start with no export running.
        AppFlags.isVideoConversionProgress = false;
    }
}
