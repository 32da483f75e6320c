/*
 * Keeps a static table of prepared sprite frames, each built once from a SpriteSheet and drawn
 * many times. A frame is stored in one of three forms: one palette-index byte per pixel plus a
 * copied palette per group, ARGB pixels composed from part images, or, in image mode, ready-made
 * Images at several scale levels for each palette. Software drawing scales and clips a frame into
 * the shared SpriteSheet.pixelBuffer and hands it to GameCanvasBase.drawRgbBlock. Animation sets
 * store five shorts per entry, and playAnimationAt turns a tick into one entry and draws that
 * entry's frame. The static currentFrame, blendFrames and alpha pick the palette and the blending
 * for every later draw. initCache must run first; until then every lookup returns null, so nothing
 * is stored or drawn.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteCache {
	/**
	 * Maps makeCacheKey integers to entries; null before initCache and after clearCache.
	 */
	private static Hashtable cache;
	/**
	 * Image-mode flag passed on by drawFrame, loadFrameWithLevel and releaseSpriteLevel; initCache
	 * resets it to false.
	 */
	private static boolean useImages = false;
	/**
	 * Selects the palette, or the image set in image mode, for every later draw.
	 */
	private static int currentFrame = 0;
	private static boolean blendFrames = false;
	/**
	 * -1 means no global alpha; setFrameState otherwise keeps it within 0..255.
	 */
	private static int alpha;
	
	/**
	 * Sheet frame whose part images produced pixels; -1 for an entry created by buildFrameData, so
	 * the indexed data is preferred when it exists.
	 */
	private int cachedPalette;
	
	/**
	 * Row-major palette index per pixel of the composed frame, width times height bytes.
	 */
	private byte[] indices;
	private int[] pixels;
	/**
	 * Four shorts per scale level: width, height, x offset, y offset; indexed and ARGB entries
	 * have one level.
	 */
	private short[] bounds;
	/**
	 * One palette per sheet group, copied from the sheet's framePalettes on first use.
	 */
	private int[][] palettes;
	/**
	 * Animation sets only: weight, hotspot x, hotspot y, flip bits and frame id for each entry.
	 */
	private short[] frameData;
	private int frameCount;
	/**
	 * Indexed first by palette, then by scale level.
	 */
	private Image[][] images;
	
	private boolean usesImages = false;
	
	private SpriteCache(boolean imageMode) {
		this.usesImages = imageMode;
	}
	
	/**
	 * Drops every entry; with no cache it only logs code 0.
	 */
	public static void clearCache() {
		if(cache == null) {
			logCacheError(null, 0);
		} else {
			cache.clear();
			cache = null;
		}
	}
	
	/**
	 * An existing cache is kept with its entries, and only error code 3 is logged.
	 */
	public static void initCache(boolean force) {
		if(cache != null) {
			logCacheError(null, 3);
		} else {
			cache = new Hashtable();
			useImages = false;
		}
	}
	
	/**
	 * Alpha -1 passes through unchanged to mean no global alpha; other values are clamped, so 300
	 * becomes 255 and -5 becomes 0.
	 */
	public static void setFrameState(int frameIndex, boolean blend, int alphaVal) {
		currentFrame = frameIndex;
		blendFrames = blend;
		alpha = alphaVal;
		if(alpha != -1) {
			if(alpha < 0) {
				alpha = 0;
			} else if(alpha > 255) {
				alpha = 255;
			}
		}
	}
	
	public static void resetState() {
		currentFrame = 0;
		blendFrames = false;
		alpha = -1;
	}
	
	/**
	 * Builds every frame an animation uses under its own frame key, then stores the set itself
	 * under the animation key. A set already cached under that key is replaced, and code 2 is
	 * logged.
	 */
	public static void loadFrameSet(int spriteId, int animId, int[] overlays, int levelCount, boolean altSheet, boolean imageMode) {
		SpriteCache sprite = new SpriteCache(imageMode);
		SpriteSheet sheet = altSheet ? GameWorld.spriteSheetsAlt[spriteId] : GameWorld.spriteSheets[spriteId];
		int entryCount = sheet.getAnimFrameCount(animId);
		sprite.frameCount = entryCount;
		// five shorts per entry: weight, x, y, flip, frame id
		sprite.frameData = new short[entryCount * 5];
		for(int i = 0; i < entryCount; i++) {
			int frameId = sheet.getFrameIndex(animId, i);
			buildFrames(spriteId, frameId, null, levelCount, altSheet, imageMode);
			sprite.frameData[i * 5] = (short)sheet.getFrameSpan(animId, i);
			// Hotspots and flags are read at the sheet-wide index, the animation's first entry
			// plus i.
			sprite.frameData[i * 5 + 1] = (short)sheet.getHotspotX(sheet.frameStarts[animId] + i);
			sprite.frameData[i * 5 + 2] = (short)sheet.getHotspotY(sheet.frameStarts[animId] + i);
			// Only the low three flag bits are kept as the entry's flip.
			sprite.frameData[i * 5 + 3] = (short)(sheet.frameFlags[sheet.frameStarts[animId] + i] & 7);
			sprite.frameData[i * 5 + 4] = (short)frameId;
		}
		cacheFrame(makeCacheKey(spriteId, animId, true, altSheet), sprite);
	}
	
	public static void preloadFrameSet(int spriteId, int animId, int[] overlays, boolean altSheet, boolean imageMode) {
		buildFrames(spriteId, animId, null, 3, true, imageMode);
	}
	
	public static int getValue(int spriteId, int animId, int scaleOrIdx, int scale) {
		return getScaledValue(spriteId, animId, 1, scale, false);
	}
	
	/**
	 * Returns coordinate coordIdx of the frame's bounds, where 0 is width, 1 height, 2 x offset
	 * and 3 y offset, scaled by the fixed-point scale; 0 when the frame is not cached.
	 */
	public static int getScaledValue(int spriteId, int animId, int coordIdx, int scale, boolean altSheet) {
		Integer key = makeCacheKey(spriteId, animId, false, altSheet);
		SpriteCache sprite = getCached(key);
		int result = 0;
		if(sprite == null) {
			result = 0;
		} else if(sprite.usesImages) {
			// Each level holds four shorts, so levels is the array length divided by four.
			int levels = sprite.bounds.length >> 2;
			int bestIdx = scale > GameCanvasBase.fixedOne ? GameCanvasBase.fixedOne : scale;
			// Picks a prebuilt level from the clamped scale. With 4 levels and scale equal to
			// fixedOne, the argument is 4 * fixedOne - fixedOne/2 - 1, just under 3.5 units, which
			// selects the last level, 3. Scales above fixedOne are clamped, so the index never
			// passes the last level; a scale of 0 or less takes the first.
			int levelIndex = Math.max(0, GameCanvasBase.fixedToInt(levels * bestIdx - (GameCanvasBase.fixedOne >> 1) - 1));
			result = sprite.bounds[(levelIndex << 2) + coordIdx];
		} else {
			// Only one level exists here, so the stored value is multiplied by the scale directly.
			result = GameCanvasBase.fixedToInt(sprite.bounds[coordIdx] * scale);
		}
		return result;
	}
	
	/**
	 * Changes only the palette or image set; blending and alpha stay as they were.
	 */
	public static void setFrame(int frameIdx) {
		currentFrame = frameIdx;
	}
	
	/**
	 * Builds and caches the main-sheet frame for animId, with 3 scale levels in image mode.
	 */
	public static void drawFrame(int spriteId, int animId) {
		buildFrames(spriteId, animId, null, 3, false, useImages);
	}
	
	/**
	 * Like drawFrame, but with 4 scale levels in image mode.
	 */
	public static void loadFrameWithLevel(int spriteId, int animId, int unused) {
		buildFrames(spriteId, animId, null, 4, false, useImages);
	}
	
	/**
	 * Draws from the main sheet with no explicit alpha and no alpha mask.
	 */
	public static void drawSprite(int spriteId, int animId, int scale, int x, int y, int flip) {
		drawWithFlags(spriteId, animId, scale, x, y, flip, false, 0, false);
	}
	
	public static void drawWithFlags(int spriteId, int animId, int scale, int x, int y, int flip, boolean altSheet, int alphaVal, boolean useAlphaBlend) {
		SpriteCache sprite = getCached(makeCacheKey(spriteId, animId, false, altSheet));
		// Nothing is drawn when the frame is not cached or when the scale is above 2.5 units.
		if(sprite == null || GameCanvasBase.fixedToInt(scale * 100) > 250) {
			return;
		}
		if(sprite.usesImages) {
			// The scale is snapped down to a multiple of levelSize, one unit divided by the level
			// count. With 4 levels, a scale of 0.6 units snaps to 0.5, idx is 2 and level 1 (half
			// size) is drawn. Scales under a quarter unit, or at or above 1.25 units, fall outside
			// 1..levels and draw nothing.
			if(altSheet) {
				Image[] imgArr = sprite.images[currentFrame];
				int levels = imgArr.length;
				int levelSize = (1 << Config.fixedShift) / levels;
				int snapScale = scale / levelSize * levelSize;
				int idx = snapScale / levelSize;
				if(idx > 0 && idx <= levels) {
					int bestLevel = levels - 1;
					int lowerIdx = idx - 1;
					int h0 = sprite.bounds[(lowerIdx << 2) + 1] & 65535;
					int upperIdx = (lowerIdx + 1 <= bestLevel) ? lowerIdx + 1 : lowerIdx;
					int h1 = sprite.bounds[(upperIdx << 2) + 1] & 65535;
					// The placement box comes from the full-size level scaled by the snapped
					// scale, not from the drawn level.
					int w2 = sprite.bounds[bestLevel << 2] & 65535;
					int h2 = sprite.bounds[(bestLevel << 2) + 1] & 65535;
					short ox2 = sprite.bounds[(bestLevel << 2) + 2];
					short oy2 = sprite.bounds[(bestLevel << 2) + 3];
					int fx = GameCanvasBase.fixedToInt(ox2 * snapScale);
					int fy = GameCanvasBase.fixedToInt(oy2 * snapScale);
					int fw = GameCanvasBase.fixedToInt((w2 + ox2) * snapScale);
					int fh = GameCanvasBase.fixedToInt((oy2 + h2) * snapScale);
					if(fw - fx != 0 && fh - fy != 0) {
						int drawX = (flip & 1) == 0 ? x + fx : x - fw;
						int drawY = (flip & 2) == 0 ? y + fy : y - fh;
						// Shifts y by the fraction of a level step that snapping removed, times
						// the height change to the next level; 0.6 snapped to 0.5 with quarter
						// steps moves it by 0.4 of h1 - h0.
						drawY += (scale - snapScale) * (h1 - h0) / levelSize;
						Image frameImg = sprite.images[currentFrame][lowerIdx];
						GameCanvasBase.drawImageRegion(frameImg,
							0, 0, frameImg.getWidth(), frameImg.getHeight(),
							SpriteSheet.midpTransforms[flip], drawX, drawY, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				// Picks the level the same way as getScaledValue and places it with that level's
				// own offsets.
				Image[] frames = sprite.images[currentFrame];
				int numFrames = frames.length;
				int useScale = scale <= GameCanvasBase.fixedOne ? scale : GameCanvasBase.fixedOne;
				int frameIdx = Math.max(0, GameCanvasBase.fixedToInt(useScale * numFrames - (GameCanvasBase.fixedOne >> 1) - 1));
				int boundsIdx = frameIdx << 2;
				int dx = x + sprite.bounds[boundsIdx + 2];
				int dy = y + sprite.bounds[boundsIdx + 3];
				Image frameImg = frames[frameIdx];
				GameCanvasBase.drawImageRegion(frameImg,
					0, 0, frameImg.getWidth(), frameImg.getHeight(),
					SpriteSheet.midpTransforms[flip], dx, dy, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int drawFrame = currentFrame;
			// Next-palette alpha blending is turned off whenever the alpha mask is requested.
			boolean useBlend = useAlphaBlend ? false : blendFrames;
			int globalAlpha = alpha;
			// A nonzero alphaVal overrides the global alpha.
			int finalAlpha = alphaVal != 0 ? alphaVal : globalAlpha;
			int[] activePalette = null;
			int[] nextPalette = null;
			byte[] indexData = null;
			int[] pixelData = null;
			// Indexed data is used when it exists and there is either no ARGB copy or the current
			// frame is not the one the copy came from; otherwise the ARGB pixels are used.
			if(sprite.indices != null && (sprite.pixels == null || drawFrame != sprite.cachedPalette)) {
				// A frame index past the last palette falls back to palette 0.
				int palIdx = drawFrame > sprite.palettes.length - 1 ? 0 : drawFrame;
				int[] basePal = sprite.palettes[palIdx];
				activePalette = basePal;
				// Blending takes each pixel's alpha from the low byte of the next palette's entry.
				// With a global alpha, that byte is scaled first, so 200 at alpha 128 gives (200 *
				// 128) >> 8 = 100. With no next palette, blending is turned off.
				if(useBlend) {
					if(palIdx + 1 <= sprite.palettes.length - 1) {
						if(globalAlpha != -1) {
							int len = sprite.palettes[palIdx + 1].length;
							int[] blended = new int[len];
							for(int bi = 0; bi < blended.length; bi++) {
								int srcAlpha = sprite.palettes[palIdx + 1][bi] & 255;
								blended[bi] = (srcAlpha * globalAlpha) >> 8;
							}
							nextPalette = blended;
						} else {
							nextPalette = sprite.palettes[palIdx + 1];
						}
					} else {
						useBlend = false;
					}
				}
				indexData = sprite.indices;
			} else {
				pixelData = sprite.pixels;
			}
			int w = sprite.bounds[0] & 65535;
			int h = sprite.bounds[1] & 65535;
			short offX = sprite.bounds[2];
			short offY = sprite.bounds[3];
			int cropStartX = 0;
			int cropStartY = 0;
			// Scaled edges of the frame's box relative to the anchor; fw and fh are the drawn
			// size.
			int fx = GameCanvasBase.fixedToInt(offX * scale);
			int fy = GameCanvasBase.fixedToInt(offY * scale);
			int fx2 = GameCanvasBase.fixedToInt((offX + w) * scale);
			int fy2 = GameCanvasBase.fixedToInt((offY + h) * scale);
			int fw = fx2 - fx;
			int fh = fy2 - fy;
			// A scale of 0 ends here, since both edges scale to the same value, before the
			// division below.
			if(fw == 0 || fh == 0) {
				return;
			}
			int cropEndX;
			int startX;
			int endX;
			int stepX;
			if((flip & 1) == 0) {
				// cropStartX counts the columns cut from the start of the sprite's columns and
				// cropEndX those cut from their end: unflipped, the parts left of zero and past the
				// right screen edge; mirrored, the parts past the right edge and left of zero.
				if(x + fx2 > Config.screenWidth) {
					cropEndX = x + fx2 - Config.screenWidth;
				} else {
					cropEndX = 0;
				}
				if(x + fx < 0) {
					cropStartX = -(x + fx);
					x += cropStartX;
				}
				startX = cropStartX;
				endX = fw - cropEndX;
				stepX = 1;
				x += fx;
			} else {
				if(x - fx > Config.screenWidth) {
					cropStartX = x - fx - Config.screenWidth;
				}
				if(x - fx2 < 0) {
					cropEndX = -(x - fx2);
					x += cropEndX;
				} else {
					cropEndX = 0;
				}
				// Mirrored drawing walks destination columns from the right end back toward cropStartX,
				// exclusive.
				startX = fw - 1 - cropEndX;
				endX = cropStartX - 1;
				stepX = -1;
				x -= fx2;
			}
			int cropEndY;
			int startY;
			int endY;
			int stepY;
			if((flip & 2) == 0) {
				if(y + fy2 > Config.screenHeight) {
					cropEndY = y + fy2 - Config.screenHeight;
				} else {
					cropEndY = 0;
				}
				if(y + fy < 0) {
					cropStartY = -(y + fy);
					y += cropStartY;
				}
				startY = cropStartY;
				endY = fh - cropEndY;
				stepY = 1;
				y += fy;
			} else {
				if(y - fy > Config.screenHeight) {
					cropStartY = y - fy - Config.screenHeight;
				}
				if(y - fy2 < 0) {
					cropEndY = -(y - fy2);
					y += cropEndY;
				} else {
					cropEndY = 0;
				}
				startY = fh - 1 - cropEndY;
				endY = cropStartY - 1;
				stepY = -1;
				y -= fy2;
			}
			// Every pixel written lands in the shared pixelBuffer. Sprites whose visible area does not
			// fit are skipped.
			int pixelCount = (fw - cropStartX - cropEndX) * (fh - cropStartY - cropEndY);
			if(pixelCount >= SpriteSheet.scratchFor(null).length) {
				return;
			}
			// Crops that consume the whole width or height leave nothing on screen.
			if(fw - cropStartX - cropEndX <= 0 || fh - cropStartY - cropEndY <= 0) {
				return;
			}
			// Source step per destination pixel, in fixed point: a scale of half a unit gives two
			// units, so every other source pixel is taken.
			int scaleFactor = GameCanvasBase.fixedOne * GameCanvasBase.fixedOne / scale;
			int stepXFixed = scaleFactor * stepX;
			int stepYFixed = scaleFactor * stepY;
			int startXFixed;
			int startYFixed;
			if(stepX > 0) {
				startXFixed = startX * scaleFactor;
			} else {
				// Mirrored walks start at the source's last column, less the cropped columns, plus
				// just under one unit so the shift stays inside that column.
				startXFixed = (w - 1 << Config.fixedShift) - cropEndX * scaleFactor + GameCanvasBase.fixedOne - 1;
			}
			if(stepY > 0) {
				startYFixed = startY * scaleFactor;
			} else {
				startYFixed = (h - 1 << Config.fixedShift) - cropEndY * scaleFactor + GameCanvasBase.fixedOne - 1;
			}
			// Each destination row in pixelBuffer holds exactly the visible width.
			int rowStride = fw - cropStartX - cropEndX;
			int ty = startYFixed;
			int count = 0;
			// rows that fall below the source image are dropped from the output
			int skippedRows = 0;
			int yj = startY;
			if(indexData != null) {
				if(useBlend) {
					// Rows are laid down in destination order, so flipped output is already
					// mirrored in the buffer.
					while(yj != endY) {
						int srcY = ty >> Config.fixedShift;
						int pixelsInRow = srcY * w;
						if(srcY >= 0 && srcY < h) {
							int ctr = count;
							int sx = startXFixed;
							for(int xj = startX; xj != endX; xj += stepX) {
								int idx = sx >> Config.fixedShift;
								int colRaw = indexData[idx + pixelsInRow] & 255;
								// The low byte of the next palette becomes the alpha byte; the
								// colour comes from the active palette.
								int palA = (nextPalette[colRaw] & 255) << 24 & -16777216;
								int palC = activePalette[colRaw] & 16777215;
								SpriteSheet.pixelBuffer[ctr] = palA + palC;
								ctr++;
								sx += stepXFixed;
							}
						} else if(srcY >= 0) {
							skippedRows++;
						}
						count += rowStride;
						ty += stepYFixed;
						yj += stepY;
					}
				} else {
					while(yj != endY) {
						int srcY = ty >> Config.fixedShift;
						int pixelsInRow = srcY * w;
						if(srcY >= 0 && srcY < h) {
							int ctr = count;
							int sx = startXFixed;
							for(int xj = startX; xj != endX; xj += stepX) {
								int idx = sx >> Config.fixedShift;
								int colIdx = indexData[idx + pixelsInRow] & 255;
								SpriteSheet.pixelBuffer[ctr] = activePalette[colIdx];
								ctr++;
								sx += stepXFixed;
							}
						} else if(srcY >= 0) {
							skippedRows++;
						}
						count += rowStride;
						ty += stepYFixed;
						yj += stepY;
					}
				}
			} else {
				while(yj != endY) {
					int srcY = ty >> Config.fixedShift;
					int pixelsInRow = srcY * w;
					if(srcY >= 0 && srcY < h) {
						int ctr = count;
						int sx = startXFixed;
						for(int xj = startX; xj != endX; xj += stepX) {
							int idx = sx >> Config.fixedShift;
							SpriteSheet.pixelBuffer[ctr] = pixelData[idx + pixelsInRow];
							ctr++;
							sx += stepXFixed;
						}
					} else if(srcY >= 0) {
						skippedRows++;
					}
					count += rowStride;
					ty += stepYFixed;
					yj += stepY;
				}
			}
			// Number of pixels actually written, used to bound the alpha passes.
			int finalCount = (fw - cropStartX - cropEndX) * (fh - cropStartY - cropEndY - skippedRows);
			// With an alpha, each pixel's alpha byte is ANDed with it, so opaque 0xFF at 128
			// becomes 128. Without one, every pixel other than the key colour 0xFF00FF becomes
			// opaque black.
			if(useAlphaBlend) {
				if(finalAlpha != -1) {
					for(int i = 0; i < finalCount; i++) {
						SpriteSheet.pixelBuffer[i] = (finalAlpha << 24 | 16777215) & SpriteSheet.pixelBuffer[i];
					}
				} else {
					for(int i = 0; i < finalCount; i++) {
						if(SpriteSheet.pixelBuffer[i] != 16711935) {
							SpriteSheet.pixelBuffer[i] = -16777216;
						}
					}
				}
			}
			// The buffer row stride equals the visible width, matching how the rows were written.
			GameCanvasBase.drawRgbBlock(GameCanvasBase.screenGraphics,
				SpriteSheet.pixelBuffer, 0, fw - cropStartX - cropEndX,
				x, y, fw - cropStartX - cropEndX, fh - cropStartY - cropEndY - skippedRows, true, true, 0);
		}
	}
	
	// Stretches the sprite column by column into the quad spanning x1..x2 whose top and bottom edges run from (topLeft, bottomLeft) to (topRight, bottomRight).
	public static void drawScaledRotated(int spriteId, int animId, int x1, int x2, int topLeft, int topRight, int bottomRight, int bottomLeft, int flip, boolean altSheet) {
		// Needs a positive width and each bottom edge at or below its top edge.
		if(x2 <= x1 || bottomLeft < topLeft || bottomRight < topRight) {
			return;
		}
		int clipRight = Config.screenWidth;
		int screenH = Config.screenHeight;
		if(x2 <= 0 || x1 >= clipRight) {
			return;
		}
		// Uses the frame cached under id 0 of the alternate sheet.
		SpriteCache sprite = getCached(makeCacheKey(spriteId, 0, false, true));
		if(sprite == null) {
			return;
		}
		int drawFrame = currentFrame;
		boolean inverted = (flip & 1) != 0;
		int spriteW = sprite.bounds[0] & 65535;
		int spriteH = sprite.bounds[1] & 65535;
		int dstW = x2 - x1;
		// uLimit is the source width in fixed point and lx the source step per column; with 16
		// source columns over 32 columns the step is half a unit. Inverted drawing starts one step
		// before the end and steps backward.
		int uLimit = spriteW << Config.fixedShift;
		int lx = uLimit / dstW;
		int sx;
		if(inverted) {
			sx = uLimit - lx;
			lx = -lx;
		} else {
			sx = 0;
		}
		// lh1 and lh2 are the per-column slopes of the top and bottom edges; lw is columns per row
		// of top-edge slope, used to skip columns whose top lies below the screen.
		int ly = topRight - topLeft;
		int lh1 = (ly << Config.fixedShift) / dstW;
		int lh2 = (bottomRight - bottomLeft << Config.fixedShift) / dstW;
		int lw = 0;
		if(topRight != topLeft) {
			lw = (dstW << Config.fixedShift) / Math.abs(ly);
		}
		int left = topLeft << Config.fixedShift;
		int right = bottomLeft << Config.fixedShift;
		// Columns left of the screen are skipped by advancing the source column and both edges n
		// steps.
		if(x1 < 0) {
			int n = 0 - x1;
			dstW -= n;
			sx = lx * n + sx;
			if(sx < 0 || sx >= uLimit) {
				return;
			}
			left = lh1 * n + left;
			right = n * lh2 + right;
			topLeft = GameCanvasBase.fixedToInt(left);
			bottomLeft = GameCanvasBase.fixedToInt(right);
			x1 = 0;
		}
		int xw = GameCanvasBase.fixedToInt(sx);
		// A negative source column or an empty width ends the draw; a column past the right end is
		// clamped to the last one.
		if(xw < 0 || xw >= spriteW || dstW <= 0) {
			if(xw < spriteW) {
				return;
			}
			xw = spriteW - 1;
		}
		// When not clipped, clipRight becomes x2 so the column loop ends at the quad's right side.
		if(x2 > clipRight) {
			int r = x2 - clipRight;
			topRight = GameCanvasBase.fixedToInt((topRight << Config.fixedShift) - lh1 * r);
			bottomRight = GameCanvasBase.fixedToInt((bottomRight << Config.fixedShift) - r * lh2);
			dstW -= r;
		} else {
			clipRight = x2;
		}
		// While the top edge lies below the last screen row, lw gives how many columns to skip
		// until it rises onto the screen.
		if(topLeft >= screenH) {
			int r1 = GameCanvasBase.fixedToInt((topLeft - screenH + 1) * lw);
			dstW -= r1;
			x1 += r1;
			sx += lx * r1;
			if(sx < 0 || sx >= uLimit) {
				return;
			}
			right += r1 * lh2;
			bottomLeft = GameCanvasBase.fixedToInt(right);
			topLeft = screenH - 1;
			left = topLeft << Config.fixedShift;
		}
		// A right end with its top below the screen is cut back the same way, from the right.
		if(topRight >= screenH) {
			int r2 = GameCanvasBase.fixedToInt((topRight - screenH + 1) * lw);
			dstW -= r2;
			bottomRight = GameCanvasBase.fixedToInt((bottomRight << Config.fixedShift) - r2 * lh2);
			topRight = screenH - 1;
			clipRight = x1 + dstW;
		}
		if(dstW <= 0) {
			return;
		}
		// The strip spans the highest top to the lowest bottom, clamped to the screen rows.
		int ys = Math.min(topLeft, topRight);
		if(ys < 0) {
			ys = 0;
		}
		int ye = Math.max(bottomRight, bottomLeft);
		if(ye > screenH) {
			ye = screenH;
		}
		int colStride = ye - ys;
		// The column-major strip of colStride rows by dstW columns must fit in the shared pixelBuffer.
		if(colStride <= 0 || colStride * dstW >= SpriteSheet.scratchFor(null).length) {
			return;
		}
		int[] chosenPalette;
		byte[] chosenIndices;
		int[] pixels;
		// Indexed sources take the palette for the current frame, falling back to 0 like
		// drawWithFlags.
		if(sprite.indices != null) {
			int palFrame = drawFrame > sprite.palettes.length - 1 ? 0 : drawFrame;
			chosenPalette = sprite.palettes[palFrame];
			chosenIndices = sprite.indices;
			pixels = null;
		} else {
			pixels = sprite.pixels;
			chosenPalette = null;
			chosenIndices = null;
		}
		// Screen rows of the first column's top and bottom edges.
		int fromY = GameCanvasBase.fixedToInt(left);
		int toY = GameCanvasBase.fixedToInt(right);
		int[] buffer = SpriteSheet.pixelBuffer;
		if(chosenPalette != null) {
			for(int column = x1; column < clipRight; column++) {
				if(toY >= ys && fromY < ye) {
					int start = column - x1;
					// Clears the rows above this column's top edge, since pixelBuffer holds earlier
					// data.
					for(int i = fromY - ys - 1; i >= 0; i--) {
						buffer[start] = 0;
						start += dstW;
					}
					int end2 = (colStride - 1) * dstW + column - x1;
					for(int i = ye - toY - 1; i >= 0; i--) {
						buffer[end2] = 0;
						end2 -= dstW;
					}
					// Source rows per destination row in fixed point; 8 source rows over 16
					// destination rows gives a half-unit step.
					if(fromY < toY) {
						int idx = column - x1;
						int step = (spriteH << Config.fixedShift) / (toY - fromY);
						int ix;
						// A top above the strip starts partway into the source column; otherwise
						// the write index moves down to the top row.
						if(fromY < ys) {
							ix = (ys - fromY) * step;
							fromY = ys;
						} else {
							idx += (fromY - ys) * dstW;
							ix = 0;
						}
						if(toY > ye) {
							toY = ye;
						}
						// xw starts as the column index in row 0 and grows by whole source rows as
						// row changes, so it becomes a flat index into the source. The loop end
						// resets it to a column.
						int colorVal = chosenPalette[chosenIndices[xw] & 255];
						int lastRow = 0;
						for(; fromY < toY; fromY++) {
							int row = ix >> Config.fixedShift;
							if(lastRow != row) {
								xw = (row - lastRow) * spriteW + xw;
								colorVal = chosenPalette[chosenIndices[xw] & 255];
								lastRow = row;
							}
							buffer[idx] = colorVal;
							idx += dstW;
							ix += step;
						}
					}
				} else {
					// A column wholly above or below the strip is cleared, since pixelBuffer holds
					// earlier data.
					for(int i = column - x1; i < colStride * dstW; i += dstW) {
						buffer[i] = 0;
					}
				}
				// The edges and source column advance for every column, drawn or not.
				left += lh1;
				right += lh2;
				sx += lx;
				fromY = left >> Config.fixedShift;
				toY = right >> Config.fixedShift;
				xw = sx >> Config.fixedShift;
			}
		} else {
			// Same walk as above, reading ARGB pixels instead of palette entries.
			for(int column = x1; column < clipRight; column++) {
				if(toY >= ys && fromY < ye) {
					int start = column - x1;
					for(int i = fromY - ys - 1; i >= 0; i--) {
						buffer[start] = 0;
						start += dstW;
					}
					int end2 = (colStride - 1) * dstW + column - x1;
					for(int i = ye - toY - 1; i >= 0; i--) {
						buffer[end2] = 0;
						end2 -= dstW;
					}
					if(fromY < toY) {
						int idx = column - x1;
						int step = (spriteH << Config.fixedShift) / (toY - fromY);
						int ix;
						if(fromY < ys) {
							ix = (ys - fromY) * step;
							fromY = ys;
						} else {
							idx += (fromY - ys) * dstW;
							ix = 0;
						}
						if(toY > ye) {
							toY = ye;
						}
						int pixel = pixels[xw];
						int lastRow = 0;
						for(; fromY < toY; fromY++) {
							int row = ix >> Config.fixedShift;
							if(lastRow != row) {
								xw = (row - lastRow) * spriteW + xw;
								pixel = pixels[xw];
								lastRow = row;
							}
							buffer[idx] = pixel;
							idx += dstW;
							ix += step;
						}
					}
				} else {
					for(int i = column - x1; i < colStride * dstW; i += dstW) {
						buffer[i] = 0;
					}
				}
				left += lh1;
				right += lh2;
				sx += lx;
				fromY = left >> Config.fixedShift;
				toY = right >> Config.fixedShift;
				xw = sx >> Config.fixedShift;
			}
		}
		// The strip is written row-major with stride dstW, so column x1 + c lands at offset c of
		// each row.
		GameCanvasBase.drawRgbBlock(GameCanvasBase.screenGraphics, buffer, 0, dstW, x1, ys, dstW, colStride, true, true, 0);
	}
	
	/**
	 * Plays animation 0 of the alternate sheet at full alpha, with no alpha mask.
	 */
	public static boolean playAnimation(int spriteId, int animId, int scale, int x, int y, int flip, int tick, int duration, boolean persist, boolean trackAlpha) {
		return playAnimationAt(spriteId, 0, scale, x, y, flip, tick, duration, true, false, 255);
	}
	
	/**
	 * Returns true when the animation has ended or is not cached. duration must be nonzero.
	 */
	public static boolean playAnimationAt(int spriteId, int animId, int scale, int x, int y, int flip, int tick, int duration, boolean altSheet, boolean useSpriteParams, int alphaVal) {
		SpriteCache sprite = getCached(makeCacheKey(spriteId, animId, true, altSheet));
		if(sprite == null) {
			return true;
		}
		int totalWeight = 0;
		for(int i = 0; i < sprite.frameCount; i++) {
			totalWeight += sprite.frameData[i * 5];
		}
		// Scales the tick into the summed weights. With weights 2, 3, 5, a duration of 100 and a
		// tick of 45, accum is 4; subtracting gives 2, then -1, so entry 1 is shown.
		int accum = (tick * totalWeight) / duration;
		int idx = 0;
		boolean ended = false;
		// The first entry whose weight drives accum below zero is the current one. If no entry
		// does, the tick has reached the duration (or all weights are 0): idx runs past the end,
		// and the animation has ended on its last entry.
		for(idx = 0; idx < sprite.frameCount; idx++) {
			accum -= sprite.frameData[idx * 5];
			if(accum < 0) {
				break;
			}
		}
		if(idx > sprite.frameCount - 1) {
			ended = true;
			idx = sprite.frameCount - 1;
		}
		if(useSpriteParams) {
			// Fades the global alpha by 255/12 per entry, so entry 3 sets it to 192; the value
			// stays for later draws.
			alpha = 255 - (idx * 255) / 12;
		}
		int offX = GameCanvasBase.fixedToInt(sprite.frameData[idx * 5 + 1] * scale);
		int offY = GameCanvasBase.fixedToInt(sprite.frameData[idx * 5 + 2] * scale);
		// A flipped axis mirrors the hotspot, and the entry's own flip is XORed with the caller's.
		int drawX = (flip & 1) != 0 ? x - offX : x + offX;
		int drawY = (flip & 2) != 0 ? y - offY : y + offY;
		drawWithFlags(spriteId, sprite.frameData[idx * 5 + 4], scale, drawX, drawY, sprite.frameData[idx * 5 + 3] ^ flip, altSheet, alphaVal, useSpriteParams);
		return ended;
	}
	
	/**
	 * Codes: 0 no cache, 1 null entry, 2 an entry under the key was replaced; in the last case the
	 * new entry is still stored.
	 */
	private static void cacheFrame(Integer key, SpriteCache sprite) {
		if(cache == null) {
			logCacheError(key, 0);
		} else if(sprite == null) {
			logCacheError(key, 1);
		} else if(cache.put(key, sprite) != null) {
			logCacheError(key, 2);
		}
	}
	
	private static SpriteCache getCached(Integer key) {
		if(cache == null) {
			logCacheError(null, 0);
			return null;
		}
		return (SpriteCache)cache.get(key);
	}
	
	private static SpriteCache removeCached(Integer key) {
		if(cache == null) {
			logCacheError(null, 0);
			return null;
		}
		return (SpriteCache)cache.remove(key);
	}
	
	/**
	 * A cached non-image entry is rebuilt in place; image mode renders scale levels for one
	 * palette at most once; otherwise indexed or ARGB data is built. Alternate-sheet frames are
	 * released from the sheet after a data build.
	 */
	private static void buildFrames(int spriteId, int animId, int[] overlays, int levelCount, boolean altSheet, boolean imageMode) {
		SpriteCache existing = getCached(makeCacheKey(spriteId, animId, false, altSheet));
		if(existing != null && existing.images == null) {
			buildFrameData(spriteId, animId, overlays, altSheet, imageMode);
			if(altSheet) {
				GameWorld.spriteSheetsAlt[spriteId].releaseFrames();
			}
		} else if(imageMode) {
			if(levelCount <= 0) {
				return;
			}
			SpriteSheet sheet = altSheet ? GameWorld.spriteSheetsAlt[spriteId] : GameWorld.spriteSheets[spriteId];
			int paletteCount = sheet.groupCount;
			int curPalette = sheet.getFrame();
			// overlays[0] chooses the palette, otherwise the sheet's current frame.
			int usePalette = overlays != null ? overlays[0] : curPalette;
			existing = getCached(makeCacheKey(spriteId, animId, false, altSheet));
			if(existing == null) {
				existing = new SpriteCache(imageMode);
				existing.bounds = new short[levelCount << 2];
				existing.images = new Image[paletteCount][];
			}
			short[] scaleBounds = existing.bounds;
			Image[][] palettedImages = existing.images;
			if(palettedImages[usePalette] == null) {
				int[] origin = new int[4];
				// measureBounds fills min x, min y, max x and max y of the frame.
				sheet.measureBounds(origin, animId, 0, 0, 0);
				int cx0 = origin[0];
				int cy0 = origin[1];
				int w = origin[2] - cx0;
				int h = origin[3] - cy0;
				// Grows the shared buffer when the frame is larger; the old one is dropped first so
				// it can be reclaimed.
				if(w * h > SpriteSheet.scratchFor(null).length) {
					SpriteSheet.pixelBuffer = null;
					SpriteSheet.pixelBuffer = new int[w * h];
				}
				Image tmp = Image.createImage(w, h);
				Graphics g = tmp.getGraphics();
				// The device's version of the key colour, so read-back pixels can be matched to
				// it.
				int alphaColor = g.getDisplayColor(16711935) & 16777215;
				g.setColor(16711935);
				g.fillRect(0, 0, w, h);
				if(overlays != null) {
					sheet.setFrame(overlays[0]);
				}
				sheet.drawSprite(g, animId, -cx0, -cy0, 0, 0, 0);
				GameCanvasBase.readPixels(tmp, SpriteSheet.pixelBuffer, 0, w, 0, 0, w, h);
				int[] raw = new int[w * h];
				palettedImages[usePalette] = new Image[levelCount];
				for(int level = 0; level < levelCount; level++) {
					// Level n of levelCount levels is (n+1)/levelCount of full size. For example, with 4
					// levels, level 0 is a quarter and level 3 is full size.
					int scaler = ((level + 1) << Config.fixedShift) / levelCount;
					int newW = GameCanvasBase.fixedToInt(w * scaler);
					int newH = GameCanvasBase.fixedToInt(h * scaler);
					if(newW < 1) {
						newW = 1;
					}
					if(newH < 1) {
						newH = 1;
					}
					scaleBounds[level << 2] = (short)newW;
					scaleBounds[(level << 2) + 1] = (short)newH;
					scaleBounds[(level << 2) + 2] = (short)GameCanvasBase.fixedToInt(origin[0] * scaler);
					scaleBounds[(level << 2) + 3] = (short)GameCanvasBase.fixedToInt(origin[1] * scaler);
					for(int py = 0; py < newH; py++) {
						for(int px = 0; px < newW; px++) {
							// Nearest sampling about the centre: for w 20 at half scale, newW is
							// 10; px 0 maps to -10 + 10 = 0 and px 9 to 8 + 10 = 18, with results
							// clamped into the source.
							int srcX = ((((px - (newW >> 1)) << Config.fixedShift) / scaler) + (w >> 1));
							int srcY = ((((py - (newH >> 1)) << Config.fixedShift) / scaler) + (h >> 1));
							if(srcX < 0) {
								srcX = 0;
							}
							if(srcX >= w) {
								srcX = w - 1;
							}
							if(srcY < 0) {
								srcY = 0;
							}
							if(srcY >= h) {
								srcY = h - 1;
							}
							int col = SpriteSheet.pixelBuffer[srcX + srcY * w];
							// Matched pixels become 0xFF00FF with alpha 0, which createRGBImage
							// with alpha processing treats as transparent.
							if((16777215 & col) == alphaColor) {
								col = 16711935;
							}
							raw[py * newW + px] = col;
						}
					}
					palettedImages[usePalette][level] = Image.createRGBImage(raw, newW, newH, true);
				}
				cacheFrame(makeCacheKey(spriteId, animId, false, altSheet), existing);
			}
		} else {
			buildFrameData(spriteId, animId, overlays, altSheet, imageMode);
			if(altSheet) {
				GameWorld.spriteSheetsAlt[spriteId].releaseFrames();
			}
		}
	}
	
	/**
	 * Composes every part of a frame into one buffer of its measured size, as palette indices when
	 * the sheet has raw data, otherwise as ARGB from the part images.
	 */
	private static void buildFrameData(int spriteId, int animId, int[] overlays, boolean altSheet, boolean imageMode) {
		SpriteCache sprite = getCached(makeCacheKey(spriteId, animId, false, altSheet));
		if(sprite == null) {
			sprite = new SpriteCache(imageMode);
			sprite.cachedPalette = -1;
		}
		SpriteSheet sheet = altSheet ? GameWorld.spriteSheetsAlt[spriteId] : GameWorld.spriteSheets[spriteId];
		// Both the background fill and the transparent test use the value from the last palette
		// call; that call returns 0 when its palette was already copied.
		int alphaIdx = 0;
		boolean fastPath = false;
		if(sheet.rawData != null) {
			if(overlays == null) {
				for(int j = 0; j < sheet.groupCount; j++) {
					alphaIdx = findTransparentIndex(sprite, spriteId, j, altSheet);
				}
			} else {
				for(int j = 0; j < overlays.length; j++) {
					alphaIdx = findTransparentIndex(sprite, spriteId, overlays[j], altSheet);
				}
			}
		}
		int[] mergeBuf = new int[4];
		sheet.measureBounds(mergeBuf, animId, 0, 0, 0);
		int startX = mergeBuf[0];
		int startY = mergeBuf[1];
		int w = mergeBuf[2] - mergeBuf[0];
		int h = mergeBuf[3] - mergeBuf[1];
		int[] comp = new int[w * h];
		for(int i = 0; i < comp.length; i++) {
			comp[i] = alphaIdx;
		}
		// Parts of this frame occupy a consecutive run of sheet entries starting at partStart.
		byte partCount = sheet.spriteFrameCounts[animId];
		short partStart = sheet.spriteOffsets[animId];
		short partIdx = partStart;
		for(int part = 0; part < partCount; part++) {
			// a skipped part still advances the part index
			if(!(Config.skipEmptyFrames && sheet.shapeKinds[sheet.frameCode[partIdx] & 255] != 0)) {
				int idx = sheet.frameCode[partIdx] & 255;
				int x = sheet.getOffsetXAt(animId, partIdx - partStart) - startX;
				int y = sheet.getOffsetYAt(animId, partIdx - partStart) - startY;
				byte flags = sheet.frameInfo[partIdx];
				byte imgW = sheet.frameWidths[idx];
				byte imgH = sheet.frameHeights[idx];
				boolean flipX = (flags & 1) != 0;
				boolean flipY = (flags & 2) != 0;
				if(sheet.rawData != null) {
					int pos = sheet.frameRawOffsets[idx];
					int encW = sheet.getFrameWidth(idx);
					int encH = sheet.getFrameHeight(idx);
					byte[] data = sheet.rawData;
					int total = encW * encH;
					if(total > SpriteSheet.scratchFor(null).length) {
						new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (").append(encW).append(" x ").append(encH).append(" = ").append(total).append(" > ").append(SpriteSheet.pixelBuffer.length).append(") !!!");
					}
					int[] rgbTemp = SpriteSheet.pixelBuffer;
					// Each byte holds an index in its indexMask bits and a count above indexShift;
					// the count is one less than the run, so a count of 2 writes 3 pixels.
					if(Config.packFormatOne && sheet.format == 25840) {
						int srcIdx = pos;
						int destIdx = 0;
						while(destIdx < total) {
							int rle = data[srcIdx++] & 255;
							int idx2 = sheet.indexMask & rle;
							int color = rle >> sheet.indexShift;
							while(color-- >= 0) {
								rgbTemp[destIdx++] = idx2;
							}
						}
					} else if(Config.packFormatTwo && sheet.format == 10225) {
						int srcIdx = pos;
						int destIdx = 0;
						while(destIdx < total) {
							int color = data[srcIdx++] & 255;
							if(color > 127) {
								color -= 128;
								int idx2 = data[srcIdx++] & 255;
								while(color-- > 0) {
									rgbTemp[destIdx++] = idx2;
								}
							} else {
								rgbTemp[destIdx++] = color;
							}
						}
					} else if(Config.packFormatThree && sheet.format == 22258) {
						int srcIdx = pos;
						int destIdx = 0;
						while(destIdx < total) {
							int run = data[srcIdx++] & 255;
							if(run > 127) {
								// literal run of raw indices
								run -= 128;
								while(run-- > 0) {
									rgbTemp[destIdx++] = data[srcIdx++] & 255;
								}
							} else {
								// repeat one index
								int color = data[srcIdx++] & 255;
								while(run-- > 0) {
									rgbTemp[destIdx++] = color;
								}
							}
						}
					} else if(Config.packFormatFour && sheet.format == 5632) {
						int srcIdx = pos;
						int destIdx = 0;
						while(destIdx < total) {
							byte dat = data[srcIdx++];
							rgbTemp[destIdx++] = (dat >> 4) & 15;
							rgbTemp[destIdx++] = dat & 15;
						}
					} else if(Config.packFormatFive && sheet.format == 1024) {
						int srcIdx = pos;
						int destIdx = 0;
						while(destIdx < total) {
							byte dat = data[srcIdx++];
							rgbTemp[destIdx++] = (dat >> 6) & 3;
							rgbTemp[destIdx++] = (dat >> 4) & 3;
							rgbTemp[destIdx++] = (dat >> 2) & 3;
							rgbTemp[destIdx++] = dat & 3;
						}
					} else if(Config.packFormatSix && sheet.format == 512) {
						int srcIdx = pos;
						int destIdx = 0;
						while(destIdx < total) {
							byte dat = data[srcIdx++];
							rgbTemp[destIdx++] = (dat >> 7) & 1;
							rgbTemp[destIdx++] = (dat >> 6) & 1;
							rgbTemp[destIdx++] = (dat >> 5) & 1;
							rgbTemp[destIdx++] = (dat >> 4) & 1;
							rgbTemp[destIdx++] = (dat >> 3) & 1;
							rgbTemp[destIdx++] = (dat >> 2) & 1;
							rgbTemp[destIdx++] = (dat >> 1) & 1;
							rgbTemp[destIdx++] = dat & 1;
						}
					}
					fastPath = true;
				} else if(sheet.frameImages != null && sheet.frameImages[sheet.getFrame()] != null && sheet.frameImages[sheet.getFrame()][idx] != null) {
					GameCanvasBase.readPixels(sheet.frameImages[sheet.getFrame()][idx], SpriteSheet.pixelBuffer, 0, imgW, 0, 0, imgW, imgH);
					fastPath = false;
					sprite.cachedPalette = sheet.getFrame();
				}
				int start = 0;
				int delta = 0;
				short end = 0;
				// A vertical flip walks the part's rows bottom-up into the composed frame.
				if(flipY) {
					start = imgH - 1;
					end = -1;
					delta = -1;
				} else {
					start = 0;
					end = imgH;
					delta = 1;
				}
				int yCounter = start;
				int pixelCounter = 0;
				// Indexed parts skip the transparent index; ARGB parts skip pixels with zero
				// alpha, so later parts overlay earlier ones.
				while(yCounter != end) {
					int finalPos = (y + yCounter) * w + x;
					if(!flipX) {
						int colorPos = pixelCounter;
						for(int x2 = 0; x2 < imgW; x2++) {
							if(fastPath) {
								if(SpriteSheet.pixelBuffer[colorPos] != alphaIdx) {
									comp[finalPos] = SpriteSheet.pixelBuffer[colorPos];
								}
							} else if((SpriteSheet.pixelBuffer[colorPos] & -16777216) != 0) {
								comp[finalPos] = SpriteSheet.pixelBuffer[colorPos];
							}
							finalPos++;
							colorPos++;
						}
						pixelCounter = colorPos;
					} else {
						// Mirrored rows read from the row's last pixel backwards, then
						// pixelCounter moves to the next row's start.
						pixelCounter += imgW - 1;
						int colorPos = finalPos;
						for(int x2 = 0; x2 < imgW; x2++) {
							if(fastPath) {
								if(SpriteSheet.pixelBuffer[pixelCounter - x2] != alphaIdx) {
									comp[colorPos] = SpriteSheet.pixelBuffer[pixelCounter - x2];
								}
							} else if((SpriteSheet.pixelBuffer[pixelCounter - x2] & -16777216) != 0) {
								comp[colorPos] = SpriteSheet.pixelBuffer[pixelCounter - x2];
							}
							colorPos++;
						}
						pixelCounter++;
					}
					yCounter += delta;
				}
			}
			partIdx++;
		}
		// Indices are stored only when absent, as bytes that drawing reads back with & 255; the
		// palettes the frame needs are then copied.
		if(fastPath) {
			if(sprite.indices == null) {
				sprite.indices = new byte[comp.length];
				for(int i = 0; i < comp.length; i++) {
					sprite.indices[i] = (byte)comp[i];
				}
			}
			if(overlays == null) {
				for(int j = 0; j < sheet.groupCount; j++) {
					findTransparentIndex(sprite, spriteId, j, altSheet);
				}
			} else {
				for(int j = 0; j < overlays.length; j++) {
					findTransparentIndex(sprite, spriteId, overlays[j], altSheet);
				}
			}
		} else {
			sprite.pixels = comp;
		}
		// A single level: width, height and the frame's origin offsets.
		sprite.bounds = new short[4];
		sprite.bounds[0] = (short)w;
		sprite.bounds[1] = (short)h;
		sprite.bounds[2] = (short)startX;
		sprite.bounds[3] = (short)startY;
		cacheFrame(makeCacheKey(spriteId, animId, false, altSheet), sprite);
	}
	
	/**
	 * Copies a group palette once and returns its first entry with zero alpha, or 0 when none has
	 * it. It also returns 0 when the palette was already copied or paletteIdx is out of range.
	 */
	private static int findTransparentIndex(SpriteCache sprite, int spriteId, int paletteIdx, boolean altSheet) {
		SpriteSheet sheet = altSheet ? GameWorld.spriteSheetsAlt[spriteId] : GameWorld.spriteSheets[spriteId];
		if(sprite.palettes == null) {
			sprite.palettes = new int[sheet.groupCount][];
		}
		if(paletteIdx >= 0 && paletteIdx < sprite.palettes.length && sprite.palettes[paletteIdx] == null) {
			if(sprite.palettes[paletteIdx] == null) {
				sprite.palettes[paletteIdx] = new int[sheet.framePalettes[paletteIdx].length];
				System.arraycopy(sheet.framePalettes[paletteIdx], 0, sprite.palettes[paletteIdx], 0, sheet.framePalettes[paletteIdx].length);
			}
			for(int i = 0; i < sheet.framePalettes[paletteIdx].length; i++) {
				if((sheet.framePalettes[paletteIdx][i] & -16777216) == 0) {
					return i;
				}
			}
			return 0;
		}
		return 0;
	}
	
	public static void unloadFrame(int spriteId, int animId, boolean altSheet) {
		removeCached(makeCacheKey(spriteId, animId, false, altSheet));
	}
	
	/**
	 * Removes the main-sheet frame entry.
	 */
	public static void releaseSprite(int spriteId, int animId) {
		unloadFrame(spriteId, animId, false);
	}
	
	/**
	 * Loads the main-sheet animation set for animId with levelCount levels.
	 */
	public static void releaseSpriteLevel(int spriteId, int animId, int levelCount) {
		loadFrameSet(spriteId, animId, null, levelCount, false, useImages);
	}
	
	public static void releaseSpriteFrames(int spriteId, int animId) {
		releaseAllFrames(spriteId, animId, false);
	}
	
	/**
	 * Removes every frame the set references, including frames other sets still use, and then the
	 * set itself.
	 */
	public static void releaseAllFrames(int spriteId, int animId, boolean altSheet) {
		SpriteCache sprite = getCached(makeCacheKey(spriteId, animId, true, altSheet));
		if(sprite != null) {
			for(int i = 0; i < sprite.frameCount; i++) {
				removeCached(makeCacheKey(spriteId, sprite.frameData[i * 5 + 4], false, altSheet));
			}
			removeCached(makeCacheKey(spriteId, animId, true, altSheet));
		}
	}
	
	/**
	 * Builds startId from the main sheet as images with 4 levels.
	 */
	public static void preloadFrames(int spriteId, int startId, int endId, boolean altSheet) {
		buildFrames(spriteId, startId, null, 4, false, true);
	}
	
	/**
	 * Codes: 0 no cache, 1 null entry, 2 replaced entry, 3 cache already present.
	 */
	private static void logCacheError(Integer key, int errorCode) {
		if(key != null) {
			key.intValue();
		}
	}
	
	// key layout: sprite id from bit 10, frame/anim id below, bit 30 = animation set, bit 31 = alternate sheet
	private static Integer makeCacheKey(int spriteId, int animId, boolean isAnim, boolean altSheet) {
		// animId must stay below 1024 to keep keys distinct. Sprite 3, animation 5 as a set on the
		// main sheet gives 3072 + 5 + 1073741824 = 1073744901; the alternate-sheet bit makes the
		// key negative.
		int key = (spriteId << 10) + animId + ((isAnim ? 1 : 0) << 30) + ((altSheet ? 1 : 0) << 31);
		return new Integer(key);
	}
}
