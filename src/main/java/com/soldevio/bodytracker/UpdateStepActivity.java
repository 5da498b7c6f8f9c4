/*
 * Shows the pedometer step count for one date and lets the user switch the step service on or off.
 * On creation it reads intent extras and preferences, builds the views, sets up ads, shows the
 * wait panel and starts a CursorLoader. The loader's result goes through onLoadFinished into
 * showData, which fills the step, distance and calorie fields. The play/pause button starts or
 * stops StepService, and the bound service reference (mService) is shared with the sensitivity
 * slider and the reset dialog. Leaving the screen may first show an interstitial, gated by
 * isUpdate and the time since onResume, and always first dismisses a running tutorial.
 */
package com.soldevio.bodytracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soldevio.bodytracker.accelerometer.StepService;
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The activity is its own LoaderCallbacks, so every callback for the single loader id lands in
 * onCreateLoader, onLoadFinished and onLoaderReset below.
 */
public class UpdateStepActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The only loader id, used by both initLoader and restartLoader. LoaderManager keys loaders by
     * id, so a restart replaces the earlier loader instead of adding a second one.
     */
    private static final int FIELDS_LOADER_ID = 1;

    private Toolbar toolBar;
    /**
     * waitData, errorData and showData each make exactly one of these three containers VISIBLE and
     * the other two INVISIBLE.
     */
    private FrameLayout waitContainer;
    private RelativeLayout dataContainer;
    private RelativeLayout noneContainer;

    private FloatingActionButton fab;

    private TextView viewStep;
    private TextView viewDistance;
    private TextView viewDistanceUnits;
    private TextView viewCalories;
    private TextView viewSensitivity;

    private LinearLayout layoutDistance;
    private LinearLayout layoutCalories;

    private LinearLayout layoutSettings;
    private MaterialButton btnSettings;

    private AlertDialog deleteDialog;

    /**
     * Date string from the "date" intent extra, used as a selection argument for both the query
     * and the delete. It is null when the extra is absent, and `date + ""` in onCreateLoader then
     * turns it into the text "null".
     */
    private String date;

    /**
     * Starts false and is set to true by updateStep and deleteData. Once true, the back
     * interstitial no longer waits for the ten-second open time.
     */
    private boolean isUpdate;
    /**
     * From the "is_unlimited" extra, defaulting to false. When true, both ad checks return false,
     * so no banner or interstitial is created.
     */
    private boolean isLocalUnlimited;

    private DecimalFormat integerFormat;
    private DecimalFormat extraFormat;

    /**
     * Step count read by onLoadFinished, or 0 when the cursor has no rows.
     */
    private int stepNumber;
    /**
     * These three flags are read from preferences only in initExtraParams. A change made elsewhere
     * takes effect here only after the activity is created again.
     */
    private boolean stepDistance;
    private boolean stepCalories;
    private int distanceType;

    /**
     * Profile values passed to TrackerLab for the distance and calorie figures in showData.
     */
    private float stepValue;
    private float heightValue;
    private boolean genderValue;

    /**
     * A single request, built in initAds and reused for both the banner and the interstitial load.
     * It stays null when ads are off.
     */
    private AdRequest adRequest;
    private AdView adView;

    /**
     * Wall-clock milliseconds recorded on every onResume. isOverOpenTime measures from this value,
     * so returning to the screen restarts the ten-second count.
     */
    private long openTime;

    // Interstitial back
    private InterstitialAd mInterstitialAdBack;

    // Tutorial view
    private ArrayList<MaterialShowcaseView> mHelpViews;
    /**
     * Counts tutorial items dismissed in the current sequence. When it reaches the list size, the
     * list is cleared so back presses take the normal path.
     */
    private int mHelpDismissed;

    // Pedometer service
    private StepService mService;
    /**
     * Keeps mService in step with the binding. Callers check for null because mService is only set
     * after an asynchronous connect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes the binder comes from StepService, which holds because only
            // StepService intents are bound with this connection.
            StepService.StepBinder stepBinder = (StepService.StepBinder) binder;
            mService = stepBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away unexpectedly. Clearing the field stops
            // the slider and the reset dialog from calling a dead service.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. initLayout uses integerFormat and the distance and calorie flags set by
        // initExtraParams, and waitData needs the containers that initLayout finds.
        super.onCreate(savedInstanceState);
        initExtraParams();
        initLayout();
        initAds();
        waitData();
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and delivers its last result instead of querying again.
        LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Restarts the open-time clock that isShowAdsInterstitialBack checks.
        initOverParams();
    }

    @Override
    protected void onPause() {
        // The service is only unbound while it is running, and unbindStepService also swallows the
        // error raised for a connection that is not bound.
        if (MainActivity.isServiceRunning(this, StepService.class)) {
            unbindStepService();
        }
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

    @Override
    protected int getActivityType() {
        return 1;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_update_step;
    }

    private void initExtraParams() {
        isUpdate = false;
        // A missing extra falls back to false, which means ads may be shown.
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        date = getIntent().getStringExtra("date");

        // Forcing '.' as the decimal separator keeps the output the same in every locale. Neither
        // pattern has a grouping separator, and DecimalFormat rounds HALF_EVEN by default:
        // integerFormat turns 1234.6 into "1235" and 2.5 into "2", and extraFormat turns 1.23456
        // into "1.235" and 3.0 into "3".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        integerFormat = new DecimalFormat("########0");
        integerFormat.setDecimalFormatSymbols(symbols);
        extraFormat = new DecimalFormat("########0.###");
        extraFormat.setDecimalFormatSymbols(symbols);

        stepValue = MainPreferences.getInstance(this).getStepValue();
        heightValue = MainPreferences.getInstance(this).getHeightValue();
        genderValue = MainPreferences.getInstance(this).getSex();
        stepDistance = MainPreferences.getInstance(this).getPedometerDistance();
        stepCalories = MainPreferences.getInstance(this).getPedometerCalories();

        distanceType = MainPreferences.getInstance(this).getDistanceType();
    }

    private void initLayout() {
        // Tool bar
        toolBar = findViewById(R.id.toolbar);
        Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolBar);
        // After setSupportActionBar the support action bar wraps toolBar, so it is non-null here.
        getSupportActionBar().setHomeAsUpIndicator(icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The built-in title is blanked because the on/off state is written to toolBarTitle
        // instead.
        getSupportActionBar().setTitle("");
        // The arrow is routed through onBackPressed, so it also dismisses the tutorial and may
        // show the interstitial, just like the hardware back key.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

        dataContainer = findViewById(R.id.dataContainer);
        noneContainer = findViewById(R.id.noneContainer);
        waitContainer = findViewById(R.id.waitContainer);

        viewStep = findViewById(R.id.viewStep);
        viewStep.setTypeface(fontLight);
        viewDistance = findViewById(R.id.viewDistance);
        viewDistance.setTypeface(fontLight);
        viewDistanceUnits = findViewById(R.id.viewDistanceUnits);
        viewDistanceUnits.setTypeface(fontLight);
        viewCalories = findViewById(R.id.viewCalories);
        viewCalories.setTypeface(fontLight);
        TextView viewCaloriesUnits = findViewById(R.id.viewCaloriesUnits);
        viewCaloriesUnits.setTypeface(fontLight);

        TextView viewPercents = findViewById(R.id.viewPercents);
        viewPercents.setTypeface(fontLight);
        viewSensitivity = findViewById(R.id.viewSensitivity);
        viewSensitivity.setTypeface(fontLight);
        viewSensitivity.setText(integerFormat.format(
                TrackerLab.sensitivityToPercent(MainPreferences.getInstance(this).getSensitivityValue())));

        SeekBar bar = findViewById(R.id.seekBar);
        // The slider works in percent from 0 to 100. setProgress runs before the listener is
        // attached, so loading the initial value does not write the preference back.
        bar.setMax(100);
        bar.setProgress(TrackerLab.sensitivityToPercent(
                MainPreferences.getInstance(this).getSensitivityValue()));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so every progress change, whether dragged or set in code,
                // is turned back into a sensitivity value and saved. The label shows the raw
                // percent, for example 42 shows "42".
                float result = TrackerLab.percentToSensitivity(progress);
                MainPreferences.getInstance(UpdateStepActivity.this).setSensitivityValue(result);
                viewSensitivity.setText(integerFormat.format(progress));
                // A bound service is told to reload its settings at once. Without a binding only
                // the preference changes here.
                if (mService != null) {
                    mService.reloadSettings();
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        SwitchCompat swDisplay = findViewById(R.id.switchDisplay);
        swDisplay.setTypeface(fontBold);
        // The switch is set before its listener is attached, so restoring the saved state does not
        // fire a save. Each later toggle is written straight to preferences.
        swDisplay.setChecked(MainPreferences.getInstance(this).getWakeAggressively());
        swDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                MainPreferences.getInstance(UpdateStepActivity.this).setWakeAggressively(value);
            }
        });

        layoutDistance = findViewById(R.id.stepDistance);
        // Hidden sections stay hidden, and showData also skips computing values for them.
        if (!stepDistance) {
            layoutDistance.setVisibility(View.GONE);
        }
        layoutCalories = findViewById(R.id.stepCalories);
        if (!stepCalories) {
            layoutCalories.setVisibility(View.GONE);
        }

        layoutSettings = findViewById(R.id.stepSettings);
        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setTypeface(fontBold);
        // Whether the settings panel is open is a saved preference, so it survives leaving and
        // reopening the screen.
        if (MainPreferences.getInstance(this).getStepSettingsEnable()) {
            btnSettings.setText(R.string.button_settings_hide);
            layoutSettings.setVisibility(View.VISIBLE);
        } else {
            btnSettings.setText(R.string.button_settings_show);
            layoutSettings.setVisibility(View.GONE);
        }
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The saved preference, not the view's current visibility, decides which way the
                // toggle goes.
                if (MainPreferences.getInstance(UpdateStepActivity.this).getStepSettingsEnable()) {
                    layoutSettings.setVisibility(View.GONE);
                    MainPreferences.getInstance(UpdateStepActivity.this).setStepSettingsEnable(false);
                    btnSettings.setText(R.string.button_settings_show);
                } else {
                    layoutSettings.setVisibility(View.VISIBLE);
                    MainPreferences.getInstance(UpdateStepActivity.this).setStepSettingsEnable(true);
                    btnSettings.setText(R.string.button_settings_hide);
                }
            }
        });

        ((TextView)findViewById(R.id.txtStep)).setTypeface(fontBold);
        ((TextView)findViewById(R.id.txtDistance)).setTypeface(fontBold);
        ((TextView)findViewById(R.id.txtCalories)).setTypeface(fontBold);
        ((TextView)findViewById(R.id.txtSensitivity)).setTypeface(fontBold);
        ((TextView)findViewById(R.id.txtSensitivityHint)).setTypeface(fontLight);
        ((TextView)findViewById(R.id.txtDisplayHint)).setTypeface(fontLight);

        fab = findViewById(R.id.fab_play);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                updateStep();
            }
        });

        // When the pedometer preference is on, the service is started only if it is not already
        // running, but it is always bound so mService becomes available. The title and the button
        // icon reflect the saved state.
        if (MainPreferences.getInstance(this).getPedometerEnable()) {
            if (!MainActivity.isServiceRunning(this, StepService.class)) {
                startStepService();
            }
            bindStepService();
            toolBarTitle.setText(R.string.pedometer_on);
            fab.setImageResource(R.drawable.ic_pause_white_24dp);
        } else {
            toolBarTitle.setText(R.string.pedometer_off);
            fab.setImageResource(R.drawable.ic_play_white_24dp);
        }

        // The reset dialog is built once here and reused by showDeleteDialog.
        createDeleteDialog();
    }

    private void createDeleteDialog() {
        // Inflating with a null parent means the root's layout params are not applied, since the
        // view is handed to the dialog builder.
        View noteView = getLayoutInflater().inflate(R.layout.alert_dialog, null);

        TextView textTitle = noteView.findViewById(R.id.text_title);
        textTitle.setText(R.string.reset_data_title);
        textTitle.setTypeface(fontBold);

        TextView textMessage = noteView.findViewById(R.id.text_message);
        textMessage.setText(R.string.reset_data_message);
        textMessage.setTypeface(fontLight);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(noteView);
        // The button listeners below read deleteDialog when clicked, so the dialog must exist
        // before any click. It is created before they are wired up.
        deleteDialog = builder.create();

        MaterialButton btnCancel = noteView.findViewById(R.id.btn_1);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setTypeface(fontBold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        MaterialButton btnOk = noteView.findViewById(R.id.btn_2);
        btnOk.setText(android.R.string.ok);
        btnOk.setTypeface(fontBold);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The dialog is dismissed first, then the rows are removed.
                deleteDialog.dismiss();
                deleteData();
            }
        });
    }

    private void showDeleteDialog() {
        // The guard keeps a second menu tap from showing the dialog again while it is already on
        // screen.
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    private void deleteData() {
        // Removes every row whose date equals this screen's date and whose field_category is "4".
        // A null date makes the selection argument null.
        getContentResolver().delete(
                ContractClass.Values.CONTENT_URI,
                "date == ? AND field_category == ?",
                new String[]{date, "4"});

        if (mService != null) {
            // A bound service also has its counters reset through resetValues(0). Without a
            // binding only the stored rows are removed.
            mService.resetValues(0);
        }
        // Counts as a change, so leaving the screen may show the interstitial.
        isUpdate = true;
    }

    private void updateStep() {
        // The saved preference decides the direction. In both branches the service is started or
        // stopped before the preference is written, and the icon is then swapped to match.
        if (MainPreferences.getInstance(this).getPedometerEnable()) {
            toolBarTitle.setText(R.string.pedometer_off);
            Toast.makeText(
                    this,
                    getString(R.string.pedometer_off),
                    Toast.LENGTH_LONG).show();
            // Unbinding comes before stopping, and stopStepService only acts while a binder
            // reference is held.
            if (MainActivity.isServiceRunning(this, StepService.class)) {
                unbindStepService();
                stopStepService();
            }
            MainPreferences.getInstance(this).setPedometerEnable(false);
            fab.setImageResource(R.drawable.ic_play_white_24dp);
        } else {
            toolBarTitle.setText(R.string.pedometer_on);
            Toast.makeText(
                    this,
                    getString(R.string.pedometer_on),
                    Toast.LENGTH_LONG).show();
            // Starting only when not running avoids a second start command. Binding still happens
            // every time so mService is refreshed.
            if (!MainActivity.isServiceRunning(this, StepService.class)) {
                startStepService();
            }
            bindStepService();
            MainPreferences.getInstance(this).setPedometerEnable(true);
            fab.setImageResource(R.drawable.ic_pause_white_24dp);
        }
        // Every toggle counts as a change for the back interstitial.
        isUpdate = true;
    }

    /**
     * Shows the wait panel, then asks LoaderManager to drop the current loader and query again.
     */
    private void restartLoader() {
        waitData();
        LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    private void startStepService() {
        // API 26 and above use startForegroundService, and older versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, StepService.class));
        } else {
            startService(new Intent(this, StepService.class));
        }
    }

    private void bindStepService() {
        // BIND_AUTO_CREATE creates the service if it does not exist yet. BIND_DEBUG_UNBIND makes
        // the system keep call stacks of unbind calls for debugging.
        bindService(new Intent(this, StepService.class), mConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
    }

    private void unbindStepService() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // that case is caught and ignored.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            // Service was not registered.
        }
    }

    private void stopStepService() {
        // Stops the service only while a binder reference is held.
        if (mService != null) {
            stopService(new Intent(this, StepService.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, not only delete. The home arrow is handled by the toolbar's
        // navigation listener.
        switch (item.getItemId()) {
            case R.id.action_menu_delete:
                showDeleteDialog();
                return true;
        }
        return true;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Queries all columns with no sort order and no selection string. The selection arguments
        // are the date and "14".
        return new CursorLoader(
                this,
                ContractClass.Values.CONTENT_URI,
                null,
                null,
                new String[] {date + "", "14"},
                null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A null cursor shows the "none" panel. An empty cursor counts as zero steps. Otherwise
        // field_value from the first row is used, and any further rows are ignored.
        if (data != null) {
            if (data.moveToFirst()) {
                stepNumber = data.getInt(data.getColumnIndex("field_value"));
            } else {
                stepNumber = 0;
            }
            showData();
        } else {
            errorData();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) { }

    /**
     * Shows the wait panel and hides the data and "none" panels until onLoadFinished chooses one.
     */
    protected void waitData() {
        noneContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    private void errorData() {
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    private void showData() {
        // For example, 1234 steps displays as "1234".
        viewStep.setText(integerFormat.format(stepNumber));

        if (stepDistance) {
            // Distance comes from TrackerLab using the step count and step value. When the
            // distance type is DISTANCE_TYPE_MILE it is passed through kmToMile and labelled with
            // the mile string; otherwise it is labelled km. extraFormat shows up to three
            // decimals.
            float distance = TrackerLab.getDistance(stepNumber, stepValue);
            if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                distance = TrackerLab.kmToMile(distance);
                viewDistanceUnits.setText(R.string.mile);
            } else {
                viewDistanceUnits.setText(R.string.km);
            }
            viewDistance.setText(extraFormat.format(distance));
        }

        if (stepCalories) {
            // Calories depend on steps, step value, height and gender, and are rounded to a whole
            // number by integerFormat.
            viewCalories.setText(integerFormat.format(TrackerLab.getCalories(
                    stepNumber, stepValue, heightValue, genderValue)));
        }

        noneContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        // The data panel appears only after its fields are filled, so stale or empty text never
        // shows.
        dataContainer.setVisibility(View.VISIBLE);

        // Display tutorial, first launch app
        if (MainPreferences.getInstance(this).getIsStepFieldsTutorial()) {
            // The flag is cleared before the tutorial starts, so the tutorial runs at most once
            // even if the screen is left partway through. It is posted 500 ms later on the main
            // thread, after the data panel is made visible.
            Handler hld = new Handler(Looper.getMainLooper());
            hld.postDelayed(new Runnable() {
                @Override public void run() {
                    MainPreferences.getInstance(UpdateStepActivity.this).setIsStepFieldsTutorial(false);
                    showTutorial();
                }
            }, 500);
        }
    }

    @Override
    public void onBackPressed() {
        // While no tutorial is active, back shows the interstitial if it is allowed and loaded;
        // otherwise it leaves normally. While a tutorial is active, back only removes the tutorial
        // and stays on the screen.
        if (mHelpViews == null || mHelpViews.size() <= 0) {
            if (isShowAdsInterstitialBack() && mInterstitialAdBack != null) {
                mInterstitialAdBack.show(this);
            } else {
                super.onBackPressed();
            }
        } else {
            if (TrackerLab.canLoopList(mHelpViews)) {
                for (int i = 0; i < mHelpViews.size(); i++) {
                    MaterialShowcaseView singleHelp = mHelpViews.get(i);
                    if (singleHelp != null) {
                        // Each showcase view is removed from the window one by one, skipping null
                        // entries.
                        singleHelp.removeFromWindow();
                    }
                }
            }
            new MaterialShowcaseView(this);
            MaterialShowcaseView.resetAll(UpdateStepActivity.this);
            // Emptying the list makes the next back press take the leave-or-interstitial path.
            mHelpViews.clear();
        }
    }

    private void showTutorial() {
        int titleColor = ContextCompat.getColor(this, R.color.color_text_title);
        int maskColor = ContextCompat.getColor(this, R.color.show_case_background_color);

        // A new list marks the tutorial as active for onBackPressed.
        mHelpViews = new ArrayList<>();

        // The first item points at the play/pause button.
        MaterialShowcaseView stepFieldsHelp = new MaterialShowcaseView.Builder(this)
                .setTarget(fab)
                .setTitleText(getString(R.string.tutorial_step_done_title))
                .setTitleTextColor(titleColor)
                .setContentText(getString(R.string.tutorial_step_done_description))
                .setContentTextColor(titleColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(titleColor)
                .setMaskColour(maskColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .setShapePadding(50)
                .build();
        mHelpViews.add(stepFieldsHelp);

        // First tool bar icon position
        if (toolBar.getChildAt(1) != null) {
            MaterialShowcaseView stepEditHelp = new MaterialShowcaseView.Builder(this)
                    .setTarget(toolBar.getChildAt(1))
                    .setTitleText(getString(R.string.tutorial_step_fields_title))
                    .setTitleTextColor(titleColor)
                    .setContentText(getString(R.string.tutorial_step_fields_description))
                    .setContentTextColor(titleColor)
                    .setDismissText(getString(R.string.tutorial_got_it))
                    .setDismissTextColor(titleColor)
                    .setMaskColour(maskColor)
                    .setDismissOnTouch(true)
                    .setFadeDuration(500)
                    .useFadeAnimation()
                    .setShapePadding(20)
                    .build();
            mHelpViews.add(stepEditHelp);
        }

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        mHelpDismissed = 0;
        // Each dismissal increments the counter. After the last item it clears the list, so back
        // no longer treats the tutorial as running.
        sequence.setOnItemDismissedListener(
                new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                mHelpDismissed++;
                if (mHelpDismissed == mHelpViews.size()) {
                    mHelpViews.clear();
                }
            }
        });

        // One params object for the title and dismiss text and one for the content are shared by
        // every item. They add 16 dp and 48 dp of bottom margin.
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTitle.setMargins(0, 0, 0, TrackerLab.dpToPx(16, this));

        LinearLayout.LayoutParams paramsContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsContent.setMargins(0, 0, 0, TrackerLab.dpToPx(48, this));

        for (MaterialShowcaseView viewHelp : mHelpViews) {
            TextView viewContent = viewHelp.findViewById(R.id.tv_content);
            viewContent.setTypeface(fontLight);
            viewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            viewContent.setLayoutParams(paramsContent);
            viewContent.setAlpha(1.0f);

            TextView viewTitle = viewHelp.findViewById(R.id.tv_title);
            // A title with empty text is hidden, so it takes up no space above the content.
            if (viewTitle.getText().equals("")) {
                viewTitle.setVisibility(View.GONE);
            } else {
                viewTitle.setTypeface(fontBlack);
                viewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                viewTitle.setLayoutParams(paramsTitle);
            }

            TextView viewDismiss = viewHelp.findViewById(R.id.tv_dismiss);
            viewDismiss.setTypeface(fontBlack);
            viewDismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            viewDismiss.setAllCaps(true);
            viewDismiss.setLayoutParams(paramsTitle);

            // The dismiss and skip labels are hidden, so items close through setDismissOnTouch
            // instead.
            viewHelp.findViewById(R.id.tv_dismiss).setVisibility(View.GONE);
            viewHelp.findViewById(R.id.tv_skip).setVisibility(View.GONE);
            viewHelp.findViewById(R.id.content_box).bringToFront();

            sequence.addSequenceItem(viewHelp);
        }

        // Items play in the order they were added: the button first, then the toolbar item if
        // present.
        sequence.start();
    }

    // Create ad
    private void initAds() {
        // Ads load only when isShowAds holds. Otherwise adView and adRequest stay null, which the
        // null checks in onResume, onPause and onDestroy allow for.
        if (isShowAds()) {
            final String[] adUnitIds = getResources().getStringArray(R.array.ad_unit_ids);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override public void onInitializationComplete(InitializationStatus initializationStatus) { }
            });

            adRequest = new AdRequest.Builder().build();

            adView = new AdView(this);
            adView.setAdSize(getAdSize());
            // The banner's unit id comes from the ad_unit_ids array at the index
            // MyApp.getCategoryResourceId() returns. The interstitial uses the same index into its
            // own array.
            adView.setAdUnitId(adUnitIds[MyApp.getCategoryResourceId()]);

            RelativeLayout rootLayout = findViewById(R.id.ad_panel);
            rootLayout.addView(adView);

            adView.loadAd(adRequest);

            // Called here because it needs adRequest, which is built above.
            initAdsInterstitialBack();
        }
    }

    private boolean isShowAds() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    private boolean isShowAdsInterstitialBack() {
        // Needs ads to be allowed, plus either a change or at least ten seconds open. For example,
        // with no change, backing out 4 s after onResume leaves normally, while backing out after
        // 12 s may show the ad.
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod() && (isUpdate || isOverOpenTime());
    }

    private void initOverParams() {
        openTime = new Date().getTime();
    }

    private boolean isOverOpenTime() {
        // Compares milliseconds: 12000 minus 0 gives 12000, which is at least 10000, so the result
        // is true.
        return new Date().getTime() - openTime >= 10000L;
    }

    private void initAdsInterstitialBack() {
        final String[] intersIds = getResources().getStringArray(R.array.ad_interstitial_ids);
        // Loads in the background. mInterstitialAdBack stays null until onAdLoaded, so a back
        // press before then leaves normally.
        InterstitialAd.load(
                this,
                intersIds[MyApp.getCategoryResourceId()],
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // A failed load leaves no ad, so back always takes the normal path.
                        mInterstitialAdBack = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAdBack = interstitialAd;
                        mInterstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The field is cleared before onBackPressed is called again, so
                                // that second call skips the ad branch and reaches
                                // super.onBackPressed, and the activity is left.
                                mInterstitialAdBack = null;
                                onBackPressed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show
                                mInterstitialAdBack = null;
                                // On a failed show, the same clear-then-back order makes the back
                                // press complete without the ad.
                                onBackPressed();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown
                                mInterstitialAdBack = null;
                            }
                        });
                    }
                });
    }
}
