/**
 * Holds the scroll offset that NPC drawing subtracts from map pixels. cameraX and cameraY are
 * static, so every Camera instance and all other code share one value. followTarget recenters them
 * on targetTile and clamps them to the map, and triggerEvents reads missionId.
 */
public final class Camera {
	public short missionId;
	public static short cameraX;
	public static short cameraY;
	public static short focusX;
	public static short focusY;
	public byte scale;
	public short targetTile;

	public Camera() {
		cameraX = 0;
		cameraY = 0;
		this.scale = 1;
		this.missionId = 0;
	}

	/**
	 * Clears the scripted scroll (focusX/focusY), so the next camera pan starts from the current
	 * scroll. cameraX/cameraY keep the position followTarget gave them.
	 */
	public static void reset() {
		focusX = 0;
		focusY = 0;
	}

	public final void followTarget() {
		// The tile index is row-major, so col = tile % mapCols and row = tile / mapCols. For
		// example, with mapCols 20, itemWidth 16 and tile 45, col is 5 and targetX is 80. With
		// screenWidth 176, cameraX = 80 - 88 + 8 = 0, which puts the tile's centre mid-screen.
		short targetX = (short) (this.targetTile % GameScreen.mapView.mapData.mapCols * GameTables.itemWidth);
		short targetY = (short) (this.targetTile / GameScreen.mapView.mapData.mapCols * GameTables.itemHeight);
		cameraX = (short) (targetX - GameTables.screenWidth / 2 + GameTables.itemWidth / 2);
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX + GameTables.screenWidth > GameScreen.mapView.mapData.mapPixelWidth) {
			cameraX = (short) (GameScreen.mapView.mapData.mapPixelWidth - GameTables.screenWidth);
		}
		cameraY = (short) (targetY - GameTables.screenHeight / 2 + GameTables.itemHeight / 2);
		if (cameraY < 0) {
			cameraY = 0;
			return;
		}
		if (cameraY + GameTables.screenHeight > GameScreen.mapView.mapData.mapPixelHeight) {
			cameraY = (short) (GameScreen.mapView.mapData.mapPixelHeight - GameTables.screenHeight);
		}
	}
}
