/*
 * Each test starts a fresh MainActivity through Ui.start and drives it by tapping views found by
 * their text. It then checks the fragment on flMain, the title and back control, database rows,
 * toasts or the interstitial counter. The expectations rest on the categories and songs the app
 * starts with, Songs, Folk Songs and Nursery Rhymes; openSong and extra4 are the shared shortcuts.
 */
package com.beltator.englishsongswithlyrics.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.fragments.FragmentCategories;
import com.beltator.englishsongswithlyrics.fragments.FragmentDetails;
import com.beltator.englishsongswithlyrics.fragments.FragmentPlayer;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Start, browse to a song, its arrows, heart, interstitial and player. */
@RunWith(RobolectricTestRunner.class)
public class StartAndBrowseTest {

    /**
     * Arrows are found by the same glyph text the details screen shows, so changing those chars in
     * Globals changes both.
     */
    static final String LEFT = String.valueOf(Globals.FONT_CHAR_LEFT);
    static final String RIGHT = String.valueOf(Globals.FONT_CHAR_RIGHT);

    /**
     * Reads the stored favourite field straight from the database; with no ITEM of that server id,
     * get(0) throws.
     */
    static String extra4(MainActivity main, String srvId) {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        where.put(Globals.DB_COL_SRV_ID, srvId);
        return main.dbC.retrieveRecords(where).get(0).get(Globals.DB_COL_EXTRA_4);
    }

    /**
     * Taps a category, then one of its songs, on the top view; asserts that a details screen is
     * now on top and returns its view for further taps.
     */
    static View openSong(MainActivity main, String category, String song) {
        Ui.tap(Ui.top(main), category);
        Ui.tap(Ui.top(main), song);
        assertTrue(main.fragMgr.findFragmentById(R.id.flMain) instanceof FragmentDetails);
        return Ui.top(main);
    }

    @Test
    public void startShowsHomeAndTheBackControlReturnsToIt() {
        MainActivity main = Ui.start();
        View tvBack = main.findViewById(R.id.tvBack);
        assertEquals("Song Lyrics", main.tvTitle.getText().toString());
        assertEquals(View.GONE, tvBack.getVisibility());
        assertEquals(Arrays.asList("Home", "Favourites", "Filter", "Options"), Ui.texts(main.navigation));
        assertEquals(Arrays.asList("Songs", "Folk Songs", "Nursery Rhymes"), Ui.texts(Ui.top(main)));

        Ui.tap(Ui.top(main), "Nursery Rhymes");
        assertEquals("Nursery Rhymes", main.tvTitle.getText().toString());
        assertEquals(View.VISIBLE, tvBack.getVisibility());
        // Ui.idle follows the click so queued work finishes before the checks.
        tvBack.performClick();
        Ui.idle();
        assertTrue(main.fragMgr.findFragmentById(R.id.flMain) instanceof FragmentCategories);
        assertEquals("Song Lyrics", main.tvTitle.getText().toString());
        assertEquals(View.GONE, tvBack.getVisibility());
    }

    @Test
    public void aCategoryListsItsSongsAndASongOpensItsDetails() {
        MainActivity main = Ui.start();
        Ui.tap(Ui.top(main), "Folk Songs");
        List<String> shown = Ui.texts(Ui.top(main));
        for (String song : Arrays.asList("Auld Lang Syne", "Camptown Races", "Greensleeves", "My Bonnie Lies over the Ocean"))
            assertTrue(song + " in " + shown, shown.contains(song));
        assertFalse(shown.contains("Amazing Grace"));

        Ui.tap(Ui.top(main), "Greensleeves");
        FragmentDetails details = (FragmentDetails) main.fragMgr.findFragmentById(R.id.flMain);
        assertEquals("2003", details.idItem);
        // Four records, matching the four Folk Songs listed above.
        assertEquals(4, details.selectedRecords.size());
        assertNotNull(Ui.find(details.getView(), "Greensleeves"));
        assertEquals("Folk Songs", main.tvTitle.getText().toString());
    }

