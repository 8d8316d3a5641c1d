// Stand-in for the native library YomiDriverJNI, the maker's accelerator client, which can't be had
// here: a Robolectric shadow that answers only the natives the Java code calls.
package com.draberel.yomi;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(YomiDriver.class)
public class ShadowYomiDriver {
	public static Boolean screenOn;
	public static String dnsServers;
	private static String acceleratedGame;

	@Implementation
	public static boolean startup(String localPath, String server, String appKey, boolean testServer, String deviceId,
																ConnectivityManager connectivityManager, PackageManager packageManager) {
		return !TextUtils.isEmpty(server);
	}
	@Implementation
	public static void setScreenState(boolean screenOn) {
		ShadowYomiDriver.screenOn = screenOn;
	}
	@Implementation
	public static void setDnsServers(String dnsServers) {
		ShadowYomiDriver.dnsServers = dnsServers;
	}
	@Implementation
	public static void startAccelerate(String game, VpnService vpnService, VpnService.Builder vpnBuilder,
																		 YomiDriver.ResultReceiver receiver) {
		if(TextUtils.isEmpty(game)) {
			receiver.onResult(false, "no game id");
			return;
		}
		acceleratedGame = game;
		receiver.onResult(true, game);
	}
	@Implementation
	public static void stopAccelerate() {
		acceleratedGame = null;
	}
	@Implementation
	public static boolean isAccelerated() {
		return acceleratedGame != null;
	}

	@Resetter
	public static void reset() {
		screenOn = null;
		dnsServers = null;
		acceleratedGame = null;
	}
}
