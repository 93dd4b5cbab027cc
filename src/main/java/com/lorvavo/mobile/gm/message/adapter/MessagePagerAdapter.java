/*
 * Serves ready-made fragments to a FragmentPagerAdapter by position. The list is held as given, so
 * its order is the page order, and a null list gives zero pages.
 */
package com.lorvavo.mobile.gm.message.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the message screen, one fragment each, in list order.
 */
public class MessagePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    public MessagePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }
}
