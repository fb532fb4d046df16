/*
 * Stores downloaded songs in one SQLite table through a process-wide SQLiteOpenHelper created
 * lazily by getInstance. DATABASE_NAME is read when that first instance is built, so it must be
 * assigned before the first getInstance call. insertSong writes a row tagged with the cat_download
 * category, getSongs reads every row back into Song objects, and deleteSong removes rows by id.
 * Each of these opens the writable database and closes it after use.
 */
package com.evtedor.arosiring.Cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evtedor.arosiring.Entities.Song;
import com.evtedor.arosiring.R;

import java.util.ArrayList;

public class DBAdapter extends SQLiteOpenHelper {

    private static final String TAG = DBAdapter.class.getSimpleName();

    public static String DATABASE_NAME;
    /**
     * Raising this makes onUpgrade drop the table with all stored songs and recreate it empty.
     */
    private static int DATABASE_VERSION = 1;

    private static DBAdapter mInstance;

    private String TABLE_SONG = "tbl_Song";

    private String KEY_SONG_ID = "id";
    private String KEY_SONG_NAME = "name";
    private String KEY_SONG_ARTIST = "artist";
    private String KEY_SONG_THUMBNAIL = "thumbnail";
    private String KEY_SONG_URL = "url";
    private String KEY_SONG_CATEGORY_NAME = "categoryName";

    private String DATABASE_UPGRADE = "DROP TABLE IF EXISTS " + TABLE_SONG;
    /**
     * The UNIQUE constraint on id with ON CONFLICT REPLACE means inserting an id that already
     * exists replaces the old row, so the same id never yields two rows.
     */
    private String CREATE_TABLE = "CREATE TABLE " + TABLE_SONG + " ("
            + KEY_SONG_ID + " TEXT,"
            + KEY_SONG_NAME + " TEXT,"
            + KEY_SONG_ARTIST + " TEXT,"
            + KEY_SONG_THUMBNAIL + " TEXT,"
            + KEY_SONG_URL + " TEXT,"
            + KEY_SONG_CATEGORY_NAME + " TEXT, "
            + "UNIQUE(" + KEY_SONG_ID + ") ON CONFLICT REPLACE )";

    private DBAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // A failure here is only logged, leaving a database without the table.
        try {

            db.execSQL(CREATE_TABLE);

        }
        catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrading discards every stored row before recreating the table.
        db.execSQL(DATABASE_UPGRADE);

        onCreate(db);

    }

    public static DBAdapter getInstance(Context context) {

        if (mInstance == null) {

            // Holding the application context rather than the caller's keeps the singleton from
            // retaining an Activity.
            mInstance = new DBAdapter(context.getApplicationContext());

        }

        return mInstance;
    }

    public void insertSong(Context context, Song song) {

        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put(KEY_SONG_ID, song.getId());
            cv.put(KEY_SONG_NAME, song.getName());
            cv.put(KEY_SONG_ARTIST, song.getArtist());
            cv.put(KEY_SONG_THUMBNAIL, song.getThumbnail());
            cv.put(KEY_SONG_URL, song.getUrl());
            // Every inserted row gets the cat_download string as its category, whatever category
            // the Song itself carries.
            cv.put(KEY_SONG_CATEGORY_NAME, context.getString(R.string.cat_download));

            // With the REPLACE conflict rule, a second insert of the same id overwrites the
            // earlier name, artist, thumbnail and url.
            db.insert(TABLE_SONG, null, cv);

            db.close();

        }
        catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

    }

    public ArrayList<Song> getSongs() {

        ArrayList<Song> songs = new ArrayList<>();

        try {

            String table = "SELECT  * FROM " + TABLE_SONG;

            SQLiteDatabase db = this.getWritableDatabase();

            Cursor cursor = db.rawQuery(table, null);

            // An empty table gives an empty list; an exception part way through returns the songs
            // read before it.
            while (cursor.moveToNext()) {

                // Columns are looked up by name, so the order in CREATE_TABLE does not matter
                // here.
                String id = cursor.getString(cursor.getColumnIndex(KEY_SONG_ID));
                String name = cursor.getString(cursor.getColumnIndex(KEY_SONG_NAME));
                String artist = cursor.getString(cursor.getColumnIndex(KEY_SONG_ARTIST));
                String thumbnail = cursor.getString(cursor.getColumnIndex(KEY_SONG_THUMBNAIL));
                String url = cursor.getString(cursor.getColumnIndex(KEY_SONG_URL));
                String categoryName = cursor.getString(cursor.getColumnIndex(KEY_SONG_CATEGORY_NAME));

                Song song = new Song();

                song.setId(id);
                song.setName(name);
                song.setArtist(artist);
                song.setThumbnail(thumbnail);
                song.setUrl(url);
                song.setCategoryName(categoryName);

                songs.add(song);

            }

            cursor.close();
            db.close();

        }
        catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        return songs;

    }

    public void deleteSong(Song song) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every row whose id text equals the song's id; unlike the other methods, errors
        // are not caught here.
        db.delete(TABLE_SONG, KEY_SONG_ID + " = ?", new String[]{ String.valueOf(song.getId()) });

        db.close();

    }

}
