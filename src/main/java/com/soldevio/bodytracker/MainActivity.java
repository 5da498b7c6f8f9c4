/*
 * Runs the main screen: one category's data in three tabbed pages, a floating button that opens a
 * menu of per-category add buttons, and a side drawer for switching category and reaching
 * settings, messages, sharing, rating and the premium screen. onCreate either sends a first run to
 * the intro screen or reads the stored state and binds the views. The first onResume shows a wait
 * panel and calls the inherited initBillingClient, and only onQueryPurchasesSucceeded then
 * relaunches, opens the subscription notice, or builds the pages through showData. Whether a
 * category item is enabled depends on appCategory and the inherited isUnlimited flag, and several
 * paths store a category in MainPreferences and restart the activity to rebuild everything.
 */
package com.soldevio.bodytracker;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.soldevio.bodytracker.accelerometer.StepService;
import com.soldevio.bodytracker.adapter.TabsPagerFragmentAdapter;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.soldevio.bodytracker.settings.SettingsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Depends on BaseActivity for the layout hook, the fonts, toolBarTitle, the isUnlimited and
 * isSubscribed flags, getAdSize and the billing calls. The flow here only fills in the
 * screen-specific parts around them.
 */
public class MainActivity extends BaseActivity {
    /**
     * Holds the StepService instance while bound. mConnection sets it on connect and clears it on
     * disconnect, and stopStepService treats a non-null value as meaning the service exists.
     */
    private StepService mService;

    /**
     * Callback passed to bindService in bindStepService. The cast below assumes the binder
     * returned by StepService is a StepService.StepBinder; any other binder type would throw
     * ClassCastException.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            StepService.StepBinder binder = (StepService.StepBinder)service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process dies, not on a normal unbindService.
            // Clearing the reference keeps later code from using a dead service.
            mService = null;
        }
    };

    private DrawerLayout drawerLayout;
    /**
     * Overlay that waitData makes visible and showData hides again once purchases have been
     * checked.
     */
    private FrameLayout waitContainer;
    private MaterialToolbar toolBar;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Category being displayed, read from MainPreferences in initAppParams. onResume and the
     * drawer compare against it to decide whether to restart the activity with a different
     * category.
     */
    private int lastCategory;
    /**
     * Category most recently picked from the drawer or the add menu. It is recomputed on every
     * pick, so it holds no state across taps.
     */
    private int currentCategoryId;
    /**
     * Category taken from MyApp.getCategoryType() that stays usable without unlimited. Every other
     * category's FAB and drawer item is drawn disabled and leads to the premium screen unless
     * isUnlimited is true.
     */
    private int appCategory;
    private TabsPagerFragmentAdapter adapter;
    private RelativeLayout dataContainer;
    /**
     * Tutorial views built by showTutorial. A non-empty list makes onBackPressed tear the tutorial
     * down instead of doing its usual work.
     */
    private ArrayList<MaterialShowcaseView> mHelpViews;
    /**
     * Counts tutorial steps dismissed in the current sequence. When it reaches the list size, the
     * list is cleared.
     */
    private int mHelpDismissed;
    private FloatingActionButton fabMenu;
    private ExtendedFloatingActionButton fabStep, fabPulse, fabSize, fabWeight, fabWater, fabExercise;
    private Animation animationFabRotateOpen, animationFabRotateClose, animationFabFromBottom;
    /**
     * True while the six add buttons are shown. fabMenuToggle flips it after acting on the old
     * value, and fabMenuClose forces it back to false.
     */
    private boolean isFabOpen;
    /**
     * True from initAppParams until the first showData. It selects the wait-and-billing path in
     * onResume and gates the category checks in onQueryPurchasesSucceeded.
     */
    private boolean isFirstStartActivity;
    private AlertDialog rateDialog;
    /**
     * Limits the back-button rate prompt to one showing per activity instance.
     */
    private boolean isShownDialog;
    /**
     * Snapshot of the stored unlimited flag. onResume compares it with the current preference to
     * detect a purchase or expiry made on another screen.
     */
    private boolean isCurrentActivityUnlimited;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Its initial 0 makes
     * the first press always show the toast.
     */
    private long backPressed;
    /**
     * Created only by initAds when ads are due, so it stays null when ads are off. This is why
     * each lifecycle method checks it before use.
     */
    private AdView adView;

    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected int getActivityType() { return ACTIVITY_MAIN; }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets AppCompat inflate vector drawables from resources on older platforms, such as the
        // tinted icons set on drawer TextViews below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // On the first run, records the install date and hands over to IntroActivity. Nothing else
        // in this activity is initialised on that path.
        if (MainPreferences.getInstance(MainActivity.this).getFirstRun()) {
            MainPreferences.getInstance(MainActivity.this).setInstallDate();
            startActivity((new Intent(MainActivity.this, IntroActivity.class)));
            // Calling finish inside onCreate sends the activity straight to onDestroy without
            // onStart or onResume, so the unbound views are never touched. onDestroy still calls
            // resetBillingClient.
            finish();
        } else {
            // initAppParams must run before initView and the first onResume, because they read the
            // category and unlimited state it loads.
            initAppParams();
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes ad refresh, paired with the pause in onPause.
        if (adView != null) {
            adView.resume();
        }

        // we start background service on resume
        if (MainPreferences.getInstance(MainActivity.this).getPedometerEnable()) {
            // Checking first avoids sending another start request when the pedometer service is
            // already up.
            if (!isServiceRunning(this, StepService.class)) {
                startService(new Intent(this, StepService.class));
            }
        }

        // Another screen, such as settings, may have stored a different category. In that case
        // this instance relaunches itself with its own intent so every view is rebuilt for the new
        // category.
        final int newLastCategory = MainPreferences.getInstance(MainActivity.this).getLastOpenCategory();
        if (lastCategory != newLastCategory) {
            MainPreferences.getInstance(MainActivity.this).setLastOpenCategory(newLastCategory);
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } else {
            // If the unlimited state changed since the snapshot, a fresh MainActivity replaces this
            // one so every enabled or disabled item is recomputed.
            if (isCurrentActivityUnlimited != MainPreferences.getInstance(MainActivity.this).getIsUnlimited()) {
                startActivity((new Intent(getApplicationContext(), MainActivity.class)));
                finish();
            } else {
                // Neither the category nor the unlimited state has changed, so this instance stays
                // and only refreshes the toolbar title.
                toolBarTitle.setText(TrackerLab.getNameFromCategory(MainActivity.this, lastCategory));

                // First resume: the wait overlay covers the screen while billing is queried, and
                // the data views are built later in onQueryPurchasesSucceeded.
                if (isFirstStartActivity) {
                    waitData();
                    initBillingClient();
                } else {
                    // On later resumes, hides the first toolbar menu item unless one of the two
                    // mail conditions in MainPreferences still applies. showData uses the same two
                    // checks to show it.
                    if (!MainPreferences.getInstance(getApplicationContext()).isRateMail() && !MainPreferences.getInstance(getApplicationContext()).isUnlimitedMail(isUnlimited)) {
                        toolBar.getMenu().getItem(0).setVisible(false);
                    }
                }
            }
        }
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

        // Inherited billing cleanup. It runs on every destroy, including the first-run path that
        // never called initBillingClient.
        resetBillingClient();

        super.onDestroy();
    }

