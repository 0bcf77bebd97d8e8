import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet {

    public GameCanvas canvas;

    public void pauseApp() {
        canvas.stopThread();
    }

    /**
     * The first start builds the canvas. Each start makes it current, then starts its thread.
     */
    public void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.stopThread();
        canvas = null;
    }

}
