/*
 * Hosts every screen of the app and holds what they share; the fragments reach its public fields
 * for the database, the loading handler, the colours and the navigation. onCreate first stores the
 * screen size and files path in Globals' static fields. It then runs storeContext, storeUIHandles,
 * assignUIListeners, formatUI and loadFilters in that order, builds the Google and ad clients, and
 * adds the categories screen as the base of the fragment stack. Mode and language are read from
 * the "settings" preferences only in storeContext, so a change shows after
 * restartActivityAfterSettings rebuilds the activity. The contact invite runs contactMultiPicker,
 * then the permission callback or the picker result, then sendInvite, which also writes to
 * Firestore.
 */
package com.beltator.englishsongswithlyrics.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.db.DbConnection;
import com.beltator.englishsongswithlyrics.fragments.FragmentCategories;
import com.beltator.englishsongswithlyrics.fragments.FragmentFavourites;
import com.beltator.englishsongswithlyrics.fragments.FragmentFilters;
import com.beltator.englishsongswithlyrics.fragments.FragmentMenu;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.globals.ZCActivityLifecycle;
import com.beltator.englishsongswithlyrics.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one screen host: title bar with a back control, the fragment container flMain, a loading
 * indicator and the bottom navigation. It holds what the screens share: the database, colours and
 * fonts of the viewing mode, the language, the filter data, the Google clients and the ads.
 */
public class MainActivity extends Activity implements ZCActivityLifecycle {

    /**
     * Name of the preferences file; every settings read and write goes through prefs(), so the
     * keys below all live in this one file.
     */
    static final String PREFS = "settings";
    static final String PREF_MODE = "mode";
    static final String PREF_LANGUAGE = "language";
    /** Request codes of the contact picker and of the contacts permission asked from here. */
    public static final int RC_PICK_CONTACT = 101;
    /**
     * The two codes differ so that onRequestPermissionsResult and onActivityResult only react to
     * the requests this class starts.
     */
    public static final int RC_CONTACTS_PERMISSION = 102;

    public Context context;
    /**
     * Opened in storeContext and closed in onDestroy. The fragments and the filter methods check
     * it for null and isOpen before each query.
     */
    public DbConnection dbC;
    public FragmentManager fragMgr;
    /**
     * A new Globals instance per activity. The list screens share its IS_CLICKED flag through this
     * field.
     */
    public Globals zc;

    //region UI
    public TextView tvTitle;
    TextView tvBack;
    /**
     * Only handlerLoading changes its visibility, so callers off the main thread can toggle it
     * too.
     */
    ProgressBar pbLoading;
    public BottomNavigationView navigation;
    /** Message 1 shows the loading indicator, 0 hides it. */
    public Handler handlerLoading;
    //endregion

    //region Mode and language
    public boolean isDay;
    /**
     * bgColor, tvColor and imgBgDrawable are picked by mode in storeContext; imgBgDrawable holds a
     * drawable resource id, not a colour.
     */
    public int bgColor;
    public int tvColor;
    /**
     * Set to the day colour in both modes.
     */
    public int copy_share_color;
    public int imgBgDrawable;
    /**
     * Loaded once from the assets fonts folder in storeContext; tvBack draws its arrow glyph with
     * tfIcomoon.
     */
    public Typeface tfIcomoon, tfIcomoonFeather, tfIcoMoon1;
    /** The language ("English" or "Hindi"). */
    public String language;
    //endregion

    //region Filter data
    /** Group name -> {"English": that group's artist names}. */
    public HashMap<String, HashMap<String, List<String>>> filterMapEnglish;
    /** All artists' English and Hindi names, parallel by index. */
    public ArrayList<String> artistEnglish, artistHindi;
    //endregion

    //region Google and ads
    public FirebaseAnalytics mFirebaseAnalytics;
    public GoogleSignInClient mGoogleSignInClient;
    public FirebaseFirestore firestore;
    public AdLoader adLoader;
    /**
     * Created in onCreate; onAdClosed loads a fresh ad through requestNewInterstitial.
     */
    public InterstitialAd mInterstitialAd;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MLog.log("inmain");

        // The display size and the files directory go into Globals' static fields. STORAGE_PATH
        // ends in "/" so a file name can be appended straight away.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Globals.SCREEN_WIDTH = metrics.widthPixels;
        Globals.SCREEN_HEIGHT = metrics.heightPixels;
        Globals.STORAGE_PATH = getFilesDir() + "/";

