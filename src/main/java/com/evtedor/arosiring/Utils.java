/*
 * Small helpers shared across the app. They cover typed access to one private preferences file
 * (including the ad ids kept as Gson JSON), a network check, naming and deleting downloaded files
 * in the files dir, and sharing an image. They also set the default ringtone through MediaStore,
 * copy streams, and convert between milliseconds, timer text and progress percentages.
 * DownloadSongTask, the player service and the screens all name files through getDownloadedFile,
 * so a download and its later lookup build the same name.
 */
package com.evtedor.arosiring;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.evtedor.arosiring.Entities.Ad;
import com.evtedor.arosiring.Entities.Song;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;

/**
 * Preferences, connection, file and time helpers shared by the screens and the player service.
 */
public class Utils {

    public static final String TAG = "Utils";
    private static final String PREFERENCES_NAME = "arosiring_preferences";
    private static final String KEY_AD_OBJ = "ad_obj";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as 0; the boolean pair below reads false.
     */
    public static int loadPreferencesInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void savePreferencesInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public boolean loadPreferencesBool(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public void savePreferencesBool(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static Ad getAdObj(Context context) {
        String json = getPreferences(context).getString(KEY_AD_OBJ, null);
        // Null when no ad ids have been saved yet.
        return json == null ? null : new Gson().fromJson(json, Ad.class);
    }

    public static void setAdObj(Context context, Ad ad) {
        getPreferences(context).edit().putString(KEY_AD_OBJ, new Gson().toJson(ad)).apply();
    }

    public static void showSnackBar(View view, int resId, Context context) {
        Snackbar.make(view, context.getString(resId), Snackbar.LENGTH_SHORT).show();
    }

    //Random number between min and max, both included
    public int getRandom(int min, int max) {
        // For example, getRandom(0, 4) calls nextInt(5) and gives 0 to 4. If max is below min, the
        // bound is zero or negative and nextInt throws IllegalArgumentException.
        return min + new Random().nextInt(max - min + 1);
    }

    public boolean isConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //Extension of the last segment of a url or path with its dot, like ".png"
    public String GetUrlExt(String url) {
        // For example, "dir/b.png?x=1" is cut at the query to "dir/b.png", then to "b.png", giving
        // ".png". A last segment with no dot gives an empty extension.
        String name = url.split("[?#]")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot);
    }

    public File getBitmapFile(Bitmap bitmap, String ext, Context context) {
        // Uses the same name for each extension in the cache dir, so each call overwrites the
        // previous shared image.
        File file = new File(context.getCacheDir(), "share" + ext);
        boolean isJpeg = ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only .jpg and .jpeg become JPEG; every other extension, including an empty one,
            // writes PNG.
            bitmap.compress(isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
        }
        return file;
    }

    public void shareSong(Uri uri, Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the chosen app read the content uri without needing its own storage access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    //The downloaded files are filesDir/<id><app_name>.mp3 and filesDir/<id><app_name><thumbnail extension>
    public File getDownloadedFile(String id, String ext, Context context) {
        // For example, id "12" with ".mp3" gives 12, then the app name, then .mp3. Changing this
        // scheme breaks the lookup of files downloaded earlier.
        return new File(context.getFilesDir(), id + context.getString(R.string.app_name) + ext);
    }

    public File getSongFile(Song song, Context context) {
        return getDownloadedFile(song.getId(), ".mp3", context);
    }

    public File getThumbnailFile(Song song, Context context) {
        // Works for server and downloaded songs alike, since the local thumbnail path keeps the
        // extension of the url it was saved from.
        return getDownloadedFile(song.getId(), GetUrlExt(song.getThumbnail()), context);
    }

    public boolean isFileExist(Song song, Context context) {
        return getSongFile(song, context).exists();
    }

    public void deleteFile(Song song, Context context) {
        // delete returns false for a missing file and that result is ignored, so a song without a
        // thumbnail still has its mp3 removed.
        getSongFile(song, context).delete();
        getThumbnailFile(song, context).delete();
    }

    public void setAsRingtone(String path, Context context) {
        // Writing the default ringtone needs the WRITE_SETTINGS grant from the system settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Stops after opening the settings screen; the caller has to try again once the grant
            // is given.
            return;
        }
        File file = new File(path);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the file is copied into the shared Ringtones folder through MediaStore.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() + "");
                return;
            }
        } else {
            // Before Android 10, the entry points at the file where it already lies, with no copy.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // Makes the new MediaStore entry the device's default ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Streams in 8 KB chunks. Neither stream is closed here; callers close them with
        // try-with-resources.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    //"m:ss", or "h:mm:ss" from one hour on
    public String milliSecondsToTimer(long milliseconds) {
        // For example, 3725000 ms is 1 h, 2 min and 5 s, giving "1:02:05"; 65000 ms gives "1:05".
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public int getProgressPercentage(long currentDuration, long totalDuration) {
        // Guards the division for a zero or negative total, such as before the player knows its
        // duration.
        if (totalDuration <= 0)
            return 0;
        // For example, 30000 of 120000 ms gives 25. The long product cannot overflow.
        return (int) (currentDuration * 100 / totalDuration);
    }

    public int progressToTimer(int progress, int totalDuration) {
        // The long cast keeps progress times duration from overflowing int, which would otherwise
        // happen past about 21474836 ms. For example, 25 of 120000 gives 30000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
