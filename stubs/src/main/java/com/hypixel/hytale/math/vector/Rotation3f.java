// Stand-in of the Hytale server: a rotation in degrees.
package com.hypixel.hytale.math.vector;

public record Rotation3f(float pitch, float yaw, float roll) {
}
