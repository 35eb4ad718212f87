package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas {

    public static int level;
    private static int bonus;
    private static int[] levelDistance;

    private static Image backgroundImage3 = null;
    private static Graphics graphicsCache = null;
    private static Image carSprites2 = null;
    public static Sprite cabrio = null;
    private static Sprite obstacles = null;
    private static Sprite arrowSprites = null;
    public static Sprite crashSprite = null;
    private static Sprite[] carSprites = null;
    private static Sprite enemySprite = null;
    private static Sprite enemyCarSprites = null;
    private static Sprite bossSprites = null;
    private static Image explosionImage = null;
    private static Image lifeImage = null;

    private static byte loseSound;
    private static byte missSound;

    private static Sprite gameOverModel = null;

    private int score = 0;
    private int cash = 0;
    private int animProgress = 0;

    private boolean initialized = false;
    private boolean gameOverLoaded = false;

    public static long currentTime;

    private static String[] vehicleFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private int activeLane;

    private static int trackIndex = 0;
    private static int[] mapPixelWidth = {mapCols[0] * 384};

    private static int COLOR_BLACK = 0xFF000000;
    private static int COLOR_BACKGROUND = 0xFF95ED03;
    private static int CENTER_OFFSET_X = 43;

    private static BitmapFont smallFont;

    private int pauseCounter = 0;

    private static int fadeStep = 0;
    private static int loadDelay;

    private static int frameCounter;
    private static boolean loading;

    /**
     * Runs on every level start, but only the first call loads resources. Later calls just restart
     * the level.
     */
    private void loadAssets() {
        // References are dropped before each Memory.collect call so those objects are unreachable
        // when it runs.
        unloadMenu();
        gameOverModel = null;
        gameOverLoaded = false;
        Memory.collect();

        backgroundImage3 = null;
        Memory.collect();

        // Resources are loaded only once; later calls just restart the level
        if (!initialized) {
            loading = true;
            loadDelay = 18;
            frameCounter = 0;
            flushFrame();

            if (loseSound == -1) {
                loseSound = GameSession.getInstance().loadSound("lose.mid");
                ResourceLoader.getInstance();
            }
            flushFrame();

            if (missSound == -1) {
                missSound = GameSession.getInstance().loadSound("missCom.mid");
                ResourceLoader.getInstance();
            }
            flushFrame();

            // level must be a valid index into levelDistance. This runs only on the first call, so
            // later levels do not call loadLevel here.
            loadLevel(levelDistance[level]);
            flushFrame();

            // 228x180 off-screen image. graphicsCache draws into it.
            carSprites2 = Image.createImage(228, 180);
            graphicsCache = carSprites2.getGraphics();
            flushFrame();

            obstacles = new Sprite(ResourceLoader.getInstance().loadBytes("obstacles.ajo"), 0);
            flushFrame();

            cabrio = new Sprite(ResourceLoader.getInstance().loadBytes("cabrio.ajo"), 0);
            flushFrame();

            enemyCarSprites = new Sprite(ResourceLoader.getInstance().loadBytes("car_rival.ajo"), 0);
            flushFrame();

            bossSprites = new Sprite(ResourceLoader.getInstance().loadBytes("jeep_rival.ajo"), 0);
            flushFrame();

            enemySprite = new Sprite(ResourceLoader.getInstance().loadBytes("gear.ajo"), 0);
            flushFrame();

            arrowSprites = new Sprite(ResourceLoader.getInstance().loadBytes("countdown.ajo"), 0);
            flushFrame();

            crashSprite = new Sprite(ResourceLoader.getInstance().loadBytes("crash.ajo"), 0);
            flushFrame();

            ResourceLoader.getInstance();
            explosionImage = ResourceLoader.loadImage("hud.png");

            ResourceLoader.getInstance();
            lifeImage = ResourceLoader.loadImage("life_image.png");
            flushFrame();

            byte[] fontData = ResourceLoader.getInstance().loadBytes("hud_numbers.ajofont");
            smallFont = BitmapFont.fromBytes(fontData);
            smallFont.letterSpacing = 1;
            flushFrame();

            // carSprites[i] is built from vehicleFiles[i], so both arrays share the same index
            // order.
            carSprites = new Sprite[vehicleFiles.length];
            for (int i = 0; i < carSprites.length; i++) {
                byte[] data = ResourceLoader.getInstance().loadBytes(vehicleFiles[i]);
                carSprites[i] = new Sprite(data, 0);
                flushFrame();
            }

            flushFrame();
            // If any load above throws, initialized stays false and the next call repeats the
            // whole block.
            initialized = true;
            loading = false;
        }

        // bonus is cleared only on the first level, so it carries over between later levels.
        if (level == 0) {
            bonus = 0;
        }

        startLevel();
    }

    private void resumeGame() {
        // Score so far becomes the bonus carried into the resumed run.
        bonus = score;
        // setTrack also clears pauseCounter.
        setTrack(LevelData.tracks[level]);
        animProgress = 50;
        changeState((byte) 3, currentTime);
    }

    private void pauseGame() {
        // changeState gets currentTime before it is zeroed, so this must stay first.
        changeState((byte) 2, currentTime);
        currentTime = 0;
        // cash and animProgress both end at 50.
        cash = 50;
        animProgress = cash;
    }

    private void setTrack(int lane) {
        activeLane = lane;
        pauseCounter = 0;
    }

}
