import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Mostly static game state, plus per-instance entity arrays holding up to 200 entries and three
 * save slots of entity and map state.
 */
public class GameLogic {
    public static boolean animating;
    public static byte difficulty = 1;

    static final short[][] palette = {
            { 200, 215, 342, 805 },
            { 90, 373, 224, 134 },
            { 230, 425, 25, 855 },
            { 825, 115, 55, 246 },
            { 455, 550, 247, 225 },
            { 463, 388, 71, 255 }
    };

    static final byte[] bonusCounts = new byte[6];

    static boolean initialized = false;

    static final int[] damageScales = { 75, 100, 125 };
    static final int[] hpByDifficulty = { 50, 100, 150 };

    public static int barProgress = 0;
    public static boolean bonusUnlocked = false;

    public static long gold = 0;
    public static final short[] slotValues = new short[20];

    public static int currentIndex = 0;
    public static int coins = 0;
    public static int alertLevel = 0;
    public static int counter = 0;
    public static int[] bonuses = new int[5];

    public static byte bonus = 0;
    public static byte level = 1;
    public static byte animDelay = 5;
    public static byte bonusB = 0;
    public static byte bonusC = 0;
    public static byte bonusD = 0;
    public static byte baseDamage = 0;
    public static byte armorValue = 0;
    public static byte damageSpread = 2;
    public static byte enemyType = 1;
    public static byte wallMode = 1;
    public static byte maxLevel = 1;

    public static boolean fastMode = false;
    public static boolean dirty2 = false;
    public static boolean gameOver = false;
    public static boolean bonusActive = false;
    public static byte selectedIndex = -1;
    public static short actionTimer = 0;
    public static int frameCounter = 0;

    public Sprite cursor2 = null;
    public Sprite cursorSprite = null;
    public int[] experienceTable = new int[100];
    public boolean dirty = false;
    public byte cursorCol = 0;
    public Sprite dialogPanel = null;
    public Sprite hudPanel = null;
    public Image backgroundImage = null;
    public Image spriteImage = null;

    int stageNumber = 0;
    boolean isLoaded;
    boolean hidden;
    boolean isVisible = false;
    int lastCheckpoint;
    byte regenInterval = 25;
    int currentTurn = 0;
    byte energyTick = 0;
    byte attackRange = 12;
    byte counterRow = 0;
    byte cursorRow = 0;

    static boolean autoCollect = true;
    public static boolean globalFlag = false;

    static final int[] bandThresholdsA = { 28, 49, 65, 77, 86, 93, 98, 102 };
    static final int[] bandThresholdsB = { 40, 70, 102 };
    static final int[] bandThresholdsC = { 36, 60, 76, 87, 94, 99 };

    static final byte[][] baseValues = new byte[8][8];
    static final byte[][] altValues = new byte[8][8];

    static final short[] factorsTwo = new short[11];

    static final int[] moveCosts = { 4, 5, 6, 5, 4, 5, 4, 6 };

    static final byte[][] armourTable = new byte[4][8];

    static final short[] factorTable = new short[6];

    int tickCount = 0;
    boolean selecting = false;
    boolean paused = false;

    static byte prevMove = -1;
    static byte defaultCode = -1;

    static final byte[][] cellOccupants = new byte[40][15];

    static final byte[] cellCounts = new byte[40];

    static final Random rng = new Random();

    static final Sprite[] unitTypes = new Sprite[50];
    static final Sprite[] extraRenderers = new Sprite[8];

    boolean active = true;

    static short savedX = 0;
    static short savedY = 0;

    int targetIndex = -1;

