/*
 * Checks the battle rules of Engine by building an engine at a fixed time T, placing units or
 * cards directly, and driving it with single 50 ms ticks. The helpers share one convention: unit()
 * adds a unit whose deployment is long over, tickAt() makes each tick span exactly 50 ms, and
 * reach() puts an owner-0 unit at the far end of lane 0 so one tick lands it on the enemy shield
 * or base. Expected numbers are worked from card costs, unit hit points and per-second rates that
 * the tests pin down.
 */
package com.zenvobex.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Engine rules the battle rests on. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Fixed start time for every engine. Units dated T - 10 000 stay positive, and later times are
     * written as offsets from it.
     */
    static final long T = 100_000;
    /**
     * Base parts per second when no zone, building or phase bonus applies; income checks below are
     * multiples of it.
     */
    static final double RATE = 1000.0 / Engine.PART_MS;

    /** A unit deployed long ago. */
    static Engine.Unit unit(Engine e, int owner, int lane, int kind, double x) {
        // Deploy time is ten seconds before T, so the unit has finished deploying and can move,
        // strike and be struck from the first tick.
        Engine.Unit u = new Engine.Unit(owner, lane, kind, T - 10_000, x);
        e.units.add(u);
        return u;
    }

    /**
     * Setting lastTick first makes every tick cover 50 ms, however far apart the calls are. Regen
     * then equals rate × 0.05, and movement and blows stay predictable.
     */
    static void tickAt(Engine e, long at) { e.lastTick = at - 50; e.tick(at); }

    /**
     * Position 0.984 is so close to the enemy end of lane 0 that one tick brings the unit to the
     * shield or base, where it spends itself.
     */
    static void reach(Engine e, int kind, long at) { unit(e, 0, 0, kind, 0.984); tickAt(e, at); }

    @Test public void cardsCostPartsAndCoolDownOnlyWhenPlayed() {
        Engine e = new Engine(T);
        assertTrue(e.play(0, Engine.C_SCOUT, 0, T, 0.9));
        assertEquals(4, e.a.parts, 0);
        assertEquals(0.46, e.units.get(0).x, 1e-9);    // own half only
        // Scout cooldown is one second: 999 ms after a play is refused, 1000 ms is accepted.
        assertFalse(e.play(0, Engine.C_SCOUT, 0, T + 999));
        assertTrue(e.play(0, Engine.C_SCOUT, 0, T + 1000));
        // A refused play neither counts toward played nor starts the card's cooldown, as the next
        // two asserts show.
        assertFalse(e.play(0, Engine.C_ART, 0, T));    // 4 > 3
        assertEquals(2, e.a.played);
        assertEquals(0, e.a.readyAt[Engine.C_ART]);
        assertTrue(e.play(1, Engine.C_INF, 2, T, 0.1));
        assertEquals(0.54, e.units.get(2).x, 1e-9);
        // repair: +250 up to full; a fallen shield is not repaired
        e.b.cannonHp = 1700;
        // Repair adds 250 to 1700 but is capped at CANNON_HP.
        assertTrue(e.play(1, Engine.C_REPAIR, 0, T));
        assertEquals(Engine.CANNON_HP, e.b.cannonHp);
        e.a.cannonHp = 0;
        // A shield at 0 counts as fallen, so repair is refused and the 3 parts stay.
        assertFalse(e.play(0, Engine.C_REPAIR, 0, T));
        assertEquals(3, e.a.parts, 0);
    }

    @Test public void barracksCutsScoutInfantryTankInItsLaneOnly() {
        Engine e = new Engine(T);
        e.a.parts = 10;
        // The 10 parts minus the three cards (2 + 1 + 2) would leave 5. The assert at 1 therefore
        // shows the barracks itself cost 4.
        assertTrue(e.build(0, Engine.B_BARRACKS, 0, T));
        assertTrue(e.play(0, Engine.C_TANK, 0, T));    // 3 → 2
        assertTrue(e.play(0, Engine.C_SCOUT, 0, T));   // stays 1
        assertTrue(e.play(0, Engine.C_INF, 1, T));     // other lane: 2
        assertEquals(1, e.a.parts, 1e-9);
        e.a.parts = 10;
        assertTrue(e.play(0, Engine.C_ART, 0, T));     // no discount
        e.a.buildings[0].alive = false;
        // The clock moves on so the tank played at T is off cooldown. A barracks that is not alive
        // gives no discount.
        assertTrue(e.play(0, Engine.C_TANK, 0, T + 5000));
        assertEquals(3, e.a.parts, 1e-9);
    }

    @Test public void crossingTheMidlineClaimsTheZoneAndAQuarterOfParts() {
        Engine e = new Engine(T);
        unit(e, 0, 0, Engine.C_SCOUT, 0.49);
        // One 50 ms step carries the scout from 0.49 across the 0.5 midline.
        tickAt(e, T + 50);
        assertEquals(0, e.zoneOwner[0]);
        assertEquals(1, e.a.zones);
        assertEquals(e.b.parts, e.a.parts, 1e-12);    // neutral: no transfer
        // Holding one zone raises the income rate by 10%.
        assertEquals(RATE * 1.1, e.partsPerSec(0, T + 50), 1e-9);
        // retaken: the owner loses a quarter (10 -> 2.5 -> 3), the gain capped at 10
        e.units.clear();
        unit(e, 1, 0, Engine.C_SCOUT, 0.51);
        e.a.parts = 10;
        e.b.parts = 9;
        tickAt(e, T + 100);
        assertEquals(1, e.zoneOwner[0]);
        assertEquals(0, e.a.zones);
        assertEquals(1, e.b.zones);
        // The quarter of 10 is 2.5, rounded up to 3. A drops to 7, and B's 9 + 3 is capped at 10.
        assertEquals(7, e.a.parts, 1e-9);
        assertEquals(10, e.b.parts, 1e-9);
        // under one part: all of it goes
        e.units.clear();
        unit(e, 0, 0, Engine.C_SCOUT, 0.49);
        e.b.parts = 0.4;
        tickAt(e, T + 150);
        // With less than one part, the whole 0.4 moves instead of a rounded quarter.
        assertEquals(0, e.b.parts, 1e-9);
        assertEquals(7 + 0.4 + RATE * 0.05 * 2.1, e.a.parts, 1e-9);
    }

    @Test public void clashesStopUnitsAndTradeBlowsButNotArtillery() {
        Engine e = new Engine(T);
        Engine.Unit tank = unit(e, 0, 0, Engine.C_TANK, 0.40), scout = unit(e, 1, 0, Engine.C_SCOUT, 0.43);
        Engine.Unit i0 = unit(e, 0, 1, Engine.C_INF, 0.40), i1 = unit(e, 1, 1, Engine.C_INF, 0.43);
        Engine.Unit art = unit(e, 0, 2, Engine.C_ART, 0.40), foe = unit(e, 1, 2, Engine.C_INF, 0.43);
        tickAt(e, T + 50);
        // Tank against scout: the scout dies in one exchange and the tank stays at 1300.
        assertFalse(e.units.contains(scout));          // killed, no strike back
        assertEquals(1300, tank.hp, 0);
        // Infantry against infantry: both deal 130 (420 → 290), and i0 stays at 0.40 because a
        // clash halts movement.
        assertEquals(290, i0.hp, 0);
        assertEquals(290, i1.hp, 0);
        assertEquals(0.40, i0.x, 0);
        assertTrue(art.x > 0.40);                      // walks on, no strike back
        assertEquals(130, art.hp, 0);
        assertEquals(420, foe.hp, 0);
        // At T + 100 only 50 ms have passed since the blow at T + 50, so nothing changes. T + 850
        // is the first tick at least 800 ms later.
        tickAt(e, T + 100);                            // next blow after 0.8 s
        assertEquals(290, i0.hp, 0);
        tickAt(e, T + 850);
        assertEquals(160, i0.hp, 0);
        assertEquals(160, i1.hp, 0);
        // a foe still deploying takes the blow but does not strike back
        e.units.clear();
        Engine.Unit hitter = unit(e, 0, 0, Engine.C_INF, 0.40), fresh = new Engine.Unit(1, 0, Engine.C_INF, T + 850, 0.43);
        e.units.add(fresh);
        // The foe deployed at T + 850 is still deploying 50 ms later. It loses 130, and the hitter
        // keeps 420.
        tickAt(e, T + 900);
        assertEquals(290, fresh.hp, 0);
        assertEquals(420, hitter.hp, 0);
    }

    @Test public void buildingsTakeSlotsEarnShootAndFall() {
        Engine e = new Engine(T);
        e.a.parts = 10;
        // A building card fills a slot and starts its card cooldown of 16 s.
        assertTrue(e.play(0, Engine.C_TURRET_CARD, 1, T));
        assertEquals(Engine.B_TURRET, e.a.buildings[1].kind);
        assertEquals(T + 16000, e.a.readyAt[Engine.C_TURRET_CARD]);
        // A direct build into a filled slot is refused. Building into a free slot uses no card, so
        // played and readyAt stay unchanged.
        assertFalse(e.build(0, Engine.B_WAREHOUSE, 1, T));   // slot taken
        assertTrue(e.build(0, Engine.B_WAREHOUSE, 0, T));    // no cooldown, not counted
        assertEquals(3, e.a.parts, 0);
        assertEquals(1, e.a.played);
        assertEquals(0, e.a.readyAt[Engine.C_WAREHOUSE]);
        assertEquals(RATE * 1.25, e.partsPerSec(0, T), 1e-9);
        // the turret hits the first deployed foe ahead; artillery x1.3 razes the warehouse
        Engine.Unit fresh = new Engine.Unit(1, 1, Engine.C_TANK, T, 0.40);
        e.units.add(fresh);
        Engine.Unit tank = unit(e, 1, 1, Engine.C_TANK, 0.40);
        Engine.Unit art = unit(e, 1, 0, Engine.C_ART, 0.18);
        tickAt(e, T + 50);
        assertEquals(1300, fresh.hp, 0);
        // The deployed tank takes 6.5 in one 50 ms step.
        assertEquals(1300 - 6.5, tank.hp, 1e-9);
        // Artillery at 0.18 halts within range of the lane-0 warehouse and destroys it. Income
        // then falls from RATE × 1.25 back to RATE.
        assertFalse(e.a.buildings[0].alive);
        assertEquals(0.18, art.x, 0);
        assertEquals(RATE, e.partsPerSec(0, T + 50), 1e-9);
    }

    @Test public void shieldTakesHalfInTheGraceTimeAndTheFinal() {
        Engine e = new Engine(T);
        // Inside the grace time a tank's 330 shield damage is halved: 1800 − 165 = 1635. The unit
        // is then removed.
        reach(e, Engine.C_TANK, T + 1000);             // 330 → 165
        assertEquals(1635, e.b.cannonHp);
        assertTrue(e.units.isEmpty());
        reach(e, Engine.C_TANK, T + Engine.GRACE_MS);
        assertEquals(1305, e.b.cannonHp);
        // After grace, 1305 − 330 gave 1305 earlier. Artillery then deals 620 × 1.3 = 806, so 1305
        // − 806 = 499.
        reach(e, Engine.C_ART, T + 60_000);            // 620 × 1.3
        assertEquals(499, e.b.cannonHp);
        // The final phase begins exactly at 180 000 ms after T, and damage is halved again there:
        // 499 − 165 = 334.
        assertFalse(e.finalPhase(T + 179_999));
        reach(e, Engine.C_TANK, T + 180_000);
        assertEquals(334, e.b.cannonHp);
        // Final-phase income doubles the rate; the 1.1 comes from the zone this tank's crossing
        // claimed.
        assertEquals(RATE * 1.1 * 2, e.partsPerSec(0, T + 180_000), 1e-9);   // zone 0 taken too
        assertEquals("02:00", e.clock(T + 180_000));
    }

    /**
     * Sets both sides' base and shield, then ticks once just before MATCH_MS and once at it.
     * Returns the winner decided by time alone.
     */
    static int byTime(int aBase, int bBase, int aShield, int bShield) {
        Engine e = new Engine(T);
        e.a.baseHp = aBase;
        e.b.baseHp = bBase;
        e.a.cannonHp = aShield;
        e.b.cannonHp = bShield;
        // One millisecond short of MATCH_MS, the match must still be running.
        e.tick(T + Engine.MATCH_MS - 1);
        assertFalse(e.finished);
        e.tick(T + Engine.MATCH_MS);
        assertEquals("время вышло", e.endReason);
        return e.winner;
    }

    @Test public void baseFallsAndTimeDecidesByBaseThenShield() {
        Engine e = new Engine(T);
        e.b.cannonHp = 0;
        e.b.baseHp = 400;
        // Grace halving applies only to the shield: the base loses the full 330, going from 400 to
        // 70.
        reach(e, Engine.C_TANK, T + 1000);             // no grace on the base
        assertEquals(70, e.b.baseHp);
        assertFalse(e.finished);
        // A second tank takes 70 below zero, which ends the match with owner 0 as winner.
        reach(e, Engine.C_TANK, T + 2000);
        assertTrue(e.finished);
        assertEquals(0, e.winner);
        assertEquals("база уничтожена", e.endReason);
        // A finished match refuses every play.
        assertFalse(e.play(0, Engine.C_SCOUT, 0, T + 3000));

        // When time runs out, the higher base wins first, regardless of shields.
        assertEquals(0, byTime(3600, 100, 0, 1800));
        assertEquals(1, byTime(100, 3600, 1800, 0));
        assertEquals(0, byTime(500, 500, 10, 0));
        assertEquals(1, byTime(500, 500, 0, 10));
        // Equal bases and equal shields give -1, a draw.
        assertEquals(-1, byTime(500, 500, 10, 10));
    }
}
