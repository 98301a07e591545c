package com.beltator.englishsongswithlyrics.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltator.englishsongswithlyrics.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the app's database. It ships ready-made in the assets (with its user_version set to
 * DB_VERSION), and createDataBase copies it to the app's database path on first start, so
 * onCreate never runs on it.
 */
public class ZCSQLiteHelper extends SQLiteOpenHelper
{
	public static final String DB_NAME = "songs.db";
	public static final int DB_VERSION = 1;

	private Context context;

	public ZCSQLiteHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/** Copies the shipped database from the assets unless the app already has it. */
	public void createDataBase() throws IOException
	{
		File dbFile = context.getDatabasePath(DB_NAME);
		if(dbFile.exists())
			return;
		dbFile.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(DB_NAME);
		OutputStream out = new FileOutputStream(dbFile);
		try
		{
			byte[] buffer = new byte[8192];
			int read;
			while((read = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}
		}
		catch (IOException e)
		{
			out.close();
			dbFile.delete();
			throw e;
		}
		finally
		{
			in.close();
		}
		out.close();
		MLog.log("Database copied to " + dbFile.getPath());
	}

	public void openDataBase()
	{
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
