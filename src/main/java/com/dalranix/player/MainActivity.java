/*
 * Registers the audio plugin before the bridge's onCreate, which loads only plugins registered by
 * then.
 */
package com.dalranix.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeAudioPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
