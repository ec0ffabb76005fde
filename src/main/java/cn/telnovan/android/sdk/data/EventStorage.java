/*
 * Persistence contract for event entries: insert, update, query by time, delete by id list, latest
 * stored time and count.
 */
package cn.telnovan.android.sdk.data;

import java.util.List;

interface EventStorage {
    /**
     * 添加事件
     *
     */
    long insert(EventEntry entry);

    int update(EventEntry entry);

    /**
     * 从指定时间查询记录
     */
    List<EventEntry> queryEntriesSince(long time);

    void deleteEntries(List<String> ids);

    long getLatestTime();

    int count();
}
