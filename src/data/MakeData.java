import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Makes the game's data files (key table, font, texts, pictures, sounds, tiles, levels, scripts)
 * in the layouts that CrocGame, LevelScene and Actor read. The build runs it:
 * java src/data/MakeData.java src/data target/classes
 */
public class MakeData
{
	static final String[] LANGUAGES = { "en", "fr", "it", "de", "es" };
	static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

	// Script opcodes, as LevelScene.runScript reads them.
	static final int WALK_PATH = 1, ATTACH = 2, REMOVE = 3, FIND_TYPE = 6, THEN = 9, END = 10, IF_TOUCHES = 11,
		CONTROL = 13, SET = 14, ADD = 15, TYPE_ANIMATION = 17, IF_LESS = 26, WATCH = 27,
		IF_FACES_TYPE = 28, COMMAND = 31, RESTART = 32, IF_FACES_UNIT = 35, CAMERA = 41, ANIMATION = 45, SOUND = 53;
	/** Operand bytes of each opcode: what runScript reads for it. */
	static final int[] OPERANDS = new int[69];
	static
	{
		// Each pair is an opcode and its operand count; opcodes not listed keep 0. A wrong count
		// makes script() take later operands for opcodes.
		int[][] counts = { { 1, 2 }, { 2, 2 }, { 3, 1 }, { 5, 3 }, { 6, 1 }, { 11, 1 }, { 12, 1 }, { 13, 2 }, { 14, 2 },
			{ 15, 2 }, { 16, 2 }, { 17, 2 }, { 19, 3 }, { 20, 2 }, { 21, 1 }, { 22, 2 }, { 23, 2 }, { 25, 2 }, { 26, 2 },
			{ 27, 2 }, { 28, 1 }, { 29, 2 }, { 30, 2 }, { 31, 1 }, { 33, 1 }, { 34, 2 }, { 35, 1 }, { 37, 1 }, { 38, 1 },
			{ 39, 2 }, { 40, 2 }, { 41, 1 }, { 42, 2 }, { 43, 4 }, { 44, 1 }, { 45, 2 }, { 46, 2 }, { 47, 2 }, { 49, 1 },
			{ 50, 1 }, { 51, 2 }, { 52, 2 }, { 53, 1 }, { 54, 2 }, { 55, 2 }, { 56, 2 }, { 57, 4 }, { 58, 3 }, { 59, 2 },
			{ 60, 2 }, { 62, 2 }, { 63, 2 }, { 68, 3 } };
		for (int[] c : counts)
			OPERANDS[c[0]] = c[1];
	}

	// Unit types (g.dat's type table): height, step-up, move speed (ticks a cell), flags, first sprite.
	static final int PLAYER = 0, CRYSTAL = 1, KEY = 2, HAZARD = 3, EXIT = 4, DOOR = 5, SIGN = 6, PORTAL = 7,
		PILLAR1 = 8, PILLAR2 = 9, BOSS = 10;
	/**
	 * Each type has five stats. The first sprites 35, 37 and 39 of the pillars and boss are read
	 * from g1.dat, g2.dat and b.dat.
	 */
	static final int[][] TYPES = { { 36, 12, 4, 1 | 16, 1 }, { 12, 0, 4, 8, 5 }, { 12, 0, 4, 8, 6 }, { 12, 0, 4, 8, 7 },
		{ 12, 0, 4, 8, 8 }, { 48, 0, 4, 0, 9 }, { 36, 0, 4, 0, 10 }, { 48, 0, 4, 0, 11 }, { 48, 0, 4, 0, 35 },
		{ 48, 0, 4, 0, 37 }, { 48, 12, 6, 1, 39 } };
	// Animation tables: [facing + frameStep] = sprite offset from the type's first sprite.
	static final int[][] ANIMATIONS = { { 0, 0, 0, 0 }, { 1, 0, 2, 3 }, { 0, 1, 0, 2 } };
	// Sound ids: 0 crystal, 1 key, 2 hazard, 3 exit, 4 door, 5 portal, 6 menu tune, 7 jump.
	static final int[][] TUNES = { { 84, 88 }, { 79, 84, 91 }, { 48, 43 }, { 72, 76, 79, 84 }, { 67 }, { 60, 67, 72 },
		{ 60, 64, 67, 72, 67, 64 }, { 74 } };
	/** Story stages: levelCounts[s] is the first page after stage s (stage 1: the hub sign, 8 and 24: level done). */
	static final int[] LEVEL_COUNTS = { 0, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2 };
	/**
	 * Index 0 is g.dat's one script, so each level numbers its own scripts from 1, reusing the
	 * same numbers.
	 */
	static final int GLOBAL_SCRIPTS = 1;

