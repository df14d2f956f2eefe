/*
 * Keeps the installed app current by fetching release metadata over HTTPS, downloading the release
 * APK into the cache directory, checking its size, hash, package identity, version and signers,
 * and installing it through a PackageInstaller session. Network, download and install work runs on
 * one single-thread executor; the RUNNING flag makes a concurrent check or background resume
 * return early instead of queueing. Results come back to the main thread through onUi and reach
 * the resumed instance, if any, through the weak foreground reference. State that must survive
 * process death lives in one SharedPreferences file: pending and available releases, prompt and
 * check times, and the install session id, token and status, whose updates are serialized by
 * INSTALL_STATE_LOCK.
 */
package com.oblavo.liveui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Each instance is bound to one activity and owns its dialogs; resume and pause must follow that
 * activity's lifecycle so static callbacks only show UI while it is resumed.
 */
final class AppUpdater {
    /**
     * The preferences file name and the notification channel id share a value, but they live in
     * separate namespaces and do not interact.
     */
    static final String PREFS = "ulemi_updates";
    static final String CHANNEL = "ulemi_updates";
    /**
     * Job ids share one namespace per app, so the periodic check and the one-off install job need
     * distinct values; NOTICE reuses the number only as a notification id and request code.
     */
    static final int JOB = 1283;
    static final int NOTICE = 1283;
    static final int INSTALL_JOB = 1284;
    /**
     * Set on the commit broadcast and compared in installResult, which drops any intent carrying
     * another action.
     */
    static final String ACTION = "com.example.liveui.UPDATE_RESULT";
    /**
     * Twelve hours (43,200,000 ms), used both as the periodic job interval and as the minimum gap
     * between automatic checks.
     */
    private static final long INTERVAL = 12L * 60L * 60L * 1000L;
    /**
     * Twenty-four hours (86,400,000 ms) during which the same version is not prompted again unless
     * the user asked.
     */
    private static final long REMIND = 24L * 60L * 60L * 1000L;

    /**
     * A single worker thread, so downloads, verification and session writes started from any entry
     * point run one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * True from the moment a check or background resume is accepted until its task finishes; a
     * second caller sees it set and returns without doing work.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Guards every read-modify-write of install_status so a late cleanup and an installer callback
     * cannot interleave.
     */
    private static final Object INSTALL_STATE_LOCK = new Object();
    /**
     * Weak so that static callbacks can reach the resumed instance without keeping a destroyed
     * activity alive.
     */
    private static volatile WeakReference<AppUpdater> foreground =
        new WeakReference<>(null);

    private final Activity activity;
    /**
     * The dialog fields are touched only on the main thread; showing stops a second dialog from
     * stacking over the first.
     */
    private AlertDialog dialog;
    private boolean showing;
    /**
     * In-memory mirror of the persisted permission_requested_at, set while the user is in the
     * install-sources settings screen.
     */
    private boolean waitingPermission;
    /**
     * Volatile because background tasks read it through active() and automaticInstallBlocked.
     */
    private volatile boolean resumed;

    AppUpdater(Activity activity) {
        this.activity = activity;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creates the folder on demand and throws IllegalStateException if it cannot, which callers
     * absorb in their generic catch blocks.
     */
    static File directory(Context context) {
        File directory = new File(context.getCacheDir(), "app-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot prepare update storage");
        }
        return directory;
    }

    /**
     * The file name embeds versionCode, so each release has its own file and a file left by
     * another version is never picked up as this one.
     */
    static File apk(Context context, UpdateRelease update) {
        return new File(directory(context), "ulemi-" + update.versionCode + ".apk");
    }

