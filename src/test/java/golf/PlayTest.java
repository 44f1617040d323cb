package golf;

import static org.junit.Assert.*;

import app.synth.TextLayout;
import app.synth.Widget;
import org.junit.Test;

public class PlayTest {
    final Golf golf = new Golf();
    final TestHost host = new TestHost(golf);

    /** Starts hole 1 of course 1 from the title menu and hides the in-game menu. */
    TestHost playing() {
        return host.then(2000, () -> {}).key(100, 'R').key(100, '0').then(100, () -> assertEquals(6, golf.gameState));
    }

    /** Stands the ball at (x, z) of the course, aimed along {@code heading} with the given club. */
    TestHost placed(int x, int z, int heading, int club) {
        return playing().then(100, () -> place(x, z, heading, club));
    }

    void place(int x, int z, int heading, int club) {
        golf.ball.setPosition(x << 15, golf.synth.sampleLevel(x << 15, z << 15), z << 15);
        golf.heading = heading;
        golf.clubIndex = club;
    }

    /** Presses fire, holds for {@code ms} while the meter rises, and strikes. */
    TestHost swing(int ms) {
        return host.key(100, ' ').key(ms, ' ');
    }

    /** Sinks a two-unit putt at hole 1 (75, 76) after {@code setUp}, and waits for the scorecard. */
    TestHost holedOut(Runnable setUp) {
        placed(75, 78, 0, 10).then(100, setUp);
        return swing(200).then(1500, () -> assertEquals(10, golf.gameState));
    }

    int word(int pos) {
        byte[] save = host.files.get("golf");
        return (save[pos] & 0xff) | (save[pos + 1] & 0xff) << 8;
    }

    static boolean holds(Widget w, String start) {
        for (Widget c = w.firstChild; c != null; c = c.nextSibling)
            if (String.valueOf(c).startsWith(start) || holds(c, start)) return true;
        return false;
    }

    @Test
    public void aimCameraAndPointerTaps() {
        int[] seen = new int[4];
        playing().then(100, () -> seen[0] = golf.heading).key(100, '4').key(100, '6').key(100, '6')
            .then(100, () -> seen[1] = golf.heading - seen[0])
            .then(100, () -> seen[2] = golf.terrain.worldY).key(100, '2')
            .then(100, () -> seen[3] = golf.terrain.worldY - seen[2]).key(100, '8').key(100, '8')
            .then(100, () -> {
                seen[2] -= golf.terrain.worldY;
                seen[0] = golf.heading;
                host.tap(golf.ball.clipLeft - 40, golf.height - 2);
            }).then(100, () -> {
                seen[0] -= golf.heading;
                Widget g = golf.golfer;
                host.tap((g.clipLeft + g.clipRight) / 2, (g.clipTop + g.clipBottom) / 2);
            }).then(100, () -> assertEquals(11, golf.gameState));
        host.run();
        assertEquals(128, seen[1]);
        assertEquals(65536, seen[3]);
        assertEquals("the camera goes no lower than where it started", 0, seen[2]);
        assertEquals("a tap left of the ball turns left", 128, seen[0]);
    }

    @Test
    public void swingLaunchesTheBallWhichFliesWithATrailAndComesToRest() {
        int[] tee = new int[2];
        boolean[] trail = new boolean[1];
        playing().then(100, () -> { tee[0] = golf.ball.worldX; tee[1] = golf.ball.worldZ; });
        swing(1200);
        for (int i = 0; i < 40; i++)
            host.then(100, () -> { for (Widget w : golf.trail) trail[0] |= w != null && w.hasParent(); });
        host.then(8000, () -> {});
        host.run();
        assertEquals(6, golf.gameState);
        assertEquals(1, golf.strokesThisHole);
        assertTrue(trail[0]);
        assertTrue(host.clips.contains("swing"));
        // hole 1 runs from the tee at z 436 towards z 76
        assertTrue(tee[1] - golf.ball.worldZ > 100 << 15);
        assertEquals(golf.synth.sampleLevel(golf.ball.worldX, golf.ball.worldZ), golf.ball.worldY);
    }

    @Test
    public void clubMenuPicksAClub() {
        playing().key(100, '1').then(100, () -> assertTrue(golf.clubMenu.hasParent()))
            .key(100, '\u0004').key(100, '\n');
        host.run();
        assertFalse(golf.clubMenu.hasParent());
        assertEquals(1, golf.clubIndex);
        assertEquals("3 Wood", golf.clubLabel.toString());
    }

