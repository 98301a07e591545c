/*
 * Shows one song's video. onCreateView runs the four ZCActivityLifecycle steps in their set order
 * and then calls loadLocal. loadLocal finds the stream row by idStream, then the one item row
 * under it that matches serverStreamId and idItem. It shows that item's title in the view and nav,
 * loads its link (as a YouTube embed where it can) and logs a SELECT_CONTENT analytics event. The
 * public fields are read during onCreateView, so the caller sets them before the fragment is
 * added.
 */
package com.beltator.englishsongswithlyrics.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.globals.ZCActivityLifecycle;
import com.beltator.englishsongswithlyrics.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plays a song's video link (EXTRA_2) in a WebView. The song is found as FragmentDetails finds it.
 * With playEnabled the video starts without a tap. Leaving restores lastTitle.
 */
public class FragmentPlayer extends Fragment implements ZCActivityLifecycle {

    public static String NAME = "player";
    public static String EMBED_PREFIX = "https://www.youtube.com/embed/";
    /** The stream's server id. */
    public String idStream;
    /** The song's server id. */
    public String idItem;
    public String serverStreamId;
    /**
     * Nav text that onDetach writes back into slot 1; left null, the song title set by loadLocal
     * stays.
     */
    public String lastTitle;
    /**
     * Read twice at view creation: formatUI drops the user-gesture rule and loadLocal appends
     * ?autoplay=1. Changing it after onCreateView has no effect on the video already loaded.
     */
    public boolean playEnabled = false;

    View v;
    WebView wvPlayer;
    TextView tvPlayerTitle;
    MainActivity activity;

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        wvPlayer = v.findViewById(R.id.wvPlayer);
        tvPlayerTitle = v.findViewById(R.id.tvPlayerTitle);
    }

    @Override
    public void assignUIListeners() {
        wvPlayer.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Needs activity from storeContext and the handles from storeUIHandles. The player height is
     * width * 9 / 16 in integer maths: SCREEN_WIDTH 1080 gives 607 px, and a SCREEN_WIDTH still at
     * 0 gives a zero-height player.
     */
    @Override
    public void formatUI() {
        v.setBackgroundColor(activity.bgColor);
        tvPlayerTitle.setTextColor(activity.tvColor);
        // 16:9 over the full width.
        wvPlayer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Globals.SCREEN_WIDTH * 9 / 16));
        WebSettings settings = wvPlayer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(!playEnabled);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_player, container, false);
        MLog.log("inplayer");
        // Order matters: storeContext and storeUIHandles fill the fields that formatUI and
        // loadLocal use, and formatUI configures the WebView before loadLocal loads a page into
        // it.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the playback with the screen.
        wvPlayer.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (lastTitle != null)
            activity.setNav(1, lastTitle);
    }

    /**
     * Every early return leaves the WebView empty and logs no analytics event. That happens with a
     * null or closed database, no matching stream, or anything other than exactly one matching
     * item.
     */
    void loadLocal() {
        HashMap<String, String> whereStream = new HashMap<>();
        whereStream.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        whereStream.put(Globals.DB_COL_SRV_ID, idStream);
        ArrayList<HashMap<String, String>> streams = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            streams = activity.dbC.retrieveRecords(whereStream);
        }
        if (streams == null || streams.size() < 1)
            return;

        HashMap<String, String> whereItem = new HashMap<>();
        whereItem.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        // Items point to their stream by the stream's local _id, not its server id; if several
        // streams match idStream, only the first is used.
        whereItem.put(Globals.DB_COL_FOREIGN_KEY, streams.get(0).get(Globals.DB_COL_ID));
        whereItem.put(Globals.DB_COL_EXTRA_6, serverStreamId);
        whereItem.put(Globals.DB_COL_SRV_ID, idItem);
        activity.dbC.isAvailable();
        ArrayList<HashMap<String, String>> items = activity.dbC.retrieveRecords(whereItem);
        if (items.size() != 1)
            return;

        String title = items.get(0).get(Globals.DB_COL_TITLE);
        String link = items.get(0).get(Globals.DB_COL_EXTRA_2);
        tvPlayerTitle.setText(title);
        activity.setNav(1, title);

        // The video id is taken from the link as FragmentDetails takes it; other links play as
        // they are.
        String url = link;
        // Only links containing v= (case-sensitive) and youtube (any case) are rewritten; the id
        // runs from the first v= to the next & or, when there is no &, the next #. For a link
        // ending in v=abc12&t=30 the id is abc12; an empty id keeps the link unchanged.
        if (link.contains("v=") && link.toLowerCase().contains("youtube")) {
            String videoId = link.substring(link.indexOf("v=") + 2);
            if (videoId.contains("&"))
                videoId = videoId.substring(0, videoId.indexOf("&"));
            else if (videoId.contains("#"))
                videoId = videoId.substring(0, videoId.indexOf("#"));
            if (!videoId.equals(""))
                url = EMBED_PREFIX + videoId + (playEnabled ? "?autoplay=1" : "");
        }
        MLog.log("Player url : " + url);
        wvPlayer.loadUrl(url);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
        // Joins both server ids with a dash, e.g. idStream 7 and idItem 2003 give 7-2003.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + idItem);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }
}
