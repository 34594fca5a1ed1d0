import java.io.InputStream;
import java.util.Random;

public class GameLogic
{

    public void onDefeat()
    {
        // Step back one stage only while stage - 1 exceeds the unlocked count; otherwise the run
        // ends.
        if (GameCanvas.stage > 1 && GameCanvas.stage - 1 > countUnlocked())
        {
            active = false;
            GameCanvas.stage--;
            GameCanvas.screenId = 7;
            return;
        }

        gameOver = true;
        GameCanvas.mainMenu.open();
        startNewGame(false);
        // Matches the player start position used by resetState.
        setCursorPosition(160, 50);
        return;
    }

    public void updateSlot(int id)
    {
        if (slotData[id][0] == -1)
            return;
        if (id == 1 && isHeaderTwo(slotData[1]) && randomInt(3) == 0)
            return;
        // A higher alertLevel makes a countdown tick less likely.
        if (randomInt(100) > 30 + alertLevel)
        {
            // Tested as unsigned, so a stored value of 128 to 255 still counts down.
            if ((slotData[id][9] & 0xff) > 0)
                slotData[id][9]--;

            byte remaining = slotData[id][9];
            if (remaining >= 0 && remaining <= 10)
                if (id == 0)
                    GameCanvas.chosenSlot = 20;
                else
                    GameCanvas.chosenMode = 20;

            if (remaining == 0)
            {
                // The slot's effects are applied with -1 while curEffects and curValues still
                // point at this slot's arrays.
                curEffects = activeEffects[id];
                curValues = activeValues[id];
                applyItemEffects(-1);

                headerBytes[0] = slotData[id][0];
                headerBytes[1] = slotData[id][1];
                headerBytes[2] = slotData[id][2];
                headerBytes[3] = slotData[id][3];
                headerBytes[4] = slotData[id][4];
                headerBytes[5] = slotData[id][5];
                headerBytes[6] = slotData[id][6];
                headerBytes[7] = slotData[id][7];
                headerBytes[8] = slotData[id][8];
                headerBytes[9] = slotData[id][9];
                // Copies are taken because the slot's arrays are set to null right after
                // placeUnit.
                if (activeEffects[id] != null)
                {
                    curEffects = new byte[activeEffects[id].length];
                    for (int i = 0; i < activeEffects[id].length; i++)
                        curEffects[i] = activeEffects[id][i];

                } else
                {
                    curEffects = null;
                }
                if (activeValues[id] != null)
                {
                    curValues = new byte[activeValues[id].length];
                    for (int j = 0; j < activeValues[id].length; j++)
                        curValues[j] = activeValues[id][j];

                } else
                {
                    curValues = null;
                }
                placeUnit(0, false);
                // -1 in byte 0 marks the slot as empty; updateSlot returns early on it.
                slotData[id][0] = -1;
                activeEffects[id] = null;
                activeValues[id] = null;
                baseDamage = GameCanvas.getPartyBonus();
                damageSpread = GameCanvas.getRangeSpan();
                armorValue = GameCanvas.getSlotOneValue();
            }
        }
    }

    public void resetState(boolean full)
    {
        for (int i = 0; i < 20; i++)
            bitmaskBuffer[i] = 0;

        hidden = false;
        isVisible = false;
        animating = false;
        currentSlot = -1;
        focusIndex = -1;
        counter = 0;
        hasTarget = false;

        // A full reset frees all 200 slots and re-adds the type 0 entity at (160, 50).
        if (full)
        {
            for (int j = 0; j < 200; j++)
            {
                entityTypes2[j] = 100;
                entityIds[j] = 0;
            }

            entityCount = 0;
            addEntity((byte) 0, (short) 160, (short) 50);
        }
        startNewGame(false);
    }

