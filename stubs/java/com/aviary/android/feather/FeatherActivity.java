/*
 * Stand-in for the photo-editor SDK's editor screen (the SDK is not served; a whole editor is not
 * rebuilt here). It makes no edit: it writes the picture, scaled to "max-image-size", to "output",
 * records the session and one (empty) action for the hi-res replay, and returns RESULT_OK.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.aviary.android.feather.library.providers.FeatherContentProvider.ActionsDbColumns;
import com.aviary.android.feather.library.providers.FeatherContentProvider.SessionsDbColumns;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Uri source = in.getData();
		Uri output = in.getParcelableExtra("output");
		int maxSize = in.getIntExtra("max-image-size", 1024);
		Bitmap bitmap = DecodeUtils.decode(this, source, maxSize, maxSize,
				new ImageLoader.ImageSizes());
		if (bitmap == null || !write(bitmap, output, in)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		String session = in.getStringExtra("output-hires-session-id");
		if (session != null) {
			ContentValues values = new ContentValues();
			values.put(SessionsDbColumns.SESSION, session);
			values.put(SessionsDbColumns.FILE_NAME, source.toString());
			getContentResolver().insert(SessionsDbColumns.getContentUri(session), values);
			values = new ContentValues();
			values.put(ActionsDbColumns.ACTIONS, "");
			getContentResolver().insert(ActionsDbColumns.getContentUri(session), values);
		}
		setResult(RESULT_OK, new Intent().setData(output));
		finish();
	}

	private boolean write(Bitmap bitmap, Uri output, Intent in) {
		try {
			OutputStream out = new FileOutputStream(output.getPath());
			try {
				return bitmap.compress(
						Bitmap.CompressFormat.valueOf(in.getStringExtra("output-format")),
						in.getIntExtra("output-quality", 90), out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
