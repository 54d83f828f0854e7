// Stand-in for the packet library: the client's keep-alive answer.
package cc.ghast.packet.wrapper.packet.play.client;

import ac.artemis.packet.wrapper.client.PacketPlayClientKeepAlive;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GPacketPlayClientKeepAlive implements PacketPlayClientKeepAlive {
    private final long id;
}
