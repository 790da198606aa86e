// Stand-in of the Hytale server: handed to systems; the stand-in defers nothing.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
}
