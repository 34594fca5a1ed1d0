import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    public static String[] messages = null;

	static final String[] menuLabels = new String[5];
	static final String[] optionLabels = new String[8];
	static final String[] itemLabels = new String[8];
	static final String[] charNames = new String[3];
	static final String[] countLabels = new String[4];
	static final String[] itemNames = new String[6];
	static final String[] hintLabels = new String[16];
	static final String[] buttonLabels = new String[5];
	static final String[] errorMessages = new String[8];
	static final String[] groupNames = new String[5];
	static final String[] slotLabels = new String[8];
	static final String[] descriptions = new String[13];
	static final String[] errorLabels = new String[5];
	
	static final int[] colors = {0xffffff, 0x15e108, 0xffff00, 0xffc106};
	public static int coins;
	static int frame = 0;
	static int chapter = 1;
	static int screenId;
	static GameState gameState = null;
	static Button button = null;
	static AnimatedSprite arrowSprite = null;
	static int firstRow = 0;
	static int selectedRow = 0;
	static int drawY = 45;
	static String hoverName = null;
	static byte cursorFrame = 3;
	static byte blinkTimer = 3;
	static boolean debugMode = true;
	static int lastAction = 0;
	static int column = 0;
	public static boolean yesSelected = false;
	static byte lastKey = -1;	
	static byte[] entry;
	static byte[] attributes;
	static byte[] currentAux;
	public static byte[][] cellFlags = new byte[20][10];
	public static byte[][] attrGridA = new byte[20][];
	public static byte[][] cellTilesB = new byte[20][];
	public static byte partySize = 0;
	public static byte[][] cellOwners = new byte[20][10];
	public static final boolean[][] dialogFlags = {{true, false, false, false}, {false, false, false, false}};
	public static int frameCounter = 0;
	static Font font = null;
	public byte cursorCol = 0;
	static AnimatedSprite hudButton = null;
	int boxY;
	static int cursorIndex = -1;
	int animTick = 0;	
	int animStep = 0;	
	int lastCursor = -2;
	int contentHeight = 0;
	int clipTop = 0;
	int dragDistance = 0;
	

	
	
	/**
	 * Repaints the whole 176x204 screen each frame. drawY is reset because drawCard and
	 * drawParagraph only ever advance it.
	 */
	public void drawMain(Graphics parGraphic) {
		drawY = 45;
		hoverName = null;
		parGraphic.setColor(0x352a0e);
		parGraphic.fillRect(0, 0, 176, 204);	
		parGraphic.setFont(font);
		//draw autocollect
		hudButton.setPosition(142, 10);
		if (GameState.autoCollect) hudButton.frameIndex = 0;
		else hudButton.frameIndex = 1;
		hudButton.draw(parGraphic);
		if (screenId == 10) {
			GameState.unitTypes[24].frameIndex = 0;
			GameState.unitTypes[24].setPosition(15, 15);
			GameState.unitTypes[24].draw(parGraphic);
		} else if (screenId == 16 || screenId == 17 || screenId == 18) {
			if (lastKey == 16) {
				hudButton.setPosition(10, 10);
				hudButton.frameIndex = 3;
				hudButton.draw(parGraphic);
			} else {
				hudButton.setPosition(10, 10);
				hudButton.frameIndex = 4;
				hudButton.draw(parGraphic);
			}
			
		}
		if (screenId == 10) {
			drawText(parGraphic, messages[89], 89, 11, Graphics.HCENTER | Graphics.TOP, 0xccae0b, 0);
		} else {
			drawText(parGraphic, messages[90], 89, 11, Graphics.HCENTER | Graphics.TOP, 0xccae0b, 0);
		}
		drawText(parGraphic, messages[91] + (GameState.coins), 89, 185, Graphics.HCENTER | Graphics.BOTTOM, 0xccae0b, 0);
		drawText(parGraphic, messages[60], 177, 204, Graphics.RIGHT | Graphics.BOTTOM, 0xccae0b, 0);
		
		drawMenuItems(cellFlags, firstRow, 1, false, parGraphic);
		//lastAction - first row shown in the right list
		drawMenuItems(gameState.slotData, lastAction, 146, true, parGraphic);
		
		// debugMode picks which list the details come from: the left list (rows firstRow +
		// selectedRow of cellFlags) or the right list (rows lastAction + column of slotData). The
		// three arrays must have the same row layout.
		if (debugMode) {
			entry = cellFlags[firstRow + selectedRow];
			attributes = attrGridA[firstRow + selectedRow];
			currentAux = cellTilesB[firstRow + selectedRow];
		} else {
			entry = gameState.slotData[lastAction + column];
			attributes = gameState.activeEffects[lastAction + column];
			currentAux = gameState.activeValues[lastAction + column];
		}
		// A first byte of -1 marks an empty row, and no card is drawn for it.
		if (entry[0] != -1) {
			drawCard(parGraphic);
			if (screenId != 10 && entry[0] < 7 && !gameState.isSpecialHeader(entry)) {
				drawY += 16; contentHeight += 16;
				parGraphic.drawString(messages[92] + coins, 88, drawY, Graphics.HCENTER | Graphics.TOP);
			}
			
			// updateScroll narrows the clip to the scrolling area, so the full screen must be
			// restored before the footer text is drawn.
			parGraphic.setClip(0, 0, 176, 204);
			if (screenId == 10) {
				drawText(parGraphic, messages[93], 1, 204, Graphics.LEFT | Graphics.BOTTOM, 0xccae0b, 0);
			} else if (entry[0] <= 6 && !gameState.isSpecialHeader(entry)) {
				drawText(parGraphic, messages[94], 1, 204, Graphics.LEFT | Graphics.BOTTOM, 0xccae0b, 0);
    			if (entry[0] <= 1 && !debugMode && screenId == 16) {
    				drawText(parGraphic, messages[143], 88, 30, Graphics.HCENTER | Graphics.TOP, 0x50ff50, 0);
    			}
			}

		}
		//paint cursor
		parGraphic.setColor(0xccae0b);
		if (debugMode) {
			// Rows are 37 px apart starting at y=63, so the third visible row is framed at y=137.
			parGraphic.drawRect(0, 63 + 37 * selectedRow, 30, 32);
		} else {
			// empty rows above the cursor are not shown, so move the frame up past them
			int tmpCursor = column;
			// Example: column 2 with the first two rows empty gives tmpCursor 0, so the frame sits
			// on the top slot.
			if (column > 0 && gameState.slotData[lastAction][0] == -1) {
				tmpCursor--;
			}
			if (column > 1 && gameState.slotData[lastAction + 1][0] == -1) {
				tmpCursor--;
			}
			parGraphic.drawRect(145, 63 + 37 * (tmpCursor), 30, 32);
		}
		
		if (debugMode) {
			//selectedRow - cursor row in box
			if (firstRow > 0) {
				arrowSprite.setPosition(3, 50);
				if (cursorFrame > 0) arrowSprite.frameIndex = 6;
				else arrowSprite.frameIndex = 4;
				arrowSprite.draw(parGraphic);
			}
			// Three rows are visible, so the down arrow shows only while rows remain below the
			// third.
			if (firstRow < partySize - 3) {
				arrowSprite.setPosition(3, 172);
				if (blinkTimer > 0) arrowSprite.frameIndex = 7;
				else  arrowSprite.frameIndex = 5;
				arrowSprite.draw(parGraphic);
			}
		} else {
			//draw scroll arrows next to the right list
			if (lastAction > 0) {
				//up
				arrowSprite.setPosition(163, 50);
				if (cursorFrame > 0) arrowSprite.frameIndex = 6;
				else arrowSprite.frameIndex = 4;
				arrowSprite.draw(parGraphic);
			}
			if (lastAction < gameState.dirStart + 4) {
				//down
				arrowSprite.setPosition(163, 172);
				if (blinkTimer > 0) arrowSprite.frameIndex = 7;
				else  arrowSprite.frameIndex = 5;
				arrowSprite.draw(parGraphic);
			}
		}
	}
	
	/**
	 * The text must not be empty, because its first character is read before any length check.
	 * Each line advances drawY by 16 before drawing. A trailing '/' adds no line, but "//" draws a
	 * blank one.
	 */
	public void drawParagraph(Graphics parGraphics, String parText) {
		// lines are separated by '/'
		int pos = 0;
		drawY += 4; //space before paragraph
		do {
			char c = parText.charAt(pos++);
			String subStr = "";
			while (c != '/') {
				subStr += c;
				if (pos >= parText.length()) break;
				c = parText.charAt(pos++);
			}
			drawY += 16;
			parGraphics.drawString(subStr, 89, drawY, Graphics.HCENTER | Graphics.TOP);
			
		} while (pos < parText.length());
		drawY += 4;
	}
	
	/**
	 * Scrolls only when the previous frame's contentHeight is at least 94, the clip height. The
	 * clip starts 18 px below drawY (one 16 px line plus 2). animStep moves by lastCursor each
	 * frame and reverses past +20 or past -(contentHeight - 94) - 20. Example: contentHeight 130
	 * bounces between -56 and 20.
	 */
	private void updateScroll(Graphics parGraphic) {
		clipTop = drawY + animStep;
		parGraphic.setClip(0, drawY + 16 + 2, 176, 94);
		if (contentHeight < 94) return;
		
		drawY += animStep;
		animStep += lastCursor;
		if (animStep < -(contentHeight - 94) - 20 && lastCursor < 0) lastCursor = -lastCursor;
		else if (animStep > 20 && lastCursor > 0) lastCursor = -lastCursor;
	}
	
	/**
	 * entry[0] selects the card type. entry[4] indexes colors and must be 0..3.
	 */
	public void drawCard(Graphics parGraphic) {
		hoverName = null;

		switch (entry[0]) {
			case 0:
				parGraphic.setColor(colors[entry[4]]);
				// Values of entry[1] from 4 up switch to charNames and to the second half of
				// hintLabels (offset 8).
				parGraphic.drawString(entry[1] < 4 ? (itemLabels[entry[2]] + " " + hintLabels[entry[3]] + " " + optionLabels[entry[1]]) 
					: (charNames[entry[2]] + " " + hintLabels[entry[3] + 8] + " " + optionLabels[entry[1]]), 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				if (gameState.isSpecialHeader(entry)) {
					parGraphic.setColor(animTick);
					// The OR keeps the red and green bits 0x90 and 0xb0 set, so the pulsing colour
					// never drops toward black.
					animTick += 0x060000;
					animTick |= 0x90b000;
					drawY += 18;
					parGraphic.drawString(messages[160], 88, drawY, Graphics.HCENTER | Graphics.TOP);
					// Returning here skips the remaining lines and leaves contentHeight at its
					// previous value.
					return;
				} else if (gameState.isHeaderOne(entry)) {
					parGraphic.setColor(animTick);
					animTick += 0x060000;
					animTick |= 0x90b000;
					drawY += 18;
					parGraphic.drawString(messages[167], 88, drawY, Graphics.HCENTER | Graphics.TOP);
					parGraphic.setColor(colors[entry[4]]);
				}
				
				drawY += 20;
				parGraphic.drawString(messages[95] + entry[5] + " - " + entry[6], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				drawY += 16;
				// entry[7] is offset by 3, so it must be 3..7 for the five errorLabels.
				parGraphic.drawString(messages[96] + errorLabels[entry[7] - 3], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				if (entry[9] == 0) parGraphic.setColor(0xff0000);
				drawY += 16;
				// Masked to show the byte unsigned, 0..255. Zero is drawn in red.
				parGraphic.drawString(messages[127] + ((int)(entry[9] & 0xff)), 88, drawY, Graphics.HCENTER | Graphics.TOP);
				
			break;

			case 1:
				parGraphic.setColor(colors[entry[4]]);
				hoverName = itemNames[entry[2]];
				if (entry[1] < 2 && entry[3] < 5) {
					hoverName += " " + buttonLabels[entry[3]];
				} else {
					hoverName += " " + hintLabels[entry[3]];
				}
				parGraphic.drawString(hoverName + " " + countLabels[entry[1]], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				if (gameState.isHeaderTwo(entry)) {
					parGraphic.setColor(animTick);
					animTick += 0x060000;
					animTick |= 0x90b000;
					drawY += 18;
					parGraphic.drawString(messages[183], 88, drawY, Graphics.HCENTER | Graphics.TOP);
					parGraphic.setColor(colors[entry[4]]);
				}
				
				drawY += 20;
				parGraphic.drawString(messages[128] + entry[5], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				if (entry[9] == 0) parGraphic.setColor(0xff0000);
				drawY += 16;
				parGraphic.drawString(messages[127] + ((int)(entry[9] & 0xff)), 88, drawY, Graphics.HCENTER | Graphics.TOP);
			break;
			case 2:
				parGraphic.setColor(colors[entry[4]]);
				parGraphic.drawString(messages[50], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 3:
				parGraphic.setColor(colors[entry[4]]);
				parGraphic.drawString(messages[51], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 4:
				parGraphic.setColor(colors[0]);
				parGraphic.drawString(groupNames[entry[1]] + messages[46], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				// Type 4 paragraphs start at message 189, indexed by entry[1].
				drawParagraph(parGraphic, messages[189 + entry[1]]);
			break;
			case 5:
				parGraphic.setColor(colors[0]);
				parGraphic.drawString(messages[52], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				drawParagraph(parGraphic, messages[201]);
			break;
			case 6:
    			parGraphic.setColor(colors[0]);
    			parGraphic.drawString(errorMessages[entry[1]] + messages[47], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				int tmpStr = 192 + entry[1];
				// entry[1] == 4 reads message 200 instead of 196 while autoCollect is off.
				if (entry[1] == 4 && !GameState.autoCollect) tmpStr = 200;
				updateScroll(parGraphic);
    			drawParagraph(parGraphic, messages[tmpStr]);
			break;
			case 7:
				parGraphic.setColor(colors[1]);
				parGraphic.drawString(slotLabels[entry[1]], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 8:
				parGraphic.setColor(colors[3]);
				parGraphic.drawString(menuLabels[entry[1]], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 10:
				parGraphic.setColor(colors[3]);
				parGraphic.drawString(messages[168], 88, drawY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
		}
		
		
		// && binds tighter than ||, so this is (type 0 with entry[1] >= 4) or (type 1 with
		// entry[1] <= 1). This line is red while autoCollect is on, and the other branch's line is
		// red while it is off.
		if (entry[0] == 0 && entry[1] >= 4 || (entry[0] == 1 && entry[1] <= 1)) {
			drawY += 16;
			parGraphic.setColor(GameState.autoCollect ? 0xff0000: colors[entry[4]]);
			parGraphic.drawString(messages[115], 88, drawY, Graphics.HCENTER | Graphics.TOP);
		} else if (((entry[0] == 0 && entry[1] < 4) || (entry[0] == 1 && entry[1] > 1))
				&& !gameState.isHeaderOne(entry)) {
			drawY += 16;
			parGraphic.setColor(!GameState.autoCollect ? 0xff0000 : colors[entry[4]]);
			parGraphic.drawString(messages[116], 88, drawY, Graphics.HCENTER | Graphics.TOP);
		}
		
		
		if (entry[0] < 4) {
			if (entry[0] < 2 && !gameState.isHeaderOne(entry) && !gameState.isSpecialHeader(entry) && !gameState.isHeaderTwo(entry)) {
				drawY += 16;
				// Red when the required value in entry[8] exceeds GameState.level.
				if (entry[8] > GameState.level) parGraphic.setColor(0xff0000);
				else parGraphic.setColor(colors[entry[4]]);
				parGraphic.drawString(messages[98] + entry[8], 88, drawY, Graphics.HCENTER | Graphics.TOP);
			}
			parGraphic.setColor(colors[entry[4]]);
			if (entry[4] > 0) {
				drawY += 3;
				// currentAux is read in step with attributes, so it must be at least as long.
				for (int i = 0; i < attributes.length;i++) {
					drawY += 16;
					// Attribute 1 is shown with the last description while autoCollect is off.
					if (attributes[i] == 1 && !GameState.autoCollect) {
						parGraphic.drawString(descriptions[descriptions.length - 1] + currentAux[i], 88, drawY, Graphics.HCENTER | Graphics.TOP);
					} else {
						parGraphic.drawString(descriptions[attributes[i]] + currentAux[i], 88, drawY, Graphics.HCENTER | Graphics.TOP);
					}
				}
			} 
		}
		//determine total pixels drawn
		contentHeight = drawY - clipTop;
	}
	
	/**
	 * dragDistance cycles 0..200. The four rings are spaced 50 px apart and wrapped into 0..199.
	 * Example: 30 gives radii 180, 130, 80 and 30. Green fades from 155 toward 56 as a ring grows.
	 */
	public void drawBurst(Graphics parGraphics) {
		dragDistance++;
		if (dragDistance > 200) dragDistance = 0;
		int radius = dragDistance;
		for (int i = 0; i < 4;i++) {
			radius -= 50;
			if (radius < 0) radius += 200;
			
			parGraphics.setColor(255, 155 - (radius >> 1), 0);
			parGraphics.drawArc(-radius, -radius, radius << 1, radius << 1, 270, 360);
			parGraphics.drawArc(176 - radius, -radius, radius << 1, radius << 1, 180, 270);
			parGraphics.drawArc(-radius, 204 - radius, radius << 1, radius << 1, 0, 90);
			parGraphics.drawArc(176 - radius, 204 - radius, radius << 1, radius << 1, 90, 180);
			// Even rings draw a centred circle. Ring 1 draws a triangle with its apex below the
			// centre, ring 3 one with its apex above. Half-width is radius * 8 / 10.
			if ((i & 1) == 0) parGraphics.drawArc(88 - radius, 104 - radius, radius << 1, radius << 1, 0, 360);
			else {
				if (i == 1) {parGraphics.drawLine(88 + ((radius << 3) / 10), 104 - (radius >> 1), 88 - ((radius << 3) / 10), 104 - (radius >> 1));
				parGraphics.drawLine(88 + ((radius << 3) / 10), 104 - (radius >> 1), 88, 104 + radius);
				parGraphics.drawLine(88 - ((radius << 3) / 10), 104 - (radius >> 1), 88, 104 + radius); }
				else { parGraphics.drawLine(88 + ((radius << 3) / 10), 104 + (radius >> 1), 88 - ((radius << 3) / 10), 104 + (radius >> 1));
				parGraphics.drawLine(88 + ((radius << 3) / 10), 104 + (radius >> 1), 88, 104 - radius);
				parGraphics.drawLine(88 - ((radius << 3) / 10), 104 + (radius >> 1), 88, 104 - radius); }
			}
		}
	}


	public void drawConfirmDialog(Graphics parGraphic) {
		parGraphic.setColor(0x453611);
		parGraphic.fillRect(35, 70, 106, 100);
		parGraphic.setColor(0xff5400);
		parGraphic.drawRect(35, 70, 106, 100);
		parGraphic.setFont(font);
		
		if (screenId == 18) {
			parGraphic.drawString(debugMode ? messages[99] : messages[100], 88, 100, Graphics.HCENTER | Graphics.TOP);
			parGraphic.drawString("" + coins + messages[91], 88, 120, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 19) {
			parGraphic.drawString(messages[101], 88, 100, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 20 || screenId == 21) {		
			hoverName = "";
			parGraphic.drawString(screenId == 20 ? messages[59] : messages[102], 88, 100, Graphics.HCENTER | Graphics.TOP);
			parGraphic.drawString(messages[103], 88, 120, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 22) {
			parGraphic.drawString(messages[104], 88, 100, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 29) {
			parGraphic.drawString(messages[123], 88, 100, Graphics.HCENTER | Graphics.TOP);
		}
		
		// Screens 20-22 show a single option. The others show a yes/no pair where the selected
		// side is white.
		if (screenId == 20 || screenId == 21 || screenId == 22) {
			parGraphic.setColor(0xffffff);
			parGraphic.drawString(messages[105], 88, 150, Graphics.HCENTER | Graphics.TOP);
		} else {
			parGraphic.setColor(yesSelected ? 0xffffff : 0xccae0b);
			parGraphic.drawString(messages[106], 50, 150, Graphics.LEFT | Graphics.TOP);
			parGraphic.setColor(yesSelected ? 0xccae0b : 0xffffff);
			parGraphic.drawString(messages[107], 126, 150, Graphics.RIGHT | Graphics.TOP);
		}
	}
	
	// index of the last flagged entry for the current chapter
	int findActiveTab() {
		int activeTab = 0;
		for (int i = 0;i < 4;i++) {
			if (dialogFlags[chapter - 1][i]) {
				activeTab = i;
			}
		}
		return activeTab;
	}

	public void drawTabMenu(Graphics parGraphic) {
		parGraphic.setColor(0x453611);
		parGraphic.fillRect(40, 80, 100, 90);
		parGraphic.setColor(0xff5400);
		parGraphic.drawRect(40, 80, 100, 90);
		parGraphic.setFont(font);

		int firstEntry = findActiveTab();
		// Entries before the active one are hidden, so the selection is clamped up to it.
		if (frameCounter < firstEntry) frameCounter = firstEntry;
		
		for (int i = firstEntry;i < 4;i++) {
			if (frameCounter != i)  parGraphic.setColor(0x78751e);
			else {
				if (dialogFlags[chapter - 1][i]) parGraphic.setColor(0xccae0b);
				else parGraphic.setColor(0x908e5a);
			}
			// Labels are numbered 1, 4, 7, 10. The list shifts up by firstEntry * 15 / 2 px, for
			// example 22 px when firstEntry is 3.
			parGraphic.drawString(messages[54] + (i * 3 + 1), 90,  84 + 16 * i - firstEntry * 15 / 2, Graphics.HCENTER | Graphics.TOP);
		}

		// Index 4 is the fixed last item at y=150.
		if (frameCounter != 4)  parGraphic.setColor(0x78751e);
		else parGraphic.setColor(0xccae0b);
		parGraphic.drawString(messages[122], 90, 150, Graphics.HCENTER | Graphics.TOP);
	}


	
	



}
