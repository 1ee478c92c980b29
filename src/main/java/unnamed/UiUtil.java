/*
 * Static drawing and setup helpers for screens on a fixed 240x320 canvas. The frame and number
 * drawers cut pieces from strip or tile images by clipping, mostly through drawImageClipped, and
 * each ends by resetting the clip to the full screen. init builds itemTable from fixed rows and
 * then calls loadImages; drawItemRow reads that table, the frame drawers use the images loadImages
 * fills, and releaseImages drops those images until loadImages runs again. The static block
 * derives fontHeight from the shared font and creates random, which drawMenu and randomExcluding
 * use.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {
   public static short tileWidth = 24;
   public static short tileHeight = 24;
   public static int originX;
   public static int originY;
   /**
    * Font.getFont(0, 0, 8) is the system face, plain style, medium size; the static block reads
    * fontHeight from it.
    */
   public static final Font font = Font.getFont(0, 0, 8);
   public static int fontHeight;
   public static Random random;
   private static Image frameImage;
   /**
    * Six border images from /menu/kuang0.png to kuang5.png; drawLargeFrame, drawMediumFrame and
    * drawSmallFrame use indexes 0, 1 and 3.
    */
   private static Image[] frameImages;
   private static Image middleImage;
   public static Hashtable itemTable;
   /**
    * Item pictures cached by item id on first use in drawItemRow; an id of 24 or more throws
    * inside that method's try and is caught there.
    */
   private static Image[] itemImages = new Image[24];

   /**
    * The draw is Math.abs(random.nextInt()) % bound; a draw equal to excluded is replaced by the
    * next value round, so with bound 4 and excluded 3 a draw of 3 returns 0. With bound at least 2
    * and excluded between 0 and bound - 1, the result never equals excluded.
    */
   public static int randomExcluding(int excluded, int bound) {
      int result = Math.abs(random.nextInt()) % bound;
      if (result == excluded) {
         result = (excluded + 1) % bound;
      }

      return result;
   }

   /**
    * Draws the clipWidth by clipHeight piece of image whose top-left is (srcX, srcY) at (x, y):
    * the image is shifted left and up by the source offset and the clip keeps only that piece. The
    * clip is then reset to the whole screen, not to what the caller had.
    */
   static void drawImageClipped(Graphics graphics, int x, int y, int clipWidth, int clipHeight, Image image, int srcX, int srcY) {
      graphics.setClip(x, y, clipWidth, clipHeight);
      graphics.drawImage(image, x - srcX, y - srcY, 20);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Digit d is the digitWidth-wide column starting at d * digitWidth in the strip, so shifting
    * the strip left by that much puts it under the clip; anchor 0 means TOP|LEFT. With
    * rightToLeft, x is the cell of the last digit and earlier digits go further left; otherwise x
    * is the first digit's cell and drawing goes right. A negative value yields no digits, so only
    * the clip reset runs.
    */
   public static final void drawNumber(
      Graphics graphics, Image digits, int value, int x, int y, int digitWidth, int digitHeight, int spacing, boolean rightToLeft
   ) {
      if (value == 0) {
         graphics.setClip(x, y, digitWidth, digitHeight);
         graphics.drawImage(digits, x, y, 0);
         graphics.setClip(0, 0, 240, 320);
      } else {
         int digitCount = 0;

         // Grows divisor by ten until value / divisor is 0: 305 passes divisors 1, 10 and 100,
         // giving digitCount 3.
         for (int divisor = 1; value / divisor > 0; digitCount++) {
            divisor *= 10;
         }

         int[] digitValues = new int[digitCount];
         int divisor = 1;
         int index = 0;

         // Stores digits least significant first, so 305 gives {5, 0, 3}.
         while (value / divisor > 0) {
            digitValues[index] = value / divisor % 10;
            divisor *= 10;
            index++;
         }

         if (rightToLeft) {
            for (int i = 0; i < digitCount; i++) {
               graphics.setClip(x, y, digitWidth, digitHeight);
               if (digitValues[i] == 0) {
                  graphics.drawImage(digits, x, y, 0);
               } else {
                  graphics.drawImage(digits, x - digitValues[i] * digitWidth, y, 0);
               }

               x -= digitWidth;
            }
         } else {
            for (int i = digitCount - 1; i >= 0; i--) {
               graphics.setClip(x, y, digitWidth, digitHeight);
               if (digitValues[i] == 0) {
                  graphics.drawImage(digits, x, y, 0);
               } else {
                  graphics.drawImage(digits, x - digitValues[i] * digitWidth, y, 0);
               }

               x += digitWidth;
            }
         }

         graphics.setClip(0, 0, 240, 320);
      }
   }

   /**
    * Fills in black the sector from startAngle through arcAngle degrees of a 500-pixel circle
    * centred on (120, 160), the screen's middle: -130 + 250 = 120 and -90 + 250 = 160. Its 250
    * radius exceeds the 200-pixel distance from centre to corner, so a full 360-degree sweep
    * covers the entire screen.
    */
   public static final void drawBlackArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean flag, int color, Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillArc(-130, -90, 500, 500, startAngle, arcAngle);
   }

   /**
    * Builds a frame from frameImage cut into 8-pixel cells: the width/8 by height/8 grid is filled
    * with the (8, 8) cell, then 3-pixel edge strips and finally the four 8x8 corners from the
    * image's corners. For width 40 the fill covers x to x+39, edge strips sit at x+8 to x+31 and
    * the corners cover x to x+7 and x+32 to x+39. Other widths leave the fill short while the
    * corners stay at the true edge.
    */
   public static final void drawTileFrame(int x, int y, int width, int height, Graphics graphics) {
      for (int col = 0; col < width / 8; col++) {
         for (int row = 0; row < height / 8; row++) {
            drawImageClipped(graphics, x + col * 8, y + row * 8, 8, 8, frameImage, 8, 8);
         }
      }

      for (int col = 1; col < width / 8 - 1; col++) {
         drawImageClipped(graphics, x + (col << 3), y, 8, 3, frameImage, 8, 0);
         // The bottom edge reuses the top strip at source (8, 0), drawn 3 pixels up from the
         // bottom.
         drawImageClipped(graphics, x + (col << 3), y + height - 3, 8, 3, frameImage, 8, 0);
      }

      for (int row = 1; row < height / 8 - 1; row++) {
         drawImageClipped(graphics, x, y + (row << 3), 3, 8, frameImage, 0, 8);
         drawImageClipped(graphics, x + width - 3, y + (row << 3), 3, 8, frameImage, 0, 8);
      }

      drawImageClipped(graphics, x, y, 8, 8, frameImage, 0, 0);
      drawImageClipped(graphics, x, y + height - 8, 8, 8, frameImage, 0, frameImage.getHeight() - 8);
      drawImageClipped(graphics, x + width - 8, y, 8, 8, frameImage, frameImage.getWidth() - 8, 0);
      drawImageClipped(
         graphics,
         x + width - 8,
         y + height - 8,
         8,
         8,
         frameImage,
         frameImage.getWidth() - 8,
         frameImage.getHeight() - 8
      );
   }

   /**
    * Draws a fixed 190x170 frame at (x, y): an 18x16 grid of 10-pixel middleImage tiles inset by 6
    * (x+6 to x+185, y+6 to y+165), 7-pixel edge strips from frameImages[0] with the bottom one at
    * y+161 and the right one at x+181, then 10x10 corners at x+180 and y+160.
    */
   public static final void drawLargeFrame(int x, int y, int width, int height, Graphics graphics) {
      for (int col = 0; col < 18; col++) {
         for (int row = 0; row < 16; row++) {
            drawImageClipped(graphics, x + 6 + col * 10, y + 6 + row * 10, 10, 10, middleImage, 0, 0);
         }
      }

      for (int col = 1; col < 19; col++) {
         drawImageClipped(graphics, x + col * 10, y, 10, 7, frameImages[0], 10, 0);
         drawImageClipped(graphics, x + col * 10, y + 170 - 9, 10, 7, frameImages[0], 10, 0);
      }

      for (int row = 1; row < 16; row++) {
         drawImageClipped(graphics, x, y + row * 10, 7, 10, frameImages[0], 0, 10);
         drawImageClipped(graphics, x + 190 - 9, y + row * 10, 7, 10, frameImages[0], 0, 10);
      }

      drawImageClipped(graphics, x, y, 10, 10, frameImages[0], 0, 0);
      drawImageClipped(graphics, x, y + 170 - 10, 10, 10, frameImages[0], 0, frameImages[0].getHeight() - 10);
      drawImageClipped(graphics, x + 190 - 10, y, 10, 10, frameImages[0], frameImages[0].getWidth() - 10, 0);
      drawImageClipped(
         graphics,
         x + 190 - 10,
         y + 170 - 10,
         10,
         10,
         frameImages[0],
         frameImages[0].getWidth() - 10,
         frameImages[0].getHeight() - 10
      );
   }

   /**
    * Draws a fixed 96x36 frame at (x, y) from frameImages[1] cut in 12-pixel cells: a 9x3 grid of
    * 10-pixel middleImage tiles inset by 4, six 5-pixel edge pieces from x+12 to x+83 on top and
    * at y+29, one side piece on each side, and 12x12 corners at x+84 and y+24.
    */
   public static final void drawMediumFrame(int x, int y, int width, int height, Graphics graphics) {
      for (int col = 0; col < 9; col++) {
         for (int row = 0; row < 3; row++) {
            drawImageClipped(graphics, x + 4 + col * 10, y + 4 + row * 10, 10, 10, middleImage, 0, 0);
         }
      }

      for (int col = 1; col < 7; col++) {
         drawImageClipped(graphics, x + col * 12, y, 12, 5, frameImages[1], 12, 0);
         drawImageClipped(graphics, x + col * 12, y + 36 - 7, 12, 5, frameImages[1], 12, 0);
      }

      // Runs for row 1 only and uses y+12 directly, filling the single gap between the 12-pixel
      // corners of the 36-pixel height.
      for (int row = 1; row < 2; row++) {
         drawImageClipped(graphics, x, y + 12, 5, 12, frameImages[1], 0, 12);
         drawImageClipped(graphics, x + 96 - 7, y + 12, 5, 12, frameImages[1], 0, 12);
      }

      drawImageClipped(graphics, x, y, 12, 12, frameImages[1], 0, 0);
      drawImageClipped(graphics, x, y + 36 - 12, 12, 12, frameImages[1], 0, frameImages[1].getHeight() - 12);
      drawImageClipped(graphics, x + 96 - 12, y, 12, 12, frameImages[1], frameImages[1].getWidth() - 12, 0);
      drawImageClipped(
         graphics,
         x + 96 - 12,
         y + 36 - 12,
         12,
         12,
         frameImages[1],
         frameImages[1].getWidth() - 12,
         frameImages[1].getHeight() - 12
      );
   }

   /**
    * Works like drawTileFrame but with frameImages[3] cut in 10-pixel cells: fill with the (10,
    * 10) cell, then 3-pixel edges, then 10x10 corners.
    */
   public static final void drawSmallFrame(int x, int y, int width, int height, Graphics graphics, int style) {
      for (int col = 0; col < width / 10; col++) {
         for (int row = 0; row < height / 10; row++) {
            drawImageClipped(graphics, x + col * 10, y + row * 10, 10, 10, frameImages[3], 10, 10);
         }
      }

      // Runs to col width/10 - 1; with width 50 the last piece at x+40 lies under the right corner
      // drawn afterwards.
      for (int col = 1; col < width / 10; col++) {
         drawImageClipped(graphics, x + col * 10, y, 10, 3, frameImages[3], 10, 0);
         drawImageClipped(graphics, x + col * 10, y + height - 3, 10, 3, frameImages[3], 10, 0);
      }

      for (int row = 1; row < height / 10 - 1; row++) {
         drawImageClipped(graphics, x, y + row * 10, 3, 10, frameImages[3], 0, 10);
         drawImageClipped(graphics, x + width - 3, y + row * 10, 3, 10, frameImages[3], 0, 10);
      }

      drawImageClipped(graphics, x, y, 10, 10, frameImages[3], 0, 0);
      drawImageClipped(graphics, x, y + height - 10, 10, 10, frameImages[3], 0, frameImages[3].getHeight() - 10);
      drawImageClipped(graphics, x + width - 10, y, 10, 10, frameImages[3], frameImages[3].getWidth() - 10, 0);
      drawImageClipped(
         graphics,
         x + width - 10,
         y + height - 10,
         10,
         10,
         frameImages[3],
         frameImages[3].getWidth() - 10,
         frameImages[3].getHeight() - 10
      );
   }

   /**
    * The cursor after keyCode: up and down (or 2 and 8) step through count entries, wrapping
    * round; any other key leaves it.
    */
   public static final int moveCursor(int keyCode, int cursor, int count) {
      // Adding count before subtracting keeps the result non-negative: cursor 0 of 5 moves up to
      // (0 + 5 - 1) % 5 = 4. A count of 0 makes the % throw ArithmeticException for the four
      // movement keys.
      if (keyCode == -1 || keyCode == 50) {
         return (cursor + count - 1) % count;
      } else if (keyCode == -2 || keyCode == 56) {
         return (cursor + 1) % count;
      }

      return cursor;
   }

   /**
    * Draws items one font line apart, centred on x = 120 from y down, the selected one in red.
    */
   public static final void drawMenu(Graphics graphics, String[] items, int selected, int y) {
      for (int i = 0; i < items.length; i++) {
         graphics.setColor(i == selected ? 0xFF0000 : 0xFFFFFF);
         // Item i sits at y + i * (fontHeight + 2); with fontHeight 16, item 2 is at y + 36.
         graphics.drawString(items[i], 120, y + i * (fontHeight + 2), Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * One row of an item list at y: the item's picture, its name (the text up to "~") and value at
    * the right edge, in red when selected.
    */
   public static final void drawItemRow(Graphics graphics, int id, String value, int y, boolean selected) {
      // A missing or unloadable picture is printed and skipped, so the text still draws.
      try {
         if (itemImages[id] == null) {
            itemImages[id] = Image.createImage("/yao/" + id + ".png");
         }
         graphics.drawImage(itemImages[id], 10, y, 20);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // init must have run, id must be one of its keys 0 to 8, and the text must contain '~';
      // otherwise this line throws.
      String text = ((SkillData)itemTable.get(new Integer(id))).text;
      graphics.setColor(selected ? 0xFF0000 : 0xFFFFFF);
      graphics.drawString(text.substring(0, text.indexOf('~')), 30, y, 20);
      // Anchor 24 is TOP|RIGHT, so value ends at x = 230.
      graphics.drawString(value, 230, y, 24);
   }

   /**
    * Fills itemTable with the item table, keyed by Integer item id, then loads the frame images.
    * Each row is kind, effect, hpPct, mpPct, iconIndex, as SkillData names them.
    */
   public static final void init() {
      String[] texts = {
         "止血草~恢复单体30%生命值",
         "山泉水~恢复单体30%内力值",
         "金创药~恢复单体50%生命值和50%内力值",
         "回春散~恢复全体40%生命值",
         "解毒丹~解除单体中毒状态",
         "清心散~解除单体昏睡状态",
         "通脉丹~解除单体封技状态",
         "万灵丹~解除单体所有异常状态",
         "还魂丹~复活单体并恢复全部生命值"
      };
      // Row i pairs with texts[i], so both arrays must keep the same length and order; row 3, {1,
      // 3, 40, 0, 3}, goes with the fourth text.
      int[][] values = {
         {0, 0, 30, 0, 0}, {0, 1, 0, 30, 1}, {0, 2, 50, 50, 2}, {1, 3, 40, 0, 3}, {0, 14, 0, 0, 4},
         {0, 15, 0, 0, 5}, {0, 16, 0, 0, 6}, {0, 17, 0, 0, 7}, {0, 18, 100, 0, 8}
      };
      itemTable = new Hashtable();

      for (int i = 0; i < texts.length; i++) {
         itemTable.put(new Integer(i), new SkillData(texts[i], values[i][0], values[i][1], values[i][2], values[i][3], values[i][4]));
      }

      loadImages();
   }

   /**
    * Loads only images that are still null, so it can run again after releaseImages. One try
    * covers every load, so a failure stops the rest: if kuang2.png fails, entries 3 to 5 stay null
    * and, since the array is already set, are not retried later.
    */
   public static final void loadImages() {
      try {
         if (frameImage == null) {
            frameImage = Image.createImage("/gongyong/kuang.png");
         }

         if (frameImages == null) {
            frameImages = new Image[6];

            for (int i = 0; i < 6; i++) {
               frameImages[i] = Image.createImage("/menu/kuang" + i + ".png");
            }
         }

         if (middleImage == null) {
            middleImage = Image.createImage("/menu/zhongjian.png");
         }
      } catch (Exception e) {
         System.out.println("UiUtil-->loadImages()");
         e.printStackTrace();
      }
   }

   /**
    * Drops every image reference so the images can be garbage-collected once nothing else holds
    * them; the frame drawers need loadImages again before use.
    */
   public static final void releaseImages() {
      frameImage = null;
      if (frameImages != null) {
         for (int i = 0; i < 6; i++) {
            if (frameImages[i] != null) {
               frameImages[i] = null;
            }
         }

         frameImages = null;
      }

      middleImage = null;
   }

   static {
      font.charWidth('字');
      fontHeight = font.getHeight();
      random = new Random();
   }
}
