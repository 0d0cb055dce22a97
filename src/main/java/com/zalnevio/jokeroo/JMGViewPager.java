/*
 * While pagingEnabled is false, touch handling and interception both return false, so swipes
 * neither turn pages nor are taken from child views. setCurrentItem still changes pages.
 */
package com.zalnevio.jokeroo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off, e.g. while the slide menu is shown.
 */
public class JMGViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public JMGViewPager(Context context) {
		super(context);
	}

	public JMGViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pagingEnabled) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (pagingEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}

	/**
	 * Takes effect from the next touch event.
	 */
	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}
}
