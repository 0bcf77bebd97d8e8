import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Title screen jobs, from a fresh start. */
public class TitleScreenTest extends EmulatorHarness {

    @BeforeClass
    public static void boot() {
        start();
    }

    @Test
    public void logoThenSoundPrompt() {
        waitForState("mapView", 9);
    }
}
