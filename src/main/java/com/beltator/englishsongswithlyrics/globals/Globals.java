/*
 * Every member but IS_CLICKED is static and read by class name. Only four statics are not final:
 * SCREEN_WIDTH, SCREEN_HEIGHT, STORAGE_PATH and INTERSTITIAL_CLICKS, which start at 0 or empty and
 * change while the app runs. SERVER_BASE is read from the app.server system property once, when
 * the class loads, and the three server addresses are built from it then, so the property must be
 * set before Globals is first used. The DB_COL names, gathered in DB_ALL_COL, and the
 * DB_RECORD_TYPE values of the type column describe the rows of DB_TABLE.
 */
package com.beltator.englishsongswithlyrics.globals;

/**
 * App-wide constants: database layout, record types, analytics event names, dialog texts, glyphs,
 * sizes and server addresses. MainActivity also holds one instance for the IS_CLICKED flag.
 */
public class Globals
{
	/** Set when a list row has been tapped, so a double tap opens only one details screen. */
	public boolean IS_CLICKED = false;

	// Project and server
	public static final String PID = "1";
	/** The one server setting (no trailing slash); -Dapp.server points it elsewhere. */
	public static final String SERVER_BASE = System.getProperty("app.server", "http://localhost:8089");
	/**
	 * Each address joins SERVER_BASE with a path that starts with a slash, which is why the base
	 * must not end with one.
	 */
	public static final String API_POST_VIEW = SERVER_BASE + "/api/view";
	public static final String UPLOADS = SERVER_BASE + "/uploads";
	public static final String YOUTUBE_TH_PREFIX = SERVER_BASE + "/vi/";
	public static final String YOUTUBE_TH_POSTFIX = "/default.png";
	public static final String YOUTUBE_TH_POSTFIX_LARGE = "/large.png";
	public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.beltator.englishsongswithlyrics";
	// Google's published test ad units
	public static final String NATIVE_AD_UNIT = "ca-app-pub-3940256099942544/2247696110";
	public static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-3940256099942544/1033173712";
	public static final String FIRESTORE_TABLE_NAME_USERS = "users";
	public static final String FIRESTORE_TABLE_NAME_INVITES = "invites";
	public static final String CUSTOM_EMAIL = "email";
	public static final String CUSTOM_NAME = "name";

	// Set at start by MainActivity
	public static int SCREEN_WIDTH = 0;
	/**
	 * FragmentPlayer sizes its video from SCREEN_WIDTH, so while these are still 0 its player is 0
	 * px high.
	 */
	public static int SCREEN_HEIGHT = 0;
	public static String STORAGE_PATH = "";

	// Interstitial: one is shown every INTERSTITIAL_FREQ details screens
	public static int INTERSTITIAL_CLICKS = 0;
	/**
	 * INTERSTITIAL_CLICKS is static and nothing here resets it, so it counts across all details
	 * screens for the life of the process. StartAndBrowseTest sets it to 0 first and, with no ad
	 * loaded, sees it reach INTERSTITIAL_FREQ + 1 = 6.
	 */
	public static final int INTERSTITIAL_FREQ = 5;

	// Sizes: MARGIN and SPACING in dp, images in px
	public static final int MARGIN = 8;
	public static final int SPACING = 10;
	/**
	 * If passed as the requested size to ImageProcessingFunctions, 256 turns a 1024 x 1024 picture
	 * into inSampleSize 4 and a 256 x 256 bitmap; 1024 decodes a 2048 x 2048 picture at
	 * inSampleSize 2.
	 */
	public static final int IMG_TH_MAX_SIZE = 256;
	public static final int IMG_DETAIL_MAX_SIZE = 1024;
	/** Open carts older than this (ms) are cleared. */
	public static final long TIMEOUT_CART_CLEAR = 30 * 60 * 1000L;
	public static final boolean SHOW_SUBTITLE_TOP = false;

