package com.beltator.englishsongswithlyrics.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** Rows of the mode spinner on the options screen. */
public class AdapterMode extends ArrayAdapter<String>
{
	public AdapterMode(Context context, int resource, List<String> objects)
	{
		super(context, resource, objects);
	}
}
