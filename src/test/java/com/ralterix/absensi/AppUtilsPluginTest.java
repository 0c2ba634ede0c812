/*
 * Drives the AppUtils plugin through the web bridge that BridgeCase sets up, then checks both its
 * JSON answers and what it does on the shadowed device. Each test posts a call and reads the
 * reply's data or error code. It then inspects the intents the activity started, or the cache
 * folder the plugin wrote to. The tests cover the boot clock report, opening https links, opening
 * the notification settings with a fallback, and writing base64 attachments that are shared
 * through the FileProvider.
 */
package com.ralterix.absensi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The AppUtils plugin called through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsPluginTest extends BridgeCase {
    /**
     * A minimal PDF as ASCII bytes, holding only a header and an end marker; it is compared byte
     * for byte after it goes through base64, a cache file and a content URI.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void waktuSejakBootReportsBootClockAndBootCount() throws Exception {
        // Advancing the shadow clock makes elapsed realtime clearly nonzero, so the reported ms
        // and the boot time derived from it are not trivially zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(400));
        long before = System.currentTimeMillis();
        JSONObject data = call("AppUtils", "waktuSejakBoot", "{}").getJSONObject("data");
        // The shadow clock stands still unless advanced, so elapsed realtime read after the call
        // equals the value the plugin read.
        long ms = SystemClock.elapsedRealtime();
        assertEquals(ms, data.getLong("ms"));
        long bootWallMs = data.getLong("bootWallMs");
        // The plugin's boot wall time must fall between the wall clock before and after the call,
        // each minus ms; for example ms 400100 and before 1000000 give a lower bound of 599900.
        assertTrue(bootWallMs >= before - ms && bootWallMs <= System.currentTimeMillis() - ms);
        // With no BOOT_COUNT setting present, the plugin is expected to report -1.
        assertEquals(-1, data.getInt("bootCount"));

        // Writing the global setting through the content resolver changes what the next call
        // reports.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        assertEquals(7, call("AppUtils", "waktuSejakBoot", "{}").getJSONObject("data").getInt("bootCount"));
    }

    @Test
    public void openExternalUrlStartsBrowserForHttpsOnly() throws Exception {
        // The spaces around the URL must be trimmed, because the started intent carries the URI
        // without them.
        assertTrue(call("AppUtils", "openExternalUrl", "{\"url\":\" https://example.org/a?b=1 \"}").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/a?b=1"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An empty string, a plain http URL and an https scheme without // are each refused.
        for (String url : new String[] { "", "http://example.org", "https:foo" }) {
            assertEquals("INVALID_URL", errorCode(call("AppUtils", "openExternalUrl", "{\"url\":\"" + url + "\"}")));
        }

        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // plugin must turn that into NO_BROWSER.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("NO_BROWSER", errorCode(call("AppUtils", "openExternalUrl", "{\"url\":\"https://example.org\"}")));
    }

    @Test
    public void openAppNotificationSettingsFallsBackToDetailsScreen() throws Exception {
        // Activities are not checked yet, so the first choice, the notification settings screen
        // with the package extra, starts directly.
        assertTrue(call("AppUtils", "openAppNotificationSettings", "{}").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.ralterix.absensi", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Only the details screen can be resolved: the notification screen throws, the fallback opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Details");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        // The filter matches the fallback intent's shape: the details action, the default category
        // that implicit starts require, and the package data scheme.
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
        assertTrue(call("AppUtils", "openAppNotificationSettings", "{}").getBoolean("success"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.ralterix.absensi"), started.getData());
    }

    @Test
    public void openFileWritesAttachmentAndSharesItThroughFileProvider() throws Exception {
        String data = Base64.encodeToString(PDF, Base64.NO_WRAP);
        // Only the second attachment is expected to remain in the folder, so each openFile call
        // must clear earlier files before writing.
        call("AppUtils", "openFile", "{\"data\":\"" + data + "\",\"nama\":\"lama.pdf\",\"mime\":\"application/pdf\"}");
        JSONObject reply = call("AppUtils", "openFile",
            "{\"data\":\"" + data + "\",\"nama\":\"surat izin.pdf\",\"mime\":\"application/pdf\"}");
        assertTrue(reply.getBoolean("success"));

        File dir = new File(activity.getCacheDir(), "lampiran");
        // The space in the given name is expected to become an underscore.
        assertArrayEquals(new String[] { "surat_izin.pdf" }, dir.list());
        assertArrayEquals(PDF, Files.readAllBytes(new File(dir, "surat_izin.pdf").toPath()));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real view intent in EXTRA_INTENT, so the checks go to the inner
        // intent.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The authority is the package name plus .fileprovider, and the lampiran path maps to the
        // cache folder that was written.
        assertEquals(Uri.parse("content://com.ralterix.absensi.fileprovider/lampiran/surat_izin.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver proves the provider serves the same bytes. This
        // works because BridgeCase clears FileProvider's static root cache before each test.
        assertArrayEquals(PDF, activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test
    public void openFileRejectsBadInputAndKeepsNamesInsideCache() throws Exception {
        String data = Base64.encodeToString(PDF, Base64.NO_WRAP);
        // Missing data is reported before the mime type is checked; with valid data, a missing
        // mime gives INVALID_MIME.
        assertEquals("INVALID_DATA", errorCode(call("AppUtils", "openFile", "{\"mime\":\"application/pdf\"}")));
        assertEquals("INVALID_MIME", errorCode(call("AppUtils", "openFile", "{\"data\":\"" + data + "\"}")));
        // A data string that is not valid base64 is refused as INVALID_DATA.
        assertEquals("INVALID_DATA", errorCode(call("AppUtils", "openFile", "{\"data\":\"Zm9v=YmFy\",\"mime\":\"application/pdf\"}")));

        assertTrue(call("AppUtils", "openFile",
            "{\"data\":\"" + data + "\",\"nama\":\"../a.pdf\",\"mime\":\"application/pdf\"}").getBoolean("success"));
        // The expected name shows the slash turned into an underscore and the leading dots kept
        // behind a lampiran prefix, so the file stays inside the folder.
        assertArrayEquals(new String[] { "lampiran.._a.pdf" }, new File(activity.getCacheDir(), "lampiran").list());
    }
}
