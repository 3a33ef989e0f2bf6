/*
 * Lays out and draws a scrollable panel of titled rows, and turns key events into a result that
 * the caller polls. The caller fills the rows with setLayout, setTitle, setCell and setChoice,
 * then calls setSize. setSize computes row positions; until it runs, rowY is null, so paint draws
 * only the background and focus never scrolls. keyEvent moves the focus, scrolls or records a
 * choice, and update applies held-key repeats and hands that result back once. The fonts, sprites
 * and heldKey are static, so every panel shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A UI panel: type 0 a menu of buttons, 1 a page of text/image cells, 2 a popup (a framed box).
// Rows are set by index; unset rows stay empty and focus skips them. Style bits: 1 centres the
// title and rows vertically, 2 centres text lines horizontally (titles, buttons and images are
// always centred). A panel in defaultLabelFont paints no background: it is drawn over the
// caller's own drawing.
public class UiPanel
{
    /**
     * Space in pixels between laid-out rows, between the title and the rows, and between a cell's
     * images and its text.
     */
    private static final int GAP = 3;
    /**
     * Cell text is indented MARGIN on each side, plus INSET on popups (type 2), whose frame also
     * takes INSET at top and bottom.
     */
    private static final int MARGIN = 10;
    private static final int INSET = 6;
    private static final int BACKGROUND = 0x2f8fd4;
    private static final int BACKGROUND_LINE = 0x3898dc;
    private static final int BOX = 0x203c70;
    private static final int BOX_BORDER = 0xa0c8ff;
    // colour of text in a font without its own colour (defaultLabelFont)
    private static final int INK = 0x102040;
    /**
     * Row kinds: an UNSET row takes no space and is never drawn, and step and firstButton only
     * land on BUTTON rows.
     */
    private static final int UNSET = -1;
    private static final int BUTTON = 0;
    private static final int CELL = 1;

    public static BitmapFont defaultFont;
    public static BitmapFont defaultLabelFont;
    // title bar, popup frame corner, focus mark, lock mark, scroll-up and scroll-down arrows
    public static AnimatedSprite titleBarSprite;
    public static AnimatedSprite frameCorner;
    public static AnimatedSprite focusMark;
    public static AnimatedSprite lockMark;
    public static AnimatedSprite scrollUpArrow;
    public static AnimatedSprite scrollDownArrow;
    // the game key held down (0 none); it repeats scroll steps on pages with a set
    public static int heldKey;

    // ms between repeated scroll steps while up or down is held; 0: one step a press
    public int repeatDelay;
    // 1: a full panel first paints the common background; 0: it fills its area with black
    public int commonBackground = 1;
    public int panelHeight;
    public BitmapFont font = defaultFont;
    /**
     * Row index of the focused button, or -1 when the panel has no button.
     */
    public int focused = -1;

    private int type;
    private int style;
    private String title;
    private Image titleImage;
    private AnimatedSprite titleSprite;
    private boolean titleBar;
    /**
     * Arrays indexed by row, all sized by setLayout.
     */
    private int[] kinds;
    private String[] texts;
    private Image[][] images;
    private AnimatedSprite[] backgrounds;
    private int[] actions;
    private String[][] options;
    /**
     * For a choice row, the index into its options.
     */
    private int[] values;
    private boolean[] locked;
    private int[] commandIds = new int[4];
    private int[] commandSides = new int[4];
    private int commandCount;

    // layout of setSize(w, h); rows are placed from listY, scrolled by scroll
    private String[][] lines;
    private int[] rowY;
    private int[] rowHeight;
    private int width;
    /**
     * Visible height of the panel; titleY, listY and listHeight are offsets from the panel's y.
     */
    private int view;
    private int titleY;
    private int titleHeight;
    private int listY;
    private int listHeight;
    private int contentHeight;
    /**
     * Pixels the rows are shifted up, kept by scrollBy within 0 and contentHeight - listHeight.
     */
    private int scroll;
    /**
     * Pending {kind, id} answer, held until update returns it.
     */
    private int[] result;
    /**
     * Milliseconds of the held key not yet used up by repeated steps.
     */
    private int repeatTime;

    public static void setFonts(BitmapFont font, BitmapFont labelFont)
    {
        defaultFont = font;
        defaultLabelFont = labelFont;
    }

    // The common background, over the whole screen
    public static void drawBackground(Graphics g)
    {
        int w = Engine.getWidth();
        int h = Engine.getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, h);
        g.setColor(BACKGROUND_LINE);
        for (int y = 0; y < h; y += 4)
            g.drawLine(0, y, w, y);
    }

    /**
     * Measures with the system font's charWidth instead of a bitmap font.
     */
    public static String[] wrapText(String text, Font font, int width)
    {
        return wrap(text, null, font, width);
    }

    // Splits at spaces and newlines into lines no wider than width (a longer word is cut)
    private static String[] wrap(String text, BitmapFont font, Font systemFont, int width)
    {
        Vector out = new Vector();
        // A null text gives an empty array.
        int length = text == null ? 0 : text.length();
        int pos = 0;
        while (pos < length)
        {
            int end = pos;
            int cut = -1;
            int lineWidth = 0;
            // Adds one character's width at a time and stops at a newline or once the line is too
            // wide. For example, with width 30, 10 px glyphs and "ab cd", it stops at 'c' (40 px)
            // with cut at the space, so the lines are "ab" and "cd".
            while (end < length && text.charAt(end) != '\n')
            {
                char ch = text.charAt(end);
                if (ch == ' ')
                    cut = end;
                lineWidth += font != null ? font.stringWidth(String.valueOf(ch)) : systemFont.charWidth(ch);
                // end > pos keeps at least one character on a line, so a glyph wider than width
                // still moves pos on instead of looping forever.
                if (lineWidth > width && end > pos)
                    break;
                end++;
            }
            // Backs up to the last space only when the width forced the break. At a newline or the
            // end, the line is kept whole, and a space at pos itself is not a cut.
            if (end < length && text.charAt(end) != '\n' && cut > pos)
                end = cut;
            out.addElement(text.substring(pos, end));
            pos = end;
            // Drops one separating space or newline. A trailing newline adds no empty line, but
            // "a\n\nb" gives "a", "" and "b".
            if (pos < length && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n'))
                pos++;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Clears all rows and commands and the layout, so setSize must run again before paint.
     */
    public void setLayout(int type, int rows, int style)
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
        backgrounds = new AnimatedSprite[rows];
        actions = new int[rows];
        options = new String[rows][];
        values = new int[rows];
        locked = new boolean[rows];
        commandCount = 0;
        // A null rowY marks the layout as not computed.
        rowY = null;
        focused = -1;
        scroll = 0;
        result = null;
    }

    public void setTitle(String text, Image icon)
    {
        title = text;
        titleImage = icon;
        titleSprite = null;
        titleBar = true;
    }

    // bare 1: the sprite stands alone, 0: it sits on the title bar
    public void setTitle(String text, AnimatedSprite sprite, int bare)
    {
        title = text;
        titleImage = null;
        titleSprite = sprite;
        titleBar = bare == 0;
    }

    public void setCell(int row, int kind, String text, Image[] cellImages, int action)
    {
        set(row, kind, text, cellImages, null, action);
    }

    public void setCell(int row, int kind, String text, AnimatedSprite background, int action)
    {
        set(row, kind, text, null, background, action);
    }

    // A choice button: shows label and option; left, right and fire change the value
    public void setChoice(int row, String label, AnimatedSprite background, String[] choices, Image[] choiceIcons, int action)
    {
        set(row, BUTTON, label, null, background, action);
        // Set after set(), because set() clears options.
        options[row] = choices;
    }

    private void set(int row, int kind, String text, Image[] cellImages, AnimatedSprite background, int action)
    {
        kinds[row] = kind;
        texts[row] = text;
        images[row] = cellImages;
        backgrounds[row] = background;
        actions[row] = action;
        options[row] = null;
    }

    public void setValue(int row, int value)
    {
        values[row] = value;
    }

    public int getValue(int row)
    {
        return values[row];
    }

    public void setLocked(int row, int lock)
    {
        // Only 1 locks; any other value unlocks.
        locked[row] = lock == 1;
    }

    public void addCommand(int commandId, int side)
    {
        // Commands past the fourth are dropped without notice.
        if (commandCount == commandIds.length)
            return;
        commandIds[commandCount] = commandId;
        commandSides[commandCount++] = side;
    }

    // Shows the panel: its commands on the soft-key bar
    public void show()
    {
        // Replaces whatever commands the soft-key bar had.
        Engine.clearCommands();
        for (int idx = 0; idx < commandCount; idx++)
            Engine.showCommand(commandIds[idx], commandSides[idx]);
    }

    // Resets the panel before it opens: focus on the first usable button, scrolled to the top
    public void reset()
    {
        // Before setSize, rowY is null and showFocus leaves scroll at 0.
        focused = firstButton();
        scroll = 0;
        result = null;
        showFocus();
    }

    public void setSize(int w, int h)
    {
        width = w;
        panelHeight = h;
        // Builds each laid-out row's top and height, then places the title and the row list in the
        // visible area.
        int lineHeight = font.getHeight();
        int inset = type == 2 ? INSET : 0;
        // A full panel never reaches under the soft-key bar; a popup keeps the height it is given.
        view = type == 2 ? h : Math.min(h, Engine.getHeight() - Engine.getSoftKeyHeight());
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
                // A button is as tall as its background sprite, but at least one text line plus 4
                // px.
                height = Math.max(backgrounds[row] == null ? 0 : backgrounds[row].getHeight(), lineHeight + 4);
            }
            else if (kinds[row] == CELL)
            {
                // Wraps to the same width drawCell indents text within, so the line count matches
                // what is drawn.
                lines[row] = wrap(texts[row], font, null, w - 2 * (inset + MARGIN));
                int imageHeight = imagesHeight(images[row]);
                height = imageHeight + lines[row].length * lineHeight;
                if (imageHeight > 0 && lines[row].length > 0)
                    height += GAP;
            }
            else
            {
                // Unset rows keep rowY and rowHeight 0 and add no gap.
                continue;
            }
            // GAP goes only between rows. Two plain buttons with a 12 px font are 16 px each,
            // giving rowY 0 and 19 and a contentHeight of 35.
            if (contentHeight > 0)
                contentHeight += GAP;
            rowY[row] = contentHeight;
            rowHeight[row] = height;
            contentHeight += height;
        }
        titleHeight = 0;
        if (titleSprite != null)
            titleHeight = titleSprite.getHeight() + 4;
        if (title != null || titleImage != null)
            titleHeight = Math.max(titleHeight, Math.max(lineHeight, titleImage == null ? 0 : titleImage.getHeight()) + 4);
        if (titleHeight > 0 && titleBar && titleBarSprite != null)
            titleHeight = Math.max(titleHeight, titleBarSprite.getHeight());
        int area = view - 2 * inset;
        // Title, gap and rows as one block, so style bit 1 centres them together.
        int block = titleHeight + (titleHeight > 0 && contentHeight > 0 ? GAP : 0) + contentHeight;
        titleY = inset;
        // For example, with view 200, no inset, a 16 px title and 35 px of rows, block is 54 and
        // titleY is (200 - 54) / 2 = 73.
        if ((style & 1) != 0 && block < area)
            titleY += (area - block) / 2;
        // Continuing that example, listY = 73 + 54 - 35 = 92 and listHeight = 200 - 92 = 108, so
        // the list runs to the bottom of the area.
        listY = titleY + block - contentHeight;
        listHeight = inset + area - listY;
        // Keeps the focus across a relayout when it is still a button.
        if (focused < 0 || focused >= rows || kinds[focused] != BUTTON)
            focused = firstButton();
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
        // Walks from the last row up, so the lowest-index unlocked button wins, and a locked one
        // is kept only while no unlocked button is found. With [locked, unlocked] buttons it
        // returns 1.
        int first = -1;
        for (int row = kinds.length - 1; row >= 0; row--)
            if (kinds[row] == BUTTON && (!locked[row] || first < 0 || locked[first]))
                first = row;
        return first;
    }

    // Scrolls so that the focused button is in view
    private void showFocus()
    {
        if (rowY == null || focused < 0)
            return;
        // The bottom check runs second, so a button taller than the list is aligned to its bottom
        // edge.
        if (rowY[focused] < scroll)
            scroll = rowY[focused];
        if (rowY[focused] + rowHeight[focused] > scroll + listHeight)
            scroll = rowY[focused] + rowHeight[focused] - listHeight;
        scrollBy(0);
    }

    private void scrollBy(int delta)
    {
        // min is applied before max, so content shorter than the list always gives scroll 0.
        scroll = Math.max(0, Math.min(scroll + delta, contentHeight - listHeight));
    }

    // Up (-1) or down (1): moves the focus between buttons, wrapping, or scrolls a page
    private void step(int direction)
    {
        // Without focus, up and down scroll a text page by one line, but only once setSize has
        // run.
        if (focused < 0)
        {
            if (rowY != null)
                scrollBy(direction * font.getHeight());
            return;
        }
        int rows = kinds.length;
        // Tries at most rows positions, so a lone button ends up focused again. Locked buttons are
        // not skipped.
        for (int count = 1; count <= rows; count++)
        {
            // The double modulo keeps negatives in range: from row 0 going up in 5 rows, (-1 % 5 +
            // 5) % 5 = 4.
            int row = ((focused + direction * count) % rows + rows) % rows;
            if (kinds[row] == BUTTON)
            {
                focused = row;
                break;
            }
        }
        showFocus();
    }

    // Chooses the focused button (change 0) or moves a choice's value (-1, 1)
    private void choose(int change)
    {
        // Locked buttons, and panels without focus, ignore fire, left and right.
        if (focused < 0 || locked[focused])
            return;
        String[] choices = options[focused];
        if (choices != null)
            values[focused] = (values[focused] + (change == 0 ? 1 : change) + choices.length) % choices.length;
        else if (change != 0)
            return;
        // A choice reports its action on every change, not only on fire; a plain button reports
        // only on fire.
        result = new int[] { 1, actions[focused] };
    }

    public void keyEvent(int key, int event)
    {
        // Event 3 is a soft-key command. Any command other than 0-with-focus is returned as {0,
        // command}.
        if (event == 3)
        {
            // command 0 ("Select") chooses the focused button like fire
            if (key == 0 && focused >= 0)
                choose(0);
            else
                result = new int[] { 0, key };
            return;
        }
        if (event == 1)
        {
            heldKey = 0;
            return;
        }
        if (event != 0)
            return;
        // The key is mapped first and then compared with the Canvas number-key codes, so 2, 8, 4,
        // 6 and 5 act as up, down, left, right and fire.
        int gameKey = Engine.mapKey(key);
        switch (gameKey)
        {
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM8:
            step(gameKey == Canvas.KEY_NUM2 ? -1 : 1);
            heldKey = gameKey;
            // Restarts the repeat timer so the first repeat comes a full repeatDelay after the
            // press.
            repeatTime = 0;
            break;

        case Canvas.KEY_NUM4:
            choose(-1);
            break;

        case Canvas.KEY_NUM6:
            choose(1);
            break;

        case Canvas.KEY_NUM5:
            choose(0);
            break;

        default:
            break;
        }
    }

    public int[] update(int ms)
    {
        // 50 and 56 are the values of Canvas.KEY_NUM2 and KEY_NUM8, the keys stored by keyEvent.
        if (repeatDelay > 0 && (heldKey == 50 || heldKey == 56))
        {
            // Keeps the remainder. With repeatDelay 100 and update(250), it steps twice and
            // carries 50 ms to the next call.
            for (repeatTime += ms; repeatTime >= repeatDelay; repeatTime -= repeatDelay)
                step(heldKey == 50 ? -1 : 1);
        }
        // The result is handed out once, then cleared, so a later update returns null until
        // another choice or command.
        int[] done = result;
        result = null;
        return done;
    }

    public void paint(Graphics g, int x, int y)
    {
        int screenWidth = Engine.getWidth();
        int screenHeight = Engine.getHeight();
        // A popup paints its box; a panel in defaultLabelFont paints nothing under its rows.
        if (type == 2)
            drawBox(g, x, y, width, panelHeight);
        else if (font != defaultLabelFont && commonBackground == 1)
            drawBackground(g);
        else if (font != defaultLabelFont)
        {
            g.setColor(0);
            g.fillRect(x, y, width, panelHeight);
        }
        if (rowY == null)
            return;
        int centreX = x + width / 2;
        // Clips to the visible height so the title and arrows stay inside the panel.
        g.setClip(x, y, width, view);
        if (titleHeight > 0)
            drawTitle(g, centreX, y + titleY);
        // Intersects with the list area, so scrolled rows never overdraw the title.
        g.clipRect(x, y + listY, width, listHeight);
        int top = y + listY - scroll;
        for (int row = 0; row < kinds.length; row++)
        {
            int rowTop = top + rowY[row];
            // Skips rows entirely above or below the list area.
            if (kinds[row] == UNSET || rowTop + rowHeight[row] < y + listY || rowTop > y + listY + listHeight)
                continue;
            if (kinds[row] == BUTTON)
                drawButton(g, row, centreX, rowTop);
            else
                drawCell(g, row, x, centreX, rowTop);
        }
        g.setClip(x, y, width, view);
        // Arrows sit 2 px inside the right edge, and inside the frame on popups.
        int arrowX = x + width - (type == 2 ? INSET : 0) - 2;
        if (scroll > 0 && scrollUpArrow != null)
            put(g, scrollUpArrow, arrowX - scrollUpArrow.getWidth(), y + listY, 0);
        if (scroll < contentHeight - listHeight && scrollDownArrow != null)
            put(g, scrollDownArrow, arrowX - scrollDownArrow.getWidth(), y + listY + listHeight - scrollDownArrow.getHeight(), 0);
        // Restores the full-screen clip for whatever the caller draws next.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws frame index of a sprite with its top-left corner at x, y
    private static void put(Graphics g, AnimatedSprite sprite, int x, int y, int index)
    {
        if (sprite != null)
            sprite.draw(g, x + sprite.getAnchorX(), y + sprite.getAnchorY(), index);
    }

    private void drawBox(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(BOX);
        g.fillRect(x, y, w, h);
        g.setColor(BOX_BORDER);
        // Two nested rectangles give a 2 px border.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        if (frameCorner != null)
        {
            put(g, frameCorner, x, y, 0);
            put(g, frameCorner, x + w - frameCorner.getWidth(), y, 0);
            put(g, frameCorner, x, y + h - frameCorner.getHeight(), 0);
            put(g, frameCorner, x + w - frameCorner.getWidth(), y + h - frameCorner.getHeight(), 0);
        }
    }

    private void drawTitle(Graphics g, int centreX, int top)
    {
        int middle = top + titleHeight / 2;
        if (titleBar && titleBarSprite != null)
            put(g, titleBarSprite, centreX - titleBarSprite.getWidth() / 2, middle - titleBarSprite.getHeight() / 2, 0);
        if (titleSprite != null)
            titleSprite.draw(g, centreX - titleSprite.getWidth() / 2 + titleSprite.getAnchorX(), middle - titleSprite.getHeight() / 2 + titleSprite.getAnchorY());
        int textWidth = title == null ? 0 : font.stringWidth(title);
        // A 3 px space separates icon and text only when both exist. A 40 px title with a 16 px
        // icon gives imageWidth 19 and left = centreX - 29.
        int imageWidth = titleImage == null ? 0 : titleImage.getWidth() + (title == null ? 0 : 3);
        int left = centreX - (textWidth + imageWidth) / 2;
        if (titleImage != null)
            g.drawImage(titleImage, left, middle, Graphics.LEFT | Graphics.VCENTER);
        g.setColor(INK);
        if (title != null)
            font.drawString(g, title, left + imageWidth, middle, Graphics.LEFT | Graphics.VCENTER);
    }

    // Frame 0 normal, 1 focused, 2 locked; the focus mark sits on both sides, the lock mark inside
    private void drawButton(Graphics g, int row, int centreX, int top)
    {
        AnimatedSprite background = backgrounds[row];
        String text = texts[row] == null ? "" : texts[row];
        // A choice shows "label: option" for its current value.
        if (options[row] != null)
            text = text + ": " + options[row][values[row]];
        // A button without a background is as wide as its text plus 4 px on each side, which also
        // places the marks.
        int buttonWidth = background != null ? background.getWidth() : font.stringWidth(text) + 8;
        int left = centreX - buttonWidth / 2;
        int height = rowHeight[row];
        int middle = top + height / 2;
        if (background != null)
            put(g, background, left, middle - background.getHeight() / 2, locked[row] ? 2 : row == focused ? 1 : 0);
        g.setColor(INK);
        font.drawString(g, text, centreX, middle, Graphics.HCENTER | Graphics.VCENTER);
        if (locked[row] && lockMark != null)
            put(g, lockMark, left + buttonWidth - lockMark.getWidth() - 2, middle - lockMark.getHeight() / 2, 0);
        if (row == focused && focusMark != null)
        {
            put(g, focusMark, left - focusMark.getWidth() - 2, middle - focusMark.getHeight() / 2, 0);
            put(g, focusMark, left + buttonWidth + 2, middle - focusMark.getHeight() / 2, 0);
        }
    }

    // Images side by side on top, then the text lines
    private void drawCell(Graphics g, int row, int x, int centreX, int top)
    {
        Image[] cellImages = images[row];
        int imageHeight = imagesHeight(cellImages);
        if (imageHeight > 0)
        {
            // Starting at -2 counts the 2 px spacing only between images: two 16 px images give -2
            // + 18 + 18 = 34.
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
        // Left-aligned text starts at the same indent that setSize subtracted from the wrap width.
        int textX = centred ? centreX : x + (type == 2 ? INSET : 0) + MARGIN;
        int lineHeight = font.getHeight();
        g.setColor(INK);
        for (int idx = 0; idx < lines[row].length; idx++)
            font.drawString(g, lines[row][idx], textX, top + idx * lineHeight, (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
    }
}
