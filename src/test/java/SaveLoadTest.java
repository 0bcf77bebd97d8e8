import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Save and load (jobs 7, 37, 38, 41 of the notes), played in one game. Unlike the other classes this game keeps its
 * record store in files (`--rms file`, under a temporary user.home), so that a save survives ending the MIDlet and
 * starting a new one in this JVM, as it survives restarting the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends EmulatorHarness {

    static File home;
    /** What each slot was saved with (see fields()). */
    static String[] saved = new String[3];
    static long[] savedTimes = new long[3];
    /** The scripts a new game's EventReader holds for chapter 0. */
    static String newGameScripts;

    /** Starts the MIDlet as EmulatorHarness.start does, but with MicroEmulator's file record store. */
    static void startWithFileStore() {
        game = null;
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "--appclasspath", System.getProperty("app.classes", "target/classes"), "GameAppBase"});
        waitFor("the MIDlet starts", new Condition() {
            public boolean holds() throws Exception {
                midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && get(midlet, "canvas") != null;
            }
        });
        game = get(midlet, "canvas");
    }

    /** Title main menu -> new game -> the opening story (each dialog, caption and card confirmed) -> world map (-50). */
    static void toWorldMap() {
        assertEquals("on the title's main menu", 3, menuState());
        pressUntil(LEFT, "startScreen", "state", 0);
        key(OK);
        waitFor("the world map after the opening story", new Condition() {
            public boolean holds() {
                int s = menuState();
                if (newGameScripts == null && num("BaseScene.chapter") == 0) {
                    newGameScripts = scripts();
                }
                if (scene() == get(game, "gameScreen") && (s == 2 || s == 3 || s == 4 || s == 8)) {
                    key(OK);
                }
                if (scene() != get(game, "gameScreen") || s != -50) {
                    return false;
                }
                // a transition sets menuState a moment before it takes the screen: look again
                frames(2);
                return scene() == get(game, "gameScreen") && menuState() == -50;
            }
        }, 120000);
    }

    /** Presses `code` (at most 8 times) until the field (of a GameCanvas scene field or a class) holds `value`. */
    static void pressUntil(int code, String owner, String field, int value) {
        Object target = owner.equals("BaseScene") ? owner : get(game, owner);
        for (int i = 0; i < 8 && num(target, field) != value; i++) {
            key(code);
        }
        assertEquals(field, value, num(target, field));
    }

    /** World map -> field menu -> system menu (-7). */
    static void toSystemMenu() {
        key(BACK);
        waitForState("gameScreen", -49);
        pressUntil(LEFT, "BaseScene", "activeRow", 5);
        key(OK);
        waitForState("gameScreen", -7);
    }

    /** System menu -> row 1 -> save (-14) or load (-15) slot list. */
    static void toSlotList(boolean save) {
        pressUntil(DOWN, "BaseScene", "activeRow", 1);
        pressUntil(RIGHT, "BaseScene", "highlightFrame", save ? 1 : 0);
        key(OK);
        assertEquals(save ? -14 : -15, menuState());
    }

    /** In a slot list (or the title's), moves to `slot` with DOWN (wrapping) as a player does. */
    static void pickSlot(int slot) {
        pressUntil(DOWN, "BaseScene", "selectedRow", slot);
    }

    /** Every value saveGame writes, read from the running game, as one comparable string. */
    static String fields() {
        Object screen = get(game, "gameScreen");
        Object camera = get("GameScreen.camera");
        StringBuilder s = new StringBuilder();
        for (String f : new String[] {"progress", "chapter", "prevProgress"}) {
            s.append(f).append('=').append(get("BaseScene", f)).append(' ');
        }
        s.append("subState=").append(get("GameScreen.m_storySubState")).append(" camera=").append(get(camera, "missionId")).append(',')
                .append(get(camera, "targetTile")).append(',').append(get(camera, "scale")).append(" map=").append(get("GameScreen.mapView.mapId"))
                .append(" money=").append(get("Character.money")).append("\nparty=");
        Vector party = (Vector) get("GameScreen.m_party");
        for (int i = 0; i < party.size(); i++) {
            for (Field f : party.elementAt(i).getClass().getDeclaredFields()) {
                s.append(f.getName()).append(':').append(get(party.elementAt(i), f.getName())).append(',');
            }
            s.append('\n');
        }
        s.append("flags=").append(Arrays.toString((byte[]) get("GameTables.recruitedFlags"))).append(" bag=");
        Vector bag = (Vector) get("GameScreen.m_bagItems");
        for (int i = 0; i < bag.size(); i++) {
            s.append(get(bag.elementAt(i), "id")).append('x').append(get(bag.elementAt(i), "count")).append(',');
        }
        s.append("\nstage=").append(get(screen, "m_curStageID")).append(" scene=").append(get("GameScreen.m_curSceneID"))
                .append(" pending=").append(get("GameScreen.m_pendingSceneID")).append(" city=").append(get(screen, "m_mapID"))
                .append(" at=").append(get(screen, "m_markerX")).append(',').append(get(screen, "m_markerY"));
        for (String f : new String[] {"scriptIndex", "scriptStride", "scriptAdvanced", "scriptDone"}) {
            s.append(' ').append(f).append('=').append(get("EventReader", f));
        }
        return s.toString();
    }

    /** The script records the current EventReader holds (type and progress range of each). */
    static String scripts() {
        Object[] events = (Object[]) get("EventReader.eventScripts");
        if (events == null) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (Object e : events) {
            s.append(get(e, "type")).append('/').append(get(e, "minMission")).append('-').append(get(e, "maxMission")).append(' ');
        }
        return s.toString();
    }

    static byte[] slots() {
        return (byte[]) get("StartScreen.slotProgress");
    }

    static int level() {
        return num(((Vector) get("GameScreen.m_party")).elementAt(0), "level");
    }

    /** Changes money, a stat, the bag, progress and the chosen city, so that a load has something to restore. */
    static void changeGame() {
        set("Character", "money", num("Character.money") + 321);
        Object hero = ((Vector) get("GameScreen.m_party")).elementAt(0);
        set(hero, "maxHp", num(hero, "maxHp") + 50);
        ((Vector) get("GameScreen.m_bagItems")).removeElementAt(0);
        set("BaseScene", "progress", num("BaseScene.progress") + 2);
        set(get(game, "gameScreen"), "m_mapID", 7);
    }

    /** The colour of a screen pixel, as TitleScreenTest.pixel. */
    static int pixel(int x, int y) {
        return TitleScreenTest.pixel(x, y);
    }

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("saveload").toFile();
        System.setProperty("user.home", home.getPath());
        startWithFileStore();
        TitleScreenTest.toMainMenu();
    }

    @AfterClass
    public static void dropStore() throws Exception {
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    /** Job 3 (mistake): a fresh store holds three empty slots; OK on an empty slot's detail is ignored. */
    @Test
    public void t1_titleLoadIgnoresConfirmOnEmptySlot() {
        assertArrayEquals(new byte[] {-1, -1, -1}, slots());
        TitleScreenTest.openTitleEntry(1, 5);
        key(DOWN);
        key(OK);
        assertEquals("slot detail", -16, menuState());
        assertEquals(1, num("BaseScene.selectedRow"));
        frames(12);
        assertTrue("no portrait for an empty slot", pixel(60, 100) != PORTRAIT);
        key(OK);
        frames(5);
        assertEquals("still on the empty slot's detail", -16, menuState());
        assertSame(get(game, "startScreen"), scene());
        key(BACK);
        assertEquals(5, menuState());
        key(BACK);
        waitForState("startScreen", 3);
        assertEquals("'continue' is highlighted", 1, TitleScreenTest.titleChoice());
    }

    /** Job 2 (mistake): loading an empty slot from the field returns to the load list. */
    @Test
    public void t2_fieldLoadOfEmptySlotReturnsToList() {
        toWorldMap();
        toSystemMenu();
        toSlotList(false);
        pickSlot(2);
        key(OK);
        assertEquals("slot detail", -18, menuState());
        frames(12);
        assertTrue("no portrait for an empty slot", pixel(60, 130) != PORTRAIT);
        key(OK);
        assertEquals("back on the load list", -15, menuState());
        key(BACK);
        assertEquals(-7, menuState());
    }

    /** Job 1: save to each slot from the system menu; the list then shows each slot's progress (its chapter row). */
    @Test
    public void t3_saveToEachSlot() {
        toSlotList(true);
        for (int slot = 0; slot < 3; slot++) {
            pickSlot(slot);
            key(OK);
            assertEquals("saving", -16, menuState());
            waitForState("gameScreen", -17);
            waitForState("gameScreen", -14);
            saved[slot] = fields();
            savedTimes[slot] = ((long[]) get("StartScreen.savedTimes"))[slot];
            assertEquals(num("BaseScene.progress"), slots()[slot]);
            assertEquals(level(), ((byte[]) get("StartScreen.slotLevels"))[slot]);
            changeGame();
        }
        // the title's reader gets the same summaries back from the store
        set("StartScreen", "slotProgress", new byte[3]);
        set("StartScreen", "savedTimes", new long[3]);
        call("StartScreen", "loadRecords");
        int first = num("BaseScene.progress") - 6;
        assertArrayEquals(new byte[] {(byte) first, (byte) (first + 2), (byte) (first + 4)}, slots());
        assertArrayEquals(savedTimes, (long[]) get("StartScreen.savedTimes"));
        File suite = new File(home, ".microemulator").listFiles()[0];
        assertTrue("the store is a file", new File(suite, "DR_DEVILDOM_RMS_GR.rs").length() > 0);
        key(BACK);
        assertEquals(-7, menuState());
    }

    /** Job 2: load slot 0 from the system menu: party, stats, money, bag, progress, map and script come back. */
    @Test
    public void t4_fieldLoadRestoresTheSlot() {
        assertFalse(saved[0].equals(fields()));
        toSlotList(false);
        pickSlot(0);
        key(OK);
        frames(12);
        key(OK);
        waitForState("gameScreen", -49);
        assertEquals(saved[0], fields());
        assertEquals("the script of the saved chapter, as a new game loads it", newGameScripts, scripts());
        assertNotNull("the saved map's tiles", get(get(game, "gameScreen"), "m_mapTiles"));
        key(BACK);
        waitForState("gameScreen", -50);
    }

    /** Job 4: a used slot's detail shows the portrait, and the level and play time it was saved with, in the field and on the title. */
    @Test
    public void t5_slotSummaryOnBothScreens() {
        toSystemMenu();
        toSlotList(false);
        pickSlot(1);
        key(OK);
        frames(12);
        assertEquals(-18, menuState());
        assertEquals("portrait", PORTRAIT, pixel(60, 130));
        assertEquals("play-time separator", PANEL, pixel(150, 154));
        assertEquals(1, ((byte[]) get("StartScreen.slotLevels"))[1]);
        assertEquals(savedTimes[1], ((long[]) get("StartScreen.savedTimes"))[1]);
        keys(BACK, BACK);
        // quit to the title
        pressUntil(DOWN, "BaseScene", "activeRow", 2);
        keys(RIGHT, OK);
        waitForState("startScreen", 3);
        TitleScreenTest.openTitleEntry(1, 5);
        pickSlot(1);
        key(OK);
        frames(12);
        assertEquals(-16, menuState());
        assertEquals("portrait", PORTRAIT, pixel(60, 100));
        assertEquals("play-time separator", PANEL, pixel(150, 124));
        assertEquals(1, ((byte[]) get("StartScreen.slotLevels"))[1]);
        assertEquals(savedTimes[1], ((long[]) get("StartScreen.savedTimes"))[1]);
        keys(BACK, BACK);
        waitForState("startScreen", 3);
    }

    /** Job 3: end the MIDlet, start a new one (the saves are in files), load slot 1 from the title: the field menu with the saved game. */
    @Test
    public void t6_titleLoadAfterRestart() {
        assertEquals("on the title's main menu", 3, menuState());
        TitleScreenTest.exitFromTitle();
        startWithFileStore();
        TitleScreenTest.toMainMenu();
        assertArrayEquals("slots read from the files", new byte[] {(byte) (savedFirst()), (byte) (savedFirst() + 2), (byte) (savedFirst() + 4)}, slots());
        TitleScreenTest.openTitleEntry(1, 5);
        pickSlot(1);
        key(OK);
        frames(12);
        key(OK);
        waitForState("gameScreen", -49);
        assertEquals(saved[1], fields());
        assertTrue("play time goes on from the save", ((Number) get("BaseScene", "savedTime")).longValue() >= savedTimes[1]);
        assertEquals(newGameScripts, scripts());
        assertNotNull(get(get(game, "gameScreen"), "m_mapTiles"));
        key(BACK);
        waitForState("gameScreen", -50);
    }

    /** Taps pick the same slot the keys use (selectedRow) in the field's save and load lists and the title's list. */
    @Test
    public void t7_tapsPickTheSlotKeysUse() {
        toSystemMenu();
        toSlotList(true);
        set("BaseScene", "progress", num("BaseScene.progress") + 1);
        tap(120, 208);
        assertEquals("first tap selects row 2", 2, num("BaseScene.selectedRow"));
        assertEquals(-14, menuState());
        tap(120, 208);
        assertEquals("second tap saves it", -16, menuState());
        waitForState("gameScreen", -14);
        assertEquals(num("BaseScene.progress"), slots()[2]);
        key(BACK);
        toSlotList(false);
        tap(120, 160);
        assertEquals(1, num("BaseScene.selectedRow"));
        tap(120, 160);
        assertEquals(-18, menuState());
        keys(BACK, BACK);
        pressUntil(DOWN, "BaseScene", "activeRow", 2);
        keys(RIGHT, OK);
        waitForState("startScreen", 3);
        assertEquals(3, menuState());
        TitleScreenTest.openTitleEntry(1, 5);
        tap(120, 208);
        assertEquals(2, num("BaseScene.selectedRow"));
        tap(120, 208);
        assertEquals(-16, menuState());
        frames(12);
        assertEquals("slot 2's summary", PORTRAIT, pixel(60, 100));
        keys(BACK, BACK);
        waitForState("startScreen", 3);
    }

    /** The record: saveGame then loadGame gives back every value saveGame writes (on the ended game, no frame running). */
    @Test
    public void t8_recordRoundTrip() {
        assertEquals("on the title's main menu", 3, menuState());
        TitleScreenTest.exitFromTitle();
        Object screen = get(game, "gameScreen");
        Object camera = get("GameScreen.camera");
        call(get(game, "startScreen"), "loadGeneral", 0);
        call(get(game, "startScreen"), "loadGeneral", 1);
        call("StartScreen", "resetItems");
        set("BaseScene", "progress", 10);
        set("BaseScene", "chapter", 1);
        set("BaseScene", "prevProgress", 12);
        set("BaseScene", "savedTime", 123456789L);
        set("GameScreen", "m_storySubState", 0);
        set(camera, "missionId", 3);
        set(camera, "targetTile", 301);
        set(camera, "scale", 2);
        set("Character", "money", 98765);
        Vector party = (Vector) get("GameScreen.m_party");
        int n = 13;
        for (int m = 0; m < party.size(); m++) {
            for (Field f : party.elementAt(m).getClass().getDeclaredFields()) {
                set(party.elementAt(m), f.getName(), n++ % 120);
            }
        }
        byte[] flags = (byte[]) get("GameTables.recruitedFlags");
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte) (i % 3);
        }
        Vector bag = (Vector) get("GameScreen.m_bagItems");
        for (int i = 0; i < bag.size(); i++) {
            set(bag.elementAt(i), "count", 20 + i);
        }
        set(screen, "m_curStageID", 9);
        set(screen, "m_markerX", 84);
        set(screen, "m_markerY", 126);
        set("GameScreen", "m_curSceneID", 13);
        set("GameScreen", "m_pendingSceneID", 15);
        set(screen, "m_mapID", 11);
        set("EventReader", "scriptIndex", 2);
        set("EventReader", "scriptStride", 3);
        set("EventReader", "scriptAdvanced", true);
        set("EventReader", "scriptDone", true);
        call(screen, "handleMapLoad", (short) 21);
        String before = fields();
        call(screen, "saveGame", 2);
        call(screen, "resetEvents");
        call(screen, "resetProgress");
        set("BaseScene", "savedTime", 0L);
        set("BaseScene", "prevProgress", 0);
        set("Character", "money", 0);
        Arrays.fill(flags, (byte) 9);
        set(screen, "m_curStageID", 0);
        set("GameScreen", "m_curSceneID", 0);
        set("GameScreen", "m_pendingSceneID", 0);
        set(screen, "m_mapID", 0);
        set("EventReader", "scriptStride", 1);
        set("EventReader", "scriptAdvanced", false);
        call(screen, "handleMapLoad", (short) 22);
        assertEquals(Boolean.TRUE, call(screen, "loadGame", 2));
        assertEquals(before, fields());
        assertEquals(123456789L, get("BaseScene", "savedTime"));
        assertEquals(level(), ((byte[]) get("StartScreen.slotLevels"))[2]);
    }

    static int savedFirst() {
        return Integer.parseInt(saved[0].substring("progress=".length(), saved[0].indexOf(' ')));
    }

    static final int PORTRAIT = 0x302010, PANEL = 0x8c5a2b;
}
