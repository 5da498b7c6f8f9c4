/*
 * Lists the stored records of one category through a cursor loader that feeds a RecyclerView
 * adapter, and opens the edit screen for a tapped record. Setup runs in order: onViewCreated
 * prepares the list, onActivityCreated starts the loader and creates the adapter, and onStart
 * passes the current settings to that adapter. When the base class detects changed settings it
 * calls onSettingsChange, which reruns the query. Load results switch the screen between the data
 * and no-data states.
 */
package com.soldevio.bodytracker.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldevio.bodytracker.R;
import com.soldevio.bodytracker.UpdateActivity;
import com.soldevio.bodytracker.adapter.HistoryDataAdapter;
import com.soldevio.bodytracker.helper.GridSpacingItemDecoration;
import com.soldevio.bodytracker.provider.ContractClass;

public class HistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView mRecyclerView;
    /**
     * Identifies this fragment's loader so onSettingsChange can find it again.
     */
    private static final int HISTORY_LOADER_ID = 301;
    private HistoryDataAdapter mHistoryDataAdapter;

    @Override
    void onSettingsChange() {
        // No loader means none has been started yet, so one is created. Otherwise restartLoader
        // drops the old result and runs the query again.
        Loader loader = LoaderManager.getInstance(this).getLoader(HISTORY_LOADER_ID);
        if(loader == null){
            LoaderManager.getInstance(this).initLoader(HISTORY_LOADER_ID, null, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(HISTORY_LOADER_ID, null, this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the base class, so the containers and the waiting state are already in
        // place.
        initView(view);
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(getActivity(), 1, 16, true));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager.getInstance(this).initLoader(HISTORY_LOADER_ID, null, this);
        // The adapter must exist before onStart, which calls updateSettings on it.
        initAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The base onStart has already refreshed the settings fields, so the adapter receives the
        // current units and options.
        mHistoryDataAdapter.updateSettings(weightType, heightType, waterType, distanceType, heightValue,
                stepValue, genderValue, addValueBmi, addValueDistance, addValueCalories, appCategory);
    }

    private void initAdapter() {
        mHistoryDataAdapter = new HistoryDataAdapter(getActivity(),
                category, weightType, heightType, waterType, distanceType, heightValue, stepValue,
                genderValue, addValueBmi, addValueDistance, addValueCalories, appCategory);
        mRecyclerView.setAdapter(mHistoryDataAdapter);
        mHistoryDataAdapter.setOnItemClickListener(new HistoryDataAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View view, int category, int value, String date) {
                Intent intent = new Intent(getActivity(), UpdateActivity.class);
                // The tapped item's own category and date are passed on, together with the
                // unlimited flag from the arguments.
                intent.putExtra("is_unlimited", isLocalUnlimited);
                intent.putExtra("category", category);
                intent.putExtra("date", date);
                startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The selection is null, and the category as text, such as "3" for category 3, is the only
        // selection argument.
        return new CursorLoader(getActivity(),
                ContractClass.Values.CONTENT_URI,
                null,
                null,
                new String[]{ category + "" },
                null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A null cursor changes nothing and leaves the current state. An empty cursor switches to
        // the no-data state without handing the cursor to the adapter.
        if(data != null){
            if (data.moveToFirst()){
                // The cursor is already on its first row when the adapter receives it.
                mHistoryDataAdapter.setCursor(data);
                showData();
            } else {
                noneData();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_history;
    }

}
