/*
 * Runs a turn-based tactical battle on a tile map, driven by menuState. loadStage reads the stage,
 * builds the tile and barrier grids and places both sides in roles. Each frame, draw first runs
 * step, which advances timed states, animations and the enemy phase, and then paints. Keys and
 * taps move the cursor and walk a player unit through range, move, action menu and target states;
 * every attack, skill or item ends in state 19, where stepAction waits on animations and then
 * calls endAction to pick the next state. endBattle clears the units and hands control to
 * SceneLoader.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The tactical battle. menuState selects what handleKey and draw do: 0, 1 new battle and 3 restored
 * battle (the transition modes), 57 objective, 59 turn and 70 enemy-phase banners, 10 free cursor,
 * 11 move range, 12 moving, 13 action menu, 14 attack target, 15 skill list, 16 skill target, 17 item
 * list, 18 item target, 19 action playing, 20 enemy phase, 21 unit status, 40 victory, 42 defeat,
 * -7 system menu, -14 save slots, -15 load slots.
 */
public final class BattleScene extends BaseScene {
    /**
     * The constructor stores the newest instance here, so other classes can reach the running
     * battle.
     */
    public static BattleScene current;
    /**
     * Pixel offset of the view's top-left corner in map pixels. focus sets it and keeps it between
     * 0 and the map size minus the screen size.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * The first map cell visible in the view, worked out again by draw each frame from the camera.
     */
    public static int startTileX;
    public static int startTileY;
    /**
     * Set by loadStage. The tile and barrier arrays are indexed y * mapCols + x.
     */
    public static int mapCols;
    public static int mapRows;
    public static int skillTick;

    /**
     * Every unit on the field, from both sides. A unit's index here is used as its sort key in
     * drawField, which tells units from covers by key % 256 below 128, so that scheme assumes
     * fewer than 128 units.
     */
    public Vector roles = new Vector();
    /**
     * The unit now moving or acting. During the enemy phase it is set to each enemy in turn.
     */
    public Character activeUnit;
    public Image choiceImage;
    public Image moveRangeImage;
    public Image attackRangeImage;
    public Image skillRangeImage;
    public Image cureRangeImage;
    /**
     * Shows or hides the cursor image. It is cleared for the enemy phase and when the battle ends.
     */
    public boolean m_bCursorActive;
    /**
     * Starts at 1 for a new battle and is raised by newTurn. It is checked against the stage's
     * turn limit and written by saveBattle.
     */
    public int m_nTurnCount;
    /**
     * Cursor cell in tile coordinates; stepCursor keeps it inside the map.
     */
    public int m_iCursorX;
    public int m_iCursorY;

    /**
     * Per cell, an index into gameScreen.m_mapTiles.
     */
    private short[] m_tiles;
    private boolean[] m_barriers;
    /**
     * Cells shown as an overlay, as int arrays starting {x, y}. keyTarget accepts a confirm only
     * on a cell in this list, and null hides the overlay.
     */
    private Vector m_range;
    private Image m_rangeImage;
    /**
     * The unit the current action hits, or the unit whose status state 21 shows.
     */
    private Character m_target;
    /**
     * The target's state before it was hit. It is put back after the hit animation if the target
     * survives.
     */
    private int m_targetState;
    // 0 attack, 1 skill, 2 item
    private int m_action;
    /**
     * The cell activeUnit stood on before moving. keyMenu moves the unit back here when the action
     * menu is cancelled.
     */
    private int m_originX;
    private int m_originY;
    /**
     * Frames since the last enter. Banners and the enemy phase time themselves with it.
     */
    private int m_timer;
    /**
     * 0 while the battle goes on, 40 for victory and 42 for defeat. stepAction can set it before
     * endAction checks the unit counts, and endAction enters it as the next state.
     */
    private int m_result;
    /**
     * Frames left for the level-up message. stepAction holds the end of the action while it is
     * positive, and draw counts it down.
     */
    private int m_msgTicks;

    public BattleScene() {
        // Kind 4 marks this scene as the battle.
        this.items = new Vector();
        this.sceneKind = 4;
        current = this;
    }

    /**
     * Needs to be called before loadStage, which uses game.gameScreen to split the tile images.
     */
    public final void bindGame(GameCanvas canvas) {
        game = canvas;
        graphics = game.graphics;
    }

    /**
     * Called by SceneLoader when the battle is left. The units stay: a battle loaded from its own
     * menu has already put the restored ones into roles.
     */
    public final void releaseResources() {
        // The range and cursor images are dropped here. The tile data and roles stay in place.
        this.choiceImage = null;
        this.moveRangeImage = null;
        this.attackRangeImage = null;
        this.skillRangeImage = null;
        this.cureRangeImage = null;
        releaseEventSprites();
    }

    /**
     * Same layout as MapData.load up to the object block. Barrier entries are (x, y) cells units
     * cannot enter. Each object is {short id, byte x, byte y, boolean enemy}: an enemy is monster
     * record id facing left, any other entry is a start cell for the chosen team, in party order.
     * A restored battle (Character.battleStarted, set by loadGame) keeps the units it built.
     */
    public final void loadStage(DataInputStream in) throws IOException {
        // The byte counts the image entries plus one, so count - 1 ids follow.
        byte count = in.readByte();
        // Index into SpritePart.images of the tile sheet that is split into map tiles further
        // down.
        mainResIndex = in.readByte();
        SpritePart.images = new Image[count - 1];
        for (int i = 0; i < count - 1; i++) {
            byte id = in.readByte();
            // An id of 90 or more still uses up its byte but leaves its slot null.
            if (id < 90) {
                SpritePart.images[i] = loadImage("/mapImg/" + id + ".h", 0L);
            }
        }
        // One byte that this code skips.
        in.readByte();
        mapCols = in.readByte();
        mapRows = in.readByte();
        this.m_tiles = new short[mapCols * mapRows];
        for (int i = 0; i < this.m_tiles.length; i++) {
            this.m_tiles[i] = in.readShort();
        }
        this.m_barriers = new boolean[mapCols * mapRows];
        // A short count comes first, then one (x, y) byte pair per barrier.
        for (int i = in.readShort(); i > 0; i--) {
            byte x = in.readByte();
            // The x byte is read first. The readByte inside the index reads y, which gives row y,
            // column x.
            this.m_barriers[in.readByte() * mapCols + x] = true;
        }
        // A count byte, then three bytes for each cover part.
        coverParts = new SpritePart[in.readByte()];
        for (int i = 0; i < coverParts.length; i++) {
            coverParts[i] = new SpritePart(in.readByte(), in.readByte(), in.readByte());
        }
        // A count byte, then five shorts per frame record.
        SpritePart.frameInfo = new short[in.readByte()][5];
        for (int i = 0; i < SpritePart.frameInfo.length; i++) {
            for (int j = 0; j < 5; j++) {
                SpritePart.frameInfo[i][j] = in.readShort();
            }
        }
        // A count byte, then for each entry a byte n followed by n * 3 shorts.
        SpritePart.partData = new short[in.readByte()][];
        for (int i = 0; i < SpritePart.partData.length; i++) {
            SpritePart.partData[i] = new short[in.readByte() * 3];
            for (int j = 0; j < SpritePart.partData[i].length; j++) {
                SpritePart.partData[i][j] = in.readShort();
            }
        }
        // Cuts the tile sheet into the tiles that drawField draws through m_mapTiles.
        game.gameScreen.splitTiles(SpritePart.images[mainResIndex]);
        this.m_result = 0;
        // A restored battle keeps its turn count, cursor and units, and leaves the object block
        // unread.
        if (!Character.battleStarted) {
            this.m_nTurnCount = 1;
            this.placeUnits(in);
            this.firstUnit();
        }
        // Centres the view on the cursor, which is on the first team unit for a new battle.
        this.focus(this.m_iCursorX, this.m_iCursorY);
    }