	// Database
	public static final String DB_TABLE = "records";
	/**
	 * The local row id: items store their stream's _id in DB_COL_FOREIGN_KEY, as FragmentPlayer's
	 * lookup shows.
	 */
	public static final String DB_COL_ID = "_id";
	public static final String DB_COL_TYPE = "type";
	public static final String DB_COL_NAME = "name";
	/**
	 * The id the server gave the record; FragmentPlayer matches streams against idStream and items
	 * against idItem in this column.
	 */
	public static final String DB_COL_SRV_ID = "srv_id";
	public static final String DB_COL_TITLE = "title";
	public static final String DB_COL_SUB = "sub";
	public static final String DB_COL_CONTENT = "content";
	public static final String DB_COL_TIMESTAMP = "timestamp";
	public static final String DB_COL_FOREIGN_KEY = "foreign_key";
	public static final String DB_COL_PATH_ORIG = "path_orig";
	public static final String DB_COL_PATH_TH = "path_th";
	public static final String DB_COL_PATH_PROC = "path_proc";
	public static final String DB_COL_CART_CART_ISOPEN = "cart_isopen";
	public static final String DB_COL_EXTRA_1 = "extra_1";
	/**
	 * For songs, the video link FragmentPlayer loads.
	 */
	public static final String DB_COL_EXTRA_2 = "extra_2";
	/** For songs: the artists, "English:Hindi" entries joined by ", ". */
	public static final String DB_COL_EXTRA_3 = "extra_3";
	/**
	 * For songs, the favourite mark: StartAndBrowseTest expects "_" after the heart is tapped and
	 * an empty string after it is tapped again.
	 */
	public static final String DB_COL_EXTRA_4 = "extra_4";
	public static final String DB_COL_EXTRA_5 = "extra_5";
	/**
	 * Matched against FragmentPlayer.serverStreamId when an item is looked up.
	 */
	public static final String DB_COL_EXTRA_6 = "extra_6";
	/**
	 * Lists all 19 column names in declaration order; a column declared above but not added here
	 * is left out of this list.
	 */
	public static final String[] DB_ALL_COL = {DB_COL_ID, DB_COL_TYPE, DB_COL_NAME, DB_COL_SRV_ID, DB_COL_TITLE,
			DB_COL_SUB, DB_COL_CONTENT, DB_COL_TIMESTAMP, DB_COL_FOREIGN_KEY, DB_COL_PATH_ORIG, DB_COL_PATH_TH,
			DB_COL_PATH_PROC, DB_COL_CART_CART_ISOPEN, DB_COL_EXTRA_1, DB_COL_EXTRA_2, DB_COL_EXTRA_3,
			DB_COL_EXTRA_4, DB_COL_EXTRA_5, DB_COL_EXTRA_6};

	/**
	 * Values of DB_COL_TYPE. In FragmentPlayer a STREAM row is found first, and its ITEM rows are
	 * then selected by foreign key.
	 */
	public static final String DB_RECORD_TYPE_STREAM = "STREAM";
	public static final String DB_RECORD_TYPE_ITEM = "ITEM";
	public static final String DB_RECORD_TYPE_PICTURE = "PICTURE";
	public static final String DB_RECORD_TYPE_URL = "URL";
	public static final String DB_RECORD_TYPE_LOCATION = "LOCATION";
	public static final String DB_RECORD_TYPE_CONTACT = "CONTACT";
	public static final String DB_RECORD_TYPE_ATTACHMENT = "ATTACHMENT";
	public static final String DB_RECORD_TYPE_DISCOUNT = "DISCOUNT";
	public static final String DB_RECORD_TYPE_COUPON = "COUPON";
	public static final String DB_RECORD_TYPE_TAX_1 = "TAX_1";
	public static final String DB_RECORD_TYPE_TAX_2 = "TAX_2";
	public static final String DB_RECORD_TYPE_CART_ITEM = "CART_ITEM";
	public static final String DB_RECORD_TYPE_CART = "CART";
	public static final String DB_RECORD_TYPE_AUTH0 = "AUTH0";
	/** Artist of the filter screen: NAME = group, TITLE = English name, SUB = Hindi name. */
	public static final String DB_RECORD_TYPE_ARTIST = "ARTIST";
	/** The one row whose CONTENT holds the selected filter string. */
	public static final String DB_RECORD_TYPE_FILTER = "FILTER";
	public static final String DB_RECORD_VALUE_CART_OPEN = "1";

