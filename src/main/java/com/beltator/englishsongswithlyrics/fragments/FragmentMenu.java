/*
 * Builds the options screen: the layout is inflated, the ZCActivityLifecycle steps run in a fixed
 * order (storeContext, storeUIHandles, assignUIListeners, formatUI, loadLocal), and then a native
 * ad is requested. Most state lives on the host MainActivity, including theme colors, the current
 * mode and language, the database handle dbC and the analytics instance, and this fragment reads
 * or changes it. The order matters: storeContext sets activity and the adapters that later steps
 * use, and formatUI inflates unifiedAdView before the ad callbacks can touch it. Picking a spinner
 * item saves the new setting and restarts the activity, and logging out deletes the stored auth
 * record.
 */
package com.beltator.englishsongswithlyrics.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.adapter.AdapterLanguage;
import com.beltator.englishsongswithlyrics.adapter.AdapterMode;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.globals.ZCActivityLifecycle;
import com.beltator.englishsongswithlyrics.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class FragmentMenu extends Fragment implements ZCActivityLifecycle
{
    /**
     * Host activity, assigned in storeContext; every other step dereferences it, so it is null
     * until that call has run.
     */
    MainActivity activity;
    /**
     * Sent as the screen parameter in every custom analytics event logged here.
     */
    public static String NAME = "menu";
    /**
     * Assigned in storeUIHandles from getFragmentManager.
     */
    public FragmentManager fragMgr;
    public String lastTitle;
    View v;
    /**
     * Cancelled and purged in onDetach when non-null.
     */
    Timer timer;
    public static int IMG_PREFIX = 3000;

    LinearLayout llContainer,llAdContainer;

    TextView tvShare,tvViewingMode,tvVersion,tvLanguageMode;
    TextView tvUserName,tvUserEmail,tvLogout;

    Spinner spinViewingMode,spinLanguage;
    AdapterMode adpMode;
    ArrayList<String> arrMode;
    ArrayList<String> arrLanguage;
    AdapterLanguage adpLanguage;
    /**
     * Inflated and added to llAdContainer in formatUI; the ad loader callbacks either fill it or
     * hide it.
     */
    UnifiedNativeAdView unifiedAdView;

    /**
     * Counts onItemSelected calls on the mode spinner, so the first call, which the spinner makes
     * for its initial selection, can be ignored.
     */
    int itemSelectedMode;
    /**
     * Same as itemSelectedMode, but for the language spinner.
     */
    int itemSelectedLanguage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        v = inflater.inflate(R.layout.fragment_menu,container,false);
        MLog.log("inmenu");
        // The order matters: handles need the view, listeners need handles, formatUI needs the
        // adapters from storeContext, and loadLocal needs the user views.
        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        loadLocal();

        // The background follows the host activity's theme color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            v.setBackgroundColor(activity.bgColor);
        else
            v.setBackgroundColor(activity.bgColor);


        // Ad image height is a third of the screen width minus one margin in pixels, scaled by 5/4
        // with integer math; for example, a width of 1080 and a margin of 30 px give (360 - 30) *
        // 5 / 4 = 412.
        final int adImageHeight = ((Globals.SCREEN_WIDTH/3)-activity.dpToPixels(Globals.MARGIN))*5/4;
        // The loader is stored on the activity rather than in this fragment, and its listeners
        // report back into unifiedAdView.
        activity.adLoader = new AdLoader.Builder(activity.context,Globals.NATIVE_AD_UNIT)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        MLog.log("Unified Native Ad: "+unifiedNativeAd.getHeadline());
                        // The width passed is SCREEN_WIDTH minus eight margins; the cast truncates
                        // the margin dimension before multiplying, so a 12.5 px margin gives 1080
                        // - 12 * 8 = 984.
                        activity.populateUnifiedNativeAdView( unifiedNativeAd,unifiedAdView,Globals.SCREEN_WIDTH-(int) activity.getResources().getDimension(R.dimen.margin)*8, adImageHeight);
                    }})
                .withAdListener( new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Removes the ad slot from the layout so no empty box stays on the menu
                        // when no ad arrives.
                        unifiedAdView.setVisibility(View.GONE);
                    }})
                .withNativeAdOptions( new NativeAdOptions.Builder()
                        .setRequestMultipleImages(true)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                        .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                        .build())
                .build();
        // The request is asynchronous, so one of the listeners above runs later, after this method
        // has returned the view.
        activity.adLoader.loadAd(new AdRequest.Builder().build());

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragMgr.getBackStackEntryCount();
        // cancel stops scheduled tasks, and purge then drops them from the timer's queue.
        if(timer!=null)
        {
            timer.cancel();
            timer.purge();
        }
        // Leaving the menu puts the navigation back to index 0 with the app's display name.
        activity.setNav(0, getResources().getString(R.string.app_display_name));
        // Logs the exit as a hard-back event with an empty data field.
        Bundle bundle = new Bundle();
        bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
        bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.HARD_BACK);
        bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
        bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
        activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);
    }

    /**
     * Shows the signed-in user from the local database, or hides the user views when no auth
     * record exists; if dbC is null or closed, the views keep their layout state.
     */
    void loadLocal()
    {
        activity.setNav(1, "Options");

        //If already logged in
        final HashMap where = new HashMap();
        where.put(Globals.DB_COL_TYPE,Globals.DB_RECORD_TYPE_AUTH0);

        if (activity.dbC != null && activity.dbC.isOpen()) {
            activity.dbC.isAvailable();
            ArrayList<HashMap<String, String>> arrResultCommon = activity.dbC.retrieveRecords(where);
            // Only the first matching record is shown; the title column holds the name and the sub
            // column holds the email.
            if (arrResultCommon.size() != 0) {
                HashMap<String, String> resultCommon = arrResultCommon.get(0);

                String name = resultCommon.get(Globals.DB_COL_TITLE);
                String email = resultCommon.get(Globals.DB_COL_SUB);
                tvUserName.setText("Hi "+name);
                tvUserEmail.setText(email);
                // Text color follows the day or night setting so the labels stay readable on
                // activity.bgColor.
                if(activity.isDay){
                    tvUserName.setTextColor(getResources().getColor(R.color.black));
                    tvLogout.setTextColor(getResources().getColor(R.color.black));
                }
                else {
                    tvUserName.setTextColor(getResources().getColor(R.color.white));
                    tvLogout.setTextColor(getResources().getColor(R.color.white));
                }


                tvLogout.setVisibility(View.VISIBLE);
                //<editor-fold desc="LOGOUT">
                tvLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        //Log Firebase Analytics Event
                        Bundle bundle = new Bundle();
                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.LOGOUT_CLICKED);
                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                        activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(Globals.LOGOUT_MSG);
                        builder.setTitle(Globals.ALERT);
                        // On confirmation, the auth record is deleted before activity.logout runs,
                        // so a later loadLocal no longer finds a signed-in user.
                        builder.setPositiveButton(Globals.YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Log Firebase Analytics Event
                                Bundle bundle = new Bundle();
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.LOGOUT_CONFIRM);
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);

                                activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);

                                // The database state is checked again because the dialog can be
                                // answered long after it opened.
                                if (activity.dbC != null && activity.dbC.isOpen()) {
                                    activity.dbC.isAvailable();
                                    activity.dbC.deleteRecord(where);
                                }
                                activity.logout();
                            }
                        });
                        builder.setNegativeButton(Globals.CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Log Firebase Analytics Event
                                Bundle bundle = new Bundle();
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.LOGOUT_CANCEL);
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                                bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);
                            }
                        });

                        AlertDialog dialog = builder.create();
                        // display dialog
                        dialog.show();
                        // The buttons are fetched only after show, since AlertDialog creates them
                        // when it is shown.
                        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setTextColor(getResources().getColor(R.color.light_gray));
                        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        button.setTextColor(getResources().getColor(R.color.light_gray));
                    }
                });
                //</editor-fold>
            }
            else
            {
                tvUserName.setVisibility(View.GONE);
                tvUserEmail.setVisibility(View.GONE);
                tvLogout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void storeContext() {
        // The cast assumes the fragment is hosted by MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity)getActivity();

        //Initialize Mode
        arrMode = new ArrayList<>();
        // List order sets the spinner positions; formatUI's restore loops and the onItemSelected
        // handlers index into these same lists.
        arrMode.add(Globals.FONT_MODE_DAY);
        arrMode.add(Globals.FONT_MODE_NIGHT);
        // The adapters are built here, before any view exists; formatUI later attaches them to the
        // spinners.
        adpMode = new AdapterMode(activity.context,android.R.layout.simple_dropdown_item_1line,arrMode);

        //Initialize Language
        arrLanguage = new ArrayList<>();
        arrLanguage.add(Globals.LANGUAGE_MODE_ENGLISH);
        arrLanguage.add(Globals.LANGUAGE_MODE_HINDI);
        adpLanguage = new AdapterLanguage(activity.context,android.R.layout.simple_dropdown_item_1line,arrLanguage);
    }

    @Override
    public void storeUIHandles() {
        llContainer = v.findViewById(R.id.llContainer);
        llAdContainer=v.findViewById(R.id.llAdContainer);
        tvShare = v.findViewById(R.id.tvShare);
        tvViewingMode = v.findViewById(R.id.tvMode);
        tvVersion = v.findViewById(R.id.tvVersion);
        spinViewingMode=v.findViewById(R.id.spinMode);
        tvLanguageMode = v.findViewById(R.id.tv_language);
        spinLanguage=v.findViewById(R.id.spinLanguage);
        // Fetched with the views, so it is set whenever onDetach reads it.
        fragMgr = getFragmentManager();

        tvUserName = v.findViewById(R.id.userName);
        tvUserEmail = v.findViewById(R.id.userEmail);
        tvLogout = v.findViewById(R.id.tvLogout);
    }

    @Override
    public void assignUIListeners() {



        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text share of the subject plus content and link, sent through a chooser so
                // the user picks the target app.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, Globals.SHARE_SUBJECT);
                share.putExtra(Intent.EXTRA_TEXT, Globals.SHARE_CONTENT + Globals.APP_LINK);
                startActivity(Intent.createChooser(share, "Share This App"));
                //Log Firebase Analytics Event
                Bundle bundle = new Bundle();
                // One bundle serves both events, so the custom event below also carries
                // CONTENT_TYPE and ITEM_ID.
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "App Share");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
                activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

                //Log Firebase Custom Event
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.SHARE_APP);
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, ""); //Empty
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);
            }
        });


        //Log an event when the spinner is opened
        spinViewingMode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                // Logging only on ACTION_UP records one event per tap, and returning false lets
                // the spinner still handle the touch and open its list.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    //Log Firebase Custom Event
                    Bundle bundle = new Bundle();
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN,NAME);
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION,Globals.VIEWING_MODE_OPEN);
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA,"");
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID,Globals.PID);
                    activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);
                }
                return false;
            }
        });

        spinViewingMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id) {
                // The post-increment makes the first call compare 0 > 0 and do nothing, which
                // skips the automatic initial selection; later calls, counts 1 and up, apply the
                // choice.
                if(itemSelectedMode++>0)
                {
                    String modeName = arrMode.get(position);

                    //Log Firebase Event
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"menu_mode_changed");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID,modeName);
                    activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);

                    //Update Mode
                    activity.setMode(modeName);
                    activity.restartActivityAfterSettings();
                    //Log Firebase Custom Event
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN,NAME);
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION,Globals.VIEWING_MODE_SELECTED);
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA,modeName);
                    bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID,Globals.PID);
                    activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id) {
                // The first call is skipped in the same way as for the mode spinner; only later
                // user picks save and restart.
                if(itemSelectedLanguage++>0)
                {
                    String languageName = arrLanguage.get(position);

                    //Log Firebase Event
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"menu_language_changed");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID,languageName);
                    activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);

                    //Update Language
                    activity.setLanguage(languageName);
                    // Unlike the mode handler, no custom event is logged here; only the
                    // SELECT_CONTENT event is.
                    activity.restartActivityAfterSettings();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void formatUI() {
        tvShare.setTextColor(activity.tvColor);
        tvViewingMode.setTextColor(activity.tvColor);
        tvVersion.setTextColor(activity.tvColor);


        // Attaching the adapters here triggers the spinners' initial onItemSelected call that the
        // counters skip.
        spinViewingMode.setAdapter(adpMode);
        spinLanguage.setAdapter(adpLanguage);

        //Get App Version
        try {
            // Reads versionName from the installed package info for this app.
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            tvVersion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, tvVersion keeps its layout text.
            e.printStackTrace();
        }



        //Restore Mode
        for(int i=0;i<arrMode.size();i++)
        {
            // Matching is case-insensitive; if no entry matches, the spinner stays at position 0.
            if(activity.getMode().toLowerCase().equals(arrMode.get(i).toLowerCase()))
            {
                spinViewingMode.setSelection(i);
                break;
            }
        }

        //Restore Language
        for(int i=0;i<arrLanguage.size();i++)
        {
            // The saved language is restored the same way, with a case-insensitive match against
            // arrLanguage.
            if(activity.getLanguage().toLowerCase().equals(arrLanguage.get(i).toLowerCase()))
            {
                spinLanguage.setSelection(i);
                break;
            }
        }


        //Ad
        LayoutInflater adInflater = (LayoutInflater) activity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added to the container, so the view exists before
        // loadAd's callbacks can populate or hide it.
        unifiedAdView = (UnifiedNativeAdView)adInflater.inflate(R.layout.unified_ad_view,null);
        llAdContainer.addView(unifiedAdView);


    }
    private void revokeAccess() {}
}
