/*
 * Downloads one file over HttpURLConnection on a background thread and tells the delegate when it
 * starts and ends. The list and mType decide whether the file is the song or its thumbnail. The
 * file name comes from Utils.getDownloadedFile, so Utils.getSongFile and getThumbnailFile later
 * find the same file.
 */
package com.evtedor.arosiring;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a song ("mp3") or its thumbnail ("png") to the files dir. The list holds the song url,
 * the song id and the thumbnail url, in this order.
 */
public class DownloadSongTask extends AsyncTask<List<String>, Void, Boolean> {

    public static final String TAG = "DownloadSongTask";

    private AsyncDLResponse mDelegate;
    private String mType;
    private Context mContext;

    public DownloadSongTask(AsyncDLResponse delegate, String type, Context context) {
        mDelegate = delegate;
        mType = type;
        mContext = context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        mDelegate.processStart();
    }

    @Override
    protected Boolean doInBackground(List<String>... params) {
        List<String> address = params[0];
        Utils utils = new Utils();
        String url;
        File file;
        // Any type other than Statistics.MP3 downloads the thumbnail, saved with the extension of
        // its url. For example, id "7" with a url ending in ".jpg" becomes 7, then the app name,
        // then ".jpg".
        if (mType.equals(Statistics.MP3)) {
            url = address.get(0);
            file = utils.getDownloadedFile(address.get(1), ".mp3", mContext);
        } else {
            url = address.get(2);
            file = utils.getDownloadedFile(address.get(1), utils.GetUrlExt(url), mContext);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both streams are closed before true is returned, so the file is complete by the time
            // processFinish runs.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                Utils.copy(in, out);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
            file.delete();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDelegate.processFinish();
    }

    public interface AsyncDLResponse {
        void processStart();

        void processFinish();
    }
}
