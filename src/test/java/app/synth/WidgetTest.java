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
        StringBuilder s = new StringBuilder();
        for (Widget c = p.firstChild; c != null; c = c.nextSibling) s.append(c.order).append(c.parent == p ? " " : "? ");
        return s.toString();
    }

    static void assertClip(Widget w, int l, int t, int r, int b) {
        assertArrayEquals(new int[] {l, t, r, b}, new int[] {w.clipLeft, w.clipTop, w.clipRight, w.clipBottom});
    }

    @Test
    public void addChildSortsByOrderAndAttachDetachReleaseRelink() {
        Widget p = new Widget(), a = w(3), b = w(5), c = w(3), d = w(4), e = w(1);
        p.addChild(a);
        p.addChild(b);
        p.addChild(c); // after the 3 already there
        p.addChild(d);
        assertEquals("5 4 3 3 ", children(p));
        assertSame(a, d.nextSibling);
        assertSame(c, a.nextSibling);
        Widget q = new Widget();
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
        assertNull(a.nextSibling);
    }

    @Test
    public void appendChildStacksDownwardWithAGapOnBothSides() {
        int old = Widget.gap;
        Widget.gap = 2;
        try {
            Widget p = new Widget(), a = new Widget(0, 0, 10, 8, 0), b = new Widget(0, 0, 20, 5, 0);
            p.appendChild(a);
            assertEquals(14, p.width);
            assertEquals(8, p.height);
            assertEquals(2 << 15, a.posX);
            assertEquals(0, a.posY);
            p.appendChild(b);
            assertEquals(24, p.width);
            assertEquals(13, p.height);
            assertEquals(8 << 15, b.posY);
        } finally {
            Widget.gap = old;
        }
    }

    @Test
    public void setBoundsRoundsUpAndClampsTheScale() {
        Widget w = new Widget(0, 0, 10, 4, 0);
        w.setBounds(40960, 0, FIXED_ONE); // 1.25 px rounds up
        assertClip(w, 2, 0, 12, 4);
        w.setDepthBias(2 * FIXED_ONE); // minimum scale 2
        w.setBounds(0, 0, FIXED_ONE / 2);
        assertClip(w, 0, 0, 20, 8);
        w.setDepthBias(1);
        w.setAnchor(FIXED_ONE / 2); // maximum scale 0.5
        w.anchorX = 4; // the anchor is scaled too: 2 px
        w.setBounds(10 << 15, 0, FIXED_ONE);
        assertClip(w, 8, 0, 13, 2);
    }

    @Test
    public void fourArgumentSetBoundsCentresAndClampsOnlyY() {
        Widget w = new Widget(0, 0, 10, 10, 0);
        w.setBounds(0, 0, 100, 50);
        assertEquals(45 << 15, w.posX);
        assertEquals(20 << 15, w.posY);
        w.setSize(120, 60);
        w.setBounds(0, 0, 100, 50);
        assertEquals(-10 << 15, w.posX);
        assertEquals(0, w.posY);
        w.setSize(10, 20);
        w.setBounds(0, 40, 100, 50); // would pass y2: moved up
        assertEquals(30 << 15, w.posY);
    }

    @Test
    public void containsPointCoversDescendantsAndTheCenteredOffset() {
        Widget p = new Widget(0, 0, 10, 10, 0), c = new Widget(), g = new Widget(0, 0, 10, 10, 0);
        p.attach(c);
        c.attach(g);
        p.setBounds(10 << 15, 10 << 15, FIXED_ONE);
        g.setBounds(30 << 15, 30 << 15, FIXED_ONE);
        assertTrue(p.containsPoint(10, 19));
        assertFalse(p.containsPoint(20, 15));
        assertFalse(p.containsPoint(25, 25));
        assertTrue(p.containsPoint(35, 35));
        Widget m = new Widget(0, 0, 10, 4, 0);
        m.centered = true;
        m.setBounds(10 << 15, 0, FIXED_ONE); // clip moves left by half the height...
        assertClip(m, 8, 0, 20, 4);
        assertFalse(m.containsPoint(9, 1)); // ...and the hit edge moves back
        assertTrue(m.containsPoint(10, 1));
    }

    @Test
    public void paintTreeClipsChildrenToTheParent() {
        int[] buf = new int[10 * 4];
        Widget p = new Widget(0, 0, 5, 4, 0xff0000ff), c = new Widget(3, 1, 6, 2, 0xffff0000);
        Widget out = new Widget(6, 0, 3, 4, 0xff00ff00), box = new Widget(), g = new Widget(0, 3, 2, 1, 0xff00ff00);
        p.attach(c);
        p.attach(out);
        p.attach(box); // zero width: paints with the parent's clip
        box.attach(g);
        p.layoutAt(0, 0, FIXED_ONE);
        p.paintTree(buf, 10, 4, 0, 0, 5, 4);
        assertEquals(0xff0000ff, buf[3]);
        assertEquals(0xffff0000, buf[10 + 4]);
        assertEquals(0, buf[10 + 5]); // child clipped at the parent's edge
        assertEquals(0, buf[6]); // child outside: skipped
        assertEquals(0xff00ff00, buf[30 + 1]);
    }

    @Test
    public void paintPixelsCopiesAveragesBlendsOrSkipsByAlpha() {
        Widget w = new Widget();
        int[] a = new int[4];
        w.paintPixels(a, 2, 0, 0, 0, 2, 2, 0xff00ff00);
        assertArrayEquals(new int[] {0xff00ff00, 0xff00ff00, 0xff00ff00, 0xff00ff00}, a);
        int[] p = {0, 0x0000ff, 0x123456};
        w.paintPixels(p, 1, 0, 0, 0, 1, 1, 0x80ffffff); // white over black: average, alpha byte 0
        w.paintPixels(p, 1, 0, 0, 1, 1, 2, 0x40ff0000); // a quarter red over blue
        w.paintPixels(p, 1, 0, 0, 2, 1, 3, 0x00ffffff); // alpha 0 draws nothing
        assertArrayEquals(new int[] {0x7f7f7f, 0x3f00be, 0x123456}, p);
    }
}
