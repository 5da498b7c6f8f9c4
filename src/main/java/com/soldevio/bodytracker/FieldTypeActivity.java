/*
 * Shows a list of measurement types to pick from, returning the chosen type's id and category to
 * the calling activity. Rows for the category passed in the intent come first and return at once
 * when tapped. Rows from the other categories come after them and first open a confirmation
 * dialog. Its OK button returns the result only when the "is_unlimited" extra is true, and
 * otherwise opens PremiumActivity. The dialog and its views are built once at the end of layout
 * setup and reused by every later tap, so they must exist before any row can be clicked.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.adapter.FieldTypeAdapter;
import com.soldevio.bodytracker.helper.SimpleDividerItemDecoration;
import com.soldevio.bodytracker.model.TrackerLab;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class FieldTypeActivity extends BaseActivity {

    /**
     * Read from the "category" extra, defaulting to 0; it decides which rows are marked local and
     * which category block is left out of the list.
     */
    private int category;
    /**
     * Read from the "is_unlimited" extra, defaulting to false; when false, confirming a type from
     * another category opens PremiumActivity instead of returning a result.
     */
    private boolean isLocalUnlimited;
    /**
     * Created once in createCategoryDialog; showCategoryDialog rewrites the message and the OK
     * listener on each use instead of building a new dialog.
     */
    private AlertDialog categoryDialog;
    private TextView textViewMessage;
    private MaterialButton btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before the layout is built because initLayout depends on category.
        initExtraParams();
        initLayout();
    }

    private void initExtraParams() {
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);

        category = getIntent().getIntExtra("category", 0);
    }

    private void initLayout() {

        MaterialToolbar toolbar =
                findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );

        int[] typeIds = TrackerLab.getTypeIdsFromCategory(category);

        // Five parallel lists: index i in each list describes the same row, so every append below
        // adds to all five to keep them the same length for the adapter.
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> units = new ArrayList<>();
        ArrayList<Boolean> local = new ArrayList<>();
        ArrayList<Integer> categories = new ArrayList<>();

        // types of the current category first, then the types of all other categories
        for (int i = 0; i < typeIds.length; i++) {
            ids.add(typeIds[i]);
            names.add(TrackerLab.getNameFromType(this, typeIds[i], TrackerLab.TYPE_FORMAT_NAME));
            units.add(TrackerLab.getNameFromType(this, typeIds[i], TrackerLab.TYPE_FORMAT_UNIT));
            // True marks rows of the current category, which skip the confirmation dialog when
            // tapped.
            local.add(true);
            categories.add(category);
        }

        // Each block below appends one other category's units as non-local rows and skips the
        // current category. For example, with CATEGORY_SIZE the list holds the size types first,
        // then weight, pulse, water, step and exercise, with no size block.
        if (category != MyApp.CATEGORY_WEIGHT) {
            for (int i = 0; i < TrackerLab.UNITS_ARRAY_WEIGHT.length; i++) {
                ids.add(TrackerLab.UNITS_ARRAY_WEIGHT[i]);
                names.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_WEIGHT[i], TrackerLab.TYPE_FORMAT_NAME));
                units.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_WEIGHT[i], TrackerLab.TYPE_FORMAT_UNIT));
                local.add(false);
                categories.add(MyApp.CATEGORY_WEIGHT);
            }
        }

        if (category != MyApp.CATEGORY_SIZE) {
            for (int i = 0; i < TrackerLab.UNITS_ARRAY_SIZE.length; i++) {
                ids.add(TrackerLab.UNITS_ARRAY_SIZE[i]);
                names.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_SIZE[i], TrackerLab.TYPE_FORMAT_NAME));
                units.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_SIZE[i], TrackerLab.TYPE_FORMAT_UNIT));
                local.add(false);
                categories.add(MyApp.CATEGORY_SIZE);
            }
        }

        if (category != MyApp.CATEGORY_PULSE) {
            for (int i = 0; i < TrackerLab.UNITS_ARRAY_PULSE.length; i++) {
                ids.add(TrackerLab.UNITS_ARRAY_PULSE[i]);
                names.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_PULSE[i], TrackerLab.TYPE_FORMAT_NAME));
                units.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_PULSE[i], TrackerLab.TYPE_FORMAT_UNIT));
                local.add(false);
                categories.add(MyApp.CATEGORY_PULSE);
            }
        }

        if (category != MyApp.CATEGORY_WATER) {
            for (int i = 0; i < TrackerLab.UNITS_ARRAY_WATER.length; i++) {
                ids.add(TrackerLab.UNITS_ARRAY_WATER[i]);
                names.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_WATER[i], TrackerLab.TYPE_FORMAT_NAME));
                units.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_WATER[i], TrackerLab.TYPE_FORMAT_UNIT));
                local.add(false);
                categories.add(MyApp.CATEGORY_WATER);
            }
        }

        if (category != MyApp.CATEGORY_STEP) {
            for (int i = 0; i < TrackerLab.UNITS_ARRAY_STEP.length; i++) {
                ids.add(TrackerLab.UNITS_ARRAY_STEP[i]);
                names.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_STEP[i], TrackerLab.TYPE_FORMAT_NAME));
                units.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_STEP[i], TrackerLab.TYPE_FORMAT_UNIT));
                local.add(false);
                categories.add(MyApp.CATEGORY_STEP);
            }
        }

        if (category != MyApp.CATEGORY_EXERCISE) {
            for (int i = 0; i < TrackerLab.UNITS_ARRAY_EXERCISE.length; i++) {
                ids.add(TrackerLab.UNITS_ARRAY_EXERCISE[i]);
                names.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_EXERCISE[i], TrackerLab.TYPE_FORMAT_NAME));
                units.add(TrackerLab.getNameFromType(this, TrackerLab.UNITS_ARRAY_EXERCISE[i], TrackerLab.TYPE_FORMAT_UNIT));
                local.add(false);
                categories.add(MyApp.CATEGORY_EXERCISE);
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The vertical margin is passed as the divider's offset so the separator lines are inset
        // by the same amount.
        int offset = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, R.drawable.line_divider_padding, offset));

        FieldTypeAdapter adapter = new FieldTypeAdapter(this, ids, names, units, local, categories);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new FieldTypeAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v, int id, int category, boolean isLocal) {
                if (isLocal) {
                    sendActivityResult(id, category);
                } else {
                    showCategoryDialog(id, category);
                }
            }
        });

        // Runs after the listener is attached, but clicks can only be delivered after onCreate
        // returns, so the dialog fields are set before showCategoryDialog reads them.
        createCategoryDialog();
    }

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_field_type;
    }

    private void createCategoryDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with no parent because the dialog supplies the container through setView.
        View alertDialogView = layoutInflater.inflate(R.layout.alert_dialog, null);

        TextView textViewTitle = alertDialogView.findViewById(R.id.text_title);
        textViewTitle.setText(R.string.update_category_title);
        textViewTitle.setTypeface(fontBold);

        textViewMessage = alertDialogView.findViewById(R.id.text_message);
        textViewMessage.setTypeface(fontLight);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(alertDialogView);

        categoryDialog = builder.create();

        // Cancel only dismisses the dialog, so the user stays on the list with nothing chosen.
        MaterialButton buttonCancel = alertDialogView.findViewById(R.id.btn_1);
        buttonCancel.setText(android.R.string.cancel);
        buttonCancel.setTypeface(fontBold);
        buttonCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        categoryDialog.dismiss();
                    }
                }
        );

        // The OK listener is left unset here; showCategoryDialog attaches one that captures the
        // tapped row's id and category.
        btnOk = alertDialogView.findViewById(R.id.btn_2);
        btnOk.setText(android.R.string.ok);
        btnOk.setTypeface(fontBold);
    }

    private void showCategoryDialog(final int id, final int category) {
        // Ignores taps while the dialog is already open, so a second tap cannot swap the message
        // and OK action under the user.
        if (!categoryDialog.isShowing()) {
            textViewMessage.setText(getString(R.string.update_category_message, TrackerLab.getNameFromCategory(this, category)));
            // Replaced on every show so OK always acts on the most recently tapped row; the final
            // parameters are captured by the listener.
            btnOk.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissed before branching so the dialog closes either way. On the
                            // premium path this activity is not finished, so the user comes back
                            // to the list.
                            categoryDialog.dismiss();
                            if (isLocalUnlimited) {
                                sendActivityResult(id, category);
                            } else {
                                // запускаю активити PremiumActivity

                                Intent intent = new Intent(getApplicationContext(), PremiumActivity.class);
                                startActivity(intent);

                            }
                        }
                    }
            );
            categoryDialog.show();
        }

    }

    /**
     * Returns RESULT_OK with "category" and "id" extras, then finishes; the caller has to read
     * these exact keys. The category sent is the row's own, so it can differ from the incoming
     * one.
     */
    private void sendActivityResult(int id, int category) {
        Intent intent = new Intent();

        intent.putExtra("category", category);
        intent.putExtra("id", id);

        setResult(RESULT_OK, intent);
        finish();
    }
}
