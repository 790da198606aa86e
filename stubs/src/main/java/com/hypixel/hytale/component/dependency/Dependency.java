// Stand-in of the Hytale server: where a system runs among the others.
package com.hypixel.hytale.component.dependency;

public class Dependency<ECS> {
}
