/*
 * Routes Dart calls on the bridge channel to YomiDriver and to the activity. The handler answers
 * Dart only after registerChannel has set it on the engine's executor. Each case replies to the
 * Result itself or hands it on.
 */
package com.draberel.yomi;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** Answers the Dart calls that need the activity, on the channel "com.draberel.yomi/bridge". */
public class FlutterBridge {
  public static void registerChannel(MainActivity activity, FlutterEngine flutterEngine) {
    new MethodChannel(flutterEngine.getDartExecutor(), "com.draberel.yomi/bridge").setMethodCallHandler((call, result) -> {
      switch (call.method) {
        case "startup":
          // Arguments are read by key from the call's map, so a missing key gives null.
          String server = call.argument("server");
          String appKey = call.argument("appKey");
          Boolean testServer = call.argument("testServer");
          result.success(YomiDriver.startup(activity, server, appKey, testServer));
          break;
        case "startVpn":
          // The Result is handed on unanswered: the activity replies once the VPN has started or
          // failed, which may be after a consent dialog.
          activity.startVpn(call.argument("gameId"), result);
          break;
        default:
          result.notImplemented();
      }
    });
  }
}