	// Settings
	public static final String FONT_MODE_DAY = "Day";
	public static final String FONT_MODE_NIGHT = "Night";
	public static final String LANGUAGE_MODE_ENGLISH = "English";
	public static final String LANGUAGE_MODE_HINDI = "Hindi";

	// Glyphs (DejaVu Sans has each)
	public static final char FONT_CHAR_LEFT = '\u2039';
	/**
	 * The tests find the arrow controls by these glyphs: StartAndBrowseTest taps a view by the
	 * text LEFT or RIGHT. It also checks that the first song shows no LEFT and the last no RIGHT.
	 */
	public static final char FONT_CHAR_RIGHT = '\u203A';
	public static final char FONT_CHAR_UP = '\u25B2';
	public static final char FONT_CHAR_DOWN = '\u25BC';
	public static final char FONT_CHAR_LIKE = '\u2661';
	/**
	 * The tests tap the LIKE heart to add a favourite, then find LIKED, tap it to remove the
	 * favourite and find LIKE again.
	 */
	public static final char FONT_CHAR_LIKED = '\u2665';
	/**
	 * Tapping this glyph on a details screen opens FragmentPlayer in StartAndBrowseTest.
	 */
	public static final char FONT_CHAR_PLAY_YOUTUBE = '\u25B6';
	public static final char FONT_CHAR_SHARE = '\u27A6';
	public static final char FONT_CHAR_COPY_TO_CLIPBOARD = '\u2750';
	public static final char FONT_CHAR_CLOSE = '\u2715';

	// Texts
	public static final String SHARE_SUBJECT = "English Songs with Lyrics";
	public static final String SHARE_CONTENT = "Read and sing the lyrics of your favourite English songs with this app: ";
	public static final String ALERT = "Alert";
	public static final String ALERT_OKAY = "OK";
	public static final String CANCEL = "Cancel";
	public static final String YES = "Yes";
	public static final String ALERT_INVITE = "Invite";
	public static final String ALERT_PLAY = "Play Song";
	public static final String ALERT_SHARE = "Share Song";
	public static final String ALERT_COPY_TO_CLIPBOARD = "Copy Lyrics";
	public static final String SIGN_IN_CONTINUE = "Please sign in with Google to continue.";
	/**
	 * Each PREFIX ends in a comma and space and MSG_POSTFIX starts in lower case, so
	 * PLAY_MSG_PREFIX + MSG_POSTFIX reads "To play songs, invite your friends to the app."
	 */
	public static final String PLAY_MSG_PREFIX = "To play songs, ";
	public static final String SHARE_MSG_PREFIX = "To share songs, ";
	public static final String CTC_MSG_PREFIX = "To copy lyrics, ";
	public static final String MSG_POSTFIX = "invite your friends to the app.";
	public static final String LOGOUT_MSG = "Do you want to log out?";
	public static final String SEARCH_FILTER_HINT = "Search artists";
	public static final String NO_ITEMS_FOUND = "No items found";

