package racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import racer.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas
{

   public Player overlay = null;

   private static String[] cars = {
      "car_traffic.ajo",
      "police.ajo",
      "jeep.ajo",
      };

   /* The current track index.  NOTE: This is purely an index.  Since tile sets
      are re-used on certain tracks, the tile file name sometimes differs from the index. */
   private static int trackIndex = 0;

   /* An array of common data for each track. */
   private static int[] mapCols = {4};
   private static int[] mapRows = {4};
   /**
    * 4 columns * 24 * 16 = 1536 pixels; the height below works out the same.
    */
   private static int[] mapPixelWidth  = {mapCols[0] * 24 * 16};
   private static int[] mapPixelHeight = {mapRows[0] * 24 * 16};
   /**
    * Shifted left 16 bits into 16.16 fixed point: (1536 - 216) << 16 holds the whole value 1320.
    */
   private static int[] startX = {(mapPixelWidth[0] - 216) << 16};
   /**
    * (1536 - 168) << 16 holds the whole value 1368 in 16.16 fixed point.
    */
   private static int[] cameraY = {(mapPixelHeight[0] - 168) << 16};
   /**
    * Each per-track array is indexed by trackIndex and holds one entry, for track 0; 445 sizes
    * cellFlags in loadLevel.
    */
   private static int[] tileCounts = {445};

   private static int arcHeight = 0;
   private static int arcWidth = 0;
   private static int arcX = 0;
   private static int arcY = 0;
   private static int arcMaxSize = 45;
   private static int arcGrowStep = 5;

   private static byte gameState = 0;
   private static byte levelIndex = 0;
   private static boolean finished = false;

   public static byte gameMode = 0;
   private static byte lastMode = 0;
   private int[] pulseRadii = new int[2];
   private int[] fadeRadii = new int[2];

   private static int highlightColor = 0xFF00FF00;
   private static int[][] frameBuffers = new int[2][];
   private static int[] backBuffer;
   private static Image backgroundImage;
   private static int imageX;
   private static int imageY;
   private static int bufferHeight;
   private static Image backgroundImage2;
   private static long animationStart;
   private static int phase = 0;

   private static int colorBlack = 0xFF000000;
   private static int backgroundColor = 0xFF95ED03;
   /**
    * 86 >> 1 = 43; the Y offset below is 46 >> 1 = 23.
    */
   private static int centerOffsetX = 86 >> 1;
   private static int centerOffsetY = 46 >> 1;
   private static int bufferSize = 85;

   private static String[] strings;

   private static Image cinematicImage;
   private static final String[] cinematicFileNames = { "cin1_1.png", "cin1_2.png", "cin1_3.png" };
   private static final String[] stage1ImageNames = { "cin2_3.png", "cin3_1.png", "cin3_2.png", "cin2_3_mask.png" };
   private static final String[] stage2ImageNames = { "cin2_1.png", "cin2_2.png", "cin2_3.png", "cin2_3_mask.png" };
   private static Sprite pattern = null;
   private static Image[] cinematicFrames = null;
   private int updateAi;
   private boolean advanceRequested;
   private long nextCinematicTime;
   private int menuPhase;

   public static KeypadMap keyMap=  new KeypadMap( "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#" );

   private static BitmapFont smallFont;
   public static BitmapFont display;
   private static BitmapFont fontBigRed;
   private static BitmapFont labelFont;
   private static BitmapFont fontSmallYellow;
   private static Image backgroundImageMenu;
   private static Image logoImage;
   private static Image blankImage;
   private static Image backgroundImage3;
   private static Image carSprites2 = null;
   private static Graphics graphicsCache = null;
   private static int fadeStep = 0;
   private static int colOffset = 0;
   private static boolean musicPlaying = false;
   private static Image carSheet = null;
   /**
    * A permutation of 0..7.
    */
   private static byte[] tileOrder = {0, 2, 1, 3, 5, 7, 4, 6};
   private static Sprite obstacles = null;
   public static Sprite cabrio = null;
   private static Sprite arrowSprites = null;
   public static Sprite crashSprite = null;
   private static Sprite enemyCarSprites = null;
   private static Sprite bossSprites = null;
   private static Image explosionImage = null;
   private static Image lifeImage = null;
   private static Sprite iconSet = null;
   private static Sprite extraSprite = null;
   private static Sprite[] carSprites = null;
   private static String[] characterNames = {"CHUCK", "LEM", "NEERA", "SKIFF", "ECKLE", "GRAWL"};
   /**
    * 26 entries, each an index 0..5 into characterNames.
    */
   private static int[] characterIndex = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
   private static int characterSlot;
   private static String currentMessage = null;
   public static byte lastKeyCode = 0;
   private static byte scrollDirection;
   private static byte lapState;
   private static int speechTimer;
   private static Sprite enemySprite = null;
   private static Sprite gameOverModel = null;
   private static byte menuMusicId = -1;
   private static byte loseSound = -1;
   private static byte missSound = -1;

   public static int[] cameraPos = new int[2];
   private static int[] cameraTarget = new int[2];
   private static int[] lastCameraPos = new int[2];
   private static short[] tileIndices = null;
   private static short[][] mapLayer1 = null;
   private static short[][] collisionMap = null;
   private static byte[] cellFlags = null;
   private static byte[][] tileObjects = null;

   private static int frameCounter = 0;
   private static int loadStage = 0;
   private static boolean loading = false;
   private static byte menuSelection = 0;

   /* Item lists for the menu screens. */
   public static short[][] screenItems =
   {
      { 11, 12, 26, 14, 15, 16 },
      { 19, 18 },
      { 21, 22 },
      Mid.extraMenuItems,
      { 24, 25 },
      { 24, 25 },
      { 30, 31, 32 },
      { 28, 29, 26 },
      { 46, 47, 48, 49 }
   };

   private short[] currentItems;
   private byte[] laneBuffer = new byte[100];
   private int selectedItem = -1;
   private int[] laneStates = new int[4];

   private static long lastIdleTime = 0;
   private static int currentSlot = 0;
   private static int checkpointIndex;
   private static int[] checkpoints;

   public static final int[] difficultyTypes =
   { 3, 2, 0, 2, 3, 0, 3, 0 };

   private int[] laneIndexMap = { 0, 1, -1, 2, 3, -1, 4, -1 };
   private static int[] checkpointCounts = {3, 7, 5, 5, 4};
   private static int[] checkpointTimes = {3, 7, 5, 5, 4};
   private static int[] scoreValues = new int[]{1500, 3000, 5000, 9000, 15000};
   private static int[] countdownFrames = new int[] { 200, 0, 240, 0, 200, 120, 150, 100 };
   private static int[] maxCarsPerStage = new int[] { 0, 0, 6, 0, 0, 6, 0, 6 };
   /**
    * 4 entries of 4 ints each, filled by loadLevel.
    */
   private static int[] hotspots = new int[16];
   /**
    * 8 slots of 3 ints each: x, y and a 3-bit value, filled by loadLevel.
    */
   private static int[] carConfig = new int[24];
   public static int level = -1;
   private static int bonus = -1;
   private int listIndex = 0;
   private int score = 0;
   private int cash = 0;
   private int animProgress = 0;
   private int moveStartLane = 0;
   private static int offerCounter = 0;
   private static int lastHit = -1;
   private static int hitCount = 0;
   private static int lastStreak = -1;
   private static int touchState = 0;
   private static int itemCount = 0;
   private static int pendingCar = -1;
   private static int lastCar = -1;
   private static int[] carPositions = null;
   private static int activeCar = -1;
   private static int[] levelDistance = {0, 0, 0, 0, 0, 0, 0, 0};
   private static int pendingShot = -1;
   private static int shotOffset = 0;
   private static int collected = 0;
   private static int[] enemyData = null;
   private static int carEvadeCount = 0;
   private static int[] enemies = null;
   private static int[] cameraPosition = null;
   private static int speedBoost = 0;
   private static int lastCarIndex = 0;
   private static int cameraRoad = 0;
   private static int cameraRoadPrev = 0;
   private static int cameraTilt = 0;
   private static int gearState = 0;
   private static boolean boostActive = false;
   private static int blinkTimer = 30;
   private static int[] laneWidths = {179, 179, 179, 179, 179, 179, 1280, 0};
   private static int[] speedSteps = {0, 5, 0, 0, 3, 0, 0, 2, 0};
   private static int[] startPositions = {0, 0, 0, 3, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 3, 0, 0, 0};
   private static int collisionFlag;
   private static int lapCount;
   private boolean fontsLoaded = false;
   private boolean menuAssetsLoaded = false;
   private boolean initialized = false;
   private static int extraCount = 0;
   private boolean gameOverLoaded = false;
   private boolean paintingDone = false;

   private int arrowMargin = 8;
   private int arrowRadius = 2;
   /**
    * 8 - (2 << 1) = 4.
    */
   private int arrowDepth = arrowMargin - (arrowRadius << 1);
   private int arrowSize = 12;

   private int listMode;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   private int[] itemHeights;
   private int contentHeight;
   private int itemGap;
   private short[] itemGroups;
   private int menuTab;
   private int pendingKey = -1;
   private long lastTime;
   private boolean scrollEnabled;
   private boolean highlightEnabled;
   private int cursor;
   private int firstVisible;
   private int lastVisible;
   private int scrollOffset = -1;
   private static long stageElapsed = 0;
   public static long currentTime = 0;
   private static long lastTickMillis = 0;
   private int activeLane;
   private int pauseCounter = 0;
   private boolean paused = false;
   private boolean exitRequested2 = false;
   private int lives = 0;
   private int livesLost = 0;
   private int bonusTimer = 0;
   private static int pathIndex = 0;
   private static int maxGear = 2;
   private static int minGear = 1;
   private int stepA = 0;
   private int arrowOffset = 0;
   private int scrollRow = 0;
   private int cinematicOffsetX = 0;
   private static int cinematicOffsetY = 0;
   private boolean comboPending = false;
   private static int cameraOffsetY = 0;
   private static int hitType = 0;
   private static int cameraScale = 0;
   private static int cameraOffsetX = 0;
   private static int currentRouteIndex = 0;
   private static boolean finishReached = false;
   private int inputStep = 0;
   private int hiddenLane = -1;
   private boolean[] laneBlocked = { false, false, false, false };
   private char[][] keyCombos =
   {
      { '1', '3', '1', '3', '1' },
      { '2', '2', '2', '2', '2' },
      { '7', '7', '9', '9' },
      { '3', '1', '7', '9' }
   };
   public static boolean exitRequested = false;
   public static boolean needsRepaint = false;

   private static long lastInputTime = 0;
   private static long totalTime = 0;
   public static long frameStartTime;
   public static int accumulatedTicks;

   public static int maxLevel = 10;

   //--------------------------------------------------------------------------------
   // quarter sine table: 1024 * sin(angle) for angles 0..90 degrees
   private static long[] sineTable = {
      0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L, 247L, 265L, 282L,
      299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L, 542L, 557L,
      572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L, 784L,
      795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L,
      949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L,
      1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L};

   //--------------------------------------------------------------------------------
   static
   {
      int[] palette =
         {0xFF000000, 0xFF52AE52, 0xFF4477C4, 0xFF4477C4, 0xFFDFBD9B, 0xFFCC5555, 0xFFCC5555, 0xFF00BFFF};
      int[] basicColors =
         {0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF};
   }

   //--------------------------------------------------------------------------------------
   public RaceCanvas()
   {
      // Full-screen mode is requested before any painting, so the canvas size seen later excludes
      // title and softkey bars.
      super.setFullScreenMode(true);
      phase = 0;
      gameMode = 0;
      lastMode = 0;
      gameState = 0;
      levelIndex = 0;
      level = 0;
      bonus = 0;
   }

   /**
    * Flushes the canvas during loading. If currently loading, forces
    * a repaint and service request cycle while incrementing the
    * loading frame counter.
    */
   private void flushFrame()
   {
      // Outside loading this does nothing, so the many calls in the loaders cost nothing once
      // loading is cleared.
      if (loading)
      {
         repaint();
         // serviceRepaints blocks until paint has run, so the progress frame is drawn even though
         // this thread is busy loading.
         serviceRepaints();
         frameCounter++;
      }
   }

   /**
    * 
    * Load font images.
    */
   private void loadFonts()
   {
      if (!fontsLoaded)
      {
         loading = true;
         // loadFonts adds to loadStage instead of setting it, so callers that set loadStage first
         // get the sum, for example 1 + 11 = 12 from showCover at startup.
         if (gameState == 0)
         {
            loadStage += 11;
         }
         else
         {
            loadStage += 7;
         }
         frameCounter = 0;
         // The ten flushFrame calls in this block each add one to frameCounter while loading is
         // set.
         flushFrame();

         final String[] fileNames =
         {
            "bigfont_white.ajofont", "bigfont_red.ajofont", "smallfont_white.ajofont", "smallfont_yellow.ajofont",};

         // small fonts
         labelFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(fileNames[2]));
         flushFrame();

         fontSmallYellow = BitmapFont.create(ResourceLoader.getInstance().loadBytes(fileNames[3]));
         flushFrame();

         flushFrame();

         // big fonts
         display = BitmapFont.create(ResourceLoader.getInstance().loadBytes(fileNames[0]));
         flushFrame();

         fontBigRed = BitmapFont.create(ResourceLoader.getInstance().loadBytes(fileNames[1]));
         flushFrame();

         // The big fonts are tinted after creation, so both start out white.
         display.color = 0xFFFFFFFF;
         fontBigRed.color = 0xFFFFFFFF;

         flushFrame();

         int width = 26;
         int height = 15;
         int color = 0xFF000000;

         int[] pixels = new int[width * height];
         for (int p = 0; p < pixels.length; p++)
         {
            pixels[p] = 0xFF000000;
            pixels[p] = color;
         }
         // With processAlpha true, the 0xFF alpha in each pixel keeps the 26 x 15 image fully
         // opaque.
         blankImage = Image.createRGBImage(pixels, width, height, true);
         flushFrame();

         iconSet = new Sprite(ResourceLoader.getInstance().loadBytes("power_up_nok.ajo"), 0);
         flushFrame();

         flushFrame();

         loading = false;
         // The flag makes later calls no-ops until releaseFonts clears it.
         fontsLoaded = true;
      }
   }

   /**
    * 
    * Release fonts.
    */
   public final void releaseFonts()
   {
      display = null;
      fontBigRed = null;
      labelFont = null;
      fontSmallYellow = null;
      blankImage = null;
      iconSet = null;
      // Clearing the flag makes the next loadFonts call reload every font.
      fontsLoaded = false;
      System.gc();
   }

   /**
    * Show cover image.
    */
   private void showCover()
   {
      loading = true;
      loadStage = 1;
      frameCounter = 0;

      if (!fontsLoaded)
      {
         loadFonts();
      }
      flushFrame();

      cinematicImage = ResourceLoader.loadImage("cover.png");

      // Setting the counter equal to loadStage makes the last frame show loading as complete.
      frameCounter = loadStage;
      flushFrame();
      loading = false;
   }

   /**
    * Load data for corresponding intro number.
    * 
    * @param n
    *           Intro number [0, 2].
    * 
    * @see #clearStage
    */
   private void loadStage(int n)
   {
      // Clearing buffered keys keeps presses made before loading from acting on the new screen.
      keyMap.reset();
      
      menuPhase = n;
      final int num = menuPhase;

      loading = true;
      loadStage = 1;
      frameCounter = 0;
      updateAi = 0;

      flushFrame();
      // Any other n loads nothing and leaves cinematicFrames and pattern as they were.
      switch (num)
      {
         case 0:
            cinematicFrames = new Image[cinematicFileNames.length];
            for (int i = 0; i < cinematicFrames.length; i++)
            {
               cinematicFrames[i] = ResourceLoader.loadImage(cinematicFileNames[i]);
            }
            break;

         case 1:
            cinematicFrames = new Image[stage1ImageNames.length];
            for (int i = 0; i < cinematicFrames.length; i++)
            {
               cinematicFrames[i] = ResourceLoader.loadImage(stage1ImageNames[i]);
            }
            pattern = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
            break;

         case 2:
            cinematicFrames = new Image[stage2ImageNames.length];
            for (int i = 0; i < cinematicFrames.length; i++)
            {
               cinematicFrames[i] = ResourceLoader.loadImage(stage2ImageNames[i]);
            }
            pattern = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
            break;
      }

      // The counter is forced to loadStage, here 1, so the final frame shows loading as complete.
      frameCounter = loadStage;
      flushFrame();
      loading = false;
      setGameState((byte) 6);
      // The first automatic cinematic step falls 9000 units of stageElapsed after loading.
      nextCinematicTime = stageElapsed + 9000;
      advanceRequested = false;
   }

   /**
    * Unload intro.
    * 
    * @see #loadStage
    */
   private static void clearStage()
   {
      if (cinematicFrames != null)
      {
         // Nulling each element first makes the images unreachable even if another reference to
         // the array remains.
         for (int i = 0; i < cinematicFrames.length; i++)
         {
            cinematicFrames[i] = null;
         }
      }
      pattern = null;
      cinematicFrames = null;
      System.gc();
   }

   /**
    * 
    * Load main menu.
    */
   private void loadMenu()
   {
      if (!menuAssetsLoaded)
      {
         // When fonts are already loaded the step count starts at 5; otherwise loadFonts sets up
         // the count.
         if (fontsLoaded)
         {
            loadStage = 5;
            frameCounter = 0;
         }
         else
         {
            loadFonts();
         }

         loading = true;
         flushFrame();

         final String[] fileNames =
         {
            "background1.png", "menu.mid"
         };

         flushFrame();

         backgroundImageMenu = ResourceLoader.loadImage(fileNames[0]);

         logoImage = ResourceLoader.loadImage("plate.png");
         flushFrame();

         menuMusicId = SoundManager.getInstance().load(fileNames[1]);
         flushFrame();
         frameCounter = loadStage;
         flushFrame();
         menuAssetsLoaded = true;
         loading = false;
      }
   }

   /**
    * 
    * Unload main menu.
    */
   public final void unloadMenu()
   {
      backgroundImageMenu = null;
      logoImage = null;
      Cleanup.run();
      menuAssetsLoaded = false;
      loadStage = 0;
   }

   /**
    * Load game level data.
    * 
    * @param track
    *           Level number.
    * 
    * @see #unloadLevel
    */
   private void loadLevel(int track)
   {
      trackIndex = track;
      byte[] record = new byte[7];

      try
      {
         int mapId = track;
         // Tracks 2 and 3 reuse tile set 0, while mapId keeps the unmapped number so the map files
         // still follow the real track.
         if (track == 2 || track == 3)
         {
            track = 0;
         }
         if ((track = trackIndex) == 2 || track == 3)
         {
            track = 0;
         }

         carSheet = ResourceLoader.loadImage("tiles_" + Integer.toString(track) + ".png");

         ByteArrayInputStream tileStream = new ByteArrayInputStream(
            ResourceLoader.getInstance().loadBytes("tiles_" + Integer.toString(track) + ".bin"));
         // If the .bin file holds fewer bytes than the tile count, the remaining flags stay 0.
         cellFlags = new byte[tileCounts[trackIndex]];
         tileStream.read(cellFlags);
         tileStream.close();
         Cleanup.run();

         int mapNo = mapId;
         ByteArrayInputStream mapStream = new ByteArrayInputStream(
            ResourceLoader.getInstance().loadBytes("map" + Integer.toString(mapNo) + "_0.mdf"));
         DataInputStream mapIn = new DataInputStream(mapStream);

         // The first short gives the row count; each row then holds 16 shorts.
         collisionMap = new short[mapIn.readShort()][16];
         for (int row = 0; row < collisionMap.length; row++)
         {
            for (int col = 0; col < collisionMap[row].length; col++)
            {
               collisionMap[row][col] = mapIn.readShort();
            }
         }
         mapIn.close();
         mapStream.close();
         Cleanup.run();

         ByteArrayInputStream layer1Stream = new ByteArrayInputStream(
            ResourceLoader.getInstance().loadBytes("map" + Integer.toString(mapNo) + "_1.mdf"));
         DataInputStream layer1In = new DataInputStream(layer1Stream);

         // Each row holds 64 shorts, then a count byte and that many 7-byte object records.
         mapLayer1 = new short[layer1In.readShort()][64];
         tileObjects = new byte[mapLayer1.length][];
         for (int row = 0; row < mapLayer1.length; row++)
         {
            for (int col = 0; col < mapLayer1[row].length; col++)
            {
               mapLayer1[row][col] = layer1In.readShort();
            }
            byte count = layer1In.readByte();
            tileObjects[row] = new byte[count * 7];
            // A count of 0 leaves an empty array and reads nothing.
            if (count > 0)
            {
               layer1In.read(tileObjects[row]);
            }
         }
         layer1In.close();
         layer1Stream.close();
         Cleanup.run();

         ByteArrayInputStream layer2Stream = new ByteArrayInputStream(
            ResourceLoader.getInstance().loadBytes("map" + Integer.toString(mapNo) + "_2.mdf"));
         DataInputStream layer2In = new DataInputStream(layer2Stream);
         // The leading short is skipped because the tile count comes from mapCols * mapRows, 4 * 4
         // = 16 for track 0.
         layer2In.skip(2);

         tileIndices = new short[mapCols[trackIndex] * mapRows[trackIndex]];
         for (int i = 0; i < tileIndices.length; i++)
         {
            tileIndices[i] = layer2In.readShort();
         }

         byte entryCount = layer2In.readByte();
         // Only the hotspot count restarts per level; carConfig slots not named by this map keep
         // their values from the previous load.
         extraCount = 0;
         for (int i = 0; i < entryCount; i++)
         {
            layer2In.read(record);
            // A low nibble of 0 in byte 4 marks a car entry stored in slot (high nibble); any
            // other value appends a 4-int hotspot entry.
            if ((record[4] & 0xF) == 0)
            {
               // The & 0xF after the shift drops the sign bits that >> copies in from a negative
               // byte.
               int slot = record[4] >> 4 & 0xF;
               // Byte 0 is kept signed and byte 1 is made unsigned by (b + 256) % 256, giving a
               // signed big-endian 16-bit value; bytes 0x01, 0xF4 give 256 + 244 = 500.
               carConfig[slot * 3] = (record[0] << 8) + (record[1] + 256) % 256;
               carConfig[slot * 3 + 1] = (record[2] << 8) + (record[3] + 256) % 256;
               carConfig[slot * 3 + 2] = record[5] >> 5 & 0x7;
            }
            else
            {
               // Dividing then multiplying by 48 rounds the coordinate down to a multiple of 48,
               // so 500 becomes 480; negative values round toward zero.
               hotspots[extraCount << 2] = ((record[0] << 8) + (record[1] + 256) % 256) / 48 * 48;
               hotspots[(extraCount << 2) + 1] = ((record[2] << 8) + (record[3] + 256) % 256) / 48 * 48;
               hotspots[(extraCount << 2) + 2] = record[5] << 8 | record[6];
               hotspots[(extraCount << 2) + 3] = record[5] >> 4 & 0xF;
               extraCount++;
            }
         }

         layer2In.close();
         layer2Stream.close();
         Cleanup.run();
      }
      catch (Exception ex)
      {
         // On failure, fields assigned before the exception keep their new values, so the level is
         // left partly loaded.
         ex.printStackTrace();
      }
   }

   /**
    * Unload game level and gameplay data.
    * 
    * @see #loadLevel
    */
   public final void unloadLevel()
   {
      clearMapData();
      carSprites2 = null;
      graphicsCache = null;
      carSheet = null;
      cabrio = null;
      enemySprite = null;
      arrowSprites = null;
      crashSprite = null;
      enemyCarSprites = null;
      bossSprites = null;
      explosionImage = null;
      lifeImage = null;
      smallFont = null;
      // Same pattern as clearStage: slots are cleared before the array reference is dropped.
      if (carSprites != null)
      {
         for (int i = 0; i < carSprites.length; i++)
         {
            carSprites[i] = null;
         }
      }
      carSprites = null;
      enemies = null;
      carPositions = null;
      cameraPosition = null;
      System.gc();
      initialized = false;
   }

   /**
    * 
    * Clear map data.
    */
   private static void clearMapData()
   {
      cellFlags = null;
      collisionMap = null;
      mapLayer1 = null;
      tileObjects = null;
      tileIndices = null;
      System.gc();
   }

   /**
    * 
    * Load strings depending on current language index.
    */
   private static void loadLanguage(int language, boolean forceReload)
   {
      Mid.languageIndex = language;
      Mid.applySettings();
      strings = readLines("lang" + Mid.languageCodes[Mid.languageIndex] + ".dat");
   }

   /**
    * 
    * Read lines from specified text file.
    */
   private static String[] readLines(String name)
   {
      try
      {
         byte[] data = ResourceLoader.getInstance().loadBytes(name);
         Vector lines = new Vector();
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         for (int read = input.read(); read != -1; read = input.read())
         {
            buffer.write(read);
            // Bytes after the last '\n' never form a line.
            if (read == '\n')
            {
               // Buffering single bytes is sound because '\n' never occurs inside a multi-byte
               // UTF-8 sequence.
               lines.addElement(new String(buffer.toByteArray(), "UTF-8"));
               buffer.reset();
            }
         }

         String[] result = new String[lines.size()];
         for (int i = 0; i < lines.size(); i++)
         {
            result[i] = (String)lines.elementAt(i);
            // Only a trailing "\r\n" is stripped; a line ending in a bare '\n' keeps it.
            if (result[i].endsWith("\r\n"))
            {
               result[i] = result[i].substring(0, result[i].length() - 2);
            }
            // '^' in the language file stands for a line break in the displayed text.
            result[i] = replace(result[i], "^", "\n");
         }
         return result;
      }
      catch (Exception ex)
      {
      }
      // Any failure, such as a missing file, yields null instead of an empty array.
      return null;
   }

   /**
    * 
    * Loads game progress from data storage.
    */
   private void loadSaveData()
   {
      DataInputStream input = Mid.openRecord("sg");
      // Any exception while reading, including a record shorter than 8 bytes, resets progress to 0
      // and writes that default back.
      try
      {
         level = input.readInt();
         bonus = input.readInt();
         score = 0;
      }
      catch (Exception ex)
      {
         level = 0;
         bonus = 0;
         score = 0;
         saveData();
      }
   }

   /**
    * 
    * Store game progress into data storage.
    */
   private static void saveData()
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(level);
         out.writeInt(bonus);
         // DataOutputStream writes straight through, so bytes already holds all 8 bytes (level,
         // then bonus) when stored; loadSaveData must read them in this same order.
         Mid.writeRecord("sg", bytes);
         out.close();
         bytes.close();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   /**
    * 
    * React to game foreground/background switch.
    */
   private void onVisibilityChange(byte visible)
   {
      SoundManager.getInstance().stopAll();
      
      // Clearing keys and the overlay key code keeps a key held when focus was lost from staying
      // pressed.
      keyMap.reset();
      pendingKey = -1;
      if (overlay != null)
      {
          overlay.keyCode = -1;
      }
      // While loading, only sound and input are reset; no screen or state change happens.
      if (loading)
      {
         return;
      }
      else
      {
         // During play (state 2), except in modes 2, 3 and 4, losing or regaining focus switches
         // to screen 8 and state 4.
         if (gameState == 2 && gameMode != 4
            && gameMode != 2 && gameMode != 3)
         {
            int one = 1;
            final int screen = 8;
            changeScreen((byte)screen, (byte)one);
            changeState((byte)4, currentTime);
         }
         else
         {
            if (gameState == 1 && Mid.soundEnabled)
            {
               // Menu music resumes only on becoming visible, and never when levelIndex is 8.
               if (visible == 1 && levelIndex != 8)
               {
                  updateSound(menuMusicId, 0);
               }
            }
         }
      }
   }

   /**
    * 
    * Gameplay received focus.
    */
   public final void showNotify()
   {
      onVisibilityChange((byte)1);
      if (Mid.soundEnabled)
      {
         if (gameState == 1 && levelIndex != 8)
         {
            updateSound(menuMusicId, 0);
         }
      }
   }

   /**
    * 
    * Gameplay lost focus.
    */
   public final void hideNotify()
   {
      // MIDP calls this when the canvas leaves the display.
      onVisibilityChange((byte)0);
   }
}
