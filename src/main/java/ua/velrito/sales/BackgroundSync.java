/*
 * Runs the outbox upload as a WorkManager worker: now() enqueues a single unique job and
 * schedule() a unique 15-minute periodic one, both gated on any connected network and retried with
 * linear 30-second backoff. doWork() checks for a device key and a session, holds the store's
 * background marker around work(), and turns any exception into a retry. work() flushes the outbox
 * up to six times and prunes it. Then, on an unmetered network, it runs device sync and prefetch,
 * and it posts a summary notification when the app is not in the foreground. The static foreground
 * flag is shared by callers and the worker: it delays now() and suppresses the summary.
 */
package ua.velrito.sales;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Передача черги у фоні через WorkManager.
 *
 * Два режими:
 *   • now()      — одноразово, щойно є мережа;
 *   • schedule() — періодично (мінімум 15 хв — обмеження Android) як страховка.
 *
 * Після передачі, на немірній мережі, — синхронізація реєстрів і
 * передзавантаження даних.
 */
public class BackgroundSync extends Worker {

    /**
     * Separate unique-work names, so REPLACE on the one-time job never cancels the periodic cycle.
     */
    private static final String NOW   = "velrito-sync-now";
    private static final String PERIODIC = "velrito-sync";

    /**
     * Notification channel id; it shares its text with PERIODIC, but channel ids and unique work
     * names are separate namespaces.
     */
    private static final String CHANNEL = "velrito-sync";

    /** Надіслані типи → підпис у зведенні. */
    private static final Map<String, String> LABELS = Map.of(
            "order",   "замовлень",
            "payment", "оплат",
            "return",  "повернень",
            "visit",    "звітів про візити",
            "task",     "завдань",
            "support",  "звернень",
            "feedback", "відгуків",
            "note",     "нотаток",
            "review",   "перевірок",
            "target",   "цілей"
    );

    /** true, поки застосунок на екрані. */
    static volatile boolean foreground;

