package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play Services' task listener, called on the main thread once a task is done.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
