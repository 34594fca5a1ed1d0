import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads and frees the game's images and sprites step by step, showing progress while
 * it does. It also holds the shared game state and resets it.
 */
public class GameCanvas extends Canvas implements Runnable {
    boolean loading = false;
    int pageIndex = 0;
    boolean dirty = false;
    public static boolean paused = false;
    final static String[] buttonLabels = new String[5];
    static int chapter = 1;
    static int stage = 1;
    static boolean firstRun = true;
    public static final boolean[][] doneFlags = {
            { false, false, false, false, false, false },
            { false, false, false, false, false },
            { false, false, false, false, false },
            { false, false, false },
            { false, false, false, false },
            { false, false, false },
            { false, false, false, false },
            { false, false },
            { false, false },
            { false },
            { false, false, false }
    };
    static byte counter = 0;
    static short scrollX = 0;
    static short lastTimer = 0;
    static int bonusGold;
    static byte gameMode = 0;
    public static final boolean[] eventFlags = new boolean[20];
    static MapView mainMenu = null;
    static GameLogic gameState = null;
    static Sprite iconType0 = null;
    public static Sprite iconSprite = null;
    static Sprite iconType1 = null;
    static Sprite buttonSprite = null;
    static Sprite arrowIcon = null;
    public static Sprite frameSprite = null;
    static Sprite arrowSprite = null;
    static Sprite cursorSprite = null;
    static byte blinkTimer = 3;
    static byte[] saveData2;
    static byte[] currentAux;
    public static byte[][] cellFlags = new byte[20][10];
    public static byte[][] cellTilesB = new byte[20][];
    public static final boolean[][] dialogFlags = {
            { true, false, false, false },
            { false, false, false, false }
    };
    public static Image blankImage = null;
    Image cardImage = null;



    Image backgroundImage = null;
    Image iconFive = null;
    Image iconSix = null;
    Image iconSeven = null;
    int lastRow = 0;
    Sprite interfaceSprite = null;
    public static int chosenLevel = 0;
    public byte cursorRow = 0;
    static Sprite hudButton = null;
    static int cursorIndex = -1;

    /**
     * Puts every piece of game progress back to its starting value. gameState must already exist,
     * so initialize has to run first.
     */
    public void resetGame() {
        firstRun = true;
        chapter = 1;
        stage = 1;
        GameLogic.prevMove = -1;
        gameState.hidden = false;
        GameLogic.gold = 0;
        for (int k = 0; k < GameLogic.slotValues.length; k++)
            GameLogic.slotValues[k] = 0;
        gameState.isLoaded = false;
        GameLogic.level = 1;
        GameLogic.bonus = 0;
        GameLogic.bonusC = 0;
        GameLogic.coins = 0;
        GameLogic.currentIndex = 0;
        GameLogic.alertLevel = 0;
        GameLogic.animDelay = 5;
        GameLogic.cursorRow = 0;
        GameLogic.armorValue = 0;
        GameLogic.bonusD = 0;
        GameLogic.baseDamage = 0;
        GameLogic.damageSpread = 2;
        GameLogic.wallMode = 1;
        GameLogic.maxLevel = 1;
        gameState.energyTick = 0;
        gameState.counterRow = 0;
        gameState.regenInterval = 25;
        gameState.currentTurn = 0;
        gameState.bonusB = 0;
        gameState.hasTarget = false;
        gameState.counter = 0;
        gameState.grabbedSprite = -1;
        // doneFlags rows have different lengths, so each row is cleared to its own length.
        for (int k = 0; k < doneFlags.length; k++)
            for (int a = 0; a < doneFlags[k].length; a++)
                doneFlags[k][a] = false;
        for (int k = 0; k < 20; k++) {
            eventFlags[k] = false;
            // hpPercent must have at least 20 entries.
            gameState.hpPercent[k] = 100;
        }
        for (int k = 0; k < 4; k++) {
            dialogFlags[0][k] = false;
            dialogFlags[1][k] = false;
        }
        // This brings back the start state of the declaration, where only the first flag of the
        // first row is true.
        dialogFlags[0][0] = true;
        for (int k = 0; k < 3; k++)
            gameState.counts[k] = 0;
        for (int k = 0; k < 5; k++)
            gameState.visited[k] = false;
        GameLogic.savedX = -1;
        GameLogic.savedY = -1;
        gameState.stageNumber = 0;
        scrollX = 0;
        lastTimer = 0;
        gameMode = 0;
        GameLogic.isInit = false;
        counter = 0;
        for (int k = 0; k < GameLogic.bonusCounts.length; k++)
            GameLogic.bonusCounts[k] = 0;
        GameLogic.initialized = false;
        bonusGold = 0;
    }

