/*
 * Reads one map resource and spreads it across shared static tables and this instance's fields.
 * load parses, in stream order, the image list, the tile grid, barrier pairs (read and dropped),
 * cover parts, frame info, frame part data and finally the NPCs. NPC records are parsed only when
 * levelId differs from the last loaded level or npcs is null. Otherwise the existing npcs keep
 * their state, and only their missing sprites and head images are reloaded. A read failure is
 * printed and stops parsing there, and the stream is closed either way.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MapData {
	/**
	 * mapPixelWidth is mapCols * itemWidth and mapPixelHeight is mapRows * itemHeight; Camera
	 * clamps its scroll against these.
	 */
	public short mapPixelWidth;
	public short mapPixelHeight;
	public byte mapCols;
	public byte mapRows;
	public byte npcCount;
	/**
	 * Row-major tile grid indexed as row * mapCols + col.
	 */
	public short[] tiles;
	public Npc[] npcs;
	public String resourcePath;
	public short levelId;
	/**
	 * Shared across instances; -1 means no level has been loaded yet.
	 */
	public static byte loadedLevel = -1;

	public MapData() {
	}

	public MapData(String resourcePath, short levelId) {
		this.resourcePath = resourcePath;
		this.levelId = levelId;
	}

	public final void load() {
		System.out.println(new StringBuffer().append("path:").append(this.resourcePath).toString());
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(this.resourcePath));
		try {
			byte resCount = stream.readByte();
			System.out.println(new StringBuffer().append("resCount:").append(resCount).toString());
			BaseScene.mainResIndex = stream.readByte();
			System.out.println(new StringBuffer().append("mainResIndex:").append(BaseScene.mainResIndex).toString());
			// resCount includes the main resource, so only resCount - 1 image ids follow. An id of
			// 90 or above leaves its slot null.
			SpritePart.images = new Image[resCount - 1];
			for (byte b = 0; b < resCount - 1; b = (byte) (b + 1)) {
				byte imageId;
				if ((imageId = stream.readByte()) < 90) {
					SpritePart.images[b] = BaseScene.loadImage(new StringBuffer().append("/mapImg/").append(imageId).append(".h").toString(), 0L);
				}
			}
			stream.readByte();
			this.mapCols = stream.readByte();
			this.mapRows = stream.readByte();
			System.out.println(new StringBuffer().append("m_byt_verNum:").append(this.mapCols).toString());
			System.out.println(new StringBuffer().append("m_byt_horNum:").append(this.mapRows).toString());
			this.mapPixelWidth = (short) (this.mapCols * GameTables.itemWidth);
			this.mapPixelHeight = (short) (this.mapRows * GameTables.itemHeight);
			// For example, mapCols 20 and mapRows 15 read 300 shorts.
			this.tiles = new short[this.mapRows * this.mapCols];
			for (int i = 0; i < this.tiles.length; i++) {
				this.tiles[i] = stream.readShort();
			}
			short barrierCount = stream.readShort();
			System.out.println(new StringBuffer().append("barrierNum = ").append(barrierCount).toString());
			for (int i = 0; i < barrierCount; i++) {
				stream.readByte();
				stream.readByte();
			}
			// Drops the old cover array before allocating the new one, so both are not held at
			// once.
			BaseScene.coverParts = null;
			System.gc();
			byte coverCount = stream.readByte();
			System.out.println(new StringBuffer().append("coverNum = ").append(coverCount).toString());
			BaseScene.coverParts = new SpritePart[coverCount];
			for (int i = 0; i < coverCount; i++) {
				BaseScene.coverParts[i] = new SpritePart(stream.readByte(), stream.readByte(), stream.readByte());
			}
			byte picCount = stream.readByte();
			System.out.println(new StringBuffer().append("picCount:").append(picCount).toString());
			// Each picture entry is five shorts.
			SpritePart.frameInfo = new short[picCount][5];
			for (int i = 0; i < picCount; i++) {
				for (int j = 0; j < 5; j++) {
					SpritePart.frameInfo[i][j] = stream.readShort();
				}
			}
			byte frameCount = stream.readByte();
			System.out.println(new StringBuffer().append("frameCount:").append(frameCount).toString());
			SpritePart.partData = new short[frameCount][];
			for (int i = 0; i < frameCount; i++) {
				byte partCount = stream.readByte();
				// Each frame holds partCount triples of shorts.
				SpritePart.partData[i] = new short[partCount * 3];
				for (int j = 0; j < partCount; j++) {
					SpritePart.partData[i][j * 3] = stream.readShort();
					SpritePart.partData[i][j * 3 + 1] = stream.readShort();
					SpritePart.partData[i][j * 3 + 2] = stream.readShort();
				}
			}
			if (MapData.loadedLevel != this.levelId || this.npcs == null) {
				MapData.loadedLevel = (byte) this.levelId;
				this.npcCount = stream.readByte();
				System.out.println(new StringBuffer().append("m_byt_npcNum:").append(this.npcCount).toString());
				this.npcs = new Npc[this.npcCount];
				// One sort key for each NPC and each cover part.
				GameScreen.sortKeys = new int[this.npcCount + coverCount];
				for (int i = 0; i < this.npcCount; i++) {
					System.out.println(new StringBuffer().append("i:").append(i).toString());
					this.npcs[i] = new Npc();
					this.npcs[i].npcId = stream.readShort();
					byte col = stream.readByte();
					byte row = stream.readByte();
					this.npcs[i].mirrored = stream.readBoolean();
					// For example, col 3, row 2 and mapCols 20 give tile 43, with pixelX 3 *
					// itemWidth.
					this.npcs[i].tileIndex = (short) (row * this.mapCols + col);
					System.out.println(new StringBuffer().append("m_npcs[i].m_sNPCID = ").append(this.npcs[i].npcId).toString());
					this.npcs[i].spriteIndex = GameTables.npcSpriteIds[this.npcs[i].npcId];
					this.npcs[i].pixelX = (short) (col * GameTables.itemWidth);
					this.npcs[i].pixelY = (short) (row * GameTables.itemHeight);
					// Sprites are cached by spriteIndex, so NPCs that share a sprite id load it
					// once.
					if (SpriteCache.sprites[this.npcs[i].spriteIndex] == null) {
						SpriteCache.sprites[this.npcs[i].spriteIndex] = new Sprite(new StringBuffer().append("/npcSpx/").append(GameTables.npcSpriteFiles[this.npcs[i].npcId]).append(".sprite").toString(), new StringBuffer().append("/npcSpx/").append(GameTables.npcSpriteIds[this.npcs[i].npcId]).append(".h").toString());
					}
					// A head image is loaded only for a non-negative sprite id, and only if that
					// slot is still empty.
					if (GameTables.npcSpriteIds[this.npcs[i].npcId] >= 0 && BaseScene.headImages[GameTables.npcSpriteIds[this.npcs[i].npcId]] == null) {
						BaseScene.headImages[GameTables.npcSpriteIds[this.npcs[i].npcId]] = BaseScene.loadImage(new StringBuffer().append("/head/").append(GameTables.npcSpriteIds[this.npcs[i].npcId]).append(".h").toString(), 0L);
					}
					// -1 keeps the position read from the map. Any other entry moves the NPC to
					// that tile and recomputes its pixels. setDirection then overrides mirrored: 2
					// sets it and 3 clears it.
					if (Npc.npcSpawnTable[this.npcs[i].npcId] != -1) {
						this.npcs[i].tileIndex = Npc.npcSpawnTable[this.npcs[i].npcId];
						this.npcs[i].setDirection(Npc.npcDirTable[this.npcs[i].npcId]);
						this.npcs[i].pixelX = (short) (this.npcs[i].tileIndex % this.mapCols * GameTables.itemWidth);
						this.npcs[i].pixelY = (short) (this.npcs[i].tileIndex / this.mapCols * GameTables.itemHeight);
					}
				}
			} else {
				// Same level with npcs already built: positions are kept, and only freed sprite
				// and head slots are reloaded.
				for (int i = 0; i < this.npcs.length; i++) {
					if (SpriteCache.sprites[this.npcs[i].spriteIndex] == null) {
						SpriteCache.sprites[this.npcs[i].spriteIndex] = new Sprite(new StringBuffer().append("/npcSpx/").append(GameTables.npcSpriteFiles[this.npcs[i].npcId]).append(".sprite").toString(), new StringBuffer().append("/npcSpx/").append(GameTables.npcSpriteIds[this.npcs[i].npcId]).append(".h").toString());
					}
					if (GameTables.npcSpriteIds[this.npcs[i].npcId] >= 0 && BaseScene.headImages[GameTables.npcSpriteIds[this.npcs[i].npcId]] == null) {
						BaseScene.headImages[GameTables.npcSpriteIds[this.npcs[i].npcId]] = BaseScene.loadImage(new StringBuffer().append("/head/").append(GameTables.npcSpriteIds[this.npcs[i].npcId]).append(".h").toString(), 0L);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
}
