/*
 * Builds the artist filter screen in code at run time inside llContainer. From top to bottom it
 * holds a heading, a row of labels for the selected filters, a search box with live results, and
 * then one collapsible group of chips for each key of activity.filterMapEnglish. The whole
 * selection lives in one string, selectedFilters, with entries joined by ", " and normally ending
 * in ", ". Search results add an "english:hindi" entry and group chips add the English name alone.
 * Each select or deselect edits that string, passes it to activity.modifySelectedFilterToDB, and
 * adds or removes a label in flexBoxSelectedFilter, whose child order is meant to match entry
 * order so that a split index can point at a label. When the fragment detaches, the navigation
 * title is restored and a trailing separator is trimmed before one last save.
 */
package com.beltator.englishsongswithlyrics.fragments;

import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.beltator.englishsongswithlyrics.R;
import com.beltator.englishsongswithlyrics.activities.MainActivity;
import com.beltator.englishsongswithlyrics.globals.Globals;
import com.beltator.englishsongswithlyrics.globals.ZCActivityLifecycle;
import com.beltator.englishsongswithlyrics.util.MLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentFilters  extends Fragment implements ZCActivityLifecycle {

    /**
     * Container from the fragment_filter layout that receives every view built at run time; the
     * order of the addView calls in addSearch and loadFilters is the order on screen.
     */
    LinearLayout llContainer;
    ScrollView sv;
    View rootView;
    UnifiedNativeAdView unifiedAdView;
    MainActivity activity;
    FloatingActionButton done;
    TextView tvFilterInstruction;
    /**
     * Selection string, read from activity.getSelectedFilters in loadSelectedFilters and rewritten
     * on every click. Entries are separated by ", ", for example "Abba, Adele:h, ". Code that
     * splits it on ", " relies on that exact separator.
     */
    String  selectedFilters;
    FlexboxLayout flexBoxSelectedFilter;
    /**
     * Kept as fields, not locals, so that click handlers can change the heading and label-row
     * margins later and apply them again with setLayoutParams.
     */
    LinearLayout.LayoutParams tvInstructionParams, selectedFilterfbParams;
    /**
     * Last search text of two or more characters; it is updated on each qualifying text change.
     */
    public String searchString;

    public static int FILTER_PREFIX = 3000;
    /**
     * Static title read in onDetach; when it is null or empty, the app display name is shown
     * instead.
     */
    public static String lastTitle;
    /**
     * Sent as the screen parameter of every analytics event logged by this fragment.
     */
    public static String NAME = "artists";

    /**
     * Public no-argument constructor, which the framework needs to recreate a Fragment.
     */
    public FragmentFilters(){
    }

    // Collects all views in the tree whose tag equals the given tag
    private static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recurses before testing the child itself, so matching descendants of a group
                // come before the group in the result. Because the test uses equals on a non-null
                // tag, views without a tag never match.
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * Inflates the layout and then runs the setup steps in a fixed order: storeContext first,
     * because every later step reads activity; storeUIHandles before assignUIListeners and
     * formatUI, which both use done; and loadFilters last, because it appends to llContainer.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_filter, container, false);
        MLog.log("inlist");

        storeContext();
        storeUIHandles();
        assignUIListeners();
        formatUI();
        // Builds every dynamic row. The default collapsed state and the bold state of the chips
        // are decided here, from selectedFilters as loaded inside this call.
        loadFilters();

        activity.setNav(1, "Filter");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.setBackgroundColor(activity.bgColor);
        } else {
            rootView.setBackgroundColor(activity.bgColor);
        }

        return rootView;
    }
    /**
     * Restores the main navigation title and checks the first menu item: lastTitle when it is
     * non-empty, otherwise the app display name. It does nothing when activity was never set.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        MLog.log("Last Title : "+lastTitle);
        if (activity != null) {
            if (lastTitle != null) {
                if (lastTitle.length() > 0) {
                    activity.setNav(0, lastTitle);
                    activity.navigation.getMenu().getItem(0).setChecked(true);
                }
                else{
                    activity.setNav(0, activity.getResources().getString(R.string.app_display_name));
                    activity.navigation.getMenu().getItem(0).setChecked(true);
                }
            }
            else {
                activity.setNav(0, activity.getResources().getString(R.string.app_display_name));
                activity.navigation.getMenu().getItem(0).setChecked(true);
            }
            // Drop the trailing separator before saving
            if(selectedFilters.endsWith(", ")){
                selectedFilters = selectedFilters.substring(0, selectedFilters.length()-2);
                // Only a string that ended in ", " is trimmed and saved here. For example "Abba,
                // Adele, " is saved as "Abba, Adele", while a string without the trailing
                // separator is left as it is and not saved again.
                activity.modifySelectedFilterToDB(selectedFilters);
            }
        }
    }

    /**
     * Builds the search area, then the selected labels, then one header and chip group per map
     * key. The order matters: addSearch creates tvFilterInstruction, flexBoxSelectedFilter and
     * both params objects, which loadSelectedFilters and the chip listeners use.
     */
    public void loadFilters(){
        activity.zc.IS_CLICKED = false;
        addSearch();
        loadSelectedFilters();
        // With an empty map, only the search area and the selected labels appear.
        if (!activity.filterMapEnglish.isEmpty()) {
            for (Map.Entry<String, HashMap<String,List<String>>> entry : activity.filterMapEnglish.entrySet()) {

                String key = entry.getKey();
                // Each inner map must hold an "English" list. It is sorted in place and
                // case-insensitively, so the list inside filterMapEnglish is reordered itself; for
                // example "Adele", "abba", "ac" become "abba", "ac", "Adele".
                final List<String> finalArtistEnglish = entry.getValue().get("English");
                Collections.sort(finalArtistEnglish, new Comparator<String>() {
                    @Override public int compare(String p1, String p2) {
                        return p1.compareToIgnoreCase(p2);
                    }
                });

                // Header row for one group, with the key as its title on the left and an arrow
                // glyph on the right. A tap anywhere on the row toggles the group.
                RelativeLayout rl = new RelativeLayout(activity.context);
                LinearLayout.LayoutParams rlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rlLayoutParams.setMargins(0, activity.dpToPixels(30), 0,0);
                rl.setLayoutParams(rlLayoutParams);
                rl.setPadding(0, activity.dpToPixels(10), 0,activity.dpToPixels(10));

                // setBackground needs API 16 and setElevation needs API 21, so each call is
                // guarded by its own version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rl.setBackground(getResources().getDrawable(R.drawable.rounded_corner_filter));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    rl.setElevation(10);

                TextView tvTitle = new TextView(activity.context);
                RelativeLayout.LayoutParams tvTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tvTitleParams.setMargins(activity.dpToPixels(10), 0,0,0);
                tvTitle.setLayoutParams(tvTitleParams);
                tvTitle.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                tvTitle.setTextColor(getResources().getColor(R.color.white));
                tvTitle.setText(key);
                tvTitle.setGravity(Gravity.CENTER_VERTICAL);
                rl.addView(tvTitle);

                // Arrow drawn with the tfIcomoon typeface. Its text switches between
                // Globals.FONT_CHAR_DOWN and FONT_CHAR_UP to match the group's visibility.
                final TextView arrowDown = new TextView(activity.context);
                RelativeLayout.LayoutParams arrowDownParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                arrowDownParams.setMargins(0, 0, activity.dpToPixels(10),0);
                arrowDownParams.addRule(RelativeLayout.CENTER_VERTICAL);
                arrowDownParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                arrowDown.setLayoutParams(arrowDownParams);
                arrowDown.setTextColor(activity.getResources().getColor(R.color.white));
                arrowDown.setTypeface(activity.tfIcomoon);
                arrowDown.setTextSize(18);
                arrowDown.setText(String.valueOf(Globals.FONT_CHAR_DOWN));
                rl.addView(arrowDown);

                // The header is added before its FlexboxLayout, so each group's chips sit directly
                // under their own header.
                llContainer.addView(rl);

                final FlexboxLayout flexBox = new FlexboxLayout(activity.context);
                LinearLayout.LayoutParams fbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                fbParams.setMargins(0,0,0,0);
                flexBox.setLayoutParams(fbParams);
                flexBox.setPadding(activity.dpToPixels(5), activity.dpToPixels(3), activity.dpToPixels(2), activity.dpToPixels(5));
                flexBox.setFlexDirection(FlexDirection.ROW);
                flexBox.setFlexWrap(FlexWrap.WRAP);
                flexBox.setJustifyContent(JustifyContent.FLEX_START);
                flexBox.setAlignItems(AlignItems.CENTER);
                flexBox.setBackgroundColor(activity.bgColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    flexBox.setElevation(10);
                llContainer.addView(flexBox);
                // Groups start collapsed; only a tap on the header shows the chips.
                flexBox.setVisibility(View.GONE);

                // Toggles between VISIBLE and GONE. GONE also frees the layout space, so the
                // headers below move up.
                rl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(flexBox.getVisibility()==View.VISIBLE){
                            flexBox.setVisibility(View.GONE);
                            arrowDown.setText(String.valueOf(Globals.FONT_CHAR_DOWN));
                        }
                        else{
                            flexBox.setVisibility(View.VISIBLE);
                            arrowDown.setText(String.valueOf(Globals.FONT_CHAR_UP));
                        }
                    }
                });

                // One chip per English name, in the sorted order set above.
                for(int i=0; i < finalArtistEnglish.size(); i++){

                    final Chip tvFilter = new Chip(activity.context);
                    FlexboxLayout.LayoutParams tvParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                    tvParams.setMargins(0, activity.dpToPixels(2), activity.dpToPixels(5), 0);
                    tvFilter.setLayoutParams(tvParams);
                    tvFilter.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                    if(activity.isDay){
                        tvFilter.setTextColor(activity.getResources().getColor(R.color.gray_verydark));
                        tvFilter.setChipBackgroundColorResource(R.color.light_gray);
                    }
                    else{
                        tvFilter.setTextColor(activity.getResources().getColor(R.color.gray_verydark));
                        tvFilter.setChipBackgroundColorResource(R.color.light_gray);
                    }

                    // Both the text and the tag are the capitalized name, and they are set only
                    // when the language is English. selectTextView and deselectTextView find chips
                    // through this tag.
                    if(activity.language.equals(Globals.LANGUAGE_MODE_ENGLISH)) {
                        tvFilter.setText(capitalize(finalArtistEnglish.get(i)));
                        tvFilter.setTag(capitalize(finalArtistEnglish.get(i)));
                    }
                    flexBox.addView(tvFilter);
                    // The raw name is matched against the stored entries here, not the capitalized
                    // tag.
                    if(selectedEntry(finalArtistEnglish.get(i)) != null){
                        // Chips already in the selection get the inverted colours and bold type
                        // when they are built.
                        tvFilter.setTextColor(getResources().getColor(R.color.light_gray));
                        tvFilter.setChipBackgroundColorResource(R.color.gray_verydark);
                        tvFilter.setTypeface(null, Typeface.BOLD);
                    }

                    // Copied into a final local so that the anonymous listener can capture the
                    // loop index.
                    final int finalI = i;
                    tvFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MLog.log("Current Selected Artists String : "+ selectedFilters);
                            // A search stores the artist as "english:hindi", this chip as "english".
                            final String storedEntry = selectedEntry(finalArtistEnglish.get(finalI));
                            // Deselect path: the chip goes back to its normal colours and the
                            // stored entry is taken out of the string and out of the label row.
                            if(storedEntry != null){
                                tvFilter.setTextColor(activity.getResources().getColor(R.color.gray_verydark));
                                tvFilter.setChipBackgroundColorResource(R.color.light_gray);
                                tvFilter.setTypeface(null, Typeface.NORMAL);
                                // The string is split so that the stored entry's position can be
                                // found. That position is also used as the child index in
                                // flexBoxSelectedFilter, which assumes labels were added in entry
                                // order.
                                List<String> artistIndexList = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
                                int index = artistIndexList.indexOf(storedEntry);
                                MLog.log("Selected artist index : "+ index);
                                flexBoxSelectedFilter.removeViewAt(index);
                                // Only that entry goes, and the others stay whole. For example
                                // "A, B" minus B leaves "A, ".
                                selectedFilters = withoutEntry(artistIndexList, index);
                                // The shortened selection is passed to the activity as soon as it
                                // changes, not only at detach.
                                activity.modifySelectedFilterToDB(selectedFilters);
                                // An empty selection is detected through split: "".split(", ")
                                // gives [""], which has size 1 with an empty first item, while
                                // "Abba, " gives ["Abba"]. Only the first case brings back the
                                // instruction text.
                                List<String> list = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
                                if (list.size() == 1) {
                                    if(list.get(0).equals("")){
                                        tvFilterInstruction.setText(activity.getResources().getString(R.string.filter_instruction));
                                    }
                                }
                                MLog.log("Removed Artist : "+ finalArtistEnglish.get(finalI));
                                MLog.log("Updated Selected Artist String : "+ selectedFilters);
                            }
                            else{
                                // Select path: the chip gets the inverted colours and bold type,
                                // the English name alone is appended, and a label is added.
                                tvFilter.setTextColor(getResources().getColor(R.color.light_gray));
                                tvFilter.setChipBackgroundColorResource(R.color.gray_verydark);
                                tvFilter.setTypeface(null, Typeface.BOLD);
                                // Without a trailing ", ", a separator is added on both sides and
                                // then any leading ", " is cut: "" becomes ", Abba, " and then
                                // "Abba, ", while "X" becomes "X, Abba, ". With a trailing
                                // separator, "X, " simply becomes "X, Abba, ".
                                if(!selectedFilters.endsWith(", ")) {
                                    selectedFilters = selectedFilters + ", " + finalArtistEnglish.get(finalI) + ", ";
                                    if(selectedFilters.startsWith(", ")){
                                        selectedFilters = selectedFilters.substring(2);
                                    }
                                    activity.modifySelectedFilterToDB(selectedFilters);
                                }
                                else{
                                    selectedFilters = selectedFilters + finalArtistEnglish.get(finalI) + ", ";
                                    activity.modifySelectedFilterToDB(selectedFilters);
                                }

                                // Label styled the same as those built in loadSelectedFilters, so
                                // labels made now and labels made on reload look alike.
                                final TextView tvSelectedFilter = new TextView(activity.context);
                                FlexboxLayout.LayoutParams tvSelectedTextParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                tvSelectedFilter.setLayoutParams(tvSelectedTextParams);
                                tvSelectedTextParams.setMargins(0, activity.dpToPixels(5), activity.dpToPixels(10), activity.dpToPixels(5));
                                tvSelectedFilter.setPadding(activity.dpToPixels(5), activity.dpToPixels(5), activity.dpToPixels(5), activity.dpToPixels(5));
                                tvSelectedFilter.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                                tvSelectedFilter.setBackgroundColor(getResources().getColor(R.color.title_text));
                                tvSelectedFilter.setTextColor(getResources().getColor(R.color.white));
                                tvSelectedFilter.setTypeface(activity.tfIcomoon);
                                tvSelectedFilter.setTextSize(14);
                                // The entry is the English name alone, shown in either language as
                                // loadSelectedFilters shows it.
                                tvSelectedFilter.setText(finalArtistEnglish.get(finalI) +" "+ Globals.FONT_CHAR_CLOSE);

                                flexBoxSelectedFilter.addView(tvSelectedFilter);

                                // Once something is selected, the heading changes to the
                                // selected_filters text and both margin objects are applied again.
                                tvFilterInstruction.setText(activity.getResources().getString(R.string.selected_filters));
                                tvInstructionParams.setMargins(activity.dpToPixels(10), activity.dpToPixels(10), activity.dpToPixels(10), 0);
                                tvFilterInstruction.setLayoutParams(tvInstructionParams);
                                selectedFilterfbParams.setMargins(activity.dpToPixels(10), 0, activity.dpToPixels(10), activity.dpToPixels(10));
                                flexBoxSelectedFilter.setLayoutParams(selectedFilterfbParams);
                                // The index is looked up at tap time, not captured now, because
                                // removing other entries shifts positions. indexOf returns -1 when
                                // the bare name is not in the string.
                                tvSelectedFilter.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        List<String> artistIndexList = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
                                        final int index = artistIndexList.indexOf(finalArtistEnglish.get(finalI));
                                        selectedFilterClick(tvSelectedFilter, index);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The stored entry of an English name, "english:hindi" from a search or "english" alone from a
     * group chip, or null when that artist is not selected. A name within another name does not
     * count.
     */
    private String selectedEntry(String english) {
        // Example: for "Adele:h, Abba, " the split gives ["Adele:h", "Abba"].
        // selectedEntry("Adele") returns "Adele:h" and selectedEntry("Abba") returns "Abba", but
        // selectedEntry("Ad") returns null because no entry equals "Ad" or starts with "Ad:".
        for (String entry : selectedFilters.split(", ")) {
            if (entry.equals(english) || entry.startsWith(english + ":"))
                return entry;
        }
        return null;
    }

    /**
     * The selection without entries.get(index), where entries is selectedFilters.split(", "): the
     * other entries stay whole, each followed by ", ", and nothing left gives "".
     */
    private String withoutEntry(List<String> entries, int index) {
        // Modifies the list it is given. The index must be a valid position, because
        // LinkedList.remove throws for -1 or an index past the end. Example: ["A", "B", "C"] at
        // index 1 gives "A, C, ".
        entries.remove(index);
        String rest = "";
        for (String entry : entries)
            rest += entry + ", ";
        return rest;
    }

    /**
     * Rewrites each run of ASCII letters as capital-first with the rest in lower case, and leaves
     * every other character in place. For example "the BEATLES" becomes "The Beatles", and "don't"
     * becomes "Don'T" because the apostrophe ends a run.
     */
    private String capitalize(String s) {
        StringBuffer res = new StringBuffer();
        // Without UNICODE_CASE, CASE_INSENSITIVE matches only US-ASCII letters, so accented
        // letters and non-Latin scripts pass through unchanged and split runs.
        Pattern p = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(s);
        while (m.find()) {
            // The replacement text is built only from matched letters, so appendReplacement never
            // sees the "$" or "\" characters it would treat specially.
            m.appendReplacement(res, m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }
        return m.appendTail(res).toString();
    }

    /**
     * Fills the label row from the selection stored by the activity. It runs once per view
     * creation, after addSearch has created the row and the params it changes.
     */
    public void loadSelectedFilters(){
        selectedFilters = activity.getSelectedFilters();
        // Strings of two characters or fewer, such as "" or ", ", are treated as no selection: no
        // labels are built and the heading keeps the instruction text.
        if (selectedFilters.length() > 2) {
            tvInstructionParams.setMargins(activity.dpToPixels(10), activity.dpToPixels(10), activity.dpToPixels(10), activity.dpToPixels(0));
            selectedFilterfbParams.setMargins(activity.dpToPixels(10), 0, activity.dpToPixels(10), activity.dpToPixels(10));
            flexBoxSelectedFilter.setLayoutParams(selectedFilterfbParams);
            List<String> list = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
            if (list.size() > 0) {
                tvFilterInstruction.setText(activity.getResources().getString(R.string.selected_filters));
            }
            for (int i = 0; i < list.size(); i++) {
                // One label per entry, drawn with the tfIcomoon typeface so that the close glyph
                // after the name can be shown.
                final TextView tvFilter = new TextView(activity.context);
                FlexboxLayout.LayoutParams tvParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                tvFilter.setLayoutParams(tvParams);
                tvParams.setMargins(0, activity.dpToPixels(5), activity.dpToPixels(10), activity.dpToPixels(5));
                tvFilter.setPadding(activity.dpToPixels(5), activity.dpToPixels(5), activity.dpToPixels(5), activity.dpToPixels(5));
                tvFilter.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                tvFilter.setBackgroundColor(getResources().getColor(R.color.title_text));
                tvFilter.setTextColor(getResources().getColor(R.color.white));
                tvFilter.setTypeface(activity.tfIcomoon);
                tvFilter.setTextSize(14);
                // Entries are stored as "english:hindi" (search) or "english" alone (group chips)
                List<String> tempList = Arrays.asList(list.get(i).split(":"));
                // Shows the part before ':' in English mode and the last part otherwise.
                if(activity.language.equals(Globals.LANGUAGE_MODE_ENGLISH))
                    tvFilter.setText(tempList.get(0) + " " + Globals.FONT_CHAR_CLOSE);
                else
                    tvFilter.setText(tempList.get(tempList.size() - 1) + " " + Globals.FONT_CHAR_CLOSE);
                tvFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, so the label and the entry at the same
                        // index are removed together even after earlier labels have gone.
                        int index = flexBoxSelectedFilter.indexOfChild(tvFilter);
                        selectedFilterClick(tvFilter, index);
                    }
                });
                flexBoxSelectedFilter.addView(tvFilter);
            }
        }
    }

    /**
     * Shared removal for a tapped label. The view is removed by reference, the entry at index is
     * dropped from the string, the new string is saved, and any chip whose tag matches the label's
     * name is reset.
     */
    public void selectedFilterClick(TextView tvSelectedFilter, int index){
        // Split before the removal so that index refers to the same entries the caller used to
        // compute it.
        List<String> list = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
        flexBoxSelectedFilter.removeView(tvSelectedFilter);
        // Same removal as in the grouped chips: only that entry goes.
        selectedFilters = withoutEntry(list, index);
        activity.modifySelectedFilterToDB(selectedFilters);
        List<String> list2 = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
        // Strip the trailing " " + close icon from the label
        String artist = tvSelectedFilter.getText().toString();
        // For a label reading "adele" followed by " " and the close glyph, this gives "adele".
        // capitalize then turns it into "Adele", the tag the group chip was given.
        String artistName = artist.substring(0, artist.length() - 2);
        // Resets the styling of any view under llContainer whose tag equals the capitalized chip
        // label minus its icon suffix.
        deselectTextView(llContainer, capitalize(artistName));
        // Same empty check as in the chip listener: a single empty item means nothing is left, so
        // the instruction text returns.
        if (list2.size() == 1) {
            if(list2.get(0).equals("")){
                tvFilterInstruction.setText(activity.getResources().getString(R.string.filter_instruction));
            }
        }
    }

    /**
     * Depth-first walk. ViewGroups are tested first, so a Chip, which is a TextView, is reached as
     * a leaf. Matches get activity.tvColor and normal type; a chip's background colour is not
     * changed here.
     */
    public void deselectTextView(View viewTree, String tag){
        try{
            if ( viewTree instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)viewTree;
                for (int i = 0; i < group.getChildCount(); i++) {
                    deselectTextView(group.getChildAt(i), tag);
                }
            }
            else if ( viewTree instanceof TextView ) {
                // A TextView with no tag throws here. Each recursive call has its own try, so only
                // that leaf is skipped and the parent loop moves on to the next sibling.
                if(viewTree.getTag().equals(tag)) {
                    final TextView tvFilter = (TextView) viewTree;
                    tvFilter.setTextColor(activity.tvColor);
                    tvFilter.setTypeface(null, Typeface.NORMAL);
                }
            }
        } catch(Exception e){
        }
    }

    /**
     * Mirror of deselectTextView: any TextView whose tag equals the given text gets the title_text
     * colour and bold type, and exceptions are swallowed at each level in the same way.
     */
    public void selectTextView(View viewTree, String tag){
        try{
            if ( viewTree instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)viewTree;
                for (int i = 0; i < group.getChildCount(); i++) {
                    selectTextView(group.getChildAt(i), tag);
                }
            }
            else if ( viewTree instanceof TextView ) {
                if(viewTree.getTag().equals(tag)) {
                    final TextView tvFilter = (TextView) viewTree;
                    tvFilter.setTextColor(getResources().getColor(R.color.title_text));
                    tvFilter.setTypeface(null, Typeface.BOLD);
                }
            }
        } catch(Exception e) {

        }
    }

    /**
     * Appends, in order, the instruction heading, the selected-label row, the search row and the
     * results row. Because loadFilters calls this first, all four sit above the chip groups.
     */
    public void addSearch(){
        tvFilterInstruction = new TextView(activity.context);
        tvInstructionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvInstructionParams.setMargins(activity.dpToPixels(10), activity.dpToPixels(10), activity.dpToPixels(10), activity.dpToPixels(0));
        tvFilterInstruction.setLayoutParams(tvInstructionParams);
        tvFilterInstruction.setTextAppearance(activity.context, android.R.style.TextAppearance_Material_Button);
        tvFilterInstruction.setTextColor(activity.getResources().getColor(R.color.gray));
        tvFilterInstruction.setText(activity.getResources().getString(R.string.filter_instruction));
        tvFilterInstruction.setTag("TAG 1");
        llContainer.addView(tvFilterInstruction);

        // Row that holds one label per selected entry. Its child order is what the removal code
        // indexes into.
        flexBoxSelectedFilter = new FlexboxLayout(activity.context);
        selectedFilterfbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        selectedFilterfbParams.setMargins(activity.dpToPixels(10), 0, activity.dpToPixels(10), activity.dpToPixels(10));
        flexBoxSelectedFilter.setLayoutParams(selectedFilterfbParams);
        flexBoxSelectedFilter.setFlexDirection(FlexDirection.ROW);
        flexBoxSelectedFilter.setFlexWrap(FlexWrap.WRAP);
        flexBoxSelectedFilter.setJustifyContent(JustifyContent.FLEX_START);
        flexBoxSelectedFilter.setAlignItems(AlignItems.CENTER);
        llContainer.addView(flexBoxSelectedFilter);

        // Fixed 70dp row holding the text field.
        final LinearLayout llSearch = new LinearLayout(activity.context);
        llSearch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPixels(70)));
        llSearch.setOrientation(LinearLayout.HORIZONTAL);
        llContainer.addView(llSearch);

        TextInputLayout til = new TextInputLayout(activity.context);
        LinearLayout.LayoutParams tilParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tilParams.setMargins(activity.dpToPixels(5), activity.dpToPixels(5), activity.dpToPixels(0), activity.dpToPixels(5) );
        til.setLayoutParams(tilParams);
        til.setHint(Globals.SEARCH_FILTER_HINT);
        til.setDefaultHintTextColor(ColorStateList.valueOf(activity.getResources().getColor(R.color.gray)));
        llSearch.addView(til);

        TextInputEditText et = new TextInputEditText(activity.context);
        et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if(activity.isDay)
            et.setTextColor(getResources().getColor(R.color.title_bg));
        else
            et.setTextColor(getResources().getColor(R.color.white));
        // Single-line input, so the Enter key cannot add a newline to the search text.
        et.setSingleLine();
        // Text input with word capitalization, which starts each typed word with a capital letter.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        til.addView(et);

        // Results row under the search field, rebuilt from scratch on each qualifying text change.
        final FlexboxLayout flexBoxSearchedFilter = new FlexboxLayout(activity.context);
        LinearLayout.LayoutParams fbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        fbParams.setMargins(activity.dpToPixels(10), 0, activity.dpToPixels(10), activity.dpToPixels(10));
        flexBoxSearchedFilter.setLayoutParams(fbParams);
        flexBoxSearchedFilter.setFlexDirection(FlexDirection.ROW);
        flexBoxSearchedFilter.setFlexWrap(FlexWrap.WRAP);
        flexBoxSearchedFilter.setJustifyContent(JustifyContent.FLEX_START);
        flexBoxSearchedFilter.setAlignItems(AlignItems.CENTER);
        flexBoxSearchedFilter.setBackgroundColor(activity.bgColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            flexBoxSearchedFilter.setElevation(10);
        llContainer.addView(flexBoxSearchedFilter);

        // Only onTextChanged does any work; the other two callbacks are empty.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Search starts at two characters: "a" only clears the results, while "ad" runs a
                // search.
                if(s.length() > 1) {
                    searchString = s.toString();
                    MLog.log("Search String : " + searchString);
                    final ArrayList<Integer> searchedArtistsIndexList = new ArrayList<Integer>();
                    searchedArtistsIndexList.clear();
                    // Old results are removed first, so each keystroke shows only the matches for
                    // the current text.
                    flexBoxSearchedFilter.removeAllViews();

                    // Case-insensitive substring match over artistEnglish, so "DEL" finds "Adele".
                    // The indexes are kept so that artistHindi can be read at the same position,
                    // which requires the two lists to line up.
                    for (int i = 0; i < activity.artistEnglish.size(); i++) {
                        if (activity.artistEnglish.get(i).toLowerCase().contains(searchString.toLowerCase())) {
                            searchedArtistsIndexList.add(i);
                        }
                    }
                    if (searchedArtistsIndexList.size() > 0) {
                        for (int i = 0; i < searchedArtistsIndexList.size(); i++) {
                            final TextView tvFilter = new TextView(activity.context);
                            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tvFilter.setLayoutParams(tvParams);
                            tvFilter.setPadding(activity.dpToPixels(5), activity.dpToPixels(5),
                                    activity.dpToPixels(5), activity.dpToPixels(5));
                            tvFilter.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                            tvFilter.setTextColor(activity.tvColor);
                            // The shown text follows the language setting, and the tag is that
                            // text plus "Searched", so these views never equal a capitalized chip
                            // tag.
                            if (activity.language.equals(Globals.LANGUAGE_MODE_ENGLISH)) {
                                tvFilter.setText(activity.artistEnglish.get(searchedArtistsIndexList.get(i)));
                                tvFilter.setTag(activity.artistEnglish.get(searchedArtistsIndexList.get(i)) + "Searched");
                            } else {
                                tvFilter.setText(activity.artistHindi.get(searchedArtistsIndexList.get(i)));
                                tvFilter.setTag(activity.artistHindi.get(searchedArtistsIndexList.get(i)) + "Searched");
                            }
                            flexBoxSearchedFilter.addView(tvFilter);
                            // Results are shown bold when their combined "english:hindi" text
                            // already appears in the selection string.
                            if (selectedFilters.contains(activity.artistEnglish.get(searchedArtistsIndexList.get(i)) + ":" + activity.artistHindi.get(searchedArtistsIndexList.get(i)))) {
                                tvFilter.setTextColor(getResources().getColor(R.color.title_text));
                                tvFilter.setTypeface(null, Typeface.BOLD);
                            }
                            final int finalI = i;
                            tvFilter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MLog.log("Current Selected Artists String : " + selectedFilters);
                                    // Search entries are stored as "english:hindi", unlike group
                                    // chips, which store the English name alone.
                                    final String artist = activity.artistEnglish.get(searchedArtistsIndexList.get(finalI)) + ":" + activity.artistHindi.get(searchedArtistsIndexList.get(finalI));
                                    if (selectedFilters.contains(artist)) {
                                        tvFilter.setTextColor(activity.tvColor);
                                        tvFilter.setTypeface(null, Typeface.NORMAL);
                                        List<String> artistIndexList = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));

                                        // The full combined entry is looked up, and its position
                                        // is used as the label index, as in the chip path.
                                        int index = artistIndexList.indexOf(artist);
                                        MLog.log("Selected artist index : " + index);
                                        flexBoxSelectedFilter.removeViewAt(index);
                                        selectedFilters = withoutEntry(artistIndexList, index);
                                        activity.modifySelectedFilterToDB(selectedFilters);
                                        List<String> list = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
                                        if (list.size() == 1) {
                                            if(list.get(0).equals("")){
                                                tvFilterInstruction.setText(activity.getResources().getString(R.string.filter_instruction));
                                            }
                                        }
                                        // Also resets any grouped chip whose tag equals this
                                        // result's capitalized text.
                                        deselectTextView(llContainer, capitalize(tvFilter.getText().toString()));
                                        MLog.log("Removed Artist : " + artist);
                                        MLog.log("Updated Selected Artist String : " + selectedFilters);

                                        // Logs a deselect event to Firebase Analytics with the
                                        // screen name, the DESELECT_FILTER location, the removed
                                        // entry and Globals.PID.
                                        Bundle bundle = new Bundle();
                                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.DESELECT_FILTER);
                                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, artist);
                                        bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                                        activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);

                                    } else {
                                        tvFilter.setTextColor(getResources().getColor(R.color.title_text));
                                        tvFilter.setTypeface(null, Typeface.BOLD);
                                        if(selectedFilters.length()<2){
                                            MLog.log("Selected Filter : "+ selectedFilters);
                                        }
                                        // Same append rule as for group chips, with the combined
                                        // entry: "Abba, " becomes "Abba, Adele:h, ", and ""
                                        // becomes "Adele:h, ".
                                        if(!selectedFilters.endsWith(", ")) {
                                            selectedFilters = selectedFilters + ", " + artist + ", ";
                                            if(selectedFilters.startsWith(", ")){
                                                selectedFilters = selectedFilters.substring(2, selectedFilters.length());
                                            }
                                            activity.modifySelectedFilterToDB(selectedFilters);
                                        }
                                        else {
                                            selectedFilters = selectedFilters + artist + ", ";
                                            activity.modifySelectedFilterToDB(selectedFilters);
                                        }
                                        // The new label shows the English or the Hindi name
                                        // depending on the language, matching how
                                        // loadSelectedFilters labels combined entries.
                                        final TextView tvSelectedFilter = new TextView(activity.context);
                                        FlexboxLayout.LayoutParams tvSelectedTextParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                        tvSelectedFilter.setLayoutParams(tvSelectedTextParams);
                                        tvSelectedTextParams.setMargins(0, activity.dpToPixels(5), activity.dpToPixels(10), activity.dpToPixels(5));
                                        tvSelectedFilter.setPadding(activity.dpToPixels(5), activity.dpToPixels(5), activity.dpToPixels(5), activity.dpToPixels(5));
                                        tvSelectedFilter.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                                        tvSelectedFilter.setBackgroundColor(getResources().getColor(R.color.title_text));
                                        tvSelectedFilter.setTextColor(getResources().getColor(R.color.white));
                                        tvSelectedFilter.setTypeface(activity.tfIcomoon);
                                        tvSelectedFilter.setTextSize(14);
                                        if (activity.language.equals(Globals.LANGUAGE_MODE_ENGLISH))
                                            tvSelectedFilter.setText(activity.artistEnglish.get(searchedArtistsIndexList.get(finalI)) + " " + Globals.FONT_CHAR_CLOSE);
                                        else
                                            tvSelectedFilter.setText(activity.artistHindi.get(searchedArtistsIndexList.get(finalI)) + " " + Globals.FONT_CHAR_CLOSE);

                                        flexBoxSelectedFilter.addView(tvSelectedFilter);

                                        tvFilterInstruction.setText(activity.getResources().getString(R.string.selected_filters));
                                        // This path sets a 20dp top margin on the heading, while
                                        // the other paths use 10dp.
                                        tvInstructionParams.setMargins(activity.dpToPixels(10), activity.dpToPixels(20), activity.dpToPixels(10), 0);
                                        tvFilterInstruction.setLayoutParams(tvInstructionParams);

                                        // Captures the combined entry and finds its current index
                                        // at tap time, since earlier removals shift positions.
                                        tvSelectedFilter.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                List<String> artistIndexList = new LinkedList<String>(Arrays.asList(selectedFilters.split(", ")));
                                                final int index = artistIndexList.indexOf(artist);
                                                selectedFilterClick(tvSelectedFilter, index);
                                            }
                                        });

                                        // Restyles any view under llContainer whose tag equals the
                                        // result's capitalized text, so the matching grouped chip
                                        // also shows as selected.
                                        selectTextView(llContainer, capitalize(tvFilter.getText().toString()));
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // With no matches, a single "no items" message fills the results row.
                        TextView tvMsg = new TextView(activity.context);
                        tvMsg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tvMsg.setPadding(Globals.SPACING, Globals.SPACING, Globals.SPACING, Globals.SPACING);
                        tvMsg.setGravity(Gravity.LEFT);
                        tvMsg.setTextAppearance(activity.context, android.R.style.TextAppearance_DeviceDefault_Medium);
                        tvMsg.setText(Globals.NO_ITEMS_FOUND);
                        tvMsg.setTextColor(activity.tvColor);
                        flexBoxSearchedFilter.addView(tvMsg);
                    }
                }
                else{
                    // With fewer than two characters, the results row is emptied and nothing is
                    // searched.
                    flexBoxSearchedFilter.removeAllViews();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Casts the host to MainActivity, so hosting this fragment in any other activity type throws
     * ClassCastException. It must run before every other setup step.
     */
    @Override
    public void storeContext() {
        activity = (MainActivity) getActivity();
    }

    /**
     * Looks up the three views from the inflated root. llContainer and done must exist in
     * fragment_filter, because later steps use them without a null check.
     */
    @Override
    public void storeUIHandles() {
        llContainer = rootView.findViewById(R.id.llContainer);
        sv = rootView.findViewById(R.id.sv);
        done = rootView.findViewById(R.id.done);
    }

    /**
     * The done button first calls the activity's back handling, which leads to the fragment's
     * detach logic, and then logs a FILTER_DONE analytics event with empty data.
     */
    @Override
    public void assignUIListeners() {
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
                Bundle bundle = new Bundle();
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_SCREEN, NAME);
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_LOCATION, Globals.FILTER_DONE);
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_DATA, "");
                bundle.putString(Globals.CUSTOM_EVENT_PARAM_PID, Globals.PID);
                activity.mFirebaseAnalytics.logEvent(Globals.CUSTOM_EVENT_NAME, bundle);
            }
        });
    }

    @Override
    public void formatUI() {
        // mutate gives the drawable its own state, so the white tint does not spread to other
        // users of the same resource. Below API 21 the icon keeps its own colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            done.getDrawable().mutate().setTint(activity.getResources().getColor(R.color.white));
    }
}
