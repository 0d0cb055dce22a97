/*
 * Replaces SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, Jeremy Feinstein's side menu library),
 * which no registry here serves: a small working replacement with only the members the app calls.
 * attachToActivity(SLIDING_WINDOW) moves the window's content, action bar included, into it;
 * setMenu inflates the menu behind the content; showMenu slides the content aside, leaving the
 * behind offset of it in view, and shows the menu; showContent slides it back. A tap on the content
 * beside the open menu, or a swipe to the left, closes the menu; a swipe to the right opens it (from
 * anywhere with TOUCHMODE_FULLSCREEN, from the left edge with TOUCHMODE_MARGIN).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The whole window slides, action bar included. */
	public static final int SLIDING_WINDOW = 0;

	/** The menu lies on the left. */
	public static final int LEFT = 0;

	/** A swipe opens the menu only when it starts at the left edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int SLIDE_DURATION_MS = 250;
	private static final int MARGIN_THRESHOLD_DP = 48;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;
	private final int mMarginThreshold;

	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private float mBehindScrollScale = 0.33f;

	private boolean mMenuShowing = false;
	// 0 when the content covers the menu, 1 when the menu is fully open
	private float mPercentOpen = 0;
	private ValueAnimator mSlide;

	private float mDownX;
	private float mDownY;
	private boolean mClosingTap;

	public SlidingMenu(Context context) {
		super(context);

		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginThreshold = (int) (MARGIN_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setMode(int mode) {
		if (mode != LEFT)
			throw new IllegalStateException("SlidingMenu mode must be LEFT");
	}

	public void setTouchModeAbove(int mode) {
		if (mode != TOUCHMODE_MARGIN && mode != TOUCHMODE_FULLSCREEN)
			throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_MARGIN or TOUCHMODE_FULLSCREEN");
		mTouchMode = mode;
	}

	public void setShadowWidth(int pixels) {
		mShadowWidth = pixels;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * @param i the width in pixels of the content left in view when the menu is open
	 */
	public void setBehindOffset(int i) {
		LayoutParams params = (LayoutParams) mBehind.getLayoutParams();
		params.rightMargin = i;
		mBehind.setLayoutParams(params);
	}

	/**
	 * @param f how dark the menu is at the start of opening, 0 (no fade) to 1 (black)
	 */
	public void setFadeDegree(float f) {
		if (f > 1.0f || f < 0.0f)
			throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
		mFadeDegree = f;
	}

	/**
	 * @param f how far the menu moves along with the content: 0 keeps it still, 1 moves it as far
	 */
	public void setBehindScrollScale(float f) {
		if (f < 0 || f > 1)
			throw new IllegalStateException("ScrollScale must be between 0 and 1");
		mBehindScrollScale = f;
		setPercentOpen(mPercentOpen);
	}

	/**
	 * Moves the activity's window content (the decor view's child, action bar included) into this
	 * view, and puts this view in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (slideStyle != SLIDING_WINDOW)
			throw new IllegalArgumentException("slideStyle must be SLIDING_WINDOW");
		if (getParent() != null)
			throw new IllegalStateException("This SlidingMenu appears to already be attached");

		// The window's background is drawn by the decor, behind the menu: the content takes it
		// over so that it covers the menu.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
		decorChild.setBackgroundResource(background);
		decor.removeView(decorChild);
		decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mAbove.addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(res, mBehind, true);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		slideTo(1);
	}

	public void showContent() {
		mMenuShowing = false;
		slideTo(0);
	}

	private void slideTo(float target) {
		if (mSlide != null)
			mSlide.cancel();

		mSlide = ValueAnimator.ofFloat(mPercentOpen, target);
		mSlide.setDuration(SLIDE_DURATION_MS);
		mSlide.setInterpolator(new DecelerateInterpolator());
		mSlide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPercentOpen((Float) animation.getAnimatedValue());
			}
		});
		mSlide.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Also runs when a slide is cancelled by the next one: the menu is hidden only if
				// the content is to stay over it.
				if (!mMenuShowing)
					mBehind.setVisibility(View.INVISIBLE);
			}
		});
		mSlide.start();
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - ((LayoutParams) mBehind.getLayoutParams()).rightMargin);
	}

	private void setPercentOpen(float percentOpen) {
		mPercentOpen = percentOpen;
		int menuWidth = getMenuWidth();
		mAbove.setTranslationX(percentOpen * menuWidth);
		mBehind.setTranslationX(-(1 - percentOpen) * menuWidth * mBehindScrollScale);
		invalidate();
	}

	private float getContentLeft() {
		return mAbove.getLeft() + mAbove.getTranslationX();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The slide distance depends on the width
		setPercentOpen(mPercentOpen);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);

		if (mPercentOpen > 0) {
			if (child == mBehind && mFadeDegree > 0) {
				// Darkens the menu while it is partly covered
				mFadePaint.setColor(Color.argb((int) (mFadeDegree * 255 * (1 - mPercentOpen)), 0, 0, 0));
				canvas.drawRect(0, 0, getContentLeft(), getHeight(), mFadePaint);
			} else if (child == mAbove && mShadowDrawable != null && mShadowWidth > 0) {
				// The content's shadow, cast on the menu along its left edge
				int left = (int) getContentLeft();
				mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
		return more;
	}

	/**
	 * Opens the menu on a swipe to the right, closes it on a swipe to the left.
	 * @return whether the swipe opened or closed the menu
	 */
	private boolean swipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY))
			return false;

		if (!mMenuShowing && dx > 0 && (mTouchMode == TOUCHMODE_FULLSCREEN || mDownX <= mMarginThreshold)) {
			mClosingTap = false;
			showMenu();
			return true;
		}
		if (mMenuShowing && dx < 0) {
			mClosingTap = false;
			showContent();
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// The content beside the open menu takes no touches: a tap there closes the menu
			mClosingTap = mMenuShowing && mDownX >= getContentLeft();
			return mClosingTap;
		case MotionEvent.ACTION_MOVE:
			return swipe(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			swipe(ev);
			break;
		case MotionEvent.ACTION_UP:
			if (mClosingTap && mMenuShowing)
				showContent();
			mClosingTap = false;
			break;
		}
		return true;
	}
}
