/* Stand-in for the photo-editor SDK's tool names, which the editor's "tools-list" extra takes. */
package com.aviary.android.feather.library.filters;

public class FilterLoaderFactory {
	public enum Filters {
		ENHANCE, EFFECTS, ADJUST, CROP, BRIGHTNESS, CONTRAST, SATURATION, SHARPNESS, DRAWING, TEXT,
		MEME, RED_EYE, WHITEN, BLEMISH
	}
}
