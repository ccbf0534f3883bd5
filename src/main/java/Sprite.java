/*
 * Holds one sprite sheet decoded from the static data buffer: palettes, a 4-byte entry per frame,
 * the packed pixels of each frame, and the animation tables that Animation walks. paintFrame
 * unpacks one frame through the current palette into the shared pixelBuffer and passes it to the
 * static Graphics with drawRGB, so graphics must be set before any drawing. The text helpers treat
 * the sheet as a font: frame n is the glyph for character n + 32, and frame 0 supplies the space
 * width, line height and letter spacing.
 */
import javax.microedition.lcdui.Graphics;

class Sprite
{
    short format;
    /**
     * One buffer serves every sprite, so a frame's width times height, rounded up to whole packed
     * bytes, must fit in 20480 ints, for example 128 by 160.
     */
    static int[] pixelBuffer;
    int[][] palettes;
    boolean hasAlpha;
    int paletteIndex;
    /**
     * Four bytes per frame: unsigned width and height, then signed x and y anchor offsets that are
     * subtracted from the draw position.
     */
    byte[] frameTable;
    byte[] animTable;
    /**
     * Two shorts per sequence: its entry count and the index of its first 4-byte entry in
     * animTable, whose byte 0 is a frame number and byte 1 a delay.
     */
    short[] animIndex;
    byte[][] frameData;
    int offsetX;
    int animEntryOffset;
    int currentFrame;
    int paletteCount;
    static Graphics graphics;
    static byte[] data;
    static int textWidth;
    static int textHeight;
    
    Sprite(final int dataOffset) {
        this.currentFrame = 0;
        this.offsetX = 0;
        this.animEntryOffset = 0;
        this.load(dataOffset);
    }
    
    int getWidth() {
        return this.frameTable[4 * this.currentFrame] & 0xFF;
    }
    
    int getHeight() {
        return this.frameTable[4 * this.currentFrame + 1] & 0xFF;
    }
    
