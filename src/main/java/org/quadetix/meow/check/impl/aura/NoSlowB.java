/*
 * Watches one player's packets for walking at near full speed while a food item is in use. A
 * block-place packet with food in hand opens the use window and stamps eatStartTick with the
 * current flying-packet count. A release-use-item dig closes the window. Each flying packet
 * advances tickCounter and records horizontal speed in a five-entry history. Inside the window,
 * the check skips recent damage and knockback before comparing speed with 0.2. The counters belong
 * to this instance, so the tick unit is flying packets this check has handled, not server ticks.
 */
package org.quadetix.meow.check.impl.aura;

import ac.artemis.packet.spigot.wrappers.GPacket;
import ac.artemis.packet.wrapper.client.PacketPlayClientBlockDig;
import ac.artemis.packet.wrapper.client.PacketPlayClientBlockPlace;
import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import cc.ghast.packet.wrapper.mc.PlayerEnums;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockDig;

import java.util.LinkedList;
import java.util.Queue;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

/**
 * Flags horizontal speed above 0.2 per flying packet once a food item has been in use for at least
 * 10 flying packets, up to the 32 it takes to eat.
 */
@CheckManifest(name = "NoSlow", type = "Food", description = "Detects noslowB")
public final class NoSlowB extends Check implements PacketCheck {

    /**
     * True between a food right-click and the end of its use window; it is always cleared together
     * with eatStartTick.
     */
    private boolean eating;
    private int eatStartTick = -1;
    private int tickCounter = 0;
    /**
     * Starts at -20 so that, with tickCounter at 0, the 30-packet damage grace ends after
     * tickCounter 10 even if onPlayerDamage is never called.
     */
    private int lastAttackTick = -20;
    
    /**
     * Holds the horizontal speeds of the latest five flying packets, including the current one,
     * for the knockback test.
     */
    private final Queue<Double> lastXZSpeeds = new LinkedList<> ();

    public NoSlowB(PlayerData data) {
        super(data);
    }

    
    /**
     * Records the flying-packet count at which the player was hurt; handle then skips speed checks
     * for the next 30 flying packets.
     */
    public void onPlayerDamage() {
        lastAttackTick = tickCounter;
    }

    @Override
    public void handle(GPacket packet) {
        Player player = data.getPlayer();
        // Returning here also stops tickCounter from advancing, so time spent flying or in
        // creative or spectator does not count toward the use window.
        if (player.getAllowFlight() || player.isFlying() || 
            player.getGameMode() == GameMode.CREATIVE || 
            player.getGameMode() == GameMode.SPECTATOR) return;
          
         
        
        // Detect right-click to start eating
        if (packet instanceof PacketPlayClientBlockPlace) {
            ItemStack item = player.getItemInHand();
            // A repeated right-click with food restarts the window from the current count.
            if (item != null && isFood(item)) {
                eating = true;
                eatStartTick = tickCounter;
            }
        }
        

        
        if (packet instanceof PacketPlayClientBlockDig) {
            GPacketPlayClientBlockDig dig = (GPacketPlayClientBlockDig) packet;
            if (dig.getType() == PlayerEnums.DigType.RELEASE_USE_ITEM) {
                eating = false;
                eatStartTick = -1;
            }
        }
        
        // Track speed every flying packet
        if (packet instanceof PacketPlayClientFlying) {
            tickCounter++;
            
            double deltaX = data.getPositionTracker().getDeltaX();
            double deltaZ = data.getPositionTracker().getDeltaZ();
            double deltaXZ = Math.hypot(deltaX, deltaZ);
            
            // save only last 5 ticks of speed for eating check
            lastXZSpeeds.add(deltaXZ);
            if (lastXZSpeeds.size() > 5) lastXZSpeeds.poll();
            
            // Faded buffer for false positive protection
            data.reduce(0.25);
            
            // The speed history above is updated even when no food is in use, so the knockback
            // test already has recent entries the moment a window opens.
            if (!eating || eatStartTick < 0) return;
            
            // If eating for less than 10 ticks, wait
            if (tickCounter - eatStartTick < 10) return;

            // Food is eaten in 32 ticks, and the game sends no release when it is done.
            if (tickCounter - eatStartTick > 32) {
                eating = false;
                eatStartTick = -1;
                return;
            }
            
            // check if item still food
            ItemStack current = player.getItemInHand();
            if (current == null || !isFood(current)) {
                eating = false;
                eatStartTick = -1;
                return;
            }
            
            // Skip shortly after taking damage (30 ticks)
            if (tickCounter - lastAttackTick <= 30) return;
            
            // knockback check. 
            boolean recentKnockback = lastXZSpeeds.stream().anyMatch(xz -> xz > 0.35);
            if (recentKnockback) return;
            
            // With eatStartTick 5, this comparison runs for tickCounter 15 through 37, which is 23
            // flying packets. A speed of 0.25 in that span fails when there was no recent damage
            // and no history entry above 0.35, while 0.18 calls reduce(1.0).
            if (deltaXZ > 0.2) {
                fail("Eating while moving too fast: " + deltaXZ);
            } else {
                data.reduce(1.0);
            }
        }
    }
    

    private boolean isFood(ItemStack item) {
        if (item == null) return false;
        switch (item.getType()) {
            case APPLE:
            case BAKED_POTATO:
            case BREAD:
            case CARROT_ITEM:
            case COOKED_BEEF:
            case COOKED_CHICKEN:
            case COOKED_FISH:
            case COOKED_MUTTON:
            case COOKED_RABBIT:
            case COOKIE:
            case GOLDEN_APPLE:
            case GRILLED_PORK:
            case MELON:
            case MUSHROOM_SOUP:
            case POTATO_ITEM:
            case PUMPKIN_PIE:
            case RAW_BEEF:
            case RAW_CHICKEN:
            case RAW_FISH:
            case MUTTON:
            case RABBIT:
            case ROTTEN_FLESH:
            case SPIDER_EYE:
            case POISONOUS_POTATO:
                return true;
            default:
                return false;
        }
    }
}
