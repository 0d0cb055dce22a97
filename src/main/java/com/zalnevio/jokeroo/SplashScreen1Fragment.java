/*
 * Plays a looping intro animation on a splash page: once the fragment resumes, a self-rescheduling
 * Runnable restarts the sequence every 4000 ms until onPause removes it. Each run scales in four
 * circle-and-photo pairs and a button with start offsets growing in steps of 100 ms, then slides a
 * finger image in at 500 ms. When that slide ends, an effect image fades and is hidden again.
 */
package com.zalnevio.jokeroo;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

public class SplashScreen1Fragment extends SherlockFragment {

	private ImageView sc2Circle1;
	private ImageView sc2Photo1;
	private ImageView sc2Circl23;
	private ImageView sc2Photo2;
	private ImageView sc2Circl22;
	private ImageView sc2Photo3;
	private ImageView sc2Circl21;
	private ImageView sc2Photo4;
	private ImageView sc2Btn;
	private ImageView sr2Finger;
	
	private ImageView sc2Effect;
	
	/**
	 * Created in onResume, so onPause relies on onResume having run first.
	 */
	Handler mHandler;
	
	/**
	 * Each run starts the sequence and queues itself on mHandler again 4000 ms later, so the loop
	 * continues until its callbacks are removed.
	 */
	Runnable mAnimationRunner = new Runnable()
	{
		@Override
		public void run() {
			startAnimation();
			mHandler.postDelayed(mAnimationRunner, 4000);
		}
	};
	
	public static final String ARG_OBJECT = "object";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.splash_screen1, container, false);
		
		sc2Circle1 = (ImageView)rootView.findViewById(R.id.sc2Circle1);
		sc2Photo1 = (ImageView)rootView.findViewById(R.id.sc2Photo1);
		sc2Circl23 = (ImageView)rootView.findViewById(R.id.sc2Circl23);
		sc2Photo2 = (ImageView)rootView.findViewById(R.id.sc2Photo2);
		sc2Circl22 = (ImageView)rootView.findViewById(R.id.sc2Circl22);
		sc2Photo3 = (ImageView)rootView.findViewById(R.id.sc2Photo3);
		sc2Circl21 = (ImageView)rootView.findViewById(R.id.sc2Circl21);
		sc2Photo4 = (ImageView)rootView.findViewById(R.id.sc2Photo4);
		sc2Btn = (ImageView)rootView.findViewById(R.id.sc2Btn);
		sr2Finger = (ImageView)rootView.findViewById(R.id.sr2Finger);
		
		sc2Effect = (ImageView)rootView.findViewById(R.id.sc2Effect);
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		startAnimation();  
		
		// repeat the animation through a runnable
		mHandler = new Handler();
		// Starts the first cycle; every later repeat is queued by the runnable itself.
		mAnimationRunner.run();
	}

	// stop the runnable and the repeating animation on pause
	@Override
	public void onPause()
	{
		super.onPause();
		// Removes the pending repeat so no new cycle is scheduled while paused; the next onResume
		// starts a fresh loop with a new Handler.
		mHandler.removeCallbacks(mAnimationRunner);
	}
	
	private void startAnimation()
	{
		// Each circle and its photo share one Animation instance, so both views scale in step.
		Animation animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_scale);
		sc2Circle1.setVisibility(View.VISIBLE);
		sc2Circle1.startAnimation(animScale);
		sc2Photo1.setVisibility(View.VISIBLE);
		sc2Photo1.startAnimation(animScale);
		
		Animation animScale1 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_scale);
		// Offsets stagger the pairs at 0, 100, 200 and 300 ms, followed by the button at 400 ms.
		animScale1.setStartOffset(100);
		sc2Circl23.setVisibility(View.VISIBLE);
		sc2Circl23.startAnimation(animScale1);
		sc2Photo2.setVisibility(View.VISIBLE);
		sc2Photo2.startAnimation(animScale1);
		
		Animation animScale2 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_scale);
		animScale2.setStartOffset(200);
		sc2Circl22.setVisibility(View.VISIBLE);
		sc2Circl22.startAnimation(animScale2);
		sc2Photo3.setVisibility(View.VISIBLE);
		sc2Photo3.startAnimation(animScale2);
		
		Animation animScale3 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_scale);
		animScale3.setStartOffset(300);
		sc2Circl21.setVisibility(View.VISIBLE);
		sc2Circl21.startAnimation(animScale3);
		sc2Photo4.setVisibility(View.VISIBLE);
		sc2Photo4.startAnimation(animScale3);
		
		Animation animScale4 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_scale);
		animScale4.setStartOffset(400);
		sc2Btn.setVisibility(View.VISIBLE);
		sc2Btn.startAnimation(animScale4);
		
		// The finger slides in after all the scaling has begun, at a 500 ms offset.
		Animation animTranslate = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_translate);
		animTranslate.setStartOffset(500);
		sr2Finger.setVisibility(View.VISIBLE);
		sr2Finger.startAnimation(animTranslate);
		
		// The effect fade is chained to the end of the finger slide rather than given its own
		// offset.
		animTranslate.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Animation animAlpha = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_alpha);
				sc2Effect.setVisibility(View.VISIBLE);
				sc2Effect.startAnimation(animAlpha);
				
				animAlpha.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Hiding the effect once it has faded means each new cycle starts with it
						// invisible until the finger slide ends again.
						sc2Effect.setVisibility(View.GONE);
					}
				});
			}
		});
	}
}
