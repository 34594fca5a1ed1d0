import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

   public static boolean soundEnabled;
   boolean loading = false;
   int pageIndex = 0;
   boolean musicOn = false;
   boolean dirty;
   private boolean firstFrame = true;
   public byte[] trackBuffer = new byte[5];

   public static final int[] UNIT = { 280, 280, 250, 250, 800, 800, 525, 700 };

   public boolean finished2 = false;

   // Global text strings for all messages and labels
   public static String[] messages = null;

   public static final int[] digitCodesA = { 51, 56, 54, 52, 51, 54, 54 };

   public static final int[] digitCodesB = { 57, 51, 53, 53, 51, 54, 54, 51 };

   public static final int[] digitCodesC = { 52, 54, 54, 54, 55, 56, 50, 53, 52, 56, 57 };

   public static final int[] bonusCode = { 53, 51, 56, 51, 53, 56, 55 };

   public static final int[] cashCode = { 51, 57, 56, 55, 50, 54, 54, 54, 51, 57 };

   public static final int[] digitCodesF = { 56, 51, 55, 55, 54, 52, 50, 51, 51, 52, 51, 55, 54 };

   int levelCodeIndex = 0;

   int cursorX = 0;
   int cursorY = 0;
   int bonusCodeIndex = 0;
   int cashCodeIndex = 0;

   int hoverColumn = 0;

   public static boolean paused = false;
   public static boolean cheatsEnabled = false;

   static final String[] menuLabels = new String[5];
   static final String[] optionLabels = new String[8];
   static final String[] picker15 = new String[8];
   static final String[] slotLabels = new String[3];
   static final String[] usageLabels = new String[4];
   static final String[] wordsA = new String[6];
   static final String[] descWords1 = new String[16];
   static final String[] msg59 = new String[5];
   static final String[] descWords2 = new String[8];
   static final String[] msg45 = new String[5];
   static final String[] itemLabels = new String[8];
   static final String[] msgBuf = new String[13];
   static final String[] msg22 = new String[5];
   static final int[] coinColors = { 16777215, 1433864, 16776960, 16761094 };

   public static int statValue;

   static final int[] rateCosts = { 600, 600 };

   static final int[] costs = { 1, 75, 146, 1, 146, 1, 146 };

   static final int[] slotY = { 1, 1, 1, 55, 55, 93, 93 };

   static boolean[] settingFlags = { true, true };

   static boolean finished;
   static int lastAction;

   public int menuOffset = 0;
   public int menuSelection = 0;

   static boolean screenLocked = false;
   static boolean inputLocked = false;
   static int viewMode = 4;
   static int viewStep = 0;
   static boolean timerRunning;
   static long lastTime;
   static int chapter = 1;
   static int stage = 1;
   static int frameCounter;
   static boolean firstRun = true;
   public static int selectedIndex = 0;

   public static final boolean[][] questFlags = { { false, false, false, false, false, false },
         { false, false, false, false, false }, { false, false, false, false, false }, { false, false, false },
         { false, false, false, false }, { false, false, false }, { false, false, false, false }, { false, false },
         { false, false }, { false }, { false, false, false } };

   static byte counter = 0;
   static short lastTimer = 0;
   static short scrollX = 0;
   static int delta;
   static int extraBonus;
   static boolean busy = false;
   static byte modeIndex = 0;

   public static final boolean[] eventFlags = new boolean[20];

   boolean repaintPending = false;

   static MapView mainMenu = null;
   static MenuScreen controller = null;
   static GameLogic gameState = null;
   static MidiPlayer button = null;

   static Sprite hudButton = null;
   public static Sprite iconSprite = null;
   static Sprite iconType0 = null;
   static Sprite iconType1 = null;
   static Sprite buttonSprite = null;
   public static Sprite frameSprite = null;
   static Sprite arrowSprite = null;
   static Sprite cursorSprite = null;

   static int cheatTimer = 0;
   static int cheatStage = 0;
   static int bannerY = 45;
   static String hoverName = null;
   static boolean inHand = true;
   static byte slotCount = 3;
   static byte slotLimit = 3;
   static boolean debugMode = true;
   static int chosenOption = 0;
   static int chosenLevel = 0;
   public static boolean yesSelected = false;

   static byte lastKey = -1;
   static byte[] saveData2;
   static byte[] attributes;
   static byte[] currentAux;

   public static byte[][] cellFlags = new byte[20][10];
   public static byte[][] attrGridA = new byte[20][];
   public static byte[][] cellTilesB = new byte[20][];

   public static byte tick2 = 0;

   public static byte[][] cellOwners = new byte[20][10];
   public static byte[][] attrGridB = new byte[20][];
   public static byte[][] cellTilesD = new byte[20][];

   public static byte[][] cellMarks = new byte[20][10];
   public static byte[][] attrGridC = new byte[20][];
   public static byte[][] cellDataB = new byte[20][];
   public static byte[][] cellHeights = new byte[20][10];
   public static byte[][] attrSaveA = new byte[20][];
   public static byte[][] cellDataD = new byte[20][];

   public static final int[][] buttonPositions = { { 130, 184 }, { 27, 157 }, { 109, 146 }, { 142, 57 } };
   public static final boolean[][] dialogFlags = { { true, false, false, false }, { false, false, false, false } };

   public static int itemIndex = 0;

   public static Image blankImage = null;
   Image cardImage = null;
   Image cornerRight = null;
   Image backgroundImage = null;
   Image iconSeven = null;
   Image iconFour = null;
   Image iconFive = null;
   Image iconSix = null;
   Sprite interfaceSprite = null;

   static Font res_hero_notd_name_font = null;
   static Font res_worldmap_font = null;
   static Font res_dialog_font = null;

   static String statusText = "";

   public static boolean[] keyPressed = new boolean[2];
   public static int[] itemStock = new int[2];
   public static String[] keyLabels = new String[2];

   public byte heroID = 0;
   public int requestedLevel = 0;

   public static int cost = 0;
   public static int coins = 0;
   public static int finishedPlayerCount = 0;
   public static int itemCount = 0;
   public static int bonusTotal = 0;

   static char[] buffer = new char[10];
   static int charCount = 0;

   public byte actionFlag = 0;
   public byte cursorRow = 0;
   public byte cursorCol = 0;
   public int[] lastStats = new int[5];

   static Sprite arrowIcon = null;

   int boxX;
   int boxY;
   int boxSize;
   Dungeon dungeon;
   byte[] saveData;
   int activeIndex = 0;
   int amount;
   int pendingAction = 0;
   static int loadedLevel = -1;
   int frameTick = 0;
   int animTick = 0;
   int lastSelection = -2;
   int scrollY = 0;
   int textOffset = 0;
   int textLength = 0;

   public static byte index;

   public GameCanvas(Dungeon dng) {
      this.dungeon = dng;
      // Font.getFont(face, style, size): system bold medium, system plain small, and proportional
      // plain small.
      res_hero_notd_name_font = Font.getFont(0, 1, 0);
      res_worldmap_font = Font.getFont(0, 0, 8);
      res_dialog_font = Font.getFont(32, 0, 8);

      loadResources();
   }

   public int getUpgradeTier(int value, int index) {
      switch (index) {
         case 0:
            // Points supplied by active item effects of the same type are removed before tiering.
            // Index 4 also removes extraBonus. Other indexes are not reduced.
            value = value - countItemsOfType(0);
            break;
         case 1:
            value = value - countItemsOfType(1);
            break;
         case 2:
            value = value - countItemsOfType(2);
            break;
         case 3:
            value = value - countItemsOfType(3);
            break;
         case 4:
            value = value - countItemsOfType(4);
            break;
      }
      // The tier runs from 1 to 5. For index 0, a value of 35 gives tier 3. Index 4 uses doubled
      // thresholds, so 35 gives tier 1 there.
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
    * Slots outside 0..4 give offset 0.
    */
   public int getSlotOffset(int equipmentSlot) {
      int xOffset = 0;
      switch (equipmentSlot) {
         case 0:
            xOffset = 83;
            break;
         case 1:
            xOffset = 35;
            break;
         case 2:
            xOffset = 51;
            break;
         case 3:
            xOffset = 67;
            break;
         case 4:
            xOffset = 101;
            break;
      }
      return (int) xOffset;
   }

   /**
    * Values outside 0..4 are returned unchanged. The mapping is not one-to-one: both 0 and 4 map
    * to 4 forward, and both 1 and 2 map to 1 in reverse.
    */
   public byte mapDirection(byte moveDir, boolean reverseRun) {
      if (!reverseRun) {
         switch (moveDir) {
            case 0:
               moveDir = 4;
               break;
            case 1:
               moveDir = 2;
               break;
            case 2:
               moveDir = 3;
               break;
            case 3:
               moveDir = 0;
               break;
            case 4:
               moveDir = 4;
               break;
         }
      } else {
         switch (moveDir) {
            case 0:
               moveDir = 3;
               break;
            case 1:
               moveDir = 1;
               break;
            case 2:
               moveDir = 1;
               break;
            case 3:
               moveDir = 2;
               break;
            case 4:
               moveDir = 0;
               break;
         }
      }
      return moveDir;
   }

   static byte getMaxPartyWounds() {
      byte partyWounds = -1;
      // When slot 0 holds an entry whose level differs from loadedLevel, that level is loaded
      // before its data is read.
      if (gameState.slotData[0][0] != -1 && gameState.slotData[0][1] != loadedLevel) {
         Dungeon.canvas.releaseLevel();
         Dungeon.canvas.loadLevel(gameState.slotData[0][1]);
      }
      // An empty slot has its field 5 reset to 0, which changes stored state.
      if (gameState.slotData[0][0] == -1) {
         gameState.slotData[0][5] = 0;
      }
      // bonuses[1] is halved with truncation, so 5 adds 2.
      partyWounds = (byte) (gameState.slotData[0][5] + GameLogic.bonuses[1] / 2);
      return partyWounds;
   }

   static byte getDifficultyWeight() {
      byte weight = -1;
      if (gameState.slotData[0][0] == -1) {
         gameState.slotData[0][5] = 0;
         // With an empty slot the result is always 2 - 0 = 2.
         gameState.slotData[0][6] = 2;
      }
      weight = (byte) (gameState.slotData[0][6] - gameState.slotData[0][5]);
      return weight;
   }

   static byte getSecondarySkill() {
      byte skill = -1;
      if (gameState.slotData[1][0] == -1) {
         gameState.slotData[1][5] = 0;
      }
      skill = gameState.slotData[1][5];
      return skill;
   }

   static byte randomBonus() {
      byte bonusValue = -1;
      // A sum above 127 wraps negative in the byte cast. For example, 150 becomes -106.
      bonusValue = (byte) (50 + GameLogic.randomInt(200));
      return bonusValue;
   }

   static int getNextXPTarget() {
      int xTarget = -1;
      int currentXPTier = GameLogic.bonusC - countItemsOfType(9);

      // Each band multiplies the next tier by a larger step. Tier 9 needs 2000, tier 10 needs
      // 3300, and tier 30 needs 12400.
      if (currentXPTier < 10) {
         xTarget = (currentXPTier + 1) * 200;
      } else if (currentXPTier < 30) {
         xTarget = (currentXPTier + 1) * 300;
      } else {
         xTarget = (currentXPTier + 1) * 400;
      }
      return xTarget;
   }

   static int computeMoraleScore() {

      int totalScore = -1;

      // A zero in saveData2[4] gives a flat 100 and ignores all attributes.
      if (saveData2[4] == 0) {
         return 100;
      }
      totalScore = 100;
      // attributes and currentAux are parallel arrays, so currentAux must be at least as long as
      // attributes. Codes outside 0..10 add nothing.
      for (int lIdx = 0; lIdx < attributes.length; lIdx++) {
         switch (attributes[lIdx]) {
            case 0:
            case 1:
            case 2:
            case 3:
               totalScore += currentAux[lIdx] * 25;
               break;
            case 4:
               // Integer division truncates at each step, left to right. For example, aux 30 and
               // bonuses[4] 20 give 3000/20 = 150, then 150/10 = 15, then 15*25 = 375. A zero
               // bonuses[4] throws ArithmeticException.
               totalScore += 100 * currentAux[lIdx] / GameLogic.bonuses[4] / 10 * 25;
               break;
            case 5:
               totalScore += currentAux[lIdx] * 25;
               break;
            case 6:
               totalScore += 50;
               break;
            case 7:
               totalScore += 150;
               break;
            case 8:
               totalScore += currentAux[lIdx] * 25;
               break;
            case 9:
               totalScore += (currentAux[lIdx] - 2) * 25;
               break;
            case 10:
               // Only every full 5 above 5 counts. For example, aux 12 gives 7/5 = 1, so 25 is
               // added. Values below 10 add nothing or subtract.
               totalScore += (currentAux[lIdx] - 5) / 5 * 25;
               break;
         }
      }
      return (int) totalScore;
   }

   static void openDefaultScreen() {
      // aborted takes priority and leaves prevMove untouched. Otherwise a stored prevMove is
      // replayed.
      if (GameLogic.aborted == true) {
         button.playTrack(1);
         GameLogic.defaultCode = 1;
      } else if (GameLogic.prevMove != -1) {
         button.playTrack(GameLogic.prevMove);
         GameLogic.defaultCode = GameLogic.prevMove;
      } else {
         byte gameOverTrack = 5;
         if (chapter == 1) {
            gameOverTrack = 5;
            button.playTrack(gameOverTrack);
            // Storing the chapter track in prevMove makes later calls replay it through the branch
            // above.
            GameLogic.prevMove = gameOverTrack;
            GameLogic.defaultCode = gameOverTrack;
         } else {
            gameOverTrack = 6;
            button.playTrack(gameOverTrack);
            GameLogic.prevMove = gameOverTrack;
            GameLogic.defaultCode = gameOverTrack;
         }
      }
   }

   public void saveSettings() {
      RecordStore store = null;
      System.gc();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      try {
         // Only settingFlags[0] is persisted, as one byte.
         out.writeByte(settingFlags[0] ? 1 : 0);
      } catch (Exception e) {}
      saveData = stream.toByteArray();
      try {
         store = RecordStore.openRecordStore("BQsett", true);
         // setRecord fails while the store has no record 1. The first addRecord then receives id
         // 1, which is the id loadSettings reads.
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

   public void loadSettings() {
      RecordStore store = null;
      try {
         System.gc();
         // The store is not created here. On any failure settingFlags[0] keeps its current value.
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
   static int countItemsOfType(int effectType) {
      int total = 0;
      // Slots 0..6 are scanned. Empty slots (-1) and slots whose field 4 is not positive
      // contribute nothing.
      for (int slot = 0; slot < 7; slot++) {
         if (gameState.slotData[slot][0] == -1) {
            continue;
         }
         if (gameState.slotData[slot][4] <= 0 || gameState.activeEffects[slot] == null) {
            continue;
         }
         for (int effectIdx = 0; effectIdx < gameState.activeEffects[slot].length; effectIdx++) {
            if (gameState.activeEffects[slot][effectIdx] != (byte) effectType) {
               continue;
            }
            // activeValues is indexed in parallel with activeEffects.
            total += gameState.activeValues[slot][effectIdx];
         }
      }
      if (effectType == 4) {
         total += extraBonus;
      }
      return total;
   }

   public void paintUpgradeScreen(Graphics gg) {
      gg.setColor(0);
      gg.setClip(0, 0, 176, 204);
      gg.setColor(3484174);
      gg.fillRect(0, 0, 176, 204);
      gg.setColor(13413899);
      gg.setFont(res_worldmap_font);

      // Anchors follow Graphics constants: 17 is TOP|HCENTER, 40 is BOTTOM|RIGHT, 36 is
      // BOTTOM|LEFT, 33 is BOTTOM|HCENTER, 20 is TOP|LEFT and 24 is TOP|RIGHT.
      drawText(gg, messages[137], 88, 2, 17, 13413899, 0);
      drawText(gg, messages[60], 176, 204, 40, 13413899, 0);

      // обрисовка значков
      for (int i4 = 0; i4 < 4; i4++) {
         cursorSprite.setPosition(2, 23 + 39 * i4);
         cursorSprite.frameIndex = 0;
         cursorSprite.draw(gg);
         iconSprite.setPosition(2, 23 + 39 * i4);
         // Icon frames 5..8 belong to the four rows.
         iconSprite.frameIndex = i4 + 1 + 4;
         iconSprite.draw(gg);
      }
      gg.drawRect(iconSprite.x - 1, 22 + activeIndex * 39, 31, 32);

      // Eight cells form two columns of four rows. Row r holds cells 2r and 2r+1, matching
      // activeIndex, which must stay within 0..3.
      for (int i4 = 0; i4 < 8; i4++) {
         cursorSprite.setPosition(110 + 33 * (i4 % 2), 23 + 39 * (i4 / 2));
         cursorSprite.frameIndex = 0;
         cursorSprite.draw(gg);
         int id = indexOfEntry(7, i4);
         // -1 means no entry for this cell, so only the empty frame is drawn.
         if (id != -1) {
            frameSprite.setPosition(110 + 33 * (i4 % 2), 23 + 39 * (i4 / 2));
            frameSprite.frameIndex = 1;
            frameSprite.draw(gg);
            gg.setColor(13413899);
            // Field 9 is shown 1-based.
            gg.drawString("" + (gameState.slotData[id][9] + 1), frameSprite.x, frameSprite.y, 20);
            if (i4 == activeIndex * 2 || i4 == activeIndex * 2 + 1) {
               continue;
            }
            // затенение невыбранных вещей сеткой
            gg.setColor(0);
            // Cells outside the selected row are covered by a line grid every 2 px.
            for (int i5 = 0; i5 < 15; i5++) {
               gg.drawLine(frameSprite.x, frameSprite.y + i5 * 2, frameSprite.x - 2 + 29, frameSprite.y + i5 * 2);
               gg.drawLine(frameSprite.x + i5 * 2, frameSprite.y, frameSprite.x + i5 * 2, frameSprite.y + 31);
            }
         }
      }

      // описание выбранной вещи
      int i4 = indexOfEntry(7, activeIndex * 2);
      int i5 = indexOfEntry(7, activeIndex * 2 + 1);
      // The description turns red when either item of the row is missing. Each label below is red
      // for its own missing item.
      if (i4 == -1 || i5 == -1) {
         gg.setColor(16711680);
      } else {
         gg.setColor(16777215);
      }
      gg.drawString(descWords2[activeIndex + 4], 7, 180, 20);
      gg.setFont(res_dialog_font);
      if (i4 == -1) {
         gg.setColor(16711680);
      } else {
         gg.setColor(16777215);
      }
      gg.drawString(itemLabels[activeIndex * 2], 109, 22 + activeIndex * 39, 24);
      if (i5 == -1) {
         gg.setColor(16711680);
      } else {
         gg.setColor(16777215);
      }
      gg.drawString(itemLabels[activeIndex * 2 + 1], 109, 38 + activeIndex * 39, 24);
   }

   // change of statValue caused by adding amount to saveData2[9]
   public int measureVolumeDelta() {
      recalcStats();
      int before = statValue;
      // saveData2[9] is a byte, so adding amount may wrap past 127. Subtracting the same amount
      // still restores the exact original byte. statValue is left at the trial value, not the
      // current one.
      saveData2[9] += amount;
      recalcStats();
      saveData2[9] -= amount;
      return statValue - before;
   }

   public void paintVolumeScreen(Graphics gg) {
      // drawMain runs with frameCounter at 16, and the counter is then left at 33.
      frameCounter = 16;
      drawMain(gg);
      frameCounter = 33;
      gg.setClip(0, 0, 176, 204);
      gg.setColor(3484174);
      // These fills leave x 136..176, y 63..171 unpainted, so drawMain's output stays visible
      // there.
      gg.fillRect(0, 0, 176, 63);
      gg.fillRect(0, 63, 136, 141);
      gg.fillRect(136, 171, 40, 33);
      gg.setFont(res_worldmap_font);
      drawText(gg, messages[144], 88, 10, 17, 5308240, 0);

      // обрисовка градусника, суммы покупки и стоимости
      int i4 = 22;
      int i5 = 68;
      int i6 = 100;
      int i7 = 10;
      // The filled height scales the 0..255 byte to 0..100 pixels. For example, 255 gives 100 and
      // 128 gives 50. The red part above is the remainder.
      int i8 = i6 * (saveData2[9] & 255) / 255;
      int i9 = i6 - i8;
      gg.setColor(16711680);
      gg.fillRect(i4, i5, i7, i9);
      gg.setColor(65280);
      gg.fillRect(i4, i5 + i9, i7, i8);
      gg.setColor(0);
      gg.drawRect(i4 - 1, i5 - 1, i7 + 1, i6 + 1);
      gg.setColor(16777215);
      // The marker sits where the level would reach after adding amount. For example, 128 plus
      // amount 51 puts it 20 px above the green top.
      int i10 = i5 + i9 - i6 * amount / 255 - 1;
      gg.drawLine(i4 - 6, i10 - 5, i4 - 1, i10);
      gg.drawLine(i4 - 6, i10 - 5, i4 - 6, i10 + 5);
      gg.drawLine(i4 - 6, i10 + 5, i4 - 1, i10);
      gg.drawLine(i4 + i7 + 5, i10 - 5, i4 + i7, i10);
      gg.drawLine(i4 + i7 + 5, i10 - 5, i4 + i7 + 5, i10 + 5);
      gg.drawLine(i4 + i7 + 5, i10 + 5, i4 + i7, i10);
      gg.drawLine(i4, i10, i4 + i7, i10);
      for (int i11 = 0; i11 < 20; i11++) {
         int i12 = i5 + i6 * i11 / 20;
         // Ticks are 5 px apart. (i11+3)%4/3*2 is 2 only when i11 is a multiple of 4, so every
         // fourth tick is 2 px longer.
         gg.drawLine(i4, i12, i4 + 2 + (i11 + 3) % 4 / 3 * 2, i12);
      }
      int i11 = measureVolumeDelta();

      // описание
      drawText(gg, messages[92] + ":", 88, 40, 17, 16777215, 0);
      drawText(gg, "+" + amount + " " + messages[127], 88, 60, 17, 16777215, 0);
      drawText(gg, "" + i11 + " " + messages[49], 88, 80, 17, 16777215, 0);
      drawText(gg, messages[91] + GameLogic.coins, 88, 190, 33, 13413899, 0);
      drawText(gg, messages[145], 174, 202, 40, 13413899, 0);
      drawText(gg, messages[146], 2, 202, 36, 13413899, 0);
      // кнопка
      frameSprite.setPosition(73, 115);
      frameSprite.frameIndex = 0;
      frameSprite.draw(gg);
      gg.setFont(res_dialog_font);
      drawText(gg, "" + (saveData2[9] & 255), i4 + i7 / 2, i5 + i6 + 5, 17, 16777215, 0);
   }

   /**
    * Each call starts another thread running run().
    */
   public void start2() {
      (new Thread(this)).start();
   }
}
