/*
 * Static services shared by the screens and the game. The stored canvas gives the screen size and
 * the game-action mapping, so setCanvas must run before getWidth, getHeight or mapKey. Texts come
 * per language from UTF-8 key=value resources, and images, data and MIDI sounds are loaded from
 * /res by numeric id. Named records share one record store, each record starting with its name.
 * Sound state is a cache of prepared players plus the one now playing, and the soft keys are two
 * package-visible slots that the drawing side reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Engine services: screen, texts, resources, sounds, settings, records and the soft-key commands
public final class Engine
{
    // JAD keys of the app properties, by number
    private static final String[] PROPERTY_KEYS = {
        null, null, "DCWall-Carrier", "DCWall-Ranking-URL", null, "DCWall-Links", "DCWall-Link",
        "DCWall-Language", null, null, "DCWall-Buy-URL", "DCWall-Trial-Seconds", "DCWall-Trial-Launches"
    };
    // code, name in the language menu, its word for "select"
    private static final String[][] LANGUAGES = {
        {"en", "English", "Select"}, {"de", "Deutsch", "Wählen"}
    };
    private static final String RECORD_STORE = "DCWall";
    /**
     * Sizes commandText and commandIcon, so every id passed to defineCommand must be below 40.
     */
    private static final int COMMANDS = 40;

    private static Canvas canvas;
    private static Hashtable texts = new Hashtable();
    /**
     * -1 means no texts are loaded yet: getText then loads entry 0, and setLanguage looks at the
     * fixed-language property only while this is still -1.
     */
    private static int language = -1;
    private static String[][] languageMenu;
    private static Hashtable players = new Hashtable();
    /**
     * Only one player is tracked, which is why playSound stops it before starting another.
     */
    private static Player playing;
    /**
     * Sound level 0 silences everything; music level 0 only blocks sounds played with a negative
     * loop count.
     */
    private static int soundLevel = 3;
    private static int musicLevel = 3;
    private static boolean vibration = true;
    private static RecordStore store;
    private static boolean keepStoreOpen;
    static PromoScreen promo;
    private static HighScores scores;

    static final int[] commandText = new int[COMMANDS];
    static final Image[] commandIcon = new Image[COMMANDS];
    // the two soft keys: command id shown (-1 none) and a label written directly
    static final int[] softKeyCommand = {-1, -1};
    static final String[] softKeyLabel = new String[2];

    static void setCanvas(Canvas screen)
    {
        canvas = screen;
    }

    public static int getWidth()
    {
        return canvas.getWidth();
    }

    public static int getHeight()
    {
        return canvas.getHeight();
    }

    public static int getSoftKeyHeight()
    {
        // Soft-key bar height is the soft-key font height plus 4 pixels of padding.
        return GameMidlet.SOFT_KEY_FONT.getHeight() + 4;
    }

    public static String getText(int id)
    {
        if (language < 0)
            setLanguage(0);
        // An id missing from the loaded file gives null, because Hashtable.get returns null for an
        // absent key.
        return (String) texts.get(new Integer(id));
    }

    /**
     * Replaces "%n", where n is a single digit below args.length, with args[n]: "Level %0 of %1"
     * with {"3", "17"} gives "Level 3 of 17". A digit with no matching argument stays literal, so
     * "%5" with two args stays "%5".
     */
    public static String formatText(String text, String[] args)
    {
        StringBuffer out = new StringBuffer();
        for (int idx = 0; idx < text.length(); idx++)
        {
            char ch = text.charAt(idx);
            // The pre-increment skips the digit so it is not copied again on the next pass.
            if (ch == '%' && idx + 1 < text.length() && Character.isDigit(text.charAt(idx + 1))
                    && text.charAt(idx + 1) - '0' < args.length)
                out.append(args[text.charAt(++idx) - '0']);
            else
                out.append(ch);
        }
        return out.toString();
    }

    public static String[][] getLanguages()
    {
        if (languageMenu == null)
        {
            // Pairs of display name and "select" word, built once in LANGUAGES order so a menu
            // index is the same index setLanguage takes.
            languageMenu = new String[LANGUAGES.length][];
            for (int idx = 0; idx < LANGUAGES.length; idx++)
                languageMenu[idx] = new String[] {LANGUAGES[idx][1], LANGUAGES[idx][2]};
        }
        return languageMenu;
    }

    public static int getLanguage()
    {
        return language;
    }

    // Chooses a language and loads its texts
    public static void setLanguage(int index)
    {
        // An index out of range falls back to the first entry.
        if (index < 0 || index >= LANGUAGES.length)
            index = 0;
        // Property 7 matters only on the first load: a matching language code then overrides the
        // requested index, while later choices from the menu stand as given.
        String fixed = getProperty(7);
        if (language < 0 && fixed != null)
            for (int idx = 0; idx < LANGUAGES.length; idx++)
                if (LANGUAGES[idx][0].equals(fixed))
                    index = idx;
        // Old texts are dropped before reading, so a failed read leaves an empty table rather than
        // the previous language.
        texts.clear();
        try
        {
            InputStreamReader reader = new InputStreamReader(
                Engine.class.getResourceAsStream("/res/lang_" + LANGUAGES[index][0] + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int ch;
            do
            {
                // Reads one char at a time; a line ends at '\n' or at end of stream, so a last
                // line without a newline is still stored, and dropped '\r' lets CRLF files work.
                ch = reader.read();
                if (ch == '\n' || ch == -1)
                {
                    String text = line.toString();
                    // Lines with no '=' or starting with '=' are skipped; the key is trimmed and
                    // the value kept as written, so "12=Pause" stores "Pause" under 12.
                    int split = text.indexOf('=');
                    if (split > 0)
                        texts.put(Integer.valueOf(text.substring(0, split).trim()), text.substring(split + 1));
                    line.setLength(0);
                }
                else if (ch != '\r')
                    line.append((char) ch);
            }
            while (ch != -1);
            reader.close();
        }
        catch (IOException exception) { }
        // Set even if reading failed, so getText does not retry the load.
        language = index;
    }

    public static String getProperty(int n)
    {
        // Out-of-range numbers and slots without a key give null without asking the midlet.
        if (n < 0 || n >= PROPERTY_KEYS.length || PROPERTY_KEYS[n] == null)
            return null;
        return GameMidlet.getInstance().getAppProperty(PROPERTY_KEYS[n]);
    }

    public static Image loadImage(int id)
    {
        try
        {
            // A missing image yields null rather than an exception; AnimatedSprite skips null
            // frames when drawing.
            return Image.createImage("/res/" + id + ".png");
        }
        catch (IOException exception)
        {
            return null;
        }
    }

    public static DataInputStream openData(int id) throws IOException
    {
        // Unlike loadImage, a missing data resource throws, so the caller's catch decides what
        // happens.
        InputStream in = Engine.class.getResourceAsStream("/res/" + id + ".bin");
        if (in == null)
            throw new IOException("no data " + id);
        return new DataInputStream(in);
    }

    // Sounds: a missing file or sound device leaves the game silent
    public static void loadSound(int id)
    {
        // A player already in the cache is reused; nothing here ever removes one.
        if (players.get(new Integer(id)) != null)
            return;
        try
        {
            // Realizing and prefetching up front shortens the delay at start; any failure, such as
            // a missing file or no sound device, caches nothing, and playSound then returns early.
            Player player = Manager.createPlayer(Engine.class.getResourceAsStream("/res/" + id + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            players.put(new Integer(id), player);
        }
        catch (Exception exception) { }
    }

    // Plays a sound loops times (-1 forever, the music); music also needs the music level
    public static void playSound(int id, int loops)
    {
        // Negative loops means music, which also needs a non-zero music level.
        if (soundLevel == 0 || (loops < 0 && musicLevel == 0))
            return;
        stopSound();
        loadSound(id);
        Player player = (Player) players.get(new Integer(id));
        if (player == null)
            return;
        try
        {
            // In MMAPI a loop count of -1 repeats until stopped.
            player.setLoopCount(loops);
            player.start();
            playing = player;
        }
        catch (Exception exception) { }
    }

    public static void stopSound()
    {
        if (playing == null)
            return;
        try
        {
            playing.stop();
            // Rewinding lets the next start of this cached player begin from the top.
            playing.setMediaTime(0);
        }
        catch (Exception exception) { }
        // Cleared even when stopping threw, so a broken player is not stopped again.
        playing = null;
    }

    public static int getSoundLevel()
    {
        return soundLevel;
    }

    public static void setSoundLevel(int level)
    {
        soundLevel = level;
        // Turning sound off also cuts what is playing; lowering the music level to 0 does not stop
        // music already running.
        if (level == 0)
            stopSound();
    }

    public static int getMusicLevel()
    {
        return musicLevel;
    }

    public static void setMusicLevel(int level)
    {
        musicLevel = level;
    }

    public static boolean isVibrationOn()
    {
        return vibration;
    }

    public static void setVibration(boolean on)
    {
        vibration = on;
    }

    // Opens the record store; unless kept open, it closes again after the next write
    public static void prepareRecordStore(boolean keepOpen)
    {
        keepStoreOpen = keepOpen;
        openStore();
    }

    private static boolean openStore()
    {
        try
        {
            // Opened once and reused while store is set; the true argument creates the store if it
            // does not exist.
            if (store == null)
                store = RecordStore.openRecordStore(RECORD_STORE, true);
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    // A record holds its name, then its data
    private static int findRecord(String name) throws Exception
    {
        // Scans every id from 1 to the next id; deleted ids throw and are skipped by the inner
        // catch. The first record whose leading UTF string equals name wins.
        for (int id = 1; id < store.getNextRecordID(); id++)
        {
            try
            {
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(name))
                    return id;
            }
            catch (Exception missing) { }
        }
        return -1;
    }

    public static byte[] readRecord(String name)
    {
        if (!openStore())
            return null;
        try
        {
            int id = findRecord(name);
            if (id < 0)
                return null;
            byte[] record = store.getRecord(id);
            // writeUTF put a two-byte big-endian length before the name bytes, so for the name
            // "best" skip is 2 + 4 = 6 and the data is the rest of the record.
            int skip = 2 + ((record[0] & 0xff) << 8 | record[1] & 0xff);
            byte[] data = new byte[record.length - skip];
            System.arraycopy(record, skip, data, 0, data.length);
            return data;
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data)
    {
        if (!openStore())
            return;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The name comes first so findRecord and readRecord can recognise and strip it.
            out.writeUTF(name);
            out.write(data);
            byte[] record = bytes.toByteArray();
            int id = findRecord(name);
            // Overwriting a found record keeps each name to a single record.
            if (id < 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(id, record, 0, record.length);
            // Without keep-open the store is closed after each write, and openStore reopens it on
            // the next access.
            if (!keepStoreOpen)
            {
                store.closeRecordStore();
                store = null;
            }
        }
        catch (Exception exception) { }
    }

    // Soft-key commands: type is kept for the platform's order and not used here
    public static void defineCommand(int id, int textId, Image icon, int type)
    {
        // The type argument is not stored; only text and icon are kept per id.
        commandText[id] = textId;
        commandIcon[id] = icon;
    }

    // Shows a command on a soft key; a taken side passes it to the other key
    public static void showCommand(int id, int side)
    {
        // If the requested side is taken and the other is free, the command moves over: side 0
        // busy and side 1 empty puts it on 1. If both are taken, the requested side is replaced.
        if (softKeyCommand[side] != -1 && softKeyCommand[1 - side] == -1)
            side = 1 - side;
        softKeyCommand[side] = id;
        // The label is cleared so the command's own text shows.
        softKeyLabel[side] = null;
    }

    public static void clearCommands()
    {
        softKeyCommand[0] = softKeyCommand[1] = -1;
        softKeyLabel[0] = softKeyLabel[1] = null;
    }

    public static void setSoftKeyLabel(int side, String label)
    {
        softKeyLabel[side] = label;
    }

    // Key code to '2' '4' '5' '6' '8' for up, left, fire, right, down; digits stay themselves
    public static int mapKey(int keyCode)
    {
        // KEY_NUM0..KEY_NUM9 are the character codes '0'..'9', so digit keys come back unchanged
        // before any game action is looked up.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            return keyCode;
        int action = 0;
        try
        {
            // An invalid key code makes getGameAction throw; action then stays 0 and the code is
            // returned as it is.
            action = canvas.getGameAction(keyCode);
        }
        catch (Exception exception) { }
        switch (action)
        {
        case Canvas.UP:
            return Canvas.KEY_NUM2;
        case Canvas.LEFT:
            return Canvas.KEY_NUM4;
        case Canvas.FIRE:
            return Canvas.KEY_NUM5;
        case Canvas.RIGHT:
            return Canvas.KEY_NUM6;
        case Canvas.DOWN:
            return Canvas.KEY_NUM8;
        default:
            return keyCode;
        }
    }

    public static PromoScreen getPromoScreen()
    {
        // Created lazily on first request and then shared.
        if (promo == null)
            promo = new PromoScreen();
        return promo;
    }

    public static HighScores getHighScores()
    {
        if (scores == null)
            scores = new HighScores();
        return scores;
    }

    // Frees what a screen loaded
    public static void release(StateHolder holder)
    {
        // Only requests a garbage collection; the holder itself is not touched here.
        System.gc();
    }
}
