/*
 * Robolectric tests for the My Creations screen. setUp writes a 2048-byte MyAudio_1.mp3 into
 * Music/CE_VideoToAudio and inserts its media row with a duration of 65000 ms into a
 * MediaStoreProvider. The tests cover the row's texts, the banner and the empty view, close, play,
 * delete with OK or Cancel, share, and the row's "more" menu. That menu sets the default ringtone,
 * with and without the write-settings grant, or a picked contact's ringtone, including after the
 * screen is recreated. Rows are built straight from the list's adapter, and dialogs are driven
 * through ShadowAlertDialog.
 */
package com.fenrevel.videotoaudioextractor.mycreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevel.videotoaudioextractor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import phone.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ActivityAudioListTest {

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    File audio;
    Uri audioUri;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The same folder name that listOfSongs filters on, so the inserted row shows up in the
        // list.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "CE_VideoToAudio");
        folder.mkdirs();
        audio = new File(folder, "MyAudio_1.mp3");
        // 2048 bytes is what the row reports as "2.00 KB" (2048 / 1024 = 2.00).
        Files.write(audio.toPath(), new byte[2048]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, audio.getPath());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
        // 65000 ms is 65 s, under an hour, so getDuration gives "01:05".
        values.put(MediaStore.Audio.Media.DURATION, 65000);
        // Kept so tests can delete the row or compare it with the shared stream Uri.
        audioUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ActivityAudioList open() {
        return Robolectric.buildActivity(ActivityAudioList.class).setup().get();
    }

    /** The first row as the list's adapter builds it. */
    private static View row(ActivityAudioList list) {
        ListView view = list.findViewById(R.id.PhoneAudioList);
        // Asks the adapter for row 0 directly, so no layout pass is needed to reach its views.
        return view.getAdapter().getView(0, null, view);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean stored(String path) {
        // Matches the row by its _data path; try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{path}, null)) {
            return cursor.getCount() > 0;
        }
    }

    @Test
    public void listsEachExportedFileWithTheBannerAndCloses() {
        ActivityAudioList list = open();
        // Runs main-thread work queued during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((ListView) list.findViewById(R.id.PhoneAudioList)).getAdapter().getCount());
        View row = row(list);
        assertEquals("MyAudio_1.mp3", text(row, R.id.videoName));
        assertEquals("01:05", text(row, R.id.videoSize));
        // As asserted, the size text sits in videoDur and the duration text in videoSize.
        assertEquals("2.00 KB", text(row, R.id.videoDur));
        assertEquals(View.GONE, list.findViewById(R.id.emptyView).getVisibility());
        // Visible because no purchase is recorded and the device counts as online.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ad).getVisibility());
        list.findViewById(R.id.btnfinish).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void noFileShowsTheEmptyViewAndOfflineNoBanner() {
        resolver.delete(audioUri, null, null);
        // With no active network info, AppFlags.isOnline returns false.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityAudioList list = open();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.ad).getVisibility());
        // The empty layout has its own close button, btnfinish2.
        list.findViewById(R.id.btnfinish2).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void playOpensTheFileAsAudio() {
        ActivityAudioList list = open();
        row(list).findViewById(R.id.imgPlay).performClick();

        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(audio), play.getData());
        assertEquals("audio/*", play.getType());
    }

    @Test
    public void deleteWithOkRemovesTheFileAndReloadsTheList() throws Exception {
        ActivityAudioList list = open();
        row(list).findViewById(R.id.imgDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView view = list.findViewById(R.id.PhoneAudioList);
        // Waits at most 100 × 50 ms = 5 s, idling the main looper each round, until the adapter is
        // empty, so a reload posted later than the click still lands.
        for (int i = 0; i < 100 && view.getAdapter().getCount() > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(0, view.getAdapter().getCount());
        assertFalse(audio.exists());
        // The media row must go too, not only the file.
        assertFalse(stored(audio.getPath()));
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void deleteWithCancelKeepsTheFile() {
        ActivityAudioList list = open();
        row(list).findViewById(R.id.imgDelete).performClick();
        // Cancel must leave both the file and its media row in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(audio.exists());
        assertTrue(stored(audio.getPath()));
    }

    @Test
    public void shareOffersTheFilesMediaStoreUri() {
        ActivityAudioList list = open();
        row(list).findViewById(R.id.imgshare).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Upload audio via:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        // The shared stream is the media store Uri from setUp, not a file Uri.
        assertEquals(audioUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareOfAFileThatTheIndexNoLongerHoldsSaysSo() {
        ActivityAudioList list = open();
        // The row is deleted after the list was built, so the screen still shows the file while
        // the media store lookup for sharing fails.
        resolver.delete(audioUri, null, null);
        row(list).findViewById(R.id.imgshare).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Audio not found", ShadowToast.getTextOfLatestToast());
    }

    private static void canWrite(boolean granted) {
        // Sets the write-settings app-op for this app's uid and package, the permission a ringtone
        // change needs.
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens the row's "more" menu on the given screen and picks the item. */
    private static ActivityAudioList more(ActivityAudioList list, int item) {
        row(list).findViewById(R.id.imgMore).performClick();
        // Item 0 sets the default ringtone and item 1 picks a contact, as the tests below use
        // them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return list;
    }

    private void assertRingtoneSet() {
        // The ringtone is a 2048-byte copy of the exported file at media/ringtone/myRingTone.mp3
        // under external storage.
        File copy = new File(Environment.getExternalStorageDirectory(), "media/ringtone/myRingTone.mp3");
        assertEquals(2048, copy.length());
        // The system ringtone must equal the content Uri for the copy's path plus the id of its
        // row marked is_ringtone = 1.
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "_data = ? AND is_ringtone = 1", new String[]{copy.getPath()}, null)) {
            cursor.moveToFirst();
            assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), cursor.getString(0)).toString(),
                    Settings.System.getString(resolver, Settings.System.RINGTONE));
        }
        assertEquals("Rigntone set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void defaultRingtoneAsksForTheWriteSettingsGrantFirst() {
        canWrite(false);
        // Without the grant, the app first sends the user to the write-settings screen and sets
        // nothing yet.
        ActivityAudioList list = more(open(), 0);
        Intent ask = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));

        canWrite(true);
        // Granting and then returning with RESULT_OK completes the ringtone set on the way back.
        shadowOf(list).receiveResult(ask, Activity.RESULT_OK, null);
        assertRingtoneSet();
    }

    @Test
    public void defaultRingtoneIsSetAtOnceWithTheGrant() {
        canWrite(true);
        more(open(), 0);
        assertRingtoneSet();
    }

    @Test
    public void defaultRingtoneIsNotSetWhenTheFileCannotBeCopied() {
        canWrite(true);
        ActivityAudioList list = open();
        // Deleting the file after the list is built makes the copy fail, so no ringtone is written
        // and a failure toast shows.
        audio.delete();
        more(list, 0);

        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertEquals("Ringtone not set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactRingtoneReachesAScreenRecreatedWhileThePickerWasOpen() {
        ActivityController<ActivityAudioList> controller = Robolectric.buildActivity(ActivityAudioList.class).setup();
        Intent pick = shadowOf(more(controller.get(), 1)).getNextStartedActivity();
        // The pick was started from the first instance; the result goes to the recreated one,
        // which must still know which audio was chosen.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));

        // The shadow resolver records each update; the first one must carry the file Uri as
        // CUSTOM_RINGTONE.
        assertEquals(Uri.fromFile(audio).toString(), shadowOf(resolver).getUpdateStatements().get(0)
                .getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void contactRingtoneGoesToThePickedContact() {
        ActivityAudioList list = more(open(), 1);
        Intent pick = shadowOf(list).getNextStartedActivity();
        // The picker opens on the contacts table.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5");
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));

        ShadowContentResolver.UpdateStatement update = shadowOf(resolver).getUpdateStatements().get(0);
        // The update targets exactly the picked contact's Uri.
        assertEquals(contact, update.getUri());
        assertEquals(Uri.fromFile(audio).toString(), update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }
}
