import java.util.Random;

public class GameLogic {

	public static byte difficulty = 1;
	static final int damageScales[] = new int[]{75, 100, 125};
	public static final short slotValues[] = new short[20];
	public static int coins2 = 0;
	public static int currentIndex = 0;
	public static int[] bonuses = new int[5];
	public static byte animDelay = 5;
	public static byte bonusC = 0;
	public static byte armorValue = 0;
	public static byte bonusD = 0;
	public static byte baseDamage = 0;
	public static byte damageSpread = 2;
	public static boolean dirty2 = false;
	public static byte selectedIndex = -1;
	public byte cursorCol = 0;
	boolean hidden;
	boolean isVisible = false;
	byte counterRow = (byte) 0;
	static boolean autoCollect = true;
	public static boolean gameOver = false;
	static final int[] bandThresholdsB = new int[]{40, 70, 102};
	static final byte[][] cellOccupants = new byte[40][15];
	static final byte[] cellCounts = new byte[40];
	static final Random rng = new Random();
	static final Sprite[] unitTypes = new Sprite[50];
	public short[] entityIds = new short[200];
	public byte[] unitTypes2 = new byte[200];
	public int[] posX = new int[200];
	public int[] posY = new int[200];
	public int[] enemyLives = new int[200];
	public int[] enemyOwner = new int[200];
	public byte[] baseFrame = new byte[200];
	public byte[] enemyFrame = new byte[200];
	public short[] hitPoints = new short[200];
	public byte[] damageTaken = new byte[200];
	public int[] entityCellIndex = new int[200];
	byte[][][] hitboxes;
	byte[] dirOffsetX;
	byte[] dirOffsetY;
	public byte[][] slotData;
	int moveDir;
	int lastX;
	int lastY;
	byte facing;
	int pixelX;
	int pixelY;
	int currentPixelX;
	int currentPixelY;
	short[][][] statTable;
	byte[][] animTable;
	byte[] animPeriod;
	byte[] burstOffX;
	byte[] burstOffY;
	byte[][] dirX;
	byte[][] dirY;
	int currentAction;
	int activeIndex;
	boolean blocked;
	int attackDir;
	int animState;
	int[][] cellAllow;
	int[] hpCosts;
	int playerX;
	int cursor;
	boolean attacked;
	int hitCentreX;
	int hitCentreY;
	int freeLabel;
	int levelSeed;
	int bonusPoints;
	int groupId;
	int groupCount;
	int lastKind;
	int delayTicks;

