/**
 * Builds dialog-style panels as SceneNode trees centred on the screen. createPanel and
 * createLabeledPanel derive a size from DisplayInfo and pass it to buildPanel. buildPanel fits the
 * height to the text with measureHeight, then reads flag bits to add a background, either in-panel
 * buttons or soft keys, a wrapped text node and edge sprites. The remaining helpers build single
 * buttons, text nodes and sprite nodes, or change an existing button or text node by finding its
 * children and components by kind. The class keeps no state and every method is static.
 */
public final class MenuFactory {
   
   /**
    * Flags 3 ask for a text-fitted height with no in-panel buttons, so labels 7 and 8 become soft
    * keys while a background is still drawn.
    */
   public static SceneNode createPanel(int textId, ActionListener listener) {
      return createLabeledPanel(GameController.getString(textId), 7, 8, (byte) 37, listener, (byte) 1, 3, 0xd95593, 0xe0e0e0, 3);
   }
   
   public static SceneNode createLabeledPanel(String text, int leftLabel, int rightLabel, byte kind, ActionListener listener, byte font, int flags, int stroke, int fill, int textFlags) {
      // Width keeps five sixths of the screen but never less than twice the width of sprite 224; a
      // 240-pixel screen and an 80-pixel sprite give max(200, 160) = 200.
      int width = DisplayInfo.width;
      int height = DisplayInfo.height;
      int panelWidth = Math.max(width - width / 6, Fonts.getImage((short) 224).getWidth() << 1);
      // Height gives up at least 48 pixels: a 320-pixel screen loses 53 and gives 267, while a
      // 240-pixel screen loses 48 rather than 40 and gives 192.
      int panelHeight = height - Math.max(height / 6, 48);
      return buildPanel(text, leftLabel, rightLabel, kind, listener, font, flags, panelWidth, panelHeight, stroke, fill, textFlags);
   }
   
   /**
    * With bit 2 the height becomes the wrapped text plus one line, plus the sprite margin unless
    * bit 1 is set, capped at the given height but never below five lines. Otherwise the given
    * height is returned unchanged. With 16-pixel lines, bit 1 set, 32 pixels of text and 267
    * given: min(48, 267) = 48, which is raised to the floor of 80.
    */
   public static int measureHeight(String text, byte font, int flags, int panelWidth, int panelHeight) {
      if ((flags & 2) != 0) {
         int margin = Fonts.getSpriteMargin((short) 224);
         boolean noButtonMargins = (flags & 1) != 0;
         int textHeight = GameController.fonts[font].wrappedHeight(text, panelWidth) + GameController.fonts[font].getLineHeight() + (noButtonMargins ? 0 : margin);
         panelHeight = Math.max(GameController.fonts[font].getLineHeight() * 5 + (noButtonMargins ? 0 : margin), Math.min(textHeight, panelHeight));
      }
      return panelHeight;
   }
   
