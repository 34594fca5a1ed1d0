/*
 * Builds, stores and draws a 64×64 tile map on a MIDP screen. generateLevel seeds the random
 * source and grows a set of rooms with buildRoom, decorateRoom and connectRooms, which write cell
 * bytes through blitStamp (graphic and class from a 32-byte stamp sheet) and fillTiles (class bits
 * only), then places start and exit markers; loadTownMap reads a fixed town layout instead.
 * initView draws a 13×13 block of cells into a 224×224 back buffer, used as a wrapping ring of
 * 14×14 slots of 16 pixels. Each scroll call moves one pixel, draws a few cells of the incoming
 * column or row into the ring's spare slot, and paint copies the ring to the screen in up to four
 * clipped pieces so it looks continuous. Map bytes, room tables, images and tile position are
 * static, so every instance shares them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView {

    public static boolean enabled;
    /**
     * Pixel scroll position, changed by one per scroll call; initView sets it to 16 × tile + 1,
     * and the scroll methods stop it at their fixed limits.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Shift from a map pixel to its back-buffer pixel, (p + wrapOffsetX) % 224, set only in
     * initView. It stays right after scrolling because ringX and ringY move in step with mapTileX
     * and mapTileY, so map column c always sits in slot (c − starting column) mod 14.
     */
    int wrapOffsetX;
    int wrapOffsetY;
    /**
     * Map tile shown at cell (0, 0) of the drawn block; drawCell adds cellX and cellY to it, and
     * it changes by one only when a whole 16-pixel tile has been scrolled.
     */
    public static int mapTileX;
    public static int mapTileY;
    /**
     * Cells of the incoming top or bottom row drawn so far in this tile step; because cells are
     * drawn left to right, the count is also the cellX of the next cell to draw.
     */
    public int topRowDrawn;
    public int bottomRowDrawn;
    /**
     * Pixels scrolled vertically inside the current tile, from -15 to 15; a negative value means
     * the top row is being filled, a positive one the bottom row, and reaching ±16 moves the tile
     * position and resets it to 0.
     */
    public int rowScrollProgress;
    /**
     * leftColumnDrawn, rightColumnDrawn and colScrollProgress are the horizontal counterparts of
     * the three row fields above; a column takes up to 14 cells, cellY 0 to 13.
     */
    public int leftColumnDrawn;
    public int rightColumnDrawn;
    public int colScrollProgress;
    /**
     * Buffer slot (0..13) holding cell column 0 and cell row 0 of the drawn block; both wrap as
     * the tile position changes.
     */
    private int ringX;
    private int ringY;
    /**
     * Block-relative cell that drawCell reads next; -1 and 13 reach the column or row just outside
     * the 13×13 block.
     */
    public byte cellX;
    public byte cellY;
    /**
     * Index into vertSteps or horizSteps for the current pixel step inside a tile; it advances
     * once per drawing step and returns to 0 at each tile boundary or when progress returns to 0.
     */
    private int horizSeqIndex;
    private int vertSeqIndex;
    /**
     * Cells to draw at each of the 16 pixel steps of a tile; the constructor fills both as
     * 1,1,1,1,1,1,1,0,1,1,1,1,1,1,1,0, fourteen in all, so the whole incoming line is drawn before
     * the tile boundary.
     */
    private byte[] horizSteps;
    private byte[] vertSteps;
    /**
     * Per-chapter tile sheets, indexed GameCanvas.chapter − 1 and used outside town; tilesetImage
     * is the sheet drawCell uses when inTown is set.
     */
    final static Image[] tileImages = new Image[ 2 ];
    static Image tilesetImage = null;
    /**
     * Off-screen ring of 14×14 slots; 13 columns and rows hold the drawn block and the fourteenth
     * of each is the spare that incoming cells from either side are drawn into.
     */
    static Image backBuffer = null;
    static Graphics backGraphics;
    /**
     * Screen positions of paint's pieces: vertBufY and horizBufX place the part taken from the
     * start of the buffer, vertBufY2 and horizBufX2 the remainder; initView sets the second pair
     * to -16 and the scroll methods leave it there.
     */
    int vertBufY;
    int vertBufY2;
    int horizBufX;
    int horizBufX2;
    private int spareX;
    /**
     * Kept at 224 × vertHeightTop; paint divides it by 224 to get the buffer row where the lower
     * pieces start.
     */
    private int bufRowShift;
    /**
     * vertHeightTop rows from the start of the buffer are shown at vertBufY and vertHeightBottom
     * rows from row vertHeightTop onward at vertBufY2; the two always add up to 224.
     */
    private int vertHeightTop;
    private int vertHeightBottom;
    private int spareY;
    /**
     * Kept equal to horizWidthLeft; it is the buffer column where the piece drawn at horizBufX2
     * starts.
     */
    private int strip1Shift;
    /**
     * horizWidthLeft columns from the start of the buffer go at horizBufX, horizWidthRight columns
     * from strip1Shift onward go at horizBufX2; the widths add up to 224 and horizBufX stays 208 −
     * horizWidthLeft.
     */
    private int horizWidthLeft;
    private int horizWidthRight;
    /**
     * Spare row and column slots, kept at ringY + 13 and ringX + 13 mod 14 after initView; the
     * incoming row or column is drawn there whichever side it comes from.
     */
    int ringRowY;
    int ringColumn;
    /**
     * This is the 64×64 map, one byte per cell, indexed y * 64 + x. The low 5 bits hold the
     * graphic and the high 3 bits the class; with inTown set the split is 6 and 2.
     */
    public static final byte[] tileBytes = new byte[ 64 * 64 ];
    /**
     * Stamp sheet of 4 columns by 8 rows read by loadStampData; blitStamp copies whole bytes from
     * it, graphic and class together.
     */
    static byte[] stampSheet;
    /**
     * One seed per chapter and level; generateLevel reads entry (chapter − 1) × 10 + level − 1, so
     * chapter 2, level 3 uses entry 12, and the 20 entries cover chapters 1 and 2 with levels 1 to
     * 10.
     */
    private static final int[] seedTable = {
        102, 1303, 2007, 2412, 4125, 5656, 666, 7521, 805, 8075,
        1256, 12563, 1548, 3268, 3865, 4153, 4258, 4289, 7451, 6985
    };
    /**
     * Rooms kept so far; buildRoom writes its candidate at this index and bumps the count only
     * when the room is kept, so entries at or past roomCount are scratch.
     */
    public static int roomCount;
    /**
     * Room rectangles in tiles, with right = left + width and bottom = top + height; both ends
     * belong to the room, so width 10 spans 11 columns.
     */
    public static final int[] roomLeft = new int[ 25 ];
    public static final int[] roomTop = new int[ 25 ];
    public static final int[] roomRight = new int[ 25 ];
    public static final int[] roomBottom = new int[ 25 ];
    public static final int[] roomWidth = new int[ 25 ];
    public static final int[] roomHeight = new int[ 25 ];
    /**
     * Index of the room each room was built from, written by buildRoom.
     */
    private static final byte[] roomParent = new byte[ 25 ];
    /**
     * Tile coordinates while generateLevel works on them, then pixels as 16 × tile − 16.
     */
    public static int startX;
    public static int startY;
    public static int exitX;
    public static int exitY;
    /**
     * stampColumn and stampRow give each of the 32 stamps its column (0..3) and row (0..7) in
     * the sheet.
     */
    static final byte[] stampColumn = {
        0, 2, 0, 0, 1, 1, 1, 3, 0, 2, 3, 2, 3, 2, 3, 1, 0, 1, 2, 0, 1, 2, 0, 2, 2, 1, 0, 1, 3, 3, 3, 3
    };
    static final byte[] stampRow = {
        2, 0, 7, 0, 1, 2, 0, 2, 1, 2, 0, 3, 3, 1, 1, 5, 4, 4, 4, 6, 6, 6, 5, 5, 7, 7, 3, 3, 6, 7, 4, 5
    };
    /**
     * Target slot for drawCell, set in slots (0..13); drawCell shifts them to pixels in place, so
     * callers set both again before every call.
     */
    int drawX;
    int drawY;
    /**
     * Map row one above the column cell being drawn; column filling stops once it reaches 64.
     */
    private int neighborRow;
    /**
     * Scratch buffer slot for the cell being drawn, wrapped by subtracting 14 once it passes 13;
     * the constructor also uses it as the 0 written into the step tables.
     */
    private int ringSlot;
    /**
     * Clip rectangle for the current piece, computed by setClipRect and passed to the screen
     * Graphics in paint.
     */
    int clipX;
    int clipY;
    int clipW;
    int clipH;

    /**
     * Creates the back buffer and both step tables; any exception is swallowed, so if the image
     * can't be made the tables stay all zero and scrolling draws no cells.
     */
    public MapView() {
        this.horizSteps = new byte[ 16 ];
        this.vertSteps = new byte[ 16 ];
        try {
            this.scrollX = 0;
            this.scrollY = 0;
            MapView.mapTileX = 0;
            MapView.mapTileY = 0;
            // Asks for a collection just before the 224×224 image is allocated.
            System.gc();
            MapView.backBuffer = Image.createImage( 224, 224 );
            MapView.backGraphics = MapView.backBuffer.getGraphics();
            // Spread 14 cell draws over the 16 scroll steps of one tile
            this.ringSlot = 0;
            this.vertSeqIndex = 14;
            for ( int i = 0; i < 16; ++i ) {
                this.vertSteps[ i ] = (byte) this.ringSlot;
            }
            int vertIndex = 0;
            // Visits indices 0, 8, 1, 9, 2, 10 … 6, 14 and adds one to each; past 15 the index
            // drops by 15 while draws remain, and once all 14 are placed it reaches 22 and the
            // loop ends, leaving indices 7 and 15 at 0.
            do {
                if ( this.vertSeqIndex > 0 ) {
                    ++this.vertSteps[ vertIndex ];
                    --this.vertSeqIndex;
                }
                vertIndex += 8;
                if ( vertIndex > 15 && this.vertSeqIndex > 0 ) {
                    vertIndex -= 15;
                }
            } while ( vertIndex < 16 );
            // The horizontal table is built the same way and comes out identical.
            this.ringSlot = 0;
            this.horizSeqIndex = 14;
            for ( int i = 0; i < 16; ++i ) {
                this.horizSteps[ i ] = (byte) this.ringSlot;
            }
            int horizIndex = 0;
            do {
                if ( this.horizSeqIndex > 0 ) {
                    ++this.horizSteps[ horizIndex ];
                    --this.horizSeqIndex;
                }
                horizIndex += 8;
                if ( horizIndex > 15 && this.horizSeqIndex > 0 ) {
                    horizIndex -= 15;
                }
            } while ( horizIndex < 16 );
        } catch ( Exception ex ) {}
    }

    /**
     * Reads the sheet with a single read call, so a short read leaves the remaining bytes 0; a
     * missing resource makes the read throw, which is swallowed with the new 32-byte sheet already
     * in place.
     */
    void loadStampData( final String path )  {
        try {
            System.gc();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream( path );
            MapView.stampSheet = null;
            MapView.stampSheet = new byte[ 32 ];
            resourceAsStream.read( MapView.stampSheet );
            resourceAsStream.close();
            Object o = null;
            System.gc();
        } catch ( Exception ex ){}
    }

    // Copies the tile code of a stamp from the 4-column stamp sheet into a map area
    static void blitStamp( final int tileX, final int tileY, final int width, final int height, final int stamp ) {
        // Every cell in the rectangle receives the one sheet byte at column stampColumn[stamp] and
        // row stampRow[stamp]. For example, stamp 2 reads byte 0 + 7 × 4 = 28. The whole byte
        // is copied, class bits included, so any class set earlier is wiped. That is why callers
        // run fillTiles after a blit, never before. Nothing is range-checked: x past 63 runs into
        // the next row, and the rectangle must stay within the 4096 cells.
        int dest = tileY * 64 + tileX;
        final int stepX = 1;
        final int stepY = 1;
        int rowsLeft = height;
        do {
            int rowStart = dest;
            int colsLeft = width;
            do {
                final int cellStart = dest;
                // The source is recomputed for each cell, so every cell gets the same sheet byte;
                // with stepX and stepY at 1 the two inner loops run once each.
                int src = MapView.stampColumn[ stamp ] + MapView.stampRow[ stamp ] * 4;
                int rowCount = stepY;
                do {
                    // True only when rowsLeft is 0 or less, so height 0 writes nothing; width 0 or
                    // less still writes one cell per row, because the column loop tests colsLeft
                    // after writing.
                    if ( stepY - rowCount >= rowsLeft ) {
                        return;
                    }
                    int colCount = stepX;
                    do {
                        MapView.tileBytes[ dest++ ] = MapView.stampSheet[ src++ ];
                    } while ( --colCount > 0 );
                    dest += 64 - stepX;
                    src += 4 - stepX;
                } while ( --rowCount > 0 );
                dest = cellStart + stepX;
                colsLeft -= stepX;
            } while ( colsLeft > 0 );
            dest = rowStart + stepY * 64;
            rowsLeft -= stepY;
        } while ( rowsLeft > 0 );
    }

    /**
     * Returns GameLogic.randomInt(max − min) + min, so randomRange(5, 9) is randomInt(4) + 5;
     * equal bounds return 0, not min.
     */
    int randomRange( final int min, final int max ) {
        if ( max - min == 0 ) {
            return 0;
        }
        return GameLogic.randomInt( max - min ) + min;
    }

    /**
     * Tries to place room roomCount touching room parent on the side given by direction: 0 left, 1
     * right, 2 below, 3 above. Each candidate is written straight into the room tables and
     * rerolled while overlapsRoom rejects it.
     */
    void buildRoom( final int parent, final int direction ) {
        final int roomCount = MapView.roomCount;
        // The loop allows five tries, but a room is kept only while attempts is still above 0:
        // success on the fourth try leaves 1 and is kept, success on the fifth leaves 0 and is
        // dropped like a failure.
        int attempts = 4;
        MapView.roomParent[ roomCount ] = (byte) parent;
        do {
            // One roll drives both odd sizes: 1 gives width 5, 2 gives height 6, and otherwise the
            // size is a doubled random value, so 7 becomes 14.
            final int randomInt = GameLogic.randomInt( 10 );
            if ( randomInt == 1 ) {
                MapView.roomWidth[ roomCount ] = 5;
            } else {
                MapView.roomWidth[ roomCount ] = this.randomRange( 5, 9 ) << 1;
            }
            if ( randomInt == 2 ) {
                MapView.roomHeight[ roomCount ] = 6;
            } else {
                MapView.roomHeight[ roomCount ] = this.randomRange( 5, 9 ) << 1;
            }
            switch ( direction ) {
                case 0: {
                    // To the left of parent: the new right edge, left + width, lands at parent's
                    // left − 1, touching with no gap; the top is parent's top moved down by
                    // randomInt of a quarter of parent's height.
                    MapView.roomLeft[ roomCount ] = MapView.roomLeft[ parent ] - MapView.roomWidth[ roomCount ] - 1;
                    MapView.roomTop[ roomCount ] = this.randomRange( MapView.roomTop[ parent ], MapView.roomTop[ parent ] + ( MapView.roomHeight[ parent ] >> 2 ) );
                    break;
                }
                case 1: {
                    MapView.roomLeft[ roomCount ] = MapView.roomRight[ parent ] + 1;
                    MapView.roomTop[ roomCount ] = this.randomRange( MapView.roomTop[ parent ], MapView.roomTop[ parent ] + ( MapView.roomHeight[ parent ] >> 2 ) );
                    break;
                }
                case 2: {
                    MapView.roomLeft[ roomCount ] = this.randomRange( MapView.roomLeft[ parent ], MapView.roomLeft[ parent ] + ( MapView.roomWidth[ parent ] >> 2 ) );
                    MapView.roomTop[ roomCount ] = MapView.roomBottom[ parent ] + 1;
                    break;
                }
                case 3: {
                    MapView.roomLeft[ roomCount ] = this.randomRange( MapView.roomLeft[ parent ], MapView.roomLeft[ parent ] + ( MapView.roomWidth[ parent ] >> 2 ) );
                    MapView.roomTop[ roomCount ] = MapView.roomTop[ parent ] - MapView.roomHeight[ roomCount ] - 1;
                    break;
                }
                default:
                    break;
            }
            // Right and bottom are recomputed from the new size on every try, before overlapsRoom
            // reads them.
            MapView.roomRight[ roomCount ] = MapView.roomLeft[ roomCount ] + MapView.roomWidth[ roomCount ];
            MapView.roomBottom[ roomCount ] = MapView.roomTop[ roomCount ] + MapView.roomHeight[ roomCount ];
        } while ( this.overlapsRoom( roomCount ) && --attempts >= 0 );
        // Only a kept room is drawn and joined to its parent, and only then does roomCount grow; a
        // dropped candidate stays at index roomCount and is overwritten by the next call.
        if ( attempts > 0 ) {
            this.decorateRoom( roomCount );
            this.connectRooms( parent, roomCount, direction );
            ++MapView.roomCount;
        }
    }

    /**
     * Rejects a room that reaches outside columns and rows 2..61 or touches any kept room (indices
     * below roomCount); the tests are inclusive, so one shared edge cell counts, while a room
     * built one cell past its parent's edge passes against that parent.
     */
    boolean overlapsRoom( final int room ) {
        if ( MapView.roomLeft[ room ] < 2 || MapView.roomRight[ room ] > 61 || MapView.roomTop[ room ] < 2 || MapView.roomBottom[ room ] > 61 ) {
            return true;
        }
        for ( int i = 0; i < MapView.roomCount; ++i ) {
            if ( MapView.roomLeft[ room ] <= MapView.roomRight[ i ] && MapView.roomTop[ room ] <= MapView.roomBottom[ i ] && MapView.roomRight[ room ] >= MapView.roomLeft[ i ] && MapView.roomBottom[ room ] >= MapView.roomTop[ i ] ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a passage between two touching rooms; direction says where to lies relative to from,
     * as in buildRoom. Each case finds the span the rooms share (max to min), then, when
     * randomInt(100) % 3 is not 0, cuts a narrow opening at a random place in that span, and
     * otherwise opens the whole span.
     */
    void connectRooms( final int from, final int to, final int direction ) {
        final int chance = 3;
        final int none = 0;
        switch ( direction ) {
            // to lies left of from, so the seam is columns roomRight[to] and roomLeft[from], one
            // apart; two-wide stamps cover both at once.
            case 0: {
                final int max = Math.max( MapView.roomTop[ from ], MapView.roomTop[ to ] );
                final int min = Math.min( MapView.roomBottom[ from ], MapView.roomBottom[ to ] );
                if ( GameLogic.randomInt( 100 ) % chance != none ) {
                    // Narrow opening: pos comes from max + 3 to min − 2 and the pieces fill rows
                    // pos − 2 to pos + 2; when randomInt(3) is 0 the middle two rows take stamp 30
                    // with class 4 instead of stamp 2.
                    int pos = this.randomRange( max + 3, min - 2 );
                    blitStamp( MapView.roomRight[ to ], pos - 1, 2, 1, 5 );
                    fillTiles( MapView.roomRight[ to ], pos - 2, 2, 2, (byte) 2 );
                    boolean special = false;
                    if ( GameLogic.randomInt( 3 ) == none ) {
                        special = true;
                        blitStamp( MapView.roomRight[ to ], pos, 2, 2, 30 );
                        fillTiles( MapView.roomRight[ to ], pos, 2, 2, (byte) 4 );
                    } else {
                        blitStamp( MapView.roomRight[ to ], pos, 2, 2, 2 );
                    }
                    blitStamp( MapView.roomRight[ to ], pos + 2, 1, 1, 8 );
                    fillTiles( MapView.roomRight[ to ], pos + 2, 1, 1, (byte) 1 );
                    blitStamp( MapView.roomLeft[ from ], pos + 2, 1, 1, 9 );
                    fillTiles( MapView.roomLeft[ from ], pos + 2, 1, 1, (byte) 1 );
                    // After a stamp-30 middle, the row below gets class 2 across both seam
                    // columns, replacing the class 1 just set on each side.
                    if ( special ) {
                        fillTiles( MapView.roomRight[ to ], pos + 2, 2, 1, (byte) 2 );
                    }
                    blitStamp( MapView.roomRight[ to ], pos - 2, 1, 1, 11 );
                    fillTiles( MapView.roomRight[ to ], pos - 2, 1, 1, (byte) 2 );
                    blitStamp( MapView.roomLeft[ from ], pos - 2, 1, 1, 12 );
                    fillTiles( MapView.roomLeft[ from ], pos - 2, 1, 1, (byte) 2 );
                    break;
                }
                // Whole-span opening: rows max and max + 1 get the top pieces with class 2, rows
                // up to min − 1 get stamp 2, and row min gets stamp 4 with class 1.
                int pos = max;
                blitStamp( MapView.roomRight[ to ], pos, 2, 1, 4 );
                blitStamp( MapView.roomRight[ to ], pos + 1, 2, 1, 5 );
                fillTiles( MapView.roomRight[ to ], pos, 2, 2, (byte) 2 );
                // Where the two tops differ, a corner piece goes on the side of the room that
                // reaches above the shared span; the bottoms are handled the same way below.
                if ( MapView.roomTop[ from ] < MapView.roomTop[ to ] ) {
                    blitStamp( MapView.roomLeft[ from ], MapView.roomTop[ to ], 1, 1, 12 );
                    fillTiles( MapView.roomLeft[ from ], MapView.roomTop[ to ], 1, 1, (byte) 2 );
                } else if ( MapView.roomTop[ from ] > MapView.roomTop[ to ] ) {
                    blitStamp( MapView.roomRight[ to ], MapView.roomTop[ from ], 1, 1, 11 );
                    fillTiles( MapView.roomRight[ to ], MapView.roomTop[ from ], 1, 1, (byte) 2 );
                }
                for ( pos += 2; pos <= min - 1; ++pos ) {
                    blitStamp( MapView.roomRight[ to ], pos, 2, 2, 2 );
                }
                blitStamp( MapView.roomRight[ to ], pos, 2, 1, 4 );
                fillTiles( MapView.roomRight[ to ], pos, 2, 1, (byte) 1 );
                if ( MapView.roomBottom[ from ] < MapView.roomBottom[ to ] ) {
                    blitStamp( MapView.roomRight[ to ], MapView.roomBottom[ from ], 1, 1, 8 );
                    fillTiles( MapView.roomRight[ to ], MapView.roomBottom[ from ], 1, 1, (byte) 1 );
                    break;
                }
                if ( MapView.roomBottom[ from ] > MapView.roomBottom[ to ] ) {
                    blitStamp( MapView.roomLeft[ from ], MapView.roomBottom[ to ], 1, 1, 9 );
                    fillTiles( MapView.roomLeft[ from ], MapView.roomBottom[ to ], 1, 1, (byte) 1 );
                    break;
                }
                break;
            }
            // Same as case 0 with to on the right, so the seam is roomRight[from] and
            // roomLeft[to], and each corner piece moves to the matching room's side.
            case 1: {
                final int max2 = Math.max( MapView.roomTop[ from ], MapView.roomTop[ to ] );
                final int min2 = Math.min( MapView.roomBottom[ from ], MapView.roomBottom[ to ] );
                if ( GameLogic.randomInt( 100 ) % chance != none ) {
                    int pos = this.randomRange( max2 + 3, min2 - 2 );
                    blitStamp( MapView.roomRight[ from ], pos - 2, 2, 1, 4 );
                    blitStamp( MapView.roomRight[ from ], pos - 1, 2, 1, 5 );
                    fillTiles( MapView.roomRight[ from ], pos - 2, 2, 2, (byte) 2 );
                    boolean special = false;
                    if ( GameLogic.randomInt( 3 ) == none ) {
                        special = true;
                        blitStamp( MapView.roomRight[ from ], pos, 2, 2, 30 );
                        fillTiles( MapView.roomRight[ from ], pos, 2, 2, (byte) 4 );
                    } else {
                        blitStamp( MapView.roomRight[ from ], pos, 2, 2, 2 );
                    }
                    blitStamp( MapView.roomRight[ from ], pos + 2, 1, 1, 8 );
                    fillTiles( MapView.roomRight[ from ], pos + 2, 1, 1, (byte) 1 );
                    blitStamp( MapView.roomLeft[ to ], pos + 2, 1, 1, 9 );
                    fillTiles( MapView.roomLeft[ to ], pos + 2, 1, 1, (byte) 1 );
                    if ( special ) {
                        fillTiles( MapView.roomRight[ from ], pos + 2, 2, 1, (byte) 2 );
                    }
                    blitStamp( MapView.roomRight[ from ], pos - 2, 1, 1, 11 );
                    fillTiles( MapView.roomRight[ from ], pos - 2, 1, 1, (byte) 2 );
                    blitStamp( MapView.roomLeft[ to ], pos - 2, 1, 1, 12 );
                    fillTiles( MapView.roomLeft[ to ], pos - 2, 1, 1, (byte) 2 );
                    break;
                }
                int pos = max2;
                blitStamp( MapView.roomRight[ from ], pos, 2, 1, 4 );
                blitStamp( MapView.roomRight[ from ], pos + 1, 2, 1, 5 );
                fillTiles( MapView.roomRight[ from ], pos, 2, 2, (byte) 2 );
                if ( MapView.roomTop[ from ] < MapView.roomTop[ to ] ) {
                    blitStamp( MapView.roomRight[ from ], MapView.roomTop[ to ], 1, 1, 11 );
                    fillTiles( MapView.roomRight[ from ], MapView.roomTop[ to ], 1, 1, (byte) 2 );
                } else if ( MapView.roomTop[ from ] > MapView.roomTop[ to ] ) {
                    blitStamp( MapView.roomLeft[ to ], MapView.roomTop[ from ], 1, 1, 12 );
                    fillTiles( MapView.roomLeft[ to ], MapView.roomTop[ from ], 1, 1, (byte) 2 );
                }
                for ( pos += 2; pos <= min2 - 1; ++pos ) {
                    blitStamp( MapView.roomRight[ from ], pos, 2, 2, 2 );
                }
                blitStamp( MapView.roomRight[ from ], pos, 2, 1, 4 );
                fillTiles( MapView.roomRight[ from ], pos, 2, 1, (byte) 1 );
                if ( MapView.roomBottom[ from ] < MapView.roomBottom[ to ] ) {
                    blitStamp( MapView.roomLeft[ to ], MapView.roomBottom[ from ], 1, 1, 9 );
                    fillTiles( MapView.roomLeft[ to ], MapView.roomBottom[ from ], 1, 1, (byte) 1 );
                    break;
                }
                if ( MapView.roomBottom[ from ] > MapView.roomBottom[ to ] ) {
                    blitStamp( MapView.roomRight[ from ], MapView.roomBottom[ to ], 1, 1, 8 );
                    fillTiles( MapView.roomRight[ from ], MapView.roomBottom[ to ], 1, 1, (byte) 1 );
                    break;
                }
                break;
            }
            // to lies below from: the seam is the three rows from roomBottom[from] down, covering
            // from's bottom row and to's two top rows, and positions run along x over the shared
            // columns.
            case 2: {
                final int max3 = Math.max( MapView.roomLeft[ from ], MapView.roomLeft[ to ] );
                final int min3 = Math.min( MapView.roomRight[ from ], MapView.roomRight[ to ] );
                if ( GameLogic.randomInt( 100 ) % chance != none ) {
                    // Narrow opening four columns wide starting at pos, taken from max + 1 to min
                    // − 5: the middle two columns take stamp 2, or stamp 30 with class 4 when
                    // randomInt(3) is 0, and the outer columns get corner pieces on the first two
                    // rows.
                    int pos = this.randomRange( max3 + 1, min3 - 5 );
                    if ( GameLogic.randomInt( 3 ) == none ) {
                        blitStamp( pos + 1, MapView.roomBottom[ from ], 2, 3, 30 );
                        fillTiles( pos + 1, MapView.roomBottom[ from ], 2, 3, (byte) 4 );
                    } else {
                        blitStamp( pos + 1, MapView.roomBottom[ from ], 2, 3, 2 );
                    }
                    blitStamp( pos, MapView.roomBottom[ from ], 1, 1, 9 );
                    fillTiles( pos, MapView.roomBottom[ from ], 1, 1, (byte) 1 );
                    blitStamp( pos, MapView.roomBottom[ from ] + 1, 1, 1, 12 );
                    fillTiles( pos, MapView.roomBottom[ from ] + 1, 1, 1, (byte) 2 );
                    blitStamp( pos + 3, MapView.roomBottom[ from ], 1, 1, 8 );
                    fillTiles( pos + 3, MapView.roomBottom[ from ], 1, 1, (byte) 1 );
                    blitStamp( pos + 3, MapView.roomBottom[ from ] + 1, 1, 1, 11 );
                    fillTiles( pos + 3, MapView.roomBottom[ from ] + 1, 1, 1, (byte) 2 );
                    break;
                }
                // Whole-span opening: columns max + 1 to min − 1 take stamp 2 on all three rows,
                // end columns max and min take stamp 7 with class 2 on the first two, and corners
                // go where one room's side lies inside the other's span.
                int pos = max3;
                for ( pos = max3 + 1; pos <= min3 - 1; ++pos ) {
                    blitStamp( pos, MapView.roomBottom[ from ], 1, 3, 2 );
                }
                blitStamp( max3, MapView.roomBottom[ from ], 1, 2, 7 );
                fillTiles( max3, MapView.roomBottom[ from ], 1, 2, (byte) 2 );
                if ( MapView.roomLeft[ from ] > MapView.roomLeft[ to ] ) {
                    blitStamp( MapView.roomLeft[ from ], MapView.roomTop[ to ], 1, 1, 12 );
                    fillTiles( MapView.roomLeft[ from ], MapView.roomTop[ to ], 1, 1, (byte) 2 );
                } else if ( MapView.roomLeft[ from ] < MapView.roomLeft[ to ] ) {
                    blitStamp( MapView.roomLeft[ to ], MapView.roomBottom[ from ], 1, 1, 9 );
                    fillTiles( MapView.roomLeft[ to ], MapView.roomBottom[ from ], 1, 1, (byte) 1 );
                }
                blitStamp( min3, MapView.roomBottom[ from ], 1, 2, 7 );
                fillTiles( min3, MapView.roomBottom[ from ], 1, 2, (byte) 2 );
                if ( MapView.roomRight[ from ] < MapView.roomRight[ to ] ) {
                    blitStamp( MapView.roomRight[ from ], MapView.roomTop[ to ], 1, 1, 11 );
                    fillTiles( MapView.roomRight[ from ], MapView.roomTop[ to ], 1, 1, (byte) 2 );
                    break;
                }
                if ( MapView.roomRight[ from ] > MapView.roomRight[ to ] ) {
                    blitStamp( MapView.roomRight[ to ], MapView.roomBottom[ from ], 1, 1, 8 );
                    fillTiles( MapView.roomRight[ to ], MapView.roomBottom[ from ], 1, 1, (byte) 1 );
                    break;
                }
                break;
            }
            // Same as case 2 with to above from, so the seam starts at roomBottom[to] and the two
            // rooms swap roles in every test.
            case 3: {
                final int max4 = Math.max( MapView.roomLeft[ from ], MapView.roomLeft[ to ] );
                final int min4 = Math.min( MapView.roomRight[ from ], MapView.roomRight[ to ] );
                if ( GameLogic.randomInt( 100 ) % chance != none ) {
                    int pos = this.randomRange( max4 + 1, min4 - 5 );
                    if ( GameLogic.randomInt( 3 ) == none ) {
                        blitStamp( pos + 1, MapView.roomBottom[ to ], 2, 3, 30 );
                        fillTiles( pos + 1, MapView.roomBottom[ to ], 2, 3, (byte) 4 );
                    } else {
                        blitStamp( pos + 1, MapView.roomBottom[ to ], 2, 3, 2 );
                    }
                    blitStamp( pos, MapView.roomBottom[ to ], 1, 1, 9 );
                    fillTiles( pos, MapView.roomBottom[ to ], 1, 1, (byte) 1 );
                    blitStamp( pos, MapView.roomBottom[ to ] + 1, 1, 1, 12 );
                    fillTiles( pos, MapView.roomBottom[ to ] + 1, 1, 1, (byte) 2 );
                    blitStamp( pos + 3, MapView.roomBottom[ to ], 1, 1, 8 );
                    fillTiles( pos + 3, MapView.roomBottom[ to ], 1, 1, (byte) 1 );
                    blitStamp( pos + 3, MapView.roomBottom[ to ] + 1, 1, 1, 11 );
                    fillTiles( pos + 3, MapView.roomBottom[ to ] + 1, 1, 1, (byte) 2 );
                    break;
                }
                int pos = max4;
                for ( pos = max4 + 1; pos <= min4 - 1; ++pos ) {
                    blitStamp( pos, MapView.roomBottom[ to ], 1, 3, 2 );
                }
                blitStamp( max4, MapView.roomBottom[ to ], 1, 2, 7 );
                fillTiles( max4, MapView.roomBottom[ to ], 1, 2, (byte) 2 );
                if ( MapView.roomLeft[ to ] > MapView.roomLeft[ from ] ) {
                    blitStamp( MapView.roomLeft[ to ], MapView.roomTop[ from ], 1, 1, 12 );
                    fillTiles( MapView.roomLeft[ to ], MapView.roomTop[ from ], 1, 1, (byte) 2 );
                } else if ( MapView.roomLeft[ to ] < MapView.roomLeft[ from ] ) {
                    blitStamp( MapView.roomLeft[ from ], MapView.roomBottom[ to ], 1, 1, 9 );
                    fillTiles( MapView.roomLeft[ from ], MapView.roomBottom[ to ], 1, 1, (byte) 1 );
                }
                blitStamp( min4, MapView.roomBottom[ to ], 1, 2, 7 );
                fillTiles( min4, MapView.roomBottom[ to ], 1, 2, (byte) 2 );
                if ( MapView.roomRight[ to ] < MapView.roomRight[ from ] ) {
                    blitStamp( MapView.roomRight[ to ], MapView.roomTop[ from ], 1, 1, 11 );
                    fillTiles( MapView.roomRight[ to ], MapView.roomTop[ from ], 1, 1, (byte) 2 );
                    break;
                }
                if ( MapView.roomRight[ to ] > MapView.roomRight[ from ] ) {
                    blitStamp( MapView.roomRight[ from ], MapView.roomBottom[ to ], 1, 1, 8 );
                    fillTiles( MapView.roomRight[ from ], MapView.roomBottom[ to ], 1, 1, (byte) 1 );
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws a room over its rectangle: stamp 2 inside, some random single stamps, a two-row top
     * edge, side columns, a bottom row and four corners. Edges are blitted after the interior so
     * they overwrite it, and each fillTiles comes after its blit because a blit resets the class.
     */
    void decorateRoom( final int room ) {
        // No fillTiles follows the interior blit, so those cells keep the class bits of stamp 2's
        // sheet byte.
        blitStamp( MapView.roomLeft[ room ], MapView.roomTop[ room ], MapView.roomWidth[ room ], MapView.roomHeight[ room ], 2 );
        // Two rounds of three single-cell stamps at offsets randomInt(width − 3) and
        // randomInt(height − 3) from the top-left corner; for width 10 that is randomInt(7).
        for ( int i = 0; i < 2; ++i ) {
            blitStamp( MapView.roomLeft[ room ] + GameLogic.randomInt( MapView.roomWidth[ room ] - 3 ), MapView.roomTop[ room ] + GameLogic.randomInt( MapView.roomHeight[ room ] - 3 ), 1, 1, 3 );
            blitStamp( MapView.roomLeft[ room ] + GameLogic.randomInt( MapView.roomWidth[ room ] - 3 ), MapView.roomTop[ room ] + GameLogic.randomInt( MapView.roomHeight[ room ] - 3 ), 1, 1, 1 );
            blitStamp( MapView.roomLeft[ room ] + GameLogic.randomInt( MapView.roomWidth[ room ] - 3 ), MapView.roomTop[ room ] + GameLogic.randomInt( MapView.roomHeight[ room ] - 3 ), 1, 1, 10 );
        }
        // Top edge: columns left + 1 to right − 1 on two rows, stamp 4 then stamp 5, three stamp-6
        // cells dropped at random on the second row, and class 2 over both rows.
        blitStamp( MapView.roomLeft[ room ] + 1, MapView.roomTop[ room ], MapView.roomWidth[ room ] - 1, 1, 4 );
        blitStamp( MapView.roomLeft[ room ] + 1, MapView.roomTop[ room ] + 1, MapView.roomWidth[ room ] - 1, 1, 5 );
        for ( int i = 0; i < 3; ++i ) {
            blitStamp( MapView.roomLeft[ room ] + 1 + GameLogic.randomInt( MapView.roomWidth[ room ] - 2 ), MapView.roomTop[ room ] + 1, 1, 1, 6 );
        }
        this.fillTiles( MapView.roomLeft[ room ] + 1, MapView.roomTop[ room ], MapView.roomWidth[ room ] - 1, 2, (byte) 2 );
        // Side columns cover rows top + 1 to bottom − 1 with class 2; the bottom row gets class 1,
        // while all four corners get class 2.
        blitStamp( MapView.roomLeft[ room ], MapView.roomTop[ room ] + 1, 1, MapView.roomHeight[ room ] - 1, 7 );
        this.fillTiles( MapView.roomLeft[ room ], MapView.roomTop[ room ] + 1, 1, MapView.roomHeight[ room ] - 1, (byte) 2 );
        blitStamp( MapView.roomRight[ room ], MapView.roomTop[ room ] + 1, 1, MapView.roomHeight[ room ] - 1, 7 );
        this.fillTiles( MapView.roomRight[ room ], MapView.roomTop[ room ] + 1, 1, MapView.roomHeight[ room ] - 1, (byte) 2 );
        blitStamp( MapView.roomLeft[ room ] + 1, MapView.roomBottom[ room ], MapView.roomWidth[ room ] - 1, 1, 4 );
        this.fillTiles( MapView.roomLeft[ room ] + 1, MapView.roomBottom[ room ], MapView.roomWidth[ room ] - 1, 1, (byte) 1 );
        blitStamp( MapView.roomLeft[ room ], MapView.roomTop[ room ], 1, 1, 8 );
        this.fillTiles( MapView.roomLeft[ room ], MapView.roomTop[ room ], 1, 1, (byte) 2 );
        blitStamp( MapView.roomRight[ room ], MapView.roomTop[ room ], 1, 1, 9 );
        this.fillTiles( MapView.roomRight[ room ], MapView.roomTop[ room ], 1, 1, (byte) 2 );
        // Each bottom corner takes its first stamp when randomInt(3) is 0 and the second
        // otherwise.
        if ( GameLogic.randomInt( 3 ) == 0 ) {
            blitStamp( MapView.roomLeft[ room ], MapView.roomBottom[ room ], 1, 1, 13 );
        } else {
            blitStamp( MapView.roomLeft[ room ], MapView.roomBottom[ room ], 1, 1, 11 );
        }
        this.fillTiles( MapView.roomLeft[ room ], MapView.roomBottom[ room ], 1, 1, (byte) 2 );
        if ( GameLogic.randomInt( 3 ) == 0 ) {
            blitStamp( MapView.roomRight[ room ], MapView.roomBottom[ room ], 1, 1, 14 );
        } else {
            blitStamp( MapView.roomRight[ room ], MapView.roomBottom[ room ], 1, 1, 12 );
        }
        this.fillTiles( MapView.roomRight[ room ], MapView.roomBottom[ room ], 1, 1, (byte) 2 );
        // Rooms larger than 8 both ways get, when randomInt(5) is 0, an inner block 4 wide and
        // randomRange(4, 7) high, or the reverse, framed by stamps 15 to 27.
        if ( MapView.roomHeight[ room ] > 8 && MapView.roomWidth[ room ] > 8 && GameLogic.randomInt( 5 ) == 0 ) {
            int innerWidth;
            int innerHeight;
            if ( GameLogic.randomInt( 2 ) == 0 ) {
                innerWidth = 4;
                innerHeight = this.randomRange( 4, 7 );
            } else {
                innerHeight = 4;
                innerWidth = this.randomRange( 4, 7 );
            }
            // The block sits at least one column in from the sides and two rows from top and
            // bottom; its stamps reach innerX + innerWidth and innerY + innerHeight, one cell past
            // its size.
            final int innerX = this.randomRange( MapView.roomLeft[ room ] + 1, MapView.roomRight[ room ] - innerWidth - 1 );
            final int innerY = this.randomRange( MapView.roomTop[ room ] + 2, MapView.roomBottom[ room ] - innerHeight - 2 );
            blitStamp( innerX + 1, innerY + 1, 1, 1, 16 );
            blitStamp( innerX + innerWidth - 1, innerY + 1, 1, 1, 18 );
            blitStamp( innerX + 1, innerY + innerHeight - 1, 1, 1, 19 );
            blitStamp( innerX + innerWidth - 1, innerY + innerHeight - 1, 1, 1, 21 );
            blitStamp( innerX + 2, innerY + 1, innerWidth - 3, 1, 17 );
            blitStamp( innerX + 2, innerY + innerHeight - 1, innerWidth - 3, 1, 20 );
            blitStamp( innerX + 1, innerY + 2, 1, innerHeight - 3, 22 );
            blitStamp( innerX + innerWidth - 1, innerY + 2, 1, innerHeight - 3, 23 );
            blitStamp( innerX + 2, innerY + 2, innerWidth - 3, innerHeight - 3, 15 );
            blitStamp( innerX + 2, innerY, innerWidth - 3, 1, 24 );
            blitStamp( innerX + 2, innerY + innerHeight, innerWidth - 3, 1, 25 );
            blitStamp( innerX, innerY + 2, 1, innerHeight - 3, 26 );
            blitStamp( innerX + innerWidth, innerY + 2, 1, innerHeight - 3, 27 );
            // Class 3 goes on rows innerY and innerY + innerHeight for columns innerX + 1 to
            // innerX + innerWidth − 1, and on the rows between for columns innerX to innerX +
            // innerWidth − 1.
            this.fillTiles( innerX + 1, innerY, innerWidth - 1, 1, (byte) 3 );
            this.fillTiles( innerX, innerY + 1, innerWidth, innerHeight - 1, (byte) 3 );
            this.fillTiles( innerX + 1, innerY + innerHeight, innerWidth - 1, 1, (byte) 3 );
        }
    }

    // Sets the upper three bits of each cell (its tile class); the lower five bits keep the graphic
    public void fillTiles( final int tileX, final int tileY, final int width, final int height, final byte type ) {
        // Walks columns then rows with no bounds check, so the rectangle must lie inside the map;
        // width or height of 0 or less changes nothing.
        for ( int i = tileX; i < tileX + width; ++i ) {
            for ( int j = tileY; j < tileY + height; ++j ) {
                // Clearing the top three bits first makes the call replace the class instead of
                // merging with it; type 0 or any value outside 1..5 leaves class 0. Byte 0x47
                // (class 2, graphic 7) with type 4 becomes 0x87.
                MapView.tileBytes[ j * 64 + i ] &= 0x1F;
                switch ( type ) {
                    case 1: {
                        MapView.tileBytes[ j * 64 + i ] |= 0x20;
                        break;
                    }
                    case 2: {
                        MapView.tileBytes[ j * 64 + i ] |= 0x40;
                        break;
                    }
                    case 3: {
                        MapView.tileBytes[ j * 64 + i ] |= 0x60;
                        break;
                    }
                    case 4: {
                        MapView.tileBytes[ j * 64 + i ] |= (byte) 128;
                        break;
                    }
                    case 5: {
                        MapView.tileBytes[ j * 64 + i ] |= 0xA0;
                    }
                }
            }
        }
    }

    /**
     * Returns the class of the cell under pixel (px, py), dividing each by 16; an index outside
     * the 4096 cells returns 0.
     */
    public static int getTileType(final int px, final int py) {
        final int index = (py >> 4) * 64 + (px >> 4);
        if ( index < 0 || index >= MapView.tileBytes.length ) {
            return 0;
        }
        // The mask works on the sign-extended byte. 0x85, read as -123, gives class 4 normally or
        // class 2 with inTown set.
        return GameLogic.inTown ? ( ( MapView.tileBytes[ index ] & 0xC0 ) >> 6 ) : ( ( MapView.tileBytes[ index ] & 0xE0 ) >> 5 );
    }

    /**
     * Fills the whole map with stamp 0 and class 2, adds rooms until 23 exist or the passes run
     * out, then places start and exit markers. The seed lookup needs GameCanvas.chapter and level
     * inside the ranges seedTable covers.
     */
    public void generateLevel(final int level) {
        this.loadStampData( "/lev0.map" );
        blitStamp( 0, 0, 64, 64, 0 );
        this.fillTiles( 0, 0, 64, 64, (byte) 2 );
        MapView.roomCount = 1;
        GameLogic.rng.setSeed( MapView.seedTable[ ( GameCanvas.chapter - 1 ) * 10 + level - 1 ] );
        // Room 0 is placed without overlapsRoom: its corner comes from randomRange(1, 20) and its
        // sizes from randomRange(5, 16).
        MapView.roomLeft[ 0 ] = this.randomRange( 1, 20 );
        MapView.roomTop[ 0 ] = this.randomRange( 1, 20 );
        MapView.roomWidth[ 0 ] = this.randomRange( 5, 16 );
        MapView.roomHeight[ 0 ] = this.randomRange( 5, 16 );
        MapView.roomRight[ 0 ] = MapView.roomLeft[ 0 ] + MapView.roomWidth[ 0 ];
        MapView.roomBottom[ 0 ] = MapView.roomTop[ 0 ] + MapView.roomHeight[ 0 ];
        this.decorateRoom( 0 );
        // Each pass grows a chain off the newest room, then tries up to 20 times to branch off a
        // random room. The chain halts at 23, but the branch step doesn't check the count, so a
        // 24th room can be added, within the 25 slots.
        int passes = 20;
        do {
            final int chainLength = this.randomRange( 6, 15 );
            for ( int i = 0; i < chainLength && MapView.roomCount != 23; ++i ) {
                this.buildRoom( MapView.roomCount - 1, this.randomRange( 0, 3 ) );
            }
            // Count before branching; the branch loop stops as soon as a call adds a room.
            final int roomCount = MapView.roomCount;
            int tries = 20;
            do {
                this.buildRoom( this.randomRange( 0, MapView.roomCount - 1 ), this.randomRange( 0, 3 ) );
            } while ( MapView.roomCount == roomCount && --tries > 0 );
        } while ( MapView.roomCount < 23 && --passes > 0 );
        // Draws the newest room once more after all connections, over whatever was stamped on its
        // rectangle since.
        this.decorateRoom( MapView.roomCount - 1 );
        boolean found = false;
        // Picks a room from randomRange(0, roomCount − 3) and scans its second row from left + 2
        // for a cell whose class and both neighbours' classes are non-zero; without a match
        // another room is tried, with no limit on retries.
        while ( !found ) {
            final int startRoom = this.randomRange( 0, MapView.roomCount - 3 );
            MapView.startY = MapView.roomTop[ startRoom ] + 1;
            MapView.startX = MapView.roomLeft[ startRoom ] + 2;
            while ( MapView.startX < MapView.roomLeft[ startRoom ] + MapView.roomWidth[ startRoom ] - 2 ) {
                // (b & 0xE0) >> 5 reads the 3-bit class from the sign-extended byte, giving 0..7.
                if ( ( ( MapView.tileBytes[ MapView.startY * 64 + MapView.startX ] & 0xE0 ) >> 5 ) != 0 && ( ( MapView.tileBytes[ MapView.startY * 64 + MapView.startX - 1 ] & 0xE0 ) >> 5 ) != 0 && ( ( MapView.tileBytes[ MapView.startY * 64 + MapView.startX + 1 ] & 0xE0 ) >> 5 ) != 0 ) {
                    found = true;
                    break;
                }
                ++MapView.startX;
            }
        }
        blitStamp( MapView.startX, MapView.startY, 1, 1, 28 );
        // Tile to pixel, one tile back: tile (10, 5) becomes (144, 64).
        MapView.startX = ( MapView.startX << 4 ) - 16;
        MapView.startY = ( MapView.startY << 4 ) - 16;
        // Stage 10 gets no exit marker, and exitX and exitY keep their previous values.
        if ( GameCanvas.stage != 10 ) {
            // The exit goes at left + 4, bottom − 4 of the room given by randomInt(roomCount − 1).
            final int exitRoom = GameLogic.randomInt( MapView.roomCount - 1 );
            MapView.exitX = MapView.roomLeft[ exitRoom ] + 4;
            MapView.exitY = MapView.roomBottom[ exitRoom ] - 4;
            blitStamp( MapView.exitX, MapView.exitY, 1, 1, 29 );
            MapView.exitX = ( MapView.exitX << 4 ) - 16;
            MapView.exitY = ( MapView.exitY << 4 ) - 16;
        }
    }

    /**
     * Swaps in the town sprites, then reads the town layout one byte per cell into map rows 1 to
     * 24, columns 0 to 23; every other cell keeps its old byte.
     */
    public void loadTownMap() {
        try {
            System.gc();
            Dungeon.canvas.releaseSprites();
            Dungeon.canvas.loadTownSprites();
            final InputStream resourceAsStream = this.getClass().getResourceAsStream( "/town.map" );
            for ( int i = 1; i < 25; ++i ) {
                for ( int j = 0; j < 24; ++j ) {
                    // At end of stream read() returns -1, stored as byte 0xFF; any exception is
                    // swallowed, leaving the map partly filled.
                    MapView.tileBytes[ i * 64 + j ] = (byte) resourceAsStream.read();
                }
            }
            resourceAsStream.close();
            Object o = null;
            System.gc();
        } catch ( Exception ex ) {}
    }

    /**
     * Resets all scroll state and draws the 13×13 block whose top-left tile is (tileX, tileY) into
     * buffer slots 0..12 each way. drawCell checks no bounds, so tileX + 12 and tileY + 12 must
     * lie on the map.
     */
    public void initView( final int tileX, final int tileY ) {
        this.ringRowY = 175;
        this.vertBufY = -16;
        this.vertBufY2 = -16;
        this.horizBufX2 = -16;
        this.horizBufX = -16;
        this.vertSeqIndex = 0;
        this.horizSeqIndex = 0;
        this.colScrollProgress = 0;
        this.rowScrollProgress = 0;
        this.topRowDrawn = 0;
        this.bottomRowDrawn = 0;
        this.leftColumnDrawn = 0;
        this.rightColumnDrawn = 0;
        MapView.mapTileX = tileX;
        MapView.mapTileY = tileY;
        this.cellY = 0;
        do {
            this.cellX = 0;
            do {
                this.drawX = this.cellX;
                this.drawY = this.cellY;
                this.drawCell();
                ++this.cellX;
            } while ( this.cellX < 13 );
            ++this.cellY;
        } while ( this.cellY < 13 );
        // The spare column and row are slot 13, and cell (0, 0) sits in slot (0, 0).
        this.ringColumn = 13;
        this.ringRowY = 13;
        this.ringX = 0;
        this.ringY = 0;
        // Piece geometry as if one pixel had already been scrolled each way: one column and row
        // come from the start of the buffer and 223 from the rest, matching the increments of
        // scrollX and scrollY below.
        this.horizWidthRight = 223;
        this.vertHeightBottom = 223;
        this.horizBufX = 207;
        this.vertBufY = 207;
        this.vertHeightTop = 1;
        this.horizWidthLeft = 1;
        this.strip1Shift = 1;
        this.bufRowShift = 224;
        // For tile (3, 2) this gives scrollX 49 and scrollY 33 after the increments.
        this.scrollX = MapView.mapTileX << 4;
        this.scrollY = MapView.mapTileY << 4;
        // For mapTileX 3, wrapOffsetX is 224 − 48 = 176, so map pixel 48 maps to buffer pixel (48
        // + 176) % 224 = 0, the slot the first column was drawn into.
        this.wrapOffsetX = 224 - MapView.mapTileX * 16 % 224;
        this.wrapOffsetY = 224 - MapView.mapTileY * 16 % 224;
        ++this.scrollY;
        ++this.scrollX;
    }

    // Draws the map cell at (cellX, cellY) into the back buffer slot (drawX, drawY)
    public void drawCell() {
        // No bounds check: cellX or cellY may be -1 or 13 only after the caller has checked that
        // the neighbouring map column or row exists.
        final int index = ( this.cellY + MapView.mapTileY ) * 64 + ( this.cellX + MapView.mapTileX );
        int tile = 0;
        // With inTown set, a byte splits into 6 graphic bits and 2 class bits instead of 5 and
        // 3. getTileType uses the same split.
        if ( GameLogic.inTown ) {
            tile = ( MapView.tileBytes[ index ] & 0x3F );
        } else {
            tile = ( MapView.tileBytes[ index ] & 0x1F );
        }
        // Slot to pixel, so slot 5 becomes 80; the clip limits the draw to that one 16×16 slot.
        this.drawX <<= 4;
        this.drawY <<= 4;
        MapView.backGraphics.setClip( this.drawX, this.drawY, 16, 16 );
        if ( !GameLogic.inTown ) {
            // The chapter sheet is 8 tiles wide: graphic 13 is at column 13 & 7 = 5, row 13 >> 3 =
            // 1, so the sheet is drawn 80 left of and 16 above the slot.
            MapView.backGraphics.drawImage( MapView.tileImages[ GameCanvas.chapter - 1 ], this.drawX - ( ( tile & 0x7 ) << 4 ), this.drawY - ( tile >> 3 << 4 ), 0 );
        } else {
            // The town sheet is 7 tiles wide: graphic 13 is at column 13 % 7 = 6, row 13 / 7 = 1.
            MapView.backGraphics.drawImage( MapView.tilesetImage, this.drawX - ( tile % 7 << 4 ), this.drawY - ( tile / 7 << 4 ), 0 );
        }
    }

    /**
     * Redraws one cell at pixel (px, py) after its byte has changed; px & 0xFF0 drops the pixel
     * offset within the tile. With wrapOffsetX = 128, px = 360 lands at (352 + 128) % 224 = 32. It
     * always uses the 5-bit graphic and the chapter sheet, whether or not inTown is set.
     */
    public void drawTileAt( final int px, final int py ) {
        final int index = ( py >> 4 ) * 64 + ( px >> 4 );
        if ( index < 0 || index >= MapView.tileBytes.length ) {
            return;
        }
        final int tile = MapView.tileBytes[ index ] & 0x1F;
        // The buffer position comes from the map pixel and wrapOffsetX alone, without the current
        // scroll offset.
        final int bufX = ( ( px & 0xFF0 ) + this.wrapOffsetX ) % 224;
        final int bufY = ( ( py & 0xFF0 ) + this.wrapOffsetY ) % 224;
        final int relX = ( px - this.scrollX + this.horizWidthLeft ) % 224 & 0xF0;
        final int relY = ( py - this.scrollY + this.vertHeightTop ) % 224 & 0xF0;
        final int clipLeft = bufX;
        final int clipTop = bufY;
        MapView.backGraphics.setClip( clipLeft, clipTop, 16, 16 );
        MapView.backGraphics.drawImage( MapView.tileImages[ GameCanvas.chapter - 1 ], clipLeft - ( ( tile & 0x7 ) << 4 ), clipTop - ( tile >> 3 << 4 ), 0 );
    }

    /**
     * Moves the view one pixel left. While colScrollProgress is 0 or less, each call draws the
     * next vertSteps[vertSeqIndex] cells of the column left of the block into the spare column
     * slot, top to bottom; after 16 calls the tile position and ring indices step back and that
     * column becomes cell column 0.
     */
    public void scrollLeft() {
        // scrollX never goes below -14.
        if ( this.scrollX <= -14 ) {
            return;
        }
        // Both sides share the spare column slot: the left column is drawn only while progress is
        // 0 or less and the right only while it is 0 or more, and progress reaching 0 clears both
        // counts so either side starts again from its first cell.
        if ( MapView.mapTileX > 0 && this.colScrollProgress < 1 && this.leftColumnDrawn < 14 ) {
            this.cellX = -1;
            this.neighborRow = MapView.mapTileY + this.leftColumnDrawn - 1;
            // ringSlot starts at ringY + leftColumnDrawn and is wrapped before each draw: with
            // ringY 12 and 3 cells drawn it starts at 15 and is drawn at slot 1.
            this.ringSlot = this.leftColumnDrawn + this.ringY;
            this.cellY = (byte) this.leftColumnDrawn;
            for ( int i = 0; i < this.vertSteps[ this.vertSeqIndex ]; ++i ) {
                if ( this.leftColumnDrawn < 14 && this.neighborRow < 64 ) {
                    if ( this.ringSlot > 13 ) {
                        this.ringSlot -= 14;
                    }
                    this.drawX = this.ringColumn;
                    this.drawY = this.ringSlot;
                    this.drawCell();
                    ++this.leftColumnDrawn;
                    ++this.neighborRow;
                    ++this.ringSlot;
                    ++this.cellY;
                }
            }
            ++this.vertSeqIndex;
        }
        --this.scrollX;
        --this.colScrollProgress;
        if ( this.colScrollProgress == 0 ) {
            this.leftColumnDrawn = 0;
            this.rightColumnDrawn = 0;
            this.vertSeqIndex = 0;
        }
        // A whole tile: counters reset, and the tile position and both ring indices step back,
        // wrapping 0 to 13.
        if ( this.colScrollProgress < -15 ) {
            this.vertSeqIndex = 0;
            --MapView.mapTileX;
            this.leftColumnDrawn = 0;
            this.rightColumnDrawn = 0;
            this.colScrollProgress = 0;
            --this.ringColumn;
            if ( this.ringColumn < 0 ) {
                this.ringColumn = 13;
            }
            --this.ringX;
            if ( this.ringX < 0 ) {
                this.ringX = 13;
            }
            // A partly drawn row has just shifted one cell right, so its new cell 0 is drawn here
            // and its count grows by one to keep pointing at the next undrawn cell; the other
            // row's count is cleared.
            if ( this.rowScrollProgress != 0 ) {
                if ( this.rowScrollProgress < 0 ) {
                    this.bottomRowDrawn = 0;
                    if ( MapView.mapTileY > 1 ) {
                        this.cellX = 0;
                        this.cellY = -1;
                        this.drawX = this.ringX;
                        this.drawY = this.ringRowY;
                        ++this.topRowDrawn;
                        this.drawCell();
                    }
                } else {
                    this.topRowDrawn = 0;
                    if ( MapView.mapTileY + 13 < 65 ) {
                        this.drawX = this.ringX;
                        this.drawY = this.ringRowY;
                        this.cellX = 0;
                        this.cellY = 13;
                        ++this.bottomRowDrawn;
                        this.drawCell();
                    }
                }
            }
        }
        // The pieces move one pixel right while keeping their sums and offsets; at strip1Shift 0
        // the split is replaced by the same picture split at 224.
        ++this.horizBufX;
        --this.horizWidthLeft;
        ++this.horizWidthRight;
        --this.strip1Shift;
        if ( this.strip1Shift <= 0 ) {
            this.horizBufX = -16;
            this.horizWidthLeft = 224;
            this.horizWidthRight = 0;
            this.strip1Shift = 224;
        }
    }

    /**
     * Mirror of scrollLeft that fills the column just right of the drawn block (cellX 13). It
     * stops at scrollX 816, or at 192 with inTown set.
     */
    public void scrollRight() {
        // 816 is 51 tiles of 16; with inTown set the view stops at 192.
        if ( this.scrollX == 816 ) {
            return;
        }
        if ( GameLogic.inTown && this.scrollX >= 200 - 8 ) {
            return;
        }
        // The right column, cellX 13, is drawn only while mapTileX is under 52 and no left column
        // is in progress.
        if ( MapView.mapTileX < 52 && this.colScrollProgress > -1 && this.rightColumnDrawn < 14 ) {
            this.cellX = 13;
            this.neighborRow = MapView.mapTileY + this.rightColumnDrawn - 1;
            this.ringSlot = this.rightColumnDrawn + this.ringY;
            this.cellY = (byte) this.rightColumnDrawn;
            for ( int i = 0; i < this.vertSteps[ this.vertSeqIndex ]; ++i ) {
                if ( this.rightColumnDrawn < 14 && this.neighborRow < 64 ) {
                    if ( this.ringSlot > 13 ) {
                        this.ringSlot -= 14;
                    }
                    this.drawX = this.ringColumn;
                    this.drawY = this.ringSlot;
                    this.drawCell();
                    ++this.rightColumnDrawn;
                    ++this.neighborRow;
                    ++this.cellY;
                    ++this.ringSlot;
                }
            }
            ++this.vertSeqIndex;
        }
        ++this.scrollX;
        ++this.colScrollProgress;
        if ( this.colScrollProgress == 0 ) {
            this.vertSeqIndex = 0;
            this.leftColumnDrawn = 0;
            this.rightColumnDrawn = 0;
        }
        // A whole tile right: a partly drawn row first gets the cell that would be skipped when
        // every cell shifts one place left, drawn before mapTileX grows and so in old numbering;
        // with 13 or more drawn, old cell 13, the column just entered, is drawn instead. Then
        // position and ring indices step forward, wrapping 13 to 0.
        if ( this.colScrollProgress > 15 ) {
            this.vertSeqIndex = 0;
            if ( this.rowScrollProgress != 0 ) {
                if ( this.rowScrollProgress < 0 ) {
                    this.bottomRowDrawn = 0;
                    if ( MapView.mapTileY > 1 ) {
                        if ( this.topRowDrawn < 13 ) {
                            this.ringSlot = this.topRowDrawn + this.ringX;
                            this.cellX = (byte) this.topRowDrawn;
                        } else {
                            this.ringSlot = 13 + this.ringX;
                            this.cellX = 13;
                        }
                        if ( this.ringSlot > 13 ) {
                            this.ringSlot -= 14;
                        }
                        this.cellY = -1;
                        this.drawX = this.ringSlot;
                        this.drawY = this.ringRowY;
                        this.drawCell();
                    }
                } else {
                    this.topRowDrawn = 0;
                    if ( MapView.mapTileY + 13 < 65 ) {
                        if ( this.bottomRowDrawn < 13 ) {
                            this.ringSlot = this.bottomRowDrawn + this.ringX;
                            this.cellX = (byte) this.bottomRowDrawn;
                        } else {
                            this.ringSlot = 13 + this.ringX;
                            this.cellX = 13;
                        }
                        if ( this.ringSlot > 13 ) {
                            this.ringSlot -= 14;
                        }
                        this.cellY = 13;
                        this.drawX = this.ringSlot;
                        this.drawY = this.ringRowY;
                        this.drawCell();
                    }
                }
            }
            ++MapView.mapTileX;
            this.leftColumnDrawn = 0;
            this.rightColumnDrawn = 0;
            this.colScrollProgress = 0;
            ++this.ringColumn;
            if ( this.ringColumn > 13 ) {
                this.ringColumn = 0;
            }
            ++this.ringX;
            if ( this.ringX > 13 ) {
                this.ringX = 0;
            }
        }
        // The pieces move one pixel left; at strip1Shift 224 the split is replaced by the same
        // picture split at 0.
        --this.horizBufX;
        ++this.horizWidthLeft;
        --this.horizWidthRight;
        ++this.strip1Shift;
        if ( this.strip1Shift >= 224 ) {
            this.horizBufX = 208;
            this.horizWidthLeft = 0;
            this.horizWidthRight = 224;
            this.strip1Shift = 0;
        }
    }

    /**
     * Vertical counterpart of scrollLeft. rowScrollProgress, topRowDrawn and horizSteps take the
     * roles of colScrollProgress, leftColumnDrawn and vertSteps, and the incoming row goes to slot
     * ringRowY.
     */
    public void scrollUp() {
        // scrollY never goes below 0.
        if ( this.scrollY <= 0 ) {
            return;
        }
        // The top row is drawn only while mapTileY is above 1 and covers cellX 0..12; horizSteps
        // adds up to 14, one more than needed, so the last drawing step finds the row complete.
        if ( MapView.mapTileY > 1 && this.rowScrollProgress < 1 && this.topRowDrawn < 13 ) {
            this.cellY = -1;
            this.ringSlot = this.ringX + this.topRowDrawn;
            this.cellX = (byte) this.topRowDrawn;
            for ( int i = 0; i < this.horizSteps[ this.horizSeqIndex ]; ++i ) {
                if ( this.topRowDrawn < 13 ) {
                    if ( this.ringSlot > 13 ) {
                        this.ringSlot -= 14;
                    }
                    this.drawX = this.ringSlot;
                    this.drawY = this.ringRowY;
                    this.drawCell();
                    ++this.topRowDrawn;
                    ++this.ringSlot;
                    ++this.cellX;
                }
            }
            ++this.horizSeqIndex;
        }
        --this.scrollY;
        --this.rowScrollProgress;
        if ( this.rowScrollProgress == 0 ) {
            this.topRowDrawn = 0;
            this.bottomRowDrawn = 0;
            this.horizSeqIndex = 0;
        }
        if ( this.rowScrollProgress < -15 ) {
            this.horizSeqIndex = 0;
            --MapView.mapTileY;
            this.topRowDrawn = 0;
            this.bottomRowDrawn = 0;
            this.rowScrollProgress = 0;
            --this.ringRowY;
            if ( this.ringRowY < 0 ) {
                this.ringRowY = 13;
            }
            --this.ringY;
            if ( this.ringY < 0 ) {
                this.ringY = 13;
            }
            // A partly drawn column has just shifted one cell down, so its new cell 0 is drawn
            // into slot ringY and its count grows by one; the other column's count is cleared.
            if ( this.colScrollProgress != 0 ) {
                if ( this.colScrollProgress < 0 ) {
                    this.rightColumnDrawn = 0;
                    if ( MapView.mapTileX > 0 ) {
                        this.cellY = 0;
                        this.cellX = -1;
                        ++this.leftColumnDrawn;
                        this.drawX = this.ringColumn;
                        this.drawY = this.ringY;
                        this.drawCell();
                    }
                } else {
                    this.leftColumnDrawn = 0;
                    if ( MapView.mapTileX + 13 < 64 ) {
                        this.cellY = 0;
                        this.cellX = 13;
                        ++this.rightColumnDrawn;
                        this.drawX = this.ringColumn;
                        this.drawY = this.ringY;
                        this.drawCell();
                    }
                }
            }
        }
        // These four fields move in lockstep. vertHeightTop + vertHeightBottom stays 224, vertBufY
        // stays 208 - vertHeightTop, and bufRowShift stays 224 × vertHeightTop. At the wrap, vertHeightTop
        // 0 is replaced by the equivalent split at 224.
        ++this.vertBufY;
        --this.vertHeightTop;
        ++this.vertHeightBottom;
        this.bufRowShift -= 224;
        if ( this.bufRowShift <= 0 ) {
            this.vertBufY = -16;
            this.vertHeightTop = 224;
            this.vertHeightBottom = 0;
            this.bufRowShift = 50176;
        }
    }

    /**
     * Stops at scrollY 816, or at 208 with inTown set.
     */
    public void scrollDown() {
        if ( this.scrollY == 816 ) {
            return;
        }
        if ( GameLogic.inTown && this.scrollY >= 224 - 16 ) {
            return;
        }
        // The bottom row, cellY 13, is drawn only while mapTileY is under 55 and no top row is in
        // progress.
        if ( MapView.mapTileY < 55 && this.rowScrollProgress > -1 && this.bottomRowDrawn < 13 ) {
            this.cellY = 13;
            this.ringSlot = this.bottomRowDrawn + this.ringX;
            this.cellX = (byte) this.bottomRowDrawn;
            for ( int i = 0; i < this.horizSteps[ this.horizSeqIndex ]; ++i ) {
                if ( this.bottomRowDrawn < 13 ) {
                    if ( this.ringSlot > 13 ) {
                        this.ringSlot -= 14;
                    }
                    this.drawX = this.ringSlot;
                    this.drawY = this.ringRowY;
                    this.drawCell();
                    ++this.bottomRowDrawn;
                    ++this.cellX;
                    ++this.ringSlot;
                }
            }
            ++this.horizSeqIndex;
        }
        ++this.scrollY;
        ++this.rowScrollProgress;
        if ( this.rowScrollProgress == 0 ) {
            this.horizSeqIndex = 0;
            this.topRowDrawn = 0;
            this.bottomRowDrawn = 0;
        }
        // A whole tile down: as in scrollRight, a partly drawn column gets the cell that would
        // otherwise be skipped, drawn before mapTileY grows; with 13 or more drawn, old cell 13,
        // the row just entered, is drawn instead.
        if ( this.rowScrollProgress > 15 ) {
            if ( this.colScrollProgress != 0 ) {
                if ( this.colScrollProgress < 0 ) {
                    this.rightColumnDrawn = 0;
                    if ( MapView.mapTileX > 0 ) {
                        if ( this.leftColumnDrawn < 13 ) {
                            this.ringSlot = this.leftColumnDrawn + this.ringY;
                            this.cellY = (byte) this.leftColumnDrawn;
                        } else {
                            this.ringSlot = 13 + this.ringY;
                            this.cellY = 13;
                        }
                        if ( this.ringSlot > 13 ) {
                            this.ringSlot -= 14;
                        }
                        this.cellX = -1;
                        this.drawX = this.ringColumn;
                        this.drawY = this.ringSlot;
                        this.drawCell();
                    }
                } else {
                    this.leftColumnDrawn = 0;
                    if ( MapView.mapTileX + 13 < 64 ) {
                        if ( this.rightColumnDrawn < 13 ) {
                            this.ringSlot = this.rightColumnDrawn + this.ringY;
                            this.cellY = (byte) this.rightColumnDrawn;
                        } else {
                            this.ringSlot = 13 + this.ringY;
                            this.cellY = 13;
                        }
                        if ( this.ringSlot > 13 ) {
                            this.ringSlot -= 14;
                        }
                        this.cellX = 13;
                        this.drawX = this.ringColumn;
                        this.drawY = this.ringSlot;
                        this.drawCell();
                    }
                }
            }
            ++MapView.mapTileY;
            this.horizSeqIndex = 0;
            this.topRowDrawn = 0;
            this.bottomRowDrawn = 0;
            this.rowScrollProgress = 0;
            ++this.ringRowY;
            if ( this.ringRowY > 13 ) {
                this.ringRowY = 0;
            }
            ++this.ringY;
            if ( this.ringY > 13 ) {
                this.ringY = 0;
            }
        }
        // The vertical fields move the other way; at 50176, which is 224 × 224, the split is
        // replaced by the same picture split at 0.
        --this.vertBufY;
        ++this.vertHeightTop;
        --this.vertHeightBottom;
        this.bufRowShift += 224;
        if ( this.bufRowShift >= 50176 ) {
            this.vertBufY = 208;
            this.vertHeightTop = 0;
            this.vertHeightBottom = 224;
            this.bufRowShift = 0;
        }
    }

    /**
     * Cuts a piece's right and bottom edges at 176, the visible area; left and top stay as given,
     * so a piece starting past 176 gets a negative size.
     */
    private void setClipRect( final int x, final int y, final int width, final int height ) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = width;
        this.clipH = height;
        if ( this.clipX + this.clipW > 176 ) {
            this.clipW = 176 - this.clipX;
        }
        if ( this.clipY + this.clipH > 176 ) {
            this.clipH = 176 - this.clipY;
        }
    }

    /**
     * Shows the ring as one continuous picture: buffer columns strip1Shift..223 then
     * 0..strip1Shift − 1, and rows vertHeightTop..223 then 0..vertHeightTop − 1, each piece with
     * its own clip. With strip1Shift 101, buffer column 101 lands at x -16, column 223 at 106 and
     * column 0 at horizBufX 107.
     */
    public void paint( final Graphics graphics ) {
        // Upper pieces hold the first vertHeightTop buffer rows and are drawn at vertBufY, below
        // the lower pieces on screen.
        if ( this.vertHeightTop > 0 ) {
            if ( this.horizWidthLeft > 0 ) {
                this.setClipRect( this.horizBufX, this.vertBufY, this.horizWidthLeft, this.vertHeightTop );
                graphics.setClip( this.clipX, this.clipY, this.clipW, this.clipH );
                graphics.drawImage( MapView.backBuffer, this.horizBufX - 0, this.vertBufY - 0, 0 );
            }
            // This piece is shifted left by strip1Shift so that buffer column strip1Shift lands at
            // its left edge.
            if ( this.horizWidthRight > 0 ) {
                this.setClipRect( this.horizBufX2, this.vertBufY, this.horizWidthRight, this.vertHeightTop );
                graphics.setClip( this.clipX, this.clipY, this.clipW, this.clipH );
                graphics.drawImage( MapView.backBuffer, this.horizBufX2 - this.strip1Shift, this.vertBufY - 0, 0 );
            }
        }
        // Lower pieces: bufRowShift is always 224 × vertHeightTop, so bufRowShift / 224 is the
        // buffer row where this strip starts. A piece of zero size is skipped.
        if ( this.vertHeightBottom > 0 ) {
            if ( this.horizWidthLeft > 0 ) {
                this.setClipRect( this.horizBufX, this.vertBufY2, this.horizWidthLeft, this.vertHeightBottom );
                graphics.setClip( this.clipX, this.clipY, this.clipW, this.clipH );
                graphics.drawImage( MapView.backBuffer, this.horizBufX - 0, this.vertBufY2 - this.bufRowShift / 224, 0 );
            }
            if ( this.horizWidthRight > 0 ) {
                this.setClipRect( this.horizBufX2, this.vertBufY2, this.horizWidthRight, this.vertHeightBottom );
                graphics.setClip( this.clipX, this.clipY, this.clipW, this.clipH );
                graphics.drawImage( MapView.backBuffer, this.horizBufX2 - this.strip1Shift, this.vertBufY2 - this.bufRowShift / 224, 0 );
            }
        }
    }

}
