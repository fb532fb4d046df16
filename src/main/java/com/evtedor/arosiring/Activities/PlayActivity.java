/*
 * Runs the full-screen player that drives MediaPlayerService. The song list comes either from the
 * launching intent or from the server in pages. It is handed to the service through StorageUtil,
 * written before the service starts or announced later by broadcast, and StorageUtil's stored
 * index is what the menu and download actions read as the current song. Once bound, the service
 * calls back into setActiveSongData, setPlayUI and setMoreSong to refresh artwork, labels and
 * icons, and to fetch the next page or restart the list. Repeat and shuffle live in preferences
 * and go to the service as a change_play broadcast. A 100 ms handler loop keeps the seek bar and
 * times in step while the service runs.
 */
package com.evtedor.arosiring.Activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evtedor.arosiring.AdMobManager;
import com.evtedor.arosiring.AppBrainManager;
import com.evtedor.arosiring.Cache.DBAdapter;
import com.evtedor.arosiring.DetectSimCart;
import com.evtedor.arosiring.DownloadSongTask;
import com.evtedor.arosiring.Entities.Category;
import com.evtedor.arosiring.Entities.Song;
import com.evtedor.arosiring.MediaPlayerService;
import com.evtedor.arosiring.R;
import com.evtedor.arosiring.ServiceCallbacks;
import com.evtedor.arosiring.SharedKeys;
import com.evtedor.arosiring.Statistics;
import com.evtedor.arosiring.StorageUtil;
import com.evtedor.arosiring.Utils;
import com.evtedor.arosiring.Views.BlurTransformation;
import com.evtedor.arosiring.Views.MySpinner;
import com.evtedor.arosiring.Visualizer.CircleBarVisualizer;
import com.evtedor.arosiring.WebManager.APIClient;
import com.evtedor.arosiring.WebManager.APIInterface;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Acts as its own click listener, seek bar listener and service callback target, so the single
 * onClick and the callback methods below serve every button and the player.
 */
