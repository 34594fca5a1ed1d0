import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLogic
{
    int grabbedSprite = -1;
    /**
     * All per-entity arrays are parallel and indexed by entity id, with room for 200 entities.
     */
    public short entityIds[] = new short[200];
    public byte unitTypes2[] = new byte[200];
    public int posX[] = new int[200], posY[] = new int[200];
    public int enemyLives[] = new int[200];
    public int enemyOwner[] = new int[200];
    public byte animOffset[] = new byte[200];
    public short hitPoints[] = new short[200];
    public byte damageTaken[] = new byte[200];
    public byte cooldown[] = new byte[200];
    public int entityCellIndex[] = new int[200];

    public byte enemyPhase[] = new byte[200];
    public byte itemCount[] = new byte[200];
    public byte attackSlots[][];
    public byte effectValues[][];

    public byte slotData[][];
    public byte activeEffects[][];
    public byte activeValues[][];

    int hitCentreX, hitCentreY;

    int unitCount;
    short focusIndex;

    public static int coins2 = 0;
    public static int bonuses[] = new int[5];
    public static byte level = 1;
    public byte cursorCol = 0;
    public static byte cursorRow = 0;
    public static byte bonusC = 0, armorValue = 0, baseDamage = 0, damageSpread = 2;
    public static byte actionType = -1;
    public static short actionTimer = 0;
    int lastCheckpoint;
    byte counterRow = 0;

    boolean hasTarget = false;

    static boolean stateFlag = false;

    public void stepPiece()
    {
        generateUnit((byte) 0);
        placeUnit(focusIndex, false);

        if (posX[0] + addEntity((byte) cursorCol, (short) attackDir, (short) 0) < posX[focusIndex] + 4)
            posX[focusIndex] += 16;
        else
            posX[focusIndex] -= 16;

        enemyPhase[focusIndex] = 1;
    }

    public void trySpawnUnit(int type)
    {
        // About a 52% chance that a unit is generated and dropped at the given entity.
        if (randomInt(100) < 52)
        {
            generateUnit((byte) 0);
            placeUnit(type, false);
        }
    }


    static final int bandThresholdsA[] = {28, 49, 65, 77, 86, 93, 98, 102};
    static final int bandThresholdsB[] = {40, 70, 102};
    static final int bandThresholdsC[] = {36, 60, 76, 87, 94, 99};
    static final byte baseValues[][] = new byte[8][8];

    static final byte altValues[][] = new byte[8][8];


    static final short factorsTwo[] = new short[11];
    static final int moveCosts[] = {4, 5, 6, 5, 4, 5, 4, 6};
    static final byte armourTable[][] = new byte[4][8];

    static final short factorTable[] = new short[6];

    byte headerBytes[];

    /**
     * Odds are 50%, 25%, 15% and 10% for tiers 0 to 3.
     */
    public byte rollTier()
    {
        int roll = randomInt(100);

        if (roll < 50)
            return 0;

        else if (roll < 75)
            return 1;

        else if (roll < 90)
            return 2;

        return 3;
    }

    public void rollStance()
    {
        // bonusC / 5 uses integer division. For example, bonusC = 25 adds 5: roll < 15 gives
        // stance 2, roll < 40 gives stance 1, otherwise stance 0.
        int roll = randomInt(100);

        if (roll < 10 + bonusC / 5)
            headerBytes[4] = 2;

        else if (roll < 30 + 2 * (bonusC / 5))
            headerBytes[4] = 1;

        else
            headerBytes[4] = 0;
    }

    public void generateUnit(byte genType)
    {
        int type = 0;
        int value = 0;
        int slotCount = 0;
        int bonusFlag = 0;

        //reset bonus status
        headerBytes[9] = 0;

        //normal spawn roulette
        if (genType == 0)
        {
            type = randomInt(100);
        }
        //chain spawning
        else if (genType == 1)
        {
            // Restricts type to 40..72 (if randomInt(n) yields 0..n-1), so chain spawns only
            // produce category 0 or 1.
            type = randomInt(33) + 40;
        }
        //fixed roll
        else if (genType == 2)
        {
            type = 98;
        }
        else if (genType >= 3 && genType <= 7)
        {
            // This path returns before the level and effect steps, so headerBytes[8], curEffects
            // and curValues keep their previous values.
            headerBytes[0] = 8;
            headerBytes[1] = (byte) (genType - 3);
            headerBytes[2] = 0;
            headerBytes[4] = 3;

            headerBytes[3] = (byte) ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage);
            GameCanvas.chosenLevel = 12;
            return;
        }
        else if (genType >= 8)
        {
            // Each fixed type sits at the top of its band. 57 gives category 0, 72 gives 1, 76
            // gives 2 and 80 gives 3. The stance is then forced to 1 or 2 below.
            bonusFlag = 1;

            if (randomInt(3) == 0)
                type = 57;
            else if (randomInt(2) == 0)
                type = 72;
            else if (randomInt(2) == 0)
                type = 76;
            else
                type = 80;
        }


        //determine level
        if (headerBytes[0] < 4)
        {
            // The branches below have not yet written headerBytes[0] in this call, so this test
            // sees the category left by the previous generated unit.
            if (genType == 1)
            {
                // Spreads the level by up to 6 either side. For example, level 10 gives 4..16.
                headerBytes[8] = (byte) (level - 6 + randomInt(13));
            }
            else
            {
                headerBytes[8] = (byte) (level - randomInt(5));
            }

            // Clamped because low levels minus the random drop can reach zero or below.
            if (headerBytes[8] <= 0)
                headerBytes[8] = 1;
        }


        if (type < 40)
        {
            headerBytes[0] = 9;
            // The value uses the stage index (chapter - 1) * 10 + stage. It is split into a low
            // byte in headerBytes[1] and a high byte in headerBytes[3]. For example, chapter 2,
            // stage 3 gives index 13; then (20 + 10) * 13 + 5 = 395, stored as low 0x8B and high
            // 1.
            hitCentreX = (20 + randomInt(31)) * ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage) + randomInt(10);
            headerBytes[1] = (byte) (hitCentreX & 0x00FF);
            headerBytes[2] = 0;
            headerBytes[4] = 0;
            headerBytes[3] = (byte) ((hitCentreX & 0xFF00) >> 8);
        }
        else if (type < 58)
        {
            headerBytes[0] = 0;
            headerBytes[9] = GameCanvas.randomBonus();
            // Tier = (level - 1) / 10, capped at 7 to index the 8 columns. For example, level 35
            // gives tier 3.
            headerBytes[3] = (byte) ((headerBytes[8] - 1) / 10);

            if (headerBytes[3] > 7)
                headerBytes[3] = 7;

            headerBytes[1] = (byte) randomInt(8);

            type = randomInt(102);

            // With type below 4, the first threshold (28) always matches, so only band 0 comes
            // from table A. Types 4 to 101 use table B: under 40 is band 0, under 70 is band 1,
            // and the rest is band 2.
            if (type < 4)
            {
                for (byte i = 0; i < 8; i++)
                {
                    if (type < bandThresholdsA[i])
                    {
                        headerBytes[2] = i;
                        break;
                    }
                }
            }
            else
            {
                for (byte i = 0; i < 3; i++)
                {
                    if (type < bandThresholdsB[i])
                    {
                        headerBytes[2] = i;
                        break;
                    }
                }
            }

            headerBytes[5] = baseValues[headerBytes[1]][headerBytes[3]];
            // The factorsTwo index is band 0..2, plus 8 when subtype is 4..7. It therefore stays
            // within 0..10, inside the 11 entries. The product is computed as an int before the
            // byte cast.
            headerBytes[5] = (byte) (headerBytes[5] * factorsTwo[headerBytes[2] + (headerBytes[1] < 4 ? 0 : 8)] / 100);

            if (headerBytes[5] <= 0)
                headerBytes[5] = 1;

            headerBytes[6] = altValues[headerBytes[1]][headerBytes[3]];
            headerBytes[6] = (byte) (headerBytes[6] * factorsTwo[headerBytes[2] + (headerBytes[1] < 4 ? 0 : 8)] / 100);

            // Keeps the upper value at least 2 above the lower one. For example, 15 and 14 become
            // 15 and 17.
            if (headerBytes[6] <= headerBytes[5])
                headerBytes[6] = (byte) (headerBytes[5] + 2);

            headerBytes[7] = (byte) (randomInt(2) + moveCosts[headerBytes[1]]);

            rollStance();
        }
        else if (type < 73)
        {
            headerBytes[9] = GameCanvas.randomBonus();
            headerBytes[0] = 1;
            headerBytes[3] = (byte) ((headerBytes[8] - 1) / 10);

            if (headerBytes[3] > 7)
                headerBytes[3] = 7;

            headerBytes[1] = (byte) randomInt(4);

            type = randomInt(99);

            // The last threshold is 99 and type is drawn from randomInt(99), so a band is always
            // assigned. The 6 thresholds match the 6 entries of factorTable.
            for (byte i = 0; i < 6; i++)
            {
                if (type < bandThresholdsC[i])
                {
                    headerBytes[2] = i;
                    break;
                }
            }

            headerBytes[5] = armourTable[headerBytes[1]][headerBytes[3]];
            headerBytes[5] = (byte) (headerBytes[5] * factorTable[headerBytes[2]] / 100);

            headerBytes[6] = 0;

            rollStance();
        }
        else if (type < 77)
        {
            headerBytes[0] = 2;
            headerBytes[8] = 1;
            headerBytes[1] = 0;
            headerBytes[2] = 0;

            value = randomInt(40);

            if (value < 10)
                headerBytes[4] = 2;
            else
                headerBytes[4] = 1;

            headerBytes[3] = 0;
        }
        else if (type < 81)
        {
            headerBytes[0] = 3;
            headerBytes[8] = 1;
            headerBytes[1] = 0;
            headerBytes[2] = 0;

            value = randomInt(40);

            if (value < 10)
                headerBytes[4] = 2;
            else
                headerBytes[4] = 1;

            headerBytes[3] = 0;
        }
        else if (type < 87)
        {
            headerBytes[0] = 4;
            int roll = randomInt(100);

            if (roll < 15)
            {
                headerBytes[1] = 2;
            }
            else if (roll < 30)
            {
                headerBytes[1] = 1;
            }
            else
            {
                headerBytes[1] = 0;
            }

            headerBytes[2] = 0;

            headerBytes[8] = 1;

            headerBytes[4] = 0;

            headerBytes[3] = 0;
        }
        else if (type < 95)
        {
            headerBytes[0] = 6;
            headerBytes[1] = (byte) randomInt(7);
            headerBytes[2] = 0;
            headerBytes[8] = 1;
            headerBytes[4] = 0;
            headerBytes[3] = 0;
        }
        else
        {
            headerBytes[0] = 5;
            headerBytes[1] = 0;
            headerBytes[2] = 0;
            headerBytes[8] = 1;
            headerBytes[4] = 0;
            headerBytes[3] = 0;
        }

        if (bonusFlag == 1)
        {
            if (randomInt(2) == 0)
                headerBytes[4] = 1;
            else
                headerBytes[4] = 2;
        }

        // Stance 1 gets 2 effect slots and stance 2 gets 3. Fresh arrays are made per unit because
        // placeUnit stores these references directly.
        if (headerBytes[4] > 0)
        {
            byte roll2;
            roll2 = (byte) (level / 10);

            if (headerBytes[4] == 1)
            {
                slotCount = 2;
            }
            else if (headerBytes[4] == 2)
            {
                slotCount = 3;
            }

            curEffects = new byte[slotCount];
            curValues = new byte[slotCount];

            hitCentreX = 0;

            // hitCentreX and hitCentreY are fields reused here as loop counters, so any hit centre
            // they held is overwritten by generating a unit.
            while (hitCentreX < slotCount)
            {
                int flag = 0;
                // trialThreshold counts draws. The search gives up after 101 of them, and the last
                // effect drawn is then kept even if an earlier slot already has it.
                int trialThreshold = 0;

                // pick an effect not yet used on this unit, giving up after 100 tries
                while (flag == 0 && trialThreshold <= 100)
                {
                    trialThreshold++;
                    type = randomInt(11);
                    hitCentreY = 0;
                    flag = 1;

                    for (; hitCentreY < hitCentreX; hitCentreY++)
                    {
                        if (curEffects[hitCentreY] == type)
                        {
                            flag = 0;
                            break;
                        }
                    }
                }

                curEffects[hitCentreX] = (byte) type;

                switch (curEffects[hitCentreX])
                {
                    case 0:
                        value = rollTier() + 1;
                        break;

                    case 1:
                        value = rollTier() + 1;
                        break;

                    case 2:
                        value = rollTier() + 1;
                        break;

                    case 3:
                        value = rollTier() + 1;
                        break;

                    case 4:
                        // Scales bonuses[4] by 10% per tier step. For example, with bonuses[4] =
                        // 200 and tier 1, the value is 200 * 2 * 10 / 100 = 40.
                        value = bonuses[4] * (rollTier() + 1) * 10 / 100;
                        break;

                    // This continue applies to the outer slot loop, not the switch. The store and
                    // the hitCentreX increment are skipped, so the same slot is drawn again.
                    // Effect 5 never lands on a category 0 unit.
                    case 5:
                        // re-roll this slot
                        if (headerBytes[0] == 0)
                            continue;

                        value = rollTier() + 1;
                        break;

                    // Same re-draw as above. Effect 6 never lands on a category 1 unit.
                    case 6:
                        // re-roll this slot
                        if (headerBytes[0] == 1)
                            continue;

                        value = 1;
                        break;

                    case 7:
                    {
                        if (randomInt(4) == 0)
                            value = 2;
                        else
                            value = 1;
                    }
                    break;

                    case 8:
                        value = rollTier() + 1;
                        break;

                    case 9:
                        value = rollTier() + 1;
                        break;

                    case 10:
                        // Gives 10, 15, 20 or 25 for tiers 0 to 3.
                        value = rollTier() * 5 + 10;
                        break;

                }

                // The byte store keeps only the low 8 bits, so an effect value must stay below 128
                // to read back unchanged.
                curValues[hitCentreX] = (byte) value;
                hitCentreX++;
            }
        }
        else
        {
            curEffects = null;
            curValues = null;
        }
    }

    public void placeUnit(int index, boolean fromInventory)
    {
        byte type;
        int x, y;
        int offsetX = 1;
        int offsetY = 0;
        int n;
        if (fromInventory == true)
        {
            // Inventory rows begin at 7 in slotData. Rows 0..6 are the equipped slots. Category -1
            // marks an empty row.
            if (slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == -1
                    || slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == 10)
                return;
        }

        int curTileIndex = 0;
        int margin = 0;
        int cycle = getFrameIndex(index);

        type = unitTypes2[index];

        // Type 25 anchors 4 px past the frame's right edge. Other types use the frame centre.
        if (unitTypes2[index] == 25)
            x = posX[index] + unitTypes[type].frameX[cycle] + unitTypes[type].frameWidth[cycle] + 4;
        else
            x = posX[index] + unitTypes[type].frameX[cycle] + (unitTypes[type].frameWidth[cycle] >> 1);

        int col = x >> 4;

        if (unitTypes2[index] == 24)
            y = posY[index] + 20;
        else
            y = posY[index] + unitTypes[type].frameY[cycle] + (unitTypes[type].frameHeight[cycle] >> 1);

        int row = y >> 4;

        // Tiles are 16 px (>> 4), and curTileIndex assumes 64 tiles per row. Every later x or y
        // step adjusts it by 1 or 64 to stay in step.
        curTileIndex = 64 * row + col;

        //spawning over a wall
        int roundCount = 0;
        boolean validTile = true;

        while (true)
        {
            if (roundCount >= 50)
            {
                validTile = false;
                break;
            }

            roundCount++;

            // Tile types 1 and 2 block. The two tiles probed are one and two tiles right of x, one
            // tile below y.
            if (TileMap.getTileType(x + 16, y + 16) == 2
                    || TileMap.getTileType(x + 32, y + 16) == 2
                    || TileMap.getTileType(x + 16, y + 16) == 1
                    || TileMap.getTileType(x + 32, y + 16) == 1)
            {
                // On a blocked probe, x alternates one tile left and right while y moves one tile
                // up or down. After 50 rounds, nothing is placed.
                if (offsetX < 0)
                {
                    if (offsetY < 0)
                    {
                        offsetY = 1;
                        y += offsetY * 16;
                        curTileIndex += offsetY * 64;

                        offsetX = 1;
                        x += 16 * offsetX;
                        curTileIndex += offsetX;
                    }
                    else
                    {
                        offsetY = -1;
                        offsetX = 1;

                        y += offsetY * 16;
                        curTileIndex += offsetY * 64;

                        x += 16 * offsetX;
                        curTileIndex += offsetX;
                    }
                }
                else
                {
                    offsetX = -1;
                    x += 16 * offsetX;
                    curTileIndex += offsetX;

                    y += offsetY * 16;
                    curTileIndex += offsetY * 64;
                }

                continue;
            }

            // Another type 29 entity on the same cell pushes the spot one tile in the current x
            // direction, and the search repeats.
            for (n = 0; n < unitCount; n++)
            {
                if (unitTypes2[entityIds[n]] == 29 && entityCellIndex[entityIds[n]] == curTileIndex)
                {
                    col += offsetX;

                    x += 16 * offsetX;
                    curTileIndex += offsetX;

                    break;
                }
            }

            if (n < unitCount - 1)
                continue;

            break;
        }

        if (validTile)
        {
            int en = addEntity((byte) 29, (short) x, (short) y);

            entityCellIndex[en] = curTileIndex;

            if (fromInventory == true)
            {
                n = GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7;

                enemyLives[en]      = slotData[n][0];
                enemyOwner[en]     = slotData[n][2];
                // Packs band into the high nibble and subtype into the low nibble. For example,
                // band 2 and subtype 5 give 0x25.
                enemyOwner[en]     = enemyOwner[en] << 4;
                enemyOwner[en]     += slotData[n][1];

                animOffset[en] = slotData[n][3];
                enemyPhase[en] = slotData[n][4];

                // Rebuilt from signed bytes, so a low byte above 127 lowers the result by 256. For
                // example, 18 and 15 give 18 * 256 + 15 = 4623.
                hitPoints[en] = (short) ((slotData[n][6] << 8) + slotData[n][5]);
                damageTaken[en] = slotData[n][7];
                cooldown[en] = slotData[n][8];
                attackSlots[en]  = activeEffects[n];
                effectValues[en] = activeValues[n];
                itemCount[en] = slotData[n][9];

                //empty the slot
                slotData[n][0] = -1;
            }
            else
            {
                enemyLives[en]      = headerBytes[0];
                enemyOwner[en]     = headerBytes[2];
                enemyOwner[en]     = enemyOwner[en] << 4;
                enemyOwner[en]     += headerBytes[1];

                animOffset[en] = headerBytes[3];
                enemyPhase[en] = headerBytes[4];

                hitPoints[en] = (short) ((headerBytes[6] << 8) + headerBytes[5]);
                damageTaken[en] = headerBytes[7];
                cooldown[en] = headerBytes[8];

                attackSlots[en] = curEffects;
                effectValues[en] = curValues;

                itemCount[en] = headerBytes[9];
            }
        }
    }

    public void useSlot(boolean armour)
    {
        // Slot 5 is the armour-side quick slot and slot 6 is the other.
        int n = armour ? 5 : 6;
        int slot;
        boolean goOn = false;

        if ((slot = slotData[n][0]) != -1)
        {
            switch (slot)
            {
                case 4:
                {
                    goOn = true;

                    // Adds 30% of bonuses[4] per subtype step. For example, with bonuses[4] = 200
                    // and subtype 1, that is 120, then capped at bonuses[4].
                    coins2 += (30 * (slotData[n][1] + 1) * bonuses[4]) / 100;

                    if (coins2 > bonuses[4])
                        coins2 = bonuses[4];
                }
                break;

                case 5:
                {
                    if (!initialized && grabbedSprite == -1)
                    {
                        initialized = true;

                        saveState();
                        GameCanvas.mainMenu.reset();

                        savedX = (short) posX[0];
                        savedY = (short) posY[0];

                        generateStation(true);

                        setCursorPosition(160, 50);
                        goOn = true;
                    }
                    else if (!initialized)
                    {
                        // With a sprite grabbed, only a screen change is queued, and goOn stays
                        // false so the item is not used up.
                        GameCanvas.pendingScreen = 12;
                    }
                }
                break;

                case 6:
                {
                    if (!initialized)
                    {
                        actionType = slotData[n][1];
                        actionTimer = 500;
                        goOn = true;
                    }
                }
                break;
            }

            if (goOn)
            {
                //x slot was used
                if (slotData[n][9] > 0)
                    slotData[n][9]--;
                else
                    slotData[n][0] = -1;
            }
        }
    }

    public void reorderUnits()
    {
        int x;
        byte[] l;
        if (slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] != -1)
        {
            //can't store these
            if ((slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == 0 || slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == 1) && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][9] == 0)
                return;

            // Categories 0 and 1 are split by subtype between the two autoCollect modes. Items
            // above the player's level, or with category above 6, are also refused.
            if ((autoCollect && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == 0 && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][1] >= 4
                    || autoCollect && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == 1 && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][1] <= 1
                    || !autoCollect && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == 0 && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][1] < 4
                    || !autoCollect && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] == 1 && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][1] > 1)
                    || slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][8] > level || slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] > 6)
                return;

            l = null;
            x = slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0];

            //other than that we can store new slots or move
            if (x >= 3)
            {
                if (x == 3 && slotData[3][0] != -1)
                    x = 4;

                else if (x == 4 || x == 6 || x == 5)
                {
                    if (slotData[5][0] == -1)
                    {
                        x = 5;

                        if (GameCanvas.keyCode == 0x20)
                            x = 5;
                        else if (GameCanvas.keyCode == 0x21)
                            x = 6;
                    }
                    else
                    {
                        x = 6;

                        if (GameCanvas.keyCode == 0x20)
                            x = 5;
                        else if (GameCanvas.keyCode == 0x21)
                            x = 6;
                    }
                }
            }

            //remove effects from the weapon you are now unequipping
            if (slotData[x][4] > 0 && slotData[x][0] != -1 && slotData[x][0] < 5)
            {
                curEffects = activeEffects[x];
                curValues = activeValues[x];
                applyItemEffects(-1);
            }

            //apply effects from the new weapon we are equipping
            if (slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][4] > 0 && slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7][0] < 5)
            {
                curEffects = activeEffects[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7];
                curValues = activeValues[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7];
                applyItemEffects(1);
            }

            //rearrange units in inventory
            l = slotData[x];

            slotData[x] = slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7];
            slotData[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7] = l;

            l = activeEffects[x];

            activeEffects[x] = activeEffects[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7];
            activeEffects[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7] = l;

            l = activeValues[x];

            activeValues[x] = activeValues[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7];
            activeValues[GameCanvas.inventoryPage + GameCanvas.inventoryCursor + 7] = l;


            if (slotData[x][0] == 0)
            {
                animDelay = slotData[x][7];

                if (cursorRow > 0)
                    animDelay--;
            }


            // Recomputed after the swap so they reflect the newly equipped rows.
            armorValue = GameCanvas.getSlotOneValue();
            baseDamage = GameCanvas.getPartyBonus();
            damageSpread = GameCanvas.getRangeSpan();

            compactInventory();
        }
    }

    public static final short slotValues[] = new short[0x14];

    public void paintBoard(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        if (hasTarget)
        {
            g.drawImage(GameCanvas.blankImage, 78, 154, 0);
            g.setFont(GameCanvas.titleFont);
            g.setColor(0xCCAE0B);
            g.drawString("#", 88, 175, 0x20 | 0x1);
        }
        g.setClip(0, 0, 176, 204);
        g.drawImage(backImage, 0, 176, 0);
        g.setColor(0x0);
        g.fillRect(0, 201, 176, 3);

        {
            if (slotData[0x5][0] != -1)
            {
                if (slotData[0x5][0] != 0x5)
                {
                    GameCanvas.iconSprite.setPosition(6, 167);
                    // Category 4 uses frame 0, and other items use subtype + 1. Category 5 is
                    // drawn from frameSprite instead.
                    if (slotData[0x5][0] == 4)
                        GameCanvas.iconSprite.frame = 0x0;
                    else
                        GameCanvas.iconSprite.frame = slotData[0x5][1] + 1;
                    GameCanvas.iconSprite.paint(g);
                }
                else
                {
                    GameCanvas.frameSprite.setPosition(7, 169);
                    GameCanvas.frameSprite.frame = 0x2;
                    GameCanvas.frameSprite.paint(g);
                }
            }
            if (slotData[0x6][0] != -1)
            {
                if (slotData[0x6][0] != 0x5)
                {
                    GameCanvas.iconSprite.setPosition(141, 167);
                    if (slotData[0x6][0] == 4)
                        GameCanvas.iconSprite.frame = 0x0;
                    else
                        GameCanvas.iconSprite.frame = slotData[0x6][1] + 1;
                    GameCanvas.iconSprite.paint(g);
                }
                else
                {
                    GameCanvas.frameSprite.setPosition(142, 169);
                    GameCanvas.frameSprite.frame = 0x02;
                    GameCanvas.frameSprite.paint(g);
                }
            }
            // bonuses[4] must be nonzero here. The bar is 90 px at full. For example, 150 / 200
            // gives 67 px.
            lastCheckpoint = coins2 * 90 / bonuses[4];

            g.setColor(0x10E600);
            g.fillRect(43, 189, lastCheckpoint, 10);
            g.setColor(0xff00);

            g.setFont(GameCanvas.bodyFont);

            String s = GameCanvas.messages[120];
            s += coins2 + "/" + bonuses[4];
            // Drawn twice, 1 px apart, so the green copy shows as an edge behind the black text.
            g.drawString(s, 89, 204, 0x1 | 0x20);
            g.setColor(0x0);
            g.drawString(s, 88, 204, 0x1 | 0x20);
        }

        if (autoCollect)
        {
            g.drawImage(blueTile, 48, 177, 0);
            g.setColor(0xccffff);
        }
        else
        {
            g.drawImage(imageC, 48, 177, 0);
            g.setColor(0x9933ff);
        }

        // Bar width reaches 60 px when counterRow is 20.
        g.fillRect(59, 179, 60 * counterRow / 20, 3);
    }


    int currentPixelY;

    static final Sprite[] unitTypes = new Sprite[50];

    static short savedX = 0, savedY = 0;

    int attackDir;

    byte[] animLengths;
    byte[][] cellTable;
    int cursor;

    Image imageC, blueTile, backImage;

    byte[] curEffects, curValues;

    byte targetIndex;

    /**
     * Evaluates to 5.
     */
    public static byte animDelay = 0x0B - 0x6;
    static boolean autoCollect = true;
    public static boolean initialized = false;
}
