/*
 * Runs a MIDP dungeon game on one Canvas. A background thread started by startGameThread runs the
 * tick loop in run. Each tick reads the key state that keyPressed and keyReleased leave in
 * keyHeld, lastAction and selectPressed, then advances the screen chosen by screenId, and on even
 * ticks repaints. paint then draws the same screenId. The screens share static state: gameState
 * (units, party slotData and levels), mapView, controller (menu pages and text lines), listItems
 * (the left-hand list) and the selectedItem trio that computeCost prices into itemPrice. Loaders
 * read sprite entries from .res streams in a fixed order and report progress through loadPercent.
 * The text tables are filled by loadResources in the constructor, so they exist before any screen
 * draws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.InputStream;

public class GameCanvas extends Canvas implements Runnable {

   public static boolean soundEnabled;
   /**
    * While set, paint draws only the loading box and bar and returns before any screen. The load
    * methods set it before their first showProgress and clear it when done.
    */
   boolean loading = false;
   /**
    * Percentage from 0 to 100 stored by showProgress. paint turns it into the width of the loading
    * bar.
    */
   int loadPercent = 0;
   /**
    * Flipped on every pass through the final branch of case 5 in runStateAction, so pages 22 and
    * 44 alternate.
    */
   boolean altGreeting = false;
   /**
    * Set once by initialize after gameState and mapView exist. The menu handler also tests it
    * before releasing sprites from an earlier game.
    */
   boolean worldCreated;
   /**
    * Case 25 of the loop uses it to paint state 36 twice before a dialog takes input, then clears
    * it. Closing the dialog sets it again for the next one.
    */
   private boolean firstFrame = true;
   public byte[] trackBuffer = new byte[5];

   /**
    * Base prices of the eight buff potion grades, indexed by selectedItem[1] for type 6 in
    * computeCost, before the buy or sell adjustment.
    */
   public static final int[] buffPotionPrices = { 280, 280, 250, 250, 800, 800, 525, 700 };

   public boolean loopStarted = false;

   // Global text strings for all messages and labels
   public static String[] messages = null;

   /**
    * Key codes that must arrive in exactly this order, on screen 0 outside town with cheatsEnabled
    * set. keyPressed keeps the progress in skipLevelIndex and restarts from 0 on any other key.
    */
   public static final int[] skipLevelCode = { 51, 56, 54, 52, 51, 54, 54 };

   /**
    * Sequence checked on screen 0 while cheatsEnabled is set. When complete it sells everything,
    * builds the password and starts the ending in state 27.
    */
   public static final int[] winGameCode = { 57, 51, 53, 53, 51, 54, 54, 51 };

   /**
    * Sequence that toggles godMode while cheatsEnabled is set, on any screen.
    */
   public static final int[] godModeCode = { 52, 54, 54, 54, 55, 56, 50, 53, 52, 56, 57 };

   /**
    * Sequence that sets experiencePoints to the current level's entry in experienceTable while
    * cheatsEnabled is set.
    */
   public static final int[] bonusCode = { 53, 51, 56, 51, 53, 56, 55 };

   /**
    * Sequence that adds 100000 coins while cheatsEnabled is set.
    */
   public static final int[] cashCode = { 51, 57, 56, 55, 50, 54, 54, 54, 51, 57 };

   /**
    * Sequence tracked on every key press regardless of other flags. Completing it sets
    * cheatsEnabled and shows the cheat banner for 20 painted frames.
    */
   public static final int[] unlockCheatsCode = { 56, 51, 55, 55, 54, 52, 50, 51, 51, 52, 51, 55, 54 };

   /**
    * Count of keys matched so far in skipLevelCode. Each index field below does the same for its
    * own sequence and goes back to 0 on a mismatch or on completion.
    */
   int skipLevelIndex = 0;

   int winGameIndex = 0;
   int godModeIndex = 0;
   int bonusCodeIndex = 0;
   int cashCodeIndex = 0;

   int unlockCheatsIndex = 0;

   /**
    * Flipped each time godModeCode is completed. It is not cleared anywhere else in this class.
    */
   public static boolean godMode = false;
   /**
    * Set by completing unlockCheatsCode. The other sequences are checked only while it is true,
    * and nothing in this class clears it.
    */
   public static boolean cheatsEnabled = false;

   /**
    * Name tables sized to match the read loops in loadResources, which fill them from /hlp_name in
    * file order.
    */
   static final String[] questItemNames = new String[5];
   static final String[] weaponNames = new String[8];
   static final String[] swordQualityNames = new String[8];
   static final String[] staffQualityNames = new String[3];
   static final String[] armorNames = new String[4];
   static final String[] armorQualityNames = new String[6];
   /**
    * Entries 0..7 name sword and armour levels. Entries 8..15 name staff levels, reached in
    * drawCard through a +8 offset, and are read last from the file.
    */
   static final String[] levelNames = new String[16];
   static final String[] armorLevelNames = new String[5];
   /**
    * Entries 0..3 are read with the other groups and 4..7 at the end of the file. The alchemy
    * screen shows entries 4..7 as its four results.
    */
   static final String[] buffPotionNames = new String[8];
   static final String[] potionSizeNames = new String[5];
   static final String[] herbNames = new String[8];
   /**
    * Indexed by effect code in drawCard. The last entry replaces code 1's label while fighterClass
    * is off.
    */
   static final String[] effectLabels = new String[13];
   /**
    * Indexed by selectedItem[7] - 3 in drawCard.
    */
   static final String[] speedNames = new String[5];
   /**
    * Packed RGB colours indexed by the rarity byte selectedItem[4], so that byte must stay within
    * 0..3.
    */
   static final int[] rarityColors = { 16777215, 1433864, 16776960, 16761094 };

   /**
    * Result of computeCost: the list price of the selected item while leftListActive is set,
    * otherwise its selling value. It stays as it was when the selected row is empty or of a type
    * computeCost does not price.
    */
   public static int itemPrice;

   /**
    * Base prices of item types 2 and 3, indexed by type - 2, scaled by computePriceFactor.
    */
   static final int[] rateCosts = { 600, 600 };

   /**
    * Screen positions of the seven fixed party slots on the inventory board. slotX[i] pairs with
    * slotY[i], and the entries form rows {0,1,2}, {3,4} and {5,6}, which handleKeys walks as a
    * grid.
    */
   static final int[] slotX = { 1, 75, 146, 1, 146, 1, 146 };

   static final int[] slotY = { 1, 1, 1, 55, 55, 93, 93 };

   /**
    * Only entry 0 is written to and read from the settings record store. It starts true when no
    * record exists.
    */
   static boolean[] settingFlags = { true, true };

   /**
    * Set by keyPressed and cleared by keyReleased or by handlers that consume a press. It is
    * volatile, so the run thread's busy wait on the title screen sees the write from the event
    * thread.
    */
   static volatile boolean keyHeld;
   /**
    * Action code set by keyPressed: 1 from NUM2 or -1, 2 from NUM8 or -6, 3 from NUM4 or -2, 4
    * from NUM6 or -5, 5..8 from NUM1, 3, 7 and 9, 9 from NUM0 or -23, 10 from #, 11 from *, 16
    * from NUM5 or -20, 32 from -21 and 33 from -22. Lists treat 1 and 2 as previous and next.
    */
   static int lastAction;

   /**
    * keyReleased stores the last action here and zeroes releaseTicks while on screen 0. The
    * screen-0 tick counts releaseTicks back up to 5.
    */
   public int releasedAction = 0;
   public int releaseTicks = 0;

   /**
    * Set by hideNotify and cleared by showNotify.
    */
   static boolean canvasHidden = false;
   /**
    * Set by the select-type keys NUM5, -20 and -21, and by -22 on screen 9. Handlers clear it when
    * they act on it, and keyReleased clears it for NUM5, -20 and -21.
    */
   static boolean selectPressed = false;
   static int inputDelay = 4;
   /**
    * Tick count from 0 to 99. paint uses its low bits to blink prompts and the loop repaints when
    * it is even.
    */
   static int tickCounter = 0;
   /**
    * The tick loop runs while this is true. Menu result 50 clears it, and the thread then calls
    * Dungeon.quit.
    */
   static boolean timerRunning;
   static long lastTime;
   /**
    * Chapter 1 or 2 as used here. It indexes unlockedLevels[chapter - 1] and chooses the tileset,
    * the load-bar colour and the default music track.
    */
   static int chapter = 1;
   /**
    * Level number within the chapter, set to levelCursor * 3 + 1 on level select. Case 5 of
    * runStateAction announces stages 1, 4, 7 and 10.
    */
   static int stage = 1;
   /**
    * Current screen. The run loop's switch advances it and paint draws it, and handlers move
    * between screens by assigning it.
    */
   static int screenId;
   /**
    * True for a new hero until the status screen is left. While set, the status screen allows
    * re-rolling through distributePoints and calls prepareLevel on exit.
    */
   static boolean firstRun = true;
   /**
    * Fill width in pixels of the title progress bar. It is reused as the growing curtain height on
    * screen 8, where paint adds 10 per frame.
    */
   public static int loadProgress = 0;

   /**
    * One row of flags per quest giver or story thread, with rows of different lengths.
    * runStateAction reads and sets them, and resetGame clears every entry.
    */
   public static final boolean[][] questFlags = { { false, false, false, false, false, false },
         { false, false, false, false, false }, { false, false, false, false, false }, { false, false, false },
         { false, false, false, false }, { false, false, false }, { false, false, false, false }, { false, false },
         { false, false }, { false }, { false, false, false } };

   /**
    * Compared with 10 in case 4 of runStateAction, which resets it to 0 when that quest starts.
    */
   static byte questKillCount = 0;
   static short paidKillCount = 0;
   /**
    * Total kills. Case 5 of runStateAction pays one max-HP point per 10, and after paying at 200
    * it bumps this to 201 so no further pay is made.
    */
   static short killCount = 0;
   /**
    * Scratch value from the last kill payout in runStateAction.
    */
   static int unpaidKills;
   /**
    * Max-HP points granted by kill payouts. equipmentBonus adds it to effect type 4, so
    * statRaiseCost does not count these points when pricing HP.
    */
   static int killHpBonus;
   /**
    * Read and cleared by case 3 of runStateAction to show page 58 once.
    */
   static boolean heroDied = false;
   /**
    * Last stage announced by case 5 of runStateAction. A different stage triggers one announcement
    * before any payout.
    */
   static byte announcedStage = 0;

   /**
    * Indexed by (chapter - 1) * 10 + stage. Once set, the object opened at that stage yields
    * generateItem(0) instead of a graded item.
    */
   public static final boolean[] stageChestLooted = new boolean[20];

   /**
    * When set, closing the state-25 dialog calls runStateAction again. Case 7 clears it before
    * opening the alchemy screen.
    */
   boolean repaintPending = false;

   /**
    * Shared game objects. gameState and mapView are created by initialize, controller and
    * midiPlayer in run, and the static methods below read them through these fields.
    */
   static MapView mapView = null;
   static MenuScreen controller = null;
   static GameLogic gameState = null;
   static MidiPlayer midiPlayer = null;

   /**
    * Interface sprites loaded by loadAllImages. Draw code sets position and frame on one shared
    * instance before each drawFrame, so those two values are only valid right after being set.
    */
   static Sprite portraitSprite = null;
   public static Sprite iconSprite = null;
   static Sprite weaponIcons = null;
   static Sprite armorIcons = null;
   static Sprite buttonSprite = null;
   public static Sprite frameSprite = null;
   static Sprite arrowSprite = null;
   static Sprite slotBackground = null;

   /**
    * On the inventory board listCursor is either a fixed slot 0..6 or a column 0..2 in the
    * backpack row shifted by listScroll. On the list screens the left row is listScroll +
    * listCursor.
    */
   static int listScroll = 0;
   static int listCursor = 0;
   /**
    * Shared vertical cursor. drawMain and drawCard use it as the y of the next text line, state 25
    * as the log scroll offset, and state 27 as a countdown.
    */
   static int bannerY = 45;
   /**
    * Armour title built by drawCard. The board, drawMain and drawConfirmDialog reset it.
    */
   static String armorNamePrefix = null;
   /**
    * In handleKeys and drawBoard, true while the cursor is in the scrolling backpack row rather
    * than on a fixed slot.
    */
   static boolean inBackpack = true;
   /**
    * Frames left for the pressed look of the previous-row or left arrow. Moves set it to 3, and
    * states 9, 10, 16 and 17 count it down each tick. rightArrowFlash does the same for the other
    * arrow.
    */
   static byte leftArrowFlash = 3;
   static byte rightArrowFlash = 3;
   /**
    * On the list screens, true while the cursor is in the left list and false in the party column.
    * computeCost prices a purchase while it is true and a sale otherwise.
    */
   static boolean leftListActive = true;
   /**
    * Party-column cursor: slotData row rightListScroll + rightListCursor, with rightListCursor
    * 0..2 inside the visible window.
    */
   static int rightListScroll = 0;
   static int rightListCursor = 0;
   /**
    * Choice in the yes/no dialogs. Action 3 sets it true and action 4 false, and dialogs open with
    * it false.
    */
   public static boolean yesSelected = false;

   /**
    * State that dialogs 18, 20, 21 and 22 return to, set by the screen that opened them.
    */
   static byte returnScreen = -1;
   /**
    * The item that computeCost, drawCard and the dialogs read. These arrays alias a row of
    * slotData or listItems, so writes through them change that row.
    */
   static byte[] selectedItem;
   static byte[] selectedEffects;
   static byte[] selectedValues;

   /**
    * Left-hand list of the storage and shop screens: 20 rows in the same 10-byte layout as
    * slotData, byte 0 being the type or -1 for empty. runStateAction swaps a shop's array in and
    * navigate swaps it back.
    */
   public static byte[][] listItems = new byte[20][10];
   /**
    * Effect codes and values for each listItems row, in step with it. A row has no entry when it
    * carries no effects.
    */
   public static byte[][] listEffects = new byte[20][];
   public static byte[][] listValues = new byte[20][];

   /**
    * Filled rows counted by compactSlots, never below 3, so the scroll limit listRowCount - 3 is
    * never negative.
    */
   public static byte listRowCount = 0;

   /**
    * Stock of the screen-16 shop. While that shop is open listItems points at these arrays, so
    * purchases edit the stock directly.
    */
   public static byte[][] gearShopItems = new byte[20][10];
   public static byte[][] gearShopEffects = new byte[20][];
   public static byte[][] gearShopValues = new byte[20][];

   /**
    * Stock of the screen-17 shop. Its rows 0..11 are not removed when bought.
    */
   public static byte[][] potionShopItems = new byte[20][10];
   public static byte[][] potionShopEffects = new byte[20][];
   public static byte[][] potionShopValues = new byte[20][];
   /**
    * Storage rows kept aside while a shop list is swapped in. navigate puts them back into
    * listItems on exit.
    */
   public static byte[][] savedListItems = new byte[20][10];
   public static byte[][] savedListEffects = new byte[20][];
   public static byte[][] savedListValues = new byte[20][];

   /**
    * World-map marker centres (x, y) indexed by chapter - 1. The map screen draws circles at the
    * first two.
    */
   public static final int[][] mapMarkerPositions = { { 130, 184 }, { 27, 157 }, { 109, 146 }, { 142, 57 } };
   /**
    * Per chapter, which of the four entry levels (stages 1, 4, 7 and 10) can be started. Any flag
    * in row 1 counts as chapter 2 being open throughout runStateAction and the map screens.
    */
   public static final boolean[][] unlockedLevels = { { true, false, false, false }, { false, false, false, false } };

   /**
    * Selection on the level-select screen: 0..3 for the entry levels and 4 for the back option.
    */
   public static int levelCursor = 0;

   /**
    * Key cap image drawn behind each cell of the name keyboard.
    */
   public static Image buttonImage = null;
   /**
    * Screen images loaded and dropped around the screens that use them. Most draw code checks them
    * for null first.
    */
   Image cornerLeft = null;
   Image cornerRight = null;
   Image backgroundImage = null;
   Image storyImage = null;
   Image titleImage = null;
   Image worldMapTop = null;
   Image worldMapBottom = null;
   Sprite interfaceSprite = null;

   /**
    * Created in the constructor, so they exist before the first paint.
    */
   static Font titleFont = null;
   static Font smallFont = null;
   static Font bodyFont = null;

   /**
    * Name typed on the keyboard screen, at most 8 characters.
    */
   static String heroName = "";

   /**
    * Summary of the two save slots, filled through loadOrSaveSlot. slotLevels[i] > 0 marks slot i
    * as used.
    */
   public static boolean[] slotFighterClass = new boolean[2];
   public static int[] slotLevels = new int[2];
   public static String[] slotNames = new String[2];

   /**
    * Save slot chosen on screens 14 and 15, 0 or 1.
    */
   public byte saveSlot = 0;
   /**
    * Painted frames left to show the saved message. paint decrements it on screen 0.
    */
   public int gameSavedTimer = 0;

   /**
    * Frame counters for screen-0 banners. Each is decremented once per painted frame, and its
    * message shows while it is above 0.
    */
   public static int portalRefusedTimer = 0;
   public static int questItemTimer = 0;
   public static int weaponWearTimer = 0;
   public static int armorWearTimer = 0;
   public static int cheatBannerTimer = 0;

   /**
    * Filled by buildPassword with nine data characters and a checksum, then shown on the ending
    * page.
    */
   static char[] passwordChars = new char[10];
   static int charCount = 0;

   /**
    * Status-screen row 0..4. stepStatRow moves it in screen order rather than index order.
    */
   public byte selectedStatRow = 0;
   /**
    * Name-keyboard cell: rows 0..3 and columns 0..6, wrapping at each edge.
    */
   public byte cursorRow = 0;
   public byte cursorCol = 0;
   /**
    * Stat values captured when the status screen opens from play. A stat can be lowered only while
    * it stays above its value here.
    */
   public int[] lastStats = new int[5];

   static Sprite questItemIcons = null;

   /**
    * Hero centre in screen coordinates, recomputed each screen-0 tick. boxY is also the first
    * visible line on screens 12 and 26 and the scroll offset on screen 34.
    */
   int heroScreenX;
   int boxY;
   int scrollSteps;
   Dungeon dungeon;
   /**
    * Scratch buffer for the settings record, nulled after each use.
    */
   byte[] saveData;
   /**
    * Selected alchemy row, 0..3, wrapping in case 32 of the loop.
    */
   int alchemyRow = 0;
   /**
    * Units to add to selectedItem[9] on the refill screen. The handler keeps stock plus this at
    * most 255.
    */
   int refillAmount;
   /**
    * Colour of the loading bar, set by each loader before showing progress.
    */
   int loadBarColor = 0;
   /**
    * Weapon type whose sprite is loaded, or -1 for none. getBaseDamage compares it with slot 0's
    * type and reloads when they differ.
    */
   static int loadedWeaponType = -1;
   /**
    * Colour of special-item captions. drawCard steps it on every draw, so the caption pulses.
    */
   int pulseColor = 0;
   /**
    * Card text scroll state kept between frames: offset and step of the bounce, height of the last
    * card drawn, and the y where it started.
    */
   int cardScrollOffset = 0;
   int cardScrollStep = -2;
   int cardTextHeight = 0;
   int cardTextTop = 0;
   /**
    * Phase of drawBurst's rings, from 0 to 200.
    */
   int burstPhase = 0;

   /**
    * Byte 3 of the last row matched by consumeEntry.
    */
   public static byte consumedItemLevel;

   /**
    * Keeps the Dungeon, creates the three fonts, then loads every text table through
    * loadResources.
    */
   public GameCanvas(Dungeon dng) {
      this.dungeon = dng;
      // Font.getFont(face, style, size): system bold medium, system plain small, and monospace
      // plain small.
      titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

      loadResources();
   }

   /**
    * Returns the stat points needed to raise stat index from value. The cost is 1 plus one per
    * threshold passed: 20, 30, 40 and 50, or 40, 60, 80 and 100 for index 4. Example: value 35 at
    * index 1 with no item bonus costs 3, while value 35 at index 4 costs 1.
    */
   public int statRaiseCost(int value, int index) {
      // Points that items add to the stat are removed first, so gear does not push a stat into a
      // dearer tier.
      switch (index) {
         case 0:
            // Points supplied by active item effects of the same type are removed before tiering.
            // Index 4 also removes killHpBonus. Other indexes are not reduced.
            value = value - equipmentBonus(0);
            break;
         case 1:
            value = value - equipmentBonus(1);
            break;
         case 2:
            value = value - equipmentBonus(2);
            break;
         case 3:
            value = value - equipmentBonus(3);
            break;
         case 4:
            value = value - equipmentBonus(4);
            break;
      }
      // Starting at 1 means every raise costs at least one point.
      int tier = 1;
      if (index != 4) {
         if (value >= 20) {
            tier += 1;
         }
         if (value >= 30) {
            tier += 1;
         }
         if (value >= 40) {
            tier += 1;
         }
         if (value >= 50) {
            tier += 1;
         }
      } else {
         // Index 4 steps at wider thresholds. The status handler moves that stat by 2 per press.
         if (value >= 40) {
            tier += 1;
         }
         if (value >= 60) {
            tier += 1;
         }
         if (value >= 80) {
            tier += 1;
         }
         if (value >= 100) {
            tier += 1;
         }
      }
      return tier;
   }

   /**
    * Rows outside 0..4 give y 0.
    */
   public int statRowY(int statRow) {
      int yOffset = 0;
      switch (statRow) {
         // Row 0 sits below rows 1..3 on screen, and stepStatRow follows this visual order.
         case 0:
            yOffset = 83;
            break;
         case 1:
            yOffset = 35;
            break;
         case 2:
            yOffset = 51;
            break;
         case 3:
            yOffset = 67;
            break;
         case 4:
            yOffset = 101;
            break;
      }
      return yOffset;
   }

   /**
    * Moves through screen order 1, 2, 3, 0, 4, which is top to bottom by statRowY. Down from 4 and
    * up from 1 stay put. Example: down from 3 gives 0 and up from 0 gives 3.
    */
   public byte stepStatRow(byte statRow, boolean moveUp) {
      if (!moveUp) {
         switch (statRow) {
            case 0:
               statRow = 4;
               break;
            case 1:
               statRow = 2;
               break;
            case 2:
               statRow = 3;
               break;
            case 3:
               statRow = 0;
               break;
            case 4:
               statRow = 4;
               break;
         }
      } else {
         switch (statRow) {
            case 0:
               statRow = 3;
               break;
            case 1:
               statRow = 1;
               break;
            case 2:
               statRow = 1;
               break;
            case 3:
               statRow = 2;
               break;
            case 4:
               statRow = 0;
               break;
         }
      }
      return statRow;
   }

   /**
    * Returns slot 0's minimum damage (byte 5) plus half of statValues[1], cast to byte, so totals
    * above 127 wrap. initUnitTable, the status screen, the shops and runStateAction call it after
    * changing the weapon or the stat.
    */
   static byte getBaseDamage() {
      byte minDamage = -1;
      // When slot 0 holds an entry whose weapon type differs from loadedWeaponType, that sprite is loaded
      // before its data is read.
      if (gameState.slotData[0][0] != -1 && gameState.slotData[0][1] != loadedWeaponType) {
         Dungeon.canvas.releaseWeaponSprites();
         Dungeon.canvas.loadWeaponSprite(gameState.slotData[0][1]);
      }
      // An empty weapon slot gets minimum 0, so bare hands deal only the stat share.
      if (gameState.slotData[0][0] == -1) {
         gameState.slotData[0][5] = 0;
      }
      // statValues[1] is halved with truncation, so 5 adds 2.
      minDamage = (byte) (gameState.slotData[0][5] + GameLogic.statValues[1] / 2);
      return minDamage;
   }

   /**
    * Returns slot 0's maximum minus minimum damage (bytes 6 and 5). An empty slot is reset to the
    * range 0..2, giving a spread of 2. drawStatusScreen shows baseDamage to baseDamage +
    * damageSpread.
    */
   static byte getDamageSpread() {
      byte damageRange = -1;
      if (gameState.slotData[0][0] == -1) {
         gameState.slotData[0][5] = 0;
         gameState.slotData[0][6] = 2;
      }
      damageRange = (byte) (gameState.slotData[0][6] - gameState.slotData[0][5]);
      return damageRange;
   }

   /**
    * Returns slot 1's armour byte 5, first forcing it to 0 when slot 1 is empty.
    */
   static byte getArmorValue() {
      byte armor = -1;
      if (gameState.slotData[1][0] == -1) {
         gameState.slotData[1][5] = 0;
      }
      armor = gameState.slotData[1][5];
      return armor;
   }

   /**
    * Adds 50 to randomInt(200) and casts to byte, so totals above 127 become negative bytes.
    * computeCost and the refill screen read byte 9 with & 0xFF.
    */
   static byte randomBonus() {
      byte bonusValue = -1;
      bonusValue = (byte) (50 + GameLogic.randomInt(200));
      return bonusValue;
   }

   /**
    * Prices the next lesson from trainingLevel minus the levels given by effect type 9, so
    * item-granted levels are not charged.
    */
   static int trainingPrice() {
      int trainingCost = -1;
      int trainedLevels = GameLogic.trainingLevel - equipmentBonus(9);

      // Each band multiplies the next lesson by a larger step. 9 lessons bought give 2000, 10 give
      // 3300, and 30 give 12400.
      if (trainedLevels < 10) {
         trainingCost = (trainedLevels + 1) * 200;
      } else if (trainedLevels < 30) {
         trainingCost = (trainedLevels + 1) * 300;
      } else {
         trainingCost = (trainedLevels + 1) * 400;
      }
      return trainingCost;
   }

   /**
    * Returns a percentage that computeCost multiplies into the base price of types 0 to 3. It
    * starts at 100 and rises per effect on selectedItem. Example: effects {0, 6} with values {2,
    * anything} give 100 + 50 + 50 = 200.
    */
   static int computePriceFactor() {

      int priceFactor = -1;

      // A zero in selectedItem[4] gives a flat 100 and ignores all selectedEffects.
      if (selectedItem[4] == 0) {
         return 100;
      }
      // Items with a non-zero rarity byte start from the same 100 as plain ones and only their
      // effects raise it.
      priceFactor = 100;
      // selectedEffects and selectedValues are parallel arrays, so selectedValues must be at least as long as
      // selectedEffects. Codes outside 0..10 add nothing.
      for (int lIdx = 0; lIdx < selectedEffects.length; lIdx++) {
         switch (selectedEffects[lIdx]) {
            case 0:
            case 1:
            case 2:
            case 3:
               priceFactor += selectedValues[lIdx] * 25;
               break;
            case 4:
               // Integer division truncates at each step, left to right. For example, aux 30 and
               // statValues[4] 20 give 3000/20 = 150, then 150/10 = 15, then 15*25 = 375. A zero
               // statValues[4] throws ArithmeticException.
               priceFactor += 100 * selectedValues[lIdx] / GameLogic.statValues[4] / 10 * 25;
               break;
            case 5:
               priceFactor += selectedValues[lIdx] * 25;
               break;
            case 6:
               priceFactor += 50;
               break;
            case 7:
               priceFactor += 150;
               break;
            case 8:
               priceFactor += selectedValues[lIdx] * 25;
               break;
            case 9:
               // Example: value 6 adds 100, and values below 2 lower the factor.
               priceFactor += (selectedValues[lIdx] - 2) * 25;
               break;
            case 10:
               // (value - 5) / 5 truncates toward zero: value 17 adds 2 * 25 = 50 and value 7 adds
               // nothing.
               priceFactor += (selectedValues[lIdx] - 5) / 5 * 25;
               break;
         }
      }
      return priceFactor;
   }

   /**
    * Queues the town, stored level or chapter track and records it in musicTrack.
    */
   static void playAreaMusic() {
      // In town (inTown) takes priority and leaves levelTrack untouched. Otherwise a stored levelTrack is
      // replayed.
      if (GameLogic.inTown == true) {
         midiPlayer.queueTrack(1);
         GameLogic.musicTrack = 1;
      } else if (GameLogic.levelTrack != -1) {
         midiPlayer.queueTrack(GameLogic.levelTrack);
         GameLogic.musicTrack = GameLogic.levelTrack;
      } else {
         // Chapter 1 uses track 5 and any other chapter track 6.
         byte chapterTrack = 5;
         if (chapter == 1) {
            chapterTrack = 5;
            midiPlayer.queueTrack(chapterTrack);
            // Storing the chapter track in levelTrack makes later calls replay it through the branch
            // above.
            GameLogic.levelTrack = chapterTrack;
            GameLogic.musicTrack = chapterTrack;
         } else {
            chapterTrack = 6;
            midiPlayer.queueTrack(chapterTrack);
            GameLogic.levelTrack = chapterTrack;
            GameLogic.musicTrack = chapterTrack;
         }
      }
   }

   /**
    * Writes settingFlags[0] as one byte to record 1 of the BQsett store, creating the store when
    * it is missing. Failures in each step are swallowed.
    */
   public void saveSettings() {
      RecordStore store = null;
      // The collector runs before and after, and saveData and store are nulled, so the buffers can
      // be reclaimed.
      System.gc();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      try {
         out.writeByte(settingFlags[0] ? 1 : 0);
      } catch (Exception e) {}
      saveData = stream.toByteArray();
      try {
         // setRecord throws when record 1 does not exist yet, and the catch then adds it. The
         // first record added to a MIDP record store gets id 1, the id loadSettings reads.
         store = RecordStore.openRecordStore("BQsett", true);
         store.setRecord(1, saveData, 0, saveData.length);
      } catch (Exception e) {
         // no record yet: create it
         try {
            store.addRecord(saveData, 0, saveData.length);
         } catch (Exception e2) {}
      }
      try {
         store.closeRecordStore();
      } catch (Exception e) {}
      store = null;
      saveData = null;
      System.gc();
   }

   /**
    * Reads record 1 back into settingFlags[0]. A missing store or record throws, and the flag
    * keeps its default true.
    */
   public void loadSettings() {
      RecordStore store = null;
      try {
         System.gc();
         store = RecordStore.openRecordStore("BQsett", false);
         saveData = store.getRecord(1);
         ByteArrayInputStream stream = new ByteArrayInputStream(saveData);
         DataInputStream in = new DataInputStream(stream);
         settingFlags[0] = in.readByte() != 0;
      } catch (Exception e) {}
      try {
         store.closeRecordStore();
      } catch (Exception e) {}
      store = null;
      saveData = null;
      System.gc();
   }

   // sums the values of one effect type over all active slots
   static int equipmentBonus(int effectType) {
      // Effect values count only in slots 0..6, the seven fixed slots drawn on the board, so
      // backpack items at 7 and above never add bonuses.
      int total = 0;
      for (int slot = 0; slot < 7; slot++) {
         if (gameState.slotData[slot][0] == -1) {
            continue;
         }
         // Byte 4 is the rarity. Items with 0 carry no effects, matching drawCard, which lists
         // effects only when byte 4 is above 0.
         if (gameState.slotData[slot][4] <= 0 || gameState.activeEffects[slot] == null) {
            continue;
         }
         for (int effectIdx = 0; effectIdx < gameState.activeEffects[slot].length; effectIdx++) {
            if (gameState.activeEffects[slot][effectIdx] != (byte) effectType) {
               continue;
            }
            total += gameState.activeValues[slot][effectIdx];
         }
      }
      if (effectType == 4) {
         total += killHpBonus;
      }
      return total;
   }

   /**
    * Draws the combining screen. On the left are the four result potions (iconSprite frames 5 to
    * 8), on the right the eight type-7 ingredients by grade, found through indexOfEntry(7, grade).
    * Below them are the names of the selected row's potion and its two ingredients, in red when an
    * ingredient is missing.
    */
   public void paintAlchemyScreen(Graphics gg) {
      gg.setColor(0);
      gg.setClip(0, 0, 176, 204);
      gg.setColor(3484174);
      gg.fillRect(0, 0, 176, 204);
      gg.setColor(13413899);
      gg.setFont(smallFont);

      // Anchor 17 is HCENTER|TOP and 40 is RIGHT|BOTTOM, so the title is centred at the top and
      // the hint sits in the bottom-right corner.
      drawShadowText(gg, messages[137], 88, 2, 17, 13413899, 0);
      drawShadowText(gg, messages[60], 176, 204, 40, 13413899, 0);

      // обрисовка значков
      for (int iconRow = 0; iconRow < 4; iconRow++) {
         slotBackground.setPosition(2, 23 + 39 * iconRow);
         slotBackground.frame = 0;
         slotBackground.drawFrame(gg);
         iconSprite.setPosition(2, 23 + 39 * iconRow);
         iconSprite.frame = iconRow + 1 + 4;
         iconSprite.drawFrame(gg);
      }
      // Box around the left icon of row alchemyRow. Rows are 39 px apart starting at y 23.
      gg.drawRect(iconSprite.x - 1, 22 + alchemyRow * 39, 31, 32);

      // Eight cells form two columns of four rows. Row r holds cells 2r and 2r+1, matching
      // alchemyRow, which must stay within 0..3.
      for (int cellIndex = 0; cellIndex < 8; cellIndex++) {
         // Cell i is at column i % 2 and row i / 2, so cells 2r and 2r+1 sit beside each other in
         // row r.
         slotBackground.setPosition(110 + 33 * (cellIndex % 2), 23 + 39 * (cellIndex / 2));
         slotBackground.frame = 0;
         slotBackground.drawFrame(gg);
         // Cell index doubles as the herb grade, so each cell shows one ingredient type.
         int id = indexOfEntry(7, cellIndex);
         if (id != -1) {
            frameSprite.setPosition(110 + 33 * (cellIndex % 2), 23 + 39 * (cellIndex / 2));
            frameSprite.frame = 1;
            frameSprite.drawFrame(gg);
            gg.setColor(13413899);
            // Byte 9 holds the count minus one, so a single herb shows 1.
            gg.drawString("" + (gameState.slotData[id][9] + 1), frameSprite.x, frameSprite.y, 20);
            // The selected row's two cells stay bright: the continue skips the hatching for them.
            if (cellIndex == alchemyRow * 2 || cellIndex == alchemyRow * 2 + 1) {
               continue;
            }
            // затенение невыбранных вещей сеткой
            gg.setColor(0);
            for (int gridLine = 0; gridLine < 15; gridLine++) {
               gg.drawLine(frameSprite.x, frameSprite.y + gridLine * 2, frameSprite.x - 2 + 29, frameSprite.y + gridLine * 2);
               gg.drawLine(frameSprite.x + gridLine * 2, frameSprite.y, frameSprite.x + gridLine * 2, frameSprite.y + 31);
            }
         }
      }

      // описание выбранной вещи
      int leftEntry = indexOfEntry(7, alchemyRow * 2);
      int rightEntry = indexOfEntry(7, alchemyRow * 2 + 1);
      // The potion name is red unless both ingredients are present.
      if (leftEntry == -1 || rightEntry == -1) {
         gg.setColor(16711680);
      } else {
         gg.setColor(16777215);
      }
      // Row r yields buff grade r + 4: case 32 of the loop stores (herb grade + 8) >> 1, and the
      // first herb of row r has grade 2r.
      gg.drawString(buffPotionNames[alchemyRow + 4], 7, 180, 20);
      gg.setFont(bodyFont);
      if (leftEntry == -1) {
         gg.setColor(16711680);
      } else {
         gg.setColor(16777215);
      }
      // Anchor 24 is RIGHT|TOP, so the herb names end just left of the ingredient column at x 109.
      gg.drawString(herbNames[alchemyRow * 2], 109, 22 + alchemyRow * 39, 24);
      if (rightEntry == -1) {
         gg.setColor(16711680);
      } else {
         gg.setColor(16777215);
      }
      gg.drawString(herbNames[alchemyRow * 2 + 1], 109, 38 + alchemyRow * 39, 24);
   }

   // change of itemPrice caused by adding refillAmount to selectedItem[9]
   public int computeRefillCost() {
      // The first call sets itemPrice for the current stock. Example for type 1 with byte 5 = 4,
      // factor 100, leftListActive false and statValues[0] = 0: stock 100 prices 400 and stock 120
      // prices 480, so refillAmount 20 returns 80.
      computeCost();
      int before = itemPrice;
      // selectedItem[9] is a byte, so adding refillAmount may wrap past 127. Subtracting the same amount
      // still restores the exact original byte. itemPrice is left at the trial value, not the
      // current one.
      selectedItem[9] += refillAmount;
      computeCost();
      selectedItem[9] -= refillAmount;
      return itemPrice - before;
   }

   /**
    * Draws the refill screen over the gear shop. The shop is painted first, then covered except
    * for the party column on the right. A vertical gauge shows the stock in byte 9 out of 255,
    * with a marker where the stock would reach after buying refillAmount.
    */
   public void paintRefillScreen(Graphics gg) {
      // drawMain runs with screenId at 16, and screenId is then left at 33.
      screenId = 16;
      drawMain(gg);
      screenId = 33;
      // The three fills leave the rectangle from x 136 to 176 and y 63 to 171 uncovered, which is
      // where drawMain put the party column.
      gg.setClip(0, 0, 176, 204);
      gg.setColor(3484174);
      gg.fillRect(0, 0, 176, 63);
      gg.fillRect(0, 63, 136, 141);
      gg.fillRect(136, 171, 40, 33);
      gg.setFont(smallFont);
      drawShadowText(gg, messages[144], 88, 10, 17, 5308240, 0);

      // обрисовка градусника, суммы покупки и стоимости
      int gaugeX = 22;
      int gaugeTop = 68;
      int gaugeHeight = 100;
      int gaugeWidth = 10;
      // Example: stock 128 gives 100 * 128 / 255 = 50 px of green.
      int fillHeight = gaugeHeight * (selectedItem[9] & 255) / 255;
      int emptyHeight = gaugeHeight - fillHeight;
      gg.setColor(16711680);
      gg.fillRect(gaugeX, gaugeTop, gaugeWidth, emptyHeight);
      gg.setColor(65280);
      gg.fillRect(gaugeX, gaugeTop + emptyHeight, gaugeWidth, fillHeight);
      gg.setColor(0);
      gg.drawRect(gaugeX - 1, gaugeTop - 1, gaugeWidth + 1, gaugeHeight + 1);
      gg.setColor(16777215);
      // The marker sits where the level would reach after adding refillAmount. For example, 128 plus
      // refillAmount 51 puts it 20 px above the green top.
      int markerY = gaugeTop + emptyHeight - gaugeHeight * refillAmount / 255 - 1;
      gg.drawLine(gaugeX - 6, markerY - 5, gaugeX - 1, markerY);
      gg.drawLine(gaugeX - 6, markerY - 5, gaugeX - 6, markerY + 5);
      gg.drawLine(gaugeX - 6, markerY + 5, gaugeX - 1, markerY);
      gg.drawLine(gaugeX + gaugeWidth + 5, markerY - 5, gaugeX + gaugeWidth, markerY);
      gg.drawLine(gaugeX + gaugeWidth + 5, markerY - 5, gaugeX + gaugeWidth + 5, markerY + 5);
      gg.drawLine(gaugeX + gaugeWidth + 5, markerY + 5, gaugeX + gaugeWidth, markerY);
      gg.drawLine(gaugeX, markerY, gaugeX + gaugeWidth, markerY);
      for (int tickIndex = 0; tickIndex < 20; tickIndex++) {
         int tickY = gaugeTop + gaugeHeight * tickIndex / 20;
         // Ticks are 5 px apart. (tickIndex+3)%4/3*2 is 2 only when tickIndex is a multiple of 4, so every
         // fourth tick is 2 px longer.
         gg.drawLine(gaugeX, tickY, gaugeX + 2 + (tickIndex + 3) % 4 / 3 * 2, tickY);
      }
      // The same price difference that the state-33 handler charges, computed again at the time of
      // purchase.
      int costDelta = computeRefillCost();

      // описание
      drawShadowText(gg, messages[92] + ":", 88, 40, 17, 16777215, 0);
      drawShadowText(gg, "+" + refillAmount + " " + messages[127], 88, 60, 17, 16777215, 0);
      drawShadowText(gg, "" + costDelta + " " + messages[49], 88, 80, 17, 16777215, 0);
      drawShadowText(gg, messages[91] + GameLogic.coins, 88, 190, 33, 13413899, 0);
      drawShadowText(gg, messages[145], 174, 202, 40, 13413899, 0);
      drawShadowText(gg, messages[146], 2, 202, 36, 13413899, 0);
      // кнопка
      frameSprite.setPosition(73, 115);
      frameSprite.frame = 0;
      frameSprite.drawFrame(gg);
      gg.setFont(bodyFont);
      // The stock is read unsigned, so bytes from 128 to 255 show as those numbers.
      drawShadowText(gg, "" + (selectedItem[9] & 255), gaugeX + gaugeWidth / 2, gaugeTop + gaugeHeight + 5, 17, 16777215, 0);
   }

   /**
    * The thread runs until timerRunning is cleared, then calls Dungeon.quit.
    */
   public void startGameThread() {
      (new Thread(this)).start();
   }


    /**
     * Resets progress for a new or loaded game: chapter 1 stage 1, level 1, no coins or
     * experience, counters and quest flags cleared, and only the first level of chapter 1 open.
     * statValues and slotData are left as they are. distributePoints and initUnitTable set them
     * for a new hero, and loadOrSaveSlot for a loaded one.
     */
    public void resetGame() {
        firstRun = true;
        chapter = 1;
        stage = 1;
        GameLogic.levelTrack = -1;
        gameState.attacking = false;
        GameLogic.experiencePoints = 0;
        for (int k = 0; k < GameLogic.stageLevelUps.length; k++)
            GameLogic.stageLevelUps[k] = 0;
        gameState.isMoving = false;
        GameLogic.level = 1;
        GameLogic.statPoints = 0;
        GameLogic.trainingLevel = 0;
        GameLogic.coins = 0;
        GameLogic.lifeSteal = 0;
        GameLogic.wearResist = 0;
        // Same default that transferItem restores when a weapon leaves slot 0.
        GameLogic.animDelay = GameLogic.DEFAULT_ANIM_DELAY;
        GameLogic.speedItemCount = 0;
        GameLogic.armorValue = 0;
        GameLogic.armorBonus = 0;
        GameLogic.baseDamage = 0;
        GameLogic.damageSpread = 2;
        GameLogic.maxChapter = 1;
        GameLogic.maxLevel = 1;
        gameState.chargeTick = 0;
        gameState.chargeLevel = 0;
        gameState.regenInterval = 25;
        gameState.idleFrames = 0;
        gameState.regenAmount = 0;
        gameState.levelUpPending = false;
        gameState.tickCount = 0;
        gameState.movedTeleporter = -1;
        // questFlags rows have different lengths, so each row is cleared to its own length.
        for (int k = 0; k < questFlags.length; k++)
            for (int a = 0; a < questFlags[k].length; a++)
                questFlags[k][a] = false;
        // stageChestLooted and hpPercent share the 20-entry loop, so both tables must have at
        // least 20 entries.
        for (int k = 0; k < 20; k++) {
            stageChestLooted[k] = false;
            gameState.hpPercent[k] = 100;
        }
        for (int k = 0; k < 4; k++) {
            unlockedLevels[0][k] = false;
            unlockedLevels[1][k] = false;
        }
        // Only the first entry of chapter 1 stays open, so level select starts there.
        unlockedLevels[0][0] = true;
        for (int k = 0; k < 3; k++)
            gameState.savedUnitCounts[k] = 0;
        for (int k = 0; k < 5; k++)
            gameState.visited[k] = false;
        // -1 in both means there is no saved town position, and prepareLevel then adds no kind-45
        // entity.
        GameLogic.savedX = -1;
        GameLogic.savedY = -1;
        gameState.finalSceneDelay = 0;
        killCount = 0;
        paidKillCount = 0;
        announcedStage = 0;
        GameLogic.finalSceneShown = false;
        questKillCount = 0;
        for (int k = 0; k < GameLogic.bonusCounts.length; k++)
            GameLogic.bonusCounts[k] = 0;
        GameLogic.alchemistGiftGiven = false;
        killHpBonus = 0;
    }

    /**
     * Builds a new hero's party. All 22 slots and all list rows are emptied. Slot 1 gets starting
     * armour (grade 2 with armour 5 for the fighter, grade 0 with 3 for the mage). Slot 5 gets two
     * type-4 potions of grade 1 and slot 7 one type-5 item. Damage and armour are then recomputed.
     */
    public void initUnitTable() {
        for (int k = 0; k < 22; k++) {
            gameState.slotData[k][0] = -1;
            gameState.slotData[k][2] = 0;
            gameState.slotData[k][1] = 0;
            gameState.slotData[k][9] = 0;
            gameState.slotData[k][3] = 0;
            gameState.slotData[k][4] = 0;
        }
        // Emptying the list rows gives the storage screen an empty list.
        for (int k = 0; k < 20; k++) {
            listItems[k][0] = -1;
        }
        // Grade 2 for the fighter and 0 for the mage keep the armour wearable: transferItem
        // refuses type 1 grades 0..1 for the fighter and grades above 1 for the mage.
        gameState.slotData[1][0] = 1;
        if (GameLogic.fighterClass) {
            gameState.slotData[1][1] = 2;
            gameState.slotData[1][2] = 0;
            gameState.slotData[1][5] = 5;
        } else {
            gameState.slotData[1][1] = 0;
            gameState.slotData[1][2] = 0;
            gameState.slotData[1][5] = 3;
        }
        gameState.slotData[1][6] = 0;
        gameState.slotData[1][8] = 1;
        // Byte 9 is the value the refill screen tops up, and the starting armour gets a random
        // amount.
        gameState.slotData[1][9] = randomBonus();
        gameState.slotData[1][4] = 0;
        // Byte 9 = 1 means a stack of two.
        gameState.slotData[5][0] = 4;
        gameState.slotData[5][1] = 1;
        gameState.slotData[5][9] = 1;
        GameLogic.baseDamage = getBaseDamage();
        GameLogic.damageSpread = getDamageSpread();
        GameLogic.armorValue = getArmorValue();
        // The one backpack item, a type-5 item in slot 7.
        gameState.slotData[7][0] = 5;
        gameState.slotData[7][1] = 0;
        gameState.slotData[7][2] = 0;
        gameState.slotData[7][3] = 0;
        gameState.slotData[7][4] = 0;
        gameState.slotData[7][5] = 0;
        gameState.slotData[7][6] = 0;
        gameState.slotData[7][7] = 0;
        gameState.slotData[7][8] = 1;
        gameState.slotData[7][9] = 0;
        // Set to 1 for the single backpack item. Elsewhere dirStart 15 blocks adding to slots
        // 7..21 and the backpack stops scrolling at dirStart - 3.
        gameState.dirStart = 1;
    }

    /**
     * Builds the area the hero is in: the town map when inTown (forced on the first run),
     * otherwise level stage with its saved state. It then installs the class sprite as kind 0 and
     * copies the class's byte table into bitmapSlots[0].
     */
    public void prepareLevel() {
        // The value 100 matches none of the indexes isSpriteUsed is asked about (1..36), so
        // cleared entries never count as used. Ids reset to 0 all point at entityKinds[0].
        for (int k = 0; k < 200; k++) {
            gameState.entityKinds[k] = 100;
            gameState.entityIds[k] = 0;
        }
        gameState.enterAtStart = true;
        if (firstRun)
            GameLogic.inTown = true;
        if (GameLogic.inTown) {
            // savedX and savedY are restored after loadTownMap and resetState run.
            short x = GameLogic.savedX;
            short y = GameLogic.savedY;
            mapView.loadTownMap();
            gameState.resetState(true);
            mapView.initView(2, 2);
            GameLogic.savedX = x;
            GameLogic.savedY = y;
            // When either coordinate is set, an entity of kind 45 is placed at (190, 50) with
            // enemyPhase 0.
            if (GameLogic.savedX != -1 || GameLogic.savedY != -1) {
                int idx = gameState.addEntity((byte) 45, (short) 190, (short) 50);
                gameState.enemyPhase[idx] = 0;
            }
        } else {
            mapView.generateLevel(stage);
            gameState.loadLevel(stage, true);
            gameState.restoreState(false);
            // Saved start positions are kept per slot (stage - 1) % 3. Example: stage 5 uses slot
            // 1.
            gameState.setPlayerPosition(gameState.savedPosX[(stage - 1) % 3][0], gameState.savedPosY[(stage - 1) % 3][0]);
        }
        // prepareLevel reads fighterSprite when fighterClass is set and mageSprite otherwise. The
        // matching one must already be loaded by loadPlayerImages.
        if (GameLogic.fighterClass) {
            GameLogic.kindSprites[0] = gameState.fighterSprite;
            gameState.bitmapSlots[0] = new byte[gameState.byteTable.length];
            System.arraycopy(gameState.byteTable, 0, gameState.bitmapSlots[0], 0, gameState.byteTable.length);
        } else {
            GameLogic.kindSprites[0] = gameState.mageSprite;
            gameState.bitmapSlots[0] = new byte[gameState.imageTable.length];
            System.arraycopy(gameState.imageTable, 0, gameState.bitmapSlots[0], 0, gameState.imageTable.length);
        }
        System.gc();
    }

    // Updates the loading progress and repaints the screen at once.
    private void showProgress(int progressPercent) {
        loadPercent = progressPercent;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops every weapon sprite loadWeaponSprite may have created and marks none as loaded with -1.
     */
    public void releaseWeaponSprites() {
        // The sleeps and the double collection bracket the release, before any new weapon sprite
        // is loaded.
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        loadedWeaponType = -1;
        storyImage = null;
        for (int k = 0; k < 8; k++) {
            GameLogic.weaponSprites[k] = null;
        }
        System.gc();
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception _ex) {

        }
    }

    /**
     * Loads just the weapon sprite for weaponType from gameobj2.res, skipping every entry before
     * it, while the loading box shows progress.
     */
    public void loadWeaponSprite(int weaponType) {
        loading = true;
        loadBarColor = 2123231;
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            InputStream resStream = getClass().getResourceAsStream("/gameobj2.res");
            // Entries in the resource are read strictly in sequence, and skipHeader passes exactly
            // one whole entry. The count of reads plus skips before a load decides which entry it
            // gets, so adding or dropping one shifts every later load.
            Sprite.skipHeader(resStream);
            for (int t = 15; t <= 24; t++) {
                Sprite.skipHeader(resStream);
            }
            showProgress(35);
            for (int t = 25; t <= 36; t++) {
                Sprite.skipHeader(resStream);
            }
            showProgress(65);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            showProgress(100);
            // The eight weapon entries follow the ones skipped above, in type order 0..7.
            for (int m = 0; m < 8; m++) {
                if (m == weaponType) {
                    // Only weaponType in 0..7 loads a sprite, and the loop stops there without reading
                    // further entries. Any other weaponType loads none.
                    GameLogic.weaponSprites[m] = new Sprite(resStream, true);
                    break;
                } else
                    Sprite.skipHeader(resStream);
            }
            resStream.close();
            resStream = null;
            System.gc();
        } catch (Exception e) {
        }
        // loadedWeaponType is set to weaponType even when the read above threw.
        loadedWeaponType = weaponType;
        try {
            Thread.sleep(250L);
        } catch (Exception _ex) {
        }

        loading = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Drops both class sprites, both weapon images and the story image before loadPlayerImages
     * loads one class.
     */
    public void releaseCharacterImages() {
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        storyImage = null;
        gameState.fighterSprite = null;
        gameState.mageSprite = null;
        gameState.swordImage = null;
        gameState.staffImage = null;
        System.gc();
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception _ex) {
        }
    }

    /**
     * Loads only the chosen class: its sprite from gameobj.res and its weapon picture, then fills
     * the bar. A failed read leaves that field unset.
     */
    public void loadPlayerImages(boolean fighter) {
        loading = true;
        loadBarColor = 2123231;
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            InputStream resStream = getClass().getResourceAsStream("/gameobj.res");
            // With fighter true the first entry becomes fighterSprite. Otherwise that entry is skipped and
            // the second becomes mageSprite.
            showProgress(15);
            if (fighter)
                gameState.fighterSprite = new Sprite(resStream, true);
            else {
                Sprite.skipHeader(resStream);
                gameState.mageSprite = new Sprite(resStream, true);
            }
            resStream.close();
            resStream = null;
        } catch (Exception e) {
        }
        try {
            showProgress(65);
            // The weapon picture loads in a separate try, so it is attempted even when the sprite
            // read failed.
            if (fighter)
                gameState.swordImage = Image.createImage("/sword.png");
            else
                gameState.staffImage = Image.createImage("/staff.png");
        } catch (Exception _ex) {
        }
        showProgress(100);
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }

        loading = false;
    }

    /**
     * Loads the sprites used across areas: kind 24, kinds 25 to 36 except 28, and kind 45 from
     * gameobj2.res, the status image, then the portrait and interface sprites from two interface
     * files. Each file has its own try, so a failed file leaves only its own sprites null.
     */
    public void loadAllImages() {
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        try {
            showProgress(30);
            InputStream resStream = getClass().getResourceAsStream("/gameobj2.res");
            // Skips the kind-14 entry and kinds 15..23, as the other gameobj2.res readers do.
            Sprite.skipHeader(resStream);
            for (int m = 15; m < 24; m++)
                Sprite.skipHeader(resStream);
            showProgress(40);
            // Kind 24 stays loaded across areas, since releaseSprites does not clear it.
            GameLogic.kindSprites[24] = new Sprite(resStream, false);
            for (int m = 25; m <= 36; m++) {
                showProgress(45 + (m - 25));
                if (m != 28)
                    GameLogic.kindSprites[m] = new Sprite(resStream, false);
                else
                    Sprite.skipHeader(resStream);
            }

            // These seven skips pass kinds 37, 38, 39, 40, 42, 43 and 44, so the next entry is
            // kind 45.
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            showProgress(60);
            GameLogic.kindSprites[45] = new Sprite(resStream, true);
            resStream.close();
            resStream = null;
        } catch (Exception e) {
        }
        try {
            System.gc();
            showProgress(65);
            // Needs gameState to exist, which initialize ensures before calling here.
            gameState.backImage = Image.createImage("/status.png");
            System.gc();
            InputStream resStream = getClass().getResourceAsStream("/interface2.res");
            showProgress(70);
            interfaceSprite = new Sprite(resStream, false);
            showProgress(75);
            portraitSprite = new Sprite(resStream, true);
            resStream.close();
            resStream = null;
        } catch (Exception _ex) {

        }
        try {
            System.gc();
            showProgress(80);
            // The entries of interface.res are read in this fixed order, so adding one shifts
            // every later sprite.
            InputStream resStream = getClass().getResourceAsStream("/interface.res");
            showProgress(83);
            arrowSprite = new Sprite(resStream, false);
            showProgress(86);
            slotBackground = new Sprite(resStream, false);
            showProgress(89);
            weaponIcons = new Sprite(resStream, false);
            showProgress(92);
            armorIcons = new Sprite(resStream, false);
            showProgress(95);
            buttonSprite = new Sprite(resStream, false);
            showProgress(98);
            iconSprite = new Sprite(resStream, false);
            showProgress(99);
            questItemIcons = new Sprite(resStream, false);
            showProgress(100);
            frameSprite = new Sprite(resStream, true);
            resStream.close();
            resStream = null;
        } catch (Exception _ex) {
        }

        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }

    }

    /**
     * Drops level and town sprites and the map images before another area loads: kinds 1 to 23,
     * 28, 37 to 44, 46, 47 and 49 and the trap and buff sprites. Kind 24, kinds 25 to 36 except
     * 28, and kind 45 stay.
     */
    public void releaseSprites() {
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        worldMapTop = null;
        worldMapBottom = null;
        storyImage = null;
        MapView.tileImages[0] = null;
        MapView.tileImages[1] = null;
        MapView.tilesetImage = null;
        GameLogic.kindSprites[14] = null;
        for (int k = 15; k < 24; k++)
            GameLogic.kindSprites[k] = null;
        GameLogic.kindSprites[28] = null;
        GameLogic.kindSprites[37] = null;
        GameLogic.kindSprites[38] = null;
        GameLogic.kindSprites[39] = null;
        GameLogic.kindSprites[40] = null;
        GameLogic.kindSprites[41] = null;
        GameLogic.kindSprites[42] = null;
        GameLogic.kindSprites[43] = null;
        GameLogic.kindSprites[44] = null;
        gameState.trapMarkSprite = null;
        gameState.buffSprite = null;
        for (int k = 1; k <= 13; k++)
            GameLogic.kindSprites[k] = null;

        GameLogic.kindSprites[46] = null;
        GameLogic.kindSprites[47] = null;
        GameLogic.kindSprites[49] = null;
        System.gc();
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception _ex) {
        }
    }

    /**
     * Scans only the first unitCount entries of entityIds and uses each one as an index into
     * entityKinds. Every id must therefore be below the length of entityKinds.
     */
    private boolean isSpriteUsed(int idx) {
        // unitCount must not exceed the length of entityIds.
        for (int a = 0; a < gameState.unitCount; a++) {
            short entityId = gameState.entityIds[a];
            if (gameState.entityKinds[entityId] == idx)
                return true;
        }
        return false;
    }

    /**
     * Loads a level's graphics: the chapter tileset, kinds 1..13 from gameobj.res, then kinds
     * 14..44 plus the trap and buff sprites from gameobj2.res. Monster kinds are decoded only when
     * isSpriteUsed finds them among the placed entities, so the entity lists must already describe
     * the level.
     */
    public void loadTilesetAndSprites() {
        loading = true;
        if (chapter == 1)
            loadBarColor = 2154341;
        else
            loadBarColor = 14640416;
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            if (chapter == 1)
                MapView.tileImages[0] = Image.createImage("/tileset1.png");
            else
                MapView.tileImages[1] = Image.createImage("/tileset2.png");
            showProgress(18);
            InputStream objStream = getClass().getResourceAsStream("/gameobj.res");
            // gameobj.res starts with the fighter and mage sprites that loadPlayerImages reads, so
            // kind 1 is the third entry.
            Sprite.skipHeader(objStream);
            Sprite.skipHeader(objStream);
            for (int m = 1; m <= 13; m++) {
                showProgress(26 + (m - 1) * 2);
                // Kind 1 is loaded whatever the entities are.
                if (isSpriteUsed(m) || m == 1)
                    GameLogic.kindSprites[m] = new Sprite(objStream, false);
                else
                    Sprite.skipHeader(objStream);
            }

            objStream.close();
            objStream = null;
            System.gc();
            showProgress(61);
            // Entry order in gameobj2.res, on which the skip counts of all four readers agree:
            // kind 14, kinds 15..23, 24, 25..36, then 37, 38, 39, the shared 40/41, 42, 43, 44,
            // 45, 46, 47, eight weapon sprites, the trap mark, the buff sprite and kind 49.
            InputStream obj2Stream = getClass().getResourceAsStream("/gameobj2.res");
            showProgress(64);
            // Kind 14 is loaded whatever the entities are.
            GameLogic.kindSprites[14] = new Sprite(obj2Stream, false);
            for (int m = 15; m < 24; m++) {
                if (isSpriteUsed(m)) {
                    showProgress(64 + (m - 15));
                    GameLogic.kindSprites[m] = new Sprite(obj2Stream, false);
                } else
                    Sprite.skipHeader(obj2Stream);
            }

            Sprite.skipHeader(obj2Stream);
            for (int m = 25; m <= 36; m++) {
                // Of kinds 25..36 only 28 is loaded per level; the others stay from loadAllImages,
                // so their entries are skipped.
                if (m != 28)
                    Sprite.skipHeader(obj2Stream);
                else if (isSpriteUsed(m))
                    GameLogic.kindSprites[m] = new Sprite(obj2Stream, false);
                else
                    Sprite.skipHeader(obj2Stream);
            }

            showProgress(78);
            GameLogic.kindSprites[37] = new Sprite(obj2Stream, false);
            showProgress(80);
            GameLogic.kindSprites[38] = new Sprite(obj2Stream, false);
            showProgress(82);
            // Kind 39 is loaded only outside chapter 1.
            if (chapter != 1)
                GameLogic.kindSprites[39] = new Sprite(obj2Stream, false);
            else
                Sprite.skipHeader(obj2Stream);
            showProgress(84);
            GameLogic.kindSprites[40] = new Sprite(obj2Stream, false);
            // Kinds 40 and 41 share one sprite object.
            GameLogic.kindSprites[41] = GameLogic.kindSprites[40];
            showProgress(86);
            GameLogic.kindSprites[42] = new Sprite(obj2Stream, false);
            showProgress(88);
            GameLogic.kindSprites[43] = new Sprite(obj2Stream, false);
            showProgress(90);
            GameLogic.kindSprites[44] = new Sprite(obj2Stream, false);
            // These three skips pass kinds 45, 46 and 47, and the loop then passes the eight
            // weapon entries.
            Sprite.skipHeader(obj2Stream);
            Sprite.skipHeader(obj2Stream);
            Sprite.skipHeader(obj2Stream);
            for (int m = 0; m < 8; m++)
                Sprite.skipHeader(obj2Stream);
            showProgress(95);
            gameState.trapMarkSprite = new Sprite(obj2Stream, false);
            showProgress(100);
            gameState.buffSprite = new Sprite(obj2Stream, true);
            obj2Stream.close();
            obj2Stream = null;
        } catch (Exception e) {
        }
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        loading = false;
    }

    /**
     * Loads the town tileset, kinds 15..23 and 28, and kinds 46, 47 and 49 from gameobj2.res,
     * while the loading box shows progress.
     */
    public void loadTownSprites() {
        loading = true;
        loadBarColor = 14659616;
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            MapView.tilesetImage = Image.createImage("/tilesettown.png");
            showProgress(25);
            InputStream resStream = getClass().getResourceAsStream("/gameobj2.res");
            // Skips the kind-14 entry, which only levels load.
            Sprite.skipHeader(resStream);
            for (int j = 15; j < 24; j++) {
                showProgress(30 + (j - 15) * 3);
                GameLogic.kindSprites[j] = new Sprite(resStream, false);
            }
            Sprite.skipHeader(resStream);
            for (int j = 25; j <= 36; j++) {
                if (j != 28)
                    Sprite.skipHeader(resStream);
                else
                    GameLogic.kindSprites[j] = new Sprite(resStream, false);
            }
            showProgress(65);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            showProgress(80);
            // Kinds 46 and 47 come right after the eight skips that pass kinds 37 to 45.
            GameLogic.kindSprites[46] = new Sprite(resStream, false);
            showProgress(83);
            GameLogic.kindSprites[47] = new Sprite(resStream, false);
            for (int j = 0; j < 8; j++)
                Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            Sprite.skipHeader(resStream);
            showProgress(90);
            // The ten skips before this pass the eight weapons, the trap mark and the buff sprite.
            GameLogic.kindSprites[49] = new Sprite(resStream, true);
            resStream.close();
            resStream = null;
        } catch (Exception e) {
        }
        showProgress(100);
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        loading = false;
    }

    /**
     * Creates gameState and mapView and loads the shared images on first use, showing progress
     * while loading is set.
     */
    public void initialize() {
        // worldCreated makes the work below happen only on the first call.
        if (!worldCreated) {
            loading = true;
            loadBarColor = 2123231;
            showProgress(5);
            // gameState must exist before loadAllImages runs, because loadAllImages writes
            // gameState.backImage.
            gameState = new GameLogic();
            showProgress(20);
            mapView = new MapView();
            loadAllImages();
            loading = false;
            worldCreated = true;
        }
    }


    // ==========================================
    // === GAME LOOP (frame lifecycle) ==========
    // ==========================================
    public void run() {
        // Boot runs first: the logo, then the title with its progress bar while settings, the menu
        // and images load, then a busy wait for any key. After that the tick loop runs until
        // timerRunning is cleared. Any exception ends the thread without calling Dungeon.quit.
        try {
            timerRunning = true;
            keyHeld = false;
            selectPressed = false;
            // Screen 35 paints the logo centred on white.
            screenId = 35;
            loopStarted = true;
            System.gc();
            backgroundImage = Image.createImage("/t_logo.png");
            // Each repaint and serviceRepaints pair forces the loading screen to paint now, with
            // loadProgress as progress from 10 to 90.
            repaint(0, 0, 176, 204);
            serviceRepaints();
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
            backgroundImage = null;
            System.gc();
            cornerLeft = Image.createImage("/cornerleft.png");
            System.gc();
            cornerRight = Image.createImage("/cornerright.png");
            System.gc();
            titleImage = Image.createImage("/t_title.png");
            // Screen 11 is the title with its progress bar, and the next steps raise loadProgress
            // in pixel widths.
            screenId = 11;
            loadProgress = 10;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            titleImage = null;
            System.gc();
            GameLogic.trapMarked = true;
            loadProgress = 25;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            System.gc();
            MapView.enabled = true;
            loadProgress = 40;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            // settingFlags[0] is restored before the menu is built.
            loadSettings();
            loadProgress = 60;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            System.gc();
            // The menu controller takes this canvas and is then given its two corner icons.
            controller = new MenuScreen(this);
            loadProgress = 75;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            System.gc();
            buttonImage = Image.createImage("/button.png");
            controller.leftIcon = Image.createImage("/menuleft.png");
            System.gc();
            controller.rightIcon = Image.createImage("/menuright.png");
            // 90 passes the 86-px track, so the title now shows messages[56] while it waits.
            loadProgress = 90;
            repaint(0, 0, 176, 204);
            serviceRepaints();
            // Wait on the title screen until a key is pressed.
            while (!keyHeld) {
            }
            // Music starts only after the first key.
            midiPlayer = new MidiPlayer();
            midiPlayer.queueTrack(0);
            GameLogic.musicTrack = 0;
            controller.setMenu(0);
            // keyHeld is cleared so the key that left the title does not also select a menu
            // entry.
            screenId = 2;
            keyHeld = false;
            inputDelay = 4;
            tickCounter = 0;
            while (timerRunning) {
                // The start time of the tick, used at the bottom to pace frames to 150 ms.
                lastTime = System.currentTimeMillis();
                midiPlayer.startQueued();
                // tickCounter wraps at 100, which is even, so the even/odd pacing test below stays
                // in step across the wrap.
                tickCounter++;
                if (tickCounter >= 100) {
                    tickCounter = 0;
                }
                // inputDelay debounces keys. Handlers set it to 4 after acting, and those that
                // test inputDelay == 0 ignore input for the next four ticks.
                if (inputDelay > 0) {
                    inputDelay--;
                }
                // Each case handles one screen. A continue skips the repaint and sleep at the
                // bottom, so the next tick starts at once.
                switch (screenId) {
                    case 0: {
                        // Until initialize creates gameState, screen-0 ticks skip everything,
                        // including the repaint and the sleep.
                        if (gameState == null) {
                            continue;
                        }
                        // Before the level starts, and while the hero is above y 730, finalSceneDelay counts
                        // down each tick. Reaching 1 opens page 55 in state 25 and zeroes finalSceneDelay,
                        // so this fires once.
                        if (!GameLogic.inTown && gameState.finalSceneDelay > 0 && gameState.posY[0] < 730) {
                            gameState.finalSceneDelay--;
                            if (gameState.finalSceneDelay == 1) {
                                controller.setMenu(55);
                                bannerY = 42;
                                keyHeld = false;
                                screenId = 25;
                                gameState.selectedSlot = -2;
                                gameState.finalSceneDelay = 0;
                                GameLogic.finalSceneShown = true;
                                continue;
                            }
                        }
                        // A true result from updateEntities ends this tick's screen-0 work before
                        // input and scrolling.
                        if (gameState.updateEntities()) {
                            continue;
                        }
                        // Current frame of the hero, used below to find the centre of its sprite.
                        int frame = gameState.getFrameIndex(0);
                        // Pick the first object of type 29, 30 or 50 that the hero's current frame touches.
                        for (int index = 0; index < gameState.unitCount; index++) {
                            short object = gameState.entityIds[index];
                            // The default touch box runs from 6 px before to 16 px after the
                            // object's position on each axis. Kind 50 uses a wider box.
                            int marginLeft = 6;
                            int marginRight = 16;
                            int marginTop = 6;
                            int marginBottom = 16;
                            if (gameState.entityKinds[object] == 50) {
                                marginLeft = -4;
                                marginRight = 29;
                                marginTop = -2;
                                marginBottom = 29;
                            }
                            if ((gameState.entityKinds[object] == 30 || gameState.entityKinds[object] == 29
                                    || gameState.entityKinds[object] == 50)
                                    && gameState.posX[0] + GameLogic.kindSprites[0].frameOffsetX[frame]
                                    + (GameLogic.kindSprites[0].widths[frame] >> 1) + 2 > gameState.posX[object] - marginLeft
                                    && gameState.posX[0] + GameLogic.kindSprites[0].frameOffsetX[frame]
                                    + (GameLogic.kindSprites[0].widths[frame] >> 1) - 2 < gameState.posX[object] + marginRight
                                    && gameState.posY[0] + GameLogic.kindSprites[0].frameOffsetY[frame] + 10 > gameState.posY[object] - marginTop
                                    && gameState.posY[0] + GameLogic.kindSprites[0].frameOffsetY[frame] + 10 < gameState.posY[object] + marginBottom) {
                                gameState.currentSlot = object;
                                gameState.cursorX = (short) index;
                                // The first match wins; currentSlot is set here only when an
                                // object overlaps.
                                break;
                            }
                        }
                        // Counts ticks since the last key release on this screen, up to 5.
                        if (releaseTicks < 5) {
                            releaseTicks++;
                        }
                        // isMoving is cleared every tick and set again only while a direction key is
                        // held, so releasing the key stops the hero.
                        gameState.isMoving = false;
                        if (keyHeld) {
                            // The # key opens the status screen, saving statValues into lastStats,
                            // so only raises made on this visit can be taken back.
                            if (lastAction == 10) {
                                inputDelay = 4;
                                lastAction = 0;
                                lastStats = new int[5];
                                for (int stat = 0; stat < 5; stat++) {
                                    lastStats[stat] = GameLogic.statValues[stat];
                                }
                                screenId = 4;
                                continue;
                            }
                            // The * key opens the inventory board with the cursor reset and the
                            // backpack compacted, returning to screen 9 from its dialogs.
                            if (lastAction == 11) {
                                inputDelay = 4;
                                listCursor = 0;
                                listScroll = 0;
                                cardScrollOffset = 0;
                                lastAction = 0;
                                gameState.compactInventory();
                                returnScreen = 9;
                                screenId = 9;
                                continue;
                            }
                            // Actions 32 and 33 call useQuickItem with true and false.
                            if (lastAction == 32) {
                                inputDelay = 4;
                                lastAction = 0;
                                gameState.useQuickItem(true);
                            }
                            if (lastAction == 33) {
                                inputDelay = 4;
                                lastAction = 0;
                                gameState.useQuickItem(false);
                            }
                            // Action 9 opens menu page 4 on screen 3, with no dialog portrait
                            // since selectedSlot is -1.
                            if (lastAction == 9) {
                                gameState.selectedSlot = -1;
                                controller.setMenu(4);
                                screenId = 3;
                                keyHeld = false;
                            }
                            // Actions 1 to 4 set the facing (1 gives 2, 4 gives 1, 2 gives 0, 3
                            // gives 3) and start walking unless attacking. spinAttack blocks
                            // turning.
                            if (lastAction == 1 && !GameLogic.spinAttack) {
                                gameState.entityFacing[0] = 2;
                                if (!gameState.attacking) {
                                    gameState.isMoving = true;
                                }
                            }
                            if (lastAction == 6) {
                            }
                            if (lastAction == 4 && !GameLogic.spinAttack) {
                                gameState.entityFacing[0] = 1;
                                if (!gameState.attacking) {
                                    gameState.isMoving = true;
                                }
                            }
                            if (lastAction == 8) {
                            }
                            if (lastAction == 2 && !GameLogic.spinAttack) {
                                gameState.entityFacing[0] = 0;
                                if (!gameState.attacking) {
                                    gameState.isMoving = true;
                                }
                            }
                            if (lastAction == 7) {
                            }
                            if (lastAction == 3 && !GameLogic.spinAttack) {
                                gameState.entityFacing[0] = 3;
                                if (!gameState.attacking) {
                                    gameState.isMoving = true;
                                }
                            }
                            // Action 16 first tries the object held in currentSlot. When
                            // pickUpItem fails it shows messages[55] and attacks, but only outside
                            // town.
                            if (lastAction == 16) {
                                inputDelay = 4;
                                gameState.isMoving = false;
                                if (gameState.currentSlot > -1) {
                                    if (!gameState.pickUpItem()) {
                                        gameState.addLabel(0, messages[55], 16776960);
                                        if (!GameLogic.inTown) {
                                            // For the fighter, an attack begun with a chargeLevel of at least 20
                                            // also starts the spin attack.
                                            if (GameLogic.fighterClass && gameState.chargeLevel >= 20 && !gameState.attacking) {
                                                GameLogic.spinAttack = true;
                                            }
                                            gameState.attacking = true;
                                        }
                                    }
                                    keyHeld = false;
                                    lastAction = 0;
                                    // This break leaves the whole screen-0 case, so the map does
                                    // not scroll on this tick.
                                    break;
                                }
                                // A hovered object is opened once. enemyLives 0, or a stage whose
                                // entry in stageChestLooted is set, gives generateItem(0).
                                // Otherwise it gives grade enemyLives + 2 and marks the stage.
                                // dropItem then places the item.
                                if (gameState.hoverSlot > -1) {
                                    keyHeld = false;
                                    lastAction = 0;
                                    gameState.baseFrame[gameState.hoverSlot] = 1;
                                    gameState.enemyPhase[gameState.hoverSlot] = 1;
                                    if (gameState.enemyLives[gameState.hoverSlot] == 0) {
                                        gameState.generateItem((byte) 0);
                                    } else if (stageChestLooted[(chapter - 1) * 10 + stage]) {
                                        gameState.generateItem((byte) 0);
                                    } else {
                                        gameState.generateItem((byte) (gameState.enemyLives[gameState.hoverSlot] + 2));
                                        stageChestLooted[(chapter - 1) * 10 + stage] = true;
                                    }
                                    gameState.dropItem(gameState.hoverSlot, false);
                                    gameState.hoverSlot = -1;
                                    gameState.selectedSlot = -1;
                                } else if (gameState.focusIndex > -1) {
                                    gameState.openContainer();
                                    gameState.focusIndex = -1;
                                    keyHeld = false;
                                    lastAction = 0;
                                } else if (gameState.hoverSprite > -1) {
                                    gameState.baseFrame[gameState.hoverSprite] = 1;
                                    gameState.generateItem((byte) 0);
                                    gameState.dropItem(gameState.hoverSprite, false);
                                    gameState.hoverSprite = -1;
                                    lastAction = 0;
                                    keyHeld = false;
                                } else if (!GameLogic.inTown && gameState.selectedSlot <= -1) {
                                    if (GameLogic.fighterClass && gameState.chargeLevel >= 20 && !gameState.attacking) {
                                        GameLogic.spinAttack = true;
                                    }
                                    gameState.attacking = true;
                                }
                                // runStateAction acts on the chosen selectedSlot, and for most
                                // values it opens dialog state 25.
                                if (gameState.selectedSlot > -1) {
                                    runStateAction();
                                }
                            }
                        }
                        // Index 0 in the entity arrays is the hero.
                        int hero = 0;
                        // heroScreenX and boxY are the middle of the hero's frame bounds in screen
                        // coordinates (map position minus scroll).
                        heroScreenX = gameState.posX[0] + (gameState.readCollisionByte(hero, gameState.baseFrame[0], 0)
                                + gameState.readCollisionByte(hero, gameState.baseFrame[0], 2) >> 1) - mapView.scrollX;
                        boxY = gameState.posY[0] + (gameState.readCollisionByte(hero, gameState.baseFrame[0], 1)
                                + gameState.readCollisionByte(hero, gameState.baseFrame[0], 3) >> 1) - mapView.scrollY;
                        // Scroll the map towards the hero, leading 30 pixels in the direction of movement.
                        if (!gameState.attacking) {
                            int leadX = 0;
                            int leadY = 0;
                            if (gameState.dirX[hero][gameState.entityFacing[0]] > 0) {
                                leadX = -30;
                            } else if (gameState.dirX[hero][gameState.entityFacing[0]] < 0) {
                                leadX = 30;
                            }
                            if (gameState.dirY[hero][gameState.entityFacing[0]] > 0) {
                                leadY = -30;
                            } else if (gameState.dirY[hero][gameState.entityFacing[0]] < 0) {
                                leadY = 30;
                            }
                            // Example: boxY 120 with no lead gives (32 >> 3) + 1 = 5 steps of
                            // scrollDown, capped at 8 per tick.
                            if (boxY > 88 + leadY) {
                                scrollSteps = boxY - 88 - leadY;
                                scrollSteps = (scrollSteps >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    mapView.scrollDown();
                                }
                            } else if (boxY < 88 + leadY) {
                                scrollSteps = 88 + leadY - boxY;
                                scrollSteps = (scrollSteps >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    mapView.scrollUp();
                                }
                            }
                            if (heroScreenX > 78 + leadX) {
                                scrollSteps = heroScreenX - 88 - 10 - leadX;
                                scrollSteps = (scrollSteps >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    mapView.scrollRight();
                                }
                                // This break leaves the screen-0 case, so only one horizontal
                                // direction is tested per tick.
                                break;
                            }
                            if (heroScreenX < 88 + leadX) {
                                scrollSteps = (88 + leadX - heroScreenX >> 3) + 1;
                                if (scrollSteps > 8) {
                                    scrollSteps = 8;
                                }
                                for (int step = 0; step < scrollSteps; step++) {
                                    mapView.scrollLeft();
                                }
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3:
                        // Menu screens pass debounced presses to controller.update, which returns
                        // a command code.
                        if (keyHeld && inputDelay == 0) {
                            inputDelay = 4;
                            switch (controller.update()) {
                                // Code 10 starts a new game: the world is built on first use, old
                                // sprites are freed, and the intro image and text page 5 show on
                                // screen 12.
                                case 10:
                                    bannerY = -150;
                                    boxY = 0;
                                    initialize();
                                    // worldCreated gates clearing data left by an earlier game
                                    // before a new one starts.
                                    if (worldCreated) {
                                        releaseWeaponSprites();
                                        releaseCharacterImages();
                                        releaseSprites();
                                    }
                                    System.gc();
                                    storyImage = Image.createImage("/t_intro.png");
                                    controller.setMenu(5);
                                    screenId = 12;
                                    inputDelay = 4;
                                    break;
                                // Code 20 returns to play.
                                case 20:
                                    screenId = 0;
                                    break;
                                // Code 30 refreshes both slot summaries, then opens the load
                                // screen 15 from the main menu (screen 2) or the save screen 14
                                // from the in-game menu.
                                case 30:
                                    initialize();
                                    gameState.loadOrSaveSlot(0, true, true);
                                    gameState.loadOrSaveSlot(1, true, true);
                                    if (screenId == 2) {
                                        screenId = 15;
                                        if (worldCreated) {
                                            releaseWeaponSprites();
                                            releaseCharacterImages();
                                            releaseSprites();
                                        }
                                        break;
                                    }
                                    screenId = 14;
                                    break;
                                // Code 40 goes back to menu page 0 on screen 2.
                                case 40:
                                    controller.setMenu(0);
                                    screenId = 2;
                                    break;
                                case 50:
                                    // Clearing timerRunning ends the loop; the continue skips the last
                                    // repaint.
                                    timerRunning = false;
                                    continue;
                                // Code 60 opens the state-29 confirmation, which goes to the main
                                // menu on yes and back to screen 3 on no.
                                case 60:
                                    screenId = 29;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Status screen: the level-up popup, point spending, and the exit to play.
                    case 4:
                        if (keyHeld && inputDelay == 0) {
                            // levelUpSeen records that the popup was shown, and any press clears
                            // levelUpPending.
                            if (gameState.levelUpPending) {
                                gameState.levelUpSeen = true;
                            }
                            gameState.levelUpPending = false;
                            // While tickCount is set, one press only clears it. inputDelay is
                            // not reset, so the next tick can take input again.
                            if (gameState.tickCount > 0) {
                                gameState.tickCount = 0;
                                continue;
                            }
                            inputDelay = 4;
                            if (lastAction == 1) {
                                selectedStatRow = stepStatRow(selectedStatRow, true);
                            }
                            if (lastAction == 2) {
                                selectedStatRow = stepStatRow(selectedStatRow, false);
                            }
                            // Points can be taken back only after the first run and above the
                            // snapshot. The refund is statRaiseCost of the lowered value, which is
                            // what raising it again would cost. Example for rows 0..3: 30 to 29
                            // refunds 2.
                            if (lastAction == 3 && !firstRun && lastStats[selectedStatRow] < GameLogic.statValues[selectedStatRow]) {
                                GameLogic.statValues[selectedStatRow]--;
                                GameLogic.statPoints += statRaiseCost(GameLogic.statValues[selectedStatRow], selectedStatRow);
                                switch (selectedStatRow) {
                                    case 1:
                                        GameLogic.baseDamage = getBaseDamage();
                                        GameLogic.damageSpread = getDamageSpread();
                                        break;
                                    case 2:
                                        GameLogic.armorValue = getArmorValue();
                                        break;
                                    // Row 4 moves two levels and playerHp by 2 on each press.
                                    case 4:
                                        GameLogic.statValues[4]--;
                                        GameLogic.playerHp -= 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The current value's cost is paid first, then the stat goes up and
                            // the derived damage or armour is recomputed.
                            if (lastAction == 4 && GameLogic.statPoints >= statRaiseCost(GameLogic.statValues[selectedStatRow], selectedStatRow)) {
                                GameLogic.statPoints -= statRaiseCost(GameLogic.statValues[selectedStatRow], selectedStatRow);
                                GameLogic.statValues[selectedStatRow]++;
                                switch (selectedStatRow) {
                                    case 1:
                                        GameLogic.baseDamage = getBaseDamage();
                                        GameLogic.damageSpread = getDamageSpread();
                                        break;
                                    case 2:
                                        if (gameState.slotData[1][0] != -1) {
                                            GameLogic.armorValue = getArmorValue();
                                        }
                                        break;
                                    case 4:
                                        GameLogic.statValues[4]++;
                                        GameLogic.playerHp += 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // On first play, the dialog press also runs distributePoints and recomputes
                            // armorValue. The tick then ends without leaving the screen.
                            if (selectPressed) {
                                if (firstRun) {
                                    distributePoints();
                                    GameLogic.armorValue = getArmorValue();
                                }
                                continue;
                            }
                            // Key 10 leaves the screen; prepareLevel runs only when leaving on the
                            // first play.
                            if (lastAction == 10) {
                                selectedStatRow = 0;
                                if (firstRun) {
                                    prepareLevel();
                                }
                                firstRun = false;
                                screenId = 0;
                                lastAction = 0;
                            }
                        }
                        break;
                    // Class screen 5 and slot screens 14 and 15 share left and right, back and
                    // select.
                    case 5:
                    case 14:
                    case 15:
                        if (keyHeld && inputDelay == 0) {
                            // Action 33 backs out: to menu page 4 from the save screen, otherwise
                            // to the main menu.
                            if (lastAction == 33) {
                                if (screenId == 14) {
                                    controller.setMenu(4);
                                    screenId = 3;
                                } else {
                                    controller.setMenu(0);
                                    screenId = 2;
                                }
                            }
                            if (lastAction == 3) {
                                // In state 5, left and right choose the fighter or the mage. In states
                                // 14 and 15 they pick slot 0 or 1.
                                if (screenId == 5 && !GameLogic.fighterClass) {
                                    GameLogic.fighterClass = true;
                                } else {
                                    saveSlot = 0;
                                }
                                inputDelay = 4;
                            }
                            if (lastAction == 4) {
                                if (screenId == 5 && GameLogic.fighterClass) {
                                    GameLogic.fighterClass = false;
                                } else {
                                    saveSlot = 1;
                                }
                                inputDelay = 4;
                            }
                            // Select moves on. The class screen loads only the chosen class's
                            // images and opens the keyboard. The load screen restores a used slot
                            // and enters play. The save screen asks before overwriting a used slot
                            // and otherwise saves at once.
                            if (selectPressed) {
                                inputDelay = 4;
                                if (screenId == 5) {
                                    screenId = 6;
                                    releaseCharacterImages();
                                    loadPlayerImages(GameLogic.fighterClass);
                                    continue;
                                }
                                // Loading resets progress first, then the slot's data replaces it,
                                // and images, damage and the level follow.
                                if (screenId == 15 && slotLevels[saveSlot] > 0) {
                                    resetGame();
                                    firstRun = false;
                                    gameState.loadOrSaveSlot(saveSlot, true, false);
                                    releaseCharacterImages();
                                    loadPlayerImages(GameLogic.fighterClass);
                                    GameLogic.baseDamage = getBaseDamage();
                                    GameLogic.damageSpread = getDamageSpread();
                                    prepareLevel();
                                    screenId = 0;
                                }
                                if (screenId == 14) {
                                    if (slotLevels[saveSlot] > 0) {
                                        yesSelected = false;
                                        screenId = 19;
                                        keyHeld = false;
                                        continue;
                                    }
                                    // An empty slot is saved without asking.
                                    gameState.loadOrSaveSlot(saveSlot, false, false);
                                    gameSavedTimer = 18;
                                    screenId = 0;
                                    keyHeld = false;
                                    inputDelay = 4;
                                    selectPressed = false;
                                }
                                continue;
                            }
                        }
                        break;
                    // Name keyboard: the arrows move the cursor on the 4 x 7 grid with wrap, and
                    // action 33 returns to the class screen.
                    case 6:
                        if (keyHeld && inputDelay == 0) {
                            inputDelay = 4;
                            if (lastAction == 33) {
                                screenId = 5;
                            }
                            if (lastAction == 1) {
                                if (cursorRow > 0) {
                                    cursorRow--;
                                } else {
                                    cursorRow = 3;
                                }
                            }
                            if (lastAction == 2) {
                                if (cursorRow < 3) {
                                    cursorRow++;
                                } else {
                                    cursorRow = 0;
                                }
                            }
                            if (lastAction == 3) {
                                if (cursorCol > 0) {
                                    cursorCol--;
                                } else {
                                    cursorCol = 6;
                                }
                            }
                            if (lastAction == 4) {
                                if (cursorCol < 6) {
                                    cursorCol++;
                                } else {
                                    cursorCol = 0;
                                }
                            }
                            if (selectPressed) {
                                // Cell 27 confirms the name, cell 26 deletes, the others are letters.
                                if (cursorRow * 7 + cursorCol == 27) {
                                    if (heroName.length() > 0) {
                                        resetGame();
                                        distributePoints();
                                        initUnitTable();
                                        GameLogic.baseDamage = getBaseDamage();
                                        GameLogic.damageSpread = getDamageSpread();
                                        GameLogic.armorValue = getArmorValue();
                                        screenId = 4;
                                    }
                                    break;
                                }
                                if (cursorRow * 7 + cursorCol == 26) {
                                    if (heroName.length() > 0) {
                                        heroName = heroName.substring(0, heroName.length() - 1);
                                    }
                                    break;
                                }
                                // Letter cells 0..25 map to 'A' + cell.
                                if (heroName.length() < 8) {
                                    heroName = heroName + (char) (65 + cursorRow * 7 + cursorCol);
                                }
                            }
                        }
                        break;
                    // Screen 7 loads level stage in one tick and returns to play. keyPressed sets
                    // it after advanceStage.
                    case 7:
                        mapView.generateLevel(stage);
                        gameState.loadLevel(stage, true);
                        screenId = 0;
                        gameState.restoreState(true);
                        // enterAtStart places the hero at the start point. Otherwise it goes to
                        // the exit, offset by readCollisionByte(0, 0, 0).
                        if (gameState.enterAtStart) {
                            gameState.setPlayerPosition(MapView.startX, MapView.startY + 3 + 45);
                            break;
                        }
                        gameState.setPlayerPosition(MapView.exitX - gameState.readCollisionByte(0, 0, 0), MapView.exitY + 2 + 10);
                        break;
                    case 8:
                        Thread.sleep(50L);
                        // This state waits in 50 ms steps until loadProgress passes 184.
                        if (loadProgress > 184) {
                            gameState.saveState();
                            // A level finished with playerHp at or below 0 clears its mark, and
                            // playerHp is then refilled from statValues[4].
                            if (GameLogic.playerHp <= 0) {
                                gameState.savedUnitCounts[(stage - 1) % 3] = 0;
                            }
                            GameLogic.playerHp = GameLogic.statValues[4];
                            GameLogic.inTown = true;
                            // Back in town the hero is placed at (60, 310) and the view at tile
                            // (1, 6).
                            mapView.loadTownMap();
                            gameState.posX[0] = 60;
                            gameState.posY[0] = 310;
                            gameState.startNewGame(false);
                            mapView.initView(1, 6);
                            screenId = 0;
                        }
                        break;
                    // Inventory board: the arrow flashes fade each tick, and a debounced press
                    // goes to handleKeys.
                    case 9:
                        if (leftArrowFlash > 0) {
                            leftArrowFlash--;
                        }
                        if (rightArrowFlash > 0) {
                            rightArrowFlash--;
                        }
                        if (keyHeld && inputDelay == 0) {
                            handleKeys();
                            continue;
                        }
                        break;
                    // Storage (10) and shop (16, 17) screens fade their arrow flashes and pass
                    // presses to navigate.
                    case 10:
                    case 16:
                    case 17:
                        if (leftArrowFlash > 0) {
                            leftArrowFlash--;
                        }
                        if (rightArrowFlash > 0) {
                            rightArrowFlash--;
                        }
                        if (keyHeld && inputDelay == 0) {
                            navigate();
                            continue;
                        }
                        break;
                    // Story pages. These do not check inputDelay, but each press clears keyHeld,
                    // so it counts once.
                    case 12:
                    case 26:
                        if (keyHeld) {
                            if (selectPressed) {
                                if (screenId == 12) {
                                    screenId = 5;
                                } else {
                                    screenId = 34;
                                    keyHeld = false;
                                    controller.setMenu(71);
                                    midiPlayer.queueTrack(5);
                                    boxY = -100;
                                }
                                selectPressed = false;
                            }
                            // Each press moves four lines, a full page of the four-line window.
                            if (lastAction == 1 && boxY > 0) {
                                boxY -= 4;
                            }
                            if (lastAction == 2 && boxY < controller.lineIndex - 4) {
                                boxY += 4;
                            }
                            lastAction = 0;
                            keyHeld = false;
                            inputDelay = 4;
                        }
                        break;
                    // Buy or sell confirmation opened from navigate.
                    case 18:
                        if (keyHeld && inputDelay == 0) {
                            if (lastAction == 3) {
                                inputDelay = 4;
                                yesSelected = true;
                            }
                            if (lastAction == 4) {
                                inputDelay = 4;
                                yesSelected = false;
                            }
                            if (selectPressed) {
                                inputDelay = 4;
                                keyHeld = false;
                                selectPressed = false;
                                // returnScreen holds the state to return to after this dialog, and
                                // the action runs only on yes.
                                screenId = returnScreen;
                                if (yesSelected) {
                                    transferItem();
                                    cardScrollOffset = 0;
                                }
                            }
                        }
                        break;
                    // Overwrite confirmation for a used save slot.
                    case 19:
                        if (keyHeld && inputDelay == 0) {
                            if (lastAction == 3) {
                                inputDelay = 4;
                                yesSelected = true;
                            }
                            if (lastAction == 4) {
                                inputDelay = 4;
                                yesSelected = false;
                            }
                            if (selectPressed) {
                                inputDelay = 4;
                                selectPressed = false;
                                keyHeld = false;
                                if (yesSelected) {
                                    gameState.loadOrSaveSlot(saveSlot, false, false);
                                    gameSavedTimer = 18;
                                    screenId = 0;
                                    break;
                                }
                                screenId = 14;
                            }
                        }
                        break;
                    // Notice dialogs close only on select.
                    case 20:
                    case 21:
                    case 22:
                        if (keyHeld && selectPressed) {
                            inputDelay = 4;
                            selectPressed = false;
                            screenId = returnScreen;
                        }
                        break;
                    // World map. Action 3 moves to chapter 2 only when a chapter-2 entry is open,
                    // and action 4 returns to chapter 1 only when none is.
                    case 23:
                        if (keyHeld && inputDelay == 0) {
                            switch (lastAction) {
                                case 3:
                                    if (chapter < 2 && (unlockedLevels[1][0] || unlockedLevels[1][1]
                                            || unlockedLevels[1][2] || unlockedLevels[1][3])) {
                                        inputDelay = 4;
                                        chapter++;
                                    }
                                    break;
                                case 4:
                                    if (chapter > 1 && !unlockedLevels[1][0] && !unlockedLevels[1][1]
                                            && !unlockedLevels[1][2] && !unlockedLevels[1][3]) {
                                        inputDelay = 4;
                                        chapter--;
                                    }
                                    break;
                                // Fire or action 32 opens the level list of the shown chapter.
                                case 16:
                                case 32:
                                    inputDelay = 4;
                                    lastAction = 0;
                                    screenId = 24;
                                    break;
                                // Action 33 returns to town at (160, 50), swapping level sprites
                                // for town ones.
                                case 33:
                                    inputDelay = 4;
                                    lastAction = 0;
                                    Dungeon.canvas.releaseSprites();
                                    Dungeon.canvas.loadTownSprites();
                                    GameLogic.inTown = true;
                                    gameState.setPlayerPosition(160, 50);
                                    midiPlayer.queueTrack(1);
                                    GameLogic.musicTrack = 1;
                                    screenId = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Level list. Entry levelCursor starts stage levelCursor * 3 + 1, that is 1,
                    // 4, 7 or 10.
                    case 24:
                        if (keyHeld && inputDelay == 0) {
                            switch (lastAction) {
                                case 1:
                                    // levelCursor runs from lastUnlockedEntry() to 4. Entry 4
                                    // returns to chapter selection.
                                    if (levelCursor > lastUnlockedEntry()) {
                                        inputDelay = 4;
                                        levelCursor--;
                                    }
                                    break;
                                case 2:
                                    if (levelCursor < 4) {
                                        inputDelay = 4;
                                        levelCursor++;
                                    }
                                    break;
                                case 16:
                                case 32:
                                    if (levelCursor == 4) {
                                        inputDelay = 4;
                                        screenId = 23;
                                        midiPlayer.queueTrack(2);
                                        GameLogic.musicTrack = 2;
                                        break;
                                    }
                                    // maxChapter and maxLevel keep the furthest point started. A
                                    // new chapter resets maxLevel to that chapter's stage.
                                    if (unlockedLevels[chapter - 1][levelCursor]) {
                                        stage = levelCursor * 3 + 1;
                                        if (GameLogic.maxChapter < chapter) {
                                            GameLogic.maxChapter = (byte) chapter;
                                            GameLogic.maxLevel = (byte) stage;
                                        } else if (GameLogic.maxLevel < stage) {
                                            GameLogic.maxLevel = (byte) stage;
                                        }
                                        mapView.generateLevel(stage);
                                        gameState.loadLevel(stage, true);
                                        gameState.restoreState(false);
                                        gameState.posX[0] = MapView.startX;
                                        // The view starts at the start position in 16-px tiles,
                                        // clamped to columns 1..40 and rows 1..45. Example: startX
                                        // 700 gives column 43, clamped to 40.
                                        int column = gameState.posX[0] >> 4;
                                        if (column <= 0) {
                                            column = 1;
                                        }
                                        if (column > 40) {
                                            column = 40;
                                        }
                                        gameState.posY[0] = MapView.startY + 10;
                                        int row = gameState.posY[0] >> 4;
                                        if (row <= 0) {
                                            row = 1;
                                        }
                                        if (row > 45) {
                                            row = 45;
                                        }
                                        mapView.initView(column, row);
                                        keyHeld = false;
                                        screenId = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Dialog state. On entry, screen 36 (the map plus the text box) is painted
                    // twice so the page shows before input is read.
                    case 25:
                        if (firstFrame) {
                            screenId = 36;
                            repaint();
                            serviceRepaints();
                            repaint();
                            serviceRepaints();
                            screenId = 25;
                            firstFrame = false;
                            continue;
                        }
                        if (keyHeld && inputDelay == 0) {
                            // bannerY is the scroll position, kept between 42 and 16 per text
                            // line.
                            if (lastAction == 2 && bannerY < controller.lineIndex * 16) {
                                bannerY++;
                            }
                            if (lastAction == 1 && bannerY > 42) {
                                bannerY--;
                            }
                        }
                        // Select closes the dialog even while inputDelay is still counting.
                        if (selectPressed) {
                            inputDelay = 4;
                            keyHeld = false;
                            selectPressed = false;
                            gameState.selectedSlot = -1;
                            screenId = 0;
                            firstFrame = true;
                            // When repaintPending is set, runStateAction runs right after the page
                            // closes.
                            if (repaintPending) {
                                runStateAction();
                            }
                        }
                        break;
                    case 27:
                        // bannerY counts down one per tick and acts only when it reaches exactly
                        // 0.
                        bannerY--;
                        if (bannerY == 0) {
                            if (questFlags[8][1]) {
                                keyHeld = false;
                                unlockedLevels[1][0] = false;
                                unlockedLevels[1][1] = false;
                                unlockedLevels[1][2] = false;
                                unlockedLevels[1][3] = false;
                                controller.setMenu(39);
                                // lineIndex advances after each write, so each line goes to the
                                // next free entry.
                                controller.labels[controller.lineIndex] = Integer.toString(GameLogic.coins) + messages[91];
                                controller.lineIndex++;
                                controller.labels[controller.lineIndex] = " ";
                                controller.lineIndex++;
                                controller.labels[controller.lineIndex] = new String(passwordChars);
                                controller.lineIndex++;
                                boxY = 0;
                                releaseWeaponSprites();
                                releaseCharacterImages();
                                releaseSprites();
                                storyImage = Image.createImage("/t_welldone.png");
                                screenId = 26;
                                break;
                            }
                            GameLogic.inTown = true;
                            mapView.loadTownMap();
                            gameState.startNewGame(false);
                            gameState.setPlayerPosition(160, 50);
                            screenId = 0;
                        }
                        break;
                    // Confirmation for leaving to the main menu.
                    case 29:
                        if (keyHeld && inputDelay == 0) {
                            if (lastAction == 3) {
                                inputDelay = 4;
                                yesSelected = true;
                            }
                            if (lastAction == 4) {
                                inputDelay = 4;
                                yesSelected = false;
                            }
                            if (selectPressed) {
                                inputDelay = 4;
                                selectPressed = false;
                                keyHeld = false;
                                if (yesSelected) {
                                    controller.setMenu(0);
                                    screenId = 2;
                                    break;
                                }
                                screenId = 3;
                            }
                        }
                        break;
                    // Training offer.
                    case 30:
                        if (keyHeld && inputDelay == 0) {
                            if (lastAction == 33) {
                                screenId = 0;
                                keyHeld = false;
                            }
                            if (lastAction == 32) {
                                int price = trainingPrice();
                                // A lesson costs trainingPrice(). Without enough gold, state 31
                                // shows until the next press.
                                if (GameLogic.coins >= price) {
                                    GameLogic.coins -= price;
                                    GameLogic.trainingLevel++;
                                    screenId = 0;
                                    gameState.addLabel(0, messages[134], 16776960);
                                } else {
                                    screenId = 31;
                                }
                                keyHeld = false;
                            }
                        }
                        break;
                    case 31:
                        if (keyHeld && inputDelay == 0) {
                            screenId = 0;
                            keyHeld = false;
                        }
                        break;
                    // Alchemy screen: rows wrap, and actions 11, 32 and 33 return to play.
                    case 32:
                        if (keyHeld && inputDelay == 0) {
                            switch (lastAction) {
                                case 1:
                                    if (alchemyRow > 0) {
                                        alchemyRow--;
                                        break;
                                    }
                                    alchemyRow = 3;
                                    break;
                                case 2:
                                    if (alchemyRow < 3) {
                                        alchemyRow++;
                                        break;
                                    }
                                    alchemyRow = 0;
                                    break;
                                case 11:
                                case 32:
                                case 33:
                                    screenId = 0;
                                    break;
                                case 16: {
                                    // Combine the selected pair of items into a single item of type 6.
                                    int first = indexOfEntry(7, alchemyRow * 2);
                                    int second = indexOfEntry(7, alchemyRow * 2 + 1);
                                    if (first != -1 && second != -1) {
                                        // Example: herbs of grades 2 and 3 in row 1 give value 10,
                                        // stored as grade 5.
                                        int value = gameState.slotData[first][1] + 8;
                                        // Byte 9 is the count minus one, so 0 means the last unit
                                        // and the slot empties; otherwise the stack shrinks.
                                        if (gameState.slotData[first][9] == 0) {
                                            gameState.slotData[first][0] = -1;
                                        } else {
                                            gameState.slotData[first][9]--;
                                        }
                                        if (gameState.slotData[second][9] == 0) {
                                            gameState.slotData[second][0] = -1;
                                        } else {
                                            gameState.slotData[second][9]--;
                                        }
                                        gameState.compactInventory();
                                        // Slots are scanned from 0. An earlier slot holding the
                                        // same potion grade gains one. Otherwise the first empty
                                        // backpack slot (7 up) opens room at slot 7 by shifting
                                        // 7..slot-1 down one place.
                                        for (int slot = 0; slot < 22; slot++) {
                                            if (slot >= 7 && gameState.slotData[slot][0] == -1) {
                                                // The shift overwrites the empty slot and leaves
                                                // slot 7 free for the new potion.
                                                for (int move = slot; move > 7; move--) {
                                                    System.arraycopy(gameState.slotData[move - 1], 0,
                                                            gameState.slotData[move], 0,
                                                            gameState.slotData[move - 1].length);
                                                    gameState.activeEffects[move] = gameState.activeEffects[move - 1];
                                                    gameState.activeValues[move] = gameState.activeValues[move - 1];
                                                    gameState.slotData[move - 1][0] = -1;
                                                }
                                                gameState.slotData[7][0] = 6;
                                                gameState.slotData[7][1] = (byte) (value >> 1);
                                                gameState.slotData[7][9] = 0;
                                                break;
                                            }
                                            if (gameState.slotData[slot][0] == 6
                                                    && gameState.slotData[slot][1] == (byte) (value >> 1)) {
                                                gameState.slotData[slot][9]++;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            keyHeld = false;
                        }
                        break;
                    // Refill screen: # returns to the shop, actions 1 and 2 change the amount, and
                    // fire buys.
                    case 33:
                        if (keyHeld && inputDelay == 0) {
                            if (lastAction == 10) {
                                returnScreen = 16;
                                screenId = 16;
                                computeCost();
                            }
                            if (lastAction == 1) {
                                // refillAmount steps by 5 but never lets stock plus purchase pass
                                // 255, the byte's unsigned range. With 248 in stock, 0 becomes 5,
                                // then 7 (255 - 248).
                                if (refillAmount + (selectedItem[9] & 0xff) < 250) {
                                    refillAmount += 5;
                                } else {
                                    refillAmount = 255 - (selectedItem[9] & 0xff);
                                }
                            }
                            // The amount steps down by 5 and stops at 0.
                            if (lastAction == 2) {
                                if (refillAmount > 5) {
                                    refillAmount -= 5;
                                } else {
                                    refillAmount = 0;
                                }
                            }
                            if (lastAction == 16) {
                                // The order is paid at computeRefillCost(). Without enough gold, state
                                // 22 opens with 33 as the state to return to.
                                if (GameLogic.coins >= computeRefillCost()) {
                                    GameLogic.coins -= computeRefillCost();
                                    // selectedItem[9] is a byte; the cap above keeps it within
                                    // 0..255 when read unsigned.
                                    selectedItem[9] += refillAmount;
                                    refillAmount = 0;
                                } else {
                                    screenId = 22;
                                    returnScreen = 33;
                                }
                            }
                            keyHeld = false;
                        }
                        break;
                    // Credits.
                    case 34:
                        boxY += 2;
                        // Credits scroll 2 pixels per tick. They end on a press or once past
                        // (itemCount + 2) * 17 pixels; 20 lines end at 374.
                        if (keyHeld && selectPressed || boxY > (controller.itemCount + 2) * 17) {
                            controller.setMenu(0);
                            screenId = 2;
                            selectPressed = false;
                            lastAction = 0;
                            keyHeld = false;
                            inputDelay = 4;
                            midiPlayer.stopPlayback();
                        }
                        break;
                    default:
                        break;
                }
                if (tickCounter % 2 == 0) {
                    repaint(0, 0, 176, 204);
                    serviceRepaints();
                    // lastTime is reused here as the time left in a 150 ms frame. A tick that
                    // took 40 ms sleeps 110 ms, and one that took over 150 ms does not sleep at
                    // all.
                    lastTime = 150 - (System.currentTimeMillis() - lastTime);
                    if (lastTime > 0) {
                        try {
                            Thread.sleep(lastTime);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Reached only when the loop ends normally.
            Dungeon.quit();
        } catch (Exception e) {
        }
    }



    /**
     * Draws whatever screenId selects, and several blocks can apply to one state: 36 gets both the
     * map and the dialog box, and 18 the shop plus its dialog. It also advances screen 8's
     * loadProgress and the screen-0 banner timers, so their speed follows the paint rate.
     */
    protected void paint(Graphics g) {
        // Nothing is drawn until loopStarted is set; the loading box below also waits on it.
        if (!loopStarted) {
            return;
        }
        if (loading) {
            int boxLeft = 22;
            int boxTop = 84;
            int boxW = 132;
            int boxH = 40;
            int barH = 7;
            int barY = 110;
            g.setColor(0);
            // The black rectangle offset by 1 px is the box's shadow.
            g.drawRect(boxLeft + 1, boxTop + 1, boxW, boxH);
            g.setClip(0, 0, 176, 204);
            g.setColor(3149840);
            g.fillRect(boxLeft, boxTop, boxW, boxH);
            g.setColor(16777215);
            g.drawRect(boxLeft, boxTop, boxW, boxH);
            g.setFont(titleFont);
            // Anchor 33 is HCENTER|BOTTOM, so the caption sits centred above the bar.
            g.drawString(messages[57], 88, 106, 33);
            g.drawRect(boxLeft, barY - 1, boxW, barH + 1);
            // loadPercent is a percentage of the box width, minus one pixel for the border. For
            // example, 50 gives 132*50/100-1 = 65 and 100 gives 131. Values of 0 or 1 give no
            // positive width, so the bar is skipped.
            int fillW = boxW * loadPercent / 100 - 1;
            if (fillW <= 0) {
                return;
            }
            g.setColor(loadBarColor);
            g.fillRect(boxLeft + 1, barY, fillW, barH);
            // 2105376 is 0x202020: the top edge is loadBarColor lightened by 0x20 per channel and the
            // bottom edge darkened by the same amount.
            g.setColor(loadBarColor + 2105376);
            g.drawLine(boxLeft + 1, barY, boxLeft + fillW, barY);
            g.setColor(loadBarColor - 2105376);
            g.drawLine(boxLeft + 1, barY + barH - 1, boxLeft + fillW, barY + barH - 1);
            return;
        }
        if (screenId == 35) {
            g.setClip(0, 0, 176, 204);
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 204);
		     if (backgroundImage != null) {
		      // Anchor 3 is HCENTER|VCENTER, which centres the logo on the screen.
		      g.drawImage(backgroundImage, 88, 102, 3);
		     }
        }
        if (screenId == 11) {
            if (titleImage != null) {
                g.drawImage(titleImage, 0, 0, 20);
            }
		     if (cornerLeft != null && cornerRight != null) {
		      // A zero anchor is taken as TOP|LEFT by MIDP drawImage.
		      g.drawImage(cornerLeft, 15, 176, 0);
		      g.drawImage(cornerRight, 134, 176, 0);
		     }
            g.setColor(0);
            g.drawLine(47, 180, 133, 180);
            g.setColor(13743471);
            g.drawLine(47, 181, 133, 181);
            // The progress track spans x 47..133, 86 pixels wide, so loadProgress is a fill width in
            // pixels.
            g.setColor(3747351);
            g.fillRect(47, 182, 86, 2);
            g.setColor(6573076);
            g.fillRect(47, 184, loadProgress, 15);
            g.setColor(3747351);
            g.drawLine(47, 199, 133, 199);
            g.setColor(8939287);
            g.drawLine(47, 200, 133, 200);
            g.setColor(0);
            g.drawLine(47, 201, 133, 201);
            g.setColor(13743471);
            g.drawLine(47, 202, 133, 202);
            g.setColor(0);
            g.drawLine(47, 203, 133, 203);
            g.setColor(13413899);
            // Once the fill passes the full 86-pixel track, the caption switches from messages[57] to
            // messages[56].
            if (loadProgress > 86) {
                g.drawString(messages[56], 88, 182, 17);
            } else {
                g.drawString(messages[57], 88, 182, 17);
            }
        }
        if (screenId == 2 || screenId == 3) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            controller.paint(g);
        }
        // Transition curtain over 90 columns of 2 px. Each column's height is the previous one
        // plus randomInt(3) - 1, giving a ragged edge with a darker 3-px lip.
        if (screenId == 8) {
            g.setClip(0, 0, 176, 204);
            g.setColor(15744796);
            int height = loadProgress;
            for (int column = 0; column < 90; column++) {
                g.setColor(15744796);
                int nextHeight = height + GameLogic.randomInt(3) - 1;
                g.fillRect(column * 2, 0, 2, nextHeight);
                g.setColor(13176091);
                g.fillRect(column * 2, nextHeight - 3, 2, 3);
                height = nextHeight;
            }
            // loadProgress grows by 10 per painted frame, so the curtain lengthens every repaint.
            loadProgress += 10;
            g.setColor(255);
            g.setFont(titleFont);
            drawShadowText(g, messages[58], 87, 103, 17, 0, 65535);
            gameState.paintHud(g);
        }
        if (screenId == 7) {
        }
        if (screenId == 12 || screenId == 26) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            int left = 0;
            int top = 105;
            int width = 175;
            int height = 76;
            if (storyImage != null) {
                g.drawImage(storyImage, 0, 0, 20);
            }
            // The clip keeps the text inside the framed box, whose corners are cut at 45 degrees
            // by the lines below.
            g.setClip(left, top, width + 1, height + 1);
            g.setColor(16711680);
            g.drawLine(left, top + 10, left, top + height - 10);
            g.drawLine(left + width, top + 10, left + width, top + height - 10);
            g.drawLine(left + 10, top, left + width - 10, top);
            g.drawLine(left + 10, top + height, left + width - 10, top + height);
            g.drawLine(left, top + 10, left + 10, top);
            g.drawLine(left, top + height - 10, left + 10, top + height);
            g.drawLine(left + width - 10, top + height, left + width, top + height - 10);
            g.drawLine(left + width - 10, top, left + width, top + 10);
            g.setFont(titleFont);
            g.setColor(16776960);
            // Four rows are visible starting at option boxY. Rows past lineIndex are skipped.
            for (int row = 0; row < 4; row++) {
                if (row + boxY < controller.lineIndex) {
                    g.drawString(controller.labels[row + boxY], 88, top + 3 + row * 16, 17);
                }
            }
            int arrowY = 162;
            g.setColor(16711680);
            if (boxY < controller.lineIndex - 4) {
                g.drawLine(172, arrowY - 10, 168, arrowY - 3);
                g.drawLine(164, arrowY - 10, 168, arrowY - 3);
                g.drawLine(164, arrowY - 10, 172, arrowY - 10);
            }
            if (boxY > 0) {
                g.drawLine(172, arrowY - 16, 168, arrowY - 23);
                g.drawLine(164, arrowY - 16, 168, arrowY - 23);
                g.drawLine(164, arrowY - 16, 172, arrowY - 16);
            }
            g.setClip(0, 0, 176, 204);
            // (tickCounter & 3) == 0 turns the prompt red one tick in four.
            g.setColor((tickCounter & 3) == 0 ? 16711680 : 16776960);
            g.drawString(messages[119], 88, 205, 33);
        }
        // Credits. The story image is drawn anchored at the top and at the bottom, and a 100-px
        // black band in the middle holds the lines scrolled by boxY.
        if (screenId == 34) {
            g.setClip(0, 0, 176, 204);
            if (storyImage != null) {
                g.drawImage(storyImage, 0, 0, 20);
                g.drawImage(storyImage, 0, 204, 36);
            }
            int bandHeight = 100;
            g.setColor(0);
            // The band runs from y 52 to 152.
            g.fillRect(0, (204 - bandHeight) / 2, 176, bandHeight);
            int bandTop = (204 - bandHeight) / 2;
            int bandBottom = bandTop + bandHeight;
            g.setClip(0, bandTop, 176, bandBottom - bandTop);
            g.setFont(titleFont);
            int visibleCount = 0;
            for (int line = 0; line <= controller.itemCount; line++) {
                int lineY = bandTop - boxY + line * 17;
                if (lineY < bandTop - 17 || lineY > bandBottom) {
                    continue;
                }
                visibleCount++;
                // The first three visible lines rise by 2105344 per line and lines from the fifth
                // fall from white by the same step, so lines near the band edges are dimmer.
                if (visibleCount <= 3) {
                    g.setColor(10066431 + visibleCount * 2105344);
                } else if (visibleCount >= 5) {
                    g.setColor(16777215 - (visibleCount - 5) * 2105344);
                } else {
                    g.setColor(16777215);
                }
                g.drawString(controller.labels[line], 88, lineY, 17);
            }
            g.setFont(smallFont);
            g.setClip(0, 0, 176, 204);
            g.setColor(0);
            g.drawString(messages[119], 89, 203, 33);
            g.setColor((tickCounter & 2) == 0 ? 7829471 : 13421823);
            g.drawString(messages[119], 88, 202, 33);
            g.setClip(0, 0, 176, 204);
            g.setColor(8912896);
            int frameY = bandTop - 1;
            int right = 175;
            g.drawLine(10, frameY, right - 10, frameY);
            g.drawLine(0, frameY + 10, 10, frameY);
            g.drawLine(right - 10, frameY, right, frameY + 10);
            g.drawLine(10, bandBottom + 1, right - 10, bandBottom + 1);
            g.setColor(0);
            // Twenty black lines every 2 px, starting 20 px above each band edge, give a striped
            // fade over 40 px at both edges.
            int stripes = 20;
            int topStripeY = bandTop - stripes;
            int bottomStripeY = bandBottom - stripes;
            for (int stripe = 0; stripe < stripes; stripe++) {
                g.drawLine(0, topStripeY + stripe * 2, 176, topStripeY + stripe * 2);
                g.drawLine(0, bottomStripeY + stripe * 2, 176, bottomStripeY + stripe * 2);
            }
        }
        // Play screen, also drawn under the dialog in state 36.
        if (screenId == 0 || screenId == 36) {
            if (g == null || mapView == null) {
                return;
            }
            mapView.paint(g);
            gameState.drawLevel(g);
            if (!GameLogic.inTown) {
                g.setColor(16777215);
                g.setFont(smallFont);
                g.drawString(String.valueOf(messages[54]) + String.valueOf(stage), 171, 10, 24);
            }
            gameState.paintHud(g);
            // The banner timers count down only here, once per painted frame on screens 0 and 36.
            if (gameSavedTimer > 0) {
                gameSavedTimer--;
            }
            if (portalRefusedTimer > 0) {
                portalRefusedTimer--;
            }
            if (questItemTimer > 0) {
                questItemTimer--;
            }
            if (weaponWearTimer > 0) {
                weaponWearTimer--;
            }
            if (armorWearTimer > 0) {
                armorWearTimer--;
            }
            if (cheatBannerTimer > 0) {
                cheatBannerTimer--;
            }
            g.setClip(0, 0, 176, 204);
            g.setColor((tickCounter & 3) == 0 ? 16711680 : 16776960);
            if (gameSavedTimer > 0) {
                g.setFont(titleFont);
                g.drawString(messages[118], 88, 104, 33);
            }
            if (portalRefusedTimer > 0) {
                g.setFont(titleFont);
                g.drawString(messages[124], 88, 104, 33);
            }
            if (questItemTimer > 0) {
                g.setFont(smallFont);
                g.drawString(messages[125], 88, 104, 33);
            }
            if (armorWearTimer > 0) {
                g.setFont(smallFont);
                g.drawString(messages[141], 88, 23, 17);
            }
            if (weaponWearTimer > 0) {
                g.setFont(smallFont);
                g.drawString(messages[142], 88, 40, 17);
            }
            if (cheatBannerTimer > 0) {
                g.setFont(titleFont);
                g.drawString(messages[184], 88, 104, 33);
            }
        }
        if (screenId == 27) {
            mapView.paint(g);
            gameState.drawLevel(g);
            gameState.paintHud(g);
        }
        // Dialog box on the lower 42 px, showing the controller's lines and a portrait.
        if (screenId == 25 || screenId == 36) {
            gameState.paintHud(g);
            g.setClip(0, 162, 176, 42);
            g.setColor(0);
            g.fillRect(0, 162, 176, 42);
            g.setColor(16711680);
            g.setFont(smallFont);
            // Log entries start at index 1. Each is 16 pixels apart and bottom-anchored, offset
            // upward by bannerY.
            for (int line = 1; line < controller.lineIndex; line++) {
                g.drawString(controller.labels[line], 5, 204 - bannerY + line * 16 + 2, 36);
            }
            g.setColor(16776960);
            // The down arrow shows while bannerY is below the total log height (lineIndex *
            // 16), and the up arrow once it has moved past 42.
            if (bannerY < controller.lineIndex * 16) {
                g.drawLine(172, 194, 168, 201);
                g.drawLine(164, 194, 168, 201);
                g.drawLine(164, 194, 172, 194);
            }
            if (bannerY > 42) {
                g.drawLine(172, 170, 168, 163);
                g.drawLine(164, 170, 168, 163);
                g.drawLine(164, 170, 172, 170);
            }
            // A selectedSlot of -1 shows the current level's frame (10 + chapter) and 99 shows
            // frame 13. Any other non-negative slot shows slot + 2, and values below -1 draw
            // nothing.
            if (gameState.selectedSlot == -1) {
                portraitSprite.setPosition(3, 147);
                portraitSprite.frame = 10 + chapter;
                portraitSprite.drawFrame(g);
            } else if (gameState.selectedSlot > -1) {
                portraitSprite.setPosition(3, 147);
                if (gameState.selectedSlot != 99) {
                    portraitSprite.frame = gameState.selectedSlot + 2;
                } else {
                    portraitSprite.frame = 13;
                }
                portraitSprite.drawFrame(g);
            }
        }
        if (screenId == 23) {
            // Any exception here ends this screen's drawing without a trace. For example, a
            // chapter outside 1..4 overruns mapMarkerPositions.
            try {
                g.setClip(0, 0, 176, 204);
                if (worldMapTop != null && worldMapBottom != null) {
                    g.drawImage(worldMapTop, 0, 0, 20);
                    g.drawImage(worldMapBottom, 0, worldMapTop.getHeight(), 20);
                }
                // A filled blue disc marks the current chapter.
                g.setColor(255);
                g.fillArc(mapMarkerPositions[chapter - 1][0] - 8, mapMarkerPositions[chapter - 1][1] - 8, 16, 16, 0, 360);
                g.setFont(titleFont);
                if (chapter == 1) {
                    drawShadowText(g, messages[138], mapMarkerPositions[0][0] - 15, mapMarkerPositions[0][1] - 25, 17, 5299200, 0);
                } else {
                    drawShadowText(g, messages[139], mapMarkerPositions[1][0] - 15, mapMarkerPositions[1][1] - 25, 20, 16732160, 0);
                }
                g.setColor(16711680);
                g.drawArc(mapMarkerPositions[0][0] - 8, mapMarkerPositions[0][1] - 8, 16, 16, 0, 360);
                g.drawLine(mapMarkerPositions[0][0], mapMarkerPositions[0][1] - 8, mapMarkerPositions[0][0], mapMarkerPositions[0][1] + 8);
                g.drawLine(mapMarkerPositions[0][0] - 8, mapMarkerPositions[0][1], mapMarkerPositions[0][0] + 8, mapMarkerPositions[0][1]);
                // The second marker appears only once any flag in unlockedLevels[1] is set.
                if (unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3]) {
                    g.drawArc(mapMarkerPositions[1][0] - 8, mapMarkerPositions[1][1] - 8, 16, 16, 0, 360);
                    g.drawLine(mapMarkerPositions[1][0], mapMarkerPositions[1][1] - 8, mapMarkerPositions[1][0], mapMarkerPositions[1][1] + 8);
                    g.drawLine(mapMarkerPositions[1][0] - 8, mapMarkerPositions[1][1], mapMarkerPositions[1][0] + 8, mapMarkerPositions[1][1]);
                }
                g.setFont(smallFont);
                drawShadowText(g, messages[122], 176, 204, 40, 255, 16777215);
            } catch (Exception ignored) {
            }
        }
        if (screenId == 24) {
            drawLevelSelect(g);
        }
        if (screenId == 9) {
            drawBoard(g);
        }
        if (screenId == 10 || screenId == 16 || screenId == 17) {
            drawMain(g);
        }
        if (screenId == 33) {
            paintRefillScreen(g);
        }
        if (screenId == 18) {
            drawMain(g);
            drawConfirmDialog(g);
        }
        if (screenId == 20 || screenId == 21 || screenId == 22) {
            drawConfirmDialog(g);
        }
        if (screenId == 19) {
            drawConfirmDialog(g);
        }
        if (screenId == 29) {
            drawConfirmDialog(g);
        }
        if (screenId == 5) {
            drawToggleScreen(g);
        }
        if (screenId == 15 || screenId == 14) {
            drawSlotScreen(g);
        }
        if (screenId == 6) {
            drawKeyboard(g);
        }
        if (screenId == 4) {
            drawStatusScreen(g);
        }
        // Training offer (30) or the not-enough-gold message (31) in a bottom panel.
        if (screenId == 30 || screenId == 31) {
            int panelHeight = 64;
            if (screenId == 30) {
                g.setColor(0);
                g.fillRect(0, 204 - panelHeight - 1, 176, panelHeight + 1);
                g.setColor(16773087);
                g.setFont(bodyFont);
                g.drawString(String.valueOf(messages[129]) + String.valueOf(trainingPrice()), 88, 204 - panelHeight, 17);
                g.drawString(messages[130], 88, 204 - panelHeight + 16, 17);
                g.drawString(messages[131], 88, 204 - panelHeight + 32, 17);
                g.setColor(16777215);
                g.setFont(titleFont);
                g.drawString(messages[106], 5, 204, 36);
                g.drawString(messages[107], 171, 204, 40);
            } else {
                g.setColor(0);
                g.fillRect(0, 204 - panelHeight - 1, 176, panelHeight + 1);
                g.setColor(16724016);
                g.setFont(titleFont);
                g.drawString(messages[132], 88, 204 - panelHeight + 8, 17);
                g.drawString(messages[133], 88, 196, 33);
            }
        }
        if (screenId == 32) {
			paintAlchemyScreen(g);
        }
    }

    // Draws the text twice: a shadow offset by 2 pixels, then the text itself on top.
    public static void drawShadowText(Graphics g, String string, int x, int y, int anchor, int color, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(string, x + 2, y + 2, anchor);
        g.setColor(color);
        g.drawString(string, x, y, anchor);
    }

    /**
     * Returns the first slot holding a type-10 item whose byte 9 is at least 9, a stack of ten or
     * more, or -1 when there is none.
     */
    public static int findMaxedSlot() {
        for (int slot = 0; slot < 22; slot++) {
            if (gameState.slotData[slot][0] == 10 && gameState.slotData[slot][9] >= 9) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns the count of the first type-10 stack (byte 9 + 1), or 0 when there is none.
     */
    public static int nextSlotLevel() {
        for (int slot = 0; slot < 22; slot++) {
            if (gameState.slotData[slot][0] == 10) {
                return gameState.slotData[slot][9] + 1;
            }
        }
        return 0;
    }



    /**
     * Acts on the character or object in gameState.selectedSlot. Most cases pick a controller text
     * page from quest flags and progress, grant rewards, and open dialog state 25 at bannerY 42.
     * Cases 1, 2 and 9 may open list screens instead, 7 the alchemy screen and 99 training. The
     * tail clears the key state, so the press that triggered it is not reused.
     */
    public void runStateAction() {
        switch (gameState.selectedSlot) {
            default:
                break;
            // The first visit shows page 40, and later visits open training.
            case 99:
                if (!questFlags[9][0]) {
                    controller.setMenu(40);
                    bannerY = 42;
                    keyHeld = false;
                    screenId = 25;
                    questFlags[9][0] = true;
                    break;
                }
                screenId = 30;
                break;
            // Handing in quest item (8, 0) gives the special weapon. Outside town page 62 shows
            // and removeByType(15) runs.
            case 0:
                if (consumeEntry(8, 0, true)) {
                    questFlags[0][1] = true;
                    gameState.giveSpecialWeapon();
                }
                if (!GameLogic.inTown) {
                    controller.setMenu(62);
                    gameState.removeByType(15);
                } else if (!questFlags[0][1]) {
                    if (!questFlags[0][0]) {
                        controller.setMenu(43);
                    } else if ((unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3]) && !questFlags[0][3]) {
						questFlags[0][3] = true;
						questFlags[0][4] = true;
						controller.setMenu(46);
						GameLogic.coins = GameLogic.coins + 10000;
						gameState.addLabel(0, String.valueOf(messages[148]) + 
                            String.valueOf(10000), 0xffffff);
                    } else if (!questFlags[0][3]) {
                        controller.setMenu(6);
                        questFlags[0][4] = true;
                    } else {
                        controller.setMenu(7);
                        questFlags[0][5] = true;
                    }
                } else if (!questFlags[0][2]) {
                    controller.setMenu(47);
                    questFlags[0][2] = true;
                    questFlags[0][5] = true;
                } 
				else {
                    controller.setMenu(52);
                }
                // The first meeting gives the starter weapon and refreshes damage. This runs after
                // the page is chosen, so that visit shows page 43.
                if (!questFlags[0][0]) {
                    questFlags[0][0] = true;
                    questFlags[1][0] = true;
                    gameState.giveStarterWeapon();
                    GameLogic.baseDamage = getBaseDamage();
                    GameLogic.damageSpread = getDamageSpread();
                }
				bannerY = 42;
                keyHeld = false;
                screenId = 25;
                break;
			// A stack of ten type-10 items becomes special armour. Otherwise, after the intro
			// pages, the gear shop opens on screen 16.
			case 1:
				// Only the first slot holding a full stack is used.
				int slot = findMaxedSlot();
				if (!questFlags[10][0]) {
					controller.setMenu(53);
					questFlags[10][0] = true;                    
				} 
				else if(slot != -1) {
					gameState.giveSpecialArmor(slot);
					controller.setMenu(61);
				}
				else if ((unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3]) && !questFlags[10][1]) {
					controller.setMenu(54);
					questFlags[10][1] = true;
				} 
				else if ((unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3]) && !questFlags[10][2]) {
					controller.setMenu(64);
					questFlags[10][2] = true;
				} 
				else {
					// swap the second board set in, keeping the current one aside
					System.arraycopy(listItems, 0, savedListItems, 0, listItems.length);
					// arraycopy copies row references, so savedListItems now shares the storage
					// rows, while listItems becomes the shop array itself.
					listItems = gearShopItems;
					savedListEffects = listEffects;
					listEffects = gearShopEffects;
					savedListValues = listValues;
					listValues = gearShopValues;
					gameState.compactInventory();
					// compactSlots packs the shop rows and sets listRowCount for the scroll
					// limits.
					compactSlots();
					selectedItem = listItems[0];
					selectedEffects = listEffects[0];
					selectedValues = listValues[0];
					rightListCursor = 0;
					rightListScroll = 0;
					listScroll = 0;
					listCursor = 0;
					cardScrollOffset = 0;
					leftListActive = true;
					// Row 0 is priced as a purchase, since leftListActive was just set.
					computeCost();
					returnScreen = 16;
					screenId = 16;
					break;
				}
				bannerY = 42;
                keyHeld = false;
                screenId = 25;
				break;
			// Always opens the potion shop, with no dialog first.
			case 2:
					// swap the third board set in, keeping the current one aside
					System.arraycopy(listItems, 0, savedListItems, 0, listItems.length);
					listItems = potionShopItems;
					savedListEffects = listEffects;
					listEffects = potionShopEffects;
					savedListValues = listValues;
					listValues = potionShopValues;
					gameState.compactInventory();
					compactSlots();
					selectedItem = listItems[0];
					selectedEffects = listEffects[0];
					selectedValues = listValues[0];
					rightListCursor = 0;
					rightListScroll = 0;
					listScroll = 0;
					listCursor = 0;
					cardScrollOffset = 0;
					leftListActive = true;
					computeCost();
					// Screen 17 keeps its rows 0..11 after a purchase (see transferItem), so those
					// can be bought again.
					returnScreen = 17;
					screenId = 17;
				break;
            // Outside town page 63 shows and removeByType(18) runs. In town the page follows
            // death, quest item and progress checks in order.
            case 3:
                if (!GameLogic.inTown) {
                    controller.setMenu(63);
                    gameState.removeByType(18);
                } else if (heroDied) {
                    heroDied = false;
                    controller.setMenu(58);
                } else if (questFlags[6][0] && !questFlags[1][3]) {
                    controller.setMenu(59);
                    questFlags[1][3] = true;
                } else if (!questFlags[1][0]) {
                    questFlags[1][0] = true;
                    controller.setMenu(15);
                } 
				else {
                    // With remove false this only tests for item (8, 4), setting three flags
                    // without taking it.
                    if (consumeEntry(8, 4, false)) {
                        questFlags[1][1] = true;
                        questFlags[1][4] = true;
                        questFlags[1][2] = true;
                    }
                    if (consumeEntry(8, 1, true)) {
                        // Handing in (8, 1) sets experience to the current level's entry in
                        // experienceTable.
                        GameLogic.experiencePoints = gameState.experienceTable[GameLogic.level - 1];
                        questFlags[1][1] = true;
                        questFlags[1][4] = true;
                    }
                    if (!questFlags[1][1]) {
                        controller.setMenu(16);
                        questFlags[1][4] = true;
                    } 
					else {
                        questFlags[1][4] = true;
                     if (!questFlags[1][2]) {
                            controller.setMenu(17);
                            questFlags[1][2] = true;
                        }
               else if (consumeEntry(8, 4, true)) {
                   controller.setMenu(18);
                          questFlags[6][2] = true;
                   }
                   else {
                            if ((unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3])) 
							controller.setMenu(48);
                            else 
							controller.setMenu(51);
                        }
                    }
                }
                bannerY = 42;
                keyHeld = false;
                screenId = 25;
                break;
            // After the intro, item (8, 2) drops portal scrolls. Then a 10-kill task follows, paid
            // once in heal potions when questKillCount reaches 10.
            case 4:
                if (!questFlags[2][0]) {
                    controller.setMenu(8);
                    questFlags[2][0] = true;
                } else {
                    if (consumeEntry(8, 2, true)) {
                        questFlags[2][1] = true;
                        questFlags[2][4] = true;
                        gameState.dropPortalScrolls();
                    }
                    if (!questFlags[2][1]) {
                        controller.setMenu(9);
                        questFlags[2][4] = true;
                    } 
					else {
                        questFlags[2][4] = true;
                        // questKillCount is reset when questFlags[2][3] is first set, so message 11
                        // repeats until questKillCount reaches 10 again.
                        if(questKillCount < 10) 
						{
                            controller.setMenu(11);
                            if (!questFlags[2][3]) {
                                questFlags[2][3] = true;
                                questKillCount = 0;
                            }
                        } 
						else {
                            if (questFlags[2][3]) {
                                gameState.dropHealPotions();
                                questFlags[2][3] = false;
                            }
                            if (!(unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3]) || !questFlags[2][2]) {
                                controller.setMenu(12);
                                questFlags[2][2] = true;
                            } 
							else 
							{
                                controller.setMenu(10);
                            }
                        }
                    }
                }
                bannerY = 42;
                keyHeld = false;
                screenId = 25;
                break;
            case 5:
                if (!GameLogic.inTown) {
                    // A stage change only announces (for stages 1, 4, 7 and 10) and records
                    // announcedStage. This break leaves the outer switch, so the kill payout is
                    // skipped on that call.
                    if (announcedStage != stage) {
                        switch (stage) {
                            case 1:
                                controller.setMenu(66);
                                break;
                            case 4:
                                controller.setMenu(67);
                                break;
                            case 7:
                                controller.setMenu(68);
                                break;
                            case 10:
                                controller.setMenu(65);
                                break;
							default:
                                break;
                        }
                        announcedStage = (byte) stage;
						bannerY = 42;
						keyHeld = false;
                        screenId = 25;
						break;
                    }
                    if (killCount <= 200) {
                        // Pays one bonus per 10 kills counted since paidKillCount, then snaps
                        // paidKillCount down to a multiple of 10 so the remainder carries over.
                        // Example: killCount 57 with paidKillCount 30 gives unpaidKills 27, adds 2, and sets
                        // paidKillCount to 50. The next call counts from 50.
                        unpaidKills = killCount - paidKillCount;
                        GameLogic.statValues[4] += unpaidKills / 10;
                        killHpBonus += unpaidKills / 10;
                        controller.setMenu(69);
                        if (unpaidKills / 10 > 0)
                            paidKillCount = (short) (killCount - killCount % 10);
                        // Bumping killCount past 200 means the capped payout is made once; later
                        // calls take the else branch and show message 70.
                        if (killCount == 200) killCount = 201;
                    } else
                        controller.setMenu(70);
                } else if (!questFlags[3][0]) {
                    controller.setMenu(21);
                    questFlags[3][0] = true;
                } else if (consumeEntry(8, 3, false)) {
                    // The test above only checks; this loop removes every matching item.
                    int total = 0;
                    // Each successful consume adds consumedItemLevel * 400 coins, using it as it
                    // stands after that call. Example: two entries read as 2 and then 3 give 2000.
                    while (consumeEntry(8, 3, true))
                        total += consumedItemLevel * 400;
                    GameLogic.coins += total;
                    controller.setMenu(23);
                    gameState.addLabel(0, String.valueOf(messages[148]) + 
                        String.valueOf(total), 0xffffff);
                } 
				else if ((unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3]) && !questFlags[3][1]) 
				{
                    questFlags[3][1] = true;
                    controller.setMenu(49);
                } 
				else 
				{
                    // Alternates between pages 22 and 44 on each visit.
                    altGreeting = !altGreeting;
                    if (altGreeting)
                        controller.setMenu(22);
                    else
                        controller.setMenu(44);
                    questFlags[3][2] = true;
                }
                bannerY = 42;
                keyHeld = false;
                screenId = 25;
                break;
            // Picks pages 24, 26 or 25, then 27 or 28 depending on whether chapter 2 is open.
            case 6:
                if (!questFlags[4][0]) {
                    questFlags[4][0] = true;
                    controller.setMenu(24);
                } else if (!questFlags[4][1]) {
                    controller.setMenu(26);
                    questFlags[4][3] = true;
                } else {
                    questFlags[4][3] = true;
                    if (!questFlags[4][2]) {
                        controller.setMenu(25);
                        questFlags[4][2] = true;
                    } 
					else if ((unlockedLevels[1][0] || unlockedLevels[1][1] || unlockedLevels[1][2] || unlockedLevels[1][3])) 
					controller.setMenu(27);
                    else 
					controller.setMenu(28);
                }
                bannerY = 42;
                keyHeld = false;
                screenId = 25;
                break;
            // Sets both questFlags[4] entries that case 6 tests. In chapter 2 outside town it
            // drops a type-6 grade-5 item built in itemBytes. After the intro pages it opens the
            // alchemy screen.
            case 7:
                boolean showBanner = false;
                questFlags[4][0] = true;
                questFlags[4][1] = true;
                if (!GameLogic.inTown && chapter == 2) {
                    GameLogic.alchemistGiftGiven = true;
                    gameState.itemBytes[0] = 6;
                    gameState.itemBytes[1] = 5;
                    gameState.itemBytes[2] = 0;
                    gameState.itemBytes[3] = 0;
                    gameState.itemBytes[4] = 0;
                    gameState.itemBytes[6] = 0;
                    gameState.itemBytes[5] = 0;
                    gameState.itemBytes[9] = 0;
                    gameState.dropItem(0, false);
                    controller.setMenu(32);
                    showBanner = true;
                    gameState.removeByType(22);
                } else if (!questFlags[5][0]) {
                    controller.setMenu(30);
                    questFlags[5][0] = true;
                    showBanner = true;
                    gameState.removeByType(22);
                } else if (!questFlags[5][1]) {
                    controller.setMenu(31);
                    questFlags[5][1] = true;
                    showBanner = true;
                } else {
                    // The alchemy screen opens directly, with no dialog.
                    repaintPending = false;
                    screenId = 32;
                    keyHeld = false;
                }
                if (showBanner) {
                    bannerY = 42;
                    keyHeld = false;
                    screenId = 25;
                }
                break;
            // With questFlags[6][2] set, the first kind-23 entity drops six generateItem(1) items,
            // then the first kind-23 entry is removed from the entity list.
            case 8:
				if (!questFlags[6][1]) {
					controller.setMenu(50);
					questFlags[6][1] = true;
				}
				else if (questFlags[6][2]) {
					controller.setMenu(20);
					int slotA = 0;
					while (slotA < gameState.unitCount) {
						if (gameState.entityKinds[gameState.entityIds[slotA]] == 23) {
							short entityId = gameState.entityIds[slotA];
							for (int ix = 0; ix < 6; ix++) {
								gameState.generateItem((byte) 1);
								gameState.dropItem(entityId, false);
							}
							break;
						}
						slotA++;
					}
					int slotB = 0;
					while (slotB < gameState.unitCount) {
						if (gameState.entityKinds[gameState.entityIds[slotB]] == 23) {
							gameState.removeEntity(slotB);
							break;
						}
						slotB++;
					}
				}
				else {
					 if (consumeEntry(8, 4, false)) {
						 controller.setMenu(60);
					 }
					else {
						controller.setMenu(19);
					}
					questFlags[6][3] = true;
				}
				bannerY = 42;
				keyHeld = false;
				screenId = 25;
				break;
            // Storage opens only in town, with the cursors reset and both inventories compacted.
            case 9:
                if (GameLogic.inTown) {
                    rightListCursor = 0;
                    rightListCursor = 0;
                    listScroll = 0;
                    listCursor = 0;
                    cardScrollOffset = 0;
                    gameState.compactInventory();
                    compactSlots();
                    returnScreen = 10;
                    screenId = 10;
                }
                break;
        }
        // Runs after every case, including the shop openings.
        keyHeld = false;
        lastAction = 0;
        selectPressed = false;
        inputDelay = 4;
    }

    /**
     * Board input. The fixed slots 0..6 form a grid above the three-wide backpack row. Up from the
     * backpack enters slot 5 or 6, and down from slots 5 and 6 returns to it.
     */
    public void handleKeys() {
        // A selectPressed (select) press equips the backpack item, removes the item at the cursor, or, once
        // dirStart reaches 15, moves to screen 20.
        if (selectPressed) {
            inputDelay = 4;
            cardScrollOffset = 0;
            selectPressed = false;
            if (inBackpack)
                gameState.equipSelected();
            else if (gameState.dirStart < 15)
                gameState.removeItem(listCursor);
            else {
                screenId = 20;
                keyHeld = false;
            }
        }
        // Action 9 calls dropItem(0, true) while in the backpack, then repacks the inventory.
        if (lastAction == 9) {
            inputDelay = 4;
            if (inBackpack) {
                gameState.dropItem(0, true);
                keyHeld = false;
            }
            gameState.compactInventory();
            cardScrollOffset = 0;
        }
        // Outside the list, listCursor is a grid of rows {0,1,2}, {3,4} and {5,6}. Left and right only
        // move within a row, so they apply only to the values listed.
        if (lastAction == 3) {
            inputDelay = 4;
            if (inBackpack) {
                leftArrowFlash = 3;
                if (listCursor > 0) {
                    listCursor--;
                    cardScrollOffset = 0;
                } else if (listScroll > 0) {
                    listScroll--;
                    cardScrollOffset = 0;
                }
            } 
			else if ((listCursor == 1 || listCursor == 2) || listCursor == 4 || listCursor == 6) {
                listCursor--;
                cardScrollOffset = 0;
            }
        }
        if (lastAction == 4) {
            inputDelay = 4;
            // In the list, listCursor is the cursor within a window of three (0 to 2), and listScroll
            // scrolls the window, capped at dirStart - 3.
            if (inBackpack) {
                rightArrowFlash = 3;
                if (listCursor < 2) {
                    listCursor++;
                    cardScrollOffset = 0;
                } 
				else if (listScroll < gameState.dirStart - 3) {
                    listScroll++;
                    cardScrollOffset = 0;
                }
            } 
			else if (listCursor == 0 || listCursor == 1 || listCursor == 3 || listCursor == 5) {
                listCursor++;
                cardScrollOffset = 0;
            }
        }
        if (lastAction == 1) {
            inputDelay = 4;
            if (inBackpack) {
                inBackpack = false;
                // Up from backpack columns 0 and 1 goes to slot 5, and from column 2 to slot 6.
                if (listCursor < 2) {
                    listCursor = 5;
                    cardScrollOffset = 0;
                } else {
                    listCursor = 6;
                    cardScrollOffset = 0;
                }
            } 
			else if (listCursor >= 5) {
                // Slots 5 and 6 move up to 3 and 4.
                listCursor -= 2;
                cardScrollOffset = 0;
            } 
			else if (listCursor == 3) {
                listCursor = 0;
                cardScrollOffset = 0;
            } 
			else if (listCursor == 4) {
                listCursor = 2;
                cardScrollOffset = 0;
            }
        }
        // Down from slots 5 and 6 returns to backpack column 0 or 2, slots 3 and 4 go to 5 and 6,
        // and the top row goes to 3 or 4.
        if (lastAction == 2) {
            inputDelay = 4;
            if (!inBackpack) {
                if (listCursor >= 5) {
                    inBackpack = true;
                    if (listCursor == 5) {
                        listCursor = 0;
                        cardScrollOffset = 0;
                    } else {
                        listCursor = 2;
                        cardScrollOffset = 0;
                    }
                } 
				else if (listCursor >= 3) {
                    listCursor += 2;
                    cardScrollOffset = 0;
                } 
				else if (listCursor < 2) {
                    listCursor = 3;
                    cardScrollOffset = 0;
                } 
				else {
                    listCursor = 4;
                    cardScrollOffset = 0;
                }
            }
        }
        // * returns to play.
        if (lastAction == 11) {
            inputDelay = 4;
            screenId = 0;
            lastAction = 0;
        }
    }

    /**
     * Input for screens 10, 16 and 17: the list on the left and party slots on the right, each in
     * a three-row window. Moving or switching columns points selectedItem at the row under the
     * cursor and reprices it, except on screen 10, which shows no prices.
     */
    public void navigate() {
        if (lastAction == 11) {
            inputDelay = 4;
            if (screenId == 16) {
                // Leaving screen 16 writes the working rows back into gearShopItems and restores the
                // set that was put aside in case 1. This must run before screenId is cleared
                // below, because the test reads screenId.
                System.arraycopy(listItems, 0, gearShopItems, 0, listItems.length);  
				listItems = savedListItems;
                gearShopEffects = listEffects;
                listEffects = savedListEffects;
                gearShopValues = listValues;
                listValues = savedListValues;
            }
            if (screenId == 17) {
                System.arraycopy(listItems, 0, potionShopItems, 0, listItems.length);
                listItems = savedListItems;
                potionShopEffects = listEffects;
                listEffects = savedListEffects;
                potionShopValues = listValues;
                listValues = savedListValues;
            }
            System.gc();
            screenId = 0;
            lastAction = 0;
        }
        // Switching columns only changes which side is active. The cursor rows on both sides are
        // kept.
        if (lastAction == 3) {
            inputDelay = 4;
            if (!leftListActive) {
                leftListActive = true;
                cardScrollOffset = 0;
                if (screenId != 10) {
                    selectedItem = listItems[listScroll + listCursor];
                    selectedEffects = listEffects[listScroll + listCursor];
                    selectedValues = listValues[listScroll + listCursor];
                    computeCost();
                }
            }
        }
        if (lastAction == 4) {
            inputDelay = 4;
            if (leftListActive) {
                leftListActive = false;
                cardScrollOffset = 0;
                if (screenId != 10) {
                    selectedItem = gameState.slotData[rightListScroll + rightListCursor];
                    selectedEffects = gameState.activeEffects[rightListScroll + rightListCursor];
                    selectedValues = gameState.activeValues[rightListScroll + rightListCursor];
                    computeCost();
                }
            }
        }
        if (lastAction == 2) {
            inputDelay = 4;
            rightArrowFlash = 3;
            if (!leftListActive) {
                // Cursor position before the search, restored if it finds no filled row.
                int savedOption = rightListScroll;
                int savedLevel = rightListCursor;
                // Skips slots whose first byte is -1. If it reaches the end (rightListScroll at
                // dirStart + 4, rightListCursor 2) still on an empty slot, the old position is restored
                // below.
                do {
                    if (rightListCursor < 2) {
                        rightListCursor++;
                        cardScrollOffset = 0;
                    } 
					else if (rightListScroll < gameState.dirStart + 4) {
                        rightListScroll++;
                        cardScrollOffset = 0;
                    } 
					else
                        break;
                } 
				while (gameState.slotData[rightListScroll + rightListCursor][0] == -1);
                // The search reached the end still on an empty row, so the old position is
                // restored.
                if (gameState.slotData[rightListScroll + rightListCursor][0] == -1) {
                    rightListScroll = savedOption;
                    rightListCursor = savedLevel;
                    cardScrollOffset = 0;
                }
                if (screenId != 10) {
                    selectedItem = gameState.slotData[rightListScroll + rightListCursor];
                    selectedEffects = gameState.activeEffects[rightListScroll + rightListCursor];
                    selectedValues = gameState.activeValues[rightListScroll + rightListCursor];
                    computeCost();
                }
            } 
			else {
                // The left list scrolls up to listRowCount - 3, so its last visible row is the
                // last filled one.
                if (listCursor < 2) {
                    listCursor++;
                    cardScrollOffset = 0;
                } 
				else if (listScroll < listRowCount - 3) {
                    listScroll++;
                    cardScrollOffset = 0;
                }
                if (screenId != 10) {
                    selectedItem = listItems[listScroll + listCursor];
                    selectedEffects = listEffects[listScroll + listCursor];
                    selectedValues = listValues[listScroll + listCursor];
                    computeCost();
                }
            }
        }
        if (lastAction == 1) {
            inputDelay = 4;
            leftArrowFlash = 3;
            if (!leftListActive) {
                int savedOption = rightListScroll;
                int savedLevel = rightListCursor;
                do {
                    if (rightListCursor > 0) {
                        rightListCursor--;
                        cardScrollOffset = 0;
                    } 
					else if (rightListScroll > 0) {
                        rightListScroll--;
                        cardScrollOffset = 0;
                    } 
					else
                        break;
                } 
				while (gameState.slotData[rightListScroll + rightListCursor][0] == -1);
                if (gameState.slotData[rightListScroll + rightListCursor][0] == -1) {
                    rightListScroll = savedOption;
                    rightListCursor = savedLevel;
                    cardScrollOffset = 0;
                }
                if (screenId != 10) {
                    selectedItem = gameState.slotData[rightListScroll + rightListCursor];
                    selectedEffects = gameState.activeEffects[rightListScroll + rightListCursor];
                    selectedValues = gameState.activeValues[rightListScroll + rightListCursor];
                    computeCost();
                }
            } 
			else {
                if (listCursor > 0) {
                    listCursor--;
                    cardScrollOffset = 0;
                } 
				else if (listScroll > 0) {
                    listScroll--;
                    cardScrollOffset = 0;
                }
                if (screenId != 10) {
                    selectedItem = listItems[listScroll + listCursor];
                    selectedEffects = listEffects[listScroll + listCursor];
                    selectedValues = listValues[listScroll + listCursor];
                    computeCost();
                }
            }
        }
        // Fire: on storage it moves the item at once. On shops it opens confirmation 18 for a
        // filled list row, or for a party row that is not empty, not the special weapon and of
        // type below 7.
        if (lastAction == 16) {
            inputDelay = 4;
            cardScrollOffset = 0;
            if (screenId == 10)
                transferItem();
            else if (leftListActive) {
                // A list row starting with -1 is empty and cannot be picked. Screen 18 opens with
                // "no" preselected.
                if (listItems[listScroll + listCursor][0] != -1) {
                    yesSelected = false;
                    screenId = 18;
                }
            } 
			else if (!((gameState.slotData[rightListScroll + rightListCursor][0] == -1) || (gameState.isSpecialWeapon(gameState.slotData[rightListScroll + rightListCursor])) || (gameState.slotData[rightListScroll + rightListCursor][0] >= 7))) {
                yesSelected = false;
                screenId = 18;
            }
        }
        // cursor rests on an empty slot: step forward and back to land on a filled one
        if (lastAction != 1 && lastAction != 2 && !leftListActive && (gameState.slotData[rightListScroll + rightListCursor][0] == -1) && !isSlotsEmpty()) {
            // The nested calls use actions 2 and 1, which this test excludes, so they do not
            // recurse again. isSlotsEmpty keeps the search from running when no party row is
            // filled.
            int backup = lastAction;
            lastAction = 2;
            navigate();
            lastAction = 1;
            navigate();
            lastAction = backup;
        }
        // Screen 33 opens only on screen 16 for a slot whose first byte is 0 or 1 and which is not
        // the boss weapon (isBossWeapon).
        if (lastAction == 10 && selectedItem[0] <= 1 && !leftListActive && selectedItem[0] != -1 && !(gameState.isBossWeapon(selectedItem)) && screenId == 16) {
            refillAmount = 0;
            screenId = 33;
            keyHeld = false;
        }
    }


	
	/**
	 * Moves one item between the party and the list. With leftListActive cleared it goes from the party
	 * to the list and adds coins; with it set, the item goes from the list to the party and coins
	 * are subtracted. No coins change on screen 10.
	 */
	public void transferItem() {
		// 0 sends the bought item to the backpack, 1 to the fixed slot in target.
		int canEquip=0;
		
		// move the selected party item into the shop list
		if(!leftListActive) {
			// On screen 10 with listRowCount at 20 or more, nothing is moved and screen 21 is shown.
			if(screenId == 10 && listRowCount >= 20) {
				keyHeld = false;
				selectPressed = false;
				screenId = 21;
				return;
			}
			int slot = 0;
			// Finds the first empty list row. On screen 10 a row holding the same stackable type
			// and grade, met before any empty row, takes the whole stack.
			while(slot < 20) {
				byte itemType = gameState.slotData[rightListScroll+rightListCursor][0];
				// Types 4, 5, 6, 7 and 10 stack.
				if((itemType == 5 || itemType == 6 || itemType == 4 || itemType == 7 || itemType == 10) && itemType == listItems[slot][0]
						&& gameState.slotData[rightListScroll+rightListCursor][1] == listItems[slot][1] && screenId == 10) {
					// Both count bytes are count minus one. Example: a list count of 2 (byte 1)
					// plus a party count of 3 (byte 2) stores 2 + 2 = 4, which shows as 5.
					int count = listItems[slot][9] + 1;
					System.arraycopy(gameState.slotData[rightListScroll+rightListCursor], 0, listItems[slot], 0, gameState.slotData[rightListScroll+rightListCursor].length);
					listItems[slot][9] = (byte)(count + gameState.slotData[rightListScroll+rightListCursor][9]);
					gameState.slotData[rightListScroll+rightListCursor][0] = -1;
					break;
				}
				if(listItems[slot][0] != (byte)-1) {
					slot++;
					continue;
				}
				// Rows 0..6 are the fixed slots, whose effects are removed with
				// applyItemEffects(-1) as they leave.
				if(rightListScroll+rightListCursor < 7) {
					if(gameState.slotData[rightListScroll+rightListCursor][0] == (byte)-1)
						return;
					System.arraycopy(gameState.slotData[rightListScroll+rightListCursor], 0, listItems[slot], 0, gameState.slotData[rightListScroll+rightListCursor].length);
					if(gameState.slotData[rightListScroll+rightListCursor][4] > 0 && gameState.activeEffects[rightListScroll+rightListCursor] != null) {
						listEffects[slot] = new byte[gameState.activeEffects[rightListScroll+rightListCursor].length];
						System.arraycopy(gameState.activeEffects[rightListScroll+rightListCursor], 0, listEffects[slot], 0, gameState.activeEffects[rightListScroll+rightListCursor].length);
						listValues[slot] = new byte[gameState.activeValues[rightListScroll+rightListCursor].length];
						System.arraycopy(gameState.activeValues[rightListScroll+rightListCursor], 0, listValues[slot], 0, gameState.activeValues[rightListScroll+rightListCursor].length);
						gameState.curEffects=gameState.activeEffects[rightListScroll+rightListCursor];
						gameState.curValues=gameState.activeValues[rightListScroll+rightListCursor];
						gameState.applyItemEffects(-1);
					}
					// Emptying slot data of type 1 zeroes armorValue, and type 0 resets
					// animDelay to 5.
					if(gameState.slotData[rightListScroll+rightListCursor][0] == 1)
						GameLogic.armorValue = 0;
					if(gameState.slotData[rightListScroll+rightListCursor][0] == 0)
						GameLogic.animDelay = GameLogic.DEFAULT_ANIM_DELAY;
					byte movedType = gameState.slotData[rightListScroll+rightListCursor][0];
					// Outside screen 10 a stack with more than one unit gives up one unit, and the
					// list row gets count byte 0; in every other case the slot is emptied.
					if(movedType != 5 && movedType != 6 && movedType != 4 && movedType != 7 && movedType != 10
							|| gameState.slotData[rightListScroll+rightListCursor][9] <= 0 || screenId == 10) {
						gameState.slotData[rightListScroll+rightListCursor][0] = -1;
					}
					else {
						gameState.slotData[rightListScroll+rightListCursor][9]--;
						listItems[slot][9] = 0;
					}
				}
				else {
					// Backpack rows: -7+7 cancels out, so this is the same row. Effects are copied
					// but not removed, since backpack items add no bonuses.
					if(gameState.slotData[rightListScroll+rightListCursor-7+7][0] == (byte)-1)
						return;
					System.arraycopy(gameState.slotData[rightListScroll+rightListCursor-7+7], 0, listItems[slot], 0, gameState.slotData[rightListScroll+rightListCursor-7+7].length);
					if(gameState.slotData[rightListScroll+rightListCursor-7+7][4] > 0 && gameState.activeEffects[rightListScroll+rightListCursor-7+7] != null) {
						listEffects[slot] = new byte[gameState.activeEffects[rightListScroll+rightListCursor-7+7].length];
						System.arraycopy(gameState.activeEffects[rightListScroll+rightListCursor-7+7], 0, listEffects[slot], 0, gameState.activeEffects[rightListScroll+rightListCursor-7+7].length);
						listValues[slot] = new byte[gameState.activeValues[rightListScroll+rightListCursor-7+7].length];
						System.arraycopy(gameState.activeValues[rightListScroll+rightListCursor-7+7], 0, listValues[slot], 0, gameState.activeValues[rightListScroll+rightListCursor-7+7].length);
					}
					byte movedType = gameState.slotData[rightListScroll+rightListCursor-7+7][0];
					if(movedType != 5 && movedType != 6 && movedType != 4 && movedType != 7 && movedType != 10
							|| gameState.slotData[rightListScroll+rightListCursor-7+7][9] <= 0 || screenId == 10) {
						gameState.slotData[rightListScroll+rightListCursor-7+7][0] = -1;
					}
					else {
						gameState.slotData[rightListScroll+rightListCursor-7+7][9]--;
						listItems[slot][9] = 0;
					}
					gameState.compactInventory();
				}
				// The list is repacked, and outside storage the item's selling price is paid.
				compactSlots();
				if(screenId != 10)
					GameLogic.coins += itemPrice;
				break;
			}
			// no free list slot: the item is dropped but still paid for
			if(slot == 20 && screenId != 10) {
				gameState.slotData[rightListScroll+rightListCursor][0] = -1;
				gameState.compactInventory();
				GameLogic.coins += itemPrice;
			}
			// The selection points back at the same party row, which is now empty or holds the
			// remaining stack.
			selectedItem = gameState.slotData[rightListScroll+rightListCursor];
			selectedEffects = gameState.activeEffects[rightListScroll+rightListCursor];
			selectedValues = gameState.activeValues[rightListScroll+rightListCursor];
			computeCost();
			return;
		}
	
		// Nothing to take from an empty list row.
		if(listItems[listScroll+listCursor][0] == (byte)-1)
			return;
		// Buying needs coins at least itemPrice; otherwise dialog 22 opens.
		if(screenId != 10 && itemPrice > GameLogic.coins) {
			screenId = 22;
			return;
		}
		
		// Target choice: an item the class or level cannot use goes to the backpack. A free fixed
		// slot numbered by its type (0..3) takes it, and a second type-3 item may use slot 4.
		// Types 4..6 join quick slot 5 or 6 when it holds the same type and grade.
		byte target = listItems[listScroll+listCursor][0];
		byte grade = listItems[listScroll+listCursor][1];
		// These items are never equipped and go to the inventory instead: types 0 and 1 with a
		// grade outside the range allowed by fighterClass, items whose byte 8 exceeds
		// GameLogic.level, and type 0 or 1 entries with count 0.
		if(GameLogic.fighterClass && target == 0 && grade >= 4 ||
			GameLogic.fighterClass && target == 1 && grade <= 1 ||
			!GameLogic.fighterClass && target == 0 && grade < 4 ||
			!GameLogic.fighterClass && target == 1 && grade > 1 ||
				listItems[listScroll+listCursor][8] > GameLogic.level||
				((target == 0||target == 1)&&listItems[listScroll+listCursor][9] == 0)) {
				canEquip=0;
		}
		else if(target < 4 && gameState.slotData[target][0] == (byte)-1)
			canEquip = 1;
		else if(target == 3&&gameState.slotData[4][0] == (byte)-1) {
			target = 4;
			canEquip = 1;
		}
		else if(target == 4 || target == 6 || target == 5) {
			// Quick slots take an item only when it matches what is already there, never an empty
			// one.
			if(gameState.slotData[5][0] == target && gameState.slotData[5][1] == grade) {
				target = 5;
				canEquip = 1;
			}
			else if(gameState.slotData[6][0] == target && gameState.slotData[6][1] == grade) {
				target = 6;
				canEquip = 1;
			}
		}
		
		// no fixed slot fits: put the item into the inventory part of the party
		if(canEquip == 0) {		
			// dirStart 15 or more opens dialog 20 instead of adding.
			if(gameState.dirStart >= 15) {
				screenId = 20;
				keyHeld = false;
				selectPressed = false;
				return;
			}
			// Walks slots 7..21. An empty slot met first takes a copy, and a stack of the same
			// type and grade met first absorbs the item.
			for(int i=7;i<22;i++) {
				if(gameState.slotData[i][0] == (byte)-1) {
					System.arraycopy(listItems[listScroll+listCursor], 0, gameState.slotData[i], 0, listItems[listScroll+listCursor].length);
					if(listItems[listScroll+listCursor][4] > 0 && listEffects[listScroll+listCursor] != null) {
						gameState.activeEffects[i] = new byte[listEffects[listScroll+listCursor].length];
						System.arraycopy(listEffects[listScroll+listCursor], 0, gameState.activeEffects[i], 0, listEffects[listScroll+listCursor].length);	
						gameState.activeValues[i] = new byte[listValues[listScroll+listCursor].length];
						System.arraycopy(listValues[listScroll+listCursor], 0, gameState.activeValues[i], 0, listValues[listScroll+listCursor].length);
					}
					
					if(screenId != 10)
						GameLogic.coins -= itemPrice;
					// Potion shop rows 0..11 stay after a purchase, and other rows are removed.
					if(screenId != 17 || (listScroll+listCursor) >= 12) {
						listItems[listScroll+listCursor][0] = -1;
						compactSlots();
					}
					gameState.compactInventory();
					
					selectedItem = listItems[listScroll+listCursor];
					selectedEffects = listEffects[listScroll+listCursor];
					selectedValues = listValues[listScroll+listCursor];
					computeCost();
					return;
				}
				int stack = i;
				if(gameState.slotData[stack][0] == listItems[listScroll+listCursor][0] && gameState.slotData[stack][1] == listItems[listScroll+listCursor][1] &&
						(gameState.slotData[stack][0] == 5 || gameState.slotData[stack][0] == 6 || gameState.slotData[stack][0] == 4
							|| gameState.slotData[stack][0] == 7 || gameState.slotData[stack][0] == 10)) {			
					// Adds one for the item plus the list row's extra count.
					gameState.slotData[stack][9] += 1 + listItems[listScroll+listCursor][9];
					
					if(screenId != 10)
						GameLogic.coins -= itemPrice;
					// A kept potion shop row returns here without re-pointing the selection, which
					// stays on that row.
					if(screenId == 17 && (listScroll+listCursor) < 12)
						return;
					listItems[listScroll+listCursor][0] = -1;
					compactSlots();
					
					selectedItem = listItems[listScroll+listCursor];
					selectedEffects = listEffects[listScroll+listCursor];
					selectedValues = listValues[listScroll+listCursor];
					computeCost();	
					return;
				}
			}
			return;
		}
		
		// An empty fixed slot gets a copy and applyItemEffects(1). An occupied quick slot just
		// gains one unit.
		if(gameState.slotData[target][0] == (byte)-1) {
			System.arraycopy(listItems[listScroll+listCursor], 0, gameState.slotData[target], 0, listItems[listScroll+listCursor].length);
			if(listItems[listScroll+listCursor][4] > 0 && listEffects[listScroll+listCursor] != null) {
				gameState.activeEffects[target] = new byte[listEffects[listScroll+listCursor].length];
				System.arraycopy(listEffects[listScroll+listCursor], 0, gameState.activeEffects[target], 0, listEffects[listScroll+listCursor].length);	
				gameState.activeValues[target] = new byte[listValues[listScroll+listCursor].length];
				System.arraycopy(listValues[listScroll+listCursor], 0, gameState.activeValues[target], 0, listValues[listScroll+listCursor].length);
				gameState.curEffects=gameState.activeEffects[target];
				gameState.curValues=gameState.activeValues[target];
				gameState.applyItemEffects(1);
			}
		}
		else
			gameState.slotData[target][9]++;
	
		if(screenId != 10)
			GameLogic.coins -= itemPrice;

		// New armour refreshes armorValue.
		if(gameState.slotData[target][0] == 1)
			GameLogic.armorValue = getArmorValue();

		// Equipping type 0 refreshes baseDamage and damageSpread. animDelay comes from byte 7, one
		// less when speedItemCount is above 0.
		if(gameState.slotData[target][0] == 0) {
			GameLogic.baseDamage = getBaseDamage();
			GameLogic.damageSpread = getDamageSpread();
			GameLogic.animDelay=gameState.slotData[target][7];
			if(GameLogic.speedItemCount > 0)
				GameLogic.animDelay--;
		}
	
		// Kept potion shop rows stay selected, and other rows are removed and the selection
		// re-pointed.
		if(screenId != 17 || (listScroll+listCursor) >= 12) {
			listItems[listScroll+listCursor][0] = -1;
			compactSlots();
			
			selectedItem = listItems[listScroll+listCursor];
			selectedEffects = listEffects[listScroll+listCursor];
			selectedValues = listValues[listScroll+listCursor];
			computeCost();
		}
	}

	/**
	 * Sets itemPrice to the price of selectedItem and returns without change for an empty slot ([0] ==
	 * -1).
	 */
	public static void computeCost() {
		if(selectedItem[0] == (byte)-1)
			return;
		
		switch(selectedItem[0]) {
		case 0:
			// Type 0 example: damage 3..5, stock 200 and factor 100 give 8 * 200 / 4 * 100 / 100 =
			// 400 before the buy or sell change.
			itemPrice = ((selectedItem[5]+selectedItem[6])*(selectedItem[9]&0xFF)/4*computePriceFactor()/100);
			break;
		case 1:
			// Armour is priced as armour value times stock, scaled by the factor.
			itemPrice = (selectedItem[5]*(selectedItem[9]&0xFF)*computePriceFactor()/100);
			break;
		case 2:   
		case 3:   
			// Types 2 and 3 have flat base prices scaled by the factor.
			itemPrice = rateCosts[selectedItem[0]-2]*computePriceFactor()/100; break;
		case 4:
			// Sized potions cost 100 per grade step: grade 0 is 100 and grade 2 is 300.
			itemPrice = (100*(selectedItem[1]+1)) ; 
			break;
		case 5:
			itemPrice = 600; 
			break;
		case 6:
			// Buff potions use buffPotionPrices by grade 0..7.
			itemPrice = buffPotionPrices[selectedItem[1]]; 
			break;
		// Types 7, 8 and 10 leave itemPrice as the last item priced set it.
		default:
			break;
		}
		// With leftListActive set, the price is for taking from the list: three times the base, lowered
		// by statValues[0] percent. Otherwise it is the selling price, raised by that percent.
		// Example: a base of 100 with a bonus of 10 gives 270 to take and 110 to sell.
		if(leftListActive) {
			itemPrice*=3;
			itemPrice -= itemPrice*GameLogic.statValues[0]/100;
		}
		else {
			itemPrice += itemPrice*GameLogic.statValues[0]/100;
		}
	}

	/**
	 * Adds the selling value of every occupied party slot (0..21) and list entry (0..19) to
	 * GameLogic.coins. selectedItem, selectedEffects and selectedValues are left pointing at the last item
	 * priced.
	 */
	public static void creditItemValues() {
		// Forces selling prices, and leftListActive stays false afterwards.
		leftListActive = false;
		
		// Party slots are sold first, then the list rows.
		for(int i=0;i<22;i++) {
			if(gameState.slotData[i][0] != (byte)-1) {
				selectedItem = gameState.slotData[i];
				selectedEffects = gameState.activeEffects[i];
				selectedValues = gameState.activeValues[i];
				computeCost();
				GameLogic.coins += itemPrice;
			}
		}
		
		for(int i=0;i<20;i++) {
			if(listItems[i][0] != (byte)-1) {
				selectedItem = listItems[i];
				selectedEffects = listEffects[i];
				selectedValues = listValues[i];
				computeCost();
				GameLogic.coins += itemPrice;
			}
		}
	}

	/**
	 * Draws the inventory board: seven fixed slots at slotX and slotY, three backpack slots from
	 * listScroll, a highlight box, the card of the item under the cursor, and a hint line in the
	 * bottom-left.
	 */
	public void drawBoard(Graphics g) {
		
		// drawCard starts the card at this y on the board.
		bannerY=33;
		g.setColor(0x352A0E);
		g.fillRect(0, 0, 176, 204);
		g.setColor(0xCCAE0B);
		g.setFont(smallFont);
		drawShadowText(g, messages[60], 176, 204, 40, 0xCCAE0B, 0);

		g.setFont(bodyFont);
		// Coins right-aligned under the fixed slots.
		g.drawString(GameLogic.coins+"$", 176, 131, Graphics.RIGHT|Graphics.TOP);

		for(int slot = 0;slot < 7; slot++) {
			int iconx = slotX[slot];
			int icony = slotY[slot];
			slotBackground.setPosition(iconx,icony);
			if(gameState.slotData[slot][0] != (byte)-1)
				slotBackground.frame = 0;
			else
				slotBackground.frame = 0;
			slotBackground.drawFrame(g);

			byte cardType = gameState.slotData[slot][0];
			g.setFont(bodyFont);
			// The icon follows the type: 0 weapon frame and 1 armour frame by grade, 2 and 3
			// button frames, 4 and 6 potions with their count, 5 and 7 frame sprites, 8 a quest
			// item by grade.
			switch(cardType) {
			case 0:
				weaponIcons.setPosition(iconx,icony);
				weaponIcons.frame=gameState.slotData[slot][1];
				weaponIcons.drawFrame(g);
				break;
			case 1:
				armorIcons.setPosition(iconx,icony);
				armorIcons.frame=gameState.slotData[slot][1];
				armorIcons.drawFrame(g);
				break;
			case 2:
				buttonSprite.setPosition(iconx,icony);
				buttonSprite.frame=1;
				buttonSprite.drawFrame(g);
				break;
			case 3:
				buttonSprite.setPosition(iconx,icony);
				buttonSprite.frame=0;
				buttonSprite.drawFrame(g);
				break;
			case 4:
				iconSprite.setPosition(iconx,icony);
				iconSprite.frame=0;
				iconSprite.drawFrame(g);
				g.drawString((new StringBuffer()).append(gameState.slotData[slot][9]+1)+"", iconSprite.x,
						iconSprite.y,  Graphics.LEFT|Graphics.TOP);
				break;
			case 5:
				frameSprite.setPosition(iconx,icony);
				frameSprite.frame=2;
				frameSprite.drawFrame(g);
				g.drawString((new StringBuffer()).append(gameState.slotData[slot][9]+1)+"", frameSprite.x,
						frameSprite.y,  Graphics.LEFT|Graphics.TOP);
				break;
			case 6:
				iconSprite.setPosition(iconx,icony);
				iconSprite.frame=gameState.slotData[slot][1]+1;
				iconSprite.drawFrame(g);
				g.drawString((new StringBuffer()).append(gameState.slotData[slot][9]+1)+"", iconSprite.x,
						iconSprite.y,  Graphics.LEFT|Graphics.TOP);
				break;
			case 7:
				frameSprite.setPosition(iconx,icony);
				frameSprite.frame=1;
				frameSprite.drawFrame(g);
				break;
			case 8:
				questItemIcons.setPosition(iconx,icony);
				questItemIcons.frame=gameState.slotData[slot][1];
				questItemIcons.drawFrame(g);
				break;
			default:
				break;
			}
		}
		
		// The backpack row shows three inventory slots, starting at 7+listScroll and spaced 39 pixels
		// apart.
		for(int i=0;i<3;i++) {
			int iconX = 35+39*i;

			slotBackground.setPosition(iconX,151);
			if(gameState.slotData[listScroll+i+7][0] == (byte)-1)
				slotBackground.frame = 0;
			else
				slotBackground.frame = 0;
			slotBackground.drawFrame(g);
			
			switch(gameState.slotData[listScroll+i+7][0]) {  
			  case 0:
			    weaponIcons.setPosition(iconX,151);
			    weaponIcons.frame=gameState.slotData[listScroll+i+7][1];
			    weaponIcons.drawFrame(g);
			    break;
			  case 1:
			    armorIcons.setPosition(iconX,151);
			    armorIcons.frame=gameState.slotData[listScroll+i+7][1];
			    armorIcons.drawFrame(g);
			    break;
					case 2:
						buttonSprite.setPosition(iconX,151);
						buttonSprite.frame=1;
						buttonSprite.drawFrame(g);
						break;
					case 3:
						buttonSprite.setPosition(iconX,151);
						buttonSprite.frame=0;
						buttonSprite.drawFrame(g);
						break;
					case 4:
						iconSprite.setPosition(iconX,151);
						iconSprite.frame=0;
						iconSprite.drawFrame(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[listScroll+i+7][9]+1)+"", iconSprite.x,
								iconSprite.y,  Graphics.LEFT|Graphics.TOP);
						break;
					case 5:
						frameSprite.setPosition(iconX,151);
						frameSprite.frame=2;
						frameSprite.drawFrame(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[listScroll+i+7][9]+1)+"", frameSprite.x,
								frameSprite.y,  Graphics.LEFT|Graphics.TOP);
						break;
					case 6:
						iconSprite.setPosition(iconX,151);
						iconSprite.frame=gameState.slotData[listScroll+i+7][1]+1;
						iconSprite.drawFrame(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[listScroll+i+7][9]+1)+"", iconSprite.x,
								iconSprite.y,  Graphics.LEFT|Graphics.TOP);
						break;
					case 7:
						frameSprite.setPosition(iconX,151);
						frameSprite.frame=1;
						frameSprite.drawFrame(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[listScroll+i+7][9]+1)+"", frameSprite.x,
								frameSprite.y,  Graphics.LEFT|Graphics.TOP);
						break;
					case 10:
						frameSprite.setPosition(iconX,151);
						frameSprite.frame=3;
						frameSprite.drawFrame(g);
						g.drawString((new StringBuffer()).append(gameState.slotData[listScroll+i+7][9]+1)+"", frameSprite.x,
								frameSprite.y,  Graphics.LEFT|Graphics.TOP);
						break;
					case 8:
						questItemIcons.setPosition(iconX,151);
						questItemIcons.frame=gameState.slotData[listScroll+i+7][1];
						questItemIcons.drawFrame(g);
						break;
					default:
						break;
			}
		}
		
		// Party index under the highlight box.
		int position;

		g.setColor(0xCCAE0B);
		if(inBackpack) {
			// position is the party index under the highlight box: 7+listScroll+listCursor in the backpack
			// row, or fixed slot listCursor.
			position = listScroll+listCursor+7;
			g.drawRect(34+39*listCursor, 150, 30, 32);
		}
		else {
			position = listCursor;
			g.drawRect(slotX[listCursor]-1, slotY[listCursor]-1, 30, 32);
		}
		
		// The card is drawn only for a filled slot.
		if(gameState.slotData[position][0] != (byte)-1) {
			armorNamePrefix=null;

			selectedItem = gameState.slotData[position];
			selectedEffects = gameState.activeEffects[position];
			selectedValues = gameState.activeValues[position];
			drawCard(g);
			g.setClip(0,0,176,204);
		}

		g.setColor(0xCCAE0B);
		g.setFont(bodyFont);
		if(inBackpack) {
				if(gameState.slotData[listScroll+listCursor+7][0] != (byte)-1) {
					// A backpack item the hero cannot use gets messages[61]: wrong class grade,
					// too high a level, or type above 6. Type 10 gets no hint, and a usable item
					// gets messages[62].
					if((GameLogic.fighterClass && gameState.slotData[listScroll+listCursor+7][0] == (byte)0 && gameState.slotData[listScroll+listCursor+7][1] >= 4) ||
					(!GameLogic.fighterClass && gameState.slotData[listScroll+listCursor+7][0] == (byte)0 && gameState.slotData[listScroll+listCursor+7][1] < 4)||
					(GameLogic.fighterClass && gameState.slotData[listScroll+listCursor+7][0] == (byte)1 && gameState.slotData[listScroll+listCursor+7][1] <= 1) ||
					(!GameLogic.fighterClass && gameState.slotData[listScroll+listCursor+7][0] == (byte)1 && gameState.slotData[listScroll+listCursor+7][1] > 1) ||
					gameState.slotData[listScroll+listCursor+7][8] > GameLogic.level || 
					gameState.slotData[listScroll+listCursor+7][0] > 6) {
						if(gameState.slotData[listScroll+listCursor+7][0] != 10)
							g.drawString(messages[61], 0, 204, Graphics.BOTTOM|Graphics.LEFT);
					}
					else
						g.drawString(messages[62], 0, 204, Graphics.BOTTOM|Graphics.LEFT);
				}
		}
		else if(gameState.slotData[listCursor][0] != (byte)-1) {
					// Fixed slots show messages[63].
					g.drawString(messages[63], 0, 204, Graphics.BOTTOM|Graphics.LEFT);
		}

		// scroll arrows for the backpack row
		if(listScroll > 0) {
			arrowSprite.setPosition(21, 160);
			if(leftArrowFlash > 0)
				arrowSprite.frame = 2;
			else
				arrowSprite.frame = 0;
			arrowSprite.drawFrame(g);
		}
		
		// The right arrow shows while more backpack items lie to the right.
		if(listScroll < gameState.dirStart-3) {  
			arrowSprite.setPosition(145, 160);
			if(rightArrowFlash > 0) 
				arrowSprite.frame = 3;
			else
				arrowSprite.frame = 1;
			arrowSprite.drawFrame(g);
		}
	}

   /**
    * Class choice: both portraits side by side, the unselected one hatched and framed.
    */
   public void drawToggleScreen(Graphics graphics) {
      graphics.setColor(3484174);
      graphics.fillRect(0, 0, 176, 204);
      graphics.setFont(titleFont);
      drawShadowText(graphics, messages[64], 88, 10, 17, 13413899, 0);
      drawShadowText(graphics, messages[65], 44, 155, 17, 13413899, 0);
      drawShadowText(graphics, messages[66], 132, 155, 17, 13413899, 0);
      drawShadowText(graphics, messages[44], 2, 184, 20, 13413899, 0);
      drawShadowText(graphics, messages[122], 176, 184, 24, 13413899, 0);
      // When fighterClass is set, the right-hand option at x 92 gets hatched. Otherwise the
      // left-hand one at x 9 does.
      int toggleX = GameLogic.fighterClass ? 92 : 9;
      this.interfaceSprite.setPosition(9, 35);
      this.interfaceSprite.frame = 0;
      this.interfaceSprite.drawFrame(graphics);
      this.interfaceSprite.setPosition(92, 35);
      this.interfaceSprite.frame = 1;
      this.interfaceSprite.drawFrame(graphics);
      // Each frame is taken as half the image width, with the two portraits sharing one image.
      int spriteWidth = this.interfaceSprite.image.getWidth() / 2;
      int spriteHeight = this.interfaceSprite.image.getHeight() - 1;
      graphics.setColor(0);

      // Hatch the option that is not selected to dim it
      for(int i = 0; i < spriteHeight / 2; ++i) {
         graphics.drawLine(toggleX, 35 + i * 2, toggleX + spriteWidth, 35 + i * 2);
      }

      for(int i = 0; i < spriteWidth / 2; ++i) {
         graphics.drawLine(toggleX + i * 2, 35, toggleX + i * 2, 35 + spriteHeight);
      }

      graphics.drawRect(toggleX, 35, spriteWidth - 1, spriteHeight - 1);
   }

   /**
    * Shows the two save slots. A used slot draws its class portrait, hatched when not chosen, with
    * class, name and level below. An empty slot shows messages[68] and a red outline when chosen.
    */
   public void drawSlotScreen(Graphics graphics) {
      graphics.setColor(3484174);
      graphics.fillRect(0, 0, 176, 204);
      graphics.setFont(titleFont);
      drawShadowText(graphics, messages[67], 88, 4, 17, 13413899, 0);

      for(int i = 0; i < 2; ++i) {
         int xOffset = 9 + 81 * i;
         // slotLevels above 0 marks a used slot.
         if (slotLevels[i] > 0) {
            if (this.saveSlot == i) {
               this.interfaceSprite.setPosition(xOffset, 26);
               this.interfaceSprite.frame = slotFighterClass[i] ? 0 : 1;
               this.interfaceSprite.drawFrame(graphics);
            } else {
               this.interfaceSprite.setPosition(xOffset, 26);
               this.interfaceSprite.frame = slotFighterClass[i] ? 0 : 1;
               this.interfaceSprite.drawFrame(graphics);
               int spriteWidth = this.interfaceSprite.image.getWidth() / 2;
               int spriteHeight = this.interfaceSprite.image.getHeight() - 1;
               graphics.setColor(0);

               for(int j = 0; j < spriteHeight / 2; ++j) {
                  graphics.drawLine(xOffset, 26 + j * 2, xOffset + spriteWidth, 26 + j * 2);
               }

               for(int j = 0; j < spriteWidth / 2; ++j) {
                  graphics.drawLine(xOffset + j * 2, 26, xOffset + j * 2, 26 + spriteHeight);
               }

               graphics.drawRect(xOffset, 26, spriteWidth - 1, spriteHeight - 1);
            }

            drawShadowText(graphics, slotFighterClass[i] ? messages[65] : messages[66], 44 + 88 * i, 136, 17, 13413899, 0);
            drawShadowText(graphics, slotNames[i], 44 + 88 * i, 152, 17, 13413899, 0);
            drawShadowText(graphics, messages[54] + slotLevels[i], 44 + 88 * i, 168, 17, 13413899, 0);
         } else {
            graphics.setColor(13413899);
            graphics.drawString(messages[68], 46 + 81 * i, 80, 17);
            graphics.setColor(13413899);
            graphics.drawRect(10 + 81 * i, 26, 74, 105);
            if (this.saveSlot == i) {
               graphics.setColor(16711680);
               graphics.drawRect(9 + 81 * i, 25, 76, 107);
            }
         }
      }

      // On the load screen the select hint appears only when the chosen slot holds a game.
      if (screenId == 15) {
         // saveSlot indexes slotLevels directly, so it must be 0 or 1.
         if (slotLevels[this.saveSlot] > 0) {
            drawShadowText(graphics, messages[69], 2, 204, 36, 13413899, 0);
         }
      }

      if (screenId == 14) {
         drawShadowText(graphics, messages[70], 2, 204, 36, 13413899, 0);
      }

      drawShadowText(graphics, messages[122], 176, 204, 40, 13413899, 0);
   }

   /**
    * Draws the character sheet. The title is a prompt on the first run and class plus name later.
    * Stats 0..3 and HP sit at statRowY rows with item bonuses in brackets, and gains made on this
    * visit show at the right edge. After the first run come experience, damage, armour and
    * training. A points counter sits beside the selected row, and the level-up popup is drawn
    * last.
    */
   public void drawStatusScreen(Graphics graphics) {
      graphics.setColor(3484174);
      graphics.fillRect(0, 0, 176, 204);
      graphics.setFont(titleFont);
      if (firstRun) {
         drawShadowText(graphics, messages[71], 88, 0, 17, 16733184, 0);
      } else {
         drawShadowText(graphics, (GameLogic.fighterClass ? messages[65] : messages[66]) + heroName, 89, 0, 17, 16733184, 0);
      }

      this.interfaceSprite.setPosition(9, 23);
      this.interfaceSprite.frame = GameLogic.fighterClass ? 0 : 1;
      this.interfaceSprite.drawFrame(graphics);
      int baseColor = 16760832;
      // Level is shown at x 100 y 19, above the stat rows.
      drawShadowText(graphics, messages[72] + GameLogic.level, 100, 19, 20, baseColor, 0);
      int countType0 = equipmentBonus(0);
      String text = messages[73] + GameLogic.statValues[0];
      int textColor = baseColor;
      // When equipmentBonus is not zero, the bonus is appended in brackets and the line gets the
      // highlight colour. The same pattern repeats for each stat below.
      if (countType0 != 0) {
         text = text + "(" + countType0 + ")";
         textColor = 16744480;
      }

      drawShadowText(graphics, text, 100, statRowY(0), 20, textColor, 0);
      int countType1 = equipmentBonus(1);
      text = (GameLogic.fighterClass ? messages[74] : messages[75]) + GameLogic.statValues[1];
      textColor = baseColor;
      if (countType1 != 0) {
         text = text + "(" + countType1 + ")";
         textColor = 16744480;
      }

      drawShadowText(graphics, text, 100, statRowY(1), 20, textColor, 0);
      int countType2 = equipmentBonus(2);
      text = messages[76] + GameLogic.statValues[2];
      textColor = baseColor;
      if (countType2 != 0) {
         text = text + "(" + countType2 + ")";
         textColor = 16744480;
      }

      drawShadowText(graphics, text, 100, statRowY(2), 20, textColor, 0);
      int countType3 = equipmentBonus(3);
      text = messages[77] + GameLogic.statValues[3];
      textColor = baseColor;
      if (countType3 != 0) {
         text = text + "(" + countType3 + ")";
         textColor = 16744480;
      }

      drawShadowText(graphics, text, 100, statRowY(3), 20, textColor, 0);
      // lastStats is captured only when opened from play, so the gains column is skipped on the
      // first run.
      if (!firstRun) {
         graphics.setColor(16733184);

         for(int i = 0; i < 5; ++i) {
            if (GameLogic.statValues[i] > this.lastStats[i]) {
               int diff = GameLogic.statValues[i] - this.lastStats[i];
               // Row 4 moves by 2 per press, so its gain is halved to count presses.
               if (i == 4) {
                  diff /= 2;
               }

               graphics.drawString(String.valueOf(diff), 174, statRowY(i), 24);
            }
         }
      }

      int countType4 = equipmentBonus(4);
      // HP shows as current/maximum.
      text = String.valueOf(new StringBuffer(String.valueOf(GameLogic.playerHp)).append("/").append(GameLogic.statValues[4]));
      textColor = baseColor;
      if (countType4 != 0) {
         text = text + "(" + countType4 + ")";
         textColor = 16744480;
      }

      drawShadowText(graphics, messages[78], 100, statRowY(4), 20, textColor, 0);
      drawShadowText(graphics, text, 101, 16 + statRowY(4), 20, textColor, 0);
      graphics.setFont(titleFont);
      if (firstRun) {
         drawShadowText(graphics, messages[79], 10, 150, 20, 16760832, 0);
      } else {
         drawShadowText(graphics, String.valueOf(new StringBuffer(String.valueOf(messages[80])).append(GameLogic.experiencePoints).append("/").append(gameState.experienceTable[GameLogic.level - 1])), 5, 138, 20, 16760832, 0);
         drawShadowText(graphics, String.valueOf(new StringBuffer(String.valueOf(messages[81])).append(GameLogic.baseDamage).append(" - ").append(GameLogic.baseDamage + GameLogic.damageSpread)), 13, 154, 20, 16760832, 0);
         int countType5 = equipmentBonus(5);
         // Armour adds armorBonus to armorValue.
         text = String.valueOf(new StringBuffer(String.valueOf(messages[82])).append(GameLogic.armorValue + GameLogic.armorBonus));
         textColor = baseColor;
         if (countType5 != 0) {
            text = text + "(" + countType5 + ")";
            textColor = 16744480;
         }

         drawShadowText(graphics, text, 13, 170, 20, textColor, 0);
         int countType9 = equipmentBonus(9);
         text = messages[83] + GameLogic.trainingLevel;
         textColor = baseColor;
         if (countType9 != 0) {
            text = text + "(" + countType9 + ")";
            textColor = 16744480;
         }

         drawShadowText(graphics, text, 13, 186, 20, textColor, 0);
         graphics.setColor(13413899);
      }

      graphics.setFont(bodyFont);
      graphics.drawString(messages[85], 175, 205, 40);
      if (GameLogic.statPoints > 0) {
         int xOffset = 94;
         graphics.setColor(0);
         text = messages[84] + GameLogic.statPoints;
         int stringWidth = bodyFont.stringWidth(text);
         int fontHeight = bodyFont.getHeight();
         // Dark background behind the counter, left of the selected row.
         graphics.fillRect(xOffset - 10 - stringWidth, this.statRowY(this.selectedStatRow), 2 + stringWidth, fontHeight);
         // The colour depends on whether statPoints has reached statRaiseCost for the stat in row
         // selectedStatRow.
         if (GameLogic.statPoints >= this.statRaiseCost(GameLogic.statValues[this.selectedStatRow], this.selectedStatRow)) {
            graphics.setColor(65280);
         } else {
            graphics.setColor(16711680);
         }

         graphics.setFont(bodyFont);
         graphics.drawString(text, xOffset - 9, this.statRowY(this.selectedStatRow), 24);
         graphics.setStrokeStyle(Graphics.SOLID);
         // These three lines draw a right-pointing triangle. Its corners are (85, +6), (91, +11)
         // and (85, +16) from statRowY(selectedStatRow).
         graphics.drawLine(xOffset - 9, 6 + this.statRowY(this.selectedStatRow), xOffset - 3, 11 + this.statRowY(this.selectedStatRow));
         graphics.drawLine(xOffset - 9, 16 + this.statRowY(this.selectedStatRow), xOffset - 3, 11 + this.statRowY(this.selectedStatRow));
         graphics.drawLine(xOffset - 9, 6 + this.statRowY(this.selectedStatRow), xOffset - 9, 16 + this.statRowY(this.selectedStatRow));
      }

      // Drawn last, over the sheet.
      if (gameState.levelUpPending) {
         graphics.setColor(0);
         graphics.fillRect(40, 70, 100, 100);
         graphics.setColor(16733184);
         graphics.drawRect(40, 70, 100, 100);
         graphics.setFont(smallFont);
         graphics.drawString(messages[53], 88, 80, 17);
         graphics.drawString(messages[86], 88, 100, 17);
         graphics.drawString(String.valueOf(new StringBuffer("").append(GameLogic.statPoints).append(messages[87])), 88, 120, 17);
         graphics.drawString(messages[88], 88, 140, 17);
      }

   }

   /**
    * Draws up to three filled rows from items starting at startIndex, in a column at xPos, closing
    * gaps over empty rows. allowHighlight marks rows below 7 (the fixed slots) with "E".
    */
   public void drawMenuItems(byte[][] items, int startIndex, int xPos, boolean allowHighlight, Graphics graphics) {
      for(int i = 0; i < 3; ++i) {
         slotBackground.setPosition(xPos, 65 + 37 * i);
         slotBackground.frame = 0;
         slotBackground.drawFrame(graphics);
      }

      // Visual row of the last drawn item. The loop stops after three filled rows, at row 22, or
      // at the array end.
      int drawIndex = -1;

      for(int i = 0; startIndex + i < 22 && drawIndex < 2 && startIndex + i < items.length; ++i) {
         ++drawIndex;
         byte itemType = items[startIndex + i][0];
         int yPos = 65 + 37 * drawIndex;
         slotBackground.setPosition(xPos, yPos);
         if (itemType != -1) {
            slotBackground.frame = 0;
         } else {
            slotBackground.frame = 0;
         }

         slotBackground.drawFrame(graphics);
         graphics.setFont(bodyFont);
         switch (itemType) {
            case -1:
               // An empty row gives back its place, so the next filled row draws there.
               --drawIndex;
               break;
            case 0:
               weaponIcons.setPosition(xPos, yPos);
               weaponIcons.frame = items[startIndex + i][1];
               weaponIcons.drawFrame(graphics);
               break;
            case 1:
               armorIcons.setPosition(xPos, yPos);
               armorIcons.frame = items[startIndex + i][1];
               armorIcons.drawFrame(graphics);
               break;
            case 2:
               buttonSprite.setPosition(xPos, yPos);
               buttonSprite.frame = 1;
               buttonSprite.drawFrame(graphics);
               break;
            case 3:
               buttonSprite.setPosition(xPos, yPos);
               buttonSprite.frame = 0;
               buttonSprite.drawFrame(graphics);
               break;
            case 4:
               iconSprite.setPosition(xPos, yPos);
               iconSprite.frame = 0;
               iconSprite.drawFrame(graphics);
               graphics.drawString(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1)), iconSprite.x, iconSprite.y, 20);
               break;
            case 5:
               frameSprite.setPosition(xPos, yPos);
               frameSprite.frame = 2;
               frameSprite.drawFrame(graphics);
               graphics.drawString(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1)), frameSprite.x, frameSprite.y, 20);
               break;
            case 6:
               iconSprite.setPosition(xPos, yPos);
               iconSprite.frame = items[startIndex + i][1] + 1;
               iconSprite.drawFrame(graphics);
               graphics.drawString(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1)), iconSprite.x, iconSprite.y, 20);
               break;
            case 7:
               frameSprite.setPosition(xPos, yPos);
               frameSprite.frame = 1;
               frameSprite.drawFrame(graphics);
               graphics.drawString(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1)), frameSprite.x, frameSprite.y, 20);
               break;
            case 8:
               questItemIcons.setPosition(xPos, yPos);
               questItemIcons.frame = items[startIndex + i][1];
               questItemIcons.drawFrame(graphics);
               break;
            case 10:
               frameSprite.setPosition(xPos, yPos);
               frameSprite.frame = 3;
               frameSprite.drawFrame(graphics);
               graphics.drawString(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1)), frameSprite.x, frameSprite.y, 20);
               break;
            default:
               break;
         }

         // Anchor 36 is LEFT|BOTTOM, putting the mark in the slot's bottom-left corner.
         if (allowHighlight && startIndex + i < 7 && itemType != -1) {
            graphics.drawString("E", xPos, 97 + 37 * drawIndex, 36);
         }
      }

   }


	
	/**
	 * Repaints the whole 176x204 screen each frame. bannerY is reset because drawCard and
	 * drawParagraph only ever advance it.
	 */
	public void drawMain(Graphics parGraphic) {
		bannerY = 45;
		armorNamePrefix = null;
		parGraphic.setColor(0x352a0e);
		parGraphic.fillRect(0, 0, 176, 204);	
		parGraphic.setFont(smallFont);
		//draw autocollect
		portraitSprite.setPosition(142, 10);
		// Portrait frame 0 for the fighter and 1 for the mage.
		if (GameLogic.fighterClass) portraitSprite.frame = 0;
		else portraitSprite.frame = 1;
		portraitSprite.drawFrame(parGraphic);
		// Storage shows kind 24's sprite at the top left. Shops show portrait frame 3 for the gear
		// shop (returnScreen 16) or 4 otherwise.
		if (screenId == 10) {
			GameLogic.kindSprites[24].frame = 0;
			GameLogic.kindSprites[24].setPosition(15, 15);
			GameLogic.kindSprites[24].drawFrame(parGraphic);
		} else if (screenId == 16 || screenId == 17 || screenId == 18) {
			if (returnScreen == 16) {
				portraitSprite.setPosition(10, 10);
				portraitSprite.frame = 3;
				portraitSprite.drawFrame(parGraphic);
			} else {
				portraitSprite.setPosition(10, 10);
				portraitSprite.frame = 4;
				portraitSprite.drawFrame(parGraphic);
			}
			
		}
		if (screenId == 10) {
			drawShadowText(parGraphic, messages[89], 89, 11, Graphics.HCENTER | Graphics.TOP, 0xccae0b, 0);
		} else {
			drawShadowText(parGraphic, messages[90], 89, 11, Graphics.HCENTER | Graphics.TOP, 0xccae0b, 0);
		}
		drawShadowText(parGraphic, messages[91] + (GameLogic.coins), 89, 185, Graphics.HCENTER | Graphics.BOTTOM, 0xccae0b, 0);
		drawShadowText(parGraphic, messages[60], 177, 204, Graphics.RIGHT | Graphics.BOTTOM, 0xccae0b, 0);
		
		// Left list at x 1 and party column at x 146.
		drawMenuItems(listItems, listScroll, 1, false, parGraphic);
		//rightListScroll - first row shown in the right list
		drawMenuItems(gameState.slotData, rightListScroll, 146, true, parGraphic);
		
		// leftListActive picks which list the details come from: the left list (rows listScroll +
		// listCursor of listItems) or the right list (rows rightListScroll + rightListCursor of slotData). The
		// three arrays must have the same row layout.
		if (leftListActive) {
			selectedItem = listItems[listScroll + listCursor];
			selectedEffects = listEffects[listScroll + listCursor];
			selectedValues = listValues[listScroll + listCursor];
		} else {
			selectedItem = gameState.slotData[rightListScroll + rightListCursor];
			selectedEffects = gameState.activeEffects[rightListScroll + rightListCursor];
			selectedValues = gameState.activeValues[rightListScroll + rightListCursor];
		}
		if (selectedItem[0] != -1) {
			drawCard(parGraphic);
			// Price line for shops, except for the special weapon and types 7 and above.
			if (screenId != 10 && selectedItem[0] < 7 && !gameState.isSpecialWeapon(selectedItem)) {
				bannerY += 16; cardTextHeight += 16;
				parGraphic.drawString(messages[92] + itemPrice, 88, bannerY, Graphics.HCENTER | Graphics.TOP);
			}
			
			parGraphic.setClip(0, 0, 176, 204);
			if (screenId == 10) {
				drawShadowText(parGraphic, messages[93], 1, 204, Graphics.LEFT | Graphics.BOTTOM, 0xccae0b, 0);
			} else if (selectedItem[0] <= 6 && !gameState.isSpecialWeapon(selectedItem)) {
				drawShadowText(parGraphic, messages[94], 1, 204, Graphics.LEFT | Graphics.BOTTOM, 0xccae0b, 0);
    			// messages[143] hints at the refill. It shows for a party weapon or armour on
    			// screen 16, the same condition under which # opens the refill in navigate.
    			if (selectedItem[0] <= 1 && !leftListActive && screenId == 16) {
    				drawShadowText(parGraphic, messages[143], 88, 30, Graphics.HCENTER | Graphics.TOP, 0x50ff50, 0);
    			}
			}

		}
		//paint cursor
		parGraphic.setColor(0xccae0b);
		if (leftListActive) {
			parGraphic.drawRect(0, 63 + 37 * listCursor, 30, 32);
		} else {
			// empty rows above the cursor are not shown, so move the frame up past them
			int visibleRow = rightListCursor;
			// Example: rightListCursor 2 with the first two rows empty gives visibleRow 0, so the frame sits
			// on the top slot.
			if (rightListCursor > 0 && gameState.slotData[rightListScroll][0] == -1) {
				visibleRow--;
			}
			if (rightListCursor > 1 && gameState.slotData[rightListScroll + 1][0] == -1) {
				visibleRow--;
			}
			parGraphic.drawRect(145, 63 + 37 * (visibleRow), 30, 32);
		}
		
		// Only the active column gets scroll arrows.
		if (leftListActive) {
			//listCursor - cursor row in box
			if (listScroll > 0) {
				arrowSprite.setPosition(3, 50);
				if (leftArrowFlash > 0) arrowSprite.frame = 6;
				else arrowSprite.frame = 4;
				arrowSprite.drawFrame(parGraphic);
			}
			if (listScroll < listRowCount - 3) {
				arrowSprite.setPosition(3, 172);
				if (rightArrowFlash > 0) arrowSprite.frame = 7;
				else  arrowSprite.frame = 5;
				arrowSprite.drawFrame(parGraphic);
			}
		} else {
			//draw scroll arrows next to the right list
			if (rightListScroll > 0) {
				//up
				arrowSprite.setPosition(163, 50);
				if (leftArrowFlash > 0) arrowSprite.frame = 6;
				else arrowSprite.frame = 4;
				arrowSprite.drawFrame(parGraphic);
			}
			// The party window scrolls up to row dirStart + 4, the same limit navigate uses.
			if (rightListScroll < gameState.dirStart + 4) {
				//down
				arrowSprite.setPosition(163, 172);
				if (rightArrowFlash > 0) arrowSprite.frame = 7;
				else  arrowSprite.frame = 5;
				arrowSprite.drawFrame(parGraphic);
			}
		}
	}
	
	/**
	 * The text must not be empty, because its first character is read before any length check.
	 * Each line advances bannerY by 16 before drawing. A trailing '/' adds no line, but "//" draws a
	 * blank one.
	 */
	public void drawParagraph(Graphics parGraphics, String parText) {
		// lines are separated by '/'
		int pos = 0;
		bannerY += 4; //space before paragraph
		do {
			char c = parText.charAt(pos++);
			String subStr = "";
			// Collects characters up to the next '/' or the end of the text.
			while (c != '/') {
				subStr += c;
				if (pos >= parText.length()) break;
				c = parText.charAt(pos++);
			}
			bannerY += 16;
			parGraphics.drawString(subStr, 89, bannerY, Graphics.HCENTER | Graphics.TOP);
			
		} while (pos < parText.length());
		bannerY += 4;
	}
	
	/**
	 * Scrolls only when the previous frame's cardTextHeight is at least 94, the clip height. The
	 * clip starts 18 px below bannerY (one 16 px line plus 2). cardScrollOffset moves by cardScrollStep each
	 * frame and reverses past +20 or past -(cardTextHeight - 94) - 20. Example: cardTextHeight 130
	 * bounces between -56 and 20.
	 */
	private void updateScroll(Graphics parGraphic) {
		// Records the scrolled top of the card text, so drawCard can measure its height.
		cardTextTop = bannerY + cardScrollOffset;
		parGraphic.setClip(0, bannerY + 16 + 2, 176, 94);
		if (cardTextHeight < 94) return;
		
		// Scrolling shifts the lines after this call. The title line drawn before it stays put.
		bannerY += cardScrollOffset;
		cardScrollOffset += cardScrollStep;
		if (cardScrollOffset < -(cardTextHeight - 94) - 20 && cardScrollStep < 0) cardScrollStep = -cardScrollStep;
		else if (cardScrollOffset > 20 && cardScrollStep > 0) cardScrollStep = -cardScrollStep;
	}
	
	/**
	 * selectedItem[0] selects the card type. selectedItem[4] indexes rarityColors and must be 0..3.
	 */
	public void drawCard(Graphics parGraphic) {
		// Card text starts at bannerY and each line advances it.
		armorNamePrefix = null;

		switch (selectedItem[0]) {
			case 0:
				parGraphic.setColor(rarityColors[selectedItem[4]]);
				// Values of selectedItem[1] from 4 up switch to staffQualityNames and to the second half of
				// levelNames (offset 8).
				parGraphic.drawString(selectedItem[1] < 4 ? (swordQualityNames[selectedItem[2]] + " " + levelNames[selectedItem[3]] + " " + weaponNames[selectedItem[1]]) 
					: (staffQualityNames[selectedItem[2]] + " " + levelNames[selectedItem[3] + 8] + " " + weaponNames[selectedItem[1]]), 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				// The special weapon shows only its caption, with no stats.
				if (gameState.isSpecialWeapon(selectedItem)) {
					parGraphic.setColor(pulseColor);
					// The caption colour steps each frame, and the OR keeps the bits 0x90b000 set.
					pulseColor += 0x060000;
					pulseColor |= 0x90b000;
					bannerY += 18;
					parGraphic.drawString(messages[160], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
					// Returning here skips the remaining lines and leaves cardTextHeight at its
					// previous value.
					return;
				} else if (gameState.isBossWeapon(selectedItem)) {
					parGraphic.setColor(pulseColor);
					pulseColor += 0x060000;
					pulseColor |= 0x90b000;
					bannerY += 18;
					parGraphic.drawString(messages[167], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
					parGraphic.setColor(rarityColors[selectedItem[4]]);
				}
				
				// Damage range from bytes 5 and 6.
				bannerY += 20;
				parGraphic.drawString(messages[95] + selectedItem[5] + " - " + selectedItem[6], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				bannerY += 16;
				// selectedItem[7] is offset by 3, so it must be 3..7 for the five speedNames.
				parGraphic.drawString(messages[96] + speedNames[selectedItem[7] - 3], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				// A zero in byte 9 turns the following line red.
				if (selectedItem[9] == 0) parGraphic.setColor(0xff0000);
				bannerY += 16;
				parGraphic.drawString(messages[127] + (selectedItem[9] & 0xff), 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				
			break;

			case 1:
				parGraphic.setColor(rarityColors[selectedItem[4]]);
				armorNamePrefix = armorQualityNames[selectedItem[2]];
				// Armour grades 0 and 1 below level 5 use armorLevelNames, and others use
				// levelNames.
				if (selectedItem[1] < 2 && selectedItem[3] < 5) {
					armorNamePrefix += " " + armorLevelNames[selectedItem[3]];
				} else {
					armorNamePrefix += " " + levelNames[selectedItem[3]];
				}
				parGraphic.drawString(armorNamePrefix + " " + armorNames[selectedItem[1]], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				if (gameState.isSpecialArmor(selectedItem)) {
					parGraphic.setColor(pulseColor);
					pulseColor += 0x060000;
					pulseColor |= 0x90b000;
					bannerY += 18;
					parGraphic.drawString(messages[183], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
					parGraphic.setColor(rarityColors[selectedItem[4]]);
				}
				
				bannerY += 20;
				parGraphic.drawString(messages[128] + selectedItem[5], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				if (selectedItem[9] == 0) parGraphic.setColor(0xff0000);
				bannerY += 16;
				parGraphic.drawString(messages[127] + (selectedItem[9] & 0xff), 88, bannerY, Graphics.HCENTER | Graphics.TOP);
			break;
			case 2:
				parGraphic.setColor(rarityColors[selectedItem[4]]);
				parGraphic.drawString(messages[50], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 3:
				parGraphic.setColor(rarityColors[selectedItem[4]]);
				parGraphic.drawString(messages[51], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 4:
				parGraphic.setColor(rarityColors[0]);
				// potionSizeNames by grade followed by messages[46].
				parGraphic.drawString(potionSizeNames[selectedItem[1]] + messages[46], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				// Type 4 paragraphs start at message 189, indexed by selectedItem[1].
				drawParagraph(parGraphic, messages[189 + selectedItem[1]]);
			break;
			case 5:
				parGraphic.setColor(rarityColors[0]);
				parGraphic.drawString(messages[52], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
				drawParagraph(parGraphic, messages[201]);
			break;
			case 6:
    			parGraphic.setColor(rarityColors[0]);
    			parGraphic.drawString(buffPotionNames[selectedItem[1]] + messages[47], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				// Buff paragraphs start at message 192 by grade.
				int paragraphIndex = 192 + selectedItem[1];
				// selectedItem[1] == 4 reads message 200 instead of 196 while fighterClass is off.
				if (selectedItem[1] == 4 && !GameLogic.fighterClass) paragraphIndex = 200;
				updateScroll(parGraphic);
    			drawParagraph(parGraphic, messages[paragraphIndex]);
			break;
			case 7:
				parGraphic.setColor(rarityColors[1]);
				parGraphic.drawString(herbNames[selectedItem[1]], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 8:
				parGraphic.setColor(rarityColors[3]);
				parGraphic.drawString(questItemNames[selectedItem[1]], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
			case 10:
				parGraphic.setColor(rarityColors[3]);
				parGraphic.drawString(messages[168], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
				updateScroll(parGraphic);
			break;
		}
		
		
		// && binds tighter than ||, so this is (type 0 with selectedItem[1] >= 4) or (type 1 with
		// selectedItem[1] <= 1). This line is red while fighterClass is on, and the other branch's line is
		// red while it is off.
		if (selectedItem[0] == 0 && selectedItem[1] >= 4 || (selectedItem[0] == 1 && selectedItem[1] <= 1)) {
			bannerY += 16;
			parGraphic.setColor(GameLogic.fighterClass ? 0xff0000: rarityColors[selectedItem[4]]);
			parGraphic.drawString(messages[115], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
		} else if (((selectedItem[0] == 0 && selectedItem[1] < 4) || (selectedItem[0] == 1 && selectedItem[1] > 1))
				&& !gameState.isBossWeapon(selectedItem)) {
			bannerY += 16;
			parGraphic.setColor(!GameLogic.fighterClass ? 0xff0000 : rarityColors[selectedItem[4]]);
			parGraphic.drawString(messages[116], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
		}
		
		
		// Types 0 to 3 show a level requirement for types 0 and 1, and their effects when rarity
		// is above 0.
		if (selectedItem[0] < 4) {
			if (selectedItem[0] < 2 && !gameState.isBossWeapon(selectedItem) && !gameState.isSpecialWeapon(selectedItem) && !gameState.isSpecialArmor(selectedItem)) {
				bannerY += 16;
				// Red when the required value in selectedItem[8] exceeds GameLogic.level.
				if (selectedItem[8] > GameLogic.level) parGraphic.setColor(0xff0000);
				else parGraphic.setColor(rarityColors[selectedItem[4]]);
				parGraphic.drawString(messages[98] + selectedItem[8], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
			}
			parGraphic.setColor(rarityColors[selectedItem[4]]);
			if (selectedItem[4] > 0) {
				bannerY += 3;
				// selectedValues is read in step with selectedEffects, so it must be at least as long.
				for (int i = 0; i < selectedEffects.length;i++) {
					bannerY += 16;
					// Attribute 1 is shown with the last description while fighterClass is off.
					if (selectedEffects[i] == 1 && !GameLogic.fighterClass) {
						parGraphic.drawString(effectLabels[effectLabels.length - 1] + selectedValues[i], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
					} else {
						parGraphic.drawString(effectLabels[selectedEffects[i]] + selectedValues[i], 88, bannerY, Graphics.HCENTER | Graphics.TOP);
					}
				}
			} 
		}
		//determine total pixels drawn
		cardTextHeight = bannerY - cardTextTop;
	}
	
	/**
	 * burstPhase cycles 0..200. The four rings are spaced 50 px apart and wrapped into 0..199.
	 * Example: 30 gives radii 180, 130, 80 and 30. Green fades from 155 toward 56 as a ring grows.
	 */
	public void drawBurst(Graphics parGraphics) {
		// The phase wraps from 201 to 0 on each call.
		burstPhase++;
		if (burstPhase > 200) burstPhase = 0;
		int radius = burstPhase;
		for (int i = 0; i < 4;i++) {
			radius -= 50;
			if (radius < 0) radius += 200;
			
			parGraphics.setColor(255, 155 - (radius >> 1), 0);
			// MIDP drawArc takes a start angle and an arc length, so each ring is drawn as a
			// partly clipped circle around a screen corner.
			parGraphics.drawArc(-radius, -radius, radius << 1, radius << 1, 270, 360);
			parGraphics.drawArc(176 - radius, -radius, radius << 1, radius << 1, 180, 270);
			parGraphics.drawArc(-radius, 204 - radius, radius << 1, radius << 1, 0, 90);
			parGraphics.drawArc(176 - radius, 204 - radius, radius << 1, radius << 1, 90, 180);
			if ((i & 1) == 0) parGraphics.drawArc(88 - radius, 104 - radius, radius << 1, radius << 1, 0, 360);
			else {
				// Odd rings draw triangles instead of circles, with half-width 0.8 times the
				// radius. Ring 1 points down and ring 3 points up.
				if (i == 1) {parGraphics.drawLine(88 + ((radius << 3) / 10), 104 - (radius >> 1), 88 - ((radius << 3) / 10), 104 - (radius >> 1));
				parGraphics.drawLine(88 + ((radius << 3) / 10), 104 - (radius >> 1), 88, 104 + radius);
				parGraphics.drawLine(88 - ((radius << 3) / 10), 104 - (radius >> 1), 88, 104 + radius); }
				else { parGraphics.drawLine(88 + ((radius << 3) / 10), 104 + (radius >> 1), 88 - ((radius << 3) / 10), 104 + (radius >> 1));
				parGraphics.drawLine(88 + ((radius << 3) / 10), 104 + (radius >> 1), 88, 104 - radius);
				parGraphics.drawLine(88 - ((radius << 3) / 10), 104 + (radius >> 1), 88, 104 - radius); }
			}
		}
	}


	/**
	 * Shared box for dialogs 18 to 22 and 29. The text depends on screenId. Notices 20 to 22 show
	 * one label, messages[105], and the others a yes/no pair with the chosen side in white.
	 */
	public void drawConfirmDialog(Graphics parGraphic) {
		parGraphic.setColor(0x453611);
		parGraphic.fillRect(35, 70, 106, 100);
		parGraphic.setColor(0xff5400);
		parGraphic.drawRect(35, 70, 106, 100);
		parGraphic.setFont(smallFont);
		
		if (screenId == 18) {
			// Screen 18 asks to buy or to sell, by leftListActive, at itemPrice.
			parGraphic.drawString(leftListActive ? messages[99] : messages[100], 88, 100, Graphics.HCENTER | Graphics.TOP);
			parGraphic.drawString("" + itemPrice + messages[91], 88, 120, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 19) {
			parGraphic.drawString(messages[101], 88, 100, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 20 || screenId == 21) {		
			armorNamePrefix = "";
			parGraphic.drawString(screenId == 20 ? messages[59] : messages[102], 88, 100, Graphics.HCENTER | Graphics.TOP);
			parGraphic.drawString(messages[103], 88, 120, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 22) {
			parGraphic.drawString(messages[104], 88, 100, Graphics.HCENTER | Graphics.TOP);
		} else if (screenId == 29) {
			parGraphic.drawString(messages[123], 88, 100, Graphics.HCENTER | Graphics.TOP);
		}
		
		// Notices have no choice to make, so they show a single label.
		if (screenId == 20 || screenId == 21 || screenId == 22) {
			parGraphic.setColor(0xffffff);
			parGraphic.drawString(messages[105], 88, 150, Graphics.HCENTER | Graphics.TOP);
		} else {
			parGraphic.setColor(yesSelected ? 0xffffff : 0xccae0b);
			parGraphic.drawString(messages[106], 50, 150, Graphics.LEFT | Graphics.TOP);
			parGraphic.setColor(yesSelected ? 0xccae0b : 0xffffff);
			parGraphic.drawString(messages[107], 126, 150, Graphics.RIGHT | Graphics.TOP);
		}
	}
	
	// index of the last flagged entry for the current chapter
	int lastUnlockedEntry() {
		// Returns 0 when no entry is flagged.
		int lastEntry = 0;
		for (int i = 0;i < 4;i++) {
			if (unlockedLevels[chapter - 1][i]) {
				lastEntry = i;
			}
		}
		return lastEntry;
	}

	/**
	 * Level list for the current chapter, starting at the last open entry, followed by the back
	 * option.
	 */
	public void drawLevelSelect(Graphics parGraphic) {
		parGraphic.setColor(0x453611);
		parGraphic.fillRect(40, 80, 100, 90);
		parGraphic.setColor(0xff5400);
		parGraphic.drawRect(40, 80, 100, 90);
		parGraphic.setFont(smallFont);

		int firstEntry = lastUnlockedEntry();
		// Entries before lastUnlockedEntry() are hidden, so the selection is clamped up to it.
		if (levelCursor < firstEntry) levelCursor = firstEntry;
		
		for (int i = firstEntry;i < 4;i++) {
			// The selected entry is gold when open and grey when locked.
			if (levelCursor != i)  parGraphic.setColor(0x78751e);
			else {
				if (unlockedLevels[chapter - 1][i]) parGraphic.setColor(0xccae0b);
				else parGraphic.setColor(0x908e5a);
			}
			// Entries are 16 px apart, and the list moves up 7.5 px per hidden entry. Example:
			// firstEntry 3 raises it 22 px.
			parGraphic.drawString(messages[54] + (i * 3 + 1), 90,  84 + 16 * i - firstEntry * 15 / 2, Graphics.HCENTER | Graphics.TOP);
		}

		if (levelCursor != 4)  parGraphic.setColor(0x78751e);
		else parGraphic.setColor(0xccae0b);
		parGraphic.drawString(messages[122], 90, 150, Graphics.HCENTER | Graphics.TOP);
	}


	
	





    /**
     * Name entry: a name field drawn like the title bar, then a 4 x 7 grid of keys 22 px apart
     * with the cursor cell in white.
     */
    public void drawKeyboard(Graphics graphicsLike) {
        graphicsLike.setColor(3484174);
        graphicsLike.fillRect(0, 0, 176, 204);
        graphicsLike.setColor(13413899);
        graphicsLike.setFont(titleFont);
        drawShadowText(graphicsLike, messages[111], 88, 8, 17, 13413899, 0);
        drawShadowText(graphicsLike, messages[112], 88, 162, 17, 13413899, 0);
        drawShadowText(graphicsLike, messages[113], 2, 204, 36, 13413899, 0);
        drawShadowText(graphicsLike, messages[122], 175, 204, 40, 13413899, 0);
        graphicsLike.drawImage(cornerLeft, 15, 29, 0);
        graphicsLike.drawImage(this.cornerRight, 134, 29, 0);
        graphicsLike.setColor(0);
        graphicsLike.drawLine(47, 33, 133, 33);
        graphicsLike.setColor(13743471);
        graphicsLike.drawLine(47, 34, 133, 34);
        graphicsLike.setColor(3747351);
        graphicsLike.fillRect(47, 35, 99, 2);
        graphicsLike.setColor(6573076);
        graphicsLike.fillRect(47, 37, 99, 15);
        graphicsLike.setColor(3747351);
        graphicsLike.drawLine(47, 52, 133, 52);
        graphicsLike.setColor(8939287);
        graphicsLike.drawLine(47, 53, 133, 53);
        graphicsLike.setColor(0);
        graphicsLike.drawLine(47, 54, 133, 54);
        graphicsLike.setColor(13743471);
        graphicsLike.drawLine(47, 55, 133, 55);
        graphicsLike.setColor(0);
        graphicsLike.drawLine(47, 56, 133, 56);
        graphicsLike.setColor(13413899);
        graphicsLike.drawString(heroName, 50, 55, 36);
        // 4 x 7 grid: letters A-Z, then backspace and a confirm label
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 7; ++j) {
                graphicsLike.drawImage(buttonImage, 11 + 22 * j, 72 + 22 * i, 0);
                graphicsLike.setColor(13413899);
                graphicsLike.setFont(smallFont);
                if (i == this.cursorRow && j == this.cursorCol) {
                    graphicsLike.setColor(16777215);
                } else {
                    graphicsLike.setColor(13413899);
                }
                // Cells 0..25 are the letters A to Z.
                if (i * 7 + j < 26) {
                    graphicsLike.drawChar((char) (0x41 + i * 7 + j), 21 + 22 * j, 73 + 22 * i, 17);
                    continue;
                }
                if (i * 7 + j == 26) {
                    graphicsLike.drawString("<-", 21 + 22 * j, 73 + 22 * i, 17);
                }
                if (i * 7 + j != 27) continue;
                graphicsLike.setFont(bodyFont);
                graphicsLike.drawString(messages[105], 21 + 22 * j, 73 + 22 * i, 17);
            }
        }
    }

    /**
     * Moves occupied rows (column 0 not -1) to the front in order and marks each source row empty.
     * Only listItems is copied by value. listEffects and listValues entries are references, so after
     * a move both indexes point at the same arrays.
     */
    public void compactSlots() {
       // Counts filled rows while packing.
       listRowCount = 0;

        for (int i = 0; i < 20; ++i) {
            // An empty row pulls in the next filled row after it.
            if (listItems[i][0] == -1) {
                for (int j = i + 1; j < 20; ++j) {
                    if (listItems[j][0] == -1) continue;
                    System.arraycopy(listItems[j], 0, listItems[i], 0, listItems[j].length);
                    listEffects[i] = listEffects[j];
                    listValues[i] = listValues[j];
                    listItems[j][0] = -1;
                    listRowCount++;
                    break;
                }
            } else {
                listRowCount++;
            }
        }
        // Clamping to 3 keeps listScroll < listRowCount - 3 from going negative when fewer rows
        // are filled.
        if (listRowCount < 3) {
            listRowCount = 3;
        }

    }

    /**
     * Only the first row whose columns 0 and 1 match is used, and its column 3 goes to consumedItemLevel.
     * Removal writes -1 to column 0, the empty marker isSlotsEmpty checks, so first == -1 matches
     * removed rows.
     */
    public static boolean consumeEntry(int first, int second, boolean remove) {
        // Scans slots 0..21 in order.
        for (int i = 0; i < 22; ++i) {
            if (gameState.slotData[i][0] != first || gameState.slotData[i][1] != second) continue;
            consumedItemLevel = gameState.slotData[i][3];
            if (remove) {
                gameState.slotData[i][0] = -1;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the first party slot with type first and grade second, or -1.
     */
    public int indexOfEntry(int first, int second) {
        for (int i = 0; i < 22; ++i) {
            if (gameState.slotData[i][0] == first && gameState.slotData[i][1] == second) {
                return i;
            }
        }

        return -1;
    }

    /**
     * True when every one of the 22 party slots has -1 in byte 0.
     */
    public boolean isSlotsEmpty() {
        for (int i = 0; i < 22; ++i) {
            if (gameState.slotData[i][0] != -1) {
                return false;
            }
        }

        return true;
    }
    /**
     * During play, hiding the canvas switches to menu page 4 on screen 3.
     */
    protected void hideNotify() {
        if (screenId == 0) {
            gameState.selectedSlot = -1;
            controller.setMenu(4);
            screenId = 3;
        }
        canvasHidden = true;
    }

    protected void showNotify() {
        canvasHidden = false;
    }

    /**
     * keyHeld stays true while a key is held, and keyReleased clears it. Keys outside the switch
     * leave lastAction 0. Codes 48-57 are the MIDP digit keys '0'-'9'.
     */
    protected void keyPressed(int keyCode) {
        // lastAction is reset on every press, so unmapped keys give 0.
        keyHeld = true;
        lastAction = 0;
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                lastAction = 1;
                break;
            case -2:
            case KEY_NUM4:
                lastAction = 3;
                break;
            case -5:
            case KEY_NUM6:
                lastAction = 4;
                break;
            case -6:
            case KEY_NUM8:
                lastAction = 2;
                break;
            case KEY_POUND:
                lastAction = 10;
                break;
            case KEY_STAR:
                lastAction = 11;
                break;
            case KEY_NUM1:
                lastAction = 5;
                break;
            case KEY_NUM3:
                lastAction = 6;
                break;
            case KEY_NUM7:
                lastAction = 7;
                break;
            case KEY_NUM9:
                lastAction = 8;
                break;
            // NUM5 and -20 are select: action 16 plus selectPressed.
            case KEY_NUM5:
            case -20:
                lastAction = 16;
                selectPressed = true;
                break;
            case KEY_NUM0:
            case -23:
                lastAction = 9;
                break;
            // -21 is action 32 and also counts as select. -22 is action 33 and counts as select
            // only on board screen 9.
            case -21:
                lastAction = 32;
                selectPressed = true;
                break;
            case -22:
                lastAction = 33;
                if (screenId == 9) {
                    selectPressed = true;
                }
                break;
        }
        // Key sequences: the first one enables the other cheat codes
        if (keyCode == unlockCheatsCode[unlockCheatsIndex]) {
            unlockCheatsIndex++;
            if (unlockCheatsIndex >= unlockCheatsCode.length) {
                unlockCheatsIndex = 0;
                cheatsEnabled = true;
                cheatBannerTimer = 20;
            }
        } else {
            unlockCheatsIndex = 0;
        }
        // Each sequence below advances only on its next expected key and restarts on any other.
        if (cheatsEnabled) {
            if (screenId == 0 && !GameLogic.inTown) {
                if (keyCode == skipLevelCode[skipLevelIndex]) {
                    skipLevelIndex++;
                    if (skipLevelIndex >= skipLevelCode.length) {
                        skipLevelIndex = 0;
                        if (stage < 10) {
                            // The skip works only below stage 10. It saves the hero state,
                            // advances the stage, and screen 7 loads it at the start point.
                            gameState.enterAtStart = true;
                            gameState.saveState();
                            gameState.advanceStage();
                            screenId = 7;
                        }
                    }
                } else {
                    skipLevelIndex = 0;
                }
            }
            if (screenId == 0) {
                if (keyCode == winGameCode[winGameIndex]) {
                    ++winGameIndex;
                    if (winGameIndex >= winGameCode.length && cheatsEnabled) {
                        winGameIndex = 0;
                        // Sells everything, builds the password and starts the ending countdown in
                        // state 27, which acts after 42 ticks.
                        creditItemValues();
                        buildPassword();
                        bannerY = 42;
                        screenId = 27;
                        keyHeld = false;
                        GameCanvas.questFlags[8][1] = true;
                    }
                } else {
                    winGameIndex = 0;
                }
            }
            if (keyCode == godModeCode[godModeIndex]) {
                ++godModeIndex;
                if (godModeIndex >= godModeCode.length) {
                    godModeIndex = 0;
                    godMode = !godMode;
                }
            } else {
                godModeIndex = 0;
            }
            if (keyCode == bonusCode[bonusCodeIndex]) {
                ++bonusCodeIndex;
                if (bonusCodeIndex >= bonusCode.length) {
                    bonusCodeIndex = 0;
                    GameLogic.experiencePoints = gameState.experienceTable[GameLogic.level - 1];
                }
            } else {
                bonusCodeIndex = 0;
            }
            if (keyCode == cashCode[cashCodeIndex]) {
                ++cashCodeIndex;
                if (cashCodeIndex >= cashCode.length) {
                    cashCodeIndex = 0;
                    GameLogic.coins += 100000;
                }
            } else {
                cashCodeIndex = 0;
            }
        }
        // A key mapped to 1..8 on screen 0 moves speedFactor from 1 to 2. keyReleased moves it back
        // and skips the releaseTicks reset for that release.
        if (screenId == 0 &&
                lastAction >= 1 && lastAction <= 8 &&
                GameLogic.speedFactor == 1) {
            ++GameLogic.speedFactor;
        }
    }

    /**
     * Releasing select-type keys clears selectPressed, and keyHeld is cleared for any key.
     */
    protected void keyReleased(int keyCode) {
        if (screenId == 0) {
            // A release after a move key undoes its speed boost. Otherwise the release is
            // recorded.
            if (GameLogic.speedFactor == 2) {
                GameLogic.speedFactor = 1;
            } else {
                releaseTicks = 0;
                releasedAction = lastAction;
            }
        }
        if (keyCode == KEY_NUM5 || keyCode == -21 || keyCode == -20) {
            selectPressed = false;
        }
        keyHeld = false;
    }

    /**
     * Every stat starts at 6, and 10 more points go to random stats below 10, so each ends at
     * 6..10 and the five add up to 40 before stat 4 is doubled.
     */
    public void distributePoints() {
        GameLogic.statValues[0] = 6;
        GameLogic.statValues[1] = 6;
        GameLogic.statValues[2] = 6;
        GameLogic.statValues[3] = 6;
        GameLogic.statValues[4] = 6;
        int pointsLeft = 10;
        // The loop ends because the stats can take 20 more points and only 10 are handed out.
        while (pointsLeft > 0) {
            int statIndex = GameLogic.randomInt(5);
            if (GameLogic.statValues[statIndex] < 10) {
                ++GameLogic.statValues[statIndex];
                --pointsLeft;
            }
        }
        // Doubling puts statValues[4] in 12..20, and playerHp gets the doubled value.
        GameLogic.statValues[4] *= 2;
        GameLogic.playerHp = GameLogic.statValues[4];
    }
    /**
     * Reads the text tables. The "hlp" resource, resolved against the class's package, starts with
     * an unsigned count byte followed by that many UTF strings for messages. /hlp_name skips one
     * byte, then fills the name arrays in file order. Any read error is swallowed, leaving the
     * later entries null.
     */
    private void loadResources() {
        try {
            System.gc();
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("hlp"));
            // The count is read unsigned, so at most 255 messages.
            int messageCount = dataInputStream.readByte() & 255;
            GameCanvas.messages = new String[messageCount];
            int messageIndex = 0;
            do {
                GameCanvas.messages[messageIndex] = DataInputStream.readUTF(dataInputStream);
            } while (++messageIndex < messageCount);

            dataInputStream.close();

            dataInputStream = null;
            // Each readUTF reads a two-byte length and then the string bytes, so the groups must
            // be read in file order.
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/hlp_name"));
            dataInputStream.readByte();
            for (int i = 0; i < 5; i++) {
                questItemNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                weaponNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                swordQualityNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 3; i++) {
                staffQualityNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 4; i++) {
                armorNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 6; i++) {
                armorQualityNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                levelNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 5; i++) {
                armorLevelNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 4; i++) {
                buffPotionNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 5; i++) {
                potionSizeNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                herbNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            // Four strings here are read and discarded to keep the position.
            for (int i = 0; i < 4; i++) {
                DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 13; i++) {
                effectLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 5; i++) {
                speedNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            // buffPotionNames 4..7 and levelNames 8..15 come after all other groups in the file.
            buffPotionNames[4] = DataInputStream.readUTF(dataInputStream);
            buffPotionNames[5] = DataInputStream.readUTF(dataInputStream);
            buffPotionNames[6] = DataInputStream.readUTF(dataInputStream);
            buffPotionNames[7] = DataInputStream.readUTF(dataInputStream);
            for (int i = 8; i < 16; i++) {
                levelNames[i] = DataInputStream.readUTF(dataInputStream);
            }


            dataInputStream.close();

            dataInputStream = null;
            System.gc();
        }
        catch (Exception e) {
        }
    }

    // Maps a 6-bit value (xored with the seed) to A-Z, a-z, 0-9, then '#' onwards
    public static char indexToChar(int plainValue, int seed) {
        // Example: plainValue 5 with seed 22 gives 5 ^ 22 = 19, which maps to 'T'. Index 0 gives 'A',
        // 26 'a', 52 '0', 62 '#' and 63 '$'.
        int index = plainValue ^ seed;
        // 'A' + index gives A..Z for 0..25, 'a' + index - 26 gives a..z, '0' + index - 52 gives
        // digits, and 62 and 63 follow '#'.
        return (char)(index <= 25 ? 'A' + index : (index <= 51 ? 'a' + index - 26 : (index <= 61 ? '0' + index - 52 : '#' + index - 62)));
    }

    // Encodes level, stats and coins into a chained password with a trailing checksum
    public static void buildPassword() {
        // Every value must stay within 0..63 so the XOR in indexToChar lands inside the
        // 64-character alphabet. Nine values plus the checksum fill the 10-char passwordChars.
        byte[] data = new byte[9];
        // Sum of the nine values, taken before encoding.
        int checksum = 0;

        data[0] = GameLogic.level;
        // Stats are halved, so an odd stat loses its low bit. statValues[4] is always even after
        // distributePoints doubles it.
        data[1] = (byte)(GameLogic.statValues[0] / 2);
        data[2] = (byte)(GameLogic.statValues[1] / 2);
        data[3] = (byte)(GameLogic.statValues[2] / 2);
        data[4] = (byte)(GameLogic.statValues[3] / 2);
        data[5] = (byte)(GameLogic.statValues[4] / 2);
        data[6] = (byte)(GameLogic.trainingLevel / 2);
        // Coins are capped at 400000 so the two base-64 digits below fit.
        if (GameLogic.coins > 400000) {
            GameLogic.coins = 400000;
        }
        // Coins are counted in hundreds as two base-64 digits. Example: 400000 gives 4000 = 62 *
        // 64 + 32.
        data[7] = (byte)(GameLogic.coins / 100 / 64);
        data[8] = (byte)(GameLogic.coins / 100 % 64);

        charCount = 0;
        for (int i = 0; i < data.length; i++) {
            checksum += data[i];
        }
        for (int i = 0; i < data.length; i++) {
            // Each character is keyed by the previous character's code mod 64, and the first by
            // 22, so changing one value alters every later character.
            passwordChars[charCount] = indexToChar(data[i], i > 0 ? passwordChars[charCount - 1] % 64 : 22);
            charCount++;
        }

        // The checksum is keyed with a fixed 22 rather than chained.
        passwordChars[charCount] = indexToChar(checksum % 64, 22);
        charCount++;
    }
}
