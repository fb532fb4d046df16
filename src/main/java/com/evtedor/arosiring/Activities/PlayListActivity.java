/*
 * Shows the songs stored in the local database as a list, reloading it on every resume and showing
 * a no-data text when it is empty. Item clicks go through a preference counter that sometimes
 * shows an interstitial first, then open the player with the whole list and the tapped song's
 * index. An item's options share the thumbnail after an interstitial, delete the song after a
 * confirmation dialog, or set it as ringtone after a dialog. It builds on the base activity, which
 * must have created the drawer, toolbar, ad ids and ad managers in super.onCreate.
 */
package com.evtedor.arosiring.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evtedor.arosiring.AdMobManager;
import com.evtedor.arosiring.Adapters.PlayListAdapter;
import com.evtedor.arosiring.AppBrainManager;
import com.evtedor.arosiring.Cache.DBAdapter;
import com.evtedor.arosiring.Entities.Song;
import com.evtedor.arosiring.R;
import com.evtedor.arosiring.SharedKeys;
import com.evtedor.arosiring.Statistics;
import com.evtedor.arosiring.Utils;

import java.io.File;
import java.util.ArrayList;

public class PlayListActivity extends MyActivity implements PlayListAdapter.OnItemClickListener {

	//Tag for Log Printing
	public static final String TAG = "PlayListActivity";

	//declaration of variable
	private PlayListActivity playListActivity;
	private Utils mUtils;

	//declaration of views
	private RecyclerView mRecycler_playlist;
	private TextView mText_noData;

	//manage list of songs and do their actions
	private PlayListAdapter mAdapter_playlist;
	/**
	 * The same list object the adapter is built with; it is refilled from the database in
	 * setupPlaylistRecycler and also used to find indexes and to pass songs to the player.
	 */
	private ArrayList<Song> mSongs;
	private DBAdapter db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View contentView = layoutInflater.inflate(R.layout.activity_play_list, null, false);
		// Index 0 makes this content the first child of the drawer layout, which DrawerLayout
		// treats as the main content, so the drawer stays on top of it.
		mDrawer_layout.addView(contentView, 0);

