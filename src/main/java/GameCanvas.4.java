import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas implements Runnable {
    public static int currentLevel = 0;
    public static int musicCounter = 0;
    /**
     * Nine triples: the first two values of each cover five consecutive values (0–4 up to 40–44),
     * and the third runs from 317 to 325.
     */
    public static final int[] pageRanges = {0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322, 30, 34, 323, 35, 39, 324, 40, 44, 325};
    /**
     * Indexed by levelIndex2 (0–7) as the divisor for the percentage in drawStatsScreen.
     */
    public static final int[] timeLimits = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[][] frameData = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static int frameDelay;
    public static int currentMode;
    public static int cursor;
    public static final int[][] sceneTable;
    public static boolean needsRepaint;
    public static boolean paused;
    public static long frameElapsed;
    public static boolean canContinue;
    public static int blinkPhase;
    public static Graphics3D graphics3D;
    public int cursorRow2;
    public int scrollOffset2;
    public static int mode;
    public SpriteSheet[] buttonSprites;
    public SpriteSheet footer;
    public static int scrollTop;
    public static int phaseTimer;
    public static int bestScore;
    public static int countdown;
    public static int iconOffset;
    public static int blinkTimer;
    public static final int[] frameCounts;
    public static final int[] infoKeys;
    public static int[] pageBreaks;
    public static int pageIndex;
    public static int bonus;
    public static int bonusPhase;
    public static int animTick;
    public static SpriteSheet[] sprites;
    public int menuValue;
    public int score;
    public int cursorX2;
    public int cursorY;
    public static int optionLevel;
    public static int fxTimer;
    public int direction;
    public int gridX;
    public int bannerY2;
    public int bannerX;
    public int panelOffset;
    public int panelIndex;
    public long deadlineMs;
    public int cellState;
    public int bodyY;
    public int bodyX;
    public int rowCount;
    public static int avCounter;
    public int atTimer;
    public int elapsedCount;
    public int stepCount;
    public int awCount;
    public int activateSelection;
    public static int activateMenuItem;
    public int azCount;
    public int musicFlags = 0;
    public int musicMode;
    public int offsetX;
    public int offsetY;
    public static int markerCount;
    public static int bonusCounter;
    public int levelIndex2;
    public int difficulty2;
    public static boolean hasExtras;
    public static int comboPercent;
    public static int bonusScore;
    public static int menuState;
    public static int buttonState;
    public int activeAction;
    public static boolean retryFlag;
    public static int resultIndex;
    public static int progressIndex;

    private void drawCurrentScene() {
        // Entry 2 of the current sceneTable row selects the scene; types 8 and 9 draw nothing.
        switch (sceneTable[currentMode][2]) {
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
                drawBonusSection();
                return;
            case 13:
                updateGame2();
                return;
            default:
                return;
        }
    }

    private void drawOptionValue() {
        if (sceneTable[currentMode].length == 4) {
            return;
        }
        if (mode == 2 || mode == 1) {
            return;
        }
        String enemyText = null;
        // Each sceneTable row holds three header ints, with entry 2 as the scene type, followed by
        // two ints per item; the first int of each pair is the text key. A row of length 4 is
        // skipped.
        if (sceneTable[currentMode][3 + (cursor * 2) + 0] == 74) {
            // Without extras, or with comboPercent 0, text 75 replaces the percentage.
            if (hasExtras && comboPercent != 0) {
                enemyText = new StringBuffer().append(getText(sceneTable[currentMode][3 + (cursor * 2) + 0])).append(" ").append(comboPercent).append("%").toString();
            } else {
                enemyText = getText(75);
            }
        } else {
            enemyText = getText(sceneTable[currentMode][3 + (cursor * 2) + 0]);
        }
        // Row height is baseHeight + 2*lineSpacing - 2, and the icons sit at the middle of the
        // visible row. With base 12, spacing 2 and the cursor two rows below scrollTop, that is 28
        // + 7 = 35 px under the header, or 4 px higher in mode 0.
        int y = ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1) - 2) * (cursor - scrollTop) + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1) - 2) >> 1)) + this.footer.getFrameHeight(0) + 0 - (currentMode == 0 ? 4 : 0);
        int w = measureText(enemyText, this.sprites[1]) + this.sprites[3].getFrameWidth(3);
        if (sceneTable[currentMode][3 + (cursor * 2) + 0] == 74) {
            // The percentage row is widened by one and a half icon widths.
            w += this.sprites[3].getFrameWidth(11) + (this.sprites[3].getFrameWidth(11) >> 1);
        }
        // The markers sit symmetrically about the 240 px width; w = 100 puts them at 70 and 170.
        int x3 = (240 - w) >> 1;
        this.sprites[3].drawFrame(3 + iconOffset, x3, y, 0);
        this.sprites[3].drawFrame(5 + iconOffset, 240 - x3, y, 0);
    }

    private void drawMenuLabel() {
        if (sceneTable[currentMode].length == 4) {
            return;
        }
        String titleText = getText(sceneTable[currentMode][3 + (cursor * 2) + 0]);
        int y = this.footer.getFrameHeight(0) + this.buttonSprites[cursor].getFrameHeight(0);
        // Halfway between the bottom of the button and 264 minus the lower footer.
        int y2 = y + (((264 + -this.footer.getFrameHeight(1)) - y) >> 1);
        int x = measureText(titleText, this.sprites[1]) + this.sprites[3].getFrameWidth(3);
        // Centred about x = 80, with the frame pair mirrored relative to drawOptionValue.
        this.sprites[3].drawFrame(5 + iconOffset, 80 - (x >> 1) - this.sprites[3].getFrameWidth(5), y2, 0);
        this.sprites[3].drawFrame(3 + iconOffset, 80 + (x >> 1) + this.sprites[3].getFrameWidth(5), y2, 0);
    }

    private void drawSceneOverlay() {
        switch (sceneTable[currentMode][2]) {
            case 0:
                drawOptionValue();
                return;
            case 1:
                drawMenuLabel();
                return;
            case 2:
                drawPageArrows();
                return;
            case 3:
                drawTimerMarkers();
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
        drawProgress2();
        // The overlay goes last so its markers draw over the scene.
        drawSceneOverlay();
    }

    private void updateFrame() {
        if (frameDelay == -1) {
            // Screen 0 is set first, then replaced by 2 for modes 2 and 7.
            setScreen(0);
            if (currentMode == 2 || currentMode == 7) {
                setScreen(2);
            }
        }
        if (needsRepaint) {
            commitSelection();
            applySelection();
        }
        blinkTimer += (int) frameElapsed;
        // iconOffset alternates 0 and 1 to pick the second frame of each marker pair. The blink is
        // 250 ms on scene type 2 with menuState 2, and 500 ms elsewhere.
        if (sceneTable[currentMode][2] == 2 && menuState == 2) {
            if (blinkTimer >= 250) {
                iconOffset = iconOffset + 1 & 1;
                blinkTimer = 0;
            }
        } else if (blinkTimer >= 500) {
            iconOffset = iconOffset + 1 & 1;
            blinkTimer = 0;
            // buttonState advances once per 500 ms blink while in this state.
            if (sceneTable[currentMode][2] == 2 && menuState == 5) {
                buttonState += 1;
            }
        }
        updateTimer();
        drawEverything();
        // A positive countdown runs down by frame time. On expiry it fires once and parks at -1 so
        // it cannot fire again.
        if (countdown > 0) {
            countdown -= (int) frameElapsed;
            if (countdown <= 0) {
                // Page and list scenes apply the selection; other scenes request a sound using the
                // level's first stat.
                if (sceneTable[currentMode][2] == 2 || sceneTable[currentMode][2] == 7) {
                    applySelection();
                } else {
                    requestSound(0, levelStats[(currentLevel * 6) + 0]);
                }
                countdown = -1;
            }
        }
        // While mode is 1 or 2, input goes to handleMenu instead of handleSceneInput. handleMenu
        // can set mode 3, which is handled in the same frame.
        if (mode == 2 || mode == 1) {
            handleMenu();
            if (sceneTable[currentMode][2] == 0) {
                drawResult(446);
                if (mode == 3) {
                    resetToMenu();
                    return;
                }
                return;
            } else if (sceneTable[currentMode][2] == 10) {
                if (mode == 2) {
                    drawResult(445);
                } else if (mode == 1) {
                    drawResult(447);
                    cursor = 0;
                }
                if (mode == 3) {
                    resetProgress();
                    setMode(1);
                    return;
                }
                return;
            } else if (sceneTable[currentMode][2] == 2) {
                drawResult(422);
                return;
            } else {
                return;
            }
        }
        handleSceneInput();
    }

    private void resetPages() {
        showLevel(-1);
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
            if (cursor >= 142 + (frameCounts.length - 1) * ((320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4))) {
                cursor = 142 + (frameCounts.length - 1) * ((320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4)) - 1;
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
        drawTextLine(1, getText(infoKeys[index]), 120, y, 17);
        int y2 = y + (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4);
        String text = "";
        // Joins texts frameCounts[index] through frameCounts[index+1]-1. This requires index below
        // frameCounts.length - 1 and ascending entries.
        int i = frameCounts[index];
        while (i < frameCounts[index + 1]) {
            text = new StringBuffer().append(text).append(getText(i)).append(" ").toString();
            i++;
        }
        this.sprites[0].wrapText(text, 238);
        drawWrappedText(0, text, 120, y2, 240, (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4) << 1, 0, 17);
    }

    private void drawPageItems(boolean draw) {
        // Cursor values 0–141 address messages 119–260; values from 142 on address the info
        // panels.
        if (cursor + 119 < 261) {
            int y = this.footer.getFrameHeight(0);
            int itemCount = 0;
            int item = cursor;
            short[] lineStarts;
            // The body is 320 minus both footer frames and the down-arrow height. Each wrapped
            // line takes baseHeight + lineSpacing + 4, and an entry is added only while all of its
            // lines still fit.
            for (; y < this.footer.getFrameHeight(0) + (320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) && item + 119 < 261; y += (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4) * lineStarts[0], item++) {
                String text = formatMessage(item + 119);
                lineStarts = this.sprites[0].wrapText(text, 230);
                if (y + lineStarts[0] * (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4) >= this.footer.getFrameHeight(0) + (320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0)) {
                    itemCount = item;
                    break;
                }
                // Entries at or past an already known break belong to the next page, so they are
                // measured but not drawn.
                if (draw && item < pageBreaks[pageIndex + 1]) {
                    this.sprites[0].drawWrappedText(text, lineStarts, 120, y, 0, 3, 17);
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
                if (pageBreaks[pageIndex] == pageBreaks[pageIndex + 1] || itemCount - item > 2) {
                    pageBreaks[pageIndex + 1] = itemCount;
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
        if (cursor < 142 + (frameCounts.length - 2) * ((320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) - this.footer.getFrameHeight(0) + 0) / (this.sprites[0].getBaseHeight() + this.sprites[0].lineSpacing + 4))) {
            this.sprites[3].drawFrame(15 + iconOffset, 120, 320 - this.footer.getFrameHeight(1) - this.sprites[3].getFrameHeight(15) + 0, 0);
        }
    }

    private void resetScrollState() {
        bonusCounter = 0;
        showLevel(-1);
    }

    private static void cycleLetterIndex() {
        // wraps between 0 and 19, skipping four excluded indices
        if (wasPressed(8256) || wasPressed(64)) {
            bonusCounter++;
            // The four offsets are counter values 1, 4, 6 and 13. One extra step is enough because
            // none of them are adjacent, and neither 0 nor 19 is excluded.
            if (bonusCounter + 98 == 99 || bonusCounter + 98 == 104 || bonusCounter + 98 == 111 || bonusCounter + 98 == 102) {
                bonusCounter++;
            }
            if (bonusCounter + 98 > 117) {
                bonusCounter = 0;
            }
        } else if (wasPressed(4112) || wasPressed(16)) {
            bonusCounter--;
            if (bonusCounter + 98 == 99 || bonusCounter + 98 == 104 || bonusCounter + 98 == 111 || bonusCounter + 98 == 102) {
                bonusCounter--;
            }
            if (bonusCounter < 0) {
                bonusCounter = 19;
            }
        }
    }

    private void drawBonusSection() {
        drawBonusContent();
    }

    private void activateMenuItemSelection() {
        if (cursor == 2) {
            if (hasExtras && mode != 2 && mode != 1) {
                setMode(2);
            }
        } else if (cursor == 1) {
            int temp = optionLevel + 1;
            // Alternates between 0 and 1, which the menu shows as 1 or 2.
            optionLevel = temp & 1;
        } else if (cursor == 0) {
            retryFlag = !retryFlag;
            if (retryFlag) {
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
    private static void moveSelection2() {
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
        String iText1;
        // Centres three rows in a 160 px block. A 14 px row height gives (160 - 42) / 2 = 59.
        int initSpace = (160 - (3 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2))) >> 1;
        if (retryFlag) {
            iText1 = new StringBuffer().append(getText(440)).append(" ").append(getText(443)).toString();
        } else {
            iText1 = new StringBuffer().append(getText(440)).append(" ").append(getText(444)).toString();
        }
        // Style 1 marks the selected row, and only that row gets the side icons. The text sits 8
        // px above the icon line.
        if (cursor == 0) {
            drawFontText(1, this.sprites[1], iText1, 120, this.footer.getFrameHeight(0) + initSpace + (0 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, 17);
            drawCenteredText(iText1, this.footer.getFrameHeight(0) + initSpace + (0 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0);
        } else {
            drawFontText(0, this.sprites[1], iText1, 120, this.footer.getFrameHeight(0) + initSpace + (0 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, 17);
        }
        String iText2 = new StringBuffer().append(getText(439)).append(" ").append(optionLevel + 1).toString();
        if (cursor == 1) {
            drawFontText(1, this.sprites[1], iText2, 120, this.footer.getFrameHeight(0) + initSpace + (1 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, 17);
            drawCenteredText(iText2, this.footer.getFrameHeight(0) + initSpace + (1 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0);
        } else {
            drawFontText(0, this.sprites[1], iText2, 120, this.footer.getFrameHeight(0) + initSpace + (1 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, 17);
        }
        String iText3 = getText(442);
        if (cursor == 2) {
            drawFontText(1, this.sprites[1], iText3, 120, this.footer.getFrameHeight(0) + initSpace + (2 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, 17);
            drawCenteredText(iText3, this.footer.getFrameHeight(0) + initSpace + (2 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0);
        } else if (hasExtras) {
            drawFontText(0, this.sprites[1], iText3, 120, this.footer.getFrameHeight(0) + initSpace + (2 * ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2)) + 0 + 0 + 0 + -8, 17);
        }
    }

    private void drawCenteredText(String iText, int iY) {
        // Side icons are suppressed while mode 1 or 2 is active.
        if (mode == 2 || mode == 1) {
            return;
        }
        int width = measureText(iText, this.sprites[1]);
        drawIcons(width, iY);
    }

    private void updateScoring() {
        updateBonusPhase();
        if (wasPressed(8256) || wasPressed(4112)) {
            // Toggles between the two choices drawn from texts 330 and 331.
            int temp = cursor + 1;
            cursor = temp & 1;
        }
    }

    private void updateBonusPhase() {
        // Phase 0 waits 1200 ms, phase 1 drains bonus into bonusScore, and phase 2 is final.
        // drawStatsScreen reveals its rows by these phases.
        switch (bonusPhase) {
            case 0:
                // frameElapsed is a long, so this compound assignment narrows the sum back to int.
                phaseTimer += frameElapsed;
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
                    int temp1 = 1000000;
                    while (temp1 > 0) {
                        if (bonus / temp1 >= 1) {
                            if (temp1 != 1) {
                                // A quarter of a power of ten never exceeds bonus and the smallest
                                // chunk is 1, so bonus reaches exactly zero without going
                                // negative.
                                temp1 >>= 2;
                            }
                            bonusScore += temp1;
                            bonus -= temp1;
                            if (bonus == 0) {
                                bonus = 0;
                                bonusPhase = 2;
                                return;
                            }
                            return;
                        }
                        temp1 /= 10;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void drawStatsScreen() {
        String iText;
        if (canContinue) {
            if (currentLevel == 0) {
                iText = getText(298);
            } else {
                iText = getText(levelStats[(currentLevel * 6) + 0] + 299);
            }
        } else {
            iText = getText(299 + this.levelIndex2);
        }
        // 17 and 24 equal the lcdui anchors HCENTER|TOP and RIGHT|TOP. Labels start at x 7 and
        // values are right-aligned at 233.
        drawFontText(0, this.sprites[1], iText, 120, this.footer.getFrameHeight(0) - 10, 17);
        int initSpace2 = -35 + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
        if (canContinue) {
            drawFontText(0, this.sprites[1], getText(326 + levelStats[(currentLevel * 6) + 3]), 120, initSpace2 + this.footer.getFrameHeight(0) - 10 + 35 - 6, 17);
        } else {
            drawFontText(0, this.sprites[1], getText(326 + this.difficulty2), 120, initSpace2 + this.footer.getFrameHeight(0) - 10 + 35 - 6, 17);
        }
        int initSpace3 = initSpace2 + ((((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) << 1) - 4);
        drawFontText(0, this.sprites[1], getText(333), 7, this.footer.getFrameHeight(0) - 10 + initSpace3, 0);
        // A deadlineMs of -1 shows 100% and unlocks the count rows. Otherwise the figure is
        // deadlineMs * 100 over the level's limit, e.g. 97500 of 195000 gives 50%.
        if (this.deadlineMs == -1L) {
            drawFontText(1, this.sprites[1], "100%", 233, this.footer.getFrameHeight(0) - 10 + initSpace3, 24);
        } else if (canContinue) {
            // levelStats holds six ints per level. Entry 2 is the limit here, and entries 0 and 3
            // offset the text keys above.
            drawFontText(1, this.sprites[1], new StringBuffer().append("").append((this.deadlineMs * 100L) / levelStats[(currentLevel * 6) + 2]).append("%").toString(), 233, this.footer.getFrameHeight(0) - 10 + initSpace3, 24);
        } else {
            drawFontText(1, this.sprites[1], new StringBuffer().append("").append((this.deadlineMs * 100L) / timeLimits[this.levelIndex2]).append("%").toString(), 233, this.footer.getFrameHeight(0) - 10 + initSpace3, 24);
        }
        int initSpace4 = initSpace3 + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
        if (this.deadlineMs == -1L) {
            drawFontText(0, this.sprites[1], getText(334), 7, this.footer.getFrameHeight(0) - 10 + initSpace4, 0);
            drawFontText(1, this.sprites[1], new StringBuffer().append("").append(avCounter).append("/").append(activateMenuItem).toString(), 233, this.footer.getFrameHeight(0) - 10 + initSpace4, 24);
        }
        int initSpace5 = initSpace4 + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
        if (this.deadlineMs == -1L) {
            drawFontText(0, this.sprites[1], getText(335), 7, this.footer.getFrameHeight(0) - 10 + initSpace5, 0);
            drawFontText(1, this.sprites[1], new StringBuffer().append("").append(this.atTimer).append("/").append(avCounter).toString(), 233, this.footer.getFrameHeight(0) - 10 + initSpace5, 24);
        }
        int initSpace6 = initSpace5 + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
        drawFontText(0, this.sprites[1], getText(336), 7, this.footer.getFrameHeight(0) - 10 + initSpace6, 0);
        // Integer division, so activateMenuItem must be nonzero whenever this screen is drawn.
        drawFontText(1, this.sprites[1], new StringBuffer().append("").append((this.atTimer * 100) / activateMenuItem).append("%").toString(), 233, this.footer.getFrameHeight(0) - 10 + initSpace6, 24);
        int initSpace7 = initSpace6 + ((((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) << 1) - 4);
        // The rows below appear only once bonusPhase reaches 1; the choice or the rating appears
        // only at 2.
        if (bonusPhase < 1) {
            return;
        }
        if (this.deadlineMs == -1L) {
            drawFontText(0, this.sprites[1], getText(337), 7, this.footer.getFrameHeight(0) - 10 + initSpace7 - 20, 0);
            drawFontText(1, this.sprites[1], formatScore(this.score), 233, this.footer.getFrameHeight(0) - 10 + initSpace7 - 20, 24);
        }
        int initSpace8 = initSpace7 + ((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2);
        if (this.deadlineMs == -1L) {
            drawFontText(0, this.sprites[1], getText(423), 7, this.footer.getFrameHeight(0) - 10 + initSpace8 - 20, 0);
            drawFontText(1, this.sprites[1], formatScore(bonusScore), 233, this.footer.getFrameHeight(0) - 10 + initSpace8 - 20, 24);
        }
        if (bonusPhase < 2) {
            return;
        }
        // With a deadline set, phase 2 offers the two choices that updateScoring toggles between.
        if (this.deadlineMs != -1L) {
            initSpace8 += 0;
            drawFontText(0, this.sprites[1], getText(339), 120, this.footer.getFrameHeight(0) - 10 + initSpace8 - 40, 17);
            int initSpace10 = initSpace8 + ((((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) << 1) - 4);
            if (cursor == 0) {
                drawFontText(1, this.sprites[1], getText(330), 60, this.footer.getFrameHeight(0) - 10 + initSpace10 - 40 + 7, 3);
                drawFontText(0, this.sprites[1], getText(331), 180, this.footer.getFrameHeight(0) - 10 + initSpace10 - 40 + 7, 3);
                return;
            }
            drawFontText(0, this.sprites[1], getText(330), 60, this.footer.getFrameHeight(0) - 10 + initSpace10 - 40 + 7, 3);
            drawFontText(1, this.sprites[1], getText(331), 180, this.footer.getFrameHeight(0) - 10 + initSpace10 - 40 + 7, 3);
            return;
        }
        // The rating is drawn only after bonus is fully drained.
        if (bonus == 0) {
            int initSpace11 = initSpace8 + (((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) + (((this.sprites[1].getBaseHeight() + (this.sprites[1].lineSpacing << 1)) - 2) >> 1) - 4);
            drawFontText(0, this.sprites[1], getText(338), 7, this.footer.getFrameHeight(0) - 10 + initSpace11 - 20, 0);
            drawFontText(1, this.sprites[1], getText(340 + bestScore), 233, this.footer.getFrameHeight(0) - 10 + initSpace11 - 20, 24);
        }
    }
}
