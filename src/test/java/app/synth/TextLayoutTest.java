/*
 * Checks how TextLayout measures, wraps, buffers and paints text with a bitmap font. Before each
 * test the font is loaded and installed as the shared static font, so every layout measures with
 * the same glyph advances. The default colour is static too, which is why the colour test resets
 * it afterwards.
 */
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

  @Test
  public void metricsAdvancesAscentsAndTabs() {
    assertFalse(new BitmapFont().load("missing.fnt"));
    TextLayout t = new TextLayout("AW");
    assertEquals(font.advanceOf('A') + font.advanceOf('W'), t.width);
    assertEquals(font.ascent, t.height);
    t.setText("AW\nA\nA");
    assertEquals(font.stringWidth("AW"), t.width); // the widest line
    assertEquals(3 * font.ascent, t.height);
    t.setText("A\tW");
    // The expected width leaves out 'A' because the tab reaches 8 space widths from the line
    // start. stringWidth measures the same way.
    assertEquals(8 * font.spaceWidth + font.advanceOf('W'), t.width);
    assertEquals(t.width, font.stringWidth("A\tW"));
  }

  @Test
  public void appendWrapsAtLastSpaceBeforeOverflow() {
    TextLayout t = new TextLayout();
    t.setSize(font.stringWidth("ab ab"), 0);
    StringBuffer sb = new StringBuffer("ab ab ab ab");
    t.append(sb);
    assertEquals("ab ab\nab ab", sb.toString());
    assertEquals(2 * font.ascent, t.height);
    sb = new StringBuffer("a b\nabababab ab"); // the space of an earlier line is not used again
    t.append(sb);
    assertEquals("a b\nabababab\nab", sb.toString());
    t.setSize(font.stringWidth("ab"), 0);
    sb = new StringBuffer("abababab ab"); // no space before the overflow: the word stays whole
    t.append(sb);
    assertEquals("abababab\nab", t.toString());
  }

  @Test
  public void numbersAndBuffersKeepLastCharsReversed() {
    TextLayout t = new TextLayout("");
    // setCapacity reserves room for 3 characters, sized as three advances of '0'.
    t.setCapacity(3);
    assertEquals(3 * font.advanceOf('0'), t.width);
    t.setNumber(12345);
    // scratch keeps only the last 3 digits, least significant first, so 12345 leaves 5, 4 and 3.
    assertEquals("543", new String(t.scratch, 0, t.scratchLength));
    t.setNumber(0);
    assertEquals("0", new String(t.scratch, 0, t.scratchLength));
    t.setTextBuffer(new StringBuffer("abcd"));
    assertEquals("dcb", new String(t.scratch, 0, t.scratchLength));
    // The width follows only the kept characters, "bcd", not the whole buffer.
    assertEquals(font.stringWidth("bcd"), t.width);
    TextLayout n = new TextLayout(); // a number alone, with no text
    n.setCapacity(3);
    n.setNumber(42);
    assertEquals(font.stringWidth("42"), n.width);
    ClippedCanvas c = new ClippedCanvas();
    c.setSize(40, 30);
    c.attach(n);
    // There is no assertion here: painting a layout that holds only a number must simply not fail.
    c.invalidate();
  }

  @Test
  public void glyphsUseTheDefaultColour() {
    TextLayout.setDefaultColor(0x00ff00);
    try {
      ClippedCanvas c = new ClippedCanvas();
      c.setSize(40, 30);
      c.attach(new TextLayout("H"));
      c.invalidate();
      int lit = 0, full = 0;
      for (int p : c.backBuffer) {
        // Partial coverage gives a dimmer green on the black background.
        assertEquals(0, p & 0xff00ff); // on black, only the green channel is ever set
        if (p != 0) lit++;
        if (p == 0x00ff00) full++; // full coverage copies the colour
      }
      assertTrue(lit > 10 && full > 0);
    } finally {
      // The colour is reset to 0 because it is shared by every layout in later tests.
      TextLayout.setDefaultColor(0);
    }
  }
}
