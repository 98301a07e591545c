/*
 * Checks the handoff by reading the intent LaunchActivity started and building MainActivity from
 * that same intent. It then runs the main looper until idle, so queued work has filled the screen
 * before it is read. It asserts the title string, four bottom-navigation entries and a Songs row,
 * then draws the decor view into a bitmap.
 */
package com.beltator.englishsongswithlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.beltator.englishsongswithlyrics.activities.LaunchActivity;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.activities.Ui;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start, as the README's start command runs it: LaunchActivity hands on to MainActivity, whose
 * first screen is printed as text and written as a PNG screenshot (system property "screenshot").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
	@Test
	public void launchOpensHomeWithCategories() throws Exception
	{
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		View root = main.getWindow().getDecorView();
		List<String> texts = Ui.texts(root);
		System.out.println("Screen texts: " + texts);

		assertEquals(main.getString(R.string.app_display_name), main.tvTitle.getText().toString());
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		assertEquals(4, navigation.getMenu().size());
		assertTrue(texts.contains("Songs"));

		// A view that has not been laid out can report 0, and Bitmap.createBitmap rejects a 0
		// size, so 480 x 800 is used instead.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory and its folder must already exist, or
		// FileOutputStream throws.
		String file = System.getProperty("screenshot", "target/home-screen.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality of 100 changes nothing.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
