/*
 * Scores block placements against three position patterns relative to the player and flags runs of
 * them that are mostly unsneaked, fast or made while moving. Each placement with a face direction
 * updates five counters kept on the instance, and a gap of over 4000 ms since the last suspicious
 * placement zeroes them first. Only placements that match a pattern raise the totals and refresh
 * the timestamp. A quick downward-streak rule is tried first. From eight suspicious placements on,
 * ratio rules apply that low health or creative mode can suppress.
 */
package org.quadetix.meow.check.impl.scaffold;

import ac.artemis.packet.spigot.wrappers.GPacket;

import cc.ghast.packet.nms.EnumDirection;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockPlace;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

/**
 * Checks for downwards scaffold patterns.
 *
 * @checkType Normal
 */
@CheckManifest(
        name = "Scaffold",
        type = "Normal",
        description = "Checks for downwards scaffold."
)
public class ScaffoldB extends Check implements PacketCheck {
    private int blocksPlacedWithoutSneak = 0;
    private int totalBlocksPlaced = 0;
    /**
     * Time of the last suspicious placement, not of the last placement. Zero at start, so the
     * first placement always sees a gap of over 4000 ms and begins with a reset.
     */
    private long lastPlaceTime = 0;
    /**
     * A DOWN placement outside the distance window leaves this unchanged rather than clearing it.
     */
    private int consecutiveDownPlacements = 0;
    /**
     * Counts suspicious placements made between 1 and 299 ms after the previous suspicious one.
     */
    private int fastPlacements = 0;

    public ScaffoldB(final PlayerData data) {
        super(data);
    }
    
