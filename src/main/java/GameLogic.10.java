import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the game's global state and serializes it, with some per-instance tables, into one record
 * per save slot. Save and load must read and write the same fields in the same order and with the
 * same widths, because the record has no tags or version.
 */
public class GameLogic {    
    public static int[] bonuses = new int[5];
    public static byte bonus;
    public static int alertLevel;

    public static final short[] slotValues = new short[20];
    public static int coins;
    public static int coins2;
    public static int currentIndex;
    public static byte animDelay = 5;
    public static byte cursorRow;
    public static byte level = 1;
    public static byte difficulty;
    public static byte bonusC = 0;
    public static byte bonusD = 0;
    public static boolean dirty2;
    public static boolean stateSaved = false;
    static boolean autoCollect;
    static final short[][] palette;
    static final int[] moveCosts;
    static byte prevMove;
    static final Sprite[] unitTypes;
    public static long gold;
    public static int barProgress;
    static byte defaultCode;
    static short savedX;
    static short savedY;

    /**
     * Loads (load == true) or saves the game in the record store "save" + slot.
     * With quick set, loading reads only the slot header.
     */
    public void loadOrSaveSlot(int slot, boolean load, boolean quick) {
        RecordStore recordStore = null;
        if (load) {
            try {
                // A missing store throws here. recordStore then stays null, and the close below
                // fails silently.
                recordStore = RecordStore.openRecordStore("save" + slot, false);
                this.recordBuffer = recordStore.getRecord(1);

                ByteArrayInputStream bais = new ByteArrayInputStream(this.recordBuffer);
                DataInputStream byteDis = new DataInputStream(bais);

                // These first three fields are the slot header that a quick load reads. They must
                // stay first in the record, with their widths unchanged.
                GameWorld.slotAutoCollect[slot] = byteDis.readBoolean();
                GameWorld.slotNames[slot] = byteDis.readUTF();
                GameWorld.itemStock[slot] = byteDis.readByte();

                // A failure after this point leaves every field read so far already assigned,
                // because nothing is staged.
                if (!quick) {
                    GameLogic.autoCollect = GameWorld.slotAutoCollect[slot];
                    GameWorld.lastMessage = GameWorld.slotNames[slot];
                    GameLogic.level = (byte) GameWorld.itemStock[slot];
                    if (GameLogic.autoCollect) {
                        // The slot's autoCollect flag picks which panel goes into unitTypes[0].
                        GameLogic.unitTypes[0] = this.dialogPanel;
                    } else {
                        GameLogic.unitTypes[0] = this.hudPanel;
                    }
                    GameLogic.difficulty = byteDis.readByte();
                    GameLogic.gold = byteDis.readLong();
                    for (int i = 0; i < GameLogic.slotValues.length; i++) {
                        GameLogic.slotValues[i] = byteDis.readShort();
                    }
                    GameLogic.coins = byteDis.readInt();
                    GameLogic.coins2 = byteDis.readInt();
                    GameLogic.bonuses[0] = byteDis.readInt();
                    GameLogic.bonuses[1] = byteDis.readInt();

                    GameLogic.bonuses[2] = byteDis.readInt();
                    GameLogic.bonuses[3] = byteDis.readInt();
                    GameLogic.bonuses[4] = byteDis.readInt();
                    // currentIndex is stored as a single signed byte, so only -128..127
                    // round-trips. For example, 200 is saved as 0xC8 and loads as -56.
                    GameLogic.currentIndex = byteDis.readByte();
                    GameLogic.bonus = byteDis.readByte();
                    GameLogic.alertLevel = byteDis.readInt();
                    GameLogic.animDelay = byteDis.readByte();
                    GameLogic.cursorRow = byteDis.readByte();
                    GameLogic.bonusC = byteDis.readByte();
                    GameLogic.armorValue = byteDis.readByte();
                    GameLogic.bonusD = byteDis.readByte();
                    this.bonusB = byteDis.readByte();

                    // chapter and stage are stored twice, as ints here and as bytes near the end.
                    // The later byte reads are what these fields hold after a full load.
                    GameWorld.chapter = byteDis.readInt();
                    GameWorld.stage = byteDis.readInt();

                    // Each entry starts with a marker byte, and -1 means an empty entry with
                    // nothing after it. Otherwise the full slotData[i] array follows, including
                    // index 0 again, so each row's length must match between save and load.
                    for (int i = 0; i < 22; i++) {
                        this.slotData[i][0] = byteDis.readByte();
                        if (this.slotData[i][0] != -1) {
                            byteDis.read(this.slotData[i]);
                            // This test runs on the bytes just read, the same values the writer
                            // tested, so the optional effect block is present exactly when the
                            // writer emitted it.
                            if (this.slotData[i][4] > 0 && this.slotData[i][0] < 4) {
                                // hitCentreX is used only as a scratch length here, and after
                                // loading it holds the last block length. activeValues has no
                                // length of its own and shares this one.
                                this.hitCentreX = byteDis.readByte();
                                this.activeEffects[i] = new byte[this.hitCentreX];
                                this.activeValues[i] = new byte[this.hitCentreX];
                                byteDis.read(this.activeEffects[i]);
                                byteDis.read(this.activeValues[i]);
                            }
                        }

                    }
                    for (int i = 0; i < 20; i++) {
                        GameWorld.cellFlags[i][0] = byteDis.readByte();
                        if (GameWorld.cellFlags[i][0] != -1) {
                            byteDis.read(GameWorld.cellFlags[i]);
                            if (GameWorld.cellFlags[i][4] > 0 && GameWorld.cellFlags[i][0] < 4) {
                                this.hitCentreX = byteDis.readByte();
                                GameWorld.attrGridA[i] = new byte[this.hitCentreX];
                                GameWorld.cellTilesB[i] = new byte[this.hitCentreX];
                                byteDis.read(GameWorld.attrGridA[i]);
                                byteDis.read(GameWorld.cellTilesB[i]);
                            }
                        }
                    }
                    // doneFlags, eventFlags, dialogFlags and visited store no lengths. Their array
                    // sizes at load time must equal those at save time.
                    for (int i = 0; i < GameWorld.doneFlags.length; i++) {
                        for (int j = 0; j < GameWorld.doneFlags[i].length; j++) {
                            GameWorld.doneFlags[i][j] = byteDis.readBoolean();
                        }
                    }
                    GameWorld.counter = byteDis.readByte();
                    GameWorld.scrollX = byteDis.readShort();
                    GameWorld.lastTimer = byteDis.readShort();
                    GameWorld.gameMode = byteDis.readByte();
                    for (int i = 0; i < GameWorld.eventFlags.length; i++) {
                        GameWorld.eventFlags[i] = byteDis.readBoolean();
                    }
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 4; j++) {
                            GameWorld.dialogFlags[i][j] = byteDis.readBoolean();
                        }
                    }

                    for (int i = 0; i < 3; i++) {
                        this.counts[i] = byteDis.readInt();
                        // A zero count writes nothing further, and on load the arrays for that
                        // group are left as they were.
                        if (this.counts[i] != 0) {
                            this.kinds[i] = new byte[this.counts[i]];
                            this.depths[i] = new int[this.counts[i]];
                            this.savedDefenses[i] = new int[this.counts[i]];
                            this.rowOffsets[i] = new int[this.counts[i]];
                            this.cellMap[i] = new int[this.counts[i]];
                            this.colors[i] = new byte[this.counts[i]];
                            this.dirTableX[i] = new byte[this.counts[i]];
                            this.savedStatus[i] = new byte[this.counts[i]];
                            this.ids[i] = new short[this.counts[i]];
                            this.dirTableY[i] = new byte[this.counts[i]];
                            this.links[i] = new byte[this.counts[i]];
                            this.savedExp[i] = new int[this.counts[i]];
                            this.unitFlags[i] = new byte[this.counts[i]];
                            this.owners[i] = new byte[this.counts[i]];
                            // Per-unit byte arrays store a one-byte length. Null and empty both
                            // save as 0 and load back as null.
                            this.extras[i] = new byte[this.counts[i]][];
                            this.extraData[i] = new byte[this.counts[i]][];
                            for (int j = 0; j < this.counts[i]; j++) {
                                this.kinds[i][j] = byteDis.readByte();
                                this.depths[i][j] = byteDis.readInt();
                                this.savedDefenses[i][j] = byteDis.readInt();
                                this.rowOffsets[i][j] = byteDis.readInt();
                                this.cellMap[i][j] = byteDis.readInt();
                                this.colors[i][j] = byteDis.readByte();
                                this.dirTableX[i][j] = byteDis.readByte();
                                this.savedStatus[i][j] = byteDis.readByte();
                                this.ids[i][j] = byteDis.readShort();
                                this.dirTableY[i][j] = byteDis.readByte();
                                this.links[i][j] = byteDis.readByte();
                                this.savedExp[i][j] = byteDis.readInt();
                                this.unitFlags[i][j] = byteDis.readByte();
                                this.owners[i][j] = byteDis.readByte();
                                byte len = byteDis.readByte();
                                if (len != 0) {
                                    this.extras[i][j] = new byte[len];
                                    for (int k = 0; k < len; k++) {
                                        this.extras[i][j][k] = byteDis.readByte();
                                    }
                                } else {
                                    this.extras[i][j] = null;
                                }
                                len = byteDis.readByte();
                                if (len != 0) {
                                    this.extraData[i][j] = new byte[len];
                                    for (int k = 0; k < len; k++) {
                                        this.extraData[i][j][k] = byteDis.readByte();
                                    }
                                } else {
                                    this.extraData[i][j] = null;
                                }
                            }
                            this.pathLengths[i] = byteDis.readByte();
                            // The path arrays get one spare element beyond the stored length. Only
                            // the first pathLengths[i] entries are read.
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
                    GameWorld.chapter = byteDis.readByte();
                    GameWorld.stage = byteDis.readByte();
                    GameLogic.stateSaved = byteDis.readBoolean();
                    this.savedX = byteDis.readShort();
                    this.savedY = byteDis.readShort();
                    this.prevMove = byteDis.readByte();
                    this.defaultCode = byteDis.readByte();
                    GameWorld.pendingReply = byteDis.readBoolean();
                    this.bonusUnlocked = byteDis.readBoolean();
                    for (int i = 0; i < this.bonusCounts.length; i++) {
                        this.bonusCounts[i] = byteDis.readByte();
                    }
                    this.initialized = byteDis.readBoolean();
                    GameWorld.bonusGold = byteDis.readByte();
                    this.grabbedSprite = byteDis.readByte();
                }
                byteDis = null;
                bais.close();

                bais = null;
            } catch (Exception ex) {

                // On a quick load, any failure, including a missing store, marks the slot header
                // as -1 in itemStock.
                if (quick) {
                    GameWorld.itemStock[slot] = -1;
                }
            }
            try {
                // Closing runs even when loading failed, and its exceptions are swallowed.
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }

            recordStore = null;
            this.recordBuffer = null;
            // The read buffer is released and a collection is requested to give memory back on
            // small heaps.
            System.gc();
        } else {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream byteDos = new DataOutputStream(baos);

                byteDos.writeBoolean(GameLogic.autoCollect);
                // writeUTF stores a two-byte length prefix, and the matching readUTF on load
                // expects it.
                byteDos.writeUTF(GameWorld.lastMessage);
                byteDos.writeByte(GameLogic.level);
                byteDos.writeByte(GameLogic.difficulty);
                byteDos.writeLong(GameLogic.gold);
                for (int i = 0; i < GameLogic.slotValues.length; i++) {
                    byteDos.writeShort(GameLogic.slotValues[i]);
                }
                byteDos.writeInt(GameLogic.coins);
                byteDos.writeInt(GameLogic.coins2);
                byteDos.writeInt(GameLogic.bonuses[0]);
                byteDos.writeInt(GameLogic.bonuses[1]);

                byteDos.writeInt(GameLogic.bonuses[2]);
                byteDos.writeInt(GameLogic.bonuses[3]);
                byteDos.writeInt(GameLogic.bonuses[4]);
                // Written with writeByte, so only the low 8 bits of these int fields are kept.
                byteDos.writeByte(GameLogic.currentIndex);
                byteDos.writeByte(GameLogic.bonus);
                byteDos.writeInt(GameLogic.alertLevel);
                byteDos.writeByte(GameLogic.animDelay);
                byteDos.writeByte(GameLogic.cursorRow);
                byteDos.writeByte(GameLogic.bonusC);
                byteDos.writeByte(GameLogic.armorValue);
                byteDos.writeByte(GameLogic.bonusD);
                byteDos.writeByte(this.bonusB);

                byteDos.writeInt(GameWorld.chapter);
                byteDos.writeInt(GameWorld.stage);

                // Each entry's marker byte is written, then the whole row again, which repeats
                // index 0. The reader relies on this doubled layout.
                for (int i = 0; i < 22; i++) {
                    byteDos.writeByte(this.slotData[i][0]);
                    if (this.slotData[i][0] != -1) {
                        byteDos.write(this.slotData[i]);
                        if (this.slotData[i][4] > 0 && this.slotData[i][0] < 4) {
                            // Lengths go into one signed byte. Arrays longer than 127 would come
                            // back as a negative length and fail to allocate on load.
                            // activeValues[i] must be the same length as activeEffects[i], since
                            // only one length is written.
                            byteDos.writeByte(this.activeEffects[i].length);
                            byteDos.write(this.activeEffects[i]);
                            byteDos.write(this.activeValues[i]);
                        }
                    }
                }

                for (int i = 0; i < 20; i++) {
                    byteDos.writeByte(GameWorld.cellFlags[i][0]);
                    if (GameWorld.cellFlags[i][0] != -1) {
                        byteDos.write(GameWorld.cellFlags[i]);
                        if (GameWorld.cellFlags[i][4] > 0 && GameWorld.cellFlags[i][0] < 4) {
                            // Same one-byte length rule as above. cellTilesB[i] must match
                            // attrGridA[i] in length.
                            byteDos.writeByte((byte) GameWorld.attrGridA[i].length);
                            byteDos.write(GameWorld.attrGridA[i]);
                            byteDos.write(GameWorld.cellTilesB[i]);
                        }
                    }
                }

                for (int i = 0; i < GameWorld.doneFlags.length; i++) {
                    for (int j = 0; j < GameWorld.doneFlags[i].length; j++) {
                        byteDos.writeBoolean(GameWorld.doneFlags[i][j]);
                    }
                }
                byteDos.writeByte(GameWorld.counter);
                byteDos.writeShort(GameWorld.scrollX);
                byteDos.writeShort(GameWorld.lastTimer);
                byteDos.writeByte(GameWorld.gameMode);

                for (int i = 0; i < GameWorld.eventFlags.length; i++) {
                    byteDos.writeBoolean(GameWorld.eventFlags[i]);
                }
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 4; j++) {
                        byteDos.writeBoolean(GameWorld.dialogFlags[i][j]);
                    }
                }

