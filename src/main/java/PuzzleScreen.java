/*
 * Runs one dress-up round. It reads level, style, combo and clothing tables from binary resources,
 * fills up to three stage slots with models that each get the next style from styleIds, and lets
 * the player move wardrobe item blocks onto a model's shirt, pants and shoes parts before judging.
 * The phase field selects the current mode: changeState tears down the old phase and builds the
 * new one, while onAction routes UI events by node kind. Judging is a chain of calls:
 * changeState(2) fills judgedModels, judgeNextModel scores one model's parts, and showResultStep
 * walks through rows, combo, boost and streak bonuses, then undresses the model and returns to
 * judgeNextModel until none are left. heldItem and heldSource hold a piece tentatively placed on a
 * model together with the disabled wardrobe cell it came from, and several actions release it
 * first.
 */
import java.io.DataInputStream;

public final class PuzzleScreen implements ActionListener, Updatable {
    SceneNode gameLayer;
    SceneNode rootNode;
    /**
     * Index into slotList's children; stageAtCursor wraps it into range and moveStageCursor only
     * stops on slots with flag 4.
     */
    int stageCursor;
    SceneNode wardrobeNode;
    SceneNode selectedNode;
    SceneNode sceneNode;
    SceneNode trayNode;
    SceneNode trayButton;
    SceneNode counterLabel;
    SceneNode slotList;
    SceneNode timeLabel;
    SceneNode resultNode;
    SceneNode statusLayer;
    SceneNode dialogLayer;
    SceneNode stageButtons;
    SceneNode modelsLeftLabel;
    SceneNode streakStyleLabel;
    SceneNode streakLabel;
    GameController host;
    private SceneNode introNode;
    private SceneNode chooserNode;
    SceneNode boostLabel;
    SceneNode freezeLabel;
    /**
     * Index into judgedModels of the model whose result rows are being shown; result step 6 clears
     * that entry.
     */
    private int currentSlot;
    /**
     * Current mode: 1 play field, 2 showing results, 3 round end with scores saved, 4 new-style
     * intro, 5 controls panel, 6 and 7 slot chooser, 8 style chooser; onAction only accepts style
     * picks while it is 8.
     */
    int phase;
    /**
     * Last step passed to showResultStep; step 7 sets it to 1 when no multi-judge bonus is left.
     */
    int resultStep;
    int loadStep;
    /**
     * Bonus for judging several models in one run, chosen in changeState(2) from {0, 250, 500} by
     * how many judgedModels entries are set: one model gives 0, two give 250, three give 500.
     * Result step 7 adds it once and then clears it.
     */
    private short multiJudgeBonus;
    /**
     * Running score, kept at ten times the saved value: changeState(3) stores totalScore / 10 and
     * updateRank scales the rank limits by 10 to compare, so 12345 is saved as 1234.
     */
    int totalScore;
    int displayedScore;
    /**
     * Remaining play time in milliseconds; judgeNextModel adds timeGain after each judging run and
     * caps it at maxTime.
     */
    int timeLeft;
    /**
     * Milliseconds left on the score doubler, restarted from boostSeconds whenever a model with
     * that setting arrives.
     */
    int boostTime;
    /**
     * Milliseconds of time freeze, restarted from freezeSeconds whenever a model with that setting
     * arrives.
     */
    int freezeTime;
    /**
     * Index into newStyles of the style being introduced; it starts at -1 because showNextNewStyle
     * increments it before reading.
     */
    private int newStyleIndex;
    int headerHeight;
    /**
     * Models queued for the current judging run, at most three. Each entry is nulled when its
     * results finish, and judgeNextModel always takes the first non-null one.
     */
    private SceneNode[] judgedModels;
    /**
     * Holds one entry per kind-23 slot, in slot order: the model whose three parts are all filled,
     * or null. collectCompleteModels rebuilds it whenever a stage changes or a judging run ends.
     */
    private SceneNode[] completeModels;
    /**
     * Per-row results for the model being judged. Index 0 is never scored and stays -10. Indexes 1
     * to 3 hold the shirt, pants and shoes scores, with -1 for an empty part and -2 for an item
     * blocked for the style.
     */
    private int[] rowScores;
    /**
     * Matched tag names per row, one per line, built by computeScore and shown by showResultRow.
     */
    private StringBuffer[] rowTexts;
    /**
     * Points earned by the model currently being judged, including any combo bonus; judgeNextModel
     * resets it and step 8 shows it doubled while a boost runs.
     */
    private int roundScore;
    /**
     * Focus targets that moveFocus switches between; only the entry at focusIndex is left
     * focusable.
     */
    public SceneNode[] focusGroups;
    int focusIndex;
    /**
     * Per style id: the tag ids the style rewards, their weights and an example outfit of item
     * ids. loadStyles fills them, and they are indexed by style id, not by position in styleIds.
     */
    private short[][] styleTags;
    private byte[][] styleTagWeights;
    private short[][] styleOutfits;
    /**
     * Style id of the previous fully dressed judged model, or -1; together with streakCount it
     * drives the streak bonus in result step 8.
     */
    private int lastStyle;
    private int streakCount;
    /**
     * Set by judgeNextModel when any part of the judged model is empty; it zeroes every row's
     * points, skips the combo check and breaks the streak.
     */
    private boolean itemMissing;
    String levelName;
    public static int baseY;
    /**
     * The item block sitting on a model but not yet confirmed, and the wardrobe cell it was taken
     * from, which stays disabled meanwhile. placeHeldItem confirms it; releaseHeldPiece puts a
     * copy back in the cell.
     */
    SceneNode heldItem;
    SceneNode heldSource;
    /**
     * Each combo is a list of tag ids, with its bonus at the same index in comboBonus; applyCombo
     * awards the first combo whose tags are all present.
     */
    private short[][] combos;
    private short[] comboBonus;
    /**
     * Times from loadLevel in milliseconds, each stretched by a fifth of itself after reading.
     */
    int timeLimit;
    private int maxTime;
    private int timeGain;
    /**
     * Medal limits are already multiplied by 10, so they compare directly with roundScore; rank
     * limits are kept raw and scaled by updateRank.
     */
    private short[] medalThresholds;
    private short[] rankThresholds;
    byte[] levelPowerUps;
    /**
     * For each entry of styleIds, the power-up type earned by a high medal for that model, or -1
     * for none or an unknown type; showRoundScore sets it to -1 once it is handled.
     */
    private byte[] stylePowerUps;
    private byte[] boostSeconds;
    private byte[] freezeSeconds;
    /**
     * Style id for each model of the level, in arrival order. Models store their index into this
     * array in their styleId tag, which lets onAction change a model's style in place.
     */
    short[] styleIds;
    private byte[] styleFlags;
    byte wardrobeSize;
    /**
     * Item ids that wardrobe draws come from; an id listed twice is drawn twice per refill.
     */
    private short[] wardrobeItems;
    private byte[] wardrobeItemCounts;
    /**
     * Per category 0 to 3, a draw pool of item ids where -1 marks an id already drawn; null for a
     * category with no wardrobe items.
     */
    private short[][] candidateLists;
    /**
     * Categories that have a pool, in ascending order.
     */
    byte[] categories;
    /**
     * newStyles holds the style ids flagged as new, in level order, for the intro pages.
     * uniqueStyles holds every style id of the level once, in first-seen order, for the style
     * chooser.
     */
    short[] newStyles;
    private short[] uniqueStyles;
    /**
     * Position in styleIds of the next model to bring in; it equals styleIds.length once every
     * model has appeared.
     */
    private short nextStyleIndex;
    /**
     * Cursor saved when the slot chooser (phases 6 and 7) opens and restored when it closes.
     */
    private int savedStageCursor;
    /**
     * Slot index whose model receives the style picked in phase 8.
     */
    int styleChangeStage;
    /**
     * Rank reached, 0 until the first rank limit is met; it is saved with the best score and
     * decides which end screen follows.
     */
    byte rank;

    /**
     * Sets only the starting counters and phase 1. The data tables come from the load methods, and
     * the scene nodes must be assigned before changeState or onAction run, since both dereference
     * them.
     */
    PuzzleScreen(GameController host, String levelName) {
        this.stageCursor = 0;
        this.newStyleIndex = -1;
        this.judgedModels = new SceneNode[3];
        this.completeModels = new SceneNode[3];
        this.rowScores = new int[4];
        this.rowTexts = new StringBuffer[4];
        this.roundScore = 0;
        this.focusIndex = 0;
        this.lastStyle = -1;
        this.streakCount = 0;
        this.heldItem = null;
        this.heldSource = null;
        this.rank = 0;
        this.host = host;
        this.loadStep = 0;
        this.phase = 1;
        this.levelName = levelName;
        this.headerHeight = 40;
    }

    /**
     * Builds an empty wardrobe cell (kind 10) and appends it to the wardrobe. This screen becomes
     * the listener of the cell's BackgroundComponent, so the cell's events can reach onAction,
     * where kind 10 is stored as selectedNode.
     */
    private SceneNode createWardrobeCell(SceneNode wardrobe) {
        SceneNode cell = new SceneNode((byte) 10);
        BackgroundComponent listener = new BackgroundComponent();
        cell.addComponent(listener);
        cell.addComponent(new StateFlag());
        listener.listener = this;
        wardrobe.insertChild(cell, false, null);
        return cell;
    }

