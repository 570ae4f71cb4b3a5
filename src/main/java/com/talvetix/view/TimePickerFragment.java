/*
 * Shows a time picker dialog. Its title, starting hour and minute come from the arguments that
 * newInstance stores, and the device setting decides the 12- or 24-hour layout. The chosen time
 * goes to a listener held in a plain field. The framework recreates the fragment from its
 * arguments alone, so a recreated dialog has no listener until setTimePickerFragmentListener is
 * called again, and any time picked before then is dropped.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

/**
 * A titled time picker in the device's 12/24-hour style. The listener is set by setter, so it is
 * not kept when the dialog is recreated.
 */
public class TimePickerFragment extends DialogFragment {

    /**
     * Argument keys; onCreateDialog reads back exactly what newInstance writes under them.
     */
    private static final String ARG_TITLE = "com.talvetix.view.TITLE";
    private static final String ARG_HOUR = "com.talvetix.view.HOUR";
    private static final String ARG_MINUTE = "com.talvetix.view.MINUTE";

    public interface TimePickerFragmentListener {
        /**
         * @param hourOfDay 0-23
         */
        void onTimeSet(int hourOfDay, int minute);
    }

    private TimePickerFragmentListener _listener;

    /**
     * All three values go into the arguments Bundle rather than fields, so they survive
     * recreation; newInstance(title, 7, 30) opens the picker at 7:30.
     */
    public static TimePickerFragment newInstance(@StringRes int title, int hourOfDay, int minute) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_HOUR, hourOfDay);
        args.putInt(ARG_MINUTE, minute);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimePickerFragmentListener(TimePickerFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The null check turns a time set with no listener into a no-op rather than a crash.
        TimePickerDialog dialog = new TimePickerDialog(requireContext(), (view, hourOfDay, minute) -> {
            if (_listener != null) _listener.onTimeSet(hourOfDay, minute);
        }, args.getInt(ARG_HOUR), args.getInt(ARG_MINUTE), DateFormat.is24HourFormat(requireContext()));
        dialog.setTitle(args.getInt(ARG_TITLE));
        return dialog;
    }
}
