/* Stand-in for the photo-editor SDK's EXIF helper: it hands on to android.media.ExifInterface. */
package com.aviary.android.feather.library.media;

import android.media.ExifInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExifInterfaceWrapper {
	private static final String[] TAGS = { ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_DATETIME, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE,
			ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF };

	private final ExifInterface exif;

	public ExifInterfaceWrapper(String filename) throws IOException {
		exif = new ExifInterface(filename);
	}

	/** Copies this file's common tags onto the other one. */
	public void copyTo(ExifInterfaceWrapper other) {
		for (String tag : TAGS) {
			String value = exif.getAttribute(tag);
			if (value != null) {
				other.setAttribute(tag, value);
			}
		}
	}

	public void setAttribute(String tag, String value) {
		exif.setAttribute(tag, value);
	}

	public void saveAttributes() throws IOException {
		exif.saveAttributes();
	}

	public static String getExifFormattedDate(Date date) {
		return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date);
	}
}
