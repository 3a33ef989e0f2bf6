import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The screen of app property 6: offers to open its link
public class g
{
    private static final int OPEN = 2;
    private static final int BACK = 5;

    private static l panel;
    private static int chosen = -1;

    public static void a(String title)
    {
        chosen = -1;
        panel = new l();
        panel.a(1, 1, 0);
        panel.a(title, null);
        panel.a(0, 1, d.a_10(333), (Image[]) null, -1);
        panel.a(OPEN, 0);
        panel.a(BACK, 1);
        panel.b(d.e(), d.a());
        panel.a();
    }

    public static void a(int key, int event)
    {
        if (event == 0 && d.a_9(key) == 53)
            chosen = OPEN;
        else
            panel.c(key, event);
    }

    public static int a(int ms)
    {
        int[] result = panel.a_3(ms);
        if (result != null && result[0] == 0)
            chosen = result[1];
        if (chosen != OPEN && chosen != BACK)
            return 0;
        if (chosen == OPEN)
            c.openUrl(d.b_5(6));
        chosen = -1;
        d.b_3();
        return 1;
    }

    public static void a(Graphics graphics)
    {
        l.a(graphics);
        panel.a(graphics, 0, 0);
    }
}
