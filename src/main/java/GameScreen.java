/*
 * Builds, lays out, paints and drives the menu screens and in-game overlays as a flat table of
 * widgets kept in parallel arrays indexed by widget number, and it also draws the timed intro
 * sequence directly. Each screen change empties the table through resetState, and dispatchEvent
 * with event 30 rebuilds it. Widgets are appended by addWidget, grouped under type-8 parents, and
 * positioned with layoutChildren, wrapContent, alignX and alignY. Every change to a widget's
 * rectangle goes through refreshWidget, which records dirty rectangles that paint consumes and
 * clears. Input flows from onInput to the focused widget or to every active widget and then into
 * dispatchEvent, whose codes move between screens through a history stack or queue requests to the
 * host.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Menu and widget system.
 * Widget types: 1 button, 3 scrolling text box, 4 filled rectangle, 5 image, 6 text,
 * 7 scroll bar, 8 group, 12 animated background, 13 bar, 14 scroll list, 15 count label, 16 credits.
 */
public final class GameScreen {
    // Positions of the intro scene characters, relative to the scene origin
    private int[] sceneCharX;
    private int[] sceneCharY;
    /**
     * Drift of the far background layer in thousandths of a pixel. Paint adds 1000 per redraw and
     * wraps at 128000, so the layer moves one pixel per redraw over a 128-pixel cycle.
     */
    private int animOffset;
    /**
     * Same scheme as animOffset for the near layer, but paint adds 3000 per redraw, so this layer
     * moves three pixels per redraw and appears faster than the far one.
     */
    private int bgOffset;
    /**
     * Flash position in thousandths of a pixel. Paint divides it by 1000 before drawing and picks
     * a new random value at the start of each flash cycle.
     */
    private int flashX;
    private int flashY;
    /**
     * Flash cycle counter. Paint adds 100 per redraw and resets it at 3500, so one cycle spans 35
     * redraws, and the flash is drawn only while the phase is below 500, which covers the first
     * five of them.
     */
    private int flashPhase;
    /**
     * Milliseconds into the intro timeline. updateTimer advances it and paint reads it to decide
     * what to draw. The three logos occupy 0 to 6000, the animated scene runs after that, and
     * reaching 19100 in state 1 ends the intro.
     */
    private int sceneTime;
    /**
     * Accumulates elapsed milliseconds until it passes 400, then resets and flips blinkState,
     * which paint uses to show the eyes overlay.
     */
    private int blinkTimer;
    /**
     * Top edge of intro stage image 88 on screen. Paint raises it from the bottom edge, holds it,
     * and later lowers it again, and every other scene element is drawn relative to sceneX and
     * this value.
     */
    private int sceneY;
    private int sceneX;
    private int sceneOffsetH;
    private int sceneOffsetW;
    /**
     * Intro phase: 0 while the logos play, where a key skips to the next logo, and 1 during the
     * animated scene started from the sound question, where a key ends the intro.
     */
    private int sceneState;
    private int shakeIndex;
    private int[] widgetWidths;
    /**
     * Per-widget payload whose shape depends on the type: an int array of child indexes for
     * groups, an Object array for buttons, text, images, scroll bars, lists and count labels, a
     * Boolean for bars, an Integer colour for rectangles, and a String array for credits.
     */
    private Object[] widgetData;
    private GameScreen2 host;
    private long lastTickMillis;
    private int styleCount;
    /**
     * Style records made by addStyle, ten ints each: image id, frame, font id, palette, left,
     * centre and right slice widths, alignment bits, and x and y text offsets. Buttons and list
     * rows store style indexes into this table.
     */
    private int[][] widgetStyles;
    private int[] flashOffsets;
    private int[] shakeOffsets;
    private boolean soundEnabled;
    /**
     * Number of valid entries in historyScreens and historyValues. pushScreen, popScreen and
     * several event handlers change it, and setting it to 0 discards the back stack.
     */
    private int historyDepth;
    private boolean flashActive;
    private boolean blinkState;
    private int[] widgetYs;
    private int[] widgetHeights;
    /**
     * First of the parallel widget arrays. Every array in this group is indexed by the same widget
     * number, and addWidget grows all of them together so that they keep one length.
     */
    private int[] widgetTypes = new int[10];
    /**
     * Bit 1 makes a widget paintable, bit 2 marks it active, so broadcast input reaches it and
     * buttons use their normal rather than disabled style, bit 4 makes it focusable, and bit 8
     * marks it dirty for the next paint. Focus requires all three of bits 1, 2 and 4.
     */
    private int[] widgetFlags;
    /**
     * Caller-chosen id that event handlers receive, or -1 for widgets that report none. Menu ids
     * of 1000 and above mark entries whose text came from the label table rather than the text
     * table.
     */
    private int[] widgetIds;
    private int screenWidth;
    /**
     * Anchor in 1/256 of the widget's width. The stored x lies this fraction across the widget, so
     * 0 means the stored x is the left edge and 128 means it is the centre.
     */
    private int[] widgetAnchorX;
    private int screenHeight;
    /**
     * Dirty rectangle list of at most ten entries across these four arrays. addDirtyRect fills and
     * merges entries, and paint draws within each entry and then empties the list.
     */
    private int[] clipYs;
    private int[] clipWidths;
    private int styleButtonFocused;
    private int[] clipHeights;
    private int styleButton;
    /**
     * Back stack of up to 16 screen codes. historyValues holds, at the same depth, the focused
     * widget index to restore when that screen is popped.
     */
    private int[] historyScreens;
    private int styleButtonDisabled;
    private int styleLabelFocused;
    private int[] clipXs;
    private int styleLabel;
    private int[] widgetAnchorY;
    private int styleListFocused;
    private int[] historyValues;
    private int styleList;
    private int[] widgetXs;
    private int styleListDisabled;
    private int styleListDisabledFocused;
    private int infoTitleId;
    private int infoTextId;
    /**
     * Height of soft key image 64, reserved at the bottom of most screens. The stats overlay sets
     * it to zero on screens 128 pixels high or less, and it stays zero until onScreenChange reads
     * it again.
     */
    private int softKeyBarHeight;
    /**
     * Selected row of the current scroll list, as an index into its item array. It survives screen
     * rebuilds, so a list screen reopens on the same row unless a handler resets it to 0 first.
     */
    private int listCursor;
    private int widgetTotal;
    private int clipTotal;
    public boolean effectsEnabled;
    public GameScreen2 canvas;
    /**
     * Index of the widget holding keyboard focus, or -1 when no focusable widget exists on the
     * screen.
     */
    public int focusIndex;
    public boolean creditsFastScroll;
    public int timeLabelId;
    public int scoreLabelId;
    public int rankLabelId;
    public int lockedLabelId;
    /**
     * Pixel offset of the first drawn credits line from the top of the credits box. It starts at
     * the box height, so the text enters from the bottom.
     */
    public int creditsOffset;
    public int creditsIndex;
    public int creditsSpeed;
    /**
     * Index of each widget's parent group, or -1 for the root group.
     */
    public int[] widgetParents = new int[10];
    /**
     * Full-canvas group created by resetState. It is always index 0 because resetState empties the
     * widget table before adding it.
     */
    public int rootWidget;
    /**
     * Current screen code, or -1 before the first screen. Codes 20 to 22 are in-game overlays, 8
     * and 9 are the intro, and the other codes are menu screens.
     */
    public int screenState;

    /**
     * Returns the fixed record name exposed to callers; the options themselves are written by
     * saveOptions under the separate record name opt.
     */
    public static String getSaveName() {
        return "mib_sav";
    }

    /**
     * Font tile 58, used for body text, wrapped pages, count labels and credits.
     */
    private TileSheet menuFont() {
        return host.getTile(58);
    }

    /**
     * Builds a stack of ordinary buttons whose text comes from the text table and whose ids are
     * exactly the given ids, with no 1000 offset.
     */
    private int addList(int parent, int[] ids) {
        return addMenu(parent, ids, null, false);
    }

    /**
     * Copies source into a new zero-filled array of the requested size; size must be at least
     * source.length, or arraycopy throws.
     */
    private static int[] growArray(int size, int[] source) {
        int[] grown = new int[size];
        System.arraycopy(source, 0, grown, 0, source.length);
        return grown;
    }

    /**
     * Queues host event 102, the same event that key -21 sends during the intro and that the back
     * key sends from screen 20.
     */
    private void requestExit() {
        host.enqueueEvent(102, -1, null);
    }

    public final void showGameMenu() {
        pushScreen(20);
    }

    public final void showLevelComplete() {
        pushScreen(21);
    }

    /**
     * Releases host pack 11 before opening the main menu. Pushing screen 0 also clears the back
     * stack, so back cannot return to the intro.
     */
    private void finishIntro() {
        host.releasePack(11);
        pushScreen(0);
    }

    /**
     * Looks up a string in text table sprite 75. labelFor reads table 62 instead, and addMenu adds
     * 1000 to the id of any button whose text comes from table 62.
     */
    private String textFor(int id) {
        return host.getSprite(75).getText(id);
    }

    private String labelFor(int id) {
        return host.getSprite(62).getText(id);
    }

    /**
     * Plain accessors into the parallel widget arrays. The raw x and y are the stored anchor
     * point, while xPosOf and yPosOf convert them to the top-left corner.
     */
    public final Object dataOf(int id) {
        return widgetData[id];
    }

    public final int heightOf(int id) {
        return widgetHeights[id];
    }

    public final int widthOf(int id) {
        return widgetWidths[id];
    }

    public final int rawXOf(int id) {
        return widgetXs[id];
    }

    public final int typeOf(int id) {
        return widgetTypes[id];
    }

    public final int parentOf(int id) {
        return widgetParents[id];
    }

    public final int rawYOf(int id) {
        return widgetYs[id];
    }

    /**
     * Scroll bar accessors. The bar's data array holds the position at slot 0, the maximum at slot
     * 1 and the page size at slot 6 as Integer objects, which are unboxed here.
     */
    public final int pageSizeOf(int id) {
        return (Integer) ((Object[]) widgetData[id])[6];
    }

    public final int maxScrollOf(int id) {
        return (Integer) ((Object[]) widgetData[id])[1];
    }

    public final int scrollPosOf(int id) {
        return (Integer) ((Object[]) widgetData[id])[0];
    }

    public final void showLevelStats() {
        pushScreen(22);
    }

    /**
     * Overwrites a style's alignment bits and text offsets. Styles are shared, so every widget
     * using the style changes on its next paint; this is why addScrollList rewrites all four list
     * styles each time it builds a list.
     */
    public final void setTextAlign(int style, int align, int offsetX, int offsetY) {
        widgetStyles[style][7] = align;
        widgetStyles[style][8] = offsetX;
        widgetStyles[style][9] = offsetY;
    }

    /**
     * Refreshes before and after the change so that both the old and the new rectangle are
     * repainted. setAnchor, setRawPosition and placeAt follow the same before-and-after pattern.
     */
    public final void setSize(int id, int width, int height) {
        refreshWidget(id);
        widgetWidths[id] = width;
        widgetHeights[id] = height;
        refreshWidget(id);
    }

    public final void setAnchor(int id, int anchorX, int anchorY) {
        refreshWidget(id);
        widgetAnchorX[id] = anchorX;
        widgetAnchorY[id] = anchorY;
        refreshWidget(id);
    }

    /**
     * Rebuilds from scratch: resetState empties the widget table, the new code is stored, and
     * event 30 makes dispatchEvent build that screen's widgets. History is not touched here;
     * pushScreen and popScreen manage it.
     */
    public final void setScreen(int screen) {
        resetState();
        this.screenState = screen;
        dispatchEvent(30, screen);
    }

    /**
     * Places a 15-pixel bar at the top of the root and centres the title text in font 78 on it.
     * This is why content groups on titled screens start at y 15.
     */
    private void addTitle(int textId) {
        int bar = addBar(rootWidget, 15, false);
        centerOn(addText(rootWidget, textFor(textId), 78, 0, -1), bar);
    }

    /**
     * Passes reference as the bottom edge only. If reference is the widget's parent, the widget's
     * bottom is placed at the parent's bottom; otherwise the widget is placed directly above the
     * reference's top edge.
     */
    private void alignAbove(int id, int reference) {
        alignY(id, -1, reference, 0, 0, 0, -1);
    }

    /**
     * Centres on both axes with ratio 128. For a non-parent reference, alignX uses the reference's
     * right edge as left and its left edge as right. Example: reference x 0 width 240, widget
     * width 60 gives left 240, space 0 - 240 - 60 = -300, and x 240 - 150 = 90, which is centred.
     */
    private void centerOn(int id, int reference) {
        alignX(id, reference, reference, 0, 0, 0, 128);
        alignY(id, reference, reference, 0, 0, 0, 128);
    }

    /**
     * Stores the title and body text ids read by screen 3's builder, then pushes screen 3. Body id
     * 27 selects the auto-scrolling page instead of a scroll box.
     */
    private void showInfo(int titleId, int textId) {
        this.infoTitleId = titleId;
        this.infoTextId = textId;
        pushScreen(3);
    }

    /**
     * Replaces the text slot of a button's data and repaints it. The button's width and height are
     * left unchanged.
     */
    public final void setButtonText(int id, String text) {
        ((Object[]) widgetData[id])[0] = text;
        refreshWidget(id);
    }

    public final void setMaxScroll(int id, int max) {
        ((Object[]) widgetData[id])[1] = new Integer(max);
    }

    public final void setPageSize(int id, int size) {
        ((Object[]) widgetData[id])[6] = new Integer(size);
    }

    /**
     * Clamps into the range 0 to max. Because the lower clamp runs last, a negative max, which
     * occurs when the page is larger than the item count, yields 0.
     */
    public final void setScrollPosition(int id, int position) {
        int max = maxScrollOf(id);
        if (position > max) {
            position = max;
        }
        if (position < 0) {
            position = 0;
        }
        ((Object[]) widgetData[id])[0] = new Integer(position);
    }

    /**
     * Writes sound and then effects as two booleans. onScreenChange event 3 reads them back in the
     * same order, so the two methods must agree on it. Any failure is swallowed, and the options
     * then stay unsaved.
     */
    public final void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(effectsEnabled);
            host.writeRecord("opt", bytes.toByteArray());
            out.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the text of button 1020 to label 20 followed by label 21 when effects are on, or label
     * 22 when they are off. The button must exist on the current screen; the callers in this class
     * run right after building screens 6 and 20 or from those screens' handlers.
     */
    private void updateEffectsLabel() {
        int id = findIdByType(1020);
        StringBuffer buffer = new StringBuffer().append(labelFor(20));
        String state;
        if (!effectsEnabled) {
            state = labelFor(22);
        } else {
            state = labelFor(21);
        }
        setButtonText(id, buffer.append(state).toString());
    }

    /**
     * Same scheme as updateEffectsLabel for button 1019 with prefix label 19, reflecting
     * soundEnabled.
     */
    private void updateSoundLabel() {
        int id = findIdByType(1019);
        StringBuffer buffer = new StringBuffer().append(labelFor(19));
        String state;
        if (!soundEnabled) {
            state = labelFor(22);
        } else {
            state = labelFor(21);
        }
        setButtonText(id, buffer.append(state).toString());
    }

