/*
 * Wraps one SQLite table that holds every kind of record, with each row passed around as a HashMap
 * from column name to string value. The constructor has the helper create and open the database
 * file, but the query methods use the database field, which only open() assigns; call open()
 * before any other method and close() when finished. Most filters are built the same way: each map
 * entry becomes a "column = ?" test joined with "and", and its value goes into a bind-argument
 * list in the same order. Some reads add artist LIKE filters, title-letter groups or paging, the
 * count methods run the same filters through COUNT(*), and the clear methods delete rows by record
 * type or flag.
 */
package com.beltator.englishsongswithlyrics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.util.MLog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DbConnection
{
	/**
	 * Stays null until open() runs, so every query method and isAvailable() need open() first;
	 * isOpen() checks for that null.
	 */
	private SQLiteDatabase database;
	/**
	 * Created in the constructor and kept for the object's life; open() gets the database from it
	 * and close() closes through it.
	 */
	private ZCSQLiteHelper dbHelper;
	
	/**
	 * A failed createDataBase() is turned into an Error, which callers catching Exception do not
	 * catch; an SQLException from openDataBase() goes to the caller unchanged.
	 */
	public DbConnection(Context context)
	{	
		dbHelper = new ZCSQLiteHelper(context);
		try 
		{
			dbHelper.createDataBase();
		}
		catch (IOException ioe) 
		{
			throw new Error("Unable to create database");
		}
		try 
		{
			dbHelper.openDataBase();
		}
		catch(SQLException sqle)
		{
			throw sqle;
		}
	}
	
	/**
	 * Assigns the database that the other methods use, so it must run before any of them, and
	 * again after close() if the object is reused.
	 */
	public void open() throws SQLException
	{	
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Closes through the helper; the database field keeps its old reference, so isOpen() then
	 * reports that database's own open state.
	 */
	public void close()
	{
		dbHelper.close();
	}
	
	/**
	 * Returns false when open() was never called, rather than dereferencing the null field.
	 */
	public Boolean isOpen()
	{
		if(database == null)
		{
			return false;
		}
		else
		{
			return database.isOpen();
		}
	}
	/**
	 * Waits while another thread holds the lock and then always returns true, so callers use it to
	 * wait rather than to test.
	 */
	public Boolean isAvailable()
	{
		// wait a random short time while another thread holds the database lock; a lock that this
		// thread holds (e.g. its own transaction) does not keep it out
		while(!this.database.isDbLockedByCurrentThread() && this.database.isDbLockedByOtherThreads())
		{
			try 
			{
				Thread.sleep(new Random().nextInt(200));
			} 
			catch (InterruptedException e) 
			{
				// An interrupt is only printed; the loop goes on sleeping until the other thread
				// lets go of the lock.
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Each map key is used as a column name and its value stored as text; every value must be
	 * non-null, since each one is lowercased for the log check.
	 */
	public void insertRecord(HashMap<String, String> record_col_values)
	{	
		ContentValues initialValues = new ContentValues();
		String value = "";
		for(String key: record_col_values.keySet())
		{
			value = record_col_values.get(key);
			// Case-insensitive, so a value such as "LiveStream" also logs the whole record before
			// the insert.
			if(value.toLowerCase().contains("stream"))
				MLog.log("Inserting Stream : " + record_col_values.toString());
			initialValues.put(key,value);
		}
		database.insert(Globals.DB_TABLE, null, initialValues);
	}
	/**
	 * Deletes every row that matches all entries, for example {type: cart, id: 5} gives "type = ?
	 * and id = ?" with args [cart, 5]; keys and args come from the same loop, so they stay paired
	 * whatever order the HashMap yields.
	 */
	public void deleteRecord(HashMap<String, String> record_col_values)
	{
		String where_clause = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: record_col_values.keySet())
		{
			value = record_col_values.get(key);
			args.add(value);
			// Only the last key gets no trailing "and", so a single entry builds just "key = ?".
			if(count == record_col_values.size() -1)
				where_clause += key + " = ?";
			else
				where_clause += key + " = ? and ";
			count++;
		}
		// An empty map leaves an empty where clause, which SQLiteDatabase treats as no filter, so
		// every row in the table is deleted.
		database.delete(Globals.DB_TABLE, where_clause, args.toArray(new String[0]));
	}
	/**
	 * Sets every column in updateValues on every row that matches all of whereValues; the two maps
	 * are handled separately, so the same column can appear in both.
	 */
	public void updateRecord(HashMap<String, String> updateValues, HashMap<String, String> whereValues)
	{
		ContentValues initialValues = new ContentValues();
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		for(String key: updateValues.keySet())
		{
			value = updateValues.get(key);
			initialValues.put(key,value);
		}
		
		String where_clause = ""; 
		value = "";
		int count = 0;
		for(String key: whereValues.keySet())
		{
			value = whereValues.get(key);
			args.add(value);
			if(count == whereValues.size() -1)
				where_clause += key + " = ?";
			else
				where_clause += key + " = ? and ";
			count++;
		}
		MLog.log(where_clause);
		database.update(Globals.DB_TABLE, initialValues, where_clause, args.toArray(new String[0]));
	}
	/**
	 * Reads the whole table into memory, one map per row, keyed by the column names in
	 * Globals.DB_ALL_COL.
	 */
	public ArrayList<HashMap<String, String>> retrieveDB()
	{
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, null, null, null, null, null);
		
		ArrayList<HashMap<String, String>> tableRecords = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> records = null;
		// On an empty table moveToFirst() fails and isAfterLast() is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	    	records = new HashMap<String, String>();
	    	for(int i = 0; i < cursor.getColumnCount(); i++)
	    	{
	    		// getString() returns null for a NULL column, so the map can hold null values.
	    		records.put(cursor.getColumnName(i), cursor.getString(i));
	    	}
	    	tableRecords.add(records);
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return tableRecords;
	}
		
	/**
	 * Exact, case-sensitive match on the title column; the title is bound as an argument, so
	 * quotes in it need no escaping.
	 */
	public boolean checkIfMyTitleExists(String title) 
	{
		String selectQuery = " Select * from " + Globals.DB_TABLE + " where " + Globals.DB_COL_TITLE + " = ?";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{title});
		if(cursor.moveToFirst()) 
		{
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}
	
	/**
	 * Same equality filter as deleteRecord, but the matching rows are returned as maps; an empty
	 * map returns the whole table.
	 */
	public ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> where_column_values)
	{
		String where_clause = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: where_column_values.keySet())
		{
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause += key + " = ?";
			else
				where_clause += key + " = ? and ";
			count++;
		}
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, where_clause, args.toArray(new String[0]), null, null, null);
		
		ArrayList<HashMap<String, String>> tableRecords = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> records = null;
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	    	records = new HashMap<String, String>();
	    	for(int i = 0; i < cursor.getColumnCount(); i++)
	    	{
	    		records.put(cursor.getColumnName(i), cursor.getString(i));
	    	}
	    	tableRecords.add(records);
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return tableRecords;
	}
	/**
	 * Example: {type: song}, page_length 20, offset 40 gives "type = ? LIMIT 20 OFFSET 40",
	 * returning matches 41 to 60 in the table's own order, since no ordering is given.
	 */
	public ArrayList<HashMap<String, String>> retrieveRecords(HashMap<String, String> where_column_values, int page_length, int offset)
	{
		String where_clause = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: where_column_values.keySet())
		{
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause += key + " = ?";
			else
				where_clause += key + " = ? and ";
			count++;
		}
		// paging is appended to the selection since query() is called without a limit
		where_clause += " LIMIT " + page_length + " OFFSET " + offset;
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, where_clause, args.toArray(new String[0]), null, null, null);
		
		ArrayList<HashMap<String, String>> tableRecords = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> records = null;
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	    	records = new HashMap<String, String>();
	    	for(int i = 0; i < cursor.getColumnCount(); i++)
	    	{
	    		records.put(cursor.getColumnName(i), cursor.getString(i));
	    	}
	    	tableRecords.add(records);
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return tableRecords;
	}
	/**
	 * Combines the AND filter with an OR group of LIKE tests, one for each search column, all
	 * matching search_str as a substring; the where map needs at least one entry, since the group
	 * is joined with a leading "and".
	 */
	public ArrayList<HashMap<String, String>> retrieveRecordsSearch(HashMap<String, String> where_column_values, int page_length, int offset, String[] search_cols, String search_str)
	{
		String where_clause_and = "";
		String where_clause_or = " and (";
		String[] search_args = new String[search_cols.length];
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: where_column_values.keySet())
		{
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause_and += key + " = ?";
			else
				where_clause_and += key + " = ? and ";
			count++;
		}
		for(int i=0; i<search_cols.length; i++)
		{
			// Every search column gets the same "%search_str%" argument, so "%" or "_" inside
			// search_str also act as LIKE wildcards.
			where_clause_or += search_cols[i] + " LIKE ? ";
			search_args[i] = "%" + search_str + "%";
			args.add(search_args[i]);
			if(i<(search_cols.length-1))
				where_clause_or += " or ";
			else
				where_clause_or += ")";
		}
		// Example: {type: song}, columns [title, artist], "love", 10, 0 gives "type = ? and (title
		// LIKE ?  or artist LIKE ? ) LIMIT 10 OFFSET 0" with args [song, %love%, %love%].
		where_clause_and += where_clause_or + " LIMIT " + page_length + " OFFSET " + offset;
		MLog.log("Searching Records: " + where_clause_and);
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, where_clause_and, args.toArray(new String[0]), null, null, null);
		
		ArrayList<HashMap<String, String>> tableRecords = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> records = null;
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	    	records = new HashMap<String, String>();
	    	for(int i = 0; i < cursor.getColumnCount(); i++)
	    	{
	    		records.put(cursor.getColumnName(i), cursor.getString(i));
	    	}
	    	tableRecords.add(records);
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return tableRecords;
	}

	
	/**
	 * Counts the rows that retrieveRecordsOfArtists would return for the same arguments, using
	 * SELECT COUNT(*) with the same clause and args.
	 */
	public int retrieveRecordsCountOfArtists(HashMap<String, String> where_column_values,String column,String artist_name)
	{
		MLog.log("1");
		String where_clause_and = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		MLog.log("");
		for(Iterator<String> it = where_column_values.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause_and += key + " = ?";
			else
				where_clause_and += key + " = ? and ";
			count++;
		}
		// artist_name is a single name, a comma-separated list of names, or "All Songs"
		if((artist_name.contains(", ")))
		{
			// The split only happens when ", " is present; "Adele, Sia" gives " and (artist LIKE ?
			// OR artist LIKE ?)", while "Earth,Wind" has no space, falls to the single-name branch
			// and is matched as one string.
			List<String> artistNames = Arrays.asList(artist_name.split("\\s*,\\s*"));
			where_clause_and += " and ";
			for(int i=0;i<artistNames.size(); i++)
			{
				args.add("%" + artistNames.get(i) + "%");
				if(i==artistNames.size()-1)
				{
					where_clause_and += column + " LIKE ?)";
				}
				else
				if(i==0)
				{
					where_clause_and += "("+column + " LIKE ? OR ";
				}
				else
				{
					where_clause_and += column + " LIKE ? OR ";
				}
			}
			
		}
		else
		if((artist_name.equals("All Songs")))
		{
			// With "All Songs" only the where map filters the rows, and no extra argument is
			// added.
			where_clause_and += "";
		}
		else
		{
		// Substring match, so a name such as "Sia" also counts rows whose column holds a longer
		// name containing it.
		args.add("%" + artist_name + "%");
		where_clause_and += " and " + column + " LIKE ?" ;
		 
		}
		// longForQuery reads the first column of the first result row, here the count, which is
		// then narrowed to int.
		long numOfRecords = 0;
		try
		{
			String sql = "SELECT COUNT(*) FROM " + Globals.DB_TABLE + " where " + where_clause_and;
			numOfRecords = DatabaseUtils.longForQuery(database,sql, args.toArray(new String[0]));	
		}
		catch(SQLiteException sqle)
		{
			sqle.printStackTrace();
			// Any SQLiteException, for example from a malformed clause, is printed and reported as
			// 0, so 0 can mean either no matches or a failed query.
			return 0;
		}
		return (int)numOfRecords;
		
	}
	/**
	 * Adds a title-letter range to the artist count; start_char and end_char are written into the
	 * SQL as literals, not bound, so the args list still matches only the ? placeholders.
	 */
	public int retrieveRecordsCountOfArtistsGrouped(HashMap<String, String> where_column_values,String column,String artist_name,char start_char,char end_char)
	{
		String where_clause_and = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: where_column_values.keySet())
		{
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause_and += key + " = ?";
			else
				where_clause_and += key + " = ? and ";
			count++;
		}
		// artist_name is a single name, a comma-separated list of names, or "All Songs"
		if((artist_name.contains(", ")))
		{
			List<String> artistNames = Arrays.asList(artist_name.split("\\s*,\\s*"));
			where_clause_and += " and ";
			for(int i=0;i<artistNames.size(); i++)
			{
				args.add("%" + artistNames.get(i) + "%");
				if(i==artistNames.size()-1)
				{
					where_clause_and += column + " LIKE ?)";
				}
				else
				if(i==0)
				{
					where_clause_and += "("+column + " LIKE ? OR ";
				}
				else
				{
					where_clause_and += column + " LIKE ? OR ";
				}
			}
			
		}
		else
		if((artist_name.equals("All Songs")))
		{
			where_clause_and += "";
		}
		else
		{
		args.add("%" + artist_name + "%");
		where_clause_and += " and " + column + " LIKE ?" ;
		 
		}
		
		// Example with 'H' and 'M': "(upper(title) >= 'H' AND (upper(title) < 'M' OR title like
		// 'M%'))"; the like test keeps titles that start with "M" but sort after "M", such as
		// "Moon". With 'A', AND binds tighter than OR, so titles that start with a digit match
		// whatever the letter range.
		where_clause_and += (" and ");
		
			// as in retrieveRecordsOfArtistsGrouped: any case, and digits with A-G
			where_clause_and +=  "(upper(" + Globals.DB_COL_TITLE + ") >= '" + start_char + "' AND (upper("+ Globals.DB_COL_TITLE + ") < '" + end_char+"' OR " + Globals.DB_COL_TITLE + " like '" + end_char+"%')"
					+ (start_char == 'A' ? " OR " + Globals.DB_COL_TITLE + " GLOB '[0-9]*')" : ")");
		
		long numOfRecords = 0;
		try
		{
			String sql = "SELECT COUNT(*) FROM " + Globals.DB_TABLE + " where " + where_clause_and;
			numOfRecords = DatabaseUtils.longForQuery(database,sql, args.toArray(new String[0]));	
		}
		catch(SQLiteException sqle)
		{
			sqle.printStackTrace();
			return 0;
		}
		return (int)numOfRecords;
		
	}
	/**
	 * Returns full rows for the same filter that retrieveRecordsCountOfArtists counts, and logs
	 * the artist, column and time when the query starts.
	 */
	public ArrayList<HashMap<String, String>> retrieveRecordsOfArtists(HashMap<String, String> where_column_values,String column, String artist_name)
	{
		Date date = Calendar.getInstance().getTime();
		// A new SimpleDateFormat is made on each call; the time it formats only goes to the log.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MLog.log(artist_name+" "+column+ " hit query time "+dateFormat.format(date));
		String where_clause_and = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: where_column_values.keySet())
		{
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause_and += key + " = ?";
			else
				where_clause_and += key + " = ? and ";
			count++;
		}
		// artist_name is a single name, a comma-separated list of names, or "All Songs"
		if((artist_name.contains(", ")))
		{
			List<String> artistNames = Arrays.asList(artist_name.split("\\s*,\\s*"));
			where_clause_and += " and ";
			for(int i=0;i<artistNames.size(); i++)
			{
				args.add("%" + artistNames.get(i) + "%");
				if(i==artistNames.size()-1)
				{
					where_clause_and += column + " LIKE ?)";
				}
				else
				if(i==0)
				{
					where_clause_and += "("+column + " LIKE ? OR ";
				}
				else
				{
					where_clause_and += column + " LIKE ? OR ";
				}
			}
			
		}
		else
		if((artist_name.equals("All Songs")))
		{
			where_clause_and += "";
		}
		else
		{
		args.add("%" + artist_name + "%");
		where_clause_and += " and " + column + " LIKE ?" ;
		 
		}
		// No LIMIT is applied, so every matching row is loaded into the list.
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, where_clause_and, args.toArray(new String[0]), null, null, null);
		
		ArrayList<HashMap<String, String>> tableRecords = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> records = null;
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	    	records = new HashMap<String, String>();
	    	for(int i = 0; i < cursor.getColumnCount(); i++)
	    	{
	    		records.put(cursor.getColumnName(i), cursor.getString(i));
	    	}
	    	tableRecords.add(records);
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return tableRecords;
	}
	/**
	 * Same artist filter as retrieveRecordsOfArtists, narrowed to one title group; end_char is
	 * only logged here, and the group is chosen by start_char alone.
	 */
	public ArrayList<HashMap<String, String>> retrieveRecordsOfArtistsGrouped(HashMap<String, String> where_column_values,String column, String artist_name,char start_char, char end_char)
	{
		Date date = Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MLog.log(artist_name+" "+column+" "+start_char+" "+end_char+" hit query time "+dateFormat.format(date));
		String where_clause_and = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: where_column_values.keySet())
		{
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause_and += key + " = ?";
			else
				where_clause_and += key + " = ? and ";
			count++;
		}
		// artist_name is a single name, a comma-separated list of names, or "All Songs"
		if((artist_name.contains(", ")))
		{
			List<String> artistNames = Arrays.asList(artist_name.split("\\s*,\\s*"));
			where_clause_and += " and ";
			for(int i=0;i<artistNames.size(); i++)
			{
				args.add("%" + artistNames.get(i) + "%");
				if(i==artistNames.size()-1)
				{
					where_clause_and += column + " LIKE ?)";
				}
				else
				if(i==0)
				{
					where_clause_and += "("+column + " LIKE ? OR ";
				}
				else
				{
					where_clause_and += column + " LIKE ? OR ";
				}
			}
			
		}
		else
		if((artist_name.equals("All Songs")))
		{
			where_clause_and += "";
		}
		else
		{
		args.add("%" + artist_name + "%");
		where_clause_and += " and " + column + " LIKE ?" ;
		 
		}
		
		// titles are grouped by first character: digits and A-G, H-M, N-R, S-Z
		where_clause_and += (" and ");
		// Prefix lists spell out both cases for each letter; only the 'A' group includes digits,
		// and any start_char other than 'A', 'H' or 'N', 'S' included, selects the S-Z list.
		// Titles that start with any other character fall in no group.
		if(start_char=='A')
		{
			where_clause_and += (" (" + Globals.DB_COL_TITLE + " like '0%' OR " + Globals.DB_COL_TITLE + " like '1%' OR " + Globals.DB_COL_TITLE + " like '2%' OR " + Globals.DB_COL_TITLE + " like '3%' OR " + Globals.DB_COL_TITLE + " like '4%' OR " + Globals.DB_COL_TITLE + " like '5%' " +
					"OR " + Globals.DB_COL_TITLE + " like '6%' OR " + Globals.DB_COL_TITLE + " like '7%' OR " + Globals.DB_COL_TITLE + " like '8%' OR " + Globals.DB_COL_TITLE + " like '9%' OR " + Globals.DB_COL_TITLE + " like 'A%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'a%' OR " + Globals.DB_COL_TITLE + " like 'B%' OR " + Globals.DB_COL_TITLE + " like 'b%' OR " + Globals.DB_COL_TITLE + " like 'C%' OR " + Globals.DB_COL_TITLE + " like 'c%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'D%' OR " + Globals.DB_COL_TITLE + " like 'd%' OR " + Globals.DB_COL_TITLE + " like 'E%' OR " + Globals.DB_COL_TITLE + " like 'e%' OR " + Globals.DB_COL_TITLE + " like 'F%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'f%' OR " + Globals.DB_COL_TITLE + " like 'G%' OR " + Globals.DB_COL_TITLE + " like 'g%')");
		}
		else if(start_char=='H')
		{
			where_clause_and += ( " (" + Globals.DB_COL_TITLE + " like 'H%' OR " + Globals.DB_COL_TITLE + " like 'h%' OR " + Globals.DB_COL_TITLE + " like 'I%' OR " + Globals.DB_COL_TITLE + " like 'i%' OR " + Globals.DB_COL_TITLE + " like 'J%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'j%' OR " + Globals.DB_COL_TITLE + " like 'K%' OR " + Globals.DB_COL_TITLE + " like 'k%' OR " + Globals.DB_COL_TITLE + " like 'L%' OR " + Globals.DB_COL_TITLE + " like 'l%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'M%' OR " + Globals.DB_COL_TITLE + " like 'm%')" );
		}
		else if(start_char=='N')
		{
			where_clause_and += (" (" + Globals.DB_COL_TITLE + " like 'N%' OR " + Globals.DB_COL_TITLE + " like 'n%' OR " + Globals.DB_COL_TITLE + " like 'O%' OR " + Globals.DB_COL_TITLE + " like 'o%' OR " + Globals.DB_COL_TITLE + " like 'P%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'p%' OR " + Globals.DB_COL_TITLE + " like 'Q%' OR " + Globals.DB_COL_TITLE + " like 'q%' OR " + Globals.DB_COL_TITLE + " like 'R%' OR " + Globals.DB_COL_TITLE + " like 'r%' )");
		}
		else
		{
			where_clause_and += (" (" + Globals.DB_COL_TITLE + " like 'S%' OR " + Globals.DB_COL_TITLE + " like 's%' OR " + Globals.DB_COL_TITLE + " like 'T%' OR " + Globals.DB_COL_TITLE + " like 't%' OR " + Globals.DB_COL_TITLE + " like 'U%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'u%' OR " + Globals.DB_COL_TITLE + " like 'V%' OR " + Globals.DB_COL_TITLE + " like 'v%' OR " + Globals.DB_COL_TITLE + " like 'W%' OR " + Globals.DB_COL_TITLE + " like 'w%' " +
					"OR " + Globals.DB_COL_TITLE + " like 'X%' OR " + Globals.DB_COL_TITLE + " like 'x%' OR " + Globals.DB_COL_TITLE + " like 'Y%' OR " + Globals.DB_COL_TITLE + " like 'y%' OR " + Globals.DB_COL_TITLE + " like 'Z%' OR " + Globals.DB_COL_TITLE + " like 'z%')");
		}
		MLog.log("where str = " + where_clause_and);
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, where_clause_and, args.toArray(new String[0]), null, null, null);
		
		ArrayList<HashMap<String, String>> tableRecords = new ArrayList<HashMap<String,String>>();
		HashMap<String, String> records = null;
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	    	records = new HashMap<String, String>();
	    	for(int i = 0; i < cursor.getColumnCount(); i++)
	    	{
	    		records.put(cursor.getColumnName(i), cursor.getString(i));
	    	}
	    	tableRecords.add(records);
	    	cursor.moveToNext();
	    }
	    cursor.close();
		return tableRecords;
	}
	/**
	 * Returns column 0 of the first matching row, that is the first column listed in
	 * Globals.DB_ALL_COL, or null when nothing matches; if several rows match, the one returned
	 * depends on the cursor's order, since none is specified.
	 */
	public String retrieveId(HashMap<String, String> where_column_values)
	{
		String where_clause = "";
		String value = "";
		ArrayList<String> args = new ArrayList<String>();
		int count = 0;
		for(String key: where_column_values.keySet())
		{
			value = where_column_values.get(key);
			args.add(value);
			if(count == where_column_values.size() -1)
				where_clause += key + " = ?";
			else
				where_clause += key + " = ? and ";
			count++;
		}
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, where_clause, args.toArray(new String[0]), null, null, null);
		// getCount() is checked first, so the cursor is only read when a row exists; it is closed
		// on both paths.
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			String id = cursor.getString(0);
			cursor.close();
			return id;
		}
		else
		{
			cursor.close();
			return null;
		}
	}
	/**
	 * Looks at the open carts and, when the first one has no timestamp or has been open longer
	 * than Globals.TIMEOUT_CART_CLEAR, deletes its items and then the open carts.
	 */
	public void clearPendingCartRecords()
	{
		MLog.log("Insode clear pending cart records");
		// The values are quoted into the SQL here rather than bound, which is why query() gets
		// null selection args.
		String where_clause = Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_CART + "' and ";
		where_clause += Globals.DB_COL_CART_CART_ISOPEN + " = '" + Globals.DB_RECORD_VALUE_CART_OPEN + "'";
		
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, where_clause, null, null, null, null);
		if(cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			// Only the first open cart's timestamp and id are read; its timestamp is read as epoch
			// milliseconds, like System.currentTimeMillis().
			long current_time = System.currentTimeMillis();
			String cart_time = cursor.getString(cursor.getColumnIndex(Globals.DB_COL_TIMESTAMP));
			
			MLog.log("Cart time ="+cart_time);
			if(cart_time != null)
			{
				// Example: now 1,000,000 and cart_time 400,000 give diff 600,000, and the cart is
				// cleared only if that exceeds the timeout; a non-numeric timestamp throws
				// NumberFormatException out of the method.
				long diff = current_time - Long.parseLong(cart_time);
				MLog.log("Cart time difference = " + diff);
				// Item rows are found through the foreign-key column holding the cart's id, and
				// are deleted before the cart so the id read from the cursor is still the one they
				// point to.
				if(diff > Globals.TIMEOUT_CART_CLEAR)
				{
					//clear cart and cart items
					String cart_id = cursor.getString(cursor.getColumnIndex(Globals.DB_COL_ID));
					String cart_item_where = "";
					cart_item_where = Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_CART_ITEM + "' and ";
					cart_item_where += Globals.DB_COL_FOREIGN_KEY + " = '" + cart_id + "'";
					
					database.delete(Globals.DB_TABLE, cart_item_where, null);
					// Reuses the open-cart clause, so this removes every open cart row, not only
					// the one whose timestamp was checked.
					database.delete(Globals.DB_TABLE, where_clause, null);
				}
			}
			else
			{
				//clear cart and cart items
				String cart_id = cursor.getString(cursor.getColumnIndex(Globals.DB_COL_ID));
				// A cart with no timestamp is cleared at once, with the same two deletes in the
				// same order as the timed-out case.
				String cart_item_where = "";
				cart_item_where = Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_CART_ITEM + "' and ";
				cart_item_where += Globals.DB_COL_FOREIGN_KEY + " = '" + cart_id + "'";
				
				database.delete(Globals.DB_TABLE, cart_item_where, null);
				database.delete(Globals.DB_TABLE, where_clause, null);
			}
		}
		cursor.close();
	}
	/**
	 * true deletes rows whose extra-5 column is 'S', false deletes those with 'D'; no other rows
	 * are touched.
	 */
	public void clearServerRecords(Boolean sync_delete)
	{
		String where_clause = "";
		if(sync_delete)
			where_clause = Globals.DB_COL_EXTRA_5 + " = 'S'";
		else
			where_clause = Globals.DB_COL_EXTRA_5 + " = 'D'";
		database.delete(Globals.DB_TABLE, where_clause, null);
	}
	/**
	 * Deletes rows of thirteen listed record types in one statement, joined with "or"; rows of any
	 * other type stay.
	 */
	public void clearDynamicRecords()
	{
		String where_clause = "";
		where_clause = Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_ITEM + "' or ";
		where_clause += Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_PICTURE + "' or ";
		where_clause += Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_URL + "' or ";
		where_clause += Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_LOCATION + "' or ";
		where_clause += Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_CONTACT + "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_ATTACHMENT+ "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_DISCOUNT+ "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_COUPON+ "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_TAX_1+ "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_TAX_2+ "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_CART_ITEM+ "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_CART+ "' or ";
		where_clause +=  Globals.DB_COL_TYPE + " = '" + Globals.DB_RECORD_TYPE_STREAM+ "'";
		database.delete(Globals.DB_TABLE, where_clause, null);
		
		// Runs after the delete above, so its query sees the table with those types already gone.
		clearPendingCartRecords();
	}
	/**
	 * Logs each row as one line of "column=value " pairs; a NULL column appears as "null".
	 */
	public void printRecords()
	{
		MLog.log("Printing...");
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, null, null, null, null, null);
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) 
	    {
	    	String str = "";
	    	for(int i=0;i<cursor.getColumnCount(); i++)
	    	{
	    		str += cursor.getColumnName(i) + "=" +  cursor.getString(i)  + " ";
	    	}
	    	MLog.log(str);
	    	cursor.moveToNext();
	    }
	    cursor.close();
	}
	/**
	 * Loads a cursor over the whole table only to log its row count and the number of columns in
	 * Globals.DB_ALL_COL.
	 */
	public void printRecordsCount()
	{
		MLog.log("Printing...");
		Cursor cursor = database.query(Globals.DB_TABLE, Globals.DB_ALL_COL, null, null, null, null, null);
	    MLog.log("Total DB Records : " + cursor.getCount());
	    MLog.log("Total DB Columns : " + cursor.getColumnCount());
	    cursor.close();
	}
}