	static File out;
	static String chars;
	static Map<String, Map<String, List<String>>> texts = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception
	{
		File src = new File(args[0]);
		out = new File(args[1]);
		texts.put("", readTexts(new File(src, "root.txt")));
		for (String lang : LANGUAGES)
			texts.put(lang, readTexts(new File(src, lang + ".txt")));
		writeKeys();
		// The font must come after every readTexts, since it gathers characters from all
		// languages, and before the bundles, which encode through chars.
		writeFont();
		for (Map.Entry<String, Map<String, List<String>>> e : texts.entrySet())
			for (Map.Entry<String, List<String>> bundle : e.getValue().entrySet())
				write((e.getKey().isEmpty() ? "" : e.getKey() + "/") + bundle.getKey() + ".dat", bundle(bundle.getValue()));
		write("l.png", png(plain(12, 12, 0x33cc33)));
		write("s0.png", png(plain(120, 120, 0x3050a0)));
		write("t.png", png(plain(160, 64, 0xe0a020)));
		writeGame();
		writeWorlds();
		writeLevels();
	}

	// ---- texts and font ----

	static Map<String, List<String>> readTexts(File file) throws IOException
	{
		Map<String, List<String>> sections = new LinkedHashMap<>();
		List<String> entries = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
		{
			// Blank lines are skipped, so an empty entry is written as a lone ~.
			if (line.startsWith("#") || line.isEmpty())
				continue;
			if (line.startsWith("["))
				sections.put(line.substring(1, line.length() - 1), entries = new ArrayList<>());
			else
				entries.add(line.equals("~") ? "" : line);
		}
		return sections;
	}

