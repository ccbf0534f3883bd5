/**
 * Drives a falling object whose x and y are pixels times 256. update adds fallSpeed (512, or two
 * pixels) when asked, then draws and advances the animation while the object is still above the
 * floor; the overlap tests against a Paddle use the same fixed-point scale.
 */
class Actor
{
    int x;
    int y;
    int layer;
    Animation animation;
    int fallSpeed;
    
    Actor(final Sprite sprite) {
        this.fallSpeed = 512;
        this.animation = new Animation(sprite);
    }
    
    boolean onGround() {
        // The floor is pixel row 135 less the current frame height; for example a 10-pixel-tall
        // frame lands once y reaches 125 << 8 = 32000.
        return this.y >> 8 >= 135 - this.animation.getHeight();
    }
    
    void update(final boolean fall) {
        if (fall) {
            this.y += this.fallSpeed;
        }
        if (!this.onGround()) {
            this.animation.setPosition(this.x, this.y);
            // An offsetX of -1 places the drawing one pixel right of x.
            this.animation.draw(-1, 0, 0, true, false);
        }
    }
    
    /**
     * Overlap test in 8.8 fixed point, with frame sizes shifted up by 8; the box is always taken
     * as 768 units (three pixels) tall, whatever the paddle's real bottom edge is.
     */
    public boolean intersects(final Paddle paddle) {
        final int overlapLeft = Math.max(this.x, paddle.getLeft());
        final int overlapTop = Math.max(this.y, paddle.getTop());
        final int overlapRight = Math.min(this.x + (this.animation.getWidth() << 8), paddle.getRight());
        final int overlapBottom = Math.min(this.y + (this.animation.getHeight() << 8), paddle.getTop() + 768);
        return overlapLeft < overlapRight && overlapTop < overlapBottom;
    }
    
    public static boolean intersects(final int x, final int y, final int width, final int height, final Paddle paddle) {
        final int overlapLeft = Math.max(x, paddle.getLeft());
        final int overlapTop = Math.max(y, paddle.getTop());
        final int overlapRight = Math.min(x + (width << 8), paddle.getRight());
        final int overlapBottom = Math.min(y + (height << 8), paddle.getTop() + 768);
        return overlapLeft < overlapRight && overlapTop < overlapBottom;
    }
}
