/*
 * A Button with only a context constructor, used for the bar's buttons.
 */
package com.solritia.android.framework.ui;

import android.content.Context;
import android.widget.Button;

public class GHWButton extends Button {
	public GHWButton(Context context) {
		super(context);
	}
}
