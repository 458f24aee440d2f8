/*
 * Runs a two-sided battle on three lanes, with positions from 0 at side 0's edge to 1 at side 1's
 * edge. Callers spend parts through play or build, then call tick(now) to move the simulation to
 * that time. Each tick adds parts to both sides, runs movement and combat in 0.05 s substeps,
 * applies turret damage once over the whole interval, and then drops dead units. The two Side
 * objects, the unit list and zoneOwner are the shared state. The match ends when a base reaches
 * zero HP or when the match time runs out, in which case finishByHp picks the winner.
 */
package com.zenvobex.game;

import java.util.ArrayList;
import java.util.List;

/**
 * «ЗАХВАТ» — детерминированный боевой движок.
 * Ключевые решения:
 *  • Время — миллисекунды (long), как System.currentTimeMillis().
 *  • Юниты идут по своей дорожке к базе противника; встретив врага, бьются с ним,
 *    встретив вражескую постройку — атакуют её. Артиллерия (kind 3) в стычки не вступает.
 *  • При появлении юнита: РАЗВЁРТЫВАНИЕ — первые DEPLOY_MS он не двигается и
 *    не атакует (deployProgress: 0→1, UI рисует анимацию).
 *  • Постройки: склад (доход), турель (урон по юнитам рядом), казарма (скидка на карты).
 * Сторона 0 — слева, сторона 1 — справа.
 */
public class Engine {

    // ===== Константы =====
    public static final long  MATCH_MS = 300_000L;
    /**
     * The final phase starts once elapsed time reaches MATCH_MS - FINAL_MS, which is 180000 ms.
     * From then on income is doubled and damage to the cannon is halved.
     */
    public static final long  FINAL_MS = 120_000L;     // последние 2 мин
    public static final double FINAL_MULT = 2.0;
    public static final int BASE_HP = 3600;
    public static final int CANNON_HP = 1800;
    /**
     * The same factor halves cannon damage during GRACE_MS at the start and again in the final
     * phase. The two windows cannot overlap within one match.
     */
    public static final double CANNON_FINAL_MULT = 0.5;
    public static final int DISCONNECT_PENALTY = -50;

    /**
     * Parts are fractional. Income from tick and the transfer in claim are capped at PARTS_MAX.
     */
    public static final double PARTS_MAX = 10, START_PARTS = 5;

    /**
     * Each zone a side holds adds 10% to its income, and this multiplies with the warehouse bonus.
     */
    public static final int ZONE_BONUS_PCT = 10;      // за владение третью (захват даёт разовый перевод добычи)
    public static final double STEAL_SHARE = 0.25;

    public static final int WAREHOUSE_BONUS_PCT = 25;   // +25% к доходу за склад

    /**
     * Card indices 0..3 are also unit kinds and index the U_ arrays. For cards 5..7, subtracting
     * C_WAREHOUSE gives the building kind.
     */
    public static final int C_SCOUT = 0, C_INF = 1, C_TANK = 2, C_ART = 3, C_REPAIR = 4;
    public static final int C_WAREHOUSE = 5, C_TURRET_CARD = 6, C_BARRACKS_CARD = 7;
    public static final String[] CARD_NAMES = {"СТРЕЛОК","ПЕХОТА","ТАНК","АРТИЛЛЕРИЯ","РЕМОНТ","СКЛАД","ТУРЕЛЬ","КАЗАРМА"};
    public static final int[]     COST = {1,2,3,4,3,3,4,4};
    public static final long[]    CD   = {1000,2200,4000,6000,8000,14000,16000,16000}; // мс

    /**
     * The arrays are indexed by unit kind. Index 4 is all zeros because the repair card never
     * creates a unit.
     */
    static final double[] U_HP    = {140, 420, 1300, 260, 0};
    static final double[] U_DMG   = {55,  130, 330,  620, 0};
    /**
     * Speed is in field widths per second, so a scout crosses the field from 0.02 to 0.985 in
     * about 2.3 s.
     */
    static final double[] U_SPEED = {0.42, 0.30, 0.20, 0.16, 0};

    /**
     * The interval is in seconds and is multiplied by 1000 to compare against millisecond
     * timestamps.
     */
    static final double ATTACK_EVERY = 0.8;     // с между ударами
    /**
     * Opposing units in the same lane clash when their positions are closer than this gap.
     */
    static final double CLASH_GAP = 0.045;

