// Stand-in for the packet library: a float vector, such as the cursor of a block place.
package cc.ghast.packet.wrapper.bukkit;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Vector3D {
    private final float x, y, z;
}
