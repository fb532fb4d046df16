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
        String name = address.get(1) + mContext.getString(R.string.app_name);
        String url;
        File file;
        if (mType.equals(Statistics.MP3)) {
            url = address.get(0);
            file = new File(mContext.getFilesDir(), name + ".mp3");
        } else {
            url = address.get(2);
            file = new File(mContext.getFilesDir(), name + new Utils().GetUrlExt(url));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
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
