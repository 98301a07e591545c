/*
 * Both decoders share one two-pass pattern over different sources, a file path or bytes fetched by
 * download, and both size the second pass through calculateInSampleSize. The stream version blocks
 * on the network and holds the whole response in memory before decoding, so it has to run off the
 * main thread.
 */
package com.beltator.englishsongswithlyrics.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes pictures no larger than needed: a first pass reads only the bounds, then the picture is
 * decoded with the largest power-of-two inSampleSize that keeps both sides at least the requested
 * size. Both methods return null when nothing can be decoded.
 */
public class ImageProcessingFunctions
{
	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A missing or undecodable source leaves the bounds at -1 or 0, so this returns null
		// before a full decode is tried.
		if(options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Downloads the picture at url, then decodes it as decodeSampledBitmapFromFile does. */
	public Bitmap decodeSampledBitmapFromStream(String url, int reqWidth, int reqHeight)
	{
		byte[] data = download(url);
		if(data == null || data.length == 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if(options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private byte[] download(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Any status other than 200 gives null.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				MLog.log("Image download failed (" + connection.getResponseCode() + "): " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			MLog.log("Image download failed: " + url + " " + e);
			return null;
		}
		finally
		{
			// Runs after both returns and after an IOException, so the connection is disconnected
			// on every path.
			if(connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Doubles the factor while both halved sides, divided by it, still reach the request. For 2000
	 * x 1500 and a 300 x 300 request the halves are 1000 and 750: factors 1 and 2 pass (750, 375)
	 * and 4 fails (187), so 4 is returned and the bitmap is 500 x 375.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
		{
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
