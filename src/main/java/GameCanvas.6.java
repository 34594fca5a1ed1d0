import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Indexed by grade ([1]) for type 6 items, so grades must be 0..7.
	 */
	public static final int[] itemPrices = new int[]{
	280, 280, 250, 250, 800, 800, 525, 700
	};
	public static String[] messages = null;
	public static boolean QA = false;
	static final String[] buttonLabels = new String[5];
	static final int[] colors = new int[]{
	0xFFFFFF,0x15E108,0xFFFF00,0xFFC106};
	public static int coins;
	/**
	 * Base prices for types 2 and 3, in that order.
	 */
	static final int[] rateCosts = new int[]{
	600, 600};
	/**
	 * X positions of the seven fixed slots in drawBoard; slotY holds the matching Y.
	 */
	static final int[] costs = new int[]{
	1, 75, 146, 1, 146, 1, 146
	};
	static final int[] slotY = new int[]{
	1, 1, 1, 55, 55, 93, 93
	};
	static boolean finished;
	static boolean aborted = false;
	static int frame = 0;
	static int screenId;
	static GameLogic gameState = null;
	static Sprite iconType0 = null;
	public static Sprite iconSprite = null;
	static Sprite iconType1 = null;
	static Sprite buttonSprite = null;
	static Sprite arrowIcon = null;
	public static Sprite frameSprite = null;
	static Sprite arrowSprite = null;
	static Sprite cursorSprite = null;
	static int cheatStage = 0;
	static int cost = 0;
	static int bannerY = 45;
	static String hoverName = null;
	static boolean inHand = true;
	static byte cursorFrame = 3;
	static byte blinkTimer = 3;
	static boolean debugMode = true;
	static int partyOffset = 0;
	static int partyCursor = 0;
	static byte[] saveData2;
	static byte[] attributes;
	static byte[] currentAux;
	/**
	 * Twenty list entries of ten bytes each. [0] == -1 marks a free entry, and [9] is the count
	 * minus one.
	 */
	public static byte[][] cellFlags = new byte[20][10];
	public static byte[][] attrGridA = new byte[20][];
	public static byte[][] cellTilesB = new byte[20][];
	public static byte partySize = 0;
	public static byte[][] cellOwners = new byte[20][10];
	Image cardImage = null;
	Image backgroundImage = null;
	static Font font = null;
	static Font bodyFont = null;
	public byte cursorType = 0;
	int boxY;
	int contentHeight = 0;
	
	/**
	 * Moves one item between the party and the list. With debugMode cleared it goes from the party
	 * to the list and adds coins; with it set, the item goes from the list to the party and coins
	 * are subtracted. No coins change on screen 10.
	 */
	public void placeCard() {
		int counter=0;
		
		// move the selected party item into the shop list
		if(!debugMode) {
			// On screen 10 with partySize at 20 or more, nothing is moved and screen 21 is shown.
			if(screenId == 10 && partySize >= 20) {
				finished = false;
				aborted = false;
				screenId = 21;
				return;
			}
			int slot = 0;
			while(slot < 20) {
				byte itemType = gameState.slotData[partyOffset+partyCursor][0];
				if((itemType == 5 || itemType == 6 || itemType == 4 || itemType == 7 || itemType == 10) && itemType == cellFlags[slot][0]
						&& gameState.slotData[partyOffset+partyCursor][1] == cellFlags[slot][1] && screenId == 10) {
					// List and party stacks store their count minus one. Example: an entry with
					// [9]=2 (three items) receiving a party stack with [9]=0 (one item) ends at
					// 2+1+0 = 3, which is drawn as four.
					int count = cellFlags[slot][9] + 1;
					System.arraycopy(gameState.slotData[partyOffset+partyCursor], 0, cellFlags[slot], 0, gameState.slotData[partyOffset+partyCursor].length);
					cellFlags[slot][9] = (byte)(count + gameState.slotData[partyOffset+partyCursor][9]);
					gameState.slotData[partyOffset+partyCursor][0] = -1;
					break;
				}
				if(cellFlags[slot][0] != (byte)-1) {
					slot++;
					continue;
				}
				if(partyOffset+partyCursor < 7) {
					if(gameState.slotData[partyOffset+partyCursor][0] == (byte)-1)
						return;
					System.arraycopy(gameState.slotData[partyOffset+partyCursor], 0, cellFlags[slot], 0, gameState.slotData[partyOffset+partyCursor].length);
					// Taking an item out of a fixed slot (0..6) copies its effect arrays to the
					// list and removes the effects with applyItemEffects(-1). Inventory items skip
					// that call.
					if(gameState.slotData[partyOffset+partyCursor][4] > 0 && gameState.activeEffects[partyOffset+partyCursor] != null) {
						attrGridA[slot] = new byte[gameState.activeEffects[partyOffset+partyCursor].length];
						System.arraycopy(gameState.activeEffects[partyOffset+partyCursor], 0, attrGridA[slot], 0, gameState.activeEffects[partyOffset+partyCursor].length);
						cellTilesB[slot] = new byte[gameState.activeValues[partyOffset+partyCursor].length];
						System.arraycopy(gameState.activeValues[partyOffset+partyCursor], 0, cellTilesB[slot], 0, gameState.activeValues[partyOffset+partyCursor].length);
						gameState.curEffects=gameState.activeEffects[partyOffset+partyCursor];
						gameState.curValues=gameState.activeValues[partyOffset+partyCursor];
						gameState.applyItemEffects(-1);
					}
					// Emptying slot data of type 1 zeroes slotOneValue, and type 0 resets
					// animDelay to 5.
					if(gameState.slotData[partyOffset+partyCursor][0] == 1)
						GameLogic.slotOneValue = 0;
					if(gameState.slotData[partyOffset+partyCursor][0] == 0)
						GameLogic.animDelay = 5;
					byte movedType = gameState.slotData[partyOffset+partyCursor][0];
					// Outside screen 10, a stackable with more than one item gives up only one.
					// The party stack keeps the rest, and the list entry is set to a single item
					// ([9]=0).
					if(movedType != 5 && movedType != 6 && movedType != 4 && movedType != 7 && movedType != 10
							|| gameState.slotData[partyOffset+partyCursor][9] <= 0 || screenId == 10) {
						gameState.slotData[partyOffset+partyCursor][0] = -1;
					}
					else {
						gameState.slotData[partyOffset+partyCursor][9]--;
						cellFlags[slot][9] = 0;
					}
				}
				else {
					if(gameState.slotData[partyOffset+partyCursor-7+7][0] == (byte)-1)
						return;
					System.arraycopy(gameState.slotData[partyOffset+partyCursor-7+7], 0, cellFlags[slot], 0, gameState.slotData[partyOffset+partyCursor-7+7].length);
					if(gameState.slotData[partyOffset+partyCursor-7+7][4] > 0 && gameState.activeEffects[partyOffset+partyCursor-7+7] != null) {
						attrGridA[slot] = new byte[gameState.activeEffects[partyOffset+partyCursor-7+7].length];
						System.arraycopy(gameState.activeEffects[partyOffset+partyCursor-7+7], 0, attrGridA[slot], 0, gameState.activeEffects[partyOffset+partyCursor-7+7].length);
						cellTilesB[slot] = new byte[gameState.activeValues[partyOffset+partyCursor-7+7].length];
						System.arraycopy(gameState.activeValues[partyOffset+partyCursor-7+7], 0, cellTilesB[slot], 0, gameState.activeValues[partyOffset+partyCursor-7+7].length);
					}
					byte movedType = gameState.slotData[partyOffset+partyCursor-7+7][0];
					if(movedType != 5 && movedType != 6 && movedType != 4 && movedType != 7 && movedType != 10
							|| gameState.slotData[partyOffset+partyCursor-7+7][9] <= 0 || screenId == 10) {
						gameState.slotData[partyOffset+partyCursor-7+7][0] = -1;
					}
					else {
						gameState.slotData[partyOffset+partyCursor-7+7][9]--;
						cellFlags[slot][9] = 0;
					}
					// Slots from 7 up are compacted after removal so the inventory has no gaps.
					gameState.compactInventory();
				}
				compactSlots();
				if(screenId != 10)
					GameLogic.coins += coins;
				break;
			}
			// no free list slot: the item is dropped but still paid for
			if(slot == 20 && screenId != 10) {
				gameState.slotData[partyOffset+partyCursor][0] = -1;
				gameState.compactInventory();
				GameLogic.coins += coins;
			}
			// The price shown next is for the party slot now under the cursor.
			saveData2 = gameState.slotData[partyOffset+partyCursor];
			attributes = gameState.activeEffects[partyOffset+partyCursor];
			currentAux = gameState.activeValues[partyOffset+partyCursor];
			computeCost();
			return;
		}
	
		if(cellFlags[cheatStage+cost][0] == (byte)-1)
			return;
		// The affordability check, like the payment, is skipped on screen 10.
		if(screenId != 10 && coins > GameLogic.coins) {
			screenId = 22;
			return;
		}
		
		byte target = cellFlags[cheatStage+cost][0];
		byte grade = cellFlags[cheatStage+cost][1];
		// These items are never equipped and go to the inventory instead: types 0 and 1 with a
		// grade outside the range allowed by autoCollect, items whose byte 8 exceeds
		// GameLogic.level, and type 0 or 1 entries with count 0.
		if(GameLogic.autoCollect && target == 0 && grade >= 4 ||
			GameLogic.autoCollect && target == 1 && grade <= 1 ||
			!GameLogic.autoCollect && target == 0 && grade < 4 ||
			!GameLogic.autoCollect && target == 1 && grade > 1 ||
				cellFlags[cheatStage+cost][8] > GameLogic.level||
				((target == 0||target == 1)&&cellFlags[cheatStage+cost][9] == 0)) {
				counter=0;
		}
		else if(target < 4 && gameState.slotData[target][0] == (byte)-1)
			counter = 1;
		else if(target == 3&&gameState.slotData[4][0] == (byte)-1) {
			target = 4;
			counter = 1;
		}
		else if(target == 4 || target == 6 || target == 5) {
			if(gameState.slotData[5][0] == target && gameState.slotData[5][1] == grade) {
				target = 5;
				counter = 1;
			}
			else if(gameState.slotData[6][0] == target && gameState.slotData[6][1] == grade) {
				target = 6;
				counter = 1;
			}
		}
		
		// no fixed slot fits: put the item into the inventory part of the party
		if(counter == 0) {		
			// At 15 or more, nothing is placed and screen 20 is shown.
			if(gameState.dirStart >= 15) {
				screenId = 20;
				finished = false;
				aborted = false;
				return;
			}
			// Inventory slots are 7..21. The first empty slot is filled before any later matching
			// stack is checked.
			for(int i=7;i<22;i++) {
				if(gameState.slotData[i][0] == (byte)-1) {
					System.arraycopy(cellFlags[cheatStage+cost], 0, gameState.slotData[i], 0, cellFlags[cheatStage+cost].length);
					if(cellFlags[cheatStage+cost][4] > 0 && attrGridA[cheatStage+cost] != null) {
						gameState.activeEffects[i] = new byte[attrGridA[cheatStage+cost].length];
						System.arraycopy(attrGridA[cheatStage+cost], 0, gameState.activeEffects[i], 0, attrGridA[cheatStage+cost].length);	
						gameState.activeValues[i] = new byte[cellTilesB[cheatStage+cost].length];
						System.arraycopy(cellTilesB[cheatStage+cost], 0, gameState.activeValues[i], 0, cellTilesB[cheatStage+cost].length);
					}
					
					if(screenId != 10)
						GameLogic.coins -= coins;
					// On screen 17 the first 12 list entries stay in the list after being taken.
					// Only later entries are removed.
					if(screenId != 17 || (cheatStage+cost) >= 12) {
						cellFlags[cheatStage+cost][0] = -1;
						compactSlots();
					}
					gameState.compactInventory();
					
					saveData2 = cellFlags[cheatStage+cost];
					attributes = attrGridA[cheatStage+cost];
					currentAux = cellTilesB[cheatStage+cost];
					computeCost();
					return;
				}
				int stack = i;
				if(gameState.slotData[stack][0] == cellFlags[cheatStage+cost][0] && gameState.slotData[stack][1] == cellFlags[cheatStage+cost][1] &&
						(gameState.slotData[stack][0] == 5 || gameState.slotData[stack][0] == 6 || gameState.slotData[stack][0] == 4
							|| gameState.slotData[stack][0] == 7 || gameState.slotData[stack][0] == 10)) {			
					// Merging adds the incoming stack's full size: 1 plus its stored count.
					gameState.slotData[stack][9] += 1 + cellFlags[cheatStage+cost][9];
					
					if(screenId != 10)
						GameLogic.coins -= coins;
					// This follows the same screen 17 rule, but here it also returns before the
					// price is recomputed.
					if(screenId == 17 && (cheatStage+cost) < 12)
						return;
					cellFlags[cheatStage+cost][0] = -1;
					compactSlots();
					
					saveData2 = cellFlags[cheatStage+cost];
					attributes = attrGridA[cheatStage+cost];
					currentAux = cellTilesB[cheatStage+cost];
					computeCost();	
					return;
				}
			}
			return;
		}
		
		// An empty target takes the whole entry and applies its effects with +1. An occupied
		// target only has its count raised by one, whatever count the entry holds.
		if(gameState.slotData[target][0] == (byte)-1) {
			System.arraycopy(cellFlags[cheatStage+cost], 0, gameState.slotData[target], 0, cellFlags[cheatStage+cost].length);
			if(cellFlags[cheatStage+cost][4] > 0 && attrGridA[cheatStage+cost] != null) {
				gameState.activeEffects[target] = new byte[attrGridA[cheatStage+cost].length];
				System.arraycopy(attrGridA[cheatStage+cost], 0, gameState.activeEffects[target], 0, attrGridA[cheatStage+cost].length);	
				gameState.activeValues[target] = new byte[cellTilesB[cheatStage+cost].length];
				System.arraycopy(cellTilesB[cheatStage+cost], 0, gameState.activeValues[target], 0, cellTilesB[cheatStage+cost].length);
				gameState.curEffects=gameState.activeEffects[target];
				gameState.curValues=gameState.activeValues[target];
				gameState.applyItemEffects(1);
			}
		}
		else
			gameState.slotData[target][9]++;
	
		if(screenId != 10)
			GameLogic.coins -= coins;

		if(gameState.slotData[target][0] == 1)
			GameLogic.slotOneValue = getSlotOneValue();

		// Equipping type 0 refreshes partyBonus and rangeSpan. animDelay comes from byte 7, one
		// less when cursorRow is above 0.
		if(gameState.slotData[target][0] == 0) {
			GameLogic.partyBonus = getPartyBonus();
			GameLogic.rangeSpan = getRangeSpan();
			GameLogic.animDelay=gameState.slotData[target][7];
			if(GameLogic.cursorRow > 0)
				GameLogic.animDelay--;
		}
	
		if(screenId != 17 || (cheatStage+cost) >= 12) {
			cellFlags[cheatStage+cost][0] = -1;
			compactSlots();
			
			saveData2 = cellFlags[cheatStage+cost];
			attributes = attrGridA[cheatStage+cost];
			currentAux = cellTilesB[cheatStage+cost];
			computeCost();
		}
	}

	/**
	 * Sets coins to the price of saveData2 and returns without change for an empty slot ([0] ==
	 * -1).
	 */
	public static void computeCost() {
		if(saveData2[0] == (byte)-1)
			return;
		
		switch(saveData2[0]) {
		case 0:
			// The count is read as unsigned (0..255), and the integer division runs left to right.
			// Example: [5]=10, [6]=6, [9]=2 gives 16*2/4 = 8, then 8*score/100.
			coins = ((saveData2[5]+saveData2[6])*(saveData2[9]&0xFF)/4*computeScore()/100);
			break;
		case 1:
			coins = (saveData2[5]*(saveData2[9]&0xFF)*computeScore()/100);
			break;
		case 2:   
		case 3:   
			coins = rateCosts[saveData2[0]-2]*computeScore()/100; break;
		case 4:
			coins = (100*(saveData2[1]+1)) ; 
			break;
		case 5:
			coins = 600; 
			break;
		case 6:
			coins = itemPrices[saveData2[1]]; 
			break;
		default:
			break;
		}
		// With debugMode set, the price is for taking from the list: three times the base, lowered
		// by bonuses[0] percent. Otherwise it is the selling price, raised by that percent.
		// Example: a base of 100 with a bonus of 10 gives 270 to take and 110 to sell.
		if(debugMode) {
			coins*=3;
			coins -= coins*GameLogic.bonuses[0]/100;
		}
		else {
			coins += coins*GameLogic.bonuses[0]/100;
		}
	}

	/**
	 * Adds the selling value of every occupied party slot (0..21) and list entry (0..19) to
	 * GameLogic.coins. saveData2, attributes and currentAux are left pointing at the last item
	 * priced.
	 */
	public static void sumAll() {
		// This must be cleared before the loops so that computeCost uses the selling rate for
		// every item.
		debugMode = false;
		
		for(int i=0;i<22;i++) {
			if(gameState.slotData[i][0] != (byte)-1) {
				saveData2 = gameState.slotData[i];
				attributes = gameState.activeEffects[i];
				currentAux = gameState.activeValues[i];
				computeCost();
				GameLogic.coins += coins;
			}
		}
		
		for(int i=0;i<20;i++) {
			if(cellFlags[i][0] != (byte)-1) {
				saveData2 = cellFlags[i];
				attributes = attrGridA[i];
				currentAux = cellTilesB[i];
				computeCost();
				GameLogic.coins += coins;
			}
		}
	}

	public void drawBoard(Graphics g) {
		
		bannerY=33;
		g.setColor(0x352A0E);
		g.fillRect(0, 0, 176, 204);
		g.setColor(0xCCAE0B);
		g.setFont(font);
		drawText(g, messages[60], 176, 204, 40, 0xCCAE0B, 0);

		g.setFont(bodyFont);
		g.drawString(GameLogic.coins+"$", 176, 131, Graphics.RIGHT|Graphics.TOP);

		for(int slot = 0;slot < 7; slot++) {
			int iconx = costs[slot];
			int icony = slotY[slot];
			cursorSprite.setPosition(iconx,icony);
			if(gameState.slotData[slot][0] != (byte)-1)
				cursorSprite.frameIndex = 0;
			else
				cursorSprite.frameIndex = 0;
			cursorSprite.draw(g);

			byte cardType = gameState.slotData[slot][0];
			g.setFont(bodyFont);
			switch(cardType) {
			case 0:
				iconType0.setPosition(iconx,icony);
				iconType0.frameIndex=gameState.slotData[slot][1];
				iconType0.draw(g);
				break;
			case 1:
				iconType1.setPosition(iconx,icony);
				iconType1.frameIndex=gameState.slotData[slot][1];
				iconType1.draw(g);
				break;
			case 2:
				buttonSprite.setPosition(iconx,icony);
				buttonSprite.frameIndex=1;
				buttonSprite.draw(g);
				break;
			case 3:
				buttonSprite.setPosition(iconx,icony);
				buttonSprite.frameIndex=0;
				buttonSprite.draw(g);
				break;
			case 4:
				iconSprite.setPosition(iconx,icony);
				iconSprite.frameIndex=0;
				iconSprite.draw(g);
				g.drawString((new StringBuffer()).append(gameState.slotData[slot][9]+1)+"", iconSprite.posX,
						iconSprite.posY,  Graphics.LEFT|Graphics.TOP);
				break;
			case 5:
				frameSprite.setPosition(iconx,icony);
				frameSprite.frameIndex=2;
				frameSprite.draw(g);
				g.drawString((new StringBuffer()).append(gameState.slotData[slot][9]+1)+"", frameSprite.posX,
						frameSprite.posY,  Graphics.LEFT|Graphics.TOP);
				break;
			case 6:
				iconSprite.setPosition(iconx,icony);
				iconSprite.frameIndex=gameState.slotData[slot][1]+1;
				iconSprite.draw(g);
				g.drawString((new StringBuffer()).append(gameState.slotData[slot][9]+1)+"", iconSprite.posX,
						iconSprite.posY,  Graphics.LEFT|Graphics.TOP);
				break;
			case 7:
				frameSprite.setPosition(iconx,icony);
				frameSprite.frameIndex=1;
				frameSprite.draw(g);
				break;
			case 8:
				arrowIcon.setPosition(iconx,icony);
				arrowIcon.frameIndex=gameState.slotData[slot][1];
				arrowIcon.draw(g);
				break;
			default:
				break;
			}
		}
		
		// The hand row shows three inventory slots, starting at 7+cheatStage and spaced 39 pixels
		// apart.
		for(int i=0;i<3;i++) {
			int iconX = 35+39*i;

			cursorSprite.setPosition(iconX,151);
			if(gameState.slotData[cheatStage+i+7][0] == (byte)-1)
				cursorSprite.frameIndex = 0;
			else
				cursorSprite.frameIndex = 0;
			cursorSprite.draw(g);
			
			switch(gameState.slotData[cheatStage+i+7][0]) {  
			  case 0:
			    iconType0.setPosition(iconX,151);
			    iconType0.frameIndex=gameState.slotData[cheatStage+i+7][1];
			    iconType0.draw(g);
			    break;
			  case 1:
			    iconType1.setPosition(iconX,151);
			    iconType1.frameIndex=gameState.slotData[cheatStage+i+7][1];
			    iconType1.draw(g);
			    break;
					case 2:
						buttonSprite.setPosition(iconX,151);
						buttonSprite.frameIndex=1;
						buttonSprite.draw(g);
						break;
					case 3:
						buttonSprite.setPosition(iconX,151);
						buttonSprite.frameIndex=0;
						buttonSprite.draw(g);
						break;
					case 4:
						iconSprite.setPosition(iconX,151);
						iconSprite.frameIndex=0;
						iconSprite.draw(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[cheatStage+i+7][9]+1)+"", iconSprite.posX,
								iconSprite.posY,  Graphics.LEFT|Graphics.TOP);
						break;
					case 5:
						frameSprite.setPosition(iconX,151);
						frameSprite.frameIndex=2;
						frameSprite.draw(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[cheatStage+i+7][9]+1)+"", frameSprite.posX,
								frameSprite.posY,  Graphics.LEFT|Graphics.TOP);
						break;
					case 6:
						iconSprite.setPosition(iconX,151);
						iconSprite.frameIndex=gameState.slotData[cheatStage+i+7][1]+1;
						iconSprite.draw(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[cheatStage+i+7][9]+1)+"", iconSprite.posX,
								iconSprite.posY,  Graphics.LEFT|Graphics.TOP);
						break;
					case 7:
						frameSprite.setPosition(iconX,151);
						frameSprite.frameIndex=1;
						frameSprite.draw(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[cheatStage+i+7][9]+1)+"", frameSprite.posX,
								frameSprite.posY,  Graphics.LEFT|Graphics.TOP);
						break;
					case 10:
						frameSprite.setPosition(iconX,151);
						frameSprite.frameIndex=3;
						frameSprite.draw(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[cheatStage+i+7][9]+1)+"", frameSprite.posX,
								frameSprite.posY,  Graphics.LEFT|Graphics.TOP);
						break;
					case 8:
						arrowIcon.setPosition(iconX,151);
						arrowIcon.frameIndex=gameState.slotData[cheatStage+i+7][1];
						arrowIcon.draw(g);
						break;
					default:
						break;
			}
		}
		
		int position;

		g.setColor(0xCCAE0B);
		if(inHand) {
			// position is the party index under the highlight box: 7+cheatStage+cost in the hand
			// row, or fixed slot cost.
			position = cheatStage+cost+7;
			g.drawRect(34+39*cost, 150, 30, 32);
		}
		else {
			position = cost;
			g.drawRect(costs[cost]-1, slotY[cost]-1, 30, 32);
		}
		
		if(gameState.slotData[position][0] != (byte)-1) {
			hoverName=null;

			saveData2 = gameState.slotData[position];
			attributes = gameState.activeEffects[position];
			currentAux = gameState.activeValues[position];
			drawCard(g);
			// Restores the full-screen clip after drawCard.
			g.setClip(0,0,176,204);
		}

		g.setColor(0xCCAE0B);
		g.setFont(bodyFont);
		if(inHand) {
				if(gameState.slotData[cheatStage+cost+7][0] != (byte)-1) {
					if((GameLogic.autoCollect && gameState.slotData[cheatStage+cost+7][0] == (byte)0 && gameState.slotData[cheatStage+cost+7][1] >= 4) ||
					(!GameLogic.autoCollect && gameState.slotData[cheatStage+cost+7][0] == (byte)0 && gameState.slotData[cheatStage+cost+7][1] < 4)||
					(GameLogic.autoCollect && gameState.slotData[cheatStage+cost+7][0] == (byte)1 && gameState.slotData[cheatStage+cost+7][1] <= 1) ||
					(!GameLogic.autoCollect && gameState.slotData[cheatStage+cost+7][0] == (byte)1 && gameState.slotData[cheatStage+cost+7][1] > 1) ||
					gameState.slotData[cheatStage+cost+7][8] > GameLogic.level || 
					gameState.slotData[cheatStage+cost+7][0] > 6) {
						// Type 10 counts as not equippable but gets no hint.
						if(gameState.slotData[cheatStage+cost+7][0] != 10)
							g.drawString(messages[61], 0, 204, Graphics.BOTTOM|Graphics.LEFT);
					}
					else
						g.drawString(messages[62], 0, 204, Graphics.BOTTOM|Graphics.LEFT);
				}
		}
		else if(gameState.slotData[cost][0] != (byte)-1) {
					g.drawString(messages[63], 0, 204, Graphics.BOTTOM|Graphics.LEFT);
		}

		// scroll arrows for the hand row
		if(cheatStage > 0) {
			arrowSprite.setPosition(21, 160);
			if(cursorFrame > 0)
				arrowSprite.frameIndex = 2;
			else
				arrowSprite.frameIndex = 0;
			arrowSprite.draw(g);
		}
		
		// The right arrow shows while more items lie past the three drawn.
		if(cheatStage < gameState.dirStart-3) {  
			arrowSprite.setPosition(145, 160);
			if(blinkTimer > 0) 
				arrowSprite.frameIndex = 3;
			else
				arrowSprite.frameIndex = 1;
			arrowSprite.draw(g);
		}
	}
}
