/*
 * Supplies ViewPager pages by creating a MediaFragment for each Media in the list. The page count
 * is fixed at construction and must not exceed the list size, because getItem indexes the list
 * directly. Off-screen fragments may be destroyed with their state saved, and getItem is called
 * again when they return.
 */
package com.zalnevio.jokeroo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class MediaListStateAdapter extends FragmentStatePagerAdapter
{
	private List<Media> mediaList;
	private int pageNum;

	public MediaListStateAdapter(FragmentManager fm, List<Media> list, int pageNum)
	{
		super(fm);

		mediaList = list;
		this.pageNum = pageNum;
	}

	@Override
	public Fragment getItem(int position)
	{
		
		return MediaFragment.newInstance(mediaList.get(position));
	}

	@Override
	public int getCount()
	{
		return pageNum;
	}

	

}
