import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for a 176x204 display. paint() runs every screenId block whose test matches,
 * not just the first one, so one id can combine several layouts.
 */
public class GameCanvas extends Canvas implements Runnable {

    boolean loading = false;
    int pageIndex = 0;
    public boolean finished2 = false;
    public static String[] texts = null;
    public static final int[] digitCodesA = new int[] { '3', '8', '6', '4', '3', '6', '6' };
    static int frame = 0;
    static int currentLevel = 1;
    static int gamePlayUpgrade = 1;
    static int screenId;
    public static int progress = 0;
    static MapView mainMenu = null;
    static MenuScreen controller = null;
    static GameLogic gameState = null;
    static GameModule module = null;
    static int logScroll = 45;
    public static byte[][] primaryData = new byte[20][];
    public static byte[][] secondaryData = new byte[20][];
    public static final int[][] buttonPositions = {{130, 184}, {27, 157}, {109, 146}, {142, 57}};
    public static final boolean[][] dialogFlags = {{true, false, false, false}, {false, false, false, false}};
    Image cardImage = null;
    Image cornerRight = null;
    Image backgroundImage = null;
    Image iconFour = null;
	Image iconFive = null;
	Image iconSix = null;
	Image iconSeven = null;
    static Font titleFont = null;
    static Font font = null;
    static Font bodyFont = null;
    public int animFrame = 0;
    public static int chosenOption = 0;
    public static int chosenLevel = 0;
    public static int chosenSlot = 0;
    public static int chosenMode = 0;
    public static int cheatTimer = 0;
    static Sprite btPaket2 = null;
    int boxY;
    int lastRow = 0;

