/*
 * ListView that measures tall enough to show every item at once, instead of limiting itself to the
 * parent's height.
 */
package com.braletor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FTListView extends ListView {
	public FTListView(Context context) {
		super(context);
	}

	public FTListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FTListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The shift keeps the size clear of MeasureSpec's two mode bits. AT_MOST lets the list
		// take the full height of its children.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
	            MeasureSpec.AT_MOST);                                                

	   super.onMeasure(widthMeasureSpec, expandSpec);                          
	}
}
