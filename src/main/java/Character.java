/*
 * Models one battle unit on a tile grid. Its stats come from hero data, from a fixed-size record
 * in /monster.bin, or from another unit. draw is called every frame: it steps the unit along the
 * path given to setPath, scrolls the battle camera and picks an animation from state.
 * computeReachable floods the grid into the shared static reachableCells, and the range getters
 * fill the shared static rangeCells, so each call replaces the previous result. resolveAttack,
 * resolveSkill and applyBonusEffect write state, frame and value fields on the target, which the
 * target's draw then shows.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds both a unit's stats and its per-frame animation state; instance fields belong to one unit,
 * while static fields are shared by every unit in the battle.
 */
public final class Character {
    // 移动类型
    public static final byte 移动类型_地上走 = 0;
    /**
     * Like the 0 above, these are the categories getMoveType returns and canMoveTo tests;
     * getMoveType can also return 3, which has no named constant.
     */
    public static final byte 移动类型_飞行 = 1;
    public static final byte 移动类型_传送 = 2;
    // 角色状态
    public static final byte 状态_移动 = 1;
    /**
     * Values of state, from which draw picks the sprite frame; draw also handles 8 and 9, which
     * resolveSkill sets and which have no constant here.
     */
    public static final byte 状态_攻击 = 2;
    public static final byte 状态_移动完成 = 3;
    public static final byte 状态_移动至目的地 = 4;
    public static final byte 状态_攻击结束 = 5;
    public static final byte 状态_被攻击 = 6;
    /**
     * canAttack returns false for a unit in this state, and draw plays deathSprite once and then
     * stops drawing the unit's sprite.
     */
    public static final byte 状态_死亡 = 7;

    // 基础值
    public byte roleId;    // 角色id
    public byte species;  // 物种
    public byte type;	// 类型
    public byte job;    // 职业
    public byte headId;    // 头像id
    public byte moveType;
    public byte level;   // 等级
    public short hp;       // 生命值
    public short maxHp;    // 最大生命值
    public short mp;       // 法力值
    public short maxMp;    // 最大法力值
    public short attack;    // 攻击力
    public short defense;   // 防御力
    public short magicAttack;  // 魔法攻击力
    public short magicDefense;  // 魔法防御力
    public short hitRate;     // 命中率
    public short dodgeRate;    // 闪避率
    public byte moveRange;   // 移动范围
    public byte attackRange;    // 攻击距离
    public byte skillRange;     // 技能距离
    public byte skillId1;        // 技能编号1
    public byte skillLevel1;     // 技能等级1
    public byte skillLevel2;   // 技能等级2
    public short skillPower1;       // 技能威力1
    public byte skillCost1;        // 技能消耗1
    public short skillPower2;       // 技能威力2
    public byte skillCost2;        // 技能消耗2
    public short skillPower3;       // 技能威力3
    public byte skillCost3;        // 技能消耗3
    public short skillPower4;       // 技能威力4
    public byte hitThreshold;        // 命中阈值
    public byte element;        // 元素类型
    public byte[] skillIds;        // 技能编号
    /**
     * Static, so one selection serves all units: canSkillTo, resolveSkill and draw state 9 all
     * index Skill.skills with it, so it must be set before any of them runs.
     */
    public static byte selectedSkillId;        // 当前技能索引

    public static byte newSkillId;

    /**
     * Index into SpriteCache.sprites; draw and drawSprite paint that entry, so it must hold a
     * loaded sprite before the first draw. open loads it for units read from /monster.bin.
     */
    public byte spriteIndex;        // 动画编号
    public byte spriteFile;        // 动画文件编号
    /**
     * Added to frame 3 to pick the attack animation frame in draw; static, so it applies to every
     * attacking unit at once.
     */
    public static byte frameOffset;  // 帧偏移
    public byte skillCount;        // 技能个数
    // 基础值
    public int exp;
    public short gold;
    public static boolean battleStarted;        // 战斗开始
    /**
     * When true, draw state 8 shows item amounts (damage, then bonusMp); when false it shows only
     * damage.
     */
    public static boolean itemEffect;			// 物品效果
    public static boolean flagR;
    public static int storedValue;
    public static int storedTotal;
    public static int money;        // 金钱
    // 阵营
    public static byte SIDE_A = 0;
    public static byte SIDE_B = 1;
    // 数值显示图片
    public static Image speechImage;
    /**
     * damageImage draws the numbers in state 8, speechImage the numbers in states 6 and 9, and
     * emoteImage replaces the number in states 6 and 9 when damage is not positive.
     */
    public static Image damageImage;
    public static Image emoteImage;

    // 临时
    public boolean finished = false;
    /**
     * Holds one of the 状态_ constants or 8 or 9; the five-argument constructor starts a unit at
     * 状态_攻击结束, which draw shows as the looping frame 0.
     */
    public int state;        // 状态
    public int lastFrameTick;        // 最后一帧
    public int tileX;            // 地图格子X
    public int tileY;            // 地图格子Y
    public byte offsetX;            // 偏移X
    public byte offsetY;            // 偏移Y
    /**
     * Raw 42-byte record filled by getRecord and parsed by open or by the index constructor.
     */
    public byte[] roleData;      // 角色数据
    public int waitTicks;            // 等待次数
    /**
     * Each row's [0] and [1] are a tile x and y; draw walks toward the row at pathStep.
     */
    public int[][] pathPoints;        // 移动路径
    /**
     * setPath sets this to 1, so draw never walks to row 0.
     */
    public int pathStep;            // 当前路径点索引
    /**
     * Each entry is an int[3] of tile x, tile y and movement left, filled by computeReachable and
     * read by findUnoccupiedTile; shared by every unit.
     */
    public static Vector reachableCells = new Vector();        // 可到达格子
    /**
     * Filled and returned by all three range getters, so a caller that holds one result sees it
     * cleared by the next getter call.
     */
    public static Vector rangeCells = new Vector();        // 范围格子
    /**
     * Last int[3] built by computeReachable or a range getter. It is the same array that was added
     * to the Vector, and findBestTarget writes scores into its third slot, so it must be assigned
     * before findBestTarget runs.
     */
    public int[] scratchCell;        // 工作区格子坐标

    static {
        new Random();
        new Vector();
    }

