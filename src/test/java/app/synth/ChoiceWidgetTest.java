package app.synth;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChoiceWidgetTest {
  ChoiceWidget m = new ChoiceWidget();
  Widget r, s, e;

  public ChoiceWidgetTest() {
    TextLayout.setFont(new BitmapFont());
    TextLayout.getFont().load("large.fnt");
    ChoiceWidget.stripPrefix = true;
    r = m.addItem("R Resume");
    s = m.addItem("S Sound: on");
    e = m.addItem("E Exit");
    ChoiceWidget.stripPrefix = false;
  }

  @Test
  public void addItemKeyCodeAndPrefix() {
    assertEquals("Resume R", r + " " + (char) r.code);
    TextLayout x = m.addItem("X Keep");
    assertEquals("X Keep", x.toString());
    assertSame(r, m.selected); // the first item starts selected, later ones dimmed
    assertEquals(FixedMath.FIXED_ONE, r.opacity);
    assertEquals(ChoiceWidget.DIM_OPACITY, x.opacity);
  }

  @Test
  public void upDownWrapAround() {
    assertEquals(0, m.handleKey('\u0003', 0, 0));
    assertSame(e, m.selected); // up from the first wraps to the last
    assertEquals(ChoiceWidget.DIM_OPACITY, r.opacity);
    assertEquals(FixedMath.FIXED_ONE, e.opacity);
    m.handleKey('\u0003', 0, 0);
    assertSame(s, m.selected);
    m.handleKey('\u0004', 0, 0);
    assertEquals(0, m.handleKey('\u0004', 0, 0));
    assertSame(r, m.selected); // down from the last wraps to the first
  }

  @Test
  public void pickByEnterKeyOrPointer() {
    assertEquals('R', m.handleKey('\n', 0, 0));
    assertEquals('R', m.handleKey('\u0005', 0, 0));
    assertEquals('E', m.handleKey('E', 0, 0));
    assertEquals('q', m.handleKey('q', 0, 0)); // no such item: selection kept
    assertSame(e, m.selected);
    m.layoutAt(0, 0, FixedMath.FIXED_ONE);
    assertEquals('S', m.handleKey('\u0005', 1, s.clipTop + 1));
    assertSame(s, m.selected);
    assertEquals('S', m.handleKey('\u0005', m.clipRight, r.clipTop)); // right of the menu
  }

  @Test
  public void leftRightOnlyForColonLabels() {
    m.handleKey('S', 0, 0);
    assertEquals('S', m.handleKey('\u0001', 0, 0));
    m.handleKey('E', 0, 0);
    assertEquals('\u0002', m.handleKey('\u0002', 0, 0));
  }
}
