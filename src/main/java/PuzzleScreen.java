import java.io.DataInputStream;

public final class PuzzleScreen implements ActionListener, Updatable {
    SceneNode bottomMenu;
    SceneNode topMenu;
    int slotCursor;
    SceneNode boardNode;
    SceneNode selectedNode;
    SceneNode overlayNode;
    SceneNode trayNode;
    SceneNode trayLabel;
    SceneNode counterLabel;
    SceneNode slotList;
    SceneNode timeLabel;
    SceneNode scoreMenu;
    SceneNode statusLayer;
    SceneNode dialogLayer;
    SceneNode resultLayer;
    SceneNode viewport;
    SceneNode scoreText;
    SceneNode streakText;
    GameController host;
    private SceneNode effectsNode;
    private SceneNode sequenceNode;
    SceneNode boostLabel;
    SceneNode freezeLabel;
    private int currentSlot;
    int phase;
    int phaseTarget;
    int frameCount;
    private short pendingScore;
    int totalScore;
    int scoreSnapshot;
    int heldTime;
    int hintTimeout;
    int bonusTimeout;
    private int sequenceIndex;
    int rowHeight;
    private SceneNode[] slotRefs;
    private SceneNode[] candidateRefs;
    private int[] rowScores;
    private StringBuffer[] rowTexts;
    private int roundScore;
    public SceneNode[] slotsPublic;
    int cursorIndex;
    private short[][] groupIds;
    private byte[][] groupWeights;
    private short[][] sequenceTable;
    private int lastStyle;
    private int streakCount;
    private boolean allFailed;
    String label;
    public static int baseY;
    SceneNode pendingTarget;
    SceneNode pendingOverlay;
    private short[][] levelGroups;
    private short[] levelBonus;
    int maxWidth;
    private int maxHeight;
    private int gravity;
    private short[] thresholds;
    private short[] rankThresholds;
    byte[] flags;
    private byte[] styleSlots;
    private byte[] hintSeconds;
    private byte[] bonusSeconds;
    short[] styleIds;
    private byte[] styleFlags;
    byte stageCount;
    private short[] groupEntries;
    private byte[] groupSizes;
    private short[][] candidateLists;
    byte[] activeGroups;
    short[] sequenceStages;
    private short[] uniqueStyles;
    private short nextStyleIndex;
    private int savedCursor;
    int activeIndex;
    byte rank;

    PuzzleScreen(GameController host, String levelName) {
        this.slotCursor = 0;
        this.sequenceIndex = -1;
        this.slotRefs = new SceneNode[3];
        this.candidateRefs = new SceneNode[3];
        this.rowScores = new int[4];
        this.rowTexts = new StringBuffer[4];
        this.roundScore = 0;
        this.cursorIndex = 0;
        this.lastStyle = -1;
        this.streakCount = 0;
        this.pendingTarget = null;
        this.pendingOverlay = null;
        this.rank = (byte) 0;
        this.host = host;
        this.frameCount = 0;
        this.phase = 1;
        this.label = levelName;
        this.rowHeight = 40;
    }

    private SceneNode attachFocusTarget(SceneNode container) {
        SceneNode node = new SceneNode((byte) 10);
        BackgroundComponent listener = new BackgroundComponent();
        node.addComponent(listener);
        node.addComponent(new StateFlag());
        listener.listener = this;
        container.insertChild(node, false, null);
        return node;
    }

    private SceneNode createSpriteBlock(ClothingTable table, boolean isMain) {
        short spriteId = table.id;
        short slotId = table.id;
        int classId = ClothingTable.categoryOf(table.id);
        SceneNode block = new SceneNode((byte) 12);
        block.setFocusable(true);
        SelectionHighlight tag = new SelectionHighlight(classId, table.id);
        tag.listener = this;
        block.addComponent(tag);
        if (isMain) {
            SceneNode sprite = new SceneNode((byte) 28);
            sprite.setFocusable(true);
            ImageComponent img = new ImageComponent(spriteId, 0, DisplayInfo.height < 320 ? 17 : 3);
            img.setTransform(4096);
            img.refresh();
            sprite.setY(baseY);
            sprite.addComponent(img);
            block.insertChild(sprite, false, null);
        }
        SceneNode label = new SceneNode((byte) 29);
        label.setFocusable(true);
        label.addComponent(new ImageComponent(slotId, 0, 20));
        block.insertChild(label, false, null);
        return block;
    }

    private static void linkAndShow(SceneNode parent, SceneNode child) {
        parent.insertChild(child, false, null);
        parent.setEnabled(true);
    }

    private static SceneNode createBadge(short styleFrame) {
        SceneNode node = new SceneNode((byte) 11);
        node.addComponent(new ImageComponent((short) 240, 0, 20));
        SceneNode ringGroup = new SceneNode((byte) 15);
        ringGroup.addComponent(new ImageComponent((short) 233, 0, 20));
        ringGroup.setPosition(Updatable.frameOffset[0], Updatable.frameOffset[1]);
        node.insertChild(ringGroup, false, null);
        SceneNode tierImg = new SceneNode((byte) 16);
        tierImg.addComponent(new ImageComponent((short) 234, 0, 20));
        tierImg.setPosition(Updatable.tierOffset[0], Updatable.tierOffset[1]);
        ringGroup.insertChild(tierImg, false, null);
        SceneNode styleImg = new SceneNode((byte) 17);
        styleImg.addComponent(new ImageComponent(styleFrame, 0, 20));
        styleImg.setPosition(Updatable.styleOffset[0], Updatable.styleOffset[1]);
        ringGroup.insertChild(styleImg, false, null);
        SceneNode tlMarker = new SceneNode((byte) 20);
        tlMarker.setPosition(Updatable.shoesOffset[0], Updatable.shoesOffset[1]);
        SceneNode trMarker = new SceneNode((byte) 19);
        trMarker.addComponent(new ImageComponent((short) 238, 20, Updatable.pantsSize[0], Updatable.pantsSize[1]));
        trMarker.setPosition(Updatable.pantsOffset[0], Updatable.pantsOffset[1]);
        SceneNode brMarker = new SceneNode((byte) 18);
        brMarker.addComponent(new ImageComponent((short) 239, 20, Updatable.shirtSize[0], Updatable.shirtSize[1]));
        brMarker.setPosition(Updatable.shirtOffset[0], Updatable.shirtOffset[1]);
        node.insertChild(brMarker, false, null);
        node.insertChild(tlMarker, false, null);
        node.insertChild(trMarker, false, null);
        return node;
    }

