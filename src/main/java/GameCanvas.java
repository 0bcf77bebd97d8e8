/*
 * Drives the game's single MIDP canvas. The constructor creates the screen objects, binds the
 * SceneLoader and starts the transition to the start screen. A worker thread then repaints the
 * current scene about every 40 ms until gameThread is replaced or exit is requested. Painting,
 * keys and pointer presses go to whichever BaseScene sits in scene, with digit keys folded onto
 * other key codes first. The class also holds the shared random helper and the loader that fills
 * GameTables.itemDefs and resets the Npc tables.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public GameAppBase app;
    public Graphics graphics = null;
    public Image[] images;
    public BaseScene scene = null;
    /**
     * run keeps looping only while this field still refers to the running thread. Setting it to
     * null or to a new Thread ends the old loop at its next check.
     */
    public Thread gameThread = null;
    private long startTime;
    private long elapsedTime;
    /**
     * Counts ticks and wraps back to 0 when it reaches Integer.MAX_VALUE.
     */
    public int frameCount = 0;
    /**
     * Set from GameTables in the constructor and used as the repaint area each tick.
     */
    public static int canvasHeight;
    public static int canvasWidth;

    public GameScreen gameScreen = null;
    public BattleScene battleScene = null;
    public StartScreen startScreen = null;
    public SceneLoader sceneLoader = null;
    public boolean paused = false;

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    private static Random random = new Random();

    public boolean exitRequested = false;

    /**
     * Returns min to max inclusive: the absolute value of a random int modulo the span max+1-min,
     * shifted by min. Example: randomInt(90, 110) gives value % 21 + 90.
     */
    public static int randomInt(int min, int max) {
        int value;
        if((value = random.nextInt()) < 0) {
            value = -value;
        }

        return value % (max + 1 - min) + min;
    }

    public GameCanvas(GameAppBase owner) {
        this.setFullScreenMode(true);
        this.app = owner;

        try {
            this.app.getAppProperty("DigitalRed-Define-1").equals("1");
        } catch (Exception ignored) {
        }

        try {
            String version = this.app.getAppProperty("MIDlet-Version");
            if(version != null) {
                String versionLabel = version.substring(0, 3);
                versionLabel = "Ver " + versionLabel;
            }
        } catch (Exception ignored) {
        }

        // The screen size comes from GameTables, not from the canvas's own width and height.
        canvasHeight = GameTables.screenHeight;
        canvasWidth = GameTables.screenWidth;
        // Holds up to 25 cached images. clearImageCache drops them and reallocates an array of the
        // same size.
        this.images = new Image[25];
        this.gameScreen = new GameScreen();
        this.startScreen = new StartScreen();
        this.battleScene = new BattleScene();
        this.sceneLoader = new SceneLoader();
        // The loader is bound to this canvas before the first transition so it can install
        // startScreen as the scene.
        this.sceneLoader.bindGame(this);
        this.startScreen.loadLogo();
        this.sceneLoader.startTransition(null, this.startScreen);
    }

    public final void clearImageCache() {
        for(int index = this.images.length - 1; index >= 0; --index) {
            if(this.images[index] != null) {
                this.images[index] = null;
            }
        }

        this.images = new Image[25];
    }

    public final void showNotify() {
        if(this.paused) {
            this.paused = false;
        }

    }

    /**
     * The MIDP platform calls hideNotify when the canvas leaves the screen and showNotify when it
     * returns. paused mirrors that state.
     */
    public final void hideNotify() {
        this.paused = true;
    }

    /**
     * The platform Graphics is published to BaseScene.graphics before drawing, so scenes draw
     * through that static field. scene must be set before the first paint.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        BaseScene.graphics = g;
        this.scene.draw();
    }

    public final void startThread() {
        // startThread and stopThread convert elapsedTime and startTime into each other against the
        // current clock.
        this.elapsedTime = System.currentTimeMillis() - this.startTime;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void stopThread() {
        this.startTime = System.currentTimeMillis() - this.elapsedTime;
        // Clearing gameThread ends run at its next loop check. The thread is not interrupted or
        // joined.
        this.gameThread = null;
    }

    private void tick() {
        if(this.scene == null) {
            return;
        }
        // repaint followed by serviceRepaints draws the frame synchronously, before the exit check
        // and the counter step.
        this.repaint(0, 0, canvasWidth, canvasHeight);
        this.serviceRepaints();
        // An exit request stops the loop and destroys the MIDlet right after the frame just drawn.
        if(this.exitRequested) {
            this.stopThread();
            this.app.notifyDestroyed();
        }

        ++this.frameCount;
        if(this.frameCount >= Integer.MAX_VALUE) {
            this.frameCount = 0;
        }

    }

    /**
     * Presses and repeats go through the same mapping, so holding a key repeats its action.
     * Releases do nothing.
     */
    public final void keyPressed(int keyCode) {
        this.scene.handleKey(mapKeyCode(keyCode));
    }

    public final void keyRepeated(int keyCode) {
        this.scene.handleKey(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {}

    public final void pointerPressed(int x, int y) {
        this.scene.handlePointer(x, y);
    }

    // maps number keys onto the soft and direction key codes
    private static int mapKeyCode(int keyCode) {
        // Digit keys 2, 4, 6 and 8 (codes 50, 52, 54, 56) become -1, -3, -4 and -2. Keys 5 and *
        // (53, 42) and code -5 become -6, and # (35) becomes -7. Any other code passes through
        // unchanged.
        switch(keyCode) {
        case -7:
        case 35:
            keyCode = -7;
            break;
        case -6:
        case -5:
        case 42:
        case 53:
            keyCode = -6;
            break;
        case -4:
        case 54:
            keyCode = -4;
            break;
        case -3:
        case 52:
            keyCode = -3;
            break;
        case -2:
        case 56:
            keyCode = -2;
            break;
        case -1:
        case 50:
            keyCode = -1;
            break;
        default:
            break;
        }

        return keyCode;
    }

    public final void run() {
        Thread current = Thread.currentThread();

        try {
            while(current == this.gameThread) {
                // BaseScene.savedTime advances once per loop pass, before the tick runs.
                ++BaseScene.savedTime;
                long frameStart = System.currentTimeMillis();
                this.tick();
                long frameTime;
                // Frames are paced to 40 ms: a 15 ms tick waits the other 25 ms, while a tick of
                // 40 ms or more only yields. wait needs this object's monitor, hence the
                // synchronized block, and an interrupt ends the loop.
                if((frameTime = System.currentTimeMillis() - frameStart) < 40L) {
                    synchronized(this) {
                        this.wait(40L - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException ignored) {
        }

    }

    public final void loadEquipment() {
        Npc.active = new boolean[400];
        Npc.npcSpawnTable = new short[400];
        Npc.npcDirTable = new byte[400];

        // All 400 NPC slots start inactive with spawn entry -1. Direction entries keep their
        // default of 0.
        for(int index = 0; index < Npc.active.length; ++index) {
            Npc.active[index] = false;
            Npc.npcSpawnTable[index] = -1;
        }

        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/equipment.bin"));

        try {
            short count;
            // After a leading short count, each record holds four bytes, eight bonus shorts, five
            // bytes, two skipped bytes and a skipped short, then the price short. Each entry's id
            // is its position in the file.
            GameTables.itemDefs = new EntityHandler[count = stream.readShort()];

            for(int index = 0; index < count; ++index) {
                GameTables.itemDefs[index] = new EntityHandler();
                GameTables.itemDefs[index].id = (short)index;
                GameTables.itemDefs[index].type = stream.readByte();
                GameTables.itemDefs[index].icon = stream.readByte();
                GameTables.itemDefs[index].weaponKind = stream.readByte();
                GameTables.itemDefs[index].effect = stream.readByte();
                GameTables.itemDefs[index].hpBonus = stream.readShort();
                GameTables.itemDefs[index].mpBonus = stream.readShort();
                GameTables.itemDefs[index].attackBonus = stream.readShort();
                GameTables.itemDefs[index].defenseBonus = stream.readShort();
                GameTables.itemDefs[index].magicBonus = stream.readShort();
                GameTables.itemDefs[index].resistBonus = stream.readShort();
                GameTables.itemDefs[index].speedBonus = stream.readShort();
                GameTables.itemDefs[index].luckBonus = stream.readShort();
                GameTables.itemDefs[index].moveBonus = stream.readByte();
                GameTables.itemDefs[index].denyFirstJob = stream.readByte();
                GameTables.itemDefs[index].denySecondJob = stream.readByte();
                GameTables.itemDefs[index].denyThirdJob = stream.readByte();
                GameTables.itemDefs[index].denyFourthJob = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readShort();
                GameTables.itemDefs[index].price = stream.readShort();
            }

            stream.close();
            System.gc();
        } catch (Exception e) {
            // A read error stops filling, leaves later itemDefs entries null, and only prints the
            // trace.
            e.printStackTrace();
        }

    }

    public static void loadSkills() {
        new Skill().loadSkills();
    }
}
