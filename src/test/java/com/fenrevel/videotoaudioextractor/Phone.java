package com.fenrevel.videotoaudioextractor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ShortBuffer;
import java.time.Duration;

/** What the tests do as the phone and its user: make and index videos, pick them, run the export. */
public class Phone {

    static {
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
    }

    /** A 64x48 mp4 of the given length, with a mono 440 Hz tone when withAudio. */
    public static File video(File dir, String name, int seconds, boolean withAudio) throws Exception {
        File file = new File(dir, name);
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 48, withAudio ? 1 : 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(10);
            recorder.setSampleRate(44100);
            recorder.start();
            Frame image = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
            for (int i = 0; i < seconds * 10; i++) recorder.record(image);
            if (withAudio) {
                ShortBuffer samples = ShortBuffer.allocate(44100 * seconds);
                for (int i = 0; i < samples.capacity(); i++)
                    samples.put(i, (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100)));
                recorder.recordSamples(44100, 1, samples);
            }
        }
        return file;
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

    /** Builds the service that the app asked for, runs it to its end and destroys it. */
    public static void export() throws InterruptedException {
        ServiceController<ServiceAudioProcessing> service = Robolectric.buildService(ServiceAudioProcessing.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 600 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.destroy();
    }
}
