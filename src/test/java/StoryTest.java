/*
 * Drives one running game through emulator key presses and reads or writes its fields by
 * reflection through the harness helpers get, set, num, at and call. The tests run in name order
 * and share that game, so each one starts on the screen the previous one left. t1 to t3 step
 * through the opening dialog, caption, title card and picture. t4 lets the script run by itself
 * while a sampler thread fills samples, which t5 then checks. t6 plays on to the ending and back
 * to the title. t7 and t8 build EventReader blocks and ScriptEvent records directly, setting the
 * reader's static fields first.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story jobs, played in one game from the title: new game, the opening script of map 22 (dialog, caption, title
 * card, picture, NPC walk and camera pan, map 23, world map), then the story city at step 1 and its battle, the
 * chapter-1 dialog back to the world map, story city 2 and its battle, story city 3 and the ending credits back
 * to the title. Then the rules the scripts rest on (EventReader blocks, group reading, the progress range check
 * of a record), called directly on the title screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends EmulatorHarness {
    /**
     * portraitPixel compares against this colour: t2 expects it on the left for the hero, on the
     * right for speaker 9, and on neither side for a name with no side.
     */
    static final int PORTRAIT = 0x3050C0;   // /head/0.h and /head/16.h
    /** One row per sampled frame from t4 on: menuState, scene is GameScreen, NPC 12 active, its tile, cameraX, mapId. */
    static final List<int[]> samples = new ArrayList<int[]>();
    /**
     * Volatile because the test thread clears it while the sampler thread loops on it; without
     * that the loop might never see the change.
     */
    static volatile boolean sampling;

    @BeforeClass
    public static void boot() {
        // Only this positions the game, on the title's main menu; every later test continues from
        // the state the previous one left.
        TitleScreenTest.toMainMenu();
    }

    /**
     * The loader writes menuState a moment before it takes the screen, so a state first seen on GameScreen may
     * still be the loader's target: this waits until GameScreen really shows it.
     */
    static void settle(int state) {
        // Drawing a few frames first lets the loader hand over the screen, so the wait cannot pass
        // on the loader's early write of the same state.
        frames(3);
        waitForState("gameScreen", state);
    }

    static boolean waitsForKey() {
        int m = menuState();
        // && binds tighter than ||, so m_pageDone is checked only for state 2 (a dialog still
        // typing does not wait for a key); states 3, 4 and 8 always count as waiting.
        return m == 2 && ((Boolean) get("GameScreen", "m_pageDone")) || m == 3 || m == 4 || m == 8;
    }

    static Object gs() {
        return get(game, "gameScreen");
    }

    static int bagCount(int id) {
        // Adds the counts of every bag entry with this id, so an id held in several entries is
        // summed; an absent id gives 0.
        int n = 0;
        for (Object item : (Vector) get("GameScreen", "m_bagItems")) {
            if (num(item, "id") == id) {
                n += num(item, "count");
            }
        }
        return n;
    }

    static int partySize() {
        return ((Vector) get("GameScreen", "m_party")).size();
    }

    static int step() {
        // The camera's missionId is the step that op 6 raises and that each record's
        // minMission..maxMission range is checked against in t8.
        return num(get("GameScreen", "camera"), "missionId");
    }

    static String[][] lines() {
        return (String[][]) get("GameScreen", "m_dialogLines");
    }

    static void waitNum(String what, final Object target, final String field, final int value) {
        // The parameters are final because the anonymous Condition captures them and the waiting
        // helper polls it.
        waitFor(what, new Condition() {
            public boolean holds() {
                return num(target, field) == value;
            }
        });
    }

    static void waitPageDone() {
        waitFor("the dialog page is typed", new Condition() {
            public boolean holds() {
                return menuState() == 2 && ((Boolean) get("GameScreen", "m_pageDone"));
            }
        });
    }

    /** Centre of the left (side 0) or right (side 1) portrait as drawSpeaker places it. */
    static int portraitPixel(int side) {
        // The y works up from the bottom of the 320-pixel screen: two CJK character widths plus 22
        // for the text, then 42 and 3 more, then 21 back down. For example, a width of 12 gives
        // 320-46-42-3+21 = 250.
        int y = 320 - (num("GameTables", "cjkCharWidth") * 2 + 22) - 42 - 3 + 21;
        // Side 0 samples x = 3+32 = 35 and side 1 samples x = 3+170+32 = 205, so the right
        // portrait sits 170 px to the right of the left one.
        return TitleScreenTest.pixel(3 + side * (240 - 64 - 6) + 32, y);
    }

    @Test
    public void t1_newGameLoadsTheOpeningOfMap22() {
        // Moves the title choice to 0, the new-game entry, before confirming.
        while (TitleScreenTest.titleChoice() != 0) {
            key(LEFT);
        }
        key(OK);
        // Straight after OK the scene loader is current in state 1; GameScreen takes over only
        // once the map has loaded.
        assertSame("the loader runs first", get(game, "sceneLoader"), scene());
        assertEquals(1, menuState());
        waitForState("gameScreen", 2);
        assertEquals(22, num(get("GameScreen", "mapView"), "mapId"));
        assertEquals(22, num("GameScreen", "m_curSceneID"));
        assertEquals(0, num("BaseScene", "chapter"));
        assertEquals(0, num("BaseScene", "progress"));
        assertEquals(0, step());
        assertEquals("the hero alone", 1, partySize());
        assertEquals(0, num(((Vector) get("GameScreen", "m_party")).elementAt(0), "id"));
        // The fresh game's bag holds exactly these five item ids with these counts, plus 500
        // money.
        assertEquals(Arrays.asList(3, 1, 3, 1, 1), Arrays.asList(bagCount(146), bagCount(147), bagCount(149), bagCount(150), bagCount(152)));
        assertEquals(5, ((Vector) get("GameScreen", "m_bagItems")).size());
        assertEquals(500, num("Character", "money"));
    }

    @Test
    public void t2_dialogTypesPagesAndShowsPortraits() {
        int cpl = num("GameScreen", "charsPerLine");
        String text = lines()[0][1];
        // The text must run past two lines, so that it spans more than one page and the paging
        // below is exercised.
        assertTrue(text.length() > 2 * cpl);
        assertEquals("the hero speaks on the left", 0, num(gs(), "m_speakerSide"));
        waitFor("typing starts", new Condition() {
            public boolean holds() {
                return num("GameScreen", "m_textProgress") > 2;
            }
        });
        // An OK pressed mid-typing neither changes m_talkIndex nor completes the page.
        key(OK);
        assertEquals("a key while typing is ignored", 0, num("GameScreen", "m_talkIndex"));
        assertTrue(num("GameScreen", "m_textProgress") < 2 * cpl);
        waitPageDone();
        // A page holds 2*cpl characters; with cpl 10, typing stops at 20 until a key is pressed.
        assertEquals("typing stops at a full page of two lines", 2 * cpl, num("GameScreen", "m_textProgress"));
        assertEquals(PORTRAIT, portraitPixel(0));
        // Five more idle frames prove that typing stays stopped without a key.
        frames(5);
        assertEquals(2 * cpl, num("GameScreen", "m_textProgress"));
        // OK on a full page keeps the same talk entry and types its next page, so progress climbs
        // past 2*cpl.
        key(OK);
        assertEquals("the next page", 0, num("GameScreen", "m_talkIndex"));
        assertTrue(num("GameScreen", "m_textProgress") > 2 * cpl);
        waitPageDone();
        assertEquals(text.length(), num("GameScreen", "m_textProgress"));
        key(OK);
        assertEquals(1, num("GameScreen", "m_talkIndex"));
        assertEquals("the sage speaks on the right", 1, num(gs(), "m_speakerSide"));
        assertEquals(9, num(gs(), "m_activeSpeaker"));
        waitPageDone();
        assertEquals(PORTRAIT, portraitPixel(1));
        key(OK);
        assertEquals(2, num("GameScreen", "m_talkIndex"));
        assertEquals("a name in no table has no side", -1, num(gs(), "m_speakerSide"));
        waitPageDone();
        // Two frames let the side -1 page draw before both portrait spots are sampled.
        frames(2);
        assertNotEquals(PORTRAIT, portraitPixel(0));
        assertNotEquals(PORTRAIT, portraitPixel(1));
        key(OK);
        // State 3 is the caption that t3 starts from.
        waitForState("gameScreen", 3);
    }

    @Test
    public void t3_captionPagesTitleCardAndPicture() {
        assertEquals("two caption pages", 2, lines().length);
        // Each caption page is confirmed only after m_textProgress reaches 14; the second page
        // shows as m_dialogIndex 1 while the state stays 3.
        waitNum("the first page fades in", "GameScreen", "m_textProgress", 14);
        key(OK);
        waitNum("the second page", gs(), "m_dialogIndex", 1);
        assertEquals(3, menuState());
        waitNum("the second page fades in", "GameScreen", "m_textProgress", 14);
        key(OK);
        // The caption leads to state 4, the title card, and OK on that leads to state 8, the
        // picture with its 240x160 image.
        waitForState("gameScreen", 4);
        assertEquals("Chapter 1: The Road North", lines()[0][0]);
        key(OK);
        waitForState("gameScreen", 8);
        assertEquals("An old gate stands", lines()[0][0]);
        Object picture = get(gs(), "m_pictureImage");
        assertEquals(240, ((Number) call(picture, "getWidth")).intValue());
        assertEquals(160, ((Number) call(picture, "getHeight")).intValue());
        waitNum("the text fades in", "GameScreen", "m_textProgress", 14);
        key(OK);
        // OK on the picture starts a fade rather than leaving at once; t4 then waits for state 1.
        assertTrue("a key fades the picture out", (Boolean) get(gs(), "m_sceneFading"));
    }

    @Test
    public void t4_scriptPlaysByItselfIgnoringKeys() {
        // Set before the thread starts so its first loop test passes.
        sampling = true;
        Thread sampler = new Thread() {
            public void run() {
                while (sampling) {
                    try {
                        // Reading across a map swap can throw; such a sample is dropped and
                        // retried after 15 ms. A map with no NPCs records tile -1.
                        Object npcs = get(get(get("GameScreen", "mapView"), "mapData"), "npcs");
                        Object npc = Array.getLength(npcs) > 0 ? at(npcs, 0) : null;
                        samples.add(new int[] {menuState(), scene() == gs() ? 1 : 0, ((boolean[]) get("Npc", "active"))[12] ? 1 : 0,
                                npc == null ? -1 : num(npc, "tileIndex"), num("Camera", "cameraX"), num(get("GameScreen", "mapView"), "mapId")});
                    } catch (RuntimeException e) {
                    }
                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if the test fails before sampling is cleared.
        sampler.setDaemon(true);
        sampler.start();
        waitForState("gameScreen", 1);
        // Each of these keys must leave both the scene and state 1 unchanged.
        for (int k : new int[] {BACK, OK, LEFT, DOWN}) {
            key(k);
            assertSame(gs(), scene());
            assertEquals("keys are ignored while the script runs", 1, menuState());
        }
        waitFor("the script reaches the world map by itself", new Condition() {
            public boolean holds() {
                return scene() == gs() && menuState() == -50;
            }
        });
        // Sampling stops only after GameScreen itself shows -50, so t5's samples cover the whole
        // script up to the arrival.
        settle(-50);
        sampling = false;
    }

    @Test
    public void t5_npcCameraMapLoadAndWorldMapArrival() {
        boolean shown = false, walked = false, pannedFrom = false, pannedTo = false, loaded23 = false;
        int maxX = 0;
        // The NPC and camera flags count only samples taken on map 22; loaded23 needs the loader
        // scene (column 1 is 0) in state 7 on map 23.
        for (int[] s : samples) {
            if (s[5] == 22) {
                shown |= s[2] == 1 && s[3] == 99;
                walked |= s[2] == 1 && s[3] == 103;
                pannedFrom |= s[4] == 12;
                pannedTo |= s[4] == 44;
                maxX = Math.max(maxX, s[4]);
            }
            loaded23 |= s[1] == 0 && s[0] == 7 && s[5] == 23;
        }
        assertTrue("NPC 12 appears on tile 99", shown);
        assertTrue("and walks 4 tiles right", walked);
        // After its walk of 4 tiles from 99, NPC 12's spawn entry holds 103.
        assertEquals(103, ((short[]) get("Npc", "npcSpawnTable"))[12]);
        assertFalse("then hides", ((boolean[]) get("Npc", "active"))[12]);
        // The pan must start at cameraX 12 and end at 44 without overshooting, 32 px in all.
        assertTrue("the camera pans 8 x 4 px right", pannedFrom && pannedTo && maxX == 44);
        assertTrue("map 23 loads behind the loader", loaded23);
        assertEquals(23, num(get("GameScreen", "mapView"), "mapId"));
        assertEquals(-1, num("GameScreen", "m_curSceneID"));
        assertEquals("the marker stands on city 0", 0, num(gs(), "m_mapID"));
        assertEquals(0, num(gs(), "m_curStageID"));
        assertEquals(((short[][]) get("GameTables", "spawnPoints"))[0][0], num(gs(), "m_markerX"));
        assertEquals(((short[][]) get("GameTables", "spawnPoints"))[0][1], num(gs(), "m_markerY"));
        assertEquals("the script was reset", 0, num("EventReader", "scriptIndex"));
        assertEquals("step raised to 1", 1, step());
        assertEquals("item 153 given twice", 2, bagCount(153));
        assertEquals("general 1 joined", 2, partySize());
        assertEquals("music 2", 2, num("BaseScene", "musicIndex"));
    }

    @Test
    public void t6_storyCitiesAndBattlesThenEndingCreditsToTitle() {
        // Each OK moves on one screen; the walk passes through states -58 and -21 before reaching
        // a dialog.
        keys(OK);
        waitForState("gameScreen", -58);
        key(OK);
        waitForState("gameScreen", -21);
        key(OK);
        waitForState("gameScreen", 2);
        assertEquals("op 7 switched the background only", 21, num("GameScreen", "m_curSceneID"));
        assertEquals(22, num(get("GameScreen", "mapView"), "mapId"));
        // Confirms every waiting dialog, caption, card or picture and state -57 until team
        // selection (-51) shows.
        waitFor("the story battle's team selection", new Condition() {
            public boolean holds() {
                if (scene() == gs() && (waitsForKey() || menuState() == -57)) {
                    key(OK);
                }
                return scene() == gs() && menuState() == -51;
            }
        });
        assertEquals(2, step());
        assertNotNull("the map survives into team selection", get(gs(), "m_mapTiles"));
        // These keys choose the team and start the fight; the battle scene then runs in state 57
        // and fight is given up to 240 seconds.
        keys(OK, OK, DOWN, OK);
        waitForState("battleScene", 57);
        RecruitTest.fight(240000);
        waitForState("gameScreen", 2);
        assertEquals("chapter 1 plays after the battle", 1, num("BaseScene", "chapter"));
        assertEquals("the won story battle opens the next stage", 1, num("BaseScene", "progress"));
        assertNotNull("the speaker's portrait was loaded again", at(get("BaseScene", "headImages"), 16));
        RecruitTest.playStory(-50, 60000);
        assertEquals(3, step());
        assertEquals("the marker stands on city 0", 0, num(gs(), "m_mapID"));
        RecruitTest.select(RIGHT, 3, DOWN, 2);
        RecruitTest.storyBattle();
        assertEquals("stage 1 won", 2, num("BaseScene", "progress"));
        assertEquals(5, step());
        assertEquals("the marker stands on city 2", 2, num(gs(), "m_mapID"));
        RecruitTest.select(UP, 3);
        RecruitTest.enterCity();
        // playStory runs until state 9, the ending credits, shown on map 23.
        RecruitTest.playStory(9, 60000);
        assertEquals(23, num(get("GameScreen", "mapView"), "mapId"));
        frames(40);
        key(OK);
        assertEquals("a key during the credits is ignored", 9, menuState());
        waitFor("the credits finish", new Condition() {
            public boolean holds() {
                return (Boolean) get(gs(), "m_endingFinished");
            }
        }, 60000);
        // After the credits finish, OK returns to the title with chapter, step and party all
        // reset.
        key(OK);
        waitForState("startScreen", 3);
        assertEquals(0, num("BaseScene", "chapter"));
        assertEquals(0, step());
        assertEquals(0, partySize());
    }

    static Object reader(int block) {
        // Only the constructor's side effect is used: it fills EventReader's static eventScripts
        // and dialogs for that block. Reflection exceptions are rethrown unchecked.
        try {
            return type("EventReader").getConstructor(int.class).newInstance(block);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object[] scripts() {
        Object array = get("EventReader", "eventScripts");
        // Copies the typed array element by element so that tests can index records as Objects.
        Object[] out = new Object[Array.getLength(array)];
        for (int i = 0; i < out.length; i++) {
            out[i] = at(array, i);
        }
        return out;
    }

    @Test
    public void t7_eventReaderReadsBlocksAndDialogs() {
        set("GameScreen", "m_pendingSceneID", -10);
        reader(0);
        Object[] r = scripts();
        StringBuilder types = new StringBuilder();
        for (Object s : r) {
            types.append(num(s, "type")).append(((Boolean) get(s, "enabled")) ? "+" : "").append(' ');
        }
        // "+" marks an enabled record; in block 0 only the op 5 record at index 7 has it.
        assertEquals("8 0 16 10 20 2 1 5+ 3 17 19 7 0 6 4 6 21 7 8 8 ", types.toString());
        assertEquals("the first op 8 names the start map", 22, num("GameScreen", "m_pendingSceneID"));
        assertEquals(101, num(get("GameScreen", "camera"), "targetTile"));
        assertEquals(Arrays.asList(12, 99, 3), Arrays.asList(num(r[5], "npcId"), num(r[5], "tileIndex"), num(r[5], "npcDirection")));
        assertEquals(Arrays.asList(3, 4, 12), Arrays.asList(num(r[6], "npcDirection"), num(r[6], "tilesToWalk"), num(r[6], "npcId")));
        // r[5] is op 2 placing NPC 12 on tile 99 and r[6] is op 1 walking it 4 tiles. In r[7], op
        // 5, speed 4 times 8 steps gives the 32 px pan that t5 sees.
        assertEquals(Arrays.asList(3, 4, 8), Arrays.asList(num(r[7], "direction"), num(r[7], "speed"), num(r[7], "steps")));
        assertEquals(Arrays.asList(0, 0, 1, 1), Arrays.asList(num(r[0], "minMission"), num(r[1], "maxMission"), num(r[11], "minMission"), num(r[11], "maxMission")));
        assertEquals(5, Array.getLength(get("EventReader", "dialogs")));
        reader(1);
        r = scripts();
        assertEquals(Arrays.asList(8, 0, 11, 0, 6, 4), Arrays.asList(num(r[0], "type"), num(r[1], "type"), num(r[2], "type"), num(r[3], "type"), num(r[4], "type"), num(r[5], "type")));
        Object dialog = at(get("EventReader", "dialogs"), 0);
        assertEquals(1, num(dialog, "kind"));
        assertEquals("\u805e\u4ef2", ((String[][]) get(dialog, "lines"))[0][0]);
        reader(21);
        // Block 21's first record carries extra -1.
        assertEquals(-1, num(scripts()[0], "extra"));
    }

    static Object record(int type, boolean enabled, int min, int max) {
        try {
            // Builds a bare ScriptEvent through its no-argument constructor and sets only the
            // fields that the range and group logic read.
            Object s = type("ScriptEvent").newInstance();
            set(s, "type", type);
            set(s, "enabled", enabled);
            set(s, "minMission", min);
            set(s, "maxMission", max);
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void run(Object... records) {
        // Installs the records as the whole script and resets index, stride and both flags, so
        // that one triggerEvents call starts at record 0.
        Object array = Array.newInstance(type("ScriptEvent"), records.length);
        for (int i = 0; i < records.length; i++) {
            Array.set(array, i, records[i]);
        }
        set("EventReader", "eventScripts", array);
        set("EventReader", "scriptIndex", 0);
        set("EventReader", "scriptStride", 1);
        set("EventReader", "scriptAdvanced", false);
        set("EventReader", "scriptDone", false);
        call("EventReader", "triggerEvents");
    }

    @Test
    public void t8_groupsAndTheProgressRangeOfARecord() {
        Object camera = get("GameScreen", "camera");
        set(camera, "missionId", 1);
        // With step 1, raise (range 3-3) lies outside its range. give and joined (0-5) form one
        // group because joined is enabled, and next waits for a later call.
        Object raise = record(6, false, 3, 3), give = record(17, false, 0, 5), joined = record(17, true, 0, 5), next = record(6, false, 0, 5);
        set(raise, "limit", 9);
        set(give, "itemId", 146);
        set(give, "repeatCount", 1);
        set(joined, "itemId", 147);
        set(joined, "repeatCount", 2);
        set(next, "limit", 4);
        int had146 = bagCount(146), had147 = bagCount(147), had148 = bagCount(148);
        run(raise, give, joined, next);
        // Skipping raise leaves the index at 1, where the group of give and joined begins with
        // stride 2.
        assertEquals("a record outside the range is skipped", 1, num("EventReader", "scriptIndex"));
        assertEquals(1, step());
        assertEquals("a record flagged to join runs with the one before", 2, num("EventReader", "scriptStride"));
        assertTrue((Boolean) get("EventReader", "scriptAdvanced"));
        assertEquals(Arrays.asList(had146 + 1, had147 + 2), Arrays.asList(bagCount(146), bagCount(147)));
        assertFalse("an unflagged record waits", (Boolean) get(next, "done"));
        set("EventReader", "scriptIndex", 3);
        set("EventReader", "scriptStride", 1);
        // Pointing the index at next with stride 1 runs only that record, raising the step from 1
        // to its limit of 4.
        call("EventReader", "triggerEvents");
        assertEquals("op 6 raises the step", 4, step());
        // With step 4, a lone record with range 7-7 is passed over, and passing the last record
        // sets scriptDone.
        run(record(6, false, 7, 7));
        assertTrue("passing the last record ends the script", (Boolean) get("EventReader", "scriptDone"));

        // The records below are executed directly, bypassing the index and stride, to test each
        // op's own range check against step 4.
        Object lower = record(6, false, 0, 9), outside = record(6, false, 0, 2), member = record(19, false, 0, 2), item = record(17, false, 0, 2);
        Object dialog = record(0, false, 0, 2), unknown = record(9, false, 0, 9);
        set(lower, "limit", 2);
        set(outside, "limit", 9);
        set(item, "itemId", 148);
        set(item, "repeatCount", 1);
        // m_dialogLines is filled just before, so a null afterwards shows that op 0 replaced it.
        int party = partySize();
        set("GameScreen", "m_dialogLines", new String[][] {{"x"}});
        for (Object s : new Object[] {lower, outside, member, item, dialog, unknown}) {
            call(s, "execute");
        }
        assertEquals("op 6 never lowers the step, and outside its range does nothing", 4, step());
        assertEquals("op 19 outside its range adds nobody", party, partySize());
        assertEquals("op 17 has no range check", had148 + 1, bagCount(148));
        assertNull("op 0 outside its range finds no lines", lines());
        // Every record except the unknown op 9 ends marked done, whether or not it acted.
        for (Object s : new Object[] {lower, outside, member, item, dialog}) {
            assertTrue((Boolean) get(s, "done"));
        }
        assertFalse("an unknown op is never done", (Boolean) get(unknown, "done"));
    }
}
