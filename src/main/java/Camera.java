import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tiled background of a level: a map of tiles cut from one tile image, with the sprite
 * parts that the level bakes into it, seen through a view of a fixed size.
 * The view is kept in a buffer that is redrawn when the camera moves, when parts are added,
 * or when it is older than the delay.
 */
public final class Camera {

    private final int viewWidth;
    private final int viewHeight;
    private int cols;
    private int rows;
    private int tileWidth;
    private int tileHeight;
    private Image tiles;
    private int tilesPerRow;
    private short[] cells;
    private Sprite[] parts = new Sprite[0];
    private int[] partX = new int[0];
    private int[] partY = new int[0];
    private int[] partTransform = new int[0];
    private int partCount;
    private boolean sortByY;
    private int x;
    private int y;
    private int delay;
    private long drawnAt;
    private boolean dirty = true;
    private Image buffer;

    private Camera(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public static Camera create(int width, int height) {
        return new Camera(width, height);
    }

    public final void init(int cols, int rows, Image tiles, int tileWidth, int tileHeight) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = tiles;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // At least 1, so the modulo in drawTile never divides by zero; a 64-pixel-wide image of
        // 16-pixel tiles gives 4 tiles per row.
        this.tilesPerRow = tiles == null ? 1 : Math.max(1, tiles.getWidth() / tileWidth);
        // A new map starts with every cell at 0, that is empty; the tiles of an earlier map are
        // dropped.
        this.cells = new short[cols * rows];
        this.dirty = true;
    }

    /** Sets the tile of a cell: 0 is empty, n is the n-th tile of the tile image. */
    public final void setCell(int col, int row, int tile) {
        // Cells outside the map are ignored and do not mark the view for redrawing.
        if (col >= 0 && col < cols && row >= 0 && row < rows) {
            cells[col + row * cols] = (short) tile;
            dirty = true;
        }
    }

    /** The longest time in ms that the buffered view is shown before it is drawn again. */
    public final void setDelay(int ms) {
        delay = ms;
    }

    /** Makes room for count baked parts; a tall map keeps them in order of y, a wide one of x. */
    public final void setLayers(int count, boolean tall) {
        sortByY = tall;
        if (count > parts.length) {
            Sprite[] p = new Sprite[count];
            int[] px = new int[count];
            int[] py = new int[count];
            int[] pt = new int[count];
            System.arraycopy(parts, 0, p, 0, partCount);
            System.arraycopy(partX, 0, px, 0, partCount);
            System.arraycopy(partY, 0, py, 0, partCount);
            System.arraycopy(partTransform, 0, pt, 0, partCount);
            parts = p;
            partX = px;
            partY = py;
            partTransform = pt;
        }
    }

    /** Bakes a sprite into the background at world position (x, y). */
    public final void addSprite(Sprite sprite, int x, int y, int transform) {
        if (sprite == null) {
            return;
        }
        if (partCount == parts.length) {
            // A full list grows by 16 places, keeping the current sort axis.
            setLayers(partCount + 16, sortByY);
        }
        // insertion in order of the sort axis, later parts over earlier ones at equal keys
        int key = sortByY ? y : x;
        int i = partCount;
        // The strict comparison stops before equal keys, so a later part at the same key comes
        // after them and is drawn over them.
        while (i > 0 && (sortByY ? partY[i - 1] : partX[i - 1]) > key) {
            parts[i] = parts[i - 1];
            partX[i] = partX[i - 1];
            partY[i] = partY[i - 1];
            partTransform[i] = partTransform[i - 1];
            i--;
        }
        parts[i] = sprite;
        partX[i] = x;
        partY[i] = y;
        partTransform[i] = transform;
        partCount++;
        dirty = true;
    }

    public final void moveTo(int x, int y) {
        if (x != this.x || y != this.y) {
            this.x = x;
            this.y = y;
            dirty = true;
        }
    }

    /** Paints the view at (0, 0) of the graphics' current translation. */
    public final void paint(Graphics g) {
        long now = System.currentTimeMillis();
        if (buffer == null) {
            buffer = Image.createImage(viewWidth, viewHeight);
        }
        // A delay of 0 or less redraws only when something changed; && binds before ||.
        if (dirty || delay > 0 && now - drawnAt > delay) {
            drawView(buffer.getGraphics());
            dirty = false;
            drawnAt = now;
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawView(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        // Division rounds toward zero and the clamp keeps a negative camera position on column or
        // row 0.
        int firstCol = Math.max(0, x / tileWidth);
        int firstRow = Math.max(0, y / tileHeight);
        // One column past the view's edge can be included: x 0, width 240, tiles 16 gives 15, a
        // column that starts at 240 and is clipped away.
        int lastCol = Math.min(cols - 1, (x + viewWidth) / tileWidth);
        int lastRow = Math.min(rows - 1, (y + viewHeight) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = cells[col + row * cols];
                if (tile > 0) {
                    // Cell value n draws tile index n - 1, since 0 means empty.
                    drawTile(g, tile - 1, col * tileWidth - x, row * tileHeight - y);
                }
            }
        }
        // Parts are drawn in world coordinates; the translation must be undone after the loop so
        // the tiles of the next redraw are not shifted.
        g.translate(-x, -y);
        for (int i = 0; i < partCount; i++) {
            Sprite s = parts[i];
            int left = s.left(partX[i], partTransform[i]);
            int top = s.top(partY[i]);
            // Only parts whose box overlaps the view are drawn; the box uses the same mirrored
            // left edge as Sprite.draw.
            if (left < x + viewWidth && left + s.width > x && top < y + viewHeight && top + s.height > y) {
                s.draw(g, partX[i], partY[i], partTransform[i]);
            }
        }
        g.translate(x, y);
    }

    private void drawTile(Graphics g, int index, int sx, int sy) {
        if (tiles != null) {
            // Tiles are read row by row: index 5 with 4 tiles per row is at column 1, row 1 of the
            // image.
            int tx = index % tilesPerRow * tileWidth;
            int ty = index / tilesPerRow * tileHeight;
            // An index below the image's last full row of tiles falls through to a plain
            // rectangle.
            if (ty + tileHeight <= tiles.getHeight()) {
                g.drawRegion(tiles, tx, ty, tileWidth, tileHeight, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
        // The mask keeps each channel below 0x40, so adding 0x404040 never carries into the next
        // channel; every channel stays between 0x40 and 0x7F.
        g.setColor(0x404040 + (index * 0x1F3D5B & 0x3F3F3F));
        g.fillRect(sx, sy, tileWidth, tileHeight);
    }
}
