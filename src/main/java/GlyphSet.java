import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of paletted frames: every picture of the game (.mbi) and the glyphs of a font (the part
 * of a .fnt after its character table). The layout, all big-endian as DataInputStream reads it:
 * short frame count; short palette size, then that many ARGB ints; then per frame a short width,
 * a short height and width * height bytes, each a palette index, row by row. Palette entry 0 is
 * transparent by convention (its ARGB value is 0). The palette can be swapped between draws, so
 * frames keep their indices and are turned into ARGB only when drawn.
 */
public final class GlyphSet
{
	// The ARGB palette shared by all the frames
	private int[] palette;
	// The frame sizes and their palette indices
	private int[] widths, heights;
	private byte[][] pixels;

	// Loads a picture from a resource
	public GlyphSet(String resource) throws Exception
	{
		DataInputStream dis = DeviceUtil.openResource(resource);
		read(dis);
		dis.close();
	}
	// BattleScene passes 0 for stage art and 2 for the mirrored unit and hit sprites; drawFrame
	// mirrors any set on demand, so the value is accepted and not needed.
	public GlyphSet(String resource, int flags) throws Exception {this(resource);}
	// Reads a set from the rest of a stream (a font's glyphs)
	public GlyphSet(DataInputStream dis) throws Exception {read(dis);}

	private void read(DataInputStream dis) throws Exception
	{
		int count = dis.readShort();
		palette = new int[dis.readShort()];
		for (int i = 0; i < palette.length; ++i) palette[i] = dis.readInt();
		widths = new int[count];
		heights = new int[count];
		pixels = new byte[count][];
		for (int i = 0; i < count; ++i)
		{
			widths[i] = dis.readShort();
			heights[i] = dis.readShort();
			dis.readFully(pixels[i] = new byte[widths[i] * heights[i]]);
		}
	}

	// Draws frame 0
	public final void drawFrame(Graphics g, int x, int y, int anchor, int transform) {drawFrame(g, 0, x, y, anchor, transform);}
	/**
	 * Draws a frame at x, y placed by a MIDP Graphics anchor (0 counts as TOP|LEFT). Transform 2
	 * (Sprite.TRANS_MIRROR) mirrors it horizontally.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform)
	{
		int w = widths[frame], h = heights[frame];
		byte[] src = pixels[frame];
		if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0) x -= w;
		if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
		int[] argb = new int[w * h];
		for (int row = 0, i = 0; row < h; ++row)
			for (int col = 0; col < w; ++col, ++i)
				argb[transform == 2 ? row * w + w - 1 - col : i] = palette[src[i] & 0xFF];
		// An RGB image rather than drawRGB: the host's drawRGB ignores the clip and the alpha
		g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final int getWidth() {return widths[0];}
	public final int getWidth(int frame) {return widths[frame];}
	public final int getHeight() {return heights[0];}
	public final int getHeight(int frame) {return heights[frame];}
	public final int getFrameCount() {return widths.length;}

	public final int[] getPalette() {return palette;}
	public final void setPalette(int[] argb) {palette = argb;}

	// Drops the pixels
	public final void release() {pixels = null;}
}
