import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Per-frame game rules for the player and enemies. Per-entity arrays have 200 slots, and slot 0 is
 * always the player.
 */
public class GameLogic {

    public static byte diffLevel = 1;
    static final short legacyNearOneTwo[][] = {
        {200, 215, 342, 805}, {90, 373, 224, 134}, {230, 425, 25, 855}, {825, 115, 55, 246},
        {455, 550, 247, 225}, {463, 388, 71, 255}
    };
    static boolean isLangEN = false;
    static final int memoryLegacyNearOneTwo[] = {50, 100, 150};
    public static int barProgress = 0;
    public static long coinCount = 0L;
    public static final short chapParKills[] = new short[20];
    public static int advertTimer = 0;
    public static int[] memoryChapParTime = new int[5];
    public static byte stageEnd = 0;
    public static byte stageSubC = 1;
    public static byte maxStage = 1;
    public static boolean specialThrow3 = false;
    public static boolean specialTimer = false;
    public static boolean specialIsSet = false;
    public static boolean pauseWuxia = false;
    public static byte specialPressCount = -1;
    public static short noteCoinTimer = 0;
    public static int chapterHit = 0;
    public int[] coinNeedWuxia = new int[100];
    public byte playerType = 0;
    public Sprite fontBarImage = null;
    boolean fontBarTextWidth;
    boolean frozen;
    boolean isInFrozenRefreshCycle = false;
    byte memAddTimeByEnd = 25;
    int memCountDown = 0;
    byte chapterTime1232RefillTime = 0;
    byte specialBranchAddTime = 12;
    byte skipCount = 0;
    byte chapterTimePause = 0;
    static boolean isLockPosition = true;
    public static boolean gameEnded = false;
    static final int memoryChapStat_Level[] = {40, 70, 102};
    int retryCount = 0;
    boolean wuxiaFail = false;
    static byte bufferSKillId = -1;
    static byte wuxiaBuffIndex = -1;
    static final Random rangeRandom = new Random();
    boolean refreshMap = true;
    static short specialHeartData = 0;
    public byte[] fontCharacterId = new byte[200];
    public int[] worldX = new int[200];
    public int[] worldY = new int[200];
    public int[] fontZerouCamId = new int[200];
    public int[] fontEnemyZerouCamId = new int[200];
    public byte[] camDirection = new byte[200];
    public byte[] camGroupId = new byte[200];
    public byte[] camGroupFrameCount = new byte[200];
    public short[] unitHealth = new short[200];
    public byte[] damageTaken = new byte[200];
    public byte[] camGroup = new byte[200];
    public byte[][] tileData;
    public int[][] activeAbilityCharges;
    public int[][] skillCD;
    public byte[][][] frameData;
    public boolean[] slotFlags;
    public byte[][] level;
    public byte[] fontPerCycleLifeCount;
    public byte[] fontCycleLifeCount;
    public byte[] stageChapRemLifePer;
    public byte[][] slotData;
    public int specialPressTimeCounter;
    int oldSkillX;
    int oldSkillY;
    int fontFlyingDistanceX;
    int fontFlyingDistanceY;
    int skillCentreX;
    int skillCentreY;
    short[][][] counterSlowdownCharacters;
    byte[] fontPerCycleAttacking;
    byte[] enemySKillCD;
    byte[] BULLET_ANGLE_X;
    byte[] BULLET_ANGLE_Y;
    public byte[] cupGongUnlocked;
    byte[][] layerData;
    int unitType;
    int fontHitEnabledCam;
    int fontNeedRemovedId;
    boolean camMoveResult;
    boolean inRange;
    short specialIndex;
    short specialCounter;
    int fontRange;
    int fontRange2;
    Image cachedImage;
    byte[] byteBuffer;
    int[][] gridData;
    static final int maxWuxiaY = 3;
    int[] wuxiaY;
    int currentTimeCount;
    int currentTimeCount1;
    boolean skillActive;
    int fontId;
    int n_bigSkillNeedSSpeedX;
    int fontGoalID;
    int unitCharacterID;
    int unitSkillType;

