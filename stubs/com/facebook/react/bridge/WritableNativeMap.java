// Stand-in for React Native's WritableNativeMap (see README): a HashMap.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
    public String getString(String name) {
        return (String) get(name);
    }

    public ReadableMap getMap(String name) {
        return (ReadableMap) get(name);
    }

    public double getDouble(String name) {
        // A missing key unboxes null and throws NullPointerException; React Native throws
        // NoSuchKeyException.
        return (Double) get(name);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putDouble(String key, double value) {
        put(key, value);
    }

    public void putMap(String key, ReadableMap value) {
        put(key, value);
    }
}
