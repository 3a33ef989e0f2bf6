import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A UI panel: type 0 a menu of buttons, 1 a page of text/image cells, 2 a popup (a framed box).
// Rows are set by index; unset rows stay empty and focus skips them. Style bits: 1 centres the
// title and rows vertically, 2 centres text lines horizontally (titles, buttons and images are
// always centred). A panel in the label font c_3 paints no background: it is drawn over the
// caller's own drawing.
public class l
{
    private static final int GAP = 3;
    private static final int MARGIN = 10;
    private static final int INSET = 6;
    private static final int BACKGROUND = 0x2f8fd4;
    private static final int BACKGROUND_LINE = 0x3898dc;
    private static final int BOX = 0x203c70;
    private static final int BOX_BORDER = 0xa0c8ff;
    // colour of text in a font without its own colour (c_3)
    private static final int INK = 0x102040;
    private static final int UNSET = -1;
    private static final int BUTTON = 0;
    private static final int CELL = 1;

    public static b b_3;
    public static b c_3;
    // title bar, popup frame corner, focus mark, lock mark, scroll-up and scroll-down arrows
    public static a a_4;
    public static a b_2;
    public static a c;
    public static a d_2;
    public static a e;
    public static a f_3;
    // the game key held down (0 none); it repeats scroll steps on pages with a set
    public static int d_4;

    // ms between repeated scroll steps while up or down is held; 0: one step a press
    public int a;
    // 1: a full panel first paints the common background; 0: it fills its area with black
    public int b_4 = 1;
    public int c_4;
    public b d_3 = b_3;
    public int e_2 = -1;

    private int type;
    private int style;
    private String title;
    private Image titleImage;
    private a titleSprite;
    private boolean titleBar;
    private int[] kinds;
    private String[] texts;
    private Image[][] images;
    private a[] backgrounds;
    private int[] actions;
    private String[][] options;
    private int[] values;
    private boolean[] locked;
    private int[] commandIds = new int[4];
    private int[] commandSides = new int[4];
    private int commandCount;

    // layout of b(w, h); rows are placed from listY, scrolled by scroll
    private String[][] lines;
    private int[] rowY;
    private int[] rowHeight;
    private int width;
    private int view;
    private int titleY;
    private int titleHeight;
    private int listY;
    private int listHeight;
    private int contentHeight;
    private int scroll;
    private int[] result;
    private int repeatTime;

    public static void a(b font, b labelFont)
    {
        b_3 = font;
        c_3 = labelFont;
    }

