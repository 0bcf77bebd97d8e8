import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet {

    public GameCanvas scene;

    public void pauseApp() {
        scene.stopThread();
    }

    /**
     * The first start builds the canvas. Each start makes it current, then starts its thread.
     */
    public void startApp() throws MIDletStateChangeException {
        if (scene == null) {
            scene = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(scene);
        scene.startThread();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        scene.stopThread();
        scene = null;
    }

}
