/*
 * Runs the SMS purchase screens as a state machine: the state picks what paint draws each frame
 * and how it reacts to keys. show loads a title and body and opens the scrollable fee page (state
 * 0). Confirming there moves to state 1, which starts the send for the current scene through
 * HauntedGameCanvas. handleKey takes the send result (1 or -1), counts sent messages per scene and
 * moves to a further-notice (4), success (2) or failure (3) page. setState rewraps each state's
 * text into lineLengths, which paint passes to drawWrappedText. paintVote reuses the same send
 * path under scene 22.
 */
import javax.microedition.lcdui.Graphics;

public final class BillingScreen implements PaymentCallback {
   /**
    * Shared by every instance: each constructor replaces it with a new service bound to the newest
    * screen.
    */
   public static PaymentService controller;
   /**
    * Wrap result for the text the current state shows, with index 0 holding the line count; paint
    * reads lineLengths[0], so a state must be set, as show does, before the first paint.
    */
   private byte[] lineLengths;

   // 标题
   private String title = null;
   // 商店内容信息
   private String body = "";
   // 购买失败信息
   private String failText = "短信发送失败！";
   // 资费提示信息
   private String feeNotice = "";
   // 购买结果及提示信息
   private String resultText = "";
   // 当前状态
   private int state = 0;
   // 正文行滚动位移
   private int scrollOffset = 0;
   // 加载中小点动画计数
   private int dotCounter = 0;
   // 积分显示文本
   private StringBuffer scoreLabels = new StringBuffer("1分2分3分4分5分");

   // 投票选择索引
   private static int selectedIndex;

   /**
    * Passes this screen to the new service and attaches the service to the running MIDlet, so
    * GameMidlet.instance must already be set.
    */
   public BillingScreen() {

      controller = new SmsPaymentService(this);
      controller.attach(GameMidlet.instance);
   }

   
   
   //自动换行
   private static void drawWrappedText(Graphics g, String text, int xOffset,
         int yOffset, int charWidth, byte[] lengths, int startIndex,
         int color) {
      // lengths[0] is the line count (no lengths: no lines) and lengths[k+1] is the length of line
      // k; the last line runs to the end of the text. Example: a 10-character text with lengths
      // {2,6,4} draws 0..6 and 6..10. Rows are always 20 px apart.
      int pos = 0, end = 0;

      for (int line = 0; lengths != null && line < lengths[0]; line++) {
         // Line k starts at the previous start plus lengths[k], the previous line's length, so
         // each start is the sum of lengths[1..k].
         if (line == 0)
            pos = 0;
         else
            pos += lengths[line];

         if (line + 1 >= lengths[0])
            end = text.length();
         else
            end = pos + lengths[line + 1];

         // Clamps a line that runs past the text, so substring never reads beyond its end.
         if (end >= text.length())
            end = text.length();
         // A line whose start is at or past its end draws nothing but still takes its 20 px row.
         if (pos < end) {
            g.setFont(HauntedGameCanvas.font);
            // Four black copies, one pixel left, right, up and down, form an outline, and the
            // colored copy drawn last sits on top; anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.setColor(0x00000000);
            g.drawString(text.substring(pos, end), 4, yOffset + line * 20, 20);

            g.drawString(text.substring(pos, end), 6, yOffset + 20 * line, 20);

            g.drawString(text.substring(pos, end), 5, yOffset - 1 + line * 20, 20);
            g.drawString(text.substring(pos, end), 5, yOffset + 1 + line * 20,
                  20);

            g.setColor(color);
            g.drawString(text.substring(pos, end), 5, yOffset + line * 20, 20);
         }
      }
   }

   public final void show(String title, String text) {
      // Key state is cleared so a key still held from the previous screen does not act on the fee
      // page; title and body are set before setState(0) because that state wraps the body.
      HauntedGameCanvas.resetKeyState();
      this.title = title;
      this.body = text;
      this.dotCounter = 0;
      this.setState(0);
      this.scrollOffset = 0;
   }