    final boolean runPendingStages(boolean flag) {
        SceneNode slot;
        for (int round = 0; round < 3; round++) {
            SceneNode[] slots = this.slotList.getChildren();
            int idx = 0;
            while (true) {
                if (idx >= slots.length) {
                    slot = null;
                    break;
                } else if (slots[idx].findChild((byte) 11) == null) {
                    slot = slots[idx];
                    break;
                } else {
                    idx++;
                }
            }
            if (slot != null) {
                short idx2;
                if (this.nextStyleIndex >= this.styleIds.length) {
                    idx2 = -1;
                } else {
                    idx2 = this.nextStyleIndex;
                    this.nextStyleIndex = (short) (idx2 + 1);
                }
                if (idx2 >= 0) {
                    String name = GameController.getString(this.styleIds[idx2] + 59);
                    short step = (short) Tags.getInt(slot, "stage", -1);
                    SceneNode badge = createBadge(randomStyle(step));
                    Tags.setInt(badge, "styleId", idx2);
                    Tags.setInt(badge, "stage", step);
                    badge.setPosition(15, 41);
                    slot.insertChild(badge, false, null);
                    MenuFactory.setLabelText(slot.findChild((byte) 24).findChild((byte) 5), name);
                    placeBlock(slot, false);
                    SceneNode overlay = slot.findChild((byte) 30);
                    if (overlay != null) {
                        overlay.clearChildren();
                        if (this.styleSlots[idx2] >= 0) {
                            SceneNode partNode = MenuFactory.createSpriteNode((short) (this.styleSlots[idx2] + 256), 0, 0, 20, 0);
                            overlay.insertChild(partNode, false, null);
                        }
                    }
                    if (this.hintSeconds[idx2] > 0) {
                        this.hintTimeout = this.hintSeconds[idx2] * 1000;
                    }
                    if (this.bonusSeconds[idx2] > 0) {
                        this.bonusTimeout = this.bonusSeconds[idx2] * 1000;
                    }
                }
            }
        }
        int filled = 0;
        SceneNode[] slots2 = this.slotList.getChildren();
        for (int i = 0; i < slots2.length; i++) {
            if (StateFlag.find(slots2[i].findChild((byte) 24)) != null) {
                StateFlag.find(slots2[i].findChild((byte) 24)).setFlag(2);
            }
            if (slots2[i].findChild((byte) 11) != null) {
                onSlotFilled(slots2[i]);
                filled++;
            } else {
                placeBlock(slots2[i], false);
                SceneNode[] trayBlocks = this.resultLayer.getChildren();
                trayBlocks[i].setVisible(false);
                slots2[i].setEnabled(false);
                slots2[i].setVisible(false);
            }
        }
        MenuFactory.setLabelText(this.viewport, new StringBuffer().append("").append(filled + this.styleIds.length - this.nextStyleIndex).toString());
        if (filled == 0) {
            return true;
        }
        if (flag) {
            moveSelection(true);
        }
        return false;
    }

    private static short randomStyle(int idx) {
        int bucket = idx;
        if (bucket < 0) {
            bucket = (short) RandomUtil.range(0, 3);
        }
        switch (bucket) {
            case 1:
                return 236;
            case 2:
                return 237;
            default:
                return 235;
        }
    }

    public final int getBarHeight() {
        return Math.max(DisplayInfo.height - GameController.scaleY(85), Fonts.getHeight((short) 232) + this.rowHeight);
    }

    final SceneNode findNextTarget(boolean forward, SceneNode origin) {
        SceneNode candidate = this.slotList.firstChild;
        SceneNode valid = null;
        // Find the slot that contains origin, then step to the next enabled slot.
        while (true) {
            boolean contains = false;
            SceneNode probe = origin.parent;
            while (probe != null) {
                if (probe == candidate) {
                    contains = true;
                    break;
                }
                probe = probe.parent;
            }
            if (contains) {
                do {
                    if (forward) {
                        candidate = this.slotList.findPrevious(candidate);
                    } else {
                        candidate = candidate.nextSibling;
                    }
                    if (candidate != null && candidate.hasFlag(4)) {
                        valid = candidate;
                        break;
                    }
                } while (candidate != null);
                if (valid != null) {
                    return valid.findChild((byte) 11);
                }
                return null;
            }
            candidate = candidate.nextSibling;
        }
    }

    final SceneNode findNeighbour(SceneNode origin) {
        while (true) {
            byte direction = 0;
            SelectionHighlight tag;
            if (origin != null && (tag = (SelectionHighlight) origin.findComponent((byte) 12)) != null) {
                direction = tag.getCategory();
            }
            SceneNode[] slots = this.slotList.getChildren();
            SceneNode result = null;
            int[] searchOrder = slots.length > 2 ? new int[]{1, 0, 2} : new int[]{0, 1};
            int search = 0;
            while (true) {
                if (search < slots.length) {
                    int slot = searchOrder[search];
                    if (slot >= slots.length || slots[slot] == null || !slots[slot].hasFlag(4)) {
                        search++;
                        continue;
                    }
                    if (direction > 0) {
                        SceneNode pseudo = slots[slot].findChild((byte) 11).findDescendant(mapPhaseCode(direction));
                        if (pseudo.findChild((byte) 12) != null) {
                            search++;
                            continue;
                        }
                    }
                    result = slots[slot];
                }
                if (result != null) {
                    return result.findChild((byte) 11);
                }
                // Retry without a category when no slot has room for it.
                if (direction > 0) {
                    origin = null;
                    break;
                }
                return null;
            }
        }
    }

    final void placeBlock(SceneNode stage, boolean ready) {
        int idx = Tags.getInt(stage, "stage", -1);
        SceneNode[] trayBlocks = this.resultLayer.getChildren();
        SceneNode trayBlock = trayBlocks[idx];
        if (trayBlock != null) {
            int c = 222;
            if (!ready) {
                c = 223;
            }
            trayBlock.setEnabled(ready);
            trayBlock.setVisible(true);
            MenuFactory.setSpriteFrames(trayBlock, new short[]{(short) c, (short) c, (short) c});
        }
        ShapeLayout.of(this.resultLayer).reset();
        this.resultLayer.setEnabled(false);
        for (int i = 0; i < trayBlocks.length; i++) {
            if (trayBlocks[i].hasFlag(4)) {
                this.resultLayer.setEnabled(true);
            }
        }
    }

