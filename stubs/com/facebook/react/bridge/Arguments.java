// Stand-in for React Native's Arguments: creates maps that hold real values in insertion order,
// and hands arguments to JavaScript, where a map can go once, as over React Native's bridge.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  /**
   * Returns the same array with its values untouched, only marking maps as consumed. React
   * Native's version builds a native array from the values.
   */
  public static Object[] fromJavaArgs(Object[] args) {
    for (Object arg : args) {
      if (arg instanceof JavaOnlyMap) {
        JavaOnlyMap map = (JavaOnlyMap) arg;
        if (map.consumed) {
          throw new IllegalStateException("Map already consumed");
        }
        map.consumed = true;
      }
    }
    return args;
  }

  private static final class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean consumed;

    @Override
    public boolean hasKey(String name) {
      return values.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
      return values.get(name) == null;
    }

    @Override
    public String getString(String name) {
      return (String) values.get(name);
    }

    /**
     * A missing or null key makes this throw NullPointerException here, where React Native's
     * native map throws NoSuchKeyException for a missing key.
     */
    @Override
    public int getInt(String name) {
      return ((Number) values.get(name)).intValue();
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
      final Iterator<String> keys = values.keySet().iterator();
      return new ReadableMapKeySetIterator() {
        @Override
        public boolean hasNextKey() {
          return keys.hasNext();
        }

        @Override
        public String nextKey() {
          return keys.next();
        }
      };
    }

    @Override
    public void putBoolean(String key, boolean value) {
      values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      values.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
      values.put(key, value);
    }

    @Override
    public WritableMap copy() {
      JavaOnlyMap copy = new JavaOnlyMap();
      copy.values.putAll(values);
      return copy;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof JavaOnlyMap && values.equals(((JavaOnlyMap) other).values);
    }

    @Override
    public int hashCode() {
      return values.hashCode();
    }

    @Override
    public String toString() {
      return values.toString();
    }
  }
}
