package com.alterel.xcamera.effect.util;

import com.alterel.xcamera.mapping2.MappingUtils;

import java.util.LinkedHashMap;

/**
 * Values keyed by aspect ratio ("16_9", "4_3", "1_1"); one of them is current, chosen from the
 * output size.
 */
public class ObservableValue<T> {

    private LinkedHashMap<String, T> values = new LinkedHashMap<>();
    private String currentKey;

    public void put(String key, T value) {
        values.put(key, value);
    }

    public T get() {
        return getCurrent();
    }

    public T getCurrent() {
        return currentKey == null ? null : values.get(currentKey);
    }

    public String getCurrentKey() {
        return currentKey;
    }

    /**
     * Picks the value whose key matches the ratio of this size. A size with no value of its own
     * keeps the current one. Returns true when the current value changed.
     */
    public boolean select(int width, int height) {
        String key = MappingUtils.ratioKey(width, height);
        if (!values.containsKey(key) || key.equals(currentKey)) {
            return false;
        }
        currentKey = key;
        return true;
    }

    /**
     * "16_9" when present, else the first key put.
     */
    public void selectDefault() {
        if (values.containsKey("16_9")) {
            currentKey = "16_9";
        } else {
            currentKey = values.isEmpty() ? null : values.keySet().iterator().next();
        }
    }

    /**
     * Goes back to the default value.
     */
    public void reset() {
        selectDefault();
    }

    public void clear() {
        values.clear();
        currentKey = null;
    }
}
