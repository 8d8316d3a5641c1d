/*
 * Wraps the YomiDriverJNI native library: nearly every method is a native declaration, and the
 * Java code only loads the library, gathers device identifiers and feeds periodic device state
 * into it. startup must run first and succeed, because any native call throws UnsatisfiedLinkError
 * until System.loadLibrary has loaded the library. After the native startup, a Handler loop on the
 * calling thread reports screen state and non-VPN DNS servers every three seconds. Native calls
 * that take a receiver report back through the three interfaces at the end.
 */
package com.draberel.yomi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;

import java.net.InetAddress;

public final class YomiDriver {
	public static final int LoginStatus_LOGOUT = 0;
	public static final int LoginStatus_LOGGING = 1;
	public static final int LoginStatus_LOGIN = 2;

	/**
	 * Any exception yields an empty string so the device id can still be built; a null from
	 * Settings would appear as the text "null" once concatenated.
	 */
	private static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch(Exception e) {
			return "";
		}
	}
	/**
	 * From API 26 the IMEI is tried first; if the call throws, for example a SecurityException
	 * without phone-state permission, control falls through to Build.SERIAL, which is also used
	 * below API 26.
	 */
	private static String getSerialNumber(Context context) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				return tm.getImei();
			}
		} catch(Exception e) {}
		return Build.SERIAL;
	}
	/**
	 * The MAC is read only below API 26; on newer versions, or on any exception, this part is
	 * empty and drops out of the device id.
	 */
	private static String getWifiMacAddress(Context context) {
		try {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				return wifiInfo.getMacAddress();
			}
		} catch(Exception e) {}
		return "";
	}

	/**
	 * Throwable is caught because a missing or incompatible library raises UnsatisfiedLinkError,
	 * an Error rather than an Exception.
	 */
	public static boolean loadLibrary(String libName) {
		try {
			System.loadLibrary(libName);
			return true;
		} catch (Throwable e) {
			System.out.print("LoadLibrary failed: " + e.toString() + "\r\n");
			return false;
		}
	}
	/**
	 * Returns false, without starting the sampling loop, when the library fails to load or the
	 * native startup refuses. The no-argument Handler binds to the calling thread's Looper, so the
	 * caller needs one, such as the main thread.
	 */
	public static boolean startup(final Context context, String server, String appKey, boolean testServer) {
		if (!loadLibrary("YomiDriverJNI")) {
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Parts are joined with no separator: an Android ID "a1b2", serial "X9" and empty MAC give
		// "a1b2X9".
		String deviceId = getAndroidId(context) + getSerialNumber(context) + getWifiMacAddress(context);
		// The ConnectivityManager is passed only from API 29 upward, and older versions get null;
		// the files directory serves as the local path.
		if (!startup(context.getFilesDir().toString(), server, appKey, testServer, deviceId,
							 Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? connectivityManager : null, context.getPackageManager())) {
			return false;
		}

		// start samplings timer
		final Handler handler = new Handler();
		// Posted with zero delay, so the first sample runs on the next pass of the looper; each
		// run re-posts itself, and since the Handler is local, nothing outside removes it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateScreenState();
				updateDnsServers();
				// The next run is scheduled 3000 ms after this one finishes, so the period grows
				// by the time the two updates take.
				handler.postDelayed(this, 3000);
			}
			// The screen counts as on when any display is in a state other than STATE_OFF, so a
			// dozing display still reports on; with no displays it reports off.
			public void updateScreenState() {
				try {
					DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
					if (dm == null) {
						return;
					}
					boolean screenOn = false;
					for (Display display : dm.getDisplays()) {
						if (display.getState() != Display.STATE_OFF) {
							screenOn = true;
							break;
						}
					}
					setScreenState(screenOn);
				} catch (Exception e) {}
			}
			public void updateDnsServers() {
				try {
					String dnsServers = "";
					for (Network network : connectivityManager.getAllNetworks()) {
						NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
						// Capabilities are null for a network gone since getAllNetworks; VPN
						// networks, including a tunnel opened by this app, are left out.
						if(capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
							LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
							if(linkProperties != null) {
								for(InetAddress dns : linkProperties.getDnsServers())
									dnsServers += dns.getHostAddress() + ";";
							}
						}
					}
					// An exception anywhere in the scan skips this tick's call rather than sending
					// a partial list.
					setDnsServers(dnsServers);
				} catch (Exception e) {}
			}
		}, 0);
		return true;
	}
	public static native boolean startup(String localPath, String server, String appKey, boolean testServer, String deviceId,
																				ConnectivityManager connectivityManager, PackageManager packageManager);
	public static native void shutdown();
	public static native boolean acclActivate();

	public static native boolean loadCompleted();
	public static native boolean isDisconnect();
	// info function
	public static native String getLocalInfo(String key);
	public static native void setLocalInfo(String key, String value);
	// login and user function
	public static native void logout();
	public static native boolean matchString(String matchType, String description);
	public static native void getSmsCode(String phone, String type, String id, ResultReceiver receiver);
	public static native void checkSmsCode(String phone, String type, String code, ResultReceiver receiver);
	public static native void smsLogin(String phone, String smsCode, String inviter, ResultReceiver receiver);
	public static native String getUserToken();
	public static native int getLoginStatus();
	public static native void passwdLogin(String phone, String passwd, String id, ResultReceiver receiver);
	public static native void getCharging(ResultReceiver receiver);
	public static native void updateCharging();
	public native int trialRemainSeconds();

	public static native void getDevices(DeviceResultReceiver receiver);
	public static native void stopDevice(String id, ResultReceiver receiver);

	public static native String getPhone();
	public static native String getNickname();
	public static native boolean setNickname(String nickname);
	public static native String getUserId();

	public static native void weixinLogin(String authCode, String inviter, String id, ResultReceiver receiver);
	public static native void bindWeixin(String authCode, String id, String passwd, ResultReceiver receiver);
	public static native void bindPhone(String phone, String smsCode, String passwd, ResultReceiver receiver);
	public static native String getWeixinUnionid();
	public static native void unbindWeixin(String id, ResultReceiver receiver);
	public static native void deleteUser(ResultReceiver receiver);
	public static native void resetPasswd(String phone, String smsCode, String passwd, String id, ResultReceiver receiver);

	public static native boolean setUserInfo(String key, String value);
	public static native String getUserInfo(String key);
	public static native boolean setUserProfileString(String key, String value);
	public static native String getUserProfileString(String key);
	public static native boolean setUserProfileStream(String key, byte[] stream);
	public static native byte[] getUserProfileStream(String key);
	public static native long getUserProfileVer(String key);
	// monitor function
	public static native byte[] getLogFile();
	public static native int getDownloadKbps();
	public static native int getUploadKbps();
	public static native int getNetworkDelay();
	public static native int getNetworkLoss();
	public static native String[] getNetworkRecords();
	// game and update function
	public static native String getBigIconPath(String game);
	public static native String getSmallIconPath(String game);
	public static native String getBannerImagePath(String game);
	public static native boolean checkOnline(String game);
	public static native void startOnline(String game, String passwd, boolean useAsyncClient,
																				ResultReceiver receiver);
	public static native void stopOnline(String game);
	public static native boolean isNeedVip(String game, String pkg);
	// game list function
	public static native long getGameListVer();
	public static native boolean needUpdate(String game, String date);
	public static native String[] getGameList();
	public static native String getGameName(String game);
	public static native String getGameDesc(String game);
	public static native String[] getGamePackageNames(String game);
	public static native long getGamePopularity(String game);
	// game server and port function
	public static native void startAccelerate(String game, VpnService vpnService,
																						VpnService.Builder vpnBuilder, ResultReceiver receiver);
	/**
	 * Called by YomiService when stopping and when the VPN is revoked.
	 */
	public static native void stopAccelerate();
	/**
	 * YomiService.isStarted relies on this and stops the service when it returns false.
	 */
	public static native boolean isAccelerated();
	public static native void getNodeDelays(String game, String proxy, DelayResultReceiver receiver);
	public static native String[] getGameServers(String game);
	public static native String[] getGameNodes(String game, String server);
	public static native String[] getGameCurServer(String game);
	public static native void setGameCurServer(String game, String type, String server);
	public static native String getGameInfo(String game, String key);
	// device function
	public static native String getDeviceId();
	// setting function
	public static native void setScreenState(boolean screenOn);
	public static native String getHttpProxy();
	public static native void setDnsServers(String dnsServers);
	public static native String getOtherOnlineInfo(String proxy);
	public static native String getOtherOnlineHost(String proxy);

	// callback interface
	public interface ResultReceiver {
		/**
		 * On a VPN start, MainActivity hands result to Flutter as the success value or as the
		 * error message, depending on success.
		 */
		abstract public void onResult(boolean success, String result);
	}
	public interface DeviceResultReceiver {
		abstract public void onResult(boolean success, String[] devices);
	}
	public interface DelayResultReceiver {
		abstract public void onResult(String[] userIds, int[] delays);
	}
}
