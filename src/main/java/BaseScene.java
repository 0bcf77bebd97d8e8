/*
 * Gives every game screen one shared set of static state and helpers. It rebuilds a saved game
 * from the record store into the party, bag, map, script and battle tables, and it moves list
 * cursors with wrap-around and scrolling. It also draws menus, transitions, banners, framed
 * panels, unit sheets and numbers. Almost every picture is a strip of frames in uiImages, and a
 * helper shows one frame by clipping to that frame's size and drawing the whole strip shifted by
 * the frame's offset. Animations share the counter animTick: changeState seeds it, drawTransition,
 * drawChapterList, drawBannerOpen and drawBanner advance it on each call, and menuState and
 * entering choose which phase runs. Sounds are MIDI players created on demand with one kept as
 * current, and images come from resources that begin with a four-byte length.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Abstract base for the game's screens. Subclasses supply bindGame, releaseResources, handleKey,
 * handlePointer and draw. The static helpers below all draw through the shared graphics, uiImages,
 * scale, offsetX and offsetY, so any method that shifts offsetX or offsetY must restore it before
 * returning.
 */
public abstract class BaseScene {
  /**
   * The canvas that owns the screens. loadGame reaches the map screen and battle screen through
   * it, the menus read its frame counter, and drawTiles reads its start screen images, so it must
   * be set before any of these run.
   */
  public static GameCanvas game;
  /**
   * The Graphics context that every helper draws to. Most draw calls set their own clip first, so
   * a clip left by an earlier call does not carry over to them. drawOutlinedString sets no clip
   * and draws with whatever clip is current.
   */
  public static Graphics graphics;
  /**
   * The current menu state, written through setMenuState. changeState sets it to 99 while a
   * transition runs, drawTransition puts returnState back when the run ends, drawBanner tests it
   * for 40 and 42, and drawChapterList tests it for 5.
   */
  public static byte menuState;
  /**
   * The state that drawTransition restores when its run ends. changeState stores it from
   * backState.
   */
  public static byte returnState;
  /**
   * One frame counter shared by menus, transitions and banners. changeState resets it, and each
   * animation reads its own phases from it.
   */
  public static int animTick;
  /**
   * A time value stored as a long right after progress in the save record.
   */
  public static long savedTime;
  public Vector items;
  /**
   * This field and sceneHeight are copied from the canvas when the class is initialised, so later
   * changes to GameCanvas.canvasWidth or canvasHeight do not show up here.
   */
  public static int sceneWidth = GameCanvas.canvasWidth;
  public static int sceneHeight = GameCanvas.canvasHeight;
  /**
   * Game progress, the first byte of a save record. It indexes GameTables.stageRules and picks the
   * label row in uiImages[56], where the value 21 is shown with row 20.
   */
  public static byte progress = 0;
  /**
   * The previous progress value, which stays -1 until a save is loaded.
   */
  public static byte prevProgress = -1;
  /**
   * The chapter number. loadGame passes it to createEventReader.
   */
  public static byte chapter = 0;
  /**
   * The highlighted row of the main menu. changeState sets it, and the selector arrow is drawn at
   * 47 + activeRow * 31 units.
   */
  public static int activeRow;
  /**
   * The highlighted row of the chapter list. changeState sets it, and the early exit of
   * drawTransition puts it back to 0.
   */
  public static int selectedRow;
  /**
   * An extra frame added only to the highlighted row's image. With a value of 1, row 1 of the main
   * menu shows frame 3 instead of frame 2, and the chapter list label moves by 13 units.
   */
  public static int highlightFrame;
  /**
   * The first visible row of a scrolled list. moveCursor keeps it in range and changeState resets
   * it to 0.
   */
  public static int scrollTop;

  /**
   * UI strips addressed by fixed index. The array is null before loading and after releaseImages,
   * so the draw helpers need it loaded before they run.
   */
  public static Image[] uiImages = null;

  /**
   * Portraits indexed by head id and filled lazily by loadGame. A head id of 32 or more does not
   * fit in this array.
   */
  public static Image[] headImages = new Image[32];

  /**
   * Text strips. drawBanner type 14 reads index 19 for the stage name and index 14 for the
   * scrolling text.
   */
  public static Image[] textImages = null;
  /**
   * The layout multiplier. Most positions are written in units and multiplied by scale, so at
   * scale 2 the 31-unit row step becomes 62 pixels.
   */
  public static byte scale = 1;
  /**
   * Offsets added to most drawn positions. They let a screen shift a whole layout without changing
   * its numbers.
   */
  public static short offsetX = 0;
  public static short offsetY = 0;
  /**
   * The hit and death effect sprites, created by loadSprites and dropped by releaseEventSprites.
   */
  public static Sprite beAttackSprite;
  public static Sprite deathSprite;

  /**
   * True while an opening animation should play. drawBannerOpen clears it when the box is fully
   * open, and drawBanner and drawMessage show their content only once it is false. drawTransition
   * ends at tick 8 when it is false.
   */
  public boolean entering = true;

  /**
   * When this is false, playSound returns at once. drawMainMenu also uses it to pick frame 0 or 1
   * of uiImages[17] for row 0.
   */
  public static boolean soundEnabled;

  public static byte s_F = -1;
  public static byte s_DS;
  public byte sceneKind;
  public static byte saveLoadScreenID;
  public static SpritePart[] coverParts;
  /* index in SpritePart.images of the tile sheet the map splits into tiles */
  public static byte mainResIndex;
  /**
   * The script reader. createEventReader replaces it with a new reader for a chapter.
   */
  public static EventReader eventReader = null;

  /**
   * The number of sound slots. playerSounds is sized from this value when the class is
   * initialised, so changing it later does not resize that array.
   */
  public static int soundCount = 14;

  /**
   * One player per sound id. Each is created on first use by loadSoundPlayer from /sound/<id>.mid.
   */
  public static Player[] playerSounds = new Player[BaseScene.soundCount];

  /**
   * The slot of the player most recently prepared by playSound, or -1. playSound closes that
   * player before preparing another.
   */
  public static int currentSound = -1;
  /* track to play next */
  public static byte musicIndex = -1;

  /**
   * The Class used by loadImage for resource lookups. It is resolved by name on first use and
   * reused after that.
   */
  public static Class selfClass;

  public abstract void bindGame(GameCanvas game);
  public abstract void releaseResources();

  /**
   * Drops every image reference in uiImages and then the array itself. Any draw helper that indexes
   * uiImages will throw until uiImages is loaded again.
   */
  public static void releaseImages()
  {
    if (uiImages != null)
    {
      for (int i = 0; i < uiImages.length; i++)
      {
        uiImages[i] = null;
      }
    }
    uiImages = null;
    // Asks the runtime to collect the dropped images now rather than later.
    System.gc();
  }

  public static void loadSprites()
  {
    // Each sprite is built from a .sprite data file and a matching .h file under /eventSpx/.
    beAttackSprite = new Sprite("/eventSpx/beAttack.sprite", "/eventSpx/beAttack.h");
    deathSprite = new Sprite("/eventSpx/death.sprite", "/eventSpx/death.h");
  }

  public static void releaseEventSprites()
  {
    beAttackSprite = null;
    deathSprite = null;
  }

  public abstract void handleKey(int keyCode);
  public abstract void handlePointer(int x, int y);

