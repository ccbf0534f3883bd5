/*
 * Moves one ball through a walled playfield in 8.8 fixed point (pixels times 256), with a left
 * wall at 2304, a right wall at 30464, a top wall at 3328 and no bottom wall. update moves the
 * ball and handles the walls, reflect turns it off a grid cell, and bounceOffPaddle and
 * collidesWith deal with the paddle. Most bounce paths add speed, and normalizeVelocity rescales
 * the velocity vector to that speed while capping how flat it may get. Animation sequences, the
 * shared bounce state and the wall-bounce value live in static Game and Paddle fields that every
 * ball reads or writes.
 */
import javax.microedition.lcdui.Graphics;

class Ball
{
    int posX;
    int posY;
    int startX;
    int startY;
    /**
     * halfSize is half of type, so the default type 1536 gives 768 units, three pixels, on each
     * side of the centre.
     */
    int halfSize;
    int velX;
    int velY;
    int speed;
    Animation animation;
    int type;
    boolean reachedPaddleLine;
    boolean caught;
    /**
     * Counts down from 6 after a bounce; update shows sequence 4 at 6 and sequence 3 at 3, then
     * sequence 0 once it reaches zero.
     */
    int animPhase;
    int bounceTimer;
    boolean isPlayer;
    
    Ball(final int startX, final int startY, final int velX, final int velY) {
        this.reachedPaddleLine = false;
        this.animPhase = 0;
        this.startX = this.posX = startX;
        this.startY = this.posY = startY;
        this.velX = velX;
        this.velY = velY;
        this.type = 1536;
        this.halfSize = this.type / 2;
        // In challenge mode or at a fixed level speed a ball always starts at 1280. Otherwise the
        // first ball made after a level speed is armed takes 832 + 5 per level (level 4 gives 852)
        // and clears the flag, so later balls use Game.baseBallSpeed().
        if (Game.challengeMode || Level.fixedSpeed) {
            this.speed = 1280;
        }
        else if (Game.levelSpeedPending) {
            this.speed = 832 + 5 * Game.currentLevel;
            Game.levelSpeedPending = false;
        }
        else {
            this.speed = Game.baseBallSpeed();
        }
        this.isPlayer = false;
        // A ball created at rest keeps zero velocity, since normalizeVelocity would turn a zero
        // vertical speed into 832.
        if (this.velX != 0 || this.velY != 0) {
            this.normalizeVelocity();
        }
        this.animation = new Animation(Game.ballSprite);
    }
    
    /**
     * Copies position, velocity, type, half size and speed, and takes the source's current
     * position as its start; it gets a fresh animation, leaves isPlayer false and does not
     * renormalize.
     */
    Ball(final Ball ball) {
        this.reachedPaddleLine = false;
        this.animPhase = 0;
        this.startX = this.posX = ball.posX;
        this.startY = this.posY = ball.posY;
        this.velX = ball.velX;
        this.velY = ball.velY;
        this.type = ball.type;
        this.halfSize = ball.halfSize;
        this.speed = ball.speed;
        this.animation = new Animation(Game.ballSprite);
    }
    
    /**
     * Refuses to bounce when the ball already moves the way the flag rules out (up when the flag
     * is set, down when it is clear). Otherwise it flips the vertical direction and takes the
     * horizontal speed from the first argument at five quarters.
     */
    boolean bounceOffPaddle(final int horizontalVelocity, final int halfPaddleVelocity, final boolean hitFromBelow) {
        if (this.velY < 0 && hitFromBelow) {
            return false;
        }
        if (this.velY > 0 && !hitFromBelow) {
            return false;
        }
        this.velX = horizontalVelocity * 5 / 4;
        this.velY = -this.velY;
        if (Game.bounceState == 0) {
            Game.bounceState = 1;
        }
        // Each paddle bounce adds 3 plus a quarter of the level, for example 5 at level 8, before
        // the vector is rescaled.
        this.speed += 3 + Game.currentLevel / 4;
        this.normalizeVelocity();
        return true;
    }
    
