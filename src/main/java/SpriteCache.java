/**
 * Shared sprite slots indexed by Npc.spriteIndex, filled lazily by MapData.load.
 */
public final class SpriteCache {
	public static Sprite[] sprites = new Sprite[32];
	public static Sprite effectSprite = null;
	public static int effectFrameCount = 0;
}
