/*
 * Shows the user's favourite songs as a scrolling list of rows built from the local database that
 * MainActivity holds, with a native ad in its own container. onCreateView runs the setup steps in
 * a fixed order, builds the list through loadLocal and then starts the ad request.
 * loadLocalCategory picks one stream record, queries that stream's item rows flagged as
 * favourites, and builds a row for each with a thumbnail, one or two text lines and a heart
 * toggle. Tapping a row opens FragmentDetails, and toggling the heart rewrites the flag and
 * rebuilds the whole list. Thumbnails come from a file cache under Globals.STORAGE_PATH, or from
 * DownloadImageTask, which finds its ImageView again by an id and a tag set while the row was
 * built and then writes the image into that cache. The fragment shares the activity's database
 * handle, loading handler, click guard and analytics instance.
 */
package com.beltator.englishsongswithlyrics.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.globals.ZCActivityLifecycle;
import com.beltator.englishsongswithlyrics.util.ImageProcessingFunctions;
import com.beltator.englishsongswithlyrics.util.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ZCActivityLifecycle, and onCreateView calls the four setup methods itself, in a fixed
 * order; nothing else in this class calls them.
 */
public class FragmentFavourites extends Fragment implements ZCActivityLifecycle{

    //region Constants
    public static String NAME = "favourites";
    /**
     * Shifts row indexes into an id range. A lookup by id inside v returns the first view with
     * that id, so a view in fragment_favourites with a number in this range would be found
     * instead, though the tag check in DownloadImageTask then skips it.
     */
    public static int IMG_PREFIX = 3000;
    public static int ZC_IMG_PREFIX = 4000;
    public static int TXT_PREFIX = 5000;

    //endregion

    //region UI Variables
    View v;
    /**
     * Holds the list rows; loadLocalCategory clears and refills it on every load.
     */
    LinearLayout llContainer;
    /**
     * Receives the inflated native ad view in formatUI.
     */
    LinearLayout llAdContainer;
    /**
     * Set in storeContext, and every other method reads it, so storeContext must run first.
     * Pending DownloadImageTasks and onDetach also read it.
     */
    MainActivity activity;
    ScrollView sv;
    /**
     * Divisor of the screen width for cell and side-column sizes; 7 gives seven slices, and the
     * image and heart columns take one each.
     */
    int factor;
    /**
     * Padding in pixels around each row image; loadLocalCategory resets it to 2 for every row.
     */
    int ivSpace;
    /**
     * Side of the square thumbnail crop used for images that are taller than they are wide.
     */
    int cellWidth;
    /**
     * Uses the same formula as cellWidth, so the two always hold the same value; crops of wide or
     * square images use this one.
     */
    int cellHeight;
    /**
     * Created in formatUI and filled later by the ad loader's callback, which can run after the
     * list is built.
     */
    UnifiedNativeAdView unifiedAdView;
    //endregion

    //region Cycle
    @Override
    public void storeContext()
    {
        // The cast means only MainActivity can host this fragment; any other host throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();
        factor = 7;
        ivSpace = 2;
        // Integer division drops the remainder. With SCREEN_WIDTH 1080 and a margin that converts
        // to 10 px, 1080 / 7 = 154 and 154 − 10 = 144, so cells are 144 px square.
        cellWidth = (Globals.SCREEN_WIDTH/factor) - activity.dpToPixels(Globals.MARGIN);
        cellHeight = (Globals.SCREEN_WIDTH/factor) - activity.dpToPixels(Globals.MARGIN);
    }
    @Override
    public void storeUIHandles()
    {
        // v must already be inflated; onCreateView calls this straight after inflating
        // fragment_favourites.
        llContainer = v.findViewById(R.id.llContainer);
        llAdContainer = v.findViewById(R.id.llAdContainer);
        sv = v.findViewById(R.id.sv);
    }
    @Override
    public void formatUI()
    {
        // Inflates through the system service with activity.context, not with the inflater that
        // onCreateView received.
        LayoutInflater inflater = (LayoutInflater) activity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is passed, so layout_ attributes on the root of unified_ad_view are not
        // applied. llAdContainer gives the view its default layout params when it is added.
        unifiedAdView = (UnifiedNativeAdView)inflater.inflate(R.layout.unified_ad_view, null);
        llAdContainer.addView(unifiedAdView);
    }
    /**
     * Left empty: the row and heart listeners are attached row by row in loadLocalCategory.
     */
    @Override
    public void assignUIListeners()
    {

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_favourites, container, false);
        MLog.log("inlist");
        // Order matters. storeContext sets activity and the cell sizes, storeUIHandles needs v,
        // formatUI needs llAdContainer, and loadLocal needs all of them.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();

