/*
 * Stores a text-size level from 1 to 3 in private preferences under one key. The level is read
 * with a default of 1 and moved one step forward each time the next size is requested.
 */
package com.quavaren.relevantradio.manager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TextSizeManager {

    @IntDef(value = { 1, 2, 3 })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Size {}

    private final SharedPreferences sharedPreferences;

    public TextSizeManager(Context context) {
        sharedPreferences = context.getSharedPreferences("text_size", Context.MODE_PRIVATE);
    }

    @Size
    public int getCurrentSize() {
        //noinspection WrongConstant
        return sharedPreferences.getInt("text_size", 1);
    }

    @Size
    public int getNextSize() {
        //noinspection WrongConstant
        int lastSize = sharedPreferences.getInt("text_size", 1);
        // Cycles 1 to 2 to 3 and back to 1; any stored value of 3 or more wraps to 1.
        if (lastSize < 3) {
            lastSize = lastSize + 1;
        } else {
            lastSize = 1;
        }
        // apply writes to disk in the background, but the in-memory preferences already return the
        // new level to a following getCurrentSize.
        sharedPreferences.edit().putInt("text_size", lastSize).apply();
        //noinspection WrongConstant
        return lastSize;
    }
}
