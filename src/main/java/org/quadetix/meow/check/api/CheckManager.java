/*
 * Holds the fixed list of check classes and builds a fresh set of check instances for one player.
 * The instance initializer fills the list in registration order; loadChecks walks that list and
 * calls each class's public constructor that takes a PlayerData, so every returned check shares
 * the same data object but keeps its own fields. Each listed class must be castable to Check and
 * declare that constructor, or the lookup or cast throws while the player is being loaded.
 */
package org.quadetix.meow.check.api;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

import org.quadetix.meow.check.Check;
import org.quadetix.meow.check.impl.aim.AimA;
import org.quadetix.meow.check.impl.aim.AimB;
import org.quadetix.meow.check.impl.aura.AuraA;
import org.quadetix.meow.check.impl.aura.AuraB;
import org.quadetix.meow.check.impl.aura.AuraC;
import org.quadetix.meow.check.impl.aura.AuraD;
import org.quadetix.meow.check.impl.aura.AutoBlock;
import org.quadetix.meow.check.impl.aura.NoSlow;
import org.quadetix.meow.check.impl.aura.NoSlowB;
import org.quadetix.meow.check.impl.aura.NoSlowC;
import org.quadetix.meow.check.impl.aura.NoSlowD;
import org.quadetix.meow.check.impl.autoclicker.AutoClickerA;
import org.quadetix.meow.check.impl.autoclicker.AutoClickerB;
import org.quadetix.meow.check.impl.flight.AirPlace;
import org.quadetix.meow.check.impl.flight.FlightA;
import org.quadetix.meow.check.impl.flight.FlightB;
import org.quadetix.meow.check.impl.flight.FlightC;
import org.quadetix.meow.check.impl.flight.FlightD;
import org.quadetix.meow.check.impl.flight.Hclip;
import org.quadetix.meow.check.impl.flight.Jesus;
import org.quadetix.meow.check.impl.flight.Spider;
import org.quadetix.meow.check.impl.flight.SpiderB;
import org.quadetix.meow.check.impl.flight.Vclip;
import org.quadetix.meow.check.impl.groundspoof.GroundSpoofA;
import org.quadetix.meow.check.impl.hitbox.HitboxA;
import org.quadetix.meow.check.impl.interact.InteractA;
import org.quadetix.meow.check.impl.interact.InteractB;
import org.quadetix.meow.check.impl.interact.InteractC;
import org.quadetix.meow.check.impl.protocol.ProtocolA;
import org.quadetix.meow.check.impl.protocol.ProtocolB;
import org.quadetix.meow.check.impl.protocol.ProtocolC;
import org.quadetix.meow.check.impl.protocol.ProtocolD;
import org.quadetix.meow.check.impl.protocol.ProtocolE;
import org.quadetix.meow.check.impl.protocol.ProtocolF;
import org.quadetix.meow.check.impl.protocol.ProtocolG;
import org.quadetix.meow.check.impl.protocol.ProtocolH;
import org.quadetix.meow.check.impl.scaffold.ScaffoldA;
import org.quadetix.meow.check.impl.scaffold.ScaffoldB;
import org.quadetix.meow.check.impl.scaffold.ScaffoldC;
import org.quadetix.meow.check.impl.speed.NoWeb;
import org.quadetix.meow.check.impl.speed.SpeedA;
import org.quadetix.meow.check.impl.speed.SpeedB;
import org.quadetix.meow.check.impl.speed.SpeedC;
import org.quadetix.meow.check.impl.timer.TimerA;
import org.quadetix.meow.check.impl.velocity.VelocityA;
import org.quadetix.meow.check.impl.velocity.VelocityB;
import org.quadetix.meow.check.impl.velocity.VelocityC;
import org.quadetix.meow.data.PlayerData;

@Getter
public final class CheckManager {

    /**
     * Class objects rather than instances, so nothing is built until loadChecks runs; a class
     * added twice would yield two independent instances of the same check.
     */
    private final List<Class<?>> checks = new ArrayList<>();
    {
        // The order of these calls is the order of the list returned by loadChecks, 47 classes in
        // all.
        checks.add(AimA.class);
        checks.add(AimB.class);

        checks.add(NoSlow.class);
        checks.add(NoSlowB.class);
        checks.add(NoSlowC.class);
        checks.add(NoSlowD.class);

        checks.add(AuraA.class);
        checks.add(AuraB.class);
        checks.add(AuraC.class);
        checks.add(AuraD.class);
        checks.add(AutoBlock.class);

        checks.add(AutoClickerA.class);
        checks.add(AutoClickerB.class);

        checks.add(FlightA.class);
        checks.add(FlightB.class);
        checks.add(FlightC.class);
        checks.add(AirPlace.class);
        checks.add(Jesus.class);
        checks.add(FlightD.class);
        checks.add(Vclip.class);
        checks.add(Hclip.class);
        checks.add(NoWeb.class);

        checks.add(GroundSpoofA.class);

        checks.add(HitboxA.class);

        checks.add(Spider.class);
        checks.add(SpiderB.class);

        checks.add(InteractA.class);
        checks.add(InteractB.class);
        checks.add(InteractC.class);

        checks.add(ProtocolA.class);
        checks.add(ProtocolB.class);
        checks.add(ProtocolC.class);
        checks.add(ProtocolD.class);
        checks.add(ProtocolE.class);
        checks.add(ProtocolF.class);
        checks.add(ProtocolG.class);
        checks.add(ProtocolH.class);

        checks.add(ScaffoldA.class);
        checks.add(ScaffoldB.class);
        checks.add(ScaffoldC.class);

        checks.add(SpeedA.class);
        checks.add(SpeedB.class);
        checks.add(SpeedC.class);

        checks.add(TimerA.class);

        checks.add(VelocityA.class);
        checks.add(VelocityB.class);
        checks.add(VelocityC.class);
    }

    @SneakyThrows
    public List<Check> loadChecks(PlayerData data) {
        List<Check> checkList = new ArrayList<>();
        // getConstructor matches only a public constructor with exactly one PlayerData parameter;
        // the cast fails for any class that does not extend Check.
        for (Class<?> check : checks)
            checkList.add((Check) check.getConstructor(PlayerData.class).newInstance(data));

        // One new instance per registered class, in the same order, for this player only.
        return checkList;
    }
}