    public static final long DEPLOY_MS = 1200;   // развёртывание юнита перед боем
    public static final long GRACE_MS = 8000;   // в начале матча урон по пушке уменьшен
    /**
     * The base income is 1000/2100, about 0.476 parts per second.
     */
    public static final long PART_MS = 2100;   // базовый интервал начисления одной детали

    // Постройки: названия, стоимость, HP
    public static final int B_WAREHOUSE = 0, B_TURRET = 1, B_BARRACKS = 2;
    public static final String[] BUILD_NAMES = {"СКЛАД","ТУРЕЛЬ","КАЗАРМА"};
    public static final int[]     BUILD_COST = {3,4,4};
    static final double[] B_HP = {600, 500, 600};
    static final double TURRET_DPS = 130;          // урона/с по юниту на позиции
    static final double TURRET_RANGE = 0.22;
    /**
     * This is the distance from the owner's edge, indexed by building kind. Building.x mirrors it
     * for side 1.
     */
    static final double[] BUILD_X = {0.17, 0.26, 0.36};

    // ===== Состояние =====
    public static class Side {
        public double parts;
        public int cannonHp;
        public int baseHp;
        public int zones;                 // удерживаемые зоны
        /**
         * Holds the absolute time in milliseconds at which each card can be played again.
         */
        public final long[] readyAt;
        /**
         * There is one slot per lane. A destroyed building stays in its slot with alive false, so
         * play and build still treat that slot as taken.
         */
        public final Building[] buildings;
        public int played;
        public final int id;
        Side(int id){ parts=START_PARTS; cannonHp=CANNON_HP; baseHp=BASE_HP;
            zones=0; readyAt=new long[CARD_NAMES.length]; buildings=new Building[3]; played=0; this.id=id; }
        public boolean cannonAlive(){ return cannonHp>0; }
        public long cooldownLeft(int card, long now){ long l=readyAt[card]-now; return l<=0?0:l; }
    }
    public static class Building {
        public final int owner, lane, kind;
        public double hp, maxHp; public boolean alive=true;
        Building(int owner, int lane, int kind){ this.owner=owner; this.lane=lane; this.kind=kind;
            hp=maxHp=B_HP[kind]; }
        /**
         * For side 1 the position is mirrored, so a turret sits at 1 - 0.26 = 0.74.
         */
        public double x(){ double bx=BUILD_X[kind]; return owner==0?bx:(1-bx); }
    }
    public static class Unit {
        public final int owner, lane, kind;
        public double x, hp, maxHp, dmg, speed;
        public final long bornAt; public final long deployUntil;
        /**
         * lastHitAt starts at 0, so a unit's first hit is allowed once now is at least 800.
         */
        public boolean alive=true; public long lastHitAt; public boolean fighting;

        Unit(int owner, int lane, int kind, long bornAt, double x){
            this.owner=owner; this.lane=lane; this.kind=kind; this.x=x;
            hp=maxHp=U_HP[kind]; dmg=U_DMG[kind]; speed=U_SPEED[kind];
            this.bornAt=bornAt; this.deployUntil=bornAt+DEPLOY_MS;
        }
        Unit(int owner, int lane, int kind, long bornAt){
            // Spawns next to the owner's own edge.
            this(owner, lane, kind, bornAt, owner==0?0.02:0.98);
        }
        public boolean deploying(long now){ return now<deployUntil; }
        /** 0..1 прогресс развёртывания (для анимации). */
        public float deployProgress(long now){
            if(now>=deployUntil) return 1f;
            // For example, 600 ms after birth the progress is 600/1200 = 0.5.
            return Math.max(0f, Math.min(1f,(float)(now-bornAt)/DEPLOY_MS));
        }
        public double radius(){ return kind==C_TANK?0.012:kind==C_INF?0.009:0.007; }
    }

    public final Side a = new Side(0);
    public final Side b = new Side(1);
    /**
     * Indexed by lane. It is updated only through claim.
     */
    public final int[] zoneOwner = {-1,-1,-1};   // -1 нейтрал
    public final List<Unit> units = new ArrayList<>();
    /**
     * Holds -1 while the match runs and also for a draw.
     */
    public int winner=-1; public String endReason="";
    public long startedAt, lastTick;
    public boolean finished;

