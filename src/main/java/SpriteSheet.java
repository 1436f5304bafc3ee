import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	// Breite und Höhe jedes Frames (aus der Bounding-Box berechnet)
	public short[]      widths = null;
	public short[]      heights = null;
	private static Graphics targetGraphics;
	// bildet die 3 Transformationsbits auf MIDP-Sprite-Transformationen ab
	public static final int[] transformTable = {0, 2, 1, 3, 5, 7, 4, 6};
	public static int[] rotateBuffer;
	public static int transBufferSize = 16384;
	public static int textWidth;
	public static int textHeight;
	public static byte[] fontMap;
	public int lineSpacing = 4;
	public static short[] wrapBuffer = new short[100];
	public static int textStart = -1;
	public static int textEnd = -1;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fallbackWidth = font.charWidth('M') + 6 - 1;
	public static boolean useFontMap;
	public int savedColor;
	public boolean busy;
	public static int[] pixelBuffer;

	public int           frameCount;
	// Position jedes Frames im Atlas-Bild
	public short[]      frameX;
	public short[]      frameY;
	// Breite und Höhe jedes Frames
	public byte[]        frameW;
	public byte[]        frameH;
	// Frames mit frameOpacity != 0 werden nicht gezeichnet
	public byte[]        frameOpacity;
	public byte[]        frameExtra;
	// SubFrames (pieces)
	public byte[]        subFrameCounts;
	public short[]      subFrameStart;
	public byte[]        subFrameIndex;
	public short[]      subX;
	public short[]      subY;
	public byte[]        subPalette; // Palette-Index jeder SubFrame
	// Attribut byte: 0xC0 hohe Bits des Frame-Index, 0x10 verweist auf einen Frame, 0x0F Transformation
	public byte[]        subAttr;
	// Tile Frames (Animationen)
	public byte[]        tileCounts;
	public short[]      tileStart;
	// Tiles
	public byte[]        tileIndex;
	public byte[]        tileAux;
	public byte[]        tileDx;
	public byte[]        tileDy;
	public byte[]        tileFlags;

	public int flags;
	public int[][] palettes;
	public byte[] atlasData;
	public int paletteCount;
	public int paletteSize;
	private int currentPalette;
	public boolean hasTransparency;
	public short pixelFormat;
	public int indexMask;
	public int indexShift;
	public byte[] imageData;
	public int[] frameOffsets;
	public Image[][] images;

	public static final int DRAW = 0;
	public static final int MEASURE = 1;
	public static int drawMode;
	// Bounding-Box beim Messen
	public static int minX;
	public static int minY;
	public static int maxX;
	public static int maxY;

	private static final int MIRROR_X = 1;
	private static final int MIRROR_Y = 2;
	private static final int ROTATE_90 = 4;

	static {
		useFontMap = false;
		pixelBuffer = new int[16384];
		drawMode = DRAW;
	}

	public SpriteSheet() {}

	public final void load(byte[] data, int pos) {
		try {
			System.gc();
			flags = (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;

			frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

			if (frameCount > 0) {
				// Atlas-Positionen: Bytes (0x02) oder Shorts (0x20)
				if ((flags & 0x22) != 0) {
					frameX = new short[frameCount];
					frameY = new short[frameCount];
				}
				if ((flags & 0x02) != 0) {
					for (int i = 0; i < frameCount; i++) {
						frameX[i] = (short)(data[pos++] & 0xFF);
					}
					for (int i = 0; i < frameCount; i++) {
						frameY[i] = (short)(data[pos++] & 0xFF);
					}
				}
				if ((flags & 0x20) != 0) {
					for (int i = 0; i < frameCount; i++) {
						frameX[i] = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
					}
					for (int i = 0; i < frameCount; i++) {
						frameY[i] = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8);
					}
				}
				frameW = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) {
					frameW[i] = (byte)(data[pos++] & 0xFF);
				}
				frameH = new byte[frameCount];
				for (int i = 0; i < frameCount; i++) {
					frameH[i] = (byte)(data[pos++] & 0xFF);
				}
				if ((flags & 0x80) != 0) {
					frameOpacity = new byte[frameCount];
					for (int i = 0; i < frameCount; i++) {
						frameOpacity[i] = data[pos++];
					}
					frameExtra = new byte[frameCount];
					for (int i = 0; i < frameCount; i++) {
						frameExtra[i] = data[pos++];
					}
				}
			}

			// load subFrame data
			int capacity = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (capacity > 0) {
				subFrameIndex = new byte[capacity];
				for (int i = 0; i < capacity; i++) {
					subFrameIndex[i] = data[pos++];
				}

				subX = new short[capacity];
				for (int i = 0; i < capacity; i++) {
					if ((flags & 0x400) != 0) {
						subX[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
					} else {
						subX[i] = data[pos++];
					}
				}

				subY = new short[capacity];
				for (int i = 0; i < capacity; i++) {
					if ((flags & 0x400) != 0) {
						subY[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
					} else {
						subY[i] = data[pos++];
					}
				}
				if ((flags & 0x4000) != 0) {
					subPalette = new byte[capacity];
					for (int i = 0; i < capacity; i++) {
						subPalette[i] = data[pos++];
					}
				}
				subAttr = new byte[capacity];
				for (int i = 0; i < capacity; i++) {
					subAttr[i] = data[pos++];
				}
			}

			capacity = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (capacity > 0) {	// load frame data
				subFrameCounts  = new byte[capacity];
				subFrameStart   = new short[capacity];
				short nextSubFrame = 0;
				for (int i = 0; i < capacity; i++) {
					subFrameCounts[i] = data[pos++];
					subFrameStart[i]  = nextSubFrame;
					nextSubFrame += subFrameCounts[i] & 0xFF;
				}
				computeSizes();
			}

			capacity = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (capacity > 0) {	// load Tile data
				tileIndex = new byte[capacity];
				for (int i = 0; i < capacity; i++) {
					tileIndex[i] = data[pos++];
				}
				tileAux = new byte[capacity];
				for (int i = 0; i < capacity; i++) {
					tileAux[i] = data[pos++];
				}
				tileDx = new byte[capacity];
				for (int i = 0; i < capacity; i++) {
					tileDx[i] = data[pos++];
				}
				tileDy = new byte[capacity];
				for (int i = 0; i < capacity; i++) {
					tileDy[i] = data[pos++];
				}
				tileFlags = new byte[capacity];
				for (int i = 0; i < capacity; i++) {
					tileFlags[i] = data[pos++];
				}
			}

			capacity = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
			if (capacity > 0) {	// load tile frame data
				tileCounts  	= new byte[capacity];
				tileStart   	= new short[capacity];
				short nextTile = 0;
				for (int i = 0; i < capacity; i++) {
					tileCounts[i] = data[pos++];
					tileStart[i]  = nextTile;
					nextTile += tileCounts[i] & 0xFF;
				}
			}

			// additional flags
			flags |= (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 24;

			// palettes and compressed pixel data
			if ((flags & 0x1000000) != 0) {
				short format = (short)((data[pos++] & 0xff) | (data[pos++] & 0xff) << 8);
				paletteCount = data[pos++] & 0xff;
				paletteSize = data[pos++] & 0xff;

				if (paletteSize == 0) paletteSize = 256;

				palettes = new int[16][];

				for (int p = 0; p < paletteCount; p++) {
					palettes[p] = new int[paletteSize];

					if (format == (short) 0x8888) { // ARGB 8888
						for (int i = 0; i < paletteSize; i++) {
							int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)
									+ ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
							if ((color & 0xFF000000) != 0xFF000000)
								hasTransparency = true;
							palettes[p][i] = color;
						}
					} else if (format == (short) 0x4444) { // ARGB 4444
						for (int i = 0; i < paletteSize; i++) {
							int r = (data[pos++] & 0xff);
							int g = (data[pos++] & 0xff);
							r = r | (g << 8);
							if ((r & 0xF000) != 0xF000)
								hasTransparency = true;
							palettes[p][i] = (( r & 0xF000)<<16) // alpha
											|(( r & 0xF000)<<12) // alpha
											|(( r & 0x0F00)<<12) // red
											|(( r & 0x0F00)<< 8) // red
											|(( r & 0x00F0)<< 8) // green
											|(( r & 0x00F0)<< 4) // green
											|(( r & 0x000F)<< 4) // blue
											|(( r & 0x000F));  // blue
						}
					} else if (format == (short) 0x6505) { // RGB 565, 0xF81F is transparent
						for (int i = 0; i < paletteSize; i++) {
							int r = (data[pos++] & 0xff);
							int g = (data[pos++] & 0xff);
							r = r | (g << 8);
							int a = 0xff000000;
							if (r == 0xF81F) {
								a = 0x00000000;
								hasTransparency = true;
							}
							palettes[p][i] = (a) // alpha
											|(( r & 0xF800)<<8) // red
											|(( r & 0x07E0)<<5) // green
											|(( r & 0x001F)<<3);  // blue
						}
					}
				}

				pixelFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

				// run length format: low bits hold the palette index, high bits the run length
				if (pixelFormat == 25840) {
					int bits = paletteSize - 1;
					indexMask = 1;
					indexShift = 0;
					while (bits != 0) {
						bits >>= 1;
						indexMask <<= 1;
						indexShift++;
					}
					indexMask -= 1;
				}

				if (frameCount > 0) {
					frameOffsets = new int[frameCount];
					// first step: offsets
					int scanPos = pos;
					int index = 0;
					for (int i = 0; i < frameCount; i++) {
						int tileSize = (data[scanPos++] & 0xFF) + ((data[scanPos++] & 0xFF) << 8);
						frameOffsets[i] = index;
						scanPos += tileSize;
						index += tileSize;
					}
					// second step: copy
					imageData = new byte[index];
					for (int i = 0; i < frameCount; i++) {
						int tileSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						System.arraycopy(data, pos, imageData, frameOffsets[i], tileSize);
						pos += tileSize;
					}
				}
			}

			// single atlas image with one palette block per palette
			if ((flags & 0x20000000) != 0) {
				int tileSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				imageData = new byte[tileSize];
				System.arraycopy(data, pos, imageData, 0, tileSize);
				pos += tileSize;
				paletteCount = data[pos++] & 0xFF;
				paletteSize = data[pos++] & 0xff;

				if (paletteSize == 0) paletteSize = 256;
				int blockSize = (paletteSize * 3 + 4) + (paletteSize + 4);
				atlasData = new byte[paletteCount * blockSize];
				System.arraycopy(data, pos, atlasData, 0, paletteCount * blockSize);
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	public static void setFontMap(byte[] data) { fontMap = data; }

	public final void buildImages(int index, int beginFrame, int endFrame, int sourcePalette) {
		if (frameCount == 0) return;
		if (endFrame == -1)
			endFrame = frameCount - 1;
		if (images == null) {
			images = new Image[paletteCount][];
		}

		if ((flags & 0x1000000) != 0) {
			if (images[index] == null) {
				images[index] = new Image[frameCount];
			}
			if (sourcePalette >= 0) { // take the images of another palette
				for (int f = beginFrame; f <= endFrame; f++) {
					images[index][f] = images[sourcePalette][f];
				}
			} else {
				int lastPalette = currentPalette;
				currentPalette = index;
				int[] img = null;
				System.gc();
				for (int s = beginFrame; s <= endFrame; s++) {
					if ((flags & 0x80) != 0 && frameOpacity[s] != 0)
						continue;
					int w = frameW[s] & 0xff;
					int h = frameH[s] & 0xff;
					if (w <= 0 || h <= 0)
						continue;

					img = this.decodePixels(s);
					if (img == null) continue;

					boolean hasAlpha = false;
					int l = w * h;
					for (int i = 0; i < l; i++)
						if ((img[i] & 0xFF000000) != 0xFF000000) {
							hasAlpha = true;
							break;
						}
					images[index][s] = Image.createRGBImage(img, w, h, hasAlpha);
				}
				System.gc();
				currentPalette = lastPalette;
			}
		}

		if ((flags & 0x20000000) != 0) {
			try {
				if (images[index] == null) {
					images[index] = new Image[1];
				}
				int paletteBlock = paletteSize * 3 + 4;
				int alphaBlock = paletteSize + 4;
				// patch the palette of the selected palette index into the image data
				System.arraycopy(atlasData, index * (paletteBlock + alphaBlock), imageData, 41, paletteBlock);
				System.arraycopy(atlasData, index * (paletteBlock + alphaBlock) + paletteBlock, imageData, 41 + paletteBlock + 8, alphaBlock);
				images[index][0] = Image.createImage(imageData, 0, imageData.length);
			} catch (Exception e) {
			}
		}
		System.gc();
	}

	public final void release() {
		if ((flags & 0x20000000) != 0) {
			atlasData = null;
		}
		imageData = null;
		frameOffsets = null;
		System.gc();
	}

	public final int getTileCount(int anim) {
		return tileCounts[anim] & 0xFF;
	}

	public final int getMinY(int f) {
		int[] rect = new int[4];
		getQuad(rect, f, 0, 0, 0);
		return rect[1];
	}

	private void computeSizes() {
		int i = subFrameCounts.length;
		int[] temp = new int[4];
		widths  = new short[i];
		heights = new short[i];

		for (int t = 0; t < i; t++) {
			getQuad(temp, t, 0, 0, 0);
			widths[t] = (short) (temp[2] - temp[0]);
			heights[t] = (short) (temp[3] - temp[1]);
		}
	}

	public final short getFrameWidth(int f) {
		return widths[f];
	}

	public final short getFrameHeight(int f) {
		return heights[f];
	}

	// width of a subframe: a whole frame or a single piece
	private int getSubFrameWidth(int f, int sf) {
		int i = subFrameStart[f] + sf;
		if ((subAttr[i] & 0x10) != 0) {
			return getFrameWidth(subFrameIndex[i] & 0xff);
		}
		return frameW[subFrameIndex[i] & 0xff] & 0xff;
	}

	public final int getTileId(int f, int st) {
		return tileIndex[tileStart[f] + st] & 0xFF;
	}

	private void getQuad(int[] rect, int tf, int ox, int oy, int transform) {
		minX = 26214400;
		minY = 26214400;
		maxX = -26214400;
		maxY = -26214400;
		drawMode = MEASURE;
		drawFrame(tf, ox, oy, transform);
		drawMode = DRAW;
		rect[0] = minX;
		rect[1] = minY;
		rect[2] = maxX;
		rect[3] = maxY;
	}

	public static void setGraphics(Graphics g) {
		targetGraphics = g;
	}

	public final void drawTile(int anim, int animFrame, int ox, int py, int transform) {
		int t  = tileStart[anim] + animFrame;
		int fi = (tileIndex[t] & 0xFF) | ((tileFlags[t] & 0xC0) << 2);
		int tx = 0;
		int ty = 0;
		if ((transform & ROTATE_90) != 0) {
			// rotated: the offsets swap their axes
			if ((transform & MIRROR_X) != 0)
				ty = py - tileDx[t];
			else
				ty = py + tileDx[t];
			if ((transform & MIRROR_Y) != 0)
				tx = ox - tileDy[t];
			else
				tx = ox + tileDy[t];
		} else {
			if ((transform & MIRROR_X) != 0)
				tx = ox - tileDx[t];
			else
				tx = ox + tileDx[t];
			if ((transform & MIRROR_Y) != 0)
				ty = py - tileDy[t];
			else
				ty = py + tileDy[t];
		}
		drawFrame(fi, tx, ty, transform ^ tileFlags[t] & 0xF);
	}

	public final void drawFrame(int tf, int ox, int py, int transform) {
		for (int i = subFrameCounts[tf] & 0xFF, s = 0; s < i; s++) {
			drawSubFrame(tf, s, ox, py, transform);
		}
	}

	private void drawSubFrame(int parentFrameIndex, int sf, int ox, int py, int transform) {
		int si = subFrameStart[parentFrameIndex] + sf;
		int subAttrVal = (subAttr[si] & 0xFF);
		int childFrameIndex = subFrameIndex[si] & 0xFF;
		int fi = childFrameIndex | ((subAttrVal & 0xC0) << 2);
		if ((this.flags & 0x4000) != 0)
			currentPalette = subPalette[si] & 0xFF;
		int tx, ty;

		if ((transform & ROTATE_90) != 0) {
			// rotated: the offsets swap their axes
			if ((subAttrVal & 0x10) != 0) {
				if ((transform & MIRROR_X) != 0)
					ty = py - subX[si];
				else
					ty = py + subX[si];
				if ((transform & MIRROR_Y) != 0)
					tx = ox - subY[si];
				else
					tx = ox + subY[si];
			} else {
				if ((transform & MIRROR_X) != 0)
					ty = py - (subX[si] + (frameW[fi] & 0xff));
				else
					ty = py + subX[si];
				if ((transform & MIRROR_Y) != 0)
					tx = ox - (subY[si] + (frameH[fi] & 0xff));
				else
					tx = ox + subY[si];
			}
		} else {
			if ((subAttrVal & 0x10) != 0) {
				if ((transform & MIRROR_X) != 0)
					tx = ox - subX[si];
				else
					tx = ox + subX[si];
				if ((transform & MIRROR_Y) != 0)
					ty = py - subY[si];
				else
					ty = py + subY[si];
			} else {
				if ((transform & MIRROR_X) != 0)
					tx = ox - (subX[si] + (frameW[fi] & 0xff));
				else
					tx = ox + subX[si];
				if ((transform & MIRROR_Y) != 0)
					ty = py - (subY[si] + (frameH[fi] & 0xff));
				else
					ty = py + subY[si];
			}
		}
		if ((subAttrVal & 0x10) != 0)
			drawFrame(fi, tx, ty, transform ^ subAttrVal & 0xF);
		else
			drawPiece(fi, tx, ty, transform ^ subAttrVal & 0xF);
	}

	private static int[] transformPixels(int[] pixels, int width, int height, int transform) {
		int index = 0;
		if ((transform & ROTATE_90) != 0) {
			if (width * height > transBufferSize) {
				transBufferSize = width * height;
			}
			if (rotateBuffer == null) {
				rotateBuffer = new int[transBufferSize];
			} else if (transBufferSize > rotateBuffer.length) {
				rotateBuffer = new int[transBufferSize];
			}
			switch (transform & 7) {
				case ROTATE_90:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							rotateBuffer[index++] = pixels[(width - 1 - col) * height + row];
						}
					}
					break;
				case ROTATE_90 | MIRROR_X:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							rotateBuffer[index++] = pixels[(width - 1 - col) * height + (height - 1 - row)];
						}
					}
					break;
				case ROTATE_90 | MIRROR_Y:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							rotateBuffer[index++] = pixels[col * height + row];
						}
					}
					break;
				case ROTATE_90 | MIRROR_X | MIRROR_Y:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							rotateBuffer[index++] = pixels[col * height + (height - 1 - row)];
						}
					}
					break;
				default:
					break;
			}
			return rotateBuffer;
		}
		// mirroring is done in place
		switch (transform & (MIRROR_X | MIRROR_Y)) {
			case MIRROR_X:
				for (int row = 0; row < height; row++) {
					int right = (row + 1) * width;
					int left = row * width;
					for (int col = 0; col < width / 2; col++) {
						right--;
						int tmp = pixels[right];
						pixels[right] = pixels[left];
						pixels[left] = tmp;
						left++;
					}
				}
				break;
			case MIRROR_Y:
				for (int row = 0; row < height / 2; row++) {
					int bottom = (height - row - 1) * width - 1;
					int top = row * width;
					for (int col = 0; col < width; col++) {
						bottom++;
						int tmp = pixels[bottom];
						pixels[bottom] = pixels[top];
						pixels[top] = tmp;
						top++;
					}
				}
				break;
			case MIRROR_X | MIRROR_Y:
				for (int row = 0; row < (height + 1) / 2; row++) {
					int bottom = (height - row) * width;
					int top = row * width;
					for (int col = 0; col < width && top < bottom - 1; col++) {
						bottom--;
						int tmp = pixels[bottom];
						pixels[bottom] = pixels[top];
						pixels[top] = tmp;
						top++;
					}
				}
				break;
			default:
				break;
		}
		return pixels;
	}

	public final void drawPiece(int fi, int ox, int py, int transform) {
		int pieceWidth = frameW[fi] & 0xFF;
		int pieceHeight = frameH[fi] & 0xFF;
		if (pieceWidth > 0 && pieceHeight > 0) {
			if (drawMode == MEASURE) {
				if (ox < minX) minX = ox;
				if (py < minY) minY = py;
				if (ox + pieceWidth > maxX) maxX = ox + pieceWidth;
				if (py + pieceHeight > maxY) maxY = py + pieceHeight;
				return;
			}
			if ((this.flags & 0x80) != 0 && frameOpacity[fi] != 0) {
				return;
			}
			int clipX = targetGraphics.getClipX();
			int clipY = targetGraphics.getClipY();
			int clipWidth = targetGraphics.getClipWidth();
			int clipHeight = targetGraphics.getClipHeight();
			if (ox + pieceWidth >= clipX && py + pieceHeight >= clipY && ox < clipX + clipWidth && py < clipY + clipHeight) {
				Image img = null;
				if ((this.flags & 0x20000000) != 0) {
					if (images == null || images[currentPalette] == null) {
						buildImages(currentPalette, 0, 0, 0);
					}
					Image atlasImage = images[currentPalette][0];
					switch (drawMode) {
						case DRAW:
							targetGraphics.drawRegion(atlasImage, frameX[fi] & 0xffff, frameY[fi] & 0xffff, pieceWidth, pieceHeight, transformTable[transform & 7], ox, py, 0);
							break;
						default:
							break;
					}
					return;
				}
				if ((this.flags & 0x1000000) != 0) {
					if (images != null && images[currentPalette] != null) {
						img = images[currentPalette][fi];
					}
					if (img == null) {
						int[] pixels;
						if ((pixels = this.decodePixels(fi)) == null) {
							return;
						}
						int[] transformed = transformPixels(pixels, pieceWidth, pieceHeight, transform);
						targetGraphics.drawRGB(transformed, 0, pieceWidth, ox, py, pieceWidth, pieceHeight, hasTransparency);
						return;
					}
					switch (drawMode) {
						case DRAW:
							if ((transform & 7) == 0) {
								targetGraphics.drawImage(img, ox, py, 0);
								return;
							}
							targetGraphics.drawRegion(img, 0, 0, pieceWidth, pieceHeight, transformTable[transform & 7], ox, py, 0);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private int[] decodePixels(int tile) {
		if (imageData == null) return null;
		if (this.frameOffsets == null) return null;
		int width = frameW[tile] & 0xff;
		int height = frameH[tile] & 0xff;
		byte[] data = imageData;
		int pos = this.frameOffsets[tile];
		int count = 0;
		int len = width * height;
		if (len > pixelBuffer.length) pixelBuffer = new int[len];
		int[] ret = pixelBuffer;
		int[] pal = palettes[currentPalette];
		if (pal == null)
			return null;
		if (pixelFormat == 25840) {
			while (count < len) {
				int i = (data[pos++] & 0xff);
				int pad = pal[i & indexMask];
				int cnt = i >> indexShift;
				while (cnt-- >= 0) {
					ret[count++] = pad;
				}
			}
		} else if (pixelFormat == 10225) {
			while (count < len) {
				int i;
				if ((i = (data[pos++] & 0xff)) > 127) {
					int pad = pal[(data[pos++] & 0xff)];
					i -= 128;
					while (i-- > 0) ret[count++] = pad;
				} else ret[count++] = pal[i];
			}
		} else if (pixelFormat == 22258) {
			while (count < len) {
				int i = (data[pos++] & 0xff);
				if (i > 127) {
					i -= 128;
					while (i-- > 0) ret[count++] = pal[(data[pos++] & 0xff)];
				} else {
					int pad = pal[(data[pos++] & 0xff)];
					while (i-- > 0) ret[count++] = pad;
				}
			}
		} else if (pixelFormat == 5632) {
			while (count < len) {
				ret[count++] = pal[data[pos] >> 4 & 0xf];
				ret[count++] = pal[data[pos] & 0xf];
				pos++;
			}
		} else if (pixelFormat == 2048) {
			while (count < len) {
				ret[count++] = pal[(data[pos] >> 5) & 7];
				ret[count++] = pal[(data[pos] >> 2) & 7];
				if (count >= len) return ret;
				ret[count++] = pal[(data[pos] << 1 & 6) | (data[pos + 1] >> 7) & 1]; pos++;
				ret[count++] = pal[(data[pos] >> 4) & 7];
				ret[count++] = pal[(data[pos] >> 1) & 7];
				if (count >= len) return ret;
				ret[count++] = pal[(data[pos] << 2 & 4) | (data[pos + 1] >> 6) & 3]; pos++;
				ret[count++] = pal[(data[pos] >> 3) & 7];
				ret[count++] = pal[data[pos] & 7];
				pos++;
			}
		} else if (pixelFormat == 1024) {
			while (count < len) {
				ret[count++] = pal[(data[pos] >> 6) & 3];
				ret[count++] = pal[(data[pos] >> 4) & 3];
				ret[count++] = pal[(data[pos] >> 2) & 3];
				ret[count++] = pal[data[pos] & 3];
				pos++;
			}
		} else if (pixelFormat == 512) {
			while (count < len) {
				ret[count++] = pal[(data[pos] >> 7) & 1];
				ret[count++] = pal[(data[pos] >> 6) & 1];
				ret[count++] = pal[(data[pos] >> 5) & 1];
				ret[count++] = pal[(data[pos] >> 4) & 1];
				ret[count++] = pal[(data[pos] >> 3) & 1];
				ret[count++] = pal[(data[pos] >> 2) & 1];
				ret[count++] = pal[(data[pos] >> 1) & 1];
				ret[count++] = pal[data[pos] & 1];
				pos++;
			}
		} else if (pixelFormat == 22018) {
			while (count < len) ret[count++] = pal[(data[pos++] & 0xff)];
		}
		return ret;
	}

	public final int getBaseHeight() {
		return frameH[0] & 0xFF;
	}

	// breaks the text into lines; entry 0 is the line count, then (end index, width) per line
	public final short[] wrapText(String text, int lineWidth) {
		int length = text.length();
		short len = 0;
		short line = 1;
		short word = 0;
		short lenWord = 0;
		boolean wait = false;

		for (int i = 0; i < length; i++) {
			text.charAt(i);
		}

		for (int i = 0; i < length; i++) {
			char ch;
			if ((ch = text.charAt(i)) == ' ') {
				len += font.charWidth(text.charAt(i));
				word = (short) i;
				lenWord = 0;
				wait = true;

				if (len > lineWidth) {
					wait = false;
					//trims right
					for (int k = word; k >= 0 && text.charAt(k) == ' '; k--) {
						len -= font.charWidth(text.charAt(k));
					}
					//skips the following spaces
					for (; word < length && text.charAt(word) == ' '; word++) {
					}
					i = --word;
					wrapBuffer[line++] = (short) (word + 1);
					wrapBuffer[line++] = (short) len;
					len = 0;
				}
			} else if (ch == '\n') {
				wrapBuffer[line++] = (short) (i + 1);
				wrapBuffer[line++] = len;
				len = 0;
				lenWord = 0;
			} else {
				if (ch < ' ') {
					// 0x01 and 0x02 switch the palette and take the next character
					if (ch == '\u0001') {
						i++;
						currentPalette = 1;
						continue;
					}
					if (ch != '\u0002') {
						continue;
					}
					i++;
					currentPalette = 0;
					text.charAt(i);
				} else {
					text.charAt(i);
				}
				int charWidth = font.charWidth(text.charAt(i));
				lenWord += charWidth;

				if ((len += charWidth) > lineWidth) {
					if (wait) {
						wait = false;
						//trims right
						for (int k = word; k >= 0 && text.charAt(k) == ' '; k--) {
							len -= font.charWidth(text.charAt(k));
						}
						wrapBuffer[line++] = (short) (word + 1);
						wrapBuffer[line++] = (short) (len - lenWord);
						len = 0;

						//restart
						i = word;
					} else {
						//breaks inside the word
						int k = (short) i;
						for (; k >= 0 && len > lineWidth; len -= font.charWidth(text.charAt(k)), k--) {
						}
						wrapBuffer[line++] = (short) (k + 1);
						wrapBuffer[line++] = len;
						len = 0;

						//restart
						i = k;
					}
				}
			}
		}
		if (len != 0) {
			//remainder
			wrapBuffer[line++] = (short) length;
			wrapBuffer[line++] = len;
		}
		wrapBuffer[0] = (short) (line / 2);
		return wrapBuffer;
	}

	public final void drawWrappedText(String text, short[] lines, int x, int y, int first, int last, int anchor) {
		if (lines == null) {
			lines = wrapBuffer;
		}
		final short length = lines[0];
		int txth = frameH[0] & 0xff;
		if (last == -1) {
			last = length + 1;
		}
		int lineHeight = lineSpacing + txth + 4;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight * (length - 1);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight * (length - 1) >> 1;
		}
		this.savedColor = currentPalette;
		int b = 0;
		for (int j = first; j < length; j++) {
			if (b > last - 1) {
				break;
			}
			//setStart and end indexes
			textStart = j > 0 ? lines[(j - 1) * 2 + 1] : 0;
			textEnd = lines[j * 2 + 1];
			//finer trim
			if (textStart < text.length() && text.charAt(textStart) == '\n') {
				textStart++;
			}

			int ox = x;
			int oy = y + b * lineHeight;

			if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
				if ((anchor & Graphics.RIGHT) != 0) {
					ox -= lines[(j + 1) * 2];
				} else if ((anchor & Graphics.HCENTER) != 0) {
					ox -= lines[(j + 1) * 2] >> 1;
				}
				if ((anchor & Graphics.BOTTOM) != 0) {
					oy -= (frameH[1] & 0xff);
				} else if ((anchor & Graphics.VCENTER) != 0) {
					oy -= (frameH[1] & 0xff) >> 1;
				}
			}
			// draws line
			busy = false;
			drawText(text, ox, oy, 0);

			b++;
		}

		textStart = -1;
		textEnd = -1;
		currentPalette = savedColor;
	}

	public final void measureText(String text) {
		textWidth = 0;
		textHeight = frameH[0] & 0xFF;
		int sizex = 0;

		final int length = text.length();
		int indexChar;

		for (int i = textStart >= 0 ? textStart : 0, l = (textEnd >= 0 ? textEnd : length); i < l; i++) {
			char ch = text.charAt(i);
			if (ch > ' ' && ch != 0xFF) {
				if (!useFontMap) {
					sizex += font.charWidth(ch);
					continue;
				}
				indexChar = fontMap[ch] & 0xff;
			} else {
				if (ch == ' ') {
					sizex += useFontMap ? (frameW[0] & 0xff) + subX[0] : font.charWidth(ch);
					continue;
				}
				if (ch == '\n') {
					if (sizex > textWidth) {
						textWidth = sizex;
					}
					sizex = 0;
					textHeight += lineSpacing + (frameH[0] & 0xff);
					continue;
				}
				if (ch == 0x01) {
					i++;
					currentPalette = 1;
					continue;
				}
				if (ch != 0x02) {
					continue;
				}
				i++;
				indexChar = text.charAt(i);
				currentPalette = 0;
			}
			sizex += getSubFrameWidth(0, indexChar) + subX[indexChar] + subX[0];
		}
		if (sizex > textWidth)
			textWidth = sizex;
		if (textWidth > 0)
			textWidth -= subX[0];
	}

	public final void drawText(String text, int x, int y, int anchor) {
		this.drawTextEx(text, x, y, anchor, false);
	}

	private void drawTextEx(String text, int x, int y, int anchor, boolean useSprites) {
		final boolean isBusy = busy;
		busy = true;

		int oy = y - subY[0];
		char lastChar = 'a';
		final int mapLength = fontMap.length;

		if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
			measureText(text);
			useFontMap = false;
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= textWidth;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= textWidth >> 1;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				oy -= textHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				oy -= textHeight >> 1;
			}
		}

		int cx = x;
		int cy = oy;
		if (useSprites) cy += 4;
		if (isBusy) this.savedColor = currentPalette;

		for (int i = textStart >= 0 ? textStart : 0, l = (textEnd >= 0 ? textEnd : text.length()); i < l; i++) {
			char ch = text.charAt(i);

			if (ch > ' ' && ch != 0xFF) {
				if (ch >= mapLength) {
					lastChar = ch;
					GameCanvas.graphics.setFont(font);
					GameCanvas.graphics.setColor(currentPalette == 0 ? 0xFFC000 : 0xFFFFFF);
					GameCanvas.graphics.drawChar(lastChar, cx, cy, Graphics.TOP | Graphics.LEFT);
					cx += fallbackWidth;
				} else if (useSprites) {
					drawSubFrame(0, fontMap[ch] & 0xff, cx, cy, 0);
					cx += (frameW[0] & 0xff) + subX[0];
					if (lastChar == ',') {
						cx += font.charWidth(lastChar) - 2;
					}
				} else if (ch < mapLength) {
					lastChar = ch;
					GameCanvas.graphics.setFont(font);
					GameCanvas.graphics.setColor(currentPalette == 0 ? 0xFFC000 : 0xFFFFFF);
					GameCanvas.graphics.drawChar(lastChar, cx, cy, Graphics.TOP | Graphics.LEFT);
					if (lastChar == ',') {
						cx += font.charWidth(lastChar) - 2;
					} else {
						cx += font.charWidth(lastChar);
					}
				} else {
					int indexChar = fontMap[ch] & 0xff;
					GameCanvas.graphics.setFont(font);
					GameCanvas.graphics.setColor(currentPalette == 0 ? 0xFFC000 : 0xFFFFFF);
					GameCanvas.graphics.drawChar((char) indexChar, cx, cy, 0);
					cx += font.charWidth((char) indexChar);
				}
			} else if (ch == ' ') {
				if (useSprites)
					cx += (frameW[0] & 0xff) + subX[0];
				else
					cx += font.charWidth(ch);
			} else if (ch == '\n') {
				//newline
				cx = x;
				cy += lineSpacing + (frameH[0] & 0xff);
			} else {
				if (ch == 0x01) {
					cx -= fallbackWidth / 2;
				}
				if (ch == 0xFF) {
					currentPalette = savedColor;
				} else if (ch < paletteCount) {
					currentPalette = ch;
				}
			}
		}

		if (isBusy) currentPalette = savedColor;
	}

	public final void setPalette(int index) {
		if (index >= paletteCount) return;
		currentPalette = index;
	}
}
