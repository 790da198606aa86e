// Stand-in of the Hytale server: why an entity is removed.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE }
