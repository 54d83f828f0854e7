// Stand-in for the packet library: the client's arm swing.
package cc.ghast.packet.wrapper.packet.play.client;

import ac.artemis.packet.wrapper.client.PacketPlayClientArmAnimation;

public class GPacketPlayClientArmAnimation implements PacketPlayClientArmAnimation {
}