    /**
     * Builds text 19 followed by the host's best score, a slash, and the level's entry in
     * GameScreen2.frameCounts. Level -1 yields the fixed text 10/10; the level list is built that
     * way and then event 36 replaces it with the real values.
     */
    private String scoreLabel(int level) {
        StringBuffer buffer = new StringBuffer(16);
        buffer.append(textFor(19));
        if (level != -1) {
            buffer.append(host.getBestScore(level));
            buffer.append("/");
            buffer.append(GameScreen2.frameCounts[level]);
        } else {
            buffer.append("10/10");
        }
        return buffer.toString();
    }

    /**
     * Builds text 18 followed by the host's maximum score for the level.
     */
    private String timeLabel(int level) {
        return new StringBuffer().append(textFor(18)).append(host.getMaxScore(level)).toString();
    }

    /**
     * For a locked mode, returns text 23 alone; otherwise returns text 22, a space, and the host's
     * bonus value for that mode index.
     */
    private String rankLabel(int index) {
        if (!host.isModeUnlocked(index)) {
            return textFor(23);
        }
        return new StringBuffer().append(textFor(22)).append(" ").append(host.getBonus(index)).toString();
    }

    /**
     * Stores the flag and passes it to SoundManager. When sound is on and the screen is 6, 7, or
     * 20 with the game running, it starts sound 67; in every other case, including turning sound
     * off, it calls stopSound.
     */
    private void setSoundOn(boolean enabled) {
        this.soundEnabled = enabled;
        SoundManager.setEnabled(enabled);
        int screen = this.screenState;
        if (this.soundEnabled && (screen == 20 && host.gameLogic.isRunning() || screen == 7 || screen == 6)) {
            host.playSound(67, true);
            return;
        }
        host.stopSound();
    }

    /**
     * Records the current screen and its focus before switching, unless the current screen is an
     * overlay (20 to 22), the initial -1, or the 16-entry stack is full. Screens 0 and 13 clear
     * the stack after that record, so back from them never returns to earlier screens.
     */
    private void pushScreen(int screen) {
        if (!isGameCode(screenState) && screenState != -1 && historyDepth < historyScreens.length) {
            historyScreens[historyDepth] = screenState;
            historyValues[historyDepth] = focusIndex;
            historyDepth++;
        }
        if (screen == 0 || screen == 13) {
            historyDepth = 0;
        }
        setScreen(screen);
    }

    /**
     * Restores the previous screen and then tries to refocus the saved widget index. selectItem
     * ignores that index unless it names a focusable widget in the rebuilt screen. With an empty
     * stack nothing happens.
     */
    public final void popScreen() {
        if (historyDepth > 0) {
            historyDepth--;
            setScreen(historyScreens[historyDepth]);
            selectItem(historyValues[historyDepth]);
        }
    }

    /**
     * Pushes a screen and then focuses the widget whose caller id is selectedId, if the built
     * screen contains one.
     */
    private void enterScreen(int screen, int selectedId) {
        pushScreen(screen);
        int index = findIdByType(selectedId);
        if (index != -1) {
            selectItem(index);
        }
    }

    /**
     * Accepts only indexes of widgets that are visible, active and focusable, meaning flags & 7 ==
     * 7. Any other index, including -1, leaves focus unchanged. Nothing is repainted here.
     */
    public final void selectItem(int index) {
        if (index >= 0 && (widgetFlags[index] & 7) == 7) {
            this.focusIndex = index;
        }
    }

