import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

  private static int boundsMinX;
  private static int boundsMinY;
  private static int boundsMaxX;
  private static int boundsMaxY;
  static int maxLineWidth;
  static int[] pixelBuffer;
  private static short[] lineBreaks;
  private static int[] scratchBuffer;
  private static int savedFrame;
  private static int lineY;
  private static byte[] byteBuffer;
  private static byte[] pngSignature = { (byte) 0x89, 80, 78, 71, 13, 10, 26, 10 };
  private static byte[] chunkIhdr = { 73, 72, 68, 82 };
  private static byte[] chunkPlte = { 80, 76, 84, 69 };
  private static byte[] chunkTrns = { 116, 82, 78, 83 };
  private static byte[] chunkIdat = { 73, 68, 65, 84 };
  private static byte[] ihdrTail8Bit = { 8, 3, 0, 0, 0 };
  private static byte[] iendBlock = { 0, 0, 0, 0, 73, 69, 78, 68, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 };
  private static byte[] zlibHeader = { 0x78, (byte) 0x9C, 0x01 };
  private static int[] lookup = new int[256];
  public static boolean debugOverride = false;
  private static boolean pendingFlush = false;
  private static int pendingCount = 0;
  private static int groupBase = 0;
  private static final boolean fastPath = false;
  private static int[] lastPalette = null;
  private static int textStart = -1;
  private static int textEnd = -1;
  private static int textLimit = -1;
  private static int scratchIndex = -1;
  private static int lastLoaded = -1;
  private static int measuring = 0;
  static final int[] midpTransforms = { 0, 2, 1, 3, 5, 7, 4, 6 };
  private static int[] flipXMap = { 1, 0, 3, 2, 6, 7, 4, 5 };
  private static int[] flipYMap = { 2, 3, 0, 1, 5, 4, 7, 6 };
  private static int[] rotateMap = { 4, 5, 6, 7, 3, 2, 1, 0 };
  private static int[] tempRect = new int[4];
  private static boolean gcPending = true;
  static boolean dirtyFlag = false;

  private int currentFrame;
  private byte[] animFrameCounts;
  private byte[] frameInfoBytes;
  private byte[] frameIndices;
  private byte[] frameSpans;
  private byte[] hotspotXBytes;
  private byte[] hotspotYBytes;
  private byte[] rawFrames;
  short format;
  byte[] frameWidths;
  private Image[] sheetImages;
  short[] spriteOffsets;
  int[][] framePalettes;
  Image[][] frameImages;
  short[][] wrapCache;
  private int[][][] frameRgbCache;
  private Image[][][] frameImagesAlt;
  int baseHeight;
  private short hashSize;
  byte[] frameHeights;
  int[] frameRawOffsets;
  short[] offsetXShorts;
  private short[][] hashTable;
  int groupCount;
  byte[] spriteFrameCounts;
  short[] offsetYShorts;
  private short[][] paletteRows;
  int indexMask;
  byte[] frameCode;
  short[] frameStarts;
  int indexShift;
  byte[] frameInfo;
  byte[] frameFlags;
  private short[] paletteOffsetX;
  byte[] rawData;
  private short[] paletteOffsetY;
  private boolean hasAlpha;
  byte[] shapeKinds;
  private int[] scratchA;
  private short[] shapeData;
  private boolean translucent;
  private int[] scratchB;
  private short[] shapeIndex;
  private int[] scratchC;
  private short[] frameRectShorts;
  private int[] scratchD;
  private short[] scratchShort1;
  private int[] scratchE;
  private short[] boundsRectShorts;
  private int lineGap;
  private short[] boundsTable;
  private int charSpacing;
  private short[] hotspotXShorts;
  private int spaceWidth;
  private short[] hotspotYShorts;
  private int originY;
  private int[] shapeColors;
  private byte[] paletteOffsetXBytes;
  private byte[] paletteOffsetYBytes;
  private byte[] frameRectBytes;
  private byte[] sideBytes;
  private byte[] boundsRectBytes;
  private int frameTotal;
  private byte[] rowOffsets;
  private int sheetFlags;
  private byte[] offsetXBytes;
  private int paletteSize;
  private byte[] offsetYBytes;
  private int cacheSlot = -1;
  private int spareSlot = -1;
  private int spareBase = -1;
  private boolean dirtyA = false;
  private boolean underline = false;
  private boolean italic = false;
  private byte[] charMap = null;
  private int pendingFrame = -1;
  private int[] spareRect = new int[4];

  SpriteSheet() {}

  private static int readShorts(byte[] data, int pos, short[] out, int outPos, int count, boolean isByte) {
    for (int j = 0; j < count; j++) {
      if (isByte) {
        out[j] = (short) data[pos++];
      } else {
        out[j] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
      }
    }
    return pos;
  }

  private void cacheImage(int imageIndex, Object img) {
    if (!Config.imageCacheOn || cacheSlot < 0) return;
    if (frameImages[currentFrame][imageIndex] != null) return;
    Object[] imgs = null;
    int[] slots = null;
    int pos = slots[cacheSlot];
    slots[pos] = (short) ((imageIndex & 0x3FF) + (currentFrame << 10));
    imgs[pos] = this;
    slots[cacheSlot] = (slots[cacheSlot] + 1) % slots[cacheSlot];
    frameImages[currentFrame][imageIndex] = (Image) img;
  }

  private boolean hasPixels(int index) {
    return frameRawOffsets == null ? false : rawData != null;
  }

  private boolean decodeFrame(byte[] src, int pos, int w, int h) {
    int i = 0;
    int len = w * h;
    if (Config.indexedMode) {
      if (pixelBuffer == null) pixelBuffer = new int[Config.bufferSize];
    } else {
      if (byteBuffer == null) byteBuffer = new byte[Config.bufferSize];
    }
    int[] pal = null;
    if (Config.indexedMode) {
      if (framePalettes == null) return false;
      pal = framePalettes[currentFrame];
      if (pal == null) return false;
    }
    int argb = 0;
    byte bval = 0;
    if (Config.formatRunLength && format == 0x64F0) {
      while (i < len) {
        int cmdByte = src[pos++] & 0xFF;
        if (Config.indexedMode) {
          argb = pal[indexMask & cmdByte];
        } else {
          bval = (byte) (indexMask & cmdByte);
        }
        // the upper bits hold the run length minus one
        for (int n = cmdByte >> indexShift; n-- >= 0; i++) {
          if (Config.indexedMode)
            pixelBuffer[i] = argb;
          else
            byteBuffer[i] = bval;
        }
      }
    } else if (Config.formatRunLiteral && format == 0x27F1) {
      while (i < len) {
        int cmdByte = src[pos++] & 0xFF;
        if (cmdByte > 0x7F) {
          int value = src[pos++] & 0xFF;
          if (Config.indexedMode)
            argb = pal[value];
          else
            bval = (byte) value;
          for (int n = cmdByte - 128; n > 0; n--, i++) {
            if (Config.indexedMode)
              pixelBuffer[i] = argb;
            else
              byteBuffer[i] = bval;
          }
        } else if (Config.indexedMode) {
          pixelBuffer[i++] = pal[cmdByte];
        } else {
          byteBuffer[i++] = (byte) cmdByte;
        }
      }
    } else if (Config.formatRunIndexed && format == 0x56F2) {
      while (i < len) {
        int cmdByte = src[pos++] & 0xFF;
        if (cmdByte > 0x7F) {
          for (int n = cmdByte - 128; n > 0; n--, i++) {
            if (Config.indexedMode)
              pixelBuffer[i] = pal[src[pos++] & 0xFF];
            else
              byteBuffer[i] = src[pos++];
          }
        } else {
          if (Config.indexedMode)
            argb = pal[src[pos++] & 0xFF];
          else
            bval = src[pos++];
          for (int n = cmdByte; n > 0; n--, i++) {
            if (Config.indexedMode)
              pixelBuffer[i] = argb;
            else
              byteBuffer[i] = bval;
          }
        }
      }
    } else if (Config.format4Bit && format == 0x1600) {
      for (int n = len + ((len & 1) == 0 ? 0 : 2) >> 1; --n >= 0;) {
        int b = src[pos++];
        if (Config.indexedMode) {
          pixelBuffer[i++] = pal[(b >> 4) & 15];
          pixelBuffer[i++] = pal[b & 15];
        } else {
          byteBuffer[i++] = (byte) ((b >> 4) & 15);
          byteBuffer[i++] = (byte) (b & 15);
        }
      }
    } else if (Config.format2Bit && format == 0x400) {
      for (int n = len + ((len & 3) == 0 ? 0 : 4) >> 2; --n >= 0;) {
        int b = src[pos++];
        if (Config.indexedMode) {
          pixelBuffer[i++] = pal[(b >> 6) & 3];
          pixelBuffer[i++] = pal[(b >> 4) & 3];
          pixelBuffer[i++] = pal[(b >> 2) & 3];
          pixelBuffer[i++] = pal[b & 3];
        } else {
          byteBuffer[i++] = (byte) ((b >> 6) & 3);
          byteBuffer[i++] = (byte) ((b >> 4) & 3);
          byteBuffer[i++] = (byte) ((b >> 2) & 3);
          byteBuffer[i++] = (byte) (b & 3);
        }
      }
    } else if (Config.format1Bit && format == 0x200) {
      for (int n = len + ((len & 7) == 0 ? 0 : 8) >> 3; --n >= 0;) {
        int b = src[pos++];
        if (Config.indexedMode) {
          pixelBuffer[i++] = pal[(b >> 7) & 1];
          pixelBuffer[i++] = pal[(b >> 6) & 1];
          pixelBuffer[i++] = pal[(b >> 5) & 1];
          pixelBuffer[i++] = pal[(b >> 4) & 1];
          pixelBuffer[i++] = pal[(b >> 3) & 1];
          pixelBuffer[i++] = pal[(b >> 2) & 1];
          pixelBuffer[i++] = pal[(b >> 1) & 1];
          pixelBuffer[i++] = pal[b & 1];
        } else {
          byteBuffer[i++] = (byte) ((b >> 7) & 1);
          byteBuffer[i++] = (byte) ((b >> 6) & 1);
          byteBuffer[i++] = (byte) ((b >> 5) & 1);
          byteBuffer[i++] = (byte) ((b >> 4) & 1);
          byteBuffer[i++] = (byte) ((b >> 3) & 1);
          byteBuffer[i++] = (byte) ((b >> 2) & 1);
          byteBuffer[i++] = (byte) ((b >> 1) & 1);
          byteBuffer[i++] = (byte) (b & 1);
        }
      }
    }
    return true;
  }

  private int[] getFramePixels(int index) {
    if (!Config.indexedMode) return null;
    if (!hasPixels(index)) return null;
    if (!decodeFrame(rawData, frameRawOffsets[index], getFrameWidth(index), getFrameHeight(index))) return null;
    return pixelBuffer;
  }

  static int[] recolor(int mode, int[] src) {
    return recolorInto(mode, src, new int[src.length]);
  }

  private static int[] recolorInto(int mode, int[] src, int[] buf) {
    if (mode < 0) return src;
    if (mode == 0) return null;
    if ((Config.colorMode & 2) != 0 && mode == 1) {
      for (int i = 0; i < src.length; i++) {
        buf[i] = (src[i] | 0xFF3300) & ~255;
      }
    }
    if ((Config.colorMode & 4) != 0 && mode == 2) {
      for (int i = 0; i < src.length; i++) {
        buf[i] = (src[i] | 0x33FF) & ~(255 << 16);
      }
    }
    if ((Config.colorMode & 8) != 0 && mode == 3) {
      for (int i = 0; i < src.length; i++) {
        buf[i] = src[i] & ~((255 << 16) | 255);
      }
    }
    if ((Config.colorMode & 16) != 0 && mode == 4) {
      for (int i = 0; i < src.length; i++) {
        int gray = ((src[i] >> 16) & 255) + ((src[i] >> 8) & 255) + (src[i] & 255);
        gray = (gray / 3) & 255;
        buf[i] = (src[i] & ~((255 << 16) | (255 << 8) | 0xFF)) | (gray << 16) | (gray << 8) | gray;
      }
    }
    if ((Config.colorMode & 32) != 0 && mode == 5) {
      for (int i = 0; i < src.length; i++) {
        buf[i] = (src[i] & ~((255 << 16) | (255 << 8) | 0xFF))
            | ((src[i] & (252 << 16)) >> 2)
            | ((src[i] & (252 << 8)) >> 2)
            | ((src[i] & 252) >> 2);
      }
    }
    return buf;
  }

  public static int[] scratchFor(int[] src) {
    if (src == null || src != pixelBuffer) {
      if (pixelBuffer == null) pixelBuffer = new int[Config.bufferSize];
      return pixelBuffer;
    }
    if (src == null || src != scratchBuffer) {
      if (scratchBuffer == null)
        if (Config.cacheLimit > 0)
          scratchBuffer = new int[Config.cacheLimit];
        else
          scratchBuffer = new int[Config.bufferSize];
      return scratchBuffer;
    }
    return null;
  }

  static final int[] copyForTransform(int[] src, int w, int h) {
    return scratchFor(src);
  }

  static final int[] transformPixels(int[] src, int w, int h, int transform) {
    if ((transform & 7) == 0) return src;
    int[] dst = scratchFor(src);
    int i = 0;
    switch (transform & 7) {
      case 1: {
        int s = (h - 1) * w;
        int d = w * h;
        while (--h >= 0) {
          for (int k = w; --k >= 0;) dst[--d] = src[s++];
          s -= w << 1;
        }
        break;
      }
      case 2: {
        int d = (h - 1) * w;
        while (--h >= 0) {
          System.arraycopy(src, i, dst, d, w);
          d -= w;
          i += w;
        }
        break;
      }
      case 3:
        for (int s = w * h - 1; s >= 0; s--) dst[i++] = src[s];
        break;
      case 4: {
        int d = w * h;
        for (int j = h; --j >= 0;) {
          for (int n = w, k = j; --n >= 0; k += h) dst[--d] = src[k];
        }
        break;
      }
      case 5: {
        int d = w * h;
        for (int j = h; --j >= 0;) {
          for (int n = w, k = h - 1 - j; --n >= 0; k += h) dst[--d] = src[k];
        }
        break;
      }
      case 6: {
        int d = w * h;
        int s = d - 1;
        for (int j = h; --j >= 0;) {
          int next = s - 1;
          for (int n = w; --n >= 0; s -= h) dst[--d] = src[s];
          s = next;
        }
        break;
      }
      case 7: {
        int d = w * h;
        int s = d - h;
        for (int j = h; --j >= 0;) {
          int next = s + 1;
          for (int n = w; --n >= 0; s -= h) dst[--d] = src[s];
          s = next;
        }
        break;
      }
      default:
        break;
    }
    return dst;
  }

  private void ensureFrameRow(int frame) {
    if (frameImages == null) {
      frameImages = new Image[groupCount][];
    }
    if (frameImages[frame] == null) {
      frameImages[frame] = new Image[frameTotal];
    }
  }

  private void drawCell(Graphics g, int setIndex, int index, int x, int y, int transform, int offsetX, int offsetY) {
    int pos = spriteOffsets[setIndex] + index;
    int ox;
    int oy;
    int fc = frameInfo[pos] & 0xFF;
    int fid = frameCode[pos] & 0xFF;
    int fw = getFrameWidth(fid);
    int fh = getFrameHeight(fid);
    if (Config.flipMode) {
      int px = getOffsetX(pos);
      oy = getOffsetY(pos);
      if ((fc & 4) == 0) {
        int t = fh;
        fh = fw;
        fw = t;
      }
      if ((transform & 1) != 0) {
        fc = (fc & ~7) | flipXMap[fc & 7];
        px = -px - fh;
      }
      if ((transform & 2) != 0) {
        fc = (fc & ~7) | flipYMap[fc & 7];
        oy = -oy - fw;
      }
      if ((transform & 4) != 0) {
        fc = (fc & ~7) | rotateMap[fc & 7];
        ox = -oy - fw;
        oy = px;
      } else {
        ox = px;
      }
    } else {
      fc ^= transform;
      if ((fc & 4) == 0) {
        int t = fh;
        fh = fw;
        fw = t;
      }
      if (Config.mirrorOffsets) {
        if ((transform & 1) != 0)
          ox = -(fh + getOffsetX(pos));
        else
          ox = getOffsetX(pos);
        if ((transform & 2) != 0)
          oy = -(getOffsetY(pos) + fw);
        else
          oy = getOffsetY(pos);
      } else {
        ox = getOffsetX(pos);
        oy = getOffsetY(pos);
      }
    }
    ox += x;
    oy += y;
    int orient = fc & 15;
    fw = getFrameWidth(fid);
    fh = getFrameHeight(fid);
    int rw;
    int rh;
    if ((orient & 4) != 0) {
      rw = fw;
      rh = fh;
    } else {
      rw = fh;
      rh = fw;
    }
    if (Config.extendedShapes && shapeKinds[fid] != 0 && g != null) {
      g.setColor(shapeColors[fid]);
      switch (shapeKinds[fid]) {
        case 1:
          GameCanvasBase.drawRect(ox, oy, rh - 1, rw - 1);
          break;
        case 2:
          if ((shapeColors[fid] & 0xFF000000) == 0xFF000000 || (shapeColors[fid] & 0xFF000000) == 0) {
            GameCanvasBase.drawTiled(g, ox, oy, rh, rw);
          } else {
            GameCanvasBase.setBackgroundColor(shapeColors[fid]);
            GameCanvasBase.fillRect(g, ox, oy, rh, rw);
          }
          break;
        case 3:
        case 4: {
          int shapeIdx = findShapeIndex(fid);
          if (shapeIdx != -1) {
            int startAngle = shapeData[shapeIdx];
            int arcAngle = shapeData[shapeIdx + 1];
            if ((orient & 1) != 0) startAngle = 90 - startAngle;
            if ((orient & 2) != 0) {
              startAngle = -startAngle;
              arcAngle = -arcAngle;
            }
            if ((orient & 4) != 0) startAngle -= 90;
            if (shapeKinds[fid] == 3)
              g.drawArc(ox, oy, rh, rw, startAngle, arcAngle);
            else
              g.fillArc(ox, oy, rh, rw, startAngle, arcAngle);
          }
          break;
        }
        case 6:
        case 7: {
          int triIdx = findShapeIndex(fid);
          if (triIdx != -1) {
            int x0 = shapeData[triIdx];
            int y0 = shapeData[triIdx + 1];
            int x1 = shapeData[triIdx + 2];
            int y1 = shapeData[triIdx + 3];
            if (shapeKinds[fid] == 6) {
              g.drawLine(ox, oy, ox + x0, oy + y0);
              g.drawLine(ox + x0, oy + y0, ox + x1, oy + y1);
              g.drawLine(ox, oy, ox + x1, oy + y1);
            } else {
              g.fillTriangle(ox, oy, ox + x0, oy + y0, ox + x1, oy + y1);
            }
          }
          break;
        }
        default:
          break;
      }
    } else if (Config.boundsMode && measuring == 1) {
      if (ox < boundsMinX) boundsMinX = ox;
      if (oy < boundsMinY) boundsMinY = oy;
      if (ox + rh > boundsMaxX) boundsMaxX = ox + rh;
      if (oy + rw > boundsMaxY) boundsMaxY = oy + rw;
    } else if (rh > 0 && rw > 0) {
      if (GameCanvasBase.isGraphicsReady(g)) {
        int cx = GameCanvasBase.clipLeft(g);
        int cy = GameCanvasBase.clipTop(g);
        int cw = GameCanvasBase.clipWidth(g);
        int ch = GameCanvasBase.clipHeight(g);
        if (ox + rh < cx || oy + rw < cy || ox >= cx + cw || oy >= cy + ch) return;
      }
      int sub;
      Image frame;
      if (Config.rawFrames && (!Config.compactFormat || (sheetFlags & 0x20000000) != 0)) {
        if ((orient & 4) != 0) {
          sub = rh;
        } else {
          sub = rw;
          rw = rh;
        }
        if (Config.compactFormat && (sheetFlags & 0x20000000) == 0) {
          frame = null;
          rh = rw;
        } else {
          if (frameImages == null || frameImages[currentFrame] == null) {
            loadFrameRange(currentFrame, 0, 0, 0);
          }
          short frameOriginX;
          short frameOriginY;
          if (Config.hasSpriteColors && (!Config.compactFormat || (sheetFlags & 0x20) != 0)) {
            frameOriginX = paletteOffsetX[fid];
            frameOriginY = paletteOffsetY[fid];
          } else {
            frameOriginY = 0;
            frameOriginX = 0;
          }
          frame = frameImages[currentFrame][0];
          if (frame != null) {
            g.drawRegion(frame, frameOriginX, frameOriginY, rw, sub, midpTransforms[orient & 7], ox, oy, 0);
          }
          rh = rw;
        }
      } else {
        frame = null;
        sub = rw;
      }
      if (Config.hasFrameImages && (!Config.compactFormat || (sheetFlags & 0x1000008) != 0)) {
        if (frameImages != null && frameImages[currentFrame] != null) frame = frameImages[currentFrame][fid];
        int[] pixels;
        if (frameRgbCache != null && frameRgbCache[currentFrame] != null)
          pixels = frameRgbCache[currentFrame][fid];
        else
          pixels = null;
        boolean hasAlpha = this.hasAlpha;
        if (frame == null) {
          if (pixels == null) pixels = getFramePixels(fid);
          if (pixels == null) return;
          if (Config.forceCopy || (GameCanvasBase.debugFlagFinal && (GameCanvasBase.renderFlags & 3552) != 0)) {
            if (GameCanvasBase.debugFlagFinal && (GameCanvasBase.renderFlags & 3552) != 0) {
              pixels = GameCanvasBase.transformRgb(g, pixels, ox, oy, fw, fh, orient, hasAlpha, translucent);
              if (pixels == null) return;
              hasAlpha = GameCanvasBase.mirrored;
              rh = GameCanvasBase.transformWidth;
              fh = GameCanvasBase.transformHeight;
              sub = fh;
              orient = 0;
              fw = rh;
            }
            if (Config.imageCacheOn && cacheSlot >= 0) {
              if (frameImages == null) {
                frameImages = new Image[groupCount][];
                for (int ci = 0; ci < groupCount; ci++) frameImages[ci] = new Image[frameTotal];
              }
              Image created;
              if ((orient & 4) != 0)
                created = GameCanvasBase.createRgbImage(pixels, sub, rh, this.hasAlpha);
              else
                created = GameCanvasBase.createRgbImage(pixels, rh, sub, this.hasAlpha);
              cacheImage(fid, created);
              if (created != null) {
                if (midpTransforms[orient & 7] == 0) {
                  g.drawImage(created, ox, oy, 0);
                  return;
                }
                if ((orient & 4) != 0) {
                  g.drawRegion(created, 0, 0, sub, rh, midpTransforms[orient & 7], ox, oy, 0);
                  return;
                }
                g.drawRegion(created, 0, 0, rh, sub, midpTransforms[orient & 7], ox, oy, 0);
              }
              return;
            }
            GameCanvasBase.drawRgbBlock(
                g, pixels, 0, fw, ox, oy, fw, fh, hasAlpha, hasAlpha, orient);
            return;
          }
          if ((orient & 4) != 0)
            frame = GameCanvasBase.createRgbImage(pixels, sub, rh, this.hasAlpha);
          else
            frame = GameCanvasBase.createRgbImage(pixels, rh, sub, this.hasAlpha);
        }
        if (GameCanvasBase.debugFlagFinal && (GameCanvasBase.renderFlags & 3552) != 0) {
          int[] rendered = GameCanvasBase.renderImageRgb(g, frame, ox, oy, fw, fh, orient, hasAlpha, translucent);
          if (rendered != null) {
            boolean mirrored = GameCanvasBase.mirrored;
            int transformWidth = GameCanvasBase.transformWidth;
            GameCanvasBase.drawRgbBlock(
                g, rendered, 0, transformWidth, ox, oy,
                transformWidth, GameCanvasBase.transformHeight,
                mirrored, true, 0);
          }
        } else {
          int imgW = frame != null ? frame.getWidth() : 0;
          int imgH = frame != null ? frame.getHeight() : 0;
          cacheImage(fid, frame);
          if (frame != null) {
            if (midpTransforms[orient & 7] == 0) {
              g.drawImage(frame, ox, oy, 0);
            } else {
              g.drawRegion(frame, 0, 0, imgW, imgH, midpTransforms[orient & 7], ox, oy, 0);
            }
          }
        }
      }
    }
  }

  private int getSpriteFrameCount(int index) {
    return spriteFrameCounts[index] & 0xFF;
  }

  private int getOffsetX(int index) {
    return Config.wideOffsets ? offsetXShorts[index] : offsetXBytes[index];
  }

  private int getOffsetY(int index) {
    return Config.wideOffsets ? offsetYShorts[index] : offsetYBytes[index];
  }

  private int findShapeIndex(int fid) {
    if (shapeIndex == null) return -1;
    for (int i = 0; i < shapeIndex.length; i += 2) {
      if (shapeIndex[i] == fid) return shapeIndex[i + 1];
    }
    return -1;
  }

  private int lookupGlyph(int charCode) {
    int bucket = charCode % hashSize;
    int len;
    int pos;
    if (hashTable[bucket][0] == charCode) return hashTable[bucket][1];
    for (pos = 2, len = hashTable[bucket].length; pos < len; pos += 2) {
      if (hashTable[bucket][pos] == charCode) {
        return hashTable[bucket][pos + 1];
      }
    }
    return 1;
  }

  private final int glyphAdvance(int glyphIdx) {
    if (Config.mappedFont) return getOffsetXAt(glyphIdx, 0);
    int fn = frameCode[glyphIdx] & 0xFF;
    return fn >= frameTotal ? 0 : getFrameWidth(fn) - getOffsetX(glyphIdx);
  }

  final int getSpriteCount() {
    return spriteFrameCounts == null ? 0 : spriteFrameCounts.length;
  }

  final int getAnimFrameCount(int index) {
    return animFrameCounts[index] & 0xFF;
  }

  final int getFrameSpan(int animIndex, int index) {
    return frameSpans[frameStarts[animIndex] + index] & 0xFF;
  }

  final Object getPaletteAt(int index) {
    return index >= 0 && index < groupCount && framePalettes != null && index < framePalettes.length
        ? framePalettes[index]
        : null;
  }

  final String wrapString(String text, int maxWidth) {
    short[] lines = wrapLines(text, maxWidth);
    String result = "";
    short start = 0;
    for (int i = 0; i < lines[0]; ++i) {
      if (start != 0 && (start >= text.length() || text.charAt(start) != '\n')) {
        result = result + "\n";
      }
      result += text.substring(start, lines[(i << 1) + 1]);
      start = lines[(i << 1) + 1];
    }
    return result;
  }

  final void clearData() {
    if (Config.hasSpriteColors) {
      this.paletteOffsetY = null;
      this.paletteOffsetX = null;
    } else {
      this.paletteOffsetXBytes = null;
      this.paletteOffsetYBytes = null;
    }
    this.frameWidths = null;
    this.frameHeights = null;
    this.frameCode = null;
    this.spriteFrameCounts = null;
    this.frameIndices = null;
    this.animFrameCounts = null;
    this.spriteOffsets = null;
    this.frameRectBytes = null;
    this.frameRectShorts = null;
    this.sideBytes = null;
    this.scratchShort1 = null;
    this.boundsRectBytes = null;
    this.boundsRectShorts = null;
    this.boundsTable = null;
    this.rowOffsets = null;
    this.frameStarts = null;
    this.frameInfoBytes = null;
    if (this.paletteRows != null) {
      for (int i = 0; i < this.paletteRows.length; ++i) this.paletteRows[i] = null;
      this.paletteRows = null;
    }
    if (Config.indexedMode && this.framePalettes != null) {
      for (int i = 0; i < this.framePalettes.length; ++i) this.framePalettes[i] = null;
      this.framePalettes = null;
    }
    if (this.frameImages != null) {
      for (int i = 0; i < this.frameImages.length; ++i) this.frameImages[i] = null;
      this.frameImages = null;
    }
    this.sheetImages = null;
    this.scratchA = null;
    this.scratchB = null;
    this.scratchC = null;
    this.scratchD = null;
    this.scratchE = null;
  }

  final void setFrame(int frame) {
    if (frame < groupCount && frame >= 0) currentFrame = frame;
  }

  final void tintPalette(int br, int cont) {
    int len = framePalettes[0].length;
    int q = 0, r = 0;
    if (translucent) {
      for (int sat = len - 1; sat >= 0; sat--) {
        r = (((framePalettes[0][sat] >>> 24) * 187) >> 8 & 255) << 24;
        framePalettes[0][sat] = r | (framePalettes[0][sat] & 16777215);
      }
      return;
    }
    if (hasAlpha) {
      q = (0xBB & 0xFF) << 24;
      for (r = len - 1; r >= 0; r--) {
        if ((framePalettes[0][r] & 16777215) == 16711935 || framePalettes[0][r] >> 24 == 0) continue;
        framePalettes[0][r] = q | (framePalettes[0][r] & 16777215);
      }
    } else {
      q = (0xBB & 0xFF) << 24;
      for (r = len - 1; r >= 0; r--) {
        framePalettes[0][r] = q | (framePalettes[0][r] & 16777215);
      }
    }
  }

  final void preloadRange(int frame, int sprite, int unused) {
    boolean savedGc = gcPending;
    if (!Config.noGc && gcPending) {
      System.gc();
      gcPending = false;
    }
    int total = getSpriteFrameCount(sprite);
    for (int j = 0; j < total; ++j) {
      int fc = frameCode[spriteOffsets[sprite] + j] & 0xFF;
      Image img = frameImages != null
              && frame >= 0
              && frame < frameImages.length
              && frameImages[frame] != null
              && fc >= 0
              && fc < frameImages[frame].length
          ? frameImages[frame][fc]
          : frameImagesAlt != null
                  && frame >= 0
                  && frame < frameImagesAlt.length
                  && frameImagesAlt[frame] != null
                  && fc >= 0
                  && fc < frameImagesAlt[frame].length
              ? frameImagesAlt[frame][fc][0]
              : null;
      if (img == null) {
        loadFrameRange(frame, fc, fc, -1);
      }
    }
    if (!Config.noGc) {
      gcPending = savedGc;
      if (savedGc) System.gc();
    }
  }

  final void loadFrameRange(int frame, int first, int last, int copyFrom) {
    ensureFrameRow(frame);
    if (frameTotal == 0) return;
    if (last == -1) last = frameTotal - 1;
    if (Config.hasFrameImages && (!Config.compactFormat || (sheetFlags & 0x1000008) != 0)) {
      if (copyFrom >= 0) {
        for (; first <= last; first++) {
          frameImages[frame][first] = frameImages[copyFrom][first];
        }
      } else {
        int saved = currentFrame;
        currentFrame = frame;
        if (!Config.noGc && gcPending) System.gc();
        for (; first <= last; first++) {
          if (!Config.extendedShapes || shapeKinds[first] == 0) {
            int fw = getFrameWidth(first);
            int fh = getFrameHeight(first);
            if (fw > 0 && fh > 0) {
              int[] pixels = getFramePixels(first);
              if (pixels != null) {
                int count = fw * fh;
                boolean alpha = false;
                for (int i = 0; i < count; i++) {
                  if ((pixels[i] & 0xFF000000) != -16777216) {
                    alpha = true;
                    break;
                  }
                }
                frameImages[frame][first] = GameCanvasBase.createRgbImage(pixels, fw, fh, alpha);
              }
            }
          }
        }
        if (!Config.noGc && gcPending) System.gc();
        currentFrame = saved;
      }
    }
    if (Config.rawFrames && (!Config.compactFormat || (sheetFlags & 0x20000000) != 0)) {
      try {
        if (frameImages[frame] == null) frameImages[frame] = new Image[1];
        // swap this palette's PLTE and tRNS chunk bodies into the stored PNG
        int plteLen = this.paletteSize * 3 + 4;
        int trnsLen = this.paletteSize + 4;
        byte[] data = this.rawData;
        System.arraycopy(rawFrames, (plteLen + trnsLen) * frame, data, 41, plteLen);
        System.arraycopy(rawFrames, (plteLen + trnsLen) * frame + plteLen, data, plteLen + 41 + 8, trnsLen);
        frameImages[frame][0] = GameCanvasBase.createImageFromBytes(this.rawData, 0, data.length);
      } catch (Exception e) {
      }
    }
    if (!Config.noGc && gcPending) System.gc();
  }

  final void readRowBounds(int index, int frame, int[] out, int count) {
    if (!Config.hasBoundsTable || boundsTable == null || out == null) return;
    int start = boundsTable[index];
    int len = boundsTable[index + 1] - start;
    if (len <= 0 || frame >= len) {
      out[0] = out[1] = out[2] = out[3] = 0;
      return;
    }
    int pos = (start + frame) << 2;
    if (!Config.wideOffsets || (sheetFlags & 1024) == 0) {
      if (boundsRectBytes == null) return;
      out[0] = boundsRectBytes[pos++];
      out[1] = boundsRectBytes[pos++];
      out[2] = boundsRectBytes[pos++] & 0xFF;
      out[3] = boundsRectBytes[pos] & 0xFF;
    } else {
      if (boundsRectShorts == null) return;
      out[0] = boundsRectShorts[pos++];
      out[1] = boundsRectShorts[pos++];
      out[2] = boundsRectShorts[pos++] & 0xFFFF;
      out[3] = boundsRectShorts[pos] & 0xFFFF;
    }
  }

  final void setPalette(int setIndex, int[] palette) {
    framePalettes[1] = palette;
  }

  final void measureText(String text, char[] chars) {
    if (text == null && chars == null) return;
    maxLineWidth = 0;
    lineY = baseHeight;
    boolean isStr = text != null;
    int start = textStart >= 0 ? textStart : 0;
    int end = isStr ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : chars.length;
    boolean italic = this.italic;
    int line = 0;
    for (int i = start; i < end; ++i) {
      char ch = isStr ? text.charAt(i) : chars[i];
      if (Config.escapeCodes && ch == '\\') {
        ++i;
        if ((isStr ? text.charAt(i) : chars[i]) == '^') {
          if (!italic)
            italic = true;
          else
            italic = false;
        }
      } else {
        int glyph;
        if (ch > ' ') {
          if (Config.mappedFont) glyph = lookupGlyph(ch);
          else glyph = charMap[ch] & 0xFF;
        } else {
          if (ch == ' ') {
            if (ch == ' ') {
              line += spaceWidth;
            }
            continue;
          }
          if (ch == ' ') {
            line += spaceWidth;
            continue;
          }
          if (ch == '\n') {
            if (line > maxLineWidth) maxLineWidth = line;
            lineY += lineGap + baseHeight;
            line = 0;
            continue;
          }
          if (ch == '\u0001') {
            ++i;
            continue;
          }
          if (ch != '\u0002') {
            continue;
          }
          ++i;
          glyph = isStr ? text.charAt(i) : chars[i];
        }
        if (Config.mappedFont) {
          line = glyphAdvance(glyph) + line;
        } else {
          line = glyphAdvance(glyph) + charSpacing + line;
        }
        if (italic) ++line;
      }
    }
    if (line > maxLineWidth) maxLineWidth = line;
    if (Config.mappedFont) {
      if (maxLineWidth > 0) maxLineWidth -= charSpacing;
    } else if (maxLineWidth > 0) {
      maxLineWidth -= charSpacing;
    }
  }

  final void drawSprite(Graphics g, int index, int x, int y, int transform, int offsetX, int offsetY) {
    int total = getSpriteFrameCount(index);
    if (total > 0) {
      for (int i = 0; i < total; ++i)
        drawCell(g, index, i, x, y, transform, offsetX, offsetY);
    }
  }

  final void drawFrameAt(Graphics g, int index, int frame, int x, int y, int transform, int offsetX, int offsetY) {
    if (Config.flipMode) {
      int k = frameStarts[index] + frame;
      int sprite = frameIndices[k] & 0xFF;
      int hx = getHotspotX(k);
      int hy = getHotspotY(k);
      int orientation = frameFlags[k] & 0xF;
      if ((transform & 1) != 0) {
        orientation = (orientation & ~7) | flipXMap[orientation & 7];
        hx = -hx;
      }
      if ((transform & 2) != 0) {
        orientation = (orientation & ~7) | flipYMap[orientation & 7];
        hy = -hy;
      }
      int dy;
      if ((transform & 4) != 0) {
        orientation = (orientation & ~7) | rotateMap[orientation & 7];
        dy = hx;
        hx = -hy;
      } else {
        dy = hy;
      }
      drawSprite(g, sprite, x + hx, y + dy, orientation, 0, 0);
      return;
    }
    int k = frameStarts[index] + frame;
    int sprite = frameIndices[k] & 0xFF;
    int ox;
    int oy;
    if (Config.mirrorOffsets) {
      if ((transform & 1) != 0)
        ox = getHotspotX(k) + 0;
      else
        ox = 0 - getHotspotX(k);
      if ((transform & 2) != 0)
        oy = getHotspotY(k) + 0;
      else
        oy = 0 - getHotspotY(k);
    } else {
      ox = 0 - getHotspotX(k);
      oy = 0 - getHotspotY(k);
    }
    drawSprite(g, sprite, x - ox, y - oy, transform ^ frameFlags[k] & 15, ox, oy);
  }

  final void drawText(Graphics g, String text, int x, int y, int anchor, boolean saveFrame) {
    if (text == null) return;
    char[] chars = null;
    y = Config.mappedFont ? originY + y : y - getOffsetY(0);
    boolean isStr = text != null;
    measureText(text, null);
    if ((anchor & 43) != 0) {
      if ((anchor & 8) != 0)
        x -= maxLineWidth;
      else if ((anchor & 1) != 0) x -= maxLineWidth >> 1;
      if ((anchor & 32) != 0)
        y -= lineY;
      else if ((anchor & 2) != 0) y -= lineY >> 1;
    }
    if (saveFrame) savedFrame = currentFrame;
    int start = textStart >= 0 ? textStart : 0;
    int end = isStr ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : chars.length;
    int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
    int drawX = x;
    for (int i = start; i < limit; ++i) {
      char ch = isStr ? text.charAt(i) : chars[i];
      if (Config.escapeCodes && ch == '\\') {
        ++i;
        char code = isStr ? text.charAt(i) : chars[i];
        if (code == '_')
          underline = !underline;
        else if (code == '^')
          italic = !italic;
        else setFrame((code & 0xFF) - 48);
      } else {
        int glyph;
        if (ch > ' ') {
          if (Config.mappedFont) glyph = lookupGlyph(ch);
          else glyph = charMap[ch] & 0xFF;
        } else {
          if (ch == ' ') {
            if (underline) {
              if (Config.mappedFont) {
                int ui = lookupGlyph(95);
                drawSprite(g, ui, drawX + (spaceWidth - glyphAdvance(ui) >> 1), y, 0, 0, 0);
              } else {
                int ui = charMap[95] & 0xFF;
                drawCell(g, 0, ui, drawX + (spaceWidth - glyphAdvance(ui) >> 1), y, 0, 0, 0);
              }
            }
            drawX = spaceWidth + drawX;
            continue;
          }
          if (ch == '\n') {
            y = lineGap + baseHeight + y;
            drawX = x;
            continue;
          }
          if (ch == '\u0001') {
            ++i;
            char code = isStr ? text.charAt(i) : chars[i];
            if (code < groupCount) {
              setFrame(code);
            }
            if (code == '\u00ff') {
              currentFrame = savedFrame;
            }
            continue;
          }
          if (ch != '\u0002') {
            continue;
          }
          ++i;
          glyph = isStr ? text.charAt(i) : chars[i];
        }
        if (Config.mappedFont) {
          drawSprite(g, glyph, drawX, y, 0, 0, 0);
          if (underline) {
            int ui = lookupGlyph(95);
            drawSprite(g, ui, drawX + (glyphAdvance(glyph) - glyphAdvance(ui) >> 1), y, 0, 0, 0);
          }
          if (italic) {
            drawSprite(g, glyph, ++drawX, y, 0, 0, 0);
          }
          drawX += glyphAdvance(glyph) + charSpacing;
        } else {
          if (underline) {
            int ui = charMap[95] & 0xFF;
            drawCell(g, 0, ui, drawX + (glyphAdvance(glyph) - glyphAdvance(ui) >> 1), y, 0, 0, 0);
          }
          drawCell(g, 0, glyph, drawX, y, 0, 0, 0);
          drawX = glyphAdvance(glyph) + charSpacing + drawX;
        }
      }
    }
    if (saveFrame) currentFrame = savedFrame;
  }

  final void drawLines(Graphics g, String text, short[] lines, int x, int y, int w, int h, int align, int count) {
    short total = lines[0];
    int height = this.baseHeight;
    int spacing = lineGap + height;
    int top;
    if ((align & 32) != 0)
      top = y - (total - 1) * spacing;
    else if ((align & 2) != 0) top = y - ((total - 1) * spacing >> 1);
    else top = y;
    savedFrame = currentFrame;
    for (int n = 0, step = 0; n < total && step <= total - 1; ++n, ++step) {
      textStart = n > 0 ? lines[(n - 1 << 1) + 1] : 0;
      textEnd = lines[(n << 1) + 1];
      if (textStart < text.length() && text.charAt(textStart) == '\n') ++textStart;
      int cy = step * spacing + top;
      int cx;
      if ((align & 43) != 0) {
        if ((align & 8) != 0)
          cx = x - lines[n + 1 << 1];
        else if ((align & 1) != 0) cx = x - (lines[n + 1 << 1] >> 1);
        else cx = x;
        if ((align & 32) != 0) {
          if (Config.mappedFont) cy -= this.baseHeight;
          else cy -= getFrameHeight(1);
        } else if ((align & 2) != 0) {
          if (Config.mappedFont) cy -= this.baseHeight >> 1;
          else cy -= getFrameHeight(1) >> 1;
        }
      } else {
        cx = x;
      }
      drawText(g, text, cx, cy, 0, false);
    }
    textStart = -1;
    textEnd = -1;
    textLimit = -1;
    currentFrame = savedFrame;
  }

  final void loadSheet(byte[] data, int unused) {
    if (data == null) return;
    try {
      if (!Config.noGc && gcPending) System.gc();
      int pos = 2;
      sheetFlags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
          + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
      frameTotal = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      if (frameTotal > 0) {
        if (Config.hasSpriteColors && (!Config.compactFormat || (sheetFlags & 32) != 0)) {
          this.paletteOffsetX = new short[frameTotal];
          this.paletteOffsetY = new short[frameTotal];
        }
        this.frameWidths = new byte[frameTotal];
        this.frameHeights = new byte[frameTotal];
        if (Config.extendedShapes) {
          shapeKinds = new byte[frameTotal];
          shapeColors = new int[frameTotal];
        }
        // these flags keep their last value when a module has no kind byte
        boolean hasSource = false;
        int valueCount = 0;
        boolean hasSize = false;
        int shapeCount = 0;
        boolean hasColor = false;
        short[][] shapes = null;
        for (int i = 0; i < frameTotal; ++i) {
          boolean hasPoints;
          boolean hasArc;
          if (Config.extendedShapes) {
            if ((data[pos] & 255) == 0) {
              shapeKinds[i] = 0;
              ++pos;
              hasPoints = false;
              hasSource = true;
              hasSize = true;
              hasArc = false;
              hasColor = false;
            } else if ((data[pos] & 255) == 255) {
              shapeKinds[i] = 1;
              ++pos;
              hasPoints = false;
              hasSource = false;
              hasSize = true;
              hasArc = false;
              hasColor = true;
            } else if ((data[pos] & 255) == 254) {
              shapeKinds[i] = 2;
              ++pos;
              hasPoints = false;
              hasSource = false;
              hasSize = true;
              hasArc = false;
              hasColor = true;
            } else if ((data[pos] & 255) == 253) {
              shapeKinds[i] = 5;
              ++pos;
              hasPoints = false;
              hasSource = false;
              hasSize = true;
              hasArc = false;
              hasColor = false;
            } else if ((data[pos] & 255) == 252) {
              shapeKinds[i] = 3;
              ++pos;
              hasPoints = false;
              hasSource = false;
              hasSize = true;
              hasArc = true;
              hasColor = true;
            } else if ((data[pos] & 255) == 251) {
              shapeKinds[i] = 4;
              ++pos;
              hasPoints = false;
              hasSource = false;
              hasSize = true;
              hasArc = true;
              hasColor = true;
            } else if ((data[pos] & 255) == 250) {
              shapeKinds[i] = 6;
              ++pos;
              hasPoints = true;
              hasSource = false;
              hasSize = false;
              hasArc = false;
              hasColor = true;
            } else if ((data[pos] & 255) == 249) {
              shapeKinds[i] = 7;
              ++pos;
              hasPoints = true;
              hasSource = false;
              hasSize = false;
              hasArc = false;
              hasColor = true;
            } else {
              hasArc = false;
              hasPoints = false;
            }
          } else if ((data[pos] & 255) == 0) {
            ++pos;
            hasPoints = false;
            hasSource = true;
            hasSize = true;
            hasArc = false;
            hasColor = false;
          } else {
            hasArc = false;
            hasPoints = false;
          }
          if (Config.extendedShapes && hasColor) {
            shapeColors[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
          }
          if (hasSource && Config.hasSpriteColors && (!Config.compactFormat || (sheetFlags & 32) != 0)) {
            paletteOffsetX[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            paletteOffsetY[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
          }
          if (hasSize) {
            frameWidths[i] = data[pos++];
            frameHeights[i] = data[pos++];
          }
          if (Config.extendedShapes) {
            if (hasArc) {
              if (shapes == null) shapes = new short[frameTotal][];
              short[] dims = new short[2];
              dims[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              dims[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              shapes[i] = dims;
              valueCount += 2;
              shapeCount++;
            }
            if (hasPoints) {
              if (shapes == null) shapes = new short[frameTotal][];
              short[] dims = new short[4];
              dims[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              dims[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              dims[2] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              dims[3] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              shapes[i] = dims;
              valueCount += 4;
              shapeCount++;
            }
          }
        }
        if (Config.extendedShapes && shapeCount > 0) {
          shapeData = new short[valueCount];
          shapeIndex = new short[shapeCount << 1];
          int entry = 0;
          int value = 0;
          for (int si = 0; si < frameTotal; si++) {
            int dataLen;
            if (shapeKinds[si] != 3 && shapeKinds[si] != 4) {
              if (shapeKinds[si] != 6 && shapeKinds[si] != 7) {
                dataLen = -1;
              } else {
                dataLen = 4;
              }
            } else {
              dataLen = 2;
            }
            if (dataLen > 0) {
              shapeIndex[entry << 1] = (short) si;
              shapeIndex[(entry << 1) + 1] = (short) value;
              for (int sj = 0; sj < dataLen; ++sj) {
                shapeData[value] = shapes[si][sj];
                value = (short) (value + 1);
              }
              shapes[si] = null;
              entry++;
            }
          }
        }
      }
      short count = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
      if (count > 0) {
        this.frameCode = new byte[count];
        if (Config.wideOffsets) {
          this.offsetXShorts = new short[count];
          this.offsetYShorts = new short[count];
        } else {
          this.offsetXBytes = new byte[count];
          this.offsetYBytes = new byte[count];
        }
        this.frameInfo = new byte[count];
        for (int i = 0; i < count; i++) {
          this.frameCode[i] = data[pos++];
          if (Config.wideOffsets) {
            if (Config.compactFormat && (sheetFlags & 1024) == 0) {
              this.offsetXShorts[i] = (short) data[pos++];
              this.offsetYShorts[i] = (short) data[pos++];
            } else {
              this.offsetXShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              this.offsetYShorts[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
          } else {
            this.offsetXBytes[i] = data[pos++];
            this.offsetYBytes[i] = data[pos++];
          }
          this.frameInfo[i] = data[pos++];
        }
      }
      if (Config.hasBoundsTable && (sheetFlags & 32768) != 0) {
        short rectCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if ((sheetFlags & 1024) == 0) {
          this.boundsRectBytes = new byte[rectCount << 2];
          System.arraycopy(data, pos, this.boundsRectBytes, 0, rectCount << 2);
          pos += rectCount << 2;
        } else {
          this.boundsRectShorts = new short[rectCount << 2];
          pos = readShorts(data, pos, this.boundsRectShorts, 0, rectCount << 2, false);
        }
      }
      short totalFrames = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
      if (totalFrames > 0) {
        this.spriteFrameCounts = new byte[totalFrames];
        this.spriteOffsets = new short[totalFrames];
        if (Config.hasBoundsTable && (sheetFlags & 32768) != 0) {
          this.boundsTable = new short[totalFrames + 1];
        }
        short accum = 0;
        for (int fi = 0; fi < totalFrames; ++fi) {
          this.spriteFrameCounts[fi] = data[pos++];
          this.spriteOffsets[fi] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
          if (Config.hasBoundsTable && (sheetFlags & 32768) != 0 && (sheetFlags & 32768) != 0) {
            boundsTable[fi] = accum;
            accum += data[pos++];
          }
        }
        if (Config.hasBoundsTable && (sheetFlags & 32768) != 0) {
          boundsTable[boundsTable.length - 1] = accum;
        }
        if (!Config.skipFrameTable && (sheetFlags & 4096) == 0) {
          if (Config.packedTransforms) {
            int frameCount = totalFrames << 2;
            if ((sheetFlags & 1024) == 0) {
              this.frameRectBytes = new byte[frameCount];
              for (int fi = 0; fi < frameCount; ++fi) this.frameRectBytes[fi] = data[pos++];
            } else {
              this.frameRectShorts = new short[frameCount];
              for (int fi = 0; fi < frameCount; ++fi)
                this.frameRectShorts[fi] =
                    (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
          } else if ((sheetFlags & 1024) == 0) pos += totalFrames << 2;
          else pos += totalFrames << 3;
        }
      }
      short hotspotCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
      if (hotspotCount > 0) {
        this.frameIndices = new byte[hotspotCount];
        this.frameSpans = new byte[hotspotCount];
        if (Config.wideLayout) {
          this.hotspotXShorts = new short[hotspotCount];
          this.hotspotYShorts = new short[hotspotCount];
        } else {
          this.hotspotXBytes = new byte[hotspotCount];
          this.hotspotYBytes = new byte[hotspotCount];
        }
        this.frameFlags = new byte[hotspotCount];
        int i = 0;
        while (i < hotspotCount) {
          frameIndices[i] = data[pos++];
          frameSpans[i] = data[pos++];
          if (Config.wideLayout) {
            if (Config.compactFormat && (sheetFlags & 262144) == 0) {
              this.hotspotXShorts[i] = (short) data[pos++];
              this.hotspotYShorts[i] = (short) data[pos++];
            } else {
              this.hotspotXShorts[i] =
                  (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              this.hotspotYShorts[i] =
                  (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
          } else {
            this.hotspotXBytes[i] = data[pos++];
            this.hotspotYBytes[i] = data[pos++];
          }
          this.frameFlags[i] = data[pos++];
          ++i;
        }
      }
      short animCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
      if (animCount > 0) {
        this.animFrameCounts = new byte[animCount];
        this.frameStarts = new short[animCount];
        int j = 0;
        while (j < animCount) {
          this.animFrameCounts[j] = data[pos++];
          this.frameStarts[j] =
              (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
          ++j;
        }
      }
      if (frameTotal <= 0) {
        if (!Config.noGc && gcPending) System.gc();
        return;
      }
      if (Config.hasFrameImages && (!Config.compactFormat || (sheetFlags & 16777216) != 0)
          && (!Config.compactFormat || (sheetFlags & 16777216) != 0) && pos < data.length) {
        short paletteFormat = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        this.groupCount = data[pos++] & 255;
        this.paletteSize = data[pos++] & 255;
        if (Config.formatRunIndexed && this.paletteSize == 0) this.paletteSize = 256;
        if (framePalettes == null) framePalettes = new int[Config.maxPalettes][];
        for (int p = 0; p < groupCount; p++) {
          framePalettes[p] = new int[paletteSize];
          if (Config.palette8888 && paletteFormat == -30584) {
            for (int ci = 0; ci < paletteSize; ci++) {
              int argb = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                  + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
              if ((~0xFFFFFF & argb) != -16777216) {
                hasAlpha = true;
                if ((~0xFFFFFF & argb) != 0) {
                  translucent = true;
                }
              }
              framePalettes[p][ci] = argb;
            }
          } else if (Config.palette1555 && paletteFormat == 21781) {
            for (int ci = 0; ci < paletteSize; ci++) {
              short packed = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
              int alpha = -16777216;
              if ((0x8000 & packed) != 32768) {
                alpha = 0;
                hasAlpha = true;
              }
              int rgb = (packed & 0x1F) << 3 | (alpha | (packed & 0x7C00) << 9 | (packed & 0x3E0) << 6);
              if (rgb == 16253176) {
                rgb = 16711935;
              }
              framePalettes[p][ci] = rgb;
            }
          }
        }
        format = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (Config.formatRunLength && (format == 25840 || format == -22976)) {
          int bits = paletteSize - 1;
          indexMask = 1;
          indexShift = 0;
          while (bits != 0) {
            bits >>= 1;
            indexMask <<= 1;
            indexShift++;
          }
          indexMask--;
        }
        if (frameTotal > 0) {
          frameRawOffsets = new int[frameTotal];
          int scan = pos;
          int total = 0;
          for (int m = 0; m < frameTotal; m++) {
            int len;
            if ((sheetFlags & 0x80) != 0) {
              len = (data[scan++] & 255) + ((data[scan++] & 255) << 8)
                  + ((data[scan++] & 255) << 16) + ((data[scan++] & 255) << 24);
            } else {
              len = (short) ((data[scan++] & 255) + ((data[scan++] & 255) << 8));
            }
            frameRawOffsets[m] = total;
            total += len;
            scan += len;
          }
          rawData = new byte[total];
          for (int m = 0; m < frameTotal; m++) {
            int len;
            if ((sheetFlags & 0x80) != 0) {
              len = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                  + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
            } else {
              len = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
            System.arraycopy(data, pos, rawData, frameRawOffsets[m], len);
            pos += len;
          }
        }
      }
      if (Config.rawFrames && (!Config.compactFormat || (sheetFlags & 536870912) != 0)
          && (!Config.compactFormat || (sheetFlags & 536870912) != 0)) {
        int p = pos;
        int pngLength;
        if ((sheetFlags & 0x80) != 0) {
          pngLength = (data[p++] & 255) + ((data[p++] & 255) << 8)
              + ((data[p++] & 255) << 16) + ((data[p++] & 255) << 24);
        } else {
          pngLength = (short) ((data[p++] & 255) + ((data[p++] & 255) << 8));
        }
        this.rawData = new byte[pngLength];
        System.arraycopy(data, p, this.rawData, 0, pngLength);
        p += pngLength;
        this.groupCount = data[p++] & 255;
        this.paletteSize = data[p++] & 255;
        if (this.paletteSize == 0) this.paletteSize = 256;
        // per palette: PLTE body plus CRC, then tRNS body plus CRC
        int plteLen = this.paletteSize * 3 + 4;
        int trnsLen = this.paletteSize + 4;
        int step = plteLen + trnsLen;
        this.rawFrames = new byte[this.groupCount * step];
        System.arraycopy(this.rawData, 41, this.rawFrames, 0, plteLen);
        System.arraycopy(this.rawData, plteLen + 41 + 8, this.rawFrames, plteLen, trnsLen);
        System.arraycopy(data, p, this.rawFrames, step, (this.groupCount - 1) * step);
      }
      if (Config.packedTransforms && (Config.skipFrameTable || (sheetFlags & 4096) != 0)) {
        int tileCount = getSpriteCount();
        if (tileCount > 0) {
          if ((sheetFlags & 1024) == 0) {
            this.frameRectBytes = new byte[tileCount << 2];
            int l = 0;
            for (int i = 0; i < tileCount; ++i) {
              measureBounds(tempRect, i, 0, 0, 0);
              this.frameRectBytes[l++] = (byte) tempRect[0];
              this.frameRectBytes[l++] = (byte) tempRect[1];
              this.frameRectBytes[l++] = (byte) (tempRect[2] - tempRect[0]);
              this.frameRectBytes[l++] = (byte) (tempRect[3] - tempRect[1]);
            }
          } else {
            this.frameRectShorts = new short[tileCount << 2];
            int l = 0;
            for (int i = 0; i < tileCount; ++i) {
              measureBounds(tempRect, i, 0, 0, 0);
              this.frameRectShorts[l++] = (short) tempRect[0];
              this.frameRectShorts[l++] = (short) tempRect[1];
              this.frameRectShorts[l++] = (short) (tempRect[2] - tempRect[0]);
              this.frameRectShorts[l++] = (short) (tempRect[3] - tempRect[1]);
            }
          }
        }
      }
      if (!Config.noGc && gcPending) System.gc();
    } catch (Exception e) {
    }
  }

  final void measureBounds(int[] out, int frame, int a, int b, int count) {
    boundsMinX = Integer.MAX_VALUE;
    boundsMinY = Integer.MAX_VALUE;
    boundsMaxX = Integer.MIN_VALUE;
    boundsMaxY = Integer.MIN_VALUE;
    measuring = 1;
    drawSprite(null, frame, 0, 0, 0, 0, 0);
    measuring = 0;
    out[0] = boundsMinX;
    out[1] = boundsMinY;
    out[2] = boundsMaxX;
    out[3] = boundsMaxY;
  }

  final void setFontWidths(short[] data) {
    if (!Config.mappedFont) return;
    this.hashSize = data[0];
    this.hashTable = new short[this.hashSize][];
    int k = 1;
    for (int bucket = 0; bucket < this.hashSize; ++bucket) {
      this.hashTable[bucket] = new short[2];
      this.hashTable[bucket][0] = data[k++];
      this.hashTable[bucket][1] = data[k++];
    }
    // remaining entries extend buckets with collision chains
    while (k < data.length) {
      short bucket = data[k++];
      short listLen = data[k++];
      short[] chain = new short[(listLen << 1) + 2];
      chain[0] = this.hashTable[bucket][0];
      chain[1] = this.hashTable[bucket][1];
      for (int l = 0; l < listLen; l++) {
        chain[(l << 1) + 2] = data[k++];
        chain[(l << 1) + 3] = data[k++];
      }
      this.hashTable[bucket] = chain;
    }
    this.originY = -getOffsetYAt(0, 0);
    this.baseHeight = getOffsetYAt(0, 1) + this.originY;
    if (Config.mappedFont) {
      this.lineGap = getOffsetYAt(0, 2) - getOffsetYAt(0, 1);
    } else {
      this.lineGap = getFrameHeight(0) >> 1;
    }
    if (Config.mappedFont) {
      this.spaceWidth = getOffsetXAt(lookupGlyph(32), 0);
    } else {
      this.spaceWidth = getFrameWidth(0);
    }
  }

  final boolean recolorPalette(int set, int amount, int seed) {
    int br = 127;
    int[] src = framePalettes[0];
    int[] dst = framePalettes[1];
    boolean changed = false;
    if (translucent) {
      for (int i = paletteSize; --i >= 0;) {
        if ((src[i] & 16777215) == 16711935) {
          dst[i] = 16711935;
          changed = true;
        } else {
          int sat = ((src[i] >> 24) & 255) * br >> 8;
          if (sat != 255) changed = true;
          dst[i] = (sat << 24) | (src[i] & 16777215);
        }
      }
    } else if (hasAlpha) {
      int ab = br << 24;
      for (int i = paletteSize; --i >= 0;) {
        if ((src[i] & 16777215) == 16711935) {
          dst[i] = 16711935;
          changed = true;
          continue;
        }
        dst[i] = ab | (src[i] & 16777215);
      }
    } else {
      int ab = br << 24;
      for (int i = paletteSize; --i >= 0;) {
        dst[i] = ab | (src[i] & 16777215);
      }
    }
    return changed || hasAlpha;
  }

  final int[] applyTint(int index, int[] pixels, int count) {
    return recolorInto(4, pixels, (int[]) getPaletteAt(1));
  }

  final short[] wrapLines(String text, int maxWidth) {
    if (lineBreaks == null) lineBreaks = new short[Config.maxEntries];
    int n = text.length();
    boolean savedItalic = this.italic;
    boolean italic = this.italic;
    short lineW = 0;
    short pos = 0;
    short wordW = 0;
    boolean hasWord = false;
    short out = 1;
    for (int i = 0; i < n; i++) {
      char ch = text.charAt(i);
      if (ch == ' ') {
        if (ch == ' ') lineW = (short) (spaceWidth + lineW);
        pos = (short) i;
        if (lineW > maxWidth) {
          for (int j = pos; j >= 0 && text.charAt(j) == ' '; j--) {
            if (text.charAt(j) == ' ') {
              lineW -= spaceWidth;
            }
          }
          int j;
          for (j = pos; j < n && text.charAt(j) == ' '; j = (short) (j + 1)) {}
          pos = (short) (j - 1);
          lineBreaks[out++] = (short) (pos + 1);
          lineBreaks[out++] = lineW;
          savedItalic = italic;
          lineW = 0;
          hasWord = false;
          i = pos;
          wordW = 0;
        } else {
          wordW = 0;
          hasWord = true;
          savedItalic = italic;
        }
      } else if (Config.escapeCodes && ch == '\\') {
        ++i;
        if (text.charAt(i) == '^') {
          if (!italic)
            italic = true;
          else
            italic = false;
        }
      } else if (ch == '\n') {
        lineBreaks[out++] = (short) i;
        lineBreaks[out++] = lineW;
        lineW = 0;
        wordW = 0;
      } else {
        int glyph;
        if (ch < ' ') {
          if (ch == '\u0001') {
            ++i;
            continue;
          }
          if (ch != '\u0002') {
            continue;
          }
          ++i;
          glyph = text.charAt(i);
        } else if (Config.mappedFont) {
          glyph = lookupGlyph(ch);
        } else {
          glyph = charMap[ch] & 0xFF;
        }
        int advance;
        if (Config.mappedFont) {
          if (glyph > getSpriteCount()) glyph = 0;
          advance = glyphAdvance(glyph) + charSpacing;
        } else {
          if (glyph >= getSpriteFrameCount(0)) glyph = 0;
          advance = glyphAdvance(glyph) + charSpacing;
        }
        if (italic) ++advance;
        wordW += advance;
        lineW = (short) (advance + lineW);
        if (lineW > maxWidth && hasWord) {
          for (int j = pos; j >= 0 && text.charAt(j) == ' '; j--) {
            if (text.charAt(j) == ' ') {
              lineW -= spaceWidth;
            }
          }
          lineBreaks[out++] = (short) (pos + 1);
          lineBreaks[out++] = (short) (lineW - wordW);
          hasWord = false;
          lineW = 0;
          i = pos;
          italic = savedItalic;
        }
      }
    }
    lineBreaks[out++] = (short) n;
    lineBreaks[out] = lineW;
    lineBreaks[0] = (short) ((short) (out + 1) / 2);
    return lineBreaks;
  }

  final int getSpacing() {
    return lineGap;
  }

  final int getFrameWidth(int index) {
    return frameWidths[index] & 0xFF;
  }

  final int getOffsetXAt(int setIndex, int index) {
    return getOffsetX(spriteOffsets[setIndex] + index);
  }

  final void releaseFrames() {
    if (Config.rawFrames && (!Config.compactFormat || (sheetFlags & 536870912) != 0)) {
      this.rawFrames = null;
    }
    this.rawFrames = null;
    this.wrapCache = null;
    this.framePalettes = null;
    this.rawData = null;
    this.frameRawOffsets = null;
    if (!Config.noGc && gcPending) System.gc();
  }

  final void releaseRange(int start, int end, int idx) {
    boolean savedGc = gcPending;
    if (!Config.noGc && gcPending) {
      System.gc();
      gcPending = false;
    }
    int total = getAnimFrameCount(0);
    for (int i = 0; i < total; ++i) {
      preloadRange(0, getFrameIndex(0, i), -1);
    }
    if (!Config.noGc) {
      gcPending = savedGc;
      if (savedGc) System.gc();
    }
  }

  final int getRowHeight() {
    return Config.mappedFont ? baseHeight : frameHeights[0] & 0xFF;
  }

  final int getFrameHeight(int index) {
    return frameHeights[index] & 0xFF;
  }

  final int getOffsetYAt(int setIndex, int index) {
    return getOffsetY(spriteOffsets[setIndex] + index);
  }

  final void reset() {}

  final int getBaseHeight() {
    return baseHeight;
  }

  final int getHotspotX(int index) {
    return Config.wideLayout ? hotspotXShorts[index] : hotspotXBytes[index];
  }

  final int getFrameIndex(int animIndex, int index) {
    int k = frameStarts[animIndex] + index;
    return frameIndices[k] & 0xFF;
  }

  final void computeBaseHeight() {
    if (Config.mappedFont) baseHeight = -getOffsetYAt(0, 0) + getOffsetYAt(0, 1);
    else baseHeight = getFrameHeight(0);
  }

  final int getFrame() {
    return currentFrame;
  }

  final int getHotspotY(int index) {
    return Config.wideLayout ? hotspotYShorts[index] : hotspotYBytes[index];
  }

  final int getShapeWidth(int index) {
    if (Config.packedTransforms) {
      if ((sheetFlags & 1024) == 0) return frameRectBytes[(index << 2) + 2] & 0xFF;
      return frameRectShorts[(index << 2) + 2] & 0xFFFF;
    }
    measureBounds(tempRect, index, 0, 0, 0);
    return tempRect[2] - tempRect[0];
  }

  final int getShapeHeight(int index) {
    if (Config.packedTransforms) {
      if ((sheetFlags & 1024) == 0) return frameRectBytes[(index << 2) + 3] & 0xFF;
      return frameRectShorts[(index << 2) + 3] & 0xFFFF;
    }
    measureBounds(tempRect, index, 0, 0, 0);
    return tempRect[3] - tempRect[1];
  }
}
