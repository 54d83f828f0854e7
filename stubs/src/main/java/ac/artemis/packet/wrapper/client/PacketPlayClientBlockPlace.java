// Stand-in for the packet library: the client packet type PacketPlayClientBlockPlace.
package ac.artemis.packet.wrapper.client;

import ac.artemis.packet.spigot.wrappers.GPacket;

public interface PacketPlayClientBlockPlace extends GPacket {
}
