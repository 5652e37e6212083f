/*
 * Checks two static helpers of UtilFunctions under Robolectric. getDuration turns milliseconds
 * into a clock string. listOfSongs reads audio rows from the media store, which the in-memory
 * MediaStoreProvider stub backs here. The second test fills that store through the ContentResolver
 * before it calls listOfSongs, so the provider has to be registered first.
 */
package com.fenrevel.videotoaudioextractor.mycreations;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import phone.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class UtilFunctionsTest {

    @Test
    public void getDurationAddsHoursFromOneHour() {
        // Leftover milliseconds are dropped, so 999 ms gives 0 seconds; under an hour the form is
        // two-digit minutes and seconds.
        assertEquals("00:00", UtilFunctions.getDuration(999));
        assertEquals("00:59", UtilFunctions.getDuration(59999));
        assertEquals("01:00", UtilFunctions.getDuration(60000));
        assertEquals("59:59", UtilFunctions.getDuration(3599999));
        // From 3,600,000 ms on, an hour field is added in front, with no zero padding.
        assertEquals("1:00:00", UtilFunctions.getDuration(3600000));
        // 36,065,000 ms is 36,000,000 (10 h) plus 60,000 (1 min) plus 5,000 (5 s).
        assertEquals("10:01:05", UtilFunctions.getDuration(36065000));
    }

    @Test
    public void listOfSongsKeepsOnlyTheExportFolderNewestFirst() {
        // This must come before any resolver call so that MediaStore Uris with authority "media"
        // reach the SQLite stub.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();
        // Only the two CE_VideoToAudio rows belong to the export folder. CE_VideoToAudioOld shares
        // that prefix, so a plain prefix match would wrongly keep it.
        String[][] rows = {{"/sd/Music/CE_VideoToAudio/MyAudio_1.mp3", "100"}, {"/sd/Music/Other/song.mp3", "300"},
                {"/sd/Music/CE_VideoToAudioOld/MyAudio_2.mp3", "300"}, {"/sd/Music/CE_VideoToAudio/MyAudio_3.mp3", "200"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, row[0]);
            values.put(MediaStore.Audio.Media.DATE_ADDED, Long.parseLong(row[1]));
            values.put(MediaStore.Audio.Media.DURATION, 1000);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }

        ArrayList<MediaItem> songs = UtilFunctions.listOfSongs(context);
        // The rows added at 200 and 100 remain, newest first.
        assertEquals(2, songs.size());
        assertEquals("/sd/Music/CE_VideoToAudio/MyAudio_3.mp3", songs.get(0).getPath());
        assertEquals("/sd/Music/CE_VideoToAudio/MyAudio_1.mp3", songs.get(1).getPath());
        assertEquals(1000, songs.get(0).getDuration());
    }
}
