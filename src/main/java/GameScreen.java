/*
 * Runs one game scene that covers travel between cities on a world map, scripted story playback
 * over a tile map, a party menu with status, skill, equipment, item, shop, sound and save screens,
 * hiring, and battle team selection. The canvas passes key codes to handleKey and touch points to
 * handlePointer, and calls draw once a frame; all three branch on menuState, and draw is also
 * where story events advance and where transitions to the battle and start screens begin. The
 * screens share static state: the party, the item bag, the filtered m_listItems view with its
 * currentItem, the team pick table and the EventReader script position. bindGame must run before
 * the first frame, and the world images, map tiles and the m_mapFlags table from resolveCity(-1)
 * must exist before the screens that draw them. Touch handlers mostly turn a tap into the same key
 * codes, where -6 confirms, -7 backs out, -1 and -2 move up and down, and -3 and -4 move left and
 * right.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One scene for the field map, world map, story playback and menus. menuState selects what handleKey,
 * handlePointer and draw do: negative values are world-map screens, menus and shops, 1 to 12 are
 * story playback, and 99 is a message overlay.
 */
public final class GameScreen extends BaseScene {
    // Text layout
    public static final int charsPerLine = (GameTables.screenWidth - 20) / GameTables.cjkCharWidth;
    /**
     * Centres the text block: the width left over after charsPerLine characters is split evenly
     * between both sides. With a 240-pixel screen and 12-pixel characters, charsPerLine is 220 /
     * 12 = 18 and textX is (240 - 216) / 2 = 12.
     */
    public static final int textX = (GameTables.screenWidth - GameScreen.charsPerLine * GameTables.cjkCharWidth) / 2;
    /**
     * Top of the first of two dialog text rows: two character heights plus 11 pixels above the
     * bottom edge. drawDialog draws the second row cjkCharWidth + 3 pixels lower.
     */
    public static final int textY = GameTables.screenHeight - 11 - GameTables.cjkCharWidth * 2;

    // Dialog state
    public static byte m_curSceneID = -1;
    /**
     * Scene id that a scene-switch event treats as already loaded: when the event names it, the id
     * is cleared back to -1 and no map reload or transition starts. saveGame stores it with the
     * run.
     */
    public static byte m_pendingSceneID = -1;
    /**
     * Story sub state. At -1 releaseResources keeps the map, sprites and images; at 1 saveGame
     * writes battle data in place of the city id, and keyLoadConfirm resumes a battle when
     * loadGame leaves it at 1.
     */
    public static byte m_storySubState;
    /**
     * Row of m_dialogLines being spoken or shown as a title; keyDialog moves it on and puts it
     * back to 0 after the last row.
     */
    public static byte m_talkIndex = 0;
    /**
     * Dialog counter. Values -6 to -1 run the speaker entry animation in drawDialog, 0 and up
     * count revealed characters of the current line, and caption and picture pages use it as a
     * fade step that rises to 14 and falls to 0. Playback sets it back to -2 whenever it returns
     * to state 1.
     */
    public static short m_textProgress = -2;
    /**
     * Set by drawDialog when a two-line page is full or the whole line is shown; keyDialog ignores
     * keys until then.
     */
    public static boolean m_pageDone;
    /**
     * Text of the current event. Dialog rows hold the speaker name at [0] and the spoken line at
     * [1]; caption and picture events treat each row as a page of lines, and the title card shows
     * [m_talkIndex][0]. When it is null the dialog, title, caption and picture events do nothing.
     */
    public static String[][] m_dialogLines = null;
    /**
     * Credit lines built by initEnding and scrolled by drawEnding.
     */
    private String[] m_endingLines;
    /**
     * Becomes true once the credits have scrolled past the top; keyEnding only leaves the ending
     * after that.
     */
    private boolean m_endingFinished = false;
    /**
     * Tile images cut by splitTiles, indexed by the values stored in MapData.tiles.
     */
    public Image[] m_mapTiles;
    /**
     * PlayerStats of each party member. Element 0 is the lead: the status, skill and equipment
     * screens open on it, team selection fixes it in the team outside a recruit duel, and saveGame
     * stores its level as the slot level.
     */
    public static Vector m_party;
    /**
     * Character entries on offer in the recruit city; keyRecruitPrompt shows a notice in place of
     * the list when this is empty.
     */
    public static Vector m_recruitList = new Vector();
    /**
     * roleId of the last character hired, set when keyRecruit takes the fee.
     */
    public static byte recruitRoleId;
    /**
     * Battle team table built by keyEnterCity: entries 0 to 8 hold a member's id while that member
     * is picked and -1 otherwise, and entry 9 counts the picks. It is indexed by PlayerStats.id,
     * so member ids must stay between 0 and 8.
     */
    public static byte[] teamPicks;
    /**
     * Member shown on the status, skill, equipment and team screens. The menus point it at a party
     * element, so equipping through it changes the party member itself.
     */
    public static PlayerStats selectedMember;
    /**
     * Character built from selectedMember for the stat panels; handlers build a new one after a
     * member switch or an equip so the panel shows current values. The recruit screens point it at
     * a hire offer instead.
     */
    public static Character selectedUnit;
    /**
     * Owned items as Metrics with an id and a count of at most 99; stays null until addItem first
     * runs.
     */
    public static Vector m_bagItems = null;
    /**
     * Rows shown by the item, shop and equipment lists. filterBag and filterEquippable fill it
     * with the bag's own Metrics objects, so a count change shows in both; loadShop fills it with
     * new objects.
     */
    public static Vector m_listItems = new Vector();
    /**
     * Enumeration shared by the static bag helpers; each helper starts a fresh one from m_bagItems
     * before its loop.
     */
    public static Enumeration m_itemEnum;
    /**
     * Item under the list cursor, and also the working variable of the bag helpers, which all
     * leave it null when they finish.
     */
    public static Metrics currentItem;
    /**
     * Quantity chosen on the trade count screen; set back to 0 after every trade or cancel.
     */
    public int m_tradeCount = 0;
    /**
     * Unlock table copied by resolveCity from the row for the current progress: entry 0 is the
     * story city, entry city + 1 belongs to that city, and entry 12 is always 11. keyCityPrompt
     * and drawWorldMap read it to decide which cities open and which icon frame each shows.
     */
    public byte[] m_mapFlags;
    /**
     * City under the world map cursor; moveCityCursor changes it, and the city prompt and
     * resolveCity act on it.
     */
    public byte m_curStageID;
    /**
     * Facing of the map marker, set by drawWalking: 0 right, 1 down, 2 up, 3 left. Frame dir % 3
     * is drawn, so facing left reuses the frame of facing right, mirrored.
     */
    public byte m_playerDir = 4;
    public Sprite m_playerSprite;
    /**
     * Marker movement per frame during a walk, chosen by drawWalking at each waypoint; the longer
     * axis moves 4 pixels and the other at least 1.
     */
    public int m_stepX;
    public int m_stepY;
    /**
     * Marker position in world map pixels, moved by drawWalking and put on a city spawn point by
     * scene-switch events.
     */
    public int m_markerX;
    public int m_markerY;
    /**
     * City the route targets and that the name label and arrow mark; moveCityCursor keeps it equal
     * to m_curStageID.
     */
    public byte m_mapID;
    /**
     * Up to 30 route waypoints filled by buildRoute. Rows left at {0, 0} mark the end of the route
     * for drawWalking.
     */
    public int[][] m_movePath;
    /**
     * Index of the waypoint the marker is walking toward.
     */
    public int m_pathIndex;

    // Map viewport
    public static MapView mapView;

    // Camera
    public static Camera camera = new Camera();

    // Draw order keys for the map actors
    public static int[] sortKeys = null;

    /**
     * True from a hire in keyRecruit until the battle starts: team selection then begins empty,
     * allows a single member, and the battle transition uses mode 1 in place of 0.
     */
    public boolean recruitDuel = false;
    /**
     * Each step moves the money icon on the recruit screen 8 scaled units lower.
     */
    public int promptPlayerIndex = 0;
    /**
     * Marker animation counter, kept below 127 so it fits in a byte; the sprite part shown is this
     * counter modulo the sprite's part count.
     */
    public byte m_markerFrame;
    /**
     * Index into GameTables.titleNames of the current speaker, set by findSpeaker; it also picks
     * the portrait through speakerHeadIds and the title drawn beside the plate.
     */
    public int m_activeSpeaker;

    /**
     * Portrait side of the current speaker: 0 left, 1 right, and -1 when the name is not in
     * titleNames, in which case drawSpeaker draws nothing.
     */
    public byte m_speakerSide = -1;

    // Text and fade animation
    public int m_textColor;
    /**
     * Second colour passed to drawOutlinedString on picture pages; it fades in step with
     * m_textColor.
     */
    public int m_outlineColor;
    /**
     * Set by a key on a caption or picture page; the draw method then fades the page out and moves
     * to the next one.
     */
    public boolean m_sceneFading;
    /**
     * Page of m_dialogLines shown by drawCaption and drawPicture.
     */
    public int m_dialogIndex;
    /**
     * Picture for a picture event, loaded by draw and dropped by releaseResources.
     */
    public Image m_pictureImage;

    // Draws the visible tiles of the current map around the camera
    public final class MapView {
        /**
         * Map number used to build the resource path; saveGame stores it.
         */
        public short mapId;
        /**
         * Loaded map; null makes the next load read the file again.
         */
        public MapData mapData;
        /**
         * First visible tile row and column and the pixel offset inside that tile, computed again
         * on every draw from the camera.
         */
        public int firstRow;
        public int firstCol;
        public int scrollY;
        public int scrollX;
        /**
         * Row-major index of the tile being drawn, with the loop's row and column kept beside it.
         */
        public int tileIndex;
        public int row;
        public int col;

        MapView() {
            mapData = null;
        }

        /**
         * Stores mapId but reads a file only when no map is loaded, so a loaded map stays even
         * when mapId differs; handleMapLoad clears mapData first for that reason. After a fresh
         * read, a camera target tile of 0 becomes 93.
         */
        public final void load(short mapId) {
            this.mapId = mapId;
            if (mapData != null) {
                // Already loaded
            } else {
                // The path is built from the number, so map 5 is read from /map/5.tmx.ff.
                mapData = new MapData(new StringBuffer().append("/map/").append(mapId).append(".tmx.ff").toString(), this.mapId);
                mapData.load();
                if (camera.targetTile == 0) {
                    camera.targetTile = 93;
                }
            }
        }

        public final void draw() {
            // Tiles are 24 pixels square. The camera position divided by 24 gives the first tile,
            // and the remainder gives the sub-tile scroll. Example: camera {30, 50} gives column
            // 1, row 2, scroll {6, 2}.
            firstCol = Camera.cameraX / 24;
            firstRow = Camera.cameraY / 24;
            scrollX = Camera.cameraX % 24;
            scrollY = Camera.cameraY % 24;
            row = 0;
            // Two extra rows and columns cover partly visible tiles at both edges.
            while (row < GameTables.screenHeight / 24 + 2) {
                col = 0;
                while (col < GameTables.screenWidth / 24 + 2) {
                    // Tiles are stored row by row, mapCols to a row. Indices at or past the end of
                    // the array are skipped, which covers the rows below the map.
                    tileIndex = (row + firstRow) * mapData.mapCols + col + firstCol;
                    if (tileIndex < mapData.tiles.length) {
                        // Anchor 20 is TOP | LEFT; clipping to one cell keeps each tile image from
                        // painting past it.
                        graphics.setClip(col * 24 - scrollX, row * 24 - scrollY, 24, 24);
                        graphics.drawImage(m_mapTiles[mapData.tiles[tileIndex]], col * 24 - scrollX, row * 24 - scrollY, 20);
                    }
                    col++;
                }
                row++;
            }
        }
    }

    /**
     * Starts with an empty item list, a new map view and state 0, in which draw and handleKey do
     * nothing until another state is set.
     */
    public GameScreen() {
        items = new Vector();
        mapView = new MapView();
        menuState = 0;
        sceneKind = 0;
    }

    /**
     * Takes the canvas and its Graphics; every draw method paints through this graphics object, so
     * this must run before the first frame.
     */
    public final void bindGame(GameCanvas gameCanvas) {
        game = gameCanvas;
        graphics = game.graphics;
    }

    /**
     * Clearing mapData first makes load read the requested map even when one is already loaded;
     * the scene's item list is then emptied.
     */
    public final void handleMapLoad(short mapId) {
        mapView.mapData = null;
        mapView.load(mapId);
        clearItems();
    }

    private void clearItems() {
        items.removeAllElements();
    }

