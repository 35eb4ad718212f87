package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

/**
 * Draws the race. Map positions are 16.16 fixed point. The map is made of 384-px blocks, each 8×8
 * chips of 48 px, each chip 4×4 sub-cells of 12 px (8 × 48 = 384, 4 × 12 = 48).
 */
public final class RaceCanvas extends Canvas {
    private static final int CHIP_SIZE = 48;
    private static final int CHIP_SIZE_S = 12;
    // Bytes per object record in tileObjects
    private static final int OBJ_SIZE = 7;
    private static final int DISPLAY_WIDTH2 = 208;
    private static final int DISPLAY_HEIGHT2 = 208;
    private static final int SCREEN_W = 216;
    private static final int SCREEN_H = 168;
    private static int trackIndex = 0;
    private static int[] mapCols = new int[] { 4 };
    private static int[] mapRows = new int[] { 4 };
    /**
     * Map width in pixels, one 384-px block per column: 4 columns give 1536.
     */
    private static int[] mapPixelWidth = new int[] { mapCols[0] * 384 };
    // Largest camera position per track, 16.16 fixed point
    private static int[] startX = new int[] {
        (mapPixelWidth[0] - SCREEN_W) << 16
    };
    /**
     * Vertical counterpart of startX: the largest camera y per track, 16.16.
     */
    private static int[] cameraY = new int[] {
        (RaceCanvas.mapPixelHeight[0] - SCREEN_H) << 16
    };
    public static byte gameMode = 0;
    private static int[][] frameBuffers = new int[2][];
    private static int backgroundColor = -6951677;
    private static String[] strings;
    private static CarSprite pattern = null;
    private static Image[] cinematicFrames = null;
    private int frameIndex;
    private int menuPhase;
    private static TextDrawer smallFont;
    private static TextDrawer labelFont;
    private static int fadeStep = 0;
    private static int colOffset = 0;
    private static boolean musicPlaying = false;
    private static CarSprite obstacles = null;
    private static CarSprite[] carSprites = null;
    public static int[] cameraPos;
    private static int[] cameraTarget;
    private static int[] lastCameraPos;
    private static short[] tileIndices;
    private static short[][] mapLayer1;
    private static short[][] collisionMap;
    private static byte[] cellFlags;
    private static byte[][] tileObjects;
    private static int currentSlot;
    private static int checkpointIndex;
    private static int[] checkpoints;
    public static final int[] difficultyTypes;
    private static int[] checkpointCounts;
    private static int[] checkpointTimes;
    private static int[] scoreValues;
    private static int[] hotspots;
    public static int level;
    private int score = 0;
    private int animProgress2 = 0;
    private int animProgress = 0;
    private static int lastHit;
    private static int hitCount;
    private static int lastStreak;
    private static int touchState;
    private static int[] enemies;
    private static int[] cameraPosition;
    private static int frameCounter;
    private static boolean boostActive;
    private static int collisionFlag;
    private static int extraCount;
    public static long currentTime;
    private static int pathIndex;
    private static int minGear;
    private int scrollRow = 0;
    private int cinematicOffsetX = 0;
    private boolean finishReached = false;
    private static int cameraOffsetY;
    private static int hitType;
    private static int cameraScale;
    private static int cameraOffsetX;
    private static int currentRouteIndex;
    public static int maxLevel;

