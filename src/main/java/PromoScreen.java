/*
 * Shows a full-screen promotion in one of three states: 0 is a countdown screen, 1 is a link
 * screen, and 2 opens the link directly. The constructor reads the link, the timeout in seconds
 * and a launch limit; it bumps a one-byte counter in the "pc" record and starts in state 1 once
 * the count passes the limit. update builds the screen lazily on its first call, then acts on at
 * most one key per frame, which onKeyEvent stores. tick runs the countdown and, when it expires,
 * moves to state 1 and posts event 5. Without a link every public method returns early or a fixed
 * value.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen promotion overlay with an optional countdown timer, a link
 * opened via {@link GameMidlet#openUrl(String)}, and launch-count tracking
 * in {@code Engine}'s record store.
 */
public final class PromoScreen implements Runnable {

    private String url;

    /**
     * 0 countdown screen, 1 link screen, 2 open link without a screen.
     */
    private int state;
    /**
     * Milliseconds counted by tick while timing is true.
     */
    private int elapsed;
    /**
     * Property 11 in seconds times 1000; 0 disables the countdown in tick.
     */
    private int timeoutMs;
    private boolean timing;

    private int launchCount;
    private int maxLaunches;

    private boolean enabled;

    private static Image[] images;
    private static String[] lines;

    private static String subtitle;
    private static String title;
    private static String message;

    /**
     * Set by loadScreen for state 1, where the message is drawn in the small font.
     */
    private static boolean useSmallFont = false;

    private static StateHolder cache;

    /**
     * Milliseconds since loadScreen; drives the ticker scroll of the message.
     */
    private static int animTime = 0;

    private static final int HORIZONTAL_PADDING = 24;
    private static final int VERTICAL_PADDING = 6;
    private static final int TICKER_SPEED = 4;

    /**
     * Key or command code waiting for update; -1 means none.
     */
    private int pendingKey = -1;
    private boolean started = false;

    public PromoScreen() {
        state = 0;
        registerKeys();
        url = Engine.getProperty(10);

        // A missing link property disables the whole screen.
        enabled = (url != null);

        "nolink".equals(url);

        String timeoutStr;
        if ((timeoutStr = Engine.getProperty(11)) != null) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, which is not
            // caught here.
            this.timeoutMs = Integer.parseInt(timeoutStr) * 1000;
        }

