package com.bridania.master.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the host library's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
