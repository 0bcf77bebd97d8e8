/*
 * Plays one new game by simulated keys from its world map through the field menu's entries,
 * reading the game's fields by reflection to check each menu state, cursor, party member, bag
 * stack and money. The test methods run in name order and share that single game, so each one
 * starts from what the last left behind. t1 to t8 each close their menus back to the world map
 * (state -50), t9 quits to the title, and the u tests after it call the screen's methods directly
 * rather than pressing keys. A replaced System.err catches the first exception thrown while
 * drawing a frame, and an after-hook fails whichever test was running when it happened.
 */
import static org.junit.Assert.*;

import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Field menu jobs, played in one game from a new game's world map: the menu itself, member status, skills,
 * equipment, bag, shop buy and sell, and the system menu (sound, quit to title); then the rules they rest on.
 * A new game holds two members (ids 0, 1), 500 money and consumables only (146 x3, 147, 149 x3, 150, 152, 153 x2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMenuTest extends EmulatorHarness {

    /**
     * Fresh start -> title main menu -> new game (entry 0) -> the story of map 22 plays (OK pages its dialog,
     * caption, title card and picture) -> world map (GameScreen, state -50).
     */
    public static void toWorldMap() {
        TitleScreenTest.toMainMenu();
        // Steps left until the title cursor reads entry 0, the new game, whatever entry the menu
        // opened on.
        while (TitleScreenTest.titleChoice() != 0) {
            key(LEFT);
        }
        key(OK);
        // The condition is polled repeatedly and also presses OK, so one wait both pages through
        // the whole opening story and detects its end, with two minutes allowed.
        waitFor("the world map after the opening story", new Condition() {
            public boolean holds() {
                // the state first: the story's last event sets -50, then hands the scene to the loader
                int s = menuState();
                boolean field = scene() == get(game, "gameScreen");
                // OK is pressed only while the game screen is the scene and shows one of the
                // paging states named in the javadoc, so no key falls on the loader between
                // scenes.
                if (field && (s >= 2 && s <= 4 || s == 8)) {
                    key(OK);
                }
                return field && s == -50;
            }
        }, 120000);
        // Runs two more frames and then waits for -50 again, so the helper returns only once the
        // map state has lasted past those frames.
        frames(2);
        state(-50);
    }

    /** The first exception a frame's draw threw (the device prints it and goes on), or null. */
    private static volatile String paintError;

    @BeforeClass
    public static void boot() {
        // The wrapper keeps the newest line that is not a stack frame as the exception's message;
        // when a later frame line passes through GameCanvas.paint( and nothing is recorded yet,
        // that message becomes paintError, so only the first paint failure is kept.
        System.setErr(new PrintStream(System.err, true) {
            private String thrown;

            // Throwable.printStackTrace prints the exception's own line through println(Object),
            // so it is routed to the String overload to be seen; its frame lines already arrive as
            // Strings.
            public void println(Object x) {
                println(String.valueOf(x));
            }

            public void println(String x) {
                // headless, opening a MIDI player prints MidiUnavailableException and plays on
                if (!x.startsWith("\tat ")) {
                    thrown = x;
                } else if (x.contains("GameCanvas.paint(") && paintError == null && thrown != null && !thrown.contains("Midi")) {
                    paintError = thrown;
                }
                // Every line is still printed, so the console output is unchanged.
                super.println(x);
            }
        });
        // Reaches the world map once for the whole class; every test depends on this shared game.
        toWorldMap();
    }

    @After
    public void everyFrameDrew() {
        // Reading and clearing before asserting keeps one test's paint failure from failing the
        // next test too.
        String error = paintError;
        paintError = null;
        assertNull("a frame failed to draw", error);
    }

    /** Waits until GameScreen is the scene and shows state s. */
    public static void state(int s) {
        waitForState("gameScreen", s);
    }

    /**
     * row() is the menu's main cursor (field menu entry, member, bag or shop tab, system row) and
     * frame() the cursor inside it (equipment slot, list row, skill, no/yes), as the tests below
     * use them.
     */
    private static int row() {
        return num("BaseScene.activeRow");
    }

    private static int frame() {
        return num("BaseScene.highlightFrame");
    }

    /** From the world map: opens the field menu and the given entry. */
    private static void openEntry(int entry, int s) {
        key(BACK);
        state(-49);
        // The field menu does not always open on the same entry (skills after opening, status
        // after leaving status), so the cursor is walked right until it matches.
        while (row() != entry) {
            key(RIGHT);
        }
        key(OK);
        state(s);
    }

    private static Vector party() {
        return (Vector) get("GameScreen", "m_party");
    }

    private static Vector list() {
        return (Vector) get("GameScreen", "m_listItems");
    }

    private static int money() {
        return num("Character.money");
    }

    private static Object bagEntry(int id) {
        // Linear scan that returns the first bag entry with this id, or null when the id has no
        // stack.
        for (Object item : (Vector) get("GameScreen", "m_bagItems")) {
            if (num(item, "id") == id) {
                return item;
            }
        }
        return null;
    }

    /** The count of an id in the bag, 0 when absent. */
    private static int bagCount(int id) {
        Object item = bagEntry(id);
        return item == null ? 0 : num(item, "count");
    }

    private static Object handler(int id) {
        return at(get("GameTables", "itemDefs"), id);
    }

    private static void assertListIds(String what, int[] ids) {
        Vector l = list();
        // The size is checked first, so an extra or missing row fails here rather than inside the
        // loop.
        assertEquals(what, ids.length, l.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(what + " row " + i, ids[i], num(l.elementAt(i), "id"));
        }
    }

    @Test
    public void t1_fieldMenuOpensMovesWrapsAndLeaves() {
        key(BACK);
        state(-49);
        // The field menu opens on entry 1, not 0.
        assertEquals("opens on the skills entry", 1, row());
        // RIGHT from 1 gives 2, 3, 4, 5 and then wraps to 0, which i % 6 yields for i = 6, so the
        // menu has six entries.
        for (int i = 2; i <= 6; i++) {
            key(RIGHT);
            assertEquals(i % 6, row());
        }
        key(LEFT);
        assertEquals(5, row());
        // Up and down do nothing in this horizontal menu, so the row stays 5.
        keys(UP, DOWN);
        assertEquals(5, row());
        key(BACK);
        state(-50);
    }

    @Test
    public void t2_statusCyclesThroughTheParty() {
        openEntry(0, -47);
        Object first = party().elementAt(0);
        assertSame(first, get("GameScreen", "selectedMember"));
        // selectedMember is the party element itself while selectedUnit is a separate object built
        // for display, checked through its roleId and, below, its HP matching the member's maxHp.
        assertEquals(0, num(get("GameScreen", "selectedUnit"), "roleId"));
        key(RIGHT);
        assertSame(party().elementAt(1), get("GameScreen", "selectedMember"));
        assertEquals(1, num(get("GameScreen", "selectedUnit"), "roleId"));
        assertEquals(num(party().elementAt(1), "maxHp"), num(get("GameScreen", "selectedUnit"), "hp"));
        key(RIGHT);
        assertSame("wraps to the first member", first, get("GameScreen", "selectedMember"));
        // LEFT from the wrapped first member goes back to member 1, and row tracks the member
        // index.
        key(LEFT);
        assertEquals(1, row());
        keys(OK, UP, DOWN);
        assertEquals("OK, up and down are ignored", -47, menuState());
        assertEquals(1, row());
        // Leaving status puts the field menu cursor back on entry 0 and drops the display unit.
        key(BACK);
        state(-49);
        assertEquals(0, row());
        assertNull(get("GameScreen", "selectedUnit"));
        key(BACK);
        state(-50);
    }

    @Test
    public void t3_skillsCycleMembersAndMoveInTheList() {
        // member 0 learns its second skill at level 2, member 1 at level 3: one skill each at level 1
        Object first = party().elementAt(0);
        set(first, "level", 2);
        openEntry(1, -46);
        Object unit = get("GameScreen", "selectedUnit");
        assertEquals(2, num(unit, "skillCount"));
        assertEquals(num(first, "skill1Id"), ((byte[]) get(unit, "skillIds"))[0]);
        assertEquals(num(first, "skill2Id"), ((byte[]) get(unit, "skillIds"))[1]);
        key(DOWN);
        assertEquals(1, frame());
        key(DOWN);
        // Two skills at level 2: DOWN moves 0 to 1, then wraps back to 0.
        assertEquals("wraps at skillCount", 0, frame());
        key(UP);
        assertEquals(1, frame());
        key(RIGHT);
        assertEquals("a new member starts on the first skill", 0, frame());
        assertEquals(1, num(get("GameScreen", "selectedUnit"), "skillCount"));
        // Member 1 has one skill, so both directions stay on row 0.
        keys(DOWN, UP);
        assertEquals(0, frame());
        key(LEFT);
        assertSame(first, get("GameScreen", "selectedMember"));
        key(BACK);
        state(-49);
        assertEquals(1, row());
        // Member 0's level is put back to 1 after this, so later tests see a new game's party.
        key(BACK);
        state(-50);
        set(first, "level", 1);
    }

    @Test
    public void t4_equipSwapsAWeaponAndSaysWhenNothingFits() {
        Object member = party().elementAt(0);
        int oldWeapon = num(member, "weapon");
        int boots = num(member, "boots");
        set(member, "boots", -1);
        // a new game's bag holds no equipment: one weapon 9 goes in (member 0 wields weapon 4)
        call("GameScreen", "addItems", (short) 9, 1);
        int attack = num(member, "attack");
        // The swap removes the old weapon's bonus and adds the new one's; for example, bonuses of
        // 5 for weapon 4 and 8 for weapon 9 would raise attack by 3.
        int bonus = num(handler(9), "attackBonus") - num(handler(oldWeapon), "attackBonus");
        openEntry(2, -4);
        assertEquals("weapon slot", 0, frame());
        key(OK);
        state(-8);
        assertListIds("weapons the member may take", new int[] {9});
        // OK on the only row equips weapon 9 and returns to the slot screen.
        key(OK);
        state(-4);
        assertEquals(9, num(member, "weapon"));
        assertEquals(attack + bonus, num(member, "attack"));
        assertEquals(attack + bonus, num(get("GameScreen", "selectedUnit"), "attack"));
        assertEquals("the new weapon leaves the bag", 0, bagCount(9));
        assertEquals("the old weapon goes back", 1, bagCount(oldWeapon));
        // Two DOWNs move from the weapon slot (0) to slot 2.
        keys(DOWN, DOWN);
        assertEquals("helmet slot", 2, frame());
        key(OK);
        // The bag holds nothing for this slot, so a notice state (-9) shows instead of a list;
        // LEFT dismisses it.
        assertEquals("no equipment to change", -9, menuState());
        key(LEFT);
        state(-4);
        assertEquals(9, num(member, "weapon"));
        // The boots slot was emptied above so a -1 slot is drawn; any draw failure surfaces in
        // everyFrameDrew.
        assertEquals("the empty boots slot drew (see everyFrameDrew)", -1, num(member, "boots"));
        set(member, "boots", boots);
        key(BACK);
        state(-49);
        key(BACK);
        state(-50);
    }

    @Test
    public void t5_bagShowsSixTabs() {
        openEntry(3, -5);
        // Each tab lists the bag items whose ids fall in its inclusive range; tab 3's range, 96 to
        // 145, holds no item in this game's bag.
        int[][] ranges = {{0, 59}, {60, 75}, {76, 85}, {96, 145}, {86, 95}, {146, 157}};
        for (int tab = 0; tab < 6; tab++) {
            assertEquals(tab, row());
            int n = 0;
            // Each in-range bag item must be the next list row, so the list keeps bag order; the
            // size check after it rules out extra rows.
            for (Object item : (Vector) get("GameScreen", "m_bagItems")) {
                int id = num(item, "id");
                if (id >= ranges[tab][0] && id <= ranges[tab][1]) {
                    assertSame(item, list().elementAt(n++));
                }
            }
            // the bag holds no accessories, so tab 3 shows an empty list
            assertEquals("tab " + tab, n, list().size());
            key(RIGHT);
        }
        assertEquals("wraps to weapons", 0, row());
        key(LEFT);
        assertEquals(5, row());
        // The consumables tab holds the six distinct ids a new game starts with: 146, 147, 149,
        // 150, 152 and 153.
        assertEquals(6, list().size());
        key(DOWN);
        key(DOWN);
        assertEquals(2, frame());
        key(OK);
        assertEquals("OK does nothing", -5, menuState());
        key(BACK);
        state(-49);
        // Leaving the bag puts the field menu cursor back on the bag entry.
        assertEquals(3, row());
        key(BACK);
        state(-50);
    }

    @Test
    public void t6_shopBuysWithinMoney() {
        int before = money();
        openEntry(4, -6);
        assertEquals("buy", 0, row());
        key(OK);
        state(-10);
        // Weapon stock at progress 0; u4 checks the same table for every tier.
        int[] tier0 = {4, 7, 9, 25, 39, 41, 55};
        assertListIds("weapons on sale", tier0);
        int price = num(handler(4), "price");
        // OK opens the count prompt (-12) with a count of 0, and OK at 0 is refused.
        key(OK);
        assertEquals(-12, menuState());
        key(OK);
        assertEquals("a count of 0 is ignored", -12, menuState());
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        int count = num(get(game, "gameScreen"), "m_tradeCount");
        // The count cannot exceed whole units the money buys; for example 500 money at a price of
        // 120 caps it at 4, and LEFT then buys 3 for 360.
        assertEquals("capped by money", before / price, count);
        key(LEFT);
        int had = bagCount(4);
        key(OK);
        assertEquals("trade success", -19, menuState());
        assertEquals(before - price * (count - 1), money());
        assertEquals(had + count - 1, bagCount(4));
        key(OK);
        state(-10);
        // Finds the first weapon in stock order that now costs more than the money left, then
        // moves the selection onto it.
        int poor = 0;
        while (num(handler(tier0[poor]), "price") <= money()) {
            poor++;
        }
        while (frame() != poor) {
            key(DOWN);
        }
        int left = money();
        key(OK);
        // Buying it shows the no-money notice (-20); RIGHT dismisses it with the money untouched.
        assertEquals("no money", -20, menuState());
        key(RIGHT);
        assertEquals(-10, menuState());
        assertEquals(left, money());
        // Three RIGHTs move from tab 0 to tab 3, which has no stock, and OK on the empty list does
        // nothing.
        keys(RIGHT, RIGHT, RIGHT);
        assertEquals(3, row());
        assertEquals("accessories are not sold", 0, list().size());
        key(OK);
        assertEquals(-10, menuState());
        key(BACK);
        state(-6);
        key(BACK);
        state(-49);
        key(BACK);
        state(-50);
    }

    @Test
    public void t7_shopSellsAtAQuarterOfThePrice() {
        openEntry(4, -6);
        // RIGHT moves from buy to sell before OK opens the sell list (-11).
        key(RIGHT);
        key(OK);
        state(-11);
        // LEFT from tab 0 wraps to tab 5, the consumables, where 149 is the third row after 146
        // and 147.
        key(LEFT);
        assertEquals("consumables", 5, row());
        assertEquals(149, num(list().elementAt(2), "id"));
        keys(DOWN, DOWN);
        int before = money();
        // Integer division rounds each unit's price down before multiplying: for example a price
        // of 30 pays 7 each, so two units give 14, not 15.
        int each = num(handler(149), "price") / 4;
        key(OK);
        assertEquals(-12, menuState());
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        // Selling is capped by the stack size, 3, not by money.
        assertEquals("capped by the stack", 3, num(get(game, "gameScreen"), "m_tradeCount"));
        key(LEFT);
        key(OK);
        assertEquals(-19, menuState());
        assertEquals("price / 4 per unit, rounded down first", before + 2 * each, money());
        assertEquals(1, bagCount(149));
        key(OK);
        state(-11);
        assertEquals("the list is refiltered and the selection goes back to the top", 0, frame());
        // With one 149 left it is still the third row: DOWN, DOWN, OK, RIGHT to a count of 1, OK
        // sells it.
        keys(DOWN, DOWN, OK, RIGHT, OK);
        assertEquals(before + 3 * each, money());
        assertEquals("the stack goes", 0, bagCount(149));
        // The empty stack leaves the list, so five consumables remain.
        assertEquals(5, list().size());
        key(OK);
        state(-11);
        key(BACK);
        state(-6);
        key(BACK);
        state(-49);
        key(BACK);
        state(-50);
    }

    @Test
    public void t8_systemMenuTurnsSoundOnAndOff() {
        openEntry(5, -7);
        assertEquals("sound row", 0, row());
        // Sound starts off in this game; RIGHT on the sound row turns it on and LEFT turns it off.
        assertFalse(TitleScreenTest.soundOn());
        key(RIGHT);
        assertTrue(TitleScreenTest.soundOn());
        waitFor("field music (track 1) starts", new Condition() {
            public boolean holds() {
                return num("BaseScene.currentSound") == 1;
            }
        });
        Object music = at(get("BaseScene", "playerSounds"), 1);
        // The field track's player object shows 400 while playing and leaves that value once sound
        // is turned off.
        assertEquals(400, num(music, "state"));
        key(LEFT);
        assertFalse(TitleScreenTest.soundOn());
        assertTrue("stopped", num(music, "state") != 400);
        // OK leaves the system menu with the field menu cursor still on the system entry.
        key(OK);
        state(-49);
        assertEquals(5, row());
        key(BACK);
        state(-50);
    }

    @Test
    public void t9_quitToTitleAfterNo() {
        openEntry(5, -7);
        keys(DOWN, DOWN);
        assertEquals("quit row", 2, row());
        assertEquals("'no'", 0, frame());
        // Confirming "no" returns to the field menu and leaves the party intact.
        key(OK);
        state(-49);
        assertEquals(2, party().size());
        key(OK);
        state(-7);
        // DOWN, DOWN reaches the quit row and RIGHT moves the choice from "no" to "yes".
        keys(DOWN, DOWN, RIGHT);
        assertEquals("'yes'", 1, frame());
        key(OK);
        // Quitting clears the party, the bag and progress, so the u tests after this one run on an
        // emptied game.
        waitForState("startScreen", 3);
        assertEquals("party cleared", 0, party().size());
        assertEquals(0, ((Vector) get("GameScreen", "m_bagItems")).size());
        assertEquals(0, num("BaseScene.progress"));
        int entry = TitleScreenTest.titleChoice();
        key(RIGHT);
        // One RIGHT advances the title choice by one entry modulo 6, showing the title menu takes
        // input again.
        assertEquals("the title's main menu takes keys", (entry + 1) % 6, TitleScreenTest.titleChoice());
    }

    /** A member with no equipment and attack 10, HP 100. */
    private static Object bareMember(int job) throws Exception {
        // All five equipment slots are set to -1, so equipping never returns an old item to the
        // bag and every stat starts from the fixed values below.
        Object m = type("PlayerStats").newInstance();
        for (String slot : new String[] {"weapon", "armor", "helmet", "boots", "accessory"}) {
            set(m, slot, -1);
        }
        set(m, "job", job);
        set(m, "attack", 10);
        set(m, "maxHp", 100);
        return m;
    }

    @Test
    public void u1_equipAddsAndRemovesBonuses() throws Exception {
        Object screen = get(game, "gameScreen");
        ((Vector) get("GameScreen", "m_bagItems")).removeAllElements();
        // Item definitions are patched so weaponKind and effect have values to copy; the finally
        // block restores them because the definitions table is shared by every test.
        call("GameScreen", "addItems", (short) 9, 1);
        call("GameScreen", "addItems", (short) 5, 1);
        call("GameScreen", "addItems", (short) 97, 1);
        set(handler(9), "weaponKind", 2);
        set(handler(97), "effect", 3);
        try {
            Object m = bareMember(0);
            call(screen, "equip", m, bagEntry(9));
            assertEquals(9, num(m, "weapon"));
            assertEquals(10 + num(handler(9), "attackBonus"), num(m, "attack"));
            assertEquals("a weapon sets weaponKind", 2, num(m, "weaponKind"));
            assertEquals(0, bagCount(9));
            // Equipping 5 over 9 takes 9's bonus and weaponKind off and returns 9 to the bag.
            call(screen, "equip", m, bagEntry(5));
            assertEquals("the old weapon's bonus goes", 10 + num(handler(5), "attackBonus"), num(m, "attack"));
            assertEquals(0, num(m, "weaponKind"));
            assertEquals(1, bagCount(9));
            assertEquals(0, bagCount(5));
            // This confirms 97 carries an HP bonus, so the unchanged maxHp below shows that an
            // accessory's stats are not applied.
            assertTrue(num(handler(97), "hpBonus") > 0);
            call(screen, "equip", m, bagEntry(97));
            assertEquals(97, num(m, "accessory"));
            assertEquals("an accessory sets its effect", 3, num(m, "accessoryEffect"));
            assertEquals("and adds no stats", 100, num(m, "maxHp"));
            call("GameScreen", "addItems", (short) 98, 1);
            // Replacing 97 with 98 returns 97 to the bag and resets the effect to 98's value, 0.
            call(screen, "equip", m, bagEntry(98));
            assertEquals("taking 97 off clears its effect (98 has none)", 0, num(m, "accessoryEffect"));
            assertEquals(100, num(m, "maxHp"));
            assertEquals(1, bagCount(97));
        } finally {
            set(handler(9), "weaponKind", 0);
            set(handler(97), "effect", 0);
        }
    }

    @Test
    public void u2_equipListFollowsTheJobDenyFlags() throws Exception {
        ((Vector) get("GameScreen", "m_bagItems")).removeAllElements();
        call("GameScreen", "addItems", (short) 7, 1);
        call("GameScreen", "addItems", (short) 60, 1);
        call("GameScreen", "addItems", (short) 9, 1);
        set(handler(9), "denySecondJob", 1);
        try {
            // Expected weapon lists for jobs 0 to 4: job 1 loses weapon 9 through its deny flag
            // and job 4 may take no weapon, not even 7.
            int[][] byJob = {{7, 9}, {7}, {7, 9}, {7, 9}, {}};
            for (int job = 0; job < byJob.length; job++) {
                set("GameScreen", "selectedMember", bareMember(job));
                call("GameScreen", "filterEquippable", 0);
                assertListIds("weapons for job " + job, byJob[job]);
            }
            set("GameScreen", "selectedMember", bareMember(1));
            // Slot 4 lists only 60 of the three bag items.
            call("GameScreen", "filterEquippable", 4);
            assertListIds("armor", new int[] {60});
        } finally {
            set(handler(9), "denySecondJob", 0);
            set("GameScreen", "selectedMember", null);
        }
    }

    @Test
    public void u3_bagStacksCapAt99AndEmptyStacksGo() {
        ((Vector) get("GameScreen", "m_bagItems")).removeAllElements();
        // 95 plus 10 stops at 99; the extra 6 are dropped.
        call("GameScreen", "addItems", (short) 5, 95);
        call("GameScreen", "addItems", (short) 5, 10);
        assertEquals(99, bagCount(5));
        call("GameScreen", "addItem", (short) 5);
        assertEquals("a returned item stops at 99 too", 99, bagCount(5));
        // A new id gets its own entry, making two stacks.
        call("GameScreen", "addItems", (short) 6, 3);
        assertEquals(2, ((Vector) get("GameScreen", "m_bagItems")).size());
        // 99 minus 50 leaves 49.
        call("GameScreen", "removeItems", (short) 5, 0, 50);
        assertEquals(49, bagCount(5));
        // With a middle argument of 1 the call leaves id 6's stack at 3; with 0 it removes all 3
        // and the empty entry leaves the bag, so one stack remains.
        call("GameScreen", "removeItems", (short) 6, 1, 3);
        assertEquals("another kind is not touched", 3, bagCount(6));
        call("GameScreen", "removeItems", (short) 6, 0, 3);
        assertEquals(1, ((Vector) get("GameScreen", "m_bagItems")).size());
        // The single-item form takes one from the stack, 49 to 48.
        call("GameScreen", "removeItem", (short) 5);
        assertEquals(48, bagCount(5));
    }

    @Test
    public void u4_shopStockFollowsTheProgressTier() {
        short[][][] layouts = (short[][][]) get("GameTables", "shopStock");
        // Pairs of progress and expected tier, testing each boundary: 0 to 6 give tier 0, 7 to 12
        // tier 1, 13 and above tier 2.
        int[][] tierAt = {{0, 0}, {6, 0}, {7, 1}, {12, 1}, {13, 2}, {20, 2}};
        try {
            for (int[] t : tierAt) {
                set("BaseScene", "progress", t[0]);
                for (int tab = 0; tab < 6; tab++) {
                    // loadShop fills the list for this tab from the tier the current progress
                    // selects, in table order.
                    call("GameScreen", "loadShop", tab);
                    int[] ids = new int[layouts[t[1]][tab].length];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = layouts[t[1]][tab][i];
                    }
                    assertListIds("progress " + t[0] + " tab " + tab, ids);
                }
            }
            assertEquals("tab 3 is always empty", 0, layouts[2][3].length);
        } finally {
            set("BaseScene", "progress", 0);
        }
    }
}
