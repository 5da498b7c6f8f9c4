/*
 * Base for screens that show one category of records in one of three states: waiting, data or no
 * data. onCreate reads the category values from the arguments and takes a snapshot of the user's
 * unit and body settings. onViewCreated binds the three containers, loads the fonts and shows the
 * waiting state. Each onStart compares fresh settings with the snapshot; when any differ, it
 * stores them and calls onSettingsChange so the subclass can reload. Subclasses supply the layout,
 * which must contain the container, error text and retry button ids used here.
 */
package com.soldevio.bodytracker.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;

public abstract class BaseFragment extends Fragment {

    /**
     * Filled from the arguments; each stays 0 or false when its key is missing.
     */
    protected int category;
    protected int appCategory;
    protected boolean isLocalUnlimited;

    /**
     * Snapshot of the settings, which onStart compares against to detect a change.
     */
    protected int weightType;
    protected int heightType;
    protected int waterType;
    protected int distanceType;
    protected float heightValue;
    protected float stepValue;
    protected boolean genderValue;
    protected boolean addValueBmi;
    protected boolean addValueDistance;
    protected boolean addValueCalories;

    /**
     * Screen density in pixels per dp; at 2.0, a 16 dp size is 32 px.
     */
    protected float density;

    private FrameLayout dataContainer;
    protected RelativeLayout noneContainer;
    protected FrameLayout waitContainer;

    /**
     * Formats without grouping, with at least one integer digit. For 12.3456, about gives "12.3",
     * progress and full give "12.35", integer gives "12" and extra gives "12.346".
     */
    protected DecimalFormat aboutFormat;
    protected DecimalFormat progressFormat;
    protected DecimalFormat integerFormat;
    protected DecimalFormat fullFormat;
    protected DecimalFormat extraFormat;

    protected Typeface fontText;
    protected Typeface fontLight;
    protected Typeface fontMedium;
    protected Typeface fontBold;

    protected abstract int getLayout();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is read only when present, so an absent key leaves the default in place instead
        // of overwriting it.
        if(getArguments() != null && getArguments().containsKey("category")){
            category = getArguments().getInt("category");
        }

        if(getArguments() != null && getArguments().containsKey("app_category")){
            appCategory = getArguments().getInt("app_category");
        }

        if(getArguments() != null && getArguments().containsKey("is_unlimited")){
            isLocalUnlimited = getArguments().getBoolean("is_unlimited", false);
        }

        // Settings are read once here and compared again in onStart; that second read is what lets
        // a change made elsewhere be detected.
        weightType = MainPreferences.getInstance(getActivity()).getWeightType();
        heightType = MainPreferences.getInstance(getActivity()).getHeightType();
        distanceType = MainPreferences.getInstance(getActivity()).getDistanceType();
        waterType = MainPreferences.getInstance(getActivity()).getWaterType();
        heightValue = MainPreferences.getInstance(getActivity()).getHeightValue();
        stepValue = MainPreferences.getInstance(getActivity()).getStepValue();
        genderValue = MainPreferences.getInstance(getActivity()).getSex();
        addValueBmi = MainPreferences.getInstance(getActivity()).getWeightBmi();
        addValueDistance = MainPreferences.getInstance(getActivity()).getPedometerDistance();
        addValueCalories = MainPreferences.getInstance(getActivity()).getPedometerCalories();

        aboutFormat = new DecimalFormat("########0.#");
        progressFormat = new DecimalFormat("########0.##");
        integerFormat = new DecimalFormat("########0");
        fullFormat = new DecimalFormat("########0.##");
        extraFormat = new DecimalFormat("########0.###");
        density = getResources().getDisplayMetrics().density;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike onCreate, these reads do not check for the keys, so an absent category or app
        // category becomes 0 whenever arguments exist.
        Bundle bundle = getArguments();
        if (bundle != null) {
            category = bundle.getInt("category");
            appCategory = bundle.getInt("app_category");
        }
        density = getResources().getDisplayMetrics().density;
        dataContainer = view.findViewById(R.id.dataContainer);
        noneContainer = view.findViewById(R.id.noneContainer);
        waitContainer = view.findViewById(R.id.waitContainer);

