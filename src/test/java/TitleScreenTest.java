import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Title screen jobs (StartScreen and the SceneLoader in front of it), played in one game from a fresh start:
 * loader, logo, sound prompt (NO), intro, main menu, help, about, sound, exit. TitleSoundTest takes the prompt's
 * other two answers (yes; back -> "press any key").
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest extends EmulatorHarness {

    /**
     * Fresh start -> logo -> "enable sound?" prompt -> NO -> intro -> title main menu (StartScreen, menuState 3,
     * entry 1 highlighted, sound off). Other test classes start their games with this.
     */
    public static void toMainMenu() {
        start();
        waitForState("startScreen", 9);
        key(DOWN);
        key(OK);
        waitOutIntro();
    }

    /** The intro takes keys from no one: waits out its logo, three story panels and exit (about 28 s) for the main menu. */
    public static void waitOutIntro() {
        waitFor("the intro ends", new Condition() {
            public boolean holds() {
                return menuState() != 11;
            }
        }, 60000);
        waitForState("startScreen", 3);
    }

    /** The title's own `state`: the highlighted main-menu entry, prompt option or help page. */
    public static int titleChoice() {
        return num(get(game, "startScreen"), "state");
    }

    /** From the title main menu: moves right to `entry`, confirms it and waits for title menuState `state`. */
    public static void openTitleEntry(int entry, int state) {
        while (titleChoice() != entry) {
            key(RIGHT);
        }
        key(OK);
        waitForState("startScreen", state);
    }

    /** From the title main menu: chooses Exit and waits until the MIDlet has ended. */
    public static void exitFromTitle() {
        final Object ended = game;
        while (titleChoice() != 5) {
            key(RIGHT);
        }
        key(OK);
        waitFor("the game thread ends", new Condition() {
            public boolean holds() {
                return get(ended, "gameThread") == null && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /** After the MIDlet has ended: starts it again in a new MIDlet class loader, as a fresh start. */
    public static void restart() {
        game = null;
        start();
    }

    public static boolean soundOn() {
        return ((Boolean) get("BaseScene", "soundEnabled")).booleanValue();
    }

    /** The colour of one pixel of the device's screen as last painted. */
    public static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    @BeforeClass
    public static void boot() {
        start();
    }

    @Test
    public void t1_loaderLoadsTitleDataThenShowsLogo() throws Exception {
        Object loader = get(game, "sceneLoader");
        Object title = get(game, "startScreen");
        assertSame("the first scene is the loader", loader, scene());
        assertSame(title, get(loader, "toScene"));
        key(OK);
        waitForState("startScreen", 0);
        DataInputStream equipment = new DataInputStream(type("GameCanvas").getResourceAsStream("/equipment.bin"));
        assertEquals(equipment.readShort(), ((Object[]) get("GameTables", "itemDefs")).length);
        assertEquals(type("GameCanvas").getResourceAsStream("/skill.bin").read(), ((Object[]) get("Skill", "skills")).length);
        Object[] ui = (Object[]) get("BaseScene", "uiImages");
        for (int i = 0; i < ui.length; i++) {
            boolean phaseOne = i < 27 || i == 41 || i == 42 || i == 43 || i == 49 || i == 50 || i == 56;
            assertEquals("normalUI/" + i, phaseOne, ui[i] != null);
        }
        for (Object image : (Object[]) get(title, "startImages")) {
            assertNotNull(image);
        }
        assertEquals(9, ((Object[]) get(title, "helpText")).length);
    }

    @Test
    public void t2_logoIgnoresKeysThenSoundPromptTogglesUpDown() {
        keys(OK, BACK, RIGHT, DOWN);
        assertEquals("keys are ignored on the logo", 0, menuState());
        assertEquals("white logo screen", 0xFFFFFF, pixel(0, 0));
        assertTrue("logo in the middle", pixel(120, 160) != 0xFFFFFF);
        waitForState("startScreen", 9);
        assertEquals("'yes' is highlighted", 0, titleChoice());
        assertNull("the logo is dropped", get(get(game, "startScreen"), "logo"));
        keys(LEFT, RIGHT);
        assertEquals(0, titleChoice());
        key(DOWN);
        assertEquals(1, titleChoice());
        key(DOWN);
        assertEquals(0, titleChoice());
        key(UP);
        assertEquals(1, titleChoice());
        key(UP);
        assertEquals(0, titleChoice());
        assertEquals(9, menuState());
    }

    @Test
    public void t3_noSoundPlaysIntroThenMainMenu() {
        key(DOWN);
        key(OK);
        assertEquals("intro", 11, menuState());
        assertFalse(soundOn());
        keys(LEFT, BACK);
        waitFor("the intro's second story panel", new Condition() {
            public boolean holds() {
                return menuState() == 11 && num("BaseScene.animTick") >= 244;
            }
        });
        waitOutIntro();
        assertEquals("keys during the intro are swallowed; 'continue' is highlighted", 1, titleChoice());
        assertEquals("no music", -1, num("BaseScene.currentSound"));
        frames(2);
        assertTrue("title header drawn", pixel(0, 0) != 0);
    }

    /** The device pauses the game, then resumes it: the same game goes on, in one game loop. */
    @Test
    public void t3a_pauseStopsTheLoopAndResumeGoesOn() throws Exception {
        Object canvas = game;
        Thread loop = (Thread) get(game, "gameThread");
        MIDletAccess device = MIDletBridge.getMIDletAccess(midlet);
        device.pauseApp();
        loop.join(2000);
        assertFalse("the loop ends on pause", loop.isAlive());
        device.startApp();
        assertSame("the same game goes on", canvas, get(midlet, "canvas"));
        final int painted = num(game, "frameCount");
        waitFor("frames again", new Condition() {
            public boolean holds() {
                return num(game, "frameCount") > painted;
            }
        });
        assertEquals(3, menuState());
    }

    @Test
    public void t4_mainMenuWrapsAtBothEnds() {
        keys(UP, DOWN, BACK);
        assertEquals(3, menuState());
        assertEquals(1, titleChoice());
        keys(LEFT, LEFT);
        assertEquals(5, titleChoice());
        key(RIGHT);
        assertEquals(0, titleChoice());
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(5, titleChoice());
        key(RIGHT);
        assertEquals(0, titleChoice());
        assertEquals(3, menuState());
    }

    @Test
    public void t5_helpShowsNinePagesFromHelpBinAndLeaves() {
        openTitleEntry(3, 4);
        String[][] pages = (String[][]) get(get(game, "startScreen"), "helpText");
        int[] lines = {8, 7, 8, 6, 8, 6, 5, 4, 5};
        assertEquals(9, pages.length);
        for (int p = 0; p < 9; p++) {
            assertEquals(lines[p], pages[p].length);
            for (int i = 0; i < lines[p]; i++) {
                assertTrue("page " + p + " line " + i, pages[p][i] != null && pages[p][i].length() > 0);
            }
        }
        assertEquals("page 1", 0, titleChoice());
        key(RIGHT);
        assertEquals(1, titleChoice());
        key(OK);
        waitForState("startScreen", 3);
        assertEquals(3, titleChoice());
        key(OK);
        waitForState("startScreen", 4);
        assertEquals("help opens on page 1", 0, titleChoice());
        key(BACK);
        waitForState("startScreen", 3);
        assertEquals(3, titleChoice());
    }

    @Test
    public void t6_helpPagingStopsAtFirstAndLastPage() {
        openTitleEntry(3, 4);
        key(LEFT);
        assertEquals(0, titleChoice());
        for (int i = 0; i < 10; i++) {
            key(RIGHT);
        }
        assertEquals(8, titleChoice());
        key(LEFT);
        assertEquals(7, titleChoice());
        assertEquals(4, menuState());
        key(BACK);
        waitForState("startScreen", 3);
    }

    @Test
    public void t7_aboutPictureLeavesOnOkOrBack() {
        openTitleEntry(4, 6);
        keys(LEFT, RIGHT, UP, DOWN);
        assertEquals(6, menuState());
        key(OK);
        waitForState("startScreen", 3);
        assertEquals(4, titleChoice());
        key(OK);
        waitForState("startScreen", 6);
        key(BACK);
        waitForState("startScreen", 3);
        assertEquals(4, titleChoice());
    }

    @Test
    public void t8_soundOnAndOffFromTitle() {
        key(LEFT);
        key(LEFT);
        assertEquals(2, titleChoice());
        key(OK);
        assertEquals(7, menuState());
        assertEquals("'on' is offered first", 0, titleChoice());
        key(RIGHT);
        assertEquals(1, titleChoice());
        key(LEFT);
        assertEquals(0, titleChoice());
        key(BACK);
        assertEquals(3, menuState());
        assertEquals(2, titleChoice());
        assertFalse("back changes nothing", soundOn());
        key(OK);
        key(OK);
        waitForState("startScreen", 3);
        assertTrue(soundOn());
        assertEquals("title music", 0, num("BaseScene.currentSound"));
        Object music = at(get("BaseScene", "playerSounds"), 0);
        assertEquals(400, num(music, "state"));
        keys(OK, RIGHT, OK);
        waitForState("startScreen", 3);
        assertFalse(soundOn());
        assertTrue("music stopped", num(music, "state") != 400);
    }

    @Test
    public void t9_exitEndsTheMidlet() {
        keys(LEFT, LEFT);
        assertEquals(0, titleChoice());
        key(LEFT);
        assertEquals("left from entry 0 wraps to Exit", 5, titleChoice());
        Object ended = game;
        exitFromTitle();
        assertTrue(((Boolean) get(ended, "exitRequested")).booleanValue());
    }

    /**
     * Steps the title loader by hand on the ended game (no game thread runs now): each phase-1 load at its tick.
     * draw is called through a MethodHandle: on JDK 8-17 the 16th Method.invoke of one method spins an accessor
     * class that the MIDlet class loader cannot load (IllegalAccessError).
     */
    @Test
    public void u1_loaderRunsPhaseOneStepsAtTheirTicks() throws Throwable {
        Object loader = get(game, "sceneLoader");
        Object title = get(game, "startScreen");
        set("GameTables", "itemDefs", null);
        set("Skill", "skills", null);
        set(title, "helpText", null);
        MethodHandle draw = MethodHandles.publicLookup().findVirtual(type("SceneLoader"), "draw", MethodType.methodType(void.class));
        call(loader, "startTransition", title, title);
        assertNull("the outgoing title drops its images", get(title, "startImages"));
        assertNull(get("BaseScene", "uiImages"));
        for (int tick = 1; tick <= 35; tick++) {
            assertSame("tick " + tick, loader, scene());
            draw.invoke(loader);
            assertEquals("equipment.bin at tick 2", tick >= 2, get("GameTables", "itemDefs") != null);
            assertEquals("skill.bin at tick 4", tick >= 4, get("Skill", "skills") != null);
            assertEquals("normalUI at tick 6", tick >= 6, get("BaseScene", "uiImages") != null);
            assertEquals("startUI at tick 8", tick >= 8, get(title, "startImages") != null);
            assertEquals("help.bin at tick 10", tick >= 10, get(title, "helpText") != null);
        }
        assertSame("after 35 ticks the title is the scene", title, scene());
        assertEquals(0, num("BaseScene.animTick"));
    }
}
