package racer;

import javax.microedition.lcdui.Canvas;

public final class RaceCanvas extends Canvas {
    private static int trackIndex = 0;
    private static int[] mapCols = {4};
    private static int[] mapRows = {4};
    /**
     * The null cast is harmless because static fields are resolved by type, so this is mapCols[0]
     * * 384 = 4 * 384 = 1536.
     */
    private static int[] mapPixelWidth = {((RaceCanvas) null).mapCols[0] * 384};
    public static byte gameMode = 0;
    private static int bufferSize = 85;
    private static short[] tileIndices;
    private static short[][] collisionMap;
    private static byte[][] tileObjects;
    private static int currentSlot;
    private static int checkpointIndex;
    private static int[] checkpoints;
    public static final int[] difficultyTypes;
    private int[] laneIndexMap = {0, 1, -1, 2, 3, -1, 4, -1};
    private static int[] checkpointCounts;
    public static int level;

    private void rebuildTable() {
        currentSlot = this.laneIndexMap[level];
        // In mode 7 the current checkpoint survives a rebuild.
        if (gameMode != 7) {
            checkpointIndex = 0;
        }
        // The old array is dropped and collected before the new one is allocated, so both are
        // never held at once.
        checkpoints = null;
        System.gc();
        // Two ints per checkpoint, one for x and one for y.
        checkpoints = new int[checkpointCounts[currentSlot] << 1];

        for (int col = 0; col < mapCols[trackIndex]; col++) {
            for (int row = 0; row < mapRows[trackIndex]; row++) {
                // tileIndices is row-major with mapCols[trackIndex] entries per row.
                short tileIndex = tileIndices[row * mapCols[trackIndex] + col];
                // Each tile object is a 7-byte record: x (2 bytes), y (2 bytes), type/level, slot, ...
                int objectCount = tileObjects[tileIndex].length / 7;

                for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
                    if (difficultyTypes[level] == 2 || difficultyTypes[level] == 4) {
                        // The low nibble of byte 4 is the object type and the high nibble must
                        // equal the level. The & 15 after >> 4 drops sign-extension bits.
                        if ((tileObjects[tileIndex][objectIndex * 7 + 4] & 15) == 5
                                && (tileObjects[tileIndex][objectIndex * 7 + 4] >> 4 & 15) == level) {
                            // Shift binds looser than +, so the whole sum is shifted into 16.16
                            // fixed point. With col=1, byte0=1, byte1=32: (384 + 256 + 32) << 16 =
                            // 672 << 16. Byte 0 keeps its sign, and byte 1 is made unsigned by (b
                            // + 256) % 256.
                            checkpoints[tileObjects[tileIndex][objectIndex * 7 + 5] << 1] = col * 384
                                    + (tileObjects[tileIndex][objectIndex * 7] << 8)
                                    + (tileObjects[tileIndex][objectIndex * 7 + 1] + 256) % 256 << 16;
                            // Byte 5 is the checkpoint ordinal n. Its x goes to slot 2n and its y
                            // to slot 2n+1, so file order does not matter.
                            checkpoints[(tileObjects[tileIndex][objectIndex * 7 + 5] << 1) + 1] = row * 384
                                    + (tileObjects[tileIndex][objectIndex * 7 + 2] << 8)
                                    + (tileObjects[tileIndex][objectIndex * 7 + 3] + 256) % 256 << 16;
                        }
                    } else if (difficultyTypes[level] == 3
                            && (tileObjects[tileIndex][objectIndex * 7 + 4] & 15) == 6
                            && (tileObjects[tileIndex][objectIndex * 7 + 4] >> 4 & 15) == level) {
                        checkpoints[tileObjects[tileIndex][objectIndex * 7 + 5] << 1] = col * 384
                                + (tileObjects[tileIndex][objectIndex * 7] << 8)
                                + (tileObjects[tileIndex][objectIndex * 7 + 1] + 256) % 256 << 16;
                        checkpoints[(tileObjects[tileIndex][objectIndex * 7 + 5] << 1) + 1] = row * 384
                                + (tileObjects[tileIndex][objectIndex * 7 + 2] << 8)
                                + (tileObjects[tileIndex][objectIndex * 7 + 3] + 256) % 256 << 16;
                    }
                }
            }
        }
    }

    /**
     * Walks the segment along its major axis in 12-unit steps and returns true at the first
     * sampled cell equal to 2. With no collisionMap, nothing blocks.
     */
    private boolean isLineBlocked(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Keeps the divisions below from dividing by zero. A vertical segment becomes dx=1, so
        // slope equals dy and it takes a steep branch.
        if (dx == 0) {
            dx++;
        }

        int slope = dy / dx;
        if (dx > 0) {
            if (dy > 0) {
                if (slope < 1) {
                    // The slope is scaled by 10000 to keep four decimals in integer math. With
                    // dx=100, dy=50, x1=24, y1=10: the slope term is 5000 and the intercept is
                    // (100000 - 120000) / 10000 = -2.
                    int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    short startCell;
                    if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                        return true;
                    }

                    // Sampling starts two grid lines past the start, so x1=30 gives 48.
                    for (int step = x1 / 12 * 12 + 24; step <= x2; step += 12) {
                        int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                        short probeBefore;
                        // Probing 2 units before and after each crossing catches a blocking cell
                        // on either side of the grid line.
                        if (collisionMap != null
                                && (probeBefore = this.cellAt(step - 2, mid, 2)) == 2) {
                            return true;
                        }

                        short probeAfter;
                        if (collisionMap != null
                                && (probeAfter = this.cellAt(step + 2, mid, 2)) == 2) {
                            return true;
                        }
                    }
                } else {
                    int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    short startCell;
                    if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                        return true;
                    }

                    for (int step = y1 / 12 * 12 + 24; step <= y2; step += 12) {
                        // For steep segments, x is solved from y, and y becomes the stepping axis.
                        int mid = (step - intercept) * dx / dy;
                        short probeBefore;
                        if (collisionMap != null
                                && (probeBefore = this.cellAt(mid, step - 2, 2)) == 2) {
                            return true;
                        }

                        short probeAfter;
                        if (collisionMap != null
                                && (probeAfter = this.cellAt(mid, step + 2, 2)) == 2) {
                            return true;
                        }
                    }
                }
            } else if (slope > -1) {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short startCell;
                if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                    return true;
                }

                for (int step = x1 / 12 * 12 + 24; step <= x2; step += 12) {
                    int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                    short probeBefore;
                    if (collisionMap != null
                            && (probeBefore = this.cellAt(step - 2, mid, 2)) == 2) {
                        return true;
                    }

                    short probeAfter;
                    if (collisionMap != null
                            && (probeAfter = this.cellAt(step + 2, mid, 2)) == 2) {
                        return true;
                    }
                }
            } else {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short startCell;
                if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                    return true;
                }

                // When dy is negative the walk goes downward, so x1=… gives y1=30 → 0.
                for (int step = y1 / 12 * 12 - 24; step >= y2; step -= 12) {
                    int mid = (step - intercept) * dx / dy;
                    short probeBefore;
                    if (collisionMap != null
                            && (probeBefore = this.cellAt(mid, step - 2, 2)) == 2) {
                        return true;
                    }

                    short probeAfter;
                    if (collisionMap != null
                            && (probeAfter = this.cellAt(mid, step + 2, 2)) == 2) {
                        return true;
                    }
                }
            }
        } else if (dy > 0) {
            if (slope > -1) {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short startCell;
                if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                    return true;
                }

                // When dx is negative the walk goes leftward from one grid line back, so x1=30
                // gives 12.
                for (int step = x1 / 12 * 12 - 12; step >= x2; step -= 12) {
                    int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                    short probeBefore;
                    if (collisionMap != null
                            && (probeBefore = this.cellAt(step - 2, mid, 2)) == 2) {
                        return true;
                    }

                    short probeAfter;
                    if (collisionMap != null
                            && (probeAfter = this.cellAt(step + 2, mid, 2)) == 2) {
                        return true;
                    }
                }
            } else {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                short startCell;
                if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                    return true;
                }

                for (int step = y1 / 12 * 12 + 24; step <= y2; step += 12) {
                    int mid = (step - intercept) * dx / dy;
                    short probeBefore;
                    if (collisionMap != null
                            && (probeBefore = this.cellAt(mid, step - 2, 2)) == 2) {
                        return true;
                    }

                    short probeAfter;
                    if (collisionMap != null
                            && (probeAfter = this.cellAt(mid, step + 2, 2)) == 2) {
                        return true;
                    }
                }
            }
        } else if (slope < 1) {
            int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            short startCell;
            if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                return true;
            }

            for (int step = x1 / 12 * 12 - 12; step >= x2; step -= 12) {
                int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                short probeBefore;
                if (collisionMap != null && (probeBefore = this.cellAt(step - 2, mid, 2)) == 2) {
                    return true;
                }

                short probeAfter;
                if (collisionMap != null && (probeAfter = this.cellAt(step + 2, mid, 2)) == 2) {
                    return true;
                }
            }
        } else {
            int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            short startCell;
            if (collisionMap != null && (startCell = this.cellAt(x1, y1, 2)) == 2) {
                return true;
            }

            for (int step = y1 / 12 * 12 - 12; step >= y2; step -= 12) {
                int mid = (step - intercept) * dx / dy;
                short probeBefore;
                if (collisionMap != null && (probeBefore = this.cellAt(mid, step - 2, 2)) == 2) {
                    return true;
                }

                short probeAfter;
                if (collisionMap != null && (probeAfter = this.cellAt(mid, step + 2, 2)) == 2) {
                    return true;
                }
            }
        }

        return false;
    }
}