    @Test
    public void theClubIsChosenByDistanceAndGround() {
        int[] atTee = new int[1];
        // hole 1 is 360 units long: the driver; a chip that stops on the green: the putter
        playing().then(100, () -> {
            atTee[0] = golf.clubIndex;
            place(75, 90, 0, 9);
        });
        swing(100).then(3000, () -> {});
        host.run();
        assertEquals(0, atTee[0]);
        assertEquals(6, golf.gameState);
        assertEquals(4, golf.synth.surfaceAt(golf.ball.worldX, golf.ball.worldZ));
        assertEquals(10, golf.clubIndex);
    }

    @Test
    public void mapViewScrollsZoomsAndGoesBack() {
        int[] seen = new int[4];
        playing().key(100, '7').then(100, () -> {
            assertEquals(4, golf.gameState);
            assertTrue(golf.camera.hasParent());
            assertFalse(golf.terrain.hasParent());
            seen[0] = golf.camera.getScale();
        }).key(100, '1').key(100, '1').then(100, () -> {
            seen[1] = golf.camera.getScale();
            seen[2] = golf.camera.getFixedY();
        }).key(100, '\u0004').then(100, () -> seen[3] = golf.camera.getFixedY()).key(100, '9');
        host.run();
        assertEquals(seen[0] * 9 / 4, seen[1], seen[1] / 100);
        assertEquals(-1048576, seen[3] - seen[2]);
        assertEquals(6, golf.gameState);
        assertTrue(golf.terrain.hasParent());
        assertFalse(golf.camera.hasParent());
    }

    @Test
    public void waterCostsAStrokeAndTheBallGoesBack() {
        // east of the pond on the first card, putting west into it
        placed(160, 282, 24576, 10);
        swing(600).then(4000, () -> {});
        host.run();
        assertEquals(2, golf.strokesThisHole);
        assertTrue(host.clips.contains("splash"));
        assertEquals(160 << 15, golf.ball.worldX);
        assertEquals(282 << 15, golf.ball.worldZ);
        assertEquals(6, golf.gameState);
    }

    @Test
    public void outOfBoundsCostsAStrokeWithAMessage() {
        placed(30, 300, 24576, 0);
        swing(1500).then(3000, () -> {});
        host.run();
        assertEquals(4, golf.gameState);
        assertEquals(2, golf.strokesThisHole);
        assertEquals("Out of bounds", golf.message.toString());
        assertEquals(30 << 15, golf.ball.worldX);
    }

    @Test
    public void holingOutShowsTheScorecardSavesAndWhileLockedAsksForTheCode() {
        boolean[] seen = new boolean[2];
        // after three strokes on a par 4
        holedOut(() -> golf.strokesThisHole = 3).then(0, () -> {
            assertTrue(golf.scoreBoard.hasParent());
            assertEquals(1, word(0));
            assertEquals(4, word(2));
        }).key(100, 'x').then(300, () -> seen[0] = golf.codePanel.hasParent()).key(100, '\u0006')
            .then(300, () -> seen[1] = golf.scoreBoard.hasParent());
        host.run();
        assertTrue(host.clips.contains("holed"));
        assertEquals("Par", golf.titleText.toString());
        assertEquals("Hole 1  over 0", golf.holeLabel.toString());
        assertEquals("To par +0", golf.parLabel.toString());
        assertTrue(seen[0]);
        assertFalse(seen[1]);
        assertEquals(0, golf.holeIndex);
        assertEquals(0, golf.strokes);
        assertEquals(6, golf.gameState);
    }

    @Test
    public void theEighteenthHoleEntersTheBestRoundsAndMovesToTheNextCourse() {
        byte[] save = new byte[40];
        save[12] = 60; save[16] = 80; save[18] = 2;
        host.files.put("golf", save);
        boolean[] table = new boolean[1];
        holedOut(() -> { golf.holeIndex = 17; golf.strokes = 66; }).key(100, 'x')
            .then(300, () -> table[0] = holds(golf, "Best rounds")).key(100, '\n').then(1000, () -> {});
        host.run();
        assertTrue(table[0]);
        assertEquals(60, word(12));
        assertEquals(67, word(16));
        assertEquals(0, word(18));
        assertEquals(80, word(20));
        assertEquals(2, word(22));
        assertEquals(1, golf.courseIndex);
        assertEquals(0, golf.holeIndex);
        assertEquals(6, golf.gameState);
    }

    @Test
    public void windDriftsAndItsArrowTurns() {
        int[] seen = new int[4];
        playing().then(100, () -> { seen[0] = golf.windX; seen[1] = golf.windArrow.angle; });
        for (int i = 0; i < 5; i++) host.key(50, '6');
        host.then(1000, () -> seen[2] = golf.windArrow.angle).then(3000, () -> seen[3] = golf.windX);
        host.run();
        assertNotEquals(seen[1], seen[2]);
        assertNotEquals(seen[0], seen[3]);
    }
}
