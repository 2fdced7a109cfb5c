/*
 * Draws a bordered text box on a 130×130 clip, optionally topped by a green strip holding a title,
 * and loads a shared ammo image and its sprite table. Callers set the width with setMaxWidth,
 * which recomputes textWidth through setText and centres the box horizontally, then call layout to
 * size the body and centre it vertically before paint uses these fields. Every coordinate is
 * derived from originX, originY, textWidth, bodyHeight, headerHeight and footerHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoPanel extends Widget {
    public static Image ammoImage;
    public static byte[] ammoData;

    public int originX;
    public int originY;
    public int textWidth;
    public int bodyHeight;
    public String text;
    public int footerHeight;
    /**
     * One pixel taller than the font when a title is given, otherwise zero, so the header strip is
     * drawn only when this is non-zero.
     */
    public final int headerHeight;

    private int reservedWidth;
    private int availableWidth;
    private int maxWidth;

// a text box with a border
// supports having a text string on a green header strip at the top

    public InfoPanel(int flags, String title) {
        super(flags);

        text = title;
        headerHeight = title == null? 0 : fontHeight + 1;
    }

    public final void setMaxWidth(int width) {
        maxWidth = width;
        setText(text);
        // Shifting binds looser than subtraction, so this halves the leftover width: textWidth 100
        // gives (130 − 100) >> 1 = 15; a box wider than 130 is pinned at 0.
        originX = Math.max(0, 130 - textWidth >> 1);
    }

    public final void setText(String string) {
        text = string;
        if (text != null) {
            // The text width plus one pixel, but never narrower than maxWidth, so a short title
            // still gets the full width.
            textWidth = Math.max(maxWidth, font.stringWidth(text) + 1);
        } else {
            textWidth = maxWidth;
        }
    }

    public final void layout(int height, int footer) {
        // A non-zero footer gets one extra pixel for its separator line.
        footerHeight = footer == 0? 0: footer + 1;
        // Caps the body to fit 130 pixels minus header, footer and two border pixels; with a
        // 13-pixel header, no footer and height 200, bodyHeight = 115 and originY = 13 + ((130 −
        // 115 − 13) >> 1) = 14.
        bodyHeight = Math.min(130 - headerHeight - footerHeight - 2, height);

        if (reservedWidth != 0) {
            // With reservedWidth set, the body is sized and centred within availableWidth instead,
            // below the reserved span.
            bodyHeight = Math.min(bodyHeight, availableWidth - reservedWidth - headerHeight - 2);
            originY = headerHeight + reservedWidth + ((availableWidth - reservedWidth - bodyHeight - headerHeight) >> 1);
        } else
            originY = headerHeight + ((130 - bodyHeight - headerHeight - footerHeight) >> 1);
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, 130, 130);

        g.setColor(0xF7CE00); // border
        // The outer border, two pixels outside the text area on every side, spans header, body and
        // footer.
        g.drawRect(originX - 2, originY - headerHeight - 1 - 1, textWidth + 3, bodyHeight + 1 + 2 + headerHeight + footerHeight);
        g.setColor(0);
        g.drawRect(originX - 1, originY - headerHeight - 1, textWidth + 1, -1 + bodyHeight + 2 + headerHeight + footerHeight);
        if (headerHeight > 0) {
            g.setColor(0x00CD00);
            g.fillRect(originX, originY - headerHeight, textWidth, headerHeight);
            g.setColor(0);
            // Centres the title over the strip; the black line drawn next separates it from the
            // body.
            g.drawString(text, originX + (textWidth - 1 >> 1) + 1, originY - headerHeight, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawLine(originX, originY - 1, originX + textWidth, originY - 1);
        }
        if (footerHeight > 0) {
            g.setColor(0);
            g.drawLine(originX, originY + bodyHeight, originX + textWidth, originY + bodyHeight);
        }
    }

    public static void loadResources() {
        // The null check loads both resources only once; later calls reuse the static fields.
        if (ammoImage == null) {
            ammoImage = loadImage("/ammo.png");
            ammoData = readResource("/ammo.dat");
        }
    }
}
