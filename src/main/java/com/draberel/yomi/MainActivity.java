package com.draberel.yomi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import androidx.annotation.NonNull;
import support.ChannelHub;

/**
 * Keeps the engine given to configureFlutterEngine in a static field so code outside this activity
 * can reach it.
 */
public class MainActivity extends FlutterActivity {
  public static FlutterEngine flutterEngine = null;
  private static final int startVpnRequestCode = 20241001;

  String gameId = "";
  MethodChannel.Result callBack = null;

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    MainActivity.flutterEngine = flutterEngine;

    FlutterBridge.registerChannel(this, flutterEngine);
    ChannelHub.getInstance().register(flutterEngine);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == startVpnRequestCode) {
      // The user declined the VPN consent dialog.
      if (resultCode == Activity.RESULT_CANCELED) {
        final String prompt = "需同意VPN连接才能开启加速";
        Toast.makeText(this, prompt, Toast.LENGTH_SHORT).show();
        callBack.error("startVpnService", prompt, false);
      } else {
        YomiService.startVpnService(this, gameId, (success, result) -> {
          if (success) {
            callBack.success(result);
          } else {
            callBack.error("startVpnService", result, success);
          }
        });
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  /**
   * The game id and callback are stored after the early return, so the consent result can use
   * them later and a pending start keeps its own callback.
   */
  public void startVpn(String gameId, MethodChannel.Result callBack) {
    // When a session is running or still starting, nothing is started and the call fails at once.
    if (YomiService.isVpnStarted()) {
      callBack.error("startVpnService", "加速已在运行中", false);
      return;
    }
    this.gameId = gameId;
    this.callBack = callBack;
    Intent intent = VpnService.prepare(this);
    if (intent != null) {
      // Need to request the connection
      startActivityForResult(intent, startVpnRequestCode);
    } else {
      // A null intent from prepare means consent was already given, so this goes through the
      // RESULT_OK path and both routes start the service the same way.
      onActivityResult(startVpnRequestCode, Activity.RESULT_OK, null);
    }
  }
}
