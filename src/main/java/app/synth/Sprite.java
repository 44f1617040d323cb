package app.synth;

/**
 * Sprite stored as a byte-coded body of 15-bit RGB literals, back-references
 * into a ring of recently decoded colours, and transparent skips.
 */
public class Sprite extends FixedMath {

    int imageLength;
    /** Encoded pixel body read by {@link #decodeInto} and {@link #decodeRows}. */
    byte[] encoded;
    /**
     * Decoded pixels, {@code rowWidth} per row. The top 3 bits of an entry hold
     * its shade; an entry with shade 0 stores a transparent run length instead.
     */
    public int[] pixels;
    byte kind;
    boolean flipped;
    /** Width in pixels of one decoded row. */
    short rowWidth;
    short height;
    short anchorX;
    short anchorY;
    /** Ring of the most recently decoded colours, shared by all sprites. */
    public static int[] scratchPalette;

    public static final int TRANSPARENT_SHIFT = 3;
    public static final int FULL_OPACITY = 7;
    public static final int SHIFT_FULL = 7;
    public static final int COLOR_BITS = 32;
    public static final int OPAQUE_SHIFT = COLOR_BITS - TRANSPARENT_SHIFT;

    public static final int LITERAL_LIMIT = 128;
    public static final int ROW_STRIDE_WORDS = 6;
    public static final int SHADE_SHIFT = 29;
    public static final int SKIP_CODE_BASE = 134;
    public static final int SKIP_UNIT = 16;
    public static final int BACK_REF_BASE = 0x96;
    public static final int PALETTE_ENTRIES = 106;

    // -------------------------------------------------------------------
    // drawSpriteAlpha
    // -------------------------------------------------------------------

    /**
     * Draws the decoded pixels scaled into {@code dest} over the rectangle
     * {@code [clipX, clipW) x [clipY, clipH)}, blending by shade.
     *
     * @param dest    destination pixels; the top byte is a depth value
     * @param dw      destination row length
     * @param originX fixed-point x of the sprite origin
     * @param originY fixed-point y of the sprite origin
     * @param scale   fixed-point scale; 0 draws nothing
     * @param diff    depth written to drawn pixels; deeper destination pixels are kept
     * @param shift   fixed-point factor applied to each pixel's shade
     * @return number of pixels hidden by the depth test, or 1 when the scale is 0
     */
    final int drawSpriteAlpha(int[] dest, int dw, int dh, int clipX, int clipY,
                             int clipW, int clipH, int originX, int originY, int scale, int diff,
                             int shift) {
        int misses = 0;
        // A zero scale returns before the reciprocal below, which would otherwise divide by zero.
        if (scale == 0) return 1;
        int w = rowWidth;
        int[] pals = pixels;
        int oldscale = scale;
        // Turns the scale into its fixed-point reciprocal, the source step per destination pixel:
        // 65536 (2.0) gives 16384, half a source pixel per step.
        if (scale != 32768) {
            scale = 1073741824 / scale;
        }

        // Source coordinates of the clip corner, in fixed point.
        int r0 = mulFixed((clipX << 15) - originX, scale);
        int r1 = mulFixed((clipY << 15) - originY, scale);

        int di = clipY * dw;
        int alpha = diff << 24;

        for (int y = clipY; y < clipH; y++) {
            // si holds the pixel index times 32768, so a row start times the row width must stay
            // below 65536 to fit an int.
            int si = ((r1 >> 15) * w << 15) + r0;
            r1 += scale;
            for (int x = clipX; x < clipW; x++) {
                int c = pals[si >> 15];
                si += scale;
                // Top 3 bits are the shade; 0 marks an entry that holds a transparent run length.
                int A = c >>> OPAQUE_SHIFT;
                if (A != 0) {
                    int ddi = di + x;
                    int dc = dest[ddi];
                    // The top byte of a destination pixel is its depth; pixels deeper than diff
                    // are kept and counted as hidden.
                    if (diff > dc >>> 24) { misses++; continue; }
                    if (shift != 32768) A = A * shift >> 15;
                    // Shade 7 copies the colour. Lower shades mix a quarter, a half or three
                    // quarters of it with the destination; the masks drop bits shifted in from the
                    // next channel.
                    if (A == FULL_OPACITY)
                        dest[ddi] = alpha | (c & 0xFFFFFF);
                    else if (A <= 2)
                        dest[ddi] = alpha | ((c >> 2) & 0x3F3F3F) +
                                            ((dc >> 1) & 0x7F7F7F) + ((dc >> 2) & 0x3F3F3F);
                    else if (A <= 4)
                        dest[ddi] = alpha | ((c >> 1) & 0x7F7F7F) + ((dc >> 1) & 0x7F7F7F);
                    else
                        dest[ddi] = alpha | ((c >> 1) & 0x7F7F7F) + ((c >> 2) & 0x3F3F3F) + ((dc >> 2) & 0x3F3F3F);
                } else {
                    // transparent run: skip the scaled run length
                    int zero = c * oldscale >> 15;
                    // The run is in source pixels and is scaled to destination pixels: a run of 8
                    // at scale 2.0 skips 16, and si moves the same distance.
                    x += zero;
                    si += scale * zero;
                }
            }
            di += dw;
        }
        return misses;
    }