    // Entity Arrays
    public short[] entityIds = new short[200];
    public byte[] unitTypes2 = new byte[200];
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    public int[] enemyLives = new int[200];
    public int[] enemyOwner = new int[200];
    public byte[] baseFrame = new byte[200];
    public byte[] enemyFrame = new byte[200];
    public byte[] animOffset = new byte[200];
    public short[] hitPoints = new short[200];
    public byte[] damageTaken = new byte[200];
    public byte[] cooldown = new byte[200];
    public int[] entityCellIndex = new int[200];
    public byte[] enemyPhase = new byte[200];
    public byte[] itemCount = new byte[200];

    // Saved entity state, one entry per save slot
    public final byte playerCount;
    public int[] counts;
    public byte[][] kinds;
    public int[][] depths;
    public int[][] savedDefenses;
    public int[][] rowOffsets;
    public int[][] cellMap;
    public byte[][] colors;
    public byte[][] dirTableX;
    public byte[][] savedStatus;
    public short[][] ids;
    public byte[][] dirTableY;
    public byte[][] links;
    public int[][] savedExp;
    public byte[][] flagTable;
    public byte[][] owners;

    public byte[][][] extras;
    public byte[][][] frameData;

    public byte[][] pathX;
    public byte[][] pathY;
    public byte[] pathLengths;
    public boolean[] visited;

    public byte[][] attackSlots;
    public byte[][] effectValues;

    public byte[] mapTypes;
    public byte[] enemyCount;
    public byte[] hpPercent;

    byte[][][] hitboxes;
    byte[] dirOffsetX;
    byte[] dirOffsetY;

    public byte[][] slotData;
    public byte[][] activeEffects;
    public byte[][] activeValues;

    public byte dirStart;
    public int selectedSlot;
    public int hoverSlot;
    public int hoverSprite;

    int moveDir;
    int lastX;
    int lastY;
    byte facing;
    int pixelX;
    int pixelY;
    int currentPixelX;
    int currentPixelY;

    byte[] movePower;

    short[][][] statTable;

    byte[][] animTable;

    byte[] animLengths;

    byte[] animPeriod;

    byte[] burstOffX;
    byte[] burstOffY;

    public byte[][] bitmapSlots;

    public byte[] imageTable;
    public byte[] byteTable;
    public short[][] pairTable;

    byte[][] dirX;
    byte[][] dirY;
    byte[][] cellTable;
    byte[][] hitOffsetY;
    int currentAction;
    int activeIndex;
    int corpseTimer;
    boolean blocked;
    boolean inRange;
    int unitCount;
    short currentSlot;
    short focusIndex;
    short cursorX;
    int attackDir;
    int animState;
    Image backImage;
    Image blueTile;
    Image imageC;

    byte[] bitmaskBuffer;
    String[] labelTexts;
    int[] labelX;
    int[] labelY;
    int[] kills;

    public String[] labelNames;

    int[][] cellAllow;

    static final int gridSize = 7;
    static final int maxHeight = 16;
    static final int lineHeight = 5;
    static final int DIRS = 3;

    int[] hpCosts;
    int playerX;
    int cursor;
    boolean attacked;
    int hitCentreX;
    int hitCentreY;
    int freeLabel;
    int levelSeed;
    int bonusPoints;
    int groupCount;
    int lastKind;

    static final int stepsCount = 4;

    int groupId;
    int delayTicks;
    public static int viewX;
    public static int viewY;
    int animFrame;
    byte[] headerBytes;
    byte[] curEffects;
    byte[] curValues;
    byte[] sectionC;

    // True for an entry laid out like the one fillFirstFreeSlot() writes
    public boolean isSpecialHeader(byte[] b) {
        return b[0] == 0 && b[3] == 7 && b[4] == 2 && b[6] == 30 && b[5] == 25 && b[8] == 2;
    }

    // True for an entry laid out like the one initStats() writes
    public boolean isHeaderOne(byte[] b) {
        return b[0] == 0 && b[3] == 7 && b[4] == 2 && b[8] == 1;
    }

    // True for an entry laid out like the one initSlot() writes
    public boolean isHeaderTwo(byte[] b) {
        return b[0] == 1 && b[2] == 5 && b[3] == 7 && b[5] == 16 && b[4] == 3 && b[8] == 3;
    }

