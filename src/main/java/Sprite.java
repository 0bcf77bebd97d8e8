/*
 * Loads a sprite animation from a binary resource and draws it. The file lists sheet rectangles,
 * then parts that place those rectangles with an offset and transform, then frames that choose
 * parts and carry a frame-wide transform. The constructor reads everything into int tables, each
 * row led by its length and counts, and loads the sheet image through BaseScene.loadImage. Callers
 * pick a frame with setFrame and a part with setPart. paintFrame then draws that part's pieces
 * around offsetX and offsetY, merging transforms through rotations when the frame transform is
 * nonzero.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Sprite(String path, String resourceName) {
        this.currentFrame = 0;
        this.currentPart = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.loaded = false;

        try {
            InputStream input = this.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(input);
            // A wrong leading int aborts loading through the catch. loaded stays false, so
            // paintFrame draws nothing.
            if(stream.readInt() != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            }

            this.flags = stream.readByte();
            // Flag bit 0 selects the two-int-per-part frame layout read below.
            if((this.flags & 1) != 0) {
                this.shortFrames = true;
            }

            // Each source rectangle is x, y, width and height within the sheet image.
            this.rectCount = stream.readInt();
            this.sourceRects = new int[this.rectCount][4];

            for(int index = 0; index < this.rectCount; ++index) {
                this.sourceRects[index][0] = stream.readInt();
                this.sourceRects[index][1] = stream.readInt();
                this.sourceRects[index][2] = stream.readInt();
                this.sourceRects[index][3] = stream.readInt();
            }

            this.frameDataCount = stream.readInt();
            this.frameParts = new int[this.frameDataCount][];

            for(int index = 0; index < this.frameDataCount; ++index) {
                // rectCount is reused as each part's piece count, so after loading it holds the
                // last part's count rather than the number of sheet rectangles.
                this.rectCount = stream.readInt();
                int extraCount = stream.readInt();
                // Row layout: [0] total length, [1] piece count, [2] extra count, then four ints
                // per piece (rect index, x, y, transform) and four per extra entry. Example: 2
                // pieces and 1 extra give 2*4+1*4+3 = 15 ints.
                int length = this.rectCount * 4 + extraCount * 4 + 3;
                this.frameParts[index] = new int[length];
                this.frameParts[index][0] = length;
                this.frameParts[index][1] = this.rectCount;
                this.frameParts[index][2] = extraCount;
                int offset = 3;

                for(int part = 0; part < this.rectCount; ++part) {
                    this.frameParts[index][0 + offset] = stream.readInt();
                    this.frameParts[index][1 + offset] = stream.readInt();
                    this.frameParts[index][2 + offset] = stream.readInt();
                    this.frameParts[index][3 + offset] = stream.readInt();
                    offset += 4;
                }

                for(int part = 0; part < extraCount; ++part) {
                    this.frameParts[index][0 + offset] = stream.readInt();
                    this.frameParts[index][1 + offset] = stream.readInt();
                    this.frameParts[index][2 + offset] = stream.readInt();
                    this.frameParts[index][3 + offset] = stream.readInt();
                    offset += 4;
                }
            }

            this.frameCount = stream.readInt();
            this.frames = new int[this.frameCount][];
            if(this.shortFrames) {
                // each part is stored as two ints
                for(int index = 0; index < this.frameCount; ++index) {
                    int partCount;
                    // Row layout: [0] length, [1] part count, [2] frame transform, then two ints
                    // per part, of which paintFrame reads the first as the part index. Example: 3
                    // parts give 3*2+3 = 9 ints.
                    int length = (partCount = stream.readInt()) * 2 + 3;
                    this.frames[index] = new int[length];
                    this.frames[index][0] = length;
                    this.frames[index][1] = partCount;
                    this.frames[index][2] = stream.readInt();
                    int offset = 3;

                    for(int part = 0; part < partCount; ++part) {
                        this.frames[index][offset] = stream.readInt();
                        this.frames[index][offset + 1] = stream.readInt();
                        offset += 2;
                    }
                }
            } else {
                for(int index = 0; index < this.frameCount; ++index) {
                    int partCount;
                    // One int per part: 3 parts give 3+3 = 6 ints.
                    int length = (partCount = stream.readInt()) + 3;
                    this.frames[index] = new int[length];
                    this.frames[index][0] = length;
                    this.frames[index][1] = partCount;
                    this.frames[index][2] = stream.readInt();
                    int offset = 3;

                    for(int part = 0; part < partCount; ++part) {
                        this.frames[index][offset] = stream.readInt();
                        ++offset;
                    }
                }
            }

            this.image = BaseScene.loadImage(resourceName, 0L);
            // loaded turns true only after every table and the image have been read.
            this.loaded = true;
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * currentPart resets to 0 so a part index from the previous frame is not carried over.
     */
    public final void setFrame(int frame) {
        if(frame >= 0 && frame < this.frameCount) {
            this.currentFrame = frame;
            this.currentPart = 0;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final void setPart(int part) {
        // The bound is the current frame's part count, so when changing both, call setFrame before
        // setPart.
        if(part >= 0 && part < this.getPartCount()) {
            this.currentPart = part;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Replaces the current frame's transform with column 2 of its cornerMap row, editing the
     * frames table in place so every later draw of that frame uses it. This swaps 0 with 2 and 1
     * with 3.
     */
    public final void toggleMirror() {
        int rotation = this.frames[this.currentFrame][2];
        this.frames[this.currentFrame][2] = cornerMap[rotation][2];
    }

    public final int getPartCount() {
        return this.frames[this.currentFrame][1];
    }

    public final void paintFrame(Graphics g) {
        // A null Graphics throws even when the sprite failed to load.
        if(g == null) {
            throw new NullPointerException();
        } else {
            if(this.loaded) {
                int rotation;
                if((rotation = this.frames[this.currentFrame][2]) == 0) {
                    // The part index sits after the 3-int header, at slot currentPart*2 in the
                    // two-int layout and at currentPart otherwise.
                    int partIndex = this.frames[this.currentFrame][(this.shortFrames ? this.currentPart * 2 : this.currentPart) + 3];
                    int pieceCount = this.frameParts[partIndex][1];
                    int offset = 3;

                    for(int piece = 0; piece < pieceCount; ++piece) {
                        int rectIndex = this.frameParts[partIndex][0 + offset];
                        int x = this.frameParts[partIndex][1 + offset] + this.offsetX;
                        int y = this.frameParts[partIndex][2 + offset] + this.offsetY;
                        int transform = this.frameParts[partIndex][3 + offset];
                        int srcX = this.sourceRects[rectIndex][0];
                        int srcY = this.sourceRects[rectIndex][1];
                        int width = this.sourceRects[rectIndex][2];
                        int height = this.sourceRects[rectIndex][3];
                        // With frame transform 0, each piece keeps its own transform and its
                        // stored offset from the origin.
                        drawRegion(g, this.image, srcX, srcY, width, height, transform, x, y, 0);
                        offset += 4;
                    }
                } else {
                    int partIndex = this.frames[this.currentFrame][(this.shortFrames ? this.currentPart * 2 : this.currentPart) + 3];
                    int pieceCount = this.frameParts[partIndex][1];
                    int offset = 3;

                    for(int piece = 0; piece < pieceCount; ++piece) {
                        int rectIndex = this.frameParts[partIndex][0 + offset];
                        int x = this.frameParts[partIndex][1 + offset] + this.offsetX;
                        int y = this.frameParts[partIndex][2 + offset] + this.offsetY;
                        int transform = this.frameParts[partIndex][3 + offset];
                        int srcX = this.sourceRects[rectIndex][0];
                        int srcY = this.sourceRects[rectIndex][1];
                        int width = this.sourceRects[rectIndex][2];
                        int height = this.sourceRects[rectIndex][3];
                        // dx and dy are the origin minus the piece position, that is, the stored
                        // offset negated.
                        int dx = this.offsetX - x;
                        int dy = this.offsetY - y;
                        // Row is the piece transform and column the frame transform. Example:
                        // piece 1 under frame 2 gives rotations[1][2] = 3.
                        int combined = rotations[transform][rotation];
                        // mirror or rotate the piece position around the sprite origin
                        switch(rotation) {
                        case 1:
                            // Mirrors y about the origin. Example: a piece at stored y 10 with
                            // height 20 lands at offsetY-30, so its rows span -30 to -10.
                            y = this.offsetY - (height - dy);
                            break;
                        case 2:
                            x = this.offsetX - (width - dx);
                            break;
                        case 3:
                            x = this.offsetX - (width - dx);
                            y = this.offsetY - (height - dy);
                            break;
                        case 4:
                            // Transforms 4 to 7 swap axes: the stored y offset feeds x and the
                            // stored x feeds y, with width and height exchanged.
                            x = this.offsetX - dy;
                            y = this.offsetY - dx;
                            break;
                        case 5:
                            x = this.offsetX - (height - dy);
                            y = this.offsetY - dx;
                            break;
                        case 6:
                            x = this.offsetX - dy;
                            y = this.offsetY - (width - dx);
                            break;
                        case 7:
                            x = this.offsetX - (height - dy);
                            y = this.offsetY - (width - dx);
                        }

                        drawRegion(g, this.image, srcX, srcY, width, height, combined, x, y, 0);
                        offset += 4;
                    }
                }
            }

        }
    }

    public int currentFrame;
    public int currentPart;
    public int frameCount;
    public int[][] frames;
    public int frameDataCount;
    public int[][] frameParts;
    public Image image;
    /**
     * The sprite origin on screen, which every piece offset is added to.
     */
    public int offsetX;
    public int offsetY;
    public int rectCount;
    public int[][] sourceRects;
    public boolean loaded;
    /**
     * Merges a piece transform (row) with the frame transform (column). Row 0 and column 0 leave
     * the other transform unchanged.
     */
    public static int[][] rotations = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};
    public byte flags;
    public static int[][] cornerMap = new int[][]{{6, 5, 2, 1}, {7, 4, 3, 0}, {4, 7, 0, 3}, {5, 6, 1, 2}, {1, 2, 5, 6}, {0, 3, 4, 7}, {3, 0, 7, 4}, {2, 1, 6, 5}};
    public boolean shortFrames;

    private static void drawRegion(Graphics g, Image source, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // The clip is set to the target rectangle and is not restored afterwards, so callers
        // inherit it. Transforms 4 to 7 draw the region height wide and width tall.
        g.setClip(x, y, transform < 4 ? width : height, transform < 4 ? height : width);
        g.drawRegion(source, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
