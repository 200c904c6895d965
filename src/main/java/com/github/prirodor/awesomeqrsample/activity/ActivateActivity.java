package com.github.prirodor.awesomeqrsample.activity;

import androidx.appcompat.app.AppCompatActivity;

// TODO skeleton, written for real under issues 4 and 6
public class ActivateActivity extends AppCompatActivity {
}
