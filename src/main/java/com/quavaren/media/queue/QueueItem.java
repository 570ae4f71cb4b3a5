package com.quavaren.media.queue;

/**
 * One item of the PlayQueue. An item with a file URI plays that file; the others stream their
 * media link.
 */
public abstract class QueueItem {

    public abstract String getMediaLink();

    public abstract String getImageLink();

    public abstract String getName();

    public abstract String getFileUri();
}