    protected void paint(Graphics g) {
        // Nothing is drawn until finished2 is set; the loading box below also waits on it.
        if (!finished2) {
            return;
        }
        if (loading) {
            int boxX = 22;
            int boxY_ = 84;
            int boxW = 132;
            int boxH = 40;
            int barH = 7;
            int barY = 110;
            g.setColor(0);
            // This one-pixel-offset outline is the box's drop shadow, so it goes down before the
            // box fill covers all but its right and bottom edges.
            g.drawRect(boxX + 1, boxY_ + 1, boxW, boxH);
            g.setClip(0, 0, 176, 204);
            g.setColor(3149840);
            g.fillRect(boxX, boxY_, boxW, boxH);
            g.setColor(16777215);
            g.drawRect(boxX, boxY_, boxW, boxH);
            g.setFont(titleFont);
            g.drawString(texts[57], 88, 106, 33);
            g.drawRect(boxX, barY - 1, boxW, barH + 1);
            // pageIndex is a percentage of the box width, minus one pixel for the border. For
            // example, 50 gives 132*50/100-1 = 65 and 100 gives 131. Values of 0 or 1 give no
            // positive width, so the bar is skipped.
            int fillW = boxW * pageIndex / 100 - 1;
            if (fillW <= 0) {
                return;
            }
            g.setColor(lastRow);
            g.fillRect(boxX + 1, barY, fillW, barH);
            // 2105376 is 0x202020: the top edge is lastRow lightened by 0x20 per channel and the
            // bottom edge darkened by the same amount.
            g.setColor(lastRow + 2105376);
            g.drawLine(boxX + 1, barY, boxX + fillW, barY);
            g.setColor(lastRow - 2105376);
            g.drawLine(boxX + 1, barY + barH - 1, boxX + fillW, barY + barH - 1);
            return;
        }
        if (screenId == 35) {
            g.setClip(0, 0, 176, 204);
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 204);
		     if (backgroundImage != null) {
		      g.drawImage(backgroundImage, 88, 102, 3);
		     }
        }
        if (screenId == 11) {
            if (iconFour != null) {
                g.drawImage(iconFour, 0, 0, 20);
            }
		     if (cardImage != null && cornerRight != null) {
		      g.drawImage(cardImage, 15, 176, 0);
		      g.drawImage(cornerRight, 134, 176, 0);
		     }
            g.setColor(0);
            g.drawLine(47, 180, 133, 180);
            g.setColor(13743471);
            g.drawLine(47, 181, 133, 181);
            // The progress track spans x 47..133, 86 pixels wide, so progress is a fill width in
            // pixels.
            g.setColor(3747351);
            g.fillRect(47, 182, 86, 2);
            g.setColor(6573076);
            g.fillRect(47, 184, progress, 15);
            g.setColor(3747351);
            g.drawLine(47, 199, 133, 199);
            g.setColor(8939287);
            g.drawLine(47, 200, 133, 200);
            g.setColor(0);
            g.drawLine(47, 201, 133, 201);
            g.setColor(13743471);
            g.drawLine(47, 202, 133, 202);
            g.setColor(0);
            g.drawLine(47, 203, 133, 203);
            g.setColor(13413899);
            // Once the fill passes the full 86-pixel track, the caption switches from texts[57] to
            // texts[56].
            if (progress > 86) {
                g.drawString(texts[56], 88, 182, 17);
            } else {
                g.drawString(texts[57], 88, 182, 17);
            }
        }
        if (screenId == 2 || screenId == 3) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            controller.paint(g);
        }
        if (screenId == 8) {
            g.setClip(0, 0, 176, 204);
            g.setColor(15744796);
            int startHeight = progress;
            int height = progress;
            // 90 two-pixel columns cover the 176-pixel width. Each column's height steps from its
            // neighbour by randomInt(3) - 1, giving a ragged edge with a 3-pixel darker lip.
            for (int column = 0; column < 90; column++) {
                g.setColor(15744796);
                int nextHeight = height + GameLogic.randomInt(3) - 1;
                g.fillRect(column * 2, 0, 2, nextHeight);
                g.setColor(13176091);
                g.fillRect(column * 2, nextHeight - 3, 2, 3);
                height = nextHeight;
            }
            // progress grows by 10 per painted frame, so the curtain lengthens every repaint.
            progress += 10;
            g.setColor(255);
            g.setFont(titleFont);
            drawShadowText(g, texts[58], 87, 103, 17, 0, 65535);
            gameState.paintBoard(g);
        }
        if (screenId == 7) {
        }
        if (screenId == 12 || screenId == 26) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            int left = 0;
            int top = 105;
            int width = 175;
            int height = 76;
            if (iconSeven != null) {
                g.drawImage(iconSeven, 0, 0, 20);
            }
            // The clip is one pixel larger than the frame so lines drawn at left+width and
            // top+height are not cut off. The frame's corners are chamfered by 10 pixels.
            g.setClip(left, top, width + 1, height + 1);
            g.setColor(16711680);
            g.drawLine(left, top + 10, left, top + height - 10);
            g.drawLine(left + width, top + 10, left + width, top + height - 10);
            g.drawLine(left + 10, top, left + width - 10, top);
            g.drawLine(left + 10, top + height, left + width - 10, top + height);
            g.drawLine(left, top + 10, left + 10, top);
            g.drawLine(left, top + height - 10, left + 10, top + height);
            g.drawLine(left + width - 10, top + height, left + width, top + height - 10);
            g.drawLine(left + width - 10, top, left + width, top + 10);
            g.setFont(titleFont);
            g.setColor(16776960);
            // Four rows are visible starting at option boxY. Rows past optionCount are skipped.
            for (int row = 0; row < 4; row++) {
                if (row + boxY < controller.optionCount) {
                    g.drawString(controller.optionLabels[row + boxY], 88, top + 3 + row * 16, 17);
                }
            }
            int arrowY = 162;
            g.setColor(16711680);
            // The down arrow shows while options remain below the four visible rows, and the up
            // arrow while boxY is above the first.
            if (boxY < controller.optionCount - 4) {
                g.drawLine(172, arrowY - 10, 168, arrowY - 3);
                g.drawLine(164, arrowY - 10, 168, arrowY - 3);
                g.drawLine(164, arrowY - 10, 172, arrowY - 10);
            }
            if (boxY > 0) {
                g.drawLine(172, arrowY - 16, 168, arrowY - 23);
                g.drawLine(164, arrowY - 16, 168, arrowY - 23);
                g.drawLine(164, arrowY - 16, 172, arrowY - 16);
            }
            g.setClip(0, 0, 176, 204);
            // The hint blinks red on one frame in four and is yellow otherwise.
            g.setColor((frame & 3) == 0 ? 16711680 : 16776960);
            g.drawString(texts[119], 88, 205, 33);
        }
        if (screenId == 34) {
            g.setClip(0, 0, 176, 204);
            if (iconSeven != null) {
                g.drawImage(iconSeven, 0, 0, 20);
                g.drawImage(iconSeven, 0, 204, 36);
            }
            int bandHeight = 100;
            g.setColor(0);
            g.fillRect(0, (204 - bandHeight) / 2, 176, bandHeight);
            // With a 100-pixel band, bandTop is 52 and bandBottom is 152.
            int bandTop = (204 - bandHeight) / 2;
            int bandBottom = bandTop + bandHeight;
            g.setClip(0, bandTop, 176, bandBottom - bandTop);
            g.setFont(titleFont);
            int visibleCount = 0;
            for (int line = 0; line <= controller.lastOption; line++) {
                int lineY = bandTop - boxY + line * 17;
                // Lines are 17 pixels apart and shifted up by boxY. A line may start up to 17
                // pixels above the band so a partly visible line is still drawn.
                if (lineY < bandTop - 17 || lineY > bandBottom) {
                    continue;
                }
                visibleCount++;
                if (visibleCount <= 3) {
                    // 2105344 is 0x202000. The first three visible lines brighten from 0x9999FF
                    // toward white, line 4 is white, and from line 6 on each line drops 0x202000
                    // below white.
                    g.setColor(10066431 + visibleCount * 2105344);
                } else if (visibleCount >= 5) {
                    g.setColor(16777215 - (visibleCount - 5) * 2105344);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(controller.optionLabels[line], 88, lineY, 17);
            }
            g.setFont(font);
            g.setClip(0, 0, 176, 204);
            g.setColor(0);
            // The hint is drawn in black one pixel down-right first, acting as a shadow, then
            // blinks between two colours every two frames.
            g.drawString(texts[119], 89, 203, 33);
            g.setColor((frame & 2) == 0 ? 7829471 : 13421823);
            g.drawString(texts[119], 88, 202, 33);
            g.setClip(0, 0, 176, 204);
            g.setColor(8912896);
            int frameY = bandTop - 1;
            int right = 175;
            g.drawLine(10, frameY, right - 10, frameY);
            g.drawLine(0, frameY + 10, 10, frameY);
            g.drawLine(right - 10, frameY, right, frameY + 10);
            g.drawLine(10, bandBottom + 1, right - 10, bandBottom + 1);
            g.setColor(0);
            int stripes = 20;
            int topStripeY = bandTop - stripes;
            int bottomStripeY = bandBottom - stripes;
            // Black lines on every other row, in a 40-pixel strip straddling each band edge (y
            // 32..70 and 132..170), give a scanline fade over the frame.
            for (int stripe = 0; stripe < stripes; stripe++) {
                g.drawLine(0, topStripeY + stripe * 2, 176, topStripeY + stripe * 2);
                g.drawLine(0, bottomStripeY + stripe * 2, 176, bottomStripeY + stripe * 2);
            }
        }
        if (screenId == 0 || screenId == 36) {
            if (g == null || mainMenu == null) {
                return;
            }
            mainMenu.paint(g);
            gameState.drawLevel(g);
            if (!GameLogic.gameOver) {
                g.setColor(16777215);
                g.setFont(font);
                g.drawString(String.valueOf(String.valueOf(texts[54])) + String.valueOf(String.valueOf(gamePlayUpgrade)), 171, 10, 24);
            }
            gameState.paintBoard(g);
            // Each message timer counts down once per painted frame before it is tested. A timer
            // set to N shows its text for N-1 frames, and a value of 1 is never seen.
            if (animFrame > 0) {
                animFrame--;
            }
            if (chosenOption > 0) {
                chosenOption--;
            }
            if (chosenLevel > 0) {
                chosenLevel--;
            }
            if (chosenSlot > 0) {
                chosenSlot--;
            }
            if (chosenMode > 0) {
                chosenMode--;
            }
            if (cheatTimer > 0) {
                cheatTimer--;
            }
            g.setClip(0, 0, 176, 204);
            g.setColor((frame & 3) == 0 ? 16711680 : 16776960);
            if (animFrame > 0) {
                g.setFont(titleFont);
                g.drawString(texts[118], 88, 104, 33);
            }
            if (chosenOption > 0) {
                g.setFont(titleFont);
                g.drawString(texts[124], 88, 104, 33);
            }
            if (chosenLevel > 0) {
                g.setFont(font);
                g.drawString(texts[125], 88, 104, 33);
            }
            if (chosenMode > 0) {
                g.setFont(font);
                g.drawString(texts[141], 88, 23, 17);
            }
            if (chosenSlot > 0) {
                g.setFont(font);
                g.drawString(texts[142], 88, 40, 17);
            }
            if (cheatTimer > 0) {
                g.setFont(titleFont);
                g.drawString(texts[184], 88, 104, 33);
            }
        }
        if (screenId == 27) {
            mainMenu.paint(g);
            gameState.drawLevel(g);
            gameState.paintBoard(g);
        }
        // Screen 36 also passes through the map block above, so it gets both the map and this
        // bottom log panel.
        if (screenId == 25 || screenId == 36) {
            gameState.paintBoard(g);
            g.setClip(0, 162, 176, 42);
            g.setColor(0);
            g.fillRect(0, 162, 176, 42);
            g.setColor(16711680);
            g.setFont(font);
            // Log entries start at index 1. Each is 16 pixels apart and bottom-anchored, offset
            // upward by logScroll.
            for (int line = 1; line < controller.optionCount; line++) {
                g.drawString(controller.optionLabels[line], 5, 204 - logScroll + line * 16 + 2, 36);
            }
            g.setColor(16776960);
            // The down arrow shows while logScroll is below the total log height (optionCount *
            // 16), and the up arrow once it has moved past 42.
            if (logScroll < controller.optionCount * 16) {
                g.drawLine(172, 194, 168, 201);
                g.drawLine(164, 194, 168, 201);
                g.drawLine(164, 194, 172, 194);
            }
            if (logScroll > 42) {
                g.drawLine(172, 170, 168, 163);
                g.drawLine(164, 170, 168, 163);
                g.drawLine(164, 170, 172, 170);
            }
            // A pendingSlot of -1 shows the current level's frame (10 + currentLevel) and 99 shows
            // frame 13. Any other non-negative slot shows slot + 2, and values below -1 draw
            // nothing.
            if (gameState.pendingSlot == -1) {
                btPaket2.setPosition(3, 147);
                btPaket2.frameIndex = 10 + currentLevel;
                btPaket2.draw(g);
            } else if (gameState.pendingSlot > -1) {
                btPaket2.setPosition(3, 147);
                if (gameState.pendingSlot != 99) {
                    btPaket2.frameIndex = gameState.pendingSlot + 2;
                } else {
                    btPaket2.frameIndex = 13;
                }
                btPaket2.draw(g);
            }
        }
        if (screenId == 23) {
            // Any exception here ends this screen's drawing without a trace. For example, a
            // currentLevel outside 1..4 overruns buttonPositions.
            try {
                g.setClip(0, 0, 176, 204);
                if (iconFive != null && iconSix != null) {
                    g.drawImage(iconFive, 0, 0, 20);
                    g.drawImage(iconSix, 0, iconFive.getHeight(), 20);
                }
                g.setColor(255);
                g.fillArc(buttonPositions[currentLevel - 1][0] - 8, buttonPositions[currentLevel - 1][1] - 8, 16, 16, 0, 360);
                g.setFont(titleFont);
                if (currentLevel == 1) {
                    drawShadowText(g, texts[138], buttonPositions[0][0] - 15, buttonPositions[0][1] - 25, 17, 5299200, 0);
                } else {
                    drawShadowText(g, texts[139], buttonPositions[1][0] - 15, buttonPositions[1][1] - 25, 20, 16732160, 0);
                }
                g.setColor(16711680);
                g.drawArc(buttonPositions[0][0] - 8, buttonPositions[0][1] - 8, 16, 16, 0, 360);
                g.drawLine(buttonPositions[0][0], buttonPositions[0][1] - 8, buttonPositions[0][0], buttonPositions[0][1] + 8);
                g.drawLine(buttonPositions[0][0] - 8, buttonPositions[0][1], buttonPositions[0][0] + 8, buttonPositions[0][1]);
                // The second marker appears only once any flag in dialogFlags[1] is set.
                if (dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3]) {
                    g.drawArc(buttonPositions[1][0] - 8, buttonPositions[1][1] - 8, 16, 16, 0, 360);
                    g.drawLine(buttonPositions[1][0], buttonPositions[1][1] - 8, buttonPositions[1][0], buttonPositions[1][1] + 8);
                    g.drawLine(buttonPositions[1][0] - 8, buttonPositions[1][1], buttonPositions[1][0] + 8, buttonPositions[1][1]);
                }
                g.setFont(font);
                // Anchor 40 is BOTTOM|RIGHT, pinning the hint to the screen's lower-right corner.
                drawShadowText(g, texts[122], 176, 204, 40, 255, 16777215);
            } catch (Exception ignored) {
            }
        }
        if (screenId == 24) {
            paintScreen24(g);
        }
        if (screenId == 9) {
            paintScreen9(g);
        }
        if (screenId == 10 || screenId == 16 || screenId == 17) {
            paintBaseScreen(g);
        }
        if (screenId == 33) {
            paintScreen33(g);
        }
        if (screenId == 18) {
            paintBaseScreen(g);
            paintOverlay(g);
        }
        if (screenId == 20 || screenId == 21 || screenId == 22) {
            paintOverlay(g);
        }
        if (screenId == 19) {
            paintOverlay(g);
        }
        if (screenId == 29) {
            paintOverlay(g);
        }
        if (screenId == 5) {
            paintScreen5(g);
        }
        if (screenId == 15 || screenId == 14) {
            paintScreen14(g);
        }
        if (screenId == 6) {
            paintScreen6(g);
        }
        if (screenId == 4) {
            paintScreen4(g);
        }
        if (screenId == 30 || screenId == 31) {
            int panelHeight = 64;
            if (screenId == 30) {
                g.setColor(0);
                g.fillRect(0, 204 - panelHeight - 1, 176, panelHeight + 1);
                g.setColor(16773087);
                g.setFont(bodyFont);
                g.drawString(String.valueOf(String.valueOf(texts[129])) + String.valueOf(String.valueOf(getExpThreshold())), 88, 204 - panelHeight, 17);
                g.drawString(texts[130], 88, 204 - panelHeight + 16, 17);
                g.drawString(texts[131], 88, 204 - panelHeight + 32, 17);
                g.setColor(16777215);
                g.setFont(titleFont);
                g.drawString(texts[106], 5, 204, 36);
                g.drawString(texts[107], 171, 204, 40);
            } else {
                g.setColor(0);
                g.fillRect(0, 204 - panelHeight - 1, 176, panelHeight + 1);
                g.setColor(16724016);
                g.setFont(titleFont);
                g.drawString(texts[132], 88, 204 - panelHeight + 8, 17);
                g.drawString(texts[133], 88, 196, 33);
            }
        }
        if (screenId == 32) {
			paintUpgradeScreen(g);
        }
    }

    // Draws the text twice: a shadow offset by 2 pixels, then the text itself on top.
    public static void drawShadowText(Graphics g, String string, int x, int y, int anchor, int color, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(string, x + 2, y + 2, anchor);
        g.setColor(color);
        g.drawString(string, x, y, anchor);
    }

    /**
     * Returns the first of the 22 slots whose cell 0 is 10 and whose cell 9 has reached 9 or more,
     * or -1 when there is none.
     */
    public static int findMaxedSlot() {
        for (int slot = 0; slot < 22; slot++) {
            if (gameState.cells[slot][0] == 10 && gameState.cells[slot][9] >= 9) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Reads only the first slot whose cell 0 is 10 and returns its cell 9 plus one. Returns 0 when
     * no slot matches, so 0 cannot be confused with a real result.
     */
    public static int nextSlotLevel() {
        for (int slot = 0; slot < 22; slot++) {
            if (gameState.cells[slot][0] == 10) {
                return gameState.cells[slot][9] + 1;
            }
        }
        return 0;
    }

}
