/*
 * Each constant has its own case in ExemptTracker.isExempt; a constant added without a case falls
 * to the default and returns false.
 */
package org.quadetix.meow.exempt;

/**
 * The situations in which checks stand down; the exempt tracker says which apply now.
 */
public enum ExemptType {
    AIM, TELEPORT, TELEPORTED_RECENTLY, JOIN, VELOCITY, EXPLOSION, FLIGHT, VEHICLE, BOAT, CHUNK,
    LIQUID, CLIMBABLE, WEB, SLIME, SOUL_SAND, ICE, PISTON, UNDER_BLOCK, WALL, STEP, SLOW, SNEAK_EDGE
}
