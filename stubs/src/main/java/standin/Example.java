// The README's example, run on the stand-in host: the server loads the plug-in through plugin.yml,
// a player joins on a floor of stone, sends a few normal flying packets, then attacks two zombies
// within one tick and looks to pitch 95. The plug-in's alerts are printed.
package standin;

import cc.ghast.packet.wrapper.mc.PlayerEnums;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientArmAnimation;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientFlying;
import cc.ghast.packet.wrapper.packet.play.client.GPacketPlayClientUseEntity;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class Example {
    public static void main(String[] args) {
        final StandInServer server = new StandInServer();
        server.loadPlugin();

        final World world = server.getWorld();
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) world.getBlockAt(x, 0, z).setType(Material.STONE);
        }
        final Entity first = world.spawnEntity(new Location(world, 0.5, 1, 2.5), EntityType.ZOMBIE);
        final Entity second = world.spawnEntity(new Location(world, 0.5, 1, 3), EntityType.ZOMBIE);
        final Player player = server.join("Steve", new Location(world, 0.5, 1, 0.5));

        System.out.println("Steve stands on the floor for 5 ticks");
        for (int tick = 0; tick < 5; tick++) server.receive(player, new GPacketPlayClientFlying(0.5, 1, 0.5, true));

        System.out.println("Steve swings at and attacks two zombies within one tick");
        for (Entity target : Arrays.asList(first, second)) {
            server.receive(player, new GPacketPlayClientArmAnimation());
            server.receive(player, new GPacketPlayClientUseEntity(player, target.getEntityId(), PlayerEnums.UseType.ATTACK));
        }

        System.out.println("Steve looks to pitch 95");
        server.receive(player, new GPacketPlayClientFlying(0f, 95f, true));
    }
}
