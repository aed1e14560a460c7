package com.fenvonor.yilupai.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.fenvonor.yilupai.activity.R;
import com.fenvonor.yilupai.activity.SiteTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageWorkerTest extends SiteTestBase {

	@Test
	public void reusedViewNeverGetsItsOldImage() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		ImageFetcher worker = new ImageFetcher(a);
		worker.setImageFadeIn(false);
		worker.setImageCache(new ImageCache(a, "test"));
		String web = a.getString(R.string.web_url);
		String avatar = web + "services/UserAvatar.ashx?UserID=1";
		ImageView warm = new ImageView(a);
		worker.loadImage(avatar, warm);
		waitFor(() -> loaded(warm));

		// The photo's load is still running when the view is reused for the cached avatar.
		ImageView view = new ImageView(a);
		worker.loadImage(web + "Services/Photo/Picture.ashx?threadID=1&ImageType=4", view);
		worker.loadImage(avatar, view);
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}
}
