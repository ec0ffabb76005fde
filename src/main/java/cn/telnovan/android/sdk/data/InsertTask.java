package cn.telnovan.android.sdk.data;

import java.io.IOException;

import cn.telnovan.android.sdk.device.Logger;

final class InsertTask implements Runnable {
    private final TraceInfo event;
    private final EventStorage storage;
    private final EntryParser parser;
    private final DataListener listener;

    InsertTask(final TraceInfo event, final EventStorage storage,
                     final EntryParser parser, final DataListener listener) {
        this.event = event;
        this.storage = storage;
        this.parser = parser;
        this.listener = listener;
    }

    /**
     * The listener is told only after the insert succeeds; only IOException is caught, so other
     * exceptions leave this task without notifying.
     */
    @Override
    public final void run() {
        try {
            final EventEntry entry = parser.parse(event);

            final long rowId = storage.insert(entry);

            if (rowId != -1 && listener != null) {
                listener.onInsert(entry);
            }
        } catch (IOException e) {
            Logger.error(e);
        }
    }
}
