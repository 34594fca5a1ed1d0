/*
 * Builds a bank of two sprite entries in memory. It checks that Sprite reads the second entry
 * field by field, including its PNG image, and consumes exactly that entry. This is done once with
 * a plain stream and once with a stream that returns at most eight bytes per read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SpriteTest {

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes.
	 */
	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** One bank entry as Sprite(InputStream, boolean) reads it. */
	static void entry(ByteArrayOutputStream out, int[] x, int[] dx, int[] dy, int[] w, int[] h, byte[] png) {
		// Layout: a frame count byte, then each sheet x as two little-endian bytes, then one byte
		// per frame for each of dx, dy, w and h, then the PNG length as two little-endian bytes
		// and the PNG itself. write keeps only the low 8 bits, so -2 is stored as 0xFE.
		out.write(x.length);
		for (int i = 0; i < x.length; i++) {
			out.write(x[i] & 0xff);
			out.write(x[i] >> 8);
		}
		for (int i = 0; i < x.length; i++) out.write(dx[i]);
		for (int i = 0; i < x.length; i++) out.write(dy[i]);
		for (int i = 0; i < x.length; i++) out.write(w[i]);
		for (int i = 0; i < x.length; i++) out.write(h[i]);
		out.write(png.length & 0xff);
		out.write(png.length >> 8);
		out.write(png, 0, png.length);
	}

	@Test
	public void readsTheSecondEntryAfterSkippingTheFirst() throws Exception {
		Host.start();
		ByteArrayOutputStream bank = new ByteArrayOutputStream();
		entry(bank, new int[] { 0, 16 }, new int[] { 0, 0 }, new int[] { 0, 0 }, new int[] { 16, 16 },
				new int[] { 16, 16 }, png(32, 16));
		// 300 and 320 need the high byte (300 is stored as 0x2C, 0x01), and the negative offsets
		// check that they are read back signed.
		entry(bank, new int[] { 0, 300, 320 }, new int[] { -2, 3, 0 }, new int[] { 1, -4, 0 },
				new int[] { 10, 20, 30 }, new int[] { 5, 6, 7 }, png(350, 7));
		ByteArrayInputStream in = new ByteArrayInputStream(bank.toByteArray());

		Sprite.skipHeader(in);
		Sprite s = new Sprite(in, true);

		assertEquals(3, s.frameCount);
		assertEquals(300, s.sheetX[1]);
		assertEquals(-2, s.frameOffsetX[0]);
		assertEquals(-4, s.frameOffsetY[1]);
		assertEquals(30, s.widths[2]);
		assertEquals(6, s.heights[1]);
		assertNotNull(s.image);
		assertEquals(350, s.image.getWidth());
		assertEquals(7, s.image.getHeight());
		assertEquals(0, in.available());

		// A stream may hand over fewer bytes than asked for, as resource streams do.
		in = new ByteArrayInputStream(bank.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 8));
			}
		};
		// The PNG is longer than eight bytes, so the image and the final available() of 0 only
		// hold if Sprite keeps reading until each part is complete.
		Sprite.skipHeader(in);
		s = new Sprite(in, true);
		assertEquals(-4, s.frameOffsetY[1]);
		assertEquals(30, s.widths[2]);
		assertNotNull(s.image);
		assertEquals(0, in.available());
	}
}
