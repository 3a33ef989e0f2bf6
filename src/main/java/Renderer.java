/*
 * Loads the game's 22 images from consecutive resource ids and wraps each in a single-frame icon.
 * The images are then handed to the drawing code in stages through gameImages. draw skips null
 * images, so paddle, bricks, items or boss simply do not appear until their stage is loaded.
 * drawGame reads the static state of Game each frame and draws the walls, bricks with cracks, the
 * boss and its health bar, falling items, shots, the shield, the paddle with its power-up marks,
 * the balls and the HUD. Ball and item coordinates, and shot y values, are fixed point with 1024
 * units per pixel. drawNumber draws scaled numbers from a cached pixel mask, and drawRankBar draws
 * a progress bar.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game renderer and graphics holder: the playfield, numbers at any scale, the rank bar,
// the icons, the brick sprites and the order of the levels
public class Renderer
{
    // images IMAGE_BASE + index: bricks 0-5 (kinds 1-6), paddle 6, ball 7, boss 8, items 9-21
    private static final int IMAGE_BASE = 458753;
    private static final int IMAGES = 22;
    private static final int PADDLE = 6;
    private static final int BALL = 7;
    private static final int BOSS = 8;
    private static final int ITEMS = 9;
    // image of each of the 22 icons (see k: bricks, ball, boss, items, paddle)
    private static final int[] ICON_IMAGES = {0, 1, 7, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 6, 14, 15, 16, 17, 18, 19, 20, 21};
    private static final int[] TIER_COLOURS = {0x40a0ff, 0x40d060, 0xffd020, 0xff8020, 0xff4040, 0xd040d0, 0x40e0e0, 0xa0a0a0};
    private static final int BACKGROUND = 0x101830;
    private static final int BORDER = 0x405080;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    public static BitmapFont largeFont;
    public static BitmapFont mediumFont;
    public static Image[][] icons = new Image[22][];
    public static AnimatedSprite[] brickSprites = new AnimatedSprite[6];
    /**
     * Starts as the identity order of the 17 levels.
     */
    public static int[] levelOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private static final Image[] images = new Image[IMAGES];
    /**
     * Filled stage by stage from images; a slot stays null until its stage loads.
     */
    private static Image[] gameImages = new Image[IMAGES];
    private static Font small;
    private static String servePrompt;
    private static int width;
    private static int height;
    // the last number drawn scaled: its text, font and pixels
    private static String maskText;
    private static BitmapFont maskFont;
    private static int[] mask;
    private static int maskW;
    private static int maskH;

    // First stage: sizes, fonts, and all images, which the icons show
    public static void init(int w, int h)
    {
        width = w;
        height = h;
        largeFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0, -1);
        mediumFont = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, -1);
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int idx = 0; idx < IMAGES; idx++)
            images[idx] = Engine.loadImage(IMAGE_BASE + idx);
        // Every icon exists after init, whether or not any stage has been loaded.
        for (int icon = 0; icon < icons.length; icon++)
            icons[icon] = new Image[] {images[ICON_IMAGES[icon]]};
        loadTexts();
    }

    // Later stages hand the images to the game: 0 paddle and ball, 1 brick sprites, 2 items, 3 boss
    public static void loadStage(int stage)
    {
        // Any stage number other than 0, 1 or 2 loads the boss image.
        switch (stage)
        {
        case 0:
            gameImages[PADDLE] = images[PADDLE];
            gameImages[BALL] = images[BALL];
            break;

        case 1:
            for (int kind = 0; kind < brickSprites.length; kind++)
            {
                gameImages[kind] = images[kind];
                // Kind index k here is brick kind k + 1, matching drawGame's gameImages[kind - 1].
                brickSprites[kind] = new AnimatedSprite(new Image[] {images[kind]}, false);
            }
            break;

        case 2:
            for (int idx = ITEMS; idx < IMAGES; idx++)
                gameImages[idx] = images[idx];
            break;

        default:
            gameImages[BOSS] = images[BOSS];
            break;
        }
    }

    // After a language change
    public static void loadTexts()
    {
        servePrompt = Engine.getText(3);
    }

    // On resume: the screen may have changed
    public static void resize()
    {
        width = Engine.getWidth();
        height = Engine.getHeight();
        // Clearing the cached text forces the next scaled drawNumber to rebuild its mask.
        maskText = null;
    }

    public static void drawGame(Graphics g, int w, int h)
    {
        g.setClip(0, 0, w, h);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, w, h);
        g.setColor(BORDER);
        g.fillRect(0, Game.fieldTop - 1, w, 1);
        g.fillRect(Game.fieldLeft - 1, Game.fieldTop, 1, h);
        g.fillRect(Game.fieldRight, Game.fieldTop, 1, h);
        for (int cell = 0; cell < Game.bricks.length; cell++)
        {
            int kind = Game.bricks[cell];
            if (kind == 0)
                continue;
            // Cells are numbered row by row. Example: with COLS 8, cell 11 is column 3, row 1. The
            // brick is drawn 1 px smaller than its cell to leave a gap.
            int x = Game.wallLeft + cell % Game.COLS * Game.cellW;
            int y = Game.wallTop + cell / Game.COLS * Game.cellH;
            draw(g, gameImages[kind - 1], x, y, Game.cellW - 1, Game.cellH - 1);
            if (Game.hits[cell] < Game.BRICK_HITS[kind])
            {
                // a crack for each hit taken
                g.setColor(0);
                // Draws BRICK_HITS[kind] - hits[cell] diagonal lines, each 4 px right of the last.
                // Example: BRICK_HITS 3 and hits 1 draw lines starting at x + 6 and x + 10.
                for (int crack = Game.hits[cell]; crack < Game.BRICK_HITS[kind]; crack++)
                    g.drawLine(x + 2 + crack * 4, y + 1, x + Game.cellW / 2 + crack * 4, y + Game.cellH - 3);
            }
        }
        if (Game.bossHits > 0)
        {
            // While bossFlash runs the boss is a solid white block instead of its image.
            if (Game.bossFlash > 0)
            {
                g.setColor(0xffffff);
                g.fillRect(Game.bossX, Game.bossY, Game.bossW, Game.bossH);
            }
            else
                draw(g, gameImages[BOSS], Game.bossX, Game.bossY, Game.bossW, Game.bossH);
            g.setColor(0xff4040);
            // The health bar is 2 px tall, 4 px above the boss, and its width is proportional.
            // Example: bossW 40 with 3 of 5 hits left gives 24 px. max guards against a zero
            // bossMax.
            g.fillRect(Game.bossX, Game.bossY - 4, Game.bossW * Game.bossHits / Math.max(1, Game.bossMax), 2);
        }
        for (int item = 0; item < Game.items; item++)
            draw(g, gameImages[ITEMS + Game.itemKind[item]], (Game.itemX[item] >> 10) - Game.itemW / 2,
                (Game.itemY[item] >> 10) - Game.itemH / 2, Game.itemW, Game.itemH);
        g.setColor(0xffff40);
        for (int shot = 0; shot < Game.shots; shot++)
            g.fillRect(Game.shotX[shot] - 1, Game.shotY[shot] >> 10, 2, 5);
        if (Game.shield)
        {
            g.setColor(0x00a0ff);
            // The shield is a 2 px line across the field, 4 px below the paddle's bottom edge.
            g.fillRect(Game.fieldLeft, Game.paddleY + Game.PADDLE_H + 4, Game.fieldRight - Game.fieldLeft, 2);
        }
        long now = System.currentTimeMillis();
        int paddleLeft = Game.paddleX - Game.paddleW / 2;
        // a lost ball makes the paddle blink
        if (Game.phase != 2 || now / 100 % 2 == 0)
            draw(g, gameImages[PADDLE], paddleLeft, Game.paddleY, Game.paddleW, Game.PADDLE_H);
        // Sticky shows as a 1 px line on the paddle's top edge, and laser as 2 px marks above both
        // ends.
        if (Game.stickyTime > 0)
        {
            g.setColor(0xa0a040);
            g.fillRect(paddleLeft, Game.paddleY - 1, Game.paddleW, 1);
        }
        if (Game.laserTime > 0)
        {
            g.setColor(0xff4040);
            g.fillRect(paddleLeft, Game.paddleY - 2, 2, 2);
            g.fillRect(paddleLeft + Game.paddleW - 2, Game.paddleY - 2, 2, 2);
        }
        int size = Game.ballSize;
        g.setColor(0xff6020);
        for (int ball = 0; ball < Game.balls; ball++)
        {
            int x = (Game.ballX[ball] >> 10) - size / 2;
            int y = (Game.ballY[ball] >> 10) - size / 2;
            // A fire ball is a plain orange square instead of the ball image.
            if (Game.fireTime > 0)
                g.fillRect(x, y, size, size);
            else
                draw(g, gameImages[BALL], x, y, size, size);
        }
        drawHud(g, w, now);
    }

    // Score at the left, the level (timed: the seconds) in the middle, the balls left at the right
    private static void drawHud(Graphics g, int w, long now)
    {
        g.setFont(small);
        g.setColor(0xffffff);
        g.drawString("" + Game.score, 2, 0, TOP_LEFT);
        g.setColor(0xffd020);
        // Mode 2 shows the elapsed run time in whole seconds; other modes show the level number.
        g.drawString("" + (Game.mode == 2 ? Game.runTime / 1000 : Game.shownLevel()), w / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // Life markers run right to left at 7 px spacing, 5 px square, centred in the band above
        // the field.
        for (int ball = 0; ball < Game.lives; ball++)
            draw(g, gameImages[BALL], w - 7 - ball * 7, (Game.fieldTop - 5) / 2, 5, 5);
        // The serve prompt blinks, shown in every other 500 ms slot, only while phase 1 waits for
        // a serve with a ball in play.
        if (Game.phase == 1 && Game.awaitingServe && Game.balls > 0 && servePrompt != null && now / 500 % 2 == 0)
        {
            g.setColor(0xffffff);
            g.drawString(servePrompt, w / 2, Game.paddleY - 8, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Draws the image over the rectangle, its four corners at the rectangle's corners
    // (so a bordered block keeps its border at up to twice its size)
    private static void draw(Graphics g, Image image, int x, int y, int w, int h)
    {
        if (image == null)
            return;
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        // At the exact size the image is drawn once, without clipping.
        if (imageW == w && imageH == h)
        {
            g.drawImage(image, x, y, TOP_LEFT);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int halfW = w / 2;
        int halfH = h / 2;
        for (int corner = 0; corner < 4; corner++)
        {
            boolean right = (corner & 1) != 0;
            boolean lower = corner > 1;
            // clipRect intersects with the current clip, so the clip is restored after each
            // quarter. Example: a 10x10 image in a 16x8 rectangle clips four 8x4 quarters, each
            // showing the image pushed into its own corner.
            g.clipRect(right ? x + halfW : x, lower ? y + halfH : y, right ? w - halfW : halfW, lower ? h - halfH : halfH);
            g.drawImage(image, right ? x + w - imageW : x, lower ? y + h - imageH : y, TOP_LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    // Draws a number in a font at scale/256 of its size, centred on x, y (every caller passes
    // signed false and centred true). Scaled numbers take the Graphics' colour.
    public static void drawNumber(Graphics g, BitmapFont font, int x, int y, int value, int scale, boolean signed, boolean centred)
    {
        String text = "" + value;
        // Scale 256 is natural size, drawn directly with the font.
        if (scale == 256)
        {
            font.drawString(g, text, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (!text.equals(maskText) || font != maskFont)
        {
            maskW = Math.max(1, font.stringWidth(text));
            maskH = font.getHeight();
            Image image = Image.createImage(maskW, maskH);
            Graphics drawn = image.getGraphics();
            drawn.setColor(0);
            drawn.fillRect(0, 0, maskW, maskH);
            drawn.setColor(0xffffff);
            font.drawString(drawn, text, 0, 0, TOP_LEFT);
            mask = new int[maskW * maskH];
            image.getRGB(mask, 0, maskW, 0, 0, maskW, maskH);
            maskText = text;
            maskFont = font;
        }
        // The product with scale is shifted by 9, which is divide by 256 and then halve, giving
        // half the scaled size. Example: maskW 20 at scale 512 puts left 20 px before x.
        int left = x - (maskW * scale >> 9);
        int top = y - (maskH * scale >> 9);
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        for (int row = 0; row < maskH; row++)
        {
            int y0 = top + (row * scale >> 8);
            int y1 = top + ((row + 1) * scale >> 8);
            // Below scale 256 some source rows map to zero height and are skipped, as are rows
            // outside the clip's vertical range.
            if (y1 <= y0 || y1 < clipTop || y0 > clipBottom)
                continue;
            // runs of lit pixels become one rectangle each
            for (int col = 0; col < maskW; col++)
            {
                // A pixel counts as lit when its green channel is at least 0x80, so faint
                // antialiased edges drop out.
                if ((mask[row * maskW + col] & 0xff00) < 0x8000)
                    continue;
                int end = col + 1;
                while (end < maskW && (mask[row * maskW + end] & 0xff00) >= 0x8000)
                    end++;
                int x0 = left + (col * scale >> 8);
                g.fillRect(x0, y0, left + (end * scale >> 8) - x0, y1 - y0);
                // The loop's increment then moves past end, which is already known to be unlit.
                col = end;
            }
        }
    }

    // The rank bar: filled fill/range in the colour of the tier
    public static void drawRankBar(Graphics g, int x, int y, int fill, int range, int tier)
    {
        int w = rankBarWidth();
        int h = rankBarHeight();
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        // The fill is clamped to 0..range and scaled to the inner width; a range of 0 or below
        // fills completely. Example: an inner width of 178 with 30 of 120 fills 44 px.
        int filled = range <= 0 ? w - 2 : (w - 2) * Math.max(0, Math.min(fill, range)) / range;
        // Tiers past the eighth colour wrap around to the first.
        g.setColor(TIER_COLOURS[tier % TIER_COLOURS.length]);
        g.fillRect(x + 1, y + 1, filled, h - 2);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static int rankBarWidth()
    {
        // Example: a 240 px screen gives a 180 px bar.
        return width * 3 / 4;
    }

    public static int rankBarHeight()
    {
        // Example: a 320 px screen gives 26 px; small screens get at least 10 px.
        return Math.max(10, height / 12);
    }
}
