/*
 * PlayerData sets placing on a block place packet and clears it after the next flying packet's
 * checks.
 */
package org.quadetix.meow.data.tracker;

import lombok.Getter;
import lombok.Setter;

/**
 * Placing: a block place packet came since the last flying packet went through the checks.
 */
@Getter
@Setter
public final class ActionTracker {
    private boolean placing;
}