    void reflect(final int cornerMask, final int cellWidth, final int cellHeight) {
        // A type 2305 ball passes through cells without any change to course, speed or position.
        if (this.type == 2305) {
            return;
        }
        final byte direction = this.getDirection();
        // Shifting to coordinates relative to (2304, 3840) makes the remainders below the ball's
        // offset inside its cell; the shift is undone after renormalizing.
        this.posX -= 2304;
        this.posY -= 3840;
        this.bounceTimer = 0;
        this.animPhase = 6;
        if (Game.bounceState == 0) {
            Game.bounceState = 1;
        }
        // Adds 4 plus a quarter of the level, one more than a wall or paddle bounce.
        this.speed += 4 + Game.currentLevel / 4;
        // When a one-bit mask equals the direction, the axis is picked by comparing offsets; other
        // one- or two-bit masks flip one axis chosen by direction. Masks 6, 9 and any with three
        // or four bits flip both axes. A mask of 0 flips nothing but still adds speed.
        switch (cornerMask) {
            case 1: {
                switch (direction) {
                    case 1: {
                        // Example: a left offset of 600 against a top offset of 200 reverses the
                        // horizontal velocity; equal offsets also reverse it.
                        if (this.getLeft() % cellWidth >= this.getTop() % cellHeight) {
                            this.velX = -this.velX;
                            break;
                        }
                        this.velY = -this.velY;
                        break;
                    }
                    case 4: {
                        this.velX = -this.velX;
                        break;
                    }
                    case 2: {
                        this.velY = -this.velY;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (direction) {
                    case 2: {
                        if (this.getRight() % cellWidth >= this.getTop() % cellHeight) {
                            this.velX = -this.velX;
                            break;
                        }
                        this.velY = -this.velY;
                        break;
                    }
                    case 8: {
                        this.velX = -this.velX;
                        break;
                    }
                    case 1: {
                        this.velY = -this.velY;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (direction) {
                    case 1:
                    case 2: {
                        this.velY = -this.velY;
                        break;
                    }
                    case 4:
                    case 8: {
                        this.velX = -this.velX;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (direction) {
                    case 4: {
                        if (this.getLeft() % cellWidth >= this.getBottom() % cellHeight) {
                            this.velX = -this.velX;
                            break;
                        }
                        this.velY = -this.velY;
                        break;
                    }
                    case 8: {
                        this.velY = -this.velY;
                        break;
                    }
                    case 1: {
                        this.velX = -this.velX;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (direction) {
                    case 1:
                    case 4: {
                        this.velX = -this.velX;
                        break;
                    }
                    case 8:
                    case 2: {
                        this.velY = -this.velY;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 6:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15: {
                this.velX = -this.velX;
                this.velY = -this.velY;
                break;
            }
            case 8: {
                switch (direction) {
                    case 8: {
                        if (this.getRight() % cellWidth >= this.getBottom() % cellHeight) {
                            this.velX = -this.velX;
                            break;
                        }
                        this.velY = -this.velY;
                        break;
                    }
                    case 4: {
                        this.velY = -this.velY;
                        break;
                    }
                    case 2: {
                        this.velX = -this.velX;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (direction) {
                    case 1:
                    case 4: {
                        this.velY = -this.velY;
                        break;
                    }
                    case 8:
                    case 2: {
                        this.velX = -this.velX;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (direction) {
                    case 1:
                    case 2: {
                        this.velX = -this.velX;
                        break;
                    }
                    case 4:
                    case 8: {
                        this.velY = -this.velY;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
        this.normalizeVelocity();
        this.posX += 2304;
        this.posY += 3840;
    }
    
    void normalizeVelocity() {
        // Speed never drops below 512, and a zero vertical velocity becomes 832 downward, so the
        // ratio below never divides by zero.
        if (this.speed < 512) {
            this.speed = 512;
        }
        if (this.velY == 0) {
            this.velY = 832;
        }
        // limit how flat the angle may get
        if (Math.abs((this.velX << 8) / this.velY) > 384) {
            this.velX = Game.sign(this.velX) * (Math.abs(this.velY) * 384 >> 8);
        }
        // Both components are divided by what Game.intSqrt gives for the squared length and
        // multiplied by the target speed, which is 256 higher for types 2304 and 2305, so the
        // direction is kept while the length follows the speed.
        final int magnitude = Game.intSqrt(this.velX * this.velX + this.velY * this.velY);
        if (this.type == 2304 || this.type == 2305) {
            this.velX = (this.speed + 256) * this.velX / magnitude;
            this.velY = (this.speed + 256) * this.velY / magnitude;
        }
        else {
            this.velX = this.speed * this.velX / magnitude;
            this.velY = this.speed * this.velY / magnitude;
        }
    }
    
    void update() {
        // With no paddle effect running or pending, the ball's own state picks the sequence: 2 for
        // type 2304, 6 for 2305, 7 for a player ball, else the bounce countdown. During an effect
        // the sequence is 5 or 1. The paddle's held ball, if any, copies each choice except the
        // countdown's sequences 4 and 3.
        if (Paddle.effectTimer <= 0 && !Paddle.effectPending) {
            Paddle.effectPending = false;
            if (this.type == 2304 || this.type == 2305) {
                if (this.type == 2304) {
                    this.animation.setSequence(2);
                    if (Game.paddle.heldBall != null) {
                        Game.paddle.heldBall.animation.setSequence(2);
                    }
                }
                else {
                    this.animation.setSequence(6);
                    if (Game.paddle.heldBall != null) {
                        Game.paddle.heldBall.animation.setSequence(6);
                    }
                }
                this.animPhase = 0;
            }
            else if (this.isPlayer) {
                this.animation.setSequence(7);
                if (Game.paddle.heldBall != null) {
                    Game.paddle.heldBall.animation.setSequence(7);
                }
                this.animPhase = 0;
            }
            else if (this.animPhase == 0) {
                this.animation.setSequence(0);
                if (Game.paddle.heldBall != null) {
                    Game.paddle.heldBall.animation.setSequence(0);
                }
            }
            else {
                if (this.animPhase == 6) {
                    this.animation.setSequence(4);
                }
                else if (this.animPhase == 3) {
                    this.animation.setSequence(3);
                }
                --this.animPhase;
            }
        }
        else {
            if (Paddle.effectAlternate) {
                this.animation.setSequence(5);
                if (Game.paddle.heldBall != null) {
                    Game.paddle.heldBall.animation.setSequence(5);
                }
            }
            else {
                this.animation.setSequence(1);
                if (Game.paddle.heldBall != null) {
                    Game.paddle.heldBall.animation.setSequence(1);
                }
            }
            this.animPhase = 0;
        }
        // Outside challenge mode a zero component is nudged by 10 and the tick ends there, so the
        // ball does not move until both components are nonzero.
        if (!Game.challengeMode) {
            if (this.velY == 0) {
                this.velY += 10;
                return;
            }
            if (this.velX == 0) {
                this.velX += 10;
                return;
            }
        }
        // Speed is capped at 1408 and held at 1408 while a paddle effect timer runs; the velocity
        // only reflects this at the next normalizeVelocity call.
        if (this.speed > 1408 || Paddle.effectTimer > 0) {
            this.speed = 1408;
        }
        this.posY += Game.sign(this.posY) * this.velY;
        this.posX += Game.sign(this.posX) * this.velX;
        // Each wall hit clamps the ball's edge back to the wall, reverses one axis and restarts
        // the bounce countdown; only the right and top walls also add speed and renormalize.
        if (this.posX - this.halfSize <= 2304) {
            this.animPhase = 6;
            this.posX = 2304 + this.halfSize;
            this.velX = -this.velX;
            if (!this.isPlayer) {
                // Balls that are not player balls copy the current entry of Game.wallBounceValues.
                Game.wallBounceValue = Game.wallBounceValues[Game.wallBounceIndex];
            }
        }
        if (this.posX + this.halfSize >= 30464) {
            this.animPhase = 6;
            this.posX = 30464 - this.halfSize;
            this.velX = -this.velX;
            this.speed += 3 + Game.currentLevel / 4;
            if (Game.bounceState == 0) {
                Game.bounceState = 1;
            }
            if (!this.isPlayer) {
                Game.wallBounceValue = Game.wallBounceValues[Game.wallBounceIndex];
            }
            this.normalizeVelocity();
        }
        if (this.posY - this.halfSize <= 3328) {
            this.animPhase = 6;
            this.posY = 3328 + this.halfSize;
            this.velY = -this.velY;
            this.speed += 3 + Game.currentLevel / 4;
            if (Game.bounceState == 0) {
                Game.bounceState = 1;
            }
            if (!this.isPlayer) {
                Game.wallBounceValue = Game.wallBounceValues[Game.wallBounceIndex];
            }
            this.normalizeVelocity();
        }
    }
    
    void draw(final Graphics graphics) {
        // Nothing is drawn once the centre reaches pixel row 135 or below.
        if (this.posY >> 8 < 135) {
            this.animation.setPosition(this.posX, this.posY);
            this.animation.draw(0, 0, 0, true, false);
        }
    }
    
    /**
     * Vertical velocity grows downward, so 1 is down-right, 4 up-right, 2 down-left and 8 up-left;
     * a zero component counts as left or up.
     */
    public final byte getDirection() {
        if (this.velX > 0) {
            if (this.velY > 0) {
                return 1;
            }
            return 4;
        }
        else {
            if (this.velY > 0) {
                return 2;
            }
            return 8;
        }
    }
    
    public final int getLeft() {
        return this.posX - this.halfSize;
    }
    
    public final int getRight() {
        return this.posX + this.halfSize;
    }
    
    public final int getTop() {
        return this.posY - this.halfSize;
    }
    
    public final int getBottom() {
        return this.posY + this.halfSize;
    }
    
    public boolean collidesWith(final Paddle paddle) {
        final int overlapLeft = Math.max(this.getLeft(), paddle.getLeft());
        final int overlapTop = Math.max(this.getTop(), paddle.getTop());
        final int overlapRight = Math.min(this.getRight(), paddle.getRight());
        final int overlapBottom = Math.min(this.getBottom(), paddle.getBottom());
        // Edges that only touch still count as a hit, since these tests use strict greater-than;
        // unlike Actor, the test uses the paddle's real bottom edge.
        if (overlapLeft > overlapRight) {
            return false;
        }
        if (overlapTop > overlapBottom) {
            return false;
        }
        // Every overlap found also reports a hit to Game, so two calls in one tick report twice.
        Game.registerHit(-1, 1);
        return true;
    }
}
