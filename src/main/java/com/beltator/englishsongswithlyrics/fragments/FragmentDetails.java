/*
 * Builds the detail screen for one song item from local database rows and wires its actions.
 * onCreateView resolves the MainActivity and the layout handles first, because loadLocal and
 * loadBlock then read act and llContainer while adding every view in code: an optional
 * previous/next row, a picture card, a row of favourite, play, copy and share buttons, and the
 * text. Play, copy and share are gated by a stored sign-in record and a Firestore invite lookup
 * unless enableAll is set. Inner AsyncTasks post a view count, cache thumbnails and share an
 * image, while onActivityResult completes Google sign-in.
 */
package com.beltator.englishsongswithlyrics.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.LaunchActivity;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.globals.ZCActivityLifecycle;
import com.beltator.englishsongswithlyrics.ui.ZCScrollView;
import com.beltator.englishsongswithlyrics.util.ImageProcessingFunctions;
import com.beltator.englishsongswithlyrics.util.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Implements ZCActivityLifecycle, whose four hooks onCreateView calls in a fixed order. Callers
 * configure an instance by assigning its public fields (idStream, idItem, serverStreamId,
 * selectedRecords, parentTitle, lastTitle and the two flags) before adding it to a transaction, as
 * the arrow handlers here do. No arguments Bundle is read, so those fields are the only input the
 * screen gets.
 */
public class FragmentDetails extends Fragment implements ZCActivityLifecycle {

    /**
     * Request code for the Google sign-in intent, compared in onActivityResult. The READ_CONTACTS
     * permission request also passes 0, but permission answers arrive through
     * onRequestPermissionsResult, a separate callback, so the two do not meet.
     */
    int RC_SIGN_IN = 0;
    /**
     * When true, loadBlock leaves the previous/next row empty, play opens the player with
     * playEnabled true, and copy and share act at once without the sign-in and Firestore invite
     * checks. A full-text block is also appended after whatever the sign-in check added. The
     * 'before sign in' analytics branch of play and share requires this to be false.
     */
    public boolean enableAll = false;
    /**
     * Only affects styling. When true, the copy and share glyphs use act.copy_share_color in day
     * mode or R.color.copy_share otherwise, both at text size 30; when false they use act.tvColor
     * at the theme size.
     */
    public boolean isCopyShare = false;
    /**
     * Used as fragment tag, back-stack name and the screen value of every custom analytics event
     * sent from this class.
     */
    public static String NAME = "details";
    /**
     * View id given to the picture ImageView; DownloadImageTask receives it as text and looks the
     * view up with v.findViewById. The video-thumbnail download passes IMG_PREFIX * 2, which is
     * 6000, an id that no view built here receives, so that download only writes its file and
     * swaps the share listener.
     */
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;
    /**
     * Server id of the stream. loadBlock matches it against DB_COL_SRV_ID of a stream record, and
     * it forms the first half of the analytics item id.
     */
    public String idStream;
    /**
     * Server id of the item to show. loadBlock needs exactly one item row with this DB_COL_SRV_ID,
     * and PostViewTask sends it as idItem.
     */
    public String idItem;
    /**
     * Ordered item records the user came from. The neighbour search calls equals on the
     * DB_COL_SRV_ID and DB_COL_EXTRA_6 values of each entry it visits, so those keys must be
     * present, and the same list object is handed to every fragment the arrows open.
     */
    public ArrayList<HashMap<String, String>> selectedRecords;
    /**
     * Title handed back to the navigation bar in onDetach and passed on unchanged to neighbouring
     * details screens.
     */
    public String lastTitle;
    /**
     * Text of the small line under the title row; carried unchanged to neighbouring details
     * screens.
     */
    public String parentTitle;

    /**
     * Root view inflated in onCreateView; storeUIHandles and DownloadImageTask look views up
     * inside it.
     */
    View v;
    MainActivity act;

    LinearLayout llContainer;
    LinearLayout llTextContainer;
    RelativeLayout rl_google;
    TextView tvTextContent;
    LinearLayout llContentContainer;
    ZCScrollView sv;
    TextView llButtonPlay;
    TextView llButtonShare, llButtonCopyToClip;

    /**
     * Server ids of the neighbouring items, filled by the neighbour search in loadBlock and read
     * only when an arrow is tapped.
     */
    String idItemPrev, idItemNext;
    String idStreamPrev, idStreamNext;
    /**
     * Server stream id that the item row stores in DB_COL_EXTRA_6. It narrows the item query, goes
     * to the player fragment, and is sent as idStream by PostViewTask.
     */
    public String serverStreamId;
    /**
     * DB_COL_EXTRA_6 values of the neighbouring records, passed as serverStreamId to the screen an
     * arrow opens.
     */
    String serverStreamIdNext, serverStreamIdPrev;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the framework attaches the returned view to container itself.
        v = inflater.inflate(R.layout.fragment_details, container, false);
        MLog.log("indetails");
        // storeContext must run first, because loadLocal and everything in loadBlock dereference
        // act. storeUIHandles must also precede loadLocal, since loadBlock adds its views to
        // llContainer and hides rl_google and the layout's content views. The whole screen is
        // built synchronously here, before the view is returned.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();

        // Interstitial pacing shared across screens through Globals. The counter rises each time a
        // details screen opens. On the first, the ad is only preloaded. Once it reaches
        // INTERSTITIAL_FREQ the ad is shown and the counter reset if loaded; otherwise another
        // load is requested and the counter keeps growing, so the next screen tries again. With a
        // frequency of 5, screens 2 to 4 do nothing, screen 5 shows the ad and resets to 0, and
        // screen 6 preloads again.
        Globals.INTERSTITIAL_CLICKS++;
        MLog.log("Inter Count : " + Globals.INTERSTITIAL_CLICKS + " Inter Freq : " + Globals.INTERSTITIAL_FREQ);

        if(Globals.INTERSTITIAL_CLICKS == 1){
            if(!act.mInterstitialAd.isLoaded()){
                act.requestNewInterstitial();
            }
        } else if(Globals.INTERSTITIAL_CLICKS >= Globals.INTERSTITIAL_FREQ){
            if(act.mInterstitialAd.isLoaded()) {
                Globals.INTERSTITIAL_CLICKS = 0;
                act.mInterstitialAd.show();
            } else {
                act.requestNewInterstitial();
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setBackgroundColor(act.bgColor);
        }
        else
        {
            v.setBackgroundColor(act.bgColor);
        }

        return v;
    }

    /**
     * Restores the main navigation when this screen leaves. A non-empty lastTitle equal to Search
     * or Favourites, ignoring case, or to the app display name selects setNav mode 0; any other
     * non-empty title selects mode 1. A null or empty lastTitle falls back to mode 1 with whatever
     * act.tvTitle currently shows. act is the field stored in storeContext, so it is still usable
     * after super.onDetach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(lastTitle != null){
            if(lastTitle.length() > 0){
                if(lastTitle.equalsIgnoreCase("Search") || lastTitle.equalsIgnoreCase("Favourites") || lastTitle.equals(act.getString(R.string.app_display_name))){
                    act.setNav(0, lastTitle);
                } else {
                    act.setNav(1, lastTitle);
                }
            } else {
                act.setNav(1, act.tvTitle.getText().toString());
            }
        } else {
            act.setNav(1, act.tvTitle.getText().toString());
        }
    }

    /**
     * Builds the whole screen from local rows. It looks up the stream, then exactly one item, then
     * the item's first picture, and adds views to llContainer top to bottom: navigation row,
     * parentTitle line, picture card, action row, text, and a bottom spacer. Click handlers
     * capture the item's columns as final locals, so they always act on the item shown here.
     */
    public void loadBlock(int id){
        // Message 1 on act.handlerLoading shows the loading indicator and message 0 hides it; the
        // item-lookup failures, the picture branch and the end of this method send 0.
        act.handlerLoading.sendEmptyMessage(1);
        ArrayList<HashMap<String, String>> alStreams = null;
        HashMap<String, String> hmQueryStreams = new HashMap<String, String>();
        // Stream lookup: record type stream with server id idStream, first match only. If the
        // database handle is missing or closed, or nothing matches, the method returns here before
        // any view is added.
        hmQueryStreams.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_STREAM);
        hmQueryStreams.put(Globals.DB_COL_SRV_ID, idStream);
        if (act.dbC != null) {
            if (act.dbC.isOpen()) {
                act.dbC.isAvailable();
                alStreams = act.dbC.retrieveRecords(hmQueryStreams);
            }
        }
        if(alStreams == null)
            return;
        if(alStreams.size() < 1)
            return;

        HashMap<String, String> hmStream = alStreams.get(0);
        String streamTitle = hmStream.get(Globals.DB_COL_NAME);
        String streamIdDB = hmStream.get(Globals.DB_COL_ID);
        // Stream names may carry a suffix after a double colon; only the part before the first one
        // is shown and logged. For example Pop Hits::extra becomes Pop Hits. split takes a regex,
        // and :: has no special meaning in one.
        if(streamTitle.contains("::")){
            streamTitle = streamTitle.split("::")[0];
        }
        // If the categories fragment is in the manager, it reloads its local data before the title
        // switches to this stream.
        FragmentCategories fragCat = (FragmentCategories)act.fragMgr.findFragmentByTag(FragmentCategories.NAME);
        if(fragCat != null){
            fragCat.loadLocal();
        }
        // Mode 1 with the cleaned stream name; onDetach later puts back lastTitle.
        act.setNav(1, streamTitle);