    private void placeUnits(DataInputStream in) {
        Vector cells = new Vector();
        try {
            // A count byte, then one {id, x, y, enemy} record for each object.
            for (int n = in.readByte(); n > 0; n--) {
                short id = in.readShort();
                byte x = in.readByte();
                byte y = in.readByte();
                if (in.readBoolean()) {
                    // The recruit duel is fought against the immortal that was hired.
                    this.roles.addElement(new Character(x, y, progress == 21 ? GameScreen.recruitRoleId : id, (byte) 3, Character.SIDE_B));
                } else {
                    // Start cells keep file order, and party members take them from the front.
                    cells.addElement(new int[]{x, y});
                }
            }
        } catch (IOException e) {
            // A read error is printed, and placement goes on with the records read so far.
            e.printStackTrace();
        }
        for (int i = 0; i < GameScreen.m_party.size(); i++) {
            PlayerStats ps = (PlayerStats) GameScreen.m_party.elementAt(i);
            // Only members picked in team selection join, meaning those whose teamPicks entry
            // equals their own id.
            if (GameScreen.teamPicks[ps.id] != ps.id) {
                continue;
            }
            Character u = new Character(ps);
            // Team units face direction 4. The 状态_攻击结束 state is the one newTurn gives every unit
            // at the start of a turn, meaning ready to act.
            u.direction = 4;
            u.state = Character.状态_攻击结束;
            if (cells.isEmpty()) {
                // A member without a start cell takes the first free cell, column by column.
                for (int k = 0; k < mapCols * mapRows; k++) {
                    // k maps to x = k / mapRows and y = k % mapRows. With mapRows 10, k = 23 is
                    // cell (2, 3).
                    if (this.isWalkable(k / mapRows, k % mapRows) && this.unitAt(k / mapRows, k % mapRows) == null) {
                        cells.addElement(new int[]{k / mapRows, k % mapRows});
                        break;
                    }
                }
            }
            u.tileX = ((int[]) cells.elementAt(0))[0];
            u.tileY = ((int[]) cells.elementAt(0))[1];
            cells.removeElementAt(0);
            // Sprites are cached per spriteIndex, so team members sharing one load it once.
            if (SpriteCache.sprites[u.spriteIndex] == null) {
                // Same file rule as the units loadGame restores.
                int file = u.spriteFile > 5 && u.spriteFile < 36 && (u.spriteFile - 1) % 10 < 5 ? u.spriteFile - 5 : u.spriteFile;
                SpriteCache.sprites[u.spriteIndex] = new Sprite("/npcSpx/" + file + ".sprite", "/npcSpx/" + u.spriteIndex + ".h");
            }
            // Head images are loaded only once and kept in the shared headImages array.
            if (headImages[u.headId] == null) {
                headImages[u.headId] = loadImage("/head/" + u.headId + ".h", 0L);
            }
            this.roles.addElement(u);
        }
    }

    public final boolean isWalkable(int x, int y) {
        // Out-of-map cells count as blocked, so callers can test neighbours without their own
        // bounds checks.
        return x >= 0 && y >= 0 && x < mapCols && y < mapRows && !this.m_barriers[y * mapCols + x];
    }

    public final Character unitAt(int x, int y) {
        // Returns the first unit on the cell that is not in 状态_死亡. A unit still playing its death
        // animation stays in roles but no longer blocks the cell or counts as a target.
        for (int i = 0; i < this.roles.size(); i++) {
            Character u = (Character) this.roles.elementAt(i);
            if (u.tileX == x && u.tileY == y && u.state != Character.状态_死亡) {
                return u;
            }
        }
        return null;
    }

    /**
     * activeUnit turns to the unit on the cell and starts its attack; step 19 resolves it once the
     * attack row has played. Character.draw calls this for an enemy at the end of its path.
     */
    public final void attackTile(int x, int y) {
        Character a = this.activeUnit;
        this.m_target = this.unitAt(x, y);
        // The target's current state is saved so stepAction can put it back after the hit
        // animation.
        this.m_targetState = this.m_target.state;
        this.m_action = 0;
        // A plain attack uses frame offset 0. keyTarget sets it to 1 afterwards for a skill.
        Character.frameOffset = 0;
        // For a target in another column the unit faces 3 (target to the left) or 4 (to the
        // right). Otherwise it faces 1 (above) or 2 (below), and idleDirection keeps the facing it
        // had before that turn.
        if (x != a.tileX) {
            a.direction = (byte) (x < a.tileX ? 3 : 4);
        } else {
            a.idleDirection = a.direction;
            a.direction = (byte) (y < a.tileY ? 1 : 2);
        }
        a.state = Character.状态_攻击;
        a.frame = 0;
        // Hides the range overlay while the action plays.
        this.m_range = null;
        this.enter(19);
    }

    private void enter(int state) {
        // Every state change goes through here, so timed states always count m_timer and animTick
        // from zero.
        setMenuState((byte) state);
        this.entering = true;
        animTick = 0;
        this.m_timer = 0;
    }

