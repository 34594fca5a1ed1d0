/*
 * Loads menu definitions from the menu.bin resource into an array of strings, turns GameCanvas key
 * state into selection, scrolling and navigation result codes, and paints the menu. loadMenu fills
 * items (title in slot 0, rows from slot 1) and itemCount; update moves selected and scrollTarget
 * and may call loadMenu; drawMenu eases displayScroll toward scrollTarget each frame. The painting
 * flag is shared: drawMenu sets it while drawing, and loadMenu spins until it clears so items is
 * not emptied mid-paint.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontMenu {

	/**
	 * Top offset of the first row below the title area, indexed by fontIndex (0 is the title font,
	 * 1 the small font).
	 */
	public static final int[] itemPadding = { 15, 15 };
	/**
	 * Row height per fontIndex; update and drawMenu both use it, so one scroll step equals one
	 * row.
	 */
	public static final int[] itemSpacing = { 22, 15 };

	GameCanvas game = null;
	public int itemCount;
	public String[] items = new String[66];
	int menuId = 10;
	/**
	 * Menu reloaded by the back action; it is not overwritten while on or moving to menus 1, 45 or
	 * 72 to 75, so those return past themselves to the menu that opened them.
	 */
	int previousMenuId;
	/**
	 * Digit read from menu.bin: 2 is a read-only text page with no cursor, 4 a page whose second
	 * entry is word-wrapped and then turned into type 2, and 0 disables the back action.
	 */
	int menuType;
	Font[] fonts = new Font[2];
	int fontIndex;
	public static boolean initialized;
	int selected;
	/**
	 * scrollTarget is the row offset chosen by update; displayScroll is the offset drawn, stepped
	 * toward it by drawMenu.
	 */
	int scrollTarget;
	int displayScroll;
	boolean painting = false;
	public Image cursorLeft = null;
	public Image cursorRight = null;
	byte[] readBuf = new byte[1];
	byte[] pairBuf = new byte[2];
	/**
	 * Holds one entry up to its '/' terminator; an entry over 700 characters throws, and the catch
	 * below ends the load.
	 */
	char[] textBuf = new char[700];
	public int wrappedCount = 1;

	int moveCooldown;

	public FontMenu(GameCanvas c) {
		game = c;
		fonts[0] = GameCanvas.titleFont;
		fonts[1] = GameCanvas.smallFont;
	}

	// =========================================================================
	// methods
	// =========================================================================

	public void loadMenu(int index) {
		// Waits for drawMenu to finish so items is not cleared while it is being drawn.
		while (painting) {

		}
		if (index != menuId) {
			if (menuId != 1 && menuId != 45 && menuId != 72 && menuId != 73
					&& menuId != 74 && menuId != 75 && index != 72
					&& index != 73 && index != 74 && index != 75) {
				previousMenuId = menuId;
			}
			menuId = index;
			displayScroll = 0;
			scrollTarget = 0;
			selected = 0;
			for (int i = 0; i < 66; i++) {
				items[i] = null;
			}
			System.gc();

		}
		try {
			InputStream is = null;
			is = getClass().getResourceAsStream("/menu.bin");
			// menu.bin starts with a table of two-byte entries; entry menuId is read as a
			// little-endian value giving the distance from the end of that entry to the menu's
			// record, e.g. bytes 0x10, 0x01 skip 16 + 256 = 272 bytes.
			is.skip(menuId * 2);
			is.skip(is.read() + (is.read() << 8));
			// Fields are ASCII digits separated by byte 92; a missing separator after a one-digit
			// field abandons the load.
			menuType = is.read() - 48;
			is.read(readBuf);
			if (readBuf[0] != 92) {
				return;
			}

			// itemCount has one or two digits: if the next byte is not a separator it is the
			// second digit, so '1', '2' gives 12, and the separator is then read after it.
			itemCount = is.read() - 48;
			is.read(readBuf);
			if (readBuf[0] != 92) {
				itemCount *= 10;
				itemCount += readBuf[0] - 48;
				is.read(readBuf);
			}

			fontIndex = is.read() - 48;
			is.read(readBuf);
			if (readBuf[0] != 92) {
				return;
			}

			// text_id takes up to three digits the same way and indexes GameCanvas.messages, whose
			// text holds every entry of this menu.
			int text_id = is.read() - 48;
			is.read(readBuf);
			if (readBuf[0] != 92) {
				text_id *= 10;
				text_id += readBuf[0] - 48;
				is.read(readBuf);
			}
			if (readBuf[0] != 92) {
				text_id *= 10;
				text_id += readBuf[0] - 48;
				is.read(readBuf);
			}
			char c;
			int i, entryLength, read = 0;
			boolean cont;
			int sub, fitLength, slashCount =0;
			String messageText;
			// read is not reset between entries, so successive items are successive '/'-terminated
			// segments of the same message.
			for (i = 0; i < itemCount; i++) {
				entryLength = 0;
				messageText = GameCanvas.messages[text_id];
				// Menu 69 appends unpaidKills, message text_id + 1, unpaidKills / 10 and message
				// text_id + 2; with 125 unpaid kills the numbers read 125 and 12.
				if (menuId == 69) {
					messageText = messageText.concat(GameCanvas.unpaidKills + ""
							+ GameCanvas.messages[text_id + 1]
							+ (GameCanvas.unpaidKills / 10) + ""
							+ GameCanvas.messages[text_id + 2]);
				}
				c = messageText.charAt(read++);
				while (c != '/') {
					textBuf[entryLength] = c;
					entryLength++;
					c = messageText.charAt(read++);
				}
				// For type 4 the entry at index 1 is split into display lines stored from items[1]
				// onward.
				if (menuType == 4 && i == 1) {
					// wrap the text into lines no wider than 220 pixels, '&' forces a break
					cont = true;
					sub = 1;
					slashCount = 0;
					read = 0;
					fitLength = 0;
					wrappedCount = 1;
					while (cont) {
						// Extends sub to the next space or '&' after read.
						while (!(textBuf[read + sub] == ' ' || textBuf[read
								+ sub] == '&')) {
							sub++;
						}
						// While the text up to that break fits in 220 pixels and is not a forced
						// break, it is kept as fitLength and scanning moves on; otherwise the last
						// fitting span becomes a line.
						if (!(fonts[fontIndex].charsWidth(textBuf, read, sub) > 220)
								&& textBuf[read + sub] != '&') {
							fitLength = sub;
							sub++;
						} else {
							if (textBuf[read + sub] == '&') {
								fitLength = sub;
							}
							// A line starting at a forced break skips the '&' itself.
							if (textBuf[read] == '&') {
								read++;
								fitLength--;
							}
							items[wrappedCount] = new String(textBuf, read,
									fitLength);
							sub = 1;
							read += fitLength;
							fitLength = 0;
							wrappedCount++;
						}
						// At the end of the text the rest becomes the last line, itemCount holds
						// the lines plus the title slot, i is pushed past the loop, and the page
						// becomes type 2 so it scrolls instead of selecting.
						if (read + sub >= entryLength) {
							if (textBuf[read] == '&') {
								read++;
							}
							items[wrappedCount] = new String(textBuf, read, sub - 1);
							wrappedCount++;
							cont = false;
							itemCount = wrappedCount;
							i = itemCount + 2;
							menuType = 2;
						}
					}
				} else {
					items[i] = new String(textBuf, 0, entryLength);
				}
				System.gc();
			}
			is.close();
			is = null;
			System.gc();
			// Slot 0 was the title, so the row count is one less than the entries read.
			itemCount--;
		} catch (Exception ex) {
		}
	}

	/**
	 * Handles one frame of input and returns 0 to stay in the menu, or 1, 10, 11, 20, 30, 50 or 60
	 * for the caller as chosen below.
	 */
	public int update() {
		
		if (moveCooldown > 0) {
			moveCooldown--;
		}
		
		// Back (33): menus 72 to 75 return to menu 2, menu 4 reports 11, and others reload
		// previousMenuId.
		if (GameCanvas.lastAction == 33 && menuType != 0) {
			GameCanvas.keyHeld = false;
			if (menuId == 72 || menuId == 73 || menuId == 74 || menuId == 75) {
				loadMenu(2);
			} else if (menuId == 4) {
				GameCanvas.lastAction = 0;
				return 11;
			} else {
				loadMenu(previousMenuId);
				if (previousMenuId == 1 || previousMenuId == 45) {
					return (1);
				}
			}
		}
		if (GameCanvas.screenId == 3 && GameCanvas.lastAction == 9) {
			GameCanvas.keyHeld = false;
			return (20);
		}
		// Select is ignored on text pages.
		if (GameCanvas.selectPressed && menuType != 2) {
			GameCanvas.selectPressed = false;
			GameCanvas.keyHeld = false;
			// Menus 1 and 45 toggle settingFlags[0] and the music, replace each other and store the
			// settings.
			if (menuId == 1) {
				GameCanvas.settingFlags[0] = false;
				GameCanvas.midiPlayer.stopPlayback();
				loadMenu(45);
				game.saveSettings();
				return 0;
			} else if (menuId == 45) {
				GameCanvas.settingFlags[0] = true;
				if (GameLogic.musicTrack != -1)
					GameCanvas.midiPlayer.queueTrack(GameLogic.musicTrack);
				loadMenu(1);
				game.saveSettings();
				return 0;
			} else if (menuId == 42) {
				switch (selected) {
				case 0:
				case 1:
				case 2:
					// Rows 0 to 2 set the difficulty and report 10.
					GameLogic.difficulty = (byte) selected;
					return (10);
				default:
					break;
				}
			} else if (menuId == 2) {
				switch (selected) {
				case 0:
				case 1:
				case 2:
				case 3:
					// The chosen label is read before loadMenu clears items, then written in as
					// the new menu's title.
					String item = items[selected + 1];
					loadMenu(72 + selected);
					items[0] = item;
					break;
				default:
					break;
				}
			} else if (menuId == 0) {
				switch (selected) {
				case 0:
					loadMenu(42);
					// The cursor starts on the middle difficulty row.
					selected = 1;
					break;
				case 1:
					return (30);
				case 2:
					// Opens whichever of menus 45 and 1 matches the current settingFlags[0].
					if (!GameCanvas.settingFlags[0])
						loadMenu(45);
					else {
						loadMenu(1);
					}
					break;
				case 3:
					loadMenu(2);
					break;
				case 4:
					loadMenu(3);
					break;
				case 5:
					return (50);
				default:
					break;
				}
			} else if (menuId == 4) {
				switch (selected) {
				case 0:
					return (20);
				case 1:
					if (!GameCanvas.settingFlags[0])
						loadMenu(45);
					else {
						loadMenu(1);
					}
					break;
				case 2:
					loadMenu(2);
					break;
				case 3:
					loadMenu(3);
					break;
				case 4:
					return (30);
				case 5:
					GameCanvas.yesSelected = false;
					return (60);
				default:
					break;
				}
			}
		}
		// Down (2): a row's bottom is padding + 40 + (selected + 1) * spacing + spacing / 2 +
		// scrollTarget; past 270 the list scrolls one row. With font 0 and no scroll, row 9 gives
		// 55 + 220 + 11 = 286, so scrollTarget becomes -22; from the last row selection wraps to
		// 0.
		if (GameCanvas.lastAction == (1 << 1) && moveCooldown == 0) {
			moveCooldown = 1;
						
			if (menuType != 2) {

				if (selected < itemCount - 1) {
					selected++;
					if (((itemPadding[fontIndex] + 40 + ((selected + 1)
							* itemSpacing[fontIndex]) + (itemSpacing[fontIndex] >> 1))
							+ scrollTarget) > (300 - 30)) {
						scrollTarget -= itemSpacing[fontIndex];
					}
				} else {
					selected = 0;
				}
			} else {
				// Text pages show no cursor, so selected advances unseen until the list scrolls
				// one row or the end is reached, making each press scroll one line.
				boolean cont = true;
				while (cont) {
					if (selected < itemCount - 1) {
						selected++;
						if (((itemPadding[fontIndex] + 40 + ((selected + 1)
								* itemSpacing[fontIndex])
								+ (itemSpacing[fontIndex] >> 1)) + scrollTarget) > (300 - 30)) {
							scrollTarget -= itemSpacing[fontIndex];
							cont = false;
						}
					} else {
						cont = false;
					}
				}
			}
		}

		// Up (1) mirrors down: it scrolls back a row when the row above would start above y 40,
		// and from row 0 the selection wraps to the last row.
		if (GameCanvas.lastAction == 1 && moveCooldown == 0) {
			moveCooldown = 1;
			if (menuType != 2) {

				if (selected > 0) {
					selected--;
					if ((((itemPadding[fontIndex] + 40 + ((selected - 1)
							* itemSpacing[fontIndex]) + (itemSpacing[fontIndex] >> 1))) + scrollTarget) < 40) {
						scrollTarget += itemSpacing[fontIndex];
					}
				} else {
					selected = itemCount - 1;
				}
			} else {
				boolean cont = true;
				while (cont) {
					if (selected > 0) {
						selected--;
						if ((((itemPadding[fontIndex] + 40 + ((selected - 1)
								* itemSpacing[fontIndex])
								+ (itemSpacing[fontIndex] >> 1))) + scrollTarget) < 40) {
							scrollTarget += itemSpacing[fontIndex];
							cont = false;
						}
					} else {
						cont = false;
					}
				}
			}
		}
		return (0);
	}

	/**
	 * Returns at once if a paint is already running; the flag also holds off loadMenu.
	 */
	public void drawMenu(Graphics g) {
		if (painting) {
			return;
		}
		painting = true;
		// displayScroll moves 4 pixels per frame toward scrollTarget and is clamped to land
		// exactly: from 0 toward -22 it goes -4, -8, ..., -20, then -24 is clamped to -22.
		if (scrollTarget > displayScroll) {
			displayScroll += 4;
			if (scrollTarget < displayScroll) {
				displayScroll = scrollTarget;
			}
		} else if (scrollTarget < displayScroll) {
			displayScroll -= 4;
			if (scrollTarget > displayScroll) {
				displayScroll = scrollTarget;
			}
		}
		
		g.setColor(0x352A0E);
		g.fillRect(0, 0, 240, 299);
		
		game.drawBurst(g);

		g.setClip(0, 0, 240, 299);
		g.setFont(GameCanvas.smallFont);
		g.setColor(0xCCAE0B);
		// Soft key labels are drawn in gold one pixel right and down, then in white, as a shadow;
		// the left one is hidden on text pages, the right one unless menuType is above 0.
		if (menuType != 2) {
			g.drawString(GameCanvas.messages[121], 3, 280, Graphics.LEFT
					| Graphics.TOP);
		}
		if (menuType > 0) {
			g.drawString(GameCanvas.messages[122], 240, 280, Graphics.RIGHT
					| Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		if (menuType != 2) {
			g.drawString(GameCanvas.messages[121], 2, 279, Graphics.LEFT
					| Graphics.TOP);
		}
		if (menuType > 0) {
			g.drawString(GameCanvas.messages[122], 239, 279, Graphics.RIGHT
					| Graphics.TOP);
		}

		g.setFont(GameCanvas.titleFont);
		g.setColor(0xFFFFFF);
		// The title in items[0] is drawn with the same shadow, centred.
		g.drawString(items[0], 240 / 2 + 1, 25 - itemPadding[0] + 1,
				Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xBDA54A);
		g.drawString(items[0], 240 / 2, 25 - itemPadding[0], Graphics.HCENTER
				| Graphics.TOP);
		// The list area is y 40 to 270; drawing stops at the first row starting below 270, and
		// rows at or above 40 minus the padding are skipped.
		g.setClip(0, 40, 240, 230);

		g.setFont(fonts[fontIndex]);

		int j = itemPadding[fontIndex] + 40;
		int rowY = j + displayScroll;
		int minRowY = 40 - itemPadding[fontIndex];
		int k;
		for (k = 0; k < itemCount; k++) {
			if (rowY > 270) {
				break;
			}
			if (rowY > minRowY) {

				// The selected row gets both cursor images and a bar of lines filling the width
				// between them.
				if (k == selected && menuType != 2) {
					g.drawImage(cursorLeft, 10, rowY - 2 - 2 + 3,
							Graphics.LEFT | Graphics.TOP);
					g.drawImage(cursorRight, 240 - 10, rowY - 2 - 2 + 3,
							Graphics.RIGHT | Graphics.TOP);
					int x = 10 + cursorLeft.getWidth();
					int w = (240 - cursorRight.getWidth() - 10) - x;
					g.setColor(0x000000);
					g.drawLine(x, rowY + 3 - 2, x + w, rowY + 3 - 2);
					g.setColor(0x6E5416);
					g.fillRect(x, rowY + 1 + 3 - 2, w, 2);
					g.setColor(0x886717);
					g.fillRect(x, rowY + 3 + 3 - 2, w, 2);
					g.setColor(0x6E5416);
					g.drawLine(x, rowY + 12 + 2 + 3 - 2, x + w, rowY + 12 + 2 + 3
							- 2);
					g.setColor(0x000000);
					g.drawLine(x, rowY + 12 + 2 + 1 + 3 - 2, x + w, rowY + 12 + 2
							+ 1 + 3 - 2);

				} else {
					g.setColor(0xCCAE0B);
				}

				g.setColor(0x000000);
				// Text pages other than menus 3 and 72 are left-aligned, all others centred; each
				// row is drawn black one pixel offset, then white.
				if (menuType == 2 && menuId != 3 && menuId != 72) {

					g.drawString(items[k + 1], 5 + 1, rowY + 1, Graphics.LEFT
							| Graphics.TOP);
				} else {
					g.drawString(items[k + 1], 240 / 2 + 1, rowY + 1,
							Graphics.HCENTER | Graphics.TOP);
				}
				g.setColor(0xFFFFFF);
				if (menuType == 2 && menuId != 3 && menuId != 72) {
					g.drawString(items[k + 1], 5, rowY, Graphics.LEFT
							| Graphics.TOP);
				} else {
					g.drawString(items[k + 1], 240 / 2, rowY, Graphics.HCENTER
							| Graphics.TOP);
				}
			}
			// Rows advance by one row height whether drawn or skipped, so the offset stays aligned
			// with the row index.
			rowY += itemSpacing[fontIndex];

		}
		painting = false;
	}

	// =========================================================================
	// end
	// =========================================================================

}
