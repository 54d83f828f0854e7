// Stand-in for the packet library: the type of every client packet.
package ac.artemis.packet.spigot.wrappers;

public interface GPacket {
}
