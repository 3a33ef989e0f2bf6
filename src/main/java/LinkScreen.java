/*
 * Shows one page with text 333 and the commands OPEN and BACK; open must be called before the
 * other methods, since they use its panel. Pressing key 5 also picks OPEN. update opens the URL
 * from property 6 when OPEN is chosen, resets the choice and returns 1 for either command,
 * otherwise returning 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The screen of app property 6: offers to open its link
public class LinkScreen
{
    private static final int OPEN = 2;
    private static final int BACK = 5;

    private static UiPanel panel;
    private static int chosen = -1;

    public static void open(String title)
    {
        chosen = -1;
        panel = new UiPanel();
        panel.setLayout(1, 1, 0);
        panel.setTitle(title, null);
        panel.setCell(0, 1, Engine.getText(333), (Image[]) null, -1);
        panel.addCommand(OPEN, 0);
        panel.addCommand(BACK, 1);
        panel.setSize(Engine.getWidth(), Engine.getHeight());
        panel.show();
    }

    public static void keyEvent(int key, int event)
    {
        if (event == 0 && Engine.mapKey(key) == Canvas.KEY_NUM5)
            chosen = OPEN;
        else
            panel.keyEvent(key, event);
    }

    public static int update(int ms)
    {
        int[] result = panel.update(ms);
        // A panel result with first element 0 carries the chosen command. Any command other than
        // OPEN or BACK leaves the screen open.
        if (result != null && result[0] == 0)
            chosen = result[1];
        if (chosen != OPEN && chosen != BACK)
            return 0;
        if (chosen == OPEN)
            GameMidlet.openUrl(Engine.getProperty(6));
        chosen = -1;
        Engine.clearCommands();
        return 1;
    }

    public static void paint(Graphics graphics)
    {
        UiPanel.drawBackground(graphics);
        panel.paint(graphics, 0, 0);
    }
}