   /**
    * Loops at most twice. On the first pass, in scenes 2, 3, 4 and 8, while purchase7 is unset and
    * paidSms7 is above zero, it switches to the shared paymentHandler screen with state 5. The
    * second pass sees state 5, stops redirecting and prepares that screen's text.
    */
   public final void setState(int state) {
      BillingScreen target = this;
      while (true) {
         target.state = state;
         switch (HauntedGameCanvas.sceneId) {
         case 2:
         case 3:
         case 4:
         case 8:
            if (!HauntedGameCanvas.purchase7 && target.state != 5
                  && HauntedGameCanvas.paidSms7 > 0) {
               // 优惠购买已发送部分短信时，改由共享界面显示提示
               target = HauntedGameCanvas.paymentHandler;
               state = 5;
               continue;
            }
            break;
         }

         // Each case prepares the text paint shows for that state; only state 1 acts, starting the
         // send for the current scene.
         switch (target.state) {
         case 0:
            // Text is wrapped to the screen width less 20 px, with (screenWidth - 20) / 18 as the
            // third argument: 220 px and 12 on a 240 px screen.
            HauntedGameCanvas.wrapToBytes(target.title,
                  HauntedGameCanvas.screenWidth - 20, (HauntedGameCanvas.screenWidth - 20) / 18);
            target.lineLengths = HauntedGameCanvas.wrapToBytes(target.body,
                  HauntedGameCanvas.screenWidth - 20, (HauntedGameCanvas.screenWidth - 20) / 18);
            target.scrollOffset = 0;
            break;
         case 1:
            HauntedGameCanvas.nextState = 1;
            HauntedGameCanvas.sendPaymentForScene();
            break;
         case 2:
            // Picks the confirmation for the scene just paid; a scene not listed keeps the
            // previous resultText.
            switch (HauntedGameCanvas.sceneId) {
            case 0:
               target.resultText = "谢谢您的支持 您已经激活游戏。";
               break;
            case 2:
               target.resultText = "谢谢您的支持 您已经开启绝地轰炸";
               break;
            case 3:
               target.resultText = "谢谢您的支持 您已经开启双倍赚钱。";
               break;
            case 4:
               target.resultText = "谢谢您的支持 您已经开启技能升级。";
               break;
            case 5:
               target.resultText = "谢谢您的支持 您已经购买金币9999。";
               break;
            case 7:
               // For scene 7 the thanks text shows unless fullPurchase is set while purchase7 is
               // not, in which case it reports that another billing point is active.
               target.resultText = HauntedGameCanvas.fullPurchase
                     && !HauntedGameCanvas.purchase7 ? "其他计费点已经激活，无法激活该计费点。"
                     : "谢谢您的支持 您已经开启优惠购买。";
               break;
            case 8:
               target.resultText = "谢谢您的支持 您已经开启秒速复原。";
               break;
            case 22:
               target.resultText = "评分上传成功！";
               break;

            default:
               break;
            }
            target.lineLengths = HauntedGameCanvas.wrapToBytes(target.resultText,
                  HauntedGameCanvas.screenWidth - 20, (HauntedGameCanvas.screenWidth - 20) / 18);
            break;
         case 3:
            target.lineLengths = HauntedGameCanvas.wrapToBytes(target.failText,
                  HauntedGameCanvas.screenWidth - 20, (HauntedGameCanvas.screenWidth - 20) / 18);
            break;
         case 4:
            target.feeNotice = "您已发送1条，还需要发送1条短信，2元/条（不含通信费）";
            target.lineLengths = HauntedGameCanvas.wrapToBytes(target.feeNotice,
                  HauntedGameCanvas.screenWidth - 20, (HauntedGameCanvas.screenWidth - 20) / 18);
            break;
         case 5:
            target.resultText = "您已经在【优惠购买】中成功发送1条短信，只需在【优惠购买】中再发送1条短信，即可开启军火库中的所有功能，2元/条（不含通信费）。";
            target.scrollOffset = 0;
            target.lineLengths = HauntedGameCanvas.wrapToBytes(target.resultText,
                  HauntedGameCanvas.screenWidth - 20, (HauntedGameCanvas.screenWidth - 20) / 18);
            break;
         }
         return;
      }
   }

