package com.melraro.android;

import android.support.v7.app.AppCompatActivity;

/**
 * A screen that the program starts; it has nothing of its own yet.
 */
public class ContactsActivity extends AppCompatActivity {
}
