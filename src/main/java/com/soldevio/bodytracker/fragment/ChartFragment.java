/*
 * Draws the values of the selected tracker fields for a week, a month or a custom date range, as a
 * line chart or a bar chart. A stored list of line tags (chartCases) drives a fields loader.
 * updateFields turns that cursor into the list of drawn lines, with their names, units and the
 * first line index of each field. The data loader then feeds updateData, which fills per-line
 * entry lists and pads missing days through setBetweenData. updateChart renders those lists into
 * the visible chart, and onSaveInstanceState writes selection, period and type back to
 * MainPreferences.
 */
package com.soldevio.bodytracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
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
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.soldevio.bodytracker.PeriodActivity;
import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.SelectFieldsActivity;
import com.soldevio.bodytracker.chart.CustomMarkerView;
import com.soldevio.bodytracker.chart.MyYAxisValueFormatter;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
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
 * ChartFragment
 * Фрагмент диаграммы изменения показателей
 */
public class ChartFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader ids let onLoadFinished tell the field-metadata cursor from the values cursor. Values
     * rows are read through the line layout that the fields cursor produced, so the two results
     * are not interchangeable.
     */
    private static final int FIELDS_LOADER_ID = 201;
    private static final int DATA_LOADER_ID = 202;

    /**
     * Chart type codes as stored through MainPreferences and matched in the type switches. Any
     * other stored value leaves both charts as the layout set them, and updateChart then draws
     * nothing.
     */
    private static final int CHART_TYPE_LINE = 0;
    private static final int CHART_TYPE_BAR = 1;

    /**
     * Period codes. CHART_PERIOD_1 spans a week back to today, CHART_PERIOD_2 a month back, and
     * CHART_PERIOD_3 the custom range in dateFromPeriod and dateToPeriod. They also index the
     * three-slot isFirstBar array.
     */
    private static final int CHART_PERIOD_1 = 0;
    private static final int CHART_PERIOD_2 = 1;
    private static final int CHART_PERIOD_3 = 2;

    private RelativeLayout dataContainerChart;

    /**
     * A single marker view serves both charts. updateLineSet and updateBarSet hand it the day
     * labels and the per-line marker texts of the chart being drawn.
     */
    private CustomMarkerView markerView;
    private LineChart lineChart;
    private LineData lineData;
    private BarChart barChart;
    private BarData barData;
    /**
     * Line colors from resources, picked by line index modulo the array length, so with more lines
     * than colors the colors repeat.
     */
    private int[] chartColors;
    private Description chartDescription;
    private RelativeLayout noneContainerChart;
    private RelativeLayout waitContainerChart;

    private RadioButton radioPeriod1;
    private RadioButton radioPeriod2;
    private RadioButton radioPeriod3;
    private RadioButton radioTypeLine;
    private RadioButton radioTypeBar;
    private RadioGroup radioGroupPeriod;
    private RadioGroup radioGroupType;
    private TextView spinnerText;
    private TextView noneText;
    /**
     * Keyed by line tag from chartLines: the display name and the unit suffix used in marker
     * texts. Most suffixes begin with a space so they can follow the number directly.
     */
    private Map<String, String> fieldNamesMap;
    private Map<String, String> fieldUnitsMap;
    /**
     * fieldIdsMap maps a field id to the index of its first line in chartLines, which is also its
     * index into the y lists and marker arrays. fieldTypesMap maps a field id to its units type.
     */
    private Map<Integer, Integer> fieldIdsMap;
    private Map<Integer, Integer> fieldTypesMap;
    /**
     * Every field id returned by the fields cursor, in cursor order, including a field whose tags
     * produced no line. updateData walks this list to pad each field up to dateTo.
     */
    private ArrayList<Integer> fieldCases;

    /**
     * Per line index, the date of the line's latest entry. It starts at dateFrom, so padding for
     * the first row begins at the start of the range.
     */
    private Map<Integer, Date> lastDateMap;
    private Map<String, Integer> indexOfDayMapByTag;
    /**
     * Next x position per line index. It grows by one for every real or placeholder bar entry, so
     * it equals the size of that line's bar list.
     */
    private Map<Integer, Integer> indexOfDayMap;
    /**
     * True for a line until its first real value is added; it makes setBetweenData pad from
     * dateFrom itself instead of skipping the start day.
     */
    private Map<Integer, Boolean> firstDayMap;

    /**
     * One label per calendar day from dateFrom to dateTo inclusive.
     */
    private ArrayList<String> xWeek;
    /**
     * Per-line lists with the same indexes as chartLines. Line entries hold only real values, so
     * the line chart bridges gaps. Bar entries and marker texts also get a null-valued placeholder
     * for each missing day, which keeps one bar slot per day.
     */
    private List<ArrayList<Entry>> yLineWeek;
    private List<ArrayList<BarEntry>> yBarWeek;
    private List<ArrayList<String>> yMarkerWeek;
    /**
     * Name and unit per line index, copied from the tag maps by initDataArrays for quick access
     * while filling.
     */
    private String[] markerNames;
    private String[] markerUnits;

    /**
     * barGroupsCount is the number of bar data sets (one per line) and barValuesSize the number of
     * days. updateBarChart derives bar width and x-axis bounds from them.
     */
    private int barGroupsCount;
    private int prevBarGroupsCount;
    private int barValuesSize;
    private float prevBarWidth;
    /**
     * Three flags, one per period code, reset to 1 by initBarParams.
     */
    private int[] isFirstBar;

    private Calendar mCalendarFrom;
    private Calendar mCalendarTo;
    /**
     * dateFromPeriod and dateToPeriod keep the custom range even while a preset period is shown.
     * dateFrom and dateTo are the range actually queried and drawn.
     */
    private Date dateFromPeriod;
    private Date dateToPeriod;
    private Date dateFrom;
    private Date dateTo;

    /**
     * chartLines lists one tag per drawn line, in draw order. chartCases lists the selected tags
     * that updateFields kept. A pressure or exercise field has one tag in chartCases but two or
     * three in chartLines.
     */
    private ArrayList<String> chartLines;
    private ArrayList<String> chartCases;
    private int chartPeriod;
    private int chartType;

    /**
     * Set only after a non-empty values cursor was processed; it decides whether a chart-type
     * switch may redraw from the filled lists.
     */
    private boolean hasChartData = false;

    /**
     * Реализация метода в родительском фрагменте
     * После изменения единиц измерения в настройках
     */
    void onSettingsChange() {
        // Unit settings feed both updateFields (unit labels) and updateData (conversions). The
        // whole chain therefore restarts from the fields loader, whose completion restarts the
        // data loader.
        restartFieldsLoader();
    }

    /**
     * Метод жизненного цикла фрагмента
     * Помещаем сформированный View в фрагмент
     * Делает с View всё, что захочет
     *
     * @param view               сформированный View
     * @param savedInstanceState бандл для восстановления View
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finds views and configures both charts; onActivityCreated runs afterwards and relies on
        // these views when restoring state.
        initView(view);

    }

    /**
     * Метод жизненного цикла фрагмента
     * Сохраняет данные о состоянии фрагмента
     *
     * @param outState бандл для сохранения данных
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is persisted to MainPreferences rather than to outState, and onActivityCreated
        // reads it back from there. The period dates are dereferenced, so onActivityCreated must
        // have set them first.
        super.onSaveInstanceState(outState);
        MainPreferences.getInstance(getActivity()).setChartCase(category, chartCases);
        MainPreferences.getInstance(getActivity()).setChartPeriod(chartPeriod);
        MainPreferences.getInstance(getActivity()).setChartType(chartType);
        MainPreferences.getInstance(getActivity()).setChartPeriodFrom(dateFromPeriod.getTime());
        MainPreferences.getInstance(getActivity()).setChartPeriodTo(dateToPeriod.getTime());
    }

    /**
     * Возвращает разметку фрагмента
     */
    @Override
    protected int getLayout() {
        return R.layout.fragment_chart;
    }

    /**
     * Формируем View фрагмента
     */
    private void initView(View v) {
        chartColors = getActivity().getResources().getIntArray(R.array.chart_colors);
        // An empty description replaces the library's default description label on both charts.
        chartDescription = new Description();
        chartDescription.setText("");

        noneContainerChart = v.findViewById(R.id.noneContainerChart);
        dataContainerChart = v.findViewById(R.id.dataContainerChart);
        waitContainerChart = v.findViewById(R.id.waitContainerChart);
        // Элементы спиннера с полями
        spinnerText = v.findViewById(R.id.spinnerText);
        spinnerText.setTypeface(fontMedium);
        radioPeriod1 = v.findViewById(R.id.radioPeriod1);
        radioPeriod2 = v.findViewById(R.id.radioPeriod2);
        radioPeriod3 = v.findViewById(R.id.radioPeriod3);
        radioPeriod1.setTypeface(fontMedium);
        radioPeriod2.setTypeface(fontMedium);
        radioPeriod3.setTypeface(fontBold);
        radioTypeLine = v.findViewById(R.id.radioTypeLine);
        radioTypeBar = v.findViewById(R.id.radioTypeBar);
        radioGroupPeriod = v.findViewById(R.id.radioGroupPeriod);
        radioGroupType = v.findViewById(R.id.radioGroupType);
        // The custom-period button takes no focus and opens PeriodActivity on every click, even
        // when it is already checked, so the range can be edited again.
        radioPeriod3.setFocusable(false);
        radioPeriod3.setFocusableInTouchMode(false);
        radioPeriod3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click checks the radio button before this listener runs. While a preset period
                // is active, the button is unchecked again, so it ends up checked only when
                // resultPeriodLauncher checks it after a returned range.
                if (chartPeriod == CHART_PERIOD_1 || chartPeriod == CHART_PERIOD_2) radioPeriod3.setChecked(false);

                // The current custom range goes out in milliseconds as the starting values.
                // is_unlimited passes the base fragment's flag on.
                Intent myIntent = new Intent(getActivity(), PeriodActivity.class);
                myIntent.putExtra("is_unlimited", isLocalUnlimited);
                myIntent.putExtra("date_from", dateFromPeriod.getTime());
                myIntent.putExtra("date_to", dateToPeriod.getTime());
                activityPeriodResultLauncher.launch(myIntent);
            }
        });

        // Created before the charts, because initLineChart and initBarChart attach it to both.
        markerView = new CustomMarkerView(getActivity(), R.layout.marker_view);

        // Both charts are always configured; onActivityCreated then shows one of them according to
        // the stored type.
        initLineChart(v);
        initBarChart(v);

        RelativeLayout spinnerLayout = v.findViewById(R.id.spinnerLayout);
        spinnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SelectFieldsActivity receives the category and the current tags under id. It
                // returns the new tag list under the same key to resultFieldsLauncher.
                Intent myIntent = new Intent(getActivity(), SelectFieldsActivity.class);
                myIntent.putExtra("category", category);
                myIntent.putExtra("is_unlimited", isLocalUnlimited);
                myIntent.putExtra("type", true);
                myIntent.putStringArrayListExtra("id", chartCases);
                activityFieldsResultLauncher.launch(myIntent);
            }
        });

        // Надпись если нет данных
        noneText = v.findViewById(R.id.noneText);
        noneText.setTypeface(fontLight);
    }

    /**
     * Обработчик значения полей, которое вернет SelectFieldsActivity
     */
    private ActivityResultLauncher<Intent> activityFieldsResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK is handled; a cancelled selection keeps the current fields
                    // and chart. The launcher is registered in a field initializer, because the
                    // Activity Result API requires registration before the fragment is created.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        resultFieldsLauncher(result.getData());
                    }
                }
            });

    /**
     * Обработчик периода, который вернет PeriodActivity
     */
    private ActivityResultLauncher<Intent> activityPeriodResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Same handling for PeriodActivity: any result other than RESULT_OK leaves the
                    // period unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        resultPeriodLauncher(result.getData());
                    }
                }
            });

    /**
     * Перезапускает загрузчик Fields по выбранным полям
     */
    private void resultFieldsLauncher(Intent data){
        // The values loader is destroyed first, so a load still running with the old tags cannot
        // reach updateData with line indexes that no longer match. A new values load starts from
        // onLoadFinished once the fields are read.
        LoaderManager.getInstance(this).destroyLoader(DATA_LOADER_ID);
        chartCases = new ArrayList<>();
        // The returned tags replace the selection. updateFields later rebuilds chartCases from the
        // cursor, keeping only tags whose field comes back.
        chartCases = data.getStringArrayListExtra("id");

        // Shows the base fragment's waiting state until the fields cursor arrives.
        waitData();

        // initLoader on an existing id would hand back the old cursor without querying again. An
        // existing loader is therefore restarted, so its arguments are built from the new
        // chartCases.
        Loader fieldsLoader = LoaderManager.getInstance(this).getLoader(FIELDS_LOADER_ID);
        if (fieldsLoader == null) {
            // Создаем загрузчик Fields
            LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
        } else {
            // Перезапускаем загрузчик fieldsLoader
            LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, null, this);
        }
    }

    private void resultPeriodLauncher(Intent data){
        // The range arrives in milliseconds. It becomes both the remembered custom range and the
        // active range.
        dateToPeriod = new Date(data.getLongExtra("date_to",0));
        dateFromPeriod = new Date(data.getLongExtra("date_from",0));
        dateTo = dateToPeriod;
        dateFrom = dateFromPeriod;
        // clearCheck and the following setChecked both fire the group listener. The listener acts
        // only when a preset button is checked, so neither call triggers a reload;
        // restartDataLoader below does it once.
        radioGroupPeriod.clearCheck();
        radioPeriod3.setChecked(true);
        chartPeriod = CHART_PERIOD_3;
        // Only the values are reloaded, because the field layout does not depend on the dates.
        restartDataLoader();
    }

    /**
     * Обработчик activity (которое вызвали) при получении результата.
     *
     * @param requestCode запрос activity
     * @param resultCode код результата (в случае успеха RESULT_OK)
     * @param data возвращаемые данные (ID полей для отчета)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result path keyed by request code. Code 1 carries a field selection and code 2 a custom
        // period, and each is handled with the same steps as resultFieldsLauncher and
        // resultPeriodLauncher.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                LoaderManager.getInstance(this).destroyLoader(DATA_LOADER_ID);
                chartCases = new ArrayList<>();
                chartCases = data.getStringArrayListExtra("id");

                waitData();

                Loader fieldsLoader = LoaderManager.getInstance(this).getLoader(FIELDS_LOADER_ID);
                if (fieldsLoader == null) {
                    // Создаем загрузчик Fields
                    LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
                } else {
                    // Перезапускаем загрузчик fieldsLoader
                    LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, null, this);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                dateToPeriod = new Date(data.getLongExtra("date_to",0));
                dateFromPeriod = new Date(data.getLongExtra("date_from",0));
                dateTo = dateToPeriod;
                dateFrom = dateFromPeriod;
                radioGroupPeriod.clearCheck();
                radioPeriod3.setChecked(true);
                chartPeriod = CHART_PERIOD_3;
                restartDataLoader();
            }
        }
    }

    /**
     * Активити, в котором находится фрагмент создано.
     * Фрагмент можно инициализировать.
     *
     * @param savedInstanceState бандл для восстановления фрагмента
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays 0 unless a default field is found below.
        int defaultFieldId = 0;

        // With no stored cases for this category, the category's default field id is passed as the
        // fallback. If the cursor is null or empty, defaultFieldId stays 0.
        if (!MainPreferences.getInstance(getActivity()).isPreferencesExists(MainPreferences.PREF_CHART_CASE_VARS[category])) {
            // Asks the provider for the category's default field id, with the category as the only
            // selection argument.
            Cursor c = getActivity().getContentResolver().query(
                    ContractClass.FieldsDefaultId.CONTENT_URI,
                    null,                                           // Проекция
                    null,                                           // Условия для WHERE, пустая строка для всех строк
                    new String[]{category + ""},               // Аргументы для WHERE
                    null                                            // Порядок сортировки по умолчанию
            );
            if (c != null && c.moveToFirst()) {
                defaultFieldId = c.getInt(c.getColumnIndex("_id"));
            }
            // Closed right away, since the id has already been copied into defaultFieldId.
            if (c != null) c.close();
        }

        chartCases = new ArrayList<>();
        // Restores the tag list for this category, falling back to defaultFieldId when none was
        // stored.
        chartCases = MainPreferences.getInstance(getActivity()).getChartCase2(category, defaultFieldId);
        chartPeriod = MainPreferences.getInstance(getActivity()).getChartPeriod();
        chartType = MainPreferences.getInstance(getActivity()).getChartType();

        // Установка даты
        Calendar calendarPeriod = Calendar.getInstance();
        // Midnight of today. It ends both preset periods and is the default end of the custom
        // range.
        calendarPeriod.set(Calendar.HOUR_OF_DAY, 0);
        calendarPeriod.set(Calendar.MINUTE, 0);
        calendarPeriod.set(Calendar.SECOND, 0);
        calendarPeriod.set(Calendar.MILLISECOND, 0);
        // Without a stored custom range, it defaults to one month back through today.
        dateToPeriod = MainPreferences.getInstance(getActivity()).getChartPeriodTo(calendarPeriod.getTime().getTime());
        dateFromPeriod = MainPreferences.getInstance(getActivity()).getChartPeriodFrom(TrackerLab.getDateMonthAgo().getTime());

        // Picks the active range from the stored period and checks its button. The group listener
        // is attached later in onStart, so these calls start no load. An unknown stored value
        // leaves dateFrom and dateTo unset.
        switch (chartPeriod) {
            case CHART_PERIOD_1:
                dateTo = calendarPeriod.getTime();
                dateFrom = TrackerLab.getDateWeekAgo();
                radioPeriod1.setChecked(true);
                break;
            case CHART_PERIOD_2:
                dateTo = calendarPeriod.getTime();
                dateFrom = TrackerLab.getDateMonthAgo();
                radioPeriod2.setChecked(true);
                break;
            case CHART_PERIOD_3:
                dateTo = dateToPeriod;
                dateFrom = dateFromPeriod;
                radioPeriod3.setChecked(true);
                break;
        }

        // Shows the chart that matches the stored type. INVISIBLE rather than GONE keeps the
        // hidden chart's layout size.
        switch (chartType) {
            case CHART_TYPE_BAR:
                lineChart.setVisibility(View.INVISIBLE);
                barChart.setVisibility(View.VISIBLE);
                radioTypeBar.setChecked(true);
                break;
            case CHART_TYPE_LINE:
                barChart.setVisibility(View.INVISIBLE);
                lineChart.setVisibility(View.VISIBLE);
                radioTypeLine.setChecked(true);
                break;
        }

        // Loading always begins with the fields loader here. initLoader reuses a loader kept
        // across configuration changes and redelivers its last cursor instead of querying again.
        // With no tags, the button shows the prompt and every chart container is hidden.
        if (chartCases.size() > 0) {
            waitData();
            LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
        } else {
            spinnerText.setText(R.string.select_parameters);
            nullDataChart();
            showData();
        }
    }

    /**
     * Устанавливает обработчики переключателей периода и типа диаграммы
     */
    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached in onStart, after onActivityCreated has checked the restored
        // buttons, so restoring state does not count as a user change.
        radioGroupPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only a checked preset button triggers a reload here. Events from clearCheck and
                // from the custom button, which loads through PeriodActivity, are ignored.
                if (radioPeriod1.isChecked() || radioPeriod2.isChecked()) {
                    changeChartPeriod(checkedId);
                }
            }
        });

        radioGroupType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Visibility switches at once. Redrawing reuses the lists already filled by
                // updateData, without a new query.
                changeChartType(checkedId);
                if (hasChartData) updateChart();
            }
        });
    }

    /**
     * Recomputes the active range for a preset period, ending today at midnight, and reloads only
     * the values; the field layout stays.
     */
    private void changeChartPeriod(int checkedId){
        // Установка даты
        Calendar calendarPeriod = Calendar.getInstance();
        calendarPeriod.set(Calendar.HOUR_OF_DAY, 0);
        calendarPeriod.set(Calendar.MINUTE, 0);
        calendarPeriod.set(Calendar.SECOND, 0);
        calendarPeriod.set(Calendar.MILLISECOND, 0);

        switch (checkedId) {
            case R.id.radioPeriod1:
                radioPeriod3.setChecked(false);
                dateTo = calendarPeriod.getTime();
                dateFrom = TrackerLab.getDateWeekAgo();
                chartPeriod = CHART_PERIOD_1;
                break;
            case R.id.radioPeriod2:
                radioPeriod3.setChecked(false);
                dateTo = calendarPeriod.getTime();
                dateFrom = TrackerLab.getDateMonthAgo();
                chartPeriod = CHART_PERIOD_2;
                break;
        }
        // Runs for whatever id arrives; the group listener calls this only while a preset button
        // is checked.
        restartDataLoader();
    }

    /**
     * Records the type for onSaveInstanceState and swaps the visible chart. An id other than the
     * two type buttons changes nothing.
     */
    private void changeChartType(int checkedId){
        switch (checkedId) {
            case R.id.radioTypeLine:
                chartType = CHART_TYPE_LINE;
                barChart.setVisibility(View.INVISIBLE);
                lineChart.setVisibility(View.VISIBLE);
                break;
            case R.id.radioTypeBar:
                chartType = CHART_TYPE_BAR;
                lineChart.setVisibility(View.INVISIBLE);
                barChart.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Показывает контейнер с диаграммой
     */
    protected void showDataChart() {
        // Also hides the base fragment's own none and wait containers, which share the screen with
        // the chart containers.
        noneContainerChart.setVisibility(View.GONE);
        noneContainer.setVisibility(View.GONE);
        waitContainer.setVisibility(View.GONE);
        dataContainerChart.setVisibility(View.VISIBLE);
    }

    protected void noneDataChart() {
        String dateInterval = "";
        switch (chartPeriod) {
            case CHART_PERIOD_1:
                dateInterval = getString(R.string.chart_period_week);
                break;
            case CHART_PERIOD_2:
                dateInterval = getString(R.string.chart_period_month);
                break;
            case CHART_PERIOD_3:
                // Установка даты
                Calendar calendarPeriod = Calendar.getInstance();
                calendarPeriod.set(Calendar.MONTH, Calendar.DECEMBER);
                calendarPeriod.set(Calendar.DAY_OF_MONTH, 31);
                calendarPeriod.add(Calendar.YEAR, -1);
                calendarPeriod.set(Calendar.HOUR_OF_DAY, 0);
                calendarPeriod.set(Calendar.MINUTE, 0);
                calendarPeriod.set(Calendar.SECOND, 0);
                calendarPeriod.set(Calendar.MILLISECOND, 0);
                Date dateDay = calendarPeriod.getTime();
                String format = "d MMMM";
                if (!dateFromPeriod.after(dateDay))
                    format += " yyyy";

                dateInterval = getString(R.string.chart_period) + " "+getString(R.string.label_date_from_small)+
                        TrackerLab.dateToString(dateFromPeriod, format) + " "+getString(R.string.label_date_to_small) +
                        TrackerLab.dateToString(dateToPeriod, format);
                break;
        }
        // The shared none container shows a fixed no-data message, and the chart container is
        // hidden.
        noneText.setText(getString(R.string.not_any_data_form));
        dataContainerChart.setVisibility(View.GONE);
        waitContainer.setVisibility(View.GONE);
        noneContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Waiting state while a loader runs. Hiding the chart container keeps stale lines out of view
     * during the new load.
     */
    protected void waitDataChart() {
        dataContainerChart.setVisibility(View.GONE);
        noneContainerChart.setVisibility(View.GONE);
        noneContainer.setVisibility(View.GONE);
        waitContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every container; used when no tags are selected.
     */
    protected void nullDataChart() {
        noneContainerChart.setVisibility(View.GONE);
        noneContainer.setVisibility(View.GONE);
        waitContainer.setVisibility(View.GONE);
        dataContainerChart.setVisibility(View.GONE);
    }

    /**
     * Перезапускает загрузчик данных полей
     */
    private void restartDataLoader(){
        // With no tags there is nothing to query, so the chart area is emptied instead of starting
        // a load whose arguments would hold only the two dates.
        if (chartCases.size() > 0) {
            waitDataChart();
            Loader dataLoader = LoaderManager.getInstance(this).getLoader(DATA_LOADER_ID);
            if (dataLoader == null) {
                // Создаем загрузчик Data
                LoaderManager.getInstance(this).initLoader(DATA_LOADER_ID, null, this);
            } else {
                // Перезапускаем загрузчик dataLoader
                LoaderManager.getInstance(this).restartLoader(DATA_LOADER_ID, null, this);
            }
        } else {
            nullDataChart();
        }
    }

    /**
     * Перезапускает загрузчик полей диаграммы
     */
    private void restartFieldsLoader() {
        // Same pattern for the fields loader. Restarting it also reruns the data loader from
        // onLoadFinished.
        if (chartCases.size() > 0) {
            waitDataChart();
            if (LoaderManager.getInstance(this).getLoader(FIELDS_LOADER_ID) == null) {
                // Создаем загрузчик Fields
                LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, null, this);
            } else {
                // Перезапускаем загрузчик fieldsLoader
                LoaderManager.getInstance(this).restartLoader(FIELDS_LOADER_ID, null, this);
            }
        } else {
            nullDataChart();
        }
    }

    /**
     * Initialize of cursers loaders
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        String where_array[];

        // Both queries pass no selection string, so the argument array alone carries the
        // selection; its layout has to match what each provider URI expects.
        if (id == FIELDS_LOADER_ID) {
            int size = chartCases.size();

            int index = 0;
            // Fields arguments are the category, one field id per tag, then the same block again,
            // giving 2 + 2n entries. Example: category 3 with tags for fields 5 and 7 gives [3, 5,
            // 7, 3, 5, 7].
            where_array = new String[2 + size * 2];
            where_array[index++] = Integer.toString(category);
            for (int i = 0; i < size; i++) {
                // getFieldId gives the field id behind a tag, so each tag contributes one entry.
                where_array[index++] = TrackerLab.getFieldId(chartCases.get(i));
            }
            where_array[index++] = Integer.toString(category);
            for (int i = 0; i < size; i++) {
                where_array[index++] = TrackerLab.getFieldId(chartCases.get(i));
            }

            return new CursorLoader(getActivity(),
                    ContractClass.FieldsListSelect.CONTENT_URI,
                    null,
                    null,
                    where_array,
                    null);
        } else {
            // Values arguments are one field id per tag, followed by dateFrom and dateTo in
            // storage format, for n + 2 entries. chartCases and the dates are read when the loader
            // is created, so they must be set before it starts or restarts.
            int size = chartCases.size();

            int index = 0;
            where_array = new String[2 + size];
            for (int i = 0; i < size; i++) {
                where_array[index++] = TrackerLab.getFieldId(chartCases.get(i));
            }
            where_array[index++] = TrackerLab.dateToStore(dateFrom);
            where_array[index++] = TrackerLab.dateToStore(dateTo);

            return new CursorLoader(getActivity(),
                    ContractClass.ValuesPeriodSelect.CONTENT_URI,
                    null,
                    null,
                    where_array,
                    null);
        }
    }

    /**
     * Load finished
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        // A null cursor is ignored. An empty fields cursor means none of the selected fields came
        // back, so the prompt is shown.
        if (loader.getId() == FIELDS_LOADER_ID){
            if (data != null) {
                if (data.moveToFirst()) {
                    // updateFields must run before the values load, because updateData indexes
                    // every list by the positions it records.
                    updateFields(data);
                    restartDataLoader();
                    showData();
                } else {
                    // No field rows: the selection is treated as empty.
                    spinnerText.setText(R.string.select_parameters);
                    nullDataChart();
                    showData();
                }
            }
        } else if (loader.getId() == DATA_LOADER_ID){
            if (data != null) {
                if (data.moveToFirst()) {
                    // hasChartData lets the chart-type switch redraw only when loaded data exists.
                    hasChartData = true;
                    // Order matters: updateData fills the lists, initBarParams resets bar state,
                    // the container is shown, and then updateChart draws the visible chart type.
                    updateData(data);
                    initBarParams();
                    showDataChart();
                    updateChart();
                } else {
                    // The lists keep their previous contents, so the flag stops a later type
                    // switch from drawing them.
                    hasChartData = false;
                    noneDataChart();
                }
            }
        }
    }

    /**
     * Reset loader
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    /**
     * Возвращаем разные параметры в диаграмму и в кнопку выбора полей
     * по результатам из БД
     * @param data - курсор с результатами
     */
    private void updateFields(Cursor data) {
        int casePos;
        int fieldPos = 0;
        // The previous selection is copied and chartCases is rebuilt from the cursor. Tags whose
        // field is not returned drop out, and derived tags may be swapped according to the
        // settings.
        ArrayList<String> casesChart = new ArrayList<>(chartCases);
        chartCases = new ArrayList<>();
        fieldCases = new ArrayList<>();
        chartLines = new ArrayList<>();
        fieldNamesMap = new HashMap<>();
        fieldUnitsMap = new HashMap<>();
        fieldIdsMap = new HashMap<>();
        fieldTypesMap = new HashMap<>();
        // Names for the field button: one per field or derived value, not one per pressure or
        // exercise sub-line.
        ArrayList<String> spinnerArray = new ArrayList<>();

        int columnIndexId = data.getColumnIndex("_id");
        int columnIndexName = data.getColumnIndex("field_name");
        int columnIndexType = data.getColumnIndex("field_type");
        String id;
        String name;
        int fieldId;
        int fieldType;

        // onLoadFinished has already moved the cursor to its first row; the loop reads to the end.
        while (!data.isAfterLast()){
            fieldId = data.getInt(columnIndexId);
            id = Integer.toString(fieldId);
            name = data.getString(columnIndexName);
            fieldType = data.getInt(columnIndexType);

            // Помещаем все поля в список полей
            fieldCases.add(fieldId);

            // fieldPos растет на число линий диаграммы, добавленных для поля
            switch (fieldType)
            {
                case TrackerLab.UNITS_WEIGHT:
                    // Weight can yield a weight line, a BMI line or both. fieldIdsMap gets the
                    // current position before either is added.
                    fieldIdsMap.put(fieldId, fieldPos);
                    casePos = 0;
                    if (casesChart.contains(id) || casesChart.contains(id+"x"+Integer.toString(TrackerLab.UNITS_WEIGHT_AUTO_BMI))
                            && !MainPreferences.getInstance(getActivity()).getWeightBmi()) {
                        chartCases.add(id);
                        chartLines.add(id);
                        fieldNamesMap.put(id, name);
                        if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                            fieldUnitsMap.put(id, " " + getString(R.string.lbs));
                        } else {
                            fieldUnitsMap.put(id, " " + getString(R.string.kg));
                        }
                        spinnerArray.add(name);
                        casePos++;
                    }
                    // The BMI line is added only when its tag is selected and the setting is on.
                    // With both tags selected, the field takes two lines and casePos ends at 2.
                    if (casesChart.contains(id+"x"+Integer.toString(TrackerLab.UNITS_WEIGHT_AUTO_BMI))
                            && MainPreferences.getInstance(getActivity()).getWeightBmi()) {
                        name = getString(R.string.label_bmi);
                        id = id + "x" + Integer.toString(TrackerLab.UNITS_WEIGHT_AUTO_BMI);
                        chartCases.add(id);
                        chartLines.add(id);
                        fieldNamesMap.put(id, getString(R.string.label_bmi_short));
                        fieldUnitsMap.put(id, "");
                        casePos++;
                        spinnerArray.add(name);
                    }
                    // fieldPos counts lines, not fields, so the next field's first index skips
                    // past every line added here. A weight field with no line adds 0 and shares
                    // its index with the next field.
                    fieldPos += casePos;
                    break;
                case TrackerLab.UNITS_SIZE:
                    // Single-line types take one position; the post-increment stores the current
                    // position and moves on.
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    // Unit suffixes follow the unit settings held by the base fragment, the same
                    // ones updateData uses to convert values.
                    if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                        fieldUnitsMap.put(id, getString(R.string.inch));
                    } else {
                        fieldUnitsMap.put(id, " " + getString(R.string.cm));
                    }
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_PULSE:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    fieldUnitsMap.put(id, " " + getString(R.string.bpm));
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_PRESSURE:
                    // Давление: систолическое и диастолическое
                    fieldIdsMap.put(fieldId, fieldPos);
                    chartCases.add(id);
                    id = id + "x0";
                    chartLines.add(id);
                    fieldNamesMap.put(id, name + "\n" + getString(R.string.label_pressure_systolic_short));
                    fieldUnitsMap.put(id, " " + getString(R.string.mmhg));
                    // Drops the trailing digit to reuse the prefix: 12x0 becomes 12x and then
                    // 12x1.
                    id = id.substring(0, id.length() - 1);
                    id = id + "1";
                    chartLines.add(id);
                    fieldNamesMap.put(id, name + "\n" + getString(R.string.label_pressure_diastolic_short));
                    fieldUnitsMap.put(id, " " + getString(R.string.mmhg));
                    // Two lines were added, so the next field starts two positions later.
                    fieldPos += 2;
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_LIQUID:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    if (waterType == TrackerLab.WATER_TYPE_FLOZ) {
                        fieldUnitsMap.put(id, " " + getString(R.string.floz));
                    } else {
                        fieldUnitsMap.put(id, " " + getString(R.string.ml));
                    }
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_STEPS:
                    // Pedometer steps yield up to three lines: steps, plus distance and calories
                    // derived from them.
                    fieldIdsMap.put(fieldId, fieldPos);
                    casePos = 0;
                    // The steps line appears if its own tag is selected, or if a derived tag is
                    // selected while that derived value is switched off in settings. An inactive
                    // derived value thus falls back to the raw steps.
                    if (casesChart.contains(id) || (casesChart.contains(id + "x" + Integer.toString(TrackerLab.UNITS_STEPS_AUTO_DISTANCE))
                            && !MainPreferences.getInstance(getActivity()).getPedometerDistance())
                            || (casesChart.contains(id + "x" + Integer.toString(TrackerLab.UNITS_STEPS_AUTO_CALORIES))
                            && !MainPreferences.getInstance(getActivity()).getPedometerCalories())) {
                        chartCases.add(id);
                        chartLines.add(id);
                        fieldNamesMap.put(id, name);
                        fieldUnitsMap.put(id, "");
                        spinnerArray.add(name);
                        casePos++;
                    }
                    // Derived lines are added only when selected and enabled. Line order is steps,
                    // distance, calories, and updateData follows that order when advancing
                    // fieldPos.
                    if (casesChart.contains(id+"x"+Integer.toString(TrackerLab.UNITS_STEPS_AUTO_DISTANCE))
                            && MainPreferences.getInstance(getActivity()).getPedometerDistance()) {
                        String distanceName = getString(R.string.type_distance);
                        String distanceId = id + "x" + Integer.toString(TrackerLab.UNITS_STEPS_AUTO_DISTANCE);
                        chartCases.add(distanceId);
                        chartLines.add(distanceId);
                        fieldNamesMap.put(distanceId, distanceName);
                        if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                            fieldUnitsMap.put(distanceId, " " + getString(R.string.mile));
                        } else {
                            fieldUnitsMap.put(distanceId, " " + getString(R.string.km));
                        }
                        casePos++;
                        spinnerArray.add(distanceName);
                    }
                    if (casesChart.contains(id+"x"+Integer.toString(TrackerLab.UNITS_STEPS_AUTO_CALORIES))
                            && MainPreferences.getInstance(getActivity()).getPedometerCalories()) {
                        String caloriesName = getString(R.string.type_calories);
                        String caloriesId = id + "x" + Integer.toString(TrackerLab.UNITS_STEPS_AUTO_CALORIES);
                        chartCases.add(caloriesId);
                        chartLines.add(caloriesId);
                        fieldNamesMap.put(caloriesId, caloriesName);
                        fieldUnitsMap.put(caloriesId, " " + getString(R.string.cal));
                        casePos++;
                        spinnerArray.add(caloriesName);
                    }
                    fieldPos += casePos;
                    break;
                case TrackerLab.UNITS_MASS:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                        fieldUnitsMap.put(id, " " + getString(R.string.lbs));
                    } else {
                        fieldUnitsMap.put(id, " " + getString(R.string.kg));
                    }
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_TIME:
                case TrackerLab.UNITS_NUMBER:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    fieldUnitsMap.put(id, "");
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_DISTANCE:
                case TrackerLab.UNITS_LONG_DISTANCE:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    if (distanceType == TrackerLab.DISTANCE_TYPE_MILE) {
                        fieldUnitsMap.put(id, " " + getString(R.string.mile));
                    } else {
                        fieldUnitsMap.put(id, " " + getString(R.string.km));
                    }
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_SHORT_DISTANCE:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    if (heightType == TrackerLab.HEIGHT_TYPE_FOOT) {
                        fieldUnitsMap.put(id, getString(R.string.foot));
                    } else {
                        fieldUnitsMap.put(id, " " + getString(R.string.m));
                    }
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_CALORIES:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    fieldUnitsMap.put(id, " " + getString(R.string.cal));
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_PERCENTS:
                    fieldIdsMap.put(fieldId, fieldPos++);
                    chartCases.add(id);
                    chartLines.add(id);
                    fieldNamesMap.put(id, name);
                    fieldUnitsMap.put(id, " " + getString(R.string.percents));
                    spinnerArray.add(name);
                    break;
                case TrackerLab.UNITS_EXERCISE:
                    // Упражнение: подходы, повторы и вес
                    fieldIdsMap.put(fieldId, fieldPos);
                    chartCases.add(id);
                    id = id + "x0";
                    chartLines.add(id);
                    fieldNamesMap.put(id, name + "\n" + getString(R.string.exercise_set));
                    fieldUnitsMap.put(id, "");
                    id = id.substring(0, id.length() - 1);
                    id = id + "1";
                    chartLines.add(id);
                    fieldNamesMap.put(id, name + "\n" + getString(R.string.exercise_repeat));
                    fieldUnitsMap.put(id, "");
                    id = id.substring(0, id.length() - 1);
                    id = id + "2";
                    chartLines.add(id);
                    fieldNamesMap.put(id, name + "\n" + getString(R.string.exercise_weight));
                    if (weightType == TrackerLab.WEIGHT_TYPE_POUND) {
                        fieldUnitsMap.put(id, " " + getString(R.string.lbs));
                    } else {
                        fieldUnitsMap.put(id, " " + getString(R.string.kg));
                    }
                    // Three positions were used.
                    fieldPos += 3;
                    spinnerArray.add(name);
                    break;
            }

            // Recorded for every row, including a type that matched no branch above.
            fieldTypesMap.put(fieldId, fieldType);

            data.moveToNext();
        }

        // The button shows all names joined with the add_string resource between them.
        spinnerText.setText(TrackerLab.stringListToString(spinnerArray, getString(R.string.add_string)));
    }

    /**
     * Fill data structures
     */
    private void updateData(Cursor data) {
        int dayPos;
        int dayPos2;
        int fieldPos;
        float valueFloat;
        int valueInt;
        int valueInt2;
        Date date;

        // Fresh lists sized by chartLines. updateFields must have run, so the line count and tag
        // maps are current.
        initDataArrays();

        int columnIndexDate = data.getColumnIndex("date");
        int columnIndexId = data.getColumnIndex("field_id");
        int columnIndexValue = data.getColumnIndex("field_value");
        String valueDate;
        int fieldId;
        String id;
        String value;
        int fieldType;

        while (!data.isAfterLast()){
            valueDate = data.getString(columnIndexDate);
            fieldId = data.getInt(columnIndexId);
            id = Integer.toString(fieldId);
            value = data.getString(columnIndexValue);
            // Limit -1 keeps trailing empty parts, so 120x splits into 120 and an empty string.
            // The pressure and exercise branches treat that empty part as missing.
            String[] values = data.getString(columnIndexValue).split("x", -1);

            date = TrackerLab.storeToDate(valueDate);
            // First line index of this field. The local fieldPos then moves forward one line at a
            // time as values are added, in the order updateFields added the lines.
            fieldPos = fieldIdsMap.get(fieldId);
            fieldType = fieldTypesMap.get(fieldId);
            // Before this row's value is added, the days between the line's latest entry and this
            // row's date get placeholders. On a field's first row, that range starts at dateFrom.
            setBetweenData(fieldId, fieldPos, lastDateMap.get(fieldPos), date, firstDayMap.get(fieldPos), false, fieldType);

            switch (fieldType)
            {
                case TrackerLab.UNITS_WEIGHT:
                    // Each weight line is filled only when its tag survived updateFields, and the
                    // BMI line follows the weight line in the same order.
                    if (chartCases.contains(id)) {
                        dayPos = indexOfDayMap.get(fieldPos);
                        valueFloat = Float.parseFloat(values[0]);
                        // Stored values are kilograms; they are converted to pounds when that unit
                        // is set.
                        if (weightType == TrackerLab.WEIGHT_TYPE_POUND)
                            valueFloat = TrackerLab.kgToPound(valueFloat);
                        value = fullFormat.format(valueFloat);
                        // Every plotted value follows one pattern: a line entry and a bar entry at
                        // x dayPos, and a marker text with name, value and unit. Then the line's
                        // latest date, first-value flag and next x position are updated.
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        lastDateMap.put(fieldPos, date);
                        if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                        indexOfDayMap.put(fieldPos, ++dayPos);
                        fieldPos++;
                    }
                    if (chartCases.contains(id+"x"+Integer.toString(TrackerLab.UNITS_WEIGHT_AUTO_BMI))) {
                        dayPos = indexOfDayMap.get(fieldPos);
                        // BMI is computed from the stored value in values[0], not from a
                        // pound-converted figure, together with heightValue.
                        valueFloat = TrackerLab.getBmi(Float.parseFloat(values[0]), heightValue);
                        value = aboutFormat.format(valueFloat);
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        lastDateMap.put(fieldPos, date);
                        if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                        indexOfDayMap.put(fieldPos, ++dayPos);
                        fieldPos++;
                    }
                    break;
                case TrackerLab.UNITS_SIZE:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueFloat = Float.parseFloat(values[0]);
                    if (heightType == TrackerLab.HEIGHT_TYPE_FOOT)
                        valueFloat = TrackerLab.cmToInch(valueFloat);
                    value = fullFormat.format(valueFloat);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_PULSE:
                    dayPos = indexOfDayMap.get(fieldPos);
                    // Pulse is rounded to a whole number, both for plotting and in the marker.
                    valueInt = Math.round(Float.parseFloat(values[0]));
                    value = integerFormat.format(valueInt);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_PRESSURE:
                    // Systolic comes first, then the diastolic part goes on the next line.
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueInt = Math.round(Float.parseFloat(values[0]));
                    value = integerFormat.format(valueInt);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    dayPos = indexOfDayMap.get(fieldPos);
                    boolean isEmpty = true;
                    // A missing diastolic part adds no line entry, so the line bridges that day.
                    // The bar list still gets a null bar and a none_data marker, keeping one bar
                    // slot per day.
                    if (values.length > 1 && !values[1].equals("")) {
                        valueInt = Math.round(Float.parseFloat(values[1]));
                        value = integerFormat.format(valueInt);
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        isEmpty = false;
                    }
                    if (isEmpty) {
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, null));
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], getString(R.string.none_data)));
                    }
                    // Both pressure lines advance together, even when the second part was missing.
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_LIQUID:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueInt = Math.round(Float.parseFloat(values[0]));
                    // Liquid is kept as whole millilitres and converted to fluid ounces when that
                    // unit is set.
                    if (waterType == TrackerLab.WATER_TYPE_FLOZ)
                        valueInt = TrackerLab.mlToFloz(valueInt);
                    value = integerFormat.format(valueInt);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_STEPS:
                    if (chartCases.contains(id)) {
                        dayPos = indexOfDayMap.get(fieldPos);
                        valueInt = Math.round(Float.parseFloat(values[0]));
                        value = integerFormat.format(valueInt);
                        // With more than one tag selected, steps are plotted in thousands so they
                        // can share a y axis with smaller values; the marker still shows the full
                        // count. Example: 8500 steps plot at 8.5. chartCases counts tags, so a
                        // pressure field counts once.
                        if (chartCases.size() > 1) {
                            yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt/1000.0f));
                            yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt/1000.0f));
                        } else {
                            yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                            yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                        }
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        lastDateMap.put(fieldPos, date);
                        if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                        indexOfDayMap.put(fieldPos, ++dayPos);
                        fieldPos++;
                    }
                    if (chartCases.contains(id+"x"+Integer.toString(TrackerLab.UNITS_STEPS_AUTO_DISTANCE))) {
                        dayPos = indexOfDayMap.get(fieldPos);
                        // Distance is derived from the rounded step count and stepValue.
                        valueFloat = TrackerLab.getDistance(Math.round(Float.parseFloat(values[0])), stepValue);
                        value = extraFormat.format(valueFloat);
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        lastDateMap.put(fieldPos, date);
                        if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                        indexOfDayMap.put(fieldPos, ++dayPos);
                        fieldPos++;
                    }
                    if (chartCases.contains(id+"x"+Integer.toString(TrackerLab.UNITS_STEPS_AUTO_CALORIES))) {
                        dayPos = indexOfDayMap.get(fieldPos);
                        valueInt = TrackerLab.getCalories(Math.round(Float.parseFloat(values[0])), stepValue,
                                heightValue, genderValue);
                        value = integerFormat.format(valueInt);
                        // Derived calories are plotted in hundreds when several tags are charted:
                        // 2300 plots at 23, while the marker shows 2300.
                        if (chartCases.size() > 1) {
                            yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt/100.0f));
                            yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt/100.0f));
                        } else {
                            yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                            yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                        }
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        lastDateMap.put(fieldPos, date);
                        if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                        indexOfDayMap.put(fieldPos, ++dayPos);
                        fieldPos++;
                    }
                    break;
                case TrackerLab.UNITS_MASS:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueFloat = Float.parseFloat(values[0]);
                    if (weightType == TrackerLab.WEIGHT_TYPE_POUND)
                        valueFloat = TrackerLab.kgToPound(valueFloat);
                    value = fullFormat.format(valueFloat);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_TIME:
                    dayPos = indexOfDayMap.get(fieldPos);
                    // Time values are always plotted divided by 1000, while the marker shows the
                    // raw value through formatTime. Example: 90000 plots at 90.
                    valueInt = Math.round(Float.parseFloat(values[0]));
                    value = TrackerLab.formatTime(getActivity(), valueInt);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt/1000.0f));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt/1000.0f));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_DISTANCE:
                case TrackerLab.UNITS_LONG_DISTANCE:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueFloat = Float.parseFloat(values[0]);
                    if (distanceType == TrackerLab.DISTANCE_TYPE_MILE)
                        valueFloat = TrackerLab.kmToMile(valueFloat);
                    value = extraFormat.format(valueFloat);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_SHORT_DISTANCE:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueFloat = Float.parseFloat(values[0]);
                    if (heightType == TrackerLab.HEIGHT_TYPE_FOOT)
                        valueFloat = TrackerLab.cmToFootFloat(valueFloat);
                    value = fullFormat.format(valueFloat);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_CALORIES:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueInt = Math.round(Float.parseFloat(values[0]));
                    value = integerFormat.format(valueInt);
                    // Same hundreds scaling as derived calories, applied only when more than one
                    // tag is charted.
                    if (chartCases.size() > 1) {
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt/100.0f));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt/100.0f));
                    } else {
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                    }
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_PERCENTS:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueFloat = Float.parseFloat(values[0]);
                    value = fullFormat.format(valueFloat);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
                case TrackerLab.UNITS_EXERCISE:
                    // Exercise reads the first two lines' positions up front, because both are
                    // filled from the same parts.
                    dayPos = indexOfDayMap.get(fieldPos);
                    dayPos2 = indexOfDayMap.get(fieldPos + 1);

                    isEmpty = true;
                    // Two or more parts: values[0] is sets and values[1] is repetitions.
                    if (values.length > 1 && !values[1].equals("")) {
                        valueInt = Math.round(Float.parseFloat(values[0]));
                        valueInt2 = Math.round(Float.parseFloat(values[1]));
                        value = integerFormat.format(valueInt);
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, valueInt));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueInt));
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        value = integerFormat.format(valueInt2);
                        yLineWeek.get(fieldPos + 1).add(new Entry(dayPos2, valueInt2));
                        yBarWeek.get(fieldPos + 1).add(new BarEntry(dayPos2, valueInt2));
                        yMarkerWeek.get(fieldPos + 1).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos + 1], value)+markerUnits[fieldPos + 1]);
                        isEmpty = false;
                    }
                    if (isEmpty) {
                        // Одно значение: один подход, значение идет в повторы
                        valueInt = Math.round(Float.parseFloat(values[0]));
                        // Example: a stored 12 plots sets 1 and repetitions 12.
                        value = integerFormat.format(1);
                        yLineWeek.get(fieldPos).add(new Entry(dayPos, 1));
                        yBarWeek.get(fieldPos).add(new BarEntry(dayPos, 1));
                        yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos], value)+markerUnits[fieldPos]);
                        value = integerFormat.format(valueInt);
                        yLineWeek.get(fieldPos + 1).add(new Entry(dayPos2, valueInt));
                        yBarWeek.get(fieldPos + 1).add(new BarEntry(dayPos2, valueInt));
                        yMarkerWeek.get(fieldPos + 1).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos + 1], value)+markerUnits[fieldPos + 1]);
                    }
                    // The sets and repetitions lines always get an entry for this row, so both
                    // advance by one.
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    lastDateMap.put(fieldPos + 1, date);
                    if (firstDayMap.get(fieldPos + 1)) firstDayMap.put(fieldPos + 1, false);
                    indexOfDayMap.put(fieldPos + 1, ++dayPos2);

                    isEmpty = true;
                    // dayPos is reused for the weight line at fieldPos + 2.
                    dayPos = indexOfDayMap.get(fieldPos + 2);
                    // Weight comes from the third part. Both 3x10 and 3x10x leave it empty, which
                    // adds only a null bar and a none_data marker.
                    if (values.length > 2 && !values[2].equals("")) {
                        valueFloat = Float.parseFloat(values[2]);
                        value = fullFormat.format(valueFloat);
                        yLineWeek.get(fieldPos + 2).add(new Entry(dayPos, valueFloat));
                        yBarWeek.get(fieldPos + 2).add(new BarEntry(dayPos, valueFloat));
                        yMarkerWeek.get(fieldPos + 2).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos + 2], value)+markerUnits[fieldPos + 2]);
                        isEmpty = false;
                    }
                    if (isEmpty) {
                        yBarWeek.get(fieldPos + 2).add(new BarEntry(dayPos, null));
                        yMarkerWeek.get(fieldPos + 2).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos + 2], getString(R.string.none_data)));
                    }
                    lastDateMap.put(fieldPos + 2, date);
                    if (firstDayMap.get(fieldPos + 2)) firstDayMap.put(fieldPos + 2, false);
                    indexOfDayMap.put(fieldPos + 2, ++dayPos);
                    fieldPos += 3;
                    break;
                case TrackerLab.UNITS_NUMBER:
                    dayPos = indexOfDayMap.get(fieldPos);
                    valueFloat = Float.parseFloat(values[0]);
                    value = fullFormat.format(valueFloat);
                    yLineWeek.get(fieldPos).add(new Entry(dayPos, valueFloat));
                    yBarWeek.get(fieldPos).add(new BarEntry(dayPos, valueFloat));
                    yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos], value)+markerUnits[fieldPos]);
                    lastDateMap.put(fieldPos, date);
                    if (firstDayMap.get(fieldPos)) firstDayMap.put(fieldPos, false);
                    indexOfDayMap.put(fieldPos, ++dayPos);
                    fieldPos++;
                    break;
            }

            data.moveToNext();
        }

        // Final pass: every field in the cursor, with or without rows, is padded from its latest
        // entry to dateTo, so each bar list spans the whole range.
        for (int i = 0; i < fieldCases.size(); i++) {
            int caseFieldId = fieldCases.get(i);
            int caseFieldType = fieldTypesMap.get(caseFieldId);
            int pos = fieldIdsMap.get(caseFieldId);
            // Here isFirst is false and isFinal true, so setBetweenData also adds the slot for
            // dateTo itself.
            setBetweenData(caseFieldId, pos, lastDateMap.get(pos), dateTo, false, true, caseFieldType);
        }

        // Example: dateFrom on a Monday and dateTo on the Sunday after give seven labels. With one
        // row per field per day, each bar list then has seven entries too.
        Calendar dateStart = TrackerLab.getDatePart(dateFrom);
        Calendar dateEnd = TrackerLab.getDatePart(dateTo);
        while (!dateStart.after(dateEnd)) {
            xWeek.add(TrackerLab.dateToDay(dateStart.getTime()));
            dateStart.add(Calendar.DATE, 1);
        }
    }

    /**
     * Заповнені відсутні значення для кожного дня
     */
    private void setBetweenData(int fieldCode, int fieldPos, Date dateStart, Date dateEnd, boolean isFirst, boolean isFinal, int type){
        // Pads the bar and marker lists of a field's lines with null entries for days without a
        // value between dateStart and dateEnd. Line lists stay untouched, so the line chart
        // connects the real points.
        int days, dayPos1, dayPos2, dayPos3;
        Calendar dateStart1;
        Calendar dateEnd1;
        String id = Integer.toString(fieldCode);
        boolean lineHasValues, atFinalStart;

        // Counts whole days through LocalDate, so times of day are ignored.
        days = Days.daysBetween(new LocalDate(dateStart), new LocalDate(dateEnd)).getDays();
        // A one-day gap normally needs nothing, because dateStart holds a value and dateEnd
        // receives the next one. On a first row or the final pass, that single day still needs a
        // slot. Dates on the same day need no padding.
        if (days > 1 || (days == 1 && (isFirst || isFinal))) {
            dateStart1 = TrackerLab.getDatePart(dateStart);
            dateEnd1 = TrackerLab.getDatePart(dateEnd);

            // Counts how many of a weight or pedometer field's lines are in chartCases, to know
            // how many consecutive line indexes need padding.
            int weightLineCount = 0;
            if (type == TrackerLab.UNITS_WEIGHT) {
                if (chartCases.contains(id)) weightLineCount++;
                if (chartCases.contains(id + "x" + Integer.toString(TrackerLab.UNITS_WEIGHT_AUTO_BMI))) weightLineCount++;
            }
            int stepLineCount = 0;
            if (type == TrackerLab.UNITS_STEPS) {
                if (chartCases.contains(id)) stepLineCount++;
                if (chartCases.contains(id + "x" + Integer.toString(TrackerLab.UNITS_STEPS_AUTO_DISTANCE))) stepLineCount++;
                if (chartCases.contains(id + "x" + Integer.toString(TrackerLab.UNITS_STEPS_AUTO_CALORIES))) stepLineCount++;
            }
            // Padding continues at the line's next x position.
            dayPos1 = indexOfDayMap.get(fieldPos);
            // Fields that own several consecutive lines must have all of them padded in step.
            // Pressure and weight-plus-BMI use two lines; exercise uses three. Pedometer uses as
            // many as stepLineCount counts. weightLineCount and stepLineCount count the selected
            // line tags, so a weight field with only the BMI line stays single-line.
            if (type == TrackerLab.UNITS_PRESSURE
                    || type == TrackerLab.UNITS_EXERCISE
                    || weightLineCount > 1 || stepLineCount > 1) {
                dayPos2 = indexOfDayMap.get(fieldPos + 1);
                // Stays 0 for two-line fields, where no third line is padded.
                dayPos3 = 0;
                if (type == TrackerLab.UNITS_EXERCISE || stepLineCount > 2)
                    dayPos3 = indexOfDayMap.get(fieldPos + 2);
            } else {
                dayPos2 = 0; dayPos3 = 0;
            }

            // A line with any entry, real or placeholder, has a next position above 0. The final
            // pass uses this to decide whether dateStart is already filled.
            lineHasValues = dayPos1 > 0;
            // On the final pass, a line with no entries at all skips no day, so it gets every day
            // from dateFrom through dateTo.
            atFinalStart = isFinal;
            // Visits days from dateStart up to, but not including, dateEnd. dateEnd receives the
            // row's own value, or on the final pass the slot added after the loop.
            while (dateStart1.before(dateEnd1)) {
                // The start day is skipped once when it already holds a value: on a normal gap, or
                // on the final pass when the line has entries (dayPos1 > 0). After that, isFirst
                // and atFinalStart are forced so every later day is filled. Example: last value
                // Wed, next Sat gives nulls for Thu and Fri only. On the very first row, range
                // starting Mon and first value Wed, Mon and Tue both get nulls.
                if ((!isFirst && !atFinalStart) || (atFinalStart && lineHasValues)) {
                    isFirst = true; atFinalStart = false;
                    dateStart1.add(Calendar.DATE, 1);
                    continue;
                }
                // Only a bar entry and a marker are added, at the next position, which is then
                // stored back.
                yBarWeek.get(fieldPos).add(new BarEntry(dayPos1++, null));
                yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                        markerNames[fieldPos], getString(R.string.none_data)));
                indexOfDayMap.put(fieldPos, dayPos1);
                if (type == TrackerLab.UNITS_PRESSURE
                        || type == TrackerLab.UNITS_EXERCISE
                        || weightLineCount > 1 || stepLineCount > 1) {
                    yBarWeek.get(fieldPos + 1).add(new BarEntry(dayPos2++, null));
                    yMarkerWeek.get(fieldPos + 1).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos + 1], getString(R.string.none_data)));
                    indexOfDayMap.put(fieldPos + 1, dayPos2);
                    if (type == TrackerLab.UNITS_EXERCISE || stepLineCount > 2) {
                        yBarWeek.get(fieldPos + 2).add(new BarEntry(dayPos3++, null));
                        yMarkerWeek.get(fieldPos + 2).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos + 2], getString(R.string.none_data)));
                        indexOfDayMap.put(fieldPos + 2, dayPos3);
                    }
                }
                dateStart1.add(Calendar.DATE, 1);
            }
            // The final pass also needs a slot for dateEnd itself. Example: last value Thursday
            // and dateTo Sunday give Thursday skipped, Friday and Saturday in the loop, and Sunday
            // here.
            if (isFinal) {
                yBarWeek.get(fieldPos).add(new BarEntry(dayPos1, null));
                yMarkerWeek.get(fieldPos).add(getString(R.string.chart_marker_format,
                        markerNames[fieldPos], getString(R.string.none_data)));
                indexOfDayMap.put(fieldPos, dayPos1 + 1);
                if (type == TrackerLab.UNITS_PRESSURE
                        || type == TrackerLab.UNITS_EXERCISE
                        || weightLineCount > 1 || stepLineCount > 1) {
                    yBarWeek.get(fieldPos + 1).add(new BarEntry(dayPos2, null));
                    yMarkerWeek.get(fieldPos + 1).add(getString(R.string.chart_marker_format,
                            markerNames[fieldPos + 1], getString(R.string.none_data)));
                    indexOfDayMap.put(fieldPos + 1, dayPos2 + 1);
                    if (type == TrackerLab.UNITS_EXERCISE || stepLineCount > 2) {
                        yBarWeek.get(fieldPos + 2).add(new BarEntry(dayPos3, null));
                        yMarkerWeek.get(fieldPos + 2).add(getString(R.string.chart_marker_format,
                                markerNames[fieldPos + 2], getString(R.string.none_data)));
                        indexOfDayMap.put(fieldPos + 2, dayPos3 + 1);
                    }
                }
            }
        }
    }

    /**
     * Создает структуру массивов для диаграмм
     */
    private void initDataArrays() {
        // Builds empty per-line structures sized by chartLines. It must run after updateFields and
        // after dateFrom is set, since each line's latest date starts at dateFrom.
        int size = chartLines.size();
        yLineWeek = new ArrayList<>(size);
        yBarWeek = new ArrayList<>(size);
        yMarkerWeek = new ArrayList<>(size);
        xWeek = new ArrayList<>();
        markerNames = new String[size];
        markerUnits = new String[size];
        indexOfDayMap = new HashMap<>();
        indexOfDayMapByTag = new HashMap<>();
        lastDateMap = new HashMap<>();
        firstDayMap = new HashMap<>();

        // Each line starts at x 0, with latest date dateFrom, still awaiting its first value.
        for (int i = 0; i < size; i++) {
            yLineWeek.add(i, new ArrayList<Entry>());
            yBarWeek.add(i, new ArrayList<BarEntry>());
            yMarkerWeek.add(i, new ArrayList<String>());
            // Names and units are looked up by line tag, which is why chartLines and the tag maps
            // must come from the same updateFields pass.
            markerNames[i] = fieldNamesMap.get(chartLines.get(i));
            markerUnits[i] = fieldUnitsMap.get(chartLines.get(i));
            indexOfDayMap.put(i, 0);
            indexOfDayMapByTag.put(chartLines.get(i), 0);
            lastDateMap.put(i, dateFrom);
            firstDayMap.put(i, true);
        }
    }

    /**
     * Resets bar bookkeeping before each newly loaded dataset, with one flag per period code.
     */
    private void initBarParams() {
        prevBarGroupsCount = 0;
        isFirstBar = new int[]{1, 1, 1};
    }

    /**
     * Draws only the chart type currently selected from the filled lists. A later type switch
     * draws the other chart from the same lists.
     */
    private void updateChart(){
        if (chartType == CHART_TYPE_LINE) {
            updateLineSet(xWeek, yLineWeek, yMarkerWeek);
            updateLineChart();
        } else if (chartType == CHART_TYPE_BAR) {
            updateBarSet(xWeek, yBarWeek, yMarkerWeek);
            updateYBar(yBarWeek);
            updateBarChart();
        }
    }

    /**
     * Вызывает initLineSet для непустых массивов
     */
    private void updateLineSet(ArrayList<String> xVal, List<ArrayList<Entry>> lineValues,
                                      List<ArrayList<String>> markers) {
        // Empty lines are left out of the line chart. markersNotNull keeps the marker lists in the
        // same order as the remaining data sets, while the color index still follows the original
        // line index.
        List<ArrayList<String>> markersNotNull = new ArrayList<>();
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        for (int i = 0; i < lineValues.size(); i++) {
            if (lineValues.get(i).size() > 0) {
                dataSets.add(initLineSet(lineValues.get(i), chartColors[i%chartColors.length]));
                markersNotNull.add(markers.get(i));
            }
        }
        // Day labels and marker texts go to the shared marker view.
        markerView.setXValuesArray(xVal, markersNotNull);

        lineData = new LineData(dataSets);
    }

    private ILineDataSet initLineSet(ArrayList<Entry> values, int color) {
        LineDataSet lineDataSet = new LineDataSet(values, "");
        // Smooth horizontal Bezier curves. Values are not drawn as text; the marker shows them on
        // highlight.
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        lineDataSet.setColor(color);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawHighlightIndicators(false); // slide cursor after click
        // Sizes are in dp, scaled to pixels by density. The hole takes the card background color,
        // so the points look hollow on the card.
        lineDataSet.setCircleHoleRadius(0.5f * density);
        lineDataSet.setDrawCircles(true); // show circles on line
        lineDataSet.setCircleColor(color);
        lineDataSet.setLineWidth(1.4f * density);
        lineDataSet.setCircleRadius(0.9f * density);
        lineDataSet.setDrawCircleHole(true);
        lineDataSet.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.color_background_card));
        return lineDataSet;
    }

    private void updateLineChart() {
        // fitScreen resets any zoom left from the previous data. Clearing highlights removes a
        // marker pointing at an old value.
        lineChart.setData(lineData);
        lineChart.fitScreen();
        lineChart.highlightValues(null); // Убирает выделение значений
    }

    private void formatYAxis(YAxis y) {
        y.setValueFormatter(new MyYAxisValueFormatter());
    }

    private void updateBarSet(ArrayList<String> xVal, List<ArrayList<BarEntry>> barValues,
                                     List<ArrayList<String>> markers) {
        // Unlike the line chart, every line gets a bar data set, even an empty one. Group sizes
        // stay constant, and the full marker list stays aligned with the data sets.
        markerView.setXValuesArray(xVal, markers);

        // The group size is the number of lines, and the group count is the number of days.
        barGroupsCount = barValues.size();
        barValuesSize = xVal.size();
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();

        for (int i = 0; i < barGroupsCount; i++) {
            dataSets.add(initBarSet(barValues.get(i), chartColors[i%chartColors.length]));
        }

        barData = new BarData(dataSets);
    }

    /**
     * Sets each bar's x to its index in its list. groupBars moves entry x values in place, so
     * resetting them before every draw stops a redraw of the same lists, after switching type back
     * and forth, from starting at shifted positions.
     */
    private void updateYBar(List<ArrayList<BarEntry>> barValues) {
        for (int i = 0; i < barValues.size(); i++) {
            if (barValues.get(i) != null)
                for (int j = 0; j < barValues.get(i).size(); j++) {
                    if (barValues.get(i).get(j) != null)
                        barValues.get(i).get(j).setX(j);
                }
        }
    }

    /**
     * Bars of one day share 0.8 of a unit: with two lines each bar is 0.4 wide.
     */
    private void updateBarChart(){
        // Set bar width
        float barWidth = 0.8f / barGroupsCount;

        // With several lines, bars are grouped per day with 0.2 group space and no bar space, so a
        // group is barGroupsCount times barWidth plus 0.2, which is 1.0 wide. Example: 7 days give
        // an x axis from 0.1 to 7.1.
        if (barGroupsCount > 1) {
            // The data must be on the chart before the width is set and the bars are grouped,
            // since both act on barChart.getBarData().
            barChart.setData(barData);

            barChart.getBarData().setBarWidth(barWidth);

            // restrict the x-axis range
            barChart.getXAxis().setAxisMinimum(0.1f);
            barChart.getXAxis().setAxisMaximum(barChart.getBarData().getGroupWidth(0.2f, 0.0f) * barValuesSize + .1f);

            // Groups start at x 0, and each day's bars sit side by side within its 1.0 unit.
            barChart.groupBars(0, 0.2f, 0);
            isFirstBar[chartPeriod] = 0;
        } else  {
            // A single line keeps bars centred on integer x values: width 0.8 and 7 days give an
            // axis from -0.4 to 6.6.
            barChart.getXAxis().setAxisMinimum(-barWidth / 2);
            barChart.getXAxis().setAxisMaximum(barValuesSize - barWidth / 2);
            barData.setBarWidth(barWidth);

            barChart.setData(barData);
        }

        // Set flag
        for (int i = 0; i < 2; i++) {
            if (isFirstBar[i] == 0) isFirstBar[i] = 2;
        }
        prevBarGroupsCount = barGroupsCount;
        prevBarWidth = barWidth;

        // Resets zoom and clears any highlight left from the previous data.
        barChart.fitScreen();
        barChart.highlightValues(null); // Убирает выделение значений
    }

    private IBarDataSet initBarSet(ArrayList<BarEntry> barEntries, int color) {
        // Values are not drawn above the bars; the marker shows them.
        BarDataSet barDataSet = new BarDataSet(barEntries, "");
        barDataSet.setColor(color);
        barDataSet.setDrawValues(false);
        return barDataSet;
    }

    private void initLineChart(View v) {
        lineChart = v.findViewById(R.id.chartLine);
        YAxis lft = lineChart.getAxisLeft();
        // Extra space above the highest and below the lowest value, in percent of the range, keeps
        // the curve off the chart edges.
        lft.setSpaceTop(45f);
        lft.setSpaceBottom(10f);
        initYAxis(lft);

        // Zooming is enabled; fitScreen resets it on each redraw.
        lineChart.setScaleEnabled(true);

        lineChart.setMarker(markerView);

        lineChart.setNoDataText("");
        // The x axis and the right axis are hidden, so days appear only in the marker labels.
        lineChart.getXAxis().setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);

        lineChart.getLegend().setEnabled(false);
        lineChart.setDescription(chartDescription);

        lineChart.setDrawGridBackground(false);

        // Fixed viewport offsets in dp, scaled to pixels, replace the library's automatic offsets;
        // the bar chart uses the same values.
        lineChart.setViewPortOffsets(63 * density, 42 * density,
                36 * density, 8 * density);

    }

    private void initBarChart(View v) {
        barChart = v.findViewById(R.id.chartBar);
        YAxis lft = barChart.getAxisLeft();
        lft.setSpaceTop(30f);
        // Bars grow from a zero baseline, so unlike the line chart, this y axis always starts at
        // 0.
        lft.setAxisMinimum(0f);
        initYAxis(lft);

        barChart.setScaleEnabled(true);

        barChart.setMarker(markerView);

        barChart.setNoDataText("");
        barChart.getXAxis().setEnabled(false);
        barChart.getAxisRight().setEnabled(false);

        barChart.getLegend().setEnabled(false);
        barChart.setDescription(chartDescription);

        barChart.setDrawGridBackground(false);
        barChart.setViewPortOffsets(63 * density, 42 * density,
                36 * density, 8 * density);
    }

    private void initYAxis(YAxis y) {
        y.setXOffset(8f); // offsets the scales from the main drawing
        y.setDrawZeroLine(false); // line 0
        y.setDrawAxisLine(false);
        // Dashed grid: 0.5 dp dashes with 5 dp gaps.
        y.enableGridDashedLine(0.5f * density, 5f * density, 0f); // 1th dash - line length 2th - empty length
        y.setGridColor(ContextCompat.getColor(getActivity(), R.color.color_chart_grid));
        y.setGridLineWidth(0.5f * density);
        y.setTextSize(13f);
        y.setTypeface(fontLight);
        y.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_text_secondary)); // ValueText
        // With force set to true, exactly five evenly spaced labels are drawn.
        y.setLabelCount(5, true); // Label count
    }

    /**
     * Builds the custom range from two date triples. Months follow Calendar, so 0 is January. Only
     * the date fields are set, and each calendar keeps its time of day.
     */
    private void onDateSet(int year1, int monthOfYear1, int dayOfMonth1, int year2, int monthOfYear2, int dayOfMonth2) {

        mCalendarFrom.set(Calendar.YEAR, year1);
        mCalendarFrom.set(Calendar.MONTH, monthOfYear1);
        mCalendarFrom.set(Calendar.DAY_OF_MONTH, dayOfMonth1);

        dateFromPeriod = mCalendarFrom.getTime();

        mCalendarTo.set(Calendar.YEAR, year2);
        mCalendarTo.set(Calendar.MONTH, monthOfYear2);
        mCalendarTo.set(Calendar.DAY_OF_MONTH, dayOfMonth2);

        dateToPeriod = mCalendarTo.getTime();

        chartPeriod = CHART_PERIOD_3;
        setDate();
    }

    private void openDatePeriodDialog(){
    }

    private void setDate(){
    }
}