    public void updateGame() {

        isInFrozenRefreshCycle = false;
        
        // This check runs once per frame, so only one threshold is passed per frame. stageSubC
        // starts at 1 and indexes a 100-entry table, which bounds how far it can grow.
        if (coinCount >= coinNeedWuxia[stageSubC - 1]) {
            stageSubC++;
            advertTimer = memoryChapParTime[4];
            chapterTimePause = 20;
            stageEnd += 5;
            retryCount = 1;
            wuxiaFail = true;
            // Per-stage index is (chapter - 1) * 10 + stage - 1. Chapter 2 stage 3 gives 12. The
            // 20-entry arrays fit chapters 1-2 and stages 1-10.
            chapParKills[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]++;
            GameCanvas.button.activate(4);
        }
        if (advertTimer <= 0) {
            GameCanvas.resultType = 2;
            GameCanvas.screenId = 8;
            GameCanvas.resultPending = true;
            advertTimer = 0;
            return;
        }
        if (noteCoinTimer > 0) {
            noteCoinTimer--;
            if (noteCoinTimer == 0) {
                specialPressCount = -1;
            }
        }
        // With specialBranchAddTime at 12, skipCount runs 0..12, so this gains 1 every 13 frames.
        // specialPressCount 4 (only when unlocked) adds 8 more and 5 adds 2. Example: 15 + 1 + 8 =
        // 24, clamped to 20.
        if (chapterTimePause < 20) {
            if (skipCount >= specialBranchAddTime) {
                skipCount = 0;
                chapterTimePause++;
                if (specialPressCount == 4 && !isLockPosition) {
                    chapterTimePause += 8;
                }
                if (specialPressCount == 5) {
                    chapterTimePause += 2;
                }
                if (chapterTimePause > 20) {
                    chapterTimePause = 20;
                }
            } else {
                skipCount++;
            }
        }
        // Refill needs more than memAddTimeByEnd consecutive idle frames: not moving, not frozen,
        // no special set. Any of those resets the count. Example with a maximum of 100,
        // specialPressCount 6 and no refill time: +20 on every 26th idle frame, capped at 100.
        if (chapterTime1232RefillTime > 0 || specialPressCount == 6) {
            if (fontBarTextWidth || frozen || specialIsSet) {
                memCountDown = 0;
            } else {
                memCountDown++;
                if (memCountDown > memAddTimeByEnd) {
                    if (advertTimer < memoryChapParTime[4]) {
                        advertTimer += chapterTime1232RefillTime;
                        if (specialPressCount == 6) {
                            advertTimer += memoryChapParTime[4] / 5;
                        }
                        if (advertTimer > memoryChapParTime[4]) {
                            advertTimer = memoryChapParTime[4];
                        }
                    }
                    memCountDown = 0;
                }
            }
        }
        // With chapterHit set to 30, the remainder reaches 0 at 25, 20, 15, 10, 5 and 0: six
        // drains of stage / 5 + 1. That is 1 for stages 1-4, 2 for 5-9 and 3 for stage 10. The
        // label appears even while paused, but nothing is subtracted.
        if (chapterHit > 0) {
            chapterHit--;
            if (chapterHit % 5 == 0) {
                if (!GameCanvas.paused) {
                    advertTimer -= (GameCanvas.stage / 5) + 1;
                }
                addLabel(0, "-" + (GameCanvas.stage / 5 + 1), 0x00ff00);
            }
        }
        fontRange = unitRangeCameraRow(0);

        // System.gc runs before each image load to free memory first. A failed load is ignored,
        // leaving that icon as it was. Any of the four dialog flags moves play to chapter 2.
        if (gameEnded && isOutOfBounds() && GameCanvas.doneFlags[0][0]) {
            gameEnded = false;
            specialPressTimeCounter = -1;
            refreshMap = true;
            GameCanvas.finished = false;
            if (GameCanvas.dialogFlags[1][0] || GameCanvas.dialogFlags[1][1] || GameCanvas.dialogFlags[1][2] || GameCanvas.dialogFlags[1][3]) {
                GameCanvas.chapter = 2;
            }
            GameCanvas.screenId = 23;
            Dungeon.canvas.releaseSprites();
            try {
                System.gc();
                Dungeon.canvas.iconFive = Image.createImage("/t_map1.png");
                System.gc();
                Dungeon.canvas.iconSix = Image.createImage("/t_map2.png");
            } catch (Exception ioexception) {
            }
            GameCanvas.button.activate(2);
            wuxiaBuffIndex = 2;
            return;
        }
        if (!gameEnded && isInAttackRange()) {
            // Stores remaining life as a whole percentage before saving. 7 left of 20 gives 35. A
            // zero total would throw ArithmeticException.
            stageChapRemLifePer[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = (byte) (((100 * fontCycleLifeCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]) / fontPerCycleLifeCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]));
            os_saveRecord();
            onDefeat();

            return;
        }

