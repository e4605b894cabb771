/*
 * Shows the about screen with the version string taken from AppState, and makes the action bar's
 * up arrow behave like the back key.
 */
package com.jalredex.prizebondwallet;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_about);

        ((TextView) findViewById(R.id.tvVersion)).setText("Version " + AppState.getVersion());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow arrives as android.R.id.home; handling it as back returns to whichever
        // screen opened this one instead of a fixed parent.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
