/*
 * Writes short mp4 test videos with JavaCV's FFmpegFrameRecorder. Each has 64x48 MPEG-4 frames at
 * 10 fps and, when asked for, a mono 44.1 kHz 440 Hz tone of the same length. The other tests use
 * the result as real input for the media store and the export.
 */
package com.fenrevel.videotoaudioextractor;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ShortBuffer;

/** Short videos that the tests make. */
public class Videos {

    static {
        // Silences FFmpeg's log output below error level for every test that loads this class.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
    }

    /** A 64x48 mp4 of the given length, with a mono 440 Hz tone when withAudio. */
    public static File make(File dir, String name, int seconds, boolean withAudio) throws Exception {
        File file = new File(dir, name);
        // The third argument is the audio channel count; 0 writes a file with no audio stream.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 48, withAudio ? 1 : 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(10);
            recorder.setSampleRate(44100);
            recorder.start();
            Frame image = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
            // seconds × 10 frames at 10 fps; a 2 s clip gets 20 frames.
            for (int i = 0; i < seconds * 10; i++) recorder.record(image);
            if (withAudio) {
                // One mono sample per 1/44100 s; 8000 keeps the sine well inside the short range
                // of ±32767.
                ShortBuffer samples = ShortBuffer.allocate(44100 * seconds);
                for (int i = 0; i < samples.capacity(); i++)
                    samples.put(i, (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100)));
                recorder.recordSamples(44100, 1, samples);
            }
        }
        return file;
    }
}
