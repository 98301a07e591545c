/*
 * Runs DbConnection against the database shipped in the assets, with a new connection opened in
 * setUp and closed in tearDown around each test. Rows go in and come out as HashMap<String,
 * String> column-to-value maps; the map helper builds them from alternating column and value
 * arguments, and titles reduces a result list to its titles in result order, so tests can assert
 * both contents and ordering. The tests cover insert, update and delete with apostrophes in
 * values, paging, LIKE search, artist filtering and letter grouping, a call made inside a
 * transaction held on another thread, the clean-up methods, and the log dump. Counts such as 31, 7
 * and 13, and the generated id 32, hold only if the shipped data is unchanged when a test starts.
 */
package com.beltator.englishsongswithlyrics.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.util.MLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** DbConnection on the database that ships in the assets (see its 31 rows). */
@RunWith(RobolectricTestRunner.class)
public class DbConnectionTest
{
	/**
	 * A type-column and value pair that can be passed straight to map as varargs, or read as [0]
	 * and [1] when more pairs have to follow it.
	 */
	private static final String[] TYPE_ITEM = {Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM};
	private DbConnection db;

	@Before
	public void setUp()
	{
		// Each test gets its own connection on the Robolectric application context, and open must
		// run before any query.
		db = new DbConnection(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown()
	{
		// Closing here lets the next setUp open a fresh connection of its own.
		db.close();
	}

	/**
	 * Pairs the arguments as kv[0] to kv[1], kv[2] to kv[3], and so on. An odd count fails with
	 * ArrayIndexOutOfBoundsException on the last key, and a repeated column keeps its last value.
	 */
	private static HashMap<String, String> map(String... kv)
	{
		HashMap<String, String> m = new HashMap<String, String>();
		for(int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Keeps the order of the rows, so an assertion against a List also checks the order of the
	 * query.
	 */
	private static List<String> titles(ArrayList<HashMap<String, String>> records)
	{
		List<String> l = new ArrayList<String>();
		for(HashMap<String, String> r : records)
			l.add(r.get(Globals.DB_COL_TITLE));
		return l;
	}

	/**
	 * Counts the rows of a single record type by an equality where on the type column alone.
	 */
	private int count(String type)
	{
		return db.retrieveRecords(map(Globals.DB_COL_TYPE, type)).size();
	}

	@Test
	public void insertUpdateDeleteAndRetrieve()
	{
		assertTrue(db.isOpen());
		// The shipped baseline: 31 rows before anything is inserted.
		assertEquals(31, db.retrieveDB().size());
		db.insertRecord(map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM, Globals.DB_COL_TITLE, "Don't Look Back",
				Globals.DB_COL_FOREIGN_KEY, "1", Globals.DB_COL_SRV_ID, "9001", Globals.DB_COL_EXTRA_4, ""));
		String id = db.retrieveId(map(Globals.DB_COL_SRV_ID, "9001"));
		// With 31 shipped rows, the inserted row is expected to get id 32.
		assertEquals("32", id);
		// A server id that matches nothing gives null, not an empty string.
		assertNull(db.retrieveId(map(Globals.DB_COL_SRV_ID, "9999")));
		assertTrue(db.checkIfMyTitleExists("Don't Look Back"));
		assertTrue(db.checkIfMyTitleExists("Don't Stop the River"));
		// The title has to match whole: "Don't Stop" is a prefix of a shipped title but still
		// reports false.
		assertFalse(db.checkIfMyTitleExists("Don't Stop"));

		// where values with an apostrophe
		HashMap<String, String> byTitle = map(Globals.DB_COL_TITLE, "Don't Look Back");
		assertEquals(id, db.retrieveId(byTitle));
		// updateRecord takes the new values first and the where map second, and here the where
		// value holds an apostrophe.
		db.updateRecord(map(Globals.DB_COL_EXTRA_4, "_"), byTitle);
		assertEquals("_", db.retrieveRecords(byTitle).get(0).get(Globals.DB_COL_EXTRA_4));

		HashMap<String, String> stream1 = map(TYPE_ITEM[0], TYPE_ITEM[1], Globals.DB_COL_FOREIGN_KEY, "1");
		// Stream 1 holds 7 items, counting the one just inserted.
		assertEquals(7, db.retrieveRecords(stream1).size());
		// Reads as limit 2, offset 2, which gives the third and fourth rows of the stream.
		assertEquals(List.of("Don't Stop the River", "Home on the Range"), titles(db.retrieveRecords(stream1, 2, 2)));
		// Offset 6 of 7 rows leaves just one, the inserted row, so a short last page comes back
		// instead of an error.
		assertEquals(List.of("Don't Look Back"), titles(db.retrieveRecords(stream1, 2, 6)));

		db.deleteRecord(byTitle);
		// After the delete by title, the server-id lookup finds nothing either, which shows the
		// same row was removed.
		assertNull(db.retrieveId(map(Globals.DB_COL_SRV_ID, "9001")));
		assertFalse(db.checkIfMyTitleExists("Don't Look Back"));
	}

	@Test
	public void searchIsLikeOverColumnsWithPaging()
	{
		// The search text is matched against both the title and the content columns.
		String[] cols = {Globals.DB_COL_TITLE, Globals.DB_COL_CONTENT};
		HashMap<String, String> items = map(TYPE_ITEM);
		// "wretch" is in no title, so this match can only come from the content column.
		assertEquals(List.of("Amazing Grace"), titles(db.retrieveRecordsSearch(items, 10, 0, cols, "wretch")));
		// Lower-case "little" finds titles spelled "Little". Three items match, and a page size of
		// 2 at offset 0 returns the first two.
		assertEquals(List.of("10 Little Fireflies", "Mary Had a Little Lamb"), titles(db.retrieveRecordsSearch(items, 2, 0, cols, "little")));
		// Offset 2 returns the third and last match.
		assertEquals(List.of("Twinkle, Twinkle, Little Star"), titles(db.retrieveRecordsSearch(items, 2, 2, cols, "little")));
		// The where map still applies during a search: stream 2 has no item containing "wretch".
		assertEquals(0, db.retrieveRecordsSearch(map(TYPE_ITEM[0], TYPE_ITEM[1], Globals.DB_COL_FOREIGN_KEY, "2"), 10, 0, cols, "wretch").size());
	}

	@Test
	public void artistQueriesMatchOneListOrAllAndGroupByTitle()
	{
		// The artist column holds "name:other-script name" values, as the insert below shows.
		String col = Globals.DB_COL_EXTRA_3;
		HashMap<String, String> items = map(TYPE_ITEM);
		List<String> foster = List.of("Beautiful Dreamer", "Oh! Susanna", "Camptown Races");
		assertEquals(foster, titles(db.retrieveRecordsOfArtists(items, col, "Stephen Foster")));
		// A ":"-suffixed value gives the same rows as the bare name, so only the part before the
		// colon decides the match.
		assertEquals(foster, titles(db.retrieveRecordsOfArtists(items, col, "Stephen Foster:स्टीफन फोस्टर")));
		assertEquals(3, db.retrieveRecordsCountOfArtists(items, col, "Stephen Foster"));
		List<String> newtonOrVerma = List.of("Amazing Grace", "Don't Stop the River", "Scarborough Fair", "Greensleeves", "10 Little Fireflies");
		// A comma-separated list matches an item by any of its artists: 5 songs from the two names
		// together.
		assertEquals(newtonOrVerma, titles(db.retrieveRecordsOfArtists(items, col, "John Newton, Asha Verma:आशा वर्मा")));
		assertEquals(5, db.retrieveRecordsCountOfArtists(items, col, "John Newton, Asha Verma"));
		// "All Songs" drops the artist filter and leaves all 13 items of the type.
		assertEquals(13, db.retrieveRecordsOfArtists(items, col, "All Songs").size());
		assertEquals(13, db.retrieveRecordsCountOfArtists(items, col, "All Songs"));

		// 'A' to 'G' takes in "10 Little Fireflies" as well, and the expected order is not
		// alphabetical by title.
		assertEquals(List.of("Amazing Grace", "Beautiful Dreamer", "Don't Stop the River", "Auld Lang Syne", "Camptown Races", "Greensleeves",
				"10 Little Fireflies"), titles(db.retrieveRecordsOfArtistsGrouped(items, col, "All Songs", 'A', 'G')));
		assertEquals(List.of("Home on the Range", "My Bonnie Lies over the Ocean", "Mary Had a Little Lamb"),
				titles(db.retrieveRecordsOfArtistsGrouped(items, col, "All Songs", 'H', 'M')));
		assertEquals(List.of("Oh! Susanna"), titles(db.retrieveRecordsOfArtistsGrouped(items, col, "Stephen Foster", 'N', 'R')));
		assertEquals(List.of("Scarborough Fair"), titles(db.retrieveRecordsOfArtistsGrouped(items, col, "John Newton, Asha Verma", 'S', 'Z')));
		assertEquals(3, db.retrieveRecordsCountOfArtistsGrouped(items, col, "All Songs", 'H', 'M'));
		assertEquals(1, db.retrieveRecordsCountOfArtistsGrouped(items, col, "Stephen Foster", 'N', 'R'));
		// The grouped count accepts a comma list too: 2 songs by these artists fall in 'S' to 'Z'.
		assertEquals(2, db.retrieveRecordsCountOfArtistsGrouped(items, col, "Traditional, Jane Taylor", 'S', 'Z'));

		// Both the name and the other-script part carry an apostrophe, which tests quoting on the
		// artist match.
		db.insertRecord(map(TYPE_ITEM[0], TYPE_ITEM[1], Globals.DB_COL_TITLE, "Molly Malone", col, "Ann O'Neill:ऐन ओ'नील"));
		assertEquals(List.of("Molly Malone"), titles(db.retrieveRecordsOfArtists(items, col, "Ann O'Neill")));
		// Ann O'Neill's one song plus one Jane Taylor song gives 2.
		assertEquals(2, db.retrieveRecordsCountOfArtists(items, col, "Ann O'Neill, Jane Taylor"));
	}

	@Test
	public void isAvailableInsideTheCallersOwnTransaction() throws Exception
	{
		// database is private, so the test reads it by reflection to open a transaction on the
		// very same SQLiteDatabase.
		Field field = DbConnection.class.getDeclaredField("database");
		field.setAccessible(true);
		SQLiteDatabase database = (SQLiteDatabase) field.get(db);
		// A daemon worker can't keep the JVM alive if isAvailable never returns.
		ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		Future<Boolean> available = worker.submit(() -> {
			// The transaction and the isAvailable call run on the same worker thread, so the check
			// happens inside the caller's own transaction.
			database.beginTransaction();
			try
			{
				return db.isAvailable();
			}
			finally
			{
				// endTransaction without setTransactionSuccessful rolls the empty transaction
				// back.
				database.endTransaction();
			}
		});
		// The 5-second timeout turns a hang into a TimeoutException, which fails the test.
		assertTrue(available.get(5, TimeUnit.SECONDS));
		worker.shutdown();
	}

	/**
	 * Inserts an open cart whose server id is "c" plus the timestamp ("cnull" when null, with no
	 * timestamp column set), finds its id through that server id, and adds one cart item that
	 * points to it by foreign key. It returns the cart id.
	 */
	private String insertCart(String timestamp)
	{
		HashMap<String, String> cart = map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_CART,
				Globals.DB_COL_CART_CART_ISOPEN, Globals.DB_RECORD_VALUE_CART_OPEN, Globals.DB_COL_SRV_ID, "c" + timestamp);
		if(timestamp != null)
			cart.put(Globals.DB_COL_TIMESTAMP, timestamp);
		db.insertRecord(cart);
		String id = db.retrieveId(map(Globals.DB_COL_SRV_ID, "c" + timestamp));
		db.insertRecord(map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_CART_ITEM, Globals.DB_COL_FOREIGN_KEY, id));
		return id;
	}

	@Test
	public void cleanUpsRemoveOldOrUntimedCartsServerRowsAndDynamicRecords()
	{
		// Backdated one minute past TIMEOUT_CART_CLEAR, so the cart counts as stale and goes
		// together with its item.
		insertCart(String.valueOf(System.currentTimeMillis() - Globals.TIMEOUT_CART_CLEAR - 60000));
		db.clearPendingCartRecords();
		assertEquals(0, count(Globals.DB_RECORD_TYPE_CART) + count(Globals.DB_RECORD_TYPE_CART_ITEM));
		// A cart with no timestamp is removed as well.
		insertCart(null);
		db.clearPendingCartRecords();
		assertEquals(0, count(Globals.DB_RECORD_TYPE_CART) + count(Globals.DB_RECORD_TYPE_CART_ITEM));
		// A cart stamped now survives, and so does its item, which still points at it.
		String fresh = insertCart(String.valueOf(System.currentTimeMillis()));
		db.clearPendingCartRecords();
		assertEquals(fresh, db.retrieveRecords(map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_CART_ITEM)).get(0).get(Globals.DB_COL_FOREIGN_KEY));
		assertEquals(1, count(Globals.DB_RECORD_TYPE_CART));

		// EXTRA_5 marks the rows: clearServerRecords(true) removes the "S" row and keeps the "D"
		// row.
		db.insertRecord(map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL, Globals.DB_COL_EXTRA_5, "S"));
		db.insertRecord(map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0, Globals.DB_COL_EXTRA_5, "D"));
		db.clearServerRecords(true);
		assertEquals(0, count(Globals.DB_RECORD_TYPE_URL));
		assertEquals(1, count(Globals.DB_RECORD_TYPE_AUTH0));
		// With false, the "D" row goes as well.
		db.clearServerRecords(false);
		assertEquals(0, count(Globals.DB_RECORD_TYPE_AUTH0));

		db.insertRecord(map(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0, Globals.DB_COL_SUB, "a@example.com"));
		db.clearDynamicRecords();
		// clearDynamicRecords empties the item, stream, picture, cart and cart item types.
		assertEquals(0, count(Globals.DB_RECORD_TYPE_ITEM) + count(Globals.DB_RECORD_TYPE_STREAM) + count(Globals.DB_RECORD_TYPE_PICTURE)
				+ count(Globals.DB_RECORD_TYPE_CART) + count(Globals.DB_RECORD_TYPE_CART_ITEM));
		// 12 rows are left, and 10 of them are artist rows.
		assertEquals(12, db.retrieveDB().size());
		assertEquals(10, count(Globals.DB_RECORD_TYPE_ARTIST));
	}

	@Test
	public void printRecordsWritesRowsAndCountsToTheLog()
	{
		// printRecordsCount logs the row and column totals, and printRecords logs one "_id=..."
		// line per row.
		db.printRecordsCount();
		db.printRecords();
		List<String> logged = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(MLog.TAG))
			logged.add(item.msg);
		assertTrue(logged.contains("Total DB Records : 31"));
		assertTrue(logged.contains("Total DB Columns : " + Globals.DB_ALL_COL.length));
		assertEquals(31, logged.stream().filter(l -> l.startsWith("_id=")).count());
		// Both checks run on one log line, which shows a row is printed whole as name=value fields
		// separated by spaces.
		assertTrue(logged.stream().anyMatch(l -> l.contains("title=Don't Stop the River ") && l.contains("extra_6=101")));
	}
}
