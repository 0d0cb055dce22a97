/*
 * Plays a chained, staged entry animation on the splash screen layout and replays it every four
 * seconds while the fragment is resumed. onCreateView looks up the animated views once. onResume
 * starts the sequence and a Handler loop, and onPause cancels that loop. Each stage starts from
 * the end listener of the stage before it. The banner slides in, then the cash text, then the cash
 * image, then the cash-out panel scales in, and finally three arrows slide with staggered offsets.
 */
package com.zalnevio.jokeroo;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class SplashScreen3Fragment  extends SherlockFragment{
    /**
     * These views are found in onCreateView and used by startAnimation, so the view must be
     * created before any animation runs.
     */
    private RelativeLayout videoApprovedLayout;
    private TextView awardedCashTextView;
    private ImageView cashImageView;
    private RelativeLayout cashOutLayout;
    private ImageView leftArrow;
    private ImageView middleArrow;
    private ImageView rightArrow;
    /**
     * Assigned in onResume and used by onPause and the runner, so both rely on onResume having run
     * first.
     */
    Handler mHandler;
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
    	View rootView = inflater.inflate(R.layout.splash_screen3,container,false);
    	videoApprovedLayout = (RelativeLayout)rootView.findViewById(R.id.videoApprovedLayout);
    	awardedCashTextView = (TextView)rootView.findViewById(R.id.awardedCashTextView);
    	cashImageView = (ImageView)rootView.findViewById(R.id.cashImageView);
    	cashOutLayout = (RelativeLayout)rootView.findViewById(R.id.cashOutLayout);
    	middleArrow = (ImageView)rootView.findViewById(R.id.middleArrow);
    	leftArrow = (ImageView)rootView.findViewById(R.id.leftArrow);
    	rightArrow = (ImageView)rootView.findViewById(R.id.rightArrow);
    	
    	return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        startAnimation();
        // Built on the main thread, so the reposted runner and every view call it makes run on the
        // UI thread.
        mHandler = new Handler();
        // Calling run directly starts the loop at once, and each run then reposts itself.
        mAnimationRunner.run();
    }
    
    @Override public void onPause() {
        super.onPause();
        // Dropping the pending post ends the loop while the fragment is paused, and the next
        // onResume starts a fresh one.
        mHandler.removeCallbacks(mAnimationRunner);
    }
    
    /**
     * Each pass restarts the whole sequence and queues the next pass 4000 ms later, whether or not
     * the previous chain has reached its last stage.
     */
    Runnable mAnimationRunner = new Runnable() {
        @Override
        public void run() {
        	startAnimation();
            mHandler.postDelayed(mAnimationRunner, 4000);
        }
    };
    
	private void startAnimation(){
		// Hides every later-stage view so each one appears only when its own stage begins, and
		// resets the views that the previous pass left visible.
		awardedCashTextView.setVisibility(View.INVISIBLE);
		cashImageView.setVisibility(View.INVISIBLE);
		cashOutLayout.setVisibility(View.INVISIBLE);
		middleArrow.setVisibility(View.INVISIBLE);
		leftArrow.setVisibility(View.INVISIBLE);
		rightArrow.setVisibility(View.INVISIBLE);
		
    	Animation translate = AnimationUtils.loadAnimation(getActivity(), R.anim.splash3_translate);
    	// The banner is the one view not hidden above, and it forms the first stage.
    	videoApprovedLayout.setVisibility(View.VISIBLE);
    	videoApprovedLayout.startAnimation(translate);
    	translate.setAnimationListener(new AnimationListener(){
            @Override
            public void onAnimationStart(Animation anim) {
                //Do nothing.
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
                //Do nothing.
            }

            @Override
            public void onAnimationEnd(Animation anim) {
            	// The second stage starts only when the banner's slide has finished, and
            	// getActivity is read at callback time.
            	Animation t1 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash3_translate1);
            	awardedCashTextView.setVisibility(View.VISIBLE);
            	awardedCashTextView.startAnimation(t1);
            	t1.setAnimationListener(new AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation anim) {
                        //Do nothing.
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                        //Do nothing.
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                    	// The third stage waits for the cash text to finish sliding.
                    	Animation t2 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash3_translate2);
                    	cashImageView.setVisibility(View.VISIBLE);
                    	cashImageView.startAnimation(t2);
                    	t2.setAnimationListener(new AnimationListener(){
                            @Override
                            public void onAnimationStart(Animation anim) {
                                //Do nothing.
                            }

                            @Override
                            public void onAnimationRepeat(Animation anim) {
                                //Do nothing.
                            }

                            @Override
                            public void onAnimationEnd(Animation anim) {
                            	// The fourth stage uses a scale animation instead of a
                            	// translation.
                            	Animation s1 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash3_scale);
                            	cashOutLayout.setVisibility(View.VISIBLE);
                            	cashOutLayout.startAnimation(s1);
                            	s1.setAnimationListener(new AnimationListener(){
                                    @Override
                                    public void onAnimationStart(Animation anim) {
                                        //Do nothing.
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation anim) {
                                        //Do nothing.
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation anim) {
                                    	// Each arrow gets its own Animation loaded from the same
                                    	// resource, because one shared instance would also share a
                                    	// single start offset.
                                    	Animation t3 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash3_translate3);
                                    	middleArrow.setVisibility(View.VISIBLE);
                                    	middleArrow.startAnimation(t3);
                                    	                                    	
                                    	Animation t4 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash3_translate3);
                                    	// The middle arrow starts at once, the left after 100 ms
                                    	// and the right after 200 ms, so the three arrows ripple
                                    	// across.
                                    	t4.setStartOffset(100);
                                    	leftArrow.setVisibility(View.VISIBLE);
                                    	leftArrow.startAnimation(t4);
                                    	
                                    	Animation t5 = AnimationUtils.loadAnimation(getActivity(), R.anim.splash3_translate3);
                                    	t5.setStartOffset(200);
                                    	rightArrow.setVisibility(View.VISIBLE);
                                    	rightArrow.startAnimation(t5);
                                    }
                            	});
                            }
                    	});	
                    }
            	});	
            }
    	});
    }
}