    // Centres the camera on a cell, kept inside the map.
    private void focus(int x, int y) {
        // Example with 16-pixel cells, a 240-pixel screen and 30 columns: cell 20 gives 320 + (16
        // - 240) / 2 = 208, within the limit 480 - 240 = 240. Cell 0 gives -112 and is raised to
        // 0. A map narrower than the screen also gives 0.
        cameraX = Math.max(0, Math.min(x * GameTables.itemWidth + (GameTables.itemWidth - GameTables.screenWidth) / 2, mapCols * GameTables.itemWidth - GameTables.screenWidth));
        cameraY = Math.max(0, Math.min(y * GameTables.itemHeight + (GameTables.itemHeight - GameTables.screenHeight) / 2, mapRows * GameTables.itemHeight - GameTables.screenHeight));
    }

    // Puts the cursor on the first unit of the team.
    private void firstUnit() {
        // Goes by roles order. With no team unit left the cursor does not move.
        for (int i = 0; i < this.roles.size(); i++) {
            Character u = (Character) this.roles.elementAt(i);
            if (u.team == Character.SIDE_A) {
                this.m_iCursorX = u.tileX;
                this.m_iCursorY = u.tileY;
                return;
            }
        }
    }

    /**
     * Counts units of a team whose state differs from skipState. endAction passes -1 where no
     * state should be skipped.
     */
    private int count(int team, int skipState) {
        int n = 0;
        for (int i = 0; i < this.roles.size(); i++) {
            Character u = (Character) this.roles.elementAt(i);
            if (u.team == team && u.state != skipState) {
                n++;
            }
        }
        return n;
    }

