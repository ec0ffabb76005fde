/*
 * Converts an object, such as InsertTask's TraceInfo, into an EventEntry.
 */
package cn.telnovan.android.sdk.data;

import java.io.IOException;

interface EntryParser {
    EventEntry parse(Object o) throws IOException;

}