    /**
     * Draws one cinematic page in a 208×208 square. The text shown is strings[base + frameIndex],
     * with base 70, 76 or 73 for modes 0, 1 and 2, and 0 for any other mode.
     */
    private void drawHud(Graphics graphics, int mode) {
        graphics.setClip(0, 0, DISPLAY_WIDTH2, DISPLAY_HEIGHT2);
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, DISPLAY_WIDTH2, DISPLAY_HEIGHT2);
        String leftSuffix = "";
        String rightSuffix = "";
        int base;
        switch (mode) {
            case 0:
                base = 70;
                break;
            case 1:
                base = 76;
                break;
            case 2:
                base = 73;
                break;
            default:
                base = 0;
                break;
        }
        // Wipe: the previous frame stays drawn while the new one is revealed 20 px more per call,
        // through a clip that widens with cinematicOffsetX.
        if (cinematicFrames != null && cinematicFrames[frameIndex] != null) {
            if (frameIndex > 0)
                graphics.drawImage(cinematicFrames[frameIndex - 1],
                        cinematicOffsetX, 2, 20);
            graphics.setClip(
                    (DISPLAY_WIDTH2 - cinematicFrames[frameIndex].getWidth())
                            >> 1, 0, cinematicOffsetX, DISPLAY_HEIGHT2);
            graphics.drawImage(
                    cinematicFrames[frameIndex],
                    (DISPLAY_WIDTH2 - cinematicFrames[frameIndex].getWidth())
                            >> 1, 2, 20);
            cinematicOffsetX += 20;
        }
        // Modes 1 and 2 need cinematicFrames[3] and the frame at frameIndex loaded. Mode 2 scrolls
        // the pattern down 1 px per call; mode 1 scrolls it up 2 px per call.
        if (mode == 2) {
            if (frameIndex == 2) {
                pattern.draw(graphics, 0, currentTime, 156,
                        scrollRow + 2 + 10, true);
                // These two bands cover the 2-px strip above the picture and everything below it,
                // so the moving pattern only shows inside the picture.
                graphics.fillRect(0, 0, DISPLAY_WIDTH2, 2);
                graphics.fillRect(0,
                        2 + cinematicFrames[frameIndex].getHeight(),
                        DISPLAY_WIDTH2, DISPLAY_HEIGHT2);
                graphics.drawImage(cinematicFrames[3], 99, 13, 20);
                scrollRow++;
            }
        }
        else if (mode == 1 && frameIndex == 0) {
            pattern.draw(graphics, 0, currentTime, 156,
                    52 - scrollRow, true);
            graphics.fillRect(0, 0, DISPLAY_WIDTH2, 2);
            graphics.fillRect(0,
                    2 + cinematicFrames[frameIndex].getHeight(),
                    DISPLAY_WIDTH2, DISPLAY_HEIGHT2);
            graphics.drawImage(cinematicFrames[3], 99, 13, 20);
            scrollRow += 2;
        }
        graphics.setClip(0, 0, DISPLAY_WIDTH2, DISPLAY_HEIGHT2);
        // Anchor 6 is LEFT|VCENTER and 10 is RIGHT|VCENTER, putting the soft-key labels in the
        // bottom corners. The right label only shows on the first two pages.
        labelFont.drawText(graphics, strings[55] + leftSuffix, 2, 200, 6);
        if (frameIndex < 2)
            labelFont.drawText(graphics, strings[56] + rightSuffix, 206, 200, 10);
        // Wraps the page text to the full 208-px width, starting at y 104.
        int index = base + frameIndex;
        short[][] offsets = labelFont.layoutChars(strings[index].toCharArray(), DISPLAY_WIDTH2);
        labelFont.drawWrapped(graphics, strings[index].toCharArray(), 0, 104, DISPLAY_WIDTH2, 104,
                3, offsets);
    }

    /**
     * Zero-pads to at least digits characters: (7, 3) gives "007". Wider values are not cut:
     * (1234, 3) gives "1234". A negative value puts its sign after the padding: (-5, 3) gives
     * "00-5". With digits of 1 or less the value is returned unpadded.
     */
    private static String formatNumber(int value, int digits) {
        int base = 1;
        for (int i = 1; i < digits; ++i)
            base *= 10;
        String out = "";
        while (base > 1) {
            out += value / base;
            value = value % base;
            base = base / 10;
        }
        out += value;
        return out;
    }

    private static void drawDot(Graphics graphics, int offsetX, int offsetY,
            int unused, int size) {
        int distSq = offsetX * offsetX + offsetY * offsetY;
        // 529 is 23², so only dots beyond the radar radius are pulled back onto its edge.
        if (distSq > 529) {
            // Integer square root, bit by bit; clamps the dot to radius 23
            long num = distSq;
            long res = 0;
            for (long try_ = 0x8000, i = 15; try_ > 0; --i) {
                // With try_ = 1 << i this is (res + try_)² − res², the amount taken off num when
                // that bit of the root is set.
                long step = ((res << 1) + try_) << i;
                if (num >= step) {
                    res += try_;
                    num -= step;
                }
                try_ >>= 1;
            }
            int dist = (int)res;
            // Scales the offset onto the rim, keeping its direction: (30, 40) has root 50 and
            // becomes (13, 18), since the division truncates.
            offsetX = offsetX * 23 / dist;
            offsetY = offsetY * 23 / dist;
        }
        int x = Mid.radarCenter[0] + offsetX;
        int y = Mid.radarCenter[1] + offsetY;
        // Centres a size×size square on the point.
        graphics.fillRect(x - size / 2, y - size / 2, size, size);
    }

    /**
     * Finds the block holding the current path checkpoint and looks for a type-2 object there
     * within about 219 px of cameraPosition. It returns one nibble of that object's byte 6, or 1
     * if none is near.
     */
    private static int terrainAt() {
        int px = cameraPosition[0] >> 16;
        int py = cameraPosition[1] >> 16;
        int rx = checkpoints[pathIndex << 1] >> 16;
        int ry = checkpoints[(pathIndex << 1) + 1] >> 16;
        int tx = rx / 384 % mapCols[trackIndex];
        int ty = ry / 384 % mapRows[trackIndex];
        short tile = tileIndices[(ty * mapCols[trackIndex]) + tx];
        // Object record: bytes 0–1 x and 2–3 y within the block, high byte signed. Byte 4 holds
        // the type in the low nibble and the level in the high nibble; bytes 5 and 6 are per-type
        // data.
        int objCount = tileObjects[tile].length / OBJ_SIZE;
        for (int i = 0; i < objCount; ++i)
            if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 2) {
                // (b + 256) % 256 turns the signed low byte into 0..255: bytes 0x01, 0x80 give 256
                // + 128 = 384.
                int sx = ((tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256)
                        + tx * 384;
                int sy = ((tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256)
                        + ty * 384;
                int dist;
                // 48000 is compared against the squared distance, so no root is needed; 219² =
                // 47961.
                if ((dist = (px - sx) * (px - sx) + (py - sy) * (py - sy)) < 48000) {
                    // The low nibble is used when minGear > 0, the high nibble otherwise.
                    if (minGear > 0)
                        return tileObjects[tile][i * OBJ_SIZE + 6] & 0xF;
                    return tileObjects[tile][i * OBJ_SIZE + 6] >> 4 & 0xF;
                }
            }
        return 1;
    }

    /**
     * Tests the car against hotspots, checkpoints, obstacles, enemies and the ship for this frame.
     * Returns 5 on a blocking hit, else 0. time picks a row of 16 entries in Mid.CheckMapSizeY: 8
     * (x, y) probe offsets around the car.
     */
    private int checkCollisions(int time) {
        int touchEvent = 0;
        int px = CarState.getInstance().position[0] >> 16;
        int py = CarState.getInstance().position[1] >> 16;
        int tx = px / 384 % mapCols[trackIndex];
        int ty = py / 384 % mapRows[trackIndex];
        // Chip within the block, 0..7 each way; posIndex = dy * 8 + dx, 0..63.
        int dx = px / 48 % 8;
        int dy = py / 48 % 8;
        int posIndex = (dy << 3) + dx;
        short tile = tileIndices[(ty * mapCols[trackIndex]) + tx];
        int[] rateIndex = new int[] { 0, 2, 1 };
        int objCount = tileObjects[tile].length / OBJ_SIZE;
        int freezeCamera = 0;
        // Hotspots are 4 ints each: x, y, flags (low nibble is hitType) and a direction 0..3. The
        // first hotspot entered switches to state 5 and ends the scan.
        if (difficultyTypes[level] != 2) {
            for (int i = 0; i < extraCount; ++i) {
                if (freezeCamera != 0)
                    break;
                // These statics are rewritten for every hotspot tested, not only a hit one, so
                // after a miss they hold the last entry scanned.
                cameraOffsetY = py - hotspots[(i << 2) + 1];
                hitType = hotspots[(i << 2) + 2] & 0xF;
                cameraScale = hotspots[(i << 2) + 3];
                cameraOffsetX = 0;
                switch (cameraScale) {
                    case 0:
                    {
                        // Directions 0 and 2 are horizontal strips: x strictly inside 96 px, y
                        // strictly inside 13 px. Directions 1 and 3 swap the axes.
                        if (py > hotspots[(i << 2) + 1]
                                && py < hotspots[(i << 2) + 1] + 12 + 1
                                && px > hotspots[i << 2]
                                && px < hotspots[i << 2]
                                        + 96) {
                            cameraOffsetX = px - hotspots[i << 2];
                            cameraOffsetY -= 60;
                            currentRouteIndex = i;
                            animProgress = animProgress2;
                            freezeCamera = 1;
                            changeState((byte) 5, currentTime);
                        }
                    }
                        break;
                    case 1:
                    {
                        if (px > hotspots[i << 2]
                                && px < hotspots[i << 2] + 12 + 1
                                && py > hotspots[(i << 2) + 1]
                                && py < hotspots[(i << 2) + 1]
                                        + 96) {
                            cameraOffsetX += 100;
                            cameraOffsetY = py - hotspots[(i << 2) + 1];
                            currentRouteIndex = i;
                            animProgress = animProgress2;
                            freezeCamera = 1;
                            changeState((byte) 5, currentTime);
                        }
                    }
                        break;
                    case 2:
                    {
                        if (py > hotspots[(i << 2) + 1]
                                && py < hotspots[(i << 2) + 1] + 12 + 1
                                && px > hotspots[i << 2]
                                && px < hotspots[i << 2]
                                        + 96) {
                            cameraOffsetX = px - hotspots[i << 2];
                            cameraOffsetY += 60;
                            currentRouteIndex = i;
                            animProgress = animProgress2;
                            freezeCamera = 1;
                            changeState((byte) 5, currentTime);
                        }
                    }
                        break;
                    case 3:
                    {
                        if (px > hotspots[i << 2]
                                && px < hotspots[i << 2] + 12 + 1
                                && py > hotspots[(i << 2) + 1]
                                && py < hotspots[(i << 2) + 1]
                                        + 96) {
                            cameraOffsetX -= 60;
                            cameraOffsetY = py - hotspots[(i << 2) + 1];
                            currentRouteIndex = i;
                            animProgress = animProgress2;
                            freezeCamera = 1;
                            changeState((byte) 5, currentTime);
                        }
                    }
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < objCount; ++i) {
            // Type-5 checkpoints for this level, only in difficulty type 2. Byte 5 must equal
            // checkpointIndex, so they are taken strictly in order.
            if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 5
                    && (tileObjects[tile][i * OBJ_SIZE + 4] >> 4 & 0xF) == level
                    && tileObjects[tile][i * OBJ_SIZE + 5] == checkpointIndex
                    && difficultyTypes[level] == 2 && gameMode == 1) {
                int cpx = (tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256;
                int cpy = (tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256;
                int cpdx = cpx / 48 % 8;
                int cpdy = cpy / 48 % 8;
                int cpPosIndex = (cpdy << 3) + cpdx;
                int touched = 0;
                // Flag 0x10 in byte 6 tests the x sub-cell, otherwise the y sub-cell. Either way
                // the car must be in the checkpoint's own chip.
                if ((tileObjects[tile][i * OBJ_SIZE + 6] & 0x10) != 0) {
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdx = (px + Mid.CheckMapSizeY[(time << 4) + (j << 1)])
                                / CHIP_SIZE_S % 4;
                        // Sub-cells 1 and 2 are the middle 24 px of a chip: an offset of 20 gives
                        // 1 (hit), an offset of 40 gives 3 (miss).
                        touched = posIndex == cpPosIndex
                                && subdx / 2 != subdx % 2 ? 1 : 0;
                    }
                }
                else
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdy = (py + Mid.CheckMapSizeY[(time << 4) + (j << 1) + 1])
                                / CHIP_SIZE_S % 4;
                        touched = posIndex == cpPosIndex
                                && subdy / 2 != subdy % 2 ? 1 : 0;
                    }
                if (touched != 0) {
                    // Passing the last checkpoint of the slot scores and resumes the game; any
                    // earlier one only fires event 2.
                    if (++checkpointIndex == checkpointCounts[currentSlot]) {
                        CarState.getInstance().triggerEvent(3, 0);
                        score += scoreValues[currentSlot];
                        System.out.println(
                                "current score = " + score);
                        resumeGame();
                    }
                    else {
                        CarState.getInstance().triggerEvent(2, 0);
                    }
                }
            }
            // Difficulty type 4 ignores order: any type-5 object with bit 0 of byte 6 set finishes
            // at once.
            if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 5
                    && (tileObjects[tile][i * OBJ_SIZE + 4] >> 4 & 0xF) == level
                    && difficultyTypes[level] == 4 && gameMode == 1
                    && (tileObjects[tile][i * OBJ_SIZE + 6] & 1) == 1) {
                int cpx = (tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256;
                int cpy = (tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256;
                int cpdx = cpx / 48 % 8;
                int cpdy = cpy / 48 % 8;
                int cpPosIndex = (cpdy << 3) + cpdx;
                int touched = 0;
                if ((tileObjects[tile][i * OBJ_SIZE + 6] & 0x10) != 0) {
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdx = (px + Mid.CheckMapSizeY[(time << 4) + (j << 1)])
                                / CHIP_SIZE_S % 4;
                        touched = posIndex == cpPosIndex
                                && subdx / 2 != subdx % 2 ? 1 : 0;
                    }
                }
                else
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdy = (py + Mid.CheckMapSizeY[(time << 4) + (j << 1) + 1])
                                / CHIP_SIZE_S % 4;
                        touched = posIndex == cpPosIndex
                                && subdy / 2 != subdy % 2 ? 1 : 0;
                    }
                if (touched != 0) {
                    CarState.getInstance().triggerEvent(3, 0);
                    score += scoreValues[currentSlot];
                    System.out.println(
                            "current score = " + score);
                    resumeGame();
                }
            }
            // Type-4 obstacles apply to every level up to the one in their high nibble. Their box
            // is the size of sprite byte5 & 0x7F, centred on the object.
            if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 4
                    && (tileObjects[tile][i * OBJ_SIZE + 4] >> 4 & 0xF) >= level
                    && gameMode == 1) {
                int ox = tx * 384 + (tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256;
                int oy = ty * 384
                        + (tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256;
                int type = tileObjects[tile][i * OBJ_SIZE + 5] & 0x7F;
                int right = ox + (obstacles.width(type) >> 1);
                int left = ox - (obstacles.width(type) >> 1);
                int bottom = oy + (obstacles.height(type) >> 1);
                int top = oy - (obstacles.height(type) >> 1);
                for (int point = 0; point < 8; ++point) {
                    if (touchEvent == 5)
                        break;
                    int pointIndex = (time << 4) + (point << 1);
                    int mx = px + Mid.CheckMapSizeY[pointIndex];
                    int my = py + Mid.CheckMapSizeY[pointIndex + 1];
                    if (mx >= left && mx <= right && my >= top
                            && my <= bottom) {
                        // Kind 1 only bounces the car and never sets touchEvent. It runs once per
                        // probe point inside the box, so up to 8 times in one call.
                        if (tileObjects[tile][i * OBJ_SIZE + 5] != 1) {
                            touchEvent = 5;
                            CarState.getInstance().triggerEvent(1,
                                    rateIndex[1]);
                            CarState.getInstance().changeSpeed(-100);
                            CarState.getInstance().applyImpact();
                        }
                        else {
                            CarState.getInstance().bounce(0, 8);
                            CarState.getInstance().changeSpeed(-50);
                            CarState.getInstance().applyImpact();
                        }
                    }
                }
            }
            else if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 6
                    && (tileObjects[tile][i * OBJ_SIZE + 4] >> 4 & 0xF) == level
                    && tileObjects[tile][i * OBJ_SIZE + 5] == checkpointIndex
                    && difficultyTypes[level] == 3 && gameMode == 1) {
                int cpx = (tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256;
                int cpy = (tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256;
                int cpdx = cpx / 48 % 8;
                int cpdy = cpy / 48 % 8;
                int cpPosIndex = (cpdy << 3) + cpdx;
                int touched = 0;
                // Type-6 checkpoints, difficulty type 3. touchState keeps the last readTouch value
                // as a side effect.
                for (int j = 0; j < 8 && touched == 0; ++j) {
                    int pointIndex = (time << 4) + (j << 1);
                    int mx = px + Mid.CheckMapSizeY[pointIndex];
                    int my = py + Mid.CheckMapSizeY[pointIndex];
                    int subdx = mx / CHIP_SIZE_S % 4;
                    int onLine;
                    if ((onLine = posIndex == cpPosIndex
                            && subdx / 2 != subdx % 2 ? 1 : 0) == 0) {
                        int subdy = my / CHIP_SIZE_S % 4;
                        onLine = posIndex == cpPosIndex
                                && subdy / 2 != subdy % 2 ? 1 : 0;
                    }
                    // Only counts while the car is moving backwards over the line
                    if ((touchState = CarState.getInstance().readTouch()) < 0 && onLine != 0) {
                        touchState = 0;
                        // On level 6, a crossing while lastHit is -1 and the finish is not reached
                        // marks lastHit -2. Only crossings while lastHit is still -1 count below.
                        if (level == 6 && lastHit == -1
                                && !finishReached)
                            lastHit = -2;
                        touched = 1;
                    }
                    else
                        touched = 0;
                }
                // Any change of lastHit since the previous call forces touched for this call.
                if (level == 6) {
                    if (lastStreak != lastHit) {
                        touched = 1;
                        lastStreak = -1;
                    }
                    lastStreak = lastHit;
                }
                if (touched != 0) {
                    if (level == 6) {
                        if (lastHit == -1) {
                            ++checkpointIndex;
                            ++hitCount;
                            if (checkpointIndex == checkpointTimes[currentSlot]) {
                                CarState.getInstance().triggerEvent(3, 0);
                                score += scoreValues[currentSlot];
                                System.out.println(
                                        "current score = " + score);
                                resumeGame();
                            }
                        }
                    }
                    else if (++checkpointIndex == checkpointTimes[currentSlot]) {
                        CarState.getInstance().triggerEvent(3, 0);
                        score += scoreValues[currentSlot];
                        System.out.println("current score = " + score);
                        resumeGame();
                    }
                    else if (level == 6) {
                        if (lastHit == -1)
                            CarState.getInstance().triggerEvent(2, 0);
                    }
                    else
                        CarState.getInstance().triggerEvent(2, 0);
                }
            }
        }
        if (touchEvent != 5) {
            if (!CarState.getInstance().isRoundOver()) {
                if (difficultyTypes[level] != 2)
                    for (int j = 0; j < 15; ++j) {
                        // Enemies are 15 slots of 3 ints: x, y (16.16) and state. A state of -1
                        // marks an empty slot. State bits 8–9 select the sprite and the low 3 bits
                        // the frame.
                        if (enemies[j * 3 + 2] != -1) {
                            int spriteIndex = enemies[j * 3 + 2] >> 8 & 3;
                            int rawFrame;
                            int frame = rawFrame = enemies[j * 3 + 2] & 7;
                            // Frames 5..7 reuse the sizes of 3..1.
                            if (rawFrame > 4)
                                frame = 8 - rawFrame;
                            int enemyX = enemies[j * 3] >> 16;
                            int enemyY = enemies[j * 3 + 1] >> 16;
                            // The box is shrunk by 2 px on each side, so grazing contact is not a
                            // hit.
                            int enemyRight = enemyX
                                    + (carSprites[spriteIndex].width(frame) >> 1)
                                    - 2;
                            int enemyLeft = enemyX
                                    - (carSprites[spriteIndex].width(frame) >> 1)
                                    + 2;
                            int enemyBottom = enemyY
                                    + (carSprites[spriteIndex].height(frame) >> 1)
                                    - 2;
                            int enemyTop = enemyY
                                    - (carSprites[spriteIndex].height(frame) >> 1)
                                    + 2;
                            for (int point = 0; point < 8 && touchEvent != 5; ++point) {
                                int pointIndex = (time << 4) + (point << 1);
                                int mx = px + Mid.CheckMapSizeY[pointIndex];
                                int my = py + Mid.CheckMapSizeY[pointIndex + 1];
                                if (mx >= enemyLeft && mx <= enemyRight
                                        && my >= enemyTop
                                        && my <= enemyBottom
                                        && collisionFlag == 0) {
                                    touchEvent = 5;
                                    CarState.getInstance().triggerEvent(1, point);
                                }
                            }
                        }
                    }
                if (difficultyTypes[level] == 2
                        || difficultyTypes[level] == 4) {
                    // Gives 12 frames, each held for two ticks: a tick count of 5 gives (6 % 24)
                    // >> 1 = 3.
                    int frame = (frameCounter
                            / CarState.speedDivisor + 1) % 24 >> 1;
                    int x = cameraPosition[0] >> 16;
                    int y = cameraPosition[1] >> 16;
                    // spriteOffsets holds 4 ints per frame: left, top, right and bottom offsets
                    // from the centre.
                    int shipLeft = x
                            + CarState.getInstance().spriteOffsets[frame << 2];
                    int shipRight = x
                            + CarState.getInstance().spriteOffsets[(frame << 2) + 2];
                    int shipTop = y
                            + CarState.getInstance().spriteOffsets[(frame << 2) + 1];
                    int shipBottom = y
                            + CarState.getInstance().spriteOffsets[(frame << 2) + 3];
                    for (int point = 0; point < 8; ++point) {
                        if (touchEvent == 5)
                            break;
                        int pointIndex = (time << 4) + (point << 1);
                        int mx = px + Mid.CheckMapSizeY[pointIndex];
                        int my = py + Mid.CheckMapSizeY[pointIndex + 1];
                        if (mx >= shipLeft && mx <= shipRight
                                && my >= shipTop && my <= shipBottom) {
                            touchEvent = 5;
                            CarState.getInstance().triggerEvent(1, point);
                            if (!boostActive) {
                                boostActive = true;
                            }
                        }
                    }
                }
            }
        }
        return touchEvent;
    }

    /**
     * Moves the camera towards a point ahead of the car. lastCameraPos keeps the old position so
     * updateScroll can tell which cells became visible.
     */
    private static void updateCamera(boolean instant) {
        // Turns the touch reading into a percentage: 128 gives 50.
        int speed = CarState.getInstance().readTouch() * 100 / 256;
        // Look ahead in the driving direction, scaled by speed
        int dx = (int) (speed * 54 * sin(CarState.getInstance().heading()) >> maxLevel) / 100;
        int dy = (int) (speed * 54 * -sin(CarState.getInstance().heading() + 90)
                >> maxLevel) / 100;
        lastCameraPos[0] = cameraPos[0];
        lastCameraPos[1] = cameraPos[1];
        // Puts the car at screen centre (108, 84) shifted by the look-ahead, clamped to 0..the
        // largest camera position.
        cameraTarget[0] = Math.min(startX[trackIndex],
                Math.max(0,
                        CarState.getInstance().position[0]
                                - ((SCREEN_W / 2 - dx) << 16)));
        cameraTarget[1] = Math.min(cameraY[trackIndex],
                Math.max(0,
                        CarState.getInstance().position[1]
                                - ((SCREEN_H / 2 - dy) << 16)));
        if (instant) {
            cameraPos[0] = cameraTarget[0];
            cameraPos[1] = cameraTarget[1];
            return;
        }
        // 786432 is 12 << 16. A step of at most 12 px crosses at most one 12-px cell, so each
        // frame adds one column or row at most.
        if (cameraTarget[0] != cameraPos[0])
            cameraPos[0] = cameraPos[0]
                    + Math.max(-786432,
                            Math.min(786432,
                                    cameraTarget[0]
                                            - cameraPos[0]));
        if (cameraTarget[1] != cameraPos[1])
            cameraPos[1] = cameraPos[1]
                    + Math.max(-786432,
                            Math.min(786432,
                                    cameraTarget[1]
                                            - cameraPos[1]));
    }

    /**
     * z 0 returns the raw sub-cell value and z 2 returns its cellFlags entry; any other z gives
     * -1. Negative coordinates clamp to 0, and coordinates past the map wrap.
     */
    private static short cellAt(int x, int y, int z) {
        x = Math.max(0, x);
        y = Math.max(0, y);
        // For (500, 100): block column 1, chip (2, 2), so blockPosIndex 18; sub-cell (1, 0), so
        // blockSubPosIndex 1. Only the low 9 bits of each stored value are used as the next index.
        int blockIndex = y / 384 % mapRows[trackIndex] * mapCols[trackIndex]
                + x / 384 % mapCols[trackIndex];
        int blockPosIndex = (y / CHIP_SIZE % 8 << 3) + x / CHIP_SIZE % 8;
        int blockSubPosIndex = (y / CHIP_SIZE_S % 4 << 2) + x / CHIP_SIZE_S % 4;
        if (z == 0)
            return collisionMap[mapLayer1[tileIndices[blockIndex] & 511][blockPosIndex]
                    & 511][blockSubPosIndex];
        if (z == 2) {
            int index = (collisionMap[mapLayer1[tileIndices[blockIndex] & 511][blockPosIndex]
                    & 511][blockSubPosIndex]) & 511;
            return (short)((cellFlags[index]));
        }
        return -1;
    }

    /**
     * Redraws only the 12-px cells the last camera move exposed, or the whole view when
     * musicPlaying is set.
     */
    private void updateScroll() {
        int xChip = cameraPos[0] >> 16;
        int yChip = cameraPos[1] >> 16;
        short xCellOld = (short)(xChip / CHIP_SIZE_S * CHIP_SIZE_S);
        short yCellOld = (short)(yChip / CHIP_SIZE_S * CHIP_SIZE_S);
        // 19 × 15 cells cover the 216 × 168 view plus one spare cell each way (216 / 12 + 1, 168 /
        // 12 + 1).
        if (musicPlaying) {
            colOffset = 0;
            fadeStep = 0;
            drawScroller(-1, xCellOld, yCellOld, 19, 15);
        }
        else {
            // Number of 12-px cells crossed since the previous frame, signed by direction.
            byte xDir = (byte)(xChip / CHIP_SIZE_S
                    - (lastCameraPos[0] >> 16) / CHIP_SIZE_S);
            byte yDir = (byte)(yChip / CHIP_SIZE_S
                    - (lastCameraPos[1] >> 16) / CHIP_SIZE_S);
            // Columns are drawn at the old vertical position; the rows drawn next then cover the
            // vertical move.
            if (xDir < 0)
                drawScroller(0, xChip, yChip - yDir * CHIP_SIZE_S, -xDir, 15);
            else if (xDir > 0)
                drawScroller(1, xChip + SCREEN_W, yChip - yDir * CHIP_SIZE_S,
                        xDir, 15);
            if (yDir < 0)
                drawScroller(2, xChip, yChip, 1 + (SCREEN_W / 12), -yDir);
            else if (yDir > 0)
                drawScroller(3, xChip, yChip + SCREEN_H, 1 + (SCREEN_W / 12),
                        yDir);
        }
        // Cleared here so a full redraw happens only once per request.
        musicPlaying = false;
    }

}
