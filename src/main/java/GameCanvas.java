import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static String[] mimeTypes =
      new String[]{"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
   public static final int[] rowSpans = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
   public static final int[] soundGroupSizes = new int[]{3, 2, 3, 3, 4};
   public static int selectedIndex = 0;
   /**
    * Entries are six ints wide. Field 3 is read by adjustLoop and field 5 is the divisor in
    * rollSpawn; field 5 stays between 100 and 150 in every entry, so it is never zero.
    */
   public static final int[] levelTable = new int[]{
      2,
      10,
      60000,
      0,
      0,
      150,
      0,
      10,
      74000,
      0,
      -1,
      116,
      1,
      10,
      82000,
      0,
      -1,
      120,
      2,
      10,
      120000,
      0,
      -1,
      150,
      8,
      10,
      123000,
      1,
      1,
      122,
      3,
      10,
      80000,
      0,
      -1,
      123,
      4,
      10,
      81000,
      1,
      2,
      150,
      1,
      10,
      120000,
      0,
      3,
      120,
      0,
      10,
      120000,
      1,
      -1,
      116,
      9,
      10,
      120000,
      0,
      4,
      145,
      5,
      5,
      80000,
      2,
      -1,
      120,
      7,
      10,
      120000,
      0,
      -1,
      100,
      3,
      5,
      81000,
      3,
      5,
      123,
      6,
      5,
      82000,
      1,
      -1,
      140,
      10,
      10,
      120000,
      1,
      6,
      120,
      2,
      5,
      120000,
      2,
      -1,
      150,
      1,
      5,
      83000,
      1,
      7,
      120,
      4,
      5,
      82000,
      2,
      8,
      150,
      7,
      5,
      120000,
      1,
      -1,
      120,
      8,
      5,
      187000,
      3,
      9,
      122,
      0,
      5,
      120000,
      0,
      10,
      116,
      5,
      5,
      120000,
      1,
      -1,
      120,
      3,
      5,
      125000,
      0,
      11,
      123,
      2,
      5,
      186000,
      2,
      -1,
      150,
      9,
      5,
      120000,
      1,
      12,
      145,
      0,
      1,
      77000,
      2,
      -1,
      116,
      4,
      5,
      198000,
      3,
      13,
      150,
      6,
      1,
      82000,
      3,
      -1,
      140,
      1,
      1,
      83000,
      2,
      14,
      120,
      10,
      5,
      120000,
      3,
      -1,
      120,
      5,
      1,
      80000,
      0,
      15,
      120,
      3,
      1,
      134000,
      1,
      16,
      123,
      2,
      1,
      120000,
      2,
      -1,
      150,
      6,
      1,
      126000,
      1,
      -1,
      140,
      8,
      1,
      130000,
      1,
      17,
      122,
      7,
      1,
      179000,
      3,
      -1,
      100,
      4,
      1,
      198000,
      3,
      18,
      150,
      0,
      1,
      77000,
      2,
      -1,
      116,
      6,
      1,
      120000,
      1,
      -1,
      140,
      9,
      1,
      120000,
      1,
      19,
      122,
      2,
      1,
      81000,
      0,
      20,
      150,
      3,
      1,
      135000,
      1,
      -1,
      123,
      4,
      1,
      198000,
      2,
      21,
      150,
      5,
      1,
      185000,
      2,
      -1,
      120,
      10,
      1,
      180000,
      3,
      22,
      122
   };
   public static int maxBranch = 0;
   public static final int[] pageRanges = new int[]{
      0,
      4,
      317,
      5,
      9,
      318,
      10,
      14,
      319,
      15,
      19,
      320,
      20,
      24,
      321,
      25,
      29,
      322,
      30,
      34,
      323,
      35,
      39,
      324,
      40,
      44,
      325
   };
   public static final int[] timeLimits = new int[]{195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
   public static final int[] checkpoints = new int[]{0, 2, 10, 16, 29};
   public static final int[][] frameData = new int[][]{{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
   public static final int[] animSteps = new int[]{0, 5000, 1, 5000, 2, 7000};
   public static final int[] groupStarts = new int[]{0, 9, 18, 29};
   public static int inputState;
   public static int currentMode;
   public static int cursor;
   public static final int[][] highScores = new int[][]{
      {-1, 118, 0, 74, 1, 77, 8, 76, 5, -1, -1, 80, 10, 78, 12, 79, 11, 82, -1},
      {0, 74, 1, 84, -1, 85, -1, 86, -1, 87, -1, 88, -1},
      {0, 83, 2},
      {-1, 332, 3},
      {0, 348, 4},
      {0, 350, 5},
      {-1, 345, 6},
      {1, 77, 7},
      {0, 77, 0, 417, 1, 418, 1, 419, 1},
      {7, 77, 0, 326, -1, 327, -1, 328, -1, 329, -1},
      {0, 80, 10},
      {0, 79, 11},
      {0, 78, 12},
      {0, 459, 13}
   };
   public static Graphics graphics = null;
   public static boolean gameActive;
   public static int gameState;
   public static boolean isPaused;
   public static boolean paused;
   public static int frameCounter;
   public static long frameTime;
   public static long frameDelta;
   public static boolean canContinue;
   public static int scrollDirection;
   public static Image backgroundImage;
   public static int cameraX;
   public static boolean showSplash;
   public static byte[][] rawBlocks;
   public static Layer[] layers;
   public static int cameraY;
   public static int cameraZ;
   public static int currentMenu;
   public static int bonusCount3;
   public int itemCount;
   public static int blinkTimer2;
   public Image backgroundImage2;
   public static int blinkPhase;
   public static int debugLevel;
   public static Graphics3D graphics3D;
   public VertexBuffer vertexBuffer;
   public TriangleStripArray triangleStrips;
   public byte[] meshData;
   public Appearance appearance;
   public Texture2D texture;
   public Camera camera;
   public Transform transform;
   public VertexArray vertexArray;
   public Transform modelTransform;
   public float[] floatBuffer;
   public int[] stripData;
   public static final int[] stripIndices;
   public static final byte[] uvData;
   public int spriteIndex;
   public SpriteSheet activeSprite;
   public int spriteFrame;
   public static boolean restartPending;
   public Image overlayImage;
   public int textTimer;
   public String titleText;
   public String messageText;
   public String footerText;
   public static int mode;
   public static int counter;
   public int menuOffset;
   public static boolean hasBackground;
   public int nextState;
   public byte[] levelData;
   public SpriteSheet[] menuSprites;
   public SpriteSheet fontSprite;
   public static int offsetX;
   public static int offsetY;
   public static int menuSelection;
   public static int menuCount;
   public static int countdown;
   public static int iconOffset;
   public static int iconFrame;
   public static int animTimer;
   public static SpriteSheet menuBox;
   public static int menuTimer;
   public boolean menuVisible;
   public static int messageTimer;
   public static boolean hintShown;
   public static boolean hintPending;
   public static final int[] frameCounts;
   public static final int[] infoKeys;
   public static int[] menuItems;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static int introState;
   public static int introTimer;
   public static int activeSlot;
   public static SpriteSheet[] sprites;
   public SpriteSheet[] levelSprites;
   public int playerX;
   public int playerY;
   public int playerSpeed;
   public int animFrame;
   public long startTime;
   public int raceTime;
   public int[] lapTimes;
   public static boolean initialized;
   public static boolean hintShown2;
   public int[] trackX;
   public int[] trackY;
   public int[] trackZ;
   public int[] trackAngles;
   public int[] trackFlags;
   public int trackLength;
   public static int phase;
   public int posX;
   public int posY;
   public int posZ;
   public int angle;
   public static int bonusCount2;
   public static int bonusTimer;
   public int targetAngle;
   public static int speedLevel;
   public int velocity;
   public int acceleration;
   public int steering;
   public int laneIndex;
   public int distance;
   public int segmentIndex;
   public int segmentOffset;
   public int cameraHeight;
   public int cameraDistance;
   public int horizonY;
   public static long pauseTime;
   public long deadlineMs;
   public boolean finished;
   public static boolean newRecord;
   public int rank;
   public short[] segmentCurves;
   public int[] segmentColors;
   public byte[] segmentTypes;
   public byte[] segmentHeights;
   public byte[] segmentWidths;
   public byte[] segmentObjects;
   public byte[] segmentSides;
   public int opponentCount;
   public int opponentIndex;
   public int opponentGap;
   public static int opponentTimer;
   public int boostTimer;
   public int boostLevel;
   public int crashTimer;
   public int shakeX;
   public int shakeY;
   public static int shakeTimer;
   public int lapIndex;
   public int checkpointIndex = 0;
   public int timeBonus;
   public int timeLeft;
   public int displayTime;
   public static int warningTimer;
   public int scoreX;
   public int scoreY;
   public int scoreDigits;
   public static int popupX;
   public static int popupY;
   public int popupTimer;
   public long lastUpdateTime;
   public static int animIndex;
   public int animCounter;
   public static boolean animLooping;
   public static int animDelay;
   public int flashTimer;
   public static int[] flashColors;
   public int flashX;
   public int flashY;
   public static boolean blinkEnabled;
   public static int activeEvent;
   public static int startY;
   public static int streak;
   public boolean eventActive;
   public int eventTimer;
   public int eventX;
   public int eventY;
   public int eventType;
   public int eventValue;
   public int eventStep;
   public static int lastTick;
   public static int bonusCounter;
   public byte[] saveData;
   public static int soundIndex;
   public static int musicIndex;
   public static SpriteSheet hudSprite;
   public static int hudX;
   public static int hudY;
   public static int hudWidth;
   public static int hudHeight;
   public static int hudFrame;
   public static int hudState;
   public static int hudTimer;
   public boolean optionSound;
   public boolean optionVibration;
   public int optionIndex;
   public int optionCount = 1;
   public int carIndex;
   public int carColor;
   public int trackIndex;
   public int difficulty2;
   public static int[] unlockedTracks;
   public static int unlockedCount;
   public static SpriteSheet[] carSprites;
   public static int cursorRow;
   private static RecordStore recordStore;
   public static boolean hasExtras;
   public static int comboPercent;
   public static int bonusScore;
   public static int ready;
   public static int bestValue;
   public static Random random;
   public static String loadedResourcePath;
   public static int resourceCount;
   public static byte[][] resourceChunks;
   public static byte[][] textChunks;
   public static short[][] chunkOffsets;
   public static int textLine;
   public static int textPage;
   public static int textPageCount;
   private static int scrollTextY;
   private static int scrollTextSpeed;
   public Image loadingImage;
   public int loadingX;
   public int loadingY;
   public int loadingStep;
   public static int loadingTotal;
   public int creditsY;
   public static int buttonState;
   public int[] creditsLines;
   public int creditsIndex;
   public int creditsTimer;
   public static int[] keyCodes;
   public int keyDelay;
   public static boolean allCleared;
   public static int keyPressed;
   public int lastKey;
   public static boolean retryFlag;
   public static boolean soundRequested;
   public static int frameCount;
   public static int soundVolume;
   public static int soundLoops;
   public static Player player;
   public static int bestScore2;
   public static ByteArrayInputStream[] soundData;
   public static int soundCount;
   public static int fadeTimer;

   static {
      int[] offsets = new int[]{
         0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
         70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
         157, 116, 6, 234, 1
      };
      inputState = 20;
      currentMode = 0;
      cursor = 0;
      String[][] landscapeWarnings = new String[][]{
         {
            "This game cannot run",
            "in landscape mode.",
            "Please switch your screen",
            "back to portrait mode."
         },
         {
            "Dieses Spiel funktioniert",
            "nicht im Querformat.",
            "Stelle das Display",
            "auf Hochformat um."
         },
         {
            "Ce jeu ne peut fonctionner",
            "en mode paysage.Veuillez",
            "changer la configuration",
            "de votre \u00e9cran",
            "pour le mode portrait."
         },
         {
            "Questo gioco non pu\u00f2",
            "funzionare in mod. laterale.",
            "Usa il telefono in modalit\u00e0",
            "pieghevole aperto."
         },
         {"El juego no funciona", "en modo horizontal.", "Por favor, pon tu", "pantalla en modo vertical."},
         {"N\u00e3o pode rodar este", "jogo no modo paisagem.", "Favor voltar ao", "modo retrato."},
         {
            "Este jogo n\u00e3o pode",
            "ser executado em modo",
            "panor\u00e2mico. Por favor,",
            "rep\u00f5e o teu ecr\u00e3",
            "em modo retrato."
         }
      };
      canContinue = false;
      scrollDirection = 0;
      backgroundImage = null;
      cameraX = 0;
      showSplash = true;
      // Three blocks, matching the animIndex >> 1 values 0 to 2 that loadTrack uses to pick one.
      rawBlocks = new byte[3][];
      layers = new Layer[40];
      blinkTimer2 = 0;
      blinkPhase = 0;
      debugLevel = 0;
      graphics3D = Graphics3D.getInstance();
      stripIndices = new int[]{0, 1, 2, 3};
      uvData = new byte[]{0, 1, 1, 1, 0, 0, 1, 0};
      restartPending = true;
      mode = 0;
      counter = 0;
      hasBackground = false;
      countdown = -1;
      iconOffset = 0;
      animTimer = 0;
      menuBox = null;
      hintShown = false;
      frameCounts =
         new int[]{264, 271, 275, 280, 284, 287, 292, 295, 298};
      infoKeys = new int[]{299, 300, 301, 302, 303, 304, 305, 306, 307};
      sprites = new SpriteSheet[10 + 17];
      initialized = false;
      hintShown2 = false;
      bonusCount2 = 0;
      blinkEnabled = false;
      startY = -1;
      streak = 0;
      lastTick = 0;
      bonusCounter = 0;
      cursorRow = 0;
      hasExtras = false;
      comboPercent = 0;
      bonusScore = 0;
      ready = 0;
      bestValue = 0;
      // Seeded from the clock, so random sequences differ between runs.
      random = new Random(System.currentTimeMillis());
      textChunks = new byte[1][];
      chunkOffsets = new short[1][];
      buttonState = 0;
      allCleared = false;
      retryFlag = true;
      soundRequested = false;
      frameCount = -2;
      bestScore2 = -1;
      soundData = null;
   }

   public final void paint(Graphics g1) {
      frameCounter++;
      updateKeyState();
      graphics = g1;
      SpriteSheet.setGraphics(graphics);

      // Any exception from the current state is swallowed so one failing frame doesn't stop later
      // repaints. The rest of that frame's state update is lost.
      try {
         dispatchState();
      } catch (Exception e) {
      }

      // Same as !retryFlag || (gameState != 6 && gameState != 10). With retryFlag set, states 6
      // and 10 keep isPaused until they clear it.
      if (!retryFlag || retryFlag && gameState != 6 && gameState != 10) {
         isPaused = false;
      }
   }

   public GameCanvas() {
      // Full-screen mode is set before the canvas is shown. The thread starts last, so run begins
      // with the canvas already current.
      setFullScreenMode(true);
      Display.getDisplay(GloftGILG.instance).setCurrent(this);
      new Thread(this).start();
   }

   public final void restoreDisplay() {
      Display.getDisplay(GloftGILG.instance).setCurrent(this);
   }

   public static void pause() {
      paused = true;
   }

   public final void release() {
      stopCurrent();
      // Stops playback before saving progress.
      saveProgress();
   }

   // Canvas override — called when the canvas is hidden
   public final void hideNotify() {
      Thread.yield();
      isSoundPlaying();
      stopPlayer();
      resetKeys();
      if (mode == 2) {
         counter = 0;
      }

      paused = true;
      // Marks that the canvas was hidden, so showNotify raises isPaused exactly once when it comes
      // back.
      gameActive = true;
   }

   // Canvas override — called when the canvas is shown again
   public final void showNotify() {
      Thread.yield();
      paused = false;
      // Only a show that follows a hide sets isPaused; a show with no hide before it only resumes
      // painting.
      if (gameActive) {
         gameActive = false;
         isPaused = true;
      }
   }

   public final void run() {
      gameState = 13;
      frameCounter = 0;
      frameDelta = 0L;

      // Fixed-step loop. Each pass waits until at least 90 ms have passed since frameTime, then
      // moves frameTime on by the measured delta, so the rate stays near 11 frames a second.
      for (frameTime = System.currentTimeMillis(); gameState != -1; frameTime += frameDelta) {
         Thread.yield();
         frameDelta = System.currentTimeMillis() - frameTime;
         // A clock that went backwards or jumped more than ten hours (36,000,000 ms) is treated as
         // exactly one 90 ms frame and the base is re-anchored. Otherwise the wait below would
         // stall or the delta would be huge.
         if (frameDelta < 0L || frameDelta > 36000000L) {
            frameDelta = 90L;
            frameTime = System.currentTimeMillis() - frameDelta;
         }

         try {
            // Polls in 5 ms sleeps rather than one long sleep, so a clock jump during the wait is
            // caught by the same guard.
            while (frameDelta < 90L) {
               Thread.sleep(5L);
               frameDelta = System.currentTimeMillis() - frameTime;
               if (frameDelta < 0L || frameDelta > 36000000L) {
                  frameDelta = 90L;
                  frameTime = System.currentTimeMillis() - frameDelta;
               }
            }
         } catch (Exception e) {
         }

         // While hidden, no repaint, volume change, sound request or URL launch is processed; only
         // the frame clock keeps running.
         if (!paused) {
            repaint();
            serviceRepaints();
            // Volume is forced to 0 during a fade and to 60 otherwise, every frame.
            if (fadeTimer > 0) {
               setVolume(0);
            } else {
               setVolume(60);
            }

            if (soundRequested) {
               playRequested();
            }

            // The pending URL is cleared before platformRequest so it is issued only once, even if
            // the request throws.
            if (UrlLauncher.pendingUrl != null) {
               try {
                  String url = UrlLauncher.pendingUrl;
                  UrlLauncher.pendingUrl = null;
                  ((MIDlet)GloftGILG.instance).platformRequest(url);
               } catch (Exception e) {
               }

               // Ends the loop after any URL launch, whether it succeeded or not, so destroyApp
               // runs next.
               gameState = -1;
            }
         }
      }

      GloftGILG.instance.destroyApp(true);
   }

   private void dispatchState() {
      handleInput();
      switch (gameState) {
         case -1:
            stopCurrent();
            closeSound();
            break;
         case 0:
            // paint increments frameCounter before dispatch, so only the first one or two frames
            // in this state just clear the 240x320 screen to black before loading starts.
            if (frameCounter <= 1) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               break;
            }

            gameState = 11;
            loadSprites();
            loadResources("/d1");
            sprites[3] = new SpriteSheet();
            // The sprite data is taken before clearResources drops the loaded chunks. Its images
            // are built only after that.
            sprites[3].load(takeChunk(1), 0);
            nextState = -1;
            clearResources();
            sprites[3].buildImages(0, 0, -1, -1);
            loadSplash();
            break;
         case 1:
            initProgress();
            resetInput();
            loadProgress();
            gameState = 12;
            releaseSplash();
            initSound();
            loadSpriteScene();
            loadResources("/str");
            setChunk(0, takeChunk(0), takeChunk(1));
            clearResources();
            activeSlot = -1;
         // State 1 falls through to a plain break. Loading finishes in one frame and the next
         // frame runs state 12.
         case 2:
         case 3:
         case 4:
         default:
            break;
         case 5:
            setScreen(-1);
            // A negative scrollDirection means the staged load is over. The scene is unloaded and
            // the state handler returns before the banner and fade are drawn.
            if (scrollDirection < 0) {
               unloadScene();
               clearTexts();
               updateContinueFlag();
               return;
            }

            updateProgress();
            scrollDirection = loadStage(scrollDirection);
            // 35 or more means every stage has loaded. The first time, the game goes to state 10
            // with screen 20; later times go to state 6.
            if (scrollDirection >= 35) {
               if (!hasBackground) {
                  gameState = 10;
                  hasBackground = true;
                  setScreen(20);
               } else {
                  gameState = 6;
                  setScreen(-1);
               }
            }
            break;
         case 6:
            processPending();
            break;
         case 7:
            // A negative step ends this load sequence and hands over to state 5 at step 0.
            if (scrollDirection < 0) {
               releaseStageResources();
               clearTexts();
               setState(5, 0);
               return;
            }

            updateProgress();
            scrollDirection = runLoadStep(scrollDirection);
            break;
         case 8:
            update();
            break;
         case 9:
            updateResult();
            break;
         case 10:
            updateGame();
            break;
         case 11:
            updateSplash();
            break;
         case 12:
            handleIntro();
            break;
         case 13:
            showSplashFrames();
      }

      drawScreenBanner();
      updateFade();
   }

   private static void releaseSounds() {
      for (int index = 0; index < 11; index++) {
         releaseSound(index);
      }
   }

   private static void showSplashFrames() {
      // cameraX is used here as a frame counter. Frames 0 to 14 show the first image and frames 15
      // to 39 show the second. At 90 ms a frame that is about 1.35 s and 2.25 s, then state 0
      // follows.
      if (showSplash) {
         try {
            if (cameraX < 15) {
               cameraX++;
               backgroundImage = Image.createImage("/mobile.png");
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(backgroundImage, 120, 160, 3);
            } else if (cameraX < 40) {
               cameraX++;
               backgroundImage = Image.createImage("/bbox.png");
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(backgroundImage, 120, 160, 3);
            } else {
               backgroundImage = null;
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               gameState = 0;
            }
         } catch (Exception e) {
         }
      }
   }

   // Each record: a count byte followed by that many little-endian 16-bit values
   private static void buildSceneLayers(byte[] data) {
      // One scratch buffer is shared by every record, so a record may hold at most 20 values.
      short[] values = new short[20];
      int offset = 0;
      clearLayers();
      cameraY = 0;

      while (offset < data.length) {
         int count;
         // A zero count byte is an empty record and adds no layer. A record cut short by the end
         // of the data throws ArrayIndexOutOfBoundsException.
         if ((count = data[offset++] & 255) != 0) {
            for (int index = 0; index < count; index++) {
               // Low byte first: the bytes 0x34, 0x12 give 0x1234.
               values[index] = (short) ((data[offset++] & 255) | ((data[offset++] & 255) << 8));
            }

            // cameraY doubles as the layer count and can be at most 40, the size of layers.
            layers[cameraY++] = new Layer(values);
         }
      }
   }

   private static void clearLayers() {
      // Nulls slots from the top down and leaves cameraY at 0, so the start and stop loops see no
      // layers.
      while (cameraY > 0) {
         layers[--cameraY] = null;
      }
   }

   private static void startLayers() {
      for (int index = 0; index < cameraY; index++) {
         layers[index].start();
      }
   }

   private static void stopLayers() {
      for (int index = 0; index < cameraY; index++) {
         layers[index].stop();
      }
   }

   private void releaseResources() {
      sprites[11] = null;
      sprites[14] = null;
      sprites[12] = null;
      sprites[10] = null;
      releaseSceneData();
      if (introState == 0) {
         backgroundImage2 = null;
         clearTileImage();
      }

      clearLayers();

      for (int index = 0; index < 3; index++) {
         rawBlocks[index] = null;
      }

      // Slots 10 to 26 are the level sprites. sprites has 10 + 17 = 27 slots, so this clears
      // everything above the first ten.
      for (int index = 10; index < 27; index++) {
         sprites[index] = null;
      }
   }

   private void rollSpawn() {
      bonusCount3 =
         fromFixedPoint(toFixedPoint(8000) / levelTable[selectedIndex * 6 + 5]);
      initRenderState();
   }

   private void loadTrack() {
      // In phase 1 or 4, or during event 6, a sequence already running (animIndex >= 0) is left
      // alone. Otherwise it restarts at step 0.
      if (phase == 4 || phase == 1) {
         if (animIndex >= 0) {
            return;
         }

         animIndex = 0;
      } else if (activeEvent == 6) {
         if (animIndex >= 0) {
            return;
         }

         animIndex = 0;
      }

      // animSteps holds pairs, and an even animIndex points at the step value. Index 4 gives step
      // 2, and 4 >> 1 = 2 picks the third raw block.
      cameraZ = animSteps[animIndex];
      // When introState is nonzero, step 2 is skipped by restarting at index 0. The recursion ends
      // because animSteps[0] is 0.
      if (introState != 0 && cameraZ == 2) {
         animIndex = 0;
         loadTrack();
      } else {
         currentMenu = 0;
         buildSceneLayers(rawBlocks[animIndex >> 1]);
      }
   }

   private void adjustLoop() {
      if (phase == 3) {
         return;
      }

      // The check value is field 3 of the level entry when canContinue is set and difficulty2
      // otherwise. Nothing changes when that value is 0, or in phase 3.
      if ((!canContinue || levelTable[selectedIndex * 6 + 3] != 0)
         && (canContinue || difficulty2 != 0)) {
         // On step 2, every even animFrame lowers currentMenu by one. When the check value is 3
         // and animFrame is above 1, the decrement is undone.
         if (cameraZ == 2 && (animFrame & 1) == 0) {
            currentMenu--;
            if ((canContinue && levelTable[selectedIndex * 6 + 3] == 3 || !canContinue && difficulty2 == 3)
               && animFrame > 1) {
               currentMenu++;
            }
         }
      }
   }

   private void updateAndRender() {
      updateVertices();
      renderCube();
   }

   // 60x128 black strip whose alpha fades from opaque at the top to clear at the bottom
   private void buildGradient() {
      int row = 0;
      int column = 0;
      int[] alphas = new int[128];
      int[] pixels = new int[7680];

      for (int index = 0; index < 128; index++) {
         // Row 0 gives alpha 255, row 64 gives 127 and row 127 gives 1. The value is shifted into
         // the top byte, so the colour stays black.
         alphas[index] = 255 * (128 - index) / 128 << 24;
      }

      // 7680 = 60 x 128 pixels. Filled row by row, with the column wrapping at 60.
      for (int index = 0; index < 7680; index++) {
         if (column >= 60) {
            row++;
            column = 0;
         }

         pixels[index] = alphas[row];
         column++;
      }

      // The scroll offset starts at the height of sprite 8's first frame.
      itemCount = sprites[8].getFrameHeight(0);
      backgroundImage2 = Image.createRGBImage(pixels, 60, 128, true);
   }

   private void updateScroll() {
      // In phase 1 the strip moves up 10 pixels a frame. Once it has passed the frame height it is
      // snapped to the settled offset below.
      if (phase == 1) {
         itemCount -= 10;
         if (itemCount > -(backgroundImage2.getHeight() - sprites[8].getFrameHeight(0))) {
            return;
         }
      } else if (phase == 5 && deadlineMs != -1L) {
         itemCount += 8;
         if (itemCount >= sprites[8].getFrameHeight(0)) {
            itemCount = sprites[8].getFrameHeight(0);
            return;
         }

         return;
      } else if (blinkTimer2 == 0) {
         itemCount =
            -(backgroundImage2.getHeight() - (sprites[8].getFrameHeight(0) << 2));
         return;
      }

      itemCount = -(backgroundImage2.getHeight() - sprites[8].getFrameHeight(0));
   }

   private void drawTiles() {
      // Four 60-pixel copies cover the 240-pixel width.
      for (int x = 0; x < 240; x += 60) {
         graphics.drawImage(backgroundImage2, x, itemCount, 0);
      }
   }

   private void advanceScroll() {
      itemCount += 8;
      // Once the strip is below the 320-pixel screen, screen 20 is set and phase 5 begins.
      if (itemCount >= 320) {
         setScreen(20);
         phase = 5;
      }
   }

   private void drawBackground() {
      if (introState == 0) {
         drawTiles();
      }

      // When the strip sits lower than the frame height, the area above it is filled black so no
      // gap shows.
      if (itemCount > sprites[8].getFrameHeight(0)) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, itemCount);
      }
   }
}
