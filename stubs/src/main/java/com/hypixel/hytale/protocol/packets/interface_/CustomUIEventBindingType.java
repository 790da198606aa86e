// Stand-in of the Hytale server: what a UI binding reacts to.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType { Activating }