    // 其它
    public int frame;
    /**
     * Overwritten as a side effect of every tileCost call that passes the terrain check.
     */
    public static Character occupant;  // 格子上的单位
    public byte team;    // 所属队伍
    /**
     * draw sets 4 for rightward and 3 for leftward steps, and drawSprite mirrors for 3; 1 and 2
     * are replaced by idleDirection after an attack or skill.
     */
    public byte direction;    // 方向
    /**
     * Saved facing that replaces direction 1 or 2 after an attack or skill; drawSprite also
     * mirrors for it during move or attack animations when it is 3.
     */
    public byte idleDirection;    // 攻击后恢复的方向

    /**
     * FIFO queue for computeReachable's breadth-first expansion; each run leaves it empty when it
     * returns.
     */
    public Vector openQueue = new Vector();        // 开放列表

    /**
     * Node being expanded by computeReachable; afterwards it still holds the last node taken from
     * the queue.
     */
    public PathNode currentNode;
    /**
     * Also the amount shown over the unit: hit damage, or hp restored by applyBonusEffect. A value
     * of zero or less makes draw show emoteImage instead of a number in states 6 and 9.
     */
    public int damage;            // 生命变化量
    /**
     * Reset by applyBonusEffect and tested only in draw state 8.
     */
    public byte bonusHp;            // 附加数值
    /**
     * MP restored by applyBonusEffect, shown by draw state 8 when damage is not positive.
     */
    public short bonusMp;            // 法力变化量

    /**
     * Copies the identity and stat fields up to moveRange only; sprite indexes, ranges, skills,
     * position, team and state keep their default values.
     */
    public Character(Character source) {  // Copy constructor
        roleId = source.roleId;
        species = source.species;
        type = source.type;
        job = source.job;
        headId = source.headId;
        hp = source.hp;
        maxHp = source.maxHp;
        level = source.level;
        mp = source.mp;
        maxMp = source.maxMp;
        attack = source.attack;
        defense = source.defense;
        magicAttack = source.magicAttack;
        magicDefense = source.magicDefense;
        hitRate = source.hitRate;
        dodgeRate = source.dodgeRate;
        moveRange = source.moveRange;
    }

    // 构造方法
    public Character(byte tileX, byte tileY, int index, byte direction, byte team) {
        // 设置参数
        this.tileX = tileX;
        this.tileY = tileY;
        roleId = (byte) index;
        this.direction = direction;
        this.team = team;
        // 状态_攻击结束 is the idle state, which draw shows with sprite frame 0 looping.
        state = 状态_攻击结束;
        // 加载角色
        if (team == SIDE_B) {
            // Only SIDE_B units load a record and its images here; SIDE_A units keep zero stats
            // from this constructor.
            open(roleId);
        }
    }

    /**
     * Builds a unit from PlayerStats with hp and mp full; weaponKind, accessoryEffect and
     * weaponType become moveType, species and element. Position, team and state stay at their
     * defaults, and heroData.skillCount is overwritten as a side effect.
     */
    public Character(PlayerStats heroData) {
        // 设置参数
        roleId = heroData.id;
        type = heroData.nameId;
        job = heroData.job;
        headId = heroData.headId;
        spriteIndex = heroData.spriteIndex;
        spriteFile = heroData.spriteFile;
        moveType = heroData.weaponKind;
        species = heroData.accessoryEffect;
        level = heroData.level;
        maxHp = heroData.maxHp;
        hp = heroData.maxHp;
        maxMp = heroData.maxMp;
        mp = heroData.maxMp;
        exp = heroData.exp;
        attack = heroData.attack;
        defense = heroData.defense;
        magicAttack = heroData.magic;
        magicDefense = heroData.resist;
        hitRate = heroData.speed;
        dodgeRate = heroData.luck;
        moveRange = heroData.moveRange;
        element = heroData.weaponType;
        // 技能
        skillIds = new byte[5];
        // skillIds has room for five skills. Each skill whose level threshold is met goes into the
        // next free slot in threshold order, so no gaps appear. Meeting only the second and fourth
        // thresholds gives {skill2Id, skill4Id, 0, 0, 0} and a count of 2.
        int n = 0;
        if (level >= heroData.skill1Level) {
            skillIds[0] = heroData.skill1Id;
            n++;
        }
        if (level >= heroData.skill2Level) {
            skillIds[n] = heroData.skill2Id;
            n++;
        }
        if (level >= heroData.skill3Level) {
            skillIds[n] = heroData.skill3Id;
            n++;
        }
        if (level >= heroData.skill4Level) {
            skillIds[n] = heroData.skill4Id;
            n++;
        }
        if (level >= heroData.skill5Level) {
            skillIds[n] = heroData.skill5Id;
            n++;
        }
        // Store the count of skills obtained
        heroData.skillCount = (byte) n;
        skillCount = (byte) n;
    }

