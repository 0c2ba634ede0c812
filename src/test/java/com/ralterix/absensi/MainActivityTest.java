/*
 * Checks that the launcher intent points at MainActivity, and that the bridge holds the two plugin
 * classes under the ids FakeGpsDetector and AppUtils. It also checks that the WebView loaded the
 * bridge's app URL. Finally it requests the root page from the bridge's local server with a
 * hand-built main-frame GET and looks for the bundled page's title in the returned HTML.
 */
package com.ralterix.absensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/** The launcher activity starts the bridge with both plugins and the web app from assets/public. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BridgeCase {
    @Test
    public void startsBridgeWithBothPluginsAndLoadsLocalWebApp() throws Exception {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(FakeGpsPlugin.class, bridge.getPlugin("FakeGpsDetector").getPluginClass());
        assertEquals(AppUtilsPlugin.class, bridge.getPlugin("AppUtils").getPluginClass());

        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // WebResourceRequest is an interface, so an anonymous class supplies just the URL, method
        // and flags the local server reads.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(
            new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(bridge.getAppUrl() + "/"); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            });
        assertNotNull(page);
        // The \A delimiter makes Scanner return the whole stream as one token.
        String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("<title>Absensi</title>"));
    }
}
