import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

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
    static final int KEY_0 = '0';

    // what the phone printed, where it reports the links it was asked to open
    private static final StringBuffer printed = new StringBuffer();

    static void start()
    {
        start(() -> { });
    }

    // Starts the MIDlet once per test JVM (surefire forks one for each test class), as Headless.main
    // does; the records are written to the phone's record store before the MIDlet starts
    static void start(Runnable records)
    {
        if (GameMidlet.getInstance() != null)
            return;
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                console.write(b);
                printed.append((char) b);
            }
        }, true));
        Common phone = (Common) field(Headless.class, new Headless(), "emulator", null);
        phone.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "src/main/jad/DCWall.jad",
            "--appclassloader", "system", "DCWall")), new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        records.run();
        phone.initMIDlet(true);
        waitFor(() -> GameMidlet.getInstance() != null, "the MIDlet to start");
    }

    // Waits for the phone to report that it was asked to open a link
    static void opened(String link)
    {
        waitFor(() -> printed.indexOf("handle the following URL: " + link) >= 0, "the link " + link);
        printed.setLength(0);
    }

    // The first start as a player goes through it: English, no sound, intro skipped
    static void toMainMenu()
    {
        start();
        screen(0);
        press(LEFT_SOFT);
        noSoundToMainMenu();
    }

    static void noSoundToMainMenu()
    {
        screen(1);
        press(RIGHT_SOFT);
        while (DCWall.currentState != 9)
            press(KEY_0);
        press(FIRE);
        screen(2);
    }

    // A private static field of a class, as the game has it now
    static Object field(Class<?> owner, String name)
    {
        return field(owner, null, name, null);
    }

    // A private field of an object; a value other than null is set first
    static Object field(Class<?> owner, Object target, String name, Object value)
    {
        try
        {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            if (value != null)
                field.set(target, value);
            return field.get(target);
        }
        catch (ReflectiveOperationException exception)
        {
            throw new AssertionError(exception);
        }
    }

    // The panel of the screen shown now
    static UiPanel panel()
    {
        return ((UiPanel[]) field(DCWall.class, "screens"))[DCWall.currentScreen];
    }

    // Moves the focus down to a row of the menu shown and chooses it
    static void choose(int row)
    {
        for (int step = 0; panel().focused != row; step++)
        {
            if (step > 20)
                throw new AssertionError("row " + row + " not reached");
            press(DOWN);
        }
        press(FIRE);
    }

    static void press(int key)
    {
        Runnable letGo = hold(key);
        pause(60);
        letGo.run();
        pause(60);
    }

    // Presses a key and holds it; running what it returns lets the key go
    static Runnable hold(int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
        display.keyPressed(key);
        return () -> display.keyReleased(key);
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
        waitFor(() -> DCWall.currentState == 1 && DCWall.currentScreen == screen && (Integer) field(DCWall.class, "pendingScreen") == -1,
            "screen " + screen);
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
