/**
 * Steps a Sprite through one of its animation sequences and paints the chosen frame at a
 * fixed-point position. setSequence picks the sequence. advance reads each entry's delay from the
 * sprite's animation table and moves to the next entry when the timer reaches that delay. draw
 * advances, or just reselects, before painting. The frame delay is kept in a static field that
 * every instance shares.
 */
class Animation
{
    Sprite sprite;
    int posX;
    int posY;
    int sequence;
    int frameOffset;
    int frameIndex;
    int frameTimer;
    int currentFrame;
    int frameSpeed;
    int forcedFrame;
    int xScale;
    boolean resetOnChange;
    boolean finished;
    boolean oneShot;
    static int frameDelay;
    
    Animation(final Sprite sprite) {
        this.sprite = sprite;
        this.resetOnChange = true;
        this.frameSpeed = 1;
        this.xScale = 1;
    }
    
    void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    void setSequence(final int sequence) {
        // The sequence is stored doubled so it indexes its pair in animIndex directly; the timer,
        // entry index and finished flag reset only when the sequence really changes and
        // resetOnChange is set, so selecting the running sequence again each tick does not restart
        // it.
        if (this.resetOnChange && sequence * 2 != this.sequence) {
            this.frameTimer = 0;
            this.frameIndex = 0;
            this.finished = false;
        }
        this.sequence = sequence * 2;
        this.currentFrame = 0;
    }
    
    void advance(final boolean animate) {
        try {
            this.sprite.selectFrame(this.sequence, this.frameIndex);
            this.currentFrame = this.sprite.currentFrame;
            if (!animate) {
                return;
            }
            // Byte 1 of each 4-byte entry is its delay in ticks; a delay of zero holds the current
            // frame for good.
            Animation.frameDelay = (this.sprite.animTable[(this.sprite.animIndex[this.sequence + 1] + this.frameIndex) * 4 + 1] & 0xFF);
            if (Animation.frameDelay == 0) {
                return;
            }
            this.frameTimer += this.frameSpeed;
            if (this.frameTimer < Animation.frameDelay) {
                return;
            }
            this.frameTimer = 0;
            this.frameOffset = (this.sprite.animIndex[this.sequence + 1] + this.frameIndex) * 4;
            ++this.frameIndex;
            // animIndex[sequence] is the entry count; after the last entry the index wraps to 0
            // and finished is set, so with 3 entries the index runs 0, 1, 2, 0.
            if (this.frameIndex < this.sprite.animIndex[this.sequence]) {
                this.sprite.selectFrame(this.sequence, this.frameIndex);
                this.currentFrame = this.sprite.currentFrame;
                return;
            }
            this.frameIndex = 0;
            this.finished = true;
            this.sprite.selectFrame(this.sequence, this.frameIndex);
            this.currentFrame = this.sprite.currentFrame;
        }
        catch (Exception ex) {}
    }
    
    int getWidth() {
        return this.sprite.frameTable[this.currentFrame << 2] & 0xFF;
    }
    
    int getHeight() {
        return this.sprite.frameTable[(this.currentFrame << 2) + 1] & 0xFF;
    }
    
    void draw(final int offsetX, final int offsetY, final int alternate, final boolean animate, final boolean unusedFlag) {
        if (animate) {
            this.advance(animate);
        }
        else {
            this.sprite.selectFrame(this.sequence, this.frameIndex);
        }
        // A one-shot animation stops being drawn once it has wrapped.
        if (this.oneShot && this.finished) {
            return;
        }
        final int forcedFrame = (this.forcedFrame != 0) ? this.forcedFrame : alternate;
        if (forcedFrame == 0) {
            this.sprite.paintFrame(-1, this.xScale * (this.posX >> 8) - offsetX, (this.posY >> 8) - offsetY, 0);
        }
        else {
            // the alternate frames are stored in the second half of the frame table
            final int currentFrame = this.sprite.currentFrame;
            this.sprite.paintFrame(currentFrame + (this.sprite.frameTable.length >> 3), this.xScale * (this.posX >> 8) - offsetX, (this.posY >> 8) - offsetY, 0);
            // paintFrame stored the alternate frame as the sprite's current one, so the previous
            // frame is put back.
            this.sprite.currentFrame = currentFrame;
        }
    }
}
