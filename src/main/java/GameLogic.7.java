import javax.microedition.lcdui.Graphics;

// Draws the level's entities, rebuilds the per-frame cell occupancy grid and draws
// the overlay texts and bars shown over the level.
public class GameLogic {

  // Progress shown in the unit bars, out of 250.
  public static int barProgress = 0;
  public static final short[] slotValues = new short[20];
  public static byte armorValue = 0;
  // When set, an extra marker is drawn on type 0 units.
  public static boolean bonusActive = false;
  // When set, cursor2 is drawn on type 0 units.
  public static boolean animating = false;
  // -1 = none; otherwise cursorSprite and the matching message are drawn.
  public static byte selectedIndex = -1;
  // Overlay sprites drawn on type 0 units.
  public Sprite cursor2 = null;
  public Sprite cursorSprite = null;
  // When set, a blinking label is drawn over type 28 units.
  public boolean dirty = false;
  public static boolean gameOver = false;
  // Ticks of the centred banner; it is shown while between 1 and 99.
  int counter = 0;

  // Grid-based occupancy lists rebuilt every frame by drawLevel(); index = gridY * 5 + gridX.
  static final byte[][] cellOccupants = new byte[40][15]; // cellOccupants[s][i] = entity slot index
  static final byte[] cellCounts = new byte[40]; // how many valid entries in each list
  // Sprite for each entity type.
  static final Sprite[] unitTypes = new Sprite[50];
  // Overlay sprites, chosen by slotData[0][1].
  static final Sprite[] extraRenderers = new Sprite[8];
  // ── ENTITY RENDER ARRAYS ───────────────────────────────────────────────────
  public short[] entityIds = new short[200]; // entity slots in draw order
  public byte[] unitTypes2 = new byte[200]; // entity type — indexes into unitTypes[]
  public int[] posX = new int[200]; // world X position
  public int[] posY = new int[200]; // world Y position
  /**
   * Besides lives, this is the middle-piece count for type 47 and the message kind for
   * currentSlot.
   */
  public int[] enemyLives = new int[200];
  /**
   * Packs two 4-bit indexes used by the currentSlot message.
   */
  public int[] enemyOwner = new int[200];
  public byte[] baseFrame = new byte[200]; // sprite frame for most entity types
  public byte[] enemyFrame = new byte[200];
  public byte[] animOffset = new byte[200];
  // Health shown in the unit bars.
  public short[] hitPoints = new short[200];
  /**
   * For type 39, the tile of the far end.
   */
  public byte[] damageTaken = new byte[200];
  /**
   * For type 39, the tile of the near end.
   */
  public byte[] cooldown = new byte[200];
  public int[] entityCellIndex = new int[200];
  public byte[] enemyPhase = new byte[200];
  /**
   * slotData[0] selects the overlay drawn on type 0 units.
   */
  public byte[][] slotData;
  // -1 = none.
  public int markerIndex;
  // -1 = none.
  public int hoverSprite;
  byte[][] cellTable;
  int unitCount;
  // -1 = none; otherwise a message about this slot is shown above entity 0.
  short currentSlot;
  // -1 = none; otherwise a message is shown above entity 0.
  short focusIndex;
  // Floating labels: remaining ticks, text, position and colour.
  byte[] bitmaskBuffer;
  String[] labelTexts;
  int[] labelX;
  int[] labelY;
  int[] kills;
  public String[] labelNames;
  int cursor;
  int freeLabel;
  // Camera offset for the current frame.
  public static int viewX;
  public static int viewY;
  // Frame of the animation drawn beside type 9 units.
  int animFrame;

