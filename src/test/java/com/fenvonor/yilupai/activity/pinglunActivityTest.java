/*
 * Opens the comments screen for the photo id passed as img_id and waits for the flipper child that
 * each outcome shows: 1 for the comment list, 2 for no comments, and 3 for a failure text with a
 * retry button.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

import siteserver.SiteServer;

public class pinglunActivityTest extends SiteTestBase {

	private static ViewFlipper open(String photoId, int child) {
		pinglunActivity a = Robolectric.buildActivity(pinglunActivity.class,
				new Intent().putExtra("img_id", photoId)).setup().get();
		ViewFlipper flipper = a.findViewById(R.id.vf_pinglun);
		waitFor(() -> flipper.getDisplayedChild() == child);
		return flipper;
	}

	private static CharSequence text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText();
	}

	@Test
	public void commentsShowAuthorTextDateAndAvatar() {
		ListView list = open("23", 1).findViewById(R.id.list_pinglun);
		assertEquals(2, list.getAdapter().getCount());
		// getView with no recycled row builds the row straight from the adapter, without waiting
		// for the list to lay one out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("liuyang", text(row, R.id.txt_name));
		assertEquals("看起来很好吃！", text(row, R.id.txt_body));
		assertEquals("2012-05-01 10:20:30", text(row, R.id.txt_date));
		waitFor(() -> loaded(row.findViewById(R.id.img_touxiang)));
	}

	@Test
	public void photoWithoutCommentsSaysSo() {
		// Photo 1 has no comments; reaching child 2 within the wait is the whole check.
		open("1", 2);
	}

	@Test
	public void failureOffersRetryThatLoadsOnceServerIsBack() throws Exception {
		site.stop();
		ViewFlipper flipper = open("23", 3);
		assertEquals("网络忙！", text(flipper, R.id.text));
		// Restarted on the same port, so the retry reaches the server and the list appears.
		site = SiteServer.start(port(), DATA);
		flipper.findViewById(R.id.RetryButton).performClick();
		waitFor(() -> flipper.getDisplayedChild() == 1);
	}
}
