package com.quavaren.relevantradio.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader with the whole loader life cycle: it loads when started, keeps its result and
 * hands it again to a new client, and drops it when reset.
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        _data = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (_data != null) {
            deliverResult(_data);
        }
        if (_data == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        _data = null;
    }
}
