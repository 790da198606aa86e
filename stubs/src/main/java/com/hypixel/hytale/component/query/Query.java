// Stand-in of the Hytale server: which entities a system is for.
package com.hypixel.hytale.component.query;

public interface Query<ECS> {
}
