/**
 * A map NPC that walks tile by tile and draws itself relative to the camera scroll. Direction
 * codes are 0 up, 1 down, 2 left and 3 right. tileIndex is the row-major tile, and pixelX and
 * pixelY are its top-left pixel, recomputed whenever the tile changes. activate sets state 1.
 * update then advances frameIndex and stepCount each tick and moves one tile after six ticks,
 * while draw offsets the sprite by frameIndex * walkStepPixels between tiles. The static active
 * table, indexed by npcId, is set by setTile and cleared by deactivate.
 */
public final class Npc extends GameObject {
	/**
	 * Indexed by npcId, so it must be at least as long as the largest npcId plus one.
	 */
	public static boolean[] active;
	public short npcId;
	/**
	 * Per-npcId override tile, where -1 means use the map's position. npcDirTable gives the
	 * matching facing.
	 */
	public static short[] npcSpawnTable;
	public static byte[] npcDirTable;
	public byte spriteIndex;
	public short tileIndex;
	public short pixelX;
	public short pixelY;
	public boolean walking;
	public boolean mirrored;
	public byte direction;
	/**
	 * One entry per direction; a non-zero entry freezes movement that way.
	 */
	public byte[] blockedSteps = new byte[4];
	/**
	 * Cycles 0 to 5 while walking. It is the pixel offset, in walkStepPixels units, toward the
	 * next tile.
	 */
	public byte frameIndex;
	/**
	 * Counts ticks within a tile step. On the sixth tick the tile changes and the count returns to
	 * 0.
	 */
	public byte stepCount;

	/**
	 * Sets the tile and marks this npcId active. The pixel position is derived from the current
	 * map's column count.
	 */
	public final void setTile(short tile) {
		this.tileIndex = tile;
		active[this.npcId] = true;
		pixelX = (short) (this.tileIndex % GameScreen.mapView.mapData.mapCols
				* GameTables.itemWidth);
		pixelY = (short) (this.tileIndex / GameScreen.mapView.mapData.mapCols
				* GameTables.itemHeight);
	}

	public final void deactivate() {
		active[this.npcId] = false;
	}

