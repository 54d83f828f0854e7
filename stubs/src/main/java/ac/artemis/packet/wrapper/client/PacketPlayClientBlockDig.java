// Stand-in for the packet library: the client packet type PacketPlayClientBlockDig.
package ac.artemis.packet.wrapper.client;

import ac.artemis.packet.spigot.wrappers.GPacket;

public interface PacketPlayClientBlockDig extends GPacket {
}
