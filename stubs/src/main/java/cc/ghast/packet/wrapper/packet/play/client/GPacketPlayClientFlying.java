// Stand-in for the packet library: the client's flying packet, sent every tick, which may carry a
// position and a rotation.
package cc.ghast.packet.wrapper.packet.play.client;

import ac.artemis.packet.wrapper.client.PacketPlayClientFlying;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GPacketPlayClientFlying implements PacketPlayClientFlying {
    private final double x, y, z;
    private final float yaw, pitch;
    private final boolean onGround, position, rotation;

    public GPacketPlayClientFlying(boolean onGround) {
        this(0, 0, 0, 0, 0, onGround, false, false);
    }

    public GPacketPlayClientFlying(double x, double y, double z, boolean onGround) {
        this(x, y, z, 0, 0, onGround, true, false);
    }

    public GPacketPlayClientFlying(float yaw, float pitch, boolean onGround) {
        this(0, 0, 0, yaw, pitch, onGround, false, true);
    }

    public GPacketPlayClientFlying(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        this(x, y, z, yaw, pitch, onGround, true, true);
    }
}
