/*
 * Builds an AlertDialog from arguments kept in the fragment's bundle: an optional title, a message
 * given as text or as a string resource, and a flag for the Cancel button. Because the content
 * lives in the arguments, a rebuilt dialog shows the same thing. Button taps are passed to the
 * listener as it stands at tap time.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button and, if asked for, a Cancel button. The listener is set by setter,
 * so it is not kept when the dialog is recreated.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "com.talvetix.view.TITLE";
    private static final String ARG_MESSAGE = "com.talvetix.view.MESSAGE";
    private static final String ARG_MESSAGE_ID = "com.talvetix.view.MESSAGE_ID";
    private static final String ARG_SHOW_CANCEL = "com.talvetix.view.SHOW_CANCEL";

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment fragment);
        void onAlertDialogNegativeButton(AlertDialogFragment fragment);
    }

    private AlertDialogFragmentListener _listener;

    public static AlertDialogFragment newInstance(@StringRes int message, boolean showCancel) {
        // Builds the bundle with no title or text first, then adds the resource id to it.
        // requireArguments cannot fail here because the other factory has just set them.
        AlertDialogFragment fragment = newInstance(null, null, showCancel);
        fragment.requireArguments().putInt(ARG_MESSAGE_ID, message);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String message, boolean showCancel) {
        return newInstance(null, message, showCancel);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // A theme given through setStyle styles the alert's context.
        Context context = getTheme() == 0 ? requireContext() : new ContextThemeWrapper(requireContext(), getTheme());
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(args.getString(ARG_TITLE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The listener is looked up at tap time, so one set after the dialog is shown
                    // is still called.
                    if (_listener != null) _listener.onAlertDialogPositiveButton(this);
                });
        // A missing id reads as 0, which is never a valid resource id, so the resource is used
        // only when one was given; otherwise the text, possibly null, is used.
        int messageId = args.getInt(ARG_MESSAGE_ID);
        if (messageId != 0) {
            builder.setMessage(messageId);
        } else {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        // The Cancel button exists only when asked for; without it the dialog has a single OK
        // button.
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                if (_listener != null) _listener.onAlertDialogNegativeButton(this);
            });
        }
        return builder.create();
    }
}
