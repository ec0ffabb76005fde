package cn.telnovan.android.sdk.data;

import android.content.Context;

import java.util.concurrent.Executors;

import cn.telnovan.android.sdk.TelnoVanOption;
import cn.telnovan.android.sdk.TelnoVanSdkCallback;
import cn.telnovan.android.sdk.net.DeviceInfo;
import cn.telnovan.android.sdk.net.UniqueIdClient;

/**
 * Joins the SDK's parts: the event store and repository, the API client and the handler that
 * answers the app's callback.
 */
public final class TelnoVanTracker {

    private final Context context;
    private final TelnoVanOption option;
    private final TelnoVanSdkCallback callback;

    public TelnoVanTracker(Context context, TelnoVanOption option, TelnoVanSdkCallback callback) {
        this.context = context;
        this.option = option;
        this.callback = callback;
    }

    /**
     * Checks the device with the server off the caller's thread; the result reaches the callback.
     */
    public void start() {
        ListenerBroadcaster broadcaster = new ListenerBroadcaster();
        EventRepository repository = new EventRepository(new SqliteEventStore(context),
                new EventBuilder(new DeviceInfoCollector(context, option)), broadcaster);
        UniqueIdClient client = new UniqueIdClient(context, option);
        EventHandler handler = new EventHandler(repository, client, callback);
        broadcaster.addListener(handler);
        new DeviceInfo(Executors.newSingleThreadExecutor(), client, handler).start();
    }
}
