import javax.microedition.lcdui.Graphics;

/**
 * A paddle in 8.8 fixed point: x is the centre, y the top edge, and it is 4 pixels high. The
 * player's paddle sits at the bottom of the table and the opponent's at the top. The width follows
 * size through Game.paddleSizes.
 *
 * State bits: 0x1 alive, 0x2 catch, 0x10 laser, 0x2000 dead until delay runs out. The bits 0x20 to
 * 0x1000 mark a size change in progress (Game.growPaddle and shrinkPaddle send one per step);
 * the paddle blinks until delay runs out.
 */
class Paddle
{
    int x;
    int y;
    int startY;
    int width;
    int size;
    int velocity;
    int state;
    int pendingState;
    int delay;
    Ball heldBall;
    boolean hit;
    int recoil;
    int recoilDir;
    static int[] slotTypes;
    static int[] slotTimers;
    static int[] slotValues;
    static int[] slotFrames;
    static int laserShots;
    static boolean firePressed;
    static boolean alertActive;
    static int effectTimer;
    static boolean effectPending;
    static boolean effectAlternate;
    static boolean moving;
    static Sprite sprite;
    
    Paddle(final int y) {
        // startY is kept so a dead paddle can go back to its row.
        this.startY = this.y = y;
        // 64 pixels, the middle of the 128-pixel screen.
        this.x = 16384;
        this.size = 2;
        this.width = Game.paddleSizes[this.size] << 8;
        this.state = 1;
        this.pendingState = 1;
    }
    
    static void init() {
        Paddle.sprite = new Sprite(28800);
    }
    
    int getLeft() {
        return this.x - this.width / 2;
    }
    
    int getRight() {
        return this.x + this.width / 2;
    }
    
    int getTop() {
        return this.y;
    }
    
    int getBottom() {
        // 1024 is 4 pixels in 8.8.
        return this.y + 1024;
    }
    
    int getMinX() {
        return this.getLeft();
    }
    
    int getMaxX() {
        return this.getRight();
    }
    
    /**
     * 8192 kills the paddle at once, and it stays dead for 10 frames; the caller then brings it back
     * with state = pendingState = 1. Any other value is a size-change bit, shown for 8 frames while
     * the other bits are kept. A dead paddle ignores both (the opponent stages send 8192 every frame
     * while no ball is in play).
     */
    void setState(final int stateBit) {
        // This checks pendingState, so the paddle ignores changes from the moment 8192 is set
        // until the caller resets pendingState.
        if ((this.pendingState & 0x2000) != 0) {
            return;
        }
        if (stateBit == 8192) {
            this.state = 8192;
            this.pendingState = 8192;
            this.delay = 10;
            return;
        }
        // Drops any earlier size-change bit, so only the newest one is shown.
        this.pendingState &= ~0x1FE0;
        // Only state gets the bit. When delay runs out, pendingState replaces state and the
        // blinking ends.
        this.state = this.pendingState | stateBit;
        this.delay = 8;
    }
    
    /**
     * Holding a direction speeds the paddle up from 2 to 6 pixels per frame (times
     * Game.dpadScale); a new press or a turn starts slow again. The edges stay inside the table
     * walls at 2304 and 30464, and reaching a wall stops it.
     */
    void move(final boolean right) {
        int step = Math.abs(this.velocity);
        // The speed resets to 2 on a new press, when the paddle is standing still, or when it
        // turns.
        if (!Paddle.moving || step == 0 || this.velocity > 0 != right) {
            step = 2;
        }
        else if (step < 6) {
            ++step;
        }
        Paddle.moving = true;
        this.velocity = right ? step : -step;
        // The multiplication binds before the shift. For example, step 2 with dpadScale 1 gives
        // 512, which is 2 pixels.
        this.x += this.velocity * Game.dpadScale << 8;
        if (this.x - this.width / 2 < 2304) {
            this.x = 2304 + this.width / 2;
            this.velocity = 0;
        }
        if (this.x + this.width / 2 > 30464) {
            this.x = 30464 - this.width / 2;
            this.velocity = 0;
        }
    }
    
    /**
     * Once per play frame: count delay down and then apply pendingState (a dead paddle also goes
     * back to its row, since Game sinks it after a lost life), carry the held ball, and let the
     * recoil of a hit settle by one pixel per frame.
     */
    void update() {
        this.width = Game.paddleSizes[this.size] << 8;
        // pendingState is applied once, on the frame delay reaches 0. A delay of 0 means nothing
        // is pending.
        if (this.delay > 0 && --this.delay == 0) {
            this.state = this.pendingState;
            if ((this.state & 0x2000) != 0) {
                this.y = this.startY;
            }
        }
        if (!Paddle.moving) {
            this.velocity = 0;
        }
        // A caught ball has velY 0 and keeps its offset from the centre in velX; a served ball sits
        // in the middle.
        if (this.heldBall != null) {
            this.heldBall.posX = (this.heldBall.velY == 0) ? (this.x + this.heldBall.velX) : this.x;
            this.heldBall.posY = this.y - this.heldBall.halfSize;
        }
        if (this.recoil != 0) {
            this.recoil += this.recoilDir;
        }
        this.hit = false;
    }
    
    /**
     * The flag picks palette 1 for the opponent. Nothing is drawn while dead, and the paddle blinks
     * during a size change.
     */
    void draw(final Graphics graphics, final boolean opponent) {
        if ((this.state & 0x2000) != 0) {
            return;
        }
        // The paddle is hidden while bit 2 of delay is set, so it blinks in runs of two frames.
        if ((this.state & 0x1FE0) != 0 && (this.delay & 2) != 0) {
            return;
        }
        Paddle.sprite.paletteIndex = opponent ? 1 : 0;
        Paddle.sprite.paintFrame(this.size, this.x - this.width / 2 >> 8, (this.y >> 8) + this.recoil, 0);
    }
    
    /**
     * Called on every fire press. With the laser on, each press spends one shot on the lowest brick
     * straight above the paddle's centre (an unbreakable one stops it); the laser goes off with the
     * last shot.
     */
    void fireLaser() {
        if (!Paddle.firePressed) {
            return;
        }
        // Clearing the flag makes each press fire once.
        Paddle.firePressed = false;
        if ((this.state & 0x10) == 0 || Paddle.laserShots <= 0) {
            return;
        }
        // The laser bit is cleared in pendingState too, so the end of a size change does not bring
        // the laser back.
        if (--Paddle.laserShots == 0) {
            this.state &= ~0x10;
            this.pendingState &= ~0x10;
        }
        final int column = (this.x - 2304) / 2560 - Level.originX;
        if (column < 0 || column >= Level.columns) {
            return;
        }
        // Scans from the bottom row up. hit leaves type 31 standing, but the shot still ends
        // there.
        for (int row = Level.rows - 1; row >= 0; --row) {
            if (Game.levelScreen.cells[column][row] != 0) {
                Game.levelScreen.hit(column, row);
                return;
            }
        }
    }
    
    /**
     * A caught ball leaves at the angle a bounce at its spot would give; a served ball keeps its
     * sideways speed. Either way it goes up.
     */
    void releaseBall() {
        final Ball ball = this.heldBall;
        this.heldBall = null;
        if (ball.velY == 0) {
            // velX holds the offset from the centre, and ±width / 2 maps to ±speed. For example,
            // an offset of width / 4 gives speed / 2.
            ball.velX = ball.velX * 2 * ball.speed / this.width;
            ball.velY = -ball.speed;
        }
        else {
            ball.velY = -Math.abs(ball.velY);
        }
        ball.normalizeVelocity();
    }
}
