/*
 * Holds app-wide constants: request codes, endpoint addresses, keys for extras, broadcast actions
 * and file-type strings. Most fields are static final. The two endpoint URLs and ROOT are static
 * but mutable, so they act as shared global state.
 */
package com.evtedor.arosiring;

public class Statistics {
    public static final String SERVICE_STATE = "service_state";
    /**
     * The two request codes, 1 and 2, must stay distinct so that category and song fetches can be
     * told apart.
     */
    public static final int GET_CATEGORIES_CODE = 1;
    public static final int GET_SONGS_CODE = 2;
    public static final int START_RATE_COUNT = 1;
    public static final int RATE_STEP = 3;

    /**
     * These two URLs are not final, so code can swap the category and song endpoints at runtime
     * for every later reader.
     */
    public static String KEY_URL_GET_CATEGORIES = "http://songs.music.example/get_categoriesMA_2.json";
    public static String KEY_URL_GET_SONGS = "http://songs.music.example/bikalam.json";

    public static final String CATEGORY = "category";
    public static final String CATEGORY_ID = "categoryId";
    public static final String SONG_INDEX = "song_index";

    public static final String CATEGORIES = "Categories";
    public static final String SONGS = "Songs";
    public static final String RESULT = "Body";
    public static final String RESULT_CODE = "ResultCode";
    public static final String URL_PREFIX = "UrlPrefix";
    public static final String GET = "get";
    /**
     * ROOT is neither final nor initialized here, so it stays null until some code assigns it.
     */
    public static String ROOT;
    public static final String KEY_URL = "url";
    public static final String PNG = "png";
    public static final String MP3 = "mp3";

    //Broadcast actions
    public static final String Broadcast_START_VISUALIZER = "start_visualizer";
    public static final String Broadcast_CHANGE_PLAY = "change_play";
    public static final String Broadcast_PLAY_NEW_AUDIO = "play_new_audio";
    public static final String Broadcast_PLAY_NEW_LIST_AUDIO = "play_new_list_audio";

    //Intent extras
    public static final String INTENT_IS_REPEAT = "intent_is_repeat";
    public static final String INTENT_IS_SHUFFLE = "intent_is_shuffle";
    public static final String INTENT_AUDIO_SESSION_ID = "intent_audio_session_id";
    public static final int SPLASH_COUNT = 2;

    public static final String BEST_SONGS_URL = "http://rj.music.example/";
    public static final String BASE_URL = "http://playlistrj.music.example/";
    public static final int PAGE_COUNT = 15;


}