    @Test
    public void arrowsStepThroughTheListTheDetailsWereOpenedWith() {
        MainActivity main = Ui.start();
        View details = openSong(main, "Songs", "Amazing Grace");
        // Stepping with the arrows must not add back-stack entries; this count is compared again
        // after the step.
        int depth = main.fragMgr.getBackStackEntryCount();
        assertNull("no previous song before the first", Ui.find(details, LEFT));

        Ui.tap(details, RIGHT);
        details = Ui.top(main);
        assertNotNull(Ui.find(details, "Beautiful Dreamer"));
        assertEquals(depth, main.fragMgr.getBackStackEntryCount());
        Ui.tap(details, LEFT);
        assertNotNull(Ui.find(Ui.top(main), "Amazing Grace"));

        // Back returns to the Songs list; Scarborough Fair, the last song there, shows a previous
        // arrow but no next one.
        main.onBackPressed();
        Ui.idle();
        Ui.tap(Ui.top(main), "Scarborough Fair");
        assertNotNull(Ui.find(Ui.top(main), LEFT));
        assertNull("no next song after the last", Ui.find(Ui.top(main), RIGHT));
    }

    @Test
    public void theHeartStoresAndClearsTheFavourite() {
        MainActivity main = Ui.start();
        View details = openSong(main, "Songs", "Home on the Range");
        Ui.tap(details, String.valueOf(Globals.FONT_CHAR_LIKE));
        // Liking writes "_" into EXTRA_4 and unliking writes an empty string, and each shows its
        // own toast.
        assertEquals("_", extra4(main, "1004"));
        assertEquals("Added to Favourites", ShadowToast.getTextOfLatestToast());

        Ui.tap(details, String.valueOf(Globals.FONT_CHAR_LIKED));
        assertEquals("", extra4(main, "1004"));
        assertEquals("Removed from Favourites", ShadowToast.getTextOfLatestToast());
        assertNotNull(Ui.find(details, String.valueOf(Globals.FONT_CHAR_LIKE)));
    }

    @Test
    public void everyFreqthDetailsScreenAsksForAnInterstitialWhenNoneIsLoaded() {
        // The counter is static and outlives a test, so it is zeroed before the first details
        // screen.
        Globals.INTERSTITIAL_CLICKS = 0;
        MainActivity main = Ui.start();
        Ui.tap(Ui.top(main), "Songs");
        Ui.tap(Ui.top(main), "Amazing Grace");
        assertEquals(1, Globals.INTERSTITIAL_CLICKS);
        assertTrue("the first details screen preloads one", main.mInterstitialAd.isLoading());

        // No ad service answers here, so none is loaded when the count is reached: the count
        // stays and a new interstitial is asked for instead of one being shown.
        for (int i = 2; i <= Globals.INTERSTITIAL_FREQ + 1; i++)
            Ui.tap(Ui.top(main), RIGHT);
        // The first opening plus INTERSTITIAL_FREQ arrow steps (i from 2 to 6 when FREQ is 5) make
        // six details screens, so the count is 6.
        assertEquals(Globals.INTERSTITIAL_FREQ + 1, Globals.INTERSTITIAL_CLICKS);
        assertFalse(main.mInterstitialAd.isLoaded());
        assertTrue(main.mInterstitialAd.isLoading());
    }

    @Test
    public void thePlayerPlaysTheSongsVideoAndBackRestoresTheTitle() {
        FirebaseFirestore.clearAll();
        MainActivity main = Ui.start();
        // The play tap comes after sign-in and an invite of the signed-in address, the state in
        // which this test expects the player to open.
        Ui.signIn(main, "Jane Doe", "Jane", "jane@example.com");
        Ui.invite(main, "jane@example.com");

        View details = openSong(main, "Songs", "Amazing Grace");
        Ui.tap(details, String.valueOf(Globals.FONT_CHAR_PLAY_YOUTUBE));
        FragmentPlayer player = (FragmentPlayer) main.fragMgr.findFragmentById(R.id.flMain);
        WebView webView = player.getView().findViewById(R.id.wvPlayer);
        // No ?autoplay=1 suffix, so this path opens the player with playEnabled false.
        assertEquals("https://www.youtube.com/embed/AmzGrace001", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Amazing Grace", main.tvTitle.getText().toString());

        main.findViewById(R.id.tvBack).performClick();
        Ui.idle();
        assertTrue(main.fragMgr.findFragmentById(R.id.flMain) instanceof FragmentDetails);
        // Back brings the category title back, the value onDetach restores from lastTitle.
        assertEquals("Songs", main.tvTitle.getText().toString());
    }
}
