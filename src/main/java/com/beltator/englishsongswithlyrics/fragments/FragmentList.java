/*
 * Shows the songs of one stream, which must be given through idStream before the fragment is
 * added. loadLocal finds the stream row by that server id and puts its name in the title bar with
 * the back control. It then asks the database for the stream's items, filtered by the selection
 * string getSelectedFilters returns. Each song becomes a row with title and subtitle, or a single
 * "no items" line stands in when there are none. A tap opens FragmentDetails with the song's ids,
 * the titles and the whole shown list; onDetach puts the app title back.
 */
package com.beltator.englishsongswithlyrics.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
 * The songs of one stream, only those of the artists selected on the filter screen (all songs
 * when none is selected). A tap opens the song's details with the shown list.
 */
public class FragmentList extends Fragment implements ZCActivityLifecycle {

    /**
     * Used as both tag and back stack name, which MainActivity's top-entry check compares.
     */
    public static String NAME = "list";
    /** The stream's server id. */
    public String idStream;

    View v;
    LinearLayout llContainer;
    ScrollView sv;
    MainActivity activity;
    /**
     * Holds the shown stream name; stays "" until the stream row is found.
     */
    String streamName = "";

    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    @Override
    public void storeUIHandles() {
        llContainer = v.findViewById(R.id.llContainer);
        sv = v.findViewById(R.id.sv);
    }

    @Override
    public void assignUIListeners() {
    }

    @Override
    public void formatUI() {
        v.setBackgroundColor(activity.bgColor);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_list, container, false);
        MLog.log("inlist");
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Level 0 restores the app title and hides the back control as this screen leaves.
        activity.setNav(0, activity.getResources().getString(R.string.app_display_name));
    }

    void loadLocal() {
        // Cleared on every build so rows accept a tap again.
        activity.zc.IS_CLICKED = false;
        activity.handlerLoading.sendEmptyMessage(1);
        llContainer.removeAllViews();

        HashMap<String, String> whereStream = new HashMap<>();
        whereStream.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        // The stream is matched by type and server id; if no row matches, the screen stays empty.
        whereStream.put(Globals.DB_COL_SRV_ID, idStream);
        ArrayList<HashMap<String, String>> streams = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            streams = activity.dbC.retrieveRecords(whereStream);
        }
        if (streams == null || streams.size() < 1) {
            activity.handlerLoading.sendEmptyMessage(0);
            return;
        }
        // As on the home screen, only the text before "::" is used, here as the title shown with
        // the back control.
        streamName = streams.get(0).get(Globals.DB_COL_NAME);
        if (streamName.contains("::"))
            streamName = streamName.split("::")[0];
        activity.setNav(1, streamName);

        // The filter screen keeps a trailing ", " while it is open; the query takes the entries
        // without it, and "All Songs" when nothing is selected.
        String artists = activity.getSelectedFilters();
        // For example, "A, B, " becomes "A, B".
        if (artists.endsWith(", "))
            artists = artists.substring(0, artists.length() - 2);
        if (artists.equals(""))
            artists = "All Songs";

        HashMap<String, String> whereItems = new HashMap<>();
        whereItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        // Items are tied to the stream's local id column, not to idStream.
        whereItems.put(Globals.DB_COL_FOREIGN_KEY, streams.get(0).get(Globals.DB_COL_ID));
        ArrayList<HashMap<String, String>> records = new ArrayList<>();
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            // The artist string is matched against the EXTRA_3 column of the items.
            records = activity.dbC.retrieveRecordsOfArtists(whereItems, Globals.DB_COL_EXTRA_3, artists);
        }
        // The count is logged before any row is built; zero leads to the placeholder below.
        MLog.log("List Items Size : " + records.size());

        int margin = activity.dpToPixels(Globals.MARGIN);
        // The placeholder replaces rows only when the query gave nothing; the loop below then adds
        // none.
        if (records.size() < 1) {
            TextView textView = new TextView(activity.context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding(margin, margin, margin, margin);
            textView.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            textView.setTextColor(activity.tvColor);
            textView.setText(Globals.NO_ITEMS_FOUND);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            llContainer.addView(textView);
        }

        // One final reference shared by every row's listener, so each details screen gets the
        // whole shown list.
        final ArrayList<HashMap<String, String>> finalRecords = records;
        for (HashMap<String, String> record : records) {
            final String itemTitle = record.get(Globals.DB_COL_TITLE);
            final String itemSrvId = record.get(Globals.DB_COL_SRV_ID);
            // Taken from the item's EXTRA_6 column and passed to details as serverStreamId, next
            // to the local idStream.
            final String serverStreamId = record.get(Globals.DB_COL_EXTRA_6);

            LinearLayout cellContainer = new LinearLayout(activity.context);
            cellContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cellContainer.setOrientation(LinearLayout.VERTICAL);
            // Half the margin above and below, so two rows plus the divider keep the spacing of
            // one margin.
            cellContainer.setPadding(margin, margin / 2, margin, margin / 2);
            llContainer.addView(cellContainer);

            TextView tvItemTitle = new TextView(activity.context);
            tvItemTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            tvItemTitle.setTextColor(activity.tvColor);
            tvItemTitle.setMaxLines(1);
            tvItemTitle.setText(itemTitle);
            cellContainer.addView(tvItemTitle);

            TextView tvItemSub = new TextView(activity.context);
            tvItemSub.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
            tvItemSub.setTextColor(activity.tvColor);
            tvItemSub.setMaxLines(1);
            tvItemSub.setText(record.get(Globals.DB_COL_SUB));
            cellContainer.addView(tvItemSub);

            // As in the favourites list, the first tap alone opens details.
            cellContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!activity.zc.IS_CLICKED) {
                            activity.zc.IS_CLICKED = true;
                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                            FragmentDetails fragment = new FragmentDetails();
                            fragment.idStream = idStream;
                            fragment.idItem = itemSrvId;
                            fragment.serverStreamId = serverStreamId;
                            // lastTitle is the title showing now and parentTitle is the stream
                            // name; here both are the stream name that loadLocal set.
                            fragment.lastTitle = activity.tvTitle.getText().toString();
                            fragment.parentTitle = streamName;
                            fragment.selectedRecords = finalRecords;
                            fragmentTransaction.add(R.id.flMain, fragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();

                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "song");
                            // The item id joins stream and song ids, such as "12-345" for stream
                            // 12 and song 345.
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, idStream + "-" + itemSrvId);
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemTitle);
                            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }
                    } catch (IllegalStateException e) {
                        activity.zc.IS_CLICKED = false;
                    }
                }
            });

            View divider = new View(activity.context);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            divider.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
            llContainer.addView(divider);
        }
        // The loader is hidden here on the normal path; the early return above hides it as well.
        activity.handlerLoading.sendEmptyMessage(0);
    }
}
