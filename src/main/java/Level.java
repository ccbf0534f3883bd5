import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The brick field of one level, read from a levels.dat record. Cells are 2560 x 1280 (10 x 5
 * pixels), indexed [column][row], and cell (0,0) sits originX, originY cells from the table corner
 * at 2304, 3840 (9, 15 pixels). Type 0 is an empty cell, 31 a brick that never breaks, and any
 * other type a brick that breaks in one hit. A state above 0 means the brick holds power-up kind
 * state - 1.
 */
class Level
{
    private static final int SOLID = 31;
    static int columns;
    static int rows;
    static int originX;
    static int originY;
    static int bricksLeft;
    /**
     * Bricks left that can break, and the highest that count reached, for the speed ramp.
     * peakBrickCount is kept above 0 because the speed divides by it.
     */
    static int brickCount;
    static int peakBrickCount;
    /**
     * Frames to wait once the field is clear; the level is won when it goes negative.
     */
    static int clearDelay;
    static boolean fixedSpeed;
    static boolean customTable;
    static boolean dirty;
    static boolean autoSpawn;
    static boolean scrolling;
    /**
     * Vertical shift of the drawn field in 8.8, slid toward targetOffset. rowShift counts rows
     * pushed in since the last draw; each one starts the field a row higher, so it slides down.
     */
    static int offset;
    static int targetOffset;
    static int rowShift;
    static Sprite sparkSprite;
    static Animation animation;
    int[][] cells;
    int[][] cellStates;
    
