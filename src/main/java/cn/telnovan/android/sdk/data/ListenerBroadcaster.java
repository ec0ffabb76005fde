/*
 * Fans each insert, delete and update callback out to every registered listener, in the order they
 * were added.
 */
package cn.telnovan.android.sdk.data;

import java.util.ArrayList;
import java.util.List;

final class ListenerBroadcaster implements DataListener {
    private final List<DataListener> listeners = new ArrayList<DataListener>();

    public final void addListener(DataListener listener) {
        // The list has no duplicate check and no synchronization, so a listener added twice is
        // notified twice.
        listeners.add(listener);
    }

    @Override public final void onInsert(EventEntry entry) {
        for (DataListener listener : listeners) {
            listener.onInsert(entry);
        }
    }

    @Override public final void onDelete(List<String> ids) {
        for (DataListener listener : listeners) {
            listener.onDelete(ids);
        }
    }

    @Override public final void onUpdate(List<EventEntry> entries) {
        for (DataListener listener : listeners) {
            listener.onUpdate(entries);
        }
    }
}