	// Analytics: one custom event with these parameters; the location values below
	public static final String CUSTOM_EVENT_NAME = "zc_click";
	public static final String CUSTOM_EVENT_PARAM_SCREEN = "screen";
	public static final String CUSTOM_EVENT_PARAM_LOCATION = "location";
	public static final String CUSTOM_EVENT_PARAM_DATA = "data";
	public static final String CUSTOM_EVENT_PARAM_PID = "pid";
	public static final String HARD_BACK = "hard_back";
	public static final String PREVIOUS_ITEM = "previous_item";
	public static final String NEXT_ITEM = "next_item";
	public static final String ADD_TO_FAV_DETAILS = "add_to_fav_details";
	public static final String REMOVE_FROM_FAV_DETAILS = "remove_from_fav_details";
	public static final String REMOVE_FROM_FAV = "remove_from_fav";
	public static final String FAVOURITE_ITEM = "favourite_item";
	public static final String DETAIL_BEFORE_SIGN_IN = "detail_before_sign_in";
	public static final String DETAIL_AFTER_SIGN_IN = "detail_after_sign_in";
	public static final String DETAIL_OPENED_FROM_LYRICS = "detail_opened_from_lyrics";
	public static final String SIGN_IN_CLICKED = "sign_in_clicked";
	public static final String SIGN_IN_DONE = "sign_in_done";
	public static final String PLAY_CLICKED_BEFORE_SIGN = "play_clicked_before_sign";
	public static final String PLAY_CLICKED_AFTER_SIGN = "play_clicked_after_sign";
	public static final String CONFIRM_SONG_PLAY = "confirm_song_play";
	public static final String CANCEL_SONG_PLAY = "cancel_song_play";
	public static final String SONG_PLAY = "song_play";
	public static final String SONG_PLAY_FROM_DETAIL_GUIDE = "song_play_from_detail_guide";
	public static final String CONFIRM_TO_INVITE_PLAY = "confirm_to_invite_play";
	public static final String CANCEL_TO_INVITE_PLAY = "cancel_to_invite_play";
	public static final String COPY_TO_CLIPBOARD_BEFORE_SIGN = "copy_to_clipboard_before_sign";
	public static final String COPY_TO_CLIPBOARD_AFTER_SIGN = "copy_to_clipboard_after_sign";
	public static final String CONFIRM_COPY_TO_CLIPBOARD = "confirm_copy_to_clipboard";
	public static final String CANCEL_COPY_TO_CLIPBOARD = "cancel_copy_to_clipboard";
	public static final String COPIED_TO_CLIPBOARD = "copied_to_clipboard";
	public static final String COPY_FROM_DETAIL_GUIDE = "copy_from_detail_guide";
	public static final String CONFIRM_TO_INVITE_COPY = "confirm_to_invite_copy";
	public static final String CANCEL_TO_INVITE_COPY = "cancel_to_invite_copy";
	public static final String SHARE_CLICKED_BEFORE_SIGN = "share_clicked_before_sign";
	public static final String SHARE_CLICKED_AFTER_SIGN_IN = "share_clicked_after_sign_in";
	public static final String CONFIRM_TO_SHARE = "confirm_to_share";
	public static final String CANCEL_TO_SHARE = "cancel_to_share";
	public static final String SHARE_SONG_DETAILS = "share_song_details";
	public static final String SHARE_FROM_DETAIL_GUIDE = "share_from_detail_guide";
	public static final String CONFIRM_TO_INVITE_SHARE = "confirm_to_invite_share";
	public static final String CANCEL_TO_INVITE_SHARE = "cancel_to_invite_share";
	public static final String AFTER_ACCESS_ALLOWED = "after_access_allowed";
	public static final String SHARE_APP = "share_app";
	public static final String VIEWING_MODE_OPEN = "viewing_mode_open";
	public static final String VIEWING_MODE_SELECTED = "viewing_mode_selected";
	public static final String LOGOUT_CLICKED = "logout_clicked";
	public static final String LOGOUT_CONFIRM = "logout_confirm";
	public static final String LOGOUT_CANCEL = "logout_cancel";
	public static final String DESELECT_FILTER = "deselect_filter";
	public static final String FILTER_DONE = "filter_done";
}