        if (!gameEnded && GameCanvas.stage != 10 && isNearTarget()) {
            boolean needWuxia = false;

            if (GameCanvas.stage == 3 && GameCanvas.chapter == 1 && !GameCanvas.doneFlags[5][0]) {
                GameCanvas.controller.playSound(56);
                needWuxia = true;
            }

            boolean notHave = false;

            // slotData must have at least 22 rows. notHave becomes true if any of them passes
            // isSpecialHeader.
            for (int i = 0; i < 22; i++) {
                if (isSpecialHeader(slotData[i])) {
                    notHave = true;
                }
            }

            if (GameCanvas.stage == 7 && GameCanvas.chapter == 2 && !notHave && !GameCanvas.consumeEntry(8, 0, false)) {
                GameCanvas.controller.playSound(57);
                needWuxia = true;
            }
            
            if (GameCanvas.stage == 9 && GameCanvas.chapter == 1 && GameCanvas.doneFlags[2][2] && !GameCanvas.consumeEntry(8, 1, false) && !GameCanvas.doneFlags[1][1]) {
                GameCanvas.controller.playSound(13);
                needWuxia = true;
            }
            // The scripted stops return before anything is saved or advanced, so the stage stays
            // open and the cursor is placed near the exit.
            if (needWuxia == true) {
                GameCanvas.bannerY = 42;
                GameCanvas.finished = false;
                GameCanvas.screenId = 25;
                specialPressTimeCounter = -2;
                setCursorPosition(MapView.exitX - 16, MapView.exitY - 1);
                return;
            }
            refreshMap = true;
            if (GameCanvas.stage < 10) {
                stageChapRemLifePer[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = (byte) (((100 * fontCycleLifeCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]) / fontPerCycleLifeCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]));
                os_saveRecord();
                advanceTurn();
                // This reads stage after advanceTurn, so maxStage records the stage that call
                // leaves behind.
                if (maxStage < GameCanvas.stage) {
                    maxStage = (byte) GameCanvas.stage;
                }
            }

            GameCanvas.screenId = 7;

