/*
 * Holds static helpers for turning JSON text into lists of songs or categories; as written, both
 * ignore their argument and return a new empty list.
 */
package com.evtedor.arosiring.WebManager;

import com.evtedor.arosiring.Entities.Category;
import com.evtedor.arosiring.Entities.Song;

import java.util.ArrayList;

public class JsonParser {
    public static final String TAG = "JsonParser";

    public static ArrayList<Song> jsonToSongs(String jsonSongs) {
        ArrayList<Song> songs = new ArrayList<>();
        return songs;
    }

    public static ArrayList<Category> jsonToCategories(String jsonCategories) {
        ArrayList<Category> categories = new ArrayList<>();
        return categories;
    }
}
