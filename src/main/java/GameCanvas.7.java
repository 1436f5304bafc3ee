import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the rhythm game: updateScene scrolls the chart into gridBits and judges notes, and
 * the draw methods render the track, trails, meters and soft-key banner.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] rowSpans = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
   public static int selectedIndex = 0;
   /**
    * Read as triples: an inclusive range of five, then a number that rises by one for each range.
    */
   public static final int[] pageRanges = {0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322, 30, 34,
         323, 35, 39, 324, 40, 44, 325};
   /**
    * Song lengths in milliseconds, indexed by levelIndex2; drawTimeMeter uses them when
    * canContinue is false (195000 is 3 min 15 s).
    */
   public static final int[] timeLimits = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
   public static final int[] checkpoints = {0, 2, 10, 16, 29};
   /**
    * One row per keyLayout: five key masks tested with isHeld, one per lane from left to right.
    */
   public static final int[][] frameData = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
   public static int inputState;
   public static int scrollOffset;
   public static int menuIndex;
   public static Graphics g;
   public static int gameState;
   public static boolean paused;
   public static long frameDelta;
   public static boolean canContinue;
   public static int keyCode;
   public static int keyStates;
   public static int pendingScreen;
   public Image bitmap;
   public int frameTick;
   public static final int[] soundIds;
   public static Sprite[] sprites;
   public Sprite[] hudSprites;
   public int score;
   public int pressedLane;
   public int animFrame;
   /**
    * Pairs per lane: holdStates[lane*2] is a tile index for drawTile, or -1 for nothing drawn, and
    * the next entry is its second argument.
    */
   public int[] holdStates;
   public static boolean initialized;
   public int[] barStarts;
   public int[] lineTypes;
   public int[] barLengths;
   public int[] eventList;
   /**
    * Number of bars in the song chart.
    */
   public int barCount;
   public static int phase;
   public static int keyLayout;
   public int fxTimer;
   public int hudY;
   public int gridY;
   public int lineWidth;
   public int noteFrame;
   public int cellSize;
   public int bannerX;
   public int drawCurrentOption;
   public static long elapsedMs;
   public long deadlineMs;
   public boolean comboActive;
   public static boolean bonusActive;
   public int cellState;
   // Per row: two bits per lane from bit 12 downwards, bits 2-3 mark beat lines.
   public short[] gridBits;
   /**
    * Pairs per lane: [lane*2] is the head row of a hold trail and [lane*2+1] its tail row, with -1
    * meaning unset.
    */
   public int[] lastRecords;
   public byte[] cooldowns;
   /**
    * Per lane: 4 marks a note that is in the window but not yet judged, and 5 is never overwritten
    * by 4.
    */
   public byte[] hitStates;
   public byte[] laneKinds;
   public byte[] centerHit;
   public byte[] laneFlags;
   public static int bonus2;
   public int missCount;
   public int combo = 0;
   public int multiplier;
   public static int bonusCount;
   public int buttonY;
   public static int animIndex;
   public static int cursorY2;
   public int comboCount;
   public static int cursorPos;
   public static int bgmTrack;
   public int hasSpecialTiles;
   public static int[] thresholds;
   public int progressTicks;
   public int levelStep;
   public static int activeEvent;
   public static int startY;
   public boolean comboBreak;
   public int hitCount;
   public int alertTimer;
   public int bannerY;
   public int countdown2;
   public static int savedScore;
   public static int menuCursor;
   public boolean limitGrowth;
   public int speedFactor = 1;
   public int streakBest;
   public int levelIndex2;
   public int perfectCount;
   public int goodCount;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static int scrollY;
   public static int scrollMax;
   public static int defaultState;

   /**
    * Advances the chart by one frame: the grid holds 160 rows of 20 ms each, with row 159 at
    * elapsedMs - 360 and row 0 at elapsedMs + 2820.
    */
   private void updateScene() {
      updateAnimFrame();
      processInput();
      checkTimeout();
      // Negative elapsedMs is the count-in; at the first frame at or past zero the music starts
      // and the clock restarts at 0 so chart times line up with audio.
      if (!initialized && elapsedMs >= 0L) {
         phase = 2;
         if (canContinue) {
            requestSound(0, songTable[selectedIndex * 6 + 0]);
         } else {
            requestSound(0, this.levelIndex2);
         }

         setVolume(defaultState);
         initialized = true;
         elapsedMs = 0L;
      }

      long time = elapsedMs - 360L;

      // bannerX only moves forward, past bars whose end has passed, so later loops skip finished
      // bars.
      for (int bar = this.bannerX; bar < this.barCount && time > this.barStarts[bar] + this.barLengths[bar]; bar++) {
         this.bannerX++;
      }

      // eventList holds triples (start, type, duration) and must be sorted by start, because the
      // loop stops at the first future event.
      for (int event = this.drawCurrentOption; event < this.eventList.length / 3; event++) {
         if (time > this.eventList[event * 3] + this.eventList[event * 3 + 2]) {
            this.drawCurrentOption++;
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
               cursorPos = -1;
               onSpecialEvent();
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

         for (int event = this.drawCurrentOption; event < this.eventList.length / 3 && lookAhead > this.eventList[event * 3]; event++) {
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

         for (int bar = this.bannerX; bar < this.barCount && lookAhead > this.barStarts[bar]; bar++) {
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

      resolveHits();
      // animFrame cycles 0-3 and drives the shakes and flashes.
      this.animFrame = this.animFrame + 1 & 3;
      if (bonusCount <= 3) {
         this.progressTicks++;
         // Reads as (bonusCount + 1) * 2: with bonusCount 1 the counter runs 0-4.
         if (this.progressTicks > bonusCount + 1 << 1) {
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
         } else if (this.lineTypes[bar] == 5 || this.lineTypes[bar] == 6) {
            // Type 6 pays 2000 power once: the start flags comboBreak, and a later end check with
            // the flag still set pays it out.
            if (this.lineTypes[bar] == 6) {
               if (flagHit) {
                  this.comboBreak = true;
               } else if (this.comboBreak) {
                  this.comboBreak = false;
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
    * let its note pass and counts as a miss unless deadlineMs is set.
    */
   private void releaseLanes() {
      for (int lane = 0; lane < 5; lane++) {
         if (this.laneKinds[lane] == 0) {
            if (this.holdStates[lane << 1] == 1 && (this.gridBits[142] >> 12 - (lane << 1) & 3) == 0) {
               this.holdStates[lane << 1] = -1;
            }

            if (this.hitStates[lane] == 4 && this.deadlineMs == -1L) {
               if (phase == 2) {
                  this.bannerY = 48;
                  this.alertTimer = 30;
               }

               this.updateCombo(false, -1);
               setAudioEnabled(false);
               this.missCount++;
               this.comboBreak = false;
               this.cooldowns[lane] = 0;
            }

            this.hitStates[lane] = 0;
         }
      }
   }

   private void updateCombo(boolean hit, int bonusCursor) {
      // With limitGrowth a miss neither shows a result nor resets the combo.
      if (this.limitGrowth && !hit) {
         return;
      }

      showHitResult(hit);
      if (hit) {
         if (this.comboActive) {
            this.comboCount++;
         }

         this.combo++;
         // Every eighth hit in a row pays a bonus.
         if (this.combo - this.combo / 8 * 8 == 0) {
            this.score += this.multiplier * 20 << 1;
            addPower(20 * (this.combo / 8 + 1));
            animIndex = 10;
            cursorY2 = bonusCursor;
         }
      } else {
         this.combo = 0;
      }
   }

   /**
    * Draws the hold-note trails of the lanes.
    */
   private void drawNotes(boolean drawOpenEnds) {
      this.releaseLanes();

      for (int slot = 0; slot < 10; slot += 2) {
         if ((this.lastRecords[slot] != -1 || drawOpenEnds) && this.lastRecords[slot + 1] != -1) {
            int frame = slot >> 1;
            int palette = slot >> 1;
            this.gridY = fromFixedRound(this.lastRecords[slot + 1] * (this.cellSize - (142 - this.lastRecords[slot + 1] + 1)));
            this.gridY += 167;
            int top = this.gridY;
            int bottom;
            if (drawOpenEnds && this.lastRecords[slot] == -1) {
               bottom = 320;
            } else {
               this.gridY = fromFixedRound(this.lastRecords[slot] * (this.cellSize - (142 - this.lastRecords[slot] + 1)));
               this.gridY += 167;
               bottom = this.gridY;
            }

            // Once the head reaches the hit line, a held lane (cooldown > 0) runs the trail to the
            // screen bottom and asks for audio on, unless a drop already asked for off.
            if (this.lastRecords[slot] >= 142 || this.lastRecords[slot] == -1) {
               if (this.cooldowns[slot >> 1] > 0) {
                  frame = 5 + slot + (this.animFrame > 1 ? 0 : 1);
                  bottom = 320;
                  bgmTrack = bgmTrack != 2 ? 1 : 2;
               } else if ((this.gridBits[142] >> 12 - (slot >> 1 << 1) & 3) != 0 && this.laneFlags[slot >> 1] == 0) {
                  // An unheld hold at the hit line is skipped while still judgeable. Otherwise it
                  // is drawn in the last palette and audio is switched off.
                  if (this.hitStates[slot >> 1] == 5 || this.laneKinds[slot >> 1] != 0) {
                     continue;
                  }

                  palette = sprites[6].paletteCount - 1;
                  bgmTrack = 2;
                  this.comboBreak = false;
                  this.holdStates[slot] = -1;
               } else {
                  bottom = startY;
               }
            }

            if (bottom - top > 0) {
               // The first pass is widened upward by 3% of the tail row, at least 2 pixels (row
               // 100 gives 3), so the last-palette copy shows as a rim around the second pass.
               int trail = this.lastRecords[slot + 1] * 3 / 100;
               int padding = trail >= 2 ? trail : 2;
               g.setClip(0, top - padding, 240, bottom - top);
               sprites[6].setPalette(sprites[6].paletteCount - 1);
               sprites[6].drawFrame(frame, 120, 167, 0);
               g.setClip(0, top, 240, bottom - top);
               sprites[6].setPalette(palette);
               sprites[6].drawFrame(frame, 120, 167, 0);
            }

            this.lastRecords[slot] = -1;
            this.lastRecords[slot + 1] = -1;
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
      bgmTrack = 0;
      int previousRow = -1;

      for (int row = 159; row >= 0; row--) {
         if ((this.gridBits[row] >> 2 & 3) == 1 || (this.gridBits[row] >> 2 & 3) == 3) {
            g.setColor(16777215);
            this.gridY = fromFixedRound(row * (this.cellSize - (142 - row + 1)));
            computeCellSize();
            this.gridY += 167;
            g.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
            g.drawLine(120 - (this.lineWidth >> 1), this.gridY, 120 + (this.lineWidth >> 1), this.gridY);
            // Grey half-beat lines go midway between consecutive beat rows, and are extrapolated
            // one half step beyond the first and last beat rows.
            if (previousRow != -1) {
               g.setColor(9408399);
               if (previousRow + (previousRow - row) >= 160 && (this.gridBits[previousRow] >> 2 & 3) == 1) {
                  this.gridY = fromFixedRound((previousRow + (previousRow - row >> 1)) * (this.cellSize - (142 - (previousRow + (previousRow - row >> 1)) + 1)));
                  computeCellSize();
                  this.gridY += 167;
                  g.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
               }

               this.gridY = fromFixedRound((previousRow - (previousRow - row >> 1)) * (this.cellSize - (142 - (previousRow - (previousRow - row >> 1)) + 1)));
               computeCellSize();
               this.gridY += 167;
               g.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
               if (row - (previousRow - row) < 0) {
                  this.gridY = fromFixedRound((row - (previousRow - row >> 1)) * (this.cellSize - (142 - (row - (previousRow - row >> 1)) + 1)));
                  computeCellSize();
                  this.gridY += 167;
                  if (this.gridY >= 167) {
                     g.drawLine(120 - (this.lineWidth >> 1), this.gridY - 1, 120 + (this.lineWidth >> 1), this.gridY - 1);
                  }
               }
            }

            previousRow = row;
         }
      }

      for (int slot = 0; slot < 10; slot++) {
         this.lastRecords[slot] = -1;
      }

      // A hold body on row 0 has its tail above the grid, so the tail is taken as row 0.
      for (int lane = 0; lane < 5; lane++) {
         if ((this.gridBits[0] >> 12 - (lane << 1) & 3) == 2) {
            this.lastRecords[(lane << 1) + 1] = 0;
         }
      }

      for (int row = 0; row < 160; row++) {
         for (int lane = 0; lane < 5; lane++) {
            this.cellState = this.gridBits[row] >> 12 - (lane << 1) & 3;
            if (this.cellState == 1) {
               // A start is recorded as a trail head only when the row above is occupied. Lone
               // taps leave the pair unset.
               if (row <= 0 || (this.gridBits[row - 1] >> 12 - (lane << 1) & 3) != 0) {
                  this.lastRecords[lane << 1] = row;
                  if (this.lastRecords[(lane << 1) + 1] == -1) {
                     this.lastRecords[(lane << 1) + 1] = 0;
                  }
               }

               this.drawNotes(false);
            }

            if (this.cellState == 3) {
               this.lastRecords[(lane << 1) + 1] = row;
               this.drawNotes(false);
            }
         }
      }

      this.drawNotes(true);
      if (bgmTrack == 1) {
         setAudioEnabled(true);
      } else if (bgmTrack == 2) {
         setAudioEnabled(false);
      }

      g.setClip(0, 0, 240, 320);

      if (phase != 1) {
         for (int lane = -2; lane <= 2; lane++) {
            this.hudY = 120 + lane * sprites[5].getFrameWidth(14);
            // pressedLane is lane + 3, which keeps it non-zero for lane -2. It bounces the key up
            // 5 pixels, is negated, then drops it 5 pixels and is parked at -10.
            if (this.pressedLane == lane + 3) {
               this.hudY -= 5;
               this.pressedLane = -this.pressedLane;
            } else if (this.pressedLane == -(lane + 3)) {
               this.hudY += 5;
               this.pressedLane = -10;
            }

            if (this.hasSpecialTiles == 0 && (lane == -2 || lane == 2)) {
               sprites[5].setPalette(sprites[5].paletteCount - 2);
            } else {
               sprites[5].setPalette(lane + 2);
            }

            sprites[5].drawFrame(23, this.hudY, startY, 0);
            if (phase != 4 && phase != 3 && isHeld(frameData[keyLayout][lane + 2])) {
               sprites[5].drawFrame(14, 120 + lane * sprites[5].getFrameWidth(14), startY, 0);
            }
         }
      } else {
         drawAnimatedItems();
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

               sprites[5].drawFrame(this.noteFrame, this.hudY, this.gridY, 0);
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
            sprites[5].drawTile(this.holdStates[lane + 2 << 1], this.holdStates[(lane + 2 << 1) + 1], 120 + lane * sprites[5].getFrameWidth(14), startY, 0);
         }

         if (this.fxTimer != -1) {
            drawMenuItem(lane + 2);
         }
      }
   }

   private static void setScreen(int screen) {
      inputState = screen;
   }

   private static void drawScreenBanner() {
      if (sprites[3] == null && gameState != 0 || inputState == 20 || gameState == 5) {
         return;
      }

      if (inputState == 0 || inputState == 1 || inputState == 2) {
         sprites[3].drawFrame(1, 10, 318, 0);
      }

      if (inputState == 1) {
         sprites[3].drawFrame(0, 10, 320, 0);
      }

      if (inputState == 4) {
         sprites[3].drawFrame(0, 10, 320, 0);
      }

      if (inputState == 2 || inputState == 3) {
         sprites[3].drawFrame(2, 230, 318, 0);
      }
   }

   private void drawScorePanel() {
      g.setColor(0);
      g.fillRect(0, 0, 240, sprites[8].getFrameHeight(0));
      g.setColor(13986304);
      g.drawLine(0, sprites[8].getFrameHeight(0), 240, sprites[8].getFrameHeight(0));
      drawFontText(0, sprites[1], new StringBuffer().append("$").append(this.score).toString(), 238, 0, 24);
      drawFontText(0, sprites[1], new StringBuffer().append("").append(bonus2).toString(),
            150 - (sprites[1].getBaseHeight() + (sprites[1].lineSpacing << 1) - 2), 0, 17);
      sprites[8].drawFrame(0, 0, 0, 0);
      if (bonusCount <= 3 && this.progressTicks > bonusCount) {
         g.setColor(16711680);
         g.drawRoundRect(0, 0, sprites[8].getFrameWidth(0) - 2, sprites[8].getFrameHeight(0) - 2, 2, 2);
      }

      int level;
      if (bonusCount > 3) {
         level = 4 + this.levelStep * (bonusCount - 3);
      } else {
         // Evaluated as (levelStep * bonusCount) / 4.
         level = 4 + this.levelStep * bonusCount / 4;
      }

      int markerX = level * sprites[8].getFrameWidth(0) / 96;
      int jitter = this.animFrame > 1 ? 0 : 1;
      sprites[8].drawFrame(1, markerX - jitter, 0, 0);
      if (bonusCount <= 3 && this.progressTicks > bonusCount) {
         g.setColor(16711680);
         g.drawRect(0, 0, 239, 319);
      }
   }

   private void drawTimeMeter() {
      int markerY;
      if (elapsedMs < 0L) {
         markerY = 106 + (sprites[8].getFrameHeight(2) - 4);
      } else if (canContinue) {
         // The elapsed fraction of the song length moves the marker up from the meter bottom, and
         // the marker stops at y 106 once time runs past the length.
         markerY = 106 + (sprites[8].getFrameHeight(2) - 4) - fromFixedRound(toFixedPoint((int) elapsedMs) / songTable[selectedIndex * 6 + 2] * (sprites[8].getFrameHeight(2) - 4));
      } else {
         markerY = 106 + (sprites[8].getFrameHeight(2) - 4) - fromFixedRound(toFixedPoint((int) elapsedMs) / timeLimits[this.levelIndex2] * (sprites[8].getFrameHeight(2) - 4));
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
   private void drawSongBar() {
      int x = 210;
      // buttonY runs 0-6000. At full charge, or while bonusActive, the meter shakes by 0, 1, -1,
      // -2 pixels over animFrame.
      if (this.buttonY == 6000 || bonusActive) {
         x = 210 + (this.animFrame > 1 ? -this.animFrame + 1 : this.animFrame);
      }

      this.hudSprites[0].drawFrame(0, x, 160, 0);
      // The fill grows up from the frame's bottom edge at 160 + height/2; 3000 fills half the
      // frame.
      int fillHeight = this.buttonY * this.hudSprites[1].getFrameHeight(0) / 6000;
      g.setClip(0, 160 + (this.hudSprites[1].getFrameHeight(0) >> 1) - fillHeight, 240, fillHeight);
      if (this.buttonY == 6000) {
         x -= (this.animFrame > 1 ? -this.animFrame + 1 : this.animFrame) << 1;
      }

      this.hudSprites[1].drawFrame(0, x, 160, 0);
      g.setClip(0, 0, 240, 320);
      if (phase != 2) {
         return;
      }

      // When full, text 50 shows for 40 frames, then text 51. Leaving full resets the countdown.
      if (this.buttonY == 6000) {
         if (this.countdown2 == -1) {
            this.countdown2 = 40;
         }

         if (this.countdown2 > 0) {
            this.countdown2--;
            drawFontWrapped(0, sprites[2], getText(50), 120, 80, 3);
            return;
         }

         drawFontWrapped(0, sprites[2], getText(51), 120, 80 - (sprites[2].getBaseHeight() << 1) + 30, 3);
         return;
      }

      this.countdown2 = -1;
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
}