                // saveState() runs only while stateSaved is false, and it runs before the unit
                // tables below are written. Whatever it changes in them is therefore part of this
                // save.
                if (!GameLogic.stateSaved) {
                    saveState();
                }
                for (int i = 0; i < 3; i++) {
                    byteDos.writeInt(this.counts[i]);
                    if (this.counts[i] != 0) {
                        for (int j = 0; j < this.counts[i]; j++) {
                            byteDos.writeByte(this.kinds[i][j]);
                            byteDos.writeInt(this.depths[i][j]);
                            byteDos.writeInt(this.savedDefenses[i][j]);
                            byteDos.writeInt(this.rowOffsets[i][j]);
                            byteDos.writeInt(this.cellMap[i][j]);
                            byteDos.writeByte(this.colors[i][j]);
                            byteDos.writeByte(this.dirTableX[i][j]);
                            byteDos.writeByte(this.savedStatus[i][j]);
                            byteDos.writeShort(this.ids[i][j]);
                            byteDos.writeByte(this.dirTableY[i][j]);
                            byteDos.writeByte(this.links[i][j]);
                            byteDos.writeInt(this.savedExp[i][j]);
                            byteDos.writeByte(this.unitFlags[i][j]);
                            byteDos.writeByte(this.owners[i][j]);
                            if (this.extras[i][j] != null) {
                                // The length is cast to byte, so at most 127 elements round-trip.
                                // Any empty array is written as 0 and loads as null.
                                byteDos.writeByte((byte) this.extras[i][j].length);
                                for (int k = 0; k < this.extras[i][j].length; k++) {
                                    byteDos.writeByte(this.extras[i][j][k]);
                                }
                            } else {
                                byteDos.writeByte((byte) 0);
                            }
                            if (this.extraData[i][j] != null) {
                                byteDos.writeByte((byte) this.extraData[i][j].length);
                                for (int k = 0; k < this.extraData[i][j].length; k++) {
                                    byteDos.writeByte(this.extraData[i][j][k]);
                                }
                            } else {
                                byteDos.writeByte((byte) 0);
                            }
                        }
                        // The path length is a single byte, and only the first pathLengths[i]
                        // points are written.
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
                // This is the second copy of chapter and stage, as bytes. On load these values
                // overwrite the ints read earlier.
                byteDos.writeByte(GameWorld.chapter);
                byteDos.writeByte(GameWorld.stage);
                // stateSaved is written after saveState() may have run above, so it records the
                // state as of this save.
                byteDos.writeBoolean(GameLogic.stateSaved);
                byteDos.writeShort(this.savedX);
                byteDos.writeShort(this.savedY);
                byteDos.writeByte(this.prevMove);
                byteDos.writeByte(this.defaultCode);
                byteDos.writeBoolean(GameWorld.pendingReply);
                byteDos.writeBoolean(this.bonusUnlocked);
                for (int i = 0; i < this.bonusCounts.length; i++) {
                    byteDos.writeByte(this.bonusCounts[i]);
                }
                byteDos.writeBoolean(this.initialized);
                byteDos.writeByte(GameWorld.bonusGold);
                byteDos.writeByte(this.grabbedSprite);

                byte[] temp = baos.toByteArray();

                byteDos = null;
                baos.close();
                baos = null;

                // The record always has a fixed size of 16000 bytes. Serialized data shorter than
                // that is padded with zeros, which the reader never reaches because it stops after
                // the last field. Data longer than that makes the copy throw.
                this.recordBuffer = new byte[16000];
                System.arraycopy(temp, 0, this.recordBuffer, 0, temp.length);
                temp = null;
                System.gc();

                // The store is created if missing. In a new store, record 1 does not exist yet, so
                // setRecord throws and the handler below adds it as the first record, which gets
                // ID 1.
                recordStore = RecordStore.openRecordStore("save" + slot, true);
                recordStore.setRecord(1, this.recordBuffer, 0, this.recordBuffer.length);

            } catch (Exception e) {
                // setRecord failed: add the buffer as a new record
                try {
                    recordStore.addRecord(this.recordBuffer, 0, this.recordBuffer.length);
                } catch (RecordStoreException re) {
                }

            }
            try {
                // Runs whether or not writing succeeded. A null recordStore or a close error is
                // ignored.
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }

            recordStore = null;
            this.recordBuffer = null;
            System.gc();
        }
    }
    /**
     * Saved and loaded as a single byte, so values outside -128..127 do not round-trip. The
     * default is -1.
     */
    int grabbedSprite = -1;

    static {
        // The static defaults are what a fresh game starts with before any slot is loaded. A full
        // load overwrites difficulty, gold and autoCollect.
        difficulty = 1;
        palette = new short[][]{
                    {
                        200, 215, 342, 805
                    }, {
                        90, 373, 224, 134
                    }, {
                        230, 425, 25, 855
                    }, {
                        825, 115, 55, 246
                    }, {
                        455, 550, 247, 225
                    }, {
                        463, 388, 71, 255
                    }
                };
        bonusCounts = new byte[6];
        gold = 0L;
        autoCollect = true;
        moveCosts = new int[]{
                    4, 5, 6, 5, 4, 5, 4, 6
                };
        // -1 serves as the "none" value for prevMove and defaultCode, and both are saved and
        // restored as bytes.
        prevMove = -1;
        defaultCode = -1;
        // unitTypes has 50 slots, and a full load sets index 0 from the slot's autoCollect flag.
        unitTypes = new Sprite[50];
        savedX = 0;
        savedY = 0;
    }
    public byte[] animOffset = new byte[200];
    public byte cursorCol = 0;
    public Sprite cursor2 = null;
    public Sprite dialogPanel = null;
    public Sprite hudPanel = null;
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
    public byte[][] unitFlags;
    public byte[][] owners;
    public byte[][][] extras;
    public byte[][][] extraData;
    public byte[][] pathX;
    public byte[][] pathY;
    public byte[] pathLengths;
    public boolean[] visited;
    public byte[][] slotData;
    public byte[][] activeEffects;
    public byte[][] activeValues;
    byte[][] tileBuffer;
    short stepCount;
    int activeIndex;
    boolean isLoaded;
    byte bonusB = 0;
    static boolean initialized = false;
    boolean attacked;
    int hitCentreX;
    int hitCentreY;
    byte[] curValues;
    /**
     * Set only while a save or load is in progress, and cleared to null afterwards in both paths.
     */
    byte[] recordBuffer;

    public static boolean bonusUnlocked = false;
    static final byte[] bonusCounts;
    public static byte armorValue;

}
