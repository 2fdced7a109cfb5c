/*
 * Base class for on-screen widgets, also holding the static helpers they share: resource loading,
 * clip save and restore, scrollbar and sprite drawing, backlight and vibration, and 32.32
 * fixed-point maths. Instances hold flags and an update mode, and forward stop and repaint
 * requests to the owning ScreenCanvas, so owner must be set before tick or repaint run. The
 * fixed-point routines build on one another: sinFixed calls cosFixed, asinFixed calls sqrtFixed,
 * and sqrtFixed calls sqrtBits.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
    public static final Font font;
    public static final int fontHeight;
    public static final Random random;

    public long time;
    public int state; // state of this widget (flags)
    private int mode; // update mode; 1 = autostop
    public int nearestDistance = Integer.MAX_VALUE;

    public ScreenCanvas owner;

    public static int clipX, clipY, clipWidth, clipHeight;

    private static boolean lightsSupported;
    static {
        random = new Random();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();

        try {
            // Probing the class by name sets lightsSupported, so setLights only reaches
            // DeviceControl when the class exists.
            Class.forName("com.nokia.mid.ui.DeviceControl");
            lightsSupported = true;
        } catch (Exception e) {
            lightsSupported = false;
        }
    }

    public Widget(int stateFlags) {
        state = stateFlags;
    }

    public Widget(int stateFlags, int updateMode) {
        state = stateFlags;
        mode = updateMode;
    }

    public void render(Graphics g, boolean active) { }
    public boolean handleInput(int code, int action) { return false; }
    public boolean handleError(NetMessage message, Throwable exception) { return false; }
    public void setTimeoutState(int deadline) { }
    public void update() { }

    public void tick() {
        // In mode 1 each tick stops the owner, so the widget runs a single update cycle; other
        // modes leave the owner running.
        if (mode == 1) // Autostop mode
            owner.stop();
    }

    public final void repaint() {
        owner.repaint();
    }

    public static Image loadImage(String path) {
        try {
            try {
                return Image.createImage(path);
            } catch (OutOfMemoryError e) {
				// An out-of-memory failure triggers one garbage collection and one retry; a second
				// OutOfMemoryError propagates.
				ScreenCanvas.collectGarbage(true);
				return Image.createImage(path);
            }
        } catch (IOException e) { // note: catches invalid image data as well
            throw new RuntimeException("Unable to read resource '" + path + "'");
        }
    }

    public static byte[] readResource(String path) {
        InputStream in;
        // The stream comes from the font object's class, so the path is resolved as an absolute
        // resource path.
        if ((in = font.getClass().getResourceAsStream(path)) != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                int c;
                while ((c = in.read()) >= 0) out.write(c);
                return out.toByteArray();

            } catch (IOException e) {
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached for a missing resource or a read error; the finally block has already closed any
        // opened stream.
        throw new RuntimeException("Unable to read resource '" + path + "'");
    }

    public static void drawScrollbar(Graphics g, int x, int y, int height, int top, int visibleItems, int totalItems, int fillColor, int lineColor) {
        // totalItems must be non-zero. With height 50, top 10, visible 5 and total 20, knobTop =
        // 10 × 43 / 20 = 21 and knobHeight = min(10, 50 − 8 − 21) = 10, after which knobTop
        // becomes 25, clear of the arrow rows.
        int knobTop = top * (height - 7) / totalItems;
        int knobHeight = Math.min(visibleItems * (height - 7) / totalItems, height - 8 - knobTop);
        knobTop += 4;

        // body
        g.setColor(fillColor);
        g.fillRect(x, y + knobTop, 5, knobHeight);
        // outline
        g.setColor(lineColor);
        // These six lines draw three-row triangles at the top and bottom ends.
        g.drawLine(x + 2, y,          x + 2, y);
        g.drawLine(x + 1, y + 1,      x + 3, y + 1);
        g.drawLine(x,     y + 2,      x + 4, y + 2);
        g.drawLine(x,     y + height - 3, x + 4, y + height - 3);
        g.drawLine(x + 1, y + height - 2, x + 3, y + height - 2);
        g.drawLine(x + 2, y + height - 1, x + 2, y + height - 1);
    }

    public static void saveClip(Graphics g) {
        // There is a single static slot, so a nested saveClip overwrites the outer one before it
        // is restored.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawSprite(Graphics g, Image model, byte[] data, int sprite, int originX, int originY, int flip, int anchor) {
        // Each sprite is an 8-byte record holding width, height, source x and y as big-endian
        // pairs, then x and y offsets; sprite 3 starts at byte 24.
        sprite <<= 3;
        // For flip 2 the x offset is mirrored around the width with its low bit cleared, minus
        // one.
        originX = flip == 2 ? originX - (data[sprite + 6] + (data[sprite] & 0xFFFFFFFE) - 1) : originX + data[sprite + 6];
        drawRegionSafe(g, model, (data[sprite + 2] << 8) | (data[sprite + 3] & 0xFF), (data[sprite + 4] << 8) | (data[sprite + 5] & 0xFF),
            data[sprite], data[sprite + 1], flip, originX, originY + data[sprite + 7], anchor);
    }

    private static void setBacklight(boolean on) {
        DeviceControl.setLights(0, on ? 100 : 0);
    }

    public static void setLights(boolean on) {
        if (lightsSupported) {
            setBacklight(on);
        }
    }

    public static void vibrate(Display d, int millis) {
        d.vibrate(millis);
    }

    public static void drawRegionSafe(Graphics g, Image m, int x, int y, int w, int h,
                      int r, int x1, int y1, int a) {
        try {
            g.drawRegion(m, x, y, w, h, r, x1, y1, a);
        } catch (IllegalArgumentException e) {
            // regions outside the image are skipped
        }
    }

/*##################################
#     FIXED POINT (32.32)          #
##################################*/

	public static long toFixed(int x)
	{
		// The integer moves into the high 32 bits: 3 becomes 3 << 32.
		return (long) x << 32;
	}

	public static long sqrtFixed(long x)
	{
		// Picks a pre-shift so the root lands in 32.32: 4.0 (2^34) fails the first mask but passes
		// the second, giving sqrtBits(2^50) = 2^25, shifted to 2^33 = 2.0.
		if((x & 0xFFFFFFFFC0000000L) == 0L)
			return sqrtBits(x << 32);
		if((x & 0xFFFFC00000000000L) == 0L)
			return sqrtBits(x << 16) << 8;
		else
			return sqrtBits(x) << 16;
	}

	public static long cosFixed(long x)
	{
		if(x < 0L)
		{
			// The sign is dropped, using the cosine's symmetry, before the argument is reduced by
			// the constant.
			x = -x % 0x6487ed511L;
		} else
		{
			x %= 0x6487ed511L;
		}
		if(x > 0x3243f6a88L)
		{
			x = 0x6487ed511L - x;
		}
		if(x > 0x1921fb544L)
		{
			// Arguments above the second constant are measured from the upper one and the
			// polynomial result is negated, so values range from about −1.0 to 1.0 (1 << 32).
			long squared = (0x3243f6a88L - x) >> 2;
			squared = squared * squared >> 30;
			return -4294967296L - (((((((((squared * 37L >> 27) + 106522L) * squared >> 30) - 5965232L) * squared >> 30)
                + 178956970L) * squared >> 30) - 2147483648L) * squared >> 30);
		} else
		{
			long scaled = x >> 2;
			x = scaled * scaled >> 30;
			return 4294967296L + (((((((((x * 37L >> 27) + 106522L) * x >> 30) - 5965232L) * x >> 30)
                + 178956970L) * x >> 30) - 2147483648L) * x >> 30);
		}
	}

	public static long sinFixed(long x)
	{
		return cosFixed(0x1921fb544L - x);
	}

	public static long asinFixed(long x)
	{
		boolean negative = false;
		if(x < 0L)
		{
			x = -x;
			negative = true;
		}
		// Inputs beyond ±1.0 throw; the sign is stripped first and restored at the end.
		if(x > 0x100000000L) {
			throw new ArithmeticException();
		}
        x = 0x1921fb544L - (sqrtFixed(0x100000000L - x) *
            ((((((((37146496L * x >> 32) - 153569408L) * x >> 32) + 363639936L) * x >> 32)
                - 919657856L) * x >> 32) + 0x1921fb544L >> 2) >> 30);
		if(negative)
		{
			x = -x;
        }
		return x;
	}

	public static int toInt(long x)
	{
		if(x < 0L) {
			// Adds 0.5 to non-negative values and just under 0.5 to negative ones, so halves round
			// away from zero: 2.5 gives 3, −2.5 gives −3.
			x += 2147483647L;
		} else {
			x += 2147483648L;
		}
		return (int) (x >> 32);
	}

	private static long sqrtBits(long x)
	{
		if(x < 0L) {
			throw new ArithmeticException("negative FP");
		}
		long root = 0L;
		long bit;
		// Bit-by-bit integer square root returning the floor; the starting power of four is 2^30
		// for inputs below 2^32 and 2^62 otherwise.
		for(bit = x < 0x100000000L ? 0x40000000L : 0x4000000000000000L; bit != 0L;)
		{
			long trial = root + bit;
			if(x >= trial)
			{
				x -= trial;
				root = trial + bit;
			}
			root >>= 1;
			bit >>= 2;
		}

		return root;
	}
}