            return;
        }

        // Tile under the player
        currentTimeCount = worldX[0] + (readCollisionByte(playerType, fontRange, 0) + readCollisionByte(playerType, fontRange, 2) >> 1);
        currentTimeCount += 16;
        currentTimeCount1 = worldY[0] + (readCollisionByte(playerType, fontRange, 0) + readCollisionByte(playerType, fontRange, 2) >> 1);
        currentTimeCount1 += 16;
        fontId = MapView.getTileType(currentTimeCount, currentTimeCount1);
        // Tile type 3 drains 2 every 16 frames outside chapter 1, unless specialPressCount is 0 or
        // slot 1 is active. In chapter 1 it only raises specialThrow3.
        if (fontId == 3) {
            if (GameCanvas.chapter == 1) {
                specialThrow3 = true;
            } else if ((specialPressCount != 0) && ((GameCanvas.frame & 15) == 0)
                    && !isSlotActive(slotData[1])) {
                if (!GameCanvas.paused) {
                    advertTimer -= 2;
                }
                addLabel(0, "-" + 2, 0xff << 16);
            }
        } else {
            specialThrow3 = false;
        }
        // For 17 frames the player's camGroupFrameCount counts 0..16 instead of the player moving.
        // It is reset to 0 when the hold ends.
        if (pauseWuxia) {
            if (camGroupFrameCount[0] < 16) {
                camGroupFrameCount[0]++;
            } else {
                camGroupFrameCount[0] = 0;
                pauseWuxia = false;
            }
        } else {
            if (fontBarTextWidth && !frozen && !specialIsSet) {
                camMove();
                // Moving twice in one frame doubles the player's speed under this special.
                if (specialPressCount == 5) {
                    camMove();
                }
            } else if (frozen) {
                fontBarTextWidth = false;
                markTime();
            } else {
                camDirection[fontHitEnabledCam] = 0;
            }
        }
    }

    /**
     * Updates the single enemy at fontHitEnabledCam against the player in slot 0. Both box rows
     * are computed before the early return.
     */
    public void updateEnemies() {

        fontRange = unitRangeCameraRow(0);
        fontRange2 = unitRangeCameraRow(fontHitEnabledCam);

        if (gameEnded) {
            return;
        }
        
        // Hits from a frozen state land only while isInFrozenRefreshCycle is set. updateGame
        // clears it every frame and it is cleared here after one hit, so each setting gives at
        // most one hit. When unlocked, the hit also needs slotData[0][0] == -1.
        if (frozen && isInFrozenRefreshCycle && (isLockPosition && collidesWithSolidTile(fontHitEnabledCam, true) || !isLockPosition && slotData[0][0] == -1 && collidesWithSolidTile(fontHitEnabledCam, true))) {
            zerouWuxiHitEnemy(unitType, fontHitEnabledCam);
            isInFrozenRefreshCycle = false;
        }
        
        // Coins are paid only while this stage's chapParKills is below 3.
        if (unitHealth[fontHitEnabledCam] <= 0) {

            int n_freezeNum = ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1);

            if (chapParKills[n_freezeNum] < 3) {
                coinCount += counterSlowdownCharacters[unitType - 1][5][n_freezeNum];// Killed enemy adds coins
            }

            // A value of 1 marks a child spawned by a type 13 unit. Its death lowers the parent's
            // live-child count (never below 0) and leaves the stage life count untouched.
            if (fontZerouCamId[fontHitEnabledCam] == 1) {
                if (fontZerouCamId[fontEnemyZerouCamId[fontHitEnabledCam]] > 0) {
                    fontZerouCamId[fontEnemyZerouCamId[fontHitEnabledCam]]--;
                }
            } else {
                fontGoalID = (GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1;
                fontCycleLifeCount[fontGoalID]--;
                stageChapRemLifePer[fontGoalID] = (byte) (((100 * fontCycleLifeCount[fontGoalID]) / fontPerCycleLifeCount[fontGoalID]));
            }

            int deadType = fontCharacterId[fontHitEnabledCam];

            if (deadType == 3 && GameCanvas.doneFlags[2][3] && GameCanvas.merchantCount < 10) {
                GameCanvas.merchantCount++;

                clearLabels();

                addLabel(0, GameCanvas.messages[157] + GameCanvas.merchantCount, (GameCanvas.merchantCount < 10) ? 0xffffff : 0x50ff50);
            }

            // This counter is capped at 200 in chapter 2. A label appears every 10 kills counted
            // from totalEnemyKilledMemory.
            if (GameCanvas.chapter == 2 && GameCanvas.totalEnemyKilled < 200) {
                GameCanvas.totalEnemyKilled++;
                int enemiesKilled = GameCanvas.totalEnemyKilled - GameCanvas.totalEnemyKilledMemory;

                if (enemiesKilled % 10 == 0) {
                    addLabel(0, enemiesKilled + GameCanvas.messages[178], 0xffffff);
                }
            }

            removeEntity(fontNeedRemovedId);
            fontNeedRemovedId--;

            // The saved type is written back after removeEntity, so the drop and boss checks below
            // read the dead unit's type whatever removeEntity did to the slot.
            fontCharacterId[fontHitEnabledCam] = (byte) deadType;

            if (deadType != 12 && deadType != 2 && deadType != 8) {
                fontId = addEntity((byte) 44, (short) (worldX[fontHitEnabledCam] + ((readCollisionByte(unitType, fontRange2, 0) + readCollisionByte(unitType, fontRange2, 2)) >> 1) - 5), (short) (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1) + 4));
            } else if (deadType == 8) {
                for (int k1 = 0; k1 < 5; k1++) {
                    fontId = addEntity((byte) 44, (short) (worldX[fontHitEnabledCam] + randomInt((readCollisionByte(unitType, fontRange2, 0) + readCollisionByte(unitType, fontRange2, 2)) >> 1)), (short) (worldY[fontHitEnabledCam] + randomInt((readCollisionByte(unitType, fontRange2, 1) + readCollisionByte(unitType, fontRange2, 3)) >> 1)));
                    camDirection[fontId] = 4;
                }
            }
            if (deadType == 5 || deadType == 4 || deadType == 3) {
                camDirection[fontId] = 3;
            } else if (deadType == 11) {
                camDirection[fontId] = 4;
            } else if (deadType == 12) {
                addEntity((byte) 37, (short) (worldX[fontHitEnabledCam] + ((readCollisionByte(unitType, fontRange2, 0) + readCollisionByte(unitType, fontRange2, 2)) >> 1)), (short) (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 3) - 4));
            } else if (deadType == 2) {
                addEntity((byte) 38, (short) (worldX[fontHitEnabledCam] + ((readCollisionByte(unitType, fontRange2, 0) + readCollisionByte(unitType, fontRange2, 2)) >> 1)), (short) (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 3) - 4));
            } else {
                camDirection[fontId] = (byte) randomInt(2);
            }
            // Types 3..7 have a 52% chance, since randomInt(100) < 52 covers 0..51.
            if (unitType >= 3 && unitType <= 7 && randomInt(100) < 52) {
                trySpawnUnit(fontHitEnabledCam);
            }
            if (fontCharacterId[fontHitEnabledCam] == 9) {
                GameCanvas.button.activate(4);
                GameCanvas.sumAll();
                GameCanvas.buildPassword();
                GameCanvas.bannerY = 42;
                GameCanvas.screenId = 27;
                GameCanvas.finished = false;
                GameCanvas.doneFlags[8][1] = true;
            } else if (fontCharacterId[fontHitEnabledCam] == 8) {
                GameCanvas.button.activate(4);
                GameCanvas.dialogFlags[1][0] = true;
                GameCanvas.doneFlags[6][0] = true;
                GameCanvas.doneFlags[7][1] = true;
                GameCanvas.dialogFlags[0][3] = false;
                clearEntry();

                initStats();

                GameCanvas.bannerY = 42;
                // Setting the type to 100 stops this branch from running again for the same slot.
                fontCharacterId[fontHitEnabledCam] = 100;
            }
            return;
        } else if (unitType == 3 && unitHealth[fontHitEnabledCam] < memoryLegacyNearOneTwo[diffLevel] * counterSlowdownCharacters[unitType - 1][0][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] / 100 && (GameCanvas.frame & 15) == 0) {
            unitHealth[fontHitEnabledCam]++;
            addLabel(fontHitEnabledCam, "+1", 0xff);
        }
        // Bosses trigger their encounter once the player comes close
        if (((unitType == 8 && !GameCanvas.doneFlags[7][0])
                || (unitType == 9 && !GameCanvas.doneFlags[8][0]))
                && ((oldSkillX + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                * (oldSkillX + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                + (oldSkillY + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))
                * (oldSkillY + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))) < 6000) {
            // Each boss triggers its encounter only once, guarded by its doneFlags entry. The test
            // uses the saved oldSkill position, and 6000 squared is about 77 pixels.
            if (unitType == 8) {
                GameCanvas.bannerY = 42;
                GameCanvas.button.activate(3);
                bufferSKillId = 3;
                wuxiaBuffIndex = 3;
                GameCanvas.doneFlags[7][0] = true;
                GameCanvas.controller.playSound(37);
            } else {
                GameCanvas.bannerY = 42;
                GameCanvas.button.activate(3);
                bufferSKillId = 3;
                wuxiaBuffIndex = 3;
                GameCanvas.doneFlags[8][0] = true;
                GameCanvas.controller.playSound(38);
            }
            GameCanvas.finished = false;
            GameCanvas.screenId = 25;
        }
        if (unitType == 13) {
            // For this type, damageTaken works as a frame timer. The frame cycles 0, 1, 2,
            // advancing every 8 ticks.
            camDirection[fontHitEnabledCam] = (byte) ((damageTaken[fontHitEnabledCam] >> 3) % 3);

            damageTaken[fontHitEnabledCam]++;

            if (damageTaken[fontHitEnabledCam] >= fontPerCycleAttacking[unitType]) {
                damageTaken[fontHitEnabledCam] = 0;

                // A type 13 unit keeps at most 5 live children. Each child is tagged with 1 and
                // the parent's index, which the death handling above relies on.
                if (fontZerouCamId[fontHitEnabledCam] < 5) {
                    int id = addEntity((byte) 1, (short) (worldX[fontHitEnabledCam] + readCollisionByte(unitType, 0, 0)), (short) (worldY[fontHitEnabledCam] + ((readCollisionByte(unitType, 0, 1) + readCollisionByte(unitType, 0, 3)))));
                    fontZerouCamId[id] = 1;
                    fontEnemyZerouCamId[id] = (byte) fontHitEnabledCam;
                    fontZerouCamId[fontHitEnabledCam]++;
                }

            }
            // This fires right after the reset above too, since 0 % 30 == 0. The projectile starts
            // at the unit's box centre and uses the velocity from computeVelocity.
            if (((damageTaken[fontHitEnabledCam] % 30) == 0) && isPathClear()) {
                oldSkillX = worldX[fontHitEnabledCam];
                oldSkillY = worldY[fontHitEnabledCam];

                updateFacing();

                fontFlyingDistanceX = (worldX[0] + ((readCollisionByte(playerType, fontRange, 0) + readCollisionByte(playerType, fontRange, 2)) >> 1));
                fontFlyingDistanceY = (worldY[0] + ((readCollisionByte(playerType, fontRange, 1) + readCollisionByte(playerType, fontRange, 3)) >> 1));
                skillCentreX = (worldX[fontHitEnabledCam] + ((readCollisionByte(unitType, 0, 0) + readCollisionByte(unitType, 0, 2)) >> 1));
                skillCentreY = (worldY[fontHitEnabledCam] + ((readCollisionByte(unitType, 0, 1) + readCollisionByte(unitType, 0, 3)) >> 1));

                computeVelocity(unitType, fontHitEnabledCam);

                int id = addEntity((byte) 36, (short) (worldX[fontHitEnabledCam] + ((readCollisionByte(unitType, 0, 0) + readCollisionByte(unitType, 0, 2)) >> 1)), (short) (worldY[fontHitEnabledCam] + ((readCollisionByte(unitType, 0, 1) + readCollisionByte(unitType, 0, 3)) >> 1)));
                fontZerouCamId[id] = unitCharacterID;
                fontEnemyZerouCamId[id] = unitSkillType;
            }
            return;
        } else if (unitType == 9) {
            if (barProgress < 250) {
                barProgress++;
            } else {
                // fontRange is replaced by the boss's direction here and keeps that value for the
                // rest of this call, including the player-box lookups in the switch below.
                fontRange = camDirection[fontHitEnabledCam];
                fontId = worldX[fontHitEnabledCam] + ((readCollisionByte(unitType, fontRange, 0) + readCollisionByte(unitType, fontRange, 2)) >> 1);
                n_bigSkillNeedSSpeedX = worldY[fontHitEnabledCam] + ((readCollisionByte(unitType, fontRange, 1) + readCollisionByte(unitType, fontRange, 3)) >> 1);
                for (int l1 = 0; l1 < 8; l1++) {
                    int i2 = addEntity((byte) 34, (short) fontId, (short) n_bigSkillNeedSSpeedX);
                    // Shifting left by 8 turns the angle table entries into fixed-point velocities
                    // with 8 fractional bits. barProgress is static, so every type 9 unit shares
                    // one volley timer of 251 calls.
                    fontZerouCamId[i2] = BULLET_ANGLE_X[l1] << 8;
                    fontEnemyZerouCamId[i2] = BULLET_ANGLE_Y[l1] << 8;
                }

                barProgress = 0;
            }
        }
        // camGroup is the unit's state: 0 wanders, 1 chases, 2 and 3 sidestep by turning forward
        // or backward through directions 0..3.
        switch (camGroup[fontHitEnabledCam]) {
            case 0:
                if (randomInt(20) == 0) {
                    camGroupId[fontHitEnabledCam] = (byte) randomInt(4);
                }
                camMove();
                if (!camMoveResult) {
                    camGroupId[fontHitEnabledCam] = (byte) randomInt(4);
                }
                // Wander switches to chase within 12000 squared (about 110 pixels) with a clear
                // path. It measures from the saved oldSkill position, while chase measures from
                // the current one.
                if (((oldSkillX + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        * (oldSkillX + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        + (oldSkillY + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))
                        * (oldSkillY + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))) < 12000
                        && isPathClear()) {
                    camGroup[fontHitEnabledCam] = 1;
                    updateFacing();
                }
                return;

            case 1:
                if (((worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        * (worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        + (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))
                        * (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))) > 12000) {
                    camGroup[fontHitEnabledCam] = 0;
                    return;
                }
                if (!isPathClear()) {
                    camGroup[fontHitEnabledCam] = 0;
                    return;
                }
                // Squared distance to the player
                int distSq = (worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        * (worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        + (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))
                        * (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)));
                if (unitType >= 11 && unitType <= 12) {
                    if (distSq > 6000) {
                        camGroupFrameCount[fontHitEnabledCam]++;
                        // Ranged units farther than 6000 re-aim on every third frame. When
                        // blocked, they pick a sidestep state at random.
                        if (camGroupFrameCount[fontHitEnabledCam] > 2) {
                            camGroupFrameCount[fontHitEnabledCam] = 0;
                            oldSkillX = worldX[fontHitEnabledCam];
                            oldSkillY = worldY[fontHitEnabledCam];
                            updateFacing();
                        }
                        camMove();
                        if (!camMoveResult) {
                            if (randomInt(2) == 0) {
                                camGroupId[fontHitEnabledCam]++;
                                if (camGroupId[fontHitEnabledCam] >= 4) {
                                    camGroupId[fontHitEnabledCam] = 0;
                                }
                                camGroup[fontHitEnabledCam] = 2;
                            } else {
                                camGroupId[fontHitEnabledCam]--;
                                if (camGroupId[fontHitEnabledCam] <= 0) {
                                    camGroupId[fontHitEnabledCam] = 3;
                                }
                                camGroup[fontHitEnabledCam] = 3;
                            }
                            camGroupFrameCount[fontHitEnabledCam] = 0;
                        }
                        return;
                    }
                    // Re-aim just before the attack counter reaches the end of its doubled cycle.
                    if (damageTaken[fontHitEnabledCam] >= fontPerCycleAttacking[unitType - 1] * 2 - 1) {
                        oldSkillX = worldX[fontHitEnabledCam];
                        oldSkillY = worldY[fontHitEnabledCam];
                        updateFacing();
                    }
                    attackLoop(true);
                } else {
                    // Melee types from 3 up, except 10. Bosses 8 and 9 farther than 2000 squared
                    // (about 45 pixels) use the ranged attack on one call in four by setting
                    // unitType to 12 for that one call. unitType must be restored before the 8/9
                    // check just below, or that check would be skipped.
                    if (unitType >= 3 && unitType != 10) {
                        int savedType = unitType;
                        if (unitType != 8 && unitType != 9) {
                            updateAttackHit();
                        } else if (distSq > 2000) {
                            if (randomInt(4) == 0) {
                                unitType = 12;
                                attackLoop(false);
                                unitType = savedType;
                            }
                        } else {
                            updateAttackHit();
                        }
                        if (unitType == 8 || unitType == 9) {
                            if (unitType == 9 && randomInt(30) == 1) {
                                int id = addEntity((byte) 37, (short) worldX[fontHitEnabledCam], (short) (worldY[fontHitEnabledCam] + 20));
                                camGroupFrameCount[id] = 0;
                                camDirection[id] = 0;
                            }
                            if (randomInt(50) == 0) {
                                for (int i = 0; i < 4; i++) {
                                    GameCanvas.mainMenu.stepAnimation();
                                    GameCanvas.mainMenu.refreshFrame();
                                }

                            }
                        }
                    } else {
                        damageTaken[fontHitEnabledCam]++;
                        // Contact damage fires only when the counter wraps to 0. With a cycle
                        // value of 10 it counts 0..10, so damage lands once every 11 frames of
                        // overlap. The box test allows 3 pixels of slack.
                        if (damageTaken[fontHitEnabledCam] > fontPerCycleAttacking[unitType - 1]) {
                            damageTaken[fontHitEnabledCam] = 0;
                        }
                        if (worldX[0] + readCollisionByte(playerType, fontRange, 0) - 3 < worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 2)
                                && worldX[0] + readCollisionByte(playerType, fontRange, 2) + 3 > worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0)
                                && worldY[0] + readCollisionByte(playerType, fontRange, 1) < worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 3)
                                && worldY[0] + readCollisionByte(playerType, fontRange, 3) + 3 > worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1)) {
                            if (damageTaken[fontHitEnabledCam] == 0) {
                                takeDamage(unitType);
                            }
                            // chapterHit is only restarted once the previous drain has finished,
                            // and not while specialPressCount is 1.
                            if (unitType != 10 && specialPressCount != 1 && chapterHit <= 0) {
                                chapterHit = 30;
                                addLabel(0, GameCanvas.messages[42], 0x00ff00);
                            }
                        }
                        // Contact units always move. Other units keep whatever inRange
                        // updateAttackHit left.
                        inRange = false;
                    }
                    if (!inRange) {
                        camMove();
                    }
                    if (!inRange && !camMoveResult) {
                        if (randomInt(2) == 0) {
                            camGroupId[fontHitEnabledCam]++;
                            if (camGroupId[fontHitEnabledCam] >= 4) {
                                camGroupId[fontHitEnabledCam] = 0;
                            }
                            camGroup[fontHitEnabledCam] = 2;
                        } else {
                            camGroupId[fontHitEnabledCam]--;
                            if (camGroupId[fontHitEnabledCam] <= 0) {
                                camGroupId[fontHitEnabledCam] = 3;
                            }
                            camGroup[fontHitEnabledCam] = 3;
                            camGroupFrameCount[fontHitEnabledCam] = 0;
                        }
                    } else if (camGroupFrameCount[fontHitEnabledCam] > 2) {
                        camGroupFrameCount[fontHitEnabledCam] = 0;
                        updateFacing();
                    }
                }
                return;

            case 2:
            case 3:
                if ((worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        * (worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0) - (worldX[0] + readCollisionByte(playerType, fontRange, 0)))
                        + (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1)))
                        * (worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1) - (worldY[0] + readCollisionByte(playerType, fontRange, 1))) > 12000) {
                    camGroup[fontHitEnabledCam] = 0;
                    camGroupFrameCount[fontHitEnabledCam] = 0;
                    return;
                }
                if (unitType >= 3 && unitType < 10) {
                    updateAttackHit();
                } else {
                    damageTaken[fontHitEnabledCam]++;
                    if (damageTaken[fontHitEnabledCam] > fontPerCycleAttacking[unitType - 1]) {
                        damageTaken[fontHitEnabledCam] = 0;
                    }
                    if (worldX[0] + readCollisionByte(playerType, fontRange, 0) - 3 < worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 2)
                            && worldX[0] + readCollisionByte(playerType, fontRange, 2) + 3 > worldX[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 0)
                            && worldY[0] + readCollisionByte(playerType, fontRange, 1) < worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 3)
                            && worldY[0] + readCollisionByte(playerType, fontRange, 3) + 3 > worldY[fontHitEnabledCam] + readCollisionByte(unitType, fontRange2, 1)
                            && damageTaken[fontHitEnabledCam] == 0) {
                        takeDamage(unitType);
                    }
                    inRange = false;
                }
                if (!inRange) {
                    camMove();
                }
                // When blocked early in a sidestep the unit turns again and stays in the sidestep.
                // Otherwise it re-aims and returns to chase.
                if (camGroupFrameCount[fontHitEnabledCam] <= 3 && !inRange) {
                    if (!camMoveResult) {
                        if (camGroup[fontHitEnabledCam] == 2) {
                            camGroupId[fontHitEnabledCam]++;
                            if (camGroupId[fontHitEnabledCam] >= 4) {
                                camGroupId[fontHitEnabledCam] = 0;
                            }
                        } else {
                            camGroupId[fontHitEnabledCam]--;
                            if (camGroupId[fontHitEnabledCam] <= 0) {
                                camGroupId[fontHitEnabledCam] = 3;
                            }
                        }
                        camGroupFrameCount[fontHitEnabledCam] = 0;
                    }
                    break;
                }
                updateFacing();
                camGroup[fontHitEnabledCam] = 1;
                camGroupFrameCount[fontHitEnabledCam] = 0;
                return;

            default:
                break;
        }
    }

}
