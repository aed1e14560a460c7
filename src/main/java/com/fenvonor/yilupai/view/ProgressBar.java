/*
 * Compound view that inflates progress_bar into itself and lets callers set its line from a string
 * resource. It is this app's own class, not android.widget.ProgressBar, so imports must name the
 * right one.
 */
package com.fenvonor.yilupai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvonor.yilupai.activity.R;

/** A spinning wheel with a line of text beside it. */
public class ProgressBar extends LinearLayout {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.progress_bar, this, true);
	}

	public void setText(int resId) {
		((TextView) findViewById(R.id.ProgressTextView)).setText(resId);
	}
}