    // -------------------------------------------------------------------
    // drawSpriteTinted
    // -------------------------------------------------------------------

    /**
     * Draws a sheared, scaled shadow of the sprite: covered destination pixels
     * whose depth lies within 0..3 above {@code tile} are darkened by the
     * pixel's shade.
     *
     * @param scale fixed-point scale; 0 draws nothing
     * @param tile  depth written to darkened pixels
     * @param shift fixed-point factor applied to each pixel's shade
     */
    public final void drawSpriteTinted(int[] dest, int dw, int dh,
                                      int clipX, int clipY, int clipW, int clipH,
                                      int originX, int originY, int scale,
                                      int tile, int shift) {
        // A zero scale returns before the reciprocal, which would otherwise divide by zero.
        if (scale == 0) return;
        int w = rowWidth;
        int[] pals = pixels;
        int skipScale = 32768;
        if (scale != 32768) scale = 1073741824 / scale;
        // Rows advance at twice the column step, so the shadow is half the sprite's height.
        int sinS = scale << 1;
        int r1 = mulFixed((clipY << 15) - originY, sinS);

        // Rows below the origin; each one shifts the start column by one pixel, which shears the
        // shadow.
        int yOff = (clipY - (originY >> 15));
        int alpha = tile << 24;
        int di = clipY * dw;

        for (int y = clipY; y < clipH; y++, yOff++) {
            int si = (r1 >> 15) * w;
            r1 += sinS;
            int r0 = mulFixed(((clipX - yOff << 15) - originX), scale);

            for (int x = clipX; x < clipW; x++) {
                int ix = r0 >> 15;
                r0 += scale;
                // Columns left of the sprite are skipped and the first one past its right edge
                // ends the row.
                if (ix < 0) continue;
                if (ix >= w) break;
                int c = pals[si + ix];
                int A = c >> OPAQUE_SHIFT & FULL_OPACITY;
                if (A == 0) {
                    // skipScale is 1.0, so the run length is used unscaled.
                    int run = c * skipScale >> 15;
                    x += run;
                    r0 += scale * run;
                    continue;
                }
                int ddi = di + x;
                int dc = dest[ddi];

                int A2 = (dc >>> 24) - tile;
                // Only pixels whose depth is tile to tile+3 are darkened; the rest are left
                // untouched.
                if (A2 < 0 || A2 > 3) continue;

                if (shift != 32768) A = (A * shift) >> 15;

                // Shade 1-2 keeps three quarters of the destination, 3-4 half and 5-7 a quarter.
                // The pixel takes depth tile.
                if (A <= 2)
                    dest[ddi] = alpha | ((dc >> 1) & 0x7F7F7F) + ((dc >> 2) & 0x3F3F3F);
                else if (A <= 4)
                    dest[ddi] = alpha | (dc >> 1) & 0x7F7F7F;
                else
                    dest[ddi] = alpha | (dc >> 2) & 0x3F3F3F;
            }
            di += dw;
        }
    }

    // -------------------------------------------------------------------
    // Body decoders
    //
    // Opcodes:
    //   0x00..0x7F  two-byte 15-bit RGB literal, also pushed to the colour ring
    //   0x80..0x85  shade for the next pixel (opcode - 127)
    //   0x86        skip of 16 + (next >> 3); low 3 bits of next set the shade
    //   0x87..0x95  skip of (opcode - 134)
    //   0x96..      colour ring entry (opcode - 150)
    // -------------------------------------------------------------------

