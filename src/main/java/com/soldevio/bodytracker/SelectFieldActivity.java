/*
 * Lets the user pick one tracked field of a category and returns its id and type to the calling
 * screen. onCreate reads the intent extras and unit preferences, builds the list with its wait,
 * empty and data panels, starts ads, shows the wait panel and starts a CursorLoader.
 * onLoadFinished copies the loaded rows into a MatrixCursor, adding derived rows for step and
 * weight fields, and gives it to the adapter. A row tap sets RESULT_OK and finishes. Banner and
 * interstitial ads run only when the screen is not marked unlimited and the preferences report an
 * ad period; the back interstitial also waits ten seconds after the latest onResume.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.adapter.FieldsDataAdapter;
import com.soldevio.bodytracker.helper.SimpleDividerItemDecoration;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.Date;

public class SelectFieldActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Single loader on this screen; the id only needs to be unique within this activity's
     * LoaderManager.
     */
    private static final int FIELDS_LOADER_ID = 1;

    private FieldsDataAdapter mFieldsDataAdapter;

    private RelativeLayout dataContainer;

    private RelativeLayout noneContainer;

    private FrameLayout waitContainer;

    private RecyclerView mRecyclerView;

    /**
     * Taken from the "category" extra (0 when absent); it scopes both the adapter and the loader's
     * selection arguments.
     */
    private int category;

    private int weightType;

    private int heightType;

    private int waterType;

    private int distanceType;

    private int capacityValue;

    private AdView adView;

    private AdRequest adRequest;

    /**
     * Null until an ad loads, and reset to null once that ad is shown, dismissed or fails to show,
     * so each loaded ad is shown at most once.
     */
    private InterstitialAd mInterstitialAdBack;

    /**
     * Timestamp in milliseconds, reset on every onResume, that starts the ten-second wait before
     * the back interstitial may appear.
     */
    private long openTime;

    /**
     * When true, the screen shows no ads at all, whatever the preferences say.
     */
    private boolean isLocalUnlimited;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        initExtraParams();
        initLayout();
        initAds();
        waitData();
        LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(adView != null){
            adView.resume();
        }
        // Restarts the ten-second timer, so returning to this screen delays the back interstitial
        // again.
        initOverParams();
    }

    @Override
    protected void onPause(){
        if(adView != null){
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        if(adView != null){
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayout(){
        return R.layout.activity_field_select;
    }

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    private void initExtraParams(){
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        category = getIntent().getIntExtra("category", 0);
        weightType = MainPreferences.getInstance(this).getWeightType();
        heightType = MainPreferences.getInstance(this).getHeightType();
        waterType = MainPreferences.getInstance(this).getWaterType();
        distanceType = MainPreferences.getInstance(this).getDistanceType();
        capacityValue = MainPreferences.getInstance(this).getCapacityValue();
    }

    private void initLayout(){
        MaterialToolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        dataContainer = findViewById(R.id.dataContainer);
        noneContainer = findViewById(R.id.noneContainer);
        waitContainer = findViewById(R.id.waitContainer);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this,
                R.drawable.line_divider_padding, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)));
        // category must already be set here, which is why initExtraParams runs before initLayout.
        mFieldsDataAdapter = new FieldsDataAdapter(this, category);
        mRecyclerView.setAdapter(mFieldsDataAdapter);
        mFieldsDataAdapter.setOnItemClickListener(new FieldsDataAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v, int id, int type, boolean isEnabled, boolean isSettings, int iconType, String title, String description) {
                // Derived rows share their parent field's id and differ only by type, so the
                // caller needs both extras to tell a field from its distance, calories or BMI row.
                Intent data = new Intent();
                data.putExtra("id", id);
                data.putExtra("type", type);
                setResult(RESULT_OK, data);
                finish();
                // Unlike the back path, this interstitial ignores the ten-second timer and only
                // needs an ad period and a loaded ad.
                if(isShowAdsInterstitialUpdate() && mInterstitialAdBack != null){
                    mInterstitialAdBack.show(SelectFieldActivity.this);
                }
            }
        });
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args){
        // The selection string is null, so how these three positional values (category, "0", "1")
        // filter rows is up to the provider behind ContractClass.Fields.CONTENT_URI.
        String[] selectionArgs = new String[]{""+ category, "0", "1"};
        return new CursorLoader(this,
                ContractClass.Fields.CONTENT_URI,
                null,
                null,
                selectionArgs,
                null
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data){
        if(data != null){
            // moveToFirst is also a precondition for updateAdapter, which reads from the current
            // position without rewinding.
            if(data.moveToFirst()){
                updateAdapter(data);
                showData();
            }else{
                noneData();
            }
        }else {
            noneData();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader){

    }

    private void updateAdapter(Cursor data){
        // The column names match the source cursor, so the adapter reads original and derived rows
        // the same way.
        MatrixCursor mergedCursor = new MatrixCursor (new String[]{"_id",
                "field_name", "field_description",
                "field_type", "field_removable",
                "field_archive", "field_order"});
        int colId = data.getColumnIndex("_id");
        int colTitle = data.getColumnIndex("field_name");
        int colDescription = data.getColumnIndex("field_description");
        int colType = data.getColumnIndex("field_type");
        int colUnRemovable = data.getColumnIndex("field_removable");
        int colArchive = data.getColumnIndex("field_archive");
        int colOrder = data.getColumnIndex("field_order");
        // For example, a steps field with both pedometer options on produces three rows: the
        // field, a distance row and a calories row. A weight field with BMI on produces two, and
        // any other field produces one.
        while (!data.isAfterLast()){
            mergedCursor.addRow(new Object[]{
                    data.getInt(colId),
                    data.getString(colTitle),
                    data.getString(colDescription),
                    data.getInt(colType),
                    data.getInt(colUnRemovable),
                    data.getInt(colArchive),
                    data.getInt(colOrder)
            });
            // Derived rows: distance and calories for the pedometer field, BMI for the weight field
            if(data.getInt(colType) == TrackerLab.UNITS_STEPS){
                // Each derived row copies id, description, removable, archive and order from its
                // parent and changes only the title and type.
                if(MainPreferences.getInstance(this).getPedometerDistance()){
                    mergedCursor.addRow(new Object[]{
                            data.getInt(colId),
                            getString(R.string.type_distance),
                            data.getString(colDescription),
                            TrackerLab.UNITS_STEPS_AUTO_DISTANCE,
                            data.getInt(colUnRemovable),
                            data.getInt(colArchive),
                            data.getInt(colOrder)
                    });
                }
                if(MainPreferences.getInstance(this).getPedometerCalories()){
                    mergedCursor.addRow(new Object[]{
                            data.getInt(colId),
                            getString(R.string.type_calories),
                            data.getString(colDescription),
                            TrackerLab.UNITS_STEPS_AUTO_CALORIES,
                            data.getInt(colUnRemovable),
                            data.getInt(colArchive),
                            data.getInt(colOrder)
                    });
                }
            }else if(data.getInt(colType) == TrackerLab.UNITS_WEIGHT){
                if(MainPreferences.getInstance(this).getWeightBmi()) {
                    mergedCursor.addRow(new Object[]{
                            data.getInt(colId),
                            getString(R.string.label_bmi),
                            data.getString(colDescription),
                            TrackerLab.UNITS_WEIGHT_AUTO_BMI,
                            data.getInt(colUnRemovable),
                            data.getInt(colArchive),
                            data.getInt(colOrder)
                    });
                }
            }
            // Without this step the loop would never reach isAfterLast and would not end.
            data.moveToNext();
        }
        // The single MatrixCursor is wrapped in a MergeCursor before it goes to the adapter.
        mFieldsDataAdapter.setCursor(new MergeCursor(new Cursor[] { mergedCursor }));
    }

    /**
     * Each of these three helpers leaves exactly one panel visible; INVISIBLE rather than GONE
     * keeps the hidden panels' layout space.
     */
    protected void waitData(){
        noneContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    private void showData(){
        noneContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.VISIBLE);
    }

    private void noneData(){
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    private void initAds(){
        if(isShowAds()) {
            // The banner unit is picked by indexing this array with MyApp.getCategoryResourceId(),
            // so the array needs an entry at that index.
            String[] bannerIds = getResources().getStringArray(R.array.ad_unit_ids);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            // adRequest is shared with the interstitial load, so initAdsInterstitialBack has to
            // run after this line.
            adRequest = new AdRequest.Builder().build();
            adView = new AdView(this);
            adView.setAdSize(getAdSize());
            // The banner must have its size and unit id before loadAd is called.
            adView.setAdUnitId(bannerIds[MyApp.getCategoryResourceId()]);
            RelativeLayout adLayout = findViewById(R.id.ad_panel);
            adLayout.addView(adView);
            adView.loadAd(adRequest);
            // Interstitials load only inside the same ads check, so without an ad period
            // mInterstitialAdBack stays null.
            initAdsInterstitialBack();
        }
    }

    /**
     * isShowAds and isShowAdsInterstitialUpdate apply the same two conditions.
     */
    private boolean isShowAds(){
        return !isLocalUnlimited
                && MainPreferences.getInstance(this).isAdsPeriod();
    }

    /**
     * Same as the other ad checks, plus the ten-second timer.
     */
    private boolean isShowAdsInterstitialBack(){
        return !isLocalUnlimited
                && MainPreferences.getInstance(this).isAdsPeriod()
                && isOverOpenTime();
    }

    private boolean isShowAdsInterstitialUpdate(){
        return !isLocalUnlimited
                && MainPreferences.getInstance(this).isAdsPeriod();
    }

    private void initOverParams(){
        openTime = (new Date()).getTime();
    }

    private boolean isOverOpenTime(){
        // 10000 ms is ten seconds; for example, back pressed 9.5 s after onResume gives false and
        // a normal back, while 10 s or more allows the interstitial.
        return (new Date()).getTime() - openTime >= 10000L;
    }

    private void initAdsInterstitialBack(){
        String[] interstitialIds = getResources().getStringArray(R.array.ad_interstitial_ids);
        // The interstitial unit is picked by the same category index as the banner.
        InterstitialAd.load(this,
                interstitialIds[MyApp.getCategoryResourceId()],
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // With no ad, both onBackPressed and the item click fall back to their
                        // plain behavior.
                        mInterstitialAdBack = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAdBack = interstitialAd;
                        mInterstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The field is cleared first, so the onBackPressed call that
                                // follows finds no ad and takes the plain super.onBackPressed
                                // path, leaving the screen after the ad closes.
                                mInterstitialAdBack = null;
                                onBackPressed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                mInterstitialAdBack = null;
                                // Same path as dismissal: the user's back press still completes
                                // even though the ad could not appear.
                                onBackPressed();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Clearing on show stops a second back press during the ad from
                                // showing the same ad again.
                                mInterstitialAdBack = null;
                            }
                        });
                    }
        });
    }

    @Override
    public void onBackPressed() {
        // When the interstitial is allowed and loaded, the real back is deferred to the ad
        // callbacks above. Otherwise the screen goes back at once.
        if (isShowAdsInterstitialBack()) {
            if (mInterstitialAdBack != null) {
                mInterstitialAdBack.show(this);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

}