        // The order matters. storeContext opens dbC and picks the colours and fonts.
        // storeUIHandles finds tvBack, which assignUIListeners and formatUI use. loadFilters needs
        // the open dbC.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadFilters();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The default sign-in options, plus the account's email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        firestore = FirebaseFirestore.getInstance();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Globals.INTERSTITIAL_AD_UNIT);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The next interstitial is asked for as soon as the shown one is closed.
                requestNewInterstitial();
            }
        });

        // Level 0 hides the back control. The categories screen is added without addToBackStack,
        // so it stays as the base that every pop returns to.
        setNav(0, getResources().getString(R.string.app_display_name));
        fragMgr.beginTransaction().add(R.id.flMain, new FragmentCategories(), FragmentCategories.NAME).commit();
    }

    @Override
    protected void onDestroy() {
        // Closes the connection opened in storeContext. The null check covers an onCreate that
        // failed before dbC was set.
        super.onDestroy();
        if (dbC != null)
            dbC.close();
    }

    //region Cycle
    @Override
    public void storeContext() {
        // Mode and language are read from preferences only here. setMode and setLanguage take
        // effect once a restart runs this again.
        context = this;
        zc = new Globals();
        fragMgr = getFragmentManager();
        language = getLanguage();
        // The stored mode is compared without regard to case; any value other than the day
        // constant gives the night colours.
        isDay = getMode().equalsIgnoreCase(Globals.FONT_MODE_DAY);
        if (isDay) {
            bgColor = getResources().getColor(R.color.bg_day);
            tvColor = getResources().getColor(R.color.tv_day);
            imgBgDrawable = R.drawable.img_bg_day;
        } else {
            bgColor = getResources().getColor(R.color.bg_night);
            tvColor = getResources().getColor(R.color.tv_night);
            imgBgDrawable = R.drawable.img_bg_night;
        }
        copy_share_color = getResources().getColor(R.color.copy_share_day);
        tfIcomoon = Typeface.createFromAsset(getAssets(), "fonts/icomoon.ttf");
        tfIcomoonFeather = Typeface.createFromAsset(getAssets(), "fonts/icomoon_feather.ttf");
        tfIcoMoon1 = Typeface.createFromAsset(getAssets(), "fonts/icomoon1.ttf");

        // Opened here, before loadFilters and before any fragment is added, because all of them
        // query it straight away.
        dbC = new DbConnection(this);
        dbC.open();
    }

    @Override
    public void storeUIHandles() {
        tvTitle = findViewById(R.id.tvTitle);
        tvBack = findViewById(R.id.tvBack);
        pbLoading = findViewById(R.id.pbLoading);
        navigation = findViewById(R.id.navigation);
        // The handler is bound to the main looper so any thread may send it messages. Any what
        // other than 1 hides the indicator, not only 0.
        handlerLoading = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                pbLoading.setVisibility(msg.what == 1 ? View.VISIBLE : View.GONE);
            }
        };
    }

    @Override
    public void assignUIListeners() {
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Returning true lets the bottom bar mark the tapped item as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                openNavigationItem(item.getItemId());
                return true;
            }
        });
    }

    @Override
    public void formatUI() {
        // The mode's background is painted on the window's content root, behind every fragment.
        findViewById(android.R.id.content).setBackgroundColor(bgColor);
        tvBack.setTypeface(tfIcomoon);
        // FONT_CHAR_LEFT is a glyph of the icomoon font set just above, so the typeface must be
        // set for it to show as the back arrow.
        tvBack.setText(String.valueOf(Globals.FONT_CHAR_LEFT));
    }
    //endregion

    //region Navigation
    /**
     * Home pops every screen above the categories. The other items add their screen on top, the
     * way the screens add theirs, unless that screen is already on top.
     */
    void openNavigationItem(int itemId) {
        // Popping with a null name and INCLUSIVE empties the whole back stack. Only the categories
        // screen added in onCreate is left.
        if (itemId == R.id.navigation_home) {
            fragMgr.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        Fragment fragment;
        String name;
        if (itemId == R.id.navigation_favourites) {
            fragment = new FragmentFavourites();
            name = FragmentFavourites.NAME;
        } else if (itemId == R.id.navigation_filter) {
            // The current title is handed to the filter screen through a static field, and to the
            // menu through an instance field, before either is committed.
            FragmentFilters.lastTitle = tvTitle.getText().toString();
            fragment = new FragmentFilters();
            name = FragmentFilters.NAME;
        } else {
            FragmentMenu fragmentMenu = new FragmentMenu();
            fragmentMenu.lastTitle = tvTitle.getText().toString();
            fragment = fragmentMenu;
            name = FragmentMenu.NAME;
        }
        // Only the top entry is compared. A second tap on favourites while favourites is on top
        // does nothing. If details lies above favourites, a new favourites screen is added.
        int count = fragMgr.getBackStackEntryCount();
        if (count > 0 && name.equals(fragMgr.getBackStackEntryAt(count - 1).getName()))
            return;
        // The back stack entry gets the same name as the tag, which is what the top-entry check
        // above compares.
        fragMgr.beginTransaction().add(R.id.flMain, fragment, name).addToBackStack(name).commit();

        // The analytics event is logged only when a screen was actually added, not on home or on a
        // repeated tap.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "navigation");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /** Back leaves the screen on top; on the home screen it leaves the app. */
    @Override
    public void onBackPressed() {
        // With entries left, the top screen is popped at once. With none left, only the categories
        // screen is showing and the activity finishes.
        if (fragMgr.getBackStackEntryCount() > 0)
            fragMgr.popBackStackImmediate();
        else
            super.onBackPressed();
    }

    /** Level 0 is a top screen; level 1 shows the back control. */
    public void setNav(int level, String title) {
        // Any level other than 1 hides the back control.
        tvTitle.setText(title);
        tvBack.setVisibility(level == 1 ? View.VISIBLE : View.GONE);
    }
    //endregion

    //region Helpers
    public int dpToPixels(float dp) {
        // Scales by the display density and rounds; for example, 16 dp at density 2.625 gives 42
        // px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** True when s holds a letter outside ASCII, e.g. a Hindi title. */
    public boolean isUnicode(String s) {
        // A null string counts as not Unicode.
        if (s == null)
            return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both conditions must hold. "Café" gives true at 'é', while "Hi ©" gives false
            // because © is above 127 but not a letter.
            if (c > 127 && Character.isLetter(c))
                return true;
        }
        return false;
    }
    //endregion

    //region Settings
    SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file to this app.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    public String getMode() {
        return prefs().getString(PREF_MODE, Globals.FONT_MODE_DAY);
    }

    public void setMode(String mode) {
        // commit writes synchronously, so the value is stored before a following
        // restartActivityAfterSettings reads it in storeContext.
        prefs().edit().putString(PREF_MODE, mode).commit();
    }

    public String getLanguage() {
        return prefs().getString(PREF_LANGUAGE, Globals.LANGUAGE_MODE_ENGLISH);
    }

    public void setLanguage(String language) {
        // Written synchronously for the same reason as setMode.
        prefs().edit().putString(PREF_LANGUAGE, language).commit();
    }

    /** Starts this activity afresh so every screen is built with the stored settings. */
    public void restartActivityAfterSettings() {
        // The same launching intent is reused. finish followed by startActivity gives a new
        // MainActivity whose onCreate re-reads the settings.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /** Signs the Google client out, then restarts signed out. */
    public void logout() {
        // onComplete fires whether sign-out succeeds or fails, so the restart always follows.
        mGoogleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                restartActivityAfterSettings();
            }
        });
    }
    //endregion

    //region Filters
    /** Reads the artists of the filter screen: one ARTIST row per artist, grouped by its name. */
    void loadFilters() {
        // LinkedHashMap keeps the groups in the order of their first record; each inner map holds
        // only the "English" key.
        filterMapEnglish = new LinkedHashMap<>();
        artistEnglish = new ArrayList<>();
        artistHindi = new ArrayList<>();
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ARTIST);
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailable();
            // Each ARTIST record adds one entry to both artist lists, duplicates included, so the
            // two lists stay parallel by index.
            for (HashMap<String, String> record : dbC.retrieveRecords(where)) {
                String group = record.get(Globals.DB_COL_NAME);
                artistEnglish.add(record.get(Globals.DB_COL_TITLE));
                artistHindi.add(record.get(Globals.DB_COL_SUB));
                // The group's list is created on its first record. For example, records (A,x),
                // (B,y), (A,z) give A to [x,z] and B to [y], and artistEnglish becomes [x,y,z].
                if (!filterMapEnglish.containsKey(group)) {
                    HashMap<String, List<String>> names = new HashMap<>();
                    names.put(Globals.LANGUAGE_MODE_ENGLISH, new ArrayList<String>());
                    filterMapEnglish.put(group, names);
                }
                filterMapEnglish.get(group).get(Globals.LANGUAGE_MODE_ENGLISH).add(record.get(Globals.DB_COL_TITLE));
            }
        }
    }

    /** The stored selection string, "" when nothing is selected. */
    public String getSelectedFilters() {
        // Only the first FILTER record is read. No record, a null content value or a closed
        // database all give "".
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_FILTER);
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailable();
            ArrayList<HashMap<String, String>> records = dbC.retrieveRecords(where);
            if (records.size() > 0 && records.get(0).get(Globals.DB_COL_CONTENT) != null)
                return records.get(0).get(Globals.DB_COL_CONTENT);
        }
        return "";
    }

    /**
     * Writes the string to the content column of the FILTER record(s), the same value
     * getSelectedFilters returns and FragmentList filters by.
     */
    public void modifySelectedFilterToDB(String selectedFilters) {
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_FILTER);
        HashMap<String, String> values = new HashMap<>();
        values.put(Globals.DB_COL_CONTENT, selectedFilters);
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailable();
            dbC.updateRecord(values, where);
        }
    }
    //endregion

    //region Ads
    public void requestNewInterstitial() {
        // A new request is built on each load.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Binds a loaded native ad to the views of unified_ad_view; the media gets maxWidth x imageHeight. */
    public void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, int maxWidth, int imageHeight) {
        // The media view gets fixed LinearLayout params of maxWidth by imageHeight, replacing its
        // layout size.
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        mediaView.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, imageHeight));
        adView.setMediaView(mediaView);
        // Each asset view is registered with the ad view before setNativeAd is called at the end.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getHeadlineView()).setTextColor(tvColor);
        // Body, call-to-action and icon are optional. Each branch sets visibility both ways, so a
        // view hidden for one ad shows again for the next.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // setNativeAd comes last, after every asset view is registered and filled.
        adView.setNativeAd(nativeAd);
        adView.setVisibility(View.VISIBLE);
    }
    //endregion

    //region Contacts invite
    /**
     * Opens the contact picker. Without the contacts permission it asks for it first and opens
     * the picker once it is granted.
     */
    public void contactMultiPicker() {
        // Runtime permission exists only from API 23. Older versions skip the check. After the
        // request, the method returns and is called again from onRequestPermissionsResult once the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, RC_CONTACTS_PERMISSION);
            return;
        }
        // The picker lists phone numbers, so the returned URI points at a phone row with a NUMBER
        // column.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, RC_PICK_CONTACT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an interrupted request with empty grantResults, leaves the picker closed.
        if (requestCode == RC_CONTACTS_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            contactMultiPicker();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, sends nothing.
        if (requestCode == RC_PICK_CONTACT && resultCode == RESULT_OK && data != null && data.getData() != null)
            sendInvite(data.getData());
    }

    /**
     * Sends the invite text to the picked contact and records the signed-in user in the invites
     * collection, which lets their next play, copy or share through.
     */
    void sendInvite(Uri contactUri) {
        String number = null;
        // Only the NUMBER column is queried, and only the first row is read. A null cursor or no
        // row leaves number null.
        Cursor cursor = getContentResolver().query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                number = cursor.getString(0);
            cursor.close();
        }
        MLog.log("Invite contact : " + number);
        String text = Globals.SHARE_CONTENT + Globals.APP_LINK;
        Intent invite;
        // With a number, the invite goes as an SMS to it; Uri.encode escapes characters such as
        // '+'. Without one, a plain-text share lets the user pick the app.
        if (number != null) {
            invite = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
            invite.putExtra("sms_body", text);
        } else {
            invite = new Intent(Intent.ACTION_SEND);
            invite.setType("text/plain");
        }
        // Subject and text are added to both kinds of intent; the chooser opens before any
        // Firestore work starts.
        invite.putExtra(Intent.EXTRA_SUBJECT, Globals.SHARE_SUBJECT);
        invite.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(invite, "Invite"));

        // The email comes from the sub column of the first local AUTH0 record.
        HashMap<String, String> where = new HashMap<>();
        where.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
        ArrayList<HashMap<String, String>> auth = new ArrayList<>();
        if (dbC != null && dbC.isOpen()) {
            dbC.isAvailable();
            auth = dbC.retrieveRecords(where);
        }
        // Without an AUTH0 record nothing is written to Firestore; the invite itself has already
        // been sent.
        if (auth.size() == 0)
            return;
        final String email = auth.get(0).get(Globals.DB_COL_SUB);
        // One invites document per email: a second one would open the player twice.
        firestore.collection(Globals.FIRESTORE_TABLE_NAME_INVITES).whereEqualTo(Globals.CUSTOM_EMAIL, email)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The document is added only when the lookup succeeded and found none for
                        // this email; a failed lookup writes nothing.
                        if (task.isSuccessful() && task.getResult().size() == 0) {
                            Map<String, Object> invite = new HashMap<>();
                            invite.put(Globals.CUSTOM_EMAIL, email);
                            firestore.collection(Globals.FIRESTORE_TABLE_NAME_INVITES).add(invite);
                        }
                    }
                });
    }
    //endregion
}
