package golf;

import static org.junit.Assert.*;

import app.synth.TextLayout;
import app.synth.Widget;
import org.junit.Test;

public class TitleMenuTest {
    final Golf golf = new Golf();
    final TestHost host = new TestHost(golf);

    /** Waits out the loading screen, then runs the steps. */
    TestHost started() {
        return host.then(2000, () -> assertEquals(9, golf.gameState));
    }

    String selectedLabel() {
        return golf.currentMenu.getLastText().toString();
    }

    Widget row(int code) {
        Widget w = golf.currentMenu.firstChild;
        while (w.code != code) w = w.nextSibling;
        return w;
    }

    /** The child of the display showing a text that starts with {@code start}, or null. */
    TextLayout shown(String start) {
        for (Widget w = golf.firstChild; w != null; w = w.nextSibling)
            if (w instanceof TextLayout && String.valueOf(w).startsWith(start)) return (TextLayout) w;
        return null;
    }

    int word(int pos) {
        byte[] save = host.files.get("golf");
        return (save[pos] & 0xff) | (save[pos + 1] & 0xff) << 8;
    }

    @Test
    public void movesWrapsAndBackGoesToExitThenPicks() {
        String[] seen = new String[3];
        started().key(100, '\u0004').then(100, () -> seen[0] = selectedLabel())
            .key(100, '\u0003').key(100, '\u0003').then(100, () -> seen[1] = selectedLabel())
            .key(100, '\u0004').key(100, '\u0007').then(100, () -> seen[2] = selectedLabel())
            .key(100, '\n');
        host.run();
        assertEquals("New game", seen[0]);
        assertEquals("Exit", seen[1]);
        assertEquals("Exit", seen[2]);
        assertTrue(host.exited);
    }

    @Test
    public void pointerPicksTheRowUnderIt() {
        boolean[] help = new boolean[1];
        started().then(100, () -> {
            Widget r = row('H');
            host.tap((r.clipLeft + r.clipRight) / 2, (r.clipTop + r.clipBottom) / 2);
        }).then(100, () -> help[0] = shown("HOW TO PLAY") != null);
        host.run();
        assertTrue(help[0]);
    }

    @Test
    public void resumeWhileLockedStartsAtHoleOne() {
        byte[] save = new byte[40];
        save[0] = 5; save[2] = 20; save[10] = 1;
        host.files.put("golf", save);
        started().then(100, () -> assertEquals(0, golf.holeIndex)).key(100, 'R');
        host.run();
        assertEquals(6, golf.gameState);
        assertEquals(0, golf.holeIndex);
        assertEquals(0, golf.courseIndex);
        assertFalse(golf.currentMenu.hasParent());
    }

    @Test
    public void newGameSwitchesGolferGoesBackAndStartsACourse() {
        boolean[] back = new boolean[1];
        started().key(100, 'N').key(100, 'P').key(100, 'B').then(100, () -> back[0] = golf.currentMenu.hasParent())
            .key(100, 'N').key(100, '3').then(500, () -> {});
        host.run();
        assertTrue(back[0]);
        assertEquals(48, golf.golferFrame);
        assertEquals(2, golf.courseIndex);
        assertEquals(6, golf.gameState);
        assertEquals(2, word(10));
        assertEquals(2, word(4) & 2);
    }

    @Test
    public void soundSwitchIsSavedAndReadAtTheNextStart() {
        started().key(100, 'S');
        host.run();
        assertTrue(golf.soundOff);
        assertEquals("Sound: off", golf.soundLabel.toString());
        assertEquals(1, word(4) & 1);

        Golf again = new Golf();
        TestHost next = new TestHost(again);
        next.files.putAll(host.files);
        next.then(2000, () -> {});
        next.run();
        assertTrue(again.soundOff);
        assertEquals("Sound: off", again.soundLabel.toString());
    }

    @Test
    public void helpScrollsAndAnyOtherKeyLeaves() {
        int[] y = new int[3];
        started().key(100, 'H').then(100, () -> y[0] = shown("HOW TO PLAY").getFixedY())
            .key(100, '8').then(1000, () -> y[1] = shown("HOW TO PLAY").getFixedY())
            .key(100, '2').then(1000, () -> y[2] = shown("HOW TO PLAY").getFixedY())
            .key(100, 'x');
        host.run();
        assertTrue(y[1] < y[0]);
        assertEquals(y[0], y[2]);
        assertNull(shown("HOW TO PLAY"));
        assertTrue(golf.currentMenu.hasParent());
    }

    @Test
    public void aboutStaysUntilAKey() {
        boolean[] shown = new boolean[2];
        started().key(100, 'A').then(300, () -> shown[0] = golf.titleLabel.hasParent())
            .key(100, 'x').then(100, () -> shown[1] = golf.titleLabel.hasParent());
        host.run();
        assertTrue(shown[0]);
        assertFalse(shown[1]);
    }

    @Test
    public void codeEntryEditsDigitsAndAWrongCodeIsRefusedAndKept() {
        String[] typed = new String[2];
        boolean[] notice = new boolean[1];
        started().key(100, 'U').key(100, '1').key(100, '2').key(100, '3').key(100, '\u0003')
            .then(100, () -> typed[0] = golf.textBuffer.toString())
            .key(100, '\u0001').then(100, () -> typed[1] = golf.textBuffer.toString())
            .key(100, '\n').then(100, () -> notice[0] = hasLine("That code"));
        host.run();
        assertEquals("124_", typed[0]);
        assertEquals("12_", typed[1]);
        assertEquals(12, word(8));
        assertTrue(notice[0]);
        assertEquals('U', row('U').code);
    }

    boolean hasLine(String start) {
        for (Widget w = golf.firstChild; w != null; w = w.nextSibling)
            for (Widget c = w.firstChild; c != null; c = c.nextSibling)
                if (String.valueOf(c).startsWith(start)) return true;
        return false;
    }
}
