// Stand-in for React Native's ReadableMap: a map passed in from JavaScript.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  String getString(String name);

  int getInt(String name);

  ReadableMapKeySetIterator keySetIterator();
}
