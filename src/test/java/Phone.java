import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: runs DCWall in MicroEmulator's headless phone with the suite's JAD, and presses its keys
final class Phone
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    // Starts the MIDlet once per test JVM (surefire forks one for each test class)
    static void start()
    {
        if (c.a() == null)
            Headless.main(new String[] {"--propertiesjad", "src/main/jad/DCWall.jad", "--appclassloader", "system", "DCWall"});
        waitFor(() -> c.a() != null, "the MIDlet to start");
    }

    static void press(int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(c.a()).getDisplayAccess();
        display.keyPressed(key);
        pause(60);
        display.keyReleased(key);
        pause(60);
    }

    // Waits up to 20 s for the game thread to reach a state
    static void waitFor(BooleanSupplier condition, String what)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    static void screen(int screen)
    {
        waitFor(() -> DCWall.a_8 == 1 && DCWall.b_3 == screen, "screen " + screen);
    }

    static void pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException exception) { }
    }
}
