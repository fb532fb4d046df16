/*
 * Home screen that lists song categories in a two-column grid and offers a random-songs tile, both
 * loaded from the API. onCreate places the home layout inside the inherited drawer, wires the
 * views, banner ad, audio permissions and a store version check. Data loading waits for onResume:
 * it runs only while mCategories is empty, requests categories first and, only when that succeeds,
 * the best songs that feed the random tile. Tile and grid clicks share one stored counter that
 * puts an interstitial ad before some openings of PlayActivity or PlayListActivity. Failed
 * requests open a retry dialog that repeats whichever step requestCode last recorded.
 */
package com.evtedor.arosiring.Activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evtedor.arosiring.AdMobManager;
import com.evtedor.arosiring.Adapters.CategoryAdapter;
import com.evtedor.arosiring.AppBrainManager;
import com.evtedor.arosiring.Cache.DBAdapter;
import com.evtedor.arosiring.DetectSimCart;
import com.evtedor.arosiring.Entities.Category;
import com.evtedor.arosiring.Entities.Song;
import com.evtedor.arosiring.R;
import com.evtedor.arosiring.SharedKeys;
import com.evtedor.arosiring.Statistics;
import com.evtedor.arosiring.Utils;
import com.evtedor.arosiring.WebManager.APIClient;
import com.evtedor.arosiring.WebManager.APIInterface;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends MyActivity implements View.OnClickListener,
        CategoryAdapter.OnItemClickListener {
    /**
     * Holds this activity, used both as the Context and as the click listener for the random tile
     * and the category adapter.
     */
    private HomeActivity homeActivity;
    /**
     * Backing list of the grid adapter, with the downloaded tile first and then the server
     * categories. It is filled only after a successful categories response, so onResume uses its
     * emptiness to decide whether to reload.
     */
    private ArrayList<Category> mCategories;
    /**
     * Best songs from the last successful songs request; they supply the random tile thumbnail and
     * the list handed to PlayActivity by setupFirstCat.
     */
    private ArrayList<Song> mSongs;

    private Utils mUtils;
    private APIInterface apiInterface;
    private DBAdapter db;

    private CoordinatorLayout mLayout_home_act;
    private TextView mTitle_random_cat;
    private LinearLayout mLayout_first_cat;
    private ImageView mIcon_random_cat;
    private RecyclerView mRecycler_category;

    private Category mRandom_category;
    private Category mCategoryBestSong;

    private int rateCount;
    /**
     * Sent as "song_index" by openPlayActivity; getSongsPerCat sets it to 0 for named categories.
     */
    private int mSong_index = 0;
    private int catCoverIndex = 0;
    /**
     * While it is -1, getSongsPerCat returns a shuffled copy of mSongs for the random category;
     * any other value returns mSongs in its stored order.
     */
    private int randomSongId = -1;
    /**
     * Installed version code, set by checkNewVersion before the background task starts and
     * compared with the store value in onPostExecute.
     */
    private int versionCode;
    /**
     * Guards checkRandomCat: the random tile thumbnail is only swapped while this is true.
     */
    private boolean isRandomCategory = false;
    /**
     * True for two seconds after a first back press; a second press inside that window closes the
     * activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * CHECK PERMISSIONS
     */
    public static boolean visualizerPermissions;
    /**
     * Request code for the audio permission prompt, matched again in onRequestPermissionsResult.
     */
    private final static int RequestPermissionCode = 1;
    /**
     * Column count of the staggered category grid.
     */
    private static final int COLUMN_NUM_CAT = 2;

    public static final String TAG = "HomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mDrawer_layout is inherited from MyActivity; the home layout is inserted at index 0,
        // ahead of the drawer's other children.
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_home, null, false);
        mDrawer_layout.addView(view, 0);

        homeActivity = HomeActivity.this;
        mCategories = new ArrayList<>();
        mSongs = new ArrayList<>();
        mUtils = new Utils();

        // Retrofit service used by getCategories and getBestSongs.
        apiInterface = APIClient.getClient().create(APIInterface.class);

        // Local song cache; itemClicked counts its songs to decide whether the downloaded tile can
        // open the playlist.
        db = DBAdapter.getInstance(homeActivity);


        // Views are looked up before setupBannerAd, which needs R.id.adView from the inflated home
        // layout. No data is requested here, because onResume runs next and sees mCategories
        // empty.
        initView();
        setupBannerAd();
        checkPermissions();
        // getPackageInfo throws NameNotFoundException when the package lookup fails; catching it
        // lets the screen start without the version check.
        try {
            checkNewVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the random tile, grid and root layout; the root layout is the anchor for every
     * snackbar on this screen.
     */
    private void initView() {
        mIcon_random_cat = findViewById(R.id.mIcon_first);
        mTitle_random_cat = findViewById(R.id.mTitle_first);
        mRecycler_category = findViewById(R.id.mRecycler_category);
        mLayout_first_cat = findViewById(R.id.mLayout_first_cat);
        mLayout_home_act = findViewById(R.id.mLayout_home_act);

        setupClickListener();
    }

    private void setupClickListener() {
        // Only the random tile uses onClick; grid cells report through onItemClick.
        mLayout_first_cat.setOnClickListener(homeActivity);
    }

    /**
     * Rebuilds the grid with a fresh adapter each call. Clearing first keeps a retried request
     * from adding a second copy of every category.
     */
    private void setupCategoryRecycler(ArrayList<Category> categories) {
        mCategories.clear();
        /**
         * GRID LAYOUT FOR CATEGORY
         */
        StaggeredGridLayoutManager mLayoutManager_grid = new StaggeredGridLayoutManager(COLUMN_NUM_CAT,
                StaggeredGridLayoutManager.VERTICAL);
        mRecycler_category.setLayoutManager(mLayoutManager_grid);

        // Added before the server categories, so the downloaded tile is always the first cell.
        setDownloadedCategory();

        mCategories.addAll(categories);
        CategoryAdapter adapter = new CategoryAdapter(homeActivity, mCategories);
        mRecycler_category.setAdapter(adapter);
        adapter.setOnItemClickListener(homeActivity);
    }

    private void setRandomCategory() {

        // The tile takes the first song's thumbnail; mSongs is filled by setupBestSongs just
        // before this call. With no songs it shows the placeholder, and a click asks to retry.
        mCategoryBestSong = new Category(getString(R.string.random),
                mSongs.isEmpty() ? null : mSongs.get(0).getThumbnail());

        mTitle_random_cat.setText(mCategoryBestSong.getName());

        Picasso.with(homeActivity).load(mCategoryBestSong.getThumbnail())
                .placeholder(R.drawable.thumbnail)
                .error(R.drawable.thumbnail).into(mIcon_random_cat);
    }

    /**
     * The thumbnail field carries the drawable resource id as text instead of an image URL.
     * itemClicked recognizes this tile by its name containing R.string.downloaded, so that text
     * must stay part of R.string.my_downloded.
     */
    private void setDownloadedCategory() {
        Category category = new Category(getString(R.string.my_downloded),
                String.valueOf(R.drawable.bg_downloaded));
        mCategories.add(category);
    }

    /**
     * Replaces the song list and redraws the random tile; reached only after the categories
     * request has succeeded.
     */
    private void setupBestSongs(ArrayList<Song> songs) {
        mSongs.clear();
        mSongs.addAll(songs);

        setRandomCategory();
    }

    /**
     * Back handling that also drives the rating prompt through the stored RATE_COUNT. A value of
     * -1 means the rating dialog was answered, so only double-back-to-exit applies. Otherwise each
     * completed exit adds one, and once the count equals Statistics.RATE_STEP the next back press
     * resets it to 0 and shows the rating dialog instead of the exit snackbar.
     */
    private void setupBack() {
        // This local copy shadows the field of the same name; only the stored value matters here.
        int rateCount = Utils.loadPreferencesInt(HomeActivity.this, SharedKeys.RATE_COUNT);

        if (rateCount != -1) {
            if (rateCount == Statistics.RATE_STEP) {
                Utils.savePreferencesInt(HomeActivity.this, SharedKeys.RATE_COUNT, 0);
                showExitDialog();
            } else {
                if (doubleBackToExitPressedOnce) {
                    // Counted only on an actual exit, so a single back press that times out does
                    // not move the rating schedule.
                    rateCount++;
                    Utils.savePreferencesInt(HomeActivity.this, SharedKeys.RATE_COUNT, rateCount);
                    finish();
                    return;
                }

                doubleBackToExitPressedOnce = true;

                Utils.showSnackBar(mLayout_home_act, R.string.exit_app, this);
                // The Handler is created on the main thread, so the reset runs there 2000 ms later
                // and a press after that starts the sequence over.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            // Rated users get the same two-press exit without any counting.
            if (doubleBackToExitPressedOnce) {
                finish();
                return;
            }

            doubleBackToExitPressedOnce = true;

            Utils.showSnackBar(mLayout_home_act, R.string.exit_app, this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Sends only the category and mSong_index, with no song list, unlike setupFirstCat, which also
     * adds "Songs".
     */
    private void openPlayActivity(Category category) {
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("song_index", mSong_index);
        startActivity(intent);
    }

    private void openPlayListActivity() {
        Intent intent = new Intent(this, PlayListActivity.class);
        startActivity(intent);
    }

    private void checkRandomCat() {

        if (isRandomCategory) {
            // Picks one song's thumbnail at random and loads it into the random tile.
            int mRandomNumber = mUtils.getRandom(0, mSongs.size() - 1);
            String url_thumbnail = mSongs.get(mRandomNumber).getThumbnail();

            Picasso.with(homeActivity).load(url_thumbnail).placeholder(R.drawable.thumbnail)
                    .error(R.drawable.thumbnail).into(mIcon_random_cat);
        }
    }

    /**
     * Without a connection, connectionDialog is opened with a null category and false, so its
     * retry refetches the categories instead of opening a player.
     */
    private void getData() {
        if (checkConnection(null, false))
            getCategories();
    }

    /**
     * Chooses the endpoint pair from DetectSimCart: getCategories when isFromIran is true,
     * otherwise getCategoriesDomestic.
     */
    private void getCategories() {
        boolean isIran = DetectSimCart.getInstance(homeActivity).isFromIran();

        Call<ArrayList<Category>> call = isIran ? apiInterface.getCategories() :
                apiInterface.getCategoriesDomestic();
        // requestCode records which step is under way, so the retry button repeats that step:
        // 1 repeats the categories request and 2 the best songs request.
        requestCode = Statistics.GET_CATEGORIES_CODE;
        // Retrofit on Android delivers these callbacks on the main thread, so the views can be
        // touched directly.
        call.enqueue(new Callback<ArrayList<Category>>() {
            @Override
            public void onResponse(Call<ArrayList<Category>> call, Response<ArrayList<Category>> response) {
                if (response.isSuccessful()) {
                    setupCategoryRecycler(response.body());
                    // The songs request is chained here, so it only starts after the grid has been
                    // filled.
                    getBestSongs();
                } else {
                    // A non-2xx response gets the same retry dialog as a network failure.
                    errorResponseDialog(requestCode);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Category>> call, Throwable t) {
                errorResponseDialog(requestCode);
            }
        });
    }

    private void getBestSongs() {
        boolean isIran = DetectSimCart.getInstance(homeActivity).isFromIran();
        // Same region switch as getCategories, between getBestSongs(1) and getSongsDomestic.
        Call<ArrayList<Song>> call = isIran ? apiInterface.getBestSongs(1) :
                apiInterface.getSongsDomestic();
        // Overwriting requestCode makes a retry repeat only this songs step, because the
        // categories are already on screen.
        requestCode = Statistics.GET_SONGS_CODE;
        call.enqueue(new Callback<ArrayList<Song>>() {
            @Override
            public void onResponse(Call<ArrayList<Song>> call, Response<ArrayList<Song>> response) {
                if (response.isSuccessful()) {
                    setupBestSongs(response.body());
                } else {
                    errorResponseDialog(requestCode);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Song>> call, Throwable t) {
                Log.e(TAG, "onFailure: ");
                errorResponseDialog(requestCode);
            }
        });
    }

    /**
     * Chooses the songs for a category. A name containing the random text gets either a shuffled
     * copy of mSongs or mSongs itself, depending on randomSongId. Any other category gets the
     * songs whose category name equals its name exactly, in mSongs order.
     */
    private ArrayList<Song> getSongsPerCat(Category category) {
        ArrayList<Song> songs = new ArrayList<>();

        if (category.getName().contains(getString(R.string.random)) && randomSongId == -1)
            songs.addAll(generateRandomSong());
        else if (category.getName().contains(getString(R.string.random)) && randomSongId != -1)
            songs.addAll(mSongs);
        else {
            mSong_index = 0;
            for (Song s : mSongs) {
                if (category.getName().equals(s.getCategoryName()))
                    songs.add(s);
            }
        }

        return songs;
    }

    private ArrayList<Song> generateRandomSong() {
        // Shuffles a copy so that mSongs keeps the order that setRandomCategory and setupFirstCat
        // rely on.
        ArrayList<Song> shuffledSongs = new ArrayList<>(mSongs);

        Collections.shuffle(shuffledSongs);

        return shuffledSongs;
    }

    /**
     * Opens PlayActivity on the whole best-songs list from index 0. With no songs loaded it shows
     * the error dialog with the songs code, so its retry requests the songs again.
     */
    private void setupFirstCat(Category randomCat) {
        if (mSongs.size() != 0) {
            Intent intent = new Intent(this, PlayActivity.class);
            intent.putExtra("category", randomCat);
            intent.putExtra("song_index", 0);
            intent.putExtra("Songs", mSongs);
            startActivity(intent);
        } else
            errorResponseDialog(Statistics.GET_SONGS_CODE);
    }

    /**
     * The category and flag are only forwarded to connectionDialog, so that its retry knows what
     * to do once the connection is back.
     */
    private boolean checkConnection(Category mCategory, boolean isPlayActivity) {

        if (!mUtils.isConnection(homeActivity)) {
            connectionDialog(mCategory, isPlayActivity);
            return false;
        } else return true;
    }

    /**
     * getCategory is true when called from itemClicked, where a successful retry opens
     * PlayActivity for category, and false when called from getData, where it refetches the
     * categories.
     */
    private void connectionDialog(final Category category, final boolean getCategory) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.connection_dialog_desc))
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Checked once, so a failed retry opens a single new dialog.
                        boolean connected = checkConnection(category, getCategory);
                        if (connected && getCategory) {
                            dialogInterface.dismiss();
                            openPlayActivity(category);
                        } else if (connected && !getCategory) {
                            // Starts the categories request, which then chains the songs request.
                            getCategories();
                            dialogInterface.dismiss();
                        }
                    }
                })
                .setNeutralButton(getString(R.string.my_downloded), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openPlayListActivity();
                    }
                })
                .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                })
                .setCancelable(false)
                .show();


        // Styling comes after show() because AlertDialog.getButton returns null until the dialog
        // has been shown.
        Typeface bold_font = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
        Typeface regular_font = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");

        TextView textView = dialog.findViewById(android.R.id.message);
        Button btn_Yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btn_No = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button btn_neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // The message view is looked up by the platform id and may be missing from the dialog
        // layout, hence the null checks.
        if (textView != null)
            textView.setTypeface(bold_font);
        btn_Yes.setTypeface(bold_font);
        btn_No.setTypeface(regular_font);
        btn_neutral.setTypeface(bold_font);

        btn_No.setTextColor(getResources().getColor(R.color.colorArtist));
        btn_Yes.setTextColor(getResources().getColor(R.color.colorAccent));
        btn_neutral.setTextColor(getResources().getColor(R.color.colorAccent));
        if (textView != null)
            textView.setTextColor(getResources().getColor(R.color.colorCatTitle));

        // Positive and negative buttons share full-width params with weight 8 and start gravity;
        // the neutral button keeps its default params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 8.0f;
        params.gravity = Gravity.START;// set Gravity :LEFT

        btn_No.setLayoutParams(params);
        btn_Yes.setLayoutParams(params);
    }

    /**
     * Same three-button layout as connectionDialog, but its retry repeats a request step instead
     * of rechecking the connection.
     */
    private void errorResponseDialog(int requestCode) {

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_response))
                .setPositiveButton(getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Any code other than the categories code repeats the songs
                                // request.
                                if (requestCode == Statistics.GET_CATEGORIES_CODE)
                                    getCategories();
                                else
                                    getBestSongs();

                                dialogInterface.dismiss();
                            }
                        })
                .setNeutralButton(getString(R.string.my_downloded),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                openPlayListActivity();
                            }
                        })
                .setNegativeButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();


        Typeface bold_font = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
        Typeface regular_font = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");

        TextView textView = dialog.findViewById(android.R.id.message);
        Button btn_Yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btn_No = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button btn_neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        if (textView != null)
            textView.setTypeface(bold_font);

        btn_Yes.setTypeface(bold_font);
        btn_No.setTypeface(regular_font);
        btn_neutral.setTypeface(bold_font);

        btn_No.setTextColor(getResources().getColor(R.color.colorArtist));
        btn_Yes.setTextColor(getResources().getColor(R.color.colorAccent));
        btn_neutral.setTextColor(getResources().getColor(R.color.colorAccent));
        if (textView != null)
            textView.setTextColor(getResources().getColor(R.color.colorCatTitle));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 8.0f;
        params.gravity = Gravity.START;// set Gravity :LEFT

        btn_No.setLayoutParams(params);
        btn_Yes.setLayoutParams(params);
    }

    /**
     * Rating prompt with a RatingBar and an ad container, shown by setupBack when the exit count
     * reaches the rating step.
     */
    private void showExitDialog() {
        View promptsView = getLayoutInflater().inflate(R.layout.dialog_exit, null);
        final RatingBar mRating = promptsView.findViewById(R.id.mRating);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.rate_title))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                        }
                        return true;
                    }
                })
                .setView(promptsView)
                .show();

        // Any rating stores RATE_COUNT as -1, which stops both the exit counting and future
        // prompts. Only five stars leads on to the store page; lower ratings just show a snackbar.
        mRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                Utils.savePreferencesInt(HomeActivity.this, SharedKeys.RATE_COUNT, -1);//add RateCount=-1
                dialog.dismiss();

                if (mRating.getRating() == 5) {
                    openAppRating(homeActivity);
                } else
                    Utils.showSnackBar(mLayout_home_act, R.string.rating_bar, homeActivity);
            }
        });

        Typeface bold_font = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
        RelativeLayout layout = promptsView.findViewById(R.id.adView_rate);
        ProgressBar mProgress = promptsView.findViewById(R.id.mProgress);

        // Loads an ad into the dialog; the dialog's progress bar is hidden once that ad has
        // loaded.
        setupRateBannerAd(layout, mProgress);

        // Looked up after show(), when the dialog's title view exists.
        TextView textView = dialog.findViewById(R.id.alertTitle);
        if (textView != null)
            textView.setTypeface(bold_font);

        if (textView != null)
            textView.setTextColor(getResources().getColor(R.color.colorCatTitle));

    }

    /**
     * Opens this app's store page, used both after a five-star rating and from forceUpdateDialog,
     * and records SHOW_RATE first. A market intent is resolved against the installed apps, and
     * when the store app is among them it is targeted directly. Otherwise R.string.app_link with
     * the package name appended opens in a browser.
     */
    private void openAppRating(Context context) {
        mUtils.savePreferencesBool(homeActivity, SharedKeys.SHOW_RATE, true);

        String packageName = context.getPackageName();

        // The market scheme URI targets this app's own package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still go to the app page you requested
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                intent.setComponent(componentName);
                context.startActivity(intent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.app_link) + packageName));
            context.startActivity(webIntent);
        }
    }

    /**
     * Outcome of the permission check: on Android M up to below P, missing permissions are
     * requested and the answer is stored by onRequestPermissionsResult. Below M, the
     * VISUALIZER_PERMISSIONS flag is stored as true straight away.
     */
    private void checkPermissions() {

       // Audio Visualizer permissions are only requested below Android Pie
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
            return;


        //Checking For Above 6.0 Version Earlier Then Pi
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkAllPermission()) {
                //Permissions are given
            } else {
                //Make request pop Up with Permissions
                requestPermission();
            }
        } else {
            //Below 6.0 Android -- Already Permission Given on Install
            mUtils.savePreferencesBool(homeActivity, SharedKeys.VISUALIZER_PERMISSIONS, true);
        }
    }

    private void requestPermission() {
        // The array order matters: onRequestPermissionsResult reads RECORD_AUDIO at index 0 and
        // MODIFY_AUDIO_SETTINGS at index 1.
        ActivityCompat.requestPermissions(HomeActivity.this,
                new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                }, RequestPermissionCode);
    }

    /**
     * True only when both audio permissions are already granted.
     */
    private boolean checkAllPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);

        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.MODIFY_AUDIO_SETTINGS);

        return result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The downloaded tile opens the playlist when the cache holds at least one song and otherwise
     * shows a no-data snackbar. Every other category needs a connection; without one,
     * connectionDialog's retry opens PlayActivity once the connection is back.
     */
    private void itemClicked(Category category) {
        if (category.getName().contains(getString(R.string.downloaded))) {

            if (db.getSongs().size() != 0)
                openPlayListActivity();
            else
                Utils.showSnackBar(mLayout_home_act, R.string.no_data_text,
                        homeActivity);

        } else {
            if (checkConnection(category, true))
                openPlayActivity(category);
        }
    }

    /**
     * Shown when the store reports a newer version. "Update now" goes through openAppRating, which
     * also stores SHOW_RATE. "Later" has no listener, so it only closes the dialog.
     */
    private void forceUpdateDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.force_update))
                .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppRating(homeActivity);
                    }
                })
                .setNegativeButton(getString(R.string.later), null)
                .setCancelable(false)
                .show();


        Typeface bold_font = Typeface.createFromAsset(getAssets(), "font/IRANYekanBold.ttf");
        Typeface regular_font = Typeface.createFromAsset(getAssets(), "font/IRANYekanRegular.ttf");

        TextView textView = dialog.findViewById(android.R.id.message);
        Button btn_Update_now = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btn_Later = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        // Styled after show() for the same reason as the other dialogs: the buttons do not exist
        // before then.
        btn_Later.setTextColor(getResources().getColor(R.color.colorArtist));
        btn_Update_now.setTextColor(getResources().getColor(R.color.colorPrimary));

        btn_Update_now.setTypeface(bold_font);
        btn_Later.setTypeface(bold_font);

        if (textView != null) {
            textView.setTextColor(getResources().getColor(R.color.colorCatTitle));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTypeface(regular_font);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 8.0f;
        params.gravity = Gravity.CENTER;

        btn_Later.setLayoutParams(params);
        btn_Update_now.setLayoutParams(params);

    }

    /**
     * Reads the installed version code, then starts the store-page scrape on a background thread.
     * Its result comes back to onPostExecute on the main thread, where the two codes are compared.
     */
    private void checkNewVersion() throws PackageManager.NameNotFoundException {
        /**
         * CHECK NEW VERSION
         */
        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

        //check new version
        new FetchAppVersionFromGooglePlayStore().execute();
    }

    /**
     * Random tile click, gated by the stored SPLASH_AD counter that onItemClick also uses.
     * Starting from a stored 0 with Statistics.SPLASH_COUNT as N, the first N clicks only
     * increment it and click N+1 resets it and shows an ad, so one click in every N+1 sees an ad.
     * If the AdMob interstitial does not load, the AppBrain one is tried, and every path ends in
     * setupFirstCat.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mLayout_first_cat) {

            int mSplashADTemp = Utils.loadPreferencesInt(HomeActivity.this, SharedKeys.SPLASH_AD);

            if (mSplashADTemp == Statistics.SPLASH_COUNT) {
                mSplashADTemp = 0;

                adMobManager.showInterstitialAd(new AdMobManager.IInterstitialListener() {
                    @Override
                    public void onAdClosed() {
                        setupFirstCat(mCategoryBestSong);
                    }

                    @Override
                    public void onAdNotLoaded() {
                        appBrainManager.showAppBrainInterstitialAd(new AppBrainManager.IInterstitialListener() {
                            @Override
                            public void onAdClosed() {
                                setupFirstCat(mCategoryBestSong);
                            }

                            @Override
                            public void onAdNotLoaded() {
                                setupFirstCat(mCategoryBestSong);
                            }
                        }, homeActivity);
                    }
                });
            } else {
                mSplashADTemp++;
                setupFirstCat(mCategoryBestSong);
            }

            // Saved at once, before any ad callback runs, so a quick second click already sees the
            // new count.
            Utils.savePreferencesInt(HomeActivity.this, SharedKeys.SPLASH_AD, mSplashADTemp);
        }
    }

    /**
     * Grid cell click with the same ad cadence and shared counter as onClick; every path ends in
     * itemClicked for the captured category.
     */
    @Override
    public void onItemClick(final Category category) {

        int mSplashADTemp = Utils.loadPreferencesInt(HomeActivity.this, SharedKeys.SPLASH_AD);

        if (mSplashADTemp == Statistics.SPLASH_COUNT) {
            mSplashADTemp = 0;

            adMobManager.showInterstitialAd(new AdMobManager.IInterstitialListener() {
                @Override
                public void onAdClosed() {
                    itemClicked(category);
                }

                @Override
                public void onAdNotLoaded() {
                    appBrainManager.showAppBrainInterstitialAd(new AppBrainManager.IInterstitialListener() {
                        @Override
                        public void onAdClosed() {
                            itemClicked(category);
                        }

                        @Override
                        public void onAdNotLoaded() {
                            itemClicked(category);

                        }
                    }, homeActivity);
                }
            });

        } else {
            mSplashADTemp++;
            itemClicked(category);

        }
        Utils.savePreferencesInt(HomeActivity.this, SharedKeys.SPLASH_AD, mSplashADTemp);

    }

    /**
     * Callback from MyActivity for a finished request. A failed request or a JSON ResultCode other
     * than 200 opens the retry dialog for the given request code. A message that cannot be parsed
     * as JSON is only logged, with no dialog.
     */
    @Override
    public void onActivityRequestResult(boolean result, int requestCode, String message) {
        super.onActivityRequestResult(result, requestCode, message);

        try {

            if (result) {
                JSONObject obj = new JSONObject(message);
                int resultCode = obj.getInt("ResultCode");

                if (resultCode != 200)
                    errorResponseDialog(requestCode);
            } else {
                errorResponseDialog(requestCode);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer on the end side is closed first, so back never exits while the drawer is
        // showing.
        if (mDrawer_layout.isDrawerOpen(GravityCompat.END))
            mDrawer_layout.closeDrawer(GravityCompat.END);
        else
            setupBack();
    }

    /**
     * Adds a smart banner into R.id.adView with the inherited bannerId. If the banner fails to
     * load, an AppBrain banner goes into the same container.
     */
    @Override
    public void setupBannerAd() {
        super.setupBannerAd();

        RelativeLayout layout = findViewById(R.id.adView);
        AdView adView = new AdView(this);
        adView.setAdUnitId(bannerId);
        adView.setAdSize(AdSize.SMART_BANNER);

        layout.addView(adView);

        AdRequest adRequestBanner = new AdRequest.Builder().build();
        adView.loadAd(adRequestBanner);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                showAppBrainBanner(homeActivity, layout);
            }
        });
    }

    /**
     * Medium-rectangle ad for the rating dialog, placed into the container passed in; the spinner
     * is hidden once the ad has loaded.
     */
    @Override
    public void setupRateBannerAd(RelativeLayout layout, final ProgressBar progressBar) {
        super.setupRateBannerAd(layout, progressBar);

        AdView adView = new AdView(this);
        adView.setAdUnitId(rateId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);

        layout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs right after onCreate and on every return to this screen, so a load that failed
        // earlier is tried again on return.
        super.onResume();
        if (mCategories.size() == 0)
            getData();
    }

    /**
     * Stores VISUALIZER_PERMISSIONS as true only when both audio permissions are granted; a denial
     * leaves the stored value as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case RequestPermissionCode:

                // The platform delivers an empty array when the permission request is interrupted,
                // and then nothing is stored.
                if (grantResults.length > 0) {
                    boolean audioPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean modifyAudioPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (audioPermission && modifyAudioPermission) {
                        mUtils.savePreferencesBool(homeActivity, SharedKeys.VISUALIZER_PERMISSIONS,
                                true);
                    }
                }

                break;
        }
    }

    /**
     * Scrapes the store listing page for the published version of this package and raises the
     * update dialog when that version is higher than the installed one.
     */
    private class FetchAppVersionFromGooglePlayStore extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // If the page cannot be fetched or has no version label, "0" is returned, and that
            // never triggers the update dialog for an installed code of 0 or more.
            String result = "0";
            String packageName = getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                Log.e(TAG, "PackageName: " + getPackageName());
            }
            try {
                // The request gives up after 5000 ms, and the resulting IOException is only
                // logged.
                Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id="
                        + getPackageName() + "&hl=en")
                        .timeout(5000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                if (doc != null) {
                    // Elements whose own text contains the version label; the value is expected
                    // among their siblings.
                    Elements versionLabels = doc.getElementsContainingOwnText("Current Version");
                    for (Element version : versionLabels) {
                        //Consider that the sibling element has the version value
                        if (version.siblingElements() != null){
                            Elements siblings = version.siblingElements();
                            for (Element v: siblings){
                                // Each sibling overwrites result, so the text of the last sibling
                                // of the last matching label wins.
                                result = v.text();
                            }
                        }

                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() + "");
            }
            return result;
        }

        @Override
        protected void onPostExecute(String onlineversion) {
            try {
                if (!TextUtils.isEmpty(onlineversion)) {
                    // Only a plain integer can be compared. For example "15" against an installed
                    // 14 shows the dialog, while text such as "1.2.3" throws
                    // NumberFormatException, which the catch below only logs.
                    int onlineVersionConverted = Integer.parseInt(onlineversion);

                    if (versionCode < onlineVersionConverted) {
                        forceUpdateDialog();
                    }
                } else {
                    Log.e(TAG, "incorrect result for new version");
                }
            } catch (Exception error) {
                Log.e(TAG, error.getMessage());
            }
        }
    }
}