	/**
	 * The underlay image uiImages[68] is drawn at (2 * scale, 6 * scale) from the walking
	 * position; anchor 20 is TOP|LEFT. The sprite is then painted after translating to the tile's
	 * bottom edge (itemHeight down). Each translate is undone by its exact negation, because
	 * leaving any offset would shift everything drawn afterwards.
	 */
	public final void draw(GameCanvas canvas) {
		// Draws only when the NPC overlaps the screen. The horizontal test uses 32 * scale as
		// its width, while the vertical test uses itemHeight.
		if (pixelX + 32 * BaseScene.scale >= Camera.cameraX
				&& pixelX <= Camera.cameraX + GameTables.screenWidth
				&& pixelY + GameTables.itemHeight >= Camera.cameraY
				&& pixelY <= Camera.cameraY + GameTables.screenHeight) {
			if (this.state == 1) {
				// Frame set 1 while walking and 0 while standing. The part index cycles with the
				// global frame counter.
				SpriteCache.sprites[this.spriteIndex].currentFrame = 1;
			} else {
				SpriteCache.sprites[this.spriteIndex].currentFrame = 0;
			}
			SpriteCache.sprites[this.spriteIndex]
					.setPart(BaseScene.game.frameCount
							% SpriteCache.sprites[this.spriteIndex]
									.getPartCount());
			// frameIndex * walkStepPixels shifts the drawing toward the next tile: up for 0, down for 1,
			// left for 2, right for 3.
			switch (this.direction) {
			case 0:
				canvas.graphics.setClip(pixelX - Camera.cameraX + 2
						* BaseScene.scale, pixelY - Camera.cameraY
						- this.frameIndex * GameTables.walkStepPixels + 6
						* BaseScene.scale, BaseScene.uiImages[68].getWidth(),
						BaseScene.uiImages[68].getHeight());
				canvas.graphics.drawImage(BaseScene.uiImages[68], pixelX
						- Camera.cameraX + 2 * BaseScene.scale, pixelY
						- Camera.cameraY - this.frameIndex
						* GameTables.walkStepPixels + 6 * BaseScene.scale, 20);
				canvas.graphics.translate(pixelX - Camera.cameraX, pixelY
						- Camera.cameraY - this.frameIndex
						* GameTables.walkStepPixels + GameTables.itemHeight);
				this.drawBody(canvas);
				canvas.graphics.translate(-pixelX + Camera.cameraX, -pixelY
						+ Camera.cameraY + this.frameIndex
						* GameTables.walkStepPixels - GameTables.itemHeight);
				return;
			case 1:
				canvas.graphics.setClip(pixelX - Camera.cameraX + 2
						* BaseScene.scale, pixelY - Camera.cameraY
						+ this.frameIndex * GameTables.walkStepPixels + 6
						* BaseScene.scale, BaseScene.uiImages[68].getWidth(),
						BaseScene.uiImages[68].getHeight());
				canvas.graphics.drawImage(BaseScene.uiImages[68], pixelX
						- Camera.cameraX + 2 * BaseScene.scale, pixelY
						- Camera.cameraY + this.frameIndex
						* GameTables.walkStepPixels + 6 * BaseScene.scale, 20);
				canvas.graphics.translate(pixelX - Camera.cameraX, pixelY
						- Camera.cameraY + this.frameIndex
						* GameTables.walkStepPixels + GameTables.itemHeight);
				this.drawBody(canvas);
				canvas.graphics.translate(-pixelX + Camera.cameraX, -pixelY
						+ Camera.cameraY - this.frameIndex
						* GameTables.walkStepPixels - GameTables.itemHeight);
				break;
			case 2:
				canvas.graphics.setClip(pixelX - Camera.cameraX
						- this.frameIndex * GameTables.walkStepPixels + 2
						* BaseScene.scale, pixelY - Camera.cameraY + 6
						* BaseScene.scale, BaseScene.uiImages[68].getWidth(),
						BaseScene.uiImages[68].getHeight());
				canvas.graphics.drawImage(BaseScene.uiImages[68], pixelX
						- Camera.cameraX - this.frameIndex
						* GameTables.walkStepPixels + 2 * BaseScene.scale, pixelY
						- Camera.cameraY + 6 * BaseScene.scale, 20);
				canvas.graphics.translate(pixelX - Camera.cameraX
						- this.frameIndex * GameTables.walkStepPixels, pixelY
						- Camera.cameraY + GameTables.itemHeight);
				this.drawBody(canvas);
				canvas.graphics.translate(-pixelX + Camera.cameraX
						+ this.frameIndex * GameTables.walkStepPixels, -pixelY
						+ Camera.cameraY - GameTables.itemHeight);
				return;
			case 3:
				canvas.graphics.setClip(pixelX - Camera.cameraX
						+ this.frameIndex * GameTables.walkStepPixels + 2
						* BaseScene.scale, pixelY - Camera.cameraY + 6
						* BaseScene.scale, BaseScene.uiImages[68].getWidth(),
						BaseScene.uiImages[68].getHeight());
				canvas.graphics.drawImage(BaseScene.uiImages[68], pixelX
						- Camera.cameraX + this.frameIndex * GameTables.walkStepPixels
						+ 2 * BaseScene.scale, pixelY - Camera.cameraY + 6
						* BaseScene.scale, 20);
				canvas.graphics.translate(pixelX - Camera.cameraX
						+ this.frameIndex * GameTables.walkStepPixels, pixelY
						- Camera.cameraY + GameTables.itemHeight);
				this.drawBody(canvas);
				canvas.graphics.translate(-pixelX + Camera.cameraX
						- this.frameIndex * GameTables.walkStepPixels, -pixelY
						+ Camera.cameraY - GameTables.itemHeight);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * A mirrored NPC is painted between two toggleMirror calls, shifted right by itemHeight for
	 * the paint only.
	 */
	private void drawBody(GameCanvas canvas) {
		if (this.mirrored) {
			SpriteCache.sprites[this.spriteIndex].toggleMirror();
			canvas.graphics.translate(GameTables.itemHeight, 0);
			SpriteCache.sprites[this.spriteIndex].paintFrame(canvas.graphics);
			canvas.graphics.translate(-GameTables.itemHeight, 0);
			SpriteCache.sprites[this.spriteIndex].toggleMirror();
			return;
		}
		SpriteCache.sprites[this.spriteIndex].paintFrame(canvas.graphics);
	}

	/**
	 * Only starts movement; update does the moving.
	 */
	public final void activate() {
		this.walking = true;
		this.state = 1;
	}

	/**
	 * Movement continues until the current tile step completes, then update sets state 0.
	 */
	public final void stopWalking() {
		this.walking = false;
	}

	/**
	 * 2 sets mirrored and 3 clears it. 0 and 1 leave it unchanged, so mirrored keeps the last
	 * horizontal facing.
	 */
	public final void setDirection(byte direction) {
		this.direction = direction;
		if (this.direction == 2) {
			this.mirrored = true;
			return;
		}
		if (this.direction == 3) {
			this.mirrored = false;
		}
	}

	/**
	 * With both counters starting at 0, ticks 1 to 5 shift the drawing by 1 to 5 steps. On tick 6,
	 * frameIndex wraps to 0 just as tileIndex advances, so the sprite lands exactly on the new
	 * tile.
	 */
	public final void update() {
		if (this.state == 1) {
			switch (this.direction) {
			case 0:
				if (this.blockedSteps[0] == 0) {
					this.frameIndex++;
					if (this.frameIndex > 5) {
						this.frameIndex = 0;
					}
					this.stepCount++;
					if (this.stepCount > 5) {
						// Each completed tile step decrements the attached script's tilesToWalk, so
						// script must be non-null by then.
						script.tilesToWalk--;
						// Up one row, one whole map width back in the row-major index.
						this.tileIndex = (short) (this.tileIndex - GameScreen.mapView.mapData.mapCols);
						this.updatePixelPos();
						this.stepCount = 0;
						if (!this.walking) {
							this.state = 0;
						}
					}
				}
				break;
			case 1:
				if (this.blockedSteps[1] == 0) {
					this.frameIndex++;
					if (this.frameIndex > 5) {
						this.frameIndex = 0;
					}
					this.stepCount++;
					if (this.stepCount > 5) {
						script.tilesToWalk--;
						this.tileIndex = (short) (this.tileIndex + GameScreen.mapView.mapData.mapCols);
						this.updatePixelPos();
						this.stepCount = 0;
						if (!this.walking) {
							this.state = 0;
						}
					}
				}
				break;
			case 2:
				if (this.blockedSteps[2] == 0) {
					this.frameIndex++;
					if (this.frameIndex > 5) {
						this.frameIndex = 0;
					}
					this.stepCount++;
					if (this.stepCount > 5) {
						script.tilesToWalk--;
						// Left one tile. Nothing here prevents wrapping onto the previous row.
						this.tileIndex = (short) (this.tileIndex - 1);
						this.updatePixelPos();
						this.stepCount = 0;
						if (!this.walking) {
							this.state = 0;
							return;
						}
					}
				}
				break;
			case 3:
				if (this.blockedSteps[3] == 0) {
					this.frameIndex++;
					if (this.frameIndex > 5) {
						this.frameIndex = 0;
					}
					this.stepCount++;
					if (this.stepCount > 5) {
						script.tilesToWalk--;
						this.tileIndex = (short) (this.tileIndex + 1);
						this.updatePixelPos();
						this.stepCount = 0;
						if (!this.walking) {
							this.state = 0;
							return;
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The reverse of the row-major index: column = tile % mapCols and row = tile / mapCols.
	 */
	private void updatePixelPos() {
		pixelX = (short) (tileIndex % GameScreen.mapView.mapData.mapCols * GameTables.itemWidth);
		pixelY = (short) (tileIndex / GameScreen.mapView.mapData.mapCols * GameTables.itemHeight);
	}
}
