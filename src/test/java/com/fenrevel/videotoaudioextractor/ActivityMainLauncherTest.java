/*
 * Robolectric tests for the start screen. They check the two buttons, the ad loaded when no
 * purchase is recorded, and the My Creations button. They also check that picked videos become
 * whole segments in pick order and that the export service and progress screen are started. A
 * cancelled pick must start neither. A MediaStoreProvider registered under the media authority
 * answers the launcher's queries.
 */
package com.fenrevel.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import com.fenrevel.videotoaudioextractor.mycreations.ActivityAudioList;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.MediaStoreProvider;
import phone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainLauncherTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() {
        // Registered before each test under "media", the media store's authority, so MediaStore
        // Uris resolve to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void startShowsBothButtonsAndLoadsTheInterstitial() {
        // setup() takes the activity through create, start and resume, so onCreate has already run
        // its ad and permission steps.
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();

        assertEquals("Extract Audio", ((Button) launcher.findViewById(R.id.btnExtract)).getText().toString());
        assertEquals("My Creations", ((Button) launcher.findViewById(R.id.btnMyCreations)).getText().toString());
        // Holds only because no purchase is recorded here; onCreate creates the interstitial only
        // in that case.
        assertTrue(ActivityMainLauncher.interstitial.isLoaded());

        launcher.findViewById(R.id.btnMyCreations).performClick();
        assertEquals(ActivityAudioList.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedVideosBecomeWholeSegmentsInPickOrderAndStartTheExport() throws Exception {
        // b is indexed before a but still picked first, so the order asserted below comes from the
        // pick, not from the index or the names.
        Uri b = StartApp.index(Videos.make(dir.getRoot(), "b.mp4", 2, true));
        Uri a = StartApp.index(Videos.make(dir.getRoot(), "a.mp4", 1, true));
        ActivityMainLauncher launcher = StartApp.pick(b, a);

        assertEquals(2, AppFlags.VIDEO_DETAILS_LIST.size());
        VideoSegmentsDetails first = AppFlags.VIDEO_DETAILS_LIST.get(0);
        assertEquals("b.mp4", first.getSegmentName());
        assertEquals(new File(dir.getRoot(), "b.mp4").getAbsolutePath(), first.getVideoPath());
        assertEquals(0, first.getStartTime());
        // The encoded 2 s clip reports a duration near 2000 ms, hence the 100 ms tolerance.
        assertEquals(2000, first.getEndTime(), 100);
        assertEquals("a.mp4", AppFlags.VIDEO_DETAILS_LIST.get(1).getSegmentName());
        // The launcher must set this flag before the progress screen's first refresh.
        assertTrue(AppFlags.isVideoConversionProgress);
        assertEquals(ServiceAudioProcessing.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertEquals(ActivityProgressShow.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theExtractButtonAsksThePickerForVideosAndACancelledPickStartsNothing() {
        // Granting both permissions up front leaves askPermissions nothing to request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        launcher.findViewById(R.id.btnExtract).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivity();

        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A cancelled result with null data makes onActivityResult return before touching the list
        // or starting anything.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
