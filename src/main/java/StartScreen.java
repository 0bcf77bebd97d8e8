/*
 * Runs the title flow: a splash logo, a sound-on/off prompt, an intro of three story panels, and
 * then a six-item main menu with sub-menus for save slots, sound, help and options. handleKey and
 * handlePointer dispatch on the shared static menuState, and draw renders whichever screen that
 * value selects. The byte field state is reused as the highlighted row of whichever menu is open,
 * and each sub-menu sets it back to its own main-menu row when it exits. Save slots are read from
 * a three-record RecordStore into the static slot arrays. Party members and help pages are parsed
 * from the bundled /general.bin and /help.bin resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class StartScreen extends BaseScene {

    /**
     * One entry per save slot: the big-endian int in record bytes 1 to 4, minus 1. It is set only
     * for slots whose record is longer than one byte.
     */
    public static int[] savedValues = new int[3];
    /**
     * The 18 start-screen images, indexed 0 to 17. The array is null until loadImages runs and
     * again after releaseResources.
     */
    public Image[] startImages = null;
    /**
     * Help pages, one array of lines per page. loadHelpText sizes them from its fixed table of
     * nine line counts.
     */
    public String[][] helpText;
    /**
     * The splash image shown in menuState 0. enterState sets it back to null once the splash ends.
     */
    public Image logo = null;
    /**
     * The highlighted row of the current menu. Main menu rows are 0 to 5, the sound and confirm
     * prompts use 0 and 1, and the help screen stores its page number here.
     */
    public byte state = 0;
    /**
     * A frame counter that drawHeader uses for its 40-frame reveal cycle of startImages[8].
     */
    public int headerTick = 0;
    /**
     * The first byte of each save record. A value of -1 marks an empty slot, and handleLoadSlot
     * loads a slot only when its value is above -1.
     */
    public static byte[] slotProgress = new byte[3];
    /**
     * The long stored after the progress byte in each non-empty save record.
     */
    public static long[] savedTimes = new long[3];
    /**
     * The byte stored after the long in each save record, or -1 for an empty slot.
     */
    public static byte[] slotLevels = new byte[3];
    /**
     * Holds one 53-byte general entry from readGeneralBlock until loadGeneral has parsed it, after
     * which it is set to null.
     */
    public byte[] recordBuffer;

    /**
     * menuState -1 matches no case in handleKey, draw or handlePointer, so the screen stays inert
     * until loadLogo or another caller sets a real state. The slot arrays are filled here so the
     * slot list has data from the start.
     */
    public StartScreen() {
        BaseScene.menuState = -1;
        items = new Vector();
        loadRecords();
        this.sceneKind = 1;
    }

    /**
     * Routes a key code to the handler for the current menuState. In state 10 any key returns to
     * the main menu, and in state 11 (the intro) keys are ignored.
     */
    @Override
    public final void handleKey(int key) {
        switch (menuState) {
            case 3:
                handleMainMenu(key);
                return;
            case 4:
                handleHelpMenu(key);
                return;
            case 5:
                handleSlotList(key);
                return;
            case 6:
                handleOptions(key);
                return;
            case 7:
                handleSoundMenu(key);
                return;
            case 9:
                handleConfirm(key);
                return;
            case 10:
                returnToMenu();
                return;
            case 11:
                return;
            case -16:
                handleLoadSlot(key);
                break;
        }
    }

    /**
     * Renders the screen for the current menuState. In state -16 the slot detail from
     * game.gameScreen is drawn with offsetY lowered by 30, and the offset is restored afterwards
     * so later frames are not shifted.
     */
    @Override
    public final void draw() {
        if (headerTick > Integer.MAX_VALUE) {
            headerTick = 0;
        }
        switch (menuState) {
            case -16:
                drawSaveScreen();
                offsetY -= 30;
                game.gameScreen.drawSaveSlot(selectedRow);
                offsetY += 30;
                break;
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                graphics.drawImage(logo, (GameTables.screenWidth - logo.getWidth()) / 2, (GameTables.screenHeight - logo.getHeight()) / 2, 0);
                // The logo stays up for 50 frames and then hands off to the title menu.
                if (++animTick == 50) {
                    animTick = 0;
                    game.startScreen.enterState((byte) 0);
                    game.sceneLoader.startTransition(this, game.startScreen);
                    return;
                }
                break;
            case 3:
                drawHeader();
                drawMenuItems(6, 5);
                return;
            case 4:
                drawHelp();
                return;
            case 5:
                drawSaveScreen();
                drawChapterList();
                drawSoftKeys(0, true);
                return;
            case 6:
                drawOptions();
                return;
            case 7:
                drawHeader();
                drawSelectArrows();
                return;
            case 9:
                drawTitleMenu();
                return;
            case 10:
                drawBlinkPrompt();
                return;
            case 11:
                drawIntro();
                return;
            case 99:
                drawHeader();
                // drawTransition gets the absolute tick, so the -13 start used when backing out of
                // a sub-menu draws the same as 13. animTick itself keeps its sign.
                this.drawTransition(Math.abs(animTick));
                return;
        }
    }

    /**
     * Stores the canvas and its graphics. The draw methods use graphics, so this must run before
     * the first draw.
     */
    public final void bindGame(GameCanvas game) {
        BaseScene.game = game;
        graphics = BaseScene.game.graphics;
    }

    /**
     * Must run before any draw state that reads startImages, which covers every state except 0 and
     * -16.
     */
    public final void loadImages() {
        // Loads only once. releaseResources() clears the array, so the next call reloads all 18
        // images, /startUI/0.h to /startUI/17.h.
        if (startImages == null) {
            startImages = new Image[18];
            for (int i = 0; i < startImages.length; ++i) {
                startImages[i] = BaseScene.loadImage(new StringBuffer().append("/startUI/").append(i).append(".h").toString(), 0L);
            }
        }
    }

    /**
     * Drops the canvas image cache, the shared scene images and every startImages entry, so the
     * next loadImages call reads the files again.
     */
    public final void releaseResources() {
        game.clearImageCache();
        BaseScene.releaseImages();
        if (startImages != null) {
            for (int i = 0; i < startImages.length; ++i) {
                startImages[i] = null;
            }
            startImages = null;
        }
    }

    /**
     * Ends the splash: it empties items, drops the logo, restarts animTick and switches to state
     * 9, the sound prompt drawn by drawTitleMenu. newState becomes the prompt's highlighted row.
     */
    private void enterState(byte newState) {
        items.removeAllElements();
        logo = null;
        animTick = 0;
        state = newState;
        menuState = 9;
    }

    /**
     * Starts the splash in menuState 0. draw shows the logo there for 50 frames and then calls
     * enterState.
     */
    public final void loadLogo() {
        try {
            logo = Image.createImage("/logo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        animTick = 0;
        menuState = 0;
    }

    /**
     * The two key codes -5 and -6 both confirm the highlighted row. Codes -3 and -4 move the
     * highlight through rows 0 to 5, wrapping at both ends. Rows 1, 3 and 4 open their screens
     * through the 99 transition with animTick 8 and entering true. returnState names the state
     * that follows the transition: 5 for the slot list, 4 for help and 6 for options.
     */
    private void handleMainMenu(int key) {
        switch (key) {
            case -6:
            case -5: {
                animTick = 0;
                entering = true;
                switch (state) {
                    // New game: sound stops, the bag, the party and the camera are reset, progress
                    // and chapter go to 0, and map 22 is loaded before the transition to the game
                    // screen.
                    case 0: {
                        stopAllSounds();
                        selectedRow = 0;
                        GameScreen.m_bagItems = null;
                        GameScreen.m_party = null;
                        GameScreen.camera = new Camera();
                        progress = 0;
                        BaseScene.chapter = 0;
                        GameScreen.m_curSceneID = 22;
                        game.gameScreen.handleMapLoad((short) 22);
                        // The spawn row in spawnPoints must be the same index as m_curStageID and
                        // m_mapID, which is 2 here.
                        game.gameScreen.m_curStageID = 2;
                        game.gameScreen.m_mapID = 2;
                        game.gameScreen.m_markerX = GameTables.spawnPoints[2][0];
                        game.gameScreen.m_markerY = GameTables.spawnPoints[2][1];
                        game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) 1);
                        break;
                    }
                    // The records are read again so the slot list reflects any save made since the
                    // constructor ran. The slot cursor and highlight animation also start from row
                    // 0.
                    case 1: {
                        StartScreen.loadRecords();
                        animTick = 8;
                        state = 0;
                        BaseScene.returnState = 5;
                        menuState = 99;
                        selectedRow = 0;
                        activeRow = 0;
                        highlightFrame = 0;
                        break;
                    }
                    // The sound menu opens directly, with no 99 transition, and its highlight
                    // starts on row 0.
                    case 2: {
                        animTick = 8;
                        state = 0;
                        menuState = 7;
                        break;
                    }
                    case 3: {
                        animTick = 8;
                        state = 0;
                        BaseScene.returnState = 4;
                        menuState = 99;
                        break;
                    }
                    // Unlike rows 1 to 3, this row leaves state at 4, so the main menu highlight
                    // is still on options when that screen closes.
                    case 4: {
                        animTick = 8;
                        BaseScene.returnState = 6;
                        menuState = 99;
                        break;
                    }
                    // Only sets the canvas flag; the exit itself happens elsewhere. No break is
                    // needed because this is the last case.
                    case 5: {
                        game.exitRequested = true;
                    }
                }
                return;
            }
            // Example: state 5 plus one is 6, which fails the < 6 test, so state wraps back to 0.
            case -4: {
                if (++state < 6) break;
                state = 0;
                return;
            }
            // Example: state 0 minus one is -1, so state becomes 5. Otherwise the break leaves the
            // decremented value.
            case -3: {
                if (--state >= 0) break;
                state = 5;
            }
        }
    }

    /**
     * Key -7 goes back to the main menu through the 99 transition with a negative animTick and row
     * 1 highlighted. Confirm opens the detail view of the selected slot in state -16.
     */
    private void handleSlotList(int key) {
        switch (key) {
            case -7: {
                state = 1;
                animTick = -13;
                entering = false;
                BaseScene.returnState = 3;
                setMenuState((byte) 99);
                return;
            }
            case -6:
            case -5: {
                animTick = 0;
                setMenuState((byte) -16);
                return;
            }
            // Steps down through the three slots and wraps from 2 to 0.
            case -2: {
                ++BaseScene.selectedRow;
                BaseScene.selectedRow %= 3;
                return;
            }
            // Adding 2 modulo 3 steps up without a negative intermediate value. Example: row 0
            // gives (0 + 2) % 3 = 2.
            case -1: {
                BaseScene.selectedRow += 2;
                BaseScene.selectedRow %= 3;
            }
        }
    }

    /**
     * Row 0 turns sound on and row 1 turns it off. Key -7 leaves without a change. Every exit
     * returns to main menu state 3 with row 2, the sound row, highlighted.
     */
    private void handleSoundMenu(int key) {
        switch (key) {
            case -7: {
                state = 2;
                menuState = 3;
                return;
            }
            case -6:
            case -5: {
                // playSound(0) runs only when sound was off, so confirming "on" while it is
                // already on does not restart the sound.
                if (state == 0) {
                    if (!soundEnabled) {
                        soundEnabled = true;
                        playSound(0);
                    }
                } else {
                    soundEnabled = false;
                    BaseScene.stopAllSounds();
                }
                state = 2;
                menuState = 3;
                return;
            }
            // Both keys flip between rows 0 and 1. Example: state 1 becomes 2 % 2 = 0.
            case -4:
            case -3: {
                ++state;
                state = (byte) (state % 2);
            }
        }
    }

    /**
     * Any of the three confirm or back keys leaves help and returns to the main menu through the
     * reverse transition with row 3 highlighted. Codes -3 and -4 page backward and forward.
     */
    private void handleHelpMenu(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5: {
                state = 3;
                animTick = -13;
                entering = false;
                BaseScene.returnState = 3;
                setMenuState((byte) 99);
                return;
            }
            // Paging stops at page 8 and page 0 instead of wrapping. With the nine pages from
            // loadHelpText the modulo never changes the result: for example, page 7 becomes (7 +
            // 1) % 9 = 8.
            case -4: {
                if (state >= 8) return;
                state = (byte) ((state + 1) % helpText.length);
                return;
            }
            case -3: {
                if (state <= 0) return;
                state = (byte) ((state + helpText.length - 1) % helpText.length);
            }
        }
    }

    /**
     * The options screen only displays; any of the three keys returns to the main menu through the
     * reverse transition with row 4 highlighted.
     */
    private void handleOptions(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5: {
                state = 4;
                animTick = -13;
                entering = false;
                BaseScene.returnState = 3;
                setMenuState((byte) 99);
            }
        }
    }

    /**
     * Answers the sound prompt in state 9. Key -6 sets sound from the highlighted row (0 is on, 1
     * is off) and starts the intro in state 11 from tick 0. Key -7 turns sound off and skips the
     * intro, going to the blinking prompt in state 10.
     */
    private void handleConfirm(int key) {
        switch (key) {
            case -7: {
                soundEnabled = false;
                stopAllSounds();
                state = 1;
                menuState = 10;
                return;
            }
            case -6: {
                if (state == 0) {
                    soundEnabled = true;
                    playSound(0);
                    state = 1;
                    menuState = 11;
                } else {
                    soundEnabled = false;
                    stopAllSounds();
                    state = 1;
                    menuState = 11;
                }
                animTick = 0;
                return;
            }
            // Both keys toggle between rows 0 and 1, so the prompt only ever has two choices.
            case -2:
            case -1: {
                state = (byte) ((state + 1) % 2);
            }
        }
    }

    /**
     * Used by state 10: any key leaves the blinking prompt for the main menu and restarts
     * animTick.
     */
    private static void returnToMenu() {
        menuState = 3;
        animTick = 0;
    }

    /**
     * Detail view of one save slot in state -16. Key -7 returns to the slot list with the cursor
     * and highlight animation reset. Key -6 loads the slot if it holds a save.
     */
    private void handleLoadSlot(int key) {
        switch (key) {
            case -7: {
                selectedRow = 0;
                animTick = 0;
                activeRow = 0;
                highlightFrame = 0;
                setMenuState((byte) 5);
                break;
            }
            case -6: {
                StartScreen.loadRecords();
                // The records are reread just before this test. An empty slot (-1) makes the key
                // do nothing, and the detail view stays open.
                if (slotProgress[selectedRow] > -1) {
                    loadGame(selectedRow);
                    activeRow = 0;
                    selectedRow = 0;
                    // A save taken with m_storySubState 1 resumes in the battle scene with
                    // transition mode 3. Any other save resumes on the game screen with mode -49.
                    if (GameScreen.m_storySubState == 1) {
                        game.sceneLoader.startTransitionByMode(this, game.battleScene, (byte) 3);
                        // musicIndex is also passed to playSound below, so it selects the sound
                        // that plays with the transition.
                        musicIndex = 6;
                    } else {
                        game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) -49);
                        musicIndex = 1;
                    }
                    playSound(musicIndex);
                }
                return;
            }
        }
    }

    /**
     * Resets all three slots to empty (-1) and then reads records 1 to 3 of the store. Record 4 is
     * read but its contents are not used here. If the store has no records it is created with
     * three empty one-byte slots plus a fourth record holding the int 1, and the method returns
     * with every slot left at -1. Any exception while opening the store also returns with the
     * slots left empty.
     */
    private static void loadRecords() {
        for (int i = 0; i < slotProgress.length; ++i) {
            StartScreen.slotProgress[i] = -1;
            StartScreen.slotLevels[i] = -1;
        }
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
            if (store.getNumRecords() == 0) {
                // first run: three empty save slots plus one extra record
                for (int i = 0; i < 3; ++i) {
                    data = new byte[1];
                    data[0] = -1;
                    store.addRecord(data, 0, data.length);
                }
                ByteArrayOutputStream ba1 = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(ba1);
                // DataOutputStream writes the int big-endian, so the fourth record is the four
                // bytes 0, 0, 0, 1.
                dos.writeInt(1);
                data = ba1.toByteArray();
                ba1.close();
                dos.close();
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            return;
        }
        // Record ids start at 1 in a RecordStore, so slot i is record i + 1.
        try {
            for (int i = 0; i < 3; ++i) {
                data = store.getRecord(i + 1);
                StartScreen.slotProgress[i] = data[0];
                // A save record is one progress byte, then an 8-byte long, then a level byte, 10
                // bytes in all. An empty slot is a single byte, and for it only slotProgress is
                // set.
                if (data.length != 1) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    dis.skipBytes(1);
                    StartScreen.savedTimes[i] = dis.readLong();
                    StartScreen.slotLevels[i] = dis.readByte();
                    dis.close();
                }
                if (data.length != 1) {
                    // Reads the same bytes 1 to 4 that readLong took as the upper half of
                    // savedTimes. Example: bytes 0, 0, 0, 5 give 5 - 1 = 4.
                    StartScreen.savedValues[i] = ((data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF) - 1;
                }
            }
            data = null;
            data = store.getRecord(4);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the sound menu: two arrows from startImages[11] that drift by frameCount / 3 % 5 (0 to
     * 4 pixels), and two choices cut from the four quarter-height frames of startImages[12].
     */
    private void drawSelectArrows() {
        graphics.setClip(36 * BaseScene.scale - game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale, startImages[11].getWidth() / 2 + offsetY, startImages[11].getHeight());
        graphics.drawImage(startImages[11], 36 * BaseScene.scale - game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale + offsetY, 0);
        graphics.setClip(GameTables.screenWidth - 46 * BaseScene.scale + game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale, startImages[11].getWidth() / 2 + offsetY, startImages[11].getHeight());
        graphics.drawImage(startImages[11], GameTables.screenWidth - 46 * BaseScene.scale - startImages[11].getWidth() / 2 + game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale + offsetY, 0);
        for (int i = 0; i < 2; ++i) {
            // c is 0 for the highlighted choice and 1 otherwise. A distance of 0 gives 0 / -1 = 0,
            // and a distance of 1 gives 10 / 9 = 1. The left choice then shows frame 2c (0 or 2)
            // and the right choice shows frame 1 + 2c (1 or 3).
            int c = Math.abs(i - state) * 10 / (10 * Math.abs(i - state) - 1);
            if (i == 0) {
                graphics.setClip((GameTables.screenWidth - 28 * BaseScene.scale) / 2 - startImages[12].getWidth(), GameTables.screenHeight - 65 * BaseScene.scale + offsetY, startImages[12].getWidth(), startImages[12].getHeight() / 4);
                graphics.drawImage(startImages[12], (GameTables.screenWidth - 28 * BaseScene.scale) / 2 - startImages[12].getWidth(), GameTables.screenHeight - 65 * BaseScene.scale - startImages[12].getHeight() * (c * 2) / 4 + offsetY, 0);
                continue;
            }
            graphics.setClip((GameTables.screenWidth + 28 * BaseScene.scale) / 2, GameTables.screenHeight - 65 * BaseScene.scale + offsetY, startImages[12].getWidth(), startImages[12].getHeight() / 4);
            graphics.drawImage(startImages[12], (GameTables.screenWidth + 28 * BaseScene.scale) / 2, GameTables.screenHeight - 65 * BaseScene.scale - startImages[12].getHeight() * (1 + c * 2) / 4 + offsetY, 0);
        }
    }

    /**
     * Draws the sound prompt of state 9 over loading screen 1. The two choices come from
     * startImages[13] with the same frame selection as drawSelectArrows. Two half-height strips of
     * startImages[14] above and below bob by frameCount / 3 % 3 pixels.
     */
    private void drawTitleMenu() {
        SceneLoader.drawLoadingScreen(1);
        for (int i = 0; i < 2; ++i) {
            int c = Math.abs(i - state) * 10 / (10 * Math.abs(i - state) - 1);
            if (i == 0) {
                graphics.setClip((GameTables.screenWidth - startImages[13].getWidth()) / 2, (GameTables.screenHeight - BaseScene.uiImages[1].getHeight() - startImages[14].getHeight() - startImages[13].getHeight() / 2) / 2 + offsetY, startImages[13].getWidth() + 4, startImages[13].getHeight() / 4);
                graphics.drawImage(startImages[13], GameTables.screenWidth / 2, (GameTables.screenHeight - BaseScene.uiImages[1].getHeight() - startImages[14].getHeight() - startImages[13].getHeight() / 2) / 2 - startImages[13].getHeight() * (c * 2) / 4 + offsetY, 17);
                continue;
            }
            graphics.setClip((GameTables.screenWidth - startImages[13].getWidth()) / 2, (GameTables.screenHeight + startImages[14].getHeight() + BaseScene.uiImages[1].getHeight()) / 2 + offsetY, startImages[13].getWidth() + 4, startImages[13].getHeight() / 4);
            graphics.drawImage(startImages[13], GameTables.screenWidth / 2, (GameTables.screenHeight + startImages[14].getHeight() + BaseScene.uiImages[1].getHeight()) / 2 - startImages[13].getHeight() * (1 + c * 2) / 4 + offsetY, 17);
        }
        // The upper strip shows the top half of startImages[14] and moves up as the bob value
        // grows. The lower strip shows the bottom half and moves down, so the two move apart.
        graphics.setClip((GameTables.screenWidth - startImages[14].getWidth()) / 2, (GameTables.screenHeight - BaseScene.uiImages[1].getHeight()) / 2 - startImages[13].getHeight() / 4 - startImages[14].getHeight() / 2 * 3 + offsetY - game.frameCount / 3 % 3, startImages[14].getWidth(), startImages[14].getHeight() / 2);
        graphics.drawImage(startImages[14], GameTables.screenWidth / 2, (GameTables.screenHeight - BaseScene.uiImages[1].getHeight()) / 2 - startImages[13].getHeight() / 4 - startImages[14].getHeight() / 2 * 3 + offsetY - game.frameCount / 3 % 3, 17);
        graphics.setClip((GameTables.screenWidth - startImages[14].getWidth()) / 2, (GameTables.screenHeight + BaseScene.uiImages[1].getHeight()) / 2 + startImages[13].getHeight() / 4 + startImages[14].getHeight() + offsetY + game.frameCount / 3 % 3, startImages[14].getWidth(), startImages[14].getHeight() / 2);
        graphics.drawImage(startImages[14], GameTables.screenWidth / 2, (GameTables.screenHeight + BaseScene.uiImages[1].getHeight()) / 2 + startImages[13].getHeight() / 4 + startImages[14].getHeight() / 2 + offsetY + game.frameCount / 3 % 3, 17);
    }

    /**
     * Advances and draws one frame of the intro. Ticks 0 to 18 show loading screens and
     * startImages[15] sliding away, and ticks 19 to 23 show loading screen -2. Ticks 24 to 683
     * show the three story panels. Ticks 684 to 693 slide the bars out, and tick 693 switches to
     * the main menu with transition mode 3.
     */
    private void drawIntro() {
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        // During the closing ten ticks offsetY steps by a twentieth of the bar image height.
        // Example: with a height of 200 the step is 10, so tick 690 gives offsetY = -60.
        // drawStoryPanel then pulls the bars off the screen.
        if (animTick >= 684 && animTick < 694) {
            offsetY = (short) (-(BaseScene.uiImages[0].getHeight() / 20 * ((animTick - 684) % 10)));
            drawStoryPanel(animTick, 0);
            if (animTick == 693) {
                offsetX = 0;
                offsetY = 0;
                menuState = 3;
                animTick = 0;
                game.sceneLoader.startTransitionByMode(this, game.startScreen, (byte) 3);
                return;
            }
        }
        if (animTick <= 18) {
            // animTick / 12 is 0 for ticks 0 to 11 and 1 for ticks 12 to 18. That selects loading
            // screen 1 or 2 and lets offsetX move the image only from tick 12 on.
            SceneLoader.drawLoadingScreen(1 + animTick / 12);
            graphics.setClip((GameTables.screenWidth - startImages[15].getWidth()) / 2 + animTick / 12 * offsetX, (GameTables.screenHeight - startImages[15].getHeight()) / 2, startImages[15].getWidth(), startImages[15].getHeight());
            graphics.drawImage(startImages[15], GameTables.screenWidth / 2 + animTick / 12 * offsetX, GameTables.screenHeight / 2, 3);
        } else if (animTick <= 23) {
            // For ticks 19 to 23, animTick / 18 is 1, so this always draws loading screen -2.
            SceneLoader.drawLoadingScreen(-1 - animTick / 18);
        }
        // Over six ticks offsetX grows to about the full horizontal margin around startImages[15],
        // sliding it off to the side.
        if (animTick > 12 && animTick <= 18) {
            offsetX += (GameTables.screenWidth - startImages[15].getWidth()) / 6;
            offsetY += (GameTables.screenHeight - BaseScene.uiImages[0].getHeight()) / 12;
        }
        if (animTick >= 14 && animTick <= 18) {
            BaseScene.drawTiles((GameTables.screenWidth - BaseScene.uiImages[1].getWidth()) / 2, (GameTables.screenHeight - BaseScene.uiImages[1].getHeight()) / 2, BaseScene.uiImages[1].getWidth(), BaseScene.uiImages[1].getHeight(), 6);
        } else if (animTick > 693) {
            // Only past the exit at tick 693, so the logo, the story panels and the exit all play.
            offsetX = 0;
            offsetY = 0;
            menuState = 3;
            animTick = 0;
        }
        // Each story panel takes 220 ticks (24 to 243, 244 to 463 and 464 to 683). That matches
        // the time ranges that drawStoryPanel expects.
        if (animTick > 23 && animTick < 244) {
            offsetX = 0;
            offsetY = 0;
            drawStoryPanel(animTick - 24, 0);
        } else if (animTick >= 244 && animTick < 464) {
            drawStoryPanel(animTick - 244, 1);
        } else if (animTick >= 464 && animTick < 684) {
            drawStoryPanel(animTick - 464, 2);
        }
        animTick++;
    }

    /**
     * time counts from 0 within one 220-tick panel. Ticks 0 to 17 fade in through tile levels 6, 7
     * and 8 (6 + time / 6). Ticks 18 to 211 show the panel with its caption. Ticks 212 to 216 fade
     * through levels 7 and 6. Ticks 217 to 219 are plain black. The bars are drawn last so they
     * stay on top.
     */
    private void drawStoryPanel(int time, int imgId) {
        if (time < 18) {
            drawFrame(imgId, -1);
            BaseScene.drawTiles(0, 0, GameTables.screenWidth, GameTables.screenHeight, 6 + time / 6);
        } else if (time >= 18 && time <= 211) {
            drawFrame(imgId, 1);
        } else if (time > 211 && time < 217) {
            drawFrame(imgId, -1);
            // Example: time 212 gives 7 - 1 / 3 = 7, and time 214 gives 7 - 3 / 3 = 6.
            BaseScene.drawTiles(0, 0, GameTables.screenWidth, GameTables.screenHeight, 7 - (time - 211) / 3);
        } else {
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        }
        // The top half of uiImages[0] is drawn at -offsetY, and the bottom half is drawn offsetY
        // away from the screen bottom. The negative offsets set in drawIntro therefore move both
        // bars off the screen.
        graphics.setClip(0, -offsetY, BaseScene.uiImages[0].getWidth(), BaseScene.uiImages[0].getHeight() / 2);
        graphics.drawImage(BaseScene.uiImages[0], 0, -offsetY, 0);
        graphics.setClip(0, GameTables.screenHeight - BaseScene.uiImages[0].getHeight() / 2 + offsetY, BaseScene.uiImages[0].getWidth(), BaseScene.uiImages[0].getHeight() / 2);
        graphics.drawImage(BaseScene.uiImages[0], 0, GameTables.screenHeight - BaseScene.uiImages[0].getHeight() + offsetY, 0);
    }

    /**
     * Draws the bars, then story image imgId (0, 1 or 2) lowered by half its own height. A
     * negative frameDir is used during the fades and leaves out the centred caption string.
     */
    private void drawFrame(int imgId, int frameDir) {
        graphics.setClip(0, offsetY, BaseScene.uiImages[0].getWidth(), BaseScene.uiImages[0].getHeight() / 2);
        graphics.drawImage(BaseScene.uiImages[0], 0, offsetY, 0);
        graphics.setClip(0, GameTables.screenHeight - BaseScene.uiImages[0].getHeight() / 2 - offsetY, BaseScene.uiImages[0].getWidth(), BaseScene.uiImages[0].getHeight() / 2);
        graphics.drawImage(BaseScene.uiImages[0], 0, GameTables.screenHeight - offsetY - BaseScene.uiImages[0].getHeight(), 0);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(startImages[imgId], 0, startImages[imgId].getHeight() / 2, 0);
        if (frameDir >= 0) {
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.drawString("游戏描述文字", GameTables.screenWidth / 2, GameTables.screenHeight / 2, 17);
        }
    }

    /**
     * Blinks the two halves of startImages[4] over a 60-tick cycle. Cycle ticks 10 to 19 show the
     * top half, ticks 40 to 49 show the bottom half at the same spot, and all other ticks show
     * nothing. Example: tick 45 gives (15 % 30) / 10 = 1 and 45 >= 30, so the bottom half is
     * drawn.
     */
    private void drawBlinkPrompt() {
        drawHeader();
        if (animTick % 30 / 10 == 1 && animTick % 60 < 30) {
            graphics.setClip((GameTables.screenWidth - startImages[4].getWidth()) / 2, GameTables.screenHeight - 65 * BaseScene.scale, GameTables.screenWidth, startImages[4].getHeight() / 2);
            graphics.drawImage(startImages[4], GameTables.screenWidth / 2, GameTables.screenHeight - 65 * BaseScene.scale, 17);
        } else if ((animTick - 30) % 30 / 10 == 1 && animTick % 60 >= 30) {
            graphics.setClip((GameTables.screenWidth - startImages[4].getWidth()) / 2, GameTables.screenHeight - 65 * BaseScene.scale, GameTables.screenWidth, startImages[4].getHeight() / 2);
            graphics.drawImage(startImages[4], GameTables.screenWidth / 2, GameTables.screenHeight - 65 * BaseScene.scale - startImages[4].getHeight() / 2, 17);
        }
        animTick++;
    }

    /**
     * Draws the background (startImages[3] with startImages[17] below it) and reveals
     * startImages[8] over 40 ticks. On cycle ticks 0 to 19 a clip grows upward from the image
     * bottom, reaching the full height at 19 (h * 19 / 19). On ticks 20 to 39 a clip grows
     * downward from the image top.
     */
    private void drawHeader() {
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(startImages[3], 0, 0, 0);
        graphics.drawImage(startImages[17], 0, startImages[3].getHeight(), 0);
        if (headerTick % 40 < 20) {
            graphics.setClip((GameTables.screenWidth - startImages[8].getWidth()) / 2, GameTables.screenHeight - startImages[8].getHeight() * (headerTick % 40) / 19 - 29 * BaseScene.scale, startImages[8].getWidth(), startImages[8].getHeight() * (headerTick % 40) / 19);
            graphics.drawImage(startImages[8], GameTables.screenWidth / 2, GameTables.screenHeight - startImages[8].getHeight() - 29 * BaseScene.scale, 17);
        } else if (headerTick % 40 >= 20 && headerTick % 40 < 40) {
            graphics.setClip((GameTables.screenWidth - startImages[8].getWidth()) / 2, GameTables.screenHeight - startImages[8].getHeight() - 29 * BaseScene.scale, startImages[8].getWidth(), startImages[8].getHeight() * (headerTick % 40 - 20) / 19);
            graphics.drawImage(startImages[8], GameTables.screenWidth / 2, GameTables.screenHeight - startImages[8].getHeight() - 29 * BaseScene.scale, 17);
        }
        headerTick++;
    }

    /**
     * Draws the frame shared by the slot list and the slot detail: a shadow, tiles, a title panel
     * and a body panel. It also draws a title strip and a row from uiImages[42], taken as one
     * nineteenth of its height, and an animated frame from the six-frame strip uiImages[17].
     */
    private void drawSaveScreen() {
        drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
        BaseScene.drawTiles(9 * BaseScene.scale, 3 * BaseScene.scale, GameTables.screenWidth - 18 * BaseScene.scale, GameTables.screenHeight - 6 * BaseScene.scale, 8);
        BaseScene.drawPanel((GameTables.screenWidth - 60 * BaseScene.scale) / 2 - BaseScene.uiImages[7].getWidth(), 8, 50, 16, 0, null);
        int[] dividers = new int[1];
        dividers[0] = 30;
        // This +110 must be undone right after drawPanel. The -30 and +30 further down form a
        // pair in the same way.
        offsetY += 110;
        BaseScene.drawPanel(11 * BaseScene.scale, 30, 196, 273, 3, dividers);
        offsetY -= 110;
        // Only the first nineteenth of uiImages[42] is visible, and it is drawn 77 scaled pixels
        // above the top so that a row of the image lines up with the clip.
        graphics.setClip((GameTables.screenWidth - BaseScene.uiImages[42].getWidth()) / 2, 14 * BaseScene.scale, BaseScene.uiImages[42].getWidth(), BaseScene.uiImages[42].getHeight() / 19);
        graphics.drawImage(BaseScene.uiImages[42], GameTables.screenWidth / 2, -77 * BaseScene.scale, 17);
        offsetY -= 30;
        graphics.setClip(79 * BaseScene.scale + offsetX, 76 * BaseScene.scale + offsetY, BaseScene.uiImages[42].getWidth(), BaseScene.uiImages[42].getHeight() / 19);
        graphics.drawImage(BaseScene.uiImages[42], 39 * BaseScene.scale + offsetX, -41 * BaseScene.scale + offsetY, 0);
        graphics.setClip(118 * BaseScene.scale + offsetX, 75 * BaseScene.scale + offsetY, BaseScene.uiImages[17].getWidth() / 6, BaseScene.uiImages[17].getHeight());
        // c is 0 only when selectedRow is 1. In that case the six-frame strip shows frame
        // highlightFrame + 2. For any other row it stays on frame 2.
        int c = Math.abs(1 - selectedRow) * 10 / (10 * Math.abs(1 - selectedRow) - 1);
        graphics.drawImage(BaseScene.uiImages[17], 118 * BaseScene.scale + offsetX - (highlightFrame * (1 - c) + 2) * BaseScene.uiImages[17].getWidth() / 6, 75 * BaseScene.scale + offsetY, 0);
        offsetY += 30;
    }

    /**
     * Draws the page number state + 1 between two bobbing arrows. It then draws the first line of
     * help page state at a height that follows offsetY and the remaining lines below it, each
     * spaced by one CJK character width plus 2 scaled pixels.
     */
    private void drawHelp() {
        drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
        BaseScene.drawTiles(9 * BaseScene.scale, 3 * BaseScene.scale, GameTables.screenWidth - 18 * BaseScene.scale, GameTables.screenHeight - 6 * BaseScene.scale, 8);
        BaseScene.drawPanel((GameTables.screenWidth - 60 * BaseScene.scale) / 2 - BaseScene.uiImages[7].getWidth(), 8, 50, 16, 0, null);
        graphics.setClip((GameTables.screenWidth - startImages[16].getWidth()) / 2, 14 * BaseScene.scale, startImages[16].getWidth(), startImages[16].getHeight() / 2);
        graphics.drawImage(startImages[16], GameTables.screenWidth / 2, 14 * BaseScene.scale, 17);
        int[] dividers = new int[1];
        dividers[0] = 30 * BaseScene.scale;
        offsetY += 110;
        BaseScene.drawPanel(11 * BaseScene.scale, 30, GameTables.screenWidth - 44 * BaseScene.scale, GameTables.screenHeight - 47, 3, dividers);
        offsetY -= 110;
        graphics.setClip(GameTables.screenWidth / 2 - 30 * BaseScene.scale + offsetX - game.frameCount / 3 % 2, 46 * BaseScene.scale + offsetY, BaseScene.uiImages[15].getWidth(), BaseScene.uiImages[15].getHeight());
        graphics.drawImage(BaseScene.uiImages[15], GameTables.screenWidth / 2 - 30 * BaseScene.scale + offsetX - game.frameCount / 3 % 2, 46 * BaseScene.scale + offsetY, 0);
        graphics.setClip(GameTables.screenWidth / 2 + 25 * BaseScene.scale + offsetX + game.frameCount / 3 % 2, 46 * BaseScene.scale + offsetY, BaseScene.uiImages[16].getWidth(), BaseScene.uiImages[16].getHeight());
        graphics.drawImage(BaseScene.uiImages[16], GameTables.screenWidth / 2 + 25 * BaseScene.scale + offsetX + game.frameCount / 3 % 2, 46 * BaseScene.scale + offsetY, 0);
        BaseScene.drawNumberLeftAligned(state + 1, GameTables.screenWidth / 2 - 4 * BaseScene.scale, 48 * BaseScene.scale + offsetY, 0, BaseScene.uiImages[25], graphics);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setFont(GameTables.smallFont);
        BaseScene.drawOutlinedString(helpText[state][0], 3088468, 16777215, GameTables.screenWidth / 2, 100 * BaseScene.scale + offsetY, 17, graphics);
        for (int i = 1; i < helpText[state].length; ++i) {
            BaseScene.drawOutlinedString(helpText[state][i], 3088468, 16777215, GameTables.screenWidth / 2, 110 * BaseScene.scale + i * (GameTables.cjkCharWidth + 2 * BaseScene.scale), 17, graphics);
        }
    }

    /**
     * Draws the options screen: the same frame as help, with a title from startImages[16] shifted
     * up half its height and startImages[10] centred in the panel.
     */
    private void drawOptions() {
        drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
        BaseScene.drawTiles(9 * BaseScene.scale, 3 * BaseScene.scale, GameTables.screenWidth - 18 * BaseScene.scale, GameTables.screenHeight - 6 * BaseScene.scale, 8);
        BaseScene.drawPanel((GameTables.screenWidth - 60 * BaseScene.scale) / 2 - BaseScene.uiImages[7].getWidth(), 8, 50, 16, 0, null);
        graphics.setClip((GameTables.screenWidth - startImages[16].getWidth()) / 2, 14 * BaseScene.scale, startImages[16].getWidth(), startImages[16].getHeight() / 2);
        graphics.drawImage(startImages[16], GameTables.screenWidth / 2, 14 * BaseScene.scale - startImages[16].getHeight() / 2, 17);
        offsetY += 110;
        BaseScene.drawPanel(11 * BaseScene.scale, 30, GameTables.screenWidth - 44 * BaseScene.scale, GameTables.screenHeight - 47, 3, null);
        offsetY -= 110;
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(startImages[10], GameTables.screenWidth / 2, GameTables.screenHeight / 2, 3);
    }

    /**
     * Draws the sliding arrows and frame `state` of image imgId, which is split vertically into
     * `frames` equal rows. Example: for draw's call with (6, 5), a 120-pixel-high startImages[5]
     * gives 20-pixel rows, and state 3 shifts the image up by 60.
     */
    private void drawMenuItems(int frames, int imgId) {
        graphics.setClip(36 * BaseScene.scale - game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale, startImages[11].getWidth() / 2 + offsetY, startImages[11].getHeight());
        graphics.drawImage(startImages[11], 36 * BaseScene.scale - game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale + offsetY, 0);
        graphics.setClip(GameTables.screenWidth - 46 * BaseScene.scale + game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale, startImages[11].getWidth() / 2 + offsetY, startImages[11].getHeight());
        graphics.drawImage(startImages[11], GameTables.screenWidth - 46 * BaseScene.scale - startImages[11].getWidth() / 2 + game.frameCount / 3 % 5 + offsetX, GameTables.screenHeight - 66 * BaseScene.scale + offsetY, 0);
        graphics.setClip((GameTables.screenWidth - startImages[imgId].getWidth()) / 2, GameTables.screenHeight - 65 * BaseScene.scale + offsetY, GameTables.screenWidth, startImages[imgId].getHeight() / frames);
        graphics.drawImage(startImages[imgId], GameTables.screenWidth / 2, GameTables.screenHeight - 65 * BaseScene.scale - startImages[imgId].getHeight() / frames * state + offsetY, 17);
    }

    /**
     * Adds the party member numbered num to m_party, creating the Vector on first use, and then
     * applies the bonuses of its five equipped items. If an IOException stops the parse the member
     * is not added.
     */
    public final void loadGeneral(int num) {
        // Fills recordBuffer with this entry's 53 bytes. The reads below consume exactly 53 bytes:
        // 11 single bytes, 2 shorts, 1 int, 6 shorts, 12 bytes (moveRange, five skill id and
        // level pairs, skillCount) and 5 equip shorts (11 + 4 + 4 + 12 + 12 + 10 = 53). Any field
        // added or removed must keep this total in step with the record size in readGeneralBlock.
        readGeneralBlock(num);

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordBuffer));
        if (GameScreen.m_party == null) {
            GameScreen.m_party = new Vector();
        }

        PlayerStats pdb = new PlayerStats();

        try {
            pdb.id = (byte) num;
            pdb.nameId = dis.readByte();
            pdb.job = dis.readByte();
            pdb.headId = dis.readByte();
            pdb.spriteIndex = dis.readByte();
            pdb.spriteFile = dis.readByte();
            pdb.weaponKind = dis.readByte();
            pdb.accessoryEffect = dis.readByte();
            pdb.weaponType = dis.readByte();
            pdb.armorType = dis.readByte();
            pdb.helmetType = dis.readByte();
            pdb.level = dis.readByte();
            pdb.maxHp = dis.readShort();
            pdb.maxMp = dis.readShort();
            pdb.exp = dis.readInt();
            pdb.attack = dis.readShort();
            pdb.defense = dis.readShort();
            pdb.magic = dis.readShort();
            pdb.resist = dis.readShort();
            pdb.speed = dis.readShort();
            pdb.luck = dis.readShort();
            pdb.moveRange = dis.readByte();
            pdb.skill1Id = dis.readByte();
            pdb.skill1Level = dis.readByte();
            pdb.skill2Id = dis.readByte();
            pdb.skill2Level = dis.readByte();
            pdb.skill3Id = dis.readByte();
            pdb.skill3Level = dis.readByte();
            pdb.skill4Id = dis.readByte();
            pdb.skill4Level = dis.readByte();
            pdb.skill5Id = dis.readByte();
            pdb.skill5Level = dis.readByte();
            pdb.skillCount = dis.readByte();
            pdb.weapon = dis.readShort();
            pdb.armor = dis.readShort();
            pdb.helmet = dis.readShort();
            pdb.boots = dis.readShort();
            pdb.accessory = dis.readShort();
            // The member is added before applyBonus runs, so the stored object already carries the
            // equipment bonuses when this method returns.
            GameScreen.m_party.addElement(pdb);
            applyBonus(pdb, pdb.weapon);
            applyBonus(pdb, pdb.armor);
            applyBonus(pdb, pdb.helmet);
            applyBonus(pdb, pdb.boots);
            applyBonus(pdb, pdb.accessory);
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recordBuffer = null;
    }

    /**
     * A negative id marks an empty equipment slot and changes nothing. Only positive bonuses are
     * added, so zero or negative itemDefs values never lower a stat.
     */
    private static void applyBonus(PlayerStats pdb, int id) {
        if (id < 0) {
            return;
        }
        // Ids 0 to 59 replace weaponKind and then also get the flat bonuses below. Ids 96 to 145
        // replace accessoryEffect and return without any flat bonus. Ids 60 to 95 and those above
        // 145 get only the flat bonuses.
        if (id >= 0 && id <= 59) {
            pdb.weaponKind = GameTables.itemDefs[id].weaponKind;
        } else if (id >= 96 && id <= 145) {
            pdb.accessoryEffect = GameTables.itemDefs[id].effect;
            return;
        }
        if (GameTables.itemDefs[id].hpBonus > 0) {
            pdb.maxHp += GameTables.itemDefs[id].hpBonus;
        }
        if (GameTables.itemDefs[id].mpBonus > 0) {
            pdb.maxMp += GameTables.itemDefs[id].mpBonus;
        }
        if (GameTables.itemDefs[id].attackBonus > 0) {
            pdb.attack += GameTables.itemDefs[id].attackBonus;
        }
        if (GameTables.itemDefs[id].defenseBonus > 0) {
            pdb.defense += GameTables.itemDefs[id].defenseBonus;
        }
        if (GameTables.itemDefs[id].magicBonus > 0) {
            pdb.magic += GameTables.itemDefs[id].magicBonus;
        }
        if (GameTables.itemDefs[id].resistBonus > 0) {
            pdb.resist += GameTables.itemDefs[id].resistBonus;
        }
        if (GameTables.itemDefs[id].speedBonus > 0) {
            pdb.speed += GameTables.itemDefs[id].speedBonus;
        }
        if (GameTables.itemDefs[id].luckBonus > 0) {
            pdb.luck += GameTables.itemDefs[id].luckBonus;
        }
        if (GameTables.itemDefs[id].moveBonus > 0) {
            pdb.moveRange += GameTables.itemDefs[id].moveBonus;
        }
    }

    /**
     * /general.bin starts with a count byte, followed by fixed 53-byte entries. Example:
     * generalNum 2 skips 106 bytes after the count and reads the third entry. The count is only
     * printed, so it does not limit generalNum.
     */
    private void readGeneralBlock(int generalNum) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/general.bin"));
        try {
            byte num = dis.readByte();
            System.out.println(new StringBuffer().append("generalNum = ").append(num).toString());
            dis.skipBytes(generalNum * 53);
            recordBuffer = new byte[53];
            dis.readFully(recordBuffer);
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * /help.bin holds a count byte, a table of count ints, and then count UTF strings. Reading
     * starts at the string section, offset by the first table entry. Each non-empty string becomes
     * the next line of the current page, and an empty string moves to the next page.
     */
    public final void loadHelpText() {
        // Line counts for the nine help pages, so helpText[0] gets 8 lines and helpText[8] gets 5.
        // A page with more lines than its entry here would overflow its array.
        byte[] helpNumArray = new byte[]{8, 7, 8, 6, 8, 6, 5, 4, 5};
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));
        try {
            byte num = dis.readByte();
            byte index = 0;
            byte helpIndex = 0;
            int pos = 0;
            String s = null;
            helpText = null;
            helpText = new String[helpNumArray.length][];
            for (int i = 0; i < helpNumArray.length; ++i) {
                helpText[i] = new String[helpNumArray[i]];
            }
            // skip the offset table, then jump to the first string
            dis.skip(0L);
            int len = dis.readInt();
            // After the first table int, the other num - 1 ints (4 bytes each) are skipped. The
            // stream then sits at the start of the string data.
            dis.skip((num - 0 - 1) * 4);
            pos += len;
            dis.skip(pos);
            for (int i = 0; i < num; ++i) {
                s = dis.readUTF();
                if (s.length() > 0) {
                    helpText[index][helpIndex] = s;
                    helpIndex = (byte) (helpIndex + 1);
                    continue;
                }
                // An empty string ends the page, so the strings must not hold more page breaks
                // than the eight that the nine pages need.
                index = (byte) (index + 1);
                helpIndex = 0;
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the bag a fresh Vector holding items 146, 147, 149, 150 and 152, with the counts
     * passed as 3, 1, 3, 1 and 1. It also sets money to 500.
     */
    public static void resetItems() {
        if (GameScreen.m_bagItems == null) {
            GameScreen.m_bagItems = new Vector();
        } else {
            GameScreen.m_bagItems.removeAllElements();
            GameScreen.m_bagItems = new Vector();
        }
        GameScreen.addItems((short) 146, 3);
        GameScreen.addItems((short) 147, 1);
        GameScreen.addItems((short) 149, 3);
        GameScreen.addItems((short) 150, 1);
        GameScreen.addItems((short) 152, 1);
        Character.money = 500;
    }

    /**
     * Touch routing per menuState. Help and options treat any touch as their confirm key. In the
     * blinking prompt (state 10) a touch goes straight to the main menu. States 11 and -16 ignore
     * touches.
     */
    @Override
    public final void handlePointer(int x, int y) {
        switch (menuState) {
            case 3:
                handleTouchMain(x, y);
                return;
            case 4:
                onTouchHelp();
                return;
            case 5:
                handleTouchSlots(x, y);
                return;
            case 6:
                onTouchOptions();
                return;
            case 7:
                handleTouchSound(x, y);
                return;
            // Touches in state 9 go to handleTouchConfirm, which drives handleConfirm.
            case 9:
                handleTouchConfirm(x, y);
                break;
            case 10:
                menuState = 3;
                return;
        }
    }

    /**
     * The first tap on a row selects it and a second tap on the same row confirms it. A
     * non-negative result from getHitIndex is taken as the row index. The other touch handlers
     * follow the same pattern.
     */
    private void handleTouchMain(int px, int py) {
        int item = getHitIndex(px, py, GameTables.screenWidth / 4, (GameTables.screenHeight - 120 - 1) / 2 + 56, GameTables.screenWidth / 2, 120, 6, true);
        if (item >= 0) {
            if (state != item) {
                state = (byte) item;
            } else {
                handleMainMenu(-6);
            }
        }
        // A tap on the 23 by 11 soft-key area near the bottom left confirms the highlighted row,
        // just like key -6.
        if (isInside(px, py, 66, GameTables.screenHeight - 14, 23, 11)) {
            handleMainMenu(-6);
        }
    }

    private void handleTouchSlots(int px, int py) {
        int item = getHitIndex(px, py, 0, (GameTables.screenHeight - 144) / 2, GameTables.screenWidth, 144, 3, true);
        if (item >= 0) {
            if (selectedRow != item) {
                selectedRow = item;
            } else {
                handleSlotList(-6);
            }
        }
        if (isInside(px, py, 66, GameTables.screenHeight - 14, 23, 11)) {
            handleSlotList(-6);
        }
        // The bottom-right soft-key area acts as back, going through handleSlotList's -7 path to
        // the main menu.
        if (isInside(px, py, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            animTick = 0;
            handleSlotList(-7);
        }
    }

    private void handleTouchSound(int px, int py) {
        int item = getHitIndex(px, py, GameTables.screenWidth / 4, (GameTables.screenHeight - 38 - 1) / 2 + 73, GameTables.screenWidth / 2, 36, 2, true);
        if (item >= 0) {
            if (state != item) {
                state = (byte) item;
            } else {
                handleSoundMenu(-6);
            }
        }
        if (isInside(px, py, 33, GameTables.screenHeight - 14, 23, 11)) {
            handleSoundMenu(-6);
        }
        // Back from the sound menu goes to the main menu with row 2 highlighted and the sound
        // setting unchanged.
        if (isInside(px, py, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            animTick = 0;
            state = 2;
            menuState = 3;
        }
    }

    private void onTouchHelp() {
        handleHelpMenu(-5);
    }

    private void onTouchOptions() {
        handleOptions(-5);
    }

    /**
     * The two prompt rows form a 38-pixel band centred vertically, each row about 19 pixels high.
     * A second tap on the highlighted row confirms it through handleConfirm.
     */
    private void handleTouchConfirm(int px, int py) {
        int item = getHitIndex(px, py, GameTables.screenWidth / 4, (GameTables.screenHeight - 38 - 1) / 2, GameTables.screenWidth / 2, 38, 2, true);
        if (item >= 0) {
            if (state != item) {
                state = (byte) item;
            } else {
                handleConfirm(-6);
            }
        }
        if (isInside(px, py, 33, GameTables.screenHeight - 14, 23, 11)) {
            handleConfirm(-6);
        }
        // The bottom-right soft key goes straight to the main menu with row 1 highlighted. Unlike
        // key -7, it does not change the sound flag and skips the blinking prompt.
        if (isInside(px, py, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            animTick = 0;
            state = 1;
            menuState = 3;
        }
    }
}
