/*
 * Drives one game in the headless emulator by key presses and reads or sets its fields by
 * reflection, so each check looks at the game's real state rather than a copy. The tests run in
 * name order and share the battle that boot reaches once, so each t-test begins where the last one
 * left off: t04 kills an enemy, t05 and t06 spend the first two turns, and t07 ends a phase. Most
 * helpers turn a goal into keys, such as walking the cursor tile by tile until its fields match,
 * and wait until the battle's menu state settles. The u-tests stop the game thread first, reload a
 * stage file and call the battle's methods directly, so their results do not depend on earlier
 * tests.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tactical battle jobs, played in one game from the story's battle (stage 0: members 0 and 1 against monsters 9, 10
 * and 11): banners, cursor and status, move, attack, skill, item, wait and enemy phase, level-up, save and load from
 * the title, defeat (the story battle is played again), then victory and story city 2's battle by keys, and the end of a
 * lost training replay (a recruit duel's end is RecruitTest's). The u-tests then stop the game loop and check the rules on the battle's own methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends EmulatorHarness {

    /** Fresh start -> new game -> story -> world map -> city 0 -> notice -> team of members 0 and 1 -> battle scene. */
    public static void toBattle() {
        TitleScreenTest.toMainMenu();
        key(LEFT);
        key(OK);
        // The loop ends at the battle scene or after three minutes; scenes other than the game
        // screen, such as loaders, are only waited on.
        long end = System.currentTimeMillis() + 180000;
        while (scene() != bs() && System.currentTimeMillis() < end) {
            if (scene() == get(game, "gameScreen")) {
                // Menu state -51 gets the fixed keys OK, OK, DOWN, OK; any other game-screen state
                // is moved on with a single OK.
                if (menuState() == -51) {
                    keys(OK, OK, DOWN, OK);
                } else {
                    key(OK);
                }
            }
            frames(5);
        }
    }

    @BeforeClass
    public static void boot() {
        toBattle();
    }

    static Object bs() {
        return get(game, "battleScene");
    }

    /**
     * menuState is a static shared by all scenes, so the scene must be compared as well to tell,
     * for example, a battle state from a game-screen state with the same number.
     */
    static boolean at(String field, int state) {
        return scene() == get(game, field) && menuState() == state;
    }

    /**
     * waitForState needs the state on two polls three frames apart, so a state that only flickers
     * does not count.
     */
    static void waitBattle(int state) {
        waitForState("battleScene", state);
    }

    /**
     * Uses a 90-second limit instead of the default 20 seconds, because the wait can take in a
     * whole enemy phase.
     */
    static void waitEither(final int a, final int b) {
        waitFor("battle state " + a + " or " + b, new Condition() {
            public boolean holds() {
                return at("battleScene", a) || at("battleScene", b);
            }
        }, 90000);
    }

    /**
     * This is the battle's live Vector: units that die are taken out of it (t04 asserts this), so
     * callers that act while looping over it iterate a copy.
     */
    static Vector roles() {
        return (Vector) get(bs(), "roles");
    }

    /**
     * Returns the first team-0 unit with that roleId, or null once that member is no longer in
     * roles.
     */
    static Object member(int id) {
        for (Object u : roles()) {
            if (num(u, "team") == 0 && num(u, "roleId") == id) {
                return u;
            }
        }
        return null;
    }

    /**
     * Team 0 is the player's members and team 1 the enemies, as u1's expected rows show.
     */
    static int count(int team) {
        int n = 0;
        for (Object u : roles()) {
            n += num(u, "team") == team ? 1 : 0;
        }
        return n;
    }

    /**
     * Builds a new array on each call, so it always gives the unit's current tile, including after
     * a move.
     */
    static int[] pos(Object u) {
        return new int[] {num(u, "tileX"), num(u, "tileY")};
    }

    static int cx() {
        return num(bs(), "m_iCursorX");
    }

    static int cy() {
        return num(bs(), "m_iCursorY");
    }

    /**
     * Moves horizontally first, then vertically, one key press per tile; because key waits for
     * painted frames, each loop test reads the cursor after the previous press has taken effect.
     */
    static void cursorTo(int x, int y) {
        while (cx() < x) key(RIGHT);
        while (cx() > x) key(LEFT);
        while (cy() < y) key(DOWN);
        while (cy() > y) key(UP);
    }

    /** Free cursor -> OK on the unit: it is selected and its move range shown (11). */
    static void select(Object u) {
        cursorTo(pos(u)[0], pos(u)[1]);
        key(OK);
        // This can be checked at once, because key has already waited three frames after the
        // press.
        assertEquals(11, menuState());
    }

    /** The reachable free cell (or the unit's own) nearest the start from which target is a neighbour (or an orthogonal one). */
    static int[] cellNear(Object u, Object target, boolean orthogonal) {
        // Each reachable cell is {x, y, steps left}, so a larger c[2] means fewer steps from the
        // start. For a move of 4, the start cell has 4 left and a cell one step away has 3. The
        // result is null when no cell fits.
        int[] best = null;
        for (Object o : (Vector) get("Character", "reachableCells")) {
            int[] c = (int[]) o;
            Object there = call(bs(), "unitAt", c[0], c[1]);
            int dx = Math.abs(c[0] - pos(target)[0]), dy = Math.abs(c[1] - pos(target)[1]);
            // An orthogonal neighbour has a Manhattan distance of 1; otherwise the Chebyshev
            // distance of 1 also lets in the four diagonal cells.
            boolean near = orthogonal ? dx + dy == 1 : Math.max(dx, dy) == 1;
            // A cell counts if it is empty or holds the mover itself, so staying put is allowed.
            if ((there == null || there == u) && near && (best == null || c[2] > best[2])) best = c;
        }
        return best;
    }

    /** Selected unit: OK on the cell (its own cell = stay), then the action menu (13). */
    static void moveTo(int[] c) {
        cursorTo(c[0], c[1]);
        key(OK);
        waitBattle(13);
    }

    /** Action menu row: 0 attack, 1 skill, 2 item, 3 wait. */
    static void pick(int row) {
        while (num("BaseScene.activeRow") != row) key(DOWN);
        key(OK);
    }

    static void waitCursor() {
        // Passing the same state twice gives a wait for the free cursor with waitEither's longer
        // limit.
        waitEither(10, 10);
    }

    /** Each member that has not acted attacks an enemy in reach, or walks towards the nearest enemy and waits. */
    static void playTurn() {
        // Loops over a copy, because a kill during the loop takes the dead unit out of roles.
        for (Object u : new ArrayList<Object>(roles())) {
            // Skips enemies and members that have acted (state 3), and stops acting once the menu
            // has left the free cursor, for example after a win.
            if (menuState() != 10 || num(u, "team") != 0 || num(u, "state") == 3) continue;
            select(u);
            Object foe = null;
            // Picks the last enemy in roles that has a reachable cell next to it, diagonals
            // included.
            for (Object e : roles()) if (num(e, "team") == 1 && cellNear(u, e, false) != null) foe = e;
            if (foe != null) {
                moveTo(cellNear(u, foe, false));
                pick(0);
                cursorTo(pos(foe)[0], pos(foe)[1]);
                key(OK);
            } else {
                // With no enemy in reach, the member picks the free reachable cell with the
                // smallest Manhattan distance to any enemy; on a tie the strict comparison keeps
                // the cell found first.
                int[] best = null;
                int bestDistance = 0;
                for (Object o : (Vector) get("Character", "reachableCells")) {
                    int[] c = (int[]) o;
                    Object there = call(bs(), "unitAt", c[0], c[1]);
                    for (Object e : roles()) {
                        int d = Math.abs(c[0] - pos(e)[0]) + Math.abs(c[1] - pos(e)[1]);
                        if ((there == null || there == u) && num(e, "team") == 1 && (best == null || d < bestDistance)) {
                            best = c;
                            bestDistance = d;
                        }
                    }
                }
                moveTo(best);
                pick(3);
            }
            // After each action, waits for the free cursor or the victory banner (40).
            waitEither(10, 40);
        }
    }

    /** Plays turns until the victory banner. */
    static void winBattle() {
        long end = System.currentTimeMillis() + 240000;
        while (menuState() != 40 && System.currentTimeMillis() < end) {
            playTurn();
            // After the members have acted, the enemy phase runs before the free cursor comes
            // back, so this waits for it before the next round.
            if (menuState() != 40) waitEither(10, 40);
        }
        assertEquals(40, menuState());
    }

    /** Every member that has not acted waits. */
    static void waitAll() {
        // Moving to the unit's own cell means staying, then row 3 waits; after the last member
        // waits, the enemy phase starts, as t07 shows.
        for (Object u : roles()) {
            if (num(u, "team") == 0 && num(u, "state") != 3) {
                select(u);
                moveTo(pos(u));
                pick(3);
            }
        }
    }

    @Test
    public void t01_objectiveBannerThenTurnOne() {
        // The battle opens on state 57 with turn 1 and the cursor switched off, so the keys do
        // nothing to the map until after the banners.
        waitBattle(57);
        assertEquals(1, num(bs(), "m_nTurnCount"));
        assertFalse((Boolean) get(bs(), "m_bCursorActive"));
        key(OK);
        assertEquals("OK on the objective shows the turn banner", 59, menuState());
        waitBattle(10);
        assertTrue((Boolean) get(bs(), "m_bCursorActive"));
        assertArrayEquals("the cursor starts on the first member", pos(member(0)), new int[] {cx(), cy()});
    }

    /** Waits for colour rgb at (x, y) on a painted frame: a read can fall while the next frame is half drawn. */
    static void paintedAt(final int x, final int y, final int rgb) {
        waitFor(Integer.toHexString(rgb) + " at " + x + "," + y, new Condition() {
            public boolean holds() {
                return TitleScreenTest.pixel(x, y) == rgb;
            }
        }, 2000);
    }

    @Test
    public void t02_cursorScrollsCameraAndInspectsUnits() {
        assertEquals(0, num("BattleScene.cameraX"));
        // A pixel is checked on the painted frame before and after each scroll, so the camera is
        // seen on screen and not only in cameraX.
        paintedAt(150, 316, 0xC68642);
        cursorTo(11, cy());
        // Worked example: 12 columns of 24 pixels make 288, minus the 240-pixel screen width,
        // gives a camera stop of 48.
        assertEquals("the camera follows to the right edge", 12 * 24 - 240, num("BattleScene.cameraX"));
        // Element 0 is the first enemy from the stage file, roleId 9 at (3, 8), as u1 lists.
        Object enemy = roles().elementAt(0);
        cursorTo(pos(enemy)[0], pos(enemy)[1]);
        assertEquals(0, num("BattleScene.cameraX"));
        paintedAt(100, 52, 0xC68642);
        key(OK);
        assertEquals("OK on an enemy opens its status page", 21, menuState());
        // The status page shows the unit kept in m_target.
        assertSame(enemy, get(bs(), "m_target"));
        key(OK);
        assertEquals(10, menuState());
    }

    @Test
    public void t03_moveWithinRangeRefuseOutsideAndUndo() {
        Object u = member(0);
        int[] from = pos(u);
        select(u);
        // Member 0 starts at (2, 11), so five tiles up is (2, 6), past the range of 4 that u3
        // checks.
        cursorTo(from[0], from[1] - 5);
        key(OK);
        assertEquals("a cell beyond the move range is refused", 11, menuState());
        key(BACK);
        assertEquals("back drops the selection", 10, menuState());
        // After back, the unit is in state 5 again, the same state every unit has at the start of
        // a turn in u1 and t07.
        assertEquals(5, num(u, "state"));
        select(u);
        // Two tiles up, at (2, 9), is inside the range, so the move is taken and the action menu
        // opens.
        moveTo(new int[] {from[0], from[1] - 2});
        assertArrayEquals(new int[] {from[0], from[1] - 2}, pos(u));
        key(BACK);
        assertEquals("back in the action menu takes the move back", 11, menuState());
        assertArrayEquals(from, pos(u));
        key(BACK);
        assertEquals(10, menuState());
    }

    @Test
    public void t04_attackHitsShowsDamageAndKills() {
        Object u = member(0);
        // This enemy starts with 60 HP (u1), which the HP check below depends on.
        final Object enemy = roles().elementAt(0);
        int enemies = count(1);
        select(u);
        moveTo(cellNear(u, enemy, false));
        pick(0);
        assertEquals(14, menuState());
        cursorTo(pos(enemy)[0], pos(enemy)[1]);
        key(OK);
        assertEquals(19, menuState());
        waitFor("the hit", new Condition() {
            public boolean holds() {
                return num(enemy, "state") == 6;
            }
        });
        assertTrue("a damage number", num(enemy, "damage") > 0);
        // HP falls by the damage but never below zero.
        assertEquals(Math.max(0, 60 - num(enemy, "damage")), num(enemy, "hp"));
        waitFor("the death", new Condition() {
            public boolean holds() {
                return num(enemy, "state") == 7;
            }
        });
        // Waits for the free cursor again, after the death has been played out and the unit
        // removed.
        waitCursor();
        assertEquals(enemies - 1, count(1));
        assertFalse(roles().contains(enemy));
        assertEquals("the attacker has acted", 3, num(u, "state"));
    }

    @Test
    public void t05_skillSpendsMpAndHealsRefusedWithoutMpOrTarget() {
        Object healer = member(1);
        final Object hurt = member(0);
        select(healer);
        moveTo(cellNear(healer, hurt, true));
        set(healer, "mp", 2);
        pick(1);
        assertEquals(15, menuState());
        key(OK);
        assertEquals("too little MP: the skill is refused", 15, menuState());
        set(healer, "mp", 60);
        key(OK);
        assertEquals(16, menuState());
        cursorTo(pos(healer)[0] + 1, pos(healer)[1]);
        key(OK);
        assertEquals("no one to heal there: refused", 16, menuState());
        set(hurt, "hp", 100);
        cursorTo(pos(hurt)[0], pos(hurt)[1]);
        key(OK);
        assertEquals(19, menuState());
        // The MP cost comes from the skill table entry at index 5.
        int mana = num(at(get("Skill.skills"), 5), "mana");
        assertEquals("MP falls by the skill's cost", 60 - mana, num(healer, "mp"));
        waitFor("the heal", new Condition() {
            public boolean holds() {
                return num(hurt, "state") == 8;
            }
        });
        assertTrue(num(hurt, "hp") > 100);
        assertEquals(num(hurt, "hp") - 100, num(hurt, "damage"));
        // The healer may be the last member to act, so the enemy phase (70) can start instead of
        // the free cursor.
        waitEither(10, 70);
    }

    @Test
    public void t06_itemRestoresNeighbourAndLeavesTheBag() {
        // Waits out any enemy phase that t05 started.
        waitCursor();
        Object u = member(0);
        final Object mate = member(1);
        Object potion = null;
        // Item id 153 is looked up in the bag, so its count can be compared after use.
        for (Object m : (Vector) get("GameScreen.m_bagItems")) if (num(m, "id") == 153) potion = m;
        int count = num(potion, "count");
        // Checks that the mate is below maximum MP, so the restore can be seen.
        assertTrue(num(mate, "mp") < num(mate, "maxMp"));
        select(u);
        moveTo(cellNear(u, mate, true));
        pick(2);
        assertEquals(17, menuState());
        while (num(((Vector) get("GameScreen.m_listItems")).elementAt(num("BaseScene.activeRow")), "id") != 153) key(DOWN);
        key(OK);
        assertEquals(18, menuState());
        cursorTo(pos(mate)[0], pos(mate)[1]);
        key(OK);
        assertEquals(19, menuState());
        // The restore stops at maxMp.
        assertEquals("MP restored up to the maximum", num(mate, "maxMp"), num(mate, "mp"));
        assertEquals("one potion left the bag", count - 1, num(potion, "count"));
        waitFor("the effect", new Condition() {
            public boolean holds() {
                return num(mate, "state") == 8;
            }
        });
        waitCursor();
        assertEquals(3, num(u, "state"));
    }

    @Test
    public void t07_waitEndsPhaseThenEnemiesActAndTurnRises() {
        Object u = member(1);
        select(u);
        moveTo(pos(u));
        pick(3);
        // Member 0 acted in t06, so this wait ends the phase at once, with no wait for the cursor.
        assertEquals("the last unit waited: the enemy phase begins", 70, menuState());
        assertFalse((Boolean) get(bs(), "m_bCursorActive"));
        waitBattle(20);
        final List<Object> acted = new ArrayList<Object>();
        // The condition is polled every frame, and each distinct enemy that becomes the active
        // unit is recorded before the turn banner shows.
        waitFor("the next turn", new Condition() {
            public boolean holds() {
                Object e = get(bs(), "activeUnit");
                if (num(e, "team") == 1 && !acted.contains(e)) acted.add(e);
                return at("battleScene", 59);
            }
        }, 60000);
        // Worked count: turn 1 ended after t05, and this phase ends turn 2, so the counter reads
        // 3.
        assertEquals(3, num(bs(), "m_nTurnCount"));
        // Each surviving enemy (two after t04's kill) must have been the active unit at least
        // once.
        assertEquals("every enemy took its turn", count(1), acted.size());
        waitCursor();
        // At a new turn every unit on both teams is back in state 5.
        for (Object m : roles()) assertEquals(5, num(m, "state"));
    }

    @Test
    public void t08_killGivesExpAndLevelsUp() {
        Object u = member(0);
        Object enemy = null;
        // The 94 experience points built up by t04's kill are a precondition for the level-up
        // below.
        assertEquals(94, num(u, "exp"));
        select(u);
        for (Object e : roles()) if (num(e, "team") == 1 && cellNear(u, e, false) != null) enemy = e;
        moveTo(cellNear(u, enemy, false));
        pick(0);
        cursorTo(pos(enemy)[0], pos(enemy)[1]);
        key(OK);
        waitFor("the level-up message", new Condition() {
            public boolean holds() {
                return num(bs(), "m_msgTicks") > 0;
            }
        });
        assertEquals(2, num(u, "level"));
        assertEquals("94 + 9 for a kill, less the 100 of a level", 3, num(u, "exp"));
        assertEquals("the skill unlocked at level 2", 2, num(u, "skillCount"));
        // The party record in GameScreen must match the unit in the battle, so the level-up
        // outlasts the battle.
        Object ps = ((Vector) get("GameScreen.m_party")).elementAt(0);
        assertEquals(2, num(ps, "level"));
        assertEquals(3, num(ps, "exp"));
        assertEquals(num(u, "maxHp"), num(ps, "maxHp"));
        waitCursor();
    }

    /**
     * Builds one string from every unit's fields, so the state after loading can be compared with
     * a single assertion; skillIds may be null.
     */
    static String units() {
        StringBuilder sb = new StringBuilder("turn " + get(bs(), "m_nTurnCount") + " cursor " + cx() + "," + cy());
        for (Object u : roles()) {
            for (String f : new String[] {"tileX", "tileY", "roleId", "direction", "team", "state", "type", "job", "headId",
                    "spriteIndex", "spriteFile", "moveType", "species", "level", "hp", "mp", "exp", "maxHp", "maxMp", "attack",
                    "defense", "magicAttack", "magicDefense", "hitRate", "dodgeRate", "moveRange", "skillCount"}) {
                sb.append(' ').append(f).append('=').append(get(u, f));
            }
            // A null skill array is written as "-".
            sb.append(" skills=").append(get(u, "skillIds") == null ? "-" : Arrays.toString((byte[]) get(u, "skillIds"))).append(';');
        }
        return sb.toString();
    }

    @Test
    public void t09_saveInBattleThenLoadFromTitleResumes() {
        String before = units();
        key(BACK);
        assertEquals("back on the free cursor opens the system menu", -7, menuState());
        // These keys and the OK after them take the save path the test name gives, returning to
        // the system menu (-7); the same keys again then leave for the title.
        keys(DOWN, RIGHT, OK);
        assertEquals(-14, menuState());
        key(OK);
        assertEquals(-7, menuState());
        keys(DOWN, RIGHT, OK);
        waitForState("startScreen", 3);
        // Leaving empties roles, so the matching snapshot after loading can only come from the
        // save.
        assertEquals("leaving empties the battle", 0, roles().size());
        TitleScreenTest.openTitleEntry(1, 5);
        keys(OK, OK);
        waitBattle(10);
        // Every field in the snapshot, and the turn and cursor, are the same as before the save.
        assertEquals(before, units());
        assertTrue((Boolean) get(bs(), "m_bCursorActive"));
    }

    @Test
    public void t10_defeatShowsBannerThenReplaysTheBattle() {
        set(bs(), "m_nTurnCount", 6);
        waitAll();
        waitBattle(42);
        key(OK);
        waitBattle(57);
        assertEquals(1, num(bs(), "m_nTurnCount"));
        // The enemy that t04 killed is back, because the replay reloads the stage.
        assertEquals("all three enemies are back", 3, count(1));
        key(OK);
        waitBattle(10);
    }

    @Test
    public void t12_aLostTrainingReplayReturnsToTheWorldMap() {
        winBattle();
        key(OK);
        RecruitTest.playStory(-50, 60000);
        RecruitTest.select(RIGHT, 3, DOWN, 2);
        RecruitTest.storyBattle();
        RecruitTest.enterCity();
        RecruitTest.playStory(-51, 60000);
        // In state -51 these keys choose a replay of an earlier battle; the assertion below shows
        // stage 1 is loaded.
        keys(DOWN, DOWN, OK);
        waitBattle(57);
        assertEquals("stage 1 replayed", 1, num("BaseScene.progress"));
        key(OK);
        waitBattle(10);
        set(bs(), "m_nTurnCount", 7);
        waitAll();
        waitBattle(42);
        key(OK);
        waitForState("gameScreen", -50);
        RecruitTest.worldMapPainted();
        // After a lost replay, progress goes back to the 2 reached by winning the story battle,
        // and prevProgress is set to -1.
        assertEquals("a training battle gives the progress back", 2, num("BaseScene.progress"));
        assertEquals(-1, num("BaseScene.prevProgress"));
    }

    // ---- the rules, on the battle's own methods with the game loop stopped ----

    /** Stops the game loop and loads a stage afresh for the team of members 0 and 1. */
    static void stage(int n) {
        set(game, "gameThread", null);
        // With gameThread null, these frames let the loop stop; after this, key returns at once
        // without waiting for painted frames.
        frames(5);
        byte[] team = (byte[]) get("GameScreen", "teamPicks");
        // All team slots are cleared to -1 before members 0 and 1 are put in the first two slots.
        Arrays.fill(team, (byte) -1);
        team[0] = 0;
        team[1] = 1;
        team[9] = 2;
        // Emptying roles and resetting battleStarted makes loadStage build the units afresh.
        roles().removeAllElements();
        set("Character", "battleStarted", false);
        set("BaseScene", "progress", n);
        // The stage is read from /map/<n>.tmx.ff in the MIDlet's resources.
        call(bs(), "loadStage", new DataInputStream(midlet.getClass().getResourceAsStream("/map/" + n + ".tmx.ff")));
    }

    /**
     * Sets the tile directly, with no path or animation.
     */
    static void place(Object u, int x, int y) {
        set(u, "tileX", x);
        set(u, "tileY", y);
    }

    /**
     * Returns the first cell with those coordinates, or null when the cell is not in the list.
     */
    static int[] find(Vector cells, int x, int y) {
        for (Object o : cells) {
            int[] c = (int[]) o;
            if (c[0] == x && c[1] == y) return c;
        }
        return null;
    }

    @Test
    public void u1_stageFileGivesMapAndUnits() {
        stage(0);
        assertEquals(12, num("BattleScene.mapCols"));
        assertEquals(14, num("BattleScene.mapRows"));
        // Each row is {roleId, team, tileX, tileY, direction}; the enemies come before the
        // members.
        int[][] expected = {{9, 1, 3, 8, 3}, {10, 1, 7, 7, 3}, {11, 1, 9, 3, 3}, {0, 0, 2, 11, 4}, {1, 0, 4, 11, 4}};
        assertEquals(expected.length, roles().size());
        for (int i = 0; i < expected.length; i++) {
            Object u = roles().elementAt(i);
            assertArrayEquals(expected[i], new int[] {num(u, "roleId"), num(u, "team"), num(u, "tileX"), num(u, "tileY"), num(u, "direction")});
            assertEquals(5, num(u, "state"));
        }
        assertEquals("enemies carry their monster record", 60, num(roles().elementAt(0), "hp"));
        assertEquals(1, num(bs(), "m_nTurnCount"));
        // The cursor starts on member 0, at (2, 11).
        assertArrayEquals(new int[] {2, 11}, new int[] {cx(), cy()});
    }

    @Test
    public void u2_walkabilityAndOccupation() {
        stage(0);
        // These cells are off the map at each edge, plus two blocked tiles inside it.
        for (int[] c : new int[][] {{-1, 0}, {0, -1}, {12, 0}, {0, 14}, {4, 6}, {9, 8}}) {
            assertFalse(c[0] + "," + c[1], (Boolean) call(bs(), "isWalkable", c[0], c[1]));
        }
        assertTrue((Boolean) call(bs(), "isWalkable", 3, 6));
        // (11, 13) is the last column and row, so the bounds include mapCols - 1 and mapRows - 1.
        assertTrue((Boolean) call(bs(), "isWalkable", 11, 13));
        Object enemy = roles().elementAt(0);
        assertSame(enemy, call(bs(), "unitAt", 3, 8));
        assertNull(call(bs(), "unitAt", 3, 7));
        set(enemy, "state", 7);
        assertNull("a dying unit no longer holds its cell", call(bs(), "unitAt", 3, 8));
    }

    @Test
    public void u3_moveRangeGoesAroundEnemiesAndThePathWalksBack() {
        stage(0);
        Object u = member(0);
        place(roles().elementAt(0), 2, 10);
        set(bs(), "activeUnit", u);
        call(u, "clearReachable");
        // After clearReachable, the static reachableCells holds the range read below.
        Vector range = (Vector) get("Character", "reachableCells");
        for (Object o : range) {
            int[] c = (int[]) o;
            assertTrue(Math.abs(c[0] - 2) + Math.abs(c[1] - 11) <= 4);
            assertTrue((Boolean) call(bs(), "isWalkable", c[0], c[1]));
        }
        assertNull("the enemy's cell is closed", find(range, 2, 10));
        // Worked example: (2, 11) to (1, 11), (1, 10), (1, 9) and then (2, 9) takes 4 steps, which
        // leaves 0 of the 4.
        assertEquals("the cell behind it costs the way round", 0, find(range, 2, 9)[2]);
        assertNotNull("an ally can be passed", find(range, 4, 11));
        // The path holds the start plus one point per step, so it has 5 points; its last point is
        // the range's own array.
        int[][] path = (int[][]) call(bs(), "path", find(range, 2, 9));
        assertEquals(5, path.length);
        assertArrayEquals(new int[] {2, 11}, new int[] {path[0][0], path[0][1]});
        assertSame(find(range, 2, 9), path[4]);
        for (int i = 1; i < path.length; i++) {
            assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
        }
    }

    @Test
    public void u4_enemyAttacksTheBestTargetElseWalksTowardsTheTeam() {
        stage(0);
        // Both members are put next to the first enemy at (3, 8): member 1 orthogonally at (3, 9),
        // member 0 diagonally at (2, 9).
        place(member(0), 2, 9);
        place(member(1), 3, 9);
        Object first = roles().elementAt(0);
        Object second = roles().elementAt(1);
        call("BaseScene", "setMenuState", (byte) 20);
        set(bs(), "activeUnit", member(1));
        set(bs(), "m_timer", 100);
        call(bs(), "stepEnemy");
        assertSame("the nearer of two units in reach", member(1), get(bs(), "m_target"));
        // The first enemy goes to state 2 when it attacks, and the battle goes to state 19.
        assertEquals(2, num(first, "state"));
        assertEquals(19, menuState());
        set(first, "state", 3);
        call("BaseScene", "setMenuState", (byte) 20);
        set(bs(), "m_timer", 100);
        call(bs(), "stepEnemy");
        assertSame(second, get(bs(), "activeUnit"));
        assertEquals("no one in reach: it walks", 4, num(second, "state"));
        int[][] path = (int[][]) get(second, "pathPoints");
        // The second enemy, at (7, 7), has no one in reach, so its path ends on (4, 7).
        assertArrayEquals("to the first free cell nearest the team", new int[] {4, 7}, new int[] {path[path.length - 1][0], path[path.length - 1][1]});
    }

    /**
     * With the dying unit's frame set to 100, one stepAction call finishes the death and removes
     * the unit, as the assertion checks.
     */
    static void dies(Object victim, Object by) {
        set(bs(), "activeUnit", by);
        set(bs(), "m_target", victim);
        set(victim, "state", 7);
        set(victim, "frame", 100);
        call(bs(), "stepAction");
        assertFalse(roles().contains(victim));
    }

    @Test
    public void u5_victoryAndDefeatChecks() {
        // loadSprites runs first, because stage 9's units are loaded here outside the normal flow.
        call("BaseScene", "loadSprites");
        stage(9);
        dies(roles().elementAt(0), member(0));
        assertEquals("the fall of a unit listed in winTargetIds wins", 40, menuState());
        assertEquals(2, count(1));
        stage(21);
        dies(member(0), roles().elementAt(0));
        assertEquals("the leader's fall loses where leaderLossFlags is -1", 42, menuState());
        stage(0);
        dies(member(0), roles().elementAt(0));
        assertEquals("elsewhere the battle goes on", 20, menuState());
        for (int team = 0; team < 2; team++) {
            stage(0);
            // Taking out a whole team and calling endAction runs the check for a side with no
            // units left.
            for (Object u : new ArrayList<Object>(roles())) if (num(u, "team") == team) roles().removeElement(u);
            set(bs(), "activeUnit", roles().elementAt(0));
            call(bs(), "endAction");
            assertEquals("no side " + team + " left", team == 0 ? 42 : 40, menuState());
        }
        stage(0);
        set(bs(), "m_nTurnCount", 5);
        call(bs(), "newTurn");
        assertEquals(59, menuState());
        call(bs(), "newTurn");
        assertEquals("past the turn limit of 6", 42, menuState());
    }

    @Test
    public void u6_hitChanceWhereHalfTheTargetRateIsZero() {
        stage(0);
        Object attacker = member(0);
        Object target = roles().elementAt(0);
        set(attacker, "hitRate", 0);
        set(target, "hitRate", 1);
        call("CombatEffects", "applyAction", 7, attacker, target);
        assertEquals(60, num(attacker, "hitThreshold"));
    }

    /** Sprites: a piece turned by transform 5 (90 degrees) is drawn whole; a short-frames sprite takes its part from every second int. */
    @Test
    public void u7_spritePiecesTurnedAndShortFrames() throws Exception {
        // A black canvas makes the white of a new mutable image stand out wherever the piece is
        // drawn.
        Image screen = Image.createImage(40, 40);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        call("Sprite", "drawRegion", g, Image.createImage(10, 20), 0, 0, 10, 20, 5, 0, 0, 0);
        int[] rgb = new int[1];
        // The 10 by 20 piece, turned, is 20 wide and 10 high, so (15, 5) is white only if the turn
        // took place.
        screen.getRGB(rgb, 0, 1, 15, 5, 1, 1);
        assertEquals("the turned piece is 20 wide", 0xFFFFFF, rgb[0] & 0xFFFFFF);
        Object sprite = type("Sprite").getConstructor(String.class, String.class).newInstance("/eventSpx/beAttack.sprite", "/eventSpx/beAttack.h");
        set(sprite, "shortFrames", true);
        set(sprite, "frames", new int[][] {{7, 2, 0, 0, 1000, 0, 1000}});
        call(sprite, "setPart", 1);
        // Only that painting part 1 of this frame completes without an exception is checked.
        call(sprite, "paintFrame", g);
    }
}
