/*
 * Robolectric test that walks from the photo grid to the detail screen and on to comments. It taps
 * the second photo of the feed and checks the index extra. It then starts the detail activity with
 * that intent, checks both text lines and waits for the image to load. Finally it checks that the
 * comment button sends the threadID from that photo's URL.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageDetailActivityTest extends SiteTestBase {

	@Test
	public void tappedPhotoShowsLargeWithItsTextsAndOpensItsComments() {
		GridView grid = ImageGridActivityTest.showFeed();
		// Grid count minus the photo count is the position of the first photo cell; adding 1 picks
		// photo index 1.
		int second = grid.getCount() - ImageGridActivity.imageUrls.length + 1;
		grid.performItemClick(null, second, grid.getItemIdAtPosition(second));
		Intent detail = shadowOf((Activity) grid.getContext()).getNextStartedActivity();
		assertEquals(1, detail.getIntExtra("extra_image", -1));

		ImageDetailActivity a = Robolectric.buildActivity(ImageDetailActivity.class, detail)
				.setup().get();
		assertEquals("作者：小林", ((TextView) a.findViewById(R.id.txt_title)).getText());
		assertEquals("标题：片儿川", ((TextView) a.findViewById(R.id.txt_body)).getText());
		waitFor(() -> loaded(a.findViewById(R.id.imageView)));

		a.findViewById(R.id.btn_pinglun).performClick();
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(pinglunActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("22", comments.getStringExtra("img_id"));
	}
}
