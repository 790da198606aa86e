// Stand-in of the Hytale server: one stat's value and maximum.
package com.hypixel.hytale.server.core.modules.entitystats;

public class EntityStatValue {
    private float value;
    private float max;

    public EntityStatValue(float value, float max) { this.value = value; this.max = max; }

    public float get() { return value; }

    public float getMax() { return max; }

    public void set(float value) { this.value = value; }

    @Override
    public String toString() { return value + "/" + max; }
}
