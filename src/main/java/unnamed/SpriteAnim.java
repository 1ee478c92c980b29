package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: a sheet of equal frames and, from a plain-text .sprite file, its frame
 * size (first line) and one sequence of frame indices per further line. The position is the
 * centre of the frame.
 */
public final class SpriteAnim
{
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int[][] sequences;
    private int sequence;
    private int frame;
    private int x;
    private int y;

    public SpriteAnim(String spriteFile, String imageFile)
    {
        try
        {
            image = Image.createImage(imageFile);
            Vector rows = readRows(spriteFile);
            int[] size = (int[])rows.elementAt(0);
            frameWidth = size[0];
            frameHeight = size[1];
            sequences = new int[rows.size() - 1][];
            for (int i = 0; i < sequences.length; i++)
            {
                sequences[i] = (int[])rows.elementAt(i + 1);
            }
        }
        catch (Exception e)
        {
            System.out.println("加载精灵出错: " + spriteFile);
            e.printStackTrace();
        }
    }

    /**
     * Shares the image and the sequences of another sprite, starting on sequence 0.
     */
    public SpriteAnim(SpriteAnim other)
    {
        image = other.image;
        frameWidth = other.frameWidth;
        frameHeight = other.frameHeight;
        sequences = other.sequences;
    }

    /**
     * Each line of numbers becomes one int[]; blank lines are skipped.
     */
    private static Vector readRows(String file) throws Exception
    {
        InputStream in = SpriteAnim.class.getResourceAsStream(file);
        Vector rows = new Vector();
        Vector numbers = new Vector();
        int value = -1;
        int c;
        do
        {
            c = in.read();
            if (c >= '0' && c <= '9')
            {
                value = (value < 0 ? 0 : value * 10) + c - '0';
                continue;
            }
            if (value >= 0)
            {
                numbers.addElement(new Integer(value));
                value = -1;
            }
            if ((c == '\n' || c == -1) && numbers.size() > 0)
            {
                int[] row = new int[numbers.size()];
                for (int i = 0; i < row.length; i++)
                {
                    row[i] = ((Integer)numbers.elementAt(i)).intValue();
                }
                rows.addElement(row);
                numbers.removeAllElements();
            }
        }
        while (c != -1);
        in.close();
        return rows;
    }

    /**
     * Restarts only when n is not the current sequence, so callers may set it on every frame.
     */
    public void setSequence(int n)
    {
        if (n != sequence)
        {
            sequence = n;
            frame = 0;
        }
    }

    public void nextFrame()
    {
        frame = (frame + 1) % sequences[sequence].length;
    }

    public int currentFrame()
    {
        return frame;
    }

    public int frameCount()
    {
        return sequences[sequence].length;
    }

    public void draw(Graphics g)
    {
        int index = sequences[sequence][frame];
        int columns = image.getWidth() / frameWidth;
        UiUtil.drawImageClipped(g, x - frameWidth / 2, y - frameHeight / 2, frameWidth, frameHeight, image,
                index % columns * frameWidth, index / columns * frameHeight);
    }

    public void drawAt(Graphics g, int x, int y)
    {
        setPosition(x, y);
        draw(g);
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int centerX()
    {
        return x;
    }

    public int centerY()
    {
        return y;
    }

    public int height()
    {
        return frameHeight;
    }

    /**
     * Drops this sprite's hold on the image and sequences; copies keep their own.
     */
    public void release()
    {
        image = null;
        sequences = null;
    }
}
