import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * World map jobs (GameScreen states -50, -54, -58, -55, -21), played from a new game's world map (progress 0,
 * marker on city 0, the story city): pick a city, travel the roads, the city banner, a locked city, then the
 * rules (buildRoute, nearest city per direction, lock check per progress), the story city, and once two story
 * battles are won by keys, a training city.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest extends EmulatorHarness {

    /** City positions, as buildRoute's road table names them. */
    static final int[][] CITY = {{167, 126}, {209, 39}, {207, 234}, {220, 165}, {52, 254}, {76, 193}, {178, 240}, {126, 57},
            {131, 247}, {84, 126}, {48, 59}, {173, 30}};

    /**
     * Fresh start -> sound prompt (no) -> title main menu -> new game -> the opening story (every page confirmed with
     * OK) -> world map (-50). Like TitleScreenTest.toMainMenu, but it waits for the prompt to hold the screen.
     */
    public static void toWorldMap() {
        start();
        settle("startScreen", 9, false);
        press(DOWN, OK);
        TitleScreenTest.waitOutIntro();
        while (TitleScreenTest.titleChoice() != 0) {
            press(LEFT);
        }
        press(OK);
        playStoryUntil(-50);
    }

    /** Lets the story play, confirming each dialog, caption, title card and picture, until GameScreen settles in `state`. */
    public static void playStoryUntil(int state) {
        settle("gameScreen", state, true);
    }

    /**
     * Waits until the scene (a GameCanvas field) shows `state` on two polls in a row: a loader transition sets the
     * state a moment before it takes the screen. With `confirm`, presses OK on each story page on the way.
     */
    static void settle(final String sceneField, final int state, final boolean confirm) {
        final int[] seen = {0};
        waitFor(sceneField + " settles in state " + state, new Condition() {
            public boolean holds() {
                int s = scene() == get(game, sceneField) ? menuState() : 0;
                if (confirm && (s == 2 || s == 3 || s == 4 || s == 8)) {
                    press(OK);
                }
                seen[0] = s == state ? seen[0] + 1 : 0;
                return seen[0] >= 2;
            }
        }, 120000);
    }

    /** Presses keys one by one, each handled before the next: a frame painted after it has ended (keys and paints share one queue). */
    public static void press(int... codes) {
        for (int code : codes) {
            final int frame = num(game, "frameCount");
            key(code);
            waitFor("a frame after the key", new Condition() {
                public boolean holds() {
                    return num(game, "frameCount") >= frame + 3;
                }
            });
        }
    }

    static Object map() {
        return get(game, "gameScreen");
    }

    static int selected() {
        return num(map(), "m_mapID");
    }

    static int[] walker() {
        return new int[] {num(map(), "m_markerX"), num(map(), "m_markerY")};
    }

    /** On the world map: presses the arrows and checks the city they select. */
    static void select(int city, int... arrows) {
        press(arrows);
        assertEquals("selected city", city, selected());
        assertEquals(city, num(map(), "m_curStageID"));
    }

    /** Waits until the banner or notice over the world map has finished opening. */
    static void opened() {
        waitFor("the banner opens", new Condition() {
            public boolean holds() {
                return !((Boolean) get(map(), "entering")).booleanValue();
            }
        });
    }

    /** The waypoints buildRoute left, up to the {0, 0} end row. */
    static String route(int[][] path) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; path[i][0] != 0 || path[i][1] != 0; i++) {
            s.append(path[i][0]).append(',').append(path[i][1]).append(' ');
        }
        return s.toString().trim();
    }

    /** OK on the world map: returns the route of the walk (-54), as seen while it runs, once the banner (-58) has opened. */
    static String travel() {
        final String[] route = {""};
        press(OK);
        waitFor("the walk ends at the city banner", new Condition() {
            public boolean holds() {
                int[][] path = (int[][]) get(map(), "m_movePath");
                if (path != null && menuState() == -54) {
                    route[0] = route(path);
                }
                return scene() == map() && menuState() == -58;
            }
        }, 60000);
        opened();
        return route[0];
    }

    @BeforeClass
    public static void boot() {
        toWorldMap();
    }

    @Test
    public void t01_arrowsPickTheNearestCityThatWay() {
        assertEquals("the opening story leaves the marker on city 0", 0, selected());
        assertArrayEquals(CITY[0], walker());
        select(11, UP);
        select(0, UP);          // no city above city 11: city 0
        select(9, LEFT);
        select(0, RIGHT);
        select(6, DOWN);
        assertEquals(-50, menuState());
        assertArrayEquals("picking does not move the walker", CITY[0], walker());
    }

    @Test
    public void t02_okWalksTheRoadToTheCityThenStandingOnItShowsTheBannerAtOnce() {
        String route = travel();
        assertEquals("0 -> 11 -> 1 -> 3 -> 2 -> 6", "167,126 170,88 157,56 173,30 173,30 209,39 209,39 228,73 225,91 229,112 219,143"
                + " 220,165 220,165 224,209 207,234 207,234 202,260 182,270 178,240", route);
        assertArrayEquals("the walker arrived", CITY[6], walker());
        assertNull(get(map(), "m_movePath"));
        press(BACK);
        waitForState("gameScreen", -50);
        assertEquals("standing on the city: a one-point route, no walk", -1, travel().indexOf(' '));
        assertArrayEquals(CITY[6], walker());
    }

    @Test
    public void t03_bannerScrollsAndBackReturnsToTheMap() {
        final int tick = num("BaseScene.animTick");
        waitFor("the description scrolls", new Condition() {
            public boolean holds() {
                return num("BaseScene.animTick") != tick;
            }
        });
        assertEquals(-58, menuState());
        press(BACK);
        waitForState("gameScreen", -50);
        assertEquals(6, selected());
        assertArrayEquals(CITY[6], walker());
    }

    @Test
    public void t04_lockedCityShowsTheNoticeAndAnyKeyReturns() {
        press(OK);
        waitForState("gameScreen", -58);
        opened();
        press(OK);
        waitForState("gameScreen", -55);
        opened();
        press(LEFT);
        waitForState("gameScreen", -50);
        assertEquals(6, selected());
    }

    @Test
    public void t06_buildRouteTakesTheFewestSegments() {
        Object map = map();
        String[][] cases = {
            {"0", "11", "167,126 170,88 157,56 173,30"},
            {"11", "0", "173,30 157,56 170,88 167,126"},                      // the same segment, reversed
            {"0", "0", "167,126"},
            {"0", "10", "167,126 84,126 84,126 51,129 48,59"},                // 2 segments via 9, not 3 via 11 and 7
            {"6", "0", "178,240 182,270 202,260 207,234 207,234 224,209 220,165 220,165 219,143 229,112 225,91 228,73 209,39"
                    + " 209,39 173,30 173,30 157,56 170,88 167,126"},        // of two 5-segment routes, the first in table order
        };
        for (String[] c : cases) {
            int[] from = CITY[Integer.parseInt(c[0])];
            int[] to = CITY[Integer.parseInt(c[1])];
            call(map, "buildRoute", from[0], from[1], to[0], to[1]);
            assertEquals(c[0] + " -> " + c[1], c[2], route((int[][]) get(map, "m_movePath")));
        }
        set(map, "m_movePath", null);
    }

    @Test
    public void t07_nearestCityPerDirection() {
        Object map = map();
        // {from, direction (up, down, left, right), city}: up/down among dy >= dx, left/right among dy < dx; 0 where no city lies that way
        int[][] cases = {{0, 0, 11}, {0, 1, 6}, {0, 2, 9}, {0, 3, 3}, {11, 0, 0}};
        for (int[] c : cases) {
            set(map, "m_curStageID", c[0]);
            call(map, "moveCityCursor", c[1]);
            assertEquals("from " + c[0] + " direction " + c[1], c[2], num(map, "m_mapID"));
        }
        set(map, "m_curStageID", 6);
        set(map, "m_mapID", 6);
    }

    @Test
    public void t08_lockCheckPerProgress() {
        Object map = map();
        press(OK);
        waitForState("gameScreen", -58);
        opened();
        // {progress, city, open}: story city (slot 0), training city (own slot >= 0), city 11 with nobody to hire
        int[][] cases = {{0, 0, 1}, {0, 2, 0}, {0, 11, 0}, {2, 2, 1}};
        for (int[] c : cases) {
            set("BaseScene", "progress", c[0]);
            call(map, "resolveCity", -1);
            set(map, "m_curStageID", c[1]);
            press(OK);
            assertEquals("progress " + c[0] + " city " + c[1], c[2] == 1 ? -21 : -55, num("BaseScene.returnState"));
            set("BaseScene", "menuState", -58);
            set(map, "entering", false);
        }
        set("BaseScene", "progress", 0);
        call(map, "resolveCity", -1);
        set(map, "m_curStageID", 6);
        press(BACK);
        waitForState("gameScreen", -50);
    }

    @Test
    public void t09_storyCityNoReturnsYesStartsTheChaptersStory() {
        select(3, UP);
        select(0, LEFT);
        travel();
        assertArrayEquals(CITY[0], walker());
        press(OK);
        waitForState("gameScreen", -21);
        opened();
        assertEquals("'yes' highlighted", 0, num("BaseScene.activeRow"));
        press(LEFT);
        assertEquals(1, num("BaseScene.activeRow"));
        press(OK);
        waitForState("gameScreen", -50);
        assertEquals("standing on the city: no walk", -1, travel().indexOf(' '));
        press(OK);
        waitForState("gameScreen", -21);
        opened();
        press(OK);
        waitFor("the chapter's story plays, its script read again", new Condition() {
            public boolean holds() {
                return scene() == map() && menuState() > 0 && menuState() < 12 && get("BaseScene.eventReader") != null;
            }
        });
        playStoryUntil(-57);    // its story ends in the chapter's battle: team selection
    }

    @Test
    public void t10_trainingCityOpensTeamSelectionThenReplaysAnEarlierBattle() {
        // The stage 0 battle and then story city 2's stage 1 battle, won by keys: at progress 2 city 2 replays stage 1.
        press(OK);
        playStoryUntil(-51);
        press(OK, OK, DOWN, OK);
        waitForState("battleScene", 57);
        RecruitTest.fight(300000);
        RecruitTest.playStory(-50, 60000);
        select(3, RIGHT);
        select(2, DOWN);
        RecruitTest.storyBattle();
        assertEquals(2, num("BaseScene.progress"));
        assertEquals("the marker stands on city 2", 2, selected());
        travel();
        press(OK);
        waitForState("gameScreen", -21);
        opened();
        press(OK);
        waitForState("gameScreen", -57);
        assertEquals("stage replayed", 1, num("BaseScene.progress"));
        assertEquals("progress parked", 2, num("BaseScene.prevProgress"));
        opened();
        press(OK);
        waitForState("gameScreen", -51);
        int party = ((java.util.Vector<?>) get("GameScreen.m_party")).size();
        byte[] team = (byte[]) get("GameScreen.teamPicks");
        assertEquals("the hero is chosen", 0, team[0]);
        assertEquals(1, team[9]);
        for (int row = 0; row < party; row++) {
            press(DOWN);
        }
        assertEquals("the confirm row", party, num("BaseScene.activeRow"));
        press(OK);
        waitFor("the battle", new Condition() {
            public boolean holds() {
                return scene() == get(game, "battleScene") && num("BattleScene.mapCols") > 0;
            }
        });
        assertEquals("the battle of stage 1", 1, num("BaseScene.progress"));
        assertFalse("units placed", ((java.util.Vector<?>) get(scene(), "roles")).isEmpty());
    }
}