   /**
   资费页面显示 
    @param g Graphics
   */
   public final void paint(Graphics g) {
      // Called every frame; each case both draws its page and handles lastKey and heldKey, so
      // input for these pages is read here.
      switch (this.state) {
      case 0:
         Graphics g2 = g;
         HauntedGameCanvas.drawSplash(g2);

         g2.setFont(HauntedGameCanvas.font);
         HauntedGameCanvas.drawOutlinedText(g2, "资费页面", HauntedGameCanvas.screenWidth >> 1, 5, 0x11, 0xFFFFFF, 0x00000000);

         g2.setColor(0xFFFFFF);

         // 显示内容 从横线下方到底
         boolean scroll = (HauntedGameCanvas.screenHeight - 28 - 28) / 20 < this.lineLengths[0];
         // Visible rows between the 28 px header and 28 px footer are (screenHeight - 56) / 20, so
         // 13 on a 320 px screen; scroll is set when the body has more lines than that, and the
         // clip is cut to whole rows (260 px there).
         g2.setColor(0xFFFFFF);
         g2.setClip(0, 28, HauntedGameCanvas.screenWidth,
               (HauntedGameCanvas.screenHeight - 28 - 28) / 20 * 20);
         g2.setColor(0xFFFFFF);
         // 显示正文
         drawWrappedText(g2, this.body, 5, 28 - scrollOffset * 20, 20, this.lineLengths, 0,
               0xFFFFFF);
         // The full clip is restored before the scrollbar and soft-key labels, which lie outside
         // the text area.
         g2.setClip(0, 0, HauntedGameCanvas.screenWidth, HauntedGameCanvas.screenHeight);
         if (scroll)
            drawScrollbar(g2, HauntedGameCanvas.screenWidth - 10, 28,
                  (HauntedGameCanvas.screenHeight - 28 - 28), scrollOffset,
                  this.lineLengths[0]);

         switch (HauntedGameCanvas.lastKey) {
         case -6:
            // Buying is accepted only on the last page, where the offset equals lines minus
            // visible rows, or when all lines fit. Example: 15 lines and 13 rows need offset 2.
            // The same test decides whether the buy label is drawn.
            if ((scrollOffset == this.lineLengths[0]
                  - (HauntedGameCanvas.screenHeight - 28 - 28) / 20) || !scroll) {
               this.setState(1);
               HauntedGameCanvas.nextState = 1;
            }

            break;
         case -7:
            HauntedGameCanvas.resetFeature();
            break;
         }
         // Up is -1 or '2' (50) and down is -2 or '8' (56), read from heldKey; the offset stays
         // within 0 to lines minus visible rows.
         switch (HauntedGameCanvas.heldKey) {
         case -1:
         case 50:
            if (scrollOffset > 0)
               scrollOffset--;
            break;
         case -2:
         case 56:
            if (scrollOffset + (HauntedGameCanvas.screenHeight - 28 - 28) / 20 < this.lineLengths[0])
               scrollOffset++;
            break;
         }

         if ((scrollOffset == this.lineLengths[0]
               - (HauntedGameCanvas.screenHeight - 28 - 28) / 20) || !scroll)
            HauntedGameCanvas.drawTopLeftText("购买", 0xFFFFFF, 0, g2);

         HauntedGameCanvas.drawBottomRightText("取消", 0xFFFFFF, 0, g2);

         break;
      case 1:
         Graphics g1 = g;
         HauntedGameCanvas.drawSplash(g1);

         g1.setColor(0xFFFFFF);
         g1.setFont(HauntedGameCanvas.font);
         String loading = "发送中";
         // dotCounter / 2 dots follow the text, so 0 to 5 dots.
         for (int i = 0; i < this.dotCounter / 2; i++)
            loading = loading + ".";

         HauntedGameCanvas.drawOutlinedText(g1, loading, (HauntedGameCanvas.screenWidth >> 1) - 36,
               (HauntedGameCanvas.screenHeight >> 1) - 18, 0x14, 0xFFFFFF, 0);
         // Advances by two per frame and resets after passing 10: at 10 five dots show, then it
         // becomes 12 and returns to 0.
         this.dotCounter++;
         this.dotCounter++;
         if (this.dotCounter > 10)
            this.dotCounter = 0;
         break;
      case 2:
         Graphics g5 = g;
         HauntedGameCanvas.drawSplash(g5);
         g5.setColor(0xFFFFFF);
         g5.setFont(HauntedGameCanvas.font);

         // Scene 22 is the vote upload, so its success page gets the vote title instead of the fee
         // title.
         if (HauntedGameCanvas.sceneId == 22)
            HauntedGameCanvas.drawOutlinedText(g5, "玩家投票", HauntedGameCanvas.screenWidth >> 1, 5, 0x11, 0xFFFFFF, 0);
         else
            HauntedGameCanvas.drawOutlinedText(g5, "资费页面", HauntedGameCanvas.screenWidth >> 1, 5, 0x11, 0xFFFFFF, 0);

         drawWrappedText(g5, this.resultText, 5, 40, 20, this.lineLengths, 0,
               0xFFFFFF);

         HauntedGameCanvas.drawTopLeftText("继续游戏", 0xFFFFFF, 0, g5);
         switch (HauntedGameCanvas.lastKey) {
         case -6:
            // Leaving the success page goes through lockFeature.
            HauntedGameCanvas.lockFeature();
            break;
         }
         break;
      case 3:
         Graphics g3 = g;
         HauntedGameCanvas.drawSplash(g3);
         g3.setColor(0xFFFFFF);
         g3.setFont(HauntedGameCanvas.font);

         // Centers the text with one spare row: 1 line on a 320 px screen gives (320 - 40) / 2 +
         // 20 = 160.
         int rowCount = this.lineLengths[0] + 1;
         int textY = (HauntedGameCanvas.screenHeight - rowCount * 20) / 2;
         textY += 20;
         drawWrappedText(g3, this.failText, 5, textY, 20, this.lineLengths, 0,
               0xFFFFFF);

         HauntedGameCanvas.drawTopLeftText("重试", 0xFFFFFF, 0, g3);
         HauntedGameCanvas.drawBottomRightText("返回", 0xFFFFFF, 0, g3);

         switch (HauntedGameCanvas.lastKey) {
         case -6:
            // Retry goes through initPayment; back goes through resetFeature.
            HauntedGameCanvas.initPayment();
            break;
         case -7:
            HauntedGameCanvas.resetFeature();
            break;
         }
         break;
      case 4:
         Graphics g6 = g;
         HauntedGameCanvas.drawSplash(g6);
         g6.setColor(0xFFFFFF);
         g6.setFont(HauntedGameCanvas.font);

         HauntedGameCanvas.drawOutlinedText(g6, "资费提示", HauntedGameCanvas.screenWidth >> 1, 5, 0x11, 0xFFFFFF, 0);

         // 显示内容
         g6.setClip(0, 28, HauntedGameCanvas.screenWidth,
               (HauntedGameCanvas.screenHeight - 28 - 28) / 20 * 20);
         drawWrappedText(g6, this.feeNotice, 5, 28 - 0 * 20, 20, this.lineLengths,
               0, 0xFFFFFF);

         g6.setClip(0, 0, HauntedGameCanvas.screenWidth, HauntedGameCanvas.screenHeight);

         switch (HauntedGameCanvas.lastKey) {
         case -6:
            // Confirming sends the next required message, returning to the sending page.
            this.setState(1);
            HauntedGameCanvas.nextState = 1;
            break;
         case -7:
            HauntedGameCanvas.resetFeature();
            break;
         }
         HauntedGameCanvas.drawTopLeftText("确定", 0xFFFFFF, 0, g6);
         HauntedGameCanvas.drawBottomRightText("返回", 0xFFFFFF, 0, g6);
         break;
      case 5:
         Graphics g4 = g;
         HauntedGameCanvas.drawSplash(g4);
         g4.setColor(0xFFFFFF);
         g4.setFont(HauntedGameCanvas.font);

         HauntedGameCanvas.drawOutlinedText(g4, "温馨提示", HauntedGameCanvas.screenWidth >> 1, 5, 0x11, 0xFFFFFF, 0);

         // 显示内容
         g4.setClip(0, 28, HauntedGameCanvas.screenWidth,
               (HauntedGameCanvas.screenHeight - 28 - 28) / 20 * 20);
         drawWrappedText(g4, this.resultText, 5, 28 - 0 * 20, 20,
               this.lineLengths, 0, 0xFFFFFF);

         g4.setClip(0, 0, HauntedGameCanvas.screenWidth, HauntedGameCanvas.screenHeight);

         // Only the back key acts on this page; the label is drawn in both branches.
         switch (HauntedGameCanvas.lastKey) {
         case -7:
            HauntedGameCanvas.resetFeature();
            HauntedGameCanvas.drawBottomRightText("返回", 0xFFFFFF, 0, g4);
            break;
         default:
            HauntedGameCanvas.drawBottomRightText("返回", 0xFFFFFF, 0, g4);
            break;
         }

         break;
      }
   }

