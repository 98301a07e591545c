/*
 * Builds the home list from the local database: one large text row and a thin divider for each
 * record of the stream type. Rows are built in loadLocal, which onCreateView calls after the usual
 * lifecycle steps and which can be run again to rebuild them. A tap adds a FragmentList for that
 * stream's server id on top of this screen and logs an analytics event. The shared IS_CLICKED flag
 * on the activity keeps rapid taps from stacking more than one list.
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
 * Home: one row per category stream, showing the name before "::". A tap opens the stream's song
 * list.
 */
public class FragmentCategories extends Fragment implements ZCActivityLifecycle {

    /**
     * Used as the fragment tag, so the categories screen can be found by this name.
     */
    public static String NAME = "categories";

    View v;
    LinearLayout llContainer;
    ScrollView sv;
    MainActivity activity;

    @Override
    public void storeContext() {
        // The host must be MainActivity; the cast fails in any other activity.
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
        // The same fragment_list layout as FragmentList, with a container inside a scroll view.
        v = inflater.inflate(R.layout.fragment_list, container, false);
        MLog.log("incategories");
        // storeContext must run first, because the later steps read activity's colours and
        // database.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();
        return v;
    }

    /** Rebuilds the rows from the local database. FragmentDetails calls it too. */
    public void loadLocal() {
        // The flag is cleared on each rebuild, so rows respond again after a return from a list
        // that set it.
        activity.zc.IS_CLICKED = false;
        activity.handlerLoading.sendEmptyMessage(1);
        // Old rows are removed so a repeated call does not show each stream twice.
        llContainer.removeAllViews();
        HashMap<String, String> whereClause = new HashMap<>();
        whereClause.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        ArrayList<HashMap<String, String>> records = null;
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            records = activity.dbC.retrieveRecords(whereClause);
        }
        // records stays null only when the database is closed or missing. The loader is hidden and
        // the screen stays empty.
        if (records == null) {
            activity.handlerLoading.sendEmptyMessage(0);
            return;
        }
        int margin = activity.dpToPixels(Globals.MARGIN);
        for (HashMap<String, String> record : records) {
            String name = record.get(Globals.DB_COL_NAME);
            // Only the part before the first "::" is shown; for example, "Pop::extra" shows as
            // "Pop".
            if (name.contains("::"))
                name = name.split("::")[0];
            // Final copies are captured by this row's click listener.
            final String streamName = name;
            final String streamSrvId = record.get(Globals.DB_COL_SRV_ID);

            TextView tvName = new TextView(activity.context);
            tvName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tvName.setPadding(margin, margin, margin, margin);
            tvName.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Large);
            tvName.setTextColor(activity.tvColor);
            tvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tvName.setText(streamName);
            llContainer.addView(tvName);

            // IS_CLICKED lets only the first tap through, so a double tap adds one list.
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (!activity.zc.IS_CLICKED) {
                            activity.zc.IS_CLICKED = true;
                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                            FragmentList fragment = new FragmentList();
                            fragment.idStream = streamSrvId;
                            // The list is added on top of this screen, not swapped in, so back
                            // pops to these rows without rebuilding them.
                            fragmentTransaction.add(R.id.flMain, fragment, FragmentList.NAME).addToBackStack(FragmentList.NAME).commit();

                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "category");
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, streamSrvId);
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, streamName);
                            activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }
                    } catch (IllegalStateException e) {
                        activity.zc.IS_CLICKED = false;
                    }
                }
            });

            View divider = new View(activity.context);
            // A 2 px divider follows every row, the last one included.
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            divider.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
            llContainer.addView(divider);
        }
        activity.handlerLoading.sendEmptyMessage(0);
    }
}
