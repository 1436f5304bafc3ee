import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;

public final class GameCanvas extends Canvas implements Runnable {
    public static int currentLevel = 0;
    public static final int[] trackRanges = {0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322, 30, 34,
            323, 35, 39, 324, 40, 44, 325};
    /**
     * Time limits per track in ms, indexed by selectedTrack when canContinue is false.
     */
    public static final int[] trackDurations = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] groupOffsets = {0, 2, 10, 16, 29};
    /**
     * Key masks for lanes 0 to 4, one row per keyLayout.
     */
    public static final int[][] laneKeys = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    /**
     * Pairs of animation step and duration in ms, walked two at a time.
     */
    public static final int[] animSteps = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] groupStarts = {0, 9, 18, 29};
    public static int frameDelay;
    public static int loadStep;
    public static int loadTotal;
    public static final int[][] layoutTable;
    public static boolean wasHidden;
    public static int phase;
    public static boolean needsRepaint;
    public static long frameElapsed;
    public static boolean canContinue;
    public static int scrollDirection;
    public static Image backgroundImage;
    public static int cursorX;
    public static int cursorY;
    public static int cursorX2;
    public static int cursorY2;
    public static int cursorX3;
    public int units;
    public static int debugLevel;
    public Image backgroundImage2;
    public static int offsetX;
    public static int offsetY;
    public static Graphics3D graphics3D;
    public TriangleStripArray stripArray;
    public Image compositeImg;
    public static int menuResult;
    public int reflectionOffset;
    public int nextState;
    public static int animCount;
    public static int blinkClock;
    public static int transitionState;
    public static int levelIndex;
    public static SpriteSheet[] sprites;
    public int listOffset;
    public int score;
    public int lastMissLane;
    public int missShake;
    public long missCooldownUntil;
    public int scrollPosition;
    public int[] holdStates;
    public static boolean audioReady;
    public static boolean stageCleared;
    public int[] lineTypes;
    public int barCount;
    public static int playState;
    public int previousPlayState;
    public int stageIndex;
    public static int keyLayout;
    public static int hintStep;
    public static int advanceCount;
    public int tutorialStep;
    public int tutorialLevel;
    public int hintMode;
    public int gridX;
    public int gridY;
    public int cellSize;
    public int noteHeight;
    public int perspectiveScale;
    public int effectTimer;
    public int effectFrame;
    public static long songTime;
    public long failTime;
    public boolean holdActive;
    public static boolean bonusActive;
    public int cellState;
    public short[] gridBits;
    public int[] lastRecords;
    public byte[] cooldowns;
    public byte[] hitStates;
    public byte[] laneKinds;
    public byte[] centerHit;
    public byte[] laneFlags;
    public int beatInterval;
    public int lastBeat;
    public int currentBeat;
    public static int totalHits;
    public int perfectHits;
    public int greatHits;
    public int goodHits;
    public int bonusHits;
    public int edgeHits;
    public static int playableLines;
    public int maxCombo;
    public int combo = 0;
    public int multiplierTier;
    public int baseMultiplier;
    public int powerMultiplier;
    public static int lifeLevel;
    public int lifeProgress;
    public int powerMeter;
    public int powerTime;
    public static int flashTimer;
    public static int activeEffect;
    public int effectCount;
    public long nextAnimTime;
    public static int animIndex;
    public int animSpeed;
    public static boolean audioEnabled;
    public static int bgmTrack;
    public int hasSpecialTiles;
    public static int[] thresholds;
    public int progressTicks;
    public int levelStep;
    public static boolean beatChanged;
    public static int activeEvent;
    public static int baseLineY;
    public static int streak;
    public boolean perfectRun;
    public int pauseCursor;
    public int bannerFrame;
    public int alertTimer;
    public int currentSlide;
    public int bannerId;
    public int stageTimer;
    public static int menuPage;
    public static int menuItemCount;
    public static int menuItemIndex;
    public static int menuItemTop;
    public static int menuItemSpacing;
    public static int menuAnimFrame;
    public static int menuScroll;
    public static int menuTitleId;
    public static int menuBackId;
    public static int menuConfirmId;
    public static int menuCancelId;
    public boolean powerLocked;
    public int menuBlink;
    public int pageCount = 1;
    public int difficulty;
    public int selectedTrack;
    public int unlockedTracks;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public int hudHeight;
    public int hudOffset;
    public static int menuState;
    public int hintFrame;
    public static int defaultState;
    public static int playCount;

    private void update() {
        if (phase != 8) {
            return;
        }
        if (frameDelay == -1) {
            setScreen(4);
        }
        // After the canvas was hidden or needs a redraw, the track restarts and play moves to the
        // pause menu unless a menu is already showing.
        if (wasHidden || needsRepaint) {
            System.gc();
            renderFrame();
            commitSelection();
            if (canContinue) {
                playTrack(levelData[currentLevel * 6 + 0]);
            } else {
                playTrack(selectedTrack);
            }
            if (playState != 3) {
                enterPauseMenu();
            }
        }
        blinkClock += (int) frameElapsed;
        // The clock resets to 0 instead of subtracting 500, so leftover time is dropped. animCount
        // alternates between 0 and 1.
        if (blinkClock >= 500) {
            animCount = animCount + 1 & 1;
            blinkClock = 0;
        }
        if (transitionState == 0) {
            switch (playState) {
                case 1:
                    updateIntro();
                    break;
                case 2:
                    advanceNotes();
                    processLanes();
                    advanceLaneTimers();
                    decayPower();
                    updateGrid();
                    renderFrame();
                    addScore();
                    break;
                case 3:
                    switch (menuPage) {
                        case 1:
                            clearMenuBackground();
                            drawBonusText();
                            cycleLetterIndex();
                            if (wasPressed(32768)) {
                                System.gc();
                                setScreen(2);
                                renderFrame();
                                clearMenuBackground();
                                menuPage = 0;
                            }
                            break;
                        case 2:
                            handleMenu();
                            drawMainMenu();
                            if (menuResult == 2) {
                                drawResult(70);
                                break;
                            }
                            if (menuResult == 3) {
                                saveProgress();
                                setState(7, -scrollDirection);
                                if (canContinue) {
                                    nextState = 2;
                                    menuState = 1;
                                    return;
                                }
                                nextState = 7;
                                return;
                            }
                            if (menuResult == 4) {
                                menuPage = 0;
                                renderFrame();
                                drawMainMenu();
                            }
                            break;
                        case 3:
                            handleMenu();
                            drawMainMenu();
                            if (menuResult == 2) {
                                drawResult(68);
                                break;
                            }
                            if (menuResult == 3) {
                                resetToMenu();
                                return;
                            }
                            if (menuResult == 4) {
                                menuPage = 0;
                                renderFrame();
                                drawMainMenu();
                            }
                            break;
                        case 4:
                            handleMenu();
                            drawMainMenu();
                            if (menuResult == 2) {
                                drawResult(69);
                                break;
                            }
                            if (menuResult == 3) {
                                commitSelection();
                                if (canContinue) {
                                    playTrack(levelData[currentLevel * 6 + 0]);
                                } else {
                                    playTrack(selectedTrack);
                                }
                                resetKeys();
                                resetGame();
                                stopPlayer();
                                seekPlayer(0L);
                                bgmTrack = 1;
                                playCount = 0;
                                setVolume(60);
                                setScreen(4);
                                return;
                            }
                            if (menuResult == 4) {
                                menuPage = 0;
                                renderFrame();
                                drawMainMenu();
                            }
                            break;
                        case 5:
                            handleMenuInput();
                            drawModeMenu();
                            break;
                        case 6:
                            handleMenu();
                            drawMainMenu();
                            if (menuResult == 2) {
                                drawResult(34);
                                break;
                            }
                            if (menuResult == 3) {
                                saveProgress();
                                setState(7, -scrollDirection);
                                return;
                            }
                            if (menuResult == 4) {
                                menuPage = 0;
                                renderFrame();
                                drawMainMenu();
                            }
                            break;
                        default:
                            updateMenuCursor();
                            drawMainMenu();
                            break;
                    }
                    break;
                case 4:
                case 5:
                    updateScene();
                    processLanes();
                    updateGrid();
                    renderFrame();
                    drawHint();
                    addScore();
                    if (hintMode == 1 && hintStep > 1 && hintStep < 6) {
                        drawResultBox();
                    }
                    break;
                default:
                    break;
            }
        }
        // The pause key is read after the state update and ignored while a menu is showing.
        if (wasPressed(65536) && playState != 3) {
            enterPauseMenu();
        }
    }

    private void enterPauseMenu() {
        pauseCursor = 0;
        menuScroll = 0;
        // The state is saved before playState becomes 3.
        previousPlayState = playState;
        playState = 3;
        setScreen(2);
        resetKeys();
        menuPage = 0;
        listOffset = defaultState;
        pausePlayer();
    }

    private void computeGridRows() {
        this.perspectiveScale = toFixedPoint(153) / 155;
    }

    private void computeCellSize() {
        // Cells grow with depth: gridY 0 gives 85 and gridY 153 gives 220.
        this.cellSize = 85 + gridY * 135 / 153;
    }

    private void layoutCell(int column, int row) {
        // gridY stays without the 167 offset until computeCellSize has used it. The offset is
        // added last.
        this.gridY = fromFixedRound(row * (this.perspectiveScale - (142 - row + 1)));

        computeCellSize();

        // Shifting the column by 2 centers the five lanes on x = 120. With cellSize 220, lane 0
        // lands at 120 - 2*44 = 32.
        column -= 2;
        this.gridX = column * (this.cellSize / 5) + 120;
        this.noteHeight = 13 - fromFixedRound(toFixedPoint((218 - this.cellSize) * 13) / 133);
        this.noteHeight = this.noteHeight > 13 ? 13 : this.noteHeight;
        this.gridY += 167;
    }

    private void loadLevelData() {
        this.gridBits = new short[160];
        this.lastRecords = new int[10];
        this.cooldowns = new byte[5];
        this.hitStates = new byte[5];
        this.laneKinds = new byte[5];
        this.centerHit = new byte[5];
        this.laneFlags = new byte[5];

        this.holdStates = new int[10];

        loadResources("/d2");

        levelIndex = 0;
        byte[] beats = takeChunk(3 + levelIndex);
        thresholds = new int[beats.length / 2];

        // thresholds are stored as little-endian 16-bit values
        for (int i = 0; i < beats.length / 2; i++) {
            // The cast to short makes each value signed, so bytes FF FF give -1. An odd trailing
            // byte is ignored.
            thresholds[i] = (short) ((0xFF & beats[2 * i]) |
                    ((0xFF & beats[2 * i + 1]) << 8));
        }

        clearResources();
        // levelData holds six ints per level: index 0 is the track, 1 the score divisor, 2 the
        // time limit and 5 the tempo. A tempo of 120 gives 500 ms per beat. The tempo must lie
        // between 1 and 60000, or beatInterval is 0 and updateTick never ends.
        this.beatInterval = 60000 / levelData[currentLevel * 6 + 5];
        this.computeGridRows();
        this.hintMode = 0;
        // resetGame reads thresholds and writes gridBits and holdStates, so it must run after they
        // are set up above.
        resetGame();

        // baseLineY is static and -1 marks it unset. So the row-141 line is computed on the first
        // load only and reused by later levels.
        if (baseLineY == -1) {
            this.gridY = fromFixedRound(141 * (this.perspectiveScale - 2));
            this.gridY += 167;
            baseLineY = this.gridY;
        }

        prepareStage();
    }

    private void resetGame() {
        menuScroll = 0;
        stageCleared = false;
        this.holdActive = false;
        bonusActive = false;
        audioReady = false;
        audioEnabled = true;
        this.lastBeat = 0;
        this.missCooldownUntil = 0L;
        this.scrollPosition = -20;
        this.lastMissLane = -10;
        this.missShake = 0;
        totalHits = 0;
        this.perfectHits = 0;
        this.greatHits = 0;
        this.goodHits = 0;
        this.bonusHits = 0;
        this.edgeHits = 0;
        this.maxCombo = 0;
        this.combo = 0;
        this.multiplierTier = 1;
        this.powerMultiplier = 1;
        this.score = 0;
        this.powerMeter = 0;
        flashTimer = 0;
        activeEffect = -1;
        this.effectCount = 0;
        this.bannerFrame = 0;
        this.alertTimer = 0;
        this.currentSlide = 0;
        playState = 1;
        initPlayback();

        if (this.tutorialLevel != -1 && this.tutorialStep == -1) {
            this.tutorialStep = 0;
            advanceCount = 1;
        } else {
            advanceCount = 2;
        }

        // Song time starts 1500 ms below zero as a lead-in.
        songTime = -1500L;
        this.effectTimer = 0;
        this.effectFrame = 0;
        this.nextAnimTime = 0L;

        // Tempo picks the animation speed in percent. Up to 100 gives 125, 101 to 129 or above 300
        // gives 100, and 130 to 300 gives 75.
        if (levelData[currentLevel * 6 + 5] <= 100)
            this.animSpeed = 125;
        else if (levelData[currentLevel * 6 + 5] <= 129 ||
                levelData[currentLevel * 6 + 5] > 300)
            this.animSpeed = 100;
        else
            this.animSpeed = 75;

        this.bannerId = -1;
        this.hasSpecialTiles = 0;
        playableLines = 0;

        // Types 3 and 4 fill the edge lanes, so hasSpecialTiles turns on lanes 0 and 4 in
        // processLanes. Types 5 and 6 are not counted as playable.
        for (int i = 0; i < this.barCount; i++) {
            if (this.lineTypes[i] == 3 ||
                    this.lineTypes[i] == 4)
                this.hasSpecialTiles = 1;

            if (this.lineTypes[i] != 5 &&
                    this.lineTypes[i] != 6)
                playableLines++;
        }

        this.resetScoring();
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
        beatChanged = false;
        activeEvent = 6;
        this.clearLaneFlags();
    }

    private void clearGrid() {
        for (int i = 159; i >= 0; i--) {
            this.gridBits[i] = 0;
        }
    }

    private void resetScoring() {
        lifeLevel = thresholds[1];
        this.lifeProgress = 0;
        this.progressTicks = 0;
        this.failTime = -1L;
    }

    private void advanceProgress(boolean flag) {
        // Every note adds thresholds[3], hit or miss, and a hit adds thresholds[2] as well. During
        // bonus a hit fills progress to thresholds[4] and raises lifeLevel, and the check below
        // raises it once more.
        this.lifeProgress += thresholds[3];

        if (!flag) {
            streak++;
            // Consecutive misses change lifeLevel by 1 minus streak/2. The first miss adds 1, the
            // second and third leave it, the fourth and fifth take 1, the sixth and seventh take
            // 2.
            lifeLevel -= (streak >> 1) - 1;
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
            // drops do not end it again. An exception from endSong is dropped, so the banner is
            // still set.
            if (lifeLevel < 0) {
                lifeLevel = 0;
                if (this.failTime == -1L) {
                    this.failTime = songTime;
                    try {
                        endSong();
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

    private void addPower(int i) {
        if (bonusActive) {
            return;
        }

        // powerLocked blocks only losses.
        if (this.powerLocked && i < 0) {
            return;
        }

        // A full meter stays at 6000, so negative amounts do not drain it. Otherwise the sum is
        // clamped to 0..6000.
        if (this.powerMeter != 6000) {
            this.powerMeter += i;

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
            this.powerTime -= (int) frameElapsed;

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
        this.clearStageArrays();

        this.holdStates = null;
        this.gridBits = null;
        this.laneFlags = null;
        this.laneKinds = null;
        this.centerHit = null;
        this.lastRecords = null;
        this.cooldowns = null;
        this.hitStates = null;
        // thresholds is static, so the tier getters fail after this until the next load.
        thresholds = null;
    }

    private static void setAudioEnabled(boolean enabled) {
        // Volume changes only while sound plays, audio is ready and the wanted state differs.
        // audioEnabled changes only if all three channels were set.
        if (isSoundPlaying() && audioEnabled != enabled &&
                audioReady) {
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

    private void resetCell(int i) {
        this.cooldowns[i] = 0;
        setAudioEnabled(false);

        // A new 500 ms miss window starts only after the previous one has passed.
        if (this.missCooldownUntil < System.currentTimeMillis())
            this.missCooldownUntil = System.currentTimeMillis() + 500L;

        resetShake();
        // The lane is stored plus 1; resetGame stores -10 for none.
        this.lastMissLane = i + 1;
    }

    private void clearLaneStates() {
        // One pair per lane: an animation id, or -1 for none, then its frame counter.
        for (int i = 0; i < 10; i += 2) {
            this.holdStates[i] = -1;
            this.holdStates[i + 1] = 0;
        }
    }

    // Counts the run of hold cells of a lane near the hit line.
    private int countRun(int i) {
        int j = 0;

        // The window runs from row 142 + ((t>>1)+t/3)/20 down to row 142 - (t+t/3)/20, where t is
        // thresholds[0]. For t = 120 that is rows 147 down to 134. The top row must stay below
        // 160, the length of gridBits.
        for (int k = 142 +
                ((thresholds[0] >> 1) + thresholds[0] / 3) / 20;
                k >= 142 -
                        (thresholds[0] + thresholds[0] / 3) / 20;
                k--) {
            // Shift binds looser than minus and tighter than the mask, so lane i reads bits 12-2i
            // and 13-2i: lane 0 reads bits 12-13 and lane 4 reads bits 4-5.
            this.cellState = this.gridBits[k] >> 12 - (i << 1) & 3;

            // The run starts at the first state-1 cell from the top. It counts only if it ends on
            // a state 2 or 3 cell. A run still open at the bottom of the window returns 0.
            if (this.cellState == 1)
                j++;
            else if (j > 0)
                if (this.cellState == 2 || this.cellState == 3)
                    return j;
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

    private void setLaneState(int i) {
        // Row 142 is the hit line. A hold run ahead, or a state 2 cell there, selects animation 1.
        if (countRun(i) > 0 || (this.gridBits[142] >> 12 - (i << 1) & 3) == 2)
            this.holdStates[i << 1] = 1;
        else
            this.holdStates[i << 1] = 0;

        this.holdStates[(i << 1) + 1] = 0;
    }

    private void triggerType3(int i) {
        if (playState == 2) {
            this.bannerId = 47;
            this.alertTimer = 15;
        }

        setAudioEnabled(true);
        this.cooldowns[i] = 3;
        setLaneState(i);

        // Points are base times both multipliers over the level divisor, or over 10, 5 or 1 by
        // difficulty. For example, 20 base points at x4 on difficulty 0 add 8.
        if (canContinue)
            this.score += (18 * this.baseMultiplier * this.powerMultiplier) /
                    levelData[currentLevel * 6 + 1];
        else
            this.score += (18 * this.baseMultiplier * this.powerMultiplier) /
                    ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

        addPower(18);
        this.greatHits++;
        recordHit(i);
        this.hitStates[i] = 5;
    }

    private void triggerType2(int i) {
        if (playState == 2) {
            this.bannerId = 47;
            this.alertTimer = 15;
        }

        setAudioEnabled(true);
        this.cooldowns[i] = 2;
        setLaneState(i);

        if (canContinue)
            this.score += (15 * this.baseMultiplier * this.powerMultiplier) /
                    levelData[currentLevel * 6 + 1];
        else
            this.score += (15 * this.baseMultiplier * this.powerMultiplier) /
                    ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

        addPower(15);
        this.goodHits++;
        recordHit(i);
        this.hitStates[i] = 5;
    }

    private void triggerType1(int i) {
        if (playState == 2) {
            this.bannerId = 46;
            this.alertTimer = 15;
        }

        setAudioEnabled(true);
        this.cooldowns[i] = 1;
        setLaneState(i);

        if (canContinue)
            this.score += (20 * this.baseMultiplier * this.powerMultiplier) /
                    levelData[currentLevel * 6 + 1];
        else
            this.score += (20 * this.baseMultiplier * this.powerMultiplier) /
                    ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

        addPower(20);
        this.perfectHits++;
        recordHit(i);
        this.hitStates[i] = 5;
    }

    private void recordHit(int i) {
        // Lanes 0 and 4 also count as edge hits.
        totalHits++;

        if (i == 0 || i == 4)
            this.edgeHits++;

        updateCombo(true, i);

        if (this.maxCombo < this.combo)
            this.maxCombo = this.combo;
    }

    private void processLaneInput(int i) {
        if (wasPressed(laneKeys[keyLayout][i]) &&
                this.hitStates[i] != 5)
            if (this.laneKinds[i] == 1) {
                triggerType1(i);
            } else if (this.laneKinds[i] == 3) {
                triggerType3(i);
            } else if (this.laneKinds[i] == 2) {
                triggerType2(i);
            } else if (playState == 2) {
                resetCell(i);
                this.combo = 0;
                advanceProgress(false);
                this.perfectRun = false;
            }

        // Bonus needs a full meter and normal play. It gives a x4 multiplier for 10000 ms, which
        // decayPower counts down.
        if (wasPressed(257) && this.powerMeter == 6000 &&
                playState == 2) {
            bonusActive = true;
            this.powerMultiplier = 4;
            this.powerTime = 10000;
            setSlide(40);
            flashTimer = 10;
            setParticleLevel();

            cooldownParticles();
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

    private void tickLaneHold(int i) {
        if (isHeld(laneKeys[keyLayout][i])) {
            if (this.cooldowns[i] > 0) {
                // Holding over an empty hit-line cell on a plain lane ends the hold. Otherwise
                // each held frame scores 10 base points.
                if ((this.gridBits[142] >> 12 - (i << 1) & 3) == 0 &&
                        this.laneKinds[i] == 0) {
                    this.cooldowns[i] = 0;
                } else {
                    if (canContinue)
                        this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                                levelData[currentLevel * 6 + 1];
                    else
                        this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                                ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

                    addPower(10);
                }
            } else
                this.cooldowns[i] = 0;
        }
    }

    // Releasing a lane on the end cell of a hold awards a small bonus.
    private void releaseLane(int i) {
        if (wasReleased(laneKeys[keyLayout][i])) {
            if ((this.gridBits[142] >> 12 - (i << 1) & 3) == 3)
                if (canContinue)
                    this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                            levelData[currentLevel * 6 + 1];
                else
                    this.score += (10 * this.baseMultiplier * this.powerMultiplier) /
                            ((this.difficulty == 0) ? 10 : ((this.difficulty == 1) ? 5 : 1));

            // Releasing always clears the cooldown, whether the bonus was given or not.
            this.cooldowns[i] = 0;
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
    private void setGridCell(int i, int j, int k) {
        if (this.lineTypes[i] == 0) {
            // Each mask clears only the two target bits before the new state is or-ed in. Type 0
            // uses bits 10-11, 1 uses 8-9, 2 uses 6-7, 3 uses 12-13, 4 uses 4-5 and 6 uses 0-1.
            // Type 5 writes nothing. So type 3 fills lane 0 and type 4 fills lane 4.
            this.gridBits[j] = (short) (this.gridBits[j] & 62463 | (k & 3) << 10);
        } else if (this.lineTypes[i] == 1) {
            this.gridBits[j] = (short) (this.gridBits[j] & 64767 | (k & 3) << 8);
        } else if (this.lineTypes[i] == 2) {
            this.gridBits[j] = (short) (this.gridBits[j] & 65343 | (k & 3) << 6);
        } else if (this.lineTypes[i] == 3) {
            this.gridBits[j] = (short) (this.gridBits[j] & 53247 | (k & 3) << 12);
        } else if (this.lineTypes[i] == 4) {
            this.gridBits[j] = (short) (this.gridBits[j] & 65487 | (k & 3) << 4);
        } else if (this.lineTypes[i] == 6) {
            this.gridBits[j] = (short) (this.gridBits[j] & 65532 | k & 3);
        }
    }

    private void checkTimeout() {
        songTime += frameElapsed;
        int i;

        if (canContinue)
            i = levelData[currentLevel * 6 + 2];
        else
            i = trackDurations[this.selectedTrack];

        // The limit comes from the level or from trackDurations. State 4 never times out.
        if (songTime > i && playState != 4) {
            this.bannerId = 49;
            endSong();
        }
    }

    // Snaps the song time to the last beat and flags when a new beat starts.
    private void updateTick() {
        this.currentBeat = 0;
        beatChanged = false;

        // With 500 ms beats and songTime 1234, the loop stops at 1500, giving beat 1000. During
        // the lead-in the loop does not run and the beat is -500.
        while (this.currentBeat <= songTime) {
            this.currentBeat += this.beatInterval;
        }

        this.currentBeat -= this.beatInterval;

        if (this.lastBeat != this.currentBeat) {
            this.lastBeat = this.currentBeat;
            beatChanged = true;
        }
    }
}
