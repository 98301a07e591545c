/*
 * Tests the filter tab and the song list it narrows, starting each test from openFilters, which
 * opens the tab through the bottom navigation. Artist groups open and close when their header is
 * tapped, and tapping an artist chip toggles it in the selection that main.getSelectedFilters
 * reports. The search field, found with first, lists matching artists or NO_ITEMS_FOUND. Done
 * returns to the categories screen, and the Songs list then shows only the chosen artist's songs.
 */
package com.beltator.englishsongswithlyrics.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.activities.Ui;
import com.beltator.englishsongswithlyrics.globals.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The filter screen, from the bottom navigation, and the song list it filters. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    /**
     * A selected artist is shown as its name, a space and the close glyph, and tests look it up by
     * that exact text.
     */
    static final String CLOSE = " " + Globals.FONT_CHAR_CLOSE;

    /**
     * The title check confirms the filter screen is on top before a test uses it.
     */
    static MainActivity openFilters() {
        MainActivity main = Ui.start();
        Ui.nav(main, R.id.navigation_filter);
        assertEquals("Filter", main.tvTitle.getText().toString());
        return main;
    }

    /** The first view of the type under view (the search field, a group's first chip). */
    static <T extends View> T first(View view, Class<T> type) {
        // Depth-first and pre-order: the view itself is checked before its children, and the first
        // match wins.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void groupsOpenAndCloseAndChipsSelectAndDeselectAtOnce() {
        MainActivity main = openFilters();
        View screen = Ui.top(main);
        String instruction = main.getString(R.string.filter_instruction);
        assertNotNull(Ui.find(screen, instruction));
        assertNull("groups start closed", Ui.find(screen, "Stephen Foster"));

        Ui.tap(screen, "Songwriters");
        assertNotNull(Ui.find(screen, String.valueOf(Globals.FONT_CHAR_UP)));
        Ui.tap(screen, "Stephen Foster");
        // While the screen is open, each selected entry is followed by ", ".
        assertEquals("Stephen Foster, ", main.getSelectedFilters());
        assertNotNull(Ui.find(screen, "Stephen Foster" + CLOSE));
        assertNotNull(Ui.find(screen, main.getString(R.string.selected_filters)));

        // Tapping the selected entry deselects it, and the instruction comes back once nothing is
        // selected.
        Ui.tap(screen, "Stephen Foster" + CLOSE);
        assertEquals("", main.getSelectedFilters());
        assertNull(Ui.find(screen, "Stephen Foster" + CLOSE));
        assertNotNull(Ui.find(screen, instruction));

        // A second tap on the header closes the group and hides its chips again.
        Ui.tap(screen, "Songwriters");
        assertNull(Ui.find(screen, "Stephen Foster"));
    }

    @Test
    public void searchListsMatchingArtistsOrNoItemsFound() {
        MainActivity main = openFilters();
        View screen = Ui.top(main);
        EditText et = first(screen, EditText.class);
        // "zz" matches no artist.
        et.setText("zz");
        Ui.idle();
        assertNotNull(Ui.find(screen, Globals.NO_ITEMS_FOUND));

        // Lower-case "asha" still finds "Asha Verma".
        et.setText("asha");
        Ui.idle();
        assertNull(Ui.find(screen, Globals.NO_ITEMS_FOUND));
        Ui.tap(screen, "Asha Verma");
        // A pick from search stores the full "name:other-script name" value.
        assertEquals("Asha Verma:आशा वर्मा, ", main.getSelectedFilters());
        assertNotNull(Ui.find(screen, "Asha Verma" + CLOSE));

        // the group's chip for that artist deselects the searched entry
        et.setText("");
        Ui.idle();
        // Clearing the search brings the groups back, so the Performers header can be tapped.
        Ui.tap(screen, "Performers");
        Ui.tap(screen, "Asha Verma");
        assertEquals("", main.getSelectedFilters());
        assertNull(Ui.find(screen, "Asha Verma" + CLOSE));
    }

    @Test
    public void doneGoesBackAndTheListShowsOnlyTheSelectedArtistsSongs() {
        MainActivity main = openFilters();
        View screen = Ui.top(main);
        Ui.tap(screen, "Songwriters");
        Ui.tap(screen, "Stephen Foster");

        screen.findViewById(R.id.done).performClick();
        Ui.idle();
        assertTrue(main.fragMgr.findFragmentById(R.id.flMain) instanceof FragmentCategories);
        assertEquals("Song Lyrics", main.tvTitle.getText().toString());
        // After Done, the selection reads as the bare name, with no ", " and no other-script part.
        assertEquals("Stephen Foster", main.getSelectedFilters());

        // Songs on the categories screen opens the list that the selection filters.
        Ui.tap(Ui.top(main), "Songs");
        List<String> shown = Ui.texts(Ui.top(main));
        assertTrue(shown.toString(), shown.contains("Beautiful Dreamer") && shown.contains("Oh! Susanna"));
        assertFalse(shown.contains("Amazing Grace"));
    }
}
