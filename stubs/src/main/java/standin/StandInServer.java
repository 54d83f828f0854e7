// Stand-in host: a plain Minecraft server with one world, its online players and a plug-in loaded
// through plugin.yml. It fires join, quit, damage and block place events, and delivers client
// packets to the packet listeners, then moves the player as a server does.
package standin;

import ac.artemis.packet.PacketManager;
import ac.artemis.packet.spigot.wrappers.GPacket;

import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

@Getter
public final class StandInServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World();
    private final List<Player> players = new CopyOnWriteArrayList<>();

    public StandInServer() {
        Bukkit.setServer(this);
        PacketManager.clear();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    /**
     * Creates the main class that plugin.yml on the class path names and enables it.
     */
    @SneakyThrows
    public JavaPlugin loadPlugin() {
        final String main;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8))) {
            // Only the first line starting with main: is read, without YAML parsing, so an
            // indented key or a quoted value is not handled as Bukkit's loader would.
            main = reader.lines().filter(line -> line.startsWith("main:"))
                    .map(line -> line.substring("main:".length()).trim())
                    .findFirst().orElseThrow(() -> new IllegalStateException("plugin.yml names no main class"));
        }
        final JavaPlugin plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name, Location location) {
        final Player player = new Player(name, location.clone());
        player.setOnGround(true);
        world.getEntities().add(player);
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        world.getEntities().remove(player);
    }

    /**
     * Delivers a client packet; after the listeners have seen a flying packet, the player is moved
     * and turned as it says, and its fall distance follows.
     */
    public void receive(Player player, GPacket packet) {
        PacketManager.receive(player, packet);
        if (!(packet instanceof GPacketPlayClientFlying)) return;

        final GPacketPlayClientFlying flying = (GPacketPlayClientFlying) packet;
        final Location from = player.getLocation();
        final Location to = flying.isPosition()
                ? new Location(world, flying.getX(), flying.getY(), flying.getZ(), from.getYaw(), from.getPitch())
                : from.clone();
        if (flying.isRotation()) {
            to.setYaw(flying.getYaw());
            to.setPitch(flying.getPitch());
        }

        final double fall = Math.max(0, from.getY() - to.getY());
        player.setFallDistance(flying.isOnGround() ? 0 : player.getFallDistance() + (float) fall);
        player.setLocation(to);
        player.setOnGround(flying.isOnGround());
    }

    public void damage(Entity entity, EntityDamageEvent.DamageCause cause, double damage) {
        pluginManager.callEvent(new EntityDamageEvent(entity, cause, damage));
        // Health drops by the given amount whatever the listeners did, whereas a real server skips
        // cancelled damage and applies the event's damage.
        if (entity instanceof Player) ((Player) entity).setHealth(((Player) entity).getHealth() - damage);
    }

    public void placeBlock(Player player, Block block, Material type) {
        // The block is set before the event and never reverted, whereas a real server restores it
        // when a listener cancels the placement.
        block.setType(type);
        pluginManager.callEvent(new BlockPlaceEvent(block, player));
    }
}
