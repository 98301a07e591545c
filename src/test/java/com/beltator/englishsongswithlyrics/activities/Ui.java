package com.beltator.englishsongswithlyrics.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.globals.Globals;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Drives the app as a user does: start from LaunchActivity, find shown texts, tap them. */
public final class Ui {

    private Ui() {
    }

    /** LaunchActivity, then the MainActivity it starts. */
    public static MainActivity start() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return next(launch);
    }

    /** The MainActivity that the given activity started (after launch or a restart). */
    public static MainActivity next(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** The AUTH0 row as a sign-in stores it. */
    public static void signIn(MainActivity main, String displayName, String givenName, String email) {
        HashMap<String, String> row = new HashMap<>();
        row.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
        row.put(Globals.DB_COL_TITLE, displayName);
        row.put(Globals.DB_COL_SUB, email);
        row.put(Globals.DB_COL_CONTENT, givenName);
        main.dbC.insertRecord(row);
    }

    /** The invites document as an invite sent from MainActivity adds it. */
    public static void invite(MainActivity main, String email) {
        HashMap<String, Object> doc = new HashMap<>();
        doc.put(Globals.CUSTOM_EMAIL, email);
        main.firestore.collection(Globals.FIRESTORE_TABLE_NAME_INVITES).add(doc);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the screen on top of the container. */
    public static View top(MainActivity main) {
        return main.fragMgr.findFragmentById(R.id.flMain).getView();
    }

    /** The shown TextView whose text is exactly text, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Every shown text under root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps an item of the bottom navigation. */
    public static void nav(MainActivity main, int itemId) {
        main.navigation.findViewById(itemId).performClick();
        idle();
    }

    /** Taps the shown text (or the row holding it). */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("not shown: " + text + " in " + texts(root), view);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        idle();
    }
}
