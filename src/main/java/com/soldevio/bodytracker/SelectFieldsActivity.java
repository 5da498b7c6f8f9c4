/*
 * Lets the user pick field ids for one category and returns them to the caller as the "id"
 * string-list extra. onCreate reads the intent extras, builds the list and its adapter, starts
 * ads, shows the wait panel and starts a cursor loader. When the load finishes, the cursor goes to
 * the adapter either as it is or, when "type" is set, expanded with derived rows, and one of three
 * panels is shown. The ids list is changed by the item click listener and checked by the done
 * button before the result is sent. An interstitial ad is shown after finishing via the done
 * button, or on back only once 10 seconds have passed since the last resume.
 */
package com.soldevio.bodytracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.adapter.FieldsSelectAdapter;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;

public class SelectFieldsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The same id is used by initLoader and restartLoader, so a restart replaces this loader's
     * query instead of adding a second one.
     */
    private static final int FIELDS_LOADER_ID = 1;

    private RecyclerView mRecyclerView;
    private RelativeLayout dataContainer, noneContainer;
    private FrameLayout waitContainer;
    private FieldsSelectAdapter mFieldsSelectAdapter;
    private FloatingActionButton fab;
    /**
     * Selected field ids; initExtraParams ensures it is never null, the click listener edits it
     * and sendActivityResult returns it.
     */
    private ArrayList<String> ids;

    /**
     * isLocalUnlimited removes the 10-field cap and turns off ads, and together with a false
     * isOverParams selects the two-argument query; isAutoParameters makes onLoadFinished expand
     * the cursor through updateAdapter.
     */
    private boolean isLocalUnlimited, isAutoParameters, isOverParams;
    private int appCategory, sectionCategory;

    private AdView adView;
    private AdRequest adRequest;

    private InterstitialAd mInterstitialAdBack;

    /**
     * Wall-clock millis of the last onResume, compared by isOverOpenTime against a 10000 ms
     * window.
     */
    private long openTime;

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_fields_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read first: initLayout needs sectionCategory and ids for the adapter, and
        // initAds reads isLocalUnlimited.
        initExtraParams();

        initLayout();

        initAds();

        // Needs the containers found in initLayout; the loader result later swaps this wait panel
        // for the data or none panel.
        waitData();

        LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Resetting on every resume means returning from another screen restarts the 10-second
        // window before a back press can show an ad.
        initOverParams();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    private void initExtraParams() {
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);

        appCategory = MyApp.getCategoryType();

        // Falls back to the app-wide category when the caller passed none.
        sectionCategory = getIntent().getIntExtra("category", appCategory);

        isAutoParameters = getIntent().getBooleanExtra("type", false);
        isOverParams = getIntent().getBooleanExtra("flag", false);

        // now you have the values you passed from the first Activity
        ids = new ArrayList<>();

        // Replaces the empty list created just above; it is null when the caller sent no "id"
        // extra, which the check below handles.
        ids = getIntent().getStringArrayListExtra("id");

        if (ids == null) {
            ids = new ArrayList<>();
        }
    }

    private void initLayout() {
        // Setup the toolbar
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        dataContainer = findViewById(R.id.dataContainer);
        noneContainer = findViewById(R.id.noneContainer);
        waitContainer = findViewById(R.id.waitContainer);

        // Get a handle to the RecyclerView.
        mRecyclerView = findViewById(R.id.recyclerView);
        // Give the RecyclerView a default layout manager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Add item decoration
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this,
                R.drawable.line_divider_padding,
                getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)));

        // Create an adapter and connect it with the RecyclerView.
        mFieldsSelectAdapter = new FieldsSelectAdapter(this, sectionCategory, ids);
        mRecyclerView.setAdapter(mFieldsSelectAdapter);

        // Keeps ids free of duplicates: an id is added only if absent and removed only if present,
        // so repeated clicks are harmless.
        mFieldsSelectAdapter.setOnItemClickListener(new FieldsSelectAdapter.ClickListener() {
            @Override
            public void onItemClick(boolean selected, String id) {
                if (selected) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                } else {
                    if (ids.contains(id)) {
                        ids.remove(id);
                    }
                }
            }
        });

        fab = findViewById(R.id.fab_done);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // at least one field, at most 10 unless unlimited
                if (ids.size() < 1 ||
                        !isLocalUnlimited && ids.size() > 10) {
                    // For example, with 11 ids and no unlimited flag, or with 0 ids in any case,
                    // this toast is shown and the activity stays open.
                    Toast.makeText(SelectFieldsActivity.this,
                            getString(R.string.correct_fields),
                            Toast.LENGTH_LONG).show();
                } else {
                    sendActivityResult();
                }
            }
        });
    }

    /**
     * The result is set and finish requested before the interstitial is shown; that ad's dismiss
     * callback calls onBackPressed, which then finds no ad and falls through.
     */
    private void sendActivityResult() {
        Intent resultIntent = new Intent();

        resultIntent.putStringArrayListExtra("id", ids);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();

        if (isShowAdsInterstitialUpdate() && mInterstitialAdBack != null) {
            mInterstitialAdBack.show(this);
        }
    }

    /**
     * Shows the wait panel and reruns the query under the same loader id, so onLoadFinished runs
     * again with fresh data.
     */
    private void restartLoader() {
        waitData();

        LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

        Loader<Cursor> loader = null;

        // Both queries pass a null selection and put the category only in the selection args, once
        // or twice; for category 3 that is {"3","3"} versus {"3"}, and the provider behind the URI
        // decides how they are used.
        if (!isOverParams && isLocalUnlimited) {
            loader = new CursorLoader(this,
                    ContractClass.Fields.CONTENT_URI,
                    null, null,
                    new String[]{sectionCategory + "", sectionCategory + ""},
                    null);
        } else {
            loader = new CursorLoader(this,
                    ContractClass.Fields.CONTENT_URI,
                    null, null,
                    new String[]{sectionCategory + ""},
                    null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {

        if (cursor != null) {
            // moveToFirst leaves the cursor on row 0, which updateAdapter relies on because it
            // loops from the current position; an empty result shows the none panel.
            if (cursor.moveToFirst()) {

                if (isAutoParameters) {
                    // adapt cursor
                    updateAdapter(cursor);

                } else {
                    mFieldsSelectAdapter.setCursor(cursor);
                }
                showData();

            } else {
                errorData();
            }
        } else {
            errorData();
        }
    }

    /**
     * Copies every row into a MatrixCursor with the same eight columns and, right after a weight
     * or steps row, inserts derived rows that keep the source id, description, flags, order and
     * category but replace the name and type. For example, one weight row with BMI enabled plus
     * one steps row with distance and calories enabled gives 2 + 3 = 5 rows.
     */
    private void updateAdapter(Cursor cursor) {

        // The column names
        String[] columnNames = {
                "_id",
                "field_name",
                "field_description",
                "field_type",
                "field_removable",
                "field_archive",
                "field_order",
                "field_category"
        };

        // Copies the rows and adds derived rows for BMI and pedometer fields
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);

        int idIndex = cursor.getColumnIndex("_id");
        int nameIndex = cursor.getColumnIndex("field_name");
        int descriptionIndex = cursor.getColumnIndex("field_description");
        int typeIndex = cursor.getColumnIndex("field_type");
        int removableIndex = cursor.getColumnIndex("field_removable");
        int archiveIndex = cursor.getColumnIndex("field_archive");
        int orderIndex = cursor.getColumnIndex("field_order");
        int categoryIndex = cursor.getColumnIndex("field_category");

        // iterate all rows
        while (!cursor.isAfterLast()) {
            matrixCursor.addRow(new Object[]  {
                    cursor.getInt(idIndex),
                    cursor.getString(nameIndex),
                    cursor.getString(descriptionIndex),
                    cursor.getInt(typeIndex),
                    cursor.getInt(removableIndex),
                    cursor.getInt(archiveIndex),
                    cursor.getInt(orderIndex),
                    cursor.getInt(categoryIndex),
            });

            // Any other type gets only the copied row.
            switch (cursor.getInt(typeIndex)) {
                case TrackerLab.UNITS_WEIGHT:
                    if (MainPreferences.getInstance(this).getWeightBmi()) {
                        matrixCursor.addRow(new Object[]  {
                                cursor.getInt(idIndex),
                                getString(R.string.label_bmi),
                                cursor.getString(descriptionIndex),
                                TrackerLab.UNITS_WEIGHT_AUTO_BMI,
                                cursor.getInt(removableIndex),
                                cursor.getInt(archiveIndex),
                                cursor.getInt(orderIndex),
                                cursor.getInt(categoryIndex),
                        });
                    }
                    break;

                case TrackerLab.UNITS_STEPS:
                    if (MainPreferences.getInstance(this).getPedometerDistance()) {
                        matrixCursor.addRow(new Object[]  {
                                cursor.getInt(idIndex),
                                getString(R.string.type_distance),
                                cursor.getString(descriptionIndex),
                                TrackerLab.UNITS_STEPS_AUTO_DISTANCE,
                                cursor.getInt(removableIndex),
                                cursor.getInt(archiveIndex),
                                cursor.getInt(orderIndex),
                                cursor.getInt(categoryIndex),
                        });
                    }

                    if (MainPreferences.getInstance(this).getPedometerCalories()) {
                        matrixCursor.addRow(new Object[]  {
                                cursor.getInt(idIndex),
                                getString(R.string.type_calories),
                                cursor.getString(descriptionIndex),
                                TrackerLab.UNITS_STEPS_AUTO_CALORIES,
                                cursor.getInt(removableIndex),
                                cursor.getInt(archiveIndex),
                                cursor.getInt(orderIndex),
                                cursor.getInt(categoryIndex),
                        });
                    }
                    break;
            }

            // move cursor
            cursor.moveToNext();
        }

        // Wraps the single MatrixCursor in a MergeCursor before handing it to the adapter in place
        // of the loader's cursor.
        mFieldsSelectAdapter.setCursor(new MergeCursor(new Cursor[]{matrixCursor}));
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Each of the three panel methods shows exactly one of wait, data or none and hides the other
     * two.
     */
    protected void waitData() {
        noneContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    private void showData() {
        noneContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.VISIBLE);
    }

    private void errorData() {
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Banner and interstitial are set up only when isShowAds holds; both unit ids are picked from
     * resource arrays by MyApp.getCategoryResourceId().
     */
    private void initAds() {
        if (isShowAds()) {
            String[] bannerIds = getResources().getStringArray(R.array.ad_unit_ids);

            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                }
            });

            // This request is reused by initAdsInterstitialBack, so that call must stay after this
            // assignment.
            adRequest = new AdRequest.Builder().build();

            adView = new AdView(this);

            adView.setAdSize(getAdSize());

            adView.setAdUnitId(bannerIds[MyApp.getCategoryResourceId()]);

            ((RelativeLayout) findViewById(R.id.ad_panel)).addView(adView);

            adView.loadAd(adRequest);

            initAdsInterstitialBack();
        }
    }

    private boolean isShowAds() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    /**
     * Same as the other ad checks but also requires 10 seconds since the last resume, so a quick
     * back press leaves without an ad.
     */
    private boolean isShowAdsInterstitialBack() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod() && isOverOpenTime();
    }

    /**
     * Unlike the back check, this has no time condition, so the ad after the done button can
     * appear right after opening.
     */
    private boolean isShowAdsInterstitialUpdate() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    private void initOverParams() {
        // work with time long
        openTime = new Date().getTime();
    }

    /**
     * For example, resumed at time t and back pressed at t + 9999 ms gives false; at t + 10000 ms
     * it gives true.
     */
    private boolean isOverOpenTime() {
        // work with time long
        return new Date().getTime() - openTime >= 10000L;
    }

    private void initAdsInterstitialBack() {
        String[] interstitialIds = getResources().getStringArray(R.array.ad_interstitial_ids);

        InterstitialAd.load(this, interstitialIds[MyApp.getCategoryResourceId()],
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        // Stored only on a successful load; every callback below clears it, so one
                        // loaded ad is shown at most once.
                        mInterstitialAdBack = interstitialAd;
                        mInterstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mInterstitialAdBack = null;

                                // With the ad field already null, this call goes to
                                // super.onBackPressed and actually leaves the screen.
                                onBackPressed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                mInterstitialAdBack = null;

                                onBackPressed();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared on show so a back press while the ad is on screen does
                                // not try to show it again.
                                mInterstitialAdBack = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        mInterstitialAdBack = null;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // When an ad is shown here the screen is not left yet; leaving happens in the ad's dismiss
        // or failure callback.
        if (isShowAdsInterstitialBack() && mInterstitialAdBack != null) {
            mInterstitialAdBack.show(this);
        } else {
            super.onBackPressed();
        }
    }

}
