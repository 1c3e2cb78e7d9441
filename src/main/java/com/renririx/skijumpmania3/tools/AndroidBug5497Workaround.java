package com.renririx.skijumpmania3.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * On a full-screen screen the window does not resize for the soft keyboard, so the content's height
 * is set to the visible part of the window whenever that changes.
 */
public class AndroidBug5497Workaround {
	private final View mChildOfContent;
	private final FrameLayout.LayoutParams mOriginalParams;
	private int mUsableHeightPrevious;

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mOriginalParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resizeChildOfContent();
			}
		});
	}

	private void resizeChildOfContent() {
		Rect visible = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(visible);
		int usableHeight = visible.bottom - visible.top;
		if (usableHeight != mUsableHeightPrevious) {
			int fullHeight = mChildOfContent.getRootView().getHeight();
			// A keyboard takes more than a quarter of the screen; anything less is the bars.
			mOriginalParams.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
			mChildOfContent.requestLayout();
			mUsableHeightPrevious = usableHeight;
		}
	}
}
