/*
 * Sets up a fixed screen: the toolbar's back arrow runs the normal back handling, the version line
 * is filled from build constants, and the licence row starts ListActivity with the int extra
 * "extra".
 */
package com.norterix.tracmo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.BuildConfig;
import com.norterix.tracmo.R;

/**
 * About screen (from the account screen and the user's EditActivity): the app's name and version,
 * and a row that opens the software licences (ListActivity mode 4).
 */
public class AboutActivity extends LocaleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same handling as the system back key, which closes the screen.
                onBackPressed();
            }
        });

        TextView versionText = findViewById(R.id.txt_version);
        // about_version takes two arguments from BuildConfig: the version name first, then the
        // version code.
        versionText.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));

        findViewById(R.id.btn_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, ListActivity.class);
                intent.putExtra("extra", 4);
                startActivity(intent);
            }
        });
    }
}
