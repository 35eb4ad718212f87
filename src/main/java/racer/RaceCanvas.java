package racer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas
{

   public MenuScreen overlay = null;

   private static String[] cars = {
      "car_traffic.ajo",
      "police.ajo",
      "jeep.ajo",
      };

   /* The current track index.  NOTE: This is purely an index.  Since tile sets
      are re-used on certain tracks, the tile file name sometimes differs from the index.
      The map arrays have one entry each, so trackIndex must stay 0. */
   private static int trackIndex = 0;

   /* An array of common data for each track. */
   private static int[] mapCols = {4};
   private static int[] mapRows = {4};
   /**
    * Map width in pixels, one 384-px block per column: 4 columns give 1536.
    * 4 columns * 24 * 16 = 1536 pixels; the height below works out the same.
    */
   private static int[] mapPixelWidth  = {mapCols[0] * 24 * 16};
   private static int[] mapPixelHeight = {mapRows[0] * 24 * 16};
   /**
    * Shifted left 16 bits into 16.16 fixed point: (1536 - 216) << 16 holds the whole value 1320.
    * That is the furthest the camera's left edge can go while a 216-pixel view stays inside the
    * map.
    */
   private static int[] maxCameraX = {(mapPixelWidth[0] - 216) << 16};
   /**
    * Vertical counterpart of maxCameraX: the largest camera y per track, 16.16.
    * (1536 - 168) << 16 holds the whole value 1368 in 16.16 fixed point.
    */
   private static int[] maxCameraY = {(mapPixelHeight[0] - 168) << 16};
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
   private static byte screenId = 0;
   private static boolean carWrecked = false;

   public static byte gameMode = 0;
   private static byte lastMode = 0;
   private int[] pulseRadii = new int[2];
   private int[] fadeRadii = new int[2];

   // Glow colour used by buildGlowImage
   private static int highlightColor = 0xFF00FF00;
   // 70×70 ARGB glow frames
   private static int[][] frameBuffers = new int[2][];
   // Pixel buffer filled row by row in fillFadeBuffer
   private static int[] fadeBuffer;
   private static Image firstLogo;
   private static int imageX;
   private static int imageY;
   private static int bufferHeight;
   private static Image secondLogo;
   private static long animationStart;
   private static int phase = 0;

   private static int colorBlack = 0xFF000000;
   private static int ringColor = 0xFF95ED03;
   /**
    * 86 >> 1 = 43; the Y offset below is 46 >> 1 = 23.
    */
   private static int centerOffsetX = 86 >> 1;
   private static int centerOffsetY = 46 >> 1;
   private static int bufferSize = 85; // row width of fadeBuffer

   // String table
   private static String[] strings;

   private static Image coverImage;
   private static final String[] cinematicFileNames = { "cin1_1.png", "cin1_2.png", "cin1_3.png" };
   private static final String[] stage1ImageNames = { "cin2_3.png", "cin3_1.png", "cin3_2.png", "cin2_3_mask.png" };
   private static final String[] stage2ImageNames = { "cin2_1.png", "cin2_2.png", "cin2_3.png", "cin2_3_mask.png" };
   private static Sprite shipSprite = null;
   private static Image[] cinematicFrames = null;
   private int cinematicPage;
   private boolean advanceRequested;
   private long nextCinematicTime;
   private int cinematicId;

   public static KeypadMap keyMap=  new KeypadMap( "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#" );

   private static BitmapFont hudFont;
   public static BitmapFont fontBigWhite;
   private static BitmapFont fontBigRed;
   private static BitmapFont labelFont;
   private static BitmapFont fontSmallYellow;
   private static Image backgroundImageMenu;
   private static Image logoImage;
   private static Image blankImage;
   private static Image gameOverImage;
   private static Image mapBuffer = null;
   private static Graphics mapBufferGraphics = null;
   private static int rowOffset = 0;
   private static int colOffset = 0;
   private static boolean fullRedraw = false;
   private static Image tileSheet = null;
   /**
    * A permutation of 0..7.
    */
   private static byte[] tileTransforms = {0, 2, 1, 3, 5, 7, 4, 6};
   private static Sprite obstacles = null;
   public static Sprite cabrio = null;
   private static Sprite countdownSprite = null;
   public static Sprite crashSprite = null;
   private static Sprite enemyCarSprites = null;
   private static Sprite bossSprites = null;
   private static Image hudImage = null;
   private static Image lifeImage = null;
   private static Sprite iconSet = null;
   private static Sprite extraSprite = null;
   private static Sprite[] carSprites = null;
   private static String[] characterNames = {"CHUCK", "LEM", "NEERA", "SKIFF", "ECKLE", "GRAWL"};
   /**
    * Maps a speaker slot to an index into characterNames. Every value must stay within 0..5.
    * 26 entries, each an index 0..5 into characterNames.
    */
   private static int[] characterIndex = {0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
   private static int characterSlot;
   private static String currentMessage = null;
   public static byte dialogActive = 0;
   private static byte scrollDirection;
   private static byte dialogState;
   private static int speechTimer;
   private static Sprite gearSprite = null;
   private static Sprite gameOverModel = null;
   private static byte menuMusicId = -1;
   private static byte loseSound = -1;
   private static byte missSound = -1;

   // camera and object positions are 16.16 fixed point
   public static int[] cameraPos = new int[2];
   private static int[] cameraTarget = new int[2];
   private static int[] lastCameraPos = new int[2];
   private static short[] tileIndices = null;
   private static short[][] mapLayer1 = null;
   private static short[][] collisionMap = null;
   private static byte[] cellFlags = null;
   private static byte[][] tileObjects = null;

   private static int frameCounter = 0;
   private static int loadSteps = 0;
   private static boolean loading = false;
   // Flags of the current menu screen
   private static byte screenFlags = 0;

   /* Item lists for the menu screens. */
   public static short[][] screenItems =
   {
      { 11, 12, 26, 14, 15, 16 },
      { 19, 18 },
      { 21, 22 },
      Mid.languageItems,
      { 24, 25 },
      { 24, 25 },
      { 30, 31, 32 },
      { 28, 29, 26 },
      { 46, 47, 48, 49 }
   };

   // Per-screen item list and layout state
   private short[] currentItems;
   // Back stack of menu screens, 10 bytes per entry
   private byte[] backStack = new byte[100];
   private int backStackTop = -1;
   private int[] listRect = new int[4];

   // Set when state 5 is entered
   private static long lastIdleTime = 0;
   private static int currentSlot = 0;
   private static int checkpointIndex;
   private static int[] checkpoints;

   public static final int[] levelTypes =
   { 3, 2, 0, 2, 3, 0, 3, 0 };

   private int[] levelSlots = { 0, 1, -1, 2, 3, -1, 4, -1 };
   private static int[] checkpointCounts = {3, 7, 5, 5, 4};
   private static int[] ringCounts = {3, 7, 5, 5, 4};
   private static int[] scoreValues = new int[]{1500, 3000, 5000, 9000, 15000};
   private static int[] timeLimits = new int[] { 200, 0, 240, 0, 200, 120, 150, 100 };
   private static int[] carsToCatch = new int[] { 0, 0, 6, 0, 0, 6, 0, 6 };
   /**
    * 4 entries of 4 ints each, filled by loadLevel.
    */
   private static int[] hotspots = new int[16];
   /**
    * 8 slots of 3 ints each: x, y and a 3-bit value, filled by loadLevel.
    */
   private static int[] carStarts = new int[24];
   public static int level = -1;
   private static int savedScore = -1;
   private int listIndex = 0;
   private int score = 0;
   private int timeLeft = 0;
   private int animProgress = 0;
   private int moveStartLane = 0;
   private static int hitAnimationTime = 0;
   private static int lastHit = -1;
   private static int hitCount = 0;
   private static int lastStreak = -1;
   private static int lastSpeed = 0;
   private static int itemCount = 0;
   private static int pendingCar = -1;
   private static int lastCar = -1;
   private static int[] carPositions = null;
   private static int playerBlock = -1;
   private static int[] levelTracks = {0, 0, 0, 0, 0, 0, 0, 0};
   private static int takenPickup = -1;
   private static int takenPickupTime = 0;
   private static int pickupCount = 0;
   /**
    * pickups and enemies hold 15 slots of three ints: x and y in 16.16 fixed point, then a
    * state word where -1 marks a free slot.
    */
   private static int[] pickups = null;
   private static int enemyCount = 0;
   private static int[] enemies = null;
   // AI Engine
   private static int[] rivalPosition = null;
   private static int speedBoost = 0;
   private static int lastCarIndex = 0;
   private static int rivalAngle = 0;
   private static int rivalTargetAngle = 0;
   private static int rivalTurn = 0;
   private static int rivalSpeed = 0;
   private static boolean rivalSlowed = false;
   private static int blinkTimer = 30;
   private static int[] rivalTopSpeeds = {179, 179, 179, 179, 179, 179, 1280, 0};
   private static int[] speedSteps = {0, 5, 0, 0, 3, 0, 0, 2, 0};
   private static int[] startPositions = {0, 0, 0, 3, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 3, 0, 0, 0};
   private static int collisionFlag;
   private static int scoreMultiplier;
   private boolean fontsLoaded = false;
   private boolean menuAssetsLoaded = false;
   private boolean initialized = false;
   private static int hotspotCount = 0;
   private boolean gameOverLoaded = false;
   private boolean paintingDone = false;

   private int arrowMargin = 8;
   private int arrowRadius = 2;
   /**
    * 8 - (2 << 1) = 4.
    * 8 − 2·2 = 4, so gap, arrow and gap exactly fill the 8-pixel margin.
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
   private int scrollMode;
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
   private int scriptIndex;
   private int scriptLine = 0;
   private boolean paused = false;
   private boolean exitRequested2 = false;
   private int previousSpeaker = 0;
   private int speaker = 0;
   private int speakerChanges = 0;
   private static int pathIndex = 0;
   private static int pathDirection = 2;
   private static int pathStep = 1;
   private int rivalDistanceSq = 0;
   private int countdownTime = 0;
   private int scrollRow = 0;
   private int cinematicOffsetX = 0;
   private static int cinematicOffsetY = 0;
   private boolean comboPending = false;
   private static int warpOffsetY = 0;
   private static int warpLink = 0;
   private static int warpDirection = 0;
   private static int warpOffsetX = 0;
   private static int warpHotspot = 0;
   private static boolean finishReached = false;
   private int inputStep = 0;
   private int comboIndex = -1;
   private boolean[] comboActive = { false, false, false, false };
   private char[][] keyCombos =
   {
      { '1', '3', '1', '3', '1' },
      { '2', '2', '2', '2', '2' },
      { '7', '7', '9', '9' },
      { '3', '1', '7', '9' }
   };
   public static boolean running = false;
   public static boolean needsRepaint = false;

   // Last time a sound was started
   private static long soundStartTime = 0;
   private static long totalTime = 0;     //tiempo acumulado
   public static long frameStartTime = 0; //instante (ms) de inicio del frame actual
   public static int accumulatedTicks;

   public static int sineShift = 10;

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
      screenId = 0;
      level = 0;
      savedScore = 0;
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
         // loadFonts adds to loadSteps instead of setting it, so callers that set loadSteps first
         // get the sum, for example 1 + 11 = 12 from showCover at startup.
         if (gameState == 0)
         {
            loadSteps += 11;
         }
         else
         {
            loadSteps += 7;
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
         fontBigWhite = BitmapFont.create(ResourceLoader.getInstance().loadBytes(fileNames[0]));
         flushFrame();

         fontBigRed = BitmapFont.create(ResourceLoader.getInstance().loadBytes(fileNames[1]));
         flushFrame();

         // The big fonts are tinted after creation, so both start out white.
         fontBigWhite.color = 0xFFFFFFFF;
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
      fontBigWhite = null;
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
      loadSteps = 1;
      frameCounter = 0;

      if (!fontsLoaded)
      {
         loadFonts();
      }
      flushFrame();

      coverImage = ResourceLoader.loadImage("cover.png");

      // Setting the counter equal to loadSteps makes the last frame show loading as complete.
      frameCounter = loadSteps;
      flushFrame();
      loading = false;
   }

   /**
    * Load data for corresponding intro number.
    * 
    * @param n
    *           Intro number [0, 2].
    * 
    * @see #clearCinematic
    */
   private void loadCinematic(int n)
   {
      // Clearing buffered keys keeps presses made before loading from acting on the new screen.
      keyMap.reset();
      
      cinematicId = n;

      loading = true;
      loadSteps = 1;
      frameCounter = 0;
      cinematicPage = 0;

      flushFrame();
      // Any other n loads nothing and leaves cinematicFrames and shipSprite as they were.
      switch (n)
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
            shipSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
            break;

         case 2:
            cinematicFrames = new Image[stage2ImageNames.length];
            for (int i = 0; i < cinematicFrames.length; i++)
            {
               cinematicFrames[i] = ResourceLoader.loadImage(stage2ImageNames[i]);
            }
            shipSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ship.ajo"), 0);
            break;
      }

      // The counter is forced to loadSteps, here 1, so the final frame shows loading as complete.
      frameCounter = loadSteps;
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
    * @see #loadCinematic
    */
   private static void clearCinematic()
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
      shipSprite = null;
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
            loadSteps = 5;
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
         frameCounter = loadSteps;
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
      loadSteps = 0;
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

         tileSheet = ResourceLoader.loadImage("tiles_" + Integer.toString(track) + ".png");

         ByteArrayInputStream tileStream = new ByteArrayInputStream(
            ResourceLoader.getInstance().loadBytes("tiles_" + Integer.toString(track) + ".bin"));
         // If the .bin file holds fewer bytes than the tile count, the remaining flags stay 0.
         cellFlags = new byte[tileCounts[trackIndex]];
         tileStream.read(cellFlags);
         tileStream.close();
         Cleanup.run();

         ByteArrayInputStream mapStream = new ByteArrayInputStream(
            ResourceLoader.getInstance().loadBytes("map" + Integer.toString(mapId) + "_0.mdf"));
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
            ResourceLoader.getInstance().loadBytes("map" + Integer.toString(mapId) + "_1.mdf"));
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
            tileObjects[row] = new byte[count * OBJ_SIZE];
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
            ResourceLoader.getInstance().loadBytes("map" + Integer.toString(mapId) + "_2.mdf"));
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
         // Only the hotspot count restarts per level; carStarts slots not named by this map keep
         // their values from the previous load.
         hotspotCount = 0;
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
               carStarts[slot * 3] = (record[0] << 8) + (record[1] + 256) % 256;
               carStarts[slot * 3 + 1] = (record[2] << 8) + (record[3] + 256) % 256;
               carStarts[slot * 3 + 2] = record[5] >> 5 & 0x7;
            }
            else
            {
               // Dividing then multiplying by 48 rounds the coordinate down to a multiple of 48,
               // so 500 becomes 480; negative values round toward zero.
               hotspots[hotspotCount << 2] = ((record[0] << 8) + (record[1] + 256) % 256) / CHIP_SIZE * CHIP_SIZE;
               hotspots[(hotspotCount << 2) + 1] = ((record[2] << 8) + (record[3] + 256) % 256) / CHIP_SIZE * CHIP_SIZE;
               hotspots[(hotspotCount << 2) + 2] = record[5] << 8 | (record[6] + 256) % 256;
               hotspots[(hotspotCount << 2) + 3] = record[5] >> 4 & 0xF;
               hotspotCount++;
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
      mapBuffer = null;
      mapBufferGraphics = null;
      tileSheet = null;
      cabrio = null;
      gearSprite = null;
      countdownSprite = null;
      crashSprite = null;
      enemyCarSprites = null;
      bossSprites = null;
      hudImage = null;
      lifeImage = null;
      hudFont = null;
      // Same pattern as clearCinematic: slots are cleared before the array reference is dropped.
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
      rivalPosition = null;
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
      Mid.saveData();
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
         savedScore = input.readInt();
         score = 0;
      }
      catch (Exception ex)
      {
         level = 0;
         savedScore = 0;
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
         out.writeInt(savedScore);
         // DataOutputStream writes straight through, so bytes already holds all 8 bytes (level,
         // then savedScore) when stored; loadSaveData must read them in this same order.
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
    * Leave the race for the main menu: drop the level and load the menu again.
    */
   private void clearGame()
   {
      unloadLevel();
      loadMenu();
   }

   /**
    * 
    * Drop the score of the abandoned race; the saved level and score stay.
    */
   private void resetProgress()
   {
      score = savedScore;
   }

   /**
    * 
    * React to game foreground/background switch.
    */
   private void onVisibilityChange(byte visible)
   {
      SoundManager.getInstance().stopAll();
      
      // Clearing keys and the overlay scroll key keeps a key held when focus was lost from staying
      // pressed.
      keyMap.reset();
      pendingKey = -1;
      if (overlay != null)
      {
          overlay.scrollKey = -1;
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
            changeScreen((byte)8, (byte)1);
            setGameMode((byte)4, currentTime);
         }
         else
         {
            if (gameState == 1 && Mid.soundEnabled)
            {
               // Menu music resumes only on becoming visible, and never when screenId is 8.
               if (visible == 1 && screenId != 8)
               {
                  playSound(menuMusicId, 0);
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
         if (gameState == 1 && screenId != 8)
         {
            playSound(menuMusicId, 0);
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

	/**
	 * Draws one frame on the fixed 208x208 screen. Order matters: the exit flag, then the loading
	 * bar, then an open overlay menu, and only then the game state. Each earlier case returns
	 * before the later ones.
	 */
	public final void paint(final Graphics g) {
		try {
			// Until running is set, the canvas only clears to black.
			if (!running) {
				g.setColor(0);
				g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
				return;
			}
			if (loading) {
				g.setColor(0);
				g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
				g.setColor(65280);
				g.fillRect(4, 202, 200, 4);
				g.setColor(0);
				g.fillRect(5, 203, 198, 2);
				g.setColor(65280);
				// The bar fills 198 pixels in proportion to frameCounter / loadSteps, so 3 of 6
				// gives 99. loadSteps must be non-zero, or the division throws and is caught
				// below.
				g.fillRect(5, 203, frameCounter * 198 / loadSteps, 2);
				return;
			}
			if (this.overlay != null) {
				final MenuScreen menu = this.overlay;
				g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
				if (menu.backgroundType == 0) {
					g.setColor(0);
					// List type 9 clears and clips to the owner's full size instead of 208x208 and
					// draws no title.
					if (menu.listType == 9) {
						g.setClip(0, 0, ((Displayable) menu.owner).getWidth(),
								((Displayable) menu.owner).getHeight());
						g.fillRect(0, 0, ((Displayable) menu.owner).getWidth(),
								((Displayable) menu.owner).getHeight());
					} else {
						g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					}
				} else {
					g.setColor(0);
					g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
				}
				if (menu.title != null && !menu.title.equals("") && menu.listType != 9) {
					RaceCanvas.fontBigWhite.drawStringInBox(g, menu.title, 0, 0, 208, 15, 3);
				}
				g.setClip(menu.clipX, menu.clipY, menu.clipWidth, menu.clipHeight);
				switch (menu.listType) {
					case 0 :
					case 1 :
					case 2 :
						if (menu.scrollable) {
							menu.font.drawLines(g, menu.text, menu.lines, menu.clipX,
									menu.clipY - menu.scrollOffset % (menu.font.lineHeight + menu.font.lineSpacing),
									menu.clipWidth, 1,
									menu.scrollOffset / (menu.font.lineHeight + menu.font.lineSpacing),
									menu.visibleLines + 1);
							break;
						}
						menu.font.drawStringInBox(g, menu.text, menu.clipX, menu.clipY, menu.clipWidth,
								menu.clipHeight, 3);
						break;
					case 3 :
						menu.font.drawStringInBox(g, menu.text, menu.clipX, menu.clipY, menu.clipWidth,
								menu.clipHeight, 17);
						break;
					case 9 :
						g.setClip(0, 0, ((Displayable) menu.owner).getWidth(),
								((Displayable) menu.owner).getHeight());
						// Type 9 draws 2 pixels lower, uses the owner's width, and draws two extra
						// lines instead of one.
						menu.font.drawLines(g, menu.text, menu.lines, menu.clipX,
								menu.clipY + 2 - menu.scrollOffset % (menu.font.lineHeight + menu.font.lineSpacing),
								((Displayable) menu.owner).getWidth(), 1,
								menu.scrollOffset / (menu.font.lineHeight + menu.font.lineSpacing),
								menu.visibleLines + 2);
						break;
				}
				g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
				if (menu.listType == 3) {
					g.drawRect(4, menu.inputY, 199, 24);
					menu.font.drawStringInBox(g, menu.input.toString(), 4, menu.inputY, 200, 25, 3);
				}
				if (menu.scrollable) {
					// scroll arrows drawn as stacked shrinking lines
					g.setColor(16777215);
					// Each arrow row is 2 pixels narrower than the last and is centred on 208,
					// since the subtraction happens before >> 1. The up arrow is built from the
					// bottom row upward so its tip points up.
					for (int line = 0; line < menu.arrowHeight; ++line) {
						final int lineWidth = menu.arrowWidth - line * 2;
						final int lineX = 208 - lineWidth >> 1;
						if (menu.scrollOffset > 0) {
							g.drawLine(lineX, menu.arrowTopY + menu.arrowHeight - line - 1, lineX + lineWidth - 1,
									menu.arrowTopY + menu.arrowHeight - line - 1);
						}
						// The down arrow shows while the offset is below the last scroll position,
						// (lines - visible) * pitch.
						if (menu.scrollOffset < (menu.lines.length - menu.visibleLines)
								* (menu.font.lineHeight + menu.font.lineSpacing)) {
							g.drawLine(lineX, menu.arrowBottomY - menu.arrowHeight + line, lineX + lineWidth - 1,
									menu.arrowBottomY - menu.arrowHeight + line);
						}
					}
					g.setColor(0);
				}
				// List types 2 and 9 show no soft key labels.
				if (menu.listType != 2 && menu.listType != 9) {
					g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					drawStatusText(g, menu.softKeys);
				}
				return;
			}
			switch (gameState) {
				case 0 : {
					this.paintingDone = false;
					g.setColor(0);
					g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					switch (phase) {
						case 1 :
						case 5 :
							g.drawImage(firstLogo, imageX, imageY, 20);
							g.drawRGB(fadeBuffer, 0, bufferSize, imageX,
									imageY, bufferSize, bufferHeight, true);
							break;
						case 2 :
						case 4 :
							g.drawImage(firstLogo, imageX, imageY, 20);
							break;
						case 3 :
							g.drawImage(firstLogo, imageX, imageY, 20);
							this.drawPulse(g, 0, currentTime, 0);
							// The first flash frame shows for 150 ms. The second starts at 150 ms
							// and lasts 100 ms. Both are 70x70 and centred on the centre offset by
							// subtracting half, 35.
							if (currentTime - animationStart < 150L) {
								g.drawRGB(
										RaceCanvas.frameBuffers[0],
										0,
										70,
										imageX + RaceCanvas.centerOffsetX - 35,
										imageY + RaceCanvas.centerOffsetY - 35,
										70, 70, true);
							}
							if (currentTime - animationStart > 150L) {
								this.drawPulse(g, 1, currentTime - 150L, -10);
								if (currentTime - 150L - animationStart < 100L) {
									g.drawRGB(
											RaceCanvas.frameBuffers[1],
											0,
											70,
											imageX + RaceCanvas.centerOffsetX
													- 35,
											imageY + RaceCanvas.centerOffsetY
													- 35, 70, 70, true);
								}
							}
							break;
						case 6 :
							break;
						case 7 :
							g.setColor(255, 255, 255);
							g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
							g.drawImage(secondLogo, 104, 104, 3);
							break;
					}
					this.paintingDone = true;
					break;
				}
				case 1 : {
					// Levels 9 and 10 get a plain black screen without the menu art, logo or
					// border strips.
					if (RaceCanvas.screenId == 9 || RaceCanvas.screenId == 10) {
						g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
						g.setColor(0);
						g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					}
					if (RaceCanvas.screenId != 9 && RaceCanvas.screenId != 10) {
						g.drawImage(RaceCanvas.backgroundImageMenu, 0, 0, 20);
						g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
						g.drawImage(RaceCanvas.logoImage, 104, 21, 17);
						for (int i = 0; i < 208; i += RaceCanvas.blankImage
								.getWidth()) {
							g.drawImage(RaceCanvas.blankImage, i, 0, 20);
							// Anchor 36 is BOTTOM|LEFT, so at y = 208 this strip sits on the
							// bottom edge, mirroring the top one.
							g.drawImage(RaceCanvas.blankImage, i, 208, 36);
						}
						g.drawLine(0, RaceCanvas.blankImage.getHeight(), 208,
								RaceCanvas.blankImage.getHeight());
						g.drawLine(0, 208 - RaceCanvas.blankImage.getHeight(),
								208, 208 - RaceCanvas.blankImage.getHeight());
					}
					g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					// Index 3 takes its title from Mid. Indexes 100-102 map to strings 27-29. Any
					// other index is used as a string index directly.
					if (RaceCanvas.screenId == 3) {
						RaceCanvas.fontBigWhite.drawStringInBox(g, Mid.languageTitles[Mid.languageIndex],
								0, 0, 208, 15, 3);
					} else if (RaceCanvas.screenId == 100) {
						RaceCanvas.fontBigWhite.drawStringInBox(g, RaceCanvas.strings[27], 0, 0, 208, 15, 3);
					} 
                    else if (RaceCanvas.screenId == 101) {
						RaceCanvas.fontBigWhite.drawStringInBox(g, RaceCanvas.strings[28], 0, 0, 208, 15, 3);
					} 
                    else if (RaceCanvas.screenId == 102) {
						RaceCanvas.fontBigWhite.drawStringInBox(g, RaceCanvas.strings[29], 0, 0, 208, 15, 3);
					}
					else {
						RaceCanvas.fontBigWhite.drawStringInBox(g, RaceCanvas.strings[RaceCanvas.screenId], 0,
								0, 208, 15, 3);
					}
					this.paintList(g);
					drawStatusText(g, RaceCanvas.screenFlags);
					break;
				}
				case 2 : {
					// The playfield starts 48 pixels down, below the HUD, which is why world
					// positions get +48 on screen.
					g.setClip(0, 48, VIEW_WIDTH, VIEW_HEIGHT);
					final int camX = RaceCanvas.cameraPos[0] >> 16;
					final int camY = RaceCanvas.cameraPos[1] >> 16;
					// These are the pixel offsets inside a 12-pixel cell, 0..11 for non-negative
					// camera positions. The background scrolls by them between whole-cell steps.
					final int fineX = camX % CHIP_SIZE_S;
					final int fineY = camY % CHIP_SIZE_S;
					// The background image is drawn four times, split at cell column 19 -
					// colOffset and cell row 15 - rowOffset, so the wrap-around seams are covered.
					g.drawImage(RaceCanvas.mapBuffer,
							-(RaceCanvas.colOffset * CHIP_SIZE_S) - fineX,
							-(RaceCanvas.rowOffset * CHIP_SIZE_S) - fineY + 48, 20);
					g.drawImage(RaceCanvas.mapBuffer,
							(19 - RaceCanvas.colOffset) * CHIP_SIZE_S - fineX,
							-(RaceCanvas.rowOffset * CHIP_SIZE_S) - fineY + 48, 20);
					g.drawImage(RaceCanvas.mapBuffer,
							-(RaceCanvas.colOffset * CHIP_SIZE_S) - fineX,
							(15 - RaceCanvas.rowOffset) * CHIP_SIZE_S - fineY + 48, 20);
					g.drawImage(RaceCanvas.mapBuffer,
							(19 - RaceCanvas.colOffset) * 12 - fineX,
							(15 - RaceCanvas.rowOffset) * 12 - fineY + 48, 20);
					// playerBlock is a row-major tile index. With 4 columns, index 6 gives column 2,
					// row 1.
					final int tileCol = RaceCanvas.playerBlock
							% RaceCanvas.mapCols[RaceCanvas.trackIndex];
					final int tileRow = RaceCanvas.playerBlock
							/ RaceCanvas.mapCols[RaceCanvas.trackIndex];
					int targetCheckpoint;
					// Once every checkpoint is passed, the index equals the count, so the last
					// checkpoint stays the highlighted one.
					if ((targetCheckpoint = RaceCanvas.checkpointIndex) == RaceCanvas.checkpointCounts[RaceCanvas.currentSlot]) {
						--targetCheckpoint;
					}
					// Only the 3x3 block of tiles around the active tile is scanned. Neighbours
					// off the map edge are skipped by the bounds test.
					for (int col = tileCol - 1; col <= tileCol + 1; ++col) {
						for (int row = tileRow - 1; row <= tileRow + 1; ++row) {
							if (col >= 0
									&& col < RaceCanvas.mapCols[RaceCanvas.trackIndex]
									&& row >= 0
									&& row < RaceCanvas.mapRows[RaceCanvas.trackIndex]) {
								final short tile = RaceCanvas.tileIndices[row
										* RaceCanvas.mapCols[RaceCanvas.trackIndex]
										+ col];
								// each tile object is a 7-byte record: x (hi, lo), y (hi, lo),
								// type in the low nibble and level in the high nibble, id, flags
								final int objectCount = RaceCanvas.tileObjects[tile].length / OBJ_SIZE;
								for (int obj = 0; obj < objectCount; ++obj) {
									if ((tileObjects[tile][obj * OBJ_SIZE + 4] & 0xF) == 2) {
										g.setColor(16776960);
									}
									if ((tileObjects[tile][obj * OBJ_SIZE + 4] & 0xF) == 6
											&& (tileObjects[tile][obj * OBJ_SIZE + 4] >> 4 & 0xF) == RaceCanvas.level
											&& tileObjects[tile][obj * OBJ_SIZE + 5] == targetCheckpoint
											&& RaceCanvas.levelTypes[RaceCanvas.level] == 3) {
										// World x is the tile column times 384 plus a 16-bit
										// offset whose high byte is signed and whose low byte is
										// made unsigned by the +256 % 256 step. It is snapped down
										// to the 48-pixel grid, converted to 16.16 to subtract the
										// camera, and shifted back to pixels. Example: column 1,
										// high byte 0, low byte -56 (200) gives 584, which snaps
										// to 576.
										final int screenX = ((col * 384
												+ (tileObjects[tile][obj * OBJ_SIZE] << 8) + (tileObjects[tile][obj * OBJ_SIZE + 1] + 256) % 256)
												/ CHIP_SIZE * CHIP_SIZE << 16) - RaceCanvas.cameraPos[0] >> 16;
										int screenY = ((row * 384
												+ (tileObjects[tile][obj * OBJ_SIZE + 2] << 8) + (tileObjects[tile][obj * OBJ_SIZE + 3] + 256) % 256)
												/ CHIP_SIZE * CHIP_SIZE << 16) - RaceCanvas.cameraPos[1] >> 16;
										// The horizontal window runs from -48 to 264, one 48-pixel
										// cell of slack on each side of the 216-pixel view.
										if (screenX >= -48 && screenX <= 264) {
											screenY += 48;
											// The rings are centred in a 40-pixel box: (40 - size)
											// >> 1. The middle and inner rings are inset by 5/4
											// and 10/8 pixels.
											RaceCanvas.arcY = 40 - RaceCanvas.arcHeight >> 1;
											RaceCanvas.arcX = 40 - RaceCanvas.arcWidth >> 1;
											g.setColor(0);
											g.drawArc(screenX + RaceCanvas.arcX,
													screenY + RaceCanvas.arcY,
													RaceCanvas.arcWidth,
													RaceCanvas.arcHeight, 0, 360);
											g.setColor(16755200);
											g.drawArc(
													screenX + RaceCanvas.arcX + 5,
													screenY + RaceCanvas.arcY + 4,
													RaceCanvas.arcWidth - 10,
													RaceCanvas.arcHeight - 8, 0,
													360);
											g.setColor(16777215);
											g.drawArc(
													screenX + RaceCanvas.arcX + 10,
													screenY + RaceCanvas.arcY + 8,
													RaceCanvas.arcWidth - 20,
													RaceCanvas.arcHeight - 16,
													0, 360);
											// lastHit -1 means the checkpoint enemy is idle. -2
											// means its hit animation is playing, with
											// hitAnimationTime used as the animation clock.
											if (RaceCanvas.level == 6
													&& RaceCanvas.lastHit == -1
													&& RaceCanvas.checkpointIndex != RaceCanvas.ringCounts[RaceCanvas.currentSlot]) {
												RaceCanvas.gearSprite.drawAnimation(g, 0,
														RaceCanvas.currentTime,
														screenX + 24, screenY + 18, true);
											} else if (RaceCanvas.level == 6
													&& RaceCanvas.checkpointIndex != RaceCanvas.ringCounts[RaceCanvas.currentSlot]) {
												if (screenX >= -24 && screenX <= 240
														&& screenY >= -24
														&& screenY <= 192) {
													if (RaceCanvas.gearSprite
															.drawAnimationTransformed(g,
																	2,
																	RaceCanvas.hitAnimationTime,
																	screenX + 24,
																	screenY + 18, 0,
																	false) == -1) {
														// The animation reports -1 once it has run out. The
														// enemy then returns to idle and the finish is
														// flagged.
														RaceCanvas.lastHit = -1;
														RaceCanvas.hitAnimationTime = 0;
														this.finishReached = true;
													} else {
														RaceCanvas.hitAnimationTime += 80;
														RaceCanvas.lastHit = -2;
													}
												} else {
													// Going off screen abandons the hit animation and
													// puts the enemy back to idle.
													RaceCanvas.lastHit = -1;
												}
											}
											// The marker grows 5 wide and 4 high per frame until
											// it reaches 45 wide, then restarts from zero. That is
											// a ten-frame cycle: 0, 5, ... 45.
											if (RaceCanvas.arcWidth < RaceCanvas.arcMaxSize) {
												RaceCanvas.arcWidth += RaceCanvas.arcGrowStep;
												RaceCanvas.arcHeight += RaceCanvas.arcGrowStep - 1;
											} else {
												RaceCanvas.arcWidth = 0;
												RaceCanvas.arcHeight = 0;
											}
										}
									}
									// Type 4 objects appear on every level up to the one in their
									// high nibble, not only on that level.
									if ((tileObjects[tile][obj * OBJ_SIZE + 4] & 0xF) == 4
											&& (tileObjects[tile][obj * OBJ_SIZE + 4] >> 4 & 0xF) >= RaceCanvas.level) {
										final int worldX = col * 384
												+ (tileObjects[tile][obj * OBJ_SIZE] << 8)
												+ (tileObjects[tile][obj * OBJ_SIZE + 1] + 256) % 256;
										PlayerCar.getInstance();
										final int screenX = (worldX << 16) - RaceCanvas.cameraPos[0] >> 16;
										final int worldY = row * 384
												+ (tileObjects[tile][obj * OBJ_SIZE + 2] << 8)
												+ (tileObjects[tile][obj * OBJ_SIZE + 3] + 256) % 256;
										PlayerCar.getInstance();
										final int screenY = (worldY << 16) - RaceCanvas.cameraPos[1] >> 16;
										// Only the low 7 bits pick the frame used for sizing. The
										// object is drawn only when the raw byte is 0..5.
										final int frame = tileObjects[tile][obj * OBJ_SIZE + 5] & 0x7F;
										final int drawX = screenX
												- (RaceCanvas.obstacles.frameWidth(frame) >> 1);
										final int drawY = screenY
												- (RaceCanvas.obstacles.frameHeight(frame) >> 1);
										byte obstacleFrame;
										if (screenX >= -48 && screenX <= 264
												&& (obstacleFrame = tileObjects[tile][obj * OBJ_SIZE + 5]) < 6
												&& obstacleFrame >= 0) {
											RaceCanvas.obstacles
													.drawFrame(g, obstacleFrame, drawX, drawY + 48, 0);
										}
									}
									// Bit 0 of the flags byte marks a closed barrier on
									// type-4 levels. It is drawn as four 12-pixel columns,
									// each pair anchored 48 pixels apart top and bottom.
									if ((tileObjects[tile][obj * OBJ_SIZE + 4] & 0xF) == 5
											&& (tileObjects[tile][obj * OBJ_SIZE + 4] >> 4 & 0xF) == RaceCanvas.level
											&& RaceCanvas.levelTypes[RaceCanvas.level] == 4
											&& (tileObjects[tile][obj * OBJ_SIZE + 6] & 0x1) == 1) {
										int screenX = ((col * 384
												+ (tileObjects[tile][obj * OBJ_SIZE] << 8) + (tileObjects[tile][obj * OBJ_SIZE + 1] + 256) % 256)
												/ CHIP_SIZE * CHIP_SIZE << 16) - RaceCanvas.cameraPos[0] >> 16;
										int screenY = ((row * 384
												+ (tileObjects[tile][obj * OBJ_SIZE + 2] << 8) + (tileObjects[tile][obj * OBJ_SIZE + 3] + 256) % 256)
												/ CHIP_SIZE * CHIP_SIZE << 16) - RaceCanvas.cameraPos[1] >> 16;
										if (((tileObjects[tile][obj * OBJ_SIZE + 6] & 0x10) == 0
												|| RaceCanvas.levelTypes[RaceCanvas.level] != 2)
												&& screenY >= -48 && screenY <= 216) {
											screenY += 48;
											for (int k = 0; k < 4; ++k) {
												RaceCanvas.iconSet
														.drawFrameAnchored(g, 9, screenX,
																screenY, 0,
																20);
												RaceCanvas.iconSet
														.drawFrameAnchored(g, 9, screenX,
																screenY + 48,
																0, 36);
												screenX += 12;
											}
										}
									}
									// On type-2 levels, flag 0x10 selects a vertical gate
									// that steps down 12 pixels per piece. Otherwise the gate runs
									// horizontally and steps right.
									if ((tileObjects[tile][obj * OBJ_SIZE + 4] & 0xF) == 5
											&& (tileObjects[tile][obj * OBJ_SIZE + 4] >> 4 & 0xF) == RaceCanvas.level
											&& tileObjects[tile][obj * OBJ_SIZE + 5] == targetCheckpoint
											&& RaceCanvas.levelTypes[RaceCanvas.level] == 2) {
										int screenX = ((col * 384
												+ (tileObjects[tile][obj * OBJ_SIZE] << 8) + (tileObjects[tile][obj * OBJ_SIZE + 1] + 256) % 256)
												/ CHIP_SIZE * CHIP_SIZE << 16) - RaceCanvas.cameraPos[0] >> 16;
										int screenY = ((row * 384
												+ (tileObjects[tile][obj * OBJ_SIZE + 2] << 8) + (tileObjects[tile][obj * OBJ_SIZE + 3] + 256) % 256)
												/ CHIP_SIZE * CHIP_SIZE << 16) - RaceCanvas.cameraPos[1] >> 16;
										if ((tileObjects[tile][obj * OBJ_SIZE + 6] & 0x10) != 0) {
											if (screenX >= -48 && screenX <= 264) {
												screenY += 48;
												for (int k = 0; k < 4; ++k) {
													if ((tileObjects[tile][obj * OBJ_SIZE + 6] & 0x1) != 1) {
														// For an open gate, one light in four is lit at a
														// time. It advances every 80 ms, so a full sweep
														// takes 320 ms.
														final int blink = (k == RaceCanvas.currentTime / 80L % 4L) ? 0
																: 1;
														RaceCanvas.iconSet
																.drawFrameAnchored(g,
																		blink + 10,
																		screenX + 24,
																		screenY,
																		0, 17);
													} else {
														RaceCanvas.iconSet
																.drawFrameAnchored(g, 12,
																		screenX,
																		screenY,
																		0, 20);
														RaceCanvas.iconSet
																.drawFrameAnchored(g, 12,
																		screenX + 48,
																		screenY,
																		0, 24);
													}
													screenY += 12;
												}
											}
										} else if (screenY >= -48 && screenY <= 216) {
											screenY += 48;
											for (int k = 0; k < 4; ++k) {
												if ((tileObjects[tile][obj * OBJ_SIZE + 6] & 0x1) != 1) {
													final int blink = (k == RaceCanvas.currentTime / 80L % 4L) ? 0
															: 1;
													RaceCanvas.iconSet
															.drawFrameAnchored(g,
																	blink + 7,
																	screenX,
																	screenY + 24,
																	0, 6);
												} else {
													RaceCanvas.iconSet
															.drawFrameAnchored(g, 9,
																	screenX,
																	screenY,
																	0, 20);
													RaceCanvas.iconSet
															.drawFrameAnchored(g, 9,
																	screenX,
																	screenY + 48,
																	0, 36);
												}
												screenX += 12;
											}
										}
									}
								}
							}
						}
					}
					// pickups holds 15 slots of (x, y, state) in 16.16. State -1 is a free slot,
					// and -2 is skipped when drawing the pickup itself.
					for (int i = 0; i < 15; ++i) {
						if (RaceCanvas.pickups[i * 3 + 2] != -1) {
							final int screenX = RaceCanvas.pickups[i * 3]
									- RaceCanvas.cameraPos[0] >> 16;
							int screenY = RaceCanvas.pickups[i * 3 + 1]
									- RaceCanvas.cameraPos[1] >> 16;
							// Sprites are culled to the 216x168 playfield with a 24-pixel margin.
							// Every screen y then gets +48 for the HUD strip above.
							if (screenX >= -24 && screenX <= 240 && screenY >= -24
									&& screenY <= 192) {
								screenY += 48;
								if (RaceCanvas.pickups[i * 3 + 2] <= 2) {
									if (RaceCanvas.pickups[i * 3 + 2] != -2) {
										RaceCanvas.iconSet
												.drawAnimationTransformed(g,
														RaceCanvas.pickups[i * 3 + 2],
														RaceCanvas.currentTime,
														screenX, screenY, 0, true);
									}
									// The pickup just taken plays animation takenPickup + 3 on
									// takenPickupTime, which advances 80 per frame. When it ends, the
									// slot it was drawn on is freed and no pickup is pending.
									if (RaceCanvas.takenPickup >= 0) {
										if (RaceCanvas.iconSet
												.drawAnimationTransformed(g,
														RaceCanvas.takenPickup + 3,
														RaceCanvas.takenPickupTime, screenX,
														screenY, 0, false) == -1) {
											RaceCanvas.pickups[i * 3] = 0;
											RaceCanvas.pickups[i * 3 + 1] = 0;
											RaceCanvas.pickups[i * 3 + 2] = -1;
											RaceCanvas.takenPickupTime = 0;
											RaceCanvas.takenPickup = -1;
										} else {
											RaceCanvas.takenPickupTime += 80;
										}
									}
									PlayerCar.getInstance();
									PlayerCar.getInstance();
								}
							}
						}
					}
					if (RaceCanvas.levelTypes[RaceCanvas.level] != 2) {
						for (int i = 0; i < 15; ++i) {
							if (RaceCanvas.enemies[i * 3 + 2] != -1) {
								final int screenX = RaceCanvas.enemies[i * 3]
										- RaceCanvas.cameraPos[0] >> 16;
								final int screenY = RaceCanvas.enemies[i * 3 + 1]
										- RaceCanvas.cameraPos[1] >> 16;
								if (screenX >= -12 && screenX <= 228 && screenY >= -12
										&& screenY <= 180) {
									// A side car's state packs the model in bits 8-9 and the
									// direction in bits 0-2.
									final int model = RaceCanvas.enemies[i * 3 + 2] >> 8 & 0x3;
									final int direction = RaceCanvas.enemies[i * 3 + 2] & 0x7;
									int transform = 0;
									int frame = direction;
									// Directions 4-7 reuse frame 8 - direction with transform 2.
									// For example, direction 6 uses frame 2.
									if (direction >= 4) {
										transform = 2;
										frame = 8 - direction;
									}
									RaceCanvas.carSprites[model].drawAnimationTransformed(g, frame,
											RaceCanvas.currentTime, screenX, screenY + 48,
											transform, true);
									PlayerCar.getInstance();
									PlayerCar.getInstance();
								}
							}
						}
					}
					if (RaceCanvas.levelTypes[RaceCanvas.level] != 3
							&& RaceCanvas.levelTypes[RaceCanvas.level] != 2
							&& RaceCanvas.levelTypes[RaceCanvas.level] != 4) {
						// carPositions holds 50 slots of (x, y, state). -1 is empty and -2 is a
						// car playing its removal animation.
						for (int i = 0; i < 50; ++i) {
							if (RaceCanvas.carPositions[i * 3 + 2] != -1
									&& RaceCanvas.carPositions[i * 3 + 2] != -2) {
								final int screenX = RaceCanvas.carPositions[i * 3]
										- RaceCanvas.cameraPos[0] >> 16;
								int screenY = RaceCanvas.carPositions[i * 3 + 1]
										- RaceCanvas.cameraPos[1] >> 16;
								if (screenX >= -24 && screenX <= 240 && screenY >= -24
										&& screenY <= 192) {
									screenY += 48;
									if (RaceCanvas.level >= 5) {
										RaceCanvas.gearSprite.drawAnimationTransformed(g, 0,
												RaceCanvas.currentTime, screenX,
												screenY, 0, true);
									} else {
										RaceCanvas.gearSprite.drawAnimationTransformed(g, 1,
												RaceCanvas.currentTime, screenX,
												screenY, 0, true);
									}
								}
							} else if (RaceCanvas.carPositions[i * 3 + 2] == -2) {
								final int screenX = RaceCanvas.carPositions[i * 3]
										- RaceCanvas.cameraPos[0] >> 16;
								int screenY = RaceCanvas.carPositions[i * 3 + 1]
										- RaceCanvas.cameraPos[1] >> 16;
								if (screenX >= -24 && screenX <= 240 && screenY >= -24
										&& screenY <= 192) {
									screenY += 48;
									if (RaceCanvas.level >= 5) {
										if (RaceCanvas.gearSprite.drawAnimationTransformed(g, 2,
												RaceCanvas.hitAnimationTime, screenX,
												screenY, 0, false) != -1) {
											RaceCanvas.hitAnimationTime += 80;
											// While the removal animation runs, the slot is kept
											// and the clearing below is skipped.
											continue;
										}
									} else if (RaceCanvas.gearSprite.drawAnimationTransformed(g, 3,
											RaceCanvas.hitAnimationTime, screenX,
											screenY, 0, false) != -1) {
										RaceCanvas.hitAnimationTime += 80;
										continue;
									}
								}
								// The slot is freed when the animation ends or the car is off
								// screen, and the chase target and animation clock are reset with
								// it.
								RaceCanvas.carPositions[i * 3] = 0;
								RaceCanvas.carPositions[i * 3 + 1] = 0;
								RaceCanvas.carPositions[i * 3 + 2] = -1;
								RaceCanvas.pendingCar = -1;
								RaceCanvas.hitAnimationTime = 0;
							}
						}
					}
					if (RaceCanvas.levelTypes[RaceCanvas.level] == 4) {
						// rivalSpeed is 2 while the rival is slowed. blinkTimer counts down once per paint,
						// and on reaching zero it is reloaded to 16 and the slowdown ends.
						if (RaceCanvas.rivalSlowed) {
							RaceCanvas.rivalSpeed = 2;
							if (--RaceCanvas.blinkTimer <= 0) {
								RaceCanvas.blinkTimer = 16;
								RaceCanvas.rivalSlowed = false;
							}
						} else {
							RaceCanvas.rivalSpeed = 5;
						}
					}
					// the target is drawn behind the player when it is higher on screen
					if (RaceCanvas.levelTypes[RaceCanvas.level] == 2
							|| RaceCanvas.levelTypes[RaceCanvas.level] == 4) {
						final int targetY = RaceCanvas.rivalPosition[1];
						PlayerCar.getInstance();
						if (targetY < PlayerCar.position[1]) {
							final int screenX = RaceCanvas.rivalPosition[0]
									- RaceCanvas.cameraPos[0] >> 16;
							final int screenY = RaceCanvas.rivalPosition[1]
									- RaceCanvas.cameraPos[1] >> 16;
							// The heading is halved into a frame number. Headings above 180 count
							// back from 12 and are drawn with transform 2.
							int frame = RaceCanvas.rivalAngle
									/ PlayerCar.angleStep >> 1;
							int transform = 0;
							if (RaceCanvas.rivalAngle > 180) {
								frame = 12 - (RaceCanvas.rivalAngle / PlayerCar.angleStep >> 1);
								transform = 2;
							}
							// While blinkTimer is positive, the target is hidden on odd counts,
							// which makes it flash. dialogActive 1 keeps it visible.
							if (screenX >= -24 && screenX <= 240 && screenY >= -24
									&& screenY <= 192
									&& (RaceCanvas.blinkTimer <= 0
											|| RaceCanvas.blinkTimer % 2 == 0
											|| RaceCanvas.dialogActive == 1)) {
								if (RaceCanvas.level == 10) {
									RaceCanvas.bossSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								} else {
									RaceCanvas.enemyCarSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								}
							}
						}
					}
					if (RaceCanvas.gameMode == 2 && RaceCanvas.carWrecked) {
						PlayerCar.getInstance().drawFinished(g);
					} else {
						PlayerCar.getInstance().draw(g);
					}
					// A target at or below the player's y is drawn after the player so it overlaps
					// it.
					if (RaceCanvas.levelTypes[RaceCanvas.level] == 2
							|| RaceCanvas.levelTypes[RaceCanvas.level] == 4) {
						final int targetY = RaceCanvas.rivalPosition[1];
						PlayerCar.getInstance();
						if (targetY >= PlayerCar.position[1]) {
							final int screenX = RaceCanvas.rivalPosition[0]
									- RaceCanvas.cameraPos[0] >> 16;
							final int screenY = RaceCanvas.rivalPosition[1]
									- RaceCanvas.cameraPos[1] >> 16;
							int frame = RaceCanvas.rivalAngle
									/ PlayerCar.angleStep >> 1;
							int transform = 0;
							if (RaceCanvas.rivalAngle > 180) {
								frame = 12 - (RaceCanvas.rivalAngle / PlayerCar.angleStep >> 1);
								transform = 2;
							}
							if (screenX >= -24 && screenX <= 240 && screenY >= -24
									&& screenY <= 192
									&& (RaceCanvas.blinkTimer <= 0
											|| RaceCanvas.blinkTimer % 2 == 0
											|| RaceCanvas.dialogActive == 1)) {
								if (RaceCanvas.level == 10) {
									RaceCanvas.bossSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								} else {
									RaceCanvas.enemyCarSprites
											.drawAnimationTransformed(g, frame,
													RaceCanvas.currentTime,
													screenX, screenY + 48, transform, true);
								}
							}
						}
					}
					PlayerCar.drawEffects(g);
					g.setColor(65280);
					g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					g.drawImage(RaceCanvas.hudImage, 0, 0, 20);
					final int lifeWidth = RaceCanvas.lifeImage.getWidth();
					PlayerCar.getInstance();
					// Health is read as thousandths of a full bar, and the clip reveals that share
					// of the image. Example: width 60 and health 250 show 15 pixels.
					final int lifeShown = lifeWidth * PlayerCar.getHealth()
							/ 1000;
					g.setClip(Mid.hudLayout[2], Mid.hudLayout[3], lifeShown, 20);
					g.drawImage(RaceCanvas.lifeImage, Mid.hudLayout[2],
							Mid.hudLayout[3], 20);
					g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					if (RaceCanvas.levelTypes[RaceCanvas.level] == 0) {
						PlayerCar.getInstance();
						RaceCanvas.hudFont.drawString(g, formatNumber(PlayerCar.getCollected(), 2),
								Mid.hudLayout[6], Mid.hudLayout[7], 20);
					}
					if (RaceCanvas.level == 6) {
						RaceCanvas.hudFont.drawString(g, formatNumber(RaceCanvas.hitCount, 2),
								Mid.hudLayout[6], Mid.hudLayout[7], 20);
					}
					String text = formatNumber(this.score, 7);
					RaceCanvas.hudFont.drawString(g, text, Mid.hudLayout[14], Mid.hudLayout[15], 20);
					if (RaceCanvas.levelTypes[RaceCanvas.level] != 2
							|| RaceCanvas.level == 6) {
						if (RaceCanvas.gameMode == 0) {
							text = formatNumber(RaceCanvas.timeLimits[RaceCanvas.level], 4);
						} else if (RaceCanvas.gameMode != 2
								&& RaceCanvas.gameMode != 3) {
							if (RaceCanvas.levelTypes[RaceCanvas.level] != 2) {
								text = formatNumber(this.timeLeft, 4);
							}
						} else {
							text = formatNumber(0, 4);
						}
						if (RaceCanvas.levelTypes[RaceCanvas.level] != 2) {
							RaceCanvas.hudFont
									.drawString(g, text, Mid.hudLayout[10], Mid.hudLayout[11], 20);
						}
					}
					if (RaceCanvas.level >= 5) {
						RaceCanvas.gearSprite.drawAnimationTransformed(g, 6, 0L,
								Mid.hudLayout[28], Mid.hudLayout[29], 0, false);
					} else if (RaceCanvas.level == 2) {
						RaceCanvas.gearSprite.drawAnimationTransformed(g, 6,
								110L, Mid.hudLayout[28], Mid.hudLayout[29], 0,
								false);
					}
					// pulse flips every 640 ms. Minimap dots alternate between 2x2 and 4x4,
					// centred by an offset of 1 or 2.
					final int pulse = (int) (RaceCanvas.currentTime / 640L);
					g.setColor(65535);
					g.fillRect(Mid.radarCenter[0] - 1 * (1 + pulse % 2),
							Mid.radarCenter[1] - 1 * (1 + pulse % 2),
							1 * (2 + 2 * (pulse % 2)),
							1 * (2 + 2 * (pulse % 2)));
					if (RaceCanvas.levelTypes[RaceCanvas.level] != 2
							&& RaceCanvas.levelTypes[RaceCanvas.level] != 3
							&& RaceCanvas.levelTypes[RaceCanvas.level] != 4) {
						g.setColor(-13312);
						for (int i = 0; RaceCanvas.carPositions != null
								&& i < 50; ++i) {
							if (RaceCanvas.carPositions[i * 3 + 2] != -1) {
								final int carX = RaceCanvas.carPositions[i * 3];
								PlayerCar.getInstance();
								// Minimap dots are relative to the player at one dot per 12 world
								// pixels. A car 120 pixels to the right lands 10 dots right of
								// centre.
								final int dotX = (carX - PlayerCar.position[0] >> 16) / 12;
								final int carY = RaceCanvas.carPositions[i * 3 + 1];
								PlayerCar.getInstance();
								drawDot(g, dotX,
										(carY - PlayerCar.position[1] >> 16) / 12, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
					} else {
						if (RaceCanvas.levelTypes[RaceCanvas.level] == 2
								|| RaceCanvas.levelTypes[RaceCanvas.level] == 4) {
							g.setColor(-16759553);
							final int targetX = RaceCanvas.rivalPosition[0];
							PlayerCar.getInstance();
							final int dotX = (targetX - PlayerCar.position[0] >> 16) / 12;
							final int targetY = RaceCanvas.rivalPosition[1];
							PlayerCar.getInstance();
							drawDot(g, dotX, (targetY - PlayerCar.position[1] >> 16) / 12, 23,
									1 * (2 + 2 * (pulse % 2)));
						}
						if (RaceCanvas.level == 10) {
							g.setColor(-1);
							// Checkpoints are stored as (x, y) pairs at index i << 1. The finish
							// is the last pair, count - 1.
							final int finishX = RaceCanvas.checkpoints[RaceCanvas.checkpointCounts[RaceCanvas.currentSlot] - 1 << 1];
							PlayerCar.getInstance();
							final int dotX = (finishX - PlayerCar.position[0] >> 16) / 12;
							final int finishY = RaceCanvas.checkpoints[(RaceCanvas.checkpointCounts[RaceCanvas.currentSlot] - 1 << 1) + 1];
							PlayerCar.getInstance();
							final int dotY = (finishY - PlayerCar.position[1] >> 16) / 12;
							// A checkpoint whose x or y has a zero integer part is not plotted.
							if (finishX >> 16 != 0 && finishY >> 16 != 0) {
								drawDot(g, dotX, dotY, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
						if (RaceCanvas.level == 5 || RaceCanvas.level == 6) {
							g.setColor(-16711936);
							for (int i = 0; i < RaceCanvas.hotspotCount; ++i) {
								final int spotX = RaceCanvas.hotspots[i << 2];
								PlayerCar.getInstance();
								// hotspots hold whole pixels rather than 16.16, so only the player
								// position is shifted before dividing.
								final int dotX = (spotX - (PlayerCar.position[0] >> 16)) / 12;
								final int spotY = RaceCanvas.hotspots[(i << 2) + 1];
								PlayerCar.getInstance();
								drawDot(g, dotX,
										(spotY - (PlayerCar.position[1] >> 16)) / 12, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
						g.setColor(-65536);
						// The final checkpoint's dot uses a different colour from the others.
						if (RaceCanvas.checkpointIndex == RaceCanvas.checkpointCounts[RaceCanvas.currentSlot] - 1) {
							g.setColor(-1);
						}
						if (RaceCanvas.checkpointIndex < RaceCanvas.checkpointCounts[RaceCanvas.currentSlot]
								&& RaceCanvas.levelTypes[RaceCanvas.level] != 4) {
							final int checkpointX = RaceCanvas.checkpoints[RaceCanvas.checkpointIndex << 1];
							PlayerCar.getInstance();
							final int dotX = (checkpointX - PlayerCar.position[0] >> 16) / 12;
							final int checkpointY = RaceCanvas.checkpoints[(RaceCanvas.checkpointIndex << 1) + 1];
							PlayerCar.getInstance();
							final int dotY = (checkpointY - PlayerCar.position[1] >> 16) / 12;
							if (RaceCanvas.checkpoints[RaceCanvas.checkpointIndex << 1] >> 16 != 0
									&& RaceCanvas.checkpoints[(RaceCanvas.checkpointIndex << 1) + 1] >> 16 != 0) {
								drawDot(g, dotX,
										dotY, 23,
										1 * (2 + 2 * (pulse % 2)));
							}
						}
					}
					if (RaceCanvas.dialogState == 1) {
						if (RaceCanvas.scrollDirection == 0) {
							Math.min(0, 94 - 94 * RaceCanvas.speechTimer / 5);
						} else {
							Math.max(208, 208 + 94 * (RaceCanvas.speechTimer - 5) / 5);
						}
					}
					if (RaceCanvas.dialogState == 2 && RaceCanvas.currentMessage != null) {
						for (int x = 0; x < 208; x += RaceCanvas.blankImage
								.getWidth()) {
							g.drawImage(RaceCanvas.blankImage, x,
									208, 36);
						}
						RaceCanvas.labelFont.drawString(g,
								RaceCanvas.strings[55], 2, 200, 6);
						if (this.scriptIndex != -1
								&& this.scriptLine < DialogData.scripts[this.scriptIndex].length) {
							RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[56],
									206, 200, 10);
						}
						g.setColor(16750950);
						g.fillRect(Mid.dialogX[RaceCanvas.dialogActive],
								RaceCanvas.hudImage.getHeight()
										+ (RaceCanvas.fontBigWhite.lineHeight + 2),
								Mid.dialogWidth[RaceCanvas.dialogActive],
								Mid.dialogHeight[RaceCanvas.dialogActive]);
						final int nameBarY = RaceCanvas.hudImage.getHeight();
						g.setColor(0);
						g.fillRect(
								0,
								nameBarY,
								208,
								RaceCanvas.fontBigWhite.lineHeight + 2);
						RaceCanvas.fontBigWhite.drawString(
								g,
								RaceCanvas.characterNames[RaceCanvas.characterIndex[RaceCanvas.characterSlot]],
								104,
								nameBarY + 1, 17);
						final int messageX = Mid.dialogX[RaceCanvas.dialogActive];
						final int messageY = RaceCanvas.hudImage.getHeight()
								+ (RaceCanvas.fontBigWhite.lineHeight + 2);
						final short[][] lines = RaceCanvas.labelFont
								.wrapText(RaceCanvas.currentMessage.toCharArray(),
										Mid.dialogWidth[RaceCanvas.dialogActive]);
						RaceCanvas.labelFont
								.drawWrapped(g,
										RaceCanvas.currentMessage
												.toCharArray(),
										messageX,
										messageY,
										Mid.dialogWidth[RaceCanvas.dialogActive],
										Mid.dialogHeight[RaceCanvas.dialogActive], 3, lines);
					}
					if (RaceCanvas.gameMode == 1
							&& RaceCanvas.dialogState != 2) {
						drawArrow(g, 197, 202, 5, false, -1);
					}
					switch (gameMode) {
						case 0 : {
							// The intro arrow animation advances 80 per frame, and only until
							// animProgress reaches 69.
							if (this.animProgress < 69) {
								this.countdownTime += 80;
								countdownSprite.drawAnimationTransformed(g, 0, this.countdownTime, 104,
										104, 0, false);
							}
							this.drawShutter(g, true, 70, 2);
							return;
						}
						case 2 : {
							if (this.scriptIndex == -1) {
								this.drawShutter(g, false, 10, 2);
								return;
							}
							break;
						}
						case 3 : {
							if (this.scriptIndex == -1) {
								this.drawShutter(g, false, 10, 2);
								return;
							}
							break;
						}
						case 4 : {
							g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
							g.setColor(0);
							g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
							g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
							RaceCanvas.fontBigWhite.drawStringInBox(g,
									RaceCanvas.strings[RaceCanvas.screenId], 0,
									0, 208, 15, 3);
							g.setColor(-8947849);
							g.drawLine(0, RaceCanvas.blankImage.getHeight(),
									208, RaceCanvas.blankImage.getHeight());
							g.drawLine(0,
									208 - RaceCanvas.blankImage.getHeight(),
									208, 208 - RaceCanvas.blankImage.getHeight());
							this.paintList(g);
							drawStatusText(g, 1);
							break;
						}
						case 6 : {
							this.drawShutter(g, false, 10, 2);
							return;
						}
						case 7 : {
							this.drawShutter(g, true, 10, 2);
							return;
						}
					}
					break;
				}
				case 3 : {
					g.setColor(0);
					g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					// The game-over image is loaded on the first paint in this state only. The
					// flag keeps later frames from reloading it.
					if (!this.gameOverLoaded) {
						ResourceLoader.getInstance();
						RaceCanvas.gameOverImage = ResourceLoader.loadImage("gameover.png");
						this.gameOverLoaded = true;
					}
					g.drawImage(RaceCanvas.gameOverImage, 104, 104, 3);
					RaceCanvas.gameOverModel.drawAnimation(g, 0, RaceCanvas.currentTime, 104, 34,
							false);
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[19], 2, 200, 6);
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[54], 206, 200, 10);
					break;
				}
				case 4 : {
					g.setColor(0);
					g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
					int frame = 0;
					String str = "    X ";
					if (RaceCanvas.level == 2) {
						frame = 2;
						str = "    X ";
					}
					RaceCanvas.fontSmallYellow.drawString(g, RaceCanvas.strings[67], 104, 31,
							17);
					if (RaceCanvas.levelTypes[RaceCanvas.level] == 0) {
						RaceCanvas.gearSprite.drawFrame(g, frame, Mid.resultIconPos[0],
								Mid.resultIconPos[1], 0);
						// The result shows count times 100. With 12 cars the line reads "    X 12
						// = 1200".
						RaceCanvas.labelFont.drawString(g, str + RaceCanvas.carsToCatch[RaceCanvas.level] + " = "
								+ RaceCanvas.carsToCatch[RaceCanvas.level] * 100,
								104, 83, 17);
					} else if (RaceCanvas.levelTypes[RaceCanvas.level] == 3) {
						RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[127], 104, 62, 17);
						RaceCanvas.labelFont.drawString(g, String.valueOf(RaceCanvas.scoreValues[RaceCanvas.currentSlot]),
								104, 83, 17);
					} else {
						RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[68], 104, 62, 17);
						RaceCanvas.labelFont.drawString(g, String.valueOf(RaceCanvas.scoreValues[RaceCanvas.currentSlot]),
								104, 83, 17);
					}
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[69], 104, 104, 17);
					RaceCanvas.labelFont.drawString(g, String.valueOf(RaceCanvas.savedScore), 104, 124,
							17);
					RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[19], 2, 200, 6);
					// The right soft key label is offered only on levels below 7.
					if (RaceCanvas.level < 7) {
						RaceCanvas.labelFont.drawString(g, RaceCanvas.strings[54], 206, 200, 10);
						break;
					}
					break;
				}
				case 5 : {
					drawSplash(g);
					break;
				}
				case 6 : {
					this.drawCinematicPage(g, this.cinematicId);
					return;
				}
			}
		} catch (Exception ex) {
			System.out.println("Error painting");
			ex.printStackTrace();
		}
	}

	// While set, layoutList keeps the current cursor
	private static boolean busy;

	private void drawPulse(Graphics g, int pulseIndex, long time, int shadeOffset) {
		// Darkens by 0.8 per ms after animationStart. Example: 200 ms with shadeOffset 0 darkens the
		// colour by 170.
		int shade = (int)(320L * (time - animationStart) / 400L) + 10 + shadeOffset;
		g.setColor(adjustBrightness(ringColor, -shade));

		for (int s = 0; s < 1; s++)
		{
			// pulseRadii is used as the box size; offsetting by half of it plus 1 centres the ring
			// on imageX + centerOffsetX, imageY + centerOffsetY.
			g.drawArc(
				imageX + centerOffsetX - (this.pulseRadii[pulseIndex] >> 1) - 1,
				imageY + centerOffsetY - (this.pulseRadii[pulseIndex] >> 1) - 1,
				this.pulseRadii[pulseIndex] + 2,
				this.pulseRadii[pulseIndex] + 2,
				0, 360);
		}
	
		// Second ring, drawn once it has a radius
		if (this.fadeRadii[pulseIndex] > 0)
		{
			// The second ring's shade starts counting 150 ms after the first.
			int secondShade = (int)(350L * (time - animationStart - 150L) / 200L) + 50 + shadeOffset;
			g.setColor(adjustBrightness(ringColor, -secondShade));
			for (int s = 0; s < 1; s++)
				{
				g.drawArc(
					imageX + centerOffsetX - (this.fadeRadii[pulseIndex] >> 1) - 1,
					imageY + centerOffsetY - (this.fadeRadii[pulseIndex] >> 1) - 1,
					this.fadeRadii[pulseIndex] + 2,
					this.fadeRadii[pulseIndex] + 2,
					0, 360);
				}
		}
	}

	// Adjust brightness of a 0xAARRGGBB color
	private static int adjustBrightness(int colorVal, int delta) {
		// Each channel comes back out at the position it came from. Example: 0xFF95ED03 with -40
		// becomes 0xFF6DC500.
		int blue = (colorVal & 255) + delta;
		int green = ((colorVal & 0xFF00) >> 8) + delta;
		int red = ((colorVal & 16711680) >> 16) + delta;
		// The arithmetic shift sign-extends a high alpha; the mask below keeps only its 8 bits.
		int alpha = (colorVal & -16777216) >> 24;
	
		if (blue > 255) blue = 255;
		if (blue < 0) blue = 0;
		if (green > 255) green = 255;
		if (green < 0) green = 0;
		if (red > 255) red = 255;
		if (red < 0) red = 0;
		alpha = alpha & 255;
		blue = blue & 255;
		green = green & 255;
		red = red & 255;
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	// Draws the labels in the bottom-left and bottom-right corners chosen by the flag bits.
	public static void drawStatusText(Graphics g, int softKeys) {
		BitmapFont f = labelFont;

		// Bit 1 takes precedence over bit 32 on the left. On the right the order is 2, 4, 8, 16,
		// then 64, and only one label is drawn.
		if ((softKeys & 1) == 1) {
			f.drawString(g, strings[50], 2, 200, 6);
		} else if ((softKeys & 32) == 32) {
			f.drawString(g, strings[24], 2, 200, 6);
		}

		if ((softKeys & 2) == 2) {
			f.drawString(g, strings[51], 206, 200, 10);
		} else if ((softKeys & 4) == 4) {
			f.drawString(g, strings[52], 206, 200, 10);
		} else if ((softKeys & 8) == 8) {
			f.drawString(g, strings[53], 206, 200, 10);
		} else if ((softKeys & 16) == 16) {
			f.drawString(g, strings[17], 206, 200, 10);
		} else if ((softKeys & 64) == 64) {
			f.drawString(g, strings[25], 206, 200, 10);
		}
	}

	/**
	 * Lays out a list of equally tall items. While busy, the current
	 * cursor is kept; otherwise the cursor starts at the first item.
	 */
	private void layoutList(
		int mode,
		int[] rect,
		int itemCount,
		int itemHeight,
		int gap,
		boolean centered,
		int tab,
		short[] unused)
	{
		// tab goes on to become scrollMode: 0 moves a cursor, 1 scrolls freely. Offset -1 lets
		// setupList place the list.
		if (busy)
		{
			this.layoutListSized(mode, rect, itemCount, itemHeight, gap, centered, tab, this.cursor, -1, null);
			return;
		}
	
		this.layoutListSized(mode, rect, itemCount, itemHeight, gap, centered, tab, 0, -1, null);
	}

	/**
	 * Builds a uniform height table and passes it on to setupList.
	 */
	private void layoutListSized(int type, int[] rect, int itemCount, int itemHeight, int gap, boolean centered,
			int tab, int cursorIndex, int offset, short[] groups) {
			// itemCount must be at least 1; setupList reads heights[0].
			int[] heights = new int[itemCount];
			for (int idx = 0; idx < heights.length; idx++) {
				heights[idx] = itemHeight;
			}
			setupList(type, rect, heights, gap, centered, tab, cursorIndex, offset, groups);
		}
	
	/**
	 * Lays the item heights out at gap intervals inside rect and sets up
	 * the scroll bounds and the scrollable flag. An offset of -1 places the
	 * list at its first visible item.
	 */
	private void setupList(
		int type,
		int[] rect,
		int[] heights,
		int gap,
		boolean centered,
		int tab,
		int cursorIndex,
		int offset,
		short[] groups)
	{
		this.listMode = type;
		this.clipX = rect[0];
		this.clipY = rect[1] + this.arrowMargin;
		this.clipWidth = rect[2];
		this.clipHeight = rect[3] - (this.arrowMargin << 1);
		this.itemGroups = groups;
	
		if (this.itemGroups != null)
		{
			this.clipY += this.arrowSize;
			this.clipHeight -= this.arrowSize << 1;
		}
	
		this.itemHeights = heights;
		this.itemGap = gap;
		this.scrollMode = tab;
		this.highlightEnabled = true;
		if (this.scrollMode == 1)
		{
			this.highlightEnabled = true;
		}
	
		this.cursor = cursorIndex;
		this.firstVisible = 0;
		this.scrollOffset = offset;
		this.scrollEnabled = true;
		this.contentHeight = this.measureItems(this.itemHeights.length - 1, true);
		boolean sameHeight = true;
		int firstHeight = this.itemHeights[0];
	
		for (int idx = 1; idx < this.itemHeights.length && sameHeight; idx++)
		{
			if (firstHeight != this.itemHeights[idx])
			{
				sameHeight = false;
			}
		}
	
		if (this.contentHeight <= this.clipHeight)
		{
			// Shift binds looser than minus, so this is (clipHeight - contentHeight) / 2; a short
			// list is centred in the clip and scrolling is turned off.
			this.scrollOffset = this.clipY + (this.clipHeight - this.contentHeight >> 1);
			this.scrollEnabled = false;
		}
		else
		{
			int fitHeight;
			if (centered && sameHeight)
			{
				// Shrink the clip to whole rows and center it
				int rowCount = this.clipHeight / (this.itemHeights[0] + gap);
				// Trims the clip to whole rows. Example: clipHeight 210, rows 20 high, gap 8: 7
				// rows take 196, and 196 + 20 > 210, so fitHeight is 188 and clipY moves down 11.
				int rowsHeight = rowCount * (this.itemHeights[0] + gap);
	
				if (rowsHeight + this.itemHeights[0] <= this.clipHeight)
				{
					fitHeight = rowsHeight + this.itemHeights[0];
				}
				else
				{
					fitHeight = rowsHeight - gap;
				}
	
				this.clipY += this.clipHeight - fitHeight >> 1;
				this.clipHeight = fitHeight;
			}
	
			if (this.scrollOffset == -1)
			{
				// firstVisible is 0 here, so this is clipY: the list starts at its first item.
				this.scrollOffset = this.clipY - this.measureItems(this.firstVisible - 1, true);
			}
		}
	
		this.updateVisibleRange();
	}

	private void updateVisibleRange()
	{
		this.firstVisible = -1;
		this.lastVisible = this.itemHeights.length - 1;
		int cumY = this.scrollOffset;
	
		for (int idx = 0; idx < this.itemHeights.length; idx++)
		{
			// firstVisible is the first item whose bottom passes clipY; lastVisible is the last
			// one that starts above the clip's bottom.
			if (this.firstVisible == -1 && cumY + this.itemHeights[idx] > this.clipY)
			{
				this.firstVisible = idx;
			}
	
			if (cumY >= this.clipY + this.clipHeight)
			{
				this.lastVisible = idx - 1;
				return;
			}
	
			cumY += this.itemHeights[idx] + this.itemGap;
		}
	}

	// Total height of items 0..target; the gap after target counts only when includeTrailingGap is set
	private int measureItems(int target, boolean includeTrailingGap)
	{
		int total = 0;
	
		// A target of -1 gives 0. The gap after the last item is never counted. Example: heights
		// {20,20,20}, gap 8: (1,false) is 48, (1,true) is 56, (2,true) is 76.
		for (int idx = 0; idx <= target && idx < this.itemHeights.length; idx++)
		{
			total += this.itemHeights[idx];
	
			if (idx < this.itemHeights.length - 1 && (idx < target || includeTrailingGap))
			{
				total += this.itemGap;
			}
		}
	
		return total;
	}

	private void scrollByKey(int key)
	{
		this.lastTime = currentTime;
		this.pendingKey = key;
	
		if (this.scrollMode == 0)
		{
			int bottomY;
	
			if (this.pendingKey == 0)
			{
				this.cursor = (this.cursor + 1) % this.itemHeights.length;
	
				if (!this.scrollEnabled)
				{
					return;
				}
	
				if (this.cursor != 0 && (this.contentHeight <= this.clipHeight || this.cursor < this.lastVisible))
				{
					if (this.cursor < this.lastVisible - 1 || this.scrollOffset + this.measureItems(this.lastVisible, false) <= this.clipY + this.clipHeight)
					{
						return;
					}
				}
				else
				{
					// Aims to leave the item after the cursor in view; when the cursor wrapped to
					// 0 the offset is pinned to clipY below, which returns the list to its top.
					this.lastVisible = this.cursor + 1;
	
					if (this.lastVisible > this.itemHeights.length - 1)
					{
						this.lastVisible = this.itemHeights.length - 1;
					}
				}
	
				this.scrollOffset = this.clipY + this.clipHeight - this.measureItems(this.lastVisible, false);
				bottomY = this.measureItems(this.cursor - 1, true);
	
				if (this.scrollOffset + bottomY < this.clipY)
				{
					this.scrollOffset = this.clipY - bottomY;
				}
	
				if (this.scrollOffset > this.clipY)
				{
					this.scrollOffset = this.clipY;
				}
			}
			else if (this.pendingKey == 1)
			{
				// Adding the length before the modulo keeps the index non-negative: with 5 items,
				// cursor 0 wraps to 4.
				this.cursor = (this.cursor + this.itemHeights.length - 1) % this.itemHeights.length;
	
				if (!this.scrollEnabled)
				{
					return;
				}
	
				if (this.cursor == this.itemHeights.length - 1)
				{
					bottomY = this.clipY + this.clipHeight;
					this.firstVisible = this.cursor;
	
					// Walks back from the last item until the clip is filled; the loop stops one
					// index above the topmost item it counted.
					while (bottomY > this.clipY && this.firstVisible >= 0)
					{
						bottomY -= this.itemHeights[this.firstVisible] + this.itemGap;
						--this.firstVisible;
					}
				}
				else if (this.contentHeight <= this.clipHeight || this.cursor > this.firstVisible)
				{
					if (this.cursor != this.firstVisible + 1 || this.scrollOffset + this.measureItems(this.firstVisible - 1, false) >= this.clipY)
					{
						return;
					}
				}
				else
				{
					// Keeps the item before the cursor in view above it, never below index 0.
					this.firstVisible = this.cursor - 1;
	
					if (this.firstVisible < 0)
					{
						this.firstVisible = 0;
					}
				}
	
				this.scrollOffset = this.clipY - this.measureItems(this.firstVisible - 1, true);
				bottomY = this.measureItems(this.cursor, false);
	
				if (this.scrollOffset + bottomY > this.clipY + this.clipHeight)
				{
					this.scrollOffset = this.clipY + this.clipHeight - bottomY;
				}
	
				if (this.scrollOffset + this.contentHeight < this.clipY + this.clipHeight)
				{
					this.scrollOffset = this.clipY;
				}
			}
		}
		else if (this.scrollMode == 1)
		{
	
			if (this.listMode == 2)
			{
				return;
			}
	
			if (!this.scrollEnabled)
			{
				return;
			}
	
			if (this.pendingKey == 0)
			{
				// Free scrolling moves 16 pixels per key and is clamped so the content never
				// leaves a gap at the clip's bottom or top.
				this.scrollOffset -= 16;
	
				if (this.scrollOffset + this.contentHeight < this.clipY + this.clipHeight)
				{
					this.scrollOffset = this.clipY + this.clipHeight - this.contentHeight;
				}
			}
			else if (this.pendingKey == 1)
			{
				this.scrollOffset += 16;
	
				if (this.scrollOffset > this.clipY)
				{
					this.scrollOffset = this.clipY;
				}
			}
		}
	
		this.updateVisibleRange();
	}

	private void paintList(Graphics g)
	{
		int itemY = this.scrollOffset;
	
		// Skips the heights of items above the visible range to find the first drawn row.
		for (int idx = 0; idx < this.firstVisible; idx++)
		{
			itemY += this.itemHeights[idx] + this.itemGap;
		}
	
		for (int index = this.firstVisible; index <= this.lastVisible; index++)
		{
			// The clip is reset for every item because the mode 3 case narrows it.
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			boolean selected = false;
	
			if (this.highlightEnabled)
			{
				selected = index == this.cursor;
			}
	
			String label;
	
			switch (this.listMode)
			{
				case 0:
					if (screenId == 3)
					{
						label = Mid.languageNames[this.currentItems[index]];
					}
					else if (screenId == 8)
					{
						label = strings[this.currentItems[index]];
						// Item 47 gets one of two suffix labels, chosen by Mid.soundEnabled
						if (this.currentItems[index] == 47)
						{
							if (Mid.soundEnabled) label += " " + strings[24];
							else label += " " + strings[25];
						}
					}
					else
					{
						label = strings[this.currentItems[index]];
					}
	
					if (selected)
					{
						fontBigRed.drawString(g, label, 104, itemY, 17);
					}
					else
					{
						fontBigWhite.drawString(g, label, 104, itemY, 17);
					}
	
					break;
	
				case 2:
					if (this.listMode == 2)
					{
						boolean blink = false;
	
						if (index == this.listIndex)
						{
							// (t / 80) >> 1 toggles every 160 ms, so the selected track blinks in
							// a 320 ms cycle.
							blink = (currentTime / 80L >> 1) % 2L == 0L;
						}
	
						if (blink)
						{
							fontBigRed.drawString(g, (index + 1) + ". " + Mid.scores[index], 104, itemY, 17);
						}
						else
						{
							fontBigWhite.drawString(g, (index + 1) + ". " + Mid.scores[index], 104, itemY, 17);
						}
					}
	
					break;
	
				case 3:
				case 4:
					int boxWidth = this.listMode == 3 ? 208 : 87;
					int boxX = 52 - (boxWidth >> 1);
	
					if (this.listMode == 3)
					{
						g.setClip(0, this.clipY, 208, this.clipHeight);
	
						if (index != 3)
						{
							iconSet.drawFrameAnchored(g, index, 26, itemY, 0, 17);
						}
						else
						{
							// Item 3 is drawn with an animated sprite instead of an iconSet frame.
							iconSet.drawAnimationTransformed(g, 1, currentTime, 26, itemY + (iconSet.frameHeight(1) >> 1), 0, true);
						}
	
						// Item i shows strings[i + 35].
						labelFont.drawStringInBox(g, strings[index + 35], 52, itemY, 156, this.itemHeights[index], 20);
					}
					else
					{
						int top = Math.max(this.clipY, itemY);
						int visibleHeight = Math.min(itemY + this.itemHeights[index], this.clipY + this.clipHeight) - top;
						g.setClip(boxX, top, boxWidth, visibleHeight);
	
						g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
						labelFont.drawStringInBox(g, strings[index + 35], 104, itemY, 104, this.itemHeights[index], 20);
					}
	
					break;
	
				default:
					break;
			}
	
			itemY += this.itemHeights[index] + this.itemGap;
		}
	
		// Clears the list clip; the arrows and group labels sit in the margins outside it.
		g.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
	
		// The up arrow shows while content lies above the clip, the down arrow while it runs past
		// the clip's bottom.
		if (this.scrollOffset < this.clipY)
		{
			drawArrow(g, this.clipX + (this.clipWidth >> 1), this.clipY - this.arrowMargin + this.arrowRadius, this.arrowDepth, true, -1);
	
			if (this.itemGroups != null && this.firstVisible > 0)
			{
				fontBigWhite.drawString(g, strings[this.itemGroups[this.firstVisible - 1]], this.clipX + (this.clipWidth >> 1), this.clipY - this.arrowMargin - (this.arrowSize >> 1), 3);
			}
		}
	
		if (this.contentHeight + this.scrollOffset - this.clipY > this.clipHeight)
		{
			drawArrow(g, this.clipX + (this.clipWidth >> 1), this.clipY + this.clipHeight + this.arrowRadius, this.arrowDepth, false, -1);
	
			if (this.itemGroups != null && this.lastVisible < this.itemGroups.length - 1)
			{
				fontBigWhite.drawString(g, strings[this.itemGroups[this.lastVisible + 1]], this.clipX + (this.clipWidth >> 1), this.clipY + this.clipHeight + this.arrowMargin + (this.arrowSize >> 1), 3);
			}
		}
	
		g.setColor(-16777216);
	}

	// White triangle, one line per row; points up or down
	private static void drawArrow(Graphics g, int x, int y, int size, boolean up, int flip)
	{
		g.setColor(-1);
		int apexRow = 0;
	
		if (!up)
		{
			apexRow = size - 1;
		}
	
		for (int j = 0; j < size; j++)
		{
			// Row j spans 2·|apexRow − j| + 1 pixels: an up arrow widens from its apex down, a down
			// arrow narrows. With size 4 the rows are 1, 3, 5, 7 wide.
			g.drawLine(x - (apexRow - j), y + j, x + (apexRow - j), y + j);
		}
	}

	private static void startAnimation(int index)
	{
		animationStart = currentTime;
		phase++;
	}

	// Build the ARGB frame of glow ring ringIndex: a growing radial glow
	private static void buildGlowImage(int ringIndex, long time)
	{
		// Both values grow with the time since startAnimation: the radius reaches 35, half of 70,
		// at 150 ms, and fadeIn reaches 255 at 255 ms. At 0 ms the radius is 0, no pixel passes
		// the test, and the division below is never reached.
		int fadeIn = (int)(150L * (time - animationStart) / 150L);
		int radius = (int)(35L * (time - animationStart) / 150L);
		if (fadeIn > 255)
		{
			fadeIn = 255;
		}
	
		int glow = adjustBrightness(highlightColor, fadeIn);
		int fade = 200 - fadeIn;
	
		int size = 70;
		for (int row = 0; row < size; row++)
		{
			for (int col = 0; col < size; col++)
			{
				// Distance from center for radial gradient
				int dx = col - 35;
				int dy = row - 35;
				int distSq = dx * dx + dy * dy;
	
				// Pixels outside the radius are left as they were. frameBuffers[ringIndex] must hold
				// 70 × 70 = 4900 ints.
				if (distSq < radius * radius)
				{
					// bright at center, dark at edges
					int intensity = 255 - (distSq * 255) / (radius * radius);
					// Example at 100 ms: fadeIn 100, so fade is 100, and the centre pixel gets
					// alpha (255 + 100) / 2 = 177.
					int alpha = (intensity + fade) / 2;
					if (alpha > 255) alpha = 255;
	
					int pixel = (alpha << 24) | (glow & 0x00FFFFFF);
					frameBuffers[ringIndex][row * size + col] = pixel;
				}
			}
		}
	}

	private static void fillFadeBuffer(int color)
	{
		// Fills the first row, then copies it into each later row; fadeBuffer must hold bufferSize
		// × bufferHeight ints.
		for (int fillIdx = 0; fillIdx < bufferSize; fillIdx++)
		{
			fadeBuffer[fillIdx] = color;
		}
	
		// Fill in remaining rows
		for (int v = 1; v < bufferHeight; v++)
		{
			System.arraycopy(fadeBuffer, 0, fadeBuffer, v * bufferSize, bufferSize);
		}
	}

	private static void setGameState(byte state)
	{
		keyMap.reset();
		gameState = state;
		if (state == 5) lastIdleTime = currentTime;
	}

	private void setGameMode(byte mode, long time)
	{
		// lastMode is saved only on first entry to mode 4, so re-entering does not overwrite the
		// mode to go back to.
		if (mode == 4 && gameMode != 4)
		{
			keyMap.reset();
			lastMode = gameMode;
		}
	
		PlayerCar.getInstance().steer(0, 0);
	
		if (mode == 1)
		{
			PlayerCar.getInstance().setMode(1);
		}
	
		gameMode = mode;
	}

	private void changeScreen(byte newScreenId, byte flags)
	{
		keyMap.reset();
		pendingKey = -1;

		// Going to screen 0 empties the back stack.
		if (newScreenId == 0) backStackTop = -1;

		// Push the current screen on the back stack when flag 4 is set
		if (newScreenId != screenId && (flags & 0x4) == 4 && this.backStackTop < 9)
		{
			this.backStackTop++;
			int ptr = this.backStackTop * 10;
			this.backStack[ptr++] = screenId;
			this.backStack[ptr++] = screenFlags;
			writeInt(this.backStack, ptr, this.cursor);
			ptr += 4;
			writeInt(this.backStack, ptr, this.scrollOffset);
		}

		screenId = newScreenId;
		screenFlags = flags;
		loadScreenItems();

		if (newScreenId == 100)
		{
			this.layoutList(2, this.listRect, this.currentItems.length, fontBigWhite.lineHeight, fontBigWhite.lineHeight, false, 1, null);
		}
		else if (newScreenId == 9)
		{
			int[] rowHeights = new int[this.currentItems.length];

			for (short idx = 0; idx < rowHeights.length; idx++)
			{
				String title = strings[idx + 35];
				// Row height is the wrapped line count at 156 px times the line pitch, at least
				// 21.
				rowHeights[idx] = (labelFont.wrapText(title.toCharArray(), 156).length * (labelFont.lineSpacing + labelFont.lineHeight));

				if (rowHeights[idx] < 21)
				{
					rowHeights[idx] = 21;
				}
			}

			this.setupList(3, this.listRect, rowHeights, labelFont.lineHeight, false, 1, 0, -1, null);
		}
		else
		{
			this.layoutList(0, this.listRect, this.currentItems.length, fontBigWhite.lineHeight, 8, true, 0, null);
		}
	}


	private void restoreScreen()
	{
		// Pops the top entry; backStackTop must be at least 0. The stored cursor and offset are
		// reused, so the list does not re-centre.
		int ptr = this.backStackTop * 10;
		screenId = this.backStack[ptr++];
		screenFlags = this.backStack[ptr++];
		this.cursor = readInt(this.backStack, ptr);
		ptr += 4;
		this.scrollOffset = readInt(this.backStack, ptr);
		this.backStackTop--;
		this.loadScreenItems();
		if (screenId == 100)
		{
			this.layoutList(2, this.listRect, this.currentItems.length, fontBigWhite.lineHeight, fontBigWhite.lineHeight, false, 1, null);
		}
		else
		{
			this.layoutListSized(0, this.listRect, this.currentItems.length, fontBigWhite.lineHeight, 8, true, 0, this.cursor, this.scrollOffset, null);
		}
	}

	private void loadScreenItems()
	{
		switch (screenId)
		{
		case 3: this.currentItems = Mid.languageItems; break;
		case 9:
			{
				this.currentItems = new short[4];
				for (short idx = 0; idx < this.currentItems.length; idx++) this.currentItems[idx] = idx;
				break;
			}
		case 10:
			{
				this.currentItems = new short[4];
				for (short idx = 0; idx < this.currentItems.length; idx++) this.currentItems[idx] = idx;
				break;
			}
		case 100: case 101: case 102:
			{
				this.currentItems = new short[5];
				for (short idx = 0; idx < 5; idx++) this.currentItems[idx] = idx;
				break;
			}
		default: this.currentItems = screenItems[screenId]; break;
		}
		switch (screenId)
		{
		case 0:
			this.listRect[0] = 0;
			this.listRect[1] = -33;
			this.listRect[2] = 208;
			this.listRect[3] = 226;
			break;
		case 8:
			this.listRect[0] = 0;
			this.listRect[1] = -10;
			this.listRect[2] = 208;
			this.listRect[3] = 226;
			break;
		case 9:
			this.listRect[0] = 0;
			this.listRect[1] = 20;
			this.listRect[2] = 208;
			this.listRect[3] = 178;
			break;
		case 10:
			this.listRect[0] = 0;
			this.listRect[1] = 15;
			this.listRect[2] = 208;
			this.listRect[3] = 178;
			break;
		default:
			this.listRect[0] = 0;
			this.listRect[1] = -33;
			this.listRect[2] = 208;
			this.listRect[3] = 226;
		}
	}

	// Big-endian int store
	private static void writeInt(byte[] buffer, int offset, int value)
	{
		buffer[offset] = (byte)(value >> 24);
		buffer[offset + 1] = (byte)(value >> 16 & 0xFF);
		buffer[offset + 2] = (byte)(value >> 8 & 0xFF);
		buffer[offset + 3] = (byte)(value & 0xFF);
	}

	// Big-endian int load
	private static int readInt(byte[] data, int offset)
	{
		// Masking each byte keeps sign extension out of the result; -1 written by writeInt reads
		// back as -1.
		int v0 = (data[offset] & 0xFF) << 24;
		int v1 = (data[offset + 1] & 0xFF) << 16;
		int v2 = (data[offset + 2] & 0xFF) << 8;
		int v3 = data[offset + 3] & 0xFF;
		return v0 | v1 | v2 | v3;
	}

	private static void playSound(byte soundId, int flags)
	{
		// Blocks only a second call within the same millisecond. The current sound is stopped
		// before a new one plays, and nothing plays unless Mid.soundEnabled is set.
		if (Mid.soundEnabled && System.currentTimeMillis() - soundStartTime > 0L)
		{
			SoundManager.getInstance().stop();
			SoundManager.getInstance();
			SoundManager.play(soundId);
			soundStartTime = System.currentTimeMillis();
		}
	}

    /**
     * Runs on every level start, but only the first call loads resources. Later calls just restart
     * the level.
     */
    private void loadAssets() {
        // References are dropped before each Cleanup.run call so those objects are unreachable
        // when it runs.
        unloadMenu();
        gameOverModel = null;
        gameOverLoaded = false;
        Cleanup.run();

        gameOverImage = null;
        Cleanup.run();

        // Resources are loaded only once; later calls just restart the level
        if (!initialized) {
            loading = true;
            loadSteps = 18;
            frameCounter = 0;
            flushFrame();

            if (loseSound == -1) {
                loseSound = SoundManager.getInstance().load("lose.mid");
                ResourceLoader.getInstance();
            }
            flushFrame();

            if (missSound == -1) {
                missSound = SoundManager.getInstance().load("missCom.mid");
                ResourceLoader.getInstance();
            }
            flushFrame();

            // level must be a valid index into levelTracks. This runs only on the first call, so
            // later levels do not call loadLevel here.
            loadLevel(levelTracks[level]);
            flushFrame();

            // 228x180 off-screen image. mapBufferGraphics draws into it.
            mapBuffer = Image.createImage(228, 180);
            mapBufferGraphics = mapBuffer.getGraphics();
            flushFrame();

            obstacles = new Sprite(ResourceLoader.getInstance().loadBytes("obstacles.ajo"), 0);
            flushFrame();

            cabrio = new Sprite(ResourceLoader.getInstance().loadBytes("cabrio.ajo"), 0);
            flushFrame();

            enemyCarSprites = new Sprite(ResourceLoader.getInstance().loadBytes("car_rival.ajo"), 0);
            flushFrame();

            bossSprites = new Sprite(ResourceLoader.getInstance().loadBytes("jeep_rival.ajo"), 0);
            flushFrame();

            gearSprite = new Sprite(ResourceLoader.getInstance().loadBytes("gear.ajo"), 0);
            flushFrame();

            countdownSprite = new Sprite(ResourceLoader.getInstance().loadBytes("countdown.ajo"), 0);
            flushFrame();

            crashSprite = new Sprite(ResourceLoader.getInstance().loadBytes("crash.ajo"), 0);
            flushFrame();

            ResourceLoader.getInstance();
            hudImage = ResourceLoader.loadImage("hud.png");

            ResourceLoader.getInstance();
            lifeImage = ResourceLoader.loadImage("life_image.png");
            flushFrame();

            hudFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("hud_numbers.ajofont"));
            hudFont.letterSpacing = 1;
            flushFrame();

            // carSprites[i] is built from cars[i], so both arrays share the same index
            // order.
            carSprites = new Sprite[cars.length];
            for (int i = 0; i < carSprites.length; i++) {
                carSprites[i] = new Sprite(ResourceLoader.getInstance().loadBytes(cars[i]), 0);
                flushFrame();
            }

            flushFrame();
            // If any load above throws, initialized stays false and the next call repeats the
            // whole block.
            initialized = true;
            loading = false;
        }

        // savedScore is cleared only on the first level, so it carries over between later levels.
        if (level == 0) {
            savedScore = 0;
        }

        startRace();
    }

    private void completeLevel() {
        // The score so far is saved and carried into the next level.
        savedScore = score;
        // setDialog also clears scriptLine.
        setDialog(DialogData.levelWon[level]);
        animProgress = 50;
        setGameMode((byte) 3, currentTime);
    }

    private void failLevel() {
        // setGameMode gets currentTime before it is zeroed, so this must stay first.
        setGameMode((byte) 2, currentTime);
        currentTime = 0;
        // timeLeft and animProgress both end at 50.
        timeLeft = 50;
        animProgress = timeLeft;
    }

    private void setDialog(int scriptId) {
        scriptIndex = scriptId;
        scriptLine = 0;
    }

    private void rebuildTable() {
        currentSlot = this.levelSlots[level];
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
                int objectCount = tileObjects[tileIndex].length / OBJ_SIZE;

                for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
                    if (levelTypes[level] == 2 || levelTypes[level] == 4) {
                        // The low nibble of byte 4 is the object type and the high nibble must
                        // equal the level. The & 15 after >> 4 drops sign-extension bits.
                        if ((tileObjects[tileIndex][objectIndex * OBJ_SIZE + 4] & 15) == 5
                                && (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 4] >> 4 & 15) == level) {
                            // Shift binds looser than +, so the whole sum is shifted into 16.16
                            // fixed point. With col=1, byte0=1, byte1=32: (384 + 256 + 32) << 16 =
                            // 672 << 16. Byte 0 keeps its sign, and byte 1 is made unsigned by (b
                            // + 256) % 256.
                            checkpoints[tileObjects[tileIndex][objectIndex * OBJ_SIZE + 5] << 1] = col * 384
                                    + (tileObjects[tileIndex][objectIndex * OBJ_SIZE] << 8)
                                    + (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 1] + 256) % 256 << 16;
                            // Byte 5 is the checkpoint ordinal n. Its x goes to slot 2n and its y
                            // to slot 2n+1, so file order does not matter.
                            checkpoints[(tileObjects[tileIndex][objectIndex * OBJ_SIZE + 5] << 1) + 1] = row * 384
                                    + (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 2] << 8)
                                    + (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 3] + 256) % 256 << 16;
                        }
                    } else if (levelTypes[level] == 3
                            && (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 4] & 15) == 6
                            && (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 4] >> 4 & 15) == level) {
                        checkpoints[tileObjects[tileIndex][objectIndex * OBJ_SIZE + 5] << 1] = col * 384
                                + (tileObjects[tileIndex][objectIndex * OBJ_SIZE] << 8)
                                + (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 1] + 256) % 256 << 16;
                        checkpoints[(tileObjects[tileIndex][objectIndex * OBJ_SIZE + 5] << 1) + 1] = row * 384
                                + (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 2] << 8)
                                + (tileObjects[tileIndex][objectIndex * OBJ_SIZE + 3] + 256) % 256 << 16;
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
                    if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                        return true;
                    }

                    // Sampling starts two grid lines past the start, so x1=30 gives 48.
                    for (int step = x1 / 12 * 12 + 24; step <= x2; step += 12) {
                        int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                        // Probing 2 units before and after each crossing catches a blocking cell
                        // on either side of the grid line.
                        if (collisionMap != null
                                && this.cellAt(step - 2, mid, 2) == 2) {
                            return true;
                        }

                        if (collisionMap != null
                                && this.cellAt(step + 2, mid, 2) == 2) {
                            return true;
                        }
                    }
                } else {
                    int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                    if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                        return true;
                    }

                    for (int step = y1 / 12 * 12 + 24; step <= y2; step += 12) {
                        // For steep segments, x is solved from y, and y becomes the stepping axis.
                        int mid = (step - intercept) * dx / dy;
                        if (collisionMap != null
                                && this.cellAt(mid, step - 2, 2) == 2) {
                            return true;
                        }

                        if (collisionMap != null
                                && this.cellAt(mid, step + 2, 2) == 2) {
                            return true;
                        }
                    }
                }
            } else if (slope > -1) {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                    return true;
                }

                for (int step = x1 / 12 * 12 + 24; step <= x2; step += 12) {
                    int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                    if (collisionMap != null
                            && this.cellAt(step - 2, mid, 2) == 2) {
                        return true;
                    }

                    if (collisionMap != null
                            && this.cellAt(step + 2, mid, 2) == 2) {
                        return true;
                    }
                }
            } else {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                    return true;
                }

                // When dy is negative the walk goes downward from one grid line back, so y1=30
                // gives 12.
                for (int step = y1 / 12 * 12 - 12; step >= y2; step -= 12) {
                    int mid = (step - intercept) * dx / dy;
                    if (collisionMap != null
                            && this.cellAt(mid, step - 2, 2) == 2) {
                        return true;
                    }

                    if (collisionMap != null
                            && this.cellAt(mid, step + 2, 2) == 2) {
                        return true;
                    }
                }
            }
        } else if (dy > 0) {
            if (slope > -1) {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                    return true;
                }

                // When dx is negative the walk goes leftward from one grid line back, so x1=30
                // gives 12.
                for (int step = x1 / 12 * 12 - 12; step >= x2; step -= 12) {
                    int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                    if (collisionMap != null
                            && this.cellAt(step - 2, mid, 2) == 2) {
                        return true;
                    }

                    if (collisionMap != null
                            && this.cellAt(step + 2, mid, 2) == 2) {
                        return true;
                    }
                }
            } else {
                int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
                if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                    return true;
                }

                for (int step = y1 / 12 * 12 + 24; step <= y2; step += 12) {
                    int mid = (step - intercept) * dx / dy;
                    if (collisionMap != null
                            && this.cellAt(mid, step - 2, 2) == 2) {
                        return true;
                    }

                    if (collisionMap != null
                            && this.cellAt(mid, step + 2, 2) == 2) {
                        return true;
                    }
                }
            }
        } else if (slope < 1) {
            int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                return true;
            }

            for (int step = x1 / 12 * 12 - 12; step >= x2; step -= 12) {
                int mid = (step * (dy * 10000 / dx) + intercept * 10000) / 10000;
                if (collisionMap != null && this.cellAt(step - 2, mid, 2) == 2) {
                    return true;
                }

                if (collisionMap != null && this.cellAt(step + 2, mid, 2) == 2) {
                    return true;
                }
            }
        } else {
            int intercept = (y1 * 10000 - x1 * (dy * 10000 / dx)) / 10000;
            if (collisionMap != null && this.cellAt(x1, y1, 2) == 2) {
                return true;
            }

            for (int step = y1 / 12 * 12 - 12; step >= y2; step -= 12) {
                int mid = (step - intercept) * dx / dy;
                if (collisionMap != null && this.cellAt(mid, step - 2, 2) == 2) {
                    return true;
                }

                if (collisionMap != null && this.cellAt(mid, step + 2, 2) == 2) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Advances the AI once per update according to levelTypes[level]. Type 1 moves
     * rivalPosition onto the tracked car once it is in view and picks the nearest other car. Type
     * 4 drives the rival along the checkpoint path, and only in gameMode 1. Type 2 steers by turn
     * markers in the tiles. Any other type only refreshes PlayerCar.
     */
    private void updateAi() {
        int sRival;
        int dxE = 0;
        int dyE = 0;
        int distanciaMinR;
        int reachedCar = -1;
        int distanciaR;
        PlayerCar.getInstance();


        if (levelTypes[level] == 1) {
            //Check last chased.
            if (lastCarIndex != -1) {
                // Subtraction binds tighter than the shift, so the 16.16 difference is converted
                // to pixels. The car counts as reached once it is within -24..232 pixels of
                // cameraPos on both axes.
                dxE = carPositions[lastCarIndex * 3] - cameraPos[0] >> 16;
                dyE = carPositions[lastCarIndex * 3 + 1] - cameraPos[1] >> 16;
                if (dxE >= -24 && dxE <= 232
                        && dyE >= -24 && dyE <= 232) {
                    // In this branch rivalPosition holds whole pixels, not 16.16 values.
                    rivalPosition[0] = carPositions[lastCarIndex * 3] >> 16;
                    rivalPosition[1] = carPositions[lastCarIndex * 3 + 1] >> 16;
                    reachedCar = lastCarIndex;
                    // Clearing lastCarIndex makes the search below run in this update. Because
                    // reachedCar is excluded, it picks a different car.
                    lastCarIndex = -1;
                }
            }
            if (lastCarIndex == -1) {
                // The starting value is the squared map diagonal, 1536² + 1536² = 4718592, so any
                // live car on the map beats it.
                distanciaMinR = mapPixelHeight[trackIndex] * mapPixelHeight[trackIndex] + mapPixelWidth[trackIndex] * mapPixelWidth[trackIndex];
                for (sRival = 0; sRival < 50; sRival++) {
                    // A third slot word of -1 marks an empty slot among the 50.
                    if (carPositions[sRival * 3 + 2] != -1 && sRival != reachedCar) {
                        dxE = abs((carPositions[sRival * 3] >> 16) - rivalPosition[0]);
                        dyE = abs((carPositions[sRival * 3 + 1] >> 16) - rivalPosition[1]);
                        distanciaR = dxE * dxE + dyE * dyE;
                        if (distanciaR < distanciaMinR) {
                            distanciaMinR = distanciaR;
                            lastCarIndex = sRival;
                            // Example: dxE = 100 and dyE = 50 give (2 + 1) * speedSteps[level].
                            speedBoost = ((dxE / 48) + (dyE / 48)) * speedSteps[level];
                        }
                    }
                }
                // The new target is only checked from the next update on.
                return;
            }
        } else if (levelTypes[level] == 4) {
            if (gameMode == 1) {
                int direction;
                int dir = rivalAngle;
                int dodgeTurned = 0;
                int ppx = rivalPosition[0] >> 16;
                int ppy = rivalPosition[1] >> 16;

                // Turns the heading in degrees into one of twelve 30° sectors, 0 to 11.
                direction = dir / 30;
                {
                    // Probe points ahead of the rival and steer around traffic in the way
                    for (int vehicle = 0; vehicle < 15; vehicle++) {
                        if (enemies[vehicle * 3 + 2] != -1) {
                            // In the slot word, bits 8 and 9 pick the sprite in carSprites, and
                            // the low three bits give the facing v from 0 to 7.
                            int spriteIndex = (enemies[vehicle * 3 + 2] >> 8) & 0x03;
                            int v = (enemies[vehicle * 3 + 2]) & 0x07;
                            int frame = v;
                            // Facings 5 to 7 reuse frames 3 to 1 (8 - v), e.g. v = 6 draws frame
                            // 2, so frame stays between 0 and 4.
                            if (v > 4) {
                                frame = 8 - v;
                            }
                            int vehicleX = enemies[vehicle * 3] >> 16;
                            int vehicleY = enemies[vehicle * 3 + 1] >> 16;
                            // The avoidance box is half the sprite size plus 120 pixels on each
                            // side, much wider than the tight box tested after the dodge checks.
                            int maxX = vehicleX + (carSprites[spriteIndex].frameWidth(frame) >> 1) + 120;
                            int minX = vehicleX - (carSprites[spriteIndex].frameWidth(frame) >> 1) - 120;
                            int maxY = vehicleY + (carSprites[spriteIndex].frameHeight(frame) >> 1) + 120;
                            int minY = vehicleY - (carSprites[spriteIndex].frameHeight(frame) >> 1) - 120;

                            int ind = 0;
                            int probeX = 0;
                            int probeY = 0;
                            for (int i = 0; i < 8; i++) {

                                // Mid.probeOffsets holds 8 (x, y) pairs per direction, 16 bytes
                                // each, so directions 0 to 11 use entries 0 to 191. Example:
                                // direction 2 and i = 3 give ind = 38. direction is changed inside
                                // this loop, so later probe points and later vehicles are tested
                                // along the adjusted heading.
                                ind = (direction << 4) + (i << 1);
                                probeX = ppx + Mid.probeOffsets[ind];
                                probeY = ppy + Mid.probeOffsets[ind + 1];


                                // Check for hit in vehicle (radius)
                                if (probeX >= minX && probeX <= maxX
                                        && probeY >= minY && probeY <= maxY
                                        && this.collisionFlag == 0) {

                                    // In each branch below, v is the traffic's facing and
                                    // direction is the rival's sector. When the probe is on the
                                    // near side of the vehicle, the branch turns the rival one 30°
                                    // sector away, wrapping 0 and 11 explicitly. dodgeTurned =
                                    // 1 keeps the slope-based choice further down from replacing
                                    // this turn.
                                    System.out.println("Rival direction = " + direction);
                                    System.out.println("Traffic direction = " + v);
                                    //Situación de cruce.
                                    if (v == 0 && (direction == 0 || direction == 11 || direction == 1)
                                            && probeY > vehicleY && this.abs(vehicleX - probeX) < 50
                                            && probeY - vehicleY < 100) {
                                        if (direction == 0) {
                                            direction = 11;
                                        } else {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 0 && (direction == 6 || direction == 7 || direction == 5)
                                            && probeY < vehicleY && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction++;
                                        dodgeTurned = 1;
                                    } else if (v == 0 && (direction == 9 || direction == 3)
                                            && this.abs(vehicleX - probeX) < 100 && this.abs(vehicleY - probeY) < 50) {
                                        if (direction == 9 && probeX > vehicleX) {
                                            direction++;
                                        } else if (direction == 3 && probeX < vehicleX) {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 1 && (direction == 11 || direction == 0 || direction == 1 || direction == 2)
                                            && probeY > vehicleY && this.abs(vehicleX - probeX) < 50
                                            && probeY - vehicleY < 100) {
                                        if (direction == 0) {
                                            direction = 11;
                                        } else {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 1 && (direction == 6 || direction == 7)
                                            && probeY < vehicleY && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction++;
                                        dodgeTurned = 1;
                                    } else if (v == 1 && (direction == 9 || direction == 3)
                                            && this.abs(vehicleX - probeX) < 100 && this.abs(vehicleY - probeY) < 50) {
                                        if (direction == 9 && probeX > vehicleX) {
                                            direction++;
                                        } else if (direction == 3 && probeX < vehicleX) {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 1 && (direction == 4)
                                            && probeY < vehicleY
                                            && probeX < vehicleX && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction++;
                                        dodgeTurned = 1;
                                    } else if (v == 2 && (direction == 2 || direction == 3 || direction == 4 || direction == 5)
                                            && probeX < vehicleX && vehicleX - probeX < 100 && this.abs(probeY - vehicleY) < 50) {
                                        direction--;

                                        dodgeTurned = 1;
                                    } else if (v == 2 && (direction == 10 || direction == 9 || direction == 8 || direction == 7)
                                            && probeX > vehicleX && probeX - vehicleX < 100 && this.abs(vehicleY - probeY) < 50) {
                                        direction++;
                                        dodgeTurned = 1;
                                    } else if ((v == 2 && (direction == 0 || direction == 6))
                                            && this.abs(probeX - vehicleX) < 50 && this.abs(vehicleY - probeY) < 100) {
                                        if (direction == 0 && probeY > vehicleY) {
                                            direction = 11;
                                        } else if (direction == 6 && probeY < vehicleY) {
                                            direction++;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 3 && (direction == 10 || direction == 11 || direction == 0 || direction == 1)
                                            && probeY > vehicleY && this.abs(vehicleX - probeX) < 50
                                            && probeY - vehicleY < 100) {
                                        if (direction == 11) {
                                            direction = 0;
                                        } else {
                                            direction++;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 3 &&
                                            (direction == 6 || direction == 7 || direction == 8)
                                            && probeY < vehicleY && probeX > vehicleX
                                            && this.abs(vehicleX - probeX) < 50 && vehicleY - probeY < 100) {
                                        direction--;
                                        dodgeTurned = 1;
                                    } else if (v == 3 && (direction == 9 || direction == 3)
                                            && this.abs(vehicleX - probeX) < 100 && this.abs(vehicleY - probeY) < 50) {
                                        if (direction == 9 && probeX > vehicleX) {
                                            direction++;
                                        } else if (direction == 3 && probeX < vehicleX) {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 3 && (direction == 5)
                                            && probeY < vehicleY && probeX < vehicleX && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction--;

                                        dodgeTurned = 1;
                                    } else if (v == 4 && (direction == 0 || direction == 11 || direction == 10)
                                            && probeY > vehicleY && this.abs(vehicleX - probeX) < 50
                                            && probeY - vehicleY < 100) {
                                        if (direction == 11) {
                                            direction = 0;
                                        } else {
                                            direction++;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 4 &&
                                            (direction == 6 || direction == 7 || direction == 8 || direction == 5)
                                            && probeY < vehicleY
                                            && this.abs(vehicleX - probeX) < 50 && vehicleY - probeY < 100) {
                                        direction--;
                                        dodgeTurned = 1;
                                    } else if (v == 4 && (direction == 9 || direction == 3)
                                            && this.abs(vehicleX - probeX) < 100 && this.abs(vehicleY - probeY) < 50) {
                                        if (direction == 9 && probeX > vehicleX) {
                                            direction++;
                                        } else if (direction == 3 && probeX < vehicleX) {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 5 && (direction == 10 || direction == 11 || direction == 0 || direction == 1)
                                            && probeY > vehicleY && this.abs(vehicleX - probeX) < 50
                                            && probeY - vehicleY < 100) {
                                        if (direction == 11) {
                                            direction = 0;
                                        } else {
                                            direction++;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 5 && (direction == 6 || direction == 7 || direction == 8)
                                            && probeY < vehicleY && probeX < vehicleX && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction--;
                                        dodgeTurned = 1;
                                    } else if (v == 5 && (direction == 9 || direction == 3)
                                            && this.abs(vehicleX - probeX) < 100 && this.abs(vehicleY - probeY) < 50) {
                                        if (direction == 3 && probeX < vehicleX) {
                                            direction--;
                                        } else if (direction == 9 && probeX > vehicleX) {
                                            direction++;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 5 && (direction == 5)
                                            && probeY > vehicleY && probeX < vehicleX && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction--;

                                        dodgeTurned = 1;
                                    } else if (v == 6 &&
                                            (direction == 1 || direction == 2 || direction == 3 || direction == 4)
                                            && probeX < vehicleX
                                            && vehicleX - probeX < 100 && this.abs(vehicleY - probeY) < 50) {
                                        direction++;

                                        dodgeTurned = 1;
                                    } else if (v == 6 &&
                                            (direction == 11 || direction == 10 || direction == 9 || direction == 8)
                                            && probeX > vehicleX && probeX - vehicleX < 100 && this.abs(vehicleY - probeY) < 50) {
                                        direction--;
                                        dodgeTurned = 1;
                                    } else if ((v == 6 && (direction == 0 || direction == 6))
                                            && this.abs(probeX - vehicleX) < 50 && this.abs(vehicleY - probeY) < 100) {
                                        if (direction == 0 && probeY > vehicleY) {
                                            direction = 1;
                                        } else if (direction == 6 && probeY < vehicleY) {
                                            direction = 5;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 7 && (direction == 11 || direction == 0 || direction == 1 || direction == 2)
                                            && probeY > vehicleY && probeX > vehicleX && this.abs(vehicleX - probeX) < 50
                                            && probeY - vehicleY < 100) {
                                        if (direction == 0) {
                                            direction = 11;
                                        } else {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 7 && (direction == 6 || direction == 7 || direction == 8)
                                            && probeY < vehicleY && probeX > vehicleX && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction--;
                                        dodgeTurned = 1;
                                    } else if (v == 7 && (direction == 9 || direction == 3)
                                            && this.abs(vehicleX - probeX) < 100 && this.abs(vehicleY - probeY) < 50) {
                                        if (direction == 9 && probeX < vehicleX) {
                                            direction++;
                                        } else if (direction == 3 && probeX > vehicleX) {
                                            direction--;
                                        }
                                        dodgeTurned = 1;
                                    } else if (v == 7 && (direction == 5)
                                            && probeY < vehicleY && probeX > vehicleX && this.abs(vehicleX - probeX) < 50
                                            && vehicleY - probeY < 100) {
                                        direction--;

                                        dodgeTurned = 1;
                                    }
                                }
                                // Check a tight box around the vehicle so as to detect a near collision
                                maxX = vehicleX + (carSprites[spriteIndex].frameWidth(frame) >> 1) + 2;
                                minX = vehicleX - (carSprites[spriteIndex].frameWidth(frame) >> 1) - 2;
                                maxY = vehicleY + (carSprites[spriteIndex].frameHeight(frame) >> 1) + 2;
                                minY = vehicleY - (carSprites[spriteIndex].frameHeight(frame) >> 1) - 2;
                                // The tight box is half the sprite plus 2 pixels. It is probed
                                // with the possibly adjusted direction, and a hit sets
                                // rivalSlowed, which nothing here clears.
                                ind = (direction << 4) + (i << 1);
                                probeX = ppx + Mid.probeOffsets[ind];
                                probeY = ppy + Mid.probeOffsets[ind + 1];
                                if (probeX >= minX && probeX <= maxX
                                        && probeY >= minY && probeY <= maxY
                                        && this.collisionFlag == 0) {
                                    if (!this.rivalSlowed) {
                                        this.rivalSlowed = true;
                                    }
                                }
                            }
                        }

                    }
                }
                // Turn back along the checkpoint path when heading away from the next checkpoint
                int heading = dir / 30;
                // pathDirection is the path direction in eight steps, while heading is in twelve 30°
                // sectors. Each case lists the headings taken as pointing away from that path
                // direction, which sets onCourse to 0.
                int onCourse = 1;
                switch (pathDirection) {
                    case 0:
                        if (heading > 3 && heading < 9) {
                            onCourse = 0;
                        }
                        break;
                    case 1:
                        if (heading > 5 && heading < 10) {
                            onCourse = 0;
                        }
                        break;
                    case 2:
                        if (heading <= 6 && heading >= 0) {
                            onCourse = 1;
                        } else {
                            onCourse = 0;
                        }
                        break;
                    case 3:
                        if (heading <= 8 && heading >= 1) {
                            onCourse = 1;
                        } else {
                            onCourse = 0;
                        }
                        break;
                    case 4:
                        if (heading <= 9 && heading >= 3) {
                            onCourse = 1;
                        } else {
                            onCourse = 0;
                        }
                        break;
                    case 5:
                        if (heading <= 11 && heading >= 4) {
                            onCourse = 1;
                        } else {
                            onCourse = 0;
                        }
                        break;
                    case 6:
                        if (heading > 0 && heading < 6) {
                            onCourse = 0;
                        }
                        break;
                    case 7:
                        if (heading > 2 && heading < 7) {
                            onCourse = 0;
                        }
                        break;
                }
                // This reverses along the path. pathDirection ± 4 gives the opposite of the eight
                // directions (1 becomes 5, 6 becomes 2), and pathStep flips sign so pathIndex walks
                // the other way. pathIndex is kept within 0..12, so checkpoints needs 13 (x, y)
                // pairs, and the clamped ends force direction 0 or 2.
                if (onCourse == 0) {
                    if (pathDirection >= 4) {
                        pathDirection -= 4;
                    } else {
                        pathDirection += 4;
                    }
                    pathStep = -pathStep;
                    pathIndex += pathStep;
                    if (pathIndex < 0) {
                        pathIndex = 0;
                        pathDirection = 0;
                    } else if (pathIndex > 12) {
                        pathIndex = 12;
                        pathDirection = 2;
                    }
                }
                System.out.println("currentCheckPoint = " + (pathIndex));
                System.out.println("inc = " + (pathStep));

                //Whether path is already setup or not, check distance from rival to player.
                int followPlayer = 0;
                PlayerCar.getInstance();
                dxE = PlayerCar.position[0] - rivalPosition[0] >> 16;
                PlayerCar.getInstance();
                dyE = PlayerCar.position[1] - rivalPosition[1] >> 16;
                this.rivalDistanceSq = dxE * dxE + dyE * dyE;
                // A squared pixel distance below 28000, about 167 pixels, makes the rival follow
                // the player, unless isLineBlocked reports something between them.
                if (this.rivalDistanceSq < 14000 << 1) {
                    System.out.println("siguiendo = TRUE");
                    followPlayer = 1;
                    // Verify if there is any obstacle in the middle.
                    int sX = rivalPosition[0] >> 16;
                    int sY = rivalPosition[1] >> 16;
                    PlayerCar.getInstance();
                    int sXp = PlayerCar.position[0] >> 16;
                    PlayerCar.getInstance();
                    int sYp = PlayerCar.position[1] >> 16;

                    if (this.isLineBlocked(sX, sY, sXp, sYp)) {
                        followPlayer = 0;
                    }
                }
                // Check if the current rival's position has arrived to next CP
                int cpX = (checkpoints[(pathIndex) << 1] - rivalPosition[0]) >> 16;
                int cpY = (checkpoints[((pathIndex) << 1) + 1] - rivalPosition[1]) >> 16;
                this.rivalDistanceSq = cpX * cpX + cpY * cpY;
                // A squared distance below 6000, about 77 pixels, counts as reaching the
                // checkpoint. It advances pathIndex by pathStep with the same clamping as above.
                if (this.rivalDistanceSq < 6000) {
                    int direccionSiguiente = nextPathDirection();
                    // A new direction exactly two steps away is replaced by the one between them,
                    // e.g. 3 and 5 give 4, and both branches reach that middle value. 0 and 6
                    // differ by 6, so that pair is taken directly.
                    if (pathDirection != direccionSiguiente && Math.abs(pathDirection - direccionSiguiente) == 2) {
                        if (pathDirection <= direccionSiguiente && (pathDirection != 0 || direccionSiguiente != 6)) {
                            pathDirection++;
                        } else {
                            pathDirection = direccionSiguiente + 1;
                        }
                    } else {
                        pathDirection = direccionSiguiente;
                    }

                    pathIndex += pathStep;
                    if (pathIndex < 0) {
                        pathIndex = 0;
                        pathDirection = 0;
                    } else if (pathIndex > 12) {
                        pathIndex = 12;
                        pathDirection = 2;
                    }
                }
                System.out.println("nextCheckpointDirection = " + pathDirection);
                System.out.println("X rival: " + Integer.toString(rivalPosition[0] >> 16)
                        + "Y rival: " + Integer.toString(rivalPosition[1] >> 16));
                System.out.println("X Checkpoint: " + Integer.toString(checkpoints[(pathIndex) << 1] >> 16)
                        + "Y Checkpoint: " + Integer.toString(checkpoints[((pathIndex) << 1) + 1] >> 16));


                int targetX = (checkpoints[(pathIndex) << 1] - rivalPosition[0]) >> 16;
                int targetY = (checkpoints[((pathIndex) << 1) + 1] - rivalPosition[1]) >> 16;

                // Head for the checkpoint unless the player is being followed
                if (followPlayer == 0 && ((pathIndex) << 1) < checkpoints.length) {
                    // When following the player, dxE and dyE keep the player offset computed above
                    // instead of the checkpoint.
                    dxE = targetX;
                    dyE = targetY;
                }
                int slope;
                int tan45;
                int tan15;
                int tan75;
                // A zero dxE becomes 1 to avoid division by zero. The slope then becomes very
                // large and picks a vertical direction.
                if (dxE == 0) {
                    dxE++;
                }
                // slope is dyE/dxE scaled by 100000. tan15 and tan75 are tan 15° and tan 75° at
                // that scale, and tan45 is tan 45°. Example: dxE = 10, dyE = -20 gives slope = -200000,
                // which lies between -tan75 and -tan45, so direction 1. dyE * 100000 stays within int
                // range only while |dyE| is at most 21474.
                slope = (dyE * 100000) / dxE;
                tan45 = 100000;
                tan15 = 26794; // 15º
                tan75 = 373205; // 75º

                // Pick one of the twelve directions from the slope towards the target
                if (dodgeTurned == 0) {
                    // Directions count clockwise from 0 (up, y decreasing) in 30° steps: 3 is
                    // right, 6 down, 9 left, matching the sin-based movement below. A slope exactly on
                    // a boundary, such as dxE = dyE at 45°, matches no branch and leaves direction
                    // unchanged. This choice is skipped when a dodge set dodgeTurned, so the
                    // avoidance turn is not overwritten.
                    if (dxE > 0) {
                        if (dyE < 0) {
                            if (slope > -tan15) {
                                direction = 3;
                            } else if (slope < -tan75) {
                                direction = 0;
                            } else if (slope > -tan75 && slope < -tan45) {
                                direction = 1;
                            } else if (slope < -tan15 && slope > -tan45) {
                                direction = 2;
                            }
                        } else {
                            if (slope < tan15) {
                                direction = 3;
                            } else if (slope > tan75) {
                                direction = 6;
                            } else if (slope < tan75 && slope > tan45) {
                                direction = 5;
                            } else if (slope > tan15 && slope < tan45) {
                                direction = 4;
                            }
                        }
                    } // Left block
                    else {
                        if (dyE < 0) {
                            if (slope < tan15) {
                                direction = 9;
                            } else if (slope > tan75) {
                                direction = 0;
                            } else if (slope < tan75 && slope > tan45) {
                                direction = 11;
                            } else if (slope > tan15 && slope < tan45) {
                                direction = 10;
                            }
                        } else {
                            if (slope > -tan15) {
                                direction = 9;
                            } else if (slope < -tan75) {
                                direction = 6;
                            } else if (slope > -tan75 && slope < -tan45) {
                                direction = 7;
                            } else if (slope < -tan15 && slope > -tan45) {
                                direction = 8;
                            }
                        }
                    }
                }
                // rivalDistanceSq here still holds the squared checkpoint distance set above, not the
                // distance to the player. So between 14000 and 28000 the rival keeps moving along
                // its current heading instead of the chosen direction.
                if (this.rivalDistanceSq < 14000 << 1 && this.rivalDistanceSq > 7000 << 1) {
                    rivalPosition[0] += (this.rivalSpeed * (this.sin(rivalAngle) << 16) >> sineShift);
                    rivalPosition[1] += (this.rivalSpeed * -(this.sin(rivalAngle + 90) << 16) >> sineShift);
                } else {
                    rivalPosition[0] += (this.rivalSpeed * (this.sin(direction * 30) << 16) >> sineShift);
                    rivalPosition[1] += (this.rivalSpeed * -(this.sin((direction * 30) + 90) << 16) >> sineShift);
                }
                // Mode 1 accelerates by 32 per update up to rivalTopSpeeds[currentSlot]. Modes 2 and 3
                // brake by 16 per update down to 0.
                if (gameMode == 1) {
                    rivalSpeed = Math.min(this.rivalTopSpeeds[currentSlot], rivalSpeed + 4 * 8);
                } else if ((gameMode == 3 || gameMode == 2)) {
                    rivalSpeed = Math.max(0, rivalSpeed - 2 * 8);
                }
                rivalTargetAngle = direction * 30;
                // Adding 360 keeps the value non-negative before the modulo when rivalTurn is -1.
                // rivalTurn only returns to 0 when rivalAngle exactly equals the target, so the
                // turn step has to land on it.
                rivalAngle = (rivalAngle + 360 + rivalTurn * PlayerCar.angleStep) % 360;
                // Counts sector steps each way between the current and the target heading and
                // turns the shorter way. Example: current 330° (sector 11), target 30° (sector 1)
                // gives 2 steps clockwise against 10 back, so rivalTurn = 1 and the turn passes
                // through 0. An exact tie of 6 and 6 turns with -1.
                if (rivalAngle == rivalTargetAngle) {
                    rivalTurn = 0;
                } else {
                    // Turn the shorter way round
                    if ((rivalTargetAngle / 30 + 12 - (rivalAngle / 30)) % 12 < ((rivalAngle / 30) + 12 - (rivalTargetAngle / 30)) % 12) {
                        rivalTurn = 1;
                    } else {
                        rivalTurn = -1;
                    }
                }
                return;
            }
        } else if (levelTypes[level] == 2) {

            // Shifting sin by 11 rather than 16 makes each step 32 times smaller than in the rival
            // branch.
            rivalPosition[1] += (this.rivalSpeed * -(this.sin(rivalAngle + 90) << 11) >> sineShift);
            rivalPosition[0] += (this.rivalSpeed * (this.sin(rivalAngle) << 11) >> sineShift);

            if (gameMode == 1) {
                rivalSpeed = Math.min(this.rivalTopSpeeds[currentSlot], rivalSpeed + 4 * 8);
            } else if ((gameMode == 3 || gameMode == 2)) {
                rivalSpeed = Math.max(0, rivalSpeed - 2 * 8);
            }
            rivalAngle = (rivalAngle + 360 + rivalTurn * PlayerCar.angleStep) % 360;
            if (rivalAngle == rivalTargetAngle) {
                rivalTurn = 0;
            }
            //Current rival position
            int rivalX = (rivalPosition[0] >> 16);
            int rivalY = (rivalPosition[1] >> 16);
            // Tiles are 384 pixels, and the modulo wraps positions around the map. Example: rivalX =
            // 800 and rivalY = 400 give column 2, row 1, index 1 * 4 + 2 = 6.
            short tile = tileIndices[rivalY / 384 % mapRows[trackIndex] * mapCols[trackIndex] + rivalX / 384 % mapCols[trackIndex]];
            // 48x48 cell within the tile, 8x8 cells per tile
            int rivalCell = ((rivalY / CHIP_SIZE % 8) << 3) + rivalX / CHIP_SIZE % 8;
            int objectIndex = 0;
            // Each tile object is 7 bytes. Bytes 0–1 hold x and bytes 2–3 hold y, high byte first,
            // with the low byte read as unsigned. Byte 4 holds the type in its low nibble and a
            // level in its high nibble, and byte 6 holds the heading or flags.
            if (tileObjects[tile].length / OBJ_SIZE > 0) {

                boolean turnMatched = false;
                do {
                    if ((tileObjects[tile][objectIndex * OBJ_SIZE + 4] & 0xF) == 2
                            && turnMatched == false) {
                        int objectX = (tileObjects[tile][objectIndex * OBJ_SIZE + 0] << 8) + (tileObjects[tile][objectIndex * OBJ_SIZE + 1] + 256) % 256;
                        int objectY = (tileObjects[tile][objectIndex * OBJ_SIZE + 2] << 8) + (tileObjects[tile][objectIndex * OBJ_SIZE + 3] + 256) % 256;
                        // Si entra en el mismo sector de 48x48
                        int objectCell = ((objectY / CHIP_SIZE % 8) << 3) + objectX / CHIP_SIZE % 8;
                        // The % 8 compares only the 48x48 cell within a tile, 64 cells per tile.
                        // Example: rivalX = 500 and rivalY = 150 give column 2, row 3, cell 26.
                        if (rivalCell == objectCell) {
                            // The heading is byte 6 times 45 degrees, e.g. 3 gives 135.
                            this.rivalTargetAngle = ((tileObjects[tile][objectIndex * OBJ_SIZE + 6] * 90));
                            this.rivalTargetAngle = this.rivalTargetAngle >> 1;
                            int t1 = this.rivalAngle;
                            int t2 = this.rivalTargetAngle;
                            // Treats 0 as 360 on whichever side makes the sign point the short
                            // way: a target of 0 from above 180 turns upward, and a current 0
                            // toward 270 turns downward.
                            if (t2 == 0 && t1 > 180) {
                                t2 = 360;
                            } else if (t1 == 0 && t2 == 270) {
                                t1 = 360;
                            }

                            if (t1 != t2) {
                                // rivalTurn becomes the sign of the difference, +1 or -1.
                                this.rivalTurn = (t2 - t1) / abs(t2 - t1);
                            }
                            // turnMatched stops later turn markers in the same tile from overriding the
                            // first one matched.
                            turnMatched = true;
                        }
                    } // In case it is finish line.
                    else if ((tileObjects[tile][objectIndex * OBJ_SIZE + 4] & 0xF) == 5
                            && ((tileObjects[tile][objectIndex * OBJ_SIZE + 4] >> 4) & 0xF) == RaceCanvas.level
                            && (tileObjects[tile][objectIndex * OBJ_SIZE + 6] & 1) == 1 && gameMode == 1) {
                        // A finish line needs type 5, a level nibble equal to level, bit 0 of byte
                        // 6 set, and gameMode 1.
                        int objectX = (tileObjects[tile][objectIndex * OBJ_SIZE + 0] << 8) + (tileObjects[tile][objectIndex * OBJ_SIZE + 1] + 256) % 256;
                        int objectY = (tileObjects[tile][objectIndex * OBJ_SIZE + 2] << 8) + (tileObjects[tile][objectIndex * OBJ_SIZE + 3] + 256) % 256;
                        // Si entra en el mismo sector de 48x48
                        int objectCell = ((objectY / CHIP_SIZE % 8) << 3) + objectX / CHIP_SIZE % 8;
                        if (rivalCell == objectCell) {
                            carWrecked = false;
                            setDialog(DialogData.rivalWon[RaceCanvas.level]);
                            failLevel();
                        }

                    }
                    objectIndex++;
                } while (objectIndex < tileObjects[tile].length / OBJ_SIZE);

            }
        }
    } // Update AI

    /*
     * Map positions are 16.16 fixed point. The map is made of 384-px blocks, each 8×8
     * chips of 48 px, each chip 4×4 sub-cells of 12 px (8 × 48 = 384, 4 × 12 = 48).
     */
    private static final int CHIP_SIZE = 48;
    private static final int CHIP_SIZE_S = 12;
    // Bytes per object record in tileObjects
    private static final int OBJ_SIZE = 7;
    private static final int DISPLAY_WIDTH = 208;
    private static final int DISPLAY_HEIGHT = 208;
    private static final int VIEW_WIDTH = 216;
    private static final int VIEW_HEIGHT = 168;

    /**
     * Draws one cinematic page in a 208×208 square. The text shown is strings[base + cinematicPage],
     * with base 70, 76 or 73 for modes 0, 1 and 2, and 0 for any other mode.
     */
    private void drawCinematicPage(Graphics graphics, int mode) {
        graphics.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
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
        if (cinematicFrames != null && cinematicFrames[cinematicPage] != null) {
            if (cinematicPage > 0)
                graphics.drawImage(cinematicFrames[cinematicPage - 1],
                        cinematicOffsetX, 2, 20);
            graphics.setClip(
                    (DISPLAY_WIDTH - cinematicFrames[cinematicPage].getWidth())
                            >> 1, 0, cinematicOffsetX, DISPLAY_HEIGHT);
            graphics.drawImage(
                    cinematicFrames[cinematicPage],
                    (DISPLAY_WIDTH - cinematicFrames[cinematicPage].getWidth())
                            >> 1, 2, 20);
            cinematicOffsetX += 20;
        }
        // Modes 1 and 2 need cinematicFrames[3] and the frame at cinematicPage loaded. Mode 2 scrolls
        // the shipSprite down 1 px per call; mode 1 scrolls it up 2 px per call.
        if (mode == 2) {
            if (cinematicPage == 2) {
                shipSprite.drawAnimation(graphics, 0, currentTime, 156,
                        scrollRow + 2 + 10, true);
                // These two bands cover the 2-px strip above the picture and everything below it,
                // so the moving shipSprite only shows inside the picture.
                graphics.fillRect(0, 0, DISPLAY_WIDTH, 2);
                graphics.fillRect(0,
                        2 + cinematicFrames[cinematicPage].getHeight(),
                        DISPLAY_WIDTH, DISPLAY_HEIGHT);
                graphics.drawImage(cinematicFrames[3], 99, 13, 20);
                scrollRow++;
            }
        }
        else if (mode == 1 && cinematicPage == 0) {
            shipSprite.drawAnimation(graphics, 0, currentTime, 156,
                    52 - scrollRow, true);
            graphics.fillRect(0, 0, DISPLAY_WIDTH, 2);
            graphics.fillRect(0,
                    2 + cinematicFrames[cinematicPage].getHeight(),
                    DISPLAY_WIDTH, DISPLAY_HEIGHT);
            graphics.drawImage(cinematicFrames[3], 99, 13, 20);
            scrollRow += 2;
        }
        graphics.setClip(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        // Anchor 6 is LEFT|VCENTER and 10 is RIGHT|VCENTER, putting the soft-key labels in the
        // bottom corners. The right label only shows on the first two pages.
        labelFont.drawString(graphics, strings[55] + leftSuffix, 2, 200, 6);
        if (cinematicPage < 2)
            labelFont.drawString(graphics, strings[56] + rightSuffix, 206, 200, 10);
        // Wraps the page text to the full 208-px width, starting at y 104.
        int index = base + cinematicPage;
        short[][] offsets = labelFont.wrapText(strings[index].toCharArray(), DISPLAY_WIDTH);
        labelFont.drawWrapped(graphics, strings[index].toCharArray(), 0, 104, DISPLAY_WIDTH, 104,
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
     * within about 219 px of rivalPosition. It returns one nibble of that object's byte 6, or 1
     * if none is near.
     */
    private static int nextPathDirection() {
        int px = rivalPosition[0] >> 16;
        int py = rivalPosition[1] >> 16;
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
                // 48000 is compared against the squared distance, so no root is needed; 219² =
                // 47961.
                if ((px - sx) * (px - sx) + (py - sy) * (py - sy) < 48000) {
                    // The low nibble is used when pathStep > 0, the high nibble otherwise.
                    if (pathStep > 0)
                        return tileObjects[tile][i * OBJ_SIZE + 6] & 0xF;
                    return tileObjects[tile][i * OBJ_SIZE + 6] >> 4 & 0xF;
                }
            }
        return 1;
    }

    /**
     * Tests the car against hotspots, checkpoints, obstacles, enemies and the ship for this frame.
     * Returns 5 on a blocking hit, else 0. heading picks a row of 16 entries in Mid.probeOffsets: 8
     * (x, y) probe offsets around the car.
     */
    private int checkCollisions(int heading) {
        int touchEvent = 0;
        int px = PlayerCar.getInstance().position[0] >> 16;
        int py = PlayerCar.getInstance().position[1] >> 16;
        int tx = px / 384 % mapCols[trackIndex];
        int ty = py / 384 % mapRows[trackIndex];
        // Chip within the block, 0..7 each way; posIndex = dy * 8 + dx, 0..63.
        int dx = px / CHIP_SIZE % 8;
        int dy = py / CHIP_SIZE % 8;
        int posIndex = (dy << 3) + dx;
        short tile = tileIndices[(ty * mapCols[trackIndex]) + tx];
        int[] sides = new int[] { 0, 2, 1 };
        int objCount = tileObjects[tile].length / OBJ_SIZE;
        int freezeCamera = 0;
        // Hotspots are 4 ints each: x, y, flags (low nibble is warpLink) and a direction 0..3. The
        // first hotspot entered switches to state 5 and ends the scan.
        if (levelTypes[level] != 2) {
            for (int i = 0; i < hotspotCount; ++i) {
                if (freezeCamera != 0)
                    break;
                // These statics are rewritten for every hotspot tested, not only a hit one, so
                // after a miss they hold the last entry scanned.
                warpOffsetY = py - hotspots[(i << 2) + 1];
                warpLink = hotspots[(i << 2) + 2] & 0xF;
                warpDirection = hotspots[(i << 2) + 3];
                warpOffsetX = 0;
                switch (warpDirection) {
                    case 0:
                    {
                        // Directions 0 and 2 are horizontal strips: x strictly inside 96 px, y
                        // strictly inside 13 px. Directions 1 and 3 swap the axes.
                        if (py > hotspots[(i << 2) + 1]
                                && py < hotspots[(i << 2) + 1] + 12 + 1
                                && px > hotspots[i << 2]
                                && px < hotspots[i << 2]
                                        + 96) {
                            warpOffsetX = px - hotspots[i << 2];
                            warpOffsetY -= 60;
                            warpHotspot = i;
                            animProgress = timeLeft;
                            freezeCamera = 1;
                            setGameMode((byte) 5, currentTime);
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
                            warpOffsetX += 100;
                            warpOffsetY = py - hotspots[(i << 2) + 1];
                            warpHotspot = i;
                            animProgress = timeLeft;
                            freezeCamera = 1;
                            setGameMode((byte) 5, currentTime);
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
                            warpOffsetX = px - hotspots[i << 2];
                            warpOffsetY += 60;
                            warpHotspot = i;
                            animProgress = timeLeft;
                            freezeCamera = 1;
                            setGameMode((byte) 5, currentTime);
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
                            warpOffsetX -= 60;
                            warpOffsetY = py - hotspots[(i << 2) + 1];
                            warpHotspot = i;
                            animProgress = timeLeft;
                            freezeCamera = 1;
                            setGameMode((byte) 5, currentTime);
                        }
                    }
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < objCount; ++i) {
            // Type-5 checkpoints for this level, only in level type 2. Byte 5 must equal
            // checkpointIndex, so they are taken strictly in order.
            if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 5
                    && (tileObjects[tile][i * OBJ_SIZE + 4] >> 4 & 0xF) == level
                    && tileObjects[tile][i * OBJ_SIZE + 5] == checkpointIndex
                    && levelTypes[level] == 2 && gameMode == 1) {
                int cpx = (tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256;
                int cpy = (tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256;
                int cpdx = cpx / CHIP_SIZE % 8;
                int cpdy = cpy / CHIP_SIZE % 8;
                int cpPosIndex = (cpdy << 3) + cpdx;
                int touched = 0;
                // Flag 0x10 in byte 6 tests the x sub-cell, otherwise the y sub-cell. Either way
                // the car must be in the checkpoint's own chip.
                if ((tileObjects[tile][i * OBJ_SIZE + 6] & 0x10) != 0) {
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdx = (px + Mid.probeOffsets[(heading << 4) + (j << 1)])
                                / CHIP_SIZE_S % 4;
                        // Sub-cells 1 and 2 are the middle 24 px of a chip: an offset of 20 gives
                        // 1 (hit), an offset of 40 gives 3 (miss).
                        touched = posIndex == cpPosIndex
                                && subdx / 2 != subdx % 2 ? 1 : 0;
                    }
                }
                else
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdy = (py + Mid.probeOffsets[(heading << 4) + (j << 1) + 1])
                                / CHIP_SIZE_S % 4;
                        touched = posIndex == cpPosIndex
                                && subdy / 2 != subdy % 2 ? 1 : 0;
                    }
                if (touched != 0) {
                    // Passing the last checkpoint of the slot scores and resumes the game; any
                    // earlier one only fires event 2.
                    if (++checkpointIndex == checkpointCounts[currentSlot]) {
                        PlayerCar.getInstance().triggerEvent(3, 0);
                        score += scoreValues[currentSlot];
                        System.out.println(
                                "current score = " + score);
                        completeLevel();
                    }
                    else {
                        PlayerCar.getInstance().triggerEvent(2, 0);
                    }
                }
            }
            // Level type 4 ignores order: any type-5 object with bit 0 of byte 6 set finishes
            // at once.
            if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 5
                    && (tileObjects[tile][i * OBJ_SIZE + 4] >> 4 & 0xF) == level
                    && levelTypes[level] == 4 && gameMode == 1
                    && (tileObjects[tile][i * OBJ_SIZE + 6] & 1) == 1) {
                int cpx = (tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256;
                int cpy = (tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256;
                int cpdx = cpx / CHIP_SIZE % 8;
                int cpdy = cpy / CHIP_SIZE % 8;
                int cpPosIndex = (cpdy << 3) + cpdx;
                int touched = 0;
                if ((tileObjects[tile][i * OBJ_SIZE + 6] & 0x10) != 0) {
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdx = (px + Mid.probeOffsets[(heading << 4) + (j << 1)])
                                / CHIP_SIZE_S % 4;
                        touched = posIndex == cpPosIndex
                                && subdx / 2 != subdx % 2 ? 1 : 0;
                    }
                }
                else
                    for (int j = 0; j < 8 && touched == 0; ++j) {
                        int subdy = (py + Mid.probeOffsets[(heading << 4) + (j << 1) + 1])
                                / CHIP_SIZE_S % 4;
                        touched = posIndex == cpPosIndex
                                && subdy / 2 != subdy % 2 ? 1 : 0;
                    }
                if (touched != 0) {
                    PlayerCar.getInstance().triggerEvent(3, 0);
                    score += scoreValues[currentSlot];
                    System.out.println(
                            "current score = " + score);
                    completeLevel();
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
                int right = ox + (obstacles.frameWidth(type) >> 1);
                int left = ox - (obstacles.frameWidth(type) >> 1);
                int bottom = oy + (obstacles.frameHeight(type) >> 1);
                int top = oy - (obstacles.frameHeight(type) >> 1);
                for (int point = 0; point < 8; ++point) {
                    if (touchEvent == 5)
                        break;
                    int pointIndex = (heading << 4) + (point << 1);
                    int mx = px + Mid.probeOffsets[pointIndex];
                    int my = py + Mid.probeOffsets[pointIndex + 1];
                    if (mx >= left && mx <= right && my >= top
                            && my <= bottom) {
                        // Kind 1 only bounces the car and never sets touchEvent. It runs once per
                        // probe point inside the box, so up to 8 times in one call.
                        if (tileObjects[tile][i * OBJ_SIZE + 5] != 1) {
                            touchEvent = 5;
                            PlayerCar.getInstance().triggerEvent(1,
                                    sides[1]);
                            PlayerCar.getInstance().addDamage(-100);
                            PlayerCar.getInstance().applyImpact();
                        }
                        else {
                            PlayerCar.getInstance().bounce(0, 8);
                            PlayerCar.getInstance().addDamage(-50);
                            PlayerCar.getInstance().applyImpact();
                        }
                    }
                }
            }
            else if ((tileObjects[tile][i * OBJ_SIZE + 4] & 0xF) == 6
                    && (tileObjects[tile][i * OBJ_SIZE + 4] >> 4 & 0xF) == level
                    && tileObjects[tile][i * OBJ_SIZE + 5] == checkpointIndex
                    && levelTypes[level] == 3 && gameMode == 1) {
                int cpx = (tileObjects[tile][i * OBJ_SIZE] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 1] + 256) % 256;
                int cpy = (tileObjects[tile][i * OBJ_SIZE + 2] << 8)
                        + (tileObjects[tile][i * OBJ_SIZE + 3] + 256) % 256;
                int cpdx = cpx / CHIP_SIZE % 8;
                int cpdy = cpy / CHIP_SIZE % 8;
                int cpPosIndex = (cpdy << 3) + cpdx;
                int touched = 0;
                // Type-6 checkpoints, level type 3. lastSpeed keeps the last getSpeed value
                // as a side effect.
                for (int j = 0; j < 8 && touched == 0; ++j) {
                    int pointIndex = (heading << 4) + (j << 1);
                    int mx = px + Mid.probeOffsets[pointIndex];
                    int my = py + Mid.probeOffsets[pointIndex + 1];
                    int subdx = mx / CHIP_SIZE_S % 4;
                    int onLine;
                    if ((onLine = posIndex == cpPosIndex
                            && subdx / 2 != subdx % 2 ? 1 : 0) == 0) {
                        int subdy = my / CHIP_SIZE_S % 4;
                        onLine = posIndex == cpPosIndex
                                && subdy / 2 != subdy % 2 ? 1 : 0;
                    }
                    // Only counts while the car is moving forwards over the line
                    if ((lastSpeed = PlayerCar.getInstance().getSpeed()) > 0 && onLine != 0) {
                        lastSpeed = 0;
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
                            if (checkpointIndex == ringCounts[currentSlot]) {
                                PlayerCar.getInstance().triggerEvent(3, 0);
                                score += scoreValues[currentSlot];
                                System.out.println(
                                        "current score = " + score);
                                completeLevel();
                            }
                        }
                    }
                    else if (++checkpointIndex == ringCounts[currentSlot]) {
                        PlayerCar.getInstance().triggerEvent(3, 0);
                        score += scoreValues[currentSlot];
                        System.out.println("current score = " + score);
                        completeLevel();
                    }
                    else if (level == 6) {
                        if (lastHit == -1)
                            PlayerCar.getInstance().triggerEvent(2, 0);
                    }
                    else
                        PlayerCar.getInstance().triggerEvent(2, 0);
                }
            }
        }
        if (touchEvent != 5) {
            if (!PlayerCar.getInstance().isCovered()) {
                if (levelTypes[level] != 2)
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
                                    + (carSprites[spriteIndex].frameWidth(frame) >> 1)
                                    - 2;
                            int enemyLeft = enemyX
                                    - (carSprites[spriteIndex].frameWidth(frame) >> 1)
                                    + 2;
                            int enemyBottom = enemyY
                                    + (carSprites[spriteIndex].frameHeight(frame) >> 1)
                                    - 2;
                            int enemyTop = enemyY
                                    - (carSprites[spriteIndex].frameHeight(frame) >> 1)
                                    + 2;
                            for (int point = 0; point < 8 && touchEvent != 5; ++point) {
                                int pointIndex = (heading << 4) + (point << 1);
                                int mx = px + Mid.probeOffsets[pointIndex];
                                int my = py + Mid.probeOffsets[pointIndex + 1];
                                if (mx >= enemyLeft && mx <= enemyRight
                                        && my >= enemyTop
                                        && my <= enemyBottom
                                        && collisionFlag == 0) {
                                    touchEvent = 5;
                                    PlayerCar.getInstance().triggerEvent(1, point);
                                }
                            }
                        }
                    }
                if (levelTypes[level] == 2
                        || levelTypes[level] == 4) {
                    // Gives 12 frames, each held for two ticks: a tick count of 5 gives (6 % 24)
                    // >> 1 = 3.
                    int frame = (frameCounter
                            / PlayerCar.angleStep + 1) % 24 >> 1;
                    int x = rivalPosition[0] >> 16;
                    int y = rivalPosition[1] >> 16;
                    // spriteOffsets holds 4 ints per frame: left, top, right and bottom offsets
                    // from the centre.
                    int shipLeft = x
                            + PlayerCar.getInstance().frameOffsets[frame << 2];
                    int shipRight = x
                            + PlayerCar.getInstance().frameOffsets[(frame << 2) + 2];
                    int shipTop = y
                            + PlayerCar.getInstance().frameOffsets[(frame << 2) + 1];
                    int shipBottom = y
                            + PlayerCar.getInstance().frameOffsets[(frame << 2) + 3];
                    for (int point = 0; point < 8; ++point) {
                        if (touchEvent == 5)
                            break;
                        int pointIndex = (heading << 4) + (point << 1);
                        int mx = px + Mid.probeOffsets[pointIndex];
                        int my = py + Mid.probeOffsets[pointIndex + 1];
                        if (mx >= shipLeft && mx <= shipRight
                                && my >= shipTop && my <= shipBottom) {
                            touchEvent = 5;
                            PlayerCar.getInstance().triggerEvent(1, point);
                            if (!rivalSlowed) {
                                rivalSlowed = true;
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
        // Turns the speed into a percentage: 128 gives 50.
        int speed = PlayerCar.getInstance().getSpeed() * 100 / 256;
        // Look ahead in the driving direction, scaled by speed
        int dx = (int) (speed * 54 * sin(PlayerCar.getInstance().getAngle()) >> sineShift) / 100;
        int dy = (int) (speed * 54 * -sin(PlayerCar.getInstance().getAngle() + 90)
                >> sineShift) / 100;
        lastCameraPos[0] = cameraPos[0];
        lastCameraPos[1] = cameraPos[1];
        // Puts the car at screen centre (108, 84) shifted by the look-ahead, clamped to 0..the
        // largest camera position.
        cameraTarget[0] = Math.min(maxCameraX[trackIndex],
                Math.max(0,
                        PlayerCar.getInstance().position[0]
                                - ((VIEW_WIDTH / 2 - dx) << 16)));
        cameraTarget[1] = Math.min(maxCameraY[trackIndex],
                Math.max(0,
                        PlayerCar.getInstance().position[1]
                                - ((VIEW_HEIGHT / 2 - dy) << 16)));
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
            return cellFlags[index];
        }
        return -1;
    }

    /**
     * Redraws only the 12-px cells the last camera move exposed, or the whole view when
     * fullRedraw is set.
     */
    private void updateScroll() {
        int viewX = cameraPos[0] >> 16;
        int viewY = cameraPos[1] >> 16;
        short cellX = (short)(viewX / CHIP_SIZE_S * CHIP_SIZE_S);
        short cellY = (short)(viewY / CHIP_SIZE_S * CHIP_SIZE_S);
        // 19 × 15 cells cover the 216 × 168 view plus one spare cell each way (216 / 12 + 1, 168 /
        // 12 + 1).
        if (fullRedraw) {
            colOffset = 0;
            rowOffset = 0;
            drawMapTiles(-1, cellX, cellY, 19, 15);
        }
        else {
            // Number of 12-px cells crossed since the previous frame, signed by direction.
            byte xDir = (byte)(viewX / CHIP_SIZE_S
                    - (lastCameraPos[0] >> 16) / CHIP_SIZE_S);
            byte yDir = (byte)(viewY / CHIP_SIZE_S
                    - (lastCameraPos[1] >> 16) / CHIP_SIZE_S);
            // Columns are drawn at the old vertical position; the rows drawn next then cover the
            // vertical move.
            if (xDir < 0)
                drawMapTiles(0, viewX, viewY - yDir * CHIP_SIZE_S, -xDir, 15);
            else if (xDir > 0)
                drawMapTiles(1, viewX + VIEW_WIDTH, viewY - yDir * CHIP_SIZE_S,
                        xDir, 15);
            if (yDir < 0)
                drawMapTiles(2, viewX, viewY, 1 + (VIEW_WIDTH / CHIP_SIZE_S), -yDir);
            else if (yDir > 0)
                drawMapTiles(3, viewX, viewY + VIEW_HEIGHT, 1 + (VIEW_WIDTH / CHIP_SIZE_S),
                        yDir);
        }
        // Cleared here so a full redraw happens only once per request.
        fullRedraw = false;
    }

    // Draws a band of 12x12 tiles into the wrapping map buffer and advances the buffer cursors.
    private void drawMapTiles(int direction, int x, int y, int columns, int rows) {
        short tile = 0;
        if (fullRedraw) {
            mapBufferGraphics.setColor(-16777216);
            mapBufferGraphics.fillRect(0, 0, 209, 209);
        }
        for (int row = 0; row < rows; row++) {
            int mapY;
            int bufferRow;
            if (direction == 2) {
                mapY = Math.max(0, y - row * CHIP_SIZE_S);
                bufferRow = (rowOffset + 14 - row) % 15;
            } else {
                mapY = (y + row * CHIP_SIZE_S) % mapPixelHeight[trackIndex];
                bufferRow = (rowOffset + row) % 15;
            }
            for (int column = 0; column < columns; column++) {
                int mapX;
                int bufferColumn;
                if (direction == 0) {
                    mapX = Math.max(0, x - column * CHIP_SIZE_S);
                    bufferColumn = (colOffset + 18 - column) % 19;
                } else {
                    mapX = (x + column * CHIP_SIZE_S) % mapPixelWidth[trackIndex];
                    bufferColumn = (colOffset + column) % 19;
                }
                if (collisionMap != null) {
                    tile = cellAt(mapX, mapY, 0);
                }
                byte transform = tileTransforms[tile >> 9 & 0x1ff];
                int tileY = (tile & 0x1ff) / 16;
                int tileX = (tile & 0x1ff) % 16;
                mapBufferGraphics.drawRegion(tileSheet, tileX * CHIP_SIZE_S, tileY * CHIP_SIZE_S, CHIP_SIZE_S,
                        CHIP_SIZE_S, transform, bufferColumn * CHIP_SIZE_S, bufferRow * CHIP_SIZE_S, 20);
            }
        }
        if (direction == 0) {
            colOffset = (colOffset + 18 + 1 - columns) % 19;
        } else {
            colOffset = (colOffset + columns) % 19;
        }
        if (direction == 2) {
            rowOffset = (rowOffset + 14 + 1 - rows) % 15;
            return;
        }
        rowOffset = (rowOffset + rows) % 15;
    }

    // Screen transition made of 12 vertical bars that open or close.
    private void drawShutter(Graphics graphics, boolean closing, int offset, int unused) {
        graphics.setColor(-16777216);
        for (int bar = 0; bar < 12; bar++) {
            if (closing) {
                int inset = Math.max(0, Math.min(9, 18 * Math.max(0, 22 - bar - animProgress + offset) / 11));
                graphics.fillRect(bar * 18 + inset, 0, 9 - inset << 1, 208);
            } else {
                int inset = 9 - Math.max(0, Math.min(9, 18 * Math.max(0, 22 - bar - animProgress + offset) / 11));
                graphics.fillRect(bar * 18 + inset, 0, 9 - inset << 1, 208);
            }
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        graphics.drawImage(coverImage, 104, 104, 3);
        for (int x = 0; x < 208; x += blankImage.getWidth()) {
            graphics.drawImage(blankImage, x, 156, 6);
        }
        // blinking prompt
        if (currentTime / 320L % 2L == 0L) {
            fontBigWhite.drawString(graphics, strings[61], 104, 156, 3);
        }
    }

    public final void keyPressed(int keyCode) {
        keyMap.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyMap.releaseKey(keyCode);
    }

    public final void pointerDragged(int x, int y) {}

    public final void pointerPressed(int x, int y) {}

    public final void pointerReleased(int x, int y) {}

    private void handleCommand(char command) {
        switch (command) {
            case '\0':
            case '\u0002':
            case '5':
                executeAction(currentItems[cursor]);
                break;
            case '\u0001':
                if (gameState == 1) {
                    if (backStackTop >= 0) {
                        restoreScreen();
                        return;
                    }
                    if (screenId == 0) {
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
                scrollByKey(1);
                if (screenId != 10) {
                    pendingKey = -1;
                    return;
                }
                break;
            case '\u0006':
            case '8':
                scrollByKey(0);
                if (screenId != 10) {
                    pendingKey = -1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Sets every second byte of the shared slot data.
    private static void setSlotFlags(byte value) {
        for (int index = 0; index < Mid.pairs.length / 2; index++) {
            Mid.pairs[index << 1] = value;
        }
    }

    private void executeAction(int action) {
        if (screenId == 3) {
            loadLanguage(cursor, true);
            if (backStackTop >= 0) {
                restoreScreen();
                return;
            }
            changeScreen((byte) 4, (byte) 1);
        } else {
            switch (action) {
                case 11:
                    loadSaveData();
                    if (level == 0) {
                        SoundManager.getInstance().stop();
                        savedScore = 0;
                        saveData();
                        setSlotFlags((byte) 1);
                        loadCinematic(0);
                        break;
                    }
                    changeScreen((byte) 1, (byte) 5);
                    return;
                case 12:
                    changeScreen((byte) 2, (byte) 5);
                    return;
                case 13:
                    changeScreen((byte) 7, (byte) 5);
                    return;
                case 14:
                    comboPending = true;
                    if (Mid.onlineEnabled) {
                        try {
                            if (MessageBox.show(1, 1, strings[57].toCharArray(), strings[14].toCharArray(), labelFont,
                                    this, 96) == 1) {
                                Mid.instance.platformRequest(Mid.gameUrl);
                                running = false;
                            } else {
                                changeScreen((byte) 0, (byte) 17);
                            }
                        } catch (Exception e) {
                            changeScreen((byte) 0, (byte) 17);
                        }
                    } else {
                        MessageBox.show(0, 1, replace(strings[58], "$MGINFOURL", Mid.mgInfoUrl).toCharArray(),
                                strings[14].toCharArray(), labelFont, this, 4);
                        changeScreen((byte) 0, (byte) 17);
                    }
                    comboPending = false;
                    return;
                case 15:
                    changeScreen((byte) 6, (byte) 5);
                    return;
                case 16:
                    MessageBox.show(0, 1, (strings[44] + "V." + Mid.version + strings[45]).toCharArray(),
                            strings[16].toCharArray(), labelFont, this, 4);
                    return;
                case 17:
                    if (MessageBox.show(1, 1, strings[59].toCharArray(), strings[17].toCharArray(), labelFont, this,
                            96) == 1) {
                        running = false;
                        return;
                    }
                    changeScreen((byte) 0, (byte) 17);
                    break;
                case 18:
                    if (MessageBox.show(1, 1, strings[20].toCharArray(), strings[18].toCharArray(), labelFont, this,
                            96) == 1) {
                        level = 0;
                        savedScore = 0;
                        SoundManager.getInstance().stop();
                        loadCinematic(0);
                        saveData();
                        setSlotFlags((byte) 1);
                    }
                    return;
                case 19:
                    setSlotFlags((byte) -1);
                    SoundManager.getInstance().stop();
                    loadAssets();
                    return;
                case 21:
                    changeScreen((byte) 4, (byte) 5);
                    return;
                case 22:
                    changeScreen((byte) 3, (byte) 5);
                    return;
                case 23:
                    changeScreen((byte) 5, (byte) 5);
                    return;
                case 24:
                    if (screenId == 4) {
                        if (!Mid.soundEnabled || backStackTop < 0) {
                            Mid.soundEnabled = true;
                            if (gameState != 2) {
                                playSound(menuMusicId, 0);
                            }
                            soundStartTime = System.currentTimeMillis();
                        }
                        if (backStackTop >= 0) {
                            restoreScreen();
                            break;
                        }
                        releaseFonts();
                        showCover();
                        setGameState((byte) 5);
                        break;
                    }
                    if (screenId == 5) {
                        setSlotFlags((byte) 1);
                        restoreScreen();
                    }
                    return;
                case 25:
                    if (screenId == 4) {
                        if (Mid.soundEnabled) {
                            Mid.soundEnabled = false;
                            SoundManager.getInstance().stop();
                        }
                        if (backStackTop >= 0) {
                            restoreScreen();
                            break;
                        }
                        releaseFonts();
                        showCover();
                        setGameState((byte) 5);
                        lastIdleTime = currentTime;
                        changeScreen((byte) 0, (byte) 17);
                        break;
                    }
                    if (screenId == 5) {
                        setSlotFlags((byte) -1);
                        restoreScreen();
                    }
                    return;
                case 26:
                case 27:
                    listIndex = 0;
                    changeScreen((byte) 100, (byte) 4);
                    return;
                case 30:
                    MessageBox.show(0, 1, strings[34].toCharArray(), strings[30].toCharArray(), labelFont, this, 4);
                    return;
                case 31:
                    MessageBox.show(0, 1, strings[43].toCharArray(), strings[31].toCharArray(), labelFont, this, 4);
                    return;
                case 32:
                    changeScreen((byte) 9, (byte) 4);
                    return;
                case 46:
                    SoundManager.getInstance().stop();
                    soundStartTime = 0L;
                    setGameMode(lastMode, currentTime);
                    return;
                case 47:
                    Mid.soundEnabled = !Mid.soundEnabled;
                    return;
                case 48:
                    if (trackIndex != levelTracks[level]) {
                        clearMapData();
                        loadLevel(levelTracks[level]);
                    }
                    startRace();
                    return;
                case 49:
                    if (MessageBox.show(1, 0, strings[126].toCharArray(), strings[49].toCharArray(), labelFont, this,
                            96) == 1) {
                        saveData();
                        clearGame();
                        resetProgress();
                        gameState = 1;
                        changeScreen((byte) 0, (byte) 17);
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private void startRace() {
        SoundManager.getInstance().stop();
        scrollRow = 0;
        countdownTime = 0;
        pathIndex = 0;
        pathDirection = 2;
        pathStep = 1;
        rivalDistanceSq = 0;
        setDialog(-1);
        setGameState((byte) 2);
        PlayerCar.reset();
        setGameMode((byte) 0, currentTime);
        frameCounter = 0;
        fullRedraw = true;
        PlayerCar.getInstance().placeAt(carStarts[level * 3], carStarts[level * 3 + 1],
                carStarts[level * 3 + 2] * 90, 0);
        updateCamera(true);
        updateScroll();
        hitCount = 0;
        score = savedScore;
        if (levelTypes[level] == 0) {
            enemyCount = 0;
            if (enemies == null) {
                enemies = new int[45];
            }
            for (int index = 0; index < 15; index++) {
                enemies[index * 3] = 0;
                enemies[index * 3 + 1] = 0;
                enemies[index * 3 + 2] = -1;
            }
            moveStartLane = 0;
            itemCount = 0;
            pendingCar = -1;
            lastCar = -1;
            scoreMultiplier = 1;
            if (carPositions == null) {
                carPositions = new int[150];
            }
            for (int index = 0; index < 50; index++) {
                carPositions[index * 3] = 0;
                carPositions[index * 3 + 1] = 0;
                carPositions[index * 3 + 2] = -1;
            }
            // collect this race's collectibles from the objects of every map block
            for (int column = 0; column < mapCols[trackIndex] && itemCount < 50; column++) {
                for (int row = 0; row < mapRows[trackIndex] && itemCount < 50; row++) {
                    short block = tileIndices[row * mapCols[trackIndex] + column];
                    int objectCount = tileObjects[block].length / OBJ_SIZE;
                    for (int object = 0; object < objectCount && itemCount < 50; object++) {
                        if ((tileObjects[block][object * OBJ_SIZE + 4] & 0xf) == 0
                                && (tileObjects[block][object * OBJ_SIZE + 4] >> 4 & 0xf) == level) {
                            carPositions[itemCount * 3] = column * 384 + (tileObjects[block][object * OBJ_SIZE] << 8)
                                    + (tileObjects[block][object * OBJ_SIZE + 1] + 256) % 256 << 16;
                            carPositions[itemCount * 3 + 1] = row * 384 + (tileObjects[block][object * OBJ_SIZE + 2] << 8)
                                    + (tileObjects[block][object * OBJ_SIZE + 3] + 256) % 256 << 16;
                            carPositions[itemCount * 3 + 2] = (tileObjects[block][object * OBJ_SIZE + 5] >> 6 & 3) + 1;
                            itemCount++;
                        }
                    }
                }
            }
        } else if (levelTypes[level] == 2) {
            if (rivalPosition == null) {
                rivalPosition = new int[2];
            }
            PlayerCar.getInstance();
            rivalPosition[0] = PlayerCar.position[0];
            PlayerCar.getInstance();
            rivalPosition[1] = PlayerCar.position[1];
            rivalAngle = rivalTargetAngle = PlayerCar.getInstance().getAngle();
            rivalTurn = 0;
            rivalPosition[rivalAngle / 90 % 2] += 1572864;
            rebuildTable();
        } else if (levelTypes[level] == 4) {
            enemyCount = 0;
            if (enemies == null) {
                enemies = new int[45];
            }
            for (int index = 0; index < 15; index++) {
                enemies[index * 3] = 0;
                enemies[index * 3 + 1] = 0;
                enemies[index * 3 + 2] = -1;
            }
            if (rivalPosition == null) {
                rivalPosition = new int[2];
            }
            PlayerCar.getInstance();
            rivalPosition[0] = PlayerCar.position[0];
            PlayerCar.getInstance();
            rivalPosition[1] = PlayerCar.position[1];
            rivalAngle = rivalTargetAngle = PlayerCar.getInstance().getAngle();
            rivalTurn = 0;
            rivalPosition[1 - rivalAngle / 90 % 2] -= 6291456;
            rebuildTable();
        } else if (levelTypes[level] == 3) {
            enemyCount = 0;
            if (enemies == null) {
                enemies = new int[45];
            }
            for (int index = 0; index < 15; index++) {
                enemies[index * 3] = 0;
                enemies[index * 3 + 1] = 0;
                enemies[index * 3 + 2] = -1;
            }
            rebuildTable();
        }
        pickupCount = 0;
        if (pickups == null) {
            pickups = new int[45];
        }
        for (int index = 0; index < 15; index++) {
            pickups[index * 3] = 0;
            pickups[index * 3 + 1] = 0;
            pickups[index * 3 + 2] = -1;
        }
        playerBlock = -1;
        updateTraffic();
        timeLeft = 100;
        animProgress = timeLeft;
        dialogState = 0;
        dialogActive = 0;
        currentMessage = null;
        stageElapsed = 0L;
    }

    // Inserts the score into the sorted high score table; true if it made the table.
    private boolean insertHighScore() {
        listIndex = 0;
        while (listIndex < Mid.scores.length && savedScore <= Mid.scores[listIndex]) {
            listIndex++;
        }
        if (listIndex < Mid.scores.length) {
            for (int index = Mid.scores.length - 2; index >= listIndex; index--) {
                Mid.scores[index + 1] = Mid.scores[index];
            }
            Mid.scores[listIndex] = savedScore;
            Mid.saveData();
        }
        return listIndex < Mid.scores.length;
    }
    private static int tickCounter = 0;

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
                lastTickMillis = currentTime;
                currentTime += 80L;
                stageElapsed += 80L;

                if (keyMap != null) {
                    while (keyMap.pending) {
                        char key = keyMap.nextChar();
                        switch (keyMap.mode) {
                            case 0: {
                                // cheat code entry
                                for (int i = 0; i < keyCombos.length && comboIndex == -1; i++) {
                                    if (!comboActive[i] && key == keyCombos[i][0]) {
                                        comboIndex = i;
                                        inputStep = 0;
                                    }
                                }
                                if (comboIndex != -1 && key == keyCombos[comboIndex][inputStep]) {
                                    inputStep++;
                                    if (inputStep == keyCombos[comboIndex].length) {
                                        comboActive[comboIndex] = true;
                                        comboIndex = -1;
                                    }
                                } else {
                                    comboIndex = -1;
                                }

                                switch (gameState) {
                                    case 0:
                                        // any key skips the intro
                                        phase = 8;
                                        break;

                                    case 1:
                                        pendingKey = -1;
                                        handleCommand(key);
                                        break;

                                    case 2: {
                                        if (gameMode != 1 && gameMode != 4 && key != '\u0001' && key != '5'
                                                && key != '\u0002' && key != '\0') {
                                            break;
                                        }
                                        if (gameMode == 4) {
                                            handleCommand(key);
                                            break;
                                        }
                                        switch (key) {
                                            case '\0':
                                                if (dialogState == 2) {
                                                    dialogState = 0;
                                                    dialogActive = 0;
                                                }
                                                break;
                                            case '\u0001':
                                                if (dialogState == 2) {
                                                    if (scriptIndex != -1
                                                            && scriptLine < DialogData.scripts[scriptIndex].length) {
                                                        dialogState = 0;
                                                        dialogActive = 0;
                                                        setDialog(-1);
                                                    }
                                                    break;
                                                }
                                                if (gameMode == 1) {
                                                    setGameMode((byte) 4, currentTime);
                                                    changeScreen((byte) 8, (byte) 1);
                                                    stageElapsed = 0L;
                                                }
                                                break;
                                            case '\u0002':
                                            case '5':
                                                if (dialogState == 2) {
                                                    dialogState = 0;
                                                    dialogActive = 0;
                                                    break;
                                                }
                                                if (gameMode == 1 && dialogState == 0) {
                                                    if (collisionFlag == 0) {
                                                        PlayerCar.getInstance().setMode(4);
                                                    } else if (collisionFlag == 1) {
                                                        collisionFlag = 0;
                                                        PlayerCar.getInstance().setMode(1);
                                                    }
                                                }
                                                break;
                                            case '\u0003':
                                            case '4':
                                                if (gameMode == 1 && collisionFlag == 0) {
                                                    PlayerCar.getInstance().steer(10, -1);
                                                }
                                                break;
                                            case '\u0004':
                                            case '6':
                                                if (gameMode == 1 && collisionFlag == 0) {
                                                    PlayerCar.getInstance().steer(10, 1);
                                                }
                                                break;
                                            case '0':
                                                if (gameMode == 1 && collisionFlag == 0) {
                                                    PlayerCar.getInstance().setMode(3);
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
                                                if (trackIndex != levelTracks[level]) {
                                                    clearMapData();
                                                    loadLevel(levelTracks[level]);
                                                }
                                                startRace();
                                                break;
                                            case '\u0001':
                                                if (level < 8) {
                                                    saveData();
                                                }
                                                setGameState((byte) 1);
                                                unloadLevel();
                                                loadMenu();
                                                changeScreen((byte) 0, (byte) 17);
                                                if (insertHighScore()) {
                                                    changeScreen((byte) 100, (byte) 4);
                                                }
                                                level = 0;
                                                savedScore = 0;
                                                saveData();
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
                                                    saveData();
                                                    if (Mid.unlockedLevels < level) {
                                                        Mid.unlockedLevels++;
                                                        Mid.saveData();
                                                    }
                                                    unloadLevel();
                                                    loadAssets();
                                                    break;
                                                }
                                                unloadLevel();
                                                setGameState((byte) 1);
                                                loadCinematic(1);
                                                changeScreen((byte) 0, (byte) 17);
                                                break;
                                            case '\u0001':
                                                if (level < 7) {
                                                    level++;
                                                    saveData();
                                                    setGameState((byte) 1);
                                                    unloadLevel();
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
                                            setGameState((byte) 1);
                                            coverImage = null;
                                            System.gc();
                                            loadMenu();
                                            changeScreen((byte) 0, (byte) 17);
                                        }
                                        // falls through to the cinematic handling

                                    case 6:
                                        if (key == '\u0002' || key == '5' || key == '\0'
                                                || key == '\u0001' && cinematicPage < 2) {
                                            if (key == '\u0001') {
                                                cinematicPage = 3;
                                                cinematicOffsetX = DISPLAY_WIDTH;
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
                                                    PlayerCar.getInstance().setMode(1);
                                                    break;
                                                case '\u0003':
                                                case '\u0004':
                                                case '4':
                                                case '6':
                                                    PlayerCar.getInstance().steer(0, 0);
                                                    break;
                                                case '0':
                                                    PlayerCar.getInstance().steer(0, 0);
                                                    PlayerCar.getInstance().setMode(1);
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
                                frameCounter = 0;
                                flushFrame();
                                bufferHeight = (firstLogo = ResourceLoader.getInstance().loadImage("zed.png"))
                                        .getHeight();
                                imageX = 104 - (bufferSize >> 1);
                                imageY = 104 - (bufferHeight >> 1);
                                secondLogo = ResourceLoader.getInstance().loadImage("illion.png");
                                flushFrame();
                                loading = false;
                                fadeBuffer = new int[bufferHeight * bufferSize];
                                fillFadeBuffer(colorBlack);
                                frameBuffers[0] = new int[4900];
                                frameBuffers[1] = new int[4900];
                                pulseRadii[0] = 4;
                                pulseRadii[1] = 4;
                                startAnimation(1);
                                break;

                            case 1:
                                if (paintingDone && currentTime - animationStart < 1000L) {
                                    int alpha;
                                    if ((alpha = (int) (255L * (currentTime - animationStart) / 1000L)) > 255) {
                                        alpha = 255;
                                    }
                                    fillFadeBuffer(255 - alpha << 24 | colorBlack & 0xffffff);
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
                                        pulseRadii[0] = 4 + (int) (198L * (currentTime - animationStart) / 400L);
                                        if (currentTime - animationStart > 150L) {
                                            fadeRadii[0] = 4
                                                    + (int) (208L * (currentTime - animationStart - 150L) / 250L);
                                        } else {
                                            buildGlowImage(0, currentTime);
                                        }
                                    }
                                    if (paintingDone && currentTime - animationStart > 150L) {
                                        pulseRadii[1] = 4
                                                + (int) (198L * (currentTime - animationStart - 150L) / 400L);
                                        if (currentTime - 150L - animationStart > 150L) {
                                            fadeRadii[1] = 4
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
                                    fillFadeBuffer(alpha << 24 | colorBlack & 0xffffff);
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
                                coverImage = null;
                                firstLogo = null;
                                secondLogo = null;
                                System.gc();
                                if (Mid.languageIndex != -1) {
                                    loadLanguage(Mid.languageIndex, true);
                                    loadMenu();
                                    changeScreen((byte) 4, (byte) 1);
                                    gameState = 1;
                                    break;
                                }
                                Mid.languageIndex = 0;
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
                                if (scrollMode == 0 && currentTime - lastTime > 400L) {
                                    scrollByKey(pendingKey);
                                } else if (scrollMode == 1) {
                                    scrollByKey(pendingKey);
                                }
                                updateVisibleRange();
                            }
                        }

                        // check for inactivity
                        if (Mid.soundEnabled && gameState == 1 && System.currentTimeMillis() - soundStartTime > 38000L) {
                            playSound(menuMusicId, 0);
                        }
                        break;
                    }

                    case 2:
                        if (collisionMap != null) {
                            // advance the running dialog to its next line
                            if (scriptIndex != -1 && dialogState == 0) {
                                if (scriptLine == DialogData.scripts[scriptIndex].length) {
                                    setDialog(-1);
                                } else {
                                    previousSpeaker = speaker;
                                    speaker = DialogData.scripts[scriptIndex][scriptLine][0];
                                    if (speaker != previousSpeaker) {
                                        speakerChanges++;
                                    }
                                    characterSlot = speaker;
                                    currentMessage = strings[DialogData.scripts[scriptIndex][scriptLine][1]];
                                    dialogActive = 1;
                                    dialogState = 1;
                                    speechTimer = 10;
                                    scrollDirection = (byte) (speakerChanges % 2);
                                    scriptLine++;
                                }
                            }

                            if (dialogState != 0 && gameMode != 4 && --speechTimer == 0) {
                                if (dialogState == 1) {
                                    dialogState = 2;
                                    speechTimer = 100;
                                } else if (dialogState == 2) {
                                    dialogState = 0;
                                    dialogActive = 0;
                                }
                            }

                            switch (gameMode) {
                                case 0:
                                    if (dialogActive == 0) {
                                        animProgress--;
                                    }
                                    if (animProgress == 16) {
                                        timeLeft = timeLimits[level];
                                        setGameMode((byte) 1, currentTime);
                                        PlayerCar.getInstance().setMode(1);
                                    }
                                    if (animProgress == 75 && dialogActive == 0) {
                                        setDialog(DialogData.levelStart[level]);
                                        break update;
                                    }
                                    break;

                                case 1:
                                    break;

                                case 2:
                                    if (PlayerCar.getInstance().steering != 0) {
                                        PlayerCar.getInstance().steer(0, 0);
                                    }
                                    if (!carWrecked) {
                                        PlayerCar.getInstance().setMode(2);
                                    } else {
                                        PlayerCar.getInstance().setMode(0);
                                    }
                                    PlayerCar.getInstance().update();
                                    if (levelTypes[level] == 2 || levelTypes[level] == 4) {
                                        updateAi();
                                    }
                                    updateCamera(false);
                                    updateScroll();
                                    if (animProgress > 0 && scriptIndex == -1) {
                                        animProgress--;
                                    }
                                    if (animProgress == 0) {
                                        gameOverModel = new Sprite(
                                                ResourceLoader.getInstance().loadBytes("game_over.ajo"), 0);
                                        stageElapsed = 0L;
                                        setGameState((byte) 3);
                                        currentTime = 0L;
                                    }
                                    break update;

                                case 3:
                                    if (PlayerCar.getInstance().getMode() != 2) {
                                        PlayerCar.getInstance().setMode(2);
                                        PlayerCar.getInstance().steer(0, 0);
                                    }
                                    PlayerCar.getInstance().update();
                                    if (levelTypes[level] == 2 || levelTypes[level] == 4) {
                                        updateAi();
                                    }
                                    updateCamera(false);
                                    updateScroll();
                                    if (animProgress > 0 && scriptIndex == -1) {
                                        animProgress--;
                                    }
                                    if (animProgress == 0) {
                                        stageElapsed = 0L;
                                        setGameState((byte) 4);
                                    }
                                    break update;

                                case 4:
                                    // paused: time stands still
                                    currentTime = lastTickMillis;
                                    break update;

                                case 5: {
                                    // warp: wait until the car has left the view
                                    PlayerCar.speed = 256;
                                    PlayerCar.rotation = warpDirection * 90;
                                    int viewX = cameraPos[0] >> 16;
                                    int viewY = cameraPos[1] >> 16;
                                    int carX = PlayerCar.getInstance().position[0] >> 16;
                                    int carY = PlayerCar.getInstance().position[1] >> 16;
                                    int width = gearSprite.frameWidth(0);
                                    int top = Integer.MAX_VALUE;
                                    int bottom = Integer.MIN_VALUE;
                                    for (int k = gearSprite.ranges[0]; k < gearSprite.ranges[1]; k += 3) {
                                        int partY = gearSprite.readSignedByte(gearSprite.data, k + 2);
                                        int partHeight = gearSprite.extent(gearSprite.readUnsignedByte(gearSprite.data, k));
                                        top = Math.min(top, partY);
                                        bottom = Math.max(bottom, partY + partHeight);
                                    }
                                    int height = bottom - top;
                                    if (!(carY + height >= viewY && carY <= viewY + 208 && carX + width >= viewX
                                            && carX <= viewX + 208)) {
                                        setGameMode((byte) 6, currentTime);
                                    }
                                    PlayerCar.getInstance().update();
                                    animProgress = 30;
                                    break update;
                                }

                                case 6:
                                    PlayerCar.speed = 0;
                                    animProgress--;
                                    if (animProgress == 0) {
                                        loading = true;
                                        loadSteps = 10;
                                        frameCounter = 0;
                                        flushFrame();
                                        frameCounter++;
                                        flushFrame();
                                        frameCounter++;
                                        flushFrame();
                                        clearMapData();
                                        frameCounter++;
                                        flushFrame();
                                        loadLevel(hotspots[(warpHotspot << 2) + 2] >> 8 & 0xf);
                                        frameCounter++;
                                        flushFrame();
                                        frameCounter++;
                                        flushFrame();
                                        frameCounter++;
                                        flushFrame();

                                        // place the car at the matching hotspot of the new track
                                        boolean placed = false;
                                        for (int n = 0; n < hotspots.length / 4 && !placed; n++) {
                                            if (warpLink == (hotspots[(n << 2) + 2] >> 4 & 0xf)) {
                                                int spawnX = hotspots[n << 2] + warpOffsetX;
                                                int spawnY = hotspots[(n << 2) + 1] + warpOffsetY;
                                                setGameMode((byte) 7, currentTime);
                                                fullRedraw = true;
                                                PlayerCar.getInstance().placeAt(spawnX, spawnY,
                                                        PlayerCar.rotation, PlayerCar.speed);
                                                updateCamera(true);
                                                updateScroll();
                                                collisionFlag = 0;
                                                score = savedScore;

                                                if (levelTypes[level] != 1 && levelTypes[level] != 0) {
                                                    if (levelTypes[level] == 2) {
                                                        enemyCount = 0;
                                                        if (enemies == null) {
                                                            enemies = new int[45];
                                                        }
                                                        for (int m = 0; m < 15; m++) {
                                                            enemies[m * 3] = 0;
                                                            enemies[m * 3 + 1] = 0;
                                                            enemies[m * 3 + 2] = -1;
                                                        }
                                                        if (rivalPosition == null) {
                                                            rivalPosition = new int[2];
                                                        }
                                                        rivalPosition[0] = PlayerCar.getInstance().position[0];
                                                        rivalPosition[1] = PlayerCar.getInstance().position[1];
                                                        rivalAngle = rivalTargetAngle = PlayerCar.getInstance().getAngle();
                                                        rivalTurn = 0;
                                                        rivalPosition[rivalAngle / 90 % 2] += 1572864;
                                                        rebuildTable();
                                                    }
                                                } else {
                                                    if (rivalPosition == null) {
                                                        rivalPosition = new int[2];
                                                    }
                                                    speedBoost = 0;
                                                    lastCarIndex = -1;
                                                    rivalPosition[0] = startPositions[level << 1] * 384 + 192;
                                                    rivalPosition[1] = startPositions[(level << 1) + 1] * 384 + 192;
                                                }

                                                if (levelTypes[level] == 4) {
                                                    enemyCount = 0;
                                                    if (enemies == null) {
                                                        enemies = new int[45];
                                                    }
                                                    for (int m = 0; m < 15; m++) {
                                                        enemies[m * 3] = 0;
                                                        enemies[m * 3 + 1] = 0;
                                                        enemies[m * 3 + 2] = -1;
                                                    }
                                                    if (rivalPosition == null) {
                                                        rivalPosition = new int[2];
                                                    }
                                                    rivalPosition[0] = PlayerCar.getInstance().position[0];
                                                    rivalPosition[1] = PlayerCar.getInstance().position[1];
                                                    rivalAngle = rivalTargetAngle = PlayerCar.getInstance().getAngle();
                                                    rivalTurn = 0;
                                                    rivalPosition[rivalAngle / 90 % 2] += 1572864;
                                                    rebuildTable();
                                                } else if (levelTypes[level] == 3) {
                                                    enemyCount = 0;
                                                    if (enemies == null) {
                                                        enemies = new int[45];
                                                    }
                                                    for (int m = 0; m < 15; m++) {
                                                        enemies[m * 3] = 0;
                                                        enemies[m * 3 + 1] = 0;
                                                        enemies[m * 3 + 2] = -1;
                                                    }
                                                    rebuildTable();
                                                }

                                                pickupCount = 0;
                                                if (pickups == null) {
                                                    pickups = new int[45];
                                                }
                                                for (int m = 0; m < 15; m++) {
                                                    pickups[m * 3] = 0;
                                                    pickups[m * 3 + 1] = 0;
                                                    pickups[m * 3 + 2] = -1;
                                                }

                                                playerBlock = -1;
                                                updateTraffic();
                                                dialogState = 0;
                                                dialogActive = 0;
                                                currentMessage = null;
                                                setGameState((byte) 2);
                                                stageElapsed = 0L;
                                                placed = true;
                                            }
                                        }

                                        frameCounter++;
                                        flushFrame();
                                        frameCounter++;
                                        flushFrame();
                                        frameCounter++;
                                        flushFrame();
                                        loading = false;
                                        animProgress = 30;
                                    }
                                    break update;

                                case 7:
                                    animProgress--;
                                    if (animProgress == 0) {
                                        setGameMode((byte) 1, currentTime);
                                        PlayerCar.getInstance().setMode(1);
                                    }
                                    break update;

                                default:
                                    break update;
                            }

                            if (comboActive[2]) {
                                comboActive[2] = false;
                                completeLevel();
                            }

                            if (dialogActive == 0) {
                                if (lastTickMillis / 640L != currentTime / 640L) {
                                    if (!comboActive[0] || levelTypes[level] == 1) {
                                        timeLeft--;
                                    }
                                    speedBoost--;
                                }

                                if ((levelTypes[level] == 0 || levelTypes[level] == 3
                                        || levelTypes[level] == 4) && timeLeft <= 0) {
                                    carWrecked = false;
                                    setDialog(DialogData.timeOut[level]);
                                    failLevel();
                                }

                                updateTraffic();
                                PlayerCar.getInstance().update();

                                // sample the ground ahead of the car
                                int heading = (PlayerCar.getInstance().getAngle()
                                        / PlayerCar.angleStep + 1) % 24 >> 1;
                                int[] sides = {0, 2, 1};
                                if (PlayerCar.getInstance().getTravelDirection() < 0) {
                                    sides[0] = 3;
                                    sides[1] = 5;
                                    sides[2] = 4;
                                }
                                int[] terrain = new int[3];
                                int carX = PlayerCar.getInstance().position[0] >> 16;
                                int carY = PlayerCar.getInstance().position[1] >> 16;
                                int worst = 0;
                                int worstSide = 0;
                                for (int n = 0; n < terrain.length; n++) {
                                    int offset = (heading << 4) + (sides[n] << 1);
                                    int sampleX = carX + Mid.probeOffsets[offset];
                                    int sampleY = carY + Mid.probeOffsets[offset + 1];
                                    if (sampleX >= 0 && sampleY >= 0 && sampleX <= mapPixelWidth[trackIndex]
                                            && sampleY <= mapPixelHeight[trackIndex]) {
                                        if (collisionMap != null) {
                                            terrain[n] = cellAt(sampleX, sampleY, 2);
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
                                    PlayerCar.getInstance().nudge(1, sides[1]);
                                } else if (worst == 5) {
                                    surface = 5;
                                    PlayerCar.getInstance().nudge(1, worstSide);
                                } else {
                                    surface = terrain[1];
                                }
                                int obstacle;
                                if ((obstacle = checkCollisions(heading)) > surface) {
                                    surface = obstacle;
                                }

                                int topSpeed = 75;
                                if (PlayerCar.getInstance().hasFlag(0)) {
                                    topSpeed = 100;
                                }
                                if (PlayerCar.getInstance().hasFlag(1)) {
                                    topSpeed = 50;
                                }
                                int divisor = 1;
                                if (PlayerCar.getInstance().hasFlag(3)) {
                                    divisor = 2;
                                }

                                switch (surface) {
                                    case 0:
                                        PlayerCar.getInstance().setPhysics(0, 16);
                                        PlayerCar.getInstance().setPhysics(1, 1 / divisor);
                                        PlayerCar.getInstance().setPhysics(2, 1 / divisor);
                                        PlayerCar.getInstance().setPhysics(3, 1);
                                        PlayerCar.getInstance().setPhysics(4, topSpeed * 32 / 100);
                                        break;
                                    case 1:
                                        PlayerCar.getInstance().setPhysics(1, 2 / divisor);
                                        PlayerCar.getInstance().setPhysics(2, 3 / divisor);
                                        PlayerCar.getInstance().setPhysics(3, 1);
                                        break;
                                    case 2:
                                        PlayerCar.getInstance().setPhysics(1, 3 / divisor);
                                        PlayerCar.getInstance().setPhysics(2, 3 / divisor);
                                        PlayerCar.getInstance().setPhysics(3, 1);
                                        break;
                                    case 3:
                                        PlayerCar.getInstance().setPhysics(1, 2 / divisor);
                                        PlayerCar.getInstance().setPhysics(2, 2 / divisor);
                                        PlayerCar.getInstance().setPhysics(3, 1);
                                        break;
                                    case 4:
                                        PlayerCar.getInstance().setPhysics(0, 16);
                                        PlayerCar.getInstance().setPhysics(1, 1 / divisor);
                                        PlayerCar.getInstance().setPhysics(2, 1 / divisor);
                                        PlayerCar.getInstance().setPhysics(3, 1);
                                        break;
                                    case 5:
                                    case 6:
                                        PlayerCar.getInstance().stop();
                                        if (!comboActive[1] && collisionFlag == 0) {
                                            if (PlayerCar.getInstance().isDriving()) {
                                                PlayerCar.getInstance().addDamage(-100);
                                                PlayerCar.getInstance().applyImpact();
                                            }
                                        }
                                        break;
                                    case 7:
                                        PlayerCar.getInstance().setPhysics(0, 4);
                                        PlayerCar.getInstance().setPhysics(2, 2 / divisor);
                                        PlayerCar.getInstance().setPhysics(3, 1);
                                        PlayerCar.getInstance().setPhysics(4, topSpeed * 4 / 100);
                                        break;
                                    default:
                                        break;
                                }

                                // stuck off the road for too long: jump back to a recorded position
                                if (surface >= 4 && surface <= 6) {
                                    if (++PlayerCar.stuckTicks >= 10) {
                                        PlayerCar.position[0] = PlayerCar.history[PlayerCar.historyStart];
                                        PlayerCar.position[1] = PlayerCar.history[PlayerCar.historyStart + 1];
                                        PlayerCar.stuckTicks = 0;
                                        PlayerCar.historyStart = 0;
                                    }
                                } else {
                                    if (PlayerCar.stuckTicks > 0) {
                                        PlayerCar.stuckTicks = 0;
                                    }
                                    PlayerCar.history[PlayerCar.historyIndex] =
                                            PlayerCar.getInstance().position[0];
                                    PlayerCar.history[PlayerCar.historyIndex + 1] =
                                            PlayerCar.getInstance().position[1];
                                    if (PlayerCar.historyIndex < 18) {
                                        PlayerCar.historyIndex += 2;
                                        if (PlayerCar.historyStart == 18) {
                                            PlayerCar.historyStart = 0;
                                        }
                                    } else {
                                        PlayerCar.historyIndex = 0;
                                        PlayerCar.historyStart = 2;
                                    }
                                }

                                if (PlayerCar.getInstance().getHealth() <= 0) {
                                    carWrecked = true;
                                    setDialog(DialogData.wrecked[level]);
                                    failLevel();
                                }

                                if (levelTypes[level] != 2 && levelTypes[level] != 3
                                        && levelTypes[level] != 4) {
                                    if (collisionFlag == 1) {
                                        lastCar = pendingCar;
                                        collisionFlag = 0;
                                        score += 100 * carPositions[pendingCar * 3 + 2] * scoreMultiplier;
                                        boolean belowTarget =
                                                PlayerCar.getInstance().getCollected() < carsToCatch[level];
                                        PlayerCar.getInstance().collect(carPositions[pendingCar * 3 + 2]);
                                        carPositions[pendingCar * 3 + 2] = -2;
                                        pendingCar = -2;
                                        itemCount = Math.max(0, itemCount - 1);
                                        if (PlayerCar.getInstance().getCollected() >= carsToCatch[level]
                                                && belowTarget && levelTypes[level] == 0) {
                                            completeLevel();
                                        }
                                    } else if (pendingCar != -2) {
                                        pendingCar = -1;
                                        int nearX = PlayerCar.getInstance().position[0] >> 16;
                                        int nearY = PlayerCar.getInstance().position[1] >> 16;
                                        if (gameMode == 1 && PlayerCar.getInstance().getMode() != 5) {
                                            if (PlayerCar.getInstance().getCollected() < 20 && carPositions != null) {
                                                for (int n = 0; n < 50 && pendingCar == -1; n++) {
                                                    if (carPositions[n * 3 + 2] != -1 && carPositions[n * 3 + 2] != -2) {
                                                        int dx = nearX - (carPositions[n * 3] >> 16);
                                                        int dy = nearY - (carPositions[n * 3 + 1] >> 16);
                                                        if (abs(dx) <= 36 && dy <= 24 && dy >= -36) {
                                                            pendingCar = n;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (pendingCar != -1 && pendingCar != -2 && pendingCar != lastCar) {
                                            collisionFlag = 1;
                                        }
                                    }
                                }

                                int pickup = -1;
                                int pickupX = PlayerCar.getInstance().position[0] >> 16;
                                int pickupY = PlayerCar.getInstance().position[1] >> 16;
                                if (gameMode == 1 && PlayerCar.getInstance().getMode() != 5) {
                                    for (int n = 0; n < 15 && pickup == -1; n++) {
                                        if (pickups[n * 3 + 2] != -1 && pickups[n * 3 + 2] != -2) {
                                            int dx = pickupX - (pickups[n * 3] >> 16);
                                            int dy = pickupY - (pickups[n * 3 + 1] >> 16);
                                            if (abs(dx) <= 18 && dy <= 12 && dy >= -36) {
                                                pickup = n;
                                            }
                                        }
                                    }
                                }
                                if (pickup != -1) {
                                    PlayerCar.getInstance().pickup(pickups[pickup * 3 + 2],
                                            PlayerCar.getInstance().position[0] - cameraPos[0] >> 16,
                                            PlayerCar.getInstance().position[1] - cameraPos[1] >> 16);
                                    takenPickup = pickups[pickup * 3 + 2];
                                    pickups[pickup * 3 + 2] = -2;
                                    pickupCount = Math.max(0, pickupCount - 1);
                                }

                                updateCamera(false);
                                updateScroll();
                            }
                        }
                        break;

                    case 5: {
                        if (currentTime - lastIdleTime > 4000L) {
                            setGameState((byte) 1);
                            coverImage = null;
                            System.gc();
                            mapBuffer = null;
                            Cleanup.run();
                            loadMenu();
                            changeScreen((byte) 0, (byte) 17);
                        }
                        break;
                    }

                    case 6: {
                        soundStartTime = 0L;
                        boolean cinematicDone;
                        if (stageElapsed >= nextCinematicTime || advanceRequested) {
                            advanceRequested = false;
                            nextCinematicTime = stageElapsed + 9000L;
                            if (cinematicFrames != null) {
                                cinematicOffsetX = DISPLAY_WIDTH - cinematicFrames[0].getWidth() >> 1;
                            } else {
                                cinematicOffsetX = 0;
                            }
                            cinematicPage++;
                            cinematicDone = cinematicPage >= 3;
                        } else {
                            cinematicDone = false;
                        }

                        if (cinematicDone) {
                            switch (cinematicId) {
                                case 0:
                                    clearCinematic();
                                    loadAssets();
                                    break;
                                case 1:
                                    clearCinematic();
                                    setGameState((byte) 1);
                                    loadMenu();
                                    changeScreen((byte) 0, (byte) 17);
                                    if (insertHighScore()) {
                                        changeScreen((byte) 100, (byte) 4);
                                    }
                                    level = 0;
                                    savedScore = 0;
                                    saveData();
                                    break;
                                case 2:
                                    clearCinematic();
                                    loadAssets();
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
 
    /*
     * Método para actualizar variables de control de tiempo.
     * Devuelve el delta del frame, limitado a 80 ms.
     */
    public final long tickFrameTime() {
        long _frameStartTime = System.currentTimeMillis();
        long deltaFrame = _frameStartTime - frameStartTime;
        frameStartTime = _frameStartTime;
        totalTime += deltaFrame;        
        // A gap over 2000 ms calls onVisibilityChange before the delta is capped.
        if (deltaFrame > 2000 && gameState == 2 && gameMode == 1) {            
            onVisibilityChange((byte) 0);
        }
        // Cap the step at 80 ms: a 250 ms stall returns 80, while totalTime still gains the full
        // 250.
        if (deltaFrame < 80) {
            return deltaFrame;
        }
        return 80;
    }
   
    public static int abs(int n) {
        return (n > 0 ? n : -n);
    }

  public static long cos( int angle ) {
    return sin( angle + 90 );
  }

  // angle in degrees; the table holds the first quadrant
  public static long sin( int angle ) {
    long sign = 1;
    // Folds angles from -360 up, so -30 becomes 330 and then reads sineTable[30] negated.
    angle = (angle + 360) % 360;
    if ( angle > 90 && angle <= 180 ) {
      angle = 180 - angle;
    }
    else
    if ( angle > 180 && angle <= 270 ) {
      angle -= 180;
      sign = -1;
    }
    else
    if ( angle > 270 && angle <= 360 ) {
      angle = 360 - angle;
      sign = -1;
    }
    return ( sign * sineTable[ angle ] );
  }
   private static String replace(String str, String pattern, String replace) {
    int index = 0;
    StringBuffer result = new StringBuffer();

    if(str.length()==0)
            return str;
    int len = pattern.length();
    // An empty pattern is found at index 0 every time, so without this return the loop would never
    // end.
    if (len == 0)
        return str;
    // Each match is cut off the front of str, so "aXbX" with "X" to "-" gives "a-b-".
    while ((index = str.indexOf(pattern)) != -1) {
     if(index!=0)
     {
      result.append(new StringBuffer().append(str.substring(0, index-len+pattern.length())).append(replace).toString());
      str = str.substring(index+len);
     }
     else
     {
      result.append(replace);
      str = str.substring(index+len);
     }
    }
    result.append(str);
    return result.toString();
  }

  // splits on separator; empty pieces become null
  public static String[] split( String str, char separator )
  {
    Vector v = new Vector();
    int ix = str.indexOf(separator);
    int offset = 0;
    while ( ix >= 0 ) {
      String str1 = str.substring( offset, ix );
      if ( str1.equals( "" ) ) {
        str1 = null;
      }
      v.addElement( str1 );
      offset = ix + 1;
      ix = str.indexOf(separator,offset);
    }
    // The last piece is always added, so "a^^b" gives "a", null, "b".
    String str1 = str.substring( offset, str.length() );
    if ( str1.equals( "" ) ) {
      str1 = null;
    }
    v.addElement( str1 );
    String result[] = new String[v.size()];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = (String)v.elementAt( i );
    }
    return result;
  }
    private int state;

    private void updateTraffic() {
        int maxPixelX = mapPixelWidth[trackIndex] - 1;
        PlayerCar.getInstance();
        int clampedX = Math.max(0, Math.min(maxPixelX, PlayerCar.position[0] >> 16));
        int maxPixelY = mapPixelHeight[trackIndex] - 1;
        PlayerCar.getInstance();
        int clampedY;
        int tile;
        // The tile index is row * cols + col, wrapped by the map size. On the 4 by 4 map, a camera
        // at (800, 400) px is column 2, row 1, index 6. The block below runs only when that index
        // changes.
        if ((tile = (clampedY = Math.max(0, Math.min(maxPixelY, PlayerCar.position[1] >> 16))) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + clampedX / 384 % mapCols[trackIndex]) != playerBlock) {
            playerBlock = tile;
            // drop cars that are no longer in the 3x3 block of tiles around the camera
            for (int k = 0; k < 15 && enemies != null; k++) {
                if (enemies[k * 3 + 2] != -1) {
                    int x = enemies[k * 3] >> 16;
                    int y;
                    int curTile;
                    // A car is dropped when its tile is more than one column or row away from the
                    // camera's tile.
                    if (abs((curTile = (y = enemies[k * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + x / 384 % mapCols[trackIndex]) % mapCols[trackIndex]
                            - tile % mapCols[trackIndex]) > 1 || abs(curTile / mapCols[trackIndex] - tile / mapCols[trackIndex]) > 1) {
                        enemies[k * 3 + 2] = -1;
                        enemyCount = Math.max(0, enemyCount - 1);
                    }
                }
            }
            for (int k = 0; k < 15 && pickups != null; k++) {
                if (pickups[k * 3 + 2] != -1) {
                    int x = pickups[k * 3] >> 16;
                    int y;
                    int curTile;
                    if (abs((curTile = (y = pickups[k * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapCols[trackIndex] + x / 384 % mapCols[trackIndex]) % mapCols[trackIndex]
                            - tile % mapCols[trackIndex]) > 1 || abs(curTile / mapCols[trackIndex] - tile / mapCols[trackIndex]) > 1) {
                        pickups[k * 3 + 2] = -1;
                        pickupCount = Math.max(0, pickupCount - 1);
                    }
                }
            }
            int x = playerBlock % mapCols[trackIndex];
            int y = playerBlock / mapCols[trackIndex];
            // spawn objects from the neighbouring tiles
            for (int x1 = x - 1; x1 <= x + 1; x1++) {
                for (int y1 = y - 1; y1 <= y + 1; y1++) {
                    // The camera's own tile is skipped, so objects appear only in the eight
                    // surrounding tiles.
                    if (x1 >= 0 && x1 < mapCols[trackIndex] && y1 >= 0 && y1 < mapRows[trackIndex] && (x1 != x || y1 != y)) {
                        short tileId = tileIndices[y1 * mapCols[trackIndex] + x1];
                        int objectCount = tileObjects[tileId].length / OBJ_SIZE;
                        for (int i = 0; i < objectCount; i++) {
                            if ((tileObjects[tileId][i * OBJ_SIZE + 4] & 0xF) == 3) {
                                // Object records are 7 bytes. Bytes 0-1 hold x and 2-3 hold y
                                // within the tile, high byte signed and low byte unsigned. The low
                                // nibble of byte 4 is the kind (1 car, 2 junction, 3 pickup), and
                                // bytes 5 and 6 are per-kind values. The whole sum is shifted,
                                // giving 16.16 fixed point.
                                int sx = x1 * 384 + (tileObjects[tileId][i * OBJ_SIZE] << 8) + (tileObjects[tileId][i * OBJ_SIZE + 1] + 256) % 256 << 16;
                                int sy = y1 * 384 + (tileObjects[tileId][i * OBJ_SIZE + 2] << 8) + (tileObjects[tileId][i * OBJ_SIZE + 3] + 256) % 256 << 16;
                                PlayerCar.getInstance();
                                int dx = sx - PlayerCar.position[0] >> 16;
                                PlayerCar.getInstance();
                                int dy = sy - PlayerCar.position[1] >> 16;
                                // 147456 is 384 squared, so pickups appear only at least one tile
                                // away from the camera. They also appear only while fewer than 15
                                // are held.
                                boolean canSpawn = pickupCount < 15 && dx * dx + dy * dy >= 147456;
                                int a = 0;
                                while (a < 15 && canSpawn) {
                                    // A pickup whose exact fixed-point position is already in a
                                    // slot is not added again.
                                    canSpawn = sx == pickups[a * 3] && sy == pickups[a * 3 + 1] ? false : true;
                                    ++a;
                                }
                                a = 0;
                                while (canSpawn && a < 15) {
                                    if (pickups[a * 3 + 2] == -1) {
                                        pickups[a * 3] = sx;
                                        pickups[a * 3 + 1] = sy;
                                        pickups[a * 3 + 2] = tileObjects[tileId][i * OBJ_SIZE + 6];
                                        pickupCount = Math.min(15, pickupCount + 1);
                                        a = 15;
                                    }
                                    ++a;
                                }
                            } else if (enemies != null && (tileObjects[tileId][i * OBJ_SIZE + 4] & 0xF) == 1) {
                                boolean canSpawn = enemyCount < 15;
                                int spawnDir = tileObjects[tileId][i * OBJ_SIZE + 6] << 1;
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
                                int gridX = (x1 * 384 + (tileObjects[tileId][i * OBJ_SIZE] << 8) + (tileObjects[tileId][i * OBJ_SIZE + 1] + 256) % 256) / 12;
                                // spawnDir is byte 6 doubled, so its direction bits are even.
                                // Vertical spawns (0 or 4) shift x onto an odd 12 px column.
                                // Horizontal ones (2 or 6) shift y onto an even row before the
                                // lane offset for the car type is added.
                                if (spawnDir % 4 == 0 && gridX % 2 == 0) {
                                    gridX++;
                                }
                                int spawnX = gridX * 12 << 16;
                                int gridY = (y1 * 384 + (tileObjects[tileId][i * OBJ_SIZE + 2] << 8) + (tileObjects[tileId][i * OBJ_SIZE + 3] + 256) % 256) / 12;
                                if (spawnDir % 4 == 2 && gridY % 4 % 2 != 0) {
                                    gridY--;
                                }
                                int spawnY = gridY * 12 << 16;
                                if (spawnDir % 4 == 2) {
                                    spawnY += Mid.laneOffsets[carType] << 16;
                                }
                                for (int k = 0; k < 15 && canSpawn; k++) {
                                    if (enemies[k * 3 + 2] != -1) {
                                        // 3145728 is 48 << 16. A new car is refused if any live
                                        // car is within 48 px on both axes.
                                        canSpawn = abs(spawnX - enemies[k * 3]) < 3145728 && abs(spawnY - enemies[k * 3 + 1]) < 3145728 ? false : true;
                                    }
                                }
                                for (int k = 0; canSpawn && k < 15; k++) {
                                    // The percentage in byte 5 is rolled once per free slot, until
                                    // one passes or the slots run out.
                                    if (enemies[k * 3 + 2] == -1 && RandomUtil.nextInt(0, 100) <= tileObjects[tileId][i * OBJ_SIZE + 5]) {
                                        enemies[k * 3] = spawnX;
                                        enemies[k * 3 + 1] = spawnY;
                                        // The state word packs direction in bits 0-2, turn steps
                                        // in bits 3-5, turn sign in bit 6, car type in bits 8-9, a
                                        // random 0-4 in bits 10-12 and the last junction index in
                                        // bits 16-23. The high 0xffff0000 starts that index at
                                        // 255. Because spawnDir is even, bit 0 is clear, so the
                                        // word can never equal -1, the free-slot marker.
                                        enemies[k * 3 + 2] = spawnDir | 0xffff0000 | carType << 8 | RandomUtil.nextInt(0, 4) << 10;
                                        enemyCount = Math.min(15, enemyCount + 1);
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
            int[] oldPos = new int[2];
            for (int i = 0; i < 15 && enemies != null; i++) {
                if (enemies[i * 3 + 2] != -1) {
                    oldPos[0] = enemies[i * 3];
                    oldPos[1] = enemies[i * 3 + 1];
                    int dir;
                    if (level == 11) {
                        // chase the camera: pick one of eight directions from the slope
                        PlayerCar.getInstance();
                        int dx = enemies[i * 3] - PlayerCar.position[0] >> 16;
                        PlayerCar.getInstance();
                        int dy = enemies[i * 3 + 1] - PlayerCar.position[1] >> 16;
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
                            int laneOffset;
                            // After a vertical step the car is pulled toward the centre (24) of
                            // its 48 px column. It moves 2 px per tick, or 1 px when only 1 px
                            // away, so it never overshoots. Example: x mod 48 = 21 gives +2 to 23,
                            // then +1 to 24.
                            if ((laneOffset = (enemies[i * 3] >> 16) - (enemies[i * 3] >> 16) / CHIP_SIZE * CHIP_SIZE) < 24) {
                                if (24 - laneOffset == 1) {
                                    enemies[i * 3] += 65536;
                                    break;
                                }
                                enemies[i * 3] += 131072;
                                break;
                            }
                            if (laneOffset > 24) {
                                if (laneOffset - 24 == 1) {
                                    enemies[i * 3] -= 65536;
                                    break;
                                }
                                enemies[i * 3] -= 131072;
                            }
                            break;
                        }
                        case 1: {
                            // Diagonal step, computed in long so the shift left by 16 cannot
                            // overflow int before the shift right by sineShift.
                            enemies[i * 3] = (int) (enemies[i * 3] + (5L * sin(45 + 90) << 16 >> sineShift));
                            enemies[i * 3 + 1] = (int) (enemies[i * 3 + 1] - (5L * sin(45 + 90) << 16 >> sineShift));
                            break;
                        }
                        case 2: {
                            enemies[i * 3] += 327680;
                            int laneOffset;
                            // Same lane pull for horizontal travel, applied to y.
                            if ((laneOffset = (enemies[i * 3 + 1] >> 16) - (enemies[i * 3 + 1] >> 16) / CHIP_SIZE * CHIP_SIZE) < 24) {
                                if (24 - laneOffset == 1) {
                                    enemies[i * 3 + 1] += 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] += 131072;
                                break;
                            }
                            if (laneOffset > 24) {
                                if (laneOffset - 24 == 1) {
                                    enemies[i * 3 + 1] -= 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] -= 131072;
                            }
                            break;
                        }
                        case 3: {
                            enemies[i * 3] = (int) (enemies[i * 3] + (5L * sin(45 + 90) << 16 >> sineShift));
                            enemies[i * 3 + 1] = (int) (enemies[i * 3 + 1] + (5L * sin(45 + 90) << 16 >> sineShift));
                            break;
                        }
                        case 4: {
                            enemies[i * 3 + 1] += 327680;
                            int laneOffset;
                            if ((laneOffset = (enemies[i * 3] >> 16) - (enemies[i * 3] >> 16) / CHIP_SIZE * CHIP_SIZE) < 24) {
                                if (24 - laneOffset == 1) {
                                    enemies[i * 3] += 65536;
                                    break;
                                }
                                enemies[i * 3] += 131072;
                                break;
                            }
                            if (laneOffset > 24) {
                                if (laneOffset - 24 == 1) {
                                    enemies[i * 3] -= 65536;
                                    break;
                                }
                                enemies[i * 3] -= 131072;
                            }
                            break;
                        }
                        case 5: {
                            enemies[i * 3] = (int) (enemies[i * 3] - (5L * sin(45 + 90) << 16 >> sineShift));
                            enemies[i * 3 + 1] = (int) (enemies[i * 3 + 1] + (5L * sin(45 + 90) << 16 >> sineShift));
                            break;
                        }
                        case 6: {
                            enemies[i * 3] -= 327680;
                            int laneOffset;
                            if ((laneOffset = (enemies[i * 3 + 1] >> 16) - (enemies[i * 3 + 1] >> 16) / CHIP_SIZE * CHIP_SIZE) < 24) {
                                if (24 - laneOffset == 1) {
                                    enemies[i * 3 + 1] += 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] += 131072;
                                break;
                            }
                            if (laneOffset > 24) {
                                if (laneOffset - 24 == 1) {
                                    enemies[i * 3 + 1] -= 65536;
                                    break;
                                }
                                enemies[i * 3 + 1] -= 131072;
                            }
                            break;
                        }
                        case 7: {
                            enemies[i * 3] = (int) (enemies[i * 3] - (5L * sin(45 + 90) << 16 >> sineShift));
                            enemies[i * 3 + 1] = (int) (enemies[i * 3 + 1] - (5L * sin(45 + 90) << 16 >> sineShift));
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
                        int carFrame = enemies[i * 3 + 2] & 7;
                        // Directions 5-7 reuse the frame sizes of 3-1, so the frame index stays
                        // within 0-4.
                        if (carFrame > 4) {
                            carFrame = 8 - carFrame;
                        }
                        int cx = enemies[i * 3] >> 16;
                        int cy = enemies[i * 3 + 1] >> 16;
                        int[] carCorners = new int[8];
                        for (int al = 0; al < 8; al += 2) {
                            // Four corners of the car's box, each inset by 2 px: carCorners[0,1]
                            // bottom-right, [2,3] bottom-left, [4,5] top-right, [6,7] top-left.
                            carCorners[al] = cx + (1 - ((al >> 1) % 2 << 1)) * ((carSprites[type].frameWidth(carFrame) >> 1) - 2);
                            carCorners[al + 1] = cy + (1 - (al >> 2 << 1)) * ((carSprites[type].frameHeight(carFrame) >> 1) - 2);
                        }
                        int left = carCorners[2];
                        int right = carCorners[0];
                        int top = carCorners[7];
                        int bottom = carCorners[1];
                        // Cycles 0-11, advancing one step every two angleStep units of the car's heading.
                        // Each step selects four consecutive frameOffsets entries, used as left,
                        // top, right and bottom offsets from the player's car.
                        int frame = (PlayerCar.getInstance().getAngle() / PlayerCar.angleStep + 1) % 24 >> 1;
                        PlayerCar.getInstance();
                        int playerX = PlayerCar.position[0] >> 16;
                        PlayerCar.getInstance();
                        int playerY = PlayerCar.position[1] >> 16;
                        if (level != 11) {
                            // collision with the player's car
                            for (int j2 = 0; j2 < 4 && !hit; j2++) {
                                if (carCorners[j2 << 1] >= playerX + PlayerCar.getInstance().frameOffsets[frame << 2]
                                        && carCorners[j2 << 1] <= playerX + PlayerCar.getInstance().frameOffsets[(frame << 2) + 2]
                                        && carCorners[(j2 << 1) + 1] >= playerY + PlayerCar.getInstance().frameOffsets[(frame << 2) + 1]
                                        && carCorners[(j2 << 1) + 1] <= playerY + PlayerCar.getInstance().frameOffsets[(frame << 2) + 3]) {
                                    // With collisionFlag set the player always blocks. Otherwise
                                    // it blocks only when isCovered() is false and comboActive[1]
                                    // is false.
                                    if (collisionFlag != 0) {
                                        hit = true;
                                    } else {
                                        PlayerCar.getInstance();
                                        hit = !PlayerCar.isCovered() && !comboActive[1];
                                    }
                                }
                            }
                        }
                        // collision with the other cars
                        int[] otherCorners = new int[8];
                        for (int al = 0; !hit && al < 15; al++) {
                            if (i != al && enemies[al * 3 + 2] != -1) {
                                int otherType = enemies[al * 3 + 2] >> 8 & 3;
                                int otherFrame = enemies[al * 3 + 2] & 7;
                                if (otherFrame > 4) {
                                    otherFrame = 8 - otherFrame;
                                }
                                int otherX = enemies[al * 3] >> 16;
                                int otherY = enemies[al * 3 + 1] >> 16;
                                int otherRight = otherX + (carSprites[otherType].frameWidth(otherFrame) >> 1) - 2;
                                int otherLeft = otherX - (carSprites[otherType].frameWidth(otherFrame) >> 1) + 2;
                                int otherBottom = otherY + (carSprites[otherType].frameHeight(otherFrame) >> 1) - 2;
                                int otherTop = otherY - (carSprites[otherType].frameHeight(otherFrame) >> 1) + 2;
                                otherCorners[4] = otherLeft;
                                otherCorners[0] = otherLeft;
                                otherCorners[6] = otherRight;
                                otherCorners[2] = otherRight;
                                otherCorners[3] = otherTop;
                                otherCorners[1] = otherTop;
                                otherCorners[7] = otherBottom;
                                otherCorners[5] = otherBottom;
                                // The test runs both ways: this car's corners inside the other's
                                // box, then the other's corners inside this one.
                                for (int c = 0; c < 4 && !hit; c++) {
                                    hit = carCorners[c << 1] >= otherLeft && carCorners[c << 1] <= otherRight
                                            && carCorners[(c << 1) + 1] >= otherTop && carCorners[(c << 1) + 1] <= otherBottom;
                                }
                                for (int c = 0; c < 4 && !hit; c++) {
                                    hit = otherCorners[c << 1] >= left && otherCorners[c << 1] <= right
                                            && otherCorners[(c << 1) + 1] >= top && otherCorners[(c << 1) + 1] <= bottom;
                                }
                            }
                        }
                        if (hit) {
                            // On a hit the move is undone from the position saved in oldPos, and no
                            // junction turn is taken this tick.
                            enemies[i * 3] = oldPos[0];
                            enemies[i * 3 + 1] = oldPos[1];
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
                                short tileId = tileIndices[py / 384 % mapRows[trackIndex] * mapCols[trackIndex] + px / 384 % mapCols[trackIndex]];
                                int cell = (py / CHIP_SIZE % 8 << 3) + px / CHIP_SIZE % 8;
                                // cell picks the 48 px block (8 by 8 per tile) and subCell the 12
                                // px square inside it. Values 5, 6, 9 and 10 are the middle four,
                                // so a junction fires only near the block's centre.
                                int subCell = (py / 12 % 4 << 2) + px / 12 % 4;
                                boolean junctionFound = false;
                                int objectCount = tileObjects[tileId].length / OBJ_SIZE;
                                for (int al = 0; al < objectCount && !junctionFound; al++) {
                                    if (al != waypoint && (tileObjects[tileId][al * OBJ_SIZE + 4] & 0xF) == 2) {
                                        int wx = (tileObjects[tileId][al * OBJ_SIZE] << 8) + (tileObjects[tileId][al * OBJ_SIZE + 1] + 256) % 256;
                                        int wy;
                                        if (cell == ((wy = (tileObjects[tileId][al * OBJ_SIZE + 2] << 8)
                                                + (tileObjects[tileId][al * OBJ_SIZE + 3] + 256) % 256) / CHIP_SIZE % 8 << 3) + wx / CHIP_SIZE % 8
                                                && (subCell == 5 || subCell == 6 || subCell == 9 || subCell == 10)) {
                                            junctionFound = true;
                                            waypoint = al;
                                            byte exits = tileObjects[tileId][al * OBJ_SIZE + 5];
                                            int target;
                                            do {
                                                target = RandomUtil.nextInt(0, 7);
                                            } while ((exits >> target & 1) == 0);
                                            int minDir = Math.min(target, dir);
                                            int maxDir;
                                            // Shortest rotation between the current and target
                                            // direction on the 8-step ring. Example: dir 6 and
                                            // target 0 give min(6, 2) = 2 steps with sign 0, so
                                            // the car turns 6, 7, 0.
                                            turnSteps = Math.min((maxDir = Math.max(target, dir)) - minDir, minDir + 8 - maxDir);
                                            if (maxDir == target) {
                                                turnSign = turnSteps == maxDir - minDir ? 0 : 1;
                                            } else {
                                                turnSign = turnSteps == maxDir - minDir ? 1 : 0;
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
                        enemyCount = Math.max(0, enemyCount - 1);
                    }
                }
            }
        }
        if (gameMode != 0) {
            updateAi();
        }
    }
}