    @Override
    void onQueryPurchasesSucceeded() {
        // Refreshes the snapshot so that onResume compares against the state just confirmed by the
        // purchase query.
        isCurrentActivityUnlimited = MainPreferences.getInstance(MainActivity.this).getIsUnlimited();

        // Only the first query result after creation builds the screen. Later calls only update
        // the snapshot.
        if (isFirstStartActivity) {
            // With unlimited, every field row whose field_visible is 0 is switched to 1 through
            // the content provider, so all fields show again.
            if (isUnlimited) {
                ContentValues values = new ContentValues();
                values.put("field_visible", 1);
                String[] selectionArgs = {"0"};

                getContentResolver().update(ContractClass.Fields.CONTENT_URI, values, "field_visible == ?", selectionArgs);
            } else {
                // Without unlimited, only appCategory may be open. A different stored category is
                // overwritten and the screen relaunched with it; this instance builds nothing more.
                if (lastCategory != appCategory) {
                    MainPreferences.getInstance(MainActivity.this).setLastOpenCategory(appCategory);
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                    return;
                }

                // The category id is passed as the sole selection argument with no selection
                // string, and the provider returns the field count for it. If there is no row or
                // no cursor, the count stays 0.
                String[] selectionArgsFieldsNumber = {"" + appCategory};
                int fieldsNumber = 0;

                Cursor cursorFieldsNumber = this.getContentResolver().query(ContractClass.FieldsNumber.CONTENT_URI, null, null, selectionArgsFieldsNumber, null);
                if (cursorFieldsNumber != null) {
                    if (cursorFieldsNumber.moveToFirst()) {
                        fieldsNumber = cursorFieldsNumber.getInt(cursorFieldsNumber.getColumnIndex("fields_number"));
                    }
                    cursorFieldsNumber.close();
                }

                // A free user whose category has more than 10 fields is sent to
                // InfoSubscriptionOverActivity and this screen closes. With 11 fields the notice
                // opens; with 10 or fewer, ads start and the data is shown.
                if (fieldsNumber > 10) {
                    Intent intent = new Intent(getApplicationContext(), InfoSubscriptionOverActivity.class);
                    intent.putExtra("category", appCategory);
                    intent.putExtra("is_unlimited", isUnlimited);
                    startActivity(intent);
                    finish();
                    return;
                } else {
                    // Ads are only set up on the free path that passed the field limit. The
                    // unlimited path never creates adView.
                    initAds();
                }
            }

            // Reached by the unlimited path and by the free path under the field limit. Both
            // return paths above skip it.
            showData();
        }
    }

    private void initAds() {
        if (isShowAds()) {
            // Picks the ad unit by index from a string array, using the category resource index
            // from MyApp. The array must have an entry at that index.
            String[] adUnitIds = getResources().getStringArray(R.array.ad_unit_ids);
            String adUnitId = adUnitIds[MyApp.getCategoryResourceId()];

            // The completion listener is empty, so the banner request below is sent without
            // waiting for initialization to finish.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();

            // The banner is built in code and added to the ad_panel container, using the size from
            // the inherited getAdSize.
            adView = new AdView(this);
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(adUnitId);
            RelativeLayout adPanel = this.findViewById(R.id.ad_panel);
            adPanel.addView(adView);
            adView.loadAd(adRequest);
        }
    }

    private boolean isShowAds() {
        // Ads appear only for non-unlimited users inside the ad period kept by MainPreferences.
        return !isUnlimited && MainPreferences.getInstance(MainActivity.this).isAdsPeriod();
    }

    /**
     * Wait state: shows the overlay, locks the drawer shut, hides the first menu item and removes
     * the navigation icon, so nothing can be opened before showData runs.
     */
    private void waitData() {
        waitContainer.setVisibility(View.VISIBLE);

        // Locking the drawer also blocks the edge swipe, not just the icon.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        toolBar.getMenu().getItem(0).setVisible(false);
        toolBar.setNavigationIcon(null);
    }