    private void refreshSlots() {
        int counter = 0;
        SceneNode[] slots = this.slotList.getChildren();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].kind == 23) {
                if (isComplete(slots[i])) {
                    this.candidateRefs[counter] = slots[i].findChild((byte) 11);
                } else {
                    this.candidateRefs[counter] = null;
                }
                counter++;
            }
        }
    }

    private static boolean isComplete(SceneNode slot) {
        SceneNode node = slot.findChild((byte) 11);
        if (node != null) {
            return node.findChild((byte) 19).firstChild != null && node.findChild((byte) 18).firstChild != null && node.findChild((byte) 20).firstChild != null;
        }
        return false;
    }

    private void onSlotFilled(SceneNode stage) {
        if (isComplete(stage)) {
            placeBlock(stage, true);
        } else {
            placeBlock(stage, false);
        }
        refreshSlots();
    }

    private SceneNode currentSlot() {
        SceneNode[] items = this.slotList.getChildren();
        if (this.slotCursor >= items.length) {
            this.slotCursor = 0;
        }
        if (this.slotCursor < 0) {
            this.slotCursor = items.length - 1;
        }
        return items[this.slotCursor];
    }

    final void moveSelection(boolean forward) {
        do {
            if (forward) {
                this.slotCursor++;
            } else {
                this.slotCursor--;
            }
        } while (!currentSlot().hasFlag(4));
    }

    final void activateSelection(boolean marked) {
        if (currentSlot() != null) {
            if (marked) {
                if (StateFlag.find(currentSlot().findChild((byte) 24)) == null) {
                    currentSlot().findChild((byte) 24).addComponent(new StateFlag(true));
                }
            } else {
                fillSlots(currentSlot(), true);
            }
        }
    }

    private void releaseHeldPiece() {
        if (this.pendingTarget == null) {
            return;
        }
        SceneNode frame = createSpriteBlock(getSpriteOf(this.pendingTarget), true);
        this.pendingOverlay.insertChild(frame, false, null);
        this.pendingOverlay.setEnabled(true);
        this.pendingTarget.remove();
        this.pendingOverlay = null;
        this.pendingTarget = null;
    }

    private void commitSlots(boolean restoreRefs) {
        if (restoreRefs) {
            for (int i = 0; i < this.slotRefs.length; i++) {
                this.slotRefs[i] = this.candidateRefs[i];
            }
        }
        for (int i = 0; i < this.slotRefs.length; i++) {
            if (this.slotRefs[i] != null && this.pendingTarget != null) {
                releaseHeldPiece();
            }
        }
        changeState(2);
    }

    private void showTopFrame(SceneNode content, boolean isTop) {
        if (isTop) {
            this.bottomMenu.setEnabled(false);
            this.topMenu.insertChild(content, false, null);
            content.setFocusable(true);
            GameController.getInstance().clearAction();
            return;
        }
        content.setFlag(2);
        this.bottomMenu.setEnabled(true);
    }

    private void showBottomFrame(SceneNode content, boolean restoreFocus) {
        if (restoreFocus) {
            this.scoreMenu.setEnabled(false);
            this.host.getScreen().insertChild(content, false, null);
            content.setFocusable(true);
            GameController.getInstance().clearAction();
            return;
        }
        content.setFlag(2);
        this.scoreMenu.setEnabled(true);
    }

    private void fillSlots(SceneNode slot, boolean isBoard) {
        for (int i = 0; i < this.slotRefs.length; i++) {
            this.slotRefs[i] = null;
        }
        if (isBoard) {
            this.slotRefs[0] = slot.findChild((byte) 11);
            commitSlots(false);
            return;
        }
        int available = 0;
        for (int i2 = 0; i2 < this.candidateRefs.length; i2++) {
            if (this.candidateRefs[i2] != null) {
                available++;
            }
        }
        this.slotRefs[0] = slot.findChild((byte) 11);
        if (available > 1) {
            showTopFrame(MenuFactory.createLabeledPanel(GameController.getString(13), 7, 8, (byte) 37, this, (byte) 1, 2, 14737632, 1552314, 3), true);
        } else if (isComplete(slot)) {
            commitSlots(false);
        }
    }

    public final void onAction(SceneNode context, int op) {
        if (this.phase == 8) {
            if (op == 5) {
                SceneNode[] slots = this.slotList.getChildren();
                SceneNode stage = slots[this.activeIndex].findChild((byte) 11);
                this.styleIds[Tags.getInt(stage, "styleId", -1)] = this.uniqueStyles[context.kind];
                SceneNode label = slots[this.activeIndex].findChild((byte) 24).findChild((byte) 5);
                short styleIdx = this.styleIds[Tags.getInt(stage, "styleId", -1)];
                MenuFactory.setLabelText(label, GameController.getString(styleIdx + 59));
                GameController.getInstance().clearAction();
                changeState(1);
            }
            return;
        }
        switch (op) {
            case 3:
                if (context.kind == 12 && this.trayLabel.hasFlag(4)) {
                    releaseHeldPiece();
                    this.cursorIndex = cycleIndex(this.slotsPublic, 4, this.cursorIndex, indexOf(this.slotsPublic, this.trayLabel));
                    GameController.getInstance().clearAction();
                    return;
                }
                break;
            case 4:
                if (context.kind == 12) {
                    releaseHeldPiece();
                    this.cursorIndex = cycleIndex(this.slotsPublic, 4, this.cursorIndex, indexOf(this.slotsPublic, this.boardNode));
                    GameController.getInstance().clearAction();
                }
                break;
            case 5:
                if (context.kind != 1) {
                    if (context.kind == 10) {
                        this.selectedNode = context;
                    } else if (context.kind == 26) {
                        fillSlots(this.slotList.getChildren()[Tags.getInt(context, "stage", -1)], false);
                    } else if (context.kind == 31) {
                        layoutTray(true);
                    } else if (context.kind == 30) {
                        int id = Tags.getInt(context, "type", -1);
                        if (!this.host.freePowerUps) {
                            context.remove();
                        }
                        releaseHeldPiece();
                        switch (id) {
                            case 1:
                                resolveSlots(1);
                                break;
                            case 2:
                                resolveSlots(2);
                                break;
                            case 3:
                                resolveSlots(3);
                                break;
                            case 4:
                                resolveSlots(0);
                                break;
                            case 6:
                                changeState(6);
                                break;
                            case 8:
                                changeState(7);
                                break;
                            default:
                                break;
                        }
                        int count = this.trayNode.getChildCount();
                        MenuFactory.setLabelText(this.counterLabel, count > 0 ? new StringBuffer().append("X").append(count).toString() : "");
                        if (count <= 0) {
                            this.trayLabel.setEnabled(false);
                            MenuFactory.setSpriteFrames(this.trayLabel, new short[]{254, 254, 254});
                        }
                        layoutTray(false);
                    } else if (context.kind == 35 && context.parent.kind == 48) {
                        showBottomFrame(MenuFactory.getParentNode(context), false);
                    }
                }
                if (context.kind == 33) {
                    if (context.parent.kind == 37) {
                        commitSlots(true);
                        showTopFrame(MenuFactory.getParentNode(context), false);
                    }
                } else if (context.kind == 34) {
                    if (context.parent.kind == 37) {
                        commitSlots(false);
                        showTopFrame(MenuFactory.getParentNode(context), false);
                    }
                } else {
                    if (context.kind != 12) {
                        break;
                    }
                    handleSlotTap(context);
                }
                GameController.getInstance().clearAction();
                return;
            default:
                break;
        }
    }

    private void sortChildrenByOrder(SceneNode stage) {
        SceneNode[] children = new SceneNode[]{stage.findChild((byte) 18), stage.findChild((byte) 19), stage.findChild((byte) 20)};
        int[] keys = new int[3];
        for (int i = 0; i < 3; i++) {
            if (getSpriteOf(children[i]) != null) {
                keys[i] = getSpriteOf(children[i]).drawOrder;
            } else {
                keys[i] = 0;
            }
        }
        boolean movedAny = true;
        while (movedAny) {
            movedAny = false;
            for (int j = 0; j < keys.length - 1; j++) {
                if (keys[j] > keys[j + 1]) {
                    SceneNode tmp = children[j];
                    int itmp = keys[j];
                    children[j] = children[j + 1];
                    keys[j] = keys[j + 1];
                    children[j + 1] = tmp;
                    keys[j + 1] = itmp;
                    movedAny = true;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            stage.insertChild(children[i], false, null);
        }
    }

    public final void handleSlotTap(SceneNode slot) {
        this.host.playSoundEffect(5);
        SceneNode stage = slot.parent.parent;
        SelectionHighlight tag = (SelectionHighlight) slot.findComponent((byte) 12);
        SceneNode candidate = stage.findDescendant(mapPhaseCode(tag.getCategory()));
        Component img = (ImageComponent) candidate.findComponent((byte) 13);
        if (img != null) {
            img.setVisible(false);
        }
        SceneNode other = candidate.findChild((byte) 12);
        if (other != slot) {
            SceneNode frame = createSpriteBlock(getSpriteOf(candidate), true);
            this.pendingOverlay.insertChild(frame, false, null);
            this.pendingOverlay.setEnabled(true);
            candidate.removeChild(other);
        } else {
            this.pendingOverlay.setFlag(2);
            this.boardNode.tick(this.host);
        }
        tag.setState(slot, 2);
        this.cursorIndex = cycleIndex(this.slotsPublic, 3, this.cursorIndex, -1);
        onSlotFilled(stage.parent);
        this.pendingTarget = null;
        this.pendingOverlay = null;
        sortChildrenByOrder(stage);
    }

    public final void startMove(SceneNode overlay, SceneNode slot, SceneNode board) {
        if (overlay == null) {
            return;
        }
        this.cursorIndex = cycleIndex(this.slotsPublic, 4, this.cursorIndex, -1);
        SelectionHighlight tag = (SelectionHighlight) slot.findComponent((byte) 12);
        SceneNode target = overlay.findDescendant(mapPhaseCode(tag.getCategory()));
        target.insertChild(slot, false, null);
        tag.setState(slot, 3);
        slot.setPosition(0, 0);
        this.pendingTarget = slot;
        if (board != null) {
            this.pendingOverlay = board;
            this.pendingOverlay.setEnabled(false);
        }
    }

    private static byte mapPhaseCode(int phase) {
        switch (phase) {
            case 1:
                return 18;
            case 2:
                return 19;
            case 3:
                return 20;
            default:
                return -1;
        }
    }

    final boolean loadGroupData(String resource) {
        DataInputStream in = Fonts.openResource(resource);
        try {
            short count = (short) in.readByte();
            if (count > 0) {
                this.levelGroups = new short[count][];
                this.levelBonus = new short[count];
                for (int i2 = 0; i2 < this.levelGroups.length; i2++) {
                    this.levelBonus[i2] = in.readShort();
                    int len = in.readByte();
                    this.levelGroups[i2] = new short[len];
                    for (int i = 0; i < len; i++) {
                        this.levelGroups[i2][i] = in.readShort();
                    }
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            Fonts.close(in);
            return false;
        }
    }

    final boolean loadMatchTable(String resource) {
        DataInputStream in = Fonts.openResource(resource);
        try {
            short count = in.readShort();
            this.groupIds = new short[count][];
            this.groupWeights = new byte[count][];
            this.sequenceTable = new short[count][];
            for (int i2 = 0; i2 < count; i2++) {
                short stage = in.readShort();
                int len = in.readByte();
                this.groupIds[stage] = new short[len];
                this.groupWeights[stage] = new byte[len];
                for (int i3 = 0; i3 < len; i3++) {
                    this.groupIds[stage][i3] = in.readShort();
                    this.groupWeights[stage][i3] = in.readByte();
                }
                int seqLen = in.readByte();
                this.sequenceTable[stage] = new short[seqLen];
                for (int i = 0; i < seqLen; i++) {
                    this.sequenceTable[stage][i] = in.readShort();
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            Fonts.close(in);
            return false;
        }
    }

    final boolean loadLevelHeader(String resource) {
        DataInputStream in = Fonts.openResource(new StringBuffer().append(resource).append(".bin").toString());
        try {
            in.readUTF();
            in.readByte();
            this.maxWidth = (in.readByte() * 1000) + 500;
            this.maxHeight = (in.readByte() * 1000) + 500;
            this.maxWidth += this.maxWidth / 5;
            this.maxHeight += this.maxHeight / 5;
            in.readShort();
            this.gravity = in.readByte() * 1000;
            this.gravity += this.gravity / 5;
            in.readUTF();
            in.readUTF();
            in.readShort();
            if (in.readByte() == 1) {
                int count = in.readByte();
                this.thresholds = new short[count];
                for (int i = 0; i < count; i++) {
                    this.thresholds[i] = (short) (in.readShort() * 10);
                }
            }
            if (in.readByte() == 1) {
                int count2 = in.readByte();
                this.rankThresholds = new short[count2];
                for (int i2 = 0; i2 < count2; i2++) {
                    this.rankThresholds[i2] = in.readShort();
                }
            }
            if (in.readByte() == 1) {
                int count3 = in.readByte();
                for (int i3 = 0; i3 < count3; i3++) {
                    in.readShort();
                }
            }
            if (in.readByte() == 1) {
                int count4 = in.readByte();
                this.flags = new byte[count4];
                for (int i4 = 0; i4 < count4; i4++) {
                    this.flags[i4] = in.readByte();
                }
            }
            if (in.readByte() == 1) {
                int count5 = in.readByte();
                for (int i5 = 0; i5 < count5; i5++) {
                    for (int j = 0; j < 4; j++) {
                        if (in.readByte() == 1) {
                            in.readShort();
                        }
                    }
                }
            }
            if (in.readByte() == 1) {
                int count6 = in.readByte();
                this.styleIds = new short[count6];
                this.styleFlags = new byte[count6];
                this.styleSlots = new byte[count6];
                this.hintSeconds = new byte[count6];
                this.bonusSeconds = new byte[count6];
                this.nextStyleIndex = (short) 0;
                int stageCount2 = 0;
                short[] seen = new short[count6];
                int seenCount = 0;
                for (int i6 = 0; i6 < count6; i6++) {
                    this.styleIds[i6] = in.readShort();
                    this.styleFlags[i6] = in.readByte();
                    this.styleSlots[i6] = in.readByte();
                    if (!(this.styleSlots[i6] == 1 || this.styleSlots[i6] == 2 || this.styleSlots[i6] == 3 || this.styleSlots[i6] == 4 || this.styleSlots[i6] == 6 || this.styleSlots[i6] == 8)) {
                        this.styleSlots[i6] = -1;
                    }
                    if ((this.styleFlags[i6] & 16) != 0) {
                        this.hintSeconds[i6] = in.readByte();
                    }
                    if ((this.styleFlags[i6] & 32) != 0) {
                        this.bonusSeconds[i6] = in.readByte();
                    }
                    if ((this.styleFlags[i6] & 4) != 0) {
                        stageCount2++;
                    }
                    boolean dup = false;
                    for (int k = 0; k < seenCount; k++) {
                        if (seen[k] == this.styleIds[i6]) {
                            dup = true;
                        }
                    }
                    if (!dup) {
                        int i7 = seenCount + 1;
                        seen[seenCount] = this.styleIds[i6];
                        seenCount = i7;
                    }
                }
                this.uniqueStyles = new short[seenCount];
                for (int i8 = 0; i8 < seenCount; i8++) {
                    this.uniqueStyles[i8] = seen[i8];
                }
                if (stageCount2 > 0) {
                    this.sequenceStages = new short[stageCount2];
                    int idx = 0;
                    for (int i9 = 0; i9 < count6; i9++) {
                        if ((this.styleFlags[i9] & 4) != 0) {
                            this.sequenceStages[idx] = this.styleIds[i9];
                            idx++;
                        }
                    }
                }
            }
            if (in.readByte() == 1) {
                if (in.readByte() == 1) {
                    this.stageCount = in.readByte();
                    in.readUTF();
                    int gc = in.readByte();
                    this.groupEntries = new short[gc];
                    this.groupSizes = new byte[gc];
                    for (int i10 = 0; i10 < gc; i10++) {
                        this.groupEntries[i10] = in.readShort();
                        this.groupSizes[i10] = in.readByte();
                    }
                    this.candidateLists = new short[4][];
                    int activeCount = 0;
                    for (int g2 = 0; g2 < 4; g2++) {
                        if (collectCandidates(g2) != null) {
                            activeCount++;
                        }
                    }
                    this.activeGroups = new byte[activeCount];
                    int idx = 0;
                    for (int g = 0; g < 4; g++) {
                        if (this.candidateLists[g] != null) {
                            this.activeGroups[idx] = (byte) g;
                            idx++;
                        }
                    }
                }
                in.readByte();
                in.readByte();
            }
            in.close();
            return true;
        } catch (Exception e) {
            Fonts.close(in);
            return false;
        }
    }

    static ClothingTable[] loadSpriteDefs(String name) {
        DataInputStream in = Fonts.openResource(new StringBuffer().append(name).append(".bin").toString());
        try {
            short count = in.readShort();
            ClothingTable[] table = new ClothingTable[count];
            for (int i = 0; i < count; i++) {
                table[i] = new ClothingTable();
                table[i].id = in.readShort();
                table[i].drawOrder = in.readByte();
                in.readByte();
                int partsLen = in.readByte();
                table[i].tags = new short[partsLen];
                for (int j = 0; j < partsLen; j++) {
                    table[i].tags[j] = in.readShort();
                }
                int blockers = in.readByte();
                if (blockers > 0) {
                    table[i].blockers = new short[blockers];
                    for (int j2 = 0; j2 < blockers; j2++) {
                        table[i].blockers[j2] = in.readShort();
                    }
                }
            }
            in.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            Fonts.close(in);
            return null;
        }
    }

    static int countMatches(SceneNode column, int partId, int slotFilter) {
        SceneNode[] items;
        int score = 0;
        if (!(column == null || (items = column.getChildren()) == null)) {
            for (int i = 0; i < items.length; i++) {
                SceneNode found = items[i].findDescendant((byte) 12);
                if (!(found == null || ((SelectionHighlight) found.findComponent((byte) 12)) == null || (((SelectionHighlight) found.findComponent((byte) 12)).getCategory() != slotFilter && slotFilter != -1))) {
                    score++;
                }
            }
        }
        return score;
    }

    private short[] collectCandidates(int category) {
        int count = 0;
        for (int i = 0; i < this.groupEntries.length; i++) {
            if (ClothingTable.categoryOf(this.groupEntries[i]) == category) {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        this.candidateLists[category] = new short[count];
        for (int i2 = 0; i2 < this.candidateLists[category].length; i2++) {
            this.candidateLists[category][i2] = (short) -1;
        }
        return this.candidateLists[category];
    }

    private int countAvailable(int list) {
        int available = 0;
        for (int i = 0; i < this.candidateLists[list].length; i++) {
            if (this.candidateLists[list][i] != -1) {
                available++;
            }
        }
        return available;
    }

    final void assignCandidate(SceneNode board, int category, SceneNode extra) {
        ClothingTable result;
        // Refill the pool once every candidate of this category has been used.
        if (countAvailable(category) <= 0) {
            int counter = 0;
            for (int i = 0; i < this.groupEntries.length; i++) {
                if (ClothingTable.categoryOf(this.groupEntries[i]) == category) {
                    this.candidateLists[category][counter] = this.groupEntries[i];
                    counter++;
                }
            }
        }
        int pick = RandomUtil.range(0, countAvailable(category));
        int seen = 0;
        int finalIdx = 0;
        while (true) {
            if (finalIdx >= this.candidateLists[category].length) {
                result = null;
                break;
            } else if (this.candidateLists[category][finalIdx] != -1) {
                if (seen == pick) {
                    short id = this.candidateLists[category][finalIdx];
                    this.candidateLists[category][finalIdx] = (short) -1;
                    result = ClothingTable.get(id);
                    break;
                }
                seen++;
            }
            finalIdx++;
        }
        if (extra == null) {
            extra = attachFocusTarget(board);
        }
        linkAndShow(extra, createSpriteBlock(result, true));
    }

    final void layoutTray(boolean show) {
        SceneNode[] children = this.trayNode.getChildren();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                int newX = -27 + ((i % 3) * 27);
                int newY = ((i / 3) * 27) + 21;
                if (children[i] != null) {
                    children[i].setPosition(newX, newY);
                }
                if (i > 5) {
                    children[i].setActive(false);
                } else {
                    children[i].setActive(true);
                }
            }
        }
        this.trayNode.setActive(show);
        this.trayNode.setFocusable(show);
        this.bottomMenu.setEnabled(!show);
        if (show) {
            this.host.setSoftKeys(1, 27);
        } else {
            this.host.setSoftKeys(1, 9);
        }
        if (!show) {
            this.cursorIndex = cycleIndex(this.slotsPublic, 3, this.cursorIndex, -1);
        }
        GameController.getInstance().clearAction();
    }

    final void highlightSlot(int slotIndex) {
        SceneNode[] slots = this.slotList.getChildren();
        for (int i = 0; i < slots.length; i++) {
            SceneNode badge = slots[i].findChild((byte) 24);
            StateFlag st = StateFlag.find(badge);
            if (st != null) {
                st.setFlag(2);
            }
            badge.setVisible(true);
            if (i == slotIndex) {
                badge.addComponent(new StateFlag(true));
            }
        }
    }

    final void setState(int state) {
        this.phaseTarget = state;
        switch (this.phaseTarget) {
            case 2:
                showResultRow(this.slotRefs[this.currentSlot], 1);
                return;
            case 3:
                showResultRow(this.slotRefs[this.currentSlot], 2);
                return;
            case 4:
                showResultRow(this.slotRefs[this.currentSlot], 3);
                return;
            case 5:
                if (this.allFailed) {
                    resetStreak();
                    setState(6);
                    return;
                }
                StringBuffer msg = new StringBuffer();
                int bonus = appendComboText(this.slotRefs[this.currentSlot], msg);
                if (bonus != 0) {
                    this.dialogLayer.clearChildren();
                    showDialog(this.dialogLayer, bonus, GameController.getString(24), 100, 190, msg.toString(), 3);
                    return;
                }
                setState(8);
                return;
            case 6:
                linkSlots(this.slotRefs[this.currentSlot], false);
                this.slotRefs[this.currentSlot] = null;
                tryFillNext();
                return;
            case 7:
                if (this.pendingScore > 0) {
                    this.totalScore += this.pendingScore;
                    updateRank();
                    this.dialogLayer.clearChildren();
                    showDialog(this.dialogLayer, this.pendingScore, GameController.getString(24), 100, 190, GameController.getString(52), 3);
                    this.pendingScore = (short) 0;
                    return;
                }
                this.phaseTarget = 1;
                return;
            case 8:
                int bonus2 = 0;
                int streakBonus;
                if (this.hintTimeout > 0) {
                    bonus2 = 0 + this.roundScore;
                }
                SceneNode segLabel = this.statusLayer.findChild((byte) 5);
                MenuFactory.setLabelText(segLabel, new StringBuffer().append("").append(this.roundScore * (this.hintTimeout > 0 ? 2 : 1)).toString());
                this.totalScore += bonus2;
                updateRank();
                int finalBonus = bonus2;
                SceneNode stage = this.slotRefs[this.currentSlot];
                int idx = Tags.getInt(stage, "styleId", -1);
                if (!this.allFailed) {
                    if (this.styleIds[idx] == this.lastStyle) {
                        this.streakCount++;
                    } else {
                        this.streakCount = 0;
                        this.lastStyle = this.styleIds[idx];
                    }
                } else {
                    resetStreak();
                }
                int[] tiers = new int[]{0, 0, 100, 250, 500, 750};
                if (this.streakCount < tiers.length) {
                    streakBonus = 0 + tiers[this.streakCount];
                } else {
                    streakBonus = 0 + tiers[tiers.length - 1];
                }
                this.totalScore += streakBonus;
                updateStreakLabel();
                updateRank();
                int streakReward = streakBonus;
                if (streakBonus <= 0 && finalBonus <= 0) {
                    setState(6);
                    return;
                }
                this.dialogLayer.clearChildren();
                String msg2 = null;
                if (streakReward > 0) {
                    msg2 = GameController.getString(53);
                }
                if (finalBonus > 0) {
                    StringBuffer sb2 = new StringBuffer();
                    if (msg2 != null) {
                        sb2.append(msg2).append("\n");
                    }
                    msg2 = sb2.append(GameController.getString(32)).toString();
                }
                showDialog(this.dialogLayer, streakReward + finalBonus, GameController.getString(24), 100, 190, msg2, 3);
                return;
            default:
                return;
        }
    }

    final int cycleIndex(SceneNode[] items, int dir, int index, int fallback) {
        while (true) {
            int next = index;
            if (dir == 1) {
                next++;
                if (next >= items.length) {
                    next = fallback == 999 ? 0 : items.length - 1;
                }
            } else if (dir == 2) {
                next--;
                if (next < 0) {
                    next = fallback == 999 ? items.length - 1 : 0;
                }
            } else if (dir == 3) {
                next = 0;
            } else if (dir == 4) {
                next = fallback;
            } else {
                return index;
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    if (i == next) {
                        items[i].setFocusable(true);
                    } else {
                        items[i].setFocusable(false);
                    }
                }
            }
            if ((dir != 1 && dir != 2) || items[next].hasFlag(4)) {
                return next;
            }
            // Keep stepping past disabled entries; 999 lets the search wrap around.
            fallback = 999;
            index = next;
        }
    }

    final void changeState(int newState) {
        GameController.getInstance().clearAction();
        if (this.phase == newState) {
            return;
        }
        this.selectedNode = null;
        switch (this.phase) {
            case 1:
                this.topMenu.setActive(false);
                break;
            case 2:
                this.scoreMenu.setActive(false);
                this.statusLayer.clearChildren();
                break;
            case 4:
                this.effectsNode.remove();
                this.effectsNode = null;
                break;
            case 5:
                if (this.effectsNode != null) {
                    this.effectsNode.remove();
                }
                this.effectsNode = null;
                break;
            case 6:
            case 7:
                this.slotCursor = this.savedCursor;
                this.overlayNode.insertChild(this.slotList, false, this.resultLayer);
                // falls through
            case 8:
                this.sequenceNode.remove();
                this.sequenceNode = null;
                break;
            default:
                break;
        }
        this.phase = newState;
        switch (newState) {
            case 1:
                this.topMenu.setActive(true);
                if (runPendingStages(true)) {
                    changeState(3);
                }
                this.cursorIndex = cycleIndex(this.slotsPublic, 3, this.cursorIndex, -1);
                this.scoreSnapshot = this.totalScore;
                this.host.setSoftKeys(1, 9);
                return;
            case 2:
                this.scoreMenu.setActive(true);
                int idx = 0;
                this.pendingScore = 0;
                for (int i = 0; i < this.slotRefs.length; i++) {
                    if (this.slotRefs[i] != null) {
                        this.pendingScore = (new short[]{0, 250, 500})[idx];
                        idx++;
                    }
                }
                tryFillNext();
                this.host.setSoftKeys(20, 9);
                return;
            case 3:
                this.topMenu.clearChildren();
                if (this.host.scores[this.host.level >> 16][this.host.level & 255] < (short) (this.totalScore / 10)) {
                    this.host.scores[this.host.level >> 16][this.host.level & 255] = (short) (this.totalScore / 10);
                    this.host.stars[this.host.level >> 16][this.host.level & 255] = this.rank;
                }
                this.host.saveProgress();
                this.host.lastRank = this.rank;
                this.host.lastScore = (short) (this.totalScore / 10);
                if (this.rank >= 3) {
                    GameController.getInstance().goTo(14);
                    return;
                }
                GameController.getInstance().goTo(15);
                return;
            case 4:
                if (this.effectsNode == null) {
                    this.effectsNode = new SceneNode();
                    this.host.getScreen().insertChild(this.effectsNode, false, null);
                }
                advanceSequence();
                this.host.setSoftKeys(20, 9);
                return;
            case 5:
                this.topMenu.setActive(true);
                this.topMenu.tick(this.host);
                this.topMenu.setEnabled(false);
                this.effectsNode = new SceneNode();
                this.effectsNode.setFocusable(true);
                this.effectsNode.insertChild(MenuFactory.createLabeledPanel(this.host.buildControlsText(), 20, 9, (byte) 37, this, (byte) 1, 3, 14243219, 14737632, 3).setFocusable(true), false, null);
                this.topMenu.setVisible(true);
                this.host.getScreen().insertChild(this.effectsNode, false, null);
                return;
            case 6:
            case 7:
                releaseHeldPiece();
                this.savedCursor = this.slotCursor;
                SceneNode[] slots = this.slotList.getChildren();
                for (int i2 = 0; i2 < slots.length; i2++) {
                    if (slots[i2].hasFlag(4)) {
                        this.slotCursor = i2;
                        break;
                    }
                }
                highlightSlot(this.slotCursor);
                this.sequenceNode = new SceneNode();
                this.sequenceNode.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height, 0, true));
                this.sequenceNode.insertChild(MenuFactory.createTextNodeWithOptions(newState == 6 ? GameController.getString(34) : GameController.getString(33), (byte) 0, DisplayInfo.centerX, this.rowHeight / 2, 3, (byte) 1, DisplayInfo.width, -1, false), false, null);
                this.sequenceNode.insertChild(this.slotList, false, null);
                this.host.getScreen().insertChild(this.sequenceNode, false, null);
                return;
            case 8:
                String[] names = new String[this.uniqueStyles.length];
                byte[] data = new byte[this.uniqueStyles.length];
                for (int i3 = 0; i3 < data.length; i3++) {
                    names[i3] = GameController.getString(this.uniqueStyles[i3] + 59);
                    data[i3] = (byte) i3;
                }
                this.sequenceNode = new SceneNode();
                this.sequenceNode.setFocusable(true);
                this.sequenceNode.insertChild(MenuFactory.createTextNodeWithOptions(GameController.getString(33), (byte) 0, DisplayInfo.centerX, this.rowHeight / 2, 3, (byte) 1, DisplayInfo.width, -1, false), false, null);
                SceneNode tmp = GameController.buildOptionListFor(names, data, 20, true, this);
                this.sequenceNode.insertChild(tmp, false, null);
                this.host.getScreen().insertChild(this.sequenceNode, false, null);
                return;
            default:
                return;
        }
    }

    private void updateRank() {
        for (int i = this.rankThresholds.length - 1; i >= 0; i--) {
            if (this.totalScore >= this.rankThresholds[i] * 10) {
                this.rank = (byte) (i + 1);
                return;
            }
        }
    }

    private boolean tryFillNext() {
        if (this.statusLayer != null) {
            this.statusLayer.clearChildren();
        }
        if (this.dialogLayer != null) {
            this.dialogLayer.clearChildren();
        }
        for (int i = 0; i < this.slotRefs.length; i++) {
            if (this.slotRefs[i] != null) {
                this.statusLayer.clearChildren();
                this.statusLayer.insertChild(this.slotRefs[i], false, null);
                int desiredY = 120;
                if (120 + Fonts.getHeight((short) 240) > DisplayInfo.contentHeight) {
                    desiredY = DisplayInfo.contentHeight - Fonts.getHeight((short) 240);
                }
                this.slotRefs[i].setPosition(0, desiredY);
                this.currentSlot = i;
                SceneNode tmpNode = this.slotRefs[i];
                for (int k = 0; k < this.rowScores.length; k++) {
                    this.rowScores[k] = -10;
                    this.rowTexts[k] = new StringBuffer();
                }
                short stageId = this.styleIds[Tags.getInt(tmpNode, "styleId", -1)];
                String text = GameController.getString(stageId + 59);
                this.rowScores[1] = computeScore(tmpNode.findChild((byte) 18), stageId, this.rowTexts[1]);
                this.rowScores[2] = computeScore(tmpNode.findChild((byte) 19), stageId, this.rowTexts[2]);
                this.rowScores[3] = computeScore(tmpNode.findChild((byte) 20), stageId, this.rowTexts[3]);
                this.allFailed = false;
                for (int k2 = 0; k2 < this.rowScores.length; k2++) {
                    if (this.rowScores[k2] == -1) {
                        this.allFailed = true;
                    }
                }
                this.dialogLayer.clearChildren();
                this.roundScore = 0;
                this.statusLayer.appendChild(MenuFactory.measureAndCreateTextNode(text, (byte) 0, DisplayInfo.centerX, 90, 3, (byte) 1));
                this.statusLayer.appendChild(MenuFactory.createSpriteNode((short) 269, DisplayInfo.centerX, 50, 3, 0));
                setState(2);
                return false;
            }
        }
        refreshSlots();
        if (this.heldTime < 0) {
            this.heldTime = 0;
        }
        this.heldTime += this.gravity;
        this.heldTime = Math.min(this.heldTime, this.maxHeight);
        if (this.bonusTimeout > 0) {
            this.heldTime = 25500;
        }
        if (this.pendingScore > 0) {
            setState(7);
            return true;
        }
        changeState(1);
        return true;
    }

    final boolean addPiece(int idx) {
        if (this.trayNode.getChildCount() >= 6) {
            return false;
        }
        short styleKind = (short) (idx + 256);
        SceneNode badge = MenuFactory.createButtonRow(null, (byte) 30, 0, 0, new short[]{styleKind, styleKind, styleKind}, this, 3, (byte) 1);
        badge.addComponent(new StateFlag());
        Tags.setInt(badge, "type", idx);
        this.trayNode.insertChild(badge, false, null);
        MenuFactory.setLabelText(this.counterLabel, new StringBuffer().append("X").append(this.trayNode.getChildCount()).toString());
        this.trayLabel.setEnabled(true);
        MenuFactory.setSpriteFrames(this.trayLabel, new short[]{255, 255, 255});
        return true;
    }

    private static SelectionHighlight getBlockData(SceneNode slot) {
        SceneNode target;
        if (slot != null) {
            SceneNode target2 = slot.findChild((byte) 12);
            if (target2 != null) {
                target = target2;
            } else {
                target = slot;
            }
            if (target != null) {
                return (SelectionHighlight) target.findComponent((byte) 12);
            }
        }
        return null;
    }

    private ClothingTable getSpriteOf(SceneNode slot) {
        SelectionHighlight block = getBlockData(slot);
        if (block != null) {
            return ClothingTable.get(block.itemId);
        }
        return null;
    }

    final int computeScore(SceneNode slot, int expected, StringBuffer buf) {
        ClothingTable part = getSpriteOf(slot);
        if (part == null) {
            return -1;
        }
        ClothingTable current = part;
        boolean blocked = false;
        if (current.blockers != null) {
            short[] blockers = current.blockers;
            for (int i = 0; i < blockers.length; i++) {
                if (blockers[i] == expected) {
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            return -2;
        }
        int score = 0;
        for (int i2 = 0; i2 < this.groupIds[expected].length; i2++) {
            if (current.hasTag(this.groupIds[expected][i2])) {
                score += 50 * this.groupWeights[expected][i2];
                if (buf != null) {
                    if (buf.length() > 0) {
                        buf.append("\n");
                    }
                    buf.append(GameController.getString(this.groupIds[expected][i2] + 119));
                }
            }
        }
        return score;
    }

    private static int clampWidth() {
        return Math.min(250, DisplayInfo.contentHeight);
    }

    private void showDialog(SceneNode layer, int points, String titleText, int x, int y, String body, int phase) {
        int frameId = this.allFailed ? 253 : 277;
        int bodyWidth = Fonts.getWidth((short) frameId);
        int col = (DisplayInfo.width - 100) - (bodyWidth / 2);
        if ((bodyWidth / 2) + y > DisplayInfo.contentHeight) {
            y = DisplayInfo.contentHeight - (bodyWidth / 2);
        }
        String title = new StringBuffer().append(this.allFailed ? "" : new StringBuffer().append("").append(points).toString()).append(titleText == null ? "" : new StringBuffer().append("\n").append(titleText).toString()).toString();
        SceneNode header = new SceneNode((byte) 0);
        header.setPosition(100, y);
        header.addComponent(new ImageComponent((short) frameId));
        header.addComponent(new TextComponent(title, (byte) 1));
        layer.appendChild(header);
        if (body != null) {
            int requestedWidth = (clampWidth() - 130) + bodyWidth;
            if ((requestedWidth / 2) + 190 > DisplayInfo.contentHeight) {
                requestedWidth = (DisplayInfo.contentHeight - 190) << 1;
            }
            layer.appendChild(MenuFactory.buildPanel(body, -1, -1, (byte) 0, null, (byte) 0, 5, col, requestedWidth, 16777215, 0, phase).setPosition(100 + (bodyWidth / 2) + (col / 2), 190));
        }
    }

    private void refreshCounter(SceneNode stage) {
        SceneNode label = this.statusLayer.findChild((byte) 5);
        if (label == null) {
            label = MenuFactory.measureAndCreateTextNode("", (byte) 5, DisplayInfo.centerX, 60, 3, (byte) 1);
            this.statusLayer.insertChild(label, false, null);
        }
        MenuFactory.setLabelText(label, new StringBuffer().append("").append(this.roundScore).toString());
        int medalTier = -1;
        for (int i = 0; i < this.thresholds.length; i++) {
            if (this.roundScore >= this.thresholds[i]) {
                medalTier = i;
            }
        }
        if (medalTier >= 0) {
            for (int i2 = 0; i2 < medalTier + 1; i2++) {
                this.statusLayer.appendChild(MenuFactory.createSpriteNode((short) (i2 + 270), DisplayInfo.centerX, 50, 3, 0));
            }
            if (medalTier >= 2 && this.styleSlots[Tags.getInt(stage, "styleId", -1)] >= 0) {
                if (addPiece(this.styleSlots[Tags.getInt(stage, "styleId", -1)])) {
                    SceneNode badge = MenuFactory.createSpriteNode((short) (this.styleSlots[Tags.getInt(stage, "styleId", -1)] + 256), DisplayInfo.width, 0, 24, 0);
                    badge.addComponent(new StateFlag(true));
                    this.statusLayer.appendChild(badge);
                } else {
                    String warning = GameController.getString(55);
                    int warningWidth = DisplayInfo.width - (DisplayInfo.width / 6);
                    showBottomFrame(MenuFactory.buildPanel(warning, 44, -1, (byte) 48, this, (byte) 1, 64, warningWidth, GameController.fonts[1].wrappedHeight(warning, warningWidth) + 2 * GameController.fonts[1].getLineHeight(), 14737632, 1552314, 3).setPosition(DisplayInfo.width / 2, DisplayInfo.height / 2), true);
                }
                this.styleSlots[Tags.getInt(stage, "styleId", -1)] = -1;
            }
        }
        updateRank();
    }

    private void showResultRow(SceneNode stage, int row) {
        this.dialogLayer.clearChildren();
        int step = 0;
        int delta = this.rowScores[row] > 0 ? this.rowScores[row] : 0;
        int tone = 0;
        switch (row) {
            case 1:
                tone = 130;
                step = 17;
                break;
            case 2:
                tone = 190;
                step = 3;
                break;
            case 3:
                tone = clampWidth();
                step = 33;
                break;
            default:
                break;
        }
        Fonts.getImage((short) 277).getWidth();
        String label;
        if (this.rowScores[row] >= 0) {
            label = this.rowTexts[row].toString();
        } else if (this.rowScores[row] == -1) {
            label = GameController.getString(30);
        } else {
            label = GameController.getString(31);
        }
        if (this.allFailed) {
            delta = 0;
        }
        showDialog(this.dialogLayer, delta, null, 100, tone, label, step);
        this.totalScore += delta;
        this.roundScore += delta;
        refreshCounter(stage);
    }

    private int appendComboText(SceneNode stage, StringBuffer buf) {
        int group = -1;
        for (int g = 0; g < this.levelGroups.length; g++) {
            int matched = 0;
            for (int slot = 0; slot < this.levelGroups[g].length; slot++) {
                for (int phase = 1; phase < 4; phase++) {
                    byte phaseCode = mapPhaseCode(phase);
                    ClothingTable cloth;
                    if (phaseCode > 0 && (cloth = getSpriteOf(stage.findChild(phaseCode))) != null && cloth.hasTag(this.levelGroups[g][slot])) {
                        matched++;
                        break;
                    }
                }
            }
            if (matched >= this.levelGroups[g].length) {
                group = g;
                break;
            }
        }
        if (group < 0) {
            return 0;
        }
        short wordBase = this.levelBonus[group];
        for (int i = 0; i < this.levelGroups[group].length; i++) {
            if (i != 0) {
                buf.append("\n");
            }
            buf.append(GameController.getString(this.levelGroups[group][i] + 119));
        }
        this.roundScore += wordBase;
        this.totalScore += wordBase;
        refreshCounter(stage);
        return wordBase;
    }

    private void resetStreak() {
        this.streakCount = 0;
        this.lastStyle = -1;
        updateStreakLabel();
    }

    private void updateStreakLabel() {
        if (this.lastStyle >= 0) {
            MenuFactory.setLabelText(this.scoreText, GameController.getString(this.lastStyle + 59));
            MenuFactory.setLabelText(this.streakText, new StringBuffer().append("x ").append(this.streakCount + 1).toString());
            return;
        }
        MenuFactory.setLabelText(this.scoreText, "");
        MenuFactory.setLabelText(this.streakText, "");
    }

    final void linkSlots(SceneNode stage, boolean show) {
        if (stage != null) {
            for (int i = 1; i < 4; i++) {
                byte code = mapPhaseCode(i);
                if (code > 0) {
                    SceneNode stub = stage.findChild(code);
                    SelectionHighlight data = getBlockData(stub);
                    if (show) {
                        if (data != null) {
                            linkAndShow(attachFocusTarget(this.boardNode), createSpriteBlock(ClothingTable.get(data.itemId), true));
                        }
                    } else if (data != null) {
                        assignCandidate(this.boardNode, (int) data.getCategory(), null);
                    }
                    Component glow = (ImageComponent) stub.findComponent((byte) 13);
                    if (glow != null) {
                        glow.setVisible(true);
                    }
                    SceneNode block = stub.findChild((byte) 12);
                    if (block != null) {
                        block.remove();
                    }
                }
            }
            ShapeLayout layout = ShapeLayout.of(this.boardNode);
            if (layout != null) {
                layout.reset();
                layout.apply(this.boardNode);
            }
        }
    }

    private void resolveSlots(int phase) {
        SceneNode[] wrappers = this.boardNode.getChildren();
        if (wrappers != null) {
            for (int i = 0; i < wrappers.length; i++) {
                SelectionHighlight block = getBlockData(wrappers[i]);
                if (block != null) {
                    SceneNode marker = wrappers[i].findChild((byte) 12);
                    if (phase == 0) {
                        byte incoming = block.getCategory();
                        marker.remove();
                        assignCandidate(this.boardNode, incoming, wrappers[i]);
                        this.boardNode.tick(this.host);
                    } else if (block.getCategory() == phase) {
                        marker.remove();
                        assignCandidate(this.boardNode, phase, wrappers[i]);
                        this.boardNode.tick(this.host);
                    }
                }
            }
        }
    }

    private static int indexOf(SceneNode[] table, SceneNode value) {
        for (int j = 0; j < table.length; j++) {
            if (table[j] == value) {
                return j;
            }
        }
        return -1;
    }

    private SceneNode buildSequence(int index) {
        GameController.getString(index + 59);
        SceneNode sequence = createBadge(randomStyle(-1));
        try {
            for (int k = 0; k < this.sequenceTable[index].length; k++) {
                if (this.sequenceTable[index][k] != -1) {
                    SceneNode block = createSpriteBlock(ClothingTable.get(this.sequenceTable[index][k]), false);
                    SelectionHighlight tag = (SelectionHighlight) block.findComponent((byte) 12);
                    SceneNode target = sequence.findDescendant(mapPhaseCode(tag.getCategory()));
                    Component glow = (ImageComponent) target.findComponent((byte) 13);
                    if (glow != null) {
                        glow.setVisible(false);
                    }
                    SceneNode canvas = block.parent;
                    if (canvas != null) {
                        canvas.removeChild(block);
                    }
                    SceneNode displaced = target.findChild((byte) 12);
                    if (displaced != null) {
                        target.removeChild(displaced);
                        if (canvas != null) {
                            canvas.insertChild(displaced, false, null);
                        }
                        ((SelectionHighlight) displaced.findComponent((byte) 12)).setState(block, 1);
                    }
                    target.insertChild(block, false, null);
                    tag.setState(block, 2);
                    block.setPosition(0, 0);
                }
            }
            sortChildrenByOrder(sequence);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sequence;
    }

    private static SceneNode createStripe(int x, int y) {
        SceneNode stripe = new SceneNode();
        stripe.setX(x);
        stripe.addComponent(new RectSprite(0, 20).setArea(2, DisplayInfo.height, 685696, true));
        return stripe;
    }

    final void advanceSequence() {
        this.sequenceIndex++;
        if (this.sequenceIndex >= this.sequenceStages.length) {
            changeState(this.host.level == 0 ? 5 : 1);
            return;
        }
        this.effectsNode.clearChildren();
        this.effectsNode.setActive(true);
        int width = DisplayInfo.width - (DisplayInfo.width / 8);
        int margin = DisplayInfo.width / 16;
        SceneNode backdrop = new SceneNode();
        backdrop.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height, 951440, true));
        this.effectsNode.insertChild(backdrop, false, null);
        SceneNode lane = new SceneNode();
        lane.setX(margin);
        lane.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width - (margin << 1), DisplayInfo.height, 1344147, true));
        this.effectsNode.insertChild(lane, false, null);
        this.effectsNode.insertChild(createStripe(margin - 2, 2), false, null);
        this.effectsNode.insertChild(createStripe(margin - 4, 2), false, null);
        this.effectsNode.insertChild(createStripe(margin + width, 2), false, null);
        this.effectsNode.insertChild(createStripe(margin + width + 2, 2), false, null);
        int gridStartX = (DisplayInfo.centerX - (width >> 1)) + (width / 10);
        int gridStartY = GameController.fonts[1].getLineHeight() << 2;
        SceneNode header = new SceneNode();
        header.setPosition(DisplayInfo.centerX, gridStartY / 2);
        header.addComponent(new RectSprite().setArea(width - (DisplayInfo.width / 8), GameController.fonts[1].getLineHeight() << 1, 807005, true));
        header.addComponent(new TextComponent(GameController.getString(this.sequenceStages[this.sequenceIndex] + 59), (byte) 1, 0, 3));
        this.effectsNode.insertChild(header, false, null);
        SceneNode grid = buildSequence(this.sequenceStages[this.sequenceIndex]).setPosition(gridStartX, gridStartY);
        this.effectsNode.insertChild(grid, false, null);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < this.groupIds[this.sequenceStages[this.sequenceIndex]].length; i++) {
            if (i != 0) {
                text.append("\n");
            }
            text.append(GameController.getString(this.groupIds[this.sequenceStages[this.sequenceIndex]][i] + 119));
        }
        int footerHeight = (DisplayInfo.height - 40) - gridStartY;
        this.effectsNode.appendChild(MenuFactory.buildPanel(text.toString(), -1, -1, (byte) 0, null, (byte) 1, 5, (width / 2) + 20, footerHeight, 16777215, 0, 6).setPosition(DisplayInfo.centerX + 40, gridStartY + (footerHeight >> 1)));
    }
}
