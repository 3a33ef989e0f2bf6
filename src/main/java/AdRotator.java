/*
 * Cycles a set of link panels built from a "!.!"-separated property and hands the chosen link to
 * the platform browser. init must run before the other methods: it calls loadLinks to fill the
 * static links and labels arrays, then builds one panel per label that is not "none", plus an info
 * panel and an exit panel. step compares the panel named by pending with current. If they differ,
 * it switches to and shows that panel; if they match, it updates the panel and acts on its result.
 * handleKey only moves pending, so a 4 or 6 press takes effect on the next step. When step exits
 * it drops the panels and images, so init must run again before reuse.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rotating set of link panels cycled with the 4 and 6 keys; confirming a
 * panel opens its link (if any).
 */
public final class AdRotator implements Runnable {

    /**
     * Panel that is shown and updated; null before the first step and after an exit.
     */
    private static UiPanel current;

    /**
     * Packed panels for the labels that are not "none", in label order, so screens[k] pairs with
     * links[k].
     */
    private static UiPanel[] screens;
    private static String currentLink;
    /**
     * What is on screen now: a link panel index, -1 for the exit panel or -2 for the info panel;
     * step copies it from pending when it switches panels.
     */
    private static int selected;
    /**
     * Panel that should be shown, using the same coding as selected; handleKey and run change it,
     * and step applies it.
     */
    private static int pending;

    /**
     * Link panel to return to once the info panel (shown for "nolink" entries) is confirmed.
     */
    private static int savedIndex;
    /**
     * Accumulated frame time in ms; drives the arrow wobble in paint.
     */
    public static int tick;

    private static String[] links;
    private static String[] labels;

    private static UiPanel exitScreen;
    private static UiPanel infoScreen;

    private static Image leftArrow;
    private static Image rightArrow;

    /**
     * Returns 0 to keep running, 1 after a link was opened, and 2 to leave: when no links were
     * loaded, when the exit panel confirms, or when a link panel's result[1] is 5.
     */
    public static int step(int frameTime) {
        GameMidlet.onFrame();
        int exitReason = 0;

        tick += frameTime;

        // no 'ad' links that were loaded
        if (links.length == 0) {
            return 2;
        }

        UiPanel lastScreen = null;

        if (pending >= 0) {
            lastScreen = screens[pending];
        } else if (pending == -1) {
            lastScreen = exitScreen;
        } else if (pending == -2) {
            lastScreen = infoScreen;
        }

        // A panel is only updated once it is already current; otherwise the else branch below
        // switches panels.
        if (current != null && current == lastScreen) {
            int[] result;

            if ((result = current.update(frameTime)) != null) {
                if (selected < 0) {
                    // A result on the info panel goes back to the saved link panel, and a result
                    // on the exit panel ends the rotator.
                    if (selected == -2) {
                        pending = savedIndex;
                    } else {
                        exitReason = 2;
                    }
                } else if (result[1] == 5) {
                    exitReason = 2;
                } else {
                    currentLink = links[selected];

                    // loadLinks stores null for "nolink" labels, so these show the info panel
                    // instead of opening anything.
                    if (currentLink == null) {
                        savedIndex = selected;
                        pending = -2;
                    } else {
                        // If the URL cannot be opened, the exit panel is shown on the next step.
                        if (GameMidlet.openUrl(currentLink)) {
                            // link opened
                            exitReason = 1;
                        } else {
                            // back to 'exit?' panel
                            pending = -1;
                        }
                    }
                }
            }
        } else {
            // A switch shows the new panel but does not update it until the following step.
            selected = pending;
            current = lastScreen;
            current.show();
        }

        // Teardown clears screens, panels and arrow images but keeps links and labels.
        if (exitReason != 0) {
            selected = 0;
            pending = 0;
            Engine.clearCommands();
            current = null;
            screens = null;
            exitScreen = null;
            infoScreen = null;
            leftArrow = null;
            rightArrow = null;
        }

        return exitReason;
    }

