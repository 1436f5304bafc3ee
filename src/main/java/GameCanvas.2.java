import javax.microedition.lcdui.Canvas;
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

public final class GameCanvas extends Canvas implements Runnable {

	public static final int[] stepSizes = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
	public static int selectedIndex = 0;
	public static int maxBranch = 0;
	/**
	 * Triples of first item, last item (inclusive) and title text id, giving nine pages.
	 */
	public static final int[] pageRanges = { 0, 4, 317, 5, 9, 318, 10, 14, 319, 15, 19, 320, 20, 24, 321, 25, 29, 322,
			30, 34, 323, 35, 39, 324, 40, 44, 325 };
	public static final int[] timeLimits = { 195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000 };
	public static final int[][] keyLayouts = { { 2, 4112, 17444, 8256, 8 }, { 4240, 2, 17444, 8, 8768 } };
	public static final int[] groupStarts = { 0, 9, 18, 29 };
	public static int inputState;
	public static int currentMode;
	public static int cursor;
	public static Graphics graphics;
	public static boolean gameActive;
	public static int gameState;
	public static boolean isPaused;
	public static boolean running;
	public static int frameCounter;
	public static long frameDelta;
	public static boolean canContinue;
	public static int scrollDirection;
	public static Image backgroundImage;
	public static int animTimer;
	public static int blinkTimer2;
	public static int blinkPhase;
	public static int debugLevel;
	public static Graphics3D graphics3D;
	public VertexBuffer cubeVertices;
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
	public int savedIndex;
	public SpriteSheet sprite;
	public int scrollOffset2;
	public static boolean restartPending;
	public Image bitmap;
	public int animPhase;
	public String titleText;
	public String subtitleText;
	public String bottomText;
	public static int mode;
	public static int counter;
	public int lastHeight;
	public static boolean hasBackground;
	public int animFrame;
	public SpriteSheet footer;
	public static int coinCount;
	public static int pageIndex;
	public static int levelIndex;
	public static int activeSlot;
	public static int countdown;
	public static int iconOffset;
	public static int blinkTimer;
	public static int animTick;
	public static int bestScore;
	public static int cameraX;
	public static int bonus;
	public static int bonusPhase;
	public static int phaseTimer;
	public static int cursorIndex;
	public static int introState;
	public static int scrollStep;
	public static int scrollTop;
	public static SpriteSheet[] sprites;
	public int listOffset;
	public int score;
	public int nextState;
	public int selectionTop;
	public int scrollOffset;
	public static int phase;
	public static int difficulty;
	public int gridX;
	public int gridY;
	public int bannerY2;
	public static int frameTimer;
	public static boolean blinkEnabled;
	public static int lastSave;
	public int levelIndex2;
	public int returnState;
	public static boolean retryFlag;
	public static int barValue;

	private void renderFrame2() {

		if (introState == 0) {
			if (blinkEnabled)
				blinkTimer2 = 0;
		}

		if (phase != 3)
			prepareFrame();

		// 清屏（黑底）
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, 240, 320);
		drawHud();