    @Override
    public void handle(final GPacket packet) {
        if (packet instanceof GPacketPlayClientBlockPlace) {
            final GPacketPlayClientBlockPlace blockPlace = (GPacketPlayClientBlockPlace) packet;
            
            // Placements with no face direction are skipped entirely and touch no counter.
            blockPlace.getDirection().ifPresent(direction -> {
                // Offset of the player from the clicked block position
                final double offsetX = data.getPositionTracker().getX() - blockPlace.getPosition().getX();
                final double offsetZ = data.getPositionTracker().getZ() - blockPlace.getPosition().getZ();
                final double offsetY = data.getPositionTracker().getY() - blockPlace.getPosition().getY();
                
                final long currentTime = System.currentTimeMillis();
                // Measured from the last suspicious placement, so normal placements in between do
                // not shorten it.
                final long timeDifference = currentTime - lastPlaceTime;
                
                // Reset tracking after a long pause
                if (timeDifference > 4000) {
                    blocksPlacedWithoutSneak = 0;
                    totalBlocksPlaced = 0;
                    consecutiveDownPlacements = 0;
                    fastPlacements = 0;
                }
                
                // Get player movement data
                final double playerSpeed = Math.sqrt(Math.pow(data.getPositionTracker().getDeltaX(), 2) + Math.pow(data.getPositionTracker().getDeltaZ(), 2));
                
                // Scaffold detection with multiple patterns
                boolean isScaffoldSuspicious = false;
                
                // Pattern 1: Direct downward scaffolding
                if (direction == EnumDirection.DOWN) {
                    final double horizontalDistance = Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
                    // Offsets use the block's integer corner. This accepts a block within 1.5
                    // horizontally whose corner is between one block above and two blocks below
                    // the player's Y.
                    if (horizontalDistance <= 1.5 && offsetY >= -1.0 && offsetY <= 2.0) {
                        // A placement on another face or the 4000 ms pause reset clears this counter.
                        consecutiveDownPlacements++;
                        isScaffoldSuspicious = true;
                    }
                } else {
                    consecutiveDownPlacements = 0;
                }
                
                // Pattern 2: Scaffolding while moving (horizontal directions)
                if (direction == EnumDirection.EAST || direction == EnumDirection.WEST ||
                    direction == EnumDirection.NORTH || direction == EnumDirection.SOUTH) {
                    // Requires 0.3 to 1.5 blocks horizontally, at most one block vertically, and a
                    // speed above 0.05.
                    final double horizontalDistance = Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
                    // Detect when placing blocks while moving
                    if (horizontalDistance >= 0.3 && horizontalDistance <= 1.5 && 
                        Math.abs(offsetY) <= 1.0 && playerSpeed > 0.05) {
                        isScaffoldSuspicious = true;
                    }
                }
                
                // Pattern 3: Diagonal scaffold detection
                if (direction == EnumDirection.EAST && Math.abs(offsetX) >= 0.5 && Math.abs(offsetX) <= 1.5 &&
                    Math.abs(offsetZ) >= 0.5 && Math.abs(offsetZ) <= 1.5) {
                    isScaffoldSuspicious = true;
                }
                
                if (isScaffoldSuspicious) {
                    totalBlocksPlaced++;
                    
                    // Track rapid placements
                    if (timeDifference < 300 && timeDifference > 0) {
                        fastPlacements++;
                    }
                    
                    // Track blocks placed without sneaking
                    if (!player.isSneaking()) {
                        blocksPlacedWithoutSneak++;
                    }
                    
                    // Set before either criterion, so the timestamp stays current even when
                    // criterion 1 returns early.
                    lastPlaceTime = currentTime;
                    
                    // Criterion 1: Rapid consecutive down placements without sneaking
                    if (consecutiveDownPlacements >= 3 && !player.isSneaking()) {
                        fail("Rapid scaffold detected: %d consecutive down placements without sneak", consecutiveDownPlacements);
                        return;
                    }
                    
                    // Criterion 2: High percentage of blocks placed without sneaking with fast timing
                    if (totalBlocksPlaced >= 8) {
                        // With 8 suspicious placements, 7 unsneaked and 5 fast, the ratios are
                        // 0.875 and 0.625, so the first rule matches.
                        final double percentageWithoutSneak = (double) blocksPlacedWithoutSneak / totalBlocksPlaced;
                        final double fastPlacementRatio = (double) fastPlacements / totalBlocksPlaced;
                        
                        boolean shouldFlag = false;
                        String reason = "";
                        
                        // Mostly unsneaked and fast placements
                        if (percentageWithoutSneak > 0.75 && fastPlacementRatio > 0.6) {
                            shouldFlag = true;
                            reason = String.format("Fast scaffold: %.1f%% no-sneak, %.1f%% fast placements", 
                                                 percentageWithoutSneak * 100, fastPlacementRatio * 100);
                        }
                        // Alternative: rapid downward pattern
                        else if (consecutiveDownPlacements >= 5 && percentageWithoutSneak > 0.8) {
                            shouldFlag = true;
                            reason = String.format("Down scaffold: %d down placements, %.1f%% no-sneak", 
                                                 consecutiveDownPlacements, percentageWithoutSneak * 100);
                        }
                        // Movement-based detection
                        else if (percentageWithoutSneak > 0.85 && playerSpeed > 0.1) {
                            // Reached only when the two rules above fail; this one ignores timing
                            // and needs a speed above 0.1.
                            shouldFlag = true;
                            reason = String.format("Movement scaffold: %.1f%% no-sneak, speed: %.2f", 
                                                 percentageWithoutSneak * 100, playerSpeed);
                        }
                        
                        if (shouldFlag) {
                            // Additional validation before flagging
                            boolean shouldSkipFlag = false;
                            
                            // Skip if player is in unusual situations
                            if (player.getHealth() <= 4.0) { // Very low health
                                shouldSkipFlag = true;
                            }
                            // The game mode is compared by its string name.
                            if (player.getGameMode().toString().equals("CREATIVE")) {
                                shouldSkipFlag = true;
                            }
                            
                            if (!shouldSkipFlag) {
                                fail("Scaffold detected: %s, blocks: %d/%d, direction: %s", 
                                     reason, blocksPlacedWithoutSneak, totalBlocksPlaced, direction);
                            }
                        }
                    }
                }
            });
        }
    }
}
