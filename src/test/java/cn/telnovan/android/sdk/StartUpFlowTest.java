/*
 * Runs the SDK's start-up end to end under Robolectric against a stub API server started as a
 * separate Java process. Every line the stub prints is collected, serving first as a readiness
 * signal and then as a record of requests that the tests search for uploaded profiles. Each test
 * prepares a device with its own android id, starts the SDK with a callback that releases a latch,
 * and waits on that latch before checking the reply, the stub's log and the local event store.
 */
package cn.telnovan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.telnovan.android.sdk.data.EventEntry;
import cn.telnovan.android.sdk.data.SqliteEventStore;

/**
 * The start-up flow against stubs/ApiServer.java, started the README's way on the port that
 * telnovan.api.host names.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpFlowTest {

    /**
     * Shared by all tests; started once in startStub and destroyed in stopStub.
     */
    private static Process stub;
    /**
     * Appended to by the pump thread while tests read it; lines accumulate across tests and are
     * never cleared.
     */
    private static final List<String> stubLines = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startStub() throws Exception {
        // Only the port of the telnovan.api.host URI is used; it is passed to the stub as its
        // single argument.
        int port = URI.create(System.getProperty("telnovan.api.host")).getPort();
        // Runs the stub as a single-file source program with the current JVM's java binary; stderr
        // is merged so its errors also land in stubLines.
        stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/ApiServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Released once the stub prints a line starting with "listening on".
        final CountDownLatch listening = new CountDownLatch(1);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        // Keeps reading until the stub's output ends, so every later request line is captured too.
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    stubLines.add(line);
                    if (line.startsWith("listening on")) listening.countDown();
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so this reader can't keep the JVM alive after the tests finish.
        pump.setDaemon(true);
        pump.start();
        // Fails after 60 seconds without the ready line, showing whatever the stub printed so far.
        assertTrue("the stub did not start: " + stubLines, listening.await(60, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    /**
     * Records whichever callback the SDK makes; onSuccess and onError both release the latch, and
     * the fields are volatile because the SDK writes them on another thread.
     */
    private static final class Answer implements TelnoVanSdkCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String uniqueId;
        volatile Integer code;

        @Override public void onSuccess(String uniqueId, String desc) {
            this.uniqueId = uniqueId;
            done.countDown();
        }

        @Override public void onError(int code) {
            this.code = code;
            done.countDown();
        }

        /**
         * Waits up to 60 seconds for either callback and returns itself so the call can be
         * chained.
         */
        Answer await() throws InterruptedException {
            assertTrue("no callback; stub said " + stubLines, done.await(60, TimeUnit.SECONDS));
            return this;
        }
    }

    private static Answer start(Application app, String appUniqueId, String channel) throws InterruptedException {
        Answer answer = new Answer();
        TelnoVanSdk.initWithCallback(app, OptionBuilder.newBuilder(appUniqueId).channel(channel).build(), answer);
        return answer.await();
    }

    /**
     * Counts stub lines logging a profile for this app unique id that contain the JSON fragment,
     * so 1 means exactly one upload carried that value.
     */
    private static long profilesFor(String appUniqueId, String fragment) {
        return stubLines.stream().filter(line -> line.startsWith("profile " + appUniqueId + " ") && line.contains(fragment)).count();
    }

    /**
     * Uploaded rows are deleted asynchronously, so this polls every 100 ms, up to 300 times (about
     * 30 seconds), before asserting the store is empty.
     */
    private static void assertStoreEmpties(Application app) throws InterruptedException {
        SqliteEventStore store = new SqliteEventStore(app);
        for (int i = 0; i < 300 && store.count() > 0; i++) Thread.sleep(100);
        assertEquals(0, store.count());
    }

    @Test
    public void initGetsTheStubsIdAndASecondStartGetsTheSameIdThroughTheCheck() throws Exception {
        Application app = TestDevice.prepare("e2e0000000000001");

        Answer first = start(app, "app-e2e", "store");

        assertNotNull(first.uniqueId);
        assertNull(first.code);
        assertStoreEmpties(app);
        // The first start finds the device unknown, so exactly one profile with this android id is
        // uploaded.
        assertEquals(1, profilesFor("app-e2e", "\"android_id\":\"e2e0000000000001\""));
        assertEquals(1, profilesFor("app-e2e", "\"app_channel\":\"store\""));

        // The device is now known, so the registration check alone should return the id.
        Answer second = start(app, "app-e2e", "store");

        assertEquals(first.uniqueId, second.uniqueId);
        // Still 1: the second start uploaded no new profile for this android id.
        assertEquals(1, profilesFor("app-e2e", "\"android_id\":\"e2e0000000000001\""));
    }

    @Test
    public void anEmptyUniqueIdEndsInTheStubsErrorCode() throws Exception {
        Application app = TestDevice.prepare("e2e0000000000002");

        Answer answer = start(app, "", "store");

        // The stub's error code 1 arrives through onError, with no id set.
        assertEquals(Integer.valueOf(1), answer.code);
        assertNull(answer.uniqueId);
    }

    @Test
    public void aNullContextOrOptionDoesNothing() throws Exception {
        Application app = TestDevice.prepare("e2e0000000000003");
        // Snapshot of the stub's line count, used to show that neither call reached the server.
        int requests = stubLines.size();
        Answer answer = new Answer();

        TelnoVanSdk.initWithCallback(null, OptionBuilder.newBuilder("app-null").build(), answer);
        TelnoVanSdk.initWithCallback(app, null, answer);

        // Neither call may produce a callback within 2 seconds.
        assertFalse(answer.done.await(2, TimeUnit.SECONDS));
        assertEquals(requests, stubLines.size());
    }

    @Test
    public void anEventLeftByAFailedUploadIsSentWithTheNextStartsAndDeleted() throws Exception {
        Application app = TestDevice.prepare("e2e0000000000004");
        // Stands in for an event left behind by an earlier failed upload; its own channel value
        // lets its upload be told apart from the new one.
        new SqliteEventStore(app).insert(new EventEntry("null@1",
                "{\"android_id\":\"e2e0000000000004\",\"app_channel\":\"earlier\"}"));

        Answer answer = start(app, "app-left", "store");

        assertNotNull(answer.uniqueId);
        assertStoreEmpties(app);
        // The leftover and the new profile are each uploaded exactly once during this start.
        assertEquals(1, profilesFor("app-left", "\"app_channel\":\"earlier\""));
        assertEquals(1, profilesFor("app-left", "\"app_channel\":\"store\""));
    }
}
