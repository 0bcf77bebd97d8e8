import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet {

    public GameCanvas scene;

    public void pauseApp() {
    }

    /**
     * Each start builds a new canvas, makes it current, then starts its thread.
     */
    public void startApp() throws MIDletStateChangeException {
        scene = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(scene);
        scene.startThread();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        scene = null;
    }

}