    /**
     * Called after a widget's flags change. It gives focus to the widget if nothing is focused and
     * it has become focusable. If the focused widget stopped being focusable, focus moves to the
     * first focusable widget after it or, failing that, the last one before it. Example: focusable
     * 1 and 6 with index 3 hidden gives 6.
     */
    private void updateFocus(int index) {
        if (this.focusIndex == -1 && (widgetFlags[index] & 7) == 7) {
            this.focusIndex = index;
        } else if (this.focusIndex == index && (widgetFlags[index] & 7) != 7) {
            this.focusIndex = -1;
            for (int i = 0; i < widgetTotal; i++) {
                if ((widgetFlags[i] & 7) == 7) {
                    this.focusIndex = i;
                    if (i > index) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Steps through widget indexes with wrap-around until it lands on a focusable one, so focus
     * order follows creation order. Example: four widgets with 1 and 3 focusable, forward from 3
     * wraps to 0, skips it, and stops at 1. On a change, both widgets are repainted and event 36
     * is sent with 0.
     */
    public final void moveFocus(boolean forward) {
        if (focusIndex != -1) {
            int previous = focusIndex;
            if (forward) {
                do {
                    focusIndex++;
                    if (focusIndex >= widgetTotal) {
                        focusIndex = 0;
                    }
                } while ((widgetFlags[focusIndex] & 7) != 7);
            } else {
                do {
                    focusIndex--;
                    if (focusIndex < 0) {
                        focusIndex = widgetTotal - 1;
                    }
                } while ((widgetFlags[focusIndex] & 7) != 7);
            }
            if (previous != focusIndex) {
                refreshWidget(previous);
                refreshWidget(focusIndex);
                dispatchEvent(36, 0);
            }
        }
    }

    /**
     * Runs only on intro screens 8 and 9. Each call adds the real time since the previous call,
     * capped at 200 ms so a stall advances the timeline by at most that much, toggles the blink
     * about every 400 ms, and fires the two timeline exits.
     */
    public final void updateTimer() {
        if (screenState == 9 || screenState == 8) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastTickMillis);
            if (elapsed > 200) {
                elapsed = 200;
            }
            blinkTimer += elapsed;
            if (blinkTimer > 400) {
                blinkTimer = 0;
                blinkState = !blinkState;
            }
            lastTickMillis = now;
            sceneTime += elapsed;
            // State 1 starts at 6000 when the sound question is answered, so the scene plays for
            // 13100 ms of clamped time before finishIntro opens the main menu. State 0 leaves the
            // logos at 6000 through advanceIntro, which opens the sound question.
            if (sceneState == 1 && sceneTime > 19100) {
                finishIntro();
            }
            if (sceneState == 0 && sceneTime >= 6000) {
                advanceIntro();
            }
        }
    }

    /**
     * Adds the soft key images and sets the host's soft key texts. Image 64 is placed in the
     * bottom-right corner and image 60 in the bottom-left, each one pixel in from the edges. The
     * right text is label 1 on screens 7 to 9, label 26 on 20 and 22, and label 24 elsewhere.
     */
    private void buildSoftKeys(int parent, boolean showLeft, boolean showRight) {
        if (showLeft) {
            int key = addImage(parent, 64);
            alignY(key, -1, parent, 0, 0, 1, -1);
            alignX(key, -1, parent, 0, 0, 1, -1);
            host.setLeftLabel(labelFor(23));
        } else {
            host.setLeftLabel(null);
        }
        if (!showRight) {
            host.setRightLabel(null);
            return;
        }
        int key = addImage(parent, 60);
        alignY(key, -1, parent, 0, 0, 1, -1);
        alignX(key, parent, -1, 0, 1, 0, -1);
        int labelId;
        switch (screenState) {
            case 7:
            case 8:
            case 9:
                labelId = 1;
                break;
            case 20:
            case 22:
                labelId = 26;
                break;
            default:
                labelId = 24;
                break;
        }
        host.setRightLabel(labelFor(labelId));
    }

    /**
     * Runs the one-argument constructor first, which empties the widget table through canvas, and
     * then assigns host, so host and canvas refer to the same object. It enables sound and effects
     * by default; onScreenChange event 3 may later overwrite both from the saved record.
     */
    public GameScreen(GameScreen2 host, boolean flag) {
        this(host);
        effectsEnabled = true;
        soundEnabled = true;
        this.listCursor = 0;
        animOffset = 0;
        bgOffset = 0;
        flashX = 0;
        flashY = 0;
        flashPhase = 0;
        // Pixel shift for flash steps 0 to 4: paint moves the flash left and down by the step's
        // amount as it plays.
        flashOffsets = new int[]{0, 1, 10, 32, 43};
        lastTickMillis = 0L;
        blinkTimer = 0;
        blinkState = false;
        // Vertical offsets that paint cycles through, one per redraw, while sceneTime is between
        // 10100 and 10500, producing a shake of the whole scene.
        shakeOffsets = new int[]{8, 0, 3, 0};
        shakeIndex = 0;
        sceneCharX = new int[]{60, 104, 86};
        sceneCharY = new int[]{83, 69, 80};
        screenWidth = GameScreen2.screenWidth;
        screenHeight = GameScreen2.screenHeight;
        this.host = host;
        // Creates the nine shared styles in a fixed order, indexes 0 to 8. Buttons use image 63
        // only when focused, palette 1 when focused and palette 2 when disabled. Labels use font
        // 58 and change only the image on focus. List styles mirror the button ones and add a
        // disabled-and-focused variant.
        styleButton = addStyle(-1, 0, 78, 0, 34, 34, 34);
        styleButtonFocused = addStyle(63, 0, 78, 1, 34, 34, 34);
        styleButtonDisabled = addStyle(-1, 0, 78, 2, 34, 34, 34);
        styleLabel = addStyle(-1, 0, 58, 0, 34, 34, 34);
        styleLabelFocused = addStyle(63, 0, 58, 0, 34, 34, 34);
        styleList = addStyle(-1, 0, 78, 0, 34, 34, 34);
        styleListFocused = addStyle(63, 0, 78, 1, 34, 34, 34);
        styleListDisabled = addStyle(-1, 0, 78, 2, 34, 34, 34);
        styleListDisabledFocused = addStyle(63, 0, 78, 2, 34, 34, 34);
    }

    /**
     * Entry point for host notifications. It rereads the screen size and the soft key height on
     * every call, so later layout uses current values, and calls host.ensureMusic for every event
     * except 3. Event 2 opens screen 1 focused on button 13, 4 opens screen 13, and unknown events
     * open the main menu.
     */
    public final void onScreenChange(int event, Object data) {
        screenWidth = GameScreen2.screenWidth;
        screenHeight = GameScreen2.screenHeight;
        softKeyBarHeight = host.getTile(64).height;
        if (event != 3) {
            host.ensureMusic();
        }
        switch (event) {
            case 2:
                pushScreen(1);
                selectItem(findIdByType(13));
                return;
            case 3:
                // Reads the options record in the order saveOptions wrote it. A missing record
                // keeps the constructor defaults, and any read error is swallowed.
                try {
                    byte[] record = host.readRecord("opt");
                    if (record != null) {
                        ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                        DataInputStream in = new DataInputStream(bytes);
                        setSoundOn(in.readBoolean());
                        effectsEnabled = in.readBoolean();
                        in.close();
                    }
                } catch (Exception ignored) {
                }
                // Starts the intro in state 0 at time 0. setScreen(9) builds no widgets, because 9
                // is neither a menu nor an overlay code, and paint draws the intro itself. Stage
                // image 88 is centred horizontally and starts just below the bottom edge.
                sceneState = 0;
                lastTickMillis = System.currentTimeMillis();
                setScreen(9);
                sceneTime = 0;
                sceneY = screenHeight;
                sceneOffsetH = host.getTile(88).height;
                sceneOffsetW = host.getTile(88).width;
                sceneX = screenWidth - sceneOffsetW >> 1;
                return;
            case 4:
                ((Integer) data).intValue();
                pushScreen(13);
                return;
            case 5:
                if (screenState == 12) {
                    pushScreen(1);
                    return;
                }
                // Rebuilding discards focus, so the index is saved before setScreen and restored
                // after it. selectItem drops it if the rebuilt screen has no focusable widget at
                // that index.
                int focused = this.focusIndex;
                setScreen(screenState);
                selectItem(focused);
                return;
            case 6:
                // On return from a game the back stack is emptied. With save data, the main menu
                // is set without a push. Otherwise mode 3 opens screen 11 focused on id levelIndex
                // + 10, mode 2 opens the level list at the played level, and any other mode opens
                // the main menu.
                historyDepth = 0;
                if (host.hasSaveData()) {
                    setScreen(0);
                    return;
                }
                if (host.gameLogic.gameMode == 3) {
                    enterScreen(11, 20 + host.gameLogic.levelIndex - 10);
                    return;
                }
                if (host.gameLogic.gameMode == 2) {
                    listCursor = host.gameLogic.levelIndex;
                    pushScreen(2);
                    return;
                }
                pushScreen(0);
                return;
            default:
                pushScreen(0);
                return;
        }
    }

    /**
     * During the intro, an event-0 key skips: key -21 queues event 102, state 1 ends the scene,
     * and state 0 jumps to the next logo. Events 125 to 127 go straight to dispatchEvent. Events
     * other than 0, 1 and 2 are offered to every widget with bits 1 and 2 set, which is how tick
     * event 3 animates backgrounds and credits.
     */
    public final void onInput(int event, int keyCode, Object source) {
        if (event == 0 && (screenState == 9 || screenState == 8)) {
            if (keyCode == -21) {
                host.enqueueEvent(102, -1, null);
                return;
            }
            if (sceneState == 1) {
                finishIntro();
                return;
            }
            if (sceneState == 0) {
                advanceIntro();
                return;
            }
        } else if (event != 125 && event != 126 && event != 127) {
            if (event != 0 && event != 2 && event != 1) {
                for (int i = 0; i < widgetTotal; i++) {
                    if ((widgetFlags[i] & 3) == 3) {
                        handleWidgetInput(i, event, keyCode, source);
                    }
                }
            } else {
                // Game actions are the MIDP Canvas constants: 1 up, 2 left, 5 right, 6 down and 8
                // fire. The focused widget sees the key first. Only if it does not consume the key
                // do up and down move focus, and on event 0 fire sends event 31 and key -21 sends
                // event 32.
                int gameAction = canvas.getGameAction(keyCode);
                if (focusIndex != -1) {
                    if (!handleWidgetInput(focusIndex, event, keyCode, source) && event != 1) {
                        if (gameAction == 1) {
                            moveFocus(false);
                        } else if (gameAction == 6) {
                            moveFocus(true);
                        } else if (gameAction == 8 && event == 0) {
                            dispatchEvent(31, screenState);
                        }
                        if (keyCode == -21 && event == 0) {
                            dispatchEvent(32, screenState);
                            return;
                        }
                    }
                } else if (event == 0) {
                    if (gameAction == 8) {
                        dispatchEvent(31, screenState);
                        return;
                    }
                    if (keyCode == -21) {
                        dispatchEvent(32, screenState);
                        return;
                    }
                }
            }
        } else {
            dispatchEvent(event, keyCode);
        }
    }

    /**
     * Handles overlay screens 20 to 22, mostly by queueing host events. On 20 the menu ids carry
     * the 1000 offset: 1000, 1034, 1035, 1036 and 1037 each queue their own host event, and 1019
     * or 1020 toggle sound or effects on fire, left or right. On 21, buttons 3 and 25 queue 117
     * and 118, and back also queues 118.
     */
    private void handleInGameEvent(int screen, int event, int param) {
        switch (screen) {
            case 20:
                if (event == 20) {
                    if (param == 1000) {
                        host.enqueueEvent(104, 0, null);
                    }
                    if (param == 1037) {
                        host.enqueueEvent(128, 0, null);
                    } else if (param == 1034) {
                        host.enqueueEvent(105, -1, null);
                    } else if (param == 1035) {
                        host.enqueueEvent(106, -1, null);
                    } else if (param == 1036) {
                        host.enqueueEvent(102, -1, null);
                    }
                }
                if (event == 20 || event == 21 || event == 22) {
                    if (param == 1019) {
                        setSoundOn(!soundEnabled);
                        updateSoundLabel();
                    } else if (param == 1020) {
                        effectsEnabled = !effectsEnabled;
                        updateEffectsLabel();
                    }
                }
                break;
            case 21:
                if (event == 20) {
                    if (param == 3) {
                        host.enqueueEvent(117, 0, null);
                    } else if (param == 25) {
                        host.enqueueEvent(118, 0, null);
                    }
                } else if (event == 32) {
                    host.enqueueEvent(118, 0, null);
                }
                break;
            // On the stats screen, mode 3 uses its two menu buttons (1033 queues 122, 1002 queues
            // 121) and back queues 123. Other modes have no menu, so a fire that no widget
            // consumes arrives as event 31 and queues 121.
            case 22:
                if (host.gameLogic.gameMode == 3) {
                    if (event == 20) {
                        if (param == 1033) {
                            host.enqueueEvent(122, 0, null);
                        } else if (param == 1002) {
                            host.enqueueEvent(121, 0, null);
                        }
                    } else if (event == 32) {
                        host.enqueueEvent(123, 0, null);
                    }
                } else if (event == 31) {
                    host.enqueueEvent(121, 0, null);
                } else if (event == 32) {
                    host.enqueueEvent(123, 0, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles menu screens. Event 20 is a fired button carrying its id, 21 and 22 are left and
     * right on a button, 36 is a focus or list cursor change, 124 is a chosen list item, and 31 or
     * 32 are fire or key -21 when no widget consumed them.
     */
    private void handleMenuEvent(int screen, int event, int param) {
        switch (screen) {
            // Main menu: id 1000, the label-table entry shown only with save data, queues 114. Ids
            // 3, 4, 5 and 6 open screen 10, the options screen 6, the info page, and the exit
            // question on screen 5.
            case 0:
                if (event == 20) {
                    if (param == 1000) {
                        host.enqueueEvent(114, -1, null);
                    } else if (param == 3) {
                        pushScreen(10);
                    } else if (param == 5) {
                        showInfo(5, 26);
                    } else if (param == 6) {
                        pushScreen(5);
                    } else if (param == 4) {
                        pushScreen(6);
                    }
                }
                break;
            // The list on screen 1 holds only ids 12, 13 and 15, so the final branch handles 13:
            // with progress it asks for confirmation on screen 12, and without progress it queues
            // 110 directly.
            case 1:
                if (event == 20) {
                    if (param == 15) {
                        this.listCursor = 0;
                        pushScreen(2);
                    } else if (param == 12) {
                        host.enqueueEvent(112, -1, null);
                    } else if (host.hasProgress()) {
                        pushScreen(12);
                    } else {
                        host.enqueueEvent(110, -1, null);
                    }
                }
                break;
            // param is a level number taken from the list's ids. Unlocked levels show the time and
            // score labels with fresh text, while locked levels show only the locked text. A
            // chosen enabled row queues host event 111 with the level.
            case 2:
                if (event == 36) {
                    if (host.isUnlocked(param)) {
                        setVisible(timeLabelId, true);
                        setVisible(scoreLabelId, true);
                        setVisible(lockedLabelId, false);
                        setText(timeLabelId, timeLabel(param));
                        setText(scoreLabelId, scoreLabel(param));
                        return;
                    }
                    setVisible(timeLabelId, false);
                    setVisible(scoreLabelId, false);
                    setVisible(lockedLabelId, true);
                } else if (event == 124) {
                    host.enqueueEvent(111, param, null);
                }
                break;
            // Exit question: id 1, the first list button, calls requestExit, and any other button
            // returns to the previous screen.
            case 5:
                if (event == 20) {
                    if (param != 1) {
                        popScreen();
                    } else {
                        requestExit();
                    }
                }
                break;
            // Options: fire, left or right on the sound and effects buttons toggles them and
            // refreshes their text. Fire on id 25 opens info page 27, the auto-scrolling page.
            case 6:
                if (event == 20 || event == 21 || event == 22) {
                    if (param == 1019) {
                        setSoundOn(!soundEnabled);
                        updateSoundLabel();
                    } else if (param == 1020) {
                        effectsEnabled = !effectsEnabled;
                        updateEffectsLabel();
                    }
                }
                if (event == 20 && param == 25) {
                    showInfo(25, 27);
                }
                break;
            // Sound question: button 1 turns sound on and any other button turns it off. History
            // is then emptied and the intro clock restarts at 6000 in state 1, which skips the
            // logos and plays the animated scene; the stage geometry is prepared as at startup.
            case 7:
                if (event == 20) {
                    setSoundOn(param == 1);
                    historyDepth = 0;
                    sceneState = 1;
                    lastTickMillis = System.currentTimeMillis();
                    setScreen(9);
                    sceneTime = 6000;
                    sceneY = screenHeight;
                    sceneOffsetH = host.getTile(88).height;
                    sceneOffsetW = host.getTile(88).width;
                    sceneX = screenWidth - sceneOffsetW >> 1;
                }
                break;
            // Id 9 continues to screen 1 only when host.canAdvance(0) is true; otherwise it queues
            // 110. Id 10 opens the mode list with its cursor reset to the first row.
            case 10:
                if (event == 20) {
                    if (param == 9) {
                        if (host.canAdvance(0)) {
                            pushScreen(1);
                        } else {
                            host.enqueueEvent(110, -1, null);
                        }
                    } else if (param == 10) {
                        this.listCursor = 0;
                        pushScreen(11);
                    }
                }
                break;
            // param is the mode index 0 or 1 from the list ids. A chosen enabled row queues 113,
            // and a cursor change rewrites the rank label for that mode.
            case 11:
                if (event == 124) {
                    host.enqueueEvent(113, param, null);
                } else if (event == 36) {
                    setText(rankLabelId, rankLabel(param));
                }
                break;
            // Confirmation: id 1 queues 110, and any other button returns to screen 1 through the
            // back stack.
            case 12:
                if (event == 20) {
                    if (param == 1) {
                        host.enqueueEvent(110, -1, null);
                    } else {
                        popScreen();
                    }
                }
                break;
            // Screen 13 has no focusable widgets, so fire or key -21 reach here as 31 or 32 and
            // both return to the main menu.
            case 13:
                if (event == 31 || event == 32) {
                    pushScreen(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a type-15 label from an icon strip and the text x followed by the count, sized to the
     * icon strip plus the measured text and centred vertically in its parent. Paint draws the text
     * right-aligned at the parent's vertical middle.
     */
    private int addCountLabel(int parent, int[] icons, int count) {
        String text = new StringBuffer().append("x ").append(count).toString();
        int label = addWidget(15, parent, BattleScreen.getIconsWidth(icons) + menuFont().measureText(text),
                BattleScreen.getIconsHeight(icons), 11, new Object[]{icons, text});
        alignY(label, parent, parent, 0, 0, 0, 128);
        return label;
    }

    /**
     * Fills text 27 with the MIDlet-Version property and a second custom application property,
     * wraps it 20 pixels narrower than the screen, and makes a credits box screenWidth - 10 by
     * screenHeight - 45. It resets the scroll state so the first line starts at the box's bottom
     * with speed 2.
     */
    private int addVersionInfo(int parent) {
        int height = screenHeight - 15 - 30;
        int width = screenWidth - 10;
        String version = ((MIDlet) MIB.getInstance()).getAppProperty("MIDlet-Version");
        String build = ((MIDlet) MIB.getInstance()).getAppProperty("Reaxion-Build");
        String text = host.getSprite(75).getFormatted(27, new String[]{version, build});
        String[] lines = menuFont().wrapText(text, screenWidth - 20);
        creditsOffset = height;
        creditsIndex = 0;
        creditsSpeed = 2;
        creditsFastScroll = false;
        return addWidget(16, parent, width, height, 15, lines);
    }

    /**
     * Empties the widget table for a new screen. Data slots are nulled so old payloads can be
     * collected, the dirty list and focus are cleared, and a canvas-sized root group is added as
     * index 0; its refresh makes the next paint cover the whole canvas.
     */
    public final void resetState() {
        for (int i = 0; i < widgetData.length; i++) {
            widgetData[i] = null;
        }
        System.gc();
        clipTotal = 0;
        focusIndex = -1;
        widgetTotal = 0;
        rootWidget = addGroup(-1, ((Canvas) canvas).getWidth(), ((Canvas) canvas).getHeight());
    }

    /**
     * Replaces the dirty list with one canvas-sized rectangle and marks every widget dirty, so the
     * next paint redraws everything in creation order.
     */
    public final void refreshCanvas() {
        clipTotal = 0;
        addDirtyRect(0, 0, ((Canvas) canvas).getWidth(), ((Canvas) canvas).getHeight());
        for (int i = 0; i < widgetTotal; i++) {
            widgetFlags[i] |= 8;
        }
    }

    // Skips the intro logos one step at a time
    private void advanceIntro() {
        // Example: at 1500 ms the intro jumps to 2000, the start of the second logo; at 3000 it
        // jumps to 4000; from 4000 on it opens the sound question.
        if (sceneTime < 2000) {
            sceneTime = 2000;
            return;
        }
        if (sceneTime < 4000) {
            sceneTime = 4000;
            return;
        }
        pushScreen(7);
    }

    /**
     * Converts the stored anchor point to the top edge. Example: raw y 100, height 40 and anchor
     * 128 give 100 - 40 * 128 / 256 = 80. Anchor 0 skips the arithmetic.
     */
    public final int yPosOf(int id) {
        if (widgetAnchorY[id] == 0) {
            return widgetYs[id];
        }
        return widgetYs[id] - widgetHeights[id] * widgetAnchorY[id] / 256;
    }

    /**
     * Same conversion as yPosOf on the x axis, using width and the horizontal anchor.
     */
    public final int xPosOf(int id) {
        if (widgetAnchorX[id] != 0) {
            return widgetXs[id] - widgetWidths[id] * widgetAnchorX[id] / 256;
        }
        return widgetXs[id];
    }

    /**
     * Builds one button per id in a full-width group of height 0. menuStyle uses label-style
     * buttons with label text and id + 1000; otherwise useLabel[i] selects label text with id +
     * 1000, and the remaining buttons use table text and the bare id. Stacking with gap -2 makes
     * neighbours overlap by two pixels, and wrapContent then adds 5 pixels above and below.
     */
    private int addMenu(int parent, int[] ids, boolean[] useLabel, boolean menuStyle) {
        int group = addGroup(parent, screenWidth, 0);
        for (int i = 0; i < ids.length; i++) {
            if (!menuStyle) {
                if (useLabel != null && useLabel[i]) {
                    addButton(group, ids[i] + 1000, labelFor(ids[i]));
                } else {
                    addButton(group, ids[i], textFor(ids[i]));
                }
            } else {
                addTextButton(group, ids[i] + 1000, labelFor(ids[i]));
            }
        }
        layoutChildren(group, -2, -2, false);
        wrapContent(group, 0, 5, 0, 5);
        return group;
    }

    /**
     * Data layout is position, max, image id, top, middle and bottom slice heights, then page
     * size, all starting at zero except the image and slices. A focusable bar gets flag 4 and may
     * take focus through updateFocus. id is the value event 23 reports when the bar scrolls.
     */
    public final int addScrollBar(int parent, int id, int width, int height, int imageId, int topHeight,
            int middleHeight, int bottomHeight, boolean focusable) {
        int bar = addWidget(7, parent, width, height, 11,
                new Object[]{new Integer(0), new Integer(0), new Integer(imageId), new Integer(topHeight),
                new Integer(middleHeight), new Integer(bottomHeight), new Integer(0)});
        if (focusable) {
            if (1 != 0) {
                widgetFlags[bar] |= 4;
            } else {
                widgetFlags[bar] &= ~4;
            }
            updateFocus(bar);
        }
        widgetIds[bar] = id;
        return bar;
    }

    /**
     * Sizes the widget to the whole tile. The data holds the image id, frame 0, not tiled and mode
     * 0; with only four entries, paint draws the whole frame, because a source rectangle is read
     * only when the array is longer.
     */
    public final int addImage(int parent, int imageId) {
        Object[] data = {new Integer(imageId), new Integer(0), new Boolean(false), new Integer(0)};
        TileSheet image = canvas.getTile(imageId);
        return addWidget(5, parent, image.width, image.height, 11, data);
    }

    public final int addRect(int parent, int width, int height, int color) {
        return addWidget(4, parent, width, height, 11, new Integer(color));
    }

    /**
     * A group starts with an empty child array. addWidget appends children to it, and placeAt,
     * setRawPosition, layoutChildren and wrapContent read it.
     */
    public final int addGroup(int parent, int width, int height) {
        return addWidget(8, parent, width, height, 11, new int[0]);
    }

    /**
     * Full-width black band. Its Boolean selects whether a separator is also drawn along its top
     * edge; paint draws one along its bottom edge in every case.
     */
    private int addBar(int parent, int height, boolean topLine) {
        return addWidget(13, parent, screenWidth, height, 11, new Boolean(topLine));
    }

    private int addButton(int parent, int id, String text) {
        return addStyledButton(parent, id, screenWidth, text, styleButtonFocused, styleButton, styleButtonDisabled);
    }

    /**
     * Uses the label styles, which change only the image when focused and look the same when
     * disabled as when normal.
     */
    private int addTextButton(int parent, int id, String text) {
        return addStyledButton(parent, id, screenWidth, text, styleLabelFocused, styleLabel, styleLabel);
    }

    /**
     * Draws a one-pixel white line across the screen, then the leftmost and rightmost 34 pixels of
     * tile 65 at its two ends.
     */
    private void drawSeparator(Graphics g, int y) {
        TileSheet sheet = host.getTile(65);
        g.setColor(16777215);
        g.fillRect(0, y, screenWidth, 1);
        sheet.drawFrameAt(g, 0, y, 0, 0, 34, sheet.height);
        sheet.drawFrameAt(g, screenWidth - 34, y, sheet.width - 34, 0, 34, sheet.height);
    }

    /**
     * Starts every widget and clip array at ten slots and the history at sixteen. screenState -1
     * keeps pushScreen from recording a screen before the first real one. canvas is assigned
     * before resetState because resetState sizes the root from it.
     */
    public GameScreen(GameScreen2 canvas) {
        widgetXs = new int[10];
        widgetYs = new int[10];
        widgetWidths = new int[10];
        widgetHeights = new int[10];
        widgetAnchorX = new int[10];
        widgetAnchorY = new int[10];
        widgetFlags = new int[10];
        widgetIds = new int[10];
        widgetData = new Object[10];
        clipXs = new int[10];
        clipYs = new int[10];
        clipWidths = new int[10];
        clipHeights = new int[10];
        historyScreens = new int[16];
        historyValues = new int[16];
        screenState = -1;
        widgetStyles = new int[10][];
        this.canvas = canvas;
        resetState();
    }

    /**
     * wrapWidth -1 keeps a single line sized to the measured text. Any other value wraps the text,
     * fixes the width to wrapWidth, and sets the height to lines times baseline; for example,
     * three lines with baseline 12 give 36. The data keeps the font, palette, line height and wrap
     * width so setText can re-measure later.
     */
    public final int addText(int parent, String text, int fontId, int palette, int wrapWidth) {
        TileSheet font = canvas.getTile(fontId);
        int height;
        Object[] data;
        int width;
        if (wrapWidth != -1) {
            String[] lines = font.wrapText(text, wrapWidth);
            height = lines.length * font.baseline;
            data = new Object[5];
            data[0] = lines;
            data[1] = new Integer(fontId);
            data[2] = new Integer(palette);
            data[3] = new Integer(font.baseline);
            data[4] = new Integer(wrapWidth);
            width = wrapWidth;
        } else {
            width = font.measureText(text);
            data = new Object[5];
            height = font.baseline;
            data[0] = text;
            data[1] = new Integer(fontId);
            data[2] = new Integer(palette);
            data[3] = new Integer(font.baseline);
            data[4] = new Integer(wrapWidth);
        }
        return addWidget(6, parent, width, height, 11, data);
    }

    /**
     * Height comes from the focused style: the height of its image if it has one, otherwise its
     * font's baseline. The data holds the text and the three style indexes that paint chooses from
     * according to focus and the active bit.
     */
    public final int addStyledButton(int parent, int id, int width, String text, int focusedStyle, int normalStyle,
            int disabledStyle) {
        int imageId = widgetStyles[focusedStyle][0];
        int fontId = widgetStyles[focusedStyle][2];
        int height;
        if (imageId != -1) {
            height = canvas.getTile(imageId).height;
        } else {
            height = canvas.getTile(fontId).baseline;
        }
        int button = addWidget(1, parent, width, height, 15,
                new Object[]{text, new Integer(focusedStyle), new Integer(normalStyle), new Integer(disabledStyle)});
        widgetIds[button] = id;
        return button;
    }

    /**
     * Rows step by item height minus 2, so neighbouring borders overlap. Example: maxHeight 120
     * and item height 22 give min(118 / 20, count) = 5 visible rows and a list height of 5 * 20 +
     * 2 = 102. A 5-pixel scroll bar sits at the right edge with page 5 and max count - 5.
     */
    private int addScrollList(int parent, String[] items, int[] ids, boolean[] enabled, int maxHeight,
            boolean numbered) {
        int group = addGroup(parent, screenWidth, maxHeight);
        Object[] data = {items, ids, enabled, null, new Boolean(numbered)};
        TileSheet itemImage = host.getTile(63);
        int count = items.length;
        int visible = Math.min((maxHeight - 2) / (itemImage.height - 2), count);
        int height = visible * (itemImage.height - 2) + 2;
        addWidget(14, group, screenWidth, height, 15, data);
        int bar = addScrollBar(group, -1, 5, height, 66, 3, 12, 3, false);
        alignX(bar, -1, group, 0, 0, 0, -1);
        data[3] = new Integer(bar);
        setPageSize(bar, visible);
        setMaxScroll(bar, count - visible);
        // Reopening on a remembered row beyond the first page scrolls so that row is at the top,
        // or as far as max allows. The row still counts as visible because the cursor lies inside
        // the page.
        if (this.listCursor >= visible) {
            setScrollPosition(bar, this.listCursor);
        }
        wrapContent(group, 0, 0, 0, 0);
        // Alignment 33 means vertically centred and left-aligned 22 pixels in, leaving room for
        // the number prefix; 36 centres on both axes. All four list styles are rewritten because
        // they are shared by every list.
        if (numbered) {
            setTextAlign(styleList, 33, 22, 0);
            setTextAlign(styleListFocused, 33, 22, 0);
            setTextAlign(styleListDisabled, 33, 22, 0);
            setTextAlign(styleListDisabledFocused, 33, 22, 0);
            return group;
        }
        setTextAlign(styleList, 36, 0, 0);
        setTextAlign(styleListFocused, 36, 0, 0);
        setTextAlign(styleListDisabled, 36, 0, 0);
        setTextAlign(styleListDisabledFocused, 36, 0, 0);
        return group;
    }

    /**
     * Sets or clears the visible bit, lets updateFocus move focus off a hidden widget or onto a
     * newly shown focusable one, and repaints the widget's area.
     */
    public final void setVisible(int id, boolean visible) {
        if (!visible) {
            widgetFlags[id] &= ~1;
        } else {
            widgetFlags[id] |= 1;
        }
        updateFocus(id);
        refreshWidget(id);
    }

    /**
     * Linear search for the first widget whose caller id matches; returns its widget index, or -1
     * when none matches.
     */
    public final int findIdByType(int id) {
        for (int i = 0; i < widgetTotal; i++) {
            if (widgetIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Screens 8 and 9 are in neither set, so event 30 builds nothing for them and paint draws the
     * intro directly.
     */
    private static boolean isGameCode(int screen) {
        return screen == 20 || screen == 21 || screen == 22;
    }

    private static boolean isMenuCode(int screen) {
        return screen == 0 || screen == 1 || screen == 2 || screen == 3 || screen == 4 || screen == 5
                || screen == 6 || screen == 7 || screen == 10 || screen == 11 || screen == 12 || screen == 13;
    }

    /**
     * Central event handler. Event 30 builds the widgets for screen param, events 31 and 32 handle
     * fire and key -21 that no widget consumed, and every other event goes to the menu or overlay
     * handler for the current screen.
     */
    public final void dispatchEvent(int event, int param) {
        switch (event) {
            case 30: {
                if (!isMenuCode(param)) {
                    if (!isGameCode(param)) {
                        return;
                    }
                    int root = this.rootWidget;
                    switch (param) {
                        // Pause overlay: label-style buttons chosen by mode, run state, tutorial
                        // state and progress. Because menuStyle adds 1000, id 19 becomes button
                        // 1019, which updateSoundLabel then finds. A mode other than 1 to 3
                        // returns here, leaving the overlay empty and without soft keys.
                        case 20: {
                            int menu = addGroup(root, screenWidth, 0);
                            int background = addBar(menu, 1, true);
                            int[] ids;
                            switch (host.gameLogic.gameMode) {
                                case 1:
                                    if (!host.gameLogic.isRunning()) {
                                        if (TileSheet.isTutorialActive()) {
                                            if (host.hasProgress()) {
                                                ids = new int[]{0, 37, 34, 35, 19, 20, 36};
                                            } else {
                                                ids = new int[]{0, 37, 34, 19, 20, 36};
                                            }
                                        } else if (host.hasProgress()) {
                                            ids = new int[]{0, 34, 35, 19, 20, 36};
                                        } else {
                                            ids = new int[]{0, 34, 19, 20, 36};
                                        }
                                    } else {
                                        ids = new int[]{0, 19, 20, 36};
                                    }
                                    break;
                                case 2:
                                case 3:
                                    if (TileSheet.isTutorialActive()) {
                                        ids = new int[]{0, 37, 34, 19, 20, 36};
                                    } else {
                                        ids = new int[]{0, 34, 19, 20, 36};
                                    }
                                    break;
                                default:
                                    return;
                            }
                            addMenu(menu, ids, null, true);
                            updateSoundLabel();
                            updateEffectsLabel();
                            wrapContent(menu, 0, 3, 0, 3);
                            centerOn(menu, root);
                            // The background bar was added before the menu, so it paints
                            // underneath it. It is moved and sized to the menu only after
                            // centring, once the menu's final rectangle is known.
                            placeAt(background, 0, yPosOf(menu));
                            setSize(background, screenWidth, heightOf(menu));
                            break;
                        }
                        // A 30-pixel panel at the bottom of the screen holding one or two label
                        // buttons centred inside it. The second button exists only while the game
                        // runs.
                        case 21: {
                            int panel = addGroup(root, screenWidth, 30);
                            int menu = addGroup(panel, screenWidth, 0);
                            addTextButton(menu, 3, labelFor(3));
                            if (host.gameLogic.isRunning()) {
                                addTextButton(menu, 25, labelFor(25));
                            }
                            layoutChildren(menu, 0, 0, false);
                            wrapContent(menu, 0, 0, 0, 0);
                            centerOn(menu, panel);
                            alignAbove(panel, root);
                            break;
                        }
                        // Stats overlay: a black full-screen rectangle, a 15-pixel title bar, and
                        // a content group below it that stops short of the soft keys. On screens
                        // 128 pixels high or less, the soft key reserve is dropped to give the
                        // content more room.
                        case 22: {
                            addRect(root, screenWidth, screenHeight, 0);
                            int titleBar = addBar(root, 15, false);
                            if (screenHeight <= 128) {
                                softKeyBarHeight = 0;
                            }
                            int content = addGroup(root, screenWidth, screenHeight - softKeyBarHeight - 15);
                            placeAt(content, 0, 15);
                            int columns = addGroup(content, screenWidth, 1);
                            BattleScreen logic = host.gameLogic;
                            int leftColumn = addGroup(columns, screenWidth, 1);
                            // Stats 4 to 8 form the first row and stats 0 to 3 the second, each
                            // included only when isChanged reports it. getStat supplies the button
                            // id and getStatLabel its text. Each row spreads its buttons evenly
                            // across the width.
                            for (int n = 4; n <= 8; n++) {
                                if (logic.isChanged(n)) {
                                    addButton(leftColumn, logic.getStat(n), logic.getStatLabel(n));
                                }
                            }
                            layoutChildren(leftColumn, -1, -1, true);
                            wrapContent(leftColumn, 0, 0, 0, 0);
                            int rightColumn = addGroup(columns, screenWidth, 1);
                            for (int n = 0; n <= 3; n++) {
                                if (logic.isChanged(n)) {
                                    addButton(rightColumn, logic.getStat(n), logic.getStatLabel(n));
                                }
                            }
                            int frame = 0;
                            layoutChildren(rightColumn, -1, -1, true);
                            wrapContent(rightColumn, 0, 0, 0, 0);
                            // The rows group is 1 pixel high, so the computed gap is negative and
                            // minGap clamps it to -2. The two rows therefore stack with a
                            // two-pixel overlap, and alignY places the block just below the title
                            // bar.
                            layoutChildren(columns, -2, -1, false);
                            wrapContent(columns, 0, 0, 0, 0);
                            alignY(columns, titleBar, -1, 0, 0, 0, -1);
                            int summary = addGroup(content, screenWidth, 1);
                            // On screens at least 128 pixels high, a framed bar is later sized and
                            // moved to surround the totals; frame stays 0 otherwise and is used
                            // only under the same height test.
                            if (screenHeight >= 128) {
                                frame = addBar(summary, 1, true);
                            }
                            int totals = addGroup(summary, 0, 0);
                            int[] labels;
                            int[] values;
                            // Modes other than 3 show three totals (weights, level cost and free
                            // count); mode 3 shows only the weights sum.
                            if (logic.gameMode != 3) {
                                labels = new int[]{29, 30, 31};
                                values = new int[]{logic.sumWeights(), logic.getLevelCost(), BattleScreen.countFree()};
                            } else {
                                labels = new int[]{29};
                                values = new int[]{logic.sumWeights()};
                            }
                            // Each row is a full-width group with its label 10 pixels from the
                            // left and its value 10 pixels from the right, then shrunk to fit
                            // both.
                            for (int n = 0; n < values.length; n++) {
                                int row = addGroup(totals, screenWidth, 1);
                                int label = addText(row, labelFor(labels[n]), 58, 0, -1);
                                int value = addText(row, Integer.toString(values[n]), 58, 0, -1);
                                alignX(label, row, -1, 0, 10, 0, -1);
                                alignX(value, -1, row, 0, 0, 10, -1);
                                wrapContent(row, 0, 0, 0, 0);
                            }
                            if (screenHeight >= 128) {
                                layoutChildren(totals, 0, 0, false);
                                wrapContent(totals, 0, 1, 0, 0);
                                setSize(frame, widthOf(totals), heightOf(totals));
                                placeAt(frame, xPosOf(totals), yPosOf(totals));
                            } else {
                                layoutChildren(totals, -2, -2, false);
                                wrapContent(totals, 0, 0, 0, 0);
                            }
                            // The grand total line sits 3 pixels below the totals on tall screens
                            // and overlaps them by 2 pixels on short ones.
                            if (logic.gameMode != 3) {
                                int label = addText(summary, labelFor(32), 58, 0, -1);
                                int value = addText(summary, Integer.toString(logic.getTotal()), 58, 0, -1);
                                alignX(label, summary, -1, 0, 10, 0, -1);
                                alignX(value, -1, summary, 0, 0, 10, -1);
                                if (screenHeight >= 128) {
                                    alignY(value, totals, -1, 0, 3, 0, -1);
                                    alignY(label, totals, -1, 0, 3, 0, -1);
                                } else {
                                    alignY(value, totals, -1, 0, -2, 0, -1);
                                    alignY(label, totals, -1, 0, -2, 0, -1);
                                }
                            }
                            wrapContent(summary, 0, 0, 0, 0);
                            if (logic.gameMode == 3) {
                                alignAbove(addMenu(content, new int[]{33, 2}, null, true), content);
                            }
                            // Spreads the rows block, the summary and, in mode 3, the bottom menu
                            // evenly down the content area with equal margins.
                            layoutChildren(content, -1, -1, false);
                            centerOn(addText(this.rootWidget, labelFor(28), 58, 0, -1), titleBar);
                            break;
                        }
                        default:
                            break;
                    }
                    buildSoftKeys(this.rootWidget, true, true);
                    return;
                }
                // Every menu screen except the sound question gets the animated background. Its
                // flash is disabled on screens 3 and 13, which leaves the layers still because
                // only flashActive lets them advance. The sound question gets a plain black
                // rectangle instead.
                if (param != 7) {
                    flashActive = param != 3 && param != 13;
                    addWidget(12, this.rootWidget, screenWidth, screenHeight, 11, null);
                    flashX = GameScreen2.randomRange(0, screenWidth * 1024);
                    flashY = GameScreen2.randomRange(0, screenHeight * 1024);
                    flashPhase = 0;
                } else {
                    addRect(this.rootWidget, screenWidth, screenHeight, 0);
                }
                int root = this.rootWidget;
                int content;
                // The main menu has no title, so its content starts at the top. Other screens
                // start below the 15-pixel title bar and also leave 5 pixels above the soft keys.
                if (param == 0) {
                    content = addGroup(root, screenWidth, screenHeight - softKeyBarHeight);
                    placeAt(content, 0, 0);
                } else {
                    content = addGroup(root, screenWidth, screenHeight - softKeyBarHeight - 15 - 5);
                    placeAt(content, 0, 15);
                }
                // Cases ending in break layout have already positioned their own widgets. Cases 5,
                // 7 and 12 leave the switch normally and share the placement code after it.
                layout: {
                    // Set by the message screens that share the layout below
                    int message;
                    int menu;
                    int defaultId;
                    switch (param) {
                        // The large image 76 is shown only on screens at least 128 pixels high.
                        // With save data, the menu gains a first entry from the label table, which
                        // gets id 1000.
                        case 0:
                            if (screenHeight >= 128) {
                                alignX(addImage(content, 76), content, content, 0, 0, 0, 128);
                            }
                            if (host.hasSaveData()) {
                                addMenu(content, new int[]{0, 3, 4, 5, 6},
                                        new boolean[]{true, false, false, false, false}, false);
                            } else {
                                addList(content, new int[]{3, 4, 5, 6});
                            }
                            layoutChildren(content, -1, -1, false);
                            break layout;
                        case 1: {
                            addTitle(9);
                            int[] ids;
                            if (host.hasProgress()) {
                                ids = new int[]{12, 13, 15};
                            } else {
                                ids = new int[]{13, 15};
                            }
                            alignY(addList(content, ids), content, content, 0, 0, 0, 128);
                            break layout;
                        }
                        // Only levels 0 to 9 for which canAdvance is true are listed. names,
                        // unlocked and levels share the row index, and the list reports
                        // levels[row] as its id, so handlers receive the level number rather than
                        // the row.
                        case 2: {
                            addTitle(15);
                            int count = 0;
                            for (int n = 0; n < 10; n++) {
                                if (host.canAdvance(n)) {
                                    count++;
                                }
                            }
                            String[] names = new String[count];
                            boolean[] unlocked = new boolean[count];
                            int[] levels = new int[count];
                            int index = 0;
                            for (int n = 0; n < 10; n++) {
                                if (host.canAdvance(n)) {
                                    names[index] = host.getString(n);
                                    unlocked[index] = host.isUnlocked(n);
                                    levels[index] = n;
                                    index++;
                                }
                            }
                            // The list takes the content height minus 20 and is centred between
                            // the content top and a 15-pixel bar at the bottom, which carries the
                            // time and score labels or the locked text.
                            int list = addScrollList(content, names, levels, unlocked, heightOf(content) - 20, true);
                            int bar = addBar(content, 15, true);
                            alignAbove(bar, content);
                            alignY(list, content, bar, 0, 0, 0, 128);
                            timeLabelId = addText(root, timeLabel(0), 58, 0, -1);
                            scoreLabelId = addText(root, scoreLabel(-1), 58, 0, -1);
                            lockedLabelId = addText(root, textFor(17), 58, 0, -1);
                            alignY(lockedLabelId, bar, bar, 0, 0, 0, 128);
                            alignX(lockedLabelId, root, root, 0, 0, 0, 128);
                            setVisible(lockedLabelId, false);
                            alignY(timeLabelId, bar, bar, 0, 0, 0, 128);
                            alignX(timeLabelId, root, -1, 0, 4, 0, -1);
                            alignY(timeLabelId, bar, bar, 0, 0, 0, 128);
                            alignX(timeLabelId, root, -1, 0, 4, 0, -1);
                            alignY(scoreLabelId, bar, bar, 0, 0, 0, 128);
                            alignX(scoreLabelId, -1, root, 0, 0, 4, -1);
                            // Fills the bar labels for the row the list opens on, because no
                            // cursor movement has happened yet to send event 36.
                            dispatchEvent(36, levels[this.listCursor]);
                            break layout;
                        }
                        case 3: {
                            addTitle(infoTitleId);
                            int box;
                            // Body text 27 selects the auto-scrolling credits box. Any other text
                            // is shown in a scroll box driven by a 5-pixel bar at its right.
                            if (infoTextId != 27) {
                                String text = textFor(infoTextId);
                                String[] lines = menuFont().wrapText(text, screenWidth - 20);
                                int height = screenHeight - 15 - 30;
                                int width = screenWidth - 10;
                                int lineHeight = menuFont().baseline;
                                box = addGroup(content, width, height);
                                int bar = addScrollBar(box, -1, 5, height, 66, 3, 12, 3, false);
                                alignX(bar, -1, box, 0, 0, 0, -1);
                                // Example: a box 115 pixels high with line height 12 shows 9
                                // lines; 20 wrapped lines give a max of 11. Text shorter than a
                                // page clamps the max to 0.
                                int pageSize = height / lineHeight;
                                int maxScroll = lines.length - pageSize;
                                if (maxScroll < 0) {
                                    maxScroll = 0;
                                }
                                setMaxScroll(bar, maxScroll);
                                setPageSize(bar, pageSize);
                                Object[] data = new Object[6];
                                data[0] = lines;
                                data[1] = new Integer(bar);
                                data[2] = new Integer(58);
                                data[3] = new Integer(0);
                                data[4] = new Integer(lineHeight);
                                data[5] = new Integer(36);
                                // When scrolling is possible, the text box is made 5 pixels
                                // narrower so it does not paint under the bar.
                                if (maxScroll != 0) {
                                    width -= 5;
                                }
                                addWidget(3, box, width, height, 15, data);
                            } else {
                                box = addVersionInfo(content);
                            }
                            centerOn(box, content);
                            break layout;
                        }
                        case 5:
                            addTitle(6);
                            message = addText(content, textFor(7), 58, 0, -1);
                            menu = addList(content, new int[]{1, 2});
                            defaultId = 2;
                            break;
                        case 6: {
                            addTitle(4);
                            int options = addMenu(content, new int[]{19, 20, 25},
                                    new boolean[]{true, true, false, false}, false);
                            updateSoundLabel();
                            updateEffectsLabel();
                            centerOn(options, content);
                            break layout;
                        }
                        // Sound question: icon 82 with the question text centred below it, grouped
                        // and shrunk to fit. The default button follows the current sound setting,
                        // so confirming keeps it unchanged.
                        case 7: {
                            message = addGroup(content, 0, 0);
                            int icon = addImage(message, 82);
                            int question = addText(message, textFor(0), 58, 0, -1);
                            alignX(question, icon, icon, 0, 0, 0, 128);
                            alignY(question, icon, -1, 0, 5, 0, -1);
                            wrapContent(message, 0, 0, 0, 0);
                            menu = addList(content, new int[]{1, 2});
                            if (soundEnabled) {
                                defaultId = 1;
                            } else {
                                defaultId = 2;
                            }
                            break;
                        }
                        case 10:
                            addTitle(8);
                            alignY(addList(content, new int[]{9, 10}), content, content, 0, 0, 0, 128);
                            break layout;
                        case 11: {
                            addTitle(10);
                            String[] names = new String[2];
                            int[] ids = new int[2];
                            boolean[] available = new boolean[2];
                            for (int n = 0; n < names.length; n++) {
                                names[n] = textFor(20 + n);
                                available[n] = host.isModeUnlocked(n);
                                ids[n] = n;
                            }
                            // The bar under the mode list is 40 pixels high, or 25 on screens less
                            // than 128 pixels high, and holds the rank text.
                            int barHeight = 40;
                            int list = addScrollList(content, names, ids, available, heightOf(content) - 20, false);
                            if (screenHeight < 128) {
                                barHeight = 25;
                            }
                            int bar = addBar(content, barHeight, true);
                            alignAbove(bar, content);
                            alignY(list, content, bar, 0, 0, 0, 128);
                            // The rank text wraps 5 pixels short of the screen width. Anchor 128
                            // on both axes makes each wrapped line centre within that width and
                            // makes centerOn centre the block on the bar.
                            rankLabelId = addText(content, rankLabel(0), 58, 0, screenWidth - 5);
                            setAnchor(rankLabelId, 128, 128);
                            centerOn(rankLabelId, bar);
                            break layout;
                        }
                        case 12:
                            addTitle(13);
                            message = addText(content, textFor(16), 58, 0, screenWidth - 10);
                            setAnchor(message, 128, 128);
                            menu = addList(content, new int[]{1, 2});
                            defaultId = 2;
                            break;
                        case 13:
                            centerOn(addVersionInfo(root), root);
                            break layout;
                        default:
                            break layout;
                    }
                    // Shared placement for screens 5, 7 and 12: focus the default button, put the
                    // button list at the bottom of the content, and centre the message
                    // horizontally and vertically in the space above the list.
                    selectItem(findIdByType(defaultId));
                    alignAbove(menu, content);
                    alignX(message, content, content, 0, 0, 0, 128);
                    alignY(message, content, menu, 0, 0, 0, 128);
                }
                // The info screen omits image 64 and clears the host's left text; every other menu
                // screen shows both images.
                buildSoftKeys(this.rootWidget, param != 3, true);
                return;
            }
            // Fire with nothing to consume it matters only on overlays 21 and 22 and on screen 13;
            // on other screens it is dropped.
            case 31:
                if (screenState == 21 || screenState == 22) {
                    handleInGameEvent(screenState, event, param);
                } else if (screenState == 13) {
                    handleMenuEvent(screenState, event, param);
                }
                return;
            // Key -21 with nothing to consume it acts as back. Overlays handle it themselves, main
            // menu asks whether to exit, screens 7 and 20 queue event 102, and some screens push a
            // fixed parent with the entry they came from focused instead of popping. Everything
            // else pops the back stack.
            case 32:
                if (screenState == 21 || screenState == 22) {
                    handleInGameEvent(screenState, event, param);
                    return;
                }
                if (screenState == 0) {
                    pushScreen(5);
                    return;
                }
                if (screenState == 13) {
                    handleMenuEvent(screenState, event, param);
                    return;
                }
                if (screenState == 7) {
                    requestExit();
                    return;
                }
                if (screenState == 20) {
                    host.enqueueEvent(102, -1, null);
                    return;
                }
                if (screenState == 10) {
                    enterScreen(0, 3);
                    return;
                }
                if (screenState == 1) {
                    enterScreen(10, 9);
                    return;
                }
                if (screenState == 11) {
                    enterScreen(10, 10);
                    return;
                }
                if (screenState != 2) {
                    popScreen();
                    return;
                }
                enterScreen(1, 15);
                return;
            // Events other than 30 to 32 go to the handler that matches the current screen's code;
            // intro codes 8 and 9 match neither and are dropped.
            default: {
                int screen = this.screenState;
                if (isMenuCode(screen)) {
                    handleMenuEvent(screen, event, param);
                    return;
                }
                if (isGameCode(screen)) {
                    handleInGameEvent(screen, event, param);
                }
                return;
            }
        }
    }

    /**
     * Records the widget's rectangle as dirty and marks it, then marks every unmarked widget that
     * touches any dirty rectangle. Edges count as touching because the tests use >= and <=. Paint
     * later redraws all marked widgets in creation order, so overlapping widgets are restored
     * together.
     */
    public final void refreshWidget(int id) {
        addDirtyRect(xPosOf(id), yPosOf(id), widgetWidths[id], widgetHeights[id]);
        widgetFlags[id] |= 8;
        for (int other = 0; other < widgetTotal; other++) {
            if ((widgetFlags[other] & 8) == 0) {
                for (int clip = 0; clip < clipTotal; clip++) {
                    if (xPosOf(other) + widgetWidths[other] >= clipXs[clip]
                            && xPosOf(other) <= clipXs[clip] + clipWidths[clip]
                            && yPosOf(other) + widgetHeights[other] >= clipYs[clip]
                            && yPosOf(other) <= clipYs[clip] + clipHeights[clip]) {
                        widgetFlags[other] |= 8;
                    }
                }
            }
        }
    }

    // Adds a region to repaint, merging it with an overlapping one
    private void addDirtyRect(int x, int y, int width, int height) {
        // Clamps to the canvas first, so rectangles partly off screen keep only their visible part
        // on the right and bottom.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (width + x > ((Canvas) canvas).getWidth()) {
            width = ((Canvas) canvas).getWidth() - x;
        }
        if (height + y > ((Canvas) canvas).getHeight()) {
            height = ((Canvas) canvas).getHeight() - y;
        }
        int right = x + width;
        int bottom = y + height;
        int clip = 0;
        while (clip < clipTotal) {
            int clipX = clipXs[clip];
            int clipY = clipYs[clip];
            int clipRight = clipX + clipWidths[clip];
            int clipBottom = clipY + clipHeights[clip];
            // A rectangle strictly inside an existing one adds nothing and is dropped.
            if (x > clipX && y > clipY && right < clipRight && bottom < clipBottom) {
                return;
            }
            // Rectangles that only share an edge or lie apart are kept separate; the scan moves on
            // to the next entry.
            if (right <= clipX || x >= clipRight || bottom <= clipY || y >= clipBottom) {
                clip++;
                continue;
            }
            // An overlap is merged into the union. Example: existing (0,0,50,50) and new
            // (40,10,30,20) give x 0, y 0, right 70 and bottom 50.
            int mergedX;
            if (x < clipX) {
                mergedX = x;
            } else {
                mergedX = clipX;
            }
            if (y >= clipY) {
                y = clipY;
            }
            int mergedRight;
            if (right <= clipRight) {
                mergedRight = clipRight;
            } else {
                mergedRight = right;
            }
            int mergedBottom;
            if (bottom <= clipBottom) {
                mergedBottom = clipBottom;
            } else {
                mergedBottom = bottom;
            }
            // The merged entry is removed by moving the last entry into its slot, then the union
            // is added again recursively. This lets it absorb any other entries it now overlaps.
            clipTotal--;
            if (clipTotal > 0) {
                clipXs[clip] = clipXs[clipTotal];
                clipYs[clip] = clipYs[clipTotal];
                clipWidths[clip] = clipWidths[clipTotal];
                clipHeights[clip] = clipHeights[clipTotal];
            }
            addDirtyRect(mergedX, y, mergedRight - mergedX, mergedBottom - y);
            return;
        }
        // When ten disjoint entries already exist, all of them and the new rectangle collapse into
        // a single bounding rectangle, so the list never exceeds ten.
        if (clipTotal == 10) {
            for (int n = 0; n < clipTotal; n++) {
                if (clipXs[n] < x) {
                    x = clipXs[n];
                }
                if (clipYs[n] < y) {
                    y = clipYs[n];
                }
                if (clipXs[n] + clipWidths[n] > right) {
                    right = clipXs[n] + clipWidths[n];
                }
                if (clipYs[n] + clipHeights[n] > bottom) {
                    bottom = clipYs[n] + clipHeights[n];
                }
            }
            clipTotal = 0;
            height = bottom - y;
            width = right - x;
        }
        clipXs[clipTotal] = x;
        clipYs[clipTotal] = y;
        clipWidths[clipTotal] = width;
        clipHeights[clipTotal] = height;
        clipTotal++;
    }

    /**
     * Scrolls a bar on events 0 and 2: up and down move by one, and left and right move by a page,
     * clamped to the range. At a limit, up or down leaves newPosition at -1 and returns false, so
     * onInput can move focus instead. A change repaints the bar and sends event 23 with the bar's
     * id.
     */
    public final boolean handleScrollKey(int id, int event, int keyCode) {
        if (event == 0 || event == 2) {
            int max = maxScrollOf(id);
            int position = scrollPosOf(id);
            int page = pageSizeOf(id);
            int newPosition = -1;
            switch (canvas.getGameAction(keyCode)) {
                case 1:
                    if (position > 0) {
                        newPosition = position - 1;
                    }
                    break;
                case 2:
                    newPosition = position - page;
                    if (newPosition < 0) {
                        newPosition = 0;
                    }
                    break;
                case 5:
                    newPosition = position + page;
                    if (newPosition > max) {
                        newPosition = max;
                    }
                    break;
                case 6:
                    if (position < max) {
                        newPosition = position + 1;
                    }
                    break;
                default:
                    break;
            }
            if (newPosition != -1) {
                setScrollPosition(id, newPosition);
                refreshWidget(id);
                dispatchEvent(23, widgetIds[id]);
                return true;
            }
        }
        return false;
    }

    /**
     * Offers an event to one widget and returns true when the widget consumed it. The first switch
     * handles special types. Types without a case, and type 15 for events other than 3, fall
     * through to a second switch for buttons, scroll boxes and scroll bars.
     */
    public final boolean handleWidgetInput(int id, int event, int keyCode, Object source) {
        switch (typeOf(id)) {
            case 12:
                // On tick event 3, an animated background repaints the whole canvas, which also
                // advances its layers during paint. Without flash the event is not consumed and
                // nothing moves.
                if (event == 3 && flashActive) {
                    refreshCanvas();
                    return true;
                }
                break;
            case 14: {
                Object[] data = (Object[]) dataOf(id);
                String[] items = (String[]) data[0];
                int[] ids = (int[]) data[1];
                int bar = (Integer) data[3];
                int previous = this.listCursor;
                boolean[] enabled = (boolean[]) data[2];
                // The cursor moves by one row or by a page and is then clamped to the items. Fire
                // on a disabled row does nothing; on an enabled row it sends event 124 with that
                // row's id.
                if (event == 0 || event == 2) {
                    int gameAction = host.getGameAction(keyCode);
                    if (gameAction == 1) {
                        this.listCursor--;
                    } else if (gameAction == 6) {
                        this.listCursor++;
                    } else if (gameAction == 2) {
                        this.listCursor -= pageSizeOf(bar);
                    } else if (gameAction == 5) {
                        this.listCursor += pageSizeOf(bar);
                    } else if (gameAction == 8 && enabled[this.listCursor]) {
                        dispatchEvent(124, ids[this.listCursor]);
                    }
                    if (this.listCursor < 0) {
                        this.listCursor = 0;
                    }
                    if (this.listCursor > items.length - 1) {
                        this.listCursor = items.length - 1;
                    }
                    // Keeps the cursor in view. Example: page 5 at position 0 with the cursor
                    // moving to 5 scrolls to position 1, so rows 1 to 5 show.
                    if (this.listCursor < scrollPosOf(bar)) {
                        setScrollPosition(bar, this.listCursor);
                    }
                    if (this.listCursor > scrollPosOf(bar) + pageSizeOf(bar) - 1) {
                        setScrollPosition(bar, this.listCursor - pageSizeOf(bar) + 1);
                    }
                }
                // Only a cursor change is consumed, so up on the first row or down on the last
                // falls through and onInput moves focus off the list.
                if (previous != this.listCursor) {
                    refreshWidget(id);
                    dispatchEvent(36, ids[this.listCursor]);
                    return true;
                }
                break;
            }
            case 15:
                if (event == 3) {
                    refreshWidget(id);
                    return true;
                }
            default:
                switch (widgetTypes[id]) {
                    case 1:
                        // Buttons react only when focused and only to event 0. Up and down are not
                        // consumed, which leaves them to onInput for focus movement.
                        if (event == 0 && id == focusIndex) {
                            switch (canvas.getGameAction(keyCode)) {
                                case 2:
                                    dispatchEvent(21, widgetIds[id]);
                                    return true;
                                case 5:
                                    dispatchEvent(22, widgetIds[id]);
                                    return true;
                                case 8:
                                    dispatchEvent(20, widgetIds[id]);
                                    return true;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3: {
                        // A scroll box forwards keys to its bar and repaints itself only when the
                        // bar was marked dirty, which handleScrollKey does when the position
                        // changes.
                        int bar = (Integer) ((Object[]) widgetData[id])[1];
                        boolean handled = handleScrollKey(bar, event, keyCode);
                        if ((widgetFlags[bar] & 8) != 0) {
                            refreshWidget(id);
                        }
                        return handled;
                    }
                    case 7:
                        return handleScrollKey(id, event, keyCode);
                    default:
                        break;
                }
                break;
            case 16:
                // Holding any key other than fire or -21 speeds up the credits, and event 1 with
                // such a key slows them again. Fire and -21 are not consumed, so onInput turns
                // them into events 31 and 32 and leaves the page.
                if (event == 0) {
                    if (host.getGameAction(keyCode) != 8 && keyCode != -21) {
                        creditsFastScroll = true;
                        return true;
                    }
                } else if (event == 1) {
                    if (host.getGameAction(keyCode) != 8 && keyCode != -21) {
                        creditsFastScroll = false;
                        return true;
                    }
                } else if (event == 3) {
                    refreshWidget(id);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Menu and overlay screens redraw only dirty, visible widgets, once for each dirty rectangle
     * they touch, with the clip set to that rectangle. Creation order is paint order, so groups
     * and backgrounds added first end up underneath.
     */
    public final void paint(Graphics g) {
        if (screenState != 9 && screenState != 8) {
            for (int clip = 0; clip < clipTotal; clip++) {
                g.setClip(clipXs[clip], clipYs[clip], clipWidths[clip], clipHeights[clip]);
                for (int id = 0; id < widgetTotal; id++) {
                    if ((widgetFlags[id] & 8) != 0 && (widgetFlags[id] & 1) != 0
                            && xPosOf(id) + widgetWidths[id] >= clipXs[clip]
                            && xPosOf(id) <= clipXs[clip] + clipWidths[clip]
                            && yPosOf(id) + widgetHeights[id] >= clipYs[clip]
                            && yPosOf(id) <= clipYs[clip] + clipHeights[clip]) {
                        switch (typeOf(id)) {
                            case 12: {
                                // The layers and the flash advance only when flashActive is set,
                                // one step per redraw. A new flash spot is chosen each time the
                                // phase wraps at 3500.
                                if (flashActive) {
                                    animOffset += 1000;
                                    if (animOffset >= 128000) {
                                        animOffset -= 128000;
                                    }
                                    bgOffset += 3000;
                                    if (bgOffset >= 128000) {
                                        bgOffset -= 128000;
                                    }
                                    flashPhase += 100;
                                    if (flashPhase >= 3500) {
                                        flashPhase = 0;
                                        flashX = GameScreen2.randomRange(0, (screenWidth + 15) * 1000);
                                        flashY = GameScreen2.randomRange(0, (screenHeight - 15) * 1000);
                                    }
                                }
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                TileSheet farLayer = host.getTile(80);
                                TileSheet nearLayer = host.getTile(79);
                                int farShift = animOffset / 1000;
                                int nearShift = bgOffset / 1000;
                                farLayer.drawTiledRow(g, -farShift, -farLayer.height + farShift, screenWidth + farShift,
                                        screenHeight + farLayer.height - farShift);
                                nearLayer.drawTiledRow(g, -nearShift, -nearLayer.height + nearShift,
                                        screenWidth + nearShift, screenHeight + nearLayer.height - nearShift);
                                // Steps 0 to 4 cover phases 0 to 400 and pick frames 0, 1, 2, 2
                                // and 1 out of the three frames in tile 81, so the flash grows and
                                // shrinks.
                                if (flashActive && flashPhase < 500) {
                                    TileSheet flash = host.getTile(81);
                                    int step = flashPhase * 6 / 500;
                                    if (step <= 4) {
                                        int frame;
                                        if (step <= 2) {
                                            frame = step;
                                        } else {
                                            frame = 5 - step;
                                        }
                                        int frameWidth = flash.width / 3;
                                        flash.drawFrameAt(g, flashX / 1000 - flashOffsets[step],
                                                flashY / 1000 + flashOffsets[step], frameWidth * frame, 0, frameWidth,
                                                flash.height);
                                    }
                                }
                                break;
                            }
                            // Draws the black band, the optional top separator, and a bottom
                            // separator placed just below the band at y plus height.
                            case 13:
                                g.setColor(0);
                                g.fillRect(xPosOf(id), yPosOf(id), widthOf(id), heightOf(id));
                                if ((Boolean) dataOf(id)) {
                                    drawSeparator(g, yPosOf(id));
                                }
                                drawSeparator(g, yPosOf(id) + heightOf(id));
                                break;
                            // Draws the visible rows from the bar's scroll position, choosing the
                            // style from the enabled flag and whether the row holds the cursor.
                            // Rows step by item height minus 2, matching the row count
                            // addScrollList computed. Numbered lists prefix the one-based index,
                            // for example 3. before the third item.
                            case 14: {
                                Object[] data = (Object[]) dataOf(id);
                                String[] items = (String[]) data[0];
                                boolean[] enabled = (boolean[]) data[2];
                                int bar = (Integer) data[3];
                                TileSheet itemImage = host.getTile(63);
                                boolean numbered = (Boolean) data[4];
                                int visible = Math.min((heightOf(id) - 2) / (itemImage.height - 2), items.length);
                                int itemY = rawYOf(id);
                                int item = scrollPosOf(bar);
                                for (int row = 0; row < visible; row++) {
                                    int style;
                                    if (!enabled[item]) {
                                        if (item == listCursor) {
                                            style = styleListDisabledFocused;
                                        } else {
                                            style = styleListDisabled;
                                        }
                                    } else if (item != listCursor) {
                                        style = styleList;
                                    } else {
                                        style = styleListFocused;
                                    }
                                    drawButton(g, style, 0, itemY, screenWidth);
                                    String text;
                                    if (numbered) {
                                        text = new StringBuffer().append("").append(item + 1).append(". ")
                                                .append(items[item]).toString();
                                    } else {
                                        text = items[item];
                                    }
                                    drawTextLabel(g, style, text, 0, itemY, screenWidth, itemImage.height);
                                    itemY += itemImage.height - 2;
                                    item++;
                                }
                                break;
                            }
                            // Draws the icons bottom-aligned at the widget's bottom edge, and the
                            // text right-aligned at the widget's right edge and centred on the
                            // parent's vertical middle; anchor 10 matches MIDP Graphics RIGHT plus
                            // VCENTER.
                            case 15: {
                                int parentHeight = heightOf(parentOf(id));
                                int parentY = yPosOf(parentOf(id));
                                Object[] data = (Object[]) dataOf(id);
                                BattleScreen.drawIcons(g, xPosOf(id), yPosOf(id) + heightOf(id), (int[]) data[0]);
                                menuFont().drawAlignedText(g, (String) data[1], xPosOf(id) + widthOf(id),
                                        parentY + parentHeight / 2, 10);
                                break;
                            }
                            case 16: {
                                String[] lines = (String[]) dataOf(id);
                                int lineHeight = menuFont().baseline;
                                // Holding a key ramps the speed up by 2 per redraw to 10;
                                // releasing ramps it down to 2. Example: line height 12 at speed 2
                                // takes six redraws to advance one line, after which the offset
                                // gains 12 and the first drawn line is the next one.
                                if (creditsFastScroll && creditsSpeed < 10) {
                                    creditsSpeed += 2;
                                } else if (!creditsFastScroll && creditsSpeed > 2) {
                                    creditsSpeed -= 2;
                                }
                                if (creditsSpeed < 2) {
                                    creditsSpeed = 2;
                                }
                                creditsOffset -= creditsSpeed;
                                if (creditsOffset <= -lineHeight) {
                                    creditsOffset += lineHeight;
                                    creditsIndex++;
                                    // After the last line scrolls off, the list restarts from its
                                    // first line at the bottom of the box.
                                    if (creditsIndex >= lines.length) {
                                        creditsIndex = 0;
                                        creditsOffset = heightOf(id);
                                    }
                                }
                                int lineY = creditsOffset + rawYOf(id);
                                int bottom = rawYOf(id) + heightOf(id);
                                int line = creditsIndex;
                                int centerX = rawXOf(id) + widthOf(id) / 2;
                                int clipX = g.getClipX();
                                int clipY = g.getClipY();
                                int clipWidth = g.getClipWidth();
                                int clipHeight = g.getClipHeight();
                                // The current clip is saved and narrowed to the box so that lines
                                // entering or leaving do not spill outside, then restored for the
                                // widgets painted after it.
                                g.clipRect(xPosOf(id), yPosOf(id), widthOf(id), heightOf(id));
                                for (; lineY < bottom; lineY += lineHeight) {
                                    menuFont().drawAlignedText(g, lines[line], centerX, lineY, 17);
                                    line++;
                                    if (line >= lines.length) {
                                        break;
                                    }
                                }
                                g.setClip(clipX, clipY, clipWidth, clipHeight);
                                break;
                            }
                            default:
                                switch (widgetTypes[id]) {
                                    case 1: {
                                        Object[] data = (Object[]) widgetData[id];
                                        int style;
                                        // Active buttons use the focused style when they hold
                                        // focus and the normal style otherwise; inactive buttons
                                        // use the disabled style regardless of focus.
                                        if ((widgetFlags[id] & 2) != 0) {
                                            if (focusIndex != id) {
                                                style = (Integer) data[2];
                                            } else {
                                                style = (Integer) data[1];
                                            }
                                        } else {
                                            style = (Integer) data[3];
                                        }
                                        int x = xPosOf(id);
                                        int y = yPosOf(id);
                                        drawButton(g, style, x, y, widgetWidths[id]);
                                        drawTextLabel(g, style, (String) data[0], x, y, widgetWidths[id],
                                                widgetHeights[id]);
                                        break;
                                    }
                                    case 3: {
                                        int clipX = g.getClipX();
                                        int clipY = g.getClipY();
                                        int clipWidth = g.getClipWidth();
                                        int clipHeight = g.getClipHeight();
                                        g.clipRect(xPosOf(id), yPosOf(id), widthOf(id), heightOf(id));
                                        Object[] data = (Object[]) widgetData[id];
                                        String[] lines = (String[]) data[0];
                                        int bar = (Integer) data[1];
                                        int fontId = (Integer) data[2];
                                        int palette = (Integer) data[3];
                                        int lineHeight = (Integer) data[4];
                                        int align = (Integer) data[5];
                                        TileSheet font = canvas.getTile(fontId);
                                        font.setSheetFrame(palette);
                                        int first = scrollPosOf(bar);
                                        // Draws at most one page of lines starting at the bar's
                                        // position. The loop also stops at the end of the text, so
                                        // the last page may be short.
                                        int count = widgetHeights[id] / lineHeight;
                                        if (count > lines.length) {
                                            count = lines.length;
                                        }
                                        int y = yPosOf(id);
                                        // Bit 0x20 centres the block vertically and 0x10 puts it
                                        // at the bottom; otherwise it starts at the top. Bit 4
                                        // centres horizontally and bit 2 right-aligns. The anchors
                                        // 1, 8 and 4 with 0x10 match MIDP Graphics HCENTER, RIGHT,
                                        // LEFT and TOP.
                                        if ((align & 0x20) == 0) {
                                            if ((align & 0x10) != 0) {
                                                y += widgetHeights[id] - lineHeight * count;
                                            }
                                        } else {
                                            y += (widgetHeights[id] - lineHeight * count) >> 1;
                                        }
                                        int x = xPosOf(id);
                                        int anchor;
                                        if ((align & 4) == 0) {
                                            if ((align & 2) != 0) {
                                                anchor = 8;
                                                x += widgetWidths[id];
                                            } else {
                                                anchor = 4;
                                            }
                                        } else {
                                            anchor = 1;
                                            x += widgetWidths[id] >> 1;
                                        }
                                        int textAnchor = anchor | 0x10;
                                        for (int n = 0; n < count && n + first < lines.length; n++) {
                                            font.drawAlignedText(g, lines[n + first], x, y, textAnchor);
                                            y += lineHeight;
                                        }
                                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                                        break;
                                    }
                                    case 4:
                                        g.setColor(((Integer) widgetData[id]).intValue());
                                        g.fillRect(xPosOf(id), yPosOf(id), widgetWidths[id], widgetHeights[id]);
                                        break;
                                    case 5: {
                                        Object[] data = (Object[]) widgetData[id];
                                        int imageId = (Integer) data[0];
                                        int frame = (Integer) data[1];
                                        boolean tiled = (Boolean) data[2];
                                        int state = (Integer) data[3];
                                        TileSheet image = canvas.getTile(imageId);
                                        image.setFrameImage(frame);
                                        image.setMode(state);
                                        // Eight-entry image data carries a source rectangle that
                                        // is either tiled to fill the widget or drawn once.
                                        // Shorter data tiles the whole frame or draws it once at
                                        // the widget's corner.
                                        if (data.length > 4) {
                                            int srcX = (Integer) data[4];
                                            int srcY = (Integer) data[5];
                                            int srcWidth = (Integer) data[6];
                                            int srcHeight = (Integer) data[7];
                                            if (tiled) {
                                                image.drawTiledRegion(g, xPosOf(id), yPosOf(id), widgetWidths[id],
                                                        widgetHeights[id], srcX, srcY, srcWidth, srcHeight);
                                            } else {
                                                image.drawFrameAt(g, xPosOf(id), yPosOf(id), srcX, srcY, srcWidth,
                                                        srcHeight);
                                            }
                                        } else if (tiled) {
                                            image.drawTiledRow(g, xPosOf(id), yPosOf(id), widgetWidths[id],
                                                    widgetHeights[id]);
                                        } else {
                                            image.drawAt(g, xPosOf(id), yPosOf(id));
                                        }
                                        break;
                                    }
                                    case 6: {
                                        Object[] data = (Object[]) widgetData[id];
                                        TileSheet font = canvas.getTile(((Integer) data[1]).intValue());
                                        font.setSheetFrame((Integer) data[2]);
                                        if (!(data[0] instanceof String)) {
                                            String[] lines = (String[]) data[0];
                                            int lineHeight = (Integer) data[3];
                                            int y = yPosOf(id);
                                            int x = xPosOf(id);
                                            int width = widthOf(id);
                                            int anchorX = widgetAnchorX[id];
                                            for (int n = 0; n < lines.length; n++) {
                                                font.drawAlignedText(g, lines[n],
                                                        x + (width - font.measureText(lines[n])) * anchorX / 256, y, 0);
                                                y += lineHeight;
                                            }
                                            break;
                                        }
                                        font.drawText(g, (String) data[0], xPosOf(id), yPosOf(id));
                                        break;
                                    }
                                    case 7: {
                                        Object[] data = (Object[]) widgetData[id];
                                        int position = (Integer) data[0];
                                        int max = (Integer) data[1];
                                        // A bar with max 0 has nothing to scroll and draws
                                        // nothing. The tile holds the thumb in its left column and
                                        // the track in a second column, and the track is drawn
                                        // only when the tile is at least twice the bar's width.
                                        if (max > 0) {
                                            int imageId = (Integer) data[2];
                                            int topHeight = (Integer) data[3];
                                            int bottomHeight = (Integer) data[5];
                                            int middleHeight = (Integer) data[4];
                                            int page = pageSizeOf(id);
                                            TileSheet image = canvas.getTile(imageId);
                                            int trackWidth = image.width - widgetWidths[id];
                                            int x = xPosOf(id);
                                            int y = yPosOf(id);
                                            if (trackWidth >= widgetWidths[id]) {
                                                int width = widgetWidths[id];
                                                image.drawTiledRegion(g, x, y + topHeight, width,
                                                        widgetHeights[id] - topHeight - bottomHeight, width, topHeight,
                                                        width, middleHeight);
                                                image.drawFrameAt(g, x, y, width, 0, width, topHeight);
                                                image.drawFrameAt(g, x, y + widgetHeights[id] - bottomHeight, width,
                                                        topHeight + middleHeight, width, bottomHeight);
                                            }
                                            // Thumb length is proportional to the page. Example:
                                            // height 100 with 3-pixel caps, page 5 and max 15 give
                                            // 94 * 5 / 21 = 22, raised to the tile height if that
                                            // is larger. Position 15 gives thumbY 78, which is
                                            // pulled back to 77 to stay inside the bar.
                                            int thumbHeight = (widgetHeights[id] - topHeight - bottomHeight) * page
                                                    / (max + page + 1);
                                            if (thumbHeight < image.height) {
                                                thumbHeight = image.height;
                                            }
                                            int thumbY = (widgetHeights[id] - thumbHeight) * position / max;
                                            if (thumbY >= widgetHeights[id] - thumbHeight) {
                                                thumbY = widgetHeights[id] - thumbHeight - 1;
                                            }
                                            if (thumbY < 0) {
                                                thumbY = 0;
                                            }
                                            image.drawTiledRegion(g, x, y + topHeight + thumbY, widgetWidths[id],
                                                    thumbHeight - topHeight - bottomHeight, 0, topHeight,
                                                    widgetWidths[id], middleHeight);
                                            image.drawFrameAt(g, x, y + thumbY, 0, 0, widgetWidths[id], topHeight);
                                            image.drawFrameAt(g, x, y + thumbY + thumbHeight - bottomHeight, 0,
                                                    topHeight + middleHeight, widgetWidths[id], bottomHeight);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                        }
                    }
                }
            }
            // Clears every dirty bit and the dirty list once all rectangles are drawn, so the next
            // paint draws only what is refreshed after this one.
            for (int id = 0; id < widgetTotal; id++) {
                widgetFlags[id] &= ~8;
            }
            clipTotal = 0;
        } else {
            // Intro scene, driven by sceneTime in milliseconds
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Each logo fills 2000 ms, and its progress runs from 0 to 99, which drawLogo turns
            // into a striped fade in, a clear middle, and a fade out.
            if (sceneTime >= 2000) {
                if (sceneTime >= 4000) {
                    if (sceneTime < 6000) {
                        drawLogo(g, 84, (sceneTime - 4000) * 100 / 2000);
                    }
                } else {
                    drawLogo(g, 83, (sceneTime - 2000) * 100 / 2000);
                }
            } else {
                drawLogo(g, 85, sceneTime * 100 / 2000);
            }
            if (sceneTime > 10100 && sceneTime < 10500) {
                g.translate(0, shakeOffsets[shakeIndex]);
                shakeIndex++;
                if (shakeIndex >= shakeOffsets.length) {
                    shakeIndex = 0;
                }
            }
            // The stage rises over 2500 ms; for example, at 1250 ms half its height shows. It then
            // holds, and after 13600 the position computed at the end of paint lowers it.
            if (sceneTime > 6000) {
                int elapsed = sceneTime - 6000;
                TileSheet stage = host.getTile(88);
                if (sceneTime < 13600) {
                    if (elapsed <= 2500) {
                        sceneY = screenHeight - stage.height * elapsed / 2500;
                    } else {
                        sceneY = screenHeight - stage.height;
                    }
                }
                stage.drawAt(g, sceneX, sceneY);
            }
            // Sheet 89 rises from the stage's bottom-right corner over 1250 ms and then stays
            // fully shown.
            if (sceneTime > 7250) {
                int elapsed = sceneTime - 7250;
                TileSheet sheet = host.getTile(89);
                if (elapsed <= 1250) {
                    sheet.drawAt(g, sceneX + sceneOffsetW - sheet.width,
                            sceneY + sceneOffsetH - sheet.height * elapsed / 1250);
                } else {
                    sheet.drawAt(g, sceneX + sceneOffsetW - sheet.width, sceneY + sceneOffsetH - sheet.height);
                }
            }
            if (sceneTime > 10100) {
                int elapsed = sceneTime - 10100;
                if (elapsed > 1000) {
                    elapsed = 1000;
                }
                // Tile 94 slides 10 pixels to the right over the first second after 10100 and then
                // stays in place.
                host.getTile(94).drawAt(g, sceneX + 8 + 10 * elapsed / 1000, sceneY + 26);
            }
            // Sheet 95 holds seven frames and steps through them over 1500 ms; the second
            // character runs one frame ahead and holds the last one.
            if (sceneTime > 10100 && sceneTime < 11600) {
                int elapsed = (sceneTime - 10100) * 7;
                TileSheet sheet = host.getTile(95);
                int frameWidth = sheet.width / 7;
                int frame = elapsed / 1500;
                for (int n = 0; n < 3; n++) {
                    int x = sceneCharX[n] + sceneX;
                    int y = sceneCharY[n] + sceneY;
                    int frameShift;
                    if (n != 1) {
                        frameShift = 0;
                    } else {
                        frameShift = 1;
                    }
                    sheet.drawFrameAt(g, x, y, Math.min(frame + frameShift, 6) * frameWidth, 0, frameWidth, sheet.height);
                }
            }
            // The body and head rise from the stage bottom to 90 pixels below its top over 1250
            // ms. The eyes overlay is drawn only on head frame 0 while blinkState is set.
            if (sceneTime > 7250) {
                TileSheet body = host.getTile(90);
                TileSheet head = host.getTile(91);
                TileSheet eyes = host.getTile(92);
                int elapsed = sceneTime - 7250;
                int frameWidth = head.width / 7;
                int frame = 0;
                int y;
                if (elapsed <= 1250) {
                    y = sceneOffsetH - (sceneOffsetH - 90) * elapsed / 1250;
                } else {
                    y = 90;
                }
                // The head plays frames 0, 1, 2, 3, 3, 3, 4, 5 and 6 over 2000 ms: steps 4 and 5
                // both map to 3, and later steps drop by 2, so frame 3 is held longer.
                if (sceneTime > 11600 && sceneTime < 13600) {
                    frame = (sceneTime - 11600) * 9 / 2000;
                    if (frame <= 4) {
                        if (frame > 3) {
                            frame--;
                        }
                    } else {
                        frame -= 2;
                    }
                }
                body.drawAt(g, 16 + sceneX, y + sceneY);
                head.drawFrameAt(g, 56 + sceneX, y - 4 + sceneY, frame * frameWidth, 0, frameWidth, head.height);
                if (blinkState && frame == 0) {
                    eyes.drawAt(g, 61 + sceneX, y + 17 + sceneY);
                }
            }
            if (sceneTime > 9500 && sceneTime < 10100) {
                // Sheet 93 has four frames shown for 150 ms each during these 600 ms; for example,
                // 300 ms in gives 1200 / 600 = frame 2.
                int elapsed = (sceneTime - 9500) * 4;
                TileSheet sheet = host.getTile(93);
                int frameWidth = sheet.width / 4;
                int srcX = elapsed / 600 * frameWidth;
                sheet.drawFrameAt(g, 16 + sceneX, sceneY + 13, srcX, 0, frameWidth, sheet.height);
            }
            if (sceneTime > 13600) {
                // Moves the stage down by its own height over 1000 ms. The value takes effect on
                // the next redraw because the stage has already been drawn.
                sceneY = screenHeight - sceneOffsetH + (sceneTime - 13600) * sceneOffsetH / 1000;
            }
            // The title widens from zero to full width over 1000 ms, copying the matching centre
            // strip of the image, so it opens outward from the middle.
            if (sceneTime > 14100) {
                int elapsed = sceneTime - 14100;
                TileSheet title = host.getTile(87);
                int width;
                if (sceneTime < 15100) {
                    width = title.width * elapsed / 1000;
                } else {
                    width = title.width;
                }
                title.drawFrameAt(g, screenWidth - width >> 1, 6, (title.width - width) / 2, 0, width,
                        title.height);
            }
            // Logo 86 appears under the title with black stripes that thin by one pixel every 50
            // ms. From 400 ms on the stripe height is zero or negative, so fillRect draws nothing.
            // The clip is reset to the full screen after the stripes.
            if (sceneTime > 15600) {
                int progress = (sceneTime - 15600) * 100 / 1000;
                TileSheet logo = host.getTile(86);
                TileSheet title = host.getTile(87);
                int x = screenWidth - logo.width >> 1;
                int y = 6 + title.height;
                int height = logo.height;
                int width = logo.width;
                logo.drawAt(g, x, y);
                if (progress < 100) {
                    int stripe = 8 - progress / 5;
                    g.setColor(0);
                    g.setClip(x, y, width, height);
                    for (int lineY = y; lineY < y + height + 6; lineY += 6) {
                        g.fillRect(x, lineY - (stripe >> 1), width, stripe);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    return;
                }
            }
        }
    }

    /**
     * Positions text inside a box using the style's font, palette, alignment and offsets. Example:
     * width 240 and text 60 with bit 4 give x + 90; alignment 33 with offset 22 gives x + 22.
     * Vertically, bit 0x20 centres on the font baseline height. A style without a font draws
     * nothing.
     */
    public final void drawTextLabel(Graphics g, int style, String text, int x, int y, int width, int height) {
        int[] styleData = widgetStyles[style];
        if (styleData[2] != -1) {
            TileSheet font = canvas.getTile(styleData[2]);
            font.setSheetFrame(styleData[3]);
            int[] horizontalStyle = widgetStyles[style];
            TileSheet horizontalFont = canvas.getTile(horizontalStyle[2]);
            int alignX = horizontalStyle[7];
            int offsetX = horizontalStyle[8];
            int textWidth = horizontalFont.measureText(text);
            int textX;
            if ((alignX & 4) == 0) {
                if ((alignX & 2) != 0) {
                    textX = x + (width - textWidth - offsetX);
                } else {
                    textX = x + offsetX;
                }
            } else {
                textX = x + (width - textWidth >> 1);
            }
            int[] verticalStyle = widgetStyles[style];
            TileSheet verticalFont = canvas.getTile(verticalStyle[2]);
            int alignY = verticalStyle[7];
            int offsetY = verticalStyle[9];
            int lineHeight = verticalFont.baseline;
            int textY;
            if ((alignY & 0x20) == 0) {
                if ((alignY & 0x10) != 0) {
                    textY = y + (height - lineHeight - offsetY);
                } else {
                    textY = y + offsetY;
                }
            } else {
                textY = y + (height - lineHeight >> 1);
            }
            font.drawText(g, text, textX, textY);
        }
    }

    /**
     * Draws a three-slice frame: the left cap from the image's left edge, the right cap from its
     * right edge, and the middle tiled to fill the rest. Example: width 240 with 34-pixel caps
     * puts the right cap at x + 206 and tiles 172 pixels between them.
     */
    public final void drawButton(Graphics g, int style, int x, int y, int width) {
        int[] styleData = widgetStyles[style];
        if (styleData[0] != -1) {
            TileSheet image = canvas.getTile(styleData[0]);
            image.setFrameImage(styleData[1]);
            int leftWidth = styleData[4];
            int centerWidth = styleData[5];
            int rightWidth = styleData[6];
            int totalWidth = image.width;
            int height = image.height;
            if (leftWidth > 0) {
                image.drawFrameAt(g, x, y, 0, 0, leftWidth, height);
            }
            if (centerWidth > 0) {
                image.drawTiledRegion(g, x + leftWidth, y, width - leftWidth - rightWidth, height, leftWidth, 0,
                        totalWidth - leftWidth - rightWidth, height);
            }
            if (rightWidth > 0) {
                image.drawFrameAt(g, x + width - rightWidth, y, totalWidth - rightWidth, 0, rightWidth, height);
            }
        }
    }

    /**
     * Appends a style and returns its index. The table grows by one slot when full. Negative
     * frame, palette and slice widths are raised to 0, while image and font keep -1 to mean none.
     * Alignment starts at 36 (centred both ways) with zero offsets.
     */
    public final int addStyle(int imageId, int frame, int fontId, int palette, int leftWidth, int centerWidth,
            int rightWidth) {
        if (styleCount >= widgetStyles.length) {
            int[][] grown = new int[widgetStyles.length + 1][];
            System.arraycopy(widgetStyles, 0, grown, 0, widgetStyles.length);
            widgetStyles = grown;
        }
        widgetStyles[styleCount] = new int[10];
        int[] style = widgetStyles[styleCount];
        style[0] = imageId;
        if (frame <= 0) {
            frame = 0;
        }
        style[1] = frame;
        style[2] = fontId;
        if (palette <= 0) {
            palette = 0;
        }
        style[3] = palette;
        if (leftWidth <= 0) {
            leftWidth = 0;
        }
        style[4] = leftWidth;
        if (centerWidth <= 0) {
            centerWidth = 0;
        }
        style[5] = centerWidth;
        if (rightWidth <= 0) {
            rightWidth = 0;
        }
        style[6] = rightWidth;
        style[7] = 36;
        style[8] = 0;
        style[9] = 0;
        styleCount++;
        return styleCount - 1;
    }

    /**
     * Appends a widget and returns its index, which stays valid until the next resetState. When
     * full, every parallel array grows to five more slots. The new widget starts at raw (0,0) with
     * no id and zero anchors, takes focus if nothing is focused and it is focusable, and is added
     * to its parent's child array. The parent must therefore be a group.
     */
    public final int addWidget(int type, int parent, int width, int height, int flags, Object data) {
        if (widgetTotal >= widgetTypes.length) {
            int size = widgetTotal + 5;
            if (size > widgetTypes.length) {
                widgetTypes = growArray(size, widgetTypes);
                widgetXs = growArray(size, widgetXs);
                widgetYs = growArray(size, widgetYs);
                widgetWidths = growArray(size, widgetWidths);
                widgetHeights = growArray(size, widgetHeights);
                widgetFlags = growArray(size, widgetFlags);
                widgetIds = growArray(size, widgetIds);
                widgetAnchorX = growArray(size, widgetAnchorX);
                widgetAnchorY = growArray(size, widgetAnchorY);
                widgetParents = growArray(size, widgetParents);
                Object[] grown = new Object[size];
                System.arraycopy(widgetData, 0, grown, 0, widgetData.length);
                widgetData = grown;
                System.gc();
            }
        }
        widgetTypes[widgetTotal] = type;
        widgetXs[widgetTotal] = 0;
        widgetYs[widgetTotal] = 0;
        widgetWidths[widgetTotal] = width;
        widgetHeights[widgetTotal] = height;
        widgetFlags[widgetTotal] = flags;
        widgetData[widgetTotal] = data;
        widgetParents[widgetTotal] = parent;
        widgetIds[widgetTotal] = -1;
        widgetAnchorX[widgetTotal] = 0;
        widgetAnchorY[widgetTotal] = 0;
        if (focusIndex == -1 && (flags & 7) == 7) {
            focusIndex = widgetTotal;
        }
        refreshWidget(widgetTotal);
        if (parent != -1) {
            int[] children = (int[]) widgetData[parent];
            int[] grown = new int[children.length + 1];
            System.arraycopy(children, 0, grown, 0, children.length);
            grown[children.length] = widgetTotal;
            widgetParents[widgetTotal] = parent;
            widgetData[parent] = grown;
        }
        widgetTotal++;
        return widgetTotal - 1;
    }

    /**
     * Moves the stored anchor point and shifts group children by the same delta, recursing through
     * nested groups, so a whole subtree moves together.
     */
    public final void setRawPosition(int id, int x, int y) {
        refreshWidget(id);
        int dx = x - rawXOf(id);
        int dy = y - rawYOf(id);
        widgetXs[id] = x;
        widgetYs[id] = y;
        if (typeOf(id) == 8) {
            int[] children = (int[]) widgetData[id];
            for (int n = 0; n < children.length; n++) {
                int child = children[n];
                setRawPosition(child, rawXOf(child) + dx, rawYOf(child) + dy);
            }
        }
        refreshWidget(id);
    }

    /**
     * Places the widget's top-left corner at x, y, keeping its anchor. Example: width 40 and
     * anchor 128 placed at 80 store a raw x of 100. Group children are moved by the same delta
     * through their own top-left corners.
     */
    public final void placeAt(int id, int x, int y) {
        refreshWidget(id);
        int dx = x - xPosOf(id);
        int dy = y - yPosOf(id);
        widgetXs[id] = x + widgetXs[id] - xPosOf(id);
        widgetYs[id] = y + widgetYs[id] - yPosOf(id);
        if (typeOf(id) == 8) {
            int[] children = (int[]) widgetData[id];
            for (int n = 0; n < children.length; n++) {
                int child = children[n];
                placeAt(child, xPosOf(child) + dx, yPosOf(child) + dy);
            }
        }
        refreshWidget(id);
    }

    // Resizes a group to the bounds of its visible children plus padding
    public final void wrapContent(int id, int left, int top, int right, int bottom) {
        // Unions the rectangles of children with positive width and height, then adds the padding.
        // Example: children spanning y 40 to 100 with top and bottom 5 give a group at y 35 that
        // is 70 high. Children are not moved; only the group's own rectangle changes.
        int x = 0;
        int index = 0;
        int width = 0;
        int y = 0;
        int[] children = (int[]) dataOf(id);
        int height = 0;
        int boundsX;
        int boundsY;
        while (true) {
            boundsX = x;
            boundsY = y;
            if (index >= children.length) {
                break;
            }
            int child = children[index];
            x = xPosOf(child);
            y = yPosOf(child);
            int childWidth = widthOf(child);
            int childHeight = heightOf(child);
            // A child with zero width or height leaves the running bounds unchanged, so empty
            // groups and hidden sizes do not stretch the result.
            if (childHeight > 0 && childWidth > 0) {
                if (width != 0) {
                    int maxRight = Math.max(boundsX + width, x + childWidth);
                    int maxBottom = Math.max(boundsY + height, y + childHeight);
                    x = Math.min(boundsX, x);
                    y = Math.min(boundsY, y);
                    childWidth = maxRight - x;
                    childHeight = maxBottom - y;
                }
            } else {
                x = boundsX;
                y = boundsY;
                childWidth = width;
                childHeight = height;
            }
            index++;
            height = childHeight;
            width = childWidth;
        }
        int newY = boundsY - top;
        int newWidth = width + left + right;
        int newHeight = height + top + bottom;
        int newX = boundsX - left;
        // When the padded corner comes out exactly at (0,0), the stored position is left as it
        // was, and only the size changes.
        if (newX != 0 || newY != 0) {
            widgetXs[id] = newX + widgetXs[id] - xPosOf(id);
            widgetYs[id] = newY + widgetYs[id] - yPosOf(id);
        }
        setSize(id, newWidth, newHeight);
    }

    // Draws an intro logo with a striped fade in and fade out
    private void drawLogo(Graphics g, int imageId, int progress) {
        TileSheet logo = host.getTile(imageId);
        int x = screenWidth - logo.width >> 1;
        int y = screenHeight - logo.height >> 1;
        int height = logo.height;
        int width = logo.width;
        int stripe = 0;
        logo.drawAt(g, x, y);
        // Progress below 25 fades in with stripes shrinking from 8 toward 4, from 25 to 74 the
        // logo shows clear, and from 75 to 99 the stripes grow from 3 to 7 to fade out.
        if (progress >= 25) {
            if (progress < 75) {
                return;
            }
            if (progress < 100) {
                stripe = (progress - 60) / 5;
            }
        } else {
            stripe = 8 - progress / 5;
        }
        // Even stripe values lose one pixel and odd values keep theirs; for example, 8 gives 7 and
        // 3 gives 3. Zero gives -1, a height for which fillRect draws nothing. Lines repeat every
        // 6 pixels from the top of the screen.
        int stripeHeight = stripe + (stripe % 2 - 1);
        g.setColor(0);
        for (int lineY = 0; lineY < y + height + 6; lineY += 6) {
            g.fillRect(x, lineY - (stripeHeight >> 1), width, stripeHeight);
        }
    }

    /**
     * Re-measures with the font and wrap width stored by addText: wrapped text keeps its width and
     * gets the new line count, while single-line text takes its measured width. Resizing through
     * setSize repaints both the old and the new rectangle.
     */
    public final void setText(int id, String text) {
        refreshWidget(id);
        Object[] data = (Object[]) widgetData[id];
        TileSheet font = canvas.getTile(((Integer) data[1]).intValue());
        int width = (Integer) data[4];
        int height;
        if (width != -1) {
            String[] lines = font.wrapText(text, width);
            height = font.baseline * lines.length;
            data[0] = lines;
        } else {
            width = font.measureText(text);
            height = font.baseline;
            data[0] = text;
        }
        setSize(id, width, height);
        refreshWidget(id);
    }

    // Spreads the children of a group along one axis; gaps are in 1/256 pixel units
    public final void layoutChildren(int id, int minGap, int maxGap, boolean horizontal) {
        // Both gap limits are in whole pixels and are scaled by 256 internally. minGap -1 spreads
        // the space into count + 1 equal gaps, including both ends; any other minGap uses count -
        // 1 gaps between children. Example: height 150 with children totalling 80 and limits -1
        // gives gaps of about 23 pixels.
        int total = 0;
        int count = 0;
        int[] children = (int[]) dataOf(id);
        for (int n = 0; n < children.length; n++) {
            int child = children[n];
            int size;
            if (horizontal) {
                size = widthOf(child);
            } else {
                size = heightOf(child);
            }
            count++;
            total += size;
        }
        if (count != 0) {
            int available;
            if (horizontal) {
                available = widthOf(id);
            } else {
                available = heightOf(id);
            }
            // A single child is centred when space exists. With no space, the child starts half
            // its size before the origin; for example, available 0 and child height 22 give a
            // start 11 pixels above.
            if (count == 1) {
                if (available > 0) {
                    minGap = -1;
                    maxGap = -1;
                } else {
                    minGap = -1;
                    maxGap = 0;
                }
            }
            int gap;
            if (minGap != -1) {
                gap = (available - total) * 256 / (count - 1);
            } else {
                gap = (available - total) * 256 / (count + 1);
            }
            // With both limits set, the gap is clamped into the range; addMenu passes -2 and -2,
            // which fixes the gap at -2 pixels so stacked buttons overlap by two, whatever the
            // group's height.
            if (maxGap != -1 && gap > maxGap * 256) {
                gap = maxGap * 256;
            }
            if (minGap != -1 && gap < minGap * 256) {
                gap = minGap * 256;
            }
            int start;
            if (minGap != -1) {
                start = 0;
            } else {
                start = gap;
            }
            int origin;
            if (!horizontal) {
                origin = yPosOf(id) * 256;
            } else {
                origin = xPosOf(id) * 256;
            }
            int position = start + origin;
            for (int n = 0; n < children.length; n++) {
                int child = children[n];
                int next;
                if (horizontal) {
                    placeAt(child, position / 256, yPosOf(child));
                    next = position + widthOf(child) * 256;
                } else {
                    placeAt(child, xPosOf(child), position / 256);
                    next = position + heightOf(child) * 256;
                }
                position = next + gap;
            }
        }
    }

    /**
     * Computes a left position from optional reference edges, then places the widget. The parent
     * contributes its own left or right edge; another widget contributes its right edge as left
     * and its left edge as right, unless flags 2 or 4 select its raw x. With both edges, ratio in
     * 1/256 spreads the leftover space; 128 centres. With only a right edge the widget is
     * right-aligned to it.
     */
    public final void alignX(int id, int leftRef, int rightRef, int flags, int leftOffset, int rightOffset,
            int ratio) {
        int parent = parentOf(id);
        int left = 0;
        if (leftRef != -1) {
            int edge;
            if (leftRef != parent) {
                if ((flags & 2) == 0) {
                    edge = xPosOf(leftRef) + widthOf(leftRef);
                } else {
                    edge = rawXOf(leftRef);
                }
            } else {
                edge = rawXOf(parent);
            }
            left = edge + leftOffset;
        }
        int right = 0;
        if (rightRef != -1) {
            int edge;
            if (rightRef == parent) {
                edge = xPosOf(parent) + widthOf(parent);
            } else if ((flags & 4) != 0) {
                edge = rawXOf(rightRef);
            } else {
                edge = xPosOf(rightRef);
            }
            right = edge - rightOffset;
        }
        // Flag 1 works on the raw anchor point through setRawPosition and ignores the widget's
        // width in the spacing. Otherwise the top-left corner is placed. Example: parent width 240
        // and widget 60 with ratio 128 give 0 + 180 * 128 / 256 = 90.
        boolean raw = (flags & 1) != 0;
        if (rightRef != -1 && leftRef != -1) {
            if (ratio != -1) {
                int space = right - left;
                if (!raw) {
                    space -= widthOf(id);
                }
                left += space * ratio / 256;
            }
        } else if (rightRef != -1) {
            if (!raw) {
                left = right - widthOf(id);
            } else {
                left = right;
            }
        }
        if (raw) {
            setRawPosition(id, left, rawYOf(id));
            return;
        }
        placeAt(id, left, yPosOf(id));
    }

    /**
     * Vertical counterpart of alignX, using top and bottom edges and heights. Example: alignY(id,
     * titleBar, -1, 0, 3, 0, -1) puts the widget 3 pixels below the title bar's bottom, and a
     * bottom reference alone puts the widget's bottom on it.
     */
    public final void alignY(int id, int topRef, int bottomRef, int flags, int topOffset, int bottomOffset,
            int ratio) {
        int top = 0;
        int parent = parentOf(id);
        if (topRef != -1) {
            int edge;
            if (topRef != parent) {
                if ((flags & 2) == 0) {
                    edge = yPosOf(topRef) + heightOf(topRef);
                } else {
                    edge = rawYOf(topRef);
                }
            } else {
                edge = rawYOf(parent);
            }
            top = edge + topOffset;
        }
        int bottom = 0;
        if (bottomRef != -1) {
            int edge;
            if (bottomRef == parent) {
                edge = yPosOf(parent) + heightOf(parent);
            } else if ((flags & 4) != 0) {
                edge = rawYOf(bottomRef);
            } else {
                edge = yPosOf(bottomRef);
            }
            bottom = edge - bottomOffset;
        }
        boolean raw = (flags & 1) != 0;
        if (bottomRef != -1 && topRef != -1) {
            if (ratio != -1) {
                int space = bottom - top;
                if (!raw) {
                    space -= heightOf(id);
                }
                top += space * ratio / 256;
            }
        } else if (bottomRef != -1) {
            if (!raw) {
                top = bottom - heightOf(id);
            } else {
                top = bottom;
            }
        }
        if (!raw) {
            placeAt(id, xPosOf(id), top);
            return;
        }
        setRawPosition(id, rawXOf(id), top);
    }
}
