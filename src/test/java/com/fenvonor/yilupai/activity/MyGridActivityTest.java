/*
 * Exercises one user's album list: cells with name, photo count and cover, and a tap that hands
 * the album to ImageGridActivity. It also covers a list arriving late across recreation, and the
 * failure toasts. The user id and name travel in the intent, and the name becomes the screen
 * title.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyGridActivityTest extends SiteTestBase {

	private static MyGridActivity open(String userId) {
		return Robolectric.buildActivity(MyGridActivity.class, new Intent()
				.putExtra("UserID", userId).putExtra("UserName", "linxiao")).setup().get();
	}

	private static GridView albums() {
		MyGridActivity a = open("1");
		waitFor(() -> a.findViewById(R.id.gridview) != null);
		GridView grid = a.findViewById(R.id.gridview);
		// The test user has exactly 3 albums, so the wait ends once all of them are laid out.
		waitFor(() -> grid.getChildCount() == 3);
		return grid;
	}

	private static CharSequence text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText();
	}

	@Test
	public void albumsShowNameCountAndCover() {
		GridView grid = albums();
		assertEquals("linxiao", text((View) grid.getParent(), R.id.txt_title));
		// A count of zero shows a no-photos label instead of a number.
		String[][] expected = { { "旅行", "20张照片" }, { "家人", "没有照片" }, { "美食", "3张照片" } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], text(grid.getChildAt(i), R.id.txt_gallery_name));
			assertEquals(expected[i][1], text(grid.getChildAt(i), R.id.txt_gallery_num));
		}
		// Only the third cell's cover is awaited.
		waitFor(() -> loaded(grid.getChildAt(2).findViewById(R.id.image_gallery)));
	}

	@Test
	public void tappedAlbumShowsItsPhotosThatOpenTheDetail() {
		GridView grid = albums();
		// Tapping position 2 starts an intent carrying that album's name as CategoryName.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent album = shadowOf((MyGridActivity) grid.getContext()).getNextStartedActivity();
		assertEquals("美食", album.getStringExtra("CategoryName"));

		// That same intent opens ImageGridActivity, which then lists the album's 3 photos instead
		// of the feed. The arrays are read right after setup with no wait.
		ImageGridActivity a = Robolectric.buildActivity(ImageGridActivity.class, album).setup()
				.get();
		GridView photos = a.findViewById(R.id.gridView);
		assertEquals("美食", text((View) photos.getParent(), R.id.txt_title));
		assertEquals(3, ImageGridActivity.imageUrls.length);
		// Album entries hold unlabelled text pairs, unlike the feed's labelled author and title.
		assertEquals("片儿川", ImageGridActivity.imageTxt[1][0]);
		assertEquals("一路拍，记录生活点滴...", ImageGridActivity.imageTxt[1][1]);
		assertEquals(a.getString(R.string.web_url)
				+ "Services/Photo/Picture.ashx?threadID=22&ImageType=4",
				ImageGridActivity.imageUrls[1]);
		waitFor(() -> photos.getChildCount() > 0
				&& loaded((ImageView) photos.getChildAt(photos.getChildCount() - 1)));

		int last = photos.getCount() - 1;
		// A null view is enough for performItemClick; the detail intent carries the tapped
		// position, 2, as extra_image.
		photos.performItemClick(null, last, photos.getItemIdAtPosition(last));
		assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("extra_image", -1));
	}

	@Test
	public void albumsArrivingAfterTheScreenIsRotatedOrLeftDoNoHarm() {
		// Held tasks let the album list arrive at chosen lifecycle points, as in the feed's
		// rotation test.
		List<Runnable> held = holdTasks();
		ActivityController<MyGridActivity> c = Robolectric.buildActivity(MyGridActivity.class,
				new Intent().putExtra("UserID", "1").putExtra("UserName", "linxiao")).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		c.recreate(); // while the albums load
		// Recreating while the albums load must dismiss the loading dialog.
		assertFalse(loading.isShowing());
		runHeld(held);
		c.recreate(); // with the albums shown, then left before they arrive again
		c.pause().saveInstanceState(new Bundle()).stop();
		runHeld(held);
		c.restart().resume();
		// The list was delivered while the screen was stopped, yet after resume the grid shows all
		// 3 albums with no further held work run.
		assertEquals(3, ((GridView) c.get().findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void userWithoutAlbumsOrServerDownGetsToast() {
		// User 5 has no albums, which gives a load-failure toast; a stopped server gives a
		// separate network toast.
		open("5");
		waitFor(() -> "加载失败！".equals(ShadowToast.getTextOfLatestToast()));
		site.stop();
		open("1");
		waitFor(() -> "网络不给力啊！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
