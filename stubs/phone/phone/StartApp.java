// The start: Robolectric plays the phone and the user, and no more. It indexes the videos given as
// -Dvideos=a.mp4,b.mp4 in the media store, opens the launcher, presses "Extract Audio", answers the
// picker with those videos, runs the export that the app asked for, then prints what the progress
// screen and My Creations show. Run: mvn -q test -Dtest=StartApp -Dvideos=a.mp4,b.mp4
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevel.videotoaudioextractor.ActivityMainLauncher;
import com.fenrevel.videotoaudioextractor.ActivityProgressShow;
import com.fenrevel.videotoaudioextractor.AppFlags;
import com.fenrevel.videotoaudioextractor.R;
import com.fenrevel.videotoaudioextractor.ServiceAudioProcessing;
import com.fenrevel.videotoaudioextractor.mycreations.ActivityAudioList;

import org.bytedeco.ffmpeg.global.avutil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ArrayList<Uri> picked = new ArrayList<>();
        for (String video : System.getProperty("videos", "").split(",")) {
            if (!video.isEmpty()) picked.add(index(new File(video)));
        }

        Activity list;
        if (!picked.isEmpty()) {
            ActivityMainLauncher launcher = pick(picked.toArray(new Uri[0]));
            show("Launcher", launcher);
            ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class,
                    shadowOf(launcher).getNextStartedActivity()).setup().get();
            show("Progress", progress);
            export();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            show("Progress", progress);
            list = Robolectric.buildActivity(ActivityAudioList.class, shadowOf(progress).getNextStartedActivity()).setup().get();
            System.out.println("Exported file: " + AppFlags.strname);
        } else {
            ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
            show("Launcher", launcher);
            launcher.findViewById(R.id.btnMyCreations).performClick();
            list = Robolectric.buildActivity(ActivityAudioList.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        }
        show("My Creations", list);
    }

    /** Indexes the file in the media store as the phone's scanner would, and returns its Uri. */
    public static Uri index(File file) {
        Uri[] uri = new Uri[1];
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getAbsolutePath()}, null,
                (path, scanned) -> uri[0] = scanned);
        shadowOf(Looper.getMainLooper()).idle();
        return uri[0];
    }

    /** Opens the launcher, presses "Extract Audio" and answers the picker with the videos. */
    public static ActivityMainLauncher pick(Uri... videos) {
        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        launcher.findViewById(R.id.btnExtract).performClick();
        ClipData clip = ClipData.newRawUri("videos", videos[0]);
        for (int i = 1; i < videos.length; i++) clip.addItem(new ClipData.Item(videos[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK, result);
        return launcher;
    }

    /** Builds the service that the app asked for, runs it to its end, lets the screens follow, and destroys it. */
    public static void export() throws InterruptedException {
        ServiceController<ServiceAudioProcessing> service = Robolectric.buildService(ServiceAudioProcessing.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 600 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.destroy();
    }

    /** Prints the text of each visible TextView of the activity, a ListView's rows one per line. */
    private static void show(String screen, Activity activity) {
        System.out.println("== " + screen);
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + (i + 1) + ":");
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