  /* index of the slice of the area that contains the point, -1 when outside */
  public static int getHitIndex(int x, int y, int left, int top, int width, int height, int count, boolean vertical)
  {
    // Slices use integer division, so with height 100 and count 3 each slice is 33 tall. Slice 0
    // covers top..top+33, slice 1 covers top+33..top+66 and slice 2 covers top+66..top+99, so y =
    // top+100 returns -1. A point on a shared border goes to the lower index, because that slice
    // is tested first and both of its ends are inclusive.
    for (int i = 0; i < count; i++)
    {
      if (vertical)
      {
        if (x >= left && x <= left + width && y >= top + height / count * i && y <= top + height / count * (i + 1))
        {
          return i;
        }
      }
      else if (x >= left + width / count * i && x <= left + width / count * (i + 1) && y >= top && y <= top + height)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * left, top, width and height give the rectangle. Points on the edge count as inside.
   */
  public static boolean isInside(int px, int py, int left, int top, int width, int height)
  {
    if (px < left || px > left + width || py < top || py > top + height)
    {
      return false;
    }
    return true;
  }

  public abstract void draw();

  public static void setMenuState(byte state)
  {
    menuState = state;
  }

  public static void createEventReader(int i)
  {
    // Each call builds a new reader for the given index and drops the previous one.
    eventReader = new EventReader(i);
  }

  /**
   * Restores a save slot from record slot + 1, since RecordStore ids start at 1. The read order
   * below is the record layout and must match the writer field for field. A missing store, an empty
   * store, a missing record or a record that fails to parse returns false.
   */
  public final boolean loadGame(int slot)
  {
    byte[] record;
    try
    {
      // Creation is disabled here, so a missing store raises RecordStoreNotFoundException. That is
      // a RecordStoreException, so it reaches the catch below.
      RecordStore rs = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
      try
      {
        System.out.println(new StringBuffer("rs.length:").append(rs.getNumRecords()).toString());
        // Returning here still runs the finally block, so the store is closed on this path too.
        if (rs.getNumRecords() == 0)
          return false;
        // A slot with no record raises InvalidRecordIDException, which is also a
        // RecordStoreException.
        record = rs.getRecord(slot + 1);
      }
      finally
      {
        rs.closeRecordStore();
      }
    }
    catch (RecordStoreException e)
    {
      return false;
    }
    // From here on, every field is read in sequence. A short or corrupt record ends in an
    // exception that is caught at the bottom, but fields assigned before that point keep their new
    // values.
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
    // The camera is replaced before any read, so even a failed parse leaves a fresh Camera in
    // place.
    GameScreen.camera = new Camera();
    try
    {
      progress = dis.readByte();
      savedTime = dis.readLong();
      // The level of this slot is stored in the start screen's per-slot table, at the slot index.
      StartScreen.slotLevels[slot] = dis.readByte();
      chapter = dis.readByte();
      prevProgress = dis.readByte();
      GameScreen.m_storySubState = dis.readByte();
      GameScreen.camera.missionId = dis.readByte();
      System.out.println(new StringBuffer("m_sMissionID:").append(GameScreen.camera.missionId).toString());
      GameScreen.camera.targetTile = dis.readShort();
      System.out.println(new StringBuffer("m_sMapItemIndex:").append(GameScreen.camera.targetTile).toString());
      GameScreen.camera.scale = dis.readByte();
      // The map id is read into mapView here and used further down to load the map.
      GameScreen.mapView.mapId = dis.readByte();
      Character.money = dis.readInt();
      // The role table is replaced, not merged. roleCount roles follow, each in the fixed field
      // order below.
      GameScreen.m_party = new Vector();
      // A count byte above 127 reads as negative, and then no roles are restored.
      byte roleCount = dis.readByte();
      for (int r = 0; r < roleCount; r++)
      {
        PlayerStats ps = new PlayerStats();
        ps.id = dis.readByte();
        ps.nameId = dis.readByte();
        ps.job = dis.readByte();
        ps.headId = dis.readByte();
        ps.spriteIndex = dis.readByte();
        ps.spriteFile = dis.readByte();
        ps.weaponKind = dis.readByte();
        ps.accessoryEffect = dis.readByte();
        ps.weaponType = dis.readByte();
        ps.armorType = dis.readByte();
        ps.helmetType = dis.readByte();
        ps.level = dis.readByte();
        ps.maxHp = dis.readShort();
        ps.maxMp = dis.readShort();
        ps.exp = dis.readInt();
        ps.attack = dis.readShort();
        ps.defense = dis.readShort();
        ps.magic = dis.readShort();
        ps.resist = dis.readShort();
        ps.speed = dis.readShort();
        ps.luck = dis.readShort();
        ps.moveRange = dis.readByte();
        ps.skill1Id = dis.readByte();
        ps.skill1Level = dis.readByte();
        ps.skill2Id = dis.readByte();
        ps.skill2Level = dis.readByte();
        ps.skill3Id = dis.readByte();
        ps.skill3Level = dis.readByte();
        ps.skill4Id = dis.readByte();
        ps.skill4Level = dis.readByte();
        ps.skill5Id = dis.readByte();
        ps.skill5Level = dis.readByte();
        ps.skillCount = dis.readByte();
        ps.weapon = dis.readShort();
        ps.armor = dis.readShort();
        ps.helmet = dis.readShort();
        ps.boots = dis.readShort();
        ps.accessory = dis.readShort();
        GameScreen.m_party.addElement(ps);
      }

      // The count is not stored. The record holds exactly recruitedFlags.length bytes here, so
      // resizing that table changes the layout.
      for (int id = 0; id < GameTables.recruitedFlags.length; id++)
      {
        GameTables.recruitedFlags[id] = dis.readByte();
      }

      // The count is read as a signed short, so a negative count leaves the bag empty.
      short bagCount = dis.readShort();
      // The existing bag vector is emptied and reused. bagCount entries of a short and a byte
      // follow.
      if (GameScreen.m_bagItems == null)
      {
        GameScreen.m_bagItems = new Vector();
      }
      else
      {
        GameScreen.m_bagItems.removeAllElements();
      }
      for (int i = 0; i < bagCount; i++)
      {
        Metrics item = new Metrics();
        item.id = dis.readShort();
        item.count = dis.readByte();
        GameScreen.m_bagItems.addElement(item);
      }

      // The stage id, scene id and pending scene id follow the bag, in that order.
      game.gameScreen.m_curStageID = dis.readByte();
      GameScreen.m_curSceneID = dis.readByte();
      GameScreen.m_pendingSceneID = dis.readByte();
      // The reader for the restored chapter is built before the script position is read. The saved
      // values are therefore written over whatever the new reader leaves in those static fields.
      createEventReader(chapter);
      EventReader.scriptIndex = dis.readShort();
      EventReader.scriptStride = dis.readByte();
      EventReader.scriptAdvanced = dis.readBoolean();
      EventReader.scriptDone = dis.readBoolean();
      System.out.println(new StringBuffer("GameScene.s_currentScene.m_sSceneID=").append(GameScreen.mapView.mapId).toString());
      // Loads the saved map before reading the rest of the record, whose layout depends on
      // m_storySubState.
      game.gameScreen.handleMapLoad(GameScreen.mapView.mapId);
      // Sub-state 0 ends the record with one map id byte, and the marker is placed at the current
      // stage's spawn point from GameTables.spawnPoints. Any other sub-state is followed by NPC
      // and battle data.
      if (GameScreen.m_storySubState == 0)
      {
        game.gameScreen.m_mapID = dis.readByte();
        game.gameScreen.m_markerX = GameTables.spawnPoints[game.gameScreen.m_curStageID][0];
        game.gameScreen.m_markerY = GameTables.spawnPoints[game.gameScreen.m_curStageID][1];
        return true;
      }
      // As with recruitedFlags, the NPC tables have no stored counts. Their array lengths decide
      // how many values are read, so resizing them changes the layout.
      for (int j = 0; j < Npc.active.length; j++)
      {
        Npc.active[j] = dis.readBoolean();
      }

      for (int i = 0; i < Npc.npcSpawnTable.length; i++)
      {
        Npc.npcSpawnTable[i] = dis.readShort();
      }

      for (int j = 0; j < Npc.npcDirTable.length; j++)
      {
        Npc.npcDirTable[j] = dis.readByte();
      }

      // The battle flags are set before the turn, cursor and unit data are read.
      Character.battleStarted = true;
      game.battleScene.m_bCursorActive = true;
      game.battleScene.m_nTurnCount = dis.readInt();
      game.battleScene.m_iCursorX = dis.readInt();
      game.battleScene.m_iCursorY = dis.readInt();
      int unitCount = dis.readInt();
      // The vector is created when missing but is not emptied, so restored units are appended
      // after any units it already holds.
      if (game.battleScene.roles == null)
      {
        game.battleScene.roles = new Vector();
      }
      for (int n = 0; n < unitCount; n++)
      {
        byte tileX = dis.readByte();
        byte tileY = dis.readByte();
        int roleId = dis.readInt();
        byte direction = dis.readByte();
        byte team = dis.readByte();
        // Each unit starts with its tile position, role id, direction and team, followed by a
        // state int, in that order.
        Character role = new Character(tileX, tileY, roleId, direction, team);
        role.state = dis.readInt();
        // Characters of SIDE_B carry only hp and mp in the record. All others carry the full
        // block below.
        if (team != Character.SIDE_B)
        {
          role.type = dis.readByte();
          role.job = dis.readByte();
          role.headId = dis.readByte();
          role.spriteIndex = dis.readByte();
          role.spriteFile = dis.readByte();
          role.moveType = dis.readByte();
          role.species = dis.readByte();
          role.level = dis.readByte();
          role.hp = dis.readShort();
          role.mp = dis.readShort();
          role.exp = dis.readShort();
          role.maxHp = dis.readShort();
          role.maxMp = dis.readShort();
          role.attack = dis.readShort();
          role.defense = dis.readShort();
          role.magicAttack = dis.readShort();
          role.magicDefense = dis.readShort();
          role.hitRate = dis.readShort();
          role.dodgeRate = dis.readShort();
          role.moveRange = dis.readByte();
          // Five skill slots are always read, whatever the unit has. skillCount is stored after
          // them.
          role.skillIds = new byte[5];
          for (int j = 0; j < role.skillIds.length; j++)
          {
            role.skillIds[j] = dis.readByte();
          }
          role.skillCount = dis.readByte();

          // Sprites are shared per spriteIndex, and one is loaded only when its cache slot is
          // empty.
          if (SpriteCache.sprites[role.spriteIndex] == null)
          {
            // spriteFile values 11..15, 21..25 and 31..35 reuse the data of the file five lower.
            // For example, 13 gives (13 - 1) % 10 = 2, which is under 5, so /npcSpx/8.sprite is
            // used. Values 6..10, 16..20 and 26..30 give a remainder of 5..9 and keep their own
            // file. In both cases the .h file is named by spriteIndex.
            if (role.spriteFile > 5 && role.spriteFile < 36 && (role.spriteFile - 1) % 10 < 5)
            {
              SpriteCache.sprites[role.spriteIndex] = new Sprite(new StringBuffer("/npcSpx/").append(role.spriteFile - 5).append(".sprite").toString(),
                  new StringBuffer("/npcSpx/").append(role.spriteIndex).append(".h").toString());
            }
            else
            {
              SpriteCache.sprites[role.spriteIndex] = new Sprite(new StringBuffer("/npcSpx/").append(role.spriteFile).append(".sprite").toString(),
                  new StringBuffer("/npcSpx/").append(role.spriteIndex).append(".h").toString());
            }
          }
          // Each portrait loads once per head id, from /head/<id>.h at offset 0.
          if (headImages[role.headId] == null)
          {
            headImages[role.headId] = loadImage(new StringBuffer("/head/").append(role.headId).append(".h").toString(), 0L);
          }
        }
        else
        {
          role.hp = dis.readShort();
          role.mp = dis.readShort();
        }
        game.battleScene.roles.addElement(role);
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /* moves the row index with wrap-around and keeps the first visible row (scrollTop) in range */
  public static int moveCursor(int keyCode, int count, int visibleRows, int row)
  {
    // keyCode -4, -2 or 1 moves to the next row, and -3, -1 or 0 moves to the previous one. Any
    // other code returns row unchanged and leaves scrollTop alone.
    switch (keyCode)
    {
      case -4:
      case -2:
      case 1:
        // When count is 0 or less, row is returned as given and no modulo by zero is reached.
        if (count > 0)
        {
          // Advance with wrap. Landing on the last row scrolls to the end. With count 10 and
          // visibleRows 4, row 8 becomes 9 and scrollTop becomes 6, showing rows 6..9. With fewer
          // rows than fit, scrollTop stays 0.
          if ((row = (row + 1) % count) == count - 1)
          {
            scrollTop = (byte) (count - visibleRows);
            // When the list is shorter than the view, count - visibleRows is negative, so
            // scrollTop is forced to 0.
            if (count < visibleRows)
              scrollTop = 0;
            break;
          }
          // Wrapping from the last row to row 0 jumps the view back to the top.
          if (row == 0)
          {
            scrollTop = 0;
            break;
          }
          // Otherwise the view scrolls down by one only while there is room. scrollTop never
          // exceeds count - visibleRows.
          if (row > visibleRows - 2 && scrollTop < count - visibleRows)
            scrollTop++;
        }
        break;

      case -3:
      case -1:
      case 0:
        if (count > 0)
        {
          // Adding count before the modulo keeps the result non-negative. row 0 with count 10
          // becomes 9.
          if ((row = (row + count - 1) % count) == 0)
          {
            // Reaching row 0 while going back puts the view at the top.
            scrollTop = 0;
            break;
          }
          // Wrapping from row 0 to the last row scrolls to the end, the same way as in the forward
          // case.
          if (row == count - 1)
          {
            scrollTop = (byte) (count - visibleRows);
            if (count < visibleRows)
              scrollTop = 0;
            break;
          }
          // Moving back onto the top visible row scrolls up by one. With scrollTop 3, row 4
          // becomes 3, which equals scrollTop, so scrollTop becomes 2.
          if (row == scrollTop && scrollTop > 0)
            scrollTop--;
        }
        break;

      default:
        break;
    }
    // The new row is returned, and scrollTop has already been changed in place as a side effect.
    return row;
  }

  /**
   * The third menu row and its divider are shown only when menuState equals thirdRowState.
   */
  public final void drawMainMenu(int thirdRowState)
  {
    // A full-screen framed box forms the background behind the menu panel.
    drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
    drawTiles(9 * scale, 3 * scale, GameTables.screenWidth - 18 * scale, GameTables.screenHeight - 6 * scale, 8);
    /*绘制面板*/
    int[] dividers = new int[5];
    // A small title plate, placed left of centre by the width of uiImages[7].
    drawPanel((GameTables.screenWidth - 60 * scale) / 2 - uiImages[7].getWidth(), 8, 50, 16, 0, null);
    dividers[0] = 30;
    dividers[1] = 60;
    // drawPanel reads dividers until it meets an entry that is 0 or less. A 0 here therefore stops
    // it before the third divider, and entries 3 and 4 stay 0.
    dividers[2] = 90 * (menuState == thirdRowState ? 1 : 0);
    // drawPanel type 3 places uiImages[5] using offsetY, so offsetY is shifted for that call only
    // and restored right after.
    offsetY += 110;
    drawPanel(11 * scale, 30, 196, 273, 3, dividers);
    offsetY -= 110;
    /*绘制标题*/
    graphics.setClip((GameTables.screenWidth - uiImages[42].getWidth()) / 2, 14 * scale, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
    graphics.drawImage(uiImages[42], GameTables.screenWidth / 2, -77 * scale, 17);
    /*绘制选择框*/
    graphics.setClip(40 * scale + offsetX + game.frameCount / 3 % 2, (47 + activeRow * 31) * scale + offsetY, uiImages[14].getWidth(), uiImages[14].getHeight());
    graphics.drawImage(uiImages[14], 40 * scale + offsetX + game.frameCount / 3 % 2, (47 + activeRow * 31) * scale + offsetY, 0);
    // Per-row amounts by which uiImages[42] is lifted, bringing each row's label into that row's
    // clip.
    int[] labelOffsets = {104, 117, 195};
    // The loop stops before row 2 unless menuState equals thirdRowState.
    for (int row = 0; row < 3 && (row != 2 || menuState == thirdRowState); row++)
    {
      graphics.setClip(50 * scale + offsetX, (45 + row * 31) * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
      graphics.drawImage(uiImages[42], 25 * scale + offsetX, (45 + row * 31 - labelOffsets[row]) * scale + offsetY, 0);
      // Two arrows flank each row and wobble in opposite directions by the same amount.
      graphics.setClip(118 * scale + offsetX - game.frameCount / 3 % 2, (47 + row * 31) * scale + offsetY, uiImages[15].getWidth(), uiImages[15].getHeight());
      graphics.drawImage(uiImages[15], 118 * scale + offsetX - game.frameCount / 3 % 2, (47 + row * 31) * scale + offsetY, 0);
      graphics.setClip(GameTables.screenWidth - 75 * scale + offsetX + game.frameCount / 3 % 2, (47 + row * 31) * scale + offsetY, uiImages[16].getWidth(), uiImages[16].getHeight());
      graphics.drawImage(uiImages[16], GameTables.screenWidth - 75 * scale + offsetX + game.frameCount / 3 % 2, (47 + row * 31) * scale + offsetY, 0);
      // uiImages[17] holds 6 frames side by side. Each row picks a frame pair by shifting the image
      // left by whole frame widths.
      graphics.setClip(138 * scale + offsetX, (44 + row * 31) * scale + offsetY, uiImages[17].getWidth() / 6, uiImages[17].getHeight());
      // 0 for the active row, 1 for the others
      int dif = Math.abs(row - activeRow) * 10 / (10 * Math.abs(row - activeRow) - 1);
      // Row 0 shows frame 0 or 1 depending on soundEnabled. Rows 1 and 2 use frame pairs starting
      // at 2 and 4, and they add highlightFrame only when dif is 0, so only the highlighted row
      // can show the second frame of its pair.
      if (row == 0)
      {
        graphics.drawImage(uiImages[17], 138 * scale + offsetX - (soundEnabled ? 0 : 1) * uiImages[17].getWidth() / 6, 44 * scale + offsetY, 0);
      }
      else if (row == 1)
      {
        graphics.drawImage(uiImages[17], 138 * scale + offsetX - (highlightFrame * (1 - dif) + 2) * uiImages[17].getWidth() / 6, 75 * scale + offsetY, 0);
      }
      else
      {
        graphics.drawImage(uiImages[17], 138 * scale + offsetX - (highlightFrame * (1 - dif) + 4) * uiImages[17].getWidth() / 6, 106 * scale + offsetY, 0);
      }
    }
  }

  public final void drawChapterList()
  {
    // While menuState is 5, the list is drawn 30 units higher. The same shift is undone at the end
    // of the method.
    if (menuState == 5)
    {
      offsetY -= 30;
    }
    // rows is how many save rows are drawn. The divider lines open in phases of about 11 ticks
    // before any row appears.
    int rows = 3;
    // Ticks 0..2 show only the bottom line, 138 units below the panel top.
    if (animTick < 3)
    {
      rows = 0;
      int[] lines = {138 + offsetY};
      drawPanelLines(11 * scale + offsetX, 30 * scale, 196, lines);
    }
    else if (animTick < 14)
    {
      rows = 0;
      // The second line slides up 26 units every three ticks. Tick 3 gives 60 + 26 * 3 = 138 and
      // tick 11 gives 60. From tick 12, animTick / 12 == 0 is false, which holds the line at 60.
      int[] lines = {138 + offsetY, 60 + offsetY + 26 * (3 - (animTick - 2) / 3) * (animTick / 12 == 0 ? 1 : 0)};
      drawPanelLines(11 * scale + offsetX, 30 * scale, 196, lines);
    }
    else if (animTick < 25)
    {
      rows = 1;
      // The next line slides the same way, 17 units per step, from 134 at tick 14 to 83, and holds
      // from tick 23.
      int[] lines = {138 + offsetY, 83 + offsetY + 17 * (3 - (animTick - 13) / 3) * (animTick / 23 == 0 ? 1 : 0)};
      drawPanelLines(11 * scale + offsetX, 30 * scale, 196, lines);
    }
    else if (animTick < 36)
    {
      rows = 2;
      // The third line moves 8 units per step, from 133 at tick 25 to 109, and holds from tick 34.
      int[] lines = {138 + offsetY, 86 + offsetY, 109 + offsetY + 8 * (3 - (animTick - 24) / 3) * (animTick / 34 == 0 ? 1 : 0)};
      drawPanelLines(11 * scale + offsetX, 30 * scale, 196, lines);
    }
    else if (animTick >= 36)
    {
      rows = 3;
      // The final layout, once all three rows are open.
      int[] lines = {138 + offsetY, 86 + offsetY, 112 + offsetY};
      drawPanelLines(11 * scale + offsetX, 30 * scale, 196, lines);
    }
    if (rows > 0)
    {
      graphics.setClip(32 * scale + offsetX, (103 + 26 * selectedRow) * scale + offsetY, uiImages[42].getWidth(), uiImages[42].getHeight() / 19);
      // The highlight label is drawn from uiImages[42] lifted by 143 or 130 units, and
      // highlightFrame picks which.
      graphics.drawImage(uiImages[42], -8 * scale + offsetX, (103 - (130 + 13 * (1 - highlightFrame)) + 26 * selectedRow) * scale + offsetY, 0);
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      // The clip is opened to the whole screen for the arrow, which wobbles left by 0..2 pixels.
      graphics.drawImage(uiImages[14], (68 - game.frameCount / 3 % 3) * scale + offsetX, (107 + 26 * selectedRow) * scale + offsetY, 0);
      for (int row = 0; row < rows; row++)
      {
        // 0 for the selected row, 1 for the others
        int dif = Math.abs(row - selectedRow) * 10 / (10 * Math.abs(row - selectedRow) - 1);
        graphics.setClip((GameTables.screenWidth - uiImages[18].getWidth() / 2) / 2 + offsetX, (102 + 26 * row) * scale + offsetY,
            uiImages[18].getWidth() / 2, uiImages[18].getHeight());
        // uiImages[18] holds two halves. dif 1 shifts it left by half its width, so the other rows
        // show the right half and the selected row shows the left half.
        graphics.drawImage(uiImages[18], (GameTables.screenWidth - uiImages[18].getWidth() / 2) / 2 + offsetX - dif * uiImages[18].getWidth() / 2,
            (102 + 26 * row) * scale + offsetY, 0);
        // Slot numbers are shown 1-based.
        drawNumberLeftAligned(row + 1, 84 * scale + offsetX, (105 + 26 * row) * scale + offsetY, 0, uiImages[25], graphics);
        graphics.setClip(GameTables.screenWidth / 2 + 20 * scale + offsetX, (102 + 26 * row) * scale + offsetY, uiImages[56].getWidth(), 13 * scale);
        // Each slot's progress picks a 13-unit row of uiImages[56], with 21 shown as row 20, the
        // same as in drawBanner.
        graphics.drawImage(uiImages[56], GameTables.screenWidth / 2 + 20 * scale + offsetX,
            (102 + 26 * row) * scale + offsetY - (StartScreen.slotProgress[row] == 21 ? (byte) 20 : StartScreen.slotProgress[row]) * 13 * scale, 0);
      }
    }
    if (menuState == 5)
    {
      offsetY += 30;
    }
    // animTick stops at 41, so the final phase keeps drawing without the counter growing further.
    if (animTick <= 40)
    {
      animTick++;
    }
  }

  /**
   * Prepares a menu transition. newActiveRow and newSelectedRow become activeRow and
   * selectedRow, and backState is the state drawTransition returns to. mode picks the start tick.
   * A negative mode is stored directly as menuState; every other value sets state 99.
   */
  public final void changeState(byte backState, int mode, int newActiveRow, int newSelectedRow)
  {
    // All list and highlight state is reset before the mode is applied.
    scrollTop = 0;
    activeRow = newActiveRow;
    selectedRow = newSelectedRow;
    returnState = backState;
    animTick = 0;
    entering = true;
    // Mode 0 clears entering, so drawTransition plays ticks 0..7 and then switches back on the
    // call at tick 8.
    if (mode == 0)
    {
      entering = false;
    }
    else if (mode == 1)
    {
    }
    else if (mode == 2)
    {
      // Mode 2 starts at -13. drawTransition draws the shaded band for ticks -13..-8 and stops
      // when animTick reaches -7, which is six frames in all.
      animTick = -13;
    }
    else if (mode == 3)
    {
      // Mode 3 starts at tick 8. It skips the band, bar and strip phases and goes straight to the
      // fill.
      animTick = 8;
    }
    else if (mode < 0)
    {
      // A negative mode becomes the new state directly and skips the 99 marker.
      setMenuState((byte) mode);
      return;
    }
    // Mode 1, and any mode of 4 or more, keeps tick 0 and entering true, which gives the full
    // 16-tick run.
    setMenuState((byte) 99);
  }

  /**
   * Ticks 0..1 draw a shaded band, 2..3 a white bar, 4..5 and 6..7 the image strip at two clip
   * heights, 8..13 a growing fill and 14..15 a full shade. Returns true while running and false
   * once it has switched menuState back to returnState.
   */
  public final boolean drawTransition(int tick)
  {
    if (tick < 2)
    {
      // Ticks below 2, including the negative ticks from mode 2, draw the shaded band.
      drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, 0);
    }
    else if (tick < 4)
    {
      graphics.setColor(0xffffff);
      graphics.setClip(0, (GameTables.screenHeight - 32 * scale) / 2 + 3 * scale, GameTables.screenWidth, 32 * scale - 6 * scale);
      graphics.fillRect(0, (GameTables.screenHeight - 32 * scale) / 2 + 3 * scale, GameTables.screenWidth, 32 * scale - 6 * scale);
    }
    else if (tick < 6)
    {
      // Anchor 3 centres uiImages[40]. The clip shows 4/5 of the 32-unit band height.
      graphics.setClip(0, GameTables.screenHeight / 2 - 32 * scale * 2 / 5, uiImages[40].getWidth(), 32 * scale * 4 / 5);
      graphics.drawImage(uiImages[40], GameTables.screenWidth / 2, GameTables.screenHeight / 2 - 32 * scale * 2 / 5, 3);
    }
    else if (tick < 8)
    {
      // The clip narrows to a sixth of the band height, so the strip shrinks to a thin line.
      graphics.setClip(0, (GameTables.screenHeight - 32 * scale / 6) / 2, uiImages[40].getWidth(), 32 * scale / 6);
      graphics.drawImage(uiImages[40], GameTables.screenWidth / 2, (GameTables.screenHeight - 32 * scale / 6) / 2, 3);
    }
    else
    {
      if (entering)
      {
        if (tick >= 8 && tick < 14)
        {
          graphics.setColor(0x5B459A);
          graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
          // The fill grows outward from the middle in thirds. With screen height H, ticks 8..9
          // cover H/3..2H/3, ticks 10..11 start at H/6 with height 2H/3, and ticks 12..13 cover
          // the whole screen.
          graphics.fillRect(0, GameTables.screenHeight / 6 * (2 - (tick - 8) / 2), GameTables.screenWidth, GameTables.screenHeight / 3 * (1 + (tick - 8) / 2));
        }
        else if (tick >= 14 && tick < 16)
        {
          drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
        }
      }
      else
      {
        // This is the early exit for a run without entering. The switch happens at once, and
        // selectedRow is cleared as well.
        animTick = 0;
        entering = true;
        selectedRow = 0;
        setMenuState(returnState);
        return false;
      }
    }
    // The end test reads animTick, not tick. Runs therefore end at the listed ticks only when
    // callers pass animTick as tick.
    animTick++;
    // 16 ends a full run and -7 ends a run started at -13 by changeState type 2.
    if (animTick != 16 && animTick != -7)
    {
      return true;
    }
    // Normal end: the state is restored and the counter reset, but selectedRow is kept.
    animTick = 0;
    entering = true;
    setMenuState(returnState);
    return false;
  }

  public final void drawBannerOpen(int x, int y, int w, int h)
  {
    // Ticks 0 and 1 draw nothing. After that, a thin bar, a taller band and a white fill open the
    // box, and tick 9 draws the final framed box.
    graphics.setColor(0x402552);
    if (animTick >= 2)
    {
      if (animTick < 3)
      {
        // A bar one sixth of h tall, centred on the screen rather than on y. With h 32 it is 5
        // pixels tall.
        graphics.setClip(x, (GameTables.screenHeight - h / 6) / 2, w, h / 6);
        graphics.fillRect(x, (GameTables.screenHeight - h / 6) / 2, w, h / 6);
      }
      else if (animTick < 6)
      {
        // A band 4/5 of h tall, centred on the screen. With h 32 it is 25 pixels tall.
        graphics.setClip(x, GameTables.screenHeight / 2 - h * 2 / 5, w, h * 4 / 5);
        graphics.fillRect(x, GameTables.screenHeight / 2 - h * 2 / 5, w, h * 4 / 5);
      }
      else if (animTick < 9)
      {
        graphics.setColor(0xffffff);
        // A white fill inset 3 units at the top and bottom of the box.
        graphics.setClip(x, y + 3 * scale, w, h - 6 * scale);
        graphics.fillRect(x, y + 3 * scale, w, h - 6 * scale);
      }
      else
      {
        drawShadow(x, y, w, h, -1);
        // Clearing entering makes drawBanner and drawMessage draw their content from the next call
        // onward. animTick is reset to 0 here, and the increment below leaves it at 1.
        entering = false;
        animTick = 0;
      }
    }
    animTick++;
  }

  /**
   * A negative type draws uiImages[40] centred instead of a fill and uses the corner image
   * uiImages[11]. Types 0 and above fill the box and use corner image uiImages[11 + type].
   */
  public final void drawShadow(int x, int y, int w, int h, int type)
  {
    graphics.setClip(x, y, w, h);
    if (type < 0)
    {
      // The image branch uses corner image 11, the same as type 0.
      type = 0;
      // Anchor 3 centres uiImages[40] horizontally on the screen and vertically on the box.
      graphics.drawImage(uiImages[40], GameTables.screenWidth / 2, y + h / 2, 3);
    }
    else
    {
      graphics.setClip(x, y, w, h);
      graphics.setColor(0x5B459A);
      graphics.fillRect(x, y, w, h);
      if (h == GameTables.screenWidth)
        drawTiles(9 * scale, 3 * scale, GameTables.screenWidth - 18 * scale, GameTables.screenHeight - 6 * scale, 8);
    }
    // Three nested outlines: a dark outer edge, a light line one step in, and a dark line two
    // steps in. The y insets scale with scale, while the x insets are single pixels.
    graphics.setColor(0x5A3106);
    graphics.drawRect(x, y, w, h);
    /*亮*/
    graphics.setColor(0xF8B849);
    graphics.drawRect(x + 1, y + 1 * scale, w - 2 * scale - 1, h - 2 * scale - 1);
    /*暗*/
    graphics.setColor(0x5C2E00);
    graphics.drawRect(x + 2, y + 2 * scale, w - 4 * scale - 1, h - 4 * scale - 1);
    /*绘制图片*/
    graphics.setClip(x, y, uiImages[11 + type].getWidth() / 2, uiImages[11 + type].getHeight() / 2);
    graphics.drawImage(uiImages[11 + type], x, y, 0);
    graphics.setClip(x, y + h - uiImages[11 + type].getHeight() / 2, uiImages[11 + type].getWidth() / 2, uiImages[11 + type].getHeight() / 2);
    graphics.drawImage(uiImages[11 + type], x, y + h - uiImages[11 + type].getHeight(), 0);
    graphics.setClip(x + w - uiImages[11 + type].getWidth() / 2, y, uiImages[11 + type].getWidth() / 2, uiImages[11 + type].getHeight() / 2);
    graphics.drawImage(uiImages[11 + type], x + w - uiImages[11 + type].getWidth(), y, 0);
    graphics.setClip(x + w - uiImages[11 + type].getWidth() / 2, y + h - uiImages[11 + type].getHeight() / 2, uiImages[11 + type].getWidth() / 2, uiImages[11 + type].getHeight() / 2);
    graphics.drawImage(uiImages[11 + type], x + w - uiImages[11 + type].getWidth(), y + h - uiImages[11 + type].getHeight(), 0);
  }

  public final void drawBanner(int type, int value, int count)
  {
    // While entering is true, only the opening animation is drawn. The content appears once
    // drawBannerOpen has cleared entering.
    if (entering)
    {
      drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
      return;
    }
    drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
    // Type 14 shows the stage name from row m_curStageID of textImages[19], then count copies of
    // textImages[14] scrolling left.
    if (type == 14)
    {
      graphics.setClip(26 * scale + offsetX, (GameTables.screenHeight - 13 * scale) / 2, textImages[19].getWidth(), 13 * scale);
      graphics.drawImage(textImages[19], 26 * scale + offsetX, (GameTables.screenHeight - 13 * scale) / 2 - game.gameScreen.m_curStageID * 13 * scale, 0);
      for (int n = 0; n < count; n++)
      {
        graphics.setClip(83 * scale + offsetX, (GameTables.screenHeight - 11 * scale) / 2, GameTables.screenWidth - 106 * scale + offsetX, 11 * scale);
        // The copies sit one image width apart and move left by animTick, which grows by 2 each
        // frame.
        graphics.drawImage(textImages[type], GameTables.screenWidth - 23 * scale - animTick + n * textImages[type].getWidth(), (GameTables.screenHeight - 11 * scale) / 2 - game.gameScreen.m_curStageID * 11 * scale, 0);
      }
      // The wrap length is the total width of all copies plus the visible window, so the text
      // scrolls fully past before it restarts.
      animTick = (animTick + 2) % (textImages[type].getWidth() * count + GameTables.screenWidth - 106 * scale + offsetX);
      return;
    }
    graphics.setClip(12 * scale + offsetX, (GameTables.screenHeight - 13 * scale) / 2, uiImages[56].getWidth(), 13 * scale);
    // Other types show the progress label on the left: row progress of uiImages[56], with 21 shown
    // as row 20.
    graphics.drawImage(uiImages[56], 12 * scale + offsetX, (GameTables.screenHeight - 13 * scale) / 2 - (progress == 21 ? (byte) 20 : progress) * 13 * scale, 0);
    if (type == 57)
    {
      // Type 57 builds a scrolling sentence from pieces: uiImages[57], a row of uiImages[58]
      // picked by stageRules[progress][1], uiImages[57] again one row lower, and a row of
      // uiImages[62] picked by stageRules[progress][2].
      graphics.setClip(83 * scale + offsetX, (GameTables.screenHeight - 13 * scale) / 2, GameTables.screenWidth - 106 * scale + offsetX, 13 * scale);
      graphics.drawImage(uiImages[type], GameTables.screenWidth - 23 * scale - animTick, (GameTables.screenHeight - 13 * scale) / 2, 0);
      graphics.setClip(83 * scale + offsetX, (GameTables.screenHeight - 11 * scale) / 2, GameTables.screenWidth - 106 * scale + offsetX, 11 * scale);
      graphics.drawImage(uiImages[58], GameTables.screenWidth - 13 * scale + uiImages[type].getWidth() - animTick,
          (GameTables.screenHeight - 11 * scale) / 2 - GameTables.stageRules[progress][1] * 11 * scale, 0);
      graphics.setClip(83 * scale + offsetX, (GameTables.screenHeight - 13 * scale) / 2, GameTables.screenWidth - 106 * scale + offsetX, 13 * scale);
      graphics.drawImage(uiImages[type], GameTables.screenWidth - 3 * scale + uiImages[type].getWidth() + uiImages[58].getWidth() - animTick,
          (GameTables.screenHeight - 13 * scale) / 2 - 13 * scale, 0);
      graphics.setClip(83 * scale + offsetX, (GameTables.screenHeight - 11 * scale) / 2, GameTables.screenWidth - 106 * scale + offsetX, 11 * scale);
      graphics.drawImage(uiImages[62], GameTables.screenWidth + 7 * scale + 2 * uiImages[type].getWidth() + uiImages[58].getWidth() - animTick,
          (GameTables.screenHeight - 11 * scale) / 2 - GameTables.stageRules[progress][2] * 11 * scale, 0);
      // When stageRules[progress][0] is below 100, the sentence gains another uiImages[62] row
      // followed by that number.
      if (GameTables.stageRules[progress][0] < 100)
      {
        graphics.setClip(83 * scale + offsetX, (GameTables.screenHeight - 11 * scale) / 2, GameTables.screenWidth - 106 * scale + offsetX, 11 * scale);
        graphics.drawImage(uiImages[62], GameTables.screenWidth + 7 * scale + 2 * uiImages[type].getWidth() + 2 * uiImages[58].getWidth() - animTick,
            (GameTables.screenHeight - 11 * scale) / 2 - 22 * scale, 0);
        // drawNumberLeftAligned sets its own clip, so the number is drawn only while its x lies
        // inside the ticker window. Otherwise it would appear outside the window.
        if (GameTables.screenWidth + 7 * scale + 2 * uiImages[type].getWidth() + 3 * uiImages[58].getWidth() - animTick - 30 >= 83 * scale + offsetX
            && GameTables.screenWidth + 7 * scale + 2 * uiImages[type].getWidth() + 3 * uiImages[58].getWidth() - animTick - 30 <= GameTables.screenWidth - 23 * scale + offsetX)
        {
          drawNumberLeftAligned(GameTables.stageRules[progress][0],
              GameTables.screenWidth + 7 * scale + 2 * uiImages[type].getWidth() + 3 * uiImages[58].getWidth() - animTick - 30,
              (GameTables.screenHeight - 8 * scale) / 2, 0, uiImages[25], graphics);
        }
      }
      // The wrap length for the sentence, measured from the widths of its pieces.
      animTick = (animTick + 2) % (GameTables.screenWidth - 23 * scale + 2 * uiImages[type].getWidth() + 3 * uiImages[58].getWidth() - 30);
      return;
    }
    if (type == 59)
    {
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      // Type 59 shows uiImages[59] with a one- or two-digit number centred over it.
      graphics.drawImage(uiImages[59], GameTables.screenWidth / 2 + 10 * scale, GameTables.screenHeight / 2, 3);
      int half = 0;
      // uiImages[60] holds 10 digit frames. With two digits, the tens digit is drawn half a frame
      // left of centre and the units half a frame right. A single digit is drawn from the centre
      // line with half = 0.
      if (value >= 10)
      {
        half = uiImages[60].getWidth() / 20;
        graphics.setClip(GameTables.screenWidth / 2 - half, (GameTables.screenHeight - uiImages[60].getHeight()) / 2, uiImages[60].getWidth() / 10, uiImages[60].getHeight());
        // In this strip, frame k shows digit k, so value / 10 selects the tens frame directly.
        // Anchor 6 is LEFT | VCENTER.
        graphics.drawImage(uiImages[60], GameTables.screenWidth / 2 - half - value / 10 * uiImages[60].getWidth() / 10, GameTables.screenHeight / 2, 6);
        value %= 10;
      }
      if (value < 10)
      {
        // For a value of 7, half is 0 and frame 7 is drawn starting at the centre line.
        graphics.setClip(GameTables.screenWidth / 2 + half, (GameTables.screenHeight - uiImages[60].getHeight()) / 2, uiImages[60].getWidth() / 10, uiImages[60].getHeight());
        graphics.drawImage(uiImages[60], GameTables.screenWidth / 2 + half - value * uiImages[60].getWidth() / 10, GameTables.screenHeight / 2, 6);
        return;
      }
    }
    else
    {
      // Type 70 is a single centred image.
      if (type == 70)
      {
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(uiImages[type], GameTables.screenWidth / 2, GameTables.screenHeight / 2, 3);
        return;
      }
      // The remaining types scroll a string whose text depends on menuState being 40 or 42. Other
      // states draw nothing more.
      graphics.setClip(83 * scale + offsetX, 0, GameTables.screenWidth - 106 * scale + offsetX, GameTables.screenHeight);
      graphics.setColor(0xF5FDF1);
      graphics.setFont(GameTables.smallFont);
      if (menuState == 40)
      {
        graphics.drawString("\u904a\u6232\u52dd\u5229", GameTables.screenWidth - 23 * scale - animTick, (GameTables.screenHeight - GameTables.cjkCharWidth) / 2, 0);
        // The string wraps after it has moved the visible width plus 10 pixels.
        animTick = (animTick + 2) % (GameTables.screenWidth - 23 * scale + 10);
        return;
      }
      if (menuState == 42)
      {
        graphics.drawString("\u904a\u6232\u5931\u6557", GameTables.screenWidth - 23 * scale - animTick, (GameTables.screenHeight - GameTables.cjkCharWidth) / 2, 0);
        animTick = (animTick + 2) % (GameTables.screenWidth - 23 * scale + 10);
      }
    }
  }

  public final void drawMessage(String text)
  {
    // Uses the same opening as drawBanner. Then the text is drawn in white, anchored TOP | HCENTER
    // and raised by half a character width plus 2 pixels so it sits in the middle of the band.
    if (entering)
    {
      drawBannerOpen(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale);
      return;
    }
    drawShadow(0, (GameTables.screenHeight - 32 * scale) / 2, GameTables.screenWidth, 32 * scale, -1);
    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
    graphics.setColor(0xffffff);
    graphics.setFont(GameTables.smallFont);
    graphics.drawString(text, GameTables.screenWidth / 2, GameTables.screenHeight / 2 - GameTables.cjkCharWidth / 2 - 2, 17);
  }

  /*详细弹窗*/
  public final void drawUnitPopup(Character role)
  {
    // Every position is written as (1 - team) * A + team * B, so team 0 takes A and team 1 takes
    // B, and the layout assumes team is 0 or 1. A null role draws nothing.
    if (role != null)
    {
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      graphics.setColor(0xC68642);
      // A background plate 190 by 55 units. For team 0 it sits bottom-left (x 0, y screenHeight -
      // 56 units); for team 1 it sits top-right (x screenWidth - 190 units, y one unit).
      graphics.fillRect(role.team * (GameTables.screenWidth - 190 * scale), (1 - role.team) * (GameTables.screenHeight - 56 * scale) + role.team * scale, 190 * scale, 55 * scale);
      graphics.setColor(0x522010);
      // A dark line along the top edge of the plate and a black line along its bottom edge.
      graphics.drawLine(role.team * (GameTables.screenWidth - 190 * scale), (1 - role.team) * (GameTables.screenHeight - 56 * scale) + role.team * scale,
          (1 - role.team) * 190 * scale + role.team * GameTables.screenWidth, (1 - role.team) * (GameTables.screenHeight - 56 * scale) + role.team * scale);
      graphics.setColor(0x000000);
      graphics.drawLine(role.team * (GameTables.screenWidth - 190 * scale), (1 - role.team) * (GameTables.screenHeight - 1 * scale) + role.team * 56 * scale,
          (1 - role.team) * 190 * scale + role.team * GameTables.screenWidth, (1 - role.team) * (GameTables.screenHeight - 1 * scale) + role.team * 56 * scale);
      drawPanel((1 - role.team) * 73 + role.team * (GameTables.screenWidth - 173 * scale), (1 - role.team) * (GameTables.screenHeight - 43) + role.team * 15 * scale,
          70 * scale, 16 * scale, 0, null);
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      if (role.team == Character.SIDE_A)
      {
        // Transform 2 is javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, so the side art is
        // flipped for SIDE_A. The portrait then sits bottom-left, in a frame 6 units larger than
        // uiImages[19].
        graphics.drawRegion(uiImages[54], 0, 0, uiImages[54].getWidth(), uiImages[54].getHeight(), 2, 190 * scale, GameTables.screenHeight - 60 * scale, 0);
        drawShadow(1 * scale, GameTables.screenHeight - 52 * scale, uiImages[19].getWidth() + 6 * scale, uiImages[19].getHeight() + 6 * scale, 1);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(headImages[role.headId], 4 * scale, GameTables.screenHeight - 49 * scale, 0);
      }
      else
      {
        // Other teams get the art unflipped at the top, with the portrait at the top-right.
        graphics.drawImage(uiImages[54], GameTables.screenWidth - 190 * scale - uiImages[54].getWidth(), -3 * scale, 0);
        drawShadow(GameTables.screenWidth - uiImages[19].getWidth() - 7 * scale, 4 * scale, uiImages[19].getWidth() + 6 * scale,
            uiImages[19].getHeight() + 6 * scale, 1);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(headImages[role.headId], GameTables.screenWidth - headImages[role.headId].getWidth() - 4 * scale, 7 * scale, 0);
      }

      graphics.setClip(0, (1 - role.team) * (GameTables.screenHeight - 54 * scale) + role.team * 5, GameTables.screenWidth, 13 * scale);
      // The name comes from uiImages[51] for team 0, or from uiImages[44 + type / 18] for team 1,
      // with 18 rows of 13 units per strip. For example, type 20 gives uiImages[45], row 2.
      graphics.drawImage(uiImages[(1 - role.team) * 51 + role.team * (44 + role.type / 18)],
          ((1 - role.team) * 81 + role.team * (GameTables.screenWidth - 164 * scale)) * scale + offsetX,
          (1 - role.team) * (GameTables.screenHeight - 54 * scale) + role.team * 5 - role.type % 18 * 13 * scale, 0);
      graphics.setClip(((1 - role.team) * 142 + role.team * (GameTables.screenWidth - 100 * scale)) * scale + offsetX,
          (1 - role.team) * (GameTables.screenHeight - 53 * scale) + role.team * 4, uiImages[35].getWidth() / 5, uiImages[35].getHeight());
      // uiImages[35] holds 5 species frames side by side.
      graphics.drawImage(uiImages[35],
          ((1 - role.team) * 142 + role.team * (GameTables.screenWidth - 100 * scale)) * scale + offsetX - uiImages[35].getWidth() * role.species / 5,
          (1 - role.team) * (GameTables.screenHeight - 53 * scale) + role.team * 4, 0);
      graphics.setClip(0, (1 - role.team) * (GameTables.screenHeight - 37 * scale) + role.team * 21, GameTables.screenWidth, uiImages[49].getHeight() / 4);
      // uiImages[49] holds four job rows, each a quarter of its height, and the job picks one.
      graphics.drawImage(uiImages[49], (1 - role.team) * 90 * scale + role.team * (GameTables.screenWidth - 155 * scale) + offsetX,
          (1 - role.team) * (GameTables.screenHeight - 37 * scale) + role.team * 21 - uiImages[49].getHeight() * role.job / 4, 0);
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      // The level label uiImages[29], with the level number beside it.
      graphics.drawImage(uiImages[29], GameTables.screenWidth - 110 * scale * (1 - role.team) - 115 * scale * role.team,
          (GameTables.screenHeight - 29 * scale) * (1 - role.team) + 28 * scale * role.team, 0);
      drawNumberLeftAligned(role.level, GameTables.screenWidth - 96 * scale * (1 - role.team) - 105 * scale * role.team,
          (GameTables.screenHeight - 31 * scale) * (1 - role.team) + 27 * scale * role.team, 0, uiImages[25], graphics);

      // Two bars: bar 0 uses the upper half of uiImages[28], and bar 1 sits 8 units lower.
      // uiImages[52] is placed next to each bar as a separator.
      for (int bar = 0; bar < 2; bar++)
      {
        graphics.setClip(GameTables.screenWidth - 160 * scale * (1 - role.team) - 171 * scale * role.team,
            (GameTables.screenHeight - 19 * scale) * (1 - role.team) + 38 * scale * role.team + bar * 8 * scale, uiImages[28].getWidth(),
            uiImages[28].getHeight() / 2);
        graphics.drawImage(uiImages[28], GameTables.screenWidth - 160 * scale * (1 - role.team) - 171 * scale * role.team,
            (GameTables.screenHeight - 19 * scale) * (1 - role.team) + 38 * scale * role.team + bar * scale, 0);
        graphics.setClip(GameTables.screenWidth - 113 * (1 - role.team) - 117 * role.team,
            (GameTables.screenHeight - 19 * scale) * (1 - role.team) + 38 * scale * role.team + bar * (uiImages[28].getHeight() / 2 + scale),
            uiImages[52].getWidth(), uiImages[52].getHeight());
        graphics.drawImage(uiImages[52], GameTables.screenWidth - 113 * (1 - role.team) - 117 * role.team,
            (GameTables.screenHeight - 19 * scale) * (1 - role.team) + 38 * scale * role.team + bar * (uiImages[28].getHeight() / 2 + scale), 0);
      }
      // Current values are right-aligned up to the separator and maximum values are left-aligned
      // after it, with hp on the first line and mp on the second.
      drawNumberRightAligned(role.hp, GameTables.screenWidth - 115 * (1 - role.team) - role.team * 119,
          (GameTables.screenHeight - 19 * scale) * (1 - role.team) + 38 * scale * role.team, 0, uiImages[25], graphics);
      drawNumberLeftAligned(role.maxHp, GameTables.screenWidth - 104 * (1 - role.team) - role.team * 108,
          (GameTables.screenHeight - 19 * scale) * (1 - role.team) + 38 * scale * role.team, 0, uiImages[25], graphics);
      drawNumberRightAligned(role.mp, GameTables.screenWidth - 115 * (1 - role.team) - role.team * 119,
          (GameTables.screenHeight - 10 * scale) * (1 - role.team) + 46 * scale * role.team, 0, uiImages[25], graphics);
      drawNumberLeftAligned(role.maxMp, GameTables.screenWidth - 104 * (1 - role.team) - role.team * 108,
          (GameTables.screenHeight - 10 * scale) * (1 - role.team) + 46 * scale * role.team, 0, uiImages[25], graphics);
      if (role.team == Character.SIDE_A)
      {
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.drawImage(uiImages[48], 163 * scale, GameTables.screenHeight - 38, 0);
        /*进度条*/
        int expBarHeight;
        // For exp under 100, the bar is 30 * exp / 100 pixels tall, clipped upward from 18 units
        // above the screen bottom. exp 50 gives 15.
        if (role.exp < 100)
        {
          expBarHeight = 30 * role.exp / 100;
        }
        else
        {
          expBarHeight = 30 * (100 - role.exp) / 100;
        }
        graphics.setClip(174 * scale, GameTables.screenHeight - 18 * scale - expBarHeight, uiImages[47].getWidth(), expBarHeight);
        graphics.drawImage(uiImages[47], 174 * scale, GameTables.screenHeight - 33 * scale, 0);
      }
      return;
    }
  }

  /**
   * Tiles the area with the loop bounds rounded up by one, so partly covered tiles at the right
   * and bottom are still drawn and then cut by the clip. For example, w 100 with 32-pixel tiles
   * gives 4 columns. Types 6..7 use the background tiles and type 10 uses uiImages[10]; other types
   * draw nothing.
   */
  public static void drawTiles(int x, int y, int w, int h, int type)
  {
    if (type >= 6 && type <= 7)
    {
      graphics.setClip(x, y, w, h);
      // The background tiles come from the start screen, so game.startScreen must be loaded for
      // types 6 and 7.
      for (int row = 0; row < h / game.startScreen.startImages[type].getHeight() + 1; row++)
      {
        for (int col = 0; col < w / game.startScreen.startImages[type].getWidth() + 1; col++)
        {
          graphics.drawImage(game.startScreen.startImages[type], x + col * game.startScreen.startImages[type].getWidth(), y + row * game.startScreen.startImages[type].getHeight(), 0);
        }
      }
    }
    if (type == 10)
    {
      graphics.setClip(x, y, w, h);
      for (int row = 0; row < h / uiImages[type].getHeight() + 1; row++)
      {
        for (int col = 0; col < w / uiImages[type].getWidth() + 1; col++)
        {
          graphics.drawImage(uiImages[type], x + col * uiImages[type].getWidth(), y + row * uiImages[type].getHeight(), 0);
        }
      }
      return;
    }
  }

  /**
   * Types 0..2 draw a small plate with end caps from uiImages[6 + type]. Type 3 draws a framed
   * panel from the three-part strip uiImages[9]. Other types draw nothing. lines holds divider
   * offsets from y and is read up to its first entry that is 0 or below; null means no dividers.
   */
  public static void drawPanel(int x, int y, int w, int h, int type, int[] lines)
  {
    if (type != 0 && type != 1 && type != 2)
    {
      if (type == 3)
      {
        // uiImages[9] holds three pieces side by side, with the edge strip in its upper half.
        int halfHeight = uiImages[9].getHeight() / 2;
        int pieceWidth = uiImages[9].getWidth() / 3;
        // pieces + 1 steps are drawn so that any remainder is covered. For example, w 196 with
        // 30-pixel pieces gives 6 whole pieces and 7 steps.
        int pieces = w / pieceWidth;
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(0xC68642);
        // A body fill, then a darker 25-unit header band, and a dark outline around both.
        graphics.fillRect(x + 4 * scale, y + halfHeight, w + 14 * scale, h);
        graphics.setColor(0xAD7131);
        graphics.fillRect(x + 4 * scale, y + halfHeight, w + 14 * scale, 25 * scale);
        graphics.setColor(0x522010);
        graphics.drawRect(x + 4 * scale, y + halfHeight - 1 * scale, w + 14 * scale, h + 2 * scale);
        graphics.setClip(x, y, w, h);
        graphics.drawImage(uiImages[5], GameTables.screenWidth / 2, y + halfHeight + 27 * scale + offsetY, 17);
        for (int n = 0; n <= pieces; n++)
        {
          // The clip sits one piece width to the right of the draw position, so only the middle
          // third of uiImages[9] shows. The caps below use the same trick for the left third,
          // clipped at the draw position, and the right third, drawn two pieces before the clip.
          graphics.setClip(x + pieceWidth * (n + 1), y, pieceWidth, uiImages[9].getHeight() / 2);
          graphics.drawImage(uiImages[9], x + pieceWidth * n, y, 0);
          if (lines != null)
          {
            for (int k = 0; k < lines.length && lines[k] > 0; k++)
            {
              graphics.setClip(x + pieceWidth * (n + 1), y + lines[k], pieceWidth, uiImages[9].getHeight() / 2);
              graphics.drawImage(uiImages[9], x + pieceWidth * n, y + lines[k], 0);
            }
          }
          // The bottom edge shows a 5-unit slice taken 11 units down the image. The image is drawn
          // 13 units above the bottom, while the clip starts 2 units above it.
          graphics.setClip(x + pieceWidth * (n + 1), y + halfHeight + h - 2 * scale, pieceWidth, 5 * scale);
          graphics.drawImage(uiImages[9], x + pieceWidth * n, y + halfHeight + h - 13 * scale, 0);
        }
        // The left cap comes from the first third, clipped at the draw position.
        graphics.setClip(x, y, pieceWidth, uiImages[9].getHeight() / 2);
        graphics.drawImage(uiImages[9], x, y, 0);
        // For the right cap, the image is drawn two pieces before the clip, so its last third
        // shows.
        graphics.setClip(x + pieceWidth + w, y, pieceWidth, uiImages[9].getHeight() / 2);
        graphics.drawImage(uiImages[9], x + w - pieceWidth, y, 0);
        if (lines != null)
        {
          for (int k = 0; k < lines.length && lines[k] > 0; k++)
          {
            graphics.setClip(x, y + lines[k], pieceWidth, uiImages[9].getHeight() / 2);
            graphics.drawImage(uiImages[9], x, y + lines[k], 0);
            graphics.setClip(x + pieceWidth + w, y + lines[k], pieceWidth, uiImages[9].getHeight() / 2);
            graphics.drawImage(uiImages[9], x + w - pieceWidth, y + lines[k], 0);
          }
        }
        // Bottom corners use the lower half of uiImages[9]: the image is drawn half its height
        // above the clip.
        graphics.setClip(x, y + halfHeight + h - 4 * scale, uiImages[9].getWidth() / 2, uiImages[9].getHeight() / 2);
        graphics.drawImage(uiImages[9], x, y + halfHeight + h - 4 * scale - uiImages[9].getHeight() / 2, 0);
        graphics.setClip(x + w + pieceWidth - 4 * scale, y + halfHeight + h - 4 * scale, uiImages[9].getWidth() / 2,
            uiImages[9].getHeight() / 2);
        graphics.drawImage(uiImages[9], x + w + pieceWidth - uiImages[9].getWidth() / 2 - 4 * scale,
            y + halfHeight + h - 4 * scale - uiImages[9].getHeight() / 2, 0);
        graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
        graphics.setColor(0x522010);
        // Lines along the bottom edge: dark lines one unit above and two units below it, and a
        // lighter line two units above it.
        graphics.drawLine(x + 15 * scale, y + halfHeight + h - 1 * scale, x + w + pieceWidth - 4 * scale, y + halfHeight + h - 1 * scale);
        graphics.drawLine(x + 15 * scale, y + halfHeight + h + 2 * scale, x + w + pieceWidth - 4 * scale, y + halfHeight + h + 2 * scale);
        graphics.setColor(0x8C5500);
        graphics.drawLine(x + 4 * scale, y + halfHeight + h - 2 * scale, x + w + pieceWidth - 4 * scale, y + halfHeight + h - 2 * scale);
        return;
      }
      return;
    }
    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
    graphics.setColor(0xC68642);
    // Plate types 0..2: the body starts after the left cap, is w wide and is lowered 4 units.
    graphics.fillRect(x + uiImages[6 + type].getWidth(), y + 4 * scale, w, h);
    graphics.setColor(0x522010);
    graphics.drawLine(x + uiImages[6 + type].getWidth(), y + 4 * scale, x + uiImages[6 + type].getWidth() + w, y + 4 * scale);
    graphics.setColor(0);
    graphics.drawLine(x + uiImages[6 + type].getWidth(), y + 4 * scale + h, x + uiImages[6 + type].getWidth() + w, h + y + 4 * scale);
    // The left cap is the upper half of uiImages[6 + type]. The right cap is drawn half a height
    // higher, so its lower half fills the clip.
    graphics.setClip(x, y, uiImages[6 + type].getWidth(), uiImages[6 + type].getHeight() / 2);
    graphics.drawImage(uiImages[6 + type], x, y, 0);
    graphics.setClip(x + w + uiImages[6 + type].getWidth(), y, uiImages[6 + type].getWidth(), uiImages[6 + type].getHeight() / 2);
    graphics.drawImage(uiImages[6 + type], x + w + uiImages[6 + type].getWidth(), y - uiImages[6 + type].getHeight() / 2, 0);
  }

  public static void drawPanelLines(int x, int y, int w, int[] lines)
  {
    // Draws only the dividers of a type 3 panel, with the same clip offsets, and leaves the body
    // and frame alone. drawChapterList calls it each frame with moving line positions.
    int pieceWidth = uiImages[9].getWidth() / 3;
    int pieces = w / pieceWidth;
    for (int n = 0; n <= pieces; n++)
    {
      if (lines != null)
      {
        for (int k = 0; k < lines.length && lines[k] > 0; k++)
        {
          graphics.setClip(x + pieceWidth * (n + 1), y + lines[k], pieceWidth, uiImages[9].getHeight() / 2);
          graphics.drawImage(uiImages[9], x + pieceWidth * n, y + lines[k], 0);
        }
      }
    }
    if (lines != null)
    {
      for (int k = 0; k < lines.length && lines[k] > 0; k++)
      {
        graphics.setClip(x, y + lines[k], pieceWidth, uiImages[9].getHeight() / 2);
        graphics.drawImage(uiImages[9], x, y + lines[k], 0);
        graphics.setClip(x + pieceWidth + w, y + lines[k], pieceWidth, uiImages[9].getHeight() / 2);
        graphics.drawImage(uiImages[9], x + w - pieceWidth, y + lines[k], 0);
      }
    }
  }

  public final void drawRoleInfo(Character role)
  {
    // The character sheet page: a framed background tiled with uiImages[10], a name plate with
    // species icon, arrows and type name, then the portrait, job, level, element, exp, and hp and
    // mp.
    drawShadow(0, 0, GameTables.screenWidth, GameTables.screenHeight, 0);
    drawTiles(9 * scale, 3 * scale, GameTables.screenWidth - 18 * scale, GameTables.screenHeight - 6 * scale, 10);
    drawPanel(11 * scale, 6 * scale, GameTables.screenWidth - 44 * scale, 19 * scale, 1, null);
    graphics.setClip(24 * scale, 15 * scale, uiImages[35].getWidth() / 5, uiImages[35].getHeight());
    graphics.drawImage(uiImages[35], 24 * scale - uiImages[35].getWidth() * role.species / 5, 15 * scale, 0);
    // The arrows wobble outward by 0..2 pixels, in opposite directions.
    graphics.setClip((GameTables.screenWidth - 74 * scale) / 2 - game.frameCount / 3 % 3, 16 * scale + offsetY, uiImages[15].getWidth(), uiImages[15].getHeight());
    graphics.drawImage(uiImages[15], (GameTables.screenWidth - 74 * scale) / 2 - game.frameCount / 3 % 3, 16 * scale + offsetY, 0);
    graphics.setClip((GameTables.screenWidth + 52 * scale) / 2 + game.frameCount / 3 % 3, 16 * scale + offsetY, uiImages[15].getWidth(), uiImages[15].getHeight());
    graphics.drawImage(uiImages[16], (GameTables.screenWidth + 52 * scale) / 2 + game.frameCount / 3 % 3, 16 * scale + offsetY, 0);
    graphics.setClip((GameTables.screenWidth - uiImages[51].getWidth()) / 2, 14 * scale + offsetY, uiImages[51].getWidth(), uiImages[51].getHeight() / 9);
    // uiImages[51] holds 9 type rows, shifted by type * 13 pixels and anchored top-centre.
    graphics.drawImage(uiImages[51], GameTables.screenWidth / 2, 14 * scale + offsetY - role.type * 13, 17);
    // The portrait frame is 6 pixels larger than the portrait, which is centred inside it with
    // anchor 3.
    drawShadow(15 * scale + offsetX, 41 * scale + offsetY, headImages[role.headId].getWidth() + 6, headImages[role.headId].getHeight() + 6, 0);
    graphics.setClip(18 * scale + offsetX, 44 * scale + offsetY, headImages[role.headId].getWidth(), headImages[role.headId].getHeight());
    graphics.drawImage(headImages[role.headId], 18 * scale + headImages[role.headId].getWidth() / 2 + offsetX, 44 * scale + offsetY + headImages[role.headId].getHeight() / 2, 3);
    drawPanel(11 * scale + offsetX, 89 * scale + offsetY, 50, 16, 0, null);
    graphics.setClip(21 * scale + offsetX, 95 * scale + offsetY, uiImages[49].getWidth(), uiImages[49].getHeight() / 4);
    graphics.drawImage(uiImages[49], 21 * scale + offsetX, 95 * scale + offsetY - uiImages[49].getHeight() * role.job / 4, 0);
    graphics.setClip(24 * scale + offsetX + uiImages[49].getWidth(), 101 * scale + offsetY, uiImages[29].getWidth(), uiImages[29].getHeight());
    graphics.drawImage(uiImages[29], 24 * scale + offsetX + uiImages[49].getWidth(), 101 * scale + offsetY, 0);
    drawNumberLeftAligned(role.level, 24 * scale + offsetX + uiImages[49].getWidth() + uiImages[29].getWidth() + 2, 100 * scale + offsetY, 0, uiImages[25], graphics);
    graphics.setClip(91 * scale + offsetX, 41 * scale + offsetY, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
    graphics.drawImage(uiImages[41], 91 * scale + offsetX, 41 * scale + offsetY, 0);
    graphics.setClip(94 * scale + offsetX, 58 * scale + offsetY, uiImages[23].getWidth(), uiImages[23].getHeight() / 4);
    // uiImages[23] holds four element rows.
    graphics.drawImage(uiImages[23], 94 * scale + offsetX, 58 * scale + offsetY - uiImages[23].getHeight() * role.element / 4, 0);
    graphics.setClip(92 * scale + offsetX, 77 * scale + offsetY, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
    graphics.drawImage(uiImages[41], 74 * scale + offsetX, 77 * scale + offsetY - uiImages[41].getHeight() / 19, 0);
    graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
    graphics.setColor(0x5C0900);
    graphics.fillRect(125 * scale + offsetX, 85 * scale + offsetY, 50 * scale, 5 * scale);
    graphics.setColor(0xF87249);
    // The exp bar is 48 units wide at exp 100. For example, exp 25 gives 12 units.
    graphics.fillRect(126 * scale + offsetX, 86 * scale + offsetY, 48 * scale * role.exp / 100, 3 * scale);
    graphics.drawImage(uiImages[52], 147 * scale + offsetX, 77 * scale + offsetY, 0);
    drawNumberRightAligned(role.exp, 145 * scale + offsetX, 77 * scale + offsetY, 0, uiImages[25], graphics);
    // The maximum exp is shown as a fixed 100.
    drawNumberRightAligned(100, 175 * scale + offsetX, 77 * scale + offsetY, 0, uiImages[25], graphics);
    for (int row = 0; row < 2; row++)
    {
      graphics.setClip(93 * scale + offsetX, 94 * scale + offsetY + row * scale * 8, uiImages[28].getWidth(), uiImages[28].getHeight() / 2);
      // For row 1 the strip is drawn half its height higher, so its lower half shows as the second
      // label.
      graphics.drawImage(uiImages[28], 93 * scale + offsetX, 94 * scale + offsetY + row * scale * 8 - row * uiImages[28].getHeight() / 2, 0);
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      graphics.drawImage(uiImages[52], 143 * scale + offsetX, 94 * scale + offsetY + row * scale * 8, 0);
    }
    drawNumberRightAligned(role.hp, 140 * scale + offsetX, 94 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberLeftAligned(role.maxHp, 150 * scale + offsetX, 94 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberRightAligned(role.mp, 140 * scale + offsetX, 102 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberLeftAligned(role.maxMp, 150 * scale + offsetX, 102 * scale + offsetY, 0, uiImages[25], graphics);
  }

  public final void drawRoleDetail(Character role)
  {
    // The lower part of the sheet: six stats in two columns, followed by a list of skills.
    drawPanel(11 * scale, 112 * scale, GameTables.screenWidth - 80 * scale, 54 * scale, 2, null);
    for (int row = 0; row < 3; row++)
    {
      graphics.setClip(23 * scale + offsetX, 123 * scale + offsetY + row * 14 * scale, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
      graphics.drawImage(uiImages[41], 5 * scale + offsetX, (97 + row * (14 - uiImages[41].getHeight() / 19)) * scale + offsetY, 0);
      graphics.setClip(118 * scale + offsetX, 123 * scale + offsetY + row * 14 * scale, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
      graphics.drawImage(uiImages[41], 100 * scale + offsetX, (58 + row * (14 - uiImages[41].getHeight() / 19)) * scale + offsetY, 0);
    }
    // The values end at x 74 or 168 units, on rows 128, 142 and 156.
    drawNumberRightAligned(role.attack, 74 * scale + offsetX, 128 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberRightAligned(role.defense, 74 * scale + offsetX, 142 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberRightAligned(role.magicAttack, 74 * scale + offsetX, 156 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberRightAligned(role.magicDefense, 168 * scale + offsetX, 128 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberRightAligned(role.hitRate, 168 * scale + offsetX, 142 * scale + offsetY, 0, uiImages[25], graphics);
    drawNumberRightAligned(role.dodgeRate, 168 * scale + offsetX, 156 * scale + offsetY, 0, uiImages[25], graphics);
    drawPanel(11 * scale + offsetX, 173 * scale + offsetY, GameTables.screenWidth - 44 * scale, 130 * scale, 3, null);
    graphics.setClip(24 * scale + offsetX, 187 * scale + offsetY, uiImages[41].getWidth(), uiImages[41].getHeight() / 19);
    graphics.drawImage(uiImages[41], 24 * scale + offsetX, 187 * scale + offsetY - 104 * scale, 0);
    // At most five skills, limited by skillCount. Skill names sit 23 to a strip: uiImages[32 + id /
    // 23], row id % 23. For example, id 30 uses uiImages[33], row 7.
    for (int n = 0; n < 5 && role.skillCount > n; n++)
    {
      // Each skill takes one 14-unit line, starting at 209 units.
      graphics.setClip(74 * scale + offsetX, (209 + n * 14) * scale + offsetY, uiImages[31].getWidth() / 11, uiImages[31].getHeight());
      // uiImages[31] holds 11 icon frames side by side.
      graphics.drawImage(uiImages[31], 74 * scale + offsetX - uiImages[31].getWidth() * Skill.skills[role.skillIds[n]].iconFrame / 11,
          (209 + n * 14) * scale + offsetY, 0);
      graphics.setClip((GameTables.screenWidth - uiImages[32 + role.skillIds[n] / 23].getWidth()) / 2 + offsetX, (209 + n * 14) * scale + offsetY,
          uiImages[32].getWidth(), 11 * scale);
      graphics.drawImage(uiImages[32 + role.skillIds[n] / 23], (GameTables.screenWidth - uiImages[32 + role.skillIds[n] / 23].getWidth()) / 2 + offsetX,
          (209 + n * 14) * scale - role.skillIds[n] % 23 * 11 * scale + offsetY, 0);
    }
  }

  /**
   * The left key shows the left half of uiImages[4] and the right key the right half, drawn a full
   * width in so the clip exposes its second half. A positive mode with left set draws only the
   * left key.
   */
  public static void drawSoftKeys(int mode, boolean left)
  {
    if (left)
    {
      graphics.setClip(6, GameTables.screenHeight - 14, uiImages[4].getWidth() / 2, uiImages[4].getHeight());
      graphics.drawImage(uiImages[4], 6, GameTables.screenHeight - 14, 0);
      if (mode > 0)
      {
        return;
      }
    }
    graphics.setClip(GameTables.screenWidth - 6 - uiImages[4].getWidth() / 2, GameTables.screenHeight - 14, uiImages[4].getWidth() / 2, uiImages[4].getHeight());
    graphics.drawImage(uiImages[4], GameTables.screenWidth - 6 - uiImages[4].getWidth(), GameTables.screenHeight - 14, 0);
  }

  public final void drawCommandKeys(int mode, int state)
  {
    // Mode 0 draws the right key, mode 1 the left key only, and mode 2 both keys. Other modes draw
    // nothing.
    if (mode == 0)
    {
      drawSoftKeys(0, false);
      return;
    }
    if (mode == 1)
    {
      drawSoftKeys(1, true);
      return;
    }
    if (mode == 2)
    {
      drawSoftKeys(0, true);
    }
  }

  /* fills value, image index and frame per non-zero stat of the item, returns how many */
  public static int collectItemStats(int id, int[] out)
  {
    // Type 9 items show their bonuses divided by 10. For example, an hpBonus of 250 is listed as
    // 25.
    int divisor = 1;
    if (GameTables.itemDefs[id].type == 9)
    {
      divisor = 10;
    }
    // out holds triples of value, image index and frame, and count * 3 is the next free triple.
    // Bonuses of zero or less are skipped.
    int count = 0;
    if (GameTables.itemDefs[id].hpBonus > 0)
    {
      out[0] = GameTables.itemDefs[id].hpBonus / divisor;
      // hp and mp use uiImages[28], frames 0 and 1. The other stats use uiImages[41], frames 2..7.
      out[1] = 28;
      out[2] = 0;
      count++;
    }
    if (GameTables.itemDefs[id].mpBonus > 0)
    {
      out[count * 3] = GameTables.itemDefs[id].mpBonus / divisor;
      out[count * 3 + 1] = 28;
      out[count * 3 + 2] = 1;
      count++;
    }
    if (GameTables.itemDefs[id].attackBonus > 0)
    {
      out[count * 3] = GameTables.itemDefs[id].attackBonus / divisor;
      out[count * 3 + 1] = 41;
      out[count * 3 + 2] = 2;
      count++;
    }
    if (GameTables.itemDefs[id].defenseBonus > 0)
    {
      out[count * 3] = GameTables.itemDefs[id].defenseBonus / divisor;
      out[count * 3 + 1] = 41;
      out[count * 3 + 2] = 3;
      count++;
    }
    if (GameTables.itemDefs[id].magicBonus > 0)
    {
      out[count * 3] = GameTables.itemDefs[id].magicBonus / divisor;
      out[count * 3 + 1] = 41;
      out[count * 3 + 2] = 4;
      count++;
    }
    if (GameTables.itemDefs[id].resistBonus > 0)
    {
      out[count * 3] = GameTables.itemDefs[id].resistBonus / divisor;
      out[count * 3 + 1] = 41;
      out[count * 3 + 2] = 5;
      count++;
    }
    if (GameTables.itemDefs[id].speedBonus > 0)
    {
      out[count * 3] = GameTables.itemDefs[id].speedBonus / divisor;
      out[count * 3 + 1] = 41;
      out[count * 3 + 2] = 6;
      count++;
    }
    if (GameTables.itemDefs[id].luckBonus > 0)
    {
      out[count * 3] = GameTables.itemDefs[id].luckBonus / divisor;
      out[count * 3 + 1] = 41;
      out[count * 3 + 2] = 7;
      count++;
    }
    return count;
  }

  public final void drawItemInfo(int id, int y)
  {
    // Room for six triples, each preset to -1.
    int[] stats = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    int[] nameInfo = new int[3];
    nameInfo[0] = id;
    // locateItemName fills in the name strip and row. The image at that strip + 11 is drawn only
    // when it is loaded.
    locateItemName(nameInfo);
    int count = collectItemStats(id, stats);
    if (uiImages[nameInfo[1] + 11] != null)
    {
      graphics.setClip(0, GameTables.screenHeight - 70 + y, GameTables.screenWidth, 11 * scale);
      graphics.drawImage(uiImages[nameInfo[1] + 11], GameTables.screenWidth / 2, GameTables.screenHeight - (70 + nameInfo[2] * 11) * scale + y, 17);
    }
    // Up to three stats fit per line, 66 units apart and centred. With 5 stats, left is
    // (screenWidth - 198 units) / 2; stats 0..2 are raised 20 units, and stats 3 and 4 go on the
    // lower line in columns 0 and 1.
    int left = (GameTables.screenWidth - 66 * (count > 3 ? 3 : count) * scale) / 2;
    int rowOffset = count > 3 ? 20 * scale : 0;
    for (int n = 0; n < count; n++)
    {
      rowOffset = n >= 3 ? 0 : rowOffset;
      // uiImages[28] rows are 7 units tall. uiImages[41] rows are 13 units tall and are drawn 18
      // units further left.
      if (stats[n * 3 + 1] == 28)
      {
        graphics.setClip(left + n % 3 * 66 * scale, GameTables.screenHeight - 30 * scale - rowOffset, uiImages[stats[n * 3 + 1]].getWidth(), 7 * scale);
        graphics.drawImage(uiImages[stats[n * 3 + 1]], left + n % 3 * 66 * scale, GameTables.screenHeight - (30 + 7 * stats[n * 3 + 2]) * scale - rowOffset, 0);
      }
      else
      {
        graphics.setClip(left + n % 3 * 66 * scale, GameTables.screenHeight - 33 * scale - rowOffset, uiImages[stats[n * 3 + 1]].getWidth(), 13 * scale);
        graphics.drawImage(uiImages[stats[n * 3 + 1]], left + (n % 3 * 66 - 18) * scale,
            GameTables.screenHeight - (33 + 13 * stats[n * 3 + 2]) * scale - rowOffset, 0);
      }
      graphics.setClip(0, 0, GameTables.screenWidth, GameTables.screenHeight);
      // uiImages[38] is drawn before the value, whose digits come from uiImages[69].
      graphics.drawImage(uiImages[38], left + (n % 3 * 66 + 27) * scale, GameTables.screenHeight - 29 * scale - rowOffset, 0);
      drawNumberLeftAligned(stats[n * 3], left + (n % 3 * 66 + 40) * scale, GameTables.screenHeight - 29 * scale - rowOffset, 0, uiImages[69], graphics);
    }
  }

  /* digit strip holds 1..9 followed by 0; digits are drawn leftwards from x */
  public static void drawNumberRightAligned(int value, int x, int y, int gap, Image image, Graphics graphics)
  {
    // Digit d from 1 to 9 is frame d - 1, and 0 is frame 9. For 105, the digits 5, 0 and 1 are
    // drawn right to left, each digitWidth + gap further left of x. Anchor 20 is TOP | LEFT.
    int digitWidth = image.getWidth() / 10;
    int height = image.getHeight();
    // Zero is drawn as a single digit six pixels left of x. Negative values draw nothing, because
    // the loop does not run.
    if (value == 0)
    {
      graphics.setClip(x - 6, y, digitWidth, height);
      graphics.drawImage(image, x - 6 - 9 * digitWidth, y, 20);
      return;
    }
    while (value > 0)
    {
      int digit = value % 10;
      value /= 10;
      x -= digitWidth + gap;
      graphics.setClip(x, y, digitWidth, height);
      if (digit != 0)
      {
        graphics.drawImage(image, x - (digit - 1) * digitWidth, y, 20);
        continue;
      }
      graphics.drawImage(image, x - 9 * digitWidth, y, 20);
    }
  }

  /* same digit strip, the number starts at x */
  public static void drawNumberLeftAligned(int value, int x, int y, int gap, Image image, Graphics graphics)
  {
    int digitWidth = image.getWidth() / 10;
    int height = image.getHeight();
    int digits = digitCount(value);
    if (value == 0)
    {
      graphics.setClip(x, y, digitWidth, height);
      graphics.drawImage(image, x - 9 * digitWidth, y, 0);
      return;
    }
    // Drawing starts one full width past the last digit and steps back. For 42 with 6-pixel digits
    // and gap 0, the 2 lands at x + 6 and the 4 at x. A positive gap moves the number left of x by
    // digits * gap.
    int digitX = x + digits * digitWidth;
    while (value > 0)
    {
      int digit = value % 10;
      value /= 10;
      digitX -= digitWidth + gap;
      graphics.setClip(digitX, y, digitWidth, height);
      if (digit != 0)
      {
        graphics.drawImage(image, digitX - (digit - 1) * digitWidth, y, 20);
        continue;
      }
      graphics.drawImage(image, digitX - 9 * digitWidth, y, 20);
    }
  }

  public static int digitCount(int value)
  {
    int digits = 0;
    while (value > 0)
    {
      value /= 10;
      digits++;
    }
    // Zero and negative values count as one digit.
    if (digits == 0)
    {
      digits++;
    }
    return digits;
  }

  /* draws up to three digits, each lifted by its own amount for the given animation frame */
  public static void drawBouncingNumber(int value, int x, int y, Image image, Graphics graphics, int frame)
  {
    // Each pose lasts two frames. Steps 0..10 are drawn and later frames draw nothing. In this
    // strip, frame k shows digit k, and each digit sits half a frame (width / 20) from its
    // position.
    int step = frame / 2;
    if (digitCount(value) == 1)
    {
      if (step == 0)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
        return;
      }
      if (step == 1)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 32, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 32, 0);
        return;
      }
      if (step == 2)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 38, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 38, 0);
        return;
      }
      if (step == 3)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
        return;
      }
      if (step == 4)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 22, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 22, 0);
        return;
      }
      if (step == 5)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
        return;
      }
      if (step == 6)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
        return;
      }
      if (step == 7 || step == 8 || step == 9 || step == 10)
      {
        graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20, y - 26, 0);
        return;
      }
    }
    else if (digitCount(value) == 2)
    {
      // With two digits, the pair shifts half a digit right so it is centred on x, and the tens
      // digit sits one digit to the left.
      int shift = image.getWidth() / 20;
      if (step == 0)
      {
        // Step 0 shows only the units digit. The tens digit joins from step 1 on and follows its
        // own vertical path.
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        return;
      }
      if (step == 1)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 32, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 32, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
        return;
      }
      if (step == 2)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 38, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 38, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
        return;
      }
      if (step == 3)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 36, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 36, 0);
        return;
      }
      if (step == 4)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 22, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 22, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
        return;
      }
      if (step == 5)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
        return;
      }
      if (step == 6)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 32, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 32, 0);
        return;
      }
      if (step == 7 || step == 8 || step == 9 || step == 10)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 26, 0);
        return;
      }
    }
    else if (digitCount(value) == 3)
    {
      // With three digits, everything shifts a full digit right, and the hundreds digit joins at
      // step 2.
      int shift = image.getWidth() / 10;
      if (step == 0)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        return;
      }
      if (step == 1)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 32, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 32, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
        return;
      }
      if (step == 2)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 38, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 38, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
        graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 22, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 22, 0);
        return;
      }
      if (step == 3)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 36, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 36, 0);
        graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 26, 0);
        return;
      }
      if (step == 4)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 22, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 22, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 30, 0);
        graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 36, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 36, 0);
        return;
      }
      if (step == 5)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 20, 0);
        graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 26, 0);
        return;
      }
      if (step == 6)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 32, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 32, 0);
        graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 20, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 20, 0);
        return;
      }
      if (step == 7 || step == 8 || step == 9 || step == 10)
      {
        graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value % 10 * 2 + 1) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 10 % 10 * 2 + 3) * image.getWidth() / 20 + shift, y - 26, 0);
        graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
        graphics.drawImage(image, x - (value / 100 * 2 + 5) * image.getWidth() / 20 + shift, y - 26, 0);
      }
    }
  }

  public static void drawBouncingImage(int x, int y, Image image, Graphics graphics, int frame)
  {
    // Uses the same timing as drawBouncingNumber. Steps 1, 2 and 4 lift the image to 32, 38 and 22
    // pixels above y; steps 0, 3 and 5..10 rest at 26; later steps draw nothing. The clip is 32
    // pixels wide, starting 8 pixels left of x.
    int step = frame / 2;
    if (step != 0)
    {
      if (step == 1)
      {
        graphics.setClip(x - 8, y - 32, 32, image.getHeight());
        graphics.drawImage(image, x - 8, y - 32, 0);
        return;
      }
      if (step == 2)
      {
        graphics.setClip(x - 8, y - 38, 32, image.getHeight());
        graphics.drawImage(image, x - 8, y - 38, 0);
        return;
      }
      if (step != 3)
      {
        if (step == 4)
        {
          graphics.setClip(x - 8, y - 22, 32, image.getHeight());
          graphics.drawImage(image, x - 8, y - 22, 0);
          return;
        }
        if (step != 5 && step != 6 && step != 7 && step != 8 && step != 9 && step != 10)
        {
          return;
        }
      }
    }
    graphics.setClip(x - 8, y - 26, 32, image.getHeight());
    graphics.drawImage(image, x - 8, y - 26, 0);
  }

  public static void drawOutlinedString(String text, int outlineColor, int color, int x, int y, int anchor, Graphics graphics)
  {
    // Four copies in outlineColor, offset one pixel left, right, up and down, form the outline.
    // The text in color is drawn over them last. No clip is set.
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  /* info[0] is the item id; fills info[1] with the name image and info[2] with its row */
  public static int[] locateItemName(int[] info)
  {
    // Ids 0..59 sit 23 to a strip starting at image 71, since 253 / 11 is 23 and scale cancels
    // out. For example, id 30 gives strip 71 + 330 / 253 = 72 and row 330 % 253 / 11 = 7.
    if (info[0] >= 0 && info[0] <= 59)
    {
      info[1] = info[0] * 11 * scale / (253 * scale) + 71;
      info[2] = info[0] * 11 * scale % (253 * scale) / (11 * scale);
      return info;
    }
    if (info[0] >= 60 && info[0] <= 75)
    {
      info[1] = 74;
      info[2] = info[0] - 60;
      return info;
    }
    if (info[0] >= 76 && info[0] <= 85)
    {
      info[1] = 75;
      info[2] = info[0] - 76;
      return info;
    }
    if (info[0] >= 86 && info[0] <= 95)
    {
      info[1] = 76;
      info[2] = info[0] - 86;
      return info;
    }
    if (info[0] >= 96 && info[0] <= 145)
    {
      // Ids 96..145 follow the same 23-row layout, starting at image 77. For example, id 130 gives
      // image 78, row 11.
      info[1] = (info[0] - 96) * 11 * scale / (253 * scale) + 77;
      info[2] = (info[0] - 96) * 11 * scale % (253 * scale) / (11 * scale);
      return info;
    }
    if (info[0] >= 146 && info[0] <= 155)
    {
      info[1] = 80;
      info[2] = info[0] - 146;
    }
    else if (info[0] >= 156 && info[0] <= 157)
    {
      info[1] = 81;
      info[2] = info[0] - 156;
    }
    // For ids outside every range, info is returned with entries 1 and 2 unchanged.
    return info;
  }

  public static void stopAllSounds()
  {
    try
    {
      // Only players in the STARTED state are stopped. They stay open so they can be started
      // again, and any error is ignored.
      for (int i = 0; i < soundCount; i++)
      {
        if (playerSounds[i] != null && playerSounds[i].getState() == Player.STARTED)
        {
          playerSounds[i].stop();
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void playSound(int i)
  {
    if (!soundEnabled)
    {
      return;
    }
    // Stops every player, then closes and releases the current one before preparing the requested
    // sound.
    stopAllSounds();
    if (currentSound >= 0)
    {
      if (playerSounds[currentSound] != null)
      {
        playerSounds[currentSound].close();
      }
      playerSounds[currentSound] = null;
      currentSound = -1;
    }
    try
    {
      if (playerSounds[i] == null)
      {
        loadSoundPlayer(i);
      }
      // If createPlayer returned null, realize throws a NullPointerException that the empty catch
      // swallows, so nothing plays.
      playerSounds[i].realize();
      playerSounds[i].prefetch();
      currentSound = i;
      if (playerSounds[i] != null)
      {
        // Sound 7 plays once. Every other sound loops without end, since a loop count of -1 means
        // loop indefinitely.
        if (i == 7)
        {
          playerSounds[i].setLoopCount(1);
        }
        else
        {
          playerSounds[i].setLoopCount(-1);
        }
        playerSounds[i].start();
      }
    }
    catch (Exception e)
    {
    }
  }

  private Player createPlayer(String resourcePath, String contentType)
  {
    // Opens the resource through this class. Null is returned when the stream or the player cannot
    // be created.
    InputStream is = getClass().getResourceAsStream(resourcePath);
    try
    {
      return Manager.createPlayer(is, contentType);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch (MediaException me)
    {
      me.printStackTrace();
    }
    return null;
  }

  private void loadSoundPlayer(int i)
  {
    playerSounds[i] = createPlayer(new StringBuffer("/sound/").append(i).append(".mid").toString(), "audio/midi");
  }

  /* the resource holds a 4-byte big-endian length followed by the image data */
  public static Image loadImage(String resourcePath, long offset)
  {
    byte[] imgData = null;
    int dataSize = 0;
    try
    {
      if (selfClass == null)
      {
        try
        {
          // Resolving the class by name means it must stay named BaseScene in the default package.
          selfClass = Class.forName("BaseScene");
        }
        catch (ClassNotFoundException e)
        {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      InputStream is = selfClass.getResourceAsStream(resourcePath);
      is.skip(offset);
      byte byte3 = (byte) is.read();
      byte byte2 = (byte) is.read();
      byte byte1 = (byte) is.read();
      byte byte0 = (byte) is.read();
      // The length is big-endian. For example, the bytes 00 00 01 2C give 300.
      dataSize = ((byte3 & 0xff) << 24) | ((byte2 & 0xff) << 16) | ((byte1 & 0xff) << 8) | (byte0 & 0xff);

      imgData = new byte[dataSize];
      // readFully blocks until dataSize bytes are read, or throws at end of stream, in which case
      // null is returned here.
      new DataInputStream(is).readFully(imgData);
      is.close();
      System.gc();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.gc();
      return null;
    }
    // Image.createImage runs outside the try, so a decode failure is thrown to the caller instead
    // of returning null.
    return Image.createImage(imgData, 0, imgData.length);
  }
}