		playListActivity = this;
		db = DBAdapter.getInstance(playListActivity);
		mSongs = new ArrayList<>();
		mUtils = new Utils();
		// Runs after super.onCreate, so mTitle_toolbar and bannerId already exist for initView and
		// setupBannerAd.
		initView();
		setupBannerAd();
	}

	//initialize views
	private void initView() {
		mRecycler_playlist = findViewById(R.id.mRecycler_playlist);
		mText_noData = findViewById(R.id.mText_noData);
		mTitle_toolbar.setText(getString(R.string.cat_download));
	}

	//Show list of PlayList songs
	private void setupPlaylistRecycler() {
		// Clearing before adding keeps repeated onResume calls from duplicating rows; a new layout
		// manager and adapter are set each time.
		mSongs.clear();
		mSongs.addAll(db.getSongs());
		LinearLayoutManager layoutManager = new LinearLayoutManager(playListActivity);
		mRecycler_playlist.setLayoutManager(layoutManager);
		mAdapter_playlist = new PlayListAdapter(playListActivity, mSongs);
		mRecycler_playlist.setAdapter(mAdapter_playlist);
		mAdapter_playlist.setOnItemClickListener(playListActivity);
	}

	//Setup Share Option for file
	private void setupShare(Song mSong) {
		//Get and decode thumbnail bitmap
		File file = new File(mSong.getThumbnail());
		// The thumbnail is decoded and rewritten through Utils so it can be shared as a content
		// uri from FileProvider; the authority built from the package name must match a provider
		// declared for the app, or getUriForFile throws.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		//Write thumbnail bitmap to file
		File thumbnailFile = mUtils.getBitmapFile(bitmap, mUtils.GetUrlExt(mSong.getThumbnail()), playListActivity);
		//Get uri of thumbnail bitmap
		Uri uri = FileProvider.getUriForFile(playListActivity, getApplicationContext().getPackageName() + ".provider", thumbnailFile);
		//Share file
		mUtils.shareSong(uri, playListActivity, mSong.getName() + " " + mSong.getArtist());
	}

	//Delete selected song
	private void setupDeleteFile(Song mSong, int position) {
		//Delete song and thumbnail
		mUtils.deleteFile(mSong, playListActivity);
		//Delete song from list
		mSongs.remove(position);
		//informing adapter of change
		mAdapter_playlist.notifyItemRemoved(position);
		// Redraws the rows from the removed position onward with their new positions; for example,
		// after removing index 2 of five songs, the rows that were 3 and 4 become 2 and 3. The
		// list is updated before checkPlaylist so it sees the new size.
		mAdapter_playlist.notifyItemRangeChanged(position, mSongs.size());
		//delete song from database
		db.deleteSong(mSong);
		//Check if playlist is empty or have items
		checkPlaylist();
	}

	//go to play activity with selected song
	private void openPlayActivity(int position) {
		// The list goes through the Serializable overload of putExtra, so every Song is serialized
		// into the intent along with the chosen index.
		Intent intentPlay = new Intent(this, PlayActivity.class);
		intentPlay.putExtra("Songs", mSongs);
		intentPlay.putExtra("song_index", position);
		startActivity(intentPlay);
	}

	//show empty layout if no item exist in playlist and visa versa
	private void checkPlaylist() {
		if (mSongs.size() == 0) {
			mRecycler_playlist.setVisibility(View.GONE);
			mText_noData.setVisibility(View.VISIBLE);
		} else {
			mRecycler_playlist.setVisibility(View.VISIBLE);
			mText_noData.setVisibility(View.GONE);
		}
	}

	//Create an alert dialog to check if user want to delete file or not
	private void deleteSongDialog(final Song mSong, final int position) {
		// Setup Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The position captured from the option click is passed unchanged to setupDeleteFile when
		// the positive button is pressed.
		builder.setMessage(getString(R.string.delete_dialog_desc))
				.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setupDeleteFile(mSong, position);
						Toast.makeText(playListActivity, getString(R.string.delete_completed), Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(getString(R.string.cancel), null);
		// Show Dialog
		AlertDialog alertDialog = builder.show();
		//Setup Font style and Font color
		Typeface font_Bold = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
		Typeface font_Regular = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");
		// Styling comes after builder.show(), because the dialog's message view and buttons are
		// only available once it is shown; the message view may still be absent, hence the null
		// checks.
		TextView textView = alertDialog.findViewById(android.R.id.message);

		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

		if (textView != null)
			textView.setTypeface(font_Bold);
		positiveButton.setTypeface(font_Bold);
		negativeButton.setTypeface(font_Regular);

		negativeButton.setTextColor(getResources().getColor(R.color.colorArtist));
		positiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
		if (textView != null)
			textView.setTextColor(getResources().getColor(R.color.colorAccent));

		// One params object is shared by both buttons: full width, weight 8 and start gravity.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		layoutParams.weight = 8.0f;
		layoutParams.gravity = Gravity.START;
		negativeButton.setLayoutParams(layoutParams);
		positiveButton.setLayoutParams(layoutParams);
	}

	//Create an alert dialog to check if user want to set song as ringtone or not
	private void setRingtoneDialog(final Song mSong) {
		// Setup Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Same dialog styling as deleteSongDialog; only the message and the positive action
		// differ, which sets the song's url as ringtone.
		builder.setMessage(getString(R.string.ringtone_dialog_desc))
				.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mUtils.setAsRingtone(mSong.getUrl(), playListActivity);
					}
				})
				.setNegativeButton(getString(R.string.cancel), null);
		// Show Dialog
		AlertDialog alertDialog = builder.show();
		//Setup Font style and Font color
		Typeface font_Bold = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
		Typeface font_Regular = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");
		TextView textView = alertDialog.findViewById(android.R.id.message);

		Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

		if (textView != null)
			textView.setTypeface(font_Bold);
		positiveButton.setTypeface(font_Bold);
		negativeButton.setTypeface(font_Regular);

		negativeButton.setTextColor(getResources().getColor(R.color.colorArtist));
		positiveButton.setTextColor(getResources().getColor(R.color.colorAccent));
		if (textView != null)
			textView.setTextColor(getResources().getColor(R.color.colorAccent));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		layoutParams.weight = 8.0f;
		layoutParams.gravity = Gravity.START;
		negativeButton.setLayoutParams(layoutParams);
		positiveButton.setLayoutParams(layoutParams);
	}

	//show full screen ad and then share the song
	private void setupShareAd(final Song mSong) {
		// Sharing runs on each path: after the AdMob ad closes, after the AppBrain fallback
		// closes, or at once when neither has an ad loaded.
		adMobManager.showInterstitialAd(new AdMobManager.IInterstitialListener() {
			@Override
			public void onAdClosed() {
				setupShare(mSong);
			}

			@Override
			public void onAdNotLoaded() {
				appBrainManager.showAppBrainInterstitialAd(
						new AppBrainManager.IInterstitialListener() {
							@Override
							public void onAdClosed() {
								setupShare(mSong);
							}

							@Override
							public void onAdNotLoaded() {
								setupShare(mSong);
							}
						}, playListActivity);
			}
		});

	}

	//open play activity with the clicked song
	private void setupItemClicked(final Song mSong) {
		// Looks the song up by id in the current list rather than trusting an adapter position, so
		// the index sent to the player matches mSongs; if no id matches, nothing opens.
		for (int i = 0; i < mSongs.size(); i++) {
			if (mSongs.get(i).getId().equals(mSong.getId())) {
				openPlayActivity(i);
				break;
			}
		}
	}

	//Click item listener for each song item
	@Override
	public void onItemClick(final Song mSong) {
		// Uses the same SPLASH_AD counter as checkSplashAd in the base activity, so clicks here
		// and calls there advance one shared count.
		int times = Utils.loadPreferencesInt(this, SharedKeys.SPLASH_AD);
		if (times == Statistics.SPLASH_COUNT) {
			// The reset to 0 is saved below before the ad callbacks run, and the song opens only
			// from those callbacks. When the count differs from SPLASH_COUNT it is increased and
			// the song opens at once with no ad.
			times = 0;
			adMobManager.showInterstitialAd(new AdMobManager.IInterstitialListener() {
				@Override
				public void onAdClosed() {
					setupItemClicked(mSong);
				}

				@Override
				public void onAdNotLoaded() {
					appBrainManager.showAppBrainInterstitialAd(
							new AppBrainManager.IInterstitialListener() {
								@Override
								public void onAdClosed() {
									setupItemClicked(mSong);
								}

								@Override
								public void onAdNotLoaded() {
									setupItemClicked(mSong);
								}
							}, playListActivity);
				}
			});

		} else {
			times++;
			setupItemClicked(mSong);
		}
		Utils.savePreferencesInt(this, SharedKeys.SPLASH_AD, times);
	}

	//Click item listener for option button of each song item
	@Override
	public void onItemOption(final Song mSong, Object option, int position) {
		// Options are matched by their text against the share and delete strings; any other option
		// opens the ringtone dialog.
		if (option.toString().equals(getString(R.string.share))) {
			setupShareAd(mSong);
		} else if (option.toString().equals(getString(R.string.delete))) {
			deleteSongDialog(mSong, position);
		} else
			setRingtoneDialog(mSong);

	}

	//setup Banner Ad of activity
	@Override
	public void setupBannerAd() {
        super.setupBannerAd();
		// bannerId was set by setAd in super.onCreate, either from the saved ad config or from the
		// string resource.
		final RelativeLayout adViewContainer = findViewById(R.id.adView);

		AdView adView = new AdView(this);
		adView.setAdUnitId(bannerId);
		adView.setAdSize(AdSize.SMART_BANNER);
		adViewContainer.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// If the AdMob banner fails to load, an AppBrain banner is added to the same container as
		// a fallback.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int error) {
				super.onAdFailedToLoad(error);
				showAppBrainBanner(playListActivity, adViewContainer);
			}
		});
	}

	//Refresh playlist when activity open again
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate picks up songs added or removed while another
		// screen was shown.
		setupPlaylistRecycler();
		checkPlaylist();


	}

	//Check Navigation drawer layout if its open close it or exit from activity
	@Override
	public void onBackPressed() {
		// A back press first closes an open drawer; only when the drawer is closed does back leave
		// the activity.
		if (mDrawer_layout.isDrawerOpen(Gravity.END))
			mDrawer_layout.closeDrawer(Gravity.END);
		else super.onBackPressed();
	}
}