    public Engine(long startedAt){ this.startedAt=startedAt; this.lastTick=startedAt; }

    public Side side(int i){ return i==0?a:b; }
    public long elapsed(long now){ return Math.max(0,now-startedAt); }
    public long remaining(long now){ return Math.max(0, MATCH_MS-elapsed(now)); }
    public boolean finalPhase(long now){ return elapsed(now) >= MATCH_MS - FINAL_MS; }

    /**
     * Example: with 2 zones and 1 live warehouse the rate is 0.476 × 1.2 × 1.25 ≈ 0.714 parts per
     * second, or about 1.43 in the final phase.
     */
    public double partsPerSec(int side, long now){
        Side s = side(side);
        double zb = 1 + (s.zones*ZONE_BONUS_PCT)/100.0;
        int n=0; for(Building bl:s.buildings) if(bl!=null&&bl.alive&&bl.kind==B_WAREHOUSE) n++;
        double wb = 1 + (n*WAREHOUSE_BONUS_PCT)/100.0; // бонус за живые склады
        double base = (1000.0/PART_MS)*zb*wb;
        return finalPhase(now) ? base*FINAL_MULT : base;          // финал×2
    }

    public String clock(long now){
        long r = remaining(now)/1000;
        // For 125000 ms remaining, r is 125 and the result is "02:05".
        return String.format("%02d:%02d", r/60, r%60);
    }

    // ===== Игровые действия =====
    /** Позиция появления по умолчанию — у своей базы. */
    public boolean play(int side, int card, int lane, long now){
        return play(side, card, lane, now, side==0?0.02:0.98);
    }

    /**
     * Checks run in order: finished, cooldown, then cost. Any failure returns false with nothing
     * spent and no cooldown started.
     */
    public boolean play(int side, int card, int lane, long now, double spawnX){
        if(finished) return false;
        Side s = side(side);
        if(s.cooldownLeft(card, now)>0) return false;
        int cost = COST[card];
        // The discount needs a live barracks in the same lane. A tank costs 2 instead of 3, while
        // a scout stays at 1.
        if(card<=C_TANK && hasBarracks(side,lane)) cost=Math.max(1,cost-1);   // казарма: −1 деталь (min 1) на стрелка/пехоту/танк
        if(s.parts < cost) return false;

        // Building cards are charged from COST, not BUILD_COST, and they share the per-card
        // cooldown.
        if(card>=C_WAREHOUSE){
            int kind=card-C_WAREHOUSE;
            if(s.buildings[lane]!=null) return false;          // слот занят
            s.buildings[lane]=new Building(side, lane, kind);
        } else if(card==C_REPAIR){
            if(!s.cannonAlive()) return false;
            // Repair adds 250 HP up to CANNON_HP. It is refused once the cannon is destroyed.
            s.cannonHp = Math.min(CANNON_HP, s.cannonHp+250);
        } else {
            // юнит появляется только на своей половине поля
            double x = side==0 ? Math.max(0.02, Math.min(0.46, spawnX)) : Math.max(0.54, Math.min(0.98, spawnX));
            units.add(new Unit(side, lane, card, now, x));
        }
        // Cost, the play counter and the cooldown are applied only after the action has succeeded.
        s.parts -= cost; s.played++; s.readyAt[card]=now+CD[card];
        return true;
    }

    public boolean hasBarracks(int side, int lane){
        Building b=side(side).buildings[lane];
        return b!=null&&b.alive&&b.kind==B_BARRACKS;
    }
    /**
     * Unlike play, this path checks the lane range, charges BUILD_COST and sets no cooldown. It
     * also leaves played unchanged.
     */
    public boolean build(int side, int kind, int lane, long now){
        if(finished||lane<0||lane>2) return false;
        Side s=side(side);
        if(s.buildings[lane]!=null) return false;
        if(s.parts<BUILD_COST[kind]) return false;
        s.parts-=BUILD_COST[kind];
        s.buildings[lane]=new Building(side,lane,kind);
        return true;
    }

    public Building buildingAt(int side, int lane){
        return side(side).buildings[lane];
    }

