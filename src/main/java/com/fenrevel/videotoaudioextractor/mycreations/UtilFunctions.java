package com.fenrevel.videotoaudioextractor.mycreations;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Reads the exported audio files from the media store for My Creations.
 */
public class UtilFunctions {

    public static ArrayList<MediaItem> SONGS_LIST = new ArrayList<>();

    /**
     * The media store's audio rows in the CE_VideoToAudio folder that ServiceAudioProcessing
     * writes, newest first.
     */
    public static ArrayList<MediaItem> listOfSongs(Context context) {
        ArrayList<MediaItem> list = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{"%/CE_VideoToAudio/%"},
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        if (cursor == null) return list;
        while (cursor.moveToNext()) {
            list.add(new MediaItem(cursor.getString(0), cursor.getLong(1)));
        }
        cursor.close();
        return list;
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour.
     */
    public static String getDuration(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
