import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Main canvas and game thread. run() loads resources, then drives a fixed-rate state machine in
 * which state selects the screen and its input handler. Input arrives through clickFlag, keyCode
 * and dialogOpen.
 */
public class GameCanvas extends Canvas implements Runnable {
    boolean needsReset = false;
    private boolean firstMenuFrame = true;
    public boolean removeMessage = false;
    public static String[] text = null;
    public static boolean paused = false;
    static boolean clickFlag;
    static int keyCode;
    public int playTicks = 0;
    static boolean dialogOpen = false;
    static int repeatCount = 4;
    static int repeatValue = 0;
    static boolean running;
    static long tickStart;
    static int chapter = 1;
    static int level = 1;
    static int state;
    static boolean firstPlay = true;
    public static int activity = 0;
    /**
     * Rows differ in length, so the row decides which indexes are valid.
     */
    public static final boolean[][] questFlags = {{false, false, false, false, false, false},
            {false, false, false, false, false}, {false, false, false, false, false}, {false, false, false},
            {false, false, false, false}, {false, false, false}, {false, false, false, false}, {false, false},
            {false, false}, {false}, {false, false, false}};
    static short animStep = 0;
    static int timerValue;
    /**
     * One entry per chapter and level, indexed (chapter - 1) * 10 + level.
     */
    public static final boolean[] levelBonusTaken = new boolean[20];
    boolean pendingDialog = false;
    static TileMap tileMap = null;
    static Menu viewInfo = null;
    static World mapData = null;
    static MidiPlayer gameTimer = null;
    static int listScroll = 0;
    static int listCursor = 0;
    static int lastTick = 45;
    static byte leftCooldown = 3;
    static byte rightCooldown = 3;
    public static boolean confirmYes = false;
    /**
     * Also used as the state that some dialogs return to.
     */
    static byte lastColor = -1;
    static byte[] playerData;
    static byte[] extraData;
    public static byte[][] slotData = new byte[20][];
    public static byte currentSlot = 0;
    public static byte[][] slotBackup = new byte[20][];
    /**
     * Indexed [chapter - 1][levelCursor]; only the first entry of chapter 1 starts unlocked.
     */
    public static final boolean[][] unlockedLevels = {{true, false, false, false}, {false, false, false, false}};
    public static int levelCursor = 0;
    public static Image buttonImage = null;
    Image titleIllusImg = null;
    Image codeImg = null;
    Image loaderImg = null;
    Image menuImg = null;
    Image introImg = null;
    static String playerName = "";
    /**
     * One entry per save slot, chosen by slotChoice 0 or 1; a value above 0 marks an occupied
     * slot.
     */
    public static int[] savedSlots = new int[2];
    public byte slotChoice = 0;
    public int hintTimer = 0;
    public static int scoreValue = 0;
    public static int bestScore = 0;
    public static int bonusValue = 0;
    static char[] scoreText = new char[10];
    public byte rowIndex = 0;
    public byte nameRow = 0;
    public byte nameCol = 0;
    public int[] statsBefore = new int[5];
    int viewX;
    int viewY;
    int scrollSteps;
    int pairCursor = 0;
    int buyAmount;
    static int selectedItem = -1;
    int idleTicks = 0;

