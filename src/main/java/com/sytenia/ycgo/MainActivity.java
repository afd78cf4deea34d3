package com.sytenia.ycgo;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's start: Cordova loads config.xml, creates its plugins and opens the launch page. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from config.xml during super.onCreate, so this call must follow it.
        loadUrl(launchUrl);
    }
}
