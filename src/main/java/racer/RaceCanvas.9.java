package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {
    private static String[] vehicleFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int currentTrackId = 0;
    private static int[] mapRows = {4};
    private static int[] mapPixelWidth = {RaceCanvas.mapCols[0] * 384};
    private static int[] mapPixelHeight = {RaceCanvas.mapRows[0] * 384};
    private static int[] maxScrollX = {RaceCanvas.mapPixelWidth[0] - 216 << 16};
    private static int tickCounter = 0;
    private static byte gameState = 0;
    private static boolean carWrecked = false;
    public static byte gameMode = 0;
    private int[] slideOffsets = new int[2];
    private int[] slideExtents = new int[2];
    private static int[][] glowBuffers = new int[2][];
    private static int[] logoPixels;
    private static Image backgroundImage;
    private static int imageX;
    private static int imageY;
    private static int imageHeight;
    private static Image backgroundImage2;
    private static long animationStart;
    private static int phase = 0;
    private static int colorBlack = -16777216;
    private static int colorAccent = -6951677;
    private static int introOffsetX = 43;
    private static int introOffsetY = 23;
    private static int logoWidth = 85;
    private static String[] strings;
    private static Image cinematicImage;
    private static final String[] cinematicFiles = {"cin1_1.png", "cin1_2.png", "cin1_3.png"};
    private static Image[] cinematicImages = null;
    private int cinematicFrame;
    private boolean advanceRequested;
    private long nextCinematicTime;
    private int introPhase;
    public static KeypadMap keyMap = new KeypadMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    private static Overlay overlay;
    private static Image graphicsCache;
    private static Graphics bufferGraphics = null;
    private static int frameIndex = 0;
    private static boolean levelEntered = false;
    public static Sprite sprite = null;
    private static int speakerId;
    private static String currentMessage = null;
    public static byte dialogActive = 0;
    private static byte speakerSide;
    private static byte dialogPhase;
    private static int dialogTimer;
    private static Sprite carSprite = null;
    private static Sprite gameOverSprite = null;
    private static byte menuMusicId;
    public static int[] viewPosition;
    private static short[][] collisionMap;
    private static int loadStep;
    private static int loadSteps;
    private static boolean loading;
    private static long splashStart;
    public static final int[] difficultyTypes;
    private static int[] countdownFrames;
    private static int[] maxCarsPerStage;
    private static int[] hotspots;
    public static int level;
    private static int savedScore;
    private int score = 0;
    private int timeLeft = 0;
    private int animProgress = 0;
    private static int itemCount;
    private static int carIndex;
    private static int lastCar;
    private static int[] carPositions;
    private static int selectedItem;
    private static int[] trackIds;
    private static int lastPickup;
    private static int pickupCount;
    private static int[] pickupSlots;
    private static int enemyCount;
    private static int[] enemies;
    private static int[] targetPosition;
    private static int goalTimer;
    private static int goalIndex;
    private static int routeAngle;
    private static int previousAngle;
    private static int routeProgress;
    private static int[] goalTiles;
    private static int collisionFlag;
    private static int scoreMultiplier;
    private boolean paintingDone = false;
    private int menuTab;
    private int pendingKey = -1;
    private long keyPressTime;
    private static long stageElapsed;
    public static long currentTime;
    private static long previousTime;
    private int dialogIndex;
    private int dialogLine = 0;
    private int previousSpeaker = 0;
    private int currentSpeaker = 0;
    private int speakerChanges = 0;
    private int cinematicOffset = 0;
    private static int warpOffsetY;
    private static int warpTarget;
    private static int warpDirection;
    private static int warpOffsetX;
    private static int warpSource;
    private int cheatStep = 0;
    private int cheatIndex = -1;
    private boolean[] cheatsEnabled = {false, false, false, false};
    private char[][] cheatCodes = {{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'},
            {'3', '1', '7', '9'}};
    public static boolean running;
    public static boolean needsRepaint;
    private static long idleSince;
    public static long frameStartTime;
    public static int accumulatedTicks;

    public final void gameLoop() {
        keyMap.reset();
        frameStartTime = System.currentTimeMillis();
        accumulatedTicks = 0;
        running = true;

        while (running) {
            needsRepaint = false;
            accumulatedTicks = (int) (accumulatedTicks + tickFrameTime());

            // fixed 80 ms logic steps
            while (accumulatedTicks >= 80 && running) {
                needsRepaint = true; // Signal re-render
                previousTime = currentTime;
                currentTime += 80L;
                stageElapsed += 80L;

                if (keyMap != null) {
                    while (keyMap.pending) {
                        char key = keyMap.nextChar();
                        switch (keyMap.mode) {
                            case 0: {
                                // cheat code entry
                                for (int i = 0; i < cheatCodes.length && cheatIndex == -1; i++) {
                                    if (!cheatsEnabled[i] && key == cheatCodes[i][0]) {
                                        cheatIndex = i;
                                        cheatStep = 0;
                                    }
                                }
                                if (cheatIndex != -1 && key == cheatCodes[cheatIndex][cheatStep]) {
                                    cheatStep++;
                                    if (cheatStep == cheatCodes[cheatIndex].length) {
                                        cheatsEnabled[cheatIndex] = true;
                                        cheatIndex = -1;
                                    }
                                } else {
                                    cheatIndex = -1;
                                }

                                switch (gameState) {
                                    case 0:
                                        // any key skips the intro
                                        phase = 8;
                                        break;

                                    case 1:
                                        pendingKey = -1;
                                        handleKey(key);
                                        break;

                                    case 2: {
                                        if (gameMode != 1 && gameMode != 4 && key != '\u0001' && key != '5'
                                                && key != '\u0002' && key != '\0') {
                                            break;
                                        }
                                        if (gameMode == 4) {
                                            handleKey(key);
                                            break;
                                        }
                                        switch (key) {
                                            case '\0':
                                                if (dialogPhase == 2) {
                                                    dialogPhase = 0;
                                                    dialogActive = 0;
                                                }
                                                break;
                                            case '\u0001':
                                                if (dialogPhase == 2) {
                                                    if (dialogIndex != -1
                                                            && dialogLine < DialogData.scripts[dialogIndex].length) {
                                                        dialogPhase = 0;
                                                        dialogActive = 0;
                                                        startDialog(-1);
                                                    }
                                                    break;
                                                }
                                                if (gameMode == 1) {
                                                    changeState((byte) 4, currentTime);
                                                    changeScreen((byte) 8, (byte) 1);
                                                    stageElapsed = 0L;
                                                }
                                                break;
                                            case '\u0002':
                                            case '5':
                                                if (dialogPhase == 2) {
                                                    dialogPhase = 0;
                                                    dialogActive = 0;
                                                    break;
                                                }
                                                if (gameMode == 1 && dialogPhase == 0) {
                                                    if (collisionFlag == 0) {
                                                        CameraController.instance().setMode(4);
                                                    } else if (collisionFlag == 1) {
                                                        collisionFlag = 0;
                                                        CameraController.instance().setMode(1);
                                                    }
                                                }
                                                break;
                                            case '\u0003':
                                            case '4':
                                                if (gameMode == 1 && collisionFlag == 0) {
                                                    CameraController.instance().steer(10, -1);
                                                }
                                                break;
                                            case '\u0004':
                                            case '6':
                                                if (gameMode == 1 && collisionFlag == 0) {
                                                    CameraController.instance().steer(10, 1);
                                                }
                                                break;
                                            case '0':
                                                if (gameMode == 1 && collisionFlag == 0) {
                                                    CameraController.instance().setMode(3);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }

                                    case 3: {
                                        switch (key) {
                                            case '\0':
                                            case '\u0002':
                                            case '5':
                                                if (currentTrackId != trackIds[level]) {
                                                    freeTrack();
                                                    loadTrack(trackIds[level]);
                                                }
                                                restartLevel();
                                                break;
                                            case '\u0001':
                                                if (level < 8) {
                                                    storeProgress();
                                                }
                                                setState((byte) 1);
                                                releaseLevel();
                                                loadMenu();
                                                changeScreen((byte) 0, (byte) 17);
                                                if (insertScore()) {
                                                    changeScreen((byte) 100, (byte) 4);
                                                }
                                                level = 0;
                                                savedScore = 0;
                                                storeProgress();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }

                                    case 4: {
                                        switch (key) {
                                            case '\0':
                                            case '\u0002':
                                            case '5':
                                                if (++level < 8) {
                                                    storeProgress();
                                                    if (Mid.unlockedLevels < level) {
                                                        Mid.unlockedLevels++;
                                                        Mid.saveSettings();
                                                    }
                                                    releaseLevel();
                                                    startLevel();
                                                    break;
                                                }
                                                releaseLevel();
                                                setState((byte) 1);
                                                loadMenuScreen(1);
                                                changeScreen((byte) 0, (byte) 17);
                                                break;
                                            case '\u0001':
                                                if (level < 7) {
                                                    level++;
                                                    storeProgress();
                                                    setState((byte) 1);
                                                    releaseLevel();
                                                    loadMenu();
                                                    changeScreen((byte) 0, (byte) 17);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }

                                    case 5:
                                        if (key == '\0' || key == '\u0002' || key == '5') {
                                            setState((byte) 1);
                                            cinematicImage = null;
                                            System.gc();
                                            loadMenu();
                                            changeScreen((byte) 0, (byte) 17);
                                        }
                                        // falls through to the cinematic handling

                                    case 6:
                                        if (key == '\u0002' || key == '5' || key == '\0'
                                                || key == '\u0001' && cinematicFrame < 2) {
                                            if (key == '\u0001') {
                                                cinematicFrame = 3;
                                                cinematicOffset = 208;
                                            }
                                            advanceRequested = true;
                                        }
                                        break;

                                    default:
                                        break;
                                }

                                keyMap.mode = -100;
                                break;
                            }

                            case 1: {
                                switch (gameState) {
                                    case 1:
                                        pendingKey = -1;
                                        break;

                                    case 2:
                                        if (gameMode == 1 && collisionFlag == 0) {
                                            switch (key) {
                                                case '\0':
                                                case '\u0002':
                                                case '5':
                                                    CameraController.instance().setMode(1);
                                                    break;
                                                case '\u0003':
                                                case '\u0004':
                                                case '4':
                                                case '6':
                                                    CameraController.instance().steer(0, 0);
                                                    break;
                                                case '0':
                                                    CameraController.instance().steer(0, 0);
                                                    CameraController.instance().setMode(1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;

                                    default:
                                        break;
                                }

                                keyMap.mode = -100;
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }

                update:
                switch (gameState) {
                    case 0: {
                        switch (phase) {
                            case 0:
                                loading = true;
                                loadSteps = 2;
                                loadStep = 0;
                                drawLoadingProgress();
                                imageHeight = (backgroundImage = ResourceLoader.getInstance().loadImage("zed.png"))
                                        .getHeight();
                                imageX = 104 - (logoWidth >> 1);
                                imageY = 104 - (imageHeight >> 1);
                                backgroundImage2 = ResourceLoader.getInstance().loadImage("illion.png");
                                drawLoadingProgress();
                                loading = false;
                                logoPixels = new int[imageHeight * logoWidth];
                                fillLineBuffer(colorBlack);
                                glowBuffers[0] = new int[4900];
                                glowBuffers[1] = new int[4900];
                                slideOffsets[0] = 4;
                                slideOffsets[1] = 4;
                                startAnimation(1);
                                break;

                            case 1:
                                if (paintingDone && currentTime - animationStart < 1000L) {
                                    int alpha;
                                    if ((alpha = (int) (255L * (currentTime - animationStart) / 1000L)) > 255) {
                                        alpha = 255;
                                    }
                                    fillLineBuffer(255 - alpha << 24 | colorBlack & 0xffffff);
                                    break;
                                }
                                if (paintingDone && currentTime - animationStart > 1000L) {
                                    startAnimation(1);
                                }
                                break;

                            case 2:
                                if (paintingDone && currentTime - animationStart > 100L) {
                                    startAnimation(1);
                                }
                                break;

                            case 3:
                                if (paintingDone && currentTime - animationStart < 550L) {
                                    if (paintingDone && currentTime - animationStart < 400L) {
                                        slideOffsets[0] = 4 + (int) (198L * (currentTime - animationStart) / 400L);
                                        if (currentTime - animationStart > 150L) {
                                            slideExtents[0] = 4
                                                    + (int) (208L * (currentTime - animationStart - 150L) / 250L);
                                        } else {
                                            buildGlowImage(0, currentTime);
                                        }
                                    }
                                    if (paintingDone && currentTime - animationStart > 150L) {
                                        slideOffsets[1] = 4
                                                + (int) (198L * (currentTime - animationStart - 150L) / 400L);
                                        if (currentTime - 150L - animationStart > 150L) {
                                            slideExtents[1] = 4
                                                    + (int) (208L * (currentTime - animationStart - 150L - 150L) / 250L);
                                        } else {
                                            buildGlowImage(1, currentTime - 150L);
                                        }
                                    }
                                    break;
                                }
                                if (paintingDone && currentTime - animationStart > 400L) {
                                    startAnimation(1);
                                }
                                break;

                            case 4:
                                if (paintingDone && currentTime - animationStart > 1000L) {
                                    startAnimation(1);
                                }
                                break;

                            case 5:
                                if (paintingDone && currentTime - animationStart < 100L) {
                                    int alpha;
                                    if ((alpha = (int) (255L * (currentTime - animationStart) / 100L)) > 255) {
                                        alpha = 255;
                                    }
                                    fillLineBuffer(alpha << 24 | colorBlack & 0xffffff);
                                    break;
                                }
                                if (paintingDone && currentTime - animationStart > 100L) {
                                    startAnimation(1);
                                }
                                break;

                            case 6:
                                if (paintingDone && currentTime - animationStart > 1000L) {
                                    startAnimation(1);
                                }
                                break;

                            case 7:
                                if (paintingDone && currentTime - animationStart > 3000L) {
                                    startAnimation(1);
                                }
                                break;

                            case 8:
                                cinematicImage = null;
                                backgroundImage = null;
                                backgroundImage2 = null;
                                System.gc();
                                if (Mid.languageId != -1) {
                                    loadLanguage(Mid.languageId, true);
                                    loadMenu();
                                    changeScreen((byte) 4, (byte) 1);
                                    gameState = 1;
                                    break;
                                }
                                Mid.languageId = 0;
                                loadLanguage(0, true);
                                loadMenu();
                                changeScreen((byte) 3, (byte) 1);
                                gameState = 1;
                                break;

                            default:
                                break;
                        }
                        break;
                    }

                    case 1: {
                        if (currentTime < 60000L) {
                            if (pendingKey != -1) {
                                if (menuTab == 0 && currentTime - keyPressTime > 400L) {
                                    scrollByKey(pendingKey);
                                } else if (menuTab == 1) {
                                    scrollByKey(pendingKey);
                                }
                                updateVisibleRange();
                            }
                        }

                        // check for inactivity
                        if (Mid.musicEnabled && gameState == 1 && System.currentTimeMillis() - idleSince > 38000L) {
                            updateSound(menuMusicId, 0);
                        }
                        break;
                    }

                    case 2:
                        if (collisionMap != null) {
                            // advance the running dialog to its next line
                            if (dialogIndex != -1 && dialogPhase == 0) {
                                if (dialogLine == DialogData.scripts[dialogIndex].length) {
                                    startDialog(-1);
                                } else {
                                    previousSpeaker = currentSpeaker;
                                    currentSpeaker = DialogData.scripts[dialogIndex][dialogLine][0];
                                    if (currentSpeaker != previousSpeaker) {
                                        speakerChanges++;
                                    }
                                    speakerId = currentSpeaker;
                                    currentMessage = strings[DialogData.scripts[dialogIndex][dialogLine][1]];
                                    dialogActive = 1;
                                    dialogPhase = 1;
                                    dialogTimer = 10;
                                    speakerSide = (byte) (speakerChanges % 2);
                                    dialogLine++;
                                }
                            }

                            if (dialogPhase != 0 && gameMode != 4 && --dialogTimer == 0) {
                                if (dialogPhase == 1) {
                                    dialogPhase = 2;
                                    dialogTimer = 100;
                                } else if (dialogPhase == 2) {
                                    dialogPhase = 0;
                                    dialogActive = 0;
                                }
                            }

                            switch (gameMode) {
                                case 0:
                                    if (dialogActive == 0) {
                                        animProgress--;
                                    }
                                    if (animProgress == 16) {
                                        timeLeft = countdownFrames[level];
                                        changeState((byte) 1, currentTime);
                                        CameraController.instance().setMode(1);
                                    }
                                    if (animProgress == 75 && dialogActive == 0) {
                                        startDialog(DialogData.levelStart[level]);
                                        break update;
                                    }
                                    break;

                                case 1:
                                    break;

                                case 2:
                                    if (CameraController.instance().steering != 0) {
                                        CameraController.instance().steer(0, 0);
                                    }
                                    if (!carWrecked) {
                                        CameraController.instance().setMode(2);
                                    } else {
                                        CameraController.instance().setMode(0);
                                    }
                                    CameraController.instance().update();
                                    if (difficultyTypes[level] == 2 || difficultyTypes[level] == 4) {
                                        updateEnemies();
                                    }
                                    updateCamera(false);
                                    updateScroll();
                                    if (animProgress > 0 && dialogIndex == -1) {
                                        animProgress--;
                                    }
                                    if (animProgress == 0) {
                                        gameOverSprite = new Sprite(
                                                ResourceLoader.getInstance().loadData("game_over.ajo"), 0);
                                        stageElapsed = 0L;
                                        setState((byte) 3);
                                        currentTime = 0L;
                                    }
                                    break update;

                                case 3:
                                    if (CameraController.instance().getMode() != 2) {
                                        CameraController.instance().setMode(2);
                                        CameraController.instance().steer(0, 0);
                                    }
                                    CameraController.instance().update();
                                    if (difficultyTypes[level] == 2 || difficultyTypes[level] == 4) {
                                        updateEnemies();
                                    }
                                    updateCamera(false);
                                    updateScroll();
                                    if (animProgress > 0 && dialogIndex == -1) {
                                        animProgress--;
                                    }
                                    if (animProgress == 0) {
                                        stageElapsed = 0L;
                                        setState((byte) 4);
                                    }
                                    break update;

                                case 4:
                                    // paused: time stands still
                                    currentTime = previousTime;
                                    break update;

                                case 5: {
                                    // warp: wait until the car has left the view
                                    CameraController.scale = 256;
                                    CameraController.rotation = warpDirection * 90;
                                    int viewX = viewPosition[0] >> 16;
                                    int viewY = viewPosition[1] >> 16;
                                    int carX = CameraController.instance().position[0] >> 16;
                                    int carY = CameraController.instance().position[1] >> 16;
                                    int width = carSprite.frameWidth(0);
                                    int top = Integer.MAX_VALUE;
                                    int bottom = Integer.MIN_VALUE;
                                    for (int k = carSprite.ranges[0]; k < carSprite.ranges[1]; k += 3) {
                                        int partY = carSprite.readShort(carSprite.data, k + 2);
                                        int partHeight = carSprite.extent(carSprite.readByte(carSprite.data, k));
                                        top = Math.min(top, partY);
                                        bottom = Math.max(bottom, partY + partHeight);
                                    }
                                    int height = bottom - top;
                                    if (!(carY + height >= viewY && carY <= viewY + 208 && carX + width >= viewX
                                            && carX <= viewX + 208)) {
                                        changeState((byte) 6, currentTime);
                                    }
                                    CameraController.instance().update();
                                    animProgress = 30;
                                    break update;
                                }

                                case 6:
                                    CameraController.speed = 0;
                                    animProgress--;
                                    if (animProgress == 0) {
                                        loading = true;
                                        loadSteps = 10;
                                        loadStep = 0;
                                        drawLoadingProgress();
                                        loadStep++;
                                        drawLoadingProgress();
                                        loadStep++;
                                        drawLoadingProgress();
                                        freeTrack();
                                        loadStep++;
                                        drawLoadingProgress();
                                        loadTrack(hotspots[(warpSource << 2) + 2] >> 8 & 0xf);
                                        loadStep++;
                                        drawLoadingProgress();
                                        loadStep++;
                                        drawLoadingProgress();
                                        loadStep++;
                                        drawLoadingProgress();

                                        // place the car at the matching hotspot of the new track
                                        boolean placed = false;
                                        for (int n = 0; n < hotspots.length / 4 && !placed; n++) {
                                            if (warpTarget == (hotspots[(n << 2) + 2] >> 4 & 0xf)) {
                                                int spawnX = hotspots[n << 2] + warpOffsetX;
                                                int spawnY = hotspots[(n << 2) + 1] + warpOffsetY;
                                                changeState((byte) 7, currentTime);
                                                levelEntered = true;
                                                CameraController.instance().placeAt(spawnX, spawnY,
                                                        CameraController.rotation, CameraController.scale);
                                                updateCamera(true);
                                                updateScroll();
                                                collisionFlag = 0;
                                                score = savedScore;

                                                if (difficultyTypes[level] != 1 && difficultyTypes[level] != 0) {
                                                    if (difficultyTypes[level] == 2) {
                                                        enemyCount = 0;
                                                        if (enemies == null) {
                                                            enemies = new int[45];
                                                        }
                                                        for (int m = 0; m < 15; m++) {
                                                            enemies[m * 3] = 0;
                                                            enemies[m * 3 + 1] = 0;
                                                            enemies[m * 3 + 2] = -1;
                                                        }
                                                        if (targetPosition == null) {
                                                            targetPosition = new int[2];
                                                        }
                                                        targetPosition[0] = CameraController.instance().position[0];
                                                        targetPosition[1] = CameraController.instance().position[1];
                                                        routeAngle = previousAngle = CameraController.instance().getAngle();
                                                        routeProgress = 0;
                                                        targetPosition[routeAngle / 90 % 2] += 1572864;
                                                        initEnemies();
                                                    }
                                                } else {
                                                    if (targetPosition == null) {
                                                        targetPosition = new int[2];
                                                    }
                                                    goalTimer = 0;
                                                    goalIndex = -1;
                                                    targetPosition[0] = goalTiles[level << 1] * 384 + 192;
                                                    targetPosition[1] = goalTiles[(level << 1) + 1] * 384 + 192;
                                                }

                                                if (difficultyTypes[level] == 4) {
                                                    enemyCount = 0;
                                                    if (enemies == null) {
                                                        enemies = new int[45];
                                                    }
                                                    for (int m = 0; m < 15; m++) {
                                                        enemies[m * 3] = 0;
                                                        enemies[m * 3 + 1] = 0;
                                                        enemies[m * 3 + 2] = -1;
                                                    }
                                                    if (targetPosition == null) {
                                                        targetPosition = new int[2];
                                                    }
                                                    targetPosition[0] = CameraController.instance().position[0];
                                                    targetPosition[1] = CameraController.instance().position[1];
                                                    routeAngle = previousAngle = CameraController.instance().getAngle();
                                                    routeProgress = 0;
                                                    targetPosition[routeAngle / 90 % 2] += 1572864;
                                                    initEnemies();
                                                } else if (difficultyTypes[level] == 3) {
                                                    enemyCount = 0;
                                                    if (enemies == null) {
                                                        enemies = new int[45];
                                                    }
                                                    for (int m = 0; m < 15; m++) {
                                                        enemies[m * 3] = 0;
                                                        enemies[m * 3 + 1] = 0;
                                                        enemies[m * 3 + 2] = -1;
                                                    }
                                                    initEnemies();
                                                }

                                                pickupCount = 0;
                                                if (pickupSlots == null) {
                                                    pickupSlots = new int[45];
                                                }
                                                for (int m = 0; m < 15; m++) {
                                                    pickupSlots[m * 3] = 0;
                                                    pickupSlots[m * 3 + 1] = 0;
                                                    pickupSlots[m * 3 + 2] = -1;
                                                }

                                                selectedItem = -1;
                                                updateTraffic();
                                                dialogPhase = 0;
                                                dialogActive = 0;
                                                currentMessage = null;
                                                setState((byte) 2);
                                                stageElapsed = 0L;
                                                placed = true;
                                            }
                                        }

                                        loadStep++;
                                        drawLoadingProgress();
                                        loadStep++;
                                        drawLoadingProgress();
                                        loadStep++;
                                        drawLoadingProgress();
                                        loading = false;
                                        animProgress = 30;
                                    }
                                    break update;

                                case 7:
                                    animProgress--;
                                    if (animProgress == 0) {
                                        changeState((byte) 1, currentTime);
                                        CameraController.instance().setMode(1);
                                    }
                                    break update;

                                default:
                                    break update;
                            }

                            if (cheatsEnabled[2]) {
                                cheatsEnabled[2] = false;
                                completeLevel();
                            }

                            if (dialogActive == 0) {
                                if (previousTime / 640L != currentTime / 640L) {
                                    if (!cheatsEnabled[0] || difficultyTypes[level] == 1) {
                                        timeLeft--;
                                    }
                                    goalTimer--;
                                }

                                if ((difficultyTypes[level] == 0 || difficultyTypes[level] == 3
                                        || difficultyTypes[level] == 4) && timeLeft <= 0) {
                                    carWrecked = false;
                                    startDialog(DialogData.timeOut[level]);
                                    killPlayer();
                                }

                                updateTraffic();
                                CameraController.instance().update();

                                // sample the ground ahead of the car
                                int heading = (CameraController.instance().getDirection()
                                        / CameraController.angleStep + 1) % 24 >> 1;
                                int[] sides = {0, 2, 1};
                                if (CameraController.instance().getTurnDirection() < 0) {
                                    sides[0] = 3;
                                    sides[1] = 5;
                                    sides[2] = 4;
                                }
                                int[] terrain = new int[3];
                                int carX = CameraController.instance().position[0] >> 16;
                                int carY = CameraController.instance().position[1] >> 16;
                                int worst = 0;
                                int worstSide = 0;
                                for (int n = 0; n < terrain.length; n++) {
                                    int offset = (heading << 4) + (sides[n] << 1);
                                    int sampleX = carX + Mid.frameOffsets[offset];
                                    int sampleY = carY + Mid.frameOffsets[offset + 1];
                                    if (sampleX >= 0 && sampleY >= 0 && sampleX <= mapPixelWidth[currentTrackId]
                                            && sampleY <= mapPixelHeight[currentTrackId]) {
                                        if (collisionMap != null) {
                                            terrain[n] = terrainAt(sampleX, sampleY, 2);
                                        }
                                    } else {
                                        terrain[n] = 5;
                                    }
                                    if (terrain[n] == 6) {
                                        terrain[n] = 5;
                                    }
                                    if (terrain[n] > worst) {
                                        worst = terrain[n];
                                        worstSide = sides[n];
                                    }
                                }

                                int surface;
                                if (terrain[1] == 5) {
                                    surface = 5;
                                    CameraController.instance().nudge(1, sides[1]);
                                } else if (worst == 5) {
                                    surface = 5;
                                    CameraController.instance().nudge(1, worstSide);
                                } else {
                                    surface = terrain[1];
                                }
                                int obstacle;
                                if ((obstacle = obstacleTerrain(heading)) > surface) {
                                    surface = obstacle;
                                }

                                int topSpeed = 75;
                                if (CameraController.instance().hasFlag(0)) {
                                    topSpeed = 100;
                                }
                                if (CameraController.instance().hasFlag(1)) {
                                    topSpeed = 50;
                                }
                                int divisor = 1;
                                if (CameraController.instance().hasFlag(3)) {
                                    divisor = 2;
                                }

                                switch (surface) {
                                    case 0:
                                        CameraController.instance().setPhysics(0, 16);
                                        CameraController.instance().setPhysics(1, 1 / divisor);
                                        CameraController.instance().setPhysics(2, 1 / divisor);
                                        CameraController.instance().setPhysics(3, 1);
                                        CameraController.instance().setPhysics(4, topSpeed * 32 / 100);
                                        break;
                                    case 1:
                                        CameraController.instance().setPhysics(1, 2 / divisor);
                                        CameraController.instance().setPhysics(2, 3 / divisor);
                                        CameraController.instance().setPhysics(3, 1);
                                        break;
                                    case 2:
                                        CameraController.instance().setPhysics(1, 3 / divisor);
                                        CameraController.instance().setPhysics(2, 3 / divisor);
                                        CameraController.instance().setPhysics(3, 1);
                                        break;
                                    case 3:
                                        CameraController.instance().setPhysics(1, 2 / divisor);
                                        CameraController.instance().setPhysics(2, 2 / divisor);
                                        CameraController.instance().setPhysics(3, 1);
                                        break;
                                    case 4:
                                        CameraController.instance().setPhysics(0, 16);
                                        CameraController.instance().setPhysics(1, 1 / divisor);
                                        CameraController.instance().setPhysics(2, 1 / divisor);
                                        CameraController.instance().setPhysics(3, 1);
                                        break;
                                    case 5:
                                    case 6:
                                        CameraController.instance().stop();
                                        if (!cheatsEnabled[1] && collisionFlag == 0) {
                                            if (CameraController.instance().isDriving()) {
                                                CameraController.instance().adjustSpeed(-100);
                                                CameraController.instance().commitSpeed();
                                            }
                                        }
                                        break;
                                    case 7:
                                        CameraController.instance().setPhysics(0, 4);
                                        CameraController.instance().setPhysics(2, 2 / divisor);
                                        CameraController.instance().setPhysics(3, 1);
                                        CameraController.instance().setPhysics(4, topSpeed * 4 / 100);
                                        break;
                                    default:
                                        break;
                                }

                                // stuck off the road for too long: jump back to a recorded position
                                if (surface >= 4 && surface <= 6) {
                                    if (++CameraController.stuckTicks >= 10) {
                                        CameraController.position[0] = CameraController.history[CameraController.historyStart];
                                        CameraController.position[1] = CameraController.history[CameraController.historyStart + 1];
                                        CameraController.stuckTicks = 0;
                                        CameraController.historyStart = 0;
                                    }
                                } else {
                                    if (CameraController.stuckTicks > 0) {
                                        CameraController.stuckTicks = 0;
                                    }
                                    CameraController.history[CameraController.historyIndex] =
                                            CameraController.instance().position[0];
                                    CameraController.history[CameraController.historyIndex + 1] =
                                            CameraController.instance().position[1];
                                    if (CameraController.historyIndex < 18) {
                                        CameraController.historyIndex += 2;
                                        if (CameraController.historyStart == 18) {
                                            CameraController.historyStart = 0;
                                        }
                                    } else {
                                        CameraController.historyIndex = 0;
                                        CameraController.historyStart = 2;
                                    }
                                }

                                if (CameraController.instance().getHealth() <= 0) {
                                    carWrecked = true;
                                    startDialog(DialogData.wrecked[level]);
                                    killPlayer();
                                }

                                if (difficultyTypes[level] != 2 && difficultyTypes[level] != 3
                                        && difficultyTypes[level] != 4) {
                                    if (collisionFlag == 1) {
                                        lastCar = carIndex;
                                        collisionFlag = 0;
                                        score += 100 * carPositions[carIndex * 3 + 2] * scoreMultiplier;
                                        boolean belowTarget =
                                                CameraController.instance().getCollected() < maxCarsPerStage[level];
                                        CameraController.instance().collect(carPositions[carIndex * 3 + 2]);
                                        carPositions[carIndex * 3 + 2] = -2;
                                        carIndex = -2;
                                        itemCount = Math.max(0, itemCount - 1);
                                        if (CameraController.instance().getCollected() >= maxCarsPerStage[level]
                                                && belowTarget && difficultyTypes[level] == 0) {
                                            completeLevel();
                                        }
                                    } else if (carIndex != -2) {
                                        carIndex = -1;
                                        int nearX = CameraController.instance().position[0] >> 16;
                                        int nearY = CameraController.instance().position[1] >> 16;
                                        if (gameMode == 1 && CameraController.instance().getMode() != 5) {
                                            if (CameraController.instance().getCollected() < 20 && carPositions != null) {
                                                for (int n = 0; n < 50 && carIndex == -1; n++) {
                                                    if (carPositions[n * 3 + 2] != -1 && carPositions[n * 3 + 2] != -2) {
                                                        int dx = nearX - (carPositions[n * 3] >> 16);
                                                        int dy = nearY - (carPositions[n * 3 + 1] >> 16);
                                                        if (abs(dx) <= 36 && dy <= 24 && dy >= -36) {
                                                            carIndex = n;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (carIndex != -1 && carIndex != -2 && carIndex != lastCar) {
                                            collisionFlag = 1;
                                        }
                                    }
                                }

                                int pickup = -1;
                                int pickupX = CameraController.instance().position[0] >> 16;
                                int pickupY = CameraController.instance().position[1] >> 16;
                                if (gameMode == 1 && CameraController.instance().getMode() != 5) {
                                    for (int n = 0; n < 15 && pickup == -1; n++) {
                                        if (pickupSlots[n * 3 + 2] != -1 && pickupSlots[n * 3 + 2] != -2) {
                                            int dx = pickupX - (pickupSlots[n * 3] >> 16);
                                            int dy = pickupY - (pickupSlots[n * 3 + 1] >> 16);
                                            if (abs(dx) <= 18 && dy <= 12 && dy >= -36) {
                                                pickup = n;
                                            }
                                        }
                                    }
                                }
                                if (pickup != -1) {
                                    CameraController car = CameraController.instance();
                                    int kind = pickupSlots[pickup * 3 + 2];
                                    int offsetX = CameraController.instance().position[0] - viewPosition[0] >> 16;
                                    car.pickup(kind, offsetX,
                                            CameraController.instance().position[1] - viewPosition[1] >> 16);
                                    lastPickup = pickupSlots[pickup * 3 + 2];
                                    pickupSlots[pickup * 3 + 2] = -2;
                                    pickupCount = Math.max(0, pickupCount - 1);
                                }

                                updateCamera(false);
                                updateScroll();
                            }
                        }
                        break;

                    case 5: {
                        if (currentTime - splashStart > 4000L) {
                            setState((byte) 1);
                            cinematicImage = null;
                            System.gc();
                            graphicsCache = null;
                            Splash.release();
                            loadMenu();
                            changeScreen((byte) 0, (byte) 17);
                        }
                        break;
                    }

                    case 6: {
                        idleSince = 0L;
                        boolean finished;
                        if (stageElapsed >= nextCinematicTime || advanceRequested) {
                            advanceRequested = false;
                            nextCinematicTime = stageElapsed + 9000L;
                            if (cinematicImages != null) {
                                cinematicOffset = 208 - cinematicImages[0].getWidth() >> 1;
                            } else {
                                cinematicOffset = 0;
                            }
                            cinematicFrame++;
                            finished = cinematicFrame >= 3;
                        } else {
                            finished = false;
                        }

                        if (finished) {
                            switch (introPhase) {
                                case 0:
                                    releaseCinematic();
                                    startLevel();
                                    break;
                                case 1:
                                    releaseCinematic();
                                    setState((byte) 1);
                                    loadMenu();
                                    changeScreen((byte) 0, (byte) 17);
                                    if (insertScore()) {
                                        changeScreen((byte) 100, (byte) 4);
                                    }
                                    level = 0;
                                    savedScore = 0;
                                    storeProgress();
                                    break;
                                case 2:
                                    releaseCinematic();
                                    startLevel();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }

                accumulatedTicks -= 80;
            }

            if (needsRepaint) {
                repaint();
                serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        keyMap.reset();
    }
}
