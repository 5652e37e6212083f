/*
 * Polls the shared export state on the main thread and shows it until the export ends. The refresh
 * runnable runs once right after creation and then re-posts itself every 500 ms, copying
 * AppFlags.progressVal into the label and the bar. When it finds isVideoConversionProgress
 * cleared, it opens My Creations and finishes. Cancel only raises
 * AppFlags.isVideoDeleteConversionProgress for the export to pick up.
 */
package com.fenrevel.videotoaudioextractor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrevel.videotoaudioextractor.mycreations.ActivityAudioList;

/**
 * Shows the export's progress until ServiceAudioProcessing clears
 * AppFlags.isVideoConversionProgress, then opens My Creations.
 */
public class ActivityProgressShow extends Activity {

    TextView txtProgress;
    ProgressBar progressBar;
    /**
     * Created with the screen on the main thread, so the refresh runs on the thread that may touch
     * the views.
     */
    Handler handler = new Handler();

    Runnable refresh = new Runnable() {
        @Override
        public void run() {
            txtProgress.setText(AppFlags.progressVal + "%");
            progressBar.setProgress(AppFlags.progressVal);
            if (AppFlags.isVideoConversionProgress) {
                // Keeps polling only while the export is marked as running; the first refresh that
                // sees it cleared navigates exactly once.
                handler.postDelayed(this, 500);
            } else {
                startActivity(new Intent(ActivityProgressShow.this, ActivityAudioList.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        txtProgress = findViewById(R.id.txtProgress);
        progressBar = findViewById(R.id.progressBar);
        handler.post(refresh);
    }

    public void actCancel(View v) {
        // The screen stays open; it leaves once the export clears isVideoConversionProgress.
        AppFlags.isVideoDeleteConversionProgress = true;
    }

    @Override
    protected void onDestroy() {
        // Drops any pending refresh so a destroyed screen neither updates its views nor launches
        // My Creations later.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
