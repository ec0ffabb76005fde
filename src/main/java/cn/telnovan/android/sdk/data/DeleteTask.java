/*
 * Runnable that hands its id list to EventStorage.deleteEntries when run, so deletion happens on
 * whichever executor thread runs it.
 */
package cn.telnovan.android.sdk.data;

import java.util.List;

final class DeleteTask implements Runnable {
    private final EventStorage storage;
    private final List<String> ids;

    DeleteTask(final EventStorage storage, final List<String> ids) {
        this.storage = storage;
        this.ids = ids;
    }

    @Override public final void run() {
        storage.deleteEntries(ids);
    }
}
