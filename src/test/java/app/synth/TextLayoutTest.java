package app.synth;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class TextLayoutTest {
    BitmapFont font = new BitmapFont();

    @Before
    public void loadFont() {
        assertTrue(font.load("large.fnt"));
        TextLayout.setFont(font);
    }

    int width(String s) {
        int w = 0;
        for (char c : s.toCharArray()) w += font.advanceOf(c);
        return w;
    }

    @Test
    public void metricsSumAdvancesAddAnAscentPerLineAndJumpToTabStops() {
        assertFalse(new BitmapFont().load("missing.fnt"));
        TextLayout t = new TextLayout("AW");
        assertEquals(width("AW"), t.width);
        assertEquals(font.ascent, t.height);
        t.setText("AW\nA\nA");
        assertEquals(width("AW"), t.width); // the widest line
        assertEquals(3 * font.ascent, t.height);
        t.setText("A\tW");
        assertEquals(8 * font.spaceWidth + width("W"), t.width);
        assertEquals(t.width, font.stringWidth("A\tW"));
    }

    @Test
    public void appendTurnsTheLastSpaceBeforeAnOverflowIntoANewline() {
        TextLayout t = new TextLayout();
        t.setSize(width("ab ab"), 0);
        StringBuffer sb = new StringBuffer("ab ab ab ab");
        t.append(sb);
        assertEquals("ab ab\nab ab", sb.toString());
        assertEquals(2 * font.ascent, t.height);
        t.setSize(width("ab"), 0);
        sb = new StringBuffer("abababab ab"); // no space before the overflow: the word stays whole
        t.append(sb);
        assertEquals("abababab\nab", t.toString());
    }

    @Test
    public void numbersAndBuffersKeepTheLastCapacityCharactersReversed() {
        TextLayout t = new TextLayout("");
        t.setCapacity(3);
        assertEquals(3 * font.advanceOf('0'), t.width);
        t.setNumber(12345);
        assertEquals("543", new String(t.scratch, 0, t.scratchLength));
        t.setNumber(0);
        assertEquals("0", new String(t.scratch, 0, t.scratchLength));
        t.setTextBuffer(new StringBuffer("abcd"));
        assertEquals("dcb", new String(t.scratch, 0, t.scratchLength));
        assertEquals(width("bcd"), t.width);
    }

    @Test
    public void drawnTextUsesTheDefaultColourForItsGlyphs() {
        TextLayout.setDefaultColor(0x00ff00);
        try {
            ClippedCanvas c = new ClippedCanvas();
            c.setSize(40, 30);
            c.attach(new TextLayout("H"));
            c.invalidate();
            int lit = 0, full = 0;
            for (int p : c.backBuffer) {
                assertEquals(0, p & 0xff00ff); // on black, only the green channel is ever set
                if (p != 0) lit++;
                if (p == 0x00ff00) full++; // full coverage copies the colour
            }
            assertTrue(lit > 10 && full > 0);
        } finally {
            TextLayout.setDefaultColor(0);
        }
    }
}