   public static void applyStage() {
      // Maps each purchasable scene (0, 2, 3, 4, 5, 7, 8) to offerPurchase with the same id; any
      // other scene, including vote scene 22, does nothing.
      switch (HauntedGameCanvas.sceneId) {
      case 0:
         HauntedGameCanvas.offerPurchase(0);
         break;
      case 2:
         HauntedGameCanvas.offerPurchase(2);
         break;
      case 3:
         HauntedGameCanvas.offerPurchase(3);
         break;
      case 4:
         HauntedGameCanvas.offerPurchase(4);
         break;
      case 5:
         HauntedGameCanvas.offerPurchase(5);
         break;
      case 7:
         HauntedGameCanvas.offerPurchase(7);
         break;
      case 8:
         HauntedGameCanvas.offerPurchase(8);
         break;
      }
   }

   /**
   绘制滚动条
    @param g
    @param x
    @param y
    @param height
    @param pos
    @param range
   */
   private static void drawScrollbar(Graphics g, int x, int y, int height,
         int pos, int range) {
      // height / 20 is the visible row count. The thumb top is pos * height / range and its length
      // is min(rows, range) * height / range, so range must be nonzero. Example: height 260, range
      // 15, pos 2 gives 13 rows, top y + 34 and length 225.
      int thumbHeight = height / 20;
      // 滚动条背景
      g.setColor(0xAF7E15);
      g.drawRect(x, y, 6, height);
      // 滚动条
      g.setColor(0xAF7E15);
      // 滚动条坐标
      g.fillRect(x + 2, y + pos * height / range, 3, ((thumbHeight > range) ? range
            : thumbHeight)
            * height / range);
   }

