/**
 * One cell of Character's reach search: a tile and the movement steps left on it.
 */
public final class PathNode {

    public int tileX;
    public int tileY;
    public int steps;

    public PathNode(int tileX, int tileY, int steps) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.steps = steps;
    }

}
