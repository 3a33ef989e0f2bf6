import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// MIDlet base: a full-screen canvas, the game thread, keys, the soft-key bar and the lifecycle
public abstract class c extends MIDlet implements Runnable
{
    static final Font SOFT_KEY_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    private static final int PLAY_FRAME_MS = 20;
    private static final int SCREEN_FRAME_MS = 40;
    // event number of a call to b(int) in the queue
    private static final int LIFECYCLE = -1;

    private static c instance;
    private static boolean screenFrame;
    public boolean a_5;
    private Canvas screen;
    private final Vector events = new Vector();
    private long clock;
    private int frameTime;

    public abstract l a_3();

    public abstract void a(int keyCode, int event);

    public abstract void b(int event);

    public abstract void a(int frame);

    public abstract void a(Graphics graphics);

    public abstract String[][] a_4();

    public abstract String a_5(int value);

    public static c a()
    {
        return instance;
    }

    // Called each frame by the screens that are not gameplay: they run at a calmer pace
    public static void b_2()
    {
        screenFrame = true;
    }

    public int b()
    {
        return frameTime;
    }

    public void a_6()
    {
        clock = System.currentTimeMillis();
    }

    public static boolean openUrl(String url)
    {
        try
        {
            instance.platformRequest(url);
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    // Hands n to b(n) on the game thread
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
            d.setCanvas(screen);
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
        a_5 = true;
    }

    public void run()
    {
        int frame = 0;
        a_6();
        while (!a_5)
        {
            long start = System.currentTimeMillis();
            frameTime = (int) (start - clock);
            clock = start;
            while (!events.isEmpty())
            {
                int[] event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
                if (event[1] == LIFECYCLE)
                    b(event[0]);
                else
                    a(event[0], event[1]);
            }
            if (d.promo != null)
                d.promo.tick(frameTime);
            screenFrame = false;
            a(frame++);
            screen.repaint();
            screen.serviceRepaints();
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
        int width = d.e();
        int barHeight = d.c();
        int barY = d.a() - barHeight;
        for (int side = 0; side < 2; side++)
        {
            int command = d.softKeyCommand[side];
            String label = d.softKeyLabel[side];
            Image icon = null;
            if (command >= 0)
            {
                icon = d.commandIcon[command];
                if (label == null)
                    label = d.a_10(d.commandText[command]);
            }
            if (label == null && icon == null)
                continue;
            int anchor = side == 0 ? Graphics.LEFT : Graphics.RIGHT;
            int x = side == 0 ? 2 : width - 2;
            graphics.setColor(0x202040);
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
            graphics.setClip(0, 0, getWidth(), getHeight());
            a(graphics);
            graphics.setClip(0, 0, getWidth(), getHeight());
            drawSoftKeys(graphics);
        }

        protected void keyPressed(int keyCode)
        {
            if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY)
            {
                int command = d.softKeyCommand[keyCode == LEFT_SOFT_KEY ? 0 : 1];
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
