/*
 * GridView that always measures tall enough to show every row, so it can sit inside a scrolling
 * parent without scrolling itself.
 */
package com.braletor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FTGridView extends GridView {
	public FTGridView(Context context) {
		super(context);
	}

	public FTGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FTGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the mode in the top two bits, so the shift keeps the size inside the
		// remaining 30. AT_MOST lets the grid size itself to its content up to that bound.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
	            MeasureSpec.AT_MOST);                                                

	   super.onMeasure(widthMeasureSpec, expandSpec);                          
	}
}