    /**
     * Finds the entry with these coordinates in a list of {x, y, ...} cells, or returns null.
     */
    private int[] cell(Vector cells, int x, int y) {
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.elementAt(i);
            if (c[0] == x && c[1] == y) {
                return c;
            }
        }
        return null;
    }

    /**
     * Walks back from a reachable cell {x, y, steps left} through neighbours with one more step
     * left, up to activeUnit's own cell, which becomes path[0].
     */
    private int[][] path(int[] dest) {
        // Example: moveRange 4 and a destination with 1 step left give a 4-cell path with steps
        // left 4, 3, 2, 1. This relies on the unit's own cell holding steps left equal to
        // moveRange.
        int[][] path = new int[this.activeUnit.moveRange - dest[2] + 1][];
        path[path.length - 1] = dest;
        for (int i = path.length - 2; i >= 0; i--) {
            for (int k = 0; k < Character.reachableCells.size(); k++) {
                int[] c = (int[]) Character.reachableCells.elementAt(k);
                // The first neighbour one Manhattan step away with one more step left is taken, so
                // when several fit, the path follows list order.
                if (c[2] == path[i + 1][2] + 1 && Math.abs(c[0] - path[i + 1][0]) + Math.abs(c[1] - path[i + 1][1]) == 1) {
                    path[i] = c;
                    break;
                }
            }
        }
        return path;
    }

    // One logic step per frame, before anything is drawn.
    private void step() {
        this.m_timer++;
        switch (menuState) {
            // A new battle opens with the objective banner.
            case 0:
            case 1:
                this.enter(57);
                return;
            case 3:
                // A restored battle skips the banners and goes straight to the free cursor.
                this.m_bCursorActive = true;
                this.enter(10);
                return;
            case 57:
                // The objective banner closes by itself after 200 frames, or earlier on -6 in
                // handleKey.
                if (this.m_timer > 200) {
                    this.enter(59);
                }
                return;
            case 59:
                // The turn banner closes after 40 frames and turns the cursor on.
                if (this.m_timer > 40) {
                    this.m_bCursorActive = true;
                    this.enter(10);
                }
                return;
            case 70:
                // The enemy-phase banner shows for 40 frames before the enemies move.
                if (this.m_timer > 40) {
                    this.enter(20);
                }
                return;
            case 12:
                // The action menu opens on its first row once the moving unit has set finished.
                if (this.activeUnit.finished) {
                    activeRow = 0;
                    this.enter(13);
                }
                return;
            case 19:
                this.stepAction();
                return;
            case 20:
                this.stepEnemy();
                return;
            case 40:
            case 42:
                // The victory or defeat banner leaves the battle after 150 frames, or earlier on
                // -6.
                if (this.m_timer > 150) {
                    this.endBattle(menuState == 40);
                }
                return;
            default:
                return;
        }
    }

    private void stepAction() {
        Character a = this.activeUnit;
        Character t = this.m_target;
        // First phase: while the attacker is in its attack state its sprite frame is held at 3, or
        // 4 for a skill, and the action is resolved when the attack row has played through. Later
        // phases run only after the attacker has left that state.
        if (a.state == Character.状态_攻击) {
            SpriteCache.sprites[a.spriteIndex].currentFrame = 3 + Character.frameOffset;
            if (a.frame >= SpriteCache.sprites[a.spriteIndex].getPartCount()) {
                Character.itemEffect = false;
                if (this.m_action == 1) {
                    a.resolveSkill(t);
                } else {
                    a.resolveAttack(t);
                }
            }
            return;
        }
        // Second phase: the target's hit animation, including state 8, which item use sets
        // directly. Example: with effectFrameCount 10, a state-8 target waits until frame 32.
        if (t.state == Character.状态_被攻击 || t.state == 8 || t.state == 9) {
            if (t.frame < (t.state == Character.状态_被攻击 ? GameConstants.halfCellSize : SpriteCache.effectFrameCount) + 22) {
                return;
            }
            // Only the team earns a reward, and only from an attack or skill that did damage;
            // items (m_action 2) never reward.
            if (a.team == Character.SIDE_A && this.m_action < 2 && t.damage > 0) {
                this.reward(a, t);
            }
            // A target at 0 hp or below starts its death animation, and the next frames go on in
            // the third phase.
            if (t.hp <= 0) {
                t.state = Character.状态_死亡;
                t.frame = 0;
                return;
            }
            t.state = this.m_targetState;
        }
        // Third phase: after the death animation the unit leaves roles, and the stage's win or
        // loss rules may set m_result.
        if (t.state == Character.状态_死亡) {
            if (t.frame < deathSprite.getPartCount()) {
                return;
            }
            this.roles.removeElement(t);
            // winTargetIds lists the units whose fall wins the stage; leaderLossFlags -1 marks the
            // stages lost when the leader (member 0) falls.
            if (t.team == Character.SIDE_B) {
                for (int i = 0; i < GameTables.winTargetIds[progress].length; i++) {
                    if (GameTables.winTargetIds[progress][i] == t.roleId) {
                        this.m_result = 40;
                    }
                }
            } else if (t.roleId == 0 && GameTables.leaderLossFlags[progress][0] == -1) {
                this.m_result = 42;
            }
        }
        // The action does not end while the level-up message is showing.
        if (this.m_msgTicks > 0) {
            return;
        }
        // The acting unit is marked as done before endAction counts the remaining ready units.
        a.state = Character.状态_移动完成;
        this.endAction();
    }

    private void reward(Character a, Character t) {
        // The level before the reward is kept, so the message shows only when a level was gained.
        int level = a.level;
        CombatEffects.applyAction(4, a, t);
        Character.money += a.gold;
        // Action 10 is applied to the attacker as long as its exp stays at 100 or more, so one hit
        // can give several levels.
        while (a.exp >= 100) {
            CombatEffects.applyAction(10, a, a);
        }
        // The new exp is copied to the party record with the same id, so it stays after the
        // battle.
        for (int i = 0; i < GameScreen.m_party.size(); i++) {
            if (((PlayerStats) GameScreen.m_party.elementAt(i)).id == a.roleId) {
                ((PlayerStats) GameScreen.m_party.elementAt(i)).exp = a.exp;
            }
        }
        if (a.level > level) {
            // The message restarts the scene's animation and shows for 40 frames.
            this.entering = true;
            animTick = 0;
            this.m_msgTicks = 40;
        }
    }

    private void endAction() {
        // A side with no units left decides the battle. This check comes after any m_result that
        // stepAction already set, and does not overwrite it.
        if (this.count(Character.SIDE_B, -1) == 0) {
            this.m_result = 40;
        } else if (this.count(Character.SIDE_A, -1) == 0) {
            this.m_result = 42;
        }
        if (this.m_result != 0) {
            this.m_bCursorActive = false;
            if (this.m_result == 40) {
                // Only victory plays sound 7.
                playSound(7);
            }
            this.enter(this.m_result);
        } else if (this.activeUnit.team == Character.SIDE_B) {
            this.enter(20);
        } else if (this.count(Character.SIDE_A, Character.状态_移动完成) > 0) {
            this.enter(10);
        } else {
            this.m_bCursorActive = false;
            this.enter(70);
        }
    }

    /**
     * Each enemy in turn attacks from where it stands, or walks to the free reachable cell closest
     * to a unit of the team; Character.draw attacks from there or ends it in state 3.
     */
    private void stepEnemy() {
        // Waits while the current enemy walks its path, and for 12 frames after each pick so the
        // view can settle on it.
        if (this.activeUnit.team == Character.SIDE_B && this.activeUnit.state == Character.状态_移动至目的地 || this.m_timer < 12) {
            return;
        }
        for (int i = 0; i < this.roles.size(); i++) {
            Character e = (Character) this.roles.elementAt(i);
            // Enemies act in roles order. The first one still in the ready state 状态_攻击结束 is taken.
            if (e.team != Character.SIDE_B || e.state != Character.状态_攻击结束) {
                continue;
            }
            this.activeUnit = e;
            this.focus(e.tileX, e.tileY);
            this.m_timer = 0;
            e.clearReachable();
            // A third value above 0 means a target can be hit from where the enemy stands, at the
            // returned cell.
            int[] target = e.findBestTarget(this.roles);
            if (target[2] > 0) {
                this.attackTile(target[0], target[1]);
                return;
            }
            int[] best = null;
            int bestDistance = 0;
            // After e.clearReachable(), Character.reachableCells holds the cells this code walks.
            // Cells held by another unit are skipped.
            for (int k = 0; k < Character.reachableCells.size(); k++) {
                int[] c = (int[]) Character.reachableCells.elementAt(k);
                if (this.unitAt(c[0], c[1]) != null && this.unitAt(c[0], c[1]) != e) {
                    continue;
                }
                for (int j = 0; j < this.roles.size(); j++) {
                    Character u = (Character) this.roles.elementAt(j);
                    // Manhattan distance. For example cell (3, 4) and a team unit at (5, 4) give
                    // 2. Ties keep the cell found first.
                    int distance = Math.abs(u.tileX - c[0]) + Math.abs(u.tileY - c[1]);
                    if (u.team == Character.SIDE_A && (best == null || distance < bestDistance)) {
                        best = c;
                        bestDistance = distance;
                    }
                }
            }
            // An enemy with nowhere better to go than its own cell ends its action in place.
            if (best == null || best[0] == e.tileX && best[1] == e.tileY) {
                e.state = Character.状态_移动完成;
            } else {
                e.setPath(this.path(best));
            }
            return;
        }
        // With no ready enemy left, a new turn starts.
        this.newTurn();
    }

    private void newTurn() {
        this.m_nTurnCount++;
        // A first stageRules value below 100 is a turn limit. With a limit of 15, reaching turn 16
        // is a defeat. Values of 100 or more set no limit.
        if (GameTables.stageRules[progress][0] < 100 && this.m_nTurnCount > GameTables.stageRules[progress][0]) {
            this.enter(42);
            return;
        }
        // Every unit, on both sides, becomes ready again and has its finished flag cleared.
        for (int i = 0; i < this.roles.size(); i++) {
            ((Character) this.roles.elementAt(i)).state = Character.状态_攻击结束;
            ((Character) this.roles.elementAt(i)).finished = false;
        }
        this.firstUnit();
        this.focus(this.m_iCursorX, this.m_iCursorY);
        this.enter(59);
    }

    private void clear() {
        // Clearing battleStarted makes the next loadStage place new units instead of keeping
        // restored ones.
        this.roles.removeAllElements();
        this.activeUnit = null;
        this.m_range = null;
        this.m_bCursorActive = false;
        Character.battleStarted = false;
        GameScreen.m_storySubState = 0;
    }

    /**
     * A training replay or recruit duel (prevProgress parked) gives the progress back and returns
     * to the world map. A story battle reloads the field map and goes on with the script (state
     * 11), or plays again after a defeat (state 5). Either way team selection's -51 leaves
     * returnState, so the world map draws again.
     */
    private void endBattle(boolean won) {
        byte mode;
        this.clear();
        // SceneLoader leaves the battle with returnState -50. The mode below then chooses between
        // world map and story.
        returnState = -50;
        if (prevProgress >= 0) {
            if (won && progress == 21) {
                // The recruited flags are indexed by role id minus 61.
                GameTables.recruitedFlags[GameScreen.recruitRoleId - 61] = 1;
                GameScreen.m_party.addElement(this.recruit(new Character(GameScreen.recruitRoleId)));
            }
            // The parked progress is restored, and prevProgress goes back to -1, meaning none
            // parked.
            progress = prevProgress;
            prevProgress = -1;
            mode = -50;
        } else {
            // Each story battle is the stage of its progress, so a won one opens the next.
            if (won) {
                ++progress;
            }
            // The field map is reloaded before the transition, so the story scene has its map.
            game.gameScreen.handleMapLoad(GameScreen.mapView.mapId);
            mode = (byte) (won ? 11 : 5);
        }
        // The transition mode (-50, 11 or 5) decides how gameScreen takes over.
        game.sceneLoader.startTransitionByMode(this, game.gameScreen, mode);
    }

    // Party record of a hired immortal, with its monster stats, no skills and no equipment.
    private PlayerStats recruit(Character r) {
        PlayerStats ps = new PlayerStats();
        // The lowest id no member holds: team selection indexes teamPicks by id.
        for (int i = 0; i < GameScreen.m_party.size(); i++) {
            // The search restarts from the first member whenever the id is taken. Example:
            // starting at 0 with member ids 0, 1 and 3 ends at 2.
            if (((PlayerStats) GameScreen.m_party.elementAt(i)).id == ps.id) {
                ps.id++;
                i = -1;
            }
        }
        // The monster's type becomes the name id, its moveType the weapon kind, its species the
        // accessory effect, and its hit and dodge rates the speed and luck.
        ps.nameId = r.type;
        ps.job = r.job;
        ps.headId = r.headId;
        ps.spriteIndex = r.spriteIndex;
        ps.spriteFile = r.spriteFile;
        ps.weaponKind = r.moveType;
        ps.accessoryEffect = r.species;
        ps.level = r.level;
        ps.maxHp = r.maxHp;
        ps.maxMp = r.maxMp;
        ps.attack = r.attack;
        ps.defense = r.defense;
        ps.magic = r.magicAttack;
        ps.resist = r.magicDefense;
        ps.speed = r.hitRate;
        ps.luck = r.dodgeRate;
        ps.moveRange = r.moveRange;
        // Every skill level is set to 127, and every equipment slot to -1.
        ps.skill1Level = ps.skill2Level = ps.skill3Level = ps.skill4Level = ps.skill5Level = 127;
        ps.weapon = ps.armor = ps.helmet = ps.boots = ps.accessory = -1;
        return ps;
    }

    /**
     * The battle part of a save record, read back by BaseScene.loadGame after the GameScreen
     * prefix.
     */
    public final void saveBattle(DataOutputStream out) throws IOException {
        // NPC tables first, then turn count, cursor and units. The order and widths must match
        // what loadGame reads.
        for (int i = 0; i < Npc.active.length; i++) {
            out.writeBoolean(Npc.active[i]);
        }
        for (int i = 0; i < Npc.npcSpawnTable.length; i++) {
            out.writeShort(Npc.npcSpawnTable[i]);
        }
        for (int i = 0; i < Npc.npcDirTable.length; i++) {
            out.writeByte(Npc.npcDirTable[i]);
        }
        out.writeInt(this.m_nTurnCount);
        out.writeInt(this.m_iCursorX);
        out.writeInt(this.m_iCursorY);
        out.writeInt(this.roles.size());
        for (int i = 0; i < this.roles.size(); i++) {
            Character u = (Character) this.roles.elementAt(i);
            // Coordinates are written as single bytes, so they must fit in one byte.
            out.writeByte(u.tileX);
            out.writeByte(u.tileY);
            out.writeInt(u.roleId);
            out.writeByte(u.direction);
            out.writeByte(u.team);
            out.writeInt(u.state);
            // After the common fields an enemy stores only hp and mp. Team units store their full
            // stats.
            if (u.team == Character.SIDE_B) {
                out.writeShort(u.hp);
                out.writeShort(u.mp);
                continue;
            }
            out.writeByte(u.type);
            out.writeByte(u.job);
            out.writeByte(u.headId);
            out.writeByte(u.spriteIndex);
            out.writeByte(u.spriteFile);
            out.writeByte(u.moveType);
            out.writeByte(u.species);
            out.writeByte(u.level);
            out.writeShort(u.hp);
            out.writeShort(u.mp);
            out.writeShort(u.exp);
            out.writeShort(u.maxHp);
            out.writeShort(u.maxMp);
            out.writeShort(u.attack);
            out.writeShort(u.defense);
            out.writeShort(u.magicAttack);
            out.writeShort(u.magicDefense);
            out.writeShort(u.hitRate);
            out.writeShort(u.dodgeRate);
            out.writeByte(u.moveRange);
            // Exactly five skill ids are written, followed by the count in use.
            for (int j = 0; j < 5; j++) {
                out.writeByte(u.skillIds[j]);
            }
            out.writeByte(u.skillCount);
        }
    }

    // Arrow keys move the cursor inside the map and the camera follows it.
    private boolean stepCursor(int key) {
        // -1 up, -2 down, -3 left, -4 right, each clamped to the map. Any other key returns false
        // so the caller can handle it.
        switch (key) {
            case -1:
                this.m_iCursorY = Math.max(0, this.m_iCursorY - 1);
                break;
            case -2:
                this.m_iCursorY = Math.min(mapRows - 1, this.m_iCursorY + 1);
                break;
            case -3:
                this.m_iCursorX = Math.max(0, this.m_iCursorX - 1);
                break;
            case -4:
                this.m_iCursorX = Math.min(mapCols - 1, this.m_iCursorX + 1);
                break;
            default:
                return false;
        }
        this.focus(this.m_iCursorX, this.m_iCursorY);
        return true;
    }

    private int rows() {
        // The action menu always has 4 rows: attack, skill, item, wait.
        if (menuState == 13) {
            return 4;
        }
        return menuState == 15 ? this.activeUnit.skillCount : GameScreen.m_listItems.size();
    }

    public final void handleKey(int key) {
        switch (menuState) {
            case 57:
            case 40:
            case 42:
                // These banners only react to -6. On 57 it skips to the turn banner; on 40 or 42
                // it ends the battle at once.
                if (key == -6) {
                    if (menuState == 57) {
                        this.enter(59);
                    } else {
                        this.endBattle(menuState == 40);
                    }
                }
                return;
            case 10:
                this.keyCursor(key);
                return;
            case 11:
            case 14:
            case 16:
            case 18:
                this.keyTarget(key);
                return;
            case 13:
            case 15:
            case 17:
                this.keyMenu(key);
                return;
            case 21:
                // Any key closes the status view.
                this.enter(10);
                return;
            case -7:
                this.keySystem(key);
                return;
            case -14:
            case -15:
                this.keySlots(key);
                return;
            default:
                return;
        }
    }

    private void keyCursor(int key) {
        if (this.stepCursor(key)) {
            return;
        }
        // -7 opens the system menu on its first row with the first option highlighted.
        if (key == -7) {
            activeRow = 0;
            highlightFrame = 0;
            this.enter(-7);
            return;
        }
        Character u = this.unitAt(this.m_iCursorX, this.m_iCursorY);
        if (key != -6 || u == null) {
            return;
        }
        // An own unit that has not acted is selected; any other unit shows its status.
        if (u.team == Character.SIDE_A && u.state != Character.状态_移动完成) {
            this.activeUnit = u;
            // The move range is the reachable cell list itself, so later changes to it show in the
            // overlay.
            u.state = Character.状态_移动;
            u.clearReachable();
            this.m_range = Character.reachableCells;
            this.m_rangeImage = this.moveRangeImage;
            this.enter(11);
            return;
        }
        this.m_target = u;
        this.enter(21);
    }

    private void keyTarget(int key) {
        if (this.stepCursor(key)) {
            return;
        }
        Character u = this.activeUnit;
        if (key == -7) {
            // Cancelling the move range makes the unit ready again. Cancelling a target state
            // returns to the list that opened it: 14, 16 and 18 go to 13, 15 and 17.
            if (menuState == 11) {
                u.state = Character.状态_攻击结束;
                this.m_range = null;
                this.enter(10);
            } else {
                this.m_range = null;
                this.enter(menuState - 1);
            }
            return;
        }
        Character t = this.unitAt(this.m_iCursorX, this.m_iCursorY);
        int[] c = this.cell(this.m_range, this.m_iCursorX, this.m_iCursorY);
        // A confirm counts only on a cell inside the shown range.
        if (key != -6 || c == null) {
            return;
        }
        switch (menuState) {
            case 11:
                // A cell holding another unit is refused. The unit's own cell opens the action
                // menu without moving, and an empty cell starts the walk in state 12.
                if (t == null || t == u) {
                    this.m_originX = u.tileX;
                    this.m_originY = u.tileY;
                    this.m_range = null;
                    if (t == u) {
                        activeRow = 0;
                        this.enter(13);
                    } else {
                        u.setPath(this.path(c));
                        this.enter(12);
                    }
                }
                return;
            case 14:
                // A plain attack needs a unit of the other side.
                if (t != null && t.team != u.team) {
                    this.attackTile(this.m_iCursorX, this.m_iCursorY);
                }
                return;
            case 16:
                // Healing skills (effectType 1) target the own side, the others the enemy.
                if (t != null && t.team == u.team == (Skill.skills[Character.selectedSkillId].effectType == 1)) {
                    u.mp -= Skill.skills[Character.selectedSkillId].mana;
                    this.attackTile(this.m_iCursorX, this.m_iCursorY);
                    // These are set after attackTile, which resets m_action and frameOffset to 0.
                    this.m_action = 1;
                    Character.frameOffset = 1;
                    // Set from the facing that attackTile has just given the unit: 1 when it faces
                    // left, otherwise 0.
                    Skill.skillCount = (byte) (u.direction == 3 ? 1 : 0);
                    SpriteCache.effectSprite = beAttackSprite;
                    SpriteCache.effectFrameCount = beAttackSprite.getPartCount();
                }
                return;
            case 18:
                if (t != null && t.team == u.team) {
                    // The item's effect is applied and the item removed at once. stepAction only
                    // plays the animation.
                    Character.applyBonusEffect(t);
                    GameScreen.removeItem(((Metrics) GameScreen.m_listItems.elementAt(selectedRow)).id);
                    Character.itemEffect = true;
                    SpriteCache.effectSprite = beAttackSprite;
                    SpriteCache.effectFrameCount = beAttackSprite.getPartCount();
                    this.m_target = t;
                    this.m_targetState = t.state;
                    this.m_action = 2;
                    // State 8 sends stepAction straight to the hit phase, because the user never
                    // enters an attack state.
                    t.state = 8;
                    t.frame = 0;
                    this.m_range = null;
                    this.enter(19);
                }
                return;
            default:
                return;
        }
    }

    private void keyMenu(int key) {
        Character u = this.activeUnit;
        switch (key) {
            case -1:
                // The list wraps. Example: with 4 rows, up from row 0 gives (0 + 4 - 1) % 4 = 3.
                activeRow = (activeRow + this.rows() - 1) % this.rows();
                return;
            case -2:
                activeRow = (activeRow + 1) % this.rows();
                return;
            case -7:
                // Cancelling the action menu puts the unit back on its starting cell and reopens
                // the move range, whose cell list is still filled.
                if (menuState == 13) {
                    // The move is taken back.
                    u.tileX = this.m_originX;
                    u.tileY = this.m_originY;
                    u.state = Character.状态_移动;
                    this.m_range = Character.reachableCells;
                    this.m_rangeImage = this.moveRangeImage;
                    this.enter(11);
                } else {
                    // A cancelled list returns to the action menu with the entry that opened it
                    // highlighted: 1 for skills, 2 for items.
                    activeRow = menuState == 15 ? 1 : 2;
                    this.enter(13);
                }
                return;
            case -6:
                break;
            default:
                return;
        }
        if (menuState == 15) {
            // A skill costing more mana than the unit has is ignored, and the list stays open.
            if (u.mp >= Skill.skills[u.skillIds[activeRow]].mana) {
                Character.selectedSkillId = u.skillIds[activeRow];
                this.m_range = u.getSkillRangeTiles();
                this.m_rangeImage = Skill.skills[Character.selectedSkillId].effectType == 1 ? this.cureRangeImage : this.skillRangeImage;
                this.enter(16);
            }
            return;
        }
        if (menuState == 17) {
            // The item row is kept in selectedRow for keyTarget, because activeRow changes as the
            // menu moves.
            selectedRow = activeRow;
            this.m_range = u.getAdjacentTiles();
            this.m_rangeImage = this.cureRangeImage;
            this.enter(18);
            return;
        }
        switch (activeRow) {
            case 0:
                // Attack targets come from getMoveRangeTiles, drawn with the attack image.
                this.m_range = u.getMoveRangeTiles();
                this.m_rangeImage = this.attackRangeImage;
                this.enter(14);
                return;
            case 1:
                // The skill list opens only when the unit has a skill.
                if (u.skillCount > 0) {
                    activeRow = 0;
                    this.enter(15);
                }
                return;
            case 2:
                // The item list is refilled through filterBag(146, 155) and opens only when that
                // leaves it non-empty.
                GameScreen.m_listItems.removeAllElements();
                GameScreen.filterBag(146, 155);
                if (!GameScreen.m_listItems.isEmpty()) {
                    activeRow = 0;
                    this.enter(17);
                }
                return;
            default:
                // Wait, the last row, ends the unit's action.
                u.state = Character.状态_移动完成;
                this.endAction();
                return;
        }
    }

    /**
     * drawMainMenu's rows: 0 sound, 1 load (highlightFrame 0) or save (1), 2 quit no/yes.
     */
    private void keySystem(int key) {
        switch (key) {
            case -1:
                // Three rows that wrap; (activeRow + 2) % 3 moves up one.
                activeRow = (activeRow + 2) % 3;
                highlightFrame = 0;
                return;
            case -2:
                activeRow = (activeRow + 1) % 3;
                highlightFrame = 0;
                return;
            case -3:
            case -4:
                // Left and right toggle highlightFrame on any row. On row 0 they also switch the
                // sound.
                highlightFrame = 1 - highlightFrame;
                if (activeRow == 0) {
                    soundEnabled = !soundEnabled;
                    if (soundEnabled) {
                        playSound(6);
                    } else {
                        stopAllSounds();
                    }
                }
                return;
            case -6:
                if (activeRow == 1) {
                    selectedRow = 0;
                    // highlightFrame 0 opens the load slots (-15), and 1 opens the save slots
                    // (-14).
                    this.enter(-15 + highlightFrame);
                    return;
                }
                if (activeRow == 2 && highlightFrame == 1) {
                    // Quitting resets the events and progress and drops the battle before the
                    // start screen is opened.
                    GameScreen.resetEvents();
                    GameScreen.resetProgress();
                    this.clear();
                    activeRow = 1;
                    game.sceneLoader.startTransitionByMode(this, game.startScreen, (byte) 3);
                    return;
                }
                // Any other confirm just closes the menu.
                this.enter(10);
                return;
            case -7:
                this.enter(10);
                return;
            default:
                return;
        }
    }

    private void keySlots(int key) {
        switch (key) {
            case -1:
                // Three save slots that wrap.
                selectedRow = (selectedRow + 2) % 3;
                return;
            case -2:
                selectedRow = (selectedRow + 1) % 3;
                return;
            case -7:
                this.enter(-7);
                return;
            case -6:
                if (menuState == -14) {
                    // Setting the sub-state to 1 before writing marks the slot as saved during a
                    // battle.
                    GameScreen.m_storySubState = 1;
                    game.gameScreen.saveGame(selectedRow);
                    this.enter(-7);
                } else if (StartScreen.slotProgress[selectedRow] >= 0) {
                    GameScreen.resetEvents();
                    GameScreen.resetProgress();
                    this.clear();
                    this.loadGame(selectedRow);
                    // A battle save reopens this scene in mode 3, the restored-battle entry
                    // handled by step. Any other save returns to gameScreen in mode -49.
                    if (GameScreen.m_storySubState == 1) {
                        game.sceneLoader.startTransitionByMode(this, this, (byte) 3);
                    } else {
                        game.sceneLoader.startTransitionByMode(this, game.gameScreen, (byte) -49);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Soft-key corners act as -6 and -7. On the map a tap moves the cursor and a second tap on the
     * same cell confirms; in lists the first tap picks a row and the second confirms it.
     */
    public final void handlePointer(int x, int y) {
        int hit;
        // The left soft-key box acts as -6, and the right one as -7.
        if (isInside(x, y, 33, GameTables.screenHeight - 14, 23, 11)) {
            this.handleKey(-6);
            return;
        }
        if (isInside(x, y, GameTables.screenWidth - 43, GameTables.screenHeight - 14, 23, 11)) {
            this.handleKey(-7);
            return;
        }
        switch (menuState) {
            case 10:
            case 11:
            case 14:
            case 16:
            case 18:
                // Screen pixels become map cells through the camera. A tap does not move the
                // camera.
                x = (x + cameraX) / GameTables.itemWidth;
                y = (y + cameraY) / GameTables.itemHeight;
                // A tap on the cursor cell confirms. A tap elsewhere inside the map moves the
                // cursor there.
                if (x == this.m_iCursorX && y == this.m_iCursorY) {
                    this.handleKey(-6);
                } else if (x < mapCols && y < mapRows) {
                    this.m_iCursorX = x;
                    this.m_iCursorY = y;
                }
                return;
            case 13:
            case 15:
            case 17:
                // The hit box uses the same origin and 16-pixel rows that drawList draws.
                hit = getHitIndex(x, y, 50 * scale, 66 * scale, GameTables.screenWidth - 100 * scale, this.rows() * 16 * scale, this.rows(), true);
                break;
            case -7:
                hit = getHitIndex(x, y, 11 * scale, 45 * scale, 196 * scale, 93 * scale, 3, true);
                // A second tap on the option half of a row toggles it.
                if (hit == activeRow && x > GameTables.screenWidth / 2) {
                    this.handleKey(-4);
                    return;
                }
                break;
            case -14:
            case -15:
                // The first tap picks a slot, and a tap on the picked slot confirms it.
                hit = getHitIndex(x, y, 11 * scale, 102 * scale, 196 * scale, 78 * scale, 3, true);
                if (hit == selectedRow) {
                    this.handleKey(-6);
                } else if (hit >= 0) {
                    selectedRow = hit;
                }
                return;
            default:
                // In every other state, such as the banners or the status view, a tap acts as -6.
                this.handleKey(-6);
                return;
        }
        if (hit == activeRow) {
            this.handleKey(-6);
        } else if (hit >= 0) {
            activeRow = hit;
        }
    }

    public final void draw() {
        // Logic runs before drawing, so each frame shows the state it has just produced.
        this.step();
        // Nothing is drawn once game.scene is no longer this scene.
        if (game.scene != this) {
            return;
        }
        startTileX = cameraX / GameTables.itemWidth;
        startTileY = cameraY / GameTables.itemHeight;
        // The status view replaces the field.
        if (menuState == 21) {
            drawRoleInfo(this.m_target);
            drawRoleDetail(this.m_target);
            drawSoftKeys(0, false);
            return;
        }
        // States -7, -14 and -15 draw the system menu. The slot states add the slot list on top.
        if (menuState <= -7) {
            drawMainMenu(-7);
            if (menuState != -7) {
                drawChapterList();
            }
            drawSoftKeys(0, true);
            return;
        }
        this.drawField();
        switch (menuState) {
            case 10:
            case 11:
            case 14:
            case 16:
            case 18:
                // In cursor and target states the popup shows the unit under the cursor.
                drawUnitPopup(this.unitAt(this.m_iCursorX, this.m_iCursorY));
                break;
            case 13:
            case 15:
            case 17:
                drawUnitPopup(this.activeUnit);
                this.drawList();
                drawSoftKeys(0, true);
                break;
            case 57:
            case 59:
            case 70:
            case 40:
            case 42:
                drawBanner(menuState, this.m_nTurnCount, 0);
                break;
            default:
                break;
        }
        // The level-up message is counted down here once per drawn frame.
        if (this.m_msgTicks > 0) {
            this.m_msgTicks--;
            drawMessage("\u7b49\u7d1a\u63d0\u5347");
        }
    }

    /**
     * Map, range overlay, units and covers in row order, and the cursor, all in map pixels under
     * the camera. Every unit is drawn once per frame, since Character.draw also moves it.
     */
    private void drawField() {
        int w = GameTables.itemWidth;
        int h = GameTables.itemHeight;
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.translate(-cameraX, -cameraY);
        // Only cells that can be seen are drawn, plus one extra row and column for the partial
        // cell when the camera is not aligned. Example: a 240-pixel screen with 16-pixel cells
        // draws columns startTileX to startTileX + 16.
        for (int y = startTileY; y < mapRows && y <= startTileY + GameTables.screenHeight / h + 1; y++) {
            for (int x = startTileX; x < mapCols && x <= startTileX + GameTables.screenWidth / w + 1; x++) {
                graphics.setClip(x * w, y * h, w, h);
                graphics.drawImage(game.gameScreen.m_mapTiles[this.m_tiles[y * mapCols + x]], x * w, y * h, 20);
            }
        }
        for (int i = 0; this.m_range != null && i < this.m_range.size(); i++) {
            int[] c = (int[]) this.m_range.elementAt(i);
            graphics.setClip(c[0] * w, c[1] * h, w, h);
            graphics.drawImage(this.m_rangeImage, c[0] * w, c[1] * h, 20);
        }
        // Keys are row * 256 + index; covers (+128) come after the units of their row.
        int n = this.roles.size();
        int[] keys = new int[n + coverParts.length];
        for (int i = 0; i < keys.length; i++) {
            // Example: unit 2 on row 5 gets key 1282, and cover 0 on row 5 gets 1408, so the cover
            // is drawn after that row's units and before row 6, whose keys start at 1536.
            keys[i] = i < n ? ((Character) this.roles.elementAt(i)).tileY * 256 + i : coverParts[i - n].tileY * 256 + 128 + i - n;
            // Insertion sort as each key is added. Units of a row keep roles order.
            for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
                int key = keys[j];
                keys[j] = keys[j - 1];
                keys[j - 1] = key;
            }
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] % 256 < 128) {
                ((Character) this.roles.elementAt(keys[i] % 256)).draw(graphics);
            } else {
                coverParts[keys[i] % 256 - 128].drawInView(graphics);
            }
        }
        // The cursor is clipped to the view. It is hidden while a unit moves (12) or an action
        // plays (19).
        graphics.setClip(cameraX, cameraY, GameTables.screenWidth, GameTables.screenHeight);
        if (this.m_bCursorActive && menuState != 12 && menuState != 19) {
            // Anchor 3 centres the image on the cell.
            graphics.drawImage(this.choiceImage, this.m_iCursorX * w + w / 2, this.m_iCursorY * h + h / 2, 3);
        }
        // Undoes the camera translate, so the later overlays draw in screen pixels.
        graphics.translate(cameraX, cameraY);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
    }

    // Action menu, skill list or item list, one 16-pixel row each.
    private void drawList() {
        int x = 50 * scale;
        int w = GameTables.screenWidth - 2 * x;
        // The box is 12 pixels taller than its rows, to leave space around them.
        drawShadow(x, 60 * scale, w, (this.rows() * 16 + 12) * scale, 0);
        graphics.setFont(GameTables.smallFont);
        for (int i = 0; i < this.rows(); i++) {
            int y = (66 + i * 16) * scale;
            graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
            if (i == activeRow) {
                // The pointer shifts one pixel every three frames, since frameCount / 3 % 2 is 0
                // or 1.
                graphics.drawImage(uiImages[14], x + 4 * scale + game.frameCount / 3 % 2, y + 2 * scale, 0);
            }
            if (menuState == 13) {
                String[] names = {"\u653b\u64ca", "\u6cd5\u8853", "\u9053\u5177", "\u5f85\u6a5f"};
                graphics.setColor(0xffffff);
                graphics.drawString(names[i], x + 30 * scale, y, 0);
            } else if (menuState == 15) {
                Skill skill = Skill.skills[this.activeUnit.skillIds[i]];
                this.drawCell(uiImages[31], 11, skill.iconFrame, x + 20 * scale, y);
                // Skill names sit 23 to an image. Example: id 30 uses image 33, row 7.
                this.drawStrip(uiImages[32 + skill.id / 23], skill.id % 23, x + 36 * scale, y);
                drawNumberLeftAligned(skill.mana, x + w - 30 * scale, y, 0, uiImages[25], graphics);
            } else {
                Metrics item = (Metrics) GameScreen.m_listItems.elementAt(i);
                int[] info = {item.id, 0, 0};
                // locateItemName writes into info[1] the image index and into info[2] the row of
                // the item's name.
                locateItemName(info);
                this.drawCell(uiImages[53], 21, GameTables.itemDefs[item.id].icon, x + 20 * scale, y);
                this.drawStrip(uiImages[info[1]], info[2], x + 36 * scale, y);
                drawNumberLeftAligned(item.count, x + w - 30 * scale, y, 0, uiImages[25], graphics);
            }
        }
    }

    // Frame `frame` of an image holding `frames` frames side by side.
    private void drawCell(Image image, int frames, int frame, int x, int y) {
        // Clips to one frame and shifts the image left. Example: 110 pixels wide with 11 frames,
        // frame 3 is drawn at x - 30.
        graphics.setClip(x, y, image.getWidth() / frames, image.getHeight());
        graphics.drawImage(image, x - frame * image.getWidth() / frames, y, 0);
    }

    // Row `row` of a strip of 11-pixel text rows.
    private void drawStrip(Image image, int row, int x, int y) {
        // Clips to one 11-pixel row and shifts the image up by row rows.
        graphics.setClip(x, y, image.getWidth(), 11 * scale);
        graphics.drawImage(image, x, y - row * 11 * scale, 0);
    }
}
