// Stand-in for the packet library: the use-entity and dig actions of client packets.
package cc.ghast.packet.wrapper.mc;

public final class PlayerEnums {
    private PlayerEnums() {
    }

    public enum UseType {
        INTERACT, ATTACK, INTERACT_AT
    }

    public enum DigType {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM,
        RELEASE_USE_ITEM
    }
}
