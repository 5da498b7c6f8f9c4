/*
 * Shows and edits the values recorded for one date in one category of tracked fields. onCreate
 * reads the intent extras and unit preferences, builds the views and starts a CursorLoader.
 * onLoadFinished then inflates one input row per non-archived field, converting stored metric
 * values into the chosen display units. The ids and unitTypes lists line up with those rows, and
 * updateData walks the rows by the same index to check the input, convert it back and apply one
 * provider batch. mState decides which container is visible and whether menu items show; going
 * back first closes tutorial overlays, then may show an interstitial before leaving.
 */
package com.soldevio.bodytracker;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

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
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Receives the field rows through the LoaderCallbacks methods below; the loader ID is fixed, so
 * restartLoader replaces the one running query instead of adding a second.
 */
public class UpdateActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /* CONSTANTS AND VARIABLES */

    private static final int FIELDS_LOADER_ID = 1;

    /**
     * Screen states kept in mState: IS_DATA is set only by showData, and NONE_DATA by the waiting,
     * empty and error paths. onCreateOptionsMenu hides every item while the state is NONE_DATA.
     */
    private static final int IS_DATA = 1;
    private static final int NONE_DATA = 2;

    // Toolbar
    private Toolbar toolBar;

    // Parameters
    private boolean newDataFlag;
    /**
     * Date from the intent in the stored form that TrackerLab.storeDateFormat produces; it is used
     * unchanged as the query argument and in the selection that removes the old rows, while the
     * text field may hold a different, newly picked date.
     */
    private String date;
    /**
     * When true, isShowAds and isShowAdsInterstitialBack both return false; the flag is also
     * passed on to the field-editing screens.
     */
    private boolean isLocalUnlimited;
    private int category;
    /**
     * Set only after a successful save or delete, just before onBackPressed, so that a completed
     * change alone makes the interstitial eligible regardless of the open-time rule.
     */
    private boolean isUpdate;
    /**
     * Wall-clock milliseconds of the latest onResume; isOverOpenTime measures against it.
     */
    private long openTime;

    // Layout
    private AlertDialog deleteDialog;
    private TextView errorText;
    private MaterialButton btnTryAgain;
    private RelativeLayout dataContainer, noneContainer;
    private FrameLayout waitContainer;
    private LayoutInflater layoutInflater;
    private LinearLayout fieldsContainer;
    private TextInputEditText editTextDate;
    private FloatingActionButton fab;
    /**
     * Starts as NONE_DATA in initExtraParams and is changed only by waitData, showData, noneData
     * and errorData, each of which then calls invalidateOptionsMenu so the menu is rebuilt for the
     * new state.
     */
    private int mState;
    /**
     * Parallel lists rebuilt on each load: position i holds the field id and unit type of the i-th
     * inflated row, and updateData relies on that match when it reads rows back by index.
     */
    private ArrayList<Integer> ids;
    private ArrayList<Integer> unitTypes;

    // Bottom Cheat Sheet
    private LinearLayout bottomNavigationView;
    private ImageButton bottomDelete, bottomNew, bottomEdit;
    private MenuItem itemBottomPanel;

    // Help
    private ArrayList<MaterialShowcaseView> mHelpViews;
    /**
     * Count of dismissed tutorial steps; when it reaches the size of mHelpViews the list is
     * emptied, which lets onBackPressed leave the screen again.
     */
    private int mHelpDismissed;

    // Water
    private AlertDialog waterDialog;

    // Preferences
    private int weightType;
    private int heightType;
    private int waterType;
    private int distanceType;
    /**
     * Millilitres per cup for the water picker, which offers one to four times this amount.
     */
    private int capacityValue;

    // Number
    private DecimalFormat integerFormat, aboutFormat, fullFormat, extraFormat;

    // Date and Time
    private TextInputEditText activeEditTextDate;

    // Ads
    private AdView adView;
    /**
     * Holds a loaded interstitial until it is shown or fails; it is set back to null in every
     * FullScreenContentCallback path, so each loaded ad is shown at most once.
     */
    private InterstitialAd mInterstitialAdBack;
    /**
     * Built once in initAds and shared by the banner and the interstitial loads; it stays null
     * when ads are off, and then initAdsInterstitialBack is never called.
     */
    private AdRequest adRequest;

    // Heart rate
    private static final int REQUEST_CAMERA = 1;
    /**
     * Index of the row inside fieldsContainer whose heart-rate button was pressed; -1 means no
     * measurement is waiting to be written.
     */
    private int pulseMeasurementChildId;
    /**
     * Latest heart-rate result; only a value above zero is written into a row in onResume, so a
     * zero from a missing extra is ignored.
     */
    private int pulseMeasurementValue;
    /**
     * Launchers are registered as field initializers because the Activity Result API requires
     * registration before the activity is started; registering later, for example inside a click
     * handler, throws.
     */
    private ActivityResultLauncher<Intent> activityHeartRateResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // Only stores the result; the row is filled in onResume, which runs after
                        // the result callback when the activity comes back to the front.
                        pulseMeasurementValue = data.getIntExtra("value", 0);
                    }
                }
            });

    // Fields
    private ActivityResultLauncher<Intent> activityUpdateFieldResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // The field screen may report a different category; only a real change
                        // retitles the toolbar and reloads, so returning with the same category
                        // keeps the values already typed.
                        int tmpCategory = data.getIntExtra("category", 0);
                        if (category != tmpCategory) {
                            category = tmpCategory;
                            toolBarTitle.setText(TrackerLab.getNameFromCategory(UpdateActivity.this, category));
                            // Reloading rebuilds every row from the database, so unsaved edits in
                            // the old rows are discarded.
                            restartLoader();
                        }
                    }
                }
            });

    /* ACTIVITY LIFECYCLE */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initLayout reads category and date set by initExtraParams, initAds
        // needs isLocalUnlimited, and waitData shows the spinner before the loader starts
        // delivering rows.
        super.onCreate(savedInstanceState);
        initExtraParams();
        initLayout();
        initAds();
        waitData();
        // Bundle.EMPTY carries no arguments; onCreateLoader takes date and category from the
        // fields instead.
        LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner exists only when ads were started in initAds, hence the null checks here and
        // in onPause and onDestroy.
        if (adView != null) adView.resume();
        // Restarts the ten-second clock on every resume, including a return from the heart-rate or
        // field screens.
        initOverParams();
        // A heart-rate result is applied only when both a value and a target row are known; the
        // row is looked up by its stored index, because the rows are inflated views and not saved
        // references.
        if (pulseMeasurementValue > 0 && pulseMeasurementChildId > -1) {
            if (fieldsContainer != null) {
                View view = fieldsContainer.getChildAt(pulseMeasurementChildId);
                // The instanceof check skips the write if the child at that index is missing or of
                // another type, for example after a reload changed the rows.
                if (view != null && view instanceof RelativeLayout) {
                    TextInputEditText editText = view.findViewById(R.id.edit_text_field);
                    editText.setText(Integer.toString(pulseMeasurementValue));
                }
                // Both markers are cleared together so the same reading is not written again on a
                // later resume; they stay set if fieldsContainer is null.
                pulseMeasurementValue = 0;
                pulseMeasurementChildId = -1;
            }
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /* INITIALIZATION */

    private void initExtraParams() {
        // Cleared on each start so the open-time rule alone decides the interstitial until the
        // user saves or deletes.
        isUpdate = false;
        // Missing extras fall back to false, category 0, null date and false, so a bare intent
        // opens category 0 with an empty date field.
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        category = getIntent().getIntExtra("category", 0);
        date = getIntent().getStringExtra("date");
        newDataFlag = getIntent().getBooleanExtra("flag", false);
        weightType = MainPreferences.getInstance(this).getWeightType();
        heightType = MainPreferences.getInstance(this).getHeightType();
        waterType = MainPreferences.getInstance(this).getWaterType();
        distanceType = MainPreferences.getInstance(this).getDistanceType();
        capacityValue = MainPreferences.getInstance(this).getCapacityValue();
        // A fixed '.' separator makes the formatted text use a dot whatever the device locale,
        // matching the Float.parseFloat calls that read stored values.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        // Patterns differ only in the number of fraction digits: none for integerFormat, one, two
        // and three for the others, with trailing zeros dropped, so 72.456 becomes 72 and 72.46,
        // and 1.5 stays 1.5 in fullFormat.
        integerFormat = new DecimalFormat("########0");
        integerFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        aboutFormat = new DecimalFormat("########0.#");
        aboutFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        fullFormat = new DecimalFormat("########0.##");
        fullFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        extraFormat = new DecimalFormat("########0.###");
        extraFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        // The screen starts in the no-data state so the menu stays hidden until rows have loaded.
        mState = NONE_DATA;
    }

    private void initLayout() {
        // toolBarTitle and the typefaces used below are inherited; the title is the category name,
        // and the real action bar title is set to empty so only this view shows text.
        toolBarTitle.setText(TrackerLab.getNameFromCategory(this, category));
        toolBar = findViewById(R.id.toolbar);
        Drawable upArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // The arrow goes through onBackPressed so tutorial and interstitial handling also apply to
        // it.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        dataContainer = findViewById(R.id.dataContainer);
        noneContainer = findViewById(R.id.noneContainer);
        waitContainer = findViewById(R.id.waitContainer);
        layoutInflater = getLayoutInflater();
        fieldsContainer = findViewById(R.id.fieldsContainer);
        // No heart-rate measurement is pending when the screen is built.
        pulseMeasurementValue = 0;
        pulseMeasurementChildId = -1;

        errorText = findViewById(R.id.text_view_error);
        errorText.setTypeface(fontLight);
        btnTryAgain = findViewById(R.id.btn_try_again);
        btnTryAgain.setTypeface(fontBold);

        TextView nameDate = findViewById(R.id.nameDate);
        nameDate.setText(getString(R.string.label_date) + getString(R.string.required_star));
        nameDate.setTypeface(fontBold);
        TextInputLayout textInputLayoutDate = findViewById(R.id.text_input_date);
        textInputLayoutDate.setTypeface(fontLight);
        editTextDate = findViewById(R.id.edit_text_date);
        editTextDate.setTypeface(fontLight);
        // TYPE_NULL together with a null key listener stops the soft keyboard, so the date can be
        // changed only through the picker.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setKeyListener(null);
        // The stored date is shown in the locale format; for a new entry with no date the field
        // stays empty until the user picks one.
        if (date != null && !date.equals("")) {
            editTextDate.setText(TrackerLab.localeDateFormat(date));
        }
        // Both a click and gaining focus open the picker, because the first tap on an unfocused
        // field may only move focus.
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePickerDialog(editTextDate);
            }
        });
        // Focus arriving from elsewhere also opens the picker.
        editTextDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    openDatePickerDialog(editTextDate);
                }
            }
        });
        fab = findViewById(R.id.fab_done);
        // updateData applies a provider batch that can throw these two checked exceptions; either
        // one leaves the screen open with a generic error toast.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    updateData();
                } catch (RemoteException e) {
                    Toast.makeText(UpdateActivity.this, getString(R.string.wrong_error), Toast.LENGTH_LONG).show();
                } catch (OperationApplicationException e) {
                    Toast.makeText(UpdateActivity.this, getString(R.string.wrong_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        /* CHEAT SHEET */
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomDelete  = findViewById(R.id.bottom_delete);
        bottomDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        bottomNew  = findViewById(R.id.bottom_new);
        bottomNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFieldStart();
            }
        });
        bottomEdit  = findViewById(R.id.bottom_edit);
        bottomEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fieldsEditStart();
            }
        });
        // The bottom panel's visibility follows the saved preference at start; editBottomPanel
        // changes both later.
        boolean showBottomPanel = MainPreferences.getInstance(this).getBottomPanel();
        if (!showBottomPanel) bottomNavigationView.setVisibility(View.GONE);

        // The delete dialog is built once here and reused by showDeleteDialog.
        createDeleteDialog();
    }

    /**
     * Builds the dialog from a custom layout: btn_1 only closes it, btn_2 closes it and then
     * deletes every value for this date and category.
     */
    private void createDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.alert_dialog, null);
        TextView titleDialog = layout.findViewById(R.id.text_title);
        titleDialog.setText(R.string.delete_data_title);
        titleDialog.setTypeface(fontBold);
        TextView messageDialog = layout.findViewById(R.id.text_message);
        messageDialog.setText(R.string.delete_data_message);
        messageDialog.setTypeface(fontLight);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(layout);
        deleteDialog = builder.create();
        MaterialButton btnCancel = layout.findViewById(R.id.btn_1);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setTypeface(fontBold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        MaterialButton btnDelete = layout.findViewById(R.id.btn_2);
        btnDelete.setText(android.R.string.ok);
        btnDelete.setTypeface(fontBold);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first keeps the dialog from staying attached while deleteData leaves
                // the activity.
                deleteDialog.dismiss();
                deleteData();
            }
        });
    }

    /* DATE AND TIME */

    private void openDatePickerDialog(TextInputEditText editTextDate) {
        // The field is remembered so the picker callback knows which view to write to.
        activeEditTextDate = editTextDate;
        // Get current date
        String dateParse = activeEditTextDate.getText().toString().isEmpty() ? LocalDate.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) :
                TrackerLab.storeDateFormat(activeEditTextDate.getText().toString());
        // An empty field starts the picker at today; otherwise the displayed text is turned back
        // into yyyy-MM-dd and parsed with that same pattern.
        LocalDate date = LocalDate.parse(dateParse, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        // The picker works with milliseconds at UTC midnight, so the chosen day is converted with
        // ZoneOffset.UTC here and back with UTC in the callback; using the local zone on one side
        // could move the date by a day.
        MaterialDatePicker<Long> materialDatePicker = MaterialDatePicker.Builder.datePicker()
                .setSelection(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                .build();
        materialDatePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                // On button click, update the activeEditTextDate value
                if (activeEditTextDate != null) {
                    LocalDate picked = LocalDateTime.ofInstant(
                            Instant.ofEpochMilli(selection), ZoneOffset.UTC).toLocalDate();
                    // The picked date is written in the short localized format. updateData parses
                    // it back with the same format before storing it as yyyy-MM-dd.
                    activeEditTextDate.setText(picked.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
                    // Cleared after writing so a later callback with no active field changes
                    // nothing.
                    activeEditTextDate = null;
                }
            }
        });
        // The tag names the dialog fragment in the fragment manager.
        materialDatePicker.show(getSupportFragmentManager(), "DATE_PICKER_DIALOG_TAG");
    }

    /* GET FIELDS VALUES */

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The selection is null, so the FieldsDateValues provider itself applies the two
        // arguments, date first and category as text second; each returned row is expected to
        // carry _id, field_type, field_name, field_value and field_archive.
        return new CursorLoader(
                this, // Parent activity context
                ContractClass.FieldsDateValues.CONTENT_URI, // Provider content URI to query
                null, // Columns to include in the resulting Cursor
                null, // No selection clause
                new String[] {date, category + ""}, // Selection arguments: date and category
                null // Default sort order
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Three outcomes: rows build the form, an empty result shows the no-data screen, and a
        // null cursor takes the error path, which shows the same container.
        if (data != null) {
            if (data.moveToFirst()) {
                getData(data);
            } else {
                noneData(0);
            }
        } else {
            errorData();
        }
    }

    private void getData(Cursor data) {
        // Old rows are removed first so a reload after a category change does not stack a second
        // set under the first.
        fieldsContainer.removeAllViews();
        int fieldIdIndex = data.getColumnIndex("_id");
        int fieldTypeIndex = data.getColumnIndex("field_type");
        int fieldNameIndex = data.getColumnIndex("field_name");
        int fieldValueIndex = data.getColumnIndex("field_value");
        int fieldArchiveIndex = data.getColumnIndex("field_archive");

        // Fresh lists keep them aligned with the rows about to be inflated; archived rows add to
        // neither list.
        ids = new ArrayList<>();
        unitTypes = new ArrayList<>();
        String[] values;
        int dataFlag;
        int fieldsCount = 0;
        int archiveCount = 0;
        int unitType;
        // The cursor already sits on the first row because onLoadFinished called moveToFirst.
        while (!data.isAfterLast()) {
            // Archived fields are only counted; they get no input row and no position in ids or
            // unitTypes.
            boolean isArchive = data.getInt(fieldArchiveIndex) == 1;
            if (!isArchive) {
                fieldsCount++;
                values = new String[0];
                dataFlag = 0;
                // A null field_value means the field has no entry for this date, so the row is
                // left empty and dataFlag stays 0.
                if (!data.isNull(fieldValueIndex)) {
                    dataFlag = 1;
                    // Values hold several parts joined by x; the -1 limit keeps trailing empty
                    // parts, so 3x10x splits into 3, 10 and an empty string, and 120x80 into 120
                    // and 80.
                    values = data.getString(fieldValueIndex).split("x", -1);
                }
                unitType = data.getInt(fieldTypeIndex);
                // Added in the same order as the views, so index i here is child i of
                // fieldsContainer.
                ids.add(data.getInt(fieldIdIndex));
                unitTypes.add(unitType);

                // Inflated with the container as parent but not attached, so layout parameters
                // apply; the view is attached at the end of this iteration.
                View view = layoutInflater.inflate(R.layout.fragment_field, fieldsContainer, false);
                TextView fieldName = view.findViewById(R.id.nameField);
                fieldName.setTypeface(fontBold);
                fieldName.setText(data.getString(fieldNameIndex));
                RelativeLayout fieldLayout = view.findViewById(R.id.layoutField);

                TextInputLayout fieldTextInputLayout = view.findViewById(R.id.text_input_field);
                fieldTextInputLayout.setTypeface(fontLight);
                final TextInputEditText finalEditField = view.findViewById(R.id.edit_text_field);
                finalEditField.setTypeface(fontLight);

                TextInputLayout timeTextInputLayout = view.findViewById(R.id.text_input_time);
                timeTextInputLayout.setTypeface(fontLight);
                TextInputEditText timeEditText = view.findViewById(R.id.edit_text_time);
                timeEditText.setTypeface(fontLight);

                TextInputLayout add1TextInputLayout = view.findViewById(R.id.text_input_add_1);
                add1TextInputLayout.setTypeface(fontLight);
                final TextInputEditText add1EditText = view.findViewById(R.id.edit_text_add_1);
                add1EditText.setTypeface(fontLight);

                TextInputLayout add2TextInputLayout = view.findViewById(R.id.text_input_add_2);
                add2TextInputLayout.setTypeface(fontLight);
                final TextInputEditText add2EditText = view.findViewById(R.id.edit_text_add_2);
                add2EditText.setTypeface(fontLight);


                // Each unit type sets the hint, input type and length limit and fills in the
                // stored value; weights, sizes and distances are stored in metric and converted
                // for display when the preference asks for other units.
                switch (unitType) {
                    case TrackerLab.UNITS_WEIGHT:
                    case TrackerLab.UNITS_MASS:
                        // Weight in kg or pounds
                        if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                            if (dataFlag == 1)
                                finalEditField.setText(fullFormat.format(TrackerLab.kgToPound(Float.parseFloat(values[0]))));
                            fieldTextInputLayout.setHint(getString(R.string.lbs));
                        } else {
                            if (dataFlag == 1)
                                finalEditField.setText(fullFormat.format(Float.parseFloat(values[0])));
                            fieldTextInputLayout.setHint(getString(R.string.kg));
                        }
                        // Five characters allow values such as 123.4; longer input cannot be
                        // typed.
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        finalEditField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        break;
                    case TrackerLab.UNITS_SIZE:
                        // Height in cm or inches
                        if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                            if (dataFlag == 1)
                                finalEditField.setText(fullFormat.format(TrackerLab.cmToInch(Float.parseFloat(values[0]))));
                            fieldTextInputLayout.setHint(getString(R.string.in));
                            finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        } else if (heightType == TrackerLab.HEIGHT_TYPE_CM) {
                            if (dataFlag == 1)
                                finalEditField.setText(fullFormat.format(Float.parseFloat(values[0])));
                            fieldTextInputLayout.setHint(getString(R.string.cm));
                            finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        }
                        finalEditField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        break;
                    case TrackerLab.UNITS_PULSE:
                        // Pulse
                        if (dataFlag == 1)
                            finalEditField.setText(integerFormat.format(Math.round(Float.parseFloat(values[0]))));
                        fieldTextInputLayout.setHint(getString(R.string.bpm));
                        finalEditField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});

                        // fieldsCount was already increased for this row, so subtracting one gives
                        // the index this view will have in fieldsContainer once it is added below.
                        final int childId = fieldsCount - 1;

                        ImageButton btnAddHeartRate = view.findViewById(R.id.btnAddHeartRate);
                        btnAddHeartRate.setVisibility(View.VISIBLE);
                        btnAddHeartRate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The target row is recorded before the permission check, so a
                                // later grant in onRequestPermissionsResult still knows where the
                                // reading goes.
                                pulseMeasurementChildId = childId;
                                 // Without the camera permission the request is made and the
                                 // measurement starts only from the permission callback; with it
                                 // the measurement starts at once.
                                 if (ContextCompat.checkSelfPermission(
                                    UpdateActivity.this,
                                    Manifest.permission.CAMERA
                                 ) != PackageManager.PERMISSION_GRANTED) {
                                 ActivityCompat.requestPermissions(
                                    UpdateActivity.this,
                                    new String[]{ Manifest.permission.CAMERA },
                                    REQUEST_CAMERA
                                 );
                                 } else {
                                 startHeartRateActivity();
                                 }
                            }
                        });

                        break;
                    case TrackerLab.UNITS_PRESSURE:
                        // Blood pressure
                        if (dataFlag == 1){
                            // Systolic comes from the first part and diastolic from the second, if
                            // present; 120x80 fills 120 and 80, and a value with one part leaves
                            // the second box empty.
                            int value = Math.round(Float.parseFloat(values[0]));
                            finalEditField.setText(integerFormat.format(value));
                            if (values.length > 1) {
                                value = Math.round(Float.parseFloat(values[1]));
                                add1EditText.setText(integerFormat.format(value));
                            }
                        }
                        fieldTextInputLayout.setHint(getString(R.string.label_pressure_systolic_short)
                                + getString(R.string.add_string) + getString(R.string.mmhg));
                        add1TextInputLayout.setHint(getString(R.string.label_pressure_diastolic_short)
                                + getString(R.string.add_string) + getString(R.string.mmhg));
                        finalEditField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        add1EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        add1EditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        // The second box is hidden in the layout by default and is shown only for
                        // the types that use it.
                        add1TextInputLayout.setVisibility(View.VISIBLE);
                        break;
                    case TrackerLab.UNITS_LIQUID:
                        // Water in fl oz or ml
                        if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
                            if (dataFlag == 1)
                                finalEditField.setText(integerFormat.format(TrackerLab.mlToFloz(Math.round(Float.parseFloat(values[0])))));
                            fieldTextInputLayout.setHint(getString(R.string.floz));
                            finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        } else if (waterType == TrackerLab.WATER_TYPE_ML) {
                            if (dataFlag == 1)
                                finalEditField.setText(integerFormat.format(Math.round(Float.parseFloat(values[0]))));
                            fieldTextInputLayout.setHint(getString(R.string.ml));
                            finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        }
                        finalEditField.setInputType(InputType.TYPE_CLASS_NUMBER);

                        // The water button adds whole cups to the current amount; see
                        // showWaterSelect.
                        ImageButton btnAddWater = view.findViewById(R.id.btnAddWater);
                        btnAddWater.setVisibility(View.VISIBLE);
                        btnAddWater.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showWaterSelect(finalEditField);
                            }
                        });
                        break;
                    // Steps are whole numbers up to five digits.
                    case TrackerLab.UNITS_STEPS:
                        // Integer number
                        if (dataFlag == 1)
                            finalEditField.setText(integerFormat.format(Math.round(Float.parseFloat(values[0]))));
                        fieldTextInputLayout.setHint(getString(R.string.number));
                        finalEditField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        break;
                    case TrackerLab.UNITS_TIME:
                        // Time stored in milliseconds
                        timeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        timeTextInputLayout.setHint(getString(R.string.time));
                        if (dataFlag == 1) {
                            // Stored milliseconds are split into hours, minutes, seconds and
                            // milliseconds; 3723004 becomes 01:02:03.004.
                            int millis = Math.round(Float.parseFloat(values[0]));
                            timeEditText.setText(String.format("%02d:%02d:%02d.%03d",
                                    millis / 3600000,
                                    (millis % 3600000) / 60000,
                                    (millis % 60000) / 1000,
                                    millis % 1000));
                        }
                        // Hiding the normal row leaves only the time input visible for this field.
                        fieldLayout.setVisibility(View.GONE);
                        timeTextInputLayout.setVisibility(View.VISIBLE);
                        break;
                    case TrackerLab.UNITS_DISTANCE:
                    case TrackerLab.UNITS_LONG_DISTANCE:
                        // Distance in km or miles
                        if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                            if (dataFlag == 1)
                                finalEditField.setText(extraFormat.format(TrackerLab.kmToMile(Float.parseFloat(values[0]))));
                            fieldTextInputLayout.setHint(getString(R.string.mile));
                        } else if (distanceType == TrackerLab.DISTANCE_TYPE_KM) {
                            if (dataFlag == 1)
                                finalEditField.setText(extraFormat.format(Float.parseFloat(values[0])));
                            fieldTextInputLayout.setHint(getString(R.string.km));
                        }
                        finalEditField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        break;
                    case TrackerLab.UNITS_SHORT_DISTANCE:
                        // Height in meters or feet and inches
                        if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                            fieldTextInputLayout.setHint(getString(R.string.ft));
                            add1TextInputLayout.setHint(getString(R.string.in));
                            add1TextInputLayout.setVisibility(View.VISIBLE);
                            add1EditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                            finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                            add1EditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                            if (dataFlag == 1) {
                                // Stored metres are turned into centimetres first, so 1.8 becomes
                                // 180 cm; the whole feet come from cmToFoot, and the centimetres
                                // left after footToCm of those feet are shown as inches.
                                float heightCm = Float.parseFloat(values[0]) * 100.0F;
                                int foot = TrackerLab.cmToFoot(heightCm);
                                finalEditField.setText(integerFormat.format(foot));
                                add1EditText.setText(fullFormat.format(TrackerLab.cmToInch(heightCm
                                        - TrackerLab.footToCm(foot, 0.0F))));
                            }
                        } else if (heightType == TrackerLab.HEIGHT_TYPE_CM) {
                            // In metre mode the stored metres are shown directly with up to two
                            // decimals.
                            fieldTextInputLayout.setHint(getString(R.string.m));
                            finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                            if (dataFlag == 1)
                                finalEditField.setText(fullFormat.format(Float.parseFloat(values[0])));
                        }
                        finalEditField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        break;
                    case TrackerLab.UNITS_CALORIES:
                        // Calories
                        if (dataFlag == 1)
                            finalEditField.setText(integerFormat.format(Math.round(Float.parseFloat(values[0]))));
                        // Calories are shown rounded to whole numbers.
                        fieldTextInputLayout.setHint(getString(R.string.cal));
                        finalEditField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        break;
                    case TrackerLab.UNITS_PERCENTS:
                        // Percent
                        if (dataFlag == 1)
                            finalEditField.setText(fullFormat.format(Float.parseFloat(values[0])));
                        // Percent keeps up to two decimals, as stored.
                        fieldTextInputLayout.setHint(getString(R.string.percents));
                        finalEditField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        break;
                    case TrackerLab.UNITS_EXERCISE:
                        // Sets, repetitions and weight
                        if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                            add2TextInputLayout.setHint(getString(R.string.lbs));
                        } else if (weightType == TrackerLab.WEIGHT_TYPE_KG) {
                            add2TextInputLayout.setHint(getString(R.string.kg));
                        }
                        if (dataFlag == 1){
                            // Two or more parts give set count and repetitions; one part is read
                            // as repetitions with the set count shown as 1, so 12 shows as 1 set
                            // of 12.
                            if (values.length > 1) {
                                if (!values[0].equals("") && !values[1].equals("")) {
                                    int set = Math.round(Float.parseFloat(values[0]));
                                    int repetition = Math.round(Float.parseFloat(values[1]));
                                    finalEditField.setText(integerFormat.format(set));
                                    add1EditText.setText(integerFormat.format(repetition));
                                }
                            } else {
                                if (!values[0].equals("")) {
                                    int repetition = Math.round(Float.parseFloat(values[0]));
                                    finalEditField.setText(integerFormat.format(1));
                                    add1EditText.setText(integerFormat.format(repetition));
                                }
                            }
                            // A third part is the weight in kilograms, converted to pounds for
                            // display when chosen; 3x10x20.0 shows 3 sets, 10 repetitions and 20
                            // kg.
                            if (values.length > 2) {
                                if (!values[2].equals("")) {
                                    float weight = Float.parseFloat(values[2]);
                                    if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                                        weight = TrackerLab.kgToPound(weight);
                                    }
                                    add2EditText.setText(fullFormat.format(weight));
                                }
                            }
                        }
                        fieldTextInputLayout.setHint(getString(R.string.exercise_set));
                        finalEditField.setInputType(InputType.TYPE_CLASS_NUMBER);
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        add1TextInputLayout.setHint(getString(R.string.exercise_repeat));
                        add1EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        add1EditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        add1TextInputLayout.setVisibility(View.VISIBLE);
                        add2EditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        add2EditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                        add2TextInputLayout.setVisibility(View.VISIBLE);
                        break;
                    case TrackerLab.UNITS_NUMBER:
                        // Decimal number
                        if (dataFlag == 1)
                            finalEditField.setText(fullFormat.format(Float.parseFloat(values[0])));
                        fieldTextInputLayout.setHint(getString(R.string.number));
                        finalEditField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                        // Generic numbers allow nine characters, the longest limit on the screen.
                        finalEditField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                        break;
                    default:
                        break;
                }
                // Every non-archived row is added, including those whose unit type matched no
                // case, so the child index keeps matching ids and unitTypes.
                fieldsContainer.addView(view);
            } else {
                archiveCount++;
            }
            data.moveToNext();
        }

        // If every field is archived, the no-data screen is shown even though the cursor had rows.
        if (fieldsCount > 0) {
            showData();
        } else {
            noneData(archiveCount);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults
    ) {
        // Only the camera request is handled; the measurement starts only when the first result is
        // a grant, and a denial leaves the pending row index set but no value to write.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startHeartRateActivity();
                }
                break;
        }
    }

    private void startHeartRateActivity() {
        // Launched through the registered launcher so its result reaches the callback that stores
        // pulseMeasurementValue.
        Intent intent = new Intent(UpdateActivity.this, HeartRateActivity.class);
        activityHeartRateResultLauncher.launch(intent);
    }

    /**
     * Shows the waiting state before reloading, which also hides the menu until new rows arrive.
     */
    private void restartLoader() {
        waitData();
        LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    /* STATE OF ELEMENTS */

    protected void waitData() {
        // Hides both the data and the empty views so only the progress container shows during a
        // load.
        mState = NONE_DATA;
        invalidateOptionsMenu();
        noneContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    private void showData() {
        // The data state makes the menu items visible on the next rebuild.
        mState = IS_DATA;
        invalidateOptionsMenu();
        noneContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        dataContainer.setVisibility(View.VISIBLE);

        // The tutorial runs once: the flag is cleared inside the delayed task just before it
        // starts, and the 500 ms delay lets the new rows and toolbar items finish laying out
        // first.
        if (MainPreferences.getInstance(this).getIsFieldsTutorial()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainPreferences.getInstance(UpdateActivity.this).setIsFieldsTutorial(false);
                    showTutorial();
                }
            }, 500L);
        }
    }

    /**
     * Builds up to five showcase steps, adds them to one sequence and starts it. The toolbar step
     * is added only when that toolbar child exists, and the three bottom-panel steps only when the
     * panel is shown; the step for the done button is always added.
     */
    private void showTutorial() {
        int titleColor = ContextCompat.getColor(this, R.color.color_text_title);
        int backgroundColor = ContextCompat.getColor(this, R.color.show_case_background_color);
        mHelpViews = new ArrayList<>();

        MaterialShowcaseView help = null;

        // The third toolbar child is used as the target of the first step; when it is absent that
        // step is skipped rather than pointing at nothing.
        if (toolBar.getChildAt(2) != null) {
            help = new MaterialShowcaseView.Builder(this)
                    .setTarget(toolBar.getChildAt(2))
                    .setTitleText(getString(R.string.tutorial_fields_title))
                    .setTitleTextColor(titleColor)
                    .setContentText(getString(R.string.tutorial_fields_description))
                    .setContentTextColor(titleColor)
                    .setDismissText(getString(R.string.tutorial_got_it))
                    .setDismissTextColor(titleColor)
                    .setMaskColour(backgroundColor)
                    .setDismissOnTouch(true)
                    .setFadeDuration(500)
                    .useFadeAnimation()
                    .setShapePadding(20)
                    .build();
            mHelpViews.add(help);
        }

        // Bottom Panel
        if (MainPreferences.getInstance(this).getBottomPanel()) {
            help = new MaterialShowcaseView.Builder(this)
                    .setTarget(bottomDelete)
                    .setTitleText("")
                    .setTitleTextColor(titleColor)
                    .setContentText(getString(R.string.tutorial_fields_description_clear))
                    .setContentTextColor(titleColor)
                    .setDismissText(getString(R.string.tutorial_got_it))
                    .setDismissTextColor(titleColor)
                    .setMaskColour(backgroundColor)
                    .setDismissOnTouch(true)
                    .setFadeDuration(500)
                    .useFadeAnimation()
                    .build();
            mHelpViews.add(help);

            help = new MaterialShowcaseView.Builder(this)
                    .setTarget(bottomNew)
                    .setTitleText("")
                    .setTitleTextColor(titleColor)
                    .setContentText(getString(R.string.tutorial_fields_description_new))
                    .setContentTextColor(titleColor)
                    .setDismissText(getString(R.string.tutorial_got_it))
                    .setDismissTextColor(titleColor)
                    .setMaskColour(backgroundColor)
                    .setDismissOnTouch(true)
                    .setFadeDuration(500)
                    .useFadeAnimation()
                    .build();
            mHelpViews.add(help);

            help = new MaterialShowcaseView.Builder(this)
                    .setTarget(bottomEdit)
                    .setTitleText("")
                    .setTitleTextColor(titleColor)
                    .setContentText(getString(R.string.tutorial_fields_description_edit))
                    .setContentTextColor(titleColor)
                    .setDismissText(getString(R.string.tutorial_got_it))
                    .setDismissTextColor(titleColor)
                    .setMaskColour(backgroundColor)
                    .setDismissOnTouch(true)
                    .setFadeDuration(500)
                    .useFadeAnimation()
                    .build();
            mHelpViews.add(help);
        }


        help = new MaterialShowcaseView.Builder(this)
                .setTarget(fab)
                .setTitleText(getString(R.string.tutorial_done_title))
                .setTitleTextColor(titleColor)
                .setContentText(getString(R.string.tutorial_done_description))
                .setContentTextColor(titleColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(titleColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .setShapePadding(50)
                .build();
        mHelpViews.add(help);

        // The listener counts dismissals; clearing mHelpViews after the last one is what stops
        // onBackPressed from treating the tutorial as still open.
        final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        mHelpDismissed = 0;
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                    mHelpDismissed++;
                    if (mHelpDismissed == mHelpViews.size()) mHelpViews.clear();
            }
        });

        // The shared layout parameters give titles and the dismiss label a 16 dp bottom margin and
        // content text 48 dp.
        LinearLayout.LayoutParams vpTitle = (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        vpTitle.setMargins(0, 0, 0, TrackerLab.dpToPx(16.0F, this));
        LinearLayout.LayoutParams vpText = (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        vpText.setMargins(0, 0, 0, TrackerLab.dpToPx(48.0F, this));
        for (MaterialShowcaseView item : mHelpViews) {
            // Description
            TextView textViewContent = item.findViewById(R.id.tv_content);
            textViewContent.setTypeface(fontLight);
            textViewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            textViewContent.setLayoutParams(vpText);
            textViewContent.setAlpha(1);
            // Title
            TextView textViewTitle = item.findViewById(R.id.tv_title);
            // Bottom-panel steps were built with an empty title, so their title view is removed
            // from the layout instead of leaving a blank gap.
            if (textViewTitle.getText().equals("")) {
                textViewTitle.setVisibility(View.GONE);
            } else {
                textViewTitle.setTypeface(fontBlack);
                textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                textViewTitle.setLayoutParams(vpTitle);
            }
            // Dismiss
            TextView textViewDismiss = item.findViewById(R.id.tv_dismiss);
            textViewDismiss.setTypeface(fontBlack);
            textViewDismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            textViewDismiss.setAllCaps(true);
            textViewDismiss.setLayoutParams(vpTitle);
            // Skip
            item.findViewById(R.id.tv_dismiss).setVisibility(View.GONE);
            item.findViewById(R.id.tv_skip).setVisibility(View.GONE);

            // Brought to front so the text box draws above the rest of the showcase view.
            item.findViewById(R.id.content_box).bringToFront();

            sequence.addSequenceItem(item);
        }
        // Steps are shown one after another in the order they were added.
        sequence.start();
    }

    /**
     * The archive count is received but the same empty container is shown whether the fields are
     * archived or absent.
     */
    private void noneData(int archiveCount) {
        mState = NONE_DATA;
        invalidateOptionsMenu();
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);

        noneContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A null cursor leads to the same visible result as an empty one: the empty container and a
     * hidden menu.
     */
    private void errorData() {
        mState = NONE_DATA;
        invalidateOptionsMenu();
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);

        noneContainer.setVisibility(View.VISIBLE);
    }

    /* MENU */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update, menu);

        // The three dots are appended in code, after the titles from the menu resource.
        menu.findItem(R.id.action_delete_data).setTitle(getString(R.string.delete_data_title)
                + getString(R.string.three_dots));
        menu.findItem(R.id.action_add_field).setTitle(getString(R.string.add_field)
                + getString(R.string.three_dots));
        menu.findItem(R.id.action_edit_fields).setTitle(getString(R.string.edit_fields)
                + getString(R.string.three_dots));

        // Kept in a field so editBottomPanel can retitle it without waiting for the menu to be
        // rebuilt.
        itemBottomPanel = menu.findItem(R.id.action_bottom_panel);

        if (MainPreferences.getInstance(this).getBottomPanel()) {
            itemBottomPanel.setTitle(R.string.hide_bottom_panel);
        } else {
            itemBottomPanel.setTitle(R.string.show_bottom_panel);
        }

        // While loading, empty or failed, every item is hidden, so delete and edit actions are
        // reachable only when rows are shown; the bottom panel buttons are not affected.
        if (mState == NONE_DATA) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The menu and the bottom panel call the same methods for delete, new field and edit
        // fields.
        if (id == R.id.action_delete_data) {
            showDeleteDialog();
            return true;
        }
        if (id == R.id.action_add_field) {
            newFieldStart();
            return true;
        }
        if (id == R.id.action_edit_fields) {
            fieldsEditStart();
            return true;
        }
        if (id == R.id.action_bottom_panel) {
            editBottomPanel();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Switches the panel and its saved preference together, so the setting persists and the menu
     * title names the opposite action.
     */
    private void editBottomPanel() {
        if (MainPreferences.getInstance(this).getBottomPanel()) {
            bottomNavigationView.setVisibility(View.GONE);
            MainPreferences.getInstance(this).setBottomPanel(false);
            itemBottomPanel.setTitle(R.string.show_bottom_panel);
        } else {
            bottomNavigationView.setVisibility(View.VISIBLE);
            MainPreferences.getInstance(this).setBottomPanel(true);
            itemBottomPanel.setTitle(R.string.hide_bottom_panel);
        }
        invalidateOptionsMenu();
    }

    /**
     * The isShowing check keeps the single dialog from being shown twice when both the menu and
     * the panel button are used.
     */
    private void showDeleteDialog() {
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    private void deleteData() {
        // Deletes every stored value for the original date and category in one call, regardless of
        // what the form shows.
        getContentResolver().delete(
                ContractClass.Values.CONTENT_URI,
                "date == ? AND field_category == ?",
                new String[]{date, category + ""}
        );
        // The category is recorded before leaving, as on a save.
        MainPreferences.getInstance(this).setLastOpenCategory(category);
        // Marks a completed change so the interstitial may show on the way out; onBackPressed then
        // leaves the screen.
        isUpdate = true;
        onBackPressed();
    }

    /**
     * Field editing is started without a result launcher, so returning from it does not go through
     * the category-change reload.
     */
    private void fieldsEditStart() {
        Intent intent = new Intent(UpdateActivity.this, UpdateFieldsActivity.class);
        intent.putExtra("is_unlimited", isLocalUnlimited);
        intent.putExtra("category", category);
        startActivity(intent);
    }

    private void newFieldStart() {
        // The start extra is passed only here; the result comes back through
        // activityUpdateFieldResultLauncher, which may reload with another category.
        Intent intent = new Intent(UpdateActivity.this, UpdateFieldActivity.class);
        intent.putExtra("is_unlimited", isLocalUnlimited);
        intent.putExtra("category", category);
        intent.putExtra("start", true);
        activityUpdateFieldResultLauncher.launch(intent);
    }

    private void createWaterDialog() {
    }

    private void showWaterSelect(TextInputEditText editField) {
        // Four choices of one to four cups: with a capacity of 250 ml the amounts are 250, 500,
        // 750 and 1000 ml, and in fluid-ounce mode each amount is converted with mlToFloz before
        // being listed and added.
        int[] values = new int[4];
        String[] list = new String[4];
        for (int k = 0, l = 1; k < 4; k++, l++) {
            list[k] = "" + l + " ";
            // The first entry takes the singular cup label and the rest take the plural.
            if (k == 0) list[k] += getString(R.string.add_water_cup);
            else list[k] += getString(R.string.add_water_cups);
            list[k] += " / ";
            if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
                values[k] = TrackerLab.mlToFloz(l * capacityValue);
                list[k] += values[k] + " " + getString(R.string.floz);
            } else {
                values[k] = l * capacityValue;
                list[k] += values[k] + " " + getString(R.string.ml);
            }
        }

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.add_water_title));
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // An empty field counts as zero; the chosen amount is added to what is already
                // typed, so tapping 2 cups on 250 turns 250 into 750.
                int currentNumber = editField.getText().toString().equals("")
                        ? 0 : Integer.parseInt(editField.getText().toString());
                currentNumber += values[i];
                // The sum is written back with integerFormat; the field's length filter is not
                // consulted here.
                editField.setText(integerFormat.format(currentNumber));
            }
        });
        builder.create().show();
    }

    /* INSERT DATA */

    private void updateData() throws RemoteException, OperationApplicationException {
        // Keyed by field id, so a field can appear only once; HashMap order is not row order, so
        // inserts may be applied in any order.
        Map<Integer, String> values = new HashMap<>();
        int fieldIndex = 0;
        // Ids of fields left empty, whose stored value is removed for the date in the form.
        ArrayList<Integer> deleteIds = new ArrayList<>();
        // isValues turns false on a number that fails checking, isGroups on a multi-part field
        // filled only in part; either one ends the loop and picks the toast shown below.
        boolean isValues = true;
        boolean isGroups = true;
        for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
            View view = fieldsContainer.getChildAt(i);
            // fieldIndex moves only for RelativeLayout children, matching the rows added by
            // getData, so ids and unitTypes are read for the same field as the view.
            if (view instanceof RelativeLayout) {
                // Time, exercise, pressure and short-distance rows are read from extra boxes; all
                // other known types read only the main box.
                final int fieldType = unitTypes.get(fieldIndex);
                String valueField;
                String valueFieldSet;
                String valueFieldRepetition;
                String valueFieldValue;
                switch (fieldType) {
                    case TrackerLab.UNITS_WEIGHT:
                    case TrackerLab.UNITS_SIZE:
                    case TrackerLab.UNITS_MASS:
                    case TrackerLab.UNITS_DISTANCE:
                    case TrackerLab.UNITS_LONG_DISTANCE:
                    case TrackerLab.UNITS_PERCENTS:
                    case TrackerLab.UNITS_NUMBER:
                        TextInputEditText textInputEditTextValue = view.findViewById(R.id.edit_text_field);
                        valueField = textInputEditTextValue.getText().toString();
                        // An emptied field is deleted instead of being stored as empty.
                        if (valueField.equals("")) deleteIds.add(ids.get(fieldIndex));
                        else {
                            // TrackerLab.checkFloat returning -1 is treated as invalid input; this
                            // break leaves only the switch, and the check after the switch ends
                            // the loop.
                            float value = TrackerLab.checkFloat(valueField);
                            if (value == -1) {
                                isValues = false;
                                break;
                            }
                            // The typed value is converted back to the stored unit: pounds to
                            // kilograms, inches to centimetres and miles to kilometres; percent,
                            // number and the metric choices are stored as typed.
                            if ((fieldType == TrackerLab.UNITS_WEIGHT || fieldType == TrackerLab.UNITS_MASS) && weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                                value = TrackerLab.poundToKg(value);
                            } else if (fieldType == TrackerLab.UNITS_SIZE && heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                                value = TrackerLab.inchToCm(value);
                            } else if ((fieldType == TrackerLab.UNITS_DISTANCE || fieldType == TrackerLab.UNITS_LONG_DISTANCE) && distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                                value = TrackerLab.mileToKm(value);
                            }
                            // Floats are saved through Float.toString, so 72 is stored as 72.0.
                            valueField = Float.toString(value);
                            values.put(ids.get(fieldIndex), valueField);
                        }
                        break;
                    case TrackerLab.UNITS_PULSE:
                    case TrackerLab.UNITS_STEPS:
                    case TrackerLab.UNITS_CALORIES:
                        textInputEditTextValue = view.findViewById(R.id.edit_text_field);
                        valueField = textInputEditTextValue.getText().toString();
                        if (valueField.equals("")) deleteIds.add(ids.get(fieldIndex));
                        else {
                            // Integer fields are checked with TrackerLab.checkInt using the same
                            // -1 rule and stored without decimals.
                            int value = TrackerLab.checkInt(valueField);
                            if (value == -1) {
                                isValues = false;
                                break;
                            }
                            valueField = Integer.toString(value);
                            values.put(ids.get(fieldIndex), valueField);
                        }
                        break;
                    case TrackerLab.UNITS_LIQUID:
                        textInputEditTextValue = view.findViewById(R.id.edit_text_field);
                        valueField = textInputEditTextValue.getText().toString();
                        if (valueField.equals("")) deleteIds.add(ids.get(fieldIndex));
                        else {
                            int value = TrackerLab.checkInt(valueField);
                            if (value == -1) {
                                isValues = false;
                                break;
                            }
                            // Fluid ounces are converted so the database always holds millilitres.
                            if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
                                value = TrackerLab.flozToMl(value);
                            }
                            valueField = Integer.toString(value);
                            values.put(ids.get(fieldIndex), valueField);
                        }
                        break;
                    case TrackerLab.UNITS_PRESSURE:
                        TextInputEditText textInputEditTextSet = view.findViewById(R.id.edit_text_field);
                        TextInputEditText textInputEditTextRepetition = view.findViewById(R.id.edit_text_add_1);
                        valueFieldSet = textInputEditTextSet.getText().toString();
                        valueFieldRepetition = textInputEditTextRepetition.getText().toString();
                        // Both boxes empty deletes the value; only one filled is a half-filled
                        // pair; both filled are checked and stored as systolic x diastolic, for
                        // example 120x80.
                        if (valueFieldSet.equals("") && valueFieldRepetition.equals("")) {
                            deleteIds.add(ids.get(fieldIndex));
                        } else if ((valueFieldSet.equals("") && !valueFieldRepetition.equals("")) ||
                                (!valueFieldSet.equals("") && valueFieldRepetition.equals(""))) {
                            isGroups = false;
                        } else {
                            int set = TrackerLab.checkInt(valueFieldSet);
                            int repetition = TrackerLab.checkInt(valueFieldRepetition);
                            if (set == -1 || repetition == -1) {
                                isValues = false;
                            } else {
                                valueField = Integer.toString(set) + "x" + Integer.toString(repetition);
                                values.put(ids.get(fieldIndex), valueField);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_EXERCISE:
                        textInputEditTextSet = view.findViewById(R.id.edit_text_field);
                        textInputEditTextRepetition = view.findViewById(R.id.edit_text_add_1);
                        TextInputEditText textInputEditTextValueWeight = view.findViewById(R.id.edit_text_add_2);
                        valueFieldSet = textInputEditTextSet.getText().toString();
                        valueFieldRepetition = textInputEditTextRepetition.getText().toString();
                        valueFieldValue = textInputEditTextValueWeight.getText().toString();
                        // All three empty deletes; a missing set count or repetition count is a
                        // half-filled entry, while the weight alone may be left empty.
                        if (valueFieldSet.equals("") && valueFieldRepetition.equals("") && valueFieldValue.equals("")) {
                            deleteIds.add(ids.get(fieldIndex));
                        } else if (valueFieldSet.equals("") || valueFieldRepetition.equals("")) {
                            isGroups = false;
                        } else {
                            int set = TrackerLab.checkInt(valueFieldSet);
                            int repetition = TrackerLab.checkInt(valueFieldRepetition);
                            float weight = TrackerLab.checkFloat(valueFieldValue);
                            // Each part is rejected only when it was typed and failed checking, so
                            // an empty weight does not make the entry invalid.
                            if ((set == -1 && !valueFieldSet.equals(""))
                            || (repetition == -1 && !valueFieldRepetition.equals(""))
                            || (weight == -1 && !valueFieldValue.equals(""))) {
                                isValues = false;
                            } else {
                                // Sets and repetitions are joined with x and followed by a
                                // trailing x, then the weight in kilograms if present: 3 sets of
                                // 10 at 20 kg gives 3x10x20.0, and without a weight, 3x10x.
                                valueField = "";
                                if (set == -1 || repetition == -1) {
                                    valueField += "x" + "x";
                                } else {
                                    valueField += Integer.toString(set) + "x" + Integer.toString(repetition) + "x";
                                }
                                if (weight != -1) {
                                    if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                                        weight = TrackerLab.poundToKg(weight);
                                    }
                                    // Pounds are converted before storing, so getData can always
                                    // treat the third part as kilograms.
                                    valueField += Float.toString(weight);
                                }
                                values.put(ids.get(fieldIndex), valueField);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_TIME:
                        TextInputEditText textInputEditTextTime = view.findViewById(R.id.edit_text_time);
                        valueFieldValue = textInputEditTextTime.getText().toString();
                        // The all-zero time string is treated like an empty field and deletes the
                        // value.
                        if (valueFieldValue.equals("00:00:00.000")) deleteIds.add(ids.get(fieldIndex));
                        else {
                            // The text must pass TrackerLab.validateTime, and the value returned
                            // by TrackerLab.getSecondsFromString must be above zero; otherwise the
                            // whole save is rejected as incorrect input.
                            boolean isValue = TrackerLab.validateTime(valueFieldValue);
                            int time = 0;
                            if (isValue) {
                                time = TrackerLab.getSecondsFromString(valueFieldValue);
                                isValue = (time > 0);
                            }
                            if (!isValue) isValues = false;
                            else {
                                // The converted integer is stored as text.
                                valueField = Integer.toString(time);
                                values.put(ids.get(fieldIndex), valueField);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_SHORT_DISTANCE:
                        // With heightType 0, feet and inches are combined by TrackerLab.footToCm
                        // and stored in metres. With heightType 1, the entered metres are stored as
                        // typed.
                        if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                            TextInputEditText textInputEditTextFoot = view.findViewById(R.id.edit_text_field);
                            TextInputEditText textInputEditTextInch = view.findViewById(R.id.edit_text_add_1);
                            String valueFieldFoot = textInputEditTextFoot.getText().toString();
                            String valueFieldInch = textInputEditTextInch.getText().toString();
                            if (valueFieldFoot.equals("") && valueFieldInch.equals("")) {
                                deleteIds.add(ids.get(fieldIndex));
                            } else {
                                float foot = TrackerLab.checkFloat(valueFieldFoot);
                                float inch = TrackerLab.checkFloat(valueFieldInch);
                                if (foot == -1 || inch == -1) {
                                    isValues = false;
                                } else {
                                    // footToCm combines both boxes into centimetres, and dividing
                                    // by 100 stores metres.
                                    valueField = Float.toString(TrackerLab.footToCm(foot, inch) / 100.0F);
                                    values.put(ids.get(fieldIndex), valueField);
                                }
                            }
                        } else if (heightType == TrackerLab.HEIGHT_TYPE_CM) {
                            textInputEditTextValue = view.findViewById(R.id.edit_text_field);
                            valueField = textInputEditTextValue.getText().toString();
                            if (valueField.equals("")) deleteIds.add(ids.get(fieldIndex));
                            else {
                                float value = TrackerLab.checkFloat(valueField);
                                if (value == -1) {
                                    isValues = false;
                                    break;
                                }
                                valueField = Float.toString(value);
                                values.put(ids.get(fieldIndex), valueField);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Stops at the first bad row, so later rows are neither checked nor queued.
                if (!isValues || !isGroups) break;
                // Advanced only after a row was handled, keeping the next row aligned with ids and
                // unitTypes.
                fieldIndex++;
            }
        }

        // A missing date or a half-filled pair is reported as required input. An invalid number is
        // reported as incorrect input. The date is read back in the short localized format that
        // the screen writes. The batch runs only when neither applies.
        if (editTextDate.getText().toString().equals("") || !isGroups) {
            Toast.makeText(this, R.string.required_fields, Toast.LENGTH_LONG).show();
        } else if (TrackerLab.storeDateFormat(editTextDate.getText().toString()) == null
                || !isValues) {
            Toast.makeText(this, R.string.correct_fields, Toast.LENGTH_LONG).show();
        } else {
            ContentValues field;
            // The date typed on screen, turned into the stored form, is used for the new rows and
            // for removing emptied fields; it may differ from date, which identifies the old rows.
            String dateValues = TrackerLab.storeDateFormat(editTextDate.getText().toString());

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // For an existing entry the whole old date and category is removed first, so changing
            // the date moves the values instead of copying them; a new entry skips this step.
            if (!newDataFlag) {
                operations.add(ContentProviderOperation.newDelete(ContractClass.Values.CONTENT_URI)
                        .withSelection("date == ? AND field_category == ?",
                                new String[] {date, category + ""}).build());
            }
            // Emptied fields are removed for the new date, which clears any value already saved
            // there for that field.
            for (Integer id : deleteIds) {
                operations.add(ContentProviderOperation.newDelete(ContractClass.Values.CONTENT_URI)
                        .withSelection("date == ? AND field_id == ?",
                            new String[] {dateValues, Integer.toString(id)}).build());
            }
            // Inserts come after the deletes in the list; a batch applies its operations in order,
            // so the new rows are not removed by the deletes above.
            if (values.size() > 0) {
                for (Map.Entry<Integer, String> entry : values.entrySet()) {
                    field = new ContentValues();
                    field.put("date", dateValues);
                    field.put("field_id", entry.getKey());
                    field.put("field_value", entry.getValue());
                    field.put("field_category", category);
                    operations.add(ContentProviderOperation.newInsert(ContractClass.Values.CONTENT_URI)
                            .withValues(field).build());
                }
            }
            // All deletes and inserts go to the provider as one batch under the contract
            // authority; an exception here reaches the toast handler in the done button.
            getContentResolver().applyBatch(
                    ContractClass.AUTHORITY,
                    operations);

            // Write last open category to preferences
            MainPreferences.getInstance(this).setLastOpenCategory(category);

            // The change is marked so the interstitial may show, and onBackPressed then leaves the
            // screen.
            isUpdate = true;
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // While tutorial steps remain, back closes them instead of leaving; a second back press
        // then goes through the ad or normal path.
        if (mHelpViews != null && mHelpViews.size() > 0) {
            // Each remaining step is removed from the window only when TrackerLab.canLoopList
            // allows iterating the list.
            if (TrackerLab.canLoopList(mHelpViews)) {
                for (int i = 0; i < mHelpViews.size(); i++) {
                    MaterialShowcaseView item = mHelpViews.get(i);
                    if (item != null) item.removeFromWindow();
                }
            }
            new MaterialShowcaseView(this);
            // The library's saved showcase state is reset and the list emptied, so the next back
            // press leaves the screen.
            MaterialShowcaseView.resetAll(this);
            mHelpViews.clear();
        } else {
            // When eligible and loaded, the ad is shown instead of leaving; its dismiss or failure
            // callback clears the ad and calls onBackPressed again, which then reaches super and
            // closes the screen.
            if (isShowAdsInterstitialBack() && mInterstitialAdBack != null) {
                mInterstitialAdBack.show(this);
            } else {
                super.onBackPressed();
            }
        }
    }

    /* ADS */

    private void initAds() {
        // Ads start only for users without the unlimited flag and within the period reported by
        // isAdsPeriod.
        if (isShowAds()) {
            // The banner unit id is picked from a resource array by MyApp.getCategoryResourceId.
            String[] idAds = getResources().getStringArray(R.array.ad_unit_ids);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            // The request is kept in a field so the interstitial load can use the same one.
            adRequest = new AdRequest.Builder().build();
            adView = new AdView(this);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(idAds[MyApp.getCategoryResourceId()]);
            // Get the ad container
            RelativeLayout bannerContainer = findViewById(R.id.ad_panel);
            // Add the Ad View into the ad container
            bannerContainer.addView(adView);
            // Start loading the ad in the background
            adView.loadAd(adRequest);
            // The back interstitial is loaded once, when the screen is created.
            initAdsInterstitialBack();
        }
    }

    private boolean isShowAds() {
        // The same two conditions gate the banner and the interstitial.
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    private boolean isShowAdsInterstitialBack() {
        // Beyond the general ad conditions, the interstitial needs a completed save or delete, or
        // at least ten seconds since the last resume.
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod()
                && (isUpdate || isOverOpenTime());
    }

    private void initOverParams() {
        openTime = new Date().getTime();
    }

    private boolean isOverOpenTime() {
        long currentTime = new Date().getTime();
        // Ten seconds since the last onResume: a return pressed 9.5 s after resuming does not
        // qualify, one at 10 s does.
        return (currentTime - openTime) >= 10000L;
    }

    private void initAdsInterstitialBack() {
        String[] idAds = getResources().getStringArray(R.array.ad_interstitial_ids);
        // The interstitial unit is chosen from its own array, using the same index as the banner.
        InterstitialAd.load(this,idAds[MyApp.getCategoryResourceId()],
                adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                // The callbacks are set before any show call, so every outcome clears the field.
                mInterstitialAdBack = interstitialAd;
                mInterstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // After the ad closes, the back press it replaced is repeated; with the
                        // field now null that call leaves the screen.
                        mInterstitialAdBack = null;
                        onBackPressed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // A failed show also finishes the back navigation, so the user is not left
                        // on the screen.
                        mInterstitialAdBack = null;
                        onBackPressed();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared as soon as the ad appears so a repeated back press during the ad
                        // cannot try to show it again.
                        mInterstitialAdBack = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // With no ad loaded, back always takes the normal path.
                mInterstitialAdBack = null;
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_update;
    }

    @Override
    protected int getActivityType() {
        return 1;
    }
}
