/*
 * Exposes small native helpers to the web layer as a Capacitor plugin, and each method ends its
 * PluginCall with exactly one resolve or reject. waktuSejakBoot reports boot-clock time, the two
 * open methods hand off to other activities through intents, and openFile turns base64 data into a
 * file in private cache shared through a content URI. The methods share no mutable state, and
 * openFile alone owns the cache folder, which it empties before each write.
 */
package com.ralterix.absensi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Plugin utilitas umum untuk aplikasi.
 *
 * - waktuSejakBoot: sumber waktu MONOTONIK dari layer native (SystemClock.elapsedRealtime).
 *   Tidak dipengaruhi perubahan jam dinding yang di-set user.
 *
 * - openExternalUrl: buka tautan HTTPS di browser bawaan perangkat.
 *
 * - openAppNotificationSettings: buka layar pengaturan notifikasi aplikasi.
 *
 * - openFile: buka berkas lampiran dengan aplikasi eksternal. Berkas ditulis ke cache
 *   privat (cacheDir/lampiran/) dan dibagikan lewat FileProvider, sehingga tidak
 *   memerlukan izin penyimpanan eksternal.
 */
@CapacitorPlugin(name = "AppUtils")
public class AppUtilsPlugin extends Plugin {

    /**
     * Subfolder of cacheDir used by openFile, and also the prefix given to sanitized names that
     * come out empty or start with a dot.
     */
    private static final String FOLDER_CACHE = "lampiran";

    /** Jenis berkas yang diizinkan untuk dibuka. */
    private static final List<String> MIME_DIIZINKAN = Arrays.asList(
        "application/pdf",
        "image/jpeg",
        "image/png",
        "image/webp",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/msword",
        "application/vnd.ms-excel",
        "application/vnd.ms-powerpoint",
        "application/zip",
        "text/plain",
        "text/csv",
        "image/gif",
        "video/mp4"
    );

    /**
     * Waktu sejak boot (monotonik, milidetik) + nomor boot. Jam perangkat
     * (System.currentTimeMillis) hanya dipakai untuk menghitung bootWallMs,
     * yaitu perkiraan saat boot menurut jam dinding.
     */
    @PluginMethod
    public void waktuSejakBoot(PluginCall call) {
        // Milliseconds since boot, counting deep sleep; it only grows within one boot, so the web
        // side can compare two readings even if the user changes the clock.
        long elapsedMs = SystemClock.elapsedRealtime();

        // Stays -1 when the setting is missing or reading it throws, so callers must treat -1 as
        // unknown rather than as a boot number.
        int bootCount = -1;
        try {
            bootCount = Settings.Global.getInt(
                getContext().getContentResolver(),
                Settings.Global.BOOT_COUNT,
                -1
            );
        } catch (Exception ignored) {}

        JSObject result = new JSObject();
        result.put("ms", elapsedMs);
        result.put("bootCount", bootCount);
        // Wall-clock estimate of the boot instant: with the clock at 1,000,000 ms and 400,000 ms
        // since boot this gives 600,000; it shifts when the wall clock is changed, while ms and
        // bootCount do not.
        result.put("bootWallMs", System.currentTimeMillis() - elapsedMs);
        call.resolve(result);
    }

