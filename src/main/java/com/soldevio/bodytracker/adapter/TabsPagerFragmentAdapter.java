/*
 * Supplies the three tabs of a ViewPager2: position 0 builds an ActualFragment, 1 a ChartFragment
 * and 2 a HistoryFragment. Each gets the same category, app category and unlimited flag as
 * arguments.
 */
package com.soldevio.bodytracker.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldevio.bodytracker.fragment.ActualFragment;
import com.soldevio.bodytracker.fragment.ChartFragment;
import com.soldevio.bodytracker.fragment.HistoryFragment;

public class TabsPagerFragmentAdapter extends FragmentStateAdapter {

    private int category;
    private int appCategory;
    private boolean isUnlimited;

    public TabsPagerFragmentAdapter(FragmentActivity fa) {
        super(fa);
    }

    /**
     * Must be called before the pager creates its first page; otherwise every fragment gets
     * category 0, app category 0 and false.
     */
    public void initParams(int category, int appCategory, boolean isUnlimited) {
        this.category = category;
        this.appCategory = appCategory;
        this.isUnlimited = isUnlimited;
    }

    public Fragment createFragment(int position) {
        // A fresh Bundle is built on each call, so pages that the state adapter recreates later do
        // not share one argument object.
        Bundle args = new Bundle();
        args.putInt("category", category);
        args.putInt("app_category", appCategory);
        args.putBoolean("is_unlimited", isUnlimited);
        switch (position) {
            case 0:
                ActualFragment actualFragment = new ActualFragment();
                actualFragment.setArguments(args);
                return actualFragment;
            case 1:
                ChartFragment chartFragment = new ChartFragment();
                chartFragment.setArguments(args);
                return chartFragment;
            case 2:
                HistoryFragment historyFragment = new HistoryFragment();
                historyFragment.setArguments(args);
                return historyFragment;
        }
        // Not reached through the pager, because getItemCount limits positions to 0, 1 and 2.
        return null;
    }

    public int getItemCount() {
        return 3;
    }
}
