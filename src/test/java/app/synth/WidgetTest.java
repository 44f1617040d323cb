/*
 * Checks the widget tree: child ordering and detaching, vertical stacking, scaled and area-based
 * bounds, hit testing through descendants, clipped painting and pixel blending. Positions are
 * fixed point with 15 fractional bits, so 10 << 15 is 10 pixels, while clips are whole pixels and
 * FIXED_ONE is scale 1. Trees are built with addChild, which keeps descending order, or with
 * attach and appendChild. They are then laid out with layoutAt or setBounds before painting.
 */
package app.synth;

import static app.synth.FixedMath.FIXED_ONE;
import static org.junit.Assert.*;

import org.junit.Test;

public class WidgetTest {
  static Widget w(int order) {
    Widget w = new Widget();
    w.setDrawOrder(order);
    return w;
  }

  static String children(Widget p) {
    String s = "";
    // A "?" marks a child whose parent link does not point back to p.
    for (Widget c = p.firstChild; c != null; c = c.nextSibling) s += c.order + (c.parent == p ? " " : "? ");
    return s;
  }

  static int[] clip(Widget w) {
    return new int[] {w.clipLeft, w.clipTop, w.clipRight, w.clipBottom};
  }

  @Test
  public void childOrderAttachDetachRelease() {
    Widget p = new Widget(), a = w(3), c = w(3), d = w(4), e = w(1), q = new Widget();
    for (Widget x : new Widget[] {a, w(5), c, d}) p.addChild(x);
    // addChild keeps children in descending order, so the 5 moves ahead of the 3 added before it.
    assertEquals("5 4 3 3 ", children(p));
    assertSame(c, a.nextSibling); // equal orders keep insertion order
    q.addChild(a); // already in a tree: ignored
    assertNull(q.firstChild);
    q.attach(e);
    q.attach(w(9)); // attach appends, whatever the order
    assertEquals("1 9 ", children(q));
    p.removeChild(e); // not p's child: left alone
    assertSame(q, e.parent);
    d.detach();
    assertNull(d.parent);
    assertEquals("5 3 3 ", children(p));
    p.release();
    assertNull(p.firstChild);
    assertNull(a.parent);
  }

  @Test
  public void appendChildStacksWithGap() {
    int old = Widget.gap;
    Widget.gap = 2;
    try {
      Widget p = new Widget(), a = new Widget(0, 0, 10, 8, 0), b = new Widget(0, 0, 20, 5, 0);
      p.appendChild(a);
      p.appendChild(b);
      // The width is the widest child, 20, plus the gap on each side. The height is 8 + 5, with no
      // gap between children. Each child is shifted right by the gap, and b is placed directly
      // under a.
      assertArrayEquals(new int[] {24, 13, 2, 0, 2, 8},
          new int[] {p.width, p.height, a.posX >> 15, a.posY >> 15, b.posX >> 15, b.posY >> 15});
    } finally {
      Widget.gap = old;
    }
  }

  @Test
  public void setBoundsRoundsAndClampsScale() {
    Widget w = new Widget(0, 0, 10, 4, 0);
    // 40960 is 1.25 << 15, and the left edge is expected to round up to 2.
    w.setBounds(40960, 0, FIXED_ONE); // 1.25 px rounds up
    assertArrayEquals(new int[] {2, 0, 12, 4}, clip(w));
    w.setMinScale(2 * FIXED_ONE); // minimum scale 2
    w.setBounds(0, 0, FIXED_ONE / 2);
    assertArrayEquals(new int[] {0, 0, 20, 8}, clip(w));
    w.setMinScale(1);
    w.setMaxScale(FIXED_ONE / 2); // maximum scale 0.5
    w.anchorX = 4; // scaled too: 2 px
    w.setBounds(10 << 15, 0, FIXED_ONE);
    // With scale 1 clamped to 0.5, the 2 px anchor moves the left edge from 10 to 8, and the 10x4
    // size halves to 5x2.
    assertArrayEquals(new int[] {8, 0, 13, 2}, clip(w));
  }

