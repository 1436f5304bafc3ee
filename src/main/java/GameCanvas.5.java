import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas implements Runnable {
    public static int levelIndex = 0;
    public static int lastKey = 0;
    /**
     * Read as triples of a low bound, a high bound and a value: 0–4 gives 317, 5–9 gives 318, up
     * to 40–44 giving 325.
     */
    public static final int[] TEXT_RANGES = {0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322, 30, 34,
            323, 35, 39, 324, 40, 44, 325};
    public static final int[] TARGET_TIMES = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    /**
     * Campaign level indices that carry a tutorial; a level's position in this array becomes
     * tutorialIndex.
     */
    public static final int[] TUTORIAL_LEVELS = {0, 2, 10, 16, 29};
    /**
     * First model chunk of each theme; loadStep ends the last theme's range at 38.
     */
    public static final int[] THEME_MODEL_START = {0, 9, 18, 29};
    public static int playerSide;
    public static Graphics graphics;
    public static boolean isPaused;
    public static long frameTime;
    public static boolean campaignMode;
    public static int returnScreen;
    public static Image bufferImage;
    public static byte[][] themeData;
    public static int keyCode;
    public static int keyRepeat;
    public int cursorIndex;
    public static int scrollY;
    public Image titleImage;
    public static int keyFlags;
    public static Graphics3D graphics3D;
    public int menuSelection;
    public int menuTop;
    public int menuSize;
    public String statusText;
    public static int tickCount;
    public int menuItem;
    public int menuMode;
    public byte[] fontData;
    public SpriteSheet hudSprite;
    public static int arrowStyle;
    public static int loadMode;
    public static int campaignCharacter;
    public static SpriteSheet[] sprites;
    public SpriteSheet[] extraSprites;
    public int savedVolume;
    public int score;
    public int shakeOffset;
    public int[] laneValues;
    public static boolean resourcesLoaded;
    public static boolean newUnlock;
    public int[] trackData;
    public int[] pointX;
    public int[] pointY;
    public int[] pointZ;
    public int[] pathData;
    public int pointCount;
    public static int gameState;
    public int nextGameState;
    public int stateTimer;
    public int lightStep;
    public int lightDirection;
    public static int labelSet;
    public static int resultPhase;
    public int resultTimer;
    public static int introPhase;
    public int tutorialPage;
    public int tutorialIndex;
    public int tutorialFlag;
    public int lightX;
    public static long stateDelay;
    public long demoStartTime;
    public short[] trackFlags;
    public byte[] lightStates;
    public byte[] lightFlags;
    public static int distanceCovered;
    public static int trackLength;
    public static int cameraX;
    public int cameraY;
    public int cameraZ;
    public int cameraAngle;
    public static int viewX;
    public static int viewY;
    public int speed;
    public static int lastPosition;
    public int lap;
    public static int lapCount;
    public int lightMode;
    public int position;
    public int targetSpeed;
    public static int pendingSound;
    public static int lightsY;
    public static int hudY;
    public int boost;
    public int boostTimer;
    public int damage;
    public int messageId;
    public static int bonusScore;
    public static int bestLap;
    public static int totalTime;
    public int steering;
    public int gear = 1;
    public int trackGroup;
    public int trackIndex;
    public int selectedCharacter;
    public int selectedTheme;
    public static int[] records;
    public static int optionSound;
    public static int unlockedBits;
    public static int optionVibration;
    public static int optionLanguage;
    public static int introShown;
    public static int playTime;
    public static int racesPlayed;
    public int aiLevel;
    public int opponentCount;
    public static int difficulty;
    public static boolean allLevelsCompleted;
    public static boolean musicEnabled;
    public static int musicVolume;

    private void drawArrows() {
        // The arrows are drawn only when demoStartTime is set, so the 75 offset below always
        // applies.
        if (demoStartTime == -1L) {
            return;
        }
        int baseY;
        // Take h = sprites[1] height + 2*lineSpacing - 2. Then baseY = 8h - 8 + measure(0), and
        // arrowY = baseY + 3h - 4 = 11h - 12 + measure(0). For h = 10 and measure 20, arrowY is
        // 118.
        int arrowY = (baseY = 4 * (sprites[1].getHeight() + (sprites[1].lineSpacing << 1) - 2)
                + ((sprites[1].getHeight() + (sprites[1].lineSpacing << 1) - 2 << 1) - 4)
                + ((sprites[1].getHeight() + (sprites[1].lineSpacing << 1) - 2 << 1) - 4) + hudSprite.measure(0) - 0 + 0)
                + (sprites[1].getHeight() + (sprites[1].lineSpacing << 1) - 2 + ((sprites[1].getHeight() + (sprites[1].lineSpacing << 1) - 2 << 1) - 4));
        int spacing = 0;
        int arrowX;
        // The centre is 60 or 180, a quarter or three quarters across the 240-pixel width, and the
        // two arrows sit twice a frame width to its left and right.
        if (playerSide == 0) {
            arrowX = 60;
        } else {
            arrowX = 180;
        }
        sprites[3].draw(3 + arrowStyle, arrowX - (sprites[3].getFrameWidth(3) << 1), arrowY - (demoStartTime != -1L ? 75 : 0), 0);
        sprites[3].draw(5 + arrowStyle, arrowX + (sprites[3].getFrameWidth(5) << 1), arrowY - (demoStartTime != -1L ? 75 : 0), 0);
    }

    private void loadTrack() {
        openResource("/d4");
        int trackId;
        int pathId;
        // Campaign tracks use ids from 11 up. Free play uses eight ids per group, so group 1,
        // track 2 reads id 66.
        if (campaignMode) {
            trackId = levelIndex + 11;
            pathId = LEVEL_TABLE[levelIndex * 6 + 0];
        } else {
            trackId = 56 + trackIndex + trackGroup * 8;
            pathId = trackIndex;
        }
        trackData = readIntArray(trackId, true);
        // The track data is stored as (x, y, z) triples
        pointCount = trackData.length / 3;
        // With 30 values pointCount is 10; a length not divisible by 3 drops the remaining values.
        pointX = new int[pointCount];
        pointY = new int[pointCount];
        pointZ = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            pointX[i] = trackData[i * 3];
            pointY[i] = trackData[i * 3 + 1];
            pointZ[i] = trackData[i * 3 + 2];
        }
        trackData = null;
        pathData = readIntArray(pathId, true);
        // The readIntArray calls above must happen while /d4 is open.
        closeResource();
    }

    private void releaseTrack() {
        pointX = null;
        pointY = null;
        pointZ = null;
        pathData = null;
    }

    // Performs one loading step and returns the next step to run
    private int loadStep(int step) {
        // Steps must run in ascending order. Each case reads from the resource opened by an
        // earlier step: /d1 for 3–6 and 26–38, /d0 for 7–8, /d2 for 24–25, /d6 for 39–40 and /d3
        // for 41–45. Binding steps also need the sheet loaded in an earlier step. Numbers with no
        // case (1, 37, 47, 48) do nothing but still advance.
        switch (step) {
            case 0:
                initLoading();
                break;
            case 2:
                loadTrack();
                break;
            case 3:
                openResource("/d1");
                break;
            case 4:
                sprites[5] = new SpriteSheet();
                sprites[5].load(readChunk(0), 0);
                break;
            case 5:
                sprites[7] = new SpriteSheet();
                sprites[7].load(readChunk(2), 0);
                sprites[8] = new SpriteSheet();
                sprites[8].load(readChunk(3), 0);
                break;
            case 6:
                sprites[6] = new SpriteSheet();
                sprites[6].load(readChunk(4), 0);
                closeResource();
                break;
            case 7:
                openResource("/d0");
                break;
            case 8:
                sprites[1] = new SpriteSheet();
                sprites[2] = new SpriteSheet();
                fontData = readChunk(0);
                // fontData is read before either sheet, and the map is set again after each load
                // so both sheets use it.
                sprites[1].load(readChunk(2), 0);
                SpriteSheet.setFontMap(fontData);
                sprites[2].load(readChunk(3), 0);
                SpriteSheet.setFontMap(fontData);
                sprites[2].lineSpacing = 3;
                closeResource();
                break;
            case 9:
                for (int i = 0; i < sprites[2].frameCount; i++) {
                    sprites[2].bindRange(i, 0, -1, -1);
                }
                sprites[2].build();
                // The last frame of sprites[1] is left unbound.
                for (int i = 0; i < sprites[1].frameCount - 1; i++) {
                    sprites[1].bindRange(i, 0, -1, -1);
                }
                sprites[1].build();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Spread over seven steps, one seventh of the frames each
                for (int i = sprites[5].frameCount * (step - 10) / 7; i < sprites[5].frameCount * (step - 9) / 7; i++) {
                    // The bounds frameCount*(step-10)/7 cover the frames with no gap or overlap.
                    // With 20 frames, step 10 covers 0–1, step 11 covers 2–4, and step 16 ends
                    // exactly at 20. The second-last frame binds only part 11, and the last frame
                    // gets no binding.
                    if (i == sprites[5].frameCount - 2) {
                        sprites[5].bindRange(i, 11, 11, -1);
                    } else if (i != sprites[5].frameCount - 1) {
                        sprites[5].bindRange(i, 0, 18, -1);
                        sprites[5].bindRange(i, 19, 19, -1);
                        sprites[5].bindRange(i, 20, 21, -1);
                        sprites[5].bindRange(i, 22, 24, -1);
                        sprites[5].bindRange(i, 25, -1, -1);
                    }
                }
                break;
            case 17:
                // Building has to wait until steps 10–16 have bound every frame.
                sprites[5].build();
                break;
            case 18:
            case 19:
            case 20:
                // Same split as above, in thirds; step 20 always ends exactly at frameCount.
                for (int i = sprites[6].frameCount * (step - 18) / 3; i < sprites[6].frameCount * (step - 17) / 3; i++) {
                    if (i < 5) {
                        if (i != 2) {
                            if (i < 2) {
                                // Frames 0 and 1 bind their own six-part block and a twelve-part
                                // block starting at 13, so frame 0 gets parts 0–5 and 13–24.
                                sprites[6].bindRange(i, i * 6, (i + 1) * 6 - 1, -1);
                                sprites[6].bindRange(i, 13 + i * 12, 13 + (i + 1) * 12 - 1, -1);
                            } else {
                                // Frames 3 and 4 mirror frames 1 and 0: 5-i-1 gives block 1 for
                                // frame 3 and block 0 for frame 4.
                                sprites[6].bindRange(i, (5 - i - 1) * 6, (5 - i - 1 + 1) * 6 - 1, -1);
                                sprites[6].bindRange(i, 13 + (5 - i - 1) * 12, 13 + (5 - i - 1 + 1) * 12 - 1, -1);
                            }
                        } else {
                            // Frame 2 binds part 12 and part 2*12+13 = 37.
                            sprites[6].bindRange(i, 12, 12, -1);
                            sprites[6].bindRange(i, i * 12 + 13, i * 12 + 13, -1);
                        }
                    } else {
                        // Every frame from 5 on binds parts 0–12.
                        sprites[6].bindRange(i, 0, 12, -1);
                    }
                }
                break;
            case 21:
                sprites[6].build();
                for (int i = 0; i < 4; i++) {
                    // Binds parts 0–3 to frame 0 only; step 22 then adds parts 4–7 to every frame
                    // before building.
                    sprites[7].bindRange(0, i, i, -1);
                }
                break;
            case 22:
                for (int i = 0; i < sprites[7].frameCount; i++) {
                    for (int j = 4; j < 8; j++) {
                        sprites[7].bindRange(i, j, j, -1);
                    }
                }
                sprites[7].build();
                break;
            case 23:
                sprites[8].bindRange(0, 0, -1, -1);
                sprites[8].build();
                laneValues = new int[4];
                break;
            case 24:
                openResource("/d2");
                break;
            case 25:
                {
                    extraSprites = new SpriteSheet[2];
                    for (int i = 0; i < extraSprites.length; i++) {
                        extraSprites[i] = new SpriteSheet();
                        extraSprites[i].load(readChunk(1 + i), 0);
                        extraSprites[i].bindRange(0, 0, -1, -1);
                        extraSprites[i].build();
                    }
                    closeResource();
                    Object resource = null;
                    break;
                }
            case 26:
                openResource("/d1");
                break;
            case 27:
                sprites[12] = new SpriteSheet();
                sprites[12].load(readChunk(7 + (campaignMode ? campaignCharacter : selectedCharacter)), 0);
                break;
            case 28:
                sprites[12].bindRange(0, 0, -1, -1);
                sprites[12].build();
                break;
            case 29:
                sprites[10] = new SpriteSheet();
                sprites[10].load(readChunk(5), 0);
                break;
            case 30:
                sprites[10].bindRange(0, 0, -1, -1);
                sprites[10].build();
                break;
            case 31:
                sprites[11] = new SpriteSheet();
                sprites[11].load(readChunk(6), 0);
                break;
            case 32:
                sprites[11].bindRange(0, 0, -1, -1);
                sprites[11].build();
                break;
            case 33:
                sprites[14] = new SpriteSheet();
                sprites[14].load(readChunk(13), 0);
                break;
            case 34:
                sprites[14].bindRange(0, 0, -1, -1);
                sprites[14].build();
                break;
            case 35:
                sprites[13] = new SpriteSheet();
                sprites[13].load(readChunk(12), 0);
                break;
            case 36:
                sprites[13].bindRange(0, 0, -1, -1);
                sprites[13].build();
                break;
            case 38:
                closeResource();
                if (loadMode == 0) {
                    initCamera();
                    // This step also closes the /d1 opened at step 26; the theme load happens only
                    // when loadMode is 0.
                    loadTheme(campaignMode ? LEVEL_TABLE[levelIndex * 6 + 3] : selectedTheme);
                }
                break;
            case 39:
                openResource("/d6");
                break;
            case 40:
                {
                    int theme;
                    // Each theme owns three consecutive chunks, so theme 2 reads chunks 6–8. The
                    // theme chosen here must match the one used in steps 38 and 42–44.
                    int firstChunk = (theme = campaignMode ? LEVEL_TABLE[levelIndex * 6 + 3] : selectedTheme) * 3 + 0;
                    for (int i = 0; i < 3; i++) {
                        themeData[i] = readChunk(firstChunk + i);
                    }
                    closeResource();
                    break;
                }
            case 41:
                openResource("/d3");
                break;
            case 42:
            case 43:
            case 44:
                {
                    int modelCount = 0;
                    int slot = 0;
                    int theme = campaignMode ? LEVEL_TABLE[levelIndex * 6 + 3] : selectedTheme;
                    int firstModel = THEME_MODEL_START[theme];
                    // The last theme has no following start entry, so 38 closes its range and
                    // theme 3 covers models 29–37.
                    int endModel = theme < THEME_MODEL_START.length - 1 ? THEME_MODEL_START[theme + 1] : 38;
                    // Models load in thirds over steps 42–44. For theme 1 (models 9–17), step 42
                    // loads 9–11. Each model goes to sprites[16 + offset], so theme 2 with eleven
                    // models fills up to sprites[26].
                    for (int model = firstModel + (endModel - firstModel) * (step - 42) / 3; model < firstModel + (endModel - firstModel) * (step - 41) / 3; model++) {
                        int spriteIndex = 16 + model - firstModel;
                        sprites[spriteIndex] = new SpriteSheet();
                        sprites[spriteIndex].load(readChunk(model), 0);
                        sprites[spriteIndex].bindRange(0, 0, -1, -1);
                        sprites[spriteIndex].build();
                    }
                    break;
                }
            case 45:
                closeResource();
                break;
            case 46:
                initRace();
                break;
            case 49:
                if (campaignMode) {
                    prepareTrack(LEVEL_TABLE[levelIndex * 6 + 0]);
                    break;
                }
                prepareTrack(trackIndex);
                break;
            case 50:
                initPlayers();
                break;
            case 51:
                {
                    System.currentTimeMillis();
                    resetTiming();
                    beginRace();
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

    private void unloadResources() {
        sprites[1] = null;
        sprites[5] = null;
        sprites[7] = null;
        sprites[8] = null;
        sprites[6] = null;
        sprites[1] = null;
        sprites[2] = null;
        extraSprites = null;
        releaseModels();
        releasePlayers();
        releaseWorld();
        // Music is stopped and closed only if it is playing; releaseMusic runs either way.
        if (isMusicPlaying()) {
            stopMusic();
            closeMusic();
        }
        releaseMusic();
        resourcesLoaded = false;
        statusText = null;
    }

    private void drawScene() {
        // The clip is reset to the full 240×320 screen on every frame.
        graphics.setClip(0, 0, 240, 320);
        drawBackground();
        applyShake();
        drawTrack();
        drawPlayers();
        undoShake();
        drawHud();
        drawSpeed();
        drawPosition();
        drawLap();
        drawTimer();
        drawMessages();
        // Parsed as (resultPhase 6 and gameState 4) or gameState 5.
        if (resultPhase == 6 && gameState == 4 || gameState == 5) {
            drawResults();
        }
        drawOverlay();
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
        gameState = 4;
        lastPosition = -1;
        resetResults();
        // This is the volume before the fade, which finishRace and applyNextState put back.
        savedVolume = musicVolume;
        if (demoStartTime == -1L) {
            stopTiming();
            resetTiming();
        } else {
            pendingSound = 8;
        }
        resultTimer = 0;
        if (tutorialIndex != -1) {
            tutorialPage = 4;
        }
        resultPhase = 1;
    }

    private void updateResults() {
        if (gameState == 5) {
            finishRace();
            return;
        }
        // In phase 1 the camera and world stay frozen and only animateScene runs.
        if (resultPhase != 1) {
            updateCamera();
            updateWorld();
        }
        switch (resultPhase) {
            case 1:
                animateScene();
                resultTimer += (int) frameTime;
                // Phase 1 lasts up to 5 s of summed frame time, or until a key in mask 16416 is
                // pressed.
                if (resultTimer <= 5000 && !isKeyPressed(16416)) {
                    break;
                }
                resultPhase = 2;
                return;
            case 2:
                showResults();
                messageId = -1;
                if (demoStartTime == -1L) {
                    pendingSound = 7;
                }
                resultPhase = 3;
                return;
            case 3:
                // Phase 3 only holds resultTimer at 0; nothing here moves it on.
                resultTimer = 0;
                return;
            case 4:
                // Fade the music out
                if (isMusicPlaying() && musicVolume > 0) {
                    // The volume drops by one step per frame.
                    setMusicVolume(musicVolume - 1);
                }
                resultTimer += (int) frameTime;
                // The fade ends after 5 s (2.5 s when demoStartTime is set), on silence, or on a
                // key press; the volume is then forced to 0.
                if (demoStartTime == -1L && resultTimer >= 5000 || demoStartTime != -1L && resultTimer >= 2500 || musicVolume == 0 || isKeyPressed(16416)) {
                    setMusicVolume(0);
                    if (demoStartTime == -1L) {
                        messageId = 46;
                        resultPhase = 5;
                        resultTimer = 0;
                        return;
                    }
                    resultPhase = 6;
                    return;
                }
                break;
            case 5:
                resultTimer += (int) frameTime;
                // Message 46 stays up for at most 1.25 s before phase 6.
                if (resultTimer <= 1250 && !isKeyPressed(16416)) {
                    break;
                }
                resultPhase = 6;
                messageId = -1;
                resultTimer = 0;
                return;
            case 6:
                handleResultsInput();
                break;
            default:
                break;
        }
    }

    private void finishRace() {
        introShown = 1;
        // Records change only when no music is playing. Otherwise the music is released and only
        // saveRecords runs.
        if (!isMusicPlaying() && !isMusicPlaying()) {
            setMusicVolume(savedVolume);
            if (demoStartTime == -1L) {
                if (campaignMode) {
                    // LEVEL_TABLE rows hold six entries, and column 4 is a bit index into
                    // unlockedBits or -1 for none. The bit is set only on the first completion
                    // (record still 0) and only if not already set, so newUnlock marks a fresh
                    // unlock.
                    if (records[levelIndex] == 0 && LEVEL_TABLE[levelIndex * 6 + 4] != -1 && ((unlockedBits & 1 << LEVEL_TABLE[levelIndex * 6 + 4]) != 0 ? 1 : 0) == 0) {
                        unlockedBits |= 1 << LEVEL_TABLE[levelIndex * 6 + 4];
                        newUnlock = true;
                    }
                    if (records[levelIndex] == 0) {
                        int completed = 0;
                        for (int i = 0; i < LEVEL_TABLE.length / 6; i++) {
                            if (records[i] > 0) {
                                completed++;
                            }
                        }
                        // The current level still has record 0 at this point, so n-1 completed
                        // levels means this run finishes the set.
                        if (completed == LEVEL_TABLE.length / 6 - 1) {
                            allLevelsCompleted = true;
                        }
                    }
                    // Stores the best completion percentage: 750 covered of 1000 gives 75.
                    if (records[levelIndex] < distanceCovered * 100 / trackLength) {
                        records[levelIndex] = distanceCovered * 100 / trackLength;
                    }
                    // With n = LEVEL_TABLE.length / 6, records[0..n) hold percentages and
                    // records[n..2n) hold campaign scores.
                    if (records[levelIndex + LEVEL_TABLE.length / 6] < score) {
                        records[levelIndex + LEVEL_TABLE.length / 6] = score;
                    }
                } else if (records[(LEVEL_TABLE.length / 6 << 1) + trackGroup * 8 + trackIndex] < score) {
                    // Free-play scores follow at 2n + trackGroup*8 + trackIndex, eight per group.
                    records[(LEVEL_TABLE.length / 6 << 1) + trackGroup * 8 + trackIndex] = score;
                }
            }
            menuMode = 3;
            setMenu(7, -returnScreen);
        } else {
            releaseMusic();
        }
        saveRecords();
    }

    private void checkTutorial() {
        tutorialIndex = -1;
        tutorialPage = 0;
        if (campaignMode) {
            // Levels listed in TUTORIAL_LEVELS always get the tutorial at their list position.
            // Page -1 with flag 1 happens only while introShown is still 0.
            for (int i = 0; i < TUTORIAL_LEVELS.length; i++) {
                if (TUTORIAL_LEVELS[i] == levelIndex) {
                    if (introShown == 0) {
                        tutorialPage = -1;
                        tutorialFlag = 1;
                    }
                    tutorialIndex = i;
                    introShown = 1;
                    loadTutorial();
                    return;
                }
            }
        }
        // Outside those levels the tutorial shows once, as index 0. Setting introShown to 1 blocks
        // it on later runs; finishRace sets it too.
        if (introShown == 0) {
            tutorialFlag = 1;
            tutorialPage = -1;
            tutorialIndex = 0;
            introShown = 1;
            loadTutorial();
        }
    }

    private void updateTutorial() {
        stateTimer += (int) frameTime;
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
        if (tutorialPage >= 4 && gameState == 1) {
            return;
        }
        // Page -1 shows text 51, and pages 0–3 show texts 52–55.
        drawTextBox(0, getText(52 + tutorialPage), 120, 108, 236, 52, 0);
        if (gameState == 1) {
            drawString(0, getText(57), 120, 136 + (sprites[0].getHeight() + sprites[0].lineSpacing), 3);
        }
    }

    private void drawStartLights() {
        // light runs from -2 to 2, so the lights centre on x 120 one frame-14 width apart, and
        // light+2 picks frames 0–4.
        for (int light = -2; light <= 2; light++) {
            lightX = 120 + light * sprites[5].getFrameWidth(14);
            // With lightMode 0 the two outer lights use the second-last frame, which was bound to
            // part 11 only.
            if (lightMode == 0 && (light == -2 || light == 2)) {
                sprites[5].selectFrame(sprites[5].frameCount - 2);
                sprites[5].draw(23, lightX, lightsY, 0);
            } else {
                sprites[5].selectFrame(light + 2);
                sprites[5].draw(23, lightX, lightsY, 0);
                if (arrowStyle == 0) {
                    // Labels come from two banks of five: an even labelSet picks texts 63–67, an
                    // odd one picks 58–62.
                    drawText(1, sprites[1], getText(58 + light + 2 + 5 * (labelSet + 1 & 1)), lightX, lightsY - 5, 3);
                }
            }
        }
    }

    private void drawLightLabel(int light) {
        if (gameState == 3) {
            return;
        }
        // Here light runs 0–4. trackFlags[142] holds two bits per light starting at bit 12, so
        // light 0 tests bits 12–13 and light 4 tests bits 4–5.
        if (lightFlags[light] != 0 || (trackFlags[142] >> 12 - (light << 1) & 3) != 0) {
            drawText(1, sprites[1], getText(58 + light + 5 * (labelSet + 1 & 1)), 120 + (light - 2) * sprites[5].getFrameWidth(14), lightsY - 5, 3);
        }
    }

    private void updateIntro() {
        switch (introPhase) {
            case 1:
                updateTutorial();
                drawScene();
                drawTutorial();
                drawStartLights();
                // Holding key 32768 or pressing a key in mask 16416 skips the rest of the
                // tutorial.
                if (!isKeyDown(32768) && !isKeyPressed(16416)) {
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
                stateTimer += (int) frameTime;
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
                animateScene();
                updateCountdown();
                drawScene();
                updateSound();
                break;
            default:
                break;
        }
    }

    private void drawCountdownLights() {
        if (introPhase == 4) {
            for (int light = -2; light <= 2; light++) {
                // Light k is lit once lightStep reaches k+2. On the way down, unlit lights are
                // redrawn with part 23 as in drawStartLights.
                if (lightStep >= light + 2) {
                    lightX = 120 + light * sprites[5].getFrameWidth(14);
                    sprites[5].selectFrame(light + 2);
                    sprites[5].draw(14, 120 + light * sprites[5].getFrameWidth(14), lightsY, 0);
                } else if (lightDirection == -1) {
                    lightX = 120 + light * sprites[5].getFrameWidth(14);
                    if (lightMode == 0 && (light == -2 || light == 2)) {
                        sprites[5].selectFrame(sprites[5].frameCount - 2);
                    } else {
                        sprites[5].selectFrame(light + 2);
                    }
                    sprites[5].draw(23, lightX, lightsY, 0);
                }
            }
        }
    }

    private void applyNextState() {
        stopSounds();
        for (int i = 0; i < 5; i++) {
            lightStates[i] = 0;
        }
        if (nextGameState != 1) {
            if (musicEnabled) {
                // A savedVolume of 0 leaves the current volume unchanged.
                if (savedVolume > 0) {
                    setMusicVolume(savedVolume);
                }
                // Music restarts only for states below 4, using LEVEL_TABLE column 0 in campaign
                // mode or trackIndex otherwise.
                if (nextGameState < 4) {
                    if (campaignMode) {
                        playMusic(0, LEVEL_TABLE[levelIndex * 6 + 0]);
                    } else {
                        playMusic(0, trackIndex);
                    }
                    Thread.yield();
                }
            }
        } else {
            stateDelay = -1500L;
        }
        // The transition is set before gameState changes.
        setTransition(4);
        gameState = nextGameState;
    }
}
