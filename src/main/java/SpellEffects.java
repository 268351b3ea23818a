/*
 * Loads table data and sprite data from bundled resources, and draws rising damage numbers with a
 * combo counter. buildSprite reads a sprite text, parses its modules, frames and actions sections
 * with substringBetween, loads the PNG sheets the modules refer to, swaps in weapon sheets for the
 * two party members, then crops every module into its own image for SpellSprite. loadTable feeds
 * parseTable, whose parser state lives in instance fields and carries over between calls.
 * addEffect fills the next of 32 effect slots, draw animates and retires them, and reset empties
 * them all.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpellEffects {

	/**
	 * Selects which coordinate pair setPosition keeps and what isModeTwo reports; it is private
	 * and only read in this class.
	 */
	private static byte version = 2;
	static boolean ready = false;
	static int savedX, savedY;

	/**
	 * Parser state kept across parseTable calls: 0 expects the id, 1 the name, 2 sixteen numbers,
	 * 3 one more number, and 5 the trailing text token or tokens.
	 */
	private byte parseState;
	private String[] fields;
	/**
	 * Next output row for parseTable; nothing here resets it, so a second loadTable call keeps
	 * counting from where the first stopped.
	 */
	private short rowCount;
	private GameState game;
	private int tokenStart = 0;
	private int fieldIndex = 0;
	/**
	 * Reused by every computeRect call, so a caller must copy the values before calling again.
	 */
	private int[] rect = new int[4];
	private int[] frameIndex, frameTimer;
	private int[] kind, value;
	private int[] xs, ys;
	private boolean[] active;
	/**
	 * Next free effect slot; draw clears active flags but never lowers this, so slots are reused
	 * only after reset, and a 33rd addEffect before a reset throws ArrayIndexOutOfBoundsException.
	 */
	private int slotCount;
	/**
	 * A slot's frame advances once its timer exceeds this value, so with 3 each frame lasts four
	 * draw calls.
	 */
	private int frameDelay;
	private int[] startXs, startYs;
	/**
	 * Effects added since the last reset; draw shows it as a combo counter once it passes 1.
	 */
	private int totalCount;
	private Image flakeImage, hitsImage, missImage;
	private Image[] colorImages;
	/**
	 * Set by the latest addEffect and applied to every slot, so one call can hide the counter and
	 * flakes for earlier effects too.
	 */
	private boolean showHits;

	/**
	 * Callers pass the coordinates for both layouts and read the chosen pair back from savedX and
	 * savedY.
	 */
	static void setPosition(int largeX, int largeY, int smallX,
			int smallY) {
		// Version 1 keeps the pair laid out for the small screen (176x208), version 2 the pair for
		// 240x320; any other version leaves savedX and savedY unchanged.
		switch (version) {
		case 1:
			savedX = smallX;
			savedY = smallY;
			break;
		case 2:
			savedX = largeX;
			savedY = largeY;
			break;
		default:
			break;
		}
	}

	static boolean isModeTwo() {
		return version == 2;
	}

	public SpellEffects(GameState state) {
		String[] swordNames = { "\u51b0\u51cc\u5251", "\u957f\u5251",
				"\u5149\u8f89\u4e4b\u5251", "\u6fc0\u708e\u5251",
				"\u7cbe\u94a2\u5251", "\u540d\u5251-\u7834\u90aa",
				"\u540d\u5251-\u5bbf\u547d", "\u540d\u5251-\u6708\u9570",
				"\u95ea\u8000\u4e4b\u5251", "\u6c34\u7eb9\u4e4b\u5251",
				"\u7ec6\u5251", "\u706b\u7130\u5de8\u5251", "\u5de8\u5251",
				"\u5de8\u5251\u5730\u72f1", "\u5de8\u9619\u5251", "\u9614\u5251",
				"\u9f99\u7259\u5de8\u5251", "\u53cc\u624b\u5927\u5251",
				"\u53cc\u624b\u5251", "\u91cd\u51fb\u5251" };
		String[] greatSwordNames = { "\u706b\u7130\u5de8\u5251",
				"\u5de8\u5251", "\u5de8\u5251\u5730\u72f1", "\u5de8\u9619\u5251",
				"\u9614\u5251", "\u9f99\u7259\u5de8\u5251",
				"\u53cc\u624b\u5927\u5251", "\u53cc\u624b\u5251",
				"\u91cd\u51fb\u5251" };
		// All per-slot arrays have length 32, which bounds how many effects addEffect can hold
		// between resets; fields holds one table row's 20 tokens.
		frameIndex = new int[32];
		frameTimer = new int[32];
		kind = new int[32];
		value = new int[32];
		xs = new int[32];
		ys = new int[32];
		active = new boolean[32];
		slotCount = 0;
		frameDelay = 3;
		startXs = new int[32];
		startYs = new int[32];
		colorImages = new Image[3];
		game = state;
		parseState = 0;
		fields = new String[20];
	}

	/**
	 * A missing resource returns without touching the outputs; any exception is printed and
	 * swallowed, so rows parsed before it stay filled. outStr rows need two entries, outInt rows
	 * eighteen, and both arrays need a row for each record whose id is at most 99.
	 */
	final void loadTable(String resPath, String[][] outStr, short[][] outInt) {
		InputStream in = getClass().getResourceAsStream(resPath);
		if (in == null) {
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// skip the UTF-8 byte order mark
			in.skip(3L);
			int b;
			while ((b = in.read()) != -1) {
				bos.write(b);
			}
			byte[] bytes = bos.toByteArray();
			String content = new String(bytes, "UTF-8");
			parseTable(content, outStr, outInt);
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A single space ends each token, and a semicolon ends a record, after which the next two
	 * characters are skipped: with ';' at p, pos becomes p+2, tokenStart p+3, and the loop moves
	 * pos to p+3. Only space-terminated tokens are stored, so the last field needs a trailing
	 * space before the semicolon; if several tokens follow field 18, the last space-terminated one
	 * ends up in fields[19].
	 */
	private void parseTable(String content, String[][] outStr, short[][] outInt) {
		int length = content.length();
		for (int pos = 0; pos < length; pos++) {
			if (content.charAt(pos) == ' ') {
				switch (parseState) {
				case 0:
					fields[0] = content.substring(tokenStart, pos);
					parseState = 1;
					break;
				case 1:
					fields[1] = content.substring(tokenStart, pos);
					parseState = 2;
					break;
				case 2:
					// fieldIndex runs 0 to 15, filling fields[2] to fields[17] with sixteen tokens
					// before state 3 takes over.
					fields[fieldIndex + 2] = content.substring(tokenStart, pos);
					if (fieldIndex < 15) {
						++fieldIndex;
					} else {
						fieldIndex = 0;
						parseState = 3;
					}
					break;
				case 3:
					fields[18] = content.substring(tokenStart, pos);
					parseState = 5;
					break;
				case 5:
					fields[19] = content.substring(tokenStart, pos);
					break;
				}
				tokenStart = pos + 1;
			}
			if (content.charAt(pos) == ';') {
				parseState = 0;
				pos += 2;
				tokenStart = pos + 1;
				// Records with ids above 99 are parsed but not stored; a non-numeric id throws
				// NumberFormatException, which ends the whole load in loadTable with the parser
				// state left mid-table.
				if (Short.parseShort(fields[0]) <= 99) {
					// Integer row layout: [0] id, [1..16] fields 2..17, [17] field 18; string row:
					// [0] name, [1] the trailing text.
					outInt[rowCount][0] = Short.parseShort(fields[0]);
					for (int i = 2; i <= 17; ++i) {
						outInt[rowCount][i - 1] = Short.parseShort(fields[i]);
					}
					outInt[rowCount][17] = Short.parseShort(fields[18]);
					outStr[rowCount][0] = fields[1];
					outStr[rowCount][1] = fields[19];
					++rowCount;
				}
			}
		}
	}

	/**
	 * Returns the text after the first startTag found at or after fromIndex, up to the next
	 * endTag; a null startTag starts at 0 and ignores fromIndex, a null endTag runs to the end.
	 * Null or empty text, or a tag not found, gives null. Example: ("a{1,2}b", "{", "}", 0)
	 * returns "1,2".
	 */
	public static String substringBetween(String text, String startTag,
			String endTag, int fromIndex) {
		if (text == null || text.equals("")) {
			return null;
		}
		int startPos = 0;
		if (startTag != null) {
			startPos = text.indexOf(startTag, fromIndex);
		}
		if (startPos > -1) {
			if (endTag == null) {
				return startTag != null ? text.substring(startPos
						+ startTag.length()) : text;
			}
			int endPos = text.indexOf(endTag, startPos);
			if (endPos > -1) {
				return startTag != null ? text.substring(startPos
						+ startTag.length(), endPos) : text.substring(0, endPos);
			}
		}
		return null;
	}

	/**
	 * Types 4 to 7 swap width and height: computeRect(5, 0, 0, 16, 30) yields {0, 0, 30, 16}.
	 */
	public final int[] computeRect(int type, int x, int y, int w, int h) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = w;
		rect[3] = h;
		switch (type) {
		case 4:
		case 5:
		case 6:
		case 7:
			rect[2] = h;
			rect[3] = w;
			break;
		}
		return rect;
	}

	/**
	 * Copies the region onto a blank mutable image, reads it as ARGB, and turns opaque white (-1,
	 * all bits set) into fully transparent white by masking off the alpha byte, then builds an
	 * image with alpha from those pixels.
	 */
	private static Image cropImage(Image src, int x, int y, int w, int h) {
		Image result = Image.createImage(w, h);
		Graphics gr = result.getGraphics();
		gr.drawRegion(src, x, y, w, h, 0, 0, 0, 0);
		int[] pixels = new int[w * h];
		result.getRGB(pixels, 0, w, 0, 0, w, h);
		// pure white pixels become transparent
		for (int i = 0; i < pixels.length; ++i) {
			if (pixels[i] == -1) {
				pixels[i] &= 16777215;
			}
		}
		Image cropped = Image.createRGBImage(pixels, w, h, true);
		gr.drawImage(cropped, 0, 0, 0);
		return cropped;
	}

	/**
	 * Returns null on failure; buildSprite's crop of a module on that sheet then throws and is
	 * caught per module.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("createImage error image = " + path);
			return null;
		}
	}

	/**
	 * Wraps already parsed data without reading any resource.
	 */
	public final SpellSprite createModel(Image[] images, short[][][] frames,
			byte[][][] actions) {
		return new SpellSprite(game, images, frames, actions);
	}

	/**
	 * Sprite 0 belongs to member 0 and sprite 8 to member 1; when that member's modifiers[0][15]
	 * is 2, the alternate sprite 45 or 46 is loaded instead.
	 */
	public final SpellSprite buildSprite(int spriteId) {
		boolean special = false;
		switch (spriteId) {
		case 0:
			if (game.members[0].modifiers[0][15] == 2) {
				special = true;
			}
			break;
		case 8:
			if (game.members[1].modifiers[0][15] == 2) {
				special = true;
			}
			break;
		}
		if (special) {
			spriteId = spriteId == 0 ? 45 : (spriteId == 8 ? 46 : spriteId);
		}
		// readResource gives an empty string for a missing file, and parseModules then throws a
		// NullPointerException that this method does not catch.
		String spriteText = readResource("/4/" + spriteId);
		short[][] modules = parseModules(spriteText);
		short[][][] frames = parseFrames(spriteText);
		byte[][][] actions = parseActions(spriteText);
		// count distinct source images referenced by the modules
		int imgCount = 0;
		int[] indices = new int[modules.length];
		for (int i = 0; i < indices.length; ++i) {
			indices[i] = modules[i][0];
		}
		// Each pass marks every module on the same sheet as -1, so imgCount is the number of
		// distinct sheets: indices {0,0,1,0,2} give 3. Sheets load as 0 to imgCount-1, so module
		// sheet indices must run from 0 without gaps.
		for (int k = 0; k < modules.length; ++k) {
			if (indices[k] == -1) {
				continue;
			}
			++imgCount;
			int val = indices[k];
			for (int m = 0; m < modules.length; ++m) {
				if (indices[m] == val) {
					indices[m] = -1;
				}
			}
		}
		Image[] imgs = new Image[imgCount];
		for (int idx = 0; idx < imgs.length; ++idx) {
			// Sprites 45 and 46 are the alternate forms of 0 and 8 and reuse the base sprite's PNG
			// files.
			int base = spriteId == 45 ? 0 : spriteId;
			if (base == 46) {
				base = 8;
			}
			imgs[idx] = loadImage("/4/" + base + "_" + idx + ".png");
		}
		boolean isPlayerSprite = spriteId == 0 || spriteId == 8 || spriteId == 45
				|| spriteId == 46;
		if (isPlayerSprite) {
			// pIdx is always 0 or 1 here, because isPlayerSprite admits only 0, 8, 45 and 46.
			int pIdx = spriteId == 0 || spriteId == 45 ? 0 : (spriteId != 8
					&& spriteId != 46 ? (spriteId == 20 ? 2 : -1) : 1);
			String weapon = game.members[pIdx].itemNames[0];
			// Member 0 gets its weapon sheet at index 1 and a second sheet at index 2; member 1
			// gets only the weapon sheet, at index 2. A player sprite with fewer than three sheets
			// makes these writes throw ArrayIndexOutOfBoundsException.
			int weaponSlot = 1;
			int elemSlot = 2;
			if (pIdx == 0) {
				weaponSlot = 1;
				elemSlot = 2;
			} else if (pIdx == 1) {
				weaponSlot = 2;
				elemSlot = 1;
			}
			// Matching is by substring in this order, so a name containing several listed
			// substrings takes the first branch checked; a name matching none keeps the sprite's
			// own sheets.
			if (weapon != null) {
				if (weapon.indexOf("\u51b0\u51cc\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/bling.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/bai.png");
					}
				} else if (weapon.indexOf("\u540d\u5251-\u5bbf\u547d") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/sming.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/gold.png");
					}
				} else if (weapon.indexOf("\u957f\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/long.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/bai.png");
					}
				} else if (weapon.indexOf("\u5149\u8f89\u4e4b\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/ghui.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/gold.png");
					}
				} else if (weapon.indexOf("\u6fc0\u708e\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/jyan.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/bai.png");
					}
				} else if (weapon.indexOf("\u7cbe\u94a2\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/jgang.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/bai.png");
					}
				} else if (weapon.indexOf("\u540d\u5251-\u7834\u90aa") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/pxie.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/bai.png");
					}
				} else if (weapon.indexOf("\u540d\u5251-\u6708\u9570") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/ylian.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/he.png");
					}
				} else if (weapon.indexOf("\u95ea\u8000\u4e4b\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/syao.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/gold.png");
					}
				} else if (weapon.indexOf("\u6c34\u7eb9\u4e4b\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/single/swen.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/single/bai.png");
					}
				} else if (weapon.indexOf("\u5de8\u5251-\u5730\u72f1") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/dyu.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				} else if (weapon.indexOf("\u5de8\u53a5\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/jque.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				} else if (weapon.indexOf("\u9614\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/kjian.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				} else if (weapon.indexOf("\u9f99\u7259\u5de8\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/lya.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				} else if (weapon.indexOf("\u53cc\u624b\u5927\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/djian.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				} else if (weapon.indexOf("\u91cd\u51fb\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/zji.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				} else if (weapon.indexOf("\u706b\u7130\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/hyan.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				} else if (weapon.indexOf("\u5de8\u86c7\u5251") != -1) {
					imgs[weaponSlot] = loadImage("/sword/double/gtou.png");
					if (pIdx == 0) {
						imgs[elemSlot] = loadImage("/sword/double/lguang.png");
					}
				}
			}
		}
		// A module whose crop fails is printed and left null in the array given to SpellSprite.
		Image[] cropped = new Image[modules.length];
		for (int i = 0; i < modules.length; ++i) {
			try {
				cropped[i] = cropImage(imgs[modules[i][0]], modules[i][1],
						modules[i][2], modules[i][3], modules[i][4]);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("i=" + i + " rolemodules[i][0] = "
						+ modules[i][0]);
			}
		}
		return new SpellSprite(game, cropped, frames, actions);
	}

	/**
	 * The section holds rows like {0,16,0,8,8}, counted by their opening braces; each row is
	 * wrapped as ",0,16,0,8,8," so every value sits between two commas, giving sheet index, x, y,
	 * width and height as cropImage uses them.
	 */
	private static short[][] parseModules(String spriteText) {
		String section = substringBetween(spriteText, "modules={", "};", 0);
		int count = 0;
		for (int i = 0; i < section.length(); ++i) {
			if (section.substring(i, i + 1).equals("{")) {
				++count;
			}
		}
		String[] rows = new String[count];
		int idx = 0;
		for (int m = 0; m < count; ++m) {
			rows[m] = substringBetween(section, "{", "}", idx);
			rows[m] = "," + rows[m] + ",";
			// Moving idx past this row's closing brace makes the next search find the following
			// row.
			idx = section.indexOf("}", idx) + 1;
		}
		short[][] result = new short[count][5];
		for (int m = 0; m < count; ++m) {
			int start = 0;
			for (int c = 0; c < 5; ++c) {
				int end = rows[m].indexOf(",", start + 1);
				result[m][c] = Short.parseShort(rows[m].substring(
						start + 1, end));
				start = end;
			}
		}
		return result;
	}

	/**
	 * Frames are counted as half the slashes, so each frame must carry exactly two; a frame runs
	 * from "{/" to "}}", and each brace pair inside it gives four shorts, with text before the
	 * first brace ignored.
	 */
	private static short[][][] parseFrames(String spriteText) {
		String section = substringBetween(spriteText, "frames={", "};", 0);
		int count = 0;
		for (int i = 0; i < section.length(); ++i) {
			if (section.substring(i, i + 1).equals("/")) {
				++count;
			}
		}
		short[][][] frames = new short[count / 2][][];
		int idx = 0;
		for (int f = 0; f < frames.length; ++f) {
			String sub = substringBetween(section, "{/", "}}", idx);
			// The "}}" end tag took the last entry's closing brace, so it is put back before
			// entries are split.
			sub = sub + "},";
			int pos = 0;
			for (int i = 0; i < sub.length(); ++i) {
				if (sub.substring(i, i + 1).equals("{")) {
					++pos;
				}
			}
			String[] entries = new String[pos];
			short[][] entry = new short[entries.length][4];
			pos = 0;
			for (int e = 0; e < entries.length; ++e) {
				entries[e] = substringBetween(sub, "{", "}", pos);
				entries[e] = "," + entries[e] + ",";
				int start = 0;
				for (int c = 0; c < 4; ++c) {
					int end = entries[e].indexOf(",", start + 1);
					entry[e][c] = Short.parseShort(entries[e].substring(
							start + 1, end));
					start = end;
				}
				pos = sub.indexOf("}", pos) + 1;
			}
			frames[f] = entry;
			// idx points to the second brace of this frame's "}}", so the next "{/" search starts
			// after this frame.
			idx = section.indexOf("}}", idx) + 1;
		}
		return frames;
	}

	/**
	 * Same layout as parseFrames, but a frame ends at "},}" and values must fit in a byte (-128 to
	 * 127) or Byte.parseByte throws.
	 */
	private static byte[][][] parseActions(String spriteText) {
		String section = substringBetween(spriteText, "actions={", "};", 0);
		int count = 0;
		for (int i = 0; i < section.length(); ++i) {
			if (section.substring(i, i + 1).equals("/")) {
				++count;
			}
		}
		byte[][][] actions = new byte[count / 2][][];
		int idx = 0;
		for (int f = 0; f < actions.length; ++f) {
			String sub = substringBetween(section, "{/", "},}", idx);
			sub = sub + "},";
			int pos = 0;
			for (int i = 0; i < sub.length(); ++i) {
				if (sub.substring(i, i + 1).equals("{")) {
					++pos;
				}
			}
			String[] entries = new String[pos];
			byte[][] entry = new byte[entries.length][4];
			pos = 0;
			for (int e = 0; e < entries.length; ++e) {
				entries[e] = substringBetween(sub, "{", "}", pos);
				entries[e] = "," + entries[e] + ",";
				int start = 0;
				for (int c = 0; c < 4; ++c) {
					int end = entries[e].indexOf(",", start + 1);
					entry[e][c] = Byte.parseByte(entries[e].substring(start + 1,
							end));
					start = end;
				}
				pos = sub.indexOf("}", pos) + 1;
			}
			actions[f] = entry;
			idx = section.indexOf("},}", idx) + 1;
		}
		return actions;
	}

	/**
	 * Stripping whitespace lets the parsers match tags such as "modules={" and split on commas
	 * whatever the file's layout; a missing resource returns the empty string.
	 */
	private String readResource(String path) {
		String content = "";
		InputStream in = getClass().getResourceAsStream(path);
		if (in != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				int b;
				// drop CR, LF, space and tab
				while ((b = in.read()) != -1) {
					if (b != 13 && b != 10 && b != 32 && b != 9) {
						bos.write(b);
					}
				}
				byte[] bytes = bos.toByteArray();
				content = new String(bytes, "UTF-8");
				in.close();
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * draw reloads each of these lazily on its next call.
	 */
	final void releaseImages() {
		flakeImage = null;
		hitsImage = null;
		missImage = null;
		for (int i = 0; i < colorImages.length; ++i) {
			colorImages[i] = null;
		}
	}

	/**
	 * Values are capped at 999, so 1500 shows as 999 and no more than three digits are drawn; type
	 * indexes colorImages, so it must be 0, 1 or 2.
	 */
	final void addEffect(int x, int y, int val, int type, boolean visible) {
		active[slotCount] = true;
		startXs[slotCount] = x;
		startYs[slotCount] = y;
		value[slotCount] = val < 999 ? val : 999;
		xs[slotCount] = x;
		ys[slotCount] = y;
		kind[slotCount] = type;
		++totalCount;
		++slotCount;
		showHits = visible;
	}

	/**
	 * Clears all 32 slots and both counters, but of the images releases only the flake sheet.
	 */
	final void reset() {
		for (int i = 0; i < active.length; ++i) {
			frameIndex[i] = 0;
			frameTimer[i] = 0;
			kind[i] = 0;
			value[i] = 0;
			xs[i] = 0;
			ys[i] = 0;
			startXs[i] = 0;
			startYs[i] = 0;
			active[i] = false;
		}
		totalCount = 0;
		slotCount = 0;
		flakeImage = null;
	}

	final void draw(Graphics gr) {
		try {
			// An IOException stops loading at the failing image, leaving it and any later ones
			// null.
			if (flakeImage == null) {
				flakeImage = Image.createImage("/spell/flake.png");
			}
			if (missImage == null) {
				missImage = Image.createImage("/spell/miss.png");
			}
			if (hitsImage == null) {
				hitsImage = Image.createImage("/spell/hits.png");
			}
			if (colorImages[0] == null) {
				colorImages[0] = Image.createImage("/spell/red.png");
			}
			if (colorImages[1] == null) {
				colorImages[1] = Image.createImage("/spell/yellow.png");
			}
			if (colorImages[2] == null) {
				colorImages[2] = Image.createImage("/spell/white.png");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The counter sits at slot 0's current position, with BOTTOM|RIGHT anchoring: ones ending
		// at x+30, tens at x+20 only when nonzero. It shows only the last two digits: 123 gives
		// tens 2 and ones 3, drawn as "23".
		if (totalCount > 1 && showHits) {
			int tens = totalCount % 100 / 10;
			int ones = totalCount % 100 % 10;
			gr.drawRegion(colorImages[1], ones * 10, 0, 10, 16, 0,
					xs[0] + 30, ys[0] - 15, 40);
			if (tens > 0) {
				gr.drawRegion(colorImages[1], tens * 10, 0, 10, 16, 0,
						xs[0] + 20, ys[0] - 15, 40);
			}
			// Anchored BOTTOM|LEFT at x+30, the label starts where the ones digit ends.
			gr.drawImage(hitsImage, xs[0] + 30, ys[0] - 15, 36);
		}
		for (int i = 0; i < active.length; ++i) {
			if (!active[i]) {
				continue;
			}
			// The timer reaches 4 on the fourth call, so frame 0 lasts three calls and frames 1 to
			// 3 four each; a new slot is drawn on 15 calls and retired on the 16th.
			if (++frameTimer[i] > frameDelay) {
				++frameIndex[i];
				frameTimer[i] = 0;
			}
			if (frameIndex[i] <= 3) {
				if (value[i] != 0 && showHits) {
					// Flake frames are 16x30 cells stepped by 16 pixels; the left half is drawn
					// mirrored (transform 2) and the right half plain at x+16, making a symmetric
					// 32-pixel-wide burst at the start point.
					gr.drawRegion(flakeImage, frameIndex[i] << 4, 0, 16, 30,
							2, startXs[i], startYs[i], 36);
					gr.drawRegion(flakeImage, frameIndex[i] << 4, 0, 16, 30,
							0, startXs[i] + 16, startYs[i], 36);
				}
				int hundreds = value[i] / 100;
				int tensDigit = value[i] % 100 / 10;
				int onesDigit = value[i] % 100 % 10;
				// Kind 2 uses 9x13 digit cells, the others 10x16; digit d is the cell at x = d *
				// w.
				int w = kind[i] == 2 ? 9 : 10;
				int h = kind[i] == 2 ? 13 : 16;
				int digitCount = 0;
				// The number rises 2 pixels on every draw, while the flakes stay at the start
				// point.
				ys[i] -= 2;
				if (value[i] != 0) {
					// Leading zeros are dropped: 105 draws 1, 0, 5 because the hundreds digit
					// forces the tens; 7 draws only 7. digitCount shifts each next digit right by
					// one cell width.
					if (hundreds != 0) {
						gr.drawRegion(colorImages[kind[i]], hundreds * w, 0,
								w, h, 0, xs[i], ys[i], 36);
						++digitCount;
					}
					if (tensDigit != 0 || hundreds != 0) {
						gr.drawRegion(colorImages[kind[i]], tensDigit * w, 0,
								w, h, 0, xs[i] + w * digitCount, ys[i], 36);
						++digitCount;
					}
					gr.drawRegion(colorImages[kind[i]], onesDigit * w, 0, w, h,
							0, xs[i] + w * digitCount, ys[i], 36);
				} else {
					// A value of zero draws the miss image instead of digits.
					gr.drawImage(missImage, xs[i], ys[i], 36);
				}
			} else {
				// The slot stops drawing, but slotCount is not lowered, so it stays unused until
				// reset.
				active[i] = false;
			}
		}
	}
}
