import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The fonts, the five best results and the level reached, kept in a record store between runs.
 */
public final class ScoreBoard
{
    private static final char[] CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,!/:()%-".toCharArray();

    public static final Font softKeyFont = font(5, 6, 8);

    public final Font bodyFont = softKeyFont;

    public final Font listFont = softKeyFont;

    public final Font selectedFont = font(9, 6, 8);

    public final Font titleFont = font(21, 8, 12);

    public final Font fontBig = titleFont;

    public final Font fontHud = softKeyFont;

    public final Font fontSmall = softKeyFont;

    /** The level reached, where CONTINUE starts. */
    public byte level = 1;

    private final String[] names = new String[5];

    private final byte[] levels = new byte[5];

    private final int[] scores = new int[5];

    public ScoreBoard()
    {
        clear();
        try
        {
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            if (rs.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                level = in.readByte();
                for (int i = 0; i < 5; i++)
                {
                    names[i] = in.readUTF();
                    levels[i] = in.readByte();
                    scores[i] = in.readInt();
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // nothing kept yet: an empty table
        }
    }

    /**
     * A font whose glyphs are cut side by side from image id, each advance pixels wide.
     */
    private static Font font(int id, int advance, int lineHeight)
    {
        byte[] advances = new byte[CHARS.length];
        for (int i = 0; i < advances.length; i++)
        {
            advances[i] = (byte) advance;
        }
        return new Font((short) id, advances, (byte) lineHeight, CHARS);
    }

    private void clear()
    {
        for (int i = 0; i < 5; i++)
        {
            names[i] = "";
            levels[i] = 0;
            scores[i] = 0;
        }
    }

    public String[] getNames()
    {
        String[] copy = new String[5];
        System.arraycopy(names, 0, copy, 0, 5);
        return copy;
    }

    public int[] getScores()
    {
        int[] copy = new int[5];
        System.arraycopy(scores, 0, copy, 0, 5);
        return copy;
    }

    public byte[] getLevels()
    {
        byte[] copy = new byte[5];
        System.arraycopy(levels, 0, copy, 0, 5);
        return copy;
    }

    /**
     * The row a result takes: below every better or equal one, a higher level winning a tied
     * score; 5 when it makes no row.
     */
    public int findSlot(int level, int score)
    {
        int i = 0;
        while (i < 5 && (score < scores[i] || score == scores[i] && level <= levels[i]))
        {
            i++;
        }
        return i;
    }

    public boolean qualifies(int level, int score)
    {
        return findSlot(level, score) < 5;
    }

    /**
     * Puts the result in its row, moves the rows below down one and drops the last.
     */
    public void insertEntry(String name, int level, int score)
    {
        int slot = findSlot(level, score);
        if (slot == 5)
        {
            return;
        }
        for (int i = 4; i > slot; i--)
        {
            names[i] = names[i - 1];
            levels[i] = levels[i - 1];
            scores[i] = scores[i - 1];
        }
        names[slot] = name;
        levels[slot] = (byte) level;
        scores[slot] = score;
        refresh();
    }

    public void reset()
    {
        clear();
        refresh();
    }

    /**
     * Saves the table and the level.
     */
    public void refresh()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(level);
            for (int i = 0; i < 5; i++)
            {
                out.writeUTF(names[i]);
                out.writeByte(levels[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("scores", true);
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // the phone could not save: the table lasts this run only
        }
    }
}
