/*
 * Runs the export end to end under Robolectric. Each test makes real mp4 files with Videos,
 * indexes and picks them through the StartApp helpers, then calls StartApp.export. The assertions
 * then read the output file, the text of the notification posted under id 4531, the latest toast,
 * the My Creations list and the AppFlags flags. The cases cover a joined export, a cancel from the
 * progress screen, an unreadable video and a video with no audio.
 */
package com.fenrevel.videotoaudioextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.fenrevel.videotoaudioextractor.mycreations.ActivityAudioList;
import com.fenrevel.videotoaudioextractor.mycreations.UtilFunctions;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import phone.MediaStoreProvider;
import phone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ServiceAudioProcessingTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * The Robolectric application, used for the notification service and the media store query.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registered before each test under the media authority, so indexing and listOfSongs both
        // go through this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Reads the body text of the notification under id 4531; it throws if none was posted, which
     * fails the test.
     */
    private String notificationText() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(4531);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void exportJoinsTheAudioOfThePickedVideosIntoOneScannedFile() throws Exception {
        // A 2 s clip and a 3 s clip in that order; their joined audio should last about 5000 ms.
        StartApp.pick(StartApp.index(Videos.make(dir.getRoot(), "a.mp4", 2, true)),
                StartApp.index(Videos.make(dir.getRoot(), "b.mp4", 3, true)));
        StartApp.export();

        File out = new File(AppFlags.strname);
        // The output goes to the public Music folder's CE_VideoToAudio subfolder, which is the
        // folder listOfSongs filters on, so the check at the end of this test can find it.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "CE_VideoToAudio"),
                out.getParentFile());
        assertTrue(out.getName().matches("MyAudio_\\d+\\.mp3"));
        // getLengthInTime is in microseconds, so dividing by 1000 gives ms, compared with 200 ms
        // of slack; try-with-resources closes the grabber.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            grabber.start();
            assertEquals(5000, grabber.getLengthInTime() / 1000, 200);
        }
        assertEquals("Export Successful", notificationText());
        assertEquals("Done!", ShadowToast.getTextOfLatestToast());
        // listOfSongs sorts by date added, newest first, so the new export is at index 0.
        assertEquals(out.getPath(), UtilFunctions.listOfSongs(context).get(0).getPath());
        assertFalse(AppFlags.isVideoConversionProgress);
    }

    @Test
    public void cancelFromTheProgressScreenEndsTheExportAndOpensMyCreations() throws Exception {
        ActivityMainLauncher launcher = StartApp.pick(StartApp.index(Videos.make(dir.getRoot(), "a.mp4", 3, true)));
        // Built from the intent the launcher actually started, as it would be on a device.
        ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Cancel is pressed before the export runs, so the export sees the delete flag already
        // raised.
        progress.findViewById(R.id.btnCancel).performClick();
        StartApp.export();

        assertEquals("Exporting audio Cancel", notificationText());
        // The cancel flag must be lowered again once handled, or the next export would also start
        // cancelled.
        assertFalse(AppFlags.isVideoDeleteConversionProgress);
        // One second covers at least one 500 ms refresh, which sees the export flag cleared and
        // opens My Creations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ActivityAudioList.class.getName(),
                shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
        assertTrue(progress.isFinishing());
    }

    @Test
    public void anUnreadableVideoIsReportedAsAFailedExport() throws Exception {
        File video = Videos.make(dir.getRoot(), "a.mp4", 1, true);
        StartApp.pick(StartApp.index(video));
        // Overwrites the indexed file with 1024 zero bytes after picking, so its media row still
        // points at a file that no longer parses as a video.
        Files.write(video.toPath(), new byte[1024]);
        StartApp.export();

        assertEquals("Export Failed", notificationText());
        assertEquals("Export Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoWithoutAudioIsReported() throws Exception {
        // withAudio false gives a video with no audio stream.
        StartApp.pick(StartApp.index(Videos.make(dir.getRoot(), "mute.mp4", 1, false)));
        StartApp.export();

        assertEquals("Video have no audio.", ShadowToast.getTextOfLatestToast());
    }
}