   public static SceneNode buildPanel(String text, int leftLabel, int rightLabel, byte kind, ActionListener listener, byte font, int flags, int panelWidth, int panelHeight, int stroke, int fill, int textFlags) {
      int margin = Fonts.getSpriteMargin((short) 224);
      boolean noButtonMargins = (flags & 1) != 0;
      panelHeight = MenuFactory.measureHeight(text, font, flags, panelWidth, panelHeight);
      SceneNode panel = new SceneNode(kind);
      // Bit 4 suppresses the background, the soft keys and the two hidden edge sprites added at
      // the end.
      if ((flags & 4) == 0) {
         RectSprite background = new RectSprite();
         background.shape = 3;
         background.size.x = panelWidth;
         background.size.y = panelHeight;
         background.fillColor = fill;
         background.borderColor = stroke;
         panel.addComponent(background);
      }
      // Children are positioned relative to the panel, so y values of plus or minus panelHeight/2
      // land on its bottom and top edges.
      panel.setPosition(DisplayInfo.centerX, DisplayInfo.centerY);
      // Bit 0x40 takes precedence over bit 1 and gives a single centred button of kind 35 that
      // shows only the left label.
      if ((0x40 & flags) != 0) {
         SceneNode actions;
         (actions = new SceneNode(kind)).setFocusable(true);
         SceneNode buttons;
         (buttons = MenuFactory.createButtonRow(
            leftLabel >= 0 ? GameController.getString(leftLabel) : "",
            (byte) 35,
            0,
            panelHeight / 2,
            new short[]{224, 225, 225},
            listener,
            33,
            (byte) 1)).setFocusable(true);
         actions.insertChild(buttons, false, null);
         panel.insertChild(actions, false, null);
      } else if (!noButtonMargins) {
         // Two buttons, kinds 33 and 34, sit a quarter of the panel width either side of centre on
         // the bottom edge and share one listener.
         SceneNode actions;
         (actions = new SceneNode(kind)).addComponent(new ShapeLayout((byte)0));
         actions.setFocusable(true);
         SceneNode buttons;
         buttons = createButtonRow(
            leftLabel >= 0 ? GameController.getString(
            leftLabel) : "",
            (byte) 33,
            -panelWidth / 4,
            panelHeight / 2,
            new short[]{224, 225, 225},
            listener,
            33,
            (byte) 1);
         actions.insertChild(buttons, false, null);
         buttons = createButtonRow(
            rightLabel >= 0 ? GameController.getString(rightLabel) : "",
            (byte) 34, 
            panelWidth / 4, 
            panelHeight / 2, 
            new short[]{224, 225, 225}, 
            listener, 
            33,
            (byte) 1);
         actions.insertChild(buttons, false, null);
         panel.insertChild(actions, false, null);
      } else {
         // Without in-panel buttons the labels go to the soft keys instead, unless bit 4 is set.
         if ((4 & flags) == 0) {
            GameController.getInstance().setSoftKeys(leftLabel, rightLabel);
         }
      }
      // The text sits half a margin above centre. Its box drops an eighth of the height plus the
      // margin to leave room for the buttons, so a height of 200 and a margin of 20 give 200 - (25
      // + 20) = 155. Bit 0x20 centres the text.
      SceneNode textNode;
      (textNode = MenuFactory.createTextNodeWithOptions(
            text, 
            (byte) 14, 
            0, 
            -(noButtonMargins ? 0 : margin >> 1),
            textFlags,
            font,
            panelWidth,
            panelHeight - ((panelHeight >> 3) + (noButtonMargins ? 0 : margin)),
            (0x20 & flags) != 0)
         ).setFocusable(true);
      panel.insertChild(textNode, false, null);
      if ((0x10 & flags) != 0) {
         SceneNode borders = MenuFactory.createSpriteNodeWithKind((short) 217, 0, -(panelHeight / 2), 40,
               0, (byte) 0);
         panel.insertChild(borders, false, null);
      }
      // Sprites 215 and 212 go on the top and bottom edges under kinds 41 and 42; they start
      // hidden and can later be found by those kinds.
      if ((4 & flags) == 0) {
         textNode = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 215, 0, -(panelHeight / 2), 33, 0, (byte) 41).setVisible(false);
         panel.insertChild(textNode, false, null);
         textNode = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 212, 0, panelHeight / 2, 17, 0, (byte) 42).setVisible(false);
         panel.insertChild(textNode, false, null);
      }
      return panel;
   }
   
 
   
   /**
    * Returns the grandparent; only a null node is checked, so a non-null node must have a parent.
    */
   public static SceneNode getParentNode(SceneNode node) {
      if (node != null) {
          return node.parent.parent;
      }
      return null;
   }
   
   /**
    * Builds one button: a BackgroundComponent holding the listener, image children of kinds 4, 2
    * and 3 showing sprites[0], [1] and [2], so the array needs at least three entries, and a text
    * child of kind 5 when text is not null.
    */
   public static SceneNode createButtonRow(String text, byte kind, int x, int y, short[] sprites, ActionListener listener, int anchor, byte font) {
      SceneNode button = new SceneNode(kind);
      BackgroundComponent behaviour = new BackgroundComponent();
      button.addComponent(behaviour);
      button.setX(x);
      button.setY(y);
      SceneNode normal;
      (normal = new SceneNode((byte) 4))
         .addComponent(new ImageComponent(sprites[0], 0, anchor));
      SceneNode focused;
      (focused = new SceneNode((byte) 2))
         .addComponent(new ImageComponent(sprites[1], 0, anchor));
      SceneNode disabled;
      (disabled = new SceneNode((byte) 3))
         .addComponent(new ImageComponent(sprites[2], 0, anchor));
      button.insertChild(normal, false, null);
      button.insertChild(focused, false, null);
      button.insertChild(disabled, false, null);
      if (text != null) {
         SceneNode label;
         (label = new SceneNode((byte) 5))
            .addComponent(new TextComponent(text, font, 0));
         // When the anchor has bit 0x20, as 33 does in buildPanel, the label is lifted by half the
         // height of sprites[0].
         if ((anchor & 0x20) != 0) {
            label.setY(-Fonts.getImage(sprites[0])
                  .getHeight() / 2);
         }
         button.insertChild(label, false, null);
      }
      behaviour.listener = listener;
      return button;
   }

   /**
    * Returns null for a null node or for one without an image component of kind 13.
    */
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
   
   /**
    * Relies on the kinds 4, 2 and 3 that createButtonRow gives the three image children, matched
    * to the sprites array in the same order.
    */
   public static SceneNode setSpriteFrames(SceneNode button, short[] sprites) {
      setSpriteFrame(
            button.findChild((byte) 4),
            sprites[0]);
      setSpriteFrame(
            button.findChild((byte) 2),
            sprites[1]);
      setSpriteFrame(
            button.findChild((byte) 3),
            sprites[2]);
      return button;
   }
   
   /**
    * Acts on the node that holds the kind-14 text component itself, such as a button's kind-5
    * label child rather than the button, and returns null when that node has none.
    */
   public static TextComponent setLabelText(SceneNode label, String str) {
      TextComponent text = null;
      if ((text = (TextComponent)label.findComponent((byte) 14)) != null) {
         text.text = str;
         text.textDirty = true;
      }
      return text;
   }
   
    static SceneNode measureAndCreateTextNode(String str, byte kind, int x, int y, int anchor, byte font) {
        return MenuFactory.createTextNodeWithOptions(str, kind, x, y, anchor, font, -1, -1, false);
    }
   
    static SceneNode createTextNodeWithOptions(String str, byte kind, int x, int y, int anchor, byte font, int wrapWidth, int boxHeight, boolean centered) {
        SceneNode child;
        (child = new SceneNode(kind))
            .setPosition(x, y);
        // When both sizes are non-negative the text wraps and the box height becomes its y offset.
        // A positive width alone only wraps the text, and a width of 0 or less with no box leaves
        // it unwrapped.
        if (wrapWidth >= 0 && boxHeight >= 0) {
            child.addComponent(new TextComponent(str, font, 0, anchor)
                  .setWrapWidth(wrapWidth)
                  .setOffsetY(boxHeight)
                  .setCentered(centered));
        } else if (wrapWidth > 0) {
            child.addComponent(new TextComponent(str, font, 0, anchor)
                  .setWrapWidth(wrapWidth)
                  .setCentered(centered));
        } else {
            child.addComponent(new TextComponent(str, font, 0, anchor)
                  .setCentered(centered));
        }
        return child;
    }

    static SceneNode createSpriteNode(short spriteIndex, int x, int y, int anchor, int stretchFlag) {
        return MenuFactory.createSpriteNodeWithKind(spriteIndex, x, y, anchor, stretchFlag, (byte) 0);
    }
    
    /**
     * ImageComponent takes the stretch flag before the anchor, the reverse of this method's
     * parameter order.
     */
    static SceneNode createSpriteNodeWithKind(short spriteIndex, int x, int y, int anchor, int stretchFlag, byte kind) {
        SceneNode child;
        (child = new SceneNode(kind))
            .addComponent(new ImageComponent(spriteIndex, stretchFlag, anchor));
        child.setPosition(x, y);
        return child;
    }
   
}
