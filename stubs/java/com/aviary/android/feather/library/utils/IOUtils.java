/* Stand-in for the photo-editor SDK's I/O helper. */
package com.aviary.android.feather.library.utils;

import android.content.Context;
import android.content.ContentResolver;
import android.net.Uri;

public class IOUtils {
	/** The path of a file Uri, else null. */
	public static String getRealFilePath(Context context, Uri uri) {
		return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : null;
	}
}
