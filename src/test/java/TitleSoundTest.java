import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The "enable sound?" prompt's other answers, each from a fresh start: yes (title music, intro), then, after
 * exiting and starting the MIDlet again, back ("press any key" screen). Headless, MicroEmulator's MIDI player finds
 * no audio line (it prints MidiUnavailableException) but still takes the player states, so no sound is heard.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleSoundTest extends EmulatorHarness {

    @BeforeClass
    public static void boot() {
        start();
    }

    @Test
    public void t1_yesPlaysTitleMusicThenIntro() {
        waitForState("startScreen", 9);
        key(OK);
        waitFor("the intro", new Condition() {
            public boolean holds() {
                return menuState() == 11 || menuState() == 3;
            }
        });
        assertTrue(TitleScreenTest.soundOn());
        assertEquals("title music", 0, num("BaseScene.currentSound"));
        Object music = at(get("BaseScene", "playerSounds"), 0);
        assertEquals("started", 400, num(music, "state"));
        TitleScreenTest.waitOutIntro();
        // "on" while the music plays keeps the same player running
        TitleScreenTest.openTitleEntry(2, 7);
        key(OK);
        waitForState("startScreen", 3);
        assertSame(music, at(get("BaseScene", "playerSounds"), 0));
        assertEquals(400, num(music, "state"));
    }

    @Test
    public void t2_backGoesToPressAnyKeyThenMainMenu() {
        TitleScreenTest.exitFromTitle();
        TitleScreenTest.restart();
        waitForState("startScreen", 9);
        key(BACK);
        assertEquals("press any key", 10, menuState());
        assertFalse(TitleScreenTest.soundOn());
        key(RIGHT);
        assertEquals(3, menuState());
        assertEquals("'continue' is highlighted", 1, TitleScreenTest.titleChoice());
    }
}
