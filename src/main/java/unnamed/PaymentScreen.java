/*
 * Shows an in-game purchase as a state machine: paint draws the current state and keyPressed moves
 * between states. State 1 wraps and auto-scrolls a prompt whose option and price are picked by
 * Game.instance.menuIndex, and its left key sets state 0 and starts a PaymentThread. That thread
 * runs startPayment, which calls PaymentService.purchase and then sets state 30 on success or 1
 * otherwise, so state is written from a second thread while paint reads it. The wrapped text in
 * lines serves states 1, 27 and 30, and keyPressed nulls it when leaving them so the next state
 * wraps its own text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PaymentScreen implements J2ME.Screen {
   /**
    * Selects what paint draws and how keyPressed reacts: 0 while a payment thread runs, 1 the
    * purchase prompt, 30 the screen after startPayment succeeds, and 2, 27 and 29 message screens;
    * startPayment writes it from its own thread.
    */
   private byte state;
   /**
    * keyPressed compares its argument with these two codes; leftKey confirms and rightKey backs
    * out, and every other key is ignored.
    */
   private int leftKey;
   private int rightKey;
   private int width;
   private int height;
   private Font font;
   /**
    * Wrapped text, built on the first paint that finds it null and reused on every frame after
    * that; setting it to null forces a rewrap for new text.
    */
   private Vector lines;
   private int lineCount;
   private int lineHeight;
   /**
    * Vertical shift of the text in pixels: 0 at rest and negative while the text is scrolled up,
    * changed by at most one pixel per paint.
    */
   private int scrollOffset;
   /**
    * Indexed by Game.instance.menuIndex. The matching price is read from skillValues at
    * skillCount plus that index.
    */
   private static final String[] purchaseOptions = {
      "购买8000金币",
      "购买提升等级（升等级,升级1个等级）",
      "购买二倍经验（在战斗中将会获得二倍经验值）",
      "购买无尘套装（立即获得无尘剑，玄武战铠，蓬莱仙珠）",
      "购买八卦套装（立即获得八卦乾坤弓，九天雪羽宝衣，蓬莱仙珠）",
      "购买玄冥套装（立即获得玄冥宝刀，九天雪羽宝衣，蓬莱仙珠）",
      "开启所有关卡"
   };
   /**
    * scrollTimer counts paints; once it passes 150 the text moves one pixel per paint in the
    * direction scrollingDown gives, and reaching either end resets the timer, giving a pause at
    * top and bottom.
    */
   private boolean scrollingDown;
   private int scrollTimer;

   static {
      String[] smsNotices = {"您已经发送", "条短信，还需发送",
            "条短信。",
            "条短信，第一条免费短信是用来接收免费游戏信息。"};
   }

   public PaymentScreen() {
      new Bootstrap();
      this.state = 1;
      this.leftKey = -6;
      this.rightKey = -7;
      this.width = 240;
      this.height = 320;
      this.scrollOffset = 0;
      // Font.getFont(64, 0, 8) is the MIDP proportional face, plain style, medium size; lineHeight
      // caches its height for the line spacing.
      this.font = Font.getFont(64, 0, 8);
      this.lineHeight = this.font.getHeight();
   }

   /**
    * Paints state 30 with the same bars and scrolling text as state 1, but the text depends on
    * Game.instance.hasCapacity(): when true the option prompt is built and the left label shown,
    * when false a fixed message is wrapped and only the right label appears, matching keyPressed,
    * which then ignores the left key.
    */
   private void drawPaymentPrompt(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      // Two 15-pixel bars at the bottom, rows 290 to 304 and 305 to 319 on the 320-pixel screen,
      // behind the soft-key labels.
      graphics.setColor(68, 69, 71);
      graphics.fillRect(0, this.height - 30, this.width, 15);
      graphics.setColor(24, 25, 27);
      graphics.fillRect(0, this.height - 15, this.width, 15);
      graphics.setColor(255, 255, 255);
      if (this.lines == null) {
         if(Game.instance.hasCapacity()) {
         int price = Game.instance.skillValues[Game.instance.skillCount + Game.instance.menuIndex];
         // Lines are measured with UiUtil.font against 230 pixels, the width less a 5-pixel margin
         // on each side.
         this.lines = TextWrapper.wrap(
            "您将"
               + purchaseOptions[Game.instance.menuIndex]
               + "，只需支付"
               + price
               + "元，点击：确定进入支付页面",
            UiUtil.font,
            this.width - 10,
            "~"
         );
         this.lineCount = this.lines.size();
         } else {
            this.lines = TextWrapper.wrap("您好，您已经购买成功，可以继续游戏，祝您游戏愉快！", this.font, this.width - 10, " ");
         }
         // Text rebuilt here always starts unscrolled.
         this.scrollOffset = 0;
         this.lineCount = this.lines.size();
      }

      if(Game.instance.hasCapacity()) {
         // Anchor 36 is BOTTOM|LEFT and 40 below is BOTTOM|RIGHT, so the labels sit in the lower
         // bar at the screen corners.
         graphics.drawString("确定", 5, this.height - 5, 36);
      }
      graphics.drawString("返回", this.width - 5, this.height - 5, 40);
      // Limits drawing to the top 280 rows so scrolled text stays above the bars.
      graphics.setClip(0, 0, this.width, this.height - 40);

      for (int line = 0; line < this.lineCount; line++) {
         // Line i is drawn at y = i * (lineHeight + 1) + 5 + scrollOffset; anchor 20 is TOP|LEFT.
         graphics.drawString((String)this.lines.elementAt(line), 5, line * (this.lineHeight + 1) + 5 + this.scrollOffset, 20);
      }

      // Example: 20 lines with lineHeight 15 end at 20 * 16 + 5 = 325, 45 past the 280 limit, so
      // after the pause the offset falls a pixel per frame to -45, pauses again, then climbs back
      // to 0. Text that already fits only flips direction after each pause and never moves.
      this.scrollTimer++;
      if (this.scrollTimer > 150) {
         if (this.scrollingDown) {
            if (this.scrollOffset >= 0) {
               this.scrollingDown = false;
               this.scrollTimer = 0;
            } else {
               this.scrollOffset++;
            }
         } else if (this.lineCount * (this.lineHeight + 1) + 5 + this.scrollOffset > this.height - 40) {
            this.scrollOffset--;
         } else {
            this.scrollingDown = true;
            this.scrollTimer = 0;
         }
      }
   }

   /**
    * Paints state 27: a wrapped message at the top with no scrolling and a right-side label;
    * keyPressed's right key then returns to state 1.
    */
   private void drawSmsFailure(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(68, 69, 71);
      graphics.fillRect(0, this.height - 30, this.width, 15);
      graphics.setColor(24, 25, 27);
      graphics.fillRect(0, this.height - 15, this.width, 15);
      graphics.setColor(255, 255, 255);
      if (this.lines == null) {
         this.lines = TextWrapper.wrap("短信发送不成功！", this.font, this.width - 10, " ");
         this.lineCount = this.lines.size();
      }

      for (int line = 0; line < this.lineCount; line++) {
         graphics.drawString((String)this.lines.elementAt(line), 5, line * (this.lineHeight + 1) + 5, 20);
      }

      graphics.drawString("确定", this.width - 5, this.height - 5, 40);
   }

   /**
    * Each case handles one state; a state without a case, such as 0 while the payment thread runs,
    * ignores all keys.
    */
   public final void keyPressed(int keyCode) {
      switch (this.state) {
         case 1:
            if (keyCode == this.leftKey) {
               this.state = 0;
               // State 0 is set before the thread starts so the next paint shows the waiting text;
               // startPayment later overwrites it with 30 or 1.
               new PaymentThread(this).start();
               // Cleared so the prompt is wrapped afresh when state 1 or 30 is reached.
               this.lines = null;
            } else if (keyCode == this.rightKey) {
               this.lines = null;
               // Index 6 is the last entry of purchaseOptions; backing out of it goes to screen 3,
               // out of any other option to screen 7.
               if(Game.instance.menuIndex == 6) {
                  Game.instance.showScreen(3);
               } else {
                 Game.instance.showScreen(7);
               }
            }
            break;
         case 2:
            if (keyCode == this.rightKey) {
               Game.instance.showScreen(3);
            }
            break;
         case 27:
            if (keyCode == this.rightKey) {
               this.state = 1;
               this.lines = null;
            }
            break;
         case 29:
            if (keyCode == this.rightKey) {
               this.state = 1;
               Game.instance.showScreen(3);
            }
            break;
         case 30:
            // The retry needs Game.instance.hasCapacity(), the same test that decides whether
            // drawPaymentPrompt shows the left label.
            if (keyCode == this.leftKey && Game.instance.hasCapacity()) {
               this.state = 0;
               new RetryPaymentThread(this).start();
               this.lines = null;
            } 
            
            // Back goes to screen 3 when Game.instance.world is null and to screen 7 otherwise.
            if (keyCode == this.rightKey) {
               this.lines = null;
               if(Game.instance.world == null) {
                  Game.instance.showScreen(3);
               } else {
                  Game.instance.showScreen(7);
               }
            }
    }
   }

   public final void keyReleased(int keyCode) {
   }

   public final void update() {
   }

   public final void releaseAll() {
   }

   /**
    * Clears to black and draws a four-pixel blue border (colour 255 is 0x0000FF); every listed
    * state then fills the screen again, so the border only stays for a state with no case.
    */
   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(255);

      for (int border = 0; border < 4; border++) {
         // Rectangle k is inset k pixels on each side: corner (k, k), size 240 - 2k by 320 - 2k.
         graphics.drawRect(border, border, this.width - (border << 1), this.height - (border << 1));
      }

      graphics.setFont(this.font);
      int value;
      switch (this.state) {
         case 0:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(68, 69, 71);
            graphics.fillRect(0, this.height - 30, this.width, 15);
            graphics.setColor(24, 25, 27);
            graphics.fillRect(0, this.height - 15, this.width, 15);
            graphics.setColor(255, 255, 255);
            // Anchor 17 is TOP|HCENTER, centring the text on x = 120 with its top at y = 160.
            graphics.drawString("发送中...", this.width / 2, this.height / 2, 17);
            break;
         case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(68, 69, 71);
            graphics.fillRect(0, this.height - 30, this.width, 15);
            graphics.setColor(24, 25, 27);
            graphics.fillRect(0, this.height - 15, this.width, 15);
            // Builds the same prompt as drawPaymentPrompt's capacity branch, but state 1 always
            // shows the left label and leaves scrollOffset as it was.
            if (this.lines == null) {
               value = Game
                  .instance
                  .skillValues[Game.instance.skillCount + Game.instance.menuIndex];
               this.lines = TextWrapper.wrap(
                  "您将" + purchaseOptions[Game.instance.menuIndex] + "，只需支付" + value + "元，点击：确定进入支付页面",
                  UiUtil.font,
                  this.width - 10,
                  "~"
               );
               this.lineCount = this.lines.size();
            }

            graphics.setColor(255, 255, 255);
            graphics.drawString("确定", 5, this.height - 5, 36);
            graphics.drawString("返回", this.width - 5, this.height - 5, 40);
            graphics.setClip(0, 0, this.width, this.height - 40);

            for (value = 0; value < this.lineCount; value++) {
               graphics.drawString(
                  (String)this.lines.elementAt(value), 5, value * (this.lineHeight + 1) + 5 + this.scrollOffset, 20
               );
            }

            // Same pause-and-scroll steps as in drawPaymentPrompt.
            this.scrollTimer++;
            if (this.scrollTimer > 150) {
               if (this.scrollingDown) {
                  if (this.scrollOffset >= 0) {
                     this.scrollingDown = false;
                     this.scrollTimer = 0;
                  } else {
                     this.scrollOffset++;
                  }
               } else if (this.lineCount * (this.lineHeight + 1) + 5 + this.scrollOffset > this.height - 40) {
                  this.scrollOffset--;
               } else {
                  this.scrollingDown = true;
                  this.scrollTimer = 0;
               }
            }
            break;
         case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(68, 69, 71);
            graphics.fillRect(0, this.height - 30, this.width, 15);
            graphics.setColor(24, 25, 27);
            graphics.fillRect(0, this.height - 15, this.width, 15);
            graphics.setColor(255, 255, 255);
            graphics.drawString("获取信息错误！", this.width / 2, this.height / 2, 17);
            graphics.drawString("确定", this.width - 5, this.height - 5, 40);
            break;
         case 27:
            this.drawSmsFailure(graphics);
            break;
         case 29:
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.setColor(68, 69, 71);
            graphics.fillRect(0, this.height - 30, this.width, 15);
            graphics.setColor(24, 25, 27);
            graphics.fillRect(0, this.height - 15, this.width, 15);
            graphics.setColor(255, 255, 255);
            graphics.drawString("用户取消购买", this.width / 2, this.height / 2, 17);
            graphics.drawString("确定", this.width - 5, this.height - 5, 40);
            break;
         case 30:
            this.drawPaymentPrompt(graphics);
      }
   }

   /**
    * Runs on a PaymentThread or RetryPaymentThread and reports back only through screen.state. The
    * price is the same skillValues lookup the prompt shows, purchase receives price * 10 (40 for a
    * price of 4), and the option code is menuIndex + 1 padded to two digits: index 0 gives "01",
    * index 9 gives "10".
    */
   static void startPayment(PaymentScreen screen) {
      int price = Game.instance.skillValues[Game.instance.skillCount + Game.instance.menuIndex];
      boolean paid = PaymentService.purchase(
         Game.instance.midlet,
         Game.instance.canvas,
         "您将" + purchaseOptions[Game.instance.menuIndex] + "，只需支付" + price + "元",
         "221",
         "02",
         Game.instance.menuIndex < 9 ? "0" + (Game.instance.menuIndex + 1) : "" + (Game.instance.menuIndex + 1),
         "01",
         price * 10
      );
      // On success the price goes to Game.instance.addValue and state 30 shows the follow-up
      // screen; on failure state 1 shows the prompt again.
      if (paid) {
         Game.instance.addValue(price);
         screen.state = 30;
         // The same two-digit code goes to reportPurchase only when hasCapacity() is false after
         // addValue.
         if(!Game.instance.hasCapacity()) {
            PaymentService.reportPurchase(Game.instance.menuIndex < 9 ? "0" + (Game.instance.menuIndex + 1) : "" + (Game.instance.menuIndex + 1),0);
         }
      } else {
         screen.state = 1;
      }
   }
}
