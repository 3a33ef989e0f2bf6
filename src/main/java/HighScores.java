/*
 * Keeps five score tables of up to five value-and-name entries, sorted best first, plus a running
 * ranking total that receives scores sent to table -1. The constructor loads everything from the
 * "hs" record, and each addScores call writes all of it back. showTable builds a UiPanel page for
 * one table. Left and right keys rotate through the tables and rebuild the page, and update
 * reports 1 when the panel's command 5 is chosen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The high-score tables and their screen
public class HighScores
{
    private static final int TABLES = 5;
    private static final int ENTRIES = 5;
    private static final String RECORD = "hs";

    /**
     * Parallel arrays: entry i of table t is values[t][i] with names[t][i]. Only the first
     * counts[t] slots are meaningful.
     */
    private final int[][] values = new int[TABLES][ENTRIES];
    private final String[][] names = new String[TABLES][ENTRIES];
    private final int[] counts = new int[TABLES];
    // table -1: the points earned for the ranking, summed up (no server takes them)
    private int rankingTotal;
    private int table;
    private UiPanel panel;

    public HighScores()
    {
        load();
    }

    public void addScores(int tableIndex, int[] newValues, String[] newNames)
    {
        for (int idx = 0; idx < newValues.length; idx++)
        {
            if (tableIndex < 0)
                rankingTotal += newValues[idx];
            else
                insert(tableIndex, newValues[idx], newNames == null ? null : newNames[idx]);
        }
        save();
    }

    public int[] getBest(int tableIndex, int n)
    {
        // Slots past the stored count stay 0. Example: with 2 stored entries, n = 3 gives {best,
        // second, 0}.
        int[] best = new int[n];
        for (int idx = 0; idx < n && idx < counts[tableIndex]; idx++)
            best[idx] = values[tableIndex][idx];
        return best;
    }

    public void showTable(int tableIndex)
    {
        table = tableIndex;
        buildPage();
    }

    public void keyEvent(int key, int event)
    {
        // Only presses are mapped to an action. A release gets action 0, so it always passes to
        // the panel.
        int action = event == 0 ? Engine.mapKey(key) : 0;
        if (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)
        {
            // Adding TABLES - 1 steps back one table with wraparound. Example: from table 0, left
            // gives (0 + 4) % 5 = 4, and from table 4, right gives 0.
            table = (table + (action == Canvas.KEY_NUM4 ? TABLES - 1 : 1)) % TABLES;
            buildPage();
        }
        else
        {
            panel.keyEvent(key, event);
        }
    }

    public int update(int ms)
    {
        int[] result = panel.update(ms);
        // Only a panel result of command 5 (the one added in buildPage) closes the screen;
        // commands are cleared before returning 1.
        if (result == null || result[0] != 0 || result[1] != 5)
            return 0;
        Engine.clearCommands();
        return 1;
    }

    public void paint(Graphics graphics)
    {
        UiPanel.drawBackground(graphics);
        panel.paint(graphics, 0, 0);
        // arrows: left and right change the table
        int width = Engine.getWidth();
        int middle = Engine.getHeight() >> 1;
        graphics.setColor(0x404040);
        graphics.fillTriangle(1, middle, 7, middle - 6, 7, middle + 6);
        graphics.fillTriangle(width - 2, middle, width - 8, middle - 6, width - 8, middle + 6);
    }

    // Keeps the table sorted, best first. Table 0 (total points only grows) keeps its best value
    // alone. A value already listed under the same name is not added again: DCWall reports a level
    // score both at game over and on the way back to the menu.
    private void insert(int t, int value, String name)
    {
        int size = counts[t];
        // Table 0 holds a single entry. Values of zero or below are never recorded.
        int capacity = t == 0 ? 1 : ENTRIES;
        if (value <= 0)
            return;
        int pos = 0;
        // The scan passes every entry that is at least as large, so a new value goes after any
        // equal ones. An equal value under the same name, with null matching null, ends the
        // insert.
        while (pos < size && values[t][pos] >= value)
        {
            if (values[t][pos] == value && (name == null ? names[t][pos] == null : name.equals(names[t][pos])))
                return;
            pos++;
        }
        if (pos >= capacity)
            return;
        // A full table drops its last entry. Example: inserting 60 into [90,70,50,30,10] gives pos
        // 2, and shifting down yields [90,70,60,50,30] with the 10 lost.
        if (size == capacity)
            size--;
        for (int idx = size; idx > pos; idx--)
        {
            values[t][idx] = values[t][idx - 1];
            names[t][idx] = names[t][idx - 1];
        }
        values[t][pos] = value;
        names[t][pos] = name;
        counts[t] = size + 1;
    }

    private void buildPage()
    {
        int count = counts[table];
        // The ranking row appears only on table 0 and only when property 3 is set; it adds one row
        // to the layout.
        boolean ranking = table == 0 && Engine.getProperty(3) != null;
        panel = new UiPanel();
        panel.setLayout(1, Math.max(count, 1) + (ranking ? 1 : 0), 0);
        panel.setTitle(GameMidlet.getInstance().getScoreTableNames()[table][0], null);
        int row = 0;
        // An empty table still shows one row, holding text 335.
        if (count == 0)
            panel.setCell(row++, 1, Engine.getText(335), (Image[]) null, -1);
        for (int idx = 0; idx < count; idx++)
        {
            String name = names[table][idx];
            // Table 0 lines have no rank number. Example: entry 2 named Ann on another table reads
            // "2. Ann " followed by the formatted score.
            String line = (table == 0 ? "" : (idx + 1) + ". ") + (name != null ? name + " " : "")
                + GameMidlet.getInstance().formatScore(values[table][idx]);
            panel.setCell(row++, 1, line, (Image[]) null, -1);
        }
        if (ranking)
            panel.setCell(row, 1, Engine.formatText(Engine.getText(334), new String[] {
                "" + rankingTotal
            }), (Image[]) null, -1);
        panel.addCommand(5, 1);
        panel.setSize(Engine.getWidth(), Engine.getHeight());
        Engine.clearCommands();
        panel.show();
    }

    private void save()
    {
        // Record layout: the ranking total as an int, then per table a count byte followed by that
        // many pairs of int value and UTF name, with a null name written as "".
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeInt(rankingTotal);
            for (int t = 0; t < TABLES; t++)
            {
                out.writeByte(counts[t]);
                for (int idx = 0; idx < counts[t]; idx++)
                {
                    out.writeInt(values[t][idx]);
                    out.writeUTF(names[t][idx] == null ? "" : names[t][idx]);
                }
            }
        }
        catch (Exception exception) { }
        // The write happens even after an exception, storing whatever bytes were produced.
        Engine.writeRecord(RECORD, bytes.toByteArray());
    }

    private void load()
    {
        byte[] data = Engine.readRecord(RECORD);
        if (data == null)
            return;
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            rankingTotal = in.readInt();
            for (int t = 0; t < TABLES; t++)
            {
                // Counts are capped at ENTRIES. An exception keeps whatever was read up to that
                // point, and the empty names written for null become null again.
                counts[t] = Math.min(in.readByte(), ENTRIES);
                for (int idx = 0; idx < counts[t]; idx++)
                {
                    values[t][idx] = in.readInt();
                    String name = in.readUTF();
                    names[t][idx] = name.length() == 0 ? null : name;
                }
            }
        }
        catch (Exception exception) { }
    }
}
