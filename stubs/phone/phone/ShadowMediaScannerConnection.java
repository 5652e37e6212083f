// Stand-in for the phone's media scanner, which Robolectric only records: scanFile indexes each
// existing path into the media store (duration and kind read with JavaCV), drops the row of a path
// that is gone, then calls onScanCompleted(path, uri) later, as the phone's scanner does: posted to
// the main thread.
package phone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    public static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        for (String path : paths) {
            Uri[] uri = new Uri[1];
            File file = new File(path);
            if (!file.exists()) {
                for (Uri collection : new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI})
                    resolver.delete(collection, "_data = ?", new String[]{path});
            } else {
                // The row is written before scanFile returns, whereas the phone's scanner works in
                // the background; only the callback is deferred.
                uri[0] = index(resolver, file);
            }
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri[0]));
        }
    }

    private static Uri index(ContentResolver resolver, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        boolean video;
        long durationMs;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            video = grabber.hasVideo();
            durationMs = grabber.getLengthInTime() / 1000;
        } catch (Exception e) {
            return null;
        }
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", dot > 0 ? name.substring(0, dot) : name);
        values.put("_size", file.length());
        // The type is the bare extension, so a.mp3 gives audio/mp3 where Android's own mapping
        // gives audio/mpeg; a name with no dot puts the whole name after the slash.
        values.put("mime_type", (video ? "video/" : "audio/") + name.substring(dot + 1));
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("duration", durationMs);

        String[] path = {file.getAbsolutePath()};
        try (Cursor cursor = resolver.query(collection, new String[]{"_id"}, "_data = ?", path, null)) {
            if (cursor.moveToFirst()) {
                resolver.update(collection, values, "_data = ?", path);
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        }
        return resolver.insert(collection, values);
    }
}
