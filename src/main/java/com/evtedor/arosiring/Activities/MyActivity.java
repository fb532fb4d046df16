/*
 * Base screen for the app's activities: it builds a shared layout with a toolbar, an end-side
 * navigation drawer, and settings and ad buttons. It also loads ad unit ids and ad managers, and
 * offers helpers for interstitials, banners and server requests. onCreate must run first in a
 * subclass, because it finds the views, fills bannerId and rateId, and sets the static managers
 * that the other methods use. Subclasses add their own content into the drawer layout and override
 * the empty banner and result hooks. The interstitial helpers count calls in preferences and show
 * an AdMob interstitial, falling back to AppBrain when AdMob has none loaded.
 */
package com.evtedor.arosiring.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appbrain.AppBrainBanner;
import com.evtedor.arosiring.AdMobManager;
import com.evtedor.arosiring.AppBrainManager;
import com.evtedor.arosiring.Entities.Ad;
import com.evtedor.arosiring.R;
import com.evtedor.arosiring.SharedKeys;
import com.evtedor.arosiring.Statistics;
import com.evtedor.arosiring.Utils;
import com.evtedor.arosiring.Views.NavigationDrawerFragment;
import com.evtedor.arosiring.WebManager.WebServiceManager;

import java.util.HashMap;

public abstract class MyActivity extends AppCompatActivity {

	//Tag for Log Printing
	public static final String TAG = "MyActivity";

	/**
	 * Static, so the config read by the most recently created activity is seen by all of them; it
	 * is null when no ad config has been saved, and setAd then falls back to string resources.
	 */
	public static Ad adConfigObj;
	//Declaration of drawer view

	public LinearLayout mLayout_setting;
	public LinearLayout mLayout_ad;
	public DrawerLayout mDrawer_layout;
	public Toolbar mToolbar;
	public TextView mTitle_toolbar;

	//Params and request Code for request
	public HashMap<String, String> parameters;
	public int requestCode;
	public String type;
	/**
	 * Shared static managers, replaced on each onCreate by setAd; showSplashAd and subclasses rely
	 * on them being set before use.
	 */
	public static AdMobManager adMobManager;
	public static AppBrainManager appBrainManager;
	public NavigationDrawerFragment mNavigationDrawerFragment;
	public String bannerId;
	public String rateId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myactivity);
		parameters = new HashMap<>();
		// initView must come before the drawer setup below, which needs mDrawer_layout and
		// mToolbar to be found already.
		initView();
		setAd();
		//Setup Navigation drawer for setting button
		mNavigationDrawerFragment.setUpNavigation(mDrawer_layout, mToolbar);
		//Enable Navigation drawer click and ad click for activity
		mLayout_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDrawer(mDrawer_layout);
			}
		});
		mLayout_ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSplashAd();
			}
		});


	}

	/**
	 * Empty by default; subclasses override it to handle a request result.
	 */
	public void onActivityRequestResult(boolean result, int code, String response) {
	}

	//Initialize views
	private void initView() {
		mLayout_setting = findViewById(R.id.mLayout_setting);
		mLayout_ad = findViewById(R.id.mLayout_ad);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.mNavigation_drawer_fragment);
		mDrawer_layout = findViewById(R.id.mDrawer_layout);
		mToolbar = findViewById(R.id.mToolbar);
		mTitle_toolbar = findViewById(R.id.mTitle_toolbar);
	}

	//Method for real call to sever for new request
	public void sendRequest() {
		// Reads requestCode, type and parameters, so a caller fills those fields before calling; a
		// new WebServiceManager is built for each request.
		WebServiceManager req = new WebServiceManager(this, requestCode, type);
		req.execute(parameters);
	}

	//Open or close navigation drawer
	private void openDrawer(DrawerLayout drawer_layout) {
		// Toggles the drawer that slides from the end side, the same gravity the subclass back
		// handling checks.
		if (drawer_layout.isDrawerOpen(Gravity.END))
			drawer_layout.closeDrawer(Gravity.END);
		else drawer_layout.openDrawer(Gravity.END);
	}

	private void setAd() {
		adConfigObj = Utils.getAdObj(this);
		String splashId;
		if (adConfigObj != null) {
			// if adConfigObj is not null we can use web info
			splashId = adConfigObj.getInter_id();
			bannerId = adConfigObj.getBanner_id();
			rateId = adConfigObj.getRate_id();
		} else {
			// if adConfigObj is null we use local info
			splashId = getString(R.string.admob_fullscreen_banner);
			bannerId = getString(R.string.admob_banner);
			rateId = getString(R.string.admob_rate_banner);
		}
		// The splash id is only handed to AdMobManager, while bannerId and rateId stay on the
		// activity for later banner setup.
		adMobManager = AdMobManager.getInstance(this, splashId);
		appBrainManager = AppBrainManager.getInstance(this);
	}

	public void showSplashAd() {
		adMobManager.showInterstitialAd(new AdMobManager.IInterstitialListener() {
			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdNotLoaded() {
				// Fallback when AdMob has no interstitial ready; the null listener means nothing
				// runs after the AppBrain ad.
				appBrainManager.showAppBrainInterstitialAd(null, MyActivity.this);
			}
		});
	}

	/**
	 * Counts calls in preferences: the ad shows only when the stored count equals SPLASH_COUNT,
	 * and then the count restarts at 0. Starting from 0, calls see 0, 1, ..., SPLASH_COUNT, so the
	 * ad shows on every (SPLASH_COUNT + 1)th call.
	 */
	public void checkSplashAd() {
		int times = Utils.loadPreferencesInt(this, SharedKeys.SPLASH_AD);
		if (times == Statistics.SPLASH_COUNT) {
			showSplashAd();
			times = 0;
		} else times++;
		Utils.savePreferencesInt(this, SharedKeys.SPLASH_AD, times);
	}

	/**
	 * Same counting as checkSplashAd but under its own preference key, so the two counters advance
	 * independently.
	 */
	public void checkSplashAdMusic() {
		int times = Utils.loadPreferencesInt(this, SharedKeys.SPLASH_AD_MUSIC);
		if (times == Statistics.SPLASH_COUNT) {
			showSplashAd();
			times = 0;
		} else times++;
		Utils.savePreferencesInt(this, SharedKeys.SPLASH_AD_MUSIC, times);
	}

	/**
	 * Empty hooks for subclasses that show banners.
	 */
	public void setupBannerAd() {
	}

	public void setupRateBannerAd(RelativeLayout adView, ProgressBar progressBar) {
	}

	/**
	 * Adds a new AppBrain banner to the given container; subclasses use it as a fallback when an
	 * AdMob banner fails.
	 */
	public void showAppBrainBanner(Context context, ViewGroup adViewContainer) {
		AppBrainBanner appbrain = new AppBrainBanner(context);
		adViewContainer.addView(appbrain);
	}
}
