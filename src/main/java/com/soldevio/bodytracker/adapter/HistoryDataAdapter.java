/*
 * Shows a dated history list in a RecyclerView in which each cursor row is one date holding
 * several fields, packed as strings joined by "|SEPARATOR|". For each field, onBindViewHolder
 * splits the packed value on "x" and formats it in the unit chosen by the settings fields. It then
 * compares the value with the first value of the same field id found in later cursor rows, showing
 * the absolute change and an up or down arrow. Some field kinds also add derived rows (BMI,
 * distance, calories), which initAddView fills. Settings come from the constructor and
 * updateSettings, setCursor supplies the data and redraws, and taps on a ViewHolder go to the
 * registered ClickListener.
 */
package com.soldevio.bodytracker.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.model.TrackerLab;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One cursor position is shared by every bind: each bind moves it to its own row and then scans
 * forward to the end, so other code reading the cursor must not assume where it points.
 */
public class HistoryDataAdapter extends RecyclerView.Adapter<HistoryDataAdapter.ViewHolder> {

    /**
     * Midnight at the start of 31 December of the previous calendar year, computed once in the
     * constructor and not recomputed; it is only passed to TrackerLab.storeToString along with
     * each row's date.
     */
    private Date previousYearEnd;
    /**
     * Arrow icons tinted once in the constructor; these same two instances are set on every
     * ImageView that shows a change, in every row.
     */
    private Drawable drawableUp;
    private Drawable drawableDown;
    /**
     * Labels picked by the index TrackerLab.bmiToStringIndex returns when a BMI row is built.
     */
    private String[] bmiNames;
    /**
     * All four patterns print no grouping separators, at least one integer digit and no trailing
     * fraction zeros; they differ only in the maximum fraction digits (0, 1, 2, 3), so 72.256
     * prints as 72, 72.3, 72.26 and 72.256.
     */
    private DecimalFormat integerFormat;
    private DecimalFormat aboutFormat;
    private DecimalFormat fullFormat;
    private DecimalFormat extraFormat;
    /**
     * Loaded from assets whose paths are string resources; fontBold goes on field names, and
     * fontLight on values, changes and the date.
     */
    private Typeface fontLight;
    private Typeface fontBold;

    private final Context mContext;
    /**
     * Inflates the per-field views inside each row; onCreateViewHolder inflates the row itself
     * through LayoutInflater.from instead.
     */
    private LayoutInflater li;
    /**
     * Null until setCursor is called; while it is null the list is empty and onBindViewHolder does
     * nothing. The adapter reads this cursor but never closes it.
     */
    private Cursor mCursor;
    /**
     * onClick uses it directly, so it must be set before a row is tapped.
     */
    private ClickListener clickListener;

    /**
     * Set only by the constructor, since updateSettings leaves it alone, and copied into every
     * ViewHolder as the type passed to the click listener.
     */
    private int dataType;
    /**
     * Each chooses the display unit for one family of field kinds; a value matching none of the
     * constants checked for a kind leaves that kind's main value text unset.
     */
    private int weightType;
    private int heightType;
    private int waterType;
    private int distanceType;
    /**
     * Inputs to TrackerLab.getBmi, getDistance and getCalories for the derived rows; they are
     * settings, not per-row data.
     */
    private float heightValue;
    private float stepValue;
    private boolean genderValue;
    /**
     * Switch the derived BMI, distance and calories rows on or off.
     */
    private boolean addValueBmi;
    private boolean addValueDistance;
    private boolean addValueCalories;
    /**
     * Only forwarded to the click listener.
     */
    private int appCategory;

