/*
 * Launches MainActivity through Robolectric's lifecycle and plays Dart by invoking methods on
 * channels built over the app's static engine, so each call reaches the handler the app
 * registered. Each call returns an Answer that records the reply. startVpn replies late, so tests
 * read its Answer only after playing the system's part (createStartedService) or the user's
 * (answerConsent). ShadowYomiDriver's static fields record what the app passed to the driver. The
 * VPN state is read through static calls, so it outlives one test unless stopped.
 */
package com.draberel.yomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Display;

import io.flutter.plugin.common.MethodChannel;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import support.CrashHandler;

/** Starts the app as Android does and plays the Dart side on its two channels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String BRIDGE = "com.draberel.yomi/bridge";
  private static final String HUB = "com.draberel.yomi/hub";

  /**
   * Kept so a test can drive later lifecycle steps such as destroy; setup() has already taken the
   * activity from create through resume.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Records how a handler replied; answered stays false on notImplemented, and value and error
   * stay unset until a late reply arrives.
   */
  static class Answer implements MethodChannel.Result {
    boolean answered;
    boolean notImplemented;
    Object value;
    String error;

    public void success(Object result) {
      answered = true;
      value = result;
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
      answered = true;
      // Code and message are joined with ": ", so the texts asserted below begin with the error
      // code, as in "startVpnService: ...".
      error = errorCode + ": " + errorMessage;
    }

    public void notImplemented() {
      notImplemented = true;
    }
  }

  @Before
  public void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void stopLeftoverSession() {
    // Without this, a VPN left running would still be reported by the static isVpnStarted in the
    // next test.
    YomiService.stopVpnService();
  }

  private Answer call(String channel, String method, Object arguments) {
    Answer answer = new Answer();
    // A fresh MethodChannel finds the handler by channel name on the same executor, so this
    // reaches the one the app registered.
    new MethodChannel(MainActivity.flutterEngine.getDartExecutor(), channel).invokeMethod(method, arguments, answer);
    return answer;
  }

  private Answer startVpn(String gameId) {
    return call(BRIDGE, "startVpn", Map.of("gameId", gameId));
  }

  /** Plays the system's part: creates the service that the app asked to start. */
  private YomiService createStartedService() {
    Intent started = shadowOf(activity).getNextStartedService();
    // Only create() runs on the service; the tests show that is enough for the pending startVpn to
    // be answered.
    return Robolectric.buildService(YomiService.class, started).create().get();
  }

  /** Plays the user's part: answers the VPN consent dialog that the app asked for. */
  private void answerConsent(int resultCode) {
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    // receiveResult matches the intent to its request and calls the activity's onActivityResult
    // with that request code.
    shadowOf(activity).receiveResult(consent, resultCode, null);
  }

  private boolean isVpnStarted() {
    return (Boolean) call(HUB, "isVpnStarted", null).value;
  }

  @Test
  public void launchInstallsCrashHandlerAndAnswersOnBothChannels() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
    // The runner makes MyApp the application, and launching is expected to leave a CrashHandler
    // installed as default.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    assertFalse(isVpnStarted());
    assertTrue(call(HUB, "unknown", null).notImplemented);
    assertTrue(call(BRIDGE, "unknown", null).notImplemented);
  }

  @Test
  public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> handedOn = new ArrayList<>();
    // The test handler is set first, then onCreate runs again, so the new CrashHandler captures
    // this lambda as its previous handler when it is made.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
    RuntimeEnvironment.getApplication().onCreate();
    RuntimeException crash = new RuntimeException("crash");
    Thread thread = new Thread(() -> {
      throw crash;
    });
    thread.start();
    // join returns after the thread dies, by which point its uncaught exception has gone through
    // the handler chain.
    thread.join();
    // Restored before asserting, so a failed assertion can't leave the test handler in place for
    // later tests.
    Thread.setDefaultUncaughtExceptionHandler(original);

    assertEquals(List.of(crash), handedOn);
    assertTrue(ShadowLog.getLogsForTag("CrashHandler").stream().anyMatch(log -> log.throwable == crash));
  }

  private LinkProperties addNetwork(int netId, int transport, String dnsServer) throws Exception {
    ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
    Network network = ShadowNetwork.newInstance(netId);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(transport);
    LinkProperties linkProperties = new LinkProperties();
    linkProperties.addDnsServer(InetAddress.getByName(dnsServer));
    connectivity.addNetwork(network, null);
    connectivity.setNetworkCapabilities(network, capabilities);
    connectivity.setLinkProperties(network, linkProperties);
    // The same LinkProperties object is returned so a test can add a DNS server later and expect
    // it in the next sample.
    return linkProperties;
  }

  @Test
  public void startupSamplesScreenAndDnsServersEveryThreeSeconds() throws Exception {
    LinkProperties wifi = addNetwork(100, NetworkCapabilities.TRANSPORT_WIFI, "192.0.2.1");
    // The expected string holds only the Wi-Fi server, so the app's sampling must leave this VPN
    // network's DNS server out.
    addNetwork(101, NetworkCapabilities.TRANSPORT_VPN, "192.0.2.2");

    Map<String, Object> arguments = Map.of("server", "server", "appKey", "key", "testServer", true);
    assertEquals(true, call(BRIDGE, "startup", arguments).value);
    // Moves the main looper's clock three seconds, running one scheduled sample.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(true, ShadowYomiDriver.screenOn);
    assertEquals("192.0.2.1;", ShadowYomiDriver.dnsServers);

    wifi.addDnsServer(InetAddress.getByName("192.0.2.3"));
    shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(false, ShadowYomiDriver.screenOn);
    assertEquals("192.0.2.1;192.0.2.3;", ShadowYomiDriver.dnsServers);

    // The default display is still off, so screenOn turning true means a second display that is on
    // counts as the screen on.
    ShadowDisplayManager.addDisplay("");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(true, ShadowYomiDriver.screenOn);

    // An empty server makes the driver's startup return false, which the bridge passes back
    // unchanged.
    assertEquals(false, call(BRIDGE, "startup", Map.of("server", "", "appKey", "key", "testServer", true)).value);
  }

  @Test
  public void startVpnStartsServiceWithOrWithoutAskingConsent() {
    // A non-null prepare result means consent is needed, so startVpn must open that intent for a
    // result before starting the service.
    ShadowVpnService.setPrepareResult(new Intent());
    Answer answer = startVpn("game");
    answerConsent(Activity.RESULT_OK);
    // Refused while the first start still waits for its service, so the app tracks a start in
    // progress, not only a running VPN.
    Answer whileStarting = startVpn("other");
    createStartedService();
    assertEquals("game", answer.value);
    assertEquals("startVpnService: 加速已在运行中", whileStarting.error);
    assertTrue(isVpnStarted());

    Answer again = startVpn("other");
    // No second service start is asked for while one runs; the error text matches the pending
    // case.
    assertNull(shadowOf(activity).getNextStartedService());
    assertEquals("startVpnService: 加速已在运行中", again.error);

    call(HUB, "stopVpn", null);
    // A null prepare result means consent already stands, so no dialog opens and the service is
    // asked for directly.
    ShadowVpnService.setPrepareResult(null);
    answer = startVpn("other");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    createStartedService();
    assertEquals("other", answer.value);
    assertTrue(isVpnStarted());
  }

  @Test
  public void startVpnFailsWhenConsentIsRefusedOrGameIdIsEmpty() {
    ShadowVpnService.setPrepareResult(new Intent());
    Answer refused = startVpn("game");
    // Refusing consent shows a toast and fails the call with the same text, and no service start
    // is requested.
    answerConsent(Activity.RESULT_CANCELED);
    assertEquals("需同意VPN连接才能开启加速", ShadowToast.getTextOfLatestToast());
    assertEquals("startVpnService: 需同意VPN连接才能开启加速", refused.error);
    assertNull(shadowOf(activity).getNextStartedService());

    ShadowVpnService.setPrepareResult(null);
    Answer empty = startVpn("");
    // An empty game id still starts the service; the driver then reports failure, which reaches
    // Dart as an error and leaves the VPN not started.
    createStartedService();
    assertTrue(empty.error.startsWith("startVpnService: "));
    assertFalse(isVpnStarted());
  }

  @Test
  public void stopVpnAndRevokeEndAcceleration() {
    ShadowVpnService.setPrepareResult(null);
    startVpn("game");
    createStartedService();
    assertEquals(null, call(HUB, "stopVpn", null).value);
    assertFalse(YomiDriver.isAccelerated());
    assertFalse(isVpnStarted());

    startVpn("game");
    // onRevoke, called when the system takes the VPN away, must end acceleration and the started
    // state just as stopVpn does.
    createStartedService().onRevoke();
    assertFalse(YomiDriver.isAccelerated());
    assertFalse(isVpnStarted());
  }

  @Test
  public void destroyCancelsNotifications() {
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    notifications.notify(1, new Notification());
    // Destroying the activity must cancel every notification the app posted, here the one with id
    // 1.
    controller.destroy();
    assertEquals(0, shadowOf(notifications).size());
  }
}
