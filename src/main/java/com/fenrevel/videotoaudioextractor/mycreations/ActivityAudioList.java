/*
 * Shows the audio items returned by UtilFunctions.listOfSongs in a list, and sets a chosen file as
 * the default ringtone or as one contact's ringtone. onCreate loads the shared
 * UtilFunctions.SONGS_LIST, wraps it in a CustomAdapterAudio and shows or hides an empty-state
 * layout by the item count. The adapter's row menus call back into this activity through the
 * static navigation reference. For the default ringtone, setRingtoneWithPermission either calls
 * setRingtone at once or opens a permission screen or dialog, and resumes from onActivityResult or
 * onRequestPermissionsResult with the stored ringtonePath. For a contact ringtone, the path is
 * stored in FilePath, the contacts picker opens, and onActivityResult writes the ringtone to the
 * picked contact.
 */
package com.fenrevel.videotoaudioextractor.mycreations;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenrevel.videotoaudioextractor.ActivityMainLauncher;
import com.fenrevel.videotoaudioextractor.AppFlags;
import com.fenrevel.videotoaudioextractor.R;
import com.fenrevel.videotoaudioextractor.SharedPrefsFlags;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Suppresses the lint warning for ignored return values, which covers the unchecked mkdirs call in
 * setRingtone.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class ActivityAudioList extends Activity {

    /**
     * One request code serves two paths: the system write-settings screen on API 23 and up, and
     * the runtime permission request below that. Both end in setRingtone with the stored
     * ringtonePath.
     */
    public static int CODE_WRITE_SETTINGS_PERMISSION = 7;
    /**
     * Number of items in the loaded list. init and setListItems set it, and onCreate reads it to
     * choose the empty-state visibility.
     */
    int count = 0;
    Button btnfinish, btnfinish2;
    /**
     * Shown when the list has no items and hidden otherwise.
     */
    static LinearLayout emptyLayout;
    /**
     * Set in onCreate. CustomAdapterAudio and convertDpToPx depend on it being set before they run.
     */
    public static ActivityAudioList navigation;
    /**
     * Replaced by a new adapter on every reload, in both init and setListItems.
     */
    public static CustomAdapterAudio customAdapter;
    public static ListView mediaListView;
    private SharedPrefsFlags setting;
    private AdView adView;
    /**
     * Audio path waiting for the contact picker to return; it is read under request code 22.
     */
    String FilePath;
    /**
     * Audio path waiting for the write-settings grant. setRingtoneWithPermission stores it, and
     * both permission callbacks pass it to setRingtone.
     */
    String ringtonePath;

    // Reloads the song list and refreshes the adapter when a message arrives
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message contents are ignored, so any message triggers a full reload. The handler
            // is built on the main thread while the activity is constructed, so messages sent from
            // the media-scan callback are handled here on that thread, where views may be touched.
            UtilFunctions.SONGS_LIST = UtilFunctions.listOfSongs(ActivityAudioList.this);
            setListItems();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycreations);
        // The paths that the contact picker and the settings screen come back to outlive a
        // recreated activity.
        if (savedInstanceState != null) {
            FilePath = savedInstanceState.getString("FilePath");
            ringtonePath = savedInstanceState.getString("ringtonePath");
        }

        setting = SharedPrefsFlags.getSettings(this);
        navigation = this;
        // Ads show only when the purchase flag is not set. Otherwise adView stays null, which
        // onPause, onResume and onDestroy all check for.
        if (!setting.getPurchaseFlag()) {
            if (ActivityMainLauncher.interstitial != null) {
                if (ActivityMainLauncher.interstitial.isLoaded()) {
                    ActivityMainLauncher.interstitial.show();
                }
            }
            adView = findViewById(R.id.ad);
            // The banner starts hidden and turns visible only once an ad has loaded. When offline,
            // no ad is requested and the banner stays hidden.
            adView.setVisibility(View.GONE);
            if (AppFlags.isOnline(ActivityAudioList.this)) {
                adView.loadAd(new AdRequest.Builder().build());
                adView.setAdListener(new AdListener() {
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        btnfinish = findViewById(R.id.btnfinish);
        buttonEffect(btnfinish);
        btnfinish2 = findViewById(R.id.btnfinish2);
        buttonEffect(btnfinish2);

        // Must be found before init runs, because init reads and changes its visibility.
        emptyLayout = findViewById(R.id.emptyView);

        init();


        // isShown reports false until the view is attached to a window, so the toggle inside init
        // may not take effect during onCreate. This sets the visibility straight from count.
        if (count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

    }

    private void init() {
        try {
            // Empties the shared list left over from an earlier load before reloading it. Any
            // exception here is swallowed.
            if (UtilFunctions.SONGS_LIST != null)
                if (UtilFunctions.SONGS_LIST.size() > 0) {
                    UtilFunctions.SONGS_LIST.clear();
                }
        } catch (Exception x) {
        }
        mediaListView = null;
        System.gc();
        mediaListView = findViewById(R.id.PhoneAudioList);
        // The item click listener does nothing; row actions come from the buttons that the adapter
        // wires up.
        mediaListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View arg1, int pos,
                                            long id) {

                    }
                });

        // Reloads through the application context. count and the audio count stored in settings
        // then follow the new size.
        UtilFunctions.SONGS_LIST = UtilFunctions.listOfSongs(getApplicationContext());
        count = UtilFunctions.SONGS_LIST.size();
        setting.setAudioCount(count);
        // Toggles only when the current state disagrees with count: hidden when there are items,
        // shown when there are none. Example: with count 0 and the view not shown, the second
        // branch makes it visible.
        if ((emptyLayout.isShown()) && count > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else if ((!emptyLayout.isShown()) && count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        customAdapter = null;
        System.gc();
        // A new adapter over the same shared list is built each time; the old one is not notified.
        customAdapter = new CustomAdapterAudio(ActivityAudioList.this,
                R.layout.adaptor_videolistitem, UtilFunctions.SONGS_LIST);

        mediaListView.setAdapter(customAdapter);
        mediaListView.setFastScrollEnabled(true);


    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (22):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactUri = data.getData();
                    File file = new File(FilePath);
                    Uri newUri = Uri.fromFile(file);
                    ContentValues values = new ContentValues();
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());

                    getContentResolver().update(contactUri, values, null, null);
                    Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT)
                            .show();

                }
                break;
        }
        // The result code is not checked here. Whether the user granted access is read from
        // canWrite instead, and if it was not granted nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (reqCode == CODE_WRITE_SETTINGS_PERMISSION && Settings.System.canWrite(this)) {
                Log.e("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");
                setRingtone(ringtonePath);
            }
        }
    }

    /**
     * Rebuilds the adapter over the current SONGS_LIST, updates count and the stored audio count,
     * and toggles the empty view by the same rule as init. Unlike init, it does not reload the
     * list itself; the handler reloads before calling it.
     */
    public void setListItems() {
        customAdapter = null;
        System.gc();
        customAdapter = new CustomAdapterAudio(ActivityAudioList.this, R.layout.adaptor_videolistitem, UtilFunctions.SONGS_LIST);
        mediaListView.setAdapter(customAdapter);
        mediaListView.setFastScrollEnabled(true);
        count = UtilFunctions.SONGS_LIST.size();
        setting.setAudioCount(count);
        if ((emptyLayout.isShown()) && count > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else if ((!emptyLayout.isShown()) && count < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rounds to the nearest pixel. Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which
     * casts to 28.
     */
    public static int convertDpToPx(int dp) {
        return (int) (dp * navigation.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Darkens the button's background with a translucent black overlay while it is pressed and
     * clears the overlay on release. Returning false lets normal click handling still run.
     */
    private void buttonEffect(View button) {

        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    }

                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();

                        break;

                    }

                }

                return false;

            }
        });

    }

    @Override
    protected void onPause() {
        // Pauses the banner before the activity pauses, and onResume resumes it after super.
        // adView is null when the purchase flag was set.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FilePath", FilePath);
        outState.putString("ringtonePath", ringtonePath);
    }

    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Any error from destroying the banner is swallowed, so super.onDestroy still runs.
        try {
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }


    /**
     * The parameter shadows the field. The field is what onActivityResult reads when the picker
     * returns.
     */
    public void setContactRingtone(String FilePath) {
        this.FilePath = FilePath;
        // Picks one entry from the contacts table. The returned data Uri points at that contact's
        // row, which onActivityResult updates.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 22);
    }

    public void actFinish(View v) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, grantPermissions, grantResults);
        // Reached only below API 23, from the requestPermissions call in
        // setRingtoneWithPermission. Only the first grant result is consulted.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(ringtonePath);
        }
    }

    /**
     * Records the path first so that either permission callback can resume with it. Below API 23
     * the grant is an ordinary permission check. From API 23 on, WRITE_SETTINGS is special access:
     * it is read through canWrite and requested on the system settings page for this package.
     */
    public void setRingtoneWithPermission(String ringtonePath) {
        Log.e("TAG", "youDesirePermissionCode");
        this.ringtonePath = ringtonePath;
        boolean permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        } else {
            permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        if (permission) {
            setRingtone(this.ringtonePath);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_SETTINGS}, CODE_WRITE_SETTINGS_PERMISSION);
            }
        }
    }

    /**
     * Copies the file to the fixed name myRingTone.mp3 under external storage /media/ringtone, so
     * each call overwrites the previous copy. It then registers the copy in MediaStore as
     * ringtone, notification and alarm, and makes it the default phone ringtone. If the copy or
     * that last step fails, a failure message is shown.
     */
    public void setRingtone(String ringtonePath) {
        Log.e("TAG", "youDesirePermissionCode" + ringtonePath + "===");

        // Creates the directory if needed. The result of mkdirs is not checked; it is also false
        // when the directory already exists.
        String ownRingDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
        new File(ownRingDir).mkdirs();

        // copy the selected file into the ringtone folder
        File soundFile = new File(ringtonePath);
        File outSoundFile = new File(ownRingDir + "/myRingTone" + ".mp3");
        if (!copyFile(soundFile, outSoundFile)) {
            Toast.makeText(this, "Ringtone not set", Toast.LENGTH_SHORT).show();
            return;
        }

        ContentResolver mCr = getContentResolver();
        ContentValues values = new ContentValues();
        // Describes the row by the copy's file path in DATA, with its size read from the copy. The
        // row is marked as ringtone, notification and alarm, but not music.
        values.put(MediaStore.MediaColumns.DATA, outSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.SIZE, outSoundFile.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the internal or external audio table from the path. The row
        // Uri that insert returns becomes the default ringtone.
        Uri uri = mCr.insert(MediaStore.Audio.Media.getContentUriForPath(outSoundFile.getAbsolutePath()), values);

        // Errors from setting the default, such as a missing write-settings grant, are caught and
        // shown as the failure message.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(
                    this,
                    RingtoneManager.TYPE_RINGTONE,
                    uri
            );
            Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "Ringtone not set", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the source is missing, returns false without creating out. Otherwise out is overwritten.
     * A copy error returns false, and both channels are closed in finally.
     */
    private boolean copyFile(File in, File out) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            if (!in.exists())
                return false;
            // FileOutputStream has already truncated out at this point. transferFrom then writes
            // up to size bytes of in, starting at position 0 of out.
            inChannel = new FileInputStream(in).getChannel();
            outChannel = new FileOutputStream(out).getChannel();
            if (outChannel != null && inChannel != null)
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
