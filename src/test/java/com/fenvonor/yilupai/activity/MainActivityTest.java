/*
 * Checks where each of the four main-screen buttons leads by reading the intent each click starts.
 * No site server is needed, so the test uses the plain Robolectric runner rather than
 * SiteTestBase.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void fourButtonsOpenTheirScreens() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// Written after setup, so the albums button must read the user id and name at click time
		// to copy them into its intent.
		a.getSharedPreferences("userInfo", 0).edit().putString("UserID", "1")
				.putString("UserName", "linxiao").commit();

		Intent feed = click(a, R.id.btn_ssp, ImageGridActivity.class);
		// No extras, unlike the intent a tapped album hands to the same screen.
		assertNull(feed.getExtras());
		assertEquals("take", click(a, R.id.btn_takephoto, UpPhotoActivity.class)
				.getStringExtra("what"));
		assertEquals("choice", click(a, R.id.btn_upphoto, UpPhotoActivity.class)
				.getStringExtra("what"));
		Intent albums = click(a, R.id.btn_myphoto, MyGridActivity.class);
		assertEquals("1", albums.getStringExtra("UserID"));
		assertEquals("linxiao", albums.getStringExtra("UserName"));
	}

	/**
	 * Pops the next started intent, checks its target class and returns the intent so the caller
	 * can check its extras.
	 */
	private static Intent click(MainActivity a, int id, Class<?> screen) {
		a.findViewById(id).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}
}
