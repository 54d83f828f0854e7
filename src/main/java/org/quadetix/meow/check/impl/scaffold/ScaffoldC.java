/*
 * Looks for quick placements several blocks from a moving player and flags them when counters of
 * far, fast, direction-changing placements stack up. Each placement with a direction first
 * refreshes speed and ground state. It is then sorted: isNormalPlacement matches only lengthen a
 * normal streak, while isExpandScaffoldPlacement matches feed analyzeExpandPattern and then
 * shouldFlagExpand. A fail also clears the pattern counters and returns early. Otherwise
 * updateTrackingData records the position, direction and time the next placement is compared with.
 * A gap of over 4000 ms clears the pattern counters.
 */
package org.quadetix.meow.check.impl.scaffold;

import ac.artemis.packet.spigot.wrappers.GPacket;

import cc.ghast.packet.nms.EnumDirection;
import cc.ghast.packet.wrapper.bukkit.BlockPosition;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientBlockPlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.api.annotations.CheckManifest;
import org.quadetix.meow.check.type.PacketCheck;
import org.quadetix.meow.data.PlayerData;

/**
 * Checks for expand/bridging scaffold - detects when players place blocks while moving
 * across gaps in contrast to normal bridging.
 *
 * @checkType Expand
 */
@CheckManifest(
        name = "Scaffold",
        type = "Expand",
        description = "Checks for expand scaffold patterns."
)
public class ScaffoldC extends Check implements PacketCheck {
    // Tracking for expand scaffold detection
    private final Map<String, Long> recentPlacements = new HashMap<>();
    /**
     * Up to the last 15 expand-like positions in arrival order; only analyzeExpandPattern adds to
     * it.
     */
    private final List<BlockPosition> placementPattern = new ArrayList<>();
    /**
     * Faces are added in pairs when a quick change of face happens, so the size counts distinct
     * faces seen during changes.
     */
    private final Set<EnumDirection> directionsUsed = new HashSet<>();
    /**
     * Raised both by jumps of 1.5 to 4.5 between placements and by the geometry check.
     */
    private int rapidExpansions = 0;
    private int multiDirectionalPlacements = 0;
    /**
     * Time of the last placement not ended by a fail.
     */
    private long lastPlaceTime = 0;
    private int patternChanges = 0;
    private BlockPosition lastPlacementPos = null;
    private EnumDirection lastDirection = null;
    private int consecutiveFastPlacements = 0;
    /**
     * Counts placements in a row accepted as normal; any other placement resets it to zero.
     */
    private int normalPlacementStreak = 0;
    private double lastPlayerSpeed = 0.0;
    private boolean recentlyOnGround = true;
    /**
     * Counts every directed placement and is cleared only by the full reset, not by the 4000 ms
     * pause.
     */
    private int totalSessionPlacements = 0;
    
    public ScaffoldC(PlayerData data) {
        super(data);
        // With lastPlaceTime at zero, the first placement's gap exceeds 1200 ms, so it is always
        // treated as normal.
        resetAllCounters();
    }
    
    @Override
    public void handle(final GPacket packet) {
        if (packet instanceof GPacketPlayClientBlockPlace) {
            final GPacketPlayClientBlockPlace blockPlace = (GPacketPlayClientBlockPlace) packet;
            
            blockPlace.getDirection().ifPresent(direction -> {
                final BlockPosition blockPos = blockPlace.getPosition();
                final double playerX = data.getPositionTracker().getX();
                final double playerY = data.getPositionTracker().getY();
                final double playerZ = data.getPositionTracker().getZ();
                final long currentTime = System.currentTimeMillis();
                final long timeDifference = currentTime - lastPlaceTime;
                
                // Update player context
                updatePlayerContext();
                totalSessionPlacements++;
                
                // Reset tracking after a long pause
                if (timeDifference > 4000) {
                    // Keeps the last position, direction, time and session total, so the next
                    // comparisons still work.
                    resetCounters();
                }
                
                // Immediate safety checks - these placements are never flagged
                if (isNormalPlacement(blockPos, playerX, playerY, playerZ, direction, timeDifference)) {
                    normalPlacementStreak++;
                    consecutiveFastPlacements = 0;
                    // Still track it but don't analyze further
                } else {
                    normalPlacementStreak = 0;
                    
                    // Check for expand scaffold
                    if (isExpandScaffoldPlacement(blockPos, playerX, playerY, playerZ, direction, timeDifference)) {
                        analyzeExpandPattern(blockPos, direction, timeDifference);
                        
                        if (shouldFlagExpand()) {
                            final String reason = buildFlagReason();
                            fail("Expand scaffold detected: %s", reason);
                            // The return skips updateTrackingData, so the next placement is timed
                            // and compared against the one before the flagged placement.
                            resetCounters();
                            return;
                        }
                    }
                }
                
                // Update tracking data for next placement
                updateTrackingData(blockPos, direction, currentTime);
            });
        }
    }
    
