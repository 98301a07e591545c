package com.beltator.englishsongswithlyrics.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.activities.Ui;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** The options screen, from the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    static View openOptions(MainActivity main) {
        Ui.nav(main, R.id.navigation_options);
        assertEquals("Options", main.tvTitle.getText().toString());
        return Ui.top(main);
    }

    /** Picks a spinner entry; the options screen then stores it and restarts the activity. */
    static MainActivity pick(MainActivity main, int spinnerId, int position) {
        ((Spinner) openOptions(main).findViewById(spinnerId)).setSelection(position);
        Ui.idle();
        assertTrue("restarting", main.isFinishing());
        return Ui.next(main);
    }

    @Test
    public void shareAppOpensAChooserWithTheShareTextAndAppLink() {
        MainActivity main = Ui.start();
        Ui.tap(openOptions(main), "Share App");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Globals.SHARE_CONTENT + Globals.APP_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void viewingModeIsStoredAndTheActivityRestartsInItsColours() {
        MainActivity main = Ui.start();
        assertTrue(main.isDay);
        MainActivity restarted = pick(main, R.id.spinMode, 1);
        assertEquals(Globals.FONT_MODE_NIGHT, restarted.getMode());
        assertFalse(restarted.isDay);
        int nightText = restarted.getResources().getColor(R.color.tv_night);
        assertEquals(nightText, restarted.tvColor);
        assertEquals(nightText, Ui.find(Ui.top(restarted), "Songs").getCurrentTextColor());
        assertEquals(1, ((Spinner) openOptions(restarted).findViewById(R.id.spinMode)).getSelectedItemPosition());
    }

    @Test
    public void languageIsStoredAndTheFilterScreenShowsNamesInIt() {
        MainActivity restarted = pick(Ui.start(), R.id.spinLanguage, 1);
        assertEquals(Globals.LANGUAGE_MODE_HINDI, restarted.getLanguage());
        assertEquals(Globals.LANGUAGE_MODE_HINDI, restarted.language);

        // A searched artist is stored with both names, a group chip's with the English one alone.
        restarted.modifySelectedFilterToDB("Stephen Foster:स्टीफन फोस्टर, John Newton, ");
        Ui.nav(restarted, R.id.navigation_filter);
        View screen = Ui.top(restarted);
        assertNotNull(Ui.find(screen, "स्टीफन फोस्टर " + Globals.FONT_CHAR_CLOSE));
        assertNotNull(Ui.find(screen, "John Newton " + Globals.FONT_CHAR_CLOSE));
        FiltersTest.first(screen, EditText.class).setText("asha");
        Ui.idle();
        assertNotNull(Ui.find(screen, "आशा वर्मा"));

        // a group's chip (no text in Hindi) selects the English name, and its new chip removes it
        Ui.tap(screen, "Songwriters");
        FiltersTest.first(screen, Chip.class).performClick();
        assertEquals("Stephen Foster:स्टीफन फोस्टर, John Newton, Brewster Higley, ", restarted.getSelectedFilters());
        Ui.tap(screen, "Brewster Higley " + Globals.FONT_CHAR_CLOSE);
        assertEquals("Stephen Foster:स्टीफन फोस्टर, John Newton, ", restarted.getSelectedFilters());
    }

    @Test
    public void versionShowsTheAppsVersionName() {
        MainActivity main = Ui.start();
        assertNotNull(Ui.find(openOptions(main), "Version 1.0"));
    }

    @Test
    public void signedInShowsTheAccountAndLogoutSignsOutAndRestarts() {
        MainActivity main = Ui.start();
        Ui.signIn(main, "Jane Doe", "Jane", "jane@example.com");

        View screen = openOptions(main);
        assertNotNull(Ui.find(screen, "Hi Jane Doe"));
        assertNotNull(Ui.find(screen, "jane@example.com"));
        Ui.tap(screen, "Logout");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Globals.LOGOUT_MSG, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();

        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
        assertEquals(0, main.dbC.retrieveRecords(where).size());
        assertTrue(main.isFinishing());
        screen = openOptions(Ui.next(main));
        for (int id : new int[]{R.id.userName, R.id.userEmail, R.id.tvLogout})
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
    }
}
