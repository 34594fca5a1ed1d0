public class GameLogic {

    static boolean initialized = false;
    public static final short slotValues[] = new short[20];
    public static int coins2 = 0;
    public static int[] bonuses = new int[5];
    public static boolean bonusActive = false;
    public static boolean animating = false;
    public static byte selectedIndex = -1;
    public boolean dirty = false;
    public byte cursorCol = 0;

    boolean isLoaded;
    boolean isVisible = false;
    static boolean autoCollect = true;
    public static boolean gameOver = false;
    static byte prevMove = -1;
    static short savedX = 0;
    static short savedY = 0;
    int grabbedSprite = -1;

    /**
     * Parallel per-entity arrays with 200 slots. entityIds[0..unitCount) gives the slots in update
     * order, and slot 0 is the entity every overlap test compares against.
     */
    public short[] entityIds = new short[200];
    public byte[] unitTypes2 = new byte[200];
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    public int[] velocityX = new int[200];
    public int[] velocityY = new int[200];
    public byte[] baseFrame = new byte[200];
    public byte[] enemyFrame = new byte[200];
    public byte[] animOffset = new byte[200];
    public short[] hitPoints = new short[200];
    public byte[] damageTaken = new byte[200];
    public byte[] cooldown = new byte[200];
    public byte[] enemyPhase = new byte[200];

    public byte[][] kinds;
    public byte[][] slotData;

    public int hoverKind;
    public int activeSprite;
    public int hoverSprite;
    int expStamps;
    byte[] burstOffX;
    byte[] burstOffY;
    byte[][] cellTable;
    int currentAction;
    int activeIndex;
    int corpseTimer;
    int unitCount;
    short currentSlot;
    short focusIndex;
    int attackDir;
    int picIndex;
    int tempValue;
    int centerX;
    int centerY;
    int trapPhase;
    /**
     * Copied from the scroll at the start of each pass. It gives the top-left of the 176-px view
     * used for on-screen tests and edge spawns.
     */
    public static int viewX;
    public static int viewY;

    public boolean updateSprites() {
        try {
            viewX = GameCanvas.mainMenu.scrollX;
            viewY = GameCanvas.mainMenu.scrollY;
            currentSlot = -1;
            focusIndex = -1;
            // cursorCol caches entity 0's kind. It is the row passed to readCollisionByte for
            // entity 0 in every overlap test below. The last argument is read as 0 left, 1 top, 2
            // right, 3 bottom.
            cursorCol = unitTypes2[0];
            corpseTimer = 0;

            // corpseTimer is the position in entityIds, not a timer. Every
            // removeEntity(corpseTimer) below is followed by --corpseTimer, so the ++ at the
            // bottom leaves the index unchanged and that position is checked again.
            while (corpseTimer < unitCount) { // duyệt hết nhân vật
                activeIndex = entityIds[corpseTimer];

                currentAction = unitTypes2[activeIndex];

                // Every kind except 0 and 39 gets no update while off screen. Only kinds 32–36 are
                // removed there; kind 31 and the rest just wait.
                if (currentAction != 0 && currentAction != 39)
                    if (isOffScreen(activeIndex)) {
                        // đạn ra khỏi màn hình thì bị xóa
                        if (currentAction >= 32 && currentAction <= 36) {
                            removeEntity(corpseTimer);
                            --corpseTimer;
                        }
                        ++corpseTimer;
                        continue;
                    }
                switch (currentAction) {
                    case 0:
                    {
                        // Snapshot taken before updateGame. If updateGame changes the screen or
                        // flips gameOver, the pass stops, so no other entity runs against the
                        // changed state.
                        boolean wasGameOver = gameOver;
                        updateGame();
                        if (GameCanvas.screenId != 0 || wasGameOver != gameOver) {
                            return true;
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        updateEnemies();
                        break;

                    case 14:
                        attackDir = getFrameIndex(0);
                        if (isVisible) {
                            if (autoCollect && overlapsUnit(activeIndex, false)) {
                                isVisible = false;
                                hitPoints[activeIndex] = 0;
                            }
                        }
                        if (hitPoints[activeIndex] <= 0) {
                            byte kind = unitTypes2[activeIndex];
                            removeEntity(corpseTimer);
                            --corpseTimer;
                            // During generateUnit, placeUnit and addEntity the slot holds its
                            // original kind again. Afterwards it is set to 100, which only reaches
                            // the default case. Kind 38 is the short burst handled further down.
                            unitTypes2[activeIndex] = kind;
                            if (randomInt(100) < 50) {
                                generateUnit((byte) 0);
                                placeUnit(activeIndex, false);
                            }
                            addEntity((byte) 38, (short) posX[activeIndex],
                                    (short) posY[activeIndex]);
                            unitTypes2[activeIndex] = 100;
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
                        attackDir = getFrameIndex(0);
                        picIndex = baseFrame[activeIndex];
                        // The box test is widened on purpose: 2 px on entity 0's sides, 4 px on
                        // the item's sides, and 2 px below the item. hoverKind becomes 0–9 for
                        // kinds 15–24.
                        if (posX[0] + readCollisionByte(cursorCol, attackDir, 0) - 2 < posX[activeIndex] + readCollisionByte(currentAction, picIndex, 2) + 4
                                && posX[0] + readCollisionByte(cursorCol, attackDir, 2) + 2 > posX[activeIndex] + readCollisionByte(currentAction, picIndex, 0) - 4
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentAction, picIndex, 3) + 2
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentAction, picIndex, 1)) {
                            if (gameOver) {
                                hoverKind = currentAction - 15;
                            } else if (enemyPhase[activeIndex] == 0) {
                                hoverKind = currentAction - 15;
                                if (currentAction == 24) {
                                    activeSprite = activeIndex;
                                }
                            }
                        } else {
                            // Only this kind's own hover is cleared, so leaving one item does not
                            // erase another item that is still overlapped.
                            if (hoverKind == currentAction - 15) {
                                hoverKind = -1;
                                activeSprite = -1;
                            }
                        }
                        // Frames 0 and 1 alternate every 10–19 ticks. Kind 24 never changes frame.
                        if (currentAction != 24 && animOffset[activeIndex] <= 0) {
                            ++baseFrame[activeIndex];
                            if (baseFrame[activeIndex] > 1) {
                                baseFrame[activeIndex] = 0;
                            }
                            animOffset[activeIndex] = (byte) (randomInt(10) + 10);
                        }
                        --animOffset[activeIndex];
                        break;
                    case 25:
                        if (baseFrame[activeIndex] != 0) {
                            break;
                        }
                        attackDir = getFrameIndex(0);
                        if (posX[0] + readCollisionByte(cursorCol, attackDir, 0) < posX[activeIndex] + readCollisionByte(currentAction, 0, 2) + 3
                                && posX[0] + readCollisionByte(cursorCol, attackDir, 2) > posX[activeIndex] + readCollisionByte(currentAction, 0, 1) - 3
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentAction, 0, 3) + 3
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentAction, 0, 1) - 3) {
                            // Only the first overlapping kind 25 claims hoverSprite; later ones
                            // leave it alone until it is released.
                            if (hoverSprite == -1) {
                                hoverSprite = activeIndex;
                            }
                            break;
                        }
                        if (hoverSprite == activeIndex) {
                            hoverSprite = -1;
                        }
                        break;
                    case 26:
                        if (enemyPhase[activeIndex] > 0) {
                            break;
                        }
                        attackDir = getFrameIndex(0);
                        // Fixed x extent from posX-2 to posX+18. focusIndex is reset to -1 at the
                        // start of every pass, so the last overlapping kind 26 wins.
                        if (posX[0] + readCollisionByte(cursorCol, attackDir, 0) < posX[activeIndex] + 18
                                && posX[0] + readCollisionByte(cursorCol, attackDir, 2) > posX[activeIndex] - 2
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentAction, 0, 3) + 2
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentAction, 0, 1) - 2) {
                            focusIndex = (short) activeIndex;
                        }

                        break;
                    case 27:
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] >= 12) {
                            animOffset[activeIndex] = 0;
                        }
                        baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 2);
                        break;
                    case 28:
                        attackDir = getFrameIndex(0);
                        picIndex = baseFrame[activeIndex];
                        if (posX[0] + readCollisionByte(cursorCol, attackDir, 0) < posX[activeIndex] + readCollisionByte(currentAction, picIndex, 2) + 5
                                && posX[0] + readCollisionByte(cursorCol, attackDir, 2) > posX[activeIndex] + readCollisionByte(currentAction, picIndex, 0) - 5
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentAction, picIndex, 3)
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentAction, picIndex, 1)) {
                            // đứng trong vùng thì hồi dần đến giới hạn bonuses[4]
                            if (coins2 < bonuses[4]) {
                                ++animOffset[activeIndex];
                                if (animOffset[activeIndex] > 31) {
                                    animOffset[activeIndex] = 0;
                                }
                                baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 3);
                                if ((animOffset[activeIndex] & 7) == 0 && coins2 < bonuses[4]) {
                                    coins2++;
                                }
                            } else {
                                baseFrame[activeIndex] = 0;
                            }
                            dirty = true;
                            break;
                        }
                        baseFrame[activeIndex] = 0;
                        // dirty follows whether entity 0 is in the zone. With several kind 28
                        // entities, the last one processed decides it.
                        dirty = false;
                        break;
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36: {
                        attackDir = getFrameIndex(0);
                        // Phase 6 is a parked kind 36. It stays in place for 50 ticks, then is
                        // removed and bonusActive is cleared.
                        if (currentAction == 36 && enemyPhase[activeIndex] == 6) {
                            if (animOffset[activeIndex] == 0) {
                                bonusActive = false;
                                removeEntity(corpseTimer);
                                --corpseTimer;
                                break;
                            }
                            --animOffset[activeIndex];
                            break;
                        }
                        boolean takeHit = false;
                        if (currentAction < 34) {
                            // Shots 31–33 hit only kinds 1–14 inside the 176x176 view, and only
                            // the first match. Kind 14 is zeroed outright instead of going through
                            // dealDamageToUnit.
                            for (int slot = 0; slot < unitCount; slot++) { // duyệt quái
                                short sourceSlot = entityIds[slot];
                                if (unitTypes2[sourceSlot] >= 1 && unitTypes2[sourceSlot] <= 14
                                        && posX[sourceSlot] > viewX && posX[sourceSlot] < viewX + 176
                                        && posY[sourceSlot] > viewY && posY[sourceSlot] < viewY + 176
                                        && isInRangeOf(sourceSlot, activeIndex)) {
                                    if (unitTypes2[sourceSlot] != 14) {
                                        dealDamageToUnit(unitTypes2[sourceSlot], sourceSlot);
                                    } else {
                                        hitPoints[sourceSlot] = 0;
                                    }
                                    takeHit = true;
                                    break;
                                }
                            }

                        } else if (isInRangeOf(0, activeIndex)) {
                            if (currentAction == 36) {
                                if (selectedIndex != 2) {
                                    enemyPhase[activeIndex] = 6;
                                    animOffset[activeIndex] = 50;
                                    bonusActive = true;
                                    addLabel(0, GameCanvas.messages[41], 0xffff00);
                                    break;
                                } else {
                                    removeEntity(corpseTimer);
                                    --corpseTimer;
                                    break;
                                }
                            } else {
                                // A kind 35 shot with selectedIndex 0 does no damage and is not
                                // removed; it keeps flying. Damage is kind-23, so 11 for kind 34
                                // and 12 for kind 35.
                                if (currentAction != 35 || selectedIndex != 0) {
                                    takeDamage(currentAction - 23);
                                    takeHit = true;
                                }
                            }
                        }
                        if (takeHit) {
                            removeEntity(corpseTimer);
                            --corpseTimer;
                            break;
                        }
                        // The tile is probed at a fixed point 21 px right and 25 px below
                        // posX/posY. Tiles 2, 4 and 5 stop every shot; only kinds 31–33 rewrite
                        // tiles 4 and 5. Positions >>4 are 16-px tile indexes, so x=100 is tile 6.
                        int x = posX[activeIndex] + 5 + 16;
                        int y = posY[activeIndex] + 9 + 16;
                        int worldTile = MapView.getTileType(x, y); // lấy tile về
                        if (worldTile == 2 || worldTile == 4 || worldTile == 5) {
                            if (currentAction >= 31 && currentAction <= 33) {
                                if (worldTile == 4) {
                                    int tx = x >> 4;
                                    int ty = y >> 4;
                                    MapView.blitStamp(tx, ty, 1, 1, 0x1f);
                                    GameCanvas.mainMenu.drawTileAt(x, y);
                                    GameCanvas.mainMenu.fillTiles(tx, ty, 1, 1, (byte) 0x05);
                                } else if (worldTile == 5) {
                                    int tx = x >> 4;
                                    int ty = y >> 4;
                                    MapView.blitStamp(tx, ty, 1, 1, 2);

                                    GameCanvas.mainMenu.drawTileAt(x, y);
                                }
                            }
                            removeEntity(corpseTimer);
                            --corpseTimer;
                        } else {
                            // di chuyển theo vận tốc (fixed point 8 bit)
                            long nextX = (long) (posX[activeIndex] << 8) + velocityX[activeIndex] >> 8;
                            posX[activeIndex] = (int) nextX;
                            long nextY = (long) (posY[activeIndex] << 8) + velocityY[activeIndex] >> 8;
                            posY[activeIndex] = (int) nextY;
                            ++animOffset[activeIndex];
                            if (animOffset[activeIndex] > 30) {
                                animOffset[activeIndex] = 0;
                            }
                            baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 1 & 1);
                        }
                        break;
                    }
                    case 37:
                        attackDir = getFrameIndex(0);
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] >= 90) {
                            animOffset[activeIndex] = 0;
                            removeEntity(corpseTimer);
                            --corpseTimer;
                        } else {
                            // The frame pair advances every 30 ticks and blinks every 4 ticks,
                            // giving frames 0–1, then 2–3, then 4–5 over the 90-tick life.
                            baseFrame[activeIndex] = (byte) (animOffset[activeIndex] / 30 * 2 + (animOffset[activeIndex] >> 2 & 1));
                            if (posX[0] + readCollisionByte(cursorCol, attackDir, 0) < posX[activeIndex] + 16
                                    && posX[0] + readCollisionByte(cursorCol, attackDir, 2) > posX[activeIndex]
                                    && posY[0] + readCollisionByte(cursorCol, attackDir, 1) + 8 < posY[activeIndex] + 16
                                    && posY[0] + readCollisionByte(cursorCol, attackDir, 3) + 8 > posY[activeIndex]
                                    && (GameCanvas.frame & 0xf) == 1
                                    && selectedIndex != 0 && !isHeaderTwo(slotData[1])) {
                                // The penalty falls as the effect ages: 3, then 2, then 1. It is
                                // applied at most once per 16 frames, with entity 0's box shifted
                                // 8 px down.
                                int penalty = 3 - animOffset[activeIndex] / 30;
                                if (!GameCanvas.paused) {
                                    coins2 -= penalty;
                                }
                                addLabel(0, new StringBuilder().append("-").append(String.valueOf(String.valueOf(penalty))).toString(), 0xff0000);
                            }
                        }
                        break;
                    case 38:
                        ++animOffset[activeIndex];
                        baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 2);
                        if (animOffset[activeIndex] >= 8) {
                            removeEntity(corpseTimer);
                            --corpseTimer;
                        }
                        break;
                    case 39:
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] >= 4) {
                            animOffset[activeIndex] = 0;
                            // Every 4 ticks the lit span first grows: damageTaken rises to
                            // enemyPhase. Then its start moves up: cooldown rises to enemyPhase.
                            // Then both restart. With enemyPhase 2 the span in 16-px tiles runs
                            // [0,1), [0,2), [0,3), then [1,3), [2,3), then back to [0,1).
                            if (damageTaken[activeIndex] < enemyPhase[activeIndex]) {
                                ++damageTaken[activeIndex];
                            } else {
                                if (cooldown[activeIndex] >= enemyPhase[activeIndex]) {
                                    damageTaken[activeIndex] = 0;
                                    cooldown[activeIndex] = 0;
                                    animOffset[activeIndex] = 0;
                                } else {
                                    ++cooldown[activeIndex];
                                }
                            }
                        }
                        attackDir = getFrameIndex(0);
                        // The test point is the horizontal centre of entity 0's box, 6 px below
                        // its bottom. When enemyFrame is 0 the span runs along x inside one 16-px
                        // row; otherwise it runs along y inside one column.
                        if (posX[0] + (readCollisionByte(cursorCol, attackDir, 0) + readCollisionByte(cursorCol, attackDir, 2) >> 1)
                                > posX[activeIndex] + (enemyFrame[activeIndex] == 0 ? cooldown[activeIndex] * 16 : 0)
                                && posX[0] + (readCollisionByte(cursorCol, attackDir, 0) + readCollisionByte(cursorCol, attackDir, 2) >> 1)
                                < posX[activeIndex] + (enemyFrame[activeIndex] == 0 ? (damageTaken[activeIndex] + 1) * 16 : 16)
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 3) + 6 > posY[activeIndex] + (enemyFrame[activeIndex] == 0 ? 0 : cooldown[activeIndex] * 16)
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 3) + 6 < posY[activeIndex] + (enemyFrame[activeIndex] == 0 ? 16 : (damageTaken[activeIndex] + 1) * 16)) {
                            // Costs 10 coins once every 8 frames while standing in the span. The
                            // label still shows when paused, but no coins are taken.
                            if ((GameCanvas.frame & 7) == 0 && selectedIndex != 0 && !isHeaderTwo(slotData[1])) {
                                if (!GameCanvas.paused) {
                                    coins2 -= 10;
                                }
                                addLabel(0, "-10", 0xff0000);
                            }
                        }

                        break;
                    case 40:
                        if (animOffset[activeIndex] > 0) {
                            ++animOffset[activeIndex];
                        }
                        if (animOffset[activeIndex] > 16) {
                            animOffset[activeIndex] = 0;
                        }
                        // bắn đạn từ bốn cạnh màn hình theo nhịp
                        switch (animOffset[activeIndex]) {
                            case 4:
                                int spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) posX[activeIndex], (short) (viewY + 10));
                                velocityX[spawned] = 0x0000;
                                velocityY[spawned] = 0x0500;
                                break;
                            case 8:
                                spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 176 - 10), (short) posY[activeIndex]);
                                velocityX[spawned] = -0x0500;
                                velocityY[spawned] = 0x0000;
                                break;
                            case 12:
                                spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) posX[activeIndex], (short) (viewY + 176 - 10));
                                velocityX[spawned] = 0x0000;
                                velocityY[spawned] = -0x0500;
                                break;
                            case 16:
                                spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 10), (short) posY[activeIndex]);
                                velocityX[spawned] = 0x0500;
                                velocityY[spawned] = 0x0000;
                                break;

                        }

                        attackDir = getFrameIndex(0);
                        centerX = posX[0] + (readCollisionByte(cursorCol, attackDir, 0) + readCollisionByte(cursorCol, attackDir, 2) >> 1);
                        centerY = posY[0] + readCollisionByte(cursorCol, attackDir, 3);

                        // Arms only at 0, and this runs after the wrap, so standing on the tile
                        // restarts the volley in the same tick.
                        if (posX[activeIndex] < centerX && posX[activeIndex] + 16 > centerX && posY[activeIndex] < centerY && posY[activeIndex] + 16 > centerY && animOffset[activeIndex] == 0) {
                            animOffset[activeIndex]++;
                        }
                        break;
                    case 42:
                        if (animOffset[activeIndex] > 0) {
                            ++animOffset[activeIndex];
                            if (animOffset[activeIndex] > 10) {
                                int lastRoom = MapView.roomCount - 1;
                                grabbedSprite = activeIndex;
                                savedX = (short) posX[activeIndex];
                                savedY = (short) posY[activeIndex];
                                posX[activeIndex] = MapView.roomLeft[lastRoom] << 4;
                                posY[activeIndex] = MapView.roomTop[lastRoom] + 1 << 4;
                                // Room bounds are in 16-px tiles, and + binds before <<, so top 3
                                // gives (3+1)*16 = 64. Entity 0 lands one tile right of where this
                                // teleporter is moved, so it does not stand on it.
                                setCursorPosition(MapView.roomLeft[lastRoom] + 1 << 4, MapView.roomTop[lastRoom] + 1 << 4);
                                // -1 marks the teleporter as moved. Stepping on it again in that
                                // state sends entity 0 back to the saved spot, 20 px higher, and
                                // puts the teleporter back. savedX/savedY are shared with kind 45.
                                animOffset[activeIndex] = -1;
                                bonusActive = false;
                            }
                        }
                        attackDir = getFrameIndex(0);
                        centerX = posX[0] + (readCollisionByte(cursorCol, attackDir, 0) + readCollisionByte(cursorCol, attackDir, 2) >> 1);
                        centerY = posY[0] + readCollisionByte(cursorCol, attackDir, 3);
                        if (posX[activeIndex] < centerX && posX[activeIndex] + 16 > centerX && posY[activeIndex] < centerY && posY[activeIndex] + 16 > centerY && animOffset[activeIndex] <= 0) {
                            if (animOffset[activeIndex] < 0) {
                                setCursorPosition(savedX, savedY - 20);
                                grabbedSprite = -1;
                                posX[activeIndex] = savedX;
                                posY[activeIndex] = savedY;
                                animOffset[activeIndex] = 0;
                                break;
                            }
                            baseFrame[activeIndex] = 1;
                            animOffset[activeIndex] = 1;
                        }
                        break;

                    case 43:
                    case 48:
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] > 47) {
                            animOffset[activeIndex] = 0;
                        }
                        // 48-tick cycle in three 16-tick phases; only phase 2 affects entity 0.
                        trapPhase = animOffset[activeIndex] >> 4;
                        attackDir = getFrameIndex(0);
                        if (trapPhase == 2) {
                            if (posX[0] + (readCollisionByte(cursorCol, attackDir, 0) + readCollisionByte(cursorCol, attackDir, 2) >> 1) < posX[activeIndex] + 16
                                    && posX[0] + (readCollisionByte(cursorCol, attackDir, 0) + readCollisionByte(cursorCol, attackDir, 2) >> 1) > posX[activeIndex]
                                    && posY[0] + (readCollisionByte(cursorCol, attackDir, 3)) + 5
                                    < posY[activeIndex] + 16
                                    && posY[0] + (readCollisionByte(cursorCol, attackDir, 3)) + 5
                                    > posY[activeIndex]) {
                                // Kind 43 costs 3 in chapter 1 whatever selectedIndex is, and
                                // otherwise 5 unless selectedIndex is 0, once per 16 frames.
                                if (currentAction == 43 && (GameCanvas.frame & 0xf) == 1) {
                                    if (GameCanvas.chapter == 1) {
                                        if (!GameCanvas.paused) {
                                            coins2 -= 3;
                                        }
                                        addLabel(0, "-3", 0xff0000);
                                    } else {
                                        if (selectedIndex != 0) {
                                            if (!GameCanvas.paused) {
                                                coins2 -= 5;
                                            }
                                            addLabel(0, "-5", 0xff0000);
                                        }
                                    }
                                } else if (currentAction == 48) {
                                    // This resets entity 0's counter, not the trap's. The
                                    // animating latch means each message shows only once; nothing
                                    // here clears it.
                                    animOffset[0] = 0;
                                    if (GameCanvas.chapter == 2 && !animating && selectedIndex != 3) {
                                        addLabel(0, GameCanvas.messages[40], 0xffff00);
                                        animating = true;
                                    }

                                    if (GameCanvas.chapter == 1 && !animating && selectedIndex != 2) {
                                        addLabel(0, GameCanvas.messages[41], 0xffff00);
                                        animating = true;
                                    }

                                }
                            }
                        }
                        break;
                    case 44:
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] > 60) {
                            removeEntity(corpseTimer);
                            --corpseTimer;
                        }
                        break;
                    case 45:
                        attackDir = getFrameIndex(0);
                        if (posX[0] + readCollisionByte(cursorCol, attackDir, 0) < posX[activeIndex] + 16
                                && posX[0] + readCollisionByte(cursorCol, attackDir, 2) > posX[activeIndex]
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 1) < posY[activeIndex] + 9
                                && posY[0] + readCollisionByte(cursorCol, attackDir, 3) > posY[activeIndex]) {
                            // Touching kind 45 always ends the pass with true. A second touch
                            // after gameOver rebuilds the stage and returns entity 0 to where it
                            // was saved.
                            if (gameOver) {
                                gameOver = false;
                                GameCanvas.mainMenu.generateLevel(GameCanvas.stage);
                                loadLevel(GameCanvas.stage, true);
                                restoreState(false);
                                setCursorPosition(savedX, savedY);
                            } else if (enemyPhase[activeIndex] == 0) {
                                savedX = (short) posX[0];
                                savedY = (short) posY[0];
                                removeEntity(corpseTimer);
                                --corpseTimer;
                                saveState();
                                gameOver = true;

                                GameCanvas.mainMenu.loadTownMap();

                                // Chapter 1 stage 10 starts the new game with false and also
                                // clears the counts and prevMove.
                                if (GameCanvas.chapter == 1 && GameCanvas.stage == 10) {
                                    startNewGame(false);
                                    clearCounts();
                                    prevMove = -1;
                                } else {
                                    startNewGame(true);
                                }
                                setCursorPosition(160, 50);
                            }

                            return true;
                        } else {
                            if ((GameCanvas.frame & 1) == 0) {
                                baseFrame[activeIndex] = 0;
                            } else {
                                baseFrame[activeIndex] = 1;
                            }
                        }
                        break;
                    case 49:
                        if (animOffset[activeIndex] <= 0) {
                            baseFrame[activeIndex] = ((byte) randomInt(2));
                            animOffset[activeIndex] = (byte) (randomInt(10) + 10);
                        }
                        --animOffset[activeIndex];
                        // Strict bounds: entity 0's origin must be within 40 px above and to the
                        // left of this entity.
                        if (posX[0] < posX[activeIndex] && posX[0] > posX[activeIndex] - 40
                                && posY[0] < posY[activeIndex] && posY[0] > posY[activeIndex] - 40) {
                            hoverKind = 99;
                            break;
                        }
                        if (hoverKind == 99) {
                            hoverKind = -1;
                        }
                        break;
                    default:
                        break;

                }
                ++corpseTimer;
            }
        } catch (Exception e4) {

        }

        return false;
    }
}