    public static void paint(Graphics g) {
        if (selected < 0) {// -1 on exit panel
            if (selected == -1) {
                exitScreen.paint(g, 0, 0);
            }
            if (selected == -2) {
                infoScreen.paint(g, 0, 0);
            }
        } else if (current != null) {
            // The panel is shifted right by the arrow width plus 5 to leave room for the left
            // arrow; init narrowed it by both arrows plus 10.
            current.paint(g, rightArrow.getWidth() + 5, 0);

            // draw arrows when there is more than one panel
            if (selected > -1 && links.length > 1) {

                // draw screen arrows
                int movedArrowPosx = (tick / 120) % 5;

                // left arrow
                g.drawImage(
                    leftArrow,
                    5 - movedArrowPosx,
                    Engine.getHeight() / 2,
                    Graphics.VCENTER | Graphics.LEFT);

                // right arrow
                g.drawImage(
                    rightArrow,
                    (Engine.getWidth() - 5) + movedArrowPosx,
                    Engine.getHeight() / 2,
                    Graphics.VCENTER | Graphics.RIGHT);
            }
        }
    }

    /**
     * Only press events (eventType 0) are mapped to game keys; every event is still passed to the
     * current panel.
     */
    public static void handleKey(int keyCode, int eventType) {
        if (current != null) {
            if (screens != null) {
                int gameKey = 0;

                if (eventType == 0) {
                    gameKey = Engine.mapKey(keyCode);
                }

                if (selected >= 0) {
                    if (gameKey == Canvas.KEY_NUM4) {
                        // Wraps around, e.g. with 3 panels pending goes 0 → -1 → 2; step switches
                        // to that panel on its next call.
                        if (--pending < 0) {
                            pending = screens.length - 1;
                        }
                    } else if (gameKey == Canvas.KEY_NUM6) {
                        if (++pending > screens.length - 1) {
                            pending = 0;
                        }
                    }
                }
            }

            current.keyEvent(keyCode, eventType);
        }
    }

    public final void run() {
        // Opens currentLink off the frame loop; on failure the exit panel is queued.
        if (!GameMidlet.openUrl(currentLink)) {

            // link could not be opened
            pending = -1;
        }
    }

    /**
     * Splits the "!.!"-separated link property into labels and builds the
     * full links from them; "none" entries get no panel, "nolink" entries
     * get a panel without a link.
     */
    private static String[] loadLinks() {

        String str;

        // With no property, links is empty and labels holds one "none", so step returns 2 straight
        // away.
        if ((str = Engine.getProperty(5)) == null) {
            links = new String[0];
            return labels = new String[] { "none" };
        }

        // count entries and links
        int linkCount = 0;
        int nameCount = 0;
        int i = 0;
        // First pass only counts. Each chunk is a name, and "none" chunks skip ahead without
        // adding a link, e.g. "a!.!none!.!b" gives 3 names and 2 links. A trailing "none" jumps
        // past the end and ends the loop.
        while (i < str.length()) {
            ++nameCount;
            if (str.startsWith("none!.!", i)
                    || str.substring(i).equals("none")) {
                i += "none".length() + "!.!".length();
                continue;
            }
            ++linkCount;
            int nameIdo = 0;
            if ((nameIdo = str.indexOf("!.!", i)) == -1) {
                break;
            }
            i = nameIdo + "!.!".length();
        }
        if (linkCount == 0) {
            return labels = links = new String[0];
        }

        labels = new String[nameCount];

        // extract chunks
        int lastOp = 0;
        int pos = 0;
        // Second pass cuts the chunks in order; an empty chunk between two separators becomes
        // "nolink", so it gets a panel without a link.
        for (int c = 0; c < nameCount; c++) {

            if ((pos = str.indexOf("!.!", lastOp)) == -1) {

                // the last chunk
                pos = str.length();
            }

            if (lastOp < pos) {
                labels[c] = str.substring(lastOp, pos);
            } else {
                labels[c] = "nolink";
            }

            lastOp = pos + "!.!".length();
        }

        links = new String[linkCount];

        int iLinks = 0;
        String lang = Engine.getText(377);
        // iLinks advances only for labels that are not "none", which keeps links packed in the
        // same order as the panels init builds.
        for (int iNames = 0; iNames < nameCount; iNames++) {
            if ("none".equals(labels[iNames])) {
                continue;
            }

            // if 'NOLINK' defined: dont form full link
            String str3;
            if ("nolink".equals(labels[iNames])) {
                str3 = null;
            } else {
                // The label itself is the link prefix; fixed query parameters, property 2 and text
                // 377 are appended to it.
                str3 = labels[iNames]
                        + "&aid=" // app Id
                        + "YOUR_APP_ID"
                        + "&clk=0"
                        + "&car=" // carrier ID
                        + Engine.getProperty(2)
                        + "&lng=" // lang code
                        + lang;
            }

            links[iLinks++] = str3;
        }
        return links;
    }

