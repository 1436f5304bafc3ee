import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas implements Runnable  {
    public static final int[] rowSpans = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
    public static int selectedIndex = 0;
    public static int maxBranch = 0;
    /**
     * Triples per branch: first level index, last level index (inclusive), and the title text id.
     * Branch 1 covers levels 5 to 9 and uses title text 318. The nine branches together cover
     * levels 0 to 44.
     */
    public static final int[] pageRanges = { 0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322, 30,
            34, 323, 35, 39, 324, 40, 44, 325 };
    public static final int[] timeLimits = { 195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000 };
    public static int inputState;
    public static int currentMode;
    public static int cursor;
    /**
     * As used here, each row describes one mode. Index 0 is the mode Back goes to (-1 for none), 1
     * is the title text id, and 2 is the input kind. From index 3 come pairs of label text id and
     * target mode, so a row of length 3+2n holds n items.
     */
    public static final int[][] highScores;
    public static Graphics graphics;
    public static int gameState;
    public static boolean paused;
    public static boolean hintShown;
    public static int frameCounter;
    public static long frameDelta;
    public static boolean canContinue;
    public static int healthMaxSign;
    public static Image backgroundImage;
    public static int permit;
    public static Graphics3D graphics3D;
    public int bannerY;
    public int prevY;
    public static int mode;
    public static boolean hasBackground;
    public int nextState;
    public byte[] resourceData;
    public SpriteSheet[] buttonSprites;
    public SpriteSheet footer;
    public static int scrollTop;
    public static int transitionTimer;
    public static int screenStep;
    public static int rank;
    public static int countdown;
    public static int iconOffset;
    public static int blinkTimer;
    public static int loadPercent;
    public static SpriteSheet menuBox;
    public static int animFrame;
    public boolean loading;
    public static int panelLoadStep;
    public static boolean groupComplete;
    public static boolean hasTextItem;
    public static int pendingBonus;
    public static int bonusState;
    public static int introState;
    public static int optionIndex;
    public static SpriteSheet[] sprites;
    public int cellSize;
    public int score;
    public int atTimer;
    public static boolean newUnlock;
    public int cursorX2;
    public static int cursorRow;
    public int gridX;
    public int gridY;
    public int errorCount;
    public int healthFrames;
    public static int cursorRow2;
    public static int direction;
    public int specialOffset;
    public static int scrollDirection;
    public int cursorY;
    public int healthCounter;
    public int barCount;
    public int selectedItem;
    public int listOffset;
    public int healthDeduction;
    public int lastPlayedCount;
    public int hintCount;
    public long deadlineMs;
    public int accumulated;
    public static int bonus2;
    public int difficulty3;
    public int levelIndex2;
    public int noteOffsetX;
    public static int activateMenuItem;
    public int difficultyLevel2;
    public int scrollOffset2;
    public static SpriteSheet helpBox;
    public static int activeLevel;
    public static int cooldown;
    public static int lastSave;
    public boolean allUnlocked;
    public int difficultyLevel;
    public int difficulty2;
    public int chosenItem;
    public int chosenSetting;
    public static int[] bestTimes;
    public static int currentBranch;
    public static SpriteSheet[] nodeSprites;
    public static int unlockedMask;
    public static boolean hasExtras;
    public static int comboPercent;
    public static int bonusScore;
    public int playingIndex;
    public static int menuState;
    public int endFrames;
    public static int buttonState;
    public static boolean allCleared;
    public static int bonusCount2;
    public int bonusTimer;
    public static int cursor2;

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
                buttonSprites = new SpriteSheet[(highScores[1].length-3) >> 1];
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
                // stageTable rows are 6 ints wide, and the same five-way split is applied to the
                // row count.
                for(int i = ((stageTable.length / 6) * (stage - 19)) / 5; i < ((stageTable.length / 6) * (stage - 18)) / 5; i++) {
                    // Entry 4 holds a node sprite index, or -1 for a row with no node.
                    if(stageTable[i*6 + 4] != -1) {
                        nodeSprites[stageTable[i*6 + 4]].buildImages(1, 0, -1, -1);
                        nodeSprites[stageTable[i*6 + 4]].buildImages(0, 0, -1, -1);
                        // Palette 0 marks a node whose bit is set in unlockedMask; palette 1 marks
                        // one whose bit is clear.
                        if((unlockedMask & (1 << stageTable[i*6 + 4])) != 0) {
                            nodeSprites[stageTable[i*6 + 4]].setPalette(0);
                        } else {
                            nodeSprites[stageTable[i*6 + 4]].setPalette(1);
                        }
                        nodeSprites[stageTable[i*6 + 4]].release();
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
                cooldown = -helpBox.getFrameWidth(0);
                clearResources();
                lastSave = 2;
                activeLevel = -1;
                break;
            case 28:
                // Without allCleared this returns 32, which has no case. Cases 29 to 31 are
                // skipped and loading goes on at 33 with no menuBox and no particles.
                if(!allCleared) { stage += 3; break; }
                // Needs optionIndex >= 0; bit 7+optionIndex pairs with takeChunk(7+optionIndex) in
                // case 29.
                loadResourceFile("/d1", (long) (1 << (7+optionIndex)));
                break;
            case 29:
                menuBox = new SpriteSheet();
                menuBox.load(takeChunk(7+optionIndex), 0);
                clearResources();
                break;
            case 30:
                menuBox.buildImages(0, 0, -1, -1);
                menuBox.release();
                bonusCount2 = 0;
                break;
            case 31:
                setParticleLevel();
                startParticles();
                bonusTimer = 0;
                break;
            case 33:
                // Sound 2 is used without a background. Otherwise it is entry 0 of the selected
                // stage row, the same id case 34 requests.
                if(!hasBackground) loadSound(2); else loadSound(stageTable[selectedIndex*6 + 0]);
                break;
            case 34:
                // nextState -1 means no pending mode, so mode 0 is entered. It is reset so the
                // next load defaults to mode 0 again.
                if(nextState == -1) setScene(0); else setScene(nextState);
                nextState = -1;
                if(hasBackground)
                    requestSound(0, stageTable[selectedIndex*6 + 0]);
                break;
        };
        return stage+1;
    }

    private void unloadScene() {
        // References are dropped before System.gc() so the released sheets can be reclaimed in
        // that pass.
        clearSceneState();
        commitSelection();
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
        advanceRound();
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
        updateProgress2();
        if (highScores[currentMode][0] != -1) {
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
                // Picks the first level of the current branch with no best time. If every level
                // has one, selectedIndex keeps its old value.
                for (int i = pageRanges[currentBranch * 3 + 0]; i <= pageRanges[currentBranch * 3 + 1]; i++) {
                    if (bestTimes[i] == 0) {
                        selectedIndex = i;
                        break;
                    }
                }
                // The cursor is relative to the start of maxBranch's range, not currentBranch's.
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
            if(!hasExtras || comboPercent == 0) showLevel(424);
            // Runs only while activeLevel is outside 424..432. frameCounter % 4 picks one of 433
            // to 436.
            if(activeLevel < 424 || activeLevel > 432) showLevel(433 + ((frameCounter) % 4));
        } else if (currentMode == 11) {
            prepareBonus();
            setScreen(3);
        } else if (currentMode == 12) {
            prepareResults();
            setScreen(3);
        } else if (currentMode == 10) {
            showLevel(-1);
        } else {
            if (currentMode != 1 && currentMode != 3 && currentMode != 5 && currentMode != 0 && currentMode != 2 && currentMode != 8) {

                showLevel(highScores[currentMode][1]);
            } else if (currentMode == 2) {
                showLevel(0);
            } else {
                screenStep = 0;
                showLevel(-1);
                if (currentMode == 3) {
                    // deadlineMs -1L selects the rating path. Any other value zeroes score and
                    // marks the bonus done with bonusState 2.
                    if (deadlineMs != -1L) {
                        score = 0;
                        bonusState = 2;
                    } else {
                        // activateMenuItem must not be 0. The percentage truncates: 44 of 50 gives
                        // 88 and rank 3, while 45 of 50 gives 90 and rank 4.
                        int percent = bonus2 * 100 / activateMenuItem;
                        pendingBonus = score;
                        bonusState = 0;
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
            transitionTimer += (int) frameDelta;
            if (transitionTimer >= 1000) {
                transitionTimer = -1;
                commitSelection();
                applySelection();
            }
        }
    }

    private void advanceScene() {
        if (currentMode == 8) {
            difficultyLevel = cursor;
        }
        // A target of mode 1 with continue allowed goes to mode 4 instead, after choosing the
        // level to resume.
        if (optionIndex != -1 && highScores[currentMode][3+cursor*2+1] == 1 && canContinue) {
            for (int i = pageRanges[currentBranch * 3 + 0]; i <= pageRanges[currentBranch * 3 + 1]; i++) {
                if (bestTimes[i] == 0) {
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
            setScene(highScores[currentMode][3+cursor*2+1]);
        }
    }

    private void resetToMenu() {
        saveProgress();
        stopCurrent();
        releaseBuffers();
        gameState = -1;
    }

    private void handleAction() {
        switch (currentMode) {
            case 0:
                // Label 82 switches to mode 2 unless mode is already 1 or 2.
                if(highScores[currentMode][3 + cursor * 2 + 0] == 82 && mode != 2 && mode != 1) {

                    setMode(2); break;
                }
                break;
            case 1:
                resetOverlay();
                if (canContinue) {
                    for (int i = pageRanges[currentBranch * 3 + 0]; i <= pageRanges[currentBranch * 3 + 1]; i++) {
                        if (bestTimes[i] == 0) {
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

                    chosenItem = cursor;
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
                // With a deadline set, item 0 flips the sign of healthMaxSign and enters state 5,
                // the same as case 9. Any other item returns to mode 0.
                if (deadlineMs != -1L) {
                    if (cursor == 0) {
                        healthMaxSign *= -1;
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
                        showLevel(374 + stageTable[selectedIndex * 6 + 4]);
                        newUnlock = false;
                        break;
                    }
                    if (allCleared) {
                        setScene(13);
                        lastSave = 56;
                        cooldown = 0;
                        startLevel(94, true);
                        setScreen(20);
                        break;
                    }
                    if (deadlineMs == -1L) {
                        playingIndex = selectedIndex;
                        endFrames = 0;
                        menuState = 2;
                        if (isGroupComplete()) {
                            groupComplete = true;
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
                difficulty2 = cursor;
                setScene(9);
                break;
            case 9:
                chosenSetting = cursor;
                healthMaxSign *= -1;
                gameState = 5;
                break;
            case 10:
                confirmChoice();
                break;
            case 13:
                saveProgress();
                resetGame2();
                setScene(0);
                break;
        }
    }

    private static void scrollSelection() {
        if (wasPressed(2048 | 256)) {
            cursor++;
            // Both directions wrap around the (length - 3) / 2 items of the mode's row.
            if (cursor >= (highScores[currentMode].length - 3) >> 1) {
                cursor = 0;
            }
            while (cursor - scrollTop > 9) {
                scrollTop++;
            }
        }
        if (wasPressed(1024 | 4)) {
            cursor--;
            if (cursor < 0) {
                cursor = ((highScores[currentMode].length - 3) >> 1) - 1;
            }
            while (cursor - scrollTop > 9) {
                scrollTop++;
            }
        }
    }

    private static void moveSelection() {
        if (wasPressed(8192 | 64)) {
            cursor++;
            if (cursor >= (highScores[currentMode].length - 3) >> 1) {
                cursor = 0;
            }
            // Any cursor move restarts transitionTimer at 0, so updateOverlayTimer loads the panel
            // only after the cursor rests for 1000 ms.
            transitionTimer = 0;
        }
        if (wasPressed(4096 | 16)) {
            cursor--;
            if (cursor < 0) {
                cursor = ((highScores[currentMode].length - 3) >> 1) - 1;
            }
            transitionTimer = 0;
        }
    }

    private void handleSceneInput() {
        switch (highScores[currentMode][2]) {
            case 0:
                scrollSelection();
                // skip empty rows
                if(highScores[currentMode][3+cursor*2+0] == -1) handleSceneInput();
                break;
            case 1:
                moveSelection();
                break;
            case 2:
                updateMenu();
                // Returns early so menu state 5 skips the confirm and back handling below. Case 13
                // likewise waits while bonusCount2 is 0.
                if(menuState == 5) return;
                break;
            case 3:
                updateScoreBar();
                break;
            case 5:
                handleStageSwitch();
                break;
            case 7:
                handleCursorMove();
                break;
            case 10:
                moveSelection2();
                break;
            case 11:
                updateBonus();
                break;
            case 12:
                cycleLetterIndex();
                break;
            case 13:
                if(bonusCount2 == 0) return;
                break;
        }
        // Kind 5 rows never confirm here, and nothing confirms while activeLevel is set.
        if((wasPressed(65536) || wasReleased(16416)) && activeLevel == -1 && highScores[currentMode][2] != 5) {
            // On the score screen the first confirm banks the pending bonus into bonusScore and
            // sets bonusState 2. Only a later confirm leaves.
            if(highScores[currentMode][2] == 3 && pendingBonus != 0 && deadlineMs == -1L && bonusState <= 1) {
                bonusScore += pendingBonus;
                pendingBonus = 0;
                bonusState = 2;
            } else {
                handleOption();
            }
        } else if(wasPressed(32768) && (inputState == 2 || inputState == 3)) {
            if(highScores[currentMode][0] != -1) {
                // Back from kind 1 without continue goes to mode 8 instead of the row's back
                // target.
                if(highScores[currentMode][2] == 1 && !canContinue) setScene(8); else setScene(highScores[currentMode][0]);
            }
        } else {
            updateHold();
        }
    }



    private void handleOption() {
        // A length above 4 means at least one item pair follows the three header entries.
        if (highScores[currentMode].length > 4) {
            // Label 74 allows continuing. In kind 1 rows the chosen item is then kept in
            // optionIndex.
            if (highScores[currentMode][3 + cursor * 2 + 0] == 74){
                canContinue = true;
            }
            if (highScores[currentMode][2] == 1 && canContinue) {
                optionIndex = cursor;
            }
            // A target of -1 means the item acts in place through handleAction.
            if (highScores[currentMode][3 + cursor * 2 + 1] != -1) {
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
        if(highScores[currentMode][2] == 2 || highScores[currentMode][2] == 5) {
            drawFontText(1, sprites[1], formatScore(bonusScore), 215, 314, 40);
        }
        graphics.setColor(0);
        // The screen is 240 by 320, and the line sits on the top edge of footer frame 1.
        graphics.drawLine(0, 320 - footer.getFrameHeight(1), 240, 320 - footer.getFrameHeight(1));
    }

    private void drawTitle() {
        String label;
        if(highScores[currentMode][2] == 4) {
            // The branch number is shown 1-based: maxBranch 0 is shown as 1.
            label = getText(421) + " " + (maxBranch + 1);
        } else if(highScores[currentMode][2] == 2 || highScores[currentMode][2] == 7) {
            if(highScores[currentMode][2] == 7) {
                label = getText(417+difficultyLevel);
            } else {
                label = getText(pageRanges[(maxBranch * 3) + 2]);
            }
        } else if(highScores[currentMode][2] == 1 && !canContinue) {
            label = getText(77);
        } else {
            label = getText(highScores[currentMode][1]);
        }
        drawSmallText(0, label, 120, 4, 238, 20, 0, 17);
    }

    private void drawOptions() {

        hasTextItem = false;

        // At most nine rows are drawn, starting at scrollTop.
        for(int i = scrollTop, h = 0; i < ((highScores[currentMode].length-3) >> 1) && h < 9; i++, h++) {
            if(highScores[currentMode][3+i*2+0] != -1) {
                String label;
                if(highScores[currentMode][3+i*2+0] == 74) {
                    hasTextItem = true;
                    // Item 74 shows comboPercent only with extras and a non-zero percent;
                    // otherwise it uses text 75.
                    if (hasExtras && comboPercent != 0) {
                        label = getText(highScores[currentMode][3+i*2+0]) + " " + comboPercent + "%";
                    } else {
                        label = getText(75);
                    }
                    int labelWidth = measureText(label, sprites[1]) + sprites[3].getFrameWidth(11);
                    // Frame 11 is drawn at both ends of the label, mirrored about x = 120.
                    sprites[3].drawFrame(11, (240 - labelWidth) >> 1, h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (sprites[3].getFrameHeight(11) >> 1) + (hasTextItem ? 0 : 0), 0);
                    sprites[3].drawFrame(11, 240 - ((240 - labelWidth) >> 1), h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (sprites[3].getFrameHeight(11) >> 1) + (hasTextItem ? 0 : 0), 0);
                } else {
                    label = getText(highScores[currentMode][3+i*2+0]);
                    hasTextItem = hasTextItem || highScores[currentMode][3 + i * 2 + 0] == 74;
                }
                // Rows before the first 74 item draw 4 pixels lower. Once hasTextItem is set, that
                // row and all later ones lose the offset.
                if(i == cursor) {
                    drawFontText(1, sprites[1], label, 120, h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (hasTextItem ? 0 : 0) + (hasTextItem ? 0 : 4), 17);
                } else {
                    drawFontText(0, sprites[1], label, 120, h * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + footer.getFrameHeight(0) + (hasTextItem ? 0 : 0) + (hasTextItem ? 0 : 4), 17);
                }
                // The arrows appear only when the row holds more than nine items; iconOffset
                // shifts both arrow frame ids.
                if(((highScores[currentMode].length-3) >> 1) > 9) {

                    sprites[3].drawFrame(13+iconOffset, 120,  footer.getFrameHeight(0) - sprites[3].getFrameHeight(13) - (hasTextItem ? 0 : 0), 0);
                    sprites[3].drawFrame(15+iconOffset, 120, 320 - footer.getFrameHeight(1) + (hasTextItem ? 0 : 0), 0);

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
                animFrame = 0;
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
                loadResourceFile("/d1", (long) (1 << (7+cursor)));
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
            drawFontText(1, sprites[1], getText(highScores[currentMode][3 + cursor * 2 + 0]), 80, iconBottom + ((barTop - iconBottom) >> 1) + 2, 33);
            // While the timer runs, panel -1 is drawn; after it ends, panel 89 + cursor is drawn.
            if(transitionTimer == -1) {
                lastSave = 56;
                drawPanel(89 + cursor, false);
            } else {
                lastSave = 56;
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
                        int frameIndex, frameHeight;
                        frameHeight = menuBox.getFrameHeight((frameIndex = menuBox.getTileId(0, 0))) + menuBox.getMinY(frameIndex);
                        menuBox.drawTile(0, animFrame, barX, footer.getFrameHeight(0) + ((barTop - footer.getFrameHeight(0)) >> 1) + (menuBox.getFrameHeight(frameIndex) >> 1) - frameHeight, 0);
                        // Adding frameCounter's low bit advances the animation every other frame;
                        // it wraps at the tile count.
                        animFrame += (frameCounter & 1);
                        if (menuBox.getTileCount(0) <= animFrame) {
                            animFrame = 0;
                        }
                    }
                }
            }
        }
    }
}
