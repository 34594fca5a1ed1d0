import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most progress values are static and shared with GameCanvas, while the entity arrays, item rows
 * and loaded tables belong to the instance; loadOrSaveSlot reads and writes both groups in one
 * record.
 */
public class GameLogic {
    /**
     * Latched when entity 0 stands in phase 2 of a kind 48 trap; drawLevel then draws
     * trapMarkSprite over entity 0. resetState and loadLevel clear it, and while it is set the
     * trap message is not shown again.
     */
    public static boolean trapMarked;
    /**
     * Index into damageScales and hpByDifficulty, so it must stay within 0..2. The default 1 picks
     * the middle entries, which are both 100, leaving table values unscaled.
     */
    public static byte difficulty = 1;

    /**
     * One row per stage of chapter 2, read as a first spot (x, y) and a second spot (x2, y2) in
     * pixels. loadLevel uses only the rows for stages 1..5, indexed at stage - 1.
     */
    static final short[][] bonusItemSpots = {
            { 200, 215, 342, 805 },
            { 90, 373, 224, 134 },
            { 230, 425, 25, 855 },
            { 825, 115, 55, 246 },
            { 455, 550, 247, 225 },
            { 463, 388, 71, 255 }
    };

    /**
     * Per stage count of category 10 items picked up, raised in pickUpItem. loadLevel places the
     * first kind 50 spot while the count is below 2 and the second only while it is below 1, so
     * each pickup removes one spot from later loads.
     */
    static final byte[] bonusCounts = new byte[6];

    /**
     * While false, loadLevel adds a kind 22 entity on chapter 2 stage 10. loadOrSaveSlot saves and
     * restores it.
     */
    static boolean alchemistGiftGiven = false;

    /**
     * Percent applied to a kind's base damage in takeDamage, chosen by difficulty: 75, 100 or 125.
     * For example, a stat 1 value of 20 at difficulty 2 becomes 25 before the random spread is
     * added.
     */
    static final int[] damageScales = { 75, 100, 125 };
    /**
     * Percent applied to a kind's table hit points, both when addEntity creates a monster and as
     * the ceiling for kind 3 regeneration. A table value of 40 at difficulty 2 gives 40 * 150 /
     * 100 = 60.
     */
    static final int[] hpByDifficulty = { 50, 100, 150 };

    /**
     * Counts up to 250 in updateMonster while a kind 9 entity is active; on reaching 250 an
     * eight-shot burst fires and it restarts at 0. drawLevel shows it as the upper of the kind 9
     * bars, 20 * barProgress / 250 pixels wide.
     */
    public static int barProgress = 0;
    /**
     * restoreState reads it: while false, arriving on chapter 2 stage 10 with the
     * giveSpecialWeapon layout anywhere in the item rows sets finalSceneDelay to 2.
     */
    public static boolean finalSceneShown = false;

    /**
     * Compared on each updatePlayer call with experienceTable[level - 1]; updateMonster adds
     * statTable[kind - 1][5] for the stage on each kill, while that stage's stageLevelUps entry is
     * below 3.
     */
    public static long experiencePoints = 0;
    /**
     * Level-ups gained per stage index (chapter - 1) * 10 + stage - 1, so 20 entries cover two
     * chapters of ten stages. Once an entry reaches 3, kills on that stage pay no experience.
     */
    public static final short[] stageLevelUps = new short[20];

    /**
     * Added to playerHp on every damaging hit in dealDamageToUnit before the cap at statValues[4];
     * effect 8 changes it. loadOrSaveSlot stores it in one byte.
     */
    public static int lifeSteal = 0;
    /**
     * Raised by pickUpItem for category 9 entities, by the low byte of enemyOwner plus the low
     * byte of animOffset shifted up 8. For example, 0x2C and 0x01 add 300.
     */
    public static int coins = 0;
    /**
     * Raises the bar in wearEquipment: a wear tick happens only when randomInt(100) exceeds 30 +
     * wearResist, so at 0 about 69 rolls in 100 tick and at 69 or more none can. Effect 10 changes
     * it and applyItemEffects keeps it at 0 or above.
     */
    public static int wearResist = 0;
    /**
     * Current hit points of entity 0. The places in this class that add to it cap it at
     * statValues[4]; reaching 0 or below in updatePlayer sets screenId 8 and heroDied.
     */
    public static int playerHp = 0;
    /**
     * Five player stats. Effect codes 0..3 add directly to the entry with the same index; index 3
     * adds to the hit chance in dealDamageToUnit, index 2 is taken from the enemy's chance in
     * takeDamage, and index 4 is the hit point ceiling.
     */
    public static int[] statValues = new int[5];

    /**
     * Grows by 5 on each level-up in updatePlayer and is stored by loadOrSaveSlot.
     */
    public static byte statPoints = 0;
    /**
     * Starts at 1 and indexes experienceTable at level - 1. Items whose byte 8 is above it are
     * refused by equipSelected and by the equip path of pickUpItem.
     */
    public static byte level = 1;
    /**
     * Ticks of wind-up before the strike in updateAnimation. Set from a weapon row's byte 7 when
     * one is equipped and lowered by one while speedItemCount is above 0; removeItem resets it to
     * DEFAULT_ANIM_DELAY.
     */
    public static byte animDelay = 5;
    /**
     * Number of equipped items carrying effect 6; animDelay is one lower while it is above 0.
     */
    public static byte speedItemCount = 0;
    /**
     * A percentage used in both directions: it raises entity 0's hit chance and damage in
     * dealDamageToUnit, lowers the enemy's chance and damage in takeDamage, and widens the rarity
     * bands in rollRarity. Effect 9 changes it.
     */
    public static byte trainingLevel = 0;
    /**
     * Flat amount added to armorValue when takeDamage reduces a hit; effect 5 changes it.
     */
    public static byte armorBonus = 0;
    /**
     * Lowest damage roll; dealDamageToUnit adds randomInt(damageSpread + 1), so baseDamage 4 with
     * damageSpread 2 rolls 4..6 before training, doubling and the animTable percentage.
     */
    public static byte baseDamage = 0;
    public static byte armorValue = 0;
    public static byte damageSpread = 2;
    /**
     * Multiplier on entity 0's movePower in advanceMovement. At 2, the walk frame of entity 0
     * advances only on ticks where tickCounter is odd.
     */
    public static byte speedFactor = 1;
    public static byte maxChapter = 1;
    public static byte maxLevel = 1;

    /**
     * Set while the tile under entity 0's box centre has type 3 in chapter 1, cleared on any other
     * tile; advanceMovement halves entity 0's movement gain while it is set.
     */
    public static boolean onSlowTile = false;
    /**
     * While set, updateAnimation keeps the hit window open and turns entity 0 through facings 0..3
     * every tick from the strike until delay + 7, and dealDamageToUnit doubles a fighter's damage.
     */
    public static boolean spinAttack = false;
    /**
     * Switches to town rules: updateMonster returns at once, moves are limited to x below 340 and
     * y below 360, portals and quick items behave differently, and changing it during entity 0's
     * update ends the updateEntities pass.
     */
    public static boolean inTown = false;
    /**
     * Set when a kind 36 shot reaches entity 0 while activeBuff is not 2. While set, updatePlayer
     * counts animOffset[0] instead of moving, and drawLevel draws kind 36 frame 2 over entity 0.
     */
    public static boolean playerHeld = false;
    /**
     * Index of the running buff into buffPotionNames, or -1. useQuickItem sets it from a category
     * 6 row's subtype; the values are tested throughout, for example 5 doubles movement and
     * shortens the attack cycle, 1 blocks poison and 7 heals by half the damage dealt.
     */
    public static byte activeBuff = -1;
    /**
     * Frames left on activeBuff; useQuickItem sets 500 and updatePlayer clears the buff when it
     * counts down to 0.
     */
    public static short buffTimer = 0;
    /**
     * Frames of poison left. updateMonster sets 30 on a touch attack and updatePlayer drains hit
     * points every fifth frame until it reaches 0.
     */
    public static int poisonTimer = 0;

    /**
     * Drawn over entity 0 while trapMarked is set, with one frame per chapter.
     */
    public Sprite trapMarkSprite = null;
    public Sprite buffSprite = null;
    /**
     * Experience needed for each level, index level - 1; loadResources reads 100 little-endian
     * 32-bit values from experience.res.
     */
    public int[] experienceTable = new int[100];
    /**
     * Set while entity 0 stands in a kind 28 zone; drawLevel then blinks a message above that
     * zone.
     */
    public boolean inHealingZone = false;
    /**
     * Copy of entityKinds[0] taken at the start of each updateEntities pass; it selects entity 0's
     * row in the collision data.
     */
    public byte playerKind = 0;
    /**
     * loadOrSaveSlot copies fighterSprite or mageSprite into kindSprites[0] according to the
     * loaded fighterClass flag.
     */
    public Sprite fighterSprite = null;
    public Sprite mageSprite = null;
    public Image backgroundImage = null;
    public Image spriteImage = null;

    /**
     * Set to 2 by restoreState under the conditions described there.
     */
    int finalSceneDelay = 0;
    boolean isMoving;
    /**
     * True while entity 0's attack cycle runs. A fighter moving into a listed neighbour of a kind
     * outside 15..28 sets it; updateAnimation clears it when the cycle or spin ends. While set,
     * updatePlayer plays the attack instead of moving.
     */
    boolean attacking;
    /**
     * Opened by updateAnimation at the strike tick and during a spin, and by overlapsUnit when its
     * flag is true. updatePlayer closes it at the start of every frame, and a hit that lands
     * closes it too, so one opening yields at most one hit per target test.
     */
    boolean hitWindowOpen = false;
    int hpBarWidth;
    /**
     * Idle frames that must pass before one regeneration step in updatePlayer.
     */
    byte regenInterval = 25;
    /**
     * Consecutive idle frames counted by updatePlayer; moving, attacking or globalFlag resets it.
     */
    int idleFrames = 0;
    /**
     * Frames since the last charge gain; counts 0..chargeInterval.
     */
    byte chargeTick = 0;
    byte chargeInterval = 12;
    /**
     * Charge from 0 to 20. At 20 the next mage-style shot in updateAnimation becomes an eight-way
     * burst and resets it; level-ups refill it to 20, and paintHud shows it as a bar up to 60
     * pixels.
     */
    byte chargeLevel = 0;
    /**
     * Hit points gained per regeneration step; effect 7 changes it. Regeneration runs only while
     * it is above 0 or activeBuff is 6.
     */
    byte regenAmount = 0;

    /**
     * Chooses between the two player modes: true hits with the weapon hitboxes, false fires shots.
     * It also decides which weapon and armour subtypes may be equipped and which damage column
     * animTable uses.
     */
    static boolean fighterClass = true;
    /**
     * While set, updatePlayer does not move entity 0 and resets the idle count.
     */
    public static boolean globalFlag = false;

    /**
     * Cumulative cut-offs for generateItem: the first index whose threshold is above the roll
     * becomes the band. Table A has 8 bands, B 3 and C 6.
     */
    static final int[] bandThresholdsA = { 28, 49, 65, 77, 86, 93, 98, 102 };
    static final int[] bandThresholdsB = { 40, 70, 102 };
    static final int[] bandThresholdsC = { 36, 60, 76, 87, 94, 99 };

    /**
     * Weapon tables from weapon.res, indexed [subtype 0..7][level band 0..7]; baseValues gives
     * item byte 5 and altValues byte 6 before the factorsTwo percentage is applied.
     */
    static final byte[][] baseValues = new byte[8][8];
    static final byte[][] altValues = new byte[8][8];

    /**
     * Eleven percentages from factortw.res. Weapons with subtype below 4 use index band, the
     * others 8 + band, so subtypes 4..7 reach entries 8..10.
     */
    static final short[] factorsTwo = new short[11];

    /**
     * Per weapon subtype 0..7, the base of item byte 7; randomInt(2) adds 0 or 1. Byte 7 later
     * becomes animDelay when the weapon is equipped.
     */
    static final int[] moveCosts = { 4, 5, 6, 5, 4, 5, 4, 6 };

    /**
     * Armour values from armour.res, [subtype 0..3][level band 0..7], scaled by factorTable[band]
     * / 100 in generateItem.
     */
    static final byte[][] armourTable = new byte[4][8];

    /**
     * Six percentages from factorta.res, one per band of bandThresholdsC.
     */
    static final short[] factorTable = new short[6];

    /**
     * Level-up banner counter: updatePlayer sets it to 1 and drawLevel counts it up while below
     * 100, drawing the banner on each of those calls.
     */
    int tickCount = 0;
    /**
     * Set on level-up; paintHud draws a button while it is set, and resetState and loadLevel clear
     * it.
     */
    boolean levelUpPending = false;
    boolean levelUpSeen = false;

    /**
     * Track numbers last queued, kept for loadOrSaveSlot; -1 means none.
     */
    static byte levelTrack = -1;
    static byte musicTrack = -1;

    /**
     * Spatial grid with cells 0..24 in use: a 5x5 layout of 32-pixel squares over the screen.
     * drawLevel lists each entity of kind below 29 in its own cell and its eight neighbours, and
     * the move and melee routines read the lists; each row has room for 15 slots.
     */
    static final byte[][] cellOccupants = new byte[40][15];

    /**
     * Number of valid entries in each cellOccupants row; drawLevel zeroes and refills it.
     */
    static final byte[] cellCounts = new byte[40];

    /**
     * Shared generator behind randomInt; loadLevel reseeds it from the clock as its last step.
     */
    static final Random rng = new Random();

    /**
     * One sprite per entity kind, indexed by kind; kindSprites[0] is the player's, set by
     * loadOrSaveSlot.
     */
    static final Sprite[] kindSprites = new Sprite[50];
    /**
     * Overlays for entity 0 indexed by weapon subtype slotData[0][1], so that byte must be 0..7.
     */
    static final Sprite[] weaponSprites = new Sprite[8];

    boolean enterAtStart = true;

    /**
     * Position to return entity 0 to: set when leaving the dungeon for town, and reused by kind 42
     * as its origin. startNewGame(false) sets both to -1.
     */
    static short savedX = 0;
    static short savedY = 0;

    /**
     * Slot of the kind 42 entity currently moved to the last room, or -1. While it is set, a
     * category 5 quick item does not take entity 0 to town.
     */
    int movedTeleporter = -1;

    // Entity Arrays
    public short[] entityIds = new short[200];
    /**
     * entityIds, declared just above, lists live slots for the first unitCount positions; every
     * array in this group is indexed by slot. A kind of 100 marks the slot free for addEntity.
     */
    public byte[] entityKinds = new byte[200];
    /**
     * World pixel position of the sprite's top-left corner. Map lookups add 16 to both axes before
     * calling MapView.getTileType.
     */
    public int[] posX = new int[200];
    public int[] posY = new int[200];
    /**
     * Reused per kind: x velocity in 1/256 pixel for shots, item category for kind 29, child count
     * for kind 13, a link value of 1 for its children, segment count for kind 47 and the extra
     * level byte for kinds 24 and 30.
     */
    public int[] enemyLives = new int[200];
    /**
     * Reused per kind: y velocity in 1/256 pixel for shots, band << 4 | subtype for kind 29,
     * parent slot for a kind 13 child, and the extra byte of kind 30.
     */
    public int[] enemyOwner = new int[200];
    /**
     * Frame within the current facing row; getFrameIndex adds the row offset. Fixed objects use it
     * as their whole frame.
     */
    public byte[] baseFrame = new byte[200];
    /**
     * Direction 0..3 indexing the columns of dirX, dirY and the hitboxes; for kind 39 it is the
     * span's orientation bit.
     */
    public byte[] entityFacing = new byte[200];
    /**
     * Per-kind counter: animation timer for most kinds, the item's level band for kind 29, and the
     * high byte of a coin value.
     */
    public byte[] animOffset = new byte[200];
    /**
     * Hit points for monsters; for kind 29 it packs item byte 6 << 8 with byte 5.
     */
    public short[] hitPoints = new short[200];
    /**
     * Attack phase counter for monsters and entity 0, span end for kind 39, and item byte 7 for
     * kind 29.
     */
    public byte[] damageTaken = new byte[200];
    /**
     * Movement accumulator with four fractional bits for walking kinds, span start for kind 39,
     * and item byte 8 for kind 29.
     */
    public byte[] cooldown = new byte[200];
    /**
     * Grid cell from drawLevel for kinds below 29, or the map tile index 64 * row + col that
     * dropItem records for kind 29.
     */
    public int[] entityCellIndex = new int[200];
    /**
     * Monster state 0..3 (see updateMonster), item rarity for kind 29, 6 for a parked kind 36, and
     * a used flag for fixtures such as kinds 26 and 45.
     */
    public byte[] enemyPhase = new byte[200];
    /**
     * Item count byte 9 for kind 29; for a melee monster, a one-tick flag that makes
     * updateAttackHit land its hit.
     */
    public byte[] itemCount = new byte[200];

    // Saved entity state, one entry per save slot
    public final byte playerCount;
    /**
     * Indexed by (stage - 1) % 3, so stages 1, 2 and 3 of a group each keep their own snapshot.
     * advanceStage clears all three on entering a new group; 0 means no snapshot.
     */
    public int[] savedUnitCounts;
    public byte[][] savedKinds;
    public int[][] savedPosX;
    public int[][] savedPosY;
    public int[][] savedEnemyLives;
    public int[][] savedEnemyOwner;
    public byte[][] savedBaseFrame;
    public byte[][] savedFacing;
    public byte[][] savedAnimOffset;
    public short[][] savedHitPoints;
    public byte[][] savedDamageTaken;
    public byte[][] savedCooldown;
    public int[][] savedCellIndex;
    public byte[][] savedEnemyPhase;
    public byte[][] savedItemCount;

    /**
     * Per snapshot and per entity, copies of the entity's effect arrays, null where it had none.
     */
    public byte[][][] savedEffectIds;
    public byte[][][] savedEffectValues;

    /**
     * Coordinates of every map tile whose low five bits were 19 at save time; restoreState writes
     * them back into MapView.tileBytes.
     */
    public byte[][] pathX;
    public byte[][] pathY;
    public byte[] pathLengths;
    /**
     * Quest item flags: pickUpItem sets visited[subtype] for category 8. It has playerCount + 2 =
     * 5 entries, and loadOrSaveSlot stores every one.
     */
    public boolean[] visited;

    /**
     * Effect list per item entity. dropItem stores array references here without copying, so the
     * same array can be shared with a slot row or with curEffects.
     */
    public byte[][] effectIds;
    public byte[][] effectValues;

    /**
     * Per stage index, how many entries of kinds 2..13 the level file lists, counted whether or
     * not they spawn.
     */
    public byte[] mapTypes;
    /**
     * Per stage index, raised for each kind 2..13 that loadLevel spawns and lowered by
     * updateMonster on each death that is not a kind 13 child.
     */
    public byte[] enemyCount;
    /**
     * Per stage index, 100 * enemyCount / mapTypes. loadLevel uses it as the spawn chance for
     * kinds 2..7 and 10..13, so a stage left half cleared refills about half.
     */
    public byte[] hpPercent;

    /**
     * Weapon boxes from collweapon.res, [subtype 0..3][facing][left, top, right, bottom] as
     * offsets from entity 0's position.
     */
    byte[][][] hitboxes;
    /**
     * Per facing, the offset from entity 0's position where its single shots start and where
     * findBestTarget measures from.
     */
    byte[] dirOffsetX;
    byte[] dirOffsetY;

    /**
     * 22 rows of 10 item bytes, byte 0 being the category or -1 for empty. Row 0 holds category 0,
     * row 1 category 1, rows 2..4 categories 2 and 3, rows 5 and 6 categories 4..6, and rows 7..21
     * the backpack.
     */
    public byte[][] slotData;
    /**
     * Effect arrays for each row of slotData, null when the item has none; equip, drop and
     * compaction move these references with their rows.
     */
    public byte[][] activeEffects;
    public byte[][] activeValues;

    /**
     * Count of filled backpack rows after the last compactInventory, raised to at least 3;
     * removeItem treats 15 as a full backpack.
     */
    public byte dirStart;
    /**
     * 0..9 while entity 0 touches a kind 15..24 entity, 99 near kind 49, -2 while an exit or stage
     * menu is open, and -1 otherwise.
     */
    public int selectedSlot;
    /**
     * Slot of a kind 24 entity being touched with enemyPhase 0, or -1.
     */
    public int hoverSlot;
    /**
     * Slot of the first kind 25 entity touched, kept until entity 0 leaves that one.
     */
    public int hoverSprite;

    /**
     * Signed step handed from advanceMovement to moveHorizontally or moveVertically, taken from
     * dirX or dirY.
     */
    int moveDir;
    /**
     * Candidate position being tested by the move routines. updateFacing and the wander test also
     * read it as the unit's remembered position.
     */
    int lastX;
    int lastY;
    /**
     * Facing copied from entityFacing for the current advanceMovement call; the sidestep code
     * reads it.
     */
    byte facing;
    /**
     * Aim point for computeShotVelocity and isPathClear, usually entity 0's box centre.
     */
    int pixelX;
    int pixelY;
    /**
     * Shooter's point for computeShotVelocity; isPathClear moves it along the line while walking.
     */
    int currentPixelX;
    int currentPixelY;

    /**
     * Movement gained per tick by kinds 0..12; 16 units make one step in advanceMovement.
     */
    byte[] movePower;

    /**
     * From monster.res, [kind - 1][stat][stage index]: stat 0 hit points, 1 base damage, 2 damage
     * spread, 3 subtracted from entity 0's hit chance, 4 the kind's own hit chance, 5 experience
     * paid.
     */
    short[][][] statTable;

    /**
     * Damage percentages from factormw.res, [kind - 1][column]: columns 0..3 for fighter weapon
     * subtypes, 4..6 for band 0..2 in the other mode.
     */
    byte[][] animTable;

    /**
     * Attack phase length L per kind. Most code indexes it at kind - 1; kind 13 reads index 13,
     * which is 90.
     */
    byte[] animLengths;

    /**
     * Walk frames per kind; the frames after them are the attack frames used by updateAnimation
     * and updateAttackHit.
     */
    byte[] animPeriod;

    /**
     * With burstOffY, eight step directions starting at (0, 4) and going round; shifting by 8
     * turns a step of 4 into a velocity of 4 pixels per tick.
     */
    byte[] burstOffX;
    byte[] burstOffY;

    /**
     * Collision data per kind from collisions.res, rows 1..28. Entry pos holds an offset, and the
     * four bytes from that offset are left, top, right and bottom (see readCollisionByte).
     */
    public byte[][] bitmapSlots;

    public byte[] imageTable;
    public byte[] byteTable;
    /**
     * Sixteen 16-bit values read from the end of collisions.res.
     */
    public short[][] pairTable;

    /**
     * [kind][facing] step per axis from the offset resource, 14 rows; the sign tells
     * advanceMovement which way a facing moves.
     */
    byte[][] dirX;
    byte[][] dirY;
    /**
     * [kind - 3][facing] strike point offsets for melee kinds: cellTable on x, hitOffsetY on y.
     */
    byte[][] cellTable;
    byte[][] hitOffsetY;
    /**
     * Kind of the entry being updated. updateMonster, advanceMovement, the move routines and the
     * attack helpers read it instead of taking a parameter.
     */
    int currentKind;
    /**
     * Slot of the entry being updated, read by the same helpers as currentKind.
     */
    int activeIndex;
    /**
     * Position in entityIds of the entry being updated; removeEntity takes this position, not a
     * slot.
     */
    int entityPos;
    /**
     * True after a move step changed the position; advanceMovement also sets it when no step was
     * due. False after advanceMovement means the step failed, which starts a turn or sidestep.
     */
    boolean blocked;
    /**
     * Set by updateAttackHit when the strike point touches entity 0; the caller then does not step
     * the unit.
     */
    boolean inRange;
    /**
     * Number of valid entries in entityIds.
     */
    int unitCount;
    /**
     * Slot of an item entity to name in drawLevel and take in pickUpItem, or -1.
     */
    short currentSlot;
    /**
     * Slot of a kind 26 entity entity 0 is next to, or -1; openContainer reads it.
     */
    short focusIndex;
    /**
     * Position in entityIds that pickUpItem removes once the item is taken.
     */
    short cursorX;
    /**
     * Usually entity 0's frame index from getFrameIndex(0), used as the row into entity 0's
     * collision data; kind 9's burst overwrites it for the rest of that updateMonster call.
     */
    int attackDir;
    /**
     * Frame index of the unit being tested, the row into its collision data.
     */
    int animState;
    Image backImage;
    Image swordImage;
    Image staffImage;

    /**
     * Frames left for each of 20 floating labels; 0 marks a label free for addLabel.
     */
    byte[] bitmaskBuffer;
    /**
     * Text, screen position and colour of each floating label, filled by addLabel.
     */
    String[] labelTexts;
    int[] labelX;
    int[] labelY;
    int[] labelColors;

    public String[] labelNames;

    /**
     * Positions of the seven kind 46 entities that startNewGame places.
     */
    int[][] cellAllow;

    static final int gridSize = 7;
    static final int maxHeight = 16;
    static final int lineHeight = 5;
    static final int DIRS = 3;

    /**
     * Sort key per kind used by addEntity; lower keys come earlier in entityIds. It has 51
     * entries, so kinds must stay within 0..50.
     */
    int[] hpCosts;
    int playerX;
    /**
     * Scratch coordinate pair with playerX for tile probes in updatePlayer and the move routines.
     */
    int cursor;
    /**
     * Set by advanceMovement before each axis move so a blocked step may try one sidestep on the
     * other axis; the sidestep clears it first, so the retry does not bounce back again.
     */
    boolean attacked;
    /**
     * Scratch shared by many methods: a tile type, a slot returned by addEntity, a stream offset,
     * a loop counter or a read length.
     */
    int hitCentreX;
    int hitCentreY;
    /**
     * Scratch: the label index in addLabel, a trap phase, a stage index or the shop item count.
     */
    int freeLabel;
    /**
     * Loop position and slot used when scanning a cellOccupants row.
     */
    int occupantPos;
    int occupantId;
    /**
     * Cell index and its count for the cellOccupants scan.
     */
    int groupCount;
    /**
     * Results of computeShotVelocity in 1/256 pixel per tick; callers copy them into enemyLives
     * and enemyOwner of a new shot.
     */
    int shotVelocityX;

    static final int stepsCount = 4;

    int groupId;
    int shotVelocityY;
    /**
     * Top-left of the 176x204 view in world pixels, copied from mapView's scroll at the start of
     * updateEntities and drawLevel.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Cycles 0..5 for the kind 9 overlays in drawLevel.
     */
    int animFrame;
    /**
     * The item being built or dropped: byte 0 category, 1 subtype, 2 band, 3 level band, 4 rarity,
     * 5 and 6 values, 7 delay, 8 required level, 9 count that stacking adds to and wearEquipment
     * lowers.
     */
    byte[] itemBytes;
    /**
     * Effect codes and values for the item in itemBytes; applyItemEffects also reads them, so
     * callers load a row's arrays here before calling it.
     */
    byte[] curEffects;
    byte[] curValues;
    /**
     * Record buffer for loadOrSaveSlot, released after each call.
     */
    byte[] sectionC;

    // True for an entry laid out like the one giveSpecialWeapon() writes
    public boolean isSpecialWeapon(byte[] b) {
        // Byte 8 of 2 sets it apart from dropBossWeapon's entries, and bytes 5 and 6 must be
        // exactly 25 and 30, values dropBossWeapon's 17..20 and 25..28 never give.
        return b[0] == 0 && b[3] == 7 && b[4] == 2 && b[6] == 30 && b[5] == 25 && b[8] == 2;
    }

    // True for an entry laid out like the one dropBossWeapon() writes
    public boolean isBossWeapon(byte[] b) {
        // Bytes 5 and 6 are not checked, so any values there still match.
        return b[0] == 0 && b[3] == 7 && b[4] == 2 && b[8] == 1;
    }

    // True for an entry laid out like the one giveSpecialArmor() writes
    public boolean isSpecialArmor(byte[] b) {
        // Rarity byte 4 of 3 is also required; generateItem gives armour rarity 0..2 only, so a
        // generated armour cannot match.
        return b[0] == 1 && b[2] == 5 && b[3] == 7 && b[5] == 16 && b[4] == 3 && b[8] == 3;
    }

    /**
     * compactInventory runs first so empty backpack rows follow the filled ones, then the first
     * empty row among 7..21 gets the item. If every row is filled, nothing is given.
     */
    public void giveSpecialWeapon() {
        this.compactInventory();
        for (int i = 7; i < 22; i++) {
            if (this.slotData[i][0] == -1) {
                this.slotData[i][0] = 0;
                // Band 5 for fighterClass, else 2; subtype 3 or 7, each inside the half of the
                // subtypes that mode may equip, and both below 8 so moveCosts can be indexed.
                this.slotData[i][2] = (byte) (fighterClass ? 5 : 2);
                this.slotData[i][1] = (byte) (fighterClass ? 3 : 7);
                this.slotData[i][3] = 7;
                this.slotData[i][4] = 2;
                this.slotData[i][6] = 30;
                this.slotData[i][5] = 25;
                // itemBytes[1] indexes moveCosts, which has 8 entries, so it must lie in 0..7
                // when this runs.
                this.slotData[i][7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.itemBytes[1]]);
                // Byte 8 is 2 here and 1 in dropBossWeapon, which keeps isSpecialWeapon and isBossWeapon
                // from matching the same entry.
                this.slotData[i][8] = 2;
                // Byte 9 starts at -6, which wearEquipment reads as 250 through & 0xff, so it
                // takes 250 wear ticks to reach 0.
                this.slotData[i][9] = -6;
                // Three effects, codes 1, 2 and 3, each valued 1..3; the row gets new arrays so no
                // other slot shares them.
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

    /**
     * Adds a kind 45 at (780, 580); addEntity leaves enemyPhase 0, so touching it takes entity 0
     * to town. updateMonster calls it when a kind 8 dies.
     */
    public void spawnExitPortal() {
        int idx = this.addEntity((byte) 45, (short) 780, (short) 580);
        this.animOffset[idx] = 0;
    }

    /**
     * Builds a category 5 item, rarity 0 and count byte 9 of 2, then drops it beside entity 0.
     */
    public void dropPortalScrolls() {
        this.itemBytes[0] = 5;
        this.itemBytes[1] = 0;
        this.itemBytes[2] = 0;
        this.itemBytes[4] = 0;
        this.itemBytes[3] = 0;
        this.itemBytes[8] = 1;
        this.itemBytes[9] = 2;
        this.dropItem(0, false);
    }

    /**
     * Builds a category 0 item, rarity 2, required level 1 and count byte 9 of 100, with four
     * effects: codes 1, 2 and 3 valued 1..3 and code 8 valued 1..2.
     */
    public void dropBossWeapon() {
        this.itemBytes[0] = 0;
        this.itemBytes[2] = (byte) (fighterClass ? 5 : 2);
        // Byte 1 picks the moveCosts entry used two lines below, from the lower half of the table
        // with fighterClass and from the upper half without it.
        this.itemBytes[1] = (byte) (fighterClass ? GameLogic.randomInt(4) : GameLogic.randomInt(4) + 4);
        this.itemBytes[3] = 7;
        this.itemBytes[4] = 2;
        this.itemBytes[6] = (byte) (25 + GameLogic.randomInt(4));
        this.itemBytes[5] = (byte) (17 + GameLogic.randomInt(4));
        this.itemBytes[7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.itemBytes[1]]);
        this.itemBytes[8] = 1;
        // Fresh arrays, since dropItem stores these references in effectIds instead of copying
        // them.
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
        this.itemBytes[9] = 100;
        // Drops the item beside entity activeIndex, whereas dropPortalScrolls and dropHealPotions drop it beside entity 0.
        this.dropItem(this.activeIndex, false);
    }

    /**
     * A category 4 item with subtype 2; useQuickItem heals 30 * (2 + 1) = 90 percent of
     * statValues[4] per use, and count byte 9 of 2 adds to a stack when picked up.
     */
    public void dropHealPotions() {
        this.itemBytes[0] = 4;
        this.itemBytes[2] = 0;
        this.itemBytes[1] = 2;
        this.itemBytes[4] = 0;
        this.itemBytes[3] = 0;
        this.itemBytes[8] = 1;
        this.itemBytes[9] = 2;
        this.dropItem(0, false);
    }

    /**
     * Fills row 0 directly, with a bonus byte from GameCanvas.randomBonus and required level 1.
     * Byte 3 is not written here, so it keeps its value and the mage branch reads the tables at
     * that level band.
     */
    public void giveStarterWeapon() {
        this.slotData[0][0] = 0;
        this.slotData[0][9] = GameCanvas.randomBonus();
        this.slotData[0][4] = 0;
        this.slotData[0][8] = 1;
        if (fighterClass) {
            this.slotData[0][1] = 0;
            this.slotData[0][2] = 0;
            // Byte 7 is written twice in each branch; only the moveCosts value written last
            // survives.
            this.slotData[0][7] = 5;
            this.slotData[0][5] = 6;
            this.slotData[0][6] = 9;
            this.slotData[0][7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.slotData[0][1]]);
        } else {
            this.slotData[0][1] = 5;
            this.slotData[0][2] = 0;
            this.slotData[0][7] = 6;
            this.slotData[0][5] = baseValues[this.slotData[0][1]][this.slotData[0][3]];
            // The same scaling generateItem uses: table value times factorsTwo[band + 8] for
            // subtype 5, divided by 100. A table value of 20 and a factor of 110 give 22.
            this.slotData[0][5] = (byte) (this.slotData[0][5] * factorsTwo[this.slotData[0][2] + (this.slotData[0][1] < 4 ? 0 : 8)] / 100);
            this.slotData[0][6] = altValues[this.slotData[0][1]][this.slotData[0][3]];
            this.slotData[0][6] = (byte) (this.slotData[0][6] * factorsTwo[this.slotData[0][2] + (this.slotData[0][1] < 4 ? 0 : 8)] / 100);
            this.slotData[0][7] = (byte) (GameLogic.randomInt(2) + moveCosts[this.slotData[0][1]]);
        }
    }

