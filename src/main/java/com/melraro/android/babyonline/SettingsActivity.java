package com.melraro.android.babyonline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melraro.android.lnas.babyonline.R;

/**
 * Settings. Logging out returns 2 and deleting the account returns 5 to the home screen.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    public void onLogout(View view) {
        setResult(2);
        finish();
    }

    public void onDeleteAccount(View view) {
        setResult(5);
        finish();
    }
}
