// Stand-in of the Hytale server: a colour in a packet.
package com.hypixel.hytale.protocol;

public class Color {
}
