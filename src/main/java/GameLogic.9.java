import java.io.InputStream;

public class GameLogic {

    static final byte DEFAULT_ANIM_DELAY = 5;
    /**
     * Counts type 10 pickups per stage, indexed by RhinoEngine.stage - 1, so stage must be 1 to 6.
     */
    static final byte[] bonusCounts = new byte[6];

    public boolean dirty = false;

    public static int alertLevel = 0,
            currentIndex = 0,
            coins2 = 0,
            coins = 0;
    public static int[] bonuses = new int[5];

    public static byte selectedIndex = (byte) -1,
            level = 1,
            bonusC,
            bonusD,
            baseDamage,
            damageSpread = 2,
            cursorRow = 0,
            animDelay = DEFAULT_ANIM_DELAY,
            armorValue;
    static boolean autoCollect = true;
    public static boolean bonusActive = false,
            dirty2 = false;
    public static boolean fastMode = false;
    public static int frameCounter = 0;

    static final byte[][] baseValues =
            new byte[8][8], altValues =
            new byte[8][8];
    static final short[] factorsTwo = new short[11];
    static final byte[][] armourTable = new byte[4][8];
    static final short[] factorTable = new short[6];
    static byte defaultCode = -1;
    public static final short[] slotValues = new short[20];
    static short savedX = 0,
            savedY = 0;

    public int[] nextLevelValues = new int[100];

    public short[] entityIds = new short[200];
    public byte[] unitTypes2 = new byte[200];
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    public int[] enemyLives = new int[200];
    public int[] enemyOwner = new int[200];
    public byte[] baseFrame = new byte[200];
    public byte[] itemCount = new byte[200];
    public boolean[] visited;
    public byte[] enemyFrame = new byte[200];
    public byte[] animOffset = new byte[200];
    public short[] hitPoints = new short[200];
    public byte[] damageTaken = new byte[200];
    public byte[] cooldown = new byte[200];
    public byte[] enemyPhase = new byte[200];
    public byte[][] attackSlots;
    public byte[][] effectValues;
    /**
     * Rows 0 to 6 are equipped slots and rows 7 to 21 the backpack; -1 in byte 0 marks a row
     * empty. Byte 0 is the item type, bytes 1 and 2 the low and high nibbles of enemyOwner.
     */
    public byte[][] slotData;
    public byte[][] activeEffects;
    public byte[][] activeValues;
    /**
     * Number of filled backpack rows, set by compactInventory and never below 3.
     */
    public byte dirStart;
    public int targetIndex;
    short[][][] statTable;
    byte[][] animTable;
    byte[] animLengths;
    public byte[][] bitmapSlots;
    public byte[] imageTable;
    public byte[] byteTable;
    public short[][] pairTable;
    byte[][] offsetX,
            dirY,
            cellTable,
            hitOffsetY;
    int unitCount;
    short currentSlot;
    short cursorX;
    byte[] bitmaskBuffer;
    String[] labelTexts;
    int[] labelX,
            labelY,
            kills;
    int[][] cellAllow;
    int scratch;
    /**
     * hitCentreX and hitCentreY double as loop counters and scratch lengths in compactInventory,
     * startNewGame and loadResources, so their values do not survive those calls.
     */
    int hitCentreX,
            hitCentreY,
            freeLabel;
    public static int viewX = 0,
            viewY = 0;

    byte[] headerBytes;

    byte[] curEffects;
    byte[] curValues;
    boolean hidden;
    byte bonusA = 0;