        String limitStr;
        if ((limitStr = Engine.getProperty(12)) != null) {
            this.maxLaunches = Integer.parseInt(limitStr);
            if (maxLaunches == 0) {
            } else {
                // launch counter kept in the "pc" record
                byte[] countRec;
                if ((countRec = Engine.readRecord("pc")) != null) {
                    // The counter lives in one byte, so the cast below wraps once it passes 127.
                    launchCount = countRec[0];
                } else {
                    countRec = new byte[1];
                }
                launchCount++;
                countRec[0] = (byte) launchCount;
                Engine.prepareRecordStore(false);
                Engine.writeRecord("pc", countRec);
                // E.g. with a limit of 3, the fourth construction counts 4 and starts on the link
                // screen.
                if (launchCount > maxLaunches) {
                    state = 1;
                }
            }
        }
    }

    /**
     * Returns true for the codes that change state, and for code 2 when the launch limit has put
     * it on state 1. Codes 6 and 7 pause or resume the countdown but report false.
     */
    public final boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }

        // Code 3 restarts the countdown screen with elapsed cleared.
        if (keyCode == 3) {
            elapsed = 0;
            state = 0;
            return true;
        } else if (keyCode == 4) {
            timing = false;
            state = 2;
            return true;
        } else if (keyCode == 6) {
            timing = false;
        } else if (keyCode == 7) {
            timing = true;
        } else if (keyCode == 5) {
            timing = false;
            state = 1;
            return true;
        } else if (keyCode == 2) {
            return state == 1;
        }
        return false;
    }

    /**
     * Returns 2 when disabled, 4 to leave normally, 3 when the exit code also destroys the app,
     * and 0 to stay.
     */
    public final int update(int frameTime) {
        if (!enabled) {
            return 2;
        }

        int exitCode = 0;
        boolean appExit = false;

        // State 2 opens the link without building a screen, so started stays false and no reset is
        // needed.
        if (!started) {
            switch (state) {
            case 2:
                GameMidlet.openUrl(url);
                exitCode = 4;
                break;
            default:
                loadScreen(state);
                started = true;
                break;
            }
        }

        if (started) {
            advanceAnim(frameTime);

            // Codes 19, 24, 13 and 6 are the commands loadScreen shows; 19 in state 0 starts the
            // countdown, which keeps running through tick after leaving.
            if (pendingKey != -1) {
                if (pendingKey == 19) {
                    if (state == 0) {
                        timing = true;
                        elapsed = 0;
                    }
                    exitCode = 4;
                } else if (pendingKey == 24) {
                    GameMidlet.openUrl(url);
                } else if (pendingKey == 13) {
                    timing = false;
                    exitCode = 4;
                } else if (pendingKey == 6) {
                    timing = false;
                    exitCode = 3;
                    appExit = true;
                }
            }
            // Cleared even when the code was not recognised, so a key never carries over to a
            // later frame.
            pendingKey = -1;
        }

        // Any exit puts the screen back to state 0 and frees its data, so the next update reloads
        // it.
        if (exitCode != 0) {
            state = 0;
            Engine.clearCommands();
            if (started) {
                this.reset();
            }
        }

        if (appExit) {
            // Failures from destroyApp are ignored.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }

        return exitCode;
    }

    public final void paint(Graphics g) {
        if (!enabled) {
            return;
        }

        if (started) {
            this.drawScreen(g);
        }
    }

    public final void onKeyEvent(int keyCode, int eventType) {
        if (!enabled) {
            return;
        }

        // eventType 3 hands over codes as they are, which is how command codes reach update.
        if (eventType == 3) {
            pendingKey = keyCode;
            return;
        }

        // Key 5 acts as the main action: it starts the countdown in state 0 and opens the link in
        // state 1.
        if (eventType == 0 && Engine.mapKey(keyCode) == Canvas.KEY_NUM5) {
            if (state == 0) {
                pendingKey = 19;
                return;
            } else if (state == 1) {
                pendingKey = 24;
                return;
            }
        }

    }

    public final void run() {
    }

    public final void tick(int dt) {
        // E.g. timeoutMs 5000 with dt 100 trips on the 51st tick, when elapsed reaches 5100; the
        // check is strictly greater than.
        if (timing && timeoutMs != 0) {
            elapsed += dt;

            if (elapsed > this.timeoutMs) {
                state = 1;
                elapsed = 0;
                timing = false;
                GameMidlet.getInstance().postEvent(5);
            }
        }
    }

    public final String getLinkText() {
        if (!enabled) {
            return null;
        }

        return Engine.getText(387);
    }

    public final int getType() {
        return 0;
    }

    /**
     * Lays out, top to bottom: the wrapped header lines, a details frame from images[1], the sign
     * image, subtitle and title, and a text box from images[2] that sits just above the soft keys.
     */
    private final void drawScreen(Graphics g) {

        int sw = Engine.getWidth();
        int sh = Engine.getHeight();

        Font mediumStdFont = Font.getFont(
                                  Font.FACE_MONOSPACE,
                                  Font.STYLE_BOLD,
                                  Font.SIZE_MEDIUM);

        Font smallFont = Font.getFont(
                             Font.FACE_MONOSPACE,
                             Font.STYLE_PLAIN,
                             Font.SIZE_SMALL);

        g.setFont(mediumStdFont);

        // Top of the details frame, equal to the header height, e.g. font height 16 with 2 lines
        // gives 32 + 24 = 56.
        int detailsBoxNote = g.getFont().getHeight() * lines.length + VERTICAL_PADDING * 4;

        // draw background
        g.setColor(0);
        g.fillRect(0, 0, sw, sh);

        g.setColor(0x555555);
        drawFramedImage(g, images[0], 0, 0, sw,
                        sh, Graphics.LEFT | Graphics.TOP);

        // draw the wrapped header text
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // With 2 lines the first sits at 6 and the second at 6 + 16 + 2 = 24, for font
                // height 16.
                g.drawString(lines[i], sw >> 1,
                             VERTICAL_PADDING * (3 - lines.length) + i * (g.getFont().getHeight() + 2),
                             Graphics.TOP | Graphics.HCENTER);
            }
        }

        this.drawFramedImage(g, images[1], sw >> 1,
                             detailsBoxNote, (sw - (sw >> 3)),
                             sh - detailsBoxNote - Engine.getSoftKeyHeight() - 6,
                             Graphics.TOP | Graphics.HCENTER);

        // Bottom edge of the text box, kept clear of the soft keys.
        int textboxIdo = sh - Engine.getSoftKeyHeight() - (VERTICAL_PADDING << 1) - 2;
        int textboxWidth = (sw - (sw >> 3)) - (HORIZONTAL_PADDING);
        // The box is the larger of two tile heights and the font height plus 4.
        int textboxHeight = images[2].getHeight() << 1 > g.getFont().getHeight() + 4 ? images[2].getHeight() << 1 :
                            g.getFont().getHeight() + 4;
        this.drawFramedImage(g, images[2], sw >> 1,
                             textboxIdo, textboxWidth,
                             textboxHeight,
                             Graphics.BOTTOM | Graphics.HCENTER);

        if (useSmallFont) {
            g.setFont(smallFont);
        }

        int strLength = g.getFont().stringWidth(message);

        // is the text too wide to fit in the box?
        int hexDiff = strLength - (textboxWidth - (HORIZONTAL_PADDING / 3));

        // Y-offset so text is vertically centered in the string box
        int ofy = textboxHeight - g.getFont().getHeight() >> 1;

        // top Y of the text box
        int name1 = textboxIdo - textboxHeight;

        if (hexDiff > 0) { // 'ticker' style
            int By;
            // Scrolled distance at TICKER_SPEED pixels per second of animTime.
            int Bx = (animTime * TICKER_SPEED) / (1000);

            // calculate position, scrolling back and forth
            if ((By = (Bx / hexDiff % 2 == 0) ? 1 : 0) != 0) {
                Bx = Bx % hexDiff;
            } else {
                Bx = hexDiff - Bx % hexDiff;
            }

            // draw string clipped to the box
            g.setClip(
                (sw - (textboxWidth - (HORIZONTAL_PADDING / 3))) >> 1,
                name1, (textboxWidth - (HORIZONTAL_PADDING / 3)),
                textboxHeight);
            g.drawString(message,
                         ((sw - (textboxWidth - (HORIZONTAL_PADDING / 3))) >> 1) - Bx,
                         name1 + ofy,
                         Graphics.TOP | Graphics.LEFT);

            // restore full-screen clip
            g.setClip(0, 0, Engine.getWidth(), Engine.getHeight());
        } else { // just draw string...
            g.drawString(message, sw >> 1, name1 + ofy, Graphics.HCENTER | Graphics.TOP);
        }

        // draw box title
        g.setFont(mediumStdFont);

        // Title is bottom-anchored 2 pixels above the text box, and the subtitle sits one line
        // above it.
        name1 -= 2;

        g.drawString(title,
                     sw >> 1,
                     name1,
                     Graphics.BOTTOM | Graphics.HCENTER);

        name1 -= (g.getFont().getHeight() + 2);

        if (subtitle != null) {
            g.setFont(smallFont);
            g.drawString(subtitle,
                         sw >> 1,
                         name1,
                         Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Draw the sign
        name1 -= smallFont.getHeight();

        g.drawImage(images[3], sw >> 1,
                    detailsBoxNote + ((name1 - detailsBoxNote) >> 1), Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Loads the frames and header text, then picks the texts, sign image and visible commands by
     * state; the commands shown are the ones update handles.
     */
    private void loadScreen(int state) {
        images = new Image[4];

        images[0] = Engine.loadImage(65552);
        images[1] = Engine.loadImage(65553);
        images[2] = Engine.loadImage(65554);

        animTime = 0;

        lines = UiPanel.wrapText(Engine.getText(191), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Engine.getWidth() - (HORIZONTAL_PADDING));

        switch (state) {
        case 0:
            subtitle = null;
            title = Engine.getText(326);
            // The countdown is shown in whole seconds, e.g. timeoutMs 5000 gives "5".
            message = Engine.formatText(Engine.getText(375),
                           new String[] { "" + (timeoutMs / 1000) });
            useSmallFont = false;
            images[3] = Engine.loadImage(65556);
            Engine.showCommand(19, 0);
            Engine.showCommand(6, 0);
            break;
        case 1:
            subtitle = Engine.getText(326);
            title = Engine.getText(382);
            message = Engine.getText(384);
            useSmallFont = true;
            images[3] = Engine.loadImage(65555);
            Engine.showCommand(13, 0);
            Engine.showCommand(24, 0);
            break;
        }
    }

    private final void drawFramedImage(Graphics g, Image i, int ix, int iy,
                                       int iw, int ih, int anchor) {
        if (i != null) {
            // top-left corner of the frame
            int px = ix;
            int py = iy;

            // the image holds 9 tiles side by side
            int sx = i.getWidth() / 9;
            int sy = i.getHeight();
            int sx2;
            int sy2;

            // image patches
            final int TOP_LEFT = 0x00;
            final int TOP_RIGHT = 0x01;
            final int BOTTOM_LEFT = 0x02;
            final int BOTTOM_RIGHT = 0x03;
            final int LEFT_EDGE = 0x04;
            final int RIGHT_EDGE = 0x05;
            final int TOP_EDGE = 0x06;
            final int BOTTOM_EDGE = 0x07;
            final int CENTER = 0x08;

            // apply the anchor
            if ((anchor & Graphics.RIGHT) != 0) {
                // E.g. HCENTER with ix 120 and iw 200 gives px 20.
                px -= iw;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                px -= iw >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                py -= ih;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                py -= ih >> 1;
            }

            // position of the bottom-right tile
            sx2 = (px + iw) - sx;
            sy2 = (py + ih) - sy;

            // corners
            this.drawTile(g, i, px, py, sx, sy, sx, sy, TOP_LEFT);
            this.drawTile(g, i, sx2, py, sx, sy, sx, sy, TOP_RIGHT);
            this.drawTile(g, i, px, sy2, sx, sy, sx, sy, BOTTOM_LEFT);
            this.drawTile(g, i, sx2, sy2, sx, sy, sx, sy, BOTTOM_RIGHT);

            // top and bottom edges
            int bx;
            // The loop stops once at most one tile width remains, and the call after it fills that
            // remainder, clipped to its width.
            for (bx = px + sx; bx < sx2 - sx; bx += sx) {
                this.drawTile(g, i, bx, py, sx, sy, sx, sy, TOP_EDGE);
                this.drawTile(g, i, bx, sy2, sx, sy, sx, sy, BOTTOM_EDGE);
            }
            this.drawTile(g, i, bx, py, sx, sy, sx2 - bx, sy, TOP_EDGE);
            this.drawTile(g, i, bx, sy2, sx, sy, sx2 - bx, sy, BOTTOM_EDGE);

            // side edges and center fill
            int by;
            // Same scheme vertically: each full row draws both side edges and repeats the centre
            // tile, then the last row is clipped to the remaining height.
            for (by = py + sy; by < sy2 - sy; by += sy) {
                int bx2 = px + sx;

                this.drawTile(g, i, px, by, sx, sy, sx, sy, LEFT_EDGE);
                this.drawTile(g, i, sx2, by, sx, sy, sx, sy, RIGHT_EDGE);

                for (; bx2 < sx2 - sx; bx2 += sx) {
                    this.drawTile(g, i, bx2, by, sx, sy, sx, sy, CENTER);
                }
                this.drawTile(g, i, bx2, by, sx, sy, sx2 - bx2, sy, CENTER);
            }

            int bx2 = px + sx;

            this.drawTile(g, i, px, by, sx, sy, sx, sy2 - by, LEFT_EDGE);
            this.drawTile(g, i, sx2, by, sx, sy, sx, sy2 - by, RIGHT_EDGE);

            for (; bx2 < sx2 - sx; bx2 += sx) {
                this.drawTile(g, i, bx2, by, sx, sy, sx, sy2 - by, CENTER);
            }
            this.drawTile(g, i, bx2, by, sx, sy, sx2 - bx2, sy2 - by, CENTER);
            // drawTile leaves the clip on the last tile, so the full screen clip is restored here.
            g.setClip(0, 0, Engine.getWidth(), Engine.getHeight());

        }
    }

    /**
     * Shifts the whole strip left by tile times tile width so that only the wanted tile falls in a
     * clip of at most one tile, e.g. tile 2 with width 8 is drawn at dx - 16.
     */
    private static void drawTile(Graphics g, Image i, int dx, int dy, int dx2,
                                 int dy2, int sx, int sy, int tile) {
        g.setClip(dx, dy, (sx < dx2 ? sx : dx2), (sy < dy2 ? sy : dy2));
        g.drawImage(i, dx - (tile * dx2), dy, Graphics.TOP | Graphics.LEFT);
    }

    private static void advanceAnim(int delta) {
        animTime += delta;
    }

    /**
     * Clears the shared static screen data so the next update rebuilds it through loadScreen.
     */
    private void reset() {
        started = false;
        lines = null;
        subtitle = null;
        title = null;
        message = null;
        images = null;
        Engine.release(cache);
    }

    /**
     * Matches update, which returns 2 when disabled.
     */
    public final int getScreenId() {
        if (enabled) {
            return 4;
        } else {
            return 2;
        }
    }

    /**
     * Defines the two commands loadScreen shows in states 0 and 1, with texts 300 and 301; errors
     * are swallowed.
     */
    private static void registerKeys() {
        try {
            Engine.defineCommand(
                19, 300, null, 0);
            Engine.defineCommand(
                24, 301, null, 0);

        } catch (Exception e) {
        } // ignore failures
    }
}
