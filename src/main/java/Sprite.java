/*
 * Loads a sprite sheet with per-frame rectangles from a stream and draws one frame at a time by
 * clipping the decoded image. The constructor reads the record, decodes the image and drops the
 * raw bytes; skipHeader steps over a record in the same layout. drawFrame draws the current frame
 * whole, while drawAvoidingTiles asks MapView for the tile types under the frame's bottom edge and
 * holds back the lower strip that lies over tiles of type 1 or 2.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public int frameCount;
	/**
	 * Per frame, sheetX is the frame's left column in the image, widths and heights its size (0 to
	 * 255), and frameOffsetX and frameOffsetY a signed offset from x and y.
	 */
	public short[] sheetX;
	public short[] widths;
	public short[] heights;
	public byte[] frameOffsetX;
	public byte[] frameOffsetY;
	int index = 0;
	public short imageSize;
	public byte[] imageData;
	public Image image;
	public int frame;
	public int x, y;
	public static boolean flag = false;

	public static void skipHeader(InputStream is) {
		try {
			// A record is a frame count, 6 bytes per frame (2 for sheetX, 1 each for the two
			// offsets and the two sizes), then a 2-byte little-endian image length and the image;
			// this skips all of it.
			is.skip(is.read() * 6);
			int blockLength = is.read();
			blockLength += is.read() << 8;
			is.skip((short) blockLength);
		} catch (Exception e) {
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Sprite(InputStream is, boolean closeStream) {
		try {
			System.gc();
			// The do-while loops need at least one frame: a count of 0 throws on sheetX[0], and
			// the catch leaves image null.
			this.frameCount = is.read();
			this.sheetX = new short[this.frameCount];
			this.widths = new short[this.frameCount];
			this.heights = new short[this.frameCount];
			this.frameOffsetX = new byte[this.frameCount];
			this.frameOffsetY = new byte[this.frameCount];

			this.index = 0;
			do {
				this.sheetX[this.index] = (short) (is.read() + (is.read() << 8));
			} while (++this.index < this.frameCount);
			new DataInputStream(is).readFully(this.frameOffsetX);
			new DataInputStream(is).readFully(this.frameOffsetY);
			this.index = 0;
			do {
				this.widths[this.index] = (short) is.read();
			} while (++this.index < this.frameCount);
			this.index = 0;
			do {
				this.heights[this.index] = (short) is.read();
			} while (++this.index < this.frameCount);
			// The length is cast to short, so it must stay under 32768 for the array to be made.
			this.imageSize = (short) (is.read() + (is.read() << 8));
			this.imageData = new byte[this.imageSize];
			new DataInputStream(is).readFully(this.imageData);
			// Only when closeStream is set does the constructor close the stream. Otherwise the stream
			// stays open at the byte after the image.
			if (closeStream) {
				try {
					is.close();
					is = null;
				} catch (Exception e) {
				}
			}
			System.gc();
			this.image = Image.createImage(this.imageData, 0,
					this.imageData.length);
			this.imageData = null;

		} catch (Exception e) {
		}
	}

	public void drawFrame(Graphics g) {
		// The clip shows only this frame's rectangle, and the sheet is shifted left by sheetX so
		// that frame lands in it: with x 50, sheetX 32 and width 16 the sheet is drawn at 18, and
		// columns 32 to 47 appear at 50 to 65.
		int x = this.x + this.frameOffsetX[this.frame];
		int y = this.y + this.frameOffsetY[this.frame];
		g.setClip(x, y, this.widths[this.frame], this.heights[this.frame]);

		g.drawImage(this.image, x - this.sheetX[this.frame], y, 20);
		g.setClip(0, 0, 176, 204);
	}

	public boolean setClipIfVisible(Graphics g, int x, int y, int cw, int ch) {
		// Rejects empty rectangles and those wholly left of or above 0 or starting past 176 on
		// either axis; otherwise it sets the clip.
		if (x > 176 || y > 176 || x + cw <= 0 || y + ch <= 0 || cw <= 0
				|| ch <= 0) {
			return false;
		} else {
			g.setClip(x, y, cw, ch);
			return true;
		}
	}

	public void drawAvoidingTiles(Graphics g) {
		try {
			int xOff = this.x + this.frameOffsetX[this.frame];
			int yOff = this.y + this.frameOffsetY[this.frame];
			// Screen positions become map positions by adding viewX or viewY and 16; bmY is the
			// row just below the frame.
			int bmY = yOff + GameLogic.viewY + this.heights[this.frame] + 16;
			int bmXLeft = xOff + GameLogic.viewX + 16;
			int bmXRight = xOff + GameLogic.viewX + this.widths[this.frame]
					+ 16;

			int leftTile = MapView.getTileType(bmXLeft, bmY);
			int rightTile = MapView.getTileType(bmXRight, bmY);
			// These sample one tile in from each side along that row; for frames narrower than 16
			// the opposite corner is sampled instead.
			int innerLeftTile = bmXRight < bmXLeft + 16 ? MapView.getTileType(
					bmXRight, bmY) : MapView.getTileType(bmXLeft + 16, bmY);
			int innerRightTile = bmXLeft > bmXRight - 16 ? MapView.getTileType(bmXLeft,
					bmY) : MapView.getTileType(bmXRight - 16, bmY);
			MapView.getTileType(bmXLeft, bmY - 16);
			MapView.getTileType(bmXRight, bmY - 16);
			int lowerSkip = -1;

			// Any type 2 tile holds back 16 more pixels, otherwise any type 1 holds back none
			// extra; with neither, the whole frame is drawn.
			if (leftTile == 2 || rightTile == 2 || innerLeftTile == 2 || innerRightTile == 2) {
				lowerSkip = 16;
			} else if (leftTile == 1 || rightTile == 1 || innerLeftTile == 1 || innerRightTile == 1) {
				lowerSkip = 0;
			}

			if (lowerSkip < 0) {
				if (setClipIfVisible(g, xOff, yOff, this.widths[this.frame],
						this.heights[this.frame])) {
					g.drawImage(this.image, xOff - this.sheetX[this.frame],
							yOff, 20);
				}
				g.setClip(0, 0, 176, 204);
				return;
			}

			// The upper part is the height minus lowerSkip minus how far the bottom reaches into
			// its 16-pixel tile row: with height 24, bottom at map y 37 (37 & 15 = 5) and
			// lowerSkip 16, only the top 3 rows are drawn.
			if (setClipIfVisible(
					g,
					xOff,
					yOff,
					this.widths[this.frame],
					this.heights[this.frame]
							- lowerSkip
							- (yOff + GameLogic.viewY + this.heights[this.frame] & 15))) {
				g.drawImage(this.image, xOff - this.sheetX[this.frame], yOff,
						20);
			}

			// If every sampled tile is outside types 0, 3, 4 and 5, the lower strip stays hidden.
			if (leftTile != 0 && innerLeftTile != 0 && innerRightTile != 0 && rightTile != 0
					&& leftTile != 3 && innerLeftTile != 3 && innerRightTile != 3 && rightTile != 3
					&& leftTile != 4 && innerLeftTile != 4 && innerRightTile != 4 && rightTile != 4
					&& leftTile != 5 && innerLeftTile != 5 && innerRightTile != 5 && rightTile != 5) {
				return;
			}

			// The lower strip, (bottom & 15) + lowerSkip high, is drawn only over columns free of
			// types 1 and 2; with the left corner free it is drawn only when the right corner is
			// blocked, and it stops at the right tile column, or one tile sooner when the
			// inner-right tile is blocked too.
			if (leftTile != 1 && leftTile != 2) {

				if (rightTile == 1 || rightTile == 2) {

					if (innerRightTile != 1 && innerRightTile != 2) {
						if (setClipIfVisible(
								g,
								xOff,
								yOff
										+ this.heights[this.frame]
										- (yOff + GameLogic.viewY
												+ this.heights[this.frame] & 15)
										- lowerSkip,
								this.widths[this.frame]
										- (xOff + GameLogic.viewX
												+ this.widths[this.frame] & 15),
								(yOff + GameLogic.viewY + this.heights[this.frame] & 15)
										+ lowerSkip)) {
							g.drawImage(this.image, xOff - this.sheetX[this.frame],
									yOff, 20);
						}
					} else if (setClipIfVisible(
							g,
							xOff,
							yOff
									+ this.heights[this.frame]
									- (yOff + GameLogic.viewY
											+ this.heights[this.frame] & 15)
									- lowerSkip,
							this.widths[this.frame] - 16
									- (xOff + GameLogic.viewX
											+ this.widths[this.frame] & 15),
							(yOff + GameLogic.viewY + this.heights[this.frame] & 15)
									+ lowerSkip)) {
						g.drawImage(this.image, xOff - this.sheetX[this.frame],
								yOff, 20);
					}
				}

			} else if (innerLeftTile != 1 && innerLeftTile != 2) {
				if (setClipIfVisible(
						g,
						xOff + (16 - (xOff + GameLogic.viewX & 15)),
						yOff
								+ this.heights[this.frame]
								- (yOff + GameLogic.viewY
										+ this.heights[this.frame] & 15)
								- lowerSkip,
						this.widths[this.frame] - 16
								+ (xOff + GameLogic.viewX & 15),
						(yOff + GameLogic.viewY + this.heights[this.frame] & 15)
								+ lowerSkip)) {
					g.drawImage(this.image, xOff - this.sheetX[this.frame],
							yOff, 20);
				}
			} else if (setClipIfVisible(
					g,
					xOff + 16 + (16 - (xOff + GameLogic.viewX & 15)),
					yOff
							+ this.heights[this.frame]
							- (yOff + GameLogic.viewY
									+ this.heights[this.frame] & 15)
							- lowerSkip,
					this.widths[this.frame] - 32
							+ (xOff + GameLogic.viewX & 15),
					(yOff + GameLogic.viewY + this.heights[this.frame] & 15)
							+ lowerSkip)) {
				g.drawImage(this.image, xOff - this.sheetX[this.frame],
						yOff, 20);
			}

		} catch (Exception e) {
		}
	}
}
