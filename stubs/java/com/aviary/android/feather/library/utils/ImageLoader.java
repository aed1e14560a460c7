/* Stand-in for the photo-editor SDK's image loader: only the sizes DecodeUtils reports. */
package com.aviary.android.feather.library.utils;

public class ImageLoader {
	public static class ImageSizes {
		public int width;
		public int height;
	}
}