    /**
     * Record layout: columns, rows, originX, originY, flags (1 autoSpawn, 2 scrolling, 4
     * fixedSpeed), the spawn period in frames, then columns * rows types and as many states, each
     * one byte, row by row.
     */
    Level(final DataInputStream in) throws IOException {
        // Each call reads one byte as 0 to 255, or -1 at the end of the stream. The layout fields
        // are static, so loading a level replaces the previous level's settings.
        columns = in.read();
        rows = in.read();
        originX = in.read();
        originY = in.read();
        final int flags = in.read();
        autoSpawn = (flags & 1) != 0;
        scrolling = (flags & 2) != 0;
        fixedSpeed = (flags & 4) != 0;
        Game.spawnPeriod = in.read();
        this.cells = new int[columns][rows];
        this.cellStates = new int[columns][rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                this.cells[column][row] = in.read();
            }
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                this.cellStates[column][row] = in.read();
            }
        }
        // Clears any slide and pending row shift left over from the previous level.
        offset = 0;
        targetOffset = 0;
        rowShift = 0;
        clearDelay = 20;
        this.count();
        // Kept at least 1 even for a field with no breakable bricks, because the speed divides by
        // it.
        peakBrickCount = brickCount > 0 ? brickCount : 1;
        dirty = false;
        // Stops a spark still running from the previous level. The static animation has to exist
        // before any Level is built.
        animation.finished = true;
    }
    
    private void count() {
        bricksLeft = 0;
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                // Type 31 bricks are left out of the count, so a field holding only unbreakable
                // bricks counts as clear.
                if (this.cells[column][row] != 0 && this.cells[column][row] != SOLID) {
                    ++bricksLeft;
                }
            }
        }
        brickCount = bricksLeft;
    }
    
    /**
     * The flag repaints the whole screen; without it only the table is cleared. Bricks are drawn
     * every time, clipped to the table. Rows pushed in since the last draw start the slide here,
     * before the pushed cells are first shown.
     */
    void draw(final Graphics g, final boolean full) {
        if (rowShift != 0) {
            // One row is 5 pixels, or 1280 in 8.8. The field is drawn a row higher and
            // updateScroll brings it back 256 (one pixel) per call, so a single row takes 5 calls.
            offset -= rowShift * 1280;
            rowShift = 0;
        }
        g.setClip(0, 0, 128, 160);
        if (full) {
            g.setColor(0x303050);
            g.fillRect(0, 0, 128, 160);
        }
        g.setColor(0);
        // This black fill starts at y 13, two pixels above the brick clip at 15.
        g.fillRect(9, 13, 110, 127);
        g.setClip(9, 15, 110, 120);
        Sprite.graphics = g;
        // Pixel row of field row 0. For example, originY 2 and offset -512 give 15 + 10 - 2 = 23.
        final int top = 15 + originY * 5 + (offset >> 8);
        for (int column = 0; column < columns; column++) {
            for (int row = 0; row < rows; row++) {
                if (this.cells[column][row] != 0) {
                    Game.tileSprites[0].paintFrame(this.cells[column][row], 9 + (column + originX) * 10, top + row * 5, 0);
                }
            }
        }
        g.setClip(0, 0, 128, 160);
    }
    
    void update() {
        if (dirty) {
            this.count();
            dirty = false;
        }
        // Counting stops at -1. From 20 that takes 21 updates after the last brick goes.
        if (bricksLeft == 0 && clearDelay >= 0) {
            --clearDelay;
        }
    }
    
    void animate() {
        if (!animation.finished) {
            animation.draw(0, 0, 0, true, false);
        }
    }
    
    void updateScroll() {
        // Within one pixel the offset snaps to the target, so it never oscillates around it.
        if (Math.abs(targetOffset - offset) <= 256) {
            offset = targetOffset;
        }
        else {
            offset += offset < targetOffset ? 256 : -256;
        }
    }
    
    /**
     * Every 256 frames of play the field moves down one row, as long as its bottom row is empty.
     */
    void scroll() {
        if (!Game.ballLaunched || Game.animFrame % 256 != 0) {
            return;
        }
        // The field shifts only when every cell of the bottom row is empty.
        for (int column = 0; column < columns; column++) {
            if (this.cells[column][rows - 1] != 0) {
                return;
            }
        }
        for (int column = 0; column < columns; column++) {
            // Rows are copied from the bottom up, so each row is moved before it is overwritten.
            for (int row = rows - 1; row > 0; row--) {
                this.cells[column][row] = this.cells[column][row - 1];
                this.cellStates[column][row] = this.cellStates[column][row - 1];
            }
            this.cells[column][0] = 0;
            this.cellStates[column][0] = 0;
        }
        // The slide for this row starts at the next draw.
        ++rowShift;
        dirty = true;
    }
    
    /**
     * Puts a brick of the given type, holding a random power-up, on a random cell of the upper
     * half if that cell is empty. Nothing is added once the field is clear.
     */
    void spawnItem(final int type) {
        if (bricksLeft == 0) {
            return;
        }
        // With no columns bricksLeft is 0, so the early return also keeps this modulo off zero.
        // The remainder runs from -(columns - 1) to columns - 1, and abs folds it to 0 through
        // columns - 1.
        final int column = Math.abs(Game.random.nextInt() % columns);
        // (rows + 1) / 2 rows are eligible. For example, 5 rows allow rows 0 to 2, and 1 row
        // allows row 0.
        final int row = Math.abs(Game.random.nextInt() % ((rows + 1) / 2));
        if (this.cells[column][row] == 0) {
            this.cells[column][row] = type;
            // State 1 to 10, so power-up kinds 0 to 9.
            this.cellStates[column][row] = 1 + Math.abs(Game.random.nextInt() % 10);
            // The next update recounts, so the new brick delays the level's end.
            dirty = true;
        }
    }
    
    /**
     * Takes table cell coordinates. Cells outside the field read as -1, so not empty.
     */
    int cellAt(int column, int row) {
        column -= originX;
        row -= originY;
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return -1;
        }
        return this.cells[column][row];
    }
    
    private int columnAt(final int x) {
        // Negative values are rejected before dividing, because Java division truncates toward
        // zero and would turn -1 to -2559 into column 0. For example, fieldX 3 * 2560 + 100 is
        // column 3.
        final int fieldX = x - 2304 - originX * 2560;
        return (fieldX < 0 || fieldX / 2560 >= columns) ? -1 : fieldX / 2560;
    }
    
    private int rowAt(final int y) {
        // The offset is subtracted because the drawn field is shifted by it.
        final int fieldY = y - 3840 - originY * 1280 - offset;
        return (fieldY < 0 || fieldY / 1280 >= rows) ? -1 : fieldY / 1280;
    }
    
    private boolean solid(final int column, final int row) {
        // Only negatives are checked here, because columnAt and rowAt return -1 for anything
        // outside the field.
        return column >= 0 && row >= 0 && this.cells[column][row] != 0;
    }
    
    /**
     * Reflects the ball off the bricks under its four corners (mask bits: 1 bottom-right, 2
     * bottom-left, 4 top-right, 8 top-left) and hits each of those bricks. A type 2305 ball is not
     * reflected, so it goes through the bricks it breaks.
     */
    void collide(final Ball ball) {
        final int left = this.columnAt(ball.getLeft());
        // The right and bottom edges are exclusive, so a ball that only touches a brick's edge
        // does not count as inside it.
        final int right = this.columnAt(ball.getRight() - 1);
        final int top = this.rowAt(ball.getTop());
        final int bottom = this.rowAt(ball.getBottom() - 1);
        int mask = 0;
        if (this.solid(right, bottom)) {
            mask |= 1;
        }
        if (this.solid(left, bottom)) {
            mask |= 2;
        }
        if (this.solid(right, top)) {
            mask |= 4;
        }
        if (this.solid(left, top)) {
            mask |= 8;
        }
        if (mask == 0) {
            return;
        }
        // The reflection uses the mask built before any brick breaks. When several corners fall in
        // the same cell, the later hits find that cell empty and do nothing.
        ball.reflect(mask, 2560, 1280);
        this.hit(right, bottom);
        this.hit(left, bottom);
        this.hit(right, top);
        this.hit(left, top);
    }
    
    /**
     * Breaks the brick at a field cell, dropping its power-up; empty cells and type 31 stay. Also
     * the paddle's laser shot.
     */
    void hit(final int column, final int row) {
        if (!this.solid(column, row) || this.cells[column][row] == SOLID) {
            return;
        }
        // Top-left of the brick on the table in 8.8, including the current slide.
        final int x = (column + originX) * 2560 + 2304;
        final int y = (row + originY) * 1280 + 3840 + offset;
        this.cells[column][row] = 0;
        if (this.cellStates[column][row] != 0) {
            // Spawned one pixel right of the brick's left edge.
            Game.spawnPowerUp(this.cellStates[column][row] - 1, x + 256, y);
            this.cellStates[column][row] = 0;
        }
        dirty = true;
        // restart the spark on the broken brick
        animation.setPosition(x + 1280, y + 640);
        animation.setSequence(0);
        animation.frameIndex = 0;
        animation.frameTimer = 0;
        animation.finished = false;
    }
    
    /**
     * The rectangle is top-left and size in 8.8, relative to the table corner at 2304, 3840. A
     * ball overlapping it is pushed out along the shallower side and sent away from it.
     */
    boolean bounceBallOffRect(final Ball ball, final int x, final int y, final int width, final int height) {
        final int left = ball.getLeft() - 2304;
        final int right = ball.getRight() - 2304;
        final int top = ball.getTop() - 3840;
        final int bottom = ball.getBottom() - 3840;
        // Touching edges do not count as overlap.
        if (right <= x || left >= x + width || bottom <= y || top >= y + height) {
            return false;
        }
        final int dx = Math.min(right - x, x + width - left);
        final int dy = Math.min(bottom - y, y + height - top);
        // On a tie the ball is pushed out vertically.
        if (dx < dy) {
            if (right - x < x + width - left) {
                ball.posX -= right - x;
                // abs sets the direction whatever the incoming sign, so a ball already moving away
                // keeps going away.
                ball.velX = -Math.abs(ball.velX);
            }
            else {
                ball.posX += x + width - left;
                ball.velX = Math.abs(ball.velX);
            }
        }
        else if (bottom - y < y + height - top) {
            ball.posY -= bottom - y;
            ball.velY = -Math.abs(ball.velY);
        }
        else {
            ball.posY += y + height - top;
            ball.velY = Math.abs(ball.velY);
        }
        return true;
    }
}
