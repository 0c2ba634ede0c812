/*
 * Registers both custom plugins before super.onCreate, because the bridge built there loads only
 * plugins already registered.
 */
package com.ralterix.absensi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(FakeGpsPlugin.class);
    registerPlugin(AppUtilsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
