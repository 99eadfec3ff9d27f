/*
 * Shows the activity_help layout; its back button finishes the activity and returns to the screen
 * that started it.
 */
package com.allarix.rxdrone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The help screen: the app's instructions as plain text.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