	public boolean overlapsUnit(int index, boolean flag) {
		// Checks the box of index against unit 0's hitbox for its facing. Touching edges count as
		// overlap. With slotData[0][0] equal to -1, hitbox set 0 is used. Byte columns 0 to 3 are
		// the left, top, right and bottom offsets.
		if (this.slotData[0][0] == -1) {
			this.slotData[0][1] = 0;
		}
		this.animState = this.getFrameIndex(index);
		if (this.posX[index] + this.readCollisionByte(this.currentAction, this.animState, 2) < this.posX[0] + this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][0]) {
			return false;
		}
		int right = this.posX[0] + this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][2];
		int unitX = this.posX[index];
		int unitLeft = this.readCollisionByte(this.currentAction, this.animState, 0);
		if (right < unitX + unitLeft) {
			return false;
		}
		if (this.posY[index] + this.readCollisionByte(this.currentAction, this.animState, 3) < this.posY[0] + this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][1]) {
			return false;
		}
		if (this.posY[0] + this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][3] < this.posY[index] + this.readCollisionByte(this.currentAction, this.animState, 1)) {
			return false;
		}
		if (flag) {
			this.isVisible = true;
		}
		return true;
	}

	public boolean isInRangeOf(int index, int target) {
		int frame;
		byte type = this.unitTypes2[index];
		// Type 14 uses its animated frame; other types use baseFrame. The target's box is fixed at
		// 9 by 8.
		if (type != 14) {
			frame = this.baseFrame[index];
		} else {
			frame = this.getFrameIndex(index);
		}
		if (this.posX[index] + this.readCollisionByte(type, frame, 2) < this.posX[target]) {
			return false;
		}
		if (this.posX[target] + 9 < this.posX[index] + this.readCollisionByte(type, frame, 0)) {
			return false;
		}
		if (this.posY[index] + this.readCollisionByte(type, frame, 3) < this.posY[target]) {
			return false;
		}
		if (this.posY[target] + 8 < this.posY[index] + this.readCollisionByte(type, frame, 1)) {
			return false;
		}
		return true;
	}

	public boolean isInAttackRange() {
		if (this.enemyFrame[0] == 2) {
			// The range check does not apply on stages 4, 7 and 10, since for these (stage - 1) %
			// 3 is 0; stage 1 is kept.
			if ((GameCanvas.stage - 1) % 3 != 0 || GameCanvas.stage == 1) {
				if (this.posX[0] + this.unitTypes[this.cursorCol].offsetX[this.attackDir] + (this.unitTypes[this.cursorCol].width[this.attackDir] >> 1) > MapView.startX && this.posX[0] + this.unitTypes[this.cursorCol].offsetX[this.attackDir] + (this.unitTypes[this.cursorCol].width[this.attackDir] >> 1) < MapView.startX + 16 && this.posY[0] + this.unitTypes[this.cursorCol].offsetY[this.attackDir] > MapView.startY - 8 && this.posY[0] + this.unitTypes[this.cursorCol].offsetY[this.attackDir] < MapView.startY + 4) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public boolean isNearTarget() {
		// The bottom centre of unit 0's box must lie strictly inside the 16 by 16 tile at
		// exitX/exitY.
		if (this.posX[0] + this.unitTypes[this.cursorCol].offsetX[this.attackDir] + (this.unitTypes[this.cursorCol].width[this.attackDir] >> 1) > MapView.exitX && this.posX[0] + this.unitTypes[this.cursorCol].offsetX[this.attackDir] + (this.unitTypes[this.cursorCol].width[this.attackDir] >> 1) < MapView.exitX + 16 && this.posY[0] + this.unitTypes[this.cursorCol].offsetY[this.attackDir] + this.unitTypes[this.cursorCol].height[this.attackDir] > MapView.exitY && this.posY[0] + this.unitTypes[this.cursorCol].offsetY[this.attackDir] + this.unitTypes[this.cursorCol].height[this.attackDir] < MapView.exitY + 16) {
			return true;
		}
		return false;
	}

	public boolean isOutOfBounds() {
		int x = this.posX[0];
		int y = this.posY[0];
		// Positions from -20 up to 325 for x and up to 345 for y, inclusive, are in bounds.
		if (x < -20 || y < -20 || x > 325 || y > 345) {
			return true;
		}
		return false;
	}

	public void dealDamageToUnit(int kind, int target) {
		// statTable is indexed by kind - 1, then a stat column, then (chapter - 1) * 10 + stage -
		// 1, so each chapter has ten stages; chapter 2 stage 3 reads entry 12. Column 3 lowers
		// unit 0's chance to hit this kind.
		int chance = 100 + bonuses[3] - this.statTable[kind - 1][3][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1];
		// bonusC is a percentage; a chance of 90 with bonusC 20 becomes 108.
		int hitChance = chance + chance * bonusC / 100;
		int damage = 0;
		if (GameLogic.randomInt(100) <= hitChance) {
			int roll = this.baseDamage + GameLogic.randomInt(this.damageSpread + 1);
			int amount = roll + roll * bonusC / 100;
			if (autoCollect && dirty2) {
				amount = amount << 1;
			}
			int critChance = 0;
			if (hitChance > 100) {
				critChance = 0 + (hitChance - 100);
			}
			// the part of the hit chance above 100 becomes a chance to double the damage
			if (critChance > 0 && (this.hitCentreX = GameLogic.randomInt(100)) < critChance && this.hitCentreX < 75) {
				amount = amount << 1;
			}
			// animTable holds a percentage for each kind. The column is slotData[0][1] with
			// autoCollect, otherwise 4 + slotData[0][2]. For example, a roll of 10 with bonusC 20
			// gives 12, and an entry of 50 brings it to 6.
			damage = amount * this.animTable[kind - 1][autoCollect ? this.slotData[0][1] : 4 + this.slotData[0][2]] / 100;
			if (damage > 0) {
				if (currentIndex > 0) {
					coins2 += currentIndex;
				}
				if (selectedIndex == 7) {
					coins2 += damage / 2;
				}
			}
			// The cap at bonuses[4] is applied only after a successful hit roll.
			if (coins2 > bonuses[4]) {
				coins2 = bonuses[4];
			}
		}
		if (kind == 9 && !this.isSpecialHeader(this.slotData[0])) {
			damage /= 4;
		}
		// This runs after the hit roll. With a special header, anywhere except chapter 2 stage 10,
		// even a missed attack deals 2.
		if ((GameCanvas.stage != 10 || GameCanvas.chapter != 2) && this.isSpecialHeader(this.slotData[0])) {
			damage = 2;
		}
		StringBuffer stringBuffer3;
		if (damage > 0) {
			this.hitPoints[target] -= (short) damage;
			if (this.hitPoints[target] > 0) {
			}
			stringBuffer3 = new StringBuffer().append("-");
			addLabel(target, stringBuffer3.append(String.valueOf(damage)).toString(), 0xFFFF00);
			updateSlot(0);
		} else {
			addLabel(target, GameCanvas.messages[43], 0xFFFF00);
		}
	}

	public void takeDamage(int kind) {
		int chance = this.statTable[kind - 1][4][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] - bonuses[2];
		int hitChance = chance - chance * bonusC / 100;
		int damage = 0;
		if (GameLogic.randomInt(100) <= hitChance) {
			try {
				// difficulty picks 75, 100 or 125 percent of column 1, and randomInt of column 2
				// plus one is added. Column 1 of 20 at difficulty 2 gives 25 before the random
				// part. If this lookup throws, damage stays 0 and the result shows message 43.
				damage = (damageScales[difficulty] * this.statTable[kind - 1][1][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] / 100) + GameLogic.randomInt(this.statTable[kind - 1][2][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] + 1);
			} catch (Exception exception) {
				// 예외처리는 실행하지 않음
			}
			// Armour and bonusD are removed as flat amounts, then bonusC removes a percentage of
			// what is left: 25 - 5 gives 20, and bonusC 10 leaves 18.
			damage -= armorValue + bonusD;
			damage -= bonusC * damage / 100;
		}
		StringBuffer stringBuffer3;
		if (damage > 0) {
			if (GameCanvas.paused == false) {
				// coins2 is drained by the damage unit 0 takes. It is not reduced while
				// GameCanvas.paused is set and is clamped at 0.
				coins2 -= (short) damage;
			}
			if (coins2 < 0) {
				coins2 = 0;
			}
			stringBuffer3 = new StringBuffer().append("-");
			addLabel(0, stringBuffer3.append(String.valueOf(damage)).toString(), 0xFF0000);
			updateSlot(1);
		} else {
			addLabel(0, GameCanvas.messages[43], 0xFF0000);
		}
	}

	/**
	 * Sets the facing of activeIndex toward the box at lastX/lastY, comparing centres against unit
	 * 0's box. The result is 2 for a larger y, 0 for a smaller one, 3 for a larger x and 1 for a
	 * smaller one. When |dy| equals |dx| the horizontal facing wins, and an exact overlap gives 0.
	 */
	public void updateFacing() {
		int selfX = this.posX[0] + (this.readCollisionByte(this.cursorCol, this.attackDir, 0) + this.readCollisionByte(this.cursorCol, this.attackDir, 2) >> 1);
		int selfY = this.posY[0] + (this.readCollisionByte(this.cursorCol, this.attackDir, 1) + this.readCollisionByte(this.cursorCol, this.attackDir, 3) >> 1);
		int targetX = this.lastX + (this.readCollisionByte(this.currentAction, this.animState, 0) + this.readCollisionByte(this.currentAction, this.animState, 2) >> 1);
		int targetY = this.lastY + (this.readCollisionByte(this.currentAction, this.animState, 1) + this.readCollisionByte(this.currentAction, this.animState, 3) >> 1);
		if (targetX == selfX) {
			if (targetY > selfY) {
				this.enemyFrame[this.activeIndex] = 2;
			} else {
				this.enemyFrame[this.activeIndex] = 0;
			}
		} else if (targetX > selfX) {
			if (targetY == selfY) {
				this.enemyFrame[this.activeIndex] = 3;
			} else if (targetY > selfY) {
				if (Math.abs(targetY - selfY) > Math.abs(targetX - selfX)) {
					this.enemyFrame[this.activeIndex] = 2;
				} else {
					this.enemyFrame[this.activeIndex] = 3;
				}
			} else if (Math.abs(targetY - selfY) > Math.abs(targetX - selfX)) {
				this.enemyFrame[this.activeIndex] = 0;
			} else {
				this.enemyFrame[this.activeIndex] = 3;
			}
		} else if (targetY == selfY) {
			this.enemyFrame[this.activeIndex] = 1;
		} else if (targetY > selfY) {
			if (Math.abs(targetY - selfY) > Math.abs(targetX - selfX)) {
				this.enemyFrame[this.activeIndex] = 2;
			} else {
				this.enemyFrame[this.activeIndex] = 1;
			}
		} else if (Math.abs(targetY - selfY) > Math.abs(targetX - selfX)) {
			this.enemyFrame[this.activeIndex] = 0;
		} else {
			this.enemyFrame[this.activeIndex] = 1;
		}
	}

	/**
	 * Tries to move activeIndex by moveDir pixels along x. The new x is written only when no other
	 * occupant of its cell and no map tile blocks it, and blocked is set true only when the move
	 * is applied.
	 */
	public void moveHorizontally() {
		try {
			int frame = this.getFrameIndex(this.activeIndex);
			this.lastX = this.posX[this.activeIndex];
			this.lastY = this.posY[this.activeIndex];
			this.lastX += this.moveDir;
			if (this.moveDir > 0) {
				if (this.lastX > 994) {
					return;
				}
				// Only units sharing this cell are checked, and only when the cell holds more than
				// one. The unit itself and type 100 are skipped. The probe is the leading edge, 5
				// pixels above the box bottom.
				this.groupId = this.entityCellIndex[this.activeIndex];
				this.groupCount = cellCounts[this.groupId];
				if (this.groupCount > 1) {
					this.hitCentreX = this.lastX + this.readCollisionByte(this.currentAction, frame, 2);
					this.freeLabel = this.lastY + this.readCollisionByte(this.currentAction, frame, 3) - 5;
					for (this.levelSeed = 0; this.levelSeed < this.groupCount; ++this.levelSeed) {
						this.bonusPoints = cellOccupants[this.groupId][this.levelSeed];
						if (this.bonusPoints == this.activeIndex || this.unitTypes2[this.bonusPoints] == 100) continue;
						int otherFrame = this.getFrameIndex(this.bonusPoints);
						if (this.hitCentreX < this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 2) && this.hitCentreX > this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 0) && this.freeLabel < this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 3) - 5 && this.freeLabel > this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 1)) {
							// Only unit 0 sets hidden, and only when it runs into a kind outside
							// 15 to 28.
							if (this.activeIndex == 0 && autoCollect && !gameOver && (this.unitTypes2[this.bonusPoints] < 15 || this.unitTypes2[this.bonusPoints] > 28)) {
								this.hidden = true;
							}
							return;
						}
					}
				}
				this.playerX = this.lastX + this.unitTypes[this.currentAction].offsetX[frame] + this.unitTypes[this.currentAction].width[frame] + 2;
			} else if (this.moveDir < 0) {
				if (this.lastX < -32) {
					return;
				}
				this.groupId = this.entityCellIndex[this.activeIndex];
				this.groupCount = cellCounts[this.groupId];
				if (this.groupCount > 1) {
					this.hitCentreX = this.lastX + this.readCollisionByte(this.currentAction, frame, 0);
					this.hitCentreY = this.lastY + this.readCollisionByte(this.currentAction, frame, 1);
					this.freeLabel = this.lastY + this.readCollisionByte(this.currentAction, frame, 3) - 5;
					for (this.levelSeed = 0; this.levelSeed < this.groupCount; ++this.levelSeed) {
						this.bonusPoints = cellOccupants[this.groupId][this.levelSeed];
						if (this.bonusPoints == this.activeIndex || this.unitTypes2[this.bonusPoints] == 100) continue;
						int otherFrame = this.getFrameIndex(this.bonusPoints);
						if (this.hitCentreX < this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 2) && this.hitCentreX > this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 0) && this.freeLabel < this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 3) - 5 && this.freeLabel > this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 1)) {
							if (this.activeIndex == 0 && autoCollect && !gameOver && (this.unitTypes2[this.bonusPoints] < 15 || this.unitTypes2[this.bonusPoints] > 28)) {
								this.hidden = true;
							}
							return;
						}
					}
				}
				this.playerX = this.lastX + this.unitTypes[this.currentAction].offsetX[frame] - 2;
			}
			// Tile lookups take coordinates shifted by 16 on both axes, and the probe sits 2
			// pixels beyond the leading edge.
			this.playerX += 16;
			// The upper probe is 8 pixels above the box bottom; the lower probe below is at the
			// bottom itself.
			this.cursor = this.lastY + this.unitTypes[this.currentAction].offsetY[frame] + this.unitTypes[this.currentAction].height[frame] - 8;
			this.hitCentreX = MapView.getTileType(this.playerX, this.cursor + 16);
			this.cursor = this.lastY + this.unitTypes[this.currentAction].offsetY[frame] + this.unitTypes[this.currentAction].height[frame];
			this.hitCentreY = MapView.getTileType(this.playerX, this.cursor + 16);
			// tiles of type 0, 1 and 3 do not block movement
			if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && (this.hitCentreX == 0 || this.hitCentreX == 1 || this.hitCentreX == 3)) {
				// After gameOver, x may not reach 340.
				if (!gameOver || this.lastX < 340) {
					this.posX[this.activeIndex] = (short) this.lastX;
					this.blocked = true;
				}
			} else if (this.attacked) {
				// attacked is cleared first, so the nested moveVertically cannot slide back into
				// this method again. When the upper probe is blocked and the lower one is free,
				// the unit slides down one pixel; when only the lower probe is blocked, it slides
				// up one. A nonzero dirY for the current facing can force or veto the slide.
				this.attacked = false;
				if (this.hitCentreX != 0 && this.hitCentreX != 1 && this.hitCentreX != 3 || this.dirY[this.currentAction][this.facing] > 0) {
					if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && this.dirY[this.currentAction][this.facing] >= 0) {
						this.moveDir = 1;
						this.moveVertically();
					}
				} else {
					this.moveDir = -1;
					this.moveVertically();
				}
			}
		} catch (Exception exception) {
			// 예외처리는 실행하지 않음
		}
	}

	/**
	 * This is the vertical counterpart of moveHorizontally; the occupant probe spans the box width
	 * at 5 pixels above its bottom.
	 */
	public void moveVertically() {
		try {
			int frame = this.getFrameIndex(this.activeIndex);
			this.lastX = this.posX[this.activeIndex];
			this.lastY = this.posY[this.activeIndex];
			this.lastY += this.moveDir;
			if (this.moveDir > 0) {
				if (this.lastY > 994) {
					return;
				}
				this.groupId = this.entityCellIndex[this.activeIndex];
				this.groupCount = cellCounts[this.groupId];
				if (this.groupCount > 1) {
					this.hitCentreX = this.lastY + this.readCollisionByte(this.currentAction, frame, 3) - 5;
					this.hitCentreY = this.lastX + this.readCollisionByte(this.currentAction, frame, 0);
					this.freeLabel = this.lastX + this.readCollisionByte(this.currentAction, frame, 2);
					for (this.levelSeed = 0; this.levelSeed < this.groupCount; ++this.levelSeed) {
						this.bonusPoints = cellOccupants[this.groupId][this.levelSeed];
						if (this.bonusPoints == this.activeIndex || this.unitTypes2[this.bonusPoints] == 100) continue;
						int otherFrame = this.getFrameIndex(this.bonusPoints);
						if (this.hitCentreX < this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 3) - 5 && this.hitCentreX > this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 1) && this.hitCentreY < this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 2) && this.freeLabel > this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 0)) {
							if (this.activeIndex == 0 && autoCollect && !gameOver && (this.unitTypes2[this.bonusPoints] < 15 || this.unitTypes2[this.bonusPoints] > 28)) {
								this.hidden = true;
							}
							return;
						}
					}
				}
				this.cursor = this.lastY + this.unitTypes[this.currentAction].offsetY[frame] + this.unitTypes[this.currentAction].height[frame];
			} else if (this.moveDir < 0) {
				if (this.lastY < -32) {
					return;
				}
				this.groupId = this.entityCellIndex[this.activeIndex];
				this.groupCount = cellCounts[this.groupId];
				if (this.groupCount > 1) {
					this.hitCentreX = this.lastY + this.readCollisionByte(this.currentAction, frame, 3) - 5;
					this.hitCentreY = this.lastX + this.readCollisionByte(this.currentAction, frame, 0);
					this.freeLabel = this.lastX + this.readCollisionByte(this.currentAction, frame, 2);
					for (int n = 0; n < this.groupCount; ++n) {
						this.bonusPoints = cellOccupants[this.groupId][n];
						if (this.bonusPoints == this.activeIndex || this.unitTypes2[this.bonusPoints] == 100) continue;
						int otherFrame = this.getFrameIndex(this.bonusPoints);
						if (this.hitCentreX < this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 3) - 5 && this.hitCentreX > this.posY[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 1) && this.hitCentreY < this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 2) && this.freeLabel > this.posX[this.bonusPoints] + this.readCollisionByte(this.unitTypes2[this.bonusPoints], otherFrame, 0)) {
							if (this.activeIndex == 0 && autoCollect && !gameOver && (this.unitTypes2[this.bonusPoints] < 15 || this.unitTypes2[this.bonusPoints] > 28)) {
								this.hidden = true;
							}
							return;
						}
					}
				}
				// Moving up probes the row 8 pixels above the bottom, so only the lowest 8 pixels
				// of the box collide with tiles.
				this.cursor = this.lastY + this.unitTypes[this.currentAction].offsetY[frame] + this.unitTypes[this.currentAction].height[frame] - 8;
			}
			// Three probes lie along the row: 2 pixels left of the box, 2 pixels right of it, and
			// at its centre. All three must be passable.
			this.playerX = this.lastX + this.unitTypes[this.currentAction].offsetX[frame] - 2;
			this.playerX += 16;
			this.hitCentreX = MapView.getTileType(this.playerX, this.cursor + 16);
			this.playerX = this.lastX + this.unitTypes[this.currentAction].offsetX[frame] + this.unitTypes[this.currentAction].width[frame] + 2;
			this.playerX += 16;
			this.hitCentreY = MapView.getTileType(this.playerX, this.cursor + 16);
			this.playerX = this.lastX + this.unitTypes[this.currentAction].offsetX[frame] + (this.unitTypes[this.currentAction].width[frame] >> 1);
			this.playerX += 16;
			this.freeLabel = MapView.getTileType(this.playerX, this.cursor + 16);
			// tiles of type 0, 1 and 3 do not block movement
			if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && (this.hitCentreX == 0 || this.hitCentreX == 1 || this.hitCentreX == 3) && (this.freeLabel == 0 || this.freeLabel == 1 || this.freeLabel == 3)) {
				// After gameOver, y may not reach 360.
				if (!gameOver || this.lastY < 360) {
					this.posY[this.activeIndex] = (short) this.lastY;
					this.blocked = true;
				}
			} else if (this.attacked) {
				// Clearing attacked before the nested call lets the two move methods call each
				// other at most once per step. The slide overwrites moveDir and the shared scratch
				// fields such as hitCentreX and freeLabel.
				this.attacked = false;
				if (this.hitCentreX != 0 && this.hitCentreX != 1 && this.hitCentreX != 3 || this.dirX[this.currentAction][this.facing] > 0) {
					if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && this.dirX[this.currentAction][this.facing] >= 0) {
						this.moveDir = 1;
						this.moveHorizontally();
					}
				} else {
					this.moveDir = -1;
					this.moveHorizontally();
				}
			}
		} catch (Exception exception) {
			// 예외처리는 실행하지 않음
		}
	}

	/**
	 * Places unit 0 and centres the view on its tile. For example, x of 200 gives column (200 -
	 * 88) >> 4 = 7. Results of 0 or less become 2, and columns above 50 become 50.
	 */
	public void setCursorPosition(int x, int y) {
		this.posX[0] = x;
		int col = x - 88;
		col >>= 4;
		if (col <= 0) {
			col = 2;
		}
		if (col > 50) {
			col = 50;
		}
		this.posY[0] = y;
		int row = y - 88;
		row >>= 4;
		if (row <= 0) {
			row = 2;
		}
		if (row > 50) {
			row = 45;
		}
		GameCanvas.mainMenu.initView(col, row);
	}

	/**
	 * damageTaken[0] counts ticks in unit 0's attack cycle. The shot fires on the tick equal to
	 * delay, and the cycle resets a few ticks later.
	 */
	public void updateAnimation() {
		try {
			++this.damageTaken[0];
			byte delay = animDelay;
			if (selectedIndex == 5) {
				delay = 4;
			}
			if (this.damageTaken[0] < delay) {
				this.baseFrame[0] = this.animPeriod[this.cursorCol];
			} else {
				this.baseFrame[0] = (byte) (this.animPeriod[this.cursorCol] + 1);
				if ((autoCollect || this.slotData[0][0] == -1) && dirty2) {
					this.isVisible = true;
					++this.enemyFrame[0];
					if (this.enemyFrame[0] > 3) {
						this.enemyFrame[0] = 0;
					}
					// A spin lasts until delay + 7, and ending it clears dirty2, counterRow,
					// hidden and the tick counter together.
					if (dirty2 && this.damageTaken[0] >= delay + 7) {
						this.counterRow = (byte) 0;
						dirty2 = false;
						this.hidden = false;
						this.damageTaken[0] = 0;
					}
				}
				if (this.damageTaken[0] == delay) {
					this.isVisible = true;
					if ((!autoCollect || selectedIndex == 4) && this.slotData[0][0] != -1) {
						// Shot kinds run from 31 to 33.
						int kind = 31 + this.slotData[0][2];
						if (kind > 33) {
							kind = 33;
						}
						// Once counterRow reaches 20, eight shots fire at once and counterRow
						// restarts from 0.
						if (this.counterRow >= 20) {
							// charged shot: eight projectiles spread from the unit's centre
							this.hitCentreX = this.posX[0] + (this.readCollisionByte(this.cursorCol, this.attackDir, 0) + this.readCollisionByte(this.cursorCol, this.attackDir, 2) >> 1);
							this.hitCentreY = this.posY[0] + (this.readCollisionByte(this.cursorCol, this.attackDir, 1) + this.readCollisionByte(this.cursorCol, this.attackDir, 3) >> 1);
							this.counterRow = (byte) 0;
							for (byte n = 0; n < 8; ++n) {
								int slot = this.addEntity((byte) kind, (short) this.hitCentreX, (short) this.hitCentreY);
								// Velocities are stored scaled by 256.
								this.enemyLives[slot] = this.burstOffX[n] << 8;
								this.enemyOwner[slot] = this.burstOffY[n] << 8;
							}
						} else {
							int slot = this.addEntity((byte) kind, (short) (this.posX[0] + (this.dirOffsetX[this.enemyFrame[0]] - 4)), (short) (this.posY[0] + (this.dirOffsetY[this.enemyFrame[0]] - 4)));
							int targetIndex = this.findBestTarget();
							if (targetIndex == -1) {
								this.enemyLives[slot] = 0;
								if (this.dirX[0][this.enemyFrame[0]] > 0) {
									if (this.dirY[0][this.enemyFrame[0]] != 0) {
										// A diagonal uses 768 (3.0) on each axis rather than 1024
										// (4.0), so its overall speed stays near 4.
										this.enemyLives[slot] = 768;
									} else {
										this.enemyLives[slot] = 1024;
									}
								} else if (this.dirX[0][this.enemyFrame[0]] < 0) {
									if (this.dirY[0][this.enemyFrame[0]] != 0) {
										this.enemyLives[slot] = -768;
									} else {
										this.enemyLives[slot] = -1024;
									}
								}
								this.enemyOwner[slot] = 0;
								if (this.dirY[0][this.enemyFrame[0]] > 0) {
									if (this.dirX[0][this.enemyFrame[0]] != 0) {
										this.enemyOwner[slot] = 768;
									} else {
										this.enemyOwner[slot] = 1024;
									}
								} else if (this.dirY[0][this.enemyFrame[0]] < 0) {
									if (this.dirX[0][this.enemyFrame[0]] != 0) {
										this.enemyOwner[slot] = -768;
									} else {
										this.enemyOwner[slot] = -1024;
									}
								}
							} else {
								short target = this.entityIds[targetIndex];
								this.pixelX = this.posX[0] + (this.dirOffsetX[this.enemyFrame[0]] - 4);
								this.pixelY = this.posY[0] + (this.dirOffsetY[this.enemyFrame[0]] - 4);
								int frame = this.getFrameIndex(target);
								this.currentPixelX = this.posX[target] + (this.readCollisionByte(this.unitTypes2[target], frame, 0) + this.readCollisionByte(this.unitTypes2[target], frame, 2) >> 1);
								this.currentPixelY = this.posY[target] + (this.readCollisionByte(this.unitTypes2[target], frame, 1) + this.readCollisionByte(this.unitTypes2[target], frame, 3) >> 1);
								// computeShotVelocity leaves its result in lastKind and
								// delayTicks, aiming from pixelX/pixelY at the target centre.
								this.computeShotVelocity(0, 0);
								this.enemyLives[slot] = this.lastKind;
								this.enemyOwner[slot] = this.delayTicks;
							}
						}
					}
				}
				if ((autoCollect || this.slotData[0][0] == -1) && this.isVisible) {
					if (this.slotData[0][0] == -1) {
						this.slotData[0][1] = 0;
					}
					// The sweep centre is the middle of unit 0's hitbox, pushed 5 pixels lower
					// when facing 0 and 8 when facing 2.
					int centreX = this.posX[0] + (this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][2] + this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][0] >> 1);
					int centreY = this.posY[0] + (this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][3] + this.hitboxes[this.slotData[0][1]][this.enemyFrame[0]][1] >> 1);
					if (this.enemyFrame[0] == 0) {
						centreY += 5;
					}
					if (this.enemyFrame[0] == 2) {
						centreY += 8;
					}
					boolean flag = false;
					// The sweep covers a 5 by 5 grid at 2-pixel steps, from -4 to +4 on each axis.
					for (int dy = -4; dy <= 4 && this.isVisible; dy += 2) {
						for (int dx = -4; dx <= 4 && this.isVisible; dx += 2) {
							this.hitCentreX = MapView.getTileType(centreX + 16 + dx, centreY + 16 + dy);
							if (this.hitCentreX == 4) {
								MapView.blitStamp(centreX + 16 + dx >> 4, centreY + 16 + dy >> 4, 1, 1, 31);
								GameCanvas.mainMenu.drawTileAt(centreX + 16 + dx, centreY + 16 + dy);
								GameCanvas.mainMenu.fillTiles(centreX + 16 + dx >> 4, centreY + 16 + dy >> 4, 1, 1, (byte) 5);
								flag = true;
							} else if (this.hitCentreX == 5 && !flag) {
								MapView.blitStamp(centreX + 16 + dx >> 4, centreY + 16 + dy >> 4, 1, 1, 2);
								GameCanvas.mainMenu.drawTileAt(centreX + 16 + dx, centreY + 16 + dy);
								this.isVisible = false;
							}
						}
					}
					if (flag) {
						this.isVisible = true;
					}
				}
			}
			// Without a spin, the cycle resets after delay + 6 ticks, or after 4 ticks when
			// selectedIndex is 5.
			if (!dirty2 && (this.damageTaken[0] > delay + 6 || selectedIndex == 5 && this.damageTaken[0] > 4)) {
				this.isVisible = false;
				this.hidden = false;
				this.damageTaken[0] = 0;
			}
		} catch (Exception exception) {
			// 예외처리는 실행하지 않음
		}
	}
}