    /**
     * Builds the FAB menu, pages and drawer, then undoes each restriction from waitData. It relies
     * on appCategory and isUnlimited already being final for this instance.
     */
    private void showData() {
        initFabMenu();
        initViewPager();
        initNavigationView();

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // Restores the icon removed in waitData. The navigation click listener from initView opens
        // the drawer.
        toolBar.setNavigationIcon(R.drawable.ic_menu_white_24dp);

        if (MainPreferences.getInstance(getApplicationContext()).isRateMail() || MainPreferences.getInstance(getApplicationContext()).isUnlimitedMail(isUnlimited)) {
            toolBar.getMenu().getItem(0).setVisible(true);
        }

        // The overlay is made INVISIBLE rather than GONE, so it keeps its place in the layout.
        waitContainer.setVisibility(View.INVISIBLE);

        if (isFirstStartActivity) {
            // Cleared here so the tutorial check below runs once per instance.
            isFirstStartActivity = false;

            if (MainPreferences.getInstance(MainActivity.this).getIsTutorial()) {
                // The tutorial waits 500 ms on the main looper, giving the tab views created by
                // the mediator in initViewPager time to be laid out before showTutorial targets
                // them. The preference is cleared first, so the tutorial is offered only once.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainPreferences.getInstance(MainActivity.this).setIsTutorial(false);
                        showTutorial();
                    }
                }, 500);
            }
        }
    }

    /**
     * Resets the per-instance flags and loads the displayed category, the category that is always
     * allowed, and the unlimited snapshot.
     */
    private void initAppParams() {
        isFabOpen = false;
        isFirstStartActivity = true;
        isShownDialog = false;

        lastCategory = MainPreferences.getInstance(MainActivity.this).getLastOpenCategory();
        appCategory = MyApp.getCategoryType();
        isCurrentActivityUnlimited = MainPreferences.getInstance(MainActivity.this).getIsUnlimited();
    }

    private void initView() {
        // The rate dialog is built once, here, so the state of its third button is fixed when the
        // activity is created.
        createRateDialog();

        drawerLayout = findViewById(R.id.drawer_layout);
        dataContainer = findViewById(R.id.dataContainer);
        waitContainer = findViewById(R.id.waitContainer);

        // Three animations are shared by all buttons: the main button rotates open or closed, and
        // the six add buttons rise from the bottom.
        animationFabRotateOpen = AnimationUtils.loadAnimation(this, R.anim.rotate_open_anim);
        animationFabRotateClose = AnimationUtils.loadAnimation(this, R.anim.rotate_close_anim);
        animationFabFromBottom = AnimationUtils.loadAnimation(this, R.anim.from_bottom_anim);

        fabMenu = findViewById(R.id.fab_menu);
        fabMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main button only opens or closes the menu. Each add button's own action is
                // set in initFabMenu once purchases are known.
                fabMenuToggle();
            }
        });

        fabExercise = findViewById(R.id.fab_exercise);
        // Each label is a spacer string followed by the category name, drawn in the inherited
        // light font.
        fabExercise.setText(getString(R.string.fab_space) + getString(R.string.category_exercise));
        fabExercise.setTypeface(fontLight);

        fabStep = findViewById(R.id.fab_step);
        fabStep.setText(getString(R.string.fab_space) + getString(R.string.category_step));
        fabStep.setTypeface(fontLight);

        fabWater = findViewById(R.id.fab_water);
        fabWater.setText(getString(R.string.fab_space) + getString(R.string.category_water));
        fabWater.setTypeface(fontLight);

        fabPulse = findViewById(R.id.fab_pulse);
        fabPulse.setText(getString(R.string.fab_space) + getString(R.string.category_pulse));
        fabPulse.setTypeface(fontLight);

        fabSize = findViewById(R.id.fab_size);
        fabSize.setText(getString(R.string.fab_space) + getString(R.string.category_size));
        fabSize.setTypeface(fontLight);

        fabWeight = findViewById(R.id.fab_weight);
        fabWeight.setText(getString(R.string.fab_space) + getString(R.string.category_weight));
        fabWeight.setTypeface(fontLight);

        toolBar = findViewById(R.id.toolbar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // Only the message action is handled here. Any other item returns false so the default
        // handling can run.
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_message) {
                    startMessagesActivity();
                    return true;
                }
                return false;
            }
        });

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Three pages exist, so a limit of 2 keeps the pages next to the current one alive and
        // avoids reloading when the user swipes between tabs.
        viewPager.setOffscreenPageLimit(2);
        // The adapter is created here but only attached in initViewPager, after initParams gives
        // it the category and unlimited state.
        adapter = new TabsPagerFragmentAdapter(this);
    }

    /**
     * Each of the six add buttons follows one pattern: if it matches appCategory (literals 0 to 5,
     * weight to exercise) or the user is unlimited, it gets a title-coloured icon and opens that
     * category's add screen. Otherwise it is greyed and opens the premium screen. Either way, the
     * menu then closes.
     */
    private void initFabMenu() {
        Drawable fab_exercise_drawable = AppCompatResources.getDrawable(this, R.drawable.ic_dumbbell_24dp);
        // The exercise button is enabled when appCategory is 5 or isUnlimited is true.
        if (appCategory == 5 || isUnlimited) {
            fab_exercise_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_title), BlendModeCompat.SRC_IN));
            fabExercise.setIcon(fab_exercise_drawable);
            fabExercise.setTextColor(ContextCompat.getColor(this, R.color.color_text_title));

            fabExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fabMenuUpdate picks the add screen from the clicked view's id, so the
                    // listener needs the view.
                    fabMenuUpdate(v);
                    fabMenuToggle();
                }
            });
        } else {
            fab_exercise_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_icon_disabled), BlendModeCompat.SRC_IN));
            fabExercise.setIcon(fab_exercise_drawable);
            fabExercise.setTextColor(ContextCompat.getColor(this, R.color.color_text_title_disabled));

            fabExercise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A locked category sends the user to the premium screen instead of an add
                    // screen.
                    startPremiumActivity();
                    fabMenuToggle();
                }
            });
        }

        Drawable fab_step_drawable = AppCompatResources.getDrawable(this, R.drawable.ic_foot_white_24dp);
        // The step button is enabled when appCategory is 4; its click goes to the separate step
        // editor in fabMenuUpdate.
        if (appCategory == 4 || isUnlimited) {
            fab_step_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_title), BlendModeCompat.SRC_IN));
            fabStep.setIcon(fab_step_drawable);
            fabStep.setTextColor(ContextCompat.getColor(this, R.color.color_text_title));

            fabStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenuUpdate(v);
                    fabMenuToggle();
                }
            });
        } else {
            fab_step_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_icon_disabled), BlendModeCompat.SRC_IN));
            fabStep.setIcon(fab_step_drawable);
            fabStep.setTextColor(ContextCompat.getColor(this, R.color.color_text_title_disabled));

            fabStep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPremiumActivity();
                    fabMenuToggle();
                }
            });
        }

        Drawable fab_water_drawable = AppCompatResources.getDrawable(this, R.drawable.ic_water_empty_white_24dp);
        // The water button is enabled when appCategory is 3.
        if (appCategory == 3 || isUnlimited) {
            fab_water_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_title), BlendModeCompat.SRC_IN));
            fabWater.setIcon(fab_water_drawable);
            fabWater.setTextColor(ContextCompat.getColor(this, R.color.color_text_title));

            fabWater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenuUpdate(v);
                    fabMenuToggle();
                }
            });
        } else {
            fab_water_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_icon_disabled), BlendModeCompat.SRC_IN));
            fabWater.setIcon(fab_water_drawable);
            fabWater.setTextColor(ContextCompat.getColor(this, R.color.color_text_title_disabled));

            fabWater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPremiumActivity();
                    fabMenuToggle();
                }
            });
        }

        Drawable fab_pulse_drawable = AppCompatResources.getDrawable(this, R.drawable.ic_favorite_border_white_24dp);
        // The pulse button is enabled when appCategory is 2.
        if (appCategory == 2 || isUnlimited) {
            fab_pulse_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_title), BlendModeCompat.SRC_IN));
            fabPulse.setIcon(fab_pulse_drawable);
            fabPulse.setTextColor(ContextCompat.getColor(this, R.color.color_text_title));

            fabPulse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenuUpdate(v);
                    fabMenuToggle();
                }
            });
        } else {
            fab_pulse_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_icon_disabled), BlendModeCompat.SRC_IN));
            fabPulse.setIcon(fab_pulse_drawable);
            fabPulse.setTextColor(ContextCompat.getColor(this, R.color.color_text_title_disabled));

            fabPulse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPremiumActivity();
                    fabMenuToggle();
                }
            });
        }

        Drawable fab_size_drawable = AppCompatResources.getDrawable(this, R.drawable.ic_ruler_white_24dp);
        // The size button is enabled when appCategory is 1.
        if (appCategory == 1 || isUnlimited) {
            fab_size_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_title), BlendModeCompat.SRC_IN));
            fabSize.setIcon(fab_size_drawable);
            fabSize.setTextColor(ContextCompat.getColor(this, R.color.color_text_title));

            fabSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenuUpdate(v);
                    fabMenuToggle();
                }
            });
        } else {
            fab_size_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_icon_disabled), BlendModeCompat.SRC_IN));
            fabSize.setIcon(fab_size_drawable);
            fabSize.setTextColor(ContextCompat.getColor(this, R.color.color_text_title_disabled));

            fabSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPremiumActivity();
                    fabMenuToggle();
                }
            });
        }

        Drawable fab_weight_drawable = AppCompatResources.getDrawable(this, R.drawable.ic_scale_24dp);
        // The weight button is enabled when appCategory is 0.
        if (appCategory == 0 || isUnlimited) {
            fab_weight_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_title), BlendModeCompat.SRC_IN));
            fabWeight.setIcon(fab_weight_drawable);
            fabWeight.setTextColor(ContextCompat.getColor(this, R.color.color_text_title));

            fabWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenuUpdate(v);
                    fabMenuToggle();
                }
            });
        } else {
            fab_weight_drawable.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_text_icon_disabled), BlendModeCompat.SRC_IN));
            fabWeight.setIcon(fab_weight_drawable);
            fabWeight.setTextColor(ContextCompat.getColor(this, R.color.color_text_title_disabled));

            fabWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPremiumActivity();
                    fabMenuToggle();
                }
            });
        }
    }

    private void initViewPager() {
        // initParams must run before setAdapter, so the pages are created for the stored category
        // with the correct lock state.
        adapter.initParams(lastCategory, appCategory, isUnlimited);
        viewPager.setAdapter(adapter);

        // The mediator links the tabs to the pager and gives positions 0, 1 and 2 their icons. Any
        // other position gets no icon.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                switch (position) {
                    case 0:
                        tab.setIcon(R.drawable.ic_tab_actual_24dp);
                        break;
                    case 1:
                        tab.setIcon(R.drawable.ic_tab_chart_24dp);
                        break;
                    case 2:
                        tab.setIcon(R.drawable.ic_tab_history_24dp);
                        break;
                }
            }
        }).attach();
    }

    private void initNavigationView() {
        // The six category items use the same enable rule as the add buttons: the item for
        // appCategory, or all of them when unlimited.
        initDrawerItem(R.id.drawer_item_weight, R.drawable.ic_scale_24dp, (appCategory == 0 || isUnlimited));
        initDrawerItem(R.id.drawer_item_size, R.drawable.ic_ruler_white_24dp, (appCategory == 1 || isUnlimited));
        initDrawerItem(R.id.drawer_item_pulse, R.drawable.ic_favorite_border_white_24dp, (appCategory == 2 || isUnlimited));
        initDrawerItem(R.id.drawer_item_water, R.drawable.ic_water_empty_white_24dp, (appCategory == 3 || isUnlimited));
        initDrawerItem(R.id.drawer_item_step, R.drawable.ic_foot_white_24dp, (appCategory == 4 || isUnlimited));
        initDrawerItem(R.id.drawer_item_exercise, R.drawable.ic_dumbbell_24dp, (appCategory == 5 || isUnlimited));

        // The utility items are always enabled.
        initDrawerItem(R.id.drawer_item_settings, R.drawable.ic_settings_white_24dp, true);
        initDrawerItem(R.id.drawer_item_email, R.drawable.ic_email_white_24dp, true);
        initDrawerItem(R.id.drawer_item_report, R.drawable.ic_report_problem_white_24dp, true);
        initDrawerItem(R.id.drawer_item_share, R.drawable.ic_share_white_24dp, true);
        initDrawerItem(R.id.drawer_item_rate, R.drawable.ic_favorite_white_24dp, true);
        initDrawerItem(R.id.drawer_item_pro, R.drawable.ic_whatshot_white_24dp, true);
        // The no-ads item is hidden for unlimited users, so it is only wired when ads could apply.
        if (isUnlimited) {
            LinearLayout layoutItemNoAds = findViewById(R.id.layout_item_noads);
            layoutItemNoAds.setVisibility(View.GONE);
        } else {
            initDrawerItem(R.id.drawer_item_noads, R.drawable.ic_close_white_24dp, true);
        }
    }

    /**
     * Styles one drawer TextView as enabled or greyed, places its icon on the trailing side for
     * right-to-left locales and the leading side otherwise, and routes its click by comparing the
     * captured textId with the known item ids.
     */
    private void initDrawerItem(int textId, int iconId, boolean isEnabled) {
        Drawable icon = AppCompatResources.getDrawable(this, iconId);
        TextView textView = findViewById(textId);
        textView.setTypeface(fontLight);

        if (isEnabled) {
            icon.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_nav_icon), BlendModeCompat.SRC_IN));
            // In right-to-left layouts the icon goes in the right compound slot, so it still sits
            // at the start of the reading direction.
            if (TrackerLab.isRTL()) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            textView.setTextColor(ContextCompat.getColor(this, R.color.color_nav_text));
        } else {
            icon.setColorFilter(BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.color_nav_disabled_icon), BlendModeCompat.SRC_IN));
            if (TrackerLab.isRTL()) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            textView.setTextColor(ContextCompat.getColor(this, R.color.color_nav_disabled_text));
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer closes before any action, including taps on the current category that
                // otherwise do nothing.
                drawerLayout.closeDrawer(GravityCompat.START);

                switch (textId) {
                    case R.id.drawer_item_settings:
                        startSettingsActivity();
                        break;
                    case R.id.drawer_item_email:
                        startMessagesActivity();
                        break;
                    case R.id.drawer_item_report:
                        startSendActivity();
                        break;
                    case R.id.drawer_item_share:
                        shareLink();
                        break;
                    case R.id.drawer_item_rate:
                        rateApp();
                        break;
                    case R.id.drawer_item_pro:
                        startPremiumActivity();
                        break;
                    // The no-ads item opens the same premium screen as the premium item.
                    case R.id.drawer_item_noads:
                        startPremiumActivity();
                        break;
                    case R.id.drawer_item_weight:
                    case R.id.drawer_item_size:
                    case R.id.drawer_item_pulse:
                    case R.id.drawer_item_water:
                    case R.id.drawer_item_step:
                    case R.id.drawer_item_exercise:
                        // Tapping the category already shown does nothing. A different enabled
                        // category is stored and the activity relaunched to rebuild around it. A
                        // disabled one opens the premium screen and leaves the stored category
                        // unchanged.
                        currentCategoryId = navItemToCategory(textId);
                        if (lastCategory != currentCategoryId) {
                            if (isEnabled) {
                                MainPreferences.getInstance(MainActivity.this).setLastOpenCategory(currentCategoryId);
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            } else {
                                startPremiumActivity();
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Stores a new category and starts a fresh MainActivity without finishing this one.
     */
    private void setLastCategory(int newCategory) {
        lastCategory = newCategory;
        MainPreferences.getInstance(MainActivity.this).setLastOpenCategory(lastCategory);
        startActivity((new Intent(getApplicationContext(), MainActivity.class)));
    }

    private void startSettingsActivity() {
        startActivity((new Intent(getApplicationContext(), SettingsActivity.class)));
    }

    /**
     * Passes the three inherited purchase flags as extras. startSendActivity sends the same set.
     */
    private void startMessagesActivity() {
        Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
        intent.putExtra("is_unlimited", isUnlimited);
        intent.putExtra("is_sub_1", isSubscribed1);
        intent.putExtra("is_sub_2", isSubscribed2);
        startActivity(intent);
    }

    private void startSendActivity() {
        Intent intent = new Intent(getApplicationContext(), SendActivity.class);
        intent.putExtra("is_unlimited", isUnlimited);
        intent.putExtra("is_sub_1", isSubscribed1);
        intent.putExtra("is_sub_2", isSubscribed2);
        startActivity(intent);
    }

    /**
     * Shares the app name plus a store link built from the package name through the link_share
     * format string, using the system chooser.
     */
    private void shareLink()  {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n" +
                (getResources().getString(R.string.link_share, getPackageName())));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.drawer_item_share)));
    }

    private void rateApp()  {
        // Only opens the store when TrackerLab reports a connection; otherwise a toast explains
        // why nothing happened.
        if (TrackerLab.isInternetConnection(this)) {
            // Turns off the rate prompt flag before leaving, so the rating request is not shown
            // again after the user has gone to rate.
            MainPreferences.getInstance(MainActivity.this).setIsDialog("PREF_IS_RATE_DIALOG", false);

            try {
                // Tries the store's own URI scheme first. If no app handles it,
                // ActivityNotFoundException is thrown and the web link for the same package is
                // opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_market, getPackageName()))));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_http, getPackageName()))));
            }
        } else {
            Toast.makeText(this, getString(R.string.str_no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    private void startPremiumActivity() {
        startActivity(new Intent(getApplicationContext(), PremiumActivity.class));
    }

    /**
     * Acts on the state before flipping it. Starting closed (false), setFabVisibility shows the
     * six buttons and setFabAnimation plays the opening animation, then the flag becomes true. The
     * next call reverses this.
     */
    private void fabMenuToggle() {
        setFabVisibility(isFabOpen);
        setFabAnimation(isFabOpen);
        isFabOpen = !isFabOpen;
    }

    /**
     * The step category uses its own editor. Every other category goes to the shared update screen
     * with the category id.
     */
    private void fabMenuUpdate(View view) {
        currentCategoryId = addItemToCategory(view.getId());
        if (currentCategoryId == MyApp.CATEGORY_STEP) {
            startUpdateStepActivity();
        } else {
            startUpdateActivity(currentCategoryId);
        }
    }

    /**
     * Maps an add button id to its category. Any unlisted id, including the weight button, falls
     * to the weight category.
     */
    private int addItemToCategory(int itemId) {
        switch (itemId) {
            case R.id.fab_step:
                return MyApp.CATEGORY_STEP;
            case R.id.fab_pulse:
                return MyApp.CATEGORY_PULSE;
            case R.id.fab_size:
                return MyApp.CATEGORY_SIZE;
            case R.id.fab_water:
                return MyApp.CATEGORY_WATER;
            case R.id.fab_exercise:
                return MyApp.CATEGORY_EXERCISE;
            default:
                return MyApp.CATEGORY_WEIGHT;
        }
    }

    /**
     * Same mapping for drawer items. The weight item and any unknown id give the weight category.
     */
    private int navItemToCategory(int itemId) {
        switch (itemId) {
            case R.id.drawer_item_step:
                return MyApp.CATEGORY_STEP;
            case R.id.drawer_item_pulse:
                return MyApp.CATEGORY_PULSE;
            case R.id.drawer_item_size:
                return MyApp.CATEGORY_SIZE;
            case R.id.drawer_item_water:
                return MyApp.CATEGORY_WATER;
            case R.id.drawer_item_exercise:
                return MyApp.CATEGORY_EXERCISE;
            default:
                return MyApp.CATEGORY_WEIGHT;
        }
    }

    /**
     * Closes the menu without toggling, used by the back button. It forces the flag to false
     * whatever its old value was.
     */
    private void fabMenuClose() {
        fabWeight.setVisibility(View.INVISIBLE);
        fabSize.setVisibility(View.INVISIBLE);
        fabPulse.setVisibility(View.INVISIBLE);
        fabWater.setVisibility(View.INVISIBLE);
        fabStep.setVisibility(View.INVISIBLE);
        fabExercise.setVisibility(View.INVISIBLE);

        fabMenu.startAnimation(animationFabRotateClose);

        isFabOpen = false;
    }

    /**
     * The parameter hides the field of the same name. false means the menu is currently closed and
     * should open.
     */
    private void setFabVisibility(boolean isFabOpen) {
        if (!isFabOpen) {
            fabWeight.setVisibility(View.VISIBLE);
            fabSize.setVisibility(View.VISIBLE);
            fabPulse.setVisibility(View.VISIBLE);
            fabWater.setVisibility(View.VISIBLE);
            fabStep.setVisibility(View.VISIBLE);
            fabExercise.setVisibility(View.VISIBLE);
        } else {
            fabWeight.setVisibility(View.INVISIBLE);
            fabSize.setVisibility(View.INVISIBLE);
            fabPulse.setVisibility(View.INVISIBLE);
            fabWater.setVisibility(View.INVISIBLE);
            fabStep.setVisibility(View.INVISIBLE);
            fabExercise.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only opening animates the six buttons. Closing rotates the main button, and the buttons
     * vanish at once through setFabVisibility.
     */
    private void setFabAnimation(boolean isFabOpen) {
        if (!isFabOpen) {
            fabMenu.startAnimation(animationFabRotateOpen);

            fabWeight.startAnimation(animationFabFromBottom);
            fabSize.startAnimation(animationFabFromBottom);
            fabPulse.startAnimation(animationFabFromBottom);
            fabWater.startAnimation(animationFabFromBottom);
            fabStep.startAnimation(animationFabFromBottom);
            fabExercise.startAnimation(animationFabFromBottom);
        } else {
            fabMenu.startAnimation(animationFabRotateClose);
        }
    }

    private void startUpdateStepActivity() {
        Intent intent = new Intent(getApplicationContext(), UpdateStepActivity.class);
        intent.putExtra("is_unlimited", isUnlimited);
        // Today's date is passed in the storage format TrackerLab uses, so the editor opens on
        // today's entry.
        intent.putExtra("date", TrackerLab.todayDateToStore());
        startActivity(intent);
    }

    private void startUpdateActivity(int category) {
        Intent intent = new Intent(getApplicationContext(), UpdateActivity.class);
        intent.putExtra("is_unlimited", isUnlimited);
        intent.putExtra("category", category);
        intent.putExtra("date", TrackerLab.todayDateToStore());
        // Also passes the flag extra, which the step editor launch above does not send.
        intent.putExtra("flag", true);
        startActivity(intent);
    }

    /**
     * Builds the custom rate dialog with three buttons. Closing it with the back key or by
     * touching outside counts as cancel and sets the remind interval, while each button dismisses
     * it and applies its own preference change.
     */
    private void createRateDialog() {
        View view = getLayoutInflater().inflate(R.layout.rate_dialog, null);

        TextView text_title = view.findViewById(R.id.text_title);
        text_title.setTypeface(fontBold);

        TextView text_message = view.findViewById(R.id.text_message);
        text_message.setTypeface(fontLight);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        // The dialog is created before its buttons are wired, because every button listener closes
        // over rateDialog.
        rateDialog = builder.create();

        MaterialButton btn_1 = view.findViewById(R.id.btn_1);
        btn_1.setTypeface(fontBold);
        btn_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not fire the cancel listener, so this path leaves the remind
                // interval alone and only rateApp's flag change applies.
                rateDialog.dismiss();
                rateApp();
            }
        });

        MaterialButton btn_2 = view.findViewById(R.id.btn_2);
        btn_2.setTypeface(fontBold);
        btn_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
                // Choosing feedback also turns the rate prompt off before opening the report
                // screen.
                MainPreferences.getInstance(MainActivity.this).setIsDialog("PREF_IS_RATE_DIALOG", false);
                startSendActivity();
            }
        });

        MaterialButton btn_3 = view.findViewById(R.id.btn_3);
        btn_3.setTypeface(fontBold);
        // With no remind interval stored yet, the third button offers a later reminder by setting
        // the interval. Once an interval exists, it becomes a refusal that turns the prompt off
        // for good.
        if (MainPreferences.getInstance(MainActivity.this).getRemindInterval("PREF_REMIND_RATE_INTERVAL") == 0) {
            btn_3.setText(R.string.rate_dialog_cancel);
            btn_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateDialog.dismiss();
                    MainPreferences.getInstance(MainActivity.this).setRemindInterval("PREF_REMIND_RATE_INTERVAL");
                }
            });
        } else {
            btn_3.setText(R.string.rate_dialog_no);
            btn_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateDialog.dismiss();
                    MainPreferences.getInstance(MainActivity.this).setIsDialog("PREF_IS_RATE_DIALOG", false);
                }
            });
        }

        // Back key or an outside touch cancels the dialog and is treated like the remind-later
        // choice.
        rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainPreferences.getInstance(MainActivity.this).setRemindInterval("PREF_REMIND_RATE_INTERVAL");
            }
        });
    }

    private void showRateDialog() {
        // The guard avoids calling show on a dialog that is already up.
        if (!rateDialog.isShowing()) rateDialog.show();
    }

    @Override
    public void onBackPressed() {
        // While tutorial views exist, back removes every one from the window, asks the library to
        // reset all showcases, and empties the list. Nothing else on the screen reacts to that
        // press.
        if ((mHelpViews != null) && (mHelpViews.size() > 0)) {
            MaterialShowcaseView showCaseView;

            if (TrackerLab.canLoopList(mHelpViews)) {
                for (int i = 0; i < mHelpViews.size(); i++) {
                    showCaseView = mHelpViews.get(i);
                    if (showCaseView != null) showCaseView.removeFromWindow();
                }
            }

            new MaterialShowcaseView(MainActivity.this);
            MaterialShowcaseView.resetAll(MainActivity.this);
            mHelpViews.clear();
        } else {
            // Otherwise back handles one thing per press, in order: close the drawer, close the
            // add menu, dismiss the rate dialog, show the rate dialog once if it is due and there
            // is a connection, then exit.
            if ((drawerLayout != null) && (drawerLayout.isDrawerOpen(GravityCompat.START))) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else if (isFabOpen) {
                fabMenuClose();
            } else if (rateDialog.isShowing()) {
                rateDialog.dismiss();
            } else if (MainPreferences.getInstance(MainActivity.this).isRateDialog() && TrackerLab.isInternetConnection(this) && !isShownDialog) {
                isShownDialog = true;
                showRateDialog();
            } else {
                // Exit needs two presses within 2000 ms. A press at t shows the toast and stores
                // t; a second one at t+1500 satisfies t+2000 > t+1500 and opens the home screen,
                // while one at t+2500 shows the toast again. The activity is not finished, only
                // sent behind the launcher.
                if (backPressed + 2000 > System.currentTimeMillis()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.str_press_back), Toast.LENGTH_SHORT).show();
                    backPressed = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Scans the services reported by ActivityManager and matches on the fully qualified class
     * name. Integer.MAX_VALUE asks for the whole list.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * From API 26 on, the service is started as a foreground service; older versions use a plain
     * start.
     */
    private void startStepService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, StepService.class));
        } else {
            startService(new Intent(this, StepService.class));
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and the binder arrives asynchronously in
     * mConnection, so mService stays null until then.
     */
    private void bindStepService() {
        bindService(new Intent(this, StepService.class), mConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
    }

    private void unbindStepService() {
        // unbindService throws when the connection is not bound. The exception is swallowed so
        // this can be called whether or not a bind happened.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void stopStepService() {
        // Stops the service only when mService was set by a successful bind.
        if (mService != null) {
            stopService(new Intent(this, StepService.class));
        }
    }

    /**
     * Builds six showcase steps: an intro with no highlight shape, the add button, the three tabs
     * and toolbar child 2. It restyles their text, then runs them in sequence, counting dismissals
     * so the list empties when the last step closes.
     */
    private void showTutorial() {
        int contentColor = ContextCompat.getColor(this, R.color.color_text_title);
        int backgroundColor = ContextCompat.getColor(this, R.color.show_case_background_color);

        mHelpViews = new ArrayList<>();

        MaterialShowcaseView showCaseView;

        // getChildAt(0) of the TabLayout is its tab strip, and its children are the tab views, so
        // index 0 here is the first tab. These exist only after the mediator has attached.
        showCaseView = (new MaterialShowcaseView.Builder(this))
                .withoutShape()
                .setTarget(((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0))
                .setTitleText(getString(R.string.info_hello))
                .setTitleTextColor(contentColor)
                .setContentText(getString(R.string.tutorial_intro, getString(R.string.tutorial_start_it)))
                .setContentTextColor(contentColor)
                .setDismissText(getString(R.string.tutorial_start_it))
                .setDismissTextColor(contentColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .build();
        mHelpViews.add(showCaseView);

        // The add button text differs when the allowed category is steps. Both versions append the
        // free-category sentence for the category on screen.
        String fabTitle, fabDescription;
        if (appCategory == MyApp.CATEGORY_STEP) {
            fabTitle = getString(R.string.tutorial_step_done_title);
            fabDescription = getString(R.string.tutorial_step_fab_description) + ".\n\n" +
                    getString(R.string.tutorial_fab_description_free, TrackerLab.getTrackFromCategory(this, lastCategory));
        } else {
            fabTitle = getString(R.string.tutorial_fab_title);
            fabDescription = getString(R.string.tutorial_fab_description) + ".\n\n" +
                    getString(R.string.tutorial_fab_description_free, TrackerLab.getTrackFromCategory(this, lastCategory));
        }

        // Extra padding of 48 widens the highlight around the round add button.
        showCaseView = (new MaterialShowcaseView.Builder(this))
                .setTarget(fabMenu)
                .setTitleText(fabTitle)
                .setTitleTextColor(contentColor)
                .setContentText(fabDescription)
                .setContentTextColor(contentColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(contentColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .setShapePadding(48)
                .build();
        mHelpViews.add(showCaseView);

        showCaseView = (new MaterialShowcaseView.Builder(this))
                .setTarget(((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0))
                .setTitleText(getString(R.string.tutorial_actual_title))
                .setTitleTextColor(contentColor)
                .setContentText(getString(R.string.tutorial_actual_description))
                .setContentTextColor(contentColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(contentColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .build();
        mHelpViews.add(showCaseView);

        // Indexes 1 and 2 of the tab strip target the chart and history tabs that follow the first
        // one.
        showCaseView = (new MaterialShowcaseView.Builder(this))
                .setTarget(((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1))
                .setTitleText(getString(R.string.tutorial_chart_title))
                .setTitleTextColor(contentColor)
                .setContentText(getString(R.string.tutorial_chart_description))
                .setContentTextColor(contentColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(contentColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .build();
        mHelpViews.add(showCaseView);

        showCaseView = (new MaterialShowcaseView.Builder(this))
                .setTarget(((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2))
                .setTitleText(getString(R.string.tutorial_history_title))
                .setTitleTextColor(contentColor)
                .setContentText(getString(R.string.tutorial_history_description))
                .setContentTextColor(contentColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(contentColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .build();
        mHelpViews.add(showCaseView);

        // Targets whatever view is at index 2 among the toolbar's children, which depends on how
        // the toolbar lays out its icon, title and menu.
        showCaseView = (new MaterialShowcaseView.Builder(this))
                .setTarget(toolBar.getChildAt(2))
                .setTitleText(getString(R.string.tutorial_settings_title))
                .setTitleTextColor(contentColor)
                .setContentText(getString(R.string.tutorial_settings_description))
                .setContentTextColor(contentColor)
                .setDismissText(getString(R.string.tutorial_got_it))
                .setDismissTextColor(contentColor)
                .setMaskColour(backgroundColor)
                .setDismissOnTouch(true)
                .setFadeDuration(500)
                .useFadeAnimation()
                .build();
        mHelpViews.add(showCaseView);

        // Start show case window
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        // Reset before the sequence starts, so the count matches this run's list.
        mHelpDismissed = 0;
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                mHelpDismissed++;
                // After the last step, clearing the list returns onBackPressed to its normal
                // chain.
                if (mHelpDismissed == mHelpViews.size()) {
                    mHelpViews.clear();
                }
            }
        });

        // Apply extra title margins etc.
        LinearLayout.LayoutParams smallMargins = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The two margin sets are 16 dp and 48 dp converted to pixels. They are shared as
        // LayoutParams objects across all views' title, content and dismiss text.
        smallMargins.setMargins(0, 0, 0, TrackerLab.dpToPx(16, this));

        LinearLayout.LayoutParams bigMargins = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bigMargins.setMargins(0, 0, 0, TrackerLab.dpToPx(48, this));

        for (MaterialShowcaseView view : mHelpViews) {
            TextView text_content = view.findViewById(R.id.tv_content);
            text_content.setTypeface(fontLight);
            text_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            text_content.setLayoutParams(bigMargins);
            text_content.setAlpha(1f);

            TextView text_title = view.findViewById(R.id.tv_title);
            // Steps without a title hide the title view, so no empty gap is left above the
            // content.
            if (text_title.getText().equals("")) {
                text_title.setVisibility(View.GONE);
            } else {
                text_title.setTypeface(fontBlack);
                text_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                text_title.setLayoutParams(smallMargins);
            }

            TextView text_dismiss = view.findViewById(R.id.tv_dismiss);
            text_dismiss.setTypeface(fontBlack);
            text_dismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text_dismiss.setAllCaps(true);
            text_dismiss.setLayoutParams(smallMargins);

            // The dismiss and skip labels are styled and then hidden, so steps are closed by touch
            // through setDismissOnTouch.
            view.findViewById(R.id.tv_dismiss).setVisibility(View.GONE);
            view.findViewById(R.id.tv_skip).setVisibility(View.GONE);
            // Raising the content box keeps the text above the mask drawn around the target.
            view.findViewById(R.id.content_box).bringToFront();

            sequence.addSequenceItem(view);
        }

        // Starts with the first step added; each touch dismissal advances to the next.
        sequence.start();
    }
}
