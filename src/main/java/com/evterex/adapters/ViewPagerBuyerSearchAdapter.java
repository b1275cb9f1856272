/*
 * Feeds a ViewPager with fragments and tab titles registered in order through addPage, so page n
 * is the nth fragment with the nth title. The fragment instances stay in this list, while
 * FragmentStatePagerAdapter may save and destroy their state as pages go off screen.
 */
package com.evterex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ViewPagerBuyerSearchAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titles;

    public ViewPagerBuyerSearchAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
    }
    
    @Override
    public Fragment getItem(int position){
        return fragments.get(position);
    }

    @Override
    public int getCount(){
        return fragments.size();
    }

    public void addPage(Fragment fragment, String pageTitle){
        // The fragment and its title are appended together so their indexes stay aligned;
        // getPageTitle relies on that.
        fragments.add(fragment);
        titles.add(pageTitle);
    }

    @Override
    public CharSequence getPageTitle(int position){
        return titles.get(position);
    }
}
