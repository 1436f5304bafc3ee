import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	public static int levelIndex;
	public static int activeSlot;
	public static int bonusCount2;
	public static int bonusScore;
	// bit mask: one bit per stage whose description is unlocked
	public static int cursorRow;
	public static int ready;
	public static int bestValue;
	public static int comboPercent;
	public static boolean hasExtras;
	private static int lastSavedScore;
	private static int lastLoadedScore;

	public static SpriteSheet[] sprites;
	public SpriteSheet[] buttonSprites;
	public static SpriteSheet[] nodeSprites;
	public SpriteSheet footer;

	public int scrollOffset;

	public static int cursorSub;
	public static int scrollTop;

	public static int menuTimer;
	public static int[] bestTimes;
	public static int currentBranch;
	public static int iconOffset;
	public static int musicCounter = 0;
	public static int cursor;

	public static Random random;
	public static byte[][] resourceChunks;
	public static String loadedResourcePath;

	// triples: first stage, last stage, title text id
	public static final int[] pageRanges = {
			0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320,
			20, 24, 321, 25, 29, 322, 30, 34, 323, 35, 39, 324, 40, 44, 325
	};

	public static int currentLevel = 0;
	public static Layer[] layers;

	public boolean allUnlocked;
	// digits typed so far for a cheat code
	public int cheatCode;

	private static RecordStore recordStore;

	public static Graphics screenGraphics;
	public static boolean wasHidden;
	public static boolean paused;
	public static long frameStartTime;
	public int fillCount;
	public int inputEnabled = 1;
	public static int currentMode;
	public static Image backgroundImage;
	public static byte[][] rawBlocks;
	public static Graphics3D graphics3D;
	public static byte[][] textChunks;
	public static short[][] chunkOffsets;

	private void dispatchAction() {
		// An unmatched code is kept, not cleared.
		switch (cheatCode) {
			case 77777:
				applyCheat77777();
				cheatCode = 0;
				break;
			case 77997:
				applyCheat77997();
				cheatCode = 0;
				return;
			case 79797:
				// mark every stage but the last as cleared
				allUnlocked = true;
				for (int i = 0; i < stageData.length / 6 - 1; i++) {
					bestTimes[i] = 1;
				}
				cheatCode = 0;
				return;
			case 99779:
				applyCheat99779();
				cheatCode = 0;
				return;
			case 99999:
				applyCheat99999();
				cheatCode = 0;
				return;
			default:
				break;
		}
	}

	private void handleInput() {
		if (inputEnabled == 0) {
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
			cursorSub = 0;
			showLevel(399 + cursor);
		} else if (wasPressed(1028)) {
			cursor--;
			if (cursor < 0) {
				cursor = 7;
			}
			cursorSub = 0;
			showLevel(399 + cursor);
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
		getText(299 + cursor);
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
		bestTimes = new int[(stageData.length / 6 << 1) + 24];
		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = 0;
		}
		currentBranch = 0;
	}

	/**
	 * Stages pageRanges[3b] to pageRanges[3b+1] must all have a non-zero entry in bestTimes[0..n).
	 */
	private static boolean isGroupComplete() {
		if (currentBranch >= pageRanges.length / 3 - 1) {
			return false;
		}
		int count = 0;
		for (int j = pageRanges[currentBranch * 3 + 0]; j <= pageRanges[currentBranch * 3 + 1]; j++) {
			if (bestTimes[j] > 0) {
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
		int iconIndex;
		// cursorRow has one bit per node, so bits 0..22 are used here.
		if ((cursorRow & 1 << cursor) != 0) {
			iconIndex = 374 + cursor;
			name = getText(351 + cursor);
			drawTextLine(0, name, 120, footer.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		} else {
			iconIndex = 397;
			name = getText(398);
			drawTextLine(0, name, 120, footer.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		}
		nodeSprites[cursor].drawFrame(
				0, 120, 160, 0);
		String info = getText(iconIndex);
		drawWrappedText(0, info, 120, 320 - footer.getFrameHeight(0) - 0, 216, (sprites[0].getBaseHeight() + sprites[0].lineSpacing) * 10, 0, Graphics.TOP | Graphics.HCENTER);
		name = "" + (cursor + 1) + "/" + 23;
		drawTextLine(0, name, 120, 320 - (sprites[0].getBaseHeight() + sprites[0].lineSpacing) - footer.getFrameHeight(1), Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawStaticIcons() {
		sprites[3].drawFrame(5 + iconOffset, 60, 160, 0);
		sprites[3].drawFrame(3 + iconOffset, 180, 160, 0);
	}

	private void drawHud() {
		drawTextLine(0, getText(346), 120, footer.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		nodeSprites[stageData[currentLevel * 6 + 4]].drawFrame(
				0, 60, footer.getFrameHeight(0) + (buttonSprites[activeSlot].getFrameHeight(0) >> 1) + (nodeSprites[stageData[currentLevel * 6 + 4]].getFrameHeight(0) >> 1) - 0, 0);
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
		// The record holds 12 + n + 4n + 96 bytes, with n = stageData.length / 6. For example, 45
		// stages give 333. A record of any other length resets progress.
		if ((data = readRecord("GLEGENDS_3D")) != null
				&& data.length == 12 + stageData.length / 6 + stageData.length / 6 * 4 + 96) {
			for (int i = 0; i < data.length; i++) {
				// Byte 2 is skipped because saveProgress never writes it.
				if (data[i] != 0 && i != 2) {
					hasExtras = true;
					break;
				}
			}
			ready = data[0];
			currentLevel = data[1];
			// Ints are stored little-endian, low byte first.
			bonusScore = data[3] & 0xFF;
			bonusScore |= (data[4] & 0xFF) << 8;
			bonusScore |= (data[5] & 0xFF) << 16;
			bonusScore |= (data[6] & 0xFF) << 24;
			cursorRow = data[7] & 0xFF;
			cursorRow |= (data[8] & 0xFF) << 8;
			cursorRow |= (data[9] & 0xFF) << 16;
			cursorRow |= (data[10] & 0xFF) << 24;
			bonusCount2 = data[11];
			for (int i = 0; i < pageRanges.length / 3; i++) {
				if (currentLevel >= pageRanges[i * 3 + 0] && currentLevel <= pageRanges[i * 3 + 1]) {
					musicCounter = i;
					break;
				}
			}
			for (int i = 0; i < stageData.length / 6; i++) {
				bestTimes[i + stageData.length / 6] = data[12 + stageData.length / 6 + i * 4] & 0xFF;
				bestTimes[i + stageData.length / 6] |= (data[12 + stageData.length / 6 + i * 4 + 1] & 0xFF) << 8;
				bestTimes[i + stageData.length / 6] |= (data[12 + stageData.length / 6 + i * 4 + 2] & 0xFF) << 16;
				bestTimes[i + stageData.length / 6] |= (data[12 + stageData.length / 6 + i * 4 + 3] & 0xFF) << 24;
			}
			for (int i = 0; i < 24; i++) {
				bestTimes[i + (stageData.length / 6 << 1)] = data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4] & 0xFF;
				bestTimes[i + (stageData.length / 6 << 1)] |= (data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4 + 1] & 0xFF) << 8;
				bestTimes[i + (stageData.length / 6 << 1)] |= (data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4 + 2] & 0xFF) << 16;
				bestTimes[i + (stageData.length / 6 << 1)] |= (data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4 + 3] & 0xFF) << 24;
			}
			for (int i = 0; i < stageData.length / 6; i++) {
				// This reads a signed byte, so only values 1..127 count as cleared. currentBranch
				// ends on the page of the last cleared stage.
				bestTimes[i] = data[i + 12];
				if (bestTimes[i] > 0) {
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
				if (bestValue < stageData[i * 6 + 3]) {
					bestValue = stageData[i * 6 + 3];
				}
			}
			bestValue--;
			updateCompletion();
			return;
		}
		resetProgress();
	}

	private void saveProgress() {
		byte[] data;
		(data = new byte[12 + stageData.length / 6 + stageData.length / 6 * 4 + 96])[0] = (byte) ready;
		// Byte 1 saves the first uncleared stage of the current page. It stays 0 when the whole
		// page is cleared.
		for (int i = pageRanges[currentBranch * 3 + 0]; i <= pageRanges[currentBranch * 3 + 1]; i++) {
			if (bestTimes[i] == 0) {
				data[1] = (byte) i;
				break;
			}
		}
		data[3] = (byte) (bonusScore & 0xFF);
		data[4] = (byte) ((bonusScore & 0xFF00) >> 8);
		data[5] = (byte) ((bonusScore & 0xFF0000) >> 16);
		data[6] = (byte) ((bonusScore & 0xFF000000) >> 24);
		data[7] = (byte) (cursorRow & 0xFF);
		data[8] = (byte) ((cursorRow & 0xFF00) >> 8);
		data[9] = (byte) ((cursorRow & 0xFF0000) >> 16);
		data[10] = (byte) ((cursorRow & 0xFF000000) >> 24);
		data[11] = (byte) bonusCount2;
		for (int i = 0; i < stageData.length / 6; i++) {
			data[i + 12] = (byte) bestTimes[i];
		}
		for (int i = 0; i < stageData.length / 6; i++) {
			data[12 + stageData.length / 6 + i * 4] = (byte) (bestTimes[i + stageData.length / 6] & 0xFF);
			data[12 + stageData.length / 6 + i * 4 + 1] = (byte) ((bestTimes[i + stageData.length / 6] & 0xFF00) >> 8);
			data[12 + stageData.length / 6 + i * 4 + 2] = (byte) ((bestTimes[i + stageData.length / 6] & 0xFF0000) >> 16);
			data[12 + stageData.length / 6 + i * 4 + 3] = (byte) ((bestTimes[i + stageData.length / 6] & 0xFF000000) >> 24);
		}
		for (int i = 0; i < 24; i++) {
			data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4] = (byte) (bestTimes[i + (stageData.length / 6 << 1)] & 0xFF);
			data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4 + 1] = (byte) ((bestTimes[i + (stageData.length / 6 << 1)] & 0xFF00) >> 8);
			data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4 + 2] = (byte) ((bestTimes[i + (stageData.length / 6 << 1)] & 0xFF0000) >> 16);
			data[12 + stageData.length / 6 + stageData.length / 6 * 4 + i * 4 + 3] = (byte) ((bestTimes[i + (stageData.length / 6 << 1)] & 0xFF000000) >> 24);
		}
		writeRecord("GLEGENDS_3D", data);
		hasExtras = true;
		updateCompletion();
	}

	private static void updateCompletion() {
		int count = stageData.length / 6;
		for (int j = 0; j < stageData.length / 6; j++) {
			if (bestTimes[j] == 0) {
				count--;
			}
		}
		// Integer division truncates, so 10 of 45 stages gives 22.
		comboPercent = count * 100 / (stageData.length / 6);
	}

	private void resetProgress() {
		if (bestTimes != null) {
			for (int i = 0; i < bestTimes.length; i++) {
				bestTimes[i] = 0;
			}
		}
		currentBranch = 0;
		bestValue = 0;
		currentLevel = 0;
		musicCounter = 0;
		levelIndex = 0;
		bonusScore = 0;
		activeSlot = -1;
		bonusCount2 = 0;
		ready = 0;
		cursorRow = 0;
		// cursorRow was just zeroed, so every stage node takes palette 1. Stages whose node index
		// is -1 have no node.
		if (nodeSprites != null) {
			for (int i = 0; i < stageData.length / 6; i++) {
				if (stageData[i * 6 + 4] != -1) {
					if ((cursorRow & 1 << stageData[i * 6 + 4]) != 0) {
						nodeSprites[stageData[i * 6 + 4]].setPalette(0);
					} else {
						nodeSprites[stageData[i * 6 + 4]].setPalette(1);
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
		drawSmallText(0, getText(pageRanges[musicCounter * 3 + 2]), 120, 106, 240, 20, 0, Graphics.TOP | Graphics.HCENTER);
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
			InputStream is = "a".getClass().getResourceAsStream(path);
			// menuTimer holds the chunk count read from the pack header.
			menuTimer = is.read() & 0xFF;
			menuTimer += (is.read() & 0xFF) << 8;
			int[] offsets = new int[menuTimer];
			for (int i = 0; i < menuTimer; i++) {
				offsets[i] = is.read() & 0xFF;
				offsets[i] += (is.read() & 0xFF) << 8;
				offsets[i] += (is.read() & 0xFF) << 16;
				offsets[i] += (is.read() & 0xFF) << 24;
			}
			resourceChunks = new byte[menuTimer][];
			// Chunk i spans offsets[i] to offsets[i+1], so the last offset only marks the end and
			// the last slot stays null. A chunk of zero or negative size is neither read nor
			// skipped.
			for (int i = 0; i < menuTimer - 1; i++) {
				int size;
				if ((size = offsets[i + 1] - offsets[i]) <= 0) {
					continue;
				}
				// 1L << i uses i mod 64, so only 64 mask bits exist, and -1L keeps every chunk.
				if ((mask & 1L << i) != 0L) {
					resourceChunks[i] = new byte[size];
					is.read(resourceChunks[i]);
					continue;
				}
				is.skip(size);
			}
			is.close();
		} catch (Exception ex) {
		}
		System.gc();
	}

	private static void clearResources() {
		loadedResourcePath = null;
		resourceChunks = (byte[][]) null;
		menuTimer = 0;
		System.gc();
	}

	/**
	 * Hands the chunk to the caller and clears the slot, so a second take of the same index
	 * returns null.
	 */
	private static byte[] takeChunk(int index) {
		byte[] chunk = null;
		chunk = resourceChunks[index];
		resourceChunks[index] = null;
		return chunk;
	}

	// reads a count followed by 7-bit variable-length integers
	private static int[] decodeIndices(int index, boolean delta) {
		int pos = 0;
		byte[] data;
		byte[] temp = data = takeChunk(index);
		pos++;
		int low = temp[0] & 0xFF;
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
}
