/*
 * Supplies a fixed list of fragments to a ViewPager, one page per list entry. The one-argument
 * constructor leaves the list null, which makes the pager empty.
 */
package com.lorvavo.mobile.gm.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.List;

public class SplashPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragmentList;
	private ViewPager viewPager;

	public SplashPagerAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		fragmentList = list;
	}

	public SplashPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Because the body is empty, the base class does not detach pages that leave the pager.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

	}

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}

	@Override
	public Fragment getItem(int position) {
		if (fragmentList == null || fragmentList.size() == 0)
			return null;
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList == null ? 0 : fragmentList.size();
	}

}
