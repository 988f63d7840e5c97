/*
 * Holds named values for one call in a string-keyed map; callers store them with addItem and read
 * them back with getItem, which returns each value as whatever type the caller asks for.
 */
package com.avast.netty.rmi;

import java.util.HashMap;
import java.util.Map;

public class CallContext {
    private final Map<String, Object> items = new HashMap<>();

    /**
     * put replaces any item already stored under the same key.
     */
    public void addItem(String key, Object value) {
        items.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getItem(String key) {
        try {
            // A key that was never added, or was added with a null value, returns null.
            return (T) items.get(key);
        } catch (ClassCastException e) {
            throw new RuntimeException(String.format("CallContext item with key [%s] wasn't of expected type.", key), e);
        }
    }

    @Override
    public String toString() {
        return "CallContext{" +
                "items=" + items +
                '}';
    }
}
