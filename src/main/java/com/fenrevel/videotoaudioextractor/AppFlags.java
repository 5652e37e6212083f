package com.fenrevel.videotoaudioextractor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * State shared between the screens and ServiceAudioProcessing: the videos to join, the export's
 * progress and its flags.
 */
public class AppFlags {

    public static ArrayList<VideoSegmentsDetails> VIDEO_DETAILS_LIST = new ArrayList<>();
    public static String strVidPath, strname;
    public static int progressVal = 0;
    public static double vidProcess = 0;
    public static boolean isVideoConversionProgress = false;
    public static boolean isVideoDeleteConversionProgress = false;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Readable size: "N byte" below 1024, else KB, MB or GB with two decimals.
     */
    public String setBytes(long bytes) {
        if (bytes < 1024) return bytes + " byte";
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format("%.2f %s", size, units[unit]);
    }
}