    /**
     * Slots 0 to 6 are never used here; only 7 to 21 are searched, after compacting. If none of
     * them is free (first byte -1), nothing is written.
     */
    public void fillFirstFreeSlot() {
        this.compactInventory();
        for (int i = 7; i < 22; i++) {
            if (this.slotData[i][0] == -1) {
                this.slotData[i][0] = 0;
                this.slotData[i][2] = (byte) (autoCollect ? 5 : 2);
                this.slotData[i][1] = (byte) (autoCollect ? 3 : 7);
                this.slotData[i][3] = 7;
                this.slotData[i][4] = 2;
                this.slotData[i][6] = 30;
                this.slotData[i][5] = 25;
                // headerBytes[1] indexes moveCosts, which has 8 entries, so it must lie in 0..7
                // when this runs.
                this.slotData[i][7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.headerBytes[1]]);
                // Byte 8 is 2 here and 1 in initStats, which keeps isSpecialHeader and isHeaderOne
                // from matching the same entry.
                this.slotData[i][8] = 2;
                this.slotData[i][9] = -6;
                this.activeEffects[i] = new byte[3];
                this.activeValues[i] = new byte[3];
                this.activeEffects[i][0] = 1;
                this.activeValues[i][0] = (byte) (1 + GameLogic.randomInt(3));
                this.activeEffects[i][1] = 2;
                this.activeValues[i][1] = (byte) (1 + GameLogic.randomInt(3));
                this.activeEffects[i][2] = 3;
                this.activeValues[i][2] = (byte) (1 + GameLogic.randomInt(3));
                break;
            }
        }
    }

    public void clearEntry() {
        // Uses the index returned by addEntity directly, so that call has to return a valid entity
        // index.
        int idx = this.addEntity((byte) 45, (short) 780, (short) 580);
        this.animOffset[idx] = 0;
    }

    public void resetHeader() {
        this.headerBytes[0] = 5;
        this.headerBytes[1] = 0;
        this.headerBytes[2] = 0;
        this.headerBytes[4] = 0;
        this.headerBytes[3] = 0;
        this.headerBytes[8] = 1;
        this.headerBytes[9] = 2;
        this.placeUnit(0, false);
    }

    public void initStats() {
        this.headerBytes[0] = 0;
        this.headerBytes[2] = (byte) (autoCollect ? 5 : 2);
        // Byte 1 picks the moveCosts entry used two lines below, from the lower half of the table
        // with autoCollect and from the upper half without it.
        this.headerBytes[1] = (byte) (autoCollect ? GameLogic.randomInt(4) : GameLogic.randomInt(4) + 4);
        this.headerBytes[3] = 7;
        this.headerBytes[4] = 2;
        this.headerBytes[6] = (byte) (25 + GameLogic.randomInt(4));
        this.headerBytes[5] = (byte) (17 + GameLogic.randomInt(4));
        this.headerBytes[7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.headerBytes[1]]);
        this.headerBytes[8] = 1;
        this.curEffects = new byte[4];
        this.curValues = new byte[4];
        this.curEffects[0] = 1;
        this.curValues[0] = (byte) (1 + GameLogic.randomInt(3));
        this.curEffects[1] = 2;
        this.curValues[1] = (byte) (1 + GameLogic.randomInt(3));
        this.curEffects[2] = 3;
        this.curValues[2] = (byte) (1 + GameLogic.randomInt(3));
        this.curEffects[3] = 8;
        this.curValues[3] = (byte) (1 + GameLogic.randomInt(2));
        this.headerBytes[9] = 100;
        // Places the unit at activeIndex, whereas the two header resets place unit 0.
        this.placeUnit(this.activeIndex, false);
    }

    public void resetAltHeader() {
        this.headerBytes[0] = 4;
        this.headerBytes[2] = 0;
        this.headerBytes[1] = 2;
        this.headerBytes[4] = 0;
        this.headerBytes[3] = 0;
        this.headerBytes[8] = 1;
        this.headerBytes[9] = 2;
        this.placeUnit(0, false);
    }

    public void initFirstSlot() {
        this.slotData[0][0] = 0;
        this.slotData[0][9] = GameCanvas.randomBonus();
        this.slotData[0][4] = 0;
        this.slotData[0][8] = 1;
        if (autoCollect) {
            this.slotData[0][1] = 0;
            this.slotData[0][2] = 0;
            this.slotData[0][7] = 5;
            this.slotData[0][5] = 6;
            this.slotData[0][6] = 9;
            this.slotData[0][7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.slotData[0][1]]);
        } else {
            this.slotData[0][1] = 5;
            this.slotData[0][2] = 0;
            this.slotData[0][7] = 6;
            // Column comes from byte 3, which this method does not set; it holds whatever an
            // earlier init or the constructor left there.
            this.slotData[0][5] = baseValues[this.slotData[0][1]][this.slotData[0][3]];
            // Percentage scaling with integer division and a byte cast, for example 20 * 150 / 100
            // = 30. Factor entries from 8 on serve kinds 4 and up, so kind 5 with byte 2 at 0
            // reads factorsTwo[8]. A product above 127 wraps when cast.
            this.slotData[0][5] = (byte) (this.slotData[0][5] * factorsTwo[this.slotData[0][2] + (this.slotData[0][1] < 4 ? 0 : 8)] / 100);
            this.slotData[0][6] = altValues[this.slotData[0][1]][this.slotData[0][3]];
            this.slotData[0][6] = (byte) (this.slotData[0][6] * factorsTwo[this.slotData[0][2] + (this.slotData[0][1] < 4 ? 0 : 8)] / 100);
            this.slotData[0][7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.slotData[0][1]]);
        }
    }

    /**
     * Writes the layout isHeaderTwo matches; the caller must pass an index below 22.
     */
    public void initSlot(int idx) {
        this.slotData[idx][0] = 1;
        this.slotData[idx][2] = 5;
        // 150 or more does not fit a signed byte, so the stored value reads back negative, for
        // example 150 becomes -106, unless masked with 0xFF.
        this.slotData[idx][9] = (byte) (150 + GameLogic.randomInt(50));
        this.slotData[idx][6] = 0;
        this.slotData[idx][3] = 7;
        this.slotData[idx][4] = 3;
        this.slotData[idx][8] = 3;
        this.activeEffects[idx] = new byte[2];
        this.activeValues[idx] = new byte[2];
        this.activeEffects[idx][0] = 2;
        this.activeValues[idx][0] = (byte) (2 + GameLogic.randomInt(3));
        this.activeEffects[idx][1] = 4;
        this.activeValues[idx][1] = (byte) (4 + GameLogic.randomInt(3));
        if (autoCollect) {
            this.slotData[idx][1] = 2;
            this.slotData[idx][5] = 16;
        } else {
            this.slotData[idx][1] = 0;
            this.slotData[idx][5] = 16;
        }
    }

    public GameLogic() {
        // playerCount is final and is set once here; every per-slot array below is sized from it
        // and stays null inside until saveState fills that slot.
        this.counts = new int[(this.playerCount = 3)];
        this.kinds = new byte[this.playerCount][];
        this.depths = new int[this.playerCount][];
        this.savedDefenses = new int[this.playerCount][];
        this.rowOffsets = new int[this.playerCount][];
        this.cellMap = new int[this.playerCount][];
        this.colors = new byte[this.playerCount][];
        this.dirTableX = new byte[this.playerCount][];
        this.savedStatus = new byte[this.playerCount][];
        this.ids = new short[this.playerCount][];
        this.dirTableY = new byte[this.playerCount][];
        this.links = new byte[this.playerCount][];
        this.savedExp = new int[this.playerCount][];
        this.flagTable = new byte[this.playerCount][];
        this.owners = new byte[this.playerCount][];
        this.extras = new byte[this.playerCount][][];
        this.frameData = new byte[this.playerCount][][];
        this.pathX = new byte[this.playerCount][];
        this.pathY = new byte[this.playerCount][];
        this.pathLengths = new byte[this.playerCount];
        this.visited = new boolean[this.playerCount + 2];
        this.attackSlots = new byte[200][];
        this.effectValues = new byte[200][];
        this.mapTypes = new byte[20];
        this.enemyCount = new byte[20];
        this.hpPercent = new byte[20];
        this.hitboxes = new byte[4][4][4];
        this.dirOffsetX = new byte[4];
        this.dirOffsetY = new byte[4];
        this.slotData = new byte[22][10];
        this.activeEffects = new byte[22][];
        this.activeValues = new byte[22][];
        this.dirStart = 0;
        this.selectedSlot = -1;
        this.hoverSlot = -1;
        this.hoverSprite = -1;
        this.movePower = new byte[]{6, 4, 3, 4, 3, 7, 4, 5, 5, 5, 8, 4, 4};
        this.statTable = new short[13][6][20];
        this.animTable = new byte[13][7];
        this.animLengths = new byte[]{6, 8, 6, 7, 5, 9, 6, 6, 5, 4, 7, 8, 7, 90};
        this.animPeriod = new byte[]{4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 3, 3, 3, 3};
        // Paired by index with burstOffY to give 8 offsets around a point, for example index 1 is
        // (3, 3) and index 2 is (4, 0).
        this.burstOffX = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
        this.burstOffY = new byte[]{4, 3, 0, -3, -4, -3, 0, 3};
        this.bitmapSlots = new byte[29][];
        this.imageTable = null;
        this.byteTable = null;
        this.pairTable = null;
        this.currentSlot = -1;
        this.focusIndex = -1;
        this.cursorX = 0;
        this.attackDir = 0;
        this.animState = 0;
        this.backImage = null;
        this.blueTile = null;
        this.imageC = null;
        this.bitmaskBuffer = new byte[20];
        this.labelTexts = new String[20];
        this.labelX = new int[20];
        this.labelY = new int[20];
        this.kills = new int[20];
        this.labelNames = new String[]{"Darius", "Sam", "Alvena", "Marius", "Elsa", "Gordon", "Ben", "Cyndi",
                "Ivor", "Luca", "Jordon"};
        this.cellAllow = new int[][]{{144, 16}, {0, 320}, {48, 224}, {128, 288}, {224, 272}, {304, 112}, {320, 96}};
        this.hpCosts = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 19, 19, 18, 17, 21, 22, 22, 22, 22, 22, 22, 22, 15, 24, 14, 12, 12, 13, 16, 14, 25, 26, 26, 16, 20, 30};
        this.playerX = 0;
        this.cursor = 0;
        this.groupId = 0;
        this.delayTicks = 0;
        this.animFrame = 0;
        this.headerBytes = new byte[10];
        this.curEffects = null;
        this.curValues = null;
        InputStream stream = null;
        // If the resource cannot be opened or read, the exception is swallowed, and the slot reset
        // below does not run, so the slots keep first byte 0 rather than -1.
        try {
            int col;
            int row;
            stream = this.getClass().getResourceAsStream("/collweapon.res");
            // The resource is read as 16 rows of 4 hitbox bytes, then 4 bytes of X offsets and 4
            // bytes of Y offsets, 72 bytes in all, in this order.
            for (row = 0; row < 4; ++row) {
                for (col = 0; col < 4; ++col) {
                    stream.read(this.hitboxes[row][col]);
                }
            }
            stream.read(this.dirOffsetX);
            stream.read(this.dirOffsetY);
            stream.close();
            stream = null;
            System.gc();
            for (row = 0; row < 22; ++row) {
                // -1 in byte 0 marks a slot as free for fillFirstFreeSlot.
                this.slotData[row][0] = -1;
                this.slotData[row][1] = 0;
                this.slotData[row][2] = 0;
                this.slotData[row][4] = 0;
                this.slotData[row][3] = 0;
                this.slotData[row][9] = 0;
            }
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
        }
        System.gc();
        this.loadResources();
    }

    /**
     * An id of 0 marks an empty entry; only the first unitCount entries are searched, and -1 means
     * none is free.
     */
    int findFreeIndex() {
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.entityIds[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    public void clearCounts() {
        this.counts[0] = 0;
        this.counts[1] = 0;
        this.counts[2] = 0;
    }

    /**
     * Later checks override earlier ones, so the second chapter's flags win over the first's; the
     * result is 0, 3, 6 or 9.
     */
    int countUnlocked() {
        int unlocked = 1;
        if (GameCanvas.dialogFlags[0][1]) {
            unlocked = 4;
        }
        if (GameCanvas.dialogFlags[0][2]) {
            unlocked = 7;
        }
        if (GameCanvas.dialogFlags[0][3]) {
            unlocked = 10;
        }
        if (GameCanvas.dialogFlags[1][1]) {
            unlocked = 4;
        }
        if (GameCanvas.dialogFlags[1][2]) {
            unlocked = 7;
        }
        if (GameCanvas.dialogFlags[1][3]) {
            unlocked = 10;
        }
        return unlocked - 1;
    }

    public void saveState() {
        // Three save slots are shared by every group of three stages, for example stage 5 gives (5
        // - 1) % 3 = 1.
        int slot = (GameCanvas.stage - 1) % 3;
        this.sortUnitsByY();
        // Each array gets one spare entry beyond unitCount; the loop below fills only the first
        // unitCount.
        this.kinds[slot] = new byte[this.unitCount + 1];
        this.depths[slot] = new int[this.unitCount + 1];
        this.savedDefenses[slot] = new int[this.unitCount + 1];
        this.rowOffsets[slot] = new int[this.unitCount + 1];
        this.cellMap[slot] = new int[this.unitCount + 1];
        this.colors[slot] = new byte[this.unitCount + 1];
        this.dirTableX[slot] = new byte[this.unitCount + 1];
        this.savedStatus[slot] = new byte[this.unitCount + 1];
        this.ids[slot] = new short[this.unitCount + 1];
        this.dirTableY[slot] = new byte[this.unitCount + 1];
        this.links[slot] = new byte[this.unitCount + 1];
        this.savedExp[slot] = new int[this.unitCount + 1];
        this.flagTable[slot] = new byte[this.unitCount + 1];
        this.owners[slot] = new byte[this.unitCount + 1];
        this.extras[slot] = new byte[this.unitCount + 1][];
        this.frameData[slot] = new byte[this.unitCount + 1][];
        int free = this.findFreeIndex();
        // Swaps the first id in the table with the one at the first free index, so the free id is
        // stored in the table's first position before the copy.
        short first = this.entityIds[0];
        this.entityIds[0] = this.entityIds[free];
        this.entityIds[free] = first;
        this.counts[slot] = this.unitCount;
        for (int n = 0; n < this.unitCount; ++n) {
            // Values are copied by the id at each table position, so the saved order follows
            // entityIds after the sort, not the raw array order.
            short id = this.entityIds[n];
            this.kinds[slot][n] = this.unitTypes2[id];
            this.depths[slot][n] = this.posX[id];
            this.savedDefenses[slot][n] = this.posY[id];
            this.rowOffsets[slot][n] = this.enemyLives[id];
            this.cellMap[slot][n] = this.enemyOwner[id];
            this.colors[slot][n] = this.baseFrame[id];
            this.dirTableX[slot][n] = this.enemyFrame[id];
            this.savedStatus[slot][n] = this.animOffset[id];
            this.ids[slot][n] = this.hitPoints[id];
            this.dirTableY[slot][n] = this.damageTaken[id];
            this.links[slot][n] = this.cooldown[id];
            this.savedExp[slot][n] = this.entityCellIndex[id];
            this.flagTable[slot][n] = this.enemyPhase[id];
            this.owners[slot][n] = this.itemCount[id];
            this.extras[slot][n] = null;
            this.frameData[slot][n] = null;
            int k;
            // Element-wise copies, so later changes to the live attackSlots and effectValues do
            // not alter the saved state; null stays null.
            if (this.attackSlots[id] != null) {
                this.extras[slot][n] = new byte[this.attackSlots[id].length];
                for (k = 0; k < this.attackSlots[id].length; ++k) {
                    this.extras[slot][n][k] = this.attackSlots[id][k];
                }
            }
            if (this.effectValues[id] != null) {
                this.frameData[slot][n] = new byte[this.effectValues[id].length];
                for (k = 0; k < this.effectValues[id].length; ++k) {
                    this.frameData[slot][n][k] = this.effectValues[id][k];
                }
            }
        }
        this.pathLengths[slot] = 0;
        // Remember every tile of type 19 on the 64x64 map
        for (byte x = 0; x < 64; ++x) {
            for (byte y = 0; y < 64; ++y) {
                if ((byte) (MapView.tileBytes[y * 64 + x] & 31) == 19) {
                    ++this.pathLengths[slot];
                }
            }
        }
        // The first pass only counts, so the arrays can be sized before the second pass fills
        // them; the spare entry keeps them non-empty when no tile matches. Entries run column by
        // column, since x is the outer loop.
        this.pathX[slot] = new byte[this.pathLengths[slot] + 1];
        this.pathY[slot] = new byte[this.pathLengths[slot] + 1];
        int count = 0;
        for (byte x = 0; x < 64; ++x) {
            for (byte y = 0; y < 64; ++y) {
                if ((byte) (MapView.tileBytes[y * 64 + x] & 31) == 19) {
                    this.pathX[slot][count] = x;
                    this.pathY[slot][count] = y;
                    ++count;
                }
            }
        }
    }

    public void restoreState(boolean announce) {
        // Must match saveState: stages 1, 4, 7 use slot 0; stages 2, 5, 8 use slot 1; stages 3, 6,
        // 9 use slot 2.
        int slot = (GameCanvas.stage - 1) % 3;
        int found = 0;
        // Scans all 22 slots; the flag is set if any slot has the layout fillFirstFreeSlot writes.
        for (int n = 0; n < 22; ++n) {
            if (this.isSpecialHeader(this.slotData[n])) {
                found = 1;
            }
        }
        if (GameCanvas.stage == 10 && GameCanvas.chapter == 2 && found != 0 && !bonusUnlocked) {
            this.stageNumber = 2;
        }
        // Slot 0 of any stage group other than stage 1 with nothing saved, for example the first
        // visit to stage 4 after advanceTurn cleared the counts. Tiles whose low five bits are 27
        // become 73, whose low five bits are 9.
        if (slot == 0 && GameCanvas.stage != 1 && this.counts[slot] == 0) {
            for (byte x = 0; x < 64; ++x) {
                for (byte y = 0; y < 64; ++y) {
                    if ((byte) (MapView.tileBytes[y * 64 + x] & 31) == 27) {
                        MapView.tileBytes[y * 64 + x] = 73;
                    }
                }
            }
            if (announce) {
                GameCanvas.controller.setScreen(41);
                GameCanvas.bannerY = 42;
                GameCanvas.finished = false;
                GameCanvas.screenId = 25;
                this.selectedSlot = -2;
            }
        }
        // With nothing saved for this slot, only the sprites are reloaded and the live entity
        // arrays are left as they are.
        if (this.counts[slot] == 0) {
            Dungeon.canvas.releaseSprites();
            Dungeon.canvas.loadTilesetAndSprites();
        } else {
            this.unitCount = this.counts[slot];
            // Restored entities get ids 0..unitCount-1 in saved order, so the id table is compact
            // after a restore whatever it held before.
            for (int n = 0; n < this.unitCount; ++n) {
                this.entityIds[n] = (short) n;
                this.unitTypes2[n] = this.kinds[slot][n];
                // Entity 0 keeps its current position; only the other entities take their saved
                // coordinates.
                if (n != 0) {
                    this.posX[n] = this.depths[slot][n];
                    this.posY[n] = this.savedDefenses[slot][n];
                }
                this.enemyLives[n] = this.rowOffsets[slot][n];
                this.enemyOwner[n] = this.cellMap[slot][n];
                this.baseFrame[n] = this.colors[slot][n];
                this.enemyFrame[n] = this.dirTableX[slot][n];
                this.animOffset[n] = this.savedStatus[slot][n];
                this.hitPoints[n] = this.ids[slot][n];
                this.damageTaken[n] = this.dirTableY[slot][n];
                this.cooldown[n] = this.links[slot][n];
                this.entityCellIndex[n] = this.savedExp[slot][n];
                this.enemyPhase[n] = this.flagTable[slot][n];
                this.itemCount[n] = this.owners[slot][n];
                this.attackSlots[n] = null;
                this.effectValues[n] = null;
                int k;
                if (this.extras[slot][n] != null) {
                    this.attackSlots[n] = new byte[this.extras[slot][n].length];
                    for (k = 0; k < this.attackSlots[n].length; ++k) {
                        this.attackSlots[n][k] = this.extras[slot][n][k];
                    }
                }
                if (this.frameData[slot][n] != null) {
                    this.effectValues[n] = new byte[this.frameData[slot][n].length];
                    for (k = 0; k < this.effectValues[n].length; ++k) {
                        this.effectValues[n][k] = this.frameData[slot][n][k];
                    }
                }
            }
            // Every type-19 tile is first turned into 28 (low five bits 28, not 19), so only the
            // saved positions below end up as type 19.
            for (byte x = 0; x < 64; ++x) {
                for (byte y = 0; y < 64; ++y) {
                    if ((byte) (MapView.tileBytes[y * 64 + x] & 31) == 19) {
                        MapView.tileBytes[y * 64 + x] = 28;
                    }
                }
            }
            // Saved tiles are written back as -109, which is 0x93 and has 19 in its low five bits,
            // so a later saveState finds them again as type 19.
            for (byte p = 0; p < this.pathLengths[slot]; ++p) {
                MapView.tileBytes[this.pathY[slot][p] * 64 + this.pathX[slot][p]] = -109;
            }
            this.sortUnitsByY();
            Dungeon.canvas.releaseSprites();
            Dungeon.canvas.loadTilesetAndSprites();
        }
    }

    /**
     * When the stage moves into a new group of three (stage 4, 7, 10 ...), the group's flag for
     * this chapter is set, the previous group's flag is cleared and all three save slots are
     * emptied, so restoreState finds nothing saved for the new group.
     */
    public void advanceTurn() {
        GameCanvas.stage++;
        if (GameCanvas.stage % 3 == 1
                && !GameCanvas.dialogFlags[GameCanvas.chapter - 1][GameCanvas.stage / 3]) {
            GameCanvas.dialogFlags[GameCanvas.chapter - 1][GameCanvas.stage / 3] = true;
            // Guard for stage 1, where stage / 3 is 0 and there is no previous flag.
            if (GameCanvas.stage / 3 - 1 >= 0) {
                GameCanvas.dialogFlags[GameCanvas.chapter - 1][GameCanvas.stage / 3 - 1] = false;
            }
            this.clearCounts();
        }
    }

}