    // ===== Шаг событий =====
    public void tick(long now){
        if(finished) return;
        // Time is capped at the match end, so a late call never simulates past 300000 ms of
        // elapsed time.
        long cap=Math.min(now, startedAt+MATCH_MS);
        double sec=(cap-lastTick)/1000.0;
        if(sec>0){
            for(int i=0;i<2;i++){
                Side s=side(i);
                // The income rate is taken at the capped time for the whole interval, so an
                // interval that crosses into the final phase is paid entirely at the doubled rate.
                double pps=partsPerSec(i,cap);
                s.parts=Math.min(PARTS_MAX, s.parts+pps*sec);
            }
            step(sec, cap);
        }
        // lastTick moves forward even when sec is zero, so the next call measures its interval
        // from here.
        lastTick=cap;
        // If no base was destroyed first, reaching the match end decides the winner by HP.
        if(now>=startedAt+MATCH_MS) finishByHp();
    }

    private void step(double sec, long now){
        // The interval is split into fixed steps, so 0.12 s runs as 0.05, 0.05 and 0.02. Every
        // substep receives the same now, so deploy and hit cooldown checks use the tick's end
        // time.
        final double DT=0.05;
        double left=sec;
        while(left>1e-9){
            double d=Math.min(DT,left); substep(d, now); left-=d;
        }
        turrets(sec, now);
        // The loop runs backwards so that removing an element does not shift the indices still to
        // be visited.
        for(int i=units.size()-1;i>=0;i--) if(!units.get(i).alive) units.remove(i);
    }

    /**
     * Units act in list order, so an earlier unit can kill a later one before that unit gets to
     * act in the same substep.
     */
    private void substep(double dt, long now){
        for(int i=0;i<units.size();i++){
            Unit u=units.get(i);
            if(!u.alive||u.deploying(now)) continue;
            // Артиллерия в стычки не вступает.
            Unit e=u.kind==C_ART?null:clashTarget(u);
            u.fighting = e!=null;
            // The target strikes back only if it survived the first hit and is not deploying.
            if(e!=null){ hitUnit(u,e,dt,now); if(e.alive&&!e.deploying(now)) hitUnit(e,u,dt,now); continue; }
            // A unit with no enemy to clash with stops at an enemy building in its lane before it
            // moves on.
            Building wb=blockingBuilding(u);
            if(wb!=null){ attackBuilding(u,wb,dt,now); continue; }
            advance(u,dt,now);
        }
    }

    private void advance(Unit u, double dt, long now){
        double dir = u.owner==0?1:-1;
        u.x += u.speed*dt*dir;
        if(u.x<0)u.x=0; if(u.x>1)u.x=1;
        // Crossing the middle line claims that lane's zone for the mover. Nothing happens if the
        // zone is already the mover's.
        if(u.owner==0 && u.x>0.5 && zoneOwner[u.lane]!=0) claim(u.lane,0);
        if(u.owner==1 && u.x<0.5 && zoneOwner[u.lane]!=1) claim(u.lane,1);
        // A unit striking the cannon is removed by strikeCannon, so it hits only once.
        boolean reached = u.owner==0 ? (u.x >= 0.985) : (u.x <= 0.015);
        if(reached) strikeCannon(u,now);
    }

    private void claim(int lane, int owner){
        // The zone counts are refreshed before any transfer, so income uses the new ownership from
        // the next tick on.
        int prev=zoneOwner[lane]; zoneOwner[lane]=owner; recount();
        if(prev!=-1 && prev!=owner){   // перевод 25% добычи → владельцу зоны
            Side p=side(prev), n=side(owner);
            // Example: with 7 parts the transfer is round(1.75) = 2. With 0.4 parts, max(1, 0)
            // gives 1, and the transfer is capped to the 0.4 available.
            double base = p.parts; double shift=Math.min(base, Math.max(1,Math.round(base*STEAL_SHARE)));
            p.parts-=shift; n.parts=Math.min(PARTS_MAX,n.parts+shift);
        }
    }

    private void recount(){
        int a=0,b=0; for(int z:zoneOwner){ if(z==0)a++; else if(z==1)b++; }
        this.a.zones=a; this.b.zones=b;
    }

