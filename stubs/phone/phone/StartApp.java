// The start: Robolectric plays the phone and the user, and no more. It indexes the videos given as
// -Dvideos=a.mp4,b.mp4 in the media store, opens the launcher, presses "Extract Audio", answers the
// picker with those videos, runs the export that the app asked for, then prints what the progress
// screen and My Creations show. Run: mvn -q test -Dtest=StartApp -Dvideos=a.mp4,b.mp4
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ArrayList<Uri> picked = new ArrayList<>();
        for (String video : System.getProperty("videos", "").split(",")) {
            if (video.isEmpty()) continue;
            MediaScannerConnection.scanFile(app, new String[]{new File(video).getAbsolutePath()}, null,
                    (path, uri) -> picked.add(uri));
        }
        shadowOf(Looper.getMainLooper()).idle();

        ActivityMainLauncher launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
        show("Launcher", launcher.findViewById(android.R.id.content));
        Activity list = launcher;
        if (!picked.isEmpty()) {
            launcher.findViewById(R.id.btnExtract).performClick();
            ClipData clip = ClipData.newRawUri("videos", picked.get(0));
            for (Uri uri : picked.subList(1, picked.size())) clip.addItem(new ClipData.Item(uri));
            Intent result = new Intent();
            result.setClipData(clip);
            shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK, result);

            ServiceController<ServiceAudioProcessing> service = Robolectric.buildService(
                    ServiceAudioProcessing.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            ActivityProgressShow progress = Robolectric.buildActivity(ActivityProgressShow.class,
                    shadowOf(launcher).getNextStartedActivity()).setup().get();
            show("Progress", progress.findViewById(android.R.id.content));
            while (!shadowOf(service.get()).isStoppedBySelf()) {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            service.destroy();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            show("Progress", progress.findViewById(android.R.id.content));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            list = Robolectric.buildActivity(ActivityAudioList.class, shadowOf(progress).getNextStartedActivity()).setup().get();
            System.out.println("Exported file: " + AppFlags.strname);
        } else {
            launcher.findViewById(R.id.btnMyCreations).performClick();
            list = Robolectric.buildActivity(ActivityAudioList.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        }
        show("My Creations", list.findViewById(android.R.id.content));
    }

    /** Prints the text of each visible TextView below view, a ListView's rows one per line. */
    private static void show(String screen, View view) {
        System.out.println("== " + screen);
        print(view, "");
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
