import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CrocGame
        extends Canvas
        implements Runnable {
    private static long startTime;
    private static String buildTag = "build 107";
    private static final byte[] header = new byte[8];
    private static byte[] payload;
    private static final byte[] trailer = new byte[12];
    private static final byte[] headerBlock = new byte[15];
    private static final byte[] marker = new byte[4];
    private static int[] crcTable = new int[256];
    private static boolean crcTableReady = false;
    private static final boolean soundSupported;
    private static SoundManager soundManager;
    private static Sound[] sounds;
    private static int currentSound = -1;
    private static int[] keyCodes;
    private static int keysDown;
    private static int keysPressed;
    private static int keysSaved;
    private static int lineHeight;
    private static int spaceWidth;
    private static Image[] glyphs;
    private static byte[] glyphWidths;
    private static byte[] glyphOffsets;
    private static int[][] glyphIndex;
    private static int alignMask;
    private static int textWidth;
    private static int textLimit;
    private static int textTotalHeight;
    private static short[] lineOffsets;
    private static int pageIndex;
    private static int[] pageStarts;
    private static int pageCount;
    private static CrocA midlet;
    private static boolean stopped;
    private static Image titleImage;
    private static Image menuIcon;
    private static Image hudIcon;
    private static Image alertIcon;
    private static Image starIcon;
    private static int menuId;
    private static int menuItem;
    private static int cursorTimer;
    private static final byte[][] menuItems;
    public static byte[] textData;
    public static short[] textOffsets;
    public static byte[] levelText;
    public static short[] levelOffsets;
    private static byte[] versionText;
    private static int zeroGlyph;
    private static String resourcePath;
    private static int titleWidth;
    private static int pulseFrame;
    public static byte[] levelCounts;
    private static int stageIndex;
    private static int frameCounter;
    private static final Image[] smallIcons;
    private static boolean soundEnabled;
    private static boolean introSeen;
    private static boolean recordLoaded;
    private static byte[] bestScores;
    private static Actor activeSprite;
    public static int worldId;
    public static int levelNumber;
    public static int lastLevel;
    private static int gameState;
    private static int returnState;
    private static int loadedCount;
    private static int scriptCount;
    private static boolean needsRedraw;
    private Thread thread = null;
    private static long lastTickTime;

    private static final int[] readIntArray(DataInputStream stream) throws IOException {
        int count = stream.readInt() >> 2;
        int[] values = new int[count];
        for (int index = 0; index < count; ++index) {
            values[index] = stream.readInt();
        }
        return values;
    }

    private static final byte[] readByteArray(DataInputStream stream) throws IOException {
        byte[] bytes = new byte[stream.readInt()];
        stream.readFully(bytes);
        return bytes;
    }

    private static final Image readImage(DataInputStream stream) throws IOException {
        byte[] bytes = CrocGame.readByteArray(stream);
        return Image.createImage(bytes, 0, bytes.length);
    }

    public static final void loadData(DataInputStream stream) throws IOException {
        payload = null;
        System.gc();
        stream.readFully(header);
        stream.readFully(headerBlock);
        stream.readFully(marker);
        payload = new byte[1 + (stream.readShort() & 65535) + 12];
        stream.readFully(payload);
        stream.readFully(trailer);
    }

    // Reassembles a PNG from the shared header parts and the image data read from the stream.
    public static final byte[] buildPng(DataInputStream stream) throws IOException {
        int readLength = stream.readShort() & 65535;
        int payloadLength = payload.length;
        byte[] out = new byte[33 + payloadLength + readLength + 12 + 12];
        int pos = 33 + payloadLength + 4;
        System.arraycopy(marker, 0, out, pos, 4);
        pos += 4;
        int filled = 0;
        int count;
        do {
            count = stream.read(out, pos, readLength - filled);
            filled += count;
            pos += count;
        } while (filled < readLength && count >= 0);
        System.arraycopy(header, 0, out, 0, 8);
        System.arraycopy(headerBlock, 0, out, 11, 15);
        out[18] = stream.readByte();
        out[19] = stream.readByte();
        out[22] = stream.readByte();
        out[23] = stream.readByte();
        CrocGame.writeCrc(out, 12, 17);
        int payloadStart = 33;
        System.arraycopy(payload, 0, out, payloadStart, payloadLength);
        int afterPayload = payloadStart + payloadLength;
        afterPayload += 2;
        out[afterPayload++] = (byte) (readLength >> 8);
        out[afterPayload++] = (byte) readLength;
        CrocGame.writeCrc(out, afterPayload, readLength + 4);
        System.arraycopy(trailer, 0, out, afterPayload + (8 + readLength), 12);
        return out;
    }

    public static final Image decodeImage(byte[] data) {
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, copy.length);
        CrocGame.flipRows(copy);
        return Image.createImage(copy, 0, copy.length);
    }

    // Mirrors the stored image data horizontally and rewrites the Adler-32 and CRC checksums.
    private static final void flipRows(byte[] bs) {
        int width;
        int height;
        int chunkPos = CrocGame.findChunkOffset(bs, 1229472850, 8);
        chunkPos += 8;
        width = ((bs[chunkPos] & 255) << 24) + ((bs[(chunkPos + 1)] & 255) << 16) + ((bs[(chunkPos + 2)] & 255) << 8) + (bs[(chunkPos + 3)] & 255);
        height = ((bs[(chunkPos + 4)] & 255) << 24) + ((bs[(chunkPos + 5)] & 255) << 16) + ((bs[(chunkPos + 6)] & 255) << 8) + (bs[(chunkPos + 7)] & 255);
        int dataPos = CrocGame.findChunkOffset(bs, 1229209940, 8);
        dataPos += 4;
        dataPos += 4;
        dataPos += 7;
        int left = dataPos + 1;
        int right = left + width - 1;
        int rowStride = width + 1;
        int total = rowStride * height;
        int half = width >> 1;
        while (--half >= 0) {
            int row = height;
            while (--row >= 0) {
                byte tmp = bs[left];
                bs[left] = bs[right];
                bs[right] = tmp;
                left += rowStride;
                right += rowStride;
            }
            ++left;
            left -= total;
            --right;
            right -= total;
        }
        int idatLength = CrocGame.findChunkLength(bs, 1229209940, 8);
        idatLength -= 7;
        CrocGame.writeAdler32(bs, dataPos, idatLength -= 4);
        dataPos -= 7;
        dataPos -= 4;
        CrocGame.writeCrc(bs, dataPos, 11 + idatLength + 4);
    }

    public static final byte[] extractChunk(byte[] bs, int start) {
        byte[] chunk = new byte[CrocGame.findChunkLength(bs, 1347179589, start)];
        System.arraycopy(bs, CrocGame.findChunkOffset(bs, 1347179589, start) + 8, chunk, 0, chunk.length);
        return chunk;
    }

    // Copies the non-zero pixels of a region of base into overlay and rewrites the overlay checksums.
    public static final void blendFrame(byte[] base, byte[] overlay, int srcX, int srcY, int rows, int cols, int dstX, int dstY, int stagger) {
        int baseWidth;
        int baseChunk = CrocGame.findChunkOffset(base, 1229472850, 8) + 8;
        baseWidth = ((base[baseChunk] & 255) << 24) + ((base[(baseChunk + 1)] & 255) << 16) + ((base[(baseChunk + 2)] & 255) << 8) + (base[(baseChunk + 3)] & 255);
        int overlayWidth;
        int overlayChunk = CrocGame.findChunkOffset(overlay, 1229472850, 8) + 8;
        overlayWidth = ((overlay[overlayChunk] & 255) << 24) + ((overlay[(overlayChunk + 1)] & 255) << 16) + ((overlay[(overlayChunk + 2)] & 255) << 8) + (overlay[(overlayChunk + 3)] & 255);
        int srcPos = CrocGame.findChunkOffset(base, 1229209940, 8) + 8 + 7 + (baseWidth + 1) * srcY + srcX + 1;
        int overlayPos = CrocGame.findChunkOffset(overlay, 1229209940, 8);
        int overlayLength = CrocGame.findChunkLength(overlay, 1229209940, 8);
        int dstPos = overlayPos + 8 + 7 + (overlayWidth + 1) * dstY + dstX + 1;
        int rowIndex = rows;
        while (--rowIndex >= 0) {
            if (rowIndex % 2 == 0) {
                dstPos += stagger * (overlayWidth + 1);
            }
            int colIndex = cols;
            while (--colIndex >= 0) {
                if (base[srcPos] != 0) {
                    overlay[dstPos] = base[srcPos];
                }
                srcPos += baseWidth + 1;
                dstPos += overlayWidth + 1;
            }
            srcPos += 1 - cols * (baseWidth + 1);
            dstPos += 1 - cols * (overlayWidth + 1);
        }
        CrocGame.writeAdler32(overlay, overlayPos + 8 + 7, overlayLength - 7 - 4);
        CrocGame.writeCrc(overlay, overlayPos + 4, overlayLength + 4);
    }

    public static final byte[] encodePng(int width, int height, byte[] payloadBytes, int transparentIndex) {
        int size = 37 + 4 + payloadBytes.length + 4 + 8 + 7 + (width + 1) * height + 4 + 4 + 8 + 4;
        if (transparentIndex >= 0) {
            size += 13;
        }
        byte[] png = new byte[size];
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[16] = (byte) (width >> 24);
        png[17] = (byte) (width >> 16);
        png[18] = (byte) (width >> 8);
        png[19] = (byte) width;
        png[20] = (byte) (height >> 24);
        png[21] = (byte) (height >> 16);
        png[22] = (byte) (height >> 8);
        png[23] = (byte) height;
        png[24] = 8;
        png[25] = 3;
        CrocGame.writeCrc(png, 12, 17);
        png[35] = (byte) (payloadBytes.length >> 8);
        png[36] = (byte) payloadBytes.length;
        png[37] = 80;
        png[38] = 76;
        png[39] = 84;
        png[40] = 69;
        System.arraycopy(payloadBytes, 0, png, 41, payloadBytes.length);
        CrocGame.writeCrc(png, 37, payloadBytes.length + 4);
        int pos = 41 + payloadBytes.length + 4;
        if (transparentIndex >= 0) {
            png[(pos + 3)] = 1;
            png[(pos + 4)] = 116;
            png[(pos + 5)] = 82;
            png[(pos + 6)] = 78;
            png[(pos + 7)] = 83;
            png[(pos + 8)] = (byte) transparentIndex;
            CrocGame.writeCrc(png, pos + 4, 5);
            pos += 13;
        }
        int rawSize = (width + 1) * height;
        int idatLength = 7 + rawSize + 4;
        png[pos] = (byte) (idatLength >> 24);
        png[(pos + 1)] = (byte) (idatLength >> 16);
        png[(pos + 2)] = (byte) (idatLength >> 8);
        png[(pos + 3)] = (byte) idatLength;
        png[(pos + 4)] = 73;
        png[(pos + 5)] = 68;
        png[(pos + 6)] = 65;
        png[(pos + 7)] = 84;
        png[(pos + 8)] = 120;
        png[(pos + 9)] = -38;
        png[(pos + 10)] = 1;
        png[(pos + 11)] = (byte) rawSize;
        png[(pos + 12)] = (byte) (rawSize >> 8);
        png[(pos + 13)] = (byte) (65535 - rawSize);
        png[(pos + 14)] = (byte) (65535 - rawSize >> 8);
        int iendPos = pos + (8 + idatLength + 4);
        png[(iendPos + 4)] = 73;
        png[(iendPos + 5)] = 69;
        png[(iendPos + 6)] = 78;
        png[(iendPos + 7)] = 68;
        CrocGame.writeCrc(png, iendPos + 4, 4);
        return png;
    }

    private static final int findChunkOffset(byte[] bs, int type, int pos) {
        int length;
        boolean found = false;
        do {
            length = ((bs[pos] & 255) << 24) + ((bs[(pos + 1)] & 255) << 16) + ((bs[(pos + 2)] & 255) << 8) + (bs[(pos + 3)] & 255);
            if (((bs[(pos + 4)] & 255) << 24) + ((bs[(pos + 5)] & 255) << 16) + ((bs[(pos + 6)] & 255) << 8) + (bs[(pos + 7)] & 255) == type) {
                found = true;
                continue;
            }
            pos += 8 + length + 4;
        } while (!found && pos < bs.length);
        if (pos < bs.length) {
            return pos;
        }
        return -1;
    }

    private static final int findChunkLength(byte[] bs, int type, int pos) {
        int length;
        boolean found = false;
        do {
            length = ((bs[pos] & 255) << 24) + ((bs[(pos + 1)] & 255) << 16) + ((bs[(pos + 2)] & 255) << 8) + (bs[(pos + 3)] & 255);
            if (((bs[(pos + 4)] & 255) << 24) + ((bs[(pos + 5)] & 255) << 16) + ((bs[(pos + 6)] & 255) << 8) + (bs[(pos + 7)] & 255) == type) {
                found = true;
                continue;
            }
            pos += 8 + length + 4;
        } while (!found && pos < bs.length);
        if (pos < bs.length) {
            return length;
        }
        return -1;
    }

    private static final void initCrcTable() {
        int index = 256;
        while (--index >= 0) {
            long crc = index;
            for (int k = 0; k < 8; ++k) {
                if ((crc & 1L) != 0L) {
                    crc = 0xEDB88320L ^ crc >> 1;
                    continue;
                }
                crc >>= 1;
            }
            CrocGame.crcTable[index] = (int) crc;
        }
        crcTableReady = true;
    }

    private static final void writeCrc(byte[] bs, int start, int length) {
        long crc = 0xFFFFFFFFL;
        if (!crcTableReady) {
            CrocGame.initCrcTable();
        }
        for (int index = 0; index < length; ++index) {
            crc = crcTable[(int) ((crc ^ (bs[(start + index)] & 255)) & 255L)] & 0xFFFFFFFFL ^ crc >> 8;
        }
        long result = crc ^ 0xFFFFFFFFL;
        int end = start + length;
        bs[end] = (byte) (result >> 24);
        bs[(end + 1)] = (byte) (result >> 16);
        bs[(end + 2)] = (byte) (result >> 8);
        bs[(end + 3)] = (byte) result;
    }

    private static final void writeAdler32(byte[] bs, int start, int length) {
        int s1 = 1;
        int s2 = 0;
        for (int index = 0; index < length; ++index) {
            s1 = (s1 + (bs[(start + index)] & 255)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        int adler = (s2 << 16) + s1;
        int end = start + length;
        bs[end] = (byte) (adler >> 24);
        bs[(end + 1)] = (byte) (adler >> 16);
        bs[(end + 2)] = (byte) (adler >> 8);
        bs[(end + 3)] = (byte) adler;
    }

    private static final void loadSounds(DataInputStream stream) {
        try {
            int count;
            sounds = new Sound[count = stream.readInt()];
            for (int i = 0; i < count; ++i) {
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                try {
                    sounds[i] = new Sound(bytes, Sound.FORMAT_TONE);
                } catch (Exception exception) {
                    // empty catch block
                }
                bytes = null;
                System.gc();
            }
        } catch (Exception exception) {
            // empty catch block
        }
        if (soundSupported) {
            CrocGame.soundManager.loadTracks(stream);
        } else {
            try {
                int count = stream.readInt();
                for (int i = 0; i < count; ++i) {
                    stream.readFully(new byte[stream.readInt()]);
                }
            } catch (Exception exception) {
                // empty catch block
            }
        }
    }

    private static final void playSound(int soundId, int loops) {
        try {
            if (currentSound >= 0 && CrocGame.sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
                sounds[currentSound].stop();
                currentSound = -1;
            }
            if (soundSupported) {
                CrocGame.soundManager.play(soundId, loops);
            } else {
                if (loops <= 0) {
                    loops = Integer.MAX_VALUE;
                }
                sounds[currentSound = soundId].play(loops);
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    private static final void stopSound() {
        if (soundSupported) {
            CrocGame.soundManager.stopCurrent();
        }
        if (currentSound >= 0 && sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
            sounds[currentSound].stop();
            currentSound = -1;
        }
    }

    private static final int keyToBit(int key) {
        int index = keyCodes.length;
        while (--index >= 0) {
            if (key != keyCodes[index]) continue;
            return 1 << index;
        }
        return 0;
    }

    @Override
    public final synchronized void keyPressed(int keyCode) {
        int bit = CrocGame.keyToBit(keyCode);
        if (bit == 0) {
            return;
        }
        if ((keysPressed & bit) != 0) {
            keysPressed -= bit;
        } else {
            keysDown |= bit;
        }
    }

    @Override
    public final synchronized void keyReleased(int keyCode) {
        int bit = CrocGame.keyToBit(keyCode);
        if (bit == 0) {
            return;
        }
        if ((keysDown & bit) != 0) {
            keysDown -= bit;
        } else if ((keysSaved & bit) == 0) {
            keysPressed |= bit;
        } else {
            keysSaved -= bit;
        }
    }

    private static final void latchKeys() {
        synchronized (LevelScene.canvas) {
            CrocGame.keysSaved = CrocGame.keysDown;
            CrocGame.keysDown = 0;
            CrocGame.keysPressed = 0;
        }
    }

    private static final void loadFont(String path) {
        try {
            int i;
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            stream.read();
            byte spaceCode = stream.readByte();
            lineHeight = stream.readByte();
            spaceWidth = spaceCode >> 1;
            char[] chars = stream.readUTF().toCharArray();
            int length = chars.length;
            int[] counts = new int[16];
            for (i = 0; i < length; ++i) {
                int n = chars[i] & 15;
                counts[n] = counts[n] + 1;
            }
            int bucket = 16;
            while (--bucket >= 0) {
                glyphIndex[bucket] = new int[counts[bucket] << 1];
            }
            int[] fill = new int[16];
            for (i = 0; i < length; ++i) {
                char c = chars[i];
                int n = c & 15;
                int[] slot = glyphIndex[n];
                int pos = fill[n];
                slot[pos] = c;
                slot[pos + 1] = i;
                fill[n] += 2;
            }
            glyphWidths = new byte[length];
            stream.readFully(glyphWidths);
            glyphOffsets = new byte[length];
            stream.readFully(glyphOffsets);
            glyphs = new Image[length];
            for (i = 0; i < length; ++i) {
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                glyphs[i] = Image.createImage(bytes, 0, bytes.length);
            }
            stream.close();
        } catch (Exception exception) {
            // empty catch block
        }
    }

    // Splits the text into line start offsets that fit the given width.
    private static final short[] splitLines(byte[] bs, int start, int end, int width) {
        int lineStart;
        short[] breaks = new short[10];
        int breakCount = 0;
        int capacity = 10;
        int pos = start;
        int breakPos = 0;
        int lineWidth = 0;
        lineStart = start;
        int wordWidth = 0;
        boolean finished = false;
        boolean flush = false;
        boolean hardBreak = false;
        while (!finished) {
            if (pos == end) {
                breakPos = pos;
                flush = true;
                finished = true;
                if (lineStart > pos) continue;
            } else {
                int code = bs[pos] & 255;
                if (code == 254) {
                    flush = true;
                    if ((char) bs[(++pos)] == 'n') {
                        breakPos = pos;
                        lineStart = pos + 1;
                        wordWidth = 0;
                    } else {
                        flush = true;
                        hardBreak = true;
                        breakPos = pos;
                        lineStart = pos - 1;
                        wordWidth = 0;
                    }
                } else if (code == 255) {
                    lineWidth += spaceWidth;
                    breakPos = pos;
                    wordWidth = 0;
                } else {
                    char glyph = ' ';
                    int table = 16;
                    while (--table >= 0) {
                        int k;
                        int[] bucket = glyphIndex[table];
                        for (k = bucket.length - 2; k >= 0 && code != bucket[k + 1]; k -= 2) {
                        }
                        if (k < 0) continue;
                        glyph = (char) bucket[k];
                    }
                    int advance = CrocGame.charWidth(glyph);
                    wordWidth += ++advance;
                    lineWidth += advance;
                    if (lineWidth > width) {
                        flush = true;
                    }
                }
            }
            if (flush) {
                if (breakCount >= capacity) {
                    capacity += 5;
                    short[] grown = new short[capacity];
                    int oldLen = breaks.length;
                    while (--oldLen >= 0) {
                        grown[oldLen] = breaks[oldLen];
                    }
                    breaks = grown;
                }
                boolean backtrack = breakPos <= lineStart;
                if (backtrack) {
                    breakPos = pos;
                }
                if (breakCount == 0) {
                    breaks[0] = (short) lineStart;
                    ++breakCount;
                }
                breaks[breakCount] = (short) (breakPos + 1);
                if (!backtrack && !hardBreak) {
                    lineStart = breakPos + 1;
                    lineWidth = wordWidth;
                } else {
                    lineStart = breakPos;
                    lineWidth = 0;
                }
                flush = false;
                hardBreak = false;
                ++breakCount;
            }
            ++pos;
        }
        short[] result = new short[breakCount];
        int j = breakCount;
        while (--j >= 0) {
            result[j] = breaks[j];
        }
        --result[breakCount - 1];
        return result;
    }

    private static final int indexOfByte(byte[] bs, byte target, int start, int end) {
        for (int i = start; i < end; ++i) {
            if (bs[i] != target) continue;
            return i - start;
        }
        return -1;
    }

    private static final int measureText(byte[] bs, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            int code = bs[i] & 255;
            if (code == 255) {
                width += spaceWidth;
                continue;
            }
            if (code == 254) {
                ++i;
                continue;
            }
            width += glyphWidths[code] + 1;
        }
        return width - 1;
    }

    private static final int measureChars(char[] chars, int start, int count) {
        int total = 0;
        int remaining = count;
        while (--remaining >= 0) {
            char ch = chars[start];
            total += CrocGame.charWidth(ch);
            if (ch != ' ' && remaining != 0) {
                ++total;
            }
            ++start;
        }
        return total;
    }

    private static final int charWidth(char ch) {
        if (ch == ' ') {
            return spaceWidth;
        }
        int index = CrocGame.glyphIndexOf(ch);
        if (index == -1) {
            return 0;
        }
        return glyphWidths[index];
    }

    private static final int glyphIndexOf(int code) {
        int result = -1;
        int[] bucket = glyphIndex[code & 15];
        for (int k = bucket.length - 2; k >= 0; k -= 2) {
            if (bucket[k] != code) continue;
            result = bucket[k + 1];
            break;
        }
        return result;
    }

    private static final void drawText(Graphics graphics, byte[] bs, int start, int end, int x, int y, int color) {
        for (int i = start; i < end; ++i) {
            int glyph = bs[i] & 255;
            if (glyph == 255) {
                x += spaceWidth;
                continue;
            }
            if (glyph == 254) {
                ++i;
                continue;
            }
            graphics.drawImage(glyphs[glyph], x, y + glyphOffsets[glyph], 20);
            x = x + glyphWidths[glyph] + 1;
        }
    }

    private static final void drawGlyph(Graphics graphics, int glyph, int x, int y, int color) {
        if (glyph == 255) {
            return;
        }
        graphics.drawImage(glyphs[glyph], x, y + glyphOffsets[glyph], 20);
    }

    private static final void drawChars(Graphics graphics, char[] chars, int x, int y, int align, int color) {
        if ((align & alignMask) > 0) {
            int width = CrocGame.measureChars(chars, 0, chars.length);
            if ((align & Graphics.RIGHT) > 0) {
                x -= width;
            } else if ((align & Graphics.HCENTER) > 0) {
                x -= width >> 1;
            }
            if ((align & Graphics.BOTTOM) > 0) {
                y -= lineHeight;
            } else if ((align & Graphics.VCENTER) > 0) {
                y -= lineHeight >> 1;
            }
        }
        for (char ch : chars) {
            int index;
            if (ch == ' ') {
                x += spaceWidth;
                continue;
            }
            if ((index = CrocGame.glyphIndexOf(ch)) == -1) continue;
            byte w = glyphWidths[index];
            graphics.drawImage(glyphs[index], x, y + glyphOffsets[index], 20);
            x = x + w + 1;
        }
    }

    private static final void setText(byte[] bs, int start, int end, int width, int limit) {
        pageIndex = 0;
        textWidth = width;
        textLimit = limit;
        lineOffsets = CrocGame.splitLines(bs, start, end, textWidth);
        CrocGame.paginate(bs);
    }

    private static final int getTextHeight() {
        return textLimit = textTotalHeight;
    }

    // Draws the lines of the current page; a 254 'c' marker centres the following lines.
    private static final void drawLines(Graphics graphics, byte[] bs, int x, int y) {
        boolean centered = false;
        int line = 0;
        int page = 0;
        while (true) {
            if (line == pageStarts[page]) {
                ++page;
                if (page > pageIndex) {
                    return;
                }
            }
            short lineStart = lineOffsets[line];
            short lineEnd = lineOffsets[line + 1];
            if ((bs[lineStart] & 255) == 254) {
                char code = (char) bs[lineStart + 1];
                if (code == 'n' && page == pageIndex) {
                    y += lineHeight + 0;
                } else if (code == 'c') {
                    centered = true;
                }
            } else if (page == pageIndex) {
                if (centered) {
                    CrocGame.drawText(graphics, bs, lineStart, lineEnd, x + (textWidth >> 1) - (CrocGame.measureText(bs, lineStart, lineEnd) >> 1) + 2, y, 16776960);
                } else {
                    CrocGame.drawText(graphics, bs, lineStart, lineEnd, x, y, 16776960);
                }
                y += lineHeight + 0;
            }
            ++line;
        }
    }

    private static final void paginate(byte[] bs) {
        int lineStart;
        int lineEnd;
        int lineCount = lineOffsets.length - 1;
        pageStarts = new int[25];
        boolean splitHere = false;
        int pages = 0;
        int line = 0;
        textTotalHeight = 0;
        int pageHeight = 0;
        while (line < lineCount) {
            lineStart = lineOffsets[line];
            lineEnd = lineOffsets[(line + 1)];
            char code = 0;
            if (lineEnd - lineStart > 0 && (bs[lineStart] & 255) == 254) {
                code = (char) bs[(lineStart + 1)];
            }
            int height = 0;
            if (code == '\u0000') {
                height = 0 + lineHeight;
                if (height + pageHeight > textLimit) {
                    splitHere = true;
                }
                pageHeight += height;
            } else if (code == 'n') {
                pageHeight += 0 + lineHeight;
            }
            if ((splitHere || line == lineCount - 1) && pageHeight > textTotalHeight) {
                textTotalHeight = pageHeight;
            }
            if (splitHere) {
                pageStarts[pages++] = line;
                pageHeight = height;
                splitHere = false;
            }
            ++line;
        }
        pageCount = pages;
        pageStarts[pages++] = lineCount;
    }

    public CrocGame(CrocA app) {
        DataInputStream stream = null;
        worldId = 1;
        levelNumber = 1;
        ByteChunkList.scratch[201] = 1;
        this.setFullScreenMode(true);
        LevelScene.canvas = this;
        CrocGame.initCrcTable();
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/k.dat"));
            keyCodes = CrocGame.readIntArray(stream);
            stream.close();
            stream = null;
            System.gc();
            smallIcons[2] = Image.createImage("/l.png");
            CrocGame.loadFont("/f.dat");
            zeroGlyph = CrocGame.glyphIndexOf('0');
            CrocGame.loadTextBundle("");
            menuItems[0] = new byte[]{0, 1, 22, 7};
            menuItems[1] = new byte[]{8, 2, 11};
            menuItems[2] = new byte[]{4, 2, 6};
            menuItems[3] = new byte[]{13, 14};
            menuItems[4] = new byte[]{13, 14};
            menuItems[5] = new byte[]{0, 1, 2, 3, 4};
            CrocGame.setText(textData, textOffsets[5], textOffsets[6], 208, 208);
            CrocGame.getTextHeight();
            midlet = app;
            stageIndex = 0;
            gameState = 14;
            frameCounter = 0;
        } catch (Exception exception) {
        }
    }

    private static final void loadTextBundle(String bundle) {
        if (bundle.length() > 0) {
            resourcePath = "/" + bundle;
        } else {
            resourcePath = bundle;
        }
        try {
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePath + "/m.dat"));
            textData = new byte[stream.readInt()];
            stream.readFully(textData);
            textOffsets = new short[stream.readInt()];
            for (int i = 0; i < textOffsets.length; ++i) {
                textOffsets[i] = stream.readShort();
            }
            titleWidth = CrocGame.measureText(textData, textOffsets[5], textOffsets[6]);
            stream.close();
            System.gc();
        } catch (Exception exception) {
            // empty catch block
        }
    }

    public static final boolean saveGame() {
        if (!recordLoaded) {
            return false;
        }
        DataOutputStream out = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("croc2_data", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeInt(worldId);
            out.writeByte(ByteChunkList.scratch[13]);
            out.writeByte(ByteChunkList.scratch[14]);
            out.writeByte(ByteChunkList.scratch[15]);
            out.writeByte(ByteChunkList.scratch[16]);
            out.writeByte(ByteChunkList.scratch[200]);
            out.writeByte(ByteChunkList.scratch[61]);
            out.writeByte(ByteChunkList.scratch[62]);
            out.writeBoolean(soundEnabled);
            int index = bestScores.length;
            while (--index >= 0) {
                out.writeByte(bestScores[index]);
            }
            index = 18;
            while (--index >= 0) {
                out.writeByte(ByteChunkList.scratch[203 + index]);
            }
            byte[] record = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            out.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception exception) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception2) {
                    // empty catch block
                }
            }
            return false;
        }
    }

    private static final void loadLevel() {
        try {
            levelText = null;
            levelOffsets = null;
            LevelScene.cellGrid = null;
            LevelScene.units = null;
            Actor.paths = null;
            System.gc();
            DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/g" + worldId + ".dat"));
            if (worldId == 1) {
                LevelScene.readSpriteTable(stream, 35);
            } else {
                LevelScene.readSpriteTable(stream, 37);
            }
            System.gc();
            if (LevelScene.frameImages[worldId - 1] == null) {
                LevelScene.loadFrame(stream);
            }
            LevelScene.currentImages = LevelScene.frameImages[worldId - 1];
            LevelScene.tileIndices = LevelScene.frameParts[worldId - 1];
            LevelScene.baseHeight = LevelScene.frameOffsets[worldId - 1];
            LevelScene.tileInfo = LevelScene.frameData[worldId - 1];
            stream.close();
            stream = null;
            System.gc();
            stream = new DataInputStream(new Object().getClass().getResourceAsStream(resourcePath + "/h" + worldId + ".dat"));
            levelText = new byte[stream.readInt()];
            stream.readFully(levelText);
            levelOffsets = new short[stream.readInt()];
            for (int i = 0; i < levelOffsets.length; ++i) {
                levelOffsets[i] = stream.readShort();
            }
            stream.close();
            stream = null;
            System.gc();
            ByteChunkList.scratch[19] = (byte) worldId;
        } catch (Exception exception) {
        }
    }

    private static final void loadGame() {
        try {
            int i;
            DataInputStream stream;
            RecordStore store = null;
            try {
                CrocGame.repaintScreen();
                store = RecordStore.openRecordStore("croc2_data", false);
                byte[] record = new byte[store.getRecordSize(1)];
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                store.getRecord(1, record, 0);
                worldId = in.readInt();
                ByteChunkList.scratch[13] = in.readByte();
                ByteChunkList.scratch[14] = in.readByte();
                ByteChunkList.scratch[15] = in.readByte();
                ByteChunkList.scratch[16] = in.readByte();
                ByteChunkList.scratch[200] = in.readByte();
                ByteChunkList.scratch[61] = in.readByte();
                ByteChunkList.scratch[62] = in.readByte();
                if (ByteChunkList.scratch[15] != 0 || ByteChunkList.scratch[16] != 0) {
                    ByteChunkList.scratch[17] = 1;
                }
                soundEnabled = in.readBoolean();
                i = bestScores.length;
                while (--i >= 0) {
                    ByteChunkList.scratch[202] += (bestScores[i] = in.readByte());
                }
                i = 18;
                while (--i >= 0) {
                    ByteChunkList.scratch[203 + i] = in.readByte();
                }
                introSeen = true;
                menuItems[0][0] = 18;
                ByteChunkList.scratch[201] = 0;
                in.close();
                bytes.close();
                recordLoaded = true;
            } catch (Exception exception) {
                worldId = 1;
                levelNumber = 1;
                ByteChunkList.scratch[202] = 0;
                ByteChunkList.scratch[13] = 0;
                ByteChunkList.scratch[14] = 0;
                ByteChunkList.scratch[201] = 1;
                recordLoaded = true;
                if (!CrocGame.saveGame()) {
                    gameState = 7;
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception) {
                    // empty catch block
                }
            }
            if (!soundEnabled) {
                menuItems[2][1] = 3;
                menuItems[1][1] = 3;
            }
            System.gc();
            CrocGame.repaintScreen();
            stream = new DataInputStream(new Object().getClass().getResourceAsStream("/g.dat"));
            CrocGame.loadSounds(stream);
            menuIcon = CrocGame.readImage(stream);
            hudIcon = CrocGame.readImage(stream);
            alertIcon = CrocGame.readImage(stream);
            starIcon = CrocGame.readImage(stream);
            Image image = CrocGame.readImage(stream);
            i = 0;
            while (i <= 1) {
                smallIcons[i] = Image.createImage(24, 24);
                smallIcons[i].getGraphics().drawImage(image, 0, -24 * i, 20);
                ++i;
            }
            CrocGame.repaintScreen();
            i = 2;
            while (i <= 3) {
                smallIcons[i] = Image.createImage(12, 12);
                smallIcons[i].getGraphics().drawImage(image, -(i - 2) * 12, -48, 20);
                ++i;
            }
            CrocGame.repaintScreen();
            loadedCount = LevelScene.readSpriteTable(stream, 0);
            CrocGame.repaintScreen();
            LevelScene.loadTypeStats(stream);
            CrocGame.repaintScreen();
            LevelScene.loadTables(stream);
            scriptCount = LevelScene.scripts.length;
            stream.close();
            stream = null;
            System.gc();
            CrocGame.repaintScreen();
            CrocGame.loadLevel();
            CrocGame.repaintScreen();
            returnState = gameState;
            CrocGame.enterLevel(0);
            gameState = returnState;
        } catch (Exception exception) {
            // empty catch block
        }
        if (gameState != 7) {
            menuId = 0;
            gameState = 3;
            CrocGame.playSfx(6);
        }
    }

    public void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            stopped = false;
            this.thread.start();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                long delay;
                if ((delay = 100 - (System.currentTimeMillis() - lastTickTime)) <= 5) {
                    Thread.sleep(5L);
                } else {
                    Thread.sleep(delay);
                }
                lastTickTime = System.currentTimeMillis();
                CrocGame.updateState();
                switch (gameState) {
                    case 1: {
                        if (frameCounter >= 0) {
                            --frameCounter;
                            continue;
                        }
                        delay = 3000 - (System.currentTimeMillis() - startTime);
                        if (delay > 0) {
                            try {
                                Thread.sleep(delay);
                            } catch (Exception exception) {
                                // empty catch block
                            }
                        }
                        menuId = 5;
                        menuItem = 0;
                        gameState = 13;
                        continue;
                    }
                    case 2:
                    case 8: {
                        break;
                    }
                    case 3: {
                        if (cursorTimer > 0) {
                            if (cursorTimer == 3) {
                                needsRedraw = true;
                            }
                            --cursorTimer;
                        }
                        CrocGame.repaintScreen();
                        continue;
                    }
                    case 4: {
                        LevelScene.tickUnits();
                        CrocGame.repaintScreen();
                        continue;
                    }
                    case 5:
                    case 6:
                    case 7: {
                        if (needsRedraw) {
                            needsRedraw = false;
                            CrocGame.repaintScreen();
                        }
                        continue;
                    }
                    case 9:
                    case 10:
                    case 12: {
                        if (++frameCounter >= 8) {
                            frameCounter = 0;
                        }
                        break;
                    }
                    case 11: {
                        if (needsRedraw) {
                            needsRedraw = false;
                            CrocGame.repaintScreen();
                        }
                        continue;
                    }
                    case 13: {
                        if (cursorTimer > 0) {
                            --cursorTimer;
                        }
                        CrocGame.repaintScreen();
                        continue;
                    }
                    case 14: {
                        if (frameCounter >= 0) {
                            --frameCounter;
                            continue;
                        }
                        frameCounter = 20;
                        try {
                            titleImage = Image.createImage("/s" + stageIndex + ".png");
                            ++stageIndex;
                        } catch (Exception exception) {
                            titleImage = null;
                            System.gc();
                            titleImage = Image.createImage("/t.png");
                            gameState = 1;
                            startTime = System.currentTimeMillis();
                        }
                        CrocGame.repaintScreen();
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                CrocGame.repaintScreen();
            } catch (Exception exception) {
                // empty catch block
            }
        }
    }

    private static final void updateState() {
        switch (gameState) {
            case 3: 
            case 13: {
                if ((keysDown & 1028) != 0) {
                    CrocGame.latchKeys();
                    cursorTimer = 3;
                    menuItem = (menuItem + menuItems[menuId].length - 1) % menuItems[menuId].length;
                } else if ((keysDown & 2304) != 0) {
                    CrocGame.latchKeys();
                    cursorTimer = 3;
                    menuItem = (menuItem + 1) % menuItems[menuId].length;
                }
                if ((keysDown & 278560) != 0) {
                    CrocGame.latchKeys();
                    cursorTimer = 3;
                    switch (menuId) {
                        case 0: {
                            switch (menuItem) {
                                case 0: {
                                    if (!introSeen) {
                                        introSeen = true;
                                        menuItems[0][0] = 18;
                                        gameState = 11;
                                        needsRedraw = true;
                                    } else {
                                        gameState = 4;
                                    }
                                    CrocGame.stopSound();
                                    break;
                                }
                                case 1: {
                                    menuId = 2;
                                    menuItem = 0;
                                    break;
                                }
                                case 2: {
                                    String appProperty = midlet.getAppProperty("MIDlet-Version");
                                    int prefixLen = textOffsets[24] - textOffsets[23];
                                    int versionLen = appProperty.length();
                                    int suffixLen = textOffsets[25] - textOffsets[24];
                                    int k;
                                    versionText = new byte[prefixLen + versionLen + suffixLen];
                                    System.arraycopy(textData, textOffsets[23], versionText, 0, prefixLen);
                                    for (k = 0; k < versionLen; ++k) {
                                        versionText[prefixLen + k] = (byte) CrocGame.glyphIndexOf(appProperty.charAt(k));
                                    }
                                    System.arraycopy(textData, textOffsets[24], versionText, prefixLen + versionLen, suffixLen);
                                    CrocGame.setText(versionText, 0, prefixLen + versionLen + suffixLen, 182, 182);
                                    gameState = 5;
                                    needsRedraw = true;
                                    break;
                                }
                                case 3: {
                                    menuId = 4;
                                    menuItem = 1;
                                }
                            }
                            break;
                        }
                        case 1: {
                            switch (menuItem) {
                                case 0: {
                                    gameState = 4;
                                    break;
                                }
                                case 1: {
                                    CrocGame.soundEnabled = !CrocGame.soundEnabled;
                                    if (CrocGame.soundEnabled) {
                                        menuItems[2][1] = 2;
                                        menuItems[1][1] = 2;
                                        break;
                                    }
                                    menuItems[2][1] = 3;
                                    menuItems[1][1] = 3;
                                    CrocGame.stopSound();
                                    break;
                                }
                                case 2: {
                                    CrocGame.enterLevel(0);
                                }
                            }
                            break;
                        }
                        case 2: {
                            switch (menuItem) {
                                case 0: {
                                    menuId = 0;
                                    menuItem = 1;
                                    break;
                                }
                                case 1: {
                                    CrocGame.soundEnabled = !CrocGame.soundEnabled;
                                    if (CrocGame.soundEnabled) {
                                        menuItems[2][1] = 2;
                                        menuItems[1][1] = 2;
                                        CrocGame.playSfx(6);
                                        break;
                                    }
                                    menuItems[2][1] = 3;
                                    menuItems[1][1] = 3;
                                    CrocGame.stopSound();
                                    break;
                                }
                                case 2: {
                                    menuId = 3;
                                    menuItem = 1;
                                }
                            }
                            break;
                        }
                        case 3: {
                            switch (menuItem) {
                                case 0: {
                                    CrocGame.worldId = 1;
                                    CrocGame.levelNumber = 1;
                                    ByteChunkList.scratch[202] = 0;
                                    ByteChunkList.scratch[13] = 0;
                                    ByteChunkList.scratch[14] = 0;
                                    ByteChunkList.scratch[15] = 0;
                                    ByteChunkList.scratch[16] = 0;
                                    ByteChunkList.scratch[17] = 0;
                                    ByteChunkList.scratch[61] = 0;
                                    ByteChunkList.scratch[62] = 0;
                                    ByteChunkList.scratch[201] = 1;
                                    int k2 = bestScores.length;
                                    while (--k2 >= 0) {
                                        bestScores[k2] = 0;
                                    }
                                    k2 = 18;
                                    while (--k2 >= 0) {
                                        ByteChunkList.scratch[203 + k2] = 0;
                                    }
                                    introSeen = false;
                                    menuItems[0][0] = 0;
                                    CrocGame.loadLevel();
                                    CrocGame.enterLevel(0);
                                    gameState = 3;
                                    menuId = 0;
                                    menuItem = 0;
                                    break;
                                }
                                case 1: {
                                    gameState = 3;
                                    menuId = 2;
                                    menuItem = 2;
                                }
                            }
                            break;
                        }
                        case 4: {
                            switch (menuItem) {
                                case 0: {
                                    midlet.destroyApp(true);
                                    break;
                                }
                                case 1: {
                                    menuId = 0;
                                    menuItem = 3;
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            switch (menuItem) {
                                case 0: {
                                    CrocGame.loadTextBundle("en");
                                    break;
                                }
                                case 1: {
                                    CrocGame.loadTextBundle("fr");
                                    break;
                                }
                                case 2: {
                                    CrocGame.loadTextBundle("it");
                                    break;
                                }
                                case 3: {
                                    CrocGame.loadTextBundle("de");
                                    break;
                                }
                                case 4: {
                                    CrocGame.loadTextBundle("es");
                                    break;
                                }
                            }
                            gameState = 2;
                            menuItem = 0;
                            CrocGame.repaintScreen();
                            CrocGame.loadGame();
                        }
                    }
                }
                break;
            }
            case 4: {
                if (LevelScene.activeUnitIndex >= 0) {
                    activeSprite = LevelScene.units[LevelScene.activeUnitIndex];
                    if ((keysDown & 262145) != 0) {
                        activeSprite.addLinkedUnit();
                    }
                    if (activeSprite.hasMoved == 0 && activeSprite.speedZ == 0 && activeSprite.zpos == activeSprite.bestLimit) {
                        if ((keysDown & 32) != 0) {
                            activeSprite.pushTimer = 2;
                            activeSprite.speedZ = 24;
                            if (!activeSprite.tryMove(4)) {
                                activeSprite.pushTimer = 1;
                                Actor.typeStats[activeSprite.type * 5 + 1] <<= 1;
                                if (!activeSprite.tryMove(4)) {
                                    activeSprite.pushTimer = -1;
                                }
                                Actor.typeStats[activeSprite.type * 5 + 1] >>= 1;
                            }
                            CrocGame.playSfx(7);
                        }
                        if ((keysDown & 1036) != 0) {
                            if (activeSprite.facing != 2) {
                                activeSprite.facing = 2;
                                activeSprite.updateFrame();
                            } else {
                                activeSprite.pushTimer = 1;
                                activeSprite.tryMove(2);
                            }
                        }
                        if ((keysDown & 8768) != 0) {
                            if (activeSprite.facing != 1) {
                                activeSprite.facing = 1;
                                activeSprite.updateFrame();
                            } else {
                                activeSprite.pushTimer = 1;
                                activeSprite.tryMove(1);
                            }
                        }
                        if ((keysDown & 2432) != 0) {
                            if (activeSprite.facing != 0) {
                                activeSprite.facing = 0;
                                activeSprite.updateFrame();
                            } else {
                                activeSprite.pushTimer = 1;
                                activeSprite.tryMove(0);
                            }
                        }
                        if ((keysDown & 4114) != 0) {
                            if (activeSprite.facing != 3) {
                                activeSprite.facing = 3;
                                activeSprite.updateFrame();
                            } else {
                                activeSprite.pushTimer = 1;
                                activeSprite.tryMove(3);
                            }
                        }
                    }
                }
                if ((keysDown & 16384) != 0) {
                    CrocGame.latchKeys();
                    if (levelNumber == 0) {
                        CrocGame.recordScore();
                        menuId = 0;
                        menuItem = 0;
                    } else {
                        menuId = 1;
                        menuItem = 0;
                    }
                    gameState = 3;
                }
                break;
            }
            case 5: {
                if ((keysDown & 32768) != 0) {
                    CrocGame.latchKeys();
                    menuId = 0;
                    gameState = 3;
                } else if ((keysDown & 16384) != 0) {
                    CrocGame.latchKeys();
                    if (pageIndex < pageCount) {
                        needsRedraw = true;
                        ++pageIndex;
                    } else {
                        needsRedraw = true;
                        menuId = 0;
                        gameState = 3;
                    }
                }
                break;
            }
            case 8: {
                if ((keysDown & 16384) != 0) {
                    CrocGame.latchKeys();
                    if (pageIndex < pageCount) {
                        ++pageIndex;
                    } else if (menuItem < levelCounts[stageIndex] - 1) {
                        ++menuItem;
                        CrocGame.setText(levelText, levelOffsets[9 + menuItem], levelOffsets[9 + menuItem + 1], 169, 38);
                    } else {
                        gameState = returnState;
                    }
                } else if ((keysDown & 32768) != 0) {
                    CrocGame.latchKeys();
                    gameState = returnState;
                }
                break;
            }
            case 9: {
                if ((keysDown & 16384) != 0) {
                    CrocGame.latchKeys();
                    CrocGame.saveGame();
                    CrocGame.enterLevel(0);
                }
                break;
            }
            case 10: {
                if ((keysDown & 16384) != 0) {
                    CrocGame.latchKeys();
                    CrocGame.enterLevel(0);
                    menuId = 0;
                    menuItem = 0;
                    gameState = 3;
                }
                break;
            }
            case 11: {
                if ((keysDown & 16384) != 0) {
                    CrocGame.latchKeys();
                    gameState = 4;
                }
                break;
            }
            case 12: {
                if ((keysDown & 16384) != 0) {
                    CrocGame.latchKeys();
                    frameCounter = -1;
                    CrocGame.enterLevel(levelNumber);
                } else if ((keysDown & 32768) != 0) {
                    levelNumber = 0;
                    CrocGame.latchKeys();
                    gameState = 4;
                    frameCounter = -1;
                }
                break;
            }
        }
    }

    public void stop() {
        if (this.thread != null) {
            stopped = true;
            this.thread = null;
        }
    }

    private static final void repaintScreen() {
        LevelScene.canvas.repaint();
        LevelScene.canvas.serviceRepaints();
    }

    @Override
    public void paint(Graphics graphics) {
        switch (gameState) {
            case 4: {
                LevelScene.render(graphics);
                graphics.drawImage(menuIcon, 26, 0, 20);
                graphics.drawImage(hudIcon, 78, 0, 20);
                CrocGame.drawGlyph(graphics, zeroGlyph - ByteChunkList.scratch[1], 52, 0, 16776960);
                CrocGame.drawGlyph(graphics, zeroGlyph - ByteChunkList.scratch[0], 104, 0, 16776960);
                if (ByteChunkList.scratch[2] > 0) {
                    graphics.drawImage(alertIcon, 156, 0, 20);
                }
                break;
            }
            case 8: {
                int extra;
                if (needsRedraw) {
                    LevelScene.render(graphics);
                    needsRedraw = false;
                }
                graphics.setColor(-13434829);
                graphics.fillRect(0, 0, 208, 38);
                graphics.fillRect(0, 157, 208, 51);
                int iconA = 0;
                extra = 0;
                int iconB = 0;
                if (stageIndex == 9) {
                    iconA = 1;
                    iconB = -1;
                } else if (stageIndex == 22) {
                    iconA = 0;
                    iconB = 0;
                    extra = 2;
                } else if (stageIndex == 23) {
                    iconA = 1;
                    iconB = 0;
                    extra = 2;
                } else {
                    iconB = 1;
                }
                graphics.drawImage(smallIcons[iconA], 7, 7, 20);
                if (iconB >= 0) {
                    graphics.drawImage(smallIcons[iconB], 177, 164, 20);
                }
                if (stageIndex == 10 || stageIndex == 11 || stageIndex == 12 || stageIndex == 13 || stageIndex == 25 || stageIndex == 26 || extra > 0) {
                    int y;
                    int x;
                    if (extra < 2) {
                        x = 7;
                        y = 7;
                    } else {
                        x = 177;
                        y = 164;
                    }
                    graphics.setColor(-256);
                    graphics.fillRect(x += 3, y += 5, 17, 2);
                    graphics.fillRect(x, y - 2 + 1, 3, 1);
                    graphics.fillRect(x, y - 2, 2, 1);
                    graphics.fillRect(x, y - 2 - 1, 1, 1);
                    graphics.fillRect(x + 8 - 2, y - 2 + 1, 5, 1);
                    graphics.fillRect(x + 8 - 1, y - 2, 3, 1);
                    graphics.fillRect(x + 8, y - 2 - 1, 1, 1);
                    graphics.fillRect(x + 17 - 3, y - 2 + 1, 3, 1);
                    graphics.fillRect(x + 17 - 2, y - 2, 2, 1);
                    graphics.fillRect(x + 17 - 1, y - 2 - 1, 1, 1);
                }
                extra = stageIndex == 0 || stageIndex == 13 ? 0 : levelCounts[stageIndex - 1];
                if ((menuItem - extra & 1) == 0) {
                    CrocGame.drawLines(graphics, levelText, 39, 1);
                } else {
                    CrocGame.drawLines(graphics, levelText, 0, 158);
                }
                CrocGame.drawButtons(graphics, 3, 2);
                break;
            }
            case 3: {
                if (needsRedraw) {
                    LevelScene.render(graphics);
                }
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 20);
                graphics.fillRect(0, 188, 208, 20);
                int titleStart = textOffsets[20];
                int titleEnd = textOffsets[21];
                graphics.drawImage(titleImage, 208 - titleImage.getWidth() >> 1, 12, 20);
                CrocGame.drawText(graphics, textData, titleStart, titleEnd, 208 - CrocGame.measureText(textData, titleStart, titleEnd) >> 1, 12 + titleImage.getHeight(), 16776960);
                int count = menuItems[menuId].length;
                int listTop = 208 - (lineHeight + 2) * count - 14;
                int idx = count;
                while (--idx >= 0) {
                    byte entry = menuItems[menuId][idx];
                    int entryStart = textOffsets[entry];
                    int entryEnd = textOffsets[entry + 1];
                    CrocGame.drawText(graphics, textData, entryStart, entryEnd, 208 - CrocGame.measureText(textData, entryStart, entryEnd) + 1 >> 1, listTop + idx * (lineHeight + 2), 16776960);
                }
                byte entry = menuItems[menuId][menuItem];
                int entryStart = textOffsets[entry];
                int entryEnd = textOffsets[entry + 1];
                int rowY = listTop + menuItem * (lineHeight + 2);
                int rowX = 208 - CrocGame.measureText(textData, entryStart, entryEnd) + 1 >> 1;
                int blink = 3;
                while (--blink > cursorTimer) {
                    CrocGame.drawText(graphics, textData, entryStart, entryEnd, rowX - 3 + blink, rowY - 3 + blink, 16776960);
                }
                graphics.drawImage(hudIcon, 104, 0, 20);
                CrocGame.drawChars(graphics, ((ByteChunkList.scratch[202] & 255) + "/" + 162).toCharArray(), 163, 0, 17, 16776960);
                graphics.drawImage(starIcon, 13, 0, 20);
                CrocGame.drawChars(graphics, (Math.min(ByteChunkList.scratch[13], 8) + Math.min(ByteChunkList.scratch[14], 8) + "/" + 16).toCharArray(), 59, 0, 17, 16776960);
                CrocGame.drawButtons(graphics, 3, -1);
                break;
            }
            case 13: {
                graphics.setColor(-16747207);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(titleImage, 208 - titleImage.getWidth() >> 1, 12, 20);
                int count = menuItems[menuId].length;
                int listTop = 208 - (lineHeight * 3 * count >> 1) + (lineHeight >> 1) - 14;
                int idx = count;
                while (--idx >= 0) {
                    byte entry = menuItems[menuId][idx];
                    int entryStart = textOffsets[entry];
                    int entryEnd = textOffsets[entry + 1];
                    CrocGame.drawText(graphics, textData, entryStart, entryEnd, 208 - CrocGame.measureText(textData, entryStart, entryEnd) + 1 >> 1, listTop + (idx * lineHeight * 3 >> 1), 16776960);
                }
                byte entry = menuItems[menuId][menuItem];
                int entryStart = textOffsets[entry];
                int entryEnd = textOffsets[entry + 1];
                int rowY = listTop + (menuItem * lineHeight * 3 >> 1);
                int rowX = 208 - CrocGame.measureText(textData, entryStart, entryEnd) + 1 >> 1;
                int blink = 3;
                while (--blink > cursorTimer) {
                    CrocGame.drawText(graphics, textData, entryStart, entryEnd, rowX - 3 + blink, rowY - 3 + blink, 16776960);
                }
                CrocGame.drawButtons(graphics, 2, -1);
                break;
            }
            case 2: {
                if (titleImage == null) break;
                graphics.setColor(-16747207);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(titleImage, 208 - titleImage.getWidth() >> 1, 12, 20);
                int textStart = textOffsets[5];
                int textEnd = textOffsets[6];
                if (pulseFrame == 0) {
                    pulseFrame = 3;
                } else if (pulseFrame > 0) {
                    --pulseFrame;
                }
                textEnd -= pulseFrame;
                CrocGame.drawText(graphics, textData, textStart, textEnd, 208 - titleWidth >> 1, 104, 16776960);
                break;
            }
            case 5: {
                graphics.setColor(-16747207);
                graphics.fillRect(0, 0, 208, 208);
                CrocGame.drawLines(graphics, versionText, 13, 13);
                CrocGame.drawButtons(graphics, 3, 2);
                break;
            }
            case 1: {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 208);
                CrocGame.drawLines(graphics, textData, 0, 208 - textLimit >> 1);
                break;
            }
            case 7: {
                CrocGame.drawLines(graphics, textData, 13, 13);
                break;
            }
            case 9: 
            case 10: {
                int y;
                LevelScene.render(graphics);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 20);
                graphics.fillRect(0, 188, 208, 20);
                int textStart;
                int textEnd;
                switch (gameState) {
                    case 9: {
                        textStart = textOffsets[17];
                        textEnd = textOffsets[18];
                        if (levelNumber <= 8) {
                            graphics.drawImage(hudIcon, 52, 0, 17);
                            CrocGame.drawChars(graphics, (bestScores[levelNumber + 9 * (worldId - 1)] + " / 9").toCharArray(), 104, 0, 17, 16776960);
                        }
                        break;
                    }
                    default: {
                        textStart = textOffsets[19];
                        textEnd = textOffsets[20];
                    }
                }
                int x = 208 - CrocGame.measureText(textData, textStart, textEnd) >> 1;
                y = 104 + (2 - Math.abs(4 - frameCounter)) * 1;
                int idx = textStart;
                while (idx < textEnd) {
                    int code = textData[idx] & 255;
                    CrocGame.drawText(graphics, textData, idx, idx + 1, x, y, 16776960);
                    if (code == 255) {
                        x += spaceWidth;
                    } else {
                        x = x + glyphWidths[textData[idx] & 255] + 1;
                        y = 208 - y;
                    }
                    ++idx;
                }
                CrocGame.drawButtons(graphics, 3, -1);
                break;
            }
            case 11: {
                LevelScene.render(graphics);
                CrocGame.setText(textData, textOffsets[21], textOffsets[22], 207, 208);
                int panelHeight = CrocGame.getTextHeight();
                graphics.setColor(-16296579);
                graphics.fillRoundRect(0, 0, 207, panelHeight + 26, 13, 13);
                graphics.setColor(-1);
                graphics.drawRoundRect(0, 0, 207, panelHeight + 26, 13, 13);
                CrocGame.drawLines(graphics, textData, 208 - CrocGame.measureText(textData, textOffsets[21], textOffsets[22]) >> 1, 13);
                int panelBottom = CrocGame.drawPanel(graphics, 9, 0, 69);
                graphics.setColor(-1);
                graphics.fillRect(13, 69 + panelBottom + 26, 1, 138 - panelBottom - 26);
                CrocGame.drawButtons(graphics, 3, -1);
                break;
            }
            case 12: {
                LevelScene.render(graphics);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 20);
                graphics.fillRect(0, 188, 208, 20);
                int levelStart = levelOffsets[0 + levelNumber - 1];
                int levelEnd = levelOffsets[0 + levelNumber];
                if (levelNumber <= 8) {
                    graphics.drawImage(hudIcon, 52, 0, 17);
                    CrocGame.drawChars(graphics, (bestScores[levelNumber + 9 * (worldId - 1)] + " / 9").toCharArray(), 104, 0, 17, 16776960);
                    if ((worldId == 1 ? levelNumber <= ByteChunkList.scratch[13] : levelNumber <= ByteChunkList.scratch[14]) && (frameCounter & 2) == 0) {
                        graphics.drawImage(starIcon, 156, 0, 17);
                    }
                }
                int delimPos = CrocGame.indexOfByte(levelText, (byte) -1, levelStart, levelEnd);
                if (delimPos < 0) {
                    delimPos = levelEnd - levelStart;
                }
                int rhythmOffset = (2 - Math.abs(4 - frameCounter)) * 1;
                int rhythmSkip = rhythmOffset << 1;
                int x = 208 - CrocGame.measureText(levelText, levelStart, levelStart + delimPos) >> 1;
                int lineStep = lineHeight + 4;
                int lineCount = 0;
                for (int k = levelStart; k < levelEnd; ++k) {
                    if ((levelText[k] & 255) != 255) continue;
                    ++lineCount;
                }
                int totalTextHeight = lineCount * lineStep;
                int y = 208 - totalTextHeight >> 1;
                y += rhythmSkip >> 1;
                for (int idx = levelStart; idx < levelEnd; ++idx) {
                    int code = levelText[idx] & 255;
                    CrocGame.drawText(graphics, levelText, idx, idx + 1, x, y, 16776960);
                    if (code == 255) {
                        delimPos = CrocGame.indexOfByte(levelText, (byte) -1, idx + 1, levelEnd);
                        if (delimPos < 0) {
                            delimPos = levelEnd - idx - 1;
                        }
                        x = 208 - CrocGame.measureText(levelText, idx + 1, idx + 1 + delimPos) >> 1;
                        y += lineStep;
                    } else {
                        x = x + glyphWidths[levelText[idx] & 255] + 1;
                    }
                    if ((idx - levelStart & 1) == 0) {
                        y -= rhythmSkip;
                        continue;
                    }
                    y += rhythmSkip;
                }
                CrocGame.drawButtons(graphics, 3, 2);
                break;
            }
            case 14: {
                if (titleImage == null) break;
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 208, 208);
                graphics.drawImage(titleImage, 104, 104, 3);
            }
        }
    }

    private static final int drawPanel(Graphics graphics, int id, int x, int y) {
        CrocGame.setText(textData, textOffsets[id], textOffsets[id + 1], 156, 208);
        int panelHeight = CrocGame.getTextHeight();
        graphics.setColor(-16296579);
        graphics.fillRoundRect(x, y, 182, panelHeight + 26, 13, 13);
        graphics.setColor(-1);
        graphics.drawRoundRect(x, y, 182, panelHeight + 26, 13, 13);
        CrocGame.drawLines(graphics, textData, x + 13, y + 13);
        return panelHeight;
    }

    private static final void drawButtons(Graphics graphics, int leftIcon, int rightIcon) {
        if (leftIcon >= 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 194, 14, 14);
            graphics.setColor(-6697729);
            graphics.fillRect(1, 195, 12, 12);
            graphics.drawImage(smallIcons[leftIcon], 1, 195, 20);
        }
        if (rightIcon >= 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(194, 194, 14, 14);
            graphics.setColor(-6697729);
            graphics.fillRect(195, 195, 12, 12);
            graphics.drawImage(smallIcons[rightIcon], 195, 195, 20);
        }
    }

    public static final void handleCommand(int command) {
        if (command == 255) {
            gameState = 10;
        } else if (command == 254) {
            if (levelNumber == 9) {
                gameState = 9;
            } else {
                if (worldId == 1) {
                    stageIndex = 8;
                    menuItem = levelCounts[7];
                } else {
                    stageIndex = 24;
                    menuItem = levelCounts[23];
                }
                CrocGame.setText(levelText, levelOffsets[9 + menuItem], levelOffsets[9 + menuItem + 1], 169, 38);
                gameState = 8;
                returnState = 9;
                frameCounter = -1;
                CrocGame.recordScore();
            }
        } else if (command < 128) {
            stageIndex = command;
            menuItem = 0;
            if (stageIndex != 0 && stageIndex != 13) {
                menuItem = levelCounts[stageIndex - 1];
            }
            CrocGame.setText(levelText, levelOffsets[9 + menuItem], levelOffsets[9 + menuItem + 1], 169, 38);
            returnState = gameState;
            gameState = 8;
            frameCounter = -1;
        } else if (command == 137) {
            CrocGame.recordScore();
            gameState = 2;
            CrocGame.repaintScreen();
            worldId = 3 - worldId;
            CrocGame.loadLevel();
            CrocGame.enterLevel(0);
        } else {
            CrocGame.recordScore();
            levelNumber = command - 128 + 1;
            lastLevel = levelNumber;
            frameCounter = 0;
            gameState = 12;
        }
    }

    private static final void recordScore() {
        if (ByteChunkList.scratch[0] > bestScores[levelNumber + 9 * (worldId - 1)]) {
            bestScores[levelNumber + 9 * (worldId - 1)] = ByteChunkList.scratch[0];
            ByteChunkList.scratch[202] = 0;
            int index = bestScores.length;
            while (--index >= 0) {
                ByteChunkList.scratch[202] += bestScores[index];
            }
        }
    }

    private static final void enterLevel(int level) {
        gameState = 2;
        CrocGame.repaintScreen();
        levelNumber = level;
        frameCounter = -1;
        LevelScene.growScripts(scriptCount);
        try {
            DataInputStream stream = null;
            if (levelNumber == 9) {
                stream = new DataInputStream(new Object().getClass().getResourceAsStream("/b.dat"));
                LevelScene.readSpriteTable(stream, 39);
                stream.close();
                stream = null;
                System.gc();
            } else if (lastLevel == 9) {
                stream = new DataInputStream(new Object().getClass().getResourceAsStream("/g" + worldId + ".dat"));
                if (worldId == 1) {
                    LevelScene.readSpriteTable(stream, 35);
                } else {
                    LevelScene.readSpriteTable(stream, 37);
                }
                stream.close();
                stream = null;
                System.gc();
            }
            int levelRest = levelNumber;
            int world = 0;
            while (levelRest >= 3) {
                levelRest -= 3;
                if (++world != 2) continue;
                break;
            }
            LevelScene.loadLevel("/s" + worldId + world + ".dat", levelRest);
        } catch (Exception exception) {
            // empty catch block
        }
        LevelScene.runScript(-1, LevelScene.scripts[0]);
        int length = LevelScene.units.length;
        while (--length >= 0) {
            if ((activeSprite = LevelScene.units[length]).watchIndex < 0) continue;
            LevelScene.scripts[activeSprite.watchIndex].readPos = 0;
        }
        ByteChunkList.scratch[18] = (byte) levelNumber;
        LevelScene.tickUnits();
        gameState = 4;
    }

    @Override
    public final void hideNotify() {
        CrocGame.latchKeys();
        CrocGame.stopSound();
        if (gameState == 4) {
            if (levelNumber == 0) {
                menuId = 0;
                menuItem = 0;
            } else {
                menuId = 1;
                menuItem = 0;
            }
            gameState = 3;
        }
        needsRedraw = true;
    }

    public static final void playSfx(int soundId) {
        if (CrocGame.soundEnabled) {
            CrocGame.playSound(soundId, 1);
        }
    }

    static {
        DeviceControl.setLights(0, 100);
        boolean supported = false;
        try {
            Class.forName("javax.microedition.media.Manager");
            supported = true;
        } catch (Exception exception) {
            // empty catch block
        }
        soundSupported = supported;
        if (soundSupported) {
            soundManager = new SoundManager();
        }
        keysDown = 0;
        keysPressed = 0;
        keysSaved = 0;
        glyphIndex = new int[16][];
        alignMask = 43;
        titleImage = null;
        menuItems = new byte[6][];
        pulseFrame = 3;
        smallIcons = new Image[4];
        soundEnabled = true;
        introSeen = false;
        recordLoaded = false;
        bestScores = new byte[18];
        needsRedraw = true;
    }
}
