// Stand-in for the Bukkit 1.8 API (org.bukkit.inventory.ItemStack).
package org.bukkit.inventory;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.Material;

@Getter
@AllArgsConstructor
public class ItemStack {
    /**
     * Only the type is kept here; Bukkit's ItemStack also holds an amount and durability.
     */
    private Material type;
}
