// Stand-in for the packet library: a block face, in the order of its protocol id (0-5).
package cc.ghast.packet.nms;

public enum EnumDirection {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