        ArrayList<HashMap<String, String>> alItems = null;
        // Item lookup narrowed four ways: item type, foreign key equal to the stream row's local
        // id, DB_COL_EXTRA_6 equal to serverStreamId, and server id equal to idItem. Anything but
        // exactly one row, zero or duplicates alike, hides the indicator and leaves the screen
        // without content.
        HashMap<String, String> hmQueryItems = new HashMap<String, String>();
        hmQueryItems.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_ITEM);
        hmQueryItems.put(Globals.DB_COL_FOREIGN_KEY, streamIdDB);
        hmQueryItems.put(Globals.DB_COL_EXTRA_6, serverStreamId);
        hmQueryItems.put(Globals.DB_COL_SRV_ID, idItem);
        if (act.dbC != null) {
            if (act.dbC.isOpen()) {
                act.dbC.isAvailable();
                alItems = act.dbC.retrieveRecords(hmQueryItems);
            }
        }
        if(alItems == null) {
            act.handlerLoading.sendEmptyMessage(0);
            return;
        }
        if(alItems.size() != 1) {
            act.handlerLoading.sendEmptyMessage(0);
            return;
        }

        LinearLayout llCurr, llCurrPict;
        final RelativeLayout rlContainer;


        // Columns as used by this method: TITLE and SUB are the two heading lines, CONTENT is the
        // body with <br /> breaks, EXTRA_2 is the video link and EXTRA_4 holds the favourite
        // marker. content, isLiked and urlPictLarge are dereferenced without null checks, so the
        // row must carry them.
        HashMap<String, String> hmItem = alItems.get(0);
        final String title = hmItem.get(Globals.DB_COL_TITLE);
        String sub = hmItem.get(Globals.DB_COL_SUB);
        String content = hmItem.get(Globals.DB_COL_CONTENT);
        final String itemIdDB = hmItem.get(Globals.DB_COL_ID);
        String itemIdServer = hmItem.get(Globals.DB_COL_SRV_ID);
        final String urlPictLarge = hmItem.get(Globals.DB_COL_EXTRA_2);
        String isLiked = hmItem.get(Globals.DB_COL_EXTRA_4);
        MLog.log("Title = "+title);

        // Sizes derive from the screen. For a 1080 by 1920 screen: cardHt = 1080 * 3 / 4 = 810,
        // padding = 1080 / 16 = 67 by integer division, totalCardWidth = 1080 - 134 = 946, and
        // boxWidth = 1920 / 10 = 192, so the navigation row gets a top padding of 67 + 19 = 86
        // pixels.
        int cardHt = (Globals.SCREEN_WIDTH  * 3 )/ 4;
        int padding = Globals.SCREEN_WIDTH / 16;

        int totalCardWidth = Globals.SCREEN_WIDTH - (padding * 2);
        int boxWidth = Globals.SCREEN_HEIGHT/10;

        // Logged as VIEW_ITEM now, then reused: the text branches, both player launches and the
        // invited share callback add the custom screen, location, data and PID keys to this same
        // bundle and log it again, so those later events still carry the item id, name and
        // category. Each reuse overwrites the custom keys of the previous one.
        Bundle params = new Bundle();
        // Item id format is the stream server id and the item server id joined by a hyphen, for
        // example 12-345; the favourites event uses the same format.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, idStream+"-"+itemIdServer);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamTitle);
        act.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

        // First row. With the arrows present, their weights of 1 and the title's 6 give the title
        // three quarters of the width. The row is added even when enableAll leaves it empty, so
        // its top padding still spaces the content.
        llCurr = new LinearLayout(act.context);
        llCurr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llCurr.setOrientation(LinearLayout.HORIZONTAL);
        llCurr.setPadding(0,padding+boxWidth/10,0,0);
        llCurr.setGravity(Gravity.CENTER);
        llContainer.addView(llCurr);

        if(!enableAll) {
            final TextView prev = new TextView(act.context);
            LinearLayout.LayoutParams p_prev = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            p_prev.weight = 1;
            prev.setLayoutParams(p_prev);
            // setTextAppearance(Context, int) is the older two-argument form, used for every text
            // view built in this method.
            prev.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Large);
            prev.setTextColor(act.tvColor);
            prev.setTypeface(act.tfIcomoon);
            // The arrow glyphs come from the icon font act.tfIcomoon, so FONT_CHAR_LEFT and
            // FONT_CHAR_RIGHT only render as arrows with that typeface.
            prev.setText(Character.toString(Globals.FONT_CHAR_LEFT));
            prev.setGravity(Gravity.CENTER);
            llCurr.addView(prev);

            TextView tvTitle = new TextView(act.context);

            tvTitle.setText(title);
            LinearLayout.LayoutParams tvTitleLP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvTitleLP.weight = 6;
            tvTitle.setLayoutParams(tvTitleLP);
            tvTitle.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Large);
            tvTitle.setTextColor(act.tvColor);
            tvTitle.setEllipsize(TextUtils.TruncateAt.END);
            tvTitle.setGravity(Gravity.CENTER);
            llCurr.addView(tvTitle);

            final TextView next = new TextView(act.context);
            LinearLayout.LayoutParams p_next = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            p_next.weight = 1;
            next.setLayoutParams(p_next);
            next.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Large);
            next.setTextColor(act.tvColor);
            next.setTypeface(act.tfIcomoon);
            next.setText(Character.toString(Globals.FONT_CHAR_RIGHT));
            next.setGravity(Gravity.CENTER);
            llCurr.addView(next);

            TextView tvStreamName = new TextView(act.context);
            LinearLayout.LayoutParams tvStreamNameLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvStreamNameLP.setMargins(0, 0, 0, padding);
            tvStreamName.setLayoutParams(tvStreamNameLP);
            tvStreamName.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Small);
            tvStreamName.setTextColor(act.tvColor);
            tvStreamName.setTypeface(act.tfIcomoon);
            tvStreamName.setPadding(0, 0, 0, act.dpToPixels(3));
            // parentTitle, not the database stream name, is shown here; the bottom margin of one
            // padding unit separates it from the picture card.
            tvStreamName.setText(parentTitle);
            tvStreamName.setGravity(Gravity.CENTER);
            llContainer.addView(tvStreamName);

            // decide left and right items

            for (int x = 0; x < selectedRecords.size(); x++) {
                // The current item is the first record whose server id equals this item's and
                // whose DB_COL_EXTRA_6 equals the item row's, which keeps apart records that share
                // a server id but differ in that column. At index 0 the left arrow is hidden; at
                // the last index the right arrow is hidden. For a list of three with the match at
                // index 1, previous comes from record 0 and next from record 2.
                HashMap<String, String> hmRecord = selectedRecords.get(x);
                if (hmRecord.get(Globals.DB_COL_SRV_ID).equals(itemIdServer)) {
                    if (hmRecord.get(Globals.DB_COL_EXTRA_6).equals(hmItem.get(Globals.DB_COL_EXTRA_6))) {

                        if (x == 0)
                            prev.setVisibility(View.INVISIBLE);
                        else {
                            // Neighbour ids come straight from the adjacent list entries, so the
                            // arrows follow selectedRecords order, not database order.
                            idItemPrev = selectedRecords.get(x - 1).get(Globals.DB_COL_SRV_ID);
                            idStreamPrev = idStream;
                            serverStreamIdPrev = selectedRecords.get(x - 1).get(Globals.DB_COL_EXTRA_6);
                        }
                        if (x == selectedRecords.size() - 1)
                            next.setVisibility(View.INVISIBLE);
                        else {
                            idItemNext = selectedRecords.get(x + 1).get(Globals.DB_COL_SRV_ID);
                            idStreamNext = idStream;
                            serverStreamIdNext = selectedRecords.get(x + 1).get(Globals.DB_COL_EXTRA_6);
                        }
                        break;
                    }
                }
            }


            // Previous arrow: replaces this screen with a details screen for the earlier record.
            // selectedRecords, parentTitle and lastTitle are passed on so the new screen can keep
            // navigating and restore the same title later.
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MLog.log("Previous Item : "+ idItemPrev);
                    Bundle payloadBundle = new Bundle();
                    payloadBundle.putLong(FirebaseAnalytics.Param.LEVEL, 0);
                    payloadBundle.putString(FirebaseAnalytics.Param.CHARACTER, "Previous");
                    act.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, payloadBundle);
                    // popBackStack only queues the pop; the add below is queued after it, so they
                    // run in that order, and getView still returns this fragment's view while the
                    // container id is read from its parent.
                    act.fragMgr.popBackStack();

                    // idStreamPrev is only ever assigned from idStream, so after a match this
                    // reference comparison is true and a single details screen replaces this one.
                    if (idStreamPrev == idStream) {
                        FragmentDetails fragment = new FragmentDetails();
                        fragment.idItem = idItemPrev;
                        fragment.idStream = idStreamPrev;
                        fragment.serverStreamId = serverStreamIdPrev;
                        fragment.parentTitle = parentTitle;
                        fragment.selectedRecords = selectedRecords;
                        fragment.lastTitle = lastTitle;
                        // The new entry is pushed under FragmentDetails.NAME, so Back from it
                        // returns to the screen that was below this one.
                        act.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), fragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                    } else {
                        act.fragMgr.popBackStack(); // remove the details screen of parent stream and show all songs of this stream there
                        // Other-stream path: two pops, then a list screen for the neighbour's
                        // stream is pushed and a details screen on top, so Back from the new
                        // details returns to that list.
                        FragmentList fragment = new FragmentList();
                        fragment.idStream = idStreamPrev;
                        act.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), fragment, FragmentList.NAME).addToBackStack(FragmentList.NAME).commit();
                        FragmentDetails detailsFragment = new FragmentDetails();
                        detailsFragment.idItem = idItemPrev;
                        detailsFragment.idStream = idStreamPrev;
                        detailsFragment.serverStreamId = serverStreamIdPrev;
                        detailsFragment.parentTitle = parentTitle;
                        detailsFragment.selectedRecords = selectedRecords;
                        detailsFragment.lastTitle = lastTitle;
                        act.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), detailsFragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                    }

                    // The data value is the title of the item shown now, not of the one being
                    // opened.
                    Bundle clickBundle = new Bundle();
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.PREVIOUS_ITEM);
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                }
            });
            // Next arrow: mirror of the previous arrow, using the next-side ids and logging level
            // 1 instead of 0 in the LEVEL_UP event.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MLog.log("Next Item : "+ idItemNext);

                    Bundle payloadBundle = new Bundle();
                    payloadBundle.putLong(FirebaseAnalytics.Param.LEVEL, 1);
                    payloadBundle.putString(FirebaseAnalytics.Param.CHARACTER, "Next");
                    act.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, payloadBundle);

                    act.fragMgr.popBackStack();
                    if (idStreamNext == idStream) {
                        FragmentDetails fragment = new FragmentDetails();
                        fragment.idItem = idItemNext;
                        fragment.idStream = idStreamNext;
                        fragment.parentTitle = parentTitle;
                        fragment.serverStreamId = serverStreamIdNext;
                        fragment.selectedRecords = selectedRecords;
                        fragment.lastTitle = lastTitle;
                        act.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), fragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                    } else {
                        act.fragMgr.popBackStack(); // remove the details screen of parent stream and show all songs of this stream there
                        FragmentList fragment = new FragmentList();
                        fragment.idStream = idStreamNext;
                        act.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), fragment, FragmentList.NAME).addToBackStack(FragmentList.NAME).commit();
                        FragmentDetails detailsFragment = new FragmentDetails();
                        detailsFragment.idItem = idItemNext;
                        detailsFragment.idStream = idStreamNext;
                        detailsFragment.serverStreamId = serverStreamIdNext;
                        detailsFragment.parentTitle = parentTitle;
                        detailsFragment.selectedRecords = selectedRecords;
                        detailsFragment.lastTitle = lastTitle;
                        act.fragMgr.beginTransaction().add(((ViewGroup) getView().getParent()).getId(), detailsFragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();
                    }

                    Bundle clickBundle = new Bundle();
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.NEXT_ITEM);
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                }
            });
        }



        // Created even when the item has no picture; it joins the layout, and is later filled from
        // cache or download, only when a picture row exists.
        final ImageView imgView = new ImageView(act.context);
        ArrayList<HashMap<String, String>> alPictures = null;
        // Picture lookup by the item's local id; only the first row is used, both for the card
        // here and for loading its file further down.
        HashMap<String, String> hmQueryPictures = new HashMap<String, String>();
        hmQueryPictures.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_PICTURE);
        hmQueryPictures.put(Globals.DB_COL_FOREIGN_KEY, itemIdDB);
        if (act.dbC.isOpen()) {
            act.dbC.isAvailable();
            alPictures = act.dbC.retrieveRecords(hmQueryPictures);
        }

        // Picture card: a RelativeLayout of totalCardWidth by cardHt with the tv_text_color
        // background, holding the ImageView 2 pixels smaller in each dimension with 1-pixel
        // margins, so a one-pixel frame of the background stays visible. With the 1080-pixel
        // example the card is 946 by 810 and the image 944 by 808. The placeholder drawable stays
        // until a bitmap arrives.
        if(alPictures.size() > 0){
            final HashMap<String, String> hmPicture = alPictures.get(0);
            llCurrPict = new LinearLayout(act.context);
            LinearLayout.LayoutParams paramsPic = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsPic.setMargins(0,padding,0,0);
            llCurrPict.setLayoutParams(paramsPic);
            llCurrPict.setOrientation(LinearLayout.VERTICAL);


            rlContainer = new RelativeLayout(act.context);
            LinearLayout.LayoutParams rlContainerParams = new LinearLayout.LayoutParams(totalCardWidth, cardHt);
            rlContainerParams.setMargins(padding, 0, padding, 0);
            rlContainer.setLayoutParams(rlContainerParams);
            rlContainer.setBackgroundColor(getResources().getColor(R.color.tv_text_color));

            llCurrPict.addView(rlContainer);
            llContainer.addView(llCurrPict);


            RelativeLayout.LayoutParams paramsThumb = new RelativeLayout.LayoutParams(totalCardWidth - 2, cardHt - 2);
            paramsThumb.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            paramsThumb.setMargins(1, 1, 1, 1);

            imgView.setPadding(2, 2, 2, 2);
            imgView.setLayoutParams(paramsThumb);
            // This id is how DownloadImageTask finds the image again after its background decode.
            imgView.setId(IMG_PREFIX);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgView.setImageDrawable(getResources().getDrawable(R.mipmap.no_thumbnail));

            // setCropToPadding exists from API 16; the version check guards it, and
            // NoSuchMethodError is also caught in case the method is missing at run time.
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // support 16
                    imgView.setCropToPadding(true);
                }
            } catch (NoSuchMethodError e){
                e.printStackTrace();
            }

            rlContainer.addView(imgView);
        }


        HashMap<String, String> hmQueryUrls = new HashMap<String, String>();
        hmQueryUrls.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_URL);
        hmQueryUrls.put(Globals.DB_COL_FOREIGN_KEY, itemIdDB);
        if (act.dbC != null) {
            if (act.dbC.isOpen()) {
                act.dbC.isAvailable();
                act.dbC.retrieveRecords(hmQueryUrls);
            }
        }

        // Action row: favourite, optional play, copy and share, each weighted 1 so they split the
        // width equally; with no video link there are three columns instead of four.
        llCurr = new LinearLayout(act.context);
        llCurr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        llCurr.setOrientation(LinearLayout.HORIZONTAL);
        llCurr.setPadding(0,padding,0,padding);



        llContainer.addView(llCurr);
        final TextView llButtonFav = new TextView(act.context);
        llButtonFav.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llButtonFavParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
        llButtonFavParams.weight = 1;
        llButtonFavParams.setMargins(padding, Globals.SPACING, padding, 0);

        llButtonFav.setTextAppearance(act.context, android.R.style.TextAppearance_Material_Headline);
        llButtonFav.setTextColor(act.tvColor);
        llButtonFav.setTypeface(act.tfIcomoon);
        // A favourite is marked by an underscore anywhere in DB_COL_EXTRA_4; the button starts
        // with the liked or the like glyph accordingly.
        if(isLiked.contains("_"))
            llButtonFav.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
         else
            llButtonFav.setText(String.valueOf(Globals.FONT_CHAR_LIKE));

        // LEFT replaces the CENTER set above, so this glyph sits at the left of its column; share
        // is RIGHT and play and copy are centred, spreading the glyphs across the row.
        llButtonFav.setGravity(Gravity.LEFT);
        llButtonFav.setLayoutParams(llButtonFavParams);

        // Final copy so the click handler can log the cleaned stream name.
        final String streamNameFinal = streamTitle;
        llButtonFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The glyph on the button is the state being toggled. add2Fav is true when the
                // liked glyph is showing, which selects removal with EXTRA_4 set to empty;
                // otherwise the item is added with EXTRA_4 set to an underscore. Only the row with
                // this local id is updated, and the glyph changes only when the database handle is
                // open.
                Boolean add2Fav = false;
                if(llButtonFav.getText().toString().equals(Character.toString(Globals.FONT_CHAR_LIKED)))
                    add2Fav = true;

                HashMap<String, String> where = new HashMap<String, String>();
                where.put(Globals.DB_COL_ID, itemIdDB);

                HashMap<String, String> values = new HashMap<String, String>();
                if(!add2Fav)
                    values.put(Globals.DB_COL_EXTRA_4, "_");
                else
                    values.put(Globals.DB_COL_EXTRA_4, "");

                if (act.dbC != null) {
                    if (act.dbC.isOpen()) {
                        act.dbC.isAvailable();
                        act.dbC.updateRecord(values, where);
                        if(add2Fav){
                            llButtonFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                            Toast.makeText(act,"Removed from Favourites",Toast.LENGTH_SHORT).show();

                            Bundle clickBundle = new Bundle();
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.REMOVE_FROM_FAV_DETAILS);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                        }
                        else {
                            // Adding also logs the standard ADD_TO_WISHLIST event with quantity 1
                            // and the same stream-item id used for VIEW_ITEM.
                            Bundle cartBundle = new Bundle();
                            cartBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamNameFinal);
                            cartBundle.putString(FirebaseAnalytics.Param.ITEM_ID, idStream+"-"+itemIdServer);
                            cartBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
                            cartBundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
                            FirebaseAnalytics.getInstance(act).logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, cartBundle);
                            Toast.makeText(act,"Added to Favourites",Toast.LENGTH_SHORT).show();
                            llButtonFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));

                            Bundle clickBundle = new Bundle();
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.ADD_TO_FAV_DETAILS);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                        }
                    }
                }

            }
        });
        llCurr.addView(llButtonFav);



        // Derives the thumbnail key from the video link. For a link containing youtube and v=, the
        // text after the first v= is taken and cut at the first &, or when there is none at the
        // first #: a link ending watch?v=abc123&t=10 gives abc123. If nothing remains after v=, or
        // the link has another form, the whole link is the key. An empty link gives an empty key,
        // which turns off image share and video-thumbnail caching.
        String urlPict;
        final String videoLink;
        if(urlPictLarge.length() > 0){
            if(urlPictLarge.contains("v=") && urlPictLarge.toLowerCase().contains("youtube")) {
                urlPict = urlPictLarge.substring(urlPictLarge.indexOf("v=") + 2);
                if(urlPict.contains("&")){
                    urlPict = urlPict.substring(0,urlPict.indexOf("&"));
                }
                else if(urlPict.contains("#")){
                    urlPict = urlPict.substring(0,urlPict.indexOf("#"));
                }

                MLog.log("ID Video requiredString : " + urlPict);
                if(urlPict.equals("")) {
                    urlPict = urlPictLarge;
                }
            }else {
                urlPict = urlPictLarge;
            }

            // videoLink is always the raw link. Shared and copied text show it as "Video Link",
            // while the extracted id is used only for thumbnails.
            videoLink = urlPictLarge;


        }
        else{
            urlPict = "";
            videoLink = urlPictLarge;
        }



        if(urlPictLarge.length() > 0) {
            llButtonPlay = new TextView(act.context);
            llButtonPlay.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams llButtonPlayParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
            llButtonPlayParams.weight = 1;
            llButtonPlayParams.setMargins(padding, Globals.SPACING, padding, 0);

            llButtonPlay.setTextAppearance(act.context, android.R.style.TextAppearance_Material_Headline);
            llButtonPlay.setTextColor(act.tvColor);
            llButtonPlay.setTypeface(act.tfIcomoonFeather);
            // The play glyph uses act.tfIcomoonFeather, copy uses act.tfIcoMoon1 and the other
            // buttons act.tfIcomoon; each FONT_CHAR constant only renders with its matching
            // typeface.
            llButtonPlay.setText(Character.toString(Globals.FONT_CHAR_PLAY_YOUTUBE));
            llButtonPlay.setGravity(Gravity.CENTER_HORIZONTAL);
            llButtonPlay.setLayoutParams(llButtonPlayParams);

            // Play handler. It first logs whether play was tapped before or after sign-in, where
            // before means no auth record and enableAll off. It then gates playback: without
            // enableAll, no auth record asks the user to sign in and an auth record triggers the
            // Firestore invite check; with enableAll the player opens directly.
            llButtonPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    {
                        HashMap<String, String> hmQuery = new HashMap<String, String>();
                        hmQuery.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);

                        if (act.dbC != null) {
                            if (act.dbC.isOpen()) {
                                act.dbC.isAvailable();
                                if (act.dbC.retrieveRecords(hmQuery).size() == 0 && !enableAll){
                                    MLog.log("before sign in clicked");
                                    Bundle clickBundle = new Bundle();
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.PLAY_CLICKED_BEFORE_SIGN);
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                } else {
                                    MLog.log("after sign in clicked");
                                    Bundle clickBundle = new Bundle();
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.PLAY_CLICKED_AFTER_SIGN);
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                }
                            }
                        }
                    }

                    HashMap<String, String> auth = new HashMap<String, String>();
                    auth.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
                    ArrayList<HashMap<String,String>> authRecords=null;

                    if (act.dbC != null) {
                        if (act.dbC.isOpen()) {
                            act.dbC.isAvailable();
                            authRecords = act.dbC.retrieveRecords(auth);

                            if (!enableAll) {
                                if (authRecords.size() == 0) {
                                    // Sign-in prompt. startActivityForResult is the fragment's
                                    // own, so the result returns to this fragment's
                                    // onActivityResult with RC_SIGN_IN; the cancel button only
                                    // logs.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                    builder.setMessage(Globals.SIGN_IN_CONTINUE);
                                    builder.setTitle(Globals.ALERT);
                                    builder.setPositiveButton(Globals.ALERT_OKAY, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent signInIntent = act.mGoogleSignInClient.getSignInIntent();
                                            startActivityForResult(signInIntent, RC_SIGN_IN);

                                            Bundle clickBundle = new Bundle();
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CONFIRM_SONG_PLAY);
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);

                                        }
                                    });
                                    builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            Bundle clickBundle = new Bundle();
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CANCEL_SONG_PLAY);
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                        }
                                    });

                                    AlertDialog dialog = builder.create();
                                    dialog.show();

                                    // The dialog buttons exist only once the dialog has been
                                    // shown, so the colours are set after show.
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                } else{


                                    // The first auth record holds the signed-in email in
                                    // DB_COL_SUB, as written by handleSignInResult; that email
                                    // keys the invite lookup.
                                    HashMap<String, String> authQuery = new HashMap<String, String>();
                                    authQuery.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
                                    if (act.dbC != null) {
                                        if (act.dbC.isOpen()) {
                                            act.dbC.isAvailable();
                                            ArrayList<HashMap<String, String>> al = act.dbC.retrieveRecords(authQuery);
                                            authQuery = al.get(0);
                                        }
                                    }
                                    final String userEmail = authQuery.get(Globals.DB_COL_SUB);

                                    // Play is allowed only if the Firestore invites collection has
                                    // a document whose email field equals the user's email. For
                                    // each returned document with that email, a FragmentPlayer
                                    // with playEnabled false is added to R.id.flMain and the
                                    // reused params bundle is logged. An empty result shows the
                                    // invite dialog; a failed query does nothing.
                                    act.firestore.collection(Globals.FIRESTORE_TABLE_NAME_INVITES).whereEqualTo(Globals.CUSTOM_EMAIL, userEmail)
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        for (DocumentSnapshot doc : task.getResult()) {
                                                            if (doc.getString(Globals.CUSTOM_EMAIL).equals(userEmail)) {
                                                                Log.d("ContentValues", "User Exists");

                                                                // The player always goes into R.id.flMain, unlike
                                                                // the arrow handlers, which use this view's parent
                                                                // container.
                                                                FragmentTransaction ft = act.fragMgr.beginTransaction();
                                                                FragmentPlayer fragment = new FragmentPlayer();
                                                                fragment.idStream = idStream;
                                                                fragment.idItem = itemIdServer;
                                                                fragment.serverStreamId = serverStreamId;
                                                                fragment.lastTitle = "Songs";
                                                                fragment.playEnabled = false;
                                                                ft.add(R.id.flMain, fragment, FragmentPlayer.NAME).addToBackStack(FragmentPlayer.NAME).commit();

                                                                params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                                params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SONG_PLAY);
                                                                params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                                params.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                                act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);
                                                            }
                                                        }
                                                    }
                                                    // Invite dialog for users with no invite document.
                                                    // Its positive button opens act.contactMultiPicker,
                                                    // asking for READ_CONTACTS first on API 23 and above
                                                    // when it is not granted; both buttons log their
                                                    // choice with play-specific locations.
                                                    if (task.isSuccessful() && task.getResult().size() == 0) { // new user-> either cancel or invite
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                                        builder.setMessage(Globals.PLAY_MSG_PREFIX + Globals.MSG_POSTFIX);
                                                        builder.setTitle(Globals.ALERT_PLAY);
                                                        builder.setPositiveButton(Globals.ALERT_INVITE, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                //code for contacts invite start here

                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                    // The READ_CONTACTS request is asynchronous.
                                                                    // Without the permission, contactMultiPicker is
                                                                    // called from onRequestPermissionsResult once the
                                                                    // user answers.
                                                                    if ((act.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                                                                        MLog.log("Permission Read contacts is granted");
                                                                        act.contactMultiPicker();
                                                                    } else {
                                                                        // Request code 0; onRequestPermissionsResult opens
                                                                        // the picker after the user answers.
                                                                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                                                                    }
                                                                } else
                                                                    act.contactMultiPicker();

                                                                Bundle clickBundle = new Bundle();
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CONFIRM_TO_INVITE_PLAY);
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                                act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                            }
                                                        });
                                                        builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Bundle clickBundle = new Bundle();
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CANCEL_TO_INVITE_PLAY);
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                                act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                            }
                                                        });

                                                        AlertDialog dialog = builder.create();
                                                        dialog.show();
                                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                                    }
                                                }


                                            });


                                }
                            }else{
                                // enableAll path: the player opens at once with playEnabled true
                                // and the event uses the SONG_PLAY_FROM_DETAIL_GUIDE location. In
                                // both paths the player gets the fixed lastTitle Songs, not this
                                // screen's lastTitle.
                                FragmentTransaction ft = act.fragMgr.beginTransaction();
                                FragmentPlayer fragment = new FragmentPlayer();
                                fragment.idStream = idStream;
                                fragment.idItem = itemIdServer;
                                fragment.serverStreamId = serverStreamId;
                                fragment.lastTitle = "Songs";
                                fragment.playEnabled = true;
                                ft.add(R.id.flMain, fragment, FragmentPlayer.NAME).addToBackStack(FragmentPlayer.NAME).commit();

                                params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SONG_PLAY_FROM_DETAIL_GUIDE);
                                params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                params.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);
                            }


                        }
                    }

                }
            });
        }
        // the play button only exists when the item has a video link
        if(llButtonPlay != null) {
            llCurr.addView(llButtonPlay);
        }


        // Share button styling; its first listener is set further down, and a finished
        // DownloadImageTask may later replace it.
        llButtonShare = new TextView(act.context);
        llButtonShare.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llButtonShareParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        llButtonShareParams.weight = 1;
        llButtonShareParams.setMargins(padding, Globals.SPACING, padding, 0);

        llButtonShare.setLayoutParams(llButtonShareParams);

        llButtonShare.setTextAppearance(act.context, android.R.style.TextAppearance_Material_Headline);
        llButtonShare.setTypeface(act.tfIcomoon);
        llButtonShare.setText(String.valueOf(Globals.FONT_CHAR_SHARE));
        llButtonShare.setGravity(Gravity.RIGHT);


        if(!isCopyShare) {
            llButtonShare.setTextColor(act.tvColor);
        }else {
            if(act.isDay)
            {
                llButtonShare.setTextColor(act.copy_share_color);
                llButtonShare.setTextSize(30);
            }
            else
            {
                llButtonShare.setTextColor(getResources().getColor(R.color.copy_share));
                llButtonShare.setTextSize(30);
            }

        }


        // URL of the large thumbnail: YOUTUBE_TH_PREFIX, then the key, then
        // YOUTUBE_TH_POSTFIX_LARGE. It is built from whatever the key is, including the whole link
        // when the key could not be extracted.
        final String urlPictFinal = Globals.YOUTUBE_TH_PREFIX + urlPict + Globals.YOUTUBE_TH_POSTFIX_LARGE;
        // Plain-text body for shares: each <br /> becomes a newline.
        final String contentStr = content.replace("<br />","\n");


        llButtonCopyToClip = new TextView(act.context);
        llButtonCopyToClip.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams llButtonCopyToClipParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
        llButtonCopyToClipParams.weight = 1;
        llButtonCopyToClipParams.setMargins(padding, Globals.SPACING, padding, 0);

        llButtonCopyToClip.setTextAppearance(act.context, android.R.style.TextAppearance_Material_Headline);
        llButtonCopyToClip.setTypeface(act.tfIcoMoon1);
        llButtonCopyToClip.setText(Character.toString(Globals.FONT_CHAR_COPY_TO_CLIPBOARD));
        llButtonCopyToClip.setGravity(Gravity.CENTER_HORIZONTAL);
        llButtonCopyToClip.setTextColor(act.tvColor);
        llButtonCopyToClip.setLayoutParams(llButtonCopyToClipParams);

        if (!isCopyShare) {
            llButtonCopyToClip.setTextColor(act.tvColor);
        } else {
            if (act.isDay) {
                llButtonCopyToClip.setTextColor(act.copy_share_color);
                llButtonCopyToClip.setTextSize(30);

            } else {
                llButtonCopyToClip.setTextColor(getResources().getColor(R.color.copy_share));
                llButtonCopyToClip.setTextSize(30);


            }

        }

        final String finalContent = content.replace("<br />", "\n");
        // Final copy of the key for the click handlers: the whole link when extraction found
        // nothing, and empty when the link is empty.
        final String videoId = urlPict;

        // Copy handler. It logs whether an auth record exists, then: without enableAll, no auth
        // record prompts sign-in and an auth record triggers the same invite lookup as play,
        // copying only when an invite document matches; with enableAll it copies at once. The
        // copied text is the body, a Video Link line with the raw link, SHARE_CONTENT and the
        // download line with APP_LINK, each separated by a blank line.
        llButtonCopyToClip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                {
                    HashMap<String, String> hmQuery = new HashMap<String, String>();
                    hmQuery.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);

                    if (act.dbC != null) {
                        if (act.dbC.isOpen()) {
                            act.dbC.isAvailable();
                            if (act.dbC.retrieveRecords(hmQuery).size() == 0) {
                                MLog.log("before sign in clicked");
                                Bundle clickBundle = new Bundle();
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.COPY_TO_CLIPBOARD_BEFORE_SIGN);
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                            } else {
                                MLog.log("after sign in clicked");
                                Bundle clickBundle = new Bundle();
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.COPY_TO_CLIPBOARD_AFTER_SIGN);
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                            }
                        }
                    }
                }

                HashMap<String, String> auth = new HashMap<String, String>();
                auth.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
                ArrayList<HashMap<String, String>> authRecords = null;

                if (act.dbC != null) {
                    if (act.dbC.isOpen()) {
                        act.dbC.isAvailable();
                        authRecords = act.dbC.retrieveRecords(auth);
                        if (!enableAll) {
                            if (authRecords.size() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                builder.setMessage(Globals.SIGN_IN_CONTINUE);
                                builder.setTitle(Globals.ALERT);
                                builder.setPositiveButton(Globals.ALERT_OKAY, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent signInIntent = act.mGoogleSignInClient.getSignInIntent();
                                        startActivityForResult(signInIntent, RC_SIGN_IN);

                                        Bundle clickBundle = new Bundle();
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CONFIRM_COPY_TO_CLIPBOARD);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                        act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);

                                    }
                                });
                                builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        Bundle clickBundle = new Bundle();
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CANCEL_COPY_TO_CLIPBOARD);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                        act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.light_gray));
                            } else {

                                HashMap<String, String> authQuery = new HashMap<String, String>();
                                authQuery.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
                                if (act.dbC != null) {
                                    if (act.dbC.isOpen()) {
                                        act.dbC.isAvailable();
                                        ArrayList<HashMap<String, String>> al = act.dbC.retrieveRecords(authQuery);
                                        authQuery = al.get(0);
                                    }
                                }
                                final String userEmail = authQuery.get(Globals.DB_COL_SUB);

                                act.firestore.collection(Globals.FIRESTORE_TABLE_NAME_INVITES).whereEqualTo(Globals.CUSTOM_EMAIL, userEmail)
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    for (DocumentSnapshot doc : task.getResult()) {
                                                        if (doc.getString(Globals.CUSTOM_EMAIL).equals(userEmail)) {
                                                            Log.d("ContentValues", "User Exists");
                                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                            // The clipboard label is text; the body already has
                                                            // newlines in place of the <br /> tags.
                                                            ClipData clip = ClipData.newPlainText("text", finalContent + "\n\nVideo Link : " + videoLink + "\n\n" + Globals.SHARE_CONTENT + "\n\nClick Here to Download : " + Globals.APP_LINK);
                                                            clipboard.setPrimaryClip(clip);
                                                            Toast.makeText(act.context, "Copied to clipboard", Toast.LENGTH_SHORT).show();

                                                            Bundle clickBundle = new Bundle();
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.COPIED_TO_CLIPBOARD);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                        }
                                                    }
                                                }
                                                if (task.isSuccessful() && task.getResult().size() == 0) {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                                    builder.setMessage(Globals.CTC_MSG_PREFIX + Globals.MSG_POSTFIX);
                                                    builder.setTitle(Globals.ALERT_COPY_TO_CLIPBOARD);
                                                    builder.setPositiveButton(Globals.ALERT_INVITE, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //code for contacts invite start here

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                if ((act.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                                                                    MLog.log("Permission Read contacts is granted");
                                                                    act.contactMultiPicker();
                                                                } else {
                                                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                                                                }
                                                            } else
                                                                act.contactMultiPicker();
                                                            Bundle clickBundle = new Bundle();
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CONFIRM_TO_INVITE_COPY);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                        }
                                                    });
                                                    builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Bundle clickBundle = new Bundle();
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CANCEL_TO_INVITE_COPY);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                        }
                                                    });

                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                                }
                                            }


                                        });
                            }
                        } else {
                            // enableAll copy: the same text as the invited path, logged under
                            // COPY_FROM_DETAIL_GUIDE with empty data.
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", finalContent + "\n\nVideo Link : " + videoLink + "\n\n" + Globals.SHARE_CONTENT + "\n\nClick Here to Download : " + Globals.APP_LINK);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(act.context, "Copied to clipboard", Toast.LENGTH_SHORT).show();

                            Bundle clickBundle = new Bundle();
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.COPY_FROM_DETAIL_GUIDE);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);

                        }
                    }
                }


            }
        });
        // Copy is added before share, so the row reads favourite, play, copy, share.
        llCurr.addView(llButtonCopyToClip);

        llCurr.addView(llButtonShare);


        // Share handler. Like play and copy it logs before or after sign-in, then prompts for
        // sign-in without an auth record, runs the invite lookup with one, and skips both checks
        // under enableAll. A completed DownloadImageTask replaces this listener with its own, so
        // this one only applies until a thumbnail download has been written.
        llButtonShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HashMap<String, String> auth = new HashMap<String, String>();
                auth.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);

                if (act.dbC != null) {
                    if (act.dbC.isOpen()) {
                        act.dbC.isAvailable();
                        if (act.dbC.retrieveRecords(auth).size() == 0 && !enableAll)
                        {
                            MLog.log("before sign in clicked");
                            Bundle clickBundle = new Bundle();
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SHARE_CLICKED_BEFORE_SIGN);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                        } else {
                            MLog.log("after sign in clicked");
                            Bundle clickBundle = new Bundle();
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SHARE_CLICKED_AFTER_SIGN_IN);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                        }
                    }
                }

                ArrayList<HashMap<String,String>> authRecords=null;

                if (act.dbC != null) {
                    if (act.dbC.isOpen()) {
                        act.dbC.isAvailable();
                        authRecords = act.dbC.retrieveRecords(auth);

                        if (!enableAll) {
                            if (authRecords.size() == 0 && !enableAll) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                builder.setMessage(Globals.SIGN_IN_CONTINUE);
                                builder.setTitle(Globals.ALERT);
                                builder.setPositiveButton(Globals.ALERT_OKAY, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent signInIntent = act.mGoogleSignInClient.getSignInIntent();
                                        startActivityForResult(signInIntent, RC_SIGN_IN);
                                        Bundle clickBundle = new Bundle();
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CONFIRM_TO_SHARE);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                        act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                    }
                                });
                                builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Bundle clickBundle = new Bundle();
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CANCEL_TO_SHARE);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                        clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                        act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.light_gray));
                            } else {


                                HashMap<String, String> authQuery = new HashMap<String, String>();
                                authQuery.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
                                if (act.dbC != null) {
                                    if (act.dbC.isOpen()) {
                                        act.dbC.isAvailable();
                                        ArrayList<HashMap<String, String>> al = act.dbC.retrieveRecords(authQuery);
                                        authQuery = al.get(0);
                                    }
                                }
                                final String userEmail = authQuery.get(Globals.DB_COL_SUB);

                                act.firestore.collection(Globals.FIRESTORE_TABLE_NAME_INVITES).whereEqualTo(Globals.CUSTOM_EMAIL, userEmail)
                                        .get()
                                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                if (task.isSuccessful()) {
                                                    for (DocumentSnapshot doc : task.getResult()) {
                                                        if (doc.getString(Globals.CUSTOM_EMAIL).equals(userEmail)) {
                                                            Log.d("ContentValues", "User Exists");



                                                            params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                            params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SHARE_SONG_DETAILS);
                                                            params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                                                            params.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);

                                                            // If the song has a video link, ShareImageTask
                                                            // downloads its thumbnail and sends it with the
                                                            // message. Otherwise a text-only chooser is opened.
                                                            if(videoId.length() > 0){
                                                                // Message layout: both heading lines first, their
                                                                // order set by SHOW_SUBTITLE_TOP, then the body, the
                                                                // Video Link line, SHARE_CONTENT and the download
                                                                // line, each followed by a blank line. With
                                                                // SHOW_SUBTITLE_TOP false, title T and subtitle S
                                                                // give T, blank line, S, blank line, body, and so
                                                                // on.
                                                                String firstPart, secondPart;
                                                                if (Globals.SHOW_SUBTITLE_TOP) {
                                                                    firstPart = sub + "\n\n";
                                                                    secondPart = title + "\n\n";
                                                                } else {
                                                                    firstPart = title + "\n\n";
                                                                    secondPart = sub + "\n\n";
                                                                }
                                                                String message = firstPart + secondPart + contentStr + "\n\n";
                                                                if(videoId.length() > 0)
                                                                    message += "Video Link : " + videoLink + "\n\n";

                                                                message += Globals.SHARE_CONTENT + "\n\n";
                                                                message += "Click Here to Download : " + Globals.APP_LINK;
                                                                String[] passToAsyncTask = new String[]{urlPictFinal, message};
                                                                new ShareImageTask().execute(passToAsyncTask);
                                                            }

                                                            else {

                                                                try {
                                                                    String firstPart, secondPart;
                                                                    if (Globals.SHOW_SUBTITLE_TOP) {
                                                                        firstPart = sub + "\n\n";
                                                                        secondPart = title + "\n\n";
                                                                    } else {
                                                                        firstPart = title + "\n\n";
                                                                        secondPart = sub + "\n\n";
                                                                    }
                                                                    String message = firstPart + secondPart + contentStr + "\n\n";


                                                                    if(videoId.length() > 0)
                                                                        message += "Video Link : " + videoLink + "\n\n";

                                                                    message += Globals.SHARE_CONTENT + "\n\n";
                                                                    message += "Click Here to Download : " + Globals.APP_LINK;
                                                                    // Text-only share through a chooser titled with the
                                                                    // song title, which is also the subject.
                                                                    // Fragment.startActivity throws
                                                                    // IllegalStateException when the fragment is no
                                                                    // longer attached, which can happen here because
                                                                    // this runs inside an asynchronous callback, so it
                                                                    // is caught.
                                                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                                                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                                                    intent.setType("text/plain");
                                                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                                                    MLog.log("Message : " + message);
                                                                    startActivity(Intent.createChooser(intent, title));
                                                                } catch (IllegalStateException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // No invite document: the same invite dialog as
                                                // play, with the share message and share-specific
                                                // analytics locations.
                                                if (task.isSuccessful() && task.getResult().size() == 0) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                                    builder.setMessage(Globals.SHARE_MSG_PREFIX + Globals.MSG_POSTFIX);
                                                    builder.setTitle(Globals.ALERT_SHARE);
                                                    builder.setPositiveButton(Globals.ALERT_INVITE, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //code for contacts invite start here

                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                if ((act.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)) {
                                                                    MLog.log("Permission Read contacts is granted");
                                                                    act.contactMultiPicker();
                                                                } else {
                                                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                                                                }
                                                            } else
                                                                act.contactMultiPicker();
                                                            Bundle clickBundle = new Bundle();
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CONFIRM_TO_INVITE_SHARE);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                        }
                                                    });
                                                    builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Bundle clickBundle = new Bundle();
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CANCEL_TO_INVITE_SHARE);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                                                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                        }
                                                    });

                                                    AlertDialog dialog = builder.create();

                                                    dialog.show();
                                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                                }
                                            }


                                        });


                            }
                        } else {

                            // enableAll share: no checks, logged under SHARE_FROM_DETAIL_GUIDE
                            // with empty data, then the same image-or-text choice as the invited
                            // path.
                            Bundle clickBundle = new Bundle();
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SHARE_FROM_DETAIL_GUIDE);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);



                            if(videoId.length() > 0){
                                String firstPart, secondPart;
                                if(Globals.SHOW_SUBTITLE_TOP) {
                                    firstPart = sub + "\n\n";
                                    secondPart = title + "\n\n";
                                } else {
                                    firstPart = title + "\n\n";
                                    secondPart = sub + "\n\n";
                                }
                                String message = firstPart + secondPart + contentStr + "\n\n";
                                if(videoId.length() > 0)
                                    message += "Video Link : " + videoLink + "\n\n";

                                message += Globals.SHARE_CONTENT + "\n\n";
                                message += "Click Here to Download : " + Globals.APP_LINK;
                                String[] passToAsyncTask = new String[]{urlPictFinal, message};
                                new ShareImageTask().execute(passToAsyncTask);
                            }

                            else {

                                try {
                                    String firstPart, secondPart;
                                    if(Globals.SHOW_SUBTITLE_TOP) {
                                        firstPart = sub + "\n\n";
                                        secondPart = title + "\n\n";
                                    } else {
                                        firstPart = title + "\n\n";
                                        secondPart = sub + "\n\n";
                                    }
                                    String message = firstPart + secondPart + contentStr + "\n\n";


                                    if(videoId.length() > 0)
                                        message += "Video Link : " + videoLink + "\n\n";

                                    message += Globals.SHARE_CONTENT + "\n\n";
                                    message += "Click Here to Download : " + Globals.APP_LINK;
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                    MLog.log("Message : "+ message);
                                    startActivity(Intent.createChooser(intent, title));
                                } catch(IllegalStateException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        // Text section, chosen by the auth record. Without one, the subtitle and a preview of the
        // body are shown, the sign-in row rl_google stays visible and its tap starts Google
        // sign-in. With one, the full body is shown and the layout's own content views and
        // rl_google are hidden. The params bundle is logged with the location of the branch taken.
        HashMap<String, String> auth = new HashMap<String, String>();
        auth.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
        if (act.dbC != null) {
            if (act.dbC.isOpen()) {
                act.dbC.isAvailable();
                if (act.dbC.retrieveRecords(auth).size() == 0) {
                    TextView tvText = new TextView(act.context);
                    tvText.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(act.tvColor);
                    tvText.setText(sub);
                    // Subtitle and body share the side padding of one padding unit; the subtitle
                    // uses line spacing 1.2 and the body 1.5.
                    tvText.setPadding(padding, padding, padding, 0);
                    tvText.setLineSpacing(0, 1.2f);
                    // setLines(2) fixes the subtitle at exactly two lines high, whatever its
                    // length.
                    tvText.setLines(2);
                    llContainer.addView(tvText);
                    content = content.replace("<br />","\n");
                    tvText = new TextView(act.context);
                    tvText.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(act.tvColor);
                    // Preview: getDisplayText keeps the first 100 characters and an ellipsis is
                    // always appended. A 250-character body shows characters 0 to 99 plus ...; a
                    // 40-character body shows all 40 plus .... Newlines were substituted just
                    // before, so each <br /> counts as one character.
                    tvText.setText(getDisplayText(content) + "...");
                    tvText.setPadding(padding, Globals.SPACING, padding, Globals.SPACING * 2);
                    tvText.setLineSpacing(0, 1.5f);
                    llContainer.addView(tvText);

                    params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.DETAIL_BEFORE_SIGN_IN);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_PID,Globals.PID);
                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);
                    MLog.log("details page opened before sign in++++++++++++");
                    // Only set in the signed-out branch; the result is handled in
                    // onActivityResult, which stores the account and restarts the activity.
                    rl_google.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view){
                            Intent signInIntent = act.mGoogleSignInClient.getSignInIntent();
                            startActivityForResult(signInIntent,RC_SIGN_IN);


                            Bundle clickBundle = new Bundle();
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SIGN_IN_CLICKED);
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                        }
                    });

                } else {
                    TextView tvText = new TextView(act.context);
                    tvText.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(act.tvColor);
                    tvText.setText(sub);
                    tvText.setPadding(padding,padding,padding,0);
                    tvText.setLineSpacing(0,1.2f);
                    tvText.setLines(2);
                    llContainer.addView(tvText);
                    content = content.replace("<br />","\n");
                    tvText = new TextView(act.context);
                    tvText.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(act.tvColor);
                    tvText.setText(content);
                    tvText.setPadding(padding,Globals.SPACING,padding,Globals.SPACING*2);
                    tvText.setLineSpacing(0,1.5f);
                    llContainer.addView(tvText);
                    // Hides the layout's own content views and the sign-in row, so only the text
                    // built in code remains.
                    tvTextContent.setVisibility(View.GONE);
                    llContentContainer.setVisibility(View.GONE);
                    rl_google.setVisibility(View.GONE);


                    params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.DETAIL_AFTER_SIGN_IN);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_PID,Globals.PID);
                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);
                    MLog.log("details page opened after sign in++++++++++++");
                }

                // Runs independently of the branch above, so under enableAll a full-text block
                // follows either the preview or the full text, and params is logged again with
                // DETAIL_OPENED_FROM_LYRICS overwriting the location key.
                if(enableAll){
                    TextView tvText = new TextView(act.context);
                    tvText.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(act.tvColor);
                    tvText.setText(sub);
                    tvText.setPadding(padding,padding,padding,0);
                    tvText.setLineSpacing(0,1.2f);
                    tvText.setLines(2);
                    llContainer.addView(tvText);
                    content = content.replace("<br />","\n");
                    tvText = new TextView(act.context);
                    tvText.setTextAppearance(act.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    tvText.setTextColor(act.tvColor);
                    tvText.setText(content);
                    tvText.setPadding(padding,Globals.SPACING,padding,Globals.SPACING*2);
                    tvText.setLineSpacing(0,1.5f);
                    llContainer.addView(tvText);
                    tvTextContent.setVisibility(View.GONE);
                    llContentContainer.setVisibility(View.GONE);
                    rl_google.setVisibility(View.GONE);

                    params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.DETAIL_OPENED_FROM_LYRICS);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, title);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);

                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);
                    MLog.log("details page opened from lyrics++++++++++++");
                }
            }
        }

        HashMap<String, String> hmPicture;
        // Picture file cache. The name comes from DB_COL_PATH_ORIG and the file lives under
        // STORAGE_PATH. A file over 10 bytes is decoded at IMG_TH_MAX_SIZE and shown; if decoding
        // fails, the file is deleted and loadBlock returns, leaving the placeholder and skipping
        // the video thumbnail and spacer. A file of 10 bytes or less is deleted and downloaded
        // again, and a missing file is downloaded from UPLOADS plus the name.
        if(alPictures.size() > 0){ // adding pictures to view only if loading showed some pictures
            hmPicture = alPictures.get(0);
            String fileName = hmPicture.get(Globals.DB_COL_PATH_ORIG);
            String filePath =  Globals.STORAGE_PATH + fileName;

            // DownloadImageTask argument order: URL, target view id as text, cache file name.
            String[] passToAsyncTask = new String[]{Globals.UPLOADS + "/" + fileName, "" + IMG_PREFIX, fileName};
            MLog.log("File path "+filePath);
            // The indicator is hidden before decoding, so the early return after a failed decode
            // still leaves it off.
            act.handlerLoading.sendEmptyMessage(0);
            try{
                File imgFile = new File(filePath);

                if(imgFile.exists()){
                    MLog.log("File path exists");
                    if(imgFile.length() > 10) {
                        ImageProcessingFunctions imgFuns = new ImageProcessingFunctions();
                        Bitmap bm = imgFuns.decodeSampledBitmapFromFile(filePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                        if(bm != null) {
                            imgView.setImageBitmap(bm);
                            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // support 16
                                imgView.setCropToPadding(true);
                            }
                        } else{
                            imgFile.delete();
                            return;
                        }
                    }else{
                        imgFile.delete();
                        new DownloadImageTask().execute(passToAsyncTask);
                    }
                }
                else {
                    new DownloadImageTask().execute(passToAsyncTask);
                }
            }catch (OutOfMemoryError exOOM){
                exOOM.printStackTrace();
            }

        }

        // Video-thumbnail cache, with the key as file name under STORAGE_PATH. An existing file
        // over 10 bytes is only test-decoded and deleted if unreadable; nothing is displayed from
        // it. Otherwise the small thumbnail, YOUTUBE_TH_POSTFIX rather than the large one, is
        // downloaded with view id 6000, which no view built here has, so the task writes the file
        // and installs its share listener.
        if(urlPict.length() > 0){ // cache the video thumbnail
            String fileName = urlPict;
            String filePath =  Globals.STORAGE_PATH + fileName;

            String[] passToAsyncTask = new String[]{Globals.YOUTUBE_TH_PREFIX + urlPict + Globals.YOUTUBE_TH_POSTFIX,"" + IMG_PREFIX*2, urlPict};
            MLog.log("File path "+filePath);

            try{
                File imgFile = new File(filePath);

                if(imgFile.exists()){
                    MLog.log("File path exists");
                    if(imgFile.length() > 10) {
                        ImageProcessingFunctions imgFuns = new ImageProcessingFunctions();
                        Bitmap bm = imgFuns.decodeSampledBitmapFromFile(filePath, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                        if(bm == null)
                            imgFile.delete();
                    }else{
                        imgFile.delete();
                        new DownloadImageTask().execute(passToAsyncTask);
                    }
                }
                else {
                    new DownloadImageTask().execute(passToAsyncTask);
                }
            }catch (OutOfMemoryError exOOM){
            }

        }

        // A 30dp spacer ends the container so the last text block does not sit flush against the
        // bottom, then the indicator is switched off.
        View vDummy = new View(act.context);
        vDummy.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,act.dpToPixels(30)));
        llContainer.addView(vDummy);
        act.handlerLoading.sendEmptyMessage(0);
    }

    /**
     * Math.min keeps substring in range: a 250-character string gives its first 100 characters, a
     * 40-character string comes back whole, and an empty string stays empty.
     */
    private String getDisplayText(String s){
        return s.substring(0, Math.min(100, s.length()));
    }


    /**
     * Starts the view-count POST on a background thread before building the screen, so the request
     * does not wait for the layout work; act must already be set, since loadBlock reads it.
     */
    void loadLocal(){
        // Initial Post
        new PostViewTask().execute();

        act.zc.IS_CLICKED = false;
        loadBlock(0);
    }

    /**
     * Stores the hosting activity; the cast assumes MainActivity and throws ClassCastException
     * under any other host.
     */
    @Override
    public void storeContext() {
        act = (MainActivity) getActivity();
    }

    /**
     * Looks up the layout views loadBlock adds to or hides; must run after v is inflated and
     * before loadLocal.
     */
    @Override
    public void storeUIHandles() {
        llContainer = v.findViewById(R.id.llContainer);
        llTextContainer = v.findViewById(R.id.llTextContainer);
        rl_google = v.findViewById(R.id.rl_google);
        tvTextContent = v.findViewById(R.id.tvContent);
        llContentContainer = v.findViewById(R.id.ll_content_container);
        sv = v.findViewById(R.id.sv);
    }

    /**
     * Both hooks are empty; onCreateView still calls them, so behaviour added here runs before
     * loadLocal.
     */
    @Override
    public void assignUIListeners() {}

    @Override
    public void formatUI() {}



    /**
     * View counter. Posts one form field named params to API_POST_VIEW, holding a JSON array with
     * the project, server stream and item ids, for example [{"idProject": "7", "idStream": "12",
     * "idItem": "345"}]. Timeouts are twice LaunchActivity's values. The response is only logged
     * and every exception is caught, so the screen never depends on this call.
     */
    class PostViewTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, LaunchActivity.CONN_TIMEOUT * 2);
            HttpConnectionParams.setSoTimeout(httpParams, LaunchActivity.SOCK_TIMEOUT * 2);
            HttpClient httpclient = new DefaultHttpClient(httpParams);

            HttpPost httppost = new HttpPost(Globals.API_POST_VIEW);

            String json = "[{\"idProject\": \"" + Globals.PID + "\", \"idStream\": \"" + serverStreamId + "\", \"idItem\": \"" + idItem + "\"}]";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("params", json));
            MLog.log("Stream Post View API="+json);

            String strJSON = null;
            //Post
            try {
                // UrlEncodedFormEntity sends the field as application/x-www-form-urlencoded, so
                // the JSON travels percent-encoded inside params.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // execute blocks this worker thread until the response arrives or a timeout trips.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();


                // The whole body is buffered in memory and turned into a string with the platform
                // default charset before logging.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                entity.writeTo(out);
                out.close();
                strJSON = out.toString();
                MLog.log(strJSON);

            }catch(UnsupportedEncodingException e1){
                e1.printStackTrace();
            }catch(ClientProtocolException e){
                e.printStackTrace();
            }catch(IOException e2){
                e2.printStackTrace();
            }catch(Exception e4){
            }
            if(strJSON != null) {
                MLog.log("Post View Response : " + strJSON);
            }
            return null;
        }




        @Override
        protected void onPostExecute(Void aVoid) {}
    }

    /**
     * Downloads and decodes one thumbnail, shows it in the view with the given id if v contains
     * one, writes it as PNG to STORAGE_PATH plus the file name, and then replaces the share button
     * listener. An AsyncTask runs once, and these fields carry the arguments from the background
     * step to the UI step.
     */
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {

            String url;
            String filename;
            int id;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                if(strings == null)
                    return null;

                // Expects exactly URL, view id and file name; the id must parse as an int, since
                // Integer.parseInt throws NumberFormatException otherwise.
                if(strings.length != 3)
                    return null;

                url = strings[0];
                filename = strings[2];
                id = Integer.parseInt(strings[1]);
                MLog.log("Background Params : "+ strings);
                try{
                    ImageProcessingFunctions imgFuns = new ImageProcessingFunctions();
                    // Decodes from the URL at IMG_TH_MAX_SIZE; an OutOfMemoryError yields null,
                    // and onPostExecute then does nothing.
                    return imgFuns.decodeSampledBitmapFromStream(strings[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                }catch (OutOfMemoryError exOOM){

                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if(bitmap == null)
                    return;

                // A missing target view only skips display; the file is still written.
                ImageView thumbnail = v.findViewById(id);
                if(thumbnail != null) {
                    try {
                        // IllegalStateException from setting the bitmap is caught and printed, and
                        // the file is still written.
                        thumbnail.setImageBitmap(bitmap);
                            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // support 16
                                thumbnail.setCropToPadding(true);
                            }

                    } catch (IllegalStateException exIllegalState) {
                        exIllegalState.printStackTrace();
                    }
                }
                FileOutputStream fos = null;
                // The filename field is replaced by the full path. The share listener below sends
                // the file at this full path, not the bare name.
                filename = Globals.STORAGE_PATH + filename;
                MLog.log("Writing to file path "+filename);
                try{
                    // PNG at quality 100, a value PNG ignores. A failure to open or write lands in
                    // the catch below and leaves the previous share listener in place.
                    fos = new FileOutputStream(filename);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    // After any successful write, the share button sends this image file with
                    // fixed text instead of the song message. With both downloads running,
                    // whichever finishes last decides which file is shared.
                    if(llButtonShare != null) {
                        llButtonShare.setOnClickListener(new View.OnClickListener() {

                            // Shares the cached file with the fixed subject and the app link text,
                            // granting the receiver read access to the FileProvider URI.
                            private void sendIntent(String path){

                                // The authority is the package name plus .fileprovider;
                                // FileProvider throws IllegalArgumentException unless a provider
                                // with that authority is declared and its paths cover
                                // STORAGE_PATH.
                                Uri uri = FileProvider.getUriForFile(act, act.getPackageName()+".fileprovider", new File(path));


                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("image/*");
                                share.putExtra(Intent.EXTRA_SUBJECT, Globals.SHARE_SUBJECT);
                                share.putExtra(Intent.EXTRA_TEXT, Globals.SHARE_CONTENT + Globals.APP_LINK);
                                share.putExtra(Intent.EXTRA_STREAM, uri);
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The chooser title is fixed; the song title is not used here.
                                startActivity(Intent.createChooser(share, "Share This App"));
                            }

                            @Override
                            public void onClick(View v) {
                                HashMap<String, String> hmQuery = new HashMap<String, String>();
                                hmQuery.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);

                                if (act.dbC != null) {
                                    if (act.dbC.isOpen()) {
                                        act.dbC.isAvailable();
                                        // This listener checks only for an auth record, not
                                        // enableAll or an invite document. Without one it prompts
                                        // sign-in and logs CONFIRM_TO_SHARE or CANCEL_TO_SHARE
                                        // with empty data; with one it shares the file at once.
                                        if (act.dbC.retrieveRecords(hmQuery).size() == 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(act);
                                            builder.setMessage(Globals.SIGN_IN_CONTINUE);
                                            builder.setTitle(Globals.ALERT);
                                            builder.setPositiveButton(Globals.ALERT_OKAY, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent signInIntent = act.mGoogleSignInClient.getSignInIntent();
                                                    startActivityForResult(signInIntent, RC_SIGN_IN);

                                                    Bundle clickBundle = new Bundle();
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CONFIRM_TO_SHARE);
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                }
                                            });
                                            builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Bundle clickBundle = new Bundle();
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.CANCEL_TO_SHARE);
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                                                    clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                                    act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
                                                }
                                            });

                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.light_gray));
                                        } else {
                                            sendIntent(filename);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }catch (Exception e){
                    // Any exception while writing or installing the listener is only printed; the
                    // stream is closed in finally either way.
                    e.printStackTrace();
                }finally {
                    try{
                        if(fos != null)
                            fos.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }


            }
        }

        /**
         * Downloads the share thumbnail, stores it as a file through writeBitmapToPictures and
         * sends it with the message. Expects exactly two strings: the image URL and the message.
         */
        class ShareImageTask extends AsyncTask<String, String, Bitmap>
        {

            /**
             * Arguments kept for onPostExecute: the thumbnail URL and the finished share message.
             */
            String content;
            String pictureUrl;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the loading indicator for the download; both paths through onPostExecute
                // send message 0 to hide it again.
                act.handlerLoading.sendEmptyMessage(1);
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                if(strings == null)
                    return null;

                if(strings.length != 2)
                    return null;

                pictureUrl = strings[0];
                content = strings[1];

                try{
                    ImageProcessingFunctions imgFuns = new ImageProcessingFunctions();
                    // Decoded at IMG_DETAIL_MAX_SIZE, not the thumbnail size used by
                    // DownloadImageTask.
                    return imgFuns.decodeSampledBitmapFromStream(pictureUrl, Globals.IMG_DETAIL_MAX_SIZE, Globals.IMG_DETAIL_MAX_SIZE);
                }catch (OutOfMemoryError exOOM){

                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null bitmap, including after OutOfMemoryError, means no share is sent: the
                // indicator is hidden and the method returns.
                if(bitmap == null) {
                    act.handlerLoading.sendEmptyMessage(0);
                    return;
                }
                // content already ends with the share text and the download link
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, Globals.SHARE_SUBJECT);
                    // The bitmap is written to a new file first; the intent then starts without a
                    // chooser, carrying SHARE_SUBJECT, the image URI and the message.
                    Uri imageUri = writeBitmapToPictures(bitmap);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    MLog.log("Message : "+ content);
                    startActivity(intent);
                } catch(IllegalStateException e){
                    e.printStackTrace();
                }
                act.handlerLoading.sendEmptyMessage(0);
            }
        }

        /**
         * Reached after the READ_CONTACTS request from any invite dialog. requestCode and
         * grantResults are not examined, so the contact picker opens and the event is logged
         * whatever the user answered.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            act.contactMultiPicker();
            Bundle clickBundle = new Bundle();
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.AFTER_ACCESS_ALLOWED);
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "contact_picker_opened");
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);
        }
        /**
         * Only the sign-in request code is handled; GoogleSignIn turns the returned intent into a
         * task that is already complete when handleSignInResult reads it.
         */
        @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        MLog.log("request code++++++++++++++++++++++++++++"+ requestCode+resultCode+data);
        if(requestCode == RC_SIGN_IN){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        }

    /**
     * Completes Google sign-in. getResult(ApiException.class) throws on failure, which is logged
     * with its status code and changes nothing. On success it logs an event with the email,
     * inserts an auth record, then finishes and restarts the activity. The rest still runs,
     * because finish does not stop this method: it reads back the first auth record and, if the
     * Firestore users collection has no document with that email, adds one.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask){
        MLog.log("completed task++++++++++++" +completedTask);
        try{
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            MLog.log("signInResult:success account="+ account.getEmail());
            MLog.log("signInResult:success display name="+ account.getDisplayName());
            MLog.log("signInResult:success given name="+ account.getGivenName());
            MLog.log("signInResult:success family name="+ account.getFamilyName());
            MLog.log("signInResult:success name="+ account.getDisplayName());

            Bundle clickBundle = new Bundle();
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SIGN_IN_DONE);
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, account.getEmail());
            clickBundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
            act.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, clickBundle);

            HashMap<String, String> userCredentials = new HashMap<String, String>();
            userCredentials.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
            userCredentials.put(Globals.DB_COL_TITLE, account.getDisplayName());
            userCredentials.put(Globals.DB_COL_SUB, account.getEmail());
            // DB_COL_SUB holds the email, which every invite lookup in this class reads back;
            // TITLE and CONTENT hold the display and given names.
            userCredentials.put(Globals.DB_COL_CONTENT, account.getGivenName());
            MLog.log("usercredentials"+ userCredentials);

            if(act.dbC != null) {
                if (act.dbC.isOpen()) {
                    act.dbC.isAvailable();
                    act.dbC.insertRecord(userCredentials);
                }
            }

            act.finish();
            act.startActivity(act.getIntent());

            HashMap<String, String> user = new HashMap<String, String>();
            user.put(Globals.DB_COL_TYPE, Globals.DB_RECORD_TYPE_AUTH0);
            if(act.dbC != null) {
                if (act.dbC.isOpen()) {
                    act.dbC.isAvailable();
                    ArrayList<HashMap<String, String>> al = act.dbC.retrieveRecords(user);
                    user = al.get(0);
                    MLog.log("userdata"+ al.get(0));
                }
            }

            final String userEmail = user.get(Globals.DB_COL_SUB);

            // The Firestore query runs asynchronously; its listener fires later on the main
            // thread, after the activity restart has been requested.
            act.firestore.collection(Globals.FIRESTORE_TABLE_NAME_USERS).whereEqualTo(Globals.CUSTOM_EMAIL, userEmail)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot doc : task.getResult()) {
                                    // Existing users are only logged; nothing is updated.
                                    if(doc.getString(Globals.CUSTOM_EMAIL).equals(userEmail)){
                                        Log.d("ContentValues","User Exists ");
                                    }
                                }
                            }
                            // A new user document gets a generated id and two fields, email and
                            // display name; success and failure are only logged.
                            if(task.isSuccessful() && task.getResult().size() == 0){
                                Log.d("ContentValues","User not Exists");
                                Map<String, Object> uData = new HashMap<>();
                                uData.put(Globals.CUSTOM_EMAIL,account.getEmail());
                                uData.put(Globals.CUSTOM_NAME, account.getDisplayName());

                                // Add a new document with a generated ID
                                act.firestore.collection(Globals.FIRESTORE_TABLE_NAME_USERS).add(uData)
                                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                            @Override
                                            public void onSuccess(DocumentReference documentReference) {
                                                Log.d("ContentValues", "DocumentSnapshot added with ID: " + documentReference.getId());
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Log.w("ContentValues", "Error adding document", e);
                                            }
                                        });
                            }

                        }
                    });

        }catch (ApiException e){
            e.printStackTrace();
            MLog.log("signInResult:failed code="+ e.getStatusCode());
        }
        }

    /**
     * Writes the bitmap as PNG, where the quality of 90 is ignored. The name is the app label with
     * spaces removed plus the current time in milliseconds: a label My App at time 12345 gives
     * MyApp12345.png. An IOException leaves the result null.
     */
    public Uri writeBitmapToPictures(Bitmap icon) {
        Uri bmpUri = null;
        try {
            // Store image in the app's external pictures directory
            File file =  new File(act.getExternalFilesDir(Environment.DIRECTORY_PICTURES), act.getString(act.getApplicationInfo().labelRes).replace(" ", "")+Calendar.getInstance().getTimeInMillis() +".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The stream is closed in finally even when compress throws.
                icon.compress(Bitmap.CompressFormat.PNG, 90, out);
            } finally {
                out.close();
            }
            // From API 24, passing a file URI to another app throws FileUriExposedException, so a
            // FileProvider content URI is used there; older versions get a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bmpUri = FileProvider.getUriForFile(act, act.getPackageName()+".fileprovider", file);
            } else {
                bmpUri = Uri.fromFile(file);
            }

        } catch (IOException e) {
            e.printStackTrace();

        }
        return bmpUri;
    }
}
