/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    /**
     * There is no getLong, so a long stored here can't be read back through DataMap, unlike Play
     * services, whose DataMap has getLong.
     */
    public void putLong(String key, long value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }
    public void putAsset(String key, Asset value) { values.put(key, value); }

    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean && (Boolean) values.get(key); }
    public int getInt(String key) { return values.get(key) instanceof Integer ? (Integer) values.get(key) : 0; }
    public float getFloat(String key) { return values.get(key) instanceof Float ? (Float) values.get(key) : 0f; }
    public String getString(String key) { return values.get(key) instanceof String ? (String) values.get(key) : null; }
    public Asset getAsset(String key) { return values.get(key) instanceof Asset ? (Asset) values.get(key) : null; }

    public boolean containsKey(String key) { return values.containsKey(key); }
}
