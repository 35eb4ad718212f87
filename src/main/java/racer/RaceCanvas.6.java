package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import game.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {

    private static String[] vehicleFiles = {
        "car_traffic.ajo",
        "police.ajo",
        "jeep.ajo"
    };
    /**
     * The map arrays have one entry each, so trackIndex must stay 0.
     */
    private static int trackIndex = 0;

    private static int[] mapCols = {1 << 2};
    private static int[] mapRows = {1 << 2};

    /**
     * 4 columns of 384-pixel tiles give 1536 pixels.
     */
    private static int[] mapPixelWidth = {mapCols[0] * 384};
    private static int[] mapPixelHeight = {mapRows[0] * 384};
    private static boolean finished = false;
    public static byte gameMode = 0;
    private static int[][] frameBuffers = new int[1 + 1][];
    private static Image backgroundImage;
    /**
     * (128 - 42) / 2 = 43.
     */
    private static int centerOffsetX = (128 - 42) / 2;
    private static final String[] cinematicFileNames = {
        "cin1_1.png", "cin1_2.png", "cin1_3.png"
    };
    private int updateCount;
    public static KeypadMap keyMap
            = new KeypadMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static BitmapFont smallFont;

    // Game Variables
    static private Sprite carSprites[] = null;
    public static int[] cameraPos;
    private static short[] tileIndices;
    private static byte[][] tileObjects;
    private static int currentSlot;
    private static int[] checkpoints;
    public static final int[] difficultyTypes;
    public static int level;
    private static int[] carPositions;
    private static int[] enemies;
    // AI Engine
    private static int[] cameraPosition;
    private static int speedBoost;
    private static int lastCarIndex;
    private static int cameraRoad;
    private static int cameraRoadPrev;
    private int variableA = 0;
    private static int cameraTilt;
    private static int gearState;
    private static boolean boostActive;
    private static int[] slotSpeeds;
    private static int[] levelFactors;
    private static int collisionFlag;
    private static int pathIndex;
    private static int maxGear;
    private static int minGear;
    public static int maxLevel;

    /**
     * Advances the AI once per update according to difficultyTypes[level]. Type 1 moves
     * cameraPosition onto the tracked car once it is in view and picks the nearest other car. Type
     * 4 drives the rival along the checkpoint path, and only in gameMode 1. Type 2 steers by turn
     * markers in the tiles. Any other type only refreshes CarState.
     */
    private void updateAi() {
        int sRival;
        int dxE = 0;
        int dyE = 0;
        int distanciaMinR;
        int bestRival = -1;
        int distanciaR;
        CarState.refresh();


        if (difficultyTypes[level] == 1) {
            //Check last chased.
            if (lastCarIndex != -1) {
                // Subtraction binds tighter than the shift, so the 16.16 difference is converted
                // to pixels. The car counts as reached once it is within -24..232 pixels of
                // cameraPos on both axes.
                dxE = carPositions[lastCarIndex * 3] - cameraPos[0] >> 16;
                dyE = carPositions[lastCarIndex * 3 + 1] - cameraPos[1] >> 16;
                if (dxE >= -24 && dxE <= 232
                        && dyE >= -24 && dyE <= 232) {
                    // In this branch cameraPosition holds whole pixels, not 16.16 values.
                    cameraPosition[0] = carPositions[lastCarIndex * 3] >> 16;
                    cameraPosition[1] = carPositions[lastCarIndex * 3 + 1] >> 16;
                    bestRival = lastCarIndex;
                    // Clearing lastCarIndex makes the search below run in this update. Because
                    // bestRival is excluded, it picks a different car.
                    lastCarIndex = -1;
                }
            }
            if (lastCarIndex == -1) {
                // The starting value is the squared map diagonal, 1536² + 1536² = 4718592, so any
                // live car on the map beats it.
                distanciaMinR = mapPixelHeight[trackIndex] * mapPixelHeight[trackIndex] + mapPixelWidth[trackIndex] * mapPixelWidth[trackIndex];
                for (sRival = 0; sRival < 50; sRival++) {
                    // A third slot word of -1 marks an empty slot among the 50.
                    if (carPositions[sRival * 3 + 2] != -1 && sRival != bestRival) {
                        dxE = abs((carPositions[sRival * 3] >> 16) - cameraPosition[0]);
                        dyE = abs((carPositions[sRival * 3 + 1] >> 16) - cameraPosition[1]);
                        distanciaR = dxE * dxE + dyE * dyE;
                        if (distanciaR < distanciaMinR) {
                            distanciaMinR = distanciaR;
                            lastCarIndex = sRival;
                            // Example: dxE = 100 and dyE = 50 give (2 + 1) * levelFactors[level].
                            speedBoost = ((dxE / 48) + (dyE / 48)) * levelFactors[level];
                        }
                    }
                }
                // The new target is only checked from the next update on.
                return;
            }
        } else if (difficultyTypes[level] == 4) {
            if (gameMode == 1) {
                int direction;
                int dir = cameraRoad;
                int calculateAHead = 0;
                int ppx = cameraPosition[0] >> 16;
                int ppy = cameraPosition[1] >> 16;

                // Turns the heading in degrees into one of twelve 30° sectors, 0 to 11.
                direction = dir / 30;
                {
                    // Probe points ahead of the rival and steer around traffic in the way
                    for (int rival = 0; rival < 15; rival++) {
                        if (enemies[rival * 3 + 2] != -1) {
                            // In the slot word, bits 8 and 9 pick the sprite in carSprites, and
                            // the low three bits give the facing v from 0 to 7.
                            int tt = (enemies[rival * 3 + 2] >> 8) & 0x03;
                            int v = (enemies[rival * 3 + 2]) & 0x07;
                            int frame = v;
                            // Facings 5 to 7 reuse frames 3 to 1 (8 - v), e.g. v = 6 draws frame
                            // 2, so frame stays between 0 and 4.
                            if (v > 4) {
                                frame = 8 - v;
                            }
                            int eXw = enemies[rival * 3] >> 16;
                            int eYw = enemies[rival * 3 + 1] >> 16;
                            // The avoidance box is half the sprite size plus 120 pixels on each
                            // side, much wider than the tight box tested after the dodge checks.
                            int maxX = eXw + (carSprites[tt].frameWidth(frame) >> 1) + 120;
                            int minX = eXw - (carSprites[tt].frameWidth(frame) >> 1) - 120;
                            int maxY = eYw + (carSprites[tt].frameHeight(frame) >> 1) + 120;
                            int minY = eYw - (carSprites[tt].frameHeight(frame) >> 1) - 120;

                            int ind = 0;
                            int dX = 0;
                            int dY = 0;
                            for (int i = 0; i < 8; i++) {

                                // lookAheadOffsets holds 8 (x, y) pairs per direction, 16 ints
                                // each, so directions 0 to 11 use entries 0 to 191. Example:
                                // direction 2 and i = 3 give ind = 38. direction is changed inside
                                // this loop, so later probe points and later vehicles are tested
                                // along the adjusted heading.
                                ind = (direction << 4) + (i << 1);
                                dX = ppx + Mid.lookAheadOffsets[ind];
                                dY = ppy + Mid.lookAheadOffsets[ind + 1];


                                // Check for hit in vehicle (radius)
                                if (dX >= minX && dX <= maxX
                                        && dY >= minY && dY <= maxY
                                        && this.collisionFlag == 0) {

                                    // In each branch below, v is the traffic's facing and
                                    // direction is the rival's sector. When the probe is on the
                                    // near side of the vehicle, the branch turns the rival one 30°
                                    // sector away, wrapping 0 and 11 explicitly. calculateAHead =
                                    // 1 keeps the slope-based choice further down from replacing
                                    // this turn.
                                    System.out.println("Rival direction = " + direction);
                                    System.out.println("Traffic direction = " + v);
                                    //Situación de cruce.
                                    if (v == 0 && (direction == 0 || direction == 11 || direction == 1)
                                            && dY > eYw && this.abs(eXw - dX) < 50
                                            && dY - eYw < 100) {
                                        if (direction == 0) {
                                            direction = 11;
                                        } else {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 0 && (direction == 6 || direction == 7 || direction == 5)
                                            && dY < eYw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction++;
                                        calculateAHead = 1;
                                    } else if (v == 0 && (direction == 9 || direction == 3)
                                            && this.abs(eXw - dX) < 100 && this.abs(eYw - dY) < 50) {
                                        if (direction == 9 && dX > eXw) {
                                            direction++;
                                        } else if (direction == 3 && dX < eXw) {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 1 && (direction == 11 || direction == 0 || direction == 1 || direction == 2)
                                            && dY > eYw && this.abs(eXw - dX) < 50
                                            && dY - eYw < 100) {
                                        if (direction == 0) {
                                            direction = 11;
                                        } else {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 1 && (direction == 6 || direction == 7)
                                            && dY < eYw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction++;
                                        calculateAHead = 1;
                                    } else if (v == 1 && (direction == 9 || direction == 3)
                                            && this.abs(eXw - dX) < 100 && this.abs(eYw - dY) < 50) {
                                        if (direction == 9 && dX > eXw) {
                                            direction++;
                                        } else if (direction == 3 && dX < eXw) {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 1 && (direction == 4)
                                            && dY < eYw
                                            && dX < eXw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction++;
                                        calculateAHead = 1;
                                    } else if (v == 2 && (direction == 2 || direction == 3 || direction == 4 || direction == 5)
                                            && dX < eXw && eXw - dX < 100 && this.abs(dY - eYw) < 50) {
                                        direction--;

                                        calculateAHead = 1;
                                    } else if (v == 2 && (direction == 10 || direction == 9 || direction == 8 || direction == 7)
                                            && dX > eXw && dX - eXw < 100 && this.abs(eYw - dY) < 50) {
                                        direction++;
                                        calculateAHead = 1;
                                    } else if ((v == 2 && (direction == 0 || direction == 6))
                                            && this.abs(dX - eXw) < 50 && this.abs(eYw - dY) < 100) {
                                        if (direction == 0 && dY > eYw) {
                                            direction = 11;
                                        } else if (direction == 6 && dY < eYw) {
                                            direction++;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 3 && (direction == 10 || direction == 11 || direction == 0 || direction == 1)
                                            && dY > eYw && this.abs(eXw - dX) < 50
                                            && dY - eYw < 100) {
                                        if (direction == 11) {
                                            direction = 0;
                                        } else {
                                            direction++;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 3 &&
                                            (direction == 6 || direction == 7 || direction == 8)
                                            && dY > eYw && dX > eXw
                                            && this.abs(eXw - dX) < 50 && eYw - dY < 100) {
                                        direction--;
                                        calculateAHead = 1;
                                    } else if (v == 3 && (direction == 9 || direction == 3)
                                            && this.abs(eXw - dX) < 100 && this.abs(eYw - dY) < 50) {
                                        if (direction == 9 && dX > eXw) {
                                            direction++;
                                        } else if (direction == 3 && dX < eXw) {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 3 && (direction == 5)
                                            && dY < eYw && dX < eXw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction--;

                                        calculateAHead = 1;
                                    } else if (v == 4 && (direction == 0 || direction == 11 || direction == 10)
                                            && dY > eYw && this.abs(eXw - dX) < 50
                                            && dY - eYw < 100) {
                                        if (direction == 11) {
                                            direction = 0;
                                        } else {
                                            direction++;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 4 &&
                                            (direction == 6 || direction == 7 || direction == 8 || direction == 5)
                                            && dY < eYw
                                            && this.abs(eXw - dX) < 50 && eYw - dY < 100) {
                                        direction--;
                                        calculateAHead = 1;
                                    } else if (v == 4 && (direction == 9 || direction == 3)
                                            && this.abs(eXw - dX) < 100 && this.abs(eYw - dY) < 50) {
                                        if (direction == 9 && dX > eXw) {
                                            direction++;
                                        } else if (direction == 3 && dX < eXw) {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 5 && (direction == 10 || direction == 11 || direction == 0 || direction == 1)
                                            && dY > eYw && this.abs(eXw - dX) < 50
                                            && dY - eYw < 100) {
                                        if (direction == 11) {
                                            direction = 0;
                                        } else {
                                            direction++;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 5 && (direction == 6 || direction == 7 || direction == 8)
                                            && dY < eYw && dX < eXw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction--;
                                        calculateAHead = 1;
                                    } else if (v == 5 && (direction == 9 || direction == 3)
                                            && this.abs(eXw - dX) < 100 && this.abs(eYw - dY) < 50) {
                                        if (direction == 3 && dX < eXw) {
                                            direction--;
                                        } else if (direction == 9 && dX > eXw) {
                                            direction++;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 5 && (direction == 5)
                                            && dY > eYw && dX < eXw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction--;

                                        calculateAHead = 1;
                                    } else if (v == 6 &&
                                            (direction == 1 || direction == 2 || direction == 3 || direction == 4)
                                            && dX < eXw
                                            && eXw - dX < 100 && this.abs(eYw - dY) < 50) {
                                        direction++;

                                        calculateAHead = 1;
                                    } else if (v == 6 &&
                                            (direction == 11 || direction == 10 || direction == 9 || direction == 8)
                                            && dX > eXw && dX - eXw < 100 && this.abs(eYw - dY) < 50) {
                                        direction--;
                                        calculateAHead = 1;
                                    } else if ((v == 6 && (direction == 0 || direction == 6))
                                            && this.abs(dX - eXw) < 50 && this.abs(eYw - dY) < 100) {
                                        if (direction == 0 && dY > eYw) {
                                            direction = 1;
                                        } else if (direction == 6 && dY < eYw) {
                                            direction = 5;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 7 && (direction == 11 || direction == 0 || direction == 1 || direction == 2)
                                            && dY > eYw && dX > eXw && this.abs(eXw - dX) < 50
                                            && dY - eYw < 100) {
                                        if (direction == 0) {
                                            direction = 11;
                                        } else {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 7 && (direction == 6 || direction == 7 || direction == 8)
                                            && dY < eYw && dX > eXw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction--;
                                        calculateAHead = 1;
                                    } else if (v == 7 && (direction == 9 || direction == 3)
                                            && this.abs(eXw - dX) < 100 && this.abs(eYw - dY) < 50) {
                                        if (direction == 9 && dX < eXw) {
                                            direction++;
                                        } else if (direction == 3 && dX > eXw) {
                                            direction--;
                                        }
                                        calculateAHead = 1;
                                    } else if (v == 7 && (direction == 5)
                                            && dY < eYw && dX > eXw && this.abs(eXw - dX) < 50
                                            && eYw - dY < 100) {
                                        direction--;

                                        calculateAHead = 1;
                                    }
                                }
                                // Check a tight box around the vehicle so as to detect a near collision
                                maxX = eXw + (carSprites[tt].frameWidth(frame) >> 1) + 2;
                                minX = eXw - (carSprites[tt].frameWidth(frame) >> 1) - 2;
                                maxY = eYw + (carSprites[tt].frameHeight(frame) >> 1) + 2;
                                minY = eYw - (carSprites[tt].frameHeight(frame) >> 1) - 2;
                                // The tight box is half the sprite plus 2 pixels. It is probed
                                // with the possibly adjusted direction, and a hit sets
                                // boostActive, which nothing here clears.
                                ind = (direction << 4) + (i << 1);
                                dX = ppx + Mid.lookAheadOffsets[ind];
                                dY = ppy + Mid.lookAheadOffsets[ind + 1];
                                if (dX >= minX && dX <= maxX
                                        && dY >= minY && dY <= maxY
                                        && this.collisionFlag == 0) {
                                    if (!this.boostActive) {
                                        this.boostActive = true;
                                    }
                                }
                            }
                        }

                    }
                }
                // Turn back along the checkpoint path when heading away from the next checkpoint
                int heading = dir / 30;
                // maxGear is the path direction in eight steps, while heading is in twelve 30°
                // sectors. Each case lists the headings taken as pointing away from that path
                // direction, which sets vct to 0.
                int vct = 1;
                switch (maxGear) {
                    case 0:
                        if (heading > 3 && heading < 9) {
                            vct = 0;
                        }
                        break;
                    case 1:
                        if (heading > 5 && heading < 10) {
                            vct = 0;
                        }
                        break;
                    case 2:
                        if (heading <= 6 && heading >= 0) {
                            vct = 1;
                        } else {
                            vct = 0;
                        }
                        break;
                    case 3:
                        if (heading <= 8 && heading >= 1) {
                            vct = 1;
                        } else {
                            vct = 0;
                        }
                        break;
                    case 4:
                        if (heading <= 9 && heading >= 3) {
                            vct = 1;
                        } else {
                            vct = 0;
                        }
                        break;
                    case 5:
                        if (heading <= 11 && heading >= 4) {
                            vct = 1;
                        } else {
                            vct = 0;
                        }
                        break;
                    case 6:
                        if (heading > 0 && heading < 6) {
                            vct = 0;
                        }
                        break;
                    case 7:
                        if (heading > 2 && heading < 7) {
                            vct = 0;
                        }
                        break;
                }
                // This reverses along the path. maxGear ± 4 gives the opposite of the eight
                // directions (1 becomes 5, 6 becomes 2), and minGear flips sign so pathIndex walks
                // the other way. pathIndex is kept within 0..12, so checkpoints needs 13 (x, y)
                // pairs, and the clamped ends force direction 0 or 2.
                if (vct == 0) {
                    if (maxGear >= 4) {
                        maxGear -= 4;
                    } else {
                        maxGear += 4;
                    }
                    minGear = -minGear;
                    pathIndex += minGear;
                    if (pathIndex < 0) {
                        pathIndex = 0;
                        maxGear = 0;
                    } else if (pathIndex > 12) {
                        pathIndex = 12;
                        maxGear = 2;
                    }
                }
                System.out.println("currentCheckPoint = " + (pathIndex));
                System.out.println("inc = " + (minGear));

                //Whether path is already setup or not, check distance from rival to player.
                int aYp = 0;
                CarState.refresh();
                dxE = CarState.playerPosition[0] - cameraPosition[0] >> 16;
                CarState.refresh();
                dyE = CarState.playerPosition[1] - cameraPosition[1] >> 16;
                this.variableA = dxE * dxE + dyE * dyE;
                // A squared pixel distance below 28000, about 167 pixels, makes the rival follow
                // the player, unless isLineBlocked reports something between them.
                if (this.variableA < 14000 << 1) {
                    System.out.println("siguiendo = TRUE");
                    aYp = 1;
                    // Verify if there is any obstacle in the middle.
                    int sX = cameraPosition[0] >> 16;
                    int sY = cameraPosition[1] >> 16;
                    CarState.refresh();
                    int sXp = CarState.playerPosition[0] >> 16;
                    CarState.refresh();
                    int sYp = CarState.playerPosition[1] >> 16;

                    if (this.isLineBlocked(sX, sY, sXp, sYp)) {
                        aYp = 0;
                    }
                }
                // Check if the current rival's position has arrived to next CP
                int cpX = (checkpoints[(pathIndex) << 1] - cameraPosition[0]) >> 16;
                int cpY = (checkpoints[((pathIndex) << 1) + 1] - cameraPosition[1]) >> 16;
                this.variableA = cpX * cpX + cpY * cpY;
                // A squared distance below 6000, about 77 pixels, counts as reaching the
                // checkpoint. It advances pathIndex by minGear with the same clamping as above.
                if (this.variableA < 6000) {
                    int direccionSiguiente = terrainAt();
                    // A new direction exactly two steps away is replaced by the one between them,
                    // e.g. 3 and 5 give 4, and both branches reach that middle value. 0 and 6
                    // differ by 6, so that pair is taken directly.
                    if (maxGear != direccionSiguiente && Math.abs(maxGear - direccionSiguiente) == 2) {
                        if (maxGear <= direccionSiguiente && (maxGear != 0 || direccionSiguiente != 6)) {
                            maxGear++;
                        } else {
                            maxGear = direccionSiguiente + 1;
                        }
                    } else {
                        maxGear = direccionSiguiente;
                    }

                    pathIndex += minGear;
                    if (pathIndex < 0) {
                        pathIndex = 0;
                        maxGear = 0;
                    } else if (pathIndex > 12) {
                        pathIndex = 12;
                        maxGear = 2;
                    }
                }
                System.out.println("nextCheckpointDirection = " + maxGear);
                System.out.println("X rival: " + Integer.toString(cameraPosition[0] >> 16)
                        + "Y rival: " + Integer.toString(cameraPosition[1] >> 16));
                System.out.println("X Checkpoint: " + Integer.toString(checkpoints[(pathIndex) << 1] >> 16)
                        + "Y Checkpoint: " + Integer.toString(checkpoints[((pathIndex) << 1) + 1] >> 16));


                int targetX = (checkpoints[(pathIndex) << 1] - cameraPosition[0]) >> 16;
                int targetY = (checkpoints[((pathIndex) << 1) + 1] - cameraPosition[1]) >> 16;

                // Head for the checkpoint unless the player is being followed
                if (aYp == 0 && ((pathIndex) << 1) < checkpoints.length) {
                    // When following the player, dxE and dyE keep the player offset computed above
                    // instead of the checkpoint.
                    dxE = targetX;
                    dyE = targetY;
                }
                int q;
                int fa;
                int fb;
                int fc;
                // A zero dxE becomes 1 to avoid division by zero. The slope then becomes very
                // large and picks a vertical direction.
                if (dxE == 0) {
                    dxE++;
                }
                // q is the slope dyE/dxE scaled by 100000. fb and fc are tan 15° and tan 75° at
                // that scale, and fa is tan 45°. Example: dxE = 10, dyE = -20 gives q = -200000,
                // which lies between -fc and -fa, so direction 1. dyE * 100000 stays within int
                // range only while |dyE| is at most 21474.
                q = (dyE * 100000) / dxE;
                fa = 100000;
                fb = 26794; // 15º
                fc = 373205; // 75º

                // Pick one of the twelve directions from the slope towards the target
                if (calculateAHead == 0) {
                    // Directions count clockwise from 0 (up, y decreasing) in 30° steps: 3 is
                    // right, 6 down, 9 left, matching the sin-based movement below. A q exactly on
                    // a boundary, such as dxE = dyE at 45°, matches no branch and leaves direction
                    // unchanged. This choice is skipped when a dodge set calculateAHead, so the
                    // avoidance turn is not overwritten.
                    if (dxE > 0) {
                        if (dyE < 0) {
                            if (q > -fb) {
                                direction = 3;
                            } else if (q < -fc) {
                                direction = 0;
                            } else if (q > -fc && q < -fa) {
                                direction = 1;
                            } else if (q < -fb && q > -fa) {
                                direction = 2;
                            }
                        } else {
                            if (q < fb) {
                                direction = 3;
                            } else if (q > fc) {
                                direction = 6;
                            } else if (q < fc && q > fa) {
                                direction = 5;
                            } else if (q > fb && q < fa) {
                                direction = 4;
                            }
                        }
                    } // Left block
                    else {
                        if (dyE < 0) {
                            if (q < fb) {
                                direction = 9;
                            } else if (q > fc) {
                                direction = 0;
                            } else if (q < fc && q > fa) {
                                direction = 11;
                            } else if (q > fb && q < fa) {
                                direction = 10;
                            }
                        } else {
                            if (q > -fb) {
                                direction = 9;
                            } else if (q < -fc) {
                                direction = 6;
                            } else if (q > -fc && q < -fa) {
                                direction = 7;
                            } else if (q < -fb && q > -fa) {
                                direction = 8;
                            }
                        }
                    }
                }
                // variableA here still holds the squared checkpoint distance set above, not the
                // distance to the player. So between 14000 and 28000 the rival keeps moving along
                // its current heading instead of the chosen direction.
                if (this.variableA < 14000 << 1 && this.variableA > 7000 << 1) {
                    cameraPosition[0] += (this.gearState * (this.sin(cameraRoad) << 16) >> maxLevel);
                    cameraPosition[1] += (this.gearState * -(this.sin(cameraRoad + 90) << 16) >> maxLevel);
                } else {
                    cameraPosition[0] += (this.gearState * (this.sin(direction * 30) << 16) >> maxLevel);
                    cameraPosition[1] += (this.gearState * -(this.sin((direction * 30) + 90) << 16) >> maxLevel);
                }
                // Mode 1 accelerates by 32 per update up to slotSpeeds[currentSlot]. Modes 2 and 3
                // brake by 16 per update down to 0.
                if (gameMode == 1) {
                    gearState = Math.min(this.slotSpeeds[currentSlot], gearState + 4 * 8);
                } else if ((gameMode == 3 || gameMode == 2)) {
                    gearState = Math.max(0, gearState - 2 * 8);
                }
                cameraRoadPrev = direction * 30;
                // Adding 360 keeps the value non-negative before the modulo when cameraTilt is -1.
                // cameraTilt only returns to 0 when cameraRoad exactly equals the target, so the
                // turn step has to land on it.
                cameraRoad = (cameraRoad + 360 + cameraTilt * CarState.turnSpeed) % 360;
                // Counts sector steps each way between the current and the target heading and
                // turns the shorter way. Example: current 330° (sector 11), target 30° (sector 1)
                // gives 2 steps clockwise against 10 back, so cameraTilt = 1 and the turn passes
                // through 0. An exact tie of 6 and 6 turns with -1.
                if (cameraRoad == cameraRoadPrev) {
                    cameraTilt = 0;
                } else {
                    // Turn the shorter way round
                    if ((cameraRoadPrev / 30 + 12 - (cameraRoad / 30)) % 12 < ((cameraRoad / 30) + 12 - (cameraRoadPrev / 30)) % 12) {
                        cameraTilt = 1;
                    } else {
                        cameraTilt = -1;
                    }
                }
                return;
            }
        } else if (difficultyTypes[level] == 2) {

            // Shifting sin by 11 rather than 16 makes each step 32 times smaller than in the rival
            // branch.
            cameraPosition[1] += (this.gearState * -(this.sin(cameraRoad + 90) << 11) >> maxLevel);
            cameraPosition[0] += (this.gearState * (this.sin(cameraRoad) << 11) >> maxLevel);

            if (gameMode == 1) {
                gearState = Math.min(this.slotSpeeds[currentSlot], gearState + 4 * 8);
            } else if ((gameMode == 3 || gameMode == 2)) {
                gearState = Math.max(0, gearState - 2 * 8);
            }
            cameraRoad = (cameraRoad + 360 + cameraTilt * CarState.turnSpeed) % 360;
            if (cameraRoad == cameraRoadPrev) {
                cameraTilt = 0;
            }
            //Current rival block position
            int mBx = (cameraPosition[0] >> 16);
            int mBy = (cameraPosition[1] >> 16);
            // Tiles are 384 pixels, and the modulo wraps positions around the map. Example: mBx =
            // 800 and mBy = 400 give column 2, row 1, index 1 * 4 + 2 = 6.
            short tile = tileIndices[mBy / 384 % mapRows[trackIndex] * mapCols[trackIndex] + mBx / 384 % mapCols[trackIndex]];
            // 48x48 cell within the tile, 8x8 cells per tile
            int s8m = ((mBy / 48 % 8) << 3) + mBx / 48 % 8;
            int tbI = 0;
            // Each tile object is 7 bytes. Bytes 0–1 hold x and bytes 2–3 hold y, high byte first,
            // with the low byte read as unsigned. Byte 4 holds the type in its low nibble and a
            // level in its high nibble, and byte 6 holds the heading or flags.
            if (tileObjects[tile].length / 7 > 0) {

                boolean pMt = false;
                do {
                    if ((tileObjects[tile][tbI * 7 + 4] & 0xF) == 2
                            && pMt == false) {
                        int iix = (tileObjects[tile][tbI * 7 + 0] << 8) + (tileObjects[tile][tbI * 7 + 1] + 256) % 256;
                        int iiy = (tileObjects[tile][tbI * 7 + 2] << 8) + (tileObjects[tile][tbI * 7 + 3] + 256) % 256;
                        // Si entra en el mismo sector de 48x48
                        int block = ((iiy / 48 % 8) << 3) + iix / 48 % 8;
                        // The % 8 compares only the 48x48 cell within a tile, 64 cells per tile.
                        // Example: mBx = 500 and mBy = 150 give column 2, row 3, cell 26.
                        if (s8m == block) {
                            // The heading is byte 6 times 45 degrees, e.g. 3 gives 135.
                            this.cameraRoadPrev = ((tileObjects[tile][tbI * 7 + 6] * 90));
                            this.cameraRoadPrev = this.cameraRoadPrev >> 1;
                            int t1 = this.cameraRoad;
                            int t2 = this.cameraRoadPrev;
                            // Treats 0 as 360 on whichever side makes the sign point the short
                            // way: a target of 0 from above 180 turns upward, and a current 0
                            // toward 270 turns downward.
                            if (t2 == 0 && t1 > 180) {
                                t2 = 360;
                            } else if (t1 == 0 && t2 == 270) {
                                t1 = 360;
                            }

                            if (t1 != t2) {
                                int sig = abs(t2 - t1);
                                // cameraTilt becomes the sign of the difference, +1 or -1.
                                this.cameraTilt = (t2 - t1) / sig;
                            }
                            // pMt stops later turn markers in the same tile from overriding the
                            // first one matched.
                            pMt = true;
                        }
                    } // In case it is finish line.
                    else if ((tileObjects[tile][tbI * 7 + 4] & 0xF) == 5
                            && ((tileObjects[tile][tbI * 7 + 4] >> 4) & 0xF) == RaceCanvas.level
                            && (tileObjects[tile][tbI * 7 + 6] & 1) == 1 && gameMode == 1) {
                        // A finish line needs type 5, a level nibble equal to level, bit 0 of byte
                        // 6 set, and gameMode 1.
                        int iix = (tileObjects[tile][tbI * 7 + 0] << 8) + (tileObjects[tile][tbI * 7 + 1] + 256) % 256;
                        int iiy = (tileObjects[tile][tbI * 7 + 2] << 8) + (tileObjects[tile][tbI * 7 + 3] + 256) % 256;
                        // Si entra en el mismo sector de 48x48
                        int block = ((iiy / 48 % 8) << 3) + iix / 48 % 8;
                        if (s8m == block) {
                            finished = false;
                            setTrack(LevelData.trackIds[RaceCanvas.level]);
                            pauseGame();
                        }

                    }
                    tbI++;
                } while (tbI < tileObjects[tile].length / 7);

            }
        }
    } // Update AI
}