	/** Text as the game draws it: glyph indices, 255 a space, 254 'n' a new line, 254 'c' centred lines. */
	static byte[] encode(String text)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Indices 254 and 255 are markers, so chars must stay under 254 characters. A character
		// not in chars gives indexOf -1, written as 255, so it shows as a space. A backslash at
		// the very end throws.
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\')
			{
				b.write(254);
				b.write(text.charAt(++i));
			}
			else if (c == ' ')
				b.write(255);
			else
				b.write(chars.indexOf(c));
		}
		return b.toByteArray();
	}

	/** m.dat / h<n>.dat: int n, n text bytes, int count, count shorts = entry offsets. */
	static byte[] bundle(List<String> entries) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// There is one offset more than entries: the last is the total length, so entry i spans
		// offsets[i] to offsets[i + 1]. "ab" and "c" give 3 text bytes and offsets 0, 2, 3, each
		// written as a short.
		int[] offsets = new int[entries.size() + 1];
		for (int i = 0; i < entries.size(); i++)
		{
			offsets[i] = text.size();
			text.write(encode(entries.get(i)));
		}
		offsets[entries.size()] = text.size();
		Data d = new Data();
		d.writeInt(text.size());
		d.write(text.toByteArray());
		d.writeInt(offsets.length);
		for (int offset : offsets)
			d.writeShort(offset);
		return d.bytes();
	}

	/** The key codes of MicroEmulator's phone; key i sets bit 1 << i in CrocGame. */
	static void writeKeys() throws IOException
	{
		// 48 to 57, 42 and 35 are '0' to '9', '*' and '#'. The table is led by its byte length,
		// 76.
		int[] codes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, -6, -7, 42, 35, -5 };
		Data d = new Data();
		d.writeInt(codes.length * 4);
		for (int code : codes)
			d.writeInt(code);
		write("k.dat", d.bytes());
	}

	/** f.dat: the glyphs of every character the texts use, the digits first as "9876543210". */
	static void writeFont() throws Exception
	{
		// The set is sorted and has no duplicates. The \n and \c escapes are cut first so their
		// letters gain no glyph of their own.
		TreeSet<Character> set = new TreeSet<>();
		for (Map<String, List<String>> lang : texts.values())
			for (List<String> entries : lang.values())
				for (String entry : entries)
					for (char c : entry.replace("\\n", "").replace("\\c", "").toCharArray())
						set.add(c);
		for (char c : "/.".toCharArray())
			set.add(c);
		// Digits come first, so digit d is glyph 9 - d: '9' is 0 and '0' is 9. The space gets no
		// glyph; encode writes it as 255.
		StringBuilder sb = new StringBuilder("9876543210");
		for (char c : set)
			if (c != ' ' && sb.indexOf(String.valueOf(c)) < 0)
				sb.append(c);
		chars = sb.toString();
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(9f);
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		int lineHeight = metrics.getAscent() + metrics.getDescent();
		Data d = new Data();
		d.writeByte(0);
		d.writeByte(metrics.charWidth(' ') * 2);
		d.writeByte(lineHeight);
		d.writeUTF(chars);
		List<byte[]> glyphs = new ArrayList<>();
		byte[] widths = new byte[chars.length()];
		for (int i = 0; i < chars.length(); i++)
		{
			int w = Math.max(1, metrics.charWidth(chars.charAt(i)));
			widths[i] = (byte) w;
			// The image is one column wider for the black shadow drawn a pixel right and down.
			// Antialiasing is off, so each pixel is black, yellow or transparent.
			BufferedImage image = new BufferedImage(w + 1, lineHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(font);
			g.setColor(Color.BLACK);
			g.drawString(String.valueOf(chars.charAt(i)), 1, metrics.getAscent() + 1);
			g.setColor(Color.YELLOW);
			g.drawString(String.valueOf(chars.charAt(i)), 0, metrics.getAscent());
			glyphs.add(png(image));
		}
		d.write(widths);
		d.write(new byte[chars.length()]);
		for (byte[] glyph : glyphs)
		{
			d.writeInt(glyph.length);
			d.write(glyph);
		}
		write("f.dat", d.bytes());
	}

	// ---- pictures ----

	static BufferedImage plain(int w, int h, int rgb)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		return image;
	}

	static byte[] png(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** A palette picture: one index a pixel, 0 transparent. */
	static byte[][] shape(int w, int h, int index)
	{
		byte[][] p = new byte[h][w];
		for (byte[] row : p)
			java.util.Arrays.fill(row, (byte) index);
		return p;
	}

	/** A unit's body with a nose on its right side, high (facing away) or low (facing the viewer). */
	static byte[][] body(int w, int h, int index, boolean high)
	{
		byte[][] p = shape(w, h, 0);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w - 4; x++)
				p[y][x] = (byte) index;
		int top = high ? 4 : h / 2;
		for (int y = top; y < top + 6; y++)
			for (int x = w - 4; x < w; x++)
				p[y][x] = (byte) index;
		return p;
	}

	/** The top of a tile: a 48x25 diamond. */
	static byte[][] diamond(int index)
	{
		byte[][] p = shape(48, 25, 0);
		for (int y = 0; y < 25; y++)
		{
			int half = 2 * (y <= 12 ? y : 24 - y);
			for (int x = 24 - half; x < 24 + half; x++)
				p[y][x] = (byte) index;
		}
		return p;
	}

	/**
	 * A group of palette PNGs in CrocGame.loadData / buildPng's packed form: the shared PNG parts, then
	 * each picture as stored zlib IDAT data with its width and height.
	 */
	static final class Pictures
	{
		final int[] palette;
		final List<byte[][]> pictures = new ArrayList<>();

		Pictures(int... palette)
		{
			this.palette = palette;
		}

		Pictures add(byte[][] picture)
		{
			pictures.add(picture);
			return this;
		}

		void write(Data d) throws IOException
		{
			// The PNG signature comes first. Then come header pieces: the IHDR length's low byte
			// and type, eight zero bytes for width and height, bit depth 8 and colour type 3
			// (palette).
			d.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
			d.write(new byte[] { 13, 'I', 'H', 'D', 'R', 0, 0, 0, 0, 0, 0, 0, 0, 8, 3 });
			d.write(new byte[] { 'I', 'D', 'A', 'T' });
			byte[] plte = new byte[palette.length * 3];
			for (int i = 0; i < palette.length; i++)
			{
				plte[i * 3] = (byte) (palette[i] >> 16);
				plte[i * 3 + 1] = (byte) (palette[i] >> 8);
				plte[i * 3 + 2] = (byte) palette[i];
			}
			// A tRNS chunk holding a single 0 makes palette index 0 fully transparent and leaves
			// the others opaque.
			byte[] shared = concat(chunk("PLTE", plte), chunk("tRNS", new byte[] { 0 }));
			// The tRNS chunk is always 13 bytes, so this short is the PLTE chunk's length. Ten
			// colours give 12 + 30 = 42 of 55 shared bytes.
			d.writeShort(shared.length - 13);
			d.write(shared);
			d.write(chunk("IEND", new byte[0]));
			for (byte[][] p : pictures)
			{
				// Width comes from the first row, so every row must be as long; a picture with no
				// rows throws.
				int w = p[0].length, h = p.length;
				byte[] raw = new byte[(w + 1) * h];
				for (int y = 0; y < h; y++)
					System.arraycopy(p[y], 0, raw, y * (w + 1) + 1, w);
				Adler32 adler = new Adler32();
				adler.update(raw);
				Data z = new Data();
				// This is a zlib header, then one stored deflate block: final flag 1, then LEN and
				// its complement NLEN, little-endian, and an Adler-32 after the data. A stored
				// block holds at most 65535 bytes, so (w + 1) * h must stay within that; a 48x25
				// diamond gives 1225.
				z.write(new byte[] { 0x78, (byte) 0xDA, 1, (byte) raw.length, (byte) (raw.length >> 8),
					(byte) ~raw.length, (byte) (~raw.length >> 8) });
				z.write(raw);
				z.writeInt((int) adler.getValue());
				d.writeShort(z.size());
				d.write(z.bytes());
				d.writeShort(w);
				d.writeShort(h);
			}
		}
	}

	static byte[] chunk(String type, byte[] data) throws IOException
	{
		Data d = new Data();
		d.writeInt(data.length);
		byte[] typed = concat(type.getBytes(StandardCharsets.US_ASCII), data);
		d.write(typed);
		CRC32 crc = new CRC32();
		crc.update(typed);
		d.writeInt((int) crc.getValue());
		return d.bytes();
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * A sprite table (LevelScene.readSpriteTable): int 3n, n x (x offset, height, flag), then the pictures.
	 * A sprite of height h stands on its cell when its height byte is h - 12; flag -1 mirrors the sprite before.
	 */
	static void sprites(Data d, Pictures pictures, int[][] table) throws IOException
	{
		// This is the byte count, three a sprite. A -1 entry takes no picture of its own, so the
		// pictures number the entries minus the mirrored ones: g.dat has 12 entries, 2 mirrored,
		// 10 pictures.
		d.writeInt(table.length * 3);
		for (int[] sprite : table)
		{
			d.writeByte(sprite[0]);
			d.writeByte(sprite[1]);
			d.writeByte(sprite[2]);
		}
		pictures.write(d);
	}

	// ---- sounds ----

	/** A tone in the Nokia Smart Messaging ringing tone form that com.nokia.mid.sound.Sound(data, 1) plays. */
	static byte[] nokiaTone(int[] notes)
	{
		Bits b = new Bits();
		b.put(2, 8).put(0x25, 7).put(0, 1).put(0x1D, 7).put(1, 3).put(0, 4).put(1, 8);
		b.put(0, 3).put(0, 2).put(0, 4).put(notes.length + 1, 8);
		b.put(4, 3).put(20, 5);
		for (int note : notes)
			b.put(1, 3).put(1 + note % 12, 4).put(3, 3).put(0, 2);
		b.align();
		b.put(0, 8);
		return b.bytes.toByteArray();
	}

	static final class Bits
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int current, count;

		Bits put(int value, int width)
		{
			// The low width bits of value go out highest first, and every eighth bit flushes a
			// byte.
			for (int i = width; --i >= 0;)
			{
				current = current << 1 | value >> i & 1;
				if (++count == 8)
					align();
			}
			return this;
		}

		void align()
		{
			if (count > 0)
				bytes.write(current << 8 - count);
			current = count = 0;
		}
	}

	/** A Standard MIDI File, format 0, one track: the notes as eighths. */
	static byte[] midi(int[] notes) throws IOException
	{
		Data track = new Data();
		track.write(new byte[] { 0, (byte) 0xC0, 80 });
		for (int note : notes)
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 64 });
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		Data d = new Data();
		d.write("MThd".getBytes(StandardCharsets.US_ASCII));
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.write("MTrk".getBytes(StandardCharsets.US_ASCII));
		d.writeInt(track.size());
		d.write(track.bytes());
		return d.bytes();
	}

	// ---- g.dat ----

	static void writeGame() throws IOException
	{
		Data d = new Data();
		// This order must match the reader's; GameDataTest reads it through and expects no byte
		// left.
		d.writeInt(TUNES.length);
		for (int[] tune : TUNES)
			d.writeBlock(nokiaTone(tune));
		d.writeInt(TUNES.length);
		for (int[] tune : TUNES)
			d.writeBlock(midi(tune));
		d.writeBlock(png(plain(12, 12, 0xe03030)));
		d.writeBlock(png(plain(12, 12, 0x40e0ff)));
		d.writeBlock(png(plain(12, 12, 0xff9900)));
		d.writeBlock(png(plain(12, 12, 0xffff40)));
		// The sheet: two portraits (story pages), then the right and left soft key icons.
		BufferedImage sheet = plain(24, 60, 0x3060ff);
		Graphics2D g = sheet.createGraphics();
		g.setColor(new Color(0xa040c0));
		g.fillRect(0, 24, 24, 24);
		g.setColor(new Color(0xd03030));
		g.fillRect(0, 48, 12, 12);
		g.setColor(new Color(0x30c030));
		g.fillRect(12, 48, 12, 12);
		d.writeBlock(png(sheet));
		// Sprites 0-11: shadow, the player in four facings (1 and 3 mirrored), crystal, key, hazard, exit, door, sign, portal.
		Pictures global = new Pictures(0, 0x202020, 0x30c030, 0x40e0ff, 0xffff40, 0xe03030, 0xffffff, 0x8b5a2b, 0xd2b48c,
			0xc040ff);
		global.add(shape(24, 8, 1)).add(body(24, 36, 2, false)).add(body(24, 36, 2, true)).add(shape(12, 16, 3))
			.add(shape(12, 12, 4)).add(shape(24, 10, 5)).add(shape(24, 6, 6)).add(shape(24, 48, 7)).add(shape(16, 36, 8))
			.add(shape(24, 48, 9));
		sprites(d, global, new int[][] { { 12, 16, 0 }, { 12, 24, 0 }, { 12, 24, -1 }, { 12, 24, 0 }, { 12, 24, -1 },
			{ 18, 4, 0 }, { 18, 0, 0 }, { 12, -2, 0 }, { 12, -6, 0 }, { 12, 36, 0 }, { 16, 24, 0 }, { 12, 36, 0 } });
		d.writeInt(TYPES.length * 5);
		for (int[] type : TYPES)
			for (int stat : type)
				d.writeByte(stat);
		d.writeInt(0);
		d.writeByte(ANIMATIONS.length);
		for (int[] table : ANIMATIONS)
		{
			d.writeByte(table.length / 4);
			for (int v : table)
				d.writeByte(v);
		}
		d.writeInt(OPERANDS.length);
		for (int n : OPERANDS)
			d.writeByte(n);
		// Script 0, at every level start with no unit: no crystals yet, no key, three lives, the player's
		// facings, and the level's own first script (GLOBAL_SCRIPTS) handed to the player; then it starts over
		// at the next level.
		d.writeBlock(script(0, SET, 0, 0, SET, 2, 0, SET, 1, 3, TYPE_ANIMATION, PLAYER, 1, ATTACH, 0, GLOBAL_SCRIPTS,
			RESTART));
		d.writeInt(LEVEL_COUNTS.length);
		for (int n : LEVEL_COUNTS)
			d.writeByte(n);
		write("g.dat", d.bytes());
	}

	static byte[] script(int index, int... ops)
	{
		// Byte 0 stays 0 and byte 1 is the script number. Ops are cut to bytes, so 254 and 255
		// become -2 and -1.
		byte[] s = new byte[ops.length + 2];
		s[1] = (byte) index;
		for (int i = 0; i < ops.length; i++)
			s[i + 2] = (byte) ops[i];
		// This steps from opcode to opcode by operand count, and throws on opcode 0 or on operands
		// running past the end. In hubStart, CONTROL 0 1, CAMERA 254, WATCH 0 n puts opcodes at 0,
		// 3 and 5 and ends at 8. An opcode above 68 throws out of the array.
		for (int i = 0; i < ops.length; i += 1 + OPERANDS[ops[i]])
			if (ops[i] == 0 || i + OPERANDS[ops[i]] >= ops.length)
				throw new IllegalStateException("script " + index + ": op " + ops[i] + " at " + i);
		return s;
	}

	// ---- worlds: g1.dat, g2.dat, b.dat ----

	static void writeWorlds() throws IOException
	{
		// Floor top, left, right; wall top, left, right; pad; pillar; water.
		int[][] colours = { { 0x7ec850, 0x5a9a38, 0x3f6e27, 0x9a9a9a, 0x707070, 0x505050, 0xf0e060, 0x808000, 0x2060c0 },
			{ 0xe8f4ff, 0xa8c8e8, 0x7896b8, 0x6090c0, 0x406890, 0x284860, 0xff80c0, 0x4060ff, 0x102050 } };
		for (int w = 1; w <= 2; w++)
		{
			int[] c = colours[w - 1];
			Data d = new Data();
			sprites(d, new Pictures(0, c[7]).add(shape(16, 48, 1)), new int[][] { { 16, 36, 0 } });
			// Tile types: 0 water (also all round the map), 1 floor, 2 step (half block), 3 raised block, 4 wall,
			// 5 floor with a pad.
			int[][] tiles = { { 4 }, { 0 }, { 0, 1 }, { 0, 0 }, { 0, 2, 2 }, { 0, 3 } };
			d.writeInt(0);
			d.writeByte(tiles.length);
			for (int[] parts : tiles)
			{
				d.writeByte(0);
				d.writeByte(parts.length);
				for (int part : parts)
					d.writeByte(part);
			}
			// Tile parts: picture, x, y, height, shape (1 block, -2 not solid), facing. Pictures 5-8 are the
			// blocks that loadFrame composes: 6 (24 high) and 8 (12) of floor, 5 and 7 of wall.
			int[][] parts = { { 6, 0, 0, 24, 1, 0 }, { 8, 0, 0, 12, 1, 0 }, { 5, 0, 0, 24, 1, 0 }, { 4, 0, 0, 0, -2, 0 },
				{ 21, 0, 0, 0, -2, 0 } };
			d.writeInt(parts.length * 6);
			for (int[] part : parts)
				for (int v : part)
					d.writeByte(v);
			// Index 0 is transparent; 1-3 are floor top, left and right, 4-6 wall top, left and
			// right, 7 the pad and 8 water.
			Pictures tilePictures = new Pictures(0, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[8]);
			// Pictures 5-8 get no entry, so 18 are stored, and from 9 on a picture's stored
			// position is its number minus 4. Unused numbers get a 1x1 transparent picture.
			for (int i = 0; i <= 21; i++)
			{
				if (i >= 5 && i <= 8)
					continue;
				switch (i)
				{
				case 2: tilePictures.add(diamond(1)); break;
				case 3: tilePictures.add(diamond(4)); break;
				case 4: tilePictures.add(diamond(7)); break;
				case 17: tilePictures.add(shape(24, 24, 5)); break;
				case 18: tilePictures.add(shape(24, 24, 6)); break;
				case 19: tilePictures.add(shape(24, 24, 2)); break;
				case 20: tilePictures.add(shape(24, 24, 3)); break;
				case 21: tilePictures.add(diamond(8)); break;
				default: tilePictures.add(shape(1, 1, 0));
				}
			}
			tilePictures.write(d);
			write("g" + w + ".dat", d.bytes());
		}
		Data d = new Data();
		sprites(d, new Pictures(0, 0x8b0000).add(body(36, 48, 1, false)).add(body(36, 48, 1, true)),
			new int[][] { { 6, 36, 0 }, { 6, 36, 0 }, { 6, 36, -1 } });
		write("b.dat", d.bytes());
	}

	// ---- levels ----

	/** One level: the map (a digit a tile type), the units (type, col, row), the walking paths, the scripts. */
	static void level(Data d, String[] map, int[][] units, int[][] paths, byte[]... scripts) throws IOException
	{
		// This is the byte count of width, height and tiles. Every row must be as long as row 0
		// and hold only digits.
		d.writeInt(2 + map.length * map[0].length());
		d.writeByte(map[0].length());
		d.writeByte(map.length);
		for (String row : map)
			for (char c : row.toCharArray())
				d.writeByte(c - '0');
		d.writeInt(units.length * 4);
		for (int[] unit : units)
		{
			d.writeByte(unit[0]);
			d.writeByte(unit[1]);
			d.writeByte(unit[2]);
			d.writeByte(0);
		}
		Data p = new Data();
		p.writeByte(paths.length);
		for (int[] path : paths)
		{
			// A point count comes first, then col, row pairs: 1, 3, 5, 3 runs along row 3 from the
			// boss's own cell.
			p.writeByte(path.length / 2);
			for (int v : path)
				p.writeByte(v);
		}
		d.writeBlock(p.bytes());
		d.writeInt(0);
		Data s = new Data();
		for (byte[] script : scripts)
			s.write(script);
		d.writeBlock(s.bytes());
	}

	static Data levelFile() throws IOException
	{
		Data d = new Data();
		d.writeInt(0);
		d.writeInt(0);
		return d;
	}

	static void writeLevels() throws IOException
	{
		int first = GLOBAL_SCRIPTS;
		// World 1: s10.dat holds the hub (level 0) and level 1.
		Data d = levelFile();
		// Scripts name units by their place in this list, so IF_FACES_UNIT 1 and 2 are the two
		// doors.
		level(d, new String[] { "000000000", "011111110", "011111110", "011112310", "011111110", "011111110", "013144110",
			"011111110", "000000000" },
			new int[][] { { PLAYER, 4, 4 }, { DOOR, 2, 1 }, { DOOR, 4, 1 }, { SIGN, 6, 1 }, { PORTAL, 1, 4 },
				{ PILLAR1, 6, 5 } },
			new int[0][],
			hubStart(first, first + 1),
			script(first + 1, IF_FACES_UNIT, 1, THEN, SOUND, 4, COMMAND, 128, END, IF_FACES_UNIT, 2, THEN, SOUND, 4, COMMAND,
				136, END, IF_FACES_TYPE, SIGN, THEN, COMMAND, 1, END, IF_FACES_TYPE, PORTAL, THEN, SOUND, 5, COMMAND, 137, END));
		level(d, new String[] { "0000000", "0111110", "0111110", "0111110", "0111110", "0111150", "0000000" },
			new int[][] { { PLAYER, 1, 1 }, { CRYSTAL, 3, 1 }, { CRYSTAL, 1, 3 }, { KEY, 3, 3 }, { HAZARD, 5, 2 },
				{ EXIT, 5, 5 } },
			new int[0][],
			levelStart(first, first + 1, -1),
			script(first + 1, pickUps(IF_TOUCHES, HAZARD, THEN, SOUND, 2, COMMAND, 255, END, IF_TOUCHES, EXIT, THEN, IF_LESS,
				13, 1, THEN, SET, 13, 1, END, SOUND, 3, COMMAND, 254, END, RESTART)));
		write("s10.dat", d.bytes());
		// s12.dat: levels 6, 7, 8 (small and plain) and 9, the boss level.
		d = levelFile();
		for (int n = 6; n <= 8; n++)
			level(d, new String[] { "00000", "01110", "01150", "00000" }, new int[][] { { PLAYER, 1, 1 }, { EXIT, 3, 2 } },
				new int[0][], levelStart(first, first + 1, -1),
				script(first + 1, IF_TOUCHES, EXIT, THEN, COMMAND, 254, END, RESTART));
		level(d, new String[] { "0000000", "0111110", "0111110", "0111110", "0111110", "0111150", "0000000" },
			new int[][] { { PLAYER, 1, 1 }, { BOSS, 1, 3 }, { EXIT, 5, 5 } },
			new int[][] { { 1, 3, 5, 3 } },
			levelStart(first, first + 1, first + 2),
			script(first + 1, IF_TOUCHES, EXIT, THEN, COMMAND, 254, END, RESTART),
			script(first + 2, ANIMATION, 254, 2, WALK_PATH, 0, 0, RESTART));
		write("s12.dat", d.bytes());
		// World 2: its hub, with the portal back to world 1.
		d = levelFile();
		level(d, new String[] { "0000000", "0111110", "0111110", "0111110", "0111110", "0111110", "0000000" },
			new int[][] { { PLAYER, 3, 3 }, { PORTAL, 1, 3 }, { PILLAR2, 5, 2 } },
			new int[0][],
			hubStart(first, first + 1),
			script(first + 1, IF_FACES_TYPE, PORTAL, THEN, SOUND, 5, COMMAND, 137, END));
		write("s20.dat", d.bytes());
	}

	/** A hub's first script, on the player: the keys, the camera, and the action script. */
	static byte[] hubStart(int index, int action)
	{
		return script(index, CONTROL, 0, 1, CAMERA, 254, WATCH, 0, action);
	}

	/** A level's first script, on the player: the keys, the camera, its rules, and a boss's walk. */
	static byte[] levelStart(int index, int rules, int boss)
	{
		if (boss < 0)
			return script(index, CONTROL, 0, 1, CAMERA, 254, ATTACH, 254, rules);
		// Unit 1 gets the boss script, so the boss must be second in its level's units.
		return script(index, CONTROL, 0, 1, CAMERA, 254, ATTACH, 254, rules, ATTACH, 1, boss);
	}

	/** The player's rules: crystals counted in scratch[0], the key shows the alert icon, then the others. */
	static int[] pickUps(int... rest)
	{
		int[] pick = { IF_TOUCHES, CRYSTAL, THEN, FIND_TYPE, CRYSTAL, REMOVE, 255, ADD, 0, 1, SOUND, 0, END,
			IF_TOUCHES, KEY, THEN, FIND_TYPE, KEY, REMOVE, 255, SET, 2, 1, SOUND, 1, END };
		int[] all = new int[pick.length + rest.length];
		System.arraycopy(pick, 0, all, 0, pick.length);
		System.arraycopy(rest, 0, all, pick.length, rest.length);
		return all;
	}

	// ---- output ----

	static final class Data extends DataOutputStream
	{
		Data()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			// out is the stream inherited from FilterOutputStream, not MakeData.out, because the
			// inherited field hides the enclosing class's.
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		/** int length, then the bytes. */
		void writeBlock(byte[] b) throws IOException
		{
			writeInt(b.length);
			write(b);
		}
	}

	static void write(String name, byte[] data) throws IOException
	{
		File file = new File(out, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(file))
		{
			o.write(data);
		}
	}
}
