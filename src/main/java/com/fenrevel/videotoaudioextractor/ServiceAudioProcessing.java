/*
 * Extracts the audio of the video segments in AppFlags.VIDEO_DETAILS_LIST into one mp3 file, as a
 * foreground IntentService. onStartCommand posts the ongoing notification, then onHandleIntent
 * runs on the worker thread: prepareRecorder opens the recorder from the first video, and each
 * segment is opened by prepareImageGrabber, seeked to its start and read to its end while audio
 * frames go to the recorder. Progress, the output path and the running and cancel flags are shared
 * with the app through static AppFlags fields. At the end releaseResource closes the file and
 * frees the wake lock, scanMediaCard registers it, and a result notification and an onDestroy
 * toast report the outcome.
 */
package com.fenrevel.videotoaudioextractor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videotoaudioextractor.mycreations.ActivityAudioList;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class ServiceAudioProcessing extends IntentService {

    private String outputAudioFile;
    /**
     * Current segment bounds, already multiplied by 1000 into the grabber's microsecond
     * timestamps.
     */
    long startTime, endTime;
    private FFmpegFrameRecorder mAudioRecorder;

    PowerManager.WakeLock wakeLock;

    /**
     * Highest progress published so far; static, and reset in the constructor together with
     * totalTime, so a new service instance starts from zero.
     */
    static int prevprog = 0;
    /**
     * Sum of all segment lengths in microseconds; totalVideoTime is the divisor for progress.
     */
    static long  totalVideoTime,totalTime;
    private FFmpegFrameGrabber mVideoFrameGrabber;

    /**
     * Scratch bounds used only while summing segment lengths.
     */
    long max, min;
    /**
     * Time read in all earlier segments, added to the current segment's position so progress runs
     * across the whole list.
     */
    long prevTimeStamp =0;

    File dir;

    String fname;
    /**
     * Set when the first video has no audio channels; read only by onDestroy, which then shows its
     * own toast.
     */
    boolean audioMissing = false;
    /**
     * Set when the recorder or a grabber fails to start; selects the failure message in both the
     * result notification and the toast.
     */
    boolean exportFailed = false;

    public ServiceAudioProcessing() {
        super("AudioExtractor");
        prevprog = 0;
        totalTime = 0;
    }

    /**
     * Called on the main thread for each start; the service enters the foreground here, before
     * super queues the intent for onHandleIntent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Android 8 and later need a notification channel, which startMyOwnForeground creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        else {
            Notification notification = new Notification(R.drawable.ic_launcher,
                    "Video-Mp3 Extractor,Merge Mp3", System.currentTimeMillis());
            Intent notificationIntent = new Intent(ServiceAudioProcessing.this, ActivityProgressShow.class);
            notificationIntent.putExtra("notificationFlag",1);
            PendingIntent pendingIntent = PendingIntent.getActivity(ServiceAudioProcessing.this, 0,
                    notificationIntent, 0);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Video-Mp3 Extractor")
                    .setContentText("Exporting Audio...");
            Notification stepNotification = builder.getNotification();
            // Same id as the result notification posted at the end of onHandleIntent.
            int id = 4531;
            startForeground(id, stepNotification);

        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Keeps the device awake while reading; releaseResource releases it in its finally block.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:VideoToAudio");
        if (!wakeLock.isHeld()) wakeLock.acquire();

        // Requires a non-empty list; get(0) throws on an empty one before any work starts.
        AppFlags.strVidPath=AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath();

        prepareRecorder();

        // First pass only sums lengths. For example, segments 0–3000 and 2000–8000 give 3,000,000
        // + 6,000,000 = 9,000,000.
        for (int index = 0; index < AppFlags.VIDEO_DETAILS_LIST.size(); index++) {

                min = (AppFlags.VIDEO_DETAILS_LIST.get(index).getStartTime());
                max = (AppFlags.VIDEO_DETAILS_LIST.get(index).getEndTime());
                min *= 1000;
                max *= 1000;

                totalTime = totalTime + (max - min);
            }
            totalVideoTime = totalTime;

        // Second pass reads the segments in list order into the same recorder, so their audio is
        // joined one after another.
        for (int index = 0; index < AppFlags.VIDEO_DETAILS_LIST.size(); index++) {

                prepareImageGrabber(AppFlags.VIDEO_DETAILS_LIST.get(index).getVideoPath());

                    startTime=(AppFlags.VIDEO_DETAILS_LIST.get(index).getStartTime());
                    endTime= (AppFlags.VIDEO_DETAILS_LIST.get(index).getEndTime());
                    startTime *= 1000;
                    endTime *= 1000;

                // Stays startTime if no frame is read, so prevTimeStamp does not advance for that
                // segment.
                long timestamp = startTime;
                // Only a positive start seeks; a start of zero reads from the beginning of the
                // file.
                if (startTime != 0 && startTime > 0)
                    try {
                        mVideoFrameGrabber.setTimestamp(startTime);
                    } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The cancel flag is checked before every frame; once set, each remaining segment
                // is opened and closed without reading and adds nothing to prevTimeStamp.
                while (!AppFlags.isVideoDeleteConversionProgress) {

                    Frame frame = null;
                    // Any exception from grabbing or recording ends only the current segment
                    // without setting exportFailed; the next segment still runs.
                    try {

                        frame = mVideoFrameGrabber.grabFrame();
                        if (frame == null) {
                            break;
                        }

                        // Only frames without an image are recorded; video frames are read and
                        // dropped.
                        if (frame.image == null) {
                            mAudioRecorder.record(frame);
                        }
                        timestamp = mVideoFrameGrabber.getTimestamp();

                        // Progress across all segments is the segment offset plus the time read in
                        // the current segment. For example, a first segment of 3,000,000 and
                        // 1,500,000 read of the second out of 6,000,000 gives 75. If every
                        // segment has zero length, the double division gives infinity or NaN
                        // instead of throwing.
                        double vidProcess = (double) (prevTimeStamp+timestamp-startTime) * 100;
                        vidProcess /= totalVideoTime;
                        int progressVal = 0;
                        // round to one decimal place, truncate if the formatted text can't be parsed back
                        try {
                            vidProcess = Double.parseDouble(String.format("%.1f", vidProcess));
                        } catch (Exception e) {
                            vidProcess = (int) vidProcess;
                        }
                        AppFlags.vidProcess=0;

                        // For example, 74.96 becomes 75.0 after rounding and so 75, where plain
                        // truncation would give 74.
                        progressVal = (int) vidProcess;
                        // Published progress only rises; a lower value is ignored.
                        if (prevprog <= progressVal) {
                            AppFlags.progressVal = progressVal;
                            prevprog = progressVal;

                        }

                        // Checked after recording, so the frame that reaches endTime is still in
                        // the output.
                        if (timestamp >= endTime) break;

                    } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                        e.printStackTrace();
                        break;
                    } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
                        e.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }

                }

                // Adds the time read in this segment, which is the base for the next segment's
                // progress.
                prevTimeStamp=prevTimeStamp+timestamp-startTime;

                // Each segment's grabber is closed before the next segment's file is opened.
                try {
                    mVideoFrameGrabber.stop();
                    mVideoFrameGrabber.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }

            // Stopping the recorder here completes the mp3 before the scan and the result
            // notification.
            releaseResource();
            scanMediaCard();

            // Progress is set to 100 whether the export finished, failed or was cancelled.
            prevprog=100;
            AppFlags.progressVal=100;
            String strMsg;
            int id = 4531;
            String CHANNEL_ONE_ID = "my_channel_01";
            NotificationManager mNotificationManager;
            NotificationCompat.Builder mBuilder;

        CharSequence name = getString(R.string.app_name);

        // Cancel takes priority over failure, and failure over success; a missing audio track
        // alone still shows success here.
        if(AppFlags.isVideoDeleteConversionProgress==true){
            strMsg="Exporting audio Cancel";
        }else if(exportFailed){
            strMsg="Export Failed";
        }else {
            strMsg = "Export Successful";
        }

        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video-Mp3 Extractor")
                .setContentText(strMsg);

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist on Android 8 and later before notify can show the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ONE_ID, name, importance);
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        {
            mBuilder.setContentText(strMsg)
                    .setProgress(0, 0, false);
            mBuilder.setAutoCancel(true);
            // Tapping the result opens ActivityAudioList on top of the back stack that
            // addParentStack builds for ActivityMainLauncher.
            Intent resultIntent = new Intent(this, ActivityAudioList.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ActivityMainLauncher.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent;
            // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
            // added there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                resultPendingIntent = stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
            else {
                resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
            }
            mBuilder.setContentIntent(resultPendingIntent);
            // Detaches the id from the service first, so that the result stays after it stops.
            stopForeground(true);
            mNotificationManager.notify(id, mBuilder.build());
        }

        // Clears the flags the UI reads; the scan callback clears them again when it completes.
        AppFlags.isVideoConversionProgress=false;
        AppFlags.isVideoDeleteConversionProgress=false;

        // When the first releaseResource completed, the recorder and grabber are already null, so
        // this call only rechecks the wake lock; the file is submitted to the scanner a second
        // time.
        releaseResource();
        scanMediaCard();

    }

    /**
     * Opens the mp3 recorder once for the whole export, using the first video's channel count for
     * every segment.
     */
    private void prepareRecorder() {
               String outputPath;
               // Above Android 10 the file goes under the public Music folder; otherwise under the
               // root of external storage.
               if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q)
                   outputPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()+"/CE_VideoToAudio";
               else
                   outputPath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoToAudio";
               dir = new File(outputPath);
               if (!dir.exists()) {
                   dir.mkdirs();
               }

               // The millisecond clock in the name gives each export a new file; the path is also
               // published in AppFlags.strname.
               AppFlags.strname=outputAudioFile = dir.getAbsolutePath() + "/MyAudio_" + System.currentTimeMillis() + ".mp3";


        // This grabber is used only to read the first video's channel count, and finally always
        // stops it. If start or recorder setup throws, mAudioRecorder can remain null, and the
        // export is reported as failed.
        FFmpegFrameGrabber audioGrabber = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath());
        try {
            try {
            audioGrabber.start();
            int audioChannels = audioGrabber.getAudioChannels();
            // With zero channels the recorder is still created and started; only onDestroy reacts
            // to audioMissing.
            audioMissing = audioChannels == 0;
            mAudioRecorder = new FFmpegFrameRecorder(outputAudioFile, audioChannels);
            mAudioRecorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            mAudioRecorder.setFormat("mp3");
            mAudioRecorder.start();
            } catch (FrameRecorder.Exception e) {
               e.printStackTrace();
               exportFailed = true;
            }
        }
        catch (FrameGrabber.Exception e) {
           e.printStackTrace();
           exportFailed = true;
        } finally {
           try {
               audioGrabber.stop();
               audioGrabber.release();
           } catch (FrameGrabber.Exception e) {
               e.printStackTrace();
           }
       }

    }

    /**
     * Asks the media scanner to index the output so media apps can list it; the callback clears
     * the running and cancel flags, and any exception is ignored.
     */
    private void scanMediaCard() {

        try {
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{outputAudioFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress=false;
                    AppFlags.isVideoDeleteConversionProgress=false;
                }
            });
        }catch (Exception e){}
    }

    /**
     * Stops the recorder, which finishes the file, then the grabber, nulling each; the finally
     * block releases the wake lock even if a stop throws, while that exception skips the remaining
     * stop.
     */
    private void releaseResource(){
        try {
            if (null != mAudioRecorder) {
                mAudioRecorder.stop();
                mAudioRecorder.release();

                mAudioRecorder = null;
            }
            if (null != mVideoFrameGrabber) {
                mVideoFrameGrabber.stop();
                mVideoFrameGrabber.release();

                mVideoFrameGrabber = null;
            }
        }catch(org.bytedeco.javacv.FrameRecorder.Exception e){

        }catch(org.bytedeco.javacv.FrameGrabber.Exception e){

        }finally {
            if(wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Opens the grabber for one segment's file into mVideoFrameGrabber; onHandleIntent stops and
     * releases it after the segment.
     */
    private void prepareImageGrabber(String videoPath) {

            try {
                // If start throws, the field still holds this unstarted grabber; the first
                // grabFrame then fails and ends the segment, and the export is reported as failed.
                mVideoFrameGrabber = new FFmpegFrameGrabber(videoPath);
                mVideoFrameGrabber.start();
            } catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
                e.printStackTrace();
                exportFailed = true;
            }

    }

    /**
     * IntentService destroys itself once its queue is done, so the toast reports the finished
     * export; a missing audio track is reported ahead of a failure.
     */
    public void onDestroy(){
        if(audioMissing)
            Toast.makeText(this, "Video have no audio.", Toast.LENGTH_LONG).show();
        else if(exportFailed)
            Toast.makeText(this, "Export Failed", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();
        super.onDestroy();
    }

    /**
     * Creates the high-importance channel that the result notification also uses, and starts the
     * foreground notification, which opens ActivityProgressShow with notificationFlag 1.
     */
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(ServiceAudioProcessing.this, ActivityProgressShow.class);
        notificationIntent.putExtra("notificationFlag",1);
        PendingIntent pendingIntent = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getActivity(ServiceAudioProcessing.this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(ServiceAudioProcessing.this, 0,
                    notificationIntent, 0);
        }


        // Later setters override earlier ones, so the second small icon is used; on Android 8 and
        // later the channel's importance, not setPriority, decides how it is shown.
        Notification.Builder builder = new Notification.Builder(this,NOTIFICATION_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Video-Mp3 Extractor")
                .setContentText("Exporting Audio...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Video-Mp3 Extractor")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE);
        Notification stepNotification = builder.build();
        int id = 4531;
        startForeground(id, stepNotification);

    }
}
