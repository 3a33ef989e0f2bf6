/*
 * Provides the shared base for the game: a full-screen canvas, a game thread, key input, the
 * soft-key bar and the MIDlet lifecycle. Canvas callbacks and lifecycle methods never call game
 * code directly. They queue entries, and the loop in run drains the queue on the game thread,
 * dispatching each entry to handleEvent or keyEvent. The loop then calls update, repaints
 * synchronously and sleeps out the rest of a 20 ms or 40 ms frame. startApp must run first,
 * because it sets the static instance and creates the canvas that run and the other static helpers
 * use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// MIDlet base: a full-screen canvas, the game thread, keys, the soft-key bar and the lifecycle
public abstract class GameMidlet extends MIDlet implements Runnable
{
    static final Font SOFT_KEY_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    /**
     * Target frame lengths: a frame in which update called onFrame aims for 40 ms, and any other
     * frame aims for 20 ms.
     */
    private static final int PLAY_FRAME_MS = 20;
    private static final int SCREEN_FRAME_MS = 40;
    // event number of a call to handleEvent(int) in the queue
    private static final int LIFECYCLE = -1;

    private static GameMidlet instance;
    /**
     * run clears this before every update, so only a frame whose update calls onFrame gets the
     * slower pace.
     */
    private static boolean screenFrame;
    public boolean exitRequested;
    private Canvas screen;
    /**
     * Each entry is int[]{code, event}, consumed oldest first. Event -1 goes to handleEvent(code).
     * Any other event goes to keyEvent, where 0 is a press, 1 a release and 3 a soft-key command.
     */
    private final Vector events = new Vector();
    private long clock;
    /**
     * Milliseconds between the starts of the current and previous frames; on the first frame it
     * counts from the resetClock call in run.
     */
    private int frameTime;

    public abstract UiPanel createPanel();

    public abstract void keyEvent(int keyCode, int event);

    public abstract void handleEvent(int event);

    public abstract void update(int frame);

    public abstract void draw(Graphics graphics);

    public abstract String[][] getScoreTableNames();

    public abstract String formatScore(int value);

    public static GameMidlet getInstance()
    {
        return instance;
    }

    // Called each frame by the screens that are not gameplay: they run at a calmer pace
    public static void onFrame()
    {
        screenFrame = true;
    }

    public int getFrameTime()
    {
        return frameTime;
    }

    public void resetClock()
    {
        clock = System.currentTimeMillis();
    }

    public static boolean openUrl(String url)
    {
        try
        {
            // Uses the instance set by startApp; any exception from platformRequest yields false.
            instance.platformRequest(url);
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    // Hands n to handleEvent(n) on the game thread
    public void postEvent(int n)
    {
        queue(n, LIFECYCLE);
    }

    private void queue(int code, int event)
    {
        events.addElement(new int[] {code, event});
    }

    protected void startApp()
    {
        if (screen == null)
        {
            instance = this;
            screen = new Screen();
            screen.setFullScreenMode(true);
            Engine.setCanvas(screen);
            // Event 2 is queued before the thread starts, so the first loop pass handles it first.
            // Later shows post 1, and pauses or hides post 0.
            postEvent(2);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(this).start();
        }
        else
        {
            Display.getDisplay(this).setCurrent(screen);
            postEvent(1);
        }
    }

    protected void pauseApp()
    {
        postEvent(0);
    }

    public void destroyApp(boolean unconditional)
    {
        // Only raises the flag: run finishes its current frame, leaves the loop and then calls
        // notifyDestroyed.
        exitRequested = true;
    }

    public void run()
    {
        int frame = 0;
        resetClock();
        while (!exitRequested)
        {
            long start = System.currentTimeMillis();
            frameTime = (int) (start - clock);
            clock = start;
            // Drains every queued entry before update, so input that arrived during the previous
            // frame is seen this frame, in arrival order.
            while (!events.isEmpty())
            {
                int[] event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
                if (event[1] == LIFECYCLE)
                    handleEvent(event[0]);
                else
                    keyEvent(event[0], event[1]);
            }
            if (Engine.promo != null)
                Engine.promo.tick(frameTime);
            screenFrame = false;
            update(frame++);
            screen.repaint();
            screen.serviceRepaints();
            // Example: a play frame whose work took 13 ms sleeps 7 ms, and a screen frame that
            // took 13 ms sleeps 27 ms. Work taking 50 ms gives a negative rest, which max turns
            // into a 1 ms sleep.
            long rest = (screenFrame ? SCREEN_FRAME_MS : PLAY_FRAME_MS) - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(Math.max(1, rest));
            }
            catch (InterruptedException exception) { }
        }
        notifyDestroyed();
    }

    private void drawSoftKeys(Graphics graphics)
    {
        int width = Engine.getWidth();
        int barHeight = Engine.getSoftKeyHeight();
        int barY = Engine.getHeight() - barHeight;
        // Side 0 is the left soft key and side 1 the right. An assigned command supplies the icon
        // and, when the side has no label of its own, the label too.
        for (int side = 0; side < 2; side++)
        {
            int command = Engine.softKeyCommand[side];
            String label = Engine.softKeyLabel[side];
            Image icon = null;
            if (command >= 0)
            {
                icon = Engine.commandIcon[command];
                if (label == null)
                    label = Engine.getText(Engine.commandText[command]);
            }
            if (label == null && icon == null)
                continue;
            int anchor = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
            int x = side == 0 ? 2 : width - 2;
            graphics.setColor(0x202040);
            // Each side fills its own half of the bar at the bottom of the screen. On a 240 px
            // screen the left half is x 0 to 119 and the right half starts at 120, with the
            // content 2 px in from the edge. An icon is drawn instead of the text when both exist.
            graphics.fillRect(side == 0 ? 0 : width >> 1, barY, width >> 1, barHeight);
            if (icon != null)
            {
                graphics.drawImage(icon, x, barY + barHeight / 2, anchor | Graphics.VCENTER);
            }
            else
            {
                graphics.setColor(0xffffff);
                graphics.setFont(SOFT_KEY_FONT);
                graphics.drawString(label, x, barY + 2, anchor | Graphics.TOP);
            }
        }
    }

    private final class Screen extends Canvas
    {
        protected void paint(Graphics graphics)
        {
            // The clip is reset before the game draws and again afterwards, so a clip left behind
            // by draw cannot cut off the soft-key bar.
            graphics.setClip(0, 0, getWidth(), getHeight());
            draw(graphics);
            graphics.setClip(0, 0, getWidth(), getHeight());
            drawSoftKeys(graphics);
        }

        protected void keyPressed(int keyCode)
        {
            // A soft key becomes event 3 carrying its side's command, and is dropped when no
            // command is assigned. Soft keys never produce release events.
            if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY)
            {
                int command = Engine.softKeyCommand[keyCode == LEFT_SOFT_KEY ? 0 : 1];
                if (command >= 0)
                    queue(command, 3);
            }
            else
            {
                queue(keyCode, 0);
            }
        }

        protected void keyReleased(int keyCode)
        {
            if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY)
                queue(keyCode, 1);
        }

        protected void hideNotify()
        {
            postEvent(0);
        }

        protected void showNotify()
        {
            postEvent(1);
        }
    }
}
