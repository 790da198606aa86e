// Stand-in of the Hytale server: a direction in a packet.
package com.hypixel.hytale.protocol;

public class Direction {
}
