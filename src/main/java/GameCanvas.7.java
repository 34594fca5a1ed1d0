import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   /**
    * Screens index this by fixed positions, so it must be filled before any draw method runs.
    */
   public static String[] messages = (String[])null;
   static int screenId;
   static boolean firstRun = true;
   static byte gameMode = 0;
   static GameLogic gameState = null;
   static Sprite iconType0 = null;
   public static Sprite iconSprite = null;
   static Sprite iconType1 = null;
   static Sprite buttonSprite = null;
   static Sprite arrowIcon = null;
   public static Sprite frameSprite = null;
   static Sprite cursorSprite = null;
   public static byte[][] cellTilesB = new byte[20][];
   Sprite interfaceSprite = null;
   static Font titleFont = null;
   static Font font = null;
   static Font bodyFont = null;
   static String lastMessage = "";
   /**
    * These three arrays hold one entry per slot, matching the two slots drawn by drawSlotScreen.
    */
   public static boolean[] keyPressed = new boolean[2];
   public static int[] itemStock = new int[2];
   public static String[] keyLabels = new String[2];
   public byte choice = 0;
   public byte actionFlag = 0;
   /**
    * Holds the previous values of bonuses[0..4]. drawStatusScreen compares against them to show
    * gains.
    */
   public int[] lastStats = new int[5];
   static int cursorIndex = -1;

   public void drawToggleScreen(Graphics graphics) {
      graphics.setColor(3484174);
      graphics.fillRect(0, 0, 176, 204);
      graphics.setFont(titleFont);
      drawLabel(graphics, messages[64], 88, 10, 17, 13413899, 0);
      drawLabel(graphics, messages[65], 44, 155, 17, 13413899, 0);
      drawLabel(graphics, messages[66], 132, 155, 17, 13413899, 0);
      drawLabel(graphics, messages[44], 2, 184, 20, 13413899, 0);
      drawLabel(graphics, messages[122], 176, 184, 24, 13413899, 0);
      // When autoCollect is set, the right-hand option at x 92 gets hatched. Otherwise the
      // left-hand one at x 9 does.
      int toggleX = GameLogic.autoCollect ? 92 : 9;
      this.interfaceSprite.setPosition(9, 35);
      this.interfaceSprite.frame = 0;
      this.interfaceSprite.draw(graphics);
      this.interfaceSprite.setPosition(92, 35);
      this.interfaceSprite.frame = 1;
      this.interfaceSprite.draw(graphics);
      // Half the image width is taken as one option's width, and the height minus one as its
      // height. For example, an image 160 by 101 gives 80 by 100.
      int spriteWidth = this.interfaceSprite.image.getWidth() / 2;
      int spriteHeight = this.interfaceSprite.image.getHeight() - 1;
      graphics.setColor(0);

      // Hatch the option that is not selected to dim it
      for(int i = 0; i < spriteHeight / 2; ++i) {
         graphics.drawLine(toggleX, 35 + i * 2, toggleX + spriteWidth, 35 + i * 2);
      }

      for(int i = 0; i < spriteWidth / 2; ++i) {
         graphics.drawLine(toggleX + i * 2, 35, toggleX + i * 2, 35 + spriteHeight);
      }

      graphics.drawRect(toggleX, 35, spriteWidth - 1, spriteHeight - 1);
   }

   public void drawSlotScreen(Graphics graphics) {
      graphics.setColor(3484174);
      graphics.fillRect(0, 0, 176, 204);
      graphics.setFont(titleFont);
      drawLabel(graphics, messages[67], 88, 4, 17, 13413899, 0);

      for(int i = 0; i < 2; ++i) {
         // Slot sprites sit at x 9 and 90. Their labels are centred at x 44 and 132.
         int xOffset = 9 + 81 * i;
         // A slot with no stock shows only a text and an outline. When it is chosen, a second
         // rectangle one pixel larger on each side marks it.
         if (itemStock[i] > 0) {
            // The chosen slot is drawn plain. The other slot gets the same hatching as the toggle
            // screen.
            if (this.choice == i) {
               this.interfaceSprite.setPosition(xOffset, 26);
               this.interfaceSprite.frame = keyPressed[i] ? 0 : 1;
               this.interfaceSprite.draw(graphics);
            } else {
               this.interfaceSprite.setPosition(xOffset, 26);
               this.interfaceSprite.frame = keyPressed[i] ? 0 : 1;
               this.interfaceSprite.draw(graphics);
               int spriteWidth = this.interfaceSprite.image.getWidth() / 2;
               int spriteHeight = this.interfaceSprite.image.getHeight() - 1;
               graphics.setColor(0);

               for(int j = 0; j < spriteHeight / 2; ++j) {
                  graphics.drawLine(xOffset, 26 + j * 2, xOffset + spriteWidth, 26 + j * 2);
               }

               for(int j = 0; j < spriteWidth / 2; ++j) {
                  graphics.drawLine(xOffset + j * 2, 26, xOffset + j * 2, 26 + spriteHeight);
               }

               graphics.drawRect(xOffset, 26, spriteWidth - 1, spriteHeight - 1);
            }

            drawLabel(graphics, keyPressed[i] ? messages[65] : messages[66], 44 + 88 * i, 136, 17, 13413899, 0);
            drawLabel(graphics, keyLabels[i], 44 + 88 * i, 152, 17, 13413899, 0);
            drawLabel(graphics, messages[54] + itemStock[i], 44 + 88 * i, 168, 17, 13413899, 0);
         } else {
            graphics.setColor(13413899);
            graphics.drawString(messages[68], 46 + 81 * i, 80, 17);
            graphics.setColor(13413899);
            graphics.drawRect(10 + 81 * i, 26, 74, 105);
            if (this.choice == i) {
               graphics.setColor(16711680);
               graphics.drawRect(9 + 81 * i, 25, 76, 107);
            }
         }
      }

      if (screenId == 15) {
         // choice indexes itemStock directly, so it must be 0 or 1.
         if (itemStock[this.choice] > 0) {
            drawLabel(graphics, messages[69], 2, 204, 36, 13413899, 0);
         }
      }

      if (screenId == 14) {
         drawLabel(graphics, messages[70], 2, 204, 36, 13413899, 0);
      }

      drawLabel(graphics, messages[122], 176, 204, 40, 13413899, 0);
   }

   public void drawStatusScreen(Graphics graphics) {
      graphics.setColor(3484174);
      graphics.fillRect(0, 0, 176, 204);
      graphics.setFont(titleFont);
      // On the first run the header is a fixed message, and the gain figures and the lower stat
      // block are left out.
      if (firstRun) {
         drawLabel(graphics, messages[71], 88, 0, 17, 16733184, 0);
      } else {
         drawLabel(graphics, (GameLogic.autoCollect ? messages[65] : messages[66]) + lastMessage, 89, 0, 17, 16733184, 0);
      }

      this.interfaceSprite.setPosition(9, 23);
      this.interfaceSprite.frame = GameLogic.autoCollect ? 0 : 1;
      this.interfaceSprite.draw(graphics);
      int baseColor = 16760832;
      drawLabel(graphics, messages[72] + GameLogic.level, 100, 19, 20, baseColor, 0);
      int countType0 = countItemsOfType(0);
      String text = messages[73] + GameLogic.bonuses[0];
      int textColor = baseColor;
      // When countItemsOfType is not zero, the count is appended in brackets and the line gets the
      // highlight colour. The same pattern repeats for each stat below.
      if (countType0 != 0) {
         text = text + "(" + countType0 + ")";
         textColor = 16744480;
      }

      drawLabel(graphics, text, 100, getSlotOffset(0), 20, textColor, 0);
      int countType1 = countItemsOfType(1);
      text = (GameLogic.autoCollect ? messages[74] : messages[75]) + GameLogic.bonuses[1];
      textColor = baseColor;
      if (countType1 != 0) {
         text = text + "(" + countType1 + ")";
         textColor = 16744480;
      }

      drawLabel(graphics, text, 100, getSlotOffset(1), 20, textColor, 0);
      int countType2 = countItemsOfType(2);
      text = messages[76] + GameLogic.bonuses[2];
      textColor = baseColor;
      if (countType2 != 0) {
         text = text + "(" + countType2 + ")";
         textColor = 16744480;
      }

      drawLabel(graphics, text, 100, getSlotOffset(2), 20, textColor, 0);
      int countType3 = countItemsOfType(3);
      text = messages[77] + GameLogic.bonuses[3];
      textColor = baseColor;
      if (countType3 != 0) {
         text = text + "(" + countType3 + ")";
         textColor = 16744480;
      }

      drawLabel(graphics, text, 100, getSlotOffset(3), 20, textColor, 0);
      if (!firstRun) {
         graphics.setColor(16733184);

         for(int i = 0; i < 5; ++i) {
            // Only stats that went up since lastStats get a gain figure. It is printed
            // right-aligned at x 174, since anchor 24 is TOP|RIGHT.
            if (GameLogic.bonuses[i] > this.lastStats[i]) {
               int diff = GameLogic.bonuses[i] - this.lastStats[i];
               if (i == 4) {
                  // The gain in stat 4 is halved with integer division: a rise of 6 shows 3, and a
                  // rise of 1 shows 0.
                  diff /= 2;
               }

               graphics.drawString(String.valueOf(diff), 174, getSlotOffset(i), 24);
            }
         }
      }

      int totalGems = countItemsOfType(4);
      text = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(GameLogic.coins2)).append("/").append(GameLogic.bonuses[4])));
      textColor = baseColor;
      if (totalGems != 0) {
         text = text + "(" + totalGems + ")";
         textColor = 16744480;
      }

      drawLabel(graphics, messages[78], 100, getSlotOffset(4), 20, textColor, 0);
      drawLabel(graphics, text, 101, 16 + getSlotOffset(4), 20, textColor, 0);
      graphics.setFont(titleFont);
      if (firstRun) {
         drawLabel(graphics, messages[79], 10, 150, 20, 16760832, 0);
      } else {
         // experienceTable is read at level - 1, so this needs GameLogic.level to be at least 1.
         drawLabel(graphics, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(messages[80])).append(GameLogic.gold).append("/").append(gameState.experienceTable[GameLogic.level - 1]))), 5, 138, 20, 16760832, 0);
         drawLabel(graphics, String.valueOf(String.valueOf(new StringBuffer(String.valueOf(messages[81])).append(GameLogic.baseDamage).append(" - ").append(GameLogic.baseDamage + GameLogic.damageSpread))), 13, 154, 20, 16760832, 0);
         int countType5 = countItemsOfType(5);
         text = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(messages[82])).append(GameLogic.armorValue + GameLogic.bonusD)));
         textColor = baseColor;
         if (countType5 != 0) {
            text = text + "(" + countType5 + ")";
            textColor = 16744480;
         }

         drawLabel(graphics, text, 13, 170, 20, textColor, 0);
         int countType9 = countItemsOfType(9);
         text = messages[83] + GameLogic.bonusC;
         textColor = baseColor;
         if (countType9 != 0) {
            text = text + "(" + countType9 + ")";
            textColor = 16744480;
         }

         drawLabel(graphics, text, 13, 186, 20, textColor, 0);
         graphics.setColor(13413899);
      }

      graphics.setFont(bodyFont);
      graphics.drawString(messages[85], 175, 205, 40);
      if (GameLogic.bonus > 0) {
         int xOffset = 94;
         graphics.setColor(0);
         text = messages[84] + GameLogic.bonus;
         int stringWidth = bodyFont.stringWidth(text);
         int fontHeight = bodyFont.getHeight();
         // The backing box spans 84 - width to 86. That fits under the text, which is
         // right-anchored at 85.
         graphics.fillRect(xOffset - 10 - stringWidth, this.getSlotOffset(this.actionFlag), 2 + stringWidth, fontHeight);
         // The colour depends on whether bonus has reached the tier for the stat in row
         // actionFlag.
         if (GameLogic.bonus >= this.getUpgradeTier(GameLogic.bonuses[this.actionFlag], this.actionFlag)) {
            graphics.setColor(65280);
         } else {
            graphics.setColor(16711680);
         }

         graphics.setFont(bodyFont);
         graphics.drawString(text, xOffset - 9, this.getSlotOffset(this.actionFlag), 24);
         graphics.setStrokeStyle(0);
         // These three lines draw a right-pointing triangle. Its corners are (85, +6), (91, +11)
         // and (85, +16) from the row offset.
         graphics.drawLine(xOffset - 9, 6 + this.getSlotOffset(this.actionFlag), xOffset - 3, 11 + this.getSlotOffset(this.actionFlag));
         graphics.drawLine(xOffset - 9, 16 + this.getSlotOffset(this.actionFlag), xOffset - 3, 11 + this.getSlotOffset(this.actionFlag));
         graphics.drawLine(xOffset - 9, 6 + this.getSlotOffset(this.actionFlag), xOffset - 9, 16 + this.getSlotOffset(this.actionFlag));
      }

      if (gameState.hasTarget) {
         graphics.setColor(0);
         graphics.fillRect(40, 70, 100, 100);
         graphics.setColor(16733184);
         graphics.drawRect(40, 70, 100, 100);
         graphics.setFont(font);
         graphics.drawString(messages[53], 88, 80, 17);
         graphics.drawString(messages[86], 88, 100, 17);
         graphics.drawString(String.valueOf(String.valueOf(new StringBuffer("").append(GameLogic.bonus).append(messages[87]))), 88, 120, 17);
         graphics.drawString(messages[88], 88, 140, 17);
      }

   }

   public void drawMenuItems(byte[][] items, int startIndex, int xPos, boolean allowHighlight, Graphics graphics) {
      // The three row backgrounds are drawn first, at y 65, 102 and 139, so rows with no entry
      // still show an empty slot.
      for(int i = 0; i < 3; ++i) {
         cursorSprite.setPosition(xPos, 65 + 37 * i);
         cursorSprite.frame = 0;
         cursorSprite.draw(graphics);
      }

      int drawIndex = -1;

      // Stops at whichever comes first: entry 22, the end of items, or three rows filled.
      // drawIndex is checked before it is incremented, so it never goes past 2.
      for(int i = 0; startIndex + i < 22 && drawIndex < 2 && startIndex + i < items.length; ++i) {
         ++drawIndex;
         byte itemType = items[startIndex + i][0];
         int yPos = 65 + 37 * drawIndex;
         cursorSprite.setPosition(xPos, yPos);
         if (itemType != -1) {
            cursorSprite.frame = 0;
         } else {
            cursorSprite.frame = 0;
         }

         cursorSprite.draw(graphics);
         graphics.setFont(bodyFont);
         switch (itemType) {
            case -1:
               // An entry of type -1 gives its row back, so the next entry is drawn in the same
               // row. Empty entries never leave a gap.
               --drawIndex;
               break;
            case 0:
               iconType0.setPosition(xPos, yPos);
               iconType0.frame = items[startIndex + i][1];
               iconType0.draw(graphics);
               break;
            case 1:
               iconType1.setPosition(xPos, yPos);
               iconType1.frame = items[startIndex + i][1];
               iconType1.draw(graphics);
               break;
            case 2:
               buttonSprite.setPosition(xPos, yPos);
               buttonSprite.frame = 1;
               buttonSprite.draw(graphics);
               break;
            case 3:
               buttonSprite.setPosition(xPos, yPos);
               buttonSprite.frame = 0;
               buttonSprite.draw(graphics);
               break;
            case 4:
               iconSprite.setPosition(xPos, yPos);
               iconSprite.frame = 0;
               iconSprite.draw(graphics);
               // Byte 9 is shown plus one, so a stored 0 reads "1". Anchor 20 puts the number at
               // the sprite's top-left corner.
               graphics.drawString(String.valueOf(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1))), iconSprite.x, iconSprite.y, 20);
               break;
            case 5:
               frameSprite.setPosition(xPos, yPos);
               frameSprite.frame = 2;
               frameSprite.draw(graphics);
               graphics.drawString(String.valueOf(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1))), frameSprite.x, frameSprite.y, 20);
               break;
            case 6:
               iconSprite.setPosition(xPos, yPos);
               iconSprite.frame = items[startIndex + i][1] + 1;
               iconSprite.draw(graphics);
               graphics.drawString(String.valueOf(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1))), iconSprite.x, iconSprite.y, 20);
               break;
            case 7:
               frameSprite.setPosition(xPos, yPos);
               frameSprite.frame = 1;
               frameSprite.draw(graphics);
               graphics.drawString(String.valueOf(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1))), frameSprite.x, frameSprite.y, 20);
               break;
            case 8:
               arrowIcon.setPosition(xPos, yPos);
               arrowIcon.frame = items[startIndex + i][1];
               arrowIcon.draw(graphics);
               break;
            case 10:
               frameSprite.setPosition(xPos, yPos);
               frameSprite.frame = 3;
               frameSprite.draw(graphics);
               graphics.drawString(String.valueOf(String.valueOf(new StringBuffer("").append(items[startIndex + i][9] + 1))), frameSprite.x, frameSprite.y, 20);
               break;
            default:
               break;
         }

         // The "E" mark goes only on the first seven entries, and never on an empty one. Anchor 36
         // is BOTTOM|LEFT, which puts the mark 32 pixels below the row's top edge.
         if (allowHighlight && startIndex + i < 7 && itemType != -1) {
            graphics.drawString("E", xPos, 97 + 37 * drawIndex, 36);
         }
      }

   }

}
