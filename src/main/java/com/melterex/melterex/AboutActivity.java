/*
 * Shows the app name followed by the version name from MyApp.theApp in one text view, and closes
 * the screen when its back button is clicked.
 */
package com.melterex.melterex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.activity_about_version)).setText(
                getString(R.string.app_name) + " " + MyApp.theApp.getVersionName());
        findViewById(R.id.activity_about_btnback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to whichever screen started this one.
                finish();
            }
        });
    }
}