  @Test
  public void setBoundsInAreaCentresAndClampsY() {
    Widget w = new Widget(0, 0, 10, 10, 0);
    w.setBounds(0, 0, 100, 50);
    // A 10x10 widget in a 100x50 area lands at (100-10)/2 = 45 and (50-10)/2 = 20.
    assertArrayEquals(new int[] {45 << 15, 20 << 15}, new int[] {w.posX, w.posY});
    w.setSize(120, 60);
    w.setBounds(0, 0, 100, 50);
    // When the widget is larger than the area, x still centres to -10, but y is clamped to the
    // area top, 0.
    assertArrayEquals(new int[] {-10 << 15, 0}, new int[] {w.posX, w.posY});
    w.setSize(10, 20);
    w.setBounds(0, 40, 100, 50); // would pass y2: moved up
    // The bottom would be 40 + 20 = 60, past 50, so the widget moves up to 50 - 20 = 30.
    assertEquals(30 << 15, w.posY);
  }

  @Test
  public void containsPointDescendantsAndCentered() {
    Widget p = new Widget(0, 0, 10, 10, 0), c = new Widget(), g = new Widget(0, 0, 10, 10, 0);
    p.attach(c);
    c.attach(g);
    p.setBounds(10 << 15, 10 << 15, FIXED_ONE);
    g.setBounds(30 << 15, 30 << 15, FIXED_ONE);
    assertTrue(p.containsPoint(10, 19));
    // The right edge is exclusive, so x 20 lies just outside 10..20.
    assertFalse(p.containsPoint(20, 15));
    assertFalse(p.containsPoint(25, 25));
    // This point hits through grandchild g at 30..40, even though c has no size.
    assertTrue(p.containsPoint(35, 35));
    p.centered = true;
    p.setBounds(10 << 15, 10 << 15, FIXED_ONE); // clip moves left by half the height...
    // Half of the height 10 is 5, taken off the left edge at 10.
    assertEquals(5, p.clipLeft);
    assertFalse(p.containsPoint(9, 15)); // ...and the hit edge moves back
    assertTrue(p.containsPoint(10, 15));
  }

  @Test
  public void paintTreeClipsChildren() {
    int[] buf = new int[40];
    Widget p = new Widget(0, 0, 5, 4, 0xff0000ff), box = new Widget();
    p.attach(new Widget(3, 1, 6, 2, 0xffff0000));
    p.attach(new Widget(6, 0, 3, 4, -1)); // outside
    p.attach(box); // zero width: paints with the parent's clip
    box.attach(new Widget(0, 3, 2, 1, 0xff00ff00));
    p.layoutAt(0, 0, FIXED_ONE);
    p.paintTree(buf, 10, 4, 0, 0, 5, 4);
    // The buffer is 10 wide. Index 14 is row 1, column 4, inside the red child. Index 15 is column
    // 5, past the parent's 5-pixel width, so the child is clipped there. Index 6 is never painted.
    assertArrayEquals(new int[] {0xff0000ff, 0xffff0000, 0, 0}, new int[] {buf[3], buf[14], buf[15], buf[6]});
    // Index 31 is row 3, column 1: the grandchild of the zero-width box still paints inside p.
    assertEquals(0xff00ff00, buf[31]);
  }

  @Test
  public void paintPixelsAlphaPaths() {
    Widget w = new Widget();
    int[] a = new int[4];
    // Full alpha, as in -1, copies the colour into all four pixels.
    w.paintPixels(a, 2, 0, 0, 0, 2, 2, -1);
    assertArrayEquals(new int[] {-1, -1, -1, -1}, a);
    int[] p = {0, 0x0000ff, 0x123456};
    // Alpha 0x80 averages each channel, so white over black gives 0x7f7f7f.
    w.paintPixels(p, 1, 0, 0, 0, 1, 1, 0x80ffffff); // average: white over black, alpha byte 0
    // Alpha 0x40 mixes about a quarter of the red with three quarters of the blue already there,
    // giving 0x3f00be.
    w.paintPixels(p, 1, 0, 0, 1, 1, 2, 0x40ff0000); // blend
    w.paintPixels(p, 1, 0, 0, 2, 1, 3, 0x00ffffff); // nothing
    assertArrayEquals(new int[] {0x7f7f7f, 0x3f00be, 0x123456}, p);
  }
}
