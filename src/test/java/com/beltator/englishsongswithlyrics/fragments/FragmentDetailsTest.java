/*
 * Reaches the song details screen through MainActivity as a user would (Home, the Songs category,
 * a song title) and checks its sign-in, invite, play, copy and share gates. setUp starts a stub
 * server on the port of Globals.SERVER_BASE, resets Firestore and the static FileProvider cache,
 * and builds a fresh MainActivity, so each test starts signed out and uninvited. A test signs in
 * either by writing the AUTH0 row (Ui.signIn) or by answering the account chooser (answerSignIn),
 * and it invites with Ui.invite. Results are read from dialogs, the clipboard, started intents and
 * Firestore queries. The helpers find, click, idle and waitFor run the main looper after each
 * step, so the app's posted and background work has finished before the next assertion.
 */
package com.beltator.englishsongswithlyrics.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.activities.Ui;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The details screen, reached from MainActivity as a user reaches it (Home, a category, a song),
 * with the server replacement on the port of Globals.SERVER_BASE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentDetailsTest {

    /**
     * The account used by sign-in, by invites and by the users() query.
     */
    static final String EMAIL = "ann@example.com";
    /**
     * The button glyphs, which find looks up by their exact text.
     */
    static final String PLAY = String.valueOf(Globals.FONT_CHAR_PLAY_YOUTUBE);
    static final String COPY = String.valueOf(Globals.FONT_CHAR_COPY_TO_CLIPBOARD);
    static final String SHARE = String.valueOf(Globals.FONT_CHAR_SHARE);

    StubServer server;
    MainActivity act;

    @Before
    public void setUp() throws Exception {
        // The stub server serves the files under stubs/server-files on the port the app is
        // configured to call.
        server = StubServer.start(URI.create(Globals.SERVER_BASE).getPort(), new File("stubs/server-files"));
        // Cleared before each test so that users() counts only documents the test itself causes.
        FirebaseFirestore.clearAll();
        // FileProvider caches its roots statically; each test has new app folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Built directly rather than through LaunchActivity. Idling lets Home appear so open can
        // tap a category.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signed out, the screen shows only the first 100 characters of the lyrics plus "..." together
     * with the sign-in panel.
     */
    @Test
    public void signedOutShowsTeaserAndSignInPanelCachesPictureAndCountsView() throws Exception {
        FragmentDetails details = open("Songs", "Amazing Grace");
        String lyrics = item("1001").get(Globals.DB_COL_CONTENT).replace("<br />", "\n");
        assertEquals("Songs", act.tvTitle.getText().toString());
        assertNotNull(find(details.getView(), "Amazing Grace"));
        assertNotNull(find(details.getView(), lyrics.substring(0, 100) + "..."));
        assertNull(find(details.getView(), lyrics));
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.rl_google).getVisibility());

        File picture = new File(Globals.STORAGE_PATH + "amazing_grace.png");
        // Waits until the picture is cached and the server has recorded exactly one view of item
        // 1001.
        waitFor(() -> picture.length() > 10 && server.viewCount("1001") == 1);
        // IMG_PREFIX serves as the id of the picture's ImageView.
        ImageView image = (ImageView) details.getView().findViewById(FragmentDetails.IMG_PREFIX);
        // the teal placeholder that the server holds for this picture
        assertEquals(0xFF2A9D8F, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test
    public void signedInShowsFullLyricsWithoutPanel() {
        Ui.signIn(act, "Ann Lee", "Ann", EMAIL);
        FragmentDetails details = open("Songs", "Beautiful Dreamer");
        assertNotNull(find(details.getView(), item("1002").get(Globals.DB_COL_CONTENT).replace("<br />", "\n")));
        assertEquals(View.GONE, details.getView().findViewById(R.id.rl_google).getVisibility());
    }

    @Test
    public void playAsksSignInThenInviteThenOpensPlayer() {
        FragmentDetails details = open("Songs", "Beautiful Dreamer");
        TextView play = find(details.getView(), PLAY);
        // After passChecks the user is both signed in and invited, so this click opens the player.
        passChecks(play, Globals.ALERT_PLAY);
        click(play);
        FragmentPlayer player = (FragmentPlayer) act.fragMgr.findFragmentByTag(FragmentPlayer.NAME);
        assertEquals("1002", player.idItem);
        // Opened from the list, the player does not start playing on its own.
        assertFalse(player.playEnabled);

        // a screen opened with enableAll plays at once
        FragmentDetails guide = new FragmentDetails();
        // The fields are set before the commit so the fragment already has them when its view is
        // built.
        guide.idStream = "101";
        guide.idItem = "1002";
        guide.serverStreamId = "101";
        guide.enableAll = true;
        act.fragMgr.beginTransaction().add(R.id.flMain, guide, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
        idle();
        click(find(guide.getView(), PLAY));
        assertTrue(((FragmentPlayer) act.fragMgr.findFragmentByTag(FragmentPlayer.NAME)).playEnabled);
    }

    @Test
    public void copyPutsLyricsAndLinksOnClipboardOnceInvited() {
        FragmentDetails details = open("Songs", "Beautiful Dreamer");
        TextView copy = find(details.getView(), COPY);
        // Copy passes through the same sign-in and invite gates, with the copy alert as the invite
        // title.
        passChecks(copy, Globals.ALERT_COPY_TO_CLIPBOARD);
        click(copy);
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // Expected text: the lyrics with <br /> turned into newlines, a blank line, "Video Link :
        // " and the video URL, then SHARE_CONTENT, then the download link.
        assertEquals(item("1002").get(Globals.DB_COL_CONTENT).replace("<br />", "\n")
                + "\n\nVideo Link : https://www.youtube.com/watch?v=BeauDream02\n\n" + Globals.SHARE_CONTENT
                + "\n\nClick Here to Download : " + Globals.APP_LINK,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareSendsDownloadedPictureTextAloneOrThumbnail() throws Exception {
        FragmentDetails details = open("Songs", "Scarborough Fair");
        File picture = new File(Globals.STORAGE_PATH + "scarborough_fair.png");
        waitFor(() -> picture.length() > 10);
        // once the picture is downloaded, share asks only for sign-in, then sends that file
        click(find(details.getView(), SHARE));
        // Signed out, share first asks for sign-in, and the negative button only dismisses the
        // dialog.
        assertEquals(Globals.SIGN_IN_CONTINUE, shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        Ui.signIn(act, "Ann Lee", "Ann", EMAIL);
        click(find(details.getView(), SHARE));
        // Share starts a chooser, and the inner intent in EXTRA_INTENT carries the content URI of
        // the downloaded picture.
        Intent sent = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // a later visit finds the picture cached; this song has no video link: text alone
        details = reopen("Scarborough Fair");
        click(find(details.getView(), SHARE));
        // Signed in but not invited, share offers an invite instead.
        assertEquals(Globals.ALERT_SHARE, shadowOf(latestDialog()).getTitle().toString());
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        Ui.invite(act, EMAIL);
        click(find(details.getView(), SHARE));
        sent = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no picture and no video link, only the text is sent, starting with the title and a
        // blank line.
        assertEquals("text/plain", sent.getType());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Scarborough Fair\n\n"));
        assertFalse(text.contains("Video Link"));

        // a song with a video link sends its large thumbnail with the text
        reopen("Beautiful Dreamer");
        // The first reopen starts the thumbnail download; the wait lets it finish and the second
        // reopen finds it cached.
        File thumbnail = new File(Globals.STORAGE_PATH + "BeauDream02");
        waitFor(() -> thumbnail.length() > 10);
        details = reopen("Beautiful Dreamer");
        click(find(details.getView(), SHARE));
        // This share starts its activity later, so the test waits for the start before reading it.
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        sent = lastStarted();
        assertEquals("image/*", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Video Link : https://www.youtube.com/watch?v=BeauDream02"));
        assertEquals(act.getPackageName() + ".fileprovider", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void signInStoresAccountRestartsAndAddsUserOnce() {
        FragmentDetails details = open("Songs", "Beautiful Dreamer");
        // A cancelled chooser stores no account and does not restart the activity.
        answerSignIn(details, null);
        assertEquals(0, authRows().size());
        assertFalse(act.isFinishing());

        answerSignIn(details, EMAIL);
        HashMap<String, String> row = authRows().get(0);
        // The stored row keeps the display name as title, the email as sub and the given name as
        // content, the same layout Ui.signIn writes.
        assertEquals("Ann Lee", row.get(Globals.DB_COL_TITLE));
        assertEquals(EMAIL, row.get(Globals.DB_COL_SUB));
        assertEquals("Ann", row.get(Globals.DB_COL_CONTENT));
        assertTrue(act.isFinishing());
        // Sign-in finishes the activity and starts MainActivity again.
        Intent restart = lastStarted();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The first sign-in of this account adds one users document.
        assertEquals(1, users());

        // signed out again, the same account signs in without a second users document
        act.dbC.deleteRecord(authWhere());
        // Rebuilt from the restart intent, as a relaunch after sign-in would be.
        act = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();
        answerSignIn(open("Songs", "Beautiful Dreamer"), EMAIL);
        assertEquals(1, authRows().size());
        // Still one users document: a repeat sign-in does not add another.
        assertEquals(1, users());
    }

    @Test
    public void invitingAContactLetsTheNextPlayThrough() {
        Ui.signIn(act, "Ann Lee", "Ann", EMAIL);
        FragmentDetails details = open("Songs", "Beautiful Dreamer");
        TextView play = find(details.getView(), PLAY);
        click(play);
        // Signed in without an invite, the positive button accepts the invite offer.
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // without the contacts permission the screen asks for it once; no picker yet
        String[] contacts = {Manifest.permission.READ_CONTACTS};
        // Robolectric records the permission request as an activity started for a result, with the
        // permission names as an extra.
        ShadowActivity.IntentForResult ask = shadowOf(act).getNextStartedActivityForResult();
        assertArrayEquals(contacts, ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // No contact picker has started while the permission is still pending.
        assertNull(shadowOf(act).peekNextStartedActivityForResult());
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is delivered as the result of the recorded request, which lets the screen go
        // on to the picker.
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, contacts)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        idle();

        ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        // A cursor that reports a first row and gives the same number for any column, enough for
        // the screen's single lookup.
        shadowOf(act.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return "5550100";
            }

            @Override
            public void close() {}
        });
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
        Intent sent = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite goes out as an SMS to the picked number, with the share text and app link as
        // its body.
        assertEquals("smsto:5550100", sent.getDataString());
        assertEquals(Globals.SHARE_CONTENT + Globals.APP_LINK, sent.getStringExtra("sms_body"));

        // After the invite, the same play button goes straight to the player.
        click(play);
        assertNotNull(act.fragMgr.findFragmentByTag(FragmentPlayer.NAME));
    }

    @Test
    public void failedInviteAndUserQueriesChangeNothing() {
        server.stop(); // offline: no thumbnail download takes over the share button either
        FragmentDetails details = open("Songs", "Beautiful Dreamer");
        // From here on Firestore queries fail, so the user and invite lookups cannot complete.
        FirebaseFirestore.failQueries(new IllegalStateException("offline"));
        answerSignIn(details, EMAIL);
        // The local account row is stored even though the queries fail.
        assertEquals(1, authRows().size());
        // Drains the restart so that the later peek sees only starts caused by the buttons.
        lastStarted();
        for (String button : new String[]{PLAY, COPY, SHARE}) {
            click(find(details.getView(), button));
        }
        // With the lookups failing, no button shows a dialog, opens the player or starts an
        // activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(act.fragMgr.findFragmentByTag(FragmentPlayer.NAME));
        assertNull(shadowOf(act).peekNextStartedActivity());
        // Queries work again, so users() can show that no users document was added.
        FirebaseFirestore.failQueries(null);
        assertEquals(0, users());
    }

    /**
     * Signed out, the button asks for sign-in and OK starts it; signed in without an invite, it
     * offers to invite; then the user is invited.
     */
    void passChecks(TextView button, String inviteTitle) {
        click(button);
        assertEquals(Globals.SIGN_IN_CONTINUE, shadowOf(latestDialog()).getMessage().toString());
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // OK starts the account chooser for a result, which stays unanswered; the sign-in is
        // instead written straight to the database.
        assertEquals(GoogleSignIn.ACTION_CHOOSE_ACCOUNT, shadowOf(act).getNextStartedActivityForResult().intent.getAction());
        Ui.signIn(act, "Ann Lee", "Ann", EMAIL);
        click(button);
        assertEquals(inviteTitle, shadowOf(latestDialog()).getTitle().toString());
        // The negative button dismisses the invite offer, and Ui.invite then adds the invites
        // document so the next press goes through.
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        Ui.invite(act, EMAIL);
    }

    /** Taps the sign-in panel and answers with an account (null: none chosen). */
    void answerSignIn(FragmentDetails details, String email) {
        click(details.getView().findViewById(R.id.rl_google));
        Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignIn.ACTION_CHOOSE_ACCOUNT, request.getAction());
        // The extras carry the chosen account; with no account, the data is null.
        Intent answer = email == null ? null : new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann Lee").putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Ann")
                .putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Lee");
        // No account is answered as RESULT_CANCELED, an account as RESULT_OK.
        shadowOf(act).receiveResult(request, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        idle();
    }

    int users() {
        // Reads getResult() right after get(), so the query has to be complete by the time it
        // returns.
        return FirebaseFirestore.getInstance().collection(Globals.FIRESTORE_TABLE_NAME_USERS)
                .whereEqualTo(Globals.CUSTOM_EMAIL, EMAIL).get().getResult().size();
    }

    /**
     * Matches every AUTH0 row, whatever the account.
     */
    static HashMap<String, String> authWhere() {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
        return where;
    }

    ArrayList<HashMap<String, String>> authRows() {
        return act.dbC.retrieveRecords(authWhere());
    }

    HashMap<String, String> item(String srvId) {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        where.put(Globals.DB_COL_SRV_ID, srvId);
        // get(0) throws IndexOutOfBoundsException when no item has that server id.
        return act.dbC.retrieveRecords(where).get(0);
    }

    /** Taps the category on Home (unless null), then the song in its list. */
    FragmentDetails open(String category, String title) {
        // Null skips Home, for when the list is already on top, as in reopen.
        if (category != null) {
            click(find(act.fragMgr.findFragmentByTag(FragmentCategories.NAME).getView(), category));
        }
        // The click listener is on the row, so the title's parent is clicked; a missing title
        // fails with a NullPointerException.
        click((View) find(act.fragMgr.findFragmentByTag(FragmentList.NAME).getView(), title).getParent());
        return (FragmentDetails) act.fragMgr.findFragmentByTag(FragmentDetails.NAME);
    }

    /** Back to the list, and the song again. */
    FragmentDetails reopen(String title) {
        // Back pops the details screen and leaves the list on top.
        act.onBackPressed();
        idle();
        return open(null, title);
    }

    AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The activity started last; the ones before it are dropped. */
    Intent lastStarted() {
        // Returns null when nothing was started. The loop below empties the queue, so a later
        // peekNextStartedActivity sees only new starts.
        Intent last = shadowOf(act).getNextStartedActivity();
        while (shadowOf(act).getNextStartedActivity() != null) {
            // Robolectric hands the started activities back newest first
        }
        return last;
    }

    /**
     * Unlike Ui.find, this does not check visibility, so hidden views match as well; the search is
     * depth-first and stops at the first match.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(View view) {
        // A missing view fails here as an assertion instead of a NullPointerException inside
        // performClick.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    static void idle() {
        // Runs everything queued on the main looper, including work posted back from background
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background tasks run (up to 10 s) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks before each 20 ms sleep, so a condition that already holds returns at once; after
        // 500 tries the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
