/*
 * Splits courses into pages of four, each shown by a MainCourseLmListFragment. Two half-width
 * pages are visible side by side in the pager.
 */
package com.zalvibex.classroom.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.AbsListView;

import com.zalvibex.classroom.fragment.MainCourseLmListFragment;
import com.zalvibex.classroom.model.CourseLM;

import java.util.ArrayList;
import java.util.List;

public class CourseLmListPagerAdapter extends FragmentStatePagerAdapter {

    private List<CourseLM> courseLmList;

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public CourseLmListPagerAdapter(FragmentManager fm, List<CourseLM> course_list, int total_pages) {
        super(fm);
        courseLmList = course_list;

        // Nothing is built for a null or empty list or a page count below 1. Earlier pages hold
        // four items each and the last holds the rest: 6 courses over 2 pages give [0,4) and
        // [4,6). A page count that doesn't fit the size makes subList throw.
        if ((null != courseLmList) && (0 < courseLmList.size()) && (0 < total_pages)) {
            for (int i = 0; i < total_pages - 1; i++)
                fragmentList.add(MainCourseLmListFragment.newInstance(new ArrayList(courseLmList.subList(i * 4,
                                i * 4 + 4))));

            if (1 <= total_pages)
                fragmentList.add(MainCourseLmListFragment.newInstance(new ArrayList(courseLmList.subList(
                                (total_pages - 1) * 4, courseLmList.size()))));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public float getPageWidth(int position) {
        return (0.5f);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    /**
     * Requires the page's fragment view to exist and to be an AbsListView; its checked items are
     * cleared.
     */
    public void clear(int index) {
        ((AbsListView) fragmentList.get(index).getView()).clearChoices();
    }
}