    // ==========================================
    // === GAME LOOP (frame lifecycle) ==========
    // ==========================================
    public void run() {
        // Any exception ends the thread silently, without reaching Dungeon.quit().
        try {
            running = true;
            clickFlag = false;
            dialogOpen = false;
            state = 35;
            removeMessage = true;
            // Images load one at a time with collection in between, and each is dropped once no
            // longer painted, to keep the heap small during start-up.
            System.gc();
            loaderImg = Image.createImage("/t_logo.png");
            // Each repaint and serviceRepaints pair forces the loading screen to paint now, with
            // activity as progress from 10 to 90.
            repaint(0, 0, 176, 204);
            serviceRepaints();
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
            loaderImg = null;
            System.gc();
            titleIllusImg = Image.createImage("/cornerleft.png");
            System.gc();
            codeImg = Image.createImage("/cornerright.png");
            System.gc();
            menuImg = Image.createImage("/t_title.png");
            state = 11;
            activity = 10;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            menuImg = null;
            System.gc();
            World.ready = true;
            activity = 25;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            System.gc();
            TileMap.ready = true;
            activity = 40;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            loadResources();
            activity = 60;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            System.gc();
            viewInfo = new Menu(this);
            activity = 75;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            System.gc();
            buttonImage = Image.createImage("/button.png");
            viewInfo.leftImage = Image.createImage("/menuleft.png");
            System.gc();
            viewInfo.rightImage = Image.createImage("/menuright.png");
            activity = 90;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            // Wait on the title screen until a key is pressed.
            while (!clickFlag) {
            }
            // Title music starts only after the key press.
            gameTimer = new MidiPlayer();
            gameTimer.play(0);
            World.musicTrack = 0;
            viewInfo.showPage(0);
            // clickFlag is cleared so the key that left the title does not also select a menu
            // entry.
            state = 2;
            clickFlag = false;
            repeatCount = 4;
            repeatValue = 0;
            while (running) {
                tickStart = System.currentTimeMillis();
                gameTimer.tick();
                // repeatValue wraps at 100, which is even, so the even/odd pacing test below stays
                // in step across the wrap.
                repeatValue++;
                if (repeatValue >= 100) {
                    repeatValue = 0;
                }
                // repeatCount debounces keys. Handlers set it to 4 after acting, and those that
                // test repeatCount == 0 ignore input for the next four ticks.
                if (repeatCount > 0) {
                    repeatCount--;
                }
                switch (state) {
                    case 0: {
                        if (mapData == null) {
                            continue;
                        }
                        // Before the level starts, and while the hero is above y 730, AutoX counts
                        // down each tick. Reaching 1 opens page 55 in state 25 and zeroes AutoX,
                        // so this fires once.
                        if (!World.levelStarted && mapData.AutoX > 0 && mapData.posY[0] < 730) {
                            mapData.AutoX--;
                            if (mapData.AutoX == 1) {
                                viewInfo.showPage(55);
                                lastTick = 42;
                                clickFlag = false;
                                state = 25;
                                mapData.dialogIndex = -2;
                                mapData.AutoX = 0;
                                World.winKeySeen = true;
                                continue;
                            }
                        }
                        // No input or camera work happens while the world is busy, and the
                        // continue also skips the frame repaint.
                        if (mapData.isBusy()) {
                            continue;
                        }
                        int frame = mapData.frameOf(0);
                        // Pick the first object of type 29, 30 or 50 that the hero's current frame touches.
                        for (int index = 0; index < mapData.objectCount; index++) {
                            short object = mapData.objects[index];
                            // Margins widen the object's box around its position. Type 50 uses a
                            // box from 4 to 29 pixels right of and 2 to 29 pixels below its
                            // position; the others span 6 before to 16 after.
                            int marginLeft = 6;
                            int marginRight = 16;
                            int marginTop = 6;
                            int marginBottom = 16;
                            if (mapData.objectTypes[object] == 50) {
                                marginLeft = -4;
                                marginRight = 29;
                                marginTop = -2;
                                marginBottom = 29;
                            }
                            // The hero is tested as a point: the horizontal middle of its current
                            // frame, with 2 pixels of slack each way, and 10 pixels below the
                            // frame's y offset.
                            if ((mapData.objectTypes[object] == 30 || mapData.objectTypes[object] == 29
                                    || mapData.objectTypes[object] == 50)
                                    && mapData.posX[0] + World.sprites[0].offsetX[frame]
                                    + (World.sprites[0].width[frame] >> 1) + 2 > mapData.posX[object] - marginLeft
                                    && mapData.posX[0] + World.sprites[0].offsetX[frame]
                                    + (World.sprites[0].width[frame] >> 1) - 2 < mapData.posX[object] + marginRight
                                    && mapData.posY[0] + World.sprites[0].offsetY[frame] + 10 > mapData.posY[object] - marginTop
                                    && mapData.posY[0] + World.sprites[0].offsetY[frame] + 10 < mapData.posY[object] + marginBottom) {
                                mapData.targetObject = object;
                                mapData.targetSlot = (short) index;
                                // The first match wins; targetObject is set here only when an
                                // object overlaps.
                                break;
                            }
                        }
                        if (playTicks < 5) {
                            playTicks++;
                        }
                        // moving is cleared every tick and set again only while a direction key is
                        // held, so releasing the key stops the hero.
                        mapData.moving = false;
                        if (clickFlag) {
                            if (keyCode == 10) {
                                repeatCount = 4;
                                keyCode = 0;
                                // The stats are snapshotted on entering the stat screen, so case 4
                                // limits refunds to points spent during this visit.
                                statsBefore = new int[5];
                                for (int stat = 0; stat < 5; stat++) {
                                    statsBefore[stat] = World.statLevels[stat];
                                }
                                state = 4;
                                continue;
                            }
                            if (keyCode == 11) {
                                repeatCount = 4;
                                listCursor = 0;
                                listScroll = 0;
                                idleTicks = 0;
                                keyCode = 0;
                                mapData.refreshInventory();
                                lastColor = 9;
                                state = 9;
                                continue;
                            }
                            if (keyCode == 32) {
                                repeatCount = 4;
                                keyCode = 0;
                                mapData.cycleItem(true);
                            }
                            if (keyCode == 33) {
                                repeatCount = 4;
                                keyCode = 0;
                                mapData.cycleItem(false);
                            }
                            if (keyCode == 9) {
                                mapData.dialogIndex = -1;
                                viewInfo.showPage(4);
                                state = 3;
                                clickFlag = false;
                            }
                            // Keys 1, 4, 2 and 3 set direction 2, 1, 0 and 3. They are ignored
                            // while input is locked, and during an attack only the direction
                            // changes.
                            if (keyCode == 1 && !World.inputLocked) {
                                mapData.direction[0] = 2;
                                if (!mapData.attacking) {
                                    mapData.moving = true;
                                }
                            }
                            if (keyCode == 6) {
                            }
                            if (keyCode == 4 && !World.inputLocked) {
                                mapData.direction[0] = 1;
                                if (!mapData.attacking) {
                                    mapData.moving = true;
                                }
                            }
                            if (keyCode == 8) {
                            }
                            if (keyCode == 2 && !World.inputLocked) {
                                mapData.direction[0] = 0;
                                if (!mapData.attacking) {
                                    mapData.moving = true;
                                }
                            }
                            if (keyCode == 7) {
                            }
                            if (keyCode == 3 && !World.inputLocked) {
                                mapData.direction[0] = 3;
                                if (!mapData.attacking) {
                                    mapData.moving = true;
                                }
                            }
                            // Key 16 acts on the first of these: a touched object, a chest, a
                            // door, a switch. Failing those, it starts an attack when the level
                            // has not started and no dialog is set.
                            if (keyCode == 16) {
                                repeatCount = 4;
                                mapData.moving = false;
                                if (mapData.targetObject > -1) {
                                    if (!mapData.interact()) {
                                        mapData.showMessage(0, text[55], 16776960);
                                        if (!World.levelStarted) {
                                            // In hard mode, an attack begun with at least 20
                                            // stamina also locks direction input.
                                            if (World.hardMode && mapData.stamina >= 20 && !mapData.attacking) {
                                                World.inputLocked = true;
                                            }
                                            mapData.attacking = true;
                                        }
                                    }
                                    clickFlag = false;
                                    keyCode = 0;
                                    // This break leaves the state switch, so the camera does not
                                    // follow on this tick.
                                    break;
                                }
                                if (mapData.chestIndex > -1) {
                                    clickFlag = false;
                                    keyCode = 0;
                                    mapData.objectState[mapData.chestIndex] = 1;
                                    mapData.objectFlags[mapData.chestIndex] = 1;
                                    if (mapData.chestContent[mapData.chestIndex] == 0) {
                                        mapData.giveItem((byte) 0);
                                    } else if (levelBonusTaken[(chapter - 1) * 10 + level]) {
                                        mapData.giveItem((byte) 0);
                                    } else {
                                        // Chest contents are shifted by 2 to give the item id;
                                        // content 0 always gives item 0.
                                        mapData.giveItem((byte) (mapData.chestContent[mapData.chestIndex] + 2));
                                        levelBonusTaken[(chapter - 1) * 10 + level] = true;
                                    }
                                    mapData.setVisible(mapData.chestIndex, false);
                                    mapData.chestIndex = -1;
                                    mapData.dialogIndex = -1;
                                } else if (mapData.doorIndex > -1) {
                                    mapData.openDoor();
                                    mapData.doorIndex = -1;
                                    clickFlag = false;
                                    keyCode = 0;
                                } else if (mapData.switchIndex > -1) {
                                    mapData.objectState[mapData.switchIndex] = 1;
                                    mapData.giveItem((byte) 0);
                                    mapData.setVisible(mapData.switchIndex, false);
                                    mapData.switchIndex = -1;
                                    keyCode = 0;
                                    clickFlag = false;
                                } else if (!World.levelStarted && mapData.dialogIndex <= -1) {
                                    if (World.hardMode && mapData.stamina >= 20 && !mapData.attacking) {
                                        World.inputLocked = true;
                                    }
                                    mapData.attacking = true;
                                }
                                if (mapData.dialogIndex > -1) {
                                    showDialog();
                                }
                            }
                        }
                        int hero = 0;
                        // viewX and viewY are the middle of the hero's frame bounds in screen
                        // coordinates (map position minus scroll).
                        viewX = mapData.posX[0] + (mapData.frameBounds(hero, mapData.objectState[0], 0)
                                + mapData.frameBounds(hero, mapData.objectState[0], 2) >> 1) - tileMap.scrollX;
                        viewY = mapData.posY[0] + (mapData.frameBounds(hero, mapData.objectState[0], 1)
                                + mapData.frameBounds(hero, mapData.objectState[0], 3) >> 1) - tileMap.scrollY;
                        // Scroll the map towards the hero, leading 30 pixels in the direction of movement.
                        if (!mapData.attacking) {
                            // The lead is set against the sign of the hero's push, placing the
                            // target 30 pixels off the screen center (88, 88) on each moving axis.
                            int leadX = 0;
                            int leadY = 0;
                            if (mapData.pushX[hero][mapData.direction[0]] > 0) {
                                leadX = -30;
                            } else if (mapData.pushX[hero][mapData.direction[0]] < 0) {
                                leadX = 30;
                            }
                            if (mapData.pushY[hero][mapData.direction[0]] > 0) {
                                leadY = -30;
                            } else if (mapData.pushY[hero][mapData.direction[0]] < 0) {
                                leadY = 30;
                            }
                            if (viewY > 88 + leadY) {
                                // One scroll call per 8 pixels of distance plus one, capped at 8;
                                // 42 pixels off gives 6 calls.
                                scrollSteps = viewY - 88 - leadY;
                                scrollSteps = (scrollSteps >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    tileMap.scrollDown();
                                }
                            } else if (viewY < 88 + leadY) {
                                scrollSteps = 88 + leadY - viewY;
                                scrollSteps = (scrollSteps >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    tileMap.scrollUp();
                                }
                            }
                            if (viewX > 78 + leadX) {
                                scrollSteps = viewX - 88 - 10 - leadX;
                                scrollSteps = (scrollSteps >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    tileMap.scrollRight();
                                }
                                // After scrolling right, this break skips the left check and
                                // leaves the state switch.
                                break;
                            }
                            if (viewX < 88 + leadX) {
                                scrollSteps = (88 + leadX - viewX >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    tileMap.scrollLeft();
                                }
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3:
                        if (clickFlag && repeatCount == 0) {
                            repeatCount = 4;
                            switch (viewInfo.selection()) {
                                case 10:
                                    lastTick = -150;
                                    viewY = 0;
                                    prepareMenu();
                                    // needsReset gates clearing data left by an earlier game
                                    // before a new one starts.
                                    if (needsReset) {
                                        clearData();
                                        resetStats();
                                        releaseImages();
                                    }
                                    System.gc();
                                    introImg = Image.createImage("/t_intro.png");
                                    viewInfo.showPage(5);
                                    state = 12;
                                    repeatCount = 4;
                                    break;
                                case 20:
                                    state = 0;
                                    break;
                                case 30:
                                    prepareMenu();
                                    mapData.loadSlot(0, true, true);
                                    mapData.loadSlot(1, true, true);
                                    // From the title menu the slot screen is state 15, and data
                                    // from an earlier game is released. From the in-game menu it
                                    // is state 14.
                                    if (state == 2) {
                                        state = 15;
                                        if (needsReset) {
                                            clearData();
                                            resetStats();
                                            releaseImages();
                                        }
                                        break;
                                    }
                                    state = 14;
                                    break;
                                case 40:
                                    viewInfo.showPage(0);
                                    state = 2;
                                    break;
                                case 50:
                                    // Clearing running ends the loop; the continue skips the last
                                    // repaint.
                                    running = false;
                                    continue;
                                case 60:
                                    state = 29;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 4:
                        if (clickFlag && repeatCount == 0) {
                            if (mapData.levelUpPending) {
                                mapData.statsChanged = true;
                            }
                            mapData.levelUpPending = false;
                            // While inputBlock is set, one press only clears it. repeatCount is
                            // not reset, so the next tick can take input again.
                            if (mapData.inputBlock > 0) {
                                mapData.inputBlock = 0;
                                continue;
                            }
                            repeatCount = 4;
                            if (keyCode == 1) {
                                rowIndex = computeSimulation(rowIndex, true);
                            }
                            if (keyCode == 2) {
                                rowIndex = computeSimulation(rowIndex, false);
                            }
                            // Points can only be taken back down to the level recorded when the
                            // screen opened, and never on the first play.
                            if (keyCode == 3 && !firstPlay && statsBefore[rowIndex] < World.statLevels[rowIndex]) {
                                World.statLevels[rowIndex]--;
                                // Lowering refunds the cost priced at the new, lower level, and
                                // raising charges the cost at the old level. For rows other than
                                // 4, a raise followed by a lower therefore nets zero.
                                World.Item5 += showPickupMessage(World.statLevels[rowIndex], rowIndex);
                                switch (rowIndex) {
                                    case 1:
                                        World.Skill2 = applySpear();
                                        World.Item2 = applyMace();
                                        break;
                                    case 2:
                                        World.baseItemId = unlockTitleMenu();
                                        break;
                                    // Row 4 moves two levels and Skill3 by 2 on each press.
                                    case 4:
                                        World.statLevels[4]--;
                                        World.Skill3 -= 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (keyCode == 4 && World.Item5 >= showPickupMessage(World.statLevels[rowIndex], rowIndex)) {
                                World.Item5 -= showPickupMessage(World.statLevels[rowIndex], rowIndex);
                                World.statLevels[rowIndex]++;
                                switch (rowIndex) {
                                    case 1:
                                        World.Skill2 = applySpear();
                                        World.Item2 = applyMace();
                                        break;
                                    case 2:
                                        if (mapData.inventory[1][0] != -1) {
                                            World.baseItemId = unlockTitleMenu();
                                        }
                                        break;
                                    case 4:
                                        World.statLevels[4]++;
                                        World.Skill3 += 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // On first play, the dialog press also runs splitCost and recomputes
                            // baseItemId. The tick then ends without leaving the screen.
                            if (dialogOpen) {
                                if (firstPlay) {
                                    splitCost();
                                    World.baseItemId = unlockTitleMenu();
                                }
                                continue;
                            }
                            // Key 10 leaves the screen; initList runs only when leaving on the
                            // first play.
                            if (keyCode == 10) {
                                rowIndex = 0;
                                if (firstPlay) {
                                    initList();
                                }
                                firstPlay = false;
                                state = 0;
                                keyCode = 0;
                            }
                        }
                        break;
                    case 5:
                    case 14:
                    case 15:
                        if (clickFlag && repeatCount == 0) {
                            if (keyCode == 33) {
                                if (state == 14) {
                                    viewInfo.showPage(4);
                                    state = 3;
                                } else {
                                    viewInfo.showPage(0);
                                    state = 2;
                                }
                            }
                            if (keyCode == 3) {
                                // In state 5, left and right choose hard or normal mode. In states
                                // 14 and 15 they pick slot 0 or 1.
                                if (state == 5 && !World.hardMode) {
                                    World.hardMode = true;
                                } else {
                                    slotChoice = 0;
                                }
                                repeatCount = 4;
                            }
                            if (keyCode == 4) {
                                if (state == 5 && World.hardMode) {
                                    World.hardMode = false;
                                } else {
                                    slotChoice = 1;
                                }
                                repeatCount = 4;
                            }
                            if (dialogOpen) {
                                repeatCount = 4;
                                if (state == 5) {
                                    state = 6;
                                    resetStats();
                                    applyOption(World.hardMode);
                                    continue;
                                }
                                // Loading from the title proceeds only when the chosen slot is
                                // occupied; an empty slot leaves the screen as it is.
                                if (state == 15 && savedSlots[slotChoice] > 0) {
                                    resetGame();
                                    firstPlay = false;
                                    mapData.loadSlot(slotChoice, true, false);
                                    resetStats();
                                    applyOption(World.hardMode);
                                    World.Skill2 = applySpear();
                                    World.Item2 = applyMace();
                                    initList();
                                    state = 0;
                                }
                                if (state == 14) {
                                    // An occupied slot asks for confirmation in state 19 first.
                                    if (savedSlots[slotChoice] > 0) {
                                        confirmYes = false;
                                        state = 19;
                                        clickFlag = false;
                                        continue;
                                    }
                                    mapData.loadSlot(slotChoice, false, false);
                                    hintTimer = 18;
                                    state = 0;
                                    clickFlag = false;
                                    repeatCount = 4;
                                    dialogOpen = false;
                                }
                                continue;
                            }
                        }
                        break;
                    case 6:
                        if (clickFlag && repeatCount == 0) {
                            repeatCount = 4;
                            if (keyCode == 33) {
                                state = 5;
                            }
                            // Rows wrap within 0..3 and columns within 0..6, matching the 4 x 7
                            // letter grid.
                            if (keyCode == 1) {
                                if (nameRow > 0) {
                                    nameRow--;
                                } else {
                                    nameRow = 3;
                                }
                            }
                            if (keyCode == 2) {
                                if (nameRow < 3) {
                                    nameRow++;
                                } else {
                                    nameRow = 0;
                                }
                            }
                            if (keyCode == 3) {
                                if (nameCol > 0) {
                                    nameCol--;
                                } else {
                                    nameCol = 6;
                                }
                            }
                            if (keyCode == 4) {
                                if (nameCol < 6) {
                                    nameCol++;
                                } else {
                                    nameCol = 0;
                                }
                            }
                            if (dialogOpen) {
                                // Cell 27 confirms the name, cell 26 deletes, the others are letters.
                                if (nameRow * 7 + nameCol == 27) {
                                    // An empty name cannot be confirmed; the press does nothing.
                                    if (playerName.length() > 0) {
                                        resetGame();
                                        splitCost();
                                        createPlayer();
                                        World.Skill2 = applySpear();
                                        World.Item2 = applyMace();
                                        World.baseItemId = unlockTitleMenu();
                                        state = 4;
                                    }
                                    break;
                                }
                                if (nameRow * 7 + nameCol == 26) {
                                    if (playerName.length() > 0) {
                                        playerName = playerName.substring(0, playerName.length() - 1);
                                    }
                                    break;
                                }
                                // Cells 0 to 25 map to 'A' + cell, e.g. row 2, column 3 is cell
                                // 17, 'R'. The name is capped at 8 letters, and further letter
                                // presses are ignored.
                                if (playerName.length() < 8) {
                                    playerName = playerName + (char) (65 + nameRow * 7 + nameCol);
                                }
                            }
                        }
                        break;
                    case 7:
                        tileMap.load(level);
                        mapData.loadLevel(level, true);
                        state = 0;
                        mapData.placeHero(true);
                        // enteredFromTop places the hero at the start point. Otherwise it goes to
                        // the exit, offset by frameBounds(0, 0, 0).
                        if (mapData.enteredFromTop) {
                            mapData.setPosition(TileMap.startX, TileMap.startY + 3 + 45);
                            break;
                        }
                        mapData.setPosition(TileMap.exitX - mapData.frameBounds(0, 0, 0), TileMap.exitY + 2 + 10);
                        break;
                    case 8:
                        Thread.sleep(50L);
                        // This state waits in 50 ms steps until activity passes 184.
                        if (activity > 184) {
                            mapData.saveState();
                            // A level finished with Skill3 at or below 0 clears its mark, and
                            // Skill3 is then refilled from statLevels[4].
                            if (World.Skill3 <= 0) {
                                mapData.levelMarks[(level - 1) % 3] = 0;
                            }
                            World.Skill3 = World.statLevels[4];
                            World.levelStarted = true;
                            tileMap.reset();
                            mapData.posX[0] = 60;
                            mapData.posY[0] = 310;
                            mapData.setVehicle(false);
                            tileMap.centerOn(1, 6);
                            state = 0;
                        }
                        break;
                    case 9:
                        if (leftCooldown > 0) {
                            leftCooldown--;
                        }
                        if (rightCooldown > 0) {
                            rightCooldown--;
                        }
                        if (clickFlag && repeatCount == 0) {
                            handleKeys();
                            continue;
                        }
                        break;
                    case 10:
                    case 16:
                    case 17:
                        if (leftCooldown > 0) {
                            leftCooldown--;
                        }
                        if (rightCooldown > 0) {
                            rightCooldown--;
                        }
                        if (clickFlag && repeatCount == 0) {
                            handleTrade();
                            continue;
                        }
                        break;
                    case 12:
                    case 26:
                        if (clickFlag) {
                            if (dialogOpen) {
                                if (state == 12) {
                                    state = 5;
                                } else {
                                    state = 34;
                                    clickFlag = false;
                                    viewInfo.showPage(71);
                                    gameTimer.play(5);
                                    viewY = -100;
                                }
                                dialogOpen = false;
                            }
                            if (keyCode == 1 && viewY > 0) {
                                viewY -= 4;
                            }
                            if (keyCode == 2 && viewY < viewInfo.lineCount - 4) {
                                viewY += 4;
                            }
                            keyCode = 0;
                            clickFlag = false;
                            repeatCount = 4;
                        }
                        break;
                    case 18:
                        if (clickFlag && repeatCount == 0) {
                            // Key 3 chooses yes and key 4 no; the choice takes effect on the
                            // dialog press.
                            if (keyCode == 3) {
                                repeatCount = 4;
                                confirmYes = true;
                            }
                            if (keyCode == 4) {
                                repeatCount = 4;
                                confirmYes = false;
                            }
                            if (dialogOpen) {
                                repeatCount = 4;
                                clickFlag = false;
                                dialogOpen = false;
                                // lastColor holds the state to return to after this dialog, and
                                // the action runs only on yes.
                                state = lastColor;
                                if (confirmYes) {
                                    confirmAction();
                                    idleTicks = 0;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (clickFlag && repeatCount == 0) {
                            if (keyCode == 3) {
                                repeatCount = 4;
                                confirmYes = true;
                            }
                            if (keyCode == 4) {
                                repeatCount = 4;
                                confirmYes = false;
                            }
                            if (dialogOpen) {
                                repeatCount = 4;
                                dialogOpen = false;
                                clickFlag = false;
                                if (confirmYes) {
                                    mapData.loadSlot(slotChoice, false, false);
                                    hintTimer = 18;
                                    state = 0;
                                    break;
                                }
                                state = 14;
                            }
                        }
                        break;
                    case 20:
                    case 21:
                    case 22:
                        if (clickFlag && dialogOpen) {
                            repeatCount = 4;
                            dialogOpen = false;
                            state = lastColor;
                        }
                        break;
                    case 23:
                        if (clickFlag && repeatCount == 0) {
                            switch (keyCode) {
                                case 3:
                                    // Moving to chapter 2 needs at least one chapter-2 level
                                    // unlocked; moving back to chapter 1 needs none unlocked.
                                    if (chapter < 2 && (unlockedLevels[1][0] || unlockedLevels[1][1]
                                            || unlockedLevels[1][2] || unlockedLevels[1][3])) {
                                        repeatCount = 4;
                                        chapter++;
                                    }
                                    break;
                                case 4:
                                    if (chapter > 1 && !unlockedLevels[1][0] && !unlockedLevels[1][1]
                                            && !unlockedLevels[1][2] && !unlockedLevels[1][3]) {
                                        repeatCount = 4;
                                        chapter--;
                                    }
                                    break;
                                case 16:
                                case 32:
                                    repeatCount = 4;
                                    keyCode = 0;
                                    state = 24;
                                    break;
                                case 33:
                                    repeatCount = 4;
                                    keyCode = 0;
                                    Dungeon.app.saveProgress();
                                    Dungeon.app.restartLevel();
                                    World.levelStarted = true;
                                    mapData.setPosition(160, 50);
                                    gameTimer.play(1);
                                    World.musicTrack = 1;
                                    state = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 24:
                        if (clickFlag && repeatCount == 0) {
                            switch (keyCode) {
                                case 1:
                                    // levelCursor runs from firstLevelIndex() to 4. Entry 4
                                    // returns to chapter selection.
                                    if (levelCursor > firstLevelIndex()) {
                                        repeatCount = 4;
                                        levelCursor--;
                                    }
                                    break;
                                case 2:
                                    if (levelCursor < 4) {
                                        repeatCount = 4;
                                        levelCursor++;
                                    }
                                    break;
                                case 16:
                                case 32:
                                    if (levelCursor == 4) {
                                        repeatCount = 4;
                                        state = 23;
                                        gameTimer.play(2);
                                        World.musicTrack = 2;
                                        break;
                                    }
                                    if (unlockedLevels[chapter - 1][levelCursor]) {
                                        // Cursor 0 to 3 maps to levels 1, 4, 7 and 10.
                                        level = levelCursor * 3 + 1;
                                        // The furthest chapter and level reached are tracked;
                                        // reaching a new chapter also resets the level record.
                                        if (World.maxChapter < chapter) {
                                            World.maxChapter = (byte) chapter;
                                            World.maxLevel = (byte) level;
                                        } else if (World.maxLevel < level) {
                                            World.maxLevel = (byte) level;
                                        }
                                        tileMap.load(level);
                                        mapData.loadLevel(level, true);
                                        mapData.placeHero(false);
                                        mapData.posX[0] = TileMap.startX;
                                        // The map is centered on the start tile (16-pixel tiles),
                                        // clamped to columns 1..40 and rows 1..45. For example,
                                        // startX 700 gives column 43, clamped to 40.
                                        int column = mapData.posX[0] >> 4;
                                        if (column <= 0) {
                                            column = 1;
                                        }
                                        if (column > 40) {
                                            column = 40;
                                        }
                                        mapData.posY[0] = TileMap.startY + 10;
                                        int row = mapData.posY[0] >> 4;
                                        if (row <= 0) {
                                            row = 1;
                                        }
                                        if (row > 45) {
                                            row = 45;
                                        }
                                        tileMap.centerOn(column, row);
                                        clickFlag = false;
                                        state = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 25:
                        // On the first tick, the state-36 screen is painted twice and flushed
                        // before returning to state 25. The continue skips the regular repaint.
                        if (firstMenuFrame) {
                            state = 36;
                            repaint();
                            serviceRepaints();
                            repaint();
                            serviceRepaints();
                            state = 25;
                            firstMenuFrame = false;
                            continue;
                        }
                        if (clickFlag && repeatCount == 0) {
                            // lastTick is the scroll position, kept between 42 and 16 per text
                            // line.
                            if (keyCode == 2 && lastTick < viewInfo.lineCount * 16) {
                                lastTick++;
                            }
                            if (keyCode == 1 && lastTick > 42) {
                                lastTick--;
                            }
                        }
                        if (dialogOpen) {
                            repeatCount = 4;
                            clickFlag = false;
                            dialogOpen = false;
                            mapData.dialogIndex = -1;
                            state = 0;
                            firstMenuFrame = true;
                            // When pendingDialog is set, showDialog runs right after the page
                            // closes.
                            if (pendingDialog) {
                                showDialog();
                            }
                        }
                        break;
                    case 27:
                        // lastTick counts down one per tick and acts only when it reaches exactly
                        // 0.
                        lastTick--;
                        if (lastTick == 0) {
                            // With questFlags[8][1] set, the game ends. Chapter-2 unlocks are
                            // cleared, then gold, a blank line and the score are appended to page
                            // 39. Game data is released and the well-done screen shows in state
                            // 26.
                            if (questFlags[8][1]) {
                                clickFlag = false;
                                unlockedLevels[1][0] = false;
                                unlockedLevels[1][1] = false;
                                unlockedLevels[1][2] = false;
                                unlockedLevels[1][3] = false;
                                viewInfo.showPage(39);
                                // lineCount advances after each write, so each line goes to the
                                // next free entry.
                                viewInfo.lines[viewInfo.lineCount] = Integer.toString(World.gold) + text[91];
                                viewInfo.lineCount++;
                                viewInfo.lines[viewInfo.lineCount] = " ";
                                viewInfo.lineCount++;
                                viewInfo.lines[viewInfo.lineCount] = new String(scoreText);
                                viewInfo.lineCount++;
                                viewY = 0;
                                clearData();
                                resetStats();
                                releaseImages();
                                introImg = Image.createImage("/t_welldone.png");
                                state = 26;
                                break;
                            }
                            World.levelStarted = true;
                            tileMap.reset();
                            mapData.setVehicle(false);
                            mapData.setPosition(160, 50);
                            state = 0;
                        }
                        break;
                    case 29:
                        if (clickFlag && repeatCount == 0) {
                            if (keyCode == 3) {
                                repeatCount = 4;
                                confirmYes = true;
                            }
                            if (keyCode == 4) {
                                repeatCount = 4;
                                confirmYes = false;
                            }
                            if (dialogOpen) {
                                repeatCount = 4;
                                dialogOpen = false;
                                clickFlag = false;
                                if (confirmYes) {
                                    viewInfo.showPage(0);
                                    state = 2;
                                    break;
                                }
                                state = 3;
                            }
                        }
                        break;
                    case 30:
                        if (clickFlag && repeatCount == 0) {
                            if (keyCode == 33) {
                                state = 0;
                                clickFlag = false;
                            }
                            if (keyCode == 32) {
                                int price = potionPrice();
                                // A potion costs potionPrice(). Without enough gold, state 31
                                // shows until the next press.
                                if (World.gold >= price) {
                                    World.gold -= price;
                                    World.potions++;
                                    state = 0;
                                    mapData.showMessage(0, text[134], 16776960);
                                } else {
                                    state = 31;
                                }
                                clickFlag = false;
                            }
                        }
                        break;
                    case 31:
                        if (clickFlag && repeatCount == 0) {
                            state = 0;
                            clickFlag = false;
                        }
                        break;
                    case 32:
                        if (clickFlag && repeatCount == 0) {
                            switch (keyCode) {
                                case 1:
                                    if (pairCursor > 0) {
                                        pairCursor--;
                                        break;
                                    }
                                    pairCursor = 3;
                                    break;
                                case 2:
                                    if (pairCursor < 3) {
                                        pairCursor++;
                                        break;
                                    }
                                    pairCursor = 0;
                                    break;
                                case 11:
                                case 32:
                                case 33:
                                    state = 0;
                                    break;
                                case 16: {
                                    // Combine the selected pair of items into a single item of type 6.
                                    int first = findItem(7, pairCursor * 2);
                                    int second = findItem(7, pairCursor * 2 + 1);
                                    if (first != -1 && second != -1) {
                                        // The new item's value is half of (first value + 8), e.g.
                                        // a first value of 4 gives 6. It is stored as a byte.
                                        int value = mapData.inventory[first][1] + 8;
                                        // Field 9 counts extra copies in a stack. At 0 the slot
                                        // itself is emptied; otherwise one copy is taken.
                                        if (mapData.inventory[first][9] == 0) {
                                            mapData.inventory[first][0] = -1;
                                        } else {
                                            mapData.inventory[first][9]--;
                                        }
                                        if (mapData.inventory[second][9] == 0) {
                                            mapData.inventory[second][0] = -1;
                                        } else {
                                            mapData.inventory[second][9]--;
                                        }
                                        mapData.refreshInventory();
                                        // Slots 0 to 6 are only checked for a matching stack. At
                                        // the first empty slot from 7 on, slots 7 onward shift up
                                        // by one and the new item goes into slot 7. A matching
                                        // type-6 stack met first gets one more copy instead.
                                        for (int slot = 0; slot < 22; slot++) {
                                            if (slot >= 7 && mapData.inventory[slot][0] == -1) {
                                                // Copying down from the empty slot keeps every
                                                // entry, and names and icons move with their rows.
                                                for (int move = slot; move > 7; move--) {
                                                    System.arraycopy(mapData.inventory[move - 1], 0,
                                                            mapData.inventory[move], 0,
                                                            mapData.inventory[move - 1].length);
                                                    mapData.inventoryNames[move] = mapData.inventoryNames[move - 1];
                                                    mapData.inventoryIcons[move] = mapData.inventoryIcons[move - 1];
                                                    mapData.inventory[move - 1][0] = -1;
                                                }
                                                mapData.inventory[7][0] = 6;
                                                mapData.inventory[7][1] = (byte) (value >> 1);
                                                mapData.inventory[7][9] = 0;
                                                break;
                                            }
                                            if (mapData.inventory[slot][0] == 6
                                                    && mapData.inventory[slot][1] == (byte) (value >> 1)) {
                                                mapData.inventory[slot][9]++;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            clickFlag = false;
                        }
                        break;
                    case 33:
                        if (clickFlag && repeatCount == 0) {
                            if (keyCode == 10) {
                                lastColor = 16;
                                state = 16;
                                openShop();
                            }
                            if (keyCode == 1) {
                                // buyAmount steps by 5 but never lets stock plus purchase pass
                                // 255, the byte's unsigned range. With 248 in stock, 0 becomes 5,
                                // then 7 (255 - 248).
                                if (buyAmount + (playerData[9] & 0xff) < 250) {
                                    buyAmount += 5;
                                } else {
                                    buyAmount = 255 - (playerData[9] & 0xff);
                                }
                            }
                            if (keyCode == 2) {
                                // Lowering the amount floors at 0.
                                if (buyAmount > 5) {
                                    buyAmount -= 5;
                                } else {
                                    buyAmount = 0;
                                }
                            }
                            if (keyCode == 16) {
                                // The order is paid at refillPrice(). Without enough gold, state
                                // 22 opens with 33 as the state to return to.
                                if (World.gold >= refillPrice()) {
                                    World.gold -= refillPrice();
                                    // playerData[9] is a byte; the cap above keeps it within
                                    // 0..255 when read unsigned.
                                    playerData[9] += buyAmount;
                                    buyAmount = 0;
                                } else {
                                    state = 22;
                                    lastColor = 33;
                                }
                            }
                            clickFlag = false;
                        }
                        break;
                    case 34:
                        viewY += 2;
                        // Credits scroll 2 pixels per tick. They end on a press or once past
                        // (creditLines + 2) * 17 pixels; 20 lines end at 374.
                        if (clickFlag && dialogOpen || viewY > (viewInfo.creditLines + 2) * 17) {
                            viewInfo.showPage(0);
                            state = 2;
                            dialogOpen = false;
                            keyCode = 0;
                            clickFlag = false;
                            repeatCount = 4;
                            gameTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Only even ticks repaint and sleep, so two logic ticks run per painted frame. Any
                // continue in the switch above skips this block, and the next tick starts at once.
                if (repeatValue % 2 == 0) {
                    repaint(0, 0, 176, 204);
                    serviceRepaints();
                    // tickStart is reused here as the time left in a 150 ms frame. A tick that
                    // took 40 ms sleeps 110 ms, and one that took over 150 ms does not sleep at
                    // all.
                    tickStart = 150 - (System.currentTimeMillis() - tickStart);
                    if (tickStart > 0) {
                        try {
                            Thread.sleep(tickStart);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            Dungeon.quit();
        } catch (Exception e) {
        }
    }

}
