/*
 * Answers VPN stop and state queries on the hub channel through YomiService's static methods, so
 * it needs an engine but no activity.
 */
package support;

import com.draberel.yomi.YomiService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** Answers the Dart calls that need no activity, on the channel "com.draberel.yomi/hub". */
public class ChannelHub {
  private static final ChannelHub instance = new ChannelHub();

  public static ChannelHub getInstance() {
    return instance;
  }

  public void register(FlutterEngine flutterEngine) {
    new MethodChannel(flutterEngine.getDartExecutor(), "com.draberel.yomi/hub").setMethodCallHandler((call, result) -> {
      switch (call.method) {
        case "stopVpn":
          YomiService.stopVpnService();
          // Dart gets null once stopVpnService returns, not a flag telling whether a VPN was
          // running.
          result.success(null);
          break;
        case "isVpnStarted":
          result.success(YomiService.isVpnStarted());
          break;
        default:
          result.notImplemented();
      }
    });
  }
}
