package com.zalrotro.korea.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Releases the views of a finished screen: each background loses its callback to the view, so that
 * the drawables no longer hold the destroyed activity.
 */
public class ScreenUtils {
	
	public static void recycle(View view) {
		if (view == null) {
			return;
		}
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
			view.setBackground(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recycle(group.getChildAt(i));
			}
		}
	}

}