    public void loadLevel(int levelId, boolean fromResource)
    {
        GameCanvas.openDefaultScreen();
        GameCanvas.pendingReply = false;

        for (int i = 0; i < 20; i++)
            bitmaskBuffer[i] = 0;

        hidden = false;
        isVisible = false;
        animating = false;
        bonusActive = false;
        dirty = false;
        currentSlot = -1;
        focusIndex = -1;
        hoverSprite = -1;
        selectedIndex = -1;
        counter = 0;
        hasTarget = false;

        for (int j = 0; j < 200; j++)
            entityTypes2[j] = 100;

        entityCount = 0;
        // With every slot free, the type 0 entity takes slot 0.
        addEntity((byte) 0, (short) 1, (short) 1);
        enemyFrame[0] = 0;
        entityCount = 1;

        int k = 0;
        if (fromResource)
        {
            try
            {
                Object obj = null;
                // For chapter 2 this opens "/lev2.l". If the resource is absent,
                // getResourceAsStream returns null and the exception is swallowed below, leaving
                // only the player entity from the file step.
                InputStream stream = getClass().getResourceAsStream(String.valueOf(String.valueOf((new StringBuffer("/lev")).append(GameCanvas.chapter).append(".l"))));

                // the file starts with a table of 2-byte offsets, one per stage
                stream.skip((GameCanvas.stage - 1) * 2);
                // Offsets, sizes and counts are little-endian. Bytes 0x34 0x01 give 0x34 + (0x01
                // << 8) = 308.
                spawnSlot = (short)((stream.read() + (stream.read() << 8)));

                // The offset counts from just past the table entry. For stage 3 the stream sits at
                // byte 6 after the read, and the stage block starts at byte 6 + offset.
                stream.skip(spawnSlot);
                short size = (short)((stream.read() + (stream.read() << 8)));

                // Stage index is (chapter - 1) * 10 + stage - 1, so chapter 2 stage 3 is 12. The
                // counters are cleared so a reload does not add to old totals.
                mapTypes[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = 0;
                enemyCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = 0;
                // k counts bytes consumed from the block and stops at size: 2 for each type/count
                // header, 2 for each entity position, and 1 more for types 30, 24 and 39.
                while(k < size) {
                    byte ltype = (byte)(stream.read() & 0xff);
                    int cnt = (int)(stream.read());
                    k += 2;
                    if (ltype > 1 && ltype <= 13)
                        mapTypes[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] += cnt;
                    for (int m = 0; m < cnt; m++) {
                        // Entries whose flag is already set are skipped by their 2 position bytes;
                        // these types carry no extra byte.
                        if ((
                                ltype == 23 && GameCanvas.doneFlags[4 + 2][0] ||
                                ltype == 22 && GameCanvas.doneFlags[4 + 1][0] ||
                                ltype == 8 && GameCanvas.doneFlags[5 + 2][1] ||
                                ltype == 9 && GameCanvas.doneFlags[6 + 2][1]))
                        {
                            stream.skip(2);
                            k += 2;
                        } else {
                            // Types 2 to 7 and 10 to 13 spawn only when the roll passes this
                            // stage's hpPercent. All other types always spawn. A skipped entity
                            // still consumes its 2 position bytes.
                            if ((ltype <= 1 || ltype >= 8) && (ltype <= 9 || ltype > 13) || randomInt(100) <= hpPercent[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]) {
                                if (ltype == 6 && GameCanvas.chapter == 1 && GameCanvas.stage == 10) {
                                    ltype = 3;
                                }
                                // Positions are stored in 16-pixel cells; a byte of 5 places the
                                // entity at pixel 80.
                                spawnSlot = addEntity(ltype, (short)((stream.read() << 4)), (short)((stream.read() << 4)));
                                if (ltype > 1 && ltype <= 13)
                                    enemyCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]++;
                           } else {
                                stream.skip(2);

                            }
                                k += 2;
                            if (ltype == 30) {
                                enemyLives[spawnSlot] = 7;
                                enemyOwner[spawnSlot] = stream.read();
                                k++;
                                enemyPhase[spawnSlot] = 1;
                            }
                            if (ltype == 24) {
                                // The byte is always read to keep the stream aligned, even when
                                // the switch below overrides it.
                                enemyLives[spawnSlot] = stream.read();
                                k++;
                                // This is the 1-based stage number across chapters, so these cases
                                // match only chapter 1 stages.
                                switch ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage) {
                                    case 1:
                                    case 4:
                                    case 7:
                                    case 10:
                                        enemyLives[spawnSlot] = 4;
                                        break;

                                    case 2:
                                    case 3:
                                    case 6:
                                    case 8:
                                        enemyLives[spawnSlot] = 10;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            if (ltype == 39) {
                                spawnFlags = stream.read();
                                k++;
                                // Top bit selects frame 0 or 1; the low 7 bits minus 1 give the
                                // phase. 0x85 gives frame 1, phase 4.
                                enemyFrame[spawnSlot] = (byte)((spawnFlags & 128) >> 7);
                                enemyPhase[spawnSlot] = (byte)((spawnFlags & 127) - 1);
                            }
                        }
                    }
                }
                stream.close();
                obj = null;
            }
            catch(Exception e) { }
            if (GameCanvas.chapter == 2 && GameCanvas.stage <= 5)
            {
                short x = palette[GameCanvas.stage - 1][0];
                short y = palette[GameCanvas.stage - 1][1];
                short x2 = palette[GameCanvas.stage - 1][2];
                short y2 = palette[GameCanvas.stage - 1][3];
                // A timer of 0 spawns both markers, 1 spawns only the first, and 2 or more spawns
                // none.
                if (artifactTimer[GameCanvas.stage - 1] < 2)
                {
                    spawnSlot = addEntity((byte) 50, x, y);
                    enemyLives[spawnSlot] = 10;
                    enemyOwner[spawnSlot] = 0;
                    enemyPhase[spawnSlot] = 3;
                }
                if (artifactTimer[GameCanvas.stage - 1] < 1)
                {
                    spawnSlot = addEntity((byte) 50, x2, y2);
                    enemyLives[spawnSlot] = 10;
                    enemyOwner[spawnSlot] = 0;
                    enemyPhase[spawnSlot] = 3;
                }
            }
            if (GameCanvas.chapter == 2 && GameCanvas.stage == 10)
            {
                addEntity((byte) 15, (short) 117, (short) 780);
                addEntity((byte) 18, (short) 158, (short) 810);
                if (!artifacted)
                addEntity((byte) 22, (short) 195, (short) 835);
                addEntity((byte) 20, (short) 70, (short) 797);
                addEntity((byte) 45, (short) 205, (short) 795);
            }

            if (GameCanvas.chapter == 2)
            {
                if (GameCanvas.stage == 1)
                {
                    addEntity((byte) 20, (short) 315, (short) 220);
                }
                if (GameCanvas.stage == 4)
                {
                    addEntity((byte) 20, (short) 505, (short) 340);
                }
                if (GameCanvas.stage == 7)
                {
                    addEntity((byte) 20, (short) 95, (short) 525);
                }
            }
            // The last room is never decorated. Rooms under 7 cells in either side are skipped so
            // that width - 6 stays at least 1.
            for (int room = 0; room < Dungeon.roomCount - 1; room++) {
                if (Dungeon.roomWidth[room] < 7 || Dungeon.roomHeight[room] < 7)
                    continue;
                if ((room & 3) == 0)
                {
                    // The entity is kept 3 cells in from each wall. For a room 10 wide at left 4,
                    // x is 112 plus a random offset below 64.
                    spawnSlot = addEntity((byte) 14, (short)((Dungeon.roomLeft[room] + 3 << 4) + randomInt(Dungeon.roomWidth[room] - 6 << 4)), (short)((Dungeon.roomTop[room] + 3 << 4) + randomInt(Dungeon.roomHeight[room] - 6 << 4)));
                    baseFrame[spawnSlot] = (byte)randomInt(3);
                    continue;
                }
                if ((room & 3) == 1)
                {
                    if (GameCanvas.chapter == 1)
                    {
                        addEntity((byte) 25, (short)((Dungeon.roomLeft[room] + 3 << 4) + randomInt(Dungeon.roomWidth[room] - 6 << 4)), (short)((Dungeon.roomTop[room] + 3 << 4) + randomInt(Dungeon.roomHeight[room] - 6 << 4)));
                    }
                    continue;
                }
                if ((room & 3) == 2)
                {
                    if (room == 6)
                    {
                        addEntity((byte) 28, (short)((Dungeon.roomLeft[room] + 3 << 4) + randomInt(Dungeon.roomWidth[room] - 6 << 4)), (short)((Dungeon.roomTop[room] + 3 << 4) + randomInt(Dungeon.roomHeight[room] - 6 << 4)));
                    } else
                    {
                        spawnSlot = addEntity((byte) 26, (short)((Dungeon.roomLeft[room] + 3 << 4) + randomInt(Dungeon.roomWidth[room] - 6 << 4)), (short)((Dungeon.roomTop[room] + 3 << 4) + randomInt(Dungeon.roomHeight[room] - 6 << 4)));
                        enemyPhase[spawnSlot] = 0;
                    }
                } else if (room == 7)
                {
                    int fn;
                    if ((GameCanvas.stage & 1) == 0)
                    fn = 43;
                    else
                    fn = 48;
                    // Five passes of four give 20 entities, with animation offsets 0, 12, 20 and
                    // 35.
                    for (int i = 0; i < 5; i++)
                    {
                        flockSlot = addEntity((byte) fn, (short)(Dungeon.roomLeft[room] + randomInt(Dungeon.roomWidth[room] - 1) << 4), (short)((Dungeon.roomTop[room] + 1) + randomInt(Dungeon.roomHeight[room] - 2) << 4));
                        animOffset[flockSlot] = 0;
                        flockSlot = addEntity((byte) fn, (short)(Dungeon.roomLeft[room] + randomInt(Dungeon.roomWidth[room] - 1) << 4), (short)((Dungeon.roomTop[room] + 1) + randomInt(Dungeon.roomHeight[room] - 2) << 4));
                        animOffset[flockSlot] = 12;
                        flockSlot = addEntity((byte) fn, (short)(Dungeon.roomLeft[room] + randomInt(Dungeon.roomWidth[room] - 1) << 4), (short)((Dungeon.roomTop[room] + 1) + randomInt(Dungeon.roomHeight[room] - 2) << 4));
                        animOffset[flockSlot] = 20;
                        flockSlot = addEntity((byte) fn, (short)(Dungeon.roomLeft[room] + randomInt(Dungeon.roomWidth[room] - 1) << 4), (short)((Dungeon.roomTop[room] + 1) + randomInt(Dungeon.roomHeight[room] - 2) << 4));
                        animOffset[flockSlot] = 35;
                    }

                }
            }

        }
        // The generator is reseeded from the clock on every load, from the resource or not.
        rng.setSeed(System.currentTimeMillis());
    }

    public int addEntity(byte kind, short x, short y) {
        try
        {
            int slotId = 0;
            int k1 = 0;
            // Type 100 marks a free slot; the first free slot is taken and all its per-entity
            // fields are reset.
            for (k1 = 0; k1 < 200; k1++)
            {
                if (entityTypes2[k1] != 100)
                    continue;
                entityTypes2[k1] = kind;
                enemyFrame[k1] = 0;
                posX[k1] = x;
                posY[k1] = y;
                enemyLives[k1] = 0;
                enemyOwner[k1] = 0;
                animOffset[k1] = 0;
                enemyPhase[k1] = 0;
                baseFrame[k1] = 0;
                if (kind > 0 && kind < 14)
                {
                    // Difficulty scales the table value: at 0 (50%) a value of 40 becomes 20, and
                    // at 1 it is unchanged.
                    hitPoints[k1] = (short)(hpByDifficulty[difficulty] * statTable[kind - 1][0][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] / 100);
                }
                if (kind == 14)
                {
                    hitPoints[k1] = 5;
                }
                damageTaken[k1] = 0;
                cooldown[k1] = 0;
                entityCellIndex[k1] = 0;
                itemCount[k1] = 0;
                break;
            }

            int newKind = hpCosts[kind];

            // keep entityIds ordered by the hpCosts value of each entity's kind
            int position = 0;
            // Stable insert: an entity goes after every existing entry whose kind has an equal or
            // lower hpCosts value, so equal-cost entities keep their order of arrival.
            for (position = 0; position < entityCount && newKind >= hpCosts[entityTypes2[entityIds[position]]]; position++);
            for (int k = entityCount; k > position; k--)
                entityIds[k] = entityIds[k - 1];

            entityIds[position] = (short)k1;
            entityCount++;
            return k1;
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    public void removeEntity(int index) {
        // index is a position in entityIds, not a slot. Later entries shift left to keep the
        // order, and the slot is freed by marking it type 100.
        short slot = entityIds[index];

        for (int i = index; i < entityCount - 1; i++)
            entityIds[i] = entityIds[i + 1];

        entityCount--;
        entityTypes2[slot] = 100;
    }

    public void removeByType(int type) {
        // Only the first matching entity in list order is removed.
        for (int i = 0; i < entityCount; i++) {
            if (entityTypes2[entityIds[i]] == type) {
                removeEntity(i);
                break;
            }
        }

    }

    public static byte difficulty = 1;
    static final short[][] palette = {
        {
            200, 215, 342, 805
        }, {
            90, 373, 224, 134
        }, {
            230, 425, 25, 855
        }, {
            825, 115, 55, 246
        }, {
            455, 550, 247, 225
        }, {
            463, 388, 71, 255
        }
    };
    static final byte artifactTimer[] = new byte[6];
    static boolean artifacted = false;
    static final int hpByDifficulty[] = {50, 100, 150};
    public static final short slotValues[] = new short[20];
    public static int alertLevel = 0;
    public static byte armorValue = 0;
    public static byte baseDamage = 0;
    public static byte damageSpread = 2;
    public static boolean bonusActive = false;
    public static boolean animating = false;
    public static byte selectedIndex = -1;
    public boolean dirty = false;
    boolean hidden;
    boolean isVisible = false;
    public static boolean gameOver = false;
    static final byte altValues[][] = new byte[8][8];
    int counter = 0;
    boolean hasTarget = false;
    static final Random rng = new Random();
    boolean active = true;
    public short entityIds[] = new short[200];
    public byte entityTypes2[] = new byte[200];
    public int posX[] = new int[200];
    public int posY[] = new int[200];
    public int enemyLives[] = new int[200];
    public int enemyOwner[] = new int[200];
    public byte baseFrame[] = new byte[200];
    public byte enemyFrame[] = new byte[200];
    public byte animOffset[] = new byte[200];
    public short hitPoints[] = new short[200];
    public byte damageTaken[] = new byte[200];
    public byte cooldown[] = new byte[200];
    public int entityCellIndex[] = new int[200];
    public byte enemyPhase[] = new byte[200];
    public byte itemCount[] = new byte[200];

    public int cellMap[][];
    public byte mapTypes[];
    public byte enemyCount[];
    public byte hpPercent[];
    public byte slotData[][];
    public byte activeEffects[][];
    public byte activeValues[][];
    public int hoverSprite;
    short [][][] statTable;
    byte [][] cellTable;
    int entityCount;
    short currentSlot;
    short focusIndex;
    byte[] bitmaskBuffer;
    static final int DIRS = 3;
    int[] hpCosts;
    int cursor;
    int spawnSlot;
    int spawnFlags;
    int flockSlot;
    byte[] headerBytes;
    byte[] curEffects;
    byte[] curValues;

}