public class PlayActivity extends MyActivity implements ServiceCallbacks, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = PlayActivity.class.getSimpleName();
    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int RequestPermissionCode = 1;
    private TextView mName_song, mArtist_song, mStart_time, mEnd_time, mTitle;
    private ImageView mPrevious, mNext, mPlay_icon, mBtn_repeat, mBtn_shuffle, mBtn_download, mBtn_share;
    private LinearLayout mLayout_back, mLayout_option;

    /**
     * Index last handed to playSong. The menu, share and download actions read the stored index
     * through getCurrentSongIndex instead of this field.
     */
    private int songIndex = 0;
    /**
     * Both flags mirror the IS_REPEAT and IS_SHUFFLE preferences. checkPlayOptions loads them, and
     * the two toggle methods flip and save them.
     */
    private boolean isRepeat = false;
    private boolean isShuffle = false;
    private Utils mUtils;
    private SeekBar mSeek_bar;
    private CircleImageView mIcon_song;
    /**
     * Stays null until onServiceConnected, so every action that uses it checks for null first or
     * runs only after the service has connected.
     */
    private MediaPlayerService player;
    private Category mCategory;
    /**
     * The playlist. Server pages are appended in order, so page k starts at (k - 1) * PAGE_COUNT.
     */
    private ArrayList<Song> mSongs;
    private DBAdapter db;
    private MySpinner mSpinner;
    private RelativeLayout mLayout_play;
    private ProgressBar mProgress_bar;
    /**
     * isFileExist records whether the current artwork came from a local file. isMoreSong tells
     * setMoreSong whether another server page may exist.
     */
    private boolean isFileExist = false, isMoreSong;
    /**
     * Chooses the path in playSong: start and bind the service while false, only broadcast a new
     * index while true. It becomes true only in onServiceConnected.
     */
    private boolean serviceBound = false;
    /**
     * Separates a selection the user made by touching the spinner from the selection that
     * setupSpinner triggers itself.
     */
    private boolean isSpinnerTouched = false;
    /**
     * The same object as this, kept so anonymous listeners and callbacks can pass the activity as
     * a Context or listener.
     */
    private PlayActivity playActivity;
    /**
     * Created with the activity on the main thread, so mUpdateTimeTask runs there and may touch
     * views.
     */
    private Handler mHandler = new Handler();
    private LinearLayout mLayout_previous, mLayout_next, mLayout_shuffle, mLayout_repeat, mLayout_dl, mLayout_share;
    /**
     * Number of the next server page to load. It starts at 1 and getSongs raises it after each
     * page.
     */
    private int pageIndex = 1;
    private CircleBarVisualizer mVisualizer;
    /**
     * Attaches the visualizer to the player's audio session. It is registered only between onStart
     * and onStop.
     */
    private BroadcastReceiver visualizerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int audioSessionId = intent.getIntExtra("intent_audio_session_id", -1);
            // A missing extra falls back to -1, so an intent without a session id is ignored, and
            // so is a valid id while the VISUALIZER_PERMISSIONS preference is false.
            if (audioSessionId != -1) {
                boolean permissions = mUtils.loadPreferencesBool(playActivity, SharedKeys.VISUALIZER_PERMISSIONS);
                if (permissions)
                    mVisualizer.setPlayer(audioSessionId);
            }
        }
    };

    /**
     * Views are bound before setupValues runs, because setupValues writes the title and may start
     * playback right away.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        playActivity = PlayActivity.this;
        db = DBAdapter.getInstance(playActivity);
        mSongs = new ArrayList<>();
        mUtils = new Utils();
        // The category is optional. When it is absent mCategory stays null and setupValues titles
        // the screen with the download string.
        if (getIntent().getSerializableExtra("category") != null)
            mCategory = (Category) getIntent().getSerializableExtra("category");
        initView();
        setupValues();
    }


    /**
     * Binds every view of activity_play to its field and sets the visualizer's colour to the
     * accent colour.
     */
    private void initView() {
        mVisualizer = findViewById(R.id.mVisualizer);
        mIcon_song = findViewById(R.id.mIcon_song);
        mTitle = findViewById(R.id.mTitle);
        mArtist_song = findViewById(R.id.mArtist_song);
        mName_song = findViewById(R.id.mName_song);
        mStart_time = findViewById(R.id.mStart_time);
        mEnd_time = findViewById(R.id.mEnd_time);
        mPrevious = findViewById(R.id.mPrevious);
        mNext = findViewById(R.id.mNext);
        mPlay_icon = findViewById(R.id.mPlay_icon);
        mBtn_repeat = findViewById(R.id.mBtn_repeat);
        mBtn_shuffle = findViewById(R.id.mBtn_shuffle);
        mBtn_download = findViewById(R.id.mBtn_download);
        mBtn_share = findViewById(R.id.mBtn_share);
        mLayout_play = findViewById(R.id.mLayout_play);
        mSeek_bar = findViewById(R.id.mSeek_bar);
        mProgress_bar = findViewById(R.id.mProgress_bar);
        mLayout_back = findViewById(R.id.mLayout_back);
        mLayout_option = findViewById(R.id.mLayout_option);
        mLayout_previous = findViewById(R.id.mLayout_previous);
        mLayout_next = findViewById(R.id.mLayout_next);
        mLayout_shuffle = findViewById(R.id.mLayout_shuffle);
        mLayout_repeat = findViewById(R.id.mLayout_repeat);
        mLayout_dl = findViewById(R.id.mLayout_dl);
        mLayout_share = findViewById(R.id.mLayout_share);
        mSpinner = findViewById(R.id.mSpinner);
        mVisualizer.setColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * With no "Songs" extra the list is fetched from the server, and the endpoint depends on
     * DetectSimCart.isFromIran. Both fetch methods read mCategory, so this path needs the category
     * extra. With the extra, playback starts at once at the given index.
     */
    private void setupValues() {
        if (getIntent().getSerializableExtra("Songs") == null) {
            if (DetectSimCart.getInstance(playActivity).isFromIran())
                sendRequestSongs(1);
            else
                sendRequestSongsDomestic();
        } else {
            mSongs = (ArrayList<Song>) getIntent().getSerializableExtra("Songs");
            songIndex = getIntent().getIntExtra("song_index", 0);
            if (mCategory != null) {
                mTitle.setText(mCategory.getName());
            } else {
                mTitle.setText(getString(R.string.cat_download));
            }
            // A list of at least one full page may have more songs behind it on the server. With
            // PAGE_COUNT 10, a list of 10 sets this true and a list of 7 sets it false.
            isMoreSong = mSongs.size() >= Statistics.PAGE_COUNT;

            playSong(songIndex);
        }
        // Ads and listeners are set up on both paths. On the server path playback starts later,
        // when a response reaches getSongs.
        setupBannerAd();
        setupClickListener();
    }

    /**
     * Each icon and the layout around it send their clicks to the same onClick case, so the whole
     * area responds to a tap.
     */
    private void setupClickListener() {
        mNext.setOnClickListener(playActivity);
        mPrevious.setOnClickListener(playActivity);
        mLayout_play.setOnClickListener(playActivity);
        mBtn_repeat.setOnClickListener(playActivity);
        mBtn_shuffle.setOnClickListener(playActivity);
        mBtn_download.setOnClickListener(playActivity);
        mBtn_share.setOnClickListener(playActivity);
        mLayout_option.setOnClickListener(playActivity);
        mLayout_back.setOnClickListener(playActivity);
        mLayout_previous.setOnClickListener(playActivity);
        mLayout_next.setOnClickListener(playActivity);
        mLayout_shuffle.setOnClickListener(playActivity);
        mLayout_repeat.setOnClickListener(playActivity);
        mLayout_dl.setOnClickListener(playActivity);
        mLayout_share.setOnClickListener(playActivity);
        mSeek_bar.setOnSeekBarChangeListener(playActivity);
        mSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSpinnerTouched = true;
                return false;
            }
        });
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Returns at once when there is no item view to work on.
                if (view == null)
                    return;
                ((TextView) view).setText(null);
                // Selections made by code, such as setSelection in setupSpinner, stop here without
                // running any action.
                if (!isSpinnerTouched)
                    return;
                Object item = parent.getItemAtPosition(position);
                if (item != null) {
                    // The current song is the one at the stored index in StorageUtil, which may
                    // differ from the songIndex field.
                    Song song = mSongs.get(getCurrentSongIndex());
                    // Items are matched by their displayed strings. Any item that is not share,
                    // delete or download is the ringtone entry, the only other label setupSpinner
                    // adds.
                    if (item.toString().equals(getString(R.string.share))) {
                        setupShareAd();
                    } else if (item.toString().equals(getString(R.string.delete))) {
                        deleteSongDialog(song);
                    } else if (item.toString().equals(getString(R.string.download))) {
                        setupDownload();
                    } else {
                        setRingtoneDialog(song);
                    }
                }

                // Cleared so the next programmatic selection is ignored again.
                isSpinnerTouched = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Loads one page for the category and passes it to getSongs. The random category instead calls
     * getBestSongs with a fixed argument and ignores the page. The category id is parsed as an
     * int, so an id that is not a number throws NumberFormatException. Failures and unsuccessful
     * responses are only logged, so no playback starts.
     */
    private void sendRequestSongs(final int page) {
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
        if (mCategory.getName().equals(getString(R.string.random))) {
            apiInterface.getBestSongs(2).enqueue(new Callback<ArrayList<Song>>() {
                @Override
                public void onResponse(Call<ArrayList<Song>> call, Response<ArrayList<Song>> response) {
                    requestCode = Statistics.GET_SONGS_CODE;
                    if (response.isSuccessful()) {
                        // Retrofit on Android runs this callback on the main thread, so getSongs
                        // may update views directly.
                        mSongs.addAll(response.body());
                        getSongs();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Song>> call, Throwable t) {
                    Log.e(TAG, "onFailure: ");
                }
            });

        } else {
            apiInterface.getSongs(Integer.parseInt(mCategory.getId()), page).enqueue(new Callback<ArrayList<Song>>() {
                @Override
                public void onResponse(Call<ArrayList<Song>> call, Response<ArrayList<Song>> response) {
                    if (response.isSuccessful()) {
                        mSongs.addAll(response.body());
                        getSongs();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Song>> call, Throwable t) {
                    Log.e(TAG, "onFailure: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Loads the list without paging. For the random category no request is made: getSongs runs at
     * once on whatever mSongs holds.
     */
    private void sendRequestSongsDomestic() {
        if (mCategory.getName().equals(getString(R.string.random))) {
            getSongs();
        } else {
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            apiInterface.getSongsDomestic().enqueue(new Callback<ArrayList<Song>>() {
                @Override
                public void onResponse(Call<ArrayList<Song>> call, Response<ArrayList<Song>> response) {
                    if (response.isSuccessful()) {
                        mSongs.addAll(response.body());
                        getSongs();
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<Song>> call, Throwable t) {
                    Log.e(TAG, "onFailure: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Runs after each loaded page and either starts playback or hands the longer list to the
     * running service.
     */
    private void getSongs() {
        Log.e(TAG, "getSongs: " + mSongs.size());
        // Every page so far came back full, 15 songs each, so the server may hold more. A short or
        // empty page ends the paging.
        isMoreSong = mSongs.size() >= pageIndex * Statistics.PAGE_COUNT;
        // First page: set the title and start from the first song through playSong, which starts
        // and binds the service if needed.
        if (pageIndex == 1) {
            mTitle.setText(mCategory.getName());
            songIndex = 0;
            playSong(songIndex);
        } else {
            // Pages are appended to mSongs, so the first song of the page just loaded sits at
            // (pageIndex - 1) * 15. For example, pageIndex 2 gives index 15 and pageIndex 3 gives
            // index 30. An empty page leaves it past the end, and playback starts again from the
            // first song.
            songIndex = (pageIndex - 1) * Statistics.PAGE_COUNT;
            if (songIndex >= mSongs.size())
                songIndex = 0;
            // For later pages the service is already playing, so the stored playlist and index are
            // replaced and the play_new_list_audio broadcast announces them.
            StorageUtil storage = new StorageUtil(getApplicationContext());
            storage.clearCachedSongPlaylist();
            storage.storeSong(mSongs);
            storage.storeSongIndex(songIndex);
            Intent broadcastIntent = new Intent("play_new_list_audio");
            sendBroadcast(broadcastIntent);
        }

        // Raised on both branches, so the next setMoreSong asks for the following page.
        pageIndex++;
    }

    /**
     * Hands a song to the service. The list and index are stored before the service is started so
     * it can read them when it comes up. Once bound, only the index is stored and play_new_audio
     * is broadcast.
     */
    private void playSong(int index) {
        Log.e(TAG, "playSong: " + index + "   serviceBound: " + serviceBound);
        if (!serviceBound) {
            StorageUtil storage = new StorageUtil(getApplicationContext());
            storage.storeSong(mSongs);
            storage.storeSongIndex(index);
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            // The service is started as well as bound, so it keeps running after an unbind until
            // it is stopped. BIND_AUTO_CREATE creates it for the binding if needed.
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            StorageUtil storage = new StorageUtil(getApplicationContext());
            Log.e(TAG, "playSong: " + index);
            storage.storeSongIndex(index);
            Intent broadcastIntent = new Intent("play_new_audio");
            sendBroadcast(broadcastIntent);
        }

    }


    /**
     * Runs setupShare only after an interstitial ad. If no AdMob ad is loaded it tries an AppBrain
     * ad, and sharing follows whether that ad closes or fails to load, so each branch ends in
     * setupShare.
     */
    private void setupShareAd() {
        this.adMobManager.showInterstitialAd(new AdMobManager.IInterstitialListener() {
            @Override
            public void onAdNotLoaded() {
                appBrainManager.showAppBrainInterstitialAd(new AppBrainManager.IInterstitialListener() {
                    @Override
                    public void onAdClosed() {
                        setupShare();
                    }

                    @Override
                    public void onAdNotLoaded() {
                        setupShare();
                    }
                }, playActivity);
            }

            @Override
            public void onAdClosed() {
                setupShare();
            }
        });
    }

    /**
     * Toggles playback. The icon is set to the action the next tap will perform: the play icon
     * after pausing, the pause icon after resuming. It does nothing until the service has
     * connected.
     */
    private void setupPlay() {

        if (player != null) {
            if (player.isPlaying()) {
                mPlay_icon.setImageResource(R.drawable.btn_play);
                player.pauseMedia();
            } else {
                mPlay_icon.setImageResource(R.drawable.btn_pause);
                player.resumeMedia();
            }
        }
    }

    /**
     * Flips repeat, its icon and its preference, then broadcasts both preferences. Shuffle is left
     * as it is, and checkPlayOptions shows repeat over shuffle when both are set.
     */
    private void setupRepeat() {
        if (isRepeat) {
            isRepeat = false;
            mBtn_repeat.setImageResource(R.drawable.btn_repeat_de);
            mUtils.savePreferencesBool(playActivity, SharedKeys.IS_REPEAT, false);
        } else {
            isRepeat = true;
            mBtn_repeat.setImageResource(R.drawable.btn_repeat_ac);
            mUtils.savePreferencesBool(playActivity, SharedKeys.IS_REPEAT, true);
        }
        setChangePlayBroadcast();
    }

    /**
     * Flips shuffle in the same way and broadcasts both preferences. Repeat is left as it is.
     */
    private void setupShuffle() {
        if (isShuffle) {
            isShuffle = false;
            mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_de);
            mUtils.savePreferencesBool(playActivity, SharedKeys.IS_SHUFFLE, false);
        } else {
            isShuffle = true;
            mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_ac);
            mUtils.savePreferencesBool(playActivity, SharedKeys.IS_SHUFFLE, true);
        }
        setChangePlayBroadcast();
    }

    /**
     * Downloads the current song in two stages, the mp3 first and then its png thumbnail, each on
     * the AsyncTask thread pool, with the same three-entry list passed in the order url, id,
     * thumbnail. It does nothing if the file already exists and shows a toast when there is no
     * connection. Any exception, such as an index outside mSongs, is logged and swallowed.
     */
    private void setupDownload() {
        try {
            final Song song = mSongs.get(getCurrentSongIndex());
            if (!mUtils.isFileExist(song, playActivity)) {
                if (mUtils.isConnection(playActivity)) {
                    List<String> downloadAddress = new ArrayList<>();
                    downloadAddress.add(song.getUrl());
                    downloadAddress.add(song.getId() + "");
                    downloadAddress.add(song.getThumbnail());
                    DownloadSongTask task = new DownloadSongTask(new DownloadSongTask.AsyncDLResponse() {
                        @Override
                        public void processStart() {
                            // The progress bar replaces the download button for both stages. Only
                            // the thumbnail stage's processFinish brings the button back.
                            mBtn_download.setVisibility(View.GONE);
                            mProgress_bar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void processFinish() {
                            // Song downloaded; now fetch its thumbnail
                            DownloadSongTask task = new DownloadSongTask(new DownloadSongTask.AsyncDLResponse() {
                                @Override
                                public void processStart() {

                                }

                                @Override
                                public void processFinish() {
                                    mProgress_bar.setVisibility(View.GONE);
                                    mBtn_download.setImageResource(R.drawable.download_ac);
                                    mBtn_download.setVisibility(View.VISIBLE);
                                    // Once both files exist, the song is recorded in the database
                                    // and the menu is rebuilt so it offers ringtone and delete.
                                    setupInsertSong(song);
                                    setupSpinner(song);
                                    Toast.makeText(playActivity, getString(R.string.dl_completed), Toast.LENGTH_SHORT).show();
                                }
                            }, "png", playActivity);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadAddress);
                        }
                    }, "mp3", playActivity);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadAddress);
                } else
                    Toast.makeText(playActivity, getString(R.string.connection_dialog_desc), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Shares the artwork now shown rather than downloading it again. The bitmap is written to a
     * file named with the thumbnail URL's extension and exposed through the package's ".provider"
     * FileProvider authority. A drawable that is not a BitmapDrawable throws at the cast, and the
     * error is only logged.
     */
    private void setupShare() {
        try {
            Song song = mSongs.get(getCurrentSongIndex());
            Bitmap bitmap = ((BitmapDrawable) mIcon_song.getDrawable()).getBitmap();
            File bitmapFile = mUtils.getBitmapFile(bitmap, mUtils.GetUrlExt(song.getThumbnail()), playActivity);
            Uri uri = FileProvider.getUriForFile(playActivity, getApplicationContext().getPackageName() + ".provider", bitmapFile);
            mUtils.shareSong(uri, playActivity, song.getName() + " " + song.getArtist());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Builds the option menu for the song. A downloaded song gets share, ringtone and delete, any
     * other song gets share and download. Selecting item 0 by code reaches onItemSelected with
     * isSpinnerTouched false, so it only blanks the label.
     */
    private void setupSpinner(final Song song) {
        String[] item = null;
        if (mUtils.isFileExist(song, playActivity)) {
            item = new String[]{getString(R.string.share), getString(R.string.ringtone), getString(R.string.delete)};
        } else {
            item = new String[]{getString(R.string.share), getString(R.string.download)};
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(playActivity, R.layout.spinner_text, item);
        mSpinner.setAdapter(adapter);
        mSpinner.setSelected(false);
        mSpinner.setSelection(0, true);
        isSpinnerTouched = false;
    }

    /**
     * Restores both flags and icons from preferences. When both are set, repeat shows as on and
     * shuffle as off, although isShuffle stays true.
     */
    private void checkPlayOptions() {
        boolean isLoopingPref = mUtils.loadPreferencesBool(playActivity, SharedKeys.IS_REPEAT);
        boolean isShufflePref = mUtils.loadPreferencesBool(playActivity, SharedKeys.IS_SHUFFLE);
        isRepeat = isLoopingPref;
        isShuffle = isShufflePref;
        if (isLoopingPref) {
            mBtn_repeat.setImageResource(R.drawable.btn_repeat_ac);
            mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_de);
        } else if (isShufflePref) {
            mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_ac);
            mBtn_repeat.setImageResource(R.drawable.btn_repeat_de);
        } else {
            mBtn_repeat.setImageResource(R.drawable.btn_repeat_de);
            mBtn_shuffle.setImageResource(R.drawable.btn_shuffle_de);
        }
    }

    /**
     * On connect it keeps the service instance, marks the binding, registers this activity for
     * callbacks and sends the current repeat and shuffle preferences. On disconnect only the flag
     * is cleared, and player keeps its old reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the local service: cast the IBinder and get the MediaPlayerService instance
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
            player.setCallbacks(PlayActivity.this);
            setChangePlayBroadcast();
            Log.e(TAG, "onServiceConnected: ");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The download icon shows whether the song's file exists locally.
     */
    private void checkDLState(Song song) {
        if (mUtils.isFileExist(song, playActivity))
            mBtn_download.setImageResource(R.drawable.download_ac);
        else {
            mBtn_download.setImageResource(R.drawable.btn_download_de);
        }
    }

    /**
     * Schedules one run of mUpdateTimeTask 100 ms ahead. runOnUiThread lets service callbacks call
     * it from any thread.
     */
    private void updateProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler.postDelayed(mUpdateTimeTask, 100);
            }
        });
    }


    /**
     * Updates the times and seek bar, then schedules itself again through updateProgressBar,
     * making a 100 ms loop. The loop ends once MediaPlayerService is no longer among the running
     * services.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Displaying Total Duration time
            if (isMyServiceRunning(MediaPlayerService.class)) {
                int duration = player.getDuration();
                long currentDuration = player.getPosition();

                mEnd_time.setText(mUtils.milliSecondsToTimer(duration));

                mStart_time.setText(mUtils.milliSecondsToTimer(currentDuration));

                // Utils turns position and duration into the seek bar percentage, and
                // onStopTrackingTouch turns it back with progressToTimer.
                int progress = mUtils.getProgressPercentage(currentDuration, duration);
                mSeek_bar.setProgress(progress);

                updateProgressBar();
            }
        }
    };

    /**
     * Reads the index from StorageUtil, the store that playSong and getSongs write and the service
     * shares.
     */
    private int getCurrentSongIndex() {
        StorageUtil storageUtil = new StorageUtil(getApplicationContext());
        return storageUtil.loadSongIndex();
    }


    /**
     * Sends both flags from preferences rather than from the fields, so the service gets the
     * values just saved. The broadcast is system-wide, not a local one.
     */
    private void setChangePlayBroadcast() {
        Intent broadcastIntent = new Intent("change_play");
        broadcastIntent.putExtra("intent_is_repeat", mUtils.loadPreferencesBool(playActivity, SharedKeys.IS_REPEAT));
        broadcastIntent.putExtra("intent_is_shuffle", mUtils.loadPreferencesBool(playActivity, SharedKeys.IS_SHUFFLE));
        sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the class name against the system's list of running services and returns false when
     * none match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after both download stages, when the mp3 and the thumbnail are on disk.
     */
    private void setupInsertSong(Song song) {
        // The row holds the paths of the downloaded files, as Utils names them.
        String path_song = mUtils.getSongFile(song, playActivity).getPath();
        String thumbnail = mUtils.getThumbnailFile(song, playActivity).getPath();
        // The Song object is the same one held in mSongs. It points at the local files only for the
        // row, and then gets the server's addresses back, so the song can be fetched again once
        // it is deleted.
        String url = song.getUrl();
        String remoteThumbnail = song.getThumbnail();
        song.setUrl(path_song);
        song.setThumbnail(thumbnail);
        db.insertSong(playActivity, song);
        song.setUrl(url);
        song.setThumbnail(remoteThumbnail);
    }

    /**
     * Asks for confirmation, then deletes the local file and the database row and refreshes the
     * icon and menu for the song.
     */
    private void deleteSongDialog(final Song song) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_dialog_desc))
                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUtils.deleteFile(song, playActivity);
                        db.deleteSong(song);
                        checkDLState(song);
                        setupSpinner(song);
                        Toast.makeText(playActivity, getString(R.string.delete_completed), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();

        // The fonts, colours and layout are applied after show(), because the dialog's buttons and
        // message view exist only once it has been shown.
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
        Typeface tf_regular = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");

        TextView textView = alert.findViewById(android.R.id.message);
        Button btnYes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnNo = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (textView != null)
            textView.setTypeface(tf_bold);
        btnYes.setTypeface(tf_bold);
        btnNo.setTypeface(tf_regular);
        btnNo.setTextColor(getResources().getColor(R.color.colorArtist));
        btnYes.setTextColor(getResources().getColor(R.color.colorAccent));
        if (textView != null)
            textView.setTextColor(getResources().getColor(R.color.colorCatTitle));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Both buttons fill the width with the same weight and gravity START, so they line up the
        // same way.
        params.weight = 8.0f;
        params.gravity = Gravity.START;
        btnYes.setLayoutParams(params);
        btnNo.setLayoutParams(params);
    }

    /**
     * Confirms and then sets the local mp3 as the ringtone. The menu offers this only when the
     * file exists. The styling below matches the delete dialog.
     */
    private void setRingtoneDialog(final Song song) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ringtone_dialog_desc))
                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUtils.setAsRingtone(mUtils.getSongFile(song, playActivity).getPath(), playActivity);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();

        Typeface tf_bold = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
        Typeface tf_regular = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");

        TextView textView = alert.findViewById(android.R.id.message);
        Button btnYes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnNo = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (textView != null)
            textView.setTypeface(tf_bold);
        btnYes.setTypeface(tf_bold);
        btnNo.setTypeface(tf_regular);
        btnNo.setTextColor(getResources().getColor(R.color.colorArtist));
        btnYes.setTextColor(getResources().getColor(R.color.colorAccent));
        if (textView != null)
            textView.setTextColor(getResources().getColor(R.color.colorCatTitle));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.weight = 8.0f;
        params.gravity = Gravity.START;
        btnYes.setLayoutParams(params);
        btnNo.setLayoutParams(params);
    }

    /**
     * From Android M on, storage permissions are granted at run time: it asks for them if either
     * is missing and otherwise downloads. Older versions grant them at install, so it downloads
     * directly.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkAllPermission())
                requestPermission();
            else
                setupDownload();
        } else {
            setupDownload();
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult with the results in this order, read first
     * and write second.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, RequestPermissionCode);
    }

    /**
     * True only when both storage permissions are granted.
     */
    private boolean checkAllPermission() {
        int checkWRITE_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int checkREAD_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        return checkWRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED && checkREAD_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Service callback for the song now active. Artwork comes from the local thumbnail file when
     * present, otherwise from the remote URL, with the thumbnail drawable shown while loading and
     * on error. It also starts the progress loop and refreshes the download icon and menu.
     */
    @Override
    public void setActiveSongData(Song song) {
        if (song != null) {
            File mPic = mUtils.getThumbnailFile(song, playActivity);
            if (mPic.exists()) {
                Picasso.with(playActivity).load(mPic).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).into(mIcon_song);
                isFileExist = true;
            } else {
                Picasso.with(playActivity).load(song.getThumbnail()).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).into(mIcon_song);
                isFileExist = false;
            }
            mName_song.setText(song.getName());
            mArtist_song.setText(song.getArtist());
            updateProgressBar();
            checkDLState(song);
            setupSpinner(song);
        }
    }

    /**
     * Service callback for play state, which reads player.isPlaying. While playing it shows the
     * pause icon and sharp artwork, and dims the icon to alpha 140 two seconds later. While paused
     * it shows the play icon at full alpha and blurs the artwork with BlurTransformation.
     */
    @Override
    public void setPlayUI(Song song) {
        if (song != null) {
            File mPic = mUtils.getThumbnailFile(song, playActivity);
            if (player.isPlaying()) {
                mPlay_icon.setImageResource(R.drawable.btn_pause);

                if (mPic.exists())
                    Picasso.with(playActivity).load(mPic).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).into(mIcon_song);
                else {
                    Picasso.with(playActivity).load(song.getThumbnail()).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).into(mIcon_song);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPlay_icon.setAlpha(140);
                    }
                }, 2000);
            } else {
                mPlay_icon.setImageResource(R.drawable.btn_play);
                mPlay_icon.setAlpha(255);

                if (mPic.exists())
                    Picasso.with(playActivity).load(mPic).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).transform(new BlurTransformation(player)).into(mIcon_song);
                else
                    Picasso.with(playActivity).load(song.getThumbnail()).placeholder(R.drawable.thumbnail).error(R.drawable.thumbnail).transform(new BlurTransformation(player)).into(mIcon_song);
            }
        }
    }

    @Override
    public void setAd() {

    }

    /**
     * Chooses what follows the list. On the Iran path, with a category set and isMoreSong true, it
     * requests page pageIndex, so after a full first page it asks for page 2 and getSongs then
     * plays from the first new song. Otherwise playback starts over at index 0.
     */
    @Override
    public void setMoreSong() {
        Log.e(TAG, "setMoreSong: " + isMoreSong + "  category: " + mCategory);
        if (DetectSimCart.getInstance(playActivity).isFromIran()) {
            if (isMoreSong && mCategory != null) {
                sendRequestSongs(pageIndex);
            } else {
                songIndex = 0;
                playSong(songIndex);
            }
        } else {
            songIndex = 0;
            playSong(songIndex);
        }
    }

    /**
     * Icons and their layouts share cases. Skip actions are ignored until the service has
     * connected.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mLayout_play:
                setupPlay();
                break;
            case R.id.mLayout_previous:
            case R.id.mPrevious:
                if (player != null)
                    player.skipToPrevious();
                break;
            case R.id.mLayout_next:
            case R.id.mNext:
                if (player != null)
                    player.skipToNext();
                break;
            case R.id.mLayout_repeat:
            case R.id.mBtn_repeat:
                setupRepeat();
                break;
            case R.id.mLayout_shuffle:
            case R.id.mBtn_shuffle:
                setupShuffle();
                break;
            case R.id.mLayout_dl:
            case R.id.mBtn_download:
                setupDownload();
                break;
            case R.id.mLayout_share:
            case R.id.mBtn_share:
                setupShareAd();
                break;
            case R.id.mLayout_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bound flag is saved across recreation. The old screen unbinds when it is destroyed,
        // so a new one counts as bound only once it holds the player itself.
        outState.putBoolean("service_state", serviceBound);
        // Saved under "service_state" and read back in onRestoreInstanceState.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        serviceBound = player != null && savedInstanceState.getBoolean("service_state");
    }

    /**
     * The visualizer receiver is registered here and removed in onStop, so it gets session ids
     * only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(visualizerReceiver, new IntentFilter("start_visualizer"));
    }

    /**
     * Sets the repeat and shuffle icons from preferences once the views are attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkPlayOptions();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(visualizerReceiver);
    }

    /**
     * When bound, it clears the callbacks before stopping the service so nothing calls into this
     * destroyed screen, then unbinds and clears the flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            if (player != null) {
                player.setCallbacks(null);
                player.stopSelf();
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * Stops the polling loop while dragging so it does not move the thumb under the finger.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);

    }

    /**
     * Converts the thumb's percentage back to milliseconds with Utils, seeks there and starts the
     * polling loop again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (player != null) {
            int totalDuration = player.getDuration();
            int currentPosition = mUtils.progressToTimer(seekBar.getProgress(), totalDuration);
            player.seek(currentPosition);
            updateProgressBar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RequestPermissionCode:
                if (grantResults.length > 0) {
                    // Results come in the order requested in requestPermission: read at index 0,
                    // write at index 1. Both must be granted before the download runs, otherwise a
                    // toast explains it.
                    boolean readGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readGranted && writeGranted) {
                        setupDownload();
                    } else {
                        Toast.makeText(playActivity, getString(R.string.dl_permission), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Adds a smart banner with the inherited bannerId to the adView layout. If AdMob fails to
     * load, the listener puts an AppBrain banner into the same layout.
     */
    @Override
    public void setupBannerAd() {
        super.setupBannerAd();
        AdView mAdView;
        final RelativeLayout layout = findViewById(R.id.adView);
        mAdView = new AdView(this);
        mAdView.setAdUnitId(bannerId);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        layout.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                showAppBrainBanner(playActivity, layout);
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN is reported once the app's UI is no longer visible. The service is
        // stopped and unbound as in onDestroy, and clearing serviceBound keeps onDestroy from
        // doing it again before the activity finishes.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (serviceBound) {
                if (player != null) {
                    player.setCallbacks(null);
                    player.stopSelf();
                }
                unbindService(serviceConnection);
                serviceBound = false;
            }

            finish();
        }
    }
}
