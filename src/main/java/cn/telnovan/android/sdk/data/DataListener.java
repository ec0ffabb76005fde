/*
 * Callbacks for inserted, deleted and updated event entries.
 */
package cn.telnovan.android.sdk.data;

import java.util.List;

interface DataListener {
    void onInsert(EventEntry entry);
    void onDelete(List<String> ids);
    void onUpdate(List<EventEntry> entries);

}