    /**
     * Wraps one clothing item in a block (kind 12) whose SelectionHighlight carries the item's
     * category and id, which getItemInfo, partKind and computeScore later read. The wardrobe
     * picture (kind 28) is added only with withPicture and uses another image variant on screens
     * under 320 pixels tall. The worn picture (kind 29) is always added, so the same block can
     * appear in a cell or on a model.
     */
    private SceneNode createItemBlock(ClothingTable item, boolean withPicture) {
        short pictureId = item.id;
        int category = ClothingTable.categoryOf(item.id);
        SceneNode block = new SceneNode((byte) 12);
        block.setFocusable(true);
        SelectionHighlight tag = new SelectionHighlight(category, item.id);
        tag.listener = this;
        block.addComponent(tag);
        if (withPicture) {
            SceneNode picture = new SceneNode((byte) 28);
            picture.setFocusable(true);
            ImageComponent img = new ImageComponent(pictureId, 0, DisplayInfo.height < 320 ? 17 : 3);
            img.setTransform(4096);
            img.refresh();
            picture.setY(baseY);
            picture.addComponent(img);
            block.insertChild(picture, false, null);
        }
        SceneNode wornPicture = new SceneNode((byte) 29);
        wornPicture.setFocusable(true);
        wornPicture.addComponent(new ImageComponent(pictureId, 0, 20));
        block.insertChild(wornPicture, false, null);
        return block;
    }

    /**
     * Puts the block into the cell and enables the cell, so a refilled cell becomes selectable
     * again.
     */
    private static void linkAndShow(SceneNode parent, SceneNode child) {
        parent.insertChild(child, false, null);
        parent.setEnabled(true);
    }

    /**
     * Builds a model (kind 11) as a node tree: a body image, a head holding two more images, and
     * three part nodes that receive item blocks: shirt (18), pants (19) and shoes (20). These
     * match partKind for categories 1 to 3. Only the look image is chosen by the caller. Shirt and
     * pants start with an empty-state image; shoes start bare.
     */
    private static SceneNode createModel(short look) {
        SceneNode model = new SceneNode((byte) 11);
        model.addComponent(new ImageComponent((short) 240, 0, 20));
        SceneNode head = new SceneNode((byte) 15);
        head.addComponent(new ImageComponent((short) 233, 0, 20));
        head.setPosition(Updatable.headOffset[0], Updatable.headOffset[1]);
        model.insertChild(head, false, null);
        SceneNode tierImg = new SceneNode((byte) 16);
        tierImg.addComponent(new ImageComponent((short) 234, 0, 20));
        tierImg.setPosition(Updatable.tierOffset[0], Updatable.tierOffset[1]);
        head.insertChild(tierImg, false, null);
        SceneNode lookImg = new SceneNode((byte) 17);
        lookImg.addComponent(new ImageComponent(look, 0, 20));
        lookImg.setPosition(Updatable.lookOffset[0], Updatable.lookOffset[1]);
        head.insertChild(lookImg, false, null);
        SceneNode shoes = new SceneNode((byte) 20);
        shoes.setPosition(Updatable.shoesOffset[0], Updatable.shoesOffset[1]);
        SceneNode pants = new SceneNode((byte) 19);
        pants.addComponent(new ImageComponent((short) 238, 20, Updatable.emptyPantsOffset[0], Updatable.emptyPantsOffset[1]));
        pants.setPosition(Updatable.pantsOffset[0], Updatable.pantsOffset[1]);
        SceneNode shirt = new SceneNode((byte) 18);
        shirt.addComponent(new ImageComponent((short) 239, 20, Updatable.emptyShirtOffset[0], Updatable.emptyShirtOffset[1]));
        shirt.setPosition(Updatable.shirtOffset[0], Updatable.shirtOffset[1]);
        // This insertion order is provisional; sortChildrenByOrder later reorders the three parts
        // by the draw order of the worn items.
        model.insertChild(shirt, false, null);
        model.insertChild(shoes, false, null);
        model.insertChild(pants, false, null);
        return model;
    }

