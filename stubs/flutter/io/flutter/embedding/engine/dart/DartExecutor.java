// Stand-in for Flutter's Dart executor: it stands for the Dart side and keeps the method-call
// handler set on each channel name.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
    return handlers.get(channel);
  }
}
