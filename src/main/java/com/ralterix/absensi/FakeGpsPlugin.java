/*
 * Gives the web layer two location checks as a Capacitor plugin. checkFakeGps runs three tests in
 * order (a fixed list of spoofing package names, non-system apps holding the mock-location app-op,
 * and the mock flag on recent last-known fixes); any hit sets isFakeGps, and reason keeps the text
 * of the first hit. getCurrentPosition obtains the location permission through Capacitor's
 * callback, then fetchFreshLocation asks requestSingleFix for one fix from GPS and, within one
 * overall deadline, from the network provider, ending in resolveLocation or a rejection. No state
 * is kept between calls.
 */
package com.ralterix.absensi;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plugin pemeriksaan lokasi GPS asli (anti fake GPS).
 *
 * Dua fungsi:
 *  - checkFakeGps: mendeteksi fake GPS lewat daftar aplikasi pemalsu lokasi, izin
 *    mock location (AppOps), serta flag mock pada lokasi terakhir yang masih baru.
 *  - getCurrentPosition: meminta satu titik GPS/jaringan baru dari provider dengan
 *    batas waktu, lalu melaporkan umur dan flag mock titik tersebut.
 */
@CapacitorPlugin(
    name = "FakeGpsDetector",
    permissions = {
        @Permission(
            alias = FakeGpsPlugin.LOCATION_ALIAS,
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class FakeGpsPlugin extends Plugin {

    // Shared by the @Permission annotation and every permission check, so both must use this same
    // string.
    static final String LOCATION_ALIAS = "location";

    /** Rentang timeout pengambilan titik segar (milidetik). */
    private static final int DEFAULT_TIMEOUT_MS = 15000;
    // Caller timeouts are clamped into this range: 1,000 becomes 3,000, 90,000 becomes 60,000, and
    // no timeout gives 15,000.
    private static final int MIN_TIMEOUT_MS = 3000;
    private static final int MAX_TIMEOUT_MS = 60000;

    // Matched by exact package name; list order decides which one is reported when several are
    // installed.
    private static final String[] KNOWN_FAKE_GPS_PACKAGES = {
        "com.lexa.fakegps",
        "com.lexa.fakegpsdonate",
        "com.rosteam.gpsemulator",
        "com.incorporateapps.fakegps.fre",
        "com.incorporateapps.fakegps",
        "com.fakegps.mock",
        "com.gsmartstudio.fakegps",
        "com.theappninjas.fakegpsjoystick",
        "com.theappninjas.gpsjoystick",
        "com.fly.gps",
        "com.lkr.mockgps",
        "com.marlon.floating.fake.location",
        "com.marlove.fackgps",
        "com.ninja.fakelocation",
        "com.mock.gps",
        "com.location.fakelocator",
        "ru.gavrikov.mocklocations"
    };

    // Always resolves; each step swallows its own exceptions, so a false flag can mean either
    // nothing found or the check could not run.
    @PluginMethod
    public void checkFakeGps(PluginCall call) {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();

        // Flags start false and strings empty; each step can only turn them on, never clear them.
        boolean isFakeGps = false;
        boolean isMockLocation = false;
        boolean isAppInstalled = false;
        String detectedAppName = "";
        boolean isMockSettingEnabled = false;
        String reason = "";

        // 1. Deteksi aplikasi Fake GPS yang umum
        for (String pkg : KNOWN_FAKE_GPS_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means it is present.
                pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                isFakeGps = true;
                isAppInstalled = true;
                detectedAppName = pkg;
                reason = "Aplikasi pemalsu lokasi (" + pkg + ") terpasang di perangkat.";
                break;
            } catch (Exception ignored) {
                // aplikasi tidak terpasang
            }
        }

        // 2. Periksa mock location dari opsi pengembang.
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps != null) {
                List<ApplicationInfo> installed = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo info : installed) {
                    // System apps and this app are skipped; of the rest, only apps declaring
                    // ACCESS_MOCK_LOCATION are checked, and the first whose op is MODE_ALLOWED
                    // ends the loop.
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    if (info.packageName.equals(context.getPackageName())) continue;

                    if (memintaIzinMockLocation(pm, info.packageName)) {
                        int mode = appOps.checkOpNoThrow(
                            AppOpsManager.OPSTR_MOCK_LOCATION,
                            info.uid,
                            info.packageName
                        );
                        if (mode == AppOpsManager.MODE_ALLOWED) {
                            isFakeGps = true;
                            isMockSettingEnabled = true;
                            // A reason set in step 1 is kept; this text is used only when no
                            // listed package matched.
                            if (reason.isEmpty()) {
                                reason = "Aplikasi mock location aktif di Opsi Pengembang: " + info.packageName;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // 3. Periksa flag mock pada lokasi terakhir GPS dan jaringan.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location locGps = null;
        Location locNet = null;
        if (locationManager != null) {
            try {
                // Last-known fixes are read only with fine location granted; without it both stay
                // null and step 3 finds nothing.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    locGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    locNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (SecurityException ignored) {}
        }

        // Buang lokasi terakhir yang sudah terlalu lama.
        if (!masihBaru(locGps)) locGps = null;
        if (!masihBaru(locNet)) locNet = null;

        // Fixes older than five minutes or dated in the future were already dropped, so a stale
        // mocked fix does not count. GPS is checked first; the network fix is examined only when
        // GPS has no fix or an unmocked one.
        if (locGps != null && checkIsMockLocation(locGps)) {
            isFakeGps = true;
            isMockLocation = true;
            if (reason.isEmpty()) { reason = "Sinyal GPS terdeteksi dimanipulasi oleh Mock Provider (isMock=true)."; }
        } else if (locNet != null && checkIsMockLocation(locNet)) {
            isFakeGps = true;
            isMockLocation = true;
            if (reason.isEmpty()) { reason = "Sinyal Jaringan terdeteksi dimanipulasi oleh Mock Provider."; }
        }

        JSObject result = new JSObject();
        result.put("isFakeGps", isFakeGps);
        result.put("isMockLocation", isMockLocation);
        result.put("isAppInstalled", isAppInstalled);
        result.put("detectedAppName", detectedAppName);
        result.put("isMockSettingEnabled", isMockSettingEnabled);
        result.put("reason", reason);

        // Coordinates come from the GPS fix when present, else the network fix; with neither,
        // latitude, longitude and accuracy are left out.
        if (locGps != null) {
            result.put("latitude", locGps.getLatitude());
            result.put("longitude", locGps.getLongitude());
            result.put("accuracy", locGps.getAccuracy());
        } else if (locNet != null) {
            result.put("latitude", locNet.getLatitude());
            result.put("longitude", locNet.getLongitude());
            result.put("accuracy", locNet.getAccuracy());
        }

        call.resolve(result);
    }

    /**
     * Ambil satu titik GPS/jaringan baru dari provider.
     *
     * Alur:
     * 1. Periksa izin + layanan lokasi perangkat.
     * 2. GPS (utama, 70% timeout bila jaringan juga aktif) lalu jaringan (cadangan, sisa waktu).
     * 3. API 30+ memakai getCurrentLocation dengan CancellationSignal yang dibatalkan saat
     *    timeout; API lama memakai requestLocationUpdates yang dilepas setelah fix pertama
     *    atau timeout.
     * 4. Resolve titik pertama; reject TIMEOUT/LOCATION_DISABLED bila gagal.
     */
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // Without the alias granted, the call is resumed in locationPermissionCallback, found by
        // its name string, after the user answers the prompt.
        if (getPermissionState(LOCATION_ALIAS) != PermissionState.GRANTED) {
            requestPermissionForAlias(LOCATION_ALIAS, call, "locationPermissionCallback");
            return;
        }
        fetchFreshLocation(call);
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // Re-checked after the prompt; a denial or dismissed prompt rejects with
        // PERMISSION_DENIED.
        if (getPermissionState(LOCATION_ALIAS) == PermissionState.GRANTED) {
            fetchFreshLocation(call);
            return;
        }
        call.reject(
            "Izin lokasi akurat (presisi) belum diberikan. Aktifkan izin Lokasi > Akurat untuk aplikasi ini.",
            "PERMISSION_DENIED"
        );
    }

    private void fetchFreshLocation(PluginCall call) {
        Context context = getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            call.reject("Layanan lokasi perangkat tidak tersedia.", "NO_LOCATION_SERVICE");
            return;
        }

        boolean gpsAktif;
        // Any exception from isProviderEnabled counts as the provider being off.
        try { gpsAktif = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); }
        catch (Exception e) { gpsAktif = false; }

        boolean jaringanAktif;
        try { jaringanAktif = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }
        catch (Exception e) { jaringanAktif = false; }

        // Rejects at once when neither provider is on, instead of waiting out a timeout.
        if (!gpsAktif && !jaringanAktif) {
            call.reject("GPS / layanan lokasi perangkat nonaktif. Nyalakan Lokasi lalu coba lagi.", "LOCATION_DISABLED");
            return;
        }

        Integer timeoutArg = call.getInt("timeout", DEFAULT_TIMEOUT_MS);
        int timeoutMs = timeoutArg != null ? timeoutArg : DEFAULT_TIMEOUT_MS;
        timeoutMs = Math.max(MIN_TIMEOUT_MS, Math.min(MAX_TIMEOUT_MS, timeoutMs));

        // On the boot clock, so a wall-clock change cannot stretch or shrink the wait; it bounds
        // the GPS attempt and the fallback together.
        final long deadlineMs = SystemClock.elapsedRealtime() + timeoutMs;
        final boolean adaJaringanCadangan = gpsAktif && jaringanAktif;

        if (gpsAktif) {
            // GPS mendapat sebagian anggaran waktu; sisanya disediakan untuk jaringan bila GPS gagal.
            int jatahGps = adaJaringanCadangan ? (int) (timeoutMs * 0.70) : timeoutMs;
            requestSingleFix(locationManager, LocationManager.GPS_PROVIDER, jatahGps, firstFix -> {
                if (firstFix != null) {
                    resolveLocation(call, firstFix);
                    return;
                }
                long sisaMs = deadlineMs - SystemClock.elapsedRealtime();
                // The fallback runs only when more than 1,000 ms remain; otherwise the call is
                // rejected with TIMEOUT at once.
                if (adaJaringanCadangan && sisaMs > 1000) {
                    // The cast cannot overflow, since the time left is at most the clamped timeout
                    // of 60,000 ms.
                    requestSingleFix(locationManager, LocationManager.NETWORK_PROVIDER, (int) sisaMs, fallbackFix -> {
                        if (fallbackFix != null) resolveLocation(call, fallbackFix);
                        else rejectTimeout(call);
                    });
                } else {
                    rejectTimeout(call);
                }
            });
        } else {
            // Hanya jaringan yang aktif.
            requestSingleFix(locationManager, LocationManager.NETWORK_PROVIDER, timeoutMs, firstFix -> {
                if (firstFix != null) resolveLocation(call, firstFix);
                else rejectTimeout(call);
            });
        }
    }

    private void rejectTimeout(PluginCall call) {
        call.reject(
            "Gagal mendapatkan titik GPS terbaru. Pastikan GPS menyala dan Anda berada di area dengan sinyal baik, lalu coba lagi.",
            "TIMEOUT"
        );
    }

    /**
     * Minta SATU titik dari provider tertentu. Callback dipanggil tepat sekali:
     * dengan lokasi, atau null bila gagal atau timeout.
     */
    private void requestSingleFix(LocationManager locationManager, String provider, int timeoutMs, FixCallback callback) {
        // Timeouts are posted to the main looper and fixes are delivered on the main thread, and
        // the AtomicBoolean lets only the first of timeout, fix or error reach callback.
        Handler handler = new Handler(Looper.getMainLooper());
        AtomicBoolean finished = new AtomicBoolean(false);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30+: fix tunggal resmi dengan opsi pembatalan.
                CancellationSignal cancellationSignal = new CancellationSignal();
                // Cancels the request and sends null; a fix arriving later is ignored because
                // finished is already set.
                final Runnable timeoutTask = () -> {
                    if (finished.compareAndSet(false, true)) {
                        cancellationSignal.cancel();
                        callback.onResult(null);
                    }
                };
                handler.postDelayed(timeoutTask, timeoutMs);

                // getCurrentLocation can also deliver null when no fix is obtained; that null
                // reaches callback just like a timeout.
                locationManager.getCurrentLocation(
                    provider,
                    cancellationSignal,
                    ContextCompat.getMainExecutor(getContext()),
                    location -> {
                        if (finished.compareAndSet(false, true)) {
                            handler.removeCallbacks(timeoutTask);
                            callback.onResult(location);
                        }
                    }
                );
                return;
            }

            // API < 30: minta update (minTime=0, minDistance=0) lalu matikan pendaftaran setelah fix pertama.
            final LocationListener[] holder = new LocationListener[1];
            final Runnable timeoutTask = () -> {
                if (finished.compareAndSet(false, true)) {
                    try {
                        // Unregisters so the provider does not keep running after the timeout.
                        if (holder[0] != null) locationManager.removeUpdates(holder[0]);
                    } catch (Exception ignored) {}
                    callback.onResult(null);
                }
            };

            holder[0] = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (finished.compareAndSet(false, true)) {
                        handler.removeCallbacks(timeoutTask);
                        // Unregisters after the first fix, since minTime 0 and minDistance 0 would
                        // keep delivering fixes.
                        try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
                        callback.onResult(location);
                    }
                }
                @Override public void onProviderDisabled(String p) {
                    // Provider yang diminta padam saat meminta — gagal lebih cepat
                    // supaya request bisa diteruskan ke cadangan.
                    if (provider.equals(p)) {
                        handler.removeCallbacks(timeoutTask);
                        // Takes the timeout path at once: the listener is removed and null is
                        // sent, which lets fetchFreshLocation move on to the network provider.
                        timeoutTask.run();
                    }
                }
                @Override public void onProviderEnabled(String p) {}
                @Override public void onStatusChanged(String p, int s, Bundle b) {}
            };

            handler.postDelayed(timeoutTask, timeoutMs);
            locationManager.requestLocationUpdates(provider, 0L, 0f, holder[0], Looper.getMainLooper());
        } catch (Exception e) {
            // SecurityException (izin dicabut di tengah) atau provider tidak tersedia.
            if (finished.compareAndSet(false, true)) {
                // The handler is new for each request, so this clears only this request's pending
                // timeout.
                handler.removeCallbacksAndMessages(null);
                // A revoked permission or an unknown provider ends in the same null as a timeout,
                // so the caller may still try the fallback.
                callback.onResult(null);
            }
        }
    }

    /** Callback selesai menunggu satu titik: null berarti gagal/timeout. */
    private interface FixCallback {
        /**
         * Reached once per requestSingleFix call; null means no fix before the timeout or an
         * error.
         */
        void onResult(@Nullable Location location);
    }

    private void resolveLocation(PluginCall call, @NonNull Location location) {
        // Age on the boot clock: if now is 10,000,000,000 ns since boot and the fix was taken at
        // 7,500,000,000 ns, ageMs is 2,500.
        long umurMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;

        JSObject result = new JSObject();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        // Accuracy is omitted rather than sent as 0 when the fix has none.
        if (location.hasAccuracy()) result.put("accuracy", location.getAccuracy());
        // timestamp is the fix's wall-clock time, while ageMs comes from the boot clock and
        // ignores clock changes.
        result.put("timestamp", location.getTime());
        result.put("ageMs", umurMs);
        result.put("provider", location.getProvider());
        // Only reported here; refusing a mocked fix is left to the web side.
        result.put("isMock", checkIsMockLocation(location));
        call.resolve(result);
    }

    private boolean checkIsMockLocation(@Nullable Location location) {
        if (location == null) return false;
        // isMock exists from API 31; older devices use isFromMockProvider for the same flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return location.isMock();
        return location.isFromMockProvider();
    }

    private boolean memintaIzinMockLocation(PackageManager pm, String packageName) {
        try {
            PackageInfo pkg = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // A package declaring no permissions has a null array; lookup errors also count as not
            // requesting.
            if (pkg.requestedPermissions == null) return false;
            for (String perm : pkg.requestedPermissions) {
                if (Manifest.permission.ACCESS_MOCK_LOCATION.equals(perm)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Lokasi dianggap masih baru bila umurnya antara 0 dan 5 menit (300.000 ms).
     */
    private boolean masihBaru(@Nullable Location location) {
        if (location == null) return false;
        long umurMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        // A negative age, meaning a fix dated after now on the boot clock, is not recent; exactly
        // 300,000 ms still is.
        return umurMs >= 0 && umurMs <= 300000L;
    }
}