    /**
     * Parses the same record layout as open but loads no sprite or head image, and leaves
     * position, direction and state at their defaults.
     */
    public Character(int index) {  // Constructor with index
        team = SIDE_B;
        // 查询角色
        getRecord(index);
        // 加载角色数据
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(roleData));
        // Reads the 42-byte record in order: 8 bytes, 8 shorts, 6 bytes, then four power shorts
        // with a cost byte after each of the first three, and one trailing byte that is read and
        // dropped.
        try {
            // 读取数据
            this.roleId = (byte) index;
            this.type = dataStream.readByte();
            this.job = dataStream.readByte();
            this.headId = dataStream.readByte();
            this.spriteIndex = dataStream.readByte();
            this.spriteFile = dataStream.readByte();
            this.moveType = dataStream.readByte();
            this.species = dataStream.readByte();
            this.level = dataStream.readByte();
            this.maxHp = dataStream.readShort();
            this.hp = this.maxHp;
            this.maxMp = dataStream.readShort();
            this.mp = this.maxMp;
            this.attack = dataStream.readShort();
            this.defense = dataStream.readShort();
            this.magicAttack = dataStream.readShort();
            this.magicDefense = dataStream.readShort();
            this.hitRate = dataStream.readShort();
            this.dodgeRate = dataStream.readShort();
            this.moveRange = dataStream.readByte();
            this.attackRange = dataStream.readByte();
            this.skillRange = dataStream.readByte();
            this.skillId1 = dataStream.readByte();
            this.skillLevel1 = dataStream.readByte();
            this.skillLevel2 = dataStream.readByte();
            this.skillPower1 = dataStream.readShort();
            this.skillCost1 = dataStream.readByte();
            this.skillPower2 = dataStream.readShort();
            this.skillCost2 = dataStream.readByte();
            this.skillPower3 = dataStream.readShort();
            this.skillCost3 = dataStream.readByte();
            this.skillPower4 = dataStream.readShort();
            dataStream.readByte();
        } catch (Exception exception) {  // Handle exception
            exception.printStackTrace();
        }
    }

    // 打开角色
    private void open(int index) {
        // Must run first, because it fills the roleData that the stream below reads.
        getRecord(index);
        // 加载角色数据
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(roleData));
        try {
            // 设置参数
            roleId = (byte) index;
            type = dataStream.readByte();
            job = dataStream.readByte();
            headId = dataStream.readByte();
            spriteIndex = dataStream.readByte();
            spriteFile = dataStream.readByte();
            moveType = dataStream.readByte();
            species = dataStream.readByte();
            level = dataStream.readByte();
            // The chained assignment starts the unit at full hp and mp.
            hp = maxHp = dataStream.readShort();
            mp = maxMp = dataStream.readShort();
            attack = dataStream.readShort();
            defense = dataStream.readShort();
            magicAttack = dataStream.readShort();
            magicDefense = dataStream.readShort();
            hitRate = dataStream.readShort();
            dodgeRate = dataStream.readShort();
            moveRange = dataStream.readByte();
            attackRange = dataStream.readByte();
            skillRange = dataStream.readByte();
            skillId1 = dataStream.readByte();
            skillLevel1 = dataStream.readByte();
            skillLevel2 = dataStream.readByte();
            skillPower1 = dataStream.readShort();
            skillCost1 = dataStream.readByte();
            skillPower2 = dataStream.readShort();
            skillCost2 = dataStream.readByte();
            skillPower3 = dataStream.readShort();
            skillCost3 = dataStream.readByte();
            skillPower4 = dataStream.readShort();
            dataStream.readByte();
            // 加载图片
            if (SpriteCache.sprites[spriteIndex] == null) {
                // Sprites and head images are cached in static arrays and loaded only the first
                // time an index is seen, so units with the same spriteIndex share one Sprite
                // object, and draw sets its frame and part just before each paint.
                SpriteCache.sprites[spriteIndex] = new Sprite("/npcSpx/" + spriteFile + ".sprite", "/npcSpx/" + spriteIndex + ".h");
            }
            // 加载头像
            if (BaseScene.headImages[headId] == null) {
                BaseScene.headImages[headId] = BaseScene.loadImage("/head/" + headId + ".h", 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 搜索角色
    private void getRecord(int index) {
        System.out.println("searchRole");
        // Each call reopens /monster.bin and reads it from the start.
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/monster.bin"));
        try {
            // The file begins with a two-byte record count, followed by fixed 42-byte records.
            short totalRoles = dataStream.readShort();
            System.out.println("roleNum:" + totalRoles);
            // Record index starts at byte 2 + index * 42; for index 3 that is 2 + 126 = 128.
            dataStream.skipBytes(index * 42);
            // roleData is replaced before readFully runs, so a failed read leaves a zero-filled or
            // partly filled record, and the empty catch hides the failure.
            roleData = new byte[42];
            dataStream.readFully(roleData);
            dataStream.close();
        } catch (Exception e) {
        }
    }

    // 显示
    public final void draw(Graphics g) {
        // Runs once per frame: it advances any move in progress, paints the unit for its state,
        // then advances frame. waitTicks is only counted down here and stops at zero.
        if (waitTicks > 0) waitTicks--;

        // Only state 4 moves the unit; any other state clears the offsets, so a unit stopped
        // mid-step is drawn back on its tile.
        if (state == Character.状态_移动至目的地) {
            // pathStep is the index of the next cell to enter; once it passes the last row, the
            // walk ends.
            if (pathStep < pathPoints.length) {
                // Each axis is stepped on its own, so a next cell that differs in both x and y is
                // approached diagonally; only horizontal steps change direction.
                if (pathPoints[pathStep][0] > tileX) {
                    direction = 4;
                    offsetX += 4 * BaseScene.scale;
                    // While the unit sits in the middle column of the screen, the camera moves
                    // with it at 4 * scale. Once the unit is past that column the camera moves
                    // at 6 * scale, so it catches up. A 240-pixel screen with 24-pixel tiles
                    // puts the middle column 240 / 24 / 2 = 5 columns from startTileX.
                    if (tileX - BattleScene.startTileX == GameTables.screenWidth / GameTables.itemWidth / 2) {
                        BattleScene.cameraX += 4 * BaseScene.scale;
                    } else if (tileX - BattleScene.startTileX > GameTables.screenWidth / GameTables.itemWidth / 2) {
                        BattleScene.cameraX += 6 * BaseScene.scale;
                    }
                    // Clamps cameraX so the view never passes the right edge of the map: with 30
                    // columns of 24 pixels on a 240-pixel screen, the largest cameraX is 720 - 240
                    // = 480.
                    if (BattleScene.cameraX > BattleScene.mapCols * GameTables.itemWidth - GameTables.screenWidth) {
                        BattleScene.cameraX = BattleScene.mapCols * GameTables.itemWidth - GameTables.screenWidth;
                    }
                } else if (pathPoints[pathStep][0] < tileX) {
                    direction = 3;
                    offsetX -= 4 * BaseScene.scale;
                    if (tileX - BattleScene.startTileX == GameTables.screenWidth / GameTables.itemWidth / 2) {
                        BattleScene.cameraX -= 4 * BaseScene.scale;
                    } else if (tileX - BattleScene.startTileX < GameTables.screenWidth / GameTables.itemWidth / 2) {
                        BattleScene.cameraX -= 6 * BaseScene.scale;
                    }
                    if (BattleScene.cameraX < 0) {
                        BattleScene.cameraX = 0;
                    }
                }
                // Vertical steps follow the same camera rules using startTileY, mapRows and
                // screenHeight, but leave direction unchanged.
                if (pathPoints[pathStep][1] > tileY) {
                    offsetY += 4 * BaseScene.scale;
                    if (tileY - BattleScene.startTileY == GameTables.screenHeight / GameTables.itemHeight / 2) {
                        BattleScene.cameraY += 4 * BaseScene.scale;
                    } else if (tileY - BattleScene.startTileY > GameTables.screenHeight / GameTables.itemHeight / 2) {
                        BattleScene.cameraY += 6 * BaseScene.scale;
                    }
                    if (BattleScene.cameraY > BattleScene.mapRows * GameTables.itemHeight - GameTables.screenHeight) {
                        BattleScene.cameraY = BattleScene.mapRows * GameTables.itemHeight - GameTables.screenHeight;
                    }
                } else if (pathPoints[pathStep][1] < tileY) {
                    offsetY -= 4 * BaseScene.scale;
                    if (tileY - BattleScene.startTileY == GameTables.screenHeight / GameTables.itemHeight / 2) {
                        BattleScene.cameraY -= 4 * BaseScene.scale;
                    } else if (tileY - BattleScene.startTileY < GameTables.screenHeight / GameTables.itemHeight / 2) {
                        BattleScene.cameraY -= 6 * BaseScene.scale;
                    }
                    if (BattleScene.cameraY < 0) {
                        BattleScene.cameraY = 0;
                    }
                }
                // A cell is crossed only when an offset equals a full tile size exactly. The
                // per-frame step of 4 * scale must therefore divide the tile size, and since
                // offsets are bytes the tile size must fit in a byte.
                if (offsetX == -GameTables.itemWidth || offsetX == GameTables.itemWidth
                        || offsetY == -GameTables.itemHeight || offsetY == GameTables.itemHeight) {
                    // Arriving clears both offsets and snaps the tile to the path cell, so a
                    // diagonal step completes as soon as either axis reaches a full tile.
                    offsetX = 0;
                    offsetY = 0;
                    tileX = pathPoints[pathStep][0];
                    tileY = pathPoints[pathStep][1];
                    pathStep++;
                }
            } else {
                // Path finished. SIDE_A units go idle and raise finished for the caller; SIDE_B
                // units look for a target they can reach from their new tile.
                if (team == SIDE_A) {
                    state = Character.状态_攻击结束;
                    finished = true;
                } else {
                    int[] positionAndScore;
                    positionAndScore = findBestTarget(BattleScene.current.roles);
                    // findBestTarget starts at -5000, and any scored target adds at least 10000
                    // while both distances stay under 100, so a positive score means a target was
                    // found.
                    if (positionAndScore[2] > 0) {
                        BattleScene.current.attackTile(positionAndScore[0], positionAndScore[1]);
                    } else {
                        state = Character.状态_移动完成;
                    }
                }
            }
        } else {
            offsetX = 0;
            offsetY = 0;
        }

        // The clip is the size of uiImages[68], placed at the unit's cell shifted by 2 and 6
        // scaled pixels, and it stays in force for every drawing below in this call.
        g.setClip(tileX * GameTables.itemWidth + 2 * BaseScene.scale + offsetX, tileY * GameTables.itemHeight + 6 * BaseScene.scale
                + offsetY, BaseScene.uiImages[68].getWidth(), BaseScene.uiImages[68].getHeight());
        g.drawImage(BaseScene.uiImages[68], tileX * GameTables.itemWidth + 2 * BaseScene.scale + offsetX,
                tileY * GameTables.itemHeight + 6 * BaseScene.scale + offsetY, Graphics.TOP | Graphics.LEFT);
        // Most states below set the sprite frame, choose a part from frame modulo the part count
        // so the animation loops, then paint.
        if (state == 状态_移动) {
            SpriteCache.sprites[spriteIndex].currentFrame = 2;
            SpriteCache.sprites[spriteIndex].setPart(frame % SpriteCache.sprites[spriteIndex].getPartCount());
            drawSprite(g);
        } else if (state == 状态_攻击) {
                SpriteCache.sprites[spriteIndex].currentFrame = 3 + frameOffset;
                SpriteCache.sprites[spriteIndex].setPart(frame % SpriteCache.sprites[spriteIndex].getPartCount());
                drawSprite(g);
        } else if (state == 状态_移动完成) {
            // The move-finished state holds part 0 of frame 0, so the unit stands still.
            SpriteCache.sprites[spriteIndex].setFrame(0);
            SpriteCache.sprites[spriteIndex].setPart(0);
            drawSprite(g);
        } else if (state == 状态_移动至目的地) {
            SpriteCache.sprites[spriteIndex].currentFrame = 1;
            SpriteCache.sprites[spriteIndex].setPart(frame % SpriteCache.sprites[spriteIndex].getPartCount());
            drawSprite(g);
        } else if (state == 状态_攻击结束) {
            SpriteCache.sprites[spriteIndex].currentFrame = 0;
            SpriteCache.sprites[spriteIndex].setPart(frame % SpriteCache.sprites[spriteIndex].getPartCount());
            drawSprite(g);
        } else if (state == 状态_被攻击) {
            SpriteCache.sprites[spriteIndex].setFrame(0); // 被打
            SpriteCache.sprites[spriteIndex].setPart(frame % SpriteCache.sprites[spriteIndex].getPartCount());
            drawSprite(g);
            // The hit sprite plays for the first halfCellSize frames. After that the number, or
            // emoteImage when damage is not positive, rises at half the frame rate; frame
            // halfCellSize + 6 draws it at step 3.
            if (frame < GameConstants.halfCellSize) {
                g.translate(tileX * GameTables.itemWidth + offsetX + 2 * BaseScene.scale,
                        tileY * GameTables.itemHeight + 19 * BaseScene.scale + offsetY);
                BaseScene.beAttackSprite.setPart(frame);
                BaseScene.beAttackSprite.paintFrame(g);
                g.translate(-tileX * GameTables.itemWidth - offsetX - 2 * BaseScene.scale,
                        -tileY * GameTables.itemHeight - 19 * BaseScene.scale - offsetY);
            } else {
                if (damage > 0) {
                    BaseScene.drawBouncingNumber(damage, tileX * GameTables.itemWidth + offsetX + 12 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, speechImage, g, (frame - GameConstants.halfCellSize) / 2);
                } else {
                    BaseScene.drawBouncingImage(tileX * GameTables.itemWidth + offsetX + 5 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, emoteImage, g, (frame - GameConstants.halfCellSize) / 2);
                }
            }
        } else if (state == 状态_死亡) {
            // Once frame reaches the death sprite's part count, nothing is drawn for the unit
            // beyond uiImages[68] above.
            if (frame < BaseScene.deathSprite.getPartCount()) {
                g.translate(tileX * GameTables.itemWidth + offsetX, tileY * GameTables.itemHeight + 19 * BaseScene.scale + offsetY);
                BaseScene.deathSprite.setPart(frame);
                BaseScene.deathSprite.paintFrame(g);
                g.translate(-tileX * GameTables.itemWidth - offsetX, -tileY * GameTables.itemHeight - 19 * BaseScene.scale - offsetY);
            }
        } else if (state == 8) {
            SpriteCache.sprites[spriteIndex].currentFrame = 0;
            SpriteCache.sprites[spriteIndex].setPart(frame % SpriteCache.sprites[spriteIndex].getPartCount());
            drawSprite(g);
            // States 8 and 9 come from resolveSkill. The effect animation plays for
            // effectFrameCount frames, then the value shows and rises at half speed.
            if (frame < SpriteCache.effectFrameCount) {
                g.translate(tileX * GameTables.itemWidth + offsetX, tileY * GameTables.itemHeight + 24 * BaseScene.scale + offsetY);
                SpriteCache.effectSprite.setPart(frame);
                SpriteCache.effectSprite.paintFrame(g);
                g.translate(-tileX * GameTables.itemWidth - offsetX, -tileY * GameTables.itemHeight - 24 * BaseScene.scale - offsetY);
            } else {
                // For items, the amount shown is damage (hp restored) when it is positive,
                // otherwise bonusMp, so an item that restores both shows only the hp amount.
                if (itemEffect) {
                    // 显示数值
                    if (damage > 0) {
                        BaseScene.drawBouncingNumber(damage, tileX * GameTables.itemWidth + offsetX + 12 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, damageImage, g, (frame - SpriteCache.effectFrameCount) / 2);
                    } else if (bonusMp > 0) {
                        BaseScene.drawBouncingNumber(bonusMp, tileX * GameTables.itemWidth + offsetX + 12 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, damageImage, g, (frame - SpriteCache.effectFrameCount) / 2);
                    } else if (bonusHp > 0 && damage > 0) {
                        BaseScene.drawBouncingNumber(damage, tileX * GameTables.itemWidth + offsetX + 12 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY - 12, damageImage, g, (frame - SpriteCache.effectFrameCount) / 2);
                        BaseScene.drawBouncingNumber(bonusHp, tileX * GameTables.itemWidth + offsetX + 12 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, damageImage, g, (frame - SpriteCache.effectFrameCount) / 2);
                    }
                } else {
                    if (damage > 0) {
                        BaseScene.drawBouncingNumber(damage, tileX * GameTables.itemWidth + offsetX + 12 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, damageImage, g, (frame - SpriteCache.effectFrameCount) / 2);
                    }
                }
            }

        } else if (state == 9) {
            SpriteCache.sprites[spriteIndex].setFrame(0); // 被打
            SpriteCache.sprites[spriteIndex].setPart(frame % SpriteCache.sprites[spriteIndex].getPartCount());
            drawSprite(g);
            if (frame < SpriteCache.effectFrameCount) {
                g.translate(tileX * GameTables.itemWidth + offsetX, tileY * GameTables.itemHeight + 24 * BaseScene.scale + offsetY);
                SpriteCache.effectSprite.setPart(frame);
                // Each toggleMirror call toggles mirroring, so the two calls must stay paired
                // around the paint.
                if (Skill.skills[selectedSkillId].range == 5 && Skill.skillCount == 1) {
                    SpriteCache.effectSprite.toggleMirror();
                    SpriteCache.effectSprite.paintFrame(g);
                    SpriteCache.effectSprite.toggleMirror();
                } else {
                    SpriteCache.effectSprite.paintFrame(g);
                }
                g.translate(-tileX * GameTables.itemWidth - offsetX, -tileY * GameTables.itemHeight - 24 * BaseScene.scale - offsetY);
            } else {
                // 显示数值
                if (damage > 0) {
                    // Skill hits in state 9 use speechImage for the number, the same image as
                    // plain hits in state 6, while state 8 uses damageImage.
                    BaseScene.drawBouncingNumber(damage, tileX * GameTables.itemWidth + offsetX + 12 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, speechImage, g, (frame - SpriteCache.effectFrameCount) / 2);
                } else {
                    BaseScene.drawBouncingImage(tileX * GameTables.itemWidth + offsetX + 5 * BaseScene.scale, tileY * GameTables.itemHeight - 5 * BaseScene.scale + offsetY, emoteImage, g, (frame - SpriteCache.effectFrameCount) / 2);
                }
            }
        }
        frame++;
        // Wrapping before overflow keeps frame non-negative, so frame % getPartCount() stays a
        // valid part index.
        if (frame == Integer.MAX_VALUE) {
            frame = 0;
        }
    }

    // 绘制精灵
    private void drawSprite(Graphics g) {
        // 朝左时水平翻转绘制
        if (direction == 3 || (idleDirection == 3
                && (direction == 1 || direction == 2)
                && (state == Character.状态_移动 || state == Character.状态_攻击)
                )) {
            // The unit faces left when direction is 3, or when it moves or attacks towards 1 or 2
            // and its idle direction is 3. The mirrored drawing is shifted one item width so the
            // flipped image lands on the same cell, and the paired toggleMirror calls restore the
            // sprite's orientation.
            g.translate(tileX * GameTables.itemWidth + GameTables.itemWidth + offsetX, tileY * GameTables.itemHeight + GameTables.itemHeight + offsetY);
            SpriteCache.sprites[spriteIndex].toggleMirror();
            SpriteCache.sprites[spriteIndex].paintFrame(g);
            SpriteCache.sprites[spriteIndex].toggleMirror();
            g.translate(-tileX * GameTables.itemWidth - GameTables.itemWidth - offsetX, -tileY * GameTables.itemHeight - GameTables.itemHeight - offsetY);
        } else {
            // Unmirrored sprites are painted with their origin one item height below the tile's
            // top, at the cell's bottom-left corner.
            g.translate(tileX * GameTables.itemWidth + offsetX, tileY * GameTables.itemHeight + GameTables.itemHeight + offsetY);
            SpriteCache.sprites[spriteIndex].paintFrame(g);
            g.translate(-tileX * GameTables.itemWidth - offsetX, -tileY * GameTables.itemHeight - GameTables.itemHeight - offsetY);
        }
    }

    // 查找最佳目标
    public final int[] findBestTarget(Vector characters) {
        // Result is {tileX, tileY, score}; when no unit passes the checks below, the coordinates
        // stay 0 and the score stays -5000.
        int[] targetInfo = new int[3];
        targetInfo[2] = -5000;  // 初始最低分

        Enumeration enu = characters.elements();
        while (enu.hasMoreElements()) {
            Character target = (Character) enu.nextElement();
            // Only SIDE_A units are scored, and canAttack also requires the target to lie within
            // canMoveTo's shape from this unit's current tile.
            if (target.team == SIDE_A && canAttack(target)) {
                // The score is staged in scratchCell[2], which writes into the third slot of the
                // last cell added to reachableCells or rangeCells; scratchCell is null on a fresh
                // unit, so one of those builders must have run first.
                scratchCell[2] = scoreTarget(target);
                // The comparison is strictly greater, so among equal scores the first unit in
                // vector order wins.
                if (scratchCell[2] > targetInfo[2]) {
                    targetInfo[0] = target.tileX;
                    targetInfo[1] = target.tileY;
                    targetInfo[2] = scratchCell[2];
                }
            }
        }

        return targetInfo;
    }
    // 设置路径

    public final void setPath(int[][] path) {
        // Clears finished so the caller can wait for this walk to complete.
        finished = false;
        // 复制路径点
        pathPoints = new int[path.length][3];
        // System.arraycopy copies row references, so pathPoints shares its rows with path, and the
        // int[3] rows allocated just above are replaced.
        System.arraycopy(path, 0, pathPoints, 0, path.length);
        // 初始化偏移
        offsetX = 0;
        offsetY = 0;
        // Starting at 1 means draw's first step heads toward path[1], never path[0].
        pathStep = 1;
        state = Character.状态_移动至目的地;
    }
    // 计算可到达格子

    public final void clearReachable() {
        // 清空可到达格子
        reachableCells.removeAllElements();
        // 查找可到达格子
        computeReachable(tileX, tileY);
    }

    /**
     * reachMap is (2 * moveRange + 1) squared cells, centred on the unit's own tile. It holds the
     * most movement left seen for each cell. A cell is queued again only when it is reached with
     * more steps left, so each cell ends with its best value. With moveRange 3 the map is 7 by 7:
     * the start at [3][3] holds 3 and its open neighbours hold 2. Indexes are taken relative to
     * tileX and tileY, so startX and startY must equal them. A node with steps left is at most
     * moveRange - 1 from the centre, so the ±1 neighbour index stays inside the array. Values are
     * stored as bytes, so moveRange must stay below 128.
     */
    private void computeReachable(int startX, int startY) { // 按剩余移动力逐层扩展
        // 存储格子剩余移动力，-1 表示未到达
        byte[][] reachMap = new byte[moveRange * 2 + 1][moveRange * 2 + 1];
        // 设置状态
        for (int i = 0; i < reachMap.length; i++) {
            // Every cell starts at -1 (unreached), which is below any real steps value, so the
            // first arrival at a cell always passes the steps - 1 test.
            for (int j = 0; j < reachMap[i].length; j++) {
                reachMap[i][j] = -1;
            }
        }
        // 起点
        currentNode = new PathNode(startX, startY, moveRange);
        // Each earlier run leaves openQueue empty, so the start node is its only element when the
        // loop begins.
        openQueue.addElement(currentNode);
        // 标记当前点
        reachMap[moveRange][moveRange] = moveRange;
        // The head is expanded before it is removed, so nodes are handled in the order they were
        // queued.
        while (!openQueue.isEmpty()) {
            currentNode = (PathNode) openQueue.elementAt(0); // 从open表取出第一个元素
            // 还有剩余移动力
            if (currentNode.steps > 0) {
                // 向左扩展
                if (tileCost(currentNode.tileX - 1, currentNode.tileY) == 1
                        && currentNode.steps - 1 > reachMap[currentNode.tileY - tileY + moveRange][currentNode.tileX - tileX + moveRange - 1]) {
                    // Entering a cell costs one step and needs tileCost to return 1. Impassable
                    // terrain and units opposing BattleScene.current.activeUnit block, while units
                    // of the same side can be passed through and still appear in the result.
                    reachMap[currentNode.tileY - tileY + moveRange][currentNode.tileX - tileX + moveRange - 1] = (byte) (currentNode.steps - 1);
                    openQueue.addElement(new PathNode(currentNode.tileX - 1, currentNode.tileY, currentNode.steps - 1));
                }
                // 向右扩展
                if (tileCost(currentNode.tileX + 1, currentNode.tileY) == 1
                        && currentNode.steps - 1 > reachMap[currentNode.tileY - tileY + moveRange][currentNode.tileX - tileX + moveRange + 1]) {
                    reachMap[currentNode.tileY - tileY + moveRange][currentNode.tileX - tileX + moveRange + 1] = (byte) (currentNode.steps - 1);
                    openQueue.addElement(new PathNode(currentNode.tileX + 1, currentNode.tileY, currentNode.steps - 1));
                }
                // 向上扩展
                if (tileCost(currentNode.tileX, currentNode.tileY - 1) == 1
                        && currentNode.steps - 1 > reachMap[currentNode.tileY - tileY + moveRange - 1][currentNode.tileX - tileX + moveRange]) {
                    reachMap[currentNode.tileY - tileY + moveRange - 1][currentNode.tileX - tileX + moveRange] = (byte) (currentNode.steps - 1);
                    openQueue.addElement(new PathNode(currentNode.tileX, currentNode.tileY - 1, currentNode.steps - 1));
                }
                // 向下扩展
                if (tileCost(currentNode.tileX, currentNode.tileY + 1) == 1
                        && currentNode.steps - 1 > reachMap[currentNode.tileY - tileY + moveRange + 1][currentNode.tileX - tileX + moveRange]) {
                    reachMap[currentNode.tileY - tileY + moveRange + 1][currentNode.tileX - tileX + moveRange] = (byte) (currentNode.steps - 1);
                    openQueue.addElement(new PathNode(currentNode.tileX, currentNode.tileY + 1, currentNode.steps - 1));
                }
            }
            // 删除格子
            openQueue.removeElementAt(0);
        }
        // 生成范围
        for (int i = 0; i < reachMap.length; i++) {
            for (int j = 0; j < reachMap[i].length; j++) {
                // Every cell holding 0 or more was reached. With moveRange 3, i = 2 and j = 4 give
                // tile (tileX + 1, tileY - 1) with reachMap[2][4] steps left.
                if (reachMap[i][j] >= 0) {
                    // A fresh array is needed for each cell because the Vector keeps a reference
                    // to every one.
                    scratchCell = new int[3];
                    scratchCell[0] = tileX - moveRange + j;
                    scratchCell[1] = tileY - moveRange + i;
                    scratchCell[2] = reachMap[i][j];
                    reachableCells.addElement(scratchCell);
                }
            }
        }
    }
    // 查找移动成本

    public static int tileCost(int tileX, int tileY) {
        // 检查地形
        if (!BattleScene.current.isWalkable(tileX, tileY)) {
            // computeReachable counts only the value 1 as passable; 1000 marks a blocked cell.
            return 1000;
        }
        // 查找目标
        occupant = BattleScene.current.unitAt(tileX, tileY);
        // An occupied cell blocks only when its unit is on the side opposing the active unit; a
        // unit of the same side costs 1, like an empty cell.
        if (occupant != null) {
            // 敌对单位阻挡
            if (BattleScene.current.activeUnit.team == SIDE_B) {
                if (occupant.team == SIDE_A) {
                    return 1000;
                }
            } else if (BattleScene.current.activeUnit.team == SIDE_A) {
                if (occupant.team == SIDE_B) {
                    return 1000;
                }
            }

        }
        return 1;
    }
    // 能否攻击目标

    public final boolean canAttack(Character target) {
        // A dead unit attacks nothing.
        if (state == 状态_死亡) {
            return false;
        }
        // Units on the same side are never targets; for opponents, the attack range is the
        // movement-type shape from canMoveTo, measured from this unit's current tile.
        if (team != target.team) {
            return canMoveTo(target.tileX, target.tileY);
        }
        return false;
    }
    // 查找移动范围格子

    public final Vector getMoveRangeTiles() {
        // 清空数据
        rangeCells.removeAllElements();
        // The scan covers offsets -5 to +4 on each axis, which holds every cell canMoveTo can
        // accept, since its widest shape reaches 3 cells.
        for (int tx = tileX - 5; tx < tileX + 5; tx++) {
            for (int ty = tileY - 5; ty < tileY + 5; ty++) {
                // 检查是否可移动
                if (canMoveTo(tx, ty)) {
                    scratchCell = new int[3];
                    scratchCell[0] = tx;
                    scratchCell[1] = ty;
                    rangeCells.addElement(scratchCell);
                }
            }
        }
        return rangeCells;
    }

    // 查找技能格子
    public final Vector getSkillRangeTiles() {
        // 清空数据
        rangeCells.removeAllElements();
        // Uses the same -5 to +4 window; canSkillTo's widest band reaches 4 cells, so it still
        // fits.
        for (int tx = tileX - 5; tx < tileX + 5; tx++) {
            for (int ty = tileY - 5; ty < tileY + 5; ty++) {
                // 检查是否在技能范围内
                if (canSkillTo(tx, ty)) {
                    scratchCell = new int[3];
                    scratchCell[0] = tx;
                    scratchCell[1] = ty;
                    rangeCells.addElement(scratchCell);
                }
            }
        }
        System.out.println("getVsRangVector.size = " + rangeCells.size());
        return rangeCells;
    }
    // 查找相邻格子

    public final Vector getAdjacentTiles() {
        // 清空数据
        rangeCells.removeAllElements();
        // A 3 by 3 scan; isAdjacentTo keeps the centre and the walkable orthogonal neighbours, at
        // most five cells.
        for (int tx = tileX - 1; tx < tileX + 1 + 1; tx++) {
            for (int ty = tileY - 1; ty < tileY + 1 + 1; ty++) {
                // 检查是否相邻
                if (isAdjacentTo(tx, ty)) {
                    scratchCell = new int[3];
                    scratchCell[0] = tx;
                    scratchCell[1] = ty;
                    rangeCells.addElement(scratchCell);
                }
            }
        }
        return rangeCells;
    }
    // 判断格子是否在范围内

    public final boolean canMoveTo(int x, int y) {
        // 检查地形
        if (!BattleScene.current.isWalkable(x, y)) {
            // Every shape below also accepts the unit's own tile, at distance 0.
            return false;
        }
        // 范围判断
        byte moveType = getMoveType();
        // Ground movement allows the full 3 by 3 square, because a product of 1 means one step on
        // both axes.
        if (moveType == Character.移动类型_地上走) {
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1
                    || Math.abs(tileX - x) * Math.abs(tileY - y) == 1) {
                return true;
            }
        } else if (moveType == Character.移动类型_飞行) {
            // Flying allows straight lines up to 2 cells; a zero product means one axis difference
            // is 0.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 2 && Math.abs(tileX - x) * Math.abs(tileY - y) == 0) {
                return true;
            }
        } else if (moveType == Character.移动类型_传送) {
            // Teleport allows a diamond of Manhattan radius 3.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 3) {
                return true;
            }
        } else if (moveType == 3) {
            // Category 3 allows the four orthogonal neighbours only.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1) {
                return true;
            }
        }

        return false;
    }
    // 判断格子是否在技能范围内

    public final boolean canSkillTo(int x, int y) {
        // 检查地形
        if (!BattleScene.current.isWalkable(x, y)) {
            return false;
        }
        // 技能范围判断
        if (Skill.skills[selectedSkillId].areaShape == 0) {
            // Bands of the selected skill's areaShape choose the shape:
            if (Math.abs(tileX - x) + Math.abs(tileY - y) == 0) {
                // areaShape 0 covers only the caster's own tile.
                return true;
            }
        } else if (Skill.skills[selectedSkillId].areaShape <= 2) {
            // Values 1 and 2 cover a plus shape of radius 1; negative areaShape values also land
            // in this band.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1) {
                return true;
            }
        } else if (Skill.skills[selectedSkillId].areaShape <= 4) {
            // Values 3 and 4 cover the full 3 by 3 square, since distance 2 with a nonzero product
            // means one step on each axis.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1 || (Math.abs(tileX - x) + Math.abs(tileY - y) == 2 && Math.abs(tileX - x) * Math.abs(tileY - y) != 0)) {
                return true;
            }
        } else if (Skill.skills[selectedSkillId].areaShape <= 6) {
            // Values 5 and 6 cover straight lines of 2 cells.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 2 && Math.abs(tileX - x) * Math.abs(tileY - y) == 0) {
                return true;
            }
        } else if (Skill.skills[selectedSkillId].areaShape <= 7) {
            // Value 7 covers straight lines of 3 cells.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 3 && Math.abs(tileX - x) * Math.abs(tileY - y) == 0) {
                return true;
            }
        } else if (Skill.skills[selectedSkillId].areaShape <= 9) {
            // Values 8 and 9 cover a diamond of radius 3.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 3) {
                return true;
            }
        } else if (Skill.skills[selectedSkillId].areaShape <= 11) {
            // Values 10 and 11 cover a diamond of radius 4; larger values match no band, so
            // canSkillTo returns false.
            if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 4) {
                return true;
            }
        }

        return false;
    }
    // 查找移动类型

    private byte getMoveType() {
        // Codes 1 and 12 to 14 map to category 3, not to 移动类型_飞行 even though that constant is 1;
        // any unlisted code, including negative ones, falls back to ground.
        switch (moveType) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
                return Character.移动类型_地上走;
            case 1:
            case 12:
            case 13:
            case 14:
                return 3;
            case 3:
            case 5:
                return Character.移动类型_飞行;
            case 8:
            case 9:
            case 10:
            case 11:
                return Character.移动类型_传送;
        }
        return Character.移动类型_地上走;
    }
    // 判断是否相邻

    public final boolean isAdjacentTo(int x, int y) {
        // 检查地形
        if (!BattleScene.current.isWalkable(x, y)) {
            return false;
        }
        // 范围判断
        if (Math.abs(tileX - x) + Math.abs(tileY - y) <= 1) {
            return true;
        }
        return false;
    }
    // 查找未被占用格子

    public static int[] findUnoccupiedTile() {
        // Result is {x, y, steps left}; x stays -1 when reachableCells is empty or every cell in
        // it is occupied.
        int[] bestTile = new int[3];
        bestTile[0] = -1; // -1 表示未找到

        // There is no early exit, so the last free cell in vector order wins. computeReachable
        // adds rows top to bottom, each left to right, so the result is the rightmost free cell of
        // the lowest row that has one.
        Enumeration en = reachableCells.elements();
        while (en.hasMoreElements()) {
            int[] tileInfo = (int[]) en.nextElement();
            // 查找目标
            Character occupant = BattleScene.current.unitAt(tileInfo[0], tileInfo[1]);
            if (occupant == null) {
                // Copies the values, so the result does not change when the cell arrays are later
                // reused or overwritten.
                System.arraycopy(tileInfo, 0, bestTile, 0, 3);
            }
        }
        return bestTile;
    }
    // 评分目标

    private int scoreTarget(Character target) {
        // Nearer targets score higher, by 100 points per tile on each axis: a target 1 column and
        // 2 rows away scores 10000 + 9900 + 9800 = 29700.
        return 10000 +
                ((100 - Math.abs(tileX - target.tileX)) * 100) +
                ((100 - Math.abs(tileY - target.tileY)) * 100);
    }

    // 普通攻击
    public final void resolveAttack(Character target) {
        // 判断命中率
        CombatEffects.applyAction(7, this, target);
        // applyAction(7) runs before the roll, so it takes effect on hits and misses alike;
        // applyAction(0) runs only on a hit.
        if (!rollHitChance()) {
            // 失败
            target.damage = 0;
            // A miss still puts the target in the hit state, with damage 0, so its draw shows
            // emoteImage instead of a number.
            state = Character.状态_攻击结束;
            target.state = Character.状态_被攻击;
            target.frame = 0;
            // Directions 1 and 2 are attack-time facings, so the attacker turns back to
            // idleDirection.
            if (direction == 1 || direction == 2) {
                direction = idleDirection;
            }
            return;
        }
        CombatEffects.applyAction(0, this, target);
        // 设置状态
        state = Character.状态_攻击结束;
        target.state = Character.状态_被攻击;
        target.frame = 0;
        if (direction == 1 || direction == 2) {
            direction = idleDirection;
        }
    }

    // 技能
    public final void resolveSkill(Character target) {
        // 设置状态
        state = Character.状态_攻击结束;
        // The skill's effectType picks the effect and the target's display state: 9 for types 0
        // and 2, 8 for type 1. Any other type sets no target state but still resets its frame.
        if (Skill.skills[selectedSkillId].effectType == 0) {
            CombatEffects.applyAction(1, this, target);
            target.state = 9;
        } else if (Skill.skills[selectedSkillId].effectType == 1) {
            CombatEffects.applyAction(2, this, target);
            target.state = 8;
        } else if (Skill.skills[selectedSkillId].effectType == 2) {
            CombatEffects.applyAction(3, this, target);
            target.state = 9;
        }
        // frame restarts at 0 so the target's effect animation plays from its first part.
        target.frame = 0;
        if (direction == 1 || direction == 2) {
            direction = idleDirection;
        }

    }

    public static void applyBonusEffect(Character target) {
        // 使用选中的道具恢复生命或法力
        Metrics item = (Metrics) GameScreen.m_listItems.elementAt(BaseScene.selectedRow);
        // All three shown amounts are reset first, so an item id below 146 shows and restores
        // nothing.
        target.damage = 0;
        target.bonusHp = 0;
        target.bonusMp = 0;
        // Item ranges by definition id: 146 to 148 restore hp, 149 to 151 restore mp, and 152 to
        // 155 restore both.
        if (GameTables.itemDefs[item.id].id >= 146 && GameTables.itemDefs[item.id].id <= 148) // 恢复生命
        {
            target.damage = GameTables.itemDefs[item.id].hpBonus;
            target.hp += target.damage;
            if (target.hp > target.maxHp) {
                // Only the amount actually restored is kept for display: hp 90 of 100 with hpBonus
                // 30 reaches 120, so damage becomes 30 - 20 = 10 and hp is set to 100.
                target.damage -= target.hp - target.maxHp;
                target.hp = target.maxHp;
            }
        } else if (GameTables.itemDefs[item.id].id >= 149 && GameTables.itemDefs[item.id].id <= 151) {
            // 恢复法力
            target.bonusMp = GameTables.itemDefs[item.id].mpBonus;
            target.mp += target.bonusMp;
            if (target.mp > target.maxMp) {
                target.bonusMp -= (target.mp - target.maxMp);
                target.mp = target.maxMp;
            }
        } else if (GameTables.itemDefs[item.id].id >= 152 && GameTables.itemDefs[item.id].id <= 155) {
            // 同时恢复生命和法力
            target.damage = GameTables.itemDefs[item.id].hpBonus;
            target.hp += target.damage;
            if (target.hp > target.maxHp) {
                target.damage -= target.hp - target.maxHp;
                target.hp = target.maxHp;
            }
            // bonusMp was zeroed above, so += gives the same value as plain assignment.
            target.bonusMp += GameTables.itemDefs[item.id].mpBonus;
            target.mp += target.bonusMp;
            if (target.mp > target.maxMp) {
                target.bonusMp -= (target.mp - target.maxMp);
                target.mp = target.maxMp;
            }
        } else if (GameTables.itemDefs[item.id].id > 155) {
            target.bonusMp = 0;
            target.damage = 0;
        }
    }
    // 随机命中

    private boolean rollHitChance() {
        int roll = GameCanvas.randomInt(0, 100); // 随机0~100
        // A roll no greater than hitThreshold is a hit; with hitThreshold 40, rolls 0 through 40
        // hit.
        if (roll <= hitThreshold) {
            return true;
        }
        return false;
    }
}
