/*
 * Turns a TraceInfo into an EventEntry for storage. The trace id, the device fields from
 * DeviceInfoProvider and the trace's Properties are merged into one JSON object. The entry id is
 * the trace id joined to the build time. Keys are written in that order into one map, so a
 * property with the same key as a device field replaces it, and either replaces trace_id.
 */
package cn.telnovan.android.sdk.data;

import android.text.TextUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import cn.telnovan.android.sdk.sign.Signer;

@SuppressWarnings("ALL")
final class EventBuilder implements EntryParser {
    private Signer signer;
    private final DeviceInfoProvider deviceInfoProvider;

    EventBuilder(DeviceInfoProvider deviceInfoProvider) {
        this.deviceInfoProvider = deviceInfoProvider;
    }

    /**
     * Empty or null device values are dropped, but properties are copied as they are. For example,
     * traceId "t1" built at millis 1700000000000 gets the id "t1@1700000000000"; a null traceId
     * gives "null@..." and no trace_id key.
     */
    private EventEntry buildEvent(TraceInfo traceInfo) {

        Map<String, Object> eventRawData = new HashMap<>();

        if (!TextUtils.isEmpty(traceInfo.getTraceId())) {
            eventRawData.put("trace_id", traceInfo.getTraceId());
        }

        Map<String, Object> infoData = deviceInfoProvider.collect();
        for (Map.Entry<String, Object> entry : infoData.entrySet()) {
            Object value = entry.getValue();
            if (value != null && !TextUtils.isEmpty(String.valueOf(value))) {
                eventRawData.put(entry.getKey(), value);
            }
        }

        Properties properties = traceInfo.getProperties();
        if (properties != null) {
            for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                eventRawData.put(key, properties.getProperty(key));
            }
        }

        String rawData = new JSONObject(eventRawData).toString();
        return new EventEntry(traceInfo.getTraceId() + "@" + System.currentTimeMillis(), rawData);
    }

    @Override
    public EventEntry parse(Object src) {
        // Any src that is not a TraceInfo fails here with a ClassCastException.
        return buildEvent((TraceInfo) src);
    }
}
