/*
 * Draws a composite sprite at a tile position. setIndex selects a row of partData, and each triple
 * in that row names a frame and a pixel offset. Each frame's image, anchor and size are then
 * looked up in frameInfo. The static images, frameInfo and partData tables are shared by every
 * instance and must be filled before drawing. Both draw methods compute the same positions and
 * differ only in which camera they cull against. The instance fields are scratch values
 * overwritten for each part, so after a draw they hold the last part's data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePart {

    public static Image[] images;
    public static short[][] frameInfo;     // 帧数据 [frame][5] → {图片索引, 锚点x, 锚点y, 宽, 高}
    public static short[][] partData;      // 部件数据 [set][n*3] → {帧索引, 偏移x, 偏移y}
    public int setIndex;                    // 部件集索引
    public int tileX, tileY;                // 格子坐标
    public int frameIndex;                  // 当前帧序号
    public int offsetX, offsetY;            // 部件偏移量
    public int imageIndex;                  // 图片索引序号
    public int anchorX, anchorY;            // 锚点
    public int frameWidth, frameHeight;     // 帧宽高
    public int screenX, screenY;            // 实际渲染坐标

    public SpritePart(short setIndex, int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.setIndex = setIndex;
    }

    /**
     * Culls against the BattleScene camera.
     */
    public final void drawInView(Graphics g) {
        // A row length that is not a multiple of 3 leaves its trailing one or two values unused.
        int count = partData[setIndex].length / 3;
        for (int i = 0; i < count; i++) {
            frameIndex = partData[setIndex][i * 3];
            offsetX = partData[setIndex][i * 3 + 1];
            offsetY = partData[setIndex][i * 3 + 2];
            imageIndex = frameInfo[frameIndex][0];
            anchorX = frameInfo[frameIndex][1];
            anchorY = frameInfo[frameIndex][2];
            frameWidth = frameInfo[frameIndex][3];
            frameHeight = frameInfo[frameIndex][4];
            // Centres the frame on the tile, then adds the part offset. For example, with tile
            // width 24, tileX 2, frame width 30 and offset 0: 48 - 15 + 0 + 12 = 45.
            screenX = tileX * GameTables.itemWidth - (frameWidth / 2) + offsetX + (GameTables.itemWidth / 2);
            screenY = tileY * GameTables.itemHeight - (frameHeight / 2) + offsetY + (GameTables.itemHeight / 2);

            // Draws only when the frame's rectangle overlaps the screen-sized view at the camera
            // in both axes; the bounds are strict, so a frame that only touches an edge is
            // skipped.
            if (screenX > BattleScene.cameraX - frameWidth
                    && screenX < BattleScene.cameraX + GameTables.screenWidth
                    && screenY > BattleScene.cameraY - frameHeight
                    && screenY < BattleScene.cameraY + GameTables.screenHeight) {
                // The clip limits drawing to the frame's rectangle, and shifting the image by the
                // anchor shows the sub-area that starts at (anchorX, anchorY) in the source image.
                // The clip stays set on g after the method returns.
                g.setClip(screenX, screenY, frameWidth, frameHeight);
                g.drawImage(images[imageIndex], screenX - anchorX, screenY - anchorY, 0);
            }
        }
    }

    /**
     * Same as drawInView, but culls against Camera's position instead of BattleScene's.
     */
    public final void drawInOffsetView(Graphics g) {
        int count = partData[setIndex].length / 3;
        for (int i = 0; i < count; i++) {
            frameIndex = partData[setIndex][i * 3];
            offsetX = partData[setIndex][i * 3 + 1];
            offsetY = partData[setIndex][i * 3 + 2];
            imageIndex = frameInfo[frameIndex][0];
            anchorX = frameInfo[frameIndex][1];
            anchorY = frameInfo[frameIndex][2];
            frameWidth = frameInfo[frameIndex][3];
            frameHeight = frameInfo[frameIndex][4];
            screenX = tileX * GameTables.itemWidth - (frameWidth / 2) + offsetX + (GameTables.itemWidth / 2);
            screenY = tileY * GameTables.itemHeight - (frameHeight / 2) + offsetY + (GameTables.itemHeight / 2);

            if (screenX > Camera.cameraX - frameWidth
                    && screenX < Camera.cameraX + GameTables.screenWidth
                    && screenY > Camera.cameraY - frameHeight
                    && screenY < Camera.cameraY + GameTables.screenHeight) {
                g.setClip(screenX, screenY, frameWidth, frameHeight);
                g.drawImage(images[imageIndex], screenX - anchorX, screenY - anchorY, 0);
            }
        }
    }
}