   /**
   处理短信发送结果
    @param key 1 为成功，-1 为失败
   */
   public final void handleKey(int key) {
      // Any key other than 1 or -1 is ignored. On success the current scene's sent count rises and
      // is compared with the count that scene needs. Below it, page 4 asks for another message; at
      // or above it, page 2 shows and unlockFeature runs. Progress is saved after every success,
      // including scene 22 and unlisted scenes.
      switch (key) {
      case -1:
         this.setState(3);
         return;
      case 1:

         switch (HauntedGameCanvas.sceneId) {
         case 0:
            HauntedGameCanvas.paidSms1++;

            // In SMS mode 1 the activation scene needs only one message.
            if (controller.getSmsMode() == 1)
               HauntedGameCanvas.maxSmsCount = 1;

            if (HauntedGameCanvas.paidSms1 < HauntedGameCanvas.maxSmsCount) {
               this.setState(4);
               // This break leaves the scene switch, so saveProgress still runs.
               break;
            } else {
               this.setState(2);
               HauntedGameCanvas.unlockFeature();
            }
            break;
         case 2:
            HauntedGameCanvas.paidSms2++;

            if (HauntedGameCanvas.paidSms2 < HauntedGameCanvas.pricePack1) {
               this.setState(4);
               break;
            } else {
               this.setState(2);
               HauntedGameCanvas.unlockFeature();
            }
            break;
         case 3:
            HauntedGameCanvas.paidSms3++;

            if (HauntedGameCanvas.paidSms3 < HauntedGameCanvas.pricePack2) {
               this.setState(4);
               break;
            } else {
               this.setState(2);
               HauntedGameCanvas.unlockFeature();
            }
            break;
         case 4:
            HauntedGameCanvas.paidSms4++;

            if (HauntedGameCanvas.paidSms4 < HauntedGameCanvas.pricePack3) {
               this.setState(4);
               break;
            } else {
               this.setState(2);
               HauntedGameCanvas.unlockFeature();
            }
            break;
         case 5:
            HauntedGameCanvas.paidSms5++;

            if (HauntedGameCanvas.paidSms5 < HauntedGameCanvas.pricePack4) {
               this.setState(4);
               break;
            } else {
               this.setState(2);
               HauntedGameCanvas.unlockFeature();
            }
            break;
         case 7:
            HauntedGameCanvas.paidSms7++;

            if (HauntedGameCanvas.paidSms7 < HauntedGameCanvas.pricePack5) {
               this.setState(4);
               break;
            } else {
               this.setState(2);
               HauntedGameCanvas.unlockFeature();
            }
            break;
         case 8:
            HauntedGameCanvas.paidSms8++;

            if (HauntedGameCanvas.paidSms8 < HauntedGameCanvas.pricePack6) {
               this.setState(4);
               break;
            } else {
               this.setState(2);
               HauntedGameCanvas.unlockFeature();
            }
            break;
         case 22:
            // A vote upload counts no messages and goes straight to the success page.
            this.setState(2);
            break;
         }
         HauntedGameCanvas.saveProgress();
         break;
      }
   }

