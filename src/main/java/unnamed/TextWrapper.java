/*
 * Splits text into lines that fit a pixel width in a given font, also breaking at a marker string;
 * the one static method keeps no state between calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
    /**
     * Breaks text into lines at each lineBreak mark, and before any character that would make a
     * line wider than width.
     */
    public static Vector wrap(String text, Font font, int width, String lineBreak)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i < text.length())
        {
            // A marker at the start or two markers in a row produce empty lines, while a trailing
            // marker adds nothing after it because only a non-empty last line is kept.
            if (text.startsWith(lineBreak, i))
            {
                lines.addElement(line.toString());
                line.setLength(0);
                i += lineBreak.length();
                continue;
            }
            char c = text.charAt(i);
            // The non-empty check lets a character wider than width sit alone on a line instead of
            // never being placed; with width 5 and 10-pixel characters, each character gets its
            // own line.
            if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width)
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
            i++;
        }
        if (line.length() > 0)
        {
            lines.addElement(line.toString());
        }
        return lines;
    }
}
