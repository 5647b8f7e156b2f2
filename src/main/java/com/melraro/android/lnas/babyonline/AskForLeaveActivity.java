package com.melraro.android.lnas.babyonline;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen that the program starts; it has nothing of its own yet.
 */
public class AskForLeaveActivity extends AppCompatActivity {
}
