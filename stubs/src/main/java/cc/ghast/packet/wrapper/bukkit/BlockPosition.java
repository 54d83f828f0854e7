// Stand-in for the packet library: an integer block position.
package cc.ghast.packet.wrapper.bukkit;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class BlockPosition {
    private final int x, y, z;
}