        loadLocal();
        // onDetach later calls setNav with 0 and the app name.
        activity.setNav(1,"Favourites");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.setBackgroundColor(activity.bgColor);
        }
        else {
            v.setBackgroundColor(activity.bgColor);
        }

        // The height is multiplied before it is divided: (1080 / 3 − 10) × 5 / 4 = 350 × 5 / 4 =
        // 1750 / 4 = 437 with integer division.
        int adImageHeight = ((Globals.SCREEN_WIDTH / 3) - activity.dpToPixels(Globals.MARGIN)) * 5 / 4;
        AdLoader.Builder builder = new AdLoader.Builder(activity.context, Globals.NATIVE_AD_UNIT);
        // The loader is stored on the activity, so each new view of this fragment replaces the
        // loader held there.
        activity.adLoader= builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                        MLog.log("Unified Native Ad: "+unifiedNativeAd.getHeadline());
                        // The cast binds to getDimension only, so the margin is cut to whole
                        // pixels before it is multiplied by 8. A 10.5 px margin gives 1080 − 10 ×
                        // 8 = 1000.
                        int maxWidth = Globals.SCREEN_WIDTH - (int)(activity.getResources().getDimension(R.dimen.margin))*8;
                        activity.populateUnifiedNativeAdView(unifiedNativeAd, unifiedAdView, maxWidth, adImageHeight);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // On failure the ad view is set to GONE, so it takes no space in
                        // llAdContainer.
                        unifiedAdView.setVisibility(View.GONE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .setRequestMultipleImages(true)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                        .build())
                .build();

        // Requested after loadLocal has built the list; one of the callbacks above later fills or
        // hides unifiedAdView.
        activity.adLoader.loadAd(new AdRequest.Builder().build());
        return v;
    }
    @Override
    public void onDetach() {
        // Runs whenever the fragment leaves its activity. The nav is reset, and the exit is logged
        // with location HARD_BACK whatever caused the detach.
        super.onDetach();
        activity.setNav(0,getResources().getString(R.string.app_display_name));

        Bundle params = new Bundle();
        params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
        params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.HARD_BACK);
        params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
        params.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
        activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);


    }

    //endregion

    //region Local DB

    public void loadLocalCategory()
    {

        // Message 1 goes out before the queries. Each return path below sends 0 before it leaves,
        // so any new exit path needs to send 0 as well.
        activity.handlerLoading.sendEmptyMessage(1);
        // Clearing first means a reload, such as the one after a heart toggle, never stacks new
        // rows on old ones.
        llContainer.removeAllViews();
        HashMap<String,String> whereClause = new HashMap<>();
        whereClause.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_STREAM);
        ArrayList<HashMap<String,String>> records = null;
        // With no open database, records stays null and the method exits below with an empty
        // container and no message.
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            records = activity.dbC.retrieveRecords(whereClause);
        }
        ArrayList<HashMap<String,String>> recordsItems = null;
        HashMap<String,String> record;
        ///--if records are not found
        if(records == null){
            // No stream record leaves the list blank, unlike the empty-favourites case further
            // down, which shows a message.
            activity.handlerLoading.sendEmptyMessage(0);
            return;
        }
        ///--Check if retrived records size is less than 1
        if (records.size() < 1) {
            activity.handlerLoading.sendEmptyMessage(0);
            return;
        }

        ////---Loop records to find map for song heading. If it does not exist then load first record by default.
        int activeIndex = 0;
        // Picks the first stream whose name matches songs::static, ignoring case. If none does,
        // activeIndex stays 0 and the first record is used. Favourites are then read only under
        // that one stream.
        for (int i = 0;i<records.size();i++){
            record = records.get(i);
            if(record.get(Globals.DB_COL_NAME).equalsIgnoreCase("songs::static")){
                activeIndex = i;
                break;
            }
        }
        /////////////////////////////////////
        record = records.get(activeIndex);
        String streamName = record.get(Globals.DB_COL_NAME);
        // The server id goes to FragmentDetails and analytics; the local id is the foreign key
        // that item rows point to.
        final String streamSrvId = record.get(Globals.DB_COL_SRV_ID);
        final String streamId = record.get(Globals.DB_COL_ID);

        String streamNamePrefix = streamName;
        String streamNameSufix = "";
        if (streamName.contains("_")) {
            streamNamePrefix = streamName.split("_")[0];
            streamNameSufix = streamName.split("_")[1];
        }

        ///////////////////
        //--filter items
        HashMap<String,String> itemsWhereClause = new HashMap<>();
        // Asks for items of the chosen stream whose extra-4 column is "_", the value the heart
        // toggle writes when an item is liked.
        itemsWhereClause.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_ITEM);
        itemsWhereClause.put(Globals.DB_COL_FOREIGN_KEY,streamId);
        itemsWhereClause.put(Globals.DB_COL_EXTRA_4,"_");
        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            recordsItems = activity.dbC.retrieveRecords(itemsWhereClause);
        }
        ///--if records are not found
        if(recordsItems == null){
            // A null result, for example from a closed database, and an empty list both end with
            // the centred No favourites selected! message.
            activity.handlerLoading.sendEmptyMessage(0);
            llContainer.removeAllViews();
            TextView textView = new TextView(activity.context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int)activity.getResources().getDimension(R.dimen.margin),0,(int)activity.getResources().getDimension(R.dimen.margin),0);
            textView.setLayoutParams(params);
            textView.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            textView.setTextColor(activity.tvColor);
            textView.setText("No favourites selected!");
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            llContainer.addView(textView);
            return;
        }
        ///--Check if retrived records size is less than 1
        if (recordsItems.size() < 1) {
            activity.handlerLoading.sendEmptyMessage(0);
            llContainer.removeAllViews();
            TextView textView = new TextView(activity.context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int)activity.getResources().getDimension(R.dimen.margin),0,(int)activity.getResources().getDimension(R.dimen.margin),0);
            textView.setLayoutParams(params);
            textView.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            textView.setTextColor(activity.tvColor);
            textView.setText("No favourites selected!");
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            llContainer.addView(textView);
            return;
        }


        //////
        MLog.log("Favourites Items Size : "+recordsItems.size());
        // Each pass appends one row and then a 2 px divider to llContainer. A cached thumbnail
        // that fails to decode skips the divider for that row.
        for (int m = 0;m<recordsItems.size();m++) {
            //----Make child layout
            int width = (Globals.SCREEN_WIDTH/factor) - activity.dpToPixels(Globals.MARGIN);
            int height = cellWidth;
            ivSpace = 2;


            //////////Item data
            HashMap<String,String> itemRecord = recordsItems.get(m);
            String itemTitle = itemRecord.get(Globals.DB_COL_TITLE) ;

            // The local id keys the picture lookup and the heart update; the server id is passed
            // to FragmentDetails.
            final String itemId = itemRecord.get(Globals.DB_COL_ID) ;
            final String itemSrvId = itemRecord.get(Globals.DB_COL_SRV_ID) ;


            // Reads the same column as videoYouTubeLink below; this copy is only compared with "1"
            // to choose the text margins.
            final String itemVideoLink = itemRecord.get(Globals.DB_COL_EXTRA_2) ;
            final String itemSubTitle = itemRecord.get(Globals.DB_COL_SUB);
            // Extra-4 holds the favourite flag; any value that contains "_" shows the liked glyph.
            String fav = itemRecord.get(Globals.DB_COL_EXTRA_4);
            final String serverStreamId = itemRecord.get(Globals.DB_COL_EXTRA_6);

            MLog.log("Title = "+itemTitle);
            //////Picture data
            HashMap<String,String> whereClausePictures = new HashMap<>();
            whereClausePictures.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_PICTURE);
            // Pictures are linked to an item through its local id.
            whereClausePictures.put(Globals.DB_COL_FOREIGN_KEY,itemId);
            ArrayList<HashMap<String,String>> recordsPictures = null;
            if (activity.dbC != null && activity.dbC.isOpen()) {
                activity.dbC.isAvailable();
                recordsPictures = activity.dbC.retrieveRecords(whereClausePictures);
            }
            String pathThumbnail = "";
            HashMap<String,String> selectedPictureSet = new HashMap<>();
            // Only the first picture is used. With no picture, pathThumbnail stays empty and the
            // picture branch below is skipped.
            if (recordsPictures != null && recordsPictures.size() > 0) {
                selectedPictureSet = recordsPictures.get(0);
                pathThumbnail = recordsPictures.get(0).get(Globals.DB_COL_PATH_TH);
            }

            // Once reduced to a video id, this value serves as both the cache file name and part
            // of the download address.
            String videoYouTubeLink = itemRecord.get(Globals.DB_COL_EXTRA_2);
