// Stand-in of the Hytale server: the bindings of a custom page, by selector.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIEventBuilder {
    private final Map<String, EventData> bindings = new LinkedHashMap<>();

    public Map<String, EventData> getBindings() { return bindings; }

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) { bindings.put(selector, data); }
}
