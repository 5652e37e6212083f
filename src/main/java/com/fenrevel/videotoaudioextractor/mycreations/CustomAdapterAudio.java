/*
 * Binds each audio item to a row that shows its name, duration and file size, and wires four row
 * buttons: play, delete, share and a menu. Each button carries the item's path in its tag, and the
 * click handlers read the path back from a tag. The menu and delete actions reach the list
 * activity through ActivityAudioList.navigation. The menu passes the path to the activity's
 * ringtone methods. Delete removes the MediaStore row and the file, rescans the path and posts to
 * the activity's handler so the list reloads. Share looks up the MediaStore content Uri for the
 * path and sends it through a chooser.
 */
package com.fenrevel.videotoaudioextractor.mycreations;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videotoaudioextractor.AppFlags;
import com.fenrevel.videotoaudioextractor.R;
import com.fenrevel.videotoaudioextractor.SharedPrefsFlags;

import java.io.File;
import java.util.ArrayList;

public class CustomAdapterAudio extends ArrayAdapter<MediaItem> {

    /**
     * The same list that is passed to super, so positions index both alike.
     */
    ArrayList<MediaItem> listOfSongs;
    Context context;
    LayoutInflater inflator;

    PopupWindow popupWindowCustom;

    String[] popUpContents;
    SharedPrefsFlags settings;
    String[] proj = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATE_ADDED};

    public CustomAdapterAudio(Context context, int textViewResourceId,
                              ArrayList<MediaItem> listOfSongs) {
        super(context, textViewResourceId, listOfSongs);
        this.listOfSongs = listOfSongs;
        this.context = context;
        inflator = LayoutInflater.from(context);
        settings = SharedPrefsFlags.getSettings(context);
    }

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView textViewDuration;
        TextView textViewSongName;
        TextView textViewSize;
        ImageView audioImage;
        ImageView imgPlay;
        ImageView imgDelete;
        ImageView imgShare;
        ImageView imgMoreOpt;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row is reused only if it is a LinearLayout, and its tag is then taken as the
        // holder. Otherwise the row layout is inflated and a new holder is stored in its tag.
        if (convertView != null && convertView instanceof LinearLayout) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflator.inflate(R.layout.adaptor_mycreations, parent, false);
            holder = new ViewHolder();
            holder.textViewSongName = convertView.findViewById(R.id.videoName);
            // The ids are crossed: textViewDuration is bound to the videoSize view and
            // textViewSize to the videoDur view.
            holder.textViewDuration = convertView.findViewById(R.id.videoSize);
            holder.textViewSize = convertView.findViewById(R.id.videoDur);
            holder.audioImage = convertView.findViewById(R.id.imageView1);
            // These padding values are raw pixels, not dp.
            holder.audioImage.setPadding(5, 5, 5, 5);
            holder.imgPlay = convertView.findViewById(R.id.imgPlay);
            holder.imgDelete = convertView.findViewById(R.id.imgDelete);
            holder.imgShare = convertView.findViewById(R.id.imgshare);
            holder.imgMoreOpt = convertView.findViewById(R.id.imgMore);
            holder.audioImage.setImageResource(R.drawable.music50);
            convertView.setTag(holder);
        }
        final MediaItem mediaItem = listOfSongs.get(position);

        // The duration comes from the item itself, while the name and size come from the file at
        // its path. A missing file does not throw; its length reads as 0.
        holder.textViewDuration.setText(UtilFunctions.getDuration(mediaItem.getDuration()));
        try {
            File fd=new File(mediaItem.getPath());
            holder.textViewSongName.setText(fd.getName());
            holder.textViewSize.setText(new AppFlags().setBytes(fd.length()));
        } catch (Exception e) {
            // Only the size text is set on this path; the name view is left as it was.
            holder.textViewSize.setText("0 byte");
        }
        // The path is stored on every button, so the listeners below read the current item's path
        // even after the row has been recycled.
        holder.imgMoreOpt.setTag(mediaItem.getPath());
        holder.imgPlay.setTag(mediaItem.getPath());
        holder.imgDelete.setTag(mediaItem.getPath());
        holder.imgShare.setTag(mediaItem.getPath());
        // The touch and click listeners are set again on every bind, replacing the previous ones.
        buttonEffect(holder.imgMoreOpt);
        buttonEffect(holder.imgPlay);
        buttonEffect(holder.imgDelete);
        buttonEffect(holder.imgShare);
        holder.imgMoreOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the path from the tag of the imgMore view found under v's parent.
                ImageView imgMoreOpt = ((View) v.getParent()).findViewById(R.id.imgMore);

                String audioPath = imgMoreOpt.getTag().toString();

                ContextMenuList(audioPath);
            }
        });

        holder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgPlay = ((View) v.getParent()).findViewById(R.id.imgPlay);
                String audioPath = imgPlay.getTag().toString();
                Uri audioUri = Uri.fromFile(new File(audioPath));

                Intent viewMediaIntent = new Intent(Intent.ACTION_VIEW);
                viewMediaIntent.setDataAndType(audioUri, "audio/*");
                context.startActivity(viewMediaIntent);
            }
        });

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgDelete = ((View) v.getParent()).findViewById(R.id.imgDelete);
                String audioPath = imgDelete.getTag().toString();
                alertForDelete(audioPath);
            }
        });

        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imgshare = ((View) v.getParent()).findViewById(R.id.imgshare);
                String audioPath = imgshare.getTag().toString();
                shareAudio(audioPath);
            }
        });

        return convertView;
    }

    /**
     * Unlike the activity's version, this one also clears the overlay on cancel and outside
     * touches, so dragging off the button does not leave it darkened.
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
                    case MotionEvent.ACTION_CANCEL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_OUTSIDE: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Item 0 sets the default ringtone and item 1 a contact's ringtone. Both go through the
     * activity held in ActivityAudioList.navigation.
     */
    public void ContextMenuList(final String FilePath) {
        CharSequence[] items = {"Set Default Ringtone", "Set Contact Ringtone"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {

                    case (0):
                        ActivityAudioList.navigation.setRingtoneWithPermission(FilePath);
                        break;
                    case (1):
                        ActivityAudioList.navigation.setContactRingtone(FilePath);
                        break;

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void shareAudio(final String FilePath) {
        // The Handler is tied to the calling thread's looper, so the lookup and the chooser run on
        // a later pass of that thread's queue.
        Handler handle = new Handler();
        handle.post(new Runnable() {
            public void run() {
                String audioContentUri = getAudioContentUriFromFilePath(
                        context, FilePath);
                // With no matching MediaStore row there is no content Uri to share, so only a
                // toast is shown.
                if (audioContentUri == null) {
                    Toast.makeText(context, "Audio not found", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Video To Audio Extracter");
				shareIntent.setType("audio/mp3");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(audioContentUri));
                // If no activity can take the chooser, the exception is swallowed and nothing is
                // shown.
                try {
                    context.startActivity(Intent.createChooser(shareIntent,"Upload audio via:"));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });

    }

    /**
     * Finds the MediaStore audio row whose DATA matches the path. LIKE treats % and _ in the path
     * as wildcards. The result is the external audio collection Uri with "/" and the id appended,
     * for example "/42" for id 42, or null when no row matches.
     */
    public static String getAudioContentUriFromFilePath(Context context,
                                                        String audioPath) {
        ContentResolver contentResolver = context.getContentResolver();
        // Only the external volume's audio table is searched, so files indexed only on the
        // internal volume give null.
        Uri audiosUri = MediaStore.Audio.Media.getContentUri("external");

        String[] projection = new String[1];
        projection[0] = MediaStore.Audio.Media._ID;
        Cursor cursor = contentResolver.query(audiosUri, projection,
                MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[] { audioPath }, null);
        // moveToFirst is called before the count check. With no rows, getLong is skipped and -1
        // marks "no match".
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long audioId = cursor.getCount() > 0 ? cursor.getLong(columnIndex) : -1;
        cursor.close();

        if (audioId != -1) {
            return audiosUri.toString() + "/" + audioId;
        }

        return null;
    }



    public void alertForDelete(final String FilePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete");
        builder.setMessage("Do you want to delete this audio");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes first, then scans the now-missing path on a new thread. When the
                        // scan completes, message 0 goes to the activity's handler, which reloads
                        // the list on the main thread.
                        deleteFileFromSDCard(FilePath);
                        new Thread(new Runnable() {
                            public void run() {
                                MediaScannerConnection.scanFile(context,
                                        new String[] {FilePath },
                                        null, new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                ActivityAudioList.navigation.handler.sendEmptyMessage(0);
                                            }
                                        });
                            }
                        }).start();
                    }
                });
        // Cancel only closes the dialog; nothing is deleted.
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Removes the MediaStore row whose DATA equals the path exactly, then deletes the file if it
     * exists. The result of delete is not checked.
     */
    private void deleteFileFromSDCard(String filePath) {
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[] { filePath });
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }




}
