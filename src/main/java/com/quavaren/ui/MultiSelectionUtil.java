/*
 * Adds long-press multiple selection to a ListView by placing a Controller between the list and
 * its listeners. The Controller takes over the list's click and long-click listeners, keeping the
 * earlier click listener to forward taps while no action mode runs. A long press switches the list
 * to CHOICE_MODE_MULTIPLE and starts a support action mode with the Controller as its callback.
 * The Controller forwards the mode callbacks to the caller's listener and reports every check
 * change. Ending the mode clears the checks and sets CHOICE_MODE_NONE; saveInstanceState and
 * tryRestoreInstanceState carry the checked positions across recreation.
 */
package com.quavaren.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

/**
 * Multiple selection in a ListView through a support ActionMode: a long press starts the mode
 * with that row checked, taps then toggle rows, and the mode ends when no row is left checked.
 * Outside the mode, taps go to the item click listener the list had when the controller was
 * attached.
 */
public class MultiSelectionUtil {

    /**
     * The action mode callbacks plus a per-row notice, where checked is the row's state after the
     * change.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    /**
     * Set the list's own item click listener before calling this: the controller captures
     * whichever listener is set at this moment and replaces it.
     */
    public static Controller attachMultiSelectionController(ListView listView, AppCompatActivity activity,
                                                            MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    public static class Controller implements ActionMode.Callback, AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {

        /**
         * Bundle key for the checked positions, written only when the mode was active at save
         * time.
         */
        private static final String STATE_CHECKED = "com.quavaren.ui.MultiSelectionUtil.CHECKED";

        private final ListView _listView;
        private final AppCompatActivity _activity;
        private final MultiChoiceModeListener _listener;
        /**
         * May be null, in which case taps outside the mode do nothing.
         */
        private final AdapterView.OnItemClickListener _itemClickListener;
        /**
         * Non-null exactly while the mode runs; onDestroyActionMode sets it back to null.
         */
        private ActionMode _actionMode;

        private Controller(ListView listView, AppCompatActivity activity, MultiChoiceModeListener listener) {
            _listView = listView;
            _activity = activity;
            _listener = listener;
            _itemClickListener = listView.getOnItemClickListener();
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }

        /**
         * Starts the mode again with the rows checked when saveInstanceState ran; does nothing if
         * the mode was not active then.
         */
        public void tryRestoreInstanceState(Bundle savedInstanceState) {
            int[] positions = savedInstanceState == null ? null : savedInstanceState.getIntArray(STATE_CHECKED);
            // With no saved array nothing starts; if the activity returns no mode, the saved
            // positions are dropped.
            if (positions == null || !startActionMode()) return;
            for (int position : positions) {
                setChecked(position);
            }
        }

        public void saveInstanceState(Bundle outState) {
            if (_actionMode == null) return;
            SparseBooleanArray checked = _listView.getCheckedItemPositions();
            // Sized by the checked count because the sparse array can also hold false entries,
            // which the loop skips; for 2→true, 5→false, 7→true the count is 2 and the result is
            // [2, 7].
            int[] positions = new int[_listView.getCheckedItemCount()];
            for (int i = 0, n = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) positions[n++] = checked.keyAt(i);
            }
            outState.putIntArray(STATE_CHECKED, positions);
        }

        public void finish() {
            if (_actionMode != null) _actionMode.finish();
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long press unconsumed when a mode already runs or could
            // not be started.
            if (_actionMode != null || !startActionMode()) return false;
            setChecked(position);
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (_actionMode == null) {
                if (_itemClickListener != null) _itemClickListener.onItemClick(parent, view, position, id);
                return;
            }
            // In CHOICE_MODE_MULTIPLE the list has already toggled the row before this call.
            _listener.onItemCheckedStateChanged(_actionMode, position, id, _listView.isItemChecked(position));
            // Unchecking the last row ends the mode, and onDestroyActionMode then resets the
            // choice mode.
            if (_listView.getCheckedItemCount() == 0) _actionMode.finish();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return _listener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return _listener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return _listener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            _actionMode = null;
            // Cleared before leaving CHOICE_MODE_MULTIPLE so no checked positions carry over into
            // the next mode.
            _listView.clearChoices();
            _listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            // Otherwise rows would keep their activated look once the list stops tracking choices.
            for (int i = 0; i < _listView.getChildCount(); i++) {
                _listView.getChildAt(i).setActivated(false);
            }
            _listener.onDestroyActionMode(mode);
        }

        private boolean startActionMode() {
            // Set before the mode starts so the setItemChecked calls that follow take effect; it
            // is undone if the activity returns no mode.
            _listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            _actionMode = _activity.startSupportActionMode(this);
            if (_actionMode == null) _listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            return _actionMode != null;
        }

        private void setChecked(int position) {
            _listView.setItemChecked(position, true);
            // A check made in code does not pass through onItemClick, so the listener is told
            // here, with the id taken from the adapter.
            _listener.onItemCheckedStateChanged(_actionMode, position, _listView.getItemIdAtPosition(position), true);
        }
    }
}
