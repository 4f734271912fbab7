package ua.velrito.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.velrito.sales.Calls.login;
import static ua.velrito.sales.Calls.ok;
import static ua.velrito.sales.Calls.options;
import static ua.velrito.sales.DataTest.enqueue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ua.velrito.sales.host.Host;

/** Background transfer through WorkManager, and the branches of its run. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private static List<Notification> notifications(Host host) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static ListenableWorker.Result run(Host host) {
        return TestWorkerBuilder.from(host.app, BackgroundSync.class, Executors.newSingleThreadExecutor())
            .build().doWork();
    }

    @Test
    public void workManagerSendsTheQueueAndNotifiesInTheBackground() throws Exception {
        Host host = Host.launch();
        login(host);
        ok(host, "VelritoStore", "syncDevice");
        assertTrue(ok(host, "VelritoStore", "queue", "operationId", "op-order-0001", "kind", "order",
            "path", "/api/orders", "body", new JSONObject("{\"customerId\":\"c2\","
                + "\"lines\":[{\"productId\":\"pr3\",\"qty\":1,\"price\":100}]}")).getBoolean("added"));
        WorkInfo now = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("velrito-sync-now").get().get(0);
        assertEquals(20_000, now.getInitialDelayMillis());
        enqueue(host, "op-visit-0002", "visit", "POST", "/api/visits", options("customerId", "c2"));
        host.stop();
        host.grant(Manifest.permission.POST_NOTIFICATIONS);

        JSONObject ran = host.worker();
        assertEquals("SUCCEEDED", ran.getJSONObject("velrito-sync-now").getString("state"));
        assertEquals(0, ok(host, "VelritoStore", "status").getInt("outboxPending"));
        Notification summary = notifications(host).get(0);
        assertEquals("Умови змінилися", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
            .contains("звітів про візити: 1"));
        assertEquals("1", ok(host, "VelritoStore", "status").getString("syncVersion"));

        host.network("wifi");
        enqueue(host, "op-visit-0003", "visit", "POST", "/api/visits", options("customerId", "c1"));
        host.worker();
        JSONObject status = ok(host, "VelritoStore", "status");
        assertEquals("4", status.getString("syncVersion"));
        assertEquals(3, status.getJSONObject("prefetch").getInt("photos"));
        assertEquals("Передано на сервер", notifications(host).get(0).extras
            .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void noKeySendsNothing() throws Exception {
        Host host = Host.launch();
        assertEquals(ListenableWorker.Result.success(), run(host));
    }

    @Test
    public void inTheForegroundOrWithoutPermissionNoSummary() throws Exception {
        Host host = Host.launch();
        login(host);
        enqueue(host, "op-visit-0001", "visit", "POST", "/api/visits", options("customerId", "c2"));
        host.grant(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(ListenableWorker.Result.success(), run(host));
        host.stop();
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        enqueue(host, "op-visit-0002", "visit", "POST", "/api/visits", options("customerId", "c2"));
        assertEquals(ListenableWorker.Result.success(), run(host));
        assertTrue(notifications(host).isEmpty());
    }

    @Test
    public void offlineOrBusyRetriesAndKeepsTheQueue() throws Exception {
        Host host = Host.launch();
        login(host);
        enqueue(host, "op-visit-0001", "visit", "POST", "/api/visits", options("customerId", "c2"));
        Calls.serverDown(() -> {
            assertEquals(ListenableWorker.Result.retry(), run(host));
        });
        assertEquals(1, ok(host, "VelritoStore", "status").getInt("outboxPending"));
        assertTrue(DeviceStore.get(host.app).isOpen());

        ReentrantLock sending = ReflectionHelpers.getStaticField(Outbox.class, "SENDING");
        CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            sending.lock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
            } finally {
                sending.unlock();
            }
        });
        holder.start();
        held.await();
        try {
            assertEquals(ListenableWorker.Result.retry(), run(host));
        } finally {
            done.countDown();
            holder.join();
        }
    }

    @Test
    public void extraPassesRunWhileTheServerKeepsAccepting() throws Exception {
        Host host = Host.launch();
        login(host);
        enqueue(host, "op-visit-0001", "visit", "POST", "/api/visits", options("customerId", "c2"));
        enqueue(host, "op-after-0002", "note", "POST", "/api/notes", options("text", "x"),
            "dependsOn", "op-file-0003");
        enqueue(host, "op-file-0003", "photo", "POST", "/api/files", options("n", 1), "lane", "files");
        assertEquals(ListenableWorker.Result.success(), run(host));
        assertEquals(0, ok(host, "VelritoStore", "status").getInt("outboxPending"));
    }
}
