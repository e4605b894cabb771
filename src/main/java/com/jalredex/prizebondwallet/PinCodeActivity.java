package com.jalredex.prizebondwallet;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.jalredex.prizebondwallet.util.DialogHelper;

/**
 * Asks for the app PIN stored under "AppPin" (held in AppState.getAppPin) before the dashboard
 * can be used; leaving without it closes the app.
 */
public class PinCodeActivity extends AppCompatActivity
{
    private EditText pinView;

    public void btnPinOk_onClick(View view)
    {
        // Exact match against AppState.getAppPin(), with no trimming.
        if (pinView.getText().toString().equals(AppState.getAppPin()))
        {
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            // Clears the field after a wrong entry so the next try starts empty.
            pinView.setText("");
            DialogHelper.showAlert(this, "", R.string.pin_wrong);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);

        getSupportActionBar().setTitle(R.string.activity_pin_code);

        pinView = (EditText) findViewById(R.id.etPin);
    }

    /**
     * Back without the right PIN finishes MainActivity too, so the app closes instead of showing
     * the dashboard.
     */
    @Override
    public void onBackPressed()
    {
        MainActivity.finishActivity();
        super.onBackPressed();
    }
}