    public BackgroundSync(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    /** Умова запуску: будь-яка мережа. */
    private static Constraints network() {
        // CONNECTED accepts metered networks too, so uploads go out on mobile data; only the later
        // sync and prefetch step demands an unmetered network.
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /** Страховка: періодичний запуск, UPDATE оновлює вже поставлений цикл.
     *  Мінімальна межа Android — 15 хв: швидше тут нікуди. */
    public static void schedule(Context ctx) {
        // With LINEAR backoff each retry waits 30 s times the attempt count: about 30, 60, then 90
        // s after successive Result.retry() returns.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                BackgroundSync.class,
                15, TimeUnit.MINUTES)
                .setConstraints(network())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build();
        // UPDATE changes the already enqueued periodic job instead of adding a second one, so
        // repeated schedule() calls keep a single cycle.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /** Негайний разовий запуск (без мережі WorkManager сам її дочекається).
     *  Коли застосунок відкритий — із затримкою 20 с. */
    public static void now(Context ctx) {
        // foreground is read once when the request is built; if the app leaves the screen during
        // the delay, the job still waits the full 20 s.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                BackgroundSync.class)
                .setConstraints(network())
                .setInitialDelay(foreground ? 20 : 0, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build();
        // REPLACE cancels any unfinished run under this name, so several now() calls inside the
        // delay restart the 20 s wait rather than stacking runs.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
                NOW, ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            ApiProxy.init(ctx);
            DeviceStore store = DeviceStore.get(ctx);
            if (!store.hasDeviceKey() || !ApiProxy.get().hasSession()) {
                // Телефон не зареєстровано / немає сесії — слати нічого.
                Log.i("VelritoSync", "skip: deviceKey=" + store.hasDeviceKey()
                        + " session=" + ApiProxy.get().hasSession());
                // Success rather than retry ends this attempt with no backoff; a later now() or
                // the periodic cycle tries again.
                return Result.success();
            }
            // Маркер фонової роботи тримається, поки йде передача.
            store.acquireBackground();
            try {
                return work(ctx, store);
            } finally {
                // Runs on normal return and when work() throws; in the second case the exception
                // still reaches the outer catch and becomes a retry.
                store.releaseBackground(SessionGate.get(ctx).isOpen());
            }
        } catch (Exception e) {
            Log.w("VelritoSync", "background sync failed", e);
            // Any exception, including one from init or the store lookup, becomes a retry under
            // the 30 s linear backoff.
            return Result.retry();
        }
    }

    private Result work(Context ctx, DeviceStore store) throws Exception {
        Outbox outbox = new Outbox(store.db());
        Outbox.FlushResult r = outbox.flush();
        // pending == -1 is the busy signal from flush(); the run is retried instead of being
        // counted as done.
        if (r.pending == -1) {
            // Відправка вже йде в іншому місці — повторимо пізніше.
            Log.i("VelritoSync", "busy: sending runs elsewhere, retry soon");
            return Result.retry();
        }
        // До 5 додаткових проходів, поки сервер приймає і черга не порожня.
        for (int i = 0; i < 5 && r.accepted > 0 && r.pending > 0
                && !r.offline && !r.needsLogin && !r.waiting; i++) {
            // Together with the first flush this allows six flushes at most. Counts are summed
            // across passes, while pending and the flags are overwritten by the latest pass.
            // Example: passes accepting 10, 10, 0 give accepted 20, and the loop stops on the
            // third pass.
            Outbox.FlushResult more = outbox.flush();
            // On busy nothing from this pass is merged, so r keeps the previous pass's state.
            if (more.pending == -1) break;  // хтось інший тим часом розбирає
            r.accepted += more.accepted;
            r.termsChanged += more.termsChanged;
            more.acceptedByKind.forEach(
                    (k, v) -> r.acceptedByKind.merge(k, v, Integer::sum));
            r.pending = more.pending;
            r.offline = more.offline;
            r.needsLogin = more.needsLogin;
            r.waiting = more.waiting;
            if (more.accepted == 0) break;  // сервер більше нічого не прийняв
        }
        Log.i("VelritoSync", "flush accepted=" + r.accepted
                + " pending=" + r.pending + " offline=" + r.offline
                + " needsLogin=" + r.needsLogin);
        // Pruned after all flush passes, whatever their outcome.
        outbox.prune();
        // Реєстри й передзавантаження — лише з немірною мережею і живим входом.
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager, no active network or a metered one all skip device sync and
        // prefetch.
        boolean reachable = cm != null && cm.getActiveNetwork() != null
                && !cm.isActiveNetworkMetered();
        if (!r.needsLogin && reachable) {
            try {
                // A sync failure is swallowed so that prefetch, the summary and the retry decision
                // still happen.
                new DeviceSync(store.db()).sync();
            } catch (Exception ignore) {
            }
            try {
                DevicePrefetch.Result pf = new DevicePrefetch(ctx, store.db())
                        .run(true, true, false, null);
                Log.i("VelritoSync", "prefetch photos=" + pf.photosDownloaded
                        + " failed=" + (pf.photosFailed + pf.historyFailed));
            } catch (Exception e) {
                // Prefetch errors are only logged and never change the returned Result.
                Log.w("VelritoSync", "prefetch", e);
            }
        }
        // Зведення — лише коли застосунок не на екрані.
        if (!foreground && r.accepted > 0) {
            // Uses the totals summed over all passes.
            notifySent(ctx, r.acceptedByKind, r.termsChanged);
        }
        // Повтор, якщо черга лишилась через офлайн чи очікування;
        // при needsLogin чекаємо на вхід.
        boolean retry = r.pending > 0 && !r.needsLogin && (r.offline || r.waiting);
        // Example: pending 3 with offline set retries; pending 3 with needsLogin set succeeds and
        // waits for sign-in; pending 0 always succeeds.
        return retry ? Result.retry() : Result.success();
    }

    /** Тихе сповіщення-зведення з кількістю переданого за типами. */
    private static void notifySent(Context ctx, Map<String, Integer> byKind,
                                   int termsChanged) {
        // Labels are joined in byKind's iteration order, e.g. order 2 and payment 1 give
        // "замовлень: 2, оплат: 1"; kinds missing from LABELS are dropped.
        StringBuilder what = new StringBuilder();
        for (Map.Entry<String, Integer> e : byKind.entrySet()) {
            String label = LABELS.get(e.getKey());
            if (label == null) continue;      // невідомі типи не показуємо
            if (what.length() > 0) what.append(", ");
            what.append(label).append(": ").append(e.getValue());
        }
        // Якщо умови замовлень змінились — інший заголовок і текст.
        StringBuilder body = new StringBuilder();
        String title = "Передано на сервер";
        if (what.length() > 0) body.append("Передано ").append(what);
        if (termsChanged > 0) {
            title = "Умови змінилися";
            // The body is rebuilt from scratch with the sent list after it, so this summary shows
            // even when every accepted kind is unlabelled.
            body = new StringBuilder("Замовлень: ").append(termsChanged)
                    .append(" — відкрийте застосунок і узгодьте нову версію.");
            if (what.length() > 0) body.append(" Передано ").append(what).append('.');
        }
        // Порожнє зведення не показуємо.
        if (body.length() == 0) return;

        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant; without it the
        // summary is silently dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(
                        android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;

        NotificationManager nm = ctx.getSystemService(
                NotificationManager.class);
        // Created only if absent, with low importance so the summary makes no sound.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch =
                    new NotificationChannel(CHANNEL,
                            "Передача даних",
                            NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        // CLEAR_TOP clears activities above an existing MainActivity, and FLAG_IMMUTABLE keeps the
        // intent unmodifiable by the receiver.
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_v)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true);
        try {
            // The fixed id 1001 makes each new summary replace the previous one; a
            // SecurityException is ignored so the worker still returns its result.
            NotificationManagerCompat.from(ctx).notify(1001, nb.build());
        } catch (SecurityException ignored) {
        }
    }
}
