package z;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class GameCanvas extends Canvas {
    private static String[] vehicleFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int trackIndex = 0;
    private static int[] mapCols = {4};
    private static int[] mapRows = {4};
    /**
     * 4 tiles of 384 px make 1536 px.
     */
    private static int[] mapPixelWidth = {mapCols[0] * 384};
    private static int[] mapPixelHeight = {mapRows[0] * 384};
    private static int arcWidth = 0;
    public static byte gameMode = 0;
    private static int[][] frameBuffers = new int[2][];
    private static Image backgroundImage;
    private static int centerOffsetY = 23;
    private static String[] strings;
    private int state;
    public static KeypadMap keyMap = new KeypadMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static BitmapFont smallFont;
    private static Sprite[] carSprites = null;
    private static short[] tileIndices;
    private static byte[][] tileObjects;
    public static int level;
    private static int activeCar;
    private static int collected;
    /**
     * enemyData and enemies hold 15 slots of three ints: x and y in 16.16 fixed point, then a
     * state word where -1 marks a free slot.
     */
    private static int[] enemyData;
    private static int carEvadeCount;
    private static int[] enemies;
    private static int collisionFlag;
    private boolean[] laneBlocked = {false, false, false, false};
    public static int maxLevel;

    private void updateTraffic() {
        int maxPixelX = mapPixelWidth[trackIndex] - 1;
        CameraController.instance();
        int clampedX = Math.max(0, Math.min(maxPixelX, CameraController.cameraPos[0] >> 16));
        int maxPixelY = mapPixelHeight[trackIndex] - 1;
        CameraController.instance();
        int clampedY;
        int tile;
        // The tile index is row * cols + col, wrapped by the map size. On the 4 by 4 map, a camera
        // at (800, 400) px is column 2, row 1, index 6. The block below runs only when that index
        // changes.
        if ((tile = (clampedY = Math.max(0, Math.min(maxPixelY, CameraController.cameraPos[1] >> 16))) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + clampedX / 384 % mapCols[trackIndex]) != activeCar) {
            activeCar = tile;
            int currentTile = tile;
            // drop cars that are no longer in the 3x3 block of tiles around the camera
            for (int k = 0; k < 15 && enemies != null; k++) {
                if (enemies[k * 3 + 2] != -1) {
                    int x = enemies[k * 3] >> 16;
                    int y;
                    int curTile;
                    // A car is dropped when its tile is more than one column or row away from the
                    // camera's tile.
                    if (abs((curTile = (y = enemies[k * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + x / 384 % mapCols[trackIndex]) % mapCols[trackIndex]
                            - currentTile % mapCols[trackIndex]) > 1 || abs(curTile / mapCols[trackIndex] - currentTile / mapCols[trackIndex]) > 1) {
                        enemies[k * 3 + 2] = -1;
                        carEvadeCount = Math.max(0, carEvadeCount - 1);
                    }
                }
            }
            for (int k = 0; k < 15 && enemyData != null; k++) {
                if (enemyData[k * 3 + 2] != -1) {
                    int x = enemyData[k * 3] >> 16;
                    int y;
                    int curTile;
                    if (abs((curTile = (y = enemyData[k * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + x / 384 % mapCols[trackIndex]) % mapCols[trackIndex]
                            - currentTile % mapCols[trackIndex]) > 1 || abs(curTile / mapCols[trackIndex] - currentTile / mapCols[trackIndex]) > 1) {
                        enemyData[k * 3 + 2] = -1;
                        collected = Math.max(0, collected - 1);
                    }
                }
            }
            int x = activeCar % mapCols[trackIndex];
            int y = activeCar / mapCols[trackIndex];
            // spawn objects from the neighbouring tiles
            for (int x1 = x - 1; x1 <= x + 1; x1++) {
                for (int y1 = y - 1; y1 <= y + 1; y1++) {
                    // The camera's own tile is skipped, so objects appear only in the eight
                    // surrounding tiles.
                    if (x1 >= 0 && x1 < mapCols[trackIndex] && y1 >= 0 && y1 < mapRows[trackIndex] && (x1 != x || y1 != y)) {
                        short tile1 = tileIndices[y1 * mapCols[trackIndex] + x1];
                        int objectCount = tileObjects[tile1].length / 7;
                        for (int i = 0; i < objectCount; i++) {
                            if ((tileObjects[tile1][i * 7 + 4] & 0xF) == 3) {
                                // Object records are 7 bytes. Bytes 0-1 hold x and 2-3 hold y
                                // within the tile, high byte signed and low byte unsigned. The low
                                // nibble of byte 4 is the kind (1 car, 2 junction, 3 pickup), and
                                // bytes 5 and 6 are per-kind values. The whole sum is shifted,
                                // giving 16.16 fixed point.
                                int sx = x1 * 384 + (tileObjects[tile1][i * 7] << 8) + (tileObjects[tile1][i * 7 + 1] + 256) % 256 << 16;
                                int sy = y1 * 384 + (tileObjects[tile1][i * 7 + 2] << 8) + (tileObjects[tile1][i * 7 + 3] + 256) % 256 << 16;
                                CameraController.instance();
                                int dx = sx - CameraController.cameraPos[0] >> 16;
                                CameraController.instance();
                                int dy = sy - CameraController.cameraPos[1] >> 16;
                                // 147456 is 384 squared, so pickups appear only at least one tile
                                // away from the camera. They also appear only while fewer than 15
                                // are held.
                                boolean n = collected < 15 && dx * dx + dy * dy >= 147456;
                                int a = 0;
                                while (a < 15 && n) {
                                    // A pickup whose exact fixed-point position is already in a
                                    // slot is not added again.
                                    n = sx == enemyData[a * 3] && sy == enemyData[a * 3 + 1] ? false : true;
                                    ++a;
                                }
                                a = 0;
                                while (n && a < 15) {
                                    if (enemyData[a * 3 + 2] == -1) {
                                        enemyData[a * 3] = sx;
                                        enemyData[a * 3 + 1] = sy;
                                        enemyData[a * 3 + 2] = tileObjects[tile1][i * 7 + 6];
                                        collected = Math.min(15, collected + 1);
                                        a = 15;
                                    }
                                    ++a;
                                }
                            } else if (enemies != null && (tileObjects[tile1][i * 7 + 4] & 0xF) == 1) {
                                boolean b = carEvadeCount < 15;
                                int variant = tileObjects[tile1][i * 7 + 6] << 1;
                                RandomUtil.nextInt(0, carSprites.length - 1);
                                int carType;
                                if (level >= 0 && level <= 7 || level == 10) {
                                    if (RandomUtil.nextInt(0, 6) == 1) {
                                        carType = 1;
                                    } else {
                                        carType = 0;
                                    }
                                } else if (level == 11) {
                                    carType = RandomUtil.nextInt(1, carSprites.length - 1);
                                } else {
                                    carType = RandomUtil.nextInt(0, carSprites.length - 1);
                                }
                                int gridX = (x1 * 384 + (tileObjects[tile1][i * 7] << 8) + (tileObjects[tile1][i * 7 + 1] + 256) % 256) / 12;
                                // variant is byte 6 doubled, so its direction bits are even.
                                // Vertical spawns (0 or 4) shift x onto an odd 12 px column.
                                // Horizontal ones (2 or 6) shift y onto an even row before the
                                // lane offset for the car type is added.
                                if (variant % 4 == 0 && gridX % 2 == 0) {
                                    gridX++;
                                }
                                int spawnX = gridX * 12 << 16;
                                int gridY = (y1 * 384 + (tileObjects[tile1][i * 7 + 2] << 8) + (tileObjects[tile1][i * 7 + 3] + 256) % 256) / 12;
                                if (variant % 4 == 2 && gridY % 4 % 2 != 0) {
                                    gridY--;
                                }
                                int spawnY = gridY * 12 << 16;
                                if (variant % 4 == 2) {
                                    spawnY += Mid.laneOffsets[carType] << 16;
                                }
                                for (int k = 0; k < 15 && b; k++) {
                                    if (enemies[k * 3 + 2] != -1) {
                                        // 3145728 is 48 << 16. A new car is refused if any live
                                        // car is within 48 px on both axes.
                                        b = abs(spawnX - enemies[k * 3]) < 3145728 && abs(spawnY - enemies[k * 3 + 1]) < 3145728 ? false : true;
                                    }
                                }
                                for (int k = 0; b && k < 15; k++) {
                                    // The percentage in byte 5 is rolled once per free slot, until
                                    // one passes or the slots run out.
                                    if (enemies[k * 3 + 2] == -1 && RandomUtil.nextInt(0, 100) <= tileObjects[tile1][i * 7 + 5]) {
                                        enemies[k * 3] = spawnX;
                                        enemies[k * 3 + 1] = spawnY;
                                        // The state word packs direction in bits 0-2, turn steps
                                        // in bits 3-5, turn sign in bit 6, car type in bits 8-9, a
                                        // random 0-4 in bits 10-12 and the last junction index in
                                        // bits 16-23. The high 0xffff0000 starts that index at
                                        // 255. Because variant is even, bit 0 is clear, so the
                                        // word can never equal -1, the free-slot marker.
                                        enemies[k * 3 + 2] = variant | 0xffff0000 | carType << 8 | RandomUtil.nextInt(0, 4) << 10;
                                        carEvadeCount = Math.min(15, carEvadeCount + 1);
                                        k = 15;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Cars move only when gameMode is nonzero.
        if (gameMode != 0) {
            int[] ts = new int[2];
            for (int i = 0; i < 15 && enemies != null; i++) {
                if (enemies[i * 3 + 2] != -1) {
                    ts[0] = enemies[i * 3];
                    ts[1] = enemies[i * 3 + 1];
                    int dir;
                    if (level == 11) {
                        // chase the camera: pick one of eight directions from the slope
                        int carX = enemies[i * 3];
                        CameraController.instance();
                        int dx = carX - CameraController.cameraPos[0] >> 16;
                        int carY = enemies[i * 3 + 1];
                        CameraController.instance();
                        int dy = carY - CameraController.cameraPos[1] >> 16;
                        if (dx == 0) {
                            // Avoids division by zero when the car is straight above or below the
                            // camera.
                            dx++;
                        }
                        // The slope is dy over dx scaled by 100000. 41421 and 241421 are tan 22.5°
                        // and tan 67.5°, which split the plane into eight 45° sectors. Directions
                        // run 0 up, 2 right, 4 down, 6 left, with odd values the diagonals between
                        // them. The chosen one points from the car back toward the camera.
                        int slope = dy * 100000 / dx;
                        if (dx > 0) {
                            if (dy > 0) {
                                if (slope < 41421) {
                                    dir = 6;
                                } else if (slope > 241421) {
                                    dir = 0;
                                } else {
                                    dir = 7;
                                }
                            } else if (slope < -241421) {
                                dir = 4;
                            } else if (slope > -41421) {
                                dir = 6;
                            } else {
                                dir = 5;
                            }
                        } else if (dy > 0) {
                            if (slope < -241421) {
                                dir = 0;
                            } else if (slope > -41421) {
                                dir = 2;
                            } else {
                                dir = 1;
                            }
                        } else if (slope < 41421) {
                            dir = 2;
                        } else if (slope > 241421) {
                            dir = 4;
                        } else {
                            dir = 3;
                        }
                    } else {
                        dir = enemies[i * 3 + 2] & 7;
                    }
                    int sourceTile = (enemies[i * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + (enemies[i * 3] >> 16) / 384 % mapCols[trackIndex];
                    switch (dir) {
                        case 0: {
                            // 327680 is 5 << 16, a 5 px step in 16.16 fixed point.
                            enemies[i * 3 + 1] -= 327680;
                            int y;
                            // After a vertical step the car is pulled toward the centre (24) of
                            // its 48 px column. It moves 2 px per tick, or 1 px when only 1 px
                            // away, so it never overshoots. Example: x mod 48 = 21 gives +2 to 23,
                            // then +1 to 24.
                            if ((y = (enemies[i * 3] >> 16) - (enemies[i * 3] >> 16) / 48 * 48) < 24) {
                                if (24 - y == 1) {
                                    enemies[i * 3] += 65536;
                                    break;
                                }
                                enemies[i * 3] += 131072;
                                break;
                            }
                            if (y > 24) {
                                if (y - 24 == 1) {
                                    enemies[i * 3] -= 65536;
                                    break;
                                }
                                enemies[i * 3] -= 131072;
                            }
                            break;
                        }
                        case 1: {
                            // Diagonal step, computed in long so the shift left by 16 cannot
                            // overflow int before the shift right by maxLevel.
                            enemies[i * 3] = (int) ((long) enemies[i * 3] + (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            enemies[i * 3 + 1] = (int) ((long) enemies[i * 3 + 1] - (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            break;
                        }
                        case 2: {
                            enemies[i * 3] += 327680;
                            int x;
                            // Same lane pull for horizontal travel, applied to y.
                            if ((x = (enemies[i * 3 + 1] >> 16) - (enemies[i * 3 + 1] >> 16) / 48 * 48) < 24) {
                                if (24 - x == 1) {
                                    enemies[i * 3 + 1] += 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] += 131072;
                                break;
                            }
                            if (x > 24) {
                                if (x - 24 == 1) {
                                    enemies[i * 3 + 1] -= 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] -= 131072;
                            }
                            break;
                        }
                        case 3: {
                            enemies[i * 3] = (int) ((long) enemies[i * 3] + (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            enemies[i * 3 + 1] = (int) ((long) enemies[i * 3 + 1] + (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            break;
                        }
                        case 4: {
                            enemies[i * 3 + 1] += 327680;
                            int x;
                            if ((x = (enemies[i * 3] >> 16) - (enemies[i * 3] >> 16) / 48 * 48) < 24) {
                                if (24 - x == 1) {
                                    enemies[i * 3] += 65536;
                                    break;
                                }
                                enemies[i * 3] += 131072;
                                break;
                            }
                            if (x > 24) {
                                if (x - 24 == 1) {
                                    enemies[i * 3] -= 65536;
                                    break;
                                }
                                enemies[i * 3] -= 131072;
                            }
                            break;
                        }
                        case 5: {
                            enemies[i * 3] = (int) ((long) enemies[i * 3] - (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            enemies[i * 3 + 1] = (int) ((long) enemies[i * 3 + 1] + (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            break;
                        }
                        case 6: {
                            enemies[i * 3] -= 327680;
                            int x;
                            if ((x = (enemies[i * 3 + 1] >> 16) - (enemies[i * 3 + 1] >> 16) / 48 * 48) < 24) {
                                if (24 - x == 1) {
                                    enemies[i * 3 + 1] += 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] += 131072;
                                break;
                            }
                            if (x > 24) {
                                if (x - 24 == 1) {
                                    enemies[i * 3 + 1] -= 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] -= 131072;
                            }
                            break;
                        }
                        case 7: {
                            enemies[i * 3] = (int) ((long) enemies[i * 3] - (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            enemies[i * 3 + 1] = (int) ((long) enemies[i * 3 + 1] - (5L * sinFixed(45 + 90) << 16 >> maxLevel));
                            break;
                        }
                        default:
                            break;
                    }
                    // Cars leaving the map rectangle are freed. 1536 << 16 still fits in an int.
                    if (enemies[i * 3] >= 0 && enemies[i * 3] <= mapPixelWidth[trackIndex] << 16 && enemies[i * 3 + 1] >= 0
                            && enemies[i * 3 + 1] <= mapPixelHeight[trackIndex] << 16) {
                        boolean hit = false;
                        int type = enemies[i * 3 + 2] >> 8 & 3;
                        int d = enemies[i * 3 + 2] & 7;
                        // Directions 5-7 reuse the frame sizes of 3-1, so the frame index stays
                        // within 0-4.
                        if (d > 4) {
                            d = 8 - d;
                        }
                        int cx = enemies[i * 3] >> 16;
                        int cy = enemies[i * 3 + 1] >> 16;
                        int[] ts2 = new int[8];
                        for (int al = 0; al < 8; al += 2) {
                            // Four corners of the car's box, each inset by 2 px: ts2[0,1]
                            // bottom-right, [2,3] bottom-left, [4,5] top-right, [6,7] top-left.
                            ts2[al] = cx + (1 - ((al >> 1) % 2 << 1)) * ((carSprites[type].frameWidth(d) >> 1) - 2);
                            ts2[al + 1] = cy + (1 - (al >> 2 << 1)) * ((carSprites[type].frameHeight(d) >> 1) - 2);
                        }
                        int left = ts2[2];
                        int right = ts2[0];
                        int top = ts2[7];
                        int bottom = ts2[1];
                        // Cycles 0-11, advancing one step every two counts of tick / frameDivisor.
                        // Each step selects four consecutive frameOffsets entries, used as left,
                        // top, right and bottom offsets from the camera.
                        int frame = (CameraController.instance().getTick() / CameraController.frameDivisor + 1) % 24 >> 1;
                        CameraController.instance();
                        int camX = CameraController.cameraPos[0] >> 16;
                        CameraController.instance();
                        int camY = CameraController.cameraPos[1] >> 16;
                        if (level != 11) {
                            // collision with the player's car
                            for (int j2 = 0; j2 < 4 && !hit; j2++) {
                                if (ts2[j2 << 1] >= camX + CameraController.instance().frameOffsets[frame << 2]
                                        && ts2[j2 << 1] <= camX + CameraController.instance().frameOffsets[(frame << 2) + 2]
                                        && ts2[(j2 << 1) + 1] >= camY + CameraController.instance().frameOffsets[(frame << 2) + 1]
                                        && ts2[(j2 << 1) + 1] <= camY + CameraController.instance().frameOffsets[(frame << 2) + 3]) {
                                    // With collisionFlag set the player always blocks. Otherwise
                                    // it blocks only when isCovered() is false and laneBlocked[1]
                                    // is false.
                                    if (collisionFlag != 0) {
                                        hit = true;
                                    } else {
                                        CameraController.instance();
                                        hit = !CameraController.isCovered() && !laneBlocked[1];
                                    }
                                }
                            }
                        }
                        // collision with the other cars
                        int[] ts3 = new int[8];
                        for (int al = 0; !hit && al < 15; al++) {
                            if (i != al && enemies[al * 3 + 2] != -1) {
                                int t = enemies[al * 3 + 2] >> 8 & 3;
                                int w = enemies[al * 3 + 2] & 7;
                                if (w > 4) {
                                    w = 8 - w;
                                }
                                int xa = enemies[al * 3] >> 16;
                                int ya = enemies[al * 3 + 1] >> 16;
                                int otherRight = xa + (carSprites[t].frameWidth(w) >> 1) - 2;
                                int otherLeft = xa - (carSprites[t].frameWidth(w) >> 1) + 2;
                                int otherBottom = ya + (carSprites[t].frameHeight(w) >> 1) - 2;
                                int otherTop = ya - (carSprites[t].frameHeight(w) >> 1) + 2;
                                ts3[4] = otherLeft;
                                ts3[0] = otherLeft;
                                ts3[6] = otherRight;
                                ts3[2] = otherRight;
                                ts3[3] = otherTop;
                                ts3[1] = otherTop;
                                ts3[7] = otherBottom;
                                ts3[5] = otherBottom;
                                // The test runs both ways: this car's corners inside the other's
                                // box, then the other's corners inside this one.
                                for (int c = 0; c < 4 && !hit; c++) {
                                    hit = ts2[c << 1] >= otherLeft && ts2[c << 1] <= otherRight
                                            && ts2[(c << 1) + 1] >= otherTop && ts2[(c << 1) + 1] <= otherBottom;
                                }
                                for (int c = 0; c < 4 && !hit; c++) {
                                    hit = ts3[c << 1] >= left && ts3[c << 1] <= right
                                            && ts3[(c << 1) + 1] >= top && ts3[(c << 1) + 1] <= bottom;
                                }
                            }
                        }
                        if (hit) {
                            // On a hit the move is undone from the position saved in ts, and no
                            // junction turn is taken this tick.
                            enemies[i * 3] = ts[0];
                            enemies[i * 3 + 1] = ts[1];
                        }
                        int newTile = (enemies[i * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + (enemies[i * 3] >> 16) / 384 % mapCols[trackIndex];
                        int waypoint = enemies[i * 3 + 2] >> 16 & 0xff;
                        // Entering a new tile clears the remembered junction, so an object with
                        // the same index there is not skipped.
                        if (newTile != sourceTile) {
                            waypoint = -1;
                        }
                        int turnSign = enemies[i * 3 + 2] >> 6 & 1;
                        int turnSteps = enemies[i * 3 + 2] >> 3 & 7;
                        if (!hit) {
                            if (turnSteps > 0) {
                                turnSteps--;
                                // Sign 0 adds one step and sign 1 subtracts one. The car has
                                // already moved in the old direction this tick and turns for the
                                // next.
                                dir = (dir + 8 + (1 - (turnSign << 1))) % 8;
                            } else {
                                int px = enemies[i * 3] >> 16;
                                int py = enemies[i * 3 + 1] >> 16;
                                short tile1 = tileIndices[py / 384 % mapRows[trackIndex] * mapCols[trackIndex] + px / 384 % mapCols[trackIndex]];
                                int cell = (py / 48 % 8 << 3) + px / 48 % 8;
                                // cell picks the 48 px block (8 by 8 per tile) and subCell the 12
                                // px square inside it. Values 5, 6, 9 and 10 are the middle four,
                                // so a junction fires only near the block's centre.
                                int subCell = (py / 12 % 4 << 2) + px / 12 % 4;
                                boolean hit2 = false;
                                int objectCount = tileObjects[tile1].length / 7;
                                for (int al = 0; al < objectCount && !hit2; al++) {
                                    if (al != waypoint && (tileObjects[tile1][al * 7 + 4] & 0xF) == 2) {
                                        int wx = (tileObjects[tile1][al * 7] << 8) + (tileObjects[tile1][al * 7 + 1] + 256) % 256;
                                        int wy;
                                        if (cell == ((wy = (tileObjects[tile1][al * 7 + 2] << 8)
                                                + (tileObjects[tile1][al * 7 + 3] + 256) % 256) / 48 % 8 << 3) + wx / 48 % 8
                                                && (subCell == 5 || subCell == 6 || subCell == 9 || subCell == 10)) {
                                            hit2 = true;
                                            waypoint = al;
                                            byte exits = tileObjects[tile1][al * 7 + 5];
                                            int target;
                                            do {
                                                target = RandomUtil.nextInt(0, 7);
                                            } while ((exits >> target & 1) == 0);
                                            int s = Math.min(target, dir);
                                            int b;
                                            // Shortest rotation between the current and target
                                            // direction on the 8-step ring. Example: dir 6 and
                                            // target 0 give min(6, 2) = 2 steps with sign 0, so
                                            // the car turns 6, 7, 0.
                                            turnSteps = Math.min((b = Math.max(target, dir)) - s, s + 8 - b);
                                            if (b == target) {
                                                turnSign = turnSteps == b - s ? 0 : 1;
                                            } else {
                                                turnSign = turnSteps == b - s ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Only bits 0-7 and 16-23 are rewritten, so type, random bits and the high
                        // byte are kept. Bit 7 stays clear, so the word still never becomes -1. A
                        // waypoint of -1 is stored as 255.
                        enemies[i * 3 + 2] = enemies[i * 3 + 2] & ~0xff00ff | waypoint << 16 & 0xff0000 | turnSign << 6 & 0x40
                                | turnSteps << 3 & 0x38 | dir & 7;
                    } else {
                        enemies[i * 3 + 2] = -1;
                        carEvadeCount = Math.max(0, carEvadeCount - 1);
                    }
                }
            }
        }
        if (gameMode != 0) {
            updateAi();
        }
    }
}
