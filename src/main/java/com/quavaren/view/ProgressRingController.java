package com.quavaren.view;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;

import java.util.Locale;

/**
 * Drives a progress ring inside a container view: a ProgressBar (with a ring progress drawable)
 * and a TextView label showing the percent. The whole container is the click target.
 */
public class ProgressRingController {

    public interface OnClickListener {
        void onClick(ProgressRingController controller);
    }

    private final View _container;
    private final ProgressBar _ring;
    private final TextView _label;
    private final boolean _showPercent;
    private Object _tag;

    /**
     * @param showPercent whether the label shows the progress as a percent of max
     */
    public ProgressRingController(View container, @IdRes int ring, @IdRes int label, boolean showPercent) {
        _container = container;
        _ring = container.findViewById(ring);
        _label = container.findViewById(label);
        _showPercent = showPercent;
        _label.setVisibility(showPercent ? View.VISIBLE : View.GONE);
    }

    public void setMax(int max) {
        _ring.setMax(max);
        setProgress(_ring.getProgress());
    }

    /**
     * Values outside 0..max (-1 means not known yet) are shown clamped.
     */
    public void setProgress(int progress) {
        int max = _ring.getMax();
        progress = Math.max(0, Math.min(progress, max));
        _ring.setProgress(progress);
        if (_showPercent) {
            _label.setText(String.format(Locale.US, "%d%%", max > 0 ? progress * 100 / max : 0));
        }
    }

    public void setProgressColors(@ColorInt int foreground, @ColorInt int background) {
        _ring.setProgressTintList(ColorStateList.valueOf(foreground));
        _ring.setProgressBackgroundTintList(ColorStateList.valueOf(background));
        _label.setTextColor(foreground);
    }

    public void setOnClickListener(final OnClickListener listener) {
        _container.setOnClickListener(listener == null ? null : v -> listener.onClick(this));
    }

    public void show() {
        _container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        _container.setVisibility(View.GONE);
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }
}
