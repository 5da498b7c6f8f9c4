/*
 * Shows the latest value, the change over the period, and the maximum, minimum and average of one
 * tracked field for a chosen week or month, with a line chart of its values. Two cursor loaders
 * run in sequence. The fields loader reads the selected field's row, and updateFields derives the
 * unit type and the number of chart lines from it. That then starts the values loader for the
 * period, whose rows updateData folds into the summary texts and chart entries. Picking another
 * field or period restarts the loaders, and the visibility helpers switch between the waiting,
 * empty and data states.
 */
package com.soldevio.bodytracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.SelectFieldActivity;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Implements the loader callbacks itself, so both loaders report to onCreateLoader and
 * onLoadFinished, which tell them apart by the two ids below.
 */
public class ActualFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Loader ids: onCreateLoader builds the field row query for FIELDS_LOADER_ID and the period
	 * values query for any other id.
	 */
	private static final int FIELDS_LOADER_ID = 101;
	private static final int DATA_LOADER_ID = 102;

	/**
	 * Stored period values: CHART_PERIOD_1 selects the week range and CHART_PERIOD_2 the month
	 * range. Any other stored value falls back to the week.
	 */
	private static final int CHART_PERIOD_1 = 0;
	private static final int CHART_PERIOD_2 = 1;

	/**
	 * Row id of the selected field. Values above 0 mean a field is chosen; otherwise no loader is
	 * started and the value area stays hidden.
	 */
	private int actualCase;
	/**
	 * Derived display type picked in the field list (BMI, step distance or step calories), where 0
	 * means the field's own type. updateFields puts it back to 0 when the matching setting is off.
	 */
	private int actualType;
	/**
	 * One of the CHART_PERIOD constants, kept in step with the checked radio button by
	 * onActivityCreated and changeChartPeriod.
	 */
	private int actualPeriod;
	/**
	 * Effective type read by updateData: either the accepted actualType or the field_type column
	 * of the selected row.
	 */
	private int unitType;

	/**
	 * Current value slots. Only the exercise layout uses all three data views with the two
	 * separators; other types fill itemData1 and itemUnits.
	 */
	private TextView itemUnion1;
	private TextView itemUnion2;
	private TextView itemData1;
	private TextView itemData2;
	private TextView itemData3;
	private TextView itemUnits;
	/**
	 * Progress row: itemProgress and itemDrawable show the change of the main value, and the Add
	 * pair shows the change of the second value of pressure or exercise.
	 */
	TextView itemProgress;
	TextView itemProgressAdd;
	ImageView itemDrawable;
	ImageView itemDrawableAdd;
	private RelativeLayout layoutValue;
	private LinearLayout layoutValues;
	private LinearLayout layoutProgress;

	private TextView maxView;
	private TextView minView;
	private TextView avgView;

	/**
	 * Chart area states: waiting, data and none. Exactly one is shown by the helpers at the end of
	 * the class, and the value layouts are toggled with them.
	 */
	private TextView noneText;
	private RelativeLayout waitContainerChart;
	private RelativeLayout dataContainerChart;
	private RelativeLayout noneContainerChart;

	/**
	 * Fallback field id when nothing is stored for the category yet. It comes from a provider
	 * query in onActivityCreated and is 0 if that query returns no row.
	 */
	private int defaultFieldId;
	private RadioButton radioPeriod1;
	private RadioButton radioPeriod2;
	private RadioGroup radioGroupPeriod;

	private TextView spinnerText;
	private LineChart lineChart;
	private LineData lineData;
	private Description chartDescription;
	/**
	 * Line colors taken by column index, wrapping around when there are more lines than colors.
	 */
	private int[] chartColors;

	/**
	 * Period bounds sent to the values query in storage format. dateTo is always today at
	 * midnight.
	 */
	private Date dateFrom;
	private Date dateTo;

	/**
	 * Day labels from dateFrom to dateTo, and one entry list per chart column. initDataArrays
	 * rebuilds both for every values load.
	 */
	private ArrayList<String> xWeek;
	private List<ArrayList<Entry>> yLineWeek;

	/**
	 * Per-column state keyed by column index: the next x position, the date of the last placed
	 * entry, and whether no entry has been placed yet. setBetweenData reads the first two so that
	 * days without records keep their own x slot.
	 */
	private Map<Integer, Integer> indexOfDayMap;
	private Map<Integer, Date> lastDateMap;
	private Map<Integer, Boolean> firstDayMap;
	/**
	 * Number of chart columns: 2 for pressure and exercise, 1 for the other listed types.
	 */
	private int dataCount;

	/**
	 * Arrow icons tinted once in initView and reused for every up or down progress mark.
	 */
	private Drawable drawableUp;
	private Drawable drawableDown;

	/**
	 * Registered as a field initializer because AndroidX requires result launchers to be
	 * registered before the fragment is started. A result other than RESULT_OK leaves the current
	 * field in place.
	 */
	private ActivityResultLauncher<Intent> activityFieldResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == Activity.RESULT_OK) {
						resultFieldLauncher(result.getData());
					}
				}
			}
	);

	@Override
	void onSettingsChange() {
		restartFieldsLoader();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
	}

	/**
	 * Binds the views and applies fonts, tints and click handling. It runs from onViewCreated,
	 * before onActivityCreated reads radioPeriod1, radioPeriod2 and spinnerText.
	 */
	private void initView(View view) {
		chartColors = getActivity().getResources().getIntArray(R.array.chart_colors);

		// An empty description text keeps the chart from drawing its description label.
		chartDescription = new Description();
		chartDescription.setText("");

		// Up arrows are tinted with the accent color and down arrows with the primary color.
		drawableUp = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_arrow_upward_black_18dp);
		drawableUp.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_accent), PorterDuff.Mode.SRC_IN);
		drawableDown = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_arrow_downward_black_18dp);
		drawableDown.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_primary), PorterDuff.Mode.SRC_IN);

		TextView txtMaxName = view.findViewById(R.id.txtMaxName);
		txtMaxName.setTypeface(fontMedium);
		TextView txtMinName = view.findViewById(R.id.txtMinName);
		txtMinName.setTypeface(fontMedium);
		TextView txtAvgName = view.findViewById(R.id.txtAvgName);
		txtAvgName.setTypeface(fontMedium);

		itemData1 = view.findViewById(R.id.itemData1);
		itemData1.setTypeface(fontLight);
		itemData2 = view.findViewById(R.id.itemData2);
		itemData2.setTypeface(fontLight);
		itemData3 = view.findViewById(R.id.itemData3);
		itemData3.setTypeface(fontLight);
		itemUnion1 = view.findViewById(R.id.itemUnion1);
		itemUnion1.setTypeface(fontLight);
		itemUnion2 = view.findViewById(R.id.itemUnion2);
		itemUnion2.setTypeface(fontLight);
		itemUnits = view.findViewById(R.id.itemUnits);
		itemUnits.setTypeface(fontLight);
		itemProgress = view.findViewById(R.id.itemProgress);
		itemProgress.setTypeface(fontLight);
		itemProgressAdd = view.findViewById(R.id.itemProgressAdd);
		itemProgressAdd.setTypeface(fontLight);
		itemDrawable = view.findViewById(R.id.itemDrawable);
		itemDrawableAdd = view.findViewById(R.id.itemDrawableAdd);

		maxView = view.findViewById(R.id.txtMaxValue);
		maxView.setTypeface(fontLight);
		minView = view.findViewById(R.id.txtMinValue);
		minView.setTypeface(fontLight);
		avgView = view.findViewById(R.id.txtAvgValue);
		avgView.setTypeface(fontLight);

		noneContainerChart = view.findViewById(R.id.noneContainerChart);
		dataContainerChart = view.findViewById(R.id.dataContainerChart);
		waitContainerChart = view.findViewById(R.id.waitContainerChart);
		layoutValue = view.findViewById(R.id.layoutValue);
		layoutValues = view.findViewById(R.id.layoutValues);
		layoutProgress = view.findViewById(R.id.layoutProgress);

		spinnerText = view.findViewById(R.id.spinnerText);
		spinnerText.setTypeface(fontMedium);

		radioPeriod1 = view.findViewById(R.id.radioPeriod1);
		radioPeriod2 = view.findViewById(R.id.radioPeriod2);

		radioPeriod1.setTypeface(fontBold);
		radioPeriod2.setTypeface(fontBold);
		radioGroupPeriod = view.findViewById(R.id.radioGroupPeriod);

		RelativeLayout spinnerLayout = view.findViewById(R.id.spinnerLayout);

		// Opens the field picker with the unlimited flag and the category. The picked field
		// returns through activityFieldResultLauncher.
		spinnerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SelectFieldActivity.class);
				intent.putExtra("is_unlimited", isLocalUnlimited);
				intent.putExtra("category", category);
				activityFieldResultLauncher.launch(intent);
			}
		});

		noneText = view.findViewById(R.id.noneText);
		noneText.setTypeface(fontLight);

		// Runs last because initLineChart passes the chartDescription created above to the chart.
		initLineChart(view);
	}

	/**
	 * Switches to the field picked in SelectFieldActivity. The data loader of the old field is
	 * destroyed first, so its results no longer reach onLoadFinished. The fields loader then reads
	 * the new row, and onLoadFinished starts a fresh data loader from it.
	 */
	private void resultFieldLauncher(Intent data) {
		LoaderManager.getInstance(this).destroyLoader(DATA_LOADER_ID);
		// Missing extras give 0 for both values, so the type falls back to the field's own type.
		actualCase = data.getIntExtra("id", 0);
		actualType = data.getIntExtra("type", 0);

		waitData();

		// initLoader would reuse an existing loader with its old arguments and result, so an
		// existing one is restarted to query with the new actualCase.
		if (LoaderManager.getInstance(this).getLoader(FIELDS_LOADER_ID) == null) {
			LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
		} else {
			LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, null, this);
		}
	}

	/**
	 * Turns off both axes, the legend, the grid and scaling, and sets zero viewport offsets, so
	 * the line alone fills the chart view. The left axis is hidden but still keeps 20 percent
	 * headroom above and below the data.
	 */
	private void initLineChart(View view) {
		lineChart = view.findViewById(R.id.chartLine);
		YAxis leftAxis = lineChart.getAxisLeft();
		leftAxis.setSpaceTop(20f);
		leftAxis.setSpaceBottom(20f);
		leftAxis.setEnabled(false);

		lineChart.setScaleEnabled(false);
		// Empty no-data text, since the fragment's own containers show the waiting and empty
		// states.
		lineChart.setNoDataText("");
		XAxis xAxis = lineChart.getXAxis();
		xAxis.setEnabled(false);
		YAxis yAxisRight = lineChart.getAxisRight();
		yAxisRight.setEnabled(false);
		Legend legend = lineChart.getLegend();
		legend.setEnabled(false);
		lineChart.setDescription(chartDescription);
		lineChart.setDrawGridBackground(false);
		lineChart.setViewPortOffsets(0f, 0f, 0f, 0f);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			LoaderManager.getInstance(this).destroyLoader(DATA_LOADER_ID);
			actualCase = data.getIntExtra("id", 0);
			actualType = data.getIntExtra("type", 0);

			waitData();

			if (LoaderManager.getInstance(this).getLoader(FIELDS_LOADER_ID) == null) {
				LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
			} else {
				LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, null, this);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		defaultFieldId = 0;
		// The provider is asked for a default only when nothing is stored for the category.
		// Otherwise defaultFieldId stays 0 and is just the fallback passed to getActualCase.
		if(!MainPreferences.getInstance(getActivity()).isPreferencesExists(MainPreferences.PREF_ACTUAL_CASE[category])) {
			// A synchronous query with the category as its only selection argument. The first
			// row's _id becomes the default, and an empty or null cursor leaves 0.
			Cursor cursor = getActivity().getContentResolver().query(ContractClass.FieldsDefaultId.CONTENT_URI, null, null, new String[]{"" + category}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					defaultFieldId = cursor.getInt(cursor.getColumnIndex("_id"));
				}
				cursor.close();
			}
		}
		actualCase = MainPreferences.getInstance(getActivity()).getActualCase(category, defaultFieldId);
		actualType = MainPreferences.getInstance(getActivity()).getActualType(category, 0);
		actualPeriod = MainPreferences.getInstance(getActivity()).getActualPeriod();

		// Today with the time cleared, so dateTo is midnight of the current day, as in
		// changeChartPeriod.
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		switch (actualPeriod) {
			case CHART_PERIOD_1:
				dateTo = calendar.getTime();
				dateFrom = TrackerLab.getDateWeekAgo();
				radioPeriod1.setChecked(true);
				break;
			case CHART_PERIOD_2:
				dateTo = calendar.getTime();
				dateFrom = TrackerLab.getDateMonthAgo();
				radioPeriod2.setChecked(true);
				break;
			default:
				dateTo = calendar.getTime();
				dateFrom = TrackerLab.getDateWeekAgo();
				radioPeriod1.setChecked(true);
				break;
		}

		// A field id of 0 or less means nothing is selected. The picker prompt replaces the field
		// name, and all value and chart containers are hidden.
		if (actualCase > 0) {
			waitData();
			if (LoaderManager.getInstance(this).getLoader(FIELDS_LOADER_ID) == null) {
				LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
			} else {
				LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, null, this);
			}
		} else {
			spinnerText.setText(R.string.select_parameter);
			nullDataChart();
			showData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered here rather than in initView, after onActivityCreated has already restored
		// the checked button without firing a reload.
		radioGroupPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Clearing the group also fires this listener with no button checked; that call is
				// skipped.
				if (radioPeriod1.isChecked() || radioPeriod2.isChecked()) {
					changeChartPeriod(checkedId);
				}
			}
		});
	}

	/**
	 * Resets the range for the checked button and reloads only the values, since the field and its
	 * unit type stay the same. An id matching neither button leaves the dates and period as they
	 * were but still reloads.
	 */
	private void changeChartPeriod(int checkedId) {
		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		switch (checkedId) {
			case R.id.radioPeriod1:
				dateTo = calendar.getTime();
				dateFrom = TrackerLab.getDateWeekAgo();
				actualPeriod = CHART_PERIOD_1;
				break;
			case R.id.radioPeriod2:
				dateTo = calendar.getTime();
				dateFrom = TrackerLab.getDateMonthAgo();
				actualPeriod = CHART_PERIOD_2;
				break;
		}

		restartDataLoader();
	}

	/**
	 * Starts or restarts the values query for actualCase and the current dates. Without a field,
	 * the whole value area is hidden instead.
	 */
	private void restartDataLoader() {
		if (actualCase > 0) {
			waitDataChart();
			if (LoaderManager.getInstance(this).getLoader(DATA_LOADER_ID) == null) {
				LoaderManager.getInstance(this).initLoader(DATA_LOADER_ID, null, this);
			} else {
				LoaderManager.getInstance(this).restartLoader(DATA_LOADER_ID, null, this);
			}
		} else {
			nullDataChart();
		}
	}

	/**
	 * Same pattern as restartDataLoader for the field row. A successful fields load then chains
	 * into the values query through onLoadFinished.
	 */
	private void restartFieldsLoader() {
		if (actualCase > 0) {
			waitDataChart();
			if (LoaderManager.getInstance(this).getLoader(FIELDS_LOADER_ID) == null) {
				LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
			} else {
				LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, null, this);
			}
		} else {
			nullDataChart();
		}
	}

	/**
	 * Waiting state: hides every value and chart container and shows only the inherited waiting
	 * container while a loader runs.
	 */
	protected void waitDataChart() {
		layoutValue.setVisibility(View.GONE);
		layoutValues.setVisibility(View.GONE);
		layoutProgress.setVisibility(View.GONE);
		dataContainerChart.setVisibility(View.GONE);
		noneContainerChart.setVisibility(View.GONE);
		noneContainer.setVisibility(View.GONE);
		waitContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Expects the cursor on the selected field's row. A derived type in actualType is kept only
	 * while its setting is on, with its label taken from a string resource. In every other case
	 * actualType falls back to 0, and the row's field_type and field_name are used. Example: a
	 * weight field opened as BMI with the BMI setting off is shown and computed as plain weight.
	 */
	private void updateFields(Cursor cursor) {
		int columnIndexId = cursor.getColumnIndex("_id");
		int columnIndexName = cursor.getColumnIndex("field_name");
		int columnIndexType = cursor.getColumnIndex("field_type");

		// The row id returned by the fields query replaces actualCase, so the values query that
		// follows uses that id.
		actualCase = cursor.getInt(columnIndexId);
		if(actualType > 0) {
			if(actualType == TrackerLab.UNITS_WEIGHT_AUTO_BMI) {
				if(MainPreferences.getInstance(getActivity()).getWeightBmi()) {
					unitType = actualType;
					spinnerText.setText(getString(R.string.label_bmi));
				} else {
					actualType = 0;
					unitType = cursor.getInt(columnIndexType);
					spinnerText.setText(cursor.getString(columnIndexName));
				}
			} else if(actualType == TrackerLab.UNITS_STEPS_AUTO_DISTANCE) {
				if(MainPreferences.getInstance(getActivity()).getPedometerDistance()) {
					unitType = actualType;
					spinnerText.setText(getString(R.string.type_distance));
				} else {
					actualType = 0;
					unitType = cursor.getInt(columnIndexType);
					spinnerText.setText(cursor.getString(columnIndexName));
				}
			} else if(actualType == TrackerLab.UNITS_STEPS_AUTO_CALORIES) {
				if(MainPreferences.getInstance(getActivity()).getPedometerCalories()) {
					unitType = actualType;
					spinnerText.setText(getString(R.string.type_calories));
				} else {
					actualType = 0;
					unitType = cursor.getInt(columnIndexType);
					spinnerText.setText(cursor.getString(columnIndexName));
				}
			} else {
				actualType = 0;
				unitType = cursor.getInt(columnIndexType);
				spinnerText.setText(cursor.getString(columnIndexName));
			}
		} else {
			unitType = cursor.getInt(columnIndexType);
			spinnerText.setText(cursor.getString(columnIndexName));
		}

		// dataCount decides how many chart columns initDataArrays creates. A type not listed here
		// keeps the count from the previous load.
		switch (unitType) {
			case TrackerLab.UNITS_PRESSURE:
			case TrackerLab.UNITS_EXERCISE:
				dataCount = 2;
				break;
			case TrackerLab.UNITS_WEIGHT:
			case TrackerLab.UNITS_SIZE:
			case TrackerLab.UNITS_PULSE:
			case TrackerLab.UNITS_LIQUID:
			case TrackerLab.UNITS_STEPS:
			case TrackerLab.UNITS_MASS:
			case TrackerLab.UNITS_TIME:
			case TrackerLab.UNITS_DISTANCE:
			case TrackerLab.UNITS_LONG_DISTANCE:
			case TrackerLab.UNITS_SHORT_DISTANCE:
			case TrackerLab.UNITS_CALORIES:
			case TrackerLab.UNITS_PERCENTS:
			case TrackerLab.UNITS_NUMBER:
			case TrackerLab.UNITS_WEIGHT_AUTO_BMI:
			case TrackerLab.UNITS_STEPS_AUTO_DISTANCE:
			case TrackerLab.UNITS_STEPS_AUTO_CALORIES:
				dataCount = 1;
				break;
		}
	}

	/**
	 * Walks the value rows from the cursor's current, first row. It places chart entries on x
	 * positions that follow calendar days and keeps the first, last, min, max, sum and count for
	 * the summary. Integer accumulators serve counted types and float ones serve measured types;
	 * the display switch after the loop reads the set that the same unitType filled. A value that
	 * is not a number makes Float.parseFloat throw.
	 */
	private void updateData(Cursor cursor) {
		// Must run after updateFields, since the number of columns comes from dataCount and the
		// branch taken from unitType.
		initDataArrays();

		int index;
		int iValue = 0;
		int iSecondValue = 0;
		int iMinValue = 0;
		int iMaxValue = 0;
		int iMinSecondValue = 0;
		int iMaxSecondValue = 0;
		int iFirst = 0;
		int iSecondFirst = 0;
		int iSum = 0;
		int iSecondSum = 0;
		int count = 0;
		int secondCount = 0;
		int weightCount = 0;

		float fValue = 0;
		float fFirst = 0;
		float fMinValue = 0;
		float fMaxValue = 0;
		float fSum = 0;

		float chartValue;
		boolean isUpdated;

		int columnIndexDate = cursor.getColumnIndex("date");
		int columnIndexValue = cursor.getColumnIndex("field_value");

		String dateString;
		String[] valuesStrings;
		Date currentDate;

		// The gap step measures from the previous row's date, so x positions follow the calendar
		// only when rows come in ascending date order.
		while (!cursor.isAfterLast()) {

			dateString = cursor.getString(columnIndexDate);
			// Several values of one record are stored separated by "x"
			valuesStrings = cursor.getString(columnIndexValue).split("x", -1);

			currentDate = TrackerLab.storeToDate(dateString);

			// Advances column 0, plus column 1 for pressure and exercise, past days without
			// records, so this row's entry lands on its day offset from dateFrom. Example: a first
			// row two days after dateFrom is placed at x = 2.
			setBetweenData(0, lastDateMap.get(0), currentDate, firstDayMap.get(0), false, unitType);

			isUpdated = false;
			chartValue = 0;
			switch (unitType) {
				// Stored in kilograms. The summary keeps kilograms and converts only when
				// displayed, while the chart gets pounds directly when that unit is set. Example:
				// 80.0, 78.5 and 79.0 give max 80.0, min 78.5 and sum 237.5 over 3 rows.
				case TrackerLab.UNITS_WEIGHT:
				case TrackerLab.UNITS_MASS:
					fValue = Float.parseFloat(valuesStrings[0]);
					// firstDayMap(0) is true only for the first row, because it is cleared after
					// the entry is added below. That row seeds the first, max and min values.
					if (firstDayMap.get(0)) {
						fFirst = fValue;
					}
					if (fValue > fMaxValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
					}
					if (fValue < fMinValue || firstDayMap.get(0)) {
						fMinValue = fValue;
					}
					fSum += fValue;
					count++;
					chartValue = weightType == TrackerLab.WEIGHT_TYPE_POUND ? TrackerLab.kgToPound(fValue) : fValue;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_SIZE:
					fValue = Float.parseFloat(valuesStrings[0]);
					if (firstDayMap.get(0)) {
						fFirst = fValue;
					}
					if (fValue > fMaxValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
					}
					if (fValue < fMinValue || firstDayMap.get(0)) {
						fMinValue = fValue;
					}
					fSum += fValue;
					count++;
					// Stored in centimeters. The chart plots inches when height is set to feet,
					// and the summary converts when displayed.
					chartValue = heightType == TrackerLab.HEIGHT_TYPE_FOOT ? TrackerLab.cmToInch(fValue) : fValue;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_PULSE:
				case TrackerLab.UNITS_STEPS:
				case TrackerLab.UNITS_TIME:
					// Rounded to whole numbers before tracking, so a stored 72.6 counts as 73.
					iValue = Math.round(Float.parseFloat(valuesStrings[0]));
					if (firstDayMap.get(0)) {
						iFirst = iValue;
					}
					if (iValue > iMaxValue || firstDayMap.get(0)) {
						iMaxValue = iValue;
					}
					if (iValue < iMinValue || firstDayMap.get(0)) {
						iMinValue = iValue;
					}
					iSum += iValue;
					count++;
					chartValue = iValue;
					isUpdated = true;
					break;
				// Systolic is in the first slot and the optional diastolic in the second. The
				// maximum is the row with the highest systolic, paired with that row's diastolic.
				// The minimum is the row with the lowest diastolic, paired with its systolic.
				// Example: 120/80 then 130/75 give max 130/75, min 130/75 and averages 125 and 77.
				case TrackerLab.UNITS_PRESSURE: {
					iValue = Math.round(Float.parseFloat(valuesStrings[0]));
					if (firstDayMap.get(0)) {
						iFirst = iValue;
					}
					boolean isNewMax;
					// A new maximum clears the paired diastolic, so a top row without one shows no
					// diastolic part in max.
					if (iValue <= iMaxValue && !firstDayMap.get(0)) {
						isNewMax = false;
					} else {
						iMaxValue = iValue;
						isNewMax = true;
						iMaxSecondValue = 0;
					}
					iSum += iValue;
					count++;
					chartValue = iValue;

					// Diastolic entries use column 1's own x counter. That counter advances for
					// every row below, even when the diastolic is missing, so both lines stay on
					// the same day positions.
					int index2 = indexOfDayMap.get(1);
					if (valuesStrings.length > 1 && !valuesStrings[1].equals("")) {
						iSecondValue = Math.round(Float.parseFloat(valuesStrings[1]));
						if (firstDayMap.get(1)) {
							iSecondFirst = iSecondValue;
						}
						if (iSecondValue < iMinSecondValue || firstDayMap.get(1)) {
							iMinSecondValue = iSecondValue;
							iMinValue = iValue;
						}
						if (isNewMax) {
							iMaxSecondValue = iSecondValue;
						}
						iSecondSum += iSecondValue;
						secondCount++;
						yLineWeek.get(1).add(new Entry(index2, iSecondValue));
					} else {
						// A record without diastolic leaves 0 here, so the current value further
						// down shows the systolic number only. Until a diastolic value comes, min
						// follows the lowest systolic.
						iSecondValue = 0;
						if (secondCount == 0 && (iValue < iMinValue || firstDayMap.get(0))) {
							iMinValue = iValue;
						}
					}
					lastDateMap.put(1, currentDate);
					if (firstDayMap.get(1)) {
						firstDayMap.put(1, false);
					}
					indexOfDayMap.put(1, index2 + 1);
					isUpdated = true;
					break;
				}
				case TrackerLab.UNITS_LIQUID:
					// Stored in milliliters; the chart converts to fluid ounces when that unit is
					// set.
					iValue = Math.round(Float.parseFloat(valuesStrings[0]));
					if (firstDayMap.get(0)) {
						iFirst = iValue;
					}
					if (iValue > iMaxValue || firstDayMap.get(0)) {
						iMaxValue = iValue;
					}
					if (iValue < iMinValue || firstDayMap.get(0)) {
						iMinValue = iValue;
					}
					iSum += iValue;
					count++;
					chartValue = waterType == TrackerLab.WATER_TYPE_FLOZ ? TrackerLab.mlToFloz(iValue) : iValue;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_DISTANCE:
				case TrackerLab.UNITS_LONG_DISTANCE:
					// Stored distance is kept for the summary. The chart plots miles when the
					// distance unit is miles.
					fValue = Float.parseFloat(valuesStrings[0]);
					if (firstDayMap.get(0)) {
						fFirst = fValue;
					}
					if (fValue > fMaxValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
					}
					if (fValue < fMinValue || firstDayMap.get(0)) {
						fMinValue = fValue;
					}
					fSum += fValue;
					count++;
					chartValue = distanceType == TrackerLab.DISTANCE_TYPE_MILE ? TrackerLab.kmToMile(fValue) : fValue;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_SHORT_DISTANCE:
					// The summary keeps the stored value. The chart uses cmToFootFloat when height
					// is set to feet.
					fValue = Float.parseFloat(valuesStrings[0]);
					if (firstDayMap.get(0)) {
						fFirst = fValue;
					}
					if (fValue > fMaxValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
					}
					if (fValue < fMinValue || firstDayMap.get(0)) {
						fMinValue = fValue;
					}
					fSum += fValue;
					count++;
					chartValue = heightType == TrackerLab.HEIGHT_TYPE_FOOT ? TrackerLab.cmToFootFloat(fValue) : fValue;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_CALORIES:
					iValue = Math.round(Float.parseFloat(valuesStrings[0]));
					if (firstDayMap.get(0)) {
						iFirst = iValue;
					}
					if (iValue > iMaxValue || firstDayMap.get(0)) {
						iMaxValue = iValue;
					}
					if (iValue < iMinValue || firstDayMap.get(0)) {
						iMinValue = iValue;
					}
					iSum += iValue;
					count++;
					// The chart plots calories divided by 1000, so 2500 is drawn as 2.5, while the
					// summary shows 2500.
					chartValue = iValue / 1000f;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_PERCENTS:
				case TrackerLab.UNITS_NUMBER:
					fValue = Float.parseFloat(valuesStrings[0]);
					if (firstDayMap.get(0)) {
						fFirst = fValue;
					}
					if (fValue > fMaxValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
					}
					if (fValue < fMinValue || firstDayMap.get(0)) {
						fMinValue = fValue;
					}
					fSum += fValue;
					count++;
					chartValue = fValue;
					isUpdated = true;
					break;
				// Chart value is sets times repetitions. With one number, iSum adds a single set
				// and iValue is 1. Example: "3x10x20" then "4x12x25" chart 30 and 48. They show
				// progress 18 up with weight 5 up, max 4, 12 and 25, min 3, 10 and 20, and average
				// 3.5 sets of 11 with 22.5.
				case TrackerLab.UNITS_EXERCISE: {
					// Sets, repetitions and optional weight; a single number means one set
					int number = Math.round(Float.parseFloat(valuesStrings[0]));
					count++;
					secondCount++;
					int total;
					if (valuesStrings.length > 1 && !valuesStrings[1].equals("")) {
						iSecondValue = Math.round(Float.parseFloat(valuesStrings[1]));
						total = number * iSecondValue;
						iSum += number;
						iSecondSum += iSecondValue;
						iValue = number;
						number = iSecondValue;
					} else {
						iSum++;
						iSecondSum += number;
						total = number;
						iValue = 1;
					}
					if (firstDayMap.get(0)) {
						iFirst = total;
					}
					chartValue = total;

					int index2 = indexOfDayMap.get(1);
					// An optional weight in the third slot goes to column 1. weightCount counts
					// only rows that have one, so the weight average skips rows without it. fFirst
					// is taken only when the first row carries a weight.
					if (valuesStrings.length > 2 && !valuesStrings[2].equals("")) {
						fValue = Float.parseFloat(valuesStrings[2]);
						if (firstDayMap.get(1)) {
							fFirst = fValue;
						}
						fSum += fValue;
						weightCount++;
						yLineWeek.get(1).add(new Entry(index2, weightType == TrackerLab.WEIGHT_TYPE_POUND ? TrackerLab.kgToPound(fValue) : fValue));
					} else {
						fValue = 0;
					}
					// Max and min compare this row's total with the product of the stored sets and
					// repetitions, and the first row always sets both. The stored triple is that
					// row's sets, repetitions and weight.
					if (total > iMaxValue * iMaxSecondValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
						iMaxSecondValue = number;
						iMaxValue = iValue;
					}
					if (total < iMinValue * iMinSecondValue || firstDayMap.get(0)) {
						fMinValue = fValue;
						iMinSecondValue = number;
						iMinValue = iValue;
					}
					lastDateMap.put(1, currentDate);
					if (firstDayMap.get(1)) {
						firstDayMap.put(1, false);
					}
					indexOfDayMap.put(1, index2 + 1);
					// iSecondValue ends as the row's repetitions, which the current value and
					// progress read after the loop.
					iSecondValue = number;
					isUpdated = true;
					break;
				}
				case TrackerLab.UNITS_WEIGHT_AUTO_BMI:
					// Computed from the stored weight and the inherited height value, so every
					// statistic below is a BMI number.
					fValue = TrackerLab.getBmi(Float.parseFloat(valuesStrings[0]), heightValue);
					if (firstDayMap.get(0)) {
						fFirst = fValue;
					}
					if (fValue > fMaxValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
					}
					if (fValue < fMinValue || firstDayMap.get(0)) {
						fMinValue = fValue;
					}
					fSum += fValue;
					count++;
					chartValue = fValue;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_STEPS_AUTO_DISTANCE:
					// Stored steps are turned into distance with the inherited step value. The
					// summary works in kilometers, and the chart plots miles when set.
					fValue = TrackerLab.getDistance(Math.round(Float.parseFloat(valuesStrings[0])), stepValue);
					if (firstDayMap.get(0)) {
						fFirst = fValue;
					}
					if (fValue > fMaxValue || firstDayMap.get(0)) {
						fMaxValue = fValue;
					}
					if (fValue < fMinValue || firstDayMap.get(0)) {
						fMinValue = fValue;
					}
					fSum += fValue;
					count++;
					chartValue = distanceType == TrackerLab.DISTANCE_TYPE_MILE ? TrackerLab.kmToMile(fValue) : fValue;
					isUpdated = true;
					break;
				case TrackerLab.UNITS_STEPS_AUTO_CALORIES:
					// Calories derived from stored steps with the inherited step, height and
					// gender values, then tracked like the other whole-number types.
					iValue = TrackerLab.getCalories(Math.round(Float.parseFloat(valuesStrings[0])), stepValue, heightValue, genderValue);
					if (firstDayMap.get(0)) {
						iFirst = iValue;
					}
					if (iValue > iMaxValue || firstDayMap.get(0)) {
						iMaxValue = iValue;
					}
					if (iValue < iMinValue || firstDayMap.get(0)) {
						iMinValue = iValue;
					}
					iSum += iValue;
					count++;
					chartValue = iValue;
					isUpdated = true;
					break;
			}

			// Only rows of a handled type add an entry. Such a row takes one x slot, marks the
			// column as started and records its date for the next gap.
			if (isUpdated) {
				index = indexOfDayMap.get(0);
				yLineWeek.get(0).add(new Entry(index, chartValue));
				lastDateMap.put(0, currentDate);
				if (firstDayMap.get(0)) {
					firstDayMap.put(0, false);
				}
				indexOfDayMap.put(0, index + 1);
			}

			cursor.moveToNext();
		}

		// After the last row, the counters are advanced up to dateTo without adding entries. This
		// runs once per chart column, each time on column 0.
		for (int i = 0; i < dataCount; i++) {
			setBetweenData(0, lastDateMap.get(0), dateTo, false, true, unitType);
		}

		// One label per calendar day with both ends included, so dates seven days apart give 8
		// labels.
		Calendar currentDay = TrackerLab.getDatePart(dateFrom);
		Calendar lastDay = TrackerLab.getDatePart(dateTo);

		while (!currentDay.after(lastDay)) {
			xWeek.add(TrackerLab.dateToDay(currentDay.getTime()));
			currentDay.add(Calendar.DATE, 1);
		}

		// After the loop, fValue and iValue hold the last record in the period, which is shown as
		// the current value. Progress is last minus first: weights 80.0 then 78.5 show 1.5 with
		// the down arrow. The first progress pair is shown again here, since the pressure case
		// hides it when the systolic value did not change, and the value slots that only some
		// cases fill are cleared.
		itemProgress.setVisibility(View.VISIBLE);
		itemDrawable.setVisibility(View.VISIBLE);
		itemData1.setText("");
		itemUnion1.setText("");
		itemData2.setText("");
		itemUnion2.setText("");
		itemData3.setText("");
		itemUnits.setText("");
		switch (unitType) {
			case TrackerLab.UNITS_WEIGHT_AUTO_BMI:
				// BMI carries no unit label. Progress, current value, extremes and average all use
				// aboutFormat.
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(aboutFormat.format(Math.abs(fValue - fFirst)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				itemData1.setText(aboutFormat.format(fValue));
				itemUnits.setText("");
				maxView.setText(aboutFormat.format(fMaxValue));
				minView.setText(aboutFormat.format(fMinValue));
				avgView.setText(aboutFormat.format(fSum / count));
				break;
			case TrackerLab.UNITS_STEPS_AUTO_DISTANCE:
			case TrackerLab.UNITS_DISTANCE:
			case TrackerLab.UNITS_LONG_DISTANCE:
				// Field distance and derived step distance share this display. Each figure,
				// including the progress difference, is converted to miles only at formatting
				// time.
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
						itemProgress.setText(extraFormat.format(Math.abs(TrackerLab.kmToMile(fValue - fFirst))));
					} else {
						itemProgress.setText(extraFormat.format(Math.abs(fValue - fFirst)));
					}
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
					itemData1.setText(extraFormat.format(TrackerLab.kmToMile(fValue)));
					itemUnits.setText(getString(R.string.miles));
					maxView.setText(extraFormat.format(TrackerLab.kmToMile(fMaxValue)) + " " + getString(R.string.miles));
					minView.setText(extraFormat.format(TrackerLab.kmToMile(fMinValue)) + " " + getString(R.string.miles));
					avgView.setText(aboutFormat.format(TrackerLab.kmToMile(fSum / count)) + " " + getString(R.string.miles));
				} else {
					itemData1.setText(extraFormat.format(fValue));
					itemUnits.setText(getString(R.string.km));
					maxView.setText(extraFormat.format(fMaxValue) + " " + getString(R.string.km));
					minView.setText(extraFormat.format(fMinValue) + " " + getString(R.string.km));
					avgView.setText(aboutFormat.format(fSum / count) + " " + getString(R.string.km));
				}
				break;
			case TrackerLab.UNITS_STEPS_AUTO_CALORIES:
			case TrackerLab.UNITS_CALORIES: {
				// The progress is the last row's calories minus the first row's, e.g. 1800 then
				// 2100 show 300 with the up arrow.
				int progress = iValue - iFirst;
				if (progress != 0) {
					if (progress > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(integerFormat.format(Math.abs(progress)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				itemData1.setText(integerFormat.format(iValue));
				itemUnits.setText(getString(R.string.cal));
				maxView.setText(integerFormat.format(iMaxValue) + " " + getString(R.string.cal));
				minView.setText(integerFormat.format(iMinValue) + " " + getString(R.string.cal));
				avgView.setText(aboutFormat.format(Math.round(iSum / count)) + " " + getString(R.string.cal));
				break;
			}
			case TrackerLab.UNITS_WEIGHT:
			case TrackerLab.UNITS_MASS:
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					// The difference is taken in kilograms and converted once, so the pound
					// progress matches the converted current value.
					if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
						itemProgress.setText(fullFormat.format(Math.abs(TrackerLab.kgToPound(fValue - fFirst))));
					} else {
						itemProgress.setText(fullFormat.format(Math.abs(fValue - fFirst)));
					}
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
					itemData1.setText(fullFormat.format(TrackerLab.kgToPound(fValue)));
					itemUnits.setText(getString(R.string.pound));
					maxView.setText(fullFormat.format(TrackerLab.kgToPound(fMaxValue)) + " " + getString(R.string.pound));
					minView.setText(fullFormat.format(TrackerLab.kgToPound(fMinValue)) + " " + getString(R.string.pound));
					avgView.setText(aboutFormat.format(TrackerLab.kgToPound(fSum / count)) + " " + getString(R.string.pound));
				} else {
					itemData1.setText(fullFormat.format(fValue));
					itemUnits.setText(getString(R.string.kg));
					maxView.setText(fullFormat.format(fMaxValue) + " " + getString(R.string.kg));
					minView.setText(fullFormat.format(fMinValue) + " " + getString(R.string.kg));
					avgView.setText(aboutFormat.format(fSum / count) + " " + getString(R.string.kg));
				}
				break;
			case TrackerLab.UNITS_SIZE:
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
						itemProgress.setText(fullFormat.format(Math.abs(TrackerLab.cmToInch(fValue - fFirst))));
					} else {
						itemProgress.setText(fullFormat.format(Math.abs(fValue - fFirst)));
					}
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				// In feet mode the inch label is appended to each value, and itemUnits stays empty
				// from the reset above.
				if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
					itemData1.setText(fullFormat.format(TrackerLab.cmToInch(fValue)) + getString(R.string.inch));
					maxView.setText(fullFormat.format(TrackerLab.cmToInch(fMaxValue)) + getString(R.string.inch));
					minView.setText(fullFormat.format(TrackerLab.cmToInch(fMinValue)) + getString(R.string.inch));
					avgView.setText(aboutFormat.format(TrackerLab.cmToInch(fSum / count)) + getString(R.string.inch));
				} else {
					itemData1.setText(fullFormat.format(fValue));
					itemUnits.setText(getString(R.string.cm));
					maxView.setText(fullFormat.format(fMaxValue) + " " + getString(R.string.cm));
					minView.setText(fullFormat.format(fMinValue) + " " + getString(R.string.cm));
					avgView.setText(aboutFormat.format(fSum / count) + " " + getString(R.string.cm));
				}
				break;
			case TrackerLab.UNITS_PULSE:
				if (iValue - iFirst != 0) {
					if ((iValue - iFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(integerFormat.format(Math.abs(iValue - iFirst)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				itemData1.setText(integerFormat.format(iValue));
				itemUnits.setText(getString(R.string.bpm));
				maxView.setText(integerFormat.format(iMaxValue) + " " + getString(R.string.bpm));
				minView.setText(integerFormat.format(iMinValue) + " " + getString(R.string.bpm));
				avgView.setText(integerFormat.format(Math.round(iSum / count)) + " " + getString(R.string.bpm));
				break;
			// Each progress half shows only when its own value changed, and the whole progress row
			// hides only when both are unchanged. The slash part of a value appears only for a
			// positive diastolic, so a row without one shows the systolic alone.
			case TrackerLab.UNITS_PRESSURE: {
				if (iValue - iFirst != 0) {
					if ((iValue - iFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(integerFormat.format(Math.abs(iValue - iFirst)) + " " + getString(R.string.label_pressure_systolic_ultra_short));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgress.setVisibility(View.VISIBLE);
					itemDrawable.setVisibility(View.VISIBLE);
				} else {
					itemProgress.setVisibility(View.GONE);
					itemDrawable.setVisibility(View.GONE);
				}
				if (iSecondValue - iSecondFirst != 0) {
					if ((iSecondValue - iSecondFirst) > 0) {
						itemDrawableAdd.setImageDrawable(drawableUp);
					} else {
						itemDrawableAdd.setImageDrawable(drawableDown);
					}
					itemProgressAdd.setText(integerFormat.format(Math.abs(iSecondValue - iSecondFirst)) + " " + getString(R.string.label_pressure_diastolic_ultra_short));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.VISIBLE);
					itemDrawableAdd.setVisibility(View.VISIBLE);
				} else {
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				}
				if ((iValue - iFirst) == 0 && (iSecondValue - iSecondFirst) == 0) {
					layoutProgress.setVisibility(View.GONE);
				}
				String current = integerFormat.format(iValue);
				if (iSecondValue > 0) {
					current += getString(R.string.slash) + integerFormat.format(iSecondValue);
				}
				itemData1.setText(current);
				itemUnits.setText(getString(R.string.mmhg));
				String max = integerFormat.format(iMaxValue);
				if (iMaxSecondValue > 0) {
					max += getString(R.string.slash) + integerFormat.format(iMaxSecondValue);
				}
				maxView.setText(max + " " + getString(R.string.mmhg));
				String min = integerFormat.format(iMinValue);
				if (iMinSecondValue > 0) {
					min += getString(R.string.slash) + integerFormat.format(iMinSecondValue);
				}
				minView.setText(min + " " + getString(R.string.mmhg));
				// The systolic average divides by all rows and the diastolic average only by the
				// rows that had one, both as whole numbers.
				String avg = integerFormat.format(Math.round(iSum / count));
				if (secondCount > 0) {
					avg += getString(R.string.slash) + integerFormat.format(Math.round(iSecondSum / secondCount));
				}
				avgView.setText(avg + " " + getString(R.string.mmhg));
				break;
			}
			case TrackerLab.UNITS_LIQUID:
				if (iValue - iFirst != 0) {
					if ((iValue - iFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					// The difference is taken in milliliters and converted once when fluid ounces
					// are set.
					if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
						itemProgress.setText(integerFormat.format(Math.abs(TrackerLab.mlToFloz(iValue - iFirst))));
					} else {
						itemProgress.setText(integerFormat.format(Math.abs(iValue - iFirst)));
					}
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
					itemData1.setText(integerFormat.format(TrackerLab.mlToFloz(iValue)));
					itemUnits.setText(getString(R.string.floz));
					maxView.setText(integerFormat.format(TrackerLab.mlToFloz(iMaxValue)) + " " + getString(R.string.floz));
					minView.setText(integerFormat.format(TrackerLab.mlToFloz(iMinValue)) + " " + getString(R.string.floz));
					avgView.setText(integerFormat.format(TrackerLab.mlToFloz(iSum / count)) + " " + getString(R.string.floz));
				} else {
					itemData1.setText(integerFormat.format(iValue));
					itemUnits.setText(getString(R.string.ml));
					maxView.setText(integerFormat.format(iMaxValue) + " " + getString(R.string.ml));
					minView.setText(integerFormat.format(iMinValue) + " " + getString(R.string.ml));
					avgView.setText(integerFormat.format(Math.round(iSum / count)) + " " + getString(R.string.ml));
				}
				break;
			case TrackerLab.UNITS_STEPS:
				if (iValue - iFirst != 0) {
					if ((iValue - iFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(integerFormat.format(Math.abs(iValue - iFirst)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				itemData1.setText(integerFormat.format(iValue));
				itemUnits.setText("");
				maxView.setText(integerFormat.format(iMaxValue));
				minView.setText(integerFormat.format(iMinValue));
				avgView.setText(integerFormat.format(Math.round(iSum / count)));
				break;
			case TrackerLab.UNITS_TIME:
				if (iValue - iFirst != 0) {
					if ((iValue - iFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					// formatTime produces the complete text, so itemUnits stays empty for time
					// fields.
					itemProgress.setText(TrackerLab.formatTime(getActivity(), Math.abs(iValue - iFirst)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				itemData1.setText(TrackerLab.formatTime(getActivity(), iValue));
				maxView.setText(TrackerLab.formatTime(getActivity(), iMaxValue));
				minView.setText(TrackerLab.formatTime(getActivity(), iMinValue));
				avgView.setText(TrackerLab.formatTime(getActivity(), iSum / count));
				break;
			case TrackerLab.UNITS_SHORT_DISTANCE:
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
						itemProgress.setText(TrackerLab.formatShortDistanceToFootInch(getActivity(), fValue - fFirst, integerFormat, fullFormat));
					} else {
						itemProgress.setText(extraFormat.format(Math.abs(fValue - fFirst)));
					}
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				// In feet mode the formatter builds the complete text with its own units, so
				// itemUnits stays empty.
				if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
					itemData1.setText(TrackerLab.formatShortDistanceToFootInch(getActivity(), fValue, integerFormat, fullFormat));
					maxView.setText(TrackerLab.formatShortDistanceToFootInch(getActivity(), fMaxValue, integerFormat, fullFormat));
					minView.setText(TrackerLab.formatShortDistanceToFootInch(getActivity(), fMinValue, integerFormat, fullFormat));
					avgView.setText(TrackerLab.formatShortDistanceToFootInch(getActivity(), fSum / count, integerFormat, fullFormat));
				} else {
					itemData1.setText(extraFormat.format(fValue));
					itemUnits.setText(getString(R.string.m));
					maxView.setText(extraFormat.format(fMaxValue) + " " + getString(R.string.m));
					minView.setText(extraFormat.format(fMinValue) + " " + getString(R.string.m));
					avgView.setText(extraFormat.format(fSum / count) + " " + getString(R.string.m));
				}
				break;
			case TrackerLab.UNITS_PERCENTS:
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(fullFormat.format(Math.abs(fValue - fFirst)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				itemData1.setText(fullFormat.format(fValue));
				itemUnits.setText(getString(R.string.percents));
				maxView.setText(fullFormat.format(fMaxValue) + " " + getString(R.string.percents));
				minView.setText(fullFormat.format(fMinValue) + " " + getString(R.string.percents));
				avgView.setText(aboutFormat.format(fSum / count) + " " + getString(R.string.percents));
				break;
			// The current value shows sets only when above 1, then repetitions, then the weight
			// only when positive. Progress compares the last row's sets times repetitions with the
			// first row's total, and weight progress is the last weight minus the first.
			case TrackerLab.UNITS_EXERCISE: {
				int progress = iValue * iSecondValue - iFirst;
				if (progress != 0) {
					if (progress > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(integerFormat.format(Math.abs(progress)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgress.setVisibility(View.VISIBLE);
					itemDrawable.setVisibility(View.VISIBLE);
				} else {
					itemProgress.setVisibility(View.GONE);
					itemDrawable.setVisibility(View.GONE);
				}
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawableAdd.setImageDrawable(drawableUp);
					} else {
						itemDrawableAdd.setImageDrawable(drawableDown);
					}
					if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
						itemProgressAdd.setText(fullFormat.format(Math.abs(TrackerLab.kgToPound(fValue - fFirst))) + " " + getString(R.string.pound));
					} else {
						itemProgressAdd.setText(fullFormat.format(Math.abs(fValue - fFirst)) + " " + getString(R.string.kg));
					}
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.VISIBLE);
					itemDrawableAdd.setVisibility(View.VISIBLE);
				} else {
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				}
				if (progress == 0 && (fValue - fFirst) == 0) {
					layoutProgress.setVisibility(View.GONE);
				}
				if (iValue > 1) {
					itemData1.setText(integerFormat.format(iValue));
					itemUnion1.setText(getString(R.string.union));
				}
				itemData2.setText(integerFormat.format(iSecondValue));
				if (fValue > 0) {
					itemUnion2.setText(getString(R.string.union));
					if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
						itemData3.setText(fullFormat.format(TrackerLab.kgToPound(fValue)));
						itemUnits.setText(getString(R.string.pound));
					} else {
						itemData3.setText(fullFormat.format(fValue));
						itemUnits.setText(getString(R.string.kg));
					}
				}

				// The max and min texts are built like the current value: sets only above 1,
				// repetitions always, and the weight only when positive.
				String max = "";
				if (iMaxValue > 1) {
					max += integerFormat.format(iMaxValue) + getString(R.string.union);
				}
				max += integerFormat.format(iMaxSecondValue);
				if (fMaxValue > 0) {
					if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
						max += getString(R.string.union) + fullFormat.format(TrackerLab.kgToPound(fMaxValue)) + " " + getString(R.string.pound);
					} else {
						max += getString(R.string.union) + fullFormat.format(fMaxValue) + " " + getString(R.string.kg);
					}
				}
				maxView.setText(max);

				String min = "";
				if (iMinValue > 1) {
					min += integerFormat.format(iMinValue) + getString(R.string.union);
				}
				min += integerFormat.format(iMinSecondValue);
				if (fMinValue > 0) {
					if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
						min += getString(R.string.union) + fullFormat.format(TrackerLab.kgToPound(fMinValue)) + " " + getString(R.string.pound);
					} else {
						min += getString(R.string.union) + fullFormat.format(fMinValue) + " " + getString(R.string.kg);
					}
				}
				minView.setText(min);

				// The sets average uses float division, e.g. 3 and 4 sets give 3.5. Repetitions
				// are averaged over secondCount and weight over weightCount.
				float avgSets = (float) iSum / count;
				String avg = "";
				if (avgSets > 1) {
					avg += fullFormat.format(avgSets) + getString(R.string.union);
				}
				avg += fullFormat.format((float) iSecondSum / secondCount);
				if (weightCount > 0) {
					if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
						avg += getString(R.string.union) + fullFormat.format(TrackerLab.kgToPound(fSum / weightCount)) + " " + getString(R.string.pound);
					} else {
						avg += getString(R.string.union) + aboutFormat.format(fSum / weightCount) + " " + getString(R.string.kg);
					}
				}
				avgView.setText(avg);
				break;
			}
			case TrackerLab.UNITS_NUMBER:
				if (fValue - fFirst != 0) {
					if ((fValue - fFirst) > 0) {
						itemDrawable.setImageDrawable(drawableUp);
					} else {
						itemDrawable.setImageDrawable(drawableDown);
					}
					itemProgress.setText(fullFormat.format(Math.abs(fValue - fFirst)));
					layoutProgress.setVisibility(View.VISIBLE);
					itemProgressAdd.setVisibility(View.GONE);
					itemDrawableAdd.setVisibility(View.GONE);
				} else {
					layoutProgress.setVisibility(View.GONE);
				}
				itemData1.setText(fullFormat.format(fValue));
				itemUnits.setText("");
				maxView.setText(fullFormat.format(fMaxValue));
				minView.setText(fullFormat.format(fMinValue));
				avgView.setText(fullFormat.format(fSum / count));
				break;
		}
	}

	/**
	 * Creates fresh per-column lists and maps for one load. Each column starts at x 0, with
	 * dateFrom as its last date and no entry placed yet.
	 */
	private void initDataArrays() {
		yLineWeek = new ArrayList<>(dataCount);
		xWeek = new ArrayList<>();

		indexOfDayMap = new HashMap<>();
		lastDateMap = new HashMap<>();
		firstDayMap = new HashMap<>();

		for (int i = 0; i < dataCount; i++) {
			yLineWeek.add(i, new ArrayList<Entry>());
			indexOfDayMap.put(i, 0);
			lastDateMap.put(i, dateFrom);
			firstDayMap.put(i, true);
		}
	}

	/**
	 * Moves the x counter of column, and of column + 1 for pressure and exercise, forward by the
	 * days between start and finish that have no entry; it adds no entries itself. Nothing happens
	 * for the same day, nor for the next day unless isFirstDay or isLast is set. Example: last
	 * entry on day d at x 4 leaves the counter at 5. A row on d + 3 skips d, adds 2 for d + 1 and
	 * d + 2, and lands at x 7.
	 */
	private void setBetweenData(int column, Date start, Date finish, boolean isFirstDay, boolean isLast, int unitType) {
		// Counts whole days between the two local dates. A start after finish gives a negative
		// count, and then nothing changes.
		int distanceDays = Days.daysBetween(new LocalDate(start), new LocalDate(finish)).getDays();
		if (distanceDays > 1 || (distanceDays == 1 && (isFirstDay || isLast))) {
			Calendar currentDay = TrackerLab.getDatePart(start);
			Calendar lastDay = TrackerLab.getDatePart(finish);

			// Types 3 and 13 keep a second line in the next column
			boolean hasSecondColumn = unitType == TrackerLab.UNITS_PRESSURE || unitType == TrackerLab.UNITS_EXERCISE;
			int index1 = indexOfDayMap.get(column);
			int index2 = hasSecondColumn ? indexOfDayMap.get(column + 1) : 0;
			// Tells the final call whether an entry already sits on the start day, in which case
			// that day takes no extra slot.
			boolean hasEntries = index1 > 0;
			boolean isLastDay = isLast;
			while (currentDay.before(lastDay)) {
				// The start day is skipped when a value was already placed on it
				if ((!isFirstDay && !isLastDay) || (isLastDay && hasEntries)) {
					currentDay.add(Calendar.DATE, 1);
					isFirstDay = true;
					isLastDay = false;
					continue;
				}
				// Each unskipped day takes one x slot, and the second column moves in step so both
				// lines stay aligned.
				index1++;
				indexOfDayMap.put(column, index1);

				if (hasSecondColumn) {
					index2++;
					indexOfDayMap.put(column + 1, index2);
				}
				currentDay.add(Calendar.DATE, 1);
			}
			// The final call also reserves the slot of dateTo itself after the walk.
			if (isLast) {
				indexOfDayMap.put(column, index1 + 1);

				if (hasSecondColumn) {
					indexOfDayMap.put(column + 1, index2 + 1);
				}
			}
		}
	}

	/**
	 * Must follow updateData, which fills xWeek and yLineWeek for the current load.
	 */
	private void updateChart() {
		updateLineSet(xWeek, yLineWeek);
		updateLineChart();
	}

	/**
	 * Skips empty columns: exercise rows without weights give only the totals line. Colors follow
	 * the column index, so column 0 always keeps the first color.
	 */
	private void updateLineSet(ArrayList<String> xVals, List<ArrayList<Entry>> yLineSets) {
		ArrayList<ILineDataSet> dataSets = new ArrayList<>();
		for (int i = 0; i < yLineSets.size(); i++) {
			if (yLineSets.get(i).size() > 0) {
				dataSets.add(initLineSet(yLineSets.get(i), chartColors[i % chartColors.length]));
			}
		}

		lineData = new LineData(dataSets);
	}

	/**
	 * Smooth horizontal bezier line with no point circles, value labels or highlight lines. Its
	 * width is 1.4 times the inherited density.
	 */
	private LineDataSet initLineSet(ArrayList<Entry> yVals, int color) {
		LineDataSet set = new LineDataSet(yVals, "");
		set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
		set.setColor(color);
		set.setDrawValues(false);
		set.setDrawHighlightIndicators(false);
		set.setDrawCircles(false);
		set.setLineWidth(1.4f * density);

		return set;
	}

	/**
	 * fitScreen resets any zoom, and highlightValues(null) clears a highlight left from earlier
	 * data.
	 */
	private void updateLineChart() {
		lineChart.setData(lineData);
		lineChart.fitScreen();
		lineChart.highlightValues(null);
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int i, @Nullable Bundle bundle) {
		String[] selectionArgs;
		if (i == FIELDS_LOADER_ID) {
			selectionArgs = new String[4];
			selectionArgs[0] = Integer.toString(category);
			selectionArgs[1] = Integer.toString(actualCase);
			selectionArgs[2] = Integer.toString(category);
			selectionArgs[3] = Integer.toString(actualCase);

			return new CursorLoader(
					getActivity(),
					ContractClass.FieldsListSelect.CONTENT_URI,
					null,
					null,
					selectionArgs,
					null
			);
		} else {
			selectionArgs = new String[3];
			selectionArgs[0] = Integer.toString(actualCase);
			selectionArgs[1] = TrackerLab.dateToStore(dateFrom);
			selectionArgs[2] = TrackerLab.dateToStore(dateTo);

			return new CursorLoader(
					getActivity(),
					ContractClass.ValuesPeriodSelect.CONTENT_URI,
					null,
					null,
					selectionArgs,
					null
			);
		}
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == FIELDS_LOADER_ID) {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					updateFields(cursor);
					// Started only after updateFields, so the values query uses the row's id and
					// updateData later sees the matching unitType and dataCount.
					restartDataLoader();
					showData();
				} else {
					spinnerText.setText(R.string.select_parameter);
					nullDataChart();
					showData();
				}
			}
		} else if (loader.getId() == DATA_LOADER_ID) {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// updateData must come before updateChart, since it builds the entries the
					// chart reads.
					updateData(cursor);
					showDataChart();
					updateChart();
				} else {
					noneDataChart();
				}
			}
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {

	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_actual;
	}

	/**
	 * State for no selected field: every value, chart, waiting and empty container is hidden.
	 */
	protected void nullDataChart() {
		layoutValue.setVisibility(View.GONE);
		layoutValues.setVisibility(View.GONE);
		layoutProgress.setVisibility(View.GONE);

		noneContainerChart.setVisibility(View.GONE);
		noneContainer.setVisibility(View.GONE);
		waitContainer.setVisibility(View.GONE);
		dataContainerChart.setVisibility(View.GONE);
	}

	/**
	 * Leaves layoutProgress as updateData set it, since the progress row hides itself when nothing
	 * changed.
	 */
	protected void showDataChart() {
		layoutValue.setVisibility(View.VISIBLE);
		layoutValues.setVisibility(View.VISIBLE);

		noneContainerChart.setVisibility(View.GONE);
		noneContainer.setVisibility(View.GONE);
		waitContainer.setVisibility(View.GONE);
		dataContainerChart.setVisibility(View.VISIBLE);
	}

	/**
	 * State for a field with no values in the period: the inherited empty container shows the
	 * no-data text, and the value and chart containers are hidden.
	 */
	protected void noneDataChart() {
		layoutValue.setVisibility(View.GONE);
		layoutValues.setVisibility(View.GONE);
		layoutProgress.setVisibility(View.GONE);

		String period = "";

		switch (actualPeriod) {
			case CHART_PERIOD_1:
				period = getString(R.string.chart_period_week);
				break;
			case CHART_PERIOD_2:
				period = getString(R.string.chart_period_month);
				break;
			default:
				period = getString(R.string.chart_period_week);
				break;
		}

		noneText.setText(getString(R.string.not_any_data_form));
		dataContainerChart.setVisibility(View.GONE);
		waitContainer.setVisibility(View.GONE);
		noneContainer.setVisibility(View.VISIBLE);
	}
}
