package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {
    private static String[] carModelFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int currentMap = 0;
    private static int[] mapColumns = {4};
    private static int[] mapRows = {4};
    private static int[] mapWidths = {mapColumns[0] * 384};
    private static int[] mapHeights = {mapRows[0] * 384};
    private static int[] scrollLimits = {mapWidths[0] - 216 << 16};
    private static byte menuMode = 0;
    private static byte menuState = 0;
    public static byte stateFlag = 0;
    private static byte previousGameState = 0;
    private int[] tempPair = new int[2];
    private static int[] auxValues;
    private static Image spareImage;
    private static int frameValue;
    private static int backgroundColor = -16777216;
    private static int topMargin = 23;
    private static int panelHeight = 85;
    private static String[] texts;
    private static Image splashImage;
    private int scrollOffset;
    public static KeypadMap keypad = new KeypadMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont font;
    private static BitmapFont dialogFont;
    private static Image stripImage;
    private static Graphics mapGraphics = null;
    private static int tileRow = 0;
    private static int tileColumn = 0;
    private static boolean clearMapBuffer = false;
    private static Image tileSet = null;
    private static byte[] tileTransforms = {0, 2, 1, 3, 5, 7, 4, 6};
    private static String messageText = null;
    public static byte raceResult = 0;
    private static byte raceSubState;
    private static byte musicTrack;
    private static short[] mapBlocks;
    private static short[][] mapTiles;
    private static byte[][] blockObjects;
    private short[] menuActions;
    private int pendingScreen = -1;
    private static long pauseTime;
    public static final int[] raceTypes;
    private static int[] startPositions;
    public static int currentRace;
    private static int score;
    private int rankIndex = 0;
    private int raceStartScore = 0;
    private int transitionLength = 0;
    private int transitionStep = 0;
    private int collectedCount = 0;
    private static int frameCounter;
    private static int pickupCount;
    private static int nearestPickup;
    private static int targetPickup;
    private static int[] pickups;
    private static int lastHitIndex;
    private static int[] raceMaps;
    private static int sparkCount;
    private static int[] sparks;
    private static int markerCount;
    private static int[] markers;
    private static int[] goalPosition;
    private static int startAngle;
    private static int currentAngle;
    private static int turnCount;
    private static int hitCount;
    private static int nextPickupNumber;
    private int selectionAnim = -1;
    private int menuIndex;
    private static long raceTime;
    public static long currentTime;
    private static int raceProgress;
    private static int remainingLives;
    private static int currentLap;
    private int crashTimer = 0;
    private int boostAmount = 0;
    private int driftTimer = 0;
    private static boolean dialogOpen;
    public static boolean running;
    private static long musicStartTime;

    // Draws a band of 12x12 tiles into the wrapping map buffer and advances the buffer cursors.
    private void drawMapTiles(int direction, int x, int y, int columns, int rows) {
        short tile = 0;
        if (clearMapBuffer) {
            mapGraphics.setColor(-16777216);
            mapGraphics.fillRect(0, 0, 209, 209);
        }
        for (int row = 0; row < rows; row++) {
            int mapY;
            int bufferRow;
            if (direction == 2) {
                mapY = Math.max(0, y - row * 12);
                bufferRow = (tileRow + 14 - row) % 15;
            } else {
                mapY = (y + row * 12) % mapHeights[currentMap];
                bufferRow = (tileRow + row) % 15;
            }
            for (int column = 0; column < columns; column++) {
                int mapX;
                int bufferColumn;
                if (direction == 0) {
                    mapX = Math.max(0, x - column * 12);
                    bufferColumn = (tileColumn + 18 - column) % 19;
                } else {
                    mapX = (x + column * 12) % mapWidths[currentMap];
                    bufferColumn = (tileColumn + column) % 19;
                }
                if (mapTiles != null) {
                    tile = tileAt(mapX, mapY, 0);
                }
                byte transform = tileTransforms[tile >> 9 & 0x1ff];
                int tileY = (tile & 0x1ff) / 16;
                int tileX = (tile & 0x1ff) % 16;
                mapGraphics.drawRegion(tileSet, tileX * 12, tileY * 12, 12, 12, transform, bufferColumn * 12,
                        bufferRow * 12, 20);
            }
        }
        if (direction == 0) {
            tileColumn = (tileColumn + 18 + 1 - columns) % 19;
        } else {
            tileColumn = (tileColumn + columns) % 19;
        }
        if (direction == 2) {
            tileRow = (tileRow + 14 + 1 - rows) % 15;
            return;
        }
        tileRow = (tileRow + rows) % 15;
    }

    // Screen transition made of 12 vertical bars that open or close.
    private void drawShutter(Graphics graphics, boolean closing, int offset, int unused) {
        graphics.setColor(-16777216);
        for (int bar = 0; bar < 12; bar++) {
            if (closing) {
                int inset = Math.max(0, Math.min(9, 18 * Math.max(0, 22 - bar - transitionStep + offset) / 11));
                graphics.fillRect(bar * 18 + inset, 0, 9 - inset << 1, 208);
            } else {
                int inset = 9 - Math.max(0, Math.min(9, 18 * Math.max(0, 22 - bar - transitionStep + offset) / 11));
                graphics.fillRect(bar * 18 + inset, 0, 9 - inset << 1, 208);
            }
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(splashImage, 104, 104, 3);
        for (int x = 0; x < 208; x += stripImage.getWidth()) {
            graphics.drawImage(stripImage, x, 156, 6);
        }
        // blinking prompt
        if (currentTime / 320L % 2L == 0L) {
            font.drawString(graphics, texts[61], 104, 156, 3);
        }
    }

    public final void keyPressed(int keyCode) {
        keypad.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keypad.releaseKey(keyCode);
    }

    public final void pointerDragged(int x, int y) {}

    public final void pointerPressed(int x, int y) {}

    public final void pointerReleased(int x, int y) {}

    private void handleCommand(char command) {
        switch (command) {
            case '\0':
            case '\u0002':
            case '5':
                executeAction(menuActions[menuIndex]);
                break;
            case '\u0001':
                if (menuMode == 1) {
                    if (pendingScreen >= 0) {
                        goBack();
                        return;
                    }
                    if (menuState == 0) {
                        executeAction(17);
                    }
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                moveSelection(1);
                if (menuState != 10) {
                    selectionAnim = -1;
                    return;
                }
                break;
            case '\u0006':
            case '8':
                moveSelection(0);
                if (menuState != 10) {
                    selectionAnim = -1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Sets every second byte of the shared slot data.
    private static void setSlotFlags(byte value) {
        for (int index = 0; index < Mid.slotData.length / 2; index++) {
            Mid.slotData[index << 1] = value;
        }
    }

    private void executeAction(int action) {
        if (menuState == 3) {
            applyMenuChoice(menuIndex, true);
            if (pendingScreen >= 0) {
                goBack();
                return;
            }
            openScreen((byte) 4, (byte) 1);
        } else {
            switch (action) {
                case 11:
                    loadProgress();
                    if (currentRace == 0) {
                        Sound.getInstance().stop();
                        score = 0;
                        resetRaceData();
                        setSlotFlags((byte) 1);
                        enterStage(0);
                        break;
                    }
                    openScreen((byte) 1, (byte) 5);
                    return;
                case 12:
                    openScreen((byte) 2, (byte) 5);
                    return;
                case 13:
                    openScreen((byte) 7, (byte) 5);
                    return;
                case 14:
                    dialogOpen = true;
                    if (Mid.platformRequestAllowed) {
                        try {
                            if (MessageBox.show(1, 1, texts[57].toCharArray(), texts[14].toCharArray(), dialogFont,
                                    this, 96) == 1) {
                                ((MIDlet) Mid.instance).platformRequest(Mid.moreGamesUrl);
                                running = false;
                            } else {
                                openScreen((byte) 0, (byte) 17);
                            }
                        } catch (Exception e) {
                            openScreen((byte) 0, (byte) 17);
                        }
                    } else {
                        MessageBox.show(0, 1, replaceToken(texts[58], "$MGINFOURL", Mid.moreGamesInfoUrl).toCharArray(),
                                texts[14].toCharArray(), dialogFont, this, 4);
                        openScreen((byte) 0, (byte) 17);
                    }
                    dialogOpen = false;
                    return;
                case 15:
                    openScreen((byte) 6, (byte) 5);
                    return;
                case 16:
                    MessageBox.show(0, 1, (texts[44] + "V." + Mid.version + texts[45]).toCharArray(),
                            texts[16].toCharArray(), dialogFont, this, 4);
                    return;
                case 17:
                    if (MessageBox.show(1, 1, texts[59].toCharArray(), texts[17].toCharArray(), dialogFont, this,
                            96) == 1) {
                        running = false;
                        return;
                    }
                    openScreen((byte) 0, (byte) 17);
                    break;
                case 18:
                    if (MessageBox.show(1, 1, texts[20].toCharArray(), texts[18].toCharArray(), dialogFont, this,
                            96) == 1) {
                        currentRace = 0;
                        score = 0;
                        Sound.getInstance().stop();
                        enterStage(0);
                        resetRaceData();
                        setSlotFlags((byte) 1);
                    }
                    return;
                case 19:
                    setSlotFlags((byte) -1);
                    Sound.getInstance().stop();
                    exitToMenu();
                    return;
                case 21:
                    openScreen((byte) 4, (byte) 5);
                    return;
                case 22:
                    openScreen((byte) 3, (byte) 5);
                    return;
                case 23:
                    openScreen((byte) 5, (byte) 5);
                    return;
                case 24:
                    if (menuState == 4) {
                        if (!Mid.soundOn || pendingScreen < 0) {
                            Mid.soundOn = true;
                            if (menuMode != 2) {
                                playMusic(musicTrack, 0);
                            }
                            musicStartTime = System.currentTimeMillis();
                        }
                        if (pendingScreen >= 0) {
                            goBack();
                            break;
                        }
                        refreshMenu();
                        rebuildMenu();
                        setPhase((byte) 5);
                        break;
                    }
                    if (menuState == 5) {
                        setSlotFlags((byte) 1);
                        goBack();
                    }
                    return;
                case 25:
                    if (menuState == 4) {
                        if (Mid.soundOn) {
                            Mid.soundOn = false;
                            Sound.getInstance().stop();
                        }
                        if (pendingScreen >= 0) {
                            goBack();
                            break;
                        }
                        refreshMenu();
                        rebuildMenu();
                        setPhase((byte) 5);
                        pauseTime = currentTime;
                        openScreen((byte) 0, (byte) 17);
                        break;
                    }
                    if (menuState == 5) {
                        setSlotFlags((byte) -1);
                        goBack();
                    }
                    return;
                case 26:
                case 27:
                    rankIndex = 0;
                    openScreen((byte) 100, (byte) 4);
                    return;
                case 30:
                    MessageBox.show(0, 1, texts[34].toCharArray(), texts[30].toCharArray(), dialogFont, this, 4);
                    return;
                case 31:
                    MessageBox.show(0, 1, texts[43].toCharArray(), texts[31].toCharArray(), dialogFont, this, 4);
                    return;
                case 32:
                    openScreen((byte) 9, (byte) 4);
                    return;
                case 46:
                    Sound.getInstance().stop();
                    musicStartTime = 0L;
                    setGameState(previousGameState, currentTime);
                    return;
                case 47:
                    Mid.soundOn = !Mid.soundOn;
                    return;
                case 48:
                    if (currentMap != raceMaps[currentRace]) {
                        unloadMap();
                        loadMap(raceMaps[currentRace]);
                    }
                    startRace();
                    return;
                case 49:
                    if (MessageBox.show(1, 0, texts[126].toCharArray(), texts[49].toCharArray(), dialogFont, this,
                            96) == 1) {
                        resetRaceData();
                        clearGame();
                        resetProgress();
                        menuMode = 1;
                        openScreen((byte) 0, (byte) 17);
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private void startRace() {
        Sound.getInstance().stop();
        driftTimer = 0;
        boostAmount = 0;
        raceProgress = 0;
        remainingLives = 2;
        currentLap = 1;
        crashTimer = 0;
        selectTarget(-1);
        setPhase((byte) 2);
        PlayerCar.reset();
        setGameState((byte) 0, currentTime);
        frameCounter = 0;
        clearMapBuffer = true;
        PlayerCar.getInstance().place(startPositions[currentRace * 3], startPositions[currentRace * 3 + 1],
                startPositions[currentRace * 3 + 2] * 90, 0);
        updateCamera(true);
        initTraffic();
        hitCount = 0;
        raceStartScore = score;
        if (raceTypes[currentRace] == 0) {
            markerCount = 0;
            if (markers == null) {
                markers = new int[45];
            }
            for (int index = 0; index < 15; index++) {
                markers[index * 3] = 0;
                markers[index * 3 + 1] = 0;
                markers[index * 3 + 2] = -1;
            }
            collectedCount = 0;
            pickupCount = 0;
            nearestPickup = -1;
            targetPickup = -1;
            nextPickupNumber = 1;
            if (pickups == null) {
                pickups = new int[150];
            }
            for (int index = 0; index < 50; index++) {
                pickups[index * 3] = 0;
                pickups[index * 3 + 1] = 0;
                pickups[index * 3 + 2] = -1;
            }
            // collect this race's pickups from the objects of every map block
            for (int column = 0; column < mapColumns[currentMap] && pickupCount < 50; column++) {
                for (int row = 0; row < mapRows[currentMap] && pickupCount < 50; row++) {
                    short block = mapBlocks[row * mapColumns[currentMap] + column];
                    int objectCount = blockObjects[block].length / 7;
                    for (int object = 0; object < objectCount && pickupCount < 50; object++) {
                        if ((blockObjects[block][object * 7 + 4] & 0xf) == 0
                                && (blockObjects[block][object * 7 + 4] >> 4 & 0xf) == currentRace) {
                            pickups[pickupCount * 3] = column * 384 + (blockObjects[block][object * 7] << 8)
                                    + (blockObjects[block][object * 7 + 1] + 256) % 256 << 16;
                            pickups[pickupCount * 3 + 1] = row * 384 + (blockObjects[block][object * 7 + 2] << 8)
                                    + (blockObjects[block][object * 7 + 3] + 256) % 256 << 16;
                            pickups[pickupCount * 3 + 2] = (blockObjects[block][object * 7 + 5] >> 6 & 3) + 1;
                            pickupCount++;
                        }
                    }
                }
            }
        } else if (raceTypes[currentRace] == 2) {
            if (goalPosition == null) {
                goalPosition = new int[2];
            }
            PlayerCar.getInstance();
            goalPosition[0] = PlayerCar.position[0];
            PlayerCar.getInstance();
            goalPosition[1] = PlayerCar.position[1];
            startAngle = currentAngle = PlayerCar.getInstance().getAngle();
            turnCount = 0;
            goalPosition[startAngle / 90 % 2] += 1572864;
            initGoal();
        } else if (raceTypes[currentRace] == 4) {
            markerCount = 0;
            if (markers == null) {
                markers = new int[45];
            }
            for (int index = 0; index < 15; index++) {
                markers[index * 3] = 0;
                markers[index * 3 + 1] = 0;
                markers[index * 3 + 2] = -1;
            }
            if (goalPosition == null) {
                goalPosition = new int[2];
            }
            PlayerCar.getInstance();
            goalPosition[0] = PlayerCar.position[0];
            PlayerCar.getInstance();
            goalPosition[1] = PlayerCar.position[1];
            startAngle = currentAngle = PlayerCar.getInstance().getAngle();
            turnCount = 0;
            goalPosition[1 - startAngle / 90 % 2] -= 6291456;
            initGoal();
        } else if (raceTypes[currentRace] == 3) {
            markerCount = 0;
            if (markers == null) {
                markers = new int[45];
            }
            for (int index = 0; index < 15; index++) {
                markers[index * 3] = 0;
                markers[index * 3 + 1] = 0;
                markers[index * 3 + 2] = -1;
            }
            initGoal();
        }
        sparkCount = 0;
        if (sparks == null) {
            sparks = new int[45];
        }
        for (int index = 0; index < 15; index++) {
            sparks[index * 3] = 0;
            sparks[index * 3 + 1] = 0;
            sparks[index * 3 + 2] = -1;
        }
        lastHitIndex = -1;
        initHud();
        transitionLength = 100;
        transitionStep = transitionLength;
        raceSubState = 0;
        raceResult = 0;
        messageText = null;
        raceTime = 0L;
    }

    // Inserts the score into the sorted high score table; true if it made the table.
    private boolean insertHighScore() {
        rankIndex = 0;
        while (rankIndex < Mid.highScores.length && score <= Mid.highScores[rankIndex]) {
            rankIndex++;
        }
        if (rankIndex < Mid.highScores.length) {
            for (int index = Mid.highScores.length - 2; index >= rankIndex; index--) {
                Mid.highScores[index + 1] = Mid.highScores[index];
            }
            Mid.highScores[rankIndex] = score;
            Mid.saveScores();
        }
        return rankIndex < Mid.highScores.length;
    }
}
