/*
 * Screen where the user edits a date range and returns it to the caller. Start and end dates
 * arrive as epoch-millisecond extras and are shown in read-only fields that open a Material date
 * picker. When the done button is pressed, the fields are validated, converted through TrackerLab
 * and sent back with RESULT_OK. Unless the caller marks the user as unlimited, and only while the
 * period-ads preference is on, a banner loads and an interstitial may show. The interstitial
 * appears on a back press once the screen has been resumed for ten seconds, and after the result
 * is set.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.soldevio.bodytracker.model.TrackerLab;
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
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;

public class PeriodActivity extends BaseActivity {

    private TextInputEditText editTextDateFrom;
    private TextInputEditText editTextDateTo;
    private FloatingActionButton fab;

    /**
     * The range dates: filled from the extras, then replaced by the validated values just before
     * they are returned.
     */
    private Date dateFrom;
    private Date dateTo;

    private static final String DATE_PICKER_DIALOG_TAG = "DATE_PICKER_DIALOG_TAG";

    /**
     * Field the open picker writes into. It is set when the dialog opens and cleared after a
     * selection, so a later callback cannot overwrite it.
     */
    private TextInputEditText activeEditTextDate;

    /**
     * True when the caller passed EXTRA_IS_UNLIMITED; it disables every ad path in this screen.
     */
    private boolean isLocalUnlimited;

    private AdView adView;
    private AdRequest adRequest;
    private InterstitialAd mInterstitialAdBack;

    /**
     * Wall-clock milliseconds of the most recent onResume, read by isOverOpenTime.
     */
    private long openTime;

    @Override
    protected int getActivityType() { return ACTIVITY_BACK; }

    @Override
    protected int getLayout() {
        return R.layout.activity_period;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before the layout is built because initLayout fills the fields from
        // dateFrom and dateTo.
        initExtraParams();
        initLayout();
        initAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        // Resetting on every resume restarts the ten-second wait for the back interstitial each
        // time the user returns to this screen.
        initOverParams();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    private void initExtraParams() {
        isLocalUnlimited = getIntent().getBooleanExtra(MyApp.EXTRA_IS_UNLIMITED, false);

        // A missing extra defaults to 0, which gives a Date at the epoch rather than null.
        dateFrom = new Date(getIntent().getLongExtra(MyApp.EXTRA_DATE_FROM, 0));
        dateTo = new Date(getIntent().getLongExtra(MyApp.EXTRA_DATE_TO, 0));
    }

    private void initLayout() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView nameDateFrom = findViewById(R.id.nameDateFrom);
        nameDateFrom.setText(getString(R.string.label_date_from) + getString(R.string.required_star));
        nameDateFrom.setTypeface(fontBold);
        TextInputLayout textDateFrom = findViewById(R.id.text_input_date_from);
        textDateFrom.setTypeface(fontLight);
        editTextDateFrom = findViewById(R.id.edit_text_date_from);
        initDateEditText(editTextDateFrom, dateFrom);

        TextView nameDateTo = findViewById(R.id.nameDateTo);
        nameDateTo.setText(getString(R.string.label_date_to) + getString(R.string.required_star));
        nameDateTo.setTypeface(fontBold);
        TextInputLayout textDateTo = findViewById(R.id.text_input_date_to);
        textDateTo.setTypeface(fontLight);
        editTextDateTo = findViewById(R.id.edit_text_date_to);
        initDateEditText(editTextDateTo, dateTo);

        fab = findViewById(R.id.fab_done);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePeriod();
            }
        });
    }

    private void initDateEditText(TextInputEditText editText, Date date) {
        editText.setTypeface(fontLight);
        // TYPE_NULL plus a null key listener block the soft keyboard and typing, so the text
        // changes only through the date picker.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setKeyListener(null);
        if (date != null && !date.equals("")) editText.setText(TrackerLab.localeDateFormat(TrackerLab.dateToStore(date)));
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePickerDialog(editText);
            }
        });
        // The focus listener covers taps that only move focus to the field without raising a
        // click.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    openDatePickerDialog(editText);
                }
            }
        });
    }

    // DatePicker
    private void openDatePickerDialog(TextInputEditText activeEditText) {

        this.activeEditTextDate = activeEditText;

        // An empty field starts the picker at today. Otherwise the shown text is converted to the
        // store format by TrackerLab and parsed with that same pattern.
        String date = activeEditText.getText().toString().isEmpty() ?
                LocalDate.now().format(DateTimeFormatter.ofPattern(TrackerLab.STORE_DATE_FORMAT)) :
                TrackerLab.storeDateFormat(this.activeEditTextDate.getText().toString());

        LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern(TrackerLab.STORE_DATE_FORMAT));

        // The picker takes UTC milliseconds, so the date is passed as its UTC midnight. The
        // callback reads it back in UTC, which keeps the same calendar day whatever the device
        // zone.
        MaterialDatePicker<Long> datePickerDialog = MaterialDatePicker.Builder.datePicker()
                .setSelection(localDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
                .build();

        datePickerDialog.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                if (activeEditTextDate != null) {
                    // Using UTC here mirrors setSelection. A local zone would move the day for
                    // negative offsets, for example UTC midnight seen at UTC-5 is the previous
                    // evening.
                    LocalDate localDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(selection), ZoneOffset.UTC).toLocalDate();
                    // Written in the locale's short date format; updatePeriod later converts this
                    // text with TrackerLab.storeDateFormat.
                    activeEditTextDate.setText(localDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)));
                    activeEditTextDate = null;
                }
            }
        });
        datePickerDialog.show(getSupportFragmentManager(), DATE_PICKER_DIALOG_TAG);
    }

    private void updatePeriod() {

        // Checks run in order: both fields filled, both convertible (a null from storeDateFormat
        // means the text could not be converted), then start not after end. Each failure shows a
        // toast and keeps the screen open.
        if (editTextDateFrom.getText().toString().equals("") ||
                editTextDateTo.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.required_fields), Toast.LENGTH_LONG).show();
        } else if (TrackerLab.storeDateFormat(editTextDateFrom.getText().toString()) == null
                || TrackerLab.storeDateFormat(editTextDateTo.getText().toString()) == null) {
            Toast.makeText(this, getString(R.string.correct_fields), Toast.LENGTH_LONG).show();
        } else if (TrackerLab.storeDateFormat(editTextDateFrom.getText().toString()).compareTo(TrackerLab.storeDateFormat(editTextDateTo.getText().toString())) > 0) {
            Toast.makeText(this, getString(R.string.correct_fields), Toast.LENGTH_LONG).show();
        } else {

            dateFrom = TrackerLab.storeToDate(TrackerLab.storeDateFormat(editTextDateFrom.getText().toString()));
            dateTo = TrackerLab.storeToDate(TrackerLab.storeDateFormat(editTextDateTo.getText().toString()));

            // The result carries both dates as epoch milliseconds under the same keys as the
            // incoming extras.
            Intent data = new Intent();
            data.putExtra(MyApp.EXTRA_DATE_FROM, dateFrom.getTime());
            data.putExtra(MyApp.EXTRA_DATE_TO, dateTo.getTime());
            setResult(RESULT_OK, data);
            finish();

            // This runs after finish is requested. Unlike the back path, it does not wait for
            // isOverOpenTime.
            if (isShowAdsInterstitialUpdate() && mInterstitialAdBack != null) {
                mInterstitialAdBack.show(this);
            }
        }
    }

    private void initAds() {
        if (isShowAds()) {

            // The ad unit is picked by MyApp.getCategoryResourceId, the same index used for the
            // interstitial.
            String[] adIds = PeriodActivity.this.getResources().getStringArray(R.array.ad_unit_ids);

            MobileAds.initialize(PeriodActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // One request is built and reused for both the banner and the interstitial load.
            adRequest = new AdRequest.Builder().build();

            adView = new AdView(PeriodActivity.this);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(adIds[MyApp.getCategoryResourceId()]);

            RelativeLayout adPanel = findViewById(R.id.ad_panel);
            adPanel.addView(adView);
            adView.loadAd(adRequest);

            // The interstitial loads only when banners are enabled. Otherwise mInterstitialAdBack
            // stays null and both interstitial paths fall through.
            initAdsInterstitialBack();
        }
    }

    private boolean isShowAds() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    /**
     * Same rule as the banner, plus the ten-second condition.
     */
    private boolean isShowAdsInterstitialBack() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod() && isOverOpenTime();
    }

    private boolean isShowAdsInterstitialUpdate() {
        return !isLocalUnlimited && MainPreferences.getInstance(this).isAdsPeriod();
    }

    private void initOverParams() {
        openTime = new Date().getTime();
    }

    // At least 10 seconds since the screen was last resumed
    private boolean isOverOpenTime() {
        // For example, resumed at t=1000 with a back press at t=9000 gives 8000 ms, below 10000,
        // so back navigation proceeds without the ad.
        return new Date().getTime() - openTime >= 10000L;
    }

    private void initAdsInterstitialBack() {
        String[] interstitialIds = PeriodActivity.this.getResources().getStringArray(R.array.ad_interstitial_ids);
        // Loads asynchronously. Until onAdLoaded runs, the field is null and back presses leave
        // normally.
        InterstitialAd.load(PeriodActivity.this, interstitialIds[MyApp.getCategoryResourceId()], adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                mInterstitialAdBack = interstitialAd;

                // Each callback clears the field, so a loaded ad shows at most once. After a
                // dismissal or a failed show, onBackPressed runs again and finds the field null,
                // so it performs the normal back navigation.
                mInterstitialAdBack.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        mInterstitialAdBack = null;
                        onBackPressed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        mInterstitialAdBack = null;
                        onBackPressed();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Clearing the field as soon as the ad appears means the onBackPressed
                        // triggered by dismissal does not show it a second time.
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
        // With an ad ready and the time elapsed, back shows the ad instead of leaving. The screen
        // then closes from the dismissal or failure callback.
        if ( isShowAdsInterstitialBack() && mInterstitialAdBack != null ) {
            mInterstitialAdBack.show(PeriodActivity.this);
        } else {
            super.onBackPressed();
        }
    }

}
