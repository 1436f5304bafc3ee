import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	// Breite und Höhe jedes Frames (aus der Bounding-Box berechnet)
	public short[]      widths = null;
	public short[]      heights = null;
	private static Graphics pGraphics;
	// bildet die 3 Transformationsbits auf MIDP-Sprite-Transformationen ab
	public static final int[] transformTable = {0, 2, 1, 3, 5, 7, 4, 6};
	public static int[] buffer1;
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
	public static int[] buffer2;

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
	public short bitDepth;
	public int indexMask;
	public int indexShift;
	public byte[] rt;
	public int[] tileOffsets;
	public Image[][] images;

	public static final int DECODE = 0;
	public static final int MEASURE = 1;
	public static int drawMode;
	// Bounding-Box beim Messen
	public static int minX;
	public static int minY;
	public static int maxX;
	public static int maxY;

	private static final int MIRROR_X = 1;
	private static final int MIRROR_Y = 2;
	private static final int HINTS = 4;

	static {
		font.getHeight();
		int[] colors = {16711680, 8600283, 9912390, 65280, 623285, 14165911, 8947848, 14165911, 255, 65280, 8600283, 0,
				5942734, 0};
		useFontMap = false;
		buffer2 = new int[16384];
		drawMode = DECODE;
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
						subX[i] = (short)(data[pos++]);
					}
				}

				subY = new short[capacity];
				for (int i = 0; i < capacity; i++) {
					if ((flags & 0x400) != 0) {
						subY[i] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
					} else {
						subY[i] = (short)(data[pos++]);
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
				short frameIndex = 0;
				for (int i = 0; i < capacity; i++) {
					subFrameCounts[i] = data[pos++];
					subFrameStart[i]  = frameIndex;
					frameIndex += subFrameCounts[i] & 0xFF;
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
				short tileIndex = 0;
				for (int i = 0; i < capacity; i++) {
					tileCounts[i] = data[pos++];
					tileStart[i]  = tileIndex;
					tileIndex += tileCounts[i] & 0xFF;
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

				bitDepth = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

				// run length format: low bits hold the palette index, high bits the run length
				if (bitDepth == 25840) {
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
					tileOffsets = new int[frameCount];
					// first step: offsets
					int pos2 = pos;
					int index = 0;
					for (int i = 0; i < frameCount; i++) {
						int tileSize = (data[pos2++] & 0xFF) + ((data[pos2++] & 0xFF) << 8);
						tileOffsets[i] = index;
						pos2 += tileSize;
						index += tileSize;
					}
					// second step: copy
					rt = new byte[index];
					for (int i = 0; i < frameCount; i++) {
						int tileSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
						System.arraycopy(data, pos, rt, tileOffsets[i], tileSize);
						pos += tileSize;
					}
				}
			}

			// single atlas image with one palette block per palette
			if ((flags & 0x20000000) != 0) {
				int tileSize = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
				rt = new byte[tileSize];
				System.arraycopy(data, pos, rt, 0, tileSize);
				pos += tileSize;
				paletteCount = data[pos++] & 0xFF;
				paletteSize = data[pos++] & 0xff;

				if (paletteSize == 0) paletteSize = 256;
				int sizeOfAtlas = (paletteSize * 3 + 4) + (paletteSize + 4);
				atlasData = new byte[paletteCount * sizeOfAtlas];
				System.arraycopy(data, pos, atlasData, 0, paletteCount * sizeOfAtlas);
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	public static void setFontMap(byte[] data) { fontMap = data; }

	public final void buildImages(int index, int beginFrame, int endFrame, int fillFrame) {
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
			if (fillFrame >= 0) { // take the images of another palette
				for (int f = beginFrame; f <= endFrame; f++) {
					images[index][f] = images[fillFrame][f];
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
				System.arraycopy(atlasData, index * (paletteBlock + alphaBlock), rt, 41, paletteBlock);
				System.arraycopy(atlasData, index * (paletteBlock + alphaBlock) + paletteBlock, rt, 41 + paletteBlock + 8, alphaBlock);
				images[index][0] = Image.createImage(rt, 0, rt.length);
			} catch (Exception e) {
			}
		}
		System.gc();
	}

	public final void release() {
		if ((flags & 0x20000000) != 0) {
			atlasData = null;
		}
		rt = null;
		tileOffsets = null;
		System.gc();
	}

	public final int getTileCount(int tcy) {
		return tileCounts[tcy] & 0xFF;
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
	private int getSubColorIndex(int f, int sf) {
		int i = subFrameStart[f] + sf;
		if ((subAttr[i] & 0x10) != 0) {
			return getFrameWidth(subFrameIndex[i] & 0xff);
		}
		return frameW[subFrameIndex[i] & 0xff] & 0xff;
	}

	public final int getTileId(int f, int st) {
		return tileIndex[tileStart[f] + st] & 0xFF;
	}

	private void getQuad(int[] rect, int tf, int ox, int oy, int flags) {
		minX = 26214400;
		minY = 26214400;
		maxX = -26214400;
		maxY = -26214400;
		drawMode = MEASURE;
		drawFrame(tf, ox, oy, flags);
		drawMode = DECODE;
		rect[0] = minX;
		rect[1] = minY;
		rect[2] = maxX;
		rect[3] = maxY;
	}

	public static void setGraphics(Graphics g) {
		pGraphics = g;
	}

	public final void drawTile(int tcy, int tc, int ox, int py, int transInt) {
		int t  = tileStart[tcy] + tc;
		int tf = tileIndex[t] & 0xFF;
		int fi = tf | ((tileFlags[t] & 0xC0) << 2);
		int tx = 0;
		int ty = 0;
		if ((transInt & HINTS) != 0) {
			// rotated: the offsets swap their axes
			if ((transInt & MIRROR_X) != 0)
				ty = py - tileDx[t];
			else
				ty = py + tileDx[t];
			if ((transInt & MIRROR_Y) != 0)
				tx = ox - tileDy[t];
			else
				tx = ox + tileDy[t];
		} else {
			if ((transInt & MIRROR_X) != 0)
				tx = ox - tileDx[t];
			else
				tx = ox + tileDx[t];
			if ((transInt & MIRROR_Y) != 0)
				ty = py - tileDy[t];
			else
				ty = py + tileDy[t];
		}
		drawFrame(fi, tx, ty, transInt ^ tileFlags[t] & 0xF);
	}

	public final void drawFrame(int tf, int ox, int py, int transInt) {
		for (int i = subFrameCounts[tf] & 0xFF, s = 0; s < i; s++) {
			drawSubFrame(tf, s, ox, py, transInt);
		}
	}

	private void drawSubFrame(int parentFrameIndex, int sf, int ox, int py, int transInt) {
		int si = subFrameStart[parentFrameIndex] + sf;
		int subAttrVal = (subAttr[si] & 0xFF);
		int childFrameIndex = subFrameIndex[si] & 0xFF;
		int fi = childFrameIndex | ((subAttrVal & 0xC0) << 2);
		if ((this.flags & 0x4000) != 0)
			currentPalette = subPalette[si] & 0xFF;
		int tx, ty;

		if ((transInt & HINTS) != 0) {
			// rotated: the offsets swap their axes
			if ((subAttrVal & 0x10) != 0) {
				if ((transInt & MIRROR_X) != 0)
					ty = py - subX[si];
				else
					ty = py + subX[si];
				if ((transInt & MIRROR_Y) != 0)
					tx = ox - subY[si];
				else
					tx = ox + subY[si];
			} else {
				if ((transInt & MIRROR_X) != 0)
					ty = py - (subX[si] + (frameW[fi] & 0xff));
				else
					ty = py + subX[si];
				if ((transInt & MIRROR_Y) != 0)
					tx = ox - (subY[si] + (frameH[fi] & 0xff));
				else
					tx = ox + subY[si];
			}
		} else {
			if ((subAttrVal & 0x10) != 0) {
				if ((transInt & MIRROR_X) != 0)
					tx = ox - subX[si];
				else
					tx = ox + subX[si];
				if ((transInt & MIRROR_Y) != 0)
					ty = py - subY[si];
				else
					ty = py + subY[si];
			} else {
				if ((transInt & MIRROR_X) != 0)
					tx = ox - (subX[si] + (frameW[fi] & 0xff));
				else
					tx = ox + subX[si];
				if ((transInt & MIRROR_Y) != 0)
					ty = py - (subY[si] + (frameH[fi] & 0xff));
				else
					ty = py + subY[si];
			}
		}
		if ((subAttrVal & 0x10) != 0)
			drawFrame(fi, tx, ty, transInt ^ subAttrVal & 0xF);
		else
			drawPiece(fi, tx, ty, transInt ^ subAttrVal & 0xF);
	}

	private static int[] transformPixels(int[] pixels, int width, int height, int m) {
		int index = 0;
		if ((m & HINTS) != 0) {
			if (width * height > transBufferSize) {
				transBufferSize = width * height;
			}
			if (buffer1 == null) {
				buffer1 = new int[transBufferSize];
			} else if (transBufferSize > buffer1.length) {
				buffer1 = new int[transBufferSize];
			}
			switch (m & 7) {
				case 4:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							buffer1[index++] = pixels[(width - 1 - col) * height + row];
						}
					}
					break;
				case 5:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							buffer1[index++] = pixels[(width - 1 - col) * height + (height - 1 - row)];
						}
					}
					break;
				case 6:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							buffer1[index++] = pixels[col * height + row];
						}
					}
					break;
				case 7:
					for (int row = 0; row < height; row++) {
						for (int col = 0; col < width; col++) {
							buffer1[index++] = pixels[col * height + (height - 1 - row)];
						}
					}
					break;
				default:
					break;
			}
			return buffer1;
		}
		// mirroring is done in place
		switch (m & 3) {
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
			case 3:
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

	public final void drawPiece(int fi, int ox, int py, int transInt) {
		int i = frameW[fi] & 0xFF;
		int j = frameH[fi] & 0xFF;
		if (i > 0 && j > 0) {
			if (drawMode == MEASURE) {
				if (ox < minX) minX = ox;
				if (py < minY) minY = py;
				if (ox + i > maxX) maxX = ox + i;
				if (py + j > maxY) maxY = py + j;
				return;
			}
			if ((this.flags & 0x80) != 0 && frameOpacity[fi] != 0) {
				return;
			}
			int clipX = pGraphics.getClipX();
			int clipY = pGraphics.getClipY();
			int clipWidth = pGraphics.getClipWidth();
			int clipHeight = pGraphics.getClipHeight();
			if (ox + i >= clipX && py + j >= clipY && ox < clipX + clipWidth && py < clipY + clipHeight) {
				Image img = null;
				if ((this.flags & 0x20000000) != 0) {
					if (images == null || images[currentPalette] == null) {
						buildImages(currentPalette, 0, 0, 0);
					}
					Image img2 = images[currentPalette][0];
					switch (drawMode) {
						case DECODE:
							pGraphics.drawRegion(img2, frameX[fi] & 0xffff, frameY[fi] & 0xffff, i, j, transformTable[transInt & 7], ox, py, 0);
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
						int[] transformed = transformPixels(pixels, i, j, transInt);
						pGraphics.drawRGB(transformed, 0, i, ox, py, i, j, hasTransparency);
						return;
					}
					switch (drawMode) {
						case DECODE:
							if ((transInt & 7) == 0) {
								pGraphics.drawImage(img, ox, py, 0);
								return;
							}
							pGraphics.drawRegion(img, 0, 0, i, j, transformTable[transInt & 7], ox, py, 0);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private int[] decodePixels(int tile) {
		if (rt == null) return null;
		if (this.tileOffsets == null) return null;
		int width = frameW[tile] & 0xff;
		int height = frameH[tile] & 0xff;
		byte[] data = rt;
		int pos = this.tileOffsets[tile];
		int count = 0;
		int len = width * height;
		if (len > buffer2.length) buffer2 = new int[len];
		int[] ret = buffer2;
		int[] pal = palettes[currentPalette];
		if (pal == null)
			return null;
		if (bitDepth == 25840) {
			while (count < len) {
				int i = (data[pos++] & 0xff);
				int pad = pal[i & indexMask];
				int cnt = i >> indexShift;
				while (cnt-- >= 0) {
					ret[count++] = pad;
				}
			}
		} else if (bitDepth == 10225) {
			while (count < len) {
				int i;
				if ((i = (data[pos++] & 0xff)) > 127) {
					int pad = pal[(data[pos++] & 0xff)];
					i -= 128;
					while (i-- > 0) ret[count++] = pad;
				} else ret[count++] = pal[i];
			}
		} else if (bitDepth == 22258) {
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
		} else if (bitDepth == 5632) {
			while (count < len) {
				ret[count++] = pal[data[pos] >> 4 & 0xf];
				ret[count++] = pal[data[pos] & 0xf];
				pos++;
			}
		} else if (bitDepth == 2048) {
			while (count < len) {
				ret[count++] = pal[((int)data[pos] >> 5) & 7];
				ret[count++] = pal[((int)data[pos] >> 2) & 7];
				if (count >= len) return ret;
				ret[count++] = pal[((int)data[pos] << 1 & 6) | ((int)data[pos + 1] >> 7) & 1]; pos++;
				ret[count++] = pal[((int)data[pos] >> 4) & 7];
				ret[count++] = pal[((int)data[pos] >> 1) & 7];
				if (count >= len) return ret;
				ret[count++] = pal[((int)data[pos] << 2 & 4) | ((int)data[pos + 1] >> 6) & 3]; pos++;
				ret[count++] = pal[((int)data[pos] >> 3) & 7];
				ret[count++] = pal[(int)data[pos] & 7];
				pos++;
			}
		} else if (bitDepth == 1024) {
			while (count < len) {
				ret[count++] = pal[((int)data[pos] >> 6) & 3];
				ret[count++] = pal[((int)data[pos] >> 4) & 3];
				ret[count++] = pal[((int)data[pos] >> 2) & 3];
				ret[count++] = pal[(int)data[pos] & 3];
				pos++;
			}
		} else if (bitDepth == 512) {
			while (count < len) {
				ret[count++] = pal[((int)data[pos] >> 7) & 1];
				ret[count++] = pal[((int)data[pos] >> 6) & 1];
				ret[count++] = pal[((int)data[pos] >> 5) & 1];
				ret[count++] = pal[((int)data[pos] >> 4) & 1];
				ret[count++] = pal[((int)data[pos] >> 3) & 1];
				ret[count++] = pal[((int)data[pos] >> 2) & 1];
				ret[count++] = pal[((int)data[pos] >> 1) & 1];
				ret[count++] = pal[((int)data[pos]) & 1];
				pos++;
			}
		} else if (bitDepth == 22018) {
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
					wrapBuffer[line++] = (short) (len - 0);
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
		int commandHeight = lineSpacing + txth + 4;
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= commandHeight * (length - 1);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= commandHeight * (length - 1) >> 1;
		}
		this.savedColor = currentPalette;
		int b = 0;
		for (int j = first; j < length; j++) {
			if (b > last - 1) {
				break;
			}
			//setStart and end indexes
			textStart = j > 0 ? (int) lines[(j - 1) * 2 + 1] : 0;
			textEnd = lines[j * 2 + 1];
			//finer trim
			if (textStart < text.length() && text.charAt(textStart) == '\n') {
				textStart++;
			}

			int ox = x;
			int oy = y + b * commandHeight;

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
					sizex += font.charWidth(ch) + 0;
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
			sizex += getSubColorIndex(0, indexChar) + subX[indexChar] + subX[0];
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
		int heightz = oy;
		if (useSprites) heightz += 4;
		if (isBusy) this.savedColor = currentPalette;

		for (int i = textStart >= 0 ? textStart : 0, l = (textEnd >= 0 ? textEnd : text.length()); i < l; i++) {
			char ch = text.charAt(i);

			if (ch > ' ' && ch != 0xFF) {
				if (ch >= mapLength) {
					lastChar = ch;
					GameCanvas.graphics.setFont(font);
					GameCanvas.graphics.setColor(currentPalette == 0 ? 0xFFC000 : 0xFFFFFF);
					GameCanvas.graphics.drawChar(lastChar, cx, heightz, Graphics.TOP | Graphics.LEFT);
					cx += fallbackWidth;
				} else if (useSprites) {
					drawSubFrame(0, fontMap[ch] & 0xff, cx, heightz, 0);
					cx += (frameW[0] & 0xff) + subX[0];
					if (lastChar == ',') {
						cx += font.charWidth(lastChar) - 2;
					}
				} else if (ch < mapLength) {
					lastChar = ch;
					GameCanvas.graphics.setFont(font);
					GameCanvas.graphics.setColor(currentPalette == 0 ? 0xFFC000 : 0xFFFFFF);
					GameCanvas.graphics.drawChar(lastChar, cx, heightz, Graphics.TOP | Graphics.LEFT);
					if (lastChar == ',') {
						cx += font.charWidth(lastChar) - 2;
					} else {
						cx += font.charWidth(lastChar);
					}
				} else {
					int indexChar = fontMap[ch] & 0xff;
					GameCanvas.graphics.setFont(font);
					GameCanvas.graphics.setColor(currentPalette == 0 ? 0xFFC000 : 0xFFFFFF);
					GameCanvas.graphics.drawChar((char) indexChar, cx, heightz, 0);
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
				heightz += lineSpacing + (frameH[0] & 0xff);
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
