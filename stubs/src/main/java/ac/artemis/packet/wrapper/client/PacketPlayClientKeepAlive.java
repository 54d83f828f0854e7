// Stand-in for the packet library: the client packet type PacketPlayClientKeepAlive.
package ac.artemis.packet.wrapper.client;

import ac.artemis.packet.spigot.wrappers.GPacket;

public interface PacketPlayClientKeepAlive extends GPacket {
}
