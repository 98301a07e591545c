package com.beltator.englishsongswithlyrics.util;

import android.util.Log;

/** The app's debug log: every message goes to the Android log under one tag. */
public class MLog
{
	public static final String TAG = "EnglishSongs";

	public static void log(String message)
	{
		Log.d(TAG, String.valueOf(message));
	}
}
