// Stand-in for the packet library: the client packet type PacketPlayClientArmAnimation.
package ac.artemis.packet.wrapper.client;

import ac.artemis.packet.spigot.wrappers.GPacket;

public interface PacketPlayClientArmAnimation extends GPacket {
}
