/*
 * A ListView that catches IndexOutOfBoundsException while building per-item accessibility info and
 * logs it instead of crashing; the three constructors pass straight through to ListView.
 */
package com.teldanex.mysymptomsbase.uihelper;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

public class FixedListView extends ListView {

	public FixedListView(Context context) {
		super(context);
	}
	
	@Override
	public void onInitializeAccessibilityNodeInfoForItem(View view, int position, AccessibilityNodeInfo info) {
		// Only this exception type is caught, so other exceptions still propagate; after a catch,
		// info may be only partly filled.
		try {
			super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
		}
		catch (IndexOutOfBoundsException e) {
			Log.e("FixedListView", "onInitializeAccessibilityNodeInfoForItem error!");
		}

	}

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