   /**
   投票页面
    @param g
   */
   public final void paintVote(Graphics g) {
      // Input is handled before drawing, so a move shows in the same frame. Confirming on any of
      // the five rows sets scene 22 and starts the send just as a purchase does.
      switch (HauntedGameCanvas.lastKey) {
      case -6:
         switch (selectedIndex) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            HauntedGameCanvas.nextState = 1;
            HauntedGameCanvas.setSceneId(22);
            this.setState(1);
            HauntedGameCanvas.sendPaymentForScene();
            break;
         }
         break;
      case -1:
      case 50:
         // selectedIndex is static, so the choice is kept across screens; it moves through 0..4
         // via prevIndex and nextIndex with a count of 5.
         selectedIndex = HauntedGameCanvas.prevIndex(selectedIndex, 5, true);
         break;
      case -2:
      case 56:
         selectedIndex = HauntedGameCanvas.nextIndex(selectedIndex, 5, true);
         break;
      }
      HauntedGameCanvas.drawSplash(g);

      HauntedGameCanvas.drawOutlinedText(g, "玩家投票", HauntedGameCanvas.screenWidth >> 1, 5, 0x11, 0xFFFFFF, 0);

      // Rows start 4 × 18 px above center on a 240 px wide screen, otherwise 3 × 18. Each step is
      // 18 px plus 2 on a 128 px tall screen, else 5. Example: 240 × 320 starts at 160 - 72 = 88
      // and steps 23.
      int y = (HauntedGameCanvas.screenHeight >> 1)
            - (HauntedGameCanvas.screenWidth == 240 ? 4 : 3) * 18;
      for (int i = 0; i < 5; i++) {
         // The selected row gets an arrow to its left and a red outline instead of black.
         if (selectedIndex == i) {
            HauntedGameCanvas.drawOutlinedText(g, "--->>",
                  (HauntedGameCanvas.screenWidth >> 1) - 36, y, 0x11, 0xFFFFFF, 0xFF0000);
            HauntedGameCanvas.font.stringWidth("游戏积分");
         }

         if (selectedIndex == i)
            HauntedGameCanvas.drawOutlinedText(g, (i + 1) + "分",
                  HauntedGameCanvas.screenWidth >> 1, y, 0x11, 0xFFFFFF, 0xFF0000);
         else
            HauntedGameCanvas.drawOutlinedText(g, (i + 1) + "分",
                  HauntedGameCanvas.screenWidth >> 1, y, 0x11, 0xFFFFFF, 0x000000);
         y += 18 + (HauntedGameCanvas.screenHeight == 128 ? 2 : 5);
      }

