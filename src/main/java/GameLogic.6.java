import java.util.Random;

public class GameLogic {
    // ===== game rules / params =====
    public static final short[] slotValues = new short[20];
    public static byte armorValue = 0;
    public static byte bonusD = 0;
    public static byte enemyType = 1;
    public static boolean fastMode = false;

    public boolean dirty = false;
    public byte cursorCol = 0;
    /**
     * Up to 15 occupants for each of 40 cells. cellCounts holds how many entries of each row are
     * valid.
     */
    static final byte[][] cellOccupants = new byte[40][15];
    static final byte[] cellCounts = new byte[40];

    // ===== data tables =====
    static final Sprite[] unitTypes = new Sprite[50];
    /**
     * entityIds lists entity ids in processing and draw order. The per-entity arrays below are
     * indexed by id, not by list position.
     */
    public short[] entityIds = new short[200];
    public byte[] unitTypes2 = new byte[200];
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    public int[] enemyLives = new int[200];
    public int[] enemyOwner = new int[200];
    public byte[] baseFrame = new byte[200];
    public byte[] enemyFrame = new byte[200];
    public byte[] animOffset = new byte[200];
    public byte[] damageTaken = new byte[200];
    public byte[] cooldown = new byte[200];
    public int[] entityCellIndex = new int[200];
    public byte[] enemyPhase = new byte[200];
    public byte[] itemCount = new byte[200];
    public byte[][] dirTableX;
    public byte[][] dirTableY;
    public byte[][] attackSlots;
    byte[] dirOffsetX;
    byte[] dirOffsetY;
    byte[] movePower;
    byte[] animLengths;
    byte[] animPeriod;
    byte[][] dirX;
    byte[][] dirY;
    byte[][] cellTable;
    byte[][] hitOffsetY;

    // ===== sim state =====
    int currentAction;
    int activeIndex;
    boolean blocked;
    boolean inRange;
    int unitCount;
    short focusIndex;
    int animState;
    int cursor;
    boolean attacked;
    int attackDir;
    int delayTicks;
    int groupCount;
    int groupId;
    int freeLabel;
    int levelSeed;
    int bonusPoints;
    int moveDir;
    byte facing;
    int hitCentreX;
    int hitCentreY;
    int pixelX;
    int pixelY;
    int currentPixelX;
    int currentPixelY;
    int lastKind;
    static final Random rng = new Random();

    public static int viewX;
    public static int viewY;

