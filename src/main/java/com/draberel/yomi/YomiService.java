/*
 * Runs the acceleration VPN as a VpnService whose state lives in static fields. startVpnService
 * stores the game id and callback, then starts the service. The constructor passes itself to the
 * native startAccelerate, whose result publishes the instance, clears the pending callback, stops
 * on failure and forwards the outcome.
 */
package com.draberel.yomi;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import com.draberel.yomi.YomiDriver.ResultReceiver;

public class YomiService extends VpnService {
	private static String service_gameId;
	private static ResultReceiver service_callback = null;

	private static YomiService service = null;

	public YomiService() {
		if(service != null) {
			stopVpnService();
		}
		YomiDriver.startAccelerate(service_gameId, this, new Builder(), (success, result) -> {
			service = this;
			ResultReceiver callback = service_callback;
			service_callback = null;
			if(!success) {
				stopVpnService();
			}
			if(callback != null) {
				callback.onResult(success, result);
			}
		});
	}

	private boolean isStarted() {
		if(YomiDriver.isAccelerated())
			return true;
		stopService();
		return false;
	}
	public static boolean isVpnStarted() {
		// Before the native result arrives, service is null but a pending callback marks a start
		// in progress, which counts as started.
		return service == null ?
					 service_callback != null :
					 service.isStarted();
	}
	public static void startVpnService(Activity activity, String gameId, ResultReceiver callback) {
		if(service != null) {
			service.stopService();
		}
		service_gameId = gameId;
		service_callback = callback;
		activity.startService(new Intent(activity, YomiService.class));
	}

	private void stopService() {
		if(service != null) {
			service = null;
			YomiDriver.stopAccelerate();
		}
		stopSelf();
	}
	public static void stopVpnService() {
		if(service != null) {
			service.stopService();
		}
	}
	@Override
	public void onRevoke() {
		if(service != null) {
			service = null;
			YomiDriver.stopAccelerate();
		}
		super.onRevoke();
	}
}
