/*
 * Feeds intro pages to a ViewPager2, building one IntroFragment per position from the title,
 * description and image at that index of three parallel lists.
 */
package com.soldevio.bodytracker.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.soldevio.bodytracker.fragment.IntroFragment;

import java.util.ArrayList;

public class IntroPagerFragmentAdapter extends FragmentStateAdapter {

    private ArrayList<String> titleList;
    private ArrayList<String> descriptionList;
    private ArrayList<Integer> imageList;

    public IntroPagerFragmentAdapter(FragmentActivity fa) {
        super(fa);
    }

    /**
     * Must be called before the pager asks for items, because getItemCount reads titles. The
     * descriptions and images lists need at least as many entries as titles. All three lists are
     * kept by reference.
     */
    public void initParams(ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<Integer> images) {
        this.titleList = titles;
        this.descriptionList = descriptions;
        this.imageList = images;
    }

    public Fragment createFragment(int position) {
        return IntroFragment.getInstance(titleList.get(position), descriptionList.get(position), imageList.get(position));
    }

    public int getItemCount() {
        return titleList.size();
    }

}
