package golf;

import util.Strings;

import app.synth.AppHost;
import app.synth.BitmapFont;
import app.synth.ChoiceWidget;
import app.synth.ClippedCanvas;
import app.synth.Compressor;
import app.synth.SoundBank;
import app.synth.FixedMath;
import app.synth.Oscillator;
import app.synth.Synthesizer;
import app.synth.TerrainMeshLoader;
import app.synth.TerrainRenderer;
import app.synth.TextLayout;
import app.synth.Vector3;
import app.synth.Widget;

public class Golf extends ClippedCanvas {
static final int FRAME_TICKS = 16;

byte[] saveData;
int heading;
int swayPhase;
boolean trialMode;
Widget ball;
int lastDistance;
int stallCount;
Widget shadow;
Widget mapBall;
Widget mapShadow;
Compressor physics = new Compressor();
Vector3 lastPosition = new Vector3();
Widget cursor;
int zoomLimit;
int clubIndex;
Synthesizer synth;
Widget titleLabel;
int courseIndex;
boolean enabled = true;
Widget codePanel;
TextLayout codeInput;
Widget holeMarker;
int chargeValue;
Widget powerMeter;
Widget meterFill;
Widget golfer;
int golferFrame = 25;
int holeIndex;
int attempts;
SoundBank soundBank;
boolean menuHidden;
ChoiceWidget mainMenu;
ChoiceWidget clubMenu;
ChoiceWidget currentMenu;
ChoiceWidget shotMenu;
TextLayout message;
Widget camera;
Widget overlay;
TextLayout clubLabel;
TextLayout holeNumber;
TextLayout scoreNumber;
TextLayout infoLabel;
TextLayout windNumber;
TextLayout distanceNumber;
int panX, panY;
String playerName;
boolean assetsLoaded;
StringBuffer textBuffer;
int minZoom;
int strokes;
Widget scoreBoard;
TextLayout holeLabel;
TextLayout strokeNumber;
TextLayout parLabel;
TextLayout totalNumber;
TextLayout titleText;
TextLayout soundLabel;
boolean soundOff;
int strokesThisHole;
TerrainMeshLoader courseLoader;
int gameState;
TerrainRenderer terrain;
/** Rebuild the course heightmap only when the terrain key changes. */
String terrainKey;

/** Ring of trail sprites shown while the ball is in the air. */
Widget[] trail;
int trailIndex;
int minCameraHeight;
Vector3 scratch;
TextLayout loadingText;
int pendingWidth, pendingHeight;
int windAngle;
int windAngleTarget;
int windX;
int windTarget;
Oscillator windArrow;
TerrainMeshLoader windArrowLoader;

static final String[] CLUB_NAMES={Strings.get(1),Strings.get(10),Strings.get(19),Strings.get(28),Strings.get(37),Strings.get(46),Strings.get(55),Strings.get(64),Strings.get(73),Strings.get(82),Strings.get(90)};
static final int[] CLUB_PARAMS={8191500, 1092, 7536180, 1365, 6553200, 1456, 6061710, 1820, 5570220, 2184, 5078730, 2548,
        4587240, 2912, 4095750, 3276, 3604260, 3640, 1965960, 5461, 1092200, 0};
/** Per course and hole: tee x/z, hole x/z, first target x/z. */
static final int[] HOLE_DATA={89, 436, 75, 76, 75, 76, 178, 95, 187, 252, 187, 252, 291, 461, 472, 56, 300, 167, 89, 441,
        94, 71, 94, 71, 193, 150, 190, 332, 190, 332, 282, 450, 459, 57, 303, 251, 175, 449, 88, 134, 161, 202, 272,
        268, 279, 380, 279, 380, 426, 444, 307, 61, 411, 304, 88, 436, 92, 94, 92, 94, 176, 196, 184, 386, 184, 386,
        447, 465, 236, 67, 427, 183, 75, 447, 150, 138, 90, 215, 191, 252, 190, 428, 203, 432, 289, 460, 462, 62,
        288, 169, 90, 402, 84, 97, 84, 97, 165, 152, 175, 385, 175, 388, 442, 457, 199, 56, 452, 216, 79, 465, 58,
        60, 58, 60, 170, 158, 174, 343, 174, 343, 409, 463, 187, 64, 420, 209, 62, 455, 127, 67, 127, 67, 199, 230,
        212, 418, 212, 418, 294, 454, 446, 64, 298, 225, 79, 464, 102, 63, 102, 63, 175, 189, 168, 400, 168, 400,
        408, 464, 198, 95, 404, 203, 66, 452, 134, 74, 50, 293, 203, 172, 197, 382, 197, 382, 304, 449, 417, 59,
        281, 204, 59, 448, 158, 71, 71, 192, 268, 291, 288, 449, 288, 449, 409, 465, 269, 60, 406, 262, 79, 461,
        194, 69, 83, 202, 170, 164, 179, 398, 179, 398, 266, 446, 430, 68, 260, 167, 93, 461, 212, 60, 77, 179, 192,
        151, 163, 307, 163, 307, 223, 463, 449, 61, 273, 248, 182, 465, 74, 79, 152, 180, 276, 154, 280, 333, 280,
        333, 444, 469, 215, 46, 398, 86, 69, 455, 74, 72, 99, 219, 227, 247, 225, 384, 225, 384, 438, 470, 185, 63,
        418, 105, 58, 400, 64, 63, 76, 196, 144, 200, 137, 457, 137, 457, 232, 464, 457, 48, 215, 106, 76, 460, 259,
        102, 82, 154, 197, 247, 196, 463, 196, 463, 283, 462, 155, 48, 386, 153, 65, 457, 63, 127, 64, 231, 151,
        231, 158, 366, 158, 366, 445, 453, 157, 93, 440, 120};
static final String[] CARD_NAMES={Strings.get(99),Strings.get(99),Strings.get(99),Strings.get(109),Strings.get(109),Strings.get(109),Strings.get(119),Strings.get(119),Strings.get(119),Strings.get(129),Strings.get(129),Strings.get(129),Strings.get(141),Strings.get(141),Strings.get(141),Strings.get(153),Strings.get(153),Strings.get(153)};
static final byte[] PAR_VALUES={4,3,5,4,3,5,4,3,5,4,3,5,4,3,5,4,3,5};

public Golf() {
    saveData = new byte[40];
    textBuffer = new StringBuffer();
    courseLoader = new TerrainMeshLoader();
    trail = new Widget[15];
    scratch = new Vector3();
}

private final void rotateHeading(int delta) {
    heading += delta;
    swayPhase = 0;
    int diff = heading - terrain.getYaw() & 0x7fff;
    if (diff > 16384) {
        diff = 32768 - diff;
    }
    if (diff > 512) {
        terrain.tilt(371348);
        terrain.setYaw(heading);
        terrain.tilt(-371348);
        redraw();
    }
}

private final void launchBall() {
    int power = chargeValue >> 15;
    gameState = 0;
    playSound(Strings.get(457));
    // wind pushes the ball along the current wind direction
    int windForce = FixedMath.mulFixed(windX, 196836);
    physics.wind.setComponents(FixedMath.mulFixed(windForce, FixedMath.sinFixed(windAngle)), 0, -FixedMath.mulFixed(windForce, FixedMath.cosFixed(windAngle)));
    stallCount = 0;
    strokesThisHole++;
    int index = clubIndex << 1;
    int param0 = CLUB_PARAMS[index];
    int param1 = CLUB_PARAMS[index + 1];
    int scaled = param0 * power / 200;

    int loft;     // horizontal speed
    int drive;    // vertical speed
    if (param1 == 0) {
        // flat putter - roll the ball along the heading
        loft = FixedMath.sqrtFixed(scaled * 12);
        drive = 0;
    } else {
        int speed = FixedMath.sqrtFixed((long) FixedMath.mulFixed(scaled, 29491) * 359834 / FixedMath.sinFixed(param1 << 1));
        drive = FixedMath.mulFixed(FixedMath.sinFixed(param1), speed);
        loft = FixedMath.mulFixed(FixedMath.cosFixed(param1), speed);
    }

    int sine = FixedMath.sinFixed(heading);
    int cosine = FixedMath.cosFixed(heading);
    physics.setPosition(ball.getWorldX(), ball.getWorldY(), ball.getWorldZ());
    lastPosition.set(physics.getPosition());
    physics.setVelocity(FixedMath.mulFixed(sine, loft), drive, FixedMath.mulFixed(-cosine, loft));
}

/** Advances the ball by one frame; returns false once the ball has come to rest or sunk. */
private final boolean stepBall() {
    int dt = elapsed;
    if (dt <= 0 || dt > 60) dt = 60;
    int step = dt << 5;
    physics.advance(step);
    int x = physics.position.x;
    int y = physics.position.y;
    int z = physics.position.z;

    if (x >> 24 == 0 && z >> 24 == 0) {
        int ground = synth.sampleLevel(x, z);
        Widget sprite = trail[trailIndex];
        if (y - ground > 10922) {
            if (sprite == null) {
                sprite = new Widget();
                trail[trailIndex] = sprite;
                sprite.setSheetFrame(soundBank, 23);
                sprite.setOpacity(16384);
                sprite.setScale(ball.getScale());
                sprite.minScale = ball.minScale >> 1;
            }
            sprite.setPosition(ball.worldX, ball.worldY, ball.worldZ);
            if (!sprite.hasParent()) {
                terrain.attach(sprite);
            }
        } else {
            terrain.removeChild(sprite);
        }
        trailIndex++;
        if (trailIndex == 15) trailIndex = 0;

        scratch.setComponents(holeMarker.getWorldX() - x, holeMarker.getWorldY() - y, holeMarker.getWorldZ() - z);
        int distance = scratch.approxLength();
        boolean inHole = false;
        if (distance < 21844) {
            if (distance <= 1820) {
                inHole = true;
            } else if (closestApproach(holeMarker.worldX, holeMarker.worldZ, ball.worldX, ball.worldZ, x, z) <= 3640) {
                // the ball passed over the hole during this step
                inHole = true;
            }
        }

        ball.setPosition(x, y, z);
        shadow.setPosition(x, ground, z);
        mapBall.setFixedLocation(x, z);
        mapShadow.setFixedLocation(x, z + (y - ground >> 1));

        if (inHole && physics.velocity.approxLength() < 364000) {
            playSound(Strings.get(617));
            physics.setVelocity(0, 0, 0);
            ball.detach();
            shadow.detach();
            cursor.detach();
            mapBall.detach();
            mapShadow.detach();
            holeCompleted();
            return false;
        }

        if (FixedMath.abs(distance - lastDistance) < 910) {
            stallCount++;
        } else {
            stallCount = 0;
            lastDistance = distance;
        }

        boolean stalled = stallCount >= 30;
        Vector3 velocity = physics.velocity;
        if ((physics.onGround && velocity.x == 0 && velocity.y == 0 && velocity.z == 0 || stalled) && synth.surfaceAt(x, z) == 3) {
            // the ball stopped in water: penalty stroke and back to the last position
            playSound(Strings.get(623));
            strokesThisHole++;
            if (gameState == 0) {
                jumpToTarget();
                showOverview(5);
            }
            ball.setPosition(lastPosition.x, lastPosition.y, lastPosition.z);
            int base = (courseIndex * 18 + holeIndex) * 6;
            if (lastPosition.x >> 15 == HOLE_DATA[base] && lastPosition.z >> 15 == HOLE_DATA[base + 1]) {
                snapBallTo(HOLE_DATA[base + 4] << 15, HOLE_DATA[base + 5] << 15);
            } else {
                jumpToTarget();
            }
            holeMarker.setLocation(-1000, -1000);
            gameState = 5;
            return true;
        }
        return !stalled;
    }

    // the ball left the course
    strokesThisHole++;
    if (gameState == 0) showOverview(4);
    showMessage(Strings.get(603));
    ball.setPosition(lastPosition.x, lastPosition.y, lastPosition.z);
    jumpToTarget();
    gameState = 4;
    return true;
}

private final void selectClub(int index) {
    clubIndex = index;
    clubLabel.setText(CLUB_NAMES[index].substring(2));
    if (index == 10) golfer.setFrame(golferFrame + 17);
    else golfer.setFrame(golferFrame);
}

/** Picks the club that suits the given distance to the target. */
private final void pickClub(int distance) {
    if (distance < 1965960) {
        int surface = synth.surfaceAt(ball.worldX, ball.worldZ);
        if (surface != 4 && (surface != 2 || distance >= 109220)) {
            selectClub(9);
        } else {
            selectClub(10);
        }
    } else {
        for (int i = 0; i < 18; i += 2) {
            if (CLUB_PARAMS[i] < distance) {
                int club = i >> 1;
                if (club != 0) {
                    club--;
                }
                selectClub(club);
                return;
            }
        }
        selectClub(8);
    }
}

/** Squared distance from (px, pz) to the segment (ax, az)-(bx, bz), or MAX_VALUE if it falls outside. */
private static final int closestApproach(int px, int pz, int ax, int az, int bx, int bz) {
    int dx = bx - ax;
    int dz = bz - az;
    int lengthSq = FixedMath.mulFixed(dx, dx) + FixedMath.mulFixed(dz, dz);
    if (lengthSq == 0) return Integer.MAX_VALUE;
    int inverse = 1073741824 / lengthSq;
    int t = FixedMath.mulFixed(FixedMath.mulFixed(px - ax, dx) + FixedMath.mulFixed(pz - az, dz), inverse);
    if (t >= 0 && t <= 32768) {
        int cx = ax + FixedMath.mulFixed(t, dx);
        int cz = az + FixedMath.mulFixed(t, dz);
        int ex = cx - px;
        int ez = cz - pz;
        return FixedMath.mulFixed(ex, ex) + FixedMath.mulFixed(ez, ez);
    }
    return Integer.MAX_VALUE;
}

private final boolean checksumMismatch() {
    if (trialMode) return false;
    int length = playerName.length();
    int sum = 0;
    for (int i = 0; i < length; i++) {
        if (i < 5 || i >= length - 5) sum += playerName.charAt(i) & 0xff;
    }
    int stored = readWord(8);
    if (attempts != 3) {
        return stored != ((sum << 12 | 0x720 | (length == 0 ? 0 : playerName.charAt(0) & 0x1f)) & 0xffff);
    }
    return (stored >> 5 & 0x7f) != 57;
}

private final void drainInput() {
    while (readKey() != '\0') {}
}

private final void handleSwing() {
    char key = readKey();
    if (key == '\u0006') {
        removeChild(powerMeter);
        gameState = 6;
        return;
    }
    int dt = elapsed;
    if (dt > 50) dt = 50;
    int add = dt << 11;
    if (clubIndex != 10) add += add >> 1;
    int charge = chargeValue + add;
    if (charge > 6553600) charge = 6553600;
    if (chargeValue != 0 && (chargeValue >= 6553600 || isConfirmKey(key))) {
        removeChild(powerMeter);
        if (!isConfirmKey(key)) {
            heading += (sink.nextRandom() & 0x7ff) - 1024;
        }
        if (clubIndex == 10) gameState = 13;
        else gameState = 12;
    } else {
        chargeValue = charge;
        int level = charge >> 16;
        meterFill.setSize(24, level);
        meterFill.setLocation(0, 100 - level);
        meterFill.setBackground(-32704);
    }
}

/** Shows one swing animation frame while the ball keeps moving. */
private final void queueShots(int frame) {
    if (!isRunning()) return;
    if (gameState != 0 && gameState != 13 && gameState != 12) return;
    if (soundBank.getEntry(frame) != null) {
        golfer.resetAnimation();
        golfer.setFrame(frame);
    }
    int budget = 96;
    if (physics.velocity.approxLength() != 0) {
        for (int i = 0; i < 6; i++) {
            if (gameState == 0) stepBall();
            invalidate();
            sleep(FRAME_TICKS);
            budget -= elapsed;
            if (budget < 0) return;
        }
        return;
    }
    invalidate();
    sleep(budget);
}

final void startHole() {
    loadHole();
    redraw();
    if (!menuHidden && !mainMenu.hasParent()) {
        mainMenu.select(53);
        showMenu(mainMenu);
    }
    drainInput();
}

final void loadHole() {
    holeNumber.setNumber(holeIndex + 1);
    if (infoLabel != null) {
        StringBuffer buffer = resetBuffer(Strings.get(461));
        buffer.append(PAR_VALUES[holeIndex]);
        buffer.append(Strings.get(466));
        infoLabel.setText(buffer.toString());
    }
    strokesThisHole = 0;
    gameState = 6;
    if (terrain != null) {
        terrain.release();
        removeChild(terrain);
    }
    if (camera != null) {
        camera.release();
        removeChild(camera);
    }

    StringBuffer buffer;
    if (courseIndex == 0) buffer = resetBuffer(Strings.get(470));
    else if (courseIndex == 1) buffer = resetBuffer(Strings.get(474));
    else buffer = resetBuffer(Strings.get(478));
    buffer.append(CARD_NAMES[holeIndex]);
    String key = buffer.toString();
    if (!key.equals(terrainKey)) prepareTerrain(key);
    else camera.addChild(synth);
    addChild(terrain);

    int base = (courseIndex * 18 + holeIndex) * 6;
    int teeX = HOLE_DATA[base];
    int teeZ = HOLE_DATA[base + 1];
    int holeX = HOLE_DATA[base + 2];
    int holeZ = HOLE_DATA[base + 3];

    shadow = addSprite(24, teeX, teeZ, 3640, 20480);
    shadow.setOpacity(16384);
    ball = addSprite(23, teeX, teeZ, 3640, 20480);
    cursor = addSprite(23, teeX, teeZ, 3640, 1);
    cursor.setOpacity(24576);
    mapShadow = addChildSprite(camera, 24, teeX, teeZ, 0, 20480);
    mapShadow.setScale(8192);
    mapShadow.setOpacity(16384);
    mapBall = addChildSprite(camera, 23, teeX, teeZ, 0, 20480);
    mapBall.setScale(8192);
    holeMarker = addSprite(18, holeX, holeZ, 65532, 5461);
    holeMarker.centered = true;
    holeMarker.snapToGrid = true;
    Widget mapMarker = addChildSprite(camera, 18, holeX, holeZ, 0, 5461);
    mapMarker.snapToGrid = true;
    mapMarker.setScale(5461);
    golfer = addSprite(42, teeX, teeZ, 65532, 32768);
    golfer.setMaxScale(32768);
    golfer.centered = true;

    snapBallTo(HOLE_DATA[base + 4] << 15, HOLE_DATA[base + 5] << 15);

    // course decoration placed relative to the tee
    int span = 98298;
    if (courseIndex == 1) {
        addSpriteAt(21, -span, -76454, 174752, 1, false);
        addSpriteAt(22, span - 10922, -43688, 54610, 1, true);
    } else if (courseIndex == 0) {
        addSpriteAt(19, -span, -76454, 174752, 1, true);
        addSpriteAt(19, span, -76454, 163830, 1, true);
    } else {
        addSpriteAt(20, -span - 21844, -76454, 174752, 1, true);
        addSpriteAt(20, span, -76454, 163830, 1, true);
    }
}

private final void jumpToTarget() {
    snapBallTo(holeMarker.getWorldX(), holeMarker.getWorldZ());
}

/** Points the camera from the ball towards the given target and updates the club and distance display. */
private final void snapBallTo(int targetX, int targetZ) {
    int x = ball.getWorldX();
    int y = ball.getWorldY();
    int z = ball.getWorldZ();
    golfer.setPosition(x, y, z);

    int distance = FixedMath.hypot(x - targetX, z - targetZ);
    int markerX = holeMarker.getWorldX();
    int markerZ = holeMarker.getWorldZ();
    if (markerX != targetX || markerZ != targetZ) {
        distance += FixedMath.hypot(markerX - targetX, markerZ - targetZ);
    }

    terrain.setPosition(x, y, z);
    terrain.lookAt(targetX, targetZ);
    int jitter = ((sink.nextRandom() & 0xf) - 9) * 45;
    terrain.setYaw(terrain.getYaw() + jitter);
    terrain.setDistance(zoomLimit);
    minCameraHeight = terrain.worldY;
    terrain.tilt(-371348);
    heading = terrain.getYaw();
    gameState = 6;
    pickClub(distance);

    if (infoLabel != null) {
        infoLabel.setNumber(strokesThisHole + 1);
        scoreNumber.setNumber(strokes + strokesThisHole);
    }
    if (clubIndex == 10 && distance < 1092200) {
        distanceNumber.setText(Strings.get(482));
        distanceNumber.setNumber(distance / 10922);
    } else {
        distanceNumber.setText(Strings.get(488));
        distanceNumber.setNumber(distance / 32766);
    }
}

@Override
public final void setSink(AppHost host) {
    super.setSink(host);
    gameState = 9;
}

final boolean isConfirmKey(char key) {
    return key == '\u0005' || key == '5' || key == ' ' || key == '\n';
}

private final void applyKeyCommands() {
    for (char key = readKey(); key != '\0'; key = readKey()) {
        switch (key) {
            case '\u0001':
            case '4':
                terrain.setYaw(terrain.getYaw() - 512);
                break;
            case '\u0002':
            case '6':
                terrain.setYaw(terrain.getYaw() + 512);
                break;
            case '\u0003':
            case '2':
                terrain.tilt(32768);
                break;
            case '\u0004':
            case '8':
                terrain.tilt(-32768);
                break;
            case '\u0006':
            case '\u0007':
                gameState = 6;
                break;
            default:
                break;
        }
    }
}

/** Key handling for the overview map: scroll, zoom and return to play. */
private final void handleMenuKeys() {
    updateWind();
    while (true) {
        char key = readKey();
        if (!menuHidden) {
            if (!shotMenu.hasParent()) {
                shotMenu.select(57);
                showMenu(shotMenu);
            }
            key = menuKey(shotMenu, key);
            if (key == '9') {
                hideMenu(shotMenu);
            } else if (key == '\u0006' || key == '0') {
                menuHidden = true;
                hideMenu(shotMenu);
                key = '\0';
            }
        }
        if (key == '\0') {
            return;
        }
        Widget camera = this.camera;
        int scale = camera.getScale();
        if (key == '\u0006' && !menuHidden) {
            key = '\u0007';
        }
        switch (key) {
            case '\u0001':
            case '4':
                camera.moveBy(1048576, 0);
                clampCamera();
                continue;
            case '\u0002':
            case '6':
                camera.moveBy(-1048576, 0);
                clampCamera();
                continue;
            case '\u0003':
            case '2':
                camera.moveBy(0, 1048576);
                clampCamera();
                continue;
            case '\u0004':
            case '8':
                camera.moveBy(0, -1048576);
                clampCamera();
                continue;
            case '\u0006':
            case '0':
                menuHidden = false;
                showMenu(shotMenu);
                continue;
            case '\u0007':
            case '7':
            case '9':
                if (message != null) {
                    removeChild(message);
                    message = null;
                }
                gameState = 6;
                resumePlay();
                return;
            case '1':
                if (scale < 262144) {
                    zoomBy(49152);
                }
                continue;
            case '3':
                if (scale > 4096) {
                    zoomBy(21845);
                }
                continue;
            default:
                continue;
        }
    }
}

/** Key handling while aiming: turn, raise or lower the camera, start the swing or open the menus. */
private final void handleGameKeys() {
    updateWind();
    while (true) {
        char key = readKey();
        // translate a pointer tap outside the menu into an aim or swing key
        if (key == '\u0005' && pointerX > 0 && (menuHidden || pointerX < mainMenu.clipLeft || pointerY > mainMenu.clipBottom)) {
            if (golfer.containsPoint(pointerX, pointerY)) {
                key = '5';
            } else if (pointerX < ball.clipLeft) {
                key = '4';
            } else {
                key = '6';
            }
        }
        if (!menuHidden) {
            if (!mainMenu.hasParent()) {
                mainMenu.select(53);
                showMenu(mainMenu);
            }
            key = menuKey(mainMenu, key);
            if (isConfirmKey(key)) {
                hideMenu(mainMenu);
            } else if (key == '\u0006' || key == '0') {
                menuHidden = true;
                hideMenu(mainMenu);
                key = '\0';
            }
        }
        if (key == '\0') {
            if (swayPhase >= 163830) swayPhase = 0;
            int dt = elapsed;
            if (dt < 0 || dt > 100) dt = 100;
            swayPhase += dt * 303;
            int aimX = ball.getWorldX() + FixedMath.mulFixed(FixedMath.sinFixed(heading), swayPhase);
            int aimZ = ball.getWorldZ() - FixedMath.mulFixed(FixedMath.cosFixed(heading), swayPhase);
            if (!cursor.hasParent()) terrain.addChild(cursor);
            int ground = synth.sampleLevel(aimX, aimZ);
            cursor.setPosition(aimX, ground + 3640, aimZ);
            return;
        }
        switch (key) {
            case '\u0001':
            case '4':
                rotateHeading(-128);
                continue;
            case '\u0002':
            case '6':
                rotateHeading(128);
                continue;
            case '\u0003':
            case '2':
                terrain.setPosition(terrain.getWorldX(), terrain.getWorldY() + 65536, terrain.getWorldZ());
                continue;
            case '\u0004':
            case '8':
                {
                    int y = terrain.getWorldY() - 65536;
                    if (y < minCameraHeight) y = minCameraHeight;
                    terrain.setPosition(terrain.getWorldX(), y, terrain.getWorldZ());
                    continue;
                }
            case '\u0005':
            case '\n':
            case ' ':
            case '5':
                // start charging the swing
                swayPhase = 0;
                cursor.detach();
                powerMeter.setLocation((width >> 1) + (width >> 2) - 24, golfer.clipBottom - 100);
                addChild(powerMeter);
                physics.setVelocity(0, 0, 0);
                chargeValue = 0;
                sleep(0);
                gameState = 11;
                handleSwing();
                return;
            case '\u0006':
            case '0':
                menuHidden = false;
                showMenu(mainMenu);
                continue;
            case '\u0007':
            case '9':
                hideMenu(mainMenu);
                gameState = 9;
                return;
            case '1':
                hideMenu(mainMenu);
                chooseClub();
                if (!menuHidden) {
                    mainMenu.select(53);
                    showMenu(mainMenu);
                }
                continue;
            case '7':
                hideMenu(mainMenu);
                showOverview(4);
                return;
            case 'm':
                return;
            default:
                continue;
        }
    }
}

private final boolean isActionKeyPressed() {
    char key = readKey();
    return key != '\0' && key != '\u0003' && key != '\u0004' && key != '\u0001' && key != '\u0002';
}

/** Rebuilds the menu's items as rows with a background frame and a centred label or icon. */
private final void layoutMenu(ChoiceWidget menu) {
    Widget selected = menu.selected;
    Widget item = menu.firstChild;
    menu.firstChild = null;
    menu.color = 0;
    int menuWidth = menu.width;
    int frame = 16;
    if (menuWidth > 50)
        frame = 17;
    int spacing = 64512;
    Widget next;
    for (; item != null; item = next) {
        Widget row = new Widget();
        row.code = item.code;
        menu.attach(row);
        if (item == selected) {
            selected = null;
            menu.selected = row;
        }
        Widget background = new Widget();
        background.setSheetFrame(soundBank, frame);
        int rowWidth = background.width;
        menu.width = background.width;
        row.width = rowWidth;
        row.height = background.height;
        int posY = FixedMath.mulFixed(spacing, item.posY);
        row.setFixedLocation(0, posY);
        menu.height = (posY >> 15) + background.height;

        next = item.nextSibling;
        int icon = item.frame;
        int labelOffset = 0;
        if (icon != -1) {
            int opacity = item.opacity;
            item.parent = null;
            int code = item.code;
            item = new Widget();
            item.code = code;
            item.setSheetFrame(soundBank, icon);
            item.opacity = opacity;
        } else {
            labelOffset = 1;
        }
        item.setLocation(rowWidth - item.width >> 1, (background.height - item.height + 1 >> 1) + labelOffset);
        background.setDrawOrder(1);
        row.addChild(background);
        item.parent = null;
        row.addChild(item);
    }
}

private final void chooseClub() {
    clubMenu.selectIndex(clubIndex);
    showMenu(clubMenu);
    while (isRunning()) {
        if (handleResize()) showMenu(clubMenu);
        invalidate();
        sleep(FRAME_TICKS);
        char key = menuKey(clubMenu, readKey());
        if (key == '\0') continue;
        if (key != '0') selectClub(clubMenu.getSelectedIndex());
        break;
    }
    hideMenu(clubMenu);
}

/** Lets the player type a numeric unlock code and stores it. */
private final void enterUnlockCode() {
    showCentered(codePanel);
    StringBuffer buffer = resetBuffer(Strings.get(219));
    codeInput.setTextBuffer(buffer);

    int cursorPos = 0;

    while (isRunning()) {
        if (handleResize()) {
            removeChild(codePanel);
            showCentered(codePanel);
        }

        char key = readKey();
        boolean up = key == '\u0003';
        if (!up && key != '\u0004') {
            if (key == '\u0002') {
                key = '0';
            }
        } else if (cursorPos > 0) {
            // up/down cycles the previous digit
            cursorPos--;
            char digit = buffer.charAt(cursorPos);
            buffer.deleteCharAt(cursorPos);
            if (up) {
                if (digit == '9') key = '0';
                else key = (char) (digit + 1);
            } else if (digit == '0') {
                key = '9';
            } else {
                key = (char) (digit - 1);
            }
        } else {
            key = '0';
        }
        if (key >= '0' && key <= '9') {
            if (cursorPos == 5) {
                buffer.deleteCharAt(0);
                cursorPos--;
            }
            buffer.insert(cursorPos++, key);
            codeInput.setTextBuffer(buffer);
        } else if (key != '\u0001' && key != '\b' && key != '\u007f' && key != '\u0007') {
            if (key == '\u0005' || key == '\n') {
                if (cursorPos > 1) {
                    buffer.deleteCharAt(cursorPos);
                    int code = Integer.parseInt(buffer.toString());
                    if (code == readWord(8)) {
                        attempts++;
                    } else {
                        attempts = 1;
                        writeWord(8, code);
                    }
                    saveSettings();
                }
                break;
            }
            if (key == '\u0006') {
                break;
            }
        } else if (cursorPos > 0) {
            cursorPos--;
            buffer.deleteCharAt(cursorPos);
            codeInput.setTextBuffer(buffer);
        }
        invalidate();
        sleep(FRAME_TICKS);
    }
    removeChild(codePanel);
    if (!checksumMismatch()) {
        currentMenu.release();
        currentMenu.setSize(0, 0);
        buildMainMenu(currentMenu);
        currentMenu.select(78);
    } else if (attempts != 0) {
        Widget notice = new Widget();
        notice.setBackground(-2147450752);
        notice.addLine(Strings.get(221));
        notice.addLine(Strings.get(237));
        notice.addLine(Strings.get(251));
        notice.addLine(Strings.get(267));
        showCentered(notice);
        invalidate();
        while (!isActionKeyPressed() && isRunning() && !handleResize())
            sleep(FRAME_TICKS);
        removeChild(notice);
        notice.release();
    }
}

private final char menuKey(ChoiceWidget menu, char key) {
    char result = menu.handleKey(key, pointerX, pointerY);
    if (pointerX != 0 || pointerY != 0) {
        pointerX = 0;
        pointerY = 0;
        invalidate();
    }
    return result;
}

/** One step of the title menu; on the first call it also shows the loading screen and loads the saved round. */
private final void mainMenuStep() {
    if (!currentMenu.hasParent()) {
        if (terrain == null) {
            setBackground(-16754283);
            setBackgroundGradient(-13395457);
            Widget logo = new Widget();
            logo.setSheetFrame(soundBank, 0);
            addChild(logo);
            int bottom = height - titleLabel.getHeight();
            bottom -= 32;
            titleLabel.setLocation(width - titleLabel.getWidth() >> 1, bottom);
            attach(titleLabel);
            logo.setBounds(0, 0, width, bottom);
            loadingText = new TextLayout(Strings.get(495));
            attach(loadingText);
            loadingText.setBounds(0, bottom - loadingText.height + 4, width, bottom);
            invalidate();
            sleep(0);
            soundBank.clearEntry(0);
            removeChild(logo);
            removeChild(loadingText);
            removeChild(titleLabel);
            setBackground(0);
            setBackgroundGradient(0);
            createTerrainRenderer();
            holeIndex = readWord(0);
            strokes = readWord(2);
            courseIndex = readWord(10);
            // a locked game starts at hole 1, as Resume has it
            if (checksumMismatch()) holeIndex = strokes = courseIndex = 0;
            loadHole();
            currentMenu.select(82);
            gameState = 9;
            playSound(Strings.get(506));
            sleep(1000);
            drainInput();
        }
        showCentered(currentMenu);
    }
    char key = menuKey(currentMenu, readKey());
    boolean closeMenu = false;
    if (key == '\u0007' && currentMenu.selected.getKeyCode() != 69) {
        currentMenu.select(69);
        key = '\0';
    }
    switch (key) {
        case '\u0006':
        case '\u0007':
        case '9':
        case 'R':
            if (terrain.hasParent()) {
                gameState = 6;
                closeMenu = true;
                break;
            }
            if (checksumMismatch()) {
                holeIndex = 0;
                strokes = 0;
                courseIndex = 0;
            } else {
                holeIndex = readWord(0);
                strokes = readWord(2);
                courseIndex = readWord(10);
            }
            gameState = 2;
            closeMenu = true;
            break;
        case 'A':
            removeChild(currentMenu);
            titleLabel.setBackground(-2147450752);
            showCentered(titleLabel);
            invalidate();
            while (!isActionKeyPressed() && isRunning() && !handleResize())
                sleep(FRAME_TICKS);
            removeChild(titleLabel);
            break;
        case 'E':
            sink.stopHost();
            break;
        case 'H':
            {
                currentMenu.detach();
                TextLayout help = new TextLayout();
                help.setBackground(-2147450752);
                int helpWidth = 232;
                if (helpWidth > width) helpWidth = width;
                help.setSize(helpWidth, 0);
                help.setLongText(Strings.get(512));
                showCentered(help);
                int x = width - helpWidth << 14;
                int y = 0;
                help.setFixedLocation(x, y);
                invalidate();
                int lineHeight = TextLayout.getFont().getHeight();
                int page = (height / lineHeight - 1) * lineHeight << 15;
                while (isRunning() && !handleResize()) {
                    char scrollKey = readKey();
                    if (scrollKey != '2' && scrollKey != '\u0003') {
                        if (scrollKey != '8' && scrollKey != '\u0004') {
                            if (scrollKey != '\0') {
                                break;
                            }
                        } else {
                            if ((y >> 15) + help.getHeight() > height) {
                                y -= page;
                            }
                            help.setFixedLocation(x, y);
                        }
                    } else {
                        if (y < 0) {
                            y += page;
                        }
                        help.setFixedLocation(x, y);
                    }
                    if (scrollKey == '\0') {
                        idle();
                    }
                    sleep(FRAME_TICKS);
                }
                removeChild(help);
                break;
            }
        case 'N':
            currentMenu.detach();
            closeMenu = chooseCourse();
            break;
        case 'S':
            setSound(soundOff);
            break;
        case 'U':
            currentMenu.detach();
            enterUnlockCode();
            break;
        default:
            break;
    }

    if (closeMenu) {
        currentMenu.detach();
        invalidate();
        setBackground(0);
        setBackgroundGradient(0);
    }
}

private final void init() {
    Widget.gap = 2;
    TextLayout.setDefaultColor(-1);
    ChoiceWidget.sharedSheet = soundBank;
    ChoiceWidget.stripPrefix = true;

    if (sink.getDataUrl().equals(Strings.get(694))) {
        trialMode = true;
    }

    if (sink.readFile(Strings.get(356), saveData)) {
        int flags = readWord(4);
        if ((flags & 1) != 0) {
            soundOff = true;
        }
        if ((flags & 2) != 0) {
            golferFrame = 48;
        } else {
            golferFrame = 25;
        }
    }

    int userId = readWord(6);
    if (userId == 0) {
        userId = sink.nextRandom() & 0xffff;
        writeWord(6, userId);
    }
    String name = sink.getAuthor();
    if (name.length() == 0) {
        name = String.valueOf(userId);
    }
    playerName = name;

    BitmapFont font = new BitmapFont();
    boolean smallScreen = !(height > 160 && width > 176);
    if (smallScreen) {
        font.load(Strings.get(701));
    } else {
        font.load(Strings.get(709));
    }
    TextLayout.setFont(font);
    ChoiceWidget.setDefaultBackground(-2147450752);
    TextLayout.setDefaultColor(-1);
    buildMainMenu(new ChoiceWidget());

    ChoiceWidget gameMenu = new ChoiceWidget();
    mainMenu = gameMenu;
    gameMenu.addItem(Strings.get(717));
    gameMenu.addIconItem(Strings.get(724), 13);
    gameMenu.addItem(Strings.get(731));
    gameMenu.addIconItem(Strings.get(739), 12);
    gameMenu.addItem(Strings.get(747));
    gameMenu.addItem(Strings.get(755));
    layoutMenu(gameMenu);

    ChoiceWidget viewMenu = new ChoiceWidget();
    shotMenu = viewMenu;
    viewMenu.addItem(Strings.get(762));
    viewMenu.addItem(Strings.get(767));
    viewMenu.addIconItem(Strings.get(773), 14);
    viewMenu.addIconItem(Strings.get(778), 15);
    viewMenu.addIconItem(Strings.get(724), 13);
    viewMenu.addIconItem(Strings.get(739), 12);
    viewMenu.addItem(Strings.get(755));
    layoutMenu(viewMenu);

    ChoiceWidget clubs = new ChoiceWidget();
    clubMenu = clubs;
    for (int i = 0; i < 11; i++)
        clubs.addItem(CLUB_NAMES[i]);
    layoutMenu(clubs);

    Widget board = new Widget();
    scoreBoard = board;
    board.setBackground(-2147450752);
    titleText = board.addLabel(Strings.get(648));
    holeLabel = board.addLabel(Strings.get(785));
    strokeNumber = board.addNumber(Strings.get(799), 3);
    parLabel = board.addLabel(Strings.get(810));
    totalNumber = board.addNumber(Strings.get(822), 4);

    // in-game status display
    Widget hud = new Widget();
    overlay = hud;
    hud.setLocation(2, 2);
    hud.setBackground(-2147450752);
    holeNumber = hud.addNumber(Strings.get(672), 2);
    infoLabel = hud.addNumber(Strings.get(831), 2);
    scoreNumber = hud.addNumber(Strings.get(839), 3);
    distanceNumber = hud.addNumber(Strings.get(488), 3);
    clubLabel = hud.addLabel(Strings.get(846));
    windNumber = hud.addNumber(Strings.get(853), 2);
    // wind direction indicator next to the wind speed
    windArrow = new Oscillator();
    windArrow.angle = 16384;
    windArrowLoader = new TerrainMeshLoader();
    windArrow.setSize(24, 24);
    windArrow.setFixedLocation(windNumber.getFixedX() + (windNumber.getWidth() - 10 << 15), windNumber.getFixedY() - (smallScreen ? 262144 : 196608));
    hud.attach(windArrow);
    updateWind();

    // swing power meter
    Widget meter = new Widget();
    powerMeter = meter;
    meterFill = new Widget();
    meter.addChild(meterFill);
    meter.addChild(new Widget(0, 0, 24, 25, -2132746016));
    meter.addChild(new Widget(0, 25, 24, 25, -2136956768));
    meter.addChild(new Widget(0, 50, 24, 25, -2141167520));
    meter.addChild(new Widget(0, 75, 24, 25, -2145378272));

    Widget panel = new Widget();
    codePanel = panel;
    panel.setBackground(-2147450752);
    panel.setSize(TextLayout.getFont().stringWidth(Strings.get(859)) + (Widget.gap << 1), 0);
    panel.addLine(Strings.get(877));
    panel.addLine(Strings.get(891));
    StringBuffer info = resetBuffer(Strings.get(905));
    info.append(playerName);
    panel.addLine(info.toString());
    codeInput = panel.addInput(Strings.get(911), 6);

    Widget title = new Widget();
    titleLabel = title;
    title.width = 200;
    title.addLine(Strings.get(923));
    title.addLine(Strings.get(940));
    title.addLine(Strings.get(960));
    title.addLine(Strings.get(970));
}

private final void buildMainMenu(ChoiceWidget menu) {
    this.currentMenu = menu;
    menu.addItem(Strings.get(282));
    menu.addItem(Strings.get(291));
    if (sink.waitForLoad()) {
        if (soundOff)
            soundLabel = menu.addItem(Strings.get(298));
        else
            soundLabel = menu.addItem(Strings.get(309));
    }
    menu.addItem(Strings.get(319));
    menu.addItem(Strings.get(324));
    if (checksumMismatch())
        menu.addItem(Strings.get(330));
    if (!trialMode)
        menu.addItem(Strings.get(337));
    layoutMenu(menu);
}

private final boolean chooseCourse() {
    ChoiceWidget course = new ChoiceWidget();
    course.addKeyItem(Strings.get(521), 49);
    course.addKeyItem(Strings.get(538), 50);
    course.addKeyItem(Strings.get(553), 51);
    course.select(49 + courseIndex);
    if (golferFrame == 25) course.addItem(Strings.get(570));
    else course.addItem(Strings.get(583));
    course.addItem(Strings.get(598));
    layoutMenu(course);
    showCentered(course);
    while (true) {
        if (handleResize()) {
            course.detach();
            showCentered(course);
        }
        char key = menuKey(course, readKey());
        if (!isRunning()) key = '9';
        switch (key) {
            case '\u0006':
            case '\u0007':
            case '9':
            case 'B':
                course.detach();
                course.release();
                return false;
            case '1':
            case '2':
            case '3':
                courseIndex = key - 49;
                holeIndex = 0;
                strokes = 0;
                gameState = 2;
                saveSettings();
                course.detach();
                course.release();
                return true;
            case 'P':
                {
                    TextLayout item = course.getLastText();
                    if (golferFrame == 25) {
                        golferFrame = 48;
                        item.setText(Strings.get(583));
                    } else {
                        golferFrame = 25;
                        item.setText(Strings.get(570));
                    }
                    saveSettings();
                    if (golfer != null) {
                        if (clubIndex == 10) {
                            golfer.setFrame(golferFrame + 17);
                            break;
                        }
                        golfer.setFrame(golferFrame);
                    }
                    break;
                }
            default:
                break;
        }
        invalidate();
        sleep(FRAME_TICKS);
    }
}

private final void hideMenu(ChoiceWidget menu) {
    menu.detach();
    overlay.detach();
}

private final void showMenu(ChoiceWidget menu) {
    menu.setLocation(width - menu.getWidth() - 2, 2);
    attach(menu);
    attach(overlay);
}

private final void showMessage(String text) {
    message = new TextLayout(text);
    showCentered(message);
}

private final void hideMap() {
    hideMenu(shotMenu);
    removeChild(camera);
}

/** Keeps the overview map inside the screen, centring it when it is smaller than the screen. */
private final void clampCamera() {
    Widget camera = this.camera;
    int scale = camera.getScale();
    int left = camera.getFixedX();
    int top = camera.getFixedY();
    int right = left + scale * 512;
    int bottom = top + scale * 512;
    int viewWidth = width << 15;
    int viewHeight = height << 15;

    if (left > 0 && right > viewWidth) {
        right -= left;
        left = 0;
    }
    if (right < viewWidth && left < 0) {
        left += viewWidth - right;
        right = viewWidth;
    }
    if (left >= 0 && right < viewWidth) {
        int span = right - left;
        left = viewWidth - span >> 1;
    }
    if (top > 0 && bottom > viewHeight) {
        bottom -= top;
        top = 0;
    }
    if (bottom < viewHeight && top < 0) {
        top += viewHeight - bottom;
        bottom = viewHeight;
    }
    if (top >= 0 && bottom < viewHeight) {
        int span = bottom - top;
        top = viewHeight - span >> 1;
    }
    camera.setFixedLocation(left, top);
    if (left != panX || top != panY) {
        panX = left;
        panY = top;
    }
}

private final void showOverview(int state) {
    gameState = state;
    mapBall.setFixedLocation(ball.getWorldX(), ball.getWorldZ());
    removeChild(terrain);
    addChild(camera);

    panX--;

    fitCamera();

    if (!menuHidden && state == 4) {
        shotMenu.select(57);
        showMenu(shotMenu);
    }
    sleep(0);
}

/** Scales and centres the overview map so that the ball and the hole are both visible. */
private final void fitCamera() {
    int minX = holeMarker.getWorldX();
    int minZ = holeMarker.getWorldZ();
    int maxX = ball.getWorldX();
    int maxZ = ball.getWorldZ();
    if (minX > maxX) {
        int swap = minX;
        minX = maxX;
        maxX = swap;
    }
    if (minZ > maxZ) {
        int swap = minZ;
        minZ = maxZ;
        maxZ = swap;
    }
    int margin = 1048576;
    int left = minX - margin;
    int right = maxX + margin;
    int top = minZ - margin;
    int bottom = maxZ + margin;
    int spanX = right - left;
    int spanZ = bottom - top;
    int scale;
    if (spanX > spanZ) scale = (width << 15) / (spanX >> 15);
    else scale = (height << 15) / (spanZ >> 15);

    if (scale < minZoom)
        scale = minZoom;
    if (scale > 65536)
        scale = 65536;

    int centerX = FixedMath.mulFixed(scale, left + right >> 1) >> 15;
    int centerZ = FixedMath.mulFixed(scale, top + bottom >> 1) >> 15;

    camera.setLocation((width >> 1) - centerX, (height >> 1) - centerZ);
    camera.setScale(scale);

    clampCamera();
}

/** Zooms the overview map by the given factor around the screen centre. */
private final void zoomBy(int factor) {
    Widget camera = this.camera;
    int scale = camera.getScale();
    int inverse = 1073741824 / scale;
    int centerX = ((width >> 1) - (camera.getFixedX() >> 15)) * inverse;
    int centerY = ((height >> 1) - (camera.getFixedY() >> 15)) * inverse;
    int newScale = FixedMath.mulFixed(factor, scale);
    if (newScale < minZoom)
        newScale = minZoom;
    camera.setScale(newScale);
    camera.setFixedLocation((width << 14) - FixedMath.mulFixed(centerX, newScale),
            (height << 14) - FixedMath.mulFixed(centerY, newScale));

    clampCamera();
}

private final void resumePlay() {
    hideMap();
    for (int i = 0; i < 15; i++) {
        if (trail[i] != null) {
            trail[i].detach();
        }
    }
    addChild(terrain);
    redraw();
    if (!menuHidden) {
        showMenu(mainMenu);
    }
    drainInput();
}

private final int readWord(int pos) {
    return (saveData[pos] & 0xFF) + ((saveData[pos + 1] & 0xFF) << 8);
}

private final void saveSettings() {
    int flags = 0;
    if (soundOff) {
        flags |= 1;
    }
    if (golferFrame == 48) {
        flags |= 2;
    }
    writeWord(0, holeIndex);
    writeWord(10, courseIndex);
    writeWord(2, strokes);
    writeWord(4, flags);
    sink.writeFile(Strings.get(356), saveData);
}

private final void writeWord(int pos, int value) {
    saveData[pos] = (byte) value;
    saveData[pos + 1] = (byte) (value >> 8);
}

private final void ensureFrames(int first, int last) {
    if (!assetsLoaded && !soundBank.hasFrames(first, last)) {
        assetsLoaded = true;
        soundBank.clearRange(26, 41);
        soundBank.clearRange(43, 47);
        soundBank.clearRange(49, 64);
        soundBank.clearRange(66, 70);
    }
}

public final void onReset() {
    if (soundBank == null) {
        soundBank = new SoundBank(sink, Strings.get(179), 0);
        init();
    }
    while (isRunning()) {
        handleResize();

        switch (gameState) {
            case 0:
                {
                    boolean following = ball.hiddenPixels == 0 && ball.clipRight > 0 && ball.clipLeft < width && ball.clipTop > -20
                            || shadow.hiddenPixels == 0 && isOnScreen(shadow);
                    char key = readKey();
                    if (key != '\u0005' && key != '7' && key != ' ' && following) {
                        if (!stepBall() && gameState != 10) {
                            jumpToTarget();
                            redraw();
                        }
                        break;
                    }
                    showOverview(8);
                    break;
                }

            case 1:
                createTerrainRenderer();
                gameState = 2;
                continue;

            case 2:
                startHole();
                break;

            case 4:
                handleMenuKeys();
                break;

            case 5:
                {
                    int opacity = mapBall.getOpacity() - 512;
                    if (opacity >= 0) {
                        mapBall.setOpacity(opacity);
                        mapBall.setFixedLocation(mapBall.getFixedX(), mapBall.getFixedY() + 2048);
                        break;
                    }
                    mapBall.setOpacity(32768);
                    sleep(1000);
                    gameState = 6;
                    resumePlay();
                    break;
                }

            case 6:
                handleGameKeys();
                break;

            case 8:
                if (!stepBall()) {
                    if (gameState != 10) {
                        jumpToTarget();
                        terrain.refresh();
                        gameState = 6;
                        resumePlay();
                    }
                    break;
                }
                if (!isOnScreen(mapBall) && !isOnScreen(mapShadow))
                    fitCamera();
                break;

            case 9:
                mainMenuStep();
                break;

            case 10:
                if (isActionKeyPressed()) {
                    removeChild(scoreBoard);
                    if (holeIndex == 0) {
                        showHighScores();
                        courseIndex++;
                        if (courseIndex == 3)
                            courseIndex = 0;
                        gameState = 2;
                    } else {
                        if (checksumMismatch()) {
                            enterUnlockCode();
                            if (checksumMismatch()) {
                                holeIndex = 0;
                                strokes = 0;
                            }
                        }
                        removeChild(camera);
                        gameState = 2;
                    }
                    drainInput();
                    continue;
                }
                break;

            case 11:
                handleSwing();
                break;

            case 12:
                {
                    int frame = golferFrame - 1;
                    ensureFrames(frame + 2, frame + 17);
                    queueShots(frame + 2);
                    queueShots(frame + 3);
                    queueShots(frame + 4);
                    queueShots(frame + 5);
                    queueShots(frame + 6);
                    queueShots(frame + 7);
                    queueShots(frame + 8);
                    playSound(Strings.get(184));
                    queueShots(frame + 9);
                    queueShots(frame + 10);
                    if (!isRunning())
                        break;
                    launchBall();
                    queueShots(frame + 11);
                    queueShots(frame + 12);
                    queueShots(frame + 13);
                    queueShots(frame + 14);
                    queueShots(frame + 15);
                    queueShots(frame + 16);
                    queueShots(frame + 17);
                    break;
                }

            case 13:
                {
                    int frame = golferFrame + 16;
                    ensureFrames(frame + 2, frame + 6);
                    queueShots(frame + 2);
                    launchBall();
                    queueShots(frame + 3);
                    queueShots(frame + 4);
                    queueShots(frame + 5);
                    queueShots(frame + 6);
                    break;
                }

            case 14:
                applyKeyCommands();
                break;

            default:
                break;
        }
        invalidate();
        sleep(FRAME_TICKS);
    }
}

private final StringBuffer resetBuffer(String s) {
    textBuffer.setLength(0);
    textBuffer.append(s);
    return textBuffer;
}

private final void holeCompleted() {
    gameState = 10;
    String result;
    switch (PAR_VALUES[holeIndex] - strokesThisHole) {
        case 0:
            result = Strings.get(629);
            break;
        case 1:
            result = Strings.get(633);
            break;
        case 2:
            result = Strings.get(641);
            break;
        case 3:
            result = Strings.get(648);
            break;
        default:
            result = Strings.get(662);
            break;
    }
    showScorecard(result);
    strokes += strokesThisHole;
    invalidate();

    holeIndex++;
    if (holeIndex == 18) {
        recordHighScore();
        holeIndex = 0;
        strokes = 0;
    }

    saveSettings();

    playSound(Strings.get(506));
}

private final void showScorecard(String title) {
    byte par = PAR_VALUES[holeIndex];

    titleText.setText(title);
    titleText.setLocation(scoreBoard.getWidth() - titleText.getWidth() >> 1, 0);
    StringBuffer buffer = resetBuffer(Strings.get(672));
    buffer.append(holeIndex + 1);
    int overPar = strokesThisHole - par;
    if (overPar < 0) {
        buffer.append(Strings.get(678));
        buffer.append(-overPar);
    } else {
        buffer.append(Strings.get(682));
        buffer.append(overPar);
    }
    holeLabel.setText(buffer.toString());
    strokeNumber.setNumber(strokesThisHole);

    int parTotal = 0;
    for (int i = 0; i <= holeIndex; i++) {
        parTotal += PAR_VALUES[i];
    }
    int total = strokes + strokesThisHole - parTotal;
    StringBuffer totalBuffer = resetBuffer(Strings.get(686));
    if (total < 0) {
        totalBuffer.append('-');
        totalBuffer.append(-total);
    } else {
        totalBuffer.append('+');
        totalBuffer.append(total);
    }
    parLabel.setText(totalBuffer.toString());
    totalNumber.setNumber(strokes + strokesThisHole);

    showCentered(scoreBoard);
}

/** Applies a size change requested through setSize; returns true if the layout changed. */
private final boolean handleResize() {
    if (width == pendingWidth && height == pendingHeight) {
        return false;
    }

    hideMenu(mainMenu);
    hideMenu(shotMenu);
    hideMenu(currentMenu);
    hideMenu(clubMenu);
    super.setSize(pendingWidth, pendingHeight);
    terrain.setSize(pendingWidth, pendingHeight);
    configureCamera();
    if (pendingWidth > pendingHeight)
        camera.setScale(64 * pendingWidth);
    else
        camera.setScale(64 * pendingHeight);
    clampCamera();
    return true;
}

@Override
public final void setSize(int newWidth, int newHeight) {
    if (newWidth == pendingWidth && newHeight == pendingHeight) {
        return;
    }

    minZoom = newWidth << 6;
    int heightZoom = newHeight << 6;
    if (heightZoom > minZoom)
        minZoom = heightZoom;

    if (width != 0) {
        // applied later by handleResize
        pendingWidth = newWidth;
        pendingHeight = newHeight;
        return;
    }
    pendingWidth = newWidth;
    pendingHeight = newHeight;
    super.setSize(newWidth, newHeight);
}

private final void createTerrainRenderer() {
    if (terrain != null) {
        removeChild(terrain);
        terrain.releaseBuffer();
    }
    terrain = new TerrainRenderer(width, height, true);
    terrainKey = null;
    configureCamera();
    terrain.setDrawOrder(MAX_23BIT);
}

private final void configureCamera() {
    int viewHeight = this.height;
    if (viewHeight > 400) {
        viewHeight -= 380;
        zoomLimit = 218440;
    } else if (viewHeight >= 300) {
        viewHeight -= 220;
        zoomLimit = 141986;
    } else if (viewHeight > 160) {
        viewHeight -= 160;
        zoomLimit = 101028;
    } else {
        viewHeight -= 128;
        if (viewHeight < 0) viewHeight = 0;
        zoomLimit = 81915;
    }
    terrain.tilt(371348);
    terrain.setDistance(zoomLimit);
    terrain.tilt(-371348);
    terrain.setHorizon(viewHeight);
    terrain.setSkyColors(-16754283, -13395457);
}

private final void playSound(String name) {
    if (!soundOff && isRunning() && !sink.playClip(name)) {
        soundOff = true;
    }
}

private final void setSound(boolean on) {
    soundOff = !on;
    if (soundLabel != null) {
        if (on) soundLabel.setText(Strings.get(309));
        else soundLabel.setText(Strings.get(298));
    }
    saveSettings();
}

private final Widget addChildSprite(Widget parent, int frame, int x, int y, int elevation, int minScale) {
    Widget sprite = new Widget();
    sprite.setSheetFrame(soundBank, frame);
    sprite.setLocation(x, y);
    sprite.setDrawOrder(elevation);
    sprite.setMinScale(minScale);
    parent.addChild(sprite);
    return sprite;
}

private final Widget addSprite(int frame, int x, int z, int size, int minScale) {
    Widget sprite = new Widget();
    placeWidget(sprite, frame, x << 15, z << 15, size, minScale);
    return sprite;
}

/** Places a sprite at an offset from the ball, rotated with the camera. */
private final Widget addSpriteAt(int frame, int dx, int dz, int size, int minScale, boolean centered) {
    int ballX = ball.getWorldX();
    int ballZ = ball.getWorldZ();
    int x = ballX + terrain.rotateX(dx, dz);
    int z = ballZ + terrain.rotateZ(dx, dz);
    Widget sprite = new Widget();
    placeWidget(sprite, frame, x, z, size, minScale);
    sprite.centered = centered;
    return sprite;
}

/** Scales the sprite to the given size and stands it on the terrain at (x, z). */
private final void placeWidget(Widget sprite, int frame, int x, int z, int size, int minScale) {
    sprite.setSheetFrame(soundBank, frame);
    sprite.setScale(FixedMath.divFixed(size, sprite.getHeight() << 15));
    sprite.setMinScale(minScale);
    sprite.setPosition(x, synth.sampleLevel(x, z), z);
    terrain.addChild(sprite);
}

/** Loads the course mesh and assigns a material to each of its colours. */
private final void prepareTerrain(String key) {
    if (key.equals(terrainKey)) {
        return;
    }
    terrainKey = key;
    Synthesizer surface = this.synth;
    if (surface == null) {
        surface = new Synthesizer();
    } else {
        surface.detach();
    }
    physics.setGround(surface);
    Compressor.setGravity(-359834);
    this.synth = surface;
    terrain.synth = surface;
    terrain.soundBank = soundBank;
    surface.setDrawOrder(MAX_23BIT);
    int viewWidth = this.width;
    int viewHeight = this.height;
    courseLoader.load(surface, key, 512, 512, 16900, 48, 0);
    int[] colors = surface.values;
    for (int i = 0; i < surface.valueCount; i++) {
        int color = colors[i];
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        int friction = 16384;
        int bounce = 0;
        int material;
        int shade;
        if (red == 0 && green == 0 && blue != 0) {
            friction = 32768;
            bounce = 0;
            terrain.outsideValue = i;
            material = 3;
            shade = blue;
        } else if (red == 0 && green != 0 && blue == 0) {
            friction = 9830;
            material = 2;
            shade = green;
        } else if (red != 0 && green == 0 && blue == 0) {
            friction = 19660;
            material = 1;
            shade = red;
        } else if (red == 0 && green != 0 && blue != 0) {
            friction = 9830;
            material = 4;
            shade = blue;
        } else if (red != 0 && green == 0 && blue != 0) {
            if (courseIndex == 0) {
                material = 8;
            } else if (courseIndex == 2) {
                material = 10;
            } else {
                material = 5;
            }
            shade = blue;
        } else if (red != 0 && green != 0 && blue == 0) {
            friction = 22937;
            material = 6;
            shade = red;
        } else {
            if (courseIndex == 0) {
                material = 9;
            } else if (courseIndex == 2) {
                material = 11;
            } else {
                material = 7;
            }
            if (color == 0 && courseIndex == 2) {
                shade = 64;
            } else {
                shade = blue;
            }
        }
        surface.setMaterial(i, soundBank, material);
        surface.setShade(i, shade);
        surface.setMaterialParams(i, friction, bounce);
    }
    surface.build();
    camera = new Widget();
    camera.setDrawOrder(MAX_23BIT);
    surface.setScale(32768);
    camera.addChild(surface);
    if (viewWidth > viewHeight)
        camera.setScale(64 * viewWidth);
    else
        camera.setScale(64 * viewHeight);
}

/** Inserts the finished round into the sorted table of seven best totals. */
private final void recordHighScore() {
    int score = strokes;
    int course = this.courseIndex;
    for (int i = 0; i < 7; i++) {
        int offset = i << 2;
        int best = readWord(12 + offset);
        int bestCourse = readWord(12 + offset + 2);
        if (score <= best || best == 0) {
            writeWord(12 + offset, score);
            writeWord(12 + offset + 2, course);
            // shift the remaining entries down by one
            while (++i < 7) {
                offset += 4;
                int nextScore = readWord(12 + offset);
                int nextCourse = readWord(12 + offset + 2);
                writeWord(12 + offset, best);
                writeWord(12 + offset + 2, bestCourse);
                best = nextScore;
                bestCourse = nextCourse;
            }
        }
    }
}

private final void showHighScores() {
    Widget table = new Widget();
    table.setBackground(-2147450752);
    table.setSize(TextLayout.getFont().stringWidth(Strings.get(381)), 0);
    table.addLine(Strings.get(397));
    StringBuffer buffer = textBuffer;
    for (int i = 0; i < 7; i++) {
        int score = readWord(12 + (i << 2));
        if (score == 0) {
            table.addLabel(Strings.get(408));
        } else {
            int course = readWord(12 + (i << 2) + 2);
            buffer.setLength(0);
            buffer.append(score);
            buffer.append('\t');
            if (course == 0) buffer.append(Strings.get(414));
            else if (course == 1) buffer.append(Strings.get(429));
            else if (course == 2) buffer.append(Strings.get(442));
            table.addLabel(buffer.toString());
        }
    }
    showCentered(table);
    while (isRunning()) {
        if (handleResize()) {
            table.detach();
            showCentered(table);
        }
        char key = readKey();
        if (key == '\u0005' || key == '\u0006' || key == '\u0007' || key == '\n' || key == '5' || key == ' ') {
            break;
        }
        invalidate();
        sleep(FRAME_TICKS);
    }
    table.detach();
    table.release();
}

/** Drifts wind speed and direction towards random targets and updates their display. */
private final void updateWind() {
    int speedDelta = windTarget - windX >> 7;
    if (speedDelta == 0) {
        windTarget = sink.nextRandom() & 0x3ffff;
    } else if (speedDelta > 0) {
        windX += 128;
    } else {
        windX -= 128;
    }
    int angleDelta = windAngleTarget - this.windAngle >> 7;
    if (angleDelta == 0) {
        windAngleTarget = sink.nextRandom() & 0x7fff;
    } else if (angleDelta > 0) {
        this.windAngle += 2;
    } else {
        this.windAngle -= 2;
    }
    windNumber.setNumber(windX + 16384 >> 15);
    int angle = this.windAngle;
    if (gameState != 4 && terrain != null) {
        angle += terrain.getYaw();
    }
    int bucket = angle & 0x7c00;
    if (bucket != windArrow.angle) {
        windArrow.angle = bucket;
        windArrowLoader.load(windArrow, Strings.get(190), 24, 24, 48, 2, bucket);
    }
}

}