    /**
     * Everything the binds read is fixed here, except what updateSettings later replaces; the type
     * argument cannot be changed afterwards.
     */
    public HistoryDataAdapter(Context context, int type, int wType, int hType, int waType, int diType,
                              float height, float step, boolean gender, boolean bmi, boolean dist,
                              boolean calor, int category) {
        mContext = context;
        li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataType = type;
        weightType = wType;
        heightType = hType;
        waterType = waType;
        distanceType = diType;
        heightValue = height;
        stepValue = step;
        genderValue = gender;
        addValueBmi = bmi;
        addValueDistance = dist;
        addValueCalories = calor;
        appCategory = category;

        Resources res = context.getResources();
        bmiNames = res.getStringArray(R.array.bmi_names);
        integerFormat = new DecimalFormat("########0");
        aboutFormat = new DecimalFormat("########0.#");
        fullFormat = new DecimalFormat("########0.##");
        extraFormat = new DecimalFormat("########0.###");
        fontLight = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                context.getString(R.string.custom_font_light));
        fontBold = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                context.getString(R.string.custom_font_bold));

        drawableUp = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_upward_black_18dp);
        // SRC_IN keeps each icon's shape and fills it with one colour: the accent colour for
        // increases and the primary colour for decreases.
        drawableUp.setColorFilter(ContextCompat.getColor(context, R.color.color_accent), PorterDuff.Mode.SRC_IN);
        drawableDown = AppCompatResources.getDrawable(mContext, R.drawable.ic_arrow_downward_black_18dp);
        drawableDown.setColorFilter(ContextCompat.getColor(context, R.color.color_primary), PorterDuff.Mode.SRC_IN);

        // Starting from now, the month and day are set to 31 December of the current year, then
        // one year is subtracted and the time cleared; a run at any point in year Y gives 31
        // December of Y-1 at 00:00:00.000.
        final Calendar lastYear = Calendar.getInstance();
        lastYear.set(Calendar.MONTH, Calendar.DECEMBER);
        lastYear.set(Calendar.DAY_OF_MONTH, 31);
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.HOUR_OF_DAY, 0);
        lastYear.set(Calendar.MINUTE, 0);
        lastYear.set(Calendar.SECOND, 0);
        lastYear.set(Calendar.MILLISECOND, 0);
        previousYearEnd = lastYear.getTime();
    }

    /**
     * Replaces the unit and derived-row settings but does not notify the adapter, so rows already
     * on screen keep their old text until they are bound again, for example after setCursor.
     */
    public void updateSettings(int wType, int hType, int waType, int diType, float height, float step,
                               boolean gender, boolean bmi, boolean dist, boolean calor, int category){
        weightType = wType;
        heightType = hType;
        waterType = waType;
        distanceType = diType;
        heightValue = height;
        stepValue = step;
        genderValue = gender;
        addValueBmi = bmi;
        addValueDistance = dist;
        addValueCalories = calor;
        appCategory = category;
    }

    /**
     * Swaps the data source and rebinds the whole list; passing null empties it.
     */
    public void setCursor(Cursor cursor) {
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new ViewHolder(LayoutInflater.from(mContext).
                inflate(R.layout.recyclerview_item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // With no cursor, the holder is left exactly as it was.
        if (mCursor != null) {

            // Looked up by name on every bind, so the query only has to provide these five
            // columns, in any order.
            final int DATE_COLUMN = mCursor.getColumnIndex("date");
            final int FIELD_ID_COLUMN = mCursor.getColumnIndex("field_id");
            final int FIELD_VALUE_COLUMN = mCursor.getColumnIndex("field_value");
            final int FIELD_TYPE_COLUMN = mCursor.getColumnIndex("field_type");
            final int FIELD_NAME_COLUMN = mCursor.getColumnIndex("field_name");

            // This must come first: the forward scan below leaves the cursor past this row, and an
            // earlier bind may have left it anywhere.
            mCursor.moveToPosition(position);
            // Field views are rebuilt from scratch on each bind, so nothing from a recycled row's
            // earlier fields carries over, including views hidden with GONE.
            holder.fieldsContainer.removeAllViews();

            // Kept for the click listener; it is the adapter position at bind time.
            holder.id = position;
            holder.type = dataType;
            // The raw stored date string is kept for clicks; only the label receives the formatted
            // form.
            holder.date = mCursor.getString(DATE_COLUMN);

            holder.itemDate.setText(TrackerLab.storeToString(holder.date, "d MMMM", previousYearEnd));

            // These are four parallel lists, where index i in each describes the same field.
            // Values are split with limit -1 so trailing empty entries survive: "70|SEPARATOR|"
            // gives ["70", ""] instead of ["70"], which keeps the value list as long as the id
            // list when the last value is empty.
            ArrayList<String> fieldIdArray =
                    new ArrayList<>(Arrays.asList(mCursor.getString(FIELD_ID_COLUMN).split("\\|SEPARATOR\\|")));
            ArrayList<String> fieldNameArray =
                    new ArrayList<>(Arrays.asList(mCursor.getString(FIELD_NAME_COLUMN).split("\\|SEPARATOR\\|")));
            ArrayList<String> fieldValueArray =
                    new ArrayList<>(Arrays.asList(mCursor.getString(FIELD_VALUE_COLUMN).split("\\|SEPARATOR\\|", -1)));
            ArrayList<String> fieldTypeArray =
                    new ArrayList<>(Arrays.asList(mCursor.getString(FIELD_TYPE_COLUMN).split("\\|SEPARATOR\\|")));

            // The id list decides how many fields the row shows; the other three lists are read at
            // the same indices.
            int fieldSize = fieldIdArray.size();

            // Maps a field id to the raw packed value from the nearest later row that has that id;
            // ids with no later occurrence stay absent, and for them no change is shown.
            Map<String, String> nextDateData = new HashMap<>();

            // Collect the first value of each field found in the following rows, used to show the change
            while (mCursor.moveToNext()) {
                // Only the ids of each later row are split up front; that row's values are split
                // only when it holds an id that has no match yet.
                ArrayList<String> nextFieldId =
                        new ArrayList<>(Arrays.asList(mCursor.getString(FIELD_ID_COLUMN).split("\\|SEPARATOR\\|")));

                for (int i = 0; i < fieldSize; i++) {
                    String fieldId = fieldIdArray.get(i);
                    // The null check keeps the first match, so a field's change is measured
                    // against the nearest later row in cursor order that contains it.
                    if (nextFieldId.contains(fieldId) && nextDateData.get(fieldId) == null) {
                        ArrayList<String> nextFieldValues =
                                new ArrayList<>(Arrays.asList(mCursor.getString(FIELD_VALUE_COLUMN).split("\\|SEPARATOR\\|", -1)));
                        // A field may sit at a different index in the later row, so its value is
                        // taken at the position of its id there: with later ids [b, a] and values
                        // [5, 7], field a gets 7.
                        String nextFieldValue = nextFieldValues.get(nextFieldId.indexOf(fieldId));
                        nextDateData.put(fieldId, nextFieldValue);
                        if (nextDateData.size() == fieldSize) {
                            break;
                        }
                    }
                }
            }

            for (int i = 0; i < fieldSize; i++) {
                // Each field gets its own instance of the same value layout, which the derived
                // rows use too.
                View mainView = li.inflate(R.layout.recyclerview_item_value, holder.fieldsContainer, false);
                TextView itemName = mainView.findViewById(R.id.itemName);
                itemName.setTypeface(fontBold);
                itemName.setText(fieldNameArray.get(i));
                TextView itemValue = mainView.findViewById(R.id.itemValue);
                itemValue.setTypeface(fontLight);
                TextView itemProgress = mainView.findViewById(R.id.itemProgress);
                itemProgress.setTypeface(fontLight);
                TextView itemProgressAdd = mainView.findViewById(R.id.itemProgressAdd);
                itemProgressAdd.setTypeface(fontLight);
                ImageView itemDrawable = mainView.findViewById(R.id.itemDrawable);
                ImageView itemDrawableAdd = mainView.findViewById(R.id.itemDrawableAdd);

                // These stay null unless the matching setting and field kind build them; any that
                // are built are added right after the main view.
                View bmiView = null;
                View distanceView = null;
                View calorView = null;

                // A packed value holds up to three numbers joined by "x", and limit -1 keeps empty
                // parts, so "x10" gives ["", "10"]. Most kinds read only parts[0]; pressure and
                // exercise read more.
                String[] parts = fieldValueArray.get(i).split("x", -1);
                // A type string that is not an integer throws here; a type that matches no case
                // leaves the value text blank but still adds the view.
                int type = Integer.parseInt(fieldTypeArray.get(i));

                String[] partsNext = {};
                boolean nextDataAdd = false;

                // A change is shown only when a later value exists and its raw string differs.
                // Strings that differ but parse to equal numbers, such as "80" and "80.0", still
                // take the change path, print 0 and get the down arrow, because only a strictly
                // larger new value picks the up arrow.
                String nextData = nextDateData.get(fieldIdArray.get(i));
                if (nextData != null && !nextData.equals(fieldValueArray.get(i))) {
                    partsNext = nextData.split("x", -1);
                    nextDataAdd = true;
                }

                switch (type) {
                    // Weight and mass share this formatting: the stored number is shown in kg or
                    // converted with kgToPound, and only UNITS_WEIGHT adds the BMI row. Example in
                    // kg: new 80.5 against old 82 gives a change of 1.5 with the down arrow.
                    case TrackerLab.UNITS_WEIGHT:
                    case TrackerLab.UNITS_MASS:
                        if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                            itemValue.setText(fullFormat.format(TrackerLab.kgToPound(Float.parseFloat(parts[0]))) + " " + mContext.getString(R.string.lbs));
                        } else if (weightType == TrackerLab.WEIGHT_TYPE_KG) {
                            itemValue.setText(fullFormat.format(Float.parseFloat(parts[0])) + " " + mContext.getString(R.string.kg));
                        }
                        if (nextDataAdd) {
                            float newWeight = Float.parseFloat(parts[0]);
                            float oldWeight = Float.parseFloat(partsNext[0]);
                            // The absolute difference is taken in stored units and converted
                            // afterwards, so the arrow direction comes from the stored numbers.
                            float differenceWeight = Math.abs(newWeight - oldWeight);
                            if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                                differenceWeight = TrackerLab.kgToPound(differenceWeight);
                            }
                            itemProgress.setText(fullFormat.format(differenceWeight));
                            if (newWeight > oldWeight) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        if (addValueBmi && type == TrackerLab.UNITS_WEIGHT) {
                            bmiView = li.inflate(R.layout.recyclerview_item_value, holder.fieldsContainer, false);

                            // With no earlier value oldBmi stays 0; the progress string is still
                            // built, but initAddView blanks it because nextDataAdd is false.
                            float newBmi = TrackerLab.getBmi(Float.parseFloat(parts[0]), heightValue);
                            float oldBmi = 0;
                            if (nextDataAdd) {
                                oldBmi = TrackerLab.getBmi(Float.parseFloat(partsNext[0]), heightValue);
                            }
                            String bmiName = mContext.getString(R.string.label_bmi);
                            String bmiValue = aboutFormat.format(newBmi);
                            // The category label is taken from the resource array at the index
                            // bmiToStringIndex gives for the new BMI, passed through firstToLower,
                            // and shown as the unit part of the value text.
                            String bmiType = TrackerLab.firstToLower(bmiNames[TrackerLab.bmiToStringIndex(newBmi)]);
                            String bmiProgress = aboutFormat.format(Math.abs(newBmi - oldBmi));

                            initAddView(bmiView, bmiName, bmiValue, bmiType, nextDataAdd, newBmi > oldBmi, bmiProgress);
                        }
                        break;
                    case TrackerLab.UNITS_SIZE:
                        // In the cm setting the unit follows a space; in the foot setting the
                        // value goes through cmToInch and the inch label is appended without a
                        // space.
                        if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                            itemValue.setText(fullFormat.format(TrackerLab.cmToInch(Float.parseFloat(parts[0]))) + mContext.getString(R.string.inch));
                        } else if (heightType == TrackerLab.HEIGHT_TYPE_CM) {
                            itemValue.setText(fullFormat.format(Float.parseFloat(parts[0])) + " " + mContext.getString(R.string.cm));
                        }
                        if (nextDataAdd) {
                            float newHeight = Float.parseFloat(parts[0]);
                            float oldHeight = Float.parseFloat(partsNext[0]);
                            float differenceHeight = Math.abs(newHeight - oldHeight);
                            if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                                differenceHeight = TrackerLab.cmToInch(differenceHeight);
                            }
                            itemProgress.setText(fullFormat.format(differenceHeight));
                            if (newHeight > oldHeight) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_PULSE:
                        // Pulse is rounded to whole beats before formatting and comparing, so 71.6
                        // against 72.4 becomes 72 against 72: a change of 0 with the down arrow.
                        itemValue.setText(integerFormat.format(Math.round(Float.parseFloat(parts[0]))) + " " + mContext.getString(R.string.bpm));
                        if (nextDataAdd) {
                            int newPulse = Math.round(Float.parseFloat(parts[0]));
                            int oldPulse = Math.round(Float.parseFloat(partsNext[0]));
                            int differencePulse = Math.abs(newPulse - oldPulse);
                            itemProgress.setText(integerFormat.format(differencePulse));
                            if (newPulse > oldPulse) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_PRESSURE:
                        // "120x80" shows 120, the slash label, 80 and the mmHg label, while a
                        // single part shows the systolic value only. The systolic change goes to
                        // the extra progress slot and the diastolic change to the main one, and
                        // each is hidden when its two numbers are equal.
                        String pressureValue;
                        int newPressureSistolic = Math.round(Float.parseFloat(parts[0]));
                        int newPressureDiastolic = 0;
                        if (parts.length > 1) {
                            newPressureDiastolic = Math.round(Float.parseFloat(parts[1]));
                            pressureValue = mContext.getString(R.string.slash) + integerFormat.format(newPressureDiastolic);
                        } else {
                            pressureValue = "";
                        }
                        pressureValue = integerFormat.format(newPressureSistolic) + pressureValue + " " + mContext.getString(R.string.mmhg);
                        itemValue.setText(pressureValue);
                        if (nextDataAdd) {
                            int oldPressureSistolic = Math.round(Float.parseFloat(partsNext[0]));
                            int oldPressureDiastolic = 0;
                            if (partsNext.length > 1) {
                                oldPressureDiastolic = Math.round(Float.parseFloat(partsNext[1]));
                            }
                            // Example: 130x85 now against 120x85 before shows a systolic change of
                            // 10 with the up arrow in the extra slot, while the main slot is
                            // hidden because the diastolic value did not change.
                            if (newPressureSistolic != oldPressureSistolic) {
                                itemProgressAdd.setText(integerFormat.format(Math.abs(newPressureSistolic - oldPressureSistolic)) +
                                        " " + mContext.getString(R.string.label_pressure_systolic_ultra_short));
                                if (newPressureSistolic > oldPressureSistolic) {
                                    itemDrawableAdd.setImageDrawable(drawableUp);
                                } else {
                                    itemDrawableAdd.setImageDrawable(drawableDown);
                                }
                                itemProgressAdd.setVisibility(View.VISIBLE);
                                itemDrawableAdd.setVisibility(View.VISIBLE);
                            } else {
                                itemProgressAdd.setVisibility(View.GONE);
                                itemDrawableAdd.setVisibility(View.GONE);
                            }
                            // A diastolic change needs a second part in both values; otherwise the
                            // main slot is hidden rather than compared against the default of 0.
                            if (parts.length > 1 && partsNext.length > 1) {
                                if (newPressureDiastolic != oldPressureDiastolic) {
                                    itemProgress.setText(integerFormat.format(Math.abs(newPressureDiastolic - oldPressureDiastolic)) +
                                            " " + mContext.getString(R.string.label_pressure_diastolic_ultra_short));
                                    if (newPressureDiastolic > oldPressureDiastolic) {
                                        itemDrawable.setImageDrawable(drawableUp);
                                    } else {
                                        itemDrawable.setImageDrawable(drawableDown);
                                    }
                                } else {
                                    itemProgress.setVisibility(View.GONE);
                                    itemDrawable.setVisibility(View.GONE);
                                }
                            } else {
                                itemProgress.setVisibility(View.GONE);
                                itemDrawable.setVisibility(View.GONE);
                            }
                        } else {
                            // With no earlier value the main arrow and text are cleared; the extra
                            // slot is left as the layout defines it.
                            itemDrawable.setImageDrawable(null);
                            itemProgress.setText("");
                        }
                        break;
                    case TrackerLab.UNITS_LIQUID:
                        // Water is rounded to whole ml before any conversion; in the fl oz setting
                        // both the value and the change go through mlToFloz, with the change
                        // converted after the ml difference is taken.
                        if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
                            itemValue.setText(integerFormat.format(TrackerLab.mlToFloz(Math.round(Float.parseFloat(parts[0])))) + " " + mContext.getString(R.string.floz));
                        } else if (waterType == TrackerLab.WATER_TYPE_ML) {
                            itemValue.setText(integerFormat.format(Math.round(Float.parseFloat(parts[0]))) + " " + mContext.getString(R.string.ml));
                        }
                        if (nextDataAdd) {
                            int newWater = Math.round(Float.parseFloat(parts[0]));
                            int oldWater = Math.round(Float.parseFloat(partsNext[0]));
                            int differenceWater = Math.abs(newWater - oldWater);
                            if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
                                differenceWater = TrackerLab.mlToFloz(differenceWater);
                            }
                            itemProgress.setText(integerFormat.format(differenceWater));
                            if (newWater > oldWater) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_STEPS:
                        // Steps are shown with no unit. The step count also feeds the optional
                        // distance and calories rows, and each of them recomputes it from
                        // parts[0].
                        itemValue.setText(integerFormat.format(Math.round(Float.parseFloat(parts[0]))));
                        if (nextDataAdd) {
                            int newSteps = Math.round(Float.parseFloat(parts[0]));
                            int oldSteps = Math.round(Float.parseFloat(partsNext[0]));
                            int differenceSteps = Math.abs(newSteps - oldSteps);
                            itemProgress.setText(integerFormat.format(differenceSteps));
                            if (newSteps > oldSteps) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        if (addValueDistance) {
                            distanceView = li.inflate(R.layout.recyclerview_item_value, holder.fieldsContainer, false);

                            int newSteps = Math.round(Float.parseFloat(parts[0]));
                            // getDistance works from the rounded step count and stepValue. Its
                            // result is shown unconverted under the km label and passed through
                            // kmToMile for miles; old and new are both converted before the
                            // difference, so the change and the arrow use the same unit.
                            float newDistance = TrackerLab.getDistance(newSteps, stepValue);
                            float oldDistance = 0;
                            if (nextDataAdd) {
                                int oldSteps = Math.round(Float.parseFloat(partsNext[0]));
                                oldDistance = TrackerLab.getDistance(oldSteps, stepValue);
                            }
                            // Stays empty when distanceType matches neither constant, and then the
                            // row shows a bare number.
                            String distanceUnit = "";
                            if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                                newDistance = TrackerLab.kmToMile(newDistance);
                                if (nextDataAdd) {
                                    oldDistance = TrackerLab.kmToMile(oldDistance);
                                }
                                distanceUnit = mContext.getString(R.string.mile);
                            } else if (distanceType == TrackerLab.DISTANCE_TYPE_KM) {
                                distanceUnit = mContext.getString(R.string.km);
                            }
                            String distanceName = mContext.getString(R.string.type_distance);
                            String distanceValue = extraFormat.format(newDistance);
                            String distanceProgress = extraFormat.format(Math.abs(newDistance - oldDistance));

                            initAddView(distanceView, distanceName, distanceValue, distanceUnit, nextDataAdd, newDistance > oldDistance, distanceProgress);
                        }
                        if (addValueCalories) {
                            calorView = li.inflate(R.layout.recyclerview_item_value, holder.fieldsContainer, false);

                            String caloriesUnit = mContext.getString(R.string.cal);

                            int newSteps = Math.round(Float.parseFloat(parts[0]));
                            // Calories depend on the steps, stepValue, heightValue and
                            // genderValue; they are printed with integerFormat, which rounds, so
                            // 12.6 prints as 13.
                            float newCalories = TrackerLab.getCalories(newSteps, stepValue, heightValue, genderValue);
                            float oldCalories = 0;
                            if (nextDataAdd) {
                                int oldSteps = Math.round(Float.parseFloat(partsNext[0]));
                                oldCalories = TrackerLab.getCalories(oldSteps, stepValue, heightValue, genderValue);
                            }
                            String caloriesName = mContext.getString(R.string.type_calories);
                            String caloriesValue = integerFormat.format(newCalories);
                            String caloriesProgress = integerFormat.format(Math.abs(newCalories - oldCalories));

                            initAddView(calorView, caloriesName, caloriesValue, caloriesUnit, nextDataAdd, newCalories > oldCalories, caloriesProgress);
                        }
                        break;
                    case TrackerLab.UNITS_TIME:
                        // Time values are rounded, and both the value and the change are rendered
                        // by TrackerLab.formatTime.
                        itemValue.setText(TrackerLab.formatTime(mContext, Math.round(Float.parseFloat(parts[0]))));
                        if (nextDataAdd) {
                            int newTime = Math.round(Float.parseFloat(parts[0]));
                            int oldTime = Math.round(Float.parseFloat(partsNext[0]));
                            int differenceTime = Math.abs(newTime - oldTime);
                            itemProgress.setText(TrackerLab.formatTime(mContext, differenceTime));
                            if (newTime > oldTime) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_DISTANCE:
                    case TrackerLab.UNITS_LONG_DISTANCE:
                        // Distance and long distance share this branch and print up to three
                        // decimals; the stored number is shown under the km label or converted
                        // with kmToMile, with the difference converted after subtraction.
                        if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                            itemValue.setText(extraFormat.format(TrackerLab.kmToMile(Float.parseFloat(parts[0]))) + " " + mContext.getString(R.string.mile));
                        } else if (distanceType == TrackerLab.DISTANCE_TYPE_KM) {
                            itemValue.setText(extraFormat.format(Float.parseFloat(parts[0])) + " " + mContext.getString(R.string.km));
                        }
                        if (nextDataAdd) {
                            float newDistance = Float.parseFloat(parts[0]);
                            float oldDistance = Float.parseFloat(partsNext[0]);
                            float differenceDistance = Math.abs(newDistance - oldDistance);
                            if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                                differenceDistance = TrackerLab.kmToMile(differenceDistance);
                            }
                            itemProgress.setText(extraFormat.format(differenceDistance));
                            if (newDistance > oldDistance) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_SHORT_DISTANCE:
                        // In the foot setting both the value and the change go through
                        // formatShortDistanceToFootInch with the integer and two-decimal formats.
                        // Otherwise the value prints up to three decimals with the metre label,
                        // while the change prints up to two decimals with no unit.
                        if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                            itemValue.setText(TrackerLab.formatShortDistanceToFootInch(mContext, Float.parseFloat(parts[0]), integerFormat, fullFormat));
                        } else if (heightType == TrackerLab.HEIGHT_TYPE_CM) {
                            itemValue.setText(extraFormat.format(Float.parseFloat(parts[0])) + " " + mContext.getString(R.string.m));
                        }
                        if (nextDataAdd) {
                            float newDistance = Float.parseFloat(parts[0]);
                            float oldDistance = Float.parseFloat(partsNext[0]);
                            float differenceDistance = Math.abs(newDistance - oldDistance);
                            if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                                itemProgress.setText(TrackerLab.formatShortDistanceToFootInch(mContext, differenceDistance, integerFormat, fullFormat));
                            } else {
                                itemProgress.setText(fullFormat.format(differenceDistance));
                            }
                            if (newDistance > oldDistance) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_CALORIES:
                        // Rounded to whole calories before formatting and comparing, as pulse is.
                        itemValue.setText(integerFormat.format(Math.round(Float.parseFloat(parts[0]))) + " " + mContext.getString(R.string.cal));
                        if (nextDataAdd) {
                            int newCalorie = Math.round(Float.parseFloat(parts[0]));
                            int oldCalorie = Math.round(Float.parseFloat(partsNext[0]));
                            int differenceCalorie = Math.abs(newCalorie - oldCalorie);
                            itemProgress.setText(integerFormat.format(differenceCalorie));
                            if (newCalorie > oldCalorie) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_PERCENTS:
                        // Printed with at most two decimals and compared as floats, so 20.5
                        // against 20.25 shows 0.25 with the up arrow.
                        itemValue.setText(fullFormat.format(Float.parseFloat(parts[0])) + " " + mContext.getString(R.string.percents));
                        if (nextDataAdd) {
                            float newPercents = Float.parseFloat(parts[0]);
                            float oldPercents = Float.parseFloat(partsNext[0]);
                            float differencePercents = Math.abs(newPercents - oldPercents);
                            itemProgress.setText(fullFormat.format(differencePercents));
                            if (newPercents > oldPercents) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                    case TrackerLab.UNITS_EXERCISE:
                        // The parts are sets, reps and weight: "3x10x50" shows 3, the union
                        // string, 10, the union string, then 50 in the chosen weight unit. A
                        // single part is the reps of one set, so "12" shows 1, union, 12, while
                        // "1x12" shows just 12 because one set is printed only in the single-part
                        // form.
                        int newWeightReps = 0;
                        int newWeightSets = 0;
                        String weightRepsHistory = "";
                        float newWeight = 0;
                        String weightUnit;
                        if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                            weightUnit = mContext.getString(R.string.lbs);
                        } else {
                            weightUnit = mContext.getString(R.string.kg);
                        }
                        if (parts.length > 1) {
                            // An empty sets or reps part zeroes both, which makes the total 0 and
                            // leaves the count out of the value text.
                            if (parts[0].equals("") || parts[1].equals("")) {
                                newWeightSets = 0;
                                newWeightReps = 0;
                            } else {
                                newWeightSets = Math.round(Float.parseFloat(parts[0]));
                                newWeightReps = Math.round(Float.parseFloat(parts[1]));
                                if (newWeightSets > 1) {
                                    weightRepsHistory += integerFormat.format(newWeightSets) + mContext.getString(R.string.union);
                                }
                                weightRepsHistory += integerFormat.format(newWeightReps);
                            }
                        } else {
                            if (!parts[0].equals("")) {
                                newWeightReps = Math.round(Float.parseFloat(parts[0]));
                                newWeightSets = 1;
                                weightRepsHistory += integerFormat.format(newWeightSets) + mContext.getString(R.string.union) + integerFormat.format(newWeightReps);
                            }
                        }
                        // The total reps across all sets is what gets compared below: 3x10 gives
                        // 30, so against an older 2x12 (24) the extra slot shows 6 with the up
                        // arrow.
                        int newWeightUnion = newWeightReps * newWeightSets;
                        // The weight part is optional; when it is absent or empty, newWeight stays
                        // 0 and nothing is appended.
                        if (parts.length > 2) {
                            if (!parts[2].equals("")) {
                                newWeight = Float.parseFloat(parts[2]);
                                if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                                    newWeight = TrackerLab.kgToPound(newWeight);
                                }
                                weightRepsHistory += mContext.getString(R.string.union) + fullFormat.format(newWeight) + " " + weightUnit;
                            }
                        }
                        itemValue.setText(weightRepsHistory);
                        if (nextDataAdd) {
                            int oldWeightReps = 0;
                            int oldWeightSets = 0;
                            float oldWeight = 0;
                            // The previous value is read as the current one is: a single part is
                            // the reps of one set, and an empty first or second part gives 0.
                            if (partsNext.length > 1) {
                                if (!partsNext[0].equals("") && !partsNext[1].equals("")) {
                                    oldWeightSets = Math.round(Float.parseFloat(partsNext[0]));
                                    oldWeightReps = Math.round(Float.parseFloat(partsNext[1]));
                                }
                            } else if (!partsNext[0].equals("")) {
                                oldWeightReps = Math.round(Float.parseFloat(partsNext[0]));
                                oldWeightSets = 1;
                            }
                            int oldWeightUnion = oldWeightReps * oldWeightSets;
                            if (newWeightUnion != oldWeightUnion) {
                                itemProgressAdd.setText(integerFormat.format(Math.abs(newWeightUnion - oldWeightUnion)));
                                if (newWeightUnion > oldWeightUnion) {
                                    itemDrawableAdd.setImageDrawable(drawableUp);
                                } else {
                                    itemDrawableAdd.setImageDrawable(drawableDown);
                                }
                                itemProgressAdd.setVisibility(View.VISIBLE);
                                itemDrawableAdd.setVisibility(View.VISIBLE);
                            } else {
                                itemProgressAdd.setVisibility(View.GONE);
                                itemDrawableAdd.setVisibility(View.GONE);
                            }
                            // oldWeight is converted to pounds in the same way as newWeight, so
                            // their difference is already in the display unit.
                            if (partsNext.length > 2) {
                                if (!partsNext[2].equals("")) {
                                    oldWeight = Float.parseFloat(partsNext[2]);
                                    if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                                        oldWeight = TrackerLab.kgToPound(oldWeight);
                                    }
                                }
                            }
                            // A weight change needs a third part on both sides; otherwise the main
                            // slot is hidden. Example in kg: 50 now against 47.5 before shows 2.5
                            // and the kg label with the up arrow.
                            if (parts.length > 2 && partsNext.length > 2) {
                                if (newWeight != oldWeight) {
                                    itemProgress.setText(fullFormat.format(Math.abs(newWeight - oldWeight)) + " " + weightUnit);
                                    if (newWeight > oldWeight) {
                                        itemDrawable.setImageDrawable(drawableUp);
                                    } else {
                                        itemDrawable.setImageDrawable(drawableDown);
                                    }
                                } else {
                                    itemProgress.setVisibility(View.GONE);
                                    itemDrawable.setVisibility(View.GONE);
                                }
                            } else {
                                itemProgress.setVisibility(View.GONE);
                                itemDrawable.setVisibility(View.GONE);
                            }
                        } else {
                            itemDrawable.setImageDrawable(null);
                            itemProgress.setText("");
                        }
                        break;
                    case TrackerLab.UNITS_NUMBER:
                        // A plain number with up to two decimals and no unit.
                        itemValue.setText(fullFormat.format(Float.parseFloat(parts[0])));
                        if (nextDataAdd) {
                            float newMeasurement = Float.parseFloat(parts[0]);
                            float oldMeasurement = Float.parseFloat(partsNext[0]);
                            float differenceMeasurement = Math.abs(newMeasurement - oldMeasurement);
                            itemProgress.setText(fullFormat.format(differenceMeasurement));
                            if (newMeasurement > oldMeasurement) {
                                itemDrawable.setImageDrawable(drawableUp);
                            } else {
                                itemDrawable.setImageDrawable(drawableDown);
                            }
                        }
                        break;
                }

                // Views are added in the order main field, then the BMI, distance and calories
                // rows that were built.
                holder.fieldsContainer.addView(mainView);

                if (bmiView != null) {
                    holder.fieldsContainer.addView(bmiView);
                }
                if (distanceView != null) {
                    holder.fieldsContainer.addView(distanceView);
                }
                if (calorView != null) {
                    holder.fieldsContainer.addView(calorView);
                }
            }
        }
    }

    /**
     * Fills a derived row that uses the same layout as a main field: the value and unit joined by
     * a space and, when an earlier value exists, the given progress text with the up arrow if
     * isBigger is true and the down arrow otherwise. Without an earlier value the progress and
     * arrow are cleared; the extra progress slot is never touched.
     */
    private void initAddView(
            View mainView, String name, String value, String type,
            boolean nextDataAdd, boolean isBigger, String progress) {

        TextView itemName = mainView.findViewById(R.id.itemName);
        itemName.setTypeface(fontBold);
        itemName.setText(name);
        TextView itemValue = mainView.findViewById(R.id.itemValue);
        itemValue.setTypeface(fontLight);
        itemValue.setText(value + " " + type);
        TextView itemProgress = mainView.findViewById(R.id.itemProgress);
        itemProgress.setTypeface(fontLight);
        ImageView itemDrawable = mainView.findViewById(R.id.itemDrawable);

        if (nextDataAdd) {
            itemProgress.setText(progress);
            if (isBigger) {
                itemDrawable.setImageDrawable(drawableUp);
            } else {
                itemDrawable.setImageDrawable(drawableDown);
            }
        } else {
            itemProgress.setText("");
            itemDrawable.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        if(mCursor == null){
            return 0;
        } else {
            return mCursor.getCount();
        }
    }

    /**
     * Holds the row's date label and field container plus the values its clicks report. Each bind
     * overwrites those values, so a click reports the most recent bind of this holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int id;
        private int type;
        private String date;

        private TextView itemDate;
        private LinearLayout fieldsContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            itemDate = itemView.findViewById(R.id.itemDate);
            // The date label's font is set once here, while the field views get theirs on every
            // bind.
            itemDate.setTypeface(fontLight);

            fieldsContainer = itemView.findViewById(R.id.fieldsContainer);
        }

        @Override
        public void onClick(View v) {
            // appCategory is read from the adapter at click time, so a change made through
            // updateSettings reaches clicks before the row is rebound; id, type and date come from
            // the last bind.
            clickListener.onItemClick(id, v, type, appCategory, date);
        }
    }

    /**
     * position is the adapter position at bind time and date is the raw stored string, not the
     * formatted label.
     */
    public interface ClickListener {
        void onItemClick(int position, View v, int type, int appCategory, String date);
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
