import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    boolean musicOn;
    public static String messages[] = null;
    int itemCount = 0;
    public static boolean paused = false;
    static final String[] charNames = new String[3];
    static final String[] descriptions = new String[13];
    static final int[] colors = {0xffffff, 0x15e108, 0xffff00, 0xffc106};
    static final int[] rateCosts = {600, 600};
    static final int[] costs = {1, 75, 146, 1, 146, 1, 146};
    static boolean finished;
    static int keyCode;
    public int comboCount = 0;
    static boolean aborted = false;
    static int keyRepeat = 4;
    static int menuPage = 0;
    static int chapter = 1;
    static int stage = 1;
    static int screenId;
    /**
     * Rows have different lengths (row 9 has a single flag), so each index must stay within its
     * own row.
     */
    public static final boolean[][] doneFlags = {{false, false, false, false, false, false}, {false, false, false, false, false}, {false, false, false, false, false},{false, false, false}, {false, false, false, false}, {false, false, false}, {false, false, false, false}, {false, false},{false, false}, {false}, {false, false, false}};
    static byte counter = 0;
    static short scrollX = 0;
    static short lastTimer = 0;
    static int delta;
    static int bonusGold;
    static boolean pendingReply = false;
    static byte lastStage = 0;
    boolean busy = false;
    static MessageController controller = null;
    static GameLogic gameState = null;
    static Sprite iconType0 = null;
    static Sprite iconType1 = null;
    static Sprite buttonSprite = null;
    static int cheatStage = 0;
    static int cost = 0;
    static int bannerY = 45;
    static boolean inList = true;
    static byte cursorFrame = 3;
    static byte blinkTimer = 3;
    static boolean inHand = true;
    static int lastAction = 0;
    static int column = 0;
    public static boolean yesSelected = false;
    static byte lastKey = -1;
    static byte[] saveData2;
    static byte[] attributes;
    static byte[] currentAux;
    /**
     * There are four parallel board sets of 20 rows: active (cellFlags/attrGridA/cellTilesB), put
     * aside (cellHeights/attrSaveA/cellDataD), and two swappable sets
     * (cellOwners/attrGridB/cellTilesD and cellMarks/attrGridC/cellDataB). Swaps always move all
     * three arrays of a set together.
     */
    public static byte[][] cellFlags = new byte[20][10];
    public static byte[][] attrGridA = new byte[20][];
    public static byte[][] cellTilesB = new byte[20][];
    public static byte partySize = 0;
    public static byte[][] cellOwners = new byte[20][10];
    public static byte[][] attrGridB = new byte[20][];
    public static byte[][] cellTilesD = new byte[20][];
    public static byte[][] cellMarks = new byte[20][10];
    public static byte[][] attrGridC = new byte[20][];
    public static byte[][] cellDataB = new byte[20][];
    public static byte[][] cellHeights = new byte[20][10];
    public static byte[][] attrSaveA = new byte[20][];
    public static byte[][] cellDataD = new byte[20][];
    public static final boolean[][] dialogFlags = {{true, false, false, false}, {false, false, false, false}};
    Image cardImage = null;
    Image cornerRight = null;
    Image backgroundImage = null;
    public static int chosenLevel = 0;
    public static int chosenSlot = 0;
    public static int chosenMode = 0;
    static char[] buffer = new char[10];
    int viewWidth;
    int viewOffset = 0;
    int amount;
    static int selectedIndex = -1;
    int animStep = 0;
    public static byte lastSlot;

    public void runStateAction() {
        // Most states show a message and then go to screen 25 with the banner at 42.
        switch (gameState.menuState) {
            default:
                break;
            case 99:
                if (!doneFlags[9][0]) {
                    controller.show(40);
                    bannerY = 42;
                    finished = false;
                    screenId = 25;
                    doneFlags[9][0] = true;
                    break;
                }
                screenId = 30;
                break;
            case 0:
                if (consumeEntry(8, 0, true)) {
                    doneFlags[0][1] = true;
                    gameState.fillFirstFreeSlot();
                }
                if (!GameLogic.gameOver) {
                    controller.show(62);
                    gameState.removeByType(15);
                } else if (!doneFlags[0][1]) {
                    if (!doneFlags[0][0]) {
                        controller.show(43);
                    } else if ((dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3]) && !doneFlags[0][3]) {
						doneFlags[0][3] = true;
						doneFlags[0][4] = true;
						controller.show(46);
						GameLogic.coins = GameLogic.coins + 10000;
						gameState.addLabel(0, String.valueOf(String.valueOf(messages[148])) + 
                            String.valueOf(10000), 0xffffff);
                    } else if (!doneFlags[0][3]) {
                        controller.show(6);
                        doneFlags[0][4] = true;
                    } else {
                        controller.show(7);
                        doneFlags[0][5] = true;
                    }
                } else if (!doneFlags[0][2]) {
                    controller.show(47);
                    doneFlags[0][2] = true;
                    doneFlags[0][5] = true;
                } 
				else {
                    controller.show(52);
                }
                // First-visit setup runs after the message choice, so the checks above still treat
                // this as the first visit.
                if (!doneFlags[0][0]) {
                    doneFlags[0][0] = true;
                    doneFlags[1][0] = true;
                    gameState.initFirstSlot();
                    GameLogic.baseDamage = getPartyBonus();
                    GameLogic.damageSpread = getRangeSpan();
                }
				bannerY = 42;
                finished = false;
                screenId = 25;
                break;
			case 1:
				// The free slot is looked up before the branches, so a slot is filled only after
				// the message 53 introduction has been shown.
				int slot = findFreeSlot();
				if (!doneFlags[10][0]) {
					controller.show(53);
					doneFlags[10][0] = true;                    
				} 
				else if(slot != -1) {
					gameState.initSlot(slot);
					controller.show(61);
				}
				else if ((dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3]) && !doneFlags[10][1]) {
					controller.show(54);
					doneFlags[10][1] = true;
				} 
				else if ((dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3]) && !doneFlags[10][2]) {
					controller.show(64);
					doneFlags[10][2] = true;
				} 
				else {
					// swap the second board set in, keeping the current one aside
					System.arraycopy(cellFlags, 0, cellHeights, 0, cellFlags.length);
					cellFlags = cellOwners;
					attrSaveA = attrGridA;
					attrGridA = attrGridB;
					cellDataD = cellTilesB;
					cellTilesB = cellTilesD;
					gameState.compactInventory();
					compactSlots();
					saveData2 = cellFlags[0];
					attributes = attrGridA[0];
					currentAux = cellTilesB[0];
					column = 0;
					lastAction = 0;
					cheatStage = 0;
					cost = 0;
					animStep = 0;
					inHand = true;
					computeCost();
					lastKey = 16;
					screenId = 16;
					// This break skips the banner setup below, so screen 16 is shown directly.
					break;
				}
				bannerY = 42;
                finished = false;
                screenId = 25;
				break;
			case 2:
					// swap the third board set in, keeping the current one aside
					System.arraycopy(cellFlags, 0, cellHeights, 0, cellFlags.length);
					cellFlags = cellMarks;
					attrSaveA = attrGridA;
					attrGridA = attrGridC;
					cellDataD = cellTilesB;
					cellTilesB = cellDataB;
					gameState.compactInventory();
					compactSlots();
					saveData2 = cellFlags[0];
					attributes = attrGridA[0];
					currentAux = cellTilesB[0];
					column = 0;
					lastAction = 0;
					cheatStage = 0;
					cost = 0;
					animStep = 0;
					inHand = true;
					computeCost();
					lastKey = 17;
					screenId = 17;
				break;
            case 3:
                if (!GameLogic.gameOver) {
                    controller.show(63);
                    gameState.removeByType(18);
                } else if (pendingReply) {
                    pendingReply = false;
                    controller.show(58);
                } else if (doneFlags[6][0] && !doneFlags[1][3]) {
                    controller.show(59);
                    doneFlags[1][3] = true;
                } else if (!doneFlags[1][0]) {
                    doneFlags[1][0] = true;
                    controller.show(15);
                } 
				else {
                    // The false call only tests here. The reward state is set for it, and its
                    // consume happens further down with true.
                    if (consumeEntry(8, 4, false)) {
                        doneFlags[1][1] = true;
                        doneFlags[1][4] = true;
                        doneFlags[1][2] = true;
                    }
                    if (consumeEntry(8, 1, true)) {
                        GameLogic.gold = gameState.experienceTable[GameLogic.level - 1];
                        doneFlags[1][1] = true;
                        doneFlags[1][4] = true;
                    }
                    if (!doneFlags[1][1]) {
                        controller.show(16);
                        doneFlags[1][4] = true;
                    } 
					else {
                        doneFlags[1][4] = true;
                     if (!doneFlags[1][2]) {
                            controller.show(17);
                            doneFlags[1][2] = true;
                        }
               else if (consumeEntry(8, 4, true)) {
                   controller.show(18);
                          doneFlags[6][2] = true;
                   }
                   else {
                            if ((dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3])) 
							controller.show(48);
                            else 
							controller.show(51);
                        }
                    }
                }
                bannerY = 42;
                finished = false;
                screenId = 25;
                break;
            case 4:
                if (!doneFlags[2][0]) {
                    controller.show(8);
                    doneFlags[2][0] = true;
                } else {
                    if (consumeEntry(8, 2, true)) {
                        doneFlags[2][1] = true;
                        doneFlags[2][4] = true;
                        gameState.resetHeader();
                    }
                    if (!doneFlags[2][1]) {
                        controller.show(9);
                        doneFlags[2][4] = true;
                    } 
					else {
                        doneFlags[2][4] = true;
                        // counter is reset when doneFlags[2][3] is first set, so message 11
                        // repeats until counter reaches 10 again.
                        if(counter < 10) 
						{
                            controller.show(11);
                            if (!doneFlags[2][3]) {
                                doneFlags[2][3] = true;
                                counter = 0;
                            }
                        } 
						else {
                            if (doneFlags[2][3]) {
                                gameState.resetAltHeader();
                                doneFlags[2][3] = false;
                            }
                            if (!(dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3]) || !doneFlags[2][2]) {
                                controller.show(12);
                                doneFlags[2][2] = true;
                            } 
							else 
							{
                                controller.show(10);
                            }
                        }
                    }
                }
                bannerY = 42;
                finished = false;
                screenId = 25;
                break;
            case 5:
                if (!GameLogic.gameOver) {
                    // A stage change only announces (for stages 1, 4, 7 and 10) and records
                    // lastStage. This break leaves the outer switch, so the scroll payout is
                    // skipped on that call.
                    if (lastStage != stage) {
                        switch (stage) {
                            case 1:
                                controller.show(66);
                                break;
                            case 4:
                                controller.show(67);
                                break;
                            case 7:
                                controller.show(68);
                                break;
                            case 10:
                                controller.show(65);
                                break;
							default:
                                break;
                        }
                        lastStage = (byte) stage;
						bannerY = 42;
						finished = false;
                        screenId = 25;
						break;
                    }
                    if (scrollX <= 200) {
                        // Pays one bonus per 10 units scrolled since lastTimer, then snaps
                        // lastTimer down to a multiple of 10 so the remainder carries over.
                        // Example: scrollX 57 with lastTimer 30 gives delta 27, adds 2, and sets
                        // lastTimer to 50. The next call counts from 50.
                        delta = scrollX - lastTimer;
                        GameLogic.bonuses[4] += delta / 10;
                        bonusGold += delta / 10;
                        controller.show(69);
                        if (delta / 10 > 0)
                            lastTimer = (short) (scrollX - scrollX % 10);
                        // Bumping scrollX past 200 means the capped payout is made once; later
                        // calls take the else branch and show message 70.
                        if (scrollX == 200) scrollX = 201;
                    } else
                        controller.show(70);
                } else if (!doneFlags[3][0]) {
                    controller.show(21);
                    doneFlags[3][0] = true;
                } else if (consumeEntry(8, 3, false)) {
                    int total = 0;
                    // Each successful consume adds lastSlot * 400 coins, using lastSlot as it
                    // stands after that call. Example: two entries read as 2 and then 3 give 2000.
                    while (consumeEntry(8, 3, true))
                        total += lastSlot * 400;
                    GameLogic.coins += total;
                    controller.show(23);
                    gameState.addLabel(0, String.valueOf(String.valueOf(messages[148])) + 
                        String.valueOf(total), 0xffffff);
                } 
				else if ((dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3]) && !doneFlags[3][1]) 
				{
                    doneFlags[3][1] = true;
                    controller.show(49);
                } 
				else 
				{
                    musicOn = !musicOn;
                    if (musicOn)
                        controller.show(22);
                    else
                        controller.show(44);
                    doneFlags[3][2] = true;
                }
                bannerY = 42;
                finished = false;
                screenId = 25;
                break;
            case 6:
                if (!doneFlags[4][0]) {
                    doneFlags[4][0] = true;
                    controller.show(24);
                } else if (!doneFlags[4][1]) {
                    controller.show(26);
                    doneFlags[4][3] = true;
                } else {
                    doneFlags[4][3] = true;
                    if (!doneFlags[4][2]) {
                        controller.show(25);
                        doneFlags[4][2] = true;
                    } 
					else if ((dialogFlags[1][0] || dialogFlags[1][1] || dialogFlags[1][2] || dialogFlags[1][3])) 
					controller.show(27);
                    else 
					controller.show(28);
                }
                bannerY = 42;
                finished = false;
                screenId = 25;
                break;
            case 7:
                boolean cleaner = false;
                doneFlags[4][0] = true;
                doneFlags[4][1] = true;
                if (!GameLogic.gameOver && chapter == 2) {
                    GameLogic.initialized = true;
                    gameState.headerBytes[0] = 6;
                    gameState.headerBytes[1] = 5;
                    gameState.headerBytes[2] = 0;
                    gameState.headerBytes[3] = 0;
                    gameState.headerBytes[4] = 0;
                    gameState.headerBytes[6] = 0;
                    gameState.headerBytes[5] = 0;
                    gameState.headerBytes[9] = 0;
                    gameState.placeUnit(0, false);
                    controller.show(32);
                    cleaner = true;
                    gameState.removeByType(22);
                } else if (!doneFlags[5][0]) {
                    controller.show(30);
                    doneFlags[5][0] = true;
                    cleaner = true;
                    gameState.removeByType(22);
                } else if (!doneFlags[5][1]) {
                    controller.show(31);
                    doneFlags[5][1] = true;
                    cleaner = true;
                } else {
                    busy = false;
                    screenId = 32;
                    finished = false;
                }
                // Only the branches that showed a message go to the banner screen. The final
                // branch goes to screen 32 instead.
                if (cleaner) {
                    bannerY = 42;
                    finished = false;
                    screenId = 25;
                }
                break;
            case 8:
				if (!doneFlags[6][1]) {
					controller.show(50);
					doneFlags[6][1] = true;
				}
				else if (doneFlags[6][2]) {
					controller.show(20);
					// Finds the first unit of type 23 and places six new units with its id. A
					// second scan then finds a type-23 unit again and removes it, rather than
					// reusing slotA.
					int slotA = 0;
					while (slotA < gameState.unitCount) {
						if (gameState.unitTypes2[gameState.entityIds[slotA]] == 23) {
							short stype = gameState.entityIds[slotA];
							for (int ix = 0; ix < 6; ix++) {
								gameState.generateUnit((byte) 1);
								gameState.placeUnit(stype, false);
							}
							break;
						}
						slotA++;
					}
					int slotB = 0;
					while (slotB < gameState.unitCount) {
						if (gameState.unitTypes2[gameState.entityIds[slotB]] == 23) {
							gameState.removeEntity(slotB);
							break;
						}
						slotB++;
					}
				}
				else {
					 if (consumeEntry(8, 4, false)) {
						 controller.show(60);
					 }
					else {
						controller.show(19);
					}
					doneFlags[6][3] = true;
				}
				bannerY = 42;
				finished = false;
				screenId = 25;
				break;
            case 9:
                // Screen 10 is reachable only after the game is over. Otherwise this state does
                // nothing.
                if (GameLogic.gameOver) {
                    column = 0;
                    column = 0;
                    cheatStage = 0;
                    cost = 0;
                    animStep = 0;
                    gameState.compactInventory();
                    compactSlots();
                    lastKey = 10;
                    screenId = 10;
                }
                break;
        }
        // These resets run for every state, including the default, so a key press is never handled
        // twice.
        finished = false;
        keyCode = 0;
        aborted = false;
        keyRepeat = 4;
    }

    public void handleKeys() {
        // An aborted action restores the list order, removes the item at the cursor, or, once
        // dirStart reaches 15, moves to screen 20.
        if (aborted) {
            keyRepeat = 4;
            animStep = 0;
            aborted = false;
            if (inList)
                gameState.reorderUnits();
            else if (gameState.dirStart < 15)
                gameState.removeItem(cost);
            else {
                screenId = 20;
                finished = false;
            }
        }
        if (keyCode == 9) {
            keyRepeat = 4;
            if (inList) {
                gameState.placeUnit(0, true);
                finished = false;
            }
            gameState.compactInventory();
            animStep = 0;
        }
        // Outside the list, cost is a grid of rows {0,1,2}, {3,4} and {5,6}. Left and right only
        // move within a row, so they apply only to the values listed.
        if (keyCode == 3) {
            keyRepeat = 4;
            if (inList) {
                cursorFrame = 3;
                if (cost > 0) {
                    cost--;
                    animStep = 0;
                } else if (cheatStage > 0) {
                    cheatStage--;
                    animStep = 0;
                }
            } 
			else if ((cost == 1 || cost == 2) || cost == 4 || cost == 6) {
                cost--;
                animStep = 0;
            }
        }
        if (keyCode == 4) {
            keyRepeat = 4;
            // In the list, cost is the cursor within a window of three (0 to 2), and cheatStage
            // scrolls the window, capped at dirStart - 3.
            if (inList) {
                blinkTimer = 3;
                if (cost < 2) {
                    cost++;
                    animStep = 0;
                } 
				else if (cheatStage < gameState.dirStart - 3) {
                    cheatStage++;
                    animStep = 0;
                }
            } 
			else if (cost == 0 || cost == 1 || cost == 3 || cost == 5) {
                cost++;
                animStep = 0;
            }
        }
        // Up from the list enters the bottom row (5 under 0 and 1, 6 under 2). From 5 or 6 it goes
        // to 3 or 4, from 3 to 0, and from 4 to 2.
        if (keyCode == 1) {
            keyRepeat = 4;
            if (inList) {
                inList = false;
                if (cost < 2) {
                    cost = 5;
                    animStep = 0;
                } else {
                    cost = 6;
                    animStep = 0;
                }
            } 
			else if (cost >= 5) {
                cost -= 2;
                animStep = 0;
            } 
			else if (cost == 3) {
                cost = 0;
                animStep = 0;
            } 
			else if (cost == 4) {
                cost = 2;
                animStep = 0;
            }
        }
        // Down mirrors up: 0 and 1 go to 3, 2 goes to 4, 3 and 4 go to 5 and 6, and 5 or 6 return
        // to the list at position 0 or 2.
        if (keyCode == 2) {
            keyRepeat = 4;
            if (!inList) {
                if (cost >= 5) {
                    inList = true;
                    if (cost == 5) {
                        cost = 0;
                        animStep = 0;
                    } else {
                        cost = 2;
                        animStep = 0;
                    }
                } 
				else if (cost >= 3) {
                    cost += 2;
                    animStep = 0;
                } 
				else if (cost < 2) {
                    cost = 3;
                    animStep = 0;
                } 
				else {
                    cost = 4;
                    animStep = 0;
                }
            }
        }
        if (keyCode == 11) {
            keyRepeat = 4;
            screenId = 0;
            keyCode = 0;
        }
    }

    public void navigate() {
        if (keyCode == 11) {
            keyRepeat = 4;
            if (screenId == 16) {
                // Leaving screen 16 writes the working rows back into cellOwners and restores the
                // set that was put aside in case 1. This must run before screenId is cleared
                // below, because the test reads screenId.
                System.arraycopy(cellFlags, 0, cellOwners, 0, cellFlags.length);  
				cellFlags = cellHeights;
                attrGridB = attrGridA;
                attrGridA = attrSaveA;
                cellTilesD = cellTilesB;
                cellTilesB = cellDataD;
            }
            if (screenId == 17) {
                System.arraycopy(cellFlags, 0, cellMarks, 0, cellFlags.length);
                cellFlags = cellHeights;
                attrGridC = attrGridA;
                attrGridA = attrSaveA;
                cellDataB = cellTilesB;
                cellTilesB = cellDataD;
            }
            System.gc();
            screenId = 0;
            keyCode = 0;
        }
        if (keyCode == 3) {
            keyRepeat = 4;
            if (!inHand) {
                inHand = true;
                animStep = 0;
                // Screen 10 has no detail panel, so the selected row is not loaded there.
                if (screenId != 10) {
                    saveData2 = cellFlags[cheatStage + cost];
                    attributes = attrGridA[cheatStage + cost];
                    currentAux = cellTilesB[cheatStage + cost];
                    computeCost();
                }
            }
        }
        if (keyCode == 4) {
            keyRepeat = 4;
            if (inHand) {
                inHand = false;
                animStep = 0;
                if (screenId != 10) {
                    saveData2 = gameState.slotData[lastAction + column];
                    attributes = gameState.activeEffects[lastAction + column];
                    currentAux = gameState.activeValues[lastAction + column];
                    computeCost();
                }
            }
        }
        if (keyCode == 2) {
            keyRepeat = 4;
            blinkTimer = 3;
            if (!inHand) {
                int saveA = lastAction;
                int saveB = column;
                // Skips slots whose first byte is -1. If it reaches the end (lastAction at
                // dirStart + 4, column 2) still on an empty slot, the old position is restored
                // below.
                do {
                    if (column < 2) {
                        column++;
                        animStep = 0;
                    } 
					else if (lastAction < gameState.dirStart + 4) {
                        lastAction++;
                        animStep = 0;
                    } 
					else
                        break;
                } 
				while (gameState.slotData[lastAction + column][0] == -1);
                if (gameState.slotData[lastAction + column][0] == -1) {
                    lastAction = saveA;
                    column = saveB;
                    animStep = 0;
                }
                if (screenId != 10) {
                    saveData2 = gameState.slotData[lastAction + column];
                    attributes = gameState.activeEffects[lastAction + column];
                    currentAux = gameState.activeValues[lastAction + column];
                    computeCost();
                }
            } 
			else {
                if (cost < 2) {
                    cost++;
                    animStep = 0;
                } 
				else if (cheatStage < partySize - 3) {
                    cheatStage++;
                    animStep = 0;
                }
                if (screenId != 10) {
                    saveData2 = cellFlags[cheatStage + cost];
                    attributes = attrGridA[cheatStage + cost];
                    currentAux = cellTilesB[cheatStage + cost];
                    computeCost();
                }
            }
        }
        if (keyCode == 1) {
            keyRepeat = 4;
            cursorFrame = 3;
            if (!inHand) {
                int saveA = lastAction;
                int saveB = column;
                // Same empty-slot skip in the backward direction, stopping at slot 0.
                do {
                    if (column > 0) {
                        column--;
                        animStep = 0;
                    } 
					else if (lastAction > 0) {
                        lastAction--;
                        animStep = 0;
                    } 
					else
                        break;
                } 
				while (gameState.slotData[lastAction + column][0] == -1);
                if (gameState.slotData[lastAction + column][0] == -1) {
                    lastAction = saveA;
                    column = saveB;
                    animStep = 0;
                }
                if (screenId != 10) {
                    saveData2 = gameState.slotData[lastAction + column];
                    attributes = gameState.activeEffects[lastAction + column];
                    currentAux = gameState.activeValues[lastAction + column];
                    computeCost();
                }
            } 
			else {
                if (cost > 0) {
                    cost--;
                    animStep = 0;
                } 
				else if (cheatStage > 0) {
                    cheatStage--;
                    animStep = 0;
                }
                if (screenId != 10) {
                    saveData2 = cellFlags[cheatStage + cost];
                    attributes = attrGridA[cheatStage + cost];
                    currentAux = cellTilesB[cheatStage + cost];
                    computeCost();
                }
            }
        }
        if (keyCode == 16) {
            keyRepeat = 4;
            animStep = 0;
            if (screenId == 10)
                placeCard();
            else if (inHand) {
                // A hand row starting with -1 is empty and cannot be picked. Screen 18 opens with
                // "no" preselected.
                if (cellFlags[cheatStage + cost][0] != -1) {
                    yesSelected = false;
                    screenId = 18;
                }
            } 
			else if (!((gameState.slotData[lastAction + column][0] == -1) || (gameState.isSpecialHeader(gameState.slotData[lastAction + column])) || (gameState.slotData[lastAction + column][0] >= 7))) {
                yesSelected = false;
                screenId = 18;
            }
        }
        // cursor rests on an empty slot: step forward and back to land on a filled one
        if (keyCode != 1 && keyCode != 2 && !inHand && (gameState.slotData[lastAction + column][0] == -1) && !isSlotsEmpty()) {
            int backup = keyCode;
            keyCode = 2;
            navigate();
            keyCode = 1;
            navigate();
            keyCode = backup;
        }
        // Screen 33 opens only on screen 16 for a slot whose first byte is 0 or 1 and which is not
        // a header-one entry.
        if (keyCode == 10 && saveData2[0] <= 1 && !inHand && saveData2[0] != -1 && !(gameState.isHeaderOne(saveData2)) && screenId == 16) {
            amount = 0;
            screenId = 33;
            finished = false;
        }
    }

}