    /**
     * Recomputes horizontal speed on every placement; this is the only place recentlyOnGround is
     * set back to true.
     */
    private void updatePlayerContext() {
        // Track ground state
        final boolean currentlyOnGround = data.getPositionTracker().isOnGround();
        if (currentlyOnGround) {
            recentlyOnGround = true;
        }
        
        // Calculate player speed
        lastPlayerSpeed = Math.sqrt(
            Math.pow(data.getPositionTracker().getDeltaX(), 2) +
            Math.pow(data.getPositionTracker().getDeltaZ(), 2)
        );
    }
    
    /**
     * Determine if this is likely a normal placement that should never be flagged
     */
    private boolean isNormalPlacement(BlockPosition blockPos, double playerX, double playerY, double playerZ,
                                    EnumDirection direction, long timeDiff) {
        
        // Distance is measured to the block's integer corner, ignoring height.
        final double horizontalDist = Math.sqrt(Math.pow(playerX - blockPos.getX(), 2) + Math.pow(playerZ - blockPos.getZ(), 2));
        
        // Sneaking placements are always normal
        if (player.isSneaking()) {
            return true;
        }
        
        // Significant timing gap suggests normal placement
        if (timeDiff > 1200) {
            return true;
        }
        
        // Close placements that are not very fast are normal
        if (horizontalDist < 1.2 && timeDiff > 200) {
            return true;
        }
        
        // Stationary or very slow movement
        if (lastPlayerSpeed < 0.05 && timeDiff > 300) {
            return true;
        }
        
        // Direction consistency with slower timing
        if (lastDirection != null && lastDirection == direction && timeDiff > 250 && horizontalDist < 2.0) {
            return true;
        }
        
        // Established normal pattern
        if (normalPlacementStreak >= 3 && timeDiff > 400) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Detect expand scaffold placements by distance, height, timing and movement
     */
    private boolean isExpandScaffoldPlacement(BlockPosition blockPos, double playerX, double playerY, double playerZ,
                                            EnumDirection direction, long timeDiff) {
        
        final double horizontalDist = Math.sqrt(Math.pow(playerX - blockPos.getX(), 2) + Math.pow(playerZ - blockPos.getZ(), 2));
        final double verticalDist = Math.abs(playerY - blockPos.getY());
        
        // Distance requirements for expand scaffold
        final boolean isInExpandRange = horizontalDist >= 1.5 && horizontalDist <= 4.2;
        final boolean isCorrectHeight = verticalDist <= 2.2;
        
        // Timing - must be quite fast
        final boolean isFastPlacement = timeDiff < 600 && timeDiff > 25;
        
        // Must be moving significantly
        final boolean hasMovement = lastPlayerSpeed > 0.08;
        
        // Example: no sneak, a block 3 away horizontally and 1 below, 400 ms later, on a new face,
        // at speed 0.1 qualifies; at 1.4 blocks it does not.
        return isInExpandRange && isCorrectHeight && isFastPlacement && hasMovement;
    }
    
    /**
     * Reached only after isExpandScaffoldPlacement, so timeDiff here is always between 26 and 599
     * ms.
     */
    private void analyzeExpandPattern(BlockPosition blockPos, EnumDirection direction, long timeDiff) {
        placementPattern.add(blockPos);
        if (placementPattern.size() > 15) { // Keep the last 15 placements
            placementPattern.remove(0);
        }
        
        // Track consecutive fast placements
        if (timeDiff < 400) {
            consecutiveFastPlacements++;
        } else {
            // A gap of 400 to 599 ms lowers the fast streak by one instead of clearing it, never
            // below zero.
            consecutiveFastPlacements = Math.max(0, consecutiveFastPlacements - 1);
        }
        
        // Direction analysis
        if (lastDirection != null && lastDirection != direction && timeDiff < 500) {
            patternChanges++;
            directionsUsed.add(direction);
            directionsUsed.add(lastDirection);
        }
        
        // Very fast placements across meaningful distances
        if (timeDiff < 350 && timeDiff > 40) {
            // lastPlacementPos may come from a normal placement, because updateTrackingData runs
            // for every placement that does not fail.
            if (lastPlacementPos != null) {
                final double distance = calculateDistance(blockPos.getX(), blockPos.getY(), blockPos.getZ(),
                                                        lastPlacementPos.getX(), lastPlacementPos.getY(), lastPlacementPos.getZ());
                
                if (distance >= 1.5 && distance <= 4.5) {
                    rapidExpansions++;
                }
            }
        }
        
        // Multi-directional analysis
        if (directionsUsed.size() >= 2 && timeDiff < 600) {
            multiDirectionalPlacements++;
        }
        
        // Pattern geometry analysis
        if (placementPattern.size() >= 5) {
            analyzeExpansionGeometry();
        }
    }
    
    /**
     * Compares each of the last five pattern entries with the one before it, measuring distance to
     * the player's current position. With exactly five entries the first has no predecessor, so
     * only four steps are compared. Three or more steps that are not more than 0.3 closer add one
     * rapid expansion.
     */
    private void analyzeExpansionGeometry() {
        // Analyze if placements show an expanding geometry pattern
        if (placementPattern.size() < 5) return;
        
        final double playerX = data.getPositionTracker().getX();
        final double playerY = data.getPositionTracker().getY();
        final double playerZ = data.getPositionTracker().getZ();
        
        int expandingPlacements = 0;
        
        // Look at the last 5 placements for expansion pattern
        for (int i = placementPattern.size() - 5; i < placementPattern.size(); i++) {
            final BlockPosition pos = placementPattern.get(i);
            
            if (i > 0) {
                final BlockPosition prevPos = placementPattern.get(i - 1);
                
                // Check if this placement extends further than previous
                final double currentDist = calculateDistance(pos.getX(), pos.getY(), pos.getZ(),
                                                          playerX, playerY, playerZ);
                final double prevDist = calculateDistance(prevPos.getX(), prevPos.getY(), prevPos.getZ(),
                                                        playerX, playerY, playerZ);
                
                // If the previous block is 3.0 away and this one 2.8, then 2.8 > 2.7 and the step
                // counts.
                if (currentDist > prevDist - 0.3) { // Allow some variance
                    expandingPlacements++;
                }
            }
        }
        
        // If many placements are expanding, count it as an expansion
        if (expandingPlacements >= 3) {
            rapidExpansions++;
        }
    }
    
    private boolean shouldFlagExpand() {
        // Require enough placements for a pattern
        if (totalSessionPlacements < 4) {
            return false;
        }
        
        // Must not have established normal pattern
        if (normalPlacementStreak >= 2) {
            return false;
        }
        
        // Multiple strong indicators required
        final boolean hasRapidExpansions = rapidExpansions >= 5;
        final boolean hasMultiDirectional = multiDirectionalPlacements >= 4;
        final boolean hasManyPatternChanges = patternChanges >= 6;
        final boolean hasConsecutiveFast = consecutiveFastPlacements >= 5;
        final boolean hasMultipleDirections = directionsUsed.size() >= 3;
        
        if (hasRapidExpansions && hasMultipleDirections && consecutiveFastPlacements >= 4) {
            return true;
        }
        
        if (hasManyPatternChanges && hasMultiDirectional && hasConsecutiveFast) {
            return true;
        }
        
        if (multiDirectionalPlacements >= 8 && rapidExpansions >= 3 && !player.isSneaking()) {
            return true;
        }
        
        if (rapidExpansions >= 4 && patternChanges >= 5 && directionsUsed.size() >= 2 && consecutiveFastPlacements >= 6
                && lastPlayerSpeed > 0.1) {
            return true;
        }
        
        if (rapidExpansions >= 7 && multiDirectionalPlacements >= 5) {
            return true;
        }
        
        if (consecutiveFastPlacements >= 8 && rapidExpansions >= 3 && directionsUsed.size() >= 2) {
            return true;
        }
        
        return false;
    }
    
    private String buildFlagReason() {
        return String.format("rapid: %d, multi-dir: %d, changes: %d, directions: %d, fast: %d, speed: %.2f",
                           rapidExpansions, multiDirectionalPlacements, patternChanges, 
                           directionsUsed.size(), consecutiveFastPlacements, lastPlayerSpeed);
    }
    
    private void updateTrackingData(BlockPosition blockPos, EnumDirection direction, long currentTime) {
        lastPlacementPos = blockPos;
        lastDirection = direction;
        
        // Track placement for pattern analysis
        final String key = blockPos.getX() + "," + blockPos.getY() + "," + blockPos.getZ();
        // Positions are keyed as "x,y,z", so placing at the same block again only refreshes its
        // time.
        recentPlacements.put(key, currentTime);
        
        // Clean up old placements
        recentPlacements.entrySet().removeIf(entry -> currentTime - entry.getValue() > 6000);
        
        // Track ground state with timeout
        if (currentTime - lastPlaceTime > 2000) {
            recentlyOnGround = false;
        }
        lastPlaceTime = currentTime;
    }
    
    /**
     * Clears only the pattern counters and streaks. The last position, direction, time, speed and
     * session total are left as they are.
     */
    private void resetCounters() {
        rapidExpansions = 0;
        multiDirectionalPlacements = 0;
        patternChanges = 0;
        directionsUsed.clear();
        placementPattern.clear();
        consecutiveFastPlacements = 0;
        normalPlacementStreak = 0;
    }
    
    /**
     * Full reset to starting values, including lastPlaceTime at zero.
     */
    private void resetAllCounters() {
        resetCounters();
        recentPlacements.clear();
        lastPlacementPos = null;
        lastDirection = null;
        lastPlaceTime = 0;
        lastPlayerSpeed = 0.0;
        recentlyOnGround = true;
        totalSessionPlacements = 0;
    }
    
    /**
     * Straight-line three-dimensional distance between two points.
     */
    private double calculateDistance(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2) + Math.pow(z1 - z2, 2));
    }
}