    /** Decodes the body into {@code dest} with the shade in each pixel's top 3 bits. */
    final void decodeInto(int[] dest) {
        byte[] src = encoded;
        int si = 0, di = 0;
        // The ring is static and cleared on each decode, so two decodes must not interleave;
        // back-references before any literal give 0.
        int[] ring = scratchPalette;
        if (ring == null) {
            ring = new int[PALETTE_ENTRIES];
            scratchPalette = ring;
        } else {
            for (int i = 0; i < PALETTE_ENTRIES; i++) ring[i] = 0;
        }
        // Full shade in the top bits. Every drawn pixel resets the shade to this.
        int shade = -16777216;
        for (int p = 0, top = src.length; si < top; ) {
            int first = src[si++] & 0xFF;
            // Opcodes 150-255 index the 106 ring entries.
            if (first >= BACK_REF_BASE) {
                int c = first - BACK_REF_BASE;
                dest[di++] = shade | ring[c];
                shade = -16777216;
            } else if (first < 0x80) {
                first = (first << 8) | (src[si++] & 0xFF);
                // Each 5-bit channel moves to the top of its byte: 0x7FFF becomes 0xF8F8F8.
                int rgb = (first & 0x7c00) << 9 | (first & 0x03e0) << 6 | (first & 0x001f) << 3;
                dest[di++] = shade | rgb;
                shade = -16777216;
                ring[p++] = rgb;
                // The ring wraps at 106 entries, overwriting the oldest colour.
                if (p == PALETTE_ENTRIES) p = 0;
            } else if (first >= 0x86) {
                int c = first - 0x86;
                // Extended skip: the next byte's high 5 bits plus 16 give 16-47 pixels. Its low 3
                // bits become the shade of the next drawn pixel unless they are 7. Byte 0x2B gives
                // shade 3 and a skip of 21.
                if (c == 0) {
                    c = src[si++] & 0xFF;
                    if ((c & 7) != 7) shade = c << 29;
                    c = c >> 3;
                    c += SKIP_UNIT;
                }
                // Skipped pixels in dest are left as they were.
                di += c;
            } else {
                // Opcodes 0x80-0x85 give shades 1-6.
                shade = (first - 127) << 29;
            }
        }
    }

    /**
     * Decodes the body straight onto a larger image at offset {@code di},
     * blending shaded pixels with what is already there.
     *
     * @param pitch row length of {@code dest}
     */
    final void decodeRows(int[] dest, int di, int pitch) {
        // Jump from the end of one row to the start of the next in the larger image.
        int nextRow = pitch - rowWidth;
        byte[] src = encoded;
        int si = 0, p = 0;
        int[] ring = scratchPalette;
        if (ring == null) {
            ring = new int[PALETTE_ENTRIES];
            scratchPalette = ring;
        } else {
            for (int i = 0; i < PALETTE_ENTRIES; i++) ring[i] = 0;
        }
        int opaque = FULL_OPACITY;
        int rowRemaining = rowWidth;
        for (int top = src.length; si < top; ) {
            int first = src[si++] & 0xFF;
            if (first >= BACK_REF_BASE) {
                int c = ring[first - BACK_REF_BASE];
                if (opaque == FULL_OPACITY)
                    dest[di] = c;
                else {
                    int dc = dest[di];
                    if (opaque <= 2)
                        dest[di] = ((c >> 2) & 0x3F3F3F) + ((dc >> 1) & 0x7F7F7F) + ((dc >> 2) & 0x3F3F3F);
                    else if (opaque <= 4)
                        dest[di] = ((c >> 1) & 0x7F7F7F) + ((dc >> 1) & 0x7F7F7F);
                    else
                        dest[di] = ((c >> 1) & 0x7F7F7F) + ((c >> 2) & 0x3F3F3F) + ((dc >> 2) & 0x3F3F3F);
                    // A reduced shade lasts for one pixel only.
                    opaque = FULL_OPACITY;
                }
                di++;
                if (--rowRemaining == 0) { di += nextRow; rowRemaining = rowWidth; }
            } else if (first < LITERAL_LIMIT) {
                first = (first << 8) | (src[si++] & 0xFF);
                int rgb = (first & 0x7C00) << 9 | (first & 0x03E0) << 6 | (first & 0x001F) << 3;
                if (opaque == FULL_OPACITY) dest[di] = rgb;
                else {
                    int dc = dest[di];
                    if (opaque <= 2)
                        dest[di] = ((rgb >> 2) & 0x3F3F3F) + ((dc >> 1) & 0x7F7F7F) + ((dc >> 2) & 0x3F3F3F);
                    else if (opaque <= 4)
                        dest[di] = ((rgb >> 1) & 0x7F7F7F) + ((dc >> 1) & 0x7F7F7F);
                    else
                        dest[di] = ((rgb >> 1) & 0x7F7F7F) + ((rgb >> 2) & 0x3F3F3F) + ((dc >> 2) & 0x3F3F3F);
                    opaque = FULL_OPACITY;
                }
                di++;
                ring[p++] = rgb;
                if (p == PALETTE_ENTRIES) p = 0;
                if (--rowRemaining == 0) { di += nextRow; rowRemaining = rowWidth; }
            } else if (first >= SKIP_CODE_BASE) {
                int c = first - SKIP_CODE_BASE;
                if (c == 0) {
                    c = src[si++] & 0xFF;
                    if ((c & 7) != FULL_OPACITY) opaque = c & 7;
                    c = c >> 3;
                    c += SKIP_UNIT;
                }
                di += c;
                rowRemaining -= c;
                // A skip can cross several rows: width 10, 3 left, skip 15 leaves -12, so two rows
                // are crossed and 8 remain.
                while (rowRemaining <= 0) { di += nextRow; rowRemaining += rowWidth; }
            } else {
                // Opcodes 0x80-0x85 give shades 1-6.
                opaque = first - 127;
            }
        }
    }
}
