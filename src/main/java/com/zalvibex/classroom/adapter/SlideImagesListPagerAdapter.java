/*
 * Builds one SlideImagePreviewFragment per slide in the constructor, giving each its index and
 * thumbnail URL, and hands them to a ViewPager by position. Each page takes a fifth of the pager
 * width, so five thumbnails fit side by side.
 */
package com.zalvibex.classroom.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.zalvibex.classroom.fragment.SlideImagePreviewFragment;
import com.zalvibex.classroom.model.MaterialSlide;

import java.util.ArrayList;
import java.util.List;

public class SlideImagesListPagerAdapter extends FragmentStatePagerAdapter {

	private List<MaterialSlide> slideList;
	
	private List<Fragment> fragmentList;
	
	public SlideImagesListPagerAdapter(FragmentManager fm, List<MaterialSlide> slide_list) {
		super(fm);
		
		this.slideList = slide_list;
		fragmentList = new ArrayList<Fragment>();
		int listSize = slideList.size();
		for (int i = 0; i< listSize; i++) {
			fragmentList.add(SlideImagePreviewFragment.newInstance(i, 
					slideList.get(i).getThumbUrl()));
		}
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return slideList.size();
	}
	
	@Override
	public int getItemPosition(Object object)
    {
        // POSITION_NONE tells the pager that every page has changed, so notifyDataSetChanged
        // destroys and re-creates all pages instead of keeping the current ones.
        return PagerAdapter.POSITION_NONE;
    }
	
	@Override
	public float getPageWidth(int position) {
	    return(0.2f);
	}
}
