/*
 * Host part: the device's media store for MediaStore.Images.Media.getBitmap, which the upload
 * reads the shown photo with. On a device it decodes the content behind the URI; Robolectric's own
 * shadow returns a blank 100x100 bitmap instead. Registered for every run in robolectric.properties.
 */
package com.fenvonor.yilupai.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
		InputStream in = cr.openInputStream(url);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
