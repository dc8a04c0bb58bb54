/*
 * Shows the tutorial layout; its close control finishes the activity with a fade.
 */
package com.draratro.picturethis.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.draratro.picturethis.R;

/**
 * Shows the steps of the app; closing it returns to the screen below.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.close_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so the closing uses the fade animations instead of the
                // default transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}