    /**
     * Every one of the 22 rows is written up to column 9, so each row needs at least 10 entries.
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
        for (int k = 0; k < 20; k++) {
            cellFlags[k][0] = -1;
        }
        gameState.slotData[1][0] = 1;
        if (GameLogic.autoCollect) {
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
        gameState.slotData[1][9] = randomBonus();
        gameState.slotData[1][4] = 0;
        gameState.slotData[5][0] = 4;
        gameState.slotData[5][1] = 1;
        gameState.slotData[5][9] = 1;
        // Slots 1 and 5 are filled before these three values are computed and slot 7 only after.
        // That order matters if those getters read this table.
        GameLogic.baseDamage = getPartyBonus();
        GameLogic.damageSpread = getRangeSpan();
        GameLogic.armorValue = getSlotOneValue();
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
        gameState.dirStart = 1;
    }

    public void prepareLevel() {
        // The value 100 matches none of the indexes isSpriteUsed is asked about (1..36), so
        // cleared entries never count as used. Ids reset to 0 all point at unitTypes2[0].
        for (int k = 0; k < 200; k++) {
            gameState.unitTypes2[k] = 100;
            gameState.entityIds[k] = 0;
        }
        gameState.active = true;
        if (firstRun)
            GameLogic.gameOver = true;
        if (GameLogic.gameOver) {
            // savedX/savedY are read before the three calls below and written back after them.
            // Whatever those calls leave in these fields is replaced by the earlier values.
            short x = GameLogic.savedX;
            short y = GameLogic.savedY;
            mainMenu.loadTownMap();
            gameState.resetState(true);
            mainMenu.initView(2, 2);
            GameLogic.savedX = x;
            GameLogic.savedY = y;
            // resetGame sets both to -1, so after a reset this entity is not added.
            if (GameLogic.savedX != -1 || GameLogic.savedY != -1) {
                int idx = gameState.addEntity((byte) 45, (short) 190, (short) 50);
                gameState.enemyPhase[idx] = 0;
            }
        } else {
            mainMenu.generateLevel(stage);
            gameState.loadLevel(stage, true);
            gameState.restoreState(false);
            // Start positions repeat every three stages: stage 4 uses row (4-1)%3 = 0, the same as
            // stage 1. stage must be at least 1, since stage 0 gives index -1.
            gameState.setCursorPosition(gameState.stageStartX[(stage - 1) % 3][0], gameState.stageStartY[(stage - 1) % 3][0]);
        }
        // prepareLevel reads dialogPanel when autoCollect is set and hudPanel otherwise. The
        // matching one must already be loaded by loadPlayerImages.
        if (GameLogic.autoCollect) {
            GameLogic.unitTypes[0] = gameState.dialogPanel;
            // System.arraycopy puts a fresh copy in slot 0, so later changes to it leave byteTable
            // and imageTable as they were.
            gameState.bitmapSlots[0] = new byte[gameState.byteTable.length];
            System.arraycopy(gameState.byteTable, 0, gameState.bitmapSlots[0], 0, gameState.byteTable.length);
        } else {
            GameLogic.unitTypes[0] = gameState.hudPanel;
            gameState.bitmapSlots[0] = new byte[gameState.imageTable.length];
            System.arraycopy(gameState.imageTable, 0, gameState.bitmapSlots[0], 0, gameState.imageTable.length);
        }
        System.gc();
    }

    // Updates the loading progress and repaints the screen at once.
    private void showProgress(int k) {
        pageIndex = k;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops every renderer loadLevel may have created and marks none as selected with -1.
     */
    public void releaseLevel() {
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        cursorIndex = -1;
        iconSeven = null;
        for (int k = 0; k < 8; k++) {
            GameLogic.extraRenderers[k] = null;
        }
        System.gc();
        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception _ex) {

        }
    }

    public void loadLevel(int k) {
        loading = true;
        lastRow = 2123231;
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            InputStream i = getClass().getResourceAsStream("/gameobj2.res");
            // Entries in the resource are read strictly in sequence, and skipEntry passes exactly
            // one whole entry. The count of reads plus skips before a load decides which entry it
            // gets, so adding or dropping one shifts every later load.
            Sprite.skipEntry(i);
            for (int t = 15; t <= 24; t++) {
                Sprite.skipEntry(i);
            }
            showProgress(35);
            for (int t = 25; t <= 36; t++) {
                Sprite.skipEntry(i);
            }
            showProgress(65);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            showProgress(100);
            for (int m = 0; m < 8; m++) {
                if (m == k) {
                    // Only k in 0..7 loads a renderer, and the loop stops there without reading
                    // further entries. Any other k loads none.
                    GameLogic.extraRenderers[m] = new Sprite(i, true);
                    break;
                } else
                    Sprite.skipEntry(i);
            }
            i.close();
            i = null;
            System.gc();
        } catch (Exception e) {
        }
        // cursorIndex is set to k even when the read above threw.
        cursorIndex = k;
        try {
            Thread.currentThread();
            Thread.sleep(250L);
        } catch (Exception _ex) {
        }

        loading = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Clears exactly the panels and images that loadPlayerImages can set.
     */
    public void releaseCharacterImages() {
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        iconSeven = null;
        gameState.dialogPanel = null;
        gameState.hudPanel = null;
        gameState.blueTile = null;
        gameState.imageC = null;
        System.gc();
        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception _ex) {
        }
    }

    public void loadPlayerImages(boolean k) {
        loading = true;
        lastRow = 2123231;
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            InputStream i = getClass().getResourceAsStream("/gameobj.res");
            // With k true the first entry becomes dialogPanel. Otherwise that entry is skipped and
            // the second becomes hudPanel.
            showProgress(15);
            if (k)
                gameState.dialogPanel = new Sprite(i, true);
            else {
                Sprite.skipEntry(i);
                gameState.hudPanel = new Sprite(i, true);
            }
            i.close();
            i = null;
        } catch (Exception e) {
        }
        // This image load sits in its own try, so a failure reading the resource above does not
        // stop it.
        try {
            showProgress(65);
            if (k)
                gameState.blueTile = Image.createImage("/sword.png");
            else
                gameState.imageC = Image.createImage("/staff.png");
        } catch (Exception _ex) {
        }
        showProgress(100);
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }

        loading = false;
    }

    public void loadAllImages() {
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        try {
            showProgress(30);
            InputStream i = getClass().getResourceAsStream("/gameobj2.res");
            Sprite.skipEntry(i);
            for (int m = 15; m < 24; m++)
                Sprite.skipEntry(i);
            showProgress(40);
            GameLogic.unitTypes[24] = new Sprite(i, false);
            for (int m = 25; m <= 36; m++) {
                // Progress steps one per entry: m = 25 shows 45 and m = 36 shows 56.
                showProgress(45 + (m - 25));
                // Entry 28 is skipped here. Only loadTilesetAndSprites and loadTownSprites put it
                // in slot 28.
                if (m != 28)
                    GameLogic.unitTypes[m] = new Sprite(i, false);
                else
                    Sprite.skipEntry(i);
            }

            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            showProgress(60);
            GameLogic.unitTypes[45] = new Sprite(i, true);
            i.close();
            i = null;
        } catch (Exception e) {
        }
        try {
            System.gc();
            showProgress(65);
            gameState.hudButton = Image.createImage("/status.png");
            System.gc();
            InputStream i = getClass().getResourceAsStream("/interface2.res");
            showProgress(70);
            interfaceSprite = new Sprite(i, false);
            showProgress(75);
            hudButton = new Sprite(i, true);
            i.close();
            i = null;
        } catch (Exception _ex) {

        }
        try {
            System.gc();
            showProgress(80);
            InputStream i = getClass().getResourceAsStream("/interface.res");
            showProgress(83);
            arrowSprite = new Sprite(i, false);
            showProgress(86);
            cursorSprite = new Sprite(i, false);
            showProgress(89);
            iconType0 = new Sprite(i, false);
            showProgress(92);
            iconType1 = new Sprite(i, false);
            showProgress(95);
            buttonSprite = new Sprite(i, false);
            showProgress(98);
            iconSprite = new Sprite(i, false);
            showProgress(99);
            arrowIcon = new Sprite(i, false);
            showProgress(100);
            frameSprite = new Sprite(i, true);
            i.close();
            i = null;
        } catch (Exception _ex) {
        }

        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }

    }

    /**
     * Clears what loadTilesetAndSprites and loadTownSprites fill. Slots 24..36 other than 28, slot
     * 45 and the interface sprites from loadAllImages stay loaded.
     */
    public void releaseSprites() {
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        iconFive = null;
        iconSix = null;
        iconSeven = null;
        MapView.tileImages[0] = null;
        MapView.tileImages[1] = null;
        MapView.tilesetImage = null;
        GameLogic.unitTypes[14] = null;
        for (int k = 15; k < 24; k++)
            GameLogic.unitTypes[k] = null;
        GameLogic.unitTypes[28] = null;
        GameLogic.unitTypes[37] = null;
        GameLogic.unitTypes[38] = null;
        GameLogic.unitTypes[39] = null;
        GameLogic.unitTypes[40] = null;
        GameLogic.unitTypes[41] = null;
        GameLogic.unitTypes[42] = null;
        GameLogic.unitTypes[43] = null;
        GameLogic.unitTypes[44] = null;
        gameState.cursor2 = null;
        gameState.cursorSprite = null;
        for (int k = 1; k <= 13; k++)
            GameLogic.unitTypes[k] = null;

        GameLogic.unitTypes[46] = null;
        GameLogic.unitTypes[47] = null;
        GameLogic.unitTypes[49] = null;
        System.gc();
        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception _ex) {
        }
    }

    /**
     * Scans only the first unitCount entries of entityIds and uses each one as an index into
     * unitTypes2. Every id must therefore be below the length of unitTypes2.
     */
    private boolean isSpriteUsed(int idx) {
        for (int a = 0; a < gameState.unitCount; a++) {
            short j = gameState.entityIds[a];
            if (gameState.unitTypes2[j] == idx)
                return true;
        }
        return false;
    }

    public void loadTilesetAndSprites() {
        loading = true;
        if (chapter == 1)
            lastRow = 2154341;
        else
            lastRow = 14640416;
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            // Chapter 1 fills tileImages[0] and any other chapter fills tileImages[1].
            // releaseSprites clears both.
            if (chapter == 1)
                MapView.tileImages[0] = Image.createImage("/tileset1.png");
            else
                MapView.tileImages[1] = Image.createImage("/tileset2.png");
            showProgress(18);
            InputStream i = getClass().getResourceAsStream("/gameobj.res");
            // The first two entries are always passed. Sprite m for m in 1..13 then comes from the
            // m-th entry after them, whether it is loaded or skipped.
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            for (int m = 1; m <= 13; m++) {
                showProgress(26 + (m - 1) * 2);
                // Sprite 1 is always loaded, even when no entity uses it.
                if (isSpriteUsed(m) || m == 1)
                    GameLogic.unitTypes[m] = new Sprite(i, false);
                else
                    Sprite.skipEntry(i);
            }

            i.close();
            i = null;
            System.gc();
            showProgress(61);
            InputStream l = getClass().getResourceAsStream("/gameobj2.res");
            showProgress(64);
            GameLogic.unitTypes[14] = new Sprite(l, false);
            for (int m = 15; m < 24; m++) {
                if (isSpriteUsed(m)) {
                    showProgress(64 + (m - 15));
                    GameLogic.unitTypes[m] = new Sprite(l, false);
                } else
                    Sprite.skipEntry(l);
            }

            Sprite.skipEntry(l);
            for (int m = 25; m <= 36; m++) {
                // Only entry 28 of this run is ever loaded here. The other eleven are still
                // skipped one by one to keep the position.
                if (m != 28)
                    Sprite.skipEntry(l);
                else if (isSpriteUsed(m))
                    GameLogic.unitTypes[m] = new Sprite(l, false);
                else
                    Sprite.skipEntry(l);
            }

            showProgress(78);
            GameLogic.unitTypes[37] = new Sprite(l, false);
            showProgress(80);
            GameLogic.unitTypes[38] = new Sprite(l, false);
            showProgress(82);
            // Outside chapter 1, slot 39 is loaded. In chapter 1 its entry is still skipped, so
            // 40..44 land on the same entries in both chapters.
            if (chapter != 1)
                GameLogic.unitTypes[39] = new Sprite(l, false);
            else
                Sprite.skipEntry(l);
            showProgress(84);
            GameLogic.unitTypes[40] = new Sprite(l, false);
            // Slots 41 and 40 hold the same Sprite object, not two copies. releaseSprites clears
            // both.
            GameLogic.unitTypes[41] = GameLogic.unitTypes[40];
            showProgress(86);
            GameLogic.unitTypes[42] = new Sprite(l, false);
            showProgress(88);
            GameLogic.unitTypes[43] = new Sprite(l, false);
            showProgress(90);
            GameLogic.unitTypes[44] = new Sprite(l, false);
            Sprite.skipEntry(l);
            Sprite.skipEntry(l);
            Sprite.skipEntry(l);
            for (int m = 0; m < 8; m++)
                Sprite.skipEntry(l);
            showProgress(95);
            gameState.cursor2 = new Sprite(l, false);
            showProgress(100);
            // As everywhere in this class, the sprite read with true is the last one taken from
            // the stream before it is closed.
            gameState.cursorSprite = new Sprite(l, true);
            l.close();
            l = null;
        } catch (Exception e) {
        }
        System.gc();
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        loading = false;
    }

    public void loadTownSprites() {
        loading = true;
        lastRow = 14659616;
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        showProgress(5);
        try {
            MapView.tilesetImage = Image.createImage("/tilesettown.png");
            showProgress(25);
            InputStream i = getClass().getResourceAsStream("/gameobj2.res");
            Sprite.skipEntry(i);
            for (int j = 15; j < 24; j++) {
                showProgress(30 + (j - 15) * 3);
                GameLogic.unitTypes[j] = new Sprite(i, false);
            }
            Sprite.skipEntry(i);
            for (int j = 25; j <= 36; j++) {
                if (j != 28)
                    Sprite.skipEntry(i);
                else
                    GameLogic.unitTypes[j] = new Sprite(i, false);
            }
            showProgress(65);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            showProgress(80);
            GameLogic.unitTypes[46] = new Sprite(i, false);
            showProgress(83);
            GameLogic.unitTypes[47] = new Sprite(i, false);
            for (int j = 0; j < 8; j++)
                Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            Sprite.skipEntry(i);
            showProgress(90);
            GameLogic.unitTypes[49] = new Sprite(i, true);
            i.close();
            i = null;
        } catch (Exception e) {
        }
        showProgress(100);
        try {
            Thread.currentThread();
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        loading = false;
    }

    public void initialize() {
        // dirty makes the work below happen only on the first call.
        if (!dirty) {
            loading = true;
            lastRow = 2123231;
            showProgress(5);
            // gameState must exist before loadAllImages runs, because loadAllImages writes
            // gameState.hudButton.
            gameState = new GameLogic();
            showProgress(20);
            mainMenu = new MapView();
            loadAllImages();
            loading = false;
            dirty = true;
        }
    }

}