    void load(final int dataOffset) {
        try {
            System.gc();
            // all values are little-endian 16-bit words, read from the shared data buffer at offset dataOffset
            int position = dataOffset;
            // The header is the format word, a word that is read and dropped, then one byte each
            // for the palette count and the colours per palette.
            this.format = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
            final short unusedWord = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
            this.paletteCount = (Sprite.data[position++] & 0xFF);
            final int colorCount = Sprite.data[position++] & 0xFF;
            // Room is made for at most 8 palettes; a larger count throws, is caught below, and
            // leaves the sprite partly loaded.
            this.palettes = new int[8][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.palettes[i] = new int[colorCount];
                for (int j = 0; j < colorCount; ++j) {
                    // expand a 4-bit-per-channel ARGB colour to 8 bits per channel
                    final short packedColor = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
                    final int alpha = (packedColor & 0xF000) >> 12;
                    final int red = (packedColor & 0xF00) >> 8;
                    final int green = (packedColor & 0xF0) >> 4;
                    final int blue = packedColor & 0xF;
                    this.palettes[i][j] = (alpha << 28 | alpha << 24 | red << 20 | red << 16 | green << 12 | green << 8 | blue << 4 | blue);
                    // Example: 0xF84C expands to 0xFF8844CC. Any colour whose alpha nibble is
                    // below 0xF marks the whole sprite as needing alpha.
                    if ((packedColor & 0xF000) != 0xF000) {
                        this.hasAlpha = true;
                    }
                }
            }
            final int frameCount = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
            this.frameTable = new byte[frameCount * 4];
            System.arraycopy(Sprite.data, position, this.frameTable, 0, this.frameTable.length);
            position += this.frameTable.length;
            this.frameData = new byte[frameCount][];
            for (int k = 0; k < frameCount; ++k) {
                // Each frame's pixels are prefixed by their own unsigned 16-bit length.
                final int frameLength = (Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8);
                this.frameData[k] = new byte[frameLength];
                System.arraycopy(Sprite.data, position, this.frameData[k], 0, frameLength);
                position += frameLength;
            }
            final short animationEntryCount = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
            // A zero or negative count leaves animTable null, and a zero sequence count leaves
            // animIndex null, so selectFrame then throws.
            if (animationEntryCount > 0) {
                this.animTable = new byte[animationEntryCount * 4];
                System.arraycopy(Sprite.data, position, this.animTable, 0, this.animTable.length);
                position += this.animTable.length;
            }
            final short sequenceCount = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
            if (sequenceCount > 0) {
                this.animIndex = new short[sequenceCount * 2];
                for (int l = 0; l < sequenceCount; ++l) {
                    this.animIndex[l * 2 + 0] = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
                    this.animIndex[l * 2 + 1] = (short)((Sprite.data[position++] & 0xFF) + ((Sprite.data[position++] & 0xFF) << 8));
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            // A read past the end of data lands here; the fields set so far are kept.
            System.out.println(ex + ": can't load image ");
        }
    }
    
    void paintFrame(int frame, final int x, final int y, final int unused) {
        // -1 redraws the current frame; any other value becomes the current frame, even one then
        // rejected as out of range.
        if (frame == -1) {
            frame = this.currentFrame;
        }
        else {
            this.currentFrame = frame;
        }
        try {
            if (this.frameTable == null) {
                return;
            }
            if (frame < 0 || frame >= this.frameTable.length / 4) {
                return;
            }
            final int entryOffset = frame * 4;
            final int width = this.frameTable[entryOffset + 0] & 0xFF;
            final int height = this.frameTable[entryOffset + 1] & 0xFF;
            if (width <= 0 || height <= 0) {
                return;
            }
            // The anchor offsets are signed bytes, so a negative offset moves the frame right or
            // down.
            final int left = x - this.frameTable[entryOffset + 2];
            final int top = y - this.frameTable[entryOffset + 3];
            final int[] palette = this.palettes[this.paletteIndex];
            if (palette == null) {
                return;
            }
            final int[] pixelBuffer = Sprite.pixelBuffer;
            // formats: 512 = 1 bit, 1024 = 2 bits, 5632 = 4 bits, 22018 = 8 bits per pixel, 9985 = run-length encoded
            if (this.format == 512) {
                final byte[] pixels = this.frameData[frame];
                int pixelIndex = 0;
                int byteIndex = 0;
                for (int pixelCount = width * height; pixelIndex < pixelCount; ++byteIndex) {
                    // Bits are taken most significant first; the loop writes whole bytes, so up to
                    // seven slots past width * height may be written in the buffer.
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 7 & 0x1];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 6 & 0x1];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 5 & 0x1];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 4 & 0x1];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 3 & 0x1];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 2 & 0x1];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 1 & 0x1];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] & 0x1];
                }
            }
            else if (this.format == 1024) {
                final byte[] pixels = this.frameData[frame];
                int pixelIndex = 0;
                int byteIndex = 0;
                for (int pixelCount = width * height; pixelIndex < pixelCount; ++byteIndex) {
                    // Four 2-bit indices per byte, high pair first.
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 6 & 0x3];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 4 & 0x3];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 2 & 0x3];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] & 0x3];
                }
            }
            else if (this.format == 5632) {
                final byte[] pixels = this.frameData[frame];
                int pixelIndex = 0;
                int byteIndex = 0;
                for (int pixelCount = width * height; pixelIndex < pixelCount; ++byteIndex) {
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] >> 4 & 0xF];
                    pixelBuffer[pixelIndex++] = palette[pixels[byteIndex] & 0xF];
                }
            }
            else if (this.format == 22018) {
                final byte[] pixels = this.frameData[frame];
                int pixelIndex = 0;
                for (int pixelCount = width * height; pixelIndex < pixelCount; ++pixelIndex) {
                    // One byte per pixel, used directly as the palette index.
                    pixelBuffer[pixelIndex] = palette[pixels[pixelIndex] & 0xFF];
                }
            }
            else if (this.format == 9985) {
                final byte[] pixels = this.frameData[frame];
                int byteIndex = 0;
                int pixelIndex = 0;
                for (int pixelCount = width * height; pixelIndex < pixelCount; ) {
                    // values above 127 start a run of (value - 128) pixels of the colour that follows
                    int value = pixels[byteIndex++] & 0xFF;
                    if (value > 127) {
                        final int color = palette[pixels[byteIndex++] & 0xFF];
                        for (value -= 128; value-- > 0; pixelBuffer[pixelIndex++] = color) {}
                    }
                    else {
                        // Example: bytes 0x83 0x05 give three pixels of palette[5], while a lone
                        // 0x05 gives one.
                        pixelBuffer[pixelIndex++] = palette[value];
                    }
                }
            }
            // The scan length equals width, and alpha is processed only when load found a colour
            // that is not fully opaque.
            Sprite.graphics.drawRGB(pixelBuffer, 0, width, left, top, width, height, this.hasAlpha);
        }
        catch (Exception ex) {
            System.out.println("Error PaintFrame " + ex);
        }
    }
    
    void selectFrame(final int sequence, final int frameIndex) {
        // sequence is expected already doubled, as Animation stores it; frameIndex is not checked
        // against the entry count.
        this.animEntryOffset = (this.animIndex[sequence + 1] + frameIndex) * 4;
        this.currentFrame = this.animTable[this.animEntryOffset];
    }
    
    void measureText(final String text) {
        Sprite.textWidth = 0;
        // Height starts at one line of frame 0's height and grows by that much per newline; width
        // is that of the widest line.
        Sprite.textHeight = this.frameTable[1];
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            int character = text.charAt(i);
            if (character == ' ') {
                lineWidth += this.frameTable[0] + this.frameTable[2];
            }
            else if (character == '\n') {
                if (lineWidth > Sprite.textWidth) {
                    Sprite.textWidth = lineWidth;
                }
                lineWidth = 0;
                Sprite.textHeight += this.frameTable[1];
            }
            else {
                // Other control characters are skipped, and lowercase letters use the uppercase
                // glyphs.
                if (character < ' ') {
                    continue;
                }
                if (character >= 'a' && character <= 'z') {
                    character = 'A' + (character - 'a');
                }
                final int entryOffset = (character - 32) * 4;
                // Each glyph advances by its width minus its x offset, plus frame 0's x offset as
                // spacing. Widths 7 and 6 with zero offsets and spacing 1 give 8 + 7 = 15, and
                // removing the trailing spacing below leaves 14.
                lineWidth += (this.frameTable[entryOffset + 0] & 0xFF) - this.frameTable[entryOffset + 2] + this.frameTable[2];
            }
        }
        if (lineWidth > Sprite.textWidth) {
            Sprite.textWidth = lineWidth;
        }
        if (Sprite.textWidth > 0) {
            Sprite.textWidth -= this.frameTable[2];
        }
    }
    
    void drawString(final Graphics graphics, final String text, int x, final int y, final int anchor) {
        // The first line's top is pulled up by frame 0's y offset.
        int startY = y - this.frameTable[3];
        // Text is measured only when a right, centre or bottom anchor needs its size; left and top
        // anchors draw from x and y as given.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0x0) {
            this.measureText(text);
            if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= Sprite.textWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0x0) {
                x -= Sprite.textWidth / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0x0) {
                startY -= Sprite.textHeight;
            }
            else if ((anchor & Graphics.VCENTER) != 0x0) {
                startY -= Sprite.textHeight / 2;
            }
        }
        int cursorX = x;
        int cursorY = startY;
        // Entry 1 of the current palette is saved here and written back after the loop, so it
        // keeps the value it held before drawing.
        final int savedColor = this.palettes[this.paletteIndex][1];
        for (int i = 0; i < text.length(); ++i) {
            int character = text.charAt(i);
            if (character == ' ') {
                cursorX += this.frameTable[0] + this.frameTable[2];
            }
            else if (character == '\n') {
                cursorX = x;
                cursorY += this.frameTable[1];
            }
            else {
                if (character < ' ') {
                    continue;
                }
                if (character >= 'a' && character <= 'z') {
                    character = 'A' + (character - 'a');
                }
                final int frame = character - 32;
                // paintFrame leaves the last glyph drawn as the sprite's current frame.
                this.paintFrame(frame, cursorX, cursorY, 0);
                final int entryOffset = frame * 4;
                cursorX += (this.frameTable[entryOffset + 0] & 0xFF) - this.frameTable[entryOffset + 2] + this.frameTable[2];
            }
        }
        this.palettes[this.paletteIndex][1] = savedColor;
    }
    
    static {
        Sprite.pixelBuffer = new int[20480];
    }
}
