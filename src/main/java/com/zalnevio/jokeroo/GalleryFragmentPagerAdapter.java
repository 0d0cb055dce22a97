/*
 * Supplies the gallery pager with numPage pages, each a GalleryGridFragment built from its
 * position index, and titles each tab by position from a fixed list of channel names.
 */
package com.zalnevio.jokeroo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GalleryFragmentPagerAdapter extends FragmentPagerAdapter
{
    private int numPage;
    
    public GalleryFragmentPagerAdapter(FragmentManager fm, int numPage) 
    {
        super(fm);
        // getPageTitle indexes a six-entry array, so numPage must not exceed 6.
        this.numPage = numPage;
    }

    @Override
    public int getCount() 
    {
        return this.numPage;
    }

    @Override
    public Fragment getItem(int position) 
    {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
        return GalleryGridFragment.newInstance(position);
    }
    
    @Override
    public CharSequence getPageTitle(int position) 
    {
        String channelTitle[] = new String[]{"Jokeroo", "MMA Combat", "Be The Cook", "Game Monitor", "My Account", "Clound"};
        
        return channelTitle[position];
    }
}
