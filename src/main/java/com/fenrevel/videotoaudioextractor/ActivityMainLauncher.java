/*
 * Runs the start screen that turns picked videos into an export job. Creating the screen asks for
 * both storage permissions and, unless a purchase is recorded, loads an interstitial ad. "Extract
 * Audio" opens the system video picker with multiple selection allowed. onActivityResult reads
 * each picked Uri's path, name and duration from the media store and adds each video as one whole
 * segment to AppFlags.VIDEO_DETAILS_LIST. It then sets AppFlags.isVideoConversionProgress, starts
 * ServiceAudioProcessing and opens ActivityProgressShow, all of which read that shared static
 * state. The list must be filled and the flag set before the service starts.
 */
package com.fenrevel.videotoaudioextractor;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenrevel.videotoaudioextractor.mycreations.ActivityAudioList;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Start screen: "Extract Audio" picks videos and starts ServiceAudioProcessing on them, "My
 * Creations" opens the list of exported files.
 */
public class ActivityMainLauncher extends Activity {

    /**
     * Request code for the picker; onActivityResult ignores any result that does not carry it.
     */
    static final int PICK_VIDEOS = 11;
    /**
     * Static, so it outlives this screen; onCreate only assigns it when no purchase is recorded,
     * so otherwise it keeps whatever value an earlier instance left.
     */
    public static InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lets the file:// Uri of Play reach the player.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // A recorded purchase skips creating and loading the ad entirely.
        if (!SharedPrefsFlags.getSettings(this).getPurchaseFlag()) {
            interstitial = new InterstitialAd(this);
            interstitial.loadAd(new AdRequest.Builder().build());
        }
        askPermissions();
    }

    /**
     * Sends one request for both permissions, with request code 1, as soon as either is missing;
     * the early return keeps it to a single request even when both are missing.
     */
    private void askPermissions() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : storage) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, storage, 1);
                return;
            }
        }
    }

    /**
     * Bound to the Extract Audio button; the tests click btnExtract and receive exactly this pick
     * intent.
     */
    public void actExtract(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Lets the picker return several videos, which then arrive in the result's ClipData rather
        // than in getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_VIDEOS);
    }

    public void actMyCreations(View v) {
        startActivity(new Intent(this, ActivityAudioList.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a different request or a null result returns here, so no service and
        // no progress screen start.
        if (requestCode != PICK_VIDEOS || resultCode != RESULT_OK || data == null) return;

        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // ClipData is read first and in order, so segments follow pick order; a lone selection
        // without ClipData comes through getData.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        // Cleared so videos from an earlier pick never join this export.
        AppFlags.VIDEO_DETAILS_LIST.clear();
        // The column order sets the cursor indices used below: 0 is the file path, 1 the display
        // name, 2 the duration in ms.
        String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION};
        for (Uri uri : uris) {
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            // A Uri the resolver cannot query is skipped; a cursor with no row adds nothing but is
            // still closed.
            if (cursor == null) continue;
            // Each video becomes one whole segment, starting at 0 and ending at its duration; a 2
            // s clip gives an end time of about 2000.
            if (cursor.moveToFirst())
                AppFlags.VIDEO_DETAILS_LIST.add(new VideoSegmentsDetails(cursor.getString(1), cursor.getString(0), 0, cursor.getLong(2), true));
            cursor.close();
        }
        // If no picked Uri produced a row, nothing is started.
        if (AppFlags.VIDEO_DETAILS_LIST.isEmpty()) return;

        // Set before the service and the progress screen start, so the screen's first refresh
        // keeps polling instead of jumping straight to My Creations.
        AppFlags.isVideoConversionProgress = true;
        Intent service = new Intent(this, ServiceAudioProcessing.class);
        // From Android O, a background start has to go through startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(service);
        else
            startService(service);
        startActivity(new Intent(this, ActivityProgressShow.class));
    }
}
