/*
 * Turns key presses into numbered game actions and watches for several fixed digit-key sequences
 * that change game state, with a gate sequence that must be completed first. It also rolls the
 * starting stats, loads text tables from two bundled resources in a fixed order, and packs the
 * player's class, stats, stamina and gold into a ten-character code. Most state is static and
 * shared with GameState, whose fields these methods both read and change. Each sequence keeps its
 * own progress index, which advances on a matching key and drops to zero on any other key.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public class MainCanvas extends Canvas implements Runnable {

    /**
     * Sets keyAction from the raw key code: digit keys and negative device codes share the same
     * actions, and unlisted keys leave it at 0. After that it advances the sequence counters.
     */
    protected void keyPressed(int keyCode)
    {
        keyDown = true;
        keyAction = 0;
        switch(keyCode)
        {
        case 50: // '2'
        case -1: 
            keyAction = 1;
            break;

        case 56: // '8'
        case -6: 
            keyAction = 2;
            break;

        case 52: // '4'
        case -2: 
            keyAction = 3;
            break;

        case 54: // '6'
        case -5: 
            keyAction = 4;
            break;

        case 49: // '1'
            keyAction = 5;
            break;

        case 51: // '3'
            keyAction = 6;
            break;

        case 55: // '7'
            keyAction = 7;
            break;

        case 57: // '9'
            keyAction = 8;
            break;

        case 48: // '0'
        case -999: 
            keyAction = 9;
            break;

        case 35: // '#'
            keyAction = 10;
            break;

        case 42: // '*'
            keyAction = 11;
            break;

        case -22: 
            keyAction = 33;
            // The -22 code always sets action 33 but only marks an action as pending on screen 9.
            if(screen == 9)
                actionPending = true;
            break;

        case -21: 
            keyAction = 32;
            actionPending = true;
            break;

        case 53: // '5'
        case -20: 
            keyAction = 16;
            actionPending = true;
            break;
        }
        // The other key sequences only work once this one has been entered
        int sequence[] = labelCodes6;
        // A wrong key resets progress to 0 without testing it against the first element, so
        // restarting a sequence takes the first key again.
        if(keyCode == sequence[selectedRow])
        {
            selectedRow++;
            if (selectedRow >= sequence.length) {
                selectedRow = 0;
                musicOn = true;
                bestScore = 0x14;
            }
        } else
        {
            selectedRow = 0;
        }
        if(musicOn)
        {
            // The else below belongs to the inner if, so off screen 0 or while GameState.locked,
            // cursorRow keeps its progress.
            if(screen == 0 && !GameState.locked)
                if(keyCode == checkCodes[cursorRow])
                {
                    cursorRow++;
                    if(cursorRow >= checkCodes.length)
                    {
                        cursorRow = 0;
                        // Completing the sequence resets and rebuilds the game and goes to screen
                        // 7 only while level is below 10; otherwise it only clears the counter.
                        if(level < 10)
                        {
                            game.reset = true;
                            game.refreshStats();
                            game.rebuildPanels();
                            screen = 7;
                        }
                    }
                } else
                {
                    cursorRow = 0;
                }
            // cursorCol is only checked or reset on screen 0.
            if (screen == 0)
        
                if(keyCode == endGameCode[cursorCol])
                {
                    cursorCol++;
                    if(cursorCol >= endGameCode.length && musicOn)
                    {
                        cursorCol = 0;
                        // The queue is tallied before encodeState so the code reflects the updated
                        // GameState; keyDown is cleared so the held key does not carry into screen
                        // 27.
                        tallyQueue();
                        encodeState();
                        frameDelay = 0x48;
                        screen = 27;
                        keyDown = false;
                        unlockedFlags[8][1] = true;
                    }
                } else
                {
                    cursorCol = 0;
                }

            if(keyCode == labelCodes3[muteIndex])
            {
                muteIndex++;
                if(muteIndex >= labelCodes3.length)
                {
                    muteIndex = 0;
                    debugFlag = !debugFlag;
                }
            } else
            {
                muteIndex = 0;
            }
            if(keyCode == infoCode[infoIndex])
            {
                infoIndex++;
                if(infoIndex >= infoCode.length)
                {
                    infoIndex = 0;
                    // Requires game to be set and playerClass to be at least 1, since it indexes
                    // buttonLabels with playerClass - 1.
                    GameState.currentLabel = game.buttonLabels[GameState.playerClass - 1];
                }
            } else
            {
                infoIndex = 0;
            }
            if(keyCode == bonusCode[bonusIndex])
            {
                bonusIndex++;
                if(bonusIndex >= bonusCode.length)
                {
                    bonusIndex = 0;
                    // Adds 100000 gold; encodeState later caps gold at 400000.
                    GameState.gold += 0x186a0;
                }
            } else
            {
                bonusIndex = 0;
            }
        }
        // A direction action (1 to 8) on screen 0 moves comboStage from 1 to 2; keyReleased moves
        // it back.
        if(screen == 0 && keyAction >= 1 && keyAction <= 8 && GameState.comboStage == 1)
            GameState.comboStage++;
    }

    protected void keyReleased(int keyCode)
    {
        if(screen == 0)
        {
            // While comboStage is 2 the release only undoes it; otherwise the repeat count
            // restarts and the action from the last press is kept in lastKey.
            if (GameState.comboStage == 2) {
                GameState.comboStage = 1;
            } else {
                keyRepeat = 0;
                lastKey = keyAction;
            }
        }
        // Only releases of these three codes clear actionPending; -22 sets it on screen 9 but its
        // release does not clear it.
        if(keyCode == 53 || keyCode == -21 || keyCode == -20)
            actionPending = false;
        keyDown = false;
    }

    /**
     * Each stat starts at 6 and 10 points go one at a time to random stats below 10, so each ends
     * between 6 and 10 and the five sum to 40. The loop always ends, since the caps leave room for
     * 20 points. The last stat is then doubled, e.g. 8 becomes 16, and copied to bonusStat.
     */
    public void initStats()
    {
        GameState.stats[0] = 6;
        GameState.stats[1] = 6;
        GameState.stats[2] = 6;
        GameState.stats[3] = 6;
        GameState.stats[4] = 6;
        // Spread 10 extra points randomly, capping each stat at 10
        for(int i = 10; i > 0;)
        {
            int j = GameState.randomBelow(5);
            if(GameState.stats[j] < 10)
            {
                GameState.stats[j]++;
                i--;
            }
        }

        GameState.stats[4] *= 2;
        GameState.bonusStat = GameState.stats[4];
    }

    private void loadStrings()
    {
        try
        {
            System.gc();
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("hlp"));
            // The count byte is read as unsigned, so it is taken as 0 to 255.
            int i = datainputstream.readByte() & 0xff;
            MainCanvas.helpLines = new String[i];
            int j = 0;
            do
                helpLines[j] = DataInputStream.readUTF(datainputstream);
            while(++j < i);
            datainputstream.close();
            datainputstream = null;
            // Strings are read in a fixed order and count that must match the resource layout; the
            // leading byte is skipped.
            datainputstream = new DataInputStream(getClass().getResourceAsStream("/hlp_name"));
            datainputstream.readByte();
            for(int k = 0; k < 5; k++)
                labels[k] = DataInputStream.readUTF(datainputstream);

            for(int l = 0; l < 8; l++)
                kindNames[l] = DataInputStream.readUTF(datainputstream);

            for(int i1 = 0; i1 < 8; i1++)
                typeNames[i1] = DataInputStream.readUTF(datainputstream);

            for(int j1 = 0; j1 < 3; j1++)
                buttonLabels2[j1] = DataInputStream.readUTF(datainputstream);

            for(int k1 = 0; k1 < 4; k1++)
                footerStrings[k1] = DataInputStream.readUTF(datainputstream);

            for(int l1 = 0; l1 < 6; l1++)
                dialogTexts[l1] = DataInputStream.readUTF(datainputstream);

            for(int i2 = 0; i2 < 8; i2++)
                itemNames[i2] = DataInputStream.readUTF(datainputstream);

            for(int j2 = 0; j2 < 5; j2++)
                optionLabels[j2] = DataInputStream.readUTF(datainputstream);

            for(int k2 = 0; k2 < 4; k2++)
                categories[k2] = DataInputStream.readUTF(datainputstream);

            for(int l2 = 0; l2 < 5; l2++)
                titles[l2] = DataInputStream.readUTF(datainputstream);

            for(int i3 = 0; i3 < 8; i3++)
                screenTexts[i3] = DataInputStream.readUTF(datainputstream);

            // These four strings are read only to move past them.
            for(int j3 = 0; j3 < 4; j3++)
                DataInputStream.readUTF(datainputstream);

            for(int k3 = 0; k3 < 13; k3++)
                flagNames[k3] = DataInputStream.readUTF(datainputstream);

            for(int l3 = 0; l3 < 5; l3++)
                buttonLabels[l3] = DataInputStream.readUTF(datainputstream);

            // The later entries of categories and itemNames are filled here, after the earlier
            // tables, because that is their place in the resource.
            categories[4] = DataInputStream.readUTF(datainputstream);
            categories[5] = DataInputStream.readUTF(datainputstream);
            categories[6] = DataInputStream.readUTF(datainputstream);
            categories[7] = DataInputStream.readUTF(datainputstream);
            for(int i4 = 8; i4 < 16; i4++)
                itemNames[i4] = DataInputStream.readUTF(datainputstream);

            datainputstream.close();
            datainputstream = null;
            System.gc();
        }
        catch(Exception exception)
        {
        }
    }

    // Maps a 6-bit value, xored with a key, to one of A-Z, a-z, 0-9, '#', '$'
    public static char encodeChar(int value, int key)
    {
        // E.g. value 3 with key 22 gives 21, which maps to 'V' (65 + 21); 27 maps to 'b' and 53 to
        // '1'.
        int k = value ^ key;
        char c;
        if(k <= 25)
            c = (char)(65 + k);
        else
        if(k <= 51)
            c = (char)(97 + (k - 26));
        else
        if(k <= 61)
            c = (char)(48 + (k - 52));
        else
            c = (char)(35 + (k - 62));
        return c;
    }

    // Writes the player's class, stats and gold as a chained code plus a checksum character
    public static void encodeState()
    {
        // Nine values, each halved or split, are written into charBuffer slots 0 to 8 and a
        // checksum into slot 9.
        byte values[] = new byte[9];
        int checksum = 0;
        values[0] = (byte)GameState.playerClass;
        values[1] = (byte)(GameState.stats[0] / 2);
        values[2] = (byte)(GameState.stats[1] / 2);
        values[3] = (byte)(GameState.stats[2] / 2);
        values[4] = (byte)(GameState.stats[3] / 2);
        values[5] = (byte)(GameState.stats[4] / 2);
        values[6] = (byte)(GameState.stamina / 2);
        // The cap keeps gold/100 at or below 4000, so the high part gold/100/64 is at most 62.
        if(GameState.gold > 400000)
            GameState.gold = 400000;
        // E.g. gold 123456 gives 1234 hundreds, stored as 19 (1234/64) and 18 (1234%64).
        values[7] = (byte)(GameState.gold / 100 / 64);
        values[8] = (byte)(GameState.gold / 100 % 64);
        activeSlot = 0;
        for(int i1 = 0; i1 < values.length; i1++)
            checksum += values[i1];

        for(int j1 = 0; j1 < values.length; j1++)
        {
            // The first value is keyed with 22 and each later value with the previous output
            // character modulo 64, so one changed value alters every character after it; e.g.
            // after 'V' (86) the next key is 22.
            charBuffer[activeSlot] = encodeChar(values[j1], j1 <= 0 ? 22 : charBuffer[activeSlot - 1] % 64);
            activeSlot++;
        }

        // The checksum is the plain sum of the nine values, reduced modulo 64 and keyed with 22.
        charBuffer[activeSlot] = encodeChar(checksum % 64, 22);
        activeSlot++;
    }

    public int lastKey = 0;
    public int keyRepeat = 0;
    static boolean actionPending = false;
    static int level = 1;
    public static String helpLines[] = null;
    /**
     * Each sequence array below holds key codes of digit keys, matched one per press in
     * keyPressed.
     */
    public static final int checkCodes[] = {
        51, 56, 54, 52, 51, 54, 54
    };
    public static final int endGameCode[] = {
        57, 51, 53, 53, 51, 54, 54, 51
    };
    public static final int labelCodes3[] = {
        52, 54, 54, 54, 55, 56, 50, 53, 52, 56, 
        57
    };
    public static final int infoCode[] = {
        53, 51, 56, 51, 53, 56, 55
    };
    public static final int bonusCode[] = {
        51, 57, 56, 55, 50, 54, 54, 54, 51, 57
    };
    /**
     * Completing this sequence sets musicOn, which enables checking the other sequences.
     */
    public static final int labelCodes6[] = {
        56, 51, 55, 55, 54, 52, 50, 51, 51, 52, 
        51, 55, 54
    };
    /**
     * Progress indexes into the sequence arrays, one per sequence, each kept below its array
     * length.
     */
    int cursorRow = 0;
    int cursorCol = 0;
    int muteIndex = 0;
    int infoIndex = 0;
    int bonusIndex = 0;
    int selectedRow = 0;
    static int screen;
    public static boolean debugFlag = false;
    public static boolean musicOn = false;
    static final String labels[] = new String[5];
    static final String kindNames[] = new String[8];
    static final String typeNames[] = new String[8];
    static final String buttonLabels2[] = new String[3];
    static final String footerStrings[] = new String[4];
    static final String dialogTexts[] = new String[6];
    static final String itemNames[] = new String[16];
    static final String optionLabels[] = new String[5];
    static final String categories[] = new String[8];
    static final String titles[] = new String[5];
    static final String screenTexts[] = new String[8];
    static final String flagNames[] = new String[13];
    static final String buttonLabels[] = new String[5];
    static GameState game = null;
    static int counter = 0;
    /**
     * A jagged table of flags with eleven rows of different lengths; keyPressed sets the entry at
     * row 8, index 1.
     */
    public static final boolean unlockedFlags[][] = {
        {
            false, false, false, false, false, false
        }, {
            false, false, false, false, false
        }, {
            false, false, false, false, false
        }, {
            false, false, false
        }, {
            false, false, false, false
        }, {
            false, false, false
        }, {
            false, false, false, false
        }, {
            false, false
        }, {
            false, false
        }, {
            false
        }, {
            false, false, false
        }
    };
    static boolean keyDown;
    static int keyAction;
    static int frameDelay = 45;
    static boolean atStart = true;
    public static byte buffers[][] = new byte[20][];
    public static int bestScore = 0;
    /**
     * Nine encoded values plus one checksum character, written by encodeState.
     */
    static char charBuffer[] = new char[10];
    /**
     * Write position in charBuffer; encodeState sets it to 0 first and leaves it at 10.
     */
    static int activeSlot = 0;

}
