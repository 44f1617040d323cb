package app.synth;

import util.Strings;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap font loaded from a resource: per-glyph advances and run-length coded
 * coverage data, drawn with optional drop shadow.
 */
public class BitmapFont extends FixedMath {

    int[] offsets;
    short[] advances;
    int firstChar;
    int lastChar;
    int ascent;
    int descent;
    int spaceWidth;
    int tabWidth;
    byte[] glyphData;

    final int advanceOf(char c) {
        if (c == ' ') return spaceWidth;
        // Characters outside the loaded range take no space.
        if (c < firstChar || c > lastChar) return 0;
        return advances[c - firstChar];
    }

    public static final int FILE_VERSION = 4;

    static final int SPACE_GAP = 16;

    /**
     * Draws glyph {@code c} into {@code to}, clipped to
     * {@code [Xs, Xe) x [Ys, Ye)}.
     *
     * @param W     row length of {@code to}
     * @param sx    fixed-point x of the glyph
     * @param sy    fixed-point y of the glyph
     * @param color RGB colour
     * @param shift fixed-point factor applied to the coverage; the shadow is
     *              only drawn at full strength (32768)
     */
    final void drawGlyph(int c, int[] to, int W, int pitch, int Xs, int Ys, int Xe, int Ye,
                         int sx, int sy, int color, int shift) {
        if (c < firstChar || c > lastChar) return;
        int ci = c - firstChar;
        int xo = offsets[ci];
        // offsets has one more entry than there are glyphs, so the last glyph also has an end
        // offset.
        int xe = offsets[ci + 1];
        // An empty glyph has no data and draws nothing.
        if (xo == xe) return;

        int WE = Xe - 1, YE = Ye - 1;

        int cr = (color >> 16) & 0xFF;
        int cg = (color >>  8) & 0xFF;
        int cb = (color      ) & 0xFF;
        // Half the colour, added to half the destination for the medium levels.
        int hc = (color >> 1 & 0x7F7F7F);

        int vw = advances[ci];
        byte[] g = glyphData;

        // Screen-space glyph origin; rows wrap at rowEnd.
        int baseX = sx >> 15;
        // A glyph's rows are as wide as its advance; pixel runs wrap from rowEnd back to baseX.
        int rowEnd = baseX + vw, fx = baseX;
        int fy = sy >> 15;

        while (xo < xe) {
            int head = g[xo++] & 0xFF;
            // High nibble is the run length, low nibble the coverage level 0-15.
            int ax = head >> 4;          // run length, 0 stands for 16
            if (ax == 0) ax = 16;
            head = head & 0x0F;        // coverage level
            final int A = head != 0 && shift != 32768 ? head * shift >> 15 : head;
            if (A == 0) {
                fx += ax;
                // A blank run may cross several rows.
                while (fx >= rowEnd) { fx -= vw; fy++; }
            } else {
                do {
                    if (fx >= Xs && fx < Xe && fy >= Ys && fy < Ye) {
                        int fi = fy * W + fx;
                        if (A == FULL_LEVEL)
                            to[fi] = color;
                        else if (A >= 7 && A <= 8)
                            // Medium: average source with destination.
                            to[fi] = ((to[fi] >> 1) & 0x7F7F7F) + hc;
                        else {
                            int dc = to[fi];
                            int dr = dc >> 16 & 0xFF;
                            int dg = dc >> 8  & 0xFF;
                            int db = dc       & 0xFF;
                            // Blends by A/16: A 4, destination red 0 and colour red 200 give 50.
                            to[fi] = dr + ((cr - dr) * A >> 4) << 16
                                   | dg + ((cg - dg) * A >> 4) << 8
                                   | db + ((cb - db) * A >> 4);
                        }
                        // Drop shadow one pixel down and right, only at full strength.
                        if (shift == 32768 && fx < WE && fy < YE) {
                            int shadow = fi + W + 1;
                            int sc = to[shadow];
                            // Heavy coverage halves the shadow pixel; lighter coverage darkens it
                            // by a quarter.
                            if (A > 7)
                                to[shadow] = (sc >> 1) & 0x7F7F7F;
                            else
                                to[shadow] = (sc & 0xFFFFFF) - (sc >> 2 & 0x3F3F3F);
                        }
                    }
                    if (++fx == rowEnd) { fy++; fx = baseX; }
                } while (--ax != 0);
            }
        }
    }

    public static final int LEVEL_COUNT = 16;

    /** Full coverage level. */
    public static final int FULL_LEVEL = LEVEL_COUNT - 1;

    public static final int HEADER_SIZE = 28;
    InputStream stream;

    public final int getHeight() { return ascent; }

    /**
     * @param name  resource name, appended to a prefix from the string table
     * @return true on success, false if the stream is missing or truncated
     */
    public final boolean load (String name) {
        try {
            StringBuffer url = new StringBuffer(Strings.get(212));
            url.append(name);
            stream = getClass().getResourceAsStream(url.toString());
            if (stream == null) return false;

            spaceWidth = readVarInt();
            // A tab stop is 8 space widths.
            tabWidth   = spaceWidth << 3;
            ascent     = readVarInt();
            descent    = readVarInt();
            firstChar = readVarInt();
            lastChar  = readVarInt();

            int count  = lastChar - firstChar + 1;
            offsets     = allocInts(count + 1);
            advances    = allocShorts(count);
            int pos     = 0;
            // Offsets are cumulative data lengths: lengths 3, 0 and 5 give 0, 3, 3, 8. Only
            // non-empty glyphs store an advance; empty ones keep 0.
            for (int i = 0; i < count; i++) {
                offsets[i] = pos;
                int width = readVarInt();
                pos += width;
                if (width != 0) advances[i] = (short) readVarInt();
            }
            offsets[count] = pos;
            int byteSize = readVarInt();

            glyphData = allocBytes(byteSize);
            int off = 0;
            do {
                // read may return fewer bytes than asked for, so this loops until all arrive; end
                // of stream means a truncated file.
                int n = stream.read(glyphData, off, byteSize);
                if (n == -1) throw new IOException(Strings.get(990));
                off      += n;
                byteSize -= n;
            } while (byteSize != 0);
            stream.close();
            stream = null;

            return true;
        } catch (IOException e) {
            try { stream.close(); } catch (IOException e2) { }
            return false;
        }
    }

    private final int readByte() throws IOException {
        int b = stream.read();
        if (b == -1) throw new IOException(Strings.get(990));
        return b;
    }

    /** Reads a big-endian 7-bit varint; a set high bit marks more bytes. */
    private final int readVarInt() throws IOException {
        // Bytes 0x81 0x05 give 1 << 7 | 5 = 133.
        int v = readByte();
        if (v >= 0x80) {
            v &= 0x7F;
            int n;
            do {
                n = readByte();
                v = v << 7 | (n & 0x7F);
            } while (n >= 0x80);
        }
        return v;
    }

    /**
     * @param s input string
     * @return pixel width of <code>s</code> as the sum of its per-glyph advances and tab stops
     */
    public final int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // A tab moves to the next stop after the current width, and a full stop when already
            // on one: stop 32 and width 10 give 22. tabWidth must be nonzero.
            if (s.charAt(i) == '\t') w += tabAdvance(w);
            else w += advanceOf(s.charAt(i));
        }
        return w;
    }

    /**
     * Returns the distance from <code>W</code> to the next tab stop.
     */
    final int tabAdvance(int W) { return tabWidth - W % tabWidth; }
}
