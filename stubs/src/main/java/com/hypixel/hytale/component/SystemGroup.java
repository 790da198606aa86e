// Stand-in of the Hytale server: a group of systems that run before the others.
package com.hypixel.hytale.component;

public class SystemGroup<ECS> {
}
