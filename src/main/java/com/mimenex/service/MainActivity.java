package com.mimenex.service;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's start: Cordova reads res/xml/config.xml and loads the launch page. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cordova sets launchUrl from the content element of config.xml.
        loadUrl(launchUrl);
    }
}
