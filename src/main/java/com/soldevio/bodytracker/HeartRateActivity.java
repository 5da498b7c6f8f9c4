/*
 * Measures a pulse from camera preview frames taken with the torch on. Each frame is reduced to
 * one average value, a run of high values is taken as a finger covering the lens, and each drop
 * below the rolling average of recent values counts as a beat. The preview callback, the timer
 * runnable and the progress listener all share state through static fields. onResume opens the
 * camera that the surface callbacks then configure, onPause stops and releases it, and the done
 * button returns the latest bpm once at least ten seconds have been measured.
 */
package com.soldevio.bodytracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.soldevio.bodytracker.heartrate.ImageProcessing;
import com.soldevio.bodytracker.helper.BounceInterpolator;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

@SuppressWarnings("deprecation")
public class HeartRateActivity extends BaseActivity {
    private static final String TAG = "Heart_Rate_Monitor";
    /**
     * Guards against overlapping frame processing: compareAndSet drops any frame that arrives
     * while another is still being handled. Every exit path of the callback must set this back to
     * false, or all later frames are skipped.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Views and helpers are static so that the static callbacks below can reach them; initLayout
     * rebinds them for each new activity instance.
     */
    private static SurfaceView preview = null;
    private static SurfaceHolder previewHolder = null;
    private static Camera camera = null;
    private static TextView textAverageHeartRate = null;
    private static TextView timerTextView = null;
    private static TextView textTotalBeats = null;
    private static ImageView heartDisabled = null;
    private static ImageView heartEnabled = null;
    private static AVLoadingIndicatorView progressMeasurement = null;
    private static CircularProgressBar circularProgressBar;
    private static Animation animationHeartRate;
    private static BounceInterpolator interpolator;
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * averageArray is a ring buffer of the last four frame averages, and averageIndex is its next
     * write slot. Slots holding 0 count as empty when the average is computed.
     */
    private static int averageIndex = 0;
    private final static int averageArraySize = 4;
    private final static int[] averageArray = new int[averageArraySize];
    /**
     * Seconds before a bpm is shown, and also the length of each window whose bpm is
     * range-checked.
     */
    private static final int checkInterval = 10;
    /**
     * Bounds, inclusive, for the bpm of each ten-second window; a window outside them restarts the
     * measurement.
     */
    private static final int minRange = 30;
    private static final int maxRange = 180;
    /**
     * Duration of the progress ring animation; the listener in initLayout treats reaching 100 as
     * the end of measurement.
     */
    private static final int measurementDuration = 30500; //in milliseconds
    /**
     * A frame average above 209 on 11 consecutive frames is what switches the state to FINGER.
     */
    private static final int redLimitNumber = 209;
    private static final int redLimitRepeat = 11;
    /**
     * True once ten seconds have elapsed in the current measurement; donePulse, onPause and the
     * ZERO transition use it to decide whether to keep or reset the shown result.
     */
    private static boolean isCheckInterval = false;
    /**
     * Set by the progress listener when the ring reaches 100; after that no beats are counted and
     * the bpm stays frozen.
     */
    private static boolean isProgressFinished = false;
    /**
     * Window-check state: the beat count, elapsed seconds and window number at the last accepted
     * ten-second boundary.
     */
    private static int currentIntervalBpm = 0;
    private static int prevInterval = 0;
    private static double prevBeats = 0;
    private static double prevSecs = 0;
    private static Vibrator vibrator;
    /**
     * Last bpm shown on screen; this is the value donePulse returns.
     */
    private static int pulse = 0;
    /**
     * Number of consecutive frames above redLimitNumber; any lower frame resets it to zero.
     */
    private static int totalRedScreen;
    private static STATE currentState = STATE.ZERO;
    private static STATE newState;
    private static TYPE currentType = TYPE.GREEN;
    private static int beatsIndex = 0;
    private final static int beatsArraySize = 3;
    private final static int[] beatsArray = new int[beatsArraySize];
    /**
     * Beats counted since the finger was detected; it is a double so the bpm division runs in
     * floating point.
     */
    private static double beats = 0;
    private static long startTime = 0;
    /**
     * A Handler built with no looper argument is bound to the looper of the thread on which this
     * class is initialised.
     */
    private static Handler timerHandler = new Handler();
    /**
     * Redraws the elapsed time as mm:ss every 100 ms until it is removed. For example, 75300 ms
     * gives 75 s, shown as 01:15.
     */
    private static Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            timerTextView.setText(String.format("%02d:%02d", minutes, seconds));
            timerHandler.postDelayed(this, 100);
        }
    };
    /**
     * Handles each preview frame: it detects the finger, runs the measurement start and stop
     * transitions, counts beats against the rolling average and validates each ten-second window.
     */
    private static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (data == null)
                throw new NullPointerException();
            Camera.Size size = cam.getParameters().getPreviewSize();
            if (size == null)
                throw new NullPointerException();

            if (!processing.compareAndSet(false, true))
                return;

            int width = size.width;
            int height = size.height;
            // The buffer is cloned so the averaging works on a copy of the camera's frame array;
            // note that height is passed before width.
            int imgAvg = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(), height, width);

            if (imgAvg > redLimitNumber) {
                totalRedScreen++;
            } else {
                totalRedScreen = 0;
            }

            if (totalRedScreen >= redLimitRepeat) {
                newState = STATE.FINGER;
            } else {
                newState = STATE.ZERO;
            }

            // The UI changes only on a transition, so the timer and the ring animation are started
            // or stopped once per transition rather than on every frame.
            if (newState != currentState) {
                currentState = newState;
                Log.d(TAG, "Change: " + (currentState == STATE.FINGER ? "FINGER" : "ZERO"));
                if (currentState == STATE.ZERO) {
                    timerHandler.removeCallbacks(timerRunnable);
                    // If the finger is lifted after ten seconds, the ring is set to its current
                    // progress and the bpm stays visible. Before ten seconds, the whole display
                    // returns to its idle state.
                    if (isCheckInterval) {
                        circularProgressBar.setProgress(circularProgressBar.getProgress());
                    } else {
                        timerTextView.setText("00:00");
                        textAverageHeartRate.setVisibility(View.INVISIBLE);
                        textTotalBeats.setVisibility(View.INVISIBLE);
                        heartEnabled.setVisibility(View.GONE);
                        heartDisabled.setVisibility(View.VISIBLE);
                        progressMeasurement.hide();
                        circularProgressBar.setProgressWithAnimation(0f, 100L);
                    }
                } else {
                    // Starting on finger: the pulse is cleared, the timer restarts from now, and
                    // the ring animates from 0 to 100 over measurementDuration.
                    pulse = 0;
                    isProgressFinished = false;
                    heartDisabled.setVisibility(View.GONE);
                    heartEnabled.setVisibility(View.VISIBLE);
                    progressMeasurement.smoothToShow();
                    startTime = System.currentTimeMillis();
                    timerHandler.postDelayed(timerRunnable, 0);
                    textAverageHeartRate.setText("");
                    textAverageHeartRate.setVisibility(View.VISIBLE);
                    textTotalBeats.setText("");
                    textTotalBeats.setVisibility(View.VISIBLE);
                    circularProgressBar.setProgress(0f);
                    circularProgressBar.setProgressWithAnimation(100f, (long) measurementDuration);
                }
            }

            // Without a finger, the beat count is discarded so that a new measurement starts from
            // zero.
            if (currentState == STATE.ZERO) {
                beats = 0;
                processing.set(false);
                return;
            }

            // Frames at the extremes 0 or 255 are skipped entirely and are not added to the
            // rolling average.
            if (imgAvg == 0 || imgAvg == 255) {
                beats = 0;
                processing.set(false);
                return;
            }

            // The average uses only non-zero slots, so it also works before the buffer is full.
            // For example, slots {220, 224, 0, 0} give 444 / 2 = 222.
            int averageArraySum = 0;
            int averageArrayCnt = 0;
            for (int i = 0; i < averageArray.length; i++) {
                if (averageArray[i] > 0) {
                    averageArraySum += averageArray[i];
                    averageArrayCnt++;
                }
            }

            int rollingAverage = (averageArrayCnt > 0) ? (averageArraySum / averageArrayCnt) : 0;
            TYPE newType = currentType;
            boolean shouldDrawHeart = false;
            // A beat is counted only on the GREEN to RED change, meaning the first frame below the
            // average after frames above it. With an average of 222, a frame of 218 while GREEN
            // counts one beat, and further low frames stay RED without counting. A frame equal to
            // the average leaves the type unchanged.
            if (imgAvg < rollingAverage) {
                newType = TYPE.RED;
                if (newType != currentType && !isProgressFinished) {
                    beats++;
                    shouldDrawHeart = true;
                    heartEnabled.startAnimation(animationHeartRate);
                    textTotalBeats.setText(Integer.toString((int) beats));
                }
            } else if (imgAvg > rollingAverage) {
                newType = TYPE.GREEN;
            }

            // The frame is written into the buffer only after the comparison, so a frame never
            // takes part in its own reference average; the index wraps before writing.
            if (averageIndex == averageArraySize) averageIndex = 0;
            averageArray[averageIndex] = imgAvg;
            averageIndex++;

            if (newType != currentType) {
                currentType = newType;
            }

            // bpm is the number of beats over the elapsed time, scaled to a minute. For example,
            // 12 beats at 10.0 s give 72. currentInterval is the number of whole ten-second
            // periods that have passed, so at 23.4 s it is 2.
            if (!isProgressFinished) {
                long endTime = System.currentTimeMillis();
                double totalTimeInSecs = (endTime - startTime) / 1000d;
                int bpm = (int) ((beats / totalTimeInSecs) * 60d);
                int currentInterval = (int) totalTimeInSecs / checkInterval;
                if (totalTimeInSecs >= checkInterval) {
                    isCheckInterval = true;
                    if (shouldDrawHeart) {
                        // The first bpm shown hides the loading indicator; the text is updated
                        // only on frames that counted a beat.
                        if (textAverageHeartRate.getText().equals("")) {
                            progressMeasurement.hide();
                        }
                        pulse = bpm;
                        textAverageHeartRate.setText(Integer.toString(bpm));
                    }
                    // On crossing a new ten-second boundary, the bpm is computed from the beats
                    // since the last accepted boundary. For example, 25 beats at 20.1 s after 12
                    // beats at 10.05 s gives 13 / 10.05 × 60 ≈ 77, which is accepted. A value
                    // outside 30 to 180 forces the state to ZERO, so the next frame that still
                    // shows a finger starts a fresh measurement.
                    if (currentInterval > prevInterval) {
                        currentIntervalBpm = (int) (((beats - prevBeats) / (totalTimeInSecs - prevSecs)) * 60);
                        Log.d(TAG, "currentInterval: " + currentInterval +
                                "; currentIntervalBpm: ((" + beats + " - " + prevBeats + ") / (" + totalTimeInSecs + " - " + prevSecs + ")) * 60 = " +
                                (beats - prevBeats) + " / " + (totalTimeInSecs - prevSecs) + " * 60 = " + currentIntervalBpm);
                        if (currentIntervalBpm < minRange || currentIntervalBpm > maxRange) {
                            Log.d(TAG, "heart rate over range : " + currentIntervalBpm);
                            currentState = STATE.ZERO;
                            beats = 0;
                            processing.set(false);
                            return;
                        } else {
                            prevBeats = beats;
                            prevSecs = totalTimeInSecs;
                            prevInterval = currentInterval;
                        }
                    }
                } else {
                    // During the first ten seconds, the window state is held at zero so the first
                    // check measures from the start.
                    isCheckInterval = false;
                    currentIntervalBpm = 0;
                    prevInterval = 0;
                    prevBeats = 0;
                    prevSecs = 0;
                }
            }
            processing.set(false);
        }
    };
    private FloatingActionButton fab;
    private int mHelpDismissed;
    private ArrayList<MaterialShowcaseView> mHelpViews;
    /**
     * Connects the camera to the preview surface; these callbacks use the camera that onResume
     * opened.
     */
    private static SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(previewCallback);
                // The display is rotated 90 degrees for a portrait preview.
                camera.setDisplayOrientation(90);
            } catch (Throwable t) {
            }
        }

        // Turns on the torch and picks the smallest supported preview size that fits the surface,
        // so each frame handed to the callback is as small as the camera allows. If no size fits,
        // the camera's current preview size is kept.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            Camera.Size size = getSmallestPreviewSize(width, height, parameters);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(parameters);
            camera.startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Returns whether the latest frame was below (RED) or above (GREEN) the rolling average.
     */
    public static TYPE getCurrent() {
        return HeartRateActivity.currentType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    private void initLayout() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        Drawable arrBack = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(arrBack);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The preview surface is needed for the camera to deliver preview frames to the callback.
        preview = findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        TextView textTitle = findViewById(R.id.textTitle);
        textTitle.setTypeface(fontBold);

        textAverageHeartRate = findViewById(R.id.textAverageHeartRate);
        textAverageHeartRate.setTypeface(fontBold);

        timerTextView = findViewById(R.id.textTimer);
        timerTextView.setTypeface(fontLight);

        textTotalBeats = findViewById(R.id.textTotalBeats);
        textTotalBeats.setTypeface(fontLight);

        progressMeasurement = findViewById(R.id.progressMeasurement);
        heartDisabled = findViewById(R.id.imageHeartDisabled);
        heartEnabled = findViewById(R.id.imageHeartEnabled);

        HeartRateActivity.isProgressFinished = false;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        circularProgressBar = findViewById(R.id.progressBar);
        // When the ring reaches 100 for the first time in a measurement, the timer is stopped, the
        // measurement is marked finished and the phone vibrates for 500 ms. The flag check stops
        // the vibration from repeating.
        circularProgressBar.setOnProgressChangeListener(new kotlin.jvm.functions.Function1<Float, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(Float progress) {
                if (progress == 100f && !HeartRateActivity.isProgressFinished) {
                    timerHandler.removeCallbacks(timerRunnable);
                    HeartRateActivity.isProgressFinished = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(500);
                    }
                }
                return kotlin.Unit.INSTANCE;
            }
        });
        interpolator = new BounceInterpolator(0.8, 100.0);
        animationHeartRate = AnimationUtils.loadAnimation(this, R.anim.heartrate);
        animationHeartRate.setInterpolator(interpolator);
        HeartRateActivity.isProgressFinished = false;
        // Static fields keep their values across activity instances while the class stays loaded,
        // so the measurement state is reset here for a fresh screen.
        HeartRateActivity.isCheckInterval = false;
        totalRedScreen = 0;
        currentState = STATE.ZERO;
        textAverageHeartRate.setVisibility(View.INVISIBLE);
        textTotalBeats.setVisibility(View.INVISIBLE);
        progressMeasurement.hide();
        heartEnabled.setVisibility(View.GONE);
        heartDisabled.setVisibility(View.VISIBLE);
        fab = findViewById(R.id.fab_done);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                donePulse();
            }
        });

        // The wake lock is created here, acquired in onResume and released in onPause, so the
        // screen stays bright while measuring.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "myapp:doNotDimScreen");
    }

    /**
     * The result is returned only when a bpm has been shown and at least ten seconds were
     * measured. Otherwise a toast is shown and the activity stays open.
     */
    private void donePulse() {
        if (pulse > 0 && isCheckInterval) {
            Intent intent = new Intent();
            intent.putExtra("value", pulse);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else
            Toast.makeText(this, getResources().getString(R.string.correct_fields), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The camera is opened on every resume, because onPause releases it. The tutorial runs once,
     * after 500 ms, with its preference cleared first so it does not repeat.
     */
    protected void onResume() {
        super.onResume();
        preview.setVisibility(View.VISIBLE);
        wakeLock.acquire();
        camera = Camera.open();
        if (MainPreferences.getInstance(this).getIsPulseTutorial()) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                public void run() {
                    MainPreferences.getInstance(HeartRateActivity.this).setIsPulseTutorial(false);
                    showTutorial();
                }
            }, 500);
        }
    }

    /**
     * When a finger is present, this applies the same reset as a ZERO transition. The preview
     * callback is cleared before the camera is stopped and released, so no frame reaches the
     * callback afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (currentState == STATE.FINGER) {
            if (isCheckInterval) {
                circularProgressBar.setProgress(circularProgressBar.getProgress());
            } else {
                timerTextView.setText("00:00");
                textAverageHeartRate.setVisibility(View.INVISIBLE);
                textTotalBeats.setVisibility(View.INVISIBLE);
                heartEnabled.setVisibility(View.GONE);
                heartDisabled.setVisibility(View.VISIBLE);
                progressMeasurement.hide();
                circularProgressBar.setProgress(0f);
            }
            beats = 0;
            currentState = STATE.ZERO;
        }
        timerHandler.removeCallbacks(timerRunnable);
        wakeLock.release();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Among the supported sizes no larger than width by height, returns the one with the smallest
     * area, or null if none fit. For a 1080x1920 surface with sizes 640x480, 320x240 and
     * 1920x1080, the last is too wide, so 320x240 is chosen.
     */
    private static Camera.Size getSmallestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea < resultArea) {
                        result = size;
                    }
                }
            }
        }
        return result;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_heart_rate, menu);
        return true;
    }

    /**
     * Returns true for every item. Only the how-to item does anything, and it shows the tutorial
     * whatever the stored preference says.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_menu_how_to) {
            MainPreferences.getInstance(this).setIsPulseTutorial(false);
            showTutorial();
        }

        return true;
    }

    /**
     * Builds two showcase screens aimed at the done button and shows them in sequence. The dismiss
     * counter clears mHelpViews after both are dismissed, which lets onBackPressed leave the
     * activity again.
     */
    private void showTutorial() {
        int textColor = ContextCompat.getColor(this, R.color.color_text_title);
        int backgroundColor = ContextCompat.getColor(this, R.color.show_case_background_color);

        mHelpViews = new ArrayList<>();

        MaterialShowcaseView help0 = new MaterialShowcaseView.Builder(this)
                .withoutShape()
                .setTarget(fab)
                .setTitleText(getString(R.string.tutorial_heart_rate_title))
                .setTitleTextColor(textColor)
                .setContentText(getString(R.string.tutorial_heart_rate_description))
                .setContentTextColor(textColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(textColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .build();
        mHelpViews.add(help0);

        MaterialShowcaseView help1 = new MaterialShowcaseView.Builder(this)
                .setTarget(fab)
                .setTitleText(getString(R.string.tutorial_done_title))
                .setTitleTextColor(textColor)
                .setContentText(getString(R.string.tutorial_done_description))
                .setContentTextColor(textColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(textColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .setShapePadding(50)
                .build();
        mHelpViews.add(help1);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        mHelpDismissed = 0;
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                mHelpDismissed++;
                if (mHelpDismissed == mHelpViews.size()) mHelpViews.clear();
            }
        });
        // The layout params objects are shared by every help view in the loop below.
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsTitle.setMargins(0, 0, 0, TrackerLab.dpToPx(16, this));

        LinearLayout.LayoutParams paramsContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsContent.setMargins(0, 0, 0, TrackerLab.dpToPx(48, this));
        for (MaterialShowcaseView helpView : mHelpViews) {
            TextView tvContent = helpView.findViewById(R.id.tv_content);
            tvContent.setTypeface(fontLight);
            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvContent.setLayoutParams(paramsContent);
            tvContent.setAlpha(1f);
            TextView tvTitle = helpView.findViewById(R.id.tv_title);
            // A title view with empty text is hidden so that it takes no space.
            if (tvTitle.getText().equals("")) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setTypeface(fontBlack);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                tvTitle.setLayoutParams(paramsTitle);
            }
            TextView tvDismiss = helpView.findViewById(R.id.tv_dismiss);
            tvDismiss.setTypeface(fontBlack);
            tvDismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvDismiss.setAllCaps(true);
            tvDismiss.setLayoutParams(paramsTitle);
            // The dismiss and skip controls are hidden; the views are closed by touch through
            // setDismissOnTouch.
            helpView.findViewById(R.id.tv_dismiss).setVisibility(View.GONE);
            helpView.findViewById(R.id.tv_skip).setVisibility(View.GONE);
            helpView.findViewById(R.id.content_box).bringToFront();
            sequence.addSequenceItem(helpView);
        }
        sequence.start();
    }

    /**
     * While tutorial views are listed, Back removes them and resets the showcase state instead of
     * leaving. When leaving, the preview is hidden first.
     */
    @Override
    public void onBackPressed() {
        if (mHelpViews == null || mHelpViews.size() <= 0) {
            preview.setVisibility(View.INVISIBLE);
            super.onBackPressed();
        } else {
            if (TrackerLab.canLoopList(mHelpViews)) {
                for (int currentIndex = 0; currentIndex < mHelpViews.size(); currentIndex++) {
                    MaterialShowcaseView helpView = mHelpViews.get(currentIndex);
                    if (helpView != null) {
                        helpView.removeFromWindow();
                    }
                }
            }
            new MaterialShowcaseView(this);
            MaterialShowcaseView.resetAll(this);
            mHelpViews.clear();
        }
    }

    @Override
    protected int getActivityType() {
        return 1;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_heart_rate;
    }

    /**
     * Phase of the latest frame relative to the rolling average: RED is below it and GREEN is
     * above it.
     */
    public enum TYPE {
        GREEN, RED
    }

    /**
     * FINGER after 11 consecutive frames above redLimitNumber, and ZERO otherwise.
     */
    public enum STATE {
        FINGER, ZERO
    }
}
