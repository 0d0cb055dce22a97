/*
 * Hides the action bar, shows the splash layout and fills its pager with three splash page
 * fragments.
 */
package com.zalnevio.jokeroo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Login splash. The three splash pages swipe in a pager above the login form (LoginFragment),
 * which sets RESULT_OK and finishes this activity once the user is signed in; Skip finishes it
 * with no result.
 */
public class LoginSplashActivity extends SherlockFragmentActivity {

	private ViewPager splashPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.login_splash_activity);

		splashPager = (ViewPager) findViewById(R.id.splashPager);
		splashPager.setAdapter(new SplashPagerAdapter(getSupportFragmentManager()));
	}

	/**
	 * Static, so the adapter holds no reference to the activity.
	 */
	private static class SplashPagerAdapter extends FragmentPagerAdapter
	{
		public SplashPagerAdapter(FragmentManager fm)
		{
			// FragmentPagerAdapter keeps the fragments it creates in this manager and calls
			// getItem only for a position that has no fragment yet.
			super(fm);
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case 0:
					return new SplashScreen1Fragment();
				case 1:
					return new SplashScreen2Fragment();
				// getCount is 3, so only position 2 reaches this branch.
				default:
					return new SplashScreen3Fragment();
			}
		}
	}
}
