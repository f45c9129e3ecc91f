// Stand-in for React Native's ReadableMap (see README).
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    ReadableMap getMap(String name);

    double getDouble(String name);
}
