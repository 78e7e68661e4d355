/*
 * Loads one isometric level and its graphics from resource streams, keeps its tile grid and the
 * units standing on it, draws the scene back to front, and runs the byte-coded scripts that move
 * units and the camera. Cells that hold units are set to -2 in cellGrid and tracked in the cells
 * pool, each keeping its tile type and an occupant list sorted by elevation, which placeUnit
 * builds and render relies on. loadScripts needs commandLengths from loadTables, and loadLevel
 * reads baseHeight, tileIndices and tileInfo, so those must be filled before a level loads. render
 * walks the map in screen rows over several passes, holding back any tile part or unit that would
 * cover something behind it not yet drawn. runScript executes commands until one leaves its read
 * position unchanged, so waiting commands take one step per call.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene
{
    /**
     * Only its class is used here, as the base for getResourceAsStream in loadLevel.
     */
    public static CrocGame canvas;
    /** Loaded scripts; units refer to them by index. */
    public static ByteChunkList[] scripts = new ByteChunkList[0];
    /**
     * One image set per world, indexed by CrocGame.worldId - 1, so worldId must be 1 or 2;
     * loadFrame builds a set only while its slot is null and reuses it on later calls.
     */
    public static final Image[][] frameImages = new Image[2][];
    /**
     * The set picked by the last loadFrame; render indexes it with tileInfo byte 0, both for tile
     * parts and for unit frames above 127.
     */
    public static Image[] currentImages;
    /**
     * 42 slots, allocated on the first readSpriteTable call; each table's images start at its
     * objOff. render draws slot 0 under every unit with flag 16 and uses unit frames 0 to 127 as
     * indices here.
     */
    public static Image[] spriteImages;
    /**
     * Largest (-baseHeight - 1) / 12 + 1 over all map cells, found by loadLevel; render starts its
     * walk that many cells further back and lifts the first row by (maxLayer - 1) * 24.
     */
    private static int maxLayer;
    /**
     * Largest cell stack over the map in twelve-pixel steps, rounded up; each step adds one row to
     * every render pass.
     */
    private static int maxHeight;
    /**
     * Rows walked per render pass: 20 plus maxHeight.
     */
    private static int bandCount;
    /**
     * Length of render's per-slot buffers: seven slots for each of the bandCount rows.
     */
    private static int bufferSize;
    /** 6 bytes per tile part: [0]=image index (none if negative), [1]=x offset, [2]=y offset, [3]=height. Indexed by part*6. */
    public static byte[] tileInfo;
    /** Tile parts of each tile type, bottom to top. */
    public static byte[][] tileIndices;
    /**
     * Starting height of each tile type's stack; render adds part heights to it. loadLevel turns
     * it into steps, so -24 gives 23 / 12 + 1 = 2, and 0 gives 1 because integer division
     * truncates -1 / 12 to 0.
     */
    public static byte[] baseHeight;
    /**
     * Per world, the byte arrays of each frame part read by loadFrame.
     */
    public static final byte[][][] frameParts = new byte[2][][];
    /**
     * Per world, one offset per frame part, scaled by 48/32 when loaded, so 16 becomes 24 and -8
     * becomes -12.
     */
    public static final byte[][] frameOffsets = new byte[2][];
    /**
     * Per world, 6-byte frame records; byte 0 of each is an index into that world's frameImages.
     */
    public static final byte[][] frameData = new byte[2][];
    /** Grid cells that hold units; free slots have cellIndex -1. */
    public static Cell[] cells = new Cell[128];
    /**
     * findCell searches slots 0 to cellCount - 1; a slot freed below the top stays inside that
     * range until placeUnit reuses it.
     */
    public static int cellCount = 0;
    /**
     * Read as unsigned bytes, so each is 0 to 255; cellGrid holds mapWidth * mapHeight entries.
     */
    public static int mapWidth, mapHeight;
    /**
     * Index steps for render's diagonal walk. rowWrap = 1 - mapWidth moves one column right and
     * one row up. rowStride = 7 * mapWidth - 6 goes from the end of a six- or seven-slot row to
     * the start of the next: after k steps the index is col + k + (row - k) * W, and the next
     * start is col + k - 6 + (row - k + 7) * W, a difference of 7W - 6 for either k.
     */
    private static int rowStride, rowWrap;
    /** Tile type per cell, indexed at row*mapWidth + col. -2 marks a cell held in cells[]. */
    public static byte[] cellGrid;
    /**
     * All units of the current level; cell occupant lists and script operands hold indices into
     * this array, and loadLevel passes each unit's index to its constructor.
     */
    public static Actor[] units;
    /**
     * Working reference shared by placeUnit, loadLevel and render; its value only matters within a
     * single call.
     */
    private static Actor currentUnit;
    /**
     * Index of the unit whose script is running, returned by resolveOperand for operand 254.
     */
    private static int selfIndex;
    /**
     * Set by script op 13 to a unit index, or to -1.
     */
    public static int activeUnitIndex = -1;
    /** Tile type used for cells outside the map. */
    private static int outsideValue = 0;
    /**
     * Free camera position in world pixels, 24 per cell, with cameraZ as height; render uses it
     * only when followUnit is negative.
     */
    public static int cameraX, cameraY, cameraZ;
    /**
     * Index of the unit the view is centred on, or negative for the free camera; ops 41, 42, 43
     * and 68 switch between the two.
     */
    public static int followUnit;
    /**
     * Two signed bytes per sprite image, x offset then height, at (objOff + i) * 2, so pair n
     * belongs to spriteImages[n].
     */
    private static byte[] spriteOffsets;
    /**
     * Number of operand bytes after each opcode, indexed by opcode; loadScripts reads that many
     * bytes per command.
     */
    private static byte[] commandLengths;

    static
    {
        // The pool is filled once so placeUnit and releaseCell only reuse these Cell objects; it
        // holds at most 128 cells at a time.
        for (int i = cells.length; --i >= 0;)
            cells[i] = new Cell();
    }

    /**
     * Linear search from the top of the used slots for the cell standing for grid index idx,
     * returning its slot or -1. Freed slots carry -1, so they match no grid index.
     */
    public static final int findCell(int idx)
    {
        int i = cellCount;
        while (--i >= 0)
            if (cells[i].cellIndex == idx)
                return i;
        return -1;
    }

    /**
     * Adds unit unitId to the occupant list of grid cell cellIndex, creating the Cell on first
     * use, and returns its slot, or -1 when the unit is already listed there. The unit is inserted
     * in elevation order, which render relies on when it interleaves tile parts and units.
     */
    public static final int placeUnit(int unitId, int cellIndex)
    {
        int cs = findCell(cellIndex);
        if (cs < 0)
        {
            // No cell exists for this index: create one, either in a free slot or at the end.
            boolean freed = false;
            // Takes the highest freed slot below cellCount, if any, before growing the used range.
            for (int i = cellCount; --i >= 0; )
            {
                if (cells[i].cellIndex < 0)
                {
                    cs = i;
                    // reset gets the grid's tile type before the grid entry is overwritten with
                    // -2; releaseCell later writes cells[slot].tileType back to the grid.
                    cells[cs].reset(cs, cellIndex, cellGrid[cellIndex]);
                    freed = true;
                    break;
                }
            }
            if (!freed)
            {
                // With no free slot the new cell goes just past the used range, taken from the
                // 128-slot pool.
                cs = cellCount++;
                cells[cs].reset(cs, cellIndex, cellGrid[cellIndex]);
            }
            // Mark the grid cell as occupied; its tile type is kept in the Cell.
            cellGrid[cellIndex] = -2;
        }
        currentUnit = units[unitId];
        // The new unit is sorted by the elevation it is heading for, zpos plus speedZ, while the
        // others are compared by their current zpos.
        int targetElev = currentUnit.zpos + currentUnit.speedZ;
        int insertAt = cells[cs].occupants.size;
        // The scan runs from the end down and keeps the lowest matching index, so the unit goes
        // before the first occupant that is higher, or is at equal height, lacks flag 8 and has a
        // larger x or y. Example: occupants at 0, 24 and 48, new unit at 24, the one at 24 having
        // flag 8: only 48 matches, so the index is 2.
        for (int k = insertAt; --k >= 0; )
        {
            int otherId = cells[cs].occupants.items[k];
            // The unit is already in this cell, so nothing is inserted.
            if (otherId == unitId)
                return -1;
            int e = units[otherId].zpos;
            if (e > targetElev)
            {
                insertAt = k;
            }
            else if (e == targetElev && (units[otherId].flags & 8) == 0
                && (units[otherId].xpos > currentUnit.xpos || units[otherId].ypos > currentUnit.ypos))
            {
                insertAt = k;
            }
        }
        // The slot is returned whether the cell was found or just created.
        cells[cs].occupants.insertAt(unitId, insertAt);
        return cs;
    }

    /**
     * Frees a cell slot: its tile type goes back into the grid and the slot is marked free with
     * -1. Its occupant list is not touched here.
     */
    public static final void releaseCell(int slotIdx)
    {
        cellGrid[cells[slotIdx].cellIndex] = cells[slotIdx].tileType;
        cells[slotIdx].cellIndex = -1;
        // Only freeing the top slot shrinks the used range; a slot freed lower down is left for
        // placeUnit to reuse.
        if (slotIdx == cellCount - 1)
            cellCount--;
    }

    /**
     * Cuts the script table down to its first newCap entries, so newCap must not exceed the
     * current length or the copy reads past prev. Every unit's follower list is emptied because it
     * stores indices into this table that may now be gone.
     */
    public static final void growScripts(int newCap)
    {
        ByteChunkList[] prev = scripts;
        scripts = new ByteChunkList[newCap];
        for (int i = newCap; --i >= 0;)
            scripts[i] = prev[i];
        if (units != null)
            for (int i = units.length; --i >= 0;)
                units[i].followers = new IntList(0);
        System.gc();
    }

    /**
     * Grows the table by exactly one entry per call, copying all earlier references; the new
     * script's index is the old length.
     */
    private static final void appendScript(ByteChunkList list)
    {
        int n = scripts.length;
        ByteChunkList[] prev = scripts;
        scripts = new ByteChunkList[n + 1];
        for (int i = 0; i < n; i++)
            scripts[i] = prev[i];
        scripts[n] = list;
    }

    /**
     * Reads a sprite table into spriteOffsets and spriteImages starting at slot objOff and returns
     * its entry count. If that slot already holds an image, only the leading count is consumed and
     * the rest of the table stays unread in the stream.
     */
    public static final int readSpriteTable(DataInputStream in, int objOff) throws IOException
    {
        // Three header bytes per entry: x offset, height, and a flag byte.
        int count = in.readInt() / 3;
        // Both arrays are created once and shared by every later table: 42 images with two offset
        // bytes each.
        if (spriteOffsets == null)
        {
            spriteOffsets = new byte[14 * 6];
            spriteImages = new Image[14 * 3];
        }
        if (spriteImages[objOff] == null)
        {
            // Marks entries whose third byte is negative; those take no new PNG bytes from the
            // stream below.
            boolean[] rawPng = new boolean[count];
            for (int i = 0; i < count; i++)
            {
                spriteOffsets[objOff * 2 + i * 2] = in.readByte();
                spriteOffsets[objOff * 2 + i * 2 + 1] = in.readByte();
                if (in.readByte() < 0)
                    rawPng[i] = true;
            }
            CrocGame.loadData(in);
            // Holds the last PNG built from the stream; each flagged entry gets its image from
            // CrocGame.decodeImage applied to it.
            byte[] prevPng = new byte[0];
            for (int i = 0; i < count; i++)
            {
                System.gc();
                if (rawPng[i])
                    spriteImages[objOff + i] = CrocGame.decodeImage(prevPng);
                else
                {
                    prevPng = CrocGame.buildPng(in);
                    spriteImages[objOff + i] = Image.createImage(prevPng, 0, prevPng.length);
                }
            }
        }
        System.gc();
        return count;
    }

    public static final void loadTypeStats(DataInputStream in) throws IOException
    {
        // Type records are 5 bytes, so the declared length is rounded down to a multiple of 5, for
        // example 23 to 20. render reads byte 0 of a record as the unit's height.
        int bufSize = in.readInt() / 5 * 5;
        Actor.typeStats = new byte[bufSize];
        in.readFully(Actor.typeStats);
        System.gc();
    }

    /**
     * Loads a world's frame parts and records, and its image set if not yet built, then makes that
     * set current. Images 5 to 8 are not read from the stream but composed: 5 and 7 from images 3,
     * 17 and 18, and 6 and 8 from images 2, 19 and 20, each pair at heights 24 and 12.
     */
    public static final void loadFrame(DataInputStream in) throws IOException
    {
        // The leading section length is read and discarded.
        in.readInt();
        int partCount = in.read();
        int idx = CrocGame.worldId - 1;
        frameParts[idx] = new byte[partCount][];
        frameOffsets[idx] = new byte[partCount];
        for (int i = 0; i < partCount; i++)
        {
            frameOffsets[idx][i] = in.readByte();
            // Scaled by 48/32 in integer arithmetic, truncating toward zero: 16 becomes 24 and -3
            // becomes -4.
            frameOffsets[idx][i] = (byte)(frameOffsets[idx][i] * 48 / 32);
            int partLen = in.read();
            frameParts[idx][i] = new byte[partLen];
            in.readFully(frameParts[idx][i]);
        }
        // Records are 6 bytes, so the declared length is divided by 6 and only whole records are
        // read.
        int frameCount = in.readInt() / 6;
        frameData[idx] = new byte[frameCount * 6];
        in.readFully(frameData[idx]);
        // Images are built only the first time this world loads; on later loads nothing more is
        // read from the stream.
        if (frameImages[idx] == null)
        {
            CrocGame.loadData(in);
            int maxIdx = 0;
            // The array must cover the highest image index of any record, so it is sized one past
            // the largest byte 0; negative bytes never raise the maximum.
            for (int i = frameCount; --i >= 0;)
            {
                int f = frameData[idx][i * 6 + 0];
                if (f >= maxIdx)
                    maxIdx = f;
            }
            maxIdx++;
            frameImages[idx] = new Image[maxIdx];
            System.gc();
            // PNG bytes kept until the images that need them are composed; images 2 and 3 are
            // created only after their composites.
            byte[] mapPng = new byte[0];
            byte[] topOverlayPng = new byte[0];
            byte[] shadowPng = new byte[0];
            byte[] tileMask = new byte[0];
            for (int i = 0; i < maxIdx; i++)
            {
                System.gc();
                // Indices 5 to 8 take no bytes from the stream; the composite cases below fill
                // them.
                if (i < 5 || i > 8)
                {
                    byte[] p = CrocGame.buildPng(in);
                    // Images 2, 3 and 17 to 20 are not created here: 2 and 3 wait for their
                    // composites, and 17 to 20 only feed composeSprite.
                    if ((i < 17 || i > 20) && i != 2 && i != 3)
                        frameImages[idx][i] = Image.createImage(p, 0, p.length);
                    switch (i)
                    {
                    // Image 0 also supplies chunk 8 of its PNG, passed as the mask to every
                    // composite.
                    case 0:
                        tileMask = CrocGame.extractChunk(p, 8);
                        break;
                    case 2:
                        mapPng = p;
                        break;
                    case 3:
                        topOverlayPng = p;
                        break;
                    // 17 and 19 both go to shadowPng, each used by the composite case that
                    // directly follows it, 18 and 20.
                    case 17:
                        shadowPng = p;
                        break;
                    case 19:
                        shadowPng = p;
                        break;
                    // Needs 2 and 19 from earlier in this ascending loop; if the set has fewer
                    // than 21 images, 6, 8 and 2 stay null.
                    case 20:
                        frameImages[idx][6] = composeSprite(mapPng, shadowPng, p, 24, tileMask);
                        frameImages[idx][8] = composeSprite(mapPng, shadowPng, p, 12, tileMask);
                        shadowPng = null;
                        System.gc();
                        frameImages[idx][2] = Image.createImage(mapPng, 0, mapPng.length);
                        mapPng = null;
                        break;
                    // Needs 3 and 17 from earlier; composes 5 and 7 and then creates 3.
                    case 18:
                        frameImages[idx][5] = composeSprite(topOverlayPng, shadowPng, p, 24, tileMask);
                        frameImages[idx][7] = composeSprite(topOverlayPng, shadowPng, p, 12, tileMask);
                        shadowPng = null;
                        System.gc();
                        frameImages[idx][3] = Image.createImage(topOverlayPng, 0, topOverlayPng.length);
                        topOverlayPng = null;
                        break;
                    }
                    // Each PNG buffer is dropped before the next one is built.
                    p = null;
                    System.gc();
                }
            }
        }
        // The set becomes current even when it was built by an earlier call.
        currentImages = frameImages[idx];
    }

    /**
     * Reads the frame tables, the opcode length table, the shared scripts and
     * CrocGame.levelCounts, in that stream order. commandLengths must be filled before
     * loadScripts, which reads operand counts from it.
     */
    public static final void loadTables(DataInputStream in) throws IOException
    {
        in.readInt();
        int tableCount = in.read();
        Actor.frameTable = new byte[tableCount][];
        for (int i = 0; i < tableCount; i++)
        {
            // A one-byte count of 4-byte records per table.
            Actor.frameTable[i] = new byte[in.read() << 2];
            in.readFully(Actor.frameTable[i]);
        }
        int lengthsSize = in.readInt();
        commandLengths = new byte[lengthsSize];
        in.readFully(commandLengths);
        loadScripts(in);
        int cmdCount = in.readInt();
        CrocGame.levelCounts = new byte[cmdCount];
        in.readFully(CrocGame.levelCounts);
    }

    /**
     * Decodes a block of script bytes and appends every script it starts to scripts, after any
     * already loaded. Opcode 0 starts a script and is followed by its id; any other opcode is
     * followed by commandLengths[op] operand bytes and becomes one entry holding the opcode and
     * its operands.
     */
    public static final void loadScripts(DataInputStream in) throws IOException
    {
        // Byte length of the block; i counts every byte consumed.
        int bCode = in.readInt();
        // si starts at the last existing script, so the first op 0 appends after it and command
        // bytes go into the newest script.
        int si = scripts.length - 1;
        for (int i = 0; i < bCode; i++)
        {
            byte op = in.readByte();
            if (op == 0)
            {
                si++;
                byte scriptId = in.readByte();
                i++;
                appendScript(new ByteChunkList(scriptId));
                // Entry 0 is a one-byte placeholder; runScript treats readPos 0 as not started and
                // moves to entry 1 before executing.
                scripts[si].append(new byte[] { 0 });
            }
            else
            {
                // Example: bytes 0, 7, 14, 3, 5 with commandLengths[14] = 2 give a script with id
                // 7 holding {0} and {14, 3, 5}, and i ends at 5.
                int len = commandLengths[op] & 0xff;
                byte[] buf = new byte[len + 1];
                buf[0] = op;
                // Each operand byte counts toward the block length, like the opcode byte counted
                // by the loop.
                for (int j = 1; j < len + 1; j++)
                {
                    buf[j] = in.readByte();
                    i++;
                }
                scripts[si].append(buf);
            }
        }
        System.gc();
    }

    /**
     * Loads level levelIdx from resource jname: the tile grid, the units and their cell occupancy,
     * the movement paths and the level's scripts, appended after those already loaded. Earlier
     * levels in the file are skipped by their length prefixes.
     */
    public static final void loadLevel(String jname, int levelIdx) throws IOException
    {
        // The previous level's arrays are dropped and a collection requested before the new ones
        // are allocated.
        cellGrid = null;
        units = null;
        Actor.paths = null;
        System.gc();

        DataInputStream in = new DataInputStream(LevelScene.canvas.getClass().getResourceAsStream(jname));
        // Two header ints are not used.
        in.readInt();
        in.readInt();
        // Each earlier level is passed as three length-prefixed sections, a lone int, and one more
        // length-prefixed section, the layout read below.
        for (int i = levelIdx; i > 0; i--)
        {
            in.skip(in.readInt());
            in.skip(in.readInt());
            in.skip(in.readInt());
            in.readInt();
            in.skip(in.readInt());
        }

        in.readInt();
        mapWidth = in.read();
        mapHeight = in.read();
        // Set here for render's diagonal stepping; see rowWrap and rowStride.
        rowWrap = -mapWidth + 1;
        rowStride = mapWidth * 6 + mapWidth - 6;
        cellGrid = new byte[mapWidth * mapHeight];
        in.readFully(cellGrid);

        maxHeight = maxLayer = -999;
        // Finds the tallest stack and the largest base step count, both in twelve-pixel steps
        // rounded up, which size render's rows and its starting offset.
        for (int l = cellGrid.length; --l >= 0;)
        {
            int i = cellGrid[l] & 255;
            // h is the cell's base step count; j starts from it, adds the height of every part,
            // and is then rounded up in twelves.
            int h = (-baseHeight[i] - 1) / 12 + 1;
            int j = h;
            for (int k = tileIndices[i].length; --k >= 0;)
                j += tileInfo[(tileIndices[i][k] & 255) * 6 + 3] & 255;
            j = (j - 1) / 12 + 1;
            if (j > maxHeight)
                maxHeight = j;
            if (h > maxLayer)
                maxLayer = h;
        }
        // One row is added to each render pass for every step of the tallest stack.
        bandCount = 20 + maxHeight;
        bufferSize = 7 * bandCount;

        int actorsB = in.readInt();
        // Four bytes per unit: type, column, row and a signed elevation.
        units = new Actor[actorsB / 4];
        for (int i = 0; i < units.length; i++)
        {
            int type = in.read();
            int col = in.read();
            int row = in.read();
            // Elevations are scaled by 48/32, so a stored 16 becomes 24.
            int elev = in.readByte() * 48 / 32;
            units[i] = new Actor(col, row, elev, i, type);
        }
        // Slots from any earlier level are dropped from the search range by resetting the count
        // before units are placed.
        cellCount = 0;
        // Each unit is entered into the cell at its starting column and row, highest index first.
        for (int i = units.length; --i >= 0;)
        {
            currentUnit = units[i];
            placeUnit(i, currentUnit.xpos + currentUnit.ypos * mapWidth);
        }

        in.readInt();
        int cellsB = in.read();
        // A one-byte path count; each path is a one-byte point count followed by two bytes per
        // point, column then row, which script op 1 walks.
        Actor.paths = new byte[cellsB][];
        for (int i = 0; i < cellsB; i++)
        {
            int ck = in.read();
            Actor.paths[i] = new byte[ck << 1];
            in.readFully(Actor.paths[i]);
        }

        // This int is not used; loadScripts then reads its own length.
        in.readInt();
        loadScripts(in);
        in.close();
        in = null;
        System.gc();
    }

    /**
     * Gives every unit one update, highest index first.
     */
    public static final void tickUnits()
    {
        try
        {
            // An exception from any update ends the loop for this tick without a report, so units
            // with lower indices are not updated that tick.
            int k = units.length;
            while (--k >= 0)
                units[k].update();
        }
        catch (Exception e)
        {}
    }

    /**
     * Draws the level back to front in screen rows of diagonal cells. Each slot keeps in startPos
     * how high its stack has been drawn, 999 once finished, and in startLayer which part comes
     * next. A tile part or unit is drawn only when the slots behind it, one and two rows back, are
     * drawn at least up to its top; otherwise it is held and another pass resumes from the stored
     * state. Draw calls use anchor 20, Graphics.TOP | Graphics.LEFT.
     */
    public static final void render(Graphics g)
    {
        int camCol, camRow, camZ, camX, camY;
        // A followed unit centres the view on its cell and pixel offset; otherwise the free
        // camera's world pixels are split into cell and remainder, so cameraX 100 gives column 4
        // and offset 4.
        if (followUnit >= 0)
        {
            currentUnit = units[followUnit];
            camCol = currentUnit.xpos;
            camRow = currentUnit.ypos;
            camZ = currentUnit.zpos;
            camX = currentUnit.offsetX;
            camY = currentUnit.offsetY;
        }
        else
        {
            camCol = cameraX / 24;
            camRow = cameraY / 24;
            camZ = cameraZ;
            camX = cameraX % 24;
            camY = cameraY % 24;
        }

        // Isometric projection: a world offset (x, y) is drawn at (x - y, (x + y) / 2), and the
        // camera offset is subtracted to centre the view.
        int originX = -camX + camY;
        int originY = (-camX - camY) >> 1;
        // camZ is rounded up to whole 24-pixel cells and added to maxLayer; the walk starts that
        // many cells further back on both axes.
        int maxExtra = (camZ + 24 - 1) / 24 + maxLayer;
        int startCol = camCol - 7 - maxExtra;
        int startRow = camRow - 2 - maxExtra;
        int currentX = -24 + originX;
        // The first row is raised by the distance from camZ up to the next multiple of 24 and by
        // (maxLayer - 1) * 24; camZ 30 gives (24 - 6) % 24 = 18.
        int currentY = -12 + originY - (24 - camZ % 24) % 24 - (maxLayer - 1) * 24;

        // The map is drawn in diagonal bands; startPos and startLayer keep how far each column
        // got, so a pass stopped by something in front is resumed there on the next pass.
        int[] startPos = new int[bufferSize];
        // Per cell slot, the height its stack has reached, kept between passes.
        int[] baseHeights = new int[cellCount];
        byte[] startLayer = new byte[bufferSize];
        // Per cell slot, the first occupant not yet drawn, kept between passes.
        byte[] startUnit = new byte[cellCount];
        boolean tilesDone = true;
        boolean cellsDone = true;
        int bandIdx = 0;
        // Each pass starts at the first row not yet finished and may stop early when a row leaves
        // tiles or cells held; the loop ends after a pass that finishes everything.
        do
        {
            tilesDone = true;
            cellsDone = true;
            boolean prevCellsDone = true;
            // Rows start alternately one row or one column further on: bandIdx 3 starts at
            // startCol + 1, startRow + 2.
            int col = startCol + (bandIdx >> 1);
            int row = startRow + (bandIdx + 1 >> 1);
            int cellIdx = col + row * mapWidth;
            // Even rows hold 6 slots and odd rows 7, shifted 24 pixels left so their cells sit
            // between those of the row above.
            int k = 6;
            int screenX = currentX;
            int screenY = currentY + bandIdx * 12;
            boolean evenBand;
            if ((bandIdx & 1) == 0)
                evenBand = true;
            else
            {
                k++;
                evenBand = false;
                screenX -= 24;
            }
            // l indexes startPos and startLayer as 7 * row + slot, so l - 7 is the same slot one
            // row back and l - 14 two rows back. Even rows use slots 0 to 5 and odd rows 0 to 6,
            // both walked from the highest slot down.
            int l = 6 + bandIdx * 7;
            int j = bandIdx;
            // Walks rows down the screen from the pass's start row to the last one.
            while (j < bandCount)
            {
                // Row start, used after the row to locate the start of the next one.
                int savedCol = col;
                int savedRow = row;
                int savedX = screenX;
                if (evenBand)
                    l--;
                // Each step moves one column right and one row up, 48 pixels right on screen and
                // rowWrap in the grid index.
                for (int slot = k; --slot >= 0;)
                {
                    int tileByte;
                    // Cells off the map draw the tile type set by script op 44.
                    if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth)
                        tileByte = outsideValue;
                    else
                    {
                        tileByte = cellGrid[cellIdx];
                    }
                    // Occupied cell: tile parts and units are interleaved by height, resuming at
                    // the stored part and occupant.
                    if (tileByte == -2)
                    {
                        int cellSlot = findCell(cellIdx);
                        if (cellSlot >= 0)
                        {
                            Cell cell = cells[cellSlot];
                            int ti = cell.tileType & 255;
                            int partsLen = tileIndices[ti].length;
                            int layer = startLayer[l];
                            int unitStart = startUnit[cellSlot];
                            // A fresh stack starts at the tile type's base height; a resumed one
                            // continues from baseHeights.
                            if (layer == 0)
                                baseHeights[cellSlot] = baseHeight[ti];
                            boolean fits = true;
                            // pending is the first occupant handled in this pass and not yet
                            // drawn, or -1.
                            int pending = -1;
                            for (int unitIt = unitStart; unitIt < cell.occupants.size; unitIt++)
                            {
                                currentUnit = units[cell.occupants.items[unitIt]];
                                int unitElev = currentUnit.zpos;
                                int unitOffX = currentUnit.offsetX;
                                int unitOffY = currentUnit.offsetY;
                                int frame = currentUnit.frame;
                                // Byte 0 of the unit type's stats record is its height.
                                byte unitHeight = Actor.typeStats[currentUnit.type * 5 + 0];
                                if (pending < 0)
                                    pending = unitIt;
                                int cellBase = baseHeights[cellSlot];
                                // Draws the parts that end no higher than this unit's top, so they
                                // appear beneath it; the rest wait for later occupants or the loop
                                // after them.
                                for (int taIt = layer; taIt < partsLen; taIt++)
                                {
                                    int pi = (tileIndices[ti][taIt] & 255) * 6;
                                    int cellHeight = tileInfo[pi + 3] & 255;
                                    byte imageIndex = tileInfo[pi + 0];
                                    if (cellBase + cellHeight > unitElev + unitHeight)
                                        break;
                                    cellBase += cellHeight;
                                    // Occlusion test against the slots behind: in an even row
                                    // slots s and s + 1 one row back, in an odd row s - 1 and s,
                                    // skipped at the edges where those slots don't exist, plus
                                    // slot s two rows back. A part reaching above any of them is
                                    // held for a later pass.
                                    if (j > 0)
                                    {
                                        if (evenBand)
                                        {
                                            if (cellBase > startPos[l - 7])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (cellBase > startPos[l - 7 + 1])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (j > 1 && cellBase > startPos[l - 14])
                                            {
                                                fits = false;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            if (slot > 0 && cellBase > startPos[l - 7 - 1])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (slot < k - 1 && cellBase > startPos[l - 7])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (j > 1 && cellBase > startPos[l - 14])
                                            {
                                                fits = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (imageIndex >= 0)
                                    {
                                        int tileScreenY = screenY - cellBase + tileInfo[pi + 2];
                                        // Only parts whose top lies between -cellHeight - 24 and
                                        // 208 are drawn.
                                        if (tileScreenY < 208 && tileScreenY > -cellHeight - 24)
                                            g.drawImage(currentImages[imageIndex], screenX + tileInfo[pi + 1], tileScreenY, 20);
                                    }
                                    layer++;
                                    baseHeights[cellSlot] = cellBase;
                                }
                                // A stack that passed its tests records its height for the rows in
                                // front; a held one keeps this pass from finishing.
                                if (fits)
                                {
                                    if (layer > 0 && cellBase > startPos[l])
                                        startPos[l] = cellBase;
                                }
                                else
                                    cellsDone = false;
                                // Top of the unit, its elevation plus its type's height.
                                int unitTop = unitElev + unitHeight;
                                // Negative frames draw nothing, but the unit's top still raises
                                // this slot's height below.
                                if (frame >= 0)
                                {
                                    boolean onUnitCell = true;
                                    int dCol = col - currentUnit.xpos;
                                    int dRow = row - currentUnit.ypos;
                                    // A unit with a pixel offset may be listed in more than one
                                    // cell, and only one draws it. With offsetY set, its own row
                                    // draws it only in the last row or at slot 6; with offsetX
                                    // set, its own column draws it only in slot 0 of a 7-slot row.
                                    // With no offset on an axis, only its own row or column draws
                                    // it.
                                    if (unitOffY != 0)
                                    {
                                        dRow = row - currentUnit.ypos;
                                        if (dRow == 0 && j + 1 < bandCount && slot != 6)
                                            onUnitCell = false;
                                    }
                                    else if (row - currentUnit.ypos != 0)
                                        onUnitCell = false;
                                    if (unitOffX != 0)
                                    {
                                        dCol = col - currentUnit.xpos;
                                        if (dCol == 0 && (slot != 0 || k != 7))
                                            onUnitCell = false;
                                    }
                                    else if (col - currentUnit.xpos != 0)
                                        onUnitCell = false;
                                    if (onUnitCell)
                                    {
                                        // The same occlusion tests as for parts, using the unit's
                                        // top; a held unit sets fits false and the continue skips
                                        // unitStart++, so the next pass resumes at it. Units
                                        // reached by rewinding through pending skip these tests.
                                        if (j > 0 && unitIt >= pending)
                                        {
                                            if (evenBand)
                                            {
                                                if (dRow == 0)
                                                {
                                                    if (unitTop > startPos[l - 7])
                                                    {
                                                        fits = false;
                                                        continue;
                                                    }
                                                }
                                                else if (slot > 0 && j > 1 && unitTop > startPos[l - 14 - 1])
                                                {
                                                    fits = false;
                                                    continue;
                                                }
                                                // When no other occupant further left in x overlaps
                                                // this unit's height range, the slot at s + 1 (even
                                                // rows) or s (odd rows) one row back must also be
                                                // below its top.
                                                if (dCol == 0)
                                                {
                                                    boolean fullRow = true;
                                                    for (int k2 = cell.occupants.size; --k2 >= 0;)
                                                    {
                                                        if (k2 == unitIt)
                                                            continue;
                                                        Actor otherUnit = units[cell.occupants.items[k2]];
                                                        int elevDiff = unitElev - otherUnit.zpos;
                                                        if (otherUnit.xpos < currentUnit.xpos && elevDiff > -Actor.typeStats[currentUnit.type * 5 + 0] && elevDiff < Actor.typeStats[otherUnit.type * 5 + 0])
                                                        {
                                                            fullRow = false;
                                                            break;
                                                        }
                                                    }
                                                    if (fullRow && unitTop > startPos[l - 7 + 1])
                                                    {
                                                        fits = false;
                                                        continue;
                                                    }
                                                }
                                                else if (slot < k - 1 && unitTop > startPos[l - 14 + 1])
                                                {
                                                    fits = false;
                                                    continue;
                                                }
                                                if (j > 1)
                                                {
                                                    if (unitTop > startPos[l - 14])
                                                    {
                                                        fits = false;
                                                        continue;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                if (dRow == 0)
                                                {
                                                    if (slot > 0 && unitTop > startPos[l - 7 - 1])
                                                    {
                                                        fits = false;
                                                        continue;
                                                    }
                                                }
                                                else if (slot > 0 && j > 1 && unitTop > startPos[l - 14 - 1])
                                                {
                                                    fits = false;
                                                    continue;
                                                }
                                                if (dCol == 0)
                                                {
                                                    boolean fullRow = true;
                                                    for (int k2 = cell.occupants.size; --k2 >= 0;)
                                                    {
                                                        if (k2 == unitIt)
                                                            continue;
                                                        Actor otherUnit = units[cell.occupants.items[k2]];
                                                        int elevDiff = unitElev - otherUnit.zpos;
                                                        if (otherUnit.xpos < currentUnit.xpos && elevDiff >= -Actor.typeStats[currentUnit.type * 5 + 0] && elevDiff <= Actor.typeStats[otherUnit.type * 5 + 0])
                                                        {
                                                            fullRow = false;
                                                            break;
                                                        }
                                                    }
                                                    if (fullRow && slot < k - 1 && unitTop > startPos[l - 7])
                                                    {
                                                        fits = false;
                                                        continue;
                                                    }
                                                }
                                                else if (slot < k - 1 && j > 1 && unitTop > startPos[l - 14 + 1])
                                                {
                                                    fits = false;
                                                    continue;
                                                }
                                                if (j > 1)
                                                {
                                                    if (unitTop > startPos[l - 14])
                                                    {
                                                        fits = false;
                                                        continue;
                                                    }
                                                }
                                            }
                                        }
                                        // A unit cleared while an earlier occupant of this pass is
                                        // still held rewinds the loop to that occupant, and
                                        // pending is set past this unit, so the occupants from
                                        // there up to here draw without the tests. Example:
                                        // pending 1, current 3: the loop restarts at 1 with
                                        // pending 4.
                                        if (pending == unitIt)
                                        {
                                            pending = -1;
                                        }
                                        else if (pending >= 0 && pending < unitIt)
                                        {
                                            // Go back and draw the units skipped before this one.
                                            int tmp = unitIt;
                                            unitIt = pending - 1;
                                            pending = tmp + 1;
                                            unitStart = (byte)(unitIt + 1);
                                            continue;
                                        }
                                        // Screen offset of the unit from this cell: its pixel
                                        // offset projected, minus the projected cell distance. A
                                        // unit one column right of this cell (dCol -1) is placed
                                        // 24 pixels right and 12 down.
                                        int dx = unitOffX - unitOffY - (dCol - dRow) * 24;
                                        int dy = (unitOffX + unitOffY >> 1) - (dCol + dRow) * 12;
                                        // Units with flag 16 get spriteImages[0] drawn first,
                                        // placed by spriteOffsets[0] and [1] and lifted by speedX,
                                        // but not by the unit's elevation.
                                        if ((currentUnit.flags & 16) != 0)
                                        {
                                            byte spriteShadow = spriteOffsets[1];
                                            int shadowDrawY = screenY + dy - spriteShadow - currentUnit.speedX;
                                            if (shadowDrawY < 208 && shadowDrawY >= -spriteShadow - 24)
                                                g.drawImage(spriteImages[0], screenX + dx + spriteOffsets[0], screenY + dy - spriteOffsets[1] - currentUnit.speedX, 20);
                                        }
                                        // Frames above 127 draw tileInfo record frame - 128 from
                                        // currentImages; lower frames draw spriteImages[frame]
                                        // with its spriteOffsets pair.
                                        if (frame > 127)
                                        {
                                            frame -= 128;
                                            int tileOff = frame * 6;
                                            byte baseCellHeight = tileInfo[tileOff + 2];
                                            int spriteDrawX = dx + tileInfo[tileOff + 1];
                                            int spriteDrawY = screenY + (dy - ((tileInfo[tileOff + 3] & 255) - baseCellHeight + unitElev));
                                            if (spriteDrawY < 208 && spriteDrawY >= -baseCellHeight - 24)
                                                g.drawImage(currentImages[tileInfo[tileOff + 0]], screenX + spriteDrawX, spriteDrawY, 20);
                                        }
                                        else
                                        {
                                            byte spriteHeight = spriteOffsets[(frame << 1) + 1];
                                            int spriteDrawX = dx + spriteOffsets[frame << 1];
                                            int spriteDrawY = screenY + (dy - (spriteHeight + unitElev));
                                            if (spriteDrawY < 208 && spriteDrawY >= -spriteHeight - 24)
                                                g.drawImage(spriteImages[frame], screenX + spriteDrawX, spriteDrawY, 20);
                                        }
                                        // The slot's height rises to the unit's top only when the
                                        // next occupant starts at or above it, or there is none;
                                        // an overlapping unit above leaves it lower.
                                        if (unitTop > startPos[l])
                                        {
                                            if (unitIt < cell.occupants.size - 1)
                                            {
                                                if (unitTop <= units[cell.occupants.items[unitIt + 1]].zpos)
                                                    startPos[l] = unitTop;
                                            }
                                            else
                                                startPos[l] = unitTop;
                                        }
                                    }
                                    else
                                    {
                                        // This cell does not draw the unit: its height rises to
                                        // the unit's base, and the cell the unit moves into is
                                        // found by flipping the offset axis, so dRow 0 with
                                        // offsetY becomes 1, one row further. A unit with no
                                        // offset is passed over without advancing unitStart.
                                        if (unitElev > startPos[l])
                                            startPos[l] = unitElev;
                                        if (unitOffY != 0)
                                            dRow = 1 - dRow;
                                        else if (unitOffX != 0)
                                            dCol = 1 - dCol;
                                        else
                                            continue;
                                        if (j + dCol + dRow < bandCount && unitIt >= pending)
                                        {
                                            int neighborSlot = findCell(cellIdx + dCol + dRow * mapWidth);
                                            if (neighborSlot >= 0)
                                            {
                                                Cell neighbor = cells[neighborSlot];
                                                int unitIdx = -1;
                                                for (int i = neighbor.occupants.size; --i >= 0;)
                                                {
                                                    if (neighbor.occupants.items[i] == currentUnit.id)
                                                    {
                                                        unitIdx = i;
                                                        break;
                                                    }
                                                }
                                                // Until the neighbour's stored occupant index has
                                                // passed this unit, this cell's remaining parts and
                                                // occupants wait for a later pass.
                                                if (startUnit[neighborSlot] <= unitIdx)
                                                {
                                                    fits = false;
                                                    continue;
                                                }
                                            }
                                        }
                                        startPos[l] = unitTop;
                                    }
                                }
                                else if (unitTop > startPos[l])
                                    startPos[l] = unitTop;
                                unitStart++;
                            }
                            // Saved so the next pass starts at the first occupant not yet drawn.
                            startUnit[cellSlot] = (byte)unitStart;
                            // Parts above every occupant are drawn last with the same tests; a
                            // finished stack marks its slot 999.
                            if (fits)
                            {
                                int cumul = baseHeights[cellSlot];
                                for (int taIt = layer; taIt < partsLen; taIt++)
                                {
                                    int tileOff = (tileIndices[ti][taIt] & 255) * 6;
                                    int cellHeight = tileInfo[tileOff + 3] & 255;
                                    cumul += cellHeight;
                                    byte imageIndex = tileInfo[tileOff + 0];
                                    if (j > 0)
                                    {
                                        if (evenBand)
                                        {
                                            if (cumul > startPos[l - 7])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (cumul > startPos[l - 7 + 1])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (j > 1 && cumul > startPos[l - 14])
                                            {
                                                fits = false;
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            if (slot > 0 && cumul > startPos[l - 7 - 1])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (slot < k - 1 && cumul > startPos[l - 7])
                                            {
                                                fits = false;
                                                break;
                                            }
                                            if (j > 1 && cumul > startPos[l - 14])
                                            {
                                                fits = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (imageIndex >= 0)
                                    {
                                        int tileScreenY = screenY - cumul + tileInfo[tileOff + 2];
                                        if (tileScreenY < 208 && tileScreenY > -cellHeight - 24)
                                            g.drawImage(currentImages[imageIndex], screenX + tileInfo[tileOff + 1], tileScreenY, 20);
                                    }
                                    layer++;
                                    baseHeights[cellSlot] = cumul;
                                }
                                startLayer[l] = (byte)layer;
                                if (!fits)
                                    cellsDone = false;
                                else
                                    startPos[l] = 999;
                            }
                            else
                            {
                                startLayer[l] = (byte)layer;
                                cellsDone = false;
                            }
                        }
                    }
                    else if (screenX > -48 && screenX < 208)
                    {
                        int ti = tileByte & 255;
                        int partsLen = tileIndices[ti].length;
                        // Plain tile inside the horizontal window: its parts are drawn from the
                        // stored layer and height, stopping at the first part that would reach
                        // above an unfinished slot behind.
                        int layer = startLayer[l];
                        int height;
                        if (layer == 0)
                            height = baseHeight[ti];
                        else
                            height = startPos[l];
                        for (int taIt = layer; taIt < partsLen; taIt++)
                        {
                            int pi = (tileIndices[ti][taIt] & 255) * 6;
                            int cellHeight = tileInfo[pi + 3] & 255;
                            byte imageIndex = tileInfo[pi + 0];
                            height += cellHeight;
                            if (j > 0)
                            {
                                if (evenBand)
                                {
                                    if (height > startPos[l - 7])
                                    {
                                        tilesDone = false;
                                        // The held part's height is taken back, so startPos
                                        // records the top of the last part drawn.
                                        height -= cellHeight;
                                        break;
                                    }
                                    if (height > startPos[l - 7 + 1])
                                    {
                                        tilesDone = false;
                                        height -= cellHeight;
                                        break;
                                    }
                                    if (j > 1 && height > startPos[l - 14])
                                    {
                                        tilesDone = false;
                                        height -= cellHeight;
                                        break;
                                    }
                                }
                                else
                                {
                                    if (slot > 0 && height > startPos[l - 7 - 1])
                                    {
                                        tilesDone = false;
                                        height -= cellHeight;
                                        break;
                                    }
                                    if (slot < k - 1 && height > startPos[l - 7])
                                    {
                                        tilesDone = false;
                                        height -= cellHeight;
                                        break;
                                    }
                                    if (j > 1 && height > startPos[l - 14])
                                    {
                                        tilesDone = false;
                                        height -= cellHeight;
                                        break;
                                    }
                                }
                            }
                            if (imageIndex >= 0)
                            {
                                int tileScreenY = screenY - height + tileInfo[pi + 2];
                                if (tileScreenY < 208 && tileScreenY > -cellHeight - 24)
                                    g.drawImage(currentImages[imageIndex], screenX + tileInfo[pi + 1], tileScreenY, 20);
                            }
                            layer++;
                        }
                        // An unfinished stack records its height; a finished one, like any tile
                        // outside the window, marks the slot 999 so it never holds up rows in
                        // front.
                        if (layer < partsLen)
                        {
                            startPos[l] = height;
                        }
                        else
                            startPos[l] = 999;
                        startLayer[l] = (byte)layer;
                    }
                    else
                        startPos[l] = 999;
                    cellIdx += rowWrap;
                    screenX += 48;
                    l--;
                    col++;
                    row--;
                }
                // Held tiles end the pass at once. A held cell lets the pass draw one more row
                // before stopping, since cellsDone is not reset per row.
                if (!tilesDone)
                    break;
                // The next pass starts after the last row in which every cell finished.
                if (cellsDone)
                    bandIdx = j + 1;
                else if (!prevCellsDone)
                    break;
                prevCellsDone = cellsDone;
                // Moves to the start of the next row down: after 6 slots it is 24 pixels left and
                // one row further, after 7 it is 24 pixels right and one column further. 312 is
                // 6.5 steps of 48 pixels.
                screenX = savedX + k * 48;
                col = savedCol + k - 6;
                row = savedRow - k + 6 + 1;
                evenBand = !evenBand;
                k = 13 - k;
                cellIdx += rowStride;
                screenX -= 312;
                screenY += 12;
                j++;
                l += 14;
            }
        }
        while (!tilesDone || !cellsDone);
    }

    /**
     * Runs script s for unit self until a command leaves readPos unchanged, readPos leaves the
     * entries, or op 32 stops it. Waiting commands (ops 1, 19, 33, 42 and 43) do one step per call
     * and advance only when finished. While skipMode is nonzero, commands other than ops 9, 10 and
     * 24 are passed over; condition ops set skipMode 1 when their test fails. Operands passed
     * through resolveOperand may name the running unit or scratch[255].
     */
    public static final void runScript(int self, ByteChunkList s)
    {
        selfIndex = self;
        int scriptLen = s.entries.length;
        // readPos 0 means not started: the state is cleared and execution begins at entry 1, past
        // the placeholder.
        if (s.readPos == 0)
        {
            s.depth = 0;
            s.progress = -1;
            s.skipMode = 0;
            s.readPos++;
        }
        int prevIp = 0;
        // prevIp ends the loop when a command leaves readPos unchanged, so a waiting command runs
        // once per call.
        while (s.readPos >= 0 && s.readPos != prevIp && s.readPos < scriptLen)
        {
            prevIp = s.readPos;
            byte[] cmd = s.entries[prevIp];
            int op = cmd[0] & 255;
            // With skipMode 4 the position does not move either, so the loop ends and the script
            // stays on this entry while the mode is 4.
            if (s.skipMode != 0 && op != 10 && op != 24 && op != 9)
            {
                if (s.skipMode != 4)
                    s.readPos++;
                continue;
            }
            switch (op)
            {
            // Walks the unit along path cmd[1] from point cmd[2]; the first call moves it onto
            // that point. Whenever pushTimer is 0 the next point, wrapping at the end, is chosen,
            // and the first differing axis sets facing and pushTimer to the distance; tryMove(4)
            // starts the move and is retried on a later call if refused. Example: path (2,3),(5,3)
            // from point 0 gives facing 1 and pushTimer 3.
            case 1:
            {
                int path = cmd[1] & 255;
                int start = cmd[2] & 255;
                if (s.progress == -1)
                {
                    units[self].leaveTiles();
                    units[self].xpos = Actor.paths[path][start << 1];
                    units[self].ypos = Actor.paths[path][(start << 1) + 1];
                    placeUnit(self, units[self].xpos + units[self].ypos * mapWidth);
                    units[self].pushTimer = 0;
                    s.progress = 0;
                }
                if (units[self].pushTimer == 0)
                {
                    // Points wrap: with 4 points, start 2 and progress 1, the target is point (2 +
                    // 1 + 1) % 4 = 0.
                    int nextIdx = (start + s.progress + 1) % (Actor.paths[path].length >> 1);
                    byte targetCol = Actor.paths[path][nextIdx << 1];
                    byte targetRow = Actor.paths[path][(nextIdx << 1) + 1];
                    // Column differences come before row ones; facings 3, 1, 2 and 0 mean column
                    // down, column up, row down and row up.
                    if (targetCol - units[self].xpos < 0)
                    {
                        units[self].facing = 3;
                        units[self].pushTimer = units[self].xpos - targetCol;
                        if (!units[self].tryMove(4))
                            units[self].pushTimer = 0;
                    }
                    else if (targetCol - units[self].xpos > 0)
                    {
                        units[self].facing = 1;
                        units[self].pushTimer = targetCol - units[self].xpos;
                        if (!units[self].tryMove(4))
                            units[self].pushTimer = 0;
                    }
                    else if (targetRow - units[self].ypos < 0)
                    {
                        units[self].facing = 2;
                        units[self].pushTimer = units[self].ypos - targetRow;
                        if (!units[self].tryMove(4))
                            units[self].pushTimer = 0;
                    }
                    else if (targetRow - units[self].ypos > 0)
                    {
                        units[self].facing = 0;
                        units[self].pushTimer = targetRow - units[self].ypos;
                        if (!units[self].tryMove(4))
                            units[self].pushTimer = 0;
                    }
                    else
                        s.progress++;
                    // Ends once progress reaches the point count, leaving pushTimer at -1 and
                    // progress ready for the next command.
                    if (s.progress >= Actor.paths[path].length >> 1)
                    {
                        s.readPos++;
                        s.progress = -1;
                        units[self].pushTimer = -1;
                        continue;
                    }
                    units[self].updateFrame();
                }
                continue;
            }
            // Attaches script followerId to unit target's followers. If no unit runs it, that
            // table index is added and its readPos reset; if another unit runs it, a copy sharing
            // its entries is appended so each keeps its own state; if target already runs it,
            // nothing is added. followerId serves both as a script id and as an index into
            // scripts.
            case 2:
            {
                int target = resolveOperand(cmd[1]);
                int followerId = resolveOperand(cmd[2]);
                boolean assigned = false;
                for (int j = units.length; --j >= 0;)
                {
                    for (int j2 = units[j].followers.size; --j2 >= 0;)
                        if (scripts[units[j].followers.items[j2]].scriptId == followerId)
                        {
                            if (j == target)
                                target = -1;
                            assigned = true;
                            break;
                        }
                }
                if (target >= 0)
                {
                    if (assigned)
                    {
                        ByteChunkList template = new ByteChunkList(followerId);
                        template.entries = scripts[followerId].entries;
                        appendScript(template);
                        units[target].followers.insertAt(scripts.length - 1, units[target].followers.size);
                    }
                    else
                    {
                        units[target].followers.insertAt(followerId, units[target].followers.size);
                        scripts[followerId].readPos = 0;
                    }
                }
                s.readPos++;
                continue;
            }
            case 3:
            {
                int u = resolveOperand(cmd[1]);
                units[u].leaveTiles();
                s.readPos++;
                continue;
            }
            // Sets the tile type at column cmd[1], row cmd[2]. An occupied cell keeps the new type
            // in its Cell, so releaseCell later writes it to the grid.
            case 5:
            {
                int col = cmd[1] & 255;
                int row = cmd[2] & 255;
                int id = row * mapWidth + col;
                if (cellGrid[id] == -2)
                {
                    int ci = findCell(id);
                    cells[ci].tileType = (byte)cmd[3];
                }
                else
                    cellGrid[id] = (byte)cmd[3];
                s.readPos++;
                continue;
            }
            // Stores findBlockingUnit's mode-1 result for the resolved unit in scratch[255], cut
            // to a byte.
            case 6:
            {
                int u = resolveOperand(cmd[1]);
                ByteChunkList.scratch[255] = (byte)units[self].findBlockingUnit(1, u);
                s.readPos++;
                continue;
            }
            case 8:
                s.readPos++;
                continue;
            // While skipping, op 9 adds a nesting level and switches to mode 2; while running it
            // does nothing.
            case 9:
                if (s.skipMode != 0)
                {
                    s.depth++;
                    s.skipMode = 2;
                }
                s.readPos++;
                continue;
            // In modes 2 and 3 this closes one level; skipping ends at depth 0 and otherwise goes
            // on in mode 2. From mode 0 or 1 at depth 0 it sets mode 0.
            case 10:
                if (s.skipMode == 2 || s.skipMode == 3)
                    s.depth--;
                if (s.depth == 0)
                    s.skipMode = 0;
                else
                    s.skipMode = 2;
                s.readPos++;
                continue;
            // Ops 11, 12 and 21 let the following commands run only when findBlockingUnit, in mode
            // 1, 2 and 0 respectively, returns 0 or more.
            case 11:
                if (units[self].findBlockingUnit(1, cmd[1] & 255) < 0)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            case 12:
                if (units[self].findBlockingUnit(2, cmd[1] & 255) < 0)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            case 13:
            {
                int u = cmd[1] & 255;
                if (cmd[2] == 1)
                    activeUnitIndex = u;
                else
                    activeUnitIndex = -1;
                s.readPos++;
                continue;
            }
            case 14:
                ByteChunkList.scratch[cmd[1] & 255] = (byte)cmd[2];
                s.readPos++;
                continue;
            // Adding and subtracting wrap within a signed byte, so 120 plus 10 stores -126.
            case 15:
            {
                int u = resolveOperand(cmd[2]);
                ByteChunkList.scratch[cmd[1] & 255] += u;
                s.readPos++;
                continue;
            }
            case 16:
            {
                int u = resolveOperand(cmd[2]);
                ByteChunkList.scratch[cmd[1] & 255] -= u;
                s.readPos++;
                continue;
            }
            // Every unit of type cmd[1] switches to animation set cmd[2], starting from its first
            // step.
            case 17:
            {
                int type = cmd[1] & 255;
                for (int i = units.length; --i >= 0;)
                    if (units[i].type == type)
                    {
                        units[i].animSet = cmd[2] & 255;
                        units[i].frameStep = 0;
                        units[i].updateFrame();
                    }
                s.readPos++;
                continue;
            }
            // Starts a push of cmd[3] ticks in direction cmd[2] when progress is unset and the
            // unit's timer is not positive, calls tryMove while the timer is positive, and
            // finishes on the call that finds it at 0. cmd[3] of 0 ends the command on the first
            // call.
            case 19:
            {
                int u = resolveOperand(cmd[1]);
                if (s.progress == -1 && units[u].pushTimer <= 0)
                {
                    s.progress = 0;
                    units[u].pushTimer = cmd[3] & 255;
                }
                if (units[u].pushTimer > 0)
                    units[u].tryMove(cmd[2]);
                if (units[u].pushTimer == 0)
                {
                    s.readPos++;
                    s.progress = -1;
                    units[u].pushTimer = -1;
                }
                continue;
            }
            case 20:
            {
                int u = resolveOperand(cmd[1]);
                units[u].turn(cmd[2] == 0);
                s.readPos++;
                continue;
            }
            case 21:
                if (units[self].findBlockingUnit(0, cmd[1] & 255) < 0)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            case 22:
            {
                byte val = (byte)cmd[2];
                // An operand byte of 255 compares with scratch[255] instead of a constant; the
                // following commands run only when the values are equal.
                if ((val & 255) == 255)
                    val = ByteChunkList.scratch[255];
                if (ByteChunkList.scratch[cmd[1] & 255] != val)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            }
            // Animation steps are stored times 4, so step 3 sets frameStep 12; op 30 compares the
            // same way.
            case 23:
            {
                int u = resolveOperand(cmd[1]);
                units[u].frameStep = (cmd[2] & 255) << 2;
                units[u].updateFrame();
                s.readPos++;
                continue;
            }
            // Reached in mode 2 at depth 1 it closes that level and resumes; otherwise it sets
            // mode 3, adding a level unless the mode was 2.
            case 24:
                if (s.skipMode == 2)
                    s.depth--;
                if (s.depth == 0 && s.skipMode == 2)
                    s.skipMode = 0;
                else
                {
                    s.depth++;
                    s.skipMode = 3;
                }
                s.readPos++;
                continue;
            // Op 25 lets the following commands run only when the slot is greater than the value,
            // op 26 only when it is less.
            case 25:
            {
                byte val = (byte)cmd[2];
                if ((val & 255) == 255)
                    val = ByteChunkList.scratch[255];
                if (ByteChunkList.scratch[cmd[1] & 255] <= val)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            }
            case 26:
            {
                byte val = (byte)cmd[2];
                if ((val & 255) == 255)
                    val = ByteChunkList.scratch[255];
                if (ByteChunkList.scratch[cmd[1] & 255] >= val)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            }
            // Sets which script id is removed from that unit's followers when it finishes; see the
            // end of this method.
            case 27:
                units[cmd[1] & 255].watchIndex = cmd[2] & 255;
                s.readPos++;
                continue;
            // A found unit index goes to scratch[255]; if none is found the following commands are
            // skipped. Op 35 does the same in mode 2 with a resolved direction.
            case 28:
            {
                int i = units[self].findUnitInDirection(1, cmd[1] & 255);
                if (i >= 0)
                    ByteChunkList.scratch[255] = (byte)i;
                else
                    s.skipMode = 1;
                s.readPos++;
                continue;
            }
            case 29:
            {
                int u = resolveOperand(cmd[1]);
                int val = resolveOperand(cmd[2]);
                units[u].flags = val;
                s.readPos++;
                continue;
            }
            case 30:
            {
                int u = resolveOperand(cmd[1]);
                if (units[u].frameStep != (cmd[2] & 255) << 2)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            }
            // readPos moves before the call, so whatever the handler does to this script's
            // position is not overwritten afterwards.
            case 31:
                s.readPos++;
                CrocGame.handleCommand(cmd[1] & 255);
                continue;
            // Stops the script; the end of this method resets readPos to 0, so the next call
            // restarts it from entry 1 with fresh state.
            case 32:
                s.readPos = -1;
                continue;
            // Waits a number of calls: progress counts down from the operand and the command ends
            // on the call that reaches 0. Operand 3 ends on the third call, operand 0 on the
            // first.
            case 33:
            {
                if (s.progress == -1)
                    s.progress = resolveOperand(cmd[1]);
                if (s.progress > 0)
                    s.progress--;
                if (s.progress == 0)
                {
                    s.readPos++;
                    s.progress = -1;
                }
                continue;
            }
            case 34:
            {
                int u = resolveOperand(cmd[1]);
                // Scaled by 48/32, like the elevations loaded with the level.
                units[u].speedZ = cmd[2] * 48 / 32;
                s.readPos++;
                continue;
            }
            case 35:
            {
                int dir = resolveOperand(cmd[1]);
                int i = units[selfIndex].findUnitInDirection(2, dir);
                if (i >= 0)
                    ByteChunkList.scratch[255] = (byte)i;
                else
                    s.skipMode = 1;
                s.readPos++;
                continue;
            }
            // Ops 37 and 38 put the column or row distance from the running unit to unit cmd[1]
            // into scratch[255], cut to a byte.
            case 37:
                ByteChunkList.scratch[255] = (byte)(units[cmd[1] & 255].xpos - units[self].xpos);
                s.readPos++;
                continue;
            case 38:
                ByteChunkList.scratch[255] = (byte)(units[cmd[1] & 255].ypos - units[self].ypos);
                s.readPos++;
                continue;
            // Copies scratch slot cmd[1] into slot cmd[2], or the running unit's index when cmd[1]
            // is 254.
            case 39:
            {
                int u = cmd[1] & 255;
                if (u == 254)
                    ByteChunkList.scratch[cmd[2] & 255] = (byte)self;
                else
                    ByteChunkList.scratch[cmd[2] & 255] = ByteChunkList.scratch[u];
                s.readPos++;
                continue;
            }
            case 40:
            {
                int u = resolveOperand(cmd[1]);
                int val = resolveOperand(cmd[2]);
                if (units[u].facing != val)
                    units[u].facing = val;
                s.readPos++;
                continue;
            }
            // Operand 253 releases the camera after copying the followed unit's world pixel
            // position into the free camera, so the view does not move; any other value follows
            // that unit.
            case 41:
            {
                int u = resolveOperand(cmd[1]);
                if (u == 253)
                {
                    if (followUnit >= 0)
                    {
                        cameraX = units[followUnit].xpos * 24 + units[followUnit].offsetX;
                        cameraY = units[followUnit].ypos * 24 + units[followUnit].offsetY;
                        cameraZ = units[followUnit].zpos;
                    }
                    followUnit = -1;
                }
                else
                    followUnit = u;
                s.readPos++;
                continue;
            }
            // Pans the free camera toward unit cmd[1]'s world position, each axis moving (24 *
            // speed) >> 4 pixels per call and stopping exactly on the target; the command ends on
            // the call where every axis has arrived. Speed 8 gives 12 pixels per call. The first
            // call detaches the camera from any followed unit without moving the view.
            case 42:
            {
                int u;
                int spd = cmd[2] & 255;
                u = resolveOperand(cmd[1]);
                if (s.progress == -1)
                {
                    s.progress = 0;
                    if (followUnit >= 0)
                    {
                        cameraX = units[followUnit].xpos * 24 + units[followUnit].offsetX;
                        cameraY = units[followUnit].ypos * 24 + units[followUnit].offsetY;
                        cameraZ = units[followUnit].zpos;
                    }
                    followUnit = -1;
                }
                int gx = units[u].xpos * 24 + units[u].offsetX;
                int gy = units[u].ypos * 24 + units[u].offsetY;
                int gz = units[u].zpos;
                boolean arrived = true;
                if (cameraX < gx)
                {
                    cameraX += 24 * spd >> 4;
                    if (cameraX >= gx)
                        cameraX = gx;
                    else
                        arrived = false;
                }
                else if (cameraX > gx)
                {
                    cameraX -= 24 * spd >> 4;
                    if (cameraX <= gx)
                        cameraX = gx;
                    else
                        arrived = false;
                }
                if (cameraY < gy)
                {
                    cameraY += 24 * spd >> 4;
                    if (cameraY >= gy)
                        cameraY = gy;
                    else
                        arrived = false;
                }
                else if (cameraY > gy)
                {
                    cameraY -= 24 * spd >> 4;
                    if (cameraY <= gy)
                        cameraY = gy;
                    else
                        arrived = false;
                }
                if (cameraZ < gz)
                {
                    cameraZ += 24 * spd >> 4;
                    if (cameraZ >= gz)
                        cameraZ = gz;
                    else
                        arrived = false;
                }
                else if (cameraZ > gz)
                {
                    cameraZ -= 24 * spd >> 4;
                    if (cameraZ <= gz)
                        cameraZ = gz;
                    else
                        arrived = false;
                }
                if (arrived)
                {
                    s.progress = -1;
                    s.readPos++;
                }
                continue;
            }
            // The same pan toward a fixed cell, column cmd[1] and row cmd[2] at 24 pixels each,
            // with height cmd[3] unscaled.
            case 43:
            {
                int gx = (cmd[1] & 255) * 24;
                int gy = (cmd[2] & 255) * 24;
                int gz = cmd[3] & 255;
                int spd = cmd[4] & 255;
                if (s.progress == -1)
                {
                    s.progress = 0;
                    if (followUnit >= 0)
                    {
                        cameraX = units[followUnit].xpos * 24 + units[followUnit].offsetX;
                        cameraY = units[followUnit].ypos * 24 + units[followUnit].offsetY;
                        cameraZ = units[followUnit].zpos;
                    }
                    followUnit = -1;
                }
                boolean arrived = true;
                if (cameraX < gx)
                {
                    cameraX += 24 * spd >> 4;
                    if (cameraX >= gx)
                        cameraX = gx;
                    else
                        arrived = false;
                }
                else if (cameraX > gx)
                {
                    cameraX -= 24 * spd >> 4;
                    if (cameraX <= gx)
                        cameraX = gx;
                    else
                        arrived = false;
                }
                if (cameraY < gy)
                {
                    cameraY += 24 * spd >> 4;
                    if (cameraY >= gy)
                        cameraY = gy;
                    else
                        arrived = false;
                }
                else if (cameraY > gy)
                {
                    cameraY -= 24 * spd >> 4;
                    if (cameraY <= gy)
                        cameraY = gy;
                    else
                        arrived = false;
                }
                if (cameraZ < gz)
                {
                    cameraZ += 24 * spd >> 4;
                    if (cameraZ >= gz)
                        cameraZ = gz;
                    else
                        arrived = false;
                }
                else if (cameraZ > gz)
                {
                    cameraZ -= 24 * spd >> 4;
                    if (cameraZ <= gz)
                        cameraZ = gz;
                    else
                        arrived = false;
                }
                if (arrived)
                {
                    s.progress = -1;
                    s.readPos++;
                }
                continue;
            }
            // Changes the tile type render draws beyond the map edges.
            case 44:
                outsideValue = cmd[1] & 255;
                s.readPos++;
                continue;
            case 45:
            {
                int u = resolveOperand(cmd[1]);
                int val = resolveOperand(cmd[2]);
                units[u].animSet = val;
                units[u].frameStep = 0;
                units[u].updateFrame();
                s.readPos++;
                continue;
            }
            // The following commands run only when the unit's animation set equals the value.
            case 46:
            {
                int u = resolveOperand(cmd[1]);
                int val = resolveOperand(cmd[2]);
                if (units[u].animSet != val)
                    s.skipMode = 1;
                s.readPos++;
                continue;
            }
            // Removes the last-listed follower of the unit whose script id is followerId, shifting
            // later entries down one place.
            case 47:
            {
                int u = resolveOperand(cmd[1]);
                int followerId = resolveOperand(cmd[2]);
                for (int i = units[u].followers.size; --i >= 0;)
                    if (scripts[units[u].followers.items[i]].scriptId == followerId)
                    {
                        // size is decremented first, so size - i is the number of entries after i
                        // that move.
                        if (--units[u].followers.size - i > 0)
                            System.arraycopy(units[u].followers.items, i + 1, units[u].followers.items, i, units[u].followers.size - i);
                        break;
                    }
                s.readPos++;
                continue;
            }
            case 49:
            {
                int u = resolveOperand(cmd[1]);
                if (units[u].pushTimer > 1)
                    units[u].pushTimer = 1;
                s.readPos++;
                continue;
            }
            // Enters the unit into the cell at its column and row, where placeUnit adds nothing if
            // it is already listed, and zeroes its pixel offsets.
            case 50:
            {
                int u = resolveOperand(cmd[1]);
                placeUnit(u, units[u].xpos + units[u].ypos * mapWidth);
                Actor actor = units[u];
                units[u].offsetY = 0;
                actor.offsetX = 0;
                s.readPos++;
                continue;
            }
            // Pauses follower number cmd[2] of the unit with skipMode 4; an index beyond the list
            // is ignored. Op 52 resumes it by setting skipMode 0.
            case 51:
            {
                int u = resolveOperand(cmd[1]);
                int i = resolveOperand(cmd[2]);
                if (i < units[u].followers.size)
                    scripts[units[u].followers.items[i]].skipMode = 4;
                s.readPos++;
                continue;
            }
            case 52:
            {
                int u = resolveOperand(cmd[1]);
                scripts[units[u].followers.items[cmd[2] & 255]].skipMode = 0;
                s.readPos++;
                continue;
            }
            case 53:
                CrocGame.playSfx(cmd[1] & 255);
                s.readPos++;
                continue;
            // Ops 54 and 55 take the unit off its cells, change its column or row, and enter it at
            // the new cell; op 57 sets column, row and an unscaled height the same way.
            case 54:
            {
                int u = resolveOperand(cmd[1]);
                int val = resolveOperand(cmd[2]);
                units[u].leaveTiles();
                units[u].xpos = val;
                placeUnit(u, units[u].xpos + units[u].ypos * mapWidth);
                s.readPos++;
                continue;
            }
            case 55:
            {
                int u = resolveOperand(cmd[1]);
                int val = resolveOperand(cmd[2]);
                units[u].leaveTiles();
                units[u].ypos = val;
                placeUnit(u, units[u].xpos + val * mapWidth);
                s.readPos++;
                continue;
            }
            case 56:
            {
                int u = resolveOperand(cmd[1]);
                int val = resolveOperand(cmd[2]);
                // Height is scaled by 48/32 here, unlike op 57.
                units[u].zpos = val * 48 / 32;
                s.readPos++;
                continue;
            }
            case 57:
            {
                int u = resolveOperand(cmd[1]);
                units[u].leaveTiles();
                units[u].xpos = cmd[2] & 255;
                units[u].ypos = cmd[3] & 255;
                units[u].zpos = cmd[4] & 255;
                placeUnit(u, units[u].xpos + units[u].ypos * mapWidth);
                s.readPos++;
                continue;
            }
            // Sets the timer and calls tryMove once, then moves on without waiting, unlike op 19.
            case 58:
            {
                int u = resolveOperand(cmd[1]);
                units[u].pushTimer = cmd[3] & 255;
                units[u].tryMove(cmd[2]);
                s.readPos++;
                continue;
            }
            // Ops 59, 60, 62 and 63 store the unit's column, row, flags or facing into scratch
            // slot cmd[2], cut to a signed byte.
            case 59:
            {
                int u = resolveOperand(cmd[1]);
                ByteChunkList.scratch[cmd[2] & 255] = (byte)units[u].xpos;
                s.readPos++;
                continue;
            }
            case 60:
            {
                int u = resolveOperand(cmd[1]);
                ByteChunkList.scratch[cmd[2] & 255] = (byte)units[u].ypos;
                s.readPos++;
                continue;
            }
            case 62:
            {
                int u = resolveOperand(cmd[1]);
                ByteChunkList.scratch[cmd[2] & 255] = (byte)units[u].flags;
                s.readPos++;
                continue;
            }
            case 63:
            {
                int u = resolveOperand(cmd[1]);
                ByteChunkList.scratch[cmd[2] & 255] = (byte)units[u].facing;
                s.readPos++;
                continue;
            }
            // Jumps the free camera to a cell and height and stops following any unit.
            case 68:
            {
                cameraX = (cmd[1] & 255) * 24;
                cameraY = (cmd[2] & 255) * 24;
                cameraZ = cmd[3] & 255;
                followUnit = -1;
                s.readPos++;
                continue;
            }
            // Unknown opcodes leave readPos unchanged, which ends this call with the script still
            // on that entry.
            default:
                continue;
            }
        }
        // A script stopped by op 32 is reset to 0 so its next call starts it again. One that ran
        // off the end is reset and removed from the unit's followers only when its id equals that
        // unit's watchIndex; otherwise it stays at the end and does nothing on later calls.
        if (s.readPos < 0)
        {
            s.readPos = 0;
        }
        else if (s.readPos == scriptLen && self >= 0 && s.scriptId == units[self].watchIndex)
        {
            units[self].followers.remove(s.scriptId);
            s.readPos = 0;
        }
    }

    /**
     * Maps an operand byte to a value: 255 reads scratch[255] as a signed byte, so stored values
     * above 127 come back negative; 254 gives the running unit's index; anything else is returned
     * as 0 to 253.
     */
    private static final int resolveOperand(int val)
    {
        val = val & 255;
        if (val == 255)
            val = ByteChunkList.scratch[255];
        else if (val == 254)
            val = selfIndex;
        return val;
    }

    /**
     * Builds one image from up to three PNG layers on a canvas from CrocGame.encodePng. The canvas
     * is 24 wide and sw + 12 high, or 48 wide and 13 higher when hatPng is given; the first layer
     * covers 48 by 25 at the top, the second sits 13 down, and the third 12 below that, 24 to the
     * right when a second layer exists. Example: sw 24 with all three gives 48 by 49, third layer
     * at (24, 25).
     */
    private static final Image composeSprite(byte[] hatPng, byte[] hatFlippedPng, byte[] bodyPng, int sw, byte[] maskPng)
    {
        int cw = 24;
        int ch = sw + 12;
        if (hatPng != null)
        {
            cw = 48;
            ch += 13;
        }
        byte[] output = CrocGame.encodePng(cw, ch, maskPng, 0);
        int x = 0;
        int y = 0;
        if (hatPng != null)
        {
            CrocGame.blendFrame(hatPng, output, 0, 0, 48, 25, 0, 0, 0);
            y += 13;
        }
        if (hatFlippedPng != null)
        {
            CrocGame.blendFrame(hatFlippedPng, output, 0, 0, 24, sw, x, y, 1);
            x += 24;
        }
        if (bodyPng != null)
            CrocGame.blendFrame(bodyPng, output, 0, 0, 24, sw, x, y + 12, -1);
        return Image.createImage(output, 0, output.length);
    }

}
