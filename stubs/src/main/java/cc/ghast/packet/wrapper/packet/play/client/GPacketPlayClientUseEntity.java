// Stand-in for the packet library: the client's use of an entity, found by id in the sender's
// world.
package cc.ghast.packet.wrapper.packet.play.client;

import ac.artemis.packet.wrapper.client.PacketPlayClientUseEntity;

import cc.ghast.packet.wrapper.mc.PlayerEnums;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

@Getter
@AllArgsConstructor
public class GPacketPlayClientUseEntity implements PacketPlayClientUseEntity {
    private final Player player;
    private final int entityId;
    private final PlayerEnums.UseType type;

    public Entity getEntity() {
        return player.getWorld().getEntities().stream()
                .filter(entity -> entity.getEntityId() == entityId).findFirst().orElse(null);
    }
}