    /**
     * Returns the nearest live enemy in the lane within CLASH_GAP. A deploying enemy can be
     * chosen, but it will not strike back.
     */
    private Unit clashTarget(Unit u){
        double best=1e9; Unit b=null;
        for(int i=0;i<units.size();i++){
            Unit e=units.get(i);
            if(!e.alive||e.owner==u.owner||e.lane!=u.lane) continue;
            double dd=Math.abs(e.x-u.x);
            if(dd<CLASH_GAP && dd<best){ best=dd; b=e; }
        }
        return b;
    }

    private void hitUnit(Unit u, Unit e, double dt, long now){
        if(u.kind==C_ART) return;                          // артиллерия врукопашную не дерётся
        if(now-u.lastHitAt<ATTACK_EVERY*1000) return;
        // The full damage value is dealt per hit and is not scaled by dt.
        u.lastHitAt=now; e.hp-=u.dmg; if(e.hp<=0) e.alive=false;
    }

    /**
     * Buildings are checked in slot order, and one matches once the unit is within 0.02 of it on
     * the approach side.
     */
    private Building blockingBuilding(Unit u){
        int def=u.owner==0?1:0;
        for(Building b:side(def).buildings){
            if(b==null||!b.alive||b.lane!=u.lane) continue;
            if(u.owner==0 && u.x>=b.x()-0.02) return b;
            if(u.owner==1 && u.x<=b.x()+0.02) return b;
        }
        return null;
    }

    private void attackBuilding(Unit u, Building b, double dt, long now){
        if(now-u.lastHitAt<ATTACK_EVERY*1000) return;
        // Artillery deals 620 × 1.3 = 806 to buildings, which is more than any building's HP, so
        // one hit destroys it.
        u.lastHitAt=now; double dmg= u.kind==C_ART?u.dmg*1.3:u.dmg;
        b.hp-=dmg; if(b.hp<=0) b.alive=false;
    }

    /**
     * dt here is the whole tick interval. The target is the first matching unit in list order, not
     * the nearest one.
     */
    private void turrets(double dt, long now){
        for(int side=0;side<2;side++){
            for(Building b:side(side).buildings){
                if(b==null||!b.alive||b.kind!=B_TURRET) continue;
                Unit target=null;
                for(Unit u:units){
                    if(!u.alive||u.owner==side||u.lane!=b.lane||u.deploying(now)) continue;
                    // Only units on the enemy side of the turret are hit. For a side 0 turret at
                    // 0.26, that means x from 0.26 to 0.48.
                    if(Math.abs(u.x-b.x())<=TURRET_RANGE && (side==0?u.x>=b.x():u.x<=b.x())){
                        target=u; break;   // первая цель в зоне
                    }
                }
                if(target!=null){ target.hp-=TURRET_DPS*dt; if(target.hp<=0) target.alive=false; }
            }
        }
    }

    private void strikeCannon(Unit u, long now){
        Side def = side(u.owner==0?1:0);
        // Example: a tank deals 330, halved to 165 during the final phase. Artillery deals 806, or
        // 403 during the grace period.
        double dmg = u.kind==C_ART?u.dmg*1.3:u.dmg;
        if(def.cannonAlive()){
            if(elapsed(now)<GRACE_MS) dmg*=CANNON_FINAL_MULT;   // фора в начале матча
            if(finalPhase(now)) dmg*=CANNON_FINAL_MULT;         // финал
            def.cannonHp = Math.max(0, def.cannonHp-(int)Math.round(dmg));
        } else {
            def.baseHp = Math.max(0, def.baseHp-(int)Math.round(dmg));
            if(def.baseHp==0){ finished=true; winner=u.owner; endReason="база уничтожена"; }
        }
        u.alive=false;
    }

    public void finishByHp(){
        if(finished) return;
        finished=true;
        // Base HP is compared first and cannon HP breaks a tie. If both are equal the result is a
        // draw with winner -1.
        if(a.baseHp>b.baseHp) winner=0;
        else if(b.baseHp>a.baseHp) winner=1;
        else if(a.cannonHp>b.cannonHp) winner=0;
        else if(b.cannonHp>a.cannonHp) winner=1;
        else winner=-1;
        endReason="время вышло";
    }

    // Карты 5..7 — постройки.
    public static boolean isBuildingCard(int card){ return card>=C_WAREHOUSE; }
}