    /**
     * Cuts the tile sheet into itemWidth by itemHeight images numbered row by row. A 72 by 48
     * sheet of 24 by 24 tiles gives 3 columns and 2 rows, and the tile in row 1, column 2 is
     * number 1 * 3 + 2 = 5. Each piece is made by drawing the whole sheet into a tile-sized image,
     * shifted left and up so that only the wanted cell lands inside it.
     */
    public final void splitTiles(Image image) {
        m_mapTiles = null;
        int numRows = image.getHeight() / GameTables.itemHeight;
        byte numCols = (byte) (image.getWidth() / GameTables.itemWidth);
        m_mapTiles = new Image[numRows * numCols];
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < numCols; col++) {
                m_mapTiles[row * numCols + col] = Image.createImage(GameTables.itemWidth, GameTables.itemHeight);
                m_mapTiles[row * numCols + col].getGraphics().drawImage(image, -GameTables.itemWidth * col, -GameTables.itemHeight * row, 20);
            }
        }
    }

    /**
     * Loads textImages 0 to 20 from /worldUI/ by number; the world map, city prompts, main menu
     * and item tabs read them.
     */
    public static void loadWorldImages() {
        // Loaded once. releaseResources() nulls the array, so the next call reloads all 21 images.
        if (textImages == null) {
            textImages = new Image[21];
            for (int i = 0; i < textImages.length; i++) {
                textImages[i] = loadImage(new StringBuffer().append("/worldUI/").append(i).append(".h").toString(), 0L);
            }
        }
    }

    // Searches the road network between two cities and fills m_movePath with the waypoints
    private void buildRoute(int fromX, int fromY, int destX, int destY) {
        // Each call starts from 30 zeroed waypoints; drawWalking stops at the first {0, 0} row
        // after the points written here.
        m_movePath = null;
        m_movePath = new int[30][2];
        // Already at the destination: the single waypoint is the start itself, so the walk ends at
        // the first waypoint check.
        if (fromX == destX && fromY == destY) {
            m_movePath[0][0] = fromX;
            m_movePath[0][1] = fromY;
            return;
        }
        // Road network as 14 polylines in world map pixels. The search only matches the first and
        // last point of a segment, so those are the junctions and cities a route can pass; the
        // points between them only shape the walk.
        int[][][] roadSegments = {{{167, 126}, {170, 88}, {157, 56}, {173, 30}}, {{173, 30}, {209, 39}},
                {{209, 39}, {228, 73}, {225, 91}, {229, 112}, {219, 143}, {220, 165}},
                {{220, 165}, {224, 209}, {207, 234}}, {{207, 234}, {202, 260}, {182, 270}, {178, 240}},
                {{178, 240}, {131, 247}}, {{131, 247}, {107, 282}, {82, 276}, {50, 281}, {52, 254}},
                {{52, 254}, {53, 230}, {77, 230}, {76, 193}}, {{76, 193}, {70, 155}, {84, 126}},
                {{84, 126}, {167, 126}}, {{84, 126}, {51, 129}, {48, 59}}, {{84, 126}, {99, 97}, {117, 88}, {126, 57}},
                {{48, 59}, {75, 50}, {104, 66}, {126, 57}}, {{126, 57}, {173, 30}}};
        // One flag per segment of roadSegments. A segment enters the search at most once, which
        // keeps the search from cycling and means at most 14 of the 50 node rows are ever used.
        boolean[] unused = {true, true, true, true, true, true, true, true, true, true, true, true, true, true};
        // Breadth-first search. nodes[i] holds a segment index, the index of the node it was
        // reached from (-1 for the start point) and 0 when the segment is walked first to last
        // point or 1 when walked backward. last is the newest node and current the node being
        // expanded; both start at -1, which stands for the start point.
        int searching = 1;
        int[][] nodes = new int[50][3];
        int last = -1;
        int current = -1;
        while (searching != 0) {
            // Each pass adds every unused segment touching the current point as a child of the
            // current node. The first child whose far end is the destination ends the search, so
            // the route uses the fewest segments rather than the fewest pixels.
            for (int seg = 0; seg < 14 && searching != 0; seg++) {
                if (unused[seg] && fromX == roadSegments[seg][0][0] && fromY == roadSegments[seg][0][1]) {
                    unused[seg] = false;
                    last++;
                    nodes[last][0] = seg;
                    nodes[last][1] = current;
                    nodes[last][2] = 0;
                    if (roadSegments[seg][roadSegments[seg].length - 1][0] == destX
                            && roadSegments[seg][roadSegments[seg].length - 1][1] == destY) {
                        // current is raised here and again after the pass, so it ends at least as
                        // large as the length of the chain built below and can size that array.
                        current++;
                        fromX = destX;
                        fromY = destY;
                        searching = 0;
                    }
                } else if (unused[seg] && fromX == roadSegments[seg][roadSegments[seg].length - 1][0]
                        && fromY == roadSegments[seg][roadSegments[seg].length - 1][1]) {
                    unused[seg] = false;
                    last++;
                    nodes[last][0] = seg;
                    nodes[last][1] = current;
                    nodes[last][2] = 1;
                    if (roadSegments[seg][0][0] == destX && roadSegments[seg][0][1] == destY) {
                        current++;
                        fromX = destX;
                        fromY = destY;
                        searching = 0;
                    }
                }
            }
            // Takes the next queued node and continues from its far end: the last point of a
            // forward segment or the first point of a backward one.
            current++;
            if (searching != 0) {
                if (nodes[current][2] == 0) {
                    fromX = roadSegments[nodes[current][0]][roadSegments[nodes[current][0]].length - 1][0];
                    fromY = roadSegments[nodes[current][0]][roadSegments[nodes[current][0]].length - 1][1];
                    continue;
                }
                if (nodes[current][2] == 1) {
                    fromX = roadSegments[nodes[current][0]][0][0];
                    fromY = roadSegments[nodes[current][0]][0][1];
                }
            }
        }
        // Follows the parent links back from the final node, so chain lists segments from
        // destination to start; current is trimmed to the real count once the parent -1 is
        // reached. From {84, 126} to {48, 59}, the first pass queues segment 8 backward and
        // segment 9, then finds segment 10 whose last point is the destination, so chain is just
        // {10, 0}.
        int[][] chain = new int[current][2];
        for (int k = 0; k < current; k++) {
            if (last < 0) {
                current = k;
                break;
            }
            chain[k][0] = nodes[last][0];
            chain[k][1] = nodes[last][2];
            last = nodes[last][1];
        }
        // Reads chain from its end to get travel order and copies each segment's points in the
        // walked direction, so the example gives {84, 126}, {51, 129}, {48, 59}. A junction shared
        // by two segments is written twice; drawWalking passes such a repeat in one frame.
        int count = 0;
        for (int k = current - 1; k >= 0; k--) {
            if (chain[k][1] == 0) {
                for (int p = 0; p < roadSegments[chain[k][0]].length; p++) {
                    m_movePath[count][0] = roadSegments[chain[k][0]][p][0];
                    m_movePath[count][1] = roadSegments[chain[k][0]][p][1];
                    count++;
                }
            } else if (chain[k][1] == 1) {
                for (int p = roadSegments[chain[k][0]].length - 1; p >= 0; p--) {
                    m_movePath[count][0] = roadSegments[chain[k][0]][p][0];
                    m_movePath[count][1] = roadSegments[chain[k][0]][p][1];
                    count++;
                }
            }
        }
    }

    /**
     * Frees map tiles, sprite parts, the sprite cache, world and head images, the route and the
     * city table, then asks for garbage collection. While m_storySubState is -1 it does nothing
     * beyond dropping the picture.
     */
    public final void releaseResources() {
        m_pictureImage = null;
        if (m_storySubState != -1) {
            if (m_mapTiles != null) {
                for (int i = 0; i < m_mapTiles.length; i++) {
                    m_mapTiles[i] = null;
                }
            }
            m_mapTiles = null;
            if (SpritePart.images != null) {
                for (int i = 0; i < SpritePart.images.length; i++) {
                    SpritePart.images[i] = null;
                }
            }
            SpritePart.images = null;
            SpritePart.partData = null;
            SpritePart.frameInfo = null;
            if (SpriteCache.sprites != null) {
                for (int i = 0; i < SpriteCache.sprites.length; i++) {
                    SpriteCache.sprites[i] = null;
                }
                // The cache gets a new 32-slot array only when one existed; a null cache stays
                // null.
                SpriteCache.sprites = new Sprite[32];
            }
            releaseImages();
            m_movePath = null;
            m_mapFlags = null;
            if (textImages != null) {
                for (int i = 0; i < textImages.length; i++) {
                    textImages[i] = null;
                }
            }
            textImages = null;
            if (headImages != null) {
                for (int i = 0; i < headImages.length; i++) {
                    headImages[i] = null;
                }
            }
            headImages = null;
            // headImages is always left as an empty 32-slot array, never null.
            headImages = new Image[32];
            System.gc();
        }
    }

    /**
     * Routes a key code to the handler for menuState. States that animate or hand over to another
     * scene (-54 walking, -17 and -16 saving, -2 battle start, 12, 99 overlay, -54) and all states
     * not listed ignore keys.
     */
    public final void handleKey(int key) {
        switch (menuState) {
            case -58:
                keyCityPrompt(key);
                return;
            case -57:
                handleNotice();
                return;
            case -56:
                handleRecruitFail();
                return;
            case -55:
                handleLocked();
                return;
            case -54:
                return;
            case -53:
                keyRecruitPrompt(key);
                return;
            case -52:
                keyRecruit(key);
                return;
            case -51:
                keyTeamSelect(key);
                return;
            case -50:
                keyWorldMap(key);
                return;
            case -49:
                keyMainMenu(key);
                return;
            case -47:
                keyStatus(key);
                return;
            case -46:
                keySkills(key);
                return;
            case -21:
                keyEnterCity(key);
                return;
            case -20:
                handleNoMoney();
                return;
            case -19:
                keyTradeDone(key);
                return;
            case -18:
                keyLoadConfirm(key);
                return;
            case -17:
                return;
            case -16:
                return;
            case -15:
                keyLoad(key);
                return;
            case -14:
                keySave(key);
                return;
            case -13:
                keySound(key);
                return;
            case -12:
                keyTradeCount(key);
                return;
            case -11:
                keyShopSell(key);
                return;
            case -10:
                keyShopBuy(key);
                return;
            case -9:
                handleNoEquip();
                return;
            case -8:
                keyEquipSelect(key);
                return;
            case -7:
                keySystem(key);
                return;
            case -6:
                keyShopMenu(key);
                return;
            case -5:
                keyItems(key);
                return;
            case -4:
                keyEquip(key);
                return;
            case -2:
                return;
            case 2:
                keyDialog(key);
                return;
            case 3:
                keyCaption(key);
                return;
            case 4:
                keyTitleCard(key);
                return;
            case 8:
                keyPicture(key);
                return;
            case 9:
                keyEnding(key);
                break;
            case 11:
                keyFadeOut(key);
                return;
            case 12:
                return;
            case 99:
                return;
            default:
                break;
        }
    }

    /**
     * Routes a tap for menuState. Dialog, caption, title card, ending and trade-done screens treat
     * any tap as the confirm key -6, and the no-equipment notice closes straight to the equipment
     * screen. States not listed, including the world map and both city prompts, ignore taps.
     */
    public final void handlePointer(int x, int y) {
        switch (menuState) {
            case -57:
                return;
            case -54:
                return;
            case -53:
                return;
            case -52:
                return;
            case -51:
                return;
            case -50:
                return;
            case -49:
                touchMainMenu(x, y);
                return;
            case -47:
                touchStatus(x, y);
                return;
            case -46:
                return;
            case -19:
                keyTradeDone(-6);
                return;
            case -15:
                touchLoad(x, y);
                return;
            case -14:
                touchSave(x, y);
                return;
            case -13:
                touchSound(x, y);
                return;
            case -12:
                touchTradeCount(x, y);
                return;
            case -11:
                touchShopSell(x, y);
                return;
            case -10:
                touchShopBuy(x, y);
                return;
            case -9:
                setMenuState((byte) -4);
                return;
            case -8:
                touchEquipSelect(x, y);
                return;
            case -7:
                touchSystem(x, y);
                return;
            case -6:
                return;
            case -5:
                touchItems(x, y);
                return;
            case -4:
                touchEquip(x, y);
                return;
            case 2:
                keyDialog(-6);
                return;
            case 3:
                keyCaption(-6);
                return;
            case 4:
                keyTitleCard(-6);
                return;
            case 9:
                keyEnding(-6);
                break;
            case 99:
                return;
            default:
                break;
        }
    }

    /**
     * Paints the frame for menuState and, in the story states, also advances playback and starts
     * transitions. The state number is printed on every frame. Many states paint the world map
     * first and their panel over it.
     */
    public final void draw() {
        System.out.println(new StringBuffer("\u72c0\u614b  = ").append(menuState).toString());
        switch (menuState) {
            case -58:
                drawWorldMap();
                drawBanner(14, m_curStageID, 1);
                return;
            case -57:
                drawNotice();
                return;
            case -56:
                drawRecruitFail();
                return;
            case -55:
                drawLocked();
                return;
            case -54:
                drawWorldMap();
                // During the walk the marker is painted by drawWalking, and drawWorldMap leaves
                // out its standing marker in this state.
                drawWalking();
                return;
            case -53:
                drawWorldMap();
                drawCityPrompt();
                return;
            case -52:
                drawRecruit();
                return;
            case -51:
                drawTeamSelect();
                drawCommandKeys(1, 0);
                return;
            case -50:
                drawWorldMap();
                drawSoftKeys(0, true);
                return;
            case -49:
                drawWorldMap();
                drawMainMenu();
                drawSoftKeys(0, true);
                return;
            case -47:
                drawRoleInfo(selectedUnit);
                drawRoleDetail(selectedUnit);
                drawSoftKeys(0, false);
                return;
            case -46:
                drawRoleInfo(selectedUnit);
                drawSkills();
                drawSoftKeys(0, true);
                return;
            case -21:
                drawWorldMap();
                drawCityPrompt();
                return;
            case -20:
                drawNoMoney();
                drawSoftKeys(0, false);
                return;
            case -19:
                drawTradeDone();
                drawSoftKeys(0, true);
                return;
            case -18:
                drawMainMenu(-7);
                // Load confirmation shows the chosen slot's details over the system menu.
                drawSaveSlot(selectedRow);
                drawSoftKeys(0, true);
                return;
            case -17:
                drawMainMenu(-7);
                drawSaveDone();
                return;
            case -16:
                drawMainMenu(-7);
                drawSaving();
                return;
            case -15:
            case -14:
                drawMainMenu(-7);
                drawChapterList();
                drawSoftKeys(0, true);
                return;
            case -13:
                drawSoftKeys(0, true);
                return;
            case -12:
                drawTradeCount();
                return;
            case -11:
            case -10:
                drawItemList(1);
                drawSoftKeys(0, true);
                return;
            case -9:
                drawNoEquip();
                drawSoftKeys(0, false);
                return;
            case -8:
                drawRoleInfo(selectedUnit);
                drawEquipSelect();
                drawSoftKeys(0, true);
                return;
            case -7:
                drawMainMenu(-7);
                drawSoftKeys(0, true);
                return;
            case -6:
                drawWorldMap();
                drawShopMenu();
                drawSoftKeys(0, true);
                return;
            case -5:
                drawItemList(0);
                drawSoftKeys(0, false);
                return;
            case -4:
                drawRoleInfo(selectedUnit);
                drawEquip();
                drawSoftKeys(0, true);
                return;
            case -2:
                // Battle start. m_storySubState 1 lets releaseResources free the map again and
                // makes a later save write battle data; a recruit duel uses transition mode 1 and
                // clears its flag so the next battle is a normal one.
                m_storySubState = 1;
                if (recruitDuel) {
                    recruitDuel = false;
                    game.sceneLoader.startTransitionByMode(this, game.battleScene, (byte) 1);
                } else {
                    game.sceneLoader.startTransitionByMode(this, game.battleScene, (byte) 0);
                }
                playSound(6);
                activeRow = 0;
                return;
            case 0:
                return;
            case 1:
                // animTick stays at 0 throughout playback.
                animTick = 0;
                // releaseResources() frees nothing while this is -1, so map tiles and sprites
                // survive during event playback.
                m_storySubState = -1;
                // scriptDone was set on an earlier frame. The next chapter's script starts here, and
                // state 1 runs it.
                if (EventReader.scriptDone) {
                    System.out.println("\u4e8b\u4ef6\u7ed3\u675f~~~~~~~~~~~~~~~~~~~");
                    resetEvents();
                    chapter++;
                    createEventReader(chapter);
                    setMenuState((byte) 1);
                    return;
                }
                try {
                    EventReader.triggerEvents();
                    // If this frame's events ended the script, only the map is drawn; the next
                    // frame's top branch moves on to the next chapter.
                    if (EventReader.scriptDone) {
                        drawMap();
                        drawActors();
                        return;
                    }
                    byte type;
                    // With scriptAdvanced set, scriptStride events starting at scriptIndex run as
                    // a group, and the type of the group's last event is handled below; otherwise
                    // the single event at scriptIndex is.
                    if (EventReader.scriptAdvanced) {
                        type = EventReader.eventScripts[EventReader.scriptIndex + EventReader.scriptStride - 1].type;
                    } else {
                        type = EventReader.eventScripts[EventReader.scriptIndex].type;
                    }
                    // Types 2 and 3 skip the map redraw unless the group's last event is enabled.
                    if (type != 2 && type != 3
                            || EventReader.eventScripts[EventReader.scriptIndex + EventReader.scriptStride - 1].enabled) {
                        drawMap();
                        drawActors();
                    }
                    switch (type) {
                        case 0:
                            // Dialog: m_textProgress -6 gives three frames of portrait slide and
                            // three of box rise before text appears (see drawDialog), and the
                            // portrait side comes from the name in the current row.
                            if (m_dialogLines != null) {
                                m_textProgress = -6;
                                m_speakerSide = (byte) findSpeaker(m_dialogLines[m_talkIndex][0]);
                                setMenuState((byte) 2);
                            }
                            break;
                        case 4:
                            System.out.println("~~~~~~~~~~~~~\u6218\u6597\u4e8b\u4ef6~~~~~~~~~~~");
                            // The battle event fires only while camera.missionId lies within the
                            // event's minMission..maxMission.
                            if (camera.missionId >= EventReader.eventScripts[EventReader.scriptIndex].minMission
                                    && camera.missionId <= EventReader.eventScripts[EventReader.scriptIndex].maxMission) {
                                // Music 5 starts and returnState is set to -107 before the
                                // transition. Mode 12 is the state whose draw feeds a confirm to
                                // keyEnterCity, which opens team selection with a fresh pick
                                // table.
                                musicIndex = 5;
                                returnState = -107;
                                playSound(musicIndex);
                                // Set after the transition starts: its releaseResources() runs
                                // while this is still -1, so the map survives into the team
                                // selection load.
                                game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) 12);
                                m_storySubState = 1;
                            }
                            break;
                        case 7:
                            // Only the scene id changes and no map is read; drawMap and drawActors
                            // use the id to choose between the field map and the world map.
                            m_curSceneID = (byte) EventReader.eventScripts[EventReader.scriptIndex].sceneId;
                            System.out.println("\u5207\u63db\u80cc\u666f\u5716");
                            setMenuState((byte) 1);
                            break;
                        case 8:
                            {
                                System.out.println("~~~~~~~~~~~~~~~~\u5207\u6362\u573a\u666f~~~~~~~~~~~~~~~~~");
                                // The index moves past this event, or past its whole group, before
                                // the scene switch. So eventScripts[scriptIndex - 1] below is the
                                // switch event itself.
                                if (EventReader.scriptAdvanced) {
                                    EventReader.scriptIndex += EventReader.scriptStride;
                                    EventReader.scriptStride = 1;
                                    EventReader.scriptAdvanced = false;
                                } else {
                                    EventReader.scriptIndex++;
                                }
                                // The previous id is kept to tell whether the map has to be read
                                // again.
                                byte prevScene = m_curSceneID;
                                m_curSceneID = (byte) EventReader.eventScripts[EventReader.scriptIndex - 1].extra;
                                System.out.println(new StringBuffer("\u5207\u5c4f====").append(m_curSceneID).toString());
                                short entry = EventReader.eventScripts[EventReader.scriptIndex - 1].bound;
                                // A negative scene id returns to the world map. bound becomes
                                // the city where the marker stands.
                                if (m_curSceneID < 0) {
                                    m_mapID = m_curStageID = (byte) entry;
                                    m_markerX = GameTables.spawnPoints[m_curStageID][0];
                                    m_markerY = GameTables.spawnPoints[m_curStageID][1];
                                    m_storySubState = 1;
                                    resetEvents();
                                    game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) -50);
                                } else if (m_curSceneID == 20) {
                                    // Scene 20 is story playback over the world map, since drawMap
                                    // and drawActors treat id 20 like a negative one: the marker
                                    // is placed on the city and playback restarts in state 1
                                    // through the transition.
                                    m_mapID = m_curStageID = (byte) entry;
                                    m_markerX = GameTables.spawnPoints[m_curStageID][0];
                                    m_markerY = GameTables.spawnPoints[m_curStageID][1];
                                    game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) 1);
                                } else {
                                    // Any other scene: bound goes to the camera. A scene equal
                                    // to m_pendingSceneID is consumed without reloading the map.
                                    // Otherwise the map reloads only when the scene id actually
                                    // changed.
                                    camera.targetTile = entry;
                                    if (m_pendingSceneID >= 0 && m_pendingSceneID == m_curSceneID) {
                                        m_pendingSceneID = -1;
                                    } else if (prevScene != m_curSceneID) {
                                        // The event's extra value doubles as the map number.
                                        // Transition mode 7 matches the state whose draw calls
                                        // onSceneLoaded.
                                        handleMapLoad(EventReader.eventScripts[EventReader.scriptIndex - 1].extra);
                                        game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) 7);
                                    }
                                }
                                // The frame is cleared to black and ends here; scriptIndex already
                                // moved, so the done check at the end of this state is skipped.
                                graphics.setColor(0);
                                graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                                graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                                return;
                            }
                        case 10:
                            if (m_dialogLines != null) {
                                // Title card: state 4 opens with the banner animation while
                                // entering is set.
                                animTick = 0;
                                entering = true;
                                setMenuState((byte) 4);
                            }
                            break;
                        case 11:
                            // The ending builds its credit lines, starts track 9 and hands over to
                            // state 9.
                            initEnding();
                            animTick = 0;
                            playSound(9);
                            setMenuState((byte) 9);
                            return;
                        case 16:
                            if (m_dialogLines != null) {
                                // With camera.missionId 0, the whole event or group is consumed at
                                // once and the screen is cleared. Otherwise only one index is
                                // skipped and the frame continues normally.
                                if (camera.missionId == 0) {
                                    setMenuState((byte) 3);
                                    // drawCaption adds 986895 to this start colour on each fade
                                    // step.
                                    m_textColor = -16777216;
                                    if (EventReader.scriptAdvanced) {
                                        EventReader.scriptIndex += EventReader.scriptStride;
                                        EventReader.scriptStride = 1;
                                        EventReader.scriptAdvanced = false;
                                    } else {
                                        EventReader.scriptIndex++;
                                    }
                                    graphics.setColor(0);
                                    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                                    graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                                    return;
                                }
                                setMenuState((byte) 3);
                                // With a mission running the caption uses another start colour and
                                // scriptIndex moves by exactly one; the done check below then
                                // looks at the following event.
                                m_textColor = 251658240;
                                EventReader.scriptIndex++;
                            }
                            break;
                        case 20:
                            if (m_dialogLines != null) {
                                // The picture is read from /startUI/ by the event's imageId, in
                                // both branches below.
                                m_pictureImage = loadImage(new StringBuffer("/startUI/")
                                        .append(EventReader.eventScripts[EventReader.scriptIndex].imageId).append(".h")
                                        .toString(), 0L);
                                if (camera.missionId == 0) {
                                    setMenuState((byte) 8);
                                    m_textColor = 0;
                                    m_outlineColor = 0;
                                    if (EventReader.scriptAdvanced) {
                                        EventReader.scriptIndex += EventReader.scriptStride;
                                        EventReader.scriptStride = 1;
                                        EventReader.scriptAdvanced = false;
                                    } else {
                                        EventReader.scriptIndex++;
                                    }
                                    graphics.setColor(0);
                                    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                                    graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                                    return;
                                }
                                setMenuState((byte) 8);
                                m_textColor = 251658240;
                                EventReader.scriptIndex++;
                            }
                            break;
                        case 21:
                            // Music change: the track comes from the event and playback stays in
                            // state 1.
                            musicIndex = EventReader.eventScripts[EventReader.scriptIndex].musicId;
                            playSound(musicIndex);
                            setMenuState((byte) 1);
                            break;
                        default:
                            break;
                    }
                    // A group finishes only when every event in it is done, and scriptIndex then
                    // skips the whole group; group mode ends here either way. With scriptIndex 4,
                    // stride 3 and events 4, 5 and 6 all done, the index moves to 7.
                    if (EventReader.scriptAdvanced) {
                        boolean allDone = true;
                        int i = 0;
                        while (true) {
                            if (i >= EventReader.scriptStride) {
                                if (allDone) {
                                    EventReader.scriptIndex += EventReader.scriptStride;
                                }
                                EventReader.scriptStride = 1;
                                EventReader.scriptAdvanced = false;
                                break;
                            }
                            allDone &= EventReader.eventScripts[EventReader.scriptIndex + i].done;
                            i++;
                        }
                    } else if (EventReader.eventScripts[EventReader.scriptIndex].done) {
                        // A single event moves on once its done flag is set; otherwise it is
                        // handled again on the next frame.
                        EventReader.scriptIndex++;
                    }
                    // Running past the last event marks the script done, and the next frame's top
                    // branch loads the next chapter.
                    if (EventReader.scriptIndex < EventReader.eventScripts.length) {
                        break;
                    }
                    EventReader.scriptDone = true;
                    return;
                } catch (Exception e) {
                    // Any exception is printed and the rest of the frame skipped; the state is
                    // unchanged, so playback runs again on the next frame.
                    e.printStackTrace();
                    return;
                }
            case 2:
                drawMap();
                drawActors();
                drawDialog();
                return;
            case 3:
                drawCaption();
                return;
            case 4:
                drawMap();
                drawActors();
                drawTitleCard();
                return;
            case 5:
                // State 5 only resets animTick and steps into state 6 on the next frame.
                setMenuState((byte) 6);
                animTick = 0;
                return;
            case 6:
                {
                    drawMap();
                    drawActors();
                    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                    // State 6 paints one last map frame, resets the clip and the frame counter,
                    // and starts the battle with transition mode 1.
                    game.frameCount = 0;
                    game.sceneLoader.startTransitionByMode(this, game.battleScene, (byte) 1);
                    return;
                }
            case 7:
                drawMap();
                drawActors();
                // State 7 follows a scene transition: one map frame is painted, then onSceneLoaded
                // picks the next state.
                onSceneLoaded();
                return;
            case 8:
                drawPicture();
                return;
            case 9:
                // Credits scroll until m_endingFinished is set. After that a prompt blinks by
                // switching between white and black every frame.
                if (!m_endingFinished) {
                    drawEnding();
                } else {
                    if (animTick % 2 == 0) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.drawString("\u6309\u4efb\u610f\u9375\u8fd4\u56de...", GameTables.screenWidth / 2,
                            GameTables.screenHeight / 2, 17);
                }
                animTick++;
                break;
            case 10:
                return;
            case 11:
                drawFadeOut();
                return;
            case 12:
                // State 12 acts as a confirm press on the enter-city prompt; keyEnterCity sees
                // menuState 12 and builds a fresh team table.
                keyEnterCity(-6);
                return;
            case 99:
                {
                    // Message overlay. selectedRow picks the screen underneath: -10 recruit list
                    // (keyRecruit), -20 equipment (keyEquip), -40 item list (trades), -60 team
                    // selection (handleNotice). Otherwise returnState 1 shows the field map and
                    // any other value shows the world map.
                    if (selectedRow == -10) {
                        drawRecruit();
                    } else if (selectedRow == -20) {
                        drawEquip();
                    } else if (selectedRow == -40) {
                        drawItemList(1);
                    } else if (selectedRow == -60) {
                        drawTeamSelect();
                    } else if (returnState == 1) {
                        drawMap();
                        drawActors();
                    } else {
                        drawWorldMap();
                        drawSoftKeys(0, true);
                    }
                    drawTransition(Math.abs(animTick));
                    return;
                }
            default:
                break;
        }
    }

    private void keyWorldMap(int key) {
        switch (key) {
            case -7:
                // The back key in every sub-screen of the main menu passes a row number as the
                // third argument of changeState: 0 status, 1 skills, 2 equipment, 3 items, 4 shop,
                // 5 system.
                changeState((byte) -49, 0, 1, 0);
                break;
            case -6:
                // The route must be filled before the walk, since drawWalking reads m_movePath
                // from its first frame. entering makes the next prompt start with its opening
                // banner.
                buildRoute(m_markerX, m_markerY, GameTables.spawnPoints[m_mapID][0], GameTables.spawnPoints[m_mapID][1]);
                changeState((byte) -58, -54, 0, 0);
                entering = true;
                return;
            case -4:
                // Arrow keys move the city cursor: -4 right, -3 left, -2 down, -1 up, which are
                // moveCityCursor's directions 3, 2, 1 and 0.
                moveCityCursor(3);
                return;
            case -3:
                moveCityCursor(2);
                return;
            case -2:
                moveCityCursor(1);
                return;
            case -1:
                moveCityCursor(0);
                return;
            default:
                break;
        }
    }

    /**
     * activeRow == m_party.size() is the confirm row below the list.
     */
    private void keyTeamSelect(int key) {
        switch (key) {
            case -6:
                // Outside a recruit duel the first member is fixed in the team, so confirming on it
                // just moves the cursor down.
                if (activeRow == 0 && !recruitDuel) {
                    keyTeamSelect(-2);
                    return;
                }
                // The confirm row starts the battle in state -2 only when at least one member is
                // picked, clearing the selection first; with nobody picked it only resets the
                // cursor.
                if (activeRow == m_party.size()) {
                    activeRow = 0;
                    scrollTop = 0;
                    if (teamPicks[9] > 0) {
                        selectedUnit = null;
                        selectedMember = null;
                        setMenuState((byte) -2);
                        return;
                    }
                    return;
                }
                // Confirm on a picked member takes that member off the team.
                if (teamPicks[((PlayerStats) m_party.elementAt(activeRow)).id] == ((PlayerStats) m_party.elementAt(activeRow)).id) {
                    teamPicks[((PlayerStats) m_party.elementAt(activeRow)).id] = -1;
                    teamPicks[9]--;
                    return;
                }
                // An unpicked member joins while fewer than five are chosen.
                if (teamPicks[((PlayerStats) m_party.elementAt(activeRow)).id] == -1 && teamPicks[9] < 5) {
                    // In a recruit duel only one member may go. With one already chosen, the
                    // cursor jumps to confirm instead.
                    if (recruitDuel && teamPicks[9] == 1) {
                        activeRow = m_party.size();
                        return;
                    }
                    teamPicks[((PlayerStats) m_party.elementAt(activeRow)).id] = ((PlayerStats) m_party.elementAt(activeRow)).id;
                    teamPicks[9]++;
                    return;
                }
                // With five already chosen, confirm on an unpicked member moves the cursor to the
                // confirm row.
                if (teamPicks[9] != 5 && teamPicks[m_party.size()] != m_party.size()) {
                    break;
                }
                activeRow = m_party.size();
                return;
            // Down wraps through the confirm row: the last entry goes to confirm, and confirm goes
            // back to the top. At most 10 rows show, so scrollTop follows activeRow.
            case -2:
                if (!m_party.isEmpty()) {
                    selectedRow = activeRow;
                    activeRow = (activeRow + 1) % m_party.size();
                    selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                    if (selectedRow == m_party.size() - 1) {
                        selectedRow = m_party.size();
                        activeRow = selectedRow;
                        return;
                    }
                    if (activeRow == m_party.size() - 1) {
                        // Reaching the last member shows the final ten rows, or the whole list
                        // when it has fewer than ten.
                        scrollTop = (byte) (m_party.size() - 10);
                        if (m_party.size() < 10) {
                            scrollTop = 0;
                            return;
                        }
                        break;
                    }
                    if (activeRow != 0 && selectedRow != m_party.size()) {
                        // Past the ninth visible row the list scrolls one step at a time until its
                        // last ten rows are on screen.
                        if (activeRow > 8 && scrollTop < m_party.size() - 10) {
                            scrollTop++;
                            return;
                        }
                        break;
                    }
                    activeRow = 0;
                    scrollTop = 0;
                    return;
                }
                break;
            case -1:
                // Up mirrors down: from the first member it goes to the confirm row, from the
                // confirm row to the last member, and the list scrolls back once the cursor
                // reaches the top visible row.
                if (!m_party.isEmpty()) {
                    selectedRow = activeRow;
                    activeRow = (activeRow + m_party.size() - 1) % m_party.size();
                    selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                    if (activeRow == 0) {
                        scrollTop = 0;
                        return;
                    }
                    if (activeRow == m_party.size() - 1 && selectedRow == 0) {
                        selectedRow = m_party.size();
                        activeRow = selectedRow;
                        return;
                    }
                    if (activeRow == m_party.size() - 1 && selectedRow == m_party.size()) {
                        scrollTop = (byte) (m_party.size() - 10);
                        if (m_party.size() < 10) {
                            scrollTop = 0;
                            return;
                        }
                        break;
                    }
                    if (activeRow == scrollTop && scrollTop > 0) {
                        scrollTop--;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Yes/no prompt in the recruit city. Back returns to the world map; left or right flips
     * between the two answers.
     */
    private void keyRecruitPrompt(int key) {
        switch (key) {
            case -7:
                changeState((byte) -50, 0, 0, 0);
                break;
            case -6:
                animTick = 0;
                if (!m_recruitList.isEmpty()) {
                    // selectedUnit becomes a copy of the first offer, so the hire list opens with
                    // its details.
                    selectedUnit = new Character((Character) m_recruitList.elementAt(0));
                    entering = true;
                    // activeRow 0 is yes. selectedRow -100 tells handleNotice and drawNotice that this
                    // is the recruit flow.
                    if (activeRow == 0) {
                        changeState((byte) -57, 3, 0, -100);
                        return;
                    }
                    keyRecruitPrompt(-7);
                    return;
                }
                // With nobody to hire the message overlay opens and returnState is set to -55, the
                // locked-city state.
                entering = false;
                returnState = -55;
                setMenuState((byte) 99);
                return;
            case -4:
            case -3:
                activeRow = (activeRow + 1) % 2;
                return;
            default:
                break;
        }
    }

    /**
     * Hire list. prices holds one fee per roleId from 61 to 69, indexed by roleId - 61, so roleId
     * 64 costs 2000.
     */
    private void keyRecruit(int key) {
        switch (key) {
            case -7:
                changeState((byte) -53, 2, 0, 0);
                break;
            case -6:
                {
                    int[] prices = {1000, 1000, 1500, 2000, 2000, 2000, 3000, 3000, 5000};
                    selectedUnit = (Character) m_recruitList.elementAt(activeRow);
                    // A covered fee is paid, the event script is dropped and the hire turns into a
                    // one-member duel; roleId 61 costs 1000, so 1200 money leaves 200.
                    if (Character.money >= prices[selectedUnit.roleId - 61]) {
                        recruitRoleId = selectedUnit.roleId;
                        Character.money -= prices[selectedUnit.roleId - 61];
                        resetEvents();
                        recruitDuel = true;
                        // The old progress is parked in prevProgress while progress 21 marks the
                        // hire. keyEnterCity then opens team selection through recruitDuel.
                        prevProgress = progress;
                        progress = 21;
                        keyEnterCity(-6);
                        return;
                    }
                    // Not enough money: the fail notice opens over the hire list, which
                    // selectedRow -10 selects as its background.
                    selectedRow = -10;
                    setMenuState((byte) -56);
                    return;
                }
            case -2:
                // selectedUnit is reassigned after every cursor move so the detail panel matches
                // the offer under the cursor.
                activeRow = moveCursor(1, m_recruitList.size(), 9, activeRow);
                selectedUnit = (Character) m_recruitList.elementAt(activeRow);
                return;
            case -1:
                activeRow = moveCursor(0, m_recruitList.size(), 9, activeRow);
                selectedUnit = (Character) m_recruitList.elementAt(activeRow);
                return;
            default:
                break;
        }
    }

    /**
     * Any key after the notice opens the list it announced: the hire list when selectedRow is
     * -100, team selection otherwise, passing -10 or -60 as the new selectedRow.
     */
    private void handleNotice() {
        if (selectedRow == -100) {
            changeState((byte) -52, 0, 0, -10);
            return;
        }
        changeState((byte) -51, 0, 0, -60);
    }

    /**
     * Six rows wrap with left and right: 0 status, 1 skills, 2 equipment, 3 items, 4 shop, 5
     * system. The three member screens open on the lead member, with selectedUnit built from it
     * for the panels.
     */
    private void keyMainMenu(int key) {
        switch (key) {
            case -7:
                changeState((byte) -50, 0, 0, 0);
                break;
            case -6:
                switch (activeRow) {
                    case 0:
                        selectedMember = new PlayerStats();
                        selectedMember = (PlayerStats) m_party.elementAt(0);
                        selectedUnit = new Character(selectedMember);
                        changeState((byte) -47, 1, 0, 0);
                        return;
                    case 1:
                        selectedMember = new PlayerStats();
                        selectedMember = (PlayerStats) m_party.elementAt(0);
                        selectedUnit = new Character(selectedMember);
                        // The skill screen keeps the menu row in selectedRow and starts its skill
                        // cursor highlightFrame at 0.
                        selectedRow = activeRow;
                        highlightFrame = 0;
                        changeState((byte) -46, 1, 0, 0);
                        return;
                    case 2:
                        selectedMember = new PlayerStats();
                        selectedMember = (PlayerStats) m_party.elementAt(0);
                        selectedUnit = new Character(selectedMember);
                        highlightFrame = 0;
                        changeState((byte) -4, 1, 0, 0);
                        return;
                    case 3:
                        System.gc();
                        // Items open on the first category, ids 0 to 59, the same range as tab 0
                        // of filterCategory.
                        filterBag(0, 59);
                        highlightFrame = 0;
                        changeState((byte) -5, 1, 0, 0);
                        return;
                    case 4:
                        changeState((byte) -6, 0, 0, 0);
                        return;
                    case 5:
                        highlightFrame = 0;
                        changeState((byte) -7, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
                activeRow = (activeRow + 1) % 6;
                return;
            case -3:
                activeRow = (activeRow + 5) % 6;
                return;
            default:
                break;
        }
    }

    /**
     * Left and right cycle through the party and wrap at both ends; confirm and up or down do
     * nothing here. Back clears the selection and passes row 0.
     */
    private void keyStatus(int key) {
        switch (key) {
            case -7:
                selectedMember = null;
                selectedUnit = null;
                changeState((byte) -49, 2, 0, 0);
                break;
            case -6:
                return;
            case -4:
                activeRow = (activeRow + 1) % m_party.size();
                selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                selectedUnit = new Character(selectedMember);
                return;
            case -3:
                activeRow = (activeRow + m_party.size() - 1) % m_party.size();
                selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                selectedUnit = new Character(selectedMember);
                return;
            case -2:
                return;
            case -1:
                return;
            default:
                break;
        }
    }

    /**
     * highlightFrame is the skill cursor here. It goes back to 0 whenever the member changes, so
     * it never points past a shorter skill list; up and down move it within skillCount.
     */
    private void keySkills(int key) {
        switch (key) {
            case -7:
                highlightFrame = 0;
                selectedMember = null;
                selectedUnit = null;
                changeState((byte) -49, 2, 1, 0);
                break;
            case -6:
                return;
            case -4:
                highlightFrame = 0;
                activeRow = (activeRow + 1) % m_party.size();
                selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                selectedUnit = new Character(selectedMember);
                return;
            case -3:
                highlightFrame = 0;
                activeRow = (activeRow + m_party.size() - 1) % m_party.size();
                selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                selectedUnit = new Character(selectedMember);
                return;
            case -2:
                highlightFrame = moveCursor(1, selectedMember.skillCount, 5, highlightFrame);
                return;
            case -1:
                highlightFrame = moveCursor(0, selectedMember.skillCount, 5, highlightFrame);
                return;
            default:
                break;
        }
    }

    /**
     * Equipment screen: left and right switch member, up and down move over five slot rows that
     * wrap, and confirm lists the items that fit the slot.
     */
    private void keyEquip(int key) {
        switch (key) {
            case -7:
                selectedMember = null;
                selectedUnit = null;
                highlightFrame = 0;
                changeState((byte) -49, 2, 2, 0);
                break;
            case -6:
                // highlightFrame picks the slot: weapon, armor and helmet use the member's own
                // item types, the accessory row type 9 and the boots row type 8.
                switch (highlightFrame) {
                    case 0:
                        filterEquippable(selectedMember.weaponType);
                        break;
                    case 1:
                        filterEquippable(selectedMember.armorType);
                        break;
                    case 2:
                        filterEquippable(selectedMember.helmetType);
                        break;
                    case 3:
                        filterEquippable(9);
                        break;
                    case 4:
                        filterEquippable(8);
                        break;
                    default:
                        break;
                }
                // No matching item: show the notice. selectedRow -20 puts the equipment screen under
                // the message.
                if (m_listItems.size() < 1) {
                    selectedRow = -20;
                    entering = true;
                    animTick = 0;
                    setMenuState((byte) -9);
                    return;
                }
                currentItem = (Metrics) m_listItems.elementAt(0);
                // The member's row is kept in selectedRow while the choice list uses activeRow;
                // keyEquipSelect passes it back on return.
                changeState((byte) -8, 3, 0, activeRow);
                return;
            case -4:
                activeRow = (activeRow + 1) % m_party.size();
                selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                selectedUnit = new Character(selectedMember);
                highlightFrame = 0;
                return;
            case -3:
                activeRow = (activeRow + m_party.size() - 1) % m_party.size();
                selectedMember = (PlayerStats) m_party.elementAt(activeRow);
                selectedUnit = new Character(selectedMember);
                highlightFrame = 0;
                return;
            case -2:
                // Five slot rows wrap in both directions.
                highlightFrame = (highlightFrame + 1) % 5;
                return;
            case -1:
                highlightFrame = (highlightFrame + 4) % 5;
                return;
            default:
                break;
        }
    }

    /**
     * Item screen: left and right step through six category tabs, refilling m_listItems and
     * resetting the cursor; up and down move within a non-empty list. Confirm does nothing.
     */
    private void keyItems(int key) {
        switch (key) {
            case -7:
                changeState((byte) -49, 2, 3, selectedRow);
                break;
            case -6:
                return;
            case -4:
                activeRow = (activeRow + 1) % 6;
                highlightFrame = 0;
                scrollTop = 0;
                filterCategory(activeRow);
                return;
            case -3:
                activeRow = (activeRow + 5) % 6;
                highlightFrame = 0;
                scrollTop = 0;
                filterCategory(activeRow);
                return;
            case -2:
                if (!m_listItems.isEmpty()) {
                    highlightFrame = moveCursor(1, m_listItems.size(), 10, highlightFrame);
                    return;
                }
                break;
            case -1:
                if (!m_listItems.isEmpty()) {
                    highlightFrame = moveCursor(0, m_listItems.size(), 10, highlightFrame);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Buy or sell choice; left and right both flip between the two rows.
     */
    private void keyShopMenu(int key) {
        switch (key) {
            case -7:
                changeState((byte) -49, 0, 4, selectedRow);
                break;
            case -6:
                switch (activeRow) {
                    case 0:
                        highlightFrame = 0;
                        // Buying opens on stock category 0 and selects its first entry.
                        loadShop(0);
                        currentItem = (Metrics) m_listItems.elementAt(0);
                        changeState((byte) -10, 0, 0, activeRow);
                        return;
                    case 1:
                        highlightFrame = 0;
                        // Selling lists owned weapons first; currentItem stays unset when there
                        // are none.
                        filterBag(0, 59);
                        if (!m_listItems.isEmpty()) {
                            currentItem = (Metrics) m_listItems.elementAt(0);
                        }
                        changeState((byte) -11, 0, 0, activeRow);
                        break;
                    default:
                        break;
                }
                return;
            case -4:
                activeRow = (activeRow + 1) % 2;
                return;
            case -3:
                activeRow = (activeRow + 1) % 2;
                return;
            case -2:
                return;
            case -1:
                return;
            default:
                break;
        }
    }

    private void keySystem(int key) {
        switch (key) {
            case -7:
                changeState((byte) -49, 2, 5, selectedRow);
                break;
            case -6:
                // Row 0 just leaves, since left and right already applied the sound choice. Row 1
                // opens load (highlightFrame 0) or save (1). Row 2 with highlightFrame 1 clears all progress
                // and quits to the menu screen.
                switch (activeRow) {
                    case 0:
                        keySystem(-7);
                        return;
                    case 1:
                        animTick = 0;
                        selectedRow = 0;
                        switch (highlightFrame) {
                            case 0:
                                setMenuState((byte) -15);
                                return;
                            case 1:
                                setMenuState((byte) -14);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        switch (highlightFrame) {
                            case 0:
                                keySystem(-7);
                                return;
                            case 1:
                                {
                                    resetEvents();
                                    resetProgress();
                                    activeRow = 1;
                                    game.startScreen.menuState = 3;
                                    game.sceneLoader.startTransitionByMode(this, game.startScreen, (byte) 3);
                                    return;
                                }
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            case -4:
                // Left and right flip highlightFrame between the two choices of the current row
                // and apply the sound choice at once when the row is 0.
                highlightFrame = (highlightFrame + 1) % 2;
                applySoundOption();
                return;
            case -3:
                highlightFrame = (highlightFrame + 1) % 2;
                applySoundOption();
                return;
            case -2:
                // Up and down move among three rows and set the choice back to 0.
                highlightFrame = 0;
                activeRow = (byte) ((activeRow + 1) % 3);
                return;
            case -1:
                highlightFrame = 0;
                activeRow = (byte) ((activeRow + 2) % 3);
                return;
            default:
                break;
        }
    }

    /**
     * Each branch acts only when the setting changes, so repeated presses neither stop the music
     * twice nor restart it.
     */
    public final void applySoundOption() {
        // Only row 0 reacts. highlightFrame 0 mutes; 1 turns sound back on with track 1.
        switch (activeRow) {
            case 0:
                switch (highlightFrame) {
                    case 0:
                        if (soundEnabled) {
                            soundEnabled = false;
                            stopAllSounds();
                            return;
                        }
                        return;
                    case 1:
                        if (!soundEnabled) {
                            soundEnabled = true;
                            musicIndex = 1;
                            playSound(musicIndex);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Item choice for one equipment slot. Confirm equips the item under the cursor, rebuilds
     * selectedUnit so the panel shows the new totals and returns to the equipment screen with the
     * saved member row; back returns without a change. Up and down move over the list with six
     * rows visible.
     */
    private void keyEquipSelect(int key) {
        switch (key) {
            case -7:
                currentItem = null;
                m_listItems.removeAllElements();
                changeState((byte) -4, 3, selectedRow, selectedRow);
                break;
            case -6:
                currentItem = (Metrics) m_listItems.elementAt(activeRow);
                equip(selectedMember, (Metrics) m_listItems.elementAt(activeRow));
                selectedUnit = new Character(selectedMember);
                currentItem = null;
                m_listItems.removeAllElements();
                scrollTop = 0;
                changeState((byte) -4, 3, selectedRow, selectedRow);
                return;
            case -2:
                activeRow = moveCursor(1, m_listItems.size(), 6, activeRow);
                currentItem = (Metrics) m_listItems.elementAt(activeRow);
                return;
            case -1:
                activeRow = moveCursor(0, m_listItems.size(), 6, activeRow);
                currentItem = (Metrics) m_listItems.elementAt(activeRow);
                return;
            default:
                break;
        }
    }

    /**
     * Any key closes the no-equipment notice and returns to the equipment screen, keeping
     * activeRow and passing -20 as selectedRow.
     */
    private void handleNoEquip() {
        changeState((byte) -4, 0, activeRow, -20);
    }

    private void keyShopBuy(int key) {
        switch (key) {
            case -7:
                m_listItems.removeAllElements();
                currentItem = null;
                changeState((byte) -6, 2, selectedRow, selectedRow);
                break;
            case -6:
                if (!m_listItems.isEmpty()) {
                    // returnState -10 tells the count screen and the list drawing that this is a
                    // purchase.
                    currentItem = (Metrics) m_listItems.elementAt(highlightFrame);
                    returnState = -10;
                    // An item dearer than all the money skips the quantity prompt and opens the
                    // no-money notice, with animTick set to 20.
                    if (GameTables.itemDefs[currentItem.id].price > Character.money) {
                        currentItem = null;
                        animTick = 20;
                        setMenuState((byte) -20);
                        return;
                    }
                    setMenuState((byte) -12);
                    return;
                }
                break;
            case -4:
                highlightFrame = 0;
                scrollTop = 0;
                // Left and right step through six stock categories; taps on the tabs only switch
                // among the first four.
                activeRow = (activeRow + 1) % 6;
                loadShop(activeRow);
                return;
            case -3:
                highlightFrame = 0;
                scrollTop = 0;
                activeRow = (activeRow + 5) % 6;
                loadShop(activeRow);
                return;
            case -2:
                if (!m_listItems.isEmpty()) {
                    highlightFrame = moveCursor(1, m_listItems.size(), 10, highlightFrame);
                    return;
                }
                break;
            case -1:
                if (!m_listItems.isEmpty()) {
                    highlightFrame = moveCursor(0, m_listItems.size(), 10, highlightFrame);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Works like the buy list, but returnState -11 marks a sale and the list is the bag filtered
     * by category.
     */
    private void keyShopSell(int key) {
        switch (key) {
            case -7:
                currentItem = null;
                m_listItems.removeAllElements();
                changeState((byte) -6, 2, selectedRow, selectedRow);
                break;
            case -6:
                if (!m_listItems.isEmpty()) {
                    returnState = -11;
                    currentItem = (Metrics) m_listItems.elementAt(highlightFrame);
                    setMenuState((byte) -12);
                    return;
                }
                break;
            case -4:
                activeRow = (activeRow + 1) % 6;
                filterCategory(activeRow);
                return;
            case -3:
                activeRow = (activeRow + 5) % 6;
                filterCategory(activeRow);
                return;
            case -2:
                if (!m_listItems.isEmpty()) {
                    highlightFrame = moveCursor(1, m_listItems.size(), 10, highlightFrame);
                    return;
                }
                break;
            case -1:
                if (!m_listItems.isEmpty()) {
                    highlightFrame = moveCursor(0, m_listItems.size(), 10, highlightFrame);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Quantity prompt for buying (returnState -10) or selling (-11). Right raises the count while
     * a purchase stays affordable and below 99, or while a sale stays within the owned stack; left
     * lowers it to 0. Back leaves without trading.
     */
    private void keyTradeCount(int key) {
        switch (key) {
            case -7:
                m_tradeCount = 0;
                setMenuState(returnState);
                break;
            case -6:
                if (returnState == -10 && m_tradeCount > 0) {
                    // A purchase costs price times count, so 3 of an item priced 120 take 360.
                    Character.money -= GameTables.itemDefs[currentItem.id].price * m_tradeCount;
                    addItems(currentItem.id, m_tradeCount);
                    animTick = 0;
                    selectedRow = -40;
                    setMenuState((byte) -19);
                } else if (returnState == -11 && m_tradeCount > 0) {
                    // A sale pays a quarter of the price, rounded down before multiplying: 3 of an
                    // item priced 130 pay 32 * 3 = 96. The list is filtered again because the
                    // stack may be gone.
                    Character.money += GameTables.itemDefs[currentItem.id].price / 4 * m_tradeCount;
                    removeItems(currentItem.id, 0, m_tradeCount);
                    filterCategory(activeRow);
                    animTick = 0;
                    selectedRow = -40;
                    currentItem = null;
                    setMenuState((byte) -19);
                }
                // A count of 0 trades nothing and leaves the prompt open.
                m_tradeCount = 0;
                // The cursor is pulled back inside the list when the list shrank.
                if (highlightFrame >= m_listItems.size()) {
                    highlightFrame = m_listItems.size() - 1;
                    return;
                }
                break;
            case -4:
                if (returnState == -10) {
                    if (GameTables.itemDefs[currentItem.id].price * (m_tradeCount + 1) <= Character.money && m_tradeCount < 99) {
                        m_tradeCount++;
                        return;
                    }
                    break;
                }
                if (returnState == -11 && currentItem.count > m_tradeCount) {
                    m_tradeCount++;
                    return;
                }
                break;
            case -3:
                if (m_tradeCount > 0) {
                    m_tradeCount--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void keyTradeDone(int key) {
        switch (key) {
            case -6:
                // returnState is -10 or -11, so this goes back to the buy or sell list. selectedRow
                // -40 is the trade message code.
                changeState(returnState, 0, activeRow, -40);
                break;
            default:
                break;
        }
    }

    /**
     * Separate sound screen: row 0 turns sound on with track 1, row 1 turns it off; back returns
     * to the system menu with the cursor on row 0.
     */
    private void keySound(int key) {
        switch (key) {
            case -7:
                activeRow = 0;
                setMenuState((byte) -7);
                break;
            case -6:
                switch (activeRow) {
                    case 0:
                        if (!soundEnabled) {
                            soundEnabled = true;
                            musicIndex = 1;
                            playSound(musicIndex);
                        }
                        return;
                    case 1:
                        if (soundEnabled) {
                            soundEnabled = false;
                            stopAllSounds();
                        }
                        return;
                    default:
                        return;
                }
            case -2:
                activeRow = (activeRow + 1) % 2;
                return;
            case -1:
                activeRow = (activeRow + 1) % 2;
                return;
            default:
                break;
        }
    }

    /**
     * Three save slots wrap with up and down. Confirm sets m_storySubState to 0 so the save stores
     * the city id rather than battle data, and the saving animation then writes the slot.
     */
    private void keySave(int key) {
        switch (key) {
            case -7:
                setMenuState((byte) -7);
                break;
            case -6:
                animTick = 0;
                m_storySubState = 0;
                setMenuState((byte) -16);
                return;
            case -2:
                selectedRow++;
                selectedRow %= 3;
                return;
            case -1:
                selectedRow += 2;
                selectedRow %= 3;
                return;
            default:
                break;
        }
    }

    /**
     * Three load slots wrap with up and down; confirm opens a confirmation screen for the chosen
     * slot.
     */
    private void keyLoad(int key) {
        switch (key) {
            case -7:
                setMenuState((byte) -7);
                break;
            case -6:
                animTick = 0;
                setMenuState((byte) -18);
                return;
            case -2:
                selectedRow++;
                selectedRow %= 3;
                return;
            case -1:
                selectedRow += 2;
                selectedRow %= 3;
                return;
            default:
                break;
        }
    }

    /**
     * A negative slotProgress marks an empty slot and sends the player back to the slot list.
     * Otherwise the current run is wiped and released before loadGame fills it in, and the target
     * screen depends on whether the save was taken in battle.
     */
    private void keyLoadConfirm(int key) {
        switch (key) {
            case -7:
                animTick = 0;
                setMenuState((byte) -15);
                break;
            case -6:
                if (StartScreen.slotProgress[selectedRow] >= 0) {
                    resetEvents();
                    resetProgress();
                    m_bagItems.removeAllElements();
                    releaseResources();
                    loadGame(selectedRow);
                    selectedRow = 0;
                    if (m_storySubState == 1) {
                        // Held at -1 while the transition starts, because releaseResources()
                        // frees nothing at -1, then set back to 1.
                        m_storySubState = -1;
                        game.sceneLoader.startTransitionByMode(this, game.battleScene, (byte) 3);
                        m_storySubState = 1;
                        musicIndex = 6;
                    } else {
                        // Held at -1 as well: this screen is also the target, and the map
                        // loadGame just loaded must survive the transition's releaseResources().
                        m_storySubState = -1;
                        game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) -49);
                        m_storySubState = 0;
                        musicIndex = 0;
                    }
                    playSound(musicIndex);
                    return;
                }
                animTick = 0;
                setMenuState((byte) -15);
                return;
            default:
                break;
        }
    }

    /**
     * Any key closes the no-money notice and returns to the buy list.
     */
    private void handleNoMoney() {
        setMenuState((byte) -10);
    }

    /**
     * Prompt shown on arriving at a city. Back closes it through the message overlay, drops any
     * selection and returns to the world map.
     */
    private void keyCityPrompt(int key) {
        switch (key) {
            case -7:
                animTick = 0;
                entering = false;
                selectedMember = null;
                selectedUnit = null;
                prevProgress = -1;
                returnState = -50;
                setMenuState((byte) 99);
                break;
            case -6:
                {
                    // A city opens when any m_mapFlags entry equals its index, or when its own
                    // entry at index city + 1 is not negative. At progress 2 the table begins {3,
                    // -1, -1, 1, ...}: city 3 opens as the story city and city 2 because its entry
                    // is 1.
                    int locked = 1;
                    for (int i = 0; i < m_mapFlags.length; i++) {
                        if (m_mapFlags[i] == m_curStageID || i - 1 == m_curStageID && m_mapFlags[i] >= 0) {
                            locked = 0;
                            break;
                        }
                    }
                    // The recruit city 11 also needs someone to hire, and skips the enter prompt
                    // by calling keyEnterCity directly.
                    if (locked == 0 && (m_curStageID != 11 || !m_recruitList.isEmpty())) {
                        if (m_curStageID == 11) {
                            activeRow = 0;
                            keyEnterCity(-6);
                            return;
                        }
                        changeState((byte) -21, 0, 0, 0);
                        return;
                    }
                    changeState((byte) -55, 0, 0, 0);
                    return;
                }
            case -2:
                animTick -= 8;
                return;
            case -1:
                animTick += 4;
                return;
            default:
                break;
        }
    }

    private void keyEnterCity(int key) {
        switch (key) {
            case -7:
                animTick = 0;
                entering = false;
                selectedMember = null;
                selectedUnit = null;
                prevProgress = -1;
                returnState = -50;
                setMenuState((byte) 99);
                break;
            case -6:
                // State 12 or a recruit duel starts team selection with a fresh table: every slot
                // -1 and count 0. Outside a recruit duel the first member (id 0) is preselected
                // and the count is 1.
                if (menuState == 12 || recruitDuel) {
                    selectedMember = new PlayerStats();
                    selectedMember = (PlayerStats) m_party.elementAt(0);
                    teamPicks = null;
                    teamPicks = new byte[10];
                    for (int i = 0; i < 9; i++) {
                        teamPicks[i] = -1;
                    }
                    teamPicks[9] = 0;
                    if (!recruitDuel) {
                        teamPicks[0] = 0;
                        teamPicks[9] = 1;
                    }
                    changeState((byte) -57, 3, 0, 0);
                } else if (activeRow == 0) {
                    System.out.println(new StringBuffer("curMapIndex = ").append(m_curStageID).toString());
                    int result;
                    // resolveCity decides what the city does: 11 opens the hire prompt, 10 moves
                    // the story to the progress stored for this city and opens team selection
                    // through state 12, 100 starts the story scene through transition mode 1, and
                    // a negative result sets returnState to the locked state.
                    if ((result = resolveCity(m_curStageID)) >= 0) {
                        animTick = 0;
                        if (result == 11) {
                            changeState((byte) -53, 0, 0, 0);
                        } else {
                            if (result == 10) {
                                setMenuState((byte) 12);
                                return;
                            }
                            if (result == 100) {
                                resetEvents();
                                System.out.println(new StringBuffer("GameEventReader.m_sEventIndex=")
                                        .append(EventReader.scriptIndex).toString());
                                game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) 1);
                                return;
                            }
                        }
                    } else {
                        returnState = -55;
                    }
                } else {
                    // activeRow 1 declines the prompt and backs out.
                    keyEnterCity(-7);
                }
                // Every path that did not return ends in the message overlay.
                setMenuState((byte) 99);
                return;
            case -4:
                activeRow = (activeRow + 1) % 2;
                return;
            case -3:
                activeRow = (activeRow + 1) % 2;
                return;
            default:
                break;
        }
    }

    /**
     * Any key closes the locked-city notice through the overlay, with returnState -50, the world
     * map.
     */
    private void handleLocked() {
        entering = false;
        animTick = 0;
        returnState = -50;
        setMenuState((byte) 99);
    }

    /**
     * Any key closes the hire-failed notice through the overlay, with returnState -52, the hire
     * list.
     */
    private void handleRecruitFail() {
        entering = false;
        animTick = 0;
        returnState = -52;
        setMenuState((byte) 99);
    }

    /**
     * Acts only once drawDialog has finished a page, and ignores key code 0. A line longer than
     * the page goes on: moving the counter one past the page boundary lets drawDialog reveal the
     * next page. With 18 characters per line a page holds 36, so a 50-character line stops at 36,
     * a key moves it to 37, and the rest appears up to 50. A finished line moves to the next row,
     * which starts at 0 without the entry animation; after the last row playback resumes in state
     * 1.
     */
    private void keyDialog(int key) {
        if (m_pageDone && key != 0) {
            if (m_textProgress < m_dialogLines[m_talkIndex][1].length()) {
                m_textProgress++;
                return;
            }
            m_talkIndex++;
            if (m_talkIndex >= m_dialogLines.length) {
                m_textProgress = -2;
                m_talkIndex = 0;
                setMenuState((byte) 1);
            } else {
                m_textProgress = 0;
                m_speakerSide = (byte) findSpeaker(m_dialogLines[m_talkIndex][0]);
            }
            m_pageDone = false;
        }
    }

    /**
     * Any non-zero key starts the page's fade-out; drawCaption shows the next page once it has
     * faded.
     */
    private void keyCaption(int key) {
        if (key != 0) {
            m_sceneFading = true;
        }
    }

    /**
     * Same as keyCaption, for picture pages.
     */
    private void keyPicture(int key) {
        if (key != 0) {
            m_sceneFading = true;
        }
    }

    /**
     * The first tap on a menu row selects it and a second tap on the selected row confirms. The
     * area at the lower left acts as the confirm soft key.
     */
    private void touchMainMenu(int x, int y) {
        int hit;
        if ((hit = getHitIndex(x, y, 0, GameTables.screenHeight - 140 - 47, 100, 140, 7, true)) >= 0) {
            if (activeRow != hit) {
                activeRow = (byte) hit;
            } else {
                keyMainMenu(-6);
            }
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keyMainMenu(-6);
        }
    }

    /**
     * The two arrow buttons near the top switch to the previous or next member; the area at the
     * lower right is back.
     */
    private void touchStatus(int x, int y) {
        if (isInside(x, y, 18, 4, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyStatus(-3);
        }
        if (isInside(x, y, 85, 4, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyStatus(-4);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyStatus(-7);
        }
    }

    /**
     * Four tappable slot rows (select, then confirm on a second tap), the member arrows at the top
     * and the two soft-key areas.
     */
    private void touchEquip(int x, int y) {
        int hit;
        if ((hit = getHitIndex(x, y, 8, GameTables.screenHeight - 140, 223, 52, 4, true)) >= 0) {
            if (highlightFrame != hit) {
                highlightFrame = hit;
            } else {
                keyEquip(-6);
            }
        }
        if (isInside(x, y, 18, 4, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyEquip(-3);
        }
        if (isInside(x, y, 85, 4, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyEquip(-4);
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keyEquip(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyEquip(-7);
        }
    }

    /**
     * Category tabs are checked first and consume the tap. The list area holds 12 rows in 156
     * pixels, and the row plus scrollTop gives the item. Tapping the top row of a scrolled list,
     * or the bottom row with more below, puts the cursor next to it and sends an up or down key,
     * so the move goes through moveCursor as with keys. With scrollTop 3, tapping row 0 sets the
     * cursor to 4 and sends up.
     */
    private void touchItems(int x, int y) {
        if (touchCategoryTabs(x, y)) {
            return;
        }
        int size = m_listItems.size();
        int hit = getHitIndex(x, y, 8, 59, 223, 156, 12, true);
        if (size > hit && hit >= 0) {
            if (scrollTop > 0) {
                if (highlightFrame != hit + scrollTop) {
                    if (hit == 0) {
                        highlightFrame = hit + scrollTop + 1;
                        keyItems(-1);
                    } else if (hit == 11 && size > 12 + scrollTop) {
                        highlightFrame = hit + scrollTop - 1;
                        keyItems(-2);
                    } else {
                        highlightFrame = hit + scrollTop;
                    }
                } else {
                    keyItems(-6);
                }
            } else if (scrollTop == 0) {
                if (highlightFrame != hit) {
                    if (hit == 11 && size > 12) {
                        highlightFrame = hit - 1;
                        keyItems(-2);
                    } else {
                        highlightFrame = hit;
                    }
                } else {
                    keyItems(-6);
                }
            }
        }
        // The arrows beside the tabs step the category like left and right keys.
        if (isInside(x, y, 118, 37, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyItems(-3);
        }
        if (isInside(x, y, GameTables.screenWidth - 27, 37, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyItems(-4);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyItems(-7);
        }
    }

    /**
     * Same tap layout as touchItems, driving keyShopBuy, plus both soft-key areas.
     */
    private void touchShopBuy(int x, int y) {
        if (touchCategoryTabs(x, y)) {
            return;
        }
        int size = m_listItems.size();
        int hit = getHitIndex(x, y, 8, 59, 223, 156, 12, true);
        if (size > hit && hit >= 0) {
            if (scrollTop > 0) {
                if (highlightFrame != hit + scrollTop) {
                    if (hit == 0) {
                        highlightFrame = hit + scrollTop + 1;
                        keyShopBuy(-1);
                    } else if (hit == 11 && m_listItems.size() > 12 + scrollTop) {
                        highlightFrame = hit + scrollTop - 1;
                        keyShopBuy(-2);
                    } else {
                        highlightFrame = hit + scrollTop;
                    }
                } else {
                    keyShopBuy(-6);
                }
            } else if (scrollTop == 0) {
                if (highlightFrame != hit) {
                    if (hit == 11 && m_listItems.size() > 12) {
                        highlightFrame = hit - 1;
                        keyShopBuy(-2);
                    } else {
                        highlightFrame = hit;
                    }
                } else {
                    keyShopBuy(-6);
                }
            }
        }
        if (isInside(x, y, 118, 37, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyShopBuy(-3);
        }
        if (isInside(x, y, GameTables.screenWidth - 27, 37, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyShopBuy(-4);
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keyShopBuy(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyShopBuy(-7);
        }
    }

    /**
     * Same tap layout as touchShopBuy, driving keyShopSell.
     */
    private void touchShopSell(int x, int y) {
        if (touchCategoryTabs(x, y)) {
            return;
        }
        int size = m_listItems.size();
        int hit = getHitIndex(x, y, 8, 59, 223, 156, 12, true);
        if (size > hit && hit >= 0) {
            if (scrollTop > 0) {
                if (highlightFrame != hit + scrollTop) {
                    if (hit == 0) {
                        highlightFrame = hit + scrollTop + 1;
                        keyShopSell(-1);
                    } else if (hit == 11 && m_listItems.size() > 12 + scrollTop) {
                        highlightFrame = hit + scrollTop - 1;
                        keyShopSell(-2);
                    } else {
                        highlightFrame = hit + scrollTop;
                    }
                } else {
                    keyShopSell(-6);
                }
            } else if (scrollTop == 0) {
                if (highlightFrame != hit) {
                    if (hit == 11 && m_listItems.size() > 12) {
                        highlightFrame = hit - 1;
                        keyShopSell(-2);
                    } else {
                        highlightFrame = hit;
                    }
                } else {
                    keyShopSell(-6);
                }
            }
        }
        if (isInside(x, y, 118, 37, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyShopSell(-3);
        }
        if (isInside(x, y, GameTables.screenWidth - 27, 37, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keyShopSell(-4);
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keyShopSell(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyShopSell(-7);
        }
    }

    /**
     * Row taps select and then confirm; the arrows at the top flip the choice in the current row.
     */
    private void touchSystem(int x, int y) {
        int hit;
        if ((hit = getHitIndex(x, y, 0, GameTables.screenHeight - 47 - 80, 100, 80, 4, true)) >= 0) {
            if (activeRow != hit) {
                activeRow = hit;
            } else {
                keySystem(-6);
            }
        }
        if (isInside(x, y, 18, 4, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keySystem(-3);
        }
        if (isInside(x, y, 85, 4, uiImages[4].getWidth() / 2, uiImages[4].getHeight())) {
            keySystem(-4);
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keySystem(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keySystem(-7);
        }
    }

    /**
     * Five rows in 65 pixels, scrolled the same way as touchItems but moving activeRow.
     */
    private void touchEquipSelect(int x, int y) {
        int size = m_listItems.size();
        int hit = getHitIndex(x, y, 8, GameTables.screenHeight - 140, 224, 65, 5, true);
        if (size > hit && hit >= 0) {
            if (scrollTop > 0) {
                if (activeRow != hit + scrollTop) {
                    if (hit == 0) {
                        activeRow = hit + scrollTop + 1;
                        keyEquipSelect(-1);
                    } else if (hit == 4 && m_listItems.size() > 5 + scrollTop) {
                        activeRow = hit + scrollTop - 1;
                        keyEquipSelect(-2);
                    } else {
                        activeRow = hit + scrollTop;
                    }
                } else {
                    keyEquipSelect(-6);
                }
            } else if (scrollTop == 0) {
                if (activeRow != hit) {
                    if (hit == 4 && m_listItems.size() > 5) {
                        activeRow = hit - 1;
                        keyEquipSelect(-2);
                    } else {
                        activeRow = hit;
                    }
                } else {
                    keyEquipSelect(-6);
                }
            }
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keyEquipSelect(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyEquipSelect(-7);
        }
    }

    /**
     * The left arrow lowers and the right arrow raises the count; the soft-key areas confirm or
     * cancel.
     */
    private void touchTradeCount(int x, int y) {
        if (isInside(x, y, GameTables.screenWidth - 63, GameTables.screenHeight / 2 - 5 - 17, uiImages[4].getWidth() / 2,
                uiImages[4].getHeight())) {
            keyTradeCount(-3);
        }
        if (isInside(x, y, GameTables.screenWidth - 27, GameTables.screenHeight / 2 - 5 - 17, uiImages[4].getWidth() / 2,
                uiImages[4].getHeight())) {
            keyTradeCount(-4);
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keyTradeCount(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyTradeCount(-7);
        }
    }

    /**
     * Two rows in 40 pixels: the first tap selects, the second applies.
     */
    private void touchSound(int x, int y) {
        int hit;
        if ((hit = getHitIndex(x, y, 0, GameTables.screenHeight - 47 - 40, 100, 40, 2, true)) >= 0) {
            if (activeRow != hit) {
                activeRow = hit;
            } else {
                keySound(-6);
            }
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keySound(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keySound(-7);
        }
    }

    /**
     * Three slot rows in a 144-pixel band centred on the screen; a second tap on the chosen slot
     * confirms.
     */
    private void touchLoad(int x, int y) {
        int hit;
        if ((hit = getHitIndex(x, y, 0, (GameTables.screenHeight - 144) / 2, GameTables.screenWidth, 144, 3, true)) >= 0) {
            if (selectedRow != hit) {
                selectedRow = hit;
            } else {
                keyLoad(-6);
            }
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keyLoad(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keyLoad(-7);
        }
    }

    /**
     * Same layout as touchLoad, driving keySave.
     */
    private void touchSave(int x, int y) {
        int hit;
        if ((hit = getHitIndex(x, y, 0, (GameTables.screenHeight - 144) / 2, GameTables.screenWidth, 144, 3, true)) >= 0) {
            if (selectedRow != hit) {
                selectedRow = hit;
            } else {
                keySave(-6);
            }
        }
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            keySave(-6);
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            keySave(-7);
        }
    }

    /**
     * A 70 by 14 strip at the top right holds five tabs. On the buy screen only the first four
     * switch the stock, though a tap on the fifth is still consumed; elsewhere any tab filters the
     * bag again. Returns true when a tab was hit so the caller ignores the tap otherwise.
     */
    private boolean touchCategoryTabs(int x, int y) {
        int hit;
        if ((hit = getHitIndex(x, y, GameTables.screenWidth - 103, 36, 70, 14, 5, false)) >= 0) {
            if (menuState == -10) {
                if (hit < 4) {
                    activeRow = hit;
                    loadShop(activeRow);
                }
                return true;
            }
            activeRow = hit;
            filterCategory(activeRow);
            return true;
        }
        return false;
    }

    /**
     * Paints the world map: a two by two background, an overlay, two looping animations, one icon
     * per city, the standing marker unless walking, the name label of the target city and a
     * bobbing arrow on it. Nothing is painted while returnState is -51.
     */
    private void drawWorldMap() {
        if (returnState == -51) {
            return;
        }
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(textImages[0], 0, 0, 0);
        graphics.drawImage(textImages[16], textImages[0].getWidth(), 0, 0);
        graphics.drawImage(textImages[17], 0, textImages[0].getHeight(), 0);
        graphics.drawImage(textImages[18], textImages[17].getWidth(), textImages[16].getHeight(), 0);
        graphics.drawImage(textImages[15], 0, 0, 0);
        // Two-frame animation: the clip shows half the image and the image shifts by half its
        // width every 12 frames.
        graphics.setClip(20 * scale + offsetX, 44 * scale + offsetY, textImages[4].getWidth() / 2, textImages[4].getHeight());
        graphics.drawImage(textImages[4], 20 * scale + offsetX - textImages[4].getWidth() / 2 * (game.frameCount / 12 % 2),
                44 * scale + offsetY, 0);
        // Three frames across, switching every 12 frames.
        graphics.setClip(GameTables.screenWidth - textImages[5].getWidth() / 3 + offsetX, 159 * scale + offsetY,
                textImages[5].getWidth() / 3, textImages[5].getHeight());
        graphics.drawImage(textImages[5],
                GameTables.screenWidth - textImages[5].getWidth() / 3 + offsetX - textImages[5].getWidth() / 3 * (game.frameCount / 12 % 3),
                159 * scale + offsetY, 0);
        // City icons are three frames wide: frame 0 for the story city m_mapFlags[0] and for city
        // m_mapFlags[12], the last third when the city's own entry is above 0, and the middle
        // third otherwise. Each icon sits a quarter of its width and height up and left of the
        // spawn point.
        for (int city = 0; city < GameTables.spawnPoints.length; city++) {
            int frameX;
            if (m_mapFlags[0] != city && city != m_mapFlags[12]) {
                if (m_mapFlags[city + 1] > 0) {
                    frameX = textImages[8].getWidth() * 2 / 3;
                } else {
                    frameX = textImages[8].getWidth() / 3;
                }
            } else {
                frameX = 0;
            }
            graphics.setClip(GameTables.spawnPoints[city][0] - textImages[8].getWidth() / 4,
                    GameTables.spawnPoints[city][1] - textImages[8].getHeight() / 4, textImages[8].getWidth() / 3, GameTables.screenHeight);
            graphics.drawImage(textImages[8], GameTables.spawnPoints[city][0] - textImages[8].getWidth() / 4 - frameX,
                    GameTables.spawnPoints[city][1] - textImages[8].getHeight() / 4, 0);
        }
        if (menuState != -54) {
            // Standing frames are 0 to 2. Facing left draws frame 0 mirrored, anchored 24 pixels
            // further right than the other facings.
            m_playerSprite.setFrame(m_playerDir % 3);
            m_playerSprite.setPart(m_markerFrame % m_playerSprite.getPartCount());
            if (m_playerDir == 3) {
                graphics.translate(m_markerX + 12, m_markerY + GameTables.itemHeight);
                m_playerSprite.toggleMirror();
                m_playerSprite.paintFrame(graphics);
                m_playerSprite.toggleMirror();
                graphics.translate(-m_markerX - 12, -m_markerY - GameTables.itemHeight);
            } else {
                graphics.translate(m_markerX - 12, m_markerY + GameTables.itemHeight);
                m_playerSprite.paintFrame(graphics);
                graphics.translate(-m_markerX + 12, -m_markerY - GameTables.itemHeight);
            }
            m_markerFrame = (byte) ((m_markerFrame + 1) % 127);
        }
        // The label image stacks 12 city names; the clip shows one row, and raising the image by
        // (1 + m_mapID) rows puts row m_mapID inside it.
        graphics.setClip(GameTables.spawnPoints[m_mapID][0] - textImages[19].getWidth() / 2,
                GameTables.spawnPoints[m_mapID][1] - textImages[19].getHeight() / 12, textImages[19].getWidth(),
                textImages[19].getHeight() / 12);
        graphics.drawImage(textImages[19], GameTables.spawnPoints[m_mapID][0] - textImages[19].getWidth() / 2,
                GameTables.spawnPoints[m_mapID][1] - textImages[19].getHeight() * (1 + m_mapID) / 12, 0);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        // Anchor 24 is TOP | RIGHT; the arrow steps one pixel right and up every three frames
        // through three positions.
        graphics.drawImage(textImages[9], GameTables.spawnPoints[m_mapID][0] + game.frameCount / 3 % 3,
                GameTables.spawnPoints[m_mapID][1] - game.frameCount / 3 % 3, 24);
    }

    // Moves the player marker along m_movePath, one step per frame
    private void drawWalking() {
        // At the waypoint: move on to the next one and choose a step. The longer axis moves 4
        // pixels a frame and the shorter one gets the integer ratio of the distances times 4, but
        // at least 1 toward the target. From {84, 126} to {51, 129} the step is {-4, 1}, since 3 /
        // 33 rounds down to 0.
        if (m_markerX == m_movePath[m_pathIndex][0] && m_markerY == m_movePath[m_pathIndex][1]) {
            m_pathIndex++;
            // A {0, 0} row ends the route: the path is dropped and the state goes to returnState.
            if (m_movePath[m_pathIndex][0] == 0 && m_movePath[m_pathIndex][1] == 0) {
                m_pathIndex = 0;
                m_movePath = null;
                setMenuState(returnState);
                return;
            }
            // When both distances are equal no branch applies and the previous step is kept; this
            // is how a repeated junction point is passed in one frame.
            if (Math.abs(m_markerX - m_movePath[m_pathIndex][0]) < Math.abs(m_markerY - m_movePath[m_pathIndex][1])
                    && m_markerY > m_movePath[m_pathIndex][1]) {
                m_stepY = -4;
                if (m_markerX > m_movePath[m_pathIndex][0]) {
                    m_stepX = (m_markerX - m_movePath[m_pathIndex][0]) / (m_markerY - m_movePath[m_pathIndex][1]) * m_stepY;
                    if (m_stepX == 0) {
                        m_stepX = -1;
                    }
                } else {
                    m_stepX = -((m_movePath[m_pathIndex][0] - m_markerX) / (m_markerY - m_movePath[m_pathIndex][1])) * m_stepY;
                    if (m_stepX == 0) {
                        m_stepX = 1;
                    }
                }
                m_playerDir = 2;
            } else if (Math.abs(m_markerX - m_movePath[m_pathIndex][0]) < Math.abs(m_markerY - m_movePath[m_pathIndex][1])
                    && m_markerY < m_movePath[m_pathIndex][1]) {
                m_stepY = 4;
                if (m_markerX > m_movePath[m_pathIndex][0]) {
                    m_stepX = -((m_markerX - m_movePath[m_pathIndex][0]) / (m_markerY - m_movePath[m_pathIndex][1]) * m_stepY);
                    if (m_stepX == 0) {
                        m_stepX = -1;
                    }
                } else {
                    m_stepX = (m_movePath[m_pathIndex][0] - m_markerX) / (m_markerY - m_movePath[m_pathIndex][1]) * m_stepY;
                    if (m_stepX == 0) {
                        m_stepX = 1;
                    }
                }
                m_playerDir = 1;
            } else if (Math.abs(m_markerX - m_movePath[m_pathIndex][0]) > Math.abs(m_markerY - m_movePath[m_pathIndex][1])
                    && m_markerX > m_movePath[m_pathIndex][0]) {
                m_stepX = -4;
                if (m_markerY > m_movePath[m_pathIndex][1]) {
                    m_stepY = (m_markerY - m_movePath[m_pathIndex][1]) / (m_markerX - m_movePath[m_pathIndex][0]) * m_stepX;
                    if (m_stepY == 0) {
                        m_stepY = -1;
                    }
                } else {
                    m_stepY = -((m_movePath[m_pathIndex][1] - m_markerY) / (m_markerX - m_movePath[m_pathIndex][0]) * m_stepX);
                    if (m_stepY == 0) {
                        m_stepY = 1;
                    }
                }
                m_playerDir = 3;
            } else if (Math.abs(m_markerX - m_movePath[m_pathIndex][0]) > Math.abs(m_markerY - m_movePath[m_pathIndex][1])
                    && m_markerX < m_movePath[m_pathIndex][0]) {
                m_stepX = 4;
                if (m_markerY > m_movePath[m_pathIndex][1]) {
                    m_stepY = -((m_markerY - m_movePath[m_pathIndex][1]) / (m_markerX - m_movePath[m_pathIndex][0])) * m_stepX;
                    if (m_stepY == 0) {
                        m_stepY = -1;
                    }
                } else {
                    m_stepY = (m_movePath[m_pathIndex][1] - m_markerY) / (m_markerX - m_movePath[m_pathIndex][0]) * m_stepX;
                    if (m_stepY == 0) {
                        m_stepY = 1;
                    }
                }
                m_playerDir = 0;
            }
        } else {
            // Between waypoints each axis is clamped at the target so it never passes it, and an
            // axis that has arrived stays pinned while the other finishes. In the example y
            // reaches 129 after three frames while x keeps moving until it is clamped at 51.
            m_markerX += m_stepX;
            m_markerY += m_stepY;
            if (m_stepX > 0 && m_stepY > 0) {
                if (m_markerX > m_movePath[m_pathIndex][0]) {
                    m_markerX = m_movePath[m_pathIndex][0];
                }
                if (m_markerY > m_movePath[m_pathIndex][1]) {
                    m_markerY = m_movePath[m_pathIndex][1];
                }
            } else if (m_stepX > 0 && m_stepY < 0) {
                if (m_markerX > m_movePath[m_pathIndex][0]) {
                    m_markerX = m_movePath[m_pathIndex][0];
                }
                if (m_markerY < m_movePath[m_pathIndex][1]) {
                    m_markerY = m_movePath[m_pathIndex][1];
                }
            } else if (m_stepX < 0 && m_stepY < 0) {
                if (m_markerX < m_movePath[m_pathIndex][0]) {
                    m_markerX = m_movePath[m_pathIndex][0];
                }
                if (m_markerY < m_movePath[m_pathIndex][1]) {
                    m_markerY = m_movePath[m_pathIndex][1];
                }
            } else if (m_stepX < 0 && m_stepY > 0) {
                if (m_markerX < m_movePath[m_pathIndex][0]) {
                    m_markerX = m_movePath[m_pathIndex][0];
                }
                if (m_markerY > m_movePath[m_pathIndex][1]) {
                    m_markerY = m_movePath[m_pathIndex][1];
                }
            }
        }
        // Walking frames are 3 to 5, the standing frames plus 3.
        m_playerSprite.setFrame(m_playerDir % 3 + 3);
        m_playerSprite.setPart(m_markerFrame % m_playerSprite.getPartCount());
        if (m_playerDir == 3) {
            graphics.translate(m_markerX + 12, m_markerY + GameTables.itemHeight);
            m_playerSprite.toggleMirror();
            m_playerSprite.paintFrame(graphics);
            m_playerSprite.toggleMirror();
            graphics.translate(-m_markerX - 12, -m_markerY - GameTables.itemHeight);
        } else {
            graphics.translate(m_markerX - 12, m_markerY + GameTables.itemHeight);
            m_playerSprite.paintFrame(graphics);
            graphics.translate(-m_markerX + 12, -m_markerY - GameTables.itemHeight);
        }
        m_markerFrame = (byte) ((m_markerFrame + 1) % 127);
    }

    /**
     * Team selection screen: title panels, the selected member's job portrait and level, the
     * member list with a tick on each picked member, the pick count against its limit (1 in a
     * recruit duel, otherwise 5) and the confirm row.
     */
    private void drawTeamSelect() {
        int[] style = new int[3];
        style[0] = 32;
        drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
        drawTiles(9 * scale, 3 * scale, GameTables.screenWidth - 18 * scale, GameTables.screenHeight - 6 * scale, 8);
        drawPanel(65 * scale, 8 * scale, 93 * scale, 16 * scale, 0, style);
        style[0] = 30;
        style[1] = 211;
        style[2] = 241;
        // offsetY is raised only around this panel and restored at once, since every later panel
        // also reads it.
        offsetY += 43 * scale;
        drawPanel(11 * scale, 30 * scale, 196 * scale, 274 * scale, 3, style);
        offsetY -= 43 * scale;
        style[0] = 32;
        drawPanel(83 * scale, 39 * scale, 57 * scale, 16 * scale, 0, style);
        drawPanel(61 * scale, 282 * scale, 93 * scale, 16 * scale, 0, style);
        graphics.setClip(79 * scale + offsetX, 14 * scale + offsetY, uiImages[36].getWidth(), uiImages[36].getHeight());
        graphics.drawImage(uiImages[36], 79 * scale + offsetX, 14 * scale + offsetY, 0);
        graphics.setClip(99 * scale + offsetX, 14 * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], 77 * scale + offsetX, -207 * scale + offsetY, 0);
        graphics.setClip(94 * scale + offsetX, 45 * scale + offsetY, uiImages[49].getWidth(), uiImages[49].getHeight() / 4);
        // The job portrait sheet holds four rows, one per job.
        graphics.drawImage(uiImages[49], 94 * scale + offsetX, 45 * scale + offsetY - uiImages[49].getHeight() * selectedMember.job / 4, 0);
        graphics.setClip(128 * scale + offsetX, 51 * scale + offsetY, uiImages[29].getWidth(), uiImages[29].getHeight());
        graphics.drawImage(uiImages[29], 128 * scale + offsetX, 51 * scale + offsetY, 0);
        drawNumberLeftAligned(selectedMember.level, 141 * scale + offsetX, 50 * scale + offsetY, 0, uiImages[25], graphics);
        if (!m_party.isEmpty() && selectedMember != null) {
            if (activeRow < m_party.size()) {
                drawPanel(29 * scale, (71 + activeRow * 17) * scale, 170 * scale, 16 * scale, 0, style);
                graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                graphics.drawImage(uiImages[14], 56 - game.frameCount / 3 % 3, (80 + (activeRow - scrollTop) * 17) * scale + offsetY, 0);
                if (teamPicks[((PlayerStats) m_party.elementAt(activeRow)).id] == ((PlayerStats) m_party.elementAt(activeRow)).id) {
                    graphics.setClip(189 * scale + offsetX, (77 + (activeRow - scrollTop) * 17) * scale + offsetY,
                            uiImages[36].getWidth(), uiImages[36].getHeight());
                    graphics.drawImage(uiImages[36], 189 * scale + offsetX, (77 + (activeRow - scrollTop) * 17) * scale + offsetY, 0);
                }
            }
            for (int i = 0; i < m_party.size(); i++) {
                if (teamPicks[((PlayerStats) m_party.elementAt(i + scrollTop)).id] == ((PlayerStats) m_party
                        .elementAt(i + scrollTop)).id) {
                    graphics.setClip(189 * scale + offsetX, (77 + i * 17) * scale + offsetY, uiImages[36].getWidth(),
                            uiImages[36].getHeight());
                    graphics.drawImage(uiImages[36], 189 * scale + offsetX, (77 + i * 17) * scale + offsetY, 0);
                }
                graphics.setClip(0, (77 + i * 17) * scale + offsetY, GameTables.screenWidth, uiImages[51].getHeight() / 9);
                // Names come from a sheet of nine rows, picked by nameId.
                graphics.drawImage(uiImages[51], GameTables.screenWidth / 2, (77 + i * 17) * scale + offsetY
                        - ((PlayerStats) m_party.elementAt(i + scrollTop)).nameId * uiImages[51].getHeight() / 9, 17);
            }
        }
        graphics.setClip(69 * scale + offsetX, 256 * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], 44 * scale + offsetX, 22 * scale + offsetY, 0);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(uiImages[52], 150 * scale + offsetX, 260 * scale + offsetY, 0);
        drawNumberLeftAligned(teamPicks[9], 136 * scale + offsetX, 260 * scale + offsetY, 0, uiImages[25], graphics);
        drawNumberLeftAligned(recruitDuel ? 1 : 5, 165 * scale + offsetX, 260 * scale + offsetY, 0, uiImages[25], graphics);
        // The confirm row is highlighted while the cursor sits below the last member.
        if (activeRow == m_party.size()) {
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.setColor(9196800);
            graphics.fillRect(79 * scale + offsetX, 288 * scale + offsetY, 91 * scale, 13 * scale);
            graphics.drawLine(79 * scale + offsetX, 300 * scale + offsetY, 169 * scale + offsetX, 300 * scale + offsetY);
            graphics.drawImage(uiImages[14], 85 - game.frameCount / 3 % 3, 290 * scale + offsetY, 0);
        }
        graphics.setClip(0, 288 * scale + offsetY, GameTables.screenWidth, uiImages[43].getHeight() / 19);
        graphics.drawImage(uiImages[43], GameTables.screenWidth / 2, 288 * scale + offsetY, 17);
    }

    /**
     * Yes/no bar for entering a city; while entering is set it only plays the opening banner. The
     * recruit city 11 has its own title image, and the two arrows on the right move in opposite
     * directions.
     */
    private void drawCityPrompt() {
        if (entering) {
            drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
            return;
        }
        drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        if (m_curStageID == 11) {
            graphics.drawImage(textImages[10], 23 * scale + offsetX, GameTables.screenHeight / 2, 6);
        } else {
            graphics.drawImage(textImages[20], 23 * scale + offsetX, GameTables.screenHeight / 2, 6);
        }
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(textImages[11], GameTables.screenWidth - 76 * scale + offsetX - game.frameCount / 3 % 3, GameTables.screenHeight / 2, 3);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(textImages[12], GameTables.screenWidth - 32 * scale + offsetX + game.frameCount / 3 % 3, GameTables.screenHeight / 2, 3);
        graphics.setClip(0, (GameTables.screenHeight - 13 * scale) / 2, GameTables.screenWidth, 13 * scale);
        // The clip window shows the strip row for activeRow + 2, so the two choices are rows 2 and 3.
        graphics.drawImage(textImages[7], GameTables.screenWidth - 60 * scale + offsetX,
                (GameTables.screenHeight - 13 * scale) / 2 - (activeRow + 2) * 13 * scale, 0);
    }

    /**
     * Hire list: money, the fee of the offer under the cursor, one name per offer and a detail
     * panel with portrait, level, species, type name, hp and mp. Offers 61 and 62 show their own
     * head image, the others share textImages[6].
     */
    private void drawRecruit() {
        drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
        drawTiles(9 * scale, 3 * scale, GameTables.screenWidth - 18 * scale, GameTables.screenHeight - 6 * scale, 8);
        int[] style = {32, GameTables.screenHeight - 123};
        drawPanel((GameTables.screenWidth - 60 * scale) / 2 - uiImages[7].getWidth(), 8, 50, 16, 0, style);
        style[0] = 30;
        drawPanel(11 * scale, 30, 196, 273, 3, style);
        graphics.setClip((GameTables.screenWidth - uiImages[42].getWidth()) / 2, 14 * scale, uiImages[42].getWidth(),
                uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], GameTables.screenWidth / 2, -194 * scale, 17);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(uiImages[39], 29 * scale + offsetX, 44 * scale + offsetY + promptPlayerIndex * scale * 8, 0);
        drawNumberLeftAligned(Character.money, 45 * scale + offsetX, 49 * scale + offsetY, 0, uiImages[25], graphics);
        graphics.setClip(100 * scale + offsetX, 44 * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], 73 * scale + offsetX, -8 * scale + offsetY, 0);
        if (!m_recruitList.isEmpty() && selectedUnit != null) {
            // Same fee table as keyRecruit, indexed by roleId - 61.
            int[] prices = {1000, 1000, 1500, 2000, 2000, 2000, 3000, 3000, 5000};
            drawNumberLeftAligned(prices[selectedUnit.roleId - 61], 164 * scale + offsetX, 48 * scale + offsetY, 0, uiImages[25], graphics);
            drawPanel(29 * scale, (71 + (activeRow - scrollTop) * 17) * scale, 170 * scale, 16 * scale, 0, style);
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.drawImage(uiImages[14], 56 - game.frameCount / 3 % 3, (79 + (activeRow - scrollTop) * 17) * scale + offsetY, 0);
            graphics.setClip(GameTables.screenWidth - 64 * scale + offsetX, (77 + (activeRow - scrollTop) * 17) * scale + offsetY,
                    uiImages[36].getWidth(), uiImages[36].getHeight());
            graphics.drawImage(uiImages[36], GameTables.screenWidth - 64 * scale + offsetX,
                    (77 + (activeRow - scrollTop) * 17) * scale + offsetY, 0);
            for (int i = 0; i < m_recruitList.size(); i++) {
                // Name sheets hold 18 names each: sheet 44 + type / 18, row type % 18.
                // Example: type 40 is row 4 of sheet 46.
                Character unit = (Character) m_recruitList.elementAt(i + scrollTop);
                graphics.setClip(0, (77 + i * 17) * scale + offsetY, GameTables.screenWidth,
                        uiImages[44 + unit.type / 18].getHeight() / 18);
                graphics.drawImage(uiImages[44 + unit.type / 18], GameTables.screenWidth / 2,
                        (77 + i * 17) * scale + offsetY - unit.type % 18 * uiImages[44 + unit.type / 18].getHeight() / 18, 17);
            }
            // The detail panel is drawn 150 pixels lower through offsetY, which is put back before
            // returning so later screens are not shifted.
            offsetY += 150;
            drawPanel(30 * scale + offsetX, 90 * scale + offsetY, 160 * scale, 54 * scale, 2, null);
            drawShadow(42 * scale + offsetX, 98 * scale + offsetY, textImages[6].getWidth() + 6, textImages[6].getHeight() + 6, 1);
            graphics.setClip(45 * scale + offsetX, 101 * scale + offsetY, textImages[6].getWidth(), textImages[6].getHeight());
            if (selectedUnit.roleId != 61 && selectedUnit.roleId != 62) {
                graphics.drawImage(textImages[6], 45 * scale + textImages[6].getWidth() / 2 + offsetX,
                        101 * scale + offsetY + textImages[6].getHeight() / 2, 3);
            } else {
                graphics.drawImage(headImages[selectedUnit.headId], 45 * scale + textImages[6].getWidth() / 2 + offsetX,
                        101 * scale + offsetY + textImages[6].getHeight() / 2, 3);
            }
            graphics.setClip(118 * scale + offsetX, 100 * scale + offsetY, uiImages[21].getWidth(), uiImages[21].getHeight());
            graphics.drawImage(uiImages[21], 118 * scale + offsetX, 100 * scale + offsetY, 0);
            drawNumberLeftAligned(selectedUnit.level, 135 * scale + offsetX, 99 * scale + offsetY, 0, uiImages[22], graphics);
            // Species icons come five to a strip, picked by the species value.
            graphics.setClip(160 * scale + offsetX, 97 * scale + offsetY, uiImages[35].getWidth() / 5, uiImages[35].getHeight());
            graphics.drawImage(uiImages[35], 160 * scale + offsetX - uiImages[35].getWidth() * selectedUnit.species / 5,
                    97 * scale + offsetY, 0);
            drawPanel(117 * scale + offsetX, 108 * scale + offsetY, 50, 16, 0, null);
            graphics.setClip(0, 114 * scale + offsetY, GameTables.screenWidth, uiImages[44 + selectedUnit.type / 18].getHeight() / 18);
            graphics.drawImage(uiImages[44 + selectedUnit.type / 18], 152 * scale + offsetX,
                    114 * scale + offsetY - selectedUnit.type % 18 * 13 * scale, 17);
            for (int i = 0; i < 2; i++) {
                graphics.setClip(119 * scale + offsetX, (131 + i * 8) * scale + offsetY, uiImages[28].getWidth(),
                        uiImages[28].getHeight() / 2);
                graphics.drawImage(uiImages[28], 119 * scale + offsetX,
                        131 * scale + offsetY + i * (8 * scale - uiImages[28].getHeight() / 2), 0);
                graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                graphics.drawImage(uiImages[52], 169 * scale + offsetX, 131 * scale + offsetY + i * scale * 8, 0);
            }
            drawNumberRightAligned(selectedUnit.hp, 167 * scale + offsetX, 131 * scale + offsetY, 0, uiImages[25], graphics);
            drawNumberLeftAligned(selectedUnit.maxHp, 179 * scale + offsetX, 131 * scale + offsetY, 0, uiImages[25], graphics);
            drawNumberRightAligned(selectedUnit.mp, 167 * scale + offsetX, 139 * scale + offsetY, 0, uiImages[25], graphics);
            drawNumberLeftAligned(selectedUnit.maxMp, 179 * scale + offsetX, 139 * scale + offsetY, 0, uiImages[25], graphics);
            offsetY -= 150;
            return;
        }
    }

    /**
     * Paints the list the notice belongs to with a message over it, chosen by the same selectedRow
     * -100 code as handleNotice.
     */
    private void drawNotice() {
        if (selectedRow == -100) {
            drawRecruit();
            drawMessage("\u8acb\u9078\u64c7\u4ed9\u4eba");
            return;
        }
        drawTeamSelect();
        drawMessage("\u8acb\u9078\u64c7\u51fa\u6230\u89d2\u8272");
    }

    /**
     * Six icons side by side from a sheet of 12 rows: row i for an unselected icon and row i + 6
     * for the selected one. unselected is 0 only at the cursor: for i equal to activeRow it is 0 /
     * -1 = 0, for a distance of 1 it is 10 / 9 = 1 and for 2 it is 20 / 19 = 1.
     */
    private void drawMainMenu() {
        if (entering) {
            drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
            return;
        }
        drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
        for (int i = 0; i < 6; i++) {
            int unselected = Math.abs(i - activeRow) * 10 / (10 * Math.abs(i - activeRow) - 1);
            graphics.setClip(26 * scale + i * (8 * scale + textImages[2].getWidth()),
                    (GameTables.screenHeight - textImages[2].getHeight() / 12) / 2, textImages[2].getWidth(),
                    textImages[2].getHeight() / 12);
            graphics.drawImage(textImages[2], 26 * scale + i * (8 * scale + textImages[2].getWidth()),
                    (GameTables.screenHeight - textImages[2].getHeight() / 12) / 2
                            - (i + (1 - unselected) * 6) * textImages[2].getHeight() / 12, 0);
        }
    }

    /**
     * Skill screen: a highlight bar on the skill cursor, up to five skills with icon and name,
     * then the highlighted skill's description, mana cost and range icon.
     */
    private void drawSkills() {
        int[] style = {124};
        drawPanel(11 * scale + offsetX, 115 * scale + offsetY, 196 * scale, 188 * scale, 3, style);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(10973496);
        // Rows are 14 scaled units apart from the first at 151, so the bar follows highlightFrame.
        graphics.fillRect(16 * scale, 151 * scale + offsetY + highlightFrame * 14 * scale, GameTables.screenWidth - 16 * scale * 2 + 1,
                13 * scale);
        graphics.setColor(9196800);
        graphics.drawLine(16 * scale, 163 * scale + offsetY + highlightFrame * 14 * scale, GameTables.screenWidth - 16 * scale,
                163 * scale + offsetY + highlightFrame * 14 * scale);
        graphics.setClip(24 * scale + offsetX, 128 * scale + offsetY, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
        graphics.drawImage(uiImages[41], 19 * scale + offsetX, 128 * scale + offsetY - 104 * scale, 0);
        for (int i = 0; i < 5; i++) {
            if (selectedUnit.skillCount > i) {
                graphics.setClip(74 * scale + offsetX, (151 + i * 14) * scale + offsetY, uiImages[31].getWidth() / 11,
                        uiImages[31].getHeight());
                graphics.drawImage(uiImages[31],
                        74 * scale + offsetX - uiImages[31].getWidth() * Skill.skills[selectedUnit.skillIds[i]].iconFrame / 11,
                        (151 + i * 14) * scale + offsetY, 0);
                graphics.setClip(0, (152 + i * 14) * scale + offsetY, GameTables.screenWidth, 11 * scale);
                // Skill names come 23 to a sheet starting at sheet 32. Example: id 30 is row 7
                // of sheet 33.
                graphics.drawImage(uiImages[32 + Skill.skills[selectedUnit.skillIds[i + scrollTop]].id / 23],
                        GameTables.screenWidth / 2, (152 + i * 14) * scale + offsetY
                                - Skill.skills[selectedUnit.skillIds[i + scrollTop]].id % 23 * 11 * scale, 17);
            }
        }
        graphics.setClip(0, GameTables.screenHeight - 70 * scale, GameTables.screenWidth, 11 * scale);
        // Descriptions use the same 23-row sheet layout as names, starting at sheet 93.
        graphics.drawImage(uiImages[93 + Skill.skills[selectedUnit.skillIds[highlightFrame - scrollTop]].id / 23],
                GameTables.screenWidth / 2, GameTables.screenHeight - 70 * scale
                        - Skill.skills[selectedUnit.skillIds[highlightFrame - scrollTop]].id % 23 * 11 * scale + offsetY, 17);
        graphics.setClip(30 * scale + offsetX, GameTables.screenHeight - 35 * scale + offsetY, uiImages[41].getWidth(),
                uiImages[41].getHeight() / 19);
        graphics.drawImage(uiImages[41], 12 * scale + offsetX, GameTables.screenHeight - 152 * scale + offsetY, 0);
        graphics.setClip(59 * scale + offsetX, GameTables.screenHeight - 30 * scale + offsetY, uiImages[28].getWidth(),
                uiImages[28].getHeight() / 2);
        graphics.drawImage(uiImages[28], 59 * scale + offsetX, GameTables.screenHeight - 37 * scale + offsetY, 0);
        drawNumberLeftAligned(Skill.skills[selectedUnit.skillIds[highlightFrame]].mana, 83 * scale + offsetX,
                GameTables.screenHeight - 30 * scale + offsetY, 0, uiImages[25], graphics);
        graphics.setClip(GameTables.screenWidth - 95 * scale + offsetX, GameTables.screenHeight - 35 * scale + offsetY,
                uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
        graphics.drawImage(uiImages[41], GameTables.screenWidth - 113 * scale + offsetX, GameTables.screenHeight - 165 * scale + offsetY, 0);
        graphics.setClip(GameTables.screenWidth - 57 * scale + offsetX, GameTables.screenHeight - 42 * scale + offsetY,
                uiImages[34].getWidth() / 10, uiImages[34].getHeight());
        // Range icons come ten to a strip, picked by the skill's range.
        graphics.drawImage(uiImages[34], GameTables.screenWidth - 57 * scale + offsetX
                - Skill.skills[selectedUnit.skillIds[highlightFrame]].range * uiImages[34].getWidth() / 10,
                GameTables.screenHeight - 42 * scale + offsetY, 0);
    }

    /**
     * Equipment screen: five slot rows with label, icon and name, and the detail box for the
     * highlighted slot when it holds an item. A slot of -1 is empty and shows only its label.
     */
    private void drawEquip() {
        int[] style = {124};
        drawPanel(11 * scale + offsetX, 115 * scale + offsetY, 196 * scale, 188 * scale, 3, style);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(10973496);
        graphics.fillRect(16 * scale, 151 * scale + offsetY + highlightFrame * 14 * scale, GameTables.screenWidth - 16 * scale * 2 + 1,
                13 * scale);
        graphics.setColor(9196800);
        graphics.drawLine(16 * scale, 163 * scale + offsetY + highlightFrame * 14 * scale, GameTables.screenWidth - 16 * scale,
                163 * scale + offsetY + highlightFrame * 14 * scale);
        graphics.setClip(24 * scale + offsetX, 128 * scale + offsetY, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
        graphics.drawImage(uiImages[41], 19 * scale + offsetX, 128 * scale + offsetY - 143 * scale, 0);
        // Slot order here matches keyEquip's highlightFrame rows.
        short[] slots = {selectedMember.weapon, selectedMember.armor, selectedMember.helmet, selectedMember.accessory, selectedMember.boots};
        int[] textInfo = new int[3];
        for (int i = 0; i < 5; i++) {
            graphics.setClip(36 * scale + offsetX, (151 + i * 14) * scale + offsetY, uiImages[41].getWidth(),
                    uiImages[41].getHeight() / 19);
            graphics.drawImage(uiImages[41], 18 * scale + offsetX, (-5 + i) * scale + offsetY, 0);
            if (slots[i] >= 0) {
                graphics.setClip(73 * scale + offsetX, 151 * scale + offsetY + i * 14 * scale, uiImages[53].getWidth() / 21,
                        uiImages[53].getHeight());
                // Item icons come 21 to a strip, picked by the item's icon number.
                graphics.drawImage(uiImages[53], 73 * scale + offsetX - GameTables.itemDefs[slots[i]].icon * uiImages[53].getWidth() / 21,
                        151 * scale + offsetY + i * 14 * scale + offsetY, 0);
                textInfo[0] = slots[i];
                // locateItemName reads the id from textInfo[0]; the sheet index it leaves in
                // textInfo[1] and the row in textInfo[2] place the name.
                locateItemName(textInfo);
                graphics.setClip(0, (152 + i * 14) * scale, GameTables.screenWidth, 11 * scale);
                graphics.drawImage(uiImages[textInfo[1]], GameTables.screenWidth / 2, (152 + i * 14 - textInfo[2] * 11) * scale, 17);
                if (i == highlightFrame) {
                    drawItemInfo(slots[i], 0);
                }
            }
        }
    }

    /**
     * Buy/sell bar; the label strip has four rows and shows row activeRow + 2.
     */
    private void drawShopMenu() {
        if (entering) {
            drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
            return;
        }
        drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
        graphics.setClip((GameTables.screenWidth - 78 * scale) / 2 - game.frameCount / 3 % 3, (GameTables.screenHeight - textImages[11].getHeight()) / 2,
                textImages[11].getWidth(), textImages[11].getHeight());
        graphics.drawImage(textImages[11], (GameTables.screenWidth - 78 * scale) / 2 - game.frameCount / 3 % 3,
                (GameTables.screenHeight - textImages[11].getHeight()) / 2, 0);
        graphics.setClip((GameTables.screenWidth + 66 * scale) / 2 + game.frameCount / 3 % 3, (GameTables.screenHeight - textImages[12].getHeight()) / 2,
                textImages[12].getWidth(), textImages[12].getHeight());
        graphics.drawImage(textImages[12], (GameTables.screenWidth + 66 * scale) / 2 + game.frameCount / 3 % 3,
                (GameTables.screenHeight - textImages[12].getHeight()) / 2, 0);
        graphics.setClip((GameTables.screenWidth - textImages[13].getWidth()) / 2, (GameTables.screenHeight - textImages[13].getHeight() / 4) / 2,
                textImages[13].getWidth(), textImages[13].getHeight() / 4);
        graphics.drawImage(textImages[13], (GameTables.screenWidth - textImages[13].getWidth()) / 2,
                (GameTables.screenHeight - textImages[13].getHeight() / 4) / 2 - (activeRow + 2) * textImages[13].getHeight() / 4, 0);
    }

    /**
     * Items that fit the slot: highlight bar, icon, name and owned count per row, plus details of
     * currentItem; drawing stops after six rows.
     */
    private void drawEquipSelect() {
        int[] style = {124};
        drawPanel(11 * scale + offsetX, 115 * scale + offsetY, 196 * scale, 188 * scale, 3, style);
        graphics.setClip(24 * scale + offsetX, 128 * scale + offsetY, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
        graphics.drawImage(uiImages[41], 19 * scale + offsetX, 128 * scale + offsetY - 143 * scale, 0);
        if (!m_listItems.isEmpty()) {
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.setColor(10973496);
            graphics.fillRect(16 * scale, 151 * scale + offsetY + (activeRow - scrollTop) * 14 * scale,
                    GameTables.screenWidth - 16 * scale * 2 + 1, 13 * scale);
            graphics.setColor(9196800);
            graphics.drawLine(16 * scale, 163 * scale + offsetY + (activeRow - scrollTop) * 14 * scale, GameTables.screenWidth - 16 * scale,
                    163 * scale + offsetY + (activeRow - scrollTop) * 14 * scale);
            graphics.drawImage(uiImages[14], 53 * scale + game.frameCount / 3 % 2, 154 * scale + offsetY + (activeRow - scrollTop) * 14, 0);
            drawItemInfo(currentItem.id, 0);
        }
        int[] textInfo = new int[3];
        for (int i = 0; i < m_listItems.size(); i++) {
            Metrics item = (Metrics) m_listItems.elementAt(scrollTop + i);
            textInfo[0] = item.id;
            locateItemName(textInfo);
            graphics.setClip(73 * scale + offsetX, 151 * scale + offsetY + i * 14 * scale, uiImages[53].getWidth() / 21,
                    uiImages[53].getHeight());
            graphics.drawImage(uiImages[53], 73 * scale + offsetX - GameTables.itemDefs[item.id].icon * uiImages[53].getWidth() / 21,
                    151 * scale + offsetY + i * 14 * scale + offsetY, 0);
            graphics.setClip(0, (152 + i * 14) * scale, GameTables.screenWidth, 11 * scale);
            graphics.drawImage(uiImages[textInfo[1]], GameTables.screenWidth / 2, (152 + i * 14 - textInfo[2] * 11) * scale, 17);
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.drawImage(uiImages[30], GameTables.screenWidth - 61 * scale + offsetX, 154 * scale + offsetY + i * 14, 0);
            drawNumberLeftAligned(item.count, GameTables.screenWidth - 46 * scale + offsetX, 154 * scale + offsetY + i * 14, 0, uiImages[25],
                    graphics);
            if (i == 5) {
                return;
            }
        }
    }

    private void drawNoEquip() {
        drawMessage("\u7121\u53ef\u66f4\u63db\u88dd\u5099");
    }

    /**
     * Quantity panel: the label rows sit 26 and 52 units up the label strip for a purchase and 39
     * and 65 for a sale, the count sits between two arrows, and the total is price times count for
     * a purchase or a quarter of the price times count for a sale.
     */
    private void drawTradeCount() {
        int countRow = 26;
        int priceRow = 52;
        switch (returnState) {
            case -11:
                countRow = 39;
                priceRow = 65;
                break;
            default:
                break;
        }
        drawPanel((GameTables.screenWidth - 150 * scale) / 2, 188 * scale + offsetY, 129, 19, 1, null);
        drawPanel((GameTables.screenWidth - 150 * scale) / 2, 215 * scale + offsetY, 129, 19, 1, null);
        graphics.setClip(59 * scale + offsetX, 195 * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], 32 * scale + offsetX, (195 - countRow) * scale + offsetY, 0);
        graphics.setClip(122 * scale + offsetX, 197 * scale + offsetY, uiImages[15].getWidth(), uiImages[15].getHeight());
        graphics.drawImage(uiImages[15], 122 * scale + offsetX, 197 * scale + offsetY, 0);
        // The count moves left 4 units per ten items, so 25 items start at 150 - 10 = 140.
        drawNumberLeftAligned(m_tradeCount, (150 - 4 * m_tradeCount / 10) * scale + offsetX, 199 * scale + offsetY, 0, uiImages[25], graphics);
        graphics.setClip(170 * scale + offsetX, 197 * scale + offsetY, uiImages[16].getWidth(), uiImages[16].getHeight());
        graphics.drawImage(uiImages[16], 170 * scale + offsetX, 197 * scale + offsetY, 0);
        graphics.setClip(59 * scale + offsetX, 222 * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], 32 * scale + offsetX, (222 - priceRow) * scale + offsetY, 0);
        if (returnState == -10) {
            drawNumberLeftAligned(GameTables.itemDefs[currentItem.id].price * m_tradeCount, 124 * scale + offsetX, 227 * scale + offsetY, 0,
                    uiImages[25], graphics);
            return;
        }
        drawNumberLeftAligned(GameTables.itemDefs[currentItem.id].price / 4 * m_tradeCount, 124 * scale + offsetX, 227 * scale + offsetY, 0,
                uiImages[25], graphics);
    }

    private void drawTradeDone() {
        drawMessage("\u4ea4\u6613\u6210\u529f");
    }

    private void drawSaving() {
        // Frames 0 to 8 open the scroll in three steps of three frames each. The save runs when
        // animTick reaches 30.
        if (animTick < 9) {
            drawScrollOpen();
            animTick++;
            return;
        }
        if (++animTick >= 30) {
            saveGame(selectedRow);
            setMenuState((byte) -17);
        }
        int[] style = {138};
        drawPanelLines(11 * scale + offsetX, 30 * scale, 196, style);
        graphics.setClip(0, 130 * scale + offsetY, GameTables.screenWidth, uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], GameTables.screenWidth / 2, -26 * scale + offsetY, 17);
    }

    private void drawSaveDone() {
        // Counts animTick down and returns to the save list at 0.
        if (--animTick <= 0) {
            setMenuState((byte) -14);
        }
        int[] style = {138};
        drawPanelLines(11 * scale + offsetX, 30 * scale, 196, style);
        graphics.setClip(0, 130 * scale + offsetY, GameTables.screenWidth, uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], GameTables.screenWidth / 2, -39 * scale + offsetY, 17);
    }

    /**
     * Opens the slot scroll over nine frames, with different edges moving for each of the three
     * slots.
     */
    public final void drawScrollOpen() {
        // animTick / 3 is 0, 1 or 2 during the nine opening frames.
        if (selectedRow == 0) {
            int[] style = {138 * scale + offsetY, 83 * scale + offsetY + 17 * (animTick / 3) * scale,
                    109 * scale + offsetY + 8 * (animTick / 3) * scale};
            drawPanelLines(11 * scale + offsetX, 30 * scale, 196 * scale, style);
            return;
        }
        if (selectedRow == 1) {
            int[] style = {138 * scale + offsetY, 83 * scale + offsetY - 8 * (animTick / 3) * scale,
                    109 * scale + offsetY + 8 * (animTick / 3) * scale};
            drawPanelLines(11 * scale + offsetX, 30 * scale, 196 * scale, style);
            return;
        }
        if (selectedRow == 2) {
            int[] style = {138 * scale + offsetY, 109 * scale + offsetY - 17 * (3 - animTick / 3) * scale};
            drawPanelLines(11 * scale + offsetX, 30 * scale, 196 * scale, style);
        }
    }

    /**
     * Slot details after the opening scroll: an empty slot shows a notice, a used one the
     * portrait, slot number, level and play time.
     */
    public final void drawSaveSlot(int slot) {
        if (animTick < 9) {
            drawScrollOpen();
            animTick++;
            return;
        }
        drawPanel(29 * scale + offsetX, 104 * scale + offsetY, 160 * scale, 54 * scale, 2, null);
        int[] style = {138};
        drawPanelLines(11 * scale + offsetX, 30 * scale + offsetY, 196, style);
        if (StartScreen.slotProgress[slot] < 0) {
            graphics.setClip((GameTables.screenWidth - uiImages[42].getWidth()) / 2, 130 * scale + offsetY, uiImages[42].getWidth(),
                    uiImages[42].getHeight() / 19);
            graphics.drawImage(uiImages[42], GameTables.screenWidth / 2, -52 * scale + offsetY, 17);
            return;
        }
        drawShadow(41 * scale + offsetX, 112 * scale + offsetY, uiImages[19].getWidth() + 6, uiImages[19].getHeight() + 6, 1);
        graphics.setClip(44 * scale + offsetX, 115 * scale + offsetY, uiImages[19].getWidth(), uiImages[19].getHeight());
        graphics.drawImage(uiImages[19], 44 * scale + uiImages[19].getWidth() / 2 + offsetX,
                115 * scale + offsetY + uiImages[19].getHeight() / 2, 3);
        graphics.setClip(47 * scale + offsetX, 137 * scale + offsetY, uiImages[20].getWidth() / 3, uiImages[20].getHeight());
        graphics.drawImage(uiImages[20], 47 * scale + offsetX - slot * uiImages[20].getWidth() / 3, 137 * scale + offsetY, 0);
        graphics.setClip(117 * scale + offsetX, 114 * scale + offsetY, uiImages[21].getWidth(), uiImages[21].getHeight());
        graphics.drawImage(uiImages[21], 117 * scale + offsetX, 114 * scale + offsetY, 0);
        drawNumberLeftAligned(StartScreen.slotLevels[slot], 134 * scale + offsetX, 113 * scale + offsetY, 0, uiImages[22], graphics);
        style[0] = 32;
        drawPanel(116 * scale + offsetX, 124 * scale + offsetY, 50, 16, 0, style);
        graphics.setClip(0, 130 * scale + offsetY, GameTables.screenWidth, uiImages[50].getHeight() / 6);
        graphics.drawImage(uiImages[50], 152 * scale + offsetX, 130 * scale + offsetY, 17);
        // The divisors count 25 ticks a second: 93750 ticks give 93750 / 90000 = 1 hour, 93750 /
        // 1500 % 60 = 2 minutes and 93750 / 25 % 60 = 30 seconds.
        drawNumberRightAligned((int) (StartScreen.savedTimes[slot] / 25L % 60L), 186 * scale + offsetX, 151 * scale + offsetY, 0,
                uiImages[25], graphics);
        drawNumberRightAligned((int) (StartScreen.savedTimes[slot] / 1500L % 60L), 165 * scale + offsetX, 151 * scale + offsetY, 0,
                uiImages[25], graphics);
        drawNumberRightAligned((int) (StartScreen.savedTimes[slot] / 90000L), 146 * scale + offsetX, 151 * scale + offsetY, 0,
                uiImages[25], graphics);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(uiImages[26], 148 * scale + offsetX, 152 * scale + offsetY, 0);
        graphics.drawImage(uiImages[26], 168 * scale + offsetX, 152 * scale + offsetY, 0);
        graphics.drawImage(uiImages[24], 116 * scale + offsetX, 148 * scale + offsetY, 0);
    }

    /**
     * Same panel as the quantity prompt, with a message row in place of the total.
     */
    private void drawNoMoney() {
        int countRow = returnState == -10 ? 26 : 39;
        drawPanel((GameTables.screenWidth - 150 * scale) / 2, 188 * scale + offsetY, 129, 19, 1, null);
        drawPanel((GameTables.screenWidth - 150 * scale) / 2, 215 * scale + offsetY, 129, 19, 1, null);
        graphics.setClip(59 * scale + offsetX, 195 * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], 32 * scale + offsetX, (195 - countRow) * scale + offsetY, 0);
        graphics.setClip(122 * scale + offsetX, 197 * scale + offsetY, uiImages[15].getWidth(), uiImages[15].getHeight());
        graphics.drawImage(uiImages[15], 122 * scale + offsetX, 197 * scale + offsetY, 0);
        drawNumberLeftAligned(m_tradeCount, (150 - 4 * m_tradeCount / 10) * scale + offsetX, 199 * scale + offsetY, 0, uiImages[25], graphics);
        graphics.setClip(170 * scale + offsetX, 197 * scale + offsetY, uiImages[16].getWidth(), uiImages[16].getHeight());
        graphics.drawImage(uiImages[16], 170 * scale + offsetX, 197 * scale + offsetY, 0);
        graphics.setClip(59 * scale + offsetX, 222 * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
        graphics.drawImage(uiImages[42], 59 * scale + offsetX, 144 * scale + offsetY, 0);
    }

    /**
     * Locked-city notice; only the banner opening plays while entering is set.
     */
    private void drawLocked() {
        if (entering) {
            drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
            return;
        }
        drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(textImages[3], GameTables.screenWidth / 2, GameTables.screenHeight / 2, 3);
    }

    /**
     * Hire-failed notice; only the banner opening plays while entering is set.
     */
    private void drawRecruitFail() {
        if (entering) {
            drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
            return;
        }
        drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
        graphics.setClip(0, (GameTables.screenHeight - 13 * scale) / 2, GameTables.screenWidth, 13 * scale);
        graphics.drawImage(uiImages[42], GameTables.screenWidth / 2, (GameTables.screenHeight - 13 * scale) / 2 - 78 * scale, 17);
    }

    /**
     * Field scenes (ids 0 and up, except 20) paint the tile map and update each npc whose flag in
     * Npc.active is set; scene 20 and negative ids show the world map.
     */
    private void drawMap() {
        if (m_curSceneID >= 0 && m_curSceneID != 20) {
            mapView.draw();
            if (mapView.mapData.npcCount != 0) {
                for (int i = 0; i < mapView.mapData.npcs.length; i++) {
                    if (mapView.mapData.npcs[i] != null && Npc.active[mapView.mapData.npcs[i].npcId]) {
                        mapView.mapData.npcs[i].update();
                    }
                }
                return;
            }
            return;
        }
        drawWorldMap();
    }

    // Sorts map npcs and scene actors by row and draws them back to front
    private static void drawActors() {
        if (m_curSceneID >= 0 && m_curSceneID != 20) {
            // Sort keys pack row * 100000 + column * 100 + slot. Actors also add 10000, so the
            // ten-thousands digit marks an actor, and an actor sorts after map npcs in the same
            // row. Slots live in the last two digits and columns in the next two, so both arrays
            // must stay under 100 entries and columns under 100. sortKeys must hold npcs.length +
            // coverParts.length entries.
            for (int i = 0; i < mapView.mapData.npcs.length; i++) {
                if (mapView.mapData.npcs[i] != null) {
                    // With 24-pixel tiles, npc slot 3 at pixel {50, 100} gets 3 + 2 * 100 + 4 *
                    // 100000 = 400203, and actor 1 at tile {2, 4} gets 410201, so the actor is
                    // drawn after the npc.
                    sortKeys[i] = i + mapView.mapData.npcs[i].pixelX / GameTables.itemWidth * 100
                            + mapView.mapData.npcs[i].pixelY / GameTables.itemHeight * 100000;
                } else {
                    // Empty npc slots get key 0 and sort to the front.
                    sortKeys[i] = 0;
                }
            }
            for (int i = 0; i < coverParts.length; i++) {
                sortKeys[i + mapView.mapData.npcs.length] = coverParts[i].tileY * 100000 + 10000 + coverParts[i].tileX * 100 + i;
            }
            // Exchange sort into ascending key order.
            for (int i = 0; i < sortKeys.length; i++) {
                for (int k = i + 1; k < sortKeys.length; k++) {
                    if (sortKeys[i] > sortKeys[k]) {
                        int tmp = sortKeys[i];
                        sortKeys[i] = sortKeys[k];
                        sortKeys[k] = tmp;
                    }
                }
            }
            for (int i = 0; i < sortKeys.length; i++) {
                if (sortKeys[i] / 10000 % 10 == 1) {
                    // Actors are drawn in map coordinates, so the origin is shifted by the camera
                    // and put back after each one.
                    game.graphics.translate(-Camera.cameraX, -Camera.cameraY);
                    coverParts[sortKeys[i] % 100].drawInOffsetView(game.graphics);
                    game.graphics.translate(Camera.cameraX, Camera.cameraY);
                } else if (mapView.mapData.npcs[sortKeys[i] % 100] != null
                        && Npc.active[mapView.mapData.npcs[sortKeys[i] % 100].npcId]) {
                    // An npc is drawn only while its flag in Npc.active is set.
                    mapView.mapData.npcs[sortKeys[i] % 100].draw(game);
                }
            }
            return;
        }
    }

    /**
     * Counts animTick down: above 10 each frame is black, from 10 to 1 nothing is painted, and at
     * 0 playback resumes in state 1 with the dialog counters reset. keyFadeOut skips the wait.
     */
    private void drawFadeOut() {
        if (animTick > 10) {
            animTick--;
            graphics.setColor(0);
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            return;
        }
        if (animTick > 0) {
            animTick--;
            return;
        }
        animTick = 0;
        m_textProgress = -2;
        m_talkIndex = 0;
        setMenuState((byte) 1);
    }

    /**
     * Title text centred on the banner; padding centres one glyph's width inside a 25-pixel band.
     */
    private void drawTitleCard() {
        if (entering) {
            drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
            return;
        }
        drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setFont(GameCanvas.font);
        int padding = (25 - GameCanvas.font.charWidth('\u6b63')) / 2;
        graphics.setColor(16777215);
        graphics.drawString(m_dialogLines[m_talkIndex][0], GameTables.screenWidth / 2, (GameTables.screenHeight - 27) / 2 + padding, 17);
    }

    private void keyFadeOut(int key) {
        if (key != 0) {
            animTick = 0;
            m_textProgress = -2;
            m_talkIndex = 0;
            setMenuState((byte) 1);
        }
    }

    /**
     * Any non-zero key closes the card and resumes playback.
     */
    private void keyTitleCard(int key) {
        if (key != 0) {
            m_textProgress = -2;
            m_talkIndex = 0;
            changeState((byte) 1, 0, 0, 0);
        }
    }

    // Draws the speaker portrait and name plate; side 0 is left, 1 is right
    private void drawSpeaker(int slide, int boxOffset, int side) {
        if (side < 0) {
            return;
        }
        // slide pushes the portrait outward, left portraits to the left and right ones to the
        // right, while the name plate moves the other way.
        int shift = side == 1 ? -slide : slide;
        drawShadow(side * (GameTables.screenWidth - 64 - 6 * scale) - shift,
                GameTables.screenHeight - (GameTables.cjkCharWidth * 2 + 22) * scale - 42 - 6 * scale, 64 + 6 * scale, 42 + 6 * scale, 1);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(headImages[GameTables.speakerHeadIds[m_activeSpeaker]],
                3 * scale + side * (GameTables.screenWidth - 64 - 6 * scale) - shift,
                GameTables.screenHeight - (GameTables.cjkCharWidth * 2 + 22) * scale - 42 - 3 * scale, 0);
        // The plate is as wide as the speaker's name plus a margin and sits on the side opposite
        // the portrait.
        int plateWidth = m_dialogLines[m_talkIndex][0].length() * GameTables.cjkCharWidth + 10 * scale;
        drawNamePlate((1 - side) * (GameTables.screenWidth - plateWidth) + shift,
                GameTables.screenHeight - (GameTables.cjkCharWidth * 2 + 22) * scale - uiImages[7].getHeight() / 2, plateWidth,
                uiImages[7].getHeight() / 2 - 6 * scale, side);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setFont(GameTables.smallFont);
        graphics.setColor(16777215);
        // The title goes at the right edge when the speaker is on the left, and at the left edge
        // otherwise.
        if (m_speakerSide == 0) {
            graphics.drawString(GameTables.titleNames[m_activeSpeaker],
                    GameTables.screenWidth + shift - GameTables.titleNames[m_activeSpeaker].length() * GameTables.cjkCharWidth - 5 * scale,
                    GameTables.screenHeight - (GameTables.cjkCharWidth * 2 + 22) * scale
                            - (uiImages[7].getHeight() / 2 + GameTables.cjkCharWidth) / 2, 0);
        } else {
            graphics.drawString(GameTables.titleNames[m_activeSpeaker], 5 * scale + shift,
                    GameTables.screenHeight - (GameTables.cjkCharWidth * 2 + 22) * scale
                            - (uiImages[7].getHeight() / 2 + GameTables.cjkCharWidth) / 2, 0);
        }
        // boxOffset lowers the dialog box; -1 leaves it out during the slide.
        if (boxOffset >= 0) {
            drawShadow(0, GameTables.screenHeight - (GameTables.cjkCharWidth * 2 + 22 + 1) * scale + boxOffset, GameTables.screenWidth,
                    (GameTables.cjkCharWidth * 2 + 23) * scale, -1);
        }
    }

    /**
     * Flat plate with a coloured top line and a black bottom line. The end cap is the lower half
     * of uiImages[7]: mirrored at the left end for side 0 (transform 2 is the mirror transform)
     * and plain at the right end otherwise.
     */
    private static void drawNamePlate(int x, int y, int width, int height, int side) {
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(13010498);
        graphics.fillRect(x, y + 4 * scale, width, height);
        graphics.setColor(5382160);
        graphics.drawLine(x, y + 4 * scale, x + width, y + 4 * scale);
        graphics.setColor(0);
        graphics.drawLine(x, y + 4 * scale + height, x + width, height + y + 4 * scale);
        if (side == 0) {
            graphics.drawRegion(uiImages[7], 0, uiImages[7].getHeight() / 2, uiImages[7].getWidth(), uiImages[7].getHeight() / 2, 2,
                    x - uiImages[7].getWidth(), y, 0);
            return;
        }
        graphics.setClip(x + width, y, uiImages[7].getWidth(), uiImages[7].getHeight() / 2);
        graphics.drawImage(uiImages[7], x + width, y - uiImages[7].getHeight() / 2, 0);
    }

    // Looks up the speaker by name; returns the portrait side or -1 if not found
    private int findSpeaker(String name) {
        for (int i = 0; i < GameTables.titleNames.length; i++) {
            if (name.equals(GameTables.titleNames[i])) {
                m_activeSpeaker = i;
                // Names 0 to 8 go on the left and 9 onward on the right; the first matching name
                // wins.
                if (m_activeSpeaker < 9) {
                    return 0;
                }
                if (m_activeSpeaker >= 9) {
                    return 1;
                }
            }
        }
        return -1;
    }

    /**
     * Each call paints one frame of the dialog: six frames of entry animation, then one more
     * character per frame until the two-line page is full or the line ends.
     */
    private void drawDialog() {
        // Counter -6 to -4: the portrait slides in from 63, 42 and 21 scaled units out, with no
        // box yet.
        if (m_textProgress < -3) {
            drawSpeaker(21 * scale * (-3 - m_textProgress), -1, m_speakerSide);
            m_textProgress++;
            return;
        }
        // Counter -3 to -1: the box rises from 45, 30 and 15 scaled units below its place.
        if (m_textProgress < 0) {
            drawSpeaker(0, 15 * scale * -m_textProgress, m_speakerSide);
            m_textProgress++;
            return;
        }
        if (m_textProgress < 0) {
            m_textProgress = 0;
        }
        // A page is 2 * charsPerLine characters. The counter stops on a page boundary or at the
        // end of the line; 0 always steps to 1 so at least one character shows.
        if (m_textProgress == 0 || m_textProgress % (2 * charsPerLine) != 0
                && m_textProgress < m_dialogLines[m_talkIndex][1].length()) {
            m_textProgress++;
        }
        if (m_talkIndex == -1) {
            m_talkIndex = 0;
        }
        drawSpeaker(0, 0, m_speakerSide);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(16777215);
        // m_textProgress - 1 splits into a page start and a position in the page. With 18
        // characters per line and progress 25, the page starts at 0 and the position is 24, so the
        // first row shows 18 characters and the second 7. With progress 40 the page starts at 36
        // and the first row shows 4.
        if ((m_textProgress - 1) % (2 * charsPerLine) < charsPerLine) {
            graphics.drawSubstring(m_dialogLines[m_talkIndex][1], (m_textProgress - 1) / (2 * charsPerLine) * (2 * charsPerLine),
                    (m_textProgress - 1) % (2 * charsPerLine) + 1, textX, textY, 0);
        } else {
            graphics.drawSubstring(m_dialogLines[m_talkIndex][1], (m_textProgress - 1) / (2 * charsPerLine) * (2 * charsPerLine),
                    charsPerLine, textX, textY, 0);
        }
        if ((m_textProgress - 1) % (2 * charsPerLine) >= charsPerLine) {
            graphics.drawSubstring(m_dialogLines[m_talkIndex][1],
                    (m_textProgress - 1) / (2 * charsPerLine) * (2 * charsPerLine) + charsPerLine,
                    (m_textProgress - 1) % (2 * charsPerLine) + 1 - charsPerLine, textX, textY + GameTables.cjkCharWidth + 3, 0);
        }
        graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        // The page is done at a boundary or when the whole line shows; keyDialog waits for this.
        if (m_textProgress % (2 * charsPerLine) != 0 && m_textProgress != m_dialogLines[m_talkIndex][1].length()) {
            m_pageDone = false;
            return;
        }
        m_pageDone = true;
    }

    /**
     * Caption page on black: its lines fade in while the counter rises to 14, stay until a key,
     * fade out while it falls to 0, then the next page follows. After the last page the counters
     * reset and playback resumes in state 1.
     */
    private void drawCaption() {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(0);
        if (!m_sceneFading) {
            if (m_textProgress < 14) {
                m_textProgress++;
                // Each fade step adds 986895 to the colour; fading out subtracts it again.
                m_textColor += 986895;
            }
            graphics.setColor(m_textColor);
            graphics.setFont(GameCanvas.font);
            // Lines are cjkCharWidth + 2 pixels apart and the block is centred: with 3 lines of
            // 12-pixel glyphs the first line sits 6 + 7 * 2 = 20 pixels above the centre.
            for (int i = 0; i < m_dialogLines[m_dialogIndex].length; i++) {
                graphics.drawString(m_dialogLines[m_dialogIndex][i], GameTables.screenWidth / 2,
                        GameTables.screenHeight / 2 - GameTables.cjkCharWidth / 2
                                - (GameTables.cjkCharWidth + 2) / 2 * (m_dialogLines[m_dialogIndex].length - 1)
                                + i * (GameTables.cjkCharWidth + 2), 17);
            }
            return;
        }
        if (m_textProgress > 0) {
            m_textProgress--;
            m_textColor -= 986895;
            graphics.setColor(m_textColor);
            graphics.setFont(GameCanvas.font);
            for (int i = 0; i < m_dialogLines[m_dialogIndex].length; i++) {
                graphics.drawString(m_dialogLines[m_dialogIndex][i], GameTables.screenWidth / 2,
                        GameTables.screenHeight / 2 - GameTables.cjkCharWidth / 2
                                - (GameTables.cjkCharWidth + 2) / 2 * (m_dialogLines[m_dialogIndex].length - 1)
                                + i * (GameTables.cjkCharWidth + 2), 17);
            }
            return;
        }
        m_sceneFading = false;
        m_dialogIndex++;
        if (m_dialogIndex >= m_dialogLines.length) {
            m_textColor = -16777216;
            m_dialogIndex = 0;
            m_textProgress = -2;
            setMenuState((byte) 1);
        }
    }

    /**
     * Works like drawCaption, over a centred picture, with outlined text placed 10 pixels higher.
     */
    private void drawPicture() {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(0);
        graphics.drawImage(m_pictureImage, GameTables.screenWidth / 2, GameTables.screenHeight / 2, 3);
        if (!m_sceneFading) {
            if (m_textProgress < 14) {
                m_textProgress++;
                m_textColor += 986895;
                // The second colour for drawOutlinedString moves in steps of 0x040404 (263172),
                // reaching 0x383838 after 14 frames.
                m_outlineColor += 263172;
            }
            graphics.setColor(m_textColor);
            graphics.setFont(GameCanvas.font);
            for (int i = 0; i < m_dialogLines[m_dialogIndex].length; i++) {
                drawOutlinedString(m_dialogLines[m_dialogIndex][i], m_outlineColor, m_textColor, GameTables.screenWidth / 2,
                        GameTables.screenHeight / 2 - 10 - GameTables.cjkCharWidth / 2
                                - (GameTables.cjkCharWidth + 2) / 2 * (m_dialogLines[m_dialogIndex].length - 1)
                                + i * (GameTables.cjkCharWidth + 2), 17, graphics);
            }
            return;
        }
        if (m_textProgress > 0) {
            m_textProgress--;
            m_textColor -= 986895;
            m_outlineColor -= 263172;
            graphics.setColor(m_textColor);
            graphics.setFont(GameCanvas.font);
            for (int i = 0; i < m_dialogLines[m_dialogIndex].length; i++) {
                drawOutlinedString(m_dialogLines[m_dialogIndex][i], m_outlineColor, m_textColor, GameTables.screenWidth / 2,
                        GameTables.screenHeight / 2 - GameTables.cjkCharWidth / 2 - 10
                                - (GameTables.cjkCharWidth + 2) / 2 * (m_dialogLines[m_dialogIndex].length - 1)
                                + i * (GameTables.cjkCharWidth + 2), 17, graphics);
            }
            return;
        }
        m_sceneFading = false;
        m_dialogIndex++;
        if (m_dialogIndex >= m_dialogLines.length) {
            m_textColor = -16777216;
            m_dialogIndex = 0;
            m_textProgress = -2;
            setMenuState((byte) 1);
        }
    }

    /**
     * Picks the state after a scene transition: the main menu when no script is loaded, the battle
     * start -2 when the script has run out, and playback otherwise.
     */
    private void onSceneLoaded() {
        m_textProgress = -2;
        if (EventReader.eventScripts != null) {
            if (EventReader.scriptIndex >= EventReader.eventScripts.length) {
                EventReader.scriptDone = true;
                resetEvents();
                setMenuState((byte) -2);
                return;
            }
            setMenuState((byte) 1);
            return;
        }
        setMenuState((byte) -49);
    }

    /**
     * Builds the fourteen credit lines that drawEnding scrolls; each call makes a new array.
     */
    private void initEnding() {
        m_endingLines = new String[14];
        m_endingLines[0] = "\u6301\u7e8c\u516d\u767e\u5e74\u7684\u5927\u5546\u738b\u671d";
        m_endingLines[1] = "\u96a8\u8457\u7d02\u738b\u7684\u81ea\u520e\u800c\u8986\u6ec5";
        m_endingLines[2] = "\u897f\u4f2f\u4faf\u59ec\u660c\u6709\u5fb7\u2026\u2026";
        m_endingLines[3] = "\u53d6\u800c\u4ee3\u4e4b\u70ba\u5468\u2026\u2026";
        m_endingLines[4] = "";
        m_endingLines[5] = "\u800c\u59dc\u5b50\u7259\u7684\u4eba\u9593\u6b77\u7df4";
        m_endingLines[6] = "\u624d\u525b\u958b\u59cb\u6380\u8d77\u9ad8\u6f6e\uff01";
        m_endingLines[7] = "";
        m_endingLines[8] = "\u300a\u5c01\u795e\u50b31_\u4e5d\u5c3e\u5996\u72d0\u300b";
        m_endingLines[9] = "\u5b8c";
        m_endingLines[10] = "\u656c\u8acb\u671f\u5f85";
        m_endingLines[11] = "\u300a\u5c01\u795e\u50b32_\u5927\u8056\u964d\u4e16\u300b";
        m_endingLines[12] = "\u661f\u6cb3\u904a\u6232\u5de5\u4f5c\u5ba4";
        m_endingLines[13] = "2009\u69ae\u8b7d\u767c\u884c";
    }

    /**
     * Lines are one font height apart and start 4 pixels below the bottom edge, rising 2 pixels
     * per frame as animTick grows.
     */
    private void drawEnding() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < m_endingLines.length; i++) {
            graphics.drawString(m_endingLines[i], GameTables.screenWidth / 2,
                    GameTables.screenHeight - animTick * 2 + i * GameCanvas.font.getHeight() + 4, 17);
        }
        // Credits rise 2 pixels a frame. On a 320-pixel screen they finish after 324 frames, when
        // 320 - 2 * animTick drops below -327.
        if (GameTables.screenHeight - animTick * 2 < -327) {
            m_endingFinished = true;
            return;
        }
        m_endingFinished = false;
    }

    /**
     * After the credits any key wipes the run, drops the loaded map so the next load reads it
     * again, and returns to the start screen menu.
     */
    private void keyEnding(int key) {
        if (key != 0 && m_endingFinished) {
            resetEvents();
            resetProgress();
            progress = 0;
            m_curSceneID = -1;
            mapView.mapData = null;
            activeRow = 0;
            game.startScreen.menuState = 3;
            game.sceneLoader.startTransitionByMode(this, game.startScreen, (byte) 3);
        }
    }

    /**
     * Forgets the event script entirely: position, done flag, data, the dialog text and the
     * reader.
     */
    public static void resetEvents() {
        EventReader.scriptIndex = 0;
        EventReader.scriptDone = false;
        EventReader.eventData = null;
        EventReader.eventScripts = null;
        m_dialogLines = null;
        eventReader = null;
    }

    /**
     * Wipes mission, chapter, progress, every list, the recruit flags and the npc flags, ready for
     * a new or loaded run.
     */
    public static void resetProgress() {
        camera.missionId = 0;
        chapter = 0;
        progress = 0;
        if (m_listItems != null) {
            m_listItems.removeAllElements();
        }
        if (m_bagItems != null) {
            m_bagItems.removeAllElements();
        }
        if (m_party != null) {
            m_party.removeAllElements();
        }
        if (m_recruitList != null) {
            m_recruitList.removeAllElements();
        }
        for (int i = 0; i < GameTables.recruitedFlags.length; i++) {
            GameTables.recruitedFlags[i] = 0;
        }
        // Clears the first 400 event flags, so the Npc flag arrays must hold at least 400
        // entries.
        for (int i = 0; i < 400; i++) {
            Npc.active[i] = false;
            Npc.npcSpawnTable[i] = -1;
        }
    }

    /**
     * Writes the run as one record: a header, one block per member, recruit flags, the bag, the
     * event position, and last either battle state (when m_storySubState is 1) or the city id.
     * Whatever reads the record must follow the same order and field sizes.
     */
    public void saveGame(int slot) {
        byte[] data = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // The slot arrays are updated first, so the slot list shows this save even if the store write
            // fails.
            StartScreen.slotProgress[slot] = progress;
            StartScreen.savedTimes[slot] = savedTime;
            // The lead member's level is the level shown for the slot.
            StartScreen.slotLevels[slot] = ((PlayerStats) m_party.elementAt(0)).level;
            out.writeByte(progress);
            out.writeLong(savedTime);
            out.writeByte(StartScreen.slotLevels[slot]);
            out.writeByte(chapter);
            out.writeByte(prevProgress);
            out.writeByte(m_storySubState);
            out.writeByte(camera.missionId);
            out.writeShort(camera.targetTile);
            out.writeByte(camera.scale);
            out.writeByte(mapView.mapId);
            out.writeInt(Character.money);
            out.writeByte(m_party.size());
            for (int i = 0; i < m_party.size(); i++) {
                out.writeByte(((PlayerStats) m_party.elementAt(i)).id);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).nameId);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).job);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).headId);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).spriteIndex);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).spriteFile);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).weaponKind);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).accessoryEffect);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).weaponType);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).armorType);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).helmetType);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).level);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).maxHp);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).maxMp);
                out.writeInt(((PlayerStats) m_party.elementAt(i)).exp);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).attack);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).defense);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).magic);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).resist);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).speed);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).luck);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).moveRange);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill1Id);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill1Level);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill2Id);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill2Level);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill3Id);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill3Level);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill4Id);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill4Level);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill5Id);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skill5Level);
                out.writeByte(((PlayerStats) m_party.elementAt(i)).skillCount);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).weapon);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).armor);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).helmet);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).boots);
                out.writeShort(((PlayerStats) m_party.elementAt(i)).accessory);
            }
            for (int i = 0; i < GameTables.recruitedFlags.length; i++) {
                out.writeByte(GameTables.recruitedFlags[i]);
            }
            // The bag size is written as a short, then each item as a short id and a byte count.
            short itemCount = (short) m_bagItems.size();
            out.writeShort(itemCount);
            for (int i = 0; i < itemCount; i++) {
                Metrics item = (Metrics) m_bagItems.elementAt(i);
                out.writeShort(item.id);
                out.writeByte(item.count);
            }
            // Scene ids and the full script position, including the group stride and flags, are
            // kept so playback resumes where it stopped.
            out.writeByte(m_curStageID);
            out.writeByte(m_curSceneID);
            out.writeByte(m_pendingSceneID);
            out.writeShort(EventReader.scriptIndex);
            out.writeByte(EventReader.scriptStride);
            out.writeBoolean(EventReader.scriptAdvanced);
            out.writeBoolean(EventReader.scriptDone);
            if (m_storySubState == 1) {
                game.battleScene.saveBattle(out);
            } else {
                out.writeByte(m_mapID);
            }
            data = stream.toByteArray();
            out.close();
            stream.close();
        } catch (Exception e) {}
        try {
            // Record store ids start at 1, so slot 0 is written to record 1.
            RecordStore store;
            (store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true)).setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Adds one of an item: an existing stack grows up to 99, otherwise a new stack of 1 is
     * appended. The bag is created when missing.
     */
    private static void addItem(short id) {
        int notFound = 1;
        if (m_bagItems == null) {
            m_bagItems = new Vector();
        }
        if (m_bagItems.size() != 0) {
            m_itemEnum = m_bagItems.elements();
            while (m_itemEnum.hasMoreElements()) {
                currentItem = (Metrics) m_itemEnum.nextElement();
                if (id != currentItem.id) {
                    continue;
                }
                notFound = 0;
                if (currentItem.count < 99) {
                    currentItem.count++;
                }
                break;
            }
            if (notFound != 0) {
                currentItem = new Metrics();
                currentItem.id = id;
                currentItem.count = 1;
                m_bagItems.addElement(currentItem);
            }
        } else {
            m_bagItems = new Vector();
            currentItem = new Metrics();
            currentItem.id = id;
            currentItem.count = 1;
            m_bagItems.addElement(currentItem);
        }
        currentItem = null;
    }

    /**
     * Adds amount of an item with the stack capped at 99, so 95 plus 10 gives 99. A new stack
     * takes the amount as a byte; trade counts stop at 99, which fits. The bag must already exist.
     */
    public static void addItems(short id, int amount) {
        int notFound = 1;
        if (m_bagItems.size() != 0) {
            m_itemEnum = m_bagItems.elements();
            while (m_itemEnum.hasMoreElements()) {
                currentItem = (Metrics) m_itemEnum.nextElement();
                if (id != currentItem.id) {
                    continue;
                }
                notFound = 0;
                if (currentItem.count <= 99 - amount) {
                    currentItem.count += amount;
                } else {
                    currentItem.count = 99;
                }
                break;
            }
            if (notFound != 0) {
                currentItem = new Metrics();
                currentItem.id = id;
                currentItem.count = (byte) amount;
                m_bagItems.addElement(currentItem);
            }
        } else {
            m_bagItems = new Vector();
            currentItem = new Metrics();
            currentItem.id = id;
            currentItem.count = (byte) amount;
            m_bagItems.addElement(currentItem);
        }
        currentItem = null;
    }

    /**
     * Takes one of an item and drops the stack when it reaches 0. The loop breaks right after the
     * removal, so the enumeration is not used on the changed vector.
     */
    public static void removeItem(short id) {
        m_itemEnum = m_bagItems.elements();
        while (m_itemEnum.hasMoreElements()) {
            currentItem = (Metrics) m_itemEnum.nextElement();
            if (id != currentItem.id) {
                continue;
            }
            currentItem.count--;
            if (currentItem.count == 0) {
                m_bagItems.removeElement(currentItem);
            }
            break;
        }
        currentItem = null;
    }

    /**
     * Takes amount from the stack matching both id and kind, dropping it at 0 or below; an id not
     * in the bag changes nothing.
     */
    private static void removeItems(short id, int kind, int amount) {
        m_itemEnum = m_bagItems.elements();
        while (m_itemEnum.hasMoreElements()) {
            currentItem = (Metrics) m_itemEnum.nextElement();
            if (id != currentItem.id || kind != currentItem.kind) {
                continue;
            }
            currentItem.count -= amount;
            if (currentItem.count <= 0) {
                m_bagItems.removeElement(currentItem);
            }
            break;
        }
        currentItem = null;
    }

    // Collects the bag items whose id lies in [minId, maxId] into m_listItems
    public static void filterBag(int minId, int maxId) {
        // An empty or missing bag empties m_listItems.
        if (m_bagItems != null && !m_bagItems.isEmpty()) {
            if (m_listItems == null) {
                m_listItems = new Vector();
            } else if (!m_listItems.isEmpty()) {
                m_listItems.removeAllElements();
            }
            m_itemEnum = m_bagItems.elements();
            while (m_itemEnum.hasMoreElements()) {
                currentItem = (Metrics) m_itemEnum.nextElement();
                if (currentItem.id >= minId && currentItem.id <= maxId) {
                    m_listItems.addElement(currentItem);
                }
            }
            currentItem = null;
            return;
        }
        if (m_listItems != null) {
            m_listItems.removeAllElements();
        }
    }

    /**
     * Maps the six tabs to id ranges: 0 weapons 0-59, 1 armor 60-75, 2 helmets 76-85, 3
     * accessories 96-145, 4 boots 86-95, 5 ids 146-157. The first five ranges match the slots in
     * equip.
     */
    private void filterCategory(int category) {
        highlightFrame = 0;
        scrollTop = 0;
        switch (category) {
            case 0:
                filterBag(0, 59);
                return;
            case 1:
                filterBag(60, 75);
                return;
            case 2:
                filterBag(76, 85);
                return;
            case 3:
                filterBag(96, 145);
                return;
            case 4:
                filterBag(86, 95);
                return;
            case 5:
                filterBag(146, 157);
                break;
            default:
                break;
        }
    }

    // Collects the bag items of the given type that the current member's job may equip
    private static void filterEquippable(int type) {
        if (m_listItems == null) {
            m_listItems = new Vector();
        } else if (!m_listItems.isEmpty()) {
            m_listItems.removeAllElements();
        }
        m_itemEnum = m_bagItems.elements();
        while (m_itemEnum.hasMoreElements()) {
            currentItem = (Metrics) m_itemEnum.nextElement();
            // An item qualifies when its type matches and its deny flag for the member's job, 0 to
            // 3, is 0; a job outside 0 to 3 matches nothing.
            if (GameTables.itemDefs[currentItem.id].type == type
                    && (GameTables.itemDefs[currentItem.id].denyFirstJob == 0 && selectedMember.job == 0
                            || GameTables.itemDefs[currentItem.id].denySecondJob == 0 && selectedMember.job == 1
                            || GameTables.itemDefs[currentItem.id].denyThirdJob == 0 && selectedMember.job == 2
                            || GameTables.itemDefs[currentItem.id].denyFourthJob == 0 && selectedMember.job == 3)) {
                m_listItems.addElement(currentItem);
            }
        }
        currentItem = null;
    }

    // Fills m_listItems with the shop's goods for the current progress tier
    private static void loadShop(int category) {
        if (m_listItems == null) {
            m_listItems = new Vector();
        } else if (!m_listItems.isEmpty()) {
            m_listItems.removeAllElements();
        }
        // Stock tier by progress: 0-6 tier 0, 7-12 tier 1, above 12 tier 2. Each entry is a fresh
        // Metrics with count 1, so shop lists never share objects with the bag.
        int tier = 0;
        if (progress > 12) {
            tier = 2;
        } else if (progress > 6) {
            tier = 1;
        } else if (progress >= 0) {
            tier = 0;
        }
        for (int i = 0; i < GameTables.shopStock[tier][category].length; i++) {
            currentItem = new Metrics();
            currentItem.id = GameTables.shopStock[tier][category][i];
            currentItem.count = 1;
            currentItem.kind = 0;
            m_listItems.addElement(currentItem);
        }
        currentItem = null;
    }

    /**
     * Taking off removes the item's bonuses and puts one back in the bag; putting on adds the
     * bonuses and takes one from the bag.
     */
    private void changeEquip(PlayerStats member, Metrics item, boolean takeOff) {
        if (takeOff) {
            applyBonus(member, item, false);
            addItem(item.id);
            return;
        }
        applyBonus(member, item, true);
        removeItem(item.id);
    }

    /**
     * The id range picks the slot, as in filterCategory. An occupied slot is emptied first through
     * a new Metrics of the old id, so its bonuses come off and it returns to the bag before the
     * new item is applied. Ids outside every range change nothing.
     */
    private void equip(PlayerStats member, Metrics item) {
        if (item.id >= 0 && item.id <= 59) {
            if (member.weapon == -1) {
                changeEquip(member, item, false);
            } else if (member.weapon != -1) {
                Metrics old;
                (old = new Metrics()).id = member.weapon;
                old.count = 1;
                old.kind = 0;
                changeEquip(member, old, true);
                changeEquip(member, item, false);
            }
            member.weapon = item.id;
            return;
        }
        if (item.id >= 60 && item.id <= 75) {
            if (member.armor == -1) {
                changeEquip(member, item, false);
            } else if (member.armor != -1) {
                Metrics old;
                (old = new Metrics()).id = member.armor;
                old.count = 1;
                old.kind = 0;
                changeEquip(member, old, true);
                changeEquip(member, item, false);
            }
            member.armor = item.id;
            return;
        }
        if (item.id >= 76 && item.id <= 85) {
            if (member.helmet == -1) {
                changeEquip(member, item, false);
            } else if (member.helmet != -1) {
                Metrics old;
                (old = new Metrics()).id = member.helmet;
                old.count = 1;
                old.kind = 0;
                changeEquip(member, old, true);
                changeEquip(member, item, false);
            }
            member.helmet = item.id;
            return;
        }
        if (item.id >= 96 && item.id <= 145) {
            if (member.accessory == -1) {
                changeEquip(member, item, false);
            } else if (member.accessory != -1) {
                Metrics old;
                (old = new Metrics()).id = member.accessory;
                old.count = 1;
                old.kind = 0;
                changeEquip(member, old, true);
                changeEquip(member, item, false);
            }
            member.accessory = item.id;
            return;
        }
        if (item.id >= 86 && item.id <= 95) {
            if (member.boots == -1) {
                changeEquip(member, item, false);
            } else if (member.boots != -1) {
                Metrics old;
                (old = new Metrics()).id = member.boots;
                old.count = 1;
                old.kind = 0;
                changeEquip(member, old, true);
                changeEquip(member, item, false);
            }
            member.boots = item.id;
        }
    }

    /**
     * Types below 4 set weaponKind, and type 9 only sets accessoryEffect with no stat change;
     * every other item adds its nine bonuses. Removal subtracts the same bonuses, or clears
     * accessoryEffect for type 9; weaponKind is only written when adding.
     */
    private static void applyBonus(PlayerStats member, Metrics item, boolean add) {
        if (add) {
            if (GameTables.itemDefs[item.id].type < 4) {
                member.weaponKind = GameTables.itemDefs[item.id].weaponKind;
            } else if (GameTables.itemDefs[item.id].type == 9) {
                member.accessoryEffect = GameTables.itemDefs[item.id].effect;
                return;
            }
            member.maxHp += GameTables.itemDefs[item.id].hpBonus;
            member.maxMp += GameTables.itemDefs[item.id].mpBonus;
            member.attack += GameTables.itemDefs[item.id].attackBonus;
            member.defense += GameTables.itemDefs[item.id].defenseBonus;
            member.magic += GameTables.itemDefs[item.id].magicBonus;
            member.resist += GameTables.itemDefs[item.id].resistBonus;
            member.speed += GameTables.itemDefs[item.id].speedBonus;
            member.luck += GameTables.itemDefs[item.id].luckBonus;
            member.moveRange += GameTables.itemDefs[item.id].moveBonus;
            return;
        }
        if (GameTables.itemDefs[item.id].type == 9) {
            member.accessoryEffect = 0;
            return;
        }
        member.maxHp -= GameTables.itemDefs[item.id].hpBonus;
        member.maxMp -= GameTables.itemDefs[item.id].mpBonus;
        member.attack -= GameTables.itemDefs[item.id].attackBonus;
        member.defense -= GameTables.itemDefs[item.id].defenseBonus;
        member.magic -= GameTables.itemDefs[item.id].magicBonus;
        member.resist -= GameTables.itemDefs[item.id].resistBonus;
        member.speed -= GameTables.itemDefs[item.id].speedBonus;
        member.luck -= GameTables.itemDefs[item.id].luckBonus;
        member.moveRange -= GameTables.itemDefs[item.id].moveBonus;
    }

    // With a negative city copies the unlock flags of the current progress into m_mapFlags;
    // otherwise returns 100 for the story city, 11 for the recruit city, 10 for a new city or -1
    public final int resolveCity(int city) {
        // One row per progress value 0 to 20, so progress must stay in that range. Column 0 is the
        // story city, column city + 1 the progress a visit to that city switches to (-1 for none),
        // and column 12 is always 11.
        byte[][] routes = new byte[21][];
        routes[0] = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        routes[1] = new byte[]{2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        routes[2] = new byte[]{3, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        routes[3] = new byte[]{4, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        routes[4] = new byte[]{4, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        routes[5] = new byte[]{5, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        routes[6] = new byte[]{6, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        routes[7] = new byte[]{6, -1, -1, 1, -1, -1, 5, -1, -1, -1, -1, -1, 11};
        routes[8] = new byte[]{7, -1, -1, 1, -1, -1, 5, -1, -1, -1, -1, -1, 11};
        routes[9] = new byte[]{7, -1, -1, 1, -1, -1, 5, -1, -1, -1, -1, -1, 11};
        routes[10] = new byte[]{8, -1, -1, 1, -1, -1, 5, -1, 9, -1, -1, -1, 11};
        routes[11] = new byte[]{8, -1, -1, 1, -1, -1, 5, -1, 9, -1, -1, -1, 11};
        routes[12] = new byte[]{9, -1, -1, 1, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[13] = new byte[]{2, -1, -1, -1, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[14] = new byte[]{2, -1, -1, -1, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[15] = new byte[]{1, -1, -1, 13, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[16] = new byte[]{10, -1, 15, 13, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[17] = new byte[]{0, -1, 15, 13, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[18] = new byte[]{0, -1, 15, 13, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[19] = new byte[]{0, -1, 15, 13, -1, -1, 5, -1, 9, -1, 11, -1, 11};
        routes[20] = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 11};
        if (city < 0) {
            m_mapFlags = new byte[13];
            for (int i = 0; i < m_mapFlags.length; i++) {
                m_mapFlags[i] = routes[progress][i];
            }
            return 0;
        }
        // At progress 2, row {3, -1, -1, 1, ...}: city 3 returns 100; city 2 finds 1, keeps 2 in
        // prevProgress, sets progress to 1 and returns 10; city 0 finds -1 and returns -1.
        if (routes[progress][0] == city) {
            prevProgress = -1;
            return 100;
        }
        prevProgress = routes[progress][city + 1];
        // The recruit city always returns 11 and parks 21 in prevProgress.
        if (city == 11) {
            prevProgress = 21;
            return 11;
        }
        if (prevProgress >= 0) {
            byte next = prevProgress;
            prevProgress = progress;
            progress = next;
            return 10;
        }
        prevProgress = -1;
        return prevProgress;
    }

    /**
     * Shared list screen for items (mode 0) and the shop (mode 1). Mode 1 shows money and mode 0 a
     * header line; both show six category tabs, the highlighted row with its details and up to ten
     * rows with icon, name and count. Buy lists show the full price, sell lists a quarter of it,
     * and the item screen none.
     */
    private void drawItemList(int mode) {
        drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
        drawTiles(9 * scale, 3 * scale, GameTables.screenWidth - 18 * scale, GameTables.screenHeight - 6 * scale, 8);
        drawPanel((GameTables.screenWidth - 60 * scale) / 2 - uiImages[7].getWidth(), 8, 50, 16, 0, null);
        drawPanel(11 * scale, 31, 196, 19, 1, null);
        int[] style = {180};
        drawPanel(11 * scale, 59, 196, 244, 3, style);
        graphics.setClip((GameTables.screenWidth - uiImages[41 + mode].getWidth()) / 2, 14 * scale, uiImages[41 + mode].getWidth(),
                uiImages[41 + mode].getHeight() / 19);
        graphics.drawImage(uiImages[41 + mode], GameTables.screenWidth / 2, (14 - (1 - mode) * 234 - mode * 13) * scale, 17);
        if (mode == 1) {
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.drawImage(uiImages[39], 24 * scale + offsetX, 73 * scale + offsetY, 0);
            drawNumberLeftAligned(Character.money, 40 * scale + offsetX, 77 * scale + offsetY, 0, uiImages[25], graphics);
        } else {
            graphics.setClip(0, 72 * scale + offsetY, GameTables.screenWidth, 13 * scale);
            graphics.drawImage(uiImages[42], 0, 72 * scale + offsetY, 0);
        }
        graphics.setClip(31 * scale + offsetX, 39 * scale + offsetY, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
        graphics.drawImage(uiImages[41], 13 * scale + offsetX, 39 * scale + offsetY - (156 + activeRow * 13) * scale, 0);
        graphics.setClip(73 * scale + offsetX + game.frameCount / 3 % 2, 40 * scale + offsetY, uiImages[15].getWidth(),
                uiImages[15].getHeight());
        graphics.drawImage(uiImages[15], 73 * scale + offsetX + game.frameCount / 3 % 2, 40 * scale + offsetY, 0);
        graphics.setClip(GameTables.screenWidth - 38 * scale + offsetX + game.frameCount / 3 % 2, 40 * scale + offsetY, uiImages[16].getWidth(),
                uiImages[16].getHeight());
        graphics.drawImage(uiImages[16], GameTables.screenWidth - 38 * scale + offsetX + game.frameCount / 3 % 2, 40 * scale + offsetY, 0);
        for (int i = 0; i < 6; i++) {
            // Tabs use a 12-frame strip the other way round from the main menu: frame i when
            // selected and i + 6 otherwise.
            int unselected = Math.abs(i - activeRow) * 10 / (10 * Math.abs(i - activeRow) - 1);
            graphics.setClip(88 * scale + offsetX + i * (textImages[1].getWidth() / 12 + 1 * scale), 37 * scale + offsetY,
                    textImages[1].getWidth() / 12, textImages[1].getHeight());
            graphics.drawImage(textImages[1], 88 * scale + offsetX + i * (textImages[1].getWidth() / 12 + 1 * scale)
                    - (i + unselected * 6) * textImages[1].getWidth() / 12, 37 * scale + offsetY, 0);
        }
        if (!m_listItems.isEmpty()) {
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            graphics.setColor(10973496);
            graphics.fillRect(16 * scale, 94 * scale + offsetY + (highlightFrame - scrollTop) * 14 * scale,
                    GameTables.screenWidth - 16 * scale * 2 + 1, 13 * scale);
            graphics.setColor(9196800);
            graphics.drawLine(16 * scale, 106 * scale + offsetY + (highlightFrame - scrollTop) * 14 * scale, GameTables.screenWidth - 16 * scale,
                    106 * scale + offsetY + (highlightFrame - scrollTop) * 14 * scale);
            graphics.drawImage(uiImages[14], 43 * scale + game.frameCount / 3 % 2, 97 * scale + offsetY + (highlightFrame - scrollTop) * 14, 0);
            drawItemInfo(((Metrics) m_listItems.elementAt(highlightFrame)).id, 0);
            int[] textInfo = new int[3];
            for (int i = 0; i < m_listItems.size(); i++) {
                Metrics item = (Metrics) m_listItems.elementAt(scrollTop + i);
                textInfo[0] = item.id;
                locateItemName(textInfo);
                graphics.setClip(63 * scale + offsetX, 94 * scale + offsetY + i * 14 * scale, uiImages[53].getWidth() / 21,
                        uiImages[53].getHeight());
                graphics.drawImage(uiImages[53], 63 * scale + offsetX - GameTables.itemDefs[item.id].icon * uiImages[53].getWidth() / 21,
                        94 * scale + offsetY + i * 14 * scale + offsetY, 0);
                graphics.setClip(0, (95 + i * 14) * scale + offsetY, GameTables.screenWidth, 11 * scale);
                graphics.drawImage(uiImages[textInfo[1]], GameTables.screenWidth / 2 - 10 * scale + offsetX,
                        (95 + i * 14 - textInfo[2] * 11) * scale + offsetY, 17);
                if (menuState != -10 && returnState != -10) {
                    if (menuState == -11 || returnState == -11) {
                        drawNumberLeftAligned(GameTables.itemDefs[item.id].price / 4, GameTables.screenWidth - 95 + offsetX,
                                (97 + i * 14) * scale + offsetY, 0, uiImages[25], graphics);
                    }
                } else {
                    drawNumberLeftAligned(GameTables.itemDefs[item.id].price, GameTables.screenWidth - 95 + offsetX, (97 + i * 14) * scale + offsetY, 0,
                            uiImages[25], graphics);
                }
                graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
                graphics.drawImage(uiImages[30], GameTables.screenWidth - 61 * scale + offsetX, 98 * scale + offsetY + i * 14 * scale, 0);
                drawNumberLeftAligned(item.count, GameTables.screenWidth - 45 * scale + offsetX, 97 * scale + offsetY + i * 14 * scale, 0,
                        uiImages[25], graphics);
                if (i == 9) {
                    return;
                }
            }
            return;
        }
    }

    // Picks the nearest city in the given direction (0 up, 1 down, 2 left, 3 right)
    private void moveCityCursor(int direction) {
        // Checks cities 0 to 11 and keeps the nearest by x plus y distance. Up and down need dy /
        // dx of at least 1 in integer division, left and right less than 1. From {100, 100}, {90,
        // 60} counts as up since 40 / 10 = 4, at distance 50. If no city qualifies the cursor goes
        // to city 0.
        int best = 1000;
        int target = 0;
        for (int city = 0; city < 12; city++) {
            int dx = Math.abs(GameTables.spawnPoints[city][0] - GameTables.spawnPoints[m_curStageID][0]);
            int dy;
            int distance;
            if ((distance = (dy = Math.abs(GameTables.spawnPoints[city][1] - GameTables.spawnPoints[m_curStageID][1])) + dx) < best
                    && ((direction == 0 && GameTables.spawnPoints[city][1] < GameTables.spawnPoints[m_curStageID][1]
                            || direction == 1 && GameTables.spawnPoints[city][1] > GameTables.spawnPoints[m_curStageID][1]) && dy / dx >= 1
                            || (direction == 2 && GameTables.spawnPoints[city][0] < GameTables.spawnPoints[m_curStageID][0]
                                    || direction == 3 && GameTables.spawnPoints[city][0] > GameTables.spawnPoints[m_curStageID][0])
                                    && dy / dx < 1)) {
                best = distance;
                target = city;
            }
        }
        // m_mapID follows the cursor so the label, arrow and route target match it.
        m_mapID = m_curStageID = (byte) target;
    }
}