    // Picks the on-screen unit lying in the player's facing direction; -1 if none.
    public int findBestTarget() {
        try {
            // The search starts from entity 0's facing offset and looks along its step direction.
            byte dir = enemyFrame[0];
            int tx = posX[0] + dirOffsetX[dir];
            int ty = posY[0] + dirOffsetY[dir];
            byte stepX = dirX[0][dir];
            byte stepY = dirY[0][dir];
            byte best = -1;
            // The result is a position in entityIds, not an entity id, and it is stored in a byte.
            for (int idx = 0; idx < unitCount; ++idx) {
                byte typeId;
                int frame;
                int cx;
                int cy;
                short idA = entityIds[idx];
                short idB = best != -1 ? entityIds[best] : (short) 0;
                // Only unit types 1 to 14 can be targeted.
                if ((typeId = unitTypes2[idA]) < 1 || typeId > 14) continue;
                frame = getFrameIndex(idA);
                cx = posX[idA] + (readCollisionByte(unitTypes2[idA], frame, 0) + readCollisionByte(unitTypes2[idA], frame, 2) >> 1);
                cy = posY[idA] + (readCollisionByte(unitTypes2[idA], frame, 1) + readCollisionByte(unitTypes2[idA], frame, 3) >> 1);
                // A candidate must lie ahead of the start point on each axis that has a step, and
                // its centre must be inside the 176 x 204 view.
                if (stepX > 0 && cx < tx || stepX < 0 && cx > tx || stepY > 0 && cy < ty || stepY < 0 && cy > ty || cx < viewX || cx > viewX + 176 || cy < viewY || cy > viewY + 204) continue;
                // For a straight vertical facing, the candidate must be further off vertically
                // than horizontally. A horizontal facing requires the reverse, and diagonals
                // require the candidate to be strictly inside that quadrant.
                if (stepX == 0) {
                    if (stepY > 0 && Math.abs(cy - ty) > Math.abs(cx - tx)) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        // The current best is replaced only by a candidate whose centre is nearer
                        // than the best's top edge.
                        if (posY[idB] + readCollisionByte(unitTypes2[idB], getFrameIndex(idB), 1) <= cy) continue;
                        best = (byte)idx;
                        continue;
                    }
                    if (stepY < 0 && Math.abs(cy - ty) > Math.abs(cx - tx)) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        if (posY[idB] + readCollisionByte(unitTypes2[idB], getFrameIndex(idB), 1) >= cy) continue;
                        best = (byte)idx;
                    }
                    continue;
                }
                if (stepX > 0) {
                    if (stepY > 0 && cx - tx > 0 && cy - ty > 0) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        if (posY[idB] + readCollisionByte(unitTypes2[idB], getFrameIndex(idB), 1) <= cy) continue;
                        best = (byte)idx;
                        continue;
                    }
                    if (stepY < 0 && cx - tx > 0 && cy - ty < 0) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        if (posY[idB] + readCollisionByte(unitTypes2[idB], getFrameIndex(idB), 1) >= cy) continue;
                        best = (byte)idx;
                        continue;
                    }
                    if (stepY != 0 || Math.abs(cy - ty) >= Math.abs(cx - tx)) continue;
                    if (best == -1) {
                        best = (byte)idx;
                        continue;
                    }
                    if (posX[idB] + readCollisionByte(unitTypes2[idB], getFrameIndex(idB), 1) <= cx) continue;
                    best = (byte)idx;
                    continue;
                }
                if (stepX >= 0) continue;
                if (stepY > 0 && cx - tx < 0 && cy - ty > 0) {
                    if (best == -1) {
                        best = (byte)idx;
                        continue;
                    }
                    if (posY[idB] + readCollisionByte(unitTypes2[idB], getFrameIndex(idB), 1) <= cy) continue;
                    best = (byte)idx;
                    continue;
                }
                if (stepY < 0 && cx - tx < 0 && cy - ty < 0) {
                    if (best == -1) {
                        best = (byte)idx;
                        continue;
                    }
                    if (posY[idB] >= posY[idA]) continue;
                    best = (byte)idx;
                    continue;
                }
                if (stepY != 0 || Math.abs(cy - ty) >= Math.abs(cx - tx)) continue;
                if (best == -1) {
                    best = (byte)idx;
                    continue;
                }
                if (posX[idB] + readCollisionByte(unitTypes2[idB], getFrameIndex(idB), 1) >= cx) continue;
                best = (byte)idx;
            }
            return best;
        }
        catch (Exception ex) {
            return -1;
        }
    }

    public void updateAttackHit() {
        this.inRange = false;
        this.groupId = this.entityCellIndex[this.activeIndex];
        this.groupCount = cellCounts[this.groupId];
        // A hit needs at least one other unit in the same cell. With fewer occupants, the damage
        // and item counters are reset below.
        if (this.groupCount > 1) {
            // currentAction must be at least 3, since it indexes cellTable and hitOffsetY at
            // currentAction - 3.
            hitCentreX = this.posX[this.activeIndex] + this.cellTable[this.currentAction - 3][this.enemyFrame[this.activeIndex]];
            hitCentreY = this.posY[this.activeIndex] + this.hitOffsetY[this.currentAction - 3][this.enemyFrame[this.activeIndex]];
            this.levelSeed = 0;
            // levelSeed, bonusPoints and freeLabel serve as loop temporaries. Only occupant id 0
            // is tested.
            while (this.levelSeed < this.groupCount) {
                this.bonusPoints = cellOccupants[this.groupId][this.levelSeed];
                if (this.bonusPoints == 0) {
                    this.freeLabel = unitTypes2[this.bonusPoints];
                    // Type 8 gets a reach of 8 pixels around the hit centre, and every other type
                    // gets 2.
                    int reach = this.unitTypes2[this.activeIndex] == 8 ? 8 : 2;
                    if (hitCentreX - reach < this.posX[0] + readCollisionByte(this.freeLabel, this.attackDir, 2) && hitCentreX + reach > this.posX[0] + readCollisionByte(this.freeLabel, this.attackDir, 0) && hitCentreY - reach < this.posY[0] + readCollisionByte(this.freeLabel, this.attackDir, 3) && hitCentreY + reach > this.posY[0] + readCollisionByte(this.freeLabel, this.attackDir, 1)) {
                        this.inRange = true;
                        this.damageTaken[this.activeIndex] = (byte)(this.damageTaken[this.activeIndex] + 1);
                        if (this.damageTaken[this.activeIndex] < this.animLengths[this.currentAction - 1]) {
                            this.baseFrame[this.activeIndex] = (byte)(this.animPeriod[this.currentAction] - 1);
                        } else {
                            // itemCount is set only when the count equals the animation length
                            // exactly, so takeDamage runs once per cycle.
                            if (this.damageTaken[this.activeIndex] == this.animLengths[this.currentAction - 1]) {
                                this.itemCount[this.activeIndex] = 1;
                            }
                            this.baseFrame[this.activeIndex] = this.animPeriod[this.currentAction];
                        }
                        // Past twice the length the cycle ends. Counters and frame are cleared and
                        // enemyPhase is set to 1 before any damage is applied.
                        if (this.damageTaken[this.activeIndex] > this.animLengths[this.currentAction - 1] << 1) {
                            this.itemCount[this.activeIndex] = 0;
                            this.damageTaken[this.activeIndex] = 0;
                            this.baseFrame[this.activeIndex] = 0;
                            this.enemyPhase[this.activeIndex] = 1;
                            return;
                        }
                        if (this.itemCount[this.activeIndex] != 0) {
                            this.itemCount[this.activeIndex] = 0;
                            this.takeDamage(this.currentAction);
                            return;
                        }
                        return;
                    }
                }
                ++this.levelSeed;
            }
        }
        this.itemCount[this.activeIndex] = 0;
        this.damageTaken[this.activeIndex] = 0;
    }

    public void handleAttackStep(boolean singleShot) {
        byte battleType;
        int index = 0;
        byte typeByte = this.unitTypes2[index];
        // damageTaken works as a phase counter here, with L = animLengths[currentAction - 1].
        // Counts below L show frame 1, counts from L to below 2L show frame 2, and reaching 2L
        // resets the counter to 0. The shots spawn only on the tick where the count equals L, so
        // there is one volley per cycle.
        this.damageTaken[this.activeIndex] = (byte)(this.damageTaken[this.activeIndex] + 1);
        if (this.damageTaken[this.activeIndex] < this.animLengths[this.currentAction - 1]) {
            if (singleShot) {
                this.baseFrame[this.activeIndex] = 1;
            }
        } else if (this.damageTaken[this.activeIndex] < this.animLengths[this.currentAction - 1] << 1) {
            if (singleShot) {
                this.baseFrame[this.activeIndex] = 2;
            }
            if (this.damageTaken[this.activeIndex] == this.animLengths[this.currentAction - 1]) {
                int frame = this.getFrameIndex(0);
                this.pixelX = this.posX[index] + (readCollisionByte(typeByte, frame, 0) + readCollisionByte(typeByte, frame, 2) >> 1);
                this.pixelY = this.posY[index] + (readCollisionByte(typeByte, frame, 1) + readCollisionByte(typeByte, frame, 3) >> 1);
                this.currentPixelX = this.posX[this.activeIndex] + (readCollisionByte(this.currentAction, 0, 0) + readCollisionByte(this.currentAction, 0, 2) >> 1);
                this.currentPixelY = this.posY[this.activeIndex] + (readCollisionByte(this.currentAction, 0, 1) + readCollisionByte(this.currentAction, 0, 3) >> 1);
                this.computeShotVelocity(this.currentAction, this.activeIndex);
                // Shot type is offset from the action. For example, action 12 gives type 35.
                battleType = (byte)(34 + this.currentAction - 11);
                short shotX = (short)(this.posX[this.activeIndex] + (readCollisionByte(this.currentAction, 0, 0) + readCollisionByte(this.currentAction, 0, 2) >> 1));
                short shotY = (short)(this.posY[this.activeIndex] + (readCollisionByte(this.currentAction, 0, 1) + readCollisionByte(this.currentAction, 0, 3) >> 1));
                int shotA = this.addEntity(battleType, shotX, shotY);
                // enemyLives and enemyOwner receive the x and y velocities computed by
                // computeShotVelocity.
                this.enemyLives[shotA] = this.lastKind;
                this.enemyOwner[shotA] = this.delayTicks;
                // The spread volley reuses the same y velocity and scales only x, by 1/2 and 3/2.
                // For example, lastKind 1024 gives shots with x velocities 1024, 512 and 1536.
                if (!singleShot) {
                    int shotB = this.addEntity(battleType, shotX, shotY);
                    this.enemyLives[shotB] = this.lastKind / 2;
                    this.enemyOwner[shotB] = this.delayTicks;
                    int shotC = this.addEntity(battleType, shotX, shotY);
                    this.enemyLives[shotC] = this.lastKind * 3 / 2;
                    this.enemyOwner[shotC] = this.delayTicks;
                }
            }
        } else {
            this.damageTaken[this.activeIndex] = 0;
        }
    }

    public void computeShotVelocity(int action, int unit) {
        // The axis with the larger distance gets a fixed magnitude of 1024, and the other axis is
        // scaled by the distance ratio. For example, dx = 100, dy = 50 and dirX > 0 give lastKind
        // 1024 and delayTicks = 1024 * 12800 / 25600 = 512. The multiplication happens before the
        // division, so 1024 * (d << 8) overflows int once |d| exceeds about 8191.
        if (Math.abs(this.pixelX - this.currentPixelX) > Math.abs(this.pixelY - this.currentPixelY)) {
            this.lastKind = this.dirX[action][this.enemyFrame[unit]] > 0 ? 1024 : (this.dirX[action][this.enemyFrame[unit]] < 0 ? -1024 : (this.pixelX - this.currentPixelX > 0 ? -1024 : 1024));
            if (this.pixelX - this.currentPixelX != 0) {
                this.delayTicks = this.lastKind * (this.pixelY - this.currentPixelY << 8) / (this.pixelX - this.currentPixelX << 8);
            }
        } else {
            this.delayTicks = this.dirY[action][this.enemyFrame[unit]] > 0 ? 1024 : (this.dirY[action][this.enemyFrame[unit]] < 0 ? -1024 : (this.pixelY - this.currentPixelY > 0 ? -1024 : 1024));
            // This is skipped when dx and dy are both zero, and lastKind then keeps its value from
            // the previous call.
            if (this.pixelY - this.currentPixelY != 0) {
                this.lastKind = this.delayTicks * (this.pixelX - this.currentPixelX << 8) / (this.pixelY - this.currentPixelY << 8);
            }
        }
    }

    public boolean isPathClear() {
        int vx = 0;
        int vy = 0;
        this.currentPixelX = this.posX[this.activeIndex] + (readCollisionByte(this.currentAction, this.animState, 0) + readCollisionByte(this.currentAction, this.animState, 2) >> 1);
        this.currentPixelY = this.posY[this.activeIndex] + (readCollisionByte(this.currentAction, this.animState, 1) + readCollisionByte(this.currentAction, this.animState, 3) >> 1);
        this.pixelX = this.posX[0] + (readCollisionByte(this.cursorCol, this.attackDir, 0) + readCollisionByte(this.cursorCol, this.attackDir, 2) >> 1);
        this.pixelY = this.posY[0] + (readCollisionByte(this.cursorCol, this.attackDir, 1) + readCollisionByte(this.cursorCol, this.attackDir, 3) >> 1);
        if (Math.abs(this.pixelX - this.currentPixelX) > Math.abs(this.pixelY - this.currentPixelY)) {
            vx = this.dirX[this.currentAction][this.enemyFrame[this.activeIndex]] > 0 ? 128 : (this.dirX[this.currentAction][this.enemyFrame[this.activeIndex]] < 0 ? -128 : (this.pixelX - this.currentPixelX > 0 ? 128 : -128));
            if (this.pixelX - this.currentPixelX != 0) {
                vy = vx * (this.pixelY - this.currentPixelY << 5) / (this.pixelX - this.currentPixelX << 5);
            }
        } else {
            vy = this.dirY[this.currentAction][this.enemyFrame[this.activeIndex]] > 0 ? 128 : (this.dirY[this.currentAction][this.enemyFrame[this.activeIndex]] < 0 ? -128 : (this.pixelY - this.currentPixelY > 0 ? 128 : -128));
            if (this.pixelY - this.currentPixelY != 0) {
                vx = vy * (this.pixelX - this.currentPixelX << 5) / (this.pixelY - this.currentPixelY << 5);
            }
        }
        // Walk the line towards the target and stop at the first blocking tile.
        while (Math.abs(this.pixelX - this.currentPixelX) >= 16 || Math.abs(this.pixelY - this.currentPixelY) >= 16) {
            hitCentreX = MapView.getTileType(this.currentPixelX + 16, this.currentPixelY + 16);
            // Tile types 1, 2, 4 and 5 block the line. A blocked line also resets the unit's
            // enemyPhase to 0.
            if (hitCentreX == 1 || hitCentreX == 2 || hitCentreX == 4 || hitCentreX == 5) {
                this.enemyPhase[this.activeIndex] = 0;
                return false;
            }
            this.currentPixelX += vx >> 5;
            this.currentPixelY += vy >> 5;
        }
        return true;
    }

    public void advanceMovement() {
        this.blocked = false;
        if (this.activeIndex == 0) {
            // cooldown is an accumulator with 4 fractional bits, so every 16 units becomes one
            // step. For example, movePower 6 with enemyType 2 adds 12 per tick, giving one step on
            // the second tick with 8 left over. fastMode halves entity 0's gain.
            this.cooldown[this.activeIndex] += this.movePower[this.currentAction] * enemyType >> (fastMode ? 1 : 0);
        } else {
            // cooldown is a byte, so a sum above 127 wraps.
            this.cooldown[this.activeIndex] += this.movePower[this.currentAction];
        }
        // Type 9 gains an extra half of the scaled power and moves twice per step on each axis.
        if (this.unitTypes2[this.activeIndex] == 9) {
            this.cooldown[this.activeIndex] += this.movePower[this.currentAction] * enemyType / 2;
        }
        int steps = this.cooldown[this.activeIndex] >> 4;
        if (steps > 0) {
            this.animOffset[this.activeIndex] = (byte)(this.animOffset[this.activeIndex] + 1);
            this.cooldown[this.activeIndex] = (byte)(this.cooldown[this.activeIndex] - (steps << 4));
            // Facing is read once, so every step of this tick uses the same direction.
            facing = enemyFrame[activeIndex];
            int s = 0;
            while (s < steps) {
                this.moveDir = this.dirX[this.currentAction][facing];
                if (this.moveDir != 0) {
                    this.attacked = true;
                    moveHorizontally();
                    if (this.unitTypes2[this.activeIndex] == 9) {
                        moveHorizontally();
                    }
                }
                this.moveDir = this.dirY[this.currentAction][facing];
                if (this.moveDir != 0) {
                    this.attacked = true;
                    moveVertically();
                    if (this.unitTypes2[this.activeIndex] == 9) {
                        moveVertically();
                    }
                }
                // The animation advances only on steps that set blocked. For entity 0 under
                // enemyType 2 it advances only on odd frames.
                if (this.blocked && (this.activeIndex != 0 || enemyType != 2 || (GameCanvas.frame & 1) != 0)) {
                    this.baseFrame[this.activeIndex] = (byte)(this.baseFrame[this.activeIndex] + 1);
                    if (this.baseFrame[this.activeIndex] >= this.animPeriod[this.currentAction]) {
                        this.baseFrame[this.activeIndex] = 0;
                    }
                }
                ++s;
            }
            return;
        }
        // A tick without a whole step also counts as blocked.
        this.blocked = true;
    }


    /**
     * bound must be positive, and zero throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(rng.nextInt()) % bound;
    }

    /**
     * This orders entityIds in place for drawing, by posY plus depthOffset plus baseOffset. Types
     * 37 to 44, 48 and 50, and off-screen units, keep their slots and are skipped as both left and
     * right operand.
     */
    public void sortUnitsByY() {
        try {
            int outer = 0;
            while (outer < this.unitCount) {
                if (unitTypes2[entityIds[outer]] >= 37 && unitTypes2[entityIds[outer]] <= 44 || unitTypes2[entityIds[outer]] == 48 || unitTypes2[entityIds[outer]] == 50 || this.isOffScreen(entityIds[outer])) {
                    ++outer;
                    continue;
                }
                int inner = outer + 1;
                while (inner < this.unitCount) {
                    if (unitTypes2[entityIds[inner]] >= 37 && unitTypes2[entityIds[inner]] <= 44 || unitTypes2[entityIds[inner]] == 48 || unitTypes2[entityIds[inner]] == 50 || this.isOffScreen(entityIds[inner])) {
                        ++inner;
                        continue;
                    }
                    int frameA = getFrameIndex(entityIds[outer]);
                    int frameB = getFrameIndex(entityIds[inner]);
                    // Types 25 and 26 always sort by frame 0.
                    if (unitTypes2[entityIds[outer]] == 25) {
                        frameA = 0;
                    }
                    if (unitTypes2[entityIds[inner]] == 25) {
                        frameB = 0;
                    }
                    if (unitTypes2[entityIds[outer]] == 26) {
                        frameA = 0;
                    }
                    if (unitTypes2[entityIds[inner]] == 26) {
                        frameB = 0;
                    }
                    short offA = unitTypes[unitTypes2[entityIds[outer]]].baseOffset[frameA];
                    short offB = unitTypes[unitTypes2[entityIds[inner]]].baseOffset[frameB];
                    if (this.posY[this.entityIds[outer]] + unitTypes[unitTypes2[entityIds[outer]]].depthOffset[frameA] + offA > this.posY[this.entityIds[inner]] + unitTypes[unitTypes2[entityIds[inner]]].depthOffset[frameB] + offB) {
                        short tmp = entityIds[inner];
                        entityIds[inner] = entityIds[outer];
                        entityIds[outer] = tmp;
                    }
                    ++inner;
                }
                ++outer;
            }
        }
        catch (Exception exception) {
        }
    }
}
