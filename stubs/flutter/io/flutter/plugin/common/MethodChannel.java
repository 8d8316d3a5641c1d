// Stand-in for Flutter's MethodChannel. With no Dart side here, invokeMethod plays it: the call goes
// to the handler set on this channel name of the same executor.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  private final DartExecutor executor;
  private final String name;

  public MethodChannel(DartExecutor executor, String name) {
    this.executor = executor;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    executor.setMethodCallHandler(name, handler);
  }

  public void invokeMethod(String method, Object arguments, Result result) {
    // Answers synchronously; with no handler set this throws, where Flutter answers
    // notImplemented.
    executor.getMethodCallHandler(name).onMethodCall(new MethodCall(method, arguments), result);
  }
}
