package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play Services' Task: here a task is already done when it is handed out,
 * with a result or an exception. Listeners are called later on the main thread, as with the real one.
 */
public class Task<TResult> {

    private final TResult _result;
    private final Exception _exception;

    public Task(TResult result, Exception exception) {
        _result = result;
        _exception = exception;
    }

    public boolean isSuccessful() {
        return _exception == null;
    }

    public TResult getResult() {
        return _result;
    }

    public Exception getException() {
        return _exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
