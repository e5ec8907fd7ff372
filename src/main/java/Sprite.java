import javax.microedition.lcdui.Graphics;

/**
 * One image of a sprite set. The game's art is missing: a sprite draws a plain rectangle
 * of its size in the flat colour of its set, placed by its origin like the image would be.
 */
public final class Sprite {

    public short width;
    public short height;
    private final int originX;
    private final int originY;
    private final int colour;

    Sprite(int width, int height, int originX, int originY, int colour) {
        // Sizes are kept as short; larger values wrap.
        this.width = (short) width;
        this.height = (short) height;
        this.originX = originX;
        this.originY = originY;
        this.colour = colour;
    }

    /** Draws the sprite with its origin at (x, y); transform 2 mirrors it left to right. */
    public final void draw(Graphics g, int x, int y, int transform) {
        int left = left(x, transform);
        g.setColor(colour);
        g.fillRect(left, y - originY, width, height);
        g.setColor(0);
        // One pixel less keeps the outline inside the filled area.
        g.drawRect(left, y - originY, width - 1, height - 1);
    }

    /** Left edge of the sprite drawn at x with the transform. */
    final int left(int x, int transform) {
        // Mirrored, the origin is measured from the right edge: width 20, origin 5, at x 100 the
        // left edge is 95 normally and 85 mirrored.
        return (transform & 2) != 0 ? x - (width - originX) : x - originX;
    }

    /** Top edge of the sprite drawn at y. */
    final int top(int y) {
        return y - originY;
    }
}
