// Stand-in of the Hytale server: the data a UI binding sends back.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> data = new LinkedHashMap<>();

    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) { data.put(key, value); return this; }

    public Map<String, String> getData() { return data; }

    @Override
    public String toString() { return data.toString(); }
}
