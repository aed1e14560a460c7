/*
 * Drives the photo feed screen against the site server. It waits for the first page to fill the
 * grid, then checks the parallel static arrays that ImageGridActivity keeps for full-size URLs,
 * thumbnail URLs and text pairs. Scrolling to the bottom makes the activity fetch further pages.
 * The arrays are static, so their contents outlive a recreated activity, and the rotation test
 * reads them after several lifecycle moves. Cache clearing is checked through directories under
 * the cache directory, and an empty site through a toast and a fragment that is never added.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvonor.yilupai.util.ImageCache;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import siteserver.SiteServer;

public class ImageGridActivityTest extends SiteTestBase {

	/**
	 * Two waits are needed: the grid view can be looked up only once it exists, and then its
	 * adapter must lay out at least one cell.
	 */
	static GridView showFeed() {
		ImageGridActivity a = Robolectric.setupActivity(ImageGridActivity.class);
		waitFor(() -> a.findViewById(R.id.gridView) != null);
		GridView grid = a.findViewById(R.id.gridView);
		waitFor(() -> grid.getChildCount() > 0);
		return grid;
	}

	/** Scrolls to the last cell and lets the grid settle there. */
	static void scrollToBottom(GridView grid) {
		grid.setSelection(grid.getCount() - 1);
		// Selecting the last cell never reports a scroll state, so after it is visible the idle
		// event is handed by hand to the listener held in the grid's private mOnScrollListener
		// field; page loading in the following tests starts from that event.
		waitFor(() -> grid.getLastVisiblePosition() == grid.getCount() - 1);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(grid, "mOnScrollListener"))
				.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void feedShowsFirstPageOfThumbnails() {
		GridView grid = showFeed();
		String web = grid.getContext().getString(R.string.web_url);
		// A first page holds 20 entries; the full-size and thumbnail URLs for one threadID differ
		// only in ImageType, 4 against 3.
		assertEquals(20, ImageGridActivity.imageUrls.length);
		assertEquals(web + "Services/Photo/Picture.ashx?threadID=23&ImageType=4",
				ImageGridActivity.imageUrls[0]);
		assertEquals(web + "Services/Photo/Picture.ashx?threadID=23&ImageType=3",
				ImageGridActivity.imageThumbUrls[0]);
		// Each imageTxt entry is a pair, index 0 the labelled author and index 1 the labelled
		// title.
		assertEquals("作者：小林", ImageGridActivity.imageTxt[0][0]);
		assertEquals("标题：东坡肉", ImageGridActivity.imageTxt[0][1]);
		assertEquals("随手拍", ((TextView) ((View) grid.getParent()).findViewById(R.id.txt_title))
				.getText());
		// Passes only once the last laid-out cell shows a decoded picture rather than the loading
		// one.
		waitFor(() -> loaded((ImageView) grid.getChildAt(grid.getChildCount() - 1)));
	}

	@Test
	public void scrollingToTheBottomAppendsTheNextPage() {
		GridView grid = showFeed();
		String first = ImageGridActivity.imageUrls[0];
		scrollToBottom(grid);
		// Page 2 adds 3 entries, making 23; the unchanged first URL shows the page is appended
		// rather than swapped in, and all three arrays stay the same length.
		waitFor(() -> ImageGridActivity.imageUrls.length == 23);
		assertEquals(first, ImageGridActivity.imageUrls[0]);
		assertTrue(ImageGridActivity.imageUrls[22].contains("threadID=1&"));
		assertEquals("标题：西湖", ImageGridActivity.imageTxt[22][1]);
		assertEquals("来自一路拍影像社区", ImageGridActivity.imageTxt[21][1]);
		assertEquals(23, ImageGridActivity.imageThumbUrls.length);
	}

	@Test
	public void pastTheLastPageNoMoreIsLoaded() {
		GridView grid = showFeed();
		scrollToBottom(grid);
		waitFor(() -> ImageGridActivity.imageUrls.length == 23);
		scrollToBottom(grid);
		// A second scroll past the 23rd entry gets the no-more-photos toast instead of another
		// page.
		waitFor(() -> "sorry!没有照片了...".equals(ShadowToast.getTextOfLatestToast()));
		View more = ((View) grid.getParent()).findViewById(R.id.pro_load_more);
		// A third scroll must not start a load either, so the load-more progress view stays
		// invisible.
		scrollToBottom(grid);
		assertEquals(View.INVISIBLE, more.getVisibility());
	}

	@Test
	public void clearCacheMenuEmptiesEveryImageCache() throws Exception {
		// Loads run in place here, so that none is still writing to a cache when it is cleared.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GridView grid = showFeed();
		waitFor(() -> loaded((ImageView) grid.getChildAt(grid.getChildCount() - 1)));
		ImageGridActivity a = (ImageGridActivity) grid.getContext();
		String thumb = ImageGridActivity.imageThumbUrls[0];
		// Built with the same "thumbs" params, this cache is expected to be the one the grid
		// filled, since the wait below finds the first thumbnail in its memory.
		ImageCache thumbs = ImageCache.findOrCreateCache(a, new ImageCache.ImageCacheParams("thumbs"));
		waitFor(() -> thumbs.getBitmapFromMemCache(thumb) != null);
		// The images and head directories get a file each, so the later check proves that clearing
		// empties them and not merely that they were empty.
		for (String dir : new String[] { "images", "head" }) {
			new File(a.getCacheDir(), dir).mkdirs();
			new File(a.getCacheDir(), dir + "/cache_x").createNewFile();
		}
		// http and thumbs already hold entries written by the feed's loads.
		assertTrue(new File(a.getCacheDir(), "http").list().length > 0);
		assertTrue(new File(a.getCacheDir(), "thumbs").list().length > 0);

		// The checks follow with no wait, so the click must finish clearing the four directories
		// and the memory cache before it returns.
		shadowOf(a).clickMenuItem(R.id.clear_cache);
		for (String dir : new String[] { "thumbs", "http", "images", "head" }) {
			assertEquals(dir, 0, new File(a.getCacheDir(), dir).list().length);
		}
		assertNull(thumbs.getBitmapFromMemCache(thumb));
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pagesArrivingAfterTheFeedIsRotatedOrLeftDoNoHarm() {
		// Every background task is held from here on, so each page arrives only when runHeld is
		// called, at a chosen point in the lifecycle.
		List<Runnable> held = holdTasks();
		ActivityController<ImageGridActivity> c = Robolectric.buildActivity(ImageGridActivity.class)
				.setup();
		// The dialog shown while page 1 loads; recreating must dismiss it rather than leave it
		// showing.
		Dialog loading = ShadowDialog.getLatestDialog();
		c.recreate(); // while page 1 loads
		assertFalse(loading.isShowing());
		// Page 1 arrives into the recreated activity.
		runHeld(held);
		c.recreate(); // with the grid shown, then left before page 1 arrives
		c.pause().saveInstanceState(new Bundle()).stop();
		// Delivered while the activity is stopped, after its state was saved.
		runHeld(held);
		c.restart().resume();
		runHeld(held);
		GridView grid = c.get().findViewById(R.id.gridView);
		// After three deliveries across these moves, the arrays hold exactly one first page.
		assertEquals(20, ImageGridActivity.imageUrls.length);

		scrollToBottom(grid); // and left while page 2 loads
		c.pause().stop().destroy();
		// Page 2 arrives after destroy and must not be appended, so the count stays at 20.
		runHeld(held);
		assertEquals(20, ImageGridActivity.imageUrls.length);
	}

	@Test
	public void emptySiteSaysSo() throws Exception {
		// The site is restarted on the same port with an empty temporary data file, so the feed
		// request finds no photos.
		site.stop();
		site = SiteServer.start(port(), Files.createTempFile("empty", ".txt"));
		ImageGridActivity a = Robolectric.setupActivity(ImageGridActivity.class);
		waitFor(() -> "sorry!没有照片...".equals(ShadowToast.getTextOfLatestToast()));
		// With nothing to show, the grid fragment under ImageGridActivity.TAG is never added.
		assertNull(a.getSupportFragmentManager().findFragmentByTag(ImageGridActivity.TAG));
	}
}
