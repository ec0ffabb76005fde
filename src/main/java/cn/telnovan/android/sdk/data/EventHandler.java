package cn.telnovan.android.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.telnovan.android.sdk.TelnoVanSdkCallback;
import cn.telnovan.android.sdk.device.Logger;
import cn.telnovan.android.sdk.exception.NetworkException;
import cn.telnovan.android.sdk.exception.ServerException;
import cn.telnovan.android.sdk.net.DeviceUtils;
import cn.telnovan.android.sdk.net.UniqueIdClient;

/**
 * Turns the server's replies into the app's callback, and uploads the stored profile events.
 */
public final class EventHandler implements DataListener {

    private final EventRepository repository;
    private final UniqueIdClient client;
    private final TelnoVanSdkCallback callback;
    private boolean notified;

    public EventHandler(EventRepository repository, UniqueIdClient client, TelnoVanSdkCallback callback) {
        this.repository = repository;
        this.client = client;
        this.callback = callback;
    }

    /**
     * Handles the registration check's reply: a known device goes to the callback, an unknown
     * one gets its profile collected, which onInsert then uploads.
     */
    public void onRegistrationChecked(JSONObject reply) {
        try {
            String uniqueId = accept(reply);
            if (uniqueId == null) {
                repository.submit(new TraceInfo());
            }
        } catch (ServerException e) {
            callback.onError(e.getCode());
        }
    }

    /**
     * Uploads every stored event, the new one and any left by an earlier failed upload, and
     * deletes those the server accepted.
     */
    @Override
    public void onInsert(EventEntry entry) {
        List<String> accepted = new ArrayList<String>();
        try {
            for (EventEntry event : repository.loadSince(0)) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("data", DeviceUtils.base64Encode(DeviceUtils.gzipCompress(event.getData())));
                accept(client.post(true, params));
                accepted.add(event.getId());
            }
        } catch (ServerException e) {
            callback.onError(e.getCode());
        } catch (NetworkException e) {
            Logger.log("network layer error", e);
        }
        if (!accepted.isEmpty()) {
            repository.deleteEntriesAsync(accepted);
        }
    }

    /**
     * Reads a reply: a non-zero code throws ServerException; a unique id is handed to the
     * callback once and returned; null when the reply carries none.
     */
    private String accept(JSONObject reply) {
        try {
            int code = SqliteEventStore.getIntOrDefault(reply, "code");
            String desc = SqliteEventStore.getStringOrNull(reply, "desc");
            if (code != 0) {
                throw new ServerException(code, desc);
            }
            String uniqueId = SqliteEventStore.getStringOrNull(reply, "unique_id");
            if (uniqueId != null && !notified) {
                notified = true;
                callback.onSuccess(uniqueId, desc);
            }
            return uniqueId;
        } catch (JSONException e) {
            throw new ServerException(-1, e.getMessage());
        }
    }

    @Override
    public void onDelete(List<String> ids) {
    }

    @Override
    public void onUpdate(List<EventEntry> entries) {
    }
}
