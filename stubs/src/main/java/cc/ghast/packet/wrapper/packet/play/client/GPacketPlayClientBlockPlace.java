// Stand-in for the packet library: the client's block place; face 255 marks the use-item packet,
// which has no direction.
package cc.ghast.packet.wrapper.packet.play.client;

import ac.artemis.packet.wrapper.client.PacketPlayClientBlockPlace;

import cc.ghast.packet.nms.EnumDirection;
import cc.ghast.packet.wrapper.bukkit.BlockPosition;
import cc.ghast.packet.wrapper.bukkit.Vector3D;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GPacketPlayClientBlockPlace implements PacketPlayClientBlockPlace {
    private final BlockPosition position;
    private final int face;
    private final Vector3D vector;

    public Optional<EnumDirection> getDirection() {
        return face == 255 ? Optional.empty() : Optional.of(EnumDirection.values()[face]);
    }
}
