/*
 * Loads menus from the /menu.bin resource and the GameCanvas message table, turns key state into
 * navigation and result codes, and draws the current menu with eased scrolling. setMenu parses a
 * menu record into labels, where labels[0] is the title and labels[1] to labels[itemCount] are the
 * rows. update reads GameCanvas.lastAction and selectPressed, moves the selection or switches
 * menus, and returns a nonzero code when the caller must act. paint moves the drawn scroll toward
 * the target that update sets, then draws the soft-key labels, the title and the rows; setMenu
 * waits while paint's drawing flag is set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

	/**
	 * Indexed by fontIndex: 0 is the title font and 1 the small font; topOffsets and rowHeights
	 * use the same index.
	 */
	Font[] fonts = new Font[2];

	public final static int[] topOffsets = { 10, 10 };

	public final static int[] rowHeights = { 20, 15 };

	int fontIndex;
	int layout;

	/**
	 * paint draws with scrollOffset, which follows targetScroll by 4 pixels a frame.
	 */
	int scrollOffset;
	int targetScroll;

	/**
	 * Highlighted row; in layout 2 it is a hidden cursor that only drives scrolling.
	 */
	int selected;

	int cooldown;

	int menuId = 10;

	/**
	 * labels[0] holds the title and labels[1] onward the rows, so a record or wrapped text can
	 * fill at most 66 slots.
	 */
	public String[] labels = new String[66];

	/**
	 * Once setMenu finishes, this is the number of rows: one less than the entries read, since the
	 * first entry is the title.
	 */
	public int itemCount;

	GameCanvas canvas = null;

	/**
	 * Target of the back action; setMenu never stores 1, 45 or 72 to 75 here, and stores nothing
	 * on a switch into 72 to 75.
	 */
	int previousMenuId;

	volatile boolean drawing = false;

	public Image leftIcon = null;
	public Image rightIcon = null;

	byte[] oneByte = new byte[1];

	public int lineIndex = 1;

	byte[] twoByteBuf = new byte[2];

	/**
	 * Holds one entry while it is copied; an entry longer than 700 chars throws, and the catch in
	 * setMenu ends loading.
	 */
	char[] charBuffer = new char[700];

	public static boolean enabled;

	public MenuScreen(GameCanvas gc) {
		canvas = gc;
		fonts[0] = GameCanvas.titleFont;
		fonts[1] = GameCanvas.smallFont;
	}

	/**
	 * Switches to menu id, resetting selection and scroll, or reloads the current menu with its
	 * selection kept when id is unchanged.
	 */
	public synchronized void setMenu(int id) {

		// Spins until paint has finished with labels.
		while (drawing) {
		}

		if (id != menuId) {

			if (menuId != 1 && menuId != 45 && menuId != 72 && menuId != 73
					&& menuId != 74 && menuId != 75 && id != 72 && id != 73
					&& id != 74 && id != 75) {
				previousMenuId = menuId;
			}

			menuId = id;

			scrollOffset = 0;
			targetScroll = 0;
			selected = 0;

			for (int i = 0; i < 66; i++) {
				labels[i] = null;
			}

			System.gc();
		}

		try {

			int entryLength = 0;
			InputStream input = null;
			int i = 0;
			int value = 0;

			// menu.bin starts with a table of 2-byte little-endian offsets, one per menu id, and
			// each offset counts from the byte after its own entry.
			input = getClass().getResourceAsStream("/menu.bin");

			input.skip(menuId * 2);

			value = input.read();
			value += (input.read() << 8);

			input.skip(value);

			// The record is ASCII: a layout digit, '\', one or two item-count digits, '\', a font
			// digit, '\', one to three message-index digits, '\'. For example "2\5\1\12\" gives
			// layout 2, 5 entries, font 1 and message 12.
			layout = input.read() - 48;

			value = input.read(oneByte);

			if (oneByte[0] != 92) {
				return;
			}

			itemCount = input.read() - 48;

			value = input.read(oneByte);

			if (oneByte[0] != 92) {
				itemCount = (itemCount * 10) + oneByte[0] - 48;

				value = input.read(oneByte);
			}

			fontIndex = input.read() - 48;

			value = input.read(oneByte);

			if (oneByte[0] != 92) {
				return;
			}

			// index of the message holding the '/'-separated entries
			value = input.read() - 48;

			input.read(oneByte);

			if (oneByte[0] != 92) {
				value = (value * 10) + oneByte[0] - 48;

				input.read(oneByte);
			}

			if (oneByte[0] != 92) {
				value = (value * 10) + oneByte[0] - 48;
				input.read(oneByte);
			}

			i = 0;

			// i is never reset between entries, so each pass reads the next '/'-terminated entry
			// of the same message; entry 0 becomes the title.
			for (int m = 0; m < itemCount; m++) {

				entryLength = 0;

				String s = GameCanvas.messages[value];

				// Menu 69 appends unpaidKills and unpaidKills / 10 between two more messages, so
				// 35 kills inserts 35 and 3; the text is rebuilt the same on every pass, which
				// keeps i valid.
				if (menuId == 69) {
					s = s
							+ ""
							+ GameCanvas.unpaidKills
							+ GameCanvas.messages[value + 1]
							+ (GameCanvas.unpaidKills / 10)
							+ GameCanvas.messages[value + 2];
				}

				int ch = s.charAt(i++);

				while (ch != 47) {
					charBuffer[entryLength] = (char) ch;
					entryLength++;
					ch = s.charAt(i++);
				}

				// Layout 4 word-wraps its second entry into rows at most 156 pixels wide in the
				// chosen font, breaking at spaces, with '&' forcing a break.
				if (layout == 4 && m == 1) {

					// multi-row layout

					boolean active = true;
					int end = 1;
					int lineStart = 0;
					int fitLength = 0;
					lineIndex = 1;
					int start = 0;

					while (active) {

						// end grows to the next space or '&', so lineStart to lineStart+end is the
						// candidate line up to the end of that word.
						while (charBuffer[lineStart + end] != 32
								&& charBuffer[lineStart + end] != 38) {
							end++;
						}

						// Too wide or a forced break: emit the last length that fitted, or
						// everything up to the '&', and drop a leading '&' left by the previous
						// break.
						if ((fonts[fontIndex].charsWidth(charBuffer,
								lineStart, end) > 156 && fonts[fontIndex]
								.charsWidth(charBuffer, lineStart, end) > 156)
								|| charBuffer[lineStart + end] == 38) {

							if (charBuffer[lineStart + end] == 38) {
								fitLength = end;
							}

							if (charBuffer[lineStart] == 38) {
								lineStart++;
								fitLength--;
							}

							labels[lineIndex] = new String(charBuffer,
									lineStart, fitLength);
							end = 1;
							lineStart += fitLength;
							fitLength = 0;
							lineIndex++;

						} else {
							// The word fits: remember the length and step past the space.
							fitLength = end;

							end++;
						}

						// At the end of the entry the rest becomes the last row; itemCount is set
						// so the later decrement gives the row count, m is pushed past the loop,
						// and layout 2 makes the text scroll without a selection.
						if (lineStart + end >= entryLength) {

							if (charBuffer[lineStart] == 38) {
								lineStart++;
							}

							labels[lineIndex] = new String(charBuffer,
									lineStart, end - 1);
							lineIndex++;

							active = false;

							itemCount = lineIndex;

							m = itemCount + 2;

							layout = 2;

						}

					}

				} else {
					labels[m] = new String(charBuffer, 0, entryLength);
				}

				System.gc();
			}

			input.close();
			input = null;

			System.gc();

			itemCount--;

		} catch (Exception e) {
		}

	}

	/**
	 * Returns 0 when the menu handled the input itself, otherwise a nonzero code the caller acts
	 * on.
	 */
	public int update() {
		if (cooldown > 0) {
			cooldown--;
		}

		// Action 33 is ignored in layout 0; menus 72 to 75 return to menu 2, menu 4 clears the
		// action and returns 11, and any other menu goes to previousMenuId.
		if (GameCanvas.lastAction == 33 && layout != 0) {

			GameCanvas.keyHeld = false;

			if (menuId == 72 || menuId == 73 || menuId == 74 || menuId == 75) {
				setMenu(2);
			} else {
				if (menuId == 4) {
					GameCanvas.lastAction = 0;
					return 11;
				}

				setMenu(previousMenuId);

				if (previousMenuId == 1 || previousMenuId == 45) {
					return 1;
				}
			}
		}

		if (GameCanvas.screenId == 3 && GameCanvas.lastAction == 9) {
			GameCanvas.keyHeld = false;
			return 20;
		}

		// Select does nothing in layout 2, which has no highlighted row.
		if (GameCanvas.selectPressed && layout != 2) {
			GameCanvas.selectPressed = false;
			GameCanvas.keyHeld = false;

			// Menus 1 and 45 are the two states of settingFlags[0]: choosing either flips the
			// flag, stops or requeues music, shows the other menu and saves.
			if (menuId == 1) {
				GameCanvas.settingFlags[0] = false;
				GameCanvas.midiPlayer.stopPlayback();
				setMenu(45);
				canvas.saveSettings();
				return 0;
			}

			if (menuId == 45) {
				GameCanvas.settingFlags[0] = true;

				if (GameLogic.musicTrack != -1) {
					GameCanvas.midiPlayer.queueTrack(GameLogic.musicTrack);
				}

				setMenu(1);

				canvas.saveSettings();

				return 0;

			}

			// Rows 0 to 2 of menu 42 set the difficulty.
			if (menuId == 42) {

				switch (selected) {
				case 0:
				case 1:
				case 2:

					GameLogic.difficulty = (byte) selected;

					return 10;
				}
			}

			if (menuId == 2) {
				switch (selected) {
				case 0:
				case 1:
				case 2:
				case 3:

					// The row label is read before setMenu clears labels and then becomes the new
					// menu's title.
					String title = labels[selected + 1];
					setMenu(72 + selected);

					labels[0] = title;

					break;
				}
			}

			// Each block tests menuId after earlier blocks may have changed it; no menu opened
			// here or in the next block is tested later, so one press acts on one menu.
			if (menuId == 0) {
				switch (selected) {
				case 0:
					setMenu(42);
					// Preselects row 1 of menu 42, since setMenu has just reset selected to 0.
					selected++;
					break;
				case 1:
					return 30;
				case 2:

					if (!GameCanvas.settingFlags[0]) {
						setMenu(45);
					} else {
						setMenu(1);
					}
					break;
				case 3:
					setMenu(2);
					break;
				case 4:
					setMenu(3);
					break;
				case 5:
					return 50;
				}
			}

			if (menuId == 4) {
				switch (selected) {
				case 0:
					return 20;
				case 1:
					if (!GameCanvas.settingFlags[0]) {
						setMenu(45);
					} else {
						setMenu(1);
					}
					break;
				case 2:
					setMenu(2);
					break;
				case 3:
					setMenu(3);
					break;
				case 4:
					return 30;
				case 5:
					GameCanvas.yesSelected = false;
					return 60;
				}
			}
		}

		// Action 2 advances. Row i's top is at 40 + topOffsets + i * rowHeights + targetScroll,
		// and the view scrolls up a row when the middle of the row after the selection passes 180:
		// with font 0, selecting row 6 gives 40+10+140+10 = 200, so targetScroll drops by 20. Past
		// the last row it wraps to the top.
		if (GameCanvas.lastAction == 2 && cooldown == 0) {
			cooldown = 1;

			if (layout != 2) {
				if (selected < itemCount - 1) {
					selected++;

					if (40 + topOffsets[fontIndex] + (selected + 1)
							* rowHeights[fontIndex] + targetScroll
							+ (rowHeights[fontIndex] >> 1) > 180) {
						targetScroll -= rowHeights[fontIndex];
					}
				} else {
					selected = 0;
					targetScroll = 0;
				}
			} else {

				// With no visible selection, selected is stepped until the view scrolls one row or
				// the last row is reached, so each press scrolls one row.
				boolean active = true;
				int rowMidY = 1;

				while (active) {

					if (selected < itemCount - 1) {

						selected++;

						rowMidY = 40 + topOffsets[fontIndex] + (selected + 1)
								* rowHeights[fontIndex] + targetScroll
								+ (rowHeights[fontIndex] >> 1);

						if (rowMidY > 180) {
							targetScroll -= rowHeights[fontIndex];
							active = false;
						}

					} else {
						active = false;
					}

				}

			}
		}

		// Action 1 mirrors this, scrolling down when the middle of the row above the selection
		// rises above 40; wrapping to the last row scrolls until the row after it passes the same
		// 180 test used when advancing.
		if (GameCanvas.lastAction == 1 && cooldown == 0) {
			cooldown = 1;

			if (layout != 2) {
				if (selected > 0) {
					selected--;

					if (40 + topOffsets[fontIndex] + (selected - 1)
							* rowHeights[fontIndex] + targetScroll
							+ (rowHeights[fontIndex] >> 1) < 40) {
						targetScroll += rowHeights[fontIndex];
					}
				} else {
					selected = itemCount - 1;
					while (40 + topOffsets[fontIndex] + (selected + 1)
							* rowHeights[fontIndex] + targetScroll
							+ (rowHeights[fontIndex] >> 1) > 180) {
						targetScroll -= rowHeights[fontIndex];
					}
				}
			} else {

				boolean active = true;
				int rowMidY = 1;

				while (active) {

					if (selected > 0) {

						selected--;

						rowMidY = 40 + topOffsets[fontIndex] + (selected - 1)
								* rowHeights[fontIndex] + targetScroll
								+ (rowHeights[fontIndex] >> 1);

						if (rowMidY < 40) {
							targetScroll += rowHeights[fontIndex];
							active = false;
						}

					} else {
						active = false;
					}

				}

			}
		}

		return 0;
	}

	public synchronized void paint(Graphics g) {

		if (drawing) {
			return;
		}

		drawing = true;

		// Eases toward targetScroll by 4 pixels a frame with no overshoot: from 0 to -15 it goes
		// -4, -8, -12, then -16 is clamped to -15.
		if (targetScroll > scrollOffset) {
			scrollOffset += 4;

			if (targetScroll < scrollOffset) {
				scrollOffset = targetScroll;
			}
		} else if (targetScroll < scrollOffset) {
			scrollOffset -= 4;

			if (targetScroll > scrollOffset) {
				scrollOffset = targetScroll;
			}
		}

		g.setColor(3484174);
		g.fillRect(0, 0, 176, 204);

		canvas.drawBurst(g);

		g.setClip(0, 0, 176, 204);
		g.setFont(GameCanvas.smallFont);

		// Each soft-key label is drawn as a shadow one pixel right and down, then in white; the
		// left label is hidden in layout 2 and the right one in layout 0.
		g.setColor(13413899);
		if (layout != 2) {
			g.drawString(GameCanvas.messages[121], 3, 187, 0);
		}

		if (layout > 0) {
			g.drawString(GameCanvas.messages[122], 176, 187, 24);
		}

		g.setColor(16777215);
		if (layout != 2) {
			g.drawString(GameCanvas.messages[121], 2, 186, 0);
		}

		if (layout > 0) {
			g.drawString(GameCanvas.messages[122], 175, 186, 24);
		}

		g.setFont(GameCanvas.titleFont);

		g.setColor(16777215);
		g.drawString(labels[0], 89, 25 - topOffsets[0] + 1, 17);
		g.setColor(12428618);

		g.drawString(labels[0], 88, 25 - topOffsets[0], 17);

		// Rows are clipped to the band from y 40 to 180.
		g.setClip(0, 40, 176, 140);

		g.setFont(fonts[fontIndex]);

		// The loop stops once a row would start below 180 and skips rows whose top is at or above
		// 40 minus topOffsets, which have scrolled out.
		int currentY = 40 + topOffsets[fontIndex] + scrollOffset;
		int minRowY = 40 - topOffsets[fontIndex];

		int i = 0;

		while (i < itemCount && currentY <= 180) {

			if (currentY > minRowY) {

				// Only the selected row gets the icons and bars, and never in layout 2.
				if (i == selected && layout != 2) {
					g.drawImage(leftIcon, 4, currentY - 2 + 2, 0);
					g.drawImage(rightIcon, 152, currentY - 2 + 2, 0);
					g.setColor(0);
					g.drawLine(28, currentY + 2, 152, currentY + 2);
					g.setColor(7230486);
					g.fillRect(28, currentY + 1 + 2, 124, 2);
					g.setColor(8939287);
					g.fillRect(28, currentY + 3 + 2, 124, 2);
					g.setColor(7230486);
					g.drawLine(28, currentY + 14 + 2, 152, currentY + 14 + 2);
					g.setColor(0);
					g.drawLine(28, currentY + 15 + 2, 152, currentY + 15 + 2);
				} else {
					g.setColor(13413899);
				}

				g.setColor(0);
				// Layout 2 text is left-aligned (TOP|LEFT), except in menus 3 and 72, which stay
				// centred (TOP|HCENTER); i + 1 skips the title.
				if (layout == 2 && menuId != 3 && menuId != 72) {
					g.drawString(labels[i + 1], 6, currentY + 1, 20);
				} else {
					g.drawString(labels[i + 1], 89, currentY + 1, 17);
				}

				g.setColor(16777215);
				if (layout == 2 && menuId != 3 && menuId != 72) {
					g.drawString(labels[i + 1], 5, currentY, 20);
				} else {
					g.drawString(labels[i + 1], 88, currentY, 17);
				}

			}

			i++;
			currentY += rowHeights[fontIndex];

		}

		drawing = false;

	}

}
