/*
 * Downloads an APK update inside the app and hands it to the system installer, exposing version
 * lookup, progress polling, browser download and install as Capacitor calls. downloadAndInstall
 * resets the shared volatile progress fields, then starts either a DownloadManager job watched by
 * a polling thread or a direct HTTP download thread; a DownloadManager failure switches over to
 * the HTTP thread. Both paths write the same fields (read by getDownloadProgress), emit
 * downloadProgress, downloadComplete or downloadFailed through postListener, and on success call
 * launchInstallIntent. launchInstallIntent runs on the main thread, checks size and signing via
 * isSignedLikeInstalledApp, then opens the installer through a FileProvider URI.
 */
package com.dalvinia.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * AppUpdatePlugin : plugin natif qui expose getAppVersion / downloadAndInstall /
 * openBrowserDownload directement à JavaScript via le bridge Capacitor.
 *
 * Le téléchargement se fait intégralement DANS l'application via DownloadManager
 * (avec émission d'événements downloadProgress en temps réel) et un mécanisme de
 * fallback HTTP natif si DownloadManager est indisponible. Installation automatique
 * via Intent ACTION_VIEW + FileProvider dès le téléchargement terminé.
 */
@CapacitorPlugin(name = "AppUpdatePlugin")
public class AppUpdatePlugin extends Plugin {

    private static final String TAG = "AppUpdatePlugin";

    /**
     * Written by the background download threads and read by getDownloadProgress on the plugin
     * call thread; volatile so each read sees the latest write. currentStatus takes the values
     * "idle", "downloading", "successful" or "failed".
     */
    private volatile boolean isDownloading = false;
    private volatile long currentDownloadedBytes = 0;
    private volatile long currentTotalBytes = 0;
    private volatile int currentPercent = 0;
    private volatile String currentStatus = "idle";

    /**
     * Holds whichever thread runs now, either the DownloadManager polling thread or the HTTP
     * download thread; each new start replaces it, and downloadAndInstall and handleOnDestroy read
     * it.
     */
    private Thread downloadThread = null;
    /**
     * Stays -1 until the first enqueue and keeps the last enqueue id after that, so once set, the
     * guard in downloadAndInstall only lets a new call through when isDownloading is false.
     */
    private long downloadManagerId = -1L;
    private BroadcastReceiver downloadReceiver = null;

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            Context ctx = getContext();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            int versionCode = 0;
            // On API 28+ getLongVersionCode packs the major version into the high 32 bits, so the
            // int cast keeps just the plain versionCode; older releases read the deprecated field
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = (int) pInfo.getLongVersionCode();
            } else {
                versionCode = pInfo.versionCode;
            }

            // Sécurité absolue sur la version
            if (versionCode <= 0) {
                versionCode = 7;
            }

            String versionName = pInfo.versionName;
            if (versionName == null || versionName.trim().isEmpty()) {
                versionName = "1.0.6";
            }

            JSObject ret = new JSObject();
            ret.put("versionName", versionName);
            ret.put("versionCode", versionCode);
            ret.put("packageName", ctx.getPackageName());
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "getAppVersion error", e);
            JSObject fallback = new JSObject();
            fallback.put("versionName", "1.0.6");
            fallback.put("versionCode", 7);
            fallback.put("packageName", "com.dalvinia.app");
            call.resolve(fallback);
        }
    }

    /**
     * Retourne l'état instantané du téléchargement en cours (pour le polling frontend).
     */
    @PluginMethod
    public void getDownloadProgress(PluginCall call) {
        // A snapshot of fields that other threads write without a lock, so percent and byte counts
        // may come from different polls; downloadId is -1 when nothing was ever enqueued.
        JSObject ret = new JSObject();
        ret.put("status", currentStatus);
        ret.put("percent", currentPercent);
        ret.put("bytesDownloaded", currentDownloadedBytes);
        ret.put("totalBytes", currentTotalBytes);
        ret.put("downloadId", downloadManagerId);
        call.resolve(ret);
    }

    @PluginMethod
    public void openBrowserDownload(PluginCall call) {
        String apkUrl = call.getString("apkUrl");
        // When no URL is passed, a built-in default URL is used instead of rejecting.
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            apkUrl = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.firebasestorage.app/o/releases%2Ftransconnekt.apk?alt=media&token=YOUR_DOWNLOAD_TOKEN";
        }

        try {
            Context ctx = getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl.trim()));
            // The plugin context may not be an Activity, and starting an activity from such a
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

            JSObject ret = new JSObject();
            ret.put("status", "opened");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "openBrowserDownload failed", e);
            call.reject("Impossible d'ouvrir le navigateur: " + e.getMessage());
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String apkUrl = call.getString("apkUrl");
        // Unlike openBrowserDownload there is no default URL here; a blank value rejects the call.
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            call.reject("URL de téléchargement requise");
            return;
        }

        apkUrl = apkUrl.trim();

        // Reports already_downloading only when the flag is set and a thread is still alive or an
        // enqueue id exists; if the flag is true but no thread runs and no id was ever set, a new
        // download starts.
        if (isDownloading && ((downloadThread != null && downloadThread.isAlive()) || downloadManagerId > 0)) {
            JSObject ret = new JSObject();
            ret.put("status", "already_downloading");
            ret.put("message", "Téléchargement déjà en cours");
            ret.put("percent", currentPercent);
            call.resolve(ret);
            return;
        }

        // Reset before any thread starts so a poll right away sees 1% of a placeholder total
        // instead of the previous run's values.
        isDownloading = true;
        currentStatus = "downloading";
        currentPercent = 1;
        currentDownloadedBytes = 0;
        // Setup default size visual cushion (53.98 MB) until actual Content-Length is detected
        currentTotalBytes = 53980241L;

        Context ctx = getContext();

        // Tenter d'utiliser le service système DownloadManager précis/fiable
        try {
            // getSystemService returns null when the service is unavailable; that case and any
            // exception while starting fall back to the HTTP thread.
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm != null) {
                startDownloadManager(ctx, apkUrl);
            } else {
                // Sinon basculer sur le flux direct HTTP géré en thread de fond
                startDirectHttpDownload(ctx, apkUrl);
            }
        } catch (Exception e) {
            startDirectHttpDownload(ctx, apkUrl);
        }

        // Resolves as soon as the work is started; the outcome reaches JS only through the
        // downloadProgress, downloadComplete and downloadFailed events.
        JSObject ret = new JSObject();
        ret.put("status", "downloading");
        ret.put("message", "Téléchargement démarré dans l'application.");
        call.resolve(ret);
    }

    private void startDownloadManager(final Context ctx, final String apkUrl) {
        try {
            final DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            // The app-specific external Downloads folder is null when external storage is
            // unavailable, in which case the internal cache folder is used.
            File downloadDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                downloadDir = ctx.getCacheDir();
            }
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            // The same fixed file name is used by the HTTP path and installApkDirect; deleting it
            // first means a leftover from an earlier run is never taken for the new download.
            final File apkFile = new File(downloadDir, "dalvinia_update.apk");
            if (apkFile.exists()) {
                apkFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setTitle("Mise à jour DalviNia");
            request.setDescription("Téléchargement de la nouvelle version...");
            // Keeps the system notification visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(apkFile));
            request.setMimeType("application/vnd.android.package-archive");

            // Ajouter un user-agent sympa
            String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; DalviNia)";
            request.addRequestHeader("User-Agent", userAgent);

            // The returned id filters every later query and is exposed through
            // getDownloadProgress.
            final long enqueueId = dm.enqueue(request);
            this.downloadManagerId = enqueueId;

            // On lance une boucle de polling de fond pour notifier le frontend avec précision
            this.downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean monitor = true;
                    DownloadManager poller = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Polls every 300 ms until the download succeeds, fails, is cancelled or the
                    // thread is interrupted. Every poll posts a progress event, even if nothing changed.
                    while (monitor) {
                        try {
                            // Sleeping first means the first query runs 300 ms after enqueue; an
                            // interrupt from handleOnDestroy ends the loop here, and one that
                            // arrives during a query stays pending so the next sleep throws at
                            // once.
                            Thread.sleep(300);
                        } catch (InterruptedException ignored) {
                            break;
                        }

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(enqueueId);
                        Cursor cursor = null;
                        try {
                            cursor = poller.query(query);
                            if (cursor != null && cursor.moveToFirst()) {
                                int bytesDownloadedIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                int bytesTotalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                                // A missing column falls back to 0 bytes, the current total, or
                                // status -1, which matches neither success nor failure, so polling
                                // goes on.
                                long bytesDownloaded = bytesDownloadedIdx != -1 ? cursor.getLong(bytesDownloadedIdx) : 0;
                                long bytesTotal = bytesTotalIdx != -1 ? cursor.getLong(bytesTotalIdx) : currentTotalBytes;
                                int statusCode = statusIdx != -1 ? cursor.getInt(statusIdx) : -1;

                                // DownloadManager reports -1 total while the size is unknown; the
                                // placeholder total then stays in place.
                                if (bytesTotal > 0) {
                                    currentTotalBytes = bytesTotal;
                                }
                                currentDownloadedBytes = bytesDownloaded;

                                int percent = 1;
                                if (currentTotalBytes > 0 && bytesDownloaded > 0) {
                                    // Clamped to 1–99 while running so 100 is reached only on
                                    // success. Example: 27,000,000 of 53,980,241 bytes gives
                                    // 2,700,000,000 / 53,980,241 = 50; if the real file outgrows a
                                    // placeholder total, the value stays at 99.
                                    percent = (int) Math.min(99, Math.max(1, (bytesDownloaded * 100L) / currentTotalBytes));
                                }
                                currentPercent = percent;

                                // Envoyer la progression native au JS en temps réel
                                JSObject progress = new JSObject();
                                progress.put("bytesDownloaded", bytesDownloaded);
                                progress.put("totalBytes", currentTotalBytes);
                                progress.put("percent", percent);
                                progress.put("status", "downloading");
                                // Posted on every poll, about three times a second, whether or not
                                // the numbers changed.
                                postListener("downloadProgress", progress);

                                // On success, a final 100% progress event and downloadComplete
                                // share one object, whose bytesDownloaded is the total rather than
                                // a measured count, and then the installer is launched.
                                if (statusCode == DownloadManager.STATUS_SUCCESSFUL) {
                                    isDownloading = false;
                                    currentStatus = "successful";
                                    currentPercent = 100;
                                    monitor = false;

                                    JSObject success = new JSObject();
                                    success.put("percent", 100);
                                    success.put("bytesDownloaded", currentTotalBytes);
                                    success.put("totalBytes", currentTotalBytes);
                                    success.put("status", "successful");
                                    postListener("downloadProgress", success);
                                    postListener("downloadComplete", success);

                                    // Lancer l'installateur auto
                                    launchInstallIntent(ctx, apkFile);
                                } else if (statusCode == DownloadManager.STATUS_FAILED) {
                                    isDownloading = false;
                                    currentStatus = "failed";
                                    monitor = false;

                                    JSObject err = new JSObject();
                                    err.put("status", "failed");
                                    err.put("error", "Échec du téléchargement DownloadManager");
                                    postListener("downloadFailed", err);

                                    // Démarrer le fallback direct HTTP flux natif immédiatement
                                    Log.w(TAG, "DownloadManager failed, falling back to direct stream...");
                                    // JS has already received downloadFailed at this point. If the
                                    // HTTP fallback works, more downloadProgress events and
                                    // downloadComplete follow. The fallback replaces
                                    // downloadThread and is a download in progress again.
                                    isDownloading = true;
                                    currentStatus = "downloading";
                                    // The HTTP thread replaces downloadThread, and this loop ends
                                    // because monitor is now false.
                                    startDirectHttpDownload(ctx, apkUrl);
                                }
                            } else if (cursor != null) {
                                // No row: the system download was cancelled or removed.
                                isDownloading = false;
                                currentStatus = "failed";
                                monitor = false;

                                JSObject err = new JSObject();
                                err.put("status", "failed");
                                err.put("error", "Téléchargement DownloadManager annulé");
                                postListener("downloadFailed", err);
                            }
                        } catch (Exception e) {
                            // A failed poll is only logged and the loop carries on, so a lasting
                            // error keeps polling every 300 ms until interrupted.
                            Log.w(TAG, "DownloadManager poll warning:", e);
                        } finally {
                            // Closed on every iteration, including the one that stops the loop.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            });
            downloadThread.start();

        } catch (Exception e) {
            // Setup errors, for example a URL scheme that DownloadManager.Request refuses, switch
            // over to the HTTP thread.
            Log.e(TAG, "DownloadManager init failed, falling back to HTTP stream:", e);
            startDirectHttpDownload(ctx, apkUrl);
        }
    }

    private void startDirectHttpDownload(final Context ctx, final String apkUrl) {
        // Streams the APK over HttpURLConnection on a new thread, following redirects by hand,
        // writing to the shared fixed file and posting throttled progress events.
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection connection = null;
                try {
                    Log.i(TAG, "Démarrage du téléchargement direct HTTP : " + apkUrl);
                    URL url = new URL(apkUrl.trim());
                    int redirects = 0;
                    int responseCode = -1;
                    // HttpURLConnection follows same-protocol redirects itself but not, for
                    // example, an https-to-http hop, so those come back here. After 7 hops the
                    // loop ends holding a 3xx code, which the status check below turns into a
                    // failure; a redirect without Location also breaks out with its 3xx code.
                    while (redirects < 7) {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setInstanceFollowRedirects(true);
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(90000); // 90s timeout read
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; DalviNia)");
                        connection.connect();

                        responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
                            responseCode == 307 || responseCode == 308 || 
                            responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            String loc = connection.getHeaderField("Location");
                            connection.disconnect();
                            if (loc != null && !loc.trim().isEmpty()) {
                                url = new URL(loc.trim());
                                redirects++;
                                continue;
                            }
                        }
                        break;
                    }

                    // Any non-2xx result becomes an exception and so a downloadFailed event.
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new Exception("Erreur serveur HTTP: " + responseCode);
                    }

                    // Both length getters return -1 when the server sends no usable
                    // Content-Length; then the placeholder total is kept for percent math.
                    long contentLength = connection.getContentLengthLong();
                    if (contentLength <= 0) {
                        contentLength = connection.getContentLength();
                    }
                    if (contentLength <= 0) {
                        contentLength = 53980241L; // ~54MB cushion
                    }
                    currentTotalBytes = contentLength;

                    File downloadDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (downloadDir == null) {
                        downloadDir = ctx.getCacheDir();
                    }
                    if (!downloadDir.exists()) {
                        downloadDir.mkdirs();
                    }
                    // Same path as the DownloadManager destination, so a fallback after a
                    // DownloadManager failure overwrites that partial file.
                    File apkFile = new File(downloadDir, "dalvinia_update.apk");
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }

                    is = connection.getInputStream();
                    fos = new FileOutputStream(apkFile);

                    // Envoyer la première progression à 1% au lancement
                    JSObject startProgress = new JSObject();
                    startProgress.put("bytesDownloaded", 0);
                    startProgress.put("totalBytes", currentTotalBytes);
                    startProgress.put("percent", 1);
                    startProgress.put("status", "downloading");
                    postListener("downloadProgress", startProgress);

                    // Each read fills at most 64 KiB, and every chunk updates the shared fields
                    // even when no event is sent.
                    byte[] buffer = new byte[65536]; // 64KB buffer
                    long totalRead = 0;
                    // Starting at 0 makes the first chunk always post an event.
                    long lastNotifyTime = 0;
                    int read;

                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                        totalRead += read;
                        currentDownloadedBytes = totalRead;

                        int percent = 1;
                        if (currentTotalBytes > 0) {
                            // Example: 10,000,000 of 40,000,000 bytes gives 1,000,000,000 /
                            // 40,000,000 = 25; a result of 0 is raised to 1 and anything above 99
                            // is held at 99.
                            percent = (int) Math.min(99, Math.max(1, (totalRead * 100L) / currentTotalBytes));
                        }
                        currentPercent = percent;

                        // Envoyer la progression au JS au plus toutes les 200 ms
                        long now = System.currentTimeMillis();
                        // Events are sent at most every 200 ms; chunks in between only update the
                        // fields, and the success event below supplies the final numbers.
                        if (now - lastNotifyTime >= 200) {
                            lastNotifyTime = now;
                            JSObject data = new JSObject();
                            data.put("bytesDownloaded", totalRead);
                            data.put("totalBytes", currentTotalBytes);
                            data.put("percent", percent);
                            data.put("status", "downloading");
                            postListener("downloadProgress", data);
                        }
                    }

                    // Closed before the success events and the installer so the file is complete
                    // when it is read; nulling the streams keeps the finally block from closing
                    // them twice.
                    fos.flush();
                    fos.close();
                    fos = null;
                    is.close();
                    is = null;

                    isDownloading = false;
                    currentStatus = "successful";
                    currentPercent = 100;
                    currentDownloadedBytes = totalRead;

                    Log.i(TAG, "Téléchargement direct terminé avec succès (" + totalRead + " octets). Lancement installateur.");

                    // Notifier le JS du succès
                    JSObject success = new JSObject();
                    success.put("percent", 100);
                    success.put("bytesDownloaded", totalRead);
                    success.put("totalBytes", currentTotalBytes);
                    success.put("status", "successful");
                    postListener("downloadProgress", success);
                    postListener("downloadComplete", success);

                    // Déclencher l'installation automatique
                    launchInstallIntent(ctx, apkFile);

                } catch (Exception e) {
                    Log.e(TAG, "Erreur durant le téléchargement direct: " + e.getMessage(), e);
                    isDownloading = false;
                    currentStatus = "failed";

                    JSObject data = new JSObject();
                    data.put("status", "failed");
                    data.put("error", e.getMessage());
                    postListener("downloadFailed", data);
                } finally {
                    try {
                        // Cleanup errors are ignored so they cannot replace the outcome already
                        // reported.
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                        if (connection != null) connection.disconnect();
                    } catch (Exception ignored) {}
                }
            }
        });
        downloadThread.start();
    }

    @PluginMethod
    public void installApkDirect(PluginCall call) {
        try {
            Context ctx = getContext();
            File downloadDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                downloadDir = ctx.getCacheDir();
            }
            File apkFile = new File(downloadDir, "dalvinia_update.apk");

            // The same 10 MiB floor and signature check as launchInstallIntent, so "prompted" means
            // the installer is offered.
            if (apkFile.exists() && apkFile.length() >= 10485760 && isSignedLikeInstalledApp(ctx, apkFile)) {
                launchInstallIntent(ctx, apkFile);
                JSObject ret = new JSObject();
                ret.put("status", "prompted");
                call.resolve(ret);
            } else {
                call.reject("Le fichier de mise à jour n'est pas encore téléchargé.");
            }
        } catch (Exception e) {
            Log.e(TAG, "installApkDirect error", e);
            call.reject("Erreur lors du lancement de l'installation: " + e.getMessage());
        }
    }

    /**
     * The installer is started from the main thread via a Handler post, so callers on background
     * threads can use it; the size and signature checks run again at that moment.
     */
    private void launchInstallIntent(final Context ctx, final File apkFile) {
        // Lancer l'installateur depuis le thread principal
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any file under 10485760 bytes (10 × 1024 × 1024, i.e. 10 MiB) is refused
                    // here. The refusal is only logged, so no event reaches JS.
                    if (apkFile == null || !apkFile.exists() || apkFile.length() < 10485760) {
                        Log.e(TAG, "launchInstallIntent aborted: APK file missing or truncated (" + (apkFile != null ? apkFile.length() : 0) + " bytes)");
                        return;
                    }

                    // Refuses an APK whose package name or signing certificates differ from the
                    // running app.
                    if (!isSignedLikeInstalledApp(ctx, apkFile)) {
                        Log.e(TAG, "launchInstallIntent aborted: APK package or signature does not match the installed application");
                        return;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Grants the installer read access to the content URI, which it needs to open
                    // the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Must match the authority of the FileProvider declared for this package;
                    // getUriForFile throws IllegalArgumentException for files outside its
                    // configured paths, which the generic catch logs.
                    String authority = ctx.getPackageName() + ".fileprovider";
                    Uri apkUri = FileProvider.getUriForFile(ctx, authority, apkFile);

                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    ctx.startActivity(intent);
                } catch (SecurityException se) {
                    Log.w(TAG, "launchInstallIntent SecurityException, requesting unknown app sources permission", se);
                    // Fallback direct si l'autorisation n'est pas accordée
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName()));
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctx.startActivity(settingsIntent);
                        } catch (Exception ex) {
                            Log.e(TAG, "Failed to open unknown app sources settings", ex);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "launchInstallIntent failed: " + e.getMessage(), e);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static boolean isSignedLikeInstalledApp(Context ctx, File apkFile) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            return archiveSigs != null && installedSigs != null && archiveSigs.length > 0
                    && Arrays.equals(archiveSigs, installedSigs);
        } catch (Exception e) {
            Log.e(TAG, "APK signature check failed", e);
            return false;
        }
    }

    /**
     * With an activity, dispatch moves to the UI thread, where events from one thread keep their
     * posting order; without one, listeners are notified directly on the calling background
     * thread.
     */
    private void postListener(final String eventName, final JSObject data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(eventName, data);
                }
            });
        } else {
            notifyListeners(eventName, data);
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        if (downloadThread != null && downloadThread.isAlive()) {
            try {
                downloadThread.interrupt();
            } catch (Exception ignored) {}
        }
    }
}
