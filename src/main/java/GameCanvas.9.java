import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
	implements Runnable {

    /**
     * Null until loadResources runs. drawKeyboard reads indexes up to 122.
     */
    public static String[] messages = null;

    /**
     * Draws on a fixed 176 x 204 layout. Text anchors 17, 36 and 40 are HCENTER|TOP, LEFT|BOTTOM
     * and RIGHT|BOTTOM.
     */
    public void drawKeyboard(Graphics graphicsLike) {
        graphicsLike.setColor(3484174);
        graphicsLike.fillRect(0, 0, 176, 204);
        graphicsLike.setColor(13413899);
        graphicsLike.setFont(titleFont);
        drawText(graphicsLike, messages[111], 88, 8, 17, 13413899, 0);
        drawText(graphicsLike, messages[112], 88, 162, 17, 13413899, 0);
        drawText(graphicsLike, messages[113], 2, 204, 36, 13413899, 0);
        drawText(graphicsLike, messages[122], 175, 204, 40, 13413899, 0);
        graphicsLike.drawImage(cardImage, 15, 29, 0);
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
        // The typed text sits LEFT|BOTTOM at y 55, inside the bar drawn from 35 to 56.
        graphicsLike.drawString(lastMessage, 50, 55, 36);
        // 4 x 7 grid: letters A-Z, then backspace and a confirm label
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 7; ++j) {
                // Cells are 22 px apart from (11, 72). Labels are centred 10 px right of and 1 px
                // below the cell corner.
                graphicsLike.drawImage(blankImage, 11 + 22 * j, 72 + 22 * i, 0);
                graphicsLike.setColor(13413899);
                // The font is reset for each cell because cell 27 switches to a small monospace
                // font.
                graphicsLike.setFont(font);
                if (i == this.cursorRow && j == this.cursorCol) {
                    graphicsLike.setColor(16777215);
                } else {
                    graphicsLike.setColor(13413899);
                }
                if (i * 7 + j < 26) {
                    graphicsLike.drawChar((char) (0x41 + i * 7 + j), 21 + 22 * j, 73 + 22 * i, 17);
                    continue;
                }
                if (i * 7 + j == 26) {
                    graphicsLike.drawString("<-", 21 + 22 * j, 73 + 22 * i, 17);
                }
                if (i * 7 + j != 27) continue;
                graphicsLike.setFont(Font.getFont(32, 0, 8));
                graphicsLike.drawString(messages[105], 21 + 22 * j, 73 + 22 * i, 17);
            }
        }
    }

    /**
     * Moves occupied rows (column 0 not -1) to the front in order and marks each source row empty.
     * Only cellFlags is copied by value. attrGridA and cellTilesB entries are references, so after
     * a move both indexes point at the same arrays.
     */
    public void compactSlots() {
       partySize = 0;

        for (int i = 0; i < 20; ++i) {
            if (cellFlags[i][0] == -1) {
                for (int j = i + 1; j < 20; ++j) {
                    if (cellFlags[j][0] == -1) continue;
                    System.arraycopy(cellFlags[j], 0, cellFlags[i], 0, cellFlags[j].length);
                    attrGridA[i] = attrGridA[j];
                    cellTilesB[i] = cellTilesB[j];
                    cellFlags[j][0] = -1;
                    partySize++;
                    break;
                }
            } else {
                partySize++;
            }
        }
        // The count is raised to 3 even when fewer rows are occupied, so callers can see empty
        // rows within the first three.
        if (partySize < 3) {
            partySize = 3;
        }

    }

    /**
     * Only the first row whose columns 0 and 1 match is used, and its column 3 goes to lastSlot.
     * Removal writes -1 to column 0, the empty marker isSlotsEmpty checks, so first == -1 matches
     * removed rows.
     */
    public static boolean consumeEntry(int first, int second, boolean remove) {
        for (int i = 0; i < 22; ++i) {
            if (gameState.slotData[i][0] != first || gameState.slotData[i][1] != second) continue;
            lastSlot = gameState.slotData[i][3];
            if (remove) {
                gameState.slotData[i][0] = -1;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the first matching row of the 22, or -1.
     */
    public int indexOfEntry(int first, int second) {
        for (int i = 0; i < 22; ++i) {
            if (gameState.slotData[i][0] == first && gameState.slotData[i][1] == second) {
                return i;
            }
        }

        return -1;
    }

    public boolean isSlotsEmpty() {
        for (int i = 0; i < 22; ++i) {
            if (gameState.slotData[i][0] != -1) {
                return false;
            }
        }

        return true;
    }
    protected void hideNotify() {
        if (screenId == 0) {
            gameState.pendingSlot = -1;
            controller.setScreen(4);
            screenId = 3;
        }
        hidden = true;
    }

    protected void showNotify() {
        hidden = false;
    }

    /**
     * finished stays true while a key is held, and keyReleased clears it. Keys outside the switch
     * leave keyCode 0. Codes 48-57 are the MIDP digit keys '0'-'9'.
     */
    protected void keyPressed(int n) {
        finished = true;
        keyCode = 0;
        switch (n) {
            case -1:
            case 50:
                keyCode = 1;
                break;
            case -2:
            case 52:
                keyCode = 3;
                break;
            case -5:
            case 54:
                keyCode = 4;
                break;
            case -6:
            case 56:
                keyCode = 2;
                break;
            case 35:
                keyCode = 10;
                break;
            case 42:
                keyCode = 11;
                break;
            case 49:
                keyCode = 5;
                break;
            case 51:
                keyCode = 6;
                break;
            case 55:
                keyCode = 7;
                break;
            case 57:
                keyCode = 8;
                break;
            case 53:
            case -20:
                keyCode = 16;
                aborted = true;
                break;
            case 48:
            case -23:
                keyCode = 9;
                break;
            case -21:
                keyCode = 32;
                aborted = true;
                break;
            case -22:
                keyCode = 33;
                if (screenId == 9) {
                    aborted = true;
                }
                break;
        }
        // Key sequences: the first one enables the other cheat codes
        if (n == digitCodesF[hoverColumn]) {
            hoverColumn++;
            if (hoverColumn >= digitCodesF.length) {
                hoverColumn = 0;
                cheatsEnabled = true;
                cheatTimer = 20;
            }
        } else {
            hoverColumn = 0;
        }
        // The sequences below are checked only after the first one completes. cheatsEnabled is
        // never cleared here.
        if (cheatsEnabled) {
            if (screenId == 0 && !GameLogic.gameOver) {
                if (n == digitCodesA[leveLCodeIndex]) {
                    leveLCodeIndex++;
                    if (leveLCodeIndex >= digitCodesA.length) {
                        leveLCodeIndex = 0;
                        if (stage < 10) {
                            gameState.active = true;
                            gameState.saveState();
                            gameState.advanceTurn();
                            screenId = 7;
                        }
                    }
                } else {
                    leveLCodeIndex = 0;
                }
            }
            if (screenId == 0) {
                if (n == digitCodesB[cursorX]) {
                    ++cursorX;
                    if (cursorX >= digitCodesB.length && cheatsEnabled) {
                        cursorX = 0;
                        sumAll();
                        buildPassword();
                        bannerY = 42;
                        screenId = 27;
                        finished = false;
                        GameCanvas.unlockFlags[8][1] = true;
                    }
                } else {
                    cursorX = 0;
                }
            }
            if (n == digitCodesC[cursorY]) {
                ++cursorY;
                if (cursorY >= digitCodesC.length) {
                    cursorY = 0;
                    paused = !paused;
                }
            } else {
                cursorY = 0;
            }
            if (n == bonusCode[bonusCodeIndex]) {
                ++bonusCodeIndex;
                if (bonusCodeIndex >= bonusCode.length) {
                    bonusCodeIndex = 0;
                    // GameLogic.level must be at least 1 or the table index is -1.
                    GameLogic.gold = gameState.experienceTable[GameLogic.level - 1];
                }
            } else {
                bonusCodeIndex = 0;
            }
            if (n == cashCode[cashCodeIndex]) {
                ++cashCodeIndex;
                if (cashCodeIndex >= cashCode.length) {
                    cashCodeIndex = 0;
                    // buildPassword clamps coins to 400000, so larger totals are cut when a
                    // password is made.
                    GameLogic.coins += 100000;
                }
            } else {
                cashCodeIndex = 0;
            }
        }
        // A key mapped to 1..8 on screen 0 moves enemyType from 1 to 2. keyReleased moves it back
        // and skips the comboCount reset for that release.
        if (screenId == 0 &&
                keyCode >= 1 && keyCode <= 8 &&
                GameLogic.enemyType == 1) {
            ++GameLogic.enemyType;
        }
    }

    protected void keyReleased(int n) {
        if (screenId == 0) {
            if (GameLogic.enemyType == 2) {
                GameLogic.enemyType = 1;
            } else {
                comboCount = 0;
                releasedKey = keyCode;
            }
        }
        if (n == 53 || n == -21 || n == -20) {
            aborted = false;
        }
        finished = false;
    }

    /**
     * Five stats start at 6 and get 10 random points with none above 10, so they total 40. The
     * loop ends because the caps leave room for 20 points.
     */
    public void distributePoints() {
        GameLogic.bonuses[0] = 6;
        GameLogic.bonuses[1] = 6;
        GameLogic.bonuses[2] = 6;
        GameLogic.bonuses[3] = 6;
        GameLogic.bonuses[4] = 6;
        int num = 10;
        while (num > 0) {
            int num2 = GameLogic.randomInt(5);
            if (GameLogic.bonuses[num2] < 10) {
                ++GameLogic.bonuses[num2];
                --num;
            }
        }
        // Doubling puts bonuses[4] in 12..20, and coins2 gets the doubled value.
        GameLogic.bonuses[4] *= 2;
        GameLogic.coins2 = GameLogic.bonuses[4];
    }
    /**
     * Record order in both resources must match the reads below. Any exception is swallowed,
     * leaving arrays filled only up to the failing read.
     */
    private void loadResources() {
        try {
            System.gc();
            // "hlp" resolves relative to this class's package, and "/hlp_name" from the resource
            // root.
            DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("hlp"));
            // The leading byte is an unsigned count 0..255. The do-while stores one string before
            // testing it.
            int num = dataInputStream.readByte() & 255;
            GameCanvas.messages = new String[num];
            int num2 = 0;
            do {
                GameCanvas.messages[num2] = DataInputStream.readUTF(dataInputStream);
            } while (++num2 < num);

            dataInputStream.close();

            dataInputStream = null;
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/hlp_name"));
            dataInputStream.readByte();
            for (int i = 0; i < 5; i++) {
                menuLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                optionLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                itemLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 3; i++) {
                charNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 4; i++) {
                countLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 6; i++) {
                itemNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                hintLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 5; i++) {
                buttonLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 4; i++) {
                errorMessages[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 5; i++) {
                groupNames[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 8; i++) {
                slotLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            // These four strings are read only to step past them.
            for (int i = 0; i < 4; i++) {
                DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 13; i++) {
                descriptions[i] = DataInputStream.readUTF(dataInputStream);
            }
            for (int i = 0; i < 5; i++) {
                errorLabels[i] = DataInputStream.readUTF(dataInputStream);
            }
            // errorMessages 4..7 and hintLabels 8..15 come after all other groups in the file.
            errorMessages[4] = DataInputStream.readUTF(dataInputStream);
            errorMessages[5] = DataInputStream.readUTF(dataInputStream);
            errorMessages[6] = DataInputStream.readUTF(dataInputStream);
            errorMessages[7] = DataInputStream.readUTF(dataInputStream);
            for (int i = 8; i < 16; i++) {
                hintLabels[i] = DataInputStream.readUTF(dataInputStream);
            }


            dataInputStream.close();

            dataInputStream = null;
            System.gc();
        }
        catch (Exception e) {
        }
    }

    // Maps a 6-bit value (xored with the seed) to A-Z, a-z, 0-9, then '#' onwards
    public static char indexToChar(int param, int seed) {
        // Example: param 5 with seed 22 gives 5 ^ 22 = 19, which maps to 'T'. Index 0 gives 'A',
        // 26 'a', 52 '0', 62 '#' and 63 '$'.
        int index = param ^ seed;
        return (char)(index <= 25 ? 'A' + index : (index <= 51 ? 'a' + index - 26 : (index <= 61 ? '0' + index - 52 : '#' + index - 62)));
    }

    // Encodes level, stats and coins into a chained password with a trailing checksum
    public static void buildPassword() {
        // Every value must stay within 0..63 so the XOR in indexToChar lands inside the
        // 64-character alphabet. Nine values plus the checksum fill the 10-char buffer.
        byte[] data = new byte[9];
        int checksum = 0;

        data[0] = GameLogic.level;
        // Stats are halved, so an odd stat loses its low bit. bonuses[4] is always even after
        // distributePoints doubles it.
        data[1] = (byte)(GameLogic.bonuses[0] / 2);
        data[2] = (byte)(GameLogic.bonuses[1] / 2);
        data[3] = (byte)(GameLogic.bonuses[2] / 2);
        data[4] = (byte)(GameLogic.bonuses[3] / 2);
        data[5] = (byte)(GameLogic.bonuses[4] / 2);
        data[6] = (byte)(GameLogic.bonusC / 2);
        // The clamp is written back to GameLogic.coins itself, not only to the password.
        if (GameLogic.coins > 400000) {
            GameLogic.coins = 400000;
        }
        // Coins are stored in hundreds as two 6-bit digits. At the 400000 cap that is 4000 = 62 *
        // 64 + 32, so both digits stay below 64.
        data[7] = (byte)(GameLogic.coins / 100 / 64);
        data[8] = (byte)(GameLogic.coins / 100 % 64);

        charCount = 0;
        for (int i = 0; i < data.length; i++) {
            checksum += data[i];
        }
        for (int i = 0; i < data.length; i++) {
            // Each character's seed is the previous output character mod 64, so changing one value
            // alters every character after it. The first character uses seed 22.
            buffer[charCount] = indexToChar(data[i], i > 0 ? buffer[charCount - 1] % 64 : 22);
            charCount++;
        }

        // The checksum is the plain sum of the nine unencoded values, taken mod 64 and encoded
        // with the fixed seed 22 rather than chained.
        buffer[charCount] = indexToChar(checksum % 64, 22);
        charCount++;
    }
    int leveLCodeIndex = 0;

    public byte cursorRow = 0;
    public byte cursorCol = 0;
    int cursorX = 0;
    int cursorY = 0;
    int bonusCodeIndex = 0;
    int cashCodeIndex = 0;
    int hoverColumn = 0;
    public static boolean paused = false;
    public static boolean cheatsEnabled = false;

    static final String[] menuLabels = new String[5];
    static final String[] optionLabels = new String[8];
    static final String[] itemLabels = new String[8];
    static final String[] charNames = new String[3];
    static final String[] countLabels = new String[4];
    static final String[] itemNames = new String[6];
    static final String[] hintLabels = new String[16];
    static final String[] buttonLabels = new String[5];
    static final String[] errorMessages = new String[8];
    static final String[] groupNames = new String[5];
    static final String[] slotLabels = new String[8];
    static final String[] descriptions = new String[13];
    static final String[] errorLabels = new String[5];

     static boolean finished;
     static int keyCode;

     static boolean hidden = false;
     static boolean aborted = false;

    public int releasedKey = 0;
    public int comboCount = 0;
    static int stage = 1;

    static int screenId;
     static MenuScreen controller = null;
     static GameLogic gameState = null;
     static Sprite buttonSprite = null;

    static int cheatStage = 0;
     static int bannerY = 45;

     static boolean debugMode = true;

    /**
     * Column 0 holds -1 when the row is empty.
     */
    public static byte[][] cellFlags = new byte[20][10];
    public static byte[][] attrGridA = new byte[20][];
    public static byte[][] cellTilesB = new byte[20][];

    public static byte partySize = 0;
    public static byte[][] cellOwners = new byte[20][10];
    public static byte lastSlot;
    public static Image blankImage = null;

    Image cardImage = null;
    Image cornerRight = null;

    public static final int[] digitCodesA = new int[]{51, 56, 54, 52, 51, 54, 54};
    public static final int[] digitCodesB = new int[]{57, 51, 53, 53, 51, 54, 54, 51};
    public static final int[] digitCodesC = new int[]{52, 54, 54, 54, 55, 56, 50, 53, 52, 56, 57};
    public static final int[] bonusCode = new int[]{53, 51, 56, 51, 53, 56, 55};
    public static final int[] cashCode = new int[]{51, 57, 56, 55, 50, 54, 54, 54, 51, 57};
    public static final int[] digitCodesF = new int[]{56, 51, 55, 55, 54, 52, 50, 51, 51, 52, 51, 55, 54};

    static Font titleFont = null;
    static Font font = null;

    static String lastMessage = "";

    public static int cheatTimer = 0;

    /**
     * Holds nine encoded values plus one checksum character. charCount is how many are filled.
     */
    static char[] buffer = new char[10];

    static int charCount = 0;

    public static final boolean[][] unlockFlags = new boolean[][]{
            {false, false, false, false, false, false},
            {false, false, false, false, false},
            {false, false, false, false, false},
            {false, false, false},
            {false, false, false, false},
            {false, false, false},
            {false, false, false, false},
            {false, false},
            {false, false},
            {false},
            {false, false, false}
    };

}
