// Stand-in for the packet library: the client's dig action.
package cc.ghast.packet.wrapper.packet.play.client;

import ac.artemis.packet.wrapper.client.PacketPlayClientBlockDig;

import cc.ghast.packet.wrapper.mc.PlayerEnums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GPacketPlayClientBlockDig implements PacketPlayClientBlockDig {
    private final PlayerEnums.DigType type;
}