		if (introState == 0) {
			if (difficulty != 6 && phase != 4) {
				updateTiles();
				updateFlags();
			}
			// 闪烁效果
			if (blinkEnabled) {
				// Over a seven-count cycle debugLevel is set to 2 on counts 6 and 7. Each drawn
				// frame decrements it, so tiles draw on counts 6, 7, 1 and 2 and stay hidden on 3
				// to 5.
				blinkPhase++;
				if (blinkPhase >= 6) {
					debugLevel = 2;
					if (blinkPhase >= 7) {
						blinkPhase = 0;
					}
				}
			}
			if (debugLevel >= 0) {
				drawTiles();
				debugLevel--;
			}
		}
	}

	private void initResources() {
		cubeVertices = new VertexBuffer();
		uvOffsets = new float[3];

		vertexData = new byte[12];
		vertexData[0] = (byte) -54;
		vertexData[1] = (byte) -40;
		vertexData[2] = (byte) 1;
		vertexData[3] = (byte) 54;
		vertexData[4] = (byte) -40;
		vertexData[5] = (byte) 1;
		vertexData[6] = (byte) -54;
		vertexData[7] = (byte) 85;
		vertexData[8] = (byte) -106;
		vertexData[9] = (byte) 54;
		vertexData[10] = (byte) 85;
		vertexData[11] = (byte) -106;
		// Twelve bytes make four vertices of three byte components each. The pair at y 85 lies at
		// z -106, further from the camera than the pair at y -40.
		VertexArray positions = new VertexArray(vertexData.length / 3, 3, 1);
		positions.set(0, vertexData.length / 3, vertexData);

		cubeVertices.setPositions(positions, 1.0f, null);

		stripArray = new TriangleStripArray(stripIndices, new int[] { stripIndices.length });
		camera = new Camera();
		cameraTransform = new Transform();
		
		loadResources("/d2");
	
		byte[] imgData = takeChunk(0);
		Image img = Image.createImage(imgData, 0, imgData.length);
		releaseChunks();

		uvArray = new VertexArray(uvData.length >> 1, 2, 1);
		appearance = new Appearance();
		modelTransform = new Transform();

		// 99 is Image2D.RGB, so the texture keeps no alpha.
		Image2D image2D = new Image2D(99, img);
		texture = new Texture2D(image2D);
		lineCoords = new int[20];
	}

	// ------------------------------------------------------------------------
	// 初始化 3D 渲染状态
	// ------------------------------------------------------------------------
	private void initRenderState() {
		// An aspect of 1.5 matches the 240x160 viewport set in renderCube.
		camera.setPerspective(90.0f, 1.5f, 1.0f, 320.0f);
		cameraTransform.postTranslate(0.0f, 0.0f, 80.0f);
		graphics3D.setCamera(camera, cameraTransform);

		texture.setBlending(Texture2D.FUNC_REPLACE);
		uvArray.set(0, uvData.length >> 1, uvData);

		cubeVertices.setTexCoords(0, uvArray, 1.0f, uvOffsets);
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
		// Integer division: fromFixedRound(bannerY2) must not round to 0, and any result above 153
		// makes savedIndex 0.
		savedIndex = (153 / fromFixedRound(bannerY2)) * 20;
		int idx = 0;
		while (idx < 20) {
			// Slots 0, 4, 8... take a line's start from layoutCell(row, 0), and slots 2, 6, 10...
			// take its end from layoutCell(row, 160). idx >> 2 gives rows 0 to 4, so renderCube
			// reads five lines as x1, y1, x2, y2.
			if ((idx & 3) == 0) {
				layoutCell(idx >> 2, 0);
				lineCoords[idx] = gridX;
				lineCoords[idx + 1] = gridY;
			} else {
				layoutCell(idx >> 2, 160);
				lineCoords[idx] = gridX;
				lineCoords[idx + 1] = gridY;
			}
			idx += 2;
		}
	}

	private void releaseResources() {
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
		if (phase == 4 && difficulty >= 2 || phase == 3) {
			return;
		}
		// Scrolls the texture's V bias by 7/8 of frameDelta, scaled by savedIndex: frameDelta 40
		// gives 40 - 5 = 35. savedIndex / 1000 is integer division, so savedIndex must be at least
		// 1000 or this divides by zero.
		uvOffsets[1] = (uvOffsets[1] * 1000.0f - fromFixedRound(toFixedPoint((int) (frameDelta - (frameDelta >> 3))) / (savedIndex / 1000))) / 1000.0f;
		uvArray.set(0, uvData.length >> 1, uvData);
		cubeVertices.setTexCoords(0, uvArray, 1.0f, uvOffsets);
	}

	private void renderCube() {
		Graphics3D g3d = graphics3D;
		g3d.bindTarget(graphics);
		if (scrollOffset != -20) {
			// The 3D view fills only the lower half, 240x160 from y 160. A scrollOffset of -20
			// means no horizontal shift.
			graphics3D.setViewport(scrollOffset, 160, 240, 160);
		} else {
			graphics3D.setViewport(0, 160, 240, 160);
		}
		g3d.render(cubeVertices, stripArray, appearance, modelTransform);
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

	private void loadSpriteScene() {
		loadResourceFile("/d5", 2);
		sprite = new SpriteSheet();
		sprite.load(takeChunk(1), 0);
		releaseChunks();
		sprite.buildImages(0, 0, -1, -1);
		sprite.release();
	}



	private void releaseSprite() {
		sprite = null;
	}

	private void updateGame() {
		if (restartPending) {
			requestSound(0, 2);
			restartPending = false;
		}

		if (isPaused) {
			commitSelection();
			applySelection();
		}
		scrollOffset2++;
		// 按键检测
		if (wasPressed(0x4020)) {

			resetKeys();
			gameState = 6;
			setScreen(0);
			// Returns right after dropping the sprite, so drawSprite never runs on the null
			// reference.
			releaseSprite();
			return;
		}
		drawSprite();
	}

	private void drawSprite() {
		sprite.drawFrame(0, 120, 160, 0);
		// The text shows for four frames and then hides for four.
		if ((scrollOffset2 >> 2 & 1) == 0) {
			drawTextLine(0, getText(5), 120, 285, 3);
		}
	}

	private void loadSplash() {
		loadResourceFile("/d5", 4);
		byte[] imgData = takeChunk(2);
		bitmap = Image.createImage(imgData, 0, imgData.length);
		releaseChunks();
		animPhase = 0;
		graphics.setColor(0);
	}

	private void releaseSplash() {
		bitmap = null;
	}

	private void updateSplash() {
		animPhase = (int) (animPhase + frameDelta);
		// animPhase sums frame times. Once it passes 3500 the state changes, but this frame is
		// still drawn.
		if (animPhase > 3500) {
			gameState = 1;
		}
		drawSplash();
	}

	private void drawSplash() {
		// 填充黑底
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// 居中绘制图片
		graphics.drawImage(bitmap, 120, 160, 3);
	}

	private void setState(int state, int direction) {
		setScreen(-1);
		clearTexts();

		gameState = state;
		scrollDirection = direction;
		if (gameState == 7 && scrollDirection == 0) {
			// Picks one of ten consecutive texts from 0x1c0, chosen by frameCounter.
			titleText = getText(0x1c0 + frameCounter % 10);
			subtitleText = getText(0x1ca);
			if (canContinue) {
				if (selectedIndex == 0) {
					bottomText = getText(0x12a);
				} else {
					// trackTable rows are six ints wide, and field 0 plus 299 is the name text.
					// Index 0 uses text 0x12a instead.
					bottomText = getText(trackTable[selectedIndex * 6 + 0] + 299);
				}
			} else {
				bottomText = getText(299 + levelIndex2);
			}
		}
	}

	private void clearTexts() {
		titleText = null;
		subtitleText = null;
		bottomText = null;
		// Drops sprites[4] when state 7 is entered, before the collection below.
		if (gameState == 7 && scrollDirection >= 0) {
			sprites[4] = null;
		}
		System.gc();
	}

	private void checkSkip() {
		// Skipping is accepted only once the bar has reached 52.
		if (gameState == 7 && scrollDirection >= 52) {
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
		graphics.fillRect(0, 300, scrollDirection * 240 / maxValue, 5);
		graphics.setColor(0xffffff);
		graphics.drawRect(0, 300, 239, 5);
		// 状态文字
		if (sprites[0] != null) {
			if (titleText != null) {
				if (gameState == 7 && scrollDirection >= 52) {
					// (frameCounter & 3) shakes the text by 0 to 3 pixels.
					drawTextLine(0, subtitleText, 120 + (frameCounter & 3), 280 + (frameCounter & 3) - 0, 3);
				} else {
					drawTextLine(0, getText(73), 120, 240, 3);
				}
				drawTextLine(0, bottomText, 120, 80, 3);
				sprites[0].wrapText(titleText, 240);
				sprites[0].drawWrappedText(titleText, null, 120, 160, 0, -1, 3);
			} else {
				drawTextLine(0, getText(73), 120, 160, 3);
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
		counter = 0;
		updateProgress2();
		// Saved here and restored by handleMenu through setScreen.
		lastHeight = inputState;
		setScreen(0);
		resetKeys();
		if (gameState != 6) {
			renderFrame();
		}
	}

	private void handleMenu() {
		if (gameActive) {
			counter = 0;
		}
		updateProgressBar();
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
			updateProgressBar();
			if (wasPressed(0xd04)) {
				// Toggles counter between 0 and 1.
				counter = (++counter & 1);
				return;
			} else if (!wasReleased(0x14020)) {
				return;
			} else {
				// A counter of 1 leads to mode 3, and 0 leads to mode 4.
				if (counter != 0) {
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

		// Other modes return without restoring the screen saved in lastHeight.
		default:
			return;
		}
		setScreen(lastHeight);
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
		graphics.fillRect(0, rectTop - 11 + 4, 240, rectBottom + lastSave + 11 + 4);
		graphics.setColor(0xffffff);
		graphics.drawRect(0, rectTop - 11 + 4, 239, rectBottom + lastSave + 11 + 4);

		// Text is drawn only when lastSave is 56; any other value draws just the frame.
		if (lastSave != 56) {
			return;
		} else if (message == -1) {
			return;
		}
		if (top && (mode == 2 || mode == 3 || mode == 4)) {
			drawCenteredText(0, formatMessage(message), 120 + 4, rectTop + (sprites[0].getBaseHeight() + sprites[0].lineSpacing) + 2, 236, 52,
					0);
		} else {
			drawCenteredText(0, formatMessage(message), 120 + 4, rectTop + (rectBottom + lastSave >> 1) - 4, 236, rectBottom + lastSave, 0);
		}
		return;
	}

	private void drawResult(int message) {
		if (mode != 3) {
			drawPanel(message, true);
		}
		if (lastSave != 56) {
			return;
		} else if (mode == 2) {
			int y;
			int textW;

			if (counter == 0) {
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

				drawTextLine(0, getText(331), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing << 1) + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2), 3);
				drawTextLine(0, getText(330), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing) * 3
						+ (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2) + 4, 3);
				return;
			}

			drawTextLine(0, getText(72), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing << 1) + (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2), 3);
			drawTextLine(0, getText(71), 120, 155 + (sprites[0].getBaseHeight() + sprites[0].lineSpacing) * 3
					+ (sprites[0].getBaseHeight() + sprites[0].lineSpacing >> 2) + 4, 3);
			return;
		} else {
			return;
		}

	}

	private void handleIntro() {
		// This key is checked first, so it wins and clears retryFlag.
		if (wasPressed(0x8000)) {
			gameState = 5;
			retryFlag = false;
			return;
		}
		if (wasPressed(0x14020)) {
			gameState = 5;
			retryFlag = true;
			return;
		}
		drawIntro();

	}

	private static void drawIntro() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		drawTextLine(0, getText(6), 120, 160, 3);
		// Anchor 36 is LEFT|BOTTOM and 40 is RIGHT|BOTTOM, which places these texts in the bottom
		// corners.
		drawTextLine(0, getText(7), 0, 314, 36);
		drawTextLine(0, getText(8), 240, 314, 40);
	}

	private static void resetState() {
		gameState = 7;
		scrollDirection = 0;
	}

	private void applySelection() {
		// Modes 7 and 9 play cursor or levelIndex2 rather than the selected track.
		if (currentMode != 7 && currentMode != 9) {
			loadSound(trackTable[selectedIndex * 6 + 0]);
			requestSound(0, trackTable[selectedIndex * 6 + 0]);
			return;
		}

		if (currentMode != 9) {
			loadSound(cursor);
			requestSound(0, cursor);
			return;
		}

		loadSound(levelIndex2);
		requestSound(0, levelIndex2);

	}

	private void commitSelection() {
		stopPlayer();
		closePlayer();
		// Releases the sound of the current selectedIndex, so callers run this before they change
		// selectedIndex.
		releaseSound(trackTable[selectedIndex * 6 + 0]);
		stopCurrent();
		flushState();
	}

	private void navigate() {
		if (wasPressed(0x900))

		{
			commitSelection();
			++selectedIndex;
			// Past the last item, selection wraps to the page's first item.
			if (selectedIndex > pageRanges[maxBranch * 3 + 1]) {
				selectedIndex = pageRanges[maxBranch * 3 + 0];
			}
			applySelection();
		} else if (wasPressed(0x404))

		{
			commitSelection();

			--selectedIndex;
			if (selectedIndex < pageRanges[maxBranch * 3 + 0]) {
				selectedIndex = pageRanges[maxBranch * 3 + 1];
			}
			applySelection();
		} else if (wasPressed(0x2040))

		{
			++maxBranch;

			// Page changes wrap at both ends, and each new page starts at its first item.
			if (maxBranch >= pageRanges.length / 3) {
				maxBranch = 0;
			}
			commitSelection();

			selectedIndex = pageRanges[maxBranch * 3 + 0];
			applySelection();
		} else if (wasPressed(0x1010))

		{
			--maxBranch;

			if (maxBranch < 0) {
				maxBranch = pageRanges.length / 3 - 1;
			}
			commitSelection();

			selectedIndex = pageRanges[maxBranch * 3 + 0];
			applySelection();
		} else if (wasReleased(0x4020) || wasPressed(0x8000))

		{
			commitSelection();
			resetState();
		}
		// Checked even when a key above was handled. It negates scrollDirection and moves to state
		// 5.
		if (wasPressed(0x10000)) {
			scrollDirection *= -1;
			gameState = 5;
			commitSelection();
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
		graphics.drawString(getText(pageRanges[maxBranch * 3 + 2]), 120, titleY - height, 0x21);

		for (int i = pageRanges[maxBranch * 3 + 0]; i <= pageRanges[maxBranch * 3 + 1]; ++i) {
			if (i == selectedIndex) {
				graphics.setColor(0xffff00);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString(getText(trackTable[i * 6 + 0] + 299), 120, startY, 0x21);
			startY += height;
		}

		sprites[3].drawFrame(5, sprites[3].getFrameWidth(3), 160, 0);
		sprites[3].drawFrame(3, 240 - sprites[3].getFrameWidth(5), 160, 0);
	}

}
