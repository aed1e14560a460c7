/*
 * Touch listener that sets the button to half opacity on press and back to full opacity on release
 * or cancel. Returning false leaves the event unconsumed, so the button's own press and click
 * handling still runs.
 */
package com.fenvonor.yilupai.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/** Dims an image button while it is pressed; the click itself still goes to its click listener. */
public class ImageTouchTran implements View.OnTouchListener {
	private final ImageButton button;

	public ImageTouchTran(ImageButton button) {
		this.button = button;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			button.setAlpha(0.5f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			button.setAlpha(1f);
			break;
		}
		return false;
	}
}
