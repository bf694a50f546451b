/*
 * Serves as bitmap font, PNG image with palette variants, animated sprite, string table and the
 * static machinery of a battle map, depending on which constructor built the instance. The
 * constructors read different stream formats, and instance fields take different meanings per
 * role; for example, width and baseline hold elapsed time and frame delay for sprites but image
 * size and palette variant for images. Static state covers four areas: up to 15 loaded sprite
 * sheets sharing flat tile, animation and frame tables; a wrap-around tile back buffer that
 * scrollBy updates a few tiles per pixel; a grid of 4x4-tile cells whose linked lists locate units
 * for range queries; and a queue of up to 8 byte-code scripts. runScript drives the queued
 * scripts, which move the camera, open the letterbox bars and show dialogs that drawHud then
 * paints.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {

    /**
     * Starting amplitude for startShake; with 4 the first vertical shake value is -8 pixels.
     */
    private static int shakeStrength;
    /**
     * Per queue entry, true while its current script command has started and is waiting to finish;
     * runScript only moves an entry to its next command when this is false or when skipping.
     */
    private static boolean[] activated;
    /**
     * Sheet images by slot, parallel to ids; loadSheet fills the first free slot and unloadSheet
     * nulls it.
     */
    private static TileSheet[] sheets;
    /**
     * 256-entry lookup table for byte-at-a-time CRC-32, built in the static initializer and used
     * by applyPalette.
     */
    private static long[] crcTable;
    /**
     * Battle screen bound by the TileSheet(BattleScreen) constructor; static methods call into it,
     * so that constructor must run first.
     */
    private static BattleScreen world;
    /**
     * GameScreen2.getTime value when each queue entry was added; isCooldownOver and runScript hold
     * back for 1000 ms after any of them.
     */
    private static long[] startTimes;
    /**
     * Wrapped lines of the current timed or sticky message, produced by showMessage and drawn at
     * the bottom by drawHud.
     */
    private static String[] messageLines;
    /**
     * Absolute deadline of a running wait command (opcode 3), per queue entry.
     */
    private static long[] waitTimes;
    /**
     * Number of tiles each sheet slot owns; with tileStarts it selects that slot's block in the
     * shared tile arrays.
     */
    private static int[] tileCounts;
    private static String[] lines;
    private static int[] animCounts;
    /**
     * Tile geometry below is stored as bytes and always read with & 0xff, so each value covers
     * 0..255.
     */
    private static byte[] tileHeights;
    private static byte[] tileWidths;
    /**
     * First entry of each slot's animations in frameCounts and frameStarts; an animation index for
     * a sprite is animStarts[slot] plus a local index.
     */
    private static int[] animStarts;
    /**
     * regionXs, regionYs, regionWidths and regionHeights give the source rectangle of a tile
     * inside its sheet image.
     */
    private static byte[] regionYs;
    /**
     * Index of each animation's first frame in the frame arrays; frameCounts gives how many
     * follow.
     */
    private static int[] frameStarts;
    /**
     * tileXs and tileYs give where the region is drawn inside the tile's full tileWidths by
     * tileHeights box.
     */
    private static byte[] tileXs;
    private static int[] ids;
    private static byte[] tileYs;
    /**
     * Frame duration in ms, loaded as a stored byte times 50; 0 means use defaultDelay.
     */
    private static int[] frameDelays;
    private static byte[] frameCounts;
    /**
     * animTotal, tileTotal and frameTotal are the used lengths of the shared tables; loadSheet
     * appends at these ends and unloadSheet compacts and lowers them.
     */
    private static int animTotal;
    private static int tileTotal;
    private static int[] tileStarts;
    private static byte[] frameDxs;
    /**
     * Both the delay used for frames whose stored delay is 0 and the time added per advanceFrame
     * call, so at default delays each call moves one frame.
     */
    private static int defaultDelay;
    /**
     * True while a scripted camera move that the script waits on is still running; updateCamera
     * clears it when the camera stops moving.
     */
    private static boolean cameraPending;
    private static int[] frameTiles;
    private static byte[] regionXs;
    private static int frameTotal;
    private static byte[] frameDys;
    /**
     * Byte offset of each script in scriptData, plus one final entry equal to scriptData.length,
     * so script s spans scriptStarts[s] to scriptStarts[s + 1].
     */
    private static int[] scriptStarts;
    private static byte[] regionWidths;
    private static byte[] scriptData;
    /**
     * queueScripts, queuePositions and queueEnds are parallel arrays of 8: script id, offset of
     * the next command, and end offset of each running script.
     */
    private static int[] queueScripts;
    private static byte[] regionHeights;
    private static int[] queuePositions;
    private static int loadedSheets;
    private static int[] queueEnds;
    private static int queueSize;
    /**
     * First dialog line shown; handleKey pages it forward by visibleRows - 1.
     */
    private static int scrollIndex;
    private static int visibleRows;
    /**
     * Text id of the open dialog in the bottom bar, or -1 when the bar shows hints instead.
     */
    private static int dialogTextId;
    /**
     * targetTop and targetBottom are the wanted letterbox bar heights in pixels; curTop and
     * curBottom are the drawn heights that animatePanel moves toward them.
     */
    private static int targetTop;
    private static int targetBottom;
    private static int curBottom;
    /**
     * Round-robin search cursors for allocSlot's three slot ranges: 0-239, 240-269 and 270-289.
     */
    private static int nextIdA;
    private static int nextIdB;
    private static int curTop;
    private static int nextIdC;
    /**
     * Unit slot whose position the camera follows, or -1 to aim at the fixed point cameraX,
     * cameraY.
     */
    public static int cameraTarget;
    /**
     * Camera aim point in map units of 1/16 pixel, 256 per tile, the same units as
     * BattleScreen.posX.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * stickyMessage stays until replaced; timedMessage is shown over it and cancelSelection drops
     * it; -1 means none.
     */
    public static int stickyMessage;
    public static int timedMessage;
    /**
     * Shake amplitudes; updateScroll turns -8 into the offsets 4, -4, 2, -2, 1, -1, 0 over
     * successive calls.
     */
    public static int shakeX;
    public static int shakeY;
    /**
     * Offsets actually added to the view this frame; set to 0 on an axis when shaking would show
     * beyond the map edge.
     */
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static int nearCount;
    public static int visibleCount;
    public static int areaCount;
    /**
     * The spatial grid divides the map into cells of 4x4 tiles, gridCols by gridRows, for
     * gridCellCount cells.
     */
    public static int gridCellCount;
    public static int gridRows;
    public static int gridCols;
    /**
     * Query rectangle in grid cells set by setBounds; the walks that follow consume gridCursor, so
     * each walk needs a fresh setBounds.
     */
    public static int gridMinCol;
    public static int gridMaxCol;
    public static int gridMinRow;
    public static int gridMaxRow;
    public static int gridCursor;
    public static int gridSkip;
    /**
     * Absolute time at which the timed message should end, or -1 when showMessage got duration -1.
     */
    public static long messageExpiry;
    /**
     * Per path, pathNodes lists node indexes in walking order and pathXs, pathYs hold each node's
     * tile coordinates.
     */
    public static int[][] pathXs;
    /**
     * Map tileset image; drawTileAt reads it as 8 tiles of 16x16 pixels per row.
     */
    public static TileSheet mainTiles;
    public static int[][] pathYs;
    public static int[][] pathNodes;
    /**
     * restoring is true while runScript replays from a checkpoint; checkpointPending is set by
     * opcode 22 outside a replay and cleared by opcode 21.
     */
    public static boolean restoring;
    public static boolean checkpointPending;
    /**
     * When true, camera moves jump at once; when false, updateCamera glides 10 pixels per call.
     */
    public static boolean cameraInstant;
    public static boolean cutsceneActive;
    public static byte[] spareLayer;
    /**
     * gridPrev and gridNext form doubly linked lists of unit slots per grid cell, -1 ending them;
     * indexed by slot, 290 entries.
     */
    public static int[] gridPrev;
    public static boolean dialogOpen;
    public static int[] areaUnits;
    /**
     * Pixel position in the back buffer of the top-left tile (tileX, tileY); kept in 0 to
     * bufferWidth - 1, and scrollPixelY likewise.
     */
    public static int scrollPixelX;
    public static int[] nearUnits;
    /**
     * The back buffer holds bufferCols by bufferRows tiles, two more than fit on screen in each
     * direction.
     */
    public static int bufferRows;
    /**
     * Map tile ids in row-major order, mapTilesW per row; each byte is read unsigned.
     */
    public static byte[] tileMap;
    /**
     * Row and column chunk tables from createBuffer: how many tiles of an incoming column or row
     * scrollBy draws at each of the 16 pixel steps, and where each chunk starts.
     */
    public static int[] rowChunkStarts;
    public static int spareIndex;
    /**
     * tileX and tileY are the map tile shown at the buffer's top-left; subX and subY are the pixel
     * scroll within a tile, from -15 to 15.
     */
    public static int tileY;
    public static int[] colChunkCounts;
    public static int viewHeight;
    public static int[] gridHeads;
    public static int mapPixelHeight;
    public static int[] rowChunkCounts;
    public static int bufferWidth;
    public static int[] gridNext;
    public static int mapPixelWidth;
    public static int[] visibleUnits;
    public static int bufferHeight;
    public static int spareValue;
    public static int[] colChunkStarts;
    public static int bufferCols;
    public static int mapTilesW;
    public static int scrollPixelY;
    public static int subX;
    public static int tileX;
    public static int mapTilesH;
    public static int subY;
    public static int viewWidth;
    public static int spareCount;
    /**
     * Font: length of each character range. Sprite: a one-element array holding the single part
     * index set by initUnit.
     */
    private int[] indexBuffer;
    /**
     * Decoded images per palette variant; only row 0 is filled, one image per variant.
     */
    private Image[][] frameImages;
    /**
     * String table read by the DataInputStream constructor.
     */
    private String[] texts;
    /**
     * For a font, the glyph image; for the battle instance, a reusable sprite handle that drawIcon
     * and drawLabel point at sheet 9.
     */
    private TileSheet sheetLayer;
    private Image sheetImage;
    /**
     * First character of each range, ascending, searched by findCharIndex.
     */
    private char[] charCodes;
    /**
     * xOffsets and yOffsets give each glyph's top-left inside the glyph image.
     */
    private short[] xOffsets;
    /**
     * Font: glyph widths. Image: the raw PNG bytes, recoloured in place by applyPalette until
     * released.
     */
    private byte[] pixelData;
    /**
     * Font: first glyph index of each character range. Sprite: local animation index of each part
     * drawn together.
     */
    private int[] frameIndexes;
    private short[] yOffsets;
    /**
     * Font: glyph heights taken from their row. Image: the palette table read by readPixelData.
     */
    private byte[] paletteData;
    /**
     * Slot of the sprite's sheet, from findSlot; -1 when the type id is not loaded.
     */
    private byte sheetId;
    private byte[] glyphYOffsets;
    /**
     * Set by startAnimation so the first advanceFrame only clears it and the first frame gets its
     * full time.
     */
    private boolean pendingStart;
    private int[] unitIndexList;
    /**
     * String count, PLTE colour count, sprite bounds width or saved dialog id, depending on role.
     */
    public int count;
    public boolean isRunning;
    public byte frameIndex;
    /**
     * Font baseline above the drawn top, current frame delay in ms for sprites, or current palette
     * variant for images.
     */
    public int baseline;
    public boolean finished;
    /**
     * On the HUD instance, marks the top bar dirty; on sprites, mirrors the drawing.
     */
    public boolean needsRedraw;
    public int charSpacing;
    /**
     * Animation loops at its ends; on the HUD instance, marks the status bar dirty.
     */
    public boolean looping;
    /**
     * Character range count for fonts, transform selector for images, bounds height for sprites.
     */
    public int mode;
    public boolean reverse;
    /**
     * Image height, or local animation index for sprites (set by setFrameHeight, reset by
     * initUnit).
     */
    public int height;
    public int frameLimit;
    public int lineHeight;
    public int width;
    /**
     * Added to the animation index of every part, selecting a shifted set of animations.
     */
    public int offsetIndex;

    static {
        // A static initializer prepares the sheet registry, with capacities of 15 sheets, 476
        // tiles, 762 animations and 1259 frames across all loaded sheets; loadSheet writes into
        // these arrays directly, so the combined data must fit.
        shakeStrength = 4;
        // -1 marks a free slot; findSlot never matches it.
        ids = new int[15];
        for (int i = 0; i < 15; i++) {
            ids[i] = -1;
        }
        sheets = new TileSheet[15];
        tileCounts = new int[15];
        tileStarts = new int[15];
        tileWidths = new byte[476];
        tileHeights = new byte[476];
        regionXs = new byte[476];
        regionYs = new byte[476];
        regionWidths = new byte[476];
        regionHeights = new byte[476];
        tileXs = new byte[476];
        tileYs = new byte[476];
        animCounts = new int[15];
        animStarts = new int[15];
        frameCounts = new byte[762];
        frameStarts = new int[762];
        frameDxs = new byte[1259];
        frameDys = new byte[1259];
        frameTiles = new int[1259];
        frameDelays = new int[1259];
        // 50 ms, which also sets the scale of stored frame delays, which loadSheet multiplies by
        // 50.
        defaultDelay = 50;
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        // CRC-32 table for rewriting PNG chunk checksums
        crcTable = new long[256];
        // Each entry is the CRC of one byte value: eight shifts, XORing the reflected polynomial
        // whenever the low bit is set, as the PNG checksum requires.
        for (int n = 0; n < 256; n++) {
            long value = n;
            for (int k = 0; k < 8; k++) {
                if ((value & 1L) == 1L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * Draws a string clipped per glyph: each glyph is cut out of the glyph image by narrowing the
     * clip to its cell, then the caller's clip is restored.
     */
    public void drawText(Graphics g, String s, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // y is the baseline, so the cell top lies baseline pixels above it; lines wholly above or
        // below the clip are skipped.
        int top = y - baseline;
        if (top <= clipY + clipHeight && top + lineHeight >= clipY) {
            int length = s.length();
            int glyph;
            // Stops once x passes the clip's right edge; x advances by glyph width plus
            // charSpacing.
            for (int i = 0; i < length && x <= clipX + clipWidth; i++, x += pixelData[glyph] + charSpacing) {
                glyph = findCharIndex(s.charAt(i));
                int glyphY = top + glyphYOffsets[glyph];
                byte glyphWidth = pixelData[glyph];
                byte glyphHeight = paletteData[glyph];
                // Glyphs ending left of the clip are skipped but still advance x.
                if (x + glyphWidth > clipX) {
                    // The draw rectangle is the intersection of the glyph cell and the original
                    // clip; an empty intersection draws nothing.
                    int drawY = (clipY > glyphY) ? clipY : glyphY;
                    int drawHeight = (clipY + clipHeight <= glyphY + glyphHeight) ? clipY + clipHeight - drawY
                            : glyphY + glyphHeight - drawY;
                    int drawX = (clipX <= x) ? x : clipX;
                    int drawWidth = (clipX + clipWidth > x + glyphWidth) ? x + glyphWidth - drawX
                            : clipX + clipWidth - drawX;
                    if (drawHeight > 0 && drawWidth > 0) {
                        g.setClip(drawX, drawY, drawWidth, drawHeight);
                        // Drawing the whole glyph image shifted back by the glyph's offset places
                        // that glyph at (x, glyphY), and the clip hides its neighbours.
                        sheetLayer.drawAt(g, x - xOffsets[glyph], glyphY - yOffsets[glyph]);
                    }
                }
            }
            // Restores the caller's clip, which the per-glyph setClip calls replaced.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Repeats one tileW by tileH source rectangle over a w by h area, clipped to that area,
     * skipping repeats wholly outside the caller's clip.
     */
    public void drawTiledRegion(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int tileW, int tileH) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int right = x + w;
        int bottom = y + h;
        g.clipRect(x, y, w, h);
        // Rows start at y and stop at the area bottom or the clip bottom; the last row may be cut
        // by the clipRect.
        for (; y < bottom && y <= clipY + clipHeight; y += tileH) {
            if (y + tileH >= clipY) {
                for (int tx = x; tx < right && tx <= clipX + clipWidth; tx += tileW) {
                    if (tx + tileW >= clipX) {
                        g.drawRegion(sheetImage, srcX, srcY, tileW, tileH, getTransform(), tx, y, 0);
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Anchor bits follow the MIDP Graphics constants: 8 right, 1 horizontal centre, 0x20 bottom, 2
     * vertical centre; other values leave x, y as the top-left.
     */
    public void drawFrame(Graphics g, int x, int y, int anchor) {
        if ((anchor & 8) != 0)
            x -= width;
        else if ((anchor & 1) != 0)
            x -= width >> 1;
        if ((anchor & 0x20) != 0)
            y -= height;
        else if ((anchor & 2) != 0)
            y -= height >> 1;
        g.drawRegion(sheetImage, 0, 0, width, height, getTransform(), x, y, 0);
    }

    /**
     * Shows only the w by h part of the image at srcX, srcY: it clips to the target rectangle and
     * draws the whole image shifted by the source offset.
     */
    public void drawClippedFrame(Graphics g, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        // Anchor 0 skips the adjustment, so callers that already computed a top-left pass 0.
        if (anchor != 0) {
            if ((anchor & 8) != 0)
                x -= w;
            else if ((anchor & 1) != 0)
                x -= w >> 1;
            if ((anchor & 0x20) != 0)
                y -= h;
            else if ((anchor & 2) != 0)
                y -= h >> 1;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // The transform applies to the whole image, so with mirroring the caller must give srcX
        // measured in the mirrored image, as drawSprites does.
        g.drawRegion(sheetImage, 0, 0, width, height, getTransform(), x - srcX, y - srcY, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Same tiling as drawTiledRegion but with the whole image as the repeated tile.
     */
    public void drawTiledRow(Graphics g, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int bottom = y + h;
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int right = x + w;
        g.clipRect(x, y, w, h);
        for (; y < bottom && y <= clipY + clipHeight; y += height) {
            if (y + height >= clipY) {
                for (int tx = x; tx < right && tx <= clipX + clipWidth; tx += width)
                    if (tx + width >= clipX)
                        g.drawRegion(sheetImage, 0, 0, width, height, getTransform(), tx, y, 0);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Draws a bar from 2px wide icons: start, middle and end pieces, filled up to "filled"
    private void drawSequence(Graphics g, int x, int y, int w, int filled, int style) {
        // icons holds two styles of six icon ids, 2 pixels wide each: start, middle and end for
        // the filled part, then start, middle and end for the empty part.
        int[] icons = new int[12];
        icons[0] = 5;
        icons[1] = 6;
        icons[2] = 7;
        icons[3] = 2;
        icons[4] = 3;
        icons[5] = 4;
        icons[6] = 12;
        // base is 0 for style 0 and 6 for style 1.
        int base = style * 3 * 2;
        icons[7] = 13;
        icons[8] = 14;
        icons[9] = 9;
        icons[10] = 10;
        icons[11] = 11;
        int part = 0;
        int px = x;
        while (true) {
            // Once px reaches x + filled, part becomes 3 and stays there, switching to the empty
            // pieces.
            if (px >= x + filled)
                part = 3;
            if (px != x) {
                // Middle pieces follow while the next piece ends before x + w; then one end piece.
                // With x 19 and w 23: start at 19, middles at 21 to 39, end at 41.
                if (px + 2 < x + w) {
                    drawIcon(g, px, y, icons[part + base + 1], 0);
                    px += 2;
                    continue;
                }
                drawIcon(g, px, y, icons[part + base + 2], 0);
                return;
            }
            drawIcon(g, px, y, icons[part + base], 0);
            px += 2;
        }
    }

    public TileSheet(InputStream inputstream, byte[] palette) throws IOException {
        // Parse a compact font header structure.
        inputstream.read();
        inputstream.read();
        inputstream.read();
        inputstream.read();
        // Header bytes: four skipped, then line height, baseline, signed spacing and the glyph row
        // count.
        lineHeight = inputstream.read();
        baseline = inputstream.read();
        charSpacing = (byte) inputstream.read();
        int rowCount = inputstream.read();
        // Glyphs lie in rows in the glyph image; each row has a height and a glyph count.
        int rowHeights[] = new int[rowCount];
        int rowLengths[] = new int[rowCount];

        for (int i = 0; i < rowCount; i++) {
            rowHeights[i] = inputstream.read();
            rowLengths[i] = inputstream.read();
        }
        // Glyph count as a little-endian 16-bit value.
        int length = inputstream.read() | (inputstream.read() << 8);
        pixelData = new byte[length];
        paletteData = new byte[length];
        int row = 0;
        glyphYOffsets = new byte[length];
        xOffsets = new short[length];
        yOffsets = new short[length];
        int rowHeight = rowHeights[0];
        int rowY = 0;
        int px = 0;
        int inRow = 0;

        // Lays glyphs left to right within each row. With widths 5, 4, 6 in a 3-glyph row,
        // xOffsets are 0, 5, 9; the next row starts at x 0 and y one row height lower.
        for (int i = 0; i < length; i++) {
            inRow++;
            pixelData[i] = (byte) inputstream.read();
            glyphYOffsets[i] = (byte) inputstream.read();
            // Each glyph's height is its row's height.
            paletteData[i] = (byte) rowHeight;
            yOffsets[i] = (short) rowY;
            xOffsets[i] = (short) px;
            px += pixelData[i];
            if (inRow >= rowLengths[row]) {
                inRow = 0;
                rowY += rowHeight;
                row++;
                px = 0;
                // Guard so the last row does not read past rowHeights.
                if (row < rowCount) {
                    rowHeight = rowHeights[row];
                }
            }
        }

        int glyphIndex = 0;
        // Number of character ranges, each a 16-bit little-endian first character and a one-byte
        // length.
        mode = inputstream.read() | (inputstream.read() << 8);
        charCodes = new char[mode];
        indexBuffer = new int[mode];
        frameIndexes = new int[mode];

        for (int k = 0; k < mode; k++) {
            charCodes[k] = (char) (inputstream.read() | (inputstream.read() << 8));
            indexBuffer[k] = inputstream.read();
            // frameIndexes is the running sum of range lengths; ranges of 95 and 10 give first
            // glyphs 0 and 95.
            frameIndexes[k] = glyphIndex;
            glyphIndex += indexBuffer[k];
        }

        // Image size is big-endian, unlike the little-endian counts above.
        int imageSize = (inputstream.read() << 8) | inputstream.read();
        // The glyph image follows directly in the stream, built with one variant per palette in
        // palette, or one if palette is null.
        sheetLayer = new TileSheet(inputstream, imageSize, 0, palette, false);
    }

    // Reads a PNG image and locates its PLTE and IDAT chunks
    private void readChunks(InputStream inputstream, int size, int unused, byte paletteTable[]) {
        try {
            // The whole PNG stays in memory so applyPalette can rewrite its palette chunk.
            this.pixelData = new byte[size];
            inputstream.read(this.pixelData);
            // Width and height are the first two IHDR fields, at bytes 16 and 20 after the 8-byte
            // signature and the chunk's length and type.
            width = readInt(this.pixelData, 16);
            int pos = 8;
            height = readInt(this.pixelData, 20);
            // lineHeight and charSpacing hold the data offsets of the palette and image-data
            // chunks, -1 until found.
            lineHeight = -1;
            charSpacing = -1;
            int chunkLength;
            int dataStart;
            // Each chunk is 4 bytes length, 4 type, data, then 4 CRC, so the next chunk starts at
            // dataStart + length + 4.
            for (; pos < size; pos = dataStart + (chunkLength + 4)) {
                chunkLength = readInt(this.pixelData, pos);
                int typePos = pos + 4;
                dataStart = typePos + 4;
                int chunkType = readInt(this.pixelData, typePos);
                if (lineHeight == -1 && chunkType == 1347179589) {
                    // PLTE
                    count = chunkLength / 3;
                    lineHeight = dataStart;
                } else if (charSpacing == -1 && chunkType == 1229209940) {
                    // IDAT
                    charSpacing = dataStart;
                } else if (charSpacing != -1 && lineHeight != -1) {
                    break;
                }
            }
            // Number of palette variants: the table's first byte, or 1 without a table.
            frameLimit = 1;
            if (paletteTable != null) {
                frameLimit = paletteTable[0] & 0xff;
            }
            this.paletteData = paletteTable;
        } catch (Throwable e) {
            // Any failure, including checked IOExceptions, is rethrown unchanged through rethrow
            // without declaring it.
            throw rethrow(e);
        }
    }

    /**
     * Computes the bounding box of all parts of the current frame relative to the sprite origin,
     * storing min x, min y, width and height in charSpacing, lineHeight, count and mode.
     */
    private void updateBounds() {
        int parts = frameIndexes.length;
        byte slot = sheetId;
        // Animation index: local animation (height) plus the sheet's animStarts and offsetIndex;
        // each part adds its own frameIndexes value.
        int anim = height + animStarts[slot] + offsetIndex;
        boolean mirror = needsRedraw;
        int minX = Integer.MAX_VALUE;
        int maxY = 0;
        int part = 0;
        int minY = Integer.MAX_VALUE;
        int maxX = 0;
        // do-while, so frameIndexes must hold at least one part.
        do {
            int frame = frameStarts[anim + frameIndexes[part]] + frameIndex;
            int tile = frameTiles[frame] + tileStarts[slot];
            int left = (tileXs[tile] & 0xff) + frameDxs[frame];
            // Frame dy counts upward, so it is subtracted from the tile's y.
            int top = (tileYs[tile] & 0xff) - frameDys[frame];
            int w = regionWidths[tile] & 0xff;
            int h = regionHeights[tile] & 0xff;
            // Mirroring flips the region within the tile box: tile width 32, left 4 and width 10
            // give left 18.
            if (mirror)
                left = (tileWidths[tile] & 0xff) - (left + w);
            if (maxX < left + w)
                maxX = left + w;
            if (maxY < top + h)
                maxY = top + h;
            if (minX > left)
                minX = left;
            if (minY > top)
                minY = top;
        } while (++part < parts);
        // Sprite bounds land in fields that isOnScreen reads through mode for a linked sprite.
        charSpacing = minX;
        lineHeight = minY;
        count = maxX - minX;
        mode = maxY - minY;
    }

    /**
     * Draws every part of the current frame with its per-frame offset, tile placement, optional
     * mirroring and anchor.
     */
    public void drawSprites(Graphics g, int x, int y, int anchor) {
        int unitCount = frameIndexes.length;
        byte typeId = sheetId;
        int frameBaseIndex = height + animStarts[typeId] + offsetIndex;
        boolean mirrorFlag = needsRedraw;
        int unitCounter = 0;
        do {
            int entry = frameBaseIndex + frameIndexes[unitCounter];
            // Clamps to the part's last frame, so parts with fewer frames hold their last one
            // while longer ones continue.
            int frameNum = frameStarts[entry] + Math.min(frameCounts[entry] - 1, frameIndex);
            int tileSpecId = frameTiles[frameNum] + tileStarts[typeId];
            int baseX = x + frameDxs[frameNum];
            int drawX;
            // Mirrored placement uses the tile's right margin as its left offset: tileWidth -
            // regionWidth - tileX.
            if (mirrorFlag) {
                drawX = baseX + ((tileWidths[tileSpecId] & 0xff) - (regionWidths[tileSpecId] & 0xff)
                        - (tileXs[tileSpecId] & 0xff));
            } else {
                drawX = baseX + (tileXs[tileSpecId] & 0xff);
            }
            // Anchors use the tile box, not the region: right alignment subtracts the full tile
            // width and centring half of it.
            if (anchor != 0) {
                if ((anchor & 8) == 0) {
                    if ((anchor & 1) != 0)
                        drawX -= (tileWidths[tileSpecId] & 0xff) >> 1;
                } else {
                    drawX -= tileWidths[tileSpecId] & 0xff;
                }
            }
            // Frame dy is subtracted, so positive dy moves the part up.
            int drawY = y + (tileYs[tileSpecId] & 0xff) - frameDys[frameNum];
            if (anchor != 0) {
                if ((anchor & 0x20) == 0) {
                    if ((anchor & 2) != 0)
                        drawY -= (tileHeights[tileSpecId] & 0xff) >> 1;
                } else {
                    drawY -= tileHeights[tileSpecId] & 0xff;
                }
            }
            // Mode 1 selects the mirror transform; the sheet is shared, so its mode is set before
            // every part.
            if (mirrorFlag) {
                // Under mirroring the source x counts from the image's right: sheet width 64 and
                // region x 8, width 16 give 40.
                sheets[typeId].setMode(1);
                sheets[typeId].drawClippedFrame(g, drawX, drawY,
                        sheets[typeId].width - (regionWidths[tileSpecId] & 0xff) - (regionXs[tileSpecId] & 0xff),
                        regionYs[tileSpecId] & 0xff, regionWidths[tileSpecId] & 0xff,
                        regionHeights[tileSpecId] & 0xff, 0);
            } else {
                sheets[typeId].setMode(0);
                sheets[typeId].drawClippedFrame(g, drawX, drawY, regionXs[tileSpecId] & 0xff,
                        regionYs[tileSpecId] & 0xff, regionWidths[tileSpecId] & 0xff,
                        regionHeights[tileSpecId] & 0xff, 0);
            }
        } while (++unitCounter < unitCount);
    }

    /**
     * Paints the overlay in order: top bar, message box, status bar, corner icons, letterbox bars
     * with prompts or dialog, and the save hint. The two bars redraw only when flagged.
     */
    public void drawHud(Graphics graphics) {
        // The top bar is 14 pixels of white with a dark line under it, drawn only when needsRedraw
        // is set, then the flag clears.
        if (needsRedraw) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, viewWidth, 14);
            graphics.setColor(0x1c1c2a);
            graphics.drawLine(0, 14, viewWidth, 14);
            drawFrameBox(graphics, 1, 1, 44, 12);
            int k = BattleScreen.focusIndex;
            // Health bar fill is 23 * BattleScreen.frameCounts[k] / getMaxHealth(k), at least 1:
            // 250 of 500 gives 11 pixels.
            if (isSelectable(k))
                drawSequence(graphics, 19, 4, 23, Math.max(1, (23 * BattleScreen.frameCounts[k]) / getMaxHealth(k)), 0);
            // The path length is centred at the top, anchor 17 being centre and top.
            if (!world.isBusy() && world.currentIndex != 14) {
                GameScreen2.instance.getTile(10).drawAlignedText(graphics,
                        Integer.toString(BattleScreen.getPathLength()), viewWidth / 2, 5, 17);
            }
            if (BattleScreen.frameIds[k] != -1)
                drawFrameBox(graphics, viewWidth - 44 - 1, 1, 44, 12);
            needsRedraw = false;
        }

        // Message box height is line count times font line height plus 8, placed at the screen
        // bottom.
        if (timedMessage != -1 || stickyMessage != -1) {
            TileSheet font = GameScreen2.instance.getTile(58);
            int rowHeight = font.lineHeight;
            int boxHeight = messageLines.length * rowHeight + 8;
            int boxY = viewHeight - boxHeight;
            graphics.setColor(0);
            // With only the sticky message up and hitCount above 0, the fill ends 8 pixels above
            // the screen bottom while the text stays in place.
            if (timedMessage == -1 && stickyMessage != -1 && BattleScreen.hitCount > 0)
                boxHeight -= 8;
            graphics.fillRect(0, boxY, viewWidth, boxHeight);
            // Each line is centred using measureText.
            for (int i = 0; i < messageLines.length; i++)
                drawLabel(graphics, (viewWidth - font.measureText(messageLines[i])) / 2, boxY + i * rowHeight + 4,
                        messageLines[i], font);
        }

        // The status bar is 8 pixels at the bottom, redrawn only when looping is set and the bar
        // is on.
        if (looping && BattleScreen.hasStatusBarOn()) {
            int barBottom = viewHeight;
            graphics.setColor(0xffffff);
            graphics.fillRect(0, barBottom - 8, viewWidth, 8);
            graphics.setColor(0x1c1c2a);
            graphics.drawLine(0, (barBottom - 8) - 1, viewWidth, (barBottom - 8) - 1);
            // Progress fill is barWidth * hitCount / bankCount; at width 176, barWidth 158, and 3
            // of 6 gives 79 pixels.
            int barWidth = viewWidth - 18;
            drawSequence(graphics, 9, barBottom - 6 - 1, barWidth,
                    (barWidth * BattleScreen.hitCount) / BattleScreen.bankCount, 1);
            looping = false;
        }

        // Icon 15 at the top-left is drawn every frame, over whichever bar is there.
        drawIcon(graphics, 0, 0, 15, 0);
        int weapon = BattleScreen.frameIds[BattleScreen.focusIndex];
        if (weapon != -1) {
            // Weapon ids start at 77, so weapon 77 shows icon 17.
            drawIcon(graphics, viewWidth - 33, 1, 17 + weapon - 77, 0);
            int life = BattleScreen.defaultValue;
            if (life > 0) {
                TileSheet font = GameScreen2.instance.getTile(10);
                int iconX = viewWidth - 46;
                drawIcon(graphics, iconX, 5, 16, 0);
                String prefix;
                // Pads to two digits: 7 shows as 07.
                if (life >= 10)
                    prefix = "";
                else
                    prefix = "0";
                font.drawText(graphics, prefix + life, iconX + 8, 14);
            }
        }

        // The marker sits at the progress position above the status bar, drawn only when bandIndex
        // is even and no timed message is up.
        if (BattleScreen.hitCount != 0 && (BattleScreen.bandIndex & 1) == 0 && timedMessage == -1)
            drawIcon(graphics, 9 + ((viewWidth - 18) * BattleScreen.hitCount) / BattleScreen.bankCount - 11,
                    viewHeight - 18, 8, 0);
        // The letterbox bars are black strips of curTop and curBottom pixels; their text appears
        // only once they settle.
        if (curTop > 0 || curBottom > 0) {
            int bottomY = viewHeight - curBottom;
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, curTop);
            graphics.fillRect(0, bottomY, viewWidth, curBottom);
            GameScreen2 gs = GameScreen2.instance;
            TileSheet font = gs.getTile(58);
            int rowHeight = font.lineHeight;
            if (isPanelSettled()) {
                // The top bar shows text 12 after every queued entry is at least 1000 ms old, in
                // phase 2 and when the bars do not cover the screen.
                if (isCooldownOver() && curTop + curBottom != viewHeight && BattleScreen.phase == 2) {
                    String s = gs.getSprite(56).getText(12);
                    drawLabel(graphics, (viewWidth - font.measureText(s)) / 2, (curTop - rowHeight) / 2, s, font);
                }
                // With no dialog, the bottom bar shows hint texts for phases 0 and 1; with a
                // dialog, its visible lines.
                if (dialogTextId == -1) {
                    if (BattleScreen.isEnabled) {
                        if (BattleScreen.phase != 1) {
                            if (BattleScreen.phase == 0) {
                                TileSheet hudTexts = gs.getSprite(56);
                                int next;
                                if (world.hasDebugMode())
                                    next = 5;
                                else
                                    next = 4;
                                font.drawAlignedText(graphics, hudTexts.getText(next), viewWidth / 2,
                                        bottomY + curBottom / 2, 3);
                                // A second hint line follows once hitCount reaches bankCount,
                                // unless bankCount is -1.
                                if (BattleScreen.bankCount != -1 && BattleScreen.hitCount >= BattleScreen.bankCount) {
                                    font.drawAlignedText(graphics, gs.getSprite(56).getText(7), viewWidth / 2,
                                            bottomY + rowHeight + curBottom / 2, 3);
                                }
                            }
                        } else {
                            int next;
                            if (world.hasAlert())
                                next = 6;
                            else
                                next = 3;
                            font.drawAlignedText(graphics, gs.getSprite(56).getText(next), viewWidth / 2,
                                    curTop, 33);
                        }
                    }
                } else {
                    int lineY = (curBottom - 1 - Math.min(visibleRows, lines.length) * rowHeight) / 2;
                    int lineX = 7;
                    for (int i = scrollIndex; i < scrollIndex + visibleRows && i < lines.length; i++) {
                        font.drawAlignedText(graphics, lines[i], lineX, bottomY + lineY, 0);
                        lineY += rowHeight;
                    }
                }
                // Anchor 40 is right and bottom, so the icon's corner meets the screen's
                // bottom-right.
                if ((BattleScreen.phase == 2 && dialogTextId != -1) || BattleScreen.isEnabled)
                    drawIcon(graphics, viewWidth, viewHeight, 23, 40);
            }
        }
        // Anchor 36 is left and bottom, pinning the icon to the bottom-left.
        if (!GameScreen2.instance.hasSaveData() && BattleScreen.getEngine().isRunning())
            drawIcon(graphics, 0, viewHeight, 21, 36);
    }

    // Swaps the colours of palette "start" for those of palette "end" and rewrites the PLTE checksum
    private void applyPalette(int start, int end) {
        // The palette table is two bytes (variant count, colours per variant) followed by RGB
        // triples for every variant in order.
        if (start != end && this.pixelData != null && paletteData != null) {
            byte paletteSize = paletteData[1];
            // offsetBase is the byte distance from a colour in variant start to the same colour in
            // variant end: 4 colours and variants 0 to 2 give 24.
            int offsetBase = (end - start) * paletteSize * 3;
            int paletteOffs = 2 + start * paletteSize * 3;
            int pixelOffset = this.lineHeight;
            // Matching looks for the colours of variant start, so pixelData must currently hold
            // that variant; entries matching none stay unchanged.
            for (int j = 0; j < count; j++) {
                byte red = this.pixelData[pixelOffset];
                byte green = this.pixelData[pixelOffset + 1];
                byte blue = this.pixelData[pixelOffset + 2];
                int p = paletteOffs;
                for (int j2 = paletteSize; j2 > 0; j2--) {
                    if (paletteData[p] == red && paletteData[p + 1] == green && paletteData[p + 2] == blue) {
                        this.pixelData[pixelOffset] = paletteData[p + offsetBase];
                        this.pixelData[pixelOffset + 1] = paletteData[p + offsetBase + 1];
                        this.pixelData[pixelOffset + 2] = paletteData[p + offsetBase + 2];
                        break;
                    }
                    p += 3;
                }
                pixelOffset += 3;
            }

            // The PNG CRC covers the chunk type and data: it starts 4 bytes before the data and
            // runs count * 3 + 4 bytes.
            byte[] data = this.pixelData;
            int crcStart = this.lineHeight - 4;
            int crcLength = pixelOffset - this.lineHeight + 4;
            // Starts at all ones and is inverted at the end, as CRC-32 requires.
            int crc = -1;
            for (int n = crcStart; n < crcStart + crcLength; n++) {
                crc = (int) (crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8);
            }
            int value = ~crc;
            // The checksum is written big-endian right after the palette data, where the PNG chunk
            // keeps its CRC.
            int crcPos = this.lineHeight + count * 3;
            this.pixelData[crcPos] = (byte) (value >> 24 & 0xff);
            this.pixelData[crcPos + 1] = (byte) (value >> 16 & 0xff);
            this.pixelData[crcPos + 2] = (byte) (value >> 8 & 0xff);
            this.pixelData[crcPos + 3] = (byte) (value & 0xff);
        }
    }

    /**
     * Wraps text greedily to maxWidth using this font and returns the lines; a newline forces a
     * break, and spaces count toward the word that follows them.
     */
    public String[] wrapText(String s, int maxWidth) {
        int pos = 0;
        int lineStart = 0;
        int lineWidth = 0;
        // Holds start and end index pairs, so at most 200 lines.
        short starts[] = new short[400];
        int len = s.length();
        int wordWidth = 0;
        int count = 0;
        int nextStart = 0;
        int lineEnd = 0;
        int index;
        while (true) {
            index = pos;
            if (index >= len)
                break;
            pos = index + 1;
            char c = s.charAt(index);
            // Non-separator characters add their width plus spacing to the word in progress.
            if (c != ' ' && c != '\n') {
                wordWidth += advanceWidth(c) + charSpacing;
            } else {
                // At a space or newline, the line can end here, the finished word joins the line,
                // and a space starts the next word's width.
                lineEnd = pos - 1;
                lineWidth += wordWidth;
                wordWidth = 0;
                if (c == ' ') {
                    wordWidth = advanceWidth(c) + charSpacing;
                    nextStart = pos - 1;
                } else {
                    nextStart = pos;
                }
            }
            // A line is emitted when the next word would not fit or at a newline. With each
            // character 5 pixels and maxWidth 12, "ab cd" gives "ab" and "cd".
            if (lineWidth + wordWidth <= maxWidth && c != '\n')
                continue;
            // Emits text up to the last separator; the word in progress carries its width onto the
            // next line.
            starts[count++] = (short) lineStart;
            starts[count++] = (short) lineEnd;
            // Skips spaces at the start of the next line, taking their width off the carried word.
            while (true) {
                lineEnd = nextStart;
                if (lineEnd >= s.length() || s.charAt(lineEnd) != ' ')
                    break;
                wordWidth -= advanceWidth(' ');
                nextStart = lineEnd + 1;
            }
            nextStart = lineEnd;
            lineStart = lineEnd;
            lineWidth = 0;
        }

        // Emits the final partial line when anything is left.
        if (wordWidth != 0) {
            starts[count++] = (short) lineStart;
            starts[count++] = (short) index;
        }
        int arrays = count >> 1;
        String result[] = new String[arrays];
        for (int l = 0; l < arrays; l++)
            result[l] = s.substring(starts[l << 1], starts[(l << 1) + 1]);
        return result;
    }

    /**
     * Maps mode 76 to 0 and every other value to 8; spawnUnit stores the result in
     * BattleScreen.animFrames.
     */
    public static int typeIndex(int i) {
        switch (i) {
        case 76:
            return 0;
        default:
            return 8;
        }
    }

    /**
     * Reads a font with no palette table, so its glyph image gets one variant.
     */
    public TileSheet(InputStream inputstream, boolean unused) throws IOException {
        this(inputstream, null);
    }

    /**
     * Builds the battle instance: binds the static world, allocates the 8-entry script queue, and
     * gives this instance an empty sprite handle for drawing icons.
     */
    public TileSheet(BattleScreen screen) {
        world = screen;
        queueScripts = new int[8];
        queuePositions = new int[8];
        queueEnds = new int[8];
        activated = new boolean[8];
        waitTimes = new long[8];
        startTimes = new long[8];
        sheetLayer = new TileSheet();
    }

    /**
     * Resets cutscene, camera, message and panel state for a new battle; the allocation cursors
     * return to the start of their ranges.
     */
    public void reset() {
        nextIdC = 270;
        nextIdB = 240;
        nextIdA = 0;
        timedMessage = -1;
        stickyMessage = -1;
        cameraInstant = true;
        cameraTarget = -1;
        cameraY = -1;
        cameraX = -1;
        cameraPending = false;
        dialogOpen = false;
        queueSize = 0;
        cutsceneActive = false;
        dialogTextId = -1;
        targetBottom = 0;
        targetTop = 0;
        curBottom = 0;
        curTop = 0;
        restoring = false;
        checkpointPending = false;
        // lineHeight holds the queue index of the checkpoint replay entry on this instance; -1
        // means none.
        lineHeight = -1;
    }

    /**
     * stop the images animation
     */
    public void stop() {
        isRunning = false;
    }

    /**
     * Empty sprite: finished, with a one-slot part array that initUnit fills for single-part
     * sprites.
     */
    public TileSheet() {
        finished = true;
        indexBuffer = new int[1];
    }

    /**
     * Starts a vertical shake of twice the strength; the horizontal value stays 0.
     */
    public static void startShake() {
        shakeY = shakeStrength * -2;
        shakeX = 0 * -2;
    }

    /**
     * Screen-left in map pixels: the buffer starts one tile before the view, hence + 16. tileX 3,
     * subX 5 gives 69.
     */
    public static int getCameraX() {
        return (tileX << 4) + subX + 16 + shakeOffsetX;
    }

    public static int getCameraY() {
        return (tileY << 4) + subY + 16 + shakeOffsetY;
    }

    /**
     * Converts map pixels to screen pixels by subtracting the camera's top.
     */
    public static int pixelToScreenY(int py) {
        return py - (tileY << 4) - subY - 16 - shakeOffsetY;
    }

    /**
     * Takes 1/16-pixel map units: fy 1600 is pixel 100, minus the camera top.
     */
    public static int fixedToScreenY(int fy) {
        return (fy >> 4) - (tileY << 4) - subY - 16 - shakeOffsetY;
    }

    public static int fixedToScreenX(int fx) {
        return (fx >> 4) - (tileX << 4) - subX - 16 - shakeOffsetX;
    }

    public final String getText(int index) {
        return texts[index];
    }

    public final String getFormatted(int index, Object args[]) {
        return formatString(texts[index], args);
    }

    /**
     * Glyph width only; callers add charSpacing.
     */
    private int advanceWidth(char c) {
        return pixelData[findCharIndex(c)];
    }

    public static void loadMain(InputStream inputstream, int size) {
        mainTiles = new TileSheet(inputstream, size);
    }

    /**
     * Big-endian 32-bit read, the byte order PNG uses for lengths, types and IHDR fields.
     */
    private static int readInt(final byte[] args, final int offset) {
        return ((args[offset] & 0xff) << 24) | ((args[offset + 1] & 0xff) << 16)
                | ((args[offset + 2] & 0xff) << 8)
                | (args[offset + 3] & 0xff);
    }

    /**
     * Draws map tile (col, row) from mainTiles: tile 19 sits at column 19 & 7 = 3 and row 19 >> 3
     * = 2, source (48, 32).
     */
    public static void drawTileAt(int col, int row, int x, int y, Graphics graphics) {
        int tile = tileMap[col + row * mapTilesW] & 0xff;
        mainTiles.drawFrameAt(graphics, x, y, (tile & 7) << 4, tile >> 3 << 4, 16, 16);
    }

    /**
     * Removes len entries at start by moving the tail down; the last len entries keep stale
     * copies, and nothing moves when the block reaches the end.
     */
    private static void shiftInts(int[] arr, int start, int len) {
        if ((start + len < arr.length) && (len > 0)) {
            System.arraycopy(arr, start + len, arr, start, arr.length - (start + len));
        }
    }

    private static void shiftBytes(byte[] arr, int start, int len) {
        if (start + len < arr.length) {
            System.arraycopy(arr, start + len, arr, start, arr.length - (start + len));
        }
    }

    /**
     * Frees a unit slot; unitTypes -1 is what allocSlot looks for. Only slots below 240 get their
     * sprite reset.
     */
    public static void clearSlot(int unitIndex) {
        BattleScreen.unitTypes[unitIndex] = -1;
        BattleScreen.states[unitIndex] = 0;
        BattleScreen.animFrames[unitIndex] = -1;
        if (unitIndex < 240)
            BattleScreen.initSprite(unitIndex);
    }

    /**
     * Sets baseline to the first part's current frame delay, or defaultDelay when the stored delay
     * is 0; a stored 3 gives 150 ms.
     */
    private void refreshDelay() {
        int frame = frameStarts[animStarts[sheetId] + frameIndexes[0] + height + offsetIndex] + frameIndex;
        if (frameDelays[frame] != 0) {
            baseline = frameDelays[frame];
            return;
        }
        baseline = defaultDelay;
    }

    /**
     * Tile width of the first part's current frame; the part at index 0 stands for the whole
     * sprite here.
     */
    public int getTileWidth() {
        int offset = animStarts[sheetId] + height + offsetIndex;
        int spriteRange = frameStarts[offset + frameIndexes[0]] + frameIndex;
        int spriteOffset = frameTiles[spriteRange] + tileStarts[sheetId];
        return tileWidths[spriteOffset] & 0xff;
    }

    public static int pixelToScreenX(int px) {
        return px - (tileX << 4) - subX - 16 - shakeOffsetX;
    }

    /**
     * Frame count of the first part's animation, which advanceFrame uses for its bounds.
     */
    public int getFrameCount() {
        return frameCounts[animStarts[sheetId] + frameIndexes[0] + height + offsetIndex];
    }

    public int getTileHeight() {
        int offset = animStarts[sheetId] + height + offsetIndex;
        int spriteRange = frameStarts[offset + frameIndexes[0]] + frameIndex;
        int spriteOffset = frameTiles[spriteRange] + tileStarts[sheetId];
        return tileHeights[spriteOffset] & 0xff;
    }

    /**
     * Builds an image for one palette variant: readChunks loads the PNG, setFrameImage recolours
     * from variant 0 to frame and decodes it, then the raw bytes are dropped.
     */
    public TileSheet(InputStream inputstream, int size, byte[] palette, int frame) {
        readChunks(inputstream, size, 0, palette);
        setFrameImage(frame);
        pixelData = null;
        paletteData = null;
        System.gc();
    }

    /**
     * Queries units around the view in 1/16-pixel units; - binds before <<, so this is (camera -
     * 32) << 4, a 32-pixel margin, with 80 extra pixels below.
     */
    public static void collectVisible() {
        setBounds(getCameraX() - 32 << 4, getCameraY() - 32 << 4, viewWidth + 64 << 4, viewHeight + 112 << 4);
        visibleCount = collectUnits(visibleUnits);
    }

    /**
     * Queries a 6144-unit square, 384 pixels, centred on the view.
     */
    public static void collectNear() {
        setBounds((getCameraX() + (viewWidth >> 1) << 4) - 3072, (getCameraY() + (viewHeight >> 1) << 4) - 3072,
                6144, 6144);
        nearCount = collectUnits(nearUnits);
    }

    /**
     * Jumps the bars to their target heights at once.
     */
    public static void syncTargets() {
        curBottom = targetBottom;
        curTop = targetTop;
    }

    public static void clearPending() {
        queueSize = 0;
    }

    public static void setDefaultDelay(int def) {
        defaultDelay = def;
    }

    /**
     * Reverses the walking direction, then advances so the unit targets the next distinct node
     * that way.
     */
    public static void reverseDirection(int unitIndex) {
        BattleScreen.pathDirections[unitIndex] = -BattleScreen.pathDirections[unitIndex];
        advancePath(unitIndex);
    }

    /**
     * Box with 2-pixel corner icons 0 and 1 on the top edge and two coloured lines joining them.
     */
    private void drawFrameBox(Graphics g, int x, int y, int w, int h) {
        drawIcon(g, x, y, 0, 0);
        drawIcon(g, (x + w) - 2, y, 1, 0);
        g.setColor(0xacb1c6);
        g.drawLine(x + 2, y, (x + w) - 2, y);
        g.setColor(0xcbd0e4);
        g.drawLine(x + 2, (y + h) - 1, (x + w) - 2, (y + h) - 1);
    }

    public void drawFrameAt(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
        drawClippedFrame(g, x, y, srcX, srcY, w, h, 0);
    }

    /**
     * Region height of the first part's current tile.
     */
    public int getRegionHeight() {
        int offset = animStarts[sheetId] + height + offsetIndex;
        int spriteRange = frameStarts[offset + frameIndexes[0]] + frameIndex;
        int spriteOffset = frameTiles[spriteRange] + tileStarts[sheetId];
        return regionHeights[spriteOffset] & 0xff;
    }

    /**
     * Image with all palette variants and no palette table, so a single decoded image.
     */
    public TileSheet(InputStream inputstream, int size) {
        this(inputstream, size, 0, null, false);
    }

    /**
     * Selects local animation h and refreshes bounds; the frame index is kept.
     */
    public void setFrameHeight(int array[], int h) {
        this.height = h;
        updateBounds();
    }

    public void drawAt(Graphics g, int x, int y) {
        g.drawRegion(sheetImage, 0, 0, width, height, getTransform(), x, y, 0);
    }

    /**
     * Reads a palette table: variant count, colours per variant, then the RGB triples. 3 variants
     * of 4 colours take 38 bytes.
     */
    public static byte[] readPixelData(InputStream inputstream) throws IOException {
        int paletteCount = inputstream.read();
        int colorCount = inputstream.read();

        byte[] arr = new byte[paletteCount * colorCount * 3 + 2];

        arr[0] = (byte) paletteCount;
        arr[1] = (byte) colorCount;

        inputstream.read(arr, 2, arr.length - 2);
        return arr;
    }

    /**
     * Reads the script table: count n, n little-endian 16-bit offsets, then the script bytes; len
     * is the table's total size.
     */
    public static void readPaletteTable(InputStream inputstream, int len) throws IOException {
        int n = inputstream.read();
        scriptStarts = new int[n + 1];
        scriptData = new byte[len - (n * 2 + 1)];
        for (int j = 0; j < n; j++) {
            scriptStarts[j] = inputstream.read() + (inputstream.read() << 8);
        }

        // Sentinel end for the last script, so scriptStarts[s + 1] is valid for every s.
        scriptStarts[n] = scriptData.length;
        inputstream.read(scriptData);
    }

    /**
     * calc the length of a string
     * 
     * @param s the string
     * @return width of string
     */
    public int measureText(String s) {
        // Sums width plus spacing per character and drops the last spacing for strings longer than
        // one: widths 4 and 5 with spacing 1 give 9. One character keeps its spacing, and "" gives
        // 0.
        int k = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            k += advanceWidth(s.charAt(i)) + charSpacing;
        }

        if (s.length() > 1)
            return k - charSpacing;
        else
            return k;
    }

    /**
     * Binary search over the sorted character ranges for the glyph index; characters outside every
     * range map to glyph 0.
     */
    private int findCharIndex(char c) {
        int first = 0;
        int last = mode - 1;

        while (first <= last) {
            int mid = last + first >> 1;

            if (c < charCodes[mid])
                last = mid - 1;
            else if (c >= charCodes[mid] + indexBuffer[mid])
                first = mid + 1;
            else {
                // Offset within the range: with range start 32 and first glyph 0, character 65
                // maps to glyph 33.
                return frameIndexes[mid] + c - charCodes[mid];
            }
        }
        return 0;
    }

    /**
     * Aligns text with the same anchor bits as drawFrame, using measureText for width and
     * lineHeight for height.
     */
    public void drawAlignedText(Graphics g, String s, int x, int y, int anchor) {
        int l = measureText(s);

        if ((anchor & 8) != 0) {
            x -= l;
        } else if ((anchor & 1) != 0) {
            x -= l >> 1;
        }

        if ((anchor & 0x20) != 0) {
            y -= lineHeight;
        } else if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        }

        drawText(g, s, x, y);
    }

    /**
     * Opening sets the world to targetOpen and starts the bars animating, with the second argument
     * choosing full-screen bars; closing animates them away.
     */
    public void setMode(boolean open, boolean instant) {
        if (open) {
            world.setMode(world.targetOpen);
            enterPanel(instant, false);
        } else {
            exitPanel(false);
        }
        cutsceneActive = open;
    }

    /**
     * fullScreen covers the whole screen, and an odd height gives the bottom bar the extra pixel;
     * otherwise the bars are 20 and 30 pixels. instant jumps there at once instead of animating.
     */
    public void enterPanel(boolean fullScreen, boolean instant) {
        if (fullScreen) {
            // Odd height gives the extra pixel to the bottom: 207 gives 103 and 104.
            targetTop = viewHeight / 2;
            targetBottom = viewHeight - targetTop;
        } else {
            targetTop = 20;
            targetBottom = 30;
        }
        // Clears any dialog so the bottom bar shows hints once open.
        dialogTextId = -1;
        if (instant)
            syncTargets();
    }

    public void exitPanel(boolean instant) {
        targetTop = 0;
        targetBottom = 0;
        // Also clears the left label.
        GameScreen2.instance.setLeftLabel(null);
        if (instant)
            syncTargets();
    }

    /**
     * Selects the draw transform used by getTransform.
     */
    public void setMode(int i) {
        if (i != mode)
            mode = i;
    }

    public void setSheetFrame(int index) {
        sheetLayer.setFrameImage(index);
    }

    /**
     * Must run after sheetId and frameIndexes are set; refreshDelay and updateBounds both read
     * them.
     */
    public void setFrame(int frame) {
        frameIndex = (byte) frame;
        refreshDelay();
        updateBounds();
    }

    public static void centerOnTile(int unitIndex, int radius) {
        centerOn(unitIndex, radius);
        areaCount = collectUnits(areaUnits);
    }

    /**
     * Square query of side 2 * radius in 1/16-pixel units around the unit.
     */
    public static void centerOn(int unitIndex, int radius) {
        setBounds(BattleScreen.posX[unitIndex] - radius, BattleScreen.posY[unitIndex] - radius, radius << 1,
                radius << 1);
    }

    /**
     * Aims the view at the unit's vertical middle: half its pixel height from animMaps, shifted
     * into 1/16 pixels.
     */
    public void moveToUnit(int unitIndex) {
        setView(BattleScreen.posX[unitIndex], BattleScreen.posY[unitIndex]
                - ((GameScreen2.animMaps[BattleScreen.unitTypes[unitIndex]][3] / 2) << 4));
    }

    /**
     * Relinks in the grid while posX, posY still hold the old position, which updateSector needs;
     * then stores the new position from the BattleScreen results.
     */
    public static void relocateUnit(int unitIndex) {
        moveUnitTile(unitIndex, BattleScreen.posX[unitIndex], BattleScreen.posY[unitIndex], BattleScreen.lastX,
                BattleScreen.edgeY);
        BattleScreen.posX[unitIndex] = BattleScreen.lastX;
        BattleScreen.posY[unitIndex] = BattleScreen.edgeY;
        BattleScreen.altitudes[unitIndex] = BattleScreen.edgeHeight;
        BattleScreen.groundTypes[unitIndex] = BattleScreen.moveResult;
        BattleScreen.activeFlags[unitIndex] = true;
    }

    /**
     * 1024-unit square: 64 pixels, 4 tiles.
     */
    public static void centerCameraOn(int unitIndex) {
        setBounds(BattleScreen.posX[unitIndex] - 512, BattleScreen.posY[unitIndex] - 512, 1024, 1024);
    }

    /**
     * The focus unit gets a 2048 by 2304 area, extending 256 units further below.
     */
    public static void focusUnit(int unitIndex) {
        if (unitIndex != BattleScreen.focusIndex) {
            setBounds(BattleScreen.posX[unitIndex] - 512, BattleScreen.posY[unitIndex] - 512, 1024, 1024);
            return;
        }
        setBounds(BattleScreen.posX[unitIndex] - 1024, BattleScreen.posY[unitIndex] - 1024, 2048, 2304);
    }

    /**
     * Pushes the unit into the cell under its position: posX 2560 is tile 10, column 2.
     */
    public static void centerOnTileIndex(int unitIndex) {
        linkToTile(unitIndex, (BattleScreen.posX[unitIndex] >> 8 >> 2)
                + (BattleScreen.posY[unitIndex] >> 8 >> 2) * gridCols);
    }

    /**
     * Relinks only when the cell changes, keeping moves inside a cell cheap.
     */
    public static void moveUnitTile(int unitIndex, int oldX, int oldY, int newX, int newY) {
        int newTile = (newX >> 8 >> 2) + (newY >> 8 >> 2) * gridCols;
        if (newTile != (oldX >> 8 >> 2) + (oldY >> 8 >> 2) * gridCols) {
            updateSector(unitIndex);
            linkToTile(unitIndex, newTile);
        }
    }

    /**
     * Copies the wrap-around back buffer to the screen in up to four pieces, handling the wrap in
     * x, in y, and their corner.
     */
    public static void drawBackground(Graphics g) {
        Image buffer = GameScreen2.getBackBuffer();
        // Buffer x of the screen's left edge, wrapped once into the buffer.
        int originX = scrollPixelX + 16 + subX + shakeOffsetX;
        if (originX >= bufferWidth)
            originX -= bufferWidth;
        int originY = scrollPixelY + 16 + subY + shakeOffsetY;
        if (originY >= bufferHeight)
            originY -= bufferHeight;
        int top = 0;
        int width = viewWidth;
        int height = viewHeight;
        // The tutorial reserves 15 pixels at the top and the status bar 9 at the bottom.
        if (BattleScreen.isTutorial()) {
            height -= 15;
            top = 15;
        }
        if (BattleScreen.hasStatusBarOn())
            height -= 9;
        int splitX;
        int rightWidth;
        // With bufferWidth 208, originX 150 and width 176, buffer 150 to 207 fills screen 0 to 57
        // and the rest starts at screen 58 from buffer 0.
        if (bufferWidth - originX >= 0) {
            splitX = bufferWidth - originX;
            rightWidth = width - (bufferWidth - originX);
        } else {
            splitX = 0;
            rightWidth = width;
        }
        int bottomHeight;
        int splitY;
        if (bufferHeight - originY < top) {
            bottomHeight = height;
            splitY = top;
        } else {
            splitY = bufferHeight - originY;
            bottomHeight = top + height - (bufferHeight - originY);
        }
        // First piece: the buffer shifted so originX lands at screen 0.
        g.setClip(0, top, width, height);
        g.drawImage(buffer, -originX, -originY, 0);
        // Right piece when the view runs past the buffer's right edge, then the bottom and corner
        // pieces if it also wraps vertically.
        if (width + originX > bufferWidth) {
            g.setClip(splitX, top, rightWidth, height);
            g.drawImage(buffer, bufferWidth - originX, -originY, 0);
            if (top + height + originY > bufferHeight) {
                g.setClip(0, splitY, width, bottomHeight);
                g.drawImage(buffer, -originX, bufferHeight - originY, 0);
                g.setClip(splitX, splitY, rightWidth, bottomHeight);
                g.drawImage(buffer, bufferWidth - originX, bufferHeight - originY, 20);
            }
        } else if (top + height + originY > bufferHeight) {
            g.setClip(0, splitY, width, bottomHeight);
            g.drawImage(buffer, -originX, bufferHeight - originY, 0);
        }
    }

    /**
     * Replaces each % with the next argument and keeps the character after it: "Got % coins" gives
     * "Got " + arg + " coins". "%%" gives one %, and a trailing % also takes an argument.
     */
    public static String formatString(String s, Object args[]) {
        String result = "";
        int argIndex = 0;
        int len = s.length();
        int safeEnd = 0;
        for (int i = 0; i < len; i++)
            if (s.charAt(i) == '%') {
                i++;
                result += s.substring(safeEnd, i - 1);
                // In "%%" the second % is kept as text and skipped by the loop.
                if (i < len && s.charAt(i) == '%')
                    safeEnd = i;
                else {
                    safeEnd = i;
                    result += args[argIndex++].toString();
                }
            }

        result += s.substring(safeEnd);
        return result;
    }

    /**
     * Accumulates time in width, adding defaultDelay per call, and steps frames while it covers
     * the current delay; returns true if the frame changed.
     */
    public boolean advanceFrame() {
        boolean frameAdvanced = false;
        if (isRunning) {
            if (!pendingStart) {
                width += defaultDelay;
                if (width >= baseline) {
                    // Several steps can happen per call; with a delay of 150 and a tick of 50,
                    // every third call advances.
                    while (width >= baseline) {
                        width -= baseline;
                        if (reverse) {
                            // Reverse play stops at 0, forward play at the last frame; looping
                            // wraps, otherwise finished is set and the frame stays.
                            if (frameIndex <= 0) {
                                if (looping) {
                                    frameIndex = (byte) (getFrameCount() - 1);
                                    frameAdvanced = true;
                                } else {
                                    finished = true;
                                }
                            } else {
                                frameIndex--;
                                frameAdvanced = true;
                            }
                        } else {
                            if (frameIndex >= (getFrameCount() - 1)) {
                                if (looping) {
                                    frameIndex = 0;
                                    frameAdvanced = true;
                                } else {
                                    finished = true;
                                }
                            } else {
                                frameIndex++;
                                frameAdvanced = true;
                            }
                        }
                        // Each step picks up the new frame's own delay.
                        refreshDelay();
                    }
                    updateBounds();
                    return frameAdvanced;
                }
            } else {
                // First call after startAnimation only clears the flag.
                pendingStart = false;
            }
        }
        return false;
    }

    public void startAnimation(boolean pLooping, boolean pReverse) {
        looping = pLooping;
        reverse = pReverse;
        if (pReverse) {
            setFrame(getFrameCount() - 1);
        } else {
            setFrame(0);
        }
        updateBounds();
        // Delays the first tick, clears elapsed time and marks the animation running.
        pendingStart = true;
        isRunning = true;
        finished = false;
        width = 0;
    }

    /**
     * Ends a checkpoint replay by restoring the state that restoreState stored in this instance's
     * fields.
     */
    public void saveState() {
        // Drops the replay's queue entry, whose index restoreState kept in lineHeight.
        removeQueued(lineHeight);
        // reverse and isRunning carry the saved dialogOpen and cameraPending.
        dialogOpen = reverse;
        cameraPending = isRunning;
        world.clearAll();
        world.clearChanged();
        restoring = false;
        // finished carries whether the panel was open; if so, the saved dialog id in count is
        // reopened unless it is -1.
        if (finished) {
            if (count != -1)
                openMenu(count, 255, world.boardScore);
        } else {
            exitPanel(true);
        }
        // height and charSpacing hold the saved camera aim, mode and baseline the saved view
        // centre, width the followed unit.
        cameraX = height;
        cameraY = charSpacing;
        setView(mode, baseline);
        cameraTarget = width;
    }

    /**
     * Starts a checkpoint replay: stores camera, dialog and panel state in instance fields, then
     * enqueues the checkpoint script at its recorded position.
     */
    public void restoreState() {
        finished = isPanelOpen();
        count = dialogTextId;
        // View centre in 1/16 pixels, which saveState passes back to setView.
        mode = getCameraX() + viewWidth / 2 << 4;
        baseline = getCameraY() + viewHeight / 2 << 4;
        width = cameraTarget;
        height = cameraX;
        charSpacing = cameraY;
        if (!isPanelOpen()) {
            enterPanel(false, true);
        }
        restoring = true;
        reverse = dialogOpen;
        isRunning = cameraPending;
        // frameLimit and offsetIndex hold the script and position recorded by opcode 21; the
        // returned index tells runScript which entry to run.
        lineHeight = enqueue(frameLimit, offsetIndex);
        world.resume();
    }

    /**
     * Moves each bar 2 pixels per call toward its target and snaps within 2; curTop 0 to 20 takes
     * 10 calls.
     */
    public void animatePanel() {
        if (!isPanelSettled()) {
            if (Math.abs(curTop - targetTop) >= 2)
                curTop += 2 * GameScreen2.signum(targetTop - curTop);
            else
                curTop = targetTop;
            if (Math.abs(curBottom - targetBottom) >= 2)
                curBottom += 2 * GameScreen2.signum(targetBottom - curBottom);
            else
                curBottom = targetBottom;
            if (isPanelSettled()) {
                // Once settled, reports the result through world.handleKey: 0 for full screen,
                // after a refresh, 2 for partial bars, 1 for closed.
                if (targetTop + targetBottom == viewHeight) {
                    GameScreen2.instance.refresh();
                    world.handleKey(0);
                } else if (targetTop + targetBottom != 0)
                    world.handleKey(2);
                else
                    world.handleKey(1);
            }
            // Marks both HUD bars dirty while the panel moves.
            looping = true;
            needsRedraw = true;
        }
    }

    /**
     * Runs each frame: flips and halves each shake value and applies it as the offset; -8 gives 4,
     * -4, 2, -2, 1, -1, 0.
     */
    public static void updateScroll() {
        if (shakeY > 0) {
            shakeY = -shakeY;
        } else if (shakeY < 0) {
            shakeY /= -2;
        }
        shakeOffsetY = shakeY;
        if (shakeX > 0) {
            shakeX = -shakeX;
        } else if (shakeX < 0) {
            shakeX /= -2;
        }
        shakeOffsetX = shakeX;
        // Cancels the offset on an axis where it would show beyond the map.
        if (shakeOffsetX != 0 || shakeOffsetY != 0) {
            int camy = getCameraY();
            if (camy > (mapPixelHeight - viewHeight) || camy < 0) {
                shakeOffsetY = 0;
            }
            int camx = getCameraX();
            if (camx + viewWidth - mapPixelWidth > 0 || camx < 0) {
                shakeOffsetX = 0;
            }
        }
    }

    /**
     * Sizes the grid from the map, rounding up to whole 4-tile cells, and empties every cell and
     * link; gridNext and gridPrev must already hold at least 290 entries.
     */
    public static void initMap() {
        gridCols = GameScreen2.ceilDiv(mapTilesW, 4);
        gridRows = GameScreen2.ceilDiv(mapTilesH, 4);
        gridCellCount = gridCols * gridRows;
        gridHeads = new int[gridCellCount];
        for (int i = 0; i < gridCellCount; i++) {
            gridHeads[i] = -1;
        }
        for (int i = 0; i < 290; i++) {
            gridNext[i] = -1;
            gridPrev[i] = -1;
        }
        visibleCount = 0;
        nearCount = 0;
    }

    /**
     * Tries a step toward the unit's current path node and targets the next node only when
     * world.tryStep succeeds.
     */
    public static void tryMove(int unitIndex, int direction) {
        int path = BattleScreen.pathIds[unitIndex];
        if (path != -1) {
            int step = BattleScreen.pathSteps[unitIndex];
            int tx = getTargetX(path, step);
            int ty = getTargetY(path, step);
            if (world.tryStep(unitIndex, tx, ty, BattleScreen.altitudes[unitIndex], direction))
                advancePath(unitIndex);
        }
    }

    /**
     * Pushes the unit onto the front of the cell's list; the unit must already be unlinked, with
     * gridPrev -1, as updateSector leaves it.
     */
    private static void linkToTile(int unitIndex, int targetTile) {
        int head = gridHeads[targetTile];
        if (head != -1)
            gridPrev[head] = unitIndex;
        gridNext[unitIndex] = head;
        gridHeads[targetTile] = unitIndex;
    }

    /**
     * Attaches an effect sprite to a unit, allocating a slot in range 2 (240-269) only on first
     * use and reusing it later.
     */
    public static void spawnUnit(int unitIndex, int mode) {
        int subtype = BattleScreen.frameTable[unitIndex];
        if (subtype == -1) {
            BattleScreen.frameTable[unitIndex] = subtype = allocSlot(2);
            BattleScreen.unitTypes[subtype] = 87;
        }
        BattleScreen.animFrames[subtype] = typeIndex(mode);
        int animIndex;
        // Mode 76 uses animation 14; other modes count in threes from 77, so 78 uses 4.
        if (mode == 76) {
            animIndex = 14;
        } else {
            animIndex = 1 + (mode - 77) * 3;
        }
        // The effect copies the unit's facing and position.
        BattleScreen.facing[subtype] = BattleScreen.facing[unitIndex];
        BattleScreen.effectXs[subtype] = BattleScreen.posX[unitIndex];
        BattleScreen.effectYs[subtype] = BattleScreen.posY[unitIndex];
        BattleScreen.unitObjects[subtype].initUnit(null, 6, null, animIndex, 0, null, false);
        BattleScreen.unitObjects[subtype].startAnimation(false, false);
    }

    /**
     * Squared distance to the focus unit on ground points (y plus altitude); only types 8 and 9
     * can be in range.
     */
    public static boolean isInRange(int unitIndex) {
        int diffX = BattleScreen.posX[unitIndex] - BattleScreen.posX[BattleScreen.focusIndex];
        int diffY = (BattleScreen.posY[unitIndex] + BattleScreen.altitudes[unitIndex])
                - (BattleScreen.posY[BattleScreen.focusIndex] + BattleScreen.altitudes[BattleScreen.focusIndex]);
        int dist = diffX * diffX + diffY * diffY;
        switch (BattleScreen.unitTypes[unitIndex]) {
        case 8:
            // 4194304 is 2048 squared: 128 pixels.
            if (dist < 4194304)
                return true;
            break;

        case 9:
            // 3610000 is 1900 squared: about 119 pixels.
            if (dist < 3610000)
                return true;
            break;
        }
        return false;
    }

    /**
     * Maximum health by unit type; types not listed give 0.
     */
    public static int getMaxHealth(int unitIndex) {
        switch (BattleScreen.unitTypes[unitIndex]) {
        case 0:
            return 500;

        case 7:
            return 30;

        case 8:
            return 50;

        case 9:
            return BattleScreen.flagged[unitIndex] != 0 ? 800 : 100;

        case 11:
            return 1;
        }
        return 0;
    }

    /**
     * Maps a buffer-relative pixel row to the wrapped buffer: scrollPixelY 200, height 224 and i
     * 48 give 24. Valid within one buffer height either way.
     */
    private static int wrapY(int i) {
        i += scrollPixelY;
        if (i < bufferHeight) {
            if (i < 0)
                i += bufferHeight;
            return i;
        } else {
            return i - bufferHeight;
        }
    }

    private static int wrapX(int i) {
        i += scrollPixelX;
        if (i < bufferWidth) {
            if (i < 0)
                i += bufferWidth;
            return i;
        } else {
            return i - bufferWidth;
        }
    }

    /**
     * Unloads every slot; free slots hold -1, which findSlot rejects.
     */
    public static void unloadAll() {
        for (int i = 0; i < 15; i++)
            unloadSheet(ids[i]);
    }

    /**
     * Linear search for the slot holding id; -1 is never searched so free slots are never
     * returned.
     */
    private static byte findSlot(int id) {
        if (id != -1)
            for (int i = 0; i < 15; i++)
                if (ids[i] == id)
                    return (byte) i;

        return -1;
    }

    /**
     * False while any queued entry is under 1000 ms old; an empty queue gives true.
     */
    private static boolean isCooldownOver() {
        int curTime = GameScreen2.getTime();
        for (int i = 0; i < queueSize; i++)
            if (startTimes[i] + 1000 > curTime)
                return false;

        return true;
    }

    /**
     * Maps mode to the MIDP Sprite transforms: 1 mirror, 2 mirror rotated 180, 3 rotated 180,
     * anything else none.
     */
    private int getTransform() {
        if (this.mode != 0) {
            if (this.mode == 1) {
                return 2;
            }
            if (this.mode == 2) {
                return 1;
            }
            if (this.mode == 3) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Checks the flag bits in priority order: 0x1 gives 0, then 0x80 gives 128, then 0x10 gives
     * 384, else 256.
     */
    public static int getTerrainCost(int x) {
        int p = BattleScreen.flags[x];
        if ((p & 0x1) == 0)
            if ((p & 0x80) == 0)
                if ((p & 0x10) == 0)
                    return 256;
                else
                    return 384;
            else
                return 128;
        else
            return 0;
    }

    /**
     * Flag 0x80 takes priority over 0x10, the same order as getTerrainCost.
     */
    public static int getUnitOffset(int x) {
        if ((BattleScreen.flags[x] & 0x80) == 0)
            if ((BattleScreen.flags[x] & 0x10) == 0)
                return 241;
            else
                return 257;
        else
            return 64;
    }

    /**
     * Adding 32 rounds facing (0-255) to the nearest quarter: 100 gives 2 and 230 wraps to 0.
     */
    public static int getDirectionIndex(int unitIndex) {
        return (BattleScreen.facing[unitIndex] + 32 & 0xff) >> 6;
    }

    /**
     * The same rounding, kept as an angle: 0, 64, 128 or 192.
     */
    public static int getDirectionAngle(int unitIndex) {
        return BattleScreen.facing[unitIndex] + 32 & 0xc0;
    }

    /**
     * Tile byte to the tile centre in 1/16 pixels: 5 gives 1408.
     */
    private static int toFixed(int v) {
        return ((v & 0xff) << 8) + 0x80;
    }

    /**
     * Node tile y as the tile centre in 1/16 pixels.
     */
    public static int getTargetY(int path, int step) {
        return (pathYs[path][pathNodes[path][step]] << 8) + 0x80;
    }

    public static int getTargetX(int path, int step) {
        return (pathXs[path][pathNodes[path][step]] << 8) + 0x80;
    }

    public static int getPathPosition(int unitIndex, int arr[][]) {
        int path = BattleScreen.pathIds[unitIndex];
        // Looks one node back against the walking direction, wrapping at either end.
        int step = BattleScreen.pathSteps[unitIndex] - BattleScreen.pathDirections[unitIndex];
        if (step >= pathNodes[path].length)
            step = 0;
        else if (step < 0)
            step = pathNodes[path].length - 1;
        return (arr[path][pathNodes[path][step]] << 8) + 0x80;
    }

    /**
     * Steps along the path in the walking direction, wrapping, until the node differs from the
     * current one; the path needs at least two distinct nodes.
     */
    public static void advancePath(int unitIndex) {
        int path = BattleScreen.pathIds[unitIndex];
        if (path == -1)
            return;
        int arr[] = pathNodes[path];
        int pathIndex = BattleScreen.pathSteps[unitIndex];
        int p = arr[pathIndex];
        do {
            pathIndex += BattleScreen.pathDirections[unitIndex];
            if (pathIndex >= arr.length)
                pathIndex = 0;
            else if (pathIndex < 0)
                pathIndex = arr.length - 1;
        } while (arr[pathIndex] == p);
        BattleScreen.pathSteps[unitIndex] = pathIndex;
    }

    /**
     * Rebuilds the queue written by saveQueue: enqueue each script, then set its saved position.
     */
    public void loadQueue(DataInputStream stream) throws IOException {
        byte entries = stream.readByte();
        queueSize = 0;
        int i = 0;
        while (i < entries) {
            i++;
            enqueue(stream.readUnsignedByte(), -1);
            queuePositions[queueSize - 1] = stream.readUnsignedShort();
        }
    }

    /**
     * Removes entry index by moving the last entry into its place, so order is not kept.
     */
    private static void removeQueued(int index) {
        if (queueSize > 0) {
            if (index < queueSize - 1) {
                queueScripts[index] = queueScripts[queueSize - 1];
                queueEnds[index] = queueEnds[queueSize - 1];
                queuePositions[index] = queuePositions[queueSize - 1];
                activated[index] = activated[queueSize - 1];
                waitTimes[index] = waitTimes[queueSize - 1];
                startTimes[index] = startTimes[queueSize - 1];
            }
            queueSize--;
        }
    }

    /**
     * Adds a script only while the focus unit is selectable; returns its queue index or -1. At
     * most 8 entries fit.
     */
    public static int enqueue(int script, int position) {
        if (script != -1 && isSelectable(BattleScreen.focusIndex)) {
            queueScripts[queueSize] = script;
            if (position == -1) {
                position = scriptStarts[script];
            }
            queuePositions[queueSize] = position;
            // The next script's start is this one's end, thanks to the sentinel.
            queueEnds[queueSize] = scriptStarts[script + 1];
            activated[queueSize] = false;
            startTimes[queueSize] = GameScreen2.getTime();
            return queueSize++;
        }
        return -1;
    }

    /**
     * One byte per script id and a short per position, after a count byte.
     */
    public static void saveQueue(DataOutputStream stream) throws IOException {
        stream.writeByte(queueSize);
        for (int i = 0; i < queueSize; i++) {
            stream.writeByte(queueScripts[i]);
            stream.writeShort(queuePositions[i]);
        }
    }

    // Creates the wrap-around tile buffer and spreads its rows and columns over the 16 sub-tile scroll steps
    public static Image createBuffer() {
        // Sizes the buffer two tiles larger than the screen on each axis.
        viewWidth = GameScreen2.screenWidth;
        viewHeight = GameScreen2.screenHeight;
        int step = 0;
        bufferCols = GameScreen2.ceilDiv(viewWidth, 16) + 2;
        bufferRows = GameScreen2.ceilDiv(viewHeight, 16) + 2;
        bufferWidth = bufferCols * 16;
        bufferHeight = bufferRows * 16;
        rowChunkCounts = new int[16];
        int balance = 0;
        int assigned = 0;
        colChunkCounts = new int[16];
        rowChunkStarts = new int[16];
        colChunkStarts = new int[16];
        // Spreads bufferRows over 16 pixel steps with an error balance; with 15 rows, step 1 gets
        // none and every other step one.
        while (step < 16) {
            if (balance <= 0) {
                assigned++;
                balance += 16;
                rowChunkCounts[step]++;
                continue;
            }
            step++;
            balance -= bufferRows;
        }
        // Corrects step 0 so the counts sum to exactly bufferRows.
        rowChunkCounts[0] += bufferRows - assigned;
        // Gives step 15 at least one row, taken from the nearest earlier non-empty step.
        fillLastRow: {
            if (rowChunkCounts[15] == 0) {
                int donor = 15;
                do {
                    if (--donor <= 0) {
                        break fillLastRow;
                    }
                } while (rowChunkCounts[donor] <= 0);
                rowChunkCounts[donor]--;
                rowChunkCounts[15]++;
            }
        }
        // Prefix sums: chunk i starts where chunk i - 1 ends.
        rowChunkStarts[0] = 0;
        for (int i = 1; i < 16; i++) {
            rowChunkStarts[i] = rowChunkStarts[i - 1] + rowChunkCounts[i - 1];
        }
        // Same distribution for columns, used when scrolling vertically.
        int colBalance = 0;
        int colStep = 0;
        int colAssigned = 0;
        while (colStep < 16) {
            if (colBalance <= 0) {
                colBalance += 16;
                colAssigned++;
                colChunkCounts[colStep]++;
                continue;
            }
            colBalance -= bufferCols;
            colStep++;
        }
        colChunkCounts[0] += bufferCols - colAssigned;
        fillLastCol: {
            if (colChunkCounts[15] == 0) {
                int donor = 15;
                do {
                    if (--donor <= 0) {
                        break fillLastCol;
                    }
                } while (colChunkCounts[donor] <= 0);
                colChunkCounts[donor]--;
                colChunkCounts[15]++;
            }
        }
        colChunkStarts[0] = 0;
        for (int i = 1; i < 16; i++) {
            colChunkStarts[i] = colChunkStarts[i - 1] + colChunkCounts[i - 1];
        }
        return Image.createImage(bufferWidth, bufferHeight);
    }

    /**
     * Unlinks the unit from the cell under its current position; call it before posX or posY
     * change.
     */
    public static void updateSector(int unitIndex) {
        int cell = (BattleScreen.posX[unitIndex] >> 8 >> 2) + (BattleScreen.posY[unitIndex] >> 8 >> 2) * gridCols;
        // Positions beyond the grid leave the links untouched.
        if (cell < gridCellCount) {
            int prev = gridPrev[unitIndex];
            int next = gridNext[unitIndex];
            gridPrev[unitIndex] = -1;
            gridNext[unitIndex] = -1;
            if (gridHeads[cell] == unitIndex) {
                gridHeads[cell] = next;
            }
            if (prev != -1) {
                gridNext[prev] = next;
            }
            if (next != -1) {
                gridPrev[next] = prev;
            }
        }
    }

    /**
     * Angle from the unit to its current path node, or -1 without a path; type 17 aims 128 units
     * higher.
     */
    public static int angleToTarget(int unitIndex) {
        int path = BattleScreen.pathIds[unitIndex];
        if (path != -1) {
            int step = BattleScreen.pathSteps[unitIndex];
            int yOffset = 0;
            if (BattleScreen.unitTypes[unitIndex] == 17) {
                yOffset = -128;
            }
            return GameScreen2.angleOf(getTargetX(path, step) - BattleScreen.posX[unitIndex],
                    getTargetY(path, step) + yOffset - BattleScreen.posY[unitIndex]);
        }
        return -1;
    }

    /**
     * Advances past every node the unit stands exactly on; flag 0x1000 compares 128 units higher.
     */
    public static void skipReachedNodes(int unitIndex) {
        int path = BattleScreen.pathIds[unitIndex];
        if (path != -1) {
            int yOffset = 0;
            if ((BattleScreen.flags[unitIndex] & 0x1000) != 0) {
                yOffset = -128;
            }
            while (true) {
                int step = BattleScreen.pathSteps[unitIndex];
                int tx = getTargetX(path, step);
                int ty = getTargetY(path, step) + yOffset;
                if (BattleScreen.posX[unitIndex] != tx || BattleScreen.posY[unitIndex] != ty) {
                    return;
                }
                advancePath(unitIndex);
            }
        }
    }

    /**
     * Drops the timed message, shows the sticky one again and marks the status bar for redraw.
     */
    public void cancelSelection() {
        if (timedMessage != -1) {
            timedMessage = -1;
            if (stickyMessage != -1)
                showMessage(stickyMessage, null, Integer.MAX_VALUE, world.boardScore);
            looping = true;
        }
    }

    /**
     * Binds this sprite to the sheet loaded with id pTypeIndex, with either one part pIndex or the
     * parts in fArr, starting at animation 0, frame 0.
     */
    public void initUnit(int[] pUnitIndexList, int pTypeIndex, int fArr[], int pIndex, int pOffsetIndex,
            boolean[] unused, boolean pNeedsRedraw) {
        unitIndexList = pUnitIndexList;
        needsRedraw = pNeedsRedraw;
        // A type id that is not loaded gives sheetId -1.
        sheetId = findSlot(pTypeIndex);
        // A single part goes through the reused one-slot array, so later calls overwrite earlier
        // single-part settings.
        if (fArr == null) {
            indexBuffer[0] = pIndex;
            frameIndexes = indexBuffer;
        } else {
            frameIndexes = fArr;
        }
        height = 0;
        isRunning = false;
        finished = true;
        offsetIndex = pOffsetIndex;
        setFrame(0);
    }

    /**
     * Points the shared handle at animation icon of sheet 9 and draws it.
     */
    private void drawIcon(Graphics g, int x, int y, int icon, int anchor) {
        sheetLayer.initUnit(null, 9, null, icon, 0, null, false);
        sheetLayer.drawSprites(g, x, y, anchor);
    }

    public TileSheet(InputStream inputstream) throws IOException {
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // A signed 16-bit count, then that many readUTF strings.
        count = datainputstream.readShort();
        texts = new String[count];
        for (int i = 0; i < count; i++) {
            texts[i] = datainputstream.readUTF();
        }
    }

    /**
     * Loads a PNG; unless single is set, decodes one image per palette variant into frameImages[0]
     * and releases the raw bytes, keeping them for later recolouring otherwise.
     */
    public TileSheet(InputStream inputstream, int size, int unused, byte paletteTable[], boolean single) {
        readChunks(inputstream, size, unused, paletteTable);
        if (!single) {
            mode = 0;
            baseline = 0;
            frameImages = new Image[4][];
            // Only row 0 gets images; rows 1 to 3 stay null.
            for (int j1 = 0; j1 < 4; j1++) {
                if (0 == j1) {
                    frameImages[0] = new Image[frameLimit];
                    mode = 0;
                    for (int k1 = 0; k1 < frameLimit; k1++) {
                        // pixelData is recoloured in place, so each step converts from the
                        // previous variant: 0 to 0, then 0 to 1, 1 to 2, and so on.
                        applyPalette(baseline, k1);
                        baseline = k1;
                        frameImages[0][k1] = Image.createImage(pixelData, 0, pixelData.length);
                    }
                } else {
                    frameImages[j1] = null;
                }
            }
            pixelData = null;
            paletteData = null;
            System.gc();
            sheetImage = frameImages[0][0];
        } else {
            // Single mode keeps pixelData and paletteData so setFrameImage can recolour later.
            sheetImage = Image.createImage(pixelData, 0, pixelData.length);
            System.gc();
        }
        // Variant 0 is current again; in single mode pixelData is still unchanged.
        mode = 0;
        baseline = 0;
    }

    /**
     * Switches to palette variant frame: recolours and decodes when raw data is kept, or picks the
     * decoded image otherwise.
     */
    public void setFrameImage(int frame) {
        if (frame != this.baseline || sheetImage == null) {
            // The old image is released before decoding so both are not held at once.
            if (pixelData != null && paletteData != null) {
                sheetImage = null;
                System.gc();
                applyPalette(this.baseline, frame);
                sheetImage = Image.createImage(pixelData, 0, pixelData.length);
            } else {
                sheetImage = frameImages[0][frame];
            }
            // Records the variant now in pixelData, which the next applyPalette needs as its
            // start.
            this.baseline = frame;
        }
    }

    /**
     * Handles key 8 once the bars have settled: pages or closes a dialog, or otherwise runs the
     * queue in skip mode or forwards a pending command.
     */
    public void handleKey(int key) {
        if (isPanelSettled()) {
            if (dialogOpen) {
                // Key 8 on the last page closes the dialog.
                if (key == 8 && scrollIndex + visibleRows >= lines.length) {
                    dialogTextId = -1;
                    dialogOpen = false;
                }
                // Pages forward keeping one line of overlap; 3 visible of 10 lines give 0, 2, 4,
                // 6, 7.
                scrollIndex = Math.min(lines.length - visibleRows, scrollIndex + visibleRows - 1);
                if (scrollIndex < 0) {
                    scrollIndex = 0;
                    return;
                }
            } else if (key == 8) {
                // Skipping is refused while any queue entry is under 1000 ms old.
                if (BattleScreen.pendingCommand == -1) {
                    if (isCooldownOver()) {
                        runScript(true, true);
                        return;
                    }
                } else {
                    dialogTextId = -1;
                    GameScreen2.instance.onCommand(116, -1, null);
                }
            }
        }
    }

    /**
     * Converts a rectangle in 1/16-pixel units to a clamped range of grid cells: x 5000 is tile
     * 19, column 4. gridSkip steps from one row's end to the next row's start.
     */
    private static void setBounds(int x, int y, int w, int h) {
        if (x < 0)
            gridMinCol = 0;
        else
            gridMinCol = x >> 2 >> 8;
        if (y < 0)
            gridMinRow = 0;
        else
            gridMinRow = y >> 2 >> 8;
        if (x + w < mapTilesW << 8)
            gridMaxCol = x + w >> 2 >> 8;
        else
            gridMaxCol = gridCols - 1;
        if (y + h >= mapTilesH << 8)
            gridMaxRow = gridRows - 1;
        else
            gridMaxRow = y + h >> 2 >> 8;
        // gridCursor starts at the top-left cell and is advanced by the walks that follow.
        gridCursor = gridMinCol + gridMinRow * gridCols;
        gridSkip = gridCols - (gridMaxCol - gridMinCol) - 1;
    }

    private static boolean isInside(int x, int y) {
        if (x >= 0 && x < mapTilesW && y >= 0 && y < mapTilesH)
            return true;
        else
            return false;
    }

    /**
     * Open means both bars have a non-zero target.
     */
    public static boolean isPanelOpen() {
        return targetBottom != 0 && targetTop != 0;
    }

    public static boolean isTutorialActive() {
        return checkpointPending && BattleScreen.phase == 2;
    }

    public static boolean isPanelSettled() {
        return curBottom == targetBottom && curTop == targetTop;
    }

    /**
     * Selectable means the slot is in use and its state is none of 0, 14, 15 or 16.
     */
    public static boolean isSelectable(int index) {
        int state = BattleScreen.states[index];
        return BattleScreen.unitTypes[index] != -1 && state != 14 && state != 16 && state != 0 && state != 15;
    }

    /**
     * True when the type 0 box at (x, y + altitude) lies inside the target's box and altitude
     * equals the target's altitude plus its animFrames.
     */
    public static boolean overlaps(int x, int y, int altitude, int targetIndex) {
        int footY = y + altitude;
        int sourceBounds[] = GameScreen2.spriteMaps[0];
        int targetBounds[] = GameScreen2.spriteMaps[BattleScreen.unitTypes[targetIndex]];
        int targetFootY = BattleScreen.posY[targetIndex] + BattleScreen.altitudes[targetIndex];
        if (BattleScreen.altitudes[targetIndex] + BattleScreen.animFrames[targetIndex] == altitude
                && x + sourceBounds[0] >= BattleScreen.posX[targetIndex] + targetBounds[0]
                && x + sourceBounds[2] <= BattleScreen.posX[targetIndex] + targetBounds[2]
                && footY + sourceBounds[1] >= targetFootY + targetBounds[1]
                && footY + sourceBounds[3] <= targetFootY + targetBounds[3])
            return true;
        return false;
    }

    /**
     * Finds a free slot in the range for type (1, 2 or 3), starting at that range's cursor and
     * wrapping; other types give -1. It loops until a free slot appears, so the range must have
     * one.
     */
    public static int allocSlot(int type) {
        int first;
        int limit;
        int nextId;
        switch (type) {
        case 1:
            first = 0;
            limit = 240;
            nextId = nextIdA;
            break;

        case 2:
            first = 240;
            nextId = nextIdB;
            limit = 270;
            break;

        case 3:
            first = 270;
            limit = 290;
            nextId = nextIdC;
            break;

        default:
            return -1;
        }
        while (BattleScreen.unitTypes[nextId] != -1) {
            if (++nextId >= limit)
                nextId = first;
        }

        // The cursor moves one past the slot found, wrapping to the range start.
        int following = nextId + 1;
        int after;
        if (following >= limit)
            after = first;
        else
            after = following;
        switch (type) {
        case 1:
            nextIdA = after;
            break;

        case 2:
            nextIdB = after;
            break;

        case 3:
            nextIdC = after;
            break;
        }
        return nextId;
    }

    /**
     * Searches cells within 900 of the focus unit. A type 6 unit in state 7 within 512 in the
     * facing quarter (262144 is 512 squared) sets BattleScreen.debugMode and returns -1. Otherwise
     * it considers units below 240 without flag 0x400 and with a non-zero GameScreen2.values entry, inside
     * the facing wedge and weapon range (512 unarmed). It picks the highest score, then the
     * nearest.
     */
    public static int findTarget() {
        int best = -1;
        int index = BattleScreen.focusIndex;
        int originX = BattleScreen.posX[index];
        // Both origin and candidates are raised by 257 units, which cancels in the differences.
        int originY = BattleScreen.posY[index] - 257;
        int dir = getDirectionIndex(index);
        int bestScore = -1;
        int bestDist = -1;
        int width;
        // The weapon's range comes from tileMaps[weapon - 77][3]; without a weapon, 512.
        if (BattleScreen.frameIds[index] != -1)
            width = GameScreen2.tileMaps[BattleScreen.frameIds[index] - 77][3];
        else
            width = 512;
        // Searches a 1800-unit square around the focus unit, then walks its cells.
        centerOn(index, 900);
        int minX = gridMinCol;
        int y = gridMinRow;
        int maxX = gridMaxCol;
        int maxY = gridMaxRow;
        int structId = gridCursor;
        while (y <= maxY) {
            int x = minX;
            while (x <= maxX) {
                for (int k = gridHeads[structId]; k != -1; k = gridNext[k]) {
                    // Slots from 240 up are skipped, as is the focus unit.
                    if (k < 240 && k != -1 && k != index) {
                        if (BattleScreen.unitTypes[k] == 6 && BattleScreen.states[k] == 7) {
                            int diffx = BattleScreen.posX[k] - BattleScreen.posX[index];
                            int diffy = BattleScreen.posY[k] - BattleScreen.posY[index];
                            // Within 512 and in the quarter the focus unit faces.
                            if (diffx * diffx + diffy * diffy <= 262144
                                    && getDirectionIndex(index) == (GameScreen2.angleOf(diffx, diffy) + 32 & 0xff) >> 6) {
                                BattleScreen.debugMode = true;
                                return -1;
                            }
                        } else if ((BattleScreen.flags[k] & 0x400) == 0) {
                            int val = GameScreen2.values[BattleScreen.unitTypes[k]];
                            if (val != 0) {
                                int diffx = BattleScreen.posX[k] - originX;
                                int diffy = BattleScreen.posY[k] - 257 - originY;
                                boolean shouldAttack;
                                // The wedge for each quarter: 0 is within about 63 degrees of +x,
                                // 1 is positive y, 2 negative x, 3 negative y.
                                switch (dir) {
                                case 0:
                                    shouldAttack = diffy >= -2 * diffx && diffy <= 2 * diffx;
                                    break;

                                case 1:
                                    shouldAttack = 2 * diffy >= -diffx && 2 * diffy >= diffx;
                                    break;

                                case 2:
                                    shouldAttack = diffy <= -2 * diffx && diffy >= 2 * diffx;
                                    break;

                                default:
                                    shouldAttack = 2 * diffy <= -diffx && 2 * diffy <= diffx;
                                    break;
                                }
                                if (shouldAttack) {
                                    int d = diffx * diffx + diffy * diffy;
                                    // Higher value wins; ties go to the smaller squared distance.
                                    if (d <= width * width
                                            && (best == -1 || val > bestScore || val == bestScore && d < bestDist)) {
                                        bestScore = val;
                                        best = k;
                                        bestDist = d;
                                    }
                                }
                            }
                        }
                    }
                }
                x++;
                structId++;
            }
            y++;
            // Moves the cell index from this row's end to the next row's start.
            structId += gridCols - (maxX - minX) - 1;
        }
        // Cleared when no trigger unit was found.
        BattleScreen.debugMode = false;
        return best;
    }

    /**
     * Tests the GameScreen2.animMaps box (x, y, width, height offsets) against the screen. The
     * box grows upward by a linked sprite's bounds height (mode, set in updateBounds), by
     * animFrames >> 4 with flag 0x1000, or by flagged × 16 for type 18.
     */
    public static boolean isOnScreen(int unitIndex) {
        int unitType = BattleScreen.unitTypes[unitIndex];
        int bounds[] = GameScreen2.animMaps[unitType];
        int boundX = fixedToScreenX(BattleScreen.posX[unitIndex]) + bounds[0];
        int boundY = fixedToScreenY(BattleScreen.posY[unitIndex]) + bounds[1];
        int boundW = bounds[2];
        int boundH = bounds[3];
        if (unitType != 18) {
            if ((BattleScreen.flags[unitIndex] & 0x1000) == 0) {
                if (unitIndex < 240 && BattleScreen.linkedSprite[unitIndex] != -1) {
                    int diff = BattleScreen.unitObjects[BattleScreen.linkedSprite[unitIndex]].mode;
                    boundH += diff;
                    boundY -= diff;
                }
            } else {
                boundY -= BattleScreen.animFrames[unitIndex] >> 4;
            }
        } else {
            boundH += BattleScreen.flagged[unitIndex] << 4;
            boundY -= BattleScreen.flagged[unitIndex] << 4;
        }

        // Boxes touching the left or top edge count as visible because of >= 0.
        return boundX + boundW >= 0 && boundX < 0 + viewWidth && boundY + boundH >= 0 && boundY < 0 + viewHeight;
    }

    /**
     * Follows the centre of cameraTarget when set: its position minus half its height from
     * GameScreen2.animMaps, converted to 1/16 pixel. Gradual moves go 10 pixels per call
     * towards the target and snap once within 10 pixels (100 is 10 squared). Instant moves jump at
     * once.
     */
    public static void updateCamera() {
        if (cameraTarget != -1) {
            cameraX = BattleScreen.posX[cameraTarget];
            cameraY = BattleScreen.posY[cameraTarget]
                    - ((GameScreen2.animMaps[BattleScreen.unitTypes[cameraTarget]][3] / 2) << 4);
        }
        // Screen offset from the view centre to the aim point, with shake added back so shaking
        // does not make the camera chase.
        int diffx = fixedToScreenX(cameraX) - (0 + (viewWidth >> 1)) + shakeOffsetX;
        boolean isMoving = false;
        int diffy = fixedToScreenY(cameraY) - (0 + (viewHeight >> 1)) + shakeOffsetY;
        if (diffx != 0 || diffy != 0) {
            if (!cameraInstant) {
                // 100 is 10 squared; further away, it moves 10 pixels along the angle using
                // sinFixed for x and cosFixed for y, each shifted down 16 bits.
                if (diffx * diffx + diffy * diffy > 100) {
                    int dir = GameScreen2.angleOf(diffx, diffy);
                    isMoving = scrollBy(10 * GameScreen2.sinFixed(dir) >> 16, 10 * GameScreen2.cosFixed(dir) >> 16);
                } else {
                    scrollBy(diffx, diffy);
                    isMoving = false;
                }
            } else {
                // Instant moves cover the whole distance; isMoving is false once clamped at the
                // map edge.
                isMoving = scrollBy(diffx, diffy);
            }
        }
        // When no movement happened, the camera is done: cameraPending clears and gradual mode
        // returns to instant.
        if (!isMoving) {
            cameraPending = false;
            if (!cameraInstant) {
                cameraInstant = true;
                int index = BattleScreen.focusIndex;
                // Focus state 29 ends the level once a gradual move completes.
                if (BattleScreen.states[index] == 29)
                    world.queueEndLevel();
            }
        }
    }

    /**
     * Loads a sprite sheet into the first free slot and appends its tiles, animations and frames
     * to the shared tables. Ids must be unique, and a slot must be free.
     */
    public static void loadSheet(InputStream inputstream, int size, int id, int variant) throws IOException {
        int slot;
        for (slot = 0; slot < 15 && ids[slot] != -1; slot++) {
        }
        ids[slot] = id;
        DataInputStream data = new DataInputStream(inputstream);
        // Four header bytes are skipped before the 16-bit image size.
        data.read();
        data.read();
        data.readUnsignedByte();
        data.readUnsignedByte();
        int imageSize = data.readUnsignedShort();
        sheets[slot] = new TileSheet(data, imageSize, variant, null, false);
        // Tile count, then per tile 8 bytes of geometry, a count byte and 4 bytes per extra entry,
        // skipped.
        tileCounts[slot] = data.readUnsignedShort();
        tileStarts[slot] = tileTotal;
        tileTotal += tileCounts[slot];
        // Bytes left after the 8 header bytes, the image and the tile count; tile and animation
        // reads subtract from it to find the end.
        int remaining = size - 1 - 1 - 1 - 1 - 2 - imageSize - 2;
        for (int t = tileStarts[slot]; t < tileTotal; t++) {
            tileWidths[t] = data.readByte();
            tileHeights[t] = data.readByte();
            tileXs[t] = data.readByte();
            tileYs[t] = data.readByte();
            regionWidths[t] = data.readByte();
            regionHeights[t] = data.readByte();
            regionXs[t] = data.readByte();
            regionYs[t] = data.readByte();
            int extra = data.read();
            data.skip(extra * 4);
            remaining -= 9 + extra * 4;
        }
        // One byte after the tiles is read and skipped.
        int left = remaining - 1;
        data.read();
        animCounts[slot] = 0;
        int anim = animTotal;
        animStarts[slot] = animTotal;
        // Animations run until the byte budget is used: a frame count byte, then 5 bytes per
        // frame.
        while (left > 0) {
            animTotal++;
            animCounts[slot]++;
            frameCounts[anim] = data.readByte();
            frameStarts[anim] = frameTotal;
            frameTotal += frameCounts[anim];
            left--;
            for (int f = frameStarts[anim]; f < frameTotal; f++) {
                left -= 5;
                frameDxs[f] = data.readByte();
                frameDys[f] = data.readByte();
                frameTiles[f] = data.readShort();
                // Stored delays are in units of 50 ms.
                frameDelays[f] = data.readUnsignedByte() * 50;
            }
            anim++;
        }
        loadedSheets++;
    }

    /**
     * Unloads the sheet with id and compacts every shared table, lowering the starts of other
     * sheets that lay after it.
     */
    public static void unloadSheet(int id) {
        byte freeSheet = findSlot(id);
        if (freeSheet != -1) {
            ids[freeSheet] = -1;
            sheets[freeSheet] = null;

            // Removes the sheet's tile block from all eight tile arrays.
            int tileStart = tileStarts[freeSheet];
            int tiles = tileCounts[freeSheet];
            shiftBytes(tileWidths, tileStart, tiles);
            shiftBytes(tileHeights, tileStart, tiles);
            shiftBytes(regionXs, tileStart, tiles);
            shiftBytes(regionYs, tileStart, tiles);
            shiftBytes(regionWidths, tileStart, tiles);
            shiftBytes(regionHeights, tileStart, tiles);
            shiftBytes(tileXs, tileStart, tiles);
            shiftBytes(tileYs, tileStart, tiles);
            for (int i = 0; i < 15; i++) {
                if (tileStarts[i] > tileStart) {
                    tileStarts[i] -= tiles;
                }
            }
            tileTotal -= tiles;

            int animStart = animStarts[freeSheet];
            int anims = animCounts[freeSheet];
            int frames = 0;
            // Frames of the removed animations are contiguous from frameStart, so their total is
            // the block size.
            int frameStart = frameStarts[animStart];
            for (int i = animStart; i < animStart + anims; i++)
                frames += frameCounts[i];
            int anim = animStart + anims;
            shiftBytes(frameDxs, frameStart, frames);
            shiftBytes(frameDys, frameStart, frames);
            shiftInts(frameTiles, frameStart, frames);
            shiftInts(frameDelays, frameStart, frames);
            // Later animations' frame starts are lowered before frameStarts itself is shifted,
            // since shifting first would move the entries being adjusted.
            for (; anim < animTotal; anim++) {
                if (frameStarts[anim] > frameStart)
                    frameStarts[anim] -= frames;
            }
            frameTotal -= frames;
            shiftBytes(frameCounts, animStart, anims);
            shiftInts(frameStarts, animStart, anims);
            for (int i = 0; i < 15; i++) {
                if (animStarts[i] > animStart)
                    animStarts[i] -= anims;
            }
            animTotal -= anims;
            loadedSheets--;
        }
    }

    /**
     * Appends every unit in the cells of the last setBounds rectangle to outArray and returns the
     * count; outArray must be large enough.
     */
    private static int collectUnits(int outArray[]) {
        int found = 0;
        int row = gridMinRow;
        while (row <= gridMaxRow) {
            for (int col = gridMinCol; col <= gridMaxCol; col++) {
                // Walks one cell's linked list.
                int unit = gridHeads[gridCursor];
                while (unit != -1) {
                    outArray[found] = unit;
                    unit = gridNext[unit];
                    found++;
                }
                gridCursor++;
            }
            row++;
            gridCursor += gridCols - (gridMaxCol - gridMinCol) - 1;
        }
        return found;
    }

    /**
     * Finds a unit stacked directly on or under unit i: same x and ground point, with altitudes
     * one terrain step apart. Only slots below 240 whose flags share a bit with mask count.
     */
    public static int findUnitNear(int i, boolean above, int mask) {
        centerOn(i, 512);
        int x = BattleScreen.posX[i];
        int y = BattleScreen.posY[i];
        int h = BattleScreen.altitudes[i];
        int step = getTerrainCost(i);
        int row = gridMinRow;
        while (row <= gridMaxRow) {
            for (int col = gridMinCol; col <= gridMaxCol; col++) {
                for (int other = gridHeads[gridCursor]; other != -1; other = gridNext[other]) {
                    // With above, the other's altitude is i's altitude plus i's step; otherwise
                    // i's altitude is the other's plus the other's step.
                    if (other != i && other < 240 && (BattleScreen.flags[other] & mask) != 0
                            && x == BattleScreen.posX[other]
                            && y + h == BattleScreen.posY[other] + BattleScreen.altitudes[other]
                            && (!above ? h == BattleScreen.altitudes[other] + getTerrainCost(other)
                                    : h + step == BattleScreen.altitudes[other])) {
                        return other;
                    }
                }
                gridCursor++;
            }
            row++;
            gridCursor += gridCols - (gridMaxCol - gridMinCol) - 1;
        }
        return -1;
    }

    /**
     * Deals each unit below 240 with flag 0x20 touching index damage equal to its own
     * BattleScreen.frameCounts value.
     */
    public static void damageTouching(int index) {
        centerOn(index, 256);
        for (int row = gridMinRow; row <= gridMaxRow; row++) {
            for (int col = gridMinCol; col <= gridMaxCol; col++) {
                for (int other = gridHeads[gridCursor]; other != -1; other = gridNext[other]) {
                    if (other < 240 && other != index && (BattleScreen.flags[other] & 0x20) != 0
                            && BattleScreen.isTouching(other, index, 0)) {
                        world.damage(other, BattleScreen.frameCounts[other]);
                    }
                }
                gridCursor++;
            }
            gridCursor += gridCols - (gridMaxCol - gridMinCol) - 1;
        }
    }

    // Runs the queued script commands; with skip set, waits are skipped
    public void runScript(boolean skip, boolean processTime) {
        // Skip mode first waits until every entry is at least 1000 ms old, when processTime is
        // set, then lets every unit below 240 process its action.
        if (skip) {
            if (processTime) {
                long cTime = GameScreen2.getTime();
                for (int k = 0; k < queueSize; k++)
                    if (cTime - startTimes[k] < 1000)
                        return;
            }
            for (int j = 0; j < 240; j++)
                world.processAction(j);
        }
        // During a replay only the entry at lineHeight runs.
        boolean flagb = restoring;
        int i = 0;
        while (i < queueSize) {
            if (flagb && i != lineHeight) {
                i++;
                continue;
            }
            // Runs the entry's commands until one waits, which moves on to the next entry, or the
            // script ends, which removes the entry so the entry moved into i runs next.
            while (true) {
                int pos = queuePositions[i];
                // Skipping stops at a dialog (12) or a panel close (11), so these run normally.
                if (skip && (scriptData[pos] == 12 || scriptData[pos] == 11))
                    skip = false;
                int step = queuePositions[i];
                int focus = BattleScreen.focusIndex;
                // length is the command size in bytes; commands 10, 11 and 18 to 22 are one byte.
                int length = 1;
                switch (scriptData[step]) {
                // Opcode 0 moves a unit to tile (x, y); a final 0 waits until its actionState
                // becomes 43. A missing or unselectable unit finishes the command.
                case 0: {
                    int targetIndex = scriptData[step + 3] & 0xff;
                    length = 5;
                    if (BattleScreen.unitTypes[targetIndex] != -1 && isSelectable(targetIndex)) {
                        if (!activated[i]) {
                            world.moveUnitTo(targetIndex, toFixed(scriptData[step + 1]), toFixed(scriptData[step + 2]));
                            if (scriptData[step + 4] == 0)
                                activated[i] = true;
                        } else if (BattleScreen.actionStates[targetIndex] == 43) {
                            activated[i] = false;
                        }
                        if (skip)
                            world.processAction(targetIndex);
                        break;
                    }
                    activated[i] = false;
                    break;
                }

                // Opcode 3 waits n * 100 ms; 15 waits 1.5 s.
                case 3:
                    length = 2;
                    if (!activated[i]) {
                        waitTimes[i] = GameScreen2.getTime() + (scriptData[step + 1] & 0xff) * 100;
                        activated[i] = true;
                        break;
                    }
                    if (GameScreen2.getTime() >= waitTimes[i])
                        activated[i] = false;
                    break;

                // Opcode 4 freezes and 13 unfreezes a unit; target 255 applies it to every
                // selectable unit with flag 0x20.
                case 4:
                case 13: {
                    length = 2;
                    boolean froze = scriptData[step] == 4;
                    int target = scriptData[step + 1] & 0xff;
                    if (target != 255 && isSelectable(target)) {
                        world.setFrozen(target, froze);
                        if (skip && froze) {
                            if (BattleScreen.unitTypes[target] != 21) {
                                if (BattleScreen.unitTypes[target] == 73)
                                    world.refreshSlot(target, true);
                                break;
                            }
                            world.advanceUnit(target, true);
                            if (BattleScreen.hoverIndex == target)
                                world.checkTarget();
                        }
                        break;
                    }
                    for (int j = 0; target == 255 && j < 240; j++)
                        if ((BattleScreen.flags[j] & 0x20) != 0 && isSelectable(j))
                            world.setFrozen(j, froze);
                    break;
                }

                // Opcode 5 deals damage to a unit; type 6 also gets setUnitState.
                case 5: {
                    length = 3;
                    int target = scriptData[step + 2] & 0xff;
                    if (BattleScreen.unitTypes[target] != -1 && isSelectable(target)) {
                        world.damage(target, scriptData[step + 1] & 0xff);
                        if (BattleScreen.unitTypes[target] == 6)
                            world.setUnitState(target, true);
                    }
                    break;
                }

                // Opcode 6 has a shooter fire at a target; skipping applies the weapon's damage
                // directly, sparing the focus unit.
                case 6: {
                    length = 3;
                    int shooter = scriptData[step + 2] & 0xff;
                    if (BattleScreen.unitTypes[shooter] != -1 && isSelectable(shooter)) {
                        int target = scriptData[step + 1] & 0xff;
                        if (BattleScreen.unitTypes[target] != -1) {
                            if (skip) {
                                if (BattleScreen.frameIds[shooter] != -1 && target != focus)
                                    world.damage(target, GameScreen2.tileMaps[BattleScreen.frameIds[shooter] - 77][0]);
                                break;
                            }
                            world.fireWeapon(shooter, target);
                        }
                    }
                    break;
                }

                // Opcode 7 aims the camera at a tile corner; mode 1 waits for the move unless
                // skipping, and skipping or mode 0 jumps.
                case 7: {
                    length = 4;
                    if (activated[i] && !skip) {
                        if (!cameraPending)
                            activated[i] = false;
                        break;
                    }
                    if (scriptData[step + 3] == 1) {
                        activated[i] = true;
                        cameraPending = !skip;
                    }
                    // A fixed aim point stops any unit following.
                    cameraTarget = -1;
                    cameraX = (scriptData[step + 1] & 0xff) << 8;
                    cameraY = (scriptData[step + 2] & 0xff) << 8;
                    cameraInstant = skip || scriptData[step + 3] == 0;
                    if (cameraInstant)
                        setView(cameraX, cameraY);
                    break;
                }

                // Opcode 8 makes the camera follow a unit, with the same waiting rules as opcode
                // 7.
                case 8: {
                    length = 3;
                    if (activated[i] && !skip) {
                        if (!cameraPending)
                            activated[i] = false;
                        break;
                    }
                    if (scriptData[step + 2] == 1) {
                        activated[i] = true;
                        cameraPending = !skip;
                    }
                    cameraTarget = scriptData[step + 1] & 0xff;
                    cameraInstant = skip || scriptData[step + 2] == 0;
                    if (cameraInstant)
                        moveToUnit(cameraTarget);
                    break;
                }

                // Opcode 10 opens the bars; a focus unit in state 18 with actionState 43 is
                // switched to state 1.
                case 10:
                    setMode(true, false);
                    if (BattleScreen.states[BattleScreen.focusIndex] == 18
                            && BattleScreen.actionStates[BattleScreen.focusIndex] == 43)
                        world.changeState(BattleScreen.focusIndex, 1, -1);
                    break;

                case 11:
                    setMode(false, false);
                    break;

                // Opcode 12 opens dialog text, waiting until handleKey closes it; afterwards the
                // speaker's pending value is reset unless it is 255.
                case 12: {
                    length = 3;
                    int targetIndex = scriptData[step + 2] & 0xff;
                    if (!activated[i]) {
                        int index = scriptData[step + 1] & 0xff;
                        if (index != dialogTextId) {
                            // Before opening a new text, every unit whose linkedSprite is 2 has
                            // its pending value reset.
                            for (int j = 0; j < 240; j++)
                                if (BattleScreen.linkedSprite[j] == 2)
                                    BattleScreen.setPendingValue(j, -1);
                            openMenu(index, scriptData[step + 2] & 0xff, world.boardScore);
                        }
                        dialogOpen = true;
                        activated[i] = true;
                        break;
                    }
                    if (!dialogOpen) {
                        if (targetIndex != 255)
                            BattleScreen.setPendingValue(targetIndex, -1);
                        activated[i] = false;
                    }
                    break;
                }

                // Opcode 14 activates a unit.
                case 14: {
                    int target = scriptData[step + 1] & 0xff;
                    length = 2;
                    if (BattleScreen.unitTypes[target] != -1 && isSelectable(target))
                        world.activateUnit(target);
                    break;
                }

                // Opcode 15 sets the focus unit's weapon; n gives 77 + n - 1 and 0 removes it. The
                // top bar is marked for redraw.
                case 15:
                    length = 2;
                    if (scriptData[step + 1] != 0) {
                        int weapon = 77 + scriptData[step + 1] - 1;
                        BattleScreen.frameIds[focus] = weapon;
                    } else {
                        BattleScreen.frameIds[focus] = -1;
                    }
                    world.changeState(focus, BattleScreen.states[focus], BattleScreen.facing[focus]);
                    needsRedraw = true;
                    break;

                case 16:
                    length = 2;
                    showMessage(scriptData[step + 1] & 0xff, null, Integer.MAX_VALUE, world.boardScore);
                    break;

                // Opcode 17 moves a unit to a tile offset, keeping its sub-tile offset from the
                // anchor unit, with opcode 0's waiting rule.
                case 17: {
                    int mover = scriptData[step + 1] & 0xff;
                    int anchorUnit = scriptData[step + 2] & 0xff;
                    length = 6;
                    if (BattleScreen.unitTypes[mover] != -1) {
                        if (!activated[i]) {
                            world.moveUnitTo(mover,
                                    toFixed(scriptData[step + 3])
                                            + GameScreen2.fixedFloor(BattleScreen.posX[mover] - BattleScreen.posX[anchorUnit] + 128),
                                    toFixed(scriptData[step + 4])
                                            + GameScreen2.fixedFloor(BattleScreen.posY[mover] - BattleScreen.posY[anchorUnit] + 128));
                            BattleScreen.gainTable[mover] = scriptData[step + 2] & 0xff;
                            if (scriptData[step + 5] == 0)
                                activated[i] = true;
                        } else if (BattleScreen.actionStates[mover] == 43) {
                            activated[i] = false;
                        }
                        if (skip)
                            world.processAction(mover);
                        break;
                    }
                    activated[i] = false;
                    break;
                }

                case 18:
                    world.setCooldown(1);
                    break;

                case 19:
                    GameScreen2.instance.saveGame(1);
                    break;

                case 20:
                    world.advanceStage();
                    break;

                // Opcode 21 records the checkpoint: script and position of this command, outside
                // replays.
                case 21:
                    if (!restoring) {
                        frameLimit = queueScripts[i];
                        offsetIndex = step;
                        checkpointPending = false;
                    }
                    break;

                // Opcode 22 marks a checkpoint pending, or during a replay restores the saved
                // state.
                case 22:
                    if (!restoring) {
                        checkpointPending = true;
                        break;
                    }
                    saveState();
                    break;

                default:
                    break;
                }
                // Finished commands and every command under skipping move to the next.
                if (!activated[i] || skip) {
                    queuePositions[i] += length;
                    activated[i] = false;
                }
                // A replay stops at opcode 22.
                if (flagb && scriptData[pos] == 22)
                    break;
                // A finished script is removed, and i stays on the entry moved into its place.
                if (queuePositions[i] >= queueEnds[i]) {
                    removeQueued(i);
                    break;
                }
                // A waiting command leaves this entry for the next call.
                if (activated[i]) {
                    i++;
                    break;
                }
            }
        }
    }

    /**
     * Opens dialog text selIndex from the string table menuId, wrapped 14 pixels narrower than the
     * screen.
     */
    public void openMenu(int selIndex, int unitIndex, int menuId) {
        TileSheet lc = GameScreen2.instance.getTile(58);
        int rowHeight = lc.lineHeight - 0;
        TileSheet lc1 = GameScreen2.instance.getSprite(menuId);
        dialogTextId = selIndex;
        scrollIndex = 0;
        // Rows that fit in the bottom bar: line height 9 gives 3.
        visibleRows = 29 / rowHeight;
        // A missing text id shows a fixed placeholder line.
        if (lc1.count <= selIndex)
            lines = new String[] { "no text available" };
        else
            lines = lc.wrapText(lc1.getText(selIndex), viewWidth - 14);
        // 255 means no speaking unit; otherwise the unit gets pending value 2 and alerts those
        // nearby.
        if (unitIndex != 255) {
            BattleScreen.setPendingValue(unitIndex, 2);
            world.alertNearby(unitIndex);
        }
    }

    /**
     * Shows text textId from table menuId wrapped at the bottom; duration Integer.MAX_VALUE makes
     * it sticky, others timed.
     */
    public static void showMessage(int textId, String insert, int duration, int menuId) {
        // Repeating the current timed message is ignored; sticky messages are always replaced.
        if (textId != -1 && (textId != timedMessage && duration != Integer.MAX_VALUE || duration == Integer.MAX_VALUE)) {
            if (duration == Integer.MAX_VALUE)
                stickyMessage = textId;
            else
                timedMessage = textId;
            TileSheet lc = GameScreen2.instance.getTile(58);
            String message = GameScreen2.instance.getSprite(menuId).getText(textId);
            // insert fills the text's first % placeholder.
            if (insert != null)
                message = formatString(message, new String[] { insert });
            messageLines = lc.wrapText(message, viewWidth - 14);
            // Duration -1 leaves no expiry time.
            if (duration != -1) {
                messageExpiry = GameScreen2.getTime() + duration;
                return;
            }
            messageExpiry = -1;
        }
    }

    /**
     * Draws text with its top-left at (x, y), then puts icon 22 centred over the first $ and 1
     * pixel higher.
     */
    private void drawLabel(Graphics g, int x, int y, String text, TileSheet font) {
        font.drawAlignedText(g, text, x, y, 0);

        int i = text.indexOf("$");

        if (i != -1) {
            String firstStr = text.substring(0, i);
            String middlePoint = text.charAt(i) + "";

            int iconX = x + font.measureText(firstStr) + font.measureText(middlePoint) / 2 - 1;
            sheetLayer.initUnit(null, 9, null, 22, 0, null, false);
            sheetLayer.drawSprites(g, iconX, y - 1, 1);
        }
    }

    /**
     * Jumps the view to aim point (x, y): resets the buffer origin, picks a tile origin near the
     * point clamped to the map, redraws the whole buffer, then scrolls the rest of the way.
     */
    public void setView(int x, int y) {
        scrollPixelX = 0;
        scrollPixelY = 0;
        int pivotX = GameScreen2.fixedToInt(x) - (bufferCols >> 1);
        tileY = Math.max(GameScreen2.fixedToInt(y) - (bufferRows >> 1), 0);
        // Clamping applies only when the map is at least as large as the buffer.
        if (mapTilesH >= bufferRows)
            tileY = Math.min(tileY, mapTilesH - bufferRows);
        tileX = Math.max(pivotX, 0);
        if (mapTilesW >= bufferCols)
            tileX = Math.min(tileX, mapTilesW - bufferCols);
        subX = 0;
        subY = 0;
        int cols = Math.min(mapTilesW, tileX + bufferCols) - tileX;
        int rows = Math.min(mapTilesH, tileY + bufferRows) - tileY;
        // Redraws every buffer tile from the map, the costly full refresh scrollBy avoids.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                drawTileAt(col + tileX, row + tileY, wrapX(col << 4), wrapY(row << 4), GameScreen2.getBackGraphics());
            }
        }

        // Moves by the remaining pixel offset so the point lands at the screen centre.
        scrollBy(fixedToScreenX(x) - (viewWidth >> 1), fixedToScreenY(y) - (viewHeight >> 1));
    }

    // Scrolls the view pixel by pixel, drawing the tiles that come into the wrap-around buffer
    private static boolean scrollBy(int dx, int dy) {
        // Clamps the new view so it stays in 0 to mapPixelWidth - viewWidth and turns it into a
        // pixel count to step.
        int stepX = Math.min(Math.max(tileX * 16 + subX + 16 + dx, 0), mapPixelWidth - viewWidth)
                - (tileX * 16 + subX + 16);
        int remaining = Math.abs(stepX);
        boolean movedX = remaining > 0;
        // Each pixel step draws that step's chunk of the incoming column, so a full column is
        // spread over 16 steps.
        while (remaining-- > 0) {
            if (stepX <= 0) {
                if (stepX < 0) {
                    int anchorX;
                    int anchorY;
                    int count;
                    // Moving left draws into the column entering on the left, or restores the
                    // column just past the right after a right move.
                    if (subX > 0) {
                        anchorX = tileX;
                        anchorY = tileY + rowChunkStarts[subX - 1];
                        count = rowChunkCounts[subX - 1];
                    } else {
                        anchorX = tileX - 1;
                        anchorY = tileY + rowChunkStarts[-subX];
                        count = rowChunkCounts[-subX];
                    }
                    // Buffer positions pass through wrapX and wrapY, so incoming tiles overwrite
                    // the outgoing tiles' place.
                    int baseX = (anchorX - tileX) * 16;
                    int baseY = (anchorY - tileY) * 16;
                    while (count-- > 0) {
                        if (isInside(anchorX, anchorY))
                            drawTileAt(anchorX, anchorY, wrapX(baseX), wrapY(baseY), GameScreen2.getBackGraphics());
                        baseY += 16;
                        anchorY++;
                    }
                    // At -15 the tile boundary is crossed: corner tiles are patched when the view
                    // is also partway through a vertical tile.
                    if (subX == -15) {
                        if (subY != 0) {
                            int pivotX;
                            int pivotY;
                            if (subY <= 0) {
                                pivotX = tileX + colChunkStarts[-subY] - 1;
                                pivotY = tileY + bufferRows - 1;
                            } else {
                                pivotX = tileX + colChunkStarts[subY] - 1;
                                pivotY = tileY;
                            }
                            if (isInside(pivotX, pivotY))
                                drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                        GameScreen2.getBackGraphics());
                            if (subY > 0) {
                                pivotX = tileX - 1;
                                pivotY = tileY + bufferRows;
                            } else {
                                pivotX = tileX - 1;
                                pivotY = tileY - 1;
                            }
                            if (isInside(pivotX, pivotY))
                                drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                        GameScreen2.getBackGraphics());
                        }
                        // A full tile moved: the tile origin shifts and the buffer origin moves 16
                        // pixels, wrapping.
                        subX = 0;
                        tileX--;
                        scrollPixelX -= 16;
                        if (scrollPixelX < 0)
                            scrollPixelX += bufferWidth;
                    } else {
                        // At the boundary with a partial vertical scroll, one corner tile is
                        // drawn.
                        if (subX == 0 && subY > 0) {
                            int pivotX = tileX;
                            int pivotY = tileY + bufferRows;
                            if (isInside(pivotX, pivotY))
                                drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                        GameScreen2.getBackGraphics());
                        }
                        subX--;
                    }
                }
                continue;
            }
            int anchorX;
            int anchorY;
            int count;
            // Moving right fills the column just beyond the buffer; returning from a left move
            // restores the rightmost column.
            if (subX < 0) {
                anchorX = tileX + bufferCols - 1;
                anchorY = tileY + rowChunkStarts[-subX - 1];
                count = rowChunkCounts[-subX - 1];
            } else {
                anchorX = tileX + bufferCols;
                anchorY = tileY + rowChunkStarts[subX];
                count = rowChunkCounts[subX];
            }
            int baseX = (anchorX - tileX) * 16;
            int baseY = (anchorY - tileY) * 16;
            while (count-- > 0) {
                if (isInside(anchorX, anchorY))
                    drawTileAt(anchorX, anchorY, wrapX(baseX), wrapY(baseY), GameScreen2.getBackGraphics());
                baseY += 16;
                anchorY++;
            }
            // At 15 the tile boundary is crossed; corner tiles are drawn for the rows above or
            // below.
            if (subX == 15) {
                if (subY != 0) {
                    int pivotX;
                    int pivotY;
                    if (subY <= 0) {
                        pivotX = tileX + colChunkStarts[-subY];
                        pivotY = tileY - 1;
                    } else {
                        pivotX = tileX + colChunkStarts[subY];
                        pivotY = tileY + bufferRows;
                    }
                    if (isInside(pivotX, pivotY))
                        drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                GameScreen2.getBackGraphics());
                    if (subY <= 0) {
                        pivotX = tileX + bufferCols;
                        pivotY = tileY + bufferRows - 1;
                    } else {
                        pivotX = tileX + bufferCols;
                        pivotY = tileY;
                    }
                    if (isInside(pivotX, pivotY))
                        drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                GameScreen2.getBackGraphics());
                } else {
                    int pivotX = tileX + bufferCols;
                    int pivotY = tileY;
                    if (isInside(pivotX, pivotY))
                        drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                GameScreen2.getBackGraphics());
                }
                // The tile origin moves right and the buffer origin advances 16 pixels, wrapping.
                subX = 0;
                tileX++;
                scrollPixelX += 16;
                if (scrollPixelX >= bufferWidth)
                    scrollPixelX -= bufferWidth;
                continue;
            }
            subX++;
        }

        // The vertical pass mirrors the horizontal one, using column chunks and the same corner
        // patches.
        int stepY = Math.min(Math.max(tileY * 16 + subY + 16 + dy, 0), mapPixelHeight - viewHeight)
                - (tileY * 16 + subY + 16);
        int remainingY = Math.abs(stepY);
        boolean movedY = remainingY > 0;
        while (remainingY-- > 0) {
            if (stepY <= 0) {
                if (stepY < 0) {
                    int anchorX;
                    int anchorY;
                    int count;
                    if (subY <= 0) {
                        anchorY = tileY - 1;
                        anchorX = tileX + colChunkStarts[-subY];
                        count = colChunkCounts[-subY];
                    } else {
                        anchorY = tileY;
                        anchorX = tileX + colChunkStarts[subY - 1];
                        count = colChunkCounts[subY - 1];
                    }
                    int baseX = (anchorX - tileX) * 16;
                    int baseY = (anchorY - tileY) * 16;
                    while (count-- > 0) {
                        if (isInside(anchorX, anchorY))
                            drawTileAt(anchorX, anchorY, wrapX(baseX), wrapY(baseY), GameScreen2.getBackGraphics());
                        baseX += 16;
                        anchorX++;
                    }
                    if (subY == -15) {
                        if (subX != 0) {
                            int pivotX;
                            int pivotY;
                            if (subX <= 0) {
                                pivotY = tileY + rowChunkStarts[-subX] - 1;
                                pivotX = tileX + bufferCols - 1;
                            } else {
                                pivotY = tileY + rowChunkStarts[subX] - 1;
                                pivotX = tileX;
                            }
                            if (isInside(pivotX, pivotY))
                                drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                        GameScreen2.getBackGraphics());
                            if (subX > 0) {
                                pivotY = tileY - 1;
                                pivotX = tileX + bufferCols;
                            } else {
                                pivotX = tileX - 1;
                                pivotY = tileY - 1;
                            }
                            if (isInside(pivotX, pivotY))
                                drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                        GameScreen2.getBackGraphics());
                        }
                        subY = 0;
                        tileY--;
                        scrollPixelY -= 16;
                        if (scrollPixelY < 0)
                            scrollPixelY += bufferHeight;
                    } else {
                        if (subY == 0 && subX > 0) {
                            int pivotX = tileX + bufferCols;
                            int pivotY = tileY;
                            if (isInside(pivotX, pivotY))
                                drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                        GameScreen2.getBackGraphics());
                        }
                        subY--;
                    }
                }
                continue;
            }
            int anchorX;
            int anchorY;
            int count;
            if (subY >= 0) {
                anchorY = tileY + bufferRows;
                anchorX = tileX + colChunkStarts[subY];
                count = colChunkCounts[subY];
            } else {
                anchorY = tileY + bufferRows - 1;
                anchorX = tileX + colChunkStarts[-subY - 1];
                count = colChunkCounts[-subY - 1];
            }
            int baseX = (anchorX - tileX) * 16;
            int baseY = (anchorY - tileY) * 16;
            while (count-- > 0) {
                if (isInside(anchorX, anchorY))
                    drawTileAt(anchorX, anchorY, wrapX(baseX), wrapY(baseY), GameScreen2.getBackGraphics());
                baseX += 16;
                anchorX++;
            }
            if (subY == 15) {
                if (subX != 0) {
                    int pivotX;
                    int pivotY;
                    if (subX > 0) {
                        pivotY = tileY + rowChunkStarts[subX];
                        pivotX = tileX + bufferCols;
                    } else {
                        pivotY = tileY + rowChunkStarts[-subX];
                        pivotX = tileX - 1;
                    }
                    if (isInside(pivotX, pivotY))
                        drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                GameScreen2.getBackGraphics());
                    if (subX <= 0) {
                        pivotX = tileX + bufferCols - 1;
                        pivotY = tileY + bufferRows;
                    } else {
                        pivotX = tileX;
                        pivotY = tileY + bufferRows;
                    }
                    if (isInside(pivotX, pivotY))
                        drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                GameScreen2.getBackGraphics());
                } else {
                    int pivotX = tileX;
                    int pivotY = tileY + bufferRows;
                    if (isInside(pivotX, pivotY))
                        drawTileAt(pivotX, pivotY, wrapX((pivotX - tileX) * 16), wrapY((pivotY - tileY) * 16),
                                GameScreen2.getBackGraphics());
                }
                subY = 0;
                tileY++;
                scrollPixelY += 16;
                if (scrollPixelY >= bufferHeight)
                    scrollPixelY -= bufferHeight;
                continue;
            }
            subY++;
        }

        // True if the view moved on either axis; updateCamera treats false as arrival.
        return movedX | movedY;
    }

    /**
     * Throws any Throwable unchecked: T is inferred as RuntimeException at the call site, so
     * checked exceptions pass without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