        // The regular and light fonts load through the application context and the other two
        // through the activity. fontMedium uses the bold asset and fontBold uses the black asset.
        fontText = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                getString(R.string.custom_font));
        fontLight = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),
                getString(R.string.custom_font_light));
        fontMedium = Typeface.createFromAsset(getActivity().getAssets(),
                getString(R.string.custom_font_bold));
        fontBold = Typeface.createFromAsset(getActivity().getAssets(),
                getString(R.string.custom_font_black));

        // The empty state reuses an error view: its label is set to the no-data text and the retry
        // button is hidden.
        TextView txtLabel = view.findViewById(R.id.text_view_error);
        txtLabel.setTypeface(fontLight);
        txtLabel.setText(getString(R.string.not_any_data_form));
        MaterialButton btnTryAgain = view.findViewById(R.id.btn_try_again);
        btnTryAgain.setVisibility(View.GONE);

        // Every new view starts in the waiting state until a subclass calls showData or noneData.
        waitData();
    }

    @Override
    public void onStart() {
        // Floats are compared exactly, so any stored difference, however small, counts as a
        // change.
        int localWeightType = MainPreferences.getInstance(getActivity()).getWeightType();
        int localHeightType = MainPreferences.getInstance(getActivity()).getHeightType();
        int localDistanceType = MainPreferences.getInstance(getActivity()).getDistanceType();
        int localWaterType = MainPreferences.getInstance(getActivity()).getWaterType();
        float localHeightValue = MainPreferences.getInstance(getActivity()).getHeightValue();
        float localStepValue = MainPreferences.getInstance(getActivity()).getStepValue();
        boolean localGenderValue = MainPreferences.getInstance(getActivity()).getSex();
        boolean localAddValueBmi = MainPreferences.getInstance(getActivity()).getWeightBmi();
        boolean localAddValueDistance = MainPreferences.getInstance(getActivity()).getPedometerDistance();
        boolean localAddValueCalories = MainPreferences.getInstance(getActivity()).getPedometerCalories();
        if(localWeightType != weightType || localHeightType != heightType ||
                localDistanceType != distanceType || localWaterType != waterType ||
                localHeightValue != heightValue || localStepValue != stepValue ||
                localGenderValue != genderValue || localAddValueBmi != addValueBmi ||
                localAddValueDistance != addValueDistance || localAddValueCalories != addValueCalories){
            weightType = localWeightType;
            heightType = localHeightType;
            distanceType = localDistanceType;
            waterType = localWaterType;
            heightValue = localHeightValue;
            stepValue = localStepValue;
            genderValue = localGenderValue;
            addValueBmi = localAddValueBmi;
            addValueDistance = localAddValueDistance;
            addValueCalories = localAddValueCalories;
            // This runs before super.onStart. A subclass whose onStart calls super first therefore
            // finds the new values already stored and its reload already requested.
            onSettingsChange();
        }
        super.onStart();
    }

    /**
     * Each of the three state helpers makes exactly one container visible and hides the other two.
     * They rely on onViewCreated having bound the containers.
     */
    protected void waitData() {
        noneContainer.setVisibility(View.GONE);
        dataContainer.setVisibility(View.GONE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    protected void showData(){
        noneContainer.setVisibility(View.GONE);
        waitContainer.setVisibility(View.GONE);
        dataContainer.setVisibility(View.VISIBLE);
    }

    protected void noneData() {
        dataContainer.setVisibility(View.GONE);
        waitContainer.setVisibility(View.GONE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Called from onStart only when at least one setting differs from the snapshot; by then the
     * fields already hold the new values.
     */
    abstract void onSettingsChange();
}
