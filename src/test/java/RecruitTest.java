import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Recruiting at the immortals' city (city 11) and choosing the battle team, played by keys in one game:
 * the stage 0 battle opens city 11 (progress 1), the recruit prompt, the recruit list and its money notice,
 * the stage 1 battle pays enough to hire, team selection for the duel, the duel won, which immortals are
 * listed, and team selection with the hired unit.
 *
 * Only t5 sets BaseScene.progress, to stages the story does not reach, then re-enters the world map through
 * the same loader transition the game uses when a battle or a story returns there; the loader rebuilds the list.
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
        while (!(scene() == get(game, "gameScreen") && menuState() == state)) {
            assertTrue("state " + state + " reached (now " + menuState() + ")", System.currentTimeMillis() < end);
            int s = menuState();
            if (scene() == get(game, "gameScreen") && (s == 2 || s == 3 || s == 4 || s == 8 || s == -57)) {
                key(OK);
            } else {
                frames(5);
            }
        }
    }

    /** Sets progress as a later chapter would and re-enters the world map by the game's own loader transition. */
    static void reenterWorldMap(int progress) {
        Object gs = get(game, "gameScreen");
        set("BaseScene", "progress", progress);
        call(get(game, "sceneLoader"), "startTransitionByMode", gs, gs, (byte) -50);
        waitForState("gameScreen", -50);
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
        return (byte[]) get("GameScreen.teamPicks");
    }

    static int city() {
        return num(get(game, "gameScreen"), "m_curStageID");
    }

    /** World map -> OK walks to the selected city -> its banner (-58). */
    static void travel() {
        key(OK);
        waitForState("gameScreen", -58);
    }

    /** Waits for the battle's objective banner, then gives the role ids of one side's units (A the team, B the enemy), in order. */
    static String battleUnits(String side) {
        waitForState("battleScene", 57);
        java.util.TreeSet<Integer> ids = new java.util.TreeSet<Integer>();
        for (Object u : (Vector) get(get(game, "battleScene"), "roles")) {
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

    /** Plays a battle by keys (each unit walks towards the nearest enemy and attacks one in range, else waits) until the game screen is back. */
    public static void fight(long millis) {
        Object bs = get(game, "battleScene");
        long end = System.currentTimeMillis() + millis;
        int done = num("Character.状态_移动完成");
        while (scene() != get(game, "gameScreen")) {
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
    }

    /** World map: walks to the selected city and answers its enter prompt with yes. */
    static void enterCity() {
        travel();
        key(OK);
        waitForState("gameScreen", -21);
        key(OK);
    }

    /** World map: walks to the selected story city, enters it, plays its story and its battle (the hero and member 1) by keys, until the world map is back. */
    public static void storyBattle() {
        enterCity();
        playStory(-51, 60000);
        keys(OK, OK, DOWN, OK);
        waitForState("battleScene", 57);
        fight(300000);
        playStory(-50, 60000);
        worldMapPainted();
    }

    /** The world map's ground, drawn over the black screen once team selection has ended. */
    static void worldMapPainted() {
        BattleTest.paintedAt(2, 200, 0x408040);
    }

    /** On the world map: presses the arrows, each selecting the city given after it. */
    static void select(int... arrowsAndCities) {
        for (int i = 0; i < arrowsAndCities.length; i += 2) {
            key(arrowsAndCities[i]);
            assertEquals(arrowsAndCities[i + 1], city());
        }
    }

    /** Job 25: at city 11 the recruit prompt opens; "no" goes back to the world map. */
    @Test
    public void t1_recruitPromptNoReturnsToMap() {
        storyBattle();
        assertEquals("the won story battle opens the next stage", 1, num("BaseScene.progress"));
        assertEquals(0, city());
        select(UP, 11);
        travel();
        key(OK);
        waitForState("gameScreen", -53);
        key(RIGHT);
        key(OK);
        waitForState("gameScreen", -50);
        assertEquals(11, city());
        assertEquals(1, num("BaseScene.progress"));
    }

    /** World map -> OK walks to city 11 -> recruit prompt -> yes -> notice -> the recruit list (-52). */
    static void recruitList() {
        travel();
        key(OK);
        waitForState("gameScreen", -53);
        key(OK);
        waitForState("gameScreen", -57);
        key(OK);
        waitForState("gameScreen", -52);
    }

    /** Jobs 25-26: notice, then the list; too little money shows the money notice; once stage 1 has paid, the hire opens team selection for one. */
    @Test
    public void t2_recruitListAndPurchase() {
        recruitList();
        assertEquals("61 62", recruitIds());
        int money = num("Character.money");
        assertTrue("start money and one battle's pay: " + money, money > 500 && money < 1000);
        key(OK);
        waitForState("gameScreen", -56);
        key(OK);
        waitForState("gameScreen", -52);
        assertEquals(money, num("Character.money"));
        key(BACK);
        waitForState("gameScreen", -53);
        key(BACK);
        waitForState("gameScreen", -50);
        select(DOWN, 0, RIGHT, 3, DOWN, 2);
        storyBattle();
        assertEquals(2, num("BaseScene.progress"));
        money = num("Character.money");
        assertTrue("the stage 1 battle pays for the first immortal: " + money, money >= 1000);
        select(UP, 3, UP, 1, LEFT, 11);
        recruitList();
        key(OK);
        assertEquals(money - 1000, num("Character.money"));
        assertEquals(61, num("GameScreen.recruitRoleId"));
        assertEquals(21, num("BaseScene.progress"));
        assertEquals(2, num("BaseScene.prevProgress"));
        waitForState("gameScreen", -57);
        key(OK);
        waitForState("gameScreen", -51);
        assertEquals("[-1, -1, -1, -1, -1, -1, -1, -1, -1, 0]", java.util.Arrays.toString(team()));
    }

    /** Job 27, duel: confirming with nobody chosen is ignored; a second pick moves to confirm; confirm starts the duel with that one. */
    @Test
    public void t3_duelTeamOfOne() {
        int size = vector("GameScreen.m_party").size();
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

    /** Job 56: the won duel adds the immortal to the party with the lowest free id, sets its flag, gives the progress back and drops it from the list. */
    @Test
    public void t4_duelWonJoinsParty() {
        // General 3 joins as a story's opcode 19 adds one: the party holds ids 0, 1 and 3.
        call(get(game, "startScreen"), "loadGeneral", 3);
        int size = vector("GameScreen.m_party").size();
        fight(300000);
        waitForState("gameScreen", -50);
        assertEquals(1, ((byte[]) get("GameTables.recruitedFlags"))[0]);
        assertEquals(size + 1, vector("GameScreen.m_party").size());
        Object joined = vector("GameScreen.m_party").lastElement();
        assertEquals("the id no member holds", 2, num(joined, "id"));
        assertEquals(20, num(joined, "nameId"));
        assertEquals(2, num("BaseScene.progress"));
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
        waitForState("gameScreen", -55);
        key(OK);
        waitForState("gameScreen", -50);
        reenterWorldMap(2);
    }

    /** Job 27, outside the recruit flow (a training city's replay): the hero is chosen and stays; the hired unit can go; up to five go, a sixth pick moves to confirm. */
    @Test
    public void t6_teamWithTheHiredUnitUpToFive() {
        // Three more members join the way a story script joins them (opcode 19): party ids 0, 1, 3, 2 (hired), 4, 5, 6.
        for (int id = 4; id <= 6; id++) {
            call(get(game, "startScreen"), "loadGeneral", id);
        }
        int size = vector("GameScreen.m_party").size();
        assertEquals(7, size);
        select(DOWN, 0, RIGHT, 3, DOWN, 2);
        enterCity();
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

    /** A quit to the title by the system menu's "yes" forgets the hire, so a new game lists 61 again. */
    @Test
    public void t7_quitToTitleClearsTheHire() {
        fight(300000);
        playStory(-50, 60000);
        worldMapPainted();
        assertEquals(1, ((byte[]) get("GameTables.recruitedFlags"))[0]);
        SaveLoadTest.toSystemMenu();
        keys(DOWN, DOWN, RIGHT, OK);
        waitForState("startScreen", 3);
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString((byte[]) get("GameTables.recruitedFlags")));
    }
}