    /**
     * Writes the layout isSpecialArmor matches; the caller must pass an index below 22.
     */
    public void giveSpecialArmor(int idx) {
        this.slotData[idx][0] = 1;
        this.slotData[idx][2] = 5;
        // 150 + 0..49 stored in a signed byte holds -106..-57, which wearEquipment reads as
        // 150..199 through & 0xff.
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
        // Subtype 2 for fighterClass and 0 otherwise, the armour subtypes equipSelected lets each
        // mode wear; byte 5 is 16 either way.
        if (fighterClass) {
            this.slotData[idx][1] = 2;
            this.slotData[idx][5] = 16;
        } else {
            this.slotData[idx][1] = 0;
            this.slotData[idx][5] = 16;
        }
    }

    /**
     * Allocates the snapshot arrays for playerCount = 3 entries, the item rows and the fixed
     * tables, then reads collweapon.res and calls loadResources. Exceptions inside the try are
     * caught without action, and the empty-row marking sits after the reads in that try.
     */
    public GameLogic() {
        // playerCount is final and assigned inside this expression, so every per-snapshot array
        // below is sized 3.
        this.savedUnitCounts = new int[(this.playerCount = 3)];
        this.savedKinds = new byte[this.playerCount][];
        this.savedPosX = new int[this.playerCount][];
        this.savedPosY = new int[this.playerCount][];
        this.savedEnemyLives = new int[this.playerCount][];
        this.savedEnemyOwner = new int[this.playerCount][];
        this.savedBaseFrame = new byte[this.playerCount][];
        this.savedFacing = new byte[this.playerCount][];
        this.savedAnimOffset = new byte[this.playerCount][];
        this.savedHitPoints = new short[this.playerCount][];
        this.savedDamageTaken = new byte[this.playerCount][];
        this.savedCooldown = new byte[this.playerCount][];
        this.savedCellIndex = new int[this.playerCount][];
        this.savedEnemyPhase = new byte[this.playerCount][];
        this.savedItemCount = new byte[this.playerCount][];
        this.savedEffectIds = new byte[this.playerCount][][];
        this.savedEffectValues = new byte[this.playerCount][][];
        this.pathX = new byte[this.playerCount][];
        this.pathY = new byte[this.playerCount][];
        this.pathLengths = new byte[this.playerCount];
        // Five entries: playerCount + 2.
        this.visited = new boolean[this.playerCount + 2];
        this.effectIds = new byte[200][];
        this.effectValues = new byte[200][];
        this.mapTypes = new byte[20];
        this.enemyCount = new byte[20];
        this.hpPercent = new byte[20];
        this.hitboxes = new byte[4][4][4];
        this.dirOffsetX = new byte[4];
        this.dirOffsetY = new byte[4];
        // 22 rows of 10 bytes; activeEffects and activeValues rows stay null until an item with
        // effects is stored in them.
        this.slotData = new byte[22][10];
        this.activeEffects = new byte[22][];
        this.activeValues = new byte[22][];
        this.dirStart = 0;
        this.selectedSlot = -1;
        this.hoverSlot = -1;
        this.hoverSprite = -1;
        // Thirteen entries, one per kind 0..12.
        this.movePower = new byte[]{6, 4, 3, 4, 3, 7, 4, 5, 5, 5, 8, 4, 4};
        // [13 kinds][6 stats][20 stage indexes], filled from monster.res in loadResources.
        this.statTable = new short[13][6][20];
        this.animTable = new byte[13][7];
        // Fourteen entries so kind 13 can read index 13.
        this.animLengths = new byte[]{6, 8, 6, 7, 5, 9, 6, 6, 5, 4, 7, 8, 7, 90};
        this.animPeriod = new byte[]{4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 3, 3, 3, 3};
        this.burstOffX = new byte[]{0, 3, 4, 3, 0, -3, -4, -3};
        this.burstOffY = new byte[]{4, 3, 0, -3, -4, -3, 0, 3};
        // Rows 1..28 are filled by loadResources.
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
        this.swordImage = null;
        this.staffImage = null;
        this.bitmaskBuffer = new byte[20];
        this.labelTexts = new String[20];
        this.labelX = new int[20];
        this.labelY = new int[20];
        this.labelColors = new int[20];
        // Display names for kinds 15..24 at index kind - 15; drawLevel shows index 10 for kind 20
        // outside town.
        this.labelNames = new String[]{"Darius", "Sam", "Alvena", "Marius", "Elsa", "Gordon", "Ben", "Cyndi",
                "Ivor", "Luca", "Jordon"};
        this.cellAllow = new int[][]{{144, 16}, {0, 320}, {48, 224}, {128, 288}, {224, 272}, {304, 112}, {320, 96}};
        // Fifty-one sort keys, one per kind 0..50.
        this.hpCosts = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 19, 19, 18, 17, 21, 22, 22, 22, 22, 22, 22, 22, 15, 24, 14, 12, 12, 13, 16, 14, 25, 26, 26, 16, 20, 30};
        this.playerX = 0;
        this.cursor = 0;
        this.groupId = 0;
        this.shotVelocityY = 0;
        this.animFrame = 0;
        this.itemBytes = new byte[10];
        this.curEffects = null;
        this.curValues = null;
        InputStream stream = null;
        try {
            int col;
            int row;
            // collweapon.res holds the 4x4 boxes of four bytes each, then four x offsets and four
            // y offsets.
            stream = this.getClass().getResourceAsStream("/collweapon.res");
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
            // Every one of the 22 rows starts empty with category -1 and zeroed bytes 1..4 and 9.
            for (row = 0; row < 22; ++row) {
                // -1 in byte 0 marks a slot as empty.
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
     * Finds the position in entityIds that refers to slot 0; saveState uses it to bring entity 0
     * to the front. Returns -1 if none of the first unitCount positions holds 0.
     */
    int findFreeIndex() {
        for (int i = 0; i < this.unitCount; ++i) {
            if (this.entityIds[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks all three snapshots empty; restoreState then keeps the entities loadLevel just placed.
     */
    public void clearSavedUnits() {
        this.savedUnitCounts[0] = 0;
        this.savedUnitCounts[1] = 0;
        this.savedUnitCounts[2] = 0;
    }

    /**
     * Returns 0, 3, 6 or 9 from the last set flag in the order chapter 1 groups 1..3, then chapter
     * 2 groups 1..3, so a set chapter 2 flag overrides a higher chapter 1 one. With
     * unlockedLevels[0][3] and [1][1] both set, the result is 3.
     */
    int countUnlocked() {
        int unlocked = 1;
        if (GameCanvas.unlockedLevels[0][1]) {
            unlocked = 4;
        }
        if (GameCanvas.unlockedLevels[0][2]) {
            unlocked = 7;
        }
        if (GameCanvas.unlockedLevels[0][3]) {
            unlocked = 10;
        }
        if (GameCanvas.unlockedLevels[1][1]) {
            unlocked = 4;
        }
        if (GameCanvas.unlockedLevels[1][2]) {
            unlocked = 7;
        }
        if (GameCanvas.unlockedLevels[1][3]) {
            unlocked = 10;
        }
        return unlocked - 1;
    }

    /**
     * Stores the live entities in snapshot (stage - 1) % 3 and records every tile whose low five
     * bits are 19. The arrays get unitCount + 1 entries, of which the first unitCount are filled.
     */
    public void saveState() {
        int slot = (GameCanvas.stage - 1) % 3;
        // Sorting first makes the stored order the draw order.
        this.sortUnitsByY();
        this.savedKinds[slot] = new byte[this.unitCount + 1];
        this.savedPosX[slot] = new int[this.unitCount + 1];
        this.savedPosY[slot] = new int[this.unitCount + 1];
        this.savedEnemyLives[slot] = new int[this.unitCount + 1];
        this.savedEnemyOwner[slot] = new int[this.unitCount + 1];
        this.savedBaseFrame[slot] = new byte[this.unitCount + 1];
        this.savedFacing[slot] = new byte[this.unitCount + 1];
        this.savedAnimOffset[slot] = new byte[this.unitCount + 1];
        this.savedHitPoints[slot] = new short[this.unitCount + 1];
        this.savedDamageTaken[slot] = new byte[this.unitCount + 1];
        this.savedCooldown[slot] = new byte[this.unitCount + 1];
        this.savedCellIndex[slot] = new int[this.unitCount + 1];
        this.savedEnemyPhase[slot] = new byte[this.unitCount + 1];
        this.savedItemCount[slot] = new byte[this.unitCount + 1];
        this.savedEffectIds[slot] = new byte[this.unitCount + 1][];
        this.savedEffectValues[slot] = new byte[this.unitCount + 1][];
        // Swaps the entry holding slot 0 to the front, so snapshot entry 0 is entity 0;
        // restoreState rebuilds entityIds as 0..n-1, so entity 0 stays in slot 0.
        int free = this.findFreeIndex();
        short first = this.entityIds[0];
        this.entityIds[0] = this.entityIds[free];
        this.entityIds[free] = first;
        // Entry n is read from slot entityIds[n], so each entity's fields stay together under one
        // index.
        this.savedUnitCounts[slot] = this.unitCount;
        for (int n = 0; n < this.unitCount; ++n) {
            short id = this.entityIds[n];
            this.savedKinds[slot][n] = this.entityKinds[id];
            this.savedPosX[slot][n] = this.posX[id];
            this.savedPosY[slot][n] = this.posY[id];
            this.savedEnemyLives[slot][n] = this.enemyLives[id];
            this.savedEnemyOwner[slot][n] = this.enemyOwner[id];
            this.savedBaseFrame[slot][n] = this.baseFrame[id];
            this.savedFacing[slot][n] = this.entityFacing[id];
            this.savedAnimOffset[slot][n] = this.animOffset[id];
            this.savedHitPoints[slot][n] = this.hitPoints[id];
            this.savedDamageTaken[slot][n] = this.damageTaken[id];
            this.savedCooldown[slot][n] = this.cooldown[id];
            this.savedCellIndex[slot][n] = this.entityCellIndex[id];
            this.savedEnemyPhase[slot][n] = this.enemyPhase[id];
            this.savedItemCount[slot][n] = this.itemCount[id];
            this.savedEffectIds[slot][n] = null;
            this.savedEffectValues[slot][n] = null;
            int k;
            // Element-wise copies, so later changes to the live effectIds and effectValues do
            // not alter the saved state; null stays null.
            if (this.effectIds[id] != null) {
                this.savedEffectIds[slot][n] = new byte[this.effectIds[id].length];
                for (k = 0; k < this.effectIds[id].length; ++k) {
                    this.savedEffectIds[slot][n][k] = this.effectIds[id][k];
                }
            }
            if (this.effectValues[id] != null) {
                this.savedEffectValues[slot][n] = new byte[this.effectValues[id].length];
                for (k = 0; k < this.effectValues[id].length; ++k) {
                    this.savedEffectValues[slot][n][k] = this.effectValues[id][k];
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
        // Two passes: the first counts so the arrays can be sized, the second fills them in the
        // same column-then-row order.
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
        int slot = (GameCanvas.stage - 1) % 3;
        int found = 0;
        // Scans all 22 slots; the flag is set if any slot has the layout giveSpecialWeapon writes.
        for (int n = 0; n < 22; ++n) {
            if (this.isSpecialWeapon(this.slotData[n])) {
                found = 1;
            }
        }
        // finalSceneDelay is set only on chapter 2 stage 10, when the special weapon is in any row
        // and finalSceneShown is still false.
        if (GameCanvas.stage == 10 && GameCanvas.chapter == 2 && found != 0 && !finalSceneShown) {
            this.finalSceneDelay = 2;
        }
        // Slot 0 of any stage group other than stage 1 with nothing saved, for example the first
        // visit to stage 4 after advanceStage cleared savedUnitCounts. Tiles whose low five bits are 27
        // become 73, whose low five bits are 9.
        if (slot == 0 && GameCanvas.stage != 1 && this.savedUnitCounts[slot] == 0) {
            for (byte x = 0; x < 64; ++x) {
                for (byte y = 0; y < 64; ++y) {
                    if ((byte) (MapView.tileBytes[y * 64 + x] & 31) == 27) {
                        MapView.tileBytes[y * 64 + x] = 73;
                    }
                }
            }
            // With announce, menu 41 opens and selectedSlot -2 marks it, the same pattern
            // updatePlayer uses for its exit menus.
            if (announce) {
                GameCanvas.controller.setMenu(41);
                GameCanvas.bannerY = 42;
                GameCanvas.keyHeld = false;
                GameCanvas.screenId = 25;
                this.selectedSlot = -2;
            }
        }
        // No snapshot for this stage: the entities loadLevel placed stay, and only the sprites are
        // reloaded.
        if (this.savedUnitCounts[slot] == 0) {
            Dungeon.canvas.releaseSprites();
            Dungeon.canvas.loadTilesetAndSprites();
        } else {
            // Rebuilds entityIds as 0..unitCount-1, so slot n takes snapshot entry n.
            this.unitCount = this.savedUnitCounts[slot];
            for (int n = 0; n < this.unitCount; ++n) {
                this.entityIds[n] = (short) n;
                this.entityKinds[n] = this.savedKinds[slot][n];
                // Entity 0's position is not restored, so the caller's setPlayerPosition or the
                // current spot wins over the saved one.
                if (n != 0) {
                    this.posX[n] = this.savedPosX[slot][n];
                    this.posY[n] = this.savedPosY[slot][n];
                }
                this.enemyLives[n] = this.savedEnemyLives[slot][n];
                this.enemyOwner[n] = this.savedEnemyOwner[slot][n];
                this.baseFrame[n] = this.savedBaseFrame[slot][n];
                this.entityFacing[n] = this.savedFacing[slot][n];
                this.animOffset[n] = this.savedAnimOffset[slot][n];
                this.hitPoints[n] = this.savedHitPoints[slot][n];
                this.damageTaken[n] = this.savedDamageTaken[slot][n];
                this.cooldown[n] = this.savedCooldown[slot][n];
                this.entityCellIndex[n] = this.savedCellIndex[slot][n];
                this.enemyPhase[n] = this.savedEnemyPhase[slot][n];
                this.itemCount[n] = this.savedItemCount[slot][n];
                this.effectIds[n] = null;
                this.effectValues[n] = null;
                int k;
                if (this.savedEffectIds[slot][n] != null) {
                    this.effectIds[n] = new byte[this.savedEffectIds[slot][n].length];
                    for (k = 0; k < this.effectIds[n].length; ++k) {
                        this.effectIds[n][k] = this.savedEffectIds[slot][n][k];
                    }
                }
                if (this.savedEffectValues[slot][n] != null) {
                    this.effectValues[n] = new byte[this.savedEffectValues[slot][n].length];
                    for (k = 0; k < this.effectValues[n].length; ++k) {
                        this.effectValues[n][k] = this.savedEffectValues[slot][n][k];
                    }
                }
            }
            // Every tile with low bits 19 becomes 28 first, then the saved spots are set to -109,
            // whose low five bits are 19, so only tiles recorded at save time keep that type.
            for (byte x = 0; x < 64; ++x) {
                for (byte y = 0; y < 64; ++y) {
                    if ((byte) (MapView.tileBytes[y * 64 + x] & 31) == 19) {
                        MapView.tileBytes[y * 64 + x] = 28;
                    }
                }
            }
            for (byte p = 0; p < this.pathLengths[slot]; ++p) {
                MapView.tileBytes[this.pathY[slot][p] * 64 + this.pathX[slot][p]] = -109;
            }
            // Re-sorts so the draw order follows the restored positions.
            this.sortUnitsByY();
            Dungeon.canvas.releaseSprites();
            Dungeon.canvas.loadTilesetAndSprites();
        }
    }

    /**
     * Steps to the next stage. On first entry into stage 4, 7 or 10 it unlocks that group, relocks
     * the previous one and clears every snapshot; moving from 3 to 4 sets unlockedLevels[chapter -
     * 1][1] and clears [0].
     */
    public void advanceStage() {
        GameCanvas.stage++;
        if (GameCanvas.stage % 3 == 1
                && !GameCanvas.unlockedLevels[GameCanvas.chapter - 1][GameCanvas.stage / 3]) {
            GameCanvas.unlockedLevels[GameCanvas.chapter - 1][GameCanvas.stage / 3] = true;
            if (GameCanvas.stage / 3 - 1 >= 0) {
                GameCanvas.unlockedLevels[GameCanvas.chapter - 1][GameCanvas.stage / 3 - 1] = false;
            }
            this.clearSavedUnits();
        }
    }



    /**
     * Handles reaching the start tile. While the previous stage lies past what countUnlocked
     * allows, it steps back one stage through screen 7; otherwise it goes to town. With
     * countUnlocked() at 3, leaving stage 6 goes to stage 5, and leaving stage 4 goes to town.
     */
    public void leaveByStart()
    {
        if (GameCanvas.stage > 1 && GameCanvas.stage - 1 > countUnlocked())
        {
            enterAtStart = false;
            GameCanvas.stage--;
            GameCanvas.screenId = 7;
            return;
        }

        // Town entry: load the town map, rebuild its fixed entities without a return portal, and
        // place entity 0 at (160, 50).
        inTown = true;
        GameCanvas.mapView.loadTownMap();
        startNewGame(false);
        setPlayerPosition(160, 50);
        return;
    }

    /**
     * Wears row id (0 or 1) by one unit of byte 9 on a random roll. When it reaches 0 the item is
     * unequipped, its effects are removed, it is dropped beside entity 0 and the combat stats are
     * refreshed.
     */
    public void wearEquipment(int id)
    {
        if (slotData[id][0] == -1)
            return;
        // An equipped special armour skips wear one call in three, before the main roll.
        if (id == 1 && isSpecialArmor(slotData[1]) && randomInt(3) == 0)
            return;
        // A higher wearResist makes a countdown tick less likely.
        if (randomInt(100) > 30 + wearResist)
        {
            // The unsigned test lets counts stored as negative bytes, 128..255, count down too; it
            // stops at 0.
            if ((slotData[id][9] & 0xff) > 0)
                slotData[id][9]--;

            byte remaining = slotData[id][9];
            // From 10 down to 0 the matching GameCanvas timer for row 0 or row 1 is set to 20.
            if (remaining >= 0 && remaining <= 10)
                if (id == 0)
                    GameCanvas.weaponWearTimer = 20;
                else
                    GameCanvas.armorWearTimer = 20;

            if (remaining == 0)
            {
                // Effects are removed first, because applyItemEffects works on curEffects and
                // curValues, which are replaced below.
                curEffects = activeEffects[id];
                curValues = activeValues[id];
                applyItemEffects(-1);

                // itemBytes takes the row so dropItem can build a kind 29 entity from it.
                itemBytes[0] = slotData[id][0];
                itemBytes[1] = slotData[id][1];
                itemBytes[2] = slotData[id][2];
                itemBytes[3] = slotData[id][3];
                itemBytes[4] = slotData[id][4];
                itemBytes[5] = slotData[id][5];
                itemBytes[6] = slotData[id][6];
                itemBytes[7] = slotData[id][7];
                itemBytes[8] = slotData[id][8];
                itemBytes[9] = slotData[id][9];
                // Copies are taken because the slot's arrays are set to null right after
                // dropItem.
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
                dropItem(0, false);
                // -1 in byte 0 marks the slot as empty; wearEquipment returns early on it.
                slotData[id][0] = -1;
                activeEffects[id] = null;
                activeValues[id] = null;
                // Stats are refreshed after the row is marked empty, so they no longer include the
                // worn-out item.
                baseDamage = GameCanvas.getBaseDamage();
                damageSpread = GameCanvas.getDamageSpread();
                armorValue = GameCanvas.getArmorValue();
            }
        }
    }

    /**
     * Clears labels and attack state, and with full rebuilds the entity list to entity 0 alone at
     * (160, 50); then startNewGame(false) adds the town entities.
     */
    public void resetState(boolean full)
    {
        for (int i = 0; i < 20; i++)
            bitmaskBuffer[i] = 0;

        attacking = false;
        hitWindowOpen = false;
        trapMarked = false;
        currentSlot = -1;
        focusIndex = -1;
        tickCount = 0;
        levelUpPending = false;

        if (full)
        {
            // All 200 slots are freed first, so addEntity puts entity 0 in slot 0.
            for (int j = 0; j < 200; j++)
            {
                entityKinds[j] = 100;
                entityIds[j] = 0;
            }

            unitCount = 0;
            addEntity((byte) 0, (short) 160, (short) 50);
        }
        startNewGame(false);
    }

    /**
     * Resets per-stage state and the entity list to entity 0 alone, then, with fromResource, reads
     * the stage's entity list from /lev<chapter>.l and adds the fixed chapter extras and room
     * decorations. The stage comes from GameCanvas.stage.
     */
    public void loadLevel(int levelId, boolean fromResource)
    {
        GameCanvas.playAreaMusic();
        GameCanvas.heroDied = false;

        for (int i = 0; i < 20; i++)
            bitmaskBuffer[i] = 0;

        attacking = false;
        hitWindowOpen = false;
        trapMarked = false;
        playerHeld = false;
        inHealingZone = false;
        currentSlot = -1;
        focusIndex = -1;
        hoverSprite = -1;
        activeBuff = -1;
        tickCount = 0;
        levelUpPending = false;

        for (int j = 0; j < 200; j++)
            entityKinds[j] = 100;

        // With unitCount 0 and every kind 100, addEntity puts entity 0 in slot 0 at (1, 1).
        unitCount = 0;
        addEntity((byte) 0, (short) 1, (short) 1);
        entityFacing[0] = 0;
        unitCount = 1;

        int bytesRead = 0;
        if (fromResource)
        {
            try
            {
                InputStream stream = getClass().getResourceAsStream(String.valueOf((new StringBuffer("/lev")).append(GameCanvas.chapter).append(".l")));

                // the file starts with a table of 2-byte offsets, one per stage
                stream.skip((GameCanvas.stage - 1) * 2);
                // Offsets are little-endian 16-bit values; the value read here is a further skip
                // counted from just after this entry, not from the start of the file.
                hitCentreX = (short)((stream.read() + (stream.read() << 8)));

                stream.skip(hitCentreX);
                // Little-endian block length that bytesRead is compared against.
                short size = (short)((stream.read() + (stream.read() << 8)));

                // Both counters restart so each load recounts the stage.
                mapTypes[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = 0;
                enemyCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = 0;
                // bytesRead counts bytes consumed from the block and stops at size: 2 for each type/count
                // header, 2 for each entity position, and 1 more for types 30, 24 and 39.
                while(bytesRead < size) {
                    byte ltype = (byte)(stream.read() & 0xff);
                    int cnt = stream.read();
                    bytesRead += 2;
                    // Kinds 2..13 count towards mapTypes whether or not they spawn.
                    if (ltype > 1 && ltype <= 13)
                        mapTypes[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] += cnt;
                    for (int m = 0; m < cnt; m++) {
                        // Entries whose quest flag is already set are skipped, but their two
                        // position bytes are still consumed so the stream stays aligned.
                        if ((
                                ltype == 23 && GameCanvas.questFlags[4 + 2][0] ||
                                ltype == 22 && GameCanvas.questFlags[4 + 1][0] ||
                                ltype == 8 && GameCanvas.questFlags[5 + 2][1] ||
                                ltype == 9 && GameCanvas.questFlags[6 + 2][1]))
                        {
                            stream.skip(2);
                            bytesRead += 2;
                        } else {
                            // Kinds 2..7 and 10..13 spawn only when randomInt(100) is at most this
                            // stage's hpPercent; other kinds always do. With hpPercent 60, about
                            // 61 entries in 100 spawn.
                            if ((ltype <= 1 || ltype >= 8) && (ltype <= 9 || ltype > 13) || randomInt(100) <= hpPercent[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]) {
                                // Kind 6 is replaced by kind 3 on chapter 1 stage 10.
                                if (ltype == 6 && GameCanvas.chapter == 1 && GameCanvas.stage == 10) {
                                    ltype = 3;
                                }
                                // Positions are stored in 16-pixel tiles and shifted left 4 into
                                // pixels.
                                hitCentreX = addEntity(ltype, (short)((stream.read() << 4)), (short)((stream.read() << 4)));
                                if (ltype > 1 && ltype <= 13)
                                    enemyCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]++;
                           } else {
                                stream.skip(2);

                            }
                                bytesRead += 2;
                            // Kind 30 carries one extra byte, kept in enemyOwner; enemyLives is
                            // set to 7 and enemyPhase to 1.
                            if (ltype == 30) {
                                enemyLives[hitCentreX] = 7;
                                enemyOwner[hitCentreX] = stream.read();
                                bytesRead++;
                                enemyPhase[hitCentreX] = 1;
                            }
                            // Kind 24 reads an extra byte into enemyLives, then chapter 1
                            // overrides it: 4 on stages 1, 4, 7 and 10, and 10 on stages 2, 3, 6
                            // and 8.
                            if (ltype == 24) {
                                enemyLives[hitCentreX] = stream.read();
                                bytesRead++;
                                switch ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage) {
                                    case 1:
                                    case 4:
                                    case 7:
                                    case 10:
                                        enemyLives[hitCentreX] = 4;
                                        break;

                                    case 2:
                                    case 3:
                                    case 6:
                                    case 8:
                                        enemyLives[hitCentreX] = 10;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            // Kind 39's extra byte: the top bit becomes entityFacing and the low
                            // seven bits minus 1 become enemyPhase, the span limit updateEntities
                            // counts to.
                            if (ltype == 39) {
                                hitCentreY = stream.read();
                                bytesRead++;
                                entityFacing[hitCentreX] = (byte)((hitCentreY & 128) >> 7);
                                enemyPhase[hitCentreX] = (byte)((hitCentreY & 127) - 1);
                            }
                        }
                    }
                }
                stream.close();
            }
            catch(Exception e) { }
            // Chapter 2 stages 1..5 get up to two kind 50 spots from bonusItemSpots, fewer as
            // bonusCounts rises.
            if (GameCanvas.chapter == 2 && GameCanvas.stage <= 5)
            {
                short x = bonusItemSpots[GameCanvas.stage - 1][0];
                short y = bonusItemSpots[GameCanvas.stage - 1][1];
                short x2 = bonusItemSpots[GameCanvas.stage - 1][2];
                short y2 = bonusItemSpots[GameCanvas.stage - 1][3];
                if (bonusCounts[GameCanvas.stage - 1] < 2)
                {
                    hitCentreX = addEntity((byte) 50, x, y);
                    enemyLives[hitCentreX] = 10;
                    enemyOwner[hitCentreX] = 0;
                    enemyPhase[hitCentreX] = 3;
                }
                if (bonusCounts[GameCanvas.stage - 1] < 1)
                {
                    hitCentreX = addEntity((byte) 50, x2, y2);
                    enemyLives[hitCentreX] = 10;
                    enemyOwner[hitCentreX] = 0;
                    enemyPhase[hitCentreX] = 3;
                }
            }
            if (GameCanvas.chapter == 2 && GameCanvas.stage == 10)
            {
                addEntity((byte) 15, (short) 117, (short) 780);
                addEntity((byte) 18, (short) 158, (short) 810);
                if (!alchemistGiftGiven)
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
            // One object per room at least 7 tiles each way, picked by room & 3: 0 gives kind 14,
            // 1 kind 25 in chapter 1, 2 kind 26 (kind 28 in room 6), and 3 traps in room 7 only.
            // The last room is not used.
            for (int room = 0; room < MapView.roomCount - 1; room++) {
                if (MapView.roomWidth[room] < 7 || MapView.roomHeight[room] < 7)
                    continue;
                if ((room & 3) == 0)
                {
                    // Positions fall at least 3 tiles inside the room: a room 10 tiles wide gives
                    // x from left + 3 tiles over a 64-pixel range.
                    hitCentreX = addEntity((byte) 14, (short)((MapView.roomLeft[room] + 3 << 4) + randomInt(MapView.roomWidth[room] - 6 << 4)), (short)((MapView.roomTop[room] + 3 << 4) + randomInt(MapView.roomHeight[room] - 6 << 4)));
                    baseFrame[hitCentreX] = (byte)randomInt(3);
                    continue;
                }
                if ((room & 3) == 1)
                {
                    if (GameCanvas.chapter == 1)
                    {
                        addEntity((byte) 25, (short)((MapView.roomLeft[room] + 3 << 4) + randomInt(MapView.roomWidth[room] - 6 << 4)), (short)((MapView.roomTop[room] + 3 << 4) + randomInt(MapView.roomHeight[room] - 6 << 4)));
                    }
                    continue;
                }
                if ((room & 3) == 2)
                {
                    if (room == 6)
                    {
                        addEntity((byte) 28, (short)((MapView.roomLeft[room] + 3 << 4) + randomInt(MapView.roomWidth[room] - 6 << 4)), (short)((MapView.roomTop[room] + 3 << 4) + randomInt(MapView.roomHeight[room] - 6 << 4)));
                    } else
                    {
                        hitCentreX = addEntity((byte) 26, (short)((MapView.roomLeft[room] + 3 << 4) + randomInt(MapView.roomWidth[room] - 6 << 4)), (short)((MapView.roomTop[room] + 3 << 4) + randomInt(MapView.roomHeight[room] - 6 << 4)));
                        enemyPhase[hitCentreX] = 0;
                    }
                } else if (room == 7)
                {
                    // Even stages use trap kind 43, odd stages kind 48.
                    int trapKind;
                    if ((GameCanvas.stage & 1) == 0)
                    trapKind = 43;
                    else
                    trapKind = 48;
                    // Twenty traps, four per round, with animOffset 0, 12, 20 and 35 so their
                    // 48-tick cycles are out of step.
                    for (int i = 0; i < 5; i++)
                    {
                        freeLabel = addEntity((byte) trapKind, (short)(MapView.roomLeft[room] + randomInt(MapView.roomWidth[room] - 1) << 4), (short)((MapView.roomTop[room] + 1) + randomInt(MapView.roomHeight[room] - 2) << 4));
                        animOffset[freeLabel] = 0;
                        freeLabel = addEntity((byte) trapKind, (short)(MapView.roomLeft[room] + randomInt(MapView.roomWidth[room] - 1) << 4), (short)((MapView.roomTop[room] + 1) + randomInt(MapView.roomHeight[room] - 2) << 4));
                        animOffset[freeLabel] = 12;
                        freeLabel = addEntity((byte) trapKind, (short)(MapView.roomLeft[room] + randomInt(MapView.roomWidth[room] - 1) << 4), (short)((MapView.roomTop[room] + 1) + randomInt(MapView.roomHeight[room] - 2) << 4));
                        animOffset[freeLabel] = 20;
                        freeLabel = addEntity((byte) trapKind, (short)(MapView.roomLeft[room] + randomInt(MapView.roomWidth[room] - 1) << 4), (short)((MapView.roomTop[room] + 1) + randomInt(MapView.roomHeight[room] - 2) << 4));
                        animOffset[freeLabel] = 35;
                    }

                }
            }

        }
        rng.setSeed(System.currentTimeMillis());
    }

    /**
     * Takes the first slot whose kind is 100, resets its fields, and inserts it into entityIds
     * after every entry whose hpCosts key is lower or equal. Returns the slot, or -1 if an
     * exception is thrown.
     */
    public int addEntity(byte kind, short x, short y) {
        try
        {
            int newSlot = 0;
            for (newSlot = 0; newSlot < 200; newSlot++)
            {
                if (entityKinds[newSlot] != 100)
                    continue;
                entityKinds[newSlot] = kind;
                entityFacing[newSlot] = 0;
                posX[newSlot] = x;
                posY[newSlot] = y;
                enemyLives[newSlot] = 0;
                enemyOwner[newSlot] = 0;
                animOffset[newSlot] = 0;
                enemyPhase[newSlot] = 0;
                baseFrame[newSlot] = 0;
                // Kinds 1..13 get statTable stat 0 for this stage scaled by hpByDifficulty; kind
                // 14 gets 5; other kinds keep the previous value.
                if (kind > 0 && kind < 14)
                {
                    hitPoints[newSlot] = (short)(hpByDifficulty[difficulty] * statTable[kind - 1][0][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] / 100);
                }
                if (kind == 14)
                {
                    hitPoints[newSlot] = 5;
                }
                damageTaken[newSlot] = 0;
                cooldown[newSlot] = 0;
                entityCellIndex[newSlot] = 0;
                itemCount[newSlot] = 0;
                break;
            }

            // The >= walks past equal keys, so a new entity goes after existing ones with the same
            // key.
            int newSortKey = hpCosts[kind];

            // keep entityIds ordered by the hpCosts value of each entity's kind
            int position = 0;
            for (position = 0; position < unitCount && newSortKey >= hpCosts[entityKinds[entityIds[position]]]; position++);
            for (int k = unitCount; k > position; k--)
                entityIds[k] = entityIds[k - 1];

            entityIds[position] = (short)newSlot;
            unitCount++;
            return newSlot;
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /**
     * Takes a position in entityIds, not a slot: later entries shift down and the slot's kind
     * becomes 100. Callers inside the update loop step entityPos back so the next entry is not
     * skipped.
     */
    public void removeEntity(int index) {
        short slot = entityIds[index];

        for (int i = index; i < unitCount - 1; i++)
            entityIds[i] = entityIds[i + 1];

        unitCount--;
        entityKinds[slot] = 100;
    }

    /**
     * Only the first listed entity of that kind is removed.
     */
    public void removeByType(int type) {
        for (int i = 0; i < unitCount; i++) {
            if (entityKinds[entityIds[i]] == type) {
                removeEntity(i);
                break;
            }
        }

    }


    /**
     * Runs one frame for every listed entity, dispatching on kind. Returns true when entity 0's
     * update or a kind 45 touch changes the screen or town state, so the caller can react; an
     * exception ends the pass and returns false.
     */
    public boolean updateEntities() {
        try {
            // The view is refreshed first because isOffScreen and several shot tests compare
            // against it.
            viewX = GameCanvas.mapView.scrollX;
            viewY = GameCanvas.mapView.scrollY;
            // focusIndex is set again only by a kind 26 that entity 0 touches during this pass.
            currentSlot = -1;
            focusIndex = -1;
            // playerKind caches entity 0's kind. It is the row passed to readCollisionByte for
            // entity 0 in every overlap test below. The last argument is read as 0 left, 1 top, 2
            // right, 3 bottom.
            playerKind = entityKinds[0];
            entityPos = 0;

            // entityPos is the position in entityIds, not a timer. Every
            // removeEntity(entityPos) below is followed by --entityPos, so the ++ at the
            // bottom leaves the index unchanged and that position is checked again.
            while (entityPos < unitCount) { // duyệt hết nhân vật
                // Helpers read activeIndex and currentKind instead of taking parameters, so both
                // are set before the switch.
                activeIndex = entityIds[entityPos];

                currentKind = entityKinds[activeIndex];

                // Kinds 0 and 39 update even off screen; other off-screen entities are skipped,
                // and off-screen shots of kinds 32..36 are deleted.
                if (currentKind != 0 && currentKind != 39)
                    if (isOffScreen(activeIndex)) {
                        // đạn ra khỏi màn hình thì bị xóa
                        if (currentKind >= 32 && currentKind <= 36) {
                            removeEntity(entityPos);
                            --entityPos;
                        }
                        ++entityPos;
                        continue;
                    }
                switch (currentKind) {
                    case 0:
                    {
                        // Snapshot taken before updatePlayer. If updatePlayer changes the screen or
                        // flips inTown, the pass stops, so no other entity runs against the
                        // changed state.
                        boolean wasInTown = inTown;
                        updatePlayer();
                        if (GameCanvas.screenId != 0 || wasInTown != inTown) {
                            return true;
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        updateMonster();
                        break;

                    case 14:
                        attackDir = getFrameIndex(0);
                        // A fighter's open hit window breaks the first kind 14 it overlaps in this
                        // pass and is then closed.
                        if (hitWindowOpen) {
                            if (fighterClass && overlapsUnit(activeIndex, false)) {
                                hitWindowOpen = false;
                                hitPoints[activeIndex] = 0;
                            }
                        }
                        if (hitPoints[activeIndex] <= 0) {
                            byte kind = entityKinds[activeIndex];
                            removeEntity(entityPos);
                            --entityPos;
                            // During generateItem, dropItem and addEntity the slot holds its
                            // original kind again. Afterwards it is set to 100, which only reaches
                            // the default case. Kind 38 is the short burst handled further down.
                            entityKinds[activeIndex] = kind;
                            if (randomInt(100) < 50) {
                                generateItem((byte) 0);
                                dropItem(activeIndex, false);
                            }
                            addEntity((byte) 38, (short) posX[activeIndex],
                                    (short) posY[activeIndex]);
                            entityKinds[activeIndex] = 100;
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        attackDir = getFrameIndex(0);
                        animState = baseFrame[activeIndex];
                        // The box test is widened on purpose: 2 px on entity 0's sides, 4 px on
                        // the item's sides, and 2 px below the item. selectedSlot becomes 0–9 for
                        // kinds 15–24.
                        if (posX[0] + readCollisionByte(playerKind, attackDir, 0) - 2 < posX[activeIndex] + readCollisionByte(currentKind, animState, 2) + 4
                                && posX[0] + readCollisionByte(playerKind, attackDir, 2) + 2 > posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - 4
                                && posY[0] + readCollisionByte(playerKind, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentKind, animState, 3) + 2
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentKind, animState, 1)) {
                            if (inTown) {
                                selectedSlot = currentKind - 15;
                            } else if (enemyPhase[activeIndex] == 0) {
                                selectedSlot = currentKind - 15;
                                if (currentKind == 24) {
                                    hoverSlot = activeIndex;
                                }
                            }
                        } else {
                            if (selectedSlot == currentKind - 15) {
                                selectedSlot = -1;
                                hoverSlot = -1;
                            }
                        }
                        // Objects other than kind 24 toggle frames 0 and 1 after a random 10..19
                        // ticks.
                        if (currentKind != 24 && animOffset[activeIndex] <= 0) {
                            ++baseFrame[activeIndex];
                            if (baseFrame[activeIndex] > 1) {
                                baseFrame[activeIndex] = 0;
                            }
                            animOffset[activeIndex] = (byte) (randomInt(10) + 10);
                        }
                        --animOffset[activeIndex];
                        break;
                    case 25:
                        // Kind 25 reacts only while its frame is 0; the test box is widened by 3
                        // pixels on every side.
                        if (baseFrame[activeIndex] != 0) {
                            break;
                        }
                        attackDir = getFrameIndex(0);
                        if (posX[0] + readCollisionByte(playerKind, attackDir, 0) < posX[activeIndex] + readCollisionByte(currentKind, 0, 2) + 3
                                && posX[0] + readCollisionByte(playerKind, attackDir, 2) > posX[activeIndex] + readCollisionByte(currentKind, 0, 0) - 3
                                && posY[0] + readCollisionByte(playerKind, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentKind, 0, 3) + 3
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentKind, 0, 1) - 3) {
                            if (hoverSprite == -1) {
                                hoverSprite = activeIndex;
                            }
                            break;
                        }
                        if (hoverSprite == activeIndex) {
                            hoverSprite = -1;
                        }
                        break;
                    case 26:
                        // A kind 26 with enemyPhase above 0, as openContainer leaves it, is
                        // ignored.
                        if (enemyPhase[activeIndex] > 0) {
                            break;
                        }
                        attackDir = getFrameIndex(0);
                        if (posX[0] + readCollisionByte(playerKind, attackDir, 0) < posX[activeIndex] + 18
                                && posX[0] + readCollisionByte(playerKind, attackDir, 2) > posX[activeIndex] - 2
                                && posY[0] + readCollisionByte(playerKind, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentKind, 0, 3) + 2
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentKind, 0, 1) - 2) {
                            focusIndex = (short) activeIndex;
                        }

                        break;
                    case 27:
                        // Kind 27 loops a counter through 0..11, showing frames 0..2 for four
                        // ticks each.
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] >= 12) {
                            animOffset[activeIndex] = 0;
                        }
                        baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 2);
                        break;
                    case 28:
                        attackDir = getFrameIndex(0);
                        animState = baseFrame[activeIndex];
                        if (posX[0] + readCollisionByte(playerKind, attackDir, 0) < posX[activeIndex] + readCollisionByte(currentKind, animState, 2) + 5
                                && posX[0] + readCollisionByte(playerKind, attackDir, 2) > posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - 5
                                && posY[0] + readCollisionByte(playerKind, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentKind, animState, 3)
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) > posY[activeIndex] + readCollisionByte(currentKind, animState, 1)) {
                            // đứng trong vùng thì hồi dần đến giới hạn statValues[4]
                            if (playerHp < statValues[4]) {
                                ++animOffset[activeIndex];
                                if (animOffset[activeIndex] > 31) {
                                    animOffset[activeIndex] = 0;
                                }
                                // The counter wraps at 32 and shows frames 0..3; 1 hit point is
                                // gained every 8 ticks, so a 100-point gap takes 800 ticks.
                                baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 3);
                                if ((animOffset[activeIndex] & 7) == 0 && playerHp < statValues[4]) {
                                    playerHp++;
                                }
                            } else {
                                baseFrame[activeIndex] = 0;
                            }
                            inHealingZone = true;
                            break;
                        }
                        baseFrame[activeIndex] = 0;
                        // inHealingZone follows whether entity 0 is in the zone. With several kind 28
                        // entities, the last one processed decides it.
                        inHealingZone = false;
                        break;
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36: {
                        attackDir = getFrameIndex(0);
                        // Phase 6 is a parked kind 36. It stays in place for 50 ticks, then is
                        // removed and playerHeld is cleared.
                        if (currentKind == 36 && enemyPhase[activeIndex] == 6) {
                            if (animOffset[activeIndex] == 0) {
                                playerHeld = false;
                                removeEntity(entityPos);
                                --entityPos;
                                break;
                            }
                            --animOffset[activeIndex];
                            break;
                        }
                        // Kinds 31..33 are entity 0's shots and hit the first listed on-screen
                        // monster they overlap; 34..36 are enemy shots tested against entity 0.
                        boolean takeHit = false;
                        if (currentKind < 34) {
                            for (int slot = 0; slot < unitCount; slot++) { // duyệt quái
                                short victimSlot = entityIds[slot];
                                // The on-screen test here uses a 176-pixel height, not the 204
                                // used by isOffScreen.
                                if (entityKinds[victimSlot] >= 1 && entityKinds[victimSlot] <= 14
                                        && posX[victimSlot] > viewX && posX[victimSlot] < viewX + 176
                                        && posY[victimSlot] > viewY && posY[victimSlot] < viewY + 176
                                        && isInRangeOf(victimSlot, activeIndex)) {
                                    if (entityKinds[victimSlot] != 14) {
                                        dealDamageToUnit(entityKinds[victimSlot], victimSlot);
                                    } else {
                                        hitPoints[victimSlot] = 0;
                                    }
                                    takeHit = true;
                                    break;
                                }
                            }

                        } else if (isInRangeOf(0, activeIndex)) {
                            // Kind 36 parks itself in phase 6 and holds entity 0 unless activeBuff
                            // is 2; with buff 2 the shot is just removed.
                            if (currentKind == 36) {
                                if (activeBuff != 2) {
                                    enemyPhase[activeIndex] = 6;
                                    animOffset[activeIndex] = 50;
                                    playerHeld = true;
                                    addLabel(0, GameCanvas.messages[41], 0xffff00);
                                    break;
                                } else {
                                    removeEntity(entityPos);
                                    --entityPos;
                                    break;
                                }
                            } else {
                                // A kind 35 shot with activeBuff 0 does no damage and is not
                                // removed; it keeps flying. Damage is kind-23, so 11 for kind 34
                                // and 12 for kind 35.
                                if (currentKind != 35 || activeBuff != 0) {
                                    takeDamage(currentKind - 23);
                                    takeHit = true;
                                }
                            }
                        }
                        if (takeHit) {
                            removeEntity(entityPos);
                            --entityPos;
                            break;
                        }
                        // Tile probe at the shot's position plus (5, 9), offset by 16 like every
                        // map lookup.
                        int x = posX[activeIndex] + 5 + 16;
                        int y = posY[activeIndex] + 9 + 16;
                        int worldTile = MapView.getTileType(x, y); // lấy tile về
                        // Tile types 2, 4 and 5 stop any shot; only entity 0's shots 31..33 also
                        // change a type 4 or 5 tile.
                        if (worldTile == 2 || worldTile == 4 || worldTile == 5) {
                            if (currentKind >= 31 && currentKind <= 33) {
                                if (worldTile == 4) {
                                    int tx = x >> 4;
                                    int ty = y >> 4;
                                    MapView.blitStamp(tx, ty, 1, 1, 0x1f);
                                    GameCanvas.mapView.drawTileAt(x, y);
                                    GameCanvas.mapView.fillTiles(tx, ty, 1, 1, (byte) 0x05);
                                } else if (worldTile == 5) {
                                    int tx = x >> 4;
                                    int ty = y >> 4;
                                    MapView.blitStamp(tx, ty, 1, 1, 2);

                                    GameCanvas.mapView.drawTileAt(x, y);
                                }
                            }
                            removeEntity(entityPos);
                            --entityPos;
                        } else {
                            // di chuyển theo vận tốc (fixed point 8 bit)
                            long nextX = (long) (posX[activeIndex] << 8) + enemyLives[activeIndex] >> 8;
                            // The shift binds after the addition: posX << 8 is computed as an int,
                            // widened, the velocity added, then the sum shifted right 8. A
                            // velocity of 0x500 moves 5 pixels per tick.
                            posX[activeIndex] = (int) nextX;
                            long nextY = (long) (posY[activeIndex] << 8) + enemyOwner[activeIndex] >> 8;
                            posY[activeIndex] = (int) nextY;
                            ++animOffset[activeIndex];
                            if (animOffset[activeIndex] > 30) {
                                animOffset[activeIndex] = 0;
                            }
                            // Frame toggles between 0 and 1 every two ticks; the counter wraps
                            // after 30.
                            baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 1 & 1);
                        }
                        break;
                    }
                    case 37:
                        // Kind 37 lasts 90 ticks; its frame is twice the third it is in, plus a
                        // flicker bit, so frames 0..5.
                        attackDir = getFrameIndex(0);
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] >= 90) {
                            animOffset[activeIndex] = 0;
                            removeEntity(entityPos);
                            --entityPos;
                        } else {
                            baseFrame[activeIndex] = (byte) (animOffset[activeIndex] / 30 * 2 + (animOffset[activeIndex] >> 2 & 1));
                            if (posX[0] + readCollisionByte(playerKind, attackDir, 0) < posX[activeIndex] + 16
                                    && posX[0] + readCollisionByte(playerKind, attackDir, 2) > posX[activeIndex]
                                    && posY[0] + readCollisionByte(playerKind, attackDir, 1) + 8 < posY[activeIndex] + 16
                                    && posY[0] + readCollisionByte(playerKind, attackDir, 3) + 8 > posY[activeIndex]
                                    && (GameCanvas.tickCounter & 0xf) == 1
                                    && activeBuff != 0 && !isSpecialArmor(slotData[1])) {
                                // The penalty falls from 3 to 1 over the three thirds of its life.
                                int penalty = 3 - animOffset[activeIndex] / 30;
                                if (!GameCanvas.godMode) {
                                    playerHp -= penalty;
                                }
                                addLabel(0, new StringBuilder().append("-").append(String.valueOf(penalty)).toString(), 0xff0000);
                            }
                        }
                        break;
                    case 38:
                        ++animOffset[activeIndex];
                        baseFrame[activeIndex] = (byte) (animOffset[activeIndex] >> 2);
                        if (animOffset[activeIndex] >= 8) {
                            removeEntity(entityPos);
                            --entityPos;
                        }
                        break;
                    case 39:
                        // Every 4 ticks the span end damageTaken grows to enemyPhase, then the
                        // start cooldown follows; when both reach it they reset to 0. With
                        // enemyPhase 3, the end takes 12 ticks to reach 3 before the start begins
                        // moving.
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] >= 4) {
                            animOffset[activeIndex] = 0;
                            if (damageTaken[activeIndex] < enemyPhase[activeIndex]) {
                                ++damageTaken[activeIndex];
                            } else {
                                if (cooldown[activeIndex] >= enemyPhase[activeIndex]) {
                                    damageTaken[activeIndex] = 0;
                                    cooldown[activeIndex] = 0;
                                    animOffset[activeIndex] = 0;
                                } else {
                                    ++cooldown[activeIndex];
                                }
                            }
                        }
                        attackDir = getFrameIndex(0);
                        // The test point is the horizontal centre of entity 0's box, 6 px below
                        // its bottom. When entityFacing is 0 the span runs along x inside one 16-px
                        // row; otherwise it runs along y inside one column.
                        if (posX[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1)
                                > posX[activeIndex] + (entityFacing[activeIndex] == 0 ? cooldown[activeIndex] * 16 : 0)
                                && posX[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1)
                                < posX[activeIndex] + (entityFacing[activeIndex] == 0 ? (damageTaken[activeIndex] + 1) * 16 : 16)
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) + 6 > posY[activeIndex] + (entityFacing[activeIndex] == 0 ? 0 : cooldown[activeIndex] * 16)
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) + 6 < posY[activeIndex] + (entityFacing[activeIndex] == 0 ? 16 : (damageTaken[activeIndex] + 1) * 16)) {
                            // Costs 10 hit points once every 8 frames while standing in the span. The
                            // label still shows in god mode, but no hit points are taken.
                            if ((GameCanvas.tickCounter & 7) == 0 && activeBuff != 0 && !isSpecialArmor(slotData[1])) {
                                if (!GameCanvas.godMode) {
                                    playerHp -= 10;
                                }
                                addLabel(0, "-10", 0xff0000);
                            }
                        }

                        break;
                    case 40:
                        // Kind 40 idles at 0 until entity 0's foot point enters its 16-pixel
                        // square, then counts 1..16 and returns to 0, firing one shot on each of
                        // 4, 8, 12 and 16.
                        if (animOffset[activeIndex] > 0) {
                            ++animOffset[activeIndex];
                        }
                        if (animOffset[activeIndex] > 16) {
                            animOffset[activeIndex] = 0;
                        }
                        // bắn đạn từ bốn cạnh màn hình theo nhịp
                        switch (animOffset[activeIndex]) {
                            case 4:
                                // Shot kind 34 in chapter 1, 35 in chapter 2: from the top edge in
                                // the trap's column moving down 5 pixels per tick; the later cases
                                // come from the right, bottom and left edges.
                                int spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) posX[activeIndex], (short) (viewY + 10));
                                enemyLives[spawned] = 0x0000;
                                enemyOwner[spawned] = 0x0500;
                                break;
                            case 8:
                                spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 176 - 10), (short) posY[activeIndex]);
                                enemyLives[spawned] = -0x0500;
                                enemyOwner[spawned] = 0x0000;
                                break;
                            case 12:
                                spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) posX[activeIndex], (short) (viewY + 176 - 10));
                                enemyLives[spawned] = 0x0000;
                                enemyOwner[spawned] = -0x0500;
                                break;
                            case 16:
                                spawned = addEntity((byte) (34 + GameCanvas.chapter - 1), (short) (viewX + 10), (short) posY[activeIndex]);
                                enemyLives[spawned] = 0x0500;
                                enemyOwner[spawned] = 0x0000;
                                break;

                        }

                        attackDir = getFrameIndex(0);
                        hitCentreX = posX[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1);
                        hitCentreY = posY[0] + readCollisionByte(playerKind, attackDir, 3);

                        if (posX[activeIndex] < hitCentreX && posX[activeIndex] + 16 > hitCentreX && posY[activeIndex] < hitCentreY && posY[activeIndex] + 16 > hitCentreY && animOffset[activeIndex] == 0) {
                            animOffset[activeIndex]++;
                        }
                        break;
                    case 42:
                        // After a touch the counter runs to 11, then the teleporter goes to the
                        // last room's corner, entity 0 one tile right of it, and animOffset
                        // becomes -1; touching it there sends both back to savedX and savedY.
                        if (animOffset[activeIndex] > 0) {
                            ++animOffset[activeIndex];
                            if (animOffset[activeIndex] > 10) {
                                int lastRoom = MapView.roomCount - 1;
                                movedTeleporter = activeIndex;
                                savedX = (short) posX[activeIndex];
                                savedY = (short) posY[activeIndex];
                                posX[activeIndex] = MapView.roomLeft[lastRoom] << 4;
                                posY[activeIndex] = MapView.roomTop[lastRoom] + 1 << 4;
                                setPlayerPosition(MapView.roomLeft[lastRoom] + 1 << 4, MapView.roomTop[lastRoom] + 1 << 4);
                                animOffset[activeIndex] = -1;
                                playerHeld = false;
                            }
                        }
                        attackDir = getFrameIndex(0);
                        hitCentreX = posX[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1);
                        hitCentreY = posY[0] + readCollisionByte(playerKind, attackDir, 3);
                        if (posX[activeIndex] < hitCentreX && posX[activeIndex] + 16 > hitCentreX && posY[activeIndex] < hitCentreY && posY[activeIndex] + 16 > hitCentreY && animOffset[activeIndex] <= 0) {
                            if (animOffset[activeIndex] < 0) {
                                setPlayerPosition(savedX, savedY - 20);
                                movedTeleporter = -1;
                                posX[activeIndex] = savedX;
                                posY[activeIndex] = savedY;
                                animOffset[activeIndex] = 0;
                                break;
                            }
                            baseFrame[activeIndex] = 1;
                            animOffset[activeIndex] = 1;
                        }
                        break;

                    case 43:
                    case 48:
                        // A 48-tick cycle in three 16-tick phases; only phase 2 hurts or marks.
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] > 47) {
                            animOffset[activeIndex] = 0;
                        }
                        freeLabel = animOffset[activeIndex] >> 4;
                        attackDir = getFrameIndex(0);
                        if (freeLabel == 2) {
                            if (posX[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1) < posX[activeIndex] + 16
                                    && posX[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1) > posX[activeIndex]
                                    && posY[0] + (readCollisionByte(playerKind, attackDir, 3)) + 5
                                    < posY[activeIndex] + 16
                                    && posY[0] + (readCollisionByte(playerKind, attackDir, 3)) + 5
                                    > posY[activeIndex]) {
                                // Kind 43 costs 3 in chapter 1 whatever activeBuff is, and
                                // otherwise 5 unless activeBuff is 0, once per 16 frames.
                                if (currentKind == 43 && (GameCanvas.tickCounter & 0xf) == 1) {
                                    if (GameCanvas.chapter == 1) {
                                        if (!GameCanvas.godMode) {
                                            playerHp -= 3;
                                        }
                                        addLabel(0, "-3", 0xff0000);
                                    } else {
                                        if (activeBuff != 0) {
                                            if (!GameCanvas.godMode) {
                                                playerHp -= 5;
                                            }
                                            addLabel(0, "-5", 0xff0000);
                                        }
                                    }
                                } else if (currentKind == 48) {
                                    // This resets entity 0's counter, not the trap's. The
                                    // trapMarked latch means each message shows only once; nothing
                                    // here clears it.
                                    animOffset[0] = 0;
                                    if (GameCanvas.chapter == 2 && !trapMarked && activeBuff != 3) {
                                        addLabel(0, GameCanvas.messages[40], 0xffff00);
                                        trapMarked = true;
                                    }

                                    if (GameCanvas.chapter == 1 && !trapMarked && activeBuff != 2) {
                                        addLabel(0, GameCanvas.messages[41], 0xffff00);
                                        trapMarked = true;
                                    }

                                }
                            }
                        }
                        break;
                    case 44:
                        // Kind 44 lasts 61 ticks.
                        ++animOffset[activeIndex];
                        if (animOffset[activeIndex] > 60) {
                            removeEntity(entityPos);
                            --entityPos;
                        }
                        break;
                    case 45:
                        attackDir = getFrameIndex(0);
                        if (posX[0] + readCollisionByte(playerKind, attackDir, 0) < posX[activeIndex] + 16
                                && posX[0] + readCollisionByte(playerKind, attackDir, 2) > posX[activeIndex]
                                && posY[0] + readCollisionByte(playerKind, attackDir, 1) < posY[activeIndex] + 9
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) > posY[activeIndex]) {
                            // Touching kind 45 always ends the pass with true. A second touch
                            // after inTown rebuilds the stage and returns entity 0 to where it
                            // was saved.
                            if (inTown) {
                                inTown = false;
                                GameCanvas.mapView.generateLevel(GameCanvas.stage);
                                loadLevel(GameCanvas.stage, true);
                                restoreState(false);
                                setPlayerPosition(savedX, savedY);
                            } else if (enemyPhase[activeIndex] == 0) {
                                savedX = (short) posX[0];
                                savedY = (short) posY[0];
                                removeEntity(entityPos);
                                --entityPos;
                                saveState();
                                inTown = true;

                                GameCanvas.mapView.loadTownMap();

                                // Chapter 1 stage 10 starts the new game with false and also
                                // clears savedUnitCounts and levelTrack.
                                if (GameCanvas.chapter == 1 && GameCanvas.stage == 10) {
                                    startNewGame(false);
                                    clearSavedUnits();
                                    levelTrack = -1;
                                } else {
                                    startNewGame(true);
                                }
                                setPlayerPosition(160, 50);
                            }

                            return true;
                        } else {
                            // The frame follows the low bit of tickCounter.
                            if ((GameCanvas.tickCounter & 1) == 0) {
                                baseFrame[activeIndex] = 0;
                            } else {
                                baseFrame[activeIndex] = 1;
                            }
                        }
                        break;
                    case 49:
                        // Random frame 0 or 1, changed after 10..19 ticks. selectedSlot becomes 99
                        // while entity 0 is within 40 pixels up and to the left of it.
                        if (animOffset[activeIndex] <= 0) {
                            baseFrame[activeIndex] = ((byte) randomInt(2));
                            animOffset[activeIndex] = (byte) (randomInt(10) + 10);
                        }
                        --animOffset[activeIndex];
                        if (posX[0] < posX[activeIndex] && posX[0] > posX[activeIndex] - 40
                                && posY[0] < posY[activeIndex] && posY[0] > posY[activeIndex] - 40) {
                            selectedSlot = 99;
                            break;
                        }
                        if (selectedSlot == 99) {
                            selectedSlot = -1;
                        }
                        break;
                    default:
                        break;

                }
                ++entityPos;
            }
        } catch (Exception e4) {

        }

        return false;
    }


    /**
     * Per-frame update for entity 0: level-up, death, timers, charge, regeneration and poison,
     * then the stage transitions (town exit, start tile, exit tile), each of which returns, then
     * the tile under entity 0 and movement or attack.
     */
    public void updatePlayer() {

        hitWindowOpen = false;
        
        // This check runs once per frame, so only one threshold is passed per frame. level
        // starts at 1 and indexes a 100-entry table, which bounds how far it can grow.
        if (experiencePoints >= experienceTable[level - 1]) {
            level++;
            playerHp = statValues[4];
            chargeLevel = 20;
            statPoints += 5;
            tickCount = 1;
            levelUpPending = true;
            stageLevelUps[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]++;
            GameCanvas.midiPlayer.queueTrack(4);
        }
        // The death check follows the level-up, so a level-up in the same frame refills hit points
        // first.
        if (playerHp <= 0) {
            GameCanvas.loadProgress = 2;
            GameCanvas.screenId = 8;
            GameCanvas.heroDied = true;
            playerHp = 0;
            return;
        }
        if (buffTimer > 0) {
            buffTimer--;
            if (buffTimer == 0) {
                activeBuff = -1;
            }
        }
        // With chargeInterval at 12, chargeTick runs 0..12, so this gains 1 every 13 frames.
        // activeBuff 4 (mage only) adds 8 more and 5 adds 2. Example: 15 + 1 + 8 =
        // 24, clamped to 20.
        if (chargeLevel < 20) {
            if (chargeTick >= chargeInterval) {
                chargeTick = 0;
                chargeLevel++;
                if (activeBuff == 4 && !fighterClass) {
                    chargeLevel += 8;
                }
                if (activeBuff == 5) {
                    chargeLevel += 2;
                }
                if (chargeLevel > 20) {
                    chargeLevel = 20;
                }
            } else {
                chargeTick++;
            }
        }
        // Refill needs more than regenInterval consecutive idle frames: not moving, not frozen,
        // no special set. Any of those resets the count. Example with a maximum of 100,
        // activeBuff 6 and no refill time: +20 on every 26th idle frame, capped at 100.
        if (regenAmount > 0 || activeBuff == 6) {
            if (isMoving || attacking || globalFlag) {
                idleFrames = 0;
            } else {
                idleFrames++;
                if (idleFrames > regenInterval) {
                    if (playerHp < statValues[4]) {
                        playerHp += regenAmount;
                        if (activeBuff == 6) {
                            playerHp += statValues[4] / 5;
                        }
                        if (playerHp > statValues[4]) {
                            playerHp = statValues[4];
                        }
                    }
                    idleFrames = 0;
                }
            }
        }
        // With poisonTimer set to 30, the remainder reaches 0 at 25, 20, 15, 10, 5 and 0: six
        // drains of stage / 5 + 1. That is 1 for stages 1-4, 2 for 5-9 and 3 for stage 10. The
        // label appears even in god mode, but nothing is subtracted.
        if (poisonTimer > 0) {
            poisonTimer--;
            if (poisonTimer % 5 == 0) {
                if (!GameCanvas.godMode) {
                    playerHp -= (GameCanvas.stage / 5) + 1;
                }
                addLabel(0, "-" + (GameCanvas.stage / 5 + 1), 0x00ff00);
            }
        }
        attackDir = getFrameIndex(0);

        // Walking off the town map needs questFlags[0][0]; it opens screen 23 with the two world
        // map images, choosing chapter 2 if any chapter 2 group is unlocked.
        if (inTown && isOutOfBounds() && GameCanvas.questFlags[0][0]) {
            inTown = false;
            selectedSlot = -1;
            enterAtStart = true;
            GameCanvas.keyHeld = false;
            if (GameCanvas.unlockedLevels[1][0] || GameCanvas.unlockedLevels[1][1] || GameCanvas.unlockedLevels[1][2] || GameCanvas.unlockedLevels[1][3]) {
                GameCanvas.chapter = 2;
            }
            GameCanvas.screenId = 23;
            Dungeon.canvas.releaseSprites();
            try {
                System.gc();
                Dungeon.canvas.worldMapTop = Image.createImage("/t_map1.png");
                System.gc();
                Dungeon.canvas.worldMapBottom = Image.createImage("/t_map2.png");
            } catch (Exception ioexception) {
            }
            GameCanvas.midiPlayer.queueTrack(2);
            musicTrack = 2;
            return;
        }
        // The divisor is this stage's mapTypes, which must be nonzero here.
        if (!inTown && canLeaveByStart()) {
            hpPercent[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = (byte) (((100 * enemyCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]) / mapTypes[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]));
            saveState();
            leaveByStart();

            return;
        }

        // On stages 1..9 the exit tile may open a menu instead of advancing; entity 0 is then put
        // back just left of the exit.
        if (!inTown && GameCanvas.stage != 10 && isOnExitTile()) {
            boolean menuOpened = false;

            if (GameCanvas.stage == 3 && GameCanvas.chapter == 1 && !GameCanvas.questFlags[5][0]) {
                GameCanvas.controller.setMenu(56);
                menuOpened = true;
            }

            boolean hasSpecialEntry = false;

            // slotData must have at least 22 rows. hasSpecialEntry becomes true if any of them passes
            // isSpecialWeapon.
            for (int i = 0; i < 22; i++) {
                if (isSpecialWeapon(slotData[i])) {
                    hasSpecialEntry = true;
                }
            }

            // Chapter 2 stage 7 stops entity 0 with menu 57 unless the special weapon is carried
            // or consumeEntry(8, 0, false) returns true.
            if (GameCanvas.stage == 7 && GameCanvas.chapter == 2 && !hasSpecialEntry && !GameCanvas.consumeEntry(8, 0, false)) {
                GameCanvas.controller.setMenu(57);
                menuOpened = true;
            }
            
            if (GameCanvas.stage == 9 && GameCanvas.chapter == 1 && GameCanvas.questFlags[2][2] && !GameCanvas.consumeEntry(8, 1, false) && !GameCanvas.questFlags[1][1]) {
                GameCanvas.controller.setMenu(13);
                menuOpened = true;
            }
            if (menuOpened == true) {
                GameCanvas.bannerY = 42;
                GameCanvas.keyHeld = false;
                GameCanvas.screenId = 25;
                selectedSlot = -2;
                setPlayerPosition(MapView.exitX - 16, MapView.exitY - 1);
                return;
            }
            enterAtStart = true;
            if (GameCanvas.stage < 10) {
                hpPercent[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] = (byte) (((100 * enemyCount[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]) / mapTypes[(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1]));
                saveState();
                advanceStage();
                // This reads stage after advanceStage, so maxLevel records the stage that call
                // leaves behind.
                if (maxLevel < GameCanvas.stage) {
                    maxLevel = (byte) GameCanvas.stage;
                }
            }

            // Hands over to screen 7, the same value leaveByStart uses when stepping back a stage.
            GameCanvas.screenId = 7;

            return;
        }

        // Tile under the player
        playerX = posX[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1);
        playerX += 16;
        cursor = posY[0] + (readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2) >> 1);
        cursor += 16;
        hitCentreX = MapView.getTileType(playerX, cursor);
        // Tile type 3 drains 2 every 16 frames outside chapter 1, unless activeBuff is 0 or
        // slot 1 is active. In chapter 1 it only raises onSlowTile.
        if (hitCentreX == 3) {
            if (GameCanvas.chapter == 1) {
                onSlowTile = true;
            } else if ((activeBuff != 0) && ((GameCanvas.tickCounter & 15) == 0)
                    && !isSpecialArmor(slotData[1])) {
                if (!GameCanvas.godMode) {
                    playerHp -= 2;
                }
                addLabel(0, "-" + 2, 0xff << 16);
            }
        } else {
            onSlowTile = false;
        }
        // For 17 frames the player's animOffset counts 0..16 instead of the player moving.
        // It is reset to 0 when the hold ends.
        if (playerHeld) {
            if (animOffset[0] < 16) {
                animOffset[0]++;
            } else {
                animOffset[0] = 0;
                playerHeld = false;
            }
        } else {
            // Movement runs twice per frame under activeBuff 5.
            if (isMoving && !attacking && !globalFlag) {
                advanceMovement();
                if (activeBuff == 5) {
                    advanceMovement();
                }
            } else if (attacking) {
                isMoving = false;
                updateAnimation();
            } else {
                // activeIndex is 0 during this call, so entity 0 returns to its standing frame.
                baseFrame[activeIndex] = 0;
            }
        }
    }

    /**
     * Updates the single enemy at activeIndex against the player in slot 0. Both box rows
     * are computed before the early return.
     */
    public void updateMonster() {

        attackDir = getFrameIndex(0);
        animState = getFrameIndex(activeIndex);

        if (inTown) {
            return;
        }
        
        // Hits from a frozen state land only while hitWindowOpen is set. updatePlayer
        // clears it every frame and it is cleared here after one hit, so each setting gives at
        // most one hit. For the mage, the hit also needs slotData[0][0] == -1.
        if (attacking && hitWindowOpen && (fighterClass && overlapsUnit(activeIndex, true) || !fighterClass && slotData[0][0] == -1 && overlapsUnit(activeIndex, true))) {
            dealDamageToUnit(currentKind, activeIndex);
            hitWindowOpen = false;
        }
        
        // Experience is paid only while this stage's stageLevelUps is below 3.
        if (hitPoints[activeIndex] <= 0) {

            // Experience, counters, death effects and drops all run here, then the method returns
            // without moving.
            int stageIndex = ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1);

            if (stageLevelUps[stageIndex] < 3) {
                experiencePoints += statTable[currentKind - 1][5][stageIndex];// Killed enemy adds experience
            }

            // A kind 13 child (enemyLives 1) lowers its parent's child count; other deaths lower
            // this stage's live count and recompute hpPercent.
            if (enemyLives[activeIndex] == 1) {
                if (enemyLives[enemyOwner[activeIndex]] > 0) {
                    enemyLives[enemyOwner[activeIndex]]--;
                }
            } else {
                freeLabel = (GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1;
                enemyCount[freeLabel]--;
                hpPercent[freeLabel] = (byte) (((100 * enemyCount[freeLabel]) / mapTypes[freeLabel]));
            }

            int deadType = entityKinds[activeIndex];

            // Kind 3 kills count towards the quest while questFlags[2][3] is set, up to 10; the
            // label turns green at 10.
            if (deadType == 3 && GameCanvas.questFlags[2][3] && GameCanvas.questKillCount < 10) {
                GameCanvas.questKillCount++;

                clearLabels();

                addLabel(0, GameCanvas.messages[157] + GameCanvas.questKillCount, (GameCanvas.questKillCount < 10) ? 0xffffff : 0x50ff50);
            }

            // This counter is capped at 200 in chapter 2. A label appears every 10 kills counted
            // from GameCanvas.paidKillCount.
            if (GameCanvas.chapter == 2 && GameCanvas.killCount < 200) {
                GameCanvas.killCount++;
                int enemiesKilled = GameCanvas.killCount - GameCanvas.paidKillCount;

                if (enemiesKilled % 10 == 0) {
                    addLabel(0, enemiesKilled + GameCanvas.messages[178], 0xffffff);
                }
            }

            // The entity leaves the list, then its kind is written back to the slot so the effect
            // and drop code below can still read it.
            removeEntity(entityPos);
            entityPos--;

            entityKinds[activeIndex] = (byte) deadType;

            // Kinds other than 2, 8 and 12 leave one kind 44 remain at the box centre; kind 8
            // leaves five at random points in its box.
            if (deadType != 12 && deadType != 2 && deadType != 8) {
                hitCentreX = addEntity((byte) 44, (short) (posX[activeIndex] + ((readCollisionByte(currentKind, animState, 0) + readCollisionByte(currentKind, animState, 2)) >> 1) - 5), (short) (posY[activeIndex] + readCollisionByte(currentKind, animState, 1) + 4));
            } else if (deadType == 8) {
                for (int k1 = 0; k1 < 5; k1++) {
                    hitCentreX = addEntity((byte) 44, (short) (posX[activeIndex] + randomInt((readCollisionByte(currentKind, animState, 0) + readCollisionByte(currentKind, animState, 2)) >> 1)), (short) (posY[activeIndex] + randomInt((readCollisionByte(currentKind, animState, 1) + readCollisionByte(currentKind, animState, 3)) >> 1)));
                    baseFrame[hitCentreX] = 4;
                }
            }
            // Frame of the last kind 44: 3 for kinds 3..5 and 4 for kind 11; kind 12 adds a kind
            // 37 and kind 2 a kind 38 instead.
            if (deadType == 5 || deadType == 4 || deadType == 3) {
                baseFrame[hitCentreX] = 3;
            } else if (deadType == 11) {
                baseFrame[hitCentreX] = 4;
            } else if (deadType == 12) {
                addEntity((byte) 37, (short) (posX[activeIndex] + ((readCollisionByte(currentKind, animState, 0) + readCollisionByte(currentKind, animState, 2)) >> 1)), (short) (posY[activeIndex] + readCollisionByte(currentKind, animState, 3) - 4));
            } else if (deadType == 2) {
                addEntity((byte) 38, (short) (posX[activeIndex] + ((readCollisionByte(currentKind, animState, 0) + readCollisionByte(currentKind, animState, 2)) >> 1)), (short) (posY[activeIndex] + readCollisionByte(currentKind, animState, 3) - 4));
            } else {
                baseFrame[hitCentreX] = (byte) randomInt(2);
            }
            // Kinds 3..7 roll twice, 52 in 100 here and 52 again inside maybeDropLoot, so about 27
            // in 100 drop.
            if (currentKind >= 3 && currentKind <= 7 && randomInt(100) < 52) {
                maybeDropLoot(activeIndex);
            }
            // Kind 9's death credits item values, builds a password and switches to screen 27.
            if (entityKinds[activeIndex] == 9) {
                GameCanvas.midiPlayer.queueTrack(4);
                GameCanvas.creditItemValues();
                GameCanvas.buildPassword();
                GameCanvas.bannerY = 42;
                GameCanvas.screenId = 27;
                GameCanvas.keyHeld = false;
                GameCanvas.questFlags[8][1] = true;
            } else if (entityKinds[activeIndex] == 8) {
                // Kind 8's death unlocks chapter 2's first group, relocks chapter 1's last, opens
                // an exit portal and drops its weapon where it fell; its slot is then freed.
                GameCanvas.midiPlayer.queueTrack(4);
                GameCanvas.unlockedLevels[1][0] = true;
                GameCanvas.questFlags[6][0] = true;
                GameCanvas.questFlags[7][1] = true;
                GameCanvas.unlockedLevels[0][3] = false;
                spawnExitPortal();

                dropBossWeapon();

                GameCanvas.bannerY = 42;
                entityKinds[activeIndex] = 100;
            }
            return;
        } else if (currentKind == 3 && hitPoints[activeIndex] < hpByDifficulty[difficulty] * statTable[currentKind - 1][0][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] / 100 && (GameCanvas.tickCounter & 15) == 0) {
            hitPoints[activeIndex]++;
            addLabel(activeIndex, "+1", 0xff);
        }
        // Bosses trigger their encounter once the player comes close
        if (((currentKind == 8 && !GameCanvas.questFlags[7][0])
                || (currentKind == 9 && !GameCanvas.questFlags[8][0]))
                && ((lastX + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                * (lastX + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                + (lastY + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))
                * (lastY + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))) < 6000) {
            // Each boss triggers its encounter only once, guarded by its questFlags entry. The test
            // uses the saved lastX/lastY position, and 6000 squared is about 77 pixels.
            if (currentKind == 8) {
                GameCanvas.bannerY = 42;
                GameCanvas.midiPlayer.queueTrack(3);
                levelTrack = 3;
                musicTrack = 3;
                GameCanvas.questFlags[7][0] = true;
                GameCanvas.controller.setMenu(37);
            } else {
                GameCanvas.bannerY = 42;
                GameCanvas.midiPlayer.queueTrack(3);
                levelTrack = 3;
                musicTrack = 3;
                GameCanvas.questFlags[8][0] = true;
                GameCanvas.controller.setMenu(38);
            }
            GameCanvas.keyHeld = false;
            GameCanvas.screenId = 25;
        }
        // Kind 13 does not walk: its frame changes every 8 ticks, and each 90-tick cycle
        // (animLengths[13]) it spawns a kind 1 child while it has fewer than 5.
        if (currentKind == 13) {
            baseFrame[activeIndex] = (byte) ((damageTaken[activeIndex] >> 3) % 3);

            damageTaken[activeIndex]++;

            if (damageTaken[activeIndex] >= animLengths[currentKind]) {
                damageTaken[activeIndex] = 0;

                if (enemyLives[activeIndex] < 5) {
                    int id = addEntity((byte) 1, (short) (posX[activeIndex] + readCollisionByte(currentKind, 0, 0)), (short) (posY[activeIndex] + ((readCollisionByte(currentKind, 0, 1) + readCollisionByte(currentKind, 0, 3)))));
                    enemyLives[id] = 1;
                    enemyOwner[id] = (byte) activeIndex;
                    enemyLives[activeIndex]++;
                }

            }
            // This fires right after the reset above too, since 0 % 30 == 0. The projectile starts
            // at the unit's box centre and uses the velocity from computeShotVelocity.
            if (((damageTaken[activeIndex] % 30) == 0) && isPathClear()) {
                lastX = posX[activeIndex];
                lastY = posY[activeIndex];

                updateFacing();

                pixelX = (posX[0] + ((readCollisionByte(playerKind, attackDir, 0) + readCollisionByte(playerKind, attackDir, 2)) >> 1));
                pixelY = (posY[0] + ((readCollisionByte(playerKind, attackDir, 1) + readCollisionByte(playerKind, attackDir, 3)) >> 1));
                currentPixelX = (posX[activeIndex] + ((readCollisionByte(currentKind, 0, 0) + readCollisionByte(currentKind, 0, 2)) >> 1));
                currentPixelY = (posY[activeIndex] + ((readCollisionByte(currentKind, 0, 1) + readCollisionByte(currentKind, 0, 3)) >> 1));

                computeShotVelocity(currentKind, activeIndex);

                int id = addEntity((byte) 36, (short) (posX[activeIndex] + ((readCollisionByte(currentKind, 0, 0) + readCollisionByte(currentKind, 0, 2)) >> 1)), (short) (posY[activeIndex] + ((readCollisionByte(currentKind, 0, 1) + readCollisionByte(currentKind, 0, 3)) >> 1)));
                enemyLives[id] = shotVelocityX;
                enemyOwner[id] = shotVelocityY;
            }
            return;
        } else if (currentKind == 9) {
            // Kind 9 charges barProgress for 250 calls, then fires eight kind 34 shots in the
            // burstOffX and burstOffY directions from its centre.
            if (barProgress < 250) {
                barProgress++;
            } else {
                // attackDir is replaced by the boss's direction here and keeps that value for the
                // rest of this call, including the player-box lookups in the switch below.
                attackDir = baseFrame[activeIndex];
                hitCentreX = posX[activeIndex] + ((readCollisionByte(currentKind, attackDir, 0) + readCollisionByte(currentKind, attackDir, 2)) >> 1);
                hitCentreY = posY[activeIndex] + ((readCollisionByte(currentKind, attackDir, 1) + readCollisionByte(currentKind, attackDir, 3)) >> 1);
                for (int l1 = 0; l1 < 8; l1++) {
                    int shotId = addEntity((byte) 34, (short) hitCentreX, (short) hitCentreY);
                    enemyLives[shotId] = burstOffX[l1] << 8;
                    enemyOwner[shotId] = burstOffY[l1] << 8;
                }

                barProgress = 0;
            }
        }
        // enemyPhase is the unit's state: 0 wanders, 1 chases, 2 and 3 sidestep by turning forward
        // or backward through directions 0..3.
        switch (enemyPhase[activeIndex]) {
            case 0:
                // Wandering: one chance in 20 per tick of a new random direction, and another
                // whenever the step failed.
                if (randomInt(20) == 0) {
                    entityFacing[activeIndex] = (byte) randomInt(4);
                }
                advanceMovement();
                if (!blocked) {
                    entityFacing[activeIndex] = (byte) randomInt(4);
                }
                // Wander switches to chase within 12000 squared (about 110 pixels) with a clear
                // path. It measures from the saved lastX/lastY position, while chase measures from
                // the current one.
                if (((lastX + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        * (lastX + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        + (lastY + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))
                        * (lastY + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))) < 12000
                        && isPathClear()) {
                    enemyPhase[activeIndex] = 1;
                    updateFacing();
                }
                return;

            case 1:
                if (((posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        * (posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        + (posY[activeIndex] + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))
                        * (posY[activeIndex] + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))) > 12000) {
                    enemyPhase[activeIndex] = 0;
                    return;
                }
                if (!isPathClear()) {
                    enemyPhase[activeIndex] = 0;
                    return;
                }
                // Squared distance to the player
                int distSq = (posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        * (posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        + (posY[activeIndex] + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))
                        * (posY[activeIndex] + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)));
                // Kinds 11 and 12 keep their distance: beyond 6000 squared they walk towards
                // entity 0, re-aiming every third step; within it they stop and fire through
                // handleAttackStep.
                if (currentKind >= 11 && currentKind <= 12) {
                    if (distSq > 6000) {
                        animOffset[activeIndex]++;
                        if (animOffset[activeIndex] > 2) {
                            animOffset[activeIndex] = 0;
                            lastX = posX[activeIndex];
                            lastY = posY[activeIndex];
                            updateFacing();
                        }
                        advanceMovement();
                        if (!blocked) {
                            if (randomInt(2) == 0) {
                                entityFacing[activeIndex]++;
                                if (entityFacing[activeIndex] >= 4) {
                                    entityFacing[activeIndex] = 0;
                                }
                                enemyPhase[activeIndex] = 2;
                            } else {
                                entityFacing[activeIndex]--;
                                if (entityFacing[activeIndex] <= 0) {
                                    entityFacing[activeIndex] = 3;
                                }
                                enemyPhase[activeIndex] = 3;
                            }
                            animOffset[activeIndex] = 0;
                        }
                        return;
                    }
                    // Re-aims on the tick before the phase counter wraps at 2L.
                    if (damageTaken[activeIndex] >= animLengths[currentKind - 1] * 2 - 1) {
                        lastX = posX[activeIndex];
                        lastY = posY[activeIndex];
                        updateFacing();
                    }
                    handleAttackStep(true);
                } else {
                    // Melee types from 3 up, except 10. Bosses 8 and 9 farther than 2000 squared
                    // (about 45 pixels) use the ranged attack on one call in four by setting
                    // currentKind to 12 for that one call. currentKind must be restored before the 8/9
                    // check just below, or that check would be skipped.
                    if (currentKind >= 3 && currentKind != 10) {
                        int savedType = currentKind;
                        if (currentKind != 8 && currentKind != 9) {
                            updateAttackHit();
                        } else if (distSq > 2000) {
                            if (randomInt(4) == 0) {
                                currentKind = 12;
                                handleAttackStep(false);
                                currentKind = savedType;
                            }
                        } else {
                            updateAttackHit();
                        }
                        if (currentKind == 8 || currentKind == 9) {
                            if (currentKind == 9 && randomInt(30) == 1) {
                                int id = addEntity((byte) 37, (short) posX[activeIndex], (short) (posY[activeIndex] + 20));
                                animOffset[id] = 0;
                                baseFrame[id] = 0;
                            }
                            // One time in 50, bosses scroll the map down and back up four times.
                            if (randomInt(50) == 0) {
                                for (int i = 0; i < 4; i++) {
                                    GameCanvas.mapView.scrollDown();
                                    GameCanvas.mapView.scrollUp();
                                }

                            }
                        }
                    } else {
                        // Kinds 1, 2 and 10 attack by touch: their counter loops 0..L, and a hit
                        // lands when it is 0 while the boxes overlap, widened by 3 pixels on three
                        // sides.
                        damageTaken[activeIndex]++;
                        if (damageTaken[activeIndex] > animLengths[currentKind - 1]) {
                            damageTaken[activeIndex] = 0;
                        }
                        if (posX[0] + readCollisionByte(playerKind, attackDir, 0) - 3 < posX[activeIndex] + readCollisionByte(currentKind, animState, 2)
                                && posX[0] + readCollisionByte(playerKind, attackDir, 2) + 3 > posX[activeIndex] + readCollisionByte(currentKind, animState, 0)
                                && posY[0] + readCollisionByte(playerKind, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentKind, animState, 3)
                                && posY[0] + readCollisionByte(playerKind, attackDir, 3) + 3 > posY[activeIndex] + readCollisionByte(currentKind, animState, 1)) {
                            if (damageTaken[activeIndex] == 0) {
                                takeDamage(currentKind);
                            }
                            // poisonTimer is only restarted once the previous drain has finished,
                            // and not while activeBuff is 1.
                            if (currentKind != 10 && activeBuff != 1 && poisonTimer <= 0) {
                                poisonTimer = 30;
                                addLabel(0, GameCanvas.messages[42], 0x00ff00);
                            }
                        }
                        inRange = false;
                    }
                    // Without contact the unit steps; a failed step starts a sidestep turning one
                    // way or the other at random.
                    if (!inRange) {
                        advanceMovement();
                    }
                    if (!inRange && !blocked) {
                        if (randomInt(2) == 0) {
                            entityFacing[activeIndex]++;
                            if (entityFacing[activeIndex] >= 4) {
                                entityFacing[activeIndex] = 0;
                            }
                            enemyPhase[activeIndex] = 2;
                        } else {
                            entityFacing[activeIndex]--;
                            if (entityFacing[activeIndex] <= 0) {
                                entityFacing[activeIndex] = 3;
                            }
                            enemyPhase[activeIndex] = 3;
                            animOffset[activeIndex] = 0;
                        }
                    } else if (animOffset[activeIndex] > 2) {
                        animOffset[activeIndex] = 0;
                        updateFacing();
                    }
                }
                return;

            case 2:
            case 3:
                // Sidestepping units give up beyond 12000 squared and go back to wandering.
                if ((posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        * (posX[activeIndex] + readCollisionByte(currentKind, animState, 0) - (posX[0] + readCollisionByte(playerKind, attackDir, 0)))
                        + (posY[activeIndex] + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1)))
                        * (posY[activeIndex] + readCollisionByte(currentKind, animState, 1) - (posY[0] + readCollisionByte(playerKind, attackDir, 1))) > 12000) {
                    enemyPhase[activeIndex] = 0;
                    animOffset[activeIndex] = 0;
                    return;
                }
                if (currentKind >= 3 && currentKind < 10) {
                    updateAttackHit();
                } else {
                    damageTaken[activeIndex]++;
                    if (damageTaken[activeIndex] > animLengths[currentKind - 1]) {
                        damageTaken[activeIndex] = 0;
                    }
                    if (posX[0] + readCollisionByte(playerKind, attackDir, 0) - 3 < posX[activeIndex] + readCollisionByte(currentKind, animState, 2)
                            && posX[0] + readCollisionByte(playerKind, attackDir, 2) + 3 > posX[activeIndex] + readCollisionByte(currentKind, animState, 0)
                            && posY[0] + readCollisionByte(playerKind, attackDir, 1) < posY[activeIndex] + readCollisionByte(currentKind, animState, 3)
                            && posY[0] + readCollisionByte(playerKind, attackDir, 3) + 3 > posY[activeIndex] + readCollisionByte(currentKind, animState, 1)
                            && damageTaken[activeIndex] == 0) {
                        takeDamage(currentKind);
                    }
                    inRange = false;
                }
                if (!inRange) {
                    advanceMovement();
                }
                // While animOffset is 3 or less they turn again after each failed step; after that
                // they re-aim and return to chase.
                if (animOffset[activeIndex] <= 3 && !inRange) {
                    if (!blocked) {
                        if (enemyPhase[activeIndex] == 2) {
                            entityFacing[activeIndex]++;
                            if (entityFacing[activeIndex] >= 4) {
                                entityFacing[activeIndex] = 0;
                            }
                        } else {
                            entityFacing[activeIndex]--;
                            if (entityFacing[activeIndex] <= 0) {
                                entityFacing[activeIndex] = 3;
                            }
                        }
                        animOffset[activeIndex] = 0;
                    }
                    break;
                }
                updateFacing();
                enemyPhase[activeIndex] = 1;
                animOffset[activeIndex] = 0;
                return;

            default:
                break;
        }
    }



	/**
	 * Tests entity 0's weapon hitbox (row slotData[0][1], facing entityFacing[0]) against index's
	 * collision box, using currentKind as that entity's kind, so callers set currentKind first.
	 * With flag true a hit also opens hitWindowOpen.
	 */
	public boolean overlapsUnit(int index, boolean flag) {
		// This changes the stored row, so later reads of slotData[0][1] see 0 as well.
		if (this.slotData[0][0] == -1) {
			this.slotData[0][1] = 0;
		}
		this.animState = this.getFrameIndex(index);
		if (this.posX[index] + this.readCollisionByte(this.currentKind, this.animState, 2) < this.posX[0] + this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][0]) {
			return false;
		}
		int right = this.posX[0] + this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][2];
		int unitX = this.posX[index];
		int unitLeft = this.readCollisionByte(this.currentKind, this.animState, 0);
		if (right < unitX + unitLeft) {
			return false;
		}
		if (this.posY[index] + this.readCollisionByte(this.currentKind, this.animState, 3) < this.posY[0] + this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][1]) {
			return false;
		}
		if (this.posY[0] + this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][3] < this.posY[index] + this.readCollisionByte(this.currentKind, this.animState, 1)) {
			return false;
		}
		if (flag) {
			this.hitWindowOpen = true;
		}
		return true;
	}

	/**
	 * True when target's fixed 9x8 box at its position overlaps index's collision box. Kind 14
	 * uses its full frame index, other kinds baseFrame alone.
	 */
	public boolean isInRangeOf(int index, int target) {
		int frame;
		byte type = this.entityKinds[index];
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

	/**
	 * True when entity 0 faces 2, its sprite's horizontal centre is inside the 16-pixel start tile
	 * and its frame top lies between startY - 8 and startY + 4, exclusive.
	 */
	public boolean canLeaveByStart() {
		if (this.entityFacing[0] == 2) {
			// Leaving by the start tile is impossible on stages 4, 7 and 10, since for these (stage - 1) %
			// 3 is 0; stage 1 is kept.
			if ((GameCanvas.stage - 1) % 3 != 0 || GameCanvas.stage == 1) {
				if (this.posX[0] + this.kindSprites[this.playerKind].frameOffsetX[this.attackDir] + (this.kindSprites[this.playerKind].widths[this.attackDir] >> 1) > MapView.startX && this.posX[0] + this.kindSprites[this.playerKind].frameOffsetX[this.attackDir] + (this.kindSprites[this.playerKind].widths[this.attackDir] >> 1) < MapView.startX + 16 && this.posY[0] + this.kindSprites[this.playerKind].frameOffsetY[this.attackDir] > MapView.startY - 8 && this.posY[0] + this.kindSprites[this.playerKind].frameOffsetY[this.attackDir] < MapView.startY + 4) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * True when the bottom centre of entity 0's sprite frame lies strictly inside the 16x16 exit
	 * tile.
	 */
	public boolean isOnExitTile() {
		if (this.posX[0] + this.kindSprites[this.playerKind].frameOffsetX[this.attackDir] + (this.kindSprites[this.playerKind].widths[this.attackDir] >> 1) > MapView.exitX && this.posX[0] + this.kindSprites[this.playerKind].frameOffsetX[this.attackDir] + (this.kindSprites[this.playerKind].widths[this.attackDir] >> 1) < MapView.exitX + 16 && this.posY[0] + this.kindSprites[this.playerKind].frameOffsetY[this.attackDir] + this.kindSprites[this.playerKind].heights[this.attackDir] > MapView.exitY && this.posY[0] + this.kindSprites[this.playerKind].frameOffsetY[this.attackDir] + this.kindSprites[this.playerKind].heights[this.attackDir] < MapView.exitY + 16) {
			return true;
		}
		return false;
	}

	/**
	 * Town limits: a position beyond x -20..325 or y -20..345 counts as leaving.
	 */
	public boolean isOutOfBounds() {
		int x = this.posX[0];
		int y = this.posY[0];
		if (x < -20 || y < -20 || x > 325 || y > 345) {
			return true;
		}
		return false;
	}

	/**
	 * Rolls entity 0's hit on target, applies training, spin and crit doubling, scales by
	 * animTable, and subtracts from hitPoints with a label. A positive result also wears row 0.
	 */
	public void dealDamageToUnit(int kind, int target) {
		// Base chance is 100 + statValues[3] minus the kind's stat 3 for this stage, so 100 + 5 -
		// 15 gives 90.
		int chance = 100 + statValues[3] - this.statTable[kind - 1][3][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1];
		// trainingLevel is a percentage; a chance of 90 with trainingLevel 20 becomes 108.
		int hitChance = chance + chance * trainingLevel / 100;
		int damage = 0;
		if (GameLogic.randomInt(100) <= hitChance) {
			// Rolls baseDamage through baseDamage + damageSpread.
			int roll = this.baseDamage + GameLogic.randomInt(this.damageSpread + 1);
			int amount = roll + roll * trainingLevel / 100;
			if (fighterClass && spinAttack) {
				amount = amount << 1;
			}
			int critChance = 0;
			if (hitChance > 100) {
				critChance = 0 + (hitChance - 100);
			}
			// the part of the hit chance above 100 becomes a chance to double the damage
			if (critChance > 0 && (this.hitCentreX = GameLogic.randomInt(100)) < critChance && this.hitCentreX < 75) {
				// A crit needs a draw below both critChance and 75, so it tops out at 75 in 100:
				// hitChance 130 gives 30 in 100, and hitChance 200 still 75.
				amount = amount << 1;
			}
			// animTable holds a percentage for each kind. The column is slotData[0][1] with
			// fighterClass, otherwise 4 + slotData[0][2]. For example, a roll of 10 with trainingLevel 20
			// gives 12, and an entry of 50 brings it to 6.
			damage = amount * this.animTable[kind - 1][fighterClass ? this.slotData[0][1] : 4 + this.slotData[0][2]] / 100;
			if (damage > 0) {
				if (lifeSteal > 0) {
					playerHp += lifeSteal;
				}
				if (activeBuff == 7) {
					playerHp += damage / 2;
				}
			}
			// The cap at statValues[4] is applied only after a successful hit roll.
			if (playerHp > statValues[4]) {
				playerHp = statValues[4];
			}
		}
		// Kind 9 takes a quarter of the damage unless row 0 holds the special weapon.
		if (kind == 9 && !this.isSpecialWeapon(this.slotData[0])) {
			damage /= 4;
		}
		// This runs after the hit roll. With the special weapon equipped, anywhere except chapter 2 stage 10,
		// even a missed attack deals 2.
		if ((GameCanvas.stage != 10 || GameCanvas.chapter != 2) && this.isSpecialWeapon(this.slotData[0])) {
			damage = 2;
		}
		StringBuffer stringBuffer3;
		if (damage > 0) {
			// updateMonster treats hitPoints of 0 or less as dead on the unit's next update.
			this.hitPoints[target] -= (short) damage;
			if (this.hitPoints[target] > 0) {
			}
			stringBuffer3 = new StringBuffer().append("-");
			addLabel(target, stringBuffer3.append(String.valueOf(damage)).toString(), 0xFFFF00);
			// Only damaging hits wear row 0.
			wearEquipment(0);
		} else {
			addLabel(target, GameCanvas.messages[43], 0xFFFF00);
		}
	}

	/**
	 * Hit on entity 0 from a kind, the mirror of dealDamageToUnit; a positive result also wears
	 * row 1.
	 */
	public void takeDamage(int kind) {
		// Chance is the kind's stat 4 minus statValues[2], then reduced by trainingLevel percent:
		// 80 - 10 = 70, and training 10 leaves 63.
		int chance = this.statTable[kind - 1][4][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] - statValues[2];
		int hitChance = chance - chance * trainingLevel / 100;
		int damage = 0;
		if (GameLogic.randomInt(100) <= hitChance) {
			try {
				// Damage is stat 1 scaled by damageScales plus 0..stat 2. If a lookup throws,
				// damage stays 0 and the armour step below makes it a miss.
				damage = (damageScales[difficulty] * this.statTable[kind - 1][1][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] / 100) + GameLogic.randomInt(this.statTable[kind - 1][2][(GameCanvas.chapter - 1) * 10 + GameCanvas.stage - 1] + 1);
			} catch (Exception exception) {
				// 예외처리는 실행하지 않음
			}
			// Armour and armorBonus are removed as flat amounts, then trainingLevel removes a percentage of
			// what is left: 25 - 5 gives 20, and trainingLevel 10 leaves 18.
			damage -= armorValue + armorBonus;
			damage -= trainingLevel * damage / 100;
		}
		StringBuffer stringBuffer3;
		if (damage > 0) {
			if (GameCanvas.godMode == false) {
				// playerHp is drained by the damage unit 0 takes. It is not reduced while
				// GameCanvas.godMode is set and is clamped at 0.
				playerHp -= (short) damage;
			}
			if (playerHp < 0) {
				playerHp = 0;
			}
			stringBuffer3 = new StringBuffer().append("-");
			addLabel(0, stringBuffer3.append(String.valueOf(damage)).toString(), 0xFF0000);
			// Only damaging hits wear row 1.
			wearEquipment(1);
		} else {
			addLabel(0, GameCanvas.messages[43], 0xFF0000);
		}
	}

	/**
	 * Points activeIndex towards entity 0 from the remembered lastX/lastY along the axis with the
	 * larger gap. Facing 2 is chosen when entity 0 is above, 0 below, 3 to the left and 1 to the
	 * right; equal gaps choose the x facing.
	 */
	public void updateFacing() {
		int playerCentreX = this.posX[0] + (this.readCollisionByte(this.playerKind, this.attackDir, 0) + this.readCollisionByte(this.playerKind, this.attackDir, 2) >> 1);
		int playerCentreY = this.posY[0] + (this.readCollisionByte(this.playerKind, this.attackDir, 1) + this.readCollisionByte(this.playerKind, this.attackDir, 3) >> 1);
		int unitCentreX = this.lastX + (this.readCollisionByte(this.currentKind, this.animState, 0) + this.readCollisionByte(this.currentKind, this.animState, 2) >> 1);
		int unitCentreY = this.lastY + (this.readCollisionByte(this.currentKind, this.animState, 1) + this.readCollisionByte(this.currentKind, this.animState, 3) >> 1);
		if (unitCentreX == playerCentreX) {
			if (unitCentreY > playerCentreY) {
				this.entityFacing[this.activeIndex] = 2;
			} else {
				this.entityFacing[this.activeIndex] = 0;
			}
		} else if (unitCentreX > playerCentreX) {
			if (unitCentreY == playerCentreY) {
				this.entityFacing[this.activeIndex] = 3;
			} else if (unitCentreY > playerCentreY) {
				if (Math.abs(unitCentreY - playerCentreY) > Math.abs(unitCentreX - playerCentreX)) {
					this.entityFacing[this.activeIndex] = 2;
				} else {
					this.entityFacing[this.activeIndex] = 3;
				}
			} else if (Math.abs(unitCentreY - playerCentreY) > Math.abs(unitCentreX - playerCentreX)) {
				this.entityFacing[this.activeIndex] = 0;
			} else {
				this.entityFacing[this.activeIndex] = 3;
			}
		} else if (unitCentreY == playerCentreY) {
			this.entityFacing[this.activeIndex] = 1;
		} else if (unitCentreY > playerCentreY) {
			if (Math.abs(unitCentreY - playerCentreY) > Math.abs(unitCentreX - playerCentreX)) {
				this.entityFacing[this.activeIndex] = 2;
			} else {
				this.entityFacing[this.activeIndex] = 1;
			}
		} else if (Math.abs(unitCentreY - playerCentreY) > Math.abs(unitCentreX - playerCentreX)) {
			this.entityFacing[this.activeIndex] = 0;
		} else {
			this.entityFacing[this.activeIndex] = 1;
		}
	}

	/**
	 * Tries moving activeIndex by moveDir on x. It checks the 994 and -32 limits, then neighbours
	 * listed in its grid cell, then two map tiles at the leading edge; success writes posX and
	 * sets blocked, and a tile block with attacked set tries once along y.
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
				this.groupId = this.entityCellIndex[this.activeIndex];
				this.groupCount = cellCounts[this.groupId];
				// Neighbour checks run only when the cell lists more than this entity; the test
				// point is the leading edge at foot height minus 5.
				if (this.groupCount > 1) {
					this.hitCentreX = this.lastX + this.readCollisionByte(this.currentKind, frame, 2);
					this.freeLabel = this.lastY + this.readCollisionByte(this.currentKind, frame, 3) - 5;
					for (this.occupantPos = 0; this.occupantPos < this.groupCount; ++this.occupantPos) {
						this.occupantId = cellOccupants[this.groupId][this.occupantPos];
						// The lists come from the last drawLevel, so freed slots (kind 100) and
						// the entity itself are skipped.
						if (this.occupantId == this.activeIndex || this.entityKinds[this.occupantId] == 100) continue;
						int otherFrame = this.getFrameIndex(this.occupantId);
						if (this.hitCentreX < this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 2) && this.hitCentreX > this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 0) && this.freeLabel < this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 3) - 5 && this.freeLabel > this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 1)) {
							// Only unit 0 sets attacking, and only when it runs into a kind outside
							// 15 to 28.
							if (this.activeIndex == 0 && fighterClass && !inTown && (this.entityKinds[this.occupantId] < 15 || this.entityKinds[this.occupantId] > 28)) {
								this.attacking = true;
							}
							return;
						}
					}
				}
				// The tile probe sits 2 pixels beyond the frame's right edge; the left branch
				// probes 2 pixels before its left edge.
				this.playerX = this.lastX + this.kindSprites[this.currentKind].frameOffsetX[frame] + this.kindSprites[this.currentKind].widths[frame] + 2;
			} else if (this.moveDir < 0) {
				if (this.lastX < -32) {
					return;
				}
				this.groupId = this.entityCellIndex[this.activeIndex];
				this.groupCount = cellCounts[this.groupId];
				if (this.groupCount > 1) {
					this.hitCentreX = this.lastX + this.readCollisionByte(this.currentKind, frame, 0);
					this.hitCentreY = this.lastY + this.readCollisionByte(this.currentKind, frame, 1);
					this.freeLabel = this.lastY + this.readCollisionByte(this.currentKind, frame, 3) - 5;
					for (this.occupantPos = 0; this.occupantPos < this.groupCount; ++this.occupantPos) {
						this.occupantId = cellOccupants[this.groupId][this.occupantPos];
						if (this.occupantId == this.activeIndex || this.entityKinds[this.occupantId] == 100) continue;
						int otherFrame = this.getFrameIndex(this.occupantId);
						if (this.hitCentreX < this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 2) && this.hitCentreX > this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 0) && this.freeLabel < this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 3) - 5 && this.freeLabel > this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 1)) {
							if (this.activeIndex == 0 && fighterClass && !inTown && (this.entityKinds[this.occupantId] < 15 || this.entityKinds[this.occupantId] > 28)) {
								this.attacking = true;
							}
							return;
						}
					}
				}
				this.playerX = this.lastX + this.kindSprites[this.currentKind].frameOffsetX[frame] - 2;
			}
			// +16 for the map offset; the two probes are 8 pixels above the foot and at the foot.
			this.playerX += 16;
			this.cursor = this.lastY + this.kindSprites[this.currentKind].frameOffsetY[frame] + this.kindSprites[this.currentKind].heights[frame] - 8;
			this.hitCentreX = MapView.getTileType(this.playerX, this.cursor + 16);
			this.cursor = this.lastY + this.kindSprites[this.currentKind].frameOffsetY[frame] + this.kindSprites[this.currentKind].heights[frame];
			this.hitCentreY = MapView.getTileType(this.playerX, this.cursor + 16);
			// tiles of type 0, 1 and 3 do not block movement
			if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && (this.hitCentreX == 0 || this.hitCentreX == 1 || this.hitCentreX == 3)) {
				// After inTown, x may not reach 340.
				if (!inTown || this.lastX < 340) {
					this.posX[this.activeIndex] = (short) this.lastX;
					this.blocked = true;
				}
			} else if (this.attacked) {
				// Sidestep: when the upper probe is blocked or dirY points down, it tries down if
				// the foot tile is clear and dirY is not negative; otherwise it tries up.
				this.attacked = false;
				if (this.hitCentreX != 0 && this.hitCentreX != 1 && this.hitCentreX != 3 || this.dirY[this.currentKind][this.facing] > 0) {
					if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && this.dirY[this.currentKind][this.facing] >= 0) {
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
	 * The y counterpart of moveHorizontally, probing three points along the leading edge: 2 pixels
	 * outside the left, 2 outside the right, and the centre.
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
					this.hitCentreX = this.lastY + this.readCollisionByte(this.currentKind, frame, 3) - 5;
					this.hitCentreY = this.lastX + this.readCollisionByte(this.currentKind, frame, 0);
					this.freeLabel = this.lastX + this.readCollisionByte(this.currentKind, frame, 2);
					for (this.occupantPos = 0; this.occupantPos < this.groupCount; ++this.occupantPos) {
						this.occupantId = cellOccupants[this.groupId][this.occupantPos];
						if (this.occupantId == this.activeIndex || this.entityKinds[this.occupantId] == 100) continue;
						int otherFrame = this.getFrameIndex(this.occupantId);
						if (this.hitCentreX < this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 3) - 5 && this.hitCentreX > this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 1) && this.hitCentreY < this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 2) && this.freeLabel > this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 0)) {
							if (this.activeIndex == 0 && fighterClass && !inTown && (this.entityKinds[this.occupantId] < 15 || this.entityKinds[this.occupantId] > 28)) {
								this.attacking = true;
							}
							return;
						}
					}
				}
				// Moving down probes at the foot; moving up probes 8 pixels above it.
				this.cursor = this.lastY + this.kindSprites[this.currentKind].frameOffsetY[frame] + this.kindSprites[this.currentKind].heights[frame];
			} else if (this.moveDir < 0) {
				if (this.lastY < -32) {
					return;
				}
				this.groupId = this.entityCellIndex[this.activeIndex];
				this.groupCount = cellCounts[this.groupId];
				if (this.groupCount > 1) {
					this.hitCentreX = this.lastY + this.readCollisionByte(this.currentKind, frame, 3) - 5;
					this.hitCentreY = this.lastX + this.readCollisionByte(this.currentKind, frame, 0);
					this.freeLabel = this.lastX + this.readCollisionByte(this.currentKind, frame, 2);
					for (int n = 0; n < this.groupCount; ++n) {
						this.occupantId = cellOccupants[this.groupId][n];
						if (this.occupantId == this.activeIndex || this.entityKinds[this.occupantId] == 100) continue;
						int otherFrame = this.getFrameIndex(this.occupantId);
						if (this.hitCentreX < this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 3) - 5 && this.hitCentreX > this.posY[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 1) && this.hitCentreY < this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 2) && this.freeLabel > this.posX[this.occupantId] + this.readCollisionByte(this.entityKinds[this.occupantId], otherFrame, 0)) {
							if (this.activeIndex == 0 && fighterClass && !inTown && (this.entityKinds[this.occupantId] < 15 || this.entityKinds[this.occupantId] > 28)) {
								this.attacking = true;
							}
							return;
						}
					}
				}
				this.cursor = this.lastY + this.kindSprites[this.currentKind].frameOffsetY[frame] + this.kindSprites[this.currentKind].heights[frame] - 8;
			}
			this.playerX = this.lastX + this.kindSprites[this.currentKind].frameOffsetX[frame] - 2;
			this.playerX += 16;
			this.hitCentreX = MapView.getTileType(this.playerX, this.cursor + 16);
			this.playerX = this.lastX + this.kindSprites[this.currentKind].frameOffsetX[frame] + this.kindSprites[this.currentKind].widths[frame] + 2;
			this.playerX += 16;
			this.hitCentreY = MapView.getTileType(this.playerX, this.cursor + 16);
			this.playerX = this.lastX + this.kindSprites[this.currentKind].frameOffsetX[frame] + (this.kindSprites[this.currentKind].widths[frame] >> 1);
			this.playerX += 16;
			this.freeLabel = MapView.getTileType(this.playerX, this.cursor + 16);
			// tiles of type 0, 1 and 3 do not block movement
			if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && (this.hitCentreX == 0 || this.hitCentreX == 1 || this.hitCentreX == 3) && (this.freeLabel == 0 || this.freeLabel == 1 || this.freeLabel == 3)) {
				// After inTown, y may not reach 360.
				if (!inTown || this.lastY < 360) {
					this.posY[this.activeIndex] = (short) this.lastY;
					this.blocked = true;
				}
			} else if (this.attacked) {
				// Sidestep on x: when the left probe is blocked or dirX points right, it tries
				// right if the right probe is clear and dirX is not negative; otherwise it tries
				// left.
				this.attacked = false;
				if (this.hitCentreX != 0 && this.hitCentreX != 1 && this.hitCentreX != 3 || this.dirX[this.currentKind][this.facing] > 0) {
					if ((this.hitCentreY == 0 || this.hitCentreY == 1 || this.hitCentreY == 3) && this.dirX[this.currentKind][this.facing] >= 0) {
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
	 * Moves entity 0 and recentres the view on tile (x - 88) >> 4, raising 0 or less to 2; columns
	 * above 50 become 50, rows above 50 become 45. x 160 gives column 4, and y 50 gives row 2.
	 */
	public void setPlayerPosition(int x, int y) {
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
		GameCanvas.mapView.initView(col, row);
	}

	/**
	 * Drives entity 0's attack with damageTaken[0] as the timer: the wind-up frame before delay,
	 * the strike frame from delay. At exactly delay the hit window opens and shooting modes spawn
	 * a shot; an open fighter window also breaks type 4 tiles near the weapon.
	 */
	public void updateAnimation() {
		try {
			++this.damageTaken[0];
			byte delay = animDelay;
			if (activeBuff == 5) {
				delay = 4;
			}
			if (this.damageTaken[0] < delay) {
				this.baseFrame[0] = this.animPeriod[this.playerKind];
			} else {
				this.baseFrame[0] = (byte) (this.animPeriod[this.playerKind] + 1);
				// During a spin (fighter or empty row 0) the window stays open and facing turns
				// each tick until delay + 7.
				if ((fighterClass || this.slotData[0][0] == -1) && spinAttack) {
					this.hitWindowOpen = true;
					++this.entityFacing[0];
					if (this.entityFacing[0] > 3) {
						this.entityFacing[0] = 0;
					}
					// A spin lasts until delay + 7, and ending it clears spinAttack, chargeLevel,
					// attacking and the tick counter together.
					if (spinAttack && this.damageTaken[0] >= delay + 7) {
						this.chargeLevel = 0;
						spinAttack = false;
						this.attacking = false;
						this.damageTaken[0] = 0;
					}
				}
				if (this.damageTaken[0] == delay) {
					this.hitWindowOpen = true;
					if ((!fighterClass || activeBuff == 4) && this.slotData[0][0] != -1) {
						// Shot kind 31 + band, capped at 33.
						int kind = 31 + this.slotData[0][2];
						if (kind > 33) {
							kind = 33;
						}
						// Once chargeLevel reaches 20, eight shots fire at once and chargeLevel
						// restarts from 0.
						if (this.chargeLevel >= 20) {
							// charged shot: eight projectiles spread from the unit's centre
							this.hitCentreX = this.posX[0] + (this.readCollisionByte(this.playerKind, this.attackDir, 0) + this.readCollisionByte(this.playerKind, this.attackDir, 2) >> 1);
							this.hitCentreY = this.posY[0] + (this.readCollisionByte(this.playerKind, this.attackDir, 1) + this.readCollisionByte(this.playerKind, this.attackDir, 3) >> 1);
							this.chargeLevel = 0;
							for (byte n = 0; n < 8; ++n) {
								int slot = this.addEntity((byte) kind, (short) this.hitCentreX, (short) this.hitCentreY);
								this.enemyLives[slot] = this.burstOffX[n] << 8;
								this.enemyOwner[slot] = this.burstOffY[n] << 8;
							}
						} else {
							// A single shot starts at the facing's offset minus 4 and is aimed at
							// findBestTarget's pick; with none it flies straight, 1024 along one
							// axis or 768 on each axis for diagonals, 4 or 3 pixels per tick.
							int slot = this.addEntity((byte) kind, (short) (this.posX[0] + (this.dirOffsetX[this.entityFacing[0]] - 4)), (short) (this.posY[0] + (this.dirOffsetY[this.entityFacing[0]] - 4)));
							int bestTarget = this.findBestTarget();
							if (bestTarget == -1) {
								this.enemyLives[slot] = 0;
								if (this.dirX[0][this.entityFacing[0]] > 0) {
									if (this.dirY[0][this.entityFacing[0]] != 0) {
										this.enemyLives[slot] = 768;
									} else {
										this.enemyLives[slot] = 1024;
									}
								} else if (this.dirX[0][this.entityFacing[0]] < 0) {
									if (this.dirY[0][this.entityFacing[0]] != 0) {
										this.enemyLives[slot] = -768;
									} else {
										this.enemyLives[slot] = -1024;
									}
								}
								this.enemyOwner[slot] = 0;
								if (this.dirY[0][this.entityFacing[0]] > 0) {
									if (this.dirX[0][this.entityFacing[0]] != 0) {
										this.enemyOwner[slot] = 768;
									} else {
										this.enemyOwner[slot] = 1024;
									}
								} else if (this.dirY[0][this.entityFacing[0]] < 0) {
									if (this.dirX[0][this.entityFacing[0]] != 0) {
										this.enemyOwner[slot] = -768;
									} else {
										this.enemyOwner[slot] = -1024;
									}
								}
							} else {
								// findBestTarget returns a position in entityIds, mapped to a slot
								// here.
								short target = this.entityIds[bestTarget];
								this.pixelX = this.posX[0] + (this.dirOffsetX[this.entityFacing[0]] - 4);
								this.pixelY = this.posY[0] + (this.dirOffsetY[this.entityFacing[0]] - 4);
								int frame = this.getFrameIndex(target);
								this.currentPixelX = this.posX[target] + (this.readCollisionByte(this.entityKinds[target], frame, 0) + this.readCollisionByte(this.entityKinds[target], frame, 2) >> 1);
								this.currentPixelY = this.posY[target] + (this.readCollisionByte(this.entityKinds[target], frame, 1) + this.readCollisionByte(this.entityKinds[target], frame, 3) >> 1);
								// computeShotVelocity leaves its result in shotVelocityX and
								// shotVelocityY, aiming from pixelX/pixelY at the target centre.
								this.computeShotVelocity(0, 0);
								this.enemyLives[slot] = this.shotVelocityX;
								this.enemyOwner[slot] = this.shotVelocityY;
							}
						}
					}
				}
				if ((fighterClass || this.slotData[0][0] == -1) && this.hitWindowOpen) {
					if (this.slotData[0][0] == -1) {
						this.slotData[0][1] = 0;
					}
					// The strike centre is the middle of the weapon hitbox, moved 5 pixels down
					// for facing 0 and 8 for facing 2.
					int centreX = this.posX[0] + (this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][2] + this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][0] >> 1);
					int centreY = this.posY[0] + (this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][3] + this.hitboxes[this.slotData[0][1]][this.entityFacing[0]][1] >> 1);
					if (this.entityFacing[0] == 0) {
						centreY += 5;
					}
					if (this.entityFacing[0] == 2) {
						centreY += 8;
					}
					boolean brokeTile = false;
					// Samples a 5x5 grid at 2-pixel spacing: type 4 tiles are stamped 31 and set
					// to type 5, keeping the window open; a type 5 tile met before any break is
					// stamped 2 and closes the window.
					for (int dy = -4; dy <= 4 && this.hitWindowOpen; dy += 2) {
						for (int dx = -4; dx <= 4 && this.hitWindowOpen; dx += 2) {
							this.hitCentreX = MapView.getTileType(centreX + 16 + dx, centreY + 16 + dy);
							if (this.hitCentreX == 4) {
								MapView.blitStamp(centreX + 16 + dx >> 4, centreY + 16 + dy >> 4, 1, 1, 31);
								GameCanvas.mapView.drawTileAt(centreX + 16 + dx, centreY + 16 + dy);
								GameCanvas.mapView.fillTiles(centreX + 16 + dx >> 4, centreY + 16 + dy >> 4, 1, 1, (byte) 5);
								brokeTile = true;
							} else if (this.hitCentreX == 5 && !brokeTile) {
								MapView.blitStamp(centreX + 16 + dx >> 4, centreY + 16 + dy >> 4, 1, 1, 2);
								GameCanvas.mapView.drawTileAt(centreX + 16 + dx, centreY + 16 + dy);
								this.hitWindowOpen = false;
							}
						}
					}
					if (brokeTile) {
						this.hitWindowOpen = true;
					}
				}
			}
			// Without a spin, the cycle resets after delay + 6 ticks, or after 4 ticks when
			// activeBuff is 5.
			if (!spinAttack && (this.damageTaken[0] > delay + 6 || activeBuff == 5 && this.damageTaken[0] > 4)) {
				this.hitWindowOpen = false;
				this.attacking = false;
				this.damageTaken[0] = 0;
			}
		} catch (Exception exception) {
			// 예외처리는 실행하지 않음
		}
	}


    // Picks the on-screen unit lying in the player's facing direction; -1 if none.
    public int findBestTarget() {
        try {
            // Returns a position in entityIds, not a slot. Only kinds 1..14 on the facing side of
            // the start point and inside the view count.
            byte dir = entityFacing[0];
            int tx = posX[0] + dirOffsetX[dir];
            int ty = posY[0] + dirOffsetY[dir];
            byte stepX = dirX[0][dir];
            byte stepY = dirY[0][dir];
            byte best = -1;
            for (int idx = 0; idx < unitCount; ++idx) {
                byte typeId;
                int frame;
                int cx;
                int cy;
                short candidateId = entityIds[idx];
                short bestId = best != -1 ? entityIds[best] : 0;
                if ((typeId = entityKinds[candidateId]) < 1 || typeId > 14) continue;
                frame = getFrameIndex(candidateId);
                cx = posX[candidateId] + (readCollisionByte(entityKinds[candidateId], frame, 0) + readCollisionByte(entityKinds[candidateId], frame, 2) >> 1);
                cy = posY[candidateId] + (readCollisionByte(entityKinds[candidateId], frame, 1) + readCollisionByte(entityKinds[candidateId], frame, 3) >> 1);
                if (stepX > 0 && cx < tx || stepX < 0 && cx > tx || stepY > 0 && cy < ty || stepY < 0 && cy > ty || cx < viewX || cx > viewX + 176 || cy < viewY || cy > viewY + 204) continue;
                // For up and down facings, candidates must lie more vertically than horizontally,
                // and a later one replaces the pick only when the pick's top lies beyond the
                // candidate's centre in the facing direction, which favours the nearer unit.
                if (stepX == 0) {
                    if (stepY > 0 && Math.abs(cy - ty) > Math.abs(cx - tx)) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        if (posY[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) <= cy) continue;
                        best = (byte)idx;
                        continue;
                    }
                    if (stepY < 0 && Math.abs(cy - ty) > Math.abs(cx - tx)) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        if (posY[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) >= cy) continue;
                        best = (byte)idx;
                    }
                    continue;
                }
                // Diagonal facings need the candidate strictly inside that quadrant; pure x
                // facings need it more horizontal than vertical.
                if (stepX > 0) {
                    if (stepY > 0 && cx - tx > 0 && cy - ty > 0) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        if (posY[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) <= cy) continue;
                        best = (byte)idx;
                        continue;
                    }
                    if (stepY < 0 && cx - tx > 0 && cy - ty < 0) {
                        if (best == -1) {
                            best = (byte)idx;
                            continue;
                        }
                        if (posY[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) >= cy) continue;
                        best = (byte)idx;
                        continue;
                    }
                    if (stepY != 0 || Math.abs(cy - ty) >= Math.abs(cx - tx)) continue;
                    if (best == -1) {
                        best = (byte)idx;
                        continue;
                    }
                    if (posX[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) <= cx) continue;
                    best = (byte)idx;
                    continue;
                }
                if (stepX >= 0) continue;
                if (stepY > 0 && cx - tx < 0 && cy - ty > 0) {
                    if (best == -1) {
                        best = (byte)idx;
                        continue;
                    }
                    if (posY[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) <= cy) continue;
                    best = (byte)idx;
                    continue;
                }
                if (stepY < 0 && cx - tx < 0 && cy - ty < 0) {
                    if (best == -1) {
                        best = (byte)idx;
                        continue;
                    }
                    if (posY[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) >= cy) continue;
                    best = (byte)idx;
                    continue;
                }
                if (stepY != 0 || Math.abs(cy - ty) >= Math.abs(cx - tx)) continue;
                if (best == -1) {
                    best = (byte)idx;
                    continue;
                }
                if (posX[bestId] + readCollisionByte(entityKinds[bestId], getFrameIndex(bestId), 1) >= cx) continue;
                best = (byte)idx;
            }
            return best;
        }
        catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Melee for kinds from 3 up: a strike point offset by cellTable and hitOffsetY for the facing,
     * widened by 8 for kind 8 and 2 otherwise, is tested against entity 0's box, but only if
     * entity 0 is listed in the unit's cell. While touching, damageTaken runs a 2L cycle with one
     * hit at L, then returns to chase.
     */
    public void updateAttackHit() {
        this.inRange = false;
        this.groupId = this.entityCellIndex[this.activeIndex];
        this.groupCount = cellCounts[this.groupId];
        if (this.groupCount > 1) {
            // currentKind must be at least 3, since it indexes cellTable and hitOffsetY at
            // currentKind - 3.
            hitCentreX = this.posX[this.activeIndex] + this.cellTable[this.currentKind - 3][this.entityFacing[this.activeIndex]];
            hitCentreY = this.posY[this.activeIndex] + this.hitOffsetY[this.currentKind - 3][this.entityFacing[this.activeIndex]];
            this.occupantPos = 0;
            // occupantPos, occupantId and freeLabel serve as loop temporaries. Only occupant id 0
            // is tested.
            while (this.occupantPos < this.groupCount) {
                this.occupantId = cellOccupants[this.groupId][this.occupantPos];
                if (this.occupantId == 0) {
                    this.freeLabel = entityKinds[this.occupantId];
                    int reach = this.entityKinds[this.activeIndex] == 8 ? 8 : 2;
                    if (hitCentreX - reach < this.posX[0] + readCollisionByte(this.freeLabel, this.attackDir, 2) && hitCentreX + reach > this.posX[0] + readCollisionByte(this.freeLabel, this.attackDir, 0) && hitCentreY - reach < this.posY[0] + readCollisionByte(this.freeLabel, this.attackDir, 3) && hitCentreY + reach > this.posY[0] + readCollisionByte(this.freeLabel, this.attackDir, 1)) {
                        this.inRange = true;
                        this.damageTaken[this.activeIndex] = (byte)(this.damageTaken[this.activeIndex] + 1);
                        if (this.damageTaken[this.activeIndex] < this.animLengths[this.currentKind - 1]) {
                            this.baseFrame[this.activeIndex] = (byte)(this.animPeriod[this.currentKind] - 1);
                        } else {
                            if (this.damageTaken[this.activeIndex] == this.animLengths[this.currentKind - 1]) {
                                this.itemCount[this.activeIndex] = 1;
                            }
                            this.baseFrame[this.activeIndex] = this.animPeriod[this.currentKind];
                        }
                        if (this.damageTaken[this.activeIndex] > this.animLengths[this.currentKind - 1] << 1) {
                            this.itemCount[this.activeIndex] = 0;
                            this.damageTaken[this.activeIndex] = 0;
                            this.baseFrame[this.activeIndex] = 0;
                            this.enemyPhase[this.activeIndex] = 1;
                            return;
                        }
                        if (this.itemCount[this.activeIndex] != 0) {
                            this.itemCount[this.activeIndex] = 0;
                            this.takeDamage(this.currentKind);
                            return;
                        }
                        return;
                    }
                }
                ++this.occupantPos;
            }
        }
        // Out of reach or alone in the cell, the cycle restarts from 0.
        this.itemCount[this.activeIndex] = 0;
        this.damageTaken[this.activeIndex] = 0;
    }

    /**
     * Ranged step for kinds 11 and 12, and for bosses borrowing kind 12: one volley per cycle at
     * entity 0; singleShot false adds two more shots and leaves the frame alone.
     */
    public void handleAttackStep(boolean singleShot) {
        byte shotType;
        int index = 0;
        // index is fixed at 0, so the aim point is entity 0's box centre.
        byte typeByte = this.entityKinds[index];
        // damageTaken works as a phase counter here, with L = animLengths[currentKind - 1].
        // Counts below L show frame 1, counts from L to below 2L show frame 2, and reaching 2L
        // resets the counter to 0. The shots spawn only on the tick where the count equals L, so
        // there is one volley per cycle.
        this.damageTaken[this.activeIndex] = (byte)(this.damageTaken[this.activeIndex] + 1);
        if (this.damageTaken[this.activeIndex] < this.animLengths[this.currentKind - 1]) {
            if (singleShot) {
                this.baseFrame[this.activeIndex] = 1;
            }
        } else if (this.damageTaken[this.activeIndex] < this.animLengths[this.currentKind - 1] << 1) {
            if (singleShot) {
                this.baseFrame[this.activeIndex] = 2;
            }
            if (this.damageTaken[this.activeIndex] == this.animLengths[this.currentKind - 1]) {
                int frame = this.getFrameIndex(0);
                this.pixelX = this.posX[index] + (readCollisionByte(typeByte, frame, 0) + readCollisionByte(typeByte, frame, 2) >> 1);
                this.pixelY = this.posY[index] + (readCollisionByte(typeByte, frame, 1) + readCollisionByte(typeByte, frame, 3) >> 1);
                this.currentPixelX = this.posX[this.activeIndex] + (readCollisionByte(this.currentKind, 0, 0) + readCollisionByte(this.currentKind, 0, 2) >> 1);
                this.currentPixelY = this.posY[this.activeIndex] + (readCollisionByte(this.currentKind, 0, 1) + readCollisionByte(this.currentKind, 0, 3) >> 1);
                this.computeShotVelocity(this.currentKind, this.activeIndex);
                // Shot kind 34 + kind - 11: 34 for kind 11 and 35 for kind 12.
                shotType = (byte)(34 + this.currentKind - 11);
                short shotX = (short)(this.posX[this.activeIndex] + (readCollisionByte(this.currentKind, 0, 0) + readCollisionByte(this.currentKind, 0, 2) >> 1));
                short shotY = (short)(this.posY[this.activeIndex] + (readCollisionByte(this.currentKind, 0, 1) + readCollisionByte(this.currentKind, 0, 3) >> 1));
                int shotA = this.addEntity(shotType, shotX, shotY);
                this.enemyLives[shotA] = this.shotVelocityX;
                this.enemyOwner[shotA] = this.shotVelocityY;
                // The spread volley reuses the same y velocity and scales only x, by 1/2 and 3/2.
                // For example, shotVelocityX 1024 gives shots with x velocities 1024, 512 and 1536.
                if (!singleShot) {
                    int shotB = this.addEntity(shotType, shotX, shotY);
                    this.enemyLives[shotB] = this.shotVelocityX / 2;
                    this.enemyOwner[shotB] = this.shotVelocityY;
                    int shotC = this.addEntity(shotType, shotX, shotY);
                    this.enemyLives[shotC] = this.shotVelocityX * 3 / 2;
                    this.enemyOwner[shotC] = this.shotVelocityY;
                }
            }
        } else {
            this.damageTaken[this.activeIndex] = 0;
        }
    }

    /**
     * Leaves in shotVelocityX and shotVelocityY a velocity from currentPixelX/Y towards pixelX/Y.
     * action and unit pick the dirX or dirY row and facing whose sign fixes the longer axis when
     * nonzero.
     */
    public void computeShotVelocity(int action, int unit) {
        // The axis with the larger distance gets a fixed magnitude of 1024, and the other axis is
        // scaled by the distance ratio. For example, dx = 100, dy = 50 and dirX > 0 give shotVelocityX
        // 1024 and shotVelocityY = 1024 * 12800 / 25600 = 512. The multiplication happens before the
        // division, so 1024 * (d << 8) overflows int once |d| exceeds about 8191.
        if (Math.abs(this.pixelX - this.currentPixelX) > Math.abs(this.pixelY - this.currentPixelY)) {
            this.shotVelocityX = this.dirX[action][this.entityFacing[unit]] > 0 ? 1024 : (this.dirX[action][this.entityFacing[unit]] < 0 ? -1024 : (this.pixelX - this.currentPixelX > 0 ? -1024 : 1024));
            if (this.pixelX - this.currentPixelX != 0) {
                this.shotVelocityY = this.shotVelocityX * (this.pixelY - this.currentPixelY << 8) / (this.pixelX - this.currentPixelX << 8);
            }
        } else {
            this.shotVelocityY = this.dirY[action][this.entityFacing[unit]] > 0 ? 1024 : (this.dirY[action][this.entityFacing[unit]] < 0 ? -1024 : (this.pixelY - this.currentPixelY > 0 ? -1024 : 1024));
            // This is skipped when dx and dy are both zero, and shotVelocityX then keeps its value from
            // the previous call.
            if (this.pixelY - this.currentPixelY != 0) {
                this.shotVelocityX = this.shotVelocityY * (this.pixelX - this.currentPixelX << 8) / (this.pixelY - this.currentPixelY << 8);
            }
        }
    }

    /**
     * Walks from the active unit's box centre towards entity 0's, 4 pixels per step on the longer
     * axis (128 >> 5), until within 16 pixels on both axes. A tile of type 1, 2, 4 or 5 on the way
     * returns false and sets the unit back to wandering.
     */
    public boolean isPathClear() {
        int vx = 0;
        int vy = 0;
        this.currentPixelX = this.posX[this.activeIndex] + (readCollisionByte(this.currentKind, this.animState, 0) + readCollisionByte(this.currentKind, this.animState, 2) >> 1);
        this.currentPixelY = this.posY[this.activeIndex] + (readCollisionByte(this.currentKind, this.animState, 1) + readCollisionByte(this.currentKind, this.animState, 3) >> 1);
        this.pixelX = this.posX[0] + (readCollisionByte(this.playerKind, this.attackDir, 0) + readCollisionByte(this.playerKind, this.attackDir, 2) >> 1);
        this.pixelY = this.posY[0] + (readCollisionByte(this.playerKind, this.attackDir, 1) + readCollisionByte(this.playerKind, this.attackDir, 3) >> 1);
        if (Math.abs(this.pixelX - this.currentPixelX) > Math.abs(this.pixelY - this.currentPixelY)) {
            vx = this.dirX[this.currentKind][this.entityFacing[this.activeIndex]] > 0 ? 128 : (this.dirX[this.currentKind][this.entityFacing[this.activeIndex]] < 0 ? -128 : (this.pixelX - this.currentPixelX > 0 ? 128 : -128));
            if (this.pixelX - this.currentPixelX != 0) {
                // The << 5 on both sides cancels, so vy is vx scaled by dy / dx: dx 80 and dy 40
                // give 64, a step of 2 pixels.
                vy = vx * (this.pixelY - this.currentPixelY << 5) / (this.pixelX - this.currentPixelX << 5);
            }
        } else {
            vy = this.dirY[this.currentKind][this.entityFacing[this.activeIndex]] > 0 ? 128 : (this.dirY[this.currentKind][this.entityFacing[this.activeIndex]] < 0 ? -128 : (this.pixelY - this.currentPixelY > 0 ? 128 : -128));
            if (this.pixelY - this.currentPixelY != 0) {
                vx = vy * (this.pixelX - this.currentPixelX << 5) / (this.pixelY - this.currentPixelY << 5);
            }
        }
        // Walk the line towards the target and stop at the first blocking tile.
        while (Math.abs(this.pixelX - this.currentPixelX) >= 16 || Math.abs(this.pixelY - this.currentPixelY) >= 16) {
            hitCentreX = MapView.getTileType(this.currentPixelX + 16, this.currentPixelY + 16);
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
            // step. For example, movePower 6 with speedFactor 2 adds 12 per tick, giving one step on
            // the second tick with 8 left over. onSlowTile halves entity 0's gain.
            this.cooldown[this.activeIndex] += this.movePower[this.currentKind] * speedFactor >> (onSlowTile ? 1 : 0);
        } else {
            this.cooldown[this.activeIndex] += this.movePower[this.currentKind];
        }
        // Kind 9 gains another half on top, and runs each axis move twice per step.
        if (this.entityKinds[this.activeIndex] == 9) {
            this.cooldown[this.activeIndex] += this.movePower[this.currentKind] * speedFactor / 2;
        }
        int steps = this.cooldown[this.activeIndex] >> 4;
        if (steps > 0) {
            this.animOffset[this.activeIndex] = (byte)(this.animOffset[this.activeIndex] + 1);
            // Whole steps are taken out and the fraction kept.
            this.cooldown[this.activeIndex] = (byte)(this.cooldown[this.activeIndex] - (steps << 4));
            facing = entityFacing[activeIndex];
            int s = 0;
            while (s < steps) {
                this.moveDir = this.dirX[this.currentKind][facing];
                if (this.moveDir != 0) {
                    this.attacked = true;
                    moveHorizontally();
                    if (this.entityKinds[this.activeIndex] == 9) {
                        moveHorizontally();
                    }
                }
                this.moveDir = this.dirY[this.currentKind][facing];
                if (this.moveDir != 0) {
                    this.attacked = true;
                    moveVertically();
                    if (this.entityKinds[this.activeIndex] == 9) {
                        moveVertically();
                    }
                }
                // The animation advances only on steps that set blocked. For entity 0 under
                // speedFactor 2 it advances only on odd frames.
                if (this.blocked && (this.activeIndex != 0 || speedFactor != 2 || (GameCanvas.tickCounter & 1) != 0)) {
                    this.baseFrame[this.activeIndex] = (byte)(this.baseFrame[this.activeIndex] + 1);
                    if (this.baseFrame[this.activeIndex] >= this.animPeriod[this.currentKind]) {
                        this.baseFrame[this.activeIndex] = 0;
                    }
                }
                ++s;
            }
            return;
        }
        // No step due this tick: blocked is set so callers do not treat it as a failed move.
        this.blocked = true;
    }


    /**
     * Returns 0..bound-1 from the shared rng for the usual draws, so randomInt(100) < 50 passes
     * about half the time; bound must be nonzero.
     */
    public static int randomInt(int bound) {
        return Math.abs(rng.nextInt()) % bound;
    }

    /**
     * This orders entityIds in place for drawing, by posY plus frameOffsetY plus heights. Types
     * 37 to 44, 48 and 50, and off-screen units, keep their slots and are skipped as both left and
     * right operand.
     */
    public void sortUnitsByY() {
        try {
            int outer = 0;
            while (outer < this.unitCount) {
                if (entityKinds[entityIds[outer]] >= 37 && entityKinds[entityIds[outer]] <= 44 || entityKinds[entityIds[outer]] == 48 || entityKinds[entityIds[outer]] == 50 || this.isOffScreen(entityIds[outer])) {
                    ++outer;
                    continue;
                }
                // Exchange sort: each outer position ends holding the smallest bottom among the
                // later sortable entries, comparing every pair, so the cost grows with the square
                // of unitCount.
                int inner = outer + 1;
                while (inner < this.unitCount) {
                    if (entityKinds[entityIds[inner]] >= 37 && entityKinds[entityIds[inner]] <= 44 || entityKinds[entityIds[inner]] == 48 || entityKinds[entityIds[inner]] == 50 || this.isOffScreen(entityIds[inner])) {
                        ++inner;
                        continue;
                    }
                    int frameA = getFrameIndex(entityIds[outer]);
                    int frameB = getFrameIndex(entityIds[inner]);
                    // Kinds 25 and 26 are measured with frame 0 whatever their baseFrame.
                    if (entityKinds[entityIds[outer]] == 25) {
                        frameA = 0;
                    }
                    if (entityKinds[entityIds[inner]] == 25) {
                        frameB = 0;
                    }
                    if (entityKinds[entityIds[outer]] == 26) {
                        frameA = 0;
                    }
                    if (entityKinds[entityIds[inner]] == 26) {
                        frameB = 0;
                    }
                    short heightA = kindSprites[entityKinds[entityIds[outer]]].heights[frameA];
                    short heightB = kindSprites[entityKinds[entityIds[inner]]].heights[frameB];
                    if (this.posY[this.entityIds[outer]] + kindSprites[entityKinds[entityIds[outer]]].frameOffsetY[frameA] + heightA > this.posY[this.entityIds[inner]] + kindSprites[entityKinds[entityIds[inner]]].frameOffsetY[frameB] + heightB) {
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


  /**
   * Draws entities in entityIds order after sortUnitsByY, in two passes: kinds 40, 42 and 50
   * first, then every kind while rebuilding the cellOccupants grid. The hover hint, item name,
   * floating labels and level-up banner are drawn on top.
   */
  public void drawLevel(Graphics g) {

    viewX = GameCanvas.mapView.scrollX;
    viewY = GameCanvas.mapView.scrollY;

    // Cells are cleared and refilled below, so the grid matches this call's screen positions.
    for (int i = 0; i < 40; i++) {
      cellCounts[i] = 0;
    }
    sortUnitsByY();
    for (int i = 0; i < unitCount; i++) {

      int idx = entityIds[i];
      int sx = posX[idx] - viewX;
      int sy = posY[idx] - viewY;
      // Kinds 0 and 39 are drawn wherever they are; kind 47 skips only the x test.
      if ((sy <= 204 && sy >= -32) || entityKinds[idx] == 39 || entityKinds[idx] == 0) {
        if ((sx >= -32 && sx <= 176) || entityKinds[idx] == 47 || entityKinds[idx] == 39 || entityKinds[idx] == 0) {
          if ((entityKinds[idx] == 40)) {
            // Kind 40 has two frames per chapter, the second while its timer runs.
            kindSprites[40].frame = (GameCanvas.chapter - 1) * 2;
            if ((animOffset[idx] > 0)) {
              kindSprites[40].frame++;
            }
            kindSprites[40].setPosition(sx, sy);
            kindSprites[40].drawAvoidingTiles(g);
          }
          if (entityKinds[idx] == 42) {
            kindSprites[42].setPosition(sx, sy);
            kindSprites[42].frame = baseFrame[idx] + ((GameCanvas.chapter - 1) * 2);
            kindSprites[42].drawFrame(g);
          }
          if (entityKinds[idx] == 50) {
            GameCanvas.frameSprite.setPosition((short) sx, (short) sy);
            GameCanvas.frameSprite.frame = 3;
            GameCanvas.frameSprite.drawFrame(g);
          }
        }
      }
    }
    for (int i = 0; i < unitCount; i++) {

      int idx = entityIds[i];
      int sx = posX[idx] - viewX;
      int sy = posY[idx] - viewY;
      if ((sy <= 204 && sy >= -32) || entityKinds[idx] == 39 || entityKinds[idx] == 0) {
        if ((sx >= -32 && sx <= 176) || entityKinds[idx] == 47 || entityKinds[idx] == 39 || entityKinds[idx] == 0) {
          // Only kinds below 29 enter the grid; one outside the 5x5 area gets cell 0 but is not
          // listed anywhere.
          if (entityKinds[idx] < 29) {
            // Register the entity in its cell of the 5x5 grid and in the neighbouring cells.
            int gridX = sx >> 5;
            // The grid row comes from the sprite's bottom: screen y plus frame height, in 32-pixel
            // cells.
            int gridY = ((sy + kindSprites[entityKinds[idx]].heights[getFrameIndex(idx)])) >> 5;
            int cellIdx = gridY * 5 + gridX;
            if ((gridX <= -1) || (gridY <= -1) || gridX >= 5 || gridY >= 5) {
              entityCellIndex[idx] = 0;
            } else {
              entityCellIndex[idx] = cellIdx;
              cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
              cellCounts[cellIdx]++;
              // Visits the neighbours in order left, upper-left, up, upper-right, right,
              // lower-right, down and lower-left, skipping those outside the grid.
              cellIdx--;
              if (gridX > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx -= 5;
              if (gridX > 0 && gridY > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx++;
              if (gridY > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx++;
              if (gridY > 0 && gridX < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx += 5;
              if (gridX < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx += 5;
              if (gridX < 4 && gridY < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx--;
              if (gridY < 4) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
              cellIdx--;
              if (gridY < 4 && gridX > 0) {
                cellOccupants[cellIdx][cellCounts[cellIdx]] = (byte) idx;
                cellCounts[cellIdx]++;
              }
            }
          }
          byte type = entityKinds[idx];
          switch (type) {
            case 0:
              kindSprites[type].setPosition((short) (sx), (short) (sy));
              kindSprites[type].frame = getFrameIndex(idx);
              kindSprites[type].drawAvoidingTiles(g);

              // slotData[0][0] of -1 means no overlay. Otherwise slotData[0][1] must be 0..7 to
              // index weaponSprites.
              if ((slotData[0][0] != -1)) {
                weaponSprites[slotData[0][1]].setPosition((short) (sx), (short) (sy));
                weaponSprites[slotData[0][1]].frame = getFrameIndex(idx);
                weaponSprites[slotData[0][1]].drawAvoidingTiles(g);
              }
              // Also writes the buff's name in white at (10, 10).
              if ((activeBuff > -1)) {
                buffSprite.setPosition((short) (sx + readCollisionByte(type, getFrameIndex(idx), 0)) - 4,
                    (short) (sy + readCollisionByte(type, getFrameIndex(idx), 1)));
                buffSprite.frame = 0;
                buffSprite.drawAvoidingTiles(g);
                g.setClip(0, 0, 176, 204);
                GameCanvas.drawShadowText(g, GameCanvas.buffPotionNames[activeBuff], 10, 10, Graphics.TOP | Graphics.LEFT, 16777215, 0);
              }
              if (((playerHeld))) {
                kindSprites[36].setPosition((short) (sx + readCollisionByte(type, getFrameIndex(idx), 0)) - 2,
                    (short) (sy + readCollisionByte(type, getFrameIndex(idx), 1) + 5));
                kindSprites[36].frame = 2;
                kindSprites[36].drawAvoidingTiles(g);
              }
              if (((trapMarked))) {
                trapMarkSprite.setPosition((short) (sx + readCollisionByte(type, getFrameIndex(idx), 0)),
                    (short) (sy + readCollisionByte(type, getFrameIndex(idx), 1)));
                trapMarkSprite.frame = GameCanvas.chapter - 1;
                trapMarkSprite.drawAvoidingTiles(g);
              }
              break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
              kindSprites[type].setPosition((short) sx, (short) sy);
              kindSprites[type].frame = getFrameIndex(idx);
              kindSprites[type].drawAvoidingTiles(g);
              break;
            case 8:
              kindSprites[type].setPosition((short) sx, (short) sy);
              kindSprites[type].frame = getFrameIndex(idx);
              kindSprites[type].drawAvoidingTiles(g);
              // Centres a 20-pixel bar on the frame, using widths as the horizontal extent. A
              // frame of 32 gives an offset of 6.
              int barWidth = 20;
              int barLeft = (kindSprites[type].x
                  + kindSprites[type].frameOffsetX[kindSprites[type].frame]
                  + ((kindSprites[type].widths[kindSprites[type].frame] - barWidth) / 2));
              int barTop = (sy + 5);

              // The bar fills 20 * hitPoints / 500 pixels, so 500 hit points fill it.
              int fillWidth2 = ((barWidth * hitPoints[idx]) / 500);

              g.setColor(16711680);
              g.fillRect(barLeft + fillWidth2, barTop, barWidth - fillWidth2, 2);
              g.setColor(65280);
              g.fillRect(barLeft, barTop, fillWidth2, 2);

              break;
            case 9:
              // Kind 9 is drawn between two kind 37 overlays whose frames run in opposite
              // directions.
              kindSprites[37].setPosition((short) sx + 12, (short) sy + 22);
              kindSprites[37].frame = 5 - animFrame;
              kindSprites[37].drawAvoidingTiles(g);

              kindSprites[type].setPosition((short) sx, (short) sy);
              kindSprites[type].frame = getFrameIndex(idx);
              kindSprites[type].drawAvoidingTiles(g);

              kindSprites[37].setPosition((short) sx + 2, (short) sy + 22);
              kindSprites[37].frame = animFrame;
              kindSprites[37].drawAvoidingTiles(g);

              animFrame++;
              if ((animFrame > 5)) {
                animFrame = 0;
              }

              barWidth = 20;
              barLeft = (kindSprites[type].x
                  + kindSprites[type].frameOffsetX[kindSprites[type].frame]
                  + ((kindSprites[type].widths[kindSprites[type].frame] - barWidth) / 2));
              barTop = (sy - 2);

              int bossFill = ((barWidth * barProgress) / 250);

              g.setClip(0, 0, 176, 204);
              g.setColor(12303104);
              g.fillRect(barLeft + bossFill, barTop, barWidth - bossFill, 2);
              g.setColor(16777215);
              g.fillRect(barLeft, barTop, bossFill, 2);

              barTop -= 4;

              // The lower of the two bars in screen order shows hitPoints against 1000.
              bossFill = ((barWidth * hitPoints[idx]) / 1000);

              g.setColor(16711680);
              g.fillRect(barLeft + bossFill, barTop, barWidth - bossFill, 2);
              g.setColor(65280);
              g.fillRect(barLeft, barTop, bossFill, 2);

              break;
            case 14:
            case 27:
            case 25:
              kindSprites[type].setPosition(sx, sy);
              kindSprites[type].frame = baseFrame[idx];
              kindSprites[type].drawAvoidingTiles(g);
              break;
            case 28:
              kindSprites[type].setPosition(sx, sy);
              kindSprites[type].frame = baseFrame[idx];
              kindSprites[type].drawAvoidingTiles(g);
              g.setClip(0, 0, 176, 204);
              if (((inHealingZone))) {
                if ((GameCanvas.tickCounter & 3) == 0) {
                  g.setColor(16776960);

                } else {
                  g.setColor(16711680);
                }
                g.setFont(GameCanvas.smallFont);
                g.drawString(GameCanvas.messages[117], sx + 16, sy - 5, Graphics.BOTTOM | Graphics.HCENTER);
              }
              break;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 49:
              kindSprites[type].setPosition((short) sx, (short) sy);
              kindSprites[type].frame = baseFrame[idx];
              kindSprites[type].drawFrame(g);

              if ((type != 24)) {
                g.setFont(GameCanvas.titleFont);
                String str = "";

                int nameOffsetX = 0;
                // Type 20 shows labelNames[10] until inTown, then labelNames[5] like the others.
                // Types 15..24 map to labelNames[0..9], so labelNames needs at least 11 entries.
                if ((type == 20) && !inTown) {
                  str = labelNames[10];
                  // Centred between the two horizontal offsets from readCollisionByte. Values 4 and 28
                  // give 16.
                  nameOffsetX = (readCollisionByte(type, baseFrame[idx], 2)
                      + readCollisionByte(type, baseFrame[idx], 0)) >> 1;
                } else if ((type != 49)) {
                  str = labelNames[type - 15];
                  nameOffsetX = (readCollisionByte(type, baseFrame[idx], 2)
                      + readCollisionByte(type, baseFrame[idx], 0))
                      >> 1;
                } else {
                  str = labelNames[9];
                  nameOffsetX = 10;
                }

                GameCanvas.drawShadowText(g, str, sx + nameOffsetX, sy - 5, Graphics.BOTTOM | Graphics.HCENTER, 16776960,
                    0);
              }
              // A blinking "!" marks entities that still have something to offer.
              switch (type) {
                case 15:
                  // The "!" is hidden only when every condition here holds in town; otherwise it
                  // is drawn.
                  if (GameCanvas.questFlags[0][4]
                      && (!GameCanvas.unlockedLevels[1][0]
                          && !GameCanvas.unlockedLevels[1][1]
                          && !GameCanvas.unlockedLevels[1][2]
                          && !GameCanvas.unlockedLevels[1][3]
                          || GameCanvas.questFlags[0][5])
                      && (!GameCanvas.unlockedLevels[1][0]
                          && !GameCanvas.unlockedLevels[1][1]
                          && !GameCanvas.unlockedLevels[1][2]
                          && !GameCanvas.unlockedLevels[1][3]
                          || GameCanvas.questFlags[0][3])
                      && !GameCanvas.consumeEntry(8, 0, false)
                      && inTown) {
                    break;
                  }
                  GameCanvas.drawShadowText(g, "!",
                      sx
                          + ((readCollisionByte(type, baseFrame[idx], 2)
                              + readCollisionByte(type, baseFrame[idx], 0))
                              >> 1),
                      sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                      (GameCanvas.tickCounter & 3) == 0 ? 16711680 : 16776960, 0);
                  break;
                case 16:
                  if (((GameCanvas.unlockedLevels[1][0])
                          || (GameCanvas.unlockedLevels[1][1])
                          || (GameCanvas.unlockedLevels[1][2])
                          || (GameCanvas.unlockedLevels[1][3]))
                              && !GameCanvas.questFlags[10][2]
                          || (GameCanvas.findMaxedSlot() != -1)) {
                    GameCanvas.drawShadowText(g, "!",
                        sx
                            + ((readCollisionByte(type, baseFrame[idx], 2)
                                + readCollisionByte(type, baseFrame[idx], 0))
                                >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((GameCanvas.tickCounter & 3) == 0) ? 16711680 : 16776960, 0);
                    break;
                  }
                  break;
                case 18:
                  if (!GameCanvas.heroDied
                      && GameCanvas.questFlags[1][4]
                      && !GameCanvas.consumeEntry(8, 1, false)
                      && !GameCanvas.consumeEntry(8, 4, false)
                      && (!GameCanvas.questFlags[6][0] || GameCanvas.questFlags[1][3])
                      && inTown) {
                    break;
                  }
                  GameCanvas.drawShadowText(g, "!", sx
                      + ((readCollisionByte(type, baseFrame[idx], 2) + readCollisionByte(type, baseFrame[idx], 0))
                          >> 1),
                      sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((GameCanvas.tickCounter & 3) == 0)
                          ? 16711680
                          : 16776960,
                      0);
                  break;
                case 19:
                  if (!(GameCanvas.questFlags[2][4]
                      && !GameCanvas.consumeEntry(8, 2, false)
                      && (GameCanvas.questKillCount < 10 || !GameCanvas.questFlags[2][3]))) {
                    GameCanvas.drawShadowText(g, "!",
                        sx
                            + ((readCollisionByte(type, baseFrame[idx], 2)
                                + readCollisionByte(type, baseFrame[idx], 0))
                                >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((GameCanvas.tickCounter & 3) == 0) ? 16711680 : 16776960, 0);
                  }
                  break;
                case 49:
                  if (!GameCanvas.questFlags[9][0]) {
                    GameCanvas.drawShadowText(g, "!", sx + 10, sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((GameCanvas.tickCounter & 3) == 0) ? 16711680 : 16776960, 0);
                  }
                  break;
                case 20:
                  if ((inTown && (!GameCanvas.questFlags[3][2] || GameCanvas.consumeEntry(8, 3, false)))
                      || (!inTown)
                          && ((GameCanvas.announcedStage != GameCanvas.stage)
                              || ((GameCanvas.killCount - GameCanvas.paidKillCount) >= 10))) {
                    GameCanvas.drawShadowText(g, "!",
                        sx + ((readCollisionByte(type, baseFrame[idx], 2)
                            + readCollisionByte(type, baseFrame[idx], 0)) >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER,
                        ((GameCanvas.tickCounter & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
                case 17:

                  break;
                case 21:
                  // Reads as !questFlags[4][3] || (questFlags[4][1] && !questFlags[4][2]). In the x
                  // expression + binds before >>, giving the same midpoint as the other cases.
                  if (!((GameCanvas.questFlags[4][3])) || GameCanvas.questFlags[4][1] && !GameCanvas.questFlags[4][2]) {
                    GameCanvas.drawShadowText(g, "!",
                        sx + (readCollisionByte(type, baseFrame[idx], 2)
                            + readCollisionByte(type, baseFrame[idx], 0) >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((GameCanvas.tickCounter & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
                case 22:
                  if (!((GameCanvas.questFlags[5][0])) || !inTown) {
                    GameCanvas.drawShadowText(g, "!", sx
                        + ((readCollisionByte(type, baseFrame[idx], 2) + readCollisionByte(type, baseFrame[idx], 0))
                            >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((GameCanvas.tickCounter & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
                case 23:
                  if (!((GameCanvas.questFlags[6][3])) || GameCanvas.questFlags[6][2]) {
                    GameCanvas.drawShadowText(g, "!",
                        sx + (readCollisionByte(type, baseFrame[idx], 2)
                            + readCollisionByte(type, baseFrame[idx], 0) >> 1),
                        sy - 20, Graphics.BOTTOM | Graphics.HCENTER, ((GameCanvas.tickCounter & 3) == 0)
                            ? 16711680
                            : 16776960,
                        0);
                  }
                  break;
              }
              break;
            case 47:
              // Left end, one middle piece per count, right end.
              kindSprites[type].setPosition(sx, sy);
              kindSprites[type].frame = 0;
              kindSprites[type].drawFrame(g);
              for (int i2 = 0; i2 < enemyLives[idx]; i2++) {
                kindSprites[type].setPosition(sx + (i2 + 1) * 16, sy);
                kindSprites[type].frame = 1;
                kindSprites[type].drawFrame(g);
              }
              kindSprites[type].setPosition(sx + (enemyLives[idx] + 1) * 16, sy);
              kindSprites[type].frame = 2;
              kindSprites[type].drawFrame(g);
              break;
            case 30:
            case 26:
            case 29:
              kindSprites[type].setPosition((short) sx, (short) sy);
              kindSprites[type].frame = 0;
              kindSprites[type].drawAvoidingTiles(g);
              break;
            case 38:
            case 44:
            case 37:
              kindSprites[type].setPosition(sx, sy);
              kindSprites[type].frame = baseFrame[idx];
              kindSprites[type].drawAvoidingTiles(g);
              break;
            // A parked kind 36 (phase 6) is not drawn here; playerHeld draws it over entity 0
            // instead.
            case 36:
              if (((type == 36))) {
                if (((enemyPhase[idx] == 6))) {
                  break;
                }
              }

            case 35:
            case 32:
            case 31:
            case 34:
            case 33:
              kindSprites[type].setPosition((short) sx, (short) sy);
              kindSprites[type].frame = baseFrame[idx];
              kindSprites[type].drawAvoidingTiles(g);
              break;
            case 39:
              // Far end, middle pieces, then near end, laid out horizontally or vertically.
              kindSprites[39].frame = animOffset[idx] + 12 * entityFacing[idx] + 8;
              kindSprites[39].setPosition(sx + (entityFacing[idx] == 0 ? damageTaken[idx] : 0) * 16,
                  sy + (entityFacing[idx] == 0 ? 0 : damageTaken[idx]) * 16);
              kindSprites[39].drawAvoidingTiles(g);
              for (int i2 = cooldown[idx] + 1; i2 < damageTaken[idx]; i2++) {
                kindSprites[39].frame = animOffset[idx] + 12 * entityFacing[idx] + 4;
                kindSprites[39].setPosition(sx + (entityFacing[idx] == 0 ? i2 : 0) * 16,
                    sy + (entityFacing[idx] == 0 ? 0 : i2) * 16);
                kindSprites[39].drawAvoidingTiles(g);
              }
              kindSprites[39].frame = animOffset[idx] + 12 * entityFacing[idx];
              kindSprites[39].setPosition(sx + (entityFacing[idx] == 0 ? cooldown[idx] : 0) * 16,
                  sy + (entityFacing[idx] == 0 ? 0 : cooldown[idx]) * 16);
              kindSprites[39].drawAvoidingTiles(g);
              break;
            case 43:
              // Kind 43 is invisible in phase 0 and shows frames 0 and 1 (plus 4 per chapter) in
              // phases 1 and 2; kind 48 uses frames 2 and 3 of the same sprite.
              freeLabel = animOffset[idx] >> 4;
              if (freeLabel > 0) {
                kindSprites[43].setPosition(sx, sy);
                kindSprites[43].frame = freeLabel - 1 + (GameCanvas.chapter - 1) * 4;
                kindSprites[43].drawAvoidingTiles(g);
              }
              break;
            case 45:
              kindSprites[type].setPosition((short) sx, (short) sy);
              kindSprites[type].frame = baseFrame[idx];
              kindSprites[type].drawFrame(g);
              break;

            case 46:
              kindSprites[type].setPosition(sx, sy);
              kindSprites[type].frame = 0;
              kindSprites[type].drawFrame(g);

              break;
            case 48:
              freeLabel = animOffset[idx] >> 4;
              if (freeLabel > 0) {
                kindSprites[43].setPosition(sx, sy);
                kindSprites[43].frame = freeLabel + 1 + (GameCanvas.chapter - 1) * 4;
                kindSprites[43].drawAvoidingTiles(g);
              }
              break;
            default:
              break;
          }
        }
      }
    }
    g.setClip(0, 0, 176, 204);

    if (((hoverSlot > -1) || (hoverSprite > -1))) {
      if ((GameCanvas.tickCounter & 3) == 0) {
        g.setColor(16776960);
      } else {
        g.setColor(16711680);
      }
      g.setFont(GameCanvas.smallFont);
      g.drawString(GameCanvas.messages[44], posX[0] + 20
          - viewX, posY[0] + 20
          - viewY, Graphics.BOTTOM | Graphics.HCENTER);
    }
    if ((focusIndex > -1)) {
      g.setClip(0, 0, 176, 204);
      if ((GameCanvas.tickCounter & 3) == 0) {
        g.setColor(16776960);

      } else {
        g.setColor(16711680);
      }
      g.setFont(GameCanvas.smallFont);
      g.drawString(GameCanvas.messages[45],
          posX[0] + kindSprites[entityKinds[0]].frameOffsetX[getFrameIndex(0)]
              + (kindSprites[entityKinds[0]].widths[getFrameIndex(0)] >> 1) - viewX,
          posY[0] + kindSprites[entityKinds[0]].frameOffsetY[getFrameIndex(0)] - 15
              - viewY,
          Graphics.TOP | Graphics.HCENTER);
    }
    if (currentSlot > -1) {
      String s = null;
      g.setClip(0, 0, 176, 204);
      g.setFont(GameCanvas.smallFont);
      // enemyPhase of currentSlot must index GameCanvas.rarityColors.
      g.setColor(GameCanvas.rarityColors[enemyPhase[currentSlot]]);
      // enemyLives is the item category and enemyOwner the packed band and subtype; category 9
      // shows the same coin value pickUpItem adds.
      switch ((enemyLives[currentSlot])) {
        case 0:
          String baseName = "";
          // A low nibble below 4 takes the name from swordQualityNames, otherwise from staffQualityNames.
          if (((enemyOwner[currentSlot] & 0xF) < 4)) {
            baseName = GameCanvas.swordQualityNames[(enemyOwner[currentSlot] & 0xF0) >> 4];
          } else {
            baseName = GameCanvas.staffQualityNames[(enemyOwner[currentSlot] & 0xF0) >> 4];
          }

          s = "" + baseName + " "
              + GameCanvas.weaponNames[enemyOwner[currentSlot] & 0xF];
          break;
        case 1:
          s = "" + GameCanvas.armorQualityNames[(enemyOwner[currentSlot] & 0xF0) >> 4] + " "
              + GameCanvas.armorNames[enemyOwner[currentSlot] & 0xF];
          break;
        case 2:
          s = GameCanvas.messages[50];
          break;
        case 3:
          s = GameCanvas.messages[51];
          break;
        case 4:
          s = GameCanvas.messages[46];
          break;
        case 5:
          s = GameCanvas.messages[52];
          break;
        case 6:
          s = ((GameCanvas.buffPotionNames[enemyOwner[currentSlot] & 0xF] + GameCanvas.messages[47]));
          break;
        case 7:
          s = GameCanvas.herbNames[enemyOwner[currentSlot] & 0xF];
          break;
        case 8:
          s = GameCanvas.questItemNames[enemyOwner[currentSlot] & 0xF];
          break;
        case 9:
          s = GameCanvas.messages[49] + ((enemyOwner[currentSlot] & 0xFF) + ((animOffset[currentSlot] & 0xFF) << 8));
          break;
        case 10:
          s = GameCanvas.messages[168];
          break;
      }
      g.drawString(s,
          posX[0] + kindSprites[entityKinds[0]].frameOffsetX[getFrameIndex(0)]
              + (kindSprites[entityKinds[0]].widths[getFrameIndex(0)] >> 1) - viewX,
          posY[0] + kindSprites[entityKinds[0]].frameOffsetY[getFrameIndex(0)] - 15
              - viewY,
          Graphics.TOP | Graphics.HCENTER);
    }

    // Floating labels rise 2 pixels per frame, drawn with a black shadow.
    for (int i = 0; i < 20; i++) {
      // Each label lasts 10 draws and rises 2 pixels each, 20 pixels in all.
      if ((bitmaskBuffer[i] > 0)) {
        bitmaskBuffer[i]--;
        g.setClip(0, 0, 176, 204);
        g.setFont(GameCanvas.bodyFont);
        labelY[i] -= 2;
        g.setColor(0);
        g.drawString(labelTexts[i], labelX[i] + 1, labelY[i] + 1, Graphics.BOTTOM | Graphics.HCENTER);
        // labelColors holds each floating label's colour.
        g.setColor(labelColors[i]);
        g.drawString(labelTexts[i], labelX[i], labelY[i], Graphics.BOTTOM | Graphics.HCENTER);

      }
    }

    g.setClip(0, 0, 176, 204);

    if (((tickCount > 0))) {
      // The banner counts itself up here. Starting at 1 it shows for 99 frames, then stays at 100
      // and is not drawn until tickCount is set back.
      if ((tickCount < 100)) {
        tickCount++;
        if ((GameCanvas.tickCounter & 1) == 0) {
          g.setColor(16733184);

        } else {
          g.setColor(16776960);
        }
        g.setFont(GameCanvas.titleFont);
        g.drawString(GameCanvas.messages[53], 88, 88, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
  }


    /**
     * Generates an item and drops it at the kind 26 in slot focusIndex, then pushes the container
     * 16 pixels away from entity 0 and marks it used with enemyPhase 1.
     */
    public void openContainer()
    {
        generateItem((byte) 0);
        dropItem(focusIndex, false);

        if (posX[0] + readCollisionByte(playerKind, (short) attackDir, 0) < posX[focusIndex] + 4)
            posX[focusIndex] += 16;
        else
            posX[focusIndex] -= 16;

        enemyPhase[focusIndex] = 1;
    }

    /**
     * Drops a freshly generated item at dropIndex 52 times in 100.
     */
    public void maybeDropLoot(int dropIndex)
    {
        if (randomInt(100) < 52)
        {
            generateItem((byte) 0);
            dropItem(dropIndex, false);
        }
    }

    /**
     * Tier 0..3 with chances 50, 25, 15 and 10 in 100.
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

    public void rollRarity()
    {
        // trainingLevel / 5 uses integer division. For example, trainingLevel = 25 adds 5: roll < 15 gives
        // rarity 2, roll < 40 gives rarity 1, otherwise rarity 0.
        int roll = randomInt(100);

        if (roll < 10 + trainingLevel / 5)
            itemBytes[4] = 2;

        else if (roll < 30 + 2 * (trainingLevel / 5))
            itemBytes[4] = 1;

        else
            itemBytes[4] = 0;
    }

    /**
     * Fills itemBytes and curEffects/curValues for a new item. genType 0 rolls freely, 1 keeps to
     * categories 0 and 1, 2 gives category 5, 3..7 build a category 8 entry and return, and 8 or
     * more picks one of categories 0..3 with rarity 1 or 2.
     */
    public void generateItem(byte genType)
    {
        int diceRoll = 0;
        int value = 0;
        int slotCount = 0;
        int bonusFlag = 0;

        //reset bonus status
        itemBytes[9] = 0;

        //normal spawn roulette
        if (genType == 0)
        {
            diceRoll = randomInt(100);
        }
        //chain spawning
        else if (genType == 1)
        {
            // Restricts diceRoll to 40..72 (if randomInt(n) yields 0..n-1), so chain spawns only
            // produce category 0 or 1.
            diceRoll = randomInt(33) + 40;
        }
        //fixed roll
        else if (genType == 2)
        {
            diceRoll = 98;
        }
        else if (genType >= 3 && genType <= 7)
        {
            // This path returns before the level and effect steps, so itemBytes[8], curEffects
            // and curValues keep their previous values.
            itemBytes[0] = 8;
            itemBytes[1] = (byte) (genType - 3);
            itemBytes[2] = 0;
            itemBytes[4] = 3;

            itemBytes[3] = (byte) ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage);
            GameCanvas.questItemTimer = 12;
            return;
        }
        else if (genType >= 8)
        {
            // Each fixed diceRoll sits at the top of its band. 57 gives category 0, 72 gives 1, 76
            // gives 2 and 80 gives 3. The rarity is then forced to 1 or 2 below.
            bonusFlag = 1;

            if (randomInt(3) == 0)
                diceRoll = 57;
            else if (randomInt(2) == 0)
                diceRoll = 72;
            else if (randomInt(2) == 0)
                diceRoll = 76;
            else
                diceRoll = 80;
        }


        //determine level
        if (itemBytes[0] < 4)
        {
            // The branches below have not yet written itemBytes[0] in this call, so this test
            // sees the category left by the previously generated item.
            if (genType == 1)
            {
                itemBytes[8] = (byte) (level - 6 + randomInt(13));
            }
            else
            {
                itemBytes[8] = (byte) (level - randomInt(5));
            }

            if (itemBytes[8] <= 0)
                itemBytes[8] = 1;
        }


        // Roll bands: below 40 category 9, 40..57 category 0, 58..72 category 1, 73..76 category
        // 2, 77..80 category 3, 81..86 category 4, 87..94 category 6, and 95 up category 5.
        if (diceRoll < 40)
        {
            itemBytes[0] = 9;
            // The value uses the stage index (chapter - 1) * 10 + stage. It is split into a low
            // byte in itemBytes[1] and a high byte in itemBytes[3]. For example, chapter 2,
            // stage 3 gives index 13; then (20 + 10) * 13 + 5 = 395, stored as low 0x8B and high
            // 1.
            hitCentreX = (20 + randomInt(31)) * ((GameCanvas.chapter - 1) * 10 + GameCanvas.stage) + randomInt(10);
            itemBytes[1] = (byte) (hitCentreX & 0x00FF);
            itemBytes[2] = 0;
            itemBytes[4] = 0;
            itemBytes[3] = (byte) ((hitCentreX & 0xFF00) >> 8);
        }
        else if (diceRoll < 58)
        {
            itemBytes[0] = 0;
            itemBytes[9] = GameCanvas.randomBonus();
            // Level band is (required level - 1) / 10, capped at 7; level 25 gives band 2.
            itemBytes[3] = (byte) ((itemBytes[8] - 1) / 10);

            if (itemBytes[3] > 7)
                itemBytes[3] = 7;

            itemBytes[1] = (byte) randomInt(8);

            diceRoll = randomInt(102);

            // With diceRoll below 4, the first threshold (28) always matches, so only band 0 comes
            // from table A. Types 4 to 101 use table B: under 40 is band 0, under 70 is band 1,
            // and the rest is band 2.
            if (diceRoll < 4)
            {
                for (byte i = 0; i < 8; i++)
                {
                    if (diceRoll < bandThresholdsA[i])
                    {
                        itemBytes[2] = i;
                        break;
                    }
                }
            }
            else
            {
                for (byte i = 0; i < 3; i++)
                {
                    if (diceRoll < bandThresholdsB[i])
                    {
                        itemBytes[2] = i;
                        break;
                    }
                }
            }

            itemBytes[5] = baseValues[itemBytes[1]][itemBytes[3]];
            itemBytes[5] = (byte) (itemBytes[5] * factorsTwo[itemBytes[2] + (itemBytes[1] < 4 ? 0 : 8)] / 100);

            if (itemBytes[5] <= 0)
                itemBytes[5] = 1;

            itemBytes[6] = altValues[itemBytes[1]][itemBytes[3]];
            itemBytes[6] = (byte) (itemBytes[6] * factorsTwo[itemBytes[2] + (itemBytes[1] < 4 ? 0 : 8)] / 100);

            // Byte 6 is kept at least 2 above byte 5.
            if (itemBytes[6] <= itemBytes[5])
                itemBytes[6] = (byte) (itemBytes[5] + 2);

            itemBytes[7] = (byte) (randomInt(2) + moveCosts[itemBytes[1]]);

            rollRarity();
        }
        else if (diceRoll < 73)
        {
            itemBytes[9] = GameCanvas.randomBonus();
            itemBytes[0] = 1;
            itemBytes[3] = (byte) ((itemBytes[8] - 1) / 10);

            if (itemBytes[3] > 7)
                itemBytes[3] = 7;

            // Armour subtype 0..3.
            itemBytes[1] = (byte) randomInt(4);

            diceRoll = randomInt(99);

            // The last threshold is 99 and diceRoll is drawn from randomInt(99), so a band is always
            // assigned. The 6 thresholds match the 6 entries of factorTable.
            for (byte i = 0; i < 6; i++)
            {
                if (diceRoll < bandThresholdsC[i])
                {
                    itemBytes[2] = i;
                    break;
                }
            }

            itemBytes[5] = armourTable[itemBytes[1]][itemBytes[3]];
            itemBytes[5] = (byte) (itemBytes[5] * factorTable[itemBytes[2]] / 100);

            itemBytes[6] = 0;

            rollRarity();
        }
        else if (diceRoll < 77)
        {
            itemBytes[0] = 2;
            itemBytes[8] = 1;
            itemBytes[1] = 0;
            itemBytes[2] = 0;

            // Rarity 2 one time in 4, otherwise 1.
            value = randomInt(40);

            if (value < 10)
                itemBytes[4] = 2;
            else
                itemBytes[4] = 1;

            itemBytes[3] = 0;
        }
        else if (diceRoll < 81)
        {
            itemBytes[0] = 3;
            itemBytes[8] = 1;
            itemBytes[1] = 0;
            itemBytes[2] = 0;

            value = randomInt(40);

            if (value < 10)
                itemBytes[4] = 2;
            else
                itemBytes[4] = 1;

            itemBytes[3] = 0;
        }
        else if (diceRoll < 87)
        {
            itemBytes[0] = 4;
            // Subtype 2 at 15 in 100, 1 at 15, 0 at 70.
            int roll = randomInt(100);

            if (roll < 15)
            {
                itemBytes[1] = 2;
            }
            else if (roll < 30)
            {
                itemBytes[1] = 1;
            }
            else
            {
                itemBytes[1] = 0;
            }

            itemBytes[2] = 0;

            itemBytes[8] = 1;

            itemBytes[4] = 0;

            itemBytes[3] = 0;
        }
        else if (diceRoll < 95)
        {
            itemBytes[0] = 6;
            // Subtype 0..6.
            itemBytes[1] = (byte) randomInt(7);
            itemBytes[2] = 0;
            itemBytes[8] = 1;
            itemBytes[4] = 0;
            itemBytes[3] = 0;
        }
        else
        {
            itemBytes[0] = 5;
            itemBytes[1] = 0;
            itemBytes[2] = 0;
            itemBytes[8] = 1;
            itemBytes[4] = 0;
            itemBytes[3] = 0;
        }

        if (bonusFlag == 1)
        {
            if (randomInt(2) == 0)
                itemBytes[4] = 1;
            else
                itemBytes[4] = 2;
        }

        // Rarity 1 gets 2 effect slots and rarity 2 gets 3. Fresh arrays are made per item because
        // dropItem stores these references directly.
        if (itemBytes[4] > 0)
        {
            if (itemBytes[4] == 1)
            {
                slotCount = 2;
            }
            else if (itemBytes[4] == 2)
            {
                slotCount = 3;
            }

            curEffects = new byte[slotCount];
            curValues = new byte[slotCount];

            hitCentreX = 0;

            // hitCentreX and hitCentreY are fields reused here as loop counters, so any hit centre
            // they held is overwritten by generating an item.
            while (hitCentreX < slotCount)
            {
                int flag = 0;
                // drawCount counts draws. The search gives up after 101 of them, and the last
                // effect drawn is then kept even if an earlier slot already has it.
                int drawCount = 0;

                // pick an effect not yet used on this item, giving up after 100 tries
                while (flag == 0 && drawCount <= 100)
                {
                    drawCount++;
                    diceRoll = randomInt(11);
                    hitCentreY = 0;
                    flag = 1;

                    for (; hitCentreY < hitCentreX; hitCentreY++)
                    {
                        if (curEffects[hitCentreY] == diceRoll)
                        {
                            flag = 0;
                            break;
                        }
                    }
                }

                curEffects[hitCentreX] = (byte) diceRoll;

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
                        // Scales statValues[4] by 10% per tier step. For example, with statValues[4] =
                        // 200 and tier 1, the value is 200 * 2 * 10 / 100 = 40.
                        value = statValues[4] * (rollTier() + 1) * 10 / 100;
                        break;

                    // This continue applies to the outer slot loop, not the switch. The store and
                    // the hitCentreX increment are skipped, so the same slot is drawn again.
                    // Effect 5 never lands on a category 0 item.
                    case 5:
                        // re-roll this slot
                        if (itemBytes[0] == 0)
                            continue;

                        value = rollTier() + 1;
                        break;

                    // Same re-draw as above. Effect 6 never lands on a category 1 item.
                    case 6:
                        // re-roll this slot
                        if (itemBytes[0] == 1)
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
                        value = rollTier() * 5 + 10;
                        break;

                }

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

    /**
     * Places a kind 29 entity near slot index, holding either the backpack row under the list
     * cursor (fromInventory) or itemBytes with curEffects. If 50 attempts find no spot clear of
     * walls and other drops, nothing is dropped.
     */
    public void dropItem(int index, boolean fromInventory)
    {
        byte type;
        int x, y;
        int offsetX = 1;
        int offsetY = 0;
        int n;
        if (fromInventory == true)
        {
            if (slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == -1
                    || slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == 10)
                return;
        }

        int curTileIndex = 0;
        int dropFrame = getFrameIndex(index);

        type = entityKinds[index];

        // Kind 25 drops 4 pixels past its right edge, kind 24 20 pixels below its position, others
        // at the frame's centre.
        if (entityKinds[index] == 25)
            x = posX[index] + kindSprites[type].frameOffsetX[dropFrame] + kindSprites[type].widths[dropFrame] + 4;
        else
            x = posX[index] + kindSprites[type].frameOffsetX[dropFrame] + (kindSprites[type].widths[dropFrame] >> 1);

        int col = x >> 4;

        if (entityKinds[index] == 24)
            y = posY[index] + 20;
        else
            y = posY[index] + kindSprites[type].frameOffsetY[dropFrame] + (kindSprites[type].heights[dropFrame] >> 1);

        int row = y >> 4;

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

            // Tile types 1 and 2 at the point or 16 pixels right of it count as walls; the spot
            // then moves a tile at a time in a fixed left, right, up and down pattern.
            if (MapView.getTileType(x + 16, y + 16) == 2
                    || MapView.getTileType(x + 32, y + 16) == 2
                    || MapView.getTileType(x + 16, y + 16) == 1
                    || MapView.getTileType(x + 32, y + 16) == 1)
            {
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

            for (n = 0; n < unitCount; n++)
            {
                // Another drop on the same tile pushes this one a tile further in the current x
                // direction.
                if (entityKinds[entityIds[n]] == 29 && entityCellIndex[entityIds[n]] == curTileIndex)
                {
                    col += offsetX;

                    x += 16 * offsetX;
                    curTileIndex += offsetX;

                    break;
                }
            }

            if (n < unitCount)
                continue;

            break;
        }

        if (validTile)
        {
            int en = addEntity((byte) 29, (short) x, (short) y);

            // The tile index is kept so later drops can compare against it.
            entityCellIndex[en] = curTileIndex;

            if (fromInventory == true)
            {
                n = GameCanvas.listScroll + GameCanvas.listCursor + 7;

                enemyLives[en]      = slotData[n][0];
                // Band goes in the high nibble and subtype in the low: band 2 and subtype 5 give
                // 0x25.
                enemyOwner[en]     = slotData[n][2];
                enemyOwner[en]     = enemyOwner[en] << 4;
                enemyOwner[en]     += slotData[n][1];

                animOffset[en] = slotData[n][3];
                enemyPhase[en] = slotData[n][4];

                hitPoints[en] = (short) ((slotData[n][6] << 8) + slotData[n][5]);
                damageTaken[en] = slotData[n][7];
                cooldown[en] = slotData[n][8];
                // The row's effect arrays pass over by reference.
                effectIds[en]  = activeEffects[n];
                effectValues[en] = activeValues[n];
                itemCount[en] = slotData[n][9];

                //empty the slot
                slotData[n][0] = -1;
            }
            else
            {
                enemyLives[en]      = itemBytes[0];
                enemyOwner[en]     = itemBytes[2];
                enemyOwner[en]     = enemyOwner[en] << 4;
                enemyOwner[en]     += itemBytes[1];

                animOffset[en] = itemBytes[3];
                enemyPhase[en] = itemBytes[4];

                hitPoints[en] = (short) ((itemBytes[6] << 8) + itemBytes[5]);
                damageTaken[en] = itemBytes[7];
                cooldown[en] = itemBytes[8];

                effectIds[en] = curEffects;
                effectValues[en] = curValues;

                itemCount[en] = itemBytes[9];
            }
        }
    }

    /**
     * Uses quick row 5 when armour is true, else row 6: category 4 heals, 5 returns to town while
     * no teleporter is moved, 6 starts a 500-frame buff outside town. A used item spends one
     * stacked count, or empties the row at 0.
     */
    public void useQuickItem(boolean armour)
    {
        int n = armour ? 5 : 6;
        int itemCategory;
        boolean itemUsed = false;

        if ((itemCategory = slotData[n][0]) != -1)
        {
            switch (itemCategory)
            {
                case 4:
                {
                    itemUsed = true;

                    // Adds 30% of statValues[4] per subtype step. For example, with statValues[4] = 200
                    // and subtype 1, that is 120, then capped at statValues[4].
                    playerHp += (30 * (slotData[n][1] + 1) * statValues[4]) / 100;

                    if (playerHp > statValues[4])
                        playerHp = statValues[4];
                }
                break;

                case 5:
                {
                    // Saves the stage snapshot, loads the town and keeps the return spot;
                    // startNewGame(true) adds the portal back.
                    if (!inTown && movedTeleporter == -1)
                    {
                        inTown = true;

                        saveState();
                        GameCanvas.mapView.loadTownMap();

                        savedX = (short) posX[0];
                        savedY = (short) posY[0];

                        startNewGame(true);

                        setPlayerPosition(160, 50);
                        itemUsed = true;
                    }
                    else if (!inTown)
                    {
                        // With a sprite grabbed, only a screen change is queued, and itemUsed stays
                        // false so the item is not used up.
                        GameCanvas.portalRefusedTimer = 12;
                    }
                }
                break;

                case 6:
                {
                    if (!inTown)
                    {
                        activeBuff = slotData[n][1];
                        buffTimer = 500;
                        itemUsed = true;
                    }
                }
                break;
            }

            if (itemUsed)
            {
                //x slot was used
                if (slotData[n][9] > 0)
                    slotData[n][9]--;
                else
                    slotData[n][0] = -1;
            }
        }
    }

    /**
     * Moves the backpack row under the list cursor into its equipped row (its category, with 3
     * moving to 4 when taken and 4..6 going to 5 or 6), swapping the old row back, and moves
     * effects and stats with it.
     */
    public void equipSelected()
    {
        int targetSlot;
        byte[] swapRow;
        if (slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] != -1)
        {
            //can't store these
            if ((slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == 0 || slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == 1) && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][9] == 0)
                return;

            // Categories 0 and 1 are split by subtype between the two fighterClass modes. Items
            // above the player's level, or with category above 6, are also refused.
            if ((fighterClass && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == 0 && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][1] >= 4
                    || fighterClass && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == 1 && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][1] <= 1
                    || !fighterClass && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == 0 && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][1] < 4
                    || !fighterClass && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] == 1 && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][1] > 1)
                    || slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][8] > level || slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] > 6)
                return;

            swapRow = null;
            targetSlot = slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0];

            //other than that we can store new slots or move
            if (targetSlot >= 3)
            {
                // Category 3 goes to row 4 when row 3 is taken.
                if (targetSlot == 3 && slotData[3][0] != -1)
                    targetSlot = 4;

                else if (targetSlot == 4 || targetSlot == 6 || targetSlot == 5)
                {
                    // Categories 4..6 prefer the free quick row, but lastAction 0x20 forces row 5
                    // and 0x21 row 6.
                    if (slotData[5][0] == -1)
                    {
                        targetSlot = 5;

                        if (GameCanvas.lastAction == 0x20)
                            targetSlot = 5;
                        else if (GameCanvas.lastAction == 0x21)
                            targetSlot = 6;
                    }
                    else
                    {
                        targetSlot = 6;

                        if (GameCanvas.lastAction == 0x20)
                            targetSlot = 5;
                        else if (GameCanvas.lastAction == 0x21)
                            targetSlot = 6;
                    }
                }
            }

            //remove effects from the weapon you are now unequipping
            if (slotData[targetSlot][4] > 0 && slotData[targetSlot][0] != -1 && slotData[targetSlot][0] < 5)
            {
                curEffects = activeEffects[targetSlot];
                curValues = activeValues[targetSlot];
                applyItemEffects(-1);
            }

            //apply effects from the new weapon we are equipping
            if (slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][4] > 0 && slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7][0] < 5)
            {
                curEffects = activeEffects[GameCanvas.listScroll + GameCanvas.listCursor + 7];
                curValues = activeValues[GameCanvas.listScroll + GameCanvas.listCursor + 7];
                applyItemEffects(1);
            }

            //rearrange units in inventory
            swapRow = slotData[targetSlot];

            slotData[targetSlot] = slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7];
            slotData[GameCanvas.listScroll + GameCanvas.listCursor + 7] = swapRow;

            swapRow = activeEffects[targetSlot];

            activeEffects[targetSlot] = activeEffects[GameCanvas.listScroll + GameCanvas.listCursor + 7];
            activeEffects[GameCanvas.listScroll + GameCanvas.listCursor + 7] = swapRow;

            swapRow = activeValues[targetSlot];

            activeValues[targetSlot] = activeValues[GameCanvas.listScroll + GameCanvas.listCursor + 7];
            activeValues[GameCanvas.listScroll + GameCanvas.listCursor + 7] = swapRow;


            // A weapon sets the attack delay from its byte 7, one less while a speed effect is
            // active.
            if (slotData[targetSlot][0] == 0)
            {
                animDelay = slotData[targetSlot][7];

                if (speedItemCount > 0)
                    animDelay--;
            }


            armorValue = GameCanvas.getArmorValue();
            baseDamage = GameCanvas.getBaseDamage();
            damageSpread = GameCanvas.getDamageSpread();

            // Compaction closes the gap if the swapped-out row was empty.
            compactInventory();
        }
    }

    /**
     * Draws the bottom panel: level-up button, icons for quick rows 5 and 6, hit point bar and
     * text, class icon and charge bar.
     */
    public void paintHud(Graphics g)
    {
        g.setClip(0, 0, 176, 204);
        if (levelUpPending)
        {
            g.drawImage(GameCanvas.buttonImage, 78, 154, 0);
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
                    // Category 4 uses icon 0, others icon subtype + 1; category 5 uses frameSprite
                    // frame 2.
                    if (slotData[0x5][0] == 4)
                        GameCanvas.iconSprite.frame = 0x0;
                    else
                        GameCanvas.iconSprite.frame = slotData[0x5][1] + 1;
                    GameCanvas.iconSprite.drawFrame(g);
                }
                else
                {
                    GameCanvas.frameSprite.setPosition(7, 169);
                    GameCanvas.frameSprite.frame = 0x2;
                    GameCanvas.frameSprite.drawFrame(g);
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
                    GameCanvas.iconSprite.drawFrame(g);
                }
                else
                {
                    GameCanvas.frameSprite.setPosition(142, 169);
                    GameCanvas.frameSprite.frame = 0x02;
                    GameCanvas.frameSprite.drawFrame(g);
                }
            }
            // statValues[4] must be nonzero here. The bar is 90 px at full. For example, 150 / 200
            // gives 67 px.
            hpBarWidth = playerHp * 90 / statValues[4];

            g.setColor(0x10E600);
            g.fillRect(43, 189, hpBarWidth, 10);
            g.setColor(0xff00);

            g.setFont(GameCanvas.bodyFont);

            String s = GameCanvas.messages[120];
            s += playerHp + "/" + statValues[4];
            // Drawn twice, 1 pixel apart, the second in black.
            g.drawString(s, 89, 204, 0x1 | 0x20);
            g.setColor(0x0);
            g.drawString(s, 88, 204, 0x1 | 0x20);
        }

        if (fighterClass)
        {
            g.drawImage(swordImage, 48, 177, 0);
            g.setColor(0xccffff);
        }
        else
        {
            g.drawImage(staffImage, 48, 177, 0);
            g.setColor(0x9933ff);
        }

        // Bar width reaches 60 px when chargeLevel is 20.
        g.fillRect(59, 179, 60 * chargeLevel / 20, 3);
    }


    static final byte DEFAULT_ANIM_DELAY = 5;

    /**
     * Takes the item entity in slot currentSlot, listed at position cursorX, into the player's
     * rows. Returns false only when backpack rows 7..21 are full and no stack matches.
     */
    public boolean pickUpItem() {
        compactInventory();
        int type;
        boolean placed = false;
        int idx;

        int i;
        // type 9 is money: added straight to the coin count
        if (enemyLives[currentSlot] == 9) {
            coins += enemyOwner[currentSlot] & 0xFF;
            coins += (animOffset[currentSlot] & 0xFF) << 8;
            removeEntity(cursorX);
            return true;
        }

        type = enemyLives[currentSlot];
        int sub = enemyOwner[currentSlot] & 0xF;

        // These cases refuse equipping, not pickup: placed stays false and the item falls through
        // to the backpack loop. fighterClass flips which sub values of types 0 and 1 are refused;
        // cooldown above level and a zero count on types 0 and 1 are refused as well.
        if (((fighterClass && type == 0 && sub >= 4)
                || (fighterClass && type == 1 && sub <= 1)
                || (!fighterClass && type == 0 && sub < 4)
                || (!fighterClass && type == 1 && sub > 1))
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
            // Stacking adds the entity's count plus one, since useQuickItem spends counts down to
            // 0 before emptying the row.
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
                activeEffects[type] = effectIds[currentSlot];
                activeValues[type] = effectValues[currentSlot];

                if (slotData[type][4] > 0) {
                    curEffects = activeEffects[type];
                    curValues = activeValues[type];
                    applyItemEffects(1);
                }

                if (slotData[type][0] == 1) {
                    armorValue = GameCanvas.getArmorValue();
                }

                if (slotData[type][0] == 0) {
                    baseDamage = GameCanvas.getBaseDamage();
                    damageSpread = GameCanvas.getDamageSpread();
                    animDelay = slotData[type][7];

                    // speedItemCount above 0 means an effect 6 item is already equipped, so its
                    // one-step speedup is reapplied after the delay is overwritten.
                    if (speedItemCount > 0) {
                        animDelay--;
                    }
                }
            }

            removeEntity(cursorX);
            return true;
        }

        // backpack slots 7..21: insert at the front or stack onto a matching item
        for (idx = 7; idx < 22; idx++) {
            if (slotData[idx][0] == -1) {
                // Every row above the first empty one shifts down a place, so the new item lands
                // in row 7.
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
                activeEffects[7] = effectIds[currentSlot];
                activeValues[7] = effectValues[currentSlot];

                if (slotData[7][0] == 8) {
                    visited[slotData[7][1]] = true;
                }

                removeEntity(cursorX);
                if (slotData[7][0] == 10) {
                    bonusCounts[GameCanvas.stage - 1]++;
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
                slotData[idx][9] += itemCount[currentSlot] + 1;
                removeEntity(cursorX);
                if (slotData[idx][0] == 10) {
                    bonusCounts[GameCanvas.stage - 1]++;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Adds (sign 1) or removes (sign -1) every effect in curEffects with the value at the same
     * index of curValues, so both must be the same length.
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
                    // Codes 0 to 3 double as the statValues index.
                    statValues[curEffects[i]] += sign * curValues[i];
                    break;
                case 4:
                    statValues[4] += sign * curValues[i];

                    // statValues[4] is a ceiling for playerHp, so lowering it pulls playerHp down too.
                    if (playerHp > statValues[4]) {
                        playerHp = statValues[4];
                    }

                    break;
                case 5:
                    // armorBonus, regenAmount and trainingLevel are bytes, so large totals wrap.
                    armorBonus += sign * curValues[i];
                    break;
                case 6:
                    // speedItemCount counts equipped effect 6 items; animDelay drops by one only on the
                    // first and comes back only on the last. With two equipped, the delay stays 4
                    // until both are gone.
                    if (sign == 1) {
                        if (speedItemCount == 0) {
                            animDelay--;
                        }
                        speedItemCount++;
                    } else {
                        speedItemCount--;
                        if (speedItemCount == 0) {
                            animDelay++;
                        }
                    }
                    break;
                case 7:
                    regenAmount += sign * curValues[i];
                    break;
                case 8:
                    lifeSteal += sign * curValues[i];
                    break;
                case 9:
                    trainingLevel += sign * curValues[i];
                    break;
                case 10:
                    wearResist += sign * curValues[i];
                    // The floor at 0 means removing an item can leave wearResist higher than
                    // before: at 2, an item of -5 gives 0, and removing it gives 5.
                    if (wearResist < 0) {
                        wearResist = 0;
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
     * GameCanvas.screenId and keyHeld are set and nothing moves.
     */
    public void removeItem(int index) {
        if (dirStart >= 15) {
            GameCanvas.screenId = 20;
            GameCanvas.keyHeld = false;
            return;
        }
        int i = 7;

        while (i < 22) {
            if (slotData[i][0] != -1) {
                i++;
            } else {
                // Bytes are copied into the backpack row; the effect arrays are shared by
                // reference.
                System.arraycopy(slotData[index], 0, slotData[i], 0, slotData[index].length);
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
                    if (speedItemCount > 0) {
                        animDelay--;
                    }
                }

                slotData[index][0] = -1;
                compactInventory();

                baseDamage = GameCanvas.getBaseDamage();
                damageSpread = GameCanvas.getDamageSpread();
                armorValue = GameCanvas.getArmorValue();
                break;
            }
        }
    }

    /**
     * Closes gaps in backpack rows 7..21 by pulling the next filled row up into each empty one,
     * counting filled rows into dirStart, then raising it to at least 3. Uses hitCentreX and
     * hitCentreY as loop counters.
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

    /**
     * Sets up the town: resets entity 0's state, removes every other entity, adds the fixed kinds
     * at set positions, optionally a return portal, and restocks the two shop lists.
     */
    public void startNewGame(boolean fresh) {
        GameCanvas.midiPlayer.queueTrack(1);
        musicTrack = 1;
        attacking = false;
        playerHeld = false;
        spinAttack = false;
        onSlowTile = false;
        inHealingZone = false;
        selectedSlot = -1;
        poisonTimer = 0;
        activeBuff = -1;

        for (int i = 0; i < 20; i++) {
            bitmaskBuffer[i] = 0;
        }

        // Each non-player entry is freed, set to 0 and rechecked, so every listed position ends up
        // holding slot 0; unitCount 1 keeps one of them.
        for (int i = 0; i < unitCount; i++) {
            if (entityKinds[entityIds[i]] != 0) {
                entityKinds[entityIds[i]] = 100;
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

        if (GameCanvas.questFlags[5][0]) {
            addEntity((byte) 22, (short) 325, (short) 305);
        }

        if (GameCanvas.questFlags[6][0] && !GameCanvas.questFlags[6][2]) {
            addEntity((byte) 23, (short) 205, (short) 155);
        }

        for (int i = 0; i < 7; i++) {
            addEntity((byte) 46, (short) cellAllow[i][0], (short) cellAllow[i][1]);
        }

        addEntity((byte) 28, (short) 125, (short) 260);

        // Kind 47 uses enemyLives as the number of middle pieces drawLevel draws.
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

        if (fresh) {
            hitCentreX = addEntity((byte) 45, (short) 190, (short) 50);
            enemyPhase[hitCentreX] = 0;
        } else {
            savedX
                    = savedY
                    = -1;
        }

        // freeLabel is reused here as the number of cells 0 to 19 that get a generated item; the
        // rest are marked empty with -1 in byte 0.
        freeLabel = 14 + randomInt(3);

        for (int i = 0; i < 20; i++) {
            if (i < freeLabel) {
                generateItem((byte) 1);
                System.arraycopy(itemBytes, 0, GameCanvas.gearShopItems[i], 0, itemBytes.length);

                // When generateItem leaves curEffects null, that cell's effect rows are left as
                // they were; otherwise the cell gets its own copies.
                if (curEffects != null) {
                    GameCanvas.gearShopEffects[i] = new byte[curEffects.length];
                    System.arraycopy(curEffects, 0, GameCanvas.gearShopEffects[i], 0, curEffects.length);
                    GameCanvas.gearShopValues[i] = new byte[curValues.length];
                    System.arraycopy(curValues, 0, GameCanvas.gearShopValues[i], 0, curValues.length);
                }
            } else {
                GameCanvas.gearShopItems[i][0] = -1;
            }
        }

        // Potion rows 0..2 get category 4 subtypes 0..2, row 3 category 5, rows 4..11 category 6
        // subtypes 0..7, and rows 12..19 are empty.
        for (int i = 0; i < 12; i++) {
            if (i < 3) {
                GameCanvas.potionShopItems[i][0] = 4;
                GameCanvas.potionShopItems[i][1] = (byte) i;
            } else if (i == 3) {
                GameCanvas.potionShopItems[i][0] = 5;
                GameCanvas.potionShopItems[i][1] = 0;
            } else {
                GameCanvas.potionShopItems[i][0] = 6;
                GameCanvas.potionShopItems[i][1] = (byte) (i - 4);
            }

            GameCanvas.potionShopItems[i][2] = 0;
            GameCanvas.potionShopItems[i][8] = 1;
            GameCanvas.potionShopItems[i][4] = 0;
            GameCanvas.potionShopItems[i][3] = 0;
            GameCanvas.potionShopItems[i][9] = 0;
        }

        for (int i = 12; i < 20; i++) {
            GameCanvas.potionShopItems[i][0] = -1;
        }

        System.gc();
    }

    /**
     * bitmapSlots[bank][pos] is the start of a four-byte box for frame pos, and add picks left,
     * top, right or bottom; an entry of 40 with add 3 reads byte 43.
     */
    public int readCollisionByte(int bank, int pos, int add) {
        return bitmapSlots[bank][bitmapSlots[bank][pos] + add];
    }

    /**
     * Off screen when the 32-pixel sprite lies wholly outside the view, with an 8-pixel margin
     * past the right and bottom.
     */
    public boolean isOffScreen(int unit) {
        return posX[unit] + 32 < viewX
                || posX[unit] > viewX + 176 + 8
                || posY[unit] + 32 < viewY || posY[unit] > viewY
                + 204 + 8;
    }

    /**
     * Frame is baseFrame plus entityFacing times the frames per row: 6 for type 0, 5 for types 3 to
     * 5, 3 for types 6 to 9, baseFrame alone otherwise. Type 3 with baseFrame 2 and entityFacing 1
     * gives 7.
     */
    public int getFrameIndex(int unit) {
        int result;
        switch (entityKinds[unit]) {
            case 0:
                result
                        = baseFrame[unit] + entityFacing[unit] * 6;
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
                        = baseFrame[unit] + entityFacing[unit] * 5;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                result
                        = baseFrame[unit] + entityFacing[unit] * 3;
                break;
            default:
                result
                        = baseFrame[unit];
                break;
        }

        return result;
    }

    /**
     * Puts text in the first free of 20 labels, above the centre of unit's box in screen
     * coordinates; with all 20 in use the text is dropped.
     */
    public void addLabel(int unit, String text, int labelColor) {
        for (freeLabel = 0;
                freeLabel < 20 && bitmaskBuffer[freeLabel] > 0; freeLabel++) {
        }
        if (freeLabel == 20) {
            return;
        }
        labelX[freeLabel] = posX[unit] + ((readCollisionByte(entityKinds[unit],
                getFrameIndex(unit), 0)
                + readCollisionByte(entityKinds[unit], getFrameIndex(unit), 2)) >> 1)
                - viewX;
        labelY[freeLabel] = posY[unit] + readCollisionByte(entityKinds[unit], getFrameIndex(unit), 1)
                - viewY;
        bitmaskBuffer[freeLabel] = 10;
        labelColors[freeLabel] = labelColor;
        labelTexts[freeLabel] = text;
    }

    /**
     * Frees all 20 labels at once.
     */
    public void clearLabels() {
        for (freeLabel = 0;
                freeLabel < 20; freeLabel++) {
            bitmaskBuffer[freeLabel] = 0;
        }
    }

    /**
     * Reads every table resource in a fixed order; the first failure ends the method, leaving the
     * remaining tables at their defaults.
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

            // statTable values are 16-bit little-endian, in [kind][stat][stage] order.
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
                experienceTable[i]
                        = experience.read() + (experience.read() << 8)
                        + (experience.read() << 16)
                        + (experience.read() << 24);
            }

            experience.close();
            System.gc();

            InputStream weapon
                    = getClass().getResourceAsStream("/weapon.res");

            for (int i = 0; i < 8; i++) {
                // weapon.res interleaves per subtype: baseValues bytes, then altValues bytes.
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

            InputStream offset
                    = getClass().getResourceAsStream("/offset");
            // offset holds 14 rows of four dirX bytes, 14 of dirY, then seven rows each of
            // cellTable and hitOffsetY.
            dirX
                    = new byte[14][];
            dirX[0] = new byte[4];
            offset.read(dirX[0]);

            for (int i = 1; i < 14; i++) {
                dirX[i] = new byte[4];
                offset.read(dirX[i]);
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
            DataInputStream collisions
                    = new DataInputStream(getClass().getResourceAsStream("/collisions.res"));
            // Length prefixes are read byte by byte as little-endian; readFully then fills the
            // body.
            hitCentreX
                    = collisions.read() + (collisions.read() << 8)
                    + (collisions.read() << 16)
                    + (collisions.read() << 24);
            byteTable
                    = new byte[hitCentreX];
            collisions.readFully(byteTable);
            hitCentreX
                    = collisions.read() + (collisions.read() << 8)
                    + (collisions.read() << 16)
                    + (collisions.read() << 24);
            imageTable
                    = new byte[hitCentreX];
            collisions.readFully(imageTable);

            // Rows 1..28 are read here.
            for (int i = 1; i < 29; i++) {
                hitCentreX
                        = collisions.read() + (collisions.read() << 8)
                        + (collisions.read() << 16)
                        + (collisions.read() << 24);
                bitmapSlots[i]
                        = new byte[hitCentreX];
                collisions.readFully(bitmapSlots[i]);

                // adjust one collision value of type 15
                if (i == 15) {
                    bitmapSlots[i][5] += 10;
                }
            }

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


    /**
     * Loads (load == true) or saves the game in the record store "save" + slot.
     * With quick set, loading reads only the slot header.
     */
    public void loadOrSaveSlot(int slot, boolean load, boolean quick) {
        // Header first, then stats, item rows, shop rows, flags, snapshots and position, in the
        // same order for both directions; any change to one side needs the same change to the
        // other.
        RecordStore recordStore = null;
        if (load) {
            try {
                // Record 1 of store save<slot>, opened without creating it, so a missing slot
                // fails.
                recordStore = RecordStore.openRecordStore("save" + slot, false);
                this.sectionC = recordStore.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(this.sectionC);
                DataInputStream byteDis = new DataInputStream(bais);

                // Header: class flag, name and level; a quick load stops after it.
                GameCanvas.slotFighterClass[slot] = byteDis.readBoolean();
                GameCanvas.slotNames[slot] = byteDis.readUTF();
                GameCanvas.slotLevels[slot] = byteDis.readByte();

                if (!quick) {
                    GameLogic.fighterClass = GameCanvas.slotFighterClass[slot];
                    GameCanvas.heroName = GameCanvas.slotNames[slot];
                    GameLogic.level = (byte) GameCanvas.slotLevels[slot];
                    if (GameLogic.fighterClass) {
                        // The slot's fighterClass flag picks which panel goes into kindSprites[0].
                        GameLogic.kindSprites[0] = this.fighterSprite;
                    } else {
                        GameLogic.kindSprites[0] = this.mageSprite;
                    }
                    GameLogic.difficulty = byteDis.readByte();
                    GameLogic.experiencePoints = byteDis.readLong();
                    for (int i = 0; i < GameLogic.stageLevelUps.length; i++) {
                        GameLogic.stageLevelUps[i] = byteDis.readShort();
                    }
                    GameLogic.coins = byteDis.readInt();
                    GameLogic.playerHp = byteDis.readInt();
                    GameLogic.statValues[0] = byteDis.readInt();
                    GameLogic.statValues[1] = byteDis.readInt();

                    GameLogic.statValues[2] = byteDis.readInt();
                    GameLogic.statValues[3] = byteDis.readInt();
                    GameLogic.statValues[4] = byteDis.readInt();
                    // lifeSteal is stored as a single signed byte, so only -128..127
                    // round-trips. For example, 200 is saved as 0xC8 and loads as -56.
                    GameLogic.lifeSteal = byteDis.readByte();
                    GameLogic.statPoints = byteDis.readByte();
                    GameLogic.wearResist = byteDis.readInt();
                    GameLogic.animDelay = byteDis.readByte();
                    GameLogic.speedItemCount = byteDis.readByte();
                    GameLogic.trainingLevel = byteDis.readByte();
                    GameLogic.armorValue = byteDis.readByte();
                    GameLogic.armorBonus = byteDis.readByte();
                    this.regenAmount = byteDis.readByte();

                    GameCanvas.chapter = byteDis.readInt();
                    GameCanvas.stage = byteDis.readInt();

                    // Each row stores byte 0, then for a non-empty row all 10 bytes again; effects
                    // follow only for rarity above 0 and category below 4.
                    for (int i = 0; i < 22; i++) {
                        this.slotData[i][0] = byteDis.readByte();
                        if (this.slotData[i][0] != -1) {
                            byteDis.read(this.slotData[i]);
                            if (this.slotData[i][4] > 0 && this.slotData[i][0] < 4) {
                                this.hitCentreX = byteDis.readByte();
                                this.activeEffects[i] = new byte[this.hitCentreX];
                                this.activeValues[i] = new byte[this.hitCentreX];
                                byteDis.read(this.activeEffects[i]);
                                byteDis.read(this.activeValues[i]);
                            }
                        }

                    }
                    for (int i = 0; i < 20; i++) {
                        GameCanvas.listItems[i][0] = byteDis.readByte();
                        if (GameCanvas.listItems[i][0] != -1) {
                            byteDis.read(GameCanvas.listItems[i]);
                            if (GameCanvas.listItems[i][4] > 0 && GameCanvas.listItems[i][0] < 4) {
                                this.hitCentreX = byteDis.readByte();
                                GameCanvas.listEffects[i] = new byte[this.hitCentreX];
                                GameCanvas.listValues[i] = new byte[this.hitCentreX];
                                byteDis.read(GameCanvas.listEffects[i]);
                                byteDis.read(GameCanvas.listValues[i]);
                            }
                        }
                    }
                    // questFlags, stageChestLooted, unlockedLevels and visited store no lengths. Their array
                    // sizes at load time must equal those at save time.
                    for (int i = 0; i < GameCanvas.questFlags.length; i++) {
                        for (int j = 0; j < GameCanvas.questFlags[i].length; j++) {
                            GameCanvas.questFlags[i][j] = byteDis.readBoolean();
                        }
                    }
                    GameCanvas.questKillCount = byteDis.readByte();
                    GameCanvas.killCount = byteDis.readShort();
                    GameCanvas.paidKillCount = byteDis.readShort();
                    GameCanvas.announcedStage = byteDis.readByte();
                    for (int i = 0; i < GameCanvas.stageChestLooted.length; i++) {
                        GameCanvas.stageChestLooted[i] = byteDis.readBoolean();
                    }
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 4; j++) {
                            GameCanvas.unlockedLevels[i][j] = byteDis.readBoolean();
                        }
                    }

                    // Snapshots are read back with exactly savedUnitCounts entries, while
                    // saveState allocates one more.
                    for (int i = 0; i < 3; i++) {
                        this.savedUnitCounts[i] = byteDis.readInt();
                        if (this.savedUnitCounts[i] != 0) {
                            this.savedKinds[i] = new byte[this.savedUnitCounts[i]];
                            this.savedPosX[i] = new int[this.savedUnitCounts[i]];
                            this.savedPosY[i] = new int[this.savedUnitCounts[i]];
                            this.savedEnemyLives[i] = new int[this.savedUnitCounts[i]];
                            this.savedEnemyOwner[i] = new int[this.savedUnitCounts[i]];
                            this.savedBaseFrame[i] = new byte[this.savedUnitCounts[i]];
                            this.savedFacing[i] = new byte[this.savedUnitCounts[i]];
                            this.savedAnimOffset[i] = new byte[this.savedUnitCounts[i]];
                            this.savedHitPoints[i] = new short[this.savedUnitCounts[i]];
                            this.savedDamageTaken[i] = new byte[this.savedUnitCounts[i]];
                            this.savedCooldown[i] = new byte[this.savedUnitCounts[i]];
                            this.savedCellIndex[i] = new int[this.savedUnitCounts[i]];
                            this.savedEnemyPhase[i] = new byte[this.savedUnitCounts[i]];
                            this.savedItemCount[i] = new byte[this.savedUnitCounts[i]];
                            this.savedEffectIds[i] = new byte[this.savedUnitCounts[i]][];
                            this.savedEffectValues[i] = new byte[this.savedUnitCounts[i]][];
                            for (int j = 0; j < this.savedUnitCounts[i]; j++) {
                                this.savedKinds[i][j] = byteDis.readByte();
                                this.savedPosX[i][j] = byteDis.readInt();
                                this.savedPosY[i][j] = byteDis.readInt();
                                this.savedEnemyLives[i][j] = byteDis.readInt();
                                this.savedEnemyOwner[i][j] = byteDis.readInt();
                                this.savedBaseFrame[i][j] = byteDis.readByte();
                                this.savedFacing[i][j] = byteDis.readByte();
                                this.savedAnimOffset[i][j] = byteDis.readByte();
                                this.savedHitPoints[i][j] = byteDis.readShort();
                                this.savedDamageTaken[i][j] = byteDis.readByte();
                                this.savedCooldown[i][j] = byteDis.readByte();
                                this.savedCellIndex[i][j] = byteDis.readInt();
                                this.savedEnemyPhase[i][j] = byteDis.readByte();
                                this.savedItemCount[i][j] = byteDis.readByte();
                                byte len = byteDis.readByte();
                                if (len != 0) {
                                    this.savedEffectIds[i][j] = new byte[len];
                                    for (int k = 0; k < len; k++) {
                                        this.savedEffectIds[i][j][k] = byteDis.readByte();
                                    }
                                } else {
                                    this.savedEffectIds[i][j] = null;
                                }
                                len = byteDis.readByte();
                                if (len != 0) {
                                    this.savedEffectValues[i][j] = new byte[len];
                                    for (int k = 0; k < len; k++) {
                                        this.savedEffectValues[i][j][k] = byteDis.readByte();
                                    }
                                } else {
                                    this.savedEffectValues[i][j] = null;
                                }
                            }
                            this.pathLengths[i] = byteDis.readByte();
                            this.pathX[i] = new byte[this.pathLengths[i] + 1];
                            this.pathY[i] = new byte[this.pathLengths[i] + 1];
                            for (byte b = 0; b < this.pathLengths[i]; b = (byte) (b + 1)) {
                                this.pathX[i][b] = byteDis.readByte();
                                this.pathY[i][b] = byteDis.readByte();
                            }
                        }

                    }

                    for (int i = 0; i < this.visited.length; i++) {
                        this.visited[i] = byteDis.readBoolean();
                    }
                    // chapter and stage are read again as bytes, replacing the int values read
                    // earlier.
                    GameCanvas.chapter = byteDis.readByte();
                    GameCanvas.stage = byteDis.readByte();
                    GameLogic.inTown = byteDis.readBoolean();
                    this.savedX = byteDis.readShort();
                    this.savedY = byteDis.readShort();
                    this.levelTrack = byteDis.readByte();
                    this.musicTrack = byteDis.readByte();
                    GameCanvas.heroDied = byteDis.readBoolean();
                    this.finalSceneShown = byteDis.readBoolean();
                    for (int i = 0; i < this.bonusCounts.length; i++) {
                        this.bonusCounts[i] = byteDis.readByte();
                    }
                    this.alchemistGiftGiven = byteDis.readBoolean();
                    GameCanvas.killHpBonus = byteDis.readByte();
                    this.movedTeleporter = byteDis.readByte();
                }
                byteDis = null;
                bais.close();

                bais = null;
            } catch (Exception ex) {

                // On a quick load, any failure, including a missing store, marks the slot header
                // as -1 in slotLevels.
                if (quick) {
                    GameCanvas.slotLevels[slot] = -1;
                }
            }
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }

            recordStore = null;
            this.sectionC = null;
            System.gc();
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream byteDos = new DataOutputStream(baos);

                byteDos.writeBoolean(GameLogic.fighterClass);
                byteDos.writeUTF(GameCanvas.heroName);
                byteDos.writeByte(GameLogic.level);
                byteDos.writeByte(GameLogic.difficulty);
                byteDos.writeLong(GameLogic.experiencePoints);
                for (int i = 0; i < GameLogic.stageLevelUps.length; i++) {
                    byteDos.writeShort(GameLogic.stageLevelUps[i]);
                }
                byteDos.writeInt(GameLogic.coins);
                byteDos.writeInt(GameLogic.playerHp);
                byteDos.writeInt(GameLogic.statValues[0]);
                byteDos.writeInt(GameLogic.statValues[1]);

                byteDos.writeInt(GameLogic.statValues[2]);
                byteDos.writeInt(GameLogic.statValues[3]);
                byteDos.writeInt(GameLogic.statValues[4]);
                byteDos.writeByte(GameLogic.lifeSteal);
                byteDos.writeByte(GameLogic.statPoints);
                byteDos.writeInt(GameLogic.wearResist);
                byteDos.writeByte(GameLogic.animDelay);
                byteDos.writeByte(GameLogic.speedItemCount);
                byteDos.writeByte(GameLogic.trainingLevel);
                byteDos.writeByte(GameLogic.armorValue);
                byteDos.writeByte(GameLogic.armorBonus);
                byteDos.writeByte(this.regenAmount);

                byteDos.writeInt(GameCanvas.chapter);
                byteDos.writeInt(GameCanvas.stage);

                // Written in the same layout the load branch reads: byte 0, the full row, then a
                // length byte and the effect arrays when rarity is above 0 and category is below
                // 4.
                for (int i = 0; i < 22; i++) {
                    byteDos.writeByte(this.slotData[i][0]);
                    if (this.slotData[i][0] != -1) {
                        byteDos.write(this.slotData[i]);
                        if (this.slotData[i][4] > 0 && this.slotData[i][0] < 4) {
                            byteDos.writeByte(this.activeEffects[i].length);
                            byteDos.write(this.activeEffects[i]);
                            byteDos.write(this.activeValues[i]);
                        }
                    }
                }

                for (int i = 0; i < 20; i++) {
                    byteDos.writeByte(GameCanvas.listItems[i][0]);
                    if (GameCanvas.listItems[i][0] != -1) {
                        byteDos.write(GameCanvas.listItems[i]);
                        if (GameCanvas.listItems[i][4] > 0 && GameCanvas.listItems[i][0] < 4) {
                            // Same one-byte length rule as above. listValues[i] must match
                            // listEffects[i] in length.
                            byteDos.writeByte((byte) GameCanvas.listEffects[i].length);
                            byteDos.write(GameCanvas.listEffects[i]);
                            byteDos.write(GameCanvas.listValues[i]);
                        }
                    }
                }

                for (int i = 0; i < GameCanvas.questFlags.length; i++) {
                    for (int j = 0; j < GameCanvas.questFlags[i].length; j++) {
                        byteDos.writeBoolean(GameCanvas.questFlags[i][j]);
                    }
                }
                byteDos.writeByte(GameCanvas.questKillCount);
                byteDos.writeShort(GameCanvas.killCount);
                byteDos.writeShort(GameCanvas.paidKillCount);
                byteDos.writeByte(GameCanvas.announcedStage);

                for (int i = 0; i < GameCanvas.stageChestLooted.length; i++) {
                    byteDos.writeBoolean(GameCanvas.stageChestLooted[i]);
                }
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        byteDos.writeBoolean(GameCanvas.unlockedLevels[i][j]);
                    }
                }

                // saveState() runs only while inTown is false, and it runs before the unit
                // tables below are written. Whatever it changes in them is therefore part of this
                // save.
                if (!GameLogic.inTown) {
                    saveState();
                }
                for (int i = 0; i < 3; i++) {
                    byteDos.writeInt(this.savedUnitCounts[i]);
                    if (this.savedUnitCounts[i] != 0) {
                        for (int j = 0; j < this.savedUnitCounts[i]; j++) {
                            byteDos.writeByte(this.savedKinds[i][j]);
                            byteDos.writeInt(this.savedPosX[i][j]);
                            byteDos.writeInt(this.savedPosY[i][j]);
                            byteDos.writeInt(this.savedEnemyLives[i][j]);
                            byteDos.writeInt(this.savedEnemyOwner[i][j]);
                            byteDos.writeByte(this.savedBaseFrame[i][j]);
                            byteDos.writeByte(this.savedFacing[i][j]);
                            byteDos.writeByte(this.savedAnimOffset[i][j]);
                            byteDos.writeShort(this.savedHitPoints[i][j]);
                            byteDos.writeByte(this.savedDamageTaken[i][j]);
                            byteDos.writeByte(this.savedCooldown[i][j]);
                            byteDos.writeInt(this.savedCellIndex[i][j]);
                            byteDos.writeByte(this.savedEnemyPhase[i][j]);
                            byteDos.writeByte(this.savedItemCount[i][j]);
                            if (this.savedEffectIds[i][j] != null) {
                                byteDos.writeByte((byte) this.savedEffectIds[i][j].length);
                                for (int k = 0; k < this.savedEffectIds[i][j].length; k++) {
                                    byteDos.writeByte(this.savedEffectIds[i][j][k]);
                                }
                            } else {
                                byteDos.writeByte(0);
                            }
                            if (this.savedEffectValues[i][j] != null) {
                                byteDos.writeByte((byte) this.savedEffectValues[i][j].length);
                                for (int k = 0; k < this.savedEffectValues[i][j].length; k++) {
                                    byteDos.writeByte(this.savedEffectValues[i][j][k]);
                                }
                            } else {
                                byteDos.writeByte(0);
                            }
                        }
                        byteDos.writeByte(this.pathLengths[i]);
                        for (byte b = 0; b < this.pathLengths[i]; b = (byte) (b + 1)) {
                            byteDos.writeByte(this.pathX[i][b]);
                            byteDos.writeByte(this.pathY[i][b]);
                        }
                    }
                }

                for (int i = 0; i < this.visited.length; i++) {
                    byteDos.writeBoolean(this.visited[i]);
                }
                byteDos.writeByte(GameCanvas.chapter);
                byteDos.writeByte(GameCanvas.stage);
                // inTown is written after saveState() may have run above, so it records the
                // state as of this save.
                byteDos.writeBoolean(GameLogic.inTown);
                byteDos.writeShort(this.savedX);
                byteDos.writeShort(this.savedY);
                byteDos.writeByte(this.levelTrack);
                byteDos.writeByte(this.musicTrack);
                byteDos.writeBoolean(GameCanvas.heroDied);
                byteDos.writeBoolean(this.finalSceneShown);
                for (int i = 0; i < this.bonusCounts.length; i++) {
                    byteDos.writeByte(this.bonusCounts[i]);
                }
                byteDos.writeBoolean(this.alchemistGiftGiven);
                byteDos.writeByte(GameCanvas.killHpBonus);
                byteDos.writeByte(this.movedTeleporter);

                byte[] temp = baos.toByteArray();

                byteDos = null;
                baos.close();
                baos = null;

                // The record is a fixed 16000 bytes, so the serialised data must fit within it.
                this.sectionC = new byte[16000];
                System.arraycopy(temp, 0, this.sectionC, 0, temp.length);
                temp = null;
                System.gc();

                // setRecord replaces record 1; on a store with no record yet it throws and the
                // catch adds one instead.
                recordStore = RecordStore.openRecordStore("save" + slot, true);
                recordStore.setRecord(1, this.sectionC, 0, this.sectionC.length);

            } catch (Exception e) {
                // setRecord failed: add the buffer as a new record
                try {
                    recordStore.addRecord(this.sectionC, 0, this.sectionC.length);
                } catch (Exception re) {
                }

            }
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }

            recordStore = null;
            this.sectionC = null;
            System.gc();
        }
    }
}
