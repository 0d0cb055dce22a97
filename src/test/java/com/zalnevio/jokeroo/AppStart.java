/*
 * Robolectric run used as a start command: it builds the home screen against a freshly started
 * StandInServer and waits until the media grid's adapter holds at least one item. It then prints
 * every visible non-empty text on the screen and saves the drawn window as a PNG. Native graphics
 * mode is what makes drawing the view produce real pixels for that file.
 */
package com.zalnevio.jokeroo;

import java.io.File;
import java.io.FileOutputStream;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The start command (README): launches the launcher activity against the stand-in server, prints
 * the texts the home screen shows and writes target/home.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppTestSupport.startServer();
		final HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
		AppTestSupport.waitFor("the latest items", () -> {
			GridView grid = ((PullToRefreshGridView) home.findViewById(R.id.mediaGridView)).getRefreshableView();
			return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
		});
		// Gives background work started after the grid filled time to finish, and idle then runs
		// the results it posted, before the texts and screenshot are taken.
		Thread.sleep(1000);
		AppTestSupport.idle();
		View root = home.getWindow().getDecorView();
		System.out.println("== Home screen texts ==");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; the target directory must already
		// exist, or FileOutputStream throws.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not visible ends the walk for its whole subtree, so texts inside hidden
		// containers are skipped; children are visited depth-first in order.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
