import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas with static game state; it runs the page-based level menu, the particle and star effects,
 * and single-player sound playback.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String mimeTypes[] = {
        "audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"
    };
    /**
     * For each sound, an index into mimeTypes. Sounds 0 to 10 use "audio/midi" and 11 to 14 use
     * "audio/x-wav".
     */
    public static final int[] rowSpans = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
        3, 2, 2, 2, 2
    };
    /**
     * Number of sounds stored in each "/sN" resource, in order.
     */
    public static final int soundGroupSizes[] = {
        3, 2, 3, 3, 4
    };
    public static int currentMode;
    public static int cursor;
    public static int selectedIndex = 0;
    public static final int highScores[][];
    public static int maxBranch = 0;
    public static Graphics graphics;
    public static int scrollDirection;
    public static int gameState;
    public static boolean isPaused;
    public static boolean paused;
    public static int frameCounter;
    public static long frameTime;
    public static long frameDelta;
    /**
     * Triples of first entry, last entry and a third value per page, 9 pages in all. Only the
     * first two values are read in this file.
     */
    public static final int pageRanges[] = {
        0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 
        19, 320, 20, 24, 321, 25, 29, 322, 30, 34, 
        323, 35, 39, 324, 40, 44, 325
    };
    public static final int frameData[][] = {
        {
            2, 4112, 17444, 8256, 8
        }, {
            4240, 2, 17444, 8, 8768
        }
    };
    public static Image backgroundImage;
    public Image backgroundImage2;
    public static int blinkPhase;
    public static int iconOffset;
    public static Graphics3D graphics3D;
    public VertexBuffer cubeVertices;
    public TriangleStripArray stripArray;
    public int cursorRow2;
    public int scrollOffset2;
    public Image bitmap;
    public int animPhase;
    public static int mode;
    public static int counter;
    public static int cursorSub;
    public static int scrollTop;
    public static int loadProgress;
    public SpriteSheet buttonSprites[];
    public SpriteSheet footer;
    public static boolean hintShown;
    public static SpriteSheet menuBox;
    public static SpriteSheet sprites[];
    public static int phase;
    public int lastHeight;
    public static int thresholds[];
    public static int coinCount;
    public static int[] bestTimes;
    public static int activeSlot;
    public boolean allUnlocked;
    public static int hitCount;
    public static int currentBranch;
    public int healthMax;
    public static int menuState;
    public static int buttonState;
    public int activeAction;
    public int drawY;
    public static int stars[];
    public int drawZ;
    public static int animIndex2;
    public int animCounter;
    public static int keysHeld;
    public static int frameCount2;
    public static int autoRepeat;
    private static int lastSavedScore;
    private static int lastLoadedScore;
    public static boolean soundRequested;
    public static int bonusCount;
    public static int fadeTimer;
    public int alpha;
    public Image tileImage;
    public static boolean allCleared;
    public int endFrames;
    public int pageFull;
    public int particles[];
    public static boolean retryFlag;
    public static ByteArrayInputStream soundData[];
    public static Player player;
    /**
     * Index of the pending sound request, or -1.
     */
    public static int frameCount;
    public static int defaultState;
    /**
     * Index of the sound the current player was made from, or -1 when there is none.
     */
    public static int bestScore2;

    /**
     * Clears pending presses and releases so keys from before this point do not fire.
     */
    private static void resetKeys() {
        keysHeld = 0;
        frameCount2 = 0;
        autoRepeat = 0;
        lastSavedScore = 0;
        lastLoadedScore = 0;
    }

    /**
     * Presses and releases are only collected here as bits; updateKeyState applies them once per
     * frame so every check in a frame sees the same key state.
     */
    public final void keyPressed(int i) {
        lastSavedScore |= keyCodeToBit(i);
    }

    public final void keyReleased(int i) {
        lastLoadedScore |= keyCodeToBit(i);
    }

    /**
     * Each known key gets its own bit, and digit n maps to 1 << n. Unknown codes give 0, so they
     * never register.
     */
    private static int keyCodeToBit(int i) {
        switch (i) {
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

        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 16;

        case 53: // '5'
            return 32;

        case 54: // '6'
            return 64;

        case 55: // '7'
            return 128;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 512;

        case -100:
            return 1048576;

        case -110:
            return 2097152;

        case 42: // '*'
            return 262144;

        case 35: // '#'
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
        int i = keysHeld;
        keysHeld &= ~lastLoadedScore;
        keysHeld |= lastSavedScore;
        lastLoadedScore &= lastSavedScore;
        lastSavedScore = 0;
        // Edge masks: keys that went down this frame, then keys that came up this frame.
        frameCount2 = keysHeld & ~i;
        autoRepeat = i & ~keysHeld;
    }

    private static boolean wasPressed(int i) {
        return (frameCount2 & i) != 0;
    }

    private static boolean wasReleased(int i) {
        return (autoRepeat & i) != 0;
    }

    private static boolean isHeld(int i) {
        return (keysHeld & i) != 0;
    }

    private void createTileImage(int i) {
        int j;
        if (i == 0)
            j = 0xd716e7;
        else
        if (i == 1)
            j = 0xfffd33;
        else
        if (i == 2)
            j = 0x5eaf2f;
        else
            j = 0x88c8e8;
        // 50x50 ARGB pixels. Alpha 58 out of 255 makes the tile mostly transparent.
        int ai[] = new int[2500];
        alpha = 58;
        for (int k = 0; k < ai.length; k++)
            ai[k] = alpha << 24 | j;

        tileImage = Image.createRGBImage(ai, 50, 50, true);
    }

    private void clearTileImage() {
        tileImage = null;
    }

    private void drawTiles() {
        if (bonusCount < thresholds[6])
            return;
        // Covers a 240x320 area in 50-pixel steps: 5 columns by 7 rows, with the last row and
        // column clipped.
        for (int i = 0; i < 240; i += 50) {
            for (int j = 0; j < 320; j += 50)
                graphics.drawImage(tileImage, i, j, 0);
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
        int i = 0;
        for (int j = pageRanges[maxBranch * 3 + 0]; j <= pageRanges[maxBranch * 3 + 1]; j++)
            if (bestTimes[j] > 0)
                i++;

        if (i >= pageRanges[currentBranch * 3 + 1] - pageRanges[currentBranch * 3 + 0])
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
                k += sprites[1].getBaseHeight() + ((sprites[1].lineSpacing) << 1) - 2 + sprites[3].getFrameHeight(11);
            } else {
                // The last entry of a page is shown only when the page is full.
                if (pageFull != 0 || j != pageRanges[maxBranch * 3 + 1]) {
                    boolean flag = j == selectedIndex && (menuState != 5 || (frameCounter & 2) != 0 ? true : false);
                    int l;
                    if (menuState == 2 && j == healthMax) {
                        l = scoreTier(endFrames);
                        if (iconOffset != 0)
                            l--;
                    } else {
                        l = scoreTier(bestTimes[j]);
                    }
                    if (j == 0) {
                        String s = getText(0x12a);
                        drawFontText(flag ? 1 : 0, sprites[1], s, 120, k - 5 - 3, 17);
                        if (j == selectedIndex)
                            drawCenteredText(s, k);
                    } else {
                        String s1 = getText(c[j * 6 + 0] + 0x12b);
                        drawFontText(flag ? 1 : 0, sprites[1], s1, 120, k - 5 - 3, 17);
                        if (j == selectedIndex)
                            drawCenteredText(s1, k);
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
        if (highScores[currentMode].length == 4)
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
                cursor = cursorSub = scrollTop = 0;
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
                cursor = cursorSub = scrollTop = 0;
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
            cursorSub = 0;
            // Keeps the cursor inside the 9 visible rows. For example, cursor 9 gives scrollTop 1.
            if (cursor - scrollTop >= 9)
                scrollTop = cursor - 9 + 1;
            showLevel(0x18f + selectedIndex);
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
            cursorSub = 0;
            showLevel(0x18f + selectedIndex);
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
                    scrollDirection = -scrollDirection;
                    gameState = 5;
                }
                break;

            case 2:
                // Counts up by 2 each frame until it passes the stored best for entry healthMax.
                // Only then does the menu leave this state.
                int points = (endFrames += 2);
                if (points > bestTimes[healthMax]) {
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
                    showLevel(0x1a8 + currentBranch);
                    cursorSub = 0;
                    saveProgress();

                    return;
                }

                break;

            case 4:
                if (buttonState == 4) {
                    cursorSub = 1000;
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
        int totalSpan = (sprites[3]).getFrameWidth(3) + iconWidth;
        sprites[3].drawFrame(3 + iconOffset, (240 - totalSpan) >> 1, top - 11, 0);
        sprites[3].drawFrame(5 + iconOffset, 240 - ((240 - totalSpan) >> 1), top - 11, 0);
    }

    /**
     * updateParticles runs before the level is set, so it decrements and tests the previous drawY.
     */
    private void startParticles() {
        if (particles == null) {
            particles = new int[40];
        }
        updateParticles();
        setParticleLevel();
    }

    /**
     * drawY is the number of particle bursts left: 4, 2, 0 or 8 depending on phase.
     */
    private void setParticleLevel() {
        if (phase == 4) {
            drawY = 4;
            return;
        }
        if (phase == 2) {
            drawY = 2;
            return;
        }
        if (phase == 1) {
            drawY = 0;
            return;
        }
        drawY = 8;
    }

    private void stopParticles() {
        drawY = 0;
    }

    /**
     * Each call uses up one burst. The particles are re-randomised only while bursts remain, and
     * each set lasts 10 drawn frames.
     */
    private void updateParticles() {
        drawY--;
        if (drawY <= 0) {
            return;
        }
        // each entry packs four bytes: x offset, y offset, x step, y step
        for (int i = 0; i < particles.length; i++) {
            particles[i] = (particles[i] & -256) | ((byte) randomInRange(0, 6) & 0xff);
            particles[i] = (particles[i] & -65281) | ((byte) randomInRange(0, 6) & 0xff) << 8;
            particles[i] = (particles[i] & -16711681) | ((byte) randomInRange(1, 10) & 0xff) << 16;
            particles[i] = (particles[i] & 0xffffff) | ((byte) randomInRange(1, 10) & 0xff) << 24;
        }
        activeAction = 10;
    }

    private void clearParticles() {
        particles = null;
    }

    private void fadeParticles() {
        if (drawY <= 0) {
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
        activeAction--;
        if (activeAction <= 0) {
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
        drawZ = 15;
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
        drawZ--;
        if (drawZ <= 0) {
            resetStars();
        }
    }

    private void resetGame2() {
        menuBox = null;
        allCleared = false;
        clearParticles();
    }

    private void updateGame2() {

        updateScroller();

        if (animIndex2 == 0) {
            fadeParticles();
            animCounter += (int) frameDelta;
            // After 3000 ms of accumulated frame time this switches to screen 0 once.
            if (animCounter >= 3000) {
                animIndex2 = 1;
                setScreen(0);
            }
        }
    }

    private void updateScroller() {
        this.buttonSprites[activeSlot].drawFrame(0, 80, this.footer.getFrameHeight(0), 0);
        this.menuBox.buildImages(7, loadProgress, 160 + (this.menuBox.getFrameWidth(0) >> 1),
                this.footer.getFrameHeight(0) + this.menuBox.getFrameHeight(0), 0);
        // Advances one tile on odd frames only, and holds at the last tile.
        loadProgress += frameCounter & 1;
        if (this.menuBox.getTileCount(7) <= loadProgress) {
            loadProgress = this.menuBox.getTileCount(7) - 1;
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
        
        if (soundIndex == bestScore2) {
            bestScore2 = -1;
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
            int soundIndex = bestScore2;
            // 400 is Player.STARTED.
            return ((soundIndex < 0) ? false
                    : ((player == null) || (player.getState() != 400)) ? false : true);
        } catch (Exception exception) {
        }
        return false;
    }

    /**
     * Ignored while sound is off (retryFlag false). A pending request with a valid index wins over
     * later ones until playRequested runs.
     */
    private static void requestSound(int priority, int soundIndex) {
        if ((soundIndex < 0) || (!retryFlag)) {
            return;
        }
        
        if ((soundRequested) && (frameCount != -1)) {
            return;
        }
        
        frameCount = soundIndex;
        coinCount = priority;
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
                    mimeTypes[rowSpans[soundIndex]]);
            player.prefetch();
        } catch (Exception exception) {
            
        }
        // Null when loading or creating the player failed.
        return player;
    }

    private static void playRequested() {
        if ((retryFlag) && (frameCount >= 0)) {
            stopPlayer();
            // The player is kept only when the same sound is requested again. Otherwise it is
            // closed and rebuilt.
            if (bestScore2 != frameCount) {
                closePlayer();
            }

            soundRequested = false;
            try {
                if (player == null) {
                    player = createPlayer(frameCount);
                }
                Player player = GameCanvas.player;
                if (player != null) {
                    player.start();
                    defaultState = 60;
                    bestScore2 = frameCount;
                    System.currentTimeMillis();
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
            int soundIndex = bestScore2;
            if (soundIndex < 0) {
                return;
            }

            if (player != null) {
                defaultState = 60;

                Player p = player;
                if (p.getState() == Player.STARTED) {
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
        bestScore2 = -1;
        return;
    }

    private static void stopCurrent() {
        stopPlayer();
        return;
    }

    private static void setVolume(int level) {
        try {
            defaultState = level;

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
            int soundIndex = bestScore2;
            if (soundIndex < 0) {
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
        int soundIndex = bestScore2;
        if (soundIndex < 0) {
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
        defaultState = 0;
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
