package com.quavaren.relevantradio;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common parent of the app's full-screen activities (prayers, web, image viewer, podcast player).
 * They need nothing beyond AppCompatActivity.
 */
public abstract class SpanishBaseActivity extends AppCompatActivity {
}
