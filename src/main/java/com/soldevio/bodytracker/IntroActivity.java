/*
 * Shows a first-run introduction as a swipeable pager, where each page has a title, a description
 * and an icon chosen by the app's tracking category, with a row of dot-style radio buttons kept in
 * step with the current page. onCreate reads the category, wires the start button and then builds
 * the pages, so the category must be loaded before the pager is built. The radio group and the
 * pager each react to the other's change, and each of the two registered listeners detaches the
 * opposite one while it updates, so one user action moves both once without looping. The start
 * button clears the first-run flag and opens MainActivity in place of the intro.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.soldevio.bodytracker.adapter.IntroPagerFragmentAdapter;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class IntroActivity extends BaseActivity {
    private RadioGroup radioGroup;
    private ViewPager2 viewPager;
    /**
     * Tracking category, read once in initExtraParams; it selects which page set initPager builds
     * and whose track text goes into the last page.
     */
    private int appCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // The status bar colour can only be set from Lollipop on; the system-bar-backgrounds flag
        // is needed for setStatusBarColor to take effect, and the translucent flag is cleared so
        // the status bar shows that colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_primary_nav_intro));
        }
        // Order matters here: initPager reads appCategory, so initExtraParams must run before it.
        initExtraParams();
        initLayout();
        initPager();
    }

    private void initExtraParams() {
        appCategory = MyApp.getCategoryType();
    }

    private void initLayout() {
        final MaterialButton btnStart = findViewById(R.id.btnStart);
        btnStart.setTypeface(fontBlack);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFirstActivity();
            }
        });
    }

    private void startFirstActivity() {
        // The first-run flag is cleared before MainActivity starts, so the intro is not offered
        // again on a later launch, and the intro closes so Back does not return to it.
        MainPreferences.getInstance(this).setFirstRun(false);
        startActivity(new Intent(IntroActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Radio button ids are the page index plus 1, so checkedId - 1 gives the page; checking button
     * 3, for example, shows page 2. The page callback is unregistered around setCurrentItem so the
     * resulting page change does not feed back into the radio group.
     */
    private final RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup rg, int checkedId) {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
            viewPager.setCurrentItem(checkedId - 1);
            viewPager.registerOnPageChangeCallback(pageChangeCallback);
        }
    };

    /**
     * Mirrors the pager position onto the dots, so page 0 checks button 1. The radio listener is
     * removed during check() so that check does not call setCurrentItem back on the pager, and it
     * is restored afterwards.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            radioGroup.setOnCheckedChangeListener(null);
            radioGroup.check(position + 1);
            radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    };

    private final ViewPager.SimpleOnPageChangeListener simpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            radioGroup.setOnCheckedChangeListener(null);
            radioGroup.check(position + 1);
            radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    };

    /**
     * Adds one radio button per page, with ids 1 to numOfButtons, and attaches the radio listener.
     * It assigns radioGroup, which pageChangeCallback uses, so it must run before that callback is
     * registered.
     */
    private void initRadioGroup(int numOfButtons) {
        radioGroup = findViewById(R.id.radio_group);
        for (int i = 0; i < numOfButtons; i++) {
            RadioButton radioButton = new RadioButton(this);
            // Button ids start at 1, so id - 1 is the page index
            radioButton.setId(i + 1);
            // An empty StateListDrawable removes the standard radio circle, leaving the background
            // selector to show the checked state as a dot.
            radioButton.setButtonDrawable(new StateListDrawable());
            radioButton.setBackgroundResource(R.drawable.checkbox_mini_selector);
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Builds three parallel lists (titles, descriptions and icon ids) in the same order, so index
     * i of each describes page i. count must equal their size, because it also sets the number of
     * dots and the offscreen limit.
     */
    private void initPager() {
        // trackText is formatted into the last page's description in every single-category branch.
        String trackText = TrackerLab.getTrackFromCategory(this, appCategory);
        ArrayList<String> titles;
        ArrayList<String> descriptions;
        ArrayList<Integer> icons;
        int count;
        // Each single-category branch except steps shows four pages: the category's own page, then
        // custom, share and premium.
        if (appCategory == MyApp.CATEGORY_WEIGHT) {
            titles = new ArrayList<>(4);
            descriptions = new ArrayList<>(4);
            icons = new ArrayList<>(4);
            titles.add(getString(R.string.intro_weight_title));
            titles.add(getString(R.string.intro_custom_title));
            titles.add(getString(R.string.intro_share_title));
            titles.add(getString(R.string.intro_premium_title));
            descriptions.add(getString(R.string.intro_weight_description));
            descriptions.add(getString(R.string.intro_custom_description));
            descriptions.add(getString(R.string.intro_share_description));
            descriptions.add(getString(R.string.tutorial_fab_description_free, trackText));
            icons.add(R.drawable.intro_weight);
            icons.add(R.drawable.intro_phone);
            icons.add(R.drawable.intro_phone_2);
            icons.add(R.drawable.intro_gift);
            count = 4;
        } else if (appCategory == MyApp.CATEGORY_SIZE) {
            titles = new ArrayList<>(4);
            descriptions = new ArrayList<>(4);
            icons = new ArrayList<>(4);
            titles.add(getString(R.string.intro_size_title));
            titles.add(getString(R.string.intro_custom_title));
            titles.add(getString(R.string.intro_share_title));
            titles.add(getString(R.string.intro_premium_title));
            descriptions.add(getString(R.string.intro_size_description));
            descriptions.add(getString(R.string.intro_custom_description));
            descriptions.add(getString(R.string.intro_share_description));
            descriptions.add(getString(R.string.tutorial_fab_description_free, trackText));
            icons.add(R.drawable.intro_size);
            icons.add(R.drawable.intro_phone);
            icons.add(R.drawable.intro_phone_2);
            icons.add(R.drawable.intro_gift);
            count = 4;
        } else if (appCategory == MyApp.CATEGORY_PULSE) {
            titles = new ArrayList<>(4);
            descriptions = new ArrayList<>(4);
            icons = new ArrayList<>(4);
            titles.add(getString(R.string.intro_pulse_title));
            titles.add(getString(R.string.intro_custom_title));
            titles.add(getString(R.string.intro_share_title));
            titles.add(getString(R.string.intro_premium_title));
            descriptions.add(getString(R.string.intro_pulse_description));
            descriptions.add(getString(R.string.intro_custom_description));
            descriptions.add(getString(R.string.intro_share_description));
            descriptions.add(getString(R.string.tutorial_fab_description_free, trackText));
            icons.add(R.drawable.intro_pulse);
            icons.add(R.drawable.intro_phone);
            icons.add(R.drawable.intro_phone_2);
            icons.add(R.drawable.intro_gift);
            count = 4;
        } else if (appCategory == MyApp.CATEGORY_WATER) {
            titles = new ArrayList<>(4);
            descriptions = new ArrayList<>(4);
            icons = new ArrayList<>(4);
            titles.add(getString(R.string.intro_water_title));
            titles.add(getString(R.string.intro_custom_title));
            titles.add(getString(R.string.intro_share_title));
            titles.add(getString(R.string.intro_premium_title));
            descriptions.add(getString(R.string.intro_water_description));
            descriptions.add(getString(R.string.intro_custom_description));
            descriptions.add(getString(R.string.intro_share_description));
            descriptions.add(getString(R.string.tutorial_fab_description_free, trackText));
            icons.add(R.drawable.intro_water);
            icons.add(R.drawable.intro_phone);
            icons.add(R.drawable.intro_phone_2);
            icons.add(R.drawable.intro_gift);
            count = 4;
        } else if (appCategory == MyApp.CATEGORY_STEP) {
            titles = new ArrayList<>(3);
            descriptions = new ArrayList<>(3);
            icons = new ArrayList<>(3);
            titles.add(getString(R.string.intro_step_title));
            titles.add(getString(R.string.intro_share_title));
            titles.add(getString(R.string.intro_premium_title));
            descriptions.add(getString(R.string.intro_step_description));
            descriptions.add(getString(R.string.intro_share_description));
            descriptions.add(getString(R.string.tutorial_fab_description_free, trackText));
            icons.add(R.drawable.intro_step);
            icons.add(R.drawable.intro_phone);
            icons.add(R.drawable.intro_gift);
            count = 3;
        } else if (appCategory == MyApp.CATEGORY_EXERCISE) {
            titles = new ArrayList<>(4);
            descriptions = new ArrayList<>(4);
            icons = new ArrayList<>(4);
            titles.add(getString(R.string.intro_exercise_title));
            titles.add(getString(R.string.intro_custom_title));
            titles.add(getString(R.string.intro_share_title));
            titles.add(getString(R.string.intro_premium_title));
            descriptions.add(getString(R.string.intro_exercise_description));
            descriptions.add(getString(R.string.intro_custom_description));
            descriptions.add(getString(R.string.intro_share_description));
            descriptions.add(getString(R.string.tutorial_fab_description_free, trackText));
            icons.add(R.drawable.intro_exercise);
            icons.add(R.drawable.intro_phone);
            icons.add(R.drawable.intro_phone_2);
            icons.add(R.drawable.intro_gift);
            count = 4;
        } else {
            titles = new ArrayList<>(9);
            descriptions = new ArrayList<>(9);
            icons = new ArrayList<>(9);
            titles.add(getString(R.string.intro_weight_title));
            titles.add(getString(R.string.intro_size_title));
            titles.add(getString(R.string.intro_pulse_title));
            titles.add(getString(R.string.intro_water_title));
            titles.add(getString(R.string.intro_step_title));
            titles.add(getString(R.string.intro_exercise_title));
            titles.add(getString(R.string.intro_custom_title));
            titles.add(getString(R.string.intro_share_title));
            titles.add(getString(R.string.premium_yearly_button));
            descriptions.add(getString(R.string.intro_weight_description));
            descriptions.add(getString(R.string.intro_size_description));
            descriptions.add(getString(R.string.intro_pulse_description));
            descriptions.add(getString(R.string.intro_water_description));
            descriptions.add(getString(R.string.intro_step_description));
            descriptions.add(getString(R.string.intro_exercise_description));
            descriptions.add(getString(R.string.intro_custom_description));
            descriptions.add(getString(R.string.intro_share_description));
            descriptions.add(getString(R.string.intro_try_description));
            icons.add(R.drawable.intro_weight);
            icons.add(R.drawable.intro_size);
            icons.add(R.drawable.intro_pulse);
            icons.add(R.drawable.intro_water);
            icons.add(R.drawable.intro_step);
            icons.add(R.drawable.intro_exercise);
            icons.add(R.drawable.intro_phone);
            icons.add(R.drawable.intro_phone_2);
            icons.add(R.drawable.intro_gift);
            count = 9;
        }
        initRadioGroup(count);
        final IntroPagerFragmentAdapter adapter = new IntroPagerFragmentAdapter(this);
        adapter.initParams(titles, descriptions, icons);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Keeps every page off screen alive: with 4 pages the limit is 3, so all four stay
        // created. count is at least 3 in every branch, so the limit never falls below the minimum
        // of 1 that ViewPager2 accepts.
        viewPager.setOffscreenPageLimit(count - 1);
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        // Checking button 1 fires the radio listener, which shows page 0, so the dots and the
        // pager start in agreement. viewPager is already assigned by this point, which that
        // listener needs.
        radioGroup.check(1);
    }

    @Override
    protected int getActivityType() {
        return ACTIVITY_INTRO;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_intro;
    }
}