    public static void init(String[] titles, Image[] icons, String[] keysTitles, Image[] keysIcons) {
        leftArrow = Engine.loadImage(65547);
        rightArrow = Engine.loadImage(65548);

        // Command 34 is added to every link panel below.
        Engine.defineCommand(
            34,
            376, null, 0);

        // calculate arrow width
        int arrows_iter = leftArrow.getWidth() + rightArrow.getWidth() + 10;

        // load screen arrays
        String[] loadedLinks = loadLinks();
        AdRotator.screens = new UiPanel[loadedLinks.length];
        // idx follows label positions, including "none" entries, to index the caller's arrays,
        // while slot fills screens only for real panels.
        for (int idx = 0, slot = 0; idx < labels.length; idx++) {
            int thumb = 0;
            // if looks OK (link defined)
            if (!"none".equals(labels[idx])) {

                // load icon image
                Image ico = null;
                if (icons != null && icons[idx] != null) {
                    ico = icons[idx];
                }

                // load icon hint
                String hint = null;
                if (titles != null && titles[idx] != null) {
                    hint = titles[idx];
                }

                // load thumbnail image
                Image thumbIco = null;
                if (keysIcons != null && keysIcons[idx] != null) {
                    thumbIco = keysIcons[idx];
                    // A thumbnail adds a cell to the layout through the third setLayout argument.
                    thumb = 1;
                }

                // load thumbnail hint
                String thumbHint = null;
                if (keysTitles != null && keysTitles[idx] != null) {
                    thumbHint = keysTitles[idx];
                }

                // create the panel for this link
                UiPanel screen = GameMidlet.getInstance().createPanel();
                screen.setLayout(
                    1,
                    2, thumb);
                screen.setTitle(hint, ico);

                // With a thumbnail, the image takes cell 0 and the hint moves to cell 1.
                if (thumbIco != null) {
                    // load thumb image
                    screen.setCell(0, 1, null, new Image[] { thumbIco }, 0);

                    // load thumb hint
                    screen.setCell(1, 1, thumbHint, (Image[]) null, 0);
                } else {// no thumbnail
                    // load thumb hint
                    screen.setCell(0, 1, thumbHint, (Image[]) null, 0);
                }
                // Command 5 matters to step, which ends the rotator when result[1] is 5.
                screen.addCommand(34, 0);
                screen.addCommand(5, 1);
                screen.setSize(Engine.getWidth() - arrows_iter, Engine.getHeight());
                screens[slot] = screen;

                slot++;
            }
        }

        // load "exit" panels
        String promptExit = Engine.getText(332);
        // Info and exit panels share the title and differ only in body text; both are full width
        // because paint draws no arrows for them.
        infoScreen = GameMidlet.getInstance().createPanel();
        infoScreen.setLayout(1, 1, 0);
        infoScreen.setTitle(promptExit, null);
        infoScreen.setCell(0, 1, Engine.getText(378), (Image[]) null, 0);
        infoScreen.addCommand(1, 0);
        infoScreen.setSize(Engine.getWidth(), Engine.getHeight());

        exitScreen = GameMidlet.getInstance().createPanel();
        exitScreen.setLayout(1, 1, 0);
        exitScreen.setTitle(promptExit, null);
        exitScreen.setCell(0, 1, Engine.getText(331), (Image[]) null, 0);
        exitScreen.addCommand(1, 0);
        exitScreen.setSize(Engine.getWidth(), Engine.getHeight());
    }
}
