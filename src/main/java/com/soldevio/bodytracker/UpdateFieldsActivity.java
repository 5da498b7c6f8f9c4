/*
 * Loads one category's fields through a CursorLoader into a RecyclerView and opens the edit screen
 * for a tapped row. onCreate reads the extras first, initLayout builds the adapter for that
 * category, waitData shows the wait state, and initLoader starts the query. onLoadFinished hands
 * each delivered cursor to the adapter and shows either the list or the empty state, depending on
 * the row count; onLoaderReset drops the cursor. The tap listener passes on the row's values
 * together with this screen's category, appCategory and isLocalUnlimited.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.adapter.FieldsDataAdapter;
import com.soldevio.bodytracker.helper.SimpleDividerItemDecoration;
import com.soldevio.bodytracker.provider.ContractClass;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * The fields of one category, archived ones included (greyed, last), so that each can be opened
 * in UpdateFieldActivity to be edited, archived, brought back or deleted. The list is the one of
 * SelectFieldActivity without derived rows, and it refreshes through the provider's notifications.
 */
public class UpdateFieldsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies the single loader within this activity's LoaderManager; onCreateLoader ignores it
     * because there is only one.
     */
    private static final int FIELDS_LOADER_ID = 1;

    private FieldsDataAdapter mFieldsDataAdapter;
    private RelativeLayout dataContainer;
    private RelativeLayout noneContainer;
    private FrameLayout waitContainer;
    /**
     * Defaults to 0 when the extra is absent; it is used for the adapter, as the loader's only
     * argument, and as an extra for the edit screen.
     */
    private int category;
    private int appCategory;
    /**
     * Not used here; it is only forwarded unchanged to UpdateFieldActivity.
     */
    private boolean isLocalUnlimited;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        category = getIntent().getIntExtra("category", 0);
        // UpdateActivity sends no app_category
        appCategory = getIntent().getIntExtra("app_category", MyApp.getCategoryType());
        // Must come after the extras are read, because the adapter is built with category, and
        // before waitData, which uses the containers found here.
        initLayout();
        waitData();
        // Reconnects to an existing loader after a configuration change and redelivers its last
        // cursor rather than querying again.
        LoaderManager.getInstance(this).initLoader(FIELDS_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_fields_update;
    }

    @Override
    protected int getActivityType() {
        return 1;
    }

    private void initLayout() {
        toolBarTitle.setText(R.string.edit_fields);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon behaves exactly like the back key.
                onBackPressed();
            }
        });
        dataContainer = findViewById(R.id.dataContainer);
        noneContainer = findViewById(R.id.noneContainer);
        waitContainer = findViewById(R.id.waitContainer);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Dividers are inset on both sides by activity_vertical_margin, converted to pixels.
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this,
                R.drawable.line_divider_padding, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)));
        mFieldsDataAdapter = new FieldsDataAdapter(this, category);
        recyclerView.setAdapter(mFieldsDataAdapter);
        mFieldsDataAdapter.setOnItemClickListener(new FieldsDataAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v, int id, int type, boolean removable, boolean archived, int order, String name, String description) {
                Intent intent = new Intent(UpdateFieldsActivity.this, UpdateFieldActivity.class);
                intent.putExtra(MyApp.EXTRA_ID, id);
                intent.putExtra(MyApp.EXTRA_NAME, name);
                intent.putExtra(MyApp.EXTRA_TYPE, type);
                intent.putExtra(MyApp.EXTRA_DESCRIPTION, description);
                intent.putExtra(MyApp.EXTRA_FLAG, removable);
                intent.putExtra(MyApp.EXTRA_ORDER, order);
                intent.putExtra(MyApp.EXTRA_ARCHIVED, archived);
                intent.putExtra(MyApp.EXTRA_CATEGORY, category);
                intent.putExtra(MyApp.EXTRA_APP_CATEGORY, appCategory);
                intent.putExtra(MyApp.EXTRA_IS_UNLIMITED, isLocalUnlimited);
                startActivity(intent);
            }
        });
    }

    /**
     * The provider's Fields route picks its SQL by how many selection arguments it gets. Exactly
     * one argument selects SELECT_FIELDS_LIST_BY_CATEGORY, which is why projection, selection and
     * sort order are all null.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // One argument: the visible fields of the category, archived ones after the rest
        return new CursorLoader(this, ContractClass.Fields.CONTENT_URI, null, null,
                new String[]{"" + category}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        // The cursor is set before the emptiness check, even when it is null or empty, so rows
        // from an earlier load do not stay in the list.
        mFieldsDataAdapter.setCursor(data);
        // A null cursor and a zero-row cursor both lead to the empty state.
        if (data != null && data.getCount() > 0) {
            showData();
        } else {
            noneData();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader closes its cursor after a reset, so the adapter must stop using it.
        mFieldsDataAdapter.setCursor(null);
    }

    /**
     * waitData, showData and noneData each make exactly one container visible. INVISIBLE keeps the
     * hidden containers' layout space, so switching states does not shift the toolbar area.
     */
    private void waitData() {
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
        dataContainer.setVisibility(View.INVISIBLE);
        waitContainer.setVisibility(View.INVISIBLE);
        noneContainer.setVisibility(View.VISIBLE);
    }
}
