/*
 * Builds pre-rendered sprite frames and keeps them in a static Hashtable keyed by sprite, frame
 * and two flag bits, then draws them. init must create the cache first; until then, and after
 * clear, get, put and removeEntry store nothing and lookups return null. load records a table of
 * sub-frames (weight, hotspot, transform, frame index) and calls prepare for each frame, which
 * either renders scaled RGB images per size level (when cacheEnabled) or decodes palette indices
 * into a byte array. drawAnchored and drawWeighted pick a sub-frame from a table, shift by its
 * scaled hotspot and hand off to drawFrame, which draws the image picked by the shared
 * currentIndex and the size.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteDrawer {
    /**
     * Maps makeKey keys to entries; null before init and again after clear.
     */
    private static Hashtable cache;
    /**
     * Row of entry.images that drawFrame draws from, set by setState and zeroed by reset.
     */
    private static int currentIndex;
    /**
     * Set true by init; paint and load pass it on as fastLoad, choosing the image-building path of
     * prepare.
     */
    private static boolean cacheEnabled;
    /**
     * -1 means no alpha; setState clamps other values to 0..255, while drawWeighted with fade
     * writes it directly.
     */
    private static int alpha;

    /**
     * Number of sub-frames in a table entry; frameData holds five shorts for each.
     */
    private int frameCount;
    /**
     * Palette indices narrowed to bytes by the non-fast path of prepare, filled only on the first
     * build.
     */
    private byte[] pixels;
    /**
     * Four shorts per size level: width, height, x offset and y offset. The non-fast path stores
     * one unscaled set.
     */
    private short[] bounds;
    /**
     * Per-group copies of the sheet palettes, filled lazily by findTransparentIndex.
     */
    private int[][] palettes;
    /**
     * Indexed as [group][size level]; drawFrame reads row currentIndex.
     */
    private Image[][] images;
    private short[] frameData;

    /**
     * Taken from fastLoad at construction; drawFrame skips entries built with it false, so only
     * fast-path entries are ever drawn.
     */
    private boolean ready;

    private SpriteDrawer(boolean ready) {
        this.ready = ready;
    }

    /**
     * Copies the palette into entry.palettes the first time and returns the first
     * index whose alpha byte is zero. It returns 0 if paletteIndex is out of range, if the palette was
     * already copied, or if no colour has zero alpha.
     */
    private static int findTransparentIndex(SpriteDrawer entry, int spriteId, int paletteIndex, boolean altSheet) {
        // altSheet chooses between the two sheet tables in GameWorld for the same spriteId.
        SpriteSheet sheet = altSheet ? GameWorld.spriteSheetsAlt[spriteId] : GameWorld.spriteSheets[spriteId];
        // Allocated once, one slot per group of the sheet, on the first call for this entry.
        if (entry.palettes == null) {
            entry.palettes = new int[sheet.groupCount][];
        }
        // A palette copied earlier returns 0 here, so repeated calls for the same entry and index
        // yield 0 rather than the real transparent index.
        if (paletteIndex < 0 || paletteIndex >= entry.palettes.length || entry.palettes[paletteIndex] != null) {
            return 0;
        }
        if (entry.palettes[paletteIndex] == null) {
            entry.palettes[paletteIndex] = new int[sheet.framePalettes[paletteIndex].length];
            System.arraycopy(sheet.framePalettes[paletteIndex], 0, entry.palettes[paletteIndex], 0, sheet.framePalettes[paletteIndex].length);
        }
        for (int i = 0; i < sheet.framePalettes[paletteIndex].length; i++) {
            // The mask is 0xFF000000, the alpha byte of an ARGB colour, so this finds the first
            // fully transparent colour.
            if ((sheet.framePalettes[paletteIndex][i] & -16777216) == 0) {
                return i;
            }
        }
        return 0;
    }

    // ключ: спрайт и кадр, флаги isTable и altSheet в битах 30 и 31
    private static Integer makeKey(int spriteId, int frameId, boolean isTable, boolean altSheet) {
        // The frame takes the low 10 bits, so frameId must stay below 1024 and spriteId below 2^20
        // or they collide with each other or with the flag bits. Sprite 3, frame 5 gives 3 * 1024
        // + 5 = 3077. With altSheet the key is negative.
        int key = (spriteId << 10) + frameId;
        int flag = isTable ? 1 : 0;
        key += flag << 30;
        flag = altSheet ? 1 : 0;
        key += flag << 31;
        // Hashtable compares Integer keys by value, so a fresh Integer from each call still finds
        // an entry stored under an equal key.
        return new Integer(key);
    }

    /**
     * Returns null both when the key is absent and when the cache is null; reportError only reads
     * the key and changes no state.
     */
    private static SpriteDrawer get(Integer key) {
        SpriteDrawer result = null;
        if (cache == null) {
            reportError(null, 0);
        } else {
            result = (SpriteDrawer) cache.get(key);
        }
        return result;
    }

    /**
     * Dropping the table itself means init has to run again before put stores anything or get
     * finds it.
     */
    public static void clear() {
        if (cache == null) {
            reportError(null, 0);
        } else {
            cache.clear();
            cache = null;
        }
    }

    /**
     * Removes only the non-table, non-alt entry for this frame; table entries from load and
     * altSheet entries stay cached.
     */
    public static void release(int spriteId, int frameId) {
        removeEntry(makeKey(spriteId, frameId, false, false));
    }

    /**
     * size is the number of scale levels to build on the fast path; no alt palette and no frame
     * list are passed.
     */
    public static void paint(int spriteId, int frameId, int size) {
        prepare(spriteId, frameId, null, size, false, cacheEnabled);
    }

    /**
     * The table looked up is always sprite 67's under pageId, and frameData refers to frames of
     * sprite 67. The entry must have been loaded first, or entry is null and the method throws.
     * The sub-frame is colorOffset modulo frameCount: with 4 sub-frames, colorOffset 10 picks
     * sub-frame 2. colorOffset must not be negative, since Java's remainder keeps the sign and the
     * index would go out of range.
     */
    public static void drawAnchored(int spriteId, int pageId, int frameId, int colorOffset, int size, int screenX, int screenY, int flags, boolean isAlt, boolean altSheet) {
        SpriteDrawer entry = get(makeKey(67, pageId, true, false));
        int frameIndex = colorOffset % entry.frameCount;
        int offsetX = GameCanvasBase.fixedToInt(entry.frameData[frameIndex * 5 + 1] * size);
        int offsetY = GameCanvasBase.fixedToInt(entry.frameData[frameIndex * 5 + 2] * size);
        // Bit 0 of flags mirrors horizontally and bit 1 vertically, so the hotspot offset flips
        // side with the mirror.
        int drawX = (flags & 1) != 0 ? screenX - offsetX : screenX + offsetX;
        int drawY = (flags & 2) != 0 ? screenY - offsetY : screenY + offsetY;
        // XOR merges the sub-frame's own transform bits with the caller's, so a sub-frame stored
        // mirrored and drawn mirrored cancels out; the result indexes midpTransforms in drawFrame.
        drawFrame(67, entry.frameData[frameIndex * 5 + 4], size, drawX, drawY, entry.frameData[frameIndex * 5 + 3] ^ flags, false);
    }

    public static void drawFrame(int spriteId, int frameId, int size, int screenX, int screenY, int flags, boolean altSheet) {
        SpriteDrawer entry = get(makeKey(spriteId, frameId, false, altSheet));
        if (entry != null && entry.ready) {
            // currentIndex must be a group that has images built, or this row is null and
            // images.length throws.
            Image[] images = entry.images[currentIndex];
            // Picks a scale level from size. Sizes above fixedOne are clamped, so the index never
            // exceeds what full size gives; a size of 0 or less takes the smallest level.
            int index = Math.max(0, GameCanvasBase.fixedToInt(images.length * (size > GameCanvasBase.fixedOne ? GameCanvasBase.fixedOne : size) - (GameCanvasBase.fixedOne >> 1) - 1));
            // bounds holds four shorts per level, so level 2 starts at offset 8.
            int boundsOffset = index << 2;
            short[] entryBounds = entry.bounds;
            // The stored offsets are the frame's scaled origin relative to its anchor, so adding
            // them moves the anchor point to the image's top-left corner.
            screenX += entryBounds[boundsOffset + 2];
            screenY += entryBounds[boundsOffset + 3];
            Image image = images[index];
            int imgW = image.getWidth();
            int imgH = image.getHeight();
            // The bounds offsets added above place the image's top-left corner.
            GameCanvasBase.drawImageRegion(image, 0, 0, imgW, imgH, SpriteSheet.midpTransforms[flags], screenX, screenY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Флаг altPalette позволяет выбирать из разных таблиц.
    // Но флаг постоянно false, так что альтернативная таблица не задействуется.
    private static void prepare(int spriteId, int frameId, int[] altFrames, int size, boolean altPalette, boolean fastLoad) {
        // The fast path draws the frame with Graphics onto a mutable image, reads the ARGB pixels
        // back and builds size scaled RGB images for each group.
        if (fastLoad) {
            // A size of 0 or less builds nothing and stores no entry.
            if (size > 0) {
                SpriteSheet sheet = altPalette ? GameWorld.spriteSheetsAlt[spriteId] : GameWorld.spriteSheets[spriteId];
                int sequenceCount = sheet.groupCount;

                // Loops over every group of the sheet; with altFrames only altFrames[0] is built
                // and the method returns after it.
                for (int i = 0; i < sequenceCount; i++) {
                    int seq;
                    if (altFrames != null) {
                        seq = altFrames[0];
                    } else {
                        seq = i;
                    }

                    // altPalette is stored in the mirror bit, so drawFrame finds these entries
                    // only with altSheet equal to altPalette.
                    SpriteDrawer entry = get(makeKey(spriteId, frameId, false, altPalette));
                    // A new entry is stored only at the put below, after its first group is built;
                    // later groups get it back from the cache.
                    if (entry == null) {
                        entry = new SpriteDrawer(fastLoad);
                        entry.bounds = new short[size << 2];
                        entry.images = new Image[sequenceCount][];
                    }
                    short entryBounds[] = entry.bounds;
                    Image entryImages[][] = entry.images;

                    // Returns from the whole method, so once any group reached here is built no
                    // later group is built in this call.
                    if (entryImages[seq] != null) {
                        // эта секция загружается только один раз.
                        return;
                    }

                    int bounds[] = new int[4];
                    // measureBounds fills x1, y1, x2, y2 of the frame; the width and height below
                    // are their differences.
                    sheet.measureBounds(bounds, frameId, 0, 0, 0);

                    // вычисляем размер холста для спрайта:
                    int x1 = bounds[0];
                    int y1 = bounds[1];
                    int w = bounds[2] - x1;
                    int h = bounds[3] - y1;
                    // The shared buffer grows when the frame is larger; the old one is dropped first,
                    // so it can be reclaimed before the larger one is allocated.
                    if (w * h > SpriteSheet.scratchFor(null).length) {
                        SpriteSheet.pixelBuffer = null;
                        SpriteSheet.pixelBuffer = new int[w * h];
                    }

                    // отрисовываем фрейм в картинку и зачитываем оттуда цвета:
                    Image image = Image.createImage(w, h);
                    Graphics graphics = image.getGraphics();
                    // цвет фона в том виде, в каком его хранит устройство, без прозрачности.
                    int transparentColor = graphics.getDisplayColor(0xFF00FF) & 0x00FFFFFF;
                    // Magenta fills the canvas so untouched pixels can be told apart after
                    // readback by comparing with transparentColor.
                    graphics.setColor(0xFF00FF);
                    graphics.fillRect(0, 0, w, h);
                    // setFrame selects the group whose palette drawSprite uses; altFrames[0]
                    // overrides it when given.
                    sheet.setFrame(seq);
                    if (altFrames != null) {
                        sheet.setFrame(altFrames[0]);
                    }
                    // Drawing at -x1, -y1 puts the frame's top-left corner at canvas 0,0 so it
                    // fits the w by h image.
                    sheet.drawSprite(graphics, frameId, -x1, -y1, 0, 0, 0);
                    // Reads all w by h ARGB pixels into pixelBuffer with a scan length of w, row
                    // after row.
                    GameCanvasBase.readPixels(image, SpriteSheet.pixelBuffer, 0, w, 0, 0, w, h);

                    // масштабированная копия фрейма для каждого шага размера:
                    int[] pixels = new int[w * h];
                    entryImages[seq] = new Image[size];
                    for (int level = 0; level < size; level++) {
                        // Scales rise evenly up to 1 << scaleShift at the last level. With
                        // scaleShift 8 and size 4 they are 64, 128, 192 and 256.
                        int scale = ((level + 1) << Config.scaleShift) / size;
                        int scaledW = w * scale, scaledH = h * scale;
                        scaledW = GameCanvasBase.fixedToInt(scaledW);
                        scaledH = GameCanvasBase.fixedToInt(scaledH);
                        // Clamping to 1 keeps every level at least one pixel, so createRGBImage
                        // never gets a zero size.
                        if (scaledW < 1) scaledW = 1;
                        if (scaledH < 1) scaledH = 1;
                        entryBounds[level << 2] = (short) scaledW;
                        entryBounds[(level << 2) + 1] = (short) scaledH;
                        // The frame origin x1, y1 is scaled with the image, so drawFrame places
                        // each level relative to the same anchor.
                        entryBounds[(level << 2) + 2] = (short) GameCanvasBase.fixedToInt(bounds[0] * scale);
                        entryBounds[(level << 2) + 3] = (short) GameCanvasBase.fixedToInt(bounds[1] * scale);
                        for (int y = 0; y < scaledH; y++) {
                            for (int x = 0; x < scaledW; x++) {
                                // Nearest-neighbour sampling: each target pixel maps back through
                                // the centre of both images, dividing by scale, and is clamped to
                                // the source edges.
                                int srcX = ((((x - (scaledW >> 1)) << Config.scaleShift) / scale) + (w >> 1));
                                int srcY = ((((y - (scaledH >> 1)) << Config.scaleShift) / scale) + (h >> 1));
                                if (srcX < 0) srcX = 0;
                                if (srcX >= w) srcX = w - 1;
                                if (srcY < 0) srcY = 0;
                                if (srcY >= h) srcY = h - 1;
                                int argb = SpriteSheet.pixelBuffer[srcX + srcY * w];
                                // цвет фона становится полностью прозрачным
                                if ((argb & 0x00FFFFFF) == transparentColor) {
                                    // 0xFF00FF has a zero alpha byte, so with processAlpha true
                                    // below it is fully transparent; other pixels keep the alpha
                                    // read back from the image.
                                    argb = 0xFF00FF;
                                }
                                pixels[x + y * scaledW] = argb;
                            }
                        }
                        // processAlpha true makes the alpha byte of each pixel count.
                        entryImages[seq][level] = Image.createRGBImage(pixels, scaledW, scaledH, true);
                    }
                    // Each group's pass stores under the same key; from the second on, put finds
                    // the same entry and only calls reportError, which changes nothing.
                    put(makeKey(spriteId, frameId, false, altPalette), entry);
                    if (altFrames != null) {
                        return;
                    }
                }
            }
        } else {
            // Reuses a cached entry or makes one with ready false, which drawFrame will not draw.
            SpriteDrawer entry = get(makeKey(spriteId, frameId, false, altPalette));
            if (entry == null) {
                entry = new SpriteDrawer(fastLoad);
            }
            SpriteSheet sheet = altPalette ? GameWorld.spriteSheetsAlt[spriteId] : GameWorld.spriteSheets[spriteId];
            // индекс прозрачного цвета палитры, которым заполняется пустой холст.
            int transparent = 0;
            // Only indexed sheets with raw data have palettes; for image-based sheets transparent
            // stays 0.
            if (sheet.rawData != null) {
                if (altFrames == null) {
                    // Copies the palette of every group; transparent keeps only the result of the
                    // last call, which is 0 for a palette already copied.
                    for (int i = 0; i < sheet.groupCount; i++) {
                        transparent = findTransparentIndex(entry, spriteId, i, altPalette);
                    }
                } else {
                    for (int i = 0; i < altFrames.length; i++) {
                        transparent = findTransparentIndex(entry, spriteId, altFrames[i], altPalette);
                    }
                }
            }

            int bounds[] = new int[4];
            sheet.measureBounds(bounds, frameId, 0, 0, 0);
            int x1 = bounds[0];
            int y1 = bounds[1];
            int w = bounds[2] - bounds[0];
            int h = bounds[3] - bounds[1];

            // The canvas starts as the transparent index, so pixels no module covers read as
            // transparent.
            int pixels[] = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = transparent;
            }

            // The frame has entryCount modules, listed from spriteOffsets[frameId] in frameCode
            // and frameInfo.
            int entryCount = sheet.spriteFrameCounts[frameId];
            int frameStart = sheet.spriteOffsets[frameId];
            boolean needsUpdateTransparentColor = false;

            // j переходит к следующему модулю после каждого модуля, в том числе пропущенного.
            for (int i = 0, j = frameStart; i < entryCount; i++) {
                int cell = sheet.frameCode[j] & 0xFF;
                // With Config.skipEmpty, cells flagged empty are skipped; j still advances past them.
                if (!Config.skipEmpty || sheet.shapeKinds[cell] == 0) {
                    int paletteColor, destX, destY, flags;
                    // Module offsets are relative to the frame's anchor; subtracting x1, y1 makes
                    // them canvas coordinates.
                    destX = sheet.getOffsetXAt(frameId, j - frameStart) - x1;
                    destY = sheet.getOffsetYAt(frameId, j - frameStart) - y1;
                    // Bit 0 of the module's info flips it horizontally and bit 1 vertically.
                    flags = sheet.frameInfo[j];

                    int sizeX = sheet.frameWidths[cell];
                    int sizeY = sheet.frameHeights[cell];

                    boolean flipHorizontal = (flags & 1) != 0;
                    boolean flipV = (flags & 2) != 0;

                    // Raw sheets decode palette indices into pixelBuffer; image sheets read ARGB
                    // pixels from the module image instead.
                    if (sheet.rawData != null) {
                        int dataOffset = sheet.frameRawOffsets[cell];
                        int frameW = sheet.getFrameWidth(cell);
                        int frameH = sheet.getFrameHeight(cell);
                        byte[] packedData = sheet.rawData;
                        int unpackedSize = frameW * frameH;
                        if (unpackedSize > SpriteSheet.scratchFor(null).length) {
                            // ошибка!
                            new StringBuffer().append("ERROR: sizeX x sizeY > s_rgbTemp.length (")
                                    .append(frameW).append(" x ").append(frameH).append(" = ")
                                    .append(unpackedSize).append(" > ").append(SpriteSheet.pixelBuffer.length).append(") !!!");
                        }

                        // temp is the shared pixelBuffer, so a decode overwrites what the previous
                        // module left there.
                        int[] temp = SpriteSheet.pixelBuffer;

                        int p = dataOffset;
                        int out = 0;

                        // выясняем алгоритм кодировки, примененный для данных RGB
                        if (Config.encodingRle && sheet.format == 0x64F0) {
                            // Each byte holds a colour in the indexMask bits and a count above
                            // indexShift, and count + 1 pixels are written. With indexShift 4 and
                            // indexMask 15, byte 0x23 writes colour 3 three times. A run can go past
                            // unpackedSize, so pixelBuffer needs that slack.
                            while (out < unpackedSize) {

                                // RLE
                                int next = packedData[p++] & 0xFF; // прочитать следующий байт
                                // получить цвет индекса:
                                paletteColor = next & sheet.indexMask;
                                // счетчик прогонов:
                                int runLength = next >> sheet.indexShift;
                                // теперь напишем в temp[] несколько одинаково окрашенных пикселей:
                                for (int repeat = runLength; repeat >= 0; repeat--) {
                                    temp[out++] = paletteColor;
                                }
                            }
                        } else if (Config.encodingLz && sheet.format == 0x27F1) {
                            // A byte above 0x7F is a run: the next byte is the colour, written
                            // byte minus 128 times, so 0x83 0x05 writes colour 5 three times.
                            // Smaller bytes are a single colour index.
                            while (out < unpackedSize) {
                                int next = packedData[p++] & 0xFF;
                                if (next > 0x7F) {
                                    // читать следующий байт, который будет индексом цвета:
                                    paletteColor = packedData[p++] & 0xFF;

                                    // счетчик прогонов (пикселей с этим цветом) на 128 меньше значения байта (в диапазоне 128..255):
                                    int runLength = next - 128;
                                    // теперь напишем в temp[] несколько одинаково окрашенных пикселей:
                                    for (int repeat = runLength; repeat > 0; repeat--) {
                                        temp[out++] = paletteColor;
                                    }
                                } else {
                                    // одиночный индекс цвета.
                                    temp[out++] = next;
                                }
                            }
                        } else if (Config.encodingPacked && sheet.format == 0x56F2) {
                            // A byte above 0x7F is followed by that value minus 128 literal
                            // indices, so 0x82 0x01 0x02 writes 1 then 2. Otherwise the next byte
                            // is written mode times, so 0x03 0x07 writes 7 three times.
                            while (out < unpackedSize) {
                                int mode = packedData[p++] & 0xFF;

                                if (mode > 0x7F) {
                                    // несколько индексов цвета подряд без сжатия
                                    mode -= 128;

                                    while (mode-- > 0) {
                                        temp[out++] = packedData[p++] & 0xFF;
                                    }
                                } else {
                                    // один цвет, повторённый mode раз
                                    paletteColor = packedData[p++] & 0xFF;
                                    while (mode-- > 0) temp[out++] = paletteColor;

                                }
                            }
                        } else if (Config.encoding4 && sheet.format == 0x1600) {
                            // Two 4-bit indices per byte, high nibble first; an odd unpackedSize
                            // writes one index past it.
                            while (out < unpackedSize) {
                                byte next = packedData[p++];
                                temp[out++] = (next >> 4) & 0xF;
                                temp[out++] = next & 0xF;
                            }
                        } else if (Config.encoding2 && sheet.format == 0x0400) {
                            // Four 2-bit indices per byte, from the high bits down; up to three
                            // indices can be written past unpackedSize.
                            while (out < unpackedSize) {
                                byte next = packedData[p++];
                                temp[out++] = (next >> 6) & 3;
                                temp[out++] = (next >> 4) & 3;
                                temp[out++] = (next >> 2) & 3;
                                temp[out++] = next & 3;
                            }
                        } else if (Config.encoding1 && sheet.format == 0x0200) {
                            // Eight 1-bit indices per byte, from bit 7 down; up to seven indices
                            // can be written past unpackedSize.
                            while (out < unpackedSize) {
                                byte next = packedData[p++];
                                temp[out++] = ((next >> 7) & 1);
                                temp[out++] = ((next >> 6) & 1);
                                temp[out++] = ((next >> 5) & 1);
                                temp[out++] = ((next >> 4) & 1);
                                temp[out++] = ((next >> 3) & 1);
                                temp[out++] = ((next >> 2) & 1);
                                temp[out++] = ((next >> 1) & 1);
                                temp[out++] = next & 1;
                            }
                        }
                        // Marks pixelBuffer as holding palette indices, which the copy below tests
                        // against transparent.
                        needsUpdateTransparentColor = true;
                    } else if (sheet.frameImages != null && sheet.frameImages[sheet.getFrame()] != null
                            && sheet.frameImages[sheet.getFrame()][cell] != null) {
                        // Marks pixelBuffer as holding ARGB colours, which the copy below tests by
                        // alpha byte.
                        GameCanvasBase.readPixels(sheet.frameImages[sheet.getFrame()][cell], SpriteSheet.pixelBuffer, 0, sizeX, 0, 0, sizeX, sizeY);
                        needsUpdateTransparentColor = false;
                    }

                    // src always reads pixelBuffer forward, one module row after another; only the
                    // target row order and the read order within a row change.
                    int src = 0;
                    int begin, step, end;
                    // For a vertical flip the rows are written bottom to top while source rows are
                    // still read top to bottom.
                    if (flipV) {
                        begin = sizeY - 1;
                        step = -1;
                        end = -1;
                    } else {
                        begin = 0;
                        step = 1;
                        end = sizeY;
                    }
                    for (int row = begin; row != end; row += step) {
                        // pos has no bounds check. Every cell must lie inside the bounds from
                        // measureBounds or the write goes into another row or outside pixels.
                        int pos = (destY + row) * w + destX;
                        if (!flipHorizontal) {
                            for (int nX = sizeX; nX-- > 0; ) {
                                if (needsUpdateTransparentColor) {
                                    // Indexed pixels equal to the transparent index are skipped,
                                    // so the canvas beneath shows through.
                                    if (SpriteSheet.pixelBuffer[src] != transparent) {
                                        pixels[pos] = SpriteSheet.pixelBuffer[src];
                                    }
                                } else if ((SpriteSheet.pixelBuffer[src] & 0xFF000000) != 0) {
                                    pixels[pos] = SpriteSheet.pixelBuffer[src];
                                }
                                src++;
                                pos++;
                            }
                        } else {
                            // Horizontal flip: src jumps to the row's last pixel and reads back
                            // with src - nX. With sizeX 3 and src 0 it reads 2, 1, 0, then src++
                            // lands on 3, the next row's start.
                            src += sizeX - 1;
                            for (int nX = 0; nX < sizeX; nX++) {
                                if (needsUpdateTransparentColor) {
                                    if (SpriteSheet.pixelBuffer[src - nX] != transparent) {
                                        pixels[pos] = SpriteSheet.pixelBuffer[src - nX];
                                    }
                                } else if ((SpriteSheet.pixelBuffer[src - nX] & 0xFF000000) != 0) {
                                    pixels[pos] = SpriteSheet.pixelBuffer[src - nX];
                                }
                                pos++;
                            }
                            src++;
                        }
                    }
                }
                // j advances once per module, skipped or not, so it stays in step with i.
                j++;
            }

            // needsUpdateTransparentColor holds what the last module that had data set, so raw and
            // image modules in one frame follow the last one.
            if (needsUpdateTransparentColor) {
                // The byte copy is made only on the first build; later calls leave the stored
                // pixels as they are.
                if (entry.pixels == null) {
                    entry.pixels = new byte[pixels.length];
                    for (int i = 0; i < pixels.length; i++) {
                        entry.pixels[i] = (byte) pixels[i];
                    }
                }
                // Palettes copied earlier return at once, so this only copies those not yet done.
                if (altFrames == null) {
                    for (int i = 0; i < sheet.groupCount; i++) {
                        findTransparentIndex(entry, spriteId, i, altPalette);
                    }
                } else {
                    for (int i = 0; i < altFrames.length; i++) {
                        findTransparentIndex(entry, spriteId, altFrames[i], altPalette);
                    }
                }
            }

            // This path stores one unscaled set of bounds: full width, height and the frame
            // origin.
            entry.bounds = new short[4];
            entry.bounds[0] = (short) w;
            entry.bounds[1] = (short) h;
            entry.bounds[2] = (short) x1;
            entry.bounds[3] = (short) y1;
            // put replaces any entry already stored under this key.
            put(makeKey(spriteId, frameId, false, altPalette), entry);
        }
    }

    /**
     * alphaValue -1 means no alpha. Any other value is clamped to 0..255.
     */
    public static void setState(int frame, boolean isAlt, int alphaValue) {
        // frame picks the images row drawFrame draws from; isAlt is not read here.
        currentIndex = frame;
        alpha = alphaValue;
        if (alphaValue != -1) {
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }
        }
    }

    /**
     * Codes used by callers: 0 no cache, 1 null entry, 2 replaced entry, 3 init with a cache
     * already present. The method only reads the key and changes no state.
     */
    private static void reportError(Integer key, int code) {
        if (key != null) {
            key.intValue();
        }
    }

    private static void put(Integer key, SpriteDrawer entry) {
        if (cache == null) {
            reportError(null, 0);
        } else if (entry == null) {
            reportError(key, 1);
        } else {
            // Hashtable.put returns the value it replaced; the new entry is kept either way.
            SpriteDrawer previous = (SpriteDrawer) cache.put(key, entry);
            if (previous != null) {
                reportError(key, 2);
            }
        }
    }

    public static void init(boolean force) {
        // A second init without clear keeps the existing cache and its entries; force is not read.
        if (cache != null) {
            reportError(null, 3);
        } else {
            cache = new Hashtable();
            cacheEnabled = true;
        }
    }

    /**
     * Picks the sub-frame by the share of tick in duration, spread over the summed weights.
     * With weights 2, 3, 5, tick 4 and duration 10, index is 4, and 4 - 2 - 3 < 0 selects
     * sub-frame 1. A duration of 0 throws ArithmeticException. With no entry the method returns true.
     */
    public static boolean drawWeighted(int spriteId, int pageId, int size, int anchorX, int anchorY, int flags, int tick, int duration, boolean altSheet, boolean fade) {
        SpriteDrawer entry = get(makeKey(spriteId, pageId, true, altSheet));
        boolean isOver = false;
        if (entry != null) {
            int totalFrameWeight = 0;
            for (int i = 0; i < entry.frameCount; i++) {
                totalFrameWeight += entry.frameData[i * 5];
            }

            // Scales tick into the weight sum: with total weight 10, tick 4 and duration 10 the
            // index is 4.
            int index = (tick * totalFrameWeight) / duration;
            // Starting at frameCount means a tick at or past duration matches no sub-frame. With
            // weights 2, 3, 5 and tick 10 the index is 10, which ends at 0 after all subtractions,
            // so it is clamped to the last sub-frame and isOver becomes true.
            int frameIndex = entry.frameCount;
            for (int i = 0; i < entry.frameCount; i++) {
                index -= entry.frameData[i * 5];
                if (index < 0) {
                    frameIndex = i;
                    break;
                }
            }

            if (frameIndex > entry.frameCount - 1) {
                isOver = true;
                frameIndex = entry.frameCount - 1;
            }

            if (fade) {
                // Alpha drops by 255/12 per sub-frame index: index 6 gives 255 - 127 = 128.
                // Nothing clamps it here, so indices above 12 give values below 0.
                alpha = 255 - (255 * frameIndex) / 12;
            }

            int frameOffset = GameCanvasBase.fixedToInt(entry.frameData[frameIndex * 5 + 1] * size);
            int frameOffsetY = GameCanvasBase.fixedToInt(entry.frameData[frameIndex * 5 + 2] * size);
            int drawX = (flags & 1) != 0 ? anchorX - frameOffset : anchorX + frameOffset;
            int drawY = (flags & 2) != 0 ? anchorY - frameOffsetY : anchorY + frameOffsetY;
            // As in drawAnchored, the hotspot follows the mirror bits and the transforms are
            // XORed, but here the caller's spriteId and altSheet choose the frame.
            drawFrame(spriteId, entry.frameData[frameIndex * 5 + 4], size, drawX, drawY, entry.frameData[frameIndex * 5 + 3] ^ flags, altSheet);
            return isOver;
        }
        // A table that isn't loaded reports the animation as over.
        return true;
    }

    /**
     * Returns the removed entry, or null if the key or the cache is absent.
     */
    private static SpriteDrawer removeEntry(Integer key) {
        SpriteDrawer result = null;
        if (cache == null) {
            reportError(null, 0);
        } else {
            result = (SpriteDrawer) cache.remove(key);
        }
        return result;
    }

    public static void reset() {
        // Back to the first images row with no alpha.
        currentIndex = 0;
        alpha = -1;
    }

    /**
     * Removes the rendered frame of each sub-frame, then the table itself; only non-alt entries
     * are touched. A frame shared with another table is removed for that table too, since keys
     * keep no count of users.
     */
    public static void removeSprite(int spriteId, int frameId) {
        SpriteDrawer entry = get(makeKey(spriteId, frameId, true, false));
        if (entry != null) {
            for (int i = 0; i < entry.frameCount; i++) {
                int frameIndex = entry.frameData[i * 5 + 4];
                Integer key = makeKey(spriteId, frameIndex, false, false);
                removeEntry(key);
            }
            Integer key = makeKey(spriteId, frameId, true, false);
            removeEntry(key);
        }
    }

    /**
     * Sub-frame table, five shorts each: weight, hotspot x, hotspot y, transform bits,
     * frame index. Values outside the short range are truncated.
     */
    public static void load(int spriteId, int frameId, int size) {
        // Before init cacheEnabled is false, so frames are built on the non-fast path with ready
        // false and are not drawn.
        boolean fastLoad = cacheEnabled;
        SpriteDrawer entry = new SpriteDrawer(fastLoad);
        // Always the main sheet; tables and their frames are stored with altSheet false.
        SpriteSheet sheet = GameWorld.spriteSheets[spriteId];
        int subFrameCount = sheet.getAnimFrameCount(frameId);
        entry.frameCount = subFrameCount;
        entry.frameData = new short[subFrameCount * 5];
        for (int i = 0; i < subFrameCount; i++) {
            int index = sheet.getFrameIndex(frameId, i);
            // On the fast path prepare returns early for a frame already cached, so a frame
            // repeated in the table is built once.
            prepare(spriteId, index, null, size, false, fastLoad);
            entry.frameData[i * 5] = (short) sheet.getFrameSpan(frameId, i);
            // Hotspots and flags are read at frameStarts[frameId] + i, the flat position of this
            // sub-frame across all animations.
            entry.frameData[i * 5 + 1] = (short) sheet.getHotspotX(sheet.frameStarts[frameId] + i);
            entry.frameData[i * 5 + 2] = (short) sheet.getHotspotY(sheet.frameStarts[frameId] + i);
            // Only the three low transform bits are kept; drawing XORs them with the caller's
            // flags to index midpTransforms.
            entry.frameData[i * 5 + 3] = (short) (sheet.frameFlags[sheet.frameStarts[frameId] + i] & 7);
            entry.frameData[i * 5 + 4] = (short) index;
        }
        Integer key = makeKey(spriteId, frameId, true, false);
        // A table loaded again under the same key replaces the earlier one.
        put(key, entry);
    }
}
