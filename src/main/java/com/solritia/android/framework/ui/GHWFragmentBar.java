/*
 * A horizontal bar, centred vertically, holding a left button, a title and a right button in that
 * order. The title has zero width and weight 1, so it fills whatever space the two buttons leave.
 * Callers reach the parts through the getters.
 */
package com.solritia.android.framework.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

// 页面顶部的标题栏 [左边按钮、标题、右边按钮]
public class GHWFragmentBar extends LinearLayout {
	private GHWButton leftButton = null;
	private TextView titleTextView = null;
	private GHWButton rightButton = null;

	public GHWFragmentBar(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		leftButton = new GHWButton(context);
		titleTextView = new TextView(context);
		titleTextView.setGravity(Gravity.CENTER);
		rightButton = new GHWButton(context);
		addView(leftButton);
		// A zero width with weight 1 lets the title stretch between the buttons.
		addView(titleTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(rightButton);
	}

	public GHWButton getLeftButton() {
		return leftButton;
	}

	public GHWButton getRightButton() {
		return rightButton;
	}

	public TextView getTitleTextView() {
		return titleTextView;
	}
}
