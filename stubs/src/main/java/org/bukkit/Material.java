// Stand-in for the Bukkit 1.8 API (org.bukkit.Material): the blocks and items the plug-in names.
package org.bukkit;

/**
 * Only these constants exist, so valueOf with any other Bukkit 1.8 name, such as GLASS, throws
 * here.
 */
public enum Material {
    AIR, STONE(true), GRASS(true), DIRT(true), COBBLESTONE(true),
    WATER, STATIONARY_WATER, LAVA, STATIONARY_LAVA, LADDER, VINE, WEB,
    ICE(true), PACKED_ICE(true), SLIME_BLOCK(true), SOUL_SAND(true),
    PISTON_BASE(true), PISTON_STICKY_BASE(true), PISTON_EXTENSION(true), PISTON_MOVING_PIECE,
    ANVIL(true), STEP(true), WOOD_STEP(true), WOOD_STAIRS(true), FENCE(true),
    ENCHANTMENT_TABLE(true), BED_BLOCK(true), DAYLIGHT_DETECTOR(true), ENDER_PORTAL_FRAME(true),
    FURNACE(true),
    BED, BOAT, BOW, POTION, DIAMOND_SWORD,
    APPLE, BAKED_POTATO, BREAD, CARROT_ITEM, COOKED_BEEF, COOKED_CHICKEN, COOKED_FISH, COOKED_MUTTON,
    COOKED_RABBIT, COOKIE, GOLDEN_APPLE, GRILLED_PORK, MELON, MUSHROOM_SOUP, POTATO_ITEM,
    PUMPKIN_PIE, RAW_BEEF, RAW_CHICKEN, RAW_FISH, MUTTON, RABBIT, ROTTEN_FLESH, SPIDER_EYE, CAKE,
    POISONOUS_POTATO;

    private final boolean solid;

    Material() {
        this(false);
    }

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