    /**
     * Fills empty slots with new models, then refreshes every slot. Each of three passes takes the
     * first slot without a model and, while styleIds has entries left, builds a model for the next
     * one: it tags the model with its styleIds index and the slot's stage number, then shows the
     * style name and any power-up icon. Returns true when no slot holds a model, which
     * changeState(1) treats as the end of the round. Example: with five styles and three slots,
     * the first call fills all three and leaves nextStyleIndex at 3.
     */
    final boolean bringNextModels(boolean selectFirst) {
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
                short styleIndex;
                // Once the index passes the end of styleIds no model is created, so slots stay
                // empty as the level runs out.
                if (this.nextStyleIndex >= this.styleIds.length) {
                    styleIndex = -1;
                } else {
                    styleIndex = this.nextStyleIndex;
                    this.nextStyleIndex = (short) (styleIndex + 1);
                }
                if (styleIndex >= 0) {
                    // Style names are read from string index style id + 59, the same offset used
                    // wherever a style is named.
                    String name = GameController.getString(this.styleIds[styleIndex] + 59);
                    short stage = (short) Tags.getInt(slot, "stage", -1);
                    SceneNode model = createModel(modelLook(stage));
                    // The tag holds the index into styleIds, not the style id, so later code reads
                    // styleIds[styleId]; rewriting styleIds at that index changes the model's
                    // style.
                    Tags.setInt(model, "styleId", styleIndex);
                    Tags.setInt(model, "stage", stage);
                    model.setPosition(15, 41);
                    slot.insertChild(model, false, null);
                    MenuFactory.setLabelText(slot.findChild((byte) 24).findChild((byte) 5), name);
                    refreshStageButton(slot, false);
                    SceneNode powerUpSpot = slot.findChild((byte) 30);
                    if (powerUpSpot != null) {
                        powerUpSpot.clearChildren();
                        if (this.stylePowerUps[styleIndex] >= 0) {
                            SceneNode partNode = MenuFactory.createSpriteNode((short) (this.stylePowerUps[styleIndex] + 256), 0, 0, 20, 0);
                            powerUpSpot.insertChild(partNode, false, null);
                        }
                    }
                    // A new boost or freeze restarts its timer from its own seconds and replaces
                    // any time left: 10 seconds sets 10000 ms even if 4000 remained.
                    if (this.boostSeconds[styleIndex] > 0) {
                        this.boostTime = this.boostSeconds[styleIndex] * 1000;
                    }
                    if (this.freezeSeconds[styleIndex] > 0) {
                        this.freezeTime = this.freezeSeconds[styleIndex] * 1000;
                    }
                }
            }
        }
        // Second pass over every slot. Badge flags are cleared, occupied slots refresh their judge
        // button and completeness, and empty slots are hidden and disabled together with their
        // button.
        int filled = 0;
        SceneNode[] stages = this.slotList.getChildren();
        for (int i = 0; i < stages.length; i++) {
            if (StateFlag.find(stages[i].findChild((byte) 24)) != null) {
                StateFlag.find(stages[i].findChild((byte) 24)).setFlag(2);
            }
            if (stages[i].findChild((byte) 11) != null) {
                onStageChanged(stages[i]);
                filled++;
            } else {
                refreshStageButton(stages[i], false);
                SceneNode[] buttons = this.stageButtons.getChildren();
                buttons[i].setVisible(false);
                stages[i].setEnabled(false);
                stages[i].setVisible(false);
            }
        }
        // The count covers models on stage plus those still queued: with five styles, three on
        // stage and nextStyleIndex 3, it shows 3 + 5 - 3 = 5.
        MenuFactory.setLabelText(this.modelsLeftLabel, new StringBuffer().append("").append(filled + this.styleIds.length - this.nextStyleIndex).toString());
        if (filled == 0) {
            return true;
        }
        if (selectFirst) {
            moveStageCursor(true);
        }
        return false;
    }

    /**
     * Picks the look image for a new model from the slot's stage number. Stages 1 and 2 have their
     * own images; every other value, including 0, shares a third. A negative stage, as used for
     * example models, first draws a random bucket.
     */
    private static short modelLook(int stage) {
        int bucket = stage;
        if (bucket < 0) {
            bucket = RandomUtil.range(0, 3);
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

    /**
     * Height of the play area: the screen height minus a scaled 85 pixels, but never less than the
     * height reported for resource 232 plus headerHeight.
     */
    public final int getBarHeight() {
        return Math.max(DisplayInfo.height - GameController.scaleY(85), Fonts.getHeight((short) 232) + this.headerHeight);
    }

    /**
     * Returns the model in the enabled slot next to the slot that contains item, or null when
     * there is none in that direction. The outer loop walks slots from the first until one is an
     * ancestor of item, so item must lie inside some slot. forward steps to the previous sibling
     * and the other direction to the next: for slots A, B, C and an item in B, forward gives A's
     * model if A has flag 4.
     */
    final SceneNode findNextModel(boolean forward, SceneNode item) {
        SceneNode stage = this.slotList.firstChild;
        SceneNode next = null;
        // Find the slot that contains item, then step to the next enabled slot.
        while (true) {
            boolean contains = false;
            SceneNode probe = item.parent;
            while (probe != null) {
                if (probe == stage) {
                    contains = true;
                    break;
                }
                probe = probe.parent;
            }
            if (contains) {
                do {
                    if (forward) {
                        stage = this.slotList.findPrevious(stage);
                    } else {
                        stage = stage.nextSibling;
                    }
                    // Slots without flag 4 are passed over; the walk ends with null at the end of
                    // the list.
                    if (stage != null && stage.hasFlag(4)) {
                        next = stage;
                        break;
                    }
                } while (stage != null);
                if (next != null) {
                    return next.findChild((byte) 11);
                }
                return null;
            }
            stage = stage.nextSibling;
        }
    }

    /**
     * Chooses a model to receive an item. With more than two slots they are tried middle first (1,
     * 0, 2), otherwise in order, and only slots with flag 4 count. When origin's block has a
     * category, a slot is skipped if that part already holds a block. Example: with three slots
     * and a pants item, if the middle model wears pants and slot 0 does not, slot 0's model is
     * returned.
     */
    final SceneNode findModelWithRoom(SceneNode origin) {
        while (true) {
            byte category = 0;
            SelectionHighlight tag;
            if (origin != null && (tag = (SelectionHighlight) origin.findComponent((byte) 12)) != null) {
                category = tag.getCategory();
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
                    // Category 0, or no origin at all, accepts the first eligible slot whatever it
                    // wears.
                    if (category > 0) {
                        SceneNode part = slots[slot].findChild((byte) 11).findDescendant(partKind(category));
                        if (part.findChild((byte) 12) != null) {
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
                if (category > 0) {
                    // Clearing origin makes the next pass run with category 0, so a model is
                    // returned whenever any slot has flag 4; null comes back only when none has
                    // it.
                    origin = null;
                    break;
                }
                return null;
            }
        }
    }

    /**
     * Updates the judge button picked by the slot's stage tag, so the slot must carry a valid
     * stage number. The button is always made visible; it is enabled with the ready frames only
     * when ready, and disabled with the other frames otherwise. The whole button group stays
     * enabled only while at least one button has flag 4.
     */
    final void refreshStageButton(SceneNode stage, boolean ready) {
        int stageIndex = Tags.getInt(stage, "stage", -1);
        SceneNode[] buttons = this.stageButtons.getChildren();
        SceneNode button = buttons[stageIndex];
        if (button != null) {
            int picture = 222;
            if (!ready) {
                picture = 223;
            }
            button.setEnabled(ready);
            button.setVisible(true);
            MenuFactory.setSpriteFrames(button, new short[]{(short) picture, (short) picture, (short) picture});
        }
        ShapeLayout.of(this.stageButtons).reset();
        this.stageButtons.setEnabled(false);
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].hasFlag(4)) {
                this.stageButtons.setEnabled(true);
            }
        }
    }

    /**
     * Rebuilds completeModels from the kind-23 slots in order, so entry i belongs to the i-th such
     * slot; the array has three entries, so at most three such slots fit.
     */
    private void collectCompleteModels() {
        int counter = 0;
        SceneNode[] slots = this.slotList.getChildren();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].kind == 23) {
                if (isComplete(slots[i])) {
                    this.completeModels[counter] = slots[i].findChild((byte) 11);
                } else {
                    this.completeModels[counter] = null;
                }
                counter++;
            }
        }
    }

    /**
     * True only when the slot has a model and each of the model's three parts holds at least one
     * child.
     */
    private static boolean isComplete(SceneNode slot) {
        SceneNode node = slot.findChild((byte) 11);
        if (node != null) {
            return node.findChild((byte) 19).firstChild != null && node.findChild((byte) 18).firstChild != null && node.findChild((byte) 20).firstChild != null;
        }
        return false;
    }

    /**
     * Called after anything on a stage changes, so the judge button and the complete-model list
     * match what the model wears.
     */
    private void onStageChanged(SceneNode stage) {
        if (isComplete(stage)) {
            refreshStageButton(stage, true);
        } else {
            refreshStageButton(stage, false);
        }
        collectCompleteModels();
    }

    /**
     * Wraps the cursor before reading it: past the end goes to 0 and below zero goes to the last
     * slot, so with three slots 3 becomes 0 and -1 becomes 2.
     */
    private SceneNode stageAtCursor() {
        SceneNode[] items = this.slotList.getChildren();
        if (this.stageCursor >= items.length) {
            this.stageCursor = 0;
        }
        if (this.stageCursor < 0) {
            this.stageCursor = items.length - 1;
        }
        return items[this.stageCursor];
    }

    /**
     * Steps the cursor until it rests on a slot with flag 4, wrapping through stageAtCursor; at
     * least one slot must have that flag, or the loop never ends.
     */
    final void moveStageCursor(boolean forward) {
        do {
            if (forward) {
                this.stageCursor++;
            } else {
                this.stageCursor--;
            }
        } while (!stageAtCursor().hasFlag(4));
    }

    /**
     * With warn set, marks the cursor slot's badge once, since a StateFlag is added only when none
     * is there yet. Without it, the cursor slot is judged at once, whatever its model wears.
     */
    final void setTimeWarning(boolean warn) {
        if (stageAtCursor() != null) {
            if (warn) {
                if (StateFlag.find(stageAtCursor().findChild((byte) 24)) == null) {
                    stageAtCursor().findChild((byte) 24).addComponent(new StateFlag(true));
                }
            } else {
                judgeStage(stageAtCursor(), true);
            }
        }
    }

    /**
     * The held block lives inside a model part, so it is removed from there and a fresh block of
     * the same clothing is built in its source cell, which is enabled again; both held references
     * are then cleared. Does nothing when nothing is held.
     */
    private void releaseHeldPiece() {
        if (this.heldItem == null) {
            return;
        }
        SceneNode frame = createItemBlock(getClothing(this.heldItem), true);
        this.heldSource.insertChild(frame, false, null);
        this.heldSource.setEnabled(true);
        this.heldItem.remove();
        this.heldSource = null;
        this.heldItem = null;
    }

    /**
     * With allComplete, every complete model is judged instead of only the one judgeStage queued.
     * A held piece is released first so it is not scored as if worn, then phase 2 starts the
     * result sequence.
     */
    private void startJudging(boolean allComplete) {
        if (allComplete) {
            for (int i = 0; i < this.judgedModels.length; i++) {
                this.judgedModels[i] = this.completeModels[i];
            }
        }
        for (int i = 0; i < this.judgedModels.length; i++) {
            if (this.judgedModels[i] != null && this.heldItem != null) {
                releaseHeldPiece();
            }
        }
        changeState(2);
    }

    /**
     * Shows or closes a dialog over the play field. Showing disables gameLayer so the dialog takes
     * input; closing sets flag 2 on the dialog and enables gameLayer again.
     */
    private void showGameDialog(SceneNode dialog, boolean show) {
        if (show) {
            this.gameLayer.setEnabled(false);
            this.rootNode.insertChild(dialog, false, null);
            dialog.setFocusable(true);
            GameController.getInstance().clearAction();
            return;
        }
        dialog.setFlag(2);
        this.gameLayer.setEnabled(true);
    }

    /**
     * Same pattern as showGameDialog, but over the results layer and attached to the host screen;
     * used for the full-tray warning.
     */
    private void showResultDialog(SceneNode dialog, boolean show) {
        if (show) {
            this.resultNode.setEnabled(false);
            this.host.getScreen().insertChild(dialog, false, null);
            dialog.setFocusable(true);
            GameController.getInstance().clearAction();
            return;
        }
        dialog.setFlag(2);
        this.resultNode.setEnabled(true);
    }

    /**
     * Decides what to judge when a stage's button fires. With now, only this stage's model is
     * judged, complete or not. Otherwise, when more than one model is complete, a dialog asks the
     * player, and onAction answers with kind 33 for all complete models or 34 for this one. With
     * at most one complete model, this one is judged only if it is complete. Example: two complete
     * models bring up the dialog, while a single complete model on this stage is judged directly.
     */
    private void judgeStage(SceneNode stage, boolean now) {
        for (int i = 0; i < this.judgedModels.length; i++) {
            this.judgedModels[i] = null;
        }
        if (now) {
            this.judgedModels[0] = stage.findChild((byte) 11);
            startJudging(false);
            return;
        }
        int available = 0;
        for (int i2 = 0; i2 < this.completeModels.length; i2++) {
            if (this.completeModels[i2] != null) {
                available++;
            }
        }
        this.judgedModels[0] = stage.findChild((byte) 11);
        if (available > 1) {
            showGameDialog(MenuFactory.createLabeledPanel(GameController.getString(13), 7, 8, (byte) 37, this, (byte) 1, 2, 14737632, 1552314, 3), true);
        } else if (isComplete(stage)) {
            startJudging(false);
        }
    }

    /**
     * Routes UI events by node kind and event code. In phase 8 only event 5 counts: the picked
     * option's kind is its index into uniqueStyles, and that style replaces the style of the model
     * in slot styleChangeStage before play resumes. Events 3 and 4 on an item block release any
     * held piece and move focus to the tray button's group or the wardrobe's group. Event 5
     * handles cells, judge buttons, the tray, power-ups, dialog buttons and item blocks.
     */
    public final void onAction(SceneNode node, int event) {
        if (this.phase == 8) {
            if (event == 5) {
                SceneNode[] slots = this.slotList.getChildren();
                SceneNode stage = slots[this.styleChangeStage].findChild((byte) 11);
                // The model's styleId tag is its index into styleIds, so this rewrites that
                // model's style for both judging and labels.
                this.styleIds[Tags.getInt(stage, "styleId", -1)] = this.uniqueStyles[node.kind];
                SceneNode label = slots[this.styleChangeStage].findChild((byte) 24).findChild((byte) 5);
                short styleIdx = this.styleIds[Tags.getInt(stage, "styleId", -1)];
                MenuFactory.setLabelText(label, GameController.getString(styleIdx + 59));
                GameController.getInstance().clearAction();
                changeState(1);
            }
            return;
        }
        switch (event) {
            case 3:
                // Focus moves to the tray only while its button is enabled, which addPowerUp and
                // the power-up branch below keep true exactly while the tray holds power-ups.
                if (node.kind == 12 && this.trayButton.hasFlag(4)) {
                    releaseHeldPiece();
                    this.focusIndex = moveFocus(this.focusGroups, 4, this.focusIndex, indexOf(this.focusGroups, this.trayButton));
                    GameController.getInstance().clearAction();
                    return;
                }
                break;
            case 4:
                if (node.kind == 12) {
                    releaseHeldPiece();
                    this.focusIndex = moveFocus(this.focusGroups, 4, this.focusIndex, indexOf(this.focusGroups, this.wardrobeNode));
                    GameController.getInstance().clearAction();
                }
                break;
            case 5:
                if (node.kind != 1) {
                    if (node.kind == 10) {
                        this.selectedNode = node;
                    } else if (node.kind == 26) {
                        judgeStage(this.slotList.getChildren()[Tags.getInt(node, "stage", -1)], false);
                    } else if (node.kind == 31) {
                        showTray(true);
                    } else if (node.kind == 30) {
                        // Types 1 to 3 redraw wardrobe items of that category and 4 redraws all of
                        // them; 6 and 8 open the slot chooser as phase 6 or 7. Any other type is
                        // used up with no effect. The button is removed unless freePowerUps is
                        // set.
                        int id = Tags.getInt(node, "type", -1);
                        if (!this.host.freePowerUps) {
                            node.remove();
                        }
                        releaseHeldPiece();
                        switch (id) {
                            case 1:
                                replaceItems(1);
                                break;
                            case 2:
                                replaceItems(2);
                                break;
                            case 3:
                                replaceItems(3);
                                break;
                            case 4:
                                replaceItems(0);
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
                        // The counter shows X and the number of power-ups left, or nothing when
                        // the tray is empty; in that case the tray button is also disabled and
                        // switched to its empty frames.
                        int count = this.trayNode.getChildCount();
                        MenuFactory.setLabelText(this.counterLabel, count > 0 ? new StringBuffer().append("X").append(count).toString() : "");
                        if (count <= 0) {
                            this.trayButton.setEnabled(false);
                            MenuFactory.setSpriteFrames(this.trayButton, new short[]{254, 254, 254});
                        }
                        showTray(false);
                    } else if (node.kind == 35 && node.parent.kind == 48) {
                        showResultDialog(MenuFactory.getParentNode(node), false);
                    }
                }
                // Kinds 33 and 34 are the buttons of the judge-choice dialog from judgeStage: 33
                // judges every complete model, 34 only the one already queued.
                if (node.kind == 33) {
                    if (node.parent.kind == 37) {
                        startJudging(true);
                        showGameDialog(MenuFactory.getParentNode(node), false);
                    }
                } else if (node.kind == 34) {
                    if (node.parent.kind == 37) {
                        startJudging(false);
                        showGameDialog(MenuFactory.getParentNode(node), false);
                    }
                } else {
                    // Only item blocks reach placeHeldItem here; every other kind leaves the
                    // switch without clearAction.
                    if (node.kind != 12) {
                        break;
                    }
                    placeHeldItem(node);
                }
                GameController.getInstance().clearAction();
                return;
            default:
                break;
        }
    }

    /**
     * Orders a model's three parts by the drawOrder of what each wears, with 0 for an empty part,
     * using a bubble sort, then re-inserts them in that order. The strict comparison keeps equal
     * keys in their current order. Example: shirt 3, pants 1 and empty shoes give shoes, pants,
     * shirt.
     */
    private void sortChildrenByOrder(SceneNode stage) {
        SceneNode[] children = new SceneNode[]{stage.findChild((byte) 18), stage.findChild((byte) 19), stage.findChild((byte) 20)};
        int[] keys = new int[3];
        for (int i = 0; i < 3; i++) {
            if (getClothing(children[i]) != null) {
                keys[i] = getClothing(children[i]).drawOrder;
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

    /**
     * Confirms the piece the player chose on a model; item sits in a part, so its grandparent is
     * the model. When the part's first block is not item, an older piece was already worn: it is
     * rebuilt as a block in the held piece's source cell and removed, so the two swap places.
     * Otherwise the source cell is flagged and the wardrobe ticked. The slot's button,
     * completeness and part draw order are then refreshed.
     */
    public final void placeHeldItem(SceneNode item) {
        this.host.playSoundEffect(5);
        SceneNode stage = item.parent.parent;
        SelectionHighlight tag = (SelectionHighlight) item.findComponent((byte) 12);
        SceneNode part = stage.findDescendant(partKind(tag.getCategory()));
        Component img = part.findComponent((byte) 13);
        if (img != null) {
            img.setVisible(false);
        }
        SceneNode worn = part.findChild((byte) 12);
        if (worn != item) {
            SceneNode frame = createItemBlock(getClothing(part), true);
            this.heldSource.insertChild(frame, false, null);
            this.heldSource.setEnabled(true);
            part.removeChild(worn);
        } else {
            this.heldSource.setFlag(2);
            this.wardrobeNode.tick(this.host);
        }
        tag.setState(item, 2);
        // Focus returns to the first group once the piece is placed.
        this.focusIndex = moveFocus(this.focusGroups, 3, this.focusIndex, -1);
        onStageChanged(stage.parent);
        this.heldItem = null;
        this.heldSource = null;
        sortChildrenByOrder(stage);
    }

    /**
     * Puts item on the matching part of model as a tentative piece in state 3 and records it as
     * held. The source cell, when given, stays disabled until the piece is placed or released.
     * Direction 4 with index -1 leaves no focus group focusable while a piece is held.
     */
    public final void holdItem(SceneNode model, SceneNode item, SceneNode cell) {
        if (model == null) {
            return;
        }
        this.focusIndex = moveFocus(this.focusGroups, 4, this.focusIndex, -1);
        SelectionHighlight tag = (SelectionHighlight) item.findComponent((byte) 12);
        SceneNode target = model.findDescendant(partKind(tag.getCategory()));
        target.insertChild(item, false, null);
        tag.setState(item, 3);
        item.setPosition(0, 0);
        this.heldItem = item;
        if (cell != null) {
            this.heldSource = cell;
            this.heldSource.setEnabled(false);
        }
    }

    /**
     * Maps an item category to the part node kind it is worn on: 1 shirt, 2 pants, 3 shoes. Any
     * other value gives -1, which matches no part.
     */
    private static byte partKind(int category) {
        switch (category) {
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

    /**
     * Reads combos: a byte count, then per combo a short bonus, a byte tag count and that many
     * short tag ids. A count of zero or less leaves the tables unset. Any read failure closes the
     * stream and returns false.
     */
    final boolean loadCombos(String resource) {
        DataInputStream in = Fonts.openResource(resource);
        try {
            short count = in.readByte();
            if (count > 0) {
                this.combos = new short[count][];
                this.comboBonus = new short[count];
                for (int i2 = 0; i2 < this.combos.length; i2++) {
                    this.comboBonus[i2] = in.readShort();
                    int len = in.readByte();
                    this.combos[i2] = new short[len];
                    for (int i = 0; i < len; i++) {
                        this.combos[i2][i] = in.readShort();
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

    /**
     * Reads style tables: a short count, then per entry its style id, a byte count of tag ids each
     * followed by a byte weight, and a byte count of example outfit item ids. Entries are stored
     * at their style id, so every id must be below the count.
     */
    final boolean loadStyles(String resource) {
        DataInputStream in = Fonts.openResource(resource);
        try {
            short count = in.readShort();
            this.styleTags = new short[count][];
            this.styleTagWeights = new byte[count][];
            this.styleOutfits = new short[count][];
            for (int i2 = 0; i2 < count; i2++) {
                short stage = in.readShort();
                int len = in.readByte();
                this.styleTags[stage] = new short[len];
                this.styleTagWeights[stage] = new byte[len];
                for (int i3 = 0; i3 < len; i3++) {
                    this.styleTags[stage][i3] = in.readShort();
                    this.styleTagWeights[stage][i3] = in.readByte();
                }
                int seqLen = in.readByte();
                this.styleOutfits[stage] = new short[seqLen];
                for (int i = 0; i < seqLen; i++) {
                    this.styleOutfits[stage][i] = in.readShort();
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            Fonts.close(in);
            return false;
        }
    }

    /**
     * Reads a level file (name plus .bin) field by field in a fixed order, discarding the fields
     * this screen does not keep. Each optional section starts with a byte that must be 1 for the
     * section's data to follow. On any read error the stream is closed and false returned, and
     * fields already read keep their new values.
     */
    final boolean loadLevel(String resource) {
        DataInputStream in = Fonts.openResource(new StringBuffer().append(resource).append(".bin").toString());
        try {
            in.readUTF();
            in.readByte();
            // Times are stored in seconds; each becomes milliseconds plus 500 and then grows by a
            // fifth. Example: 60 gives 60500, then 60500 + 12100 = 72600 ms; a gain of 10 gives
            // 10000 + 2000 = 12000 ms.
            this.timeLimit = (in.readByte() * 1000) + 500;
            this.maxTime = (in.readByte() * 1000) + 500;
            this.timeLimit += this.timeLimit / 5;
            this.maxTime += this.maxTime / 5;
            in.readShort();
            this.timeGain = in.readByte() * 1000;
            this.timeGain += this.timeGain / 5;
            in.readUTF();
            in.readUTF();
            in.readShort();
            if (in.readByte() == 1) {
                int medalCount = in.readByte();
                this.medalThresholds = new short[medalCount];
                for (int i = 0; i < medalCount; i++) {
                    // Medal limits are multiplied by 10 here to match the tenfold score scale.
                    this.medalThresholds[i] = (short) (in.readShort() * 10);
                }
            }
            if (in.readByte() == 1) {
                int rankCount = in.readByte();
                this.rankThresholds = new short[rankCount];
                for (int i2 = 0; i2 < rankCount; i2++) {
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
                int powerUpCount = in.readByte();
                this.levelPowerUps = new byte[powerUpCount];
                for (int i4 = 0; i4 < powerUpCount; i4++) {
                    this.levelPowerUps[i4] = in.readByte();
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
                int styleCount = in.readByte();
                this.styleIds = new short[styleCount];
                this.styleFlags = new byte[styleCount];
                this.stylePowerUps = new byte[styleCount];
                this.boostSeconds = new byte[styleCount];
                this.freezeSeconds = new byte[styleCount];
                this.nextStyleIndex = 0;
                int newStyleCount = 0;
                short[] seen = new short[styleCount];
                int seenCount = 0;
                for (int i6 = 0; i6 < styleCount; i6++) {
                    this.styleIds[i6] = in.readShort();
                    this.styleFlags[i6] = in.readByte();
                    this.stylePowerUps[i6] = in.readByte();
                    // Only power-up types 1, 2, 3, 4, 6 and 8 are kept; any other value becomes
                    // -1, meaning no reward.
                    if (!(this.stylePowerUps[i6] == 1 || this.stylePowerUps[i6] == 2 || this.stylePowerUps[i6] == 3 || this.stylePowerUps[i6] == 4 || this.stylePowerUps[i6] == 6 || this.stylePowerUps[i6] == 8)) {
                        this.stylePowerUps[i6] = -1;
                    }
                    // Flag bit 16 means a boost length byte follows and bit 32 a freeze length
                    // byte, so these reads must stay in this order; bit 4 marks the style as new
                    // for the intro pages.
                    if ((this.styleFlags[i6] & 16) != 0) {
                        this.boostSeconds[i6] = in.readByte();
                    }
                    if ((this.styleFlags[i6] & 32) != 0) {
                        this.freezeSeconds[i6] = in.readByte();
                    }
                    if ((this.styleFlags[i6] & 4) != 0) {
                        newStyleCount++;
                    }
                    // Keeps the first occurrence of each style id for uniqueStyles, so styles {3,
                    // 5, 3} give {3, 5}.
                    boolean dup = false;
                    for (int k = 0; k < seenCount; k++) {
                        if (seen[k] == this.styleIds[i6]) {
                            dup = true;
                        }
                    }
                    if (!dup) {
                        seen[seenCount++] = this.styleIds[i6];
                    }
                }
                this.uniqueStyles = new short[seenCount];
                for (int i8 = 0; i8 < seenCount; i8++) {
                    this.uniqueStyles[i8] = seen[i8];
                }
                if (newStyleCount > 0) {
                    this.newStyles = new short[newStyleCount];
                    int idx = 0;
                    for (int i9 = 0; i9 < styleCount; i9++) {
                        if ((this.styleFlags[i9] & 4) != 0) {
                            this.newStyles[idx] = this.styleIds[i9];
                            idx++;
                        }
                    }
                }
            }
            if (in.readByte() == 1) {
                if (in.readByte() == 1) {
                    this.wardrobeSize = in.readByte();
                    in.readUTF();
                    int itemCount = in.readByte();
                    this.wardrobeItems = new short[itemCount];
                    this.wardrobeItemCounts = new byte[itemCount];
                    for (int i10 = 0; i10 < itemCount; i10++) {
                        this.wardrobeItems[i10] = in.readShort();
                        this.wardrobeItemCounts[i10] = in.readByte();
                    }
                    // A pool is created for each category 0 to 3 that has wardrobe items, and
                    // categories lists those categories in ascending order: items in categories 1
                    // and 3 give {1, 3}.
                    this.candidateLists = new short[4][];
                    int categoryCount = 0;
                    for (int g2 = 0; g2 < 4; g2++) {
                        if (createPool(g2) != null) {
                            categoryCount++;
                        }
                    }
                    this.categories = new byte[categoryCount];
                    int idx = 0;
                    for (int g = 0; g < 4; g++) {
                        if (this.candidateLists[g] != null) {
                            this.categories[idx] = (byte) g;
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

    /**
     * Reads the clothing table: a short count, then per item its id, drawOrder, one skipped byte,
     * a byte-counted list of tag ids and a byte-counted list of blocking style ids; the blocker
     * list stays null when its count is zero. On any read error the stack trace is printed and
     * null returned.
     */
    static ClothingTable[] loadClothing(String name) {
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

    /**
     * Counts children of node whose first kind-12 descendant has a SelectionHighlight of the given
     * category, or of any category when category is -1; a null node or child list gives 0.
     */
    static int countItems(SceneNode node, int unused, int category) {
        SceneNode[] items;
        int count = 0;
        if (!(node == null || (items = node.getChildren()) == null)) {
            for (int i = 0; i < items.length; i++) {
                SceneNode found = items[i].findDescendant((byte) 12);
                if (!(found == null || ((SelectionHighlight) found.findComponent((byte) 12)) == null || (((SelectionHighlight) found.findComponent((byte) 12)).getCategory() != category && category != -1))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Allocates the draw pool for a category, sized by how many wardrobe entries belong to it and
     * filled with -1 so it counts as used up; the first addWardrobeItem for that category then
     * refills it. Returns null and leaves the pool unset when the category has no items.
     */
    private short[] createPool(int category) {
        int count = 0;
        for (int i = 0; i < this.wardrobeItems.length; i++) {
            if (ClothingTable.categoryOf(this.wardrobeItems[i]) == category) {
                count++;
            }
        }
        if (count <= 0) {
            return null;
        }
        this.candidateLists[category] = new short[count];
        for (int i2 = 0; i2 < this.candidateLists[category].length; i2++) {
            this.candidateLists[category][i2] = -1;
        }
        return this.candidateLists[category];
    }

    /**
     * Counts pool entries not yet drawn, that is entries other than -1.
     */
    private int countAvailable(int list) {
        int available = 0;
        for (int i = 0; i < this.candidateLists[list].length; i++) {
            if (this.candidateLists[list][i] != -1) {
                available++;
            }
        }
        return available;
    }

    /**
     * Draws one item of a category without replacement and shows it in a wardrobe cell: extra when
     * given, otherwise a new cell on board. Every entry of the pool is drawn once before the pool
     * is refilled from wardrobeItems. The category must have a pool.
     */
    final void addWardrobeItem(SceneNode board, int category, SceneNode extra) {
        ClothingTable result;
        // Refill the pool once every candidate of this category has been used.
        if (countAvailable(category) <= 0) {
            int counter = 0;
            for (int i = 0; i < this.wardrobeItems.length; i++) {
                if (ClothingTable.categoryOf(this.wardrobeItems[i]) == category) {
                    this.candidateLists[category][counter] = this.wardrobeItems[i];
                    counter++;
                }
            }
        }
        // The random pick counts only undrawn entries. Example: with pool {5, -1, 9, 12} and pick
        // 1, 5 is undrawn entry 0, -1 is skipped and 9 is entry 1, so 9 is taken, leaving {5, -1,
        // -1, 12}.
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
                    this.candidateLists[category][finalIdx] = -1;
                    result = ClothingTable.get(id);
                    break;
                }
                seen++;
            }
            finalIdx++;
        }
        if (extra == null) {
            extra = createWardrobeCell(board);
        }
        linkAndShow(extra, createItemBlock(result, true));
    }

    /**
     * Lays the tray out three per row on a 27-pixel grid starting at x -27, y 21, and keeps only
     * the first six entries active, matching the six-item cap in addPowerUp. Example: entry 4 goes
     * to x 0, y 48. Opening disables gameLayer and changes the soft keys; closing restores them
     * and moves focus to the first group.
     */
    final void showTray(boolean show) {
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
        this.gameLayer.setEnabled(!show);
        if (show) {
            this.host.setSoftKeys(1, 27);
        } else {
            this.host.setSoftKeys(1, 9);
        }
        if (!show) {
            this.focusIndex = moveFocus(this.focusGroups, 3, this.focusIndex, -1);
        }
        GameController.getInstance().clearAction();
    }

    /**
     * Clears every slot badge's flag, shows all badges and marks only the badge of stageIndex;
     * used when the slot chooser opens.
     */
    final void highlightStage(int stageIndex) {
        SceneNode[] slots = this.slotList.getChildren();
        for (int i = 0; i < slots.length; i++) {
            SceneNode badge = slots[i].findChild((byte) 24);
            StateFlag st = StateFlag.find(badge);
            if (st != null) {
                st.setFlag(2);
            }
            badge.setVisible(true);
            if (i == stageIndex) {
                badge.addComponent(new StateFlag(true));
            }
        }
    }

    /**
     * Advances the result sequence for judgedModels[currentSlot]. Steps 2 to 4 show the shirt,
     * pants and shoes rows, 5 the combo bonus and 8 the boost and streak bonuses; 6 undresses the
     * model and moves on to the next, and 7 pays the multi-judge bonus. A step that shows a dialog
     * returns without advancing, while a step with nothing to show calls the following step
     * directly.
     */
    final void showResultStep(int state) {
        this.resultStep = state;
        switch (this.resultStep) {
            case 2:
                showResultRow(this.judgedModels[this.currentSlot], 1);
                return;
            case 3:
                showResultRow(this.judgedModels[this.currentSlot], 2);
                return;
            case 4:
                showResultRow(this.judgedModels[this.currentSlot], 3);
                return;
            case 5:
                // An empty part ends this model's bonuses: the streak is reset and no combo, boost
                // or streak is checked.
                if (this.itemMissing) {
                    resetStreak();
                    showResultStep(6);
                    return;
                }
                StringBuffer msg = new StringBuffer();
                int bonus = applyCombo(this.judgedModels[this.currentSlot], msg);
                if (bonus != 0) {
                    this.dialogLayer.clearChildren();
                    showDialog(this.dialogLayer, bonus, GameController.getString(24), 100, 190, msg.toString(), 3);
                    return;
                }
                showResultStep(8);
                return;
            case 6:
                // Judged items leave the model, and the wardrobe gets fresh random items of the
                // same categories.
                undressModel(this.judgedModels[this.currentSlot], false);
                this.judgedModels[this.currentSlot] = null;
                judgeNextModel();
                return;
            case 7:
                // Paid only once, since it is cleared after its dialog; with no bonus left the
                // sequence marks itself finished as step 1.
                if (this.multiJudgeBonus > 0) {
                    this.totalScore += this.multiJudgeBonus;
                    updateRank();
                    this.dialogLayer.clearChildren();
                    showDialog(this.dialogLayer, this.multiJudgeBonus, GameController.getString(24), 100, 190, GameController.getString(52), 3);
                    this.multiJudgeBonus = 0;
                    return;
                }
                this.resultStep = 1;
                return;
            case 8:
                int doubleScoreBonus = 0;
                int streakBonus;
                // The round score is already in totalScore, so adding it once more doubles it
                // while a boost runs; the label shows the doubled value.
                if (this.boostTime > 0) {
                    doubleScoreBonus = this.roundScore;
                }
                SceneNode roundScoreLabel = this.statusLayer.findChild((byte) 5);
                MenuFactory.setLabelText(roundScoreLabel, new StringBuffer().append("").append(this.roundScore * (this.boostTime > 0 ? 2 : 1)).toString());
                this.totalScore += doubleScoreBonus;
                updateRank();
                SceneNode stage = this.judgedModels[this.currentSlot];
                int styleIndex = Tags.getInt(stage, "styleId", -1);
                if (!this.itemMissing) {
                    // Consecutive judged models with the same style id raise streakCount; any
                    // other style restarts it at 0 and becomes the new lastStyle.
                    if (this.styleIds[styleIndex] == this.lastStyle) {
                        this.streakCount++;
                    } else {
                        this.streakCount = 0;
                        this.lastStyle = this.styleIds[styleIndex];
                    }
                } else {
                    resetStreak();
                }
                // Streak bonus by streakCount: 0 and 1 earn nothing, 2 earns 100, 3 earns 250, 4
                // earns 500, and 5 or more stay at 750. Example: the third model in a row of one
                // style has streakCount 2 and earns 100.
                int[] tiers = new int[]{0, 0, 100, 250, 500, 750};
                if (this.streakCount < tiers.length) {
                    streakBonus = tiers[this.streakCount];
                } else {
                    streakBonus = tiers[tiers.length - 1];
                }
                this.totalScore += streakBonus;
                updateStreakLabel();
                updateRank();
                // With no bonus to show, the model is undressed straight away.
                if (streakBonus <= 0 && doubleScoreBonus <= 0) {
                    showResultStep(6);
                    return;
                }
                this.dialogLayer.clearChildren();
                String bonusText = null;
                if (streakBonus > 0) {
                    bonusText = GameController.getString(53);
                }
                if (doubleScoreBonus > 0) {
                    StringBuffer text = new StringBuffer();
                    if (bonusText != null) {
                        text.append(bonusText).append("\n");
                    }
                    bonusText = text.append(GameController.getString(32)).toString();
                }
                showDialog(this.dialogLayer, streakBonus + doubleScoreBonus, GameController.getString(24), 100, 190, bonusText, 3);
                return;
            default:
                return;
        }
    }

    /**
     * Moves focus among items and returns the new index. Directions 1 and 2 step forward or back,
     * clamping at the ends unless fallback is 999, which wraps; 3 goes to index 0, 4 goes to
     * fallback, and any other direction returns index unchanged. Only the target is left
     * focusable. Example: four groups, index 3, direction 1, fallback -1: 4 clamps to 3, and if
     * group 3 lacks flag 4 the next pass wraps to 0. Direction 4 with -1 leaves nothing focusable.
     */
    final int moveFocus(SceneNode[] items, int dir, int index, int fallback) {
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
            // Only the stepping directions check flag 4, and for them next is always in range; a
            // target without the flag is passed over, and with no flagged entry at all the loop
            // never ends.
            if ((dir != 1 && dir != 2) || items[next].hasFlag(4)) {
                return next;
            }
            // Keep stepping past disabled entries; 999 lets the search wrap around.
            fallback = 999;
            index = next;
        }
    }

    /**
     * Leaves the current phase and enters newState; asking for the current phase does nothing. The
     * first switch undoes what the old phase built and the second builds the new one. Phases 6 and
     * 7 move slotList into the chooser overlay, so leaving them puts it back into sceneNode before
     * stageButtons and restores the cursor saved on entry.
     */
    final void changeState(int newState) {
        GameController.getInstance().clearAction();
        if (this.phase == newState) {
            return;
        }
        this.selectedNode = null;
        switch (this.phase) {
            case 1:
                this.rootNode.setActive(false);
                break;
            case 2:
                this.resultNode.setActive(false);
                this.statusLayer.clearChildren();
                break;
            case 4:
                this.introNode.remove();
                this.introNode = null;
                break;
            case 5:
                if (this.introNode != null) {
                    this.introNode.remove();
                }
                this.introNode = null;
                break;
            case 6:
            case 7:
                this.stageCursor = this.savedStageCursor;
                this.sceneNode.insertChild(this.slotList, false, this.stageButtons);
                // falls through
            case 8:
                this.chooserNode.remove();
                this.chooserNode = null;
                break;
            default:
                break;
        }
        this.phase = newState;
        switch (newState) {
            case 1:
                this.rootNode.setActive(true);
                // When no slot holds a model, the round ends through phase 3.
                if (bringNextModels(true)) {
                    changeState(3);
                }
                this.focusIndex = moveFocus(this.focusGroups, 3, this.focusIndex, -1);
                this.displayedScore = this.totalScore;
                this.host.setSoftKeys(1, 9);
                return;
            case 2:
                this.resultNode.setActive(true);
                int idx = 0;
                this.multiJudgeBonus = 0;
                for (int i = 0; i < this.judgedModels.length; i++) {
                    if (this.judgedModels[i] != null) {
                        this.multiJudgeBonus = (new short[]{0, 250, 500})[idx];
                        idx++;
                    }
                }
                judgeNextModel();
                this.host.setSoftKeys(20, 9);
                return;
            case 3:
                this.rootNode.clearChildren();
                // host.level packs two indexes into the score tables: the upper 16 bits and the
                // low 8 bits. The best score is stored as totalScore / 10, together with the rank
                // that earned it, only when it beats the stored one; the last result is recorded
                // either way. Example: a totalScore of 12345 saves 1234.
                if (this.host.scores[this.host.level >> 16][this.host.level & 255] < (short) (this.totalScore / 10)) {
                    this.host.scores[this.host.level >> 16][this.host.level & 255] = (short) (this.totalScore / 10);
                    this.host.stars[this.host.level >> 16][this.host.level & 255] = this.rank;
                }
                this.host.saveProgress();
                this.host.lastRank = this.rank;
                this.host.lastScore = (short) (this.totalScore / 10);
                // Rank 3 or higher leads to one follow-up screen, anything lower to the other.
                if (this.rank >= 3) {
                    GameController.getInstance().goTo(14);
                    return;
                }
                GameController.getInstance().goTo(15);
                return;
            case 4:
                // The intro overlay is created once and reused for every new-style page.
                if (this.introNode == null) {
                    this.introNode = new SceneNode();
                    this.host.getScreen().insertChild(this.introNode, false, null);
                }
                showNextNewStyle();
                this.host.setSoftKeys(20, 9);
                return;
            case 5:
                // The play field is built and ticked once, but left disabled behind the controls
                // panel.
                this.rootNode.setActive(true);
                this.rootNode.tick(this.host);
                this.rootNode.setEnabled(false);
                this.introNode = new SceneNode();
                this.introNode.setFocusable(true);
                this.introNode.insertChild(MenuFactory.createLabeledPanel(this.host.buildControlsText(), 20, 9, (byte) 37, this, (byte) 1, 3, 14243219, 14737632, 3).setFocusable(true), false, null);
                this.rootNode.setVisible(true);
                this.host.getScreen().insertChild(this.introNode, false, null);
                return;
            case 6:
            case 7:
                // Before the chooser opens, the held piece is released and the cursor saved, then
                // moved to the first slot with flag 4 so the chooser starts on a usable slot.
                releaseHeldPiece();
                this.savedStageCursor = this.stageCursor;
                SceneNode[] slots = this.slotList.getChildren();
                for (int i2 = 0; i2 < slots.length; i2++) {
                    if (slots[i2].hasFlag(4)) {
                        this.stageCursor = i2;
                        break;
                    }
                }
                highlightStage(this.stageCursor);
                this.chooserNode = new SceneNode();
                this.chooserNode.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height, 0, true));
                this.chooserNode.insertChild(MenuFactory.createTextNodeWithOptions(newState == 6 ? GameController.getString(34) : GameController.getString(33), (byte) 0, DisplayInfo.centerX, this.headerHeight / 2, 3, (byte) 1, DisplayInfo.width, -1, false), false, null);
                this.chooserNode.insertChild(this.slotList, false, null);
                this.host.getScreen().insertChild(this.chooserNode, false, null);
                return;
            case 8:
                // Each option's id is its index into uniqueStyles; onAction reads it back from the
                // picked node's kind.
                String[] names = new String[this.uniqueStyles.length];
                byte[] ids = new byte[this.uniqueStyles.length];
                for (int i3 = 0; i3 < ids.length; i3++) {
                    names[i3] = GameController.getString(this.uniqueStyles[i3] + 59);
                    ids[i3] = (byte) i3;
                }
                this.chooserNode = new SceneNode();
                this.chooserNode.setFocusable(true);
                this.chooserNode.insertChild(MenuFactory.createTextNodeWithOptions(GameController.getString(33), (byte) 0, DisplayInfo.centerX, this.headerHeight / 2, 3, (byte) 1, DisplayInfo.width, -1, false), false, null);
                SceneNode styleList = GameController.buildOptionListFor(names, ids, 20, true, this);
                this.chooserNode.insertChild(styleList, false, null);
                this.host.getScreen().insertChild(this.chooserNode, false, null);
                return;
            default:
                return;
        }
    }

    /**
     * Sets rank to one more than the highest index whose limit, times 10, totalScore reaches;
     * below every limit the rank keeps its previous value. Example: limits {100, 200, 300} and a
     * score of 2500 give rank 2.
     */
    private void updateRank() {
        for (int i = this.rankThresholds.length - 1; i >= 0; i--) {
            if (this.totalScore >= this.rankThresholds[i] * 10) {
                this.rank = (byte) (i + 1);
                return;
            }
        }
    }

    /**
     * Shows the results of the first model still queued in judgedModels and returns false; when
     * none is left, it ends the judging run and returns true. Each part is scored into rowScores
     * and rowTexts before step 2 starts, and itemMissing is set when any part is empty.
     */
    private boolean judgeNextModel() {
        if (this.statusLayer != null) {
            this.statusLayer.clearChildren();
        }
        if (this.dialogLayer != null) {
            this.dialogLayer.clearChildren();
        }
        for (int i = 0; i < this.judgedModels.length; i++) {
            if (this.judgedModels[i] != null) {
                this.statusLayer.clearChildren();
                this.statusLayer.insertChild(this.judgedModels[i], false, null);
                // The model goes to y 120 unless the body image would then pass contentHeight, in
                // which case it is raised just enough to fit.
                int desiredY = 120;
                if (120 + Fonts.getHeight((short) 240) > DisplayInfo.contentHeight) {
                    desiredY = DisplayInfo.contentHeight - Fonts.getHeight((short) 240);
                }
                this.judgedModels[i].setPosition(0, desiredY);
                this.currentSlot = i;
                SceneNode model = this.judgedModels[i];
                // Row 0 is never scored, so its -10 only clears the previous model's value.
                for (int k = 0; k < this.rowScores.length; k++) {
                    this.rowScores[k] = -10;
                    this.rowTexts[k] = new StringBuffer();
                }
                short style = this.styleIds[Tags.getInt(model, "styleId", -1)];
                String text = GameController.getString(style + 59);
                this.rowScores[1] = computeScore(model.findChild((byte) 18), style, this.rowTexts[1]);
                this.rowScores[2] = computeScore(model.findChild((byte) 19), style, this.rowTexts[2]);
                this.rowScores[3] = computeScore(model.findChild((byte) 20), style, this.rowTexts[3]);
                this.itemMissing = false;
                for (int k2 = 0; k2 < this.rowScores.length; k2++) {
                    if (this.rowScores[k2] == -1) {
                        this.itemMissing = true;
                    }
                }
                this.dialogLayer.clearChildren();
                this.roundScore = 0;
                this.statusLayer.appendChild(MenuFactory.measureAndCreateTextNode(text, (byte) 0, DisplayInfo.centerX, 90, 3, (byte) 1));
                this.statusLayer.appendChild(MenuFactory.createSpriteNode((short) 269, DisplayInfo.centerX, 50, 3, 0));
                showResultStep(2);
                return false;
            }
        }
        collectCompleteModels();
        // After a run, negative time is first raised to 0, then timeGain is added and the result
        // capped at maxTime: -300 ms with a 12000 gain and a 72600 cap gives 12000. A running
        // freeze then sets timeLeft to 25500, after the cap.
        if (this.timeLeft < 0) {
            this.timeLeft = 0;
        }
        this.timeLeft += this.timeGain;
        this.timeLeft = Math.min(this.timeLeft, this.maxTime);
        if (this.freezeTime > 0) {
            this.timeLeft = 25500;
        }
        if (this.multiJudgeBonus > 0) {
            showResultStep(7);
            return true;
        }
        changeState(1);
        return true;
    }

    /**
     * Adds a power-up of the given type to the tray, at most six; it returns false when the tray
     * is full so showRoundScore can warn. The button's type tag is what onAction reads when the
     * button is pressed.
     */
    final boolean addPowerUp(int type) {
        if (this.trayNode.getChildCount() >= 6) {
            return false;
        }
        short picture = (short) (type + 256);
        SceneNode button = MenuFactory.createButtonRow(null, (byte) 30, 0, 0, new short[]{picture, picture, picture}, this, 3, (byte) 1);
        button.addComponent(new StateFlag());
        Tags.setInt(button, "type", type);
        this.trayNode.insertChild(button, false, null);
        MenuFactory.setLabelText(this.counterLabel, new StringBuffer().append("X").append(this.trayNode.getChildCount()).toString());
        this.trayButton.setEnabled(true);
        MenuFactory.setSpriteFrames(this.trayButton, new short[]{255, 255, 255});
        return true;
    }

    /**
     * Returns the SelectionHighlight of node's first item-block child, or of node itself when it
     * has none, so it works for a part, a cell or a block.
     */
    private static SelectionHighlight getItemInfo(SceneNode node) {
        SceneNode target;
        if (node != null) {
            SceneNode target2 = node.findChild((byte) 12);
            if (target2 != null) {
                target = target2;
            } else {
                target = node;
            }
            if (target != null) {
                return (SelectionHighlight) target.findComponent((byte) 12);
            }
        }
        return null;
    }

    /**
     * Looks the clothing up by the highlight's item id; returns null when node holds no item.
     */
    private ClothingTable getClothing(SceneNode node) {
        SelectionHighlight info = getItemInfo(node);
        if (info != null) {
            return ClothingTable.get(info.itemId);
        }
        return null;
    }

    /**
     * Scores one part for a style: -1 when it wears nothing, -2 when the style is among the item's
     * blockers, otherwise 50 times the weight of each of the style's tags that the item has.
     * Matched tag names, read at string index tag + 119, are appended one per line. Example: tags
     * {7, 9} with weights {2, 1} and an item carrying tag 7 give 100.
     */
    final int computeScore(SceneNode item, int style, StringBuffer buf) {
        ClothingTable clothing = getClothing(item);
        if (clothing == null) {
            return -1;
        }
        ClothingTable current = clothing;
        boolean blocked = false;
        if (current.blockers != null) {
            short[] blockers = current.blockers;
            for (int i = 0; i < blockers.length; i++) {
                if (blockers[i] == style) {
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            return -2;
        }
        int score = 0;
        for (int i2 = 0; i2 < this.styleTags[style].length; i2++) {
            if (current.hasTag(this.styleTags[style][i2])) {
                score += 50 * this.styleTagWeights[style][i2];
                if (buf != null) {
                    if (buf.length() > 0) {
                        buf.append("\n");
                    }
                    buf.append(GameController.getString(this.styleTags[style][i2] + 119));
                }
            }
        }
        return score;
    }

    /**
     * Y of the shoes row: 250, lowered to contentHeight on shorter screens.
     */
    private static int bottomRowY() {
        return Math.min(250, DisplayInfo.contentHeight);
    }

    /**
     * Draws a score picture with a title, plus an optional text panel, into layer. The title is
     * the points, left out when an item is missing, followed by titleText on a new line. The
     * header sits at x 100, and y is pulled up so half the picture width stays within
     * contentHeight. The panel's requested size is limited in the same way around y 190: with
     * bottomRowY 250 and a 60-pixel picture it asks for 180, but with contentHeight 260 that
     * becomes (260 - 190) * 2 = 140.
     */
    private void showDialog(SceneNode layer, int points, String titleText, int x, int y, String body, int textFlags) {
        int pictureId = this.itemMissing ? 253 : 277;
        int pictureWidth = Fonts.getWidth((short) pictureId);
        int col = (DisplayInfo.width - 100) - (pictureWidth / 2);
        if ((pictureWidth / 2) + y > DisplayInfo.contentHeight) {
            y = DisplayInfo.contentHeight - (pictureWidth / 2);
        }
        String title = new StringBuffer().append(this.itemMissing ? "" : new StringBuffer().append("").append(points).toString()).append(titleText == null ? "" : new StringBuffer().append("\n").append(titleText).toString()).toString();
        SceneNode header = new SceneNode((byte) 0);
        header.setPosition(100, y);
        header.addComponent(new ImageComponent((short) pictureId));
        header.addComponent(new TextComponent(title, (byte) 1));
        layer.appendChild(header);
        if (body != null) {
            int requestedWidth = (bottomRowY() - 130) + pictureWidth;
            if ((requestedWidth / 2) + 190 > DisplayInfo.contentHeight) {
                requestedWidth = (DisplayInfo.contentHeight - 190) << 1;
            }
            layer.appendChild(MenuFactory.buildPanel(body, -1, -1, (byte) 0, null, (byte) 0, 5, col, requestedWidth, 16777215, 0, textFlags).setPosition(100 + (pictureWidth / 2) + (col / 2), 190));
        }
    }

    /**
     * Updates the round score label, creating it on first use, and shows one medal per tier
     * reached; the tier is the highest limit index the round score meets. From tier 2 up, the
     * style's power-up is awarded, or a warning dialog is shown when the tray is full; either way
     * the reward is then cleared, so it is handled once. Example: limits {500, 1000, 1500} and
     * 1200 points give tier 1 and two medals.
     */
    private void showRoundScore(SceneNode model) {
        SceneNode label = this.statusLayer.findChild((byte) 5);
        if (label == null) {
            label = MenuFactory.measureAndCreateTextNode("", (byte) 5, DisplayInfo.centerX, 60, 3, (byte) 1);
            this.statusLayer.insertChild(label, false, null);
        }
        MenuFactory.setLabelText(label, new StringBuffer().append("").append(this.roundScore).toString());
        int medalTier = -1;
        for (int i = 0; i < this.medalThresholds.length; i++) {
            if (this.roundScore >= this.medalThresholds[i]) {
                medalTier = i;
            }
        }
        if (medalTier >= 0) {
            for (int i2 = 0; i2 < medalTier + 1; i2++) {
                this.statusLayer.appendChild(MenuFactory.createSpriteNode((short) (i2 + 270), DisplayInfo.centerX, 50, 3, 0));
            }
            if (medalTier >= 2 && this.stylePowerUps[Tags.getInt(model, "styleId", -1)] >= 0) {
                if (addPowerUp(this.stylePowerUps[Tags.getInt(model, "styleId", -1)])) {
                    SceneNode icon = MenuFactory.createSpriteNode((short) (this.stylePowerUps[Tags.getInt(model, "styleId", -1)] + 256), DisplayInfo.width, 0, 24, 0);
                    icon.addComponent(new StateFlag(true));
                    this.statusLayer.appendChild(icon);
                } else {
                    String warning = GameController.getString(55);
                    int warningWidth = DisplayInfo.width - (DisplayInfo.width / 6);
                    showResultDialog(MenuFactory.buildPanel(warning, 44, -1, (byte) 48, this, (byte) 1, 64, warningWidth, GameController.fonts[1].wrappedHeight(warning, warningWidth) + 2 * GameController.fonts[1].getLineHeight(), 14737632, 1552314, 3).setPosition(DisplayInfo.width / 2, DisplayInfo.height / 2), true);
                }
                this.stylePowerUps[Tags.getInt(model, "styleId", -1)] = -1;
            }
        }
        updateRank();
    }

    /**
     * Shows one result row and adds its points. Rows 1, 2 and 3 sit at y 130, 190 and bottomRowY.
     * A negative score adds nothing and shows a fixed message instead of tag names: string 30 for
     * an empty part, 31 for a blocked item. An empty part anywhere zeroes every row of the model.
     */
    private void showResultRow(SceneNode stage, int row) {
        this.dialogLayer.clearChildren();
        int textFlags = 0;
        int delta = this.rowScores[row] > 0 ? this.rowScores[row] : 0;
        int y = 0;
        switch (row) {
            case 1:
                y = 130;
                textFlags = 17;
                break;
            case 2:
                y = 190;
                textFlags = 3;
                break;
            case 3:
                y = bottomRowY();
                textFlags = 33;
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
        if (this.itemMissing) {
            delta = 0;
        }
        showDialog(this.dialogLayer, delta, null, 100, y, label, textFlags);
        this.totalScore += delta;
        this.roundScore += delta;
        showRoundScore(stage);
    }

    /**
     * Awards the first combo all of whose tags appear on at least one worn part, where one part
     * may cover several tags. The bonus goes to both the round and the total, its tag names are
     * appended to buf, and 0 is returned when no combo matches. Example: combo {4, 6} matches a
     * shirt tagged 4 together with shoes tagged 6.
     */
    private int applyCombo(SceneNode model, StringBuffer buf) {
        int group = -1;
        for (int g = 0; g < this.combos.length; g++) {
            int matched = 0;
            for (int tag = 0; tag < this.combos[g].length; tag++) {
                for (int category = 1; category < 4; category++) {
                    byte kind = partKind(category);
                    ClothingTable cloth;
                    if (kind > 0 && (cloth = getClothing(model.findChild(kind))) != null && cloth.hasTag(this.combos[g][tag])) {
                        matched++;
                        break;
                    }
                }
            }
            if (matched >= this.combos[g].length) {
                group = g;
                break;
            }
        }
        if (group < 0) {
            return 0;
        }
        short bonus = this.comboBonus[group];
        for (int i = 0; i < this.combos[group].length; i++) {
            if (i != 0) {
                buf.append("\n");
            }
            buf.append(GameController.getString(this.combos[group][i] + 119));
        }
        this.roundScore += bonus;
        this.totalScore += bonus;
        showRoundScore(model);
        return bonus;
    }

    /**
     * Clears the streak and empties the streak labels through updateStreakLabel.
     */
    private void resetStreak() {
        this.streakCount = 0;
        this.lastStyle = -1;
        updateStreakLabel();
    }

    /**
     * Shows the streak style name and x followed by streakCount + 1, so the first model of a style
     * reads x 1; both labels are emptied when there is no streak style.
     */
    private void updateStreakLabel() {
        if (this.lastStyle >= 0) {
            MenuFactory.setLabelText(this.streakStyleLabel, GameController.getString(this.lastStyle + 59));
            MenuFactory.setLabelText(this.streakLabel, new StringBuffer().append("x ").append(this.streakCount + 1).toString());
            return;
        }
        MenuFactory.setLabelText(this.streakStyleLabel, "");
        MenuFactory.setLabelText(this.streakLabel, "");
    }

    /**
     * Strips every part of the model and restocks the wardrobe by category. With toWardrobe the
     * same items come back in new cells; otherwise a fresh random item of each worn category is
     * drawn. Each part's kind-13 component is made visible again, and the wardrobe layout is
     * recomputed.
     */
    final void undressModel(SceneNode stage, boolean toWardrobe) {
        if (stage != null) {
            for (int i = 1; i < 4; i++) {
                byte code = partKind(i);
                if (code > 0) {
                    SceneNode part = stage.findChild(code);
                    SelectionHighlight item = getItemInfo(part);
                    if (toWardrobe) {
                        if (item != null) {
                            linkAndShow(createWardrobeCell(this.wardrobeNode), createItemBlock(ClothingTable.get(item.itemId), true));
                        }
                    } else if (item != null) {
                        addWardrobeItem(this.wardrobeNode, item.getCategory(), null);
                    }
                    Component glow = part.findComponent((byte) 13);
                    if (glow != null) {
                        glow.setVisible(true);
                    }
                    SceneNode block = part.findChild((byte) 12);
                    if (block != null) {
                        block.remove();
                    }
                }
            }
            ShapeLayout layout = ShapeLayout.of(this.wardrobeNode);
            if (layout != null) {
                layout.reset();
                layout.apply(this.wardrobeNode);
            }
        }
    }

    /**
     * Redraws wardrobe items in place. Category 0 replaces every item with a new draw from its own
     * category; any other value replaces only items of that category. Each cell keeps its place
     * and receives its new block through addWardrobeItem.
     */
    private void replaceItems(int category) {
        SceneNode[] cells = this.wardrobeNode.getChildren();
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                SelectionHighlight block = getItemInfo(cells[i]);
                if (block != null) {
                    SceneNode item = cells[i].findChild((byte) 12);
                    if (category == 0) {
                        byte itemCategory = block.getCategory();
                        item.remove();
                        addWardrobeItem(this.wardrobeNode, itemCategory, cells[i]);
                        this.wardrobeNode.tick(this.host);
                    } else if (block.getCategory() == category) {
                        item.remove();
                        addWardrobeItem(this.wardrobeNode, category, cells[i]);
                        this.wardrobeNode.tick(this.host);
                    }
                }
            }
        }
    }

    /**
     * Searches by identity; returns -1 when value is not in table.
     */
    private static int indexOf(SceneNode[] table, SceneNode value) {
        for (int j = 0; j < table.length; j++) {
            if (table[j] == value) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Builds a model wearing a style's example outfit for the intro page. Each item id other than
     * -1 becomes a block without a wardrobe picture, placed on its matching part in the worn state
     * and replacing anything already there; the parts are then ordered by draw order. An error
     * while building is printed, and the partly dressed model is still returned.
     */
    private SceneNode buildExampleModel(int index) {
        GameController.getString(index + 59);
        SceneNode model = createModel(modelLook(-1));
        try {
            for (int k = 0; k < this.styleOutfits[index].length; k++) {
                if (this.styleOutfits[index][k] != -1) {
                    SceneNode block = createItemBlock(ClothingTable.get(this.styleOutfits[index][k]), false);
                    SelectionHighlight tag = (SelectionHighlight) block.findComponent((byte) 12);
                    SceneNode target = model.findDescendant(partKind(tag.getCategory()));
                    Component glow = target.findComponent((byte) 13);
                    if (glow != null) {
                        glow.setVisible(false);
                    }
                    SceneNode cell = block.parent;
                    if (cell != null) {
                        cell.removeChild(block);
                    }
                    SceneNode displaced = target.findChild((byte) 12);
                    if (displaced != null) {
                        target.removeChild(displaced);
                        if (cell != null) {
                            cell.insertChild(displaced, false, null);
                        }
                        ((SelectionHighlight) displaced.findComponent((byte) 12)).setState(block, 1);
                    }
                    target.insertChild(block, false, null);
                    tag.setState(block, 2);
                    block.setPosition(0, 0);
                }
            }
            sortChildrenByOrder(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * A 2-pixel-wide, full-height bar at x, used as a frame line on the intro page.
     */
    private static SceneNode createStripe(int x, int y) {
        SceneNode stripe = new SceneNode();
        stripe.setX(x);
        stripe.addComponent(new RectSprite(0, 20).setArea(2, DisplayInfo.height, 685696, true));
        return stripe;
    }

    /**
     * Moves to the next new style and builds its intro page. After the last one, play starts
     * through the controls panel (phase 5) on level 0 and directly in phase 1 otherwise. Each page
     * is rebuilt from scratch: backdrop, a lane inset by a sixteenth of the width on each side
     * with frame bars, a header with the style name, the example model, and the list of the
     * style's tags.
     */
    final void showNextNewStyle() {
        this.newStyleIndex++;
        if (this.newStyleIndex >= this.newStyles.length) {
            changeState(this.host.level == 0 ? 5 : 1);
            return;
        }
        this.introNode.clearChildren();
        this.introNode.setActive(true);
        int width = DisplayInfo.width - (DisplayInfo.width / 8);
        int margin = DisplayInfo.width / 16;
        SceneNode backdrop = new SceneNode();
        backdrop.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height, 951440, true));
        this.introNode.insertChild(backdrop, false, null);
        SceneNode lane = new SceneNode();
        lane.setX(margin);
        lane.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width - (margin << 1), DisplayInfo.height, 1344147, true));
        this.introNode.insertChild(lane, false, null);
        this.introNode.insertChild(createStripe(margin - 2, 2), false, null);
        this.introNode.insertChild(createStripe(margin - 4, 2), false, null);
        this.introNode.insertChild(createStripe(margin + width, 2), false, null);
        this.introNode.insertChild(createStripe(margin + width + 2, 2), false, null);
        // Example for a 240-pixel-wide screen: width 210, margin 15, and the model starts at x 120
        // - 105 + 21 = 36.
        int gridStartX = (DisplayInfo.centerX - (width >> 1)) + (width / 10);
        int gridStartY = GameController.fonts[1].getLineHeight() << 2;
        SceneNode header = new SceneNode();
        header.setPosition(DisplayInfo.centerX, gridStartY / 2);
        header.addComponent(new RectSprite().setArea(width - (DisplayInfo.width / 8), GameController.fonts[1].getLineHeight() << 1, 807005, true));
        header.addComponent(new TextComponent(GameController.getString(this.newStyles[this.newStyleIndex] + 59), (byte) 1, 0, 3));
        this.introNode.insertChild(header, false, null);
        SceneNode grid = buildExampleModel(this.newStyles[this.newStyleIndex]).setPosition(gridStartX, gridStartY);
        this.introNode.insertChild(grid, false, null);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < this.styleTags[this.newStyles[this.newStyleIndex]].length; i++) {
            if (i != 0) {
                text.append("\n");
            }
            text.append(GameController.getString(this.styleTags[this.newStyles[this.newStyleIndex]][i] + 119));
        }
        // The tag panel fills the height from the model's top down to 40 pixels above the bottom
        // of the screen.
        int footerHeight = (DisplayInfo.height - 40) - gridStartY;
        this.introNode.appendChild(MenuFactory.buildPanel(text.toString(), -1, -1, (byte) 0, null, (byte) 1, 5, (width / 2) + 20, footerHeight, 16777215, 0, 6).setPosition(DisplayInfo.centerX + 40, gridStartY + (footerHeight >> 1)));
    }
}
