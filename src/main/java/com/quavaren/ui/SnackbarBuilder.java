/*
 * Collects a view, text, duration and optional colour; build then makes a Snackbar whose text is
 * wrapped in a colour span whenever a colour was set.
 */
package com.quavaren.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.ColorInt;

import com.google.android.material.snackbar.Snackbar;

/**
 * Makes a Snackbar whose message can be coloured, which material 1.0.0's Snackbar cannot do by
 * itself.
 */
public class SnackbarBuilder {

    private final View _view;
    private final CharSequence _text;
    private final int _duration;
    /**
     * Boxed so that null means no colour was set, since every int, including 0, is a valid colour.
     */
    private Integer _textColor;

    public SnackbarBuilder(View view, CharSequence text, int duration) {
        _view = view;
        _text = text;
        _duration = duration;
    }

    public SnackbarBuilder setTextColor(@ColorInt int color) {
        _textColor = color;
        return this;
    }

    public Snackbar build() {
        CharSequence text = _text;
        if (_textColor != null) {
            SpannableString colored = new SpannableString(_text);
            // The span runs from 0 to the text's length, and the SpannableString copy keeps any
            // spans the text already had.
            colored.setSpan(new ForegroundColorSpan(_textColor), 0, colored.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = colored;
        }
        return Snackbar.make(_view, text, _duration);
    }
}
