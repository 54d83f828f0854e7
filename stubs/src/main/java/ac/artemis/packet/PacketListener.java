// Stand-in for the packet library: receives each client packet a player sends.
package ac.artemis.packet;

import ac.artemis.packet.spigot.wrappers.GPacket;

import org.bukkit.entity.Player;

public interface PacketListener {
    void onPacket(Player player, GPacket packet);
}