    /**
     * Uses the 64-bit version code on API 28 and later and the legacy int field before it, so
     * comparisons with UpdateRelease.versionCode work on both.
     */
    static long installedVersion(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(
            context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Registers the periodic check only when none is pending, so calling this on every resume does
     * not restart the twelve-hour timer.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The periodic check waits for an unmetered network and enough storage and survives
        // reboots.
        if (scheduler != null && scheduler.getPendingJob(JOB) == null) {
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresStorageNotLow(true)
                .setPersisted(true)
                .setPeriodic(INTERVAL).build());
        }
        // Creating the channel with an existing id leaves the user's settings for it unchanged, so
        // repeating this is harmless.
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Queues a one-off install attempt only when a stored release has its APK on disk and is newer
     * than the installed version; an obsolete release is cleared instead, and an unreadable
     * installed version silently skips.
     */
    static void scheduleReady(Context context) {
        UpdateRelease update = stored(context);
        File apk = update == null ? null : apk(context, update);
        if (apk == null || !apk.isFile()) return;
        try {
            if (update.versionCode <= installedVersion(context)) {
                clearOld(context); return;
            }
        } catch (Exception ignored) { return; }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Starts no earlier than one minute out and, if the job asks for a retry, backs off
        // exponentially from fifteen minutes.
        if (scheduler != null && scheduler.getPendingJob(INSTALL_JOB) == null) {
            scheduler.schedule(new JobInfo.Builder(
                INSTALL_JOB, new ComponentName(context, UpdateJobService.class))
                .setMinimumLatency(60L * 1000L)
                .setRequiresStorageNotLow(true).setPersisted(true)
                .setBackoffCriteria(15L * 60L * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
        }
    }

    /**
     * Resumes a cached update off the main thread and reports on the main
     * thread whether it was handled.
     */
    static void installReadyInBackground(Context context, CheckControl control,
            Consumer<Boolean> result) {
        // The application context is kept because the task can outlive the caller.
        Context appContext = context.getApplicationContext();
        // When another task holds RUNNING, the caller is told true, treating the work as already
        // owned elsewhere.
        if (!RUNNING.compareAndSet(false, true)) {
            onUi(() -> result.accept(true));
            return;
        }
        IO.execute(() -> {
            boolean handled = false;
            try {
                control.verify();
                handled = resumeReady(appContext, control);
            } catch (Exception ignored) {
                // A failure still reports true unless the control was cancelled, in which case
                // false lets the caller know nothing was done.
                handled = !control.stopped;
            } finally {
                // The flag is released before the result is posted, so a callback that starts a
                // new check is not rejected as busy.
                RUNNING.set(false);
                boolean outcome = handled;
                onUi(() -> result.accept(outcome));
            }
        });
    }

    /**
     * Returns false when there is nothing to resume (no stored release, already installed, or APK
     * missing and cache invalidated); otherwise defers to tryAutomatic's result.
     */
    private static boolean resumeReady(Context context, CheckControl control) throws Exception {
        UpdateRelease update = stored(context);
        if (update == null) return false;
        if (update.versionCode <= installedVersion(context)) {
            clearOld(context); return false;
        }
        if (!apk(context, update).isFile()) {
            invalidateCached(context, update); return false;
        }
        return tryAutomatic(context, update, control);
    }

    /**
     * Registering as the foreground instance first lets active() find this updater for any
     * callback that lands during the rest of resume.
     */
    void resume() {
        resumed = true;
        foreground = new WeakReference<>(this);
        schedule(activity);
        // The persisted timestamp lets a return from Settings be recognized even after the process
        // was killed and the activity recreated.
        long requestedAt =
            prefs(activity).getLong("permission_requested_at", 0L);
        if (waitingPermission || requestedAt > 0L) {
            waitingPermission = false;
            prefs(activity).edit().remove("permission_requested_at").apply();
            // Only a return within ten minutes (600,000 ms) installs straight away; a negative
            // value, from a clock set back, fails the window and falls through to the normal flow.
            long elapsed = System.currentTimeMillis() - requestedAt;
            if (elapsed >= 0L && elapsed < 10L * 60L * 1000L
                && activity.getPackageManager().canRequestPackageInstalls()) {
                ready(true, true);
                return;
            }
            // When permission was granted but too late for the window, no message is shown and the
            // ordinary ready prompt below takes over.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                message("Installation permission is off. Your update stays ready.");
            }
        }
        // The extra comes from the ready notification; removing it stops a later resume of the
        // same intent from reopening the prompt.
        boolean openReady = activity.getIntent()
            .getBooleanExtra("ulemi_update_open", false);
        activity.getIntent().removeExtra("ulemi_update_open");
        if (openReady) {
            ready(true, false);
            return;
        }
        // The 1.8 s delay re-checks resumed because the activity may have paused meanwhile; a
        // pending release is offered first and only otherwise does an automatic, throttled check
        // run.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!resumed) return;
            if (!ready(false, false)) check(false, false, null);
        }, 1800L);
    }

