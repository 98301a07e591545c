/*
 * Adds no behaviour: each constructor only passes its arguments to the matching ScrollView
 * constructor, and the ones taking an AttributeSet are what layout inflation calls.
 */
package com.beltator.englishsongswithlyrics.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** The ScrollView the app's layouts use. */
public class ZCScrollView extends ScrollView
{
	public ZCScrollView(Context context)
	{
		super(context);
	}

	public ZCScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ZCScrollView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
}
