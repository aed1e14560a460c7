/*
 * Compound view that inflates failure_bar into itself. setText and setOnRetryListener look up the
 * text and retry-button ids in that layout, so both must exist there or these calls throw
 * NullPointerException.
 */
package com.fenvonor.yilupai.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvonor.yilupai.activity.R;

/** A failure message with a retry button. */
public class FailureBar extends LinearLayout {

	public FailureBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.failure_bar, this, true);
	}

	public void setText(String text) {
		((TextView) findViewById(R.id.text)).setText(text);
	}

	public void setOnRetryListener(View.OnClickListener listener) {
		findViewById(R.id.RetryButton).setOnClickListener(listener);
	}
}
