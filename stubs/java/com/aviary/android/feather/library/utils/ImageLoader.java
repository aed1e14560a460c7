/* Stand-in for the photo-editor SDK's image loader: only the sizes type that DecodeUtils takes. */
package com.aviary.android.feather.library.utils;

public class ImageLoader {
	public static class ImageSizes {
	}
}
