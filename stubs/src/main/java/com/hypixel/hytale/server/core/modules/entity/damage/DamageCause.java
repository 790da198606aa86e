// Stand-in of the Hytale server: what caused a damage.
package com.hypixel.hytale.server.core.modules.entity.damage;

public enum DamageCause { PHYSICAL }
