/*
 * Runs the storage path end to end: EventRepository.submit builds an entry and stores it in
 * SqliteEventStore, and the broadcaster's onInsert tells the test when each write is done. The
 * test then checks reading by time, counting and updating on the store, and deleting by id through
 * the repository's executor. Since the delete runs off the test thread, a helper thread polls the
 * store and opens a latch the test waits on.
 */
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
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import cn.telnovan.android.sdk.OptionBuilder;
import cn.telnovan.android.sdk.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    @Test
    public void submittedEventsAreStoredLoadedUpdatedAndDeletedById() throws Exception {
        Application app = TestDevice.prepare("a1b2c3d4e5f60718");
        // Released once per onInsert, so the test waits for each submit on its own.
        final Semaphore inserted = new Semaphore(0);
        final CountDownLatch deleted = new CountDownLatch(1);
        ListenerBroadcaster broadcaster = new ListenerBroadcaster();
        broadcaster.addListener(new DataListener() {
            @Override public void onInsert(EventEntry entry) { inserted.release(); }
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
            assertTrue(inserted.tryAcquire(30, TimeUnit.SECONDS));
            // Keeps the two events at different stored times, which loadLatest and the ordering
            // checked below rely on.
            Thread.sleep(2);
        }

        List<EventEntry> all = repository.loadSince(0);
        assertEquals(2, all.size());
        // Newest comes first: pay was submitted last and sits at index 0.
        assertTrue(all.get(0).getData().contains("\"scene\":\"pay\""));
        // only the event stored last is at the latest time
        assertEquals(all.subList(0, 1), repository.loadLatest());
        // counting and updating keep the rows
        assertEquals(2, store.count());
        String signup = all.get(1).getData().replace("\"scene\":\"login\"", "\"scene\":\"signup\"");
        // update returns the number of rows changed, here one for the matching id.
        assertEquals(1, store.update(new EventEntry(all.get(1).getId(), signup)));
        assertEquals(signup, repository.loadSince(0).get(1).getData());

        List<String> ids = new ArrayList<String>();
        ids.add(all.get(0).getId());
        repository.deleteEntriesAsync(ids);
        repository.deleteEntriesAsync(new ArrayList<String>());
        // the repository's executor runs tasks in order: once a later task ran, the delete did
        new Thread(() -> {
            while (store.count() != 1) Thread.yield();
            // Counting down only once a single row is left lets the test thread wait with a
            // timeout instead of polling itself.
            deleted.countDown();
        }).start();
        assertTrue(deleted.await(30, TimeUnit.SECONDS));
        // Only the pay entry's id was deleted, so the login entry is the one left.
        assertEquals(Arrays.asList(all.get(1)), repository.loadSince(0));
    }
}
