/*
 * Keeps the playlist as a Gson JSON string and the current index as an int in a private
 * preferences file, so the activity and the service read the same values.
 */
package com.evtedor.arosiring;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtedor.arosiring.Entities.Song;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The player's playlist and current index, shared by PlayActivity and MediaPlayerService.
 */
public class StorageUtil {

    private static final String STORAGE = "com.evtedor.arosiring.STORAGE";
    private static final String KEY_SONGS = "songArrayList";
    private static final String KEY_SONG_INDEX = "songIndex";

    private SharedPreferences preferences;

    public StorageUtil(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeSong(ArrayList<Song> songs) {
        // apply writes to disk later but updates the in-memory preferences at once, so a read in
        // the same process right afterwards sees the new list.
        preferences.edit().putString(KEY_SONGS, new Gson().toJson(songs)).apply();
    }

    public ArrayList<Song> loadSong() {
        String json = preferences.getString(KEY_SONGS, null);
        // With nothing stored, json is null and Gson returns null, which playSong treats as a
        // reason to stop.
        return new Gson().fromJson(json, new TypeToken<ArrayList<Song>>() {
        }.getType());
    }

    public void storeSongIndex(int index) {
        preferences.edit().putInt(KEY_SONG_INDEX, index).apply();
    }

    public int loadSongIndex() {
        // Defaults to 0 when no index has been stored.
        return preferences.getInt(KEY_SONG_INDEX, 0);
    }

    public void clearCachedSongPlaylist() {
        // Clears the whole file, both the list and the index.
        preferences.edit().clear().apply();
    }
}
