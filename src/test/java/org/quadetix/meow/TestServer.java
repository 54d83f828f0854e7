package org.quadetix.meow;

import ac.artemis.packet.spigot.wrappers.GPacket;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.quadetix.meow.data.PlayerData;

import standin.StandInServer;

/**
 * The plug-in loaded through plugin.yml on the stand-in server, over a floor of stone at y 0 from
 * -16 to 16, with its alert lines recorded.
 */
final class TestServer {
    final StandInServer server = new StandInServer();
    final World world = server.getWorld();
    final Meow plugin = (Meow) server.loadPlugin();
    /**
     * Every message the plug-in's logger publishes, alert or not, in the order it was logged.
     */
    final List<String> alerts = new ArrayList<>();

    TestServer() {
        // Registered before any player joins, so no log line the tests trigger is missed; flush
        // and close have nothing to release for an in-memory list.
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                alerts.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (int x = -16; x <= 16; x++) {
            // Each axis runs over 33 blocks, so the stone covers x and z from -16 to 17 in block
            // edges.
            for (int z = -16; z <= 16; z++) world.getBlockAt(x, 0, z).setType(Material.STONE);
        }
    }

    /**
     * A player joined at 0.5, 1, 0.5 and past the join window (40 flying packets in place).
     */
    Player join() {
        final Player player = server.join("Steve", new Location(world, 0.5, 1, 0.5));
        for (int i = 0; i < 40; i++) move(player, 0.5, 1, 0.5, true);
        return player;
    }

    PlayerData data(Player player) {
        return plugin.getPlayers().get(player.getUniqueId());
    }

    void send(Player player, GPacket... packets) {
        for (GPacket packet : packets) server.receive(player, packet);
    }

    void move(Player player, double x, double y, double z, boolean onGround) {
        send(player, new GPacketPlayClientFlying(x, y, z, onGround));
    }

    /**
     * Whether a check alerted, named as its alert names it, e.g. "Aura (Multi)".
     */
    boolean flagged(String check) {
        // The spaces on both sides mean a name only matches when it follows " failed " and is
        // followed by a space, so a check that is a prefix of another name without a space never
        // matches it.
        return alerts.stream().anyMatch(alert -> alert.contains(" failed " + check + " "));
    }
}
