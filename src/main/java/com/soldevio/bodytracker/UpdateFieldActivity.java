/*
 * Lets the user create a tracked field or edit an existing one, choosing its name, type, category,
 * description and whether it is shown. onCreate reads the intent extras, builds the form and sets
 * up ads. For a new field, a loader counts the fields in the category before the form is revealed.
 * The type is picked in FieldTypeActivity through an activity-result launcher. Saving inserts or
 * updates a row through the content resolver, and deleting runs a batch of two deletes. Back
 * navigation can detour through an interstitial ad whose callbacks call onBackPressed again to
 * finish leaving.
 */
package com.soldevio.bodytracker;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handles both creating a field (id 0) and editing one (id > 0); id decides the toolbar title,
 * which inputs appear, whether the limit loader runs and whether saving inserts or updates.
 */
public class UpdateFieldActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id for the field-count query that decides whether a new field may be added.
     */
    private static final int FIELDS_LOADER_ID = 1;
    private RelativeLayout dataContainer;
    private RelativeLayout noneContainer;
    private FrameLayout waitContainer;
    private FloatingActionButton fab;
    private TextView textInfo;
    private TextInputEditText editTextName;
    private TextInputEditText editTextType;
    private TextInputEditText editTextDescription;
    private SwitchCompat switchDisplay;
    private TextView textCategoryTop;
    private String categoryName;
    private String typeName;
    private String name;
    private String description;
    private int id;
    private int type;
    private int category;
    private int appCategory;
    /**
     * Category the field had when the screen opened; updateField compares it with category to
     * decide whether the order must be recomputed.
     */
    private int initCategory;
    /**
     * Read from the "flag" extra; it decides whether the type can be changed and whether the
     * delete menu item and its action are available.
     */
    private boolean removable;
    private boolean archived;
    private boolean isFromUpdate;
    /**
     * Set once a delete has been applied, so onBackPressed can show the interstitial at once
     * instead of waiting for the open-time threshold.
     */
    private boolean isUpdate;
    /**
     * Sort position written as field_order; it comes from the extras and is replaced by calcOrder
     * whenever the field needs a new place in a category.
     */
    private int order;
    private boolean isLocalUnlimited;
    private AlertDialog deleteDialog;
    private AdView adView;
    private AdRequest adRequest;
    /**
     * Loaded interstitial, or null when none is ready; the callbacks below clear it once it is
     * shown, dismissed or fails, so each loaded ad shows at most once.
     */
    private InterstitialAd mInterstitialAdBack;
    /**
     * Time in milliseconds of the last onResume, read by isOverOpenTime.
     */
    private long openTime;

    /**
     * Receives the result of FieldTypeActivity: the returned category and type id replace the
     * current ones, and both the category label and the type text are refreshed. A cancelled
     * picker leaves everything unchanged.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // Picking a type can move the field to another category; updateField then
                        // sees category differ from initCategory and places the field at the end
                        // of the new category.
                        category = data.getIntExtra("category", 0);
                        type = data.getIntExtra("id", 0);
                        textCategoryTop.setText(TrackerLab.getNameFromCategory(UpdateFieldActivity.this, category));
                        editTextType.setText(TrackerLab.getNameFromType(UpdateFieldActivity.this, type, TrackerLab.TYPE_FORMAT_FULL));
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the extras must be read before initLayout, which uses id, category, type
        // and archived, and the layout must exist before initAds adds the banner to its ad panel.
        initExtraParams();
        initLayout();
        initAds();

        // Only new fields are checked against the per-category limit, and the form stays behind
        // the wait container until onLoadFinished decides; an edit shows the form at once.
        if (id == 0) {
            waitData();
            LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
        }
        else {
            showData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Resetting the clock on each resume means time spent in the type picker does not count
        // toward the back-press ad threshold.
        initOverParams();
    }

    @Override
    protected void onPause() {
        // The banner follows the activity lifecycle: paused here, resumed in onResume and
        // destroyed in onDestroy. adView stays null when ads are off, hence the checks.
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
    protected int getLayout() {
        return R.layout.activity_field_update;
    }

    @Override
    protected int getActivityType() {
        return 1;
    }

    private void initExtraParams() {
        isUpdate = false;
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        id = getIntent().getIntExtra("id", 0);
        initCategory = getIntent().getIntExtra("category", 0);
        appCategory = getIntent().getIntExtra("app_category", 0);
        type = getIntent().getIntExtra("type", 0);
        name = getIntent().getStringExtra("name");
        description = getIntent().getStringExtra("description");
        removable = getIntent().getBooleanExtra("flag", false);
        order = getIntent().getIntExtra("order", 0);
        archived = getIntent().getBooleanExtra("active", false);
        isFromUpdate = getIntent().getBooleanExtra("start", false);
        category = initCategory;
    }

    private void initLayout() {
        if (id > 0) {
            toolBarTitle.setText(getString(R.string.edit_field));
        }
        else {
            toolBarTitle.setText(getString(R.string.add_field));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // The toolbar up arrow goes through onBackPressed, so it gets the same interstitial
        // handling as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        dataContainer = findViewById(R.id.dataContainer);
        noneContainer = findViewById(R.id.noneContainer);
        waitContainer = findViewById(R.id.waitContainer);

        // The label starts from the initial category; the picker callback replaces it when the
        // category changes.
        categoryName = TrackerLab.getNameFromCategory(this, category);

        TextView itemCategoryTop = findViewById(R.id.itemCategoryTop);
        itemCategoryTop.setTypeface(fontBold);
        textCategoryTop = findViewById(R.id.textCategoryTop);
        textCategoryTop.setText(categoryName);
        textCategoryTop.setTypeface(fontLight);

        TextView itemName = findViewById(R.id.itemName);
        itemName.setText(getString(R.string.label_name) + getString(R.string.required_star));
        itemName.setTypeface(fontBold);
        TextInputLayout textInputName = findViewById(R.id.text_input_name);
        textInputName.setTypeface(fontLight);
        editTextName = findViewById(R.id.edit_text_name);
        editTextName.setTypeface(fontLight);
        // switchDisplay is assigned only in this branch, so it is non-null exactly when id > 0,
        // which is the only case in which updateField reads it.
        if (id > 0) {
            typeName = TrackerLab.getNameFromType(this, type, TrackerLab.TYPE_FORMAT_FULL);
            TextView itemActive = findViewById(R.id.itemEnabled);
            itemActive.setTypeface(fontBold);
            switchDisplay = findViewById(R.id.switchDisplay);
            switchDisplay.setTypeface(fontLight);
            switchDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        switchDisplay.setText(R.string.label_enabled_hint);
                    }
                    else {
                        switchDisplay.setText(R.string.label_disabled_hint);
                    }
                }
            });
            // The text is also set directly because setChecked calls the listener only when the
            // state actually changes; if the switch already holds the target state, the label
            // would otherwise stay at its layout default.
            if (!archived) {
                switchDisplay.setText(R.string.label_enabled_hint);
            }
            else {
                switchDisplay.setText(R.string.label_disabled_hint);
            }
            // Checked means shown: an archived field appears unchecked, and updateField maps
            // unchecked back to field_archive 1.
            switchDisplay.setChecked(!archived);
        }
        else {
            LinearLayout enabled = findViewById(R.id.layoutEnabled);
            enabled.setVisibility(View.GONE);
            typeName = "";
        }
        TextView itemType = findViewById(R.id.itemType);
        itemType.setText(getString(R.string.label_type) + getString(R.string.required_star));
        itemType.setTypeface(fontBold);
        TextInputLayout textInputType = findViewById(R.id.text_input_type);
        textInputType.setTypeface(fontLight);
        editTextType = findViewById(R.id.edit_text_type);
        editTextType.setTypeface(fontLight);
        editTextType.setText(typeName);
        // New and removable fields may change type. The box is not focusable by touch, so a tap
        // opens the picker through the click listener instead of the keyboard. Other fields get a
        // disabled type box and a hidden enable row, so their archive state stays as set from the
        // extras.
        if (id == 0 || removable) {
            textInputType.setHint(getString(R.string.label_type_hint));
            editTextType.setFocusableInTouchMode(false);
            editTextType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTypeSelect();
                }
            });
        }
        else {
            textInputType.setHint(getString(R.string.label_type_hint) + getString(R.string.label_non_editable));
            editTextType.setEnabled(false);
            LinearLayout enabled = findViewById(R.id.layoutEnabled);
            enabled.setVisibility(View.GONE);
        }
        TextView itemDescription = findViewById(R.id.itemDescription);
        itemDescription.setTypeface(fontBold);
        TextInputLayout textInputDescription = findViewById(R.id.text_input_description);
        textInputDescription.setTypeface(fontLight);
        textInputDescription.setHint(getString(R.string.label_description_hint) + getString(R.string.label_optional));
        editTextDescription = findViewById(R.id.edit_text_description);
        editTextDescription.setTypeface(fontLight);
        // Name and description are prefilled only when editing; a new field starts empty.
        if (id > 0) {
            editTextName.setText(name);
            editTextDescription.setText(description);
        }
        fab = findViewById(R.id.fab_done);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateField();
            }
        });
        createDeleteDialog();
    }

    /**
     * Builds the confirmation dialog once from a custom layout: Cancel only dismisses, while OK
     * dismisses and then runs deleteData.
     */
    private void createDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.alert_dialog, null);

        TextView textTitle = dialogLayout.findViewById(R.id.text_title);
        textTitle.setText(R.string.delete_parameter_title);
        textTitle.setTypeface(fontBold);

        TextView textMessage = dialogLayout.findViewById(R.id.text_message);
        textMessage.setText(R.string.delete_parameter_message);
        textMessage.setTypeface(fontLight);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        deleteDialog = builder.create();

        MaterialButton btnCancel = dialogLayout.findViewById(R.id.btn_1);
        btnCancel.setText(android.R.string.cancel);
        btnCancel.setTypeface(fontBold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        MaterialButton btnOk = dialogLayout.findViewById(R.id.btn_2);
        btnOk.setText(android.R.string.ok);
        btnOk.setTypeface(fontBold);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteData();
            }
        });
    }

    private void showDeleteDialog() {
        // Skips the call when the dialog is already up, for example after a repeated tap on the
        // menu item.
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * Passes the current category and plan flags to the picker; its answer arrives in the
     * activityResultLauncher callback.
     */
    private void showTypeSelect() {
        Intent intent = new Intent(UpdateFieldActivity.this, FieldTypeActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("app_category", appCategory);
        intent.putExtra("is_unlimited", isLocalUnlimited);
        activityResultLauncher.launch(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item appears only for saved, removable fields; a new field has no row to
        // delete.
        if (id != 0 && removable) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // removable is checked again here, so the delete dialog can open only for removable
        // fields.
        if (item.getItemId() == R.id.action_menu_delete
                && removable) {
            showDeleteDialog();
        }
        return true;
    }

    /**
     * A failed batch keeps the user on the screen with an error toast. On success the screen
     * leaves through onBackPressed with isUpdate already true, so a loaded interstitial can show
     * first.
     */
    private void deleteData() {
        try {
            deleteScheduleData();
        }
        catch (RemoteException e) {
            Toast.makeText(this, getString(R.string.wrong_error), Toast.LENGTH_LONG).show();
            return;
        }
        catch (OperationApplicationException e) {
            Toast.makeText(this, getString(R.string.wrong_error), Toast.LENGTH_LONG).show();
            return;
        }
        onBackPressed();
    }

    /**
     * The field's value rows are deleted before the field row, both in one applyBatch call. The id
     * goes in as a string selection argument; for example, id 7 becomes "7".
     */
    private void deleteScheduleData() throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation
                .newDelete(ContractClass.Values.CONTENT_URI)
                .withSelection("field_id == ?", new String[] {id + ""})
                .build());
        operations.add(ContentProviderOperation
                .newDelete(ContractClass.Fields.CONTENT_URI)
                .withSelection("_id == ?", new String[] {id + ""})
                .build());
        getContentResolver().applyBatch(ContractClass.AUTHORITY, operations);
        isUpdate = true;
    }

    private void updateField() {
        // Name and type are required. For a new field the type text stays empty until a type is
        // picked, because typeName starts as "". The description may be empty.
        if (editTextName.getText().toString().equals("") ||
                editTextType.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.required_fields), Toast.LENGTH_LONG).show();
            return;
        }
        String name = editTextName.getText().toString();
        String description = editTextDescription.getText().toString();
        ContentValues values = new ContentValues();
        values.put("field_name", name);
        values.put("field_type", type);
        values.put("field_category", category);
        values.put("field_description", description);
        // Every field saved from this screen is stored as visible. A new field is removable; an
        // edited one keeps its stored flag, so the Steps field stays non-removable.
        values.put("field_visible", 1);
        if (id > 0) {
            // An edited field keeps its position unless it moved to another category, where
            // calcOrder places it after that category's current last field.
            if (category != initCategory) {
                calcOrder();
            }
            values.put("field_order", order);
            // An unchecked switch archives the field (1); a checked one keeps it active (0).
            if (!switchDisplay.isChecked()) {
                values.put("field_archive", 1);
            }
            else {
                values.put("field_archive", 0);
            }
            String[] selectionArgs = {Integer.toString(id)};
            getContentResolver().update(
                    ContractClass.Fields.CONTENT_URI,
                    values,
                    "_id == ?",
                    selectionArgs);
        }
        else {
            // A new field always goes to the end of its category. If the max-order query returns
            // no row, order keeps the value from the extras, which defaults to 0.
            calcOrder();
            values.put("field_order", order);
            values.put("field_archive", 0);
            values.put("field_removable", 1);
            getContentResolver().insert(
                    ContractClass.Fields.CONTENT_URI,
                    values);
        }
        // The category is remembered and returned as the result, so the caller can show the
        // category the field now belongs to.
        MainPreferences.getInstance(this).setLastOpenCategory(category);
        Intent intent = new Intent();
        intent.putExtra("category", category);
        setResult(RESULT_OK, intent);
        finish();
        // The save interstitial depends only on the plan and the ads period, not on isUpdate or
        // the open-time rule that gate the back-press ad.
        if (isShowAdsInterstitialUpdate() && mInterstitialAdBack != null) {
            mInterstitialAdBack.show(UpdateFieldActivity.this);
        }
    }

    /**
     * Queries FieldsMaxOrder with the category as the only selection argument and no selection
     * string, then sets order to the maximum plus one; for example, a maximum of 4 gives 5. With a
     * null or empty cursor, order is left unchanged, and any returned cursor is closed.
     */
    private void calcOrder() {
        final String[] selectionArgs = {category + ""};
        Cursor cursor = getContentResolver().query(
                ContractClass.FieldsMaxOrder.CONTENT_URI,
                null,
                null,
                selectionArgs,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int maxOrder = cursor.getInt(cursor.getColumnIndex("field_order"));
            order = maxOrder + 1;
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Counts the fields of the current category; the count comes back in onLoadFinished.
        final String[] selectionArgs = {category + ""};
        return new CursorLoader(
                this,
                ContractClass.FieldsNumber.CONTENT_URI,
                null,
                null,
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor is treated as an error: the none container is shown instead of
        // the form.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                getData(cursor);
            }
            else {
                errorData();
            }
        }
        else {
            errorData();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * For example, a count of 9 shows the form, while a count of 10 sends the user to the
     * subscription screen unless isLocalUnlimited is set.
     */
    private void getData(Cursor cursor) {
        int number = cursor.getInt(cursor.getColumnIndex("fields_number"));
        // Without the unlimited option at most 10 fields per category are allowed
        if (isLocalUnlimited || number < 10) {
            showData();
        }
        else {
            noneData();
        }
    }

    /**
     * The three containers are switched so that exactly one is visible: waiting, form or error.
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

    private void noneData() {
        // Replaces this screen with the subscription info screen and passes appCategory as its
        // category; finish keeps back navigation from returning to the blocked form.
        Intent intentSettings = new Intent(getApplicationContext(), InfoSubscriptionOverActivity.class);
        intentSettings.putExtra("flag", true);
        intentSettings.putExtra("category", appCategory);
        intentSettings.putExtra("is_unlimited", isLocalUnlimited);
        startActivity(intentSettings);
        finish();
    }

    private void errorData() {
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    private void restartLoader() {
        waitData();
        LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    private void fieldsEditStart() {
        finish();
        if (isFromUpdate) {
            Intent intentUpdate = new Intent(getApplicationContext(), UpdateFieldsActivity.class);
            intentUpdate.putExtra("is_unlimited", isLocalUnlimited);
            intentUpdate.putExtra("category", category);
            intentUpdate.putExtra("app_category", appCategory);
            startActivity(intentUpdate);
        }
    }

    private void initAds() {
        // Ads load only when isShowAds holds, and the unit is picked from the resource array by
        // MyApp.getCategoryResourceId(). adRequest must be built before initAdsInterstitialBack,
        // which reuses it.
        if (isShowAds()) {
            final String[] ad_unit_ids = getResources().getStringArray(R.array.ad_unit_ids);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                }
            });
            adRequest = new AdRequest.Builder().build();
            adView = new AdView(this);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(ad_unit_ids[MyApp.getCategoryResourceId()]);
            RelativeLayout adPanel = findViewById(R.id.ad_panel);
            adPanel.addView(adView);
            adView.loadAd(adRequest);
            initAdsInterstitialBack();
        }
    }

    private boolean isShowAds() {
        // Unlimited users never get ads; otherwise the preference for the ads period decides.
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    private boolean isShowAdsInterstitialBack() {
        // The back-press ad also needs either a completed delete or enough time since the last
        // resume.
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod()
                && (isUpdate || isOverOpenTime());
    }

    private boolean isShowAdsInterstitialUpdate() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    private void initOverParams() {
        openTime = new Date().getTime();
    }

    // True when at least 10 seconds have passed since the screen was resumed
    private boolean isOverOpenTime() {
        long curTime = new Date().getTime();
        // For example, with openTime at 50000 and now at 58000, the difference is 8000, so a quick
        // back press closes the screen without an ad.
        long diffTime = curTime - openTime;
        return diffTime >= 10000L;
    }

    /**
     * Loads one interstitial for back navigation. Success stores it; failure leaves the field
     * null, so onBackPressed falls through to the default behaviour.
     */
    private void initAdsInterstitialBack() {
        final String[] ad_interstitial_ids = getResources().getStringArray(R.array.ad_interstitial_ids);
        InterstitialAd.load(
                this,
                ad_interstitial_ids[MyApp.getCategoryResourceId()],
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        mInterstitialAdBack = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAdBack = interstitialAd;
                        mInterstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The reference is cleared first, so the repeated onBackPressed
                                // fails the null check and closes the screen through
                                // super.onBackPressed; one user action shows the ad and then
                                // leaves.
                                mInterstitialAdBack = null;
                                onBackPressed();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // When the ad cannot be shown, the screen still closes through the
                                // same path.
                                mInterstitialAdBack = null;
                                onBackPressed();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared as soon as the ad appears, so the same ad cannot be
                                // shown twice.
                                mInterstitialAdBack = null;
                            }
                        });
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // When an ad is shown, leaving the screen is deferred: its dismiss or failure callback
        // calls onBackPressed again. Otherwise the default back behaviour runs.
        if (isShowAdsInterstitialBack() && mInterstitialAdBack != null) {
            mInterstitialAdBack.show(UpdateFieldActivity.this);
        }
        else {
            super.onBackPressed();
        }
    }
}
