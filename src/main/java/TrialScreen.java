import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable {
    private static final int STATE_SHOWING  = 0;
    private static final int STATE_WARNING  = 1;
    private static final int STATE_OPENURL  = 2;

    private static Image[] images;
    private static String[] lines;
    private static String topText;
    private static String midText;
    private static String bottomText;
    private String link;
    private static StateHolder callback;
    private static int animTick = 0;
    private int state = 0;
    private int ticks;
    private int duration;
    private int counter;
    private int counterLimit;
    private boolean active;
    private int pendingKey = -1;
    private boolean dirty = false;

    public TrialScreen() {
        registerKeys();
        link = Engine.getProperty(10);
        if (!"nolink".equals(link)) { }
        String buf;
        if ((buf = Engine.getProperty(11)) != null) {
            // Seconds in config, kept as milliseconds; 0 or no value means the timer never
            // expires.
            duration = Integer.parseInt(buf) * 1000;
        }
        // A limit of 0 or no value turns the launch counter off.
        if ((buf = Engine.getProperty(12)) != null) {
            counterLimit = Integer.parseInt(buf);
            if (counterLimit != 0) {
                byte[] s;
                // The launch count is one signed byte in record "pc", raised on every
                // construction, so counts past 127 read back negative.
                if ((s = Engine.readRecord("pc")) != null) {
                    counter = s[0];
                } else {
                    s = new byte[1];
                }
                counter++;
                s[0] = (byte) counter;
                Engine.prepareRecordStore(false);
                Engine.writeRecord("pc", s);
                if (counter > counterLimit) {
                    state = STATE_WARNING;
                }
            }
        }
    }

    /**
     * Commands 3, 4 and 5 change state and are consumed; 6 and 7 only pause or resume the timer
     * and return false.
     */
    public final boolean onStateCommand(int command) {
        if (command == 3) {
            ticks = 0;
            state = STATE_SHOWING;
            return true;
        }
        if (command == 4) {
            active = false;
            state = STATE_OPENURL;
            return true;
        }
        if (command == 6) {
            active = false;
        } else if (command == 7) {
            active = true;
        } else if (command == 5) {
            active = false;
            state = STATE_WARNING;
            return true;
        }
        return false;
    }

    public final int update(int width) {
        int status = 0;
        boolean e = false;
        // Resources are loaded on the first update after a reset; STATE_OPENURL opens the link and
        // finishes without loading.
        if (!dirty) {
            switch (state) {
                case 2:
                    GameMidlet.openUrl(link);
                    status = 4;
                    break;
                default:
                    loadState(state);
                    dirty = true;
                    break;
            }
        }
        if (dirty) {
            advanceAnim(width);
            if (pendingKey != -1) {
                if (pendingKey == 19) {
                    if (state == STATE_SHOWING) {
                        active = true;
                        ticks = 0;
                    }
                    status = 4;
                } else if (pendingKey == 24) {
                    GameMidlet.openUrl(link);
                } else if (pendingKey == 13) {
                    active = false;
                    status = 4;
                } else if (pendingKey == 6) {
                    active = false;
                    status = 3;
                    e = true;
                }
            }
            pendingKey = -1;
        }
        // Any non-zero status ends the screen: state goes back to SHOWING, commands are cleared
        // and loaded resources released.
        if (status != 0) {
            state = 0;
            Engine.clearCommands();
            if (dirty) {
                reset();
            }
        }
        if (e) {
            // Failures while requesting exit are ignored.
            try {
                GameMidlet.getInstance().exitRequested = true;
            } catch (Exception _ex) {
            }
        }
        return status;
    }

    public final void paint(Graphics g) {
        if (dirty) {
            this.drawScreen(g);
        }
    }

    public final void onKey(int keycode, int type) {
        // Type 3 delivers a command id directly; the key mapped to 53 acts as the current state's
        // first command.
        if (type == 3) {
            pendingKey = keycode;
        } else if (type == 0 && Engine.mapKey(keycode) == Canvas.KEY_NUM5) {
            if (state == STATE_SHOWING) {
                pendingKey = 19;
            } else if (state == STATE_WARNING) {
                pendingKey = 24;
            }
        }
    }

    public final void run() {
    }

    public final void tick(int width) {
        // The timer runs only while active; on expiry it enters the warning and posts command 5,
        // which leads to the same state.
        if (active && duration != 0) {
            ticks += width;
            if (ticks > duration) {
                state = STATE_WARNING;
                ticks = 0;
                active = false;
                GameMidlet.getInstance().postEvent(5);
            }
        }
    }

    public final String getLabel() {
        return Engine.getText(355);
    }

    public final int getFlags() {
        return 0;
    }

    /**
     * Layout runs top to bottom: title lines, a framed content box starting at y = m, then the
     * bottom bar, its text lines above it, and the picture centred in the space left.
     */
    private final void drawScreen(Graphics g) {
        int w = Engine.getWidth();
        int h = Engine.getHeight();
        Font p = Font.getFont(32, 1, 0);
        Font l = Font.getFont(32, 0, 8);
        g.setFont(p);
        int m;
        // On screens shorter than 190 px the content box moves up 15 px; e.g. font height 14 and 2
        // lines gives m = 25 instead of 40.
        if (h < 190) {
            m = p.getHeight() * lines.length - 15 + 12;
        } else {
            m = p.getHeight() * lines.length + 12;
        }
        int w2, h2;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x555555);
        int k = 6;
        drawFramed(g, images[0], 0, 0, w, h, 20);
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // Title lines start at y = 6 * (3 - n): 12 for one line, 0 for three, so more than
                // three lines start above the screen.
                g.drawString(lines[i], w >> 1, k * (3 - lines.length) + i * (p.getHeight() + 2), 17);
            }
        }
        g.setFont(l);
        k = h - Engine.getSoftKeyHeight();
        drawFramed(g, images[1], w >> 1, m,
                w - (w >> 3), k - m - 6, 17);
        k = h - Engine.getSoftKeyHeight() - 12 - 2;
        w2 = w - (w >> 3) - 24;
        // The bottom box is the larger of twice the frame image height and the font height plus 4.
        h2 = images[2].getHeight() << 1 > l.getHeight() + 4 ? images[2].getHeight() << 1 : l.getHeight() + 4;
        drawFramed(g, images[2], w >> 1, k,
                w2, h2, 33);
        int j = 0;
        j = g.getFont().stringWidth(bottomText);
        int b;
        if ((b = j - (w2 - 8)) > 0) {
            // text wider than the box scrolls back and forth across the overflow
            int scrolled = animTick * 4 / 1000;
            int x;
            if (scrolled / b % 2 == 0) {
                x = scrolled % b;
            } else {
                x = b - scrolled % b;
            }
            // The clip keeps the scrolling text inside the box; it is reset to the full screen
            // after drawing.
            g.setClip(w - (w2 - 8) >> 1, k - h2, w2 - 8, h2);
            g.drawString(bottomText, (w - (w2 - 8) >> 1) - x, k - h2 + (h2 - g.getFont().getHeight() >> 1), 20);
            g.setClip(0, 0, Engine.getWidth(),
                    Engine.getHeight());
        } else {
            g.drawString(bottomText, w >> 1, k - h2
                    + (h2 - g.getFont().getHeight() >> 1), 17);
        }
        k = k - h2 - 2;
        if (midText != null) {
            g.drawString(midText, w >> 1, k, 33);
            k -= l.getHeight() + 2;
        }
        if (topText != null) {
            g.drawString(topText, w >> 1, k, 33);
        }
        k -= l.getHeight();
        // Anchor 3 centres the picture between the top of the content box and the lowest text
        // line.
        g.drawImage(images[3], w >> 1, m + (k - m >> 1), 3);
    }

    private void loadState(int kind) {
        images = new Image[4];
        images[0] = Engine.loadImage(65552);
        images[1] = Engine.loadImage(65553);
        images[2] = Engine.loadImage(65554);

        animTick = 0;
        lines = UiPanel.wrapText(Engine
                .getText(191),
                Font.getFont(32, 1, 0), Engine.getWidth() - 24);

        switch (kind) {
            case 0:
                topText = Engine.getText(327);
                midText = null;
                bottomText = Engine.formatText(
                        Engine.getText(342),
                        new String[]{"" + (duration / 1000)});
                images[3] = Engine.loadImage(65556);

                Engine.showCommand(19, 0);
                Engine.showCommand(6, 0);
                break;
            case STATE_WARNING:
                topText = Engine.getText(327);
                midText = Engine.getText(350);
                bottomText = Engine.getText(352);
                images[3] = Engine.loadImage(65555);

                Engine.showCommand(13, 0);
                Engine.showCommand(24, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws image i as a nine-part frame: the image is nine equal cells side by side (0-3 corners,
     * 4/5 left and right edges, 6/7 top and bottom edges, 8 fill), e.g. 90 px wide gives 10 px
     * cells.
     */
    private final void drawFramed(Graphics g, Image i, int x, int y,
                                  int w, int h, int anchor) {
        if (i == null) {
            return;
        }

        int x2, y2, cellW, cellH;
        x2 = x;
        y2 = y;
        cellW = i.getWidth() / 9;
        cellH = i.getHeight();

        // Anchor bits follow Graphics: 8 right, 1 horizontal centre, 0x20 bottom, 2 vertical
        // centre; left and top need no shift.
        if ((anchor & 8) != 0) {
            x2 -= w;
        } else if ((anchor & 1) != 0) {
            x2 -= w >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y2 -= h;
        }
        if ((anchor & 2) != 0) {
            y2 -= h >> 1;
        }
        int x3, y3;
        x3 = x2 + w - cellW;
        y3 = y2 + h - cellH;

        // corners
        drawTile(g, i, x2, y2, cellW, cellH, cellW, cellH, 0);
        drawTile(g, i, x3, y2, cellW, cellH, cellW, cellH, 1);
        drawTile(g, i, x2, y3, cellW, cellH, cellW, cellH, 2);
        drawTile(g, i, x3, y3, cellW, cellH, cellW, cellH, 3);

        // sides
        int j;
        for (j = x2 + cellW; j < x3 - cellW; j += cellW) {
            drawTile(g, i, j, y2, cellW, cellH, cellW, cellH, 6);
            drawTile(g, i, j, y3, cellW, cellH, cellW, cellH, 7);
        }

        // i2 and i3 are the leftover width and height after the last full tile; the last column
        // and row are clipped to them.
        int i2 = x3 - j;
        drawTile(g, i, j, y2, cellW, cellH, i2, cellH, 6);
        drawTile(g, i, j, y3, cellW, cellH, i2, cellH, 7);

        for (j = y2 + cellH; j < y3 - cellH; j += cellH) {
            int k = x2 + cellW;

            drawTile(g, i, x2, j, cellW, cellH, cellW, cellH, 4);
            drawTile(g, i, x3, j, cellW, cellH, cellW, cellH, 5);
            for (; k < x3 - cellW; k += cellW) {
                drawTile(g, i, k, j, cellW, cellH, cellW, cellH, 8);
            }

            drawTile(g, i, k, j, cellW, cellH, i2, cellH, 8);
        }

        int k = x2 + cellW;
        int i3 = y3 - j;
        drawTile(g, i, x2, j, cellW, cellH, cellW, i3, 4);
        drawTile(g, i, x3, j, cellW, cellH, cellW, i3, 5);
        for (; k < x3 - cellW; k += cellW) {
            drawTile(g, i, k, j, cellW, cellH, cellW, i3, 8);
        }

        drawTile(g, i, k, j, cellW, cellH, i2, i3, 8);
        // drawTile leaves the clip on one cell, so it must be widened again for later drawing.
        g.setClip(0, 0, Engine.getWidth(),
                Engine.getHeight());
    }

    private static void drawTile(Graphics g, Image img,
                           int x, int y, int sourceW, int sourceH, int w, int h,
                           int i) {

        // The clip never exceeds one cell, and shifting the image left by i cells puts cell i at
        // x.
        g.setClip(x, y, w < sourceW ? w : sourceW, h < sourceH ? h : sourceH);
        g.drawImage(img, x - i * sourceW, y, 20);
    }

    private static void advanceAnim(int width) {
        animTick += width;
    }

    private void reset() {
        dirty = false;
        lines = null;
        topText = null;
        midText = null;
        bottomText = null;
        images = null;

        Engine.release(callback);
    }

    public final int getScreenType() {
        return 4;
    }

    private static void registerKeys() {
        try {
            Engine.defineCommand(19, 0x12c, null, 0);
            Engine.defineCommand(24, 0x12d, null, 0);
        } catch (Exception _ex) {
        }
    }
}
