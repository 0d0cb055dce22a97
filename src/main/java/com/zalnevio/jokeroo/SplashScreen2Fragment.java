/*
 * Loops a chained reveal animation on a splash page: after resume, a self-rescheduling Runnable
 * restarts it every 4000 ms until onPause removes the callback. Each cycle hides the price image,
 * green stripe and price text, then scales the photo in. Each later view appears only when the
 * previous animation ends: price image, then stripe, then the text fading in.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class SplashScreen2Fragment extends SherlockFragment {
	private ImageView sc3PhotoImageView;
	private ImageView priceImageView;
	private RelativeLayout greenStripeLayout;
	private TextView setPriceTextView;
	
	/**
	 * Created in onResume and used by onPause to cancel the loop, so the two must run in that
	 * order.
	 */
	Handler mHandler;
    
	Runnable mAnimationRunner = new Runnable()
	{
		@Override
		public void run() {
			startAnimation();
			// Requeues itself 4000 ms later, so the cycle repeats until onPause removes it.
			mHandler.postDelayed(mAnimationRunner, 4000);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.splash_screen2, container, false);
		
		sc3PhotoImageView = (ImageView)rootView.findViewById(R.id.sc3PhotoImageView);
		priceImageView = (ImageView)rootView.findViewById(R.id.priceImageView);
		greenStripeLayout = (RelativeLayout)rootView.findViewById(R.id.greenStripeLayout);
		setPriceTextView = (TextView)rootView.findViewById(R.id.setPriceTextView);
		
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		startAnimation();  
		
		// repeat the animation through a runnable every 4 seconds
		mHandler = new Handler();
		mAnimationRunner.run();
	}
	
	// stop the runnable and the repeating animation on pause
	@Override
	public void onPause()
	{
		super.onPause();
		// Drops the pending repeat so no new cycle starts while the fragment is paused.
		mHandler.removeCallbacks(mAnimationRunner);
	}
	
	private void startAnimation()
	{
		// Hiding the three later views first lets every cycle reveal them again step by step
		// instead of starting with them already shown.
		priceImageView.setVisibility(View.GONE);
		greenStripeLayout.setVisibility(View.GONE);
		setPriceTextView.setVisibility(View.GONE);
		Animation animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.splash2_scale);
		sc3PhotoImageView.setVisibility(View.VISIBLE);
		sc3PhotoImageView.startAnimation(animScale);
		
		animScale.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation) {
			
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Each step starts from the previous step's end callback, so the order photo,
				// price, stripe, text holds whatever each animation's duration is.
				Animation animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.splash2_scale1);
				priceImageView.setVisibility(View.VISIBLE);
				priceImageView.startAnimation(animScale);
				
				animScale.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) {
						
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Animation animScale = AnimationUtils.loadAnimation(getActivity(), R.anim.splash2_scale2);
						greenStripeLayout.setVisibility(View.VISIBLE);
						greenStripeLayout.startAnimation(animScale);
						
						animScale.setAnimationListener(new Animation.AnimationListener()
						{

							@Override
							public void onAnimationStart(Animation animation) {
								
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The last step reuses the fade from the first splash page and has
								// no listener, so the chain ends here until the next scheduled
								// cycle.
								Animation animAlpha = AnimationUtils.loadAnimation(getActivity(), R.anim.splash1_alpha);
								setPriceTextView.setVisibility(View.VISIBLE);
								setPriceTextView.startAnimation(animAlpha);
							}
						});
					}
				});
			}
		});
	}
}
