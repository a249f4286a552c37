/*
 * Keeps this app up to date from its own published APKs. A background check fetches the latest
 * catalog entry. A download verifies the APK against the installed package and commits it through
 * a PackageInstaller session. Alternatively, the verified file is handed to the system installer
 * through an install intent. Progress lives in phase and message strings plus byte counters, and
 * getStatusJson reports it as JSON. All mutable state is guarded by the instance monitor; the
 * single worker thread takes that lock only to publish results. The session id, the expected build
 * and version, the commit time and the file-installer flag are persisted in preferences. A later
 * instance can therefore tell whether the update landed. Callers must run checkAsync successfully
 * within 24 hours before startDownload. The outcome then arrives through onInstallResult or
 * onSessionStatus.
 */
package com.ixdalix.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayerUpdater {
    /**
     * A successful check older than this counts as stale, and startDownload refuses to start until
     * the check is repeated.
     */
    private static final long CHECK_MAX_AGE = TimeUnit.HOURS.toMillis(24L);
    /**
     * Measured from the persisted commit time; once it passes, getStatusJson gives up on a session
     * whose version never appeared as installed.
     */
    private static final long COMMIT_TIMEOUT = TimeUnit.MINUTES.toMillis(20L);
    private static PlayerUpdater instance;

    private final Context appContext;
    private final PackageManager packageManager;
    private final PackageInstaller packageInstaller;
    private final SharedPreferences prefs;
    /**
     * Captured once at construction, so an installed update is visible through it only in a later
     * instance of this class.
     */
    private final PackageInfo installedPackage;
    /**
     * One thread serializes checks and downloads.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Used to retry launching the confirmation intent on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UpdateSource.UpdateInfo latestUpdate;
    /**
     * The last activity handed to launchPendingIntent, held weakly so the singleton does not keep
     * it alive.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * The confirmation intent returned with STATUS_PENDING_USER_ACTION; it is cleared before
     * launching so it starts at most once.
     */
    private Intent confirmIntent;
    private boolean checking;
    /**
     * True once the file-based installer intent route is chosen; session broadcasts are then
     * ignored and onSessionStatus and onInstallFailed apply instead.
     */
    private boolean installerOpened;
    /**
     * True while the user can still start or confirm the install, which also makes it cancellable.
     */
    private boolean installReady;
    /**
     * Volatile because the download loop polls it on the worker thread without the lock.
     */
    private volatile boolean cancelRequested;
    /**
     * elapsedRealtime of the last successful check; -1 means never checked, which isStale treats
     * as stale.
     */
    private long lastCheckTime = -1L;
    private long downloadedBytes;
    private long totalBytes;
    private String checkError = "";
    private String phase = "";
    private String message = "";
    /**
     * -1 means no committed session.
     */
    private int sessionId = -1;
    /**
     * The session recorded by markCompleted, so that a late success broadcast for it still reopens
     * MainActivity.
     */
    private int lastSessionId = -1;

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    static synchronized PlayerUpdater getInstance(Context ctx) {
        if (instance == null) instance = new PlayerUpdater(ctx);
        return instance;
    }

    private PlayerUpdater(Context ctx) {
        // Holds the application context rather than the caller's, since the singleton outlives
        // activities.
        appContext = ctx.getApplicationContext();
        packageManager = ctx.getPackageManager();
        packageInstaller = packageManager.getPackageInstaller();
        prefs = ctx.getSharedPreferences("player-update", Context.MODE_PRIVATE);
        try {
            installedPackage = packageManager.getPackageInfo(ctx.getPackageName(),
                    getPackageFlags());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Не удалось определить установленную версию плеера", e);
        }
        // Restores a session committed before the process restarted.
        sessionId = prefs.getInt("session", -1);
        if (sessionId >= 0) {
            // The running package now matches the build and version saved before commit, so the
            // update went through.
            if (isSessionInstalled()) {
                markCompleted();
            } else {
                // Session route: installReady stays true so the user can cancel or reopen an
                // installer. File route: the system installer already has the file.
                installerOpened = prefs.getBoolean("fileInstaller", false);
                installReady = !installerOpened;
                setState("installing", "Ожидаем результат установки Android…");
            }
        } else {
            // Without a session, any leftover APK from an earlier attempt is dropped.
            getApkFile().delete();
        }
        // Partial downloads never resume; every download starts again from zero.
        getPartFile().delete();
    }

    /**
     * Acts only when the file-installer route was in progress. Creating the instance runs the
     * constructor's reconciliation, and if that found the update installed, MainActivity is
     * reopened.
     */
    static void resumePendingInstall(Context ctx) {
        if (ctx.getSharedPreferences("player-update", Context.MODE_PRIVATE)
                .getBoolean("fileInstaller", false)) {
            PlayerUpdater updater = getInstance(ctx);
            if ("completed".equals(updater.phase)) updater.launchMainActivity();
        }
    }

    /**
     * Receives the result of the file installer activity. RESULT_OK only keeps the phase at
     * installing; completion is confirmed later by the version comparison.
     */
    synchronized void onSessionStatus(int status) {
        if (!installerOpened) return;
        if (status == Activity.RESULT_OK) {
            setState("installing", "Ожидаем завершение обновления Android…");
        } else {
            resetWithState(status == Activity.RESULT_CANCELED ? "cancelled" : "failed",
                    status == Activity.RESULT_CANCELED
                            ? "Установка отменена или закрыта Android"
                            : "Android отклонил установку APK");
        }
    }

    synchronized void onInstallFailed() {
        if (installerOpened) resetWithState("failed", "Не удалось открыть системный установщик Android");
    }

    synchronized JSONObject getStatusJson() throws JSONException {
        // Reconciles a pending session before reporting. It ends the session when the version is
        // installed, when 20 minutes have passed, or when the session route is over 15 seconds
        // past commit and PackageInstaller no longer knows the session. Example: 16 s after
        // commit, getSessionInfo returns null and the versions differ, so the session is abandoned
        // and reported failed.
        if (sessionId >= 0 && (isSessionInstalled()
                || getCommitAge() >= COMMIT_TIMEOUT
                || (!installerOpened && getCommitAge() > 15_000L
                && packageInstaller.getSessionInfo(sessionId) == null))) {
            if (isSessionInstalled()) {
                markCompleted();
            } else {
                abandonSession(sessionId);
                resetWithState("failed", "Android не подтвердил установку. Повторите проверку обновлений.");
            }
        }
        JSONObject player = new JSONObject()
                .put("installed", true)
                .put("installedVersion", installedPackage.versionName)
                .put("installedBuild", getVersionCode(installedPackage))
                .put("updateAvailable", isUpdateNewer(latestUpdate));
        // Any case that is neither newer nor an exact build-and-version match reports "ahead",
        // including a catalog build lower than the installed one.
        player.put("state", latestUpdate == null ? "notPublished"
                : isUpdateNewer(latestUpdate) ? "available"
                : latestUpdate.getBuild() == getVersionCode(installedPackage)
                && UpdateSource.compareVersions(
                latestUpdate.getVersion(),
                installedPackage.versionName
        ) == 0 ? "current" : "ahead");
        if (latestUpdate != null) {
            player.put("latestVersion", latestUpdate.getVersion())
                    .put("latestBuild", latestUpdate.getBuild());
        }
        JSONObject status = new JSONObject()
                .put("protocol", 1)
                .put("available", true)
                .put("checking", checking)
                .put("stale", isStale())
                .put("checkError", checkError)
                .put("player", player)
                .put("canCancel", isDownloading() || installReady)
                .put("canOpenInstaller", installReady && getApkFile().isFile());
        // An empty phase means nothing has happened since start, so no operation block is sent.
        if (!phase.isEmpty()) {
            status.put("operation", new JSONObject()
                    .put("phase", phase)
                    .put("message", message)
                    .put("downloadedBytes", downloadedBytes)
                    .put("totalBytes", totalBytes));
        }
        return status;
    }

    synchronized void checkAsync() {
        // Ignored while a check or any operation is running; clears the previous error before
        // starting.
        if (checking || isBusy()) return;
        checking = true;
        checkError = "";
        worker.execute(this::checkForUpdate);
    }

    synchronized void startDownload() throws IOException {
        if (isBusy() || checking) {
            throw new IOException("Дождитесь завершения текущей операции");
        }
        // Requires a fresh, error-free check whose result is newer than the installed package.
        if (isStale() || !checkError.isEmpty() || !isUpdateNewer(latestUpdate)) {
            throw new IOException("Сначала проверьте наличие обновления");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            throw new IOException("Разрешите установку приложений из Example Kiosk");
        }
        // Captured under the lock so a later check cannot change what the worker downloads.
        UpdateSource.UpdateInfo update = latestUpdate;
        cancelRequested = false;
        downloadedBytes = 0L;
        // Progress is reported against the catalog size, not a size from the server response.
        totalBytes = update.getSize();
        setState("downloading", "Скачиваем APK…");
        worker.execute(() -> runDownload(update));
    }

    synchronized void cancelDownload() throws IOException {
        // During download the flag alone is set; the worker notices it and resets the state
        // itself.
        if (isDownloading()) {
            cancelRequested = true;
            message = "Отменяем загрузку…";
        } else if (installReady) {
            abandonSession(sessionId);
            resetWithState("cancelled", "Установка отменена");
        } else {
            // Once the file installer is open, or nothing is pending, there is nothing left to
            // cancel.
            throw new IOException("Android уже начал установку");
        }
    }

    synchronized Intent createInstallIntent() throws IOException {
        File apk = getApkFile();
        if (!installReady || !apk.isFile()) {
            throw new IOException("Сначала начните обновление плеера");
        }
        // The install intent grants read access to a FileProvider URI of the verified APK.
        // EXTRA_RETURN_RESULT asks for an activity result.
        Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE")
                .setData(FileProvider.getUriForFile(
                        appContext,
                        appContext.getPackageName() + ".fileprovider",
                        apk
                ))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // Persisted synchronously before any state changes, so a failed write leaves the updater
        // untouched and a restart knows which route was taken.
        if (!prefs.edit()
                .putBoolean("fileInstaller", true)
                .putLong("committedAt", System.currentTimeMillis())
                .commit()) {
            throw new IOException("Не удалось сохранить состояние установщика");
        }
        installerOpened = true;
        installReady = false;
        confirmIntent = null;
        // The file route replaces the session. sessionId keeps its value, so getStatusJson still
        // reconciles and times out this install.
        abandonSession(sessionId);
        setState("installing", "Открываем системный установщик Android…");
        return intent;
    }

    synchronized void onInstallResult(Intent intent) {
        // Only this app's install broadcast is handled, and only on the session route.
        if (!(appContext.getPackageName() + ".INSTALL_RESULT").equals(intent.getAction())
                || installerOpened) {
            return;
        }
        int callbackId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        // Accepts the current session, or a success for the session just completed. Example:
        // sessionId -1, lastSessionId 7, and a SUCCESS callback for 7 passes and reopens
        // MainActivity without completing twice.
        if (callbackId < 0
                || (callbackId != sessionId
                && (callbackId != lastSessionId
                || status != PackageInstaller.STATUS_SUCCESS))) {
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmIntent == null) {
                abandonSession(sessionId);
                resetWithState("failed", "Android не вернул окно подтверждения установки");
                return;
            }
            installReady = true;
            setState("installing", "Подтвердите обновление в системном окне Android. Если окно не появилось, нажмите «Открыть установщик».");
            // Posted so the launch runs on the main thread with the last known activity.
            mainHandler.post(this::retryInstallerLaunch);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // A success for lastSessionId was already completed, so only the current session is
            // marked.
            if (callbackId == sessionId) markCompleted();
            lastSessionId = -1;
            launchMainActivity();
        } else {
            // STATUS_FAILURE_ABORTED is reported as a user cancellation; every other status is a
            // failure, with the system's message when one is given.
            boolean cancelled = status == PackageInstaller.STATUS_FAILURE_ABORTED;
            String statusMessage = intent.getStringExtra(
                    PackageInstaller.EXTRA_STATUS_MESSAGE
            );
            resetWithState(cancelled ? "cancelled" : "failed",
                    cancelled ? "Установка отменена"
                            : statusMessage == null ? "Android отклонил установку"
                            : "Android отклонил установку: " + statusMessage);
        }
    }

    synchronized void launchPendingIntent(Activity activity) {
        // Needs a focused, non-finishing activity. The activity is remembered even when nothing is
        // pending, so later retries can use it.
        if (activity == null || activity.isFinishing()
                || !activity.hasWindowFocus()) return;
        activityRef = new WeakReference<>(activity);
        Intent intent = confirmIntent;
        if (intent == null) return;
        confirmIntent = null;
        try {
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            abandonSession(sessionId);
            resetWithState("failed", "Не удалось открыть системный установщик Android");
        }
    }

    private void retryInstallerLaunch() {
        // Does nothing once the activity has been collected, since launchPendingIntent returns on
        // null.
        launchPendingIntent(activityRef.get());
    }

    /**
     * Runs on the worker. A null result means nothing is published. An exception only sets
     * checkError, keeping the previous result and check time, and the finally block always allows
     * the next check.
     */
    private void checkForUpdate() {
        try {
            UpdateSource.UpdateInfo update = UpdateSource.fetchLatest();
            if (update != null) {
                // Compared before storing, so a version that cannot be compared fails the check.
                isUpdateNewer(update);
            }
            synchronized (this) {
                latestUpdate = update;
                lastCheckTime = SystemClock.elapsedRealtime();
            }
        } catch (Exception e) {
            synchronized (this) {
                checkError = errorMessage(e);
            }
        } finally {
            synchronized (this) {
                checking = false;
            }
        }
    }

    /**
     * Runs on the worker: download, verify, move into place, write the session, persist, then
     * commit. Any failure abandons a created session and resets the state. The part file is
     * deleted in every case; after a successful rename it no longer exists.
     */
    private void runDownload(UpdateSource.UpdateInfo update) {
        File part = getPartFile();
        int nextSessionId = -1;
        try {
            UpdateSource.download(
                    update,
                    part,
                    () -> isCancelRequested(),
                    downloaded -> setDownloadedBytes(downloaded)
            );
            synchronized (this) {
                // The download may return normally after cancellation was requested, so the flag
                // is checked again here.
                if (cancelRequested) throw new IOException("Загрузка отменена");
                setState("verifying", "Проверяем APK…");
            }
            verifyApk(part, update);
            File apk = getApkFile();
            // Renamed only after verification, so the APK file only ever holds a verified package.
            if (!part.renameTo(apk)) throw new IOException("Не удалось подготовить проверенный APK");
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );
            params.setAppPackageName(appContext.getPackageName());
            params.setSize(update.getSize());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, this forces the user confirmation even where an update
                // could proceed silently.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }
            nextSessionId = packageInstaller.createSession(params);
            try (PackageInstaller.Session session = packageInstaller.openSession(nextSessionId)) {
                try (FileInputStream input = new FileInputStream(apk);
                     OutputStream output = session.openWrite("base.apk", 0L, apk.length())) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(output);
                }
                synchronized (this) {
                    // Persisted before commit so a restart can reconcile the install. sessionId is
                    // set only once the write succeeds.
                    if (!prefs.edit()
                            .putInt("session", nextSessionId)
                            .putLong("build", update.getBuild())
                            .putString("version", update.getVersion())
                            .putLong("committedAt", System.currentTimeMillis())
                            .commit()) {
                        throw new IOException("Не удалось сохранить сведения об установке");
                    }
                    sessionId = nextSessionId;
                    setState("installing", "Открываем системный установщик Android…");
                }
                Intent callbackIntent = new Intent(appContext, PlayerInstallReceiver.class)
                        .setAction(appContext.getPackageName() + ".INSTALL_RESULT")
                        .setData(Uri.parse("d24-player-install:" + nextSessionId));
                // FLAG_MUTABLE lets PackageInstaller add the status extras that onInstallResult
                // reads.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                session.commit(PendingIntent.getBroadcast(
                        appContext,
                        nextSessionId,
                        callbackIntent,
                        flags
                ).getIntentSender());
            }
        } catch (Exception e) {
            // -1, meaning no session was created yet, is ignored by abandonSession.
            abandonSession(nextSessionId);
            synchronized (this) {
                resetWithState(cancelRequested ? "cancelled" : "failed",
                        cancelRequested ? "Загрузка отменена" : errorMessage(e));
            }
        } finally {
            part.delete();
        }
    }

    private boolean isCancelRequested() {
        return cancelRequested;
    }

    /**
     * Rejects an APK unless its package name matches, its applicationInfo is present and its
     * minSdk fits this device. Its version name and version code must also equal the catalog entry
     * exactly. Signers are compared as sets, so their order does not matter.
     */
    private void verifyApk(File apk, UpdateSource.UpdateInfo update) throws IOException {
        PackageInfo archive = packageManager
                .getPackageArchiveInfo(apk.getAbsolutePath(), getPackageFlags());
        if (archive == null || !installedPackage.packageName.equals(archive.packageName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || !update.getVersion().equals(archive.versionName)
                || update.getBuild() != getVersionCode(archive)) {
            throw new IOException("Приложение или версия внутри APK не совпадает с каталогом");
        }
        Signature[] installedSigners = getSigners(installedPackage);
        Signature[] updateSigners = getSigners(archive);
        boolean signaturesMatch = installedSigners != null && installedSigners.length > 0
                && updateSigners != null
                && new HashSet<>(Arrays.asList(installedSigners))
                .equals(new HashSet<>(Arrays.asList(updateSigners)));
        // A rotated signing key is accepted if its history contains the installed certificate.
        if (!signaturesMatch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && installedSigners != null && installedSigners.length == 1
                && archive.signingInfo != null && !archive.signingInfo.hasMultipleSigners()) {
            Signature[] history = archive.signingInfo.getSigningCertificateHistory();
            signaturesMatch = history != null
                    && Arrays.asList(history).contains(installedSigners[0]);
        }
        if (!signaturesMatch) {
            throw new IOException("Подпись APK отличается от подписи установленного плеера");
        }
    }

    private boolean isUpdateNewer(UpdateSource.UpdateInfo update) {
        // Both tests must pass: the build must be strictly greater, and compareVersions must not
        // rank the version below the installed one. Example: with installed build 40, a catalog
        // build of 40 is never newer, whatever its version name.
        return update != null && update.getBuild() > getVersionCode(installedPackage)
                && UpdateSource.compareVersions(
                update.getVersion(),
                installedPackage.versionName
        ) >= 0;
    }

    private boolean isDownloading() {
        return "downloading".equals(phase);
    }

    private boolean isBusy() {
        // completed, failed, cancelled and the empty start phase all count as idle.
        return isDownloading() || "verifying".equals(phase) || "installing".equals(phase);
    }

    private boolean isSessionInstalled() {
        // Compares the running package with the build and version saved before commit.
        return getVersionCode(installedPackage) == prefs.getLong("build", -1L)
                && installedPackage.versionName.equals(prefs.getString("version", ""));
    }

    private void markCompleted() {
        // Remembered so that the success broadcast for this session is still accepted after
        // sessionId is cleared.
        lastSessionId = sessionId;
        resetWithState("completed", "");
    }

    /**
     * Every terminal path ends here. It drops the pending intent and flags, clears all persisted
     * keys asynchronously and deletes the APK.
     */
    private void resetWithState(String nextPhase, String nextMessage) {
        confirmIntent = null;
        installReady = false;
        installerOpened = false;
        sessionId = -1;
        prefs.edit().clear().apply();
        getApkFile().delete();
        setState(nextPhase, nextMessage);
    }

    /**
     * Takes no lock itself; every caller is the constructor or already holds the monitor.
     */
    private void setState(String nextPhase, String nextMessage) {
        phase = nextPhase;
        message = nextMessage;
    }

    /**
     * Called from the download progress callback on the worker, so it takes the lock.
     */
    private synchronized void setDownloadedBytes(long bytes) {
        downloadedBytes = bytes;
    }

    private boolean isStale() {
        return lastCheckTime < 0L
                || SystemClock.elapsedRealtime() - lastCheckTime > CHECK_MAX_AGE;
    }

    private long getCommitAge() {
        // Uses wall-clock time because the start point is persisted, and elapsedRealtime restarts
        // at boot.
        return System.currentTimeMillis() - prefs.getLong("committedAt", 0L);
    }

    private File getPartFile() {
        return new File(appContext.getCacheDir(), "player-update.apk.part");
    }

    private File getApkFile() {
        return new File(appContext.getCacheDir(), "player-update.apk");
    }

    private void abandonSession(int id) {
        // Negative ids mean no session; runtime failures from the installer are ignored.
        if (id >= 0) try {
            packageInstaller.abandonSession(id);
        } catch (RuntimeException ignored) {
        }
    }

    private void launchMainActivity() {
        try {
            // NEW_TASK is required when starting an activity from the application context.
            appContext.startActivity(new Intent(appContext, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
        }
    }

    private static int getPackageFlags() {
        // Signing certificates exist from Android 9; older releases only offer the legacy
        // signatures.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    private static long getVersionCode(PackageInfo packageInfo) {
        // From Android 9 the long version code includes the major part; before that only the int
        // code exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    private static Signature[] getSigners(PackageInfo packageInfo) {
        // These are the signers the APK is currently signed with; rotation history is handled
        // separately in verifyApk.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return packageInfo.signatures;
        if (packageInfo.signingInfo == null) return null;
        return packageInfo.signingInfo.getApkContentsSigners();
    }

    private static String errorMessage(Exception e) {
        // Gives a generic message when the exception has none.
        return e.getMessage() == null ? "Не удалось выполнить обновление" : e.getMessage();
    }
}
