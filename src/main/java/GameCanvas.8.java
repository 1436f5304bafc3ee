import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

   public static int           currentLevel    = 0;
   public static final int[]   pageRanges      = { 0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322, 30, 34, 323, 35, 39, 324, 40, 44, 325 };
   public static final int[]   timeLimits      = { 195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000 };
   public static final int[][] frameData       = { { 2, 4112, 17444, 8256, 8 }, { 4240, 2, 17444, 8, 8768 } };
   public static int           frameDelay;
   public static int           currentMode;
   public static int           cursor;
   public static final int[][] stageTable;
   public static Graphics      screenGraphics;
   public static int           gameState;
   public static boolean       needsRepaint;
   public static boolean       paused;
   public static long          frameElapsed;
   public static boolean       canContinue;
   public static Image         backgroundImage;
   public static int           frameCount;
   public static int           tickCount;
   public static Graphics3D    graphics3D;
   public int                  drawX;
   public int                  drawY;
   public int                  lastHeight;
   public SpriteSheet          footer;
   public static int           countdown;
   public static int           iconOffset;
   public static int           activeSlot;
   public static SpriteSheet[] sprites;
   public SpriteSheet[]        hudSprites;
   public int[]                slotData;
   public static int           phase;
   public static int           bonusCount2;
   public static int           difficulty;
   public int                  drawZ;
   public int                  gridX;
   public int                  gridY;
   public static long          elapsedMs;
   public long                 deadlineMs;
   public static boolean       bonusActive;
   public static int           bonus2;
   public static int           activateMenuItem;
   public int                  combo           = 0;
   public int                  baseMultiplier;
   public static int           bonusCount;
   public int                  buttonY;
   public static int           cursorX3;
   public static int           cursorY2;
   public int                  frameIndex;
   public int                  alertTimer;
   public int                  bannerTimer;
   public int                  textId;
   public int                  bannerY;
   public static int           lastTick;
   public static int           bonusCounter;
   public byte[]               levelBytes;
   public static int           bgOffset;
   public static int           fadeLevel;
   public static SpriteSheet   helpBox;
   public static int           activeLevel;
   public static int           textLineCount;
   public static int           cooldown;
   public static int           lastSave;
   public static int           boxWidth;
   public static int           boxX;
   public static int           lastKeyState;
   public boolean              limitGrowth;
   public boolean              allUnlocked;
   public int                  fillCount;
   public int                  inputEnabled    = 1;
   public int                  difficultyLevel;
   public int                  levelIndex2;
   public static int[]         bestTimes;
   public static int           menuTimer;
   public static int           buttonState;
   public static int           keysHeld;
   public static int           autoRepeat;
   private static int          lastSavedScore;
   private static int          savedState;
   public int                  itemX;
   public int                  itemY;
   public int                  itemWidth;
   public static int           menuState;
   public int                  itemHeight;
   public static int           debugLevel;
   public int                  levelX;
   public int                  levelY;
   public int                  levelWidth;
   public static int           hitCount;
   public int                  levelHeight;
   public static boolean       retryFlag;
   public static int           coinCount;
   public static int           coinCount2;
   public static int           bestScore;
   public static int           fadeTimer;
   public static int           defaultState;
   public static int           bgScroll;

   private void drawIntroTimer() {
      if (phase == 3) {
         return;
      }
      if (cursorX3 > 0) {
         int frame = cursorX3 % sprites[5].getTileCount(2);
         if (bonusActive) {
            for (int i = 0; i < 5; i++) {
               if ((10 - cursorX3 < 5 || i == 2) && ((10 - cursorX3 == i) || 10 - cursorX3 >= 5) && cursorX3 > 8) {
                  layoutCell(i, 141);
                  sprites[5].setPalette(i);
                  sprites[5].drawTile(2, frame, gridX, gridY, 0);
               }
            }
         } else {
            int paletteIndex = 0;
            if ((slotData[cursorY2 << 1] != -1) && (cursorX3 > 8)) {
               layoutCell(cursorY2, 141);
               sprites[5].setPalette(cursorY2);
               sprites[5].drawTile(2, frame, gridX, gridY, 0);
            }
            int messageIndex;
            if ((messageIndex = 35 + (combo / 8 - 1)) > 38) {
               messageIndex = 38;
            }
            if (messageIndex < 35) {
               messageIndex = 35;
            }
            if (buttonY == 6000) {
               drawFontText(0, sprites[1], getText(messageIndex), 120, sprites[8].getFrameHeight(0) + (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 3);
            } else {
               drawFontText(0, sprites[1], getText(messageIndex), 120, 80, 3);
            }
         }
         cursorX3--;
         return;
      }
      cursorY2 = -1;
   }

   private static void handleMenuInput() {
      if (wasPressed(32768)) {
         lastTick = 0;
      } else if (wasPressed(65536) || wasReleased(16416)) {
         if (cursor == 1) {
            bonusCount2 = (bonusCount2 + 1) & 1;
         } else if (cursor == 0) {
            retryFlag = !retryFlag;
            if (retryFlag) {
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
      int menuHeight = 0;
      int palette    = (cursor == 0) ? 1 : 0;
      String text;
      if (retryFlag) {
         text = new StringBuffer().append(getText(26)).append(" ").append(getText(22)).toString();
      } else {
         text = new StringBuffer().append(getText(26)).append(" ").append(getText(23)).toString();
      }
      drawFontText(palette, sprites[1], text, 60 + sprites[3].getFrameWidth(3), 106, 20);
      menuY += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2;
      palette = (cursor == 1) ? 1 : 0;
      text    = new StringBuffer().append(getText(25)).append(" ").append(bonusCount2 + 1).toString();
      drawFontText(palette, sprites[1], text, 60 + sprites[3].getFrameWidth(3), 106 + menuY, 20);
      sprites[3].drawFrame(3 + iconOffset, 60, 106 + (cursor * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2)) + (sprites[3].getFrameHeight(3) >> 1), 0);
   }

   private void handleMenuSelect() {
      if ((wasPressed(32768)) || ((wasPressed(65536) || wasReleased(16416)) && frameIndex == 0)) {
         prepareExit();
      } else if (wasPressed(65536) || wasReleased(16416)) {
         if (frameIndex == 6) {
            lastTick = 3;
            setMode(2);
         } else if (frameIndex == 3) {
            setMode(2);
            lastTick = 4;
         } else if (frameIndex == 4) {
            lastTick = 2;
            setMode(2);
         } else if (frameIndex == 2) {
            lastTick = 5;
            cursor   = 0;
         } else if (frameIndex == 5) {
            lastTick = 6;
            setMode(2);
         } else if (frameIndex == 1) {
            setScreen(3);
            clearMenuBackground();
            cursor       = 0;
            bonusCounter = 0;
            System.gc();
            lastHeight   = frameDelay;
            lastTick     = 1;
         }
      }
      if (wasPressed(1028)) {
         frameIndex = ((frameIndex == 0) ? 6 : (frameIndex - 1));
      } else if (wasPressed(2304)) {
         frameIndex = ((frameIndex == 6) ? 0 : (frameIndex + 1));
      }
   }

   private void clearMenuBackground() {
      renderFrame();
      screenGraphics.setColor(5767168);
      screenGraphics.fillRect(0, 106 - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 240, 9 * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + 14);
      screenGraphics.setColor(16777215);
      screenGraphics.drawRect(0, 106 - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 239, 9 * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) + 14);
   }

   private void drawMainMenu() {
      if (lastTick != 1 && lastTick != 5) {
         clearMenuBackground();
         int menuY      = 0;
         int menuHeight = 0;
         int palette    = (frameIndex == 0) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(28), 60 + sprites[3].getFrameWidth(3), 106, 20);
         menuY += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (frameIndex == 1) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(32), 60 + sprites[3].getFrameWidth(3), 106 + menuY, 20);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (frameIndex == 2) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(24), 60 + sprites[3].getFrameWidth(3), 106 + menuY, 20);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (frameIndex == 3) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(29), 60 + sprites[3].getFrameWidth(3), 106 + menuY, 20);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (frameIndex == 4) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(30), 60 + sprites[3].getFrameWidth(3), 106 + menuY, 20);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (frameIndex == 5) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(33), 60 + sprites[3].getFrameWidth(3), 106 + menuY, 20);
         menuY  += sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4;
         palette = (frameIndex == 6) ? 1 : 0;
         drawFontText(palette, sprites[1], getText(31), 60 + sprites[3].getFrameWidth(3), 106 + menuY, 20);
         sprites[3].drawFrame(3 + iconOffset, 60, 106 + (frameIndex * (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2 + 4)) + (sprites[3].getFrameHeight(3) >> 1), 0);
      }
   }

   private void setSlide(int slideIndex) {
      alertTimer = 60;
      textId     = slideIndex;
   }

   private void drawSlide() {
      if (phase == 3) {
         return;
      }
      if (alertTimer > 0) {
         layoutCell(2, 142);
         drawFontText(0, sprites[1], getText(textId), gridX, gridY - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2) - (30 - alertTimer), 3);
         alertTimer -= 2;
      }
   }

   private void drawHint() {
      if (bannerY == -1) {
         return;
      }
      int y;
      if ((difficulty == 5) && (phase == 4)) {
         y = 214;
      } else {
         y = 106;
      }
      drawFontText(0, sprites[2], getText(bannerY), 120, y, 3);
   }

   private static void drawResultText() {
      if (-elapsedMs > 300L) {
         int palette = 0;
         sprites[2].drawText(getText(43), 120, 64, 3);
         sprites[2].drawText(getText(42), 120, 64 + (sprites[2].getBaseHeight() + sprites[2].lineSpacing << 1), 3);
         sprites[2].drawText(getText(41), 120, 64 + (sprites[2].getBaseHeight() + sprites[2].lineSpacing << 1) + (sprites[2].getBaseHeight() + sprites[2].lineSpacing << 1), 3);
         return;
      }
      sprites[2].drawText(getText(44), 120, 106, 3);
   }

   private void drawCountdown() {
      if (bannerTimer > 0 && (bannerY != -1)) {
         sprites[1].setPalette(0);
         sprites[1].drawText(getText(bannerY), 239, 160 + (hudSprites[0].getFrameHeight(0) >> 1) - 0, 9);
         bannerTimer--;
      } else if ((deadlineMs == -1L) && (phase != 4)) {
         bannerY = -1;
      }
      baseMultiplier = (combo / 8 + 1);
      baseMultiplier = Math.min(baseMultiplier, 5);
      if (baseMultiplier > 1) {
         drawFontText(0, sprites[1], new StringBuffer().append("X").append(baseMultiplier).toString(), 239, 160 + (hudSprites[0].getFrameHeight(0) >> 1) - 0 + (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 9);
      }
   }

   private void drawBonusText() {
      if (bonusCounter + 98 < 100) {
         drawTextLine(1, getText(97), 120, 106, 3);
      } else if (bonusCounter + 98 < 103) {
         drawTextLine(1, getText(99), 120, 106, 3);
      } else if (bonusCounter + 98 < 105) {
         drawTextLine(1, getText(102), 120, 106, 3);
      } else if (bonusCounter + 98 < 112) {
         drawTextLine(1, getText(104), 120, 106, 3);
      } else {
         drawTextLine(1, getText(111), 120, 106, 3);
      }
      drawCenteredText(0, getText(bonusCounter + 98), 120, 160 + ((bonusCounter + 98 == 100) ? 15 : 0), 240, sprites[0].getBaseHeight() + sprites[0].lineSpacing << 1, 0);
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
      levelBytes = takeChunk(0);
      sprites[0].load(takeChunk(1), 0);
      clearResources();
      SpriteSheet.setFontMap(levelBytes);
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
      sprites[0].drawWrappedText(text, lines, x, y, startLine, ((currentMode == 11) ? ((320 - footer.getFrameHeight(1) - sprites[3].getFrameHeight(15) - footer.getFrameHeight(0) + 0) / (sprites[0].getBaseHeight() + sprites[0].lineSpacing)) : (((currentMode != 12) && (lastTick != 1)) ? 3 : 6)), align);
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
      sheet.drawWrappedText(text, sheet.wrapText(text, 240), x, y, 0, 3 + (((currentMode != 12) && (lastTick != 1)) ? 0 : 3), align);
   }

   // draws each space-separated word on its own line
   private void drawFontWrapped(int index, SpriteSheet sheet, String text, int x, int y, int align) {
      int start = 0;
      int v     = 0;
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
      sprites[2].drawWrappedText(text, line, x, y, startLine, 3 + (((currentMode != 12) && (lastTick != 1)) ? 0 : 3), align);
   }

   // vertically centres the visible lines of the wrapped text around y
   private void drawCenteredText(int index, String text, int x, int y, int width, int height, int startLine) {
      short[] line;
      int lineCount  = (line = sprites[0].wrapText(text, width))[0];
      int linesDrawn = 3 + (((currentMode != 12) && (lastTick != 1)) ? 0 : 3);
      if (lineCount - startLine < 3 + (((currentMode != 12) && (lastTick != 1)) ? 0 : 3)) {
         lineCount -= startLine;
      }
      if ((linesDrawn == -1) || (linesDrawn > lineCount)) {
         linesDrawn = lineCount;
      }
      drawTextBlock(index, text, x, y - ((sprites[0].getBaseHeight() + sprites[0].lineSpacing + 4) * linesDrawn >> 1), width, height, startLine, 17);
   }

   private static String formatMessage(int messageId) {
      String result = null;
      String source = getText(messageId);
      int    count  = 0;
      int    index;
      for (index = source.indexOf("NAME"); index != -1; index = source.indexOf("NAME")) {
         if (result == null) {
            result = getText(84 + activeSlot);
         }
         source = new StringBuffer().append(source.substring(0, index)).append(result).append(source.substring(index + "NAME".length())).toString();
      }
      for (; (index = source.indexOf("VERSION")) != -1; source = new StringBuffer().append(source.substring(0, index)).append(((MIDlet) GloftGILG.instance).getAppProperty("MIDlet-Version")).append(source.substring(index + "VERSION".length())).toString()) {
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
      activeLevel = -1;
   }

   private static void updateProgress2() {
      if (helpBox != null) {
         cooldown = -helpBox.getFrameWidth(0);
      }
      lastSave = 2;
   }

   private void showLevel(int id) {
      startLevel(id, false);
   }

   private void startLevel(int level, boolean reverse) {
      activeLevel  = level;
      bgOffset     = 0;
      fadeLevel    = 0;
      boxWidth     = (reverse ? 236 : 116);
      lastKeyState = 0;
      boxX         = (reverse ? 120 : (helpBox.getFrameWidth(0) + 60 - 0));
      if ((activeLevel != -1) && (stageTable[currentMode][2] != 2)) {
         short[] line  = sprites[0].wrapText(formatMessage(activeLevel), boxWidth);
         textLineCount = line[0];
         return;
      }
      textLineCount = 0;
   }

   private void updateHold() {
      fadeLevel += (int) frameElapsed;
      if ((fadeLevel > 500) || (textLineCount <= 3)) {
         if (wasReleased(16416) || wasPressed(65536)) {
            if (3 >= textLineCount - bgOffset) {
               handleOption();
            } else {
               bgOffset += 3;
               fadeLevel = 0;
            }
         }
      }
   }

   private static void updateProgressBar() {
      if (lastSave < 56) {
         lastSave += 11;
         if (lastSave > 56) {
            lastSave = 56;
            return;
         }
      } else if (cooldown < 0) {
         if (helpBox != null) {
            cooldown += helpBox.getFrameWidth(0) / 5;
            if (cooldown <= 0) {
               return;
            }
         }
         cooldown = 0;
      }
   }

   private void drawResultPanel() {
      if ((activeLevel == -1) || ((stageTable[currentMode][2] == 2) && (menuState != 1))) {
         return;
      }
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 264 + (3 - footer.getFrameHeight(1)) - 4, 240, lastSave + 4);
      screenGraphics.setColor(16777215);
      screenGraphics.drawRect(0, 264 + (3 - footer.getFrameHeight(1)) - 4, 239, lastSave + 4);
      if (lastSave != 56 || cooldown != 0) {
         return;
      }
      if ((stageTable[currentMode][2] != 2) && (stageTable[currentMode][2] != 7)) {
         drawCenteredText(0, formatMessage(activeLevel), boxX, 292 + (3 - footer.getFrameHeight(1)), boxWidth, 52, bgOffset);
         drawDeathText();
         return;
      }
      if (menuState == 3) {
         return;
      }
      int y = 264 + (3 - footer.getFrameHeight(1)) + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 1) - 4;
      if (canContinue) {
         int textId;
         if (currentLevel == 0) {
            textId = 298;
         } else {
            textId = levelStats[(currentLevel) * 6 + 0] + 399;
         }
         drawTextLine(0, getText(textId), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y - 2, 20);
      } else {
         drawTextLine(0, getText(399 + cursor), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y - 2, 20);
      }
      y += sprites[0].getBaseHeight() + sprites[0].lineSpacing + 2 - 0;
      int text = 0;
      if (canContinue) {
         if (levelStats[(currentLevel) * 6 + 1] == 10) {
            text = 0;
         } else if (levelStats[(currentLevel) * 6 + 1] == 5) {
            text = 1;
         } else {
            text = 2;
         }
      } else {
         text = difficultyLevel;
      }
      drawTextLine(0, getText(text + 417), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y - 2, 20);
      y += sprites[0].getBaseHeight() + sprites[0].lineSpacing + 2 - 0;
      drawTextLine(0, getText(420), sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2, y, 20);
      if (canContinue) {
         drawTextLine(0, formatScore(bestTimes[currentLevel + levelStats.length / 6]), 239, y, 24);
         return;
      }
      drawTextLine(0, formatScore(bestTimes[(levelStats.length / 6 << 1) + difficultyLevel * 8 + cursor]), 239, y, 24);
   }

   private void drawProgress2() {
      if (activeLevel == -1) {
         return;
      }
      if ((stageTable[currentMode][2] != 2) && (stageTable[currentMode][2] != 7) && (stageTable[currentMode][2] != 13)) {
         helpBox.drawFrame(0, cooldown - lastKeyState, 320 + (3 - footer.getFrameHeight(1)), 0);
      }
      updateProgressBar();
   }

   private void drawDeathText() {
      if ((fadeLevel > 500) && (iconOffset == 0)) {
         screenGraphics.setColor(16711680);
         drawTextLine(0, "...", 236, 264 + (3 - footer.getFrameHeight(1)) + 56 - (sprites[0].getBaseHeight() + sprites[0].lineSpacing), 24);
      }
   }

   private void resetInput() {
      limitGrowth  = false;
      allUnlocked  = false;
      fillCount    = 0;
      inputEnabled = 1;
      for (int i = 1; i < 5; i++) {
         inputEnabled *= 10;
      }
   }

   private void saveScore() {
      if ((gameState == 8) && (phase == 2)) {
         if (canContinue) {
            elapsedMs = levelStats[(currentLevel) * 6 + 2];
         } else {
            elapsedMs = timeLimits[levelIndex2];
         }
         bonus2 = activateMenuItem;
      }
   }

   private void clearScore() {
      if ((gameState == 8) && (phase == 2)) {
         bonusCount = -1;
         advanceProgress(false);
      }
   }

   private void pressUp() {
      limitGrowth = true;
   }

   private void releaseUp() {
      limitGrowth = false;
   }

   private void appendDigit(int digit) {
      fillCount = fillCount % inputEnabled;
      fillCount = fillCount * 10 + digit;
   }

}
