// Stand-in for the Bukkit 1.8 API (org.bukkit.entity.Player): a player online on the stand-in
// host. Messages sent to it are kept and printed to standard output; velocity and teleports fire
// their events as a server does.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

@Getter
@Setter
public class Player extends Entity {
    private final String name;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight, flying, sneaking, sprinting, blocking;
    private ItemStack itemInHand;
    private double health = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public double getEyeHeight() {
        return sneaking ? 1.54 : 1.62;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    /**
     * Replaces an existing effect of the same type here, whereas Bukkit 1.8 returns false and
     * keeps the old one.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    /**
     * Only names added to permissions are granted here; Bukkit also grants permissions by their
     * defaults, such as those given to operators.
     */
    public boolean hasPermission(String name) {
        return permissions.contains(name);
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    @Override
    public void setVelocity(Vector velocity) {
        Bukkit.getPluginManager().callEvent(new PlayerVelocityEvent(this, velocity));
        super.setVelocity(velocity);
    }

    @Override
    public boolean teleport(Location location) {
        Bukkit.getPluginManager().callEvent(new PlayerTeleportEvent(this));
        return super.teleport(location);
    }
}
