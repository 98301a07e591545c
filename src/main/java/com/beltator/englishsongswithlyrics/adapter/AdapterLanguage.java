package com.beltator.englishsongswithlyrics.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** Rows of the language spinner on the options screen. */
public class AdapterLanguage extends ArrayAdapter<String>
{
	public AdapterLanguage(Context context, int resource, List<String> objects)
	{
		super(context, resource, objects);
	}
}
