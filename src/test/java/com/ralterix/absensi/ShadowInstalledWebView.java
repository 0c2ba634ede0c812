/*
 * Stands in for the device's installed WebView package, which Robolectric leaves unset: the bridge
 * reads its version before it loads the web app. All else is Robolectric's own ShadowWebView.
 */
package com.ralterix.absensi;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "124.0.6367.0";
        return info;
    }
}
