// Stand-in for the packet library: the plug-in registers its packet listeners here, and the host
// delivers each client packet to them.
package ac.artemis.packet;

import ac.artemis.packet.spigot.wrappers.GPacket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public final class PacketManager {
    private static final List<PacketListener> LISTENERS = new CopyOnWriteArrayList<>();

    private PacketManager() {
    }

    public static void register(PacketListener listener) {
        LISTENERS.add(listener);
    }

    public static void receive(Player player, GPacket packet) {
        LISTENERS.forEach(listener -> listener.onPacket(player, packet));
    }

    /**
     * Called by a new host, which starts with no plug-in listening.
     */
    public static void clear() {
        LISTENERS.clear();
    }
}
