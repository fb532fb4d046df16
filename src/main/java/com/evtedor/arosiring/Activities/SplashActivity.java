package com.evtedor.arosiring.Activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.evtedor.arosiring.Cache.DBAdapter;
import com.evtedor.arosiring.Entities.Ad;
import com.evtedor.arosiring.Entities.ServerResponse;
import com.evtedor.arosiring.R;
import com.evtedor.arosiring.SharedKeys;
import com.evtedor.arosiring.Statistics;
import com.evtedor.arosiring.Utils;
import com.evtedor.arosiring.WebManager.APIClient;
import com.evtedor.arosiring.WebManager.APIInterface;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launch screen. It fetches the ad config, initializes AdMob, then opens HomeActivity. The 2000 ms
 * delay starts only after the request finishes or fails.
 */
public class SplashActivity extends AppCompatActivity {

	//Tag for Log Printing
	public static final String TAG = "SplashActivity";
	//Duration of SplashActivity visible
	private static final int SPLASH_DURATION = 2000;
	//Declaration of variables
	private SplashActivity splashActivity;
	private Utils mUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideStatusBar();
		setContentView(R.layout.activity_splash);
		splashActivity = this;
		// The database name is static and must be set before any DBAdapter use elsewhere in the
		// app.
		DBAdapter.DATABASE_NAME = getString(R.string.db_name);
		mUtils = new Utils();
		runUpdates();
		sendRequest();

	}

	//Hide StatusBar to Full Screen SplashActivity
	private void hideStatusBar() {
		// requestWindowFeature must be called before setContentView, so hideStatusBar runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	//Open HomeActivity after SPLASH_DURATION
	private void startMainActivity() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(splashActivity, HomeActivity.class);
				splashActivity.startActivity(intent);
				splashActivity.finish();
			}
		}, SPLASH_DURATION);
	}

	//Run all needed updates when version code change or app first open
	private void runUpdates() {
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int versionPreference = Utils.loadPreferencesInt(this, SharedKeys.VERSION_CODE);
		// A version change resets FIRST_OPENING to false and stores the new code. If the lookup
		// fails, versionCode stays 0 and is compared as 0.
		if (versionPreference != versionCode) {
			mUtils.savePreferencesBool(this, SharedKeys.FIRST_OPENING, false);
			Utils.savePreferencesInt(this, SharedKeys.VERSION_CODE, versionCode);
		}
		boolean firstOpen = mUtils.loadPreferencesBool(splashActivity, SharedKeys.FIRST_OPENING);
		// RATE_COUNT is seeded with 3 once, on the first launch of a version.
		if (!firstOpen) {
			Utils.savePreferencesInt(splashActivity, SharedKeys.RATE_COUNT, Statistics.RATE_STEP);
			mUtils.savePreferencesBool(splashActivity, SharedKeys.FIRST_OPENING, true);
		}
	}

	//get Ad info from web service
	private void sendRequest() {
		// Get an instance of API Interface
		APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
		Call<ServerResponse> call = apiInterface.getAdInfo(getString(R.string.ad_info));
		call.enqueue(new Callback<ServerResponse>() {
			@Override
			public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
				// Only the first ad entry is stored. Otherwise, also for an empty body or ad list,
				// the previously saved config is kept.
				if (response.isSuccessful() && response.body() != null && response.body().getAds() != null
						&& !response.body().getAds().isEmpty()) {
					ArrayList<Ad> mAds = response.body().getAds();
					Utils.setAdObj(splashActivity, mAds.get(0));
				}
				// Called on success, on a non-2xx response and on failure, so the app always goes
				// on to HomeActivity.
				setupAd();
			}

			@Override
			public void onFailure(Call<ServerResponse> call, Throwable t) {
				setupAd();
			}
		});
	}

	//setup Ad after get result from web Service
	private void setupAd() {
		Ad adConfigObj = Utils.getAdObj(this);
		String adId ;
		if (adConfigObj != null) {
			adId = adConfigObj.getApp_id();
		} else {
			adId = getString(R.string.admob_appid);
		}
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		applicationInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID",
				adId);
		MobileAds.initialize(SplashActivity.this, adId);
		startMainActivity();
	}

	/**
	 * Left empty so back does nothing while the splash is waiting.
	 */
	@Override
	public void onBackPressed() {
		//Prevent from press back in SplashActivity
	}
}