    /**
     * Buka tautan HTTPS di browser bawaan perangkat lewat intent.
     * Hanya skema https yang diizinkan.
     */
    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("URL tidak boleh kosong", "INVALID_URL");
            return;
        }

        Uri uri = Uri.parse(url.trim());
        // Rejects any scheme other than https in any letter case, and https URIs without a host,
        // such as "https:foo", which parses as opaque.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            call.reject("Hanya URL HTTPS yang diizinkan", "INVALID_URL");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Reported as NO_BROWSER so the web side can tell a missing handler apart from other
            // OPEN_FAILED errors.
            call.reject("Tidak ada aplikasi browser untuk membuka tautan", "NO_BROWSER", e);
        } catch (Exception e) {
            call.reject("Gagal membuka tautan: " + e.getMessage(), "OPEN_FAILED", e);
        }
    }

    /**
     * Buka layar pengaturan notifikasi untuk aplikasi ini; bila gagal, buka
     * layar detail aplikasi.
     */
    @PluginMethod
    public void openAppNotificationSettings(PluginCall call) {
        String pkg = getContext().getPackageName();
        try {
            Intent intent;
            // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist only from API 26, so
            // older devices go straight to the app details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
            } else {
                // Fallback API < 26 ke layar detail aplikasi, tempat izin notifikasi diatur.
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)
                );
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // The details screen is tried once more; only if that also fails is the call rejected,
            // with the second error's message.
            try {
                Intent fallback = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)
                );
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
                call.resolve();
            } catch (Exception e2) {
                call.reject("Gagal membuka pengaturan notifikasi: " + e2.getMessage(), "OPEN_FAILED", e2);
            }
        }
    }

    /**
     * Buka berkas lampiran dengan aplikasi eksternal lewat ACTION_VIEW + chooser.
     * Berkas di-decode dari base64, ditulis ke cache privat, lalu dibagikan lewat
     * FileProvider (content://) dengan flag izin baca sementara.
     */
    @PluginMethod
    public void openFile(PluginCall call) {
        String dataBase64 = call.getString("data");
        String namaArg = call.getString("nama", "lampiran");
        // Without a mime argument the default application/octet-stream is used, which is not in
        // MIME_DIIZINKAN, so such a call is always rejected with INVALID_MIME.
        String mime = call.getString("mime", "application/octet-stream");

        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("Data berkas kosong", "INVALID_DATA");
            return;
        }
        // Exact, case-sensitive match, so "application/PDF" or a type with parameters is rejected.
        if (mime == null || !MIME_DIIZINKAN.contains(mime)) {
            call.reject("Jenis berkas tidak didukung", "INVALID_MIME");
            return;
        }

        // Sanitasi nama berkas agar tidak bisa lolos dari folder cache privat
        // (mis. "../" path traversal) dan tidak dimulai titik.
        String nama = (namaArg == null ? "" : namaArg).replaceAll("[^A-Za-z0-9._-]", "_");
        // ".pdf" becomes "lampiran.pdf", an empty name becomes "lampiran", and "../a.pdf" first
        // becomes ".._a.pdf" and then "lampiran.._a.pdf".
        if (nama.isEmpty() || nama.startsWith(".")) nama = FOLDER_CACHE + nama;
        // Keeps the last 120 characters so the extension survives: a 130-character name loses its
        // first 10.
        if (nama.length() > 120) nama = nama.substring(nama.length() - 120);

        try {
            File dir = new File(getContext().getCacheDir(), FOLDER_CACHE);
            // A failed mkdirs ends the call with OPEN_FAILED before anything is deleted or
            // written.
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Folder cache tidak dapat dibuat", "OPEN_FAILED");
                return;
            }

            // Bersihkan berkas lama agar cache tidak terus membengkak.
            File[] lama = dir.listFiles();
            // Only the newest attachment is kept: every file left from earlier calls is deleted
            // first, a null listing skips this step and failed deletes are ignored.
            if (lama != null) {
                for (File berkasLama : lama) {
                    //noinspection ResultOfMethodCallIgnored
                    berkasLama.delete();
                }
            }

            File berkas = new File(dir, nama);
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // INVALID_DATA.
            byte[] bytes = Base64.decode(dataBase64, Base64.DEFAULT);
            try (FileOutputStream out = new FileOutputStream(berkas)) {
                out.write(bytes);
            }

            // getUriForFile also throws IllegalArgumentException when the file lies outside the
            // FileProvider's configured paths, so INVALID_DATA can come from either step.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                berkas
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            // Grants the chosen app temporary read access to this one content URI, so no storage
            // permission is involved.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Buka lampiran dengan");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Tidak ada aplikasi untuk membuka berkas ini", "NO_APP", e);
        } catch (IllegalArgumentException e) {
            call.reject("Data berkas tidak valid", "INVALID_DATA", e);
        } catch (Exception e) {
            call.reject("Gagal membuka berkas: " + e.getMessage(), "OPEN_FAILED", e);
        }
    }
}
