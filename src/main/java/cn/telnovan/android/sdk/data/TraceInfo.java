/*
 * Holds the input for EventBuilder: an optional trace id and a Properties object whose entries
 * become extra event fields. Both start null.
 */
package cn.telnovan.android.sdk.data;

import java.util.Properties;

final class TraceInfo {
    private String traceId = null;
    private Properties properties;

    public final void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public final Properties getProperties() {
        return properties;
    }

    public final void setProperties(Properties properties) {
        this.properties = properties;
    }

    public final String getTraceId() {
        return traceId;
    }
}
