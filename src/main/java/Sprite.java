import javax.microedition.lcdui.Graphics;

/**
 * Palette-indexed sprite or bitmap font read from a shared byte buffer. Each frame table entry is
 * four bytes: width, height, and signed x and y offsets.
 */
class Sprite
{
    short format;
    /**
     * One buffer shared by all sprites, 20480 pixels, so a frame's width times height must not
     * exceed that, with the shift and run formats rounded up to a whole byte.
     */
    static int[] pixelBuffer;
    int[][] palettes;
    boolean hasAlpha;
    int paletteIndex;
    byte[] frameTable;
    byte[] animTable;
    short[] animIndex;
    byte[][] frameData;
    int offsetX;
    int offsetY;
    int currentFrame;
    int paletteCount;
    static Graphics graphics;
    static byte[] data;
    static int textWidth;
    static int textHeight;
    
    Sprite(final int n) {
        this.currentFrame = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.load(n);
    }
    
    int getWidth() {
        return this.frameTable[4 * this.currentFrame] & 0xFF;
    }
    
    int getHeight() {
        return this.frameTable[4 * this.currentFrame + 1] & 0xFF;
    }
    
    /**
     * Layout: format, an unused word, palette count and colour count bytes, the palettes, frame
     * count, the frame table, a length-prefixed pixel block per frame, then the animation table
     * and the animation index. At most eight palettes fit the fixed array.
     */
    void load(final int n) {
        try {
            System.gc();
            // all values are little-endian 16-bit words, read from the shared data buffer at offset n
            int n2 = n;
            this.format = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
            final short n3 = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
            this.paletteCount = (Sprite.data[n2++] & 0xFF);
            final int n4 = Sprite.data[n2++] & 0xFF;
            this.palettes = new int[8][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.palettes[i] = new int[n4];
                for (int j = 0; j < n4; ++j) {
                    // expand a 4-bit-per-channel ARGB colour to 8 bits per channel
                    final short n5 = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
                    final int n6 = (n5 & 0xF000) >> 12;
                    final int n7 = (n5 & 0xF00) >> 8;
                    final int n8 = (n5 & 0xF0) >> 4;
                    final int n9 = n5 & 0xF;
                    // Each nibble is repeated to fill a byte, so 0xF maps to 0xFF and 0x8 to 0x88.
                    this.palettes[i][j] = (n6 << 28 | n6 << 24 | n7 << 20 | n7 << 16 | n8 << 12 | n8 << 8 | n9 << 4 | n9);
                    // A colour that is not fully opaque turns on alpha blending for the whole
                    // sprite.
                    if ((n5 & 0xF000) != 0xF000) {
                        this.hasAlpha = true;
                    }
                }
            }
            // This count is sign-extended to short, so a count above 32767 goes negative and the
            // array allocation fails into the catch.
            final int n10 = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
            this.frameTable = new byte[n10 * 4];
            System.arraycopy(Sprite.data, n2, this.frameTable, 0, this.frameTable.length);
            n2 += this.frameTable.length;
            this.frameData = new byte[n10][];
            for (int k = 0; k < n10; ++k) {
                final int n11 = (Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8);
                this.frameData[k] = new byte[n11];
                System.arraycopy(Sprite.data, n2, this.frameData[k], 0, n11);
                n2 += n11;
            }
            final short n12 = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
            // A zero or negative count leaves the animation table null; Animation then hits an
            // exception that its own catch swallows.
            if (n12 > 0) {
                this.animTable = new byte[n12 * 4];
                System.arraycopy(Sprite.data, n2, this.animTable, 0, this.animTable.length);
                n2 += this.animTable.length;
            }
            final short n13 = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
            if (n13 > 0) {
                this.animIndex = new short[n13 * 2];
                for (int l = 0; l < n13; ++l) {
                    this.animIndex[l * 2 + 0] = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
                    this.animIndex[l * 2 + 1] = (short)((Sprite.data[n2++] & 0xFF) + ((Sprite.data[n2++] & 0xFF) << 8));
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(String.valueOf(ex) + ": can't load image ");
        }
    }
    
    /**
     * Passing -1 draws the current frame; any other value also becomes the current frame. The last
     * argument is not read here.
     */
    void paintFrame(int n, final int n2, final int n3, final int n4) {
        if (n == -1) {
            n = this.currentFrame;
        }
        else {
            this.currentFrame = n;
        }
        try {
            if (this.frameTable == null) {
                return;
            }
            // A frame out of range, a frame of zero size, or a missing palette draws nothing.
            if (n < 0 || n >= this.frameTable.length / 4) {
                return;
            }
            final int n5 = n * 4;
            final int n6 = this.frameTable[n5 + 0] & 0xFF;
            final int n7 = this.frameTable[n5 + 1] & 0xFF;
            if (n6 <= 0 || n7 <= 0) {
                return;
            }
            // The offsets are signed bytes subtracted from the anchor point.
            final int n8 = n2 - this.frameTable[n5 + 2];
            final int n9 = n3 - this.frameTable[n5 + 3];
            final int[] array = this.palettes[this.paletteIndex];
            if (array == null) {
                return;
            }
            final int[] pixelBuffer = Sprite.pixelBuffer;
            // formats: 512 = 1 bit, 1024 = 2 bits, 5632 = 4 bits, 22018 = 8 bits per pixel, 9985 = run-length encoded
            if (this.format == 512) {
                final byte[] array2 = this.frameData[n];
                int n10 = 0;
                int n11 = 0;
                // Packed formats fill whole bytes, so the last byte may write up to seven pixels
                // past width times height.
                for (int i = n6 * n7; n10 < i; ++n11) {
                    pixelBuffer[n10++] = array[array2[n11] >> 7 & 0x1];
                    pixelBuffer[n10++] = array[array2[n11] >> 6 & 0x1];
                    pixelBuffer[n10++] = array[array2[n11] >> 5 & 0x1];
                    pixelBuffer[n10++] = array[array2[n11] >> 4 & 0x1];
                    pixelBuffer[n10++] = array[array2[n11] >> 3 & 0x1];
                    pixelBuffer[n10++] = array[array2[n11] >> 2 & 0x1];
                    pixelBuffer[n10++] = array[array2[n11] >> 1 & 0x1];
                    pixelBuffer[n10++] = array[array2[n11] & 0x1];
                }
            }
            else if (this.format == 1024) {
                final byte[] array3 = this.frameData[n];
                int n12 = 0;
                int n13 = 0;
                for (int j = n6 * n7; n12 < j; ++n13) {
                    pixelBuffer[n12++] = array[array3[n13] >> 6 & 0x3];
                    pixelBuffer[n12++] = array[array3[n13] >> 4 & 0x3];
                    pixelBuffer[n12++] = array[array3[n13] >> 2 & 0x3];
                    pixelBuffer[n12++] = array[array3[n13] & 0x3];
                }
            }
            else if (this.format == 5632) {
                final byte[] array4 = this.frameData[n];
                int n14 = 0;
                int n15 = 0;
                for (int k = n6 * n7; n14 < k; ++n15) {
                    pixelBuffer[n14++] = array[array4[n15] >> 4 & 0xF];
                    pixelBuffer[n14++] = array[array4[n15] & 0xF];
                }
            }
            else if (this.format == 22018) {
                final byte[] array5 = this.frameData[n];
                int n16 = 0;
                for (int l = n6 * n7; n16 < l; ++n16) {
                    pixelBuffer[n16] = array[array5[n16] & 0xFF];
                }
            }
            else if (this.format == 9985) {
                final byte[] array6 = this.frameData[n];
                int n17 = 0;
                int n18 = 0;
                for (int n19 = n6 * n7; n18 < n19; ) {
                    // values above 127 start a run of (value - 128) pixels of the colour that follows
                    int n20 = array6[n17++] & 0xFF;
                    // Example: 0x83 followed by 5 writes three pixels of palette colour 5; the
                    // pixel count is checked only between runs, so a run can go past it.
                    if (n20 > 127) {
                        final int n21 = array[array6[n17++] & 0xFF];
                        for (n20 -= 128; n20-- > 0; pixelBuffer[n18++] = n21) {}
                    }
                    else {
                        pixelBuffer[n18++] = array[n20];
                    }
                }
            }
            // Drawn with the frame width as scan length; alpha is used only if some palette colour
            // was translucent.
            Sprite.graphics.drawRGB(pixelBuffer, 0, n6, n8, n9, n6, n7, this.hasAlpha);
        }
        catch (Exception ex) {
            System.out.println("Error PaintFrame " + String.valueOf(ex));
        }
    }
    
    /**
     * The word at an odd index gives the sequence's first entry in the animation table, and byte 0
     * of each entry is the frame number.
     */
    void selectFrame(final int n, final int n2) {
        this.offsetY = (this.animIndex[n + 1] + n2) * 4;
        this.currentFrame = this.animTable[this.offsetY];
    }
    
    /**
     * Font layout: frame i is the glyph for character 32 + i. Frame 0 (the space) gives the space
     * width and line height, and its x offset byte is used as letter spacing. Lower-case letters
     * use upper-case glyphs, and control characters other than newline add nothing.
     */
    void measureText(final String s) {
        Sprite.textWidth = 0;
        Sprite.textHeight = this.frameTable[1];
        int frameWidth = 0;
        for (int i = 0; i < s.length(); ++i) {
            int n = s.charAt(i);
            if (n == 32) {
                frameWidth += this.frameTable[0] + this.frameTable[2];
            }
            else if (n == 10) {
                if (frameWidth > Sprite.textWidth) {
                    Sprite.textWidth = frameWidth;
                }
                frameWidth = 0;
                Sprite.textHeight += this.frameTable[1];
            }
            else {
                if (n < 32) {
                    continue;
                }
                if (n >= 97 && n <= 122) {
                    n = 65 + (n - 97);
                }
                final int n2 = (n - 32) * 4;
                frameWidth += (this.frameTable[n2 + 0] & 0xFF) - this.frameTable[n2 + 2] + this.frameTable[2];
            }
        }
        if (frameWidth > Sprite.textWidth) {
            Sprite.textWidth = frameWidth;
        }
        // Drop the spacing added after the last glyph so trailing space is not measured.
        if (Sprite.textWidth > 0) {
            Sprite.textWidth -= this.frameTable[2];
        }
    }
    
    /**
     * Anchor bits: 0x8 right, 0x1 horizontal centre, 0x20 bottom, 0x2 vertical centre. Text is
     * measured only when one of them is set.
     */
    void drawString(final Graphics graphics, final String s, int n, final int n2, final int n3) {
        int n4 = n2 - this.frameTable[3];
        if ((n3 & 0x2B) != 0x0) {
            this.measureText(s);
            if ((n3 & 0x8) != 0x0) {
                n -= Sprite.textWidth;
            }
            else if ((n3 & 0x1) != 0x0) {
                n -= Sprite.textWidth / 2;
            }
            if ((n3 & 0x20) != 0x0) {
                n4 -= Sprite.textHeight;
            }
            else if ((n3 & 0x2) != 0x0) {
                n4 -= Sprite.textHeight / 2;
            }
        }
        int n8;
        int n7 = n8 = n;
        int n9 = n4;
        // Colour 1 is saved here and put back after drawing, so the palette ends up as it was.
        final int n10 = this.palettes[this.paletteIndex][1];
        for (int i = 0; i < s.length(); ++i) {
            int n11 = s.charAt(i);
            if (n11 == 32) {
                n8 += this.frameTable[0] + this.frameTable[2];
            }
            else if (n11 == 10) {
                n8 = n7;
                n9 += this.frameTable[1];
            }
            else {
                if (n11 < 32) {
                    continue;
                }
                if (n11 >= 97 && n11 <= 122) {
                    n11 = 65 + (n11 - 97);
                }
                final int n12 = n11 - 32;
                this.paintFrame(n12, n8, n9, 0);
                final int n13 = n12 * 4;
                n8 += (this.frameTable[n13 + 0] & 0xFF) - this.frameTable[n13 + 2] + this.frameTable[2];
            }
        }
        this.palettes[this.paletteIndex][1] = n10;
    }
    
    static {
        Sprite.pixelBuffer = new int[20480];
    }
}
