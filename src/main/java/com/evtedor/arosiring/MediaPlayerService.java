/*
 * Plays the song at the stored index of the stored list, building a new MediaPlayer for each song.
 * The player prepares asynchronously and starts in onPrepared. onPrepared updates the bound
 * activity through ServiceCallbacks and broadcasts the audio session id locally for the
 * visualizer. A finished song leads to skipToNext. songList and songIndex mirror what StorageUtil
 * holds: the receivers reload them from storage, and moveTo writes the index back. The list must
 * therefore be stored before the service is started or any broadcast is sent.
 */
package com.evtedor.arosiring;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtedor.arosiring.Entities.Song;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the playlist stored by StorageUtil. PlayActivity starts and binds it, and drives it through
 * the bound methods and the play_new_audio, play_new_list_audio and change_play broadcasts.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static final String TAG = "MediaPlayerService";

    /**
     * Handed to bound clients, which call getService to reach this instance directly; this works
     * only within the same process.
     */
    private final IBinder iBinder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private StorageUtil storage;
    private Utils mUtils;
    private ArrayList<Song> songList;
    private int songIndex;
    private Song activeSong;
    /**
     * isPlaying reports this flag, not the player. It becomes PLAYING only in onPrepared or
     * resumeMedia.
     */
    private PlaybackStatus playbackStatus = PlaybackStatus.PAUSED;
    private boolean isRepeat = false;
    private boolean isShuffle = false;
    private ServiceCallbacks serviceCallbacks;

    /**
     * Keeps the current list and reloads only the index, so the sender must store the index with
     * StorageUtil before broadcasting.
     */
    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            songIndex = storage.loadSongIndex();
            playSong();
        }
    };

    /**
     * Reloads both the list and the index, for when the activity has stored a new playlist.
     */
    private BroadcastReceiver playNewListAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            songList = storage.loadSong();
            songIndex = storage.loadSongIndex();
            playSong();
        }
    };

    private BroadcastReceiver changePlay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, so each broadcast must carry both flags or it
            // clears them.
            isRepeat = intent.getBooleanExtra(Statistics.INTENT_IS_REPEAT, false);
            isShuffle = intent.getBooleanExtra(Statistics.INTENT_IS_SHUFFLE, false);
            // With looping on, MediaPlayer replays the track itself, so onCompletion and the move
            // to the next song do not happen while repeat is set.
            if (mediaPlayer != null)
                mediaPlayer.setLooping(isRepeat);
        }
    };

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new StorageUtil(getApplicationContext());
        mUtils = new Utils();
        // These receivers are registered on the context, not on LocalBroadcastManager, so senders
        // must use Context.sendBroadcast. The visualizer broadcast in onPrepared goes the other
        // way.
        registerReceiver(playNewAudio, new IntentFilter(Statistics.Broadcast_PLAY_NEW_AUDIO));
        registerReceiver(playNewListAudio, new IntentFilter(Statistics.Broadcast_PLAY_NEW_LIST_AUDIO));
        registerReceiver(changePlay, new IntentFilter(Statistics.Broadcast_CHANGE_PLAY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songList = storage.loadSong();
        songIndex = storage.loadSongIndex();
        playSong();
        // If the system kills the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    private void playSong() {
        // Out-of-range input stops the service. For example, a list of 3 songs with a stored index
        // of 3 plays nothing.
        if (songList == null || songIndex < 0 || songIndex >= songList.size()) {
            stopSelf();
            return;
        }
        activeSong = songList.get(songIndex);
        // A new player for each song, with its own audio session for the visualizer.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            // A remote url or, for a downloaded song, a local path.
            mediaPlayer.setDataSource(activeSong.getUrl());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() + "");
            stopSelf();
            return;
        }
        mediaPlayer.setLooping(isRepeat);
        // Preparation runs off the main thread and ends in onPrepared, which starts playback.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        playbackStatus = PlaybackStatus.PLAYING;
        // Callbacks are skipped when no activity has registered, but the visualizer broadcast
        // below is always sent.
        if (serviceCallbacks != null) {
            serviceCallbacks.setActiveSongData(activeSong);
            serviceCallbacks.setPlayUI(activeSong);
            serviceCallbacks.setAd();
        }
        Intent intent = new Intent(Statistics.Broadcast_START_VISUALIZER);
        // Carries the new player's session id, so the visualizer can reattach after each song
        // change.
        intent.putExtra(Statistics.INTENT_AUDIO_SESSION_ID, mp.getAudioSessionId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        skipToNext();
    }

    public boolean isPlaying() {
        return playbackStatus == PlaybackStatus.PLAYING;
    }

    public void pauseMedia() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbackStatus = PlaybackStatus.PAUSED;
            if (serviceCallbacks != null)
                serviceCallbacks.setPlayUI(activeSong);
        }
    }

    public void resumeMedia() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            playbackStatus = PlaybackStatus.PLAYING;
            if (serviceCallbacks != null)
                serviceCallbacks.setPlayUI(activeSong);
        }
    }

    //Past the last song the activity decides: it pages in more songs or starts again
    public void skipToNext() {
        // Shuffle may pick the current song again; with 5 songs, any index from 0 to 4 can come.
        if (isShuffle) {
            moveTo(mUtils.getRandom(0, songList.size() - 1));
        } else if (songIndex + 1 < songList.size()) {
            moveTo(songIndex + 1);
        } else if (serviceCallbacks != null) {
            serviceCallbacks.setMoreSong();
        }
    }

    /**
     * Wraps from the first song to the last, so index 0 of 5 moves to 4; skipToNext does not wrap.
     */
    public void skipToPrevious() {
        if (isShuffle)
            moveTo(mUtils.getRandom(0, songList.size() - 1));
        else
            moveTo(songIndex == 0 ? songList.size() - 1 : songIndex - 1);
    }

    /**
     * Stores the index before playing, so PlayActivity, which reads StorageUtil, sees the same
     * current song.
     */
    private void moveTo(int index) {
        songIndex = index;
        storage.storeSongIndex(songIndex);
        playSong();
    }

    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public int getPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public void seek(int position) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every receiver registered in onCreate is unregistered here, and releasing the player
        // frees its audio session.
        unregisterReceiver(playNewAudio);
        unregisterReceiver(playNewListAudio);
        unregisterReceiver(changePlay);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
