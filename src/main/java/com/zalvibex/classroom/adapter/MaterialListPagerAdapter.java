/*
 * Splits classroom materials into pages of four, each shown by a MainMaterialListFragment, with
 * two half-width pages visible at once.
 */
package com.zalvibex.classroom.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalvibex.classroom.fragment.MainMaterialListFragment;
import com.zalvibex.classroom.model.Classroom;

import java.util.ArrayList;
import java.util.List;

public class MaterialListPagerAdapter extends FragmentStatePagerAdapter {

    private List<Classroom> classroomList;

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public MaterialListPagerAdapter(FragmentManager fm, List<Classroom> classroom_list, int total_pages) {
        super(fm);
        classroomList = classroom_list;

        // A null or empty list or a page count below 1 builds no pages. Each page but the last
        // takes four items and the last takes the remainder: 9 materials over 3 pages give [0,4),
        // [4,8), [8,9). subList throws if total_pages doesn't fit the size.
        if ((null != classroomList) && (0 < classroomList.size()) && (0 < total_pages)) {
            for (int i = 0; i < total_pages - 1; i++)
                fragmentList.add(MainMaterialListFragment.newInstance(new ArrayList(classroomList.subList(i * 4,
                                i * 4 + 4))));

            if (1 <= total_pages)
                fragmentList.add(MainMaterialListFragment.newInstance(new ArrayList(classroomList.subList(
                                (total_pages - 1) * 4, classroomList.size()))));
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
        // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged.
        return POSITION_NONE;
    }
}
