import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
   public static String[] mimeTypes =
      new String[]{"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
   /**
    * For each sound, an index into mimeTypes. Sounds 0 to 10 use "audio/midi" and 11 to 14 use
    * "audio/x-wav".
    */
   public static final int[] soundMimeIndices = {
      3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
      3, 2, 2, 2, 2
   };
   /**
    * Number of sounds stored in each "/sN" resource, in order.
    */
   public static final int soundGroupSizes[] = {
      3, 2, 3, 3, 4
   };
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
   /**
    * Triples of first item, last item (inclusive) and title text id, giving nine pages.
    */
   public static final int[] pageRanges = { 0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322,
         30, 34, 323, 35, 39, 324, 40, 44, 325 };
   /**
    * Indexed by trackIndex (0–7) as the divisor for the percentage in drawStatsScreen.
    */
   public static final int[] trackDurations = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
   /**
    * Campaign level indices that carry a tutorial; a level's position in this array becomes
    * tutorialIndex.
    */
   public static final int[] tutorialLevels = {0, 2, 10, 16, 29};
   /**
    * Key masks for lanes 0 to 4, one row per keyLayout.
    */
   public static final int[][] laneKeyMasks = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
   /**
    * Pairs of animation step and duration in ms, walked two at a time.
    */
   public static final int[] animSteps = {0, 5000, 1, 5000, 2, 7000};
   /**
    * First model chunk of each theme; loadStep ends the last theme's range at 38.
    */
   public static final int[] groupStarts = {0, 9, 18, 29};
   public static int currentScreen;
   public static int currentMode;
   public static int cursor;
   public static final int[][] menuTable = new int[][]{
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
   public static boolean wasHidden;
   public static int gameState;
   public static boolean isPaused;
   public static boolean paused;
   public static int frameCounter;
   public static long frameTime;
   public static long frameDelta;
   public static boolean canContinue;
   public static int loadPosition;
   public static Image backgroundImage;
   public static int splashFrame;
   public static boolean showSplash;
   public static byte[][] rawBlocks;
   public static Layer[] layers;
   public static int layerCount;
   public static int animStep;
   public static int currentMenu;
   public static int bonusCount3;
   public int gradientY;
   public static int framesSinceBeat;
   public Image gradientImage;
   public static int blinkPhase;
   public static int tileFlashFrames;
   public static Graphics3D graphics3D;
   public VertexBuffer quadVertices;
   public TriangleStripArray stripArray;
   public byte[] vertexData;
   public Appearance appearance;
   public Texture2D texture;
   public Camera camera;
   public Transform cameraTransform;
   public VertexArray uvArray;
   public Transform modelTransform;
   public float[] uvOffsets;
   public int[] lineCoords;
   public static final int[] stripIndices;
   public static final byte[] uvData;
   public int scrollScale;
   public SpriteSheet sprite;
   public int promptBlink;
   public static boolean titleMusicPending;
   public Image splashImage;
   public int splashElapsed;
   public String tipText;
   public String promptText;
   public String songNameText;
   public static int mode;
   public static int dialogChoice;
   public int savedScreen;
   public static boolean hasBackground;
   public int nextState;
   public byte[] resourceData;
   public SpriteSheet[] buttonSprites;
   public SpriteSheet footer;
   public static int scrollTop;
   public static int transitionTimer;
   public static int phaseTimer;
   public static int rank;
   public static int countdown;
   public static int iconOffset;
   public static int blinkTimer;
   public static int loadPercent;
   public static SpriteSheet menuBox;
   public static int menuBoxFrame;
   public boolean loading;
   public static int panelLoadStep;
   public static boolean hintShown;
   public static boolean hasTextItem;
   public static final int[] infoTextStarts;
   public static final int[] infoTitleIds;
   public static int[] pageBreaks;
   public static int pageIndex;
   public static int bonus;
   public static int bonusPhase;
   public static int textHeight;
   public static int introState;
   public static int optionIndex;
   public static int activeSlot;
   public static SpriteSheet[] sprites;
   public SpriteSheet[] extraSprites;
   public int savedVolume;
   public int score;
   public int pressedLane;
   public int animFrame;
   public long missCooldownUntil;
   public int shakeOffset;
   /**
    * Pairs per lane: holdStates[lane*2] is a tile index for drawTile, or -1 for nothing drawn, and
    * the next entry is its second argument.
    */
   public int[] holdStates;
   public static boolean songStarted;
   public static boolean newUnlock;
   public int[] trackData;
   public int[] barStarts;
   public int[] lineTypes;
   public int[] barLengths;
   public int[] eventList;
   /**
    * Number of bars in the song chart.
    */
   public int barCount;
   public static int phase;
   public int pausedPhase;
   public int stateTimer;
   public int lightStep;
   public int lightDirection;
   public static int keyLayout;
   public static int resultPhase;
   public int resultTimer;
   public static int introPhase;
   public int tutorialPage;
   public int tutorialIndex;
   public int hintMode;
   public int lightX;
   public int gridY;
   public int lineWidth;
   public int noteFrame;
   public int cellSize;
   public int firstActiveBar;
   public int firstActiveEvent;
   public static long elapsedMs;
   public long failTime;
   public boolean holdActive;
   public static boolean bonusActive;
   public int cellState;
   // Per row: two bits per lane from bit 12 downwards, bits 2-3 mark beat lines.
   public short[] gridBits;
   /**
    * Pairs per lane: [lane*2] is the head row of a hold trail and [lane*2+1] its tail row, with -1
    * meaning unset.
    */
   public int[] trailRows;
   public byte[] cooldowns;
   /**
    * Per lane: 4 marks a note that is in the window but not yet judged, and 5 is never overwritten
    * by 4.
    */
   public byte[] hitStates;
   public byte[] laneKinds;
   public byte[] centerHit;
   public byte[] laneFlags;
   public int beatInterval;
   public int lastBeat;
   public int currentBeat;
   public static int notesHit;
   public int perfectHits;
   public int greatHits;
   public int goodHits;
   public int missCount;
   public int edgeHits;
   public static int noteCount;
   public int maxCombo;
   public int combo = 0;
   public int multiplierTier;
   public int baseMultiplier;
   public int powerMultiplier;
   public static int lifeLevel;
   public int lifeProgress;
   public int powerMeter;
   public int powerTime;
   public static int burstTimer;
   public static int burstLane;
   public int effectCount;
   public long nextAnimTime;
   public static int animIndex;
   public int animSpeed;
   public static boolean audioEnabled;
   public static int audioRequest;
   public int hasSpecialTiles;
   public static int[] thresholds;
   public int progressTicks;
   public int levelStep;
   public static boolean newBeat;
   public static int activeEvent;
   public static int lightsY;
   public static int streak;
   public boolean phraseIntact;
   public int pauseCursor;
   public int bannerFrame;
   public int alertTimer;
   public int textId;
   public int bannerId;
   public int powerReadyTimer;
   public static int pausePage;
   public static int helpPage;
   public byte[] fontMapData;
   public static int boxFirstLine;
   public static int boxPageTime;
   public static SpriteSheet helpBox;
   public static int boxTextId;
   public static int textLineCount;
   public static int helpBoxX;
   public static int panelHeight;
   public static int boxWidth;
   public static int boxX;
   public static int helpBoxShift;
   public boolean ignoreMisses;
   public boolean allUnlocked;
   // digits typed so far for a cheat code
   public int cheatCode;
   public int cheatModulus = 1;
   public int difficulty;
   public int trackIndex;
   public int selectedCharacter;
   public int freePlayTheme;
   public static int[] records;
   public static int currentBranch;
   public static SpriteSheet[] nodeSprites;
   // bit mask: one bit per stage whose description is unlocked
   public static int unlockedBits;
   private static RecordStore recordStore;
   public static boolean hasExtras;
   public static int comboPercent;
   public static int bonusScore;
   public static int introShown;
   public static int bestValue;
   public static Random random;
   public static String loadedResourcePath;
   public static int chunkCount;
   public int fillCount;
   public static byte[][] resourceChunks;
   public static byte[][] textChunks;
   public static short[][] chunkOffsets;
   public static int keysHeld;
   public static int keysPressed;
   public static int keysReleased;
   private static int pendingPresses;
   private static int pendingReleases;
   public Image tileImage;
   public int tallyLevel;
   public int alpha;
   public int pageFull;
   public static int menuState;
   public int tallyPercent;
   public static int buttonState;
   public int[] particles;
   public int particleFrames;
   public int particleBursts;
   public static int[] stars;
   public int starFrames;
   public static boolean allCleared;
   public static int endingDone;
   public int endingTimer;
   public static boolean soundEnabled;
   public static boolean soundRequested;
   /**
    * Index of the pending sound request, or -1.
    */
   public static int pendingSound;
   public static int pendingPriority;
   public static int currentVolume;
   public static Player player;
   /**
    * Index of the sound the current player was made from, or -1 when there is none.
    */
   public static int playerSound;
   public static ByteArrayInputStream[] soundData;
   public static int hitCount;
   public static int fadeTimer;

   static {
      int[] offsets = new int[]{
         0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
         70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
         157, 116, 6, 234, 1
      };
      currentScreen = 20;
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
      loadPosition = 0;
      backgroundImage = null;
      splashFrame = 0;
      showSplash = true;
      // Three blocks, matching the animIndex >> 1 values 0 to 2 that loadTrack uses to pick one.
      rawBlocks = new byte[3][];
      layers = new Layer[40];
      framesSinceBeat = 0;
      blinkPhase = 0;
      tileFlashFrames = 0;
      graphics3D = Graphics3D.getInstance();
      stripIndices = new int[]{0, 1, 2, 3};
      uvData = new byte[]{0, 1, 1, 1, 0, 0, 1, 0};
      titleMusicPending = true;
      mode = 0;
      dialogChoice = 0;
      hasBackground = false;
      countdown = -1;
      iconOffset = 0;
      loadPercent = 0;
      menuBox = null;
      hintShown = false;
      infoTextStarts =
         new int[]{264, 271, 275, 280, 284, 287, 292, 295, 298};
      infoTitleIds = new int[]{299, 300, 301, 302, 303, 304, 305, 306, 307};
      sprites = new SpriteSheet[10 + 17];
      songStarted = false;
      newUnlock = false;
      keyLayout = 0;
      newBeat = false;
      lightsY = -1;
      streak = 0;
      pausePage = 0;
      helpPage = 0;
      unlockedBits = 0;
      hasExtras = false;
      comboPercent = 0;
      bonusScore = 0;
      introShown = 0;
      bestValue = 0;
      // Seeded from the clock, so random sequences differ between runs.
      random = new Random(System.currentTimeMillis());
      textChunks = new byte[1][];
      chunkOffsets = new short[1][];
      buttonState = 0;
      allCleared = false;
      soundEnabled = true;
      soundRequested = false;
      pendingSound = -2;
      playerSound = -1;
      soundData = null;
   }

   public final void paint(Graphics g) {
      frameCounter++;
      updateKeyState();
      graphics = g;
      SpriteSheet.setGraphics(graphics);

      // Any exception from the current state is swallowed so one failing frame doesn't stop later
      // repaints. The rest of that frame's state update is lost.
      try {
         dispatchState();
      } catch (Exception e) {
      }

      // Same as !soundEnabled || (gameState != 6 && gameState != 10). With soundEnabled set, states 6
      // and 10 keep isPaused until they clear it.
      if (!soundEnabled || soundEnabled && gameState != 6 && gameState != 10) {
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
         dialogChoice = 0;
      }

      paused = true;
      // Marks that the canvas was hidden, so showNotify raises isPaused exactly once when it comes
      // back.
      wasHidden = true;
   }

   // Canvas override — called when the canvas is shown again
   public final void showNotify() {
      Thread.yield();
      paused = false;
      // Only a show that follows a hide sets isPaused; a show with no hide before it only resumes
      // painting.
      if (wasHidden) {
         wasHidden = false;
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
                  GloftGILG.instance.platformRequest(url);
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
            resetCheats();
            loadProgress();
            gameState = 12;
            releaseSplash();
            initSound();
            loadTitleScreen();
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
            // A negative loadPosition means the staged load is over. The scene is unloaded and
            // the state handler returns before the banner and fade are drawn.
            if (loadPosition < 0) {
               unloadScene();
               clearTexts();
               updateContinueFlag();
               return;
            }

            updateProgress();
            loadPosition = loadStage(loadPosition);
            // 35 or more means every stage has loaded. The first time, the game goes to state 10
            // with screen 20; later times go to state 6.
            if (loadPosition >= 35) {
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
            if (loadPosition < 0) {
               unloadResources();
               clearTexts();
               setState(5, 0);
               return;
            }

            updateProgress();
            loadPosition = loadStep(loadPosition);
            break;
         case 8:
            update();
            break;
         case 9:
            navigate();
            break;
         case 10:
            updateTitleScreen();
            break;
         case 11:
            updateSplash();
            break;
         case 12:
            handleSoundPrompt();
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
      // splashFrame is used here as a frame counter. Frames 0 to 14 show the first image and frames 15
      // to 39 show the second. At 90 ms a frame that is about 1.35 s and 2.25 s, then state 0
      // follows.
      if (showSplash) {
         try {
            if (splashFrame < 15) {
               splashFrame++;
               backgroundImage = Image.createImage("/mobile.png");
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            } else if (splashFrame < 40) {
               splashFrame++;
               backgroundImage = Image.createImage("/bbox.png");
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(backgroundImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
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
      layerCount = 0;

      while (offset < data.length) {
         int count;
         // A zero count byte is an empty record and adds no layer. A record cut short by the end
         // of the data throws ArrayIndexOutOfBoundsException.
         if ((count = data[offset++] & 255) != 0) {
            for (int index = 0; index < count; index++) {
               // Low byte first: the bytes 0x34, 0x12 give 0x1234.
               values[index] = (short) ((data[offset++] & 255) | ((data[offset++] & 255) << 8));
            }

            // layerCount doubles as the layer count and can be at most 40, the size of layers.
            layers[layerCount++] = new Layer(values);
         }
      }
   }

   private static void clearLayers() {
      // Nulls slots from the top down and leaves layerCount at 0, so the start and stop loops see no
      // layers.
      while (layerCount > 0) {
         layers[--layerCount] = null;
      }
   }

   private static void startLayers() {
      for (int index = 0; index < layerCount; index++) {
         layers[index].start();
      }
   }

   private static void stopLayers() {
      for (int index = 0; index < layerCount; index++) {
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
         gradientImage = null;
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
         fromFixedRound(toFixedPoint(8000) / levelTable[selectedIndex * 6 + 5]);
      initRenderState();
   }

   private void advanceAnimation() {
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
      animStep = animSteps[animIndex];
      // When introState is nonzero, step 2 is skipped by restarting at index 0. The recursion ends
      // because animSteps[0] is 0.
      if (introState != 0 && animStep == 2) {
         animIndex = 0;
         advanceAnimation();
      } else {
         currentMenu = 0;
         buildSceneLayers(rawBlocks[animIndex >> 1]);
      }
   }

   private void adjustLoop() {
      if (phase == 3) {
         return;
      }

      // The check value is field 3 of the level entry when canContinue is set and freePlayTheme
      // otherwise. Nothing changes when that value is 0, or in phase 3.
      if ((!canContinue || levelTable[selectedIndex * 6 + 3] != 0)
         && (canContinue || freePlayTheme != 0)) {
         // On step 2, every even animFrame lowers currentMenu by one. When the check value is 3
         // and animFrame is above 1, the decrement is undone.
         if (animStep == 2 && (animFrame & 1) == 0) {
            currentMenu--;
            if ((canContinue && levelTable[selectedIndex * 6 + 3] == 3 || !canContinue && freePlayTheme == 3)
               && animFrame > 1) {
               currentMenu++;
            }
         }
      }
   }

   private void updateAndRender() {
      updateVertices();
      renderTrackSurface();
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
      gradientY = sprites[8].getFrameHeight(0);
      gradientImage = Image.createRGBImage(pixels, 60, 128, true);
   }

   private void updateScroll() {
      // In phase 1 the strip moves up 10 pixels a frame. Once it has passed the frame height it is
      // snapped to the settled offset below.
      if (phase == 1) {
         gradientY -= 10;
         if (gradientY > -(gradientImage.getHeight() - sprites[8].getFrameHeight(0))) {
            return;
         }
      } else if (phase == 5 && failTime != -1L) {
         gradientY += 8;
         if (gradientY >= sprites[8].getFrameHeight(0)) {
            gradientY = sprites[8].getFrameHeight(0);
            return;
         }

         return;
      } else if (framesSinceBeat == 0) {
         gradientY =
            -(gradientImage.getHeight() - (sprites[8].getFrameHeight(0) << 2));
         return;
      }

      gradientY = -(gradientImage.getHeight() - sprites[8].getFrameHeight(0));
   }

   private void drawGradient() {
      // Four 60-pixel copies cover the 240-pixel width.
      for (int x = 0; x < 240; x += 60) {
         graphics.drawImage(gradientImage, x, gradientY, 0);
      }
   }

   private void advanceScroll() {
      gradientY += 8;
      // Once the strip is below the 320-pixel screen, screen 20 is set and phase 5 begins.
      if (gradientY >= 320) {
         setScreen(20);
         phase = 5;
      }
   }

   private void drawBackground() {
      if (introState == 0) {
         drawGradient();
      }

      // When the strip sits lower than the frame height, the area above it is filled black so no
      // gap shows.
      if (gradientY > sprites[8].getFrameHeight(0)) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, gradientY);
      }
   }

   private void drawPlayBackground() {

      if (introState == 0) {
         if (newBeat)
            framesSinceBeat = 0;
      }

      if (phase != 3)
         prepareFrame();

      // 清屏（黑底）
      graphics.setColor(0x0);
      graphics.fillRect(0, 0, 240, 320);
      updateAndRender();

      if (introState == 0) {
         if (resultPhase != 6 && phase != 4) {
            updateScroll();
            updateFlags();
         }
         // 闪烁效果
         if (newBeat) {
            // Over a seven-count cycle tileFlashFrames is set to 2 on counts 6 and 7. Each drawn
            // frame decrements it, so tiles draw on counts 6, 7, 1 and 2 and stay hidden on 3
            // to 5.
            blinkPhase++;
            if (blinkPhase >= 6) {
               tileFlashFrames = 2;
               if (blinkPhase >= 7) {
                  blinkPhase = 0;
               }
            }
         }
         if (tileFlashFrames >= 0) {
            drawTiles();
            tileFlashFrames--;
         }
      }
   }

   // Once the curtain strip has risen (at once without it), the count-in starts.
   private void prepareFrame() {
      if (phase == 1 && introPhase == 3
         && (introState != 0 || gradientY <= -(gradientImage.getHeight() - sprites[8].getFrameHeight(0)))) {
         introPhase = 4;
      }
   }

   // drawPlayBackground zeroes the timer on a beat; counting it up again settles the strip.
   private void updateFlags() {
      framesSinceBeat++;
   }

   private void initResources() {
      quadVertices = new VertexBuffer();
      uvOffsets = new float[3];

      vertexData = new byte[12];
      vertexData[0] = -54;
      vertexData[1] = -40;
      vertexData[2] = 1;
      vertexData[3] = 54;
      vertexData[4] = -40;
      vertexData[5] = 1;
      vertexData[6] = -54;
      vertexData[7] = 85;
      vertexData[8] = -106;
      vertexData[9] = 54;
      vertexData[10] = 85;
      vertexData[11] = -106;
      // Twelve bytes make four vertices of three byte components each. The pair at y 85 lies at
      // z -106, further from the camera than the pair at y -40.
      VertexArray positions = new VertexArray(vertexData.length / 3, 3, 1);
      positions.set(0, vertexData.length / 3, vertexData);

      quadVertices.setPositions(positions, 1.0f, null);

      stripArray = new TriangleStripArray(stripIndices, new int[] { stripIndices.length });
      camera = new Camera();
      cameraTransform = new Transform();
      
      loadResources("/d2");
   
      byte[] imgData = takeChunk(0);
      Image img = Image.createImage(imgData, 0, imgData.length);
      clearResources();

      uvArray = new VertexArray(uvData.length >> 1, 2, 1);
      appearance = new Appearance();
      modelTransform = new Transform();

      // 99 is Image2D.RGB, so the texture keeps no alpha.
      texture = new Texture2D(new Image2D(99, img));
      lineCoords = new int[20];
   }

   // ------------------------------------------------------------------------
   // 初始化 3D 渲染状态
   // ------------------------------------------------------------------------
   private void initRenderState() {
      // An aspect of 1.5 matches the 240x160 viewport set in renderTrackSurface.
      camera.setPerspective(90.0f, 1.5f, 1.0f, 320.0f);
      cameraTransform.postTranslate(0.0f, 0.0f, 80.0f);
      graphics3D.setCamera(camera, cameraTransform);

      texture.setBlending(Texture2D.FUNC_REPLACE);
      uvArray.set(0, uvData.length >> 1, uvData);

      quadVertices.setTexCoords(0, uvArray, 1.0f, uvOffsets);
      modelTransform.postScale(2.0f, 2.0f, 1.0f);

      appearance.setTexture(0, texture);

      PolygonMode polyMode = new PolygonMode();
      polyMode.setTwoSidedLightingEnable(false);
      polyMode.setPerspectiveCorrectionEnable(true);
      polyMode.setShading(PolygonMode.SHADE_FLAT);
      appearance.setPolygonMode(polyMode);

      CompositingMode compMode = new CompositingMode();
      compMode.setAlphaWriteEnable(false);
      // With depth test and depth write off, the 3D pass draws straight over the 2D frame in
      // call order.
      compMode.setDepthWriteEnable(false);
      compMode.setDepthTestEnable(false);
      appearance.setCompositingMode(compMode);

      graphics3D.setCamera(camera, cameraTransform);
      // Integer division: fromFixedRound(cellSize) must not round to 0, and any result above 153
      // makes scrollScale 0.
      scrollScale = (153 / fromFixedRound(cellSize)) * 20;
      int idx = 0;
      while (idx < 20) {
         // Slots 0, 4, 8... take a line's start from layoutCell(row, 0), and slots 2, 6, 10...
         // take its end from layoutCell(row, 160). idx >> 2 gives rows 0 to 4, so renderTrackSurface
         // reads five lines as x1, y1, x2, y2.
         if ((idx & 3) == 0) {
            layoutCell(idx >> 2, 0);
            lineCoords[idx] = lightX;
            lineCoords[idx + 1] = gridY;
         } else {
            layoutCell(idx >> 2, 160);
            lineCoords[idx] = lightX;
            lineCoords[idx + 1] = gridY;
         }
         idx += 2;
      }
   }

   private void releaseSceneData() {
      vertexData = null;
      uvOffsets = null;
      texture = null;
      appearance = null;
      modelTransform = null;
      camera = null;
      cameraTransform = null;
      lineCoords = null;
   }

   private void updateVertices() {
      // The texture stops scrolling in phase 3, and in phase 4 from difficulty 2 up.
      if (phase == 4 && resultPhase >= 2 || phase == 3) {
         return;
      }
      // Scrolls the texture's V bias by 7/8 of frameDelta, scaled by scrollScale: frameDelta 40
      // gives 40 - 5 = 35. scrollScale / 1000 is integer division, so scrollScale must be at least
      // 1000 or this divides by zero.
      uvOffsets[1] = (uvOffsets[1] * 1000.0f - fromFixedRound(toFixedPoint((int) (frameDelta - (frameDelta >> 3))) / (scrollScale / 1000))) / 1000.0f;
      uvArray.set(0, uvData.length >> 1, uvData);
      quadVertices.setTexCoords(0, uvArray, 1.0f, uvOffsets);
   }

   private void renderTrackSurface() {
      Graphics3D g3d = graphics3D;
      g3d.bindTarget(graphics);
      if (shakeOffset != -20) {
         // The 3D view fills only the lower half, 240x160 from y 160. A shakeOffset of -20
         // means no horizontal shift.
         graphics3D.setViewport(shakeOffset, 160, 240, 160);
      } else {
         graphics3D.setViewport(0, 160, 240, 160);
      }
      g3d.render(quadVertices, stripArray, appearance, modelTransform);
      g3d.releaseTarget();
      graphics.setColor(0xcaae80);
      for (int i = 0; i < 20; i += 4) {
         graphics.drawLine(lineCoords[i], lineCoords[i + 1], lineCoords[i + 2], lineCoords[i + 3]);
      }
      graphics.setColor(0xc8b693);
      graphics.drawLine(74, 167, 7, 320);
      graphics.setColor(0xe8d7b5);
      graphics.drawLine(75, 167, 8, 320);
      graphics.setColor(0xc8b693);
      graphics.drawLine(76, 167, 9, 320);
      graphics.setColor(0xc8b693);
      graphics.drawLine(162, 167, 230, 320);
      graphics.setColor(0xe8d7b5);
      graphics.drawLine(163, 167, 231, 320);
      graphics.setColor(0xc8b693);
      graphics.drawLine(164, 167, 232, 320);
   }

   private void loadTitleScreen() {
      loadResourceFile("/d5", 2);
      sprite = new SpriteSheet();
      sprite.load(takeChunk(1), 0);
      clearResources();
      sprite.buildImages(0, 0, -1, -1);
      sprite.release();
   }

   private void releaseTitleScreen() {
      sprite = null;
   }

   private void updateTitleScreen() {
      if (titleMusicPending) {
         requestSound(0, 2);
         titleMusicPending = false;
      }

      if (isPaused) {
         stopSelectedMusic();
         playSelectedMusic();
      }
      promptBlink++;
      // 按键检测
      if (wasPressed(0x4020)) {

         resetKeys();
         gameState = 6;
         setScreen(0);
         // Returns right after dropping the sprite, so drawTitleScreen never runs on the null
         // reference.
         releaseTitleScreen();
         return;
      }
      drawTitleScreen();
   }

   private void drawTitleScreen() {
      sprite.drawFrame(0, 120, 160, 0);
      // The text shows for four frames and then hides for four.
      if ((promptBlink >> 2 & 1) == 0) {
         drawTextLine(0, getText(5), 120, 285, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   private void loadSplash() {
      loadResourceFile("/d5", 4);
      byte[] imgData = takeChunk(2);
      splashImage = Image.createImage(imgData, 0, imgData.length);
      clearResources();
      splashElapsed = 0;
      graphics.setColor(0);
   }

   private void releaseSplash() {
      splashImage = null;
   }

   private void updateSplash() {
      splashElapsed = (int) (splashElapsed + frameDelta);
      // splashElapsed sums frame times. Once it passes 3500 the state changes, but this frame is
      // still drawn.
      if (splashElapsed > 3500) {
         gameState = 1;
      }
      drawSplash();
   }

   private void drawSplash() {
      // 填充黑底
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      // 居中绘制图片
      graphics.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
   }

   private void setState(int state, int direction) {
      setScreen(-1);
      clearTexts();

      gameState = state;
      loadPosition = direction;
      if (gameState == 7 && loadPosition == 0) {
         // Picks one of ten consecutive texts from 0x1c0, chosen by frameCounter.
         tipText = getText(0x1c0 + frameCounter % 10);
         promptText = getText(0x1ca);
         if (canContinue) {
            if (selectedIndex == 0) {
               songNameText = getText(0x12a);
            } else {
               // levelTable rows are six ints wide, and field 0 plus 299 is the name text.
               // Index 0 uses text 0x12a instead.
               songNameText = getText(levelTable[selectedIndex * 6 + 0] + 299);
            }
         } else {
            songNameText = getText(299 + trackIndex);
         }
      }
   }

   private void clearTexts() {
      tipText = null;
      promptText = null;
      songNameText = null;
      // Drops sprites[4] when state 7 is entered, before the collection below.
      if (gameState == 7 && loadPosition >= 0) {
         sprites[4] = null;
      }
      System.gc();
   }

   private void checkSkip() {
      // Skipping is accepted only once the bar has reached 52.
      if (gameState == 7 && loadPosition >= 52) {
         if (wasReleased(0x4020)) {
            clearTexts();

            gameState = 8;
         }
      }
   }

   private void drawProgress() {
      int maxValue = (gameState == 5) ? 35 : 52;

      // 背景（如果有）
      if (hasBackground && sprites[4] != null && sprites[4].images != null) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         sprites[4].drawFrame(0, 120, 160, 0);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
      }
      // 进度条
      graphics.setColor(0xff);
      // Scaled before dividing so no precision is lost: 26 of 52 fills 120 pixels. The bar is
      // full at 35 in state 5 and at 52 otherwise.
      graphics.fillRect(0, 300, loadPosition * 240 / maxValue, 5);
      graphics.setColor(0xffffff);
      graphics.drawRect(0, 300, 239, 5);
      // 状态文字
      if (sprites[0] != null) {
         if (tipText != null) {
            if (gameState == 7 && loadPosition >= 52) {
               // (frameCounter & 3) shakes the text by 0 to 3 pixels.
               drawTextLine(0, promptText, 120 + (frameCounter & 3), 280 + (frameCounter & 3) - 0, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               drawTextLine(0, getText(73), 120, 240, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawTextLine(0, songNameText, 120, 80, Graphics.HCENTER | Graphics.VCENTER);
            sprites[0].wrapText(tipText, 240);
            sprites[0].drawWrappedText(tipText, null, 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
         } else {
            drawTextLine(0, getText(73), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
         }
      }
   }

   private void updateProgress() {
      drawProgress();
      setScreen(-1);
      checkSkip();
   }

   private void setMode(int newMode) {
      mode = newMode;
      dialogChoice = 0;
      resetPanelAnimation();
      // Saved here and restored by handleDialog through setScreen.
      savedScreen = currentScreen;
      setScreen(0);
      resetKeys();
      if (gameState != 6) {
         drawScene();
      }
   }

   private void handleDialog() {
      if (wasHidden) {
         dialogChoice = 0;
      }
      advancePanelAnimation();
      switch (mode) {
      case 1:
         if (!wasReleased(0x4020)) {
            if (!wasPressed(0x10000)) {
               return;
            }
         }
         mode = 5;
         break;

      case 2:
         advancePanelAnimation();
         if (wasPressed(0xd04)) {
            // Toggles dialogChoice between 0 and 1.
            dialogChoice = (++dialogChoice & 1);
            return;
         } else if (!wasReleased(0x14020)) {
            return;
         } else {
            // A dialogChoice of 1 leads to mode 3, and 0 leads to mode 4.
            if (dialogChoice != 0) {
               mode = 3;
               break;
            }
            mode = 4;
            break;
         }
      case 3:
      case 4:
      case 5:
         break;

      // Other modes return without restoring the screen saved in savedScreen.
      default:
         return;
      }
      setScreen(savedScreen);
      return;
   }

   private void drawPanel(int message, boolean top) {
      int rectTop = 0;
      int rectBottom = 0;

      if (top) {
         rectTop = 160 - (sprites[0].getBaseHeight() + sprites[0].lineSpacing);
         rectBottom = 0 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing);
      } else {
         rectTop = 264 + -footer.getMinY(1);
         rectBottom = 0;
      }

      graphics.setColor(0);
      graphics.fillRect(0, rectTop - 11 + 4, 240, rectBottom + panelHeight + 11 + 4);
      graphics.setColor(0xffffff);
      graphics.drawRect(0, rectTop - 11 + 4, 239, rectBottom + panelHeight + 11 + 4);

      // Text is drawn only when panelHeight is 56; any other value draws just the frame.
      if (panelHeight != 56) {
         return;
      } else if (message == -1) {
         return;
      }
      if (top && (mode == 2 || mode == 3 || mode == 4)) {
         drawCenteredText(0, formatMessage(message), 120 + 4, rectTop + (sprites[0].getBaseHeight() + sprites[0].lineSpacing) + 2, 236, 52,
               0);
      } else {
         drawCenteredText(0, formatMessage(message), 120 + 4, rectTop + (rectBottom + panelHeight >> 1) - 4, 236, rectBottom + panelHeight, 0);
      }
      return;
   }

   private void drawDialog(int message) {
      if (mode != 3) {
         drawPanel(message, true);
      }
      if (panelHeight != 56) {
         return;
      } else if (mode == 2) {
         int y;
         int textW;

         if (dialogChoice == 0) {
            // With row height h = baseHeight + lineSpacing, the marker sits at 155 + 2h + h/4
            // + 1 or at 155 + 3h + h/4 + 5. For h 16 these are 192 and 212.
            y = 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing << 1) + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2) + 1;
            textW = measureText(getText(331), sprites[0]);
         } else {
            y = 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing) * 3 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2) + 4 + 1;
            textW = measureText(getText(330), sprites[0]);
         }
         // >> binds looser than + and -, so the whole sum is halved: textW 80 with a 10-pixel
         // frame puts the left arrow at x 75.
         sprites[3].drawFrame(3 + iconOffset, 240 - textW - sprites[3].getFrameWidth(3) >> 1, y, 0);
         sprites[3].drawFrame(5 + iconOffset, 240 + textW + sprites[3].getFrameWidth(5) >> 1, y, 0);
         if (gameState == 6) {

            drawTextLine(0, getText(331), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing << 1) + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2), Graphics.HCENTER | Graphics.VCENTER);
            drawTextLine(0, getText(330), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing) * 3
                  + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2) + 4, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }

         drawTextLine(0, getText(72), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing << 1) + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2), Graphics.HCENTER | Graphics.VCENTER);
         drawTextLine(0, getText(71), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing) * 3
               + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2) + 4, Graphics.HCENTER | Graphics.VCENTER);
         return;
      } else {
         return;
      }

   }

   private void handleSoundPrompt() {
      // This key is checked first, so it wins and clears soundEnabled.
      if (wasPressed(0x8000)) {
         gameState = 5;
         soundEnabled = false;
         return;
      }
      if (wasPressed(0x14020)) {
         gameState = 5;
         soundEnabled = true;
         return;
      }
      drawSoundPrompt();

   }

   private static void drawSoundPrompt() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      drawTextLine(0, getText(6), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      // Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, which places these texts in the bottom
      // corners.
      drawTextLine(0, getText(7), 0, 314, Graphics.BOTTOM | Graphics.LEFT);
      drawTextLine(0, getText(8), 240, 314, Graphics.BOTTOM | Graphics.RIGHT);
   }

   private static void resetState() {
      gameState = 7;
      loadPosition = 0;
   }

   private void playSelectedMusic() {
      // Modes 7 and 9 play cursor or trackIndex rather than the selected track.
      if (currentMode != 7 && currentMode != 9) {
         loadSound(levelTable[selectedIndex * 6 + 0]);
         requestSound(0, levelTable[selectedIndex * 6 + 0]);
         return;
      }

      if (currentMode != 9) {
         loadSound(cursor);
         requestSound(0, cursor);
         return;
      }

      loadSound(trackIndex);
      requestSound(0, trackIndex);

   }

   private void stopSelectedMusic() {
      stopPlayer();
      closePlayer();
      // Releases the sound of the current selectedIndex, so callers run this before they change
      // selectedIndex.
      releaseSound(levelTable[selectedIndex * 6 + 0]);
      stopCurrent();
      cancelSoundRequest();
   }

   // Drops a sound request that has not started yet.
   static void cancelSoundRequest() {
      soundRequested = false;
      pendingSound = -1;
   }

   private void navigate() {
      if (wasPressed(0x900))

      {
         stopSelectedMusic();
         ++selectedIndex;
         // Past the last item, selection wraps to the page's first item.
         if (selectedIndex > pageRanges[maxBranch * 3 + 1]) {
            selectedIndex = pageRanges[maxBranch * 3 + 0];
         }
         playSelectedMusic();
      } else if (wasPressed(0x404))

      {
         stopSelectedMusic();

         --selectedIndex;
         if (selectedIndex < pageRanges[maxBranch * 3 + 0]) {
            selectedIndex = pageRanges[maxBranch * 3 + 1];
         }
         playSelectedMusic();
      } else if (wasPressed(0x2040))

      {
         ++maxBranch;

         // Page changes wrap at both ends, and each new page starts at its first item.
         if (maxBranch >= pageRanges.length / 3) {
            maxBranch = 0;
         }
         stopSelectedMusic();

         selectedIndex = pageRanges[maxBranch * 3 + 0];
         playSelectedMusic();
      } else if (wasPressed(0x1010))

      {
         --maxBranch;

         if (maxBranch < 0) {
            maxBranch = pageRanges.length / 3 - 1;
         }
         stopSelectedMusic();

         selectedIndex = pageRanges[maxBranch * 3 + 0];
         playSelectedMusic();
      } else if (wasReleased(0x4020) || wasPressed(0x8000))

      {
         stopSelectedMusic();
         resetState();
      }
      // Checked even when a key above was handled. It negates loadPosition and moves to state
      // 5.
      if (wasPressed(0x10000)) {
         loadPosition *= -1;
         gameState = 5;
         stopSelectedMusic();
         return;
      }
      // The list is drawn only in state 9, so nothing is drawn after resetState or the branch
      // above.
      if (gameState == 9) {
         drawPageList();
      }
   }

   private static void drawPageList() {
      int height;

      // The block is centred on y 160: font height 16 and five items give 80 pixels, with the
      // first row at 120 and the title at 104.
      int totalHeight = (height = graphics.getFont().getHeight()) * (pageRanges[maxBranch * 3 + 1] - pageRanges[maxBranch * 3 + 0] + 1);
      int startY = 160 - (totalHeight >> 1);
      int boxHeight = totalHeight + (height >> 1);
      int titleY = startY - height;

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(3, titleY, 233, boxHeight);
      graphics.fillRect(3, titleY - height * 2, 233, height * 3 / 2);
      graphics.setColor(0xff00ff);
      graphics.drawRect(3, titleY, 233, boxHeight);
      graphics.drawRect(3, titleY - height * 2, 233, height * 3 / 2);
      graphics.setColor(0xffffff);
      graphics.drawString(getText(pageRanges[maxBranch * 3 + 2]), 120, titleY - height, Graphics.BOTTOM | Graphics.HCENTER);

      for (int i = pageRanges[maxBranch * 3 + 0]; i <= pageRanges[maxBranch * 3 + 1]; ++i) {
         if (i == selectedIndex) {
            graphics.setColor(0xffff00);
         } else {
            graphics.setColor(0xffffff);
         }
         graphics.drawString(getText(levelTable[i * 6 + 0] + 299), 120, startY, Graphics.BOTTOM | Graphics.HCENTER);
         startY += height;
      }

      sprites[3].drawFrame(3, sprites[3].getFrameWidth(3), 160, 0);
      sprites[3].drawFrame(5, 240 - sprites[3].getFrameWidth(5), 160, 0);
   }

   // Loads resources one step per call and returns the next step.
   private int loadStage(int stage) {
      // Every call returns stage+1; a jump adds to stage first. Stage 32 and anything past 34
      // fall to default and only advance, so the caller decides when loading ends.
      switch (stage) {
         default: break;
         case 1:
            // When sprites[4] already exists this returns 4, skipping cases 2 and 3. The file
            // read below still runs.
            if (null != sprites[4]) { stage += 2; }
            // Bit n of the mask pairs with the chunk later taken by takeChunk(n): 1L with
            // chunk 0, and 512L (bit 9) with chunk 9 in cases 25 to 26.
            loadResourceFile("/d5", 1L);
            break;
         case 2:
            sprites[4] = new SpriteSheet();
            sprites[4].load(takeChunk(0), 0);
            break;
         case 3:
            sprites[4].buildImages(0, 0, -1, -1);
            sprites[4].release();
            clearResources();
            break;
         case 4:
            loadResources("/d0");
            break;
         case 5:
            sprites[1] = new SpriteSheet();
            sprites[2] = new SpriteSheet();
            resourceData = takeChunk(0);
            sprites[1].load(takeChunk(2), 0);
            SpriteSheet.setFontMap(resourceData);
            SpriteSheet.textWidth = 120;
            sprites[2].load(takeChunk(3), 0);
            SpriteSheet.setFontMap(resourceData);
            SpriteSheet.textWidth = 120;
            sprites[2].lineSpacing = 3;
            clearResources();
            break;
         case 6:
            loadResources("/d5");
            // One sprite per item in mode 1's row, which is (length - 3) / 2.
            buttonSprites = new SpriteSheet[(menuTable[1].length-3) >> 1];
            break;
         case 7:
         case 8:
         case 9:
            // Cases 7 to 9 each build one third, with bounds rounded down. With 5 sprites the
            // slices are [0,1), [1,3) and [3,5), so every index is built exactly once.
            for(int i = ((buttonSprites.length * (stage - 7)) / 3); i < ((buttonSprites.length * (stage - 6)) / 3); i++) {
               buttonSprites[i] = new SpriteSheet();
               buttonSprites[i].load(takeChunk(3+i), 0);
               buttonSprites[i].buildImages(0, 0, -1, -1);
               buttonSprites[i].release();
            }
            break;
         case 10:
            footer = new SpriteSheet();
            footer.load(takeChunk(8), 0);
            break;
         case 11:
            footer.buildImages(0, 0, -1, -1);
            footer.release();
            clearResources();
            break;
         case 12:
            nodeSprites = new SpriteSheet[23];
            loadResources("/d7");
            break;
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
            // Five slices of the 23 node sprites, with bounds 0, 4, 9, 13, 18 and 23.
            for(int i = ((23 * (stage - 13)) / 5); i < ((23 * (stage - 12)) / 5); i++) {
               nodeSprites[i] = new SpriteSheet();
               nodeSprites[i].load(takeChunk(0+i), 0);
            }
            break;
         case 18:
            clearResources();
            break;
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
            // levelTable rows are 6 ints wide, and the same five-way split is applied to the
            // row count.
            for(int i = ((levelTable.length / 6) * (stage - 19)) / 5; i < ((levelTable.length / 6) * (stage - 18)) / 5; i++) {
               // Entry 4 holds a node sprite index, or -1 for a row with no node.
               if(levelTable[i*6 + 4] != -1) {
                  nodeSprites[levelTable[i*6 + 4]].buildImages(1, 0, -1, -1);
                  nodeSprites[levelTable[i*6 + 4]].buildImages(0, 0, -1, -1);
                  // Palette 0 marks a node whose bit is set in unlockedMask; palette 1 marks
                  // one whose bit is clear.
                  if((unlockedBits & (1 << levelTable[i*6 + 4])) != 0) {
                     nodeSprites[levelTable[i*6 + 4]].setPalette(0);
                  } else {
                     nodeSprites[levelTable[i*6 + 4]].setPalette(1);
                  }
                  nodeSprites[levelTable[i*6 + 4]].release();
               }
            }
            break;
         case 24:
            sprites[1].buildImages(0, 0, -1, -1);
            sprites[1].buildImages(1, 0, -1, -1);
            scrollTop = 0;
            transitionTimer = -1;
            countdown = -1;
            iconOffset = 0;
            blinkTimer = 0;
            loading = false;
            menuBox = null;
            break;
         case 25:
            loadResourceFile("/d5", 512L);
            break;
         case 26:
            helpBox = new SpriteSheet();
            helpBox.load(takeChunk(9), 0);
            break;
         case 27:
            helpBox.buildImages(0, 0, -1, -1);
            helpBox.release();
            helpBoxX = -helpBox.getFrameWidth(0);
            clearResources();
            panelHeight = 2;
            boxTextId = -1;
            break;
         case 28:
            // Without allCleared this returns 32, which has no case. Cases 29 to 31 are
            // skipped and loading goes on at 33 with no menuBox and no particles.
            if(!allCleared) { stage += 3; break; }
            // Needs optionIndex >= 0; bit 7+optionIndex pairs with takeChunk(7+optionIndex) in
            // case 29.
            loadResourceFile("/d1", 1 << (7+optionIndex));
            break;
         case 29:
            menuBox = new SpriteSheet();
            menuBox.load(takeChunk(7+optionIndex), 0);
            clearResources();
            break;
         case 30:
            menuBox.buildImages(0, 0, -1, -1);
            menuBox.release();
            endingDone = 0;
            break;
         case 31:
            setParticleLevel();
            startParticles();
            endingTimer = 0;
            break;
         case 33:
            // Sound 2 is used without a background. Otherwise it is entry 0 of the selected
            // stage row, the same id case 34 requests.
            if(!hasBackground) loadSound(2); else loadSound(levelTable[selectedIndex*6 + 0]);
            break;
         case 34:
            // nextState -1 means no pending mode, so mode 0 is entered. It is reset so the
            // next load defaults to mode 0 again.
            if(nextState == -1) setScene(0); else setScene(nextState);
            nextState = -1;
            if(hasBackground)
               requestSound(0, levelTable[selectedIndex*6 + 0]);
            break;
      };
      return stage+1;
   }

   private void unloadScene() {
      // References are dropped before System.gc() so the released sheets can be reclaimed in
      // that pass.
      clearSceneState();
      stopSelectedMusic();
      System.gc();
      stopCurrent();
   }

   private void updateContinueFlag() {
      switch (currentMode) {
         case 2:
         case 3:
         case 9:
            // Mode 3 leaves canContinue unchanged; all three modes then switch to state 7.
            if (currentMode == 9) {
               canContinue = false;
            } else if (currentMode == 2 ) {
               canContinue = true;
            }
            setState(7, 0);
            break;
      }
   }

   private void processPending() {
      if (gameState != 6) {
         return;
      }
      updateFrame();
   }

   private void clearSceneState() {
      sprites[1] = null;
      sprites[2] = null;
      resourceData = null;
      buttonSprites = null;
      footer = null;
      loading = false;
      menuBox = null;
      releaseStageSprites();
      resetSelection();
   }

   private void setScene(int newMode) {
      // cursor, scrollTop and panelLoadStep reset on every mode change, and the branches below
      // set them for the new mode.
      currentMode = newMode;
      cursor = 0;
      scrollTop = 0;
      panelLoadStep = 0;
      resetKeys();
      resetPanelAnimation();
      if (menuTable[currentMode][0] != -1) {
         setScreen(2);
         if (maxBranch == -1) {
            maxBranch = 0;
            selectedIndex = 0;
         }
         if (currentMode == 5 || currentMode == 12 || currentMode == 11) {
            setScreen(3);
         }
         if (currentMode == 8) {
            canContinue = false;
         }
         if (selectedIndex == -1) {
            selectedIndex = 0;
         }
         if (currentMode == 1) {
            cursor = 0;
            if (transitionTimer == -1) {
               transitionTimer = 0;
            }
            loadPercent = 0;
            menuBox = null;
         }
         if (currentMode == 2 && currentBranch == 0 && !allUnlocked) {
            cursor = 0;
         }
         if (currentMode == 2) {//选关页面处理
            updatePageFull();
            // Picks the first level of the page shown with no best time. If every level has
            // one, selectedIndex keeps its old value.
            for (int i = pageRanges[maxBranch * 3 + 0]; i <= pageRanges[maxBranch * 3 + 1]; i++) {
               if (records[i] == 0) {
                  selectedIndex = i;
                  break;
               }
            }
            // The cursor is relative to the start of maxBranch's range.
            cursor = selectedIndex - pageRanges[maxBranch * 3 + 0];
            // Keeps the cursor inside the nine visible rows. Cursor 10 gives scrollTop 2,
            // showing rows 2 to 10.
            if (cursor - scrollTop >= 9) {
               scrollTop = cursor - 9 + 1;
            }
            // Starting at 1000 makes the next updateTimer tick end the transition at once
            // instead of after a second.
            transitionTimer = 1000;
            setScreen(2);
         }
      } else if (gameState == 6) {
         setScreen(0);
      }
      if (currentMode == 4) {
         if(!hasExtras || comboPercent == 0) showMessage(424);
         // Runs only while boxTextId is outside 424..432. frameCounter % 4 picks one of 433
         // to 436.
         if(boxTextId < 424 || boxTextId > 432) showMessage(433 + ((frameCounter) % 4));
      } else if (currentMode == 11) {
         resetPages();
         setScreen(3);
      } else if (currentMode == 12) {
         resetScrollState();
         setScreen(3);
      } else if (currentMode == 10) {
         showMessage(-1);
      } else {
         if (currentMode != 1 && currentMode != 3 && currentMode != 5 && currentMode != 0 && currentMode != 2 && currentMode != 8) {

            showMessage(menuTable[currentMode][1]);
         } else if (currentMode == 2) {
            showMessage(0);
         } else {
            phaseTimer = 0;
            showMessage(-1);
            if (currentMode == 3) {
               // failTime -1L selects the rating path. Any other value zeroes score and
               // marks the bonus done with bonusState 2.
               if (failTime != -1L) {
                  score = 0;
                  bonusPhase = 2;
               } else {
                  // noteCount must not be 0. The percentage truncates: 44 of 50 gives
                  // 88 and rank 3, while 45 of 50 gives 90 and rank 4.
                  int percent = notesHit * 100 / noteCount;
                  bonus = score;
                  bonusPhase = 0;
                  if (percent >= 90) {
                     rank = 4;
                  } else if (percent >= 80) {
                     rank = 3;
                  } else if (percent >= 50) {
                     rank = 2;
                  } else if (percent >= 30) {
                     rank = 1;
                  } else {
                     rank = 0;
                  }
               }
            }
         }
      }
      if (currentMode == 0) {
         optionIndex = -1;
      }
   }

   private void updateTimer() {
      // transitionTimer -1 means idle. Otherwise it counts milliseconds and fires once on
      // reaching 1000.
      if ((currentMode == 2 || currentMode == 7 || currentMode == 9) && transitionTimer > -1) {
         transitionTimer += frameDelta;
         if (transitionTimer >= 1000) {
            transitionTimer = -1;
            stopSelectedMusic();
            playSelectedMusic();
         }
      }
   }

   private void advanceScene() {
      if (currentMode == 8) {
         difficulty = cursor;
      }
      // A target of mode 1 with continue allowed goes to mode 4 instead, after choosing the
      // level to resume.
      if (optionIndex != -1 && menuTable[currentMode][3+cursor*2+1] == 1 && canContinue) {
         for (int i = pageRanges[currentBranch * 3 + 0]; i <= pageRanges[currentBranch * 3 + 1]; i++) {
            if (records[i] == 0) {
               selectedIndex = i;
               break;
            }
         }
         // If nothing was found and selectedIndex still lies before the last branch's range, it
         // becomes that range's last level, 44.
         if (selectedIndex < pageRanges[currentBranch * 3 + 0] && currentBranch == (pageRanges.length / 3) - 1) {
            selectedIndex = pageRanges[currentBranch * 3 + 1];
         }
         // maxBranch is never lowered here; it keeps the furthest branch entered.
         if (currentBranch > maxBranch) {
            maxBranch = currentBranch;
         }
         setScene(4);
      } else {
         setScene(menuTable[currentMode][3+cursor*2+1]);
      }
   }

   private void quitGame() {
      saveProgress();
      stopCurrent();
      releaseSounds();
      gameState = -1;
   }

   private void handleAction() {
      switch (currentMode) {
         case 0:
            // Label 82 switches to mode 2 unless mode is already 1 or 2.
            if(menuTable[currentMode][3 + cursor * 2 + 0] == 82 && mode != 2 && mode != 1) {

               setMode(2); break;
            }
            break;
         case 1:
            resetOverlay();
            if (canContinue) {
               for (int i = pageRanges[currentBranch * 3 + 0]; i <= pageRanges[currentBranch * 3 + 1]; i++) {
                  if (records[i] == 0) {
                     selectedIndex = i;
                     break;
                  }
               }
               if (selectedIndex < pageRanges[currentBranch * 3 + 0] && currentBranch == (pageRanges.length / 3) - 1) {
                  selectedIndex = pageRanges[currentBranch * 3 + 1];
               }
               if (currentBranch > maxBranch) {
                  maxBranch = currentBranch;
               }
               setScene(4);
            } else {

               selectedCharacter = cursor;
               transitionTimer = 0;
               setScene(7);
            }
            break;
         case 2:
            if (menuState != 5) {
               buttonState = 0;
               setScreen(-2);
               menuState = 5;
            }
            break;
         case 3:
         case 6:
            // With a deadline set, item 0 flips the sign of loadPosition and enters state 5,
            // the same as case 9. Any other item returns to mode 0.
            if (failTime != -1L) {
               if (cursor == 0) {
                  loadPosition *= -1;
                  gameState = 5;
               } else {
                  setScene(0);
               }
               break;
            }
            if (canContinue) {
               // Checks run in order: unlock notice, then the all-cleared ending, then the
               // normal return. The first two break before saveProgress.
               if (newUnlock) {
                  setScene(6);
                  // Text id 374 plus the unlocked node sprite index from entry 4 of the
                  // stage row.
                  showMessage(374 + levelTable[selectedIndex * 6 + 4]);
                  newUnlock = false;
                  break;
               }
               if (allCleared) {
                  setScene(13);
                  panelHeight = 56;
                  helpBoxX = 0;
                  openMessage(94, true);
                  setScreen(20);
                  break;
               }
               if (failTime == -1L) {
                  tallyLevel = selectedIndex;
                  tallyPercent = 0;
                  menuState = 2;
                  if (isGroupComplete()) {
                     hintShown = true;
                  }
               } else {
                  menuState = 1;
               }
               setScene(2);
            } else {
               setScene(0);
            }
            saveProgress();
            break;
         case 4:
            menuState = 1;
            setScene(2);
            break;
         case 7:
            trackIndex = cursor;
            setScene(9);
            break;
         case 9:
            freePlayTheme = cursor;
            loadPosition *= -1;
            gameState = 5;
            break;
         case 10:
            activateMenuItemSelection();
            break;
         case 13:
            saveProgress();
            closeEndingScene();
            setScene(0);
            break;
      }
   }

   private static void scrollSelection() {
      if (wasPressed(2048 | 256)) {
         cursor++;
         // Both directions wrap around the (length - 3) / 2 items of the mode's row.
         if (cursor >= (menuTable[currentMode].length - 3) >> 1) {
            cursor = 0;
         }
         while (cursor - scrollTop >= 9) {
            scrollTop++;
         }
         if (cursor < scrollTop) scrollTop = cursor;
      }
      if (wasPressed(1024 | 4)) {
         cursor--;
         if (cursor < 0) {
            cursor = ((menuTable[currentMode].length - 3) >> 1) - 1;
         }
         while (cursor - scrollTop >= 9) {
            scrollTop++;
         }
         if (cursor < scrollTop) scrollTop = cursor;
      }
   }

   private static void moveSelection() {
      if (wasPressed(8192 | 64)) {
         cursor++;
         if (cursor >= (menuTable[currentMode].length - 3) >> 1) {
            cursor = 0;
         }
         // Any cursor move restarts transitionTimer at 0, so updateOverlayTimer loads the panel
         // only after the cursor rests for 1000 ms.
         transitionTimer = 0;
      }
      if (wasPressed(4096 | 16)) {
         cursor--;
         if (cursor < 0) {
            cursor = ((menuTable[currentMode].length - 3) >> 1) - 1;
         }
         transitionTimer = 0;
      }
   }

   private void handleSceneInput() {
      switch (menuTable[currentMode][2]) {
         case 0:
            scrollSelection();
            // skip empty rows
            if(menuTable[currentMode][3+cursor*2+0] == -1) handleSceneInput();
            break;
         case 1:
            moveSelection();
            break;
         case 2:
            updateMenu();
            // Returns early so menu state 5 skips the confirm and back handling below. Case 13
            // likewise waits while endingDone is 0.
            if(menuState == 5) return;
            break;
         case 3:
            updateStatsScreen();
            break;
         case 5:
            handleStageSwitch();
            break;
         case 7:
            handleCursorMove();
            break;
         case 10:
            moveSettingsCursor();
            break;
         case 11:
            handlePageInput();
            break;
         case 12:
            cycleHelpPage();
            break;
         case 13:
            if(endingDone == 0) return;
            break;
      }
      // Kind 5 rows never confirm here, and nothing confirms while boxTextId is set.
      if((wasPressed(65536) || wasReleased(16416)) && boxTextId == -1 && menuTable[currentMode][2] != 5) {
         // On the score screen the first confirm banks the pending bonus into bonusScore and
         // sets bonusState 2. Only a later confirm leaves.
         if(menuTable[currentMode][2] == 3 && bonus != 0 && failTime == -1L && bonusPhase <= 1) {
            bonusScore += bonus;
            bonus = 0;
            bonusPhase = 2;
         } else {
            handleOption();
         }
      } else if(wasPressed(32768) && (currentScreen == 2 || currentScreen == 3)) {
         if(menuTable[currentMode][0] != -1) {
            // Back from kind 1 without continue goes to mode 8 instead of the row's back
            // target.
            if(menuTable[currentMode][2] == 1 && !canContinue) setScene(8); else setScene(menuTable[currentMode][0]);
         }
      } else {
         updateMessagePaging();
      }
   }

   private void handleOption() {
      // A length above 4 means at least one item pair follows the three header entries.
      if (menuTable[currentMode].length > 4) {
         // Label 74 allows continuing. In kind 1 rows the chosen item is then kept in
         // optionIndex (the sheets to load) and activeSlot (NAME, the unlock and ending panels).
         if (menuTable[currentMode][3 + cursor * 2 + 0] == 74){
            canContinue = true;
         }
         if (menuTable[currentMode][2] == 1 && canContinue) {
            activeSlot = optionIndex = cursor;
         }
         // A target of -1 means the item acts in place through handleAction.
         if (menuTable[currentMode][3 + cursor * 2 + 1] != -1) {
            advanceScene();
            return;
         }
      }
      handleAction();
   }

   private void drawStatusBar() {
      sprites[4].drawFrame(0, 120, 160, 0);
      footer.drawFrame(0, 120, 0, 0);
      footer.drawFrame(1, 0, 320, 0);
      if(menuTable[currentMode][2] == 2 || menuTable[currentMode][2] == 5) {
         drawFontText(1, sprites[1], formatScore(bonusScore), 215, 314, Graphics.BOTTOM | Graphics.RIGHT);
      }
      graphics.setColor(0);
      // The screen is 240 by 320, and the line sits on the top edge of footer frame 1.
      graphics.drawLine(0, 320 - footer.getFrameHeight(1), 240, 320 - footer.getFrameHeight(1));
   }

   private void drawTitle() {
      String label;
      if(menuTable[currentMode][2] == 4) {
         // The branch number is shown 1-based: maxBranch 0 is shown as 1.
         label = getText(421) + " " + (maxBranch + 1);
      } else if(menuTable[currentMode][2] == 2 || menuTable[currentMode][2] == 7) {
         if(menuTable[currentMode][2] == 7) {
            label = getText(417+difficulty);
         } else {
            label = getText(pageRanges[(maxBranch * 3) + 2]);
         }
      } else if(menuTable[currentMode][2] == 1 && !canContinue) {
         label = getText(77);
      } else {
         label = getText(menuTable[currentMode][1]);
      }
      drawSmallText(0, label, 120, 4, 238, 20, 0, Graphics.TOP | Graphics.HCENTER);
   }

   private void drawOptions() {

      hasTextItem = false;

      // At most nine rows are drawn, starting at scrollTop.
      for(int i = scrollTop, h = 0; i < ((menuTable[currentMode].length-3) >> 1) && h < 9; i++, h++) {
         if(menuTable[currentMode][3+i*2+0] != -1) {
            String label;
            if(menuTable[currentMode][3+i*2+0] == 74) {
               hasTextItem = true;
               // Item 74 shows comboPercent only with extras and a non-zero percent;
               // otherwise it uses text 75.
               if (hasExtras && comboPercent != 0) {
                  label = getText(menuTable[currentMode][3+i*2+0]) + " " + comboPercent + "%";
               } else {
                  label = getText(75);
               }
               int labelWidth = measureText(label, sprites[1]) + sprites[3].getFrameWidth(11);
               // Frame 11 is drawn at both ends of the label, mirrored about x = 120.
               sprites[3].drawFrame(11, (240 - labelWidth) >> 1, h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (sprites[3].getFrameHeight(11) >> 1), 0);
               sprites[3].drawFrame(11, 240 - ((240 - labelWidth) >> 1), h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (sprites[3].getFrameHeight(11) >> 1), 0);
            } else {
               label = getText(menuTable[currentMode][3+i*2+0]);
               hasTextItem = hasTextItem || menuTable[currentMode][3 + i * 2 + 0] == 74;
            }
            // Rows before the first 74 item draw 4 pixels lower. Once hasTextItem is set, that
            // row and all later ones lose the offset.
            if(i == cursor) {
               drawFontText(1, sprites[1], label, 120, h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (hasTextItem ? 0 : 4), Graphics.TOP | Graphics.HCENTER);
            } else {
               drawFontText(0, sprites[1], label, 120, h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (hasTextItem ? 0 : 4), Graphics.TOP | Graphics.HCENTER);
            }
            // The arrows appear only when the row holds more than nine items; iconOffset
            // shifts both arrow frame ids.
            if(((menuTable[currentMode].length-3) >> 1) > 9) {

               sprites[3].drawFrame(13+iconOffset, 120,  footer.getFrameHeight(0) - sprites[3].getFrameHeight(13), 0);
               sprites[3].drawFrame(15+iconOffset, 120, 320 - footer.getFrameHeight(1), 0);

            }
         }
      }
   }

   private void updateOverlayTimer() {
      if(transitionTimer != -1) {
         // Panel loading starts 1000 ms after moveSelection last reset the timer, then advances
         // one step per frame through updateLoadingBar.
         transitionTimer += (int)frameDelta;
         if(transitionTimer >= 1000) {
            transitionTimer = -1;
            panelLoadStep = 0;
            loadPercent = 0;
            loading = true;
         }
      }
   }

   private void updateLoadingBar() {
      // Steps 0 to 4 set loadPercent to 20, 35, 60, 90 and 100. Any later step ends loading.
      switch(panelLoadStep) {
         default:
            loading = false;
            menuBoxFrame = 0;
            break;
         case 0:
            resetOverlay();
            break;
         case 1:
            menuBox = new SpriteSheet();
            loadPercent = 35;
            break;
         case 2:
            // Bit 7+cursor pairs with chunk 7+cursor taken on the next line.
            loadResourceFile("/d1", 1 << (7+cursor));
            menuBox.load(takeChunk(7+cursor), 0);
            clearResources();
            loadPercent = 60;
            break;
         case 3:
            menuBox.buildImages(0, 0, -1, -1);
            loadPercent = 90;
            break;
         case 4:
            menuBox.release();
            loadPercent = 100;
            break;
      }
      panelLoadStep++;
   }

   private static void resetOverlay() {
      loadPercent = 20;
      // menuBox is dropped before System.gc() so the old sheet can be reclaimed.
      menuBox = null;
      System.gc();
   }

   private void drawItemPanel() {

      int barTop = 264 + -footer.getFrameHeight(1);

      updateOverlayTimer();

      // scrollTop here drops by 6 each frame and stops at 0.
      scrollTop -= 6;
      if(scrollTop < 0) {
         scrollTop = 0;
      }
      if(cursor < buttonSprites.length) {
         buttonSprites[cursor].drawFrame(0, 80, footer.getFrameHeight(0), 0);
         int iconBottom = footer.getFrameHeight(0) + buttonSprites[cursor].getFrameHeight(0);
         drawFontText(1, sprites[1], getText(menuTable[currentMode][3 + cursor * 2 + 0]), 80, iconBottom + ((barTop - iconBottom) >> 1) + 2, Graphics.BOTTOM | Graphics.HCENTER);
         // While the timer runs, panel -1 is drawn; after it ends, panel 89 + cursor is drawn.
         if(transitionTimer == -1) {
            panelHeight = 56;
            drawPanel(89 + cursor, false);
         } else {
            panelHeight = 56;
            drawPanel(-1, false);
         }
         if(introState == 0) {
            int iconCenter, barX;
            // barX lies halfway between the icon centre and the right edge. A 40-pixel icon
            // gives centre 100 and barX 170.
            barX = (iconCenter = 80 + (buttonSprites[cursor].getFrameWidth(0) >> 1)) + ((240 - iconCenter) >> 1);
            if(loading) {
               graphics.setColor(16036608);
               // The bar is 60 pixels when full, so loadPercent 35 fills 21 pixels. The
               // method returns after stepping, so no preview is drawn in a loading frame.
               graphics.fillRect(barX - 15, footer.getFrameHeight(0) + ((barTop - footer.getFrameHeight(0)) >> 1), (loadPercent * 60) / 100, 5);
               graphics.setColor(0);
               graphics.drawRect(barX - 15, footer.getFrameHeight(0) + ((barTop - footer.getFrameHeight(0)) >> 1), 60, 5);
               updateLoadingBar();
               return;
            } else {
               if(menuBox != null && transitionTimer == -1) {
                  int tileFrame, frameHeight;
                  frameHeight = menuBox.getFrameHeight((tileFrame = menuBox.getTileId(0, 0))) + menuBox.getMinY(tileFrame);
                  menuBox.drawTile(0, menuBoxFrame, barX, footer.getFrameHeight(0) + ((barTop - footer.getFrameHeight(0)) >> 1) + (menuBox.getFrameHeight(tileFrame) >> 1) - frameHeight, 0);
                  // Adding frameCounter's low bit advances the animation every other frame;
                  // it wraps at the tile count.
                  menuBoxFrame += (frameCounter & 1);
                  if (menuBox.getTileCount(0) <= menuBoxFrame) {
                     menuBoxFrame = 0;
                  }
               }
            }
         }
      }
   }

   private void drawCurrentScene() {
      // Entry 2 of the current sceneTable row selects the scene; types 8 and 9 draw nothing.
      switch (menuTable[currentMode][2]) {
         case 0:
            drawOptions();
            return;
         case 1:
            drawItemPanel();
            return;
         case 2:
            drawPage();
            return;
         case 3:
            drawStatsScreen();
            return;
         case 4:
            drawStageName();
            return;
         case 5:
            drawStageInfo();
            return;
         case 6:
            drawHud();
            return;
         case 7:
            drawStageList();
            return;
         case 10:
            drawSettingsMenu();
            return;
         case 11:
            drawPageItems(true);
            return;
         case 12:
            drawHelpScreen();
            return;
         case 13:
            drawEndingScene();
            return;
         default:
            return;
      }
   }

   private void drawOptionMarkers() {
      if (menuTable[currentMode].length == 4) {
         return;
      }
      if (mode == 2 || mode == 1) {
         return;
      }
      String itemText = null;
      // Each sceneTable row holds three header ints, with entry 2 as the scene type, followed by
      // two ints per item; the first int of each pair is the text key. A row of length 4 is
      // skipped.
      if (menuTable[currentMode][3 + (cursor * 2) + 0] == 74) {
         // Without extras, or with comboPercent 0, text 75 replaces the percentage.
         if (hasExtras && comboPercent != 0) {
            itemText = new StringBuffer().append(getText(menuTable[currentMode][3 + (cursor * 2) + 0])).append(" ").append(comboPercent).append("%").toString();
         } else {
            itemText = getText(75);
         }
      } else {
         itemText = getText(menuTable[currentMode][3 + (cursor * 2) + 0]);
      }
      // Row height is baseHeight + 2*lineSpacing - 2, and the icons sit at the middle of the
      // visible row. With base 12, spacing 2 and the cursor two rows below scrollTop, that is 28
      // + 7 = 35 px under the header, or 4 px higher in mode 0.
      int y = ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1) - 2) * (cursor - scrollTop) + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1) - 2) >> 1)) + this.footer.getFrameHeight(0) + 0 - (currentMode == 0 ? 4 : 0);
      int w = measureText(itemText, this.sprites[1]) + this.sprites[3].getFrameWidth(3);
      if (menuTable[currentMode][3 + (cursor * 2) + 0] == 74) {
         // The percentage row is widened by one and a half icon widths.
         w += this.sprites[3].getFrameWidth(11) + (this.sprites[3].getFrameWidth(11) >> 1);
      }
      // The markers sit symmetrically about the 240 px width; w = 100 puts them at 70 and 170.
      int x3 = (240 - w) >> 1;
      this.sprites[3].drawFrame(3 + iconOffset, x3, y, 0);
      this.sprites[3].drawFrame(5 + iconOffset, 240 - x3, y, 0);
   }

   private void drawItemMarkers() {
      if (menuTable[currentMode].length == 4) {
         return;
      }
      String itemText = getText(menuTable[currentMode][3 + (cursor * 2) + 0]);
      int y = this.footer.getFrameHeight(0) + this.buttonSprites[cursor].getFrameHeight(0);
      // Halfway between the bottom of the button and 264 minus the lower footer.
      int y2 = y + (((264 + -this.footer.getFrameHeight(1)) - y) >> 1);
      int x = measureText(itemText, this.sprites[1]) + this.sprites[3].getFrameWidth(3);
      // Centred about x = 80, with the frame pair mirrored relative to drawOptionMarkers.
      this.sprites[3].drawFrame(5 + iconOffset, 80 - (x >> 1) - this.sprites[3].getFrameWidth(5), y2, 0);
      this.sprites[3].drawFrame(3 + iconOffset, 80 + (x >> 1) + this.sprites[3].getFrameWidth(5), y2, 0);
   }

   private void drawSceneOverlay() {
      switch (menuTable[currentMode][2]) {
         case 0:
            drawOptionMarkers();
            return;
         case 1:
            drawItemMarkers();
            return;
         case 2:
            drawPageArrows();
            return;
         case 3:
            drawChoiceArrows();
            return;
         case 4:
            return;
         case 5:
            drawStaticIcons();
            return;
         case 6:
            return;
         case 7:
            drawSelectionMarker();
            return;
         default:
            return;
      }
   }

   private void drawEverything() {
      drawStatusBar();
      drawTitle();
      drawCurrentScene();
      drawResultPanel();
      drawPanelSprite();
      // The overlay goes last so its markers draw over the scene.
      drawSceneOverlay();
   }

   private void updateFrame() {
      if (currentScreen == -1) {
         // Screen 0 is set first, then replaced by 2 for modes 2 and 7.
         setScreen(0);
         if (currentMode == 2 || currentMode == 7) {
            setScreen(2);
         }
      }
      if (isPaused) {
         stopSelectedMusic();
         playSelectedMusic();
      }
      blinkTimer += frameDelta;
      // iconOffset alternates 0 and 1 to pick the second frame of each marker pair. The blink is
      // 250 ms on scene type 2 with menuState 2, and 500 ms elsewhere.
      if (menuTable[currentMode][2] == 2 && menuState == 2) {
         if (blinkTimer >= 250) {
            iconOffset = iconOffset + 1 & 1;
            blinkTimer = 0;
         }
      } else if (blinkTimer >= 500) {
         iconOffset = iconOffset + 1 & 1;
         blinkTimer = 0;
         // buttonState advances once per 500 ms blink while in this state.
         if (menuTable[currentMode][2] == 2 && menuState == 5) {
            buttonState += 1;
         }
      }
      updateTimer();
      drawEverything();
      // A positive countdown runs down by frame time. On expiry it fires once and parks at -1 so
      // it cannot fire again.
      if (countdown > 0) {
         countdown -= frameDelta;
         if (countdown <= 0) {
            // Page and list scenes apply the selection; other scenes request a sound using the
            // level's first stat.
            if (menuTable[currentMode][2] == 2 || menuTable[currentMode][2] == 7) {
               playSelectedMusic();
            } else {
               requestSound(0, levelTable[(selectedIndex * 6) + 0]);
            }
            countdown = -1;
         }
      }
      // While mode is 1 or 2, input goes to handleDialog instead of handleSceneInput. handleDialog
      // can set mode 3, which is handled in the same frame.
      if (mode == 2 || mode == 1) {
         handleDialog();
         if (menuTable[currentMode][2] == 0) {
            drawDialog(446);
            if (mode == 3) {
               quitGame();
               return;
            }
            return;
         } else if (menuTable[currentMode][2] == 10) {
            if (mode == 2) {
               drawDialog(445);
            } else if (mode == 1) {
               drawDialog(447);
               cursor = 0;
            }
            if (mode == 3) {
               resetProgress();
               setMode(1);
               return;
            }
            return;
         } else if (menuTable[currentMode][2] == 2) {
            drawDialog(422);
            return;
         } else {
            return;
         }
      }
      handleSceneInput();
   }

   private void resetPages() {
      showMessage(-1);
      pageIndex = 0;
      if (pageBreaks == null) {
         // Allocated once and kept. A value of -1 marks a break not yet measured, and slot 0 is
         // the first page.
         pageBreaks = new int[30];
         pageBreaks[0] = 0;
         for (int i = 1; i < 30; i++) {
            pageBreaks[i] = -1;
         }
      }
   }

   private void handlePageInput() {
      if (wasPressed(2304)) {
         pageIndex++;
         // Reads the break that was stored when the previous page was drawn.
         cursor = pageBreaks[pageIndex];
         drawPageItems(false);
         // the last page holds the info panels, one per screen
         if (cursor >= 142 + (infoTextStarts.length - 1) * ((320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4))) {
            cursor = 142 + (infoTextStarts.length - 1) * ((320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4)) - 1;
            pageIndex--;
         }
      } else if (wasPressed(1028)) {
         pageIndex--;
         if (pageIndex < 0) {
            pageIndex = 0;
         }
         cursor = pageBreaks[pageIndex];
      }
   }

   private void drawInfoPanel(int index) {
      int y = this.footer.getFrameHeight(0) + 4;
      drawTextLine(1, getText(infoTitleIds[index]), 120, y, Graphics.TOP | Graphics.HCENTER);
      int y2 = y + (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4);
      String text = "";
      // Joins texts infoTextStarts[index] through infoTextStarts[index+1]-1. This requires index below
      // infoTextStarts.length - 1 and ascending entries.
      int i = infoTextStarts[index];
      while (i < infoTextStarts[index + 1]) {
         text = new StringBuffer().append(text).append(getText(i)).append(" ").toString();
         i++;
      }
      this.sprites[0].wrapText(text, 238);
      drawTextBlock(0, text, 120, y2, 240, (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4) << 1, 0, Graphics.TOP | Graphics.HCENTER);
   }

   private void drawPageItems(boolean draw) {
      // Cursor values 0–141 address messages 119–260; values from 142 on address the info
      // panels.
      if (cursor + 119 < 261) {
         int y = this.footer.getFrameHeight(0);
         int firstUnfit = 0;
         int item = cursor;
         short[] lineStarts;
         // The body is 320 minus both footer frames and the down-arrow height. Each wrapped
         // line takes baseHeight + lineSpacing + 4, and an entry is added only while all of its
         // lines still fit.
         for (; y < this.footer.getFrameHeight(0) + (320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) && item + 119 < 261; y += (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4) * lineStarts[0], item++) {
            String text = formatMessage(item + 119);
            lineStarts = this.sprites[0].wrapText(text, 230);
            if (y + lineStarts[0] * (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4) >= this.footer.getFrameHeight(0) + (320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0)) {
               firstUnfit = item;
               break;
            }
            // Entries at or past an already known break belong to the next page, so they are
            // measured but not drawn.
            if (draw && item < pageBreaks[pageIndex + 1]) {
               this.sprites[0].drawWrappedText(text, lineStarts, 120, y, 0, 3, Graphics.TOP | Graphics.HCENTER);
            }
         }
         // Runs only the first time a page is laid out. Later visits reuse the stored break, so
         // each page is measured once per pageBreaks array.
         if (pageBreaks[pageIndex + 1] == -1) {
            // step back to the last short entry so a page starts at a heading
            String text2 = getText(item + 119);
            // The drawn text comes from formatMessage, but this test uses getText. Entries of
            // length 0 or 1 count as separators.
            while (text2.length() > 1) {
               item--;
               text2 = getText(item + 119);
            }
            // Always true after the loop, so the break lands on the entry just after the
            // separator.
            if (text2.length() <= 1) {
               item++;
            }
            pageBreaks[pageIndex + 1] = item;
            // Falls back to the first entry that did not fit when stepping back would leave
            // the page empty or drop more than two entries.
            if (pageBreaks[pageIndex] == pageBreaks[pageIndex + 1] || firstUnfit - item > 2) {
               pageBreaks[pageIndex + 1] = firstUnfit;
            }
         }
      } else {
         if (draw) {
            // Each info panel spans one page of cursor values. With a 240 px body and 20 px
            // lines that is 12 values, so cursor 154 shows panel 1.
            drawInfoPanel((cursor + 119 - 261) / ((320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4)));
         }
         // Info pages have a fixed size, so the next break is exactly one page further on.
         if (pageBreaks[pageIndex + 1] == -1) {
            pageBreaks[pageIndex + 1] = pageBreaks[pageIndex] + (320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4);
         }
      }
      drawArrows();
   }

   private void drawArrows() {
      if (cursor != 0) {
         this.sprites[3].drawFrame(13 + iconOffset, 120, this.footer.getFrameHeight(0) - this.sprites[3].getFrameHeight(13), 0);
      }
      // The down arrow shows until the cursor reaches the first value of the last info panel.
      if (cursor < 142 + (infoTextStarts.length - 2) * ((320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4))) {
         this.sprites[3].drawFrame(15 + iconOffset, 120, 320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) + 0, 0);
      }
   }

   private void resetScrollState() {
      helpPage = 0;
      showMessage(-1);
   }

   private static void cycleHelpPage() {
      // wraps between 0 and 19, skipping four excluded indices
      if (wasPressed(8256) || wasPressed(64)) {
         helpPage++;
         // The four offsets are counter values 1, 4, 6 and 13. One extra step is enough because
         // none of them are adjacent, and neither 0 nor 19 is excluded.
         if (helpPage + 98 == 99 || helpPage + 98 == 104 || helpPage + 98 == 111 || helpPage + 98 == 102) {
            helpPage++;
         }
         if (helpPage + 98 > 117) {
            helpPage = 0;
         }
      } else if (wasPressed(4112) || wasPressed(16)) {
         helpPage--;
         if (helpPage + 98 == 99 || helpPage + 98 == 104 || helpPage + 98 == 111 || helpPage + 98 == 102) {
            helpPage--;
         }
         if (helpPage < 0) {
            helpPage = 19;
         }
      }
   }

   private void drawHelpScreen() {
      drawHelpPage();
   }

   private void activateMenuItemSelection() {
      if (cursor == 2) {
         if (hasExtras && mode != 2 && mode != 1) {
            setMode(2);
         }
      } else if (cursor == 1) {
         // Alternates between 0 and 1, which the menu shows as 1 or 2.
         keyLayout = keyLayout + 1 & 1;
      } else if (cursor == 0) {
         soundEnabled = !soundEnabled;
         if (soundEnabled) {
            // Starts the 1500 ms countdown that updateFrame acts on when it reaches zero.
            countdown = 1500;
         } else {
            stopCurrent();
         }
      }
   }

   /**
    * Three rows, 0–2, with wraparound. Row 2 is skipped when hasExtras is false.
    */
   private static void moveSettingsCursor() {
      if (wasPressed(2304)) {
         cursor++;
         if (!hasExtras && cursor == 2) {
            cursor++;
         }
         if (cursor >= 3) {
            cursor = 0;
         }
      } else if (wasPressed(1028)) {
         cursor--;
         if (!hasExtras && cursor == 2) {
            cursor--;
         }
         if (cursor < 0) {
            if (hasExtras) {
               cursor = 2;
            } else {
               cursor = 1;
            }
         }
      }
   }

   private void drawSettingsMenu() {
      String soundLabel;
      // Centres three rows in a 160 px block. A 14 px row height gives (160 - 42) / 2 = 59.
      int initSpace = (160 - (3 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2))) >> 1;
      if (soundEnabled) {
         soundLabel = new StringBuffer().append(getText(440)).append(" ").append(getText(443)).toString();
      } else {
         soundLabel = new StringBuffer().append(getText(440)).append(" ").append(getText(444)).toString();
      }
      // Style 1 marks the selected row, and only that row gets the side icons. The text sits 8
      // px above the icon line.
      if (cursor == 0) {
         drawFontText(1, this.sprites[1], soundLabel, 120, this.footer.getFrameHeight(0) + initSpace + (0 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, Graphics.TOP | Graphics.HCENTER);
         drawSelectionArrows(soundLabel, this.footer.getFrameHeight(0) + initSpace + (0 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0);
      } else {
         drawFontText(0, this.sprites[1], soundLabel, 120, this.footer.getFrameHeight(0) + initSpace + (0 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, Graphics.TOP | Graphics.HCENTER);
      }
      String controlsLabel = new StringBuffer().append(getText(439)).append(" ").append(keyLayout + 1).toString();
      if (cursor == 1) {
         drawFontText(1, this.sprites[1], controlsLabel, 120, this.footer.getFrameHeight(0) + initSpace + (1 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, Graphics.TOP | Graphics.HCENTER);
         drawSelectionArrows(controlsLabel, this.footer.getFrameHeight(0) + initSpace + (1 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0);
      } else {
         drawFontText(0, this.sprites[1], controlsLabel, 120, this.footer.getFrameHeight(0) + initSpace + (1 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, Graphics.TOP | Graphics.HCENTER);
      }
      String resetLabel = getText(442);
      if (cursor == 2) {
         drawFontText(1, this.sprites[1], resetLabel, 120, this.footer.getFrameHeight(0) + initSpace + (2 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, Graphics.TOP | Graphics.HCENTER);
         drawSelectionArrows(resetLabel, this.footer.getFrameHeight(0) + initSpace + (2 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0);
      } else if (hasExtras) {
         drawFontText(0, this.sprites[1], resetLabel, 120, this.footer.getFrameHeight(0) + initSpace + (2 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, Graphics.TOP | Graphics.HCENTER);
      }
   }

   private void drawSelectionArrows(String text, int y) {
      // Side icons are suppressed while mode 1 or 2 is active.
      if (mode == 2 || mode == 1) {
         return;
      }
      drawIcons(measureText(text, this.sprites[1]), y);
   }

   private void updateStatsScreen() {
      updateBonusPhase();
      if (wasPressed(8256) || wasPressed(4112)) {
         // Toggles between the two choices drawn from texts 330 and 331.
         cursor = cursor + 1 & 1;
      }
   }

   private void updateBonusPhase() {
      // Phase 0 waits 1200 ms, phase 1 drains bonus into bonusScore, and phase 2 is final.
      // drawStatsScreen reveals its rows by these phases.
      switch (bonusPhase) {
         case 0:
            // frameDelta is a long, so this compound assignment narrows the sum back to int.
            phaseTimer += frameDelta;
            if (phaseTimer >= 1200) {
               bonusPhase = 1;
               return;
            }
            return;
         case 1:
            if (bonus > 0) {
               phaseTimer = 0;
               // Moves one chunk per call: the largest power of ten not above bonus,
               // quartered unless it is 1. For bonus 2500 the loop stops at 1000 and moves
               // 250; for 12 it moves 2; for 5 it moves 1.
               int chunk = 1000000;
               while (chunk > 0) {
                  if (bonus / chunk >= 1) {
                     if (chunk != 1) {
                        // A quarter of a power of ten never exceeds bonus and the smallest
                        // chunk is 1, so bonus reaches exactly zero without going
                        // negative.
                        chunk >>= 2;
                     }
                     bonusScore += chunk;
                     bonus -= chunk;
                     if (bonus == 0) {
                        bonus = 0;
                        bonusPhase = 2;
                        return;
                     }
                     return;
                  }
                  chunk /= 10;
               }
               return;
            }
            return;
         default:
            return;
      }
   }

   private void drawStatsScreen() {
      String songTitle;
      if (canContinue) {
         if (selectedIndex == 0) {
            songTitle = getText(298);
         } else {
            songTitle = getText(levelTable[(selectedIndex * 6) + 0] + 299);
         }
      } else {
         songTitle = getText(299 + this.trackIndex);
      }
      // Labels start at x 7 and values are right-aligned at 233.
      drawFontText(0, this.sprites[1], songTitle, 120, this.footer.getFrameHeight(0) - 10, Graphics.TOP | Graphics.HCENTER);
      int venueOffset = -35 + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
      if (canContinue) {
         drawFontText(0, this.sprites[1], getText(326 + levelTable[(selectedIndex * 6) + 3]), 120, venueOffset + this.footer.getFrameHeight(0) - 10 + 35 - 6, Graphics.TOP | Graphics.HCENTER);
      } else {
         drawFontText(0, this.sprites[1], getText(326 + this.freePlayTheme), 120, venueOffset + this.footer.getFrameHeight(0) - 10 + 35 - 6, Graphics.TOP | Graphics.HCENTER);
      }
      int completedOffset = venueOffset + ((((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) << 1) - 4);
      drawFontText(0, this.sprites[1], getText(333), 7, this.footer.getFrameHeight(0) - 10 + completedOffset, 0);
      // A failTime of -1 shows 100% and unlocks the count rows. Otherwise the figure is
      // failTime * 100 over the level's limit, e.g. 97500 of 195000 gives 50%.
      if (this.failTime == -1L) {
         drawFontText(1, this.sprites[1], "100%", 233, this.footer.getFrameHeight(0) - 10 + completedOffset, Graphics.TOP | Graphics.RIGHT);
      } else if (canContinue) {
         // levelTable holds six ints per level. Entry 2 is the limit here, and entries 0 and 3
         // offset the text keys above.
         drawFontText(1, this.sprites[1], new StringBuffer().append("").append((this.failTime * 100L) / levelTable[(selectedIndex * 6) + 2]).append("%").toString(), 233, this.footer.getFrameHeight(0) - 10 + completedOffset, Graphics.TOP | Graphics.RIGHT);
      } else {
         drawFontText(1, this.sprites[1], new StringBuffer().append("").append((this.failTime * 100L) / trackDurations[this.trackIndex]).append("%").toString(), 233, this.footer.getFrameHeight(0) - 10 + completedOffset, Graphics.TOP | Graphics.RIGHT);
      }
      int notesHitOffset = completedOffset + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
      if (this.failTime == -1L) {
         drawFontText(0, this.sprites[1], getText(334), 7, this.footer.getFrameHeight(0) - 10 + notesHitOffset, 0);
         drawFontText(1, this.sprites[1], new StringBuffer().append("").append(notesHit).append("/").append(noteCount).toString(), 233, this.footer.getFrameHeight(0) - 10 + notesHitOffset, Graphics.TOP | Graphics.RIGHT);
      }
      int perfectOffset = notesHitOffset + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
      if (this.failTime == -1L) {
         drawFontText(0, this.sprites[1], getText(335), 7, this.footer.getFrameHeight(0) - 10 + perfectOffset, 0);
         drawFontText(1, this.sprites[1], new StringBuffer().append("").append(this.perfectHits).append("/").append(notesHit).toString(), 233, this.footer.getFrameHeight(0) - 10 + perfectOffset, Graphics.TOP | Graphics.RIGHT);
      }
      int accuracyOffset = perfectOffset + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
      drawFontText(0, this.sprites[1], getText(336), 7, this.footer.getFrameHeight(0) - 10 + accuracyOffset, 0);
      // Integer division, so noteCount must be nonzero whenever this screen is drawn.
      drawFontText(1, this.sprites[1], new StringBuffer().append("").append((this.perfectHits * 100) / noteCount).append("%").toString(), 233, this.footer.getFrameHeight(0) - 10 + accuracyOffset, Graphics.TOP | Graphics.RIGHT);
      int scoreOffset = accuracyOffset + ((((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) << 1) - 4);
      // The rows below appear only once bonusPhase reaches 1; the choice or the rating appears
      // only at 2.
      if (bonusPhase < 1) {
         return;
      }
      if (this.failTime == -1L) {
         drawFontText(0, this.sprites[1], getText(337), 7, this.footer.getFrameHeight(0) - 10 + scoreOffset - 20, 0);
         drawFontText(1, this.sprites[1], formatScore(this.score), 233, this.footer.getFrameHeight(0) - 10 + scoreOffset - 20, Graphics.TOP | Graphics.RIGHT);
      }
      int cashOffset = scoreOffset + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
      if (this.failTime == -1L) {
         drawFontText(0, this.sprites[1], getText(423), 7, this.footer.getFrameHeight(0) - 10 + cashOffset - 20, 0);
         drawFontText(1, this.sprites[1], formatScore(bonusScore), 233, this.footer.getFrameHeight(0) - 10 + cashOffset - 20, Graphics.TOP | Graphics.RIGHT);
      }
      if (bonusPhase < 2) {
         return;
      }
      // With a deadline set, phase 2 offers the two choices that updateStatsScreen toggles between.
      if (this.failTime != -1L) {
         drawFontText(0, this.sprites[1], getText(339), 120, this.footer.getFrameHeight(0) - 10 + cashOffset - 40, Graphics.TOP | Graphics.HCENTER);
         int choiceOffset = cashOffset + ((((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) << 1) - 4);
         if (cursor == 0) {
            drawFontText(1, this.sprites[1], getText(330), 60, this.footer.getFrameHeight(0) - 10 + choiceOffset - 40 + 7, Graphics.HCENTER | Graphics.VCENTER);
            drawFontText(0, this.sprites[1], getText(331), 180, this.footer.getFrameHeight(0) - 10 + choiceOffset - 40 + 7, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }
         drawFontText(0, this.sprites[1], getText(330), 60, this.footer.getFrameHeight(0) - 10 + choiceOffset - 40 + 7, Graphics.HCENTER | Graphics.VCENTER);
         drawFontText(1, this.sprites[1], getText(331), 180, this.footer.getFrameHeight(0) - 10 + choiceOffset - 40 + 7, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }
      // The rating is drawn only after bonus is fully drained.
      if (bonus == 0) {
         int ratingOffset = cashOffset + (((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) + (((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) >> 1) - 4);
         drawFontText(0, this.sprites[1], getText(338), 7, this.footer.getFrameHeight(0) - 10 + ratingOffset - 20, 0);
         drawFontText(1, this.sprites[1], getText(340 + rank), 233, this.footer.getFrameHeight(0) - 10 + ratingOffset - 20, Graphics.TOP | Graphics.RIGHT);
      }
   }

   private void drawChoiceArrows() {
      // The arrows are drawn only when failTime is set, so the 75 offset below always
      // applies.
      if (failTime == -1L) {
         return;
      }
      int baseY;
      // Take h = sprites[1] height + 2*lineSpacing - 2. Then baseY = 8h - 8 + measure(0), and
      // arrowY = baseY + 3h - 4 = 11h - 12 + measure(0). For h = 10 and measure 20, arrowY is
      // 118.
      int arrowY = (baseY = 4 * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2)
            + ((sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 << 1) - 4)
            + ((sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 << 1) - 4) + footer.getFrameHeight(0) - 0 + 0)
            + (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + ((sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 << 1) - 4));
      int arrowX;
      // The centre is 60 or 180, a quarter or three quarters across the 240-pixel width, and the
      // two arrows sit twice a frame width to its left and right.
      if (cursor == 0) {
         arrowX = 60;
      } else {
         arrowX = 180;
      }
      sprites[3].drawFrame(3 + iconOffset, arrowX - (sprites[3].getFrameWidth(3) << 1), arrowY - (failTime != -1L ? 75 : 0), 0);
      sprites[3].drawFrame(5 + iconOffset, arrowX + (sprites[3].getFrameWidth(5) << 1), arrowY - (failTime != -1L ? 75 : 0), 0);
   }

   private void loadTrack() {
      loadResources("/d4");
      int trackId;
      int pathId;
      // Campaign tracks use ids from 11 up. Free play uses eight ids per group, so group 1,
      // track 2 reads id 66.
      if (canContinue) {
         trackId = selectedIndex + 11;
         pathId = levelTable[selectedIndex * 6 + 0];
      } else {
         trackId = 56 + trackIndex + difficulty * 8;
         pathId = trackIndex;
      }
      trackData = decodeIndices(trackId, true);
      // The track data is stored as (x, y, z) triples
      barCount = trackData.length / 3;
      // With 30 values barCount is 10; a length not divisible by 3 drops the remaining values.
      barStarts = new int[barCount];
      lineTypes = new int[barCount];
      barLengths = new int[barCount];
      for (int i = 0; i < barCount; i++) {
         barStarts[i] = trackData[i * 3];
         lineTypes[i] = trackData[i * 3 + 1];
         barLengths[i] = trackData[i * 3 + 2];
      }
      trackData = null;
      eventList = decodeIndices(pathId, true);
      // The readIntArray calls above must happen while /d4 is open.
      clearResources();
   }

   private void releaseTrack() {
      barStarts = null;
      lineTypes = null;
      barLengths = null;
      eventList = null;
   }

   // Performs one loading step and returns the next step to run
   private int loadStep(int step) {
      // Steps must run in ascending order. Each case reads from the resource opened by an
      // earlier step: /d1 for 3–6 and 26–38, /d0 for 7–8, /d2 for 24–25, /d6 for 39–40 and /d3
      // for 41–45. Binding steps also need the sheet loaded in an earlier step. Numbers with no
      // case (1, 37, 47, 48) do nothing but still advance.
      switch (step) {
         case 0:
            initResources();
            break;
         case 2:
            loadTrack();
            break;
         case 3:
            loadResources("/d1");
            break;
         case 4:
            sprites[5] = new SpriteSheet();
            sprites[5].load(takeChunk(0), 0);
            break;
         case 5:
            sprites[7] = new SpriteSheet();
            sprites[7].load(takeChunk(2), 0);
            sprites[8] = new SpriteSheet();
            sprites[8].load(takeChunk(3), 0);
            break;
         case 6:
            sprites[6] = new SpriteSheet();
            sprites[6].load(takeChunk(4), 0);
            clearResources();
            break;
         case 7:
            loadResources("/d0");
            break;
         case 8:
            sprites[1] = new SpriteSheet();
            sprites[2] = new SpriteSheet();
            resourceData = takeChunk(0);
            // fontData is read before either sheet, and the map is set again after each load
            // so both sheets use it.
            sprites[1].load(takeChunk(2), 0);
            SpriteSheet.setFontMap(resourceData);
            sprites[2].load(takeChunk(3), 0);
            SpriteSheet.setFontMap(resourceData);
            sprites[2].lineSpacing = 3;
            clearResources();
            break;
         case 9:
            for (int i = 0; i < sprites[2].paletteCount; i++) {
               sprites[2].buildImages(i, 0, -1, -1);
            }
            sprites[2].release();
            // The last frame of sprites[1] is left unbound.
            for (int i = 0; i < sprites[1].paletteCount - 1; i++) {
               sprites[1].buildImages(i, 0, -1, -1);
            }
            sprites[1].release();
            break;
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            // Spread over seven steps, one seventh of the frames each
            for (int i = sprites[5].paletteCount * (step - 10) / 7; i < sprites[5].paletteCount * (step - 9) / 7; i++) {
               // The bounds paletteCount*(step-10)/7 cover the palettes with no gap or overlap.
               // With 20 frames, step 10 covers 0–1, step 11 covers 2–4, and step 16 ends
               // exactly at 20. The second-last frame binds only part 11, and the last frame
               // gets no binding.
               if (i == sprites[5].paletteCount - 2) {
                  sprites[5].buildImages(i, 11, 11, -1);
               } else if (i != sprites[5].paletteCount - 1) {
                  sprites[5].buildImages(i, 0, 18, -1);
                  sprites[5].buildImages(i, 19, 19, -1);
                  sprites[5].buildImages(i, 20, 21, -1);
                  sprites[5].buildImages(i, 22, 24, -1);
                  sprites[5].buildImages(i, 25, -1, -1);
               }
            }
            break;
         case 17:
            // Building has to wait until steps 10–16 have bound every frame.
            sprites[5].release();
            break;
         case 18:
         case 19:
         case 20:
            // Same split as above, in thirds; step 20 always ends exactly at paletteCount.
            for (int i = sprites[6].paletteCount * (step - 18) / 3; i < sprites[6].paletteCount * (step - 17) / 3; i++) {
               if (i < 5) {
                  if (i != 2) {
                     if (i < 2) {
                        // Frames 0 and 1 bind their own six-part block and a twelve-part
                        // block starting at 13, so frame 0 gets parts 0–5 and 13–24.
                        sprites[6].buildImages(i, i * 6, (i + 1) * 6 - 1, -1);
                        sprites[6].buildImages(i, 13 + i * 12, 13 + (i + 1) * 12 - 1, -1);
                     } else {
                        // Frames 3 and 4 mirror frames 1 and 0: 5-i-1 gives block 1 for
                        // frame 3 and block 0 for frame 4.
                        sprites[6].buildImages(i, (5 - i - 1) * 6, (5 - i - 1 + 1) * 6 - 1, -1);
                        sprites[6].buildImages(i, 13 + (5 - i - 1) * 12, 13 + (5 - i - 1 + 1) * 12 - 1, -1);
                     }
                  } else {
                     // Frame 2 binds part 12 and part 2*12+13 = 37.
                     sprites[6].buildImages(i, 12, 12, -1);
                     sprites[6].buildImages(i, i * 12 + 13, i * 12 + 13, -1);
                  }
               } else {
                  // Every frame from 5 on binds parts 0–12.
                  sprites[6].buildImages(i, 0, 12, -1);
               }
            }
            break;
         case 21:
            sprites[6].release();
            for (int i = 0; i < 4; i++) {
               // Binds parts 0–3 to frame 0 only; step 22 then adds parts 4–7 to every frame
               // before building.
               sprites[7].buildImages(0, i, i, -1);
            }
            break;
         case 22:
            for (int i = 0; i < sprites[7].paletteCount; i++) {
               for (int j = 4; j < 8; j++) {
                  sprites[7].buildImages(i, j, j, -1);
               }
            }
            sprites[7].release();
            break;
         case 23:
            sprites[8].buildImages(0, 0, -1, -1);
            sprites[8].release();
            holdStates = new int[4];
            break;
         case 24:
            loadResources("/d2");
            break;
         case 25:
            {
               extraSprites = new SpriteSheet[2];
               for (int i = 0; i < extraSprites.length; i++) {
                  extraSprites[i] = new SpriteSheet();
                  extraSprites[i].load(takeChunk(1 + i), 0);
                  extraSprites[i].buildImages(0, 0, -1, -1);
                  extraSprites[i].release();
               }
               clearResources();
               break;
            }
         case 26:
            loadResources("/d1");
            break;
         case 27:
            sprites[12] = new SpriteSheet();
            sprites[12].load(takeChunk(7 + (canContinue ? optionIndex : selectedCharacter)), 0);
            break;
         case 28:
            sprites[12].buildImages(0, 0, -1, -1);
            sprites[12].release();
            break;
         case 29:
            sprites[10] = new SpriteSheet();
            sprites[10].load(takeChunk(5), 0);
            break;
         case 30:
            sprites[10].buildImages(0, 0, -1, -1);
            sprites[10].release();
            break;
         case 31:
            sprites[11] = new SpriteSheet();
            sprites[11].load(takeChunk(6), 0);
            break;
         case 32:
            sprites[11].buildImages(0, 0, -1, -1);
            sprites[11].release();
            break;
         case 33:
            sprites[14] = new SpriteSheet();
            sprites[14].load(takeChunk(13), 0);
            break;
         case 34:
            sprites[14].buildImages(0, 0, -1, -1);
            sprites[14].release();
            break;
         case 35:
            sprites[13] = new SpriteSheet();
            sprites[13].load(takeChunk(12), 0);
            break;
         case 36:
            sprites[13].buildImages(0, 0, -1, -1);
            sprites[13].release();
            break;
         case 38:
            clearResources();
            if (introState == 0) {
               buildGradient();
               // This step also closes the /d1 opened at step 26; the theme load happens only
               // when introState is 0.
               createTileImage(canContinue ? levelTable[selectedIndex * 6 + 3] : freePlayTheme);
            }
            break;
         case 39:
            loadResources("/d6");
            break;
         case 40:
            {
               // Each theme owns three consecutive chunks, so theme 2 reads chunks 6–8. The
               // theme chosen here must match the one used in steps 38 and 42–44.
               int firstChunk = (canContinue ? levelTable[selectedIndex * 6 + 3] : freePlayTheme) * 3 + 0;
               for (int i = 0; i < 3; i++) {
                  rawBlocks[i] = takeChunk(firstChunk + i);
               }
               clearResources();
               break;
            }
         case 41:
            loadResources("/d3");
            break;
         case 42:
         case 43:
         case 44:
            {
               int modelCount = 0;
               int slot = 0;
               int theme = canContinue ? levelTable[selectedIndex * 6 + 3] : freePlayTheme;
               int firstModel = groupStarts[theme];
               // The last theme has no following start entry, so 38 closes its range and
               // theme 3 covers models 29–37.
               int endModel = theme < groupStarts.length - 1 ? groupStarts[theme + 1] : 38;
               // Models load in thirds over steps 42–44. For theme 1 (models 9–17), step 42
               // loads 9–11. Each model goes to sprites[16 + offset], so theme 2 with eleven
               // models fills up to sprites[26].
               for (int model = firstModel + (endModel - firstModel) * (step - 42) / 3; model < firstModel + (endModel - firstModel) * (step - 41) / 3; model++) {
                  int spriteIndex = 16 + model - firstModel;
                  sprites[spriteIndex] = new SpriteSheet();
                  sprites[spriteIndex].load(takeChunk(model), 0);
                  sprites[spriteIndex].buildImages(0, 0, -1, -1);
                  sprites[spriteIndex].release();
               }
               break;
            }
         case 45:
            clearResources();
            break;
         case 46:
            loadLevelData();
            break;
         case 49:
            if (canContinue) {
               loadSound(levelTable[selectedIndex * 6 + 0]);
               break;
            }
            loadSound(trackIndex);
            break;
         case 50:
            stopParticles();
            break;
         case 51:
            {
               resetTiming();
               startLayers();
               break;
            }
         // Decrementing here cancels the increment below, so 52 keeps returning 52 and every
         // later call does nothing.
         case 52:
            // Last step: stays here
            step--;
            break;
         default:
            break;
      }
      step++;
      return step;
   }

   // The loop's frame clock restarts, so the load time is not counted as one long frame. The
   // last song's result phase is cleared too (enterResults sets it again right after this call):
   // a 6 left over would stop drawPlayBackground raising the curtain, and the count-in waits for it.
   private void resetTiming() {
      frameTime = System.currentTimeMillis();
      resultPhase = 0;
   }

   private void unloadResources() {
      sprites[1] = null;
      sprites[5] = null;
      sprites[7] = null;
      sprites[8] = null;
      sprites[6] = null;
      sprites[1] = null;
      sprites[2] = null;
      extraSprites = null;
      releaseResources();
      releaseSceneData();
      releaseLevelData();
      // Music is stopped and closed only if it is playing; releaseAllSounds runs either way.
      if (isSoundPlaying()) {
         stopPlayer();
         closePlayer();
      }
      releaseAllSounds();
      songStarted = false;
      tipText = null;
   }

   private void drawScene() {
      // The clip is reset to the full 240×320 screen on every frame.
      graphics.setClip(0, 0, 240, 320);
      drawPlayBackground();
      applyShake();
      drawTrack();
      drawComboFlash();
      undoShake();
      drawScorePanel();
      drawPowerMeter();
      drawTimeMeter();
      drawComboMeter();
      drawCountdown();
      drawSlide();
      // Parsed as (resultPhase 6 and gameState 4) or gameState 5.
      if (resultPhase == 6 && phase == 4 || phase == 5) {
         drawResults();
      }
      drawBackground();
   }

   // The outcome stays on screen while the curtain drops.
   private void drawResults() {
      drawFontText(0, sprites[2], getText(failTime == -1L ? 49 : 45), 120, 106, Graphics.HCENTER | Graphics.VCENTER);
      drawFontText(0, sprites[1], formatScore(score), 120, 106 + (sprites[2].getBaseHeight() + sprites[2].lineSpacing << 1), Graphics.HCENTER | Graphics.VCENTER);
   }

   private void startShake() {
      shakeOffset = 2;
   }

   // Alternates the shake offset between sides while shrinking it; -20 means no shake
   private void updateShake() {
      // Starting from startShake's 2, the offset goes -2, 1, -1, then reaches 0 and becomes -20,
      // so a shake lasts four updates.
      if (shakeOffset != -20) {
         shakeOffset = -shakeOffset;
         if (shakeOffset > 0) {
            shakeOffset--;
         }
         if (shakeOffset == 0) {
            shakeOffset = -20;
         }
      }
   }

   /**
    * Only the track and players are shifted, so the HUD stays still. shakeOffset must not change
    * between applyShake and undoShake, or the translation is not undone.
    */
   private void applyShake() {
      if (shakeOffset != -20) {
         graphics.translate(shakeOffset, 0);
      }
   }

   private void undoShake() {
      if (shakeOffset != -20) {
         graphics.translate(-shakeOffset, 0);
      }
   }

   private void enterResults() {
      phase = 4;
      animIndex = -1;
      advanceAnimation();
      // This is the volume before the fade, which finishSong and applyNextState put back.
      savedVolume = currentVolume;
      if (failTime == -1L) {
         stopLayers();
         resetTiming();
      } else {
         activeEvent = 8;
      }
      resultTimer = 0;
      if (tutorialIndex != -1) {
         tutorialPage = 4;
      }
      resultPhase = 1;
   }

   private void updateResults() {
      if (phase == 5) {
         finishSong();
         return;
      }
      // In phase 1 the camera and world stay frozen and only animateScene runs.
      if (resultPhase != 1) {
         updateAnimFrame();
         advanceResultPhase();
      }
      switch (resultPhase) {
         case 1:
            updateScene();
            resultTimer += frameDelta;
            // Phase 1 lasts up to 5 s of summed frame time, or until a key in mask 16416 is
            // pressed.
            if (resultTimer <= 5000 && !wasPressed(16416)) {
               break;
            }
            resultPhase = 2;
            return;
         case 2:
            showResults();
            bannerId = -1;
            if (failTime == -1L) {
               activeEvent = 7;
            }
            resultPhase = 3;
            return;
         case 3:
            // Phase 3 only holds resultTimer at 0; nothing here moves it on.
            resultTimer = 0;
            return;
         case 4:
            // Fade the music out
            if (isSoundPlaying() && currentVolume > 0) {
               // The volume drops by one step per frame.
               setVolume(currentVolume - 1);
            }
            resultTimer += frameDelta;
            // The fade ends after 5 s (2.5 s when failTime is set), on silence, or on a
            // key press; the volume is then forced to 0.
            if (failTime == -1L && resultTimer >= 5000 || failTime != -1L && resultTimer >= 2500 || currentVolume == 0 || wasPressed(16416)) {
               setVolume(0);
               if (failTime == -1L) {
                  bannerId = 46;
                  resultPhase = 5;
                  resultTimer = 0;
                  return;
               }
               resultPhase = 6;
               return;
            }
            break;
         case 5:
            resultTimer += frameDelta;
            // Message 46 stays up for at most 1.25 s before phase 6.
            if (resultTimer <= 1250 && !wasPressed(16416)) {
               break;
            }
            resultPhase = 6;
            bannerId = -1;
            resultTimer = 0;
            return;
         case 6:
            advanceScroll();
            break;
         default:
            break;
      }
   }

   // The outcome rises as slide text before the music fades.
   private void showResults() {
      setSlide(failTime == -1L ? 49 : 45);
   }

   // Phase 3 holds until the slide text of showResults has risen.
   private void advanceResultPhase() {
      if (resultPhase == 3 && bannerFrame <= 0) {
         resultPhase = 4;
      }
   }

   private void finishSong() {
      introShown = 1;
      // Records change only when no music is playing. Otherwise the music is released and only
      // saveRecords runs.
      if (!isSoundPlaying() && !isSoundPlaying()) {
         setVolume(savedVolume);
         if (failTime == -1L) {
            if (canContinue) {
               // levelTable rows hold six entries, and column 4 is a bit index into
               // unlockedBits or -1 for none. The bit is set only on the first completion
               // (record still 0) and only if not already set, so newUnlock marks a fresh
               // unlock.
               if (records[selectedIndex] == 0 && levelTable[selectedIndex * 6 + 4] != -1 && ((unlockedBits & 1 << levelTable[selectedIndex * 6 + 4]) != 0 ? 1 : 0) == 0) {
                  unlockedBits |= 1 << levelTable[selectedIndex * 6 + 4];
                  newUnlock = true;
               }
               if (records[selectedIndex] == 0) {
                  int completed = 0;
                  for (int i = 0; i < levelTable.length / 6; i++) {
                     if (records[i] > 0) {
                        completed++;
                     }
                  }
                  // The current level still has record 0 at this point, so n-1 completed
                  // levels means this run finishes the set.
                  if (completed == levelTable.length / 6 - 1) {
                     allCleared = true;
                  }
               }
               // Stores the best completion percentage: 750 covered of 1000 gives 75.
               if (records[selectedIndex] < notesHit * 100 / noteCount) {
                  records[selectedIndex] = notesHit * 100 / noteCount;
               }
               // With n = levelTable.length / 6, records[0..n) hold percentages and
               // records[n..2n) hold campaign scores.
               if (records[selectedIndex + levelTable.length / 6] < score) {
                  records[selectedIndex + levelTable.length / 6] = score;
               }
            } else if (records[(levelTable.length / 6 << 1) + difficulty * 8 + trackIndex] < score) {
               // Free-play scores follow at 2n + difficulty*8 + trackIndex, eight per group.
               records[(levelTable.length / 6 << 1) + difficulty * 8 + trackIndex] = score;
            }
         }
         nextState = 3;
         setState(7, -loadPosition);
      } else {
         releaseAllSounds();
      }
      saveProgress();
   }

   private void checkTutorial() {
      tutorialIndex = -1;
      tutorialPage = 0;
      if (canContinue) {
         // Levels listed in tutorialLevels always get the tutorial at their list position.
         // Page -1 with flag 1 happens only while introShown is still 0.
         for (int i = 0; i < tutorialLevels.length; i++) {
            if (tutorialLevels[i] == selectedIndex) {
               if (introShown == 0) {
                  tutorialPage = -1;
                  hintMode = 1;
               }
               tutorialIndex = i;
               introShown = 1;
               resetTutorialTimer();
               return;
            }
         }
      }
      // Outside those levels the tutorial shows once, as index 0. Setting introShown to 1 blocks
      // it on later runs; finishSong sets it too.
      if (introShown == 0) {
         hintMode = 1;
         tutorialPage = -1;
         tutorialIndex = 0;
         introShown = 1;
         resetTutorialTimer();
      }
   }

   // The first tutorial page gets its full 3.5 s.
   private void resetTutorialTimer() {
      stateTimer = 0;
   }

   private void updateTutorial() {
      stateTimer += frameDelta;
      // Pages change every 3.5 s. Starting from page -1, the intro reaches phase 2 after five
      // pages, 17.5 s.
      if (stateTimer >= 3500) {
         tutorialPage++;
         stateTimer = 0;
         if (tutorialPage >= 4) {
            introPhase = 2;
         }
      }
   }

   private void drawTutorial() {
      graphics.setColor(0);
      graphics.fillRect(0, 80, 240, 56);
      graphics.setColor(16777215);
      graphics.drawRect(0, 80, 239, 56);
      if (tutorialPage >= 4 && phase == 1) {
         return;
      }
      // Page -1 shows text 51, and pages 0–3 show texts 52–55.
      drawCenteredText(0, getText(52 + tutorialPage), 120, 108, 236, 52, 0);
      if (phase == 1) {
         drawTextLine(0, getText(57), 120, 136 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing), Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   private void drawFretButtons() {
      // lane runs from -2 to 2, so the lights centre on x 120 one frame-14 width apart, and
      // lane+2 picks frames 0–4.
      for (int lane = -2; lane <= 2; lane++) {
         lightX = 120 + lane * sprites[5].getFrameWidth(14);
         // With hasSpecialTiles 0 the two outer lights use the second-last frame, which was bound to
         // part 11 only.
         if (hasSpecialTiles == 0 && (lane == -2 || lane == 2)) {
            sprites[5].setPalette(sprites[5].paletteCount - 2);
            sprites[5].drawFrame(23, lightX, lightsY, 0);
         } else {
            sprites[5].setPalette(lane + 2);
            sprites[5].drawFrame(23, lightX, lightsY, 0);
            if (iconOffset == 0) {
               // Labels come from two banks of five: an even keyLayout picks texts 63–67, an
               // odd one picks 58–62.
               drawFontText(1, sprites[1], getText(58 + lane + 2 + 5 * (keyLayout + 1 & 1)), lightX, lightsY - 5, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }
   }

   private void drawLaneKeyLabel(int lane) {
      if (phase == 3) {
         return;
      }
      // Here lane runs 0–4. gridBits[142] holds two bits per lane starting at bit 12, so
      // lane 0 tests bits 12–13 and lane 4 tests bits 4–5.
      if (hitStates[lane] != 0 || (gridBits[142] >> 12 - (lane << 1) & 3) != 0) {
         drawFontText(1, sprites[1], getText(58 + lane + 5 * (keyLayout + 1 & 1)), 120 + (lane - 2) * sprites[5].getFrameWidth(14), lightsY - 5, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   private void updateIntro() {
      switch (introPhase) {
         case 1:
            updateTutorial();
            drawScene();
            drawTutorial();
            drawFretButtons();
            // Holding key 32768 or pressing a key in mask 16416 skips the rest of the
            // tutorial.
            if (!isHeld(32768) && !wasPressed(16416)) {
               break;
            }
            introPhase = 2;
            return;
         case 2:
            lightStep = 0;
            lightDirection = 1;
            stateTimer = 0;
            introPhase = 3;
            // Label spacing drops to 0 once the countdown starts.
            sprites[1].lineSpacing = 0;
            drawScene();
            return;
         case 3:
            drawScene();
            return;
         case 4:
            // Lights count up to 5, then back down until -1
            stateTimer += frameDelta;
            // The lights climb one step per 100 ms up to 5, then fall to -1 and stop, taking
            // about 0.5 s up and 0.6 s down. A slow frame still moves only one step because
            // stateTimer is reset.
            if (lightStep != -1 && stateTimer >= 100) {
               lightStep += lightDirection;
               if (lightStep == 5) {
                  lightDirection = -1;
               }
               stateTimer = 0;
            }
            updateScene();
            updateCountdown();
            drawScene();
            drawCountInText();
            break;
         default:
            break;
      }
   }

   // The lights go out once the count-in has handed over to play.
   private void updateCountdown() {
      if (phase == 2) {
         lightStep = -1;
      }
   }

   private void drawCountInFrets() {
      if (introPhase == 4) {
         for (int lane = -2; lane <= 2; lane++) {
            // Light k is lit once lightStep reaches k+2. On the way down, unlit lights are
            // redrawn with part 23 as in drawFretButtons.
            if (lightStep >= lane + 2) {
               lightX = 120 + lane * sprites[5].getFrameWidth(14);
               sprites[5].setPalette(lane + 2);
               sprites[5].drawFrame(14, 120 + lane * sprites[5].getFrameWidth(14), lightsY, 0);
            } else if (lightDirection == -1) {
               lightX = 120 + lane * sprites[5].getFrameWidth(14);
               if (hasSpecialTiles == 0 && (lane == -2 || lane == 2)) {
                  sprites[5].setPalette(sprites[5].paletteCount - 2);
               } else {
                  sprites[5].setPalette(lane + 2);
               }
               sprites[5].drawFrame(23, lightX, lightsY, 0);
            }
         }
      }
   }

   private void applyNextState() {
      stopCurrent();
      for (int i = 0; i < 5; i++) {
         cooldowns[i] = 0;
      }
      if (pausedPhase != 1) {
         if (soundEnabled) {
            // A savedVolume of 0 leaves the current volume unchanged.
            if (savedVolume > 0) {
               setVolume(savedVolume);
            }
            // Music restarts only for states below 4, using levelTable column 0 in campaign
            // mode or trackIndex otherwise.
            if (pausedPhase < 4) {
               if (canContinue) {
                  requestSound(0, levelTable[selectedIndex * 6 + 0]);
               } else {
                  requestSound(0, trackIndex);
               }
               Thread.yield();
            }
         }
      } else {
         elapsedMs = -1500L;
      }
      // The transition is set before gameState changes. The keys are cleared as enterPauseMenu
      // does, so the left soft key that chose resume does not reopen the menu in this frame.
      setScreen(4);
      resetKeys();
      phase = pausedPhase;
   }

   private void update() {
      if (gameState != 8) {
         return;
      }
      if (currentScreen == -1) {
         setScreen(4);
      }
      // After the canvas was hidden or needs a redraw, the track restarts and play moves to the
      // pause menu unless a menu is already showing.
      if (wasHidden || isPaused) {
         System.gc();
         drawScene();
         stopSelectedMusic();
         if (canContinue) {
            loadSound(levelTable[selectedIndex * 6 + 0]);
         } else {
            loadSound(trackIndex);
         }
         if (phase != 3) {
            enterPauseMenu();
         }
      }
      blinkTimer += frameDelta;
      // The clock resets to 0 instead of subtracting 500, so leftover time is dropped. animCount
      // alternates between 0 and 1.
      if (blinkTimer >= 500) {
         iconOffset = iconOffset + 1 & 1;
         blinkTimer = 0;
      }
      if (introState == 0) {
         switch (phase) {
            case 1:
               updateIntro();
               break;
            case 2:
               updateScene();
               processLanes();
               advanceLaneTimers();
               decayPower();
               updateShake();
               drawScene();
               fadeParticles();
               break;
            case 3:
               switch (pausePage) {
                  case 1:
                     clearMenuBackground();
                     drawHelpPage();
                     cycleHelpPage();
                     if (wasPressed(32768)) {
                        System.gc();
                        setScreen(2);
                        drawScene();
                        clearMenuBackground();
                        pausePage = 0;
                     }
                     break;
                  case 2:
                     handleDialog();
                     drawPauseMenu();
                     if (mode == 2) {
                        drawDialog(70);
                        break;
                     }
                     if (mode == 3) {
                        saveProgress();
                        setState(7, -loadPosition);
                        if (canContinue) {
                           nextState = 2;
                           menuState = 1;
                           return;
                        }
                        nextState = 7;
                        return;
                     }
                     if (mode == 4) {
                        pausePage = 0;
                        drawScene();
                        drawPauseMenu();
                     }
                     break;
                  case 3:
                     handleDialog();
                     drawPauseMenu();
                     if (mode == 2) {
                        drawDialog(68);
                        break;
                     }
                     if (mode == 3) {
                        quitGame();
                        return;
                     }
                     if (mode == 4) {
                        pausePage = 0;
                        drawScene();
                        drawPauseMenu();
                     }
                     break;
                  case 4:
                     handleDialog();
                     drawPauseMenu();
                     if (mode == 2) {
                        drawDialog(69);
                        break;
                     }
                     if (mode == 3) {
                        stopSelectedMusic();
                        if (canContinue) {
                           loadSound(levelTable[selectedIndex * 6 + 0]);
                        } else {
                           loadSound(trackIndex);
                        }
                        resetKeys();
                        resetGame();
                        stopPlayer();
                        seekPlayer(0L);
                        audioRequest = 1;
                        fadeTimer = 0;
                        setVolume(60);
                        setScreen(4);
                        return;
                     }
                     if (mode == 4) {
                        pausePage = 0;
                        drawScene();
                        drawPauseMenu();
                     }
                     break;
                  case 5:
                     handleMenuInput();
                     drawModeMenu();
                     break;
                  case 6:
                     handleDialog();
                     drawPauseMenu();
                     if (mode == 2) {
                        drawDialog(34);
                        break;
                     }
                     if (mode == 3) {
                        saveProgress();
                        setState(7, -loadPosition);
                        return;
                     }
                     if (mode == 4) {
                        pausePage = 0;
                        drawScene();
                        drawPauseMenu();
                     }
                     break;
                  default:
                     handleMenuSelect();
                     drawPauseMenu();
                     break;
               }
               break;
            case 4:
            case 5:
               updateResults();
               processLanes();
               updateShake();
               drawScene();
               drawHint();
               fadeParticles();
               if (hintMode == 1 && resultPhase > 1 && resultPhase < 6) {
                  drawTutorial();
               }
               break;
            default:
               break;
         }
      }
      // The pause key is read after the state update and ignored while a menu is showing.
      if (wasPressed(65536) && phase != 3) {
         enterPauseMenu();
      }
   }

   private void enterPauseMenu() {
      pauseCursor = 0;
      helpBoxX = 0;
      // The state is saved before phase becomes 3.
      pausedPhase = phase;
      phase = 3;
      setScreen(2);
      resetKeys();
      pausePage = 0;
      savedVolume = currentVolume;
      stopCurrent();
   }

   private void computeGridRows() {
      this.cellSize = toFixedPoint(153) / 155;
   }

   private void computeLineWidth() {
      // Cells grow with depth: gridY 0 gives 85 and gridY 153 gives 220.
      this.lineWidth = 85 + gridY * 135 / 153;
   }

   private void layoutCell(int column, int row) {
      // gridY stays without the 167 offset until computeLineWidth has used it. The offset is
      // added last.
      this.gridY = fromFixedRound(row * (this.cellSize - (142 - row + 1)));

      computeLineWidth();

      // Shifting the column by 2 centers the five lanes on x = 120. With cellSize 220, lane 0
      // lands at 120 - 2*44 = 32.
      column -= 2;
      this.lightX = column * (this.lineWidth / 5) + 120;
      this.noteFrame = 13 - fromFixedRound(toFixedPoint((218 - this.lineWidth) * 13) / 133);
      this.noteFrame = this.noteFrame > 13 ? 13 : this.noteFrame;
      this.gridY += 167;
   }

   private void loadLevelData() {
      this.gridBits = new short[160];
      this.trailRows = new int[10];
      this.cooldowns = new byte[5];
      this.hitStates = new byte[5];
      this.laneKinds = new byte[5];
      this.centerHit = new byte[5];
      this.laneFlags = new byte[5];

      this.holdStates = new int[10];

      loadResources("/d2");

      // Chunk 3 is the rules table.
      byte[] rulesData = takeChunk(3);
      thresholds = new int[rulesData.length / 2];

      // thresholds are stored as little-endian 16-bit values
      for (int i = 0; i < rulesData.length / 2; i++) {
         // The cast to short makes each value signed, so bytes FF FF give -1. An odd trailing
         // byte is ignored.
         thresholds[i] = (short) ((0xFF & rulesData[2 * i]) |
               ((0xFF & rulesData[2 * i + 1]) << 8));
      }

      clearResources();
      // levelData holds six ints per level: index 0 is the track, 1 the score divisor, 2 the
      // time limit and 5 the tempo. A tempo of 120 gives 500 ms per beat. The tempo must lie
      // between 1 and 60000, or beatInterval is 0 and updateTick never ends.
      this.beatInterval = 60000 / levelTable[selectedIndex * 6 + 5];
      this.computeGridRows();
      this.hintMode = 0;
      // resetGame reads thresholds and writes gridBits and holdStates, so it must run after they
      // are set up above.
      resetGame();

      // lightsY is static and -1 marks it unset. So the row-141 line is computed on the first
      // load only and reused by later levels.
      if (lightsY == -1) {
         this.gridY = fromFixedRound(141 * (this.cellSize - 2));
         this.gridY += 167;
         lightsY = this.gridY;
      }

      rollSpawn();
   }

   private void resetGame() {
      helpBoxX = 0;
      newUnlock = false;
      this.holdActive = false;
      bonusActive = false;
      songStarted = false;
      audioEnabled = true;
      this.lastBeat = 0;
      this.missCooldownUntil = 0L;
      this.shakeOffset = -20;
      this.pressedLane = -10;
      this.animFrame = 0;
      notesHit = 0;
      this.perfectHits = 0;
      this.greatHits = 0;
      this.goodHits = 0;
      this.missCount = 0;
      this.edgeHits = 0;
      this.maxCombo = 0;
      this.combo = 0;
      this.multiplierTier = 1;
      this.powerMultiplier = 1;
      this.score = 0;
      this.powerMeter = 0;
      burstTimer = 0;
      burstLane = -1;
      this.effectCount = 0;
      this.bannerFrame = 0;
      this.alertTimer = 0;
      this.textId = 0;
      phase = 1;
      checkTutorial();

      if (this.tutorialIndex != -1 && this.tutorialPage == -1) {
         this.tutorialPage = 0;
         introPhase = 1;
      } else {
         introPhase = 2;
      }

      // Song time starts 1500 ms below zero as a lead-in.
      elapsedMs = -1500L;
      this.firstActiveBar = 0;
      this.firstActiveEvent = 0;
      this.nextAnimTime = 0L;

      // Tempo picks the animation speed in percent. Up to 100 gives 125, 101 to 129 or above 300
      // gives 100, and 130 to 300 gives 75.
      if (levelTable[selectedIndex * 6 + 5] <= 100)
         this.animSpeed = 125;
      else if (levelTable[selectedIndex * 6 + 5] <= 129 ||
            levelTable[selectedIndex * 6 + 5] > 300)
         this.animSpeed = 100;
      else
         this.animSpeed = 75;

      this.bannerId = -1;
      this.hasSpecialTiles = 0;
      noteCount = 0;

      // Types 3 and 4 fill the edge lanes, so hasSpecialTiles turns on lanes 0 and 4 in
      // processLanes. Types 5 and 6 are not counted as playable.
      for (int i = 0; i < this.barCount; i++) {
         if (this.lineTypes[i] == 3 ||
               this.lineTypes[i] == 4)
            this.hasSpecialTiles = 1;

         if (this.lineTypes[i] != 5 &&
               this.lineTypes[i] != 6)
            noteCount++;
      }

      this.resetLifeMeter();
      animIndex = -1;
      this.advanceAnimation();
      this.seekPlayer(0L);
      // This is a fixed-point step per life level across the sprites[8] frame width less 8.
      // thresholds[5] must differ from 4.
      this.levelStep = fromFixedRound(
            toFixedPoint(1) / (thresholds[5] - 4) *
                  (sprites[8]
                        .getFrameWidth(0) - 8));
      this.clearGrid();
      this.clearLaneStates();
      streak = 0;
      this.baseMultiplier = 1;
      newBeat = false;
      activeEvent = 6;
      this.clearLaneFlags();
   }

   private void clearGrid() {
      for (int i = 159; i >= 0; i--) {
         this.gridBits[i] = 0;
      }
   }

   private void resetLifeMeter() {
      lifeLevel = thresholds[1];
      this.lifeProgress = 0;
      this.progressTicks = 0;
      this.failTime = -1L;
   }

   private void advanceProgress(boolean hit) {
      // Every note adds thresholds[3], hit or miss, and a hit adds thresholds[2] as well. During
      // bonus a hit fills progress to thresholds[4] and raises lifeLevel, and the check below
      // raises it once more.
      this.lifeProgress += thresholds[3];

      if (!hit) {
         streak++;
         // Consecutive misses take (streak - 1) / 2 from lifeLevel. The first and second
         // leave it, the third and fourth take 1, the fifth and sixth take 2.
         lifeLevel -= (streak - 1) >> 1;
      } else {
         streak = 0;

         if (!bonusActive)
            this.lifeProgress += thresholds[2];
         else {
            this.lifeProgress = thresholds[4];
            lifeLevel++;
         }
      }

      if (this.lifeProgress >= thresholds[4]) {
         this.lifeProgress = 0;
         this.progressTicks = 0;
         lifeLevel++;

         if (lifeLevel >= thresholds[5])
            lifeLevel = thresholds[5];

         updateTier();
         return;
      }

      if (-this.lifeProgress >= thresholds[4]) {
         this.lifeProgress = 0;
         this.progressTicks = 0;
         lifeLevel--;
         updateTier();

         // A level below zero clamps to 0 and ends the song once. failTime stays set, so later
         // drops do not end it again. An exception from enterResults is dropped, so the banner is
         // still set.
         if (lifeLevel < 0) {
            lifeLevel = 0;
            if (this.failTime == -1L) {
               this.failTime = elapsedMs;
               try {
                  enterResults();
               } catch (Exception exception) {
               }
               this.bannerId = 45;
            }
         }
      }
   }

   public static int getTier3Threshold() {
      return thresholds[7];
   }

   public static int getTier2Threshold() {
      return thresholds[6];
   }

   private void updateTier() {
      if (lifeLevel >= thresholds[7]) {
         this.multiplierTier = 3;
      } else if (lifeLevel >= thresholds[6]) {
         this.multiplierTier = 2;
      } else {
         this.multiplierTier = 1;
      }
   }

   private void addPower(int amount) {
      if (bonusActive) {
         return;
      }

      // ignoreMisses blocks only losses.
      if (this.ignoreMisses && amount < 0) {
         return;
      }

      // A full meter stays at 6000, so negative amounts do not drain it. Otherwise the sum is
      // clamped to 0..6000.
      if (this.powerMeter != 6000) {
         this.powerMeter += amount;

         if (this.powerMeter < 0) {
            this.powerMeter = 0;
            return;
         }

         if (this.powerMeter > 6000) {
            this.powerMeter = 6000;
         }
      }
   }

   private void decayPower() {
      if (bonusActive) {
         this.powerTime -= frameDelta;

         // During bonus the meter shows the time left at 6000 per 10000 ms, so 5000 ms left
         // shows 3000.
         this.powerMeter = fromFixedRound(toFixedPoint(6000) / 10000 * this.powerTime);

         if (this.powerTime <= 0) {
            this.powerMultiplier = 1;
            bonusActive = false;
            this.powerMeter = 0;
         }
      }
   }

   private void releaseLevelData() {
      this.releaseTrack();

      this.holdStates = null;
      this.gridBits = null;
      this.laneFlags = null;
      this.laneKinds = null;
      this.centerHit = null;
      this.trailRows = null;
      this.cooldowns = null;
      this.hitStates = null;
      // thresholds is static, so the tier getters fail after this until the next load.
      thresholds = null;
   }

   private static void setAudioEnabled(boolean enabled) {
      // Volume changes only while sound plays, audio is ready and the wanted state differs.
      // audioEnabled changes only if all three channels were set.
      if (isSoundPlaying() && audioEnabled != enabled &&
            songStarted) {
         try {
            if (enabled) {
               setChannelVolume(0, 60);
               setChannelVolume(1, 60);
               setChannelVolume(2, 60);
            } else {
               setChannelVolume(0, 0);
               setChannelVolume(1, 0);
               setChannelVolume(2, 0);
            }

            audioEnabled = enabled;
         } catch (Exception exception) {
         }
      }
   }

   private void handleWrongPress(int lane) {
      this.cooldowns[lane] = 0;
      setAudioEnabled(false);

      // A new 500 ms miss window starts only after the previous one has passed.
      if (this.missCooldownUntil < System.currentTimeMillis())
         this.missCooldownUntil = System.currentTimeMillis() + 500L;

      startShake();
      // The lane is stored plus 1; resetGame stores -10 for none.
      this.pressedLane = lane + 1;
   }

   private void clearLaneStates() {
      // One pair per lane: an animation id, or -1 for none, then its frame counter.
      for (int i = 0; i < 10; i += 2) {
         this.holdStates[i] = -1;
         this.holdStates[i + 1] = 0;
      }
   }

   // Counts the run of hold cells of a lane near the hit line.
   private int countRun(int lane) {
      int runLength = 0;

      // The window runs from row 142 + ((t>>1)+t/3)/20 down to row 142 - (t+t/3)/20, where t is
      // thresholds[0]. For t = 120 that is rows 147 down to 134. The top row must stay below
      // 160, the length of gridBits.
      for (int row = 142 +
            ((thresholds[0] >> 1) + thresholds[0] / 3) / 20;
            row >= 142 -
                  (thresholds[0] + thresholds[0] / 3) / 20;
            row--) {
         // Shift binds looser than minus and tighter than the mask, so a lane reads bits 12-2*lane
         // and 13-2*lane: lane 0 reads bits 12-13 and lane 4 reads bits 4-5.
         this.cellState = this.gridBits[row] >> 12 - (lane << 1) & 3;

         // The run starts at the first state-1 cell from the top. It counts only if it ends on
         // a state 2 or 3 cell. A run still open at the bottom of the window returns 0.
         if (this.cellState == 1)
            runLength++;
         else if (runLength > 0)
            if (this.cellState == 2 || this.cellState == 3)
               return runLength;
            else
               return 0;
      }

      return 0;
   }

   private void advanceLaneTimers() {
      for (int i = 0; i < 10; i += 2)
         if (this.holdStates[i] != -1) {
            this.holdStates[i + 1]++;

            // The counter wraps at the tile count. Animation 0 plays once and clears; the
            // others loop.
            if (this.holdStates[i + 1] >= sprites[5]
                  .getTileCount(this.holdStates[i])) {
               if (this.holdStates[i] == 0)
                  this.holdStates[i] = -1;

               this.holdStates[i + 1] = 0;
            }
         } else {
            this.holdStates[i + 1] = 0;
         }
   }

   private void setLaneState(int lane) {
      // Row 142 is the hit line. A hold run ahead, or a state 2 cell there, selects animation 1.
      if (countRun(lane) > 0 || (this.gridBits[142] >> 12 - (lane << 1) & 3) == 2)
         this.holdStates[lane << 1] = 1;
      else
         this.holdStates[lane << 1] = 0;

      this.holdStates[(lane << 1) + 1] = 0;
   }

   private void scoreGreatHit(int lane) {
      if (phase == 2) {
         this.bannerId = 47;
         this.alertTimer = 15;
      }

      setAudioEnabled(true);
      this.cooldowns[lane] = 3;
      setLaneState(lane);

      // Points are base times both multipliers over the level divisor, or over 10, 5 or 1 by
      // difficulty. For example, 20 base points at x4 on difficulty 0 add 8.
      if (canContinue)
         this.score += (18 * this.baseMultiplier * this.powerMultiplier) /
               levelTable[selectedIndex * 6 + 1];
      else
         this.score += (18 * this.baseMultiplier * this.powerMultiplier) /
               ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

      addPower(18);
      this.greatHits++;
      recordHit(lane);
      this.hitStates[lane] = 5;
   }

   private void scoreGoodHit(int lane) {
      if (phase == 2) {
         this.bannerId = 47;
         this.alertTimer = 15;
      }

      setAudioEnabled(true);
      this.cooldowns[lane] = 2;
      setLaneState(lane);

      if (canContinue)
         this.score += (15 * this.baseMultiplier * this.powerMultiplier) /
               levelTable[selectedIndex * 6 + 1];
      else
         this.score += (15 * this.baseMultiplier * this.powerMultiplier) /
               ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

      addPower(15);
      this.goodHits++;
      recordHit(lane);
      this.hitStates[lane] = 5;
   }

   private void scorePerfectHit(int lane) {
      if (phase == 2) {
         this.bannerId = 46;
         this.alertTimer = 15;
      }

      setAudioEnabled(true);
      this.cooldowns[lane] = 1;
      setLaneState(lane);

      if (canContinue)
         this.score += (20 * this.baseMultiplier * this.powerMultiplier) /
               levelTable[selectedIndex * 6 + 1];
      else
         this.score += (20 * this.baseMultiplier * this.powerMultiplier) /
               ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

      addPower(20);
      this.perfectHits++;
      recordHit(lane);
      this.hitStates[lane] = 5;
   }

   private void recordHit(int lane) {
      // Lanes 0 and 4 also count as edge hits.
      notesHit++;

      if (lane == 0 || lane == 4)
         this.edgeHits++;

      updateCombo(true, lane);

      if (this.maxCombo < this.combo)
         this.maxCombo = this.combo;
   }

   private void processLaneInput(int lane) {
      if (wasPressed(laneKeyMasks[keyLayout][lane]) &&
            this.hitStates[lane] != 5)
         if (this.laneKinds[lane] == 1) {
            scorePerfectHit(lane);
         } else if (this.laneKinds[lane] == 3) {
            scoreGreatHit(lane);
         } else if (this.laneKinds[lane] == 2) {
            scoreGoodHit(lane);
         } else if (phase == 2) {
            handleWrongPress(lane);
            this.combo = 0;
            advanceProgress(false);
            this.phraseIntact = false;
         }

      // Bonus needs a full meter and normal play. It gives a x4 multiplier for 10000 ms, which
      // decayPower counts down.
      if (wasPressed(257) && this.powerMeter == 6000 &&
            phase == 2) {
         bonusActive = true;
         this.powerMultiplier = 4;
         this.powerTime = 10000;
         setSlide(40);
         burstTimer = 10;
         setParticleLevel();

         startParticles();
      }
   }

   private void updateAnimFrame() {
      long now = System.currentTimeMillis();

      if (this.nextAnimTime <= now) {
         animIndex += 2;

         if (animIndex >= animSteps.length) {
            animIndex = 0;
         }

         // Durations are scaled by animSpeed percent, so 5000 ms at 125 becomes 6250 ms.
         this.nextAnimTime = now + animSteps[animIndex + 1] * this.animSpeed / 100;
         advanceAnimation();
      }
   }

   private void tickLaneHold(int lane) {
      if (isHeld(laneKeyMasks[keyLayout][lane])) {
         if (this.cooldowns[lane] > 0) {
            // Holding over an empty hit-line cell on a plain lane ends the hold. Otherwise
            // each held frame scores 10 base points.
            if ((this.gridBits[142] >> 12 - (lane << 1) & 3) == 0 &&
                  this.laneKinds[lane] == 0) {
               this.cooldowns[lane] = 0;
            } else {
               if (canContinue)
                  this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                        levelTable[selectedIndex * 6 + 1];
               else
                  this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                        ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

               addPower(10);
            }
         } else
            this.cooldowns[lane] = 0;
      }
   }

   // Releasing a lane on the end cell of a hold awards a small bonus.
   private void releaseLane(int lane) {
      if (wasReleased(laneKeyMasks[keyLayout][lane])) {
         if ((this.gridBits[142] >> 12 - (lane << 1) & 3) == 3)
            if (canContinue)
               this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                     levelTable[selectedIndex * 6 + 1];
            else
               this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                     ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

         // Releasing always clears the cooldown, whether the bonus was given or not.
         this.cooldowns[lane] = 0;
      }
   }

   private void processLanes() {
      for (int i = 0; i < 5; i++)
         if (i != 0 && i != 4 || this.hasSpecialTiles != 0) {
            // The hold check runs before input. A hit sets its cooldown after the hold check,
            // so it earns no hold points until the next frame.
            tickLaneHold(i);
            processLaneInput(i);
            releaseLane(i);
         }
   }

   // Each lane type owns two bits of a grid row.
   private void setGridCell(int bar, int row, int value) {
      if (this.lineTypes[bar] == 0) {
         // Each mask clears only the two target bits before the new state is or-ed in. Type 0
         // uses bits 10-11, 1 uses 8-9, 2 uses 6-7, 3 uses 12-13, 4 uses 4-5 and 6 uses 0-1.
         // Type 5 writes nothing. So type 3 fills lane 0 and type 4 fills lane 4.
         this.gridBits[row] = (short) (this.gridBits[row] & 62463 | (value & 3) << 10);
      } else if (this.lineTypes[bar] == 1) {
         this.gridBits[row] = (short) (this.gridBits[row] & 64767 | (value & 3) << 8);
      } else if (this.lineTypes[bar] == 2) {
         this.gridBits[row] = (short) (this.gridBits[row] & 65343 | (value & 3) << 6);
      } else if (this.lineTypes[bar] == 3) {
         this.gridBits[row] = (short) (this.gridBits[row] & 53247 | (value & 3) << 12);
      } else if (this.lineTypes[bar] == 4) {
         this.gridBits[row] = (short) (this.gridBits[row] & 65487 | (value & 3) << 4);
      } else if (this.lineTypes[bar] == 6) {
         this.gridBits[row] = (short) (this.gridBits[row] & 65532 | value & 3);
      }
   }

   private void checkTimeout() {
      elapsedMs += frameDelta;
      int songLength;

      if (canContinue)
         songLength = levelTable[selectedIndex * 6 + 2];
      else
         songLength = trackDurations[this.trackIndex];

      // The limit comes from the level or from trackDurations. State 4 never times out.
      if (elapsedMs > songLength && phase != 4) {
         this.bannerId = 49;
         enterResults();
      }
   }

   // Snaps the song time to the last beat and flags when a new beat starts.
   private void updateTick() {
      this.currentBeat = 0;
      newBeat = false;

      // With 500 ms beats and elapsedMs 1234, the loop stops at 1500, giving beat 1000. During
      // the lead-in the loop does not run and the beat is -500.
      while (this.currentBeat <= elapsedMs) {
         this.currentBeat += this.beatInterval;
      }

      this.currentBeat -= this.beatInterval;

      if (this.lastBeat != this.currentBeat) {
         this.lastBeat = this.currentBeat;
         newBeat = true;
      }
   }

   /**
    * Advances the chart by one frame: the grid holds 160 rows of 20 ms each, with row 159 at
    * elapsedMs - 360 and row 0 at elapsedMs + 2820.
    */
   private void updateScene() {
      updateAnimFrame();
      updateTick();
      checkTimeout();
      // Negative elapsedMs is the count-in; at the first frame at or past zero the music starts
      // and the clock restarts at 0 so chart times line up with audio.
      if (!songStarted && elapsedMs >= 0L) {
         phase = 2;
         if (canContinue) {
            requestSound(0, levelTable[selectedIndex * 6 + 0]);
         } else {
            requestSound(0, this.trackIndex);
         }

         setVolume(currentVolume);
         songStarted = true;
         elapsedMs = 0L;
      }

      long time = elapsedMs - 360L;

      // firstActiveBar only moves forward, past bars whose end has passed, so later loops skip finished
      // bars.
      for (int bar = this.firstActiveBar; bar < this.barCount && time > this.barStarts[bar] + this.barLengths[bar]; bar++) {
         this.firstActiveBar++;
      }

      // eventList holds triples (start, type, duration) and must be sorted by start, because the
      // loop stops at the first future event.
      for (int event = this.firstActiveEvent; event < this.eventList.length / 3; event++) {
         if (time > this.eventList[event * 3] + this.eventList[event * 3 + 2]) {
            this.firstActiveEvent++;
         }

         // The window (time - frameDelta, time] fires each event in exactly one frame. Type 5
         // events are beat lines and are handled in the grid pass instead.
         if (this.eventList[event * 3 + 1] != 5 && this.eventList[event * 3] > time - frameDelta && this.eventList[event * 3] <= time) {
            if (this.eventList[event * 3 + 1] != 6 && this.eventList[event * 3 + 1] != 3) {
               if (phase != 4) {
                  activeEvent = this.eventList[event * 3 + 1];
               }
            } else if (this.eventList[event * 3 + 1] != 6) {
               if (phase != 4) {
               }
            } else {
               activeEvent = 6;
               animIndex = -1;
               advanceAnimation();
            }
         }

         if (time < this.eventList[event * 3]) {
            break;
         }
      }

      // 2840 = -360 + 160 * 20: only entries that start before the far edge of the grid are
      // scanned.
      long lookAhead = elapsedMs + 2840L;
      this.clearLaneFlags();

      // Rows are filled from the past edge upward, and time gains 20 ms per row, so row 142 sits
      // at elapsedMs - 20.
      for (int row = 159; row >= 0; row--) {
         this.gridBits[row] = 0;

         for (int event = this.firstActiveEvent; event < this.eventList.length / 3 && lookAhead > this.eventList[event * 3]; event++) {
            // Each (t - 10, t + 10] test matches a 20 ms row exactly once. Event 0 writes 3 into
            // bits 2-3 and later beat events write 1.
            if (this.eventList[event * 3] > time - 10L && this.eventList[event * 3] <= time + 10L && this.eventList[event * 3 + 1] == 5) {
               if (event != 0) {
                  this.gridBits[row] = (short) (this.gridBits[row] & 0xfff3 | 4);
               } else {
                  this.gridBits[row] = (short) (this.gridBits[row] & 0xfff3 | 0xc);
               }
            }
         }

         for (int bar = this.firstActiveBar; bar < this.barCount && lookAhead > this.barStarts[bar]; bar++) {
            // Bars longer than 75 ms are holds: cell value 2 marks the body and 3 marks the end.
            // Value 1 marks any note start.
            if (this.barLengths[bar] > 75) {
               if (this.barStarts[bar] < time && this.barStarts[bar] + this.barLengths[bar] > time) {
                  setGridCell(bar, row, 2);
               }

               if (this.barStarts[bar] + this.barLengths[bar] > time - 10L && this.barStarts[bar] + this.barLengths[bar] <= time + 10L) {
                  setGridCell(bar, row, 3);
               }
            }

            if (this.barStarts[bar] > time - 10L && this.barStarts[bar] <= time + 10L) {
               setGridCell(bar, row, 1);
            }

            // Row 142 is the hit line: judge the bars against the timing window.
            if (row == 142) {
               // With thresholds[0] = 120 a start inside (e-60, e+60) gives 1, one in [e-160,
               // e-60] gives 3, and one in (e+60, e+80] gives 2, where e is elapsedMs.
               int hitWindow = thresholds[0];
               if (this.barStarts[bar] > elapsedMs - (hitWindow >> 1) && this.barStarts[bar] < elapsedMs + (hitWindow >> 1)) {
                  this.markHitFlagged(bar, 1, this.laneKinds, true);
                  this.markHit(bar, 1, this.centerHit);
               } else if (this.barStarts[bar] <= elapsedMs - (hitWindow >> 1) && this.barStarts[bar] >= elapsedMs - hitWindow - hitWindow / 3) {
                  this.markHitFlagged(bar, 3, this.laneKinds, true);
                  this.markHit(bar, 1, this.centerHit);
               } else if (this.barStarts[bar] > elapsedMs + (hitWindow >> 1) && this.barStarts[bar] <= elapsedMs + (hitWindow << 1) / 3) {
                  this.markHitFlagged(bar, 2, this.laneKinds, true);
               }

               if (this.barStarts[bar] > elapsedMs - thresholds[0] && this.barStarts[bar] <= elapsedMs + thresholds[0]) {
                  this.markHit(bar, 1, this.centerHit);
               }

               // Note ends in half the window set laneFlags. The hold case accepts the earlier
               // bound inclusively.
               if (this.barLengths[bar] > 75) {
                  if (this.barStarts[bar] + this.barLengths[bar] >= elapsedMs - (thresholds[0] >> 1) && this.barStarts[bar] + this.barLengths[bar] <= elapsedMs + (thresholds[0] >> 1)) {
                     this.markHitFlagged(bar, 1, this.laneFlags, false);
                  }
               } else if (this.barStarts[bar] + this.barLengths[bar] > elapsedMs - (thresholds[0] >> 1) && this.barStarts[bar] + this.barLengths[bar] <= elapsedMs + (thresholds[0] >> 1)) {
                  this.markHitFlagged(bar, 1, this.laneFlags, false);
               }
            }
         }

         time += 20L;
      }

      adjustLoop();
      // animFrame cycles 0-3 and drives the shakes and flashes.
      this.animFrame = this.animFrame + 1 & 3;
      if (lifeLevel <= 3) {
         this.progressTicks++;
         // Reads as (lifeLevel + 1) * 2: with lifeLevel 1 the counter runs 0-4.
         if (this.progressTicks > lifeLevel + 1 << 1) {
            this.progressTicks = 0;
         }
      }
   }

   private void clearLaneFlags() {
      for (int lane = 0; lane < 5; lane++) {
         this.laneKinds[lane] = 0;
         this.centerHit[lane] = 0;
         this.laneFlags[lane] = 0;
      }
   }

   /**
    * Maps a line type to a lane: types 0-2 go to lanes 1-3, type 3 to lane 0 and type 4 to lane 4.
    * Types 5 and 6 write nothing.
    */
   private void markHit(int bar, int value, byte[] lanes) {
      if (this.lineTypes[bar] != 3 && this.lineTypes[bar] != 4 && this.lineTypes[bar] != 5 && this.lineTypes[bar] != 6) {
         lanes[this.lineTypes[bar] + 1] = (byte) value;
      } else if (this.lineTypes[bar] == 3) {
         lanes[0] = (byte) value;
      } else if (this.lineTypes[bar] == 4) {
         lanes[this.lineTypes[bar]] = (byte) value;
      }
   }

   /**
    * Same lane mapping as markHit. When flagHit is set and value is non-zero, the lane is marked
    * pending (4) unless it holds 5.
    */
   private void markHitFlagged(int bar, int value, byte[] lanes, boolean flagHit) {
      if (this.lineTypes[bar] != 3 && this.lineTypes[bar] != 4 && this.lineTypes[bar] != 5 && this.lineTypes[bar] != 6) {
         lanes[this.lineTypes[bar] + 1] = (byte) value;
         if (flagHit && value != 0 && this.hitStates[this.lineTypes[bar] + 1] != 5) {
            this.hitStates[this.lineTypes[bar] + 1] = 4;
         }
      } else {
         if (this.lineTypes[bar] != 4 && this.lineTypes[bar] != 5 && this.lineTypes[bar] != 6) {
            lanes[0] = (byte) value;
            if (flagHit && value != 0 && this.hitStates[0] != 5) {
               this.hitStates[0] = 4;
            }
            return;
         } else if (this.lineTypes[bar] == 5 || this.lineTypes[bar] == 6) {
            // Type 6 pays 2000 power once: the start flags phraseIntact, and a later end check with
            // the flag still set pays it out.
            if (this.lineTypes[bar] == 6) {
               if (flagHit) {
                  this.phraseIntact = true;
               } else if (this.phraseIntact) {
                  this.phraseIntact = false;
                  addPower(2000);
               }
            }

            return;
         }

         lanes[this.lineTypes[bar]] = (byte) value;
         if (flagHit && value != 0 && this.hitStates[this.lineTypes[bar]] != 5) {
            this.hitStates[this.lineTypes[bar]] = 4;
         }
      }
   }

   /**
    * Runs for lanes with no note in the judgment window this frame. A lane still pending at 4 has
    * let its note pass and counts as a miss unless failTime is set.
    */
   private void checkMissedNotes() {
      for (int lane = 0; lane < 5; lane++) {
         if (this.laneKinds[lane] == 0) {
            if (this.holdStates[lane << 1] == 1 && (this.gridBits[142] >> 12 - (lane << 1) & 3) == 0) {
               this.holdStates[lane << 1] = -1;
            }

            if (this.hitStates[lane] == 4 && this.failTime == -1L) {
               if (phase == 2) {
                  this.bannerId = 48;
                  this.alertTimer = 30;
               }

               this.updateCombo(false, -1);
               setAudioEnabled(false);
               this.missCount++;
               this.phraseIntact = false;
               this.cooldowns[lane] = 0;
            }

            this.hitStates[lane] = 0;
         }
      }
   }

   private void updateCombo(boolean hit, int bonusCursor) {
      // With ignoreMisses a miss neither shows a result nor resets the combo.
      if (this.ignoreMisses && !hit) {
         return;
      }

      advanceProgress(hit);
      if (hit) {
         if (this.holdActive) {
            this.effectCount++;
         }

         this.combo++;
         // Every eighth hit in a row pays a bonus.
         if (this.combo - this.combo / 8 * 8 == 0) {
            this.score += this.multiplierTier * 20 << 1;
            addPower(20 * (this.combo / 8 + 1));
            burstTimer = 10;
            burstLane = bonusCursor;
         }
      } else {
         this.combo = 0;
      }
   }

   /**
    * Draws the hold-note trails of the lanes.
    */
   private void drawHoldTrails(boolean drawOpenEnds) {
      this.checkMissedNotes();

      for (int slot = 0; slot < 10; slot += 2) {
         if ((this.trailRows[slot] != -1 || drawOpenEnds) && this.trailRows[slot + 1] != -1) {
            int frame = slot >> 1;
            int palette = slot >> 1;
            this.gridY = fromFixedRound(this.trailRows[slot + 1] * (this.cellSize - (142 - this.trailRows[slot + 1] + 1)));
            this.gridY += 167;
            int top = this.gridY;
            int bottom;
            if (drawOpenEnds && this.trailRows[slot] == -1) {
               bottom = 320;
            } else {
               this.gridY = fromFixedRound(this.trailRows[slot] * (this.cellSize - (142 - this.trailRows[slot] + 1)));
               this.gridY += 167;
               bottom = this.gridY;
            }

            // Once the head reaches the hit line, a held lane (cooldown > 0) runs the trail to the
            // screen bottom and asks for audio on, unless a drop already asked for off.
            if (this.trailRows[slot] >= 142 || this.trailRows[slot] == -1) {
               if (this.cooldowns[slot >> 1] > 0) {
                  frame = 5 + slot + (this.animFrame > 1 ? 0 : 1);
                  bottom = 320;
                  audioRequest = audioRequest != 2 ? 1 : 2;
               } else if ((this.gridBits[142] >> 12 - (slot >> 1 << 1) & 3) != 0 && this.laneFlags[slot >> 1] == 0) {
                  // An unheld hold at the hit line is skipped while still judgeable. Otherwise it
                  // is drawn in the last palette and audio is switched off.
                  if (this.hitStates[slot >> 1] == 5 || this.laneKinds[slot >> 1] != 0) {
                     continue;
                  }

                  palette = sprites[6].paletteCount - 1;
                  audioRequest = 2;
                  this.phraseIntact = false;
                  this.holdStates[slot] = -1;
               } else {
                  bottom = lightsY;
               }
            }

            if (bottom - top > 0) {
               // The first pass is widened upward by 3% of the tail row, at least 2 pixels (row
               // 100 gives 3), so the last-palette copy shows as a rim around the second pass.
               int trail = this.trailRows[slot + 1] * 3 / 100;
               int padding = trail >= 2 ? trail : 2;
               graphics.setClip(0, top - padding, 240, bottom - top);
               sprites[6].setPalette(sprites[6].paletteCount - 1);
               sprites[6].drawFrame(frame, 120, 167, 0);
               graphics.setClip(0, top, 240, bottom - top);
               sprites[6].setPalette(palette);
               sprites[6].drawFrame(frame, 120, 167, 0);
            }

            this.trailRows[slot] = -1;
            this.trailRows[slot + 1] = -1;
         }
      }
   }

   /**
    * Draws beat lines, hold trails, lane keys, notes and hold tiles in that order, so later layers
    * cover earlier ones.
    */
   private void drawTrack() {
      // 0 leaves audio alone, 1 enables it, and 2 disables it. Once 2 is set it is kept for the
      // frame.
      audioRequest = 0;
      int previousRow = -1;

      for (int row = 159; row >= 0; row--) {
         if ((this.gridBits[row] >> 2 & 3) == 1 || (this.gridBits[row] >> 2 & 3) == 3) {
            graphics.setColor(16777215);
            this.gridY = fromFixedRound(row * (this.cellSize - (142 - row + 1)));
            computeLineWidth();
            this.gridY += 167;
            graphics.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
            graphics.drawLine(120 - (this.lineWidth >> 1), this.gridY, 120 + (this.lineWidth >> 1), this.gridY);
            // Grey half-beat lines go midway between consecutive beat rows, and are extrapolated
            // one half step beyond the first and last beat rows.
            if (previousRow != -1) {
               graphics.setColor(9408399);
               if (previousRow + (previousRow - row) >= 160 && (this.gridBits[previousRow] >> 2 & 3) == 1) {
                  this.gridY = fromFixedRound((previousRow + (previousRow - row >> 1)) * (this.cellSize - (142 - (previousRow + (previousRow - row >> 1)) + 1)));
                  computeLineWidth();
                  this.gridY += 167;
                  graphics.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
               }

               this.gridY = fromFixedRound((previousRow - (previousRow - row >> 1)) * (this.cellSize - (142 - (previousRow - (previousRow - row >> 1)) + 1)));
               computeLineWidth();
               this.gridY += 167;
               graphics.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
               if (row - (previousRow - row) < 0) {
                  this.gridY = fromFixedRound((row - (previousRow - row >> 1)) * (this.cellSize - (142 - (row - (previousRow - row >> 1)) + 1)));
                  computeLineWidth();
                  this.gridY += 167;
                  if (this.gridY >= 167) {
                     graphics.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
                  }
               }
            }

            previousRow = row;
         }
      }

      for (int slot = 0; slot < 10; slot++) {
         this.trailRows[slot] = -1;
      }

      // A hold body on row 0 has its tail above the grid, so the tail is taken as row 0.
      for (int lane = 0; lane < 5; lane++) {
         if ((this.gridBits[0] >> 12 - (lane << 1) & 3) == 2) {
            this.trailRows[(lane << 1) + 1] = 0;
         }
      }

      for (int row = 0; row < 160; row++) {
         for (int lane = 0; lane < 5; lane++) {
            this.cellState = this.gridBits[row] >> 12 - (lane << 1) & 3;
            if (this.cellState == 1) {
               // A start is recorded as a trail head only when the row above is occupied. Lone
               // taps leave the pair unset.
               if (row <= 0 || (this.gridBits[row - 1] >> 12 - (lane << 1) & 3) != 0) {
                  this.trailRows[lane << 1] = row;
                  if (this.trailRows[(lane << 1) + 1] == -1) {
                     this.trailRows[(lane << 1) + 1] = 0;
                  }
               }

               this.drawHoldTrails(false);
            }

            if (this.cellState == 3) {
               this.trailRows[(lane << 1) + 1] = row;
               this.drawHoldTrails(false);
            }
         }
      }

      this.drawHoldTrails(true);
      if (audioRequest == 1) {
         setAudioEnabled(true);
      } else if (audioRequest == 2) {
         setAudioEnabled(false);
      }

      graphics.setClip(0, 0, 240, 320);

      if (phase != 1) {
         for (int lane = -2; lane <= 2; lane++) {
            this.lightX = 120 + lane * sprites[5].getFrameWidth(14);
            // pressedLane is lane + 3, which keeps it non-zero for lane -2. It bounces the key up
            // 5 pixels, is negated, then drops it 5 pixels and is parked at -10.
            if (this.pressedLane == lane + 3) {
               this.lightX -= 5;
               this.pressedLane = -this.pressedLane;
            } else if (this.pressedLane == -(lane + 3)) {
               this.lightX += 5;
               this.pressedLane = -10;
            }

            if (this.hasSpecialTiles == 0 && (lane == -2 || lane == 2)) {
               sprites[5].setPalette(sprites[5].paletteCount - 2);
            } else {
               sprites[5].setPalette(lane + 2);
            }

            sprites[5].drawFrame(23, this.lightX, lightsY, 0);
            if (phase != 4 && phase != 3 && isHeld(laneKeyMasks[keyLayout][lane + 2])) {
               sprites[5].drawFrame(14, 120 + lane * sprites[5].getFrameWidth(14), lightsY, 0);
            }
         }
      } else {
         drawCountInFrets();
      }

      for (int row = 0; row < 160; row++) {
         for (int lane = 0; lane < 5; lane++) {
            // Notes at or below the hit line stay visible only while still pending.
            if ((this.gridBits[row] >> 12 - (lane << 1) & 3) == 1 && (row < 142 || row >= 142 && this.hitStates[lane] == 4)) {
               layoutCell(lane, row);
               sprites[5].setPalette(lane);
               if (bonusActive && this.animFrame > 1) {
                  this.noteFrame += 33;
               }

               sprites[5].drawFrame(this.noteFrame, this.lightX, this.gridY, 0);
            }
         }
      }

      for (int lane = -2; lane <= 2; lane++) {
         if (this.hasSpecialTiles == 0 && (lane == -2 || lane == 2)) {
            sprites[5].setPalette(sprites[5].paletteCount - 2);
         } else {
            sprites[5].setPalette(lane + 2);
         }

         if (this.holdStates[lane + 2 << 1] != -1 && phase == 2) {
            sprites[5].drawTile(this.holdStates[lane + 2 << 1], this.holdStates[(lane + 2 << 1) + 1], 120 + lane * sprites[5].getFrameWidth(14), lightsY, 0);
         }

         if (this.tutorialIndex != -1) {
            drawLaneKeyLabel(lane + 2);
         }
      }
   }

   private static void setScreen(int screen) {
      currentScreen = screen;
   }

   private static void drawScreenBanner() {
      if (sprites[3] == null && gameState != 0 || currentScreen == 20 || gameState == 5) {
         return;
      }

      if (currentScreen == 0 || currentScreen == 1 || currentScreen == 2) {
         sprites[3].drawFrame(1, 10, 318, 0);
      }

      if (currentScreen == 1) {
         sprites[3].drawFrame(0, 10, 320, 0);
      }

      if (currentScreen == 4) {
         sprites[3].drawFrame(0, 10, 320, 0);
      }

      if (currentScreen == 2 || currentScreen == 3) {
         sprites[3].drawFrame(2, 230, 318, 0);
      }
   }

   private void drawScorePanel() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, sprites[8].getFrameHeight(0));
      graphics.setColor(13986304);
      graphics.drawLine(0, sprites[8].getFrameHeight(0), 240, sprites[8].getFrameHeight(0));
      drawFontText(0, sprites[1], new StringBuffer().append("$").append(this.score).toString(), 238, 0, Graphics.TOP | Graphics.RIGHT);
      drawFontText(0, sprites[1], new StringBuffer().append("").append(notesHit).toString(),
            150 - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 0, Graphics.TOP | Graphics.HCENTER);
      sprites[8].drawFrame(0, 0, 0, 0);
      if (lifeLevel <= 3 && this.progressTicks > lifeLevel) {
         graphics.setColor(16711680);
         graphics.drawRoundRect(0, 0, sprites[8].getFrameWidth(0) - 2, sprites[8].getFrameHeight(0) - 2, 2, 2);
      }

      int level;
      if (lifeLevel > 3) {
         level = 4 + this.levelStep * (lifeLevel - 3);
      } else {
         // Evaluated as (levelStep * lifeLevel) / 4.
         level = 4 + this.levelStep * lifeLevel / 4;
      }

      int markerX = level * sprites[8].getFrameWidth(0) / 96;
      int jitter = this.animFrame > 1 ? 0 : 1;
      sprites[8].drawFrame(1, markerX - jitter, 0, 0);
      if (lifeLevel <= 3 && this.progressTicks > lifeLevel) {
         graphics.setColor(16711680);
         graphics.drawRect(0, 0, 239, 319);
      }
   }

   private void drawTimeMeter() {
      int markerY;
      if (elapsedMs < 0L) {
         markerY = 106 + (sprites[8].getFrameHeight(2) - 4);
      } else if (canContinue) {
         // The elapsed fraction of the song length moves the marker up from the meter bottom, and
         // the marker stops at y 106 once time runs past the length.
         markerY = 106 + (sprites[8].getFrameHeight(2) - 4) - fromFixedRound(toFixedPoint((int) elapsedMs) / levelTable[selectedIndex * 6 + 2] * (sprites[8].getFrameHeight(2) - 4));
      } else {
         markerY = 106 + (sprites[8].getFrameHeight(2) - 4) - fromFixedRound(toFixedPoint((int) elapsedMs) / trackDurations[this.trackIndex] * (sprites[8].getFrameHeight(2) - 4));
      }

      if (markerY < 106) {
         markerY = 106;
      }

      sprites[8].drawFrame(2, sprites[8].getFrameWidth(3), 106, 0);
      sprites[8].drawFrame(3, sprites[8].getFrameWidth(3) - 1, markerY + 2, 0);
   }

   /**
    * Draws the power meter and, when it is full, its prompt.
    */
   private void drawPowerMeter() {
      int x = 210;
      // powerMeter runs 0-6000. At full charge, or while bonusActive, the meter shakes by 0, 1, -1,
      // -2 pixels over animFrame.
      if (this.powerMeter == 6000 || bonusActive) {
         x = 210 + (this.animFrame > 1 ? -this.animFrame + 1 : this.animFrame);
      }

      this.extraSprites[0].drawFrame(0, x, 160, 0);
      // The fill grows up from the frame's bottom edge at 160 + height/2; 3000 fills half the
      // frame.
      int fillHeight = this.powerMeter * this.extraSprites[1].getFrameHeight(0) / 6000;
      graphics.setClip(0, 160 + (this.extraSprites[1].getFrameHeight(0) >> 1) - fillHeight, 240, fillHeight);
      if (this.powerMeter == 6000) {
         x -= (this.animFrame > 1 ? -this.animFrame + 1 : this.animFrame) << 1;
      }

      this.extraSprites[1].drawFrame(0, x, 160, 0);
      graphics.setClip(0, 0, 240, 320);
      if (phase != 2) {
         return;
      }

      // When full, text 50 shows for 40 frames, then text 51. Leaving full resets the countdown.
      if (this.powerMeter == 6000) {
         if (this.powerReadyTimer == -1) {
            this.powerReadyTimer = 40;
         }

         if (this.powerReadyTimer > 0) {
            this.powerReadyTimer--;
            drawFontWrapped(0, sprites[2], getText(50), 120, 80, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }

         drawFontWrapped(0, sprites[2], getText(51), 120, 80 - (sprites[2].getBaseHeight() << 1) + 30, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }

      this.powerReadyTimer = -1;
   }

   /**
    * Draws the combo meter.
    */
   private void drawComboMeter() {
      // Eight segments per level of eight hits, with remaining = 8 - combo % 8. With combo 11,
      // segments 5-7 take the next palette.
      int level = this.combo / 8;
      int remaining = 8 - (this.combo - level * 8);
      this.gridY = 153;
      int palette = level > 0 ? level - 1 : level;

      for (int part = 0; part < 3; part++) {
         this.gridY -= sprites[7].getFrameHeight(part) >> 1;
      }

      for (int segment = 0; segment < 8; segment++) {
         int segmentPalette;
         if (segment >= remaining && palette + 1 < sprites[7].paletteCount && this.combo > 8) {
            segmentPalette = palette + 1;
         } else {
            segmentPalette = palette;
         }

         if (segmentPalette >= sprites[7].paletteCount) {
            segmentPalette = sprites[7].paletteCount - 1;
         }

         if ((segment & 1) == 0) {
            if (segment == 6 || this.combo < 8 && segment < remaining) {
               sprites[7].setPalette(0);
               sprites[7].drawFrame(segment >> 1, 240, 320, 0);
            }

            if (this.combo >= 8 || segment >= remaining) {
               sprites[7].setPalette(segmentPalette);
               sprites[7].drawFrame(segment + 8 >> 1, 240, 320, 0);
            }
         } else {
            if (segment == 7 || this.combo < 8 && segment < remaining) {
               sprites[7].setPalette(0);
               sprites[7].drawFrame(segment >> 1, 0, 320, 1);
            }

            if (this.combo >= 8 || segment >= remaining) {
               sprites[7].setPalette(segmentPalette);
               sprites[7].drawFrame(segment + 8 >> 1, 0, 320, 1);
            }
         }
      }
   }

   private void drawComboFlash() {
      if (phase == 3) {
         return;
      }
      if (burstTimer > 0) {
         int frame = burstTimer % sprites[5].getTileCount(2);
         if (bonusActive) {
            for (int i = 0; i < 5; i++) {
               if ((10 - burstTimer < 5 || i == 2) && ((10 - burstTimer == i) || 10 - burstTimer >= 5) && burstTimer > 8) {
                  layoutCell(i, 141);
                  sprites[5].setPalette(i);
                  sprites[5].drawTile(2, frame, lightX, gridY, 0);
               }
            }
         } else {
            if ((holdStates[burstLane << 1] != -1) && (burstTimer > 8)) {
               layoutCell(burstLane, 141);
               sprites[5].setPalette(burstLane);
               sprites[5].drawTile(2, frame, lightX, gridY, 0);
            }
            int messageIndex;
            if ((messageIndex = 35 + (combo / 8 - 1)) > 38) {
               messageIndex = 38;
            }
            if (messageIndex < 35) {
               messageIndex = 35;
            }
            if (powerMeter == 6000) {
               drawFontText(0, sprites[1], getText(messageIndex), 120, sprites[8].getFrameHeight(0) + (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), Graphics.HCENTER | Graphics.VCENTER);
            } else {
               drawFontText(0, sprites[1], getText(messageIndex), 120, 80, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
         burstTimer--;
         return;
      }
      burstLane = -1;
   }

   private static void handleMenuInput() {
      if (wasPressed(32768)) {
         pausePage = 0;
      } else if (wasPressed(65536) || wasReleased(16416)) {
         if (cursor == 1) {
            keyLayout = (keyLayout + 1) & 1;
         } else if (cursor == 0) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
               countdown = 1500;
            }
         }
      }
      if (wasPressed(2304)) {
         cursor++;
         if (cursor == 2) {
            cursor++;
         }
         if (cursor >= 3) {
            cursor = 0;
            return;
         }
      } else if (wasPressed(1028)) {
         cursor--;
         if (cursor == 2) {
            cursor--;
         }
         if (cursor < 0) {
            cursor = 1;
         }
      }
   }

   private void drawModeMenu() {
      clearMenuBackground();
      int menuY      = 0;
      int palette    = (cursor == 0) ? 1 : 0;
      String text;
      if (soundEnabled) {
         text = new StringBuffer().append(getText(26)).append(" ").append(getText(22)).toString();
      } else {
         text = new StringBuffer().append(getText(26)).append(" ").append(getText(23)).toString();
      }
      drawFontText(palette, sprites[1], text, 60 + sprites[3].getFrameWidth(3), 106, Graphics.TOP | Graphics.LEFT);
      menuY += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2;
      palette = (cursor == 1) ? 1 : 0;
      text    = new StringBuffer().append(getText(25)).append(" ").append(keyLayout + 1).toString();
      drawFontText(palette, sprites[1], text, 60 + sprites[3].getFrameWidth(3), 106 + menuY, Graphics.TOP | Graphics.LEFT);
      sprites[3].drawFrame(3 + iconOffset, 60, 106 + (cursor * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2)) + (sprites[3].getFrameHeight(3) >> 1), 0);
   }

   private void handleMenuSelect() {
      if ((wasPressed(32768)) || ((wasPressed(65536) || wasReleased(16416)) && pauseCursor == 0)) {
         applyNextState();
      } else if (wasPressed(65536) || wasReleased(16416)) {
         if (pauseCursor == 6) {
            pausePage = 3;
            setMode(2);
         } else if (pauseCursor == 3) {
            setMode(2);
            pausePage = 4;
         } else if (pauseCursor == 4) {
            pausePage = 2;
            setMode(2);
         } else if (pauseCursor == 2) {
            pausePage = 5;
            cursor   = 0;
         } else if (pauseCursor == 5) {
            pausePage = 6;
            setMode(2);
         } else if (pauseCursor == 1) {
            setScreen(3);
            clearMenuBackground();
            cursor       = 0;
            helpPage = 0;
            System.gc();
            savedScreen   = currentScreen;
            pausePage     = 1;
         }
      }
      if (wasPressed(1028)) {
         pauseCursor = ((pauseCursor == 0) ? 6 : (pauseCursor - 1));
      } else if (wasPressed(2304)) {
         pauseCursor = ((pauseCursor == 6) ? 0 : (pauseCursor + 1));
      }
   }

   private void clearMenuBackground() {
      drawScene();
      graphics.setColor(5767168);
      graphics.fillRect(0, 106 - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 240, 9 * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + 14);
      graphics.setColor(16777215);
      graphics.drawRect(0, 106 - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 239, 9 * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + 14);
   }

   private void drawPauseMenu() {
      if (pausePage != 1 && pausePage != 5) {
         clearMenuBackground();
         int menuY      = 0;
         int palette    = (pauseCursor == 0) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(28), 60 + sprites[3].getFrameWidth(3), 106, Graphics.TOP | Graphics.LEFT);
         menuY += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (pauseCursor == 1) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(32), 60 + sprites[3].getFrameWidth(3), 106 + menuY, Graphics.TOP | Graphics.LEFT);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (pauseCursor == 2) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(24), 60 + sprites[3].getFrameWidth(3), 106 + menuY, Graphics.TOP | Graphics.LEFT);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (pauseCursor == 3) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(29), 60 + sprites[3].getFrameWidth(3), 106 + menuY, Graphics.TOP | Graphics.LEFT);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (pauseCursor == 4) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(30), 60 + sprites[3].getFrameWidth(3), 106 + menuY, Graphics.TOP | Graphics.LEFT);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (pauseCursor == 5) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(33), 60 + sprites[3].getFrameWidth(3), 106 + menuY, Graphics.TOP | Graphics.LEFT);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (pauseCursor == 6) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(31), 60 + sprites[3].getFrameWidth(3), 106 + menuY, Graphics.TOP | Graphics.LEFT);
         sprites[3].drawFrame(3 + iconOffset, 60, 106 + (pauseCursor * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4)) + (sprites[3].getFrameHeight(3) >> 1), 0);
      }
   }

   private void setSlide(int slideIndex) {
      bannerFrame = 60;
      textId     = slideIndex;
   }

   private void drawSlide() {
      if (phase == 3) {
         return;
      }
      if (bannerFrame > 0) {
         layoutCell(2, 142);
         drawFontText(0, sprites[1], getText(textId), lightX, gridY - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) - (30 - bannerFrame), Graphics.HCENTER | Graphics.VCENTER);
         bannerFrame -= 2;
      }
   }

   private void drawHint() {
      if (bannerId == -1) {
         return;
      }
      int y;
      if ((resultPhase == 5) && (phase == 4)) {
         y = 214;
      } else {
         y = 106;
      }
      drawFontText(0, sprites[2], getText(bannerId), 120, y, Graphics.HCENTER | Graphics.VCENTER);
   }

   private static void drawCountInText() {
      if (-elapsedMs > 300L) {
         sprites[2].drawText(getText(43), 120, 64, Graphics.HCENTER | Graphics.VCENTER);
         sprites[2].drawText(getText(42), 120, 64 + (sprites[2].getBaseHeight() + sprites[2].lineSpacing << 1), Graphics.HCENTER | Graphics.VCENTER);
         sprites[2].drawText(getText(41), 120, 64 + (sprites[2].getBaseHeight() + sprites[2].lineSpacing << 1) + (sprites[2].getBaseHeight() + sprites[2].lineSpacing << 1), Graphics.HCENTER | Graphics.VCENTER);
         return;
      }
      sprites[2].drawText(getText(44), 120, 106, Graphics.HCENTER | Graphics.VCENTER);
   }

   private void drawCountdown() {
      if (alertTimer > 0 && (bannerId != -1)) {
         sprites[1].setPalette(0);
         sprites[1].drawText(getText(bannerId), 239, 160 + (extraSprites[0].getFrameHeight(0) >> 1) - 0, 9);
         alertTimer--;
      } else if ((failTime == -1L) && (phase != 4)) {
         bannerId = -1;
      }
      baseMultiplier = (combo / 8 + 1);
      baseMultiplier = Math.min(baseMultiplier, 5);
      if (baseMultiplier > 1) {
         drawFontText(0, sprites[1], new StringBuffer().append("X").append(baseMultiplier).toString(), 239, 160 + (extraSprites[0].getFrameHeight(0) >> 1) - 0 + (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 9);
      }
   }

   private void drawHelpPage() {
      if (helpPage + 98 < 100) {
         drawTextLine(1, getText(97), 120, 106, Graphics.HCENTER | Graphics.VCENTER);
      } else if (helpPage + 98 < 103) {
         drawTextLine(1, getText(99), 120, 106, Graphics.HCENTER | Graphics.VCENTER);
      } else if (helpPage + 98 < 105) {
         drawTextLine(1, getText(102), 120, 106, Graphics.HCENTER | Graphics.VCENTER);
      } else if (helpPage + 98 < 112) {
         drawTextLine(1, getText(104), 120, 106, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         drawTextLine(1, getText(111), 120, 106, Graphics.HCENTER | Graphics.VCENTER);
      }
      drawCenteredText(0, getText(helpPage + 98), 120, 160 + ((helpPage + 98 == 100) ? 15 : 0), 240, sprites[0].getBaseHeight() + sprites[0].lineSpacing << 1, 0);
      drawLevelIcons();
   }

   private static void drawLevelIcons() {
      sprites[3].drawFrame(3 + iconOffset, 240 - sprites[3].getFrameWidth(3), 106, 0);
      sprites[3].drawFrame(5 + iconOffset, sprites[3].getFrameWidth(5), 106, 0);
   }

   private void loadSprites() {
      if (sprites[0] != null) {
         return;
      }
      sprites[0] = new SpriteSheet();
      loadResourceFile("/d0", 3L);
      fontMapData = takeChunk(0);
      sprites[0].load(takeChunk(1), 0);
      clearResources();
      SpriteSheet.setFontMap(fontMapData);
      sprites[0].buildImages(0, 0, -1, -1);
      sprites[0].lineSpacing = 3;
      SpriteSheet.textWidth  = 120;
   }

   private static void drawTextLine(int index, String text, int x, int y, int align) {
      if (text.startsWith("\\n")) {
         return;
      }
      // a leading \u0001 selects the highlight palette
      if (text.startsWith("\u0001")) {
         sprites[0].setPalette(1);
         text = text.substring(1);
      } else {
         sprites[0].setPalette(index);
      }
      sprites[0].drawText(text, x, y, align);
   }

   private void drawTextBlock(int palette, String text, int x, int y, int width, int height, int startLine, int align) {
      sprites[0].setPalette(palette);
      short[] lines = sprites[0].wrapText(text, width);
      sprites[0].drawWrappedText(text, lines, x, y, startLine, ((currentMode == 11) ? ((320 - footer.getFrameHeight(1) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0) + 0) / (sprites[0].getBaseHeight() + sprites[0].lineSpacing)) : (((currentMode != 12) && (pausePage != 1)) ? 3 : 6)), align);
   }

   private static int measureText(String text, SpriteSheet sheet) {
      sheet.measureText(text);
      return SpriteSheet.textWidth;
   }

   private static void drawFontText(int index, SpriteSheet sheet, String text, int x, int y, int align) {
      if (sheet == null) {
         return;
      }
      sheet.setPalette(index);
      sheet.drawWrappedText(text, sheet.wrapText(text, 240), x, y, 0, 3 + (((currentMode != 12) && (pausePage != 1)) ? 0 : 3), align);
   }

   // draws each space-separated word on its own line
   private void drawFontWrapped(int index, SpriteSheet sheet, String text, int x, int y, int align) {
      int start = 0;
      if (sheet == null) {
         return;
      }
      for (int j = text.indexOf(32, 0); j != -1; j = text.indexOf(32, start)) {
         drawFontText(index, sheet, text.substring(start, j), x, y, align);
         start = j + 1;
         y    += (sheet.getBaseHeight() + sheet.lineSpacing) * 3 / 2;
      }
      drawFontText(index, sheet, text.substring(start), x, y, align);
   }

   private static void drawSmallText(int index, String text, int x, int y, int width, int height, int startLine, int align) {
      if (text.startsWith("\u0001")) {
         text = text.substring(1);
      }
      short[] line = sprites[2].wrapText(text, width);
      sprites[2].setPalette(index);
      sprites[2].drawWrappedText(text, line, x, y, startLine, 3 + (((currentMode != 12) && (pausePage != 1)) ? 0 : 3), align);
   }

   // vertically centres the visible lines of the wrapped text around y
   private void drawCenteredText(int index, String text, int x, int y, int width, int height, int startLine) {
      int lineCount  = sprites[0].wrapText(text, width)[0];
      int linesDrawn = 3 + (((currentMode != 12) && (pausePage != 1)) ? 0 : 3);
      if (lineCount - startLine < linesDrawn) {
         lineCount -= startLine;
      }
      if ((linesDrawn == -1) || (linesDrawn > lineCount)) {
         linesDrawn = lineCount;
      }
      drawTextBlock(index, text, x, y - ((sprites[0].getBaseHeight() + sprites[0].lineSpacing + 4) * linesDrawn >> 1), width, height, startLine, Graphics.TOP | Graphics.HCENTER);
   }

   private static String formatMessage(int messageId) {
      String playerName = null;
      String source = getText(messageId);
      int    index;
      for (index = source.indexOf("NAME"); index != -1; index = source.indexOf("NAME")) {
         if (playerName == null) {
            playerName = getText(84 + activeSlot);
         }
         source = new StringBuffer().append(source.substring(0, index)).append(playerName).append(source.substring(index + "NAME".length())).toString();
      }
      for (; (index = source.indexOf("VERSION")) != -1; source = new StringBuffer().append(source.substring(0, index)).append(GloftGILG.instance.getAppProperty("MIDlet-Version")).append(source.substring(index + "VERSION".length())).toString()) {
      }
      return source;
   }

   // formats a money value with thousands separators, e.g. $1,234
   private static String formatScore(int score) {
      String result = "";
      int    i      = 1;
      if (score == 0) {
         result = new StringBuffer().append("").append(score).toString();
      }
      while (score >= 1) {
         int digit = score % 10;
         if ((i % 3 == 0) && (score >= 10)) {
            result = new StringBuffer().append("").append(',').append(digit).append(result).toString();
         } else {
            result = new StringBuffer().append("").append(digit).append(result).toString();
         }
         score = (score - digit) / 10;
         i++;
      }
      return new StringBuffer().append("$").append(result).toString();
   }

   private static void resetSelection() {
      helpBox     = null;
      boxTextId = -1;
   }

   private static void resetPanelAnimation() {
      if (helpBox != null) {
         helpBoxX = -helpBox.getFrameWidth(0);
      }
      panelHeight = 2;
   }

   private void showMessage(int id) {
      openMessage(id, false);
   }

   private void openMessage(int level, boolean reverse) {
      boxTextId  = level;
      boxFirstLine     = 0;
      boxPageTime    = 0;
      boxWidth     = (reverse ? 236 : 116);
      helpBoxShift = 0;
      boxX         = (reverse ? 120 : (helpBox.getFrameWidth(0) + 60 - 0));
      if ((boxTextId != -1) && (menuTable[currentMode][2] != 2)) {
         textLineCount = sprites[0].wrapText(formatMessage(boxTextId), boxWidth)[0];
         return;
      }
      textLineCount = 0;
   }

   private void updateMessagePaging() {
      boxPageTime += frameDelta;
      if ((boxPageTime > 500) || (textLineCount <= 3)) {
         if (wasReleased(16416) || wasPressed(65536)) {
            if (3 >= textLineCount - boxFirstLine) {
               handleOption();
            } else {
               boxFirstLine += 3;
               boxPageTime = 0;
            }
         }
      }
   }

   private static void advancePanelAnimation() {
      if (panelHeight < 56) {
         panelHeight += 11;
         if (panelHeight > 56) {
            panelHeight = 56;
            return;
         }
      } else if (helpBoxX < 0) {
         if (helpBox != null) {
            helpBoxX += helpBox.getFrameWidth(0) / 5;
            if (helpBoxX <= 0) {
               return;
            }
         }
         helpBoxX = 0;
      }
   }

   private void drawResultPanel() {
      if ((boxTextId == -1) || ((menuTable[currentMode][2] == 2) && (menuState != 1))) {
         return;
      }
      graphics.setColor(0);
      graphics.fillRect(0, 264 + (3 - footer.getFrameHeight(1)) - 4, 240, panelHeight + 4);
      graphics.setColor(16777215);
      graphics.drawRect(0, 264 + (3 - footer.getFrameHeight(1)) - 4, 239, panelHeight + 4);
      if (panelHeight != 56 || helpBoxX != 0) {
         return;
      }
      if ((menuTable[currentMode][2] != 2) && (menuTable[currentMode][2] != 7)) {
         drawCenteredText(0, formatMessage(boxTextId), boxX, 292 + (3 - footer.getFrameHeight(1)), boxWidth, 52, boxFirstLine);
         drawMoreMarker();
         return;
      }
      if (menuState == 3) {
         return;
      }
      int y = 264 + (3 - footer.getFrameHeight(1)) + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 1) - 4;
      if (canContinue) {
         int textId;
         if (selectedIndex == 0) {
            textId = 298;
         } else {
            textId = levelTable[(selectedIndex) * 6 + 0] + 399;
         }
         drawTextLine(0, getText(textId), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y - 2, Graphics.TOP | Graphics.LEFT);
      } else {
         drawTextLine(0, getText(399 + cursor), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y - 2, Graphics.TOP | Graphics.LEFT);
      }
      y += sprites[0].getBaseHeight() + sprites[0].lineSpacing + 2 - 0;
      int text = 0;
      if (canContinue) {
         if (levelTable[(selectedIndex) * 6 + 1] == 10) {
            text = 0;
         } else if (levelTable[(selectedIndex) * 6 + 1] == 5) {
            text = 1;
         } else {
            text = 2;
         }
      } else {
         text = difficulty;
      }
      drawTextLine(0, getText(text + 417), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y - 2, Graphics.TOP | Graphics.LEFT);
      y += sprites[0].getBaseHeight() + sprites[0].lineSpacing + 2 - 0;
      drawTextLine(0, getText(420), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y, Graphics.TOP | Graphics.LEFT);
      if (canContinue) {
         drawTextLine(0, formatScore(records[selectedIndex + levelTable.length / 6]), 239, y, Graphics.TOP | Graphics.RIGHT);
         return;
      }
      drawTextLine(0, formatScore(records[(levelTable.length / 6 << 1) + difficulty * 8 + cursor]), 239, y, Graphics.TOP | Graphics.RIGHT);
   }

   private void drawPanelSprite() {
      if (boxTextId == -1) {
         return;
      }
      if ((menuTable[currentMode][2] != 2) && (menuTable[currentMode][2] != 7) && (menuTable[currentMode][2] != 13)) {
         helpBox.drawFrame(0, helpBoxX - helpBoxShift, 320 + (3 - footer.getFrameHeight(1)), 0);
      }
      advancePanelAnimation();
   }

   private void drawMoreMarker() {
      if ((boxPageTime > 500) && (iconOffset == 0)) {
         graphics.setColor(16711680);
         drawTextLine(0, "...", 236, 264 + (3 - footer.getFrameHeight(1)) + 56 - (sprites[0].getBaseHeight() + sprites[0].lineSpacing), Graphics.TOP | Graphics.RIGHT);
      }
   }

   private void resetCheats() {
      ignoreMisses  = false;
      allUnlocked  = false;
      cheatCode    = 0;
      cheatModulus = 1;
      for (int i = 1; i < 5; i++) {
         cheatModulus *= 10;
      }
   }

   private void finishSongCheat() {
      if ((gameState == 8) && (phase == 2)) {
         if (canContinue) {
            elapsedMs = levelTable[(selectedIndex) * 6 + 2];
         } else {
            elapsedMs = trackDurations[trackIndex];
         }
         notesHit = noteCount;
      }
   }

   private void failSongCheat() {
      if ((gameState == 8) && (phase == 2)) {
         lifeLevel = -1;
         advanceProgress(false);
      }
   }

   private void enableNoMissCheat() {
      ignoreMisses = true;
   }

   private void disableNoMissCheat() {
      ignoreMisses = false;
   }

   private void appendDigit(int digit) {
      cheatCode = cheatCode % cheatModulus;
      cheatCode = cheatCode * 10 + digit;
   }

   private void dispatchAction() {
      // An unmatched code is kept, not cleared.
      switch (cheatCode) {
         case 77777:
            finishSongCheat();
            cheatCode = 0;
            break;
         case 77997:
            failSongCheat();
            cheatCode = 0;
            return;
         case 79797:
            // mark every stage but the last as cleared
            allUnlocked = true;
            for (int i = 0; i < levelTable.length / 6 - 1; i++) {
               records[i] = 1;
            }
            cheatCode = 0;
            return;
         case 99779:
            enableNoMissCheat();
            cheatCode = 0;
            return;
         case 99999:
            disableNoMissCheat();
            cheatCode = 0;
            return;
         default:
            break;
      }
   }

   private void handleInput() {
      if (cheatModulus == 0) {
         return;
      } else {
         // Each key bit appends one digit, and digits 2, 4, 6 and 8 each accept either of two
         // bits. Bit 262144 submits the code.
         if (wasPressed(1)) {
            appendDigit(0);
         }
         if (wasPressed(2)) {
            appendDigit(1);
         }
         if (wasPressed(4) || wasPressed(1024)) {
            appendDigit(2);
         }
         if (wasPressed(8)) {
            appendDigit(3);
         }
         if (wasPressed(16) || wasPressed(4096)) {
            appendDigit(4);
         }
         if (wasPressed(32)) {
            appendDigit(5);
         }
         if (wasPressed(64) || wasPressed(8192)) {
            appendDigit(6);
         }
         if (wasPressed(128)) {
            appendDigit(7);
         }
         if (wasPressed(256) || wasPressed(2048)) {
            appendDigit(8);
         }
         if (wasPressed(512)) {
            appendDigit(9);
         }
         if (wasPressed(262144)) {
            dispatchAction();
         }
         return;
      }
   }

   private void handleCursorMove() {
      // 2304 is 256|2048 and 1028 is 1024|4, the same key pairs as digits 8 and 2.
      if (wasPressed(2304)) {
         cursor++;
         if (cursor >= 8) {
            cursor = 0;
            scrollTop = 0;
         }
         // The long expression is the visible row count: the list height between footer and
         // arrow frames, divided by the row height (font height plus two line spacings, minus
         // 2).
         if (cursor - scrollTop >= (264 + (3 - footer.getFrameHeight(1)) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2)) {
            scrollTop = cursor - (264 + (3 - footer.getFrameHeight(1)) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + 1;
         }
         transitionTimer = 0;
         showMessage(399 + cursor);
      } else if (wasPressed(1028)) {
         cursor--;
         if (cursor < 0) {
            cursor = 7;
         }
         transitionTimer = 0;
         showMessage(399 + cursor);
      }
      // Scrolls so the cursor sits on the last visible row. With 5 rows and cursor 6, scrollTop
      // becomes 2.
      if (cursor - scrollTop >= (264 + (3 - footer.getFrameHeight(1)) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) - 1) {
         scrollTop = cursor - (264 + (3 - footer.getFrameHeight(1)) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + 1;
      }
      if (cursor < scrollTop) {
         scrollTop = cursor;
      }
   }

   private void drawStageList() {
      int row = scrollTop;
      for (int i = 0; row < 8 && i < (264 + (3 - footer.getFrameHeight(1)) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2); i++, row++) {
         if (row == cursor) {
            drawFontText(1, sprites[1], getText(299 + row), sprites[3].getFrameWidth(5) << 1,
                  i * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + 0 + 6,
                  Graphics.TOP | Graphics.LEFT);
         } else {
            drawFontText(0, sprites[1], getText(299 + row), sprites[3].getFrameWidth(5) << 1,
                  i * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + 0 + 6,
                  Graphics.TOP | Graphics.LEFT);
         }
      }
      drawScrollArrows();
   }

   private void drawSelectionMarker() {
      int yPos = (cursor - scrollTop + 1) * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 >> 1) + footer.getFrameHeight(0) + 0 - 1;
      short frameWidth = sprites[3].getFrameWidth(5);
      if (cursor - scrollTop == (264 + (3 - footer.getFrameHeight(1)) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2)) {
         yPos = (cursor - scrollTop) * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 >> 1) + footer.getFrameHeight(0) + 0 - 1;
      }
      sprites[3].drawFrame(3 + iconOffset, frameWidth, yPos, 0);
   }

   private void drawScrollArrows() {
      // Arrows appear only when the 8 entries do not all fit.
      if (8 > (264 + (3 - footer.getFrameHeight(1)) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0)) / (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2)) {
         sprites[3].drawFrame(13 + iconOffset, 120, footer.getFrameHeight(0) + 0 - sprites[3].getFrameHeight(13) + 0, 0);
         sprites[3].drawFrame(15 + iconOffset, 120, 264 + (3 - footer.getFrameHeight(1)) + 0 - sprites[3].getFrameHeight(15) - 0 - 6, 0);
      }
   }

   private static void initProgress() {
      // Layout: [0, n) cleared per stage, [n, 2n) one int per stage, [2n, 2n+24) 24 extra ints.
      records = new int[(levelTable.length / 6 << 1) + 24];
      for (int i = 0; i < records.length; i++) {
         records[i] = 0;
      }
      currentBranch = 0;
   }

   /**
    * Stages pageRanges[3b] to pageRanges[3b+1] must all have a non-zero entry in records[0..n).
    */
   private static boolean isGroupComplete() {
      if (currentBranch >= pageRanges.length / 3 - 1) {
         return false;
      }
      int count = 0;
      for (int j = pageRanges[currentBranch * 3 + 0]; j <= pageRanges[currentBranch * 3 + 1]; j++) {
         if (records[j] > 0) {
            count++;
         }
      }
      if (count == pageRanges[currentBranch * 3 + 1] - pageRanges[currentBranch * 3 + 0] + 1) {
         return true;
      }
      return false;
   }

   private static void releaseStageSprites() {
      for (int i = 0; i < 23; i++) {
         nodeSprites[i] = null;
      }
      nodeSprites = null;
   }

   private void handleStageSwitch() {
      // 8256 is 8192|64 and 4112 is 4096|16. The cursor wraps within the 23 stage nodes.
      if (wasPressed(8256)) {
         cursor++;
         if (cursor >= 23) {
            cursor = 0;
         }
      }
      if (wasPressed(4112)) {
         cursor--;
         if (cursor < 0) {
            cursor = 22;
         }
      }
   }

   private void drawStageInfo() {
      String name;
      int infoTextId;
      // unlockedBits has one bit per node, so bits 0..22 are used here.
      if ((unlockedBits & 1 << cursor) != 0) {
         infoTextId = 374 + cursor;
         name = getText(351 + cursor);
         drawTextLine(0, name, 120, footer.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
      } else {
         infoTextId = 397;
         name = getText(398);
         drawTextLine(0, name, 120, footer.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
      }
      nodeSprites[cursor].drawFrame(
            0, 120, 160, 0);
      drawTextBlock(0, getText(infoTextId), 120, 320 - footer.getFrameHeight(0) - 0, 216, (sprites[0].getBaseHeight() + sprites[0].lineSpacing) * 10, 0, Graphics.TOP | Graphics.HCENTER);
      name = "" + (cursor + 1) + "/" + 23;
      drawTextLine(0, name, 120, 320 - (sprites[0].getBaseHeight() + sprites[0].lineSpacing) - footer.getFrameHeight(1), Graphics.TOP | Graphics.HCENTER);
   }

   private static void drawStaticIcons() {
      sprites[3].drawFrame(5 + iconOffset, 60, 160, 0);
      sprites[3].drawFrame(3 + iconOffset, 180, 160, 0);
   }

   private void drawHud() {
      drawTextLine(0, getText(346), 120, footer.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
      nodeSprites[levelTable[selectedIndex * 6 + 4]].drawFrame(
            0, 60, footer.getFrameHeight(0) + (buttonSprites[activeSlot].getFrameHeight(0) >> 1) + (nodeSprites[levelTable[selectedIndex * 6 + 4]].getFrameHeight(0) >> 1) - 0, 0);
      buttonSprites[activeSlot].drawFrame(0, 160 + (buttonSprites[activeSlot].getFrameWidth(0) >> 2) + 0, footer.getFrameHeight(0) + (buttonSprites[activeSlot].getFrameHeight(0) >> 2) + 0, 0);
   }

   private static void closeRecordStore() {
      if (recordStore == null) {
         return;
      }
      try {
         // A failed close is ignored, but the field is cleared anyway so the next open starts
         // fresh.
         recordStore.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
      recordStore = null;
   }

   private static void openRecordStore(String name) throws RecordStoreException {
      // Creates the store if it does not exist.
      recordStore = RecordStore.openRecordStore(name, true);
   }

   private static byte[] readRecord(String name) {
      byte[] data = null;
      try {
         openRecordStore(name);
         // Only record 1 is used. Returns null for an empty store or on any store error.
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException ex) {
         data = null;
      }
      closeRecordStore();
      return data;
   }

   private static void writeRecord(String name, byte[] data) {
      try {
         openRecordStore(name);
         // Overwrites record 1, or adds it to an empty store. Failures are dropped, so a save
         // can be lost silently.
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, data.length);
         } else {
            recordStore.addRecord(data, 0, data.length);
         }
      } catch (RecordStoreException ex) {
      }
      closeRecordStore();
   }

   // save layout: 12 header bytes, one byte per stage, one int per stage, 24 extra ints
   private void loadProgress() {
      byte[] data;
      // The record holds 12 + n + 4n + 96 bytes, with n = levelTable.length / 6. For example, 45
      // stages give 333. A record of any other length resets progress.
      if ((data = readRecord("GLEGENDS_3D")) != null
            && data.length == 12 + levelTable.length / 6 + levelTable.length / 6 * 4 + 96) {
         for (int i = 0; i < data.length; i++) {
            // Byte 2 is skipped because saveProgress never writes it.
            if (data[i] != 0 && i != 2) {
               hasExtras = true;
               break;
            }
         }
         introShown = data[0];
         selectedIndex = data[1];
         // Ints are stored little-endian, low byte first.
         bonusScore = data[3] & 0xFF;
         bonusScore |= (data[4] & 0xFF) << 8;
         bonusScore |= (data[5] & 0xFF) << 16;
         bonusScore |= (data[6] & 0xFF) << 24;
         unlockedBits = data[7] & 0xFF;
         unlockedBits |= (data[8] & 0xFF) << 8;
         unlockedBits |= (data[9] & 0xFF) << 16;
         unlockedBits |= (data[10] & 0xFF) << 24;
         keyLayout = data[11];
         for (int i = 0; i < pageRanges.length / 3; i++) {
            if (selectedIndex >= pageRanges[i * 3 + 0] && selectedIndex <= pageRanges[i * 3 + 1]) {
               maxBranch = i;
               break;
            }
         }
         for (int i = 0; i < levelTable.length / 6; i++) {
            records[i + levelTable.length / 6] = data[12 + levelTable.length / 6 + i * 4] & 0xFF;
            records[i + levelTable.length / 6] |= (data[12 + levelTable.length / 6 + i * 4 + 1] & 0xFF) << 8;
            records[i + levelTable.length / 6] |= (data[12 + levelTable.length / 6 + i * 4 + 2] & 0xFF) << 16;
            records[i + levelTable.length / 6] |= (data[12 + levelTable.length / 6 + i * 4 + 3] & 0xFF) << 24;
         }
         for (int i = 0; i < 24; i++) {
            records[i + (levelTable.length / 6 << 1)] = data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4] & 0xFF;
            records[i + (levelTable.length / 6 << 1)] |= (data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 1] & 0xFF) << 8;
            records[i + (levelTable.length / 6 << 1)] |= (data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 2] & 0xFF) << 16;
            records[i + (levelTable.length / 6 << 1)] |= (data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 3] & 0xFF) << 24;
         }
         for (int i = 0; i < levelTable.length / 6; i++) {
            // This reads a signed byte, so only values 1..127 count as cleared. currentBranch
            // ends on the page of the last cleared stage.
            records[i] = data[i + 12];
            if (records[i] > 0) {
               for (int j = 0; j < pageRanges.length / 3; j++) {
                  if (i >= pageRanges[j * 3 + 0] && i <= pageRanges[j * 3 + 1]) {
                     currentBranch = j;
                     break;
                  }
               }
            }
         }
         // Move to the next page once this one is fully cleared. isGroupComplete refuses on the
         // last page, so currentBranch stays a valid page index.
         if (isGroupComplete()) {
            currentBranch++;
         }
         // bestValue is not reset here, so the result depends on its value before loading.
         for (int i = 0; i <= pageRanges[currentBranch * 3 + 1]; i++) {
            if (bestValue < levelTable[i * 6 + 3]) {
               bestValue = levelTable[i * 6 + 3];
            }
         }
         bestValue--;
         updateCompletion();
         return;
      }
      resetProgress();
   }

   private void saveProgress() {
      // Nothing is read before state 1, so there is nothing to save yet.
      if (records == null) return;
      byte[] data;
      (data = new byte[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + 96])[0] = (byte) introShown;
      // Byte 1 saves the first uncleared stage of the current page. It stays 0 when the whole
      // page is cleared.
      for (int i = pageRanges[currentBranch * 3 + 0]; i <= pageRanges[currentBranch * 3 + 1]; i++) {
         if (records[i] == 0) {
            data[1] = (byte) i;
            break;
         }
      }
      data[3] = (byte) (bonusScore & 0xFF);
      data[4] = (byte) ((bonusScore & 0xFF00) >> 8);
      data[5] = (byte) ((bonusScore & 0xFF0000) >> 16);
      data[6] = (byte) ((bonusScore & 0xFF000000) >> 24);
      data[7] = (byte) (unlockedBits & 0xFF);
      data[8] = (byte) ((unlockedBits & 0xFF00) >> 8);
      data[9] = (byte) ((unlockedBits & 0xFF0000) >> 16);
      data[10] = (byte) ((unlockedBits & 0xFF000000) >> 24);
      data[11] = (byte) keyLayout;
      for (int i = 0; i < levelTable.length / 6; i++) {
         data[i + 12] = (byte) records[i];
      }
      for (int i = 0; i < levelTable.length / 6; i++) {
         data[12 + levelTable.length / 6 + i * 4] = (byte) (records[i + levelTable.length / 6] & 0xFF);
         data[12 + levelTable.length / 6 + i * 4 + 1] = (byte) ((records[i + levelTable.length / 6] & 0xFF00) >> 8);
         data[12 + levelTable.length / 6 + i * 4 + 2] = (byte) ((records[i + levelTable.length / 6] & 0xFF0000) >> 16);
         data[12 + levelTable.length / 6 + i * 4 + 3] = (byte) ((records[i + levelTable.length / 6] & 0xFF000000) >> 24);
      }
      for (int i = 0; i < 24; i++) {
         data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4] = (byte) (records[i + (levelTable.length / 6 << 1)] & 0xFF);
         data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 1] = (byte) ((records[i + (levelTable.length / 6 << 1)] & 0xFF00) >> 8);
         data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 2] = (byte) ((records[i + (levelTable.length / 6 << 1)] & 0xFF0000) >> 16);
         data[12 + levelTable.length / 6 + levelTable.length / 6 * 4 + i * 4 + 3] = (byte) ((records[i + (levelTable.length / 6 << 1)] & 0xFF000000) >> 24);
      }
      writeRecord("GLEGENDS_3D", data);
      hasExtras = true;
      updateCompletion();
   }

   private static void updateCompletion() {
      int count = levelTable.length / 6;
      for (int j = 0; j < levelTable.length / 6; j++) {
         if (records[j] == 0) {
            count--;
         }
      }
      // Integer division truncates, so 10 of 45 stages gives 22.
      comboPercent = count * 100 / (levelTable.length / 6);
   }

   private void resetProgress() {
      if (records != null) {
         for (int i = 0; i < records.length; i++) {
            records[i] = 0;
         }
      }
      currentBranch = 0;
      bestValue = 0;
      selectedIndex = 0;
      maxBranch = 0;
      optionIndex = 0;
      bonusScore = 0;
      activeSlot = -1;
      keyLayout = 0;
      introShown = 0;
      unlockedBits = 0;
      // unlockedBits was just zeroed, so every stage node takes palette 1. Stages whose node index
      // is -1 have no node.
      if (nodeSprites != null) {
         for (int i = 0; i < levelTable.length / 6; i++) {
            if (levelTable[i * 6 + 4] != -1) {
               if ((unlockedBits & 1 << levelTable[i * 6 + 4]) != 0) {
                  nodeSprites[levelTable[i * 6 + 4]].setPalette(0);
               } else {
                  nodeSprites[levelTable[i * 6 + 4]].setPalette(1);
               }
            }
         }
      }
      // This writes the zeroed record. saveProgress sets hasExtras, so it must be cleared
      // afterwards.
      saveProgress();
      hasExtras = false;
   }

   private void drawStageName() {
      drawSmallText(0, getText(pageRanges[maxBranch * 3 + 2]), 120, 106, 240, 20, 0, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * The value carries 8 fractional bits, so 3 becomes 768.
    */
   private static int toFixedPoint(int value) {
      return value << 8;
   }

   private static int fromFixedRound(int value) {
      // Adding half a unit rounds to nearest, so 640 (2.5) gives 3. The arithmetic shift makes
      // -384 (-1.5) give -1.
      return value + 128 >> 8;
   }

   private static int randomInRange(int min, int max) {
      // When min equals max, returns max without drawing. Otherwise the offset is the draw
      // modulo max - min.
      if (max != min) {
         int next = random.nextInt();
         if (next < 0) {
            next *= -1;
         }
         return min + next % (max - min);
      }
      return max;
   }

   private static void loadResources(String path) {
      loadResourceFile(path, -1L);
   }

   // pack file: chunk count, chunk offsets, then chunk data; mask selects chunks to keep
   private static void loadResourceFile(String path, long mask) {
      if (loadedResourcePath != null && loadedResourcePath.indexOf(path) != -1) {
         return;
      }
      clearResources();
      loadedResourcePath = path;
      try {
         // The pack starts with a 16-bit little-endian chunk count, followed by that many
         // 32-bit little-endian offsets.
         DataInputStream is = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
         // chunkCount holds the chunk count read from the pack header.
         chunkCount = is.read() & 0xFF;
         chunkCount += (is.read() & 0xFF) << 8;
         int[] offsets = new int[chunkCount];
         for (int i = 0; i < chunkCount; i++) {
            offsets[i] = is.read() & 0xFF;
            offsets[i] += (is.read() & 0xFF) << 8;
            offsets[i] += (is.read() & 0xFF) << 16;
            offsets[i] += (is.read() & 0xFF) << 24;
         }
         resourceChunks = new byte[chunkCount][];
         // Chunk i spans offsets[i] to offsets[i+1], so the last offset only marks the end and
         // the last slot stays null. A chunk of zero or negative size is neither read nor
         // skipped.
         for (int i = 0; i < chunkCount - 1; i++) {
            int size;
            if ((size = offsets[i + 1] - offsets[i]) <= 0) {
               continue;
            }
            // 1L << i uses i mod 64, so only 64 mask bits exist, and -1L keeps every chunk.
            if ((mask & 1L << i) != 0L) {
               resourceChunks[i] = new byte[size];
               is.readFully(resourceChunks[i]);
               continue;
            }
            is.skipBytes(size);
         }
         is.close();
      } catch (Exception ex) {
      }
      System.gc();
   }

   private static void clearResources() {
      loadedResourcePath = null;
      resourceChunks = null;
      chunkCount = 0;
      System.gc();
   }

   /**
    * Hands the chunk to the caller and clears the slot, so a second take of the same index
    * returns null.
    */
   private static byte[] takeChunk(int index) {
      byte[] chunk = resourceChunks[index];
      resourceChunks[index] = null;
      return chunk;
   }

   // reads a count followed by 7-bit variable-length integers
   private static int[] decodeIndices(int index, boolean delta) {
      int pos = 0;
      byte[] data = takeChunk(index);
      pos++;
      int low = data[0] & 0xFF;
      pos++;
      int count;
      int[] values = new int[count = low | (data[1] & 0xFF) << 8];
      for (int i = 0; i < count; i++) {
         int value;
         if (((value = data[pos++] & 0xFF) & 0x80) != 0) {
            value &= 0x7F;
            int next;
            do {
               next = data[pos++] & 0xFF;
               value = (value << 7) + (next & 0x7F);
            } while ((next & 0x80) != 0);
         }
         // With delta set, entries 3, 6, 9 and so on add the entry three places back. Stored 10
         // then 4 at those places gives 10 and 14.
         if (delta && i > 0 && i % 3 == 0) {
            values[i] = value + values[i - 3];
         } else {
            values[i] = value;
         }
      }
      return values;
   }

   private static void setChunk(int index, byte[] block, byte[] offsets) {
      textChunks[index] = block;
      if (offsets != null) {
         // The table is a 16-bit little-endian count followed by 16-bit little-endian end
         // offsets.
         int count = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
         chunkOffsets[index] = new short[count];
         int pos = 2;
         for (int i = 0; i < count; i++) {
            chunkOffsets[index][i] = (short) ((offsets[pos++] & 0xFF) + ((offsets[pos++] & 0xFF) << 8));
         }
      } else {
         // no offset table: strings are zero-terminated
         int count = 0;
         for (int i = 0; i < textChunks[index].length; i++) {
            if (textChunks[index][i] == 0) {
               count++;
            }
         }
         chunkOffsets[index] = new short[count];
         int pos = 0;
         for (int i = 0; i < textChunks[index].length; i++) {
            if (textChunks[index][i] == 0) {
               // Each offset points just past its zero byte. "AB\0C\0" gives 3 and 5.
               chunkOffsets[index][pos++] = (short) (i + 1);
            }
         }
      }
   }

   private static String getText(int id) {
      return getTextAt(0, id);
   }

   private static String getTextAt(int chunk, int id) {
      // A string runs from the previous offset to one byte before its own. With offsets 3 and 5,
      // id 0 is bytes 0..1 and id 1 is byte 3. The 0xFFFF mask lets offsets above 32767, stored
      // as negative shorts, still work.
      int pos = id == 0 ? 0 : chunkOffsets[chunk][id - 1] & 0xFFFF;
      int len = (chunkOffsets[chunk][id] & 0xFFFF) - pos - 1;
      try {
         return new String(textChunks[chunk], pos, len, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         return "";
      }
   }

   /**
    * Clears pending presses and releases so keys from before this point do not fire.
    */
   private static void resetKeys() {
      keysHeld = 0;
      keysPressed = 0;
      keysReleased = 0;
      pendingPresses = 0;
      pendingReleases = 0;
   }

   /**
    * Presses and releases are only collected here as bits; updateKeyState applies them once per
    * frame so every check in a frame sees the same key state.
    */
   public final void keyPressed(int keyCode) {
      pendingPresses |= keyCodeToBit(keyCode);
   }

   public final void keyReleased(int keyCode) {
      pendingReleases |= keyCodeToBit(keyCode);
   }

   /**
    * Each known key gets its own bit, and digit n maps to 1 << n. Unknown codes give 0, so they
    * never register.
    */
   private static int keyCodeToBit(int keyCode) {
      switch (keyCode) {
      case -1: // 65535
         return 1024;

      case -2: // 65534
         return 2048;

      case -3: // 65533
         return 4096;

      case -4: // 65532
         return 8192;

      case -5: // 65531
         return 16384;

      case -6: // 65530
         return 65536;

      case -7: // 65529
         return 32768;

      case -8: // 65528
         return 131072;

      case KEY_NUM0:
         return 1;

      case KEY_NUM1:
         return 2;

      case KEY_NUM2:
         return 4;

      case KEY_NUM3:
         return 8;

      case KEY_NUM4:
         return 16;

      case KEY_NUM5:
         return 32;

      case KEY_NUM6:
         return 64;

      case KEY_NUM7:
         return 128;

      case KEY_NUM8:
         return 256;

      case KEY_NUM9:
         return 512;

      case -100:
         return 1048576;

      case -110:
         return 2097152;

      case KEY_STAR:
         return 262144;

      case KEY_POUND:
         return 524288;

      default:
         return 0;
      }
   }

   /**
    * Order matters: releases are removed before presses are added, so a key pressed and released
    * between two frames is still held for one frame. Its release bit is kept and takes effect on
    * the next call.
    */
   private static void updateKeyState() {
      int previousHeld = keysHeld;
      keysHeld &= ~pendingReleases;
      keysHeld |= pendingPresses;
      pendingReleases &= pendingPresses;
      pendingPresses = 0;
      // Edge masks: keys that went down this frame, then keys that came up this frame.
      keysPressed = keysHeld & ~previousHeld;
      keysReleased = previousHeld & ~keysHeld;
   }

   private static boolean wasPressed(int keyBits) {
      return (keysPressed & keyBits) != 0;
   }

   private static boolean wasReleased(int keyBits) {
      return (keysReleased & keyBits) != 0;
   }

   private static boolean isHeld(int keyBits) {
      return (keysHeld & keyBits) != 0;
   }

   private void createTileImage(int themeIndex) {
      int rgb;
      if (themeIndex == 0)
         rgb = 0xd716e7;
      else
      if (themeIndex == 1)
         rgb = 0xfffd33;
      else
      if (themeIndex == 2)
         rgb = 0x5eaf2f;
      else
         rgb = 0x88c8e8;
      // 50x50 ARGB pixels. Alpha 58 out of 255 makes the tile mostly transparent.
      int tilePixels[] = new int[2500];
      alpha = 58;
      for (int pixelIndex = 0; pixelIndex < tilePixels.length; pixelIndex++)
         tilePixels[pixelIndex] = alpha << 24 | rgb;

      tileImage = Image.createRGBImage(tilePixels, 50, 50, true);
   }

   private void clearTileImage() {
      tileImage = null;
   }

   private void drawTiles() {
      if (lifeLevel < thresholds[6])
         return;
      // Covers a 240x320 area in 50-pixel steps: 5 columns by 7 rows, with the last row and
      // column clipped.
      for (int tileX = 0; tileX < 240; tileX += 50) {
         for (int tileY = 0; tileY < 320; tileY += 50)
            graphics.drawImage(tileImage, tileX, tileY, 0);
      }
   }

   /**
    * Tiers: 90+ is 5, 80 to 89 is 4, 50 to 79 is 3, 30 to 49 is 2, any other nonzero value is 1,
    * and 0 is 0.
    */
   private static int scoreTier(int score) {
      if (score >= 90)
         return 5;
      if (score >= 80)
         return 4;
      if (score >= 50)
         return 3;
      if (score >= 30)
         return 2;
      return score != 0 ? 1 : 0;
   }

   private void updateMenu() {
      updateMenuInput();
   }

   /**
    * Entries are counted on the page being viewed, but the threshold is the span of
    * currentBranch. All spans are 4 (5 entries), so the page counts as full once 4 of its 5
    * entries have a positive time.
    */
   private void updatePageFull() {
      int clearedCount = 0;
      for (int stageIndex = pageRanges[maxBranch * 3 + 0]; stageIndex <= pageRanges[maxBranch * 3 + 1]; stageIndex++)
         if (records[stageIndex] > 0)
            clearedCount++;

      if (clearedCount >= pageRanges[currentBranch * 3 + 1] - pageRanges[currentBranch * 3 + 0])
         pageFull = 1;
      else
         pageFull = 0;
   }

   private void drawPage() {
      int i = 0;
      int j = pageRanges[maxBranch * 3 + 0] + scrollTop;
      int k = footer.getFrameHeight(0);
      while (j <= pageRanges[maxBranch * 3 + 1] && i < 9) {
         // In state 5 only the selected row is drawn, and it blinks with bit 1 of frameCounter.
         // Skipped rows still advance k so the layout does not move.
         if (menuState == 5 && j != selectedIndex) {
            k += sprites[1].getBaseHeight() + ((sprites[1].lineSpacing) << 1) - 2 + sprites[3].getFrameHeight(11) - 5;
         } else {
            // The last entry of a page is shown only when the page is full.
            if (pageFull != 0 || j != pageRanges[maxBranch * 3 + 1]) {
               boolean flag = j == selectedIndex && (menuState != 5 || (frameCounter & 2) != 0);
               int l;
               if (menuState == 2 && j == tallyLevel) {
                  l = scoreTier(tallyPercent);
                  if (iconOffset != 0)
                     l--;
               } else {
                  l = scoreTier(records[j]);
               }
               if (j == 0) {
                  String s = getText(0x12a);
                  drawFontText(flag ? 1 : 0, sprites[1], s, 120, k - 5 - 3, Graphics.TOP | Graphics.HCENTER);
                  if (j == selectedIndex)
                     drawSelectionArrows(s, k);
               } else {
                  String s1 = getText(levelTable[j * 6 + 0] + 0x12b);
                  drawFontText(flag ? 1 : 0, sprites[1], s1, 120, k - 5 - 3, Graphics.TOP | Graphics.HCENTER);
                  if (j == selectedIndex)
                     drawSelectionArrows(s1, k);
               }
               // Five icons centred on x 120. Icon i1 is drawn when l >= i1 + 3, so tier l
               // fills l icons from the left. For example, tier 3 draws i1 = -2, -1 and 0.
               for (int i1 = -2; i1 <= 2; i1++)
                  if (l >= i1 + 2 + 1)
                     sprites[3].drawFrame(11, 120 + i1 * sprites[3].getFrameWidth(11), k + (sprites[1].getBaseHeight() + ((sprites[1].lineSpacing) << 1) - 2) - 4 - 5, 0);

               k += sprites[1].getBaseHeight() + ((sprites[1].lineSpacing) << 1) - 2 + sprites[3].getFrameHeight(11) - 5;
            }
         }
         i++;
         j++;
      }
      if (menuState == 2)
         updateStars();
   }

   private void drawPageArrows() {
      if (menuState == 5 || menuState == 3)
         return;
      if (menuTable[currentMode].length == 4)
         return;
      if (currentBranch == 0 && !allUnlocked)
         return;
      if (maxBranch != 0)
         sprites[3].drawFrame(9 + iconOffset, 0, 160, 0);
      // The right arrow shows while a later page is reachable. That is any page up to the last
      // one when all are unlocked, and otherwise only up to currentBranch.
      if (allUnlocked && maxBranch < pageRanges.length / 3 - 1 || !allUnlocked && maxBranch < currentBranch)
         sprites[3].drawFrame(7 + iconOffset, 240, 160, 0);
   }

   private void updateMenuInput() {
      setScreen(2);
      // Menu state 5 blocks all cursor and page movement.
      boolean holding = menuState == 5;

      // 8256 is the -4 key or '6': go to the next page. The step is undone when it goes past the
      // last reachable page. The method returns here, so the up and down keys are not read in
      // the same frame.
      if (wasPressed(8256) && !holding) {
         maxBranch++;
         if ((!allUnlocked && maxBranch > currentBranch) || (allUnlocked && maxBranch >= pageRanges.length / 3)) {
            maxBranch--;
         }
         else {
            selectedIndex = pageRanges[maxBranch * 3 + 0];
            cursor = transitionTimer = scrollTop = 0;
         }

         updatePageFull();
         return;
      }
      else if (wasPressed(4112) && !holding) {
         maxBranch--;

         if (maxBranch < 0)
            maxBranch = 0;
         else {
            selectedIndex = pageRanges[maxBranch * 3 + 0];
            cursor = transitionTimer = scrollTop = 0;
         }
         updatePageFull();
         return;
      }

      // 0x900 is the -2 key or '8': move down. The cursor wraps to 0 after the last entry, or at
      // the last entry when the page is not full, which keeps that entry unselectable.
      if (wasPressed(0x900) && !holding) {
         cursor++;
         if (cursor > pageRanges[maxBranch * 3 + 1] - pageRanges[maxBranch * 3 + 0] || (cursor == pageRanges[maxBranch * 3 + 1] - pageRanges[maxBranch * 3 + 0] && pageFull == 0)) {
            cursor = scrollTop = 0;
         }
         selectedIndex = pageRanges[maxBranch * 3 + 0] + cursor;
         transitionTimer = 0;
         // Keeps the cursor inside the 9 visible rows. For example, cursor 9 gives scrollTop 1.
         if (cursor - scrollTop >= 9)
            scrollTop = cursor - 9 + 1;
         showMessage(0x18f + selectedIndex);
      }
      // 0x404 is the -1 key or '2': move up, wrapping to the last selectable entry.
      if (wasPressed(0x404) && !holding) {
         cursor--;
         if (cursor < 0) {
            cursor = pageRanges[maxBranch * 3 + 1] - pageRanges[maxBranch * 3 + 0];
            if (pageFull == 0) cursor = pageRanges[maxBranch * 3 + 1] - pageRanges[maxBranch * 3 + 0] - 1;
            if (cursor - scrollTop >= 9) scrollTop = cursor - 9 + 1;
         }
         if (cursor - scrollTop < 0) scrollTop = cursor;
         selectedIndex = pageRanges[maxBranch * 3 + 0] + cursor;
         transitionTimer = 0;
         showMessage(0x18f + selectedIndex);
      }

      switch (menuState) {
         default:
            break;
         case 1:
            if (hintShown) {
               hintShown = false;
               menuState = 3;
               setMode(1);

               return;
            }
            break;

         case 5:
            setScreen(20);
            if (buttonState == 4) {
               loadPosition = -loadPosition;
               gameState = 5;
            }
            break;

         case 2:
            // Counts up by 2 each frame until it passes the stored best for entry tallyLevel.
            // Only then does the menu leave this state.
            tallyPercent += 2;
            if (tallyPercent > records[tallyLevel]) {
               if (isGroupComplete()) {
                  hintShown = false;
                  menuState = 3;
                  setMode(1);

                  break;
               }

               clearStars();
               menuState = 1;
               break;
            }

            break;

         case 3:
            if (mode == 5) {
               menuState = 1;
               clearStars();
               // Moves to the page just unlocked and saves. The page index is not checked
               // against the nine pages here.
               currentBranch++;
               maxBranch = currentBranch;
               selectedIndex = pageRanges[maxBranch * 3 + 0];
               setScene(4);
               showMessage(0x1a8 + currentBranch);
               transitionTimer = 0;
               saveProgress();

               return;
            }

            break;

         case 4:
            if (buttonState == 4) {
               transitionTimer = 1000;
               saveProgress();
               menuState = 1;

               return;
            }

            break;
         }
   }

   /**
    * Places two icons around a centred span of iconWidth plus one icon width. For example, a span
    * of 120 puts them at x 60 and x 180, measured from the line's vertical middle.
    */
   private static void drawIcons(int iconWidth, int baseY) {
      int top = baseY + ((sprites[1].getBaseHeight() + ((sprites[1].lineSpacing) << 1) - 2) >> 1);
      int totalSpan = sprites[3].getFrameWidth(3) + iconWidth;
      sprites[3].drawFrame(3 + iconOffset, (240 - totalSpan) >> 1, top - 11, 0);
      sprites[3].drawFrame(5 + iconOffset, 240 - ((240 - totalSpan) >> 1), top - 11, 0);
   }

   /**
    * updateParticles runs before the level is set, so it decrements and tests the previous particleBursts.
    */
   private void startParticles() {
      if (particles == null) {
         particles = new int[40];
      }
      updateParticles();
      setParticleLevel();
   }

   /**
    * particleBursts is the number of particle bursts left: 4, 2, 0 or 8 depending on phase.
    */
   private void setParticleLevel() {
      if (phase == 4) {
         particleBursts = 4;
         return;
      }
      if (phase == 2) {
         particleBursts = 2;
         return;
      }
      if (phase == 1) {
         particleBursts = 0;
         return;
      }
      particleBursts = 8;
   }

   private void stopParticles() {
      particleBursts = 0;
   }

   /**
    * Each call uses up one burst. The particles are re-randomised only while bursts remain, and
    * each set lasts 10 drawn frames.
    */
   private void updateParticles() {
      particleBursts--;
      if (particleBursts <= 0) {
         return;
      }
      // each entry packs four bytes: x offset, y offset, x step, y step
      for (int i = 0; i < particles.length; i++) {
         particles[i] = (particles[i] & -256) | ((byte) randomInRange(0, 6) & 0xff);
         particles[i] = (particles[i] & -65281) | ((byte) randomInRange(0, 6) & 0xff) << 8;
         particles[i] = (particles[i] & -16711681) | ((byte) randomInRange(1, 10) & 0xff) << 16;
         particles[i] = (particles[i] & 0xffffff) | ((byte) randomInRange(1, 10) & 0xff) << 24;
      }
      particleFrames = 10;
   }

   private void clearParticles() {
      particles = null;
   }

   private void fadeParticles() {
      if (particleBursts <= 0) {
         return;
      }
      if (particles == null) {
         return;
      }
      if ((gameState != 6) && (phase != 4) && (phase != 2)) {
         return;
      }
      // Adds each step to its offset. The & 0xff wraps the offset at 256. Steps must stay below
      // 128, because >> 24 sign-extends the top byte.
      for (int i = 0; i < particles.length; i++) {
         particles[i] = (particles[i] & -256) | (((particles[i] & 255) + ((particles[i] & 16711680) >> 16)) & 0xff);
         particles[i] = (particles[i] & -65281) | (((((particles[i] & 65280) >> 8) + ((particles[i] & -16777216) >> 24)) & 0xff) << 8);
      }
      drawParticles();
   }

   private void drawParticles() {
      graphics.setColor(16777215);
      // The four groups of 10 mirror into the four quadrants around (114, 154).
      for (int i = 0; i < particles.length; i++) {
         if (i >= 30) {
            graphics.fillRect(114 + (particles[i] & 255), 154 + ((particles[i] & 65280) >> 8), 2, 2);
         } else if (i >= 20) {
            graphics.fillRect(114 - (particles[i] & 255), 154 + ((particles[i] & 65280) >> 8), 2, 2);
         } else if (i >= 10) {
            graphics.fillRect(114 + (particles[i] & 255), 154 - ((particles[i] & 65280) >> 8), 2, 2);
         } else {
            graphics.fillRect(114 - (particles[i] & 255), 154 - ((particles[i] & 65280) >> 8), 2, 2);
         }
      }
      particleFrames--;
      if (particleFrames <= 0) {
         updateParticles();
      }
   }

   private void startStars() {
      stars = new int[10];
      resetStars();
   }

   /**
    * The & 0xff undoes the sign of the byte cast. A y value up to 160 still fits the unsigned
    * 8-bit field.
    */
   private void resetStars() {
      // each entry packs three bytes: x, y and size
      for (int i = 0; i < stars.length; i++) {
         stars[i] = (stars[i] & -256) | ((byte) randomInRange(0, 120) & 0xff);
         stars[i] = (stars[i] & -65281) | ((byte) randomInRange(0, 160) & 0xff) << 8;

         stars[i] = (stars[i] & -16711681) | ((byte) randomInRange(1, 5) & 0xff) << 16;
      }

      // Frames before the stars are re-randomised.
      starFrames = 15;
   }

   private static void clearStars() {
      stars = null;
   }

   private void updateStars() {
      if (stars == null) {
         startStars();
         return;
      }

      for (int i = 0; i < stars.length; i++) {
         // Size cycles 0 to 4. Each star is a plus sign whose arms are half the size, offset by
         // (60, 80).
         stars[i] = (stars[i] & -16711681) | (((((stars[i] & 16711680) >> 16) + 1) % 5 & 0xff) << 16);
      }

      drawStars();
   }

   private void drawStars() {
      graphics.setColor(16777215);

      for (int i = 0; i < stars.length; i++) {
         graphics.drawLine((stars[i] & 255) - (((stars[i] & 16711680) >> 16) >> 1) + 60, ((stars[i] & 65280) >> 8) + 80,
               (stars[i] & 255) + (((stars[i] & 16711680) >> 16) >> 1) + 60, ((stars[i] & 65280) >> 8) + 80);
         graphics.drawLine((stars[i] & 255) + 60, ((stars[i] & 65280) >> 8) - (((stars[i] & 16711680) >> 16) >> 1) + 80,
               (stars[i] & 255) + 60, ((stars[i] & 65280) >> 8) + (((stars[i] & 16711680) >> 16) >> 1) + 80);
      }
      starFrames--;
      if (starFrames <= 0) {
         resetStars();
      }
   }

   private void closeEndingScene() {
      menuBox = null;
      allCleared = false;
      clearParticles();
   }

   private void drawEndingScene() {

      drawEndingAnimation();

      if (endingDone == 0) {
         fadeParticles();
         endingTimer += frameDelta;
         // After 3000 ms of accumulated frame time this switches to screen 0 once.
         if (endingTimer >= 3000) {
            endingDone = 1;
            setScreen(0);
         }
      }
   }

   private void drawEndingAnimation() {
      this.buttonSprites[activeSlot].drawFrame(0, 80, this.footer.getFrameHeight(0), 0);
      this.menuBox.drawTile(7, menuBoxFrame, 160 + (this.menuBox.getFrameWidth(0) >> 1),
            this.footer.getFrameHeight(0) + this.menuBox.getFrameHeight(0), 0);
      // Advances one tile on odd frames only, and holds at the last tile.
      menuBoxFrame += frameCounter & 1;
      if (this.menuBox.getTileCount(7) <= menuBoxFrame) {
         menuBoxFrame = this.menuBox.getTileCount(7) - 1;
      }
   }

   private static void loadSound(int soundIndex) {
      if (soundData[soundIndex] != null)
         return;
      int groupIndex = 0;
      int groupStart = 0;
      
      // Maps a sound index to its resource group and chunk. The group sizes add up to 15. For
      // example, index 4 falls in group 1 (indices 3 and 4) and loads chunk 1 of "/s2".
      while (groupIndex < soundGroupSizes.length) {
         if (soundIndex < groupStart + soundGroupSizes[groupIndex]) {
            break;
         }
         groupStart += soundGroupSizes[groupIndex++];
      }
      
      loadResources(
            new StringBuffer().append("/s").append(groupIndex + 1).toString());
      byte data[] = takeChunk(soundIndex - groupStart);
      clearResources();
      try {
         // A failure leaves the slot null, so the next createPlayer tries to load it again.
         soundData[soundIndex] = new ByteArrayInputStream(data);
         setVolume(60);
      } catch (Exception exception) {
         // do nothing
      }
      System.gc();
      
      return;
   }

   private static void releaseAllSounds() {
      for (int i = 0; i < 11; i++) {
         releaseSound(i);
      }
      return;
   }

   /**
    * If the released sound is the one the player was built from, the player is closed too, so it
    * does not outlive its data.
    */
   private static void releaseSound(int soundIndex) {
      if (soundIndex < 0) {
         return;
      }
      
      
      if (soundData != null) {
         soundData[soundIndex] = null;
      }
      
      if (soundIndex == playerSound) {
         playerSound = -1;
         if (player != null) {
            player.close();
         }
         player = null;
      }
      
      System.gc();
      
      return;
   }

   private static boolean isSoundPlaying() {
      try {
         return playerSound >= 0 && player != null && player.getState() == Player.STARTED;
      } catch (Exception exception) {
      }
      return false;
   }

   /**
    * Ignored while sound is off (soundEnabled false). A pending request with a valid index wins over
    * later ones until playRequested runs.
    */
   private static void requestSound(int priority, int soundIndex) {
      if ((soundIndex < 0) || (!soundEnabled)) {
         return;
      }
      
      if ((soundRequested) && (pendingSound != -1)) {
         return;
      }
      
      pendingSound = soundIndex;
      pendingPriority = priority;
      soundRequested = true;
      return;
   }

   private static Player createPlayer(int soundIndex) {
      Player player = null;
      try {
         if (soundData[soundIndex] == null) {
            loadSound(soundIndex);
         }
         // The same stream is reused for every playback, so it is rewound first.
         soundData[soundIndex].reset();
         player = Manager.createPlayer(soundData[soundIndex],
               mimeTypes[soundMimeIndices[soundIndex]]);
         player.prefetch();
      } catch (Exception exception) {
         
      }
      // Null when loading or creating the player failed.
      return player;
   }

   private static void playRequested() {
      if ((soundEnabled) && (pendingSound >= 0)) {
         stopPlayer();
         // The player is kept only when the same sound is requested again. Otherwise it is
         // closed and rebuilt.
         if (playerSound != pendingSound) {
            closePlayer();
         }

         soundRequested = false;
         try {
            if (player == null) {
               player = createPlayer(pendingSound);
            }
            Player player = GameCanvas.player;
            if (player != null) {
               player.start();
               currentVolume = 60;
               playerSound = pendingSound;
               if ((isPaused) && ((gameState == 6) || (gameState == 10))) {
                  isPaused = false;
               }
            }
         } catch (Exception exception) {
            exception.printStackTrace();
         }
         return;
      }
   }

   private static void stopPlayer() {
      try {
         if (playerSound < 0) {
            return;
         }

         if (player != null) {
            currentVolume = 60;

            if (player.getState() == Player.STARTED) {
               player.stop();
            }
         }
      } catch (Exception exception) {
         
         return;
      }
      
      return;
   }

   private static void closePlayer() {
      if (player != null) {
         player.close();
      }
      player = null;
      playerSound = -1;
      return;
   }

   private static void stopCurrent() {
      stopPlayer();
      return;
   }

   private static void setVolume(int level) {
      try {
         currentVolume = level;

         if (player != null) {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(level);
         }
      } catch (Exception exception) {
      }
      return;
   }

   private static void seekPlayer(long time) {
      try {
         if (playerSound < 0) {
            return;
         }

         if (player != null) {
            player.setMediaTime(time);
         }
      } catch (Exception exception) {
         return;
      }

      return;
   }

   private static boolean setChannelVolume(int channel, int volume) {
      if (playerSound < 0) {
         return false;
      }

      Player p = player;
      if (p != null) {
         MIDIControl midiControl = (MIDIControl) p.getControl("MIDIControl");
         if (midiControl == null)
            return false;
         // MIDI control change on the given channel. Controller 7 is channel volume, with a
         // range of 0 to 127.
         midiControl.shortMidiEvent(0xb0 | channel, 7, volume);
         return true;
      }
      return false;
   }

   private static void initSound() {
      // Closes any previous player before the sound slots are replaced.
      shutdownSound();
      currentVolume = 0;
      // Only 11 slots, so valid sound indices here are 0 to 10.
      soundData = new ByteArrayInputStream[11];
   }

   private static void shutdownSound() {
      // Must run before soundData is cleared, so the current player is closed.
      releaseAllSounds();
      player = null;
      soundData = null;
   }

   private static void closeSound() {
      shutdownSound();
   }

   private static void updateFade() {
      if (fadeTimer > 0) {
         fadeTimer = (int) (fadeTimer - frameDelta);
         if (fadeTimer <= 0) {
            // Restores volume hitCount once, when the timer crosses zero.
            setVolume(hitCount);
         }
      }
   }
}
