/*
 * Builds a titled AlertDialog list from arguments: a string-resource title, the row labels, an
 * optional array of starting checks and a Cancel flag. Whether the checks array is there picks the
 * mode: plain tappable rows when it is null, checkable rows with an OK button otherwise. Results
 * go to one of two listeners, each read when the user acts.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list. Single choice reports the tapped row at once; multi choice reports the checked
 * rows when OK is pressed. Listeners are set by setter, so they are not kept when the dialog is
 * recreated.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "com.talvetix.view.TITLE";
    private static final String ARG_ITEMS = "com.talvetix.view.ITEMS";
    private static final String ARG_CHECKED = "com.talvetix.view.CHECKED";
    private static final String ARG_SHOW_CANCEL = "com.talvetix.view.SHOW_CANCEL";

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialog, int position);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemsSelected(ListDialogFragment dialog, List<Integer> checkedIndices);
    }

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    public static ListDialogFragment newInstance(@StringRes int title, String[] items, boolean showCancel) {
        // Passing null checks makes the single-choice form.
        return newMultiChoiceInstance(title, items, null, showCancel);
    }

    /**
     * @param checked the starting check of each item; null makes a single-choice list
     */
    public static ListDialogFragment newMultiChoiceInstance(@StringRes int title, String[] items, boolean[] checked,
                                                            boolean showCancel) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        // A null array is stored as null, and onCreateDialog reads that back to choose single
        // choice.
        args.putBooleanArray(ARG_CHECKED, checked);
        args.putBoolean(ARG_SHOW_CANCEL, showCancel);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] items = args.getStringArray(ARG_ITEMS);
        final boolean[] checked = args.getBooleanArray(ARG_CHECKED);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(args.getInt(ARG_TITLE));
        if (checked == null) {
            // Tapping a row reports its position and closes the list; this form has no OK button.
            builder.setItems(items, (dialog, which) -> {
                if (_listener != null) _listener.onListItemSelected(this, which);
            });
        } else {
            // Each toggle writes into the same checked array that the OK handler later scans, so
            // OK sees the current checks.
            builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                List<Integer> indices = new ArrayList<>();
                // Indices come out in ascending order: items {a,b,c}, starting checks
                // {true,false,false} and a tap on c give [0, 2].
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) indices.add(i);
                }
                if (_multiChoiceListener != null) _multiChoiceListener.onListItemsSelected(this, indices);
            });
        }
        if (args.getBoolean(ARG_SHOW_CANCEL)) {
            // With a null listener, Cancel just dismisses the dialog and reports to neither
            // listener.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }
}