    /**
     * Clears the foreground reference only if it still points here, so a newer instance that
     * already registered is not dropped.
     */
    void pause() {
        resumed = false;
        if (foreground.get() == this) foreground.clear();
        // The listener would also reset these, but they are cleared directly so state is
        // consistent even before the dismiss callback runs.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            showing = false;
        }
        // Leaving the screen queues the background install job, which can run while the app is not
        // visible.
        scheduleReady(activity.getApplicationContext());
    }

    void manualCheck() {
        message("Checking for updates…");
        check(true, false, null);
    }

    /**
     * UI is shown only while the activity is resumed and neither finishing nor destroyed.
     */
    private boolean available() {
        return resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void message(String text) {
        if (available()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private static AppUpdater active() {
        AppUpdater updater = foreground.get();
        return updater == null || !updater.available() ? null : updater;
    }

    /**
     * Posts to the main looper, so callers on the worker thread can safely touch dialogs and
     * toasts.
     */
    private static void onUi(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private void check(boolean manual, boolean allowMetered, Runnable after) {
        check(activity.getApplicationContext(), manual, allowMetered, after);
    }

    static void check(Context context, boolean manual, boolean allowMetered,
        Runnable after) {
        check(context, manual, allowMetered, after, new CheckControl());
    }

    /**
     * The main check pipeline: optional resume of a cached release, throttle, metadata fetch,
     * version and SDK gates, metered-network gate, download, then an automatic install or a
     * prompt.
     */
    static void check(Context context, boolean manual, boolean allowMetered,
            Runnable after, CheckControl control) {
        Context appContext = context.getApplicationContext();
        // Even when busy, the after callback still runs so a caller waiting for completion is not
        // left hanging.
        if (!RUNNING.compareAndSet(false, true)) {
            onUi(() -> {
                AppUpdater updater = active();
                if (manual && updater != null) updater.message("An update check is already running.");
                if (after != null) after.run();
            });
            return;
        }
        IO.execute(() -> {
            try {
                control.verify();
                // An automatic check with a cached release tries to finish that one first and
                // skips fetching while it remains stored; it falls through only when resumeReady
                // cleared it.
                if (!manual && stored(appContext) != null) {
                    boolean installed = resumeReady(appContext, control);
                    if (stored(appContext) != null) {
                        // A true result from tryAutomatic means no sealed session is waiting, so
                        // the install job is queued again.
                        if (installed) scheduleReady(appContext);
                        return;
                    }
                }
                long now = System.currentTimeMillis();
                long last = prefs(appContext).getLong("last_check", 0);
                // Example: last checked at 1,000 and now 40,000,000 gives 39,999,000 < 43,200,000,
                // so an automatic check stops; a clock earlier than last never throttles.
                if (!manual && now >= last && now - last < INTERVAL) return;

                UpdateRelease update = fetchRelease(control);
                // Recorded only after the fetch succeeded, so a failed fetch leaves the next check
                // unthrottled.
                prefs(appContext).edit().putLong("last_check", now).apply();
                // A release not newer than the installed version also clears cached files and
                // prompt state.
                if (update.versionCode <= installedVersion(appContext)) {
                    clearOld(appContext);
                    onUi(() -> {
                        AppUpdater updater = active();
                        if (manual && updater != null) updater.message("Ulemi is up to date.");
                    });
                    return;
                }
                if (update.minSdk > Build.VERSION.SDK_INT) {
                    onUi(() -> {
                        AppUpdater updater = active();
                        if (manual && updater != null)
                            updater.message("This update needs a newer Android version.");
                    });
                    return;
                }
                // With no connectivity service or a metered network, the release is only
                // remembered as available and offered to the user; nothing is downloaded.
                ConnectivityManager connectivity = appContext.getSystemService(ConnectivityManager.class);
                if (!allowMetered && (connectivity == null
                    || connectivity.isActiveNetworkMetered())) {
                    prefs(appContext).edit().putString("available", update.json().toString()).apply();
                    onUi(() -> {
                        AppUpdater updater = active();
                        if (updater != null) updater.offerDownload(update, manual);
                    });
                    return;
                }
                // Verifying before and after the download keeps a cancelled check from saving a
                // ready release.
                control.verify();
                download(appContext, update, allowMetered, control);
                control.verify();
                // Marks the release ready and clears the available offer and any earlier error in
                // one edit.
                prefs(appContext).edit().putString("ready", update.json().toString())
                    .putString("available", "").putString("error", "").apply();
                // With no resumed UI, an automatic install is tried immediately; otherwise the
                // install job is queued and the user is prompted, falling back to a notification
                // if the UI went away before the post ran.
                if (active() == null) {
                    if (tryAutomatic(appContext, update, control)) scheduleReady(appContext);
                } else {
                    scheduleReady(appContext);
                    onUi(() -> {
                        AppUpdater updater = active();
                        if (updater != null) updater.ready(manual, false);
                        else notifyReady(appContext);
                    });
                }
            } catch (Exception ignored) {
                // Cancellation ends silently without recording an error.
                if (control.stopped) return;
                prefs(appContext).edit().putString("error",
                    "Could not check or download the update. Try again later.").apply();
                onUi(() -> {
                    AppUpdater updater = active();
                    if (manual && updater != null)
                        updater.message("Could not check or download the update. Try again later.");
                });
            } finally {
                // Releasing the flag and posting after happen for every outcome, including the
                // early returns above.
                RUNNING.set(false);
                if (after != null) onUi(after);
            }
        });
    }

    /**
     * Declines when a dialog is already up, and for automatic offers when this version was
     * prompted within the last day.
     */
    private void offerDownload(UpdateRelease update, boolean manual) {
        if (!available() || showing) return;
        if (!manual && recentlyPrompted(update)) return;
        markPrompted(update);
        showing = true;
        // Rounds up to whole mebibytes: 1 byte shows 1 MB and 1,048,577 bytes shows 2 MB.
        long mebibytes = (update.size + 1024 * 1024 - 1) / (1024 * 1024);
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Ulemi " + update.versionName + " is available")
            .setMessage("It will download automatically on Wi-Fi. Download now using this connection? ("
                + mebibytes + " MB)")
            .setNegativeButton("Wait for Wi-Fi", null)
            .setPositiveButton("Download now", (hiddenDialog, which) -> {
                message("Downloading update…");
                // Accepting reruns the check as manual with metered downloads allowed, which
                // bypasses the throttle and the Wi-Fi gate.
                check(true, true, null);
            }).create();
        dialog.setOnDismissListener(hidden -> {
            showing = false;
            dialog = null;
        });
        dialog.show();
    }

    /**
     * Missing, empty or unparsable stored JSON all yield null, which callers treat as no pending
     * release.
     */
    static UpdateRelease stored(Context context) {
        try {
            String json = prefs(context).getString("ready", "");
            return json.isEmpty() ? null : new UpdateRelease(new JSONObject(json));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true whenever a newer release with its APK is pending, even if no dialog appears, so
     * resume does not start a fresh check behind it.
     */
    private boolean ready(boolean manual, boolean allowInstall) {
        UpdateRelease update = stored(activity);
        if (update == null) return false;
        try {
            if (update.versionCode <= installedVersion(activity)) {
                clearOld(activity); return false;
            }
            if (!apk(activity, update).isFile()) {
                // A missing APK here only forgets the ready release; invalidateCached is not used
                // on this path.
                prefs(activity).edit().remove("ready").apply(); return false;
            }
        } catch (Exception ignored) { return false; }
        // Still true when the UI is unavailable or busy, because the release remains pending for
        // later.
        if (!available() || showing) return true;
        // allowInstall skips both the dialog and the reminder throttle and goes straight to
        // installing.
        if (allowInstall) {
            beginInstall(update);
            return true;
        }
        if (!manual && recentlyPrompted(update)) return true;
        markPrompted(update);
        showing = true;
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Update ready")
            .setMessage("Ulemi " + update.versionName + " is ready. Your account, apps and downloaded models stay on this device. Android may ask you to confirm installation.")
            .setNegativeButton("Later", null)
            .setPositiveButton("Update now", (hiddenDialog, which) -> beginInstall(update)).create();
        dialog.setOnDismissListener(hidden -> {
            showing = false;
            dialog = null;
        });
        dialog.show();
        return true;
    }

    /**
     * Example: the same version prompted at 1,000 and now 50,000,000 is within 86,400,000 ms, so
     * it counts as recent; a clock before promptedAt does not.
     */
    private boolean recentlyPrompted(UpdateRelease update) {
        long promptedAt = prefs(activity).getLong("prompt_at", 0);
        return prefs(activity).getLong("prompt_version", 0) == update.versionCode
            && System.currentTimeMillis() >= promptedAt
            && System.currentTimeMillis() - promptedAt < REMIND;
    }

    private void markPrompted(UpdateRelease update) {
        prefs(activity).edit()
            .putLong("prompt_version", update.versionCode)
            .putLong("prompt_at", System.currentTimeMillis()).apply();
    }

    /**
     * If the installer earlier asked for confirmation and that session still exists, the stored
     * confirmation intent is relaunched instead of starting a new session.
     */
    private void beginInstall(UpdateRelease update) {
        if ("confirmation_required".equals(prefs(activity).getString("install_status", ""))) {
            int sessionId = prefs(activity).getInt("session_id", -1);
            PackageInstaller.SessionInfo session =
                activity.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
            if (session != null) {
                try {
                    activity.startActivity(Intent.parseUri(
                        prefs(activity).getString("confirmation_intent", ""),
                        Intent.URI_INTENT_SCHEME));
                } catch (Exception ignored) {
                    message("Android is waiting to finish this update. Open the installation notification or try again later.");
                }
                return;
            }
        }
        // Without install permission the user is sent to Settings; commit writes the timestamp
        // synchronously so it is on disk before the process may be stopped.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            waitingPermission = true;
            prefs(activity).edit()
                .putLong("permission_requested_at", System.currentTimeMillis())
                .commit();
            try {
                activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
                waitingPermission = false;
                prefs(activity).edit().remove("permission_requested_at").apply();
                message("Open Android Settings and allow Ulemi to install app updates.");
            }
            return;
        }
        message("Preparing update…");
        // Verification runs on the worker thread; a failed check deletes the cached copy, while a
        // failed install leaves the file for another attempt.
        IO.execute(() -> {
            Context context = activity.getApplicationContext();
            try {
                verifyApk(context, apk(context, update), update);
            } catch (Exception ignored) {
                invalidateCached(context, update);
                onUi(() -> message("The downloaded update is damaged. Check for updates to download a fresh copy."));
                return;
            }
            try {
                installVerified(context, apk(context, update), update);
            } catch (Exception ignored) {
                onUi(() -> message("The update could not be installed. Check available storage and try again."));
            }
        });
    }

    /**
     * Visible means IMPORTANCE_VISIBLE or a more important level such as foreground.
     */
    static boolean isProcessVisible() {
        ActivityManager.RunningAppProcessInfo self =
            new ActivityManager.RunningAppProcessInfo();
        try {
            ActivityManager.getMyMemoryState(self);
            return self.importance <= ActivityManager.RunningAppProcessInfo
                .IMPORTANCE_VISIBLE;
        } catch (RuntimeException ignored) {
            // Treat an unknown state as visible.
            return true;
        }
    }

    /**
     * Automatic installs are held back while the process is visible, an updater is resumed, or
     * LocalAssistantActivity.isUpdateBlocked returns true.
     */
    private static boolean automaticInstallBlocked() {
        return isProcessVisible() || active() != null
            || LocalAssistantActivity.isUpdateBlocked();
    }

    /**
     * Returns false when the caller should not retry now (a sealed session pending, below API 31,
     * no permission, or the APK failed verification) and true when blocked, failed or left with no
     * sealed session.
     */
    private static boolean tryAutomatic(Context context, UpdateRelease update,
            CheckControl control) {
        int sessionId = prefs(context).getInt("session_id", -1);
        PackageInstaller.SessionInfo session =
            context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
        if (session != null && session.isSealed()) {
            notifyReady(context); return false;
        }
        // Below API 31 installs without user action are not requested, so the user is notified
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || !context.getPackageManager().canRequestPackageInstalls()) {
            notifyReady(context); return false;
        }
        if (automaticInstallBlocked()) {
            notifyReady(context); return true;
        }
        // A file that fails verification is deleted and reported as false so the release is
        // fetched again later.
        try { verifyApk(context, apk(context, update), update); }
        catch (Exception ignored) { invalidateCached(context, update); return false; }
        try {
            control.verify();
            installVerified(context, apk(context, update), update, true, control);
            // After committing, the session stays sealed until the installer finishes; a deferral
            // abandons it, so the lookup returns null and the result is true.
            session = context.getPackageManager().getPackageInstaller()
                .getSessionInfo(prefs(context).getInt("session_id", -1));
            return session == null || !session.isSealed();
        } catch (Exception ignored) {
            notifyReady(context);
            return true;
        }
    }

    /** Deletes only a cached APK that is not protected by a sealed session. */
    static boolean invalidateCached(Context context, UpdateRelease update) {
        // Refuses to delete while a sealed session exists, and when the stored ready release names
        // a different version than the one given.
        int sessionId = prefs(context).getInt("session_id", -1);
        PackageInstaller.SessionInfo session = context.getPackageManager()
            .getPackageInstaller().getSessionInfo(sessionId);
        if(session != null && session.isSealed()) return false;
        UpdateRelease current = stored(context);
        if(current != null && current.versionCode != update.versionCode) return false;
        apk(context, update).delete();
        // Dropping last_check lets the next automatic check fetch at once instead of waiting out
        // the interval.
        prefs(context).edit().remove("ready").remove("last_check")
            .remove("prompt_version").remove("prompt_at").apply();
        return true;
    }

    /**
     * The notification opens MainActivity with the extra that resume reads; FLAG_UPDATE_CURRENT
     * reuses the request code, so a repeat replaces the earlier intent.
     */
    static void notifyReady(Context context) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null && manager.areNotificationsEnabled()) {
                PendingIntent open = PendingIntent.getActivity(
                    context, NOTICE,
                    new Intent(context, MainActivity.class)
                        .putExtra("ulemi_update_open", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
                // setOnlyAlertOnce keeps repeated posts under the same id from alerting again.
                manager.notify(NOTICE, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Ulemi update ready")
                    .setContentText("Open Ulemi to finish updating.")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true).build());
            }
        } catch (SecurityException ignored) {}
    }

    /**
     * Follows redirects by hand so each hop is validated again by UpdatePolicy.trustedUrl, with
     * binary passed through for that check.
     */
    private static HttpsURLConnection connect(String rawUrl, boolean binary,
            CheckControl control) throws Exception {
        URI url = UpdatePolicy.trustedUrl(rawUrl, binary);
        // The loop makes at most four requests: the first plus three redirects; a fourth 3xx
        // response exits the loop and throws.
        for (int redirect = 0; redirect <= 3; redirect++) {
            control.verify();
            HttpsURLConnection connection =
                (HttpsURLConnection) url.toURL().openConnection();
            // Publishing the connection lets CheckControl.cancel disconnect it from another
            // thread.
            control.connection = connection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Identity encoding keeps Content-Length equal to the raw byte count that download
            // compares with update.size.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            int status = connection.getResponseCode();
            if (status >= 300 && status <= 399) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Missing redirect");
                // Relative Location values are resolved against the current URL before validation.
                url = UpdatePolicy.trustedUrl(url.resolve(location).toString(), binary);
                continue;
            }
            if (status != 200) {
                connection.disconnect();
                throw new IOException("Update service unavailable");
            }
            return connection;
        }
        throw new IOException("Too many update redirects");
    }

    static UpdateRelease fetchRelease() throws Exception {
        return fetchRelease(new CheckControl());
    }

    static UpdateRelease fetchRelease(CheckControl control) throws Exception {
        HttpsURLConnection connection = connect(UpdatePolicy.MANIFEST, false, control);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Caps metadata at 16,384 bytes: after 16,000 bytes, a further 4,096-byte read would
            // reach 20,096 and abort.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                control.verify();
                if (output.size() + read > 16384)
                    throw new IOException("Update metadata too large");
                output.write(buffer, 0, read);
            }
            return new UpdateRelease(
                new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reuses an existing file only if it verifies; otherwise it is deleted and downloaded again
     * into a temporary file.
     */
    private static void download(Context context, UpdateRelease update,
            boolean allowMetered, CheckControl control) throws Exception {
        File target = apk(context, update);
        if (target.isFile()) {
            try {
                verifyApk(context, target, update);
                return;
            } catch (Exception ignored) {
                target.delete();
            }
        }
        // Requires the APK size plus 64 MiB of headroom; a 30 MiB release needs 94 MiB usable.
        if (directory(context).getUsableSpace()
            < update.size + 64L * 1024L * 1024L) {
            throw new IOException("Not enough update storage");
        }

        File transfer = new File(directory(context), "download.part");
        // Any leftover partial file from an earlier run is removed first.
        transfer.delete();
        HttpsURLConnection connection = connect(update.url, true, control);
        try {
            long length = connection.getContentLengthLong();
            // Content-Length of -1 (unknown) is accepted; a known length must match the expected
            // size exactly.
            if (length >= 0 && length != update.size)
                throw new IOException("Update size changed");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(transfer)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                // A ten-minute budget on the monotonic clock, unaffected by wall-clock changes.
                long deadline = SystemClock.elapsedRealtime() + 600_000L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Cancellation and a switch to a metered network are checked after every
                    // chunk, so the download stops mid-transfer.
                    control.verify();
                    ConnectivityManager connectivity =
                        context.getSystemService(ConnectivityManager.class);
                    if (!allowMetered && (connectivity == null
                        || connectivity.isActiveNetworkMetered())) {
                        throw new IOException("Waiting for Wi-Fi");
                    }
                    total += read;
                    // Receiving more bytes than expected aborts early rather than waiting for the
                    // final size check.
                    if (Thread.currentThread().isInterrupted()
                        || total > update.size
                        || SystemClock.elapsedRealtime() > deadline) {
                        throw new IOException("Update download interrupted");
                    }
                    output.write(buffer, 0, read);
                }
                // Flushing to disk before verifying ensures the hash covers what is actually
                // stored.
                output.getFD().sync();
                if (total != update.size) throw new IOException("Incomplete update");
            }
            verifyApk(context, transfer, update);
            // Only a verified file is renamed into place, so the final name never holds an
            // unchecked APK.
            if (!transfer.renameTo(target)) {
                throw new IOException("Cannot save verified update");
            }
        } finally {
            connection.disconnect();
            // After a successful rename the temporary file no longer exists; after a failure this
            // removes it.
            transfer.delete();
        }
    }

    static void verifyApk(Context context, File file, UpdateRelease update) throws Exception {
        // Size and SHA-256 are checked first through UpdatePolicy before the archive is parsed.
        UpdatePolicy.verifyFile(file, update.size, update.sha256);
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // The metadata package must be this app, and the archive's package, version code, version
        // name and minSdk must all match it; the version must be newer and supported on this
        // device.
        if (archive == null || !context.getPackageName().equals(update.packageName)
            || !update.packageName.equals(archive.packageName)
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.getLongVersionCode() : archive.versionCode) != update.versionCode
            || !update.versionName.equals(archive.versionName)
            || update.versionCode <= installedVersion(context)
            || archive.applicationInfo == null
            || archive.applicationInfo.minSdkVersion != update.minSdk
            || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new SecurityException("Update package or version mismatch");
        }
        // API 28 and later read current signers from signingInfo; earlier versions use the legacy
        // signatures field.
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        byte[][] installedBytes = new byte[installedSignatures.length][];
        byte[][] archiveBytes = new byte[archiveSignatures.length][];
        for (int i = 0; i < installedSignatures.length; i++) {
            installedBytes[i] = installedSignatures[i].toByteArray();
        }
        for (int i = 0; i < archiveSignatures.length; i++) {
            archiveBytes[i] = archiveSignatures[i].toByteArray();
        }
        // Comparison of the two signer sets is left to UpdatePolicy.sameSigners.
        if (!UpdatePolicy.sameSigners(installedBytes, archiveBytes)) {
            throw new SecurityException("Update signing certificate mismatch");
        }
    }

    /**
     * Entry point for installs the user started, with no visibility gate and no cancellation.
     */
    static void installVerified(Context context, File file, UpdateRelease update)
            throws Exception {
        installVerified(context, file, update, false, null);
    }

    /**
     * Class-level synchronization lets only one session be prepared at a time; the file is
     * verified again here in case it changed since the caller's check.
     */
    private static synchronized void installVerified(Context context, File file,
            UpdateRelease update, boolean enforceHiddenGate, CheckControl control)
            throws Exception {
        verifyApk(context, file, update);
        if (control != null) control.verify();
        // When the app has become visible the automatic install is skipped and the user is
        // notified instead.
        if (enforceHiddenGate && automaticInstallBlocked()) {
            notifyReady(context);
            return;
        }
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            throw new SecurityException("Installation permission required");
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A sealed session for this package is left to finish; unsealed ones are abandoned.
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            // Returning on a sealed session avoids a second install while one is already
            // committed.
            if (context.getPackageName().equals(session.getAppPackageName())) {
                if (session.isSealed()) return;
                installer.abandonSession(session.getSessionId());
            }
        }

        // A confirmation intent from an older session must not be relaunched for the new one.
        prefs(context).edit().remove("confirmation_intent").apply();

        PackageInstaller.SessionParams parameters =
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(context.getPackageName());
        parameters.setSize(update.size);
        // On API 31 and later the installer may proceed without a prompt; if it still needs one,
        // STATUS_PENDING_USER_ACTION arrives in installResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            parameters.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(parameters);
        // A random token per session lets installResult reject callbacks that carry the right
        // session id but belong to another attempt.
        String token = UUID.randomUUID().toString();
        // Status is persisted as preparing before any bytes are written, so an interruption can
        // later be resolved by recoverInterruptedState.
        prefs(context).edit().putInt("session_id", sessionId)
            .putString("session_token", token)
            .putLong("expected_version", update.versionCode)
            .putString("install_status", "preparing").commit();
        boolean commitCompleted = false;
        boolean deferred = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = session.openWrite("base.apk", 0, update.size)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                session.fsync(output);
            }
            // The gate is checked again after copying, since the app may have come to the front
            // while the APK was written.
            if (control != null && control.stopped
                || enforceHiddenGate && automaticInstallBlocked()) {
                // Leave the install to the foreground prompt.
                deferred = true;
                notifyReady(context);
            } else {
                // Written synchronously before commit so a fast installer callback finds committed
                // state and a matching token.
                prefs(context).edit().putInt("session_id", sessionId)
                    .putString("session_token", token)
                    .putLong("expected_version", update.versionCode)
                    .putString("install_status", "committed").commit();
                // The session id as request code gives each session its own PendingIntent; on API
                // 31 and later it must be mutable so the installer can add status extras.
                PendingIntent receiver = PendingIntent.getBroadcast(
                    context, sessionId, new Intent(context, UpdateInstallReceiver.class)
                        .setAction(ACTION).putExtra("ulemi_session_token", token),
                    PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0));
                session.commit(receiver.getIntentSender());
                commitCompleted = true;
            }
        } finally {
            // Without a completed commit, a sealed session is recorded as committed; otherwise it
            // is abandoned and marked deferred or failed, and any exception still propagates.
            if (!commitCompleted) {
                PackageInstaller.SessionInfo session = installer.getSessionInfo(sessionId);
                if (session != null && session.isSealed()) {
                    recoverInterruptedState(prefs(context), sessionId, token, "committed");
                } else {
                    try { installer.abandonSession(sessionId); }
                    catch (Exception ignored) {}
                    recoverInterruptedState(prefs(context), sessionId, token,
                        deferred ? "deferred" : "failed");
                }
            }
        }
    }

    /**
     * Sets a new install status only while the given session is still the
     * current one and is preparing or committed.
     */
    static boolean recoverInterruptedState(SharedPreferences prefs, int sessionId,
            String token, String status) {
        // Example: session 7 with token A in preparing becomes failed and returns true; if
        // installResult already wrote installed for it, nothing changes.
        synchronized (INSTALL_STATE_LOCK) {
            String current = prefs.getString("install_status", "");
            if (prefs.getInt("session_id", -1) != sessionId
                || !token.equals(prefs.getString("session_token", ""))
                || (!"preparing".equals(current) && !"committed".equals(current))) {
                return false;
            }
            prefs.edit().putString("install_status", status).apply();
            return true;
        }
    }

    static void installResult(Context context, Intent result) {
        SharedPreferences prefs = prefs(context);
        // A missing status counts as a failure.
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        // The -1 default here and the -2 default read from preferences below can never match each
        // other, so a broadcast without an id and an empty store are always rejected.
        int resultSession = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // The confirmation intent is extracted only for the pending-user-action status.
        Intent confirmation = status == PackageInstaller.STATUS_PENDING_USER_ACTION
            ? result.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        synchronized (INSTALL_STATE_LOCK) {
            // A callback from a prior or wrong session must never change the
            // state of the current session.
            if (!ACTION.equals(result.getAction())
                || resultSession != prefs.getInt("session_id", -2)
                || !prefs.getString("session_token", "")
                .equals(result.getStringExtra("ulemi_session_token"))) return;
            // Pending confirmation keeps the session keys and stores the intent synchronously so
            // beginInstall can relaunch it later.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                prefs.edit().putString("install_status", "confirmation_required")
                    .putString("confirmation_intent", confirmation == null
                        ? "" : confirmation.toUri(Intent.URI_INTENT_SCHEME))
                    .commit();
            } else {
                // Any final status clears the session keys, which also ends tryAutomatic's
                // sealed-session checks for this attempt.
                prefs.edit().putString("install_status",
                    status == PackageInstaller.STATUS_SUCCESS ? "installed" : "failed")
                    .remove("session_id").remove("session_token")
                    .remove("confirmation_intent").apply();
            }
        }
        // The confirmation screen is opened directly only when an updater is resumed; otherwise a
        // notification lets the user return to it.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            AppUpdater updater = active();
            if (updater != null && confirmation != null) {
                try { updater.activity.startActivity(confirmation); }
                catch (Exception ignored) { notifyReady(context); }
            } else {
                notifyReady(context);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) manager.cancel(NOTICE);
        } else {
            onUi(() -> {
                AppUpdater updater = active();
                if (updater != null)
                    updater.message("Update not installed. Your current version and data are unchanged.");
            });
        }
    }

    /**
     * Deletes every regular file in the update folder and clears the pending, available and prompt
     * state.
     */
    private static void clearOld(Context context) {
        File[] files = directory(context).listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
        SharedPreferences.Editor editor = prefs(context).edit().remove("ready").remove("available")
            .remove("prompt_version").remove("prompt_at");
        // The Long.MAX_VALUE default means an absent expected_version never marks the install as
        // done; reaching or passing it does.
        try {
            if (installedVersion(context) >= prefs(context).getLong("expected_version",
                    Long.MAX_VALUE)) {
                editor.putString("install_status", "installed").remove("session_id")
                    .remove("session_token").remove("confirmation_intent");
            }
        } catch (Exception ignored) {}
        editor.apply();
        // The ready notification is cancelled because nothing is left to install.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTICE);
    }

    /** Lets a caller stop an update check and interrupt its current connection. */
    static final class CheckControl {
        /**
         * Both fields are volatile because cancel is called from a thread other than the worker
         * that reads them.
         */
        volatile boolean stopped;
        volatile HttpsURLConnection connection;
        /**
         * Disconnecting makes a blocked connect or read on the worker fail, so the task reaches
         * its catch, where stopped keeps it silent.
         */
        void cancel() {
            stopped = true;
            if (connection != null) connection.disconnect();
        }
        /**
         * Called between steps and per chunk so cancellation takes effect at the next checkpoint.
         */
        void verify() throws IOException {
            if (stopped) throw new IOException("Update check stopped");
        }
    }
}
