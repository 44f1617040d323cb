package app.synth;

public class ChoiceWidget extends Widget {
  static final int DIM_OPACITY = 1 << 14;
  public Widget selected;
  static int defaultColor = 0;
  public static boolean stripPrefix;
  public static SoundBank sharedSheet;

  // labels are prefixed with their key character
  public final TextLayout addItem(String label) {
    char ch = label.charAt(0);
    if (stripPrefix && label.charAt(1) == ' ')
      label = label.substring(2);
    return addKeyItem(label, ch);
  }

  public final TextLayout addKeyItem(String label, int d) {
    TextLayout te = new TextLayout();
    te.setText(label);
    te.setCode(d);
    appendItem(te);
    return te;
  }

  public final TextLayout addIconItem(String label, int i) {
    TextLayout te = addItem(label);
    te.setFrame(i);
    return te;
  }

  public final void appendItem(Widget wid) {
    if (selected == null)
      selected = wid;
    else
      wid.setOpacity(DIM_OPACITY);
    appendChild(wid);
  }

  private final void dimSelected() {
    getLastItem().setOpacity(DIM_OPACITY);
  }

  // last child of the selected item, or the item itself
  public final Widget getLastItem() {
    Widget wid = selected;
    if (wid.firstChild != null)
      for (wid = wid.firstChild; wid.nextSibling != null; wid = wid.nextSibling) {
      }
    return wid;
  }

  public final TextLayout getLastText() {
    return (TextLayout) getLastItem();
  }

  public final char handleKey(char controlCh, int x, int y) {
    if (controlCh == '\u0005' && (x != 0 || y != 0)) { // pointer with coordinates
      if (x >= clipLeft && x < clipRight) {
        for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
          if (y >= wi.clipTop && y < wi.clipBottom) {
            dimSelected();
            selected = wi;
            highlightSelected();
            break;
          }
      }
    }
    if (controlCh == '\u0003') { // select previous item, wrapping around
      dimSelected();
      Widget wi = firstChild, prev = wi;
      while ((wi = prev.nextSibling) != selected && wi != null) {
        prev = wi;
      }
      selected = prev;
      highlightSelected();
      return (char) 0;
    }
    if (controlCh == '\u0004') { // select next item, wrapping around
      dimSelected();
      selected = selected.nextSibling;
      if (selected == null)
        selected = firstChild;
      highlightSelected();
      return (char) 0;
    }
    if (controlCh == '\u0005' || controlCh == '\n')
      return (char) selected.code;
    if (controlCh == '\u0001' || controlCh == '\u0002') {
      boolean numeric = getLastText().text.indexOf(':') != -1;
      if (numeric)
        return (char) selected.code;
      return controlCh;
    }
    if (controlCh != 0)
      for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
        if (wi.code == controlCh) {
          dimSelected();
          selected = wi;
          highlightSelected();
          break;
        }
    return controlCh;
  }

  public final void highlightSelected() {
    if (selected == null)
      selected = firstChild;
    getLastItem().setOpacity(FIXED_ONE);
  }

  public final void select(int id) {
    for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
      if (wi.code == id) {
        if (wi != selected) {
          if (selected != null)
            dimSelected();
          selected = wi;
          highlightSelected();
        }
      }
  }

  public final void selectIndex(int x) {
    if (selected != null)
      dimSelected();
    int cntr = 0;
    for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
      if (cntr++ == x) {
        selected = wi;
        highlightSelected();
        break;
      }
  }

  public final int getSelectedIndex() {
    int cntr = 0;
    for (Widget wi = firstChild; wi != null; wi = wi.nextSibling)
      if (wi == selected)
        break;
      else
        cntr++;
    return cntr;
  }

  public final static void setDefaultBackground(int rgb) {
    defaultColor = rgb;
  }

  public ChoiceWidget() {
    color = defaultColor;
  }

}