    /**
     * Tries to equip the item at currentSlot, else stores it in the backpack. Returns false,
     * leaving the entity in place, only when the backpack has no empty row and no stack to join.
     */
    public boolean pickUpItem() {
        // Packing the backpack first means every row before the first empty one is filled, which
        // the insertion loop below relies on.
        compactInventory();
        int type;
        boolean placed = false;
        int idx;

        int i;
        // type 9 is money: added straight to the coin count
        if (enemyLives[currentSlot] == 9) {
            // The amount is split: low byte in enemyOwner, high byte in animOffset. For example 44
            // and 1 give 44 + 256 = 300 coins.
            coins += enemyOwner[currentSlot] & 0xFF;
            coins += (animOffset[currentSlot] & 0xFF) << 8;
            removeEntity((int) cursorX);
            return true;
        }

        type = enemyLives[currentSlot];
        int sub = enemyOwner[currentSlot] & 0xF;

        // These cases refuse equipping, not pickup: placed stays false and the item falls through
        // to the backpack loop. autoCollect flips which sub values of types 0 and 1 are refused;
        // cooldown above level and a zero count on types 0 and 1 are refused as well.
        if (((autoCollect && type == 0 && sub >= 4)
                || (autoCollect && type == 1 && sub <= 1)
                || (!autoCollect && type == 0 && sub < 4)
                || (!autoCollect && type == 1 && sub > 1))
                || cooldown[currentSlot] > level
                || ((type == 0 || type == 1) && (itemCount[currentSlot] == 0))) {
            placed = false;
        } else if (type < 4 && slotData[type][0] == -1) {
            placed = true;
        } else if (type == 3 && slotData[4][0] == -1) {
            type = 4;
            placed = true;
        } else if (type == 4 || type == 6
                || type == 5) {
            // Types 4, 5 and 6 only join rows 5 or 6 when the type and sub already there match;
            // they never start a new equipped row.
            if (slotData[5][0] == type
                    && slotData[5][1] == (byte) (enemyOwner[currentSlot] & 0xF)) {
                type = 5;
                placed = true;
            } else if (slotData[6][0] == type
                    && slotData[6][1] == (byte) (enemyOwner[currentSlot] & 0xF)) {
                type = 6;
                placed = true;
            }
        }

        if (placed) {
            // Only the row 5 and 6 stacking cases reach here with a filled row. Byte 9 holds the
            // count minus one, so each pickup adds its own count plus one: two single items (count
            // 0 each) stack to 1. The byte wraps past 127.
            if (slotData[type][0] != -1) {
                slotData[type][9] += itemCount[currentSlot] + 1;
            } else {
                slotData[type][0] = (byte) enemyLives[currentSlot];
                slotData[type][1] = (byte) (enemyOwner[currentSlot] & 0xF);
                slotData[type][2] = (byte) ((enemyOwner[currentSlot] & 0xF0) >> 4);
                slotData[type][3] = animOffset[currentSlot];
                slotData[type][4] = enemyPhase[currentSlot];
                slotData[type][5] = (byte) (hitPoints[currentSlot] & 0xFF);
                slotData[type][6] = (byte) ((hitPoints[currentSlot] & 0xFF00) >> 8);
                slotData[type][7] = damageTaken[currentSlot];
                slotData[type][8] = cooldown[currentSlot];
                slotData[type][9] = itemCount[currentSlot];
                // Effect arrays are shared by reference with the entity.
                activeEffects[type] = attackSlots[currentSlot];
                activeValues[type] = effectValues[currentSlot];

                // Effects apply only when byte 4 is positive; removeItem reverses them under the
                // same test.
                if (slotData[type][4] > 0) {
                    curEffects = activeEffects[type];
                    curValues = activeValues[type];
                    applyItemEffects(1);
                }

                if (slotData[type][0] == 1) {
                    armorValue = RhinoEngine.getSlotOneValue();
                }

                if (slotData[type][0] == 0) {
                    baseDamage = RhinoEngine.getPartyBonus();
                    damageSpread = RhinoEngine.getRangeSpan();
                    animDelay = slotData[type][7];

                    // cursorRow above 0 means an effect 6 item is already equipped, so its
                    // one-step speedup is reapplied after the delay is overwritten.
                    if (cursorRow > 0) {
                        animDelay--;
                    }
                }
            }

            removeEntity((int) cursorX);
            return true;
        }

        // backpack slots 7..21: insert at the front or stack onto a matching item
        for (idx = 7; idx < 22; idx++) {
            if (slotData[idx][0] == -1) {
                // Rows 7 to idx-1 shift up by one so the new item lands in row 7, newest first.
                for (i = idx; i > 7; i--) {
                    System.arraycopy(slotData[i - 1], 0, slotData[i], 0, slotData[i - 1].length);
                    activeEffects[i] = activeEffects[i - 1];
                    activeValues[i] = activeValues[i - 1];
                    slotData[i - 1][0] = -1;
                }
                slotData[7][0] = (byte) enemyLives[currentSlot];
                slotData[7][1] = (byte) (enemyOwner[currentSlot] & 0xF);
                slotData[7][2] = (byte) ((enemyOwner[currentSlot] & 0xF0) >> 4);
                slotData[7][3] = animOffset[currentSlot];
                slotData[7][4] = enemyPhase[currentSlot];
                slotData[7][5] = (byte) (hitPoints[currentSlot] & 0xFF);
                slotData[7][6] = (byte) ((hitPoints[currentSlot] & 0xFF00) >> 8);
                slotData[7][7] = damageTaken[currentSlot];
                slotData[7][8] = cooldown[currentSlot];
                slotData[7][9] = itemCount[currentSlot];
                activeEffects[7] = attackSlots[currentSlot];
                activeValues[7] = effectValues[currentSlot];

                if (slotData[7][0] == 8) {
                    visited[slotData[7][1]] = true;
                }

                removeEntity((int) cursorX);
                if (slotData[7][0] == 10) {
                    bonusCounts[RhinoEngine.stage - 1]++;
                }
                return true;
            } else if (slotData[idx][0] == enemyLives[currentSlot]
                    && (slotData[idx][0] == 5 || (slotData[idx][0] == 6
                    && slotData[idx][1] == (byte) (enemyOwner[currentSlot] & 0xF))
                    || (slotData[idx][0] == 4
                    && slotData[idx][1] == (byte) (enemyOwner[currentSlot] & 0xF))
                    || (slotData[idx][0] == 7
                    && slotData[idx][1] == (byte) (enemyOwner[currentSlot] & 0xF))
                    || slotData[idx][0] == 10)) {
                // Types 5 and 10 join any row of the same type; 4, 6 and 7 also need the same sub.
                slotData[idx][9] += itemCount[currentSlot] + 1;
                removeEntity((int) cursorX);
                if (slotData[idx][0] == 10) {
                    bonusCounts[RhinoEngine.stage - 1]++;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Adds (sign 1) or takes back (sign -1) each effect code in curEffects, using the value at the
     * same index of curValues, which must be at least as long. Null curEffects does nothing and
     * unknown codes are ignored.
     */
    public void applyItemEffects(int sign) {
        if (curEffects == null) {
            return;
        }

        for (int i = 0; i < curEffects.length; i++) {
            switch (curEffects[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Codes 0 to 3 double as the bonuses index.
                    bonuses[curEffects[i]] += sign * curValues[i];
                    break;
                case 4:
                    bonuses[4] += sign * curValues[i];

                    // bonuses[4] is a ceiling for coins2, so lowering it pulls coins2 down too.
                    if (coins2 > bonuses[4]) {
                        coins2 = bonuses[4];
                    }

                    break;
                case 5:
                    // bonusD, bonusA and bonusC are bytes, so large totals wrap.
                    bonusD += sign * curValues[i];
                    break;
                case 6:
                    // cursorRow counts equipped effect 6 items; animDelay drops by one only on the
                    // first and comes back only on the last. With two equipped, the delay stays 4
                    // until both are gone.
                    if (sign == 1) {
                        if (cursorRow == 0) {
                            animDelay--;
                        }
                        cursorRow++;
                    } else {
                        cursorRow--;
                        if (cursorRow == 0) {
                            animDelay++;
                        }
                    }
                    break;
                case 7:
                    bonusA += sign * curValues[i];
                    break;
                case 8:
                    currentIndex += sign * curValues[i];
                    break;
                case 9:
                    bonusC += sign * curValues[i];
                    break;
                case 10:
                    alertLevel += sign * curValues[i];
                    // The floor at 0 means removing an item can leave alertLevel higher than
                    // before: at 2, an item of -5 gives 0, and removing it gives 5.
                    if (alertLevel < 0) {
                        alertLevel = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves equipped row index into the first empty backpack row and undoes its effects. dirStart
     * is whatever the last compactInventory left; at 15 every backpack row is full, so only
     * screenId and finished are set and nothing moves.
     */
    public void removeItem(int index) {
        if (dirStart >= 15) {
            RhinoEngine.screenId = 20;
            RhinoEngine.finished = false;
            return;
        }
        int i = 7;

        while (i < 22) {
            if (slotData[i][0] != -1) {
                i++;
            } else {
                System.arraycopy(slotData[index], 0, slotData[i], 0, slotData[index].length);
                // curEffects and curValues must point at the leaving item before
                // applyItemEffects(-1) runs.
                curEffects = activeEffects[index];
                curValues = activeValues[index];

                activeEffects[i] = curEffects;
                activeValues[i] = curValues;

                if (slotData[index][4] > 0) {
                    applyItemEffects(-1);
                }

                if (slotData[index][0] == 1) {
                    armorValue = 0;
                }

                if (slotData[index][0] == 0) {
                    animDelay = DEFAULT_ANIM_DELAY;
                }

                slotData[index][0] = -1;
                compactInventory();

                baseDamage = RhinoEngine.getPartyBonus();
                damageSpread = RhinoEngine.getRangeSpan();
                armorValue = RhinoEngine.getSlotOneValue();
                break;
            }
        }
    }

    /**
     * Slides filled backpack rows down over gaps, keeping their order, and counts them into
     * dirStart. With rows 7 and 9 empty and 8 and 10 filled, rows 7 and 8 end up filled and
     * dirStart is 2, then raised to 3.
     */
    public void compactInventory() {
        dirStart = 0;

        for (hitCentreX = 7; hitCentreX < 22; hitCentreX++) {
            if (slotData[hitCentreX][0] == -1) {
                for (hitCentreY = hitCentreX + 1; hitCentreY < 22; hitCentreY++) {
                    if (slotData[hitCentreY][0] != -1) {
                        System.arraycopy(slotData[hitCentreY], 0, slotData[hitCentreX], 0, slotData[hitCentreY].length);
                        activeEffects[hitCentreX] = activeEffects[hitCentreY];
                        activeValues[hitCentreX] = activeValues[hitCentreY];
                        slotData[hitCentreY][0] = -1;
                        dirStart++;
                        break;
                    }
                }
            } else {
                dirStart++;
            }
        }

        if (dirStart < 3) {
            dirStart = 3;
        }
    }

    public void startNewGame(boolean fresh) {
        RhinoEngine.buttonLabels.setMode(1);
        defaultCode = (byte) 1;
        hidden = false;
        bonusActive = false;
        dirty2 = false;
        fastMode = false;
        dirty = false;
        targetIndex = -1;
        frameCounter = 0;
        selectedIndex = -1;

        // A zero bitmaskBuffer entry marks a label free, so this clears all 20 labels.
        for (int i = 0; i < 20; i++) {
            bitmaskBuffer[i] = 0;
        }

        for (int i = 0; i < unitCount; i++) {
            if (unitTypes2[entityIds[i]] != 0) {
                unitTypes2[entityIds[i]] = 100;
                entityIds[i] = 0;
                i--;
            }
        }

        unitCount = 1;
        addEntity((byte) 15, (short) 90, (short) 45);
        addEntity((byte) 16, (short) 230, (short) 65);
        addEntity((byte) 17, (short) 50, (short) 130);
        addEntity((byte) 18, (short) 40, (short) 320);
        addEntity((byte) 19, (short) -5, (short) 210);
        addEntity((byte) 20, (short) 140, (short) 40);
        addEntity((byte) 24, (short) 320, (short) 145);
        addEntity((byte) 21, (short) 265, (short) 310);
        addEntity((byte) 49, (short) 200, (short) 245);

        if (RhinoEngine.doneFlags[5][0]) {
            addEntity((byte) 22, (short) 325, (short) 305);
        }

        if (RhinoEngine.doneFlags[6][0] && !RhinoEngine.doneFlags[6][2]) {
            addEntity((byte) 23, (short) 205, (short) 155);
        }

        for (int i = 0; i < 7; i++) {
            addEntity((byte) 46, (short) cellAllow[i][0], (short) cellAllow[i][1]);
        }

        addEntity((byte) 28, (short) 125, (short) 260);

        hitCentreX = addEntity((byte) 47, (short) 32, (short) 288);
        enemyLives[hitCentreX] = 3;

        hitCentreX = addEntity((byte) 47, (short) 48, (short) 96);
        enemyLives[hitCentreX] = 3;

        hitCentreX = addEntity((byte) 47, (short) 208, (short) 112);
        enemyLives[hitCentreX] = 2;

        hitCentreX = addEntity((byte) 47, (short) 256, (short) 272);
        enemyLives[hitCentreX] = 2;

        hitCentreX = addEntity((byte) 47, (short) 224, (short) 32);
        enemyLives[hitCentreX] = 4;

        // Entity 45 is added only in a fresh game; otherwise savedX and savedY become -1.
        if (fresh) {
            hitCentreX = addEntity((byte) 45, (short) 190, (short) 50);
            enemyPhase[hitCentreX] = (byte) 0;
        } else {
            savedX
                    = savedY
                    = -1;
        }

        // freeLabel is reused here as the number of cells 0 to 19 that get a generated unit; the
        // rest are marked empty with -1 in byte 0.
        freeLabel = 14 + randomInt(3);

        for (int i = 0; i < 20; i++) {
            if (i < freeLabel) {
                generateUnit((byte) 1);
                System.arraycopy(headerBytes, 0, RhinoEngine.cellOwners[i], 0, headerBytes.length);

                // When generateUnit leaves curEffects null, that cell's effect rows are left as
                // they were; otherwise the cell gets its own copies.
                if (curEffects != null) {
                    RhinoEngine.attrGridB[i] = new byte[curEffects.length];
                    System.arraycopy(curEffects, 0, RhinoEngine.attrGridB[i], 0, curEffects.length);
                    RhinoEngine.cellTilesD[i] = new byte[curValues.length];
                    System.arraycopy(curValues, 0, RhinoEngine.cellTilesD[i], 0, curValues.length);
                }
            } else {
                RhinoEngine.cellOwners[i][0] = -1;
            }
        }

        // Cells 0 to 11 get three type 4 with sub 0 to 2, one type 5 with sub 0, then eight type 6
        // with sub 0 to 7. Byte positions follow the slotData fields pickUpItem writes, with
        // cooldown byte 8 at 1 and count byte 9 at 0.
        for (int i = 0; i < 12; i++) {
            if (i < 3) {
                RhinoEngine.cellMarks[i][0] = 4;
                RhinoEngine.cellMarks[i][1] = (byte) i;
            } else if (i == 3) {
                RhinoEngine.cellMarks[i][0] = 5;
                RhinoEngine.cellMarks[i][1] = 0;
            } else {
                RhinoEngine.cellMarks[i][0] = 6;
                RhinoEngine.cellMarks[i][1] = (byte) (i - 4);
            }

            RhinoEngine.cellMarks[i][2] = 0;
            RhinoEngine.cellMarks[i][8] = 1;
            RhinoEngine.cellMarks[i][4] = 0;
            RhinoEngine.cellMarks[i][3] = 0;
            RhinoEngine.cellMarks[i][9] = 0;
        }

        for (int i = 12; i < 20; i++) {
            RhinoEngine.cellMarks[i][0] = -1;
        }

        System.gc();
    }

    /**
     * Byte pos of the bank holds an offset into the same bank; add picks a byte after it. Bytes
     * are signed, so an offset above 127 reads as negative.
     */
    public int readCollisionByte(int bank, int pos, int add) {
        return bitmapSlots[bank][bitmapSlots[bank][pos] + add];
    }

    /**
     * A unit is off screen once it is more than 32 pixels left of or above the view, or more than
     * 8 past its 176 by 204 area. With viewX 100, posX 68 to 284 counts as on screen.
     */
    public boolean isOffScreen(int unit) {
        return posX[unit] + 32 < viewX
                || posX[unit] > viewX + 176 + 8
                || posY[unit] + 32 < viewY || posY[unit] > viewY
                + 204 + 8;
    }

    /**
     * Frame is baseFrame plus enemyFrame times the frames per row: 6 for type 0, 5 for types 3 to
     * 5, 3 for types 6 to 9, baseFrame alone otherwise. Type 3 with baseFrame 2 and enemyFrame 1
     * gives 7.
     */
    public int getFrameIndex(int unit) {
        int result;
        switch (unitTypes2[unit]) {
            case 0:
                result
                        = baseFrame[unit] + enemyFrame[unit] * 6;
                break;
            case 1:
            case 2:
            case 10:
            case 11:
            case 12:
            case 13:
                result
                        = baseFrame[unit];
                break;
            case 3:
            case 4:
            case 5:
                result
                        = baseFrame[unit] + enemyFrame[unit] * 5;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                result
                        = baseFrame[unit] + enemyFrame[unit] * 3;
                break;
            default:
                result
                        = baseFrame[unit];
                break;
        }

        return result;
    }

    /**
     * Takes the first of 20 free labels and drops the label silently when all are in use. x is
     * centred between collision bytes 0 and 2 and both coordinates become screen-relative: posX
     * 100, bytes 4 and 20, viewX 40 give 100 + 12 - 40 = 72.
     */
    public void addLabel(int unit, String text, int value) {
        for (freeLabel = 0;
                freeLabel < 20 && bitmaskBuffer[freeLabel] > 0; freeLabel++) {
        }
        if (freeLabel == 20) {
            return;
        }
        labelX[freeLabel] = posX[unit] + ((readCollisionByte(unitTypes2[unit],
                getFrameIndex(unit), 0)
                + readCollisionByte(unitTypes2[unit], getFrameIndex(unit), 2)) >> 1)
                - viewX;
        labelY[freeLabel] = posY[unit] + readCollisionByte(unitTypes2[unit], getFrameIndex(unit), 1)
                - viewY;
        bitmaskBuffer[freeLabel] = 10;
        kills[freeLabel] = value;
        labelTexts[freeLabel] = text;
    }

    public void clearLabels() {
        for (freeLabel = 0;
                freeLabel < 20; freeLabel++) {
            bitmaskBuffer[freeLabel] = 0;
        }
    }

    /**
     * Files are read in a fixed order and every read must match the file layout. Multi-byte values
     * are little-endian; 16-bit values over 32767 turn negative as short. statTable, animTable and
     * bitmapSlots must be allocated before this call. Any exception ends loading, leaving later
     * tables as they were.
     */
    public void loadResources() {
        try {
            InputStream monster = getClass().getResourceAsStream("/monster.res");

            // the first table of monster.res is read past and not kept
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 13; j++) {
                    int skipped = monster.read() + (monster.read() << 8);
                }
            }

            // After the 156 skipped bytes come 13 x 6 x 20 16-bit values.
            for (int i = 0; i < 13; i++) {
                for (int j = 0; j < 6; j++) {
                    for (int k = 0; k < 20; k++) {
                        statTable[i][j][k]
                                = (short) (monster.read() + (monster.read() << 8));
                    }
                }
            }

            monster.close();
            monster
                    = null;
            System.gc();

            InputStream factormw
                    = getClass().getResourceAsStream("/factormw.res");

            for (int i = 0; i < 13; i++) {
                factormw.read(animTable[i]);
            }

            factormw.close();
            System.gc();

            InputStream experience
                    = getClass().getResourceAsStream("/experience.res");

            for (int i = 0; i < 100; i++) {
                // Bytes 0x10, 0x27, 0, 0 give 10000.
                nextLevelValues[i]
                        = experience.read() + (experience.read() << 8)
                        + (experience.read() << 16)
                        + (experience.read() << 24);
            }

            experience.close();
            System.gc();

            InputStream weapon
                    = getClass().getResourceAsStream("/weapon.res");

            // Base and alt rows alternate in the file, 8 bytes each.
            for (int i = 0; i < 8; i++) {
                weapon.read(baseValues[i]);
                weapon.read(altValues[i]);
            }

            weapon.close();
            System.gc();

            InputStream armour
                    = getClass().getResourceAsStream("/armour.res");

            for (int i = 0; i < 4; i++) {
                armour.read(armourTable[i]);
            }

            armour.close();
            System.gc();

            InputStream factortw
                    = getClass().getResourceAsStream("/factortw.res");

            for (int i = 0; i < 11; i++) {
                factorsTwo[i]
                        = (short) (factortw.read() + (factortw.read() << 8));
            }

            factortw.close();
            System.gc();

            InputStream factorta
                    = getClass().getResourceAsStream("/factorta.res");

            for (int i = 0; i < 6; i++) {
                factorTable[i]
                        = (short) (factorta.read()
                                + (factorta.read() << 8));
            }

            factorta.close();
            System.gc();

            // This file holds 14 + 14 + 7 + 7 rows of 4 bytes, 168 bytes, read in that order.
            InputStream offset
                    = getClass().getResourceAsStream("/offset");
            offsetX
                    = new byte[14][];
            offsetX[0] = new byte[4];
            offset.read(offsetX[0]);

            for (int i = 1; i < 14; i++) {
                offsetX[i] = new byte[4];
                offset.read(offsetX[i]);
            }

            dirY
                    = new byte[14][];
            dirY[0] = new byte[4];
            offset.read(dirY[0]);

            for (int i = 1; i < 14; i++) {
                dirY[i] = new byte[4];
                offset.read(dirY[i]);
            }

            cellTable
                    = new byte[7][];
            for (int i = 0; i < 7; i++) {
                cellTable[i] = new byte[4];
                offset.read(cellTable[i]);
            }

            hitOffsetY
                    = new byte[7][];
            for (int i = 0; i < 7; i++) {
                hitOffsetY[i] = new byte[4];
                offset.read(hitOffsetY[i]);
            }

            offset.close();
            offset
                    = null;
            System.gc();

            // each block is a little-endian 32-bit length followed by that many bytes
            InputStream collisions
                    = getClass().getResourceAsStream("/collisions.res");
            hitCentreX
                    = collisions.read() + (collisions.read() << 8)
                    + (collisions.read() << 16)
                    + (collisions.read() << 24);
            byteTable
                    = new byte[hitCentreX];
            collisions.read(byteTable);
            hitCentreX
                    = collisions.read() + (collisions.read() << 8)
                    + (collisions.read() << 16)
                    + (collisions.read() << 24);
            imageTable
                    = new byte[hitCentreX];
            collisions.read(imageTable);

            // Only banks 1 to 28 are loaded; bank 0 of bitmapSlots is not filled here.
            for (int i = 1; i < 29; i++) {
                hitCentreX
                        = collisions.read() + (collisions.read() << 8)
                        + (collisions.read() << 16)
                        + (collisions.read() << 24);
                bitmapSlots[i]
                        = new byte[hitCentreX];
                collisions.read(bitmapSlots[i]);

                // adjust one collision value of type 15
                if (i == 15) {
                    // The byte wraps if the stored value is above 117.
                    bitmapSlots[i][5] += 10;
                }
            }

            // After the banks, 16 little-endian 16-bit values fill pairTable row by row.
            pairTable
                    = new short[4][4];

            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    pairTable[i][j]
                            = (short) (collisions.read()
                                    + (collisions.read() << 8));
                }
            }

            collisions.close();
            collisions
                    = null;
            System.gc();
        } catch (Exception e) {
        }
    }
}
