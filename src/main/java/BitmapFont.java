import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Bitmap font: glyphs cut from one image strip; characters it lacks are drawn with the fallback Font.
// Metrics data: unsigned short count, then for each glyph its char, its x in the strip and its width
// (unsigned shorts). spacing is added after each bitmap glyph; colour -1 draws the fallback text in
// the Graphics' current colour.
public class BitmapFont
{
    private final Image glyphs;
    private final Font fallback;
    private final int spacing;
    private final int colour;
    private char[] chars = new char[0];
    private int[] glyphX;
    private int[] glyphWidth;

    public BitmapFont(Image glyphs, DataInputStream metrics, Font fallback, int spacing, int colour)
    {
        this.glyphs = glyphs;
        this.fallback = fallback;
        this.spacing = spacing;
        this.colour = colour;
        if (glyphs == null || metrics == null)
            return;
        try
        {
            int count = metrics.readUnsignedShort();
            char[] read = new char[count];
            glyphX = new int[count];
            glyphWidth = new int[count];
            for (int idx = 0; idx < count; idx++)
            {
                read[idx] = metrics.readChar();
                glyphX[idx] = metrics.readUnsignedShort();
                glyphWidth[idx] = metrics.readUnsignedShort();
            }
            chars = read;
            metrics.close();
        }
        catch (IOException exception) { }
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        int width = stringWidth(s);
        int height = getHeight();
        if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        else if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        int oldColour = g.getColor();
        Font oldFont = g.getFont();
        if (colour != -1)
            g.setColor(colour);
        g.setFont(fallback);
        walk(g, s, x, y);
        g.setColor(oldColour);
        g.setFont(oldFont);
    }

    // Line height: glyphs and fallback text both stand on the bottom of the line
    public int getHeight()
    {
        return Math.max(getGlyphHeight(), fallback.getHeight());
    }

    public int getGlyphHeight()
    {
        return chars.length > 0 ? glyphs.getHeight() : fallback.getHeight();
    }

    public int numberWidth(int number)
    {
        return stringWidth(String.valueOf(number));
    }

    public int stringWidth(String s)
    {
        return walk(null, s, 0, 0);
    }

    // Draws s from the top-left x, y when g is given; returns its width
    private int walk(Graphics g, String s, int x, int y)
    {
        int start = x;
        int bottom = y + getHeight();
        int length = s.length();
        for (int idx = 0; idx < length;)
        {
            int glyph = find(s.charAt(idx));
            if (glyph >= 0)
            {
                if (g != null)
                    g.drawRegion(glyphs, glyphX[glyph], 0, glyphWidth[glyph], glyphs.getHeight(), Sprite.TRANS_NONE,
                        x, bottom - glyphs.getHeight(), Graphics.TOP | Graphics.LEFT);
                x += glyphWidth[glyph] + spacing;
                idx++;
            }
            else
            {
                int end = idx + 1;
                while (end < length && find(s.charAt(end)) < 0)
                    end++;
                if (g != null)
                    g.drawSubstring(s, idx, end - idx, x, bottom - fallback.getHeight(), Graphics.TOP | Graphics.LEFT);
                x += fallback.substringWidth(s, idx, end - idx);
                idx = end;
            }
        }
        return x - start;
    }

    private int find(char ch)
    {
        for (int idx = 0; idx < chars.length; idx++)
            if (chars[idx] == ch)
                return idx;
        return -1;
    }
}
