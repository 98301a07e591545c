/*
 * Exercises the favourites tab as a user reaches it, using the Ui helpers to start the app, tap
 * the bottom navigation and read the texts shown. Songs are marked liked by writing into EXTRA_4
 * of item rows before the tab opens. The second test starts a stub server on port 8089 from
 * stubs/server-files so that thumbnails can download. It then polls until one is cached under
 * STORAGE_PATH, taps a heart to unlike a song, and opens a remaining song's details.
 */
package com.beltator.englishsongswithlyrics.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.activities.Ui;
import com.beltator.englishsongswithlyrics.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

/** The favourites screen, from the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * Updates the item row with that server id; the tests pass "_" as the value that lists a song
     * here.
     */
    static void like(MainActivity main, String srvId, String value) {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        where.put(Globals.DB_COL_SRV_ID, srvId);
        HashMap<String, String> values = new HashMap<>();
        values.put(Globals.DB_COL_EXTRA_4, value);
        main.dbC.updateRecord(values, where);
    }

    @Test
    public void withoutLikedSongsItSaysSoAndBackRestoresTheTitle() {
        MainActivity main = Ui.start();
        Ui.nav(main, R.id.navigation_favourites);
        View screen = Ui.top(main);
        assertEquals("Favourites", main.tvTitle.getText().toString());
        assertNotNull(Ui.find(screen, "No favourites selected!"));

        // Back leaves the tab, and the app title returns.
        main.findViewById(R.id.tvBack).performClick();
        Ui.idle();
        assertEquals("Song Lyrics", main.tvTitle.getText().toString());
    }

    @Test
    public void likedSongsShowWithThumbnailsAndTheHeartRemovesOne() throws Exception {
        // Stopped in the finally block, so the port is freed even when an assertion fails.
        StubServer server = StubServer.start(8089, new File("stubs/server-files"));
        try {
            MainActivity main = Ui.start();
            like(main, "1001", "_");
            like(main, "1004", "_");
            like(main, "2001", "_"); // another stream: not listed
            Ui.nav(main, R.id.navigation_favourites);
            List<String> shown = Ui.texts(Ui.top(main));
            assertTrue(shown.toString(), shown.contains("Amazing Grace") && shown.contains("Home on the Range"));
            assertFalse(shown.contains("Auld Lang Syne"));

            File thumbnail = new File(Globals.STORAGE_PATH + "AmzGrace001");
            // Polls up to 100 times 50 ms, that is 5 s, idling the main looper each round so the
            // download's posted work can run.
            for (int i = 0; i < 100 && !thumbnail.exists(); i++) {
                Thread.sleep(50);
                Ui.idle();
            }
            // More than 10 bytes rules out an empty or truncated file.
            assertTrue("thumbnail downloaded and cached", thumbnail.length() > 10);

            // tap takes the first shown heart, and the checks below show that it belonged to
            // Amazing Grace.
            Ui.tap(Ui.top(main), String.valueOf(Globals.FONT_CHAR_LIKED));
            assertEquals("Removed from Favourites", ShadowToast.getTextOfLatestToast());
            shown = Ui.texts(Ui.top(main));
            assertFalse(shown.contains("Amazing Grace"));
            assertTrue(shown.contains("Home on the Range"));

            // tap climbs from the title to the clickable row.
            Ui.tap(Ui.top(main), "Home on the Range");
            FragmentDetails details = (FragmentDetails) main.fragMgr.findFragmentById(R.id.flMain);
            assertEquals("1004", details.idItem);
            // Details opened from favourites carry just the one tapped record.
            assertEquals(1, details.selectedRecords.size());
        } finally {
            server.stop();
        }
    }
}
