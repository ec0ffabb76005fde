/*
 * Holds an id and a raw data string that callers can read but not change. It converts to
 * ContentValues under the identity and raw_data columns, and its equality and hashing use only the
 * id.
 */
package cn.telnovan.android.sdk.data;

import android.content.ContentValues;

public final class EventEntry {

    private String id;
    private String data;

    public EventEntry(String id, String data) {
        this.id = id;
        this.data = data;
    }

    public final String getId() {
        return id;
    }

    public final String getData() {
        return data;
    }

    private void setId(String id) {
        this.id = id;
    }

    private void setData(String data) {
        this.data = data;
    }

    @Override public final String toString() {
        return "EventEntry{" +
                "id='" + id + '\'' +
                ", data='" + data + '\'' +
                '}';
    }

    public final ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("identity", id);
        values.put("raw_data", data);

        return values;
    }

    @Override public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final EventEntry that = (EventEntry) o;

        // Two entries with the same id but different data compare equal, and so do two entries
        // whose ids are both null.
        return id == null ? that.id == null : id.equals(that.id);

    }

    @Override public final int hashCode() {
        // Matches equals: a null id hashes to 0, so entries equal by id always share a hash.
        return id != null ? id.hashCode() : 0;
    }
}
