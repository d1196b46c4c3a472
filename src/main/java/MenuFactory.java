public final class MenuFactory {
   
   public static SceneNode createPanel(int s, ActionListener li) {
      return createLabeledPanel(GameController.getString(s), 7, 8, (byte) 37, li, (byte) 1, 3, 0xd95593, 0xe0e0e0, 3);
   }
   
   public static SceneNode createLabeledPanel(String text, int leftLabel, int rightLabel, byte t, ActionListener li, byte f, int flags, int stroke, int fill, int textFlags) {
      int di = DisplayInfo.width;
      int dj = DisplayInfo.height;
      int pw = Math.max(di - di / 6, Fonts.getImage((short) 224).getWidth() << 1);
      int ph = dj - Math.max(dj / 6, 48);
      return buildPanel(text, leftLabel, rightLabel, t, li, f, flags, pw, ph, stroke, fill, textFlags);
   }
   
   public static int measureHeight(String text, byte f, int flags, int pw, int ph) {
      if ((flags & 2) != 0) {
         int marg = Fonts.getSpriteMargin((short) 224);
         boolean noButtonMargins = (flags & 1) != 0;
         int h = GameController.fonts[f].wrappedHeight(text, pw) + GameController.fonts[f].getLineHeight() + (noButtonMargins ? 0 : marg);
         ph = Math.max(GameController.fonts[f].getLineHeight() * 5 + (noButtonMargins ? 0 : marg), Math.min(h, ph));
      }
      return ph;
   }
   
   public static SceneNode buildPanel(String text, int leftLabel, int rightLabel, byte t, ActionListener li, byte f, int flags, int pw, int ph, int stroke, int fill, int textFlags) {
      int marg = Fonts.getSpriteMargin((short) 224);
      boolean noButtonMargins = (flags & 1) != 0;
      ph = MenuFactory.measureHeight(text, f, flags, pw, ph);
      SceneNode panel = new SceneNode(t);
      if ((flags & 4) == 0) {
         RectSprite o = new RectSprite();
         int borderColor = stroke;
         int fillColor = fill;
         int panelHeight = ph;
         int panelWidth = pw;
         RectSprite rectSprite = o;
         o.shape = 3;
         rectSprite.size.x = panelWidth;
         rectSprite.size.y = panelHeight;
         rectSprite.fillColor = fillColor;
         rectSprite.borderColor = borderColor;
         panel.addComponent(rectSprite);
      }
      panel.setPosition(DisplayInfo.centerX, DisplayInfo.centerY);
      if ((0x40 & flags) != 0) {
         SceneNode actions;
         (actions = new SceneNode(t)).setFocusable(true);
         SceneNode buttons;
         (buttons = MenuFactory.createButtonRow(
            leftLabel >= 0 ? GameController.getString(leftLabel) : "",
            (byte) 35,
            0,
            ph / 2,
            new short[]{224, 225, 225},
            li,
            33,
            (byte) 1)).setFocusable(true);
         actions.insertChild(buttons, false, null);
         panel.insertChild(actions, false, null);
      } else if (!noButtonMargins) {
         SceneNode actions;
         (actions = new SceneNode(t)).addComponent(new ShapeLayout((byte)0));
         actions.setFocusable(true);
         SceneNode buttons;
         buttons = createButtonRow(
            leftLabel >= 0 ? GameController.getString(
            leftLabel) : "",
            (byte) 33,
            -pw / 4,
            ph / 2,
            new short[]{224, 225, 225},
            li,
            33,
            (byte) 1);
         actions.insertChild(buttons, false, null);
         buttons = createButtonRow(
            rightLabel >= 0 ? GameController.getString(rightLabel) : "",
            (byte) 34, 
            pw / 4, 
            ph / 2, 
            new short[]{224, 225, 225}, 
            li, 
            33,
            (byte) 1);
         actions.insertChild(buttons, false, null);
         panel.insertChild(actions, false, null);
      } else {
         if ((4 & flags) == 0) {
            GameController.getInstance().setSoftKeys(leftLabel, rightLabel);
         }
      }
      SceneNode textNode;
      (textNode = MenuFactory.createTextNodeWithOptions(
            text, 
            (byte) 14, 
            0, 
            -(noButtonMargins ? 0 : marg >> 1),
            textFlags,
            f,
            pw,
            ph - ((ph >> 3) + (noButtonMargins ? 0 : marg)),
            (0x20 & flags) != 0)
         ).setFocusable(true);
      panel.insertChild(textNode, false, null);
      if ((0x10 & flags) != 0) {
         SceneNode borders = MenuFactory.createSpriteNodeWithKind((short) 217, 0, -(ph / 2), 40,
               0, (byte) 0);
         panel.insertChild(borders, false, null);
      }
      if ((4 & flags) == 0) {
         textNode = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 215, 0, -(ph / 2), 33, 0, (byte) 41).setVisible(false);
         panel.insertChild(textNode, false, null);
         textNode = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 212, 0, ph / 2, 17, 0, (byte) 42).setVisible(false);
         panel.insertChild(textNode, false, null);
      }
      return panel;
   }
   
 
   
   public static SceneNode getParentNode(SceneNode s) {
      if (s != null) {
          return s.parent.parent;
      }
      return null;
   }
   
   public static SceneNode createButtonRow(String text, byte triggerAction, int x, int y, short[] sprites, ActionListener li, int flags, byte f) {
      byte fo = f;
      int fp = flags;
      ActionListener actionListener = li;
      short[] spr = sprites;
      int ph = y;
      int x2 = x;
      byte ta = triggerAction;
      String str = text;
      SceneNode group = new SceneNode(ta);
      BackgroundComponent bc = new BackgroundComponent();
      group.addComponent(bc);
      group.setX(x2);
      group.setY(ph);
      SceneNode capl;
      (capl = new SceneNode((byte) 4))
         .addComponent(new ImageComponent(spr[0], 0, fp));
      SceneNode sizer;
      (sizer = new SceneNode((byte) 2))
         .addComponent(new ImageComponent(spr[1], 0, fp));
      SceneNode capr;
      (capr = new SceneNode((byte) 3))
         .addComponent(new ImageComponent(spr[2], 0, fp));
      group.insertChild(capl, false, null);
      group.insertChild(sizer, false, null);
      group.insertChild(capr, false, null);
      if (str != null) {
         SceneNode label;
         (label = new SceneNode((byte) 5))
            .addComponent(new TextComponent(str, fo, 0));
         if ((fp & 0x20) != 0) {
            label.setY(-Fonts.getImage(spr[0])
                  .getHeight() / 2);
         }
         group.insertChild(label, false, null);
      }
      bc.listener = actionListener;
      return group;
   }

   private static ImageComponent setSpriteFrame(SceneNode n, short sprite) {
      ImageComponent img = null;
      if (n != null) {
         img = (ImageComponent)n.findComponent((byte) 13);
         if (img != null) {
            img.setFrame(sprite);
         }
      }
      return img;
   }
   
   public static SceneNode setSpriteFrames(SceneNode stretch_, short[] sprites) {
      setSpriteFrame(
            stretch_.findChild((byte) 4),
            sprites[0]);
      setSpriteFrame(
            stretch_.findChild((byte) 2),
            sprites[1]);
      setSpriteFrame(
            stretch_.findChild((byte) 3),
            sprites[2]);
      return stretch_;
   }
   
   public static TextComponent setLabelText(SceneNode label_, String str) {
      TextComponent text = null;
      if ((text = (TextComponent)label_.findComponent((byte) 14)) != null) {
         text.text = str;
         text.textDirty = true;
      }
      return text;
   }
   
    static SceneNode measureAndCreateTextNode(String str, byte kind, int hCenter, int vCenter, int offset, byte f) {
        return MenuFactory.createTextNodeWithOptions(str, kind, hCenter, vCenter, offset, f, -1, -1, false);
    }
   
    static SceneNode createTextNodeWithOptions(String str, byte kind, int hCenter, int vCenter, int offset, byte f, int wrapWidth, int offsetY, boolean stretchFlag) {
        SceneNode child;
        (child = new SceneNode(kind))
            .setPosition(hCenter, vCenter);
        if (wrapWidth >= 0 && offsetY >= 0) {
            child.addComponent(new TextComponent(str, f, 0, offset)
                  .setWrapWidth(wrapWidth)
                  .setOffsetY(offsetY)
                  .setCentered(stretchFlag));
        } else if (wrapWidth > 0) {
            child.addComponent(new TextComponent(str, f, 0, offset)
                  .setWrapWidth(wrapWidth)
                  .setCentered(stretchFlag));
        } else {
            child.addComponent(new TextComponent(str, f, 0, offset)
                  .setCentered(stretchFlag));
        }
        return child;
    }

    static SceneNode createSpriteNode(short spriteIndex, int x, int y, int anchor, int stretchFlag) {
        return MenuFactory.createSpriteNodeWithKind(spriteIndex, x, y, anchor, stretchFlag, (byte) 0);
    }
    
    static SceneNode createSpriteNodeWithKind(short spriteIndex, int x, int y, int anchor, int stretchFlag, byte kind) {
        SceneNode child;
        (child = new SceneNode(kind))
            .addComponent(new ImageComponent(spriteIndex, stretchFlag, anchor));
        child.setPosition(x, y);
        return child;
    }
   
}