      HauntedGameCanvas.drawTopLeftText("上传", 0xFFFFFF, 0, g);
      HauntedGameCanvas.drawBottomRightText("返回", 0xFFFFFF, 0, g);
   }

   /**
   贪吃蛇界面
    @param g
   */
   public final void paintSnakeMenu(Graphics g) {
      HauntedGameCanvas.drawSplash(g);

      HauntedGameCanvas.drawOutlinedText(g, "贪吃蛇", HauntedGameCanvas.screenWidth >> 1, 2, 0x11, 16777215, 0);

      g.setFont(HauntedGameCanvas.font);
      g.setColor(0xFFFF00);
      // The text area runs from y = 25 to 28 px above the bottom, clipped to whole 20 px rows.
      int fillHeight = HauntedGameCanvas.screenHeight - 28 - 25;
      g.setColor(0xFFFFFF);

      // 显示内容
      g.setClip(0, 25, HauntedGameCanvas.screenWidth, fillHeight / 20 * 20);
      g.setColor(0xFFFFFF);
      // With null lengths, the loop in drawWrappedText does not run.
      drawWrappedText(g, null, 5, 25 - this.scrollOffset * 20, 20, null, 0,
            0xFFFFFF);
      drawWrappedText(g, null, 5, 25 - this.scrollOffset * 20 + 0 * 20,
            20, null, 0, 0xFFFFFF);
      drawWrappedText(g, null, 5, 25 - this.scrollOffset * 20 + (0 + 0) * 20,
            20, null, 0, 0xFFFFFF);
      drawWrappedText(g, null, 5, 25 - this.scrollOffset * 20 + (0+ 0 + 0) * 20,
            20, null, 0, 0xFFFFFF);
      drawWrappedText(g, null, 5, 25 - this.scrollOffset * 20 + (0
            + 0 + 0 + 0) * 20, 20, null, 0, 0xFFFFFF);

      g.setClip(0, 0, HauntedGameCanvas.screenWidth, HauntedGameCanvas.screenHeight);

      if (fillHeight / 20 < 0)
         drawScrollbar(g, HauntedGameCanvas.screenWidth - 10, 25, fillHeight,
               this.scrollOffset, 0);

      // Back (-7) returns with nextState 1, clears networkReady and resets the scroll; '#' (code
      // 35) ends the MIDlet.
      switch (HauntedGameCanvas.lastKey) {
      case -7:
         HauntedGameCanvas.nextState = 1;
         HauntedGameCanvas.networkReady = false;
         this.scrollOffset = 0;
         break;
      case '#':
         GameMidlet.instance.notifyDestroyed();
         break;
      }

      switch (HauntedGameCanvas.heldKey) {
      case -1:
      case 50:
         if (this.scrollOffset > 0)
            this.scrollOffset--;
         break;
      case -2:
      case 56:
         if (this.scrollOffset + fillHeight / 20 < 0)
            this.scrollOffset++;
         break;
      }
      HauntedGameCanvas.drawTopLeftText("按#键退出", 0xFFFFFF, 0, g);
      HauntedGameCanvas.drawBottomRightText("返回", 0xFFFFFF, 0, g);
   }
}
