// Stand-in for the Bukkit 1.8 API (org.bukkit.entity.EntityType).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, BOAT
}
