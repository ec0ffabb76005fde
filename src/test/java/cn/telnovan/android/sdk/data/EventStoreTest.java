package cn.telnovan.android.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.telnovan.android.sdk.OptionBuilder;
import cn.telnovan.android.sdk.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    @Test
    public void submittedEventsAreStoredLoadedAndDeletedById() throws Exception {
        Application app = TestDevice.prepare("a1b2c3d4e5f60718");
        final CountDownLatch inserted = new CountDownLatch(2);
        final CountDownLatch deleted = new CountDownLatch(1);
        ListenerBroadcaster broadcaster = new ListenerBroadcaster();
        broadcaster.addListener(new DataListener() {
            @Override public void onInsert(EventEntry entry) { inserted.countDown(); }
            @Override public void onDelete(List<String> ids) { }
            @Override public void onUpdate(List<EventEntry> entries) { }
        });
        SqliteEventStore store = new SqliteEventStore(app);
        EventRepository repository = new EventRepository(store,
                new EventBuilder(new DeviceInfoCollector(app, OptionBuilder.newBuilder("app-1").build())), broadcaster);

        for (String scene : Arrays.asList("login", "pay")) {
            TraceInfo traceInfo = new TraceInfo();
            Properties properties = new Properties();
            properties.setProperty("scene", scene);
            traceInfo.setProperties(properties);
            repository.submit(traceInfo);
            Thread.sleep(2);
        }
        assertTrue(inserted.await(30, TimeUnit.SECONDS));

        List<EventEntry> latest = repository.loadLatest();
        assertEquals(2, latest.size());
        assertTrue(latest.get(0).getData().contains("\"scene\":\"pay\""));
        // the store's latest time is its row count: loadSince caps at it, newest first
        assertEquals(latest, repository.loadSince(System.currentTimeMillis()));
        assertEquals(latest.subList(0, 1), repository.loadSince(1));

        List<String> ids = new ArrayList<String>();
        ids.add(latest.get(0).getId());
        repository.deleteEntriesAsync(ids);
        repository.deleteEntriesAsync(new ArrayList<String>());
        // the repository's executor runs tasks in order: once a later task ran, the delete did
        new Thread(() -> {
            while (store.getLatestTime() != 1) Thread.yield();
            deleted.countDown();
        }).start();
        assertTrue(deleted.await(30, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(latest.get(1)), repository.loadLatest());
    }
}