//---for links with other text in it

            if(videoYouTubeLink.contains("v=") && videoYouTubeLink.toLowerCase().contains("youtube")){
                // Takes everything after the first v=. Text such as watch?v=abc123&t=10 on a
                // youtube host gives abc123&t=10, which the next step cuts to abc123.
                String requiredString = videoYouTubeLink.substring(videoYouTubeLink.indexOf("v=") + 2);

                // & is checked before #. When both appear, only the & cut runs, so abc#x&y becomes
                // abc#x.
                if (requiredString.contains("&")) {
                    int index = requiredString.indexOf("&");
                    requiredString = requiredString.substring(0, index);
                } else if (requiredString.contains("#")) {
                    int index = requiredString.indexOf("#");
                    requiredString = requiredString.substring(0, index);
                }
                MLog.log("ID Video requiredString : " + requiredString);
                // An empty id, as from a link that ends in v=, leaves the full link in place.
                if (!requiredString.equals("")) {
                    videoYouTubeLink = requiredString;
                }
            }
            //--Main item cell container
            LinearLayout cellContainer = new LinearLayout(activity.context);
            LinearLayout.LayoutParams cellContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            cellContainer.setLayoutParams(cellContainerParams);
            // Left to right, the row holds the image column, the text column and the heart column.
            cellContainer.setOrientation(LinearLayout.HORIZONTAL);
            // Captured so FragmentDetails receives the whole favourites list along with the tapped
            // item's ids.
            final ArrayList<HashMap<String,String>> finalRecordsItems = recordsItems;
            cellContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The guard lives on the activity and blocks further taps after the first
                        // one. In this listener it is cleared again only when the transaction
                        // throws IllegalStateException.
                        if (!activity.zc.IS_CLICKED) {
                            activity.zc.IS_CLICKED = true;
                            FragmentTransaction fragmentTransaction = activity.fragMgr.beginTransaction();
                            FragmentDetails fragment = new FragmentDetails();
                            fragment.idStream = streamSrvId;
                            fragment.idItem = itemSrvId;
                            fragment.serverStreamId = serverStreamId;
                            // Takes the title bar text as it is at the moment of the tap.
                            fragment.lastTitle = activity.tvTitle.getText().toString();
                            fragment.parentTitle = "Favourites";
                            fragment.selectedRecords = finalRecordsItems;
                            // add keeps this fragment under the details screen, and the back-stack
                            // entry lets back return to it.
                            fragmentTransaction.add(R.id.flMain, fragment, FragmentDetails.NAME).addToBackStack(FragmentDetails.NAME).commit();


                            Bundle params = new Bundle();
                            params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                            params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.FAVOURITE_ITEM);
                            params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, itemTitle);
                            params.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                            activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);

                        }
                    } catch (IllegalStateException e) {
                        activity.zc.IS_CLICKED = false;
                    }

                }
            });
            llContainer.addView(cellContainer);

            //---image container
            ImageView imageView;
            LinearLayout imageContainerLinearLayout = new LinearLayout(activity.context);
            LinearLayout.LayoutParams imageContainerParams ;

            imageContainerParams = new LinearLayout.LayoutParams(
                    Globals.SCREEN_WIDTH/factor,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            imageContainerParams.weight = 1;

            imageContainerLinearLayout.setLayoutParams(imageContainerParams);
            imageContainerLinearLayout.setOrientation(LinearLayout.VERTICAL);
            cellContainer.addView(imageContainerLinearLayout);

            //--image
            imageView = new ImageView(activity.context);
            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(width, height);

            // The image is cellWidth square with a left and top margin inside a column
            // SCREEN_WIDTH / 7 wide, so 144 + 10 = 154 fills the column exactly.
            imageParam.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN), 0, 0);
            imageView.setLayoutParams(imageParam);
            // Row m's image gets id IMG_PREFIX + m, so the third row gets 3002. DownloadImageTask
            // finds its target by this id inside v, and by the file name tag set below.
            imageView.setId(IMG_PREFIX + m);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setBackground(activity.getResources().getDrawable(activity.imgBgDrawable));
            } else {
                imageView.setBackgroundDrawable(activity.getResources().getDrawable(activity.imgBgDrawable));
            }
            // The ivSpace padding lets the background drawable show as a frame, and
            // setCropToPadding keeps the picture inside it.
            imageView.setPadding(ivSpace, ivSpace, ivSpace, ivSpace);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                imageView.setCropToPadding(true);
            }


            // Placeholder until a thumbnail is set: the launcher icon cropped to a square of side
            // min(icon width, cellWidth), starting at x 0 and centred vertically. A 192 px icon
            // with cellWidth 144 gives a 144 square starting at y 24.
            Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap,
                    0,
                    (sourceBitmap.getHeight()-Math.min(sourceBitmap.getWidth(),cellWidth))/2,
                    Math.min(sourceBitmap.getWidth(),cellWidth),
                    Math.min(sourceBitmap.getWidth(),cellWidth)
            );
            MLog.log("Bitmap Width : "+croppedBitmap.getWidth() + " Bitmap Height : "+croppedBitmap.getHeight());

            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(),croppedBitmap);
            roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
            roundedBitmapDrawable.setAntiAlias(true);
            imageView.setImageDrawable(roundedBitmapDrawable);

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            imageContainerLinearLayout.addView(imageView);

            /////////
            //--title container
            LinearLayout infoContainer = new LinearLayout(activity.context);
            LinearLayout.LayoutParams infoContainerParams = new LinearLayout.LayoutParams(
                    Globals.SCREEN_WIDTH-(Globals.SCREEN_WIDTH/(factor))*2,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The weights 1, 7 and 1 share out any difference between the set widths (SCREEN_WIDTH
            // / 7, SCREEN_WIDTH − 2 × SCREEN_WIDTH / 7, SCREEN_WIDTH / 7) and the row's actual
            // width. At 1080 those widths are 154, 772 and 154.
            infoContainerParams.weight = 7;

            // Each text line gets half the image height as its minimum, 72 of 144. With no
            // subtitle, the single line gets the full 144.
            int labelsHeight = height/2;
            infoContainer.setLayoutParams(infoContainerParams);
            infoContainer.setOrientation(LinearLayout.VERTICAL);
            // Keeps the text column at least as tall as the image plus the spacing.
            infoContainer.setMinimumHeight(height+ activity.dpToPixels(Globals.SPACING));
            cellContainer.addView(infoContainer);

            if(itemSubTitle==null){
                labelsHeight = height;
            }
            else if(itemSubTitle.equals("")){
                labelsHeight = height;
            }
            //--first line
            TextView tvFirstLine = new TextView(activity.context);

            LinearLayout.LayoutParams firstLineParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // A link column holding exactly "1" drops the first line's top margin; any other value
            // keeps it.
            if(itemVideoLink.trim().equals("1")){
                firstLineParams.setMargins(activity.dpToPixels(Globals.MARGIN),0,activity.dpToPixels(Globals.MARGIN),0);
            }
            else{
                firstLineParams.setMargins(activity.dpToPixels(Globals.MARGIN),activity.dpToPixels(Globals.MARGIN),activity.dpToPixels(Globals.MARGIN),0);
            }

            tvFirstLine.setLayoutParams(firstLineParams);
            tvFirstLine.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            tvFirstLine.setTextColor(activity.tvColor);
            // When isUnicode is true, the title leads and the subtitle follows; otherwise the two
            // swap places.
            if(activity.isUnicode(itemTitle)){
                tvFirstLine.setText(itemTitle);
            }
            else {
                tvFirstLine.setText(itemSubTitle);
            }
            tvFirstLine.setMaxLines(1);
            tvFirstLine.setMinHeight(labelsHeight);
            tvFirstLine.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            infoContainer.addView(tvFirstLine);

            //--second line
            TextView tvSecondLine = new TextView(activity.context);
            LinearLayout.LayoutParams secondLineParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            if(itemVideoLink.trim().equals("1")){
                secondLineParams.setMargins(activity.dpToPixels(Globals.MARGIN),0,activity.dpToPixels(Globals.MARGIN),0);
            }
            else{
                secondLineParams.setMargins(activity.dpToPixels(Globals.MARGIN),0,activity.dpToPixels(Globals.MARGIN),0);
            }
            tvSecondLine.setLayoutParams(secondLineParams);
            // A non-empty subtitle makes the second line small; a null or empty one makes it
            // medium.
            if (itemSubTitle != null) {
                if (!itemSubTitle.equals(""))
                    tvSecondLine.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Small);
                else
                    tvSecondLine.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            }
            else
                tvSecondLine.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            tvSecondLine.setTextColor(activity.tvColor);
            if(activity.isUnicode(itemTitle))
               tvSecondLine.setText(itemSubTitle);
            else
                tvSecondLine.setText(itemTitle);
            tvSecondLine.setMaxLines(1);
            tvSecondLine.setMinHeight(labelsHeight);
            tvSecondLine.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // The second line is added only for a non-empty subtitle, matching the case in which
            // labelsHeight stays at half the image height.
            if (itemSubTitle != null) {
                if (!itemSubTitle.equals(""))
                    infoContainer.addView(tvSecondLine);
            }


            //--fav button container
            LinearLayout favContainer = new LinearLayout(activity.context);
            // The heart column is SCREEN_WIDTH / 7 wide and matches the row's height.
            LinearLayout.LayoutParams favContainerParams = new LinearLayout.LayoutParams(
                    Globals.SCREEN_WIDTH/factor,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            favContainerParams.weight = 1;

            favContainer.setLayoutParams(favContainerParams);
            favContainer.setOrientation(LinearLayout.VERTICAL);
            cellContainer.addView(favContainer);

            //--fav button
            final TextView tvFav = new TextView(activity.context);
            LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            favParams.setMargins(activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN/2), activity.dpToPixels(Globals.MARGIN), activity.dpToPixels(Globals.MARGIN/2));
            tvFav.setLayoutParams(favParams);
            tvFav.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
            tvFav.setTextColor(activity.tvColor);
            // The heart is a glyph in the tfIcomoon typeface, and FONT_CHAR_LIKED and
            // FONT_CHAR_LIKE choose which glyph is shown.
            tvFav.setTypeface(activity.tfIcomoon);
            if(fav.contains("_")){
                tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKED));
            }
            else{
                tvFav.setText(String.valueOf(Globals.FONT_CHAR_LIKE));
            }

            tvFav.setMaxLines(1);
            tvFav.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            favContainer.addView(tvFav);

            tvFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean isOn = false;
                    // The liked state is read back from the glyph the heart shows, not from the
                    // database, so the text set above and the one compared here must use
                    // the same character constants.
                    if(tvFav.getText().toString().equals(Character.toString(Globals.FONT_CHAR_LIKED))){
                        isOn = true;
                    }
                    // The update is keyed on the local item id of this row.
                    HashMap<String,String> conditions = new HashMap<>();
                    conditions.put(Globals.DB_COL_ID, itemId);
                    HashMap<String,String> values = new HashMap<>();
                    // An empty string clears the flag and "_" sets it. "_" is the same value the
                    // favourites query asks for, so a cleared item drops out on the next reload.
                    if (isOn)
                        values.put(Globals.DB_COL_EXTRA_4, "");
                    else
                        values.put(Globals.DB_COL_EXTRA_4, "_");
                    // When the database is not open, no update, toast or reload happens, but the
                    // event at the end is still logged.
                    if (activity.dbC != null && activity.dbC.isOpen()) {
                        activity.dbC.isAvailable();
                        activity.dbC.updateRecord(values, conditions);
                        if (isOn) {
                            tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKE));
                            Toast.makeText(activity, "Removed from Favourites", Toast.LENGTH_SHORT).show();
                            // loadLocalCategory clears llContainer before it rebuilds, so this row
                            // and the glyph just set are replaced by freshly built rows.
                            loadLocalCategory();
                        } else {

                            //region Firebase Events (Add To Wishlist)
                            Bundle addToWishListExtras = new Bundle();
                            addToWishListExtras.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, streamName);
                            // Joins the stream and item server ids with a dash, for example
                            // 12-345.
                            addToWishListExtras.putString(FirebaseAnalytics.Param.ITEM_ID, streamSrvId + "-" + itemSrvId);
                            addToWishListExtras.putString(FirebaseAnalytics.Param.ITEM_NAME, itemTitle);
                            addToWishListExtras.putLong(FirebaseAnalytics.Param.QUANTITY, 1);

                            FirebaseAnalytics.getInstance(activity)
                                    .logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, addToWishListExtras) ;
                            //endregion

                            Toast.makeText(activity, "Added to Favourites", Toast.LENGTH_SHORT).show();
                            tvFav.setText(Character.toString(Globals.FONT_CHAR_LIKED));
                            loadLocalCategory();
                        }
                    }

                    Bundle params = new Bundle();
                    params.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                    // Logged on every tap, with location REMOVE_FROM_FAV whichever way the toggle
                    // went.
                    params.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.REMOVE_FROM_FAV);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_DATA, itemTitle);
                    params.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                    activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, params);
                }
            });

            String localFileName = "";
            // Any non-empty link, whether it was reduced to an id or not, takes this branch and
            // becomes the file name. A stored picture is used only when the link column is empty.
            if (videoYouTubeLink.length() > 0)
            {
                localFileName = videoYouTubeLink;
                String imgPath;
                // The remote thumbnail address is the video id wrapped in the prefix and postfix
                // from Globals.
                imgPath = Globals.YOUTUBE_TH_PREFIX + localFileName + Globals.YOUTUBE_TH_POSTFIX;

                String path;
                path = Globals.STORAGE_PATH + localFileName;
                String filename = videoYouTubeLink;
                String varImgPrefix = String.valueOf(IMG_PREFIX+m);
                imageView.setTag(filename);

                // Order is fixed as address, view id, file name; DownloadImageTask returns null
                // for any other count.
                String[] dataSet = {imgPath, varImgPrefix, filename};
                MLog.log("File path "+path);
                // An OutOfMemoryError while decoding or cropping is caught and ignored below. The
                // placeholder icon stays, and the divider is still added.
                try {
                    File myFile = new File(path);
                    // A cached file over 10 bytes is decoded in place. A smaller one is deleted
                    // and fetched again, and a missing one is fetched.
                    if (myFile.exists()) {
                        MLog.log("File path exists");
                        if (myFile.length() > 10) {
                            //-----------code to process image
                            ImageProcessingFunctions imageProcessingFunctions = new ImageProcessingFunctions();
                            // Decoded right away on the calling thread, with IMG_TH_MAX_SIZE
                            // passed as both size limits.
                            Bitmap bitmap = imageProcessingFunctions.decodeSampledBitmapFromFile(path, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);

                            if (bitmap == null) {
                                // unreadable cached file: drop it and skip the divider for this row
                                myFile.delete();
                                continue;
                            } else if (bitmap.getHeight() > bitmap.getWidth()) {
                                Bitmap thumbBitmap = Bitmap.createBitmap(bitmap,
                                        0,
                                        (bitmap.getHeight()-Math.min(bitmap.getWidth(),cellWidth))/2,
                                        Math.min(bitmap.getWidth(),cellWidth),
                                        Math.min(bitmap.getWidth(),cellWidth)
                                );
                                MLog.log("Downloaded Bitmap Width : "+thumbBitmap.getWidth() + " Bitmap Height : "+thumbBitmap.getHeight());

                                RoundedBitmapDrawable thumbDrawable = RoundedBitmapDrawableFactory.create(getResources(),thumbBitmap);
                                thumbDrawable.setCornerRadius(activity.dpToPixels(4));
                                thumbDrawable.setAntiAlias(true);
                                imageView.setImageDrawable(thumbDrawable);
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    imageView.setCropToPadding(true);
                                }

                            } else {
                                // A wide or square image is cut to a square of side min(height,
                                // cellHeight) at y 0, centred horizontally. A 480 × 360 bitmap
                                // gives a 144 square starting at x 168.
                                Bitmap thumbBitmap = Bitmap.createBitmap(bitmap,
                                        (bitmap.getWidth()-Math.min(bitmap.getHeight(),cellHeight))/2,
                                        0,
                                        Math.min(bitmap.getHeight(),cellHeight),
                                        Math.min(bitmap.getHeight(),cellHeight)
                                );
                                MLog.log("Downloaded Bitmap Width : "+thumbBitmap.getWidth() + " Bitmap Height : "+thumbBitmap.getHeight());

                                RoundedBitmapDrawable thumbDrawable = RoundedBitmapDrawableFactory.create(getResources(),thumbBitmap);
                                thumbDrawable.setCornerRadius(activity.dpToPixels(4));
                                thumbDrawable.setAntiAlias(true);
                                imageView.setImageDrawable(thumbDrawable);
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    imageView.setCropToPadding(true);
                                }
                            }
                        } else {
                            myFile.delete();
                            new DownloadImageTask().execute(dataSet);
                        }
                    } else {
                        new DownloadImageTask().execute(dataSet);
                    }
                }
                catch (OutOfMemoryError e){

                }
            }
            else if(pathThumbnail.length() > 0){
                // Entered only when the first picture has a non-empty thumbnail path, yet the file
                // name comes from its processed-image column. That name is used for both the cache
                // file and the remote file under Globals.UPLOADS.
                localFileName = selectedPictureSet.get(Globals.DB_COL_PATH_PROC);                       ///Images field
                String imgPath;
                imgPath = Globals.UPLOADS +"/"+ localFileName;                                          ///Download link field

                String path;
                path = Globals.STORAGE_PATH + localFileName;
                String filename = localFileName;
                String varImgPrefix = String.valueOf(IMG_PREFIX+m);
                imageView.setTag(filename);

                String[] dataSet = {imgPath, varImgPrefix, filename};
                MLog.log("File path "+path);
                try {
                    File myFile = new File(path);
                    if (myFile.exists()) {
                        MLog.log("File path exists");
                        // Applies the same size check, deletion, crops and download fallback as
                        // the video branch.
                        if (myFile.length() > 10) {
                            //-----------code to process image
                            ImageProcessingFunctions imageProcessingFunctions = new ImageProcessingFunctions();
                            Bitmap bitmap = imageProcessingFunctions.decodeSampledBitmapFromFile(path, Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
                            if (bitmap == null) {
                                // unreadable cached file: drop it and skip the divider for this row
                                myFile.delete();
                                continue;
                            } else if (bitmap.getHeight() > bitmap.getWidth()) {
                                Bitmap thumbBitmap = Bitmap.createBitmap(bitmap,
                                        0,
                                        (bitmap.getHeight()-Math.min(bitmap.getWidth(),cellWidth))/2,
                                        Math.min(bitmap.getWidth(),cellWidth),
                                        Math.min(bitmap.getWidth(),cellWidth)
                                );
                                MLog.log("Downloaded Bitmap Width : "+thumbBitmap.getWidth() + " Bitmap Height : "+thumbBitmap.getHeight());

                                RoundedBitmapDrawable thumbDrawable = RoundedBitmapDrawableFactory.create(getResources(),thumbBitmap);
                                thumbDrawable.setCornerRadius(activity.dpToPixels(4));
                                thumbDrawable.setAntiAlias(true);
                                imageView.setImageDrawable(thumbDrawable);
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    imageView.setCropToPadding(true);
                                }

                            } else {
                                Bitmap thumbBitmap = Bitmap.createBitmap(bitmap,
                                        (bitmap.getWidth()-Math.min(bitmap.getHeight(),cellHeight))/2,
                                        0,
                                        Math.min(bitmap.getHeight(),cellHeight),
                                        Math.min(bitmap.getHeight(),cellHeight)
                                );
                                MLog.log("Downloaded Bitmap Width : "+thumbBitmap.getWidth() + " Bitmap Height : "+thumbBitmap.getHeight());

                                RoundedBitmapDrawable thumbDrawable = RoundedBitmapDrawableFactory.create(getResources(),thumbBitmap);
                                thumbDrawable.setCornerRadius(activity.dpToPixels(4));
                                thumbDrawable.setAntiAlias(true);
                                imageView.setImageDrawable(thumbDrawable);
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    imageView.setCropToPadding(true);
                                }
                            }
                        } else {
                            myFile.delete();
                            new DownloadImageTask().execute(dataSet);
                        }
                    } else {
                        new DownloadImageTask().execute(dataSet);
                    }
                }
                catch (OutOfMemoryError e){

                }
            }


            //////////
            //----Divider
            View view = new View(activity.context);
            // A divider 2 px tall and as wide as the list.
            LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    2);

            view.setBackgroundColor(getResources().getColor(R.color.tv_text_seperator));
            view.setLayoutParams(vParams);
            llContainer.addView(view);
        }
        // This local v hides the field v only inside this method; DownloadImageTask still searches
        // the field, which is the inflated root.
        View v = new View(activity.context);
        // Adds 30 dp of blank space after the last row.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,activity.dpToPixels(30)));
        llContainer.addView(v);

        // Sends the final message 0, the same message each early return sends.
        activity.handlerLoading.sendEmptyMessage(0);
    }

    void loadLocal(){
        // This reopens the click guard whenever the list is built. loadLocalCategory sends message
        // 1 again.
        activity.zc.IS_CLICKED = false;
        activity.handlerLoading.sendEmptyMessage(1);
        loadLocalCategory();
    }

    //endregion

    //region Image Download
    class DownloadImageTask extends AsyncTask<String, String, Bitmap> {
        /**
         * Copied from params in doInBackground and read in onPostExecute; AsyncTask makes fields
         * set in the background visible to onPostExecute.
         */
        String url;
        /**
         * The target view id, IMG_PREFIX plus the row index.
         */
        int id;
        /**
         * Holds the bare file name at first; onPostExecute turns it into a full path under
         * Globals.STORAGE_PATH after the tag check.
         */
        String filename;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Any count other than exactly three params yields null, which onPostExecute ignores.
            if (params == null)
                return null;
            else if (params.length != 3)
                return null;
            url = params[0];
            filename = params[2];
            // The id string is always numeric as built in loadLocalCategory.
            id = Integer.parseInt(params[1]);
            Bitmap bitmapIcon = null;
            MLog.log("Background Params : "+params);
            try {

                // Runs on the background thread with the address in params[0]. An OutOfMemoryError
                // is swallowed, so the task returns null and nothing is shown or written.
                bitmapIcon = new ImageProcessingFunctions().decodeSampledBitmapFromStream(params[0], Globals.IMG_TH_MAX_SIZE, Globals.IMG_TH_MAX_SIZE);
            }
            catch (OutOfMemoryError e){

            }
            return bitmapIcon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result, from a failed decode or bad params, ends here with no view update and
            // no file written.
            if (result == null)
                return;

            // The view is looked up only when the download finishes. If the row is gone, or after a
            // reload holds another song (its tag names its own file), no image is set, but the file
            // below is still written.
            ImageView imageView = v.findViewById(id);
            if(imageView!=null && filename.equals(imageView.getTag())) {

                try {
                    // Uses the same crop rules as the cached-file path in loadLocalCategory, with
                    // this fragment's cellWidth and cellHeight.
                    if (result.getHeight() > result.getWidth()){
                        Bitmap croppedBitmap = Bitmap.createBitmap(result,
                                    0,
                                    (result.getHeight()-Math.min(result.getWidth(),cellWidth))/2,
                                    Math.min(result.getWidth(),cellWidth),
                                    Math.min(result.getWidth(),cellWidth)
                        );
                        MLog.log("Bitmap Width : "+croppedBitmap.getWidth() + " Bitmap Height : "+croppedBitmap.getHeight());

                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(),croppedBitmap);
                        roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                        roundedBitmapDrawable.setAntiAlias(true);
                        imageView.setImageDrawable(roundedBitmapDrawable);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.setCropToPadding(true);
                        }

                        }
                    else {
                        Bitmap croppedBitmap = Bitmap.createBitmap(result,
                                (result.getWidth()-Math.min(result.getHeight(),cellHeight))/2,
                                0,
                                Math.min(result.getHeight(),cellHeight),
                                Math.min(result.getHeight(),cellHeight)
                        );
                        MLog.log("Bitmap Width : "+croppedBitmap.getWidth() + " Bitmap Height : "+croppedBitmap.getHeight());

                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(),croppedBitmap);
                        roundedBitmapDrawable.setCornerRadius(activity.dpToPixels(4));
                        roundedBitmapDrawable.setAntiAlias(true);
                        imageView.setImageDrawable(roundedBitmapDrawable);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.setCropToPadding(true);
                        }

                    }

                }
                catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }

            // Has to follow the tag comparison above, because the tag holds the bare name, not
            // this full path.
            filename = Globals.STORAGE_PATH + filename;


            //Write file
            MLog.log("Writing to file path "+filename);
            FileOutputStream fos = null;
            try {
                // Written on the UI thread, where onPostExecute runs. PNG is lossless, so the
                // quality of 100 has no effect. This file is what the next load finds and decodes
                // instead of downloading.
                fos = new FileOutputStream(filename);
                result.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed in finally so that a failed compress still releases the stream; errors on
                // close are only printed.
                if(fos!=null){
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    //endregion


}