    // The common background, over the whole screen
    public static void a(Graphics g)
    {
        int w = d.e();
        int h = d.a();
        g.setClip(0, 0, w, h);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, h);
        g.setColor(BACKGROUND_LINE);
        for (int y = 0; y < h; y += 4)
            g.drawLine(0, y, w, y);
    }

    public static String[] wrapText(String text, Font font, int width)
    {
        return wrap(text, null, font, width);
    }

    // Splits at spaces and newlines into lines no wider than width (a longer word is cut)
    private static String[] wrap(String text, b font, Font systemFont, int width)
    {
        Vector out = new Vector();
        int length = text == null ? 0 : text.length();
        int pos = 0;
        while (pos < length)
        {
            int end = pos;
            int cut = -1;
            int lineWidth = 0;
            while (end < length && text.charAt(end) != '\n')
            {
                char ch = text.charAt(end);
                if (ch == ' ')
                    cut = end;
                lineWidth += font != null ? font.a(String.valueOf(ch)) : systemFont.charWidth(ch);
                if (lineWidth > width && end > pos)
                    break;
                end++;
            }
            if (end < length && text.charAt(end) != '\n' && cut > pos)
                end = cut;
            out.addElement(text.substring(pos, end));
            pos = end;
            if (pos < length && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n'))
                pos++;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    public void a(int type, int rows, int style)
    {
        this.type = type;
        this.style = style;
        title = null;
        titleImage = null;
        titleSprite = null;
        kinds = new int[rows];
        for (int row = 0; row < rows; row++)
            kinds[row] = UNSET;
        texts = new String[rows];
        images = new Image[rows][];
        backgrounds = new a[rows];
        actions = new int[rows];
        options = new String[rows][];
        values = new int[rows];
        locked = new boolean[rows];
        commandCount = 0;
        rowY = null;
        e_2 = -1;
        scroll = 0;
        result = null;
    }

    public void a(String text, Image icon)
    {
        title = text;
        titleImage = icon;
        titleSprite = null;
        titleBar = true;
    }

    // bare 1: the sprite stands alone, 0: it sits on the title bar
    public void a(String text, a sprite, int bare)
    {
        title = text;
        titleImage = null;
        titleSprite = sprite;
        titleBar = bare == 0;
    }

    public void a(int row, int kind, String text, Image[] cellImages, int action)
    {
        set(row, kind, text, cellImages, null, action);
    }

    public void a(int row, int kind, String text, a background, int action)
    {
        set(row, kind, text, null, background, action);
    }

    // A choice button: shows label and option; left, right and fire change the value
    public void a(int row, String label, a background, String[] choices, Image[] choiceIcons, int action)
    {
        set(row, BUTTON, label, null, background, action);
        options[row] = choices;
    }

    private void set(int row, int kind, String text, Image[] cellImages, a background, int action)
    {
        kinds[row] = kind;
        texts[row] = text;
        images[row] = cellImages;
        backgrounds[row] = background;
        actions[row] = action;
        options[row] = null;
    }

    public void e(int row, int value)
    {
        values[row] = value;
    }

    public int a_5(int row)
    {
        return values[row];
    }

    public void d(int row, int lock)
    {
        locked[row] = lock == 1;
    }

    public void a(int commandId, int side)
    {
        if (commandCount == commandIds.length)
            return;
        commandIds[commandCount] = commandId;
        commandSides[commandCount++] = side;
    }

    // Shows the panel: its commands on the soft-key bar
    public void a()
    {
        d.b_3();
        for (int idx = 0; idx < commandCount; idx++)
            d.b(commandIds[idx], commandSides[idx]);
    }

    // Resets the panel before it opens: focus on the first usable button, scrolled to the top
    public void b()
    {
        e_2 = firstButton();
        scroll = 0;
        result = null;
        showFocus();
    }

    public void b(int w, int h)
    {
        width = w;
        c_4 = h;
        int lineHeight = d_3.a();
        int inset = type == 2 ? INSET : 0;
        view = type == 2 ? h : Math.min(h, d.a() - d.c());
        int rows = kinds.length;
        lines = new String[rows][];
        rowY = new int[rows];
        rowHeight = new int[rows];
        contentHeight = 0;
        for (int row = 0; row < rows; row++)
        {
            int height;
            if (kinds[row] == BUTTON)
            {
                height = Math.max(backgrounds[row] == null ? 0 : backgrounds[row].e(), lineHeight + 4);
            }
            else if (kinds[row] == CELL)
            {
                lines[row] = wrap(texts[row], d_3, null, w - 2 * (inset + MARGIN));
                int imageHeight = imagesHeight(images[row]);
                height = imageHeight + lines[row].length * lineHeight;
                if (imageHeight > 0 && lines[row].length > 0)
                    height += GAP;
            }
            else
            {
                continue;
            }
            if (contentHeight > 0)
                contentHeight += GAP;
            rowY[row] = contentHeight;
            rowHeight[row] = height;
            contentHeight += height;
        }
        titleHeight = 0;
        if (titleSprite != null)
            titleHeight = titleSprite.e() + 4;
        if (title != null || titleImage != null)
            titleHeight = Math.max(titleHeight, Math.max(lineHeight, titleImage == null ? 0 : titleImage.getHeight()) + 4);
        if (titleHeight > 0 && titleBar && a_4 != null)
            titleHeight = Math.max(titleHeight, a_4.e());
        int area = view - 2 * inset;
        int block = titleHeight + (titleHeight > 0 && contentHeight > 0 ? GAP : 0) + contentHeight;
        titleY = inset;
        if ((style & 1) != 0 && block < area)
            titleY += (area - block) / 2;
        listY = titleY + block - contentHeight;
        listHeight = inset + area - listY;
        if (e_2 < 0 || e_2 >= rows || kinds[e_2] != BUTTON)
            e_2 = firstButton();
        scroll = 0;
        showFocus();
    }

    private static int imagesHeight(Image[] cellImages)
    {
        int height = 0;
        for (int idx = 0; cellImages != null && idx < cellImages.length; idx++)
            if (cellImages[idx] != null)
                height = Math.max(height, cellImages[idx].getHeight());
        return height;
    }

    // The first unlocked button, else the first button, else -1
    private int firstButton()
    {
        int first = -1;
        for (int row = kinds.length - 1; row >= 0; row--)
            if (kinds[row] == BUTTON && (!locked[row] || first < 0 || locked[first]))
                first = row;
        return first;
    }

    // Scrolls so that the focused button is in view
    private void showFocus()
    {
        if (rowY == null || e_2 < 0)
            return;
        if (rowY[e_2] < scroll)
            scroll = rowY[e_2];
        if (rowY[e_2] + rowHeight[e_2] > scroll + listHeight)
            scroll = rowY[e_2] + rowHeight[e_2] - listHeight;
        scrollBy(0);
    }

    private void scrollBy(int delta)
    {
        scroll = Math.max(0, Math.min(scroll + delta, contentHeight - listHeight));
    }

    // Up (-1) or down (1): moves the focus between buttons, wrapping, or scrolls a page
    private void step(int direction)
    {
        if (e_2 < 0)
        {
            if (rowY != null)
                scrollBy(direction * d_3.a());
            return;
        }
        int rows = kinds.length;
        for (int count = 1; count <= rows; count++)
        {
            int row = ((e_2 + direction * count) % rows + rows) % rows;
            if (kinds[row] == BUTTON)
            {
                e_2 = row;
                break;
            }
        }
        showFocus();
    }

    // Chooses the focused button (change 0) or moves a choice's value (-1, 1)
    private void choose(int change)
    {
        if (e_2 < 0 || locked[e_2])
            return;
        String[] choices = options[e_2];
        if (choices != null)
            values[e_2] = (values[e_2] + (change == 0 ? 1 : change) + choices.length) % choices.length;
        else if (change != 0)
            return;
        result = new int[] { 1, actions[e_2] };
    }

    public void c(int key, int event)
    {
        if (event == 3)
        {
            // command 0 ("Select") chooses the focused button like fire
            if (key == 0 && e_2 >= 0)
                choose(0);
            else
                result = new int[] { 0, key };
            return;
        }
        if (event == 1)
        {
            d_4 = 0;
            return;
        }
        if (event != 0)
            return;
        int gameKey = d.a_9(key);
        switch (gameKey)
        {
        case 50:
        case 56:
            step(gameKey == 50 ? -1 : 1);
            d_4 = gameKey;
            repeatTime = 0;
            break;

        case 52:
            choose(-1);
            break;

        case 54:
            choose(1);
            break;

        case 53:
            choose(0);
            break;

        default:
            break;
        }
    }

    public int[] a_3(int ms)
    {
        if (a > 0 && (d_4 == 50 || d_4 == 56))
        {
            for (repeatTime += ms; repeatTime >= a; repeatTime -= a)
                step(d_4 == 50 ? -1 : 1);
        }
        int[] done = result;
        result = null;
        return done;
    }

    public void a(Graphics g, int x, int y)
    {
        int screenWidth = d.e();
        int screenHeight = d.a();
        if (type == 2)
            drawBox(g, x, y, width, c_4);
        else if (d_3 != c_3 && b_4 == 1)
            a(g);
        else if (d_3 != c_3)
        {
            g.setColor(0);
            g.fillRect(x, y, width, c_4);
        }
        if (rowY == null)
            return;
        int centreX = x + width / 2;
        g.setClip(x, y, width, view);
        if (titleHeight > 0)
            drawTitle(g, centreX, y + titleY);
        g.clipRect(x, y + listY, width, listHeight);
        int top = y + listY - scroll;
        for (int row = 0; row < kinds.length; row++)
        {
            int rowTop = top + rowY[row];
            if (kinds[row] == UNSET || rowTop + rowHeight[row] < y + listY || rowTop > y + listY + listHeight)
                continue;
            if (kinds[row] == BUTTON)
                drawButton(g, row, centreX, rowTop);
            else
                drawCell(g, row, x, centreX, rowTop);
        }
        g.setClip(x, y, width, view);
        int arrowX = x + width - (type == 2 ? INSET : 0) - 2;
        if (scroll > 0 && e != null)
            put(g, e, arrowX - e.d(), y + listY, 0);
        if (scroll < contentHeight - listHeight && f_3 != null)
            put(g, f_3, arrowX - f_3.d(), y + listY + listHeight - f_3.e(), 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws frame index of a sprite with its top-left corner at x, y
    private static void put(Graphics g, a sprite, int x, int y, int index)
    {
        if (sprite != null)
            sprite.a(g, x + sprite.b(), y + sprite.c(), index);
    }

    private void drawBox(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(BOX);
        g.fillRect(x, y, w, h);
        g.setColor(BOX_BORDER);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        if (b_2 != null)
        {
            put(g, b_2, x, y, 0);
            put(g, b_2, x + w - b_2.d(), y, 0);
            put(g, b_2, x, y + h - b_2.e(), 0);
            put(g, b_2, x + w - b_2.d(), y + h - b_2.e(), 0);
        }
    }

    private void drawTitle(Graphics g, int centreX, int top)
    {
        int middle = top + titleHeight / 2;
        if (titleBar && a_4 != null)
            put(g, a_4, centreX - a_4.d() / 2, middle - a_4.e() / 2, 0);
        if (titleSprite != null)
            titleSprite.a(g, centreX - titleSprite.d() / 2 + titleSprite.b(), middle - titleSprite.e() / 2 + titleSprite.c());
        int textWidth = title == null ? 0 : d_3.a(title);
        int imageWidth = titleImage == null ? 0 : titleImage.getWidth() + (title == null ? 0 : 3);
        int left = centreX - (textWidth + imageWidth) / 2;
        if (titleImage != null)
            g.drawImage(titleImage, left, middle, Graphics.LEFT | Graphics.VCENTER);
        g.setColor(INK);
        if (title != null)
            d_3.a(g, title, left + imageWidth, middle, Graphics.LEFT | Graphics.VCENTER);
    }

    // Frame 0 normal, 1 focused, 2 locked; the focus mark sits on both sides, the lock mark inside
    private void drawButton(Graphics g, int row, int centreX, int top)
    {
        a background = backgrounds[row];
        String text = texts[row] == null ? "" : texts[row];
        if (options[row] != null)
            text = text + ": " + options[row][values[row]];
        int buttonWidth = background != null ? background.d() : d_3.a(text) + 8;
        int left = centreX - buttonWidth / 2;
        int height = rowHeight[row];
        int middle = top + height / 2;
        if (background != null)
            put(g, background, left, middle - background.e() / 2, locked[row] ? 2 : row == e_2 ? 1 : 0);
        g.setColor(INK);
        d_3.a(g, text, centreX, middle, Graphics.HCENTER | Graphics.VCENTER);
        if (locked[row] && d_2 != null)
            put(g, d_2, left + buttonWidth - d_2.d() - 2, middle - d_2.e() / 2, 0);
        if (row == e_2 && c != null)
        {
            put(g, c, left - c.d() - 2, middle - c.e() / 2, 0);
            put(g, c, left + buttonWidth + 2, middle - c.e() / 2, 0);
        }
    }

    // Images side by side on top, then the text lines
    private void drawCell(Graphics g, int row, int x, int centreX, int top)
    {
        Image[] cellImages = images[row];
        int imageHeight = imagesHeight(cellImages);
        if (imageHeight > 0)
        {
            int total = -2;
            for (int idx = 0; idx < cellImages.length; idx++)
                if (cellImages[idx] != null)
                    total += cellImages[idx].getWidth() + 2;
            int imageX = centreX - total / 2;
            for (int idx = 0; idx < cellImages.length; idx++)
            {
                if (cellImages[idx] != null)
                {
                    g.drawImage(cellImages[idx], imageX, top, Graphics.LEFT | Graphics.TOP);
                    imageX += cellImages[idx].getWidth() + 2;
                }
            }
            top += imageHeight + GAP;
        }
        boolean centred = (style & 2) != 0;
        int textX = centred ? centreX : x + (type == 2 ? INSET : 0) + MARGIN;
        int lineHeight = d_3.a();
        g.setColor(INK);
        for (int idx = 0; idx < lines[row].length; idx++)
            d_3.a(g, lines[row][idx], textX, top + idx * lineHeight, (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
    }
}
