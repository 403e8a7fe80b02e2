package fun.selvotra.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the local step/token plugin before Capacitor starts its bridge.
    registerPlugin(RunnerNativePlugin.class);
    // Must follow registerPlugin, or the bridge starts without RunnerNative.
    super.onCreate(savedInstanceState);
  }
}
