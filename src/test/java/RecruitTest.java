import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Recruiting at the immortals' city (city 11) and choosing the battle team, played in one game:
 * the recruit prompt, the recruit list and its purchase, team selection for the duel, the duel won,
 * which immortals are listed, and team selection for a story battle.
 *
 * The sample story has one chapter, so progress never passes 0 by play: the tests set BaseScene.progress
 * (and Character.money) to what the game holds later on, then re-enter the world map through the same
 * loader transition the game uses when a battle or a story returns there; the loader rebuilds the list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecruitTest extends EmulatorHarness {

    @BeforeClass
    public static void boot() {
        FieldMenuTest.toWorldMap();
    }

    /** Presses OK through dialog (2), caption (3), title card (4), picture (8) and notice (-57) until the game screen shows `state`. */
    public static void playStory(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!(scene() == get(game, "gameState") && menuState() == state)) {
            assertTrue("state " + state + " reached (now " + menuState() + ")", System.currentTimeMillis() < end);
            int s = menuState();
            if (scene() == get(game, "gameState") && (s == 2 || s == 3 || s == 4 || s == 8 || s == -57)) {
                key(OK);
            } else {
                frames(5);
            }
        }
    }

    /** Sets progress as a later chapter would and re-enters the world map by the game's own loader transition. */
    static void reenterWorldMap(int progress) {
        Object gs = get(game, "gameState");
        set("BaseScene", "progress", progress);
        call(get(game, "uiController"), "startTransitionByMode", gs, gs, (byte) -50);
        waitForState("gameState", -50);
    }

    static Vector vector(String path) {
        return (Vector) get(path);
    }

    static String recruitIds() {
        StringBuilder s = new StringBuilder();
        for (Object c : vector("GameScreen.m_recruitList")) {
            s.append(num(c, "roleId")).append(' ');
        }
        return s.toString().trim();
    }

    static byte[] team() {
        return (byte[]) get("GameScreen.promptMapId");
    }

    static int city() {
        return num(get(game, "gameState"), "m_curStageID");
    }

    /** World map -> OK walks to the selected city -> its banner (-58). */
    static void travel() {
        key(OK);
        waitForState("gameState", -58);
    }

    /** Waits for the battle's objective banner, then gives the role ids of one side's units (A the team, B the enemy), in order. */
    static String battleUnits(String side) {
        waitForState("inputHandler", 57);
        java.util.TreeSet<Integer> ids = new java.util.TreeSet<Integer>();
        for (Object u : (Vector) get(get(game, "inputHandler"), "roles")) {
            if ((num(u, "team") == num("Character.SIDE_A")) == side.equals("A")) {
                ids.add(num(u, "roleId"));
            }
        }
        return ids.toString();
    }

    static void cursorTo(Object bs, int x, int y) {
        while (num(bs, "m_iCursorX") < x) key(RIGHT);
        while (num(bs, "m_iCursorX") > x) key(LEFT);
        while (num(bs, "m_iCursorY") < y) key(DOWN);
        while (num(bs, "m_iCursorY") > y) key(UP);
    }

    static int dist(Object u, int x, int y) {
        return Math.abs(num(u, "tileX") - x) + Math.abs(num(u, "tileY") - y);
    }

    /** Plays a duel or replay by keys (each unit walks towards the nearest enemy and attacks one in range, else waits) until the world map is back. */
    public static void fight(long millis) {
        Object bs = get(game, "inputHandler");
        long end = System.currentTimeMillis() + millis;
        int done = num("Character.状态_移动完成");
        while (scene() != get(game, "gameState")) {
            assertTrue("the battle ends (state " + menuState() + ")", System.currentTimeMillis() < end);
            int s = menuState();
            if (scene() != bs) {
                frames(2);
                continue;
            }
            Vector roles = (Vector) get(bs, "roles");
            Object me = get(bs, "activeUnit");
            if (s == 57 || s == 40 || s == 42) {
                key(OK);
            } else if (s == 10) {
                for (Object u : roles) {
                    if (num(u, "team") == num("Character.SIDE_A") && num(u, "state") != done) {
                        cursorTo(bs, num(u, "tileX"), num(u, "tileY"));
                        key(OK);
                        break;
                    }
                }
            } else if (s == 11) {
                int[] best = {num(me, "tileX"), num(me, "tileY")};
                int bestDist = 1000;
                for (Object o : vector("Character.reachableCells")) {
                    int[] c = (int[]) o;
                    Object there = call(bs, "unitAt", c[0], c[1]);
                    for (int i = 0; (there == null || there == me) && i < roles.size(); i++) {
                        Object e = roles.elementAt(i);
                        if (num(e, "team") != num(me, "team") && dist(e, c[0], c[1]) < bestDist) {
                            bestDist = dist(e, c[0], c[1]);
                            best = c;
                        }
                    }
                }
                cursorTo(bs, best[0], best[1]);
                key(OK);
            } else if (s == 13) {
                key(OK);
                int[] target = null;
                for (Object o : (Vector) get(bs, "m_range")) {
                    Object there = call(bs, "unitAt", ((int[]) o)[0], ((int[]) o)[1]);
                    if (there != null && num(there, "team") != num(me, "team")) {
                        target = (int[]) o;
                    }
                }
                if (target != null) {
                    cursorTo(bs, target[0], target[1]);
                    key(OK);
                } else {
                    keys(BACK, DOWN, DOWN, DOWN, OK);
                }
            } else {
                frames(2);
            }
        }
        waitForState("gameState", -50);
    }

    /** Job 25: at city 11 the recruit prompt opens; "no" goes back to the world map. */
    @Test
    public void t1_recruitPromptNoReturnsToMap() {
        reenterWorldMap(1);
        assertEquals(0, city());
        key(UP);
        assertEquals(11, city());
        travel();
        key(OK);
        waitForState("gameState", -53);
        key(RIGHT);
        key(OK);
        waitForState("gameState", -50);
        assertEquals(11, city());
        assertEquals(1, num("BaseScene.progress"));
    }

    /** Jobs 25-26: notice, then the list; too little money shows the money notice; enough money buys and opens team selection for one. */
    @Test
    public void t2_recruitListAndPurchase() {
        travel();
        key(OK);
        waitForState("gameState", -53);
        key(OK);
        waitForState("gameState", -57);
        key(OK);
        waitForState("gameState", -52);
        assertEquals("61 62", recruitIds());
        assertEquals(500, num("Character.money"));
        key(OK);
        waitForState("gameState", -56);
        key(OK);
        waitForState("gameState", -52);
        assertEquals(500, num("Character.money"));
        // Money as it stands after battles have paid 500 more; the first price is 1000.
        set("Character", "money", 1000);
        key(OK);
        assertEquals(0, num("Character.money"));
        assertEquals(61, num("GameScreen.skillId"));
        assertEquals(21, num("BaseScene.progress"));
        assertEquals(1, num("BaseScene.prevProgress"));
        waitForState("gameState", -57);
        key(OK);
        waitForState("gameState", -51);
        assertEquals("[-1, -1, -1, -1, -1, -1, -1, -1, -1, 0]", java.util.Arrays.toString(team()));
    }

    /** Job 27, duel: confirming with nobody chosen is ignored; a second pick moves to confirm; confirm starts the duel with that one. */
    @Test
    public void t3_duelTeamOfOne() {
        int size = vector("GameScreen.m_scoreLog").size();
        key(UP);
        assertEquals(size, num("BaseScene.activeRow"));
        key(OK);
        assertEquals(-51, menuState());
        assertEquals(0, team()[9]);
        assertEquals(0, num("BaseScene.activeRow"));
        key(OK);
        assertEquals(0, team()[0]);
        key(DOWN);
        key(OK);
        assertEquals(size, num("BaseScene.activeRow"));
        assertEquals(-1, team()[1]);
        assertEquals(1, team()[9]);
        key(OK);
        assertEquals("[0]", battleUnits("A"));
        assertEquals("[61]", battleUnits("B"));
    }

    /** Job 56: the won duel adds the immortal to the party, sets its flag, gives the progress back and drops it from the list. */
    @Test
    public void t4_duelWonJoinsParty() {
        int size = vector("GameScreen.m_scoreLog").size();
        fight(300000);
        assertEquals(1, ((byte[]) get("GameTables.stateBuffer"))[0]);
        assertEquals(size + 1, vector("GameScreen.m_scoreLog").size());
        Object joined = vector("GameScreen.m_scoreLog").lastElement();
        assertEquals(size, num(joined, "id"));
        assertEquals(1, num("BaseScene.progress"));
        assertEquals(-1, num("BaseScene.prevProgress"));
        assertEquals("62", recruitIds());
    }

    /** Which immortals are listed: unlocked by progress (levels 1,1,9,9,12,10,6,6,3 for 61..69), hired ones left out; none -> locked notice. */
    @Test
    public void t5_recruitsListedByProgressAndFlags() {
        reenterWorldMap(9);
        assertEquals("62 63 64 67 68 69", recruitIds());
        reenterWorldMap(12);
        assertEquals("62 63 64 65 66 67 68 69", recruitIds());
        reenterWorldMap(0);
        assertEquals("", recruitIds());
        assertEquals(11, city());
        travel();
        key(OK);
        waitForState("gameState", -55);
        key(OK);
        waitForState("gameState", -50);
    }

    /** Job 27, story battle: the hero is chosen and stays; up to five go, a sixth pick moves to confirm. */
    @Test
    public void t6_storyTeamUpToFive() {
        // Four more members join the way a story script joins them (opcode 19): party ids 0..6.
        for (int id = 3; id <= 6; id++) {
            call(get(game, "mapView"), "loadPlayer", id);
        }
        int size = vector("GameScreen.m_scoreLog").size();
        assertEquals(7, size);
        key(DOWN);
        assertEquals(0, city());
        travel();
        key(OK);
        waitForState("gameState", -21);
        key(OK);
        playStory(-51, 60000);
        assertEquals(0, team()[0]);
        assertEquals(1, team()[9]);
        key(OK);
        assertEquals(1, num("BaseScene.activeRow"));
        assertEquals(0, team()[0]);
        for (int row = 1; row <= 4; row++) {
            key(OK);
            key(DOWN);
        }
        assertEquals(5, team()[9]);
        key(OK);
        assertEquals(size, num("BaseScene.activeRow"));
        assertEquals(-1, team()[5]);
        assertEquals(5, team()[9]);
        key(OK);
        assertEquals("[0, 1, 2, 3, 4]", battleUnits("A"));
    }
}
