package com.beltator.englishsongswithlyrics.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltator.englishsongswithlyrics.util.MLog;

/**
 * Launcher activity. It holds the network timeouts that the server calls use and hands on to
 * MainActivity at once.
 */
public class LaunchActivity extends Activity {

    /** Connection timeout in ms. PostViewTask uses twice this value. */
    public static int CONN_TIMEOUT = 10000;
    /** Socket (read) timeout in ms. PostViewTask uses twice this value. */
    public static int SOCK_TIMEOUT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.log("launch");
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