  /**
   * Draws in two passes over the same order. The first draws only types 40, 42 and 50, so they lie
   * under everything drawn in the second pass. The second pass rebuilds the cell lists and draws
   * all other types.
   */
  public void drawLevel(Graphics g) {

    viewX = Game.mainMenu.scrollX;
    viewY = Game.mainMenu.scrollY;

    // Counts must be cleared every frame. Otherwise each frame appends the same entities again and
    // the 15-entry lists overflow.
    for (int i = 0; i < 40; i++) {
      cellCounts[i] = 0;
    }
    sortUnitsByY();
    for (int i = 0; i < unitCount; i++) {

      int idx = entityIds[i];
      int sx = posX[idx] - viewX;
      int sy = posY[idx] - viewY;
      // Visible window is the 176x204 screen plus a 32-pixel margin above and to the left (sy
      // -32..204, sx -32..176). Types 0 and 39 skip both tests and are always processed. Type 47
      // skips only the horizontal test.
      if ((sy <= 204 && sy >= -32) || unitTypes2[idx] == 39 || unitTypes2[idx] == 0) {
        if ((sx >= -32 && sx <= 176) || unitTypes2[idx] == 47 || unitTypes2[idx] == 39 || unitTypes2[idx] == 0) {
          if ((unitTypes2[idx] == 40)) {
            // Two frames per chapter; the second is used while animOffset is positive.
            unitTypes[40].frameIndex = (Game.chapter - 1) * 2;
            if ((animOffset[idx] > 0)) {
              unitTypes[40].frameIndex++;
            }
            unitTypes[40].setPosition(sx, sy);
            unitTypes[40].draw(g);
          }
          if (unitTypes2[idx] == 42) {
            unitTypes[42].setPosition(sx, sy);
            unitTypes[42].frameIndex = baseFrame[idx] + ((Game.chapter - 1) * 2);
            unitTypes[42].drawFrames(g);
          }
          if (unitTypes2[idx] == 50) {
            Game.frameSprite.setPosition((short) sx, (short) sy);
            Game.frameSprite.frameIndex = 3;
            Game.frameSprite.drawFrames(g);
          }
        }
      }
    }
    for (int i = 0; i < unitCount; i++) {

      int idx = entityIds[i];
      int sx = posX[idx] - viewX;
      int sy = posY[idx] - viewY;
      if ((sy <= 204 && sy >= -32) || unitTypes2[idx] == 39 || unitTypes2[idx] == 0) {
        if ((sx >= -32 && sx <= 176) || unitTypes2[idx] == 47 || unitTypes2[idx] == 39 || unitTypes2[idx] == 0) {
          // Only types below 29 are entered in the cell lists; higher types are drawn but never
          // registered.
          if (unitTypes2[idx] < 29) {
            // Register the entity in its cell of the 5x5 grid and in the neighbouring cells.
            int gridX = sx >> 5;
            // The row comes from the current frame's anchor Y, not the sprite's top edge.
            int gridY = ((sy + unitTypes[unitTypes2[idx]].anchorYs[getFrameIndex(idx)])) >> 5;
            // For example gridX 2, gridY 3 gives cell 17.
            int cellIdx = gridY * 5 + gridX;
            // Off-grid entities get entityCellIndex 0, the same value as cell (0,0), and are put
            // in no list.
            if ((gridX <= -1) || (gridY <= -1) || gridX >= 5 || gridY >= 5) {
              entityCellIndex[idx] = 0;
            } else {
              entityCellIndex[idx] = cellIdx;
              // Slot indices are stored as bytes, so slots above 127 appear as negative values.
              // Each list holds at most 15 entries, and an entity goes into its own cell and up to
              // 8 neighbours.
              cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
              cellCounts[cellIdx]++;
              // Walks the ring around the cell: left, up-left, up, up-right, right, down-right,
              // down, down-left. Each step moves cellIdx whether or not its guard passes, so the
              // moves must stay in this order. From cell 17 the ring is 16, 11, 12, 13, 18, 23,
              // 22, 21.
              cellIdx--;
              // The edge guards keep a neighbour from wrapping into the next row or leaving the
              // 5x5 grid.
              if (gridX > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx -= 5;
              if (gridX > 0 && gridY > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx++;
              if (gridY > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx++;
              if (gridY > 0 && gridX < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx += 5;
              if (gridX < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx += 5;
              if (gridX < 4 && gridY < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx--;
              if (gridY < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx--;
              if (gridY < 4 && gridX > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
            }
          }
          byte type = unitTypes2[idx];
          byte mode = enemyFrame[idx];
          switch (type) {
            case 0:
              unitTypes[type].setPosition((short) (sx), (short) (sy));
              unitTypes[type].frameIndex = getFrameIndex(idx);
              unitTypes[type].draw(g);

              // slotData[0][0] of -1 means no overlay. Otherwise slotData[0][1] must be 0..7 to
              // index extraRenderers.
              if ((slotData[0][0] != -1)) {
                extraRenderers[slotData[0][1]].setPosition((short) (sx), (short) (sy));
                extraRenderers[slotData[0][1]].frameIndex = getFrameIndex(idx);
                extraRenderers[slotData[0][1]].draw(g);
              }
              if ((selectedIndex > -1)) {
                cursorSprite.setPosition((short) (sx + addEntity(type, getFrameIndex(idx), 0)) - 4,
                    (short) (sy + addEntity(type, getFrameIndex(idx), 1)));
                cursorSprite.frameIndex = 0;
                cursorSprite.draw(g);
                // Resets the clip to the full screen before text, so no clip left from the sprite
                // draw cuts the message.
                g.setClip(0, 0, 176, 204);
                Game.drawLabel(g, Game.errorMessages[selectedIndex], 10, 10, Graphics.TOP | Graphics.LEFT, 16777215, 0);
              }
              if (((bonusActive))) {
                unitTypes[36].setPosition((short) (sx + addEntity(type, getFrameIndex(idx), 0)) - 2,
                    (short) (sy + addEntity(type, getFrameIndex(idx), 1) + 5));
                unitTypes[36].frameIndex = 2;
                unitTypes[36].draw(g);
              }
              if (((animating))) {
                cursor2.setPosition((short) (sx + addEntity(type, getFrameIndex(idx), 0)),
                    (short) (sy + addEntity(type, getFrameIndex(idx), 1)));
                cursor2.frameIndex = Game.chapter - 1;
                cursor2.draw(g);
              }
              break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
              unitTypes[type].setPosition((short) sx, (short) sy);
              unitTypes[type].frameIndex = getFrameIndex(idx);
              unitTypes[type].draw(g);
              break;
            case 8:
              unitTypes[type].setPosition((short) sx, (short) sy);
              unitTypes[type].frameIndex = getFrameIndex(idx);
              unitTypes[type].draw(g);
              // Centres a 20-pixel bar on the frame, using heights as the horizontal extent. A
              // frame of 32 gives an offset of 6.
              int barWidth = 20;
              int barLeft = (unitTypes[type].baseX
                  + unitTypes[type].widths[unitTypes[type].frameIndex]
                  + ((unitTypes[type].heights[unitTypes[type].frameIndex] - barWidth) / 2));
              int barTop = (sy + 5);

              int fillWidth1 = ((barWidth * barProgress) / 250);

              // The bar is full at 500 hit points; 250 gives 10 green and 10 red pixels. Above 500
              // the red width goes negative, and fillRect then draws nothing.
              int fillWidth2 = ((barWidth * hitPoints[idx]) / 500);

              g.setColor(16711680);
              g.fillRect(barLeft + fillWidth2, barTop, barWidth - fillWidth2, 2);
              g.setColor(65280);
              g.fillRect(barLeft, barTop, fillWidth2, 2);

              break;
            case 9:
              // The animation is drawn on both sides with mirrored frames (5 - animFrame and
              // animFrame). It advances once per type 9 unit drawn, so two visible type 9 units
              // step it twice per frame.
              unitTypes[37].setPosition((short) sx + 12, (short) sy + 22);
              unitTypes[37].frameIndex = 5 - animFrame;
              unitTypes[37].draw(g);

              unitTypes[type].setPosition((short) sx, (short) sy);
              unitTypes[type].frameIndex = getFrameIndex(idx);
              unitTypes[type].draw(g);

              unitTypes[37].setPosition((short) sx + 2, (short) sy + 22);
              unitTypes[37].frameIndex = animFrame;
              unitTypes[37].draw(g);

              animFrame++;
              if ((animFrame > 5)) {
                animFrame = 0;
              }

              barWidth = 20;
              barLeft = (unitTypes[type].baseX
                  + unitTypes[type].widths[unitTypes[type].frameIndex]
                  + ((unitTypes[type].heights[unitTypes[type].frameIndex] - barWidth) / 2));
              barTop = (sy - 2);

              // Lower bar: barProgress out of 250. 125 gives 10 white pixels.
              int playerFill = ((barWidth * barProgress) / 250);

              g.setClip(0, 0, 176, 204);
              g.setColor(12303104);
              g.fillRect(barLeft + playerFill, barTop, barWidth - playerFill, 2);
              g.setColor(16777215);
              g.fillRect(barLeft, barTop, playerFill, 2);

              // Upper bar, 4 pixels higher: hit points out of 1000.
              barTop -= 4;

              playerFill = ((barWidth * hitPoints[idx]) / 1000);

              g.setColor(16711680);
              g.fillRect(barLeft + playerFill, barTop, barWidth - playerFill, 2);
              g.setColor(65280);
              g.fillRect(barLeft, barTop, playerFill, 2);

              break;
            case 14:
            case 27:
            case 25:
              unitTypes[type].setPosition(sx, sy);
              unitTypes[type].frameIndex = baseFrame[idx];
              unitTypes[type].draw(g);
              break;
            case 28:
              unitTypes[type].setPosition(sx, sy);
              unitTypes[type].frameIndex = baseFrame[idx];
              unitTypes[type].draw(g);
              g.setClip(0, 0, 176, 204);
              if (((dirty))) {
                // Yellow one frame in four, red otherwise. The "!" markers, the overlay messages
                // and the type 28 label all blink the same way.
                if ((Game.frame & 3) == 0) {
                  g.setColor(16776960);

                } else {
                  g.setColor(16711680);
                }
                g.setFont(Game.font);
                g.drawString(Game.messages[117], sx + 16, sy - 5, Graphics.BOTTOM | Graphics.HCENTER);
              }
              break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 49:
              unitTypes[type].setPosition((short) sx, (short) sy);
              unitTypes[type].frameIndex = baseFrame[idx];
              unitTypes[type].drawFrames(g);

              // Type 24 gets no name label. Its labelNames[9] entry is used by type 49 instead.
              if ((type != 24)) {
                g.setFont(Game.titleFont);
                String str = "";

                int xr = 0;
                // Type 20 shows labelNames[10] until gameOver, then labelNames[5] like the others.
                // Types 15..24 map to labelNames[0..9], so labelNames needs at least 11 entries.
                if ((type == 20) && !gameOver) {
                  str = labelNames[10];
                  // Centred between the two horizontal offsets from addEntity. Values 4 and 28
                  // give 16.
                  xr = (addEntity(type, baseFrame[idx], 2)
                      + addEntity(type, baseFrame[idx], 0)) >> 1;
                } else if ((type != 49)) {
                  str = labelNames[type - 15];
                  xr = (addEntity(type, baseFrame[idx], 2)
                      + addEntity(type, baseFrame[idx], 0))
                      >> 1;
                } else {
                  str = labelNames[9];
                  xr = 10;
                }

                Game.drawLabel(g, str, sx + xr, sy - 5, Graphics.BOTTOM | Graphics.HCENTER, 16776960,
                    0);
              }
              // A blinking "!" marks entities that still have something to offer.
              switch (type) {
                // For types 15 and 18 the break inside the if hides the marker; it shows unless
                // every condition holds.
                case 15:
                  if (Game.doneFlags[0][4]
                      && (!Game.dialogFlags[1][0]
                          && !Game.dialogFlags[1][1]
                          && !Game.dialogFlags[1][2]
                          && !Game.dialogFlags[1][3]
                          || Game.doneFlags[0][5])
                      && (!Game.dialogFlags[1][0]
                          && !Game.dialogFlags[1][1]
                          && !Game.dialogFlags[1][2]
                          && !Game.dialogFlags[1][3]
                          || Game.doneFlags[0][3])
                      && !Game.consumeEntry(8, 0, false)
                      && gameOver) {
                    break;
                  }
                  Game.drawLabel(g, "!",
                      sx
                          + ((addEntity(type, baseFrame[idx], 2)
                              + addEntity(type, baseFrame[idx], 0))
                              >> 1),
                      sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                      (Game.frame & 3) == 0 ? 16711680 : 16776960, 0);
                  break;
                case 16:
                  // && binds tighter than ||, so a pending index alone is enough to show the
                  // marker.
                  if (((Game.dialogFlags[1][0])
                          || (Game.dialogFlags[1][1])
                          || (Game.dialogFlags[1][2])
                          || (Game.dialogFlags[1][3]))
                              && !Game.doneFlags[10][2]
                          || (Game.findPendingIndex() != -1)) {
                    Game.drawLabel(g, "!",
                        sx
                            + ((addEntity(type, baseFrame[idx], 2)
                                + addEntity(type, baseFrame[idx], 0))
                                >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((Game.frame & 3) == 0) ? 16711680 : 16776960, 0);
                    break;
                  }
                  break;
                case 18:
                  if (!Game.pendingReply
                      && Game.doneFlags[1][4]
                      && !Game.consumeEntry(8, 1, false)
                      && !Game.consumeEntry(8, 4, false)
                      && (!Game.doneFlags[6][0] || Game.doneFlags[1][3])
                      && gameOver) {
                    break;
                  }
                  Game.drawLabel(g, "!", sx
                      + ((addEntity(type, baseFrame[idx], 2) + addEntity(type, baseFrame[idx], 0))
                          >> 1),
                      sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((Game.frame & 3) == 0)
                          ? 16711680
                          : 16776960,
                      0);
                  break;
                case 19:
                  if (!(Game.doneFlags[2][4]
                      && !Game.consumeEntry(8, 2, false)
                      && (Game.counter < 10 || !Game.doneFlags[2][3]))) {
                    Game.drawLabel(g, "!",
                        sx
                            + ((addEntity(type, baseFrame[idx], 2)
                                + addEntity(type, baseFrame[idx], 0))
                                >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((Game.frame & 3) == 0) ? 16711680 : 16776960, 0);
                  }
                  break;
                case 49:
                  if (!Game.doneFlags[9][0]) {
                    Game.drawLabel(g, "!", sx + 10, sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((Game.frame & 3) == 0) ? 16711680 : 16776960, 0);
                  }
                  break;
                case 20:
                  if ((gameOver && (!Game.doneFlags[3][2] || Game.consumeEntry(8, 3, false)))
                      || (!gameOver)
                          && ((Game.gameMode != Game.stage)
                              || ((Game.focusIndex - Game.lastTimer) >= 10))) {
                    Game.drawLabel(g, "!",
                        sx + ((addEntity(type, baseFrame[idx], 2)
                            + addEntity(type, baseFrame[idx], 0)) >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((Game.frame & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
                // Type 17, like type 24, never gets a marker.
                case 17:

                  break;
                case 21:
                  // Reads as !doneFlags[4][3] || (doneFlags[4][1] && !doneFlags[4][2]). In the x
                  // expression + binds before >>, giving the same midpoint as the other cases.
                  if (!((Game.doneFlags[4][3])) || Game.doneFlags[4][1] && !Game.doneFlags[4][2]) {
                    Game.drawLabel(g, "!",
                        sx + (addEntity(type, baseFrame[idx], 2)
                            + addEntity(type, baseFrame[idx], 0) >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((Game.frame & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
                case 22:
                  if (!((Game.doneFlags[5][0])) || !gameOver) {
                    Game.drawLabel(g, "!", sx
                        + ((addEntity(type, baseFrame[idx], 2) + addEntity(type, baseFrame[idx], 0))
                            >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((Game.frame & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
                case 23:
                  if (!((Game.doneFlags[6][3])) || Game.doneFlags[6][2]) {
                    Game.drawLabel(g, "!",
                        sx + (addEntity(type, baseFrame[idx], 2)
                            + addEntity(type, baseFrame[idx], 0) >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((Game.frame & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
              }
              break;
            // enemyLives counts the middle pieces, so the bar is (count + 2) * 16 pixels wide. A
            // count of 3 puts pieces at 0, 16..48 and 64. A count of 0 leaves the two ends
            // touching.
            case 47:
              // Left end, one middle piece per count, right end.
              unitTypes[type].setPosition(sx, sy);
              unitTypes[type].frameIndex = 0;
              unitTypes[type].drawFrames(g);
              for (int i2 = 0; i2 < enemyLives[idx]; i2++) {
                unitTypes[type].setPosition(sx + (i2 + 1) * 16, sy);
                unitTypes[type].frameIndex = 1;
                unitTypes[type].drawFrames(g);
              }
              unitTypes[type].setPosition(sx + (enemyLives[idx] + 1) * 16, sy);
              unitTypes[type].frameIndex = 2;
              unitTypes[type].drawFrames(g);
              break;
            case 30:
            case 26:
            case 29:
              unitTypes[type].setPosition((short) sx, (short) sy);
              unitTypes[type].frameIndex = 0;
              unitTypes[type].draw(g);
              break;
            case 38:
            case 44:
            case 37:
              unitTypes[type].setPosition(sx, sy);
              unitTypes[type].frameIndex = baseFrame[idx];
              unitTypes[type].draw(g);
              break;
            case 36:
              // A type 36 in phase 6 is hidden. Any other phase falls through to the shared draw
              // below.
              if (((type == 36))) {
                if (((enemyPhase[idx] == 6))) {
                  break;
                }
              }

            case 35:
            case 32:
            case 31:
            case 34:
            case 33:
              unitTypes[type].setPosition((short) sx, (short) sy);
              unitTypes[type].frameIndex = baseFrame[idx];
              unitTypes[type].draw(g);
              break;
            case 39:
              // Far end, middle pieces, then near end, laid out horizontally or vertically.
              unitTypes[39].frameIndex = animOffset[idx] + 12 * enemyFrame[idx] + 8;
              unitTypes[39].setPosition(sx + (enemyFrame[idx] == 0 ? damageTaken[idx] : 0) * 16,
                  sy + (enemyFrame[idx] == 0 ? 0 : damageTaken[idx]) * 16);
              unitTypes[39].draw(g);
              for (int i2 = cooldown[idx] + 1; i2 < damageTaken[idx]; i2++) {
                unitTypes[39].frameIndex = animOffset[idx] + 12 * enemyFrame[idx] + 4;
                unitTypes[39].setPosition(sx + (enemyFrame[idx] == 0 ? i2 : 0) * 16,
                    sy + (enemyFrame[idx] == 0 ? 0 : i2) * 16);
                unitTypes[39].draw(g);
              }
              unitTypes[39].frameIndex = animOffset[idx] + 12 * enemyFrame[idx];
              unitTypes[39].setPosition(sx + (enemyFrame[idx] == 0 ? cooldown[idx] : 0) * 16,
                  sy + (enemyFrame[idx] == 0 ? 0 : cooldown[idx]) * 16);
              unitTypes[39].draw(g);
              break;
            case 43:
              // freeLabel is reused as a scratch value: the high nibble of animOffset. A negative
              // animOffset gives a negative value and nothing is drawn. Each chapter has 4 frames,
              // so chapter 2 with nibble 1 gives frame 4.
              freeLabel = animOffset[idx] >> 4;
              if (freeLabel > 0) {
                unitTypes[43].setPosition(sx, sy);
                unitTypes[43].frameIndex = freeLabel - 1 + (Game.chapter - 1) * 4;
                unitTypes[43].draw(g);
              }
              break;
            case 45:
              unitTypes[type].setPosition((short) sx, (short) sy);
              unitTypes[type].frameIndex = baseFrame[idx];
              unitTypes[type].drawFrames(g);
              break;

            case 46:
              unitTypes[type].setPosition(sx, sy);
              unitTypes[type].frameIndex = 0;
              unitTypes[type].drawFrames(g);

              break;
            case 48:
              freeLabel = animOffset[idx] >> 4;
              if (freeLabel > 0) {
                unitTypes[43].setPosition(sx, sy);
                // Uses type 43's sprite, two frames further on. Chapter 2 with nibble 1 gives
                // frame 6.
                unitTypes[43].frameIndex = freeLabel + 1 + (Game.chapter - 1) * 4;
                unitTypes[43].draw(g);
              }
              break;
            default:
              break;
          }
        }
      }
    }
    g.setClip(0, 0, 176, 204);

    if (((markerIndex > -1) || (hoverSprite > -1))) {
      if ((Game.frame & 3) == 0) {
        g.setColor(16776960);
      } else {
        g.setColor(16711680);
      }
      g.setFont(Game.font);
      // Drawn at a fixed 20,20 offset from entity 0's position.
      g.drawString(Game.messages[44], posX[0] + 20
          - viewX, posY[0] + 20
          - viewY, Graphics.BOTTOM | Graphics.HCENTER);
    }
    if ((focusIndex > -1)) {
      g.setClip(0, 0, 176, 204);
      if ((Game.frame & 3) == 0) {
        g.setColor(16776960);

      } else {
        g.setColor(16711680);
      }
      g.setFont(Game.font);
      // Centred over entity 0's frame and 15 pixels above its top offset.
      g.drawString(Game.messages[45],
          posX[0] + unitTypes[unitTypes2[0]].widths[getFrameIndex(0)]
              + (unitTypes[unitTypes2[0]].heights[getFrameIndex(0)] >> 1) - viewX,
          posY[0] + unitTypes[unitTypes2[0]].offsetYs[getFrameIndex(0)] - 15
              - viewY,
          Graphics.TOP | Graphics.HCENTER);
    }
    if (currentSlot > -1) {
      String s = null;
      g.setClip(0, 0, 176, 204);
      g.setFont(Game.font);
      // enemyPhase of currentSlot must index Game.colors.
      g.setColor(Game.colors[enemyPhase[currentSlot]]);
      // enemyLives of currentSlot must be 0..10; any other value leaves s null for drawString.
      // enemyOwner packs two indexes: the high nibble picks the name and the low nibble the
      // suffix.
      switch ((enemyLives[currentSlot])) {
        case 0:
          String s2 = "";
          // A low nibble below 4 takes the name from itemLabels, otherwise from charNames.
          if (((enemyOwner[currentSlot] & 0xF) < 4)) {
            s2 = Game.itemLabels[(enemyOwner[currentSlot] & 0xF0) >> 4];
          } else {
            s2 = Game.charNames[(enemyOwner[currentSlot] & 0xF0) >> 4];
          }

          s = "" + s2 + " "
              + Game.optionLabels[enemyOwner[currentSlot] & 0xF];
          break;
        case 1:
          s = "" + Game.itemNames[(enemyOwner[currentSlot] & 0xF0) >> 4] + " "
              + Game.countLabels[enemyOwner[currentSlot] & 0xF];
          break;
        case 2:
          s = Game.messages[50];
          break;
        case 3:
          s = Game.messages[51];
          break;
        case 4:
          s = Game.messages[46];
          break;
        case 5:
          s = Game.messages[52];
          break;
        case 6:
          s = ((Game.errorMessages[enemyOwner[currentSlot] & 0xF] + Game.messages[47]));
          break;
        case 7:
          s = Game.slotLabels[enemyOwner[currentSlot] & 0xF];
          break;
        case 8:
          s = Game.menuLabels[enemyOwner[currentSlot] & 0xF];
          break;
        case 9:
          // A 16-bit number from two unsigned bytes. Owner 44 with animOffset 1 gives 300.
          s = Game.messages[49] + ((enemyOwner[currentSlot] & 0xFF) + ((animOffset[currentSlot] & 0xFF) << 8));
          break;
        case 10:
          s = Game.messages[168];
          break;
      }
      g.drawString(s,
          posX[0] + unitTypes[unitTypes2[0]].widths[getFrameIndex(0)]
              + (unitTypes[unitTypes2[0]].heights[getFrameIndex(0)] >> 1) - viewX,
          posY[0] + unitTypes[unitTypes2[0]].offsetYs[getFrameIndex(0)] - 15
              - viewY,
          Graphics.TOP | Graphics.HCENTER);
    }

    // Floating labels rise 2 pixels per frame, drawn with a black shadow.
    for (int i = 0; i < 20; i++) {
      // bitmaskBuffer holds the remaining ticks of each of the 20 labels. A slot is free once it
      // reaches 0.
      if ((bitmaskBuffer[i] > 0)) {
        bitmaskBuffer[i]--;
        g.setClip(0, 0, 176, 204);
        g.setFont(Game.bodyFont);
        labelY[i] -= 2;
        g.setColor(0);
        // The shadow goes first, 1 pixel down and right, so the coloured text lies on top of it.
        g.drawString(labelTexts[i], labelX[i] + 1, labelY[i] + 1, Graphics.BOTTOM | Graphics.HCENTER);
        // kills holds each floating label's colour.
        g.setColor(kills[i]);
        g.drawString(labelTexts[i], labelX[i], labelY[i], Graphics.BOTTOM | Graphics.HCENTER);

      }
    }

    g.setClip(0, 0, 176, 204);

    if (((counter > 0))) {
      // The banner counts itself up here. Starting at 1 it shows for 99 frames, then stays at 100
      // and is not drawn until counter is set back.
      if ((counter < 100)) {
        counter++;
        // Alternates colour every frame.
        if ((Game.frame & 1) == 0) {
          g.setColor(16733184);

        } else {
          g.setColor(16776960);
        }
        g.setFont(Game.titleFont);
        g.drawString(Game.messages[53], 88, 88, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }

}
