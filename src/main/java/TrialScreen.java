/*
 * Runs a timed trial screen. The constructor reads a link, a duration in seconds and a launch
 * limit from properties 10 to 12, and raises a one-byte launch counter kept in record "pc". Once
 * the counter passes the limit, the screen starts in the warning state. Per frame, update() loads
 * the texts and images for the current state once, then acts on the key that onKey() stored. Any
 * nonzero status it returns resets the state and frees the loaded assets. tick() runs the
 * countdown while active, and paint() draws only after loading.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialScreen implements Runnable {
    /**
     * Three states: only STATE_OPENURL makes update() open the link instead of loading assets.
     */
    private static final int STATE_SHOWING  = 0;
    private static final int STATE_WARNING  = 1;
    private static final int STATE_OPENURL  = 2;

    /**
     * These statics are shared by every instance; loadState fills them and reset() clears them.
     * Indexes 0 to 2 are frame images and index 3 is the centred picture.
     */
    private static Image[] images;
    private static String[] lines;
    private static String topText;
    private static String midText;
    private static String bottomText;
    private String link;
    private static StateHolder callback;
    /**
     * Sum of the widths passed to update() since the last load; drawScreen turns it into the
     * scroll offset of the bottom text.
     */
    private static int animTick = 0;
    private int state = 0;
    /**
     * Compared against duration, which is seconds times 1000, so callers of tick() must pass the
     * same units.
     */
    private int ticks;
    private int duration;
    private int counter;
    private int counterLimit;
    private boolean active;
    /**
     * -1 means no key; onKey() sets it and update() consumes and clears it every loaded frame.
     */
    private int pendingKey = -1;
    /**
     * True once loadState ran; paint() skips drawing until then, and reset() clears it so the next
     * update reloads.
     */
    private boolean dirty = false;

    public TrialScreen() {
        registerKeys();
        link = Engine.getProperty(10);
        if (!"nolink".equals(link)) { }
        String buf;
        if ((buf = Engine.getProperty(11)) != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric property, and nothing
            // here catches it; "5" gives 5000.
            duration = Integer.parseInt(buf) * 1000;
        }
        if ((buf = Engine.getProperty(12)) != null) {
            counterLimit = Integer.parseInt(buf);
            // A limit of 0 turns launch counting off entirely.
            if (counterLimit != 0) {
                byte[] s;
                if ((s = Engine.readRecord("pc")) != null) {
                    counter = s[0];
                } else {
                    s = new byte[1];
                }
                // The count is stored as a signed byte, so a stored 127 becomes 128 and is written
                // back as -128.
                counter++;
                s[0] = (byte) counter;
                Engine.prepareRecordStore(false);
                Engine.writeRecord("pc", s);
                // With limit 3, the fourth launch reads 3, counts 4 and starts in the warning
                // state.
                if (counter > counterLimit) {
                    state = STATE_WARNING;
                }
            }
        }
    }

    /**
     * Commands 3, 4 and 5 change state and return true. Commands 6 and 7 only pause or resume the
     * timer and return false, as do unknown codes.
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
        if (!dirty) {
            switch (state) {
                // Opens the link and returns 4 at once; because nothing was loaded, dirty stays
                // false and reset() is not called.
                case 2:
                    GameMidlet.openUrl(link);
                    status = 4;
                    break;
                default:
                    // Runs once per visit; without the dirty flag the images and texts would
                    // reload every frame.
                    loadState(state);
                    dirty = true;
                    break;
            }
        }
        if (dirty) {
            advanceAnim(width);
            if (pendingKey != -1) {
                // Key 19 in the showing state starts the timer from zero and closes the screen.
                // Key 24 opens the link but keeps status 0, so the screen stays up. Key 13 closes
                // the screen, and key 6 closes it and asks to exit.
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
        // Any exit sends the state back to showing and clears the soft commands, freeing assets
        // only if they were loaded.
        if (status != 0) {
            state = 0;
            Engine.clearCommands();
            if (dirty) {
                reset();
            }
        }
        // The exit flag is set after cleanup, and any exception from reaching the midlet is
        // ignored.
        if (e) {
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
        // Type 3 passes the code through as a command. Type 0 maps key 5 to the current state's
        // main command: 19 while showing, 24 while warning.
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
        // Counts only while active with a nonzero duration. With duration 5000 and tick(100), the
        // 50th call reaches exactly 5000, and the 51st (5100) switches to warning.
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
     * Layout runs top to bottom: title lines, a framed content box starting at y = boxTop, then the
     * bottom bar, its text lines above it, and the picture centred in the space left.
     */
    private final void drawScreen(Graphics g) {
        int w = Engine.getWidth();
        int h = Engine.getHeight();
        Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(titleFont);
        int boxTop;
        // On screens shorter than 190 px the content box moves up 15 px; e.g. font height 14 and 2
        // lines gives boxTop = 25 instead of 40.
        if (h < 190) {
            boxTop = titleFont.getHeight() * lines.length - 15 + 12;
        } else {
            boxTop = titleFont.getHeight() * lines.length + 12;
        }
        int barWidth, barHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0x555555);
        // k starts as a 6 px step for the title lines, so y = 6*(3 - n) + i*(fontHeight + 2); for
        // 2 lines of height 14 this gives 6 and 22.
        int k = 6;
        drawFramed(g, images[0], 0, 0, w, h, Graphics.TOP | Graphics.LEFT);
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], w >> 1, k * (3 - lines.length) + i * (titleFont.getHeight() + 2),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setFont(textFont);
        k = h - Engine.getSoftKeyHeight();
        // The content box is w - w/8 wide and reaches down to 6 px above the soft-key area.
        drawFramed(g, images[1], w >> 1, boxTop,
                w - (w >> 3), k - boxTop - 6, Graphics.TOP | Graphics.HCENTER);
        // From here, k tracks a bottom edge that moves upward as each element is placed.
        k = h - Engine.getSoftKeyHeight() - 12 - 2;
        barWidth = w - (w >> 3) - 24;
        // The bar is as tall as twice its image or the text height plus 4, whichever is larger.
        barHeight = images[2].getHeight() << 1 > textFont.getHeight() + 4 ? images[2].getHeight() << 1
                : textFont.getHeight() + 4;
        drawFramed(g, images[2], w >> 1, k,
                barWidth, barHeight, Graphics.BOTTOM | Graphics.HCENTER);
        int textWidth = g.getFont().stringWidth(bottomText);
        int overflow;
        if ((overflow = textWidth - (barWidth - 8)) > 0) {
            // text wider than the box scrolls back and forth across the overflow
            int scrolled = animTick * 4 / 1000;
            int x;
            if (scrolled / overflow % 2 == 0) {
                x = scrolled % overflow;
            } else {
                x = overflow - scrolled % overflow;
            }
            // Clips to the bar's inner width so the shifted text stays inside the bar, then
            // restores the full-screen clip.
            g.setClip(w - (barWidth - 8) >> 1, k - barHeight, barWidth - 8, barHeight);
            g.drawString(bottomText, (w - (barWidth - 8) >> 1) - x,
                    k - barHeight + (barHeight - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Engine.getWidth(),
                    Engine.getHeight());
        } else {
            g.drawString(bottomText, w >> 1, k - barHeight
                    + (barHeight - g.getFont().getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        k = k - barHeight - 2;
        if (midText != null) {
            g.drawString(midText, w >> 1, k, Graphics.BOTTOM | Graphics.HCENTER);
            k -= textFont.getHeight() + 2;
        }
        if (topText != null) {
            g.drawString(topText, w >> 1, k, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Subtracted even when topText is null, so the picture's lower bound always leaves one
        // text line of room.
        k -= textFont.getHeight();
        // The picture is centred between the top of the content box and the lowest text line.
        g.drawImage(images[3], w >> 1, boxTop + (k - boxTop >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    private void loadState(int kind) {
        images = new Image[4];
        // Only indexes 0 to 2 load here; index 3 is set only for states 0 and 1.
        images[0] = Engine.loadImage(65552);
        images[1] = Engine.loadImage(65553);
        images[2] = Engine.loadImage(65554);

        animTick = 0;
        // Wraps the title to the screen width minus 24 px, in the same font drawScreen uses for
        // it.
        lines = UiPanel.wrapText(Engine
                .getText(191),
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Engine.getWidth() - 24);

        switch (kind) {
            case 0:
                topText = Engine.getText(327);
                midText = null;
                // Inserts the duration in whole seconds into the format text, e.g. 5000 becomes
                // "5".
                bottomText = Engine.formatText(
                        Engine.getText(342),
                        new String[]{"" + (duration / 1000)});
                images[3] = Engine.loadImage(65556);

                // These commands produce the key codes 19, 6, 13 and 24 that update() handles.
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
     * Draws the image as a nine-part frame: the image is nine equal cells side by side (0-3 corners,
     * 4/5 left and right edges, 6/7 top and bottom edges, 8 fill), e.g. 90 px wide gives 10 px
     * cells.
     */
    private final void drawFramed(Graphics g, Image image, int x, int y,
                                  int w, int h, int anchor) {
        // A null image draws nothing and leaves the clip untouched.
        if (image == null) {
            return;
        }

        int left, top, cellW, cellH;
        left = x;
        top = y;
        cellW = image.getWidth() / 9;
        // Cells are a ninth of the image width and its full height.
        cellH = image.getHeight();

        // Left and top need no shift.
        if ((anchor & Graphics.RIGHT) != 0) {
            left -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            left -= w >> 1;
        }
        // BOTTOM and VCENTER are tested separately, so both shifts apply if both bits are set.
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= h;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= h >> 1;
        }
        int lastX, lastY;
        lastX = left + w - cellW;
        lastY = top + h - cellH;

        // corners
        drawTile(g, image, left, top, cellW, cellH, cellW, cellH, 0);
        drawTile(g, image, lastX, top, cellW, cellH, cellW, cellH, 1);
        drawTile(g, image, left, lastY, cellW, cellH, cellW, cellH, 2);
        drawTile(g, image, lastX, lastY, cellW, cellH, cellW, cellH, 3);

        // sides
        int j;
        // With left 0, w 100 and cellW 10, lastX is 90; the loop draws x = 10 to 70 and stops at j
        // = 80, leaving restWidth 10.
        for (j = left + cellW; j < lastX - cellW; j += cellW) {
            drawTile(g, image, j, top, cellW, cellH, cellW, cellH, 6);
            drawTile(g, image, j, lastY, cellW, cellH, cellW, cellH, 7);
        }

        // restWidth and restHeight are the leftover width and height after the last full tile; the
        // last column and row are clipped to them.
        int restWidth = lastX - j;
        // drawTile clips this remainder to the smaller of restWidth and one cell.
        drawTile(g, image, j, top, cellW, cellH, restWidth, cellH, 6);
        drawTile(g, image, j, lastY, cellW, cellH, restWidth, cellH, 7);

        // Each full-height middle row gets its left and right edges and then fill cells up to the
        // same remainder column as the top row.
        for (j = top + cellH; j < lastY - cellH; j += cellH) {
            int k = left + cellW;

            drawTile(g, image, left, j, cellW, cellH, cellW, cellH, 4);
            drawTile(g, image, lastX, j, cellW, cellH, cellW, cellH, 5);
            for (; k < lastX - cellW; k += cellW) {
                drawTile(g, image, k, j, cellW, cellH, cellW, cellH, 8);
            }

            drawTile(g, image, k, j, cellW, cellH, restWidth, cellH, 8);
        }

        // The last row is clipped to restHeight, the height left above the bottom edge.
        int k = left + cellW;
        int restHeight = lastY - j;
        drawTile(g, image, left, j, cellW, cellH, cellW, restHeight, 4);
        drawTile(g, image, lastX, j, cellW, cellH, cellW, restHeight, 5);
        for (; k < lastX - cellW; k += cellW) {
            drawTile(g, image, k, j, cellW, cellH, cellW, restHeight, 8);
        }

        drawTile(g, image, k, j, cellW, cellH, restWidth, restHeight, 8);
        // Restores the full-screen clip, since each drawTile call leaves its own clip set.
        g.setClip(0, 0, Engine.getWidth(),
                Engine.getHeight());
    }

    private static void drawTile(Graphics g, Image img,
                           int x, int y, int sourceW, int sourceH, int w, int h,
                           int i) {

        // Clips to one cell or less, then shifts the strip left by i cells so that only cell i
        // shows at x.
        g.setClip(x, y, w < sourceW ? w : sourceW, h < sourceH ? h : sourceH);
        g.drawImage(img, x - i * sourceW, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void advanceAnim(int width) {
        animTick += width;
    }

    /**
     * Clears the shared statics so the next update() reloads through loadState, then passes
     * callback to Engine.release.
     */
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
        // Defines commands 19 and 24 for loadState to show; any exception is ignored so
        // construction carries on.
        try {
            Engine.defineCommand(19, 0x12c, null, 0);
            Engine.defineCommand(24, 0x12d, null, 0);
        } catch (Exception _ex) {
        }
    }
}
