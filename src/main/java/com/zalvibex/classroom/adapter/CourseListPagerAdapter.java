/*
 * Splits course chapters into pages of four, each shown by its own MainCourseListFragment. A page
 * width of 0.5 puts two pages side by side in the pager.
 */
package com.zalvibex.classroom.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.AbsListView;

import com.zalvibex.classroom.fragment.MainCourseListFragment;
import com.zalvibex.classroom.model.CourseChapter;

import java.util.ArrayList;
import java.util.List;

public class CourseListPagerAdapter extends FragmentStatePagerAdapter {

    private List<CourseChapter> courseChapterList;

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public CourseListPagerAdapter(FragmentManager fm, List<CourseChapter> course_Chapter_list, int total_pages) {
        super(fm);
        courseChapterList = course_Chapter_list;

        // A null or empty list or a page count below 1 leaves zero pages. Pages before the last
        // take exactly four items and the last takes the rest: 10 chapters over 3 pages give
        // [0,4), [4,8), [8,10). total_pages must fit the list size, because subList throws when a
        // bound runs past the end.
        if ((null != courseChapterList) && (0 < courseChapterList.size()) && (0 < total_pages)) {
            for (int i = 0; i < total_pages - 1; i++)
                fragmentList.add(MainCourseListFragment.newInstance(new ArrayList(courseChapterList.subList(i * 4,
                                i * 4 + 4))));

            if (1 <= total_pages)
                fragmentList.add(MainCourseListFragment.newInstance(new ArrayList(courseChapterList.subList(
                                (total_pages - 1) * 4, courseChapterList.size()))));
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
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    /**
     * The page's fragment must already have a view, and that view must be an AbsListView; its
     * checked items are cleared.
     */
    public void clear(int index) {
        ((AbsListView) fragmentList.get(index).getView()).clearChoices();
    }
}
