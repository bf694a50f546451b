/*
 * Runs a MIDP game from a single canvas. A background thread, started by the constructor, runs the
 * whole loop, while the platform key callbacks only record input. run first restores progress from
 * a record store and reads the static int tables, then block-loads pack 7 and enters state 2.
 * After that, each pass drains the command ring buffer, replays queued key events through
 * onCommand and sends the elapsed time as code 3. It then either reads one pack entry (while
 * loadingPack is set) or runs updateTick and refresh under the current timer mode. onCommand and
 * changeState form a state machine over states 1, 2, 3, 4 and 6; commands it does not consume go
 * to BattleScreen in state 1 or to GameScreen in state 3, while resources sit in one slot table
 * filled from packaged streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable because the constructor starts a thread on this object, and run is the loop that owns
 * loading, ticking and repainting until running is cleared.
 */
public final class GameScreen2 extends Canvas implements Runnable
{
	public final void onShow() { showNotify(); }
	public final void onHide() { hideNotify(); }
	public final boolean hasRightLabelSet() { return hasRightLabel; }
	/**
	 * Fixed point with 8 fraction bits: toFixed(3) is 768, and for 421 (0x1A5) fixedFloor gives
	 * 256 and fixedFraction gives 165; fixedToInt below shifts back arithmetically, so negative
	 * values round toward minus infinity.
	 */
	public static int toFixed(int v) { return v << 8; }
	public static int fixedFloor(int v) { return v & ~0xff; }
	public static int fixedFraction(int v) { return v & 0xff; }
	private static Image backBuffer;
	private static Graphics backGraphics;
	/**
	 * Both stay null until command 115 builds them, and they go back to null whenever changeState
	 * enters state 4 or 6 through releaseImages.
	 */
	public static Image getBackBuffer() { return backBuffer; }
	public static Graphics getBackGraphics() { return backGraphics; }
	/**
	 * Central dispatcher, called from drainQueue, from the key-event loop in run, from advanceStep
	 * and beginProgress, and with code 3 carrying the elapsed milliseconds each frame. Codes 0, 1
	 * and 2 are key press, release and repeat with the key code as arg. A case that clears
	 * processed, or any code without a case, is passed on at the end to the handler of the current
	 * state.
	 */
	public final void onCommand(final int command, final int arg, final Object data) {
        boolean processed = true;
        switch (command) {
            // Code 6 comes from advanceStep once every counted step is done. States 2 and 6 move
            // to the menu state 3, handing on the int and object that changeState stored when the
            // loading state began. For example, run enters state 2 with arg 3, so the menu later
            // gets onScreenChange(3, null). State 4 instead block-loads pack 6 and queues 115 to
            // start play.
            case 6: {
                if (this.state == 2 || this.state == 6) {
                    this.progress = 100;
                    this.refresh();
                    this.changeState(3, this.pendingState, this.pendingArg);
                    break;
                }
                if (this.state == 4) {
                    this.loadPack(6, true);
                    this.progress = 100;
                    this.refresh();
                    this.enqueueEvent(115, -1, null);
                    break;
                }
                break;
            }
            case 0: {
                // Only a press of key -21 during state 2 or 4 is taken as cancelling the load;
                // keyPressed passes -21 only while a right label is set, and changeState sets one
                // when entering both states. Every other press goes on to the state handler.
                if (arg != -21 || (this.state != 2 && this.state != 4)) {
                    processed = false;
                    break;
                }
                if (this.state == 4) {
                    // Sheets 0 to 9 held statically by TileSheet are dropped only when pack 0 is
                    // not marked loaded.
                    if (!this.isLoaded(0)) {
                        TileSheet.unloadSheet(0);
                        TileSheet.unloadSheet(2);
                        TileSheet.unloadSheet(4);
                        TileSheet.unloadSheet(6);
                        TileSheet.unloadSheet(7);
                        TileSheet.unloadSheet(8);
                        TileSheet.unloadSheet(9);
                        TileSheet.unloadSheet(1);
                        TileSheet.unloadSheet(3);
                        TileSheet.unloadSheet(5);
                    }
                    // loadingPack is cleared first so loadNextChunk stops reading. closeChunk
                    // marks the open pack as loaded, without the code 7 event, so that releasePack
                    // really frees its half-filled slots. Each pack in the run is then released
                    // from packIndex down to 0, which leaves packIndex at -1. Any exception here
                    // is ignored.
                    if (this.loadingPack) {
                        try {
                            this.loadingPack = false;
                            this.closeChunk(true);
                            while (this.packIndex >= 0) {
                                this.releasePack(this.packIds[this.packIndex--]);
                            }
                        }
                        catch (Exception ex) {}
                    }
                }
                // In state 4, command 102 goes to loading state 6 with arg 5 when the previous
                // state was the menu, else with 6. In state 2 it ends the program, because 102
                // shuts down from states 2 and 3. Clearing queuedCount drops any single-resource
                // loads that updateTick had not yet done.
                this.enqueueEvent(102, (this.prevState == 3) ? 5 : 6, null);
                this.queuedCount = 0;
                break;
            }
            case 5: {
                // Percent value sent by advanceStep, read by paint for the bar width.
                this.progress = arg;
                break;
            }
            case 7: {
                // Code 7 is queued by closeChunk with the pack id when a pack finishes streaming;
                // only pack 0 finishing sets up the BattleScreen pool.
                if (arg == 0) {
                    BattleScreen.initPool();
                    break;
                }
                break;
            }
            case 4: {
                // Sent by beginProgress; consumed with no effect so it never reaches the state
                // handlers.
                break;
            }
            case 118: {
                // Closing the dialog still forwards the command, so the state handler sees it with
                // the overlay flag already false.
                this.inDialog = false;
                processed = false;
                break;
            }
            case 117: {
                this.inDialog = false;
                processed = false;
                break;
            }
            case 105: {
                // The flag is cleared so that a later 115 does not restore an old snapshot over
                // the restarted level.
                this.gameLogic.restartLevel();
                this.pendingReload = false;
                break;
            }
            case 110: {
                // Wipes current scores, completions, snapshot and continue selection but keeps
                // bests and unlocks, then starts the story from the beginning.
                this.resetSaveData(false);
                this.gameLogic.startStory();
                break;
            }
            case 111: {
                this.gameLogic.playLevel(arg);
                break;
            }
            case 108: {
                // Commands 108 and 109 both enter state 4 with the given arg and optional Integer;
                // only 109 sets pendingReload, which command 115 reads to restore the saved
                // snapshot after the frame is redrawn.
                this.changeState(4, arg, data);
                this.pendingReload = false;
                break;
            }
            case 109: {
                this.changeState(4, arg, data);
                this.pendingReload = true;
                break;
            }
            case 113: {
                this.gameLogic.playBonus(arg);
                break;
            }
            case 114: {
                // Resumes the saved game by going through 109 with the stored level and step, so
                // changeState passes saveStep to issueCommand and 115 later restores saveData.
                this.enqueueEvent(109, this.savedLevel, new Integer(this.saveStep));
                break;
            }
            case 112: {
                // A continue selection exists only after setSelection accepted kind 12 or 13; with
                // none, a fresh story starts.
                if (this.continueKind == -1 || this.continueLevel == -1) {
                    this.gameLogic.startStory();
                    break;
                }
                this.gameLogic.continueStory();
                break;
            }
            case 129: {
                this.changeState(6, arg, data);
                break;
            }
            case 115: {
                // The back buffer is created once and cleared to colour 0 over its full clip;
                // entering state 4 or 6 nulls it, so the next 115 rebuilds it.
                if (backBuffer == null) {
                    backBuffer = TileSheet.createBuffer();
                    (backGraphics = backBuffer.getGraphics()).setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                }
                // Redraw happens before the optional snapshot restore, and both happen before
                // state 1 is entered, whose setup calls beginRound.
                if (this.state == 4) {
                    this.gameLogic.redrawFrame();
                    if (this.pendingReload) {
                        this.loadState();
                    }
                }
                this.changeState(1, -1, null);
                break;
            }
            case 123:
            // Codes 121 and 123 close the info overlay and are still forwarded, so in state 1 they
            // reach gameLogic.handleCommand.
            case 121: {
                this.inInfo = false;
                processed = false;
                break;
            }
            case 122: {
                this.inInfo = false;
                this.gameLogic.restartLevel();
                break;
            }
            case 106: {
                // With no continue selection, 102 is queued with arg 2 instead, which from state 1
                // or 4 enters loading state 6 and from state 2 or 3 ends the program.
                if (this.continueKind == -1 || this.continueLevel == -1) {
                    this.enqueueEvent(102, 2, null);
                    break;
                }
                this.gameLogic.continueStory();
                break;
            }
            case 116: {
                this.inDialog = true;
                this.menuView.showLevelComplete();
                break;
            }
            case 120: {
                this.inInfo = true;
                this.menuView.showLevelStats();
                break;
            }
            case 102: {
                // From play (state 1) the game is snapshotted with mode 0 and written before
                // leaving. State 4 leaves for state 6 without saving. States 2 and 3 stop sound,
                // end the run loop and shut down. In state 6 the command does nothing.
                if (this.state == 1 || this.state == 4) {
                    if (this.state == 1) {
                        this.saveGame(0);
                    }
                    this.changeState(6, arg, data);
                }
                else if (this.state == 3 || this.state == 2) {
                    this.stopSound();
                    this.running = false;
                    MIB.shutdown();
                }
                break;
            }
            case 119: {
                // Mode 1 keeps the stored record but wipes progress in memory, then reports the
                // sum of best scores and bonuses taken before the wipe. Other modes drop only the
                // game snapshot and write the record.
                final int total = this.totalScore();
                if (this.gameLogic.gameMode != 1) {
                    this.clearSave();
                }
                else {
                    this.resetSaveData(false);
                }
                if (this.gameLogic.gameMode == 1) {
                    this.changeState(6, 4, new Integer(total));
                    break;
                }
                this.changeState(6, 6, null);
                break;
            }
            case 104: {
                // Closing the menu restores the soft-key gates: the right label is always set
                // again, and the left one only if it was set when command 103 opened the menu.
                // Only whether a label is null is kept, and keyPressed uses that to pass or drop
                // keys -22 and -21.
                this.inMenu = false;
                this.setRightLabel(this.getSprite(62).getText(26));
                if (this.hadLeftLabel) {
                    this.setLeftLabel(this.getSprite(62).getText(27));
                }
                else {
                    this.setLeftLabel(null);
                }
                this.gameLogic.clearChanged();
                break;
            }
            case 128: {
                // Closes the menu without touching the labels and still forwards the command to
                // the state handler.
                this.inMenu = false;
                this.gameLogic.clearChanged();
                processed = false;
                break;
            }
            case 103: {
                this.inMenu = true;
                // Remembers the left label state before the menu opens so that command 104 can
                // restore it.
                this.hadLeftLabel = this.hasLeftLabel;
                this.menuView.showGameMenu();
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        // Routing of anything not consumed above. In state 1 it goes to the game unless any
        // overlay is up, in which case the menu view gets it. In state 3 it goes to the menu view.
        // In states 2, 4 and 6 such commands, including key events and code 3 ticks, are dropped.
        if (!processed) {
            switch (this.state) {
                case 1: {
                    if (!this.inMenu && !this.inDialog && !this.inInfo) {
                        this.gameLogic.handleCommand(command, arg);
                        break;
                    }
                    this.menuView.onInput(command, arg, data);
                    break;
                }
                case 3: {
                    this.menuView.onInput(command, arg, data);
                    break;
                }
            }
        }
    }
	
	/**
	 * Runs the entry actions of newState first and records the state after, so calls made during
	 * entry, such as beginProgress sending code 4, still see the old state. arg is stored as
	 * pendingState and data as pendingArg, and code 6 later hands both to the menu state.
	 */
	private void changeState(final int newState, final int arg, final Object data) {
        switch (newState) {
            case 1: {
                this.inMenu = false;
                this.inDialog = false;
                this.inInfo = false;
                // Play timing uses catch-up mode 1 with 50 ms updates, at most 400 ms spent on
                // updates per loop pass, and a repaint every 50 ms.
                TileSheet.setDefaultDelay(55);
                this.timerMode = 1;
                this.tickMs = 50;
                this.frameBudgetMs = 400;
                this.repaintIntervalMs = 50;
                this.gameLogic.beginRound();
                break;
            }
            case 2: {
                this.setLeftLabel(null);
                this.setRightLabel(this.getSprite(61).getText(0));
                // The bar counts 34 steps, one per entry read from packs 8 to 11 by the run loop.
                // When advanceStep reaches 34 it sends code 6, which moves to the menu state. The
                // first loadPack call opens pack 8 and the other three are appended to the same
                // run.
                this.beginProgress(34);
                this.loadPack(8, false);
                this.loadPack(9, false);
                this.loadPack(10, false);
                this.loadPack(11, false);
                break;
            }
            case 3: {
                // The menu ticks in fixed mode, one update per 100 ms with a repaint after each.
                this.resetTimer(100);
                this.menuView.onScreenChange(arg, data);
                break;
            }
            case 4: {
                this.stopSound();
                releaseImages();
                this.setLeftLabel(null);
                this.setRightLabel(this.getSprite(62).getText(25));
                this.releasePack(10);
                this.gameLogic.release();
                // A null data becomes 0, so command 108 queued without an Integer issues the level
                // with a zero second argument.
                this.gameLogic.issueCommand(arg, (data != null) ? ((Integer)data).intValue() : 0);
                break;
            }
            case 6: {
                // Seven steps are counted here while pack 6 is released and pack 10 starts
                // streaming without blocking.
                this.beginProgress(7);
                this.gameLogic.release();
                this.stopSound();
                releaseImages();
                this.releasePack(6);
                this.loadPack(10, false);
                this.setLeftLabel(null);
                this.setRightLabel(null);
                break;
            }
        }
        this.prevState = this.state;
        this.state = newState;
        this.pendingArg = data;
        this.pendingState = arg;
    }
	
	/**
	 * Any exception thrown during drawing is swallowed, so a failed paint leaves whatever was
	 * drawn so far.
	 */
	public final void paint(final Graphics graphics) {
        try {
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            switch (this.state) {
                case 1: {
                    // The info overlay replaces the game view completely, while the menu and
                    // dialog draw over the game frame after refreshCanvas; the info view skips
                    // refreshCanvas.
                    if (!this.inInfo) {
                        this.gameLogic.draw(graphics);
                    }
                    if (this.inMenu || this.inDialog || this.inInfo) {
                        if (!this.inInfo) {
                            this.menuView.refreshCanvas();
                        }
                        this.menuView.paint(graphics);
                        break;
                    }
                    break;
                }
                case 2:
                case 4:
                case 6: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    final TileSheet font = this.getTile(58);
                    final TileSheet bar = this.getPalette(59);
                    final TileSheet backKey = this.getPalette(60);
                    final TileSheet texts = this.getSprite(61);
                    // The bar and text are drawn only when all four sheets are loaded; until then
                    // the loading screen is plain black.
                    if (font != null && bar != null && texts != null && backKey != null) {
                        // The bar sits above the back-key icon with a 10 px margin; it is built
                        // from 3 px wide pieces taken at columns 0 (left cap), 3 (filled), 6
                        // (empty) and 9 (right cap).
                        final int tilesBottom = GameScreen2.screenHeight - 10 - bar.height - backKey.height;
                        final int totalInnerWidth = GameScreen2.screenWidth - 20;
                        final int barHeight = bar.height;
                        bar.drawFrameAt(graphics, 10, tilesBottom, 0, 0, 3, barHeight);
                        final int fillSpan = totalInnerWidth - 6;
                        final int progressWidth = fillSpan * this.progress / 100;
                        // Worked example on a 240 px wide screen: the inner width is 220 and the
                        // fill span is 214. At 50% the fill is 107, which is snapped down to 105,
                        // a multiple of the 3 px tile. That leaves 109 px empty, and the right cap
                        // is drawn at x = 227.
                        int snappedWidth = progressWidth - progressWidth % 3;
                        if (snappedWidth < 0) {
                            snappedWidth = 0;
                        }
                        bar.drawTiledRegion(graphics, 13, tilesBottom, snappedWidth, barHeight, 3, 0, 3, barHeight);
                        bar.drawTiledRegion(graphics, 13 + snappedWidth, tilesBottom, totalInnerWidth - 6 - snappedWidth, barHeight, 6, 0, 3, barHeight);
                        bar.drawFrameAt(graphics, 10 + totalInnerWidth - 3, tilesBottom, 9, 0, 3, barHeight);
                        font.drawAlignedText(graphics, texts.getText(1), 10, tilesBottom, 36);
                        // The back-key icon is not drawn in state 6, matching that state's entry,
                        // which clears both labels so key -21 is no longer passed.
                        if (this.state != 6) {
                            backKey.drawAt(graphics, 1, GameScreen2.screenHeight - backKey.height - 1);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    this.menuView.paint(graphics);
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
	
	/**
	 * type is the entry's type byte and length its payload length. Every path must consume exactly
	 * length bytes, because the next entry's header is read straight after. A null result with
	 * unread false means the data went into static storage and the slot stays empty.
	 */
	public final Object readResource(final InputStream inputStream, final int slot, final int length, final int type) {
        Object o = null;
        boolean unread = true;
        try {
            switch (type) {
                // Type 8 data goes into TileSheet's static storage, with mode 1 for the six listed
                // slots and 0 for all others, so the slot itself stays null.
                case 8: {
                    if (slot == 3 || slot == 1 || slot == 5 || slot == 23 || slot == 15 || slot == 20) {
                        TileSheet.loadSheet(inputStream, length, slot, 1);
                    }
                    else {
                        TileSheet.loadSheet(inputStream, length, slot, 0);
                    }
                    unread = false;
                    break;
                }
                // Type 1 entries for slots 13, 18 and 22 feed BattleScreen map data and slots 24
                // to 39 go to the game logic. Any other type 1 slot stays unread here and becomes
                // a raw byte array below.
                case 1: {
                    if (slot != 22 && slot != 18 && slot != 13) {
                        if (slot >= 24 && slot <= 39) {
                            this.gameLogic.load(inputStream);
                            unread = false;
                        }
                    }
                    else {
                        unread = false;
                        BattleScreen.readMapData(inputStream);
                    }
                    break;
                }
                case 2: {
                    if (slot == -1) {
                        o = new TileSheet(inputStream, length, 0, this.getBytes(-1), false);
                        break;
                    }
                    // Slots 12, 17 and 21 fill TileSheet's static palette table; slot 57 is built
                    // with the bytes in slot 11, so slot 11 has to be read before it.
                    if (slot == 21 || slot == 17 || slot == 12) {
                        unread = false;
                        TileSheet.readPaletteTable(inputStream, length);
                        break;
                    }
                    if (slot == 57) {
                        o = new TileSheet(inputStream, length, this.getBytes(11), 2 - this.gameLogic.animType);
                        break;
                    }
                    break;
                }
                case 7: {
                    // The slot keeps whatever loadPlayer returns; playSound and releaseEntry treat
                    // it as an Integer player handle.
                    o = this.sound.loadPlayer(inputStream, length);
                    break;
                }
                case 3: {
                    if (slot == 78) {
                        // Slot 78 is built with the byte array in slot 77, so the pack order has
                        // to place 77 first.
                        o = new TileSheet(inputStream, this.getBytes(77));
                        break;
                    }
                    break;
                }
            }
            // Generic readers for every entry no special case consumed; a type with no case here,
            // or a reader that throws, leaves the slot null.
            if (o == null && unread) {
                try {
                    switch (type) {
                        case 6: {
                            o = TileSheet.readPixelData(inputStream);
                            break;
                        }
                        case 4: {
                            o = new TileSheet(inputStream);
                            break;
                        }
                        case 2: {
                            o = new TileSheet(inputStream, length);
                            break;
                        }
                        case 3: {
                            o = new TileSheet(inputStream, false);
                            break;
                        }
                        case 1: {
                            final byte[] array = new byte[length];
                            o = array;
                            inputStream.read(array);
                            break;
                        }
                    }
                }
                catch (Exception ex2) {
                    o = null;
                }
            }
        }
        catch (Exception ex) {}
        // The collection and 10 ms pause run after every entry, loaded or failed, which paces the
        // per-entry reads in the run loop.
        System.gc();
        try {
            Thread.sleep(10L);
        }
        catch (Exception ex3) {}
        return o;
    }
	/**
	 * The three getters do the same unchecked cast of a slot: they return null for an unloaded
	 * slot and throw ClassCastException if the slot holds a byte array or sound handle.
	 */
	public final TileSheet getSprite(final int n) {
        return (TileSheet)this.resources[n];
    }
	
	public final TileSheet getTile(final int n) {
        return (TileSheet)this.resources[n];
    }
	
	public final TileSheet getPalette(final int n) {
        return (TileSheet)this.resources[n];
    }
	/**
	 * Cleared only by command 102 from state 2 or 3; the run loop then ends and unloads every
	 * sheet.
	 */
	private boolean running;
	public static GameScreen2 instance;
	private boolean visible;
    private int frameCount;
    public BattleScreen gameLogic;
    private long startTime;
    private int timerMode;
    private int tickMs;
    private int frameBudgetMs;
    private int repaintIntervalMs;
    private long lastRepaint;
    private long lastFrameTime;
    private long pausedElapsed;
    /**
     * True while a pack run is open; the run loop then reads one entry per pass instead of ticking
     * the game.
     */
    private boolean loadingPack;
    /**
     * Id of the pack whose stream is open, used as the index into the per-pack arrays below.
     */
    private int currentChunk;
    private InputStream chunkStream;
    private int chunkRead;
    /**
     * Slot table shared by every pack; startLoading and loadResource grow it, and its parallel
     * type array, when a pack header reaches past the end.
     */
    private Object[] resources;
    private int[] resourceTypes;
    /**
     * Indexed by pack id, so ids run from 0 to 19: the first slot, entry count and loaded flag of
     * each pack.
     */
    private int[] chunkOffsets;
    private int[] chunkSizes;
    private boolean[] chunkLoaded;
    /**
     * Packs queued for the current run in load order; packCount is how many were queued and
     * packIndex the one being read.
     */
    private int[] packIds;
    private int packCount;
    private int packIndex;
    // ring buffer of general commands, drained before key events
    private int[] queueCodes;
    private int[] queueArgs;
    private Object[] queuedData;
    private int queueTail;
    private int queueHead;
    // ring buffer of key events (press, release, repeat)
    private int[] eventCodes;
    private int[] eventArgs;
    private int eventTail;
    private int eventHead;
    private long lastUpdate;
    private boolean hasLeftLabel = false;
	private boolean hasRightLabel;
    /**
     * Integer.MAX_VALUE means no key is held.
     */
    private int heldKey;
    /**
     * -1 right after a press, until the next loop pass starts timing the hold.
     */
    private int keyHoldTime;
    /**
     * 0 before the first repeat fires and 1 afterwards, choosing the 500 ms or 300 ms threshold.
     */
    private int repeatPhase;
    private int progress;
    /**
     * Both are -1 when no progress run is active, which makes the next advanceStep finish at once.
     */
    private int progressTotal;
    private int stepIndex;
    /**
     * Static so that isOverlayOpen and other classes can read them without the instance; state
     * starts at -1, where paint, refresh and updateTick match no case.
     */
    private static boolean inMenu;
    private static boolean inDialog;
    private static boolean inInfo;
    private static int state;
    private static int prevState;
    private static Object pendingArg;
    private static int pendingState;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by command 109 and read by command 115 to decide whether to restore saveData after
     * entering play.
     */
    private boolean pendingReload;
    public GameScreen menuView;
    private SoundManager sound;
    /**
     * Priority value of the last sound started, compared by playSound while a sound is still
     * playing.
     */
    private int soundPriority;
    private long lastVibrate;
    private static Random random;
    /**
     * Game clock in milliseconds, advanced only by play updates; getTime narrows it to int.
     */
    private static long tickCount;
    private boolean hadLeftLabel;
    /**
     * Game snapshot bytes written by BattleScreen.saveState and stored first in the record; null
     * or empty means no game to resume.
     */
    private byte[] saveData;
    private byte[] extraSaveData;
    public int savedLevel;
    private int saveStep;
    /**
     * Twelve current scores by level; indexes 10 and 11 are the two entries read by getBonus.
     */
    private int[] levelScores;
    private int[] statScores;
    private int[] levelBests;
    private int[] statBests;
    private boolean[] statDone;
    private boolean[] statUnlocked;
    /**
     * Both -1 when no continue selection exists; only setSelection with kind 12 or 13 sets them.
     */
    public int continueKind;
    public int continueLevel;
    /**
     * Pending single-resource loads, pack id and slot pairs, with room for 10; updateTick in state
     * 4 takes one per tick in first-in order.
     */
    public int[] queuedIds;
    public int[] queuedArgs;
    public int queuedCount;
    /**
     * Tables read from the "/666" stream in run, in a fixed order that has to match the file.
     */
    public static int[][] paletteMaps, soundMaps, stringMaps, levelMaps, tileMaps;
	public static int[][] animMaps, spriteMaps;
	public static int[] ys, xs, costs, rows, cols;
	public static int[] spriteIds, animDelays, delays;
	public static int[] soundIds, soundPriorities, stringIds;
	public static int[] palettes, hitBoxes, colors, flagTable;
	public static int[] weights, offsetsX, offsetsY;
	public static int[] levelOffsets, lengths, zs, animFrames;
	public static int[] units, values, atanTable, timings;
	public static int[] frameCounts, textIds, sineTable;
	public static int[] widths, spriteX, rates, heights, imageSizes, speeds;
	
	public static int fixedToInt(final int n) {
        return n >> 8;
    }
	
	public final byte[] getBytes(final int n) {
        return (byte[])this.resources[n];
    }
	public static int getTime() {
        return (int)GameScreen2.tickCount;
    }
	/**
	 * The loop thread is started at the end of this constructor, and run then creates the game
	 * logic, menu view and sound objects. Screen size is sampled here and updated again by
	 * sizeChanged.
	 */
	public GameScreen2(final boolean b) {
        this.hasLeftLabel = false;
        this.hasRightLabel = false;
        this.running = true;
        this.visible = true;
        this.heldKey = Integer.MAX_VALUE;
        this.keyHoldTime = -1;
        this.repeatPhase = -1;
        this.frameCount = 0;
        this.pausedElapsed = 0L;
        this.progressTotal = -1;
        this.stepIndex = -1;
        this.resources = new Object[50];
        this.resourceTypes = new int[50];
        this.chunkOffsets = new int[20];
        this.chunkSizes = new int[20];
        this.chunkLoaded = new boolean[20];
        this.packIds = new int[20];
        this.packCount = 0;
        this.packIndex = 0;
        this.queueCodes = new int[128];
        this.queueArgs = new int[128];
        this.queuedData = new Object[128];
        this.queueTail = 0;
        this.queueHead = 0;
        this.eventCodes = new int[16];
        this.eventArgs = new int[16];
        this.eventTail = 0;
        this.eventHead = 0;
        this.lastUpdate = 0L;
        this.setFullScreenMode(true);
        GameScreen2.screenWidth = this.getWidth();
        GameScreen2.screenHeight = this.getHeight();
        this.resetTimer(100);
        new Thread(this).start();
    }
	
	/**
	 * Creates the score and completion arrays, sized 12 per level and 10 per stat. The static
	 * state starts at -1, so nothing is painted or ticked until run enters state 2, and the random
	 * source is seeded from the clock.
	 */
	public GameScreen2() {
        this(false);
        this.hadLeftLabel = false;
        this.levelScores = new int[12];
        this.statDone = new boolean[10];
        this.statScores = new int[10];
        this.levelBests = new int[12];
        this.statUnlocked = new boolean[10];
        this.statBests = new int[10];
        this.queuedIds = new int[10];
        this.queuedArgs = new int[10];
        this.queuedCount = 0;
        GameScreen2.instance = this;
        GameScreen2.prevState = -1;
        GameScreen2.state = -1;
        GameScreen2.random = new Random(System.currentTimeMillis());
    }
	
	public static boolean isOverlayOpen() {
        return GameScreen2.inMenu || GameScreen2.inDialog || GameScreen2.inInfo;
    }
	
	/**
	 * Key codes map in pairs, a negative code and a digit code to the same action: -2 or 52 to 2,
	 * -5 or 54 to 5, -1 or 50 to 1, and -6 or 56 to 6. Codes -22, -20 and 53 all map to 8, and the
	 * no-key value and every other code give -1.
	 */
	public int getGameAction(final int keyCode) {
        if (keyCode == Integer.MAX_VALUE) {
            return -1;
        }
        if (keyCode == -2 || keyCode == 52) {
            return 2;
        }
        if (keyCode == -5 || keyCode == 54) {
            return 5;
        }
        if (keyCode == -1 || keyCode == 50) {
            return 1;
        }
        if (keyCode == -6 || keyCode == 56) {
            return 6;
        }
        if (keyCode == -22 || keyCode == -20 || keyCode == 53) {
            return 8;
        }
        return -1;
    }
	
	private static void releaseImages() {
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }
	/**
	 * Only the static screen size is refreshed; paint reads it for the black fill and the bar
	 * layout.
	 */
	public void sizeChanged(final int width, final int height) {
        GameScreen2.screenWidth = this.getWidth();
        GameScreen2.screenHeight = this.getHeight();
    }
	/**
	 * For a run of 34 steps, the 17th call sends code 5 with 17 * 100 / 34 = 50, and the 34th
	 * sends code 6 and resets both counters to -1. Code 6 is sent before the reset, so its handler
	 * still sees the run as active.
	 */
	public final void advanceStep() {
        ++this.stepIndex;
        if (this.stepIndex >= this.progressTotal) {
            this.onCommand(6, 100, null);
            this.progressTotal = -1;
            this.stepIndex = -1;
        }
        else {
            this.onCommand(5, this.stepIndex * 100 / this.progressTotal, null);
        }
    }
	
	/**
	 * The step count has to be positive, because the first percentage divides by it; the code 4 it
	 * sends is consumed by onCommand.
	 */
	public final void beginProgress(final int progressTotal) {
        this.progressTotal = progressTotal;
        this.stepIndex = 0;
        this.onCommand(4, this.stepIndex * 100 / progressTotal, null);
    }
	
	// angle in 256 steps per turn, looked up from the arctangent table
	public static int angleOf(final int dx, final int dy) {
        // Each branch divides the smaller magnitude by the larger one, scaled by 256, so the table
        // index runs from 0 to 256 and atanTable needs 257 entries. The result takes one of the
        // octant bases 0, 32, 64 and so on up to 224, and mirrored octants use 32 minus the
        // lookup. The 224 branch is masked so that 256 wraps to 0, and the zero vector gives 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dy < 0) {
            if (dx < 0) {
                if (-dx >= -dy) {
                    return 128 + GameScreen2.atanTable[(-dy << 8) / -dx];
                }
                return 160 + (32 - GameScreen2.atanTable[(-dx << 8) / -dy]);
            }
            else {
                if (dx >= -dy) {
                    return (224 + (32 - GameScreen2.atanTable[(-dy << 8) / dx])) & 0xFF;
                }
                return 192 + GameScreen2.atanTable[(dx << 8) / -dy];
            }
        }
        else if (dx < 0) {
            if (-dx >= dy) {
                return 96 + (32 - GameScreen2.atanTable[(dy << 8) / -dx]);
            }
            return 64 + GameScreen2.atanTable[(-dx << 8) / dy];
        }
        else {
            if (dx < dy) {
                return 32 + (32 - GameScreen2.atanTable[(dx << 8) / dy]);
            }
            return GameScreen2.atanTable[(dy << 8) / dx];
        }
    }
	/**
	 * Folds an angle in 0 to 256 into an index from 0 to 64 of the quarter table and sets the
	 * sign. For example, 32 reads entry 32 positive, 100 reads entry 28, 150 reads entry 22
	 * negated, and 200 reads entry 56 negated.
	 */
	public static int cosFixed(final int angle) {
        if (angle >= 128) {
            if (angle <= 192) {
                return -GameScreen2.sineTable[angle - 128];
            }
            return -GameScreen2.sineTable[256 - angle];
        }
        else {
            if (angle > 64) {
                return GameScreen2.sineTable[128 - angle];
            }
            return GameScreen2.sineTable[angle];
        }
    }
	
	/**
	 * Same fold with the index mirrored: 0 reads entry 64, 64 reads entry 0, 100 gives entry 36
	 * negated, 150 gives entry 42 negated and 220 gives entry 28.
	 */
	public static int sinFixed(final int angle) {
        if (angle >= 128) {
            if (angle > 192) {
                return GameScreen2.sineTable[angle - 192];
            }
            return -GameScreen2.sineTable[192 - angle];
        }
        else {
            if (angle > 64) {
                return -GameScreen2.sineTable[angle - 64];
            }
            return GameScreen2.sineTable[64 - angle];
        }
    }
	
	public static int signum(final int n) {
        if (n <= 0) {
            if (n >= 0) {
                return 0;
            }
            return -1;
        }
        else {
            return 1;
        }
    }
	
	/**
	 * Fixed-step mode: one update per tickMs and a repaint after each. Both clocks restart at now,
	 * so time spent before the call is never caught up, and the repaint interval of -1 is not read
	 * in this mode.
	 */
	public final void resetTimer(final int tickMs) {
        this.timerMode = 0;
        this.tickMs = tickMs;
        this.repaintIntervalMs = -1;
        this.lastFrameTime = System.currentTimeMillis();
        this.lastRepaint = this.lastFrameTime;
    }
	
	/**
	 * Every press becomes the held key for repeat timing, even one the label gates then drop. Key
	 * -22 is passed only while a left label is set, -21 only while a right label is set, and all
	 * other keys always go to the key queue as code 0.
	 */
	public final void keyPressed(final int keyCode) {
        this.heldKey = keyCode;
        this.keyHoldTime = -1;
        if (this.hasLeftLabel || keyCode != -22) {
            if (!this.hasRightLabel && keyCode == -21) {
                return;
            }
            this.enqueueEvent(0, keyCode, null);
        }
    }
	
	public final void keyReleased(final int keyCode) {
        // The held key is cleared only when the released key is the one last pressed, so after
        // pressing A and then B, releasing A keeps B repeating.
        if (this.heldKey == keyCode) {
            this.heldKey = Integer.MAX_VALUE;
        }
        if (this.hasLeftLabel || keyCode != -22) {
            if (!this.hasRightLabel && keyCode == -21) {
                return;
            }
            this.enqueueEvent(1, keyCode, null);
        }
    }
	
	/**
	 * Platform repeats are ignored because the run loop makes its own code 2 repeats from heldKey
	 * and keyHoldTime.
	 */
	public final void keyRepeated(final int keyCode) {}
	
	private void closeChunk(final boolean silent) throws IOException {
		// Marking the pack loaded here is what lets releasePack free its slots later, including
		// after a cancelled run.
		this.chunkLoaded[this.currentChunk] = true;
		if (!silent) {
			this.enqueueEvent(7, this.currentChunk, null);
		}
		this.chunkStream.close();
		this.chunkStream = null;
		System.gc();
	}
	/**
	 * Any earlier copy of the pack is released first, so reopening a pack replaces its slots. The
	 * stream starts with two single-byte values, the entry count and then the first slot. For
	 * example, 12 entries from slot 45 end at 57, which grows the 50-slot table to 57.
	 */
	private void startLoading(final int pack) throws IOException {
		this.currentChunk = pack;
		this.releasePack(pack);
		this.chunkStream = this.getClass().getResourceAsStream("/" + pack);
		this.chunkSizes[pack] = this.chunkStream.read();
		this.chunkOffsets[pack] = this.chunkStream.read();
		final int slotEnd = this.chunkSizes[pack] + this.chunkOffsets[pack];
		if (slotEnd > this.resources.length) {
			final Object[] resources = new Object[slotEnd];
			System.arraycopy(this.resources, 0, resources, 0, this.resources.length);
			for (int i = this.resources.length; i < resources.length; ++i) {
				resources[i] = null;
			}
			final int[] resourceTypes = new int[slotEnd];
			this.resources = resources;
			System.arraycopy(this.resourceTypes, 0, resourceTypes, 0, this.resourceTypes.length);
			this.resourceTypes = resourceTypes;
		}
		this.chunkRead = 0;
	}
	
	/**
	 * Reads one entry per call: a type byte, then a big-endian 2-byte length (bytes 02 01 2C give
	 * type 2, length 300), stored in slot first-slot + chunkRead. It returns true when an entry
	 * was read, even the last entry of the last pack, and false when no run is open, the pack is
	 * already exhausted or reading throws. The run loop calls advanceStep only on true.
	 */
	private boolean loadNextChunk() {
        if (!this.loadingPack) {
            return false;
        }
        try {
            if (this.chunkRead >= this.chunkSizes[this.currentChunk]) {
                return false;
            }
            final int slot = this.chunkRead + this.chunkOffsets[this.currentChunk];
            final int type = this.chunkStream.read();
            final int length = this.chunkStream.read() << 8 | this.chunkStream.read();
            this.resources[slot] = this.readResource(this.chunkStream, slot, length, type);
            this.resourceTypes[slot] = type;
            ++this.chunkRead;
            // After a pack's last entry, its stream is closed with a code 7 event and the next
            // queued pack is opened. When none is left, the run ends and the loop goes back to
            // ticking.
            if (this.chunkRead >= this.chunkSizes[this.currentChunk]) {
                this.closeChunk(false);
                ++this.packIndex;
                int nextPack;
                if (this.packIndex != this.packCount) {
                    nextPack = this.packIds[this.packIndex];
                }
                else {
                    nextPack = -1;
                }
                if (nextPack >= 0) {
                    this.startLoading(nextPack);
                    return true;
                }
                this.loadingPack = false;
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
	
	/**
	 * Reads a single entry out of a pack without opening a run, used for the state 4 queue and for
	 * queueOrLoad. Failures are swallowed and leave the slot as it was.
	 */
	public final void loadResource(final int pack, final int slot) {
        try {
			final InputStream resourceAsStream = this.getClass().getResourceAsStream("/" + pack);
			this.chunkSizes[pack] = resourceAsStream.read();
			this.chunkOffsets[pack] = resourceAsStream.read();
			final int slotEnd = this.chunkSizes[pack] + this.chunkOffsets[pack];
			if (slotEnd > this.resources.length) {
				final Object[] resources = new Object[slotEnd];
				System.arraycopy(this.resources, 0, resources, 0, this.resources.length);
				for (int i = this.resources.length; i < resources.length; ++i) {
					resources[i] = null;
				}
				final int[] resourceTypes = new int[slotEnd];
				this.resources = resources;
				System.arraycopy(this.resourceTypes, 0, resourceTypes, 0, this.resourceTypes.length);
				this.resourceTypes = resourceTypes;
			}
			// skip the entries in front of the wanted one
			int entry = this.chunkOffsets[pack];
			// Each skipped entry costs its type byte plus the length read from its 2-byte header.
			// This only reaches the wanted slot if slot lies within [offset, offset + count).
			while (entry < slot) {
				resourceAsStream.skip(1L);
				resourceAsStream.skip(resourceAsStream.read() << 8 | resourceAsStream.read());
				++entry;
			}
			final int type = resourceAsStream.read();
			final int length = resourceAsStream.read() << 8 | resourceAsStream.read();
			this.resources[slot] = this.readResource(resourceAsStream, slot, length, type);
			this.resourceTypes[slot] = type;
			// The whole pack is flagged as loaded even though only one slot was filled, so a later
			// releasePack clears every slot in the pack's range.
			this.chunkLoaded[pack] = true;
			resourceAsStream.close();
			System.gc();
		}
		catch (Exception ex) {}
	}
	
	/**
	 * If a pack is already loading, pack is only appended and is read after the packs ahead of it.
	 * Blocking is honoured only when nothing was loading: the call then reads every queued entry
	 * before returning. packIds holds at most 20 ids per run.
	 */
	public final void loadPack(final int pack, final boolean blocking) {
        try {
            // Captured before loadingPack is set below, so a blocking call made during a run only
            // queues the pack and returns.
            final boolean readNow = blocking && !this.loadingPack;
            if (!this.loadingPack) {
                this.packCount = 0;
                this.packIndex = 0;
                this.loadingPack = true;
                this.startLoading(pack);
            }
            // The first pack of a run is both opened and recorded at index 0. After loadPack(8)
            // through loadPack(11), packIds starts 8, 9, 10, 11 and packCount is 4.
            this.packIds[this.packCount] = pack;
            ++this.packCount;
            while (readNow && this.loadingPack) {
                this.loadNextChunk();
            }
        }
        catch (Exception ex) {
        }
    }
	/**
	 * With all false, only current scores and completions are wiped. With all true, bests and unlocks
	 * are wiped as well.
	 */
	private void resetSaveData(final boolean all) {
		// The snapshot and continue selection go in both modes, so hasSaveData is false
		// afterwards.
		this.saveData = null;
        this.extraSaveData = null;
        this.savedLevel = -1;
        this.saveStep = -1;
        for (int i = 0; i < this.levelScores.length; ++i) {
            this.levelScores[i] = 0;
        }
        for (int j = 0; j < 10; ++j) {
            this.statScores[j] = 0;
            this.statDone[j] = false;
        }
        if (all) {
            for (int k = 0; k < this.levelBests.length; ++k) {
                this.levelBests[k] = 0;
            }
            for (int l = 0; l < 10; ++l) {
                this.statBests[l] = 0;
                this.statUnlocked[l] = false;
            }
        }
        this.continueKind = -1;
        this.continueLevel = -1;
	}
	/**
	 * Kinds other than 12 and 13 are ignored, which keeps any earlier selection.
	 */
	public final void setSelection(final int continueKind, final int continueLevel) {
        if (continueKind == 12 || continueKind == 13) {
            this.continueKind = continueKind;
            this.continueLevel = continueLevel;
        }
    }
	/**
	 * Levels 12 to 14 record nothing. For any other level the current score is overwritten and the
	 * best kept: a total of 800 against a best of 950 stores 800 and leaves 950. Only levels below
	 * 10 also store the route length and, in game mode 1, mark the stat done and unlocked.
	 */
	public final void recordScore() {
        final int levelIndex = this.gameLogic.levelIndex;
        if (levelIndex == 12 || levelIndex == 13 || levelIndex == 14) {
            return;
        }
        final int computeTotal = this.gameLogic.computeTotal();
        this.levelScores[levelIndex] = computeTotal;
        this.levelBests[levelIndex] = Math.max(computeTotal, this.levelBests[levelIndex]);
        if (levelIndex < 10) {
            if (this.gameLogic.gameMode == 1) {
                this.statDone[levelIndex] = true;
                this.statUnlocked[levelIndex] = true;
            }
            final int routeLength = BattleScreen.getRouteLength();
            this.statScores[levelIndex] = routeLength;
            this.statBests[levelIndex] = Math.max(routeLength, this.statBests[levelIndex]);
        }
    }
	/**
	 * Record layout: the snapshot length and bytes, the extra length and bytes (length 0 means
	 * absent), level, step, 12 pairs of score and best, 10 entries of score, best, done and
	 * unlocked, then continueKind and continueLevel. The reader in run must follow the same order.
	 */
	private void saveState(final String name) {
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			if (this.saveData != null) {
				dataOutputStream.writeInt(this.saveData.length);
				dataOutputStream.write(this.saveData);
			}
			else {
				dataOutputStream.writeInt(0);
			}
			if (this.extraSaveData != null) {
				dataOutputStream.writeInt(this.extraSaveData.length);
				dataOutputStream.write(this.extraSaveData);
			}
			else {
				dataOutputStream.writeInt(0);
			}
			dataOutputStream.writeInt(this.savedLevel);
			dataOutputStream.writeInt(this.saveStep);
			for (int i = 0; i < this.levelScores.length; ++i) {
				dataOutputStream.writeInt(this.levelScores[i]);
				dataOutputStream.writeInt(this.levelBests[i]);
			}
			for (int j = 0; j < 10; ++j) {
				dataOutputStream.writeInt(this.statScores[j]);
				dataOutputStream.writeInt(this.statBests[j]);
				dataOutputStream.writeBoolean(this.statDone[j]);
				dataOutputStream.writeBoolean(this.statUnlocked[j]);
			}
			dataOutputStream.writeInt(this.continueKind);
			dataOutputStream.writeInt(this.continueLevel);
			// Closing flushes the data stream before the bytes are taken; the writeRecord result
			// and any exception are ignored.
			dataOutputStream.close();
			this.writeRecord(name, byteArrayOutputStream.toByteArray());
		}
		catch (Exception ex) {}
	}
	
	/**
	 * The step is the attack counter, plus one in mode 2. saveData is replaced only when the
	 * snapshot succeeds, and the record is written either way, with the previous snapshot if this
	 * one failed.
	 */
	public final void saveGame(final int mode) {
        try {
            this.savedLevel = this.gameLogic.levelIndex;
            this.saveStep = this.gameLogic.attackCounter;
            if (mode == 2) {
                ++this.saveStep;
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1500);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            this.gameLogic.saveState(dataOutputStream, mode);
            this.saveData = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {}
        this.saveState(GameScreen.getSaveName());
    }
	/**
	 * Does nothing without a snapshot; called by command 115 after redrawing when pendingReload is
	 * set, and read errors are swallowed.
	 */
	public final void loadState() {
        if (this.saveData == null || this.saveData.length <= 0) {
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.saveData));
            this.gameLogic.restoreState(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
	/**
	 * On becoming visible again, any overlay or menu canvas is rebuilt and repainted. Both frame
	 * clocks restart at now so the hidden time is not caught up, and startTime is moved back by
	 * pausedElapsed. For example, with 60000 ms played, startTime becomes now minus 60000.
	 */
	public final void showNotify() {
        if (!this.visible) {
            this.visible = true;
            if (GameScreen2.inMenu || GameScreen2.inDialog || GameScreen2.inInfo || this.state == 3) {
                this.menuView.refreshCanvas();
            }
            this.refresh();
            if (this.sound != null) {
                SoundManager.resume();
            }
            this.lastFrameTime = (this.lastRepaint = System.currentTimeMillis());
            this.startTime = System.currentTimeMillis() - this.pausedElapsed;
        }
    }
	/**
	 * In play, with no menu or dialog up and BattleScreen in phase 2, targets are cleared. The
	 * held key is dropped in any state so that no repeat fires after the screen returns.
	 */
	public final void hideNotify() {
        if (this.visible) {
            this.visible = false;
            switch (this.state) {
                case 1: {
                    if (!GameScreen2.inMenu && !GameScreen2.inDialog && BattleScreen.phase == 2) {
                        this.gameLogic.clearTargets();
                        break;
                    }
                    break;
                }
            }
            if (this.sound != null) {
                SoundManager.pause();
            }
            this.heldKey = Integer.MAX_VALUE;
        }
    }
	public void run() {
        this.gameLogic = new BattleScreen();
        this.menuView = new GameScreen(this, false);
        this.sound = new SoundManager();
        final String s = GameScreen.getSaveName();
        try {
            final byte[] record = this.readRecord(s);
            if (record != null) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                // A zero snapshot length first calls resetSaveData(true), but the reads that
                // follow still overwrite every score, flag and continue value from the record, so
                // only the snapshot stays empty.
                int length = dataInputStream.readInt();
                if (length != 0) {
                    this.saveData = new byte[length];
                    dataInputStream.read(this.saveData);
                }
                else {
                    this.resetSaveData(true);
                }
                length = dataInputStream.readInt();
                if (length != 0) {
                    this.extraSaveData = new byte[length];
                    dataInputStream.read(this.extraSaveData);
                }
                else {
                    this.extraSaveData = null;
                }
                this.savedLevel = dataInputStream.readInt();
                this.saveStep = dataInputStream.readInt();
                for (int i = 0; i < this.levelScores.length; ++i) {
                    this.levelScores[i] = dataInputStream.readInt();
                    this.levelBests[i] = dataInputStream.readInt();
                }
                for (int j = 0; j < 10; ++j) {
                    this.statScores[j] = dataInputStream.readInt();
                    this.statBests[j] = dataInputStream.readInt();
                    this.statDone[j] = dataInputStream.readBoolean();
                    this.statUnlocked[j] = dataInputStream.readBoolean();
                }
                this.continueKind = dataInputStream.readInt();
                this.continueLevel = dataInputStream.readInt();
                dataInputStream.close();
            }
            else {
                this.resetSaveData(true);
            }
        }
        catch (Exception ex) {}
        // Each table is an int count followed by its ints. readIntArray and readIntMatrix fill
        // from the last index down to 0, so the file stores elements last first, and matrix rows
        // in reverse order.
        try {
            final DataInputStream dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream("/666"));
            // the first table in the file is not used
            readIntArray(dataInputStream2);
            GameScreen2.levelMaps = readIntMatrix(dataInputStream2);
            GameScreen2.textIds = readIntArray(dataInputStream2);
            GameScreen2.imageSizes = readIntArray(dataInputStream2);
            GameScreen2.frameCounts = readIntArray(dataInputStream2);
            GameScreen2.tileMaps = readIntMatrix(dataInputStream2);
            GameScreen2.spriteMaps = readIntMatrix(dataInputStream2);
            GameScreen2.animMaps = readIntMatrix(dataInputStream2);
            GameScreen2.soundMaps = readIntMatrix(dataInputStream2);
            GameScreen2.hitBoxes = readIntArray(dataInputStream2);
            GameScreen2.widths = readIntArray(dataInputStream2);
            GameScreen2.heights = readIntArray(dataInputStream2);
            GameScreen2.offsetsX = readIntArray(dataInputStream2);
            GameScreen2.offsetsY = readIntArray(dataInputStream2);
            GameScreen2.palettes = readIntArray(dataInputStream2);
            GameScreen2.colors = readIntArray(dataInputStream2);
            GameScreen2.lengths = readIntArray(dataInputStream2);
            GameScreen2.costs = readIntArray(dataInputStream2);
            GameScreen2.delays = readIntArray(dataInputStream2);
            GameScreen2.rows = readIntArray(dataInputStream2);
            GameScreen2.cols = readIntArray(dataInputStream2);
            GameScreen2.rates = readIntArray(dataInputStream2);
            GameScreen2.speeds = readIntArray(dataInputStream2);
            GameScreen2.timings = readIntArray(dataInputStream2);
            GameScreen2.units = readIntArray(dataInputStream2);
            GameScreen2.values = readIntArray(dataInputStream2);
            GameScreen2.weights = readIntArray(dataInputStream2);
            GameScreen2.xs = readIntArray(dataInputStream2);
            GameScreen2.ys = readIntArray(dataInputStream2);
            GameScreen2.zs = readIntArray(dataInputStream2);
            GameScreen2.animFrames = readIntArray(dataInputStream2);
            GameScreen2.animDelays = readIntArray(dataInputStream2);
            GameScreen2.spriteIds = readIntArray(dataInputStream2);
            GameScreen2.spriteX = readIntArray(dataInputStream2);
            GameScreen2.stringIds = readIntArray(dataInputStream2);
            GameScreen2.stringMaps = readIntMatrix(dataInputStream2);
            GameScreen2.paletteMaps = readIntMatrix(dataInputStream2);
            GameScreen2.levelOffsets = readIntArray(dataInputStream2);
            GameScreen2.sineTable = readIntArray(dataInputStream2);
            GameScreen2.atanTable = readIntArray(dataInputStream2);
            GameScreen2.soundIds = readIntArray(dataInputStream2);
            GameScreen2.soundPriorities = readIntArray(dataInputStream2);
            GameScreen2.flagTable = readIntArray(dataInputStream2);
            dataInputStream2.close();
        }
        catch (Exception ex2) {}
    
		TileSheet.setDefaultDelay(50);
        // Pack 7 is read in full before state 2 begins, whose loading screen draws with slots 58
        // to 61.
        this.loadPack(7, true);
        this.changeState(2, 3, null);
        this.startTime = System.currentTimeMillis();
        while (this.running) {
            // While hidden the loop only polls isShown and yields, so no commands, key events or
            // ticks are handled.
            if (!this.visible) {
                if (this.isShown()) {
                    this.showNotify();
                }
                Thread.yield();
            }
            else {
                if (!this.isShown()) {
                    this.hideNotify();
                    continue;
                }
                ++this.frameCount;
                // Playing time so far, which showNotify uses to rebase startTime after a pause.
                this.pausedElapsed = System.currentTimeMillis() - this.startTime;
                try {
                    // Commands are drained first and again before each key event, so anything a
                    // key handler queues runs before the next key. The events to replay stop at
                    // the tail taken at the start, and events added meanwhile wait for the next
                    // pass.
                    this.drainQueue();
                    for (int index = this.eventTail; this.eventHead != index; this.eventHead = ((this.eventHead >= 16) ? 0 : this.eventHead)) {
                        while (this.queueHead != this.queueTail) {
                            this.drainQueue();
                        }
                        this.onCommand(this.eventCodes[this.eventHead], this.eventArgs[this.eventHead], null);
                        ++this.eventHead;
                    }
                    // On the first pass the clock starts at now, so the first elapsed value is 0
                    // and sends no code 3.
                    if (this.lastUpdate == 0L) {
                        this.lastUpdate = System.currentTimeMillis();
                    }
                    final long currentTimeMillis = System.currentTimeMillis();
                    int elapsed = (int)(currentTimeMillis - this.lastUpdate);
                    if (elapsed > 0) {
                        // When not loading, a gap over 5 s is clamped to 5000 and handled as a
                        // hide. hideNotify clears visible, so the next pass takes the hidden
                        // branch until showNotify runs.
                        if (!this.loadingPack && elapsed > 5000) {
                            elapsed = 5000;
                            this.hideNotify();
                        }
                        // key repeat: first after 500 ms, then every 300 ms
                        if (this.heldKey != Integer.MAX_VALUE) {
                            // The first pass after a press only starts the hold timer at 0 with
                            // phase 0; the label gates are checked again for each repeat.
                            if (this.keyHoldTime != -1) {
                                this.keyHoldTime += elapsed;
                                if ((this.repeatPhase == 0 && this.keyHoldTime > 500) || (this.repeatPhase > 0 && this.keyHoldTime > 300)) {
                                    this.repeatPhase = 1;
                                    this.keyHoldTime = 0;
                                    final int key = this.heldKey;
                                    if ((this.hasLeftLabel || key != -22) && (this.hasRightLabel || key != -21)) {
                                        this.enqueueEvent(2, key, null);
                                    }
                                }
                            }
                            else {
                                this.keyHoldTime = 0;
                                this.repeatPhase = 0;
                            }
                        }
                        // The elapsed milliseconds reach the state handler as code 3 through
                        // onCommand's default case.
                        this.onCommand(3, elapsed, null);
                    }
                    this.lastUpdate = currentTimeMillis;
                    if (!this.loadingPack) {
                        if (this.timerMode == 0 || this.timerMode == 2) {
                            final long now = System.currentTimeMillis();
                            if (now - this.lastFrameTime >= this.tickMs) {
                                this.updateTick();
                                // Mode 2 updates without repainting and mode 0 repaints after
                                // every update.
                                if (this.timerMode != 2) {
                                    this.refresh();
                                }
                                this.lastFrameTime = now;
                            }
                        }
                        else {
                            // Catch-up mode, worked: with tickMs 50 and 170 ms behind, ticks is 3
                            // and lastFrameTime moves on 150, keeping the 20 ms remainder. Up to 3
                            // updates run, stopping early once their measured time reaches
                            // frameBudgetMs. In that case lastFrameTime jumps to now and the
                            // remaining backlog is dropped.
                            final int ticks = (int)(System.currentTimeMillis() - this.lastFrameTime) / this.tickMs;
                            this.lastFrameTime += (long)(ticks * this.tickMs);
                            if (ticks > 0) {
                                int left = ticks;
                                int spent = 0;
                                while (true) {
                                    final long updateStart = System.currentTimeMillis();
                                    this.updateTick();
                                    spent += (int)(System.currentTimeMillis() - updateStart);
                                    if (--left <= 0 || spent >= this.frameBudgetMs) {
                                        break;
                                    }
                                }
                                if (spent >= this.frameBudgetMs) {
                                    this.lastFrameTime = System.currentTimeMillis();
                                }
                            }
                            if (System.currentTimeMillis() - this.lastRepaint >= this.repaintIntervalMs) {
                                this.refresh();
                                this.lastRepaint = System.currentTimeMillis();
                            }
                        }
                        Thread.yield();
                        Thread.sleep(10L);
                    }
                    else {
                        // While loading, one entry is read per pass, the step counter advances on
                        // each successful read, and the screen repaints every pass to move the
                        // bar.
                        if (this.loadNextChunk()) {
                            this.advanceStep();
                        }
                        this.refresh();
                    }
                }
                catch (Exception ex3) {}
            }
        }
        // Reached only after running is cleared by command 102; every TileSheet sheet is then
        // released.
        TileSheet.unloadAll();
    }
	
	public final void updateTick() {
        switch (this.state) {
            case 1: {
                // The tick clock advances by 50 per game update, and is paused while a dialog is
                // read or an overlay is up.
                if (!GameScreen2.inMenu && !GameScreen2.inInfo) {
                    this.gameLogic.update();
                    if (!TileSheet.dialogOpen) {
                        GameScreen2.tickCount += 50L;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // First-in order: the front pair is taken, the rest shift down one place, and
                // exactly one resource is loaded and counted as a progress step per tick.
                if (this.queuedCount > 0) {
                    final int pack = this.queuedIds[0];
                    final int slot = this.queuedArgs[0];
                    for (int i = 0; i < this.queuedCount - 1; ++i) {
                        this.queuedIds[i] = this.queuedIds[i + 1];
                        this.queuedArgs[i] = this.queuedArgs[i + 1];
                    }
                    --this.queuedCount;
                    this.loadResource(pack, slot);
                    this.advanceStep();
                    break;
                }
                break;
            }
            case 3: {
                this.menuView.updateTimer();
                break;
            }
        }
    }
	/**
	 * Entries queued for later are loaded by updateTick only while in state 4. The queue has 10
	 * places, so an eleventh pending entry throws ArrayIndexOutOfBoundsException to the caller.
	 */
	public final void queueOrLoad(final int pack, final int slot, final boolean now) {
        if (now) {
            this.loadResource(pack, slot);
        }
        else {
            this.queuedIds[this.queuedCount] = pack;
            this.queuedArgs[this.queuedCount] = slot;
            ++this.queuedCount;
        }
    }
	/**
	 * In state 1 the game entities are updated before repainting, or BattleScreen is cleared while
	 * the info overlay is up. serviceRepaints makes the call wait until paint has finished, and
	 * the repaint happens in every state.
	 */
	public final void refresh() {
        switch (this.state) {
            case 1: {
                if (!GameScreen2.inMenu) {
                    if (GameScreen2.inInfo) {
                        BattleScreen.clearAll();
                        break;
                    }
                    this.gameLogic.updateEntities();
                    break;
                }
                break;
            }
        }
        this.repaint();
        this.serviceRepaints();
    }
	// key events (0, 1, 2) go to the small queue, everything else to the large one
	public final void enqueueEvent(final int code, final int arg, final Object data) {
		if (code != 0 && code != 1 && code != 2) {
			int next = this.queueTail + 1;
			if (next >= 128) {
				next = 0;
			}
			this.queueCodes[this.queueTail] = code;
			this.queueArgs[this.queueTail] = arg;
			this.queuedData[this.queueTail] = data;
			this.queueTail = next;
		}
		else {
			// The key queue holds at most 15 events, because one slot stays free to tell a full
			// queue from an empty one; further keys are dropped until the loop drains it.
			int next = this.eventTail + 1;
			if (next >= 16) {
				next = 0;
			}
			if (next != this.eventHead) {
				this.eventCodes[this.eventTail] = code;
				this.eventArgs[this.eventTail] = arg;
				this.eventTail = next;
			}
		}
	}
	private void drainQueue() {
		// The tail is read once, so commands queued by the handlers while draining wait for the
		// next drain. Each data slot is cleared after use so that the queue keeps no references.
		final int queueTail = this.queueTail;
		while (this.queueHead != queueTail) {
			final int code = this.queueCodes[this.queueHead];
			final int arg = this.queueArgs[this.queueHead];
			final Object data = this.queuedData[this.queueHead];
			this.onCommand(code, arg, data);
			this.queuedData[this.queueHead] = null;
			this.queueHead++;
			this.queueHead = ((this.queueHead >= 128) ? 0 : this.queueHead);
		}
	}
	
	public final void releasePack(final int pack) {
        if (this.chunkLoaded[pack]) {
            // When the pack is marked loaded, every slot in [offset, offset + count) goes through
            // releaseEntry and is nulled, then the flag is cleared. When the pack is not marked
            // loaded, nothing happens.
            for (int i = this.chunkOffsets[pack], slotEnd = this.chunkSizes[pack] + this.chunkOffsets[pack], j = i; j < slotEnd; ++j) {
                this.releaseEntry(this.resourceTypes[j], j, this.resources[j]);
            }
            System.gc();
            this.chunkLoaded[pack] = false;
        }
    }
	/**
	 * Opens without creating and reads the first record in the enumeration. It returns null when
	 * the store does not exist, holds no records or fails to read.
	 */
	public final byte[] readRecord(final String name) {
        RecordStore store;
        byte[] record;
        try {
            store = RecordStore.openRecordStore(name, false);
            record = null;
        }
        catch (RecordStoreException ex) {
            return null;
        }
        try {
            if (store.getNumRecords() > 0) {
                record = store.enumerateRecords(null, null, true).nextRecord();
            }
            store.closeRecordStore();
            return record;
        }
        catch (RecordStoreException ex2) {
            return null;
        }
    }
	/**
	 * Overwrites the first enumerated record, or adds one to an empty store, so each store name
	 * holds one record. On failure the store is closed and false returned.
	 */
	public final boolean writeRecord(final String name, final byte[] array) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException ex) {
            return false;
        }
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(store.enumerateRecords(null, null, true).nextRecordId(), array, 0, array.length);
            }
            else {
                store.addRecord(array, 0, array.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (RecordStoreException ex2) {
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreException ex3) {}
            return false;
        }
    }
	/**
	 * Frees one slot and leaves the pack's loaded flag untouched.
	 */
	public final void releaseSlot(final int n) {
        this.releaseEntry(this.resourceTypes[n], n, this.resources[n]);
    }
	/**
	 * Both bounds are included: randomRange(3, 5) returns 3 plus the absolute random value mod 3.
	 */
	public static int randomRange(final int min, final int max) {
        return min + Math.abs(GameScreen2.random.nextInt()) % (max - min + 1);
    }
	
	/**
	 * Text ids in slot 62 start at 4 plus the table value, so stringIds[n] = 7 reads text 11.
	 */
	public final String getString(final int n) {
        return this.getSprite(62).getText(4 + GameScreen2.stringIds[n]);
    }
	
	private static int[][] readIntMatrix(final DataInputStream dataInputStream) throws IOException {
        final int[][] array = new int[dataInputStream.readInt()][];
        int n = array.length;
        while (n-- > 0) {
            array[n] = new int[dataInputStream.readInt()];
            int length = array[n].length;
            while (length-- > 0) {
                array[n][length] = dataInputStream.readInt();
            }
        }
        return array;
    }
	private static int[] readIntArray(final DataInputStream dataInputStream) throws IOException {
        final int[] array = new int[dataInputStream.readInt()];
        int length = array.length;
        while (length-- > 0) {
            array[length] = dataInputStream.readInt();
        }
        return array;
    }
	/**
	 * For positive operands this rounds up, so 7 and 2 give 4 and 6 and 2 give 3; a zero divisor
	 * throws ArithmeticException.
	 */
	public static int ceilDiv(final int n, final int n2) {
        final int n3 = n / n2;
        if (n % n2 != 0) {
            return n3 + 1;
        }
        return n3;
    }
	
	public final int getBonus(final int n) {
        return this.levelScores[10 + n];
    }
	public final boolean isLoaded(final int n) {
        return this.chunkLoaded[n];
    }
	public final boolean isUnlocked(final int n) {
        return this.statUnlocked[n];
    }
	public final boolean isCompleted(final int n) {
        return this.statDone[n];
    }
	
	public final int getMaxScore(final int n) {
        return this.levelBests[n];
    }
	public final int getBestScore(final int n) {
        return this.statBests[n];
    }
	/**
	 * Allowed levels grow with the number of unlocked stats. With 0 unlocked nothing is allowed, 1
	 * or 2 allow levels up to 2, 3 allows up to 3, 4 or 5 up to 5, 6 up to 6, 7 or 8 up to 8, and
	 * 9 or more allow every level.
	 */
	public final boolean canAdvance(final int level) {
        int unlocked = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.statUnlocked[i]) {
                ++unlocked;
            }
        }
        if (unlocked < 9) {
            if (unlocked < 7) {
                if (unlocked < 6) {
                    if (unlocked < 4) {
                        if (unlocked >= 3) {
                            if (level <= 3) {
                                return true;
                            }
                        }
                        else if (unlocked >= 1) {
                            return level <= 2;
                        }
                    }
                    else {
                        if (level <= 5) {
                            return true;
                        }
                    }
                }
                else {
                    if (level <= 6) {
                        return true;
                    }
                }
            }
            else {
                if (level <= 8) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
	/**
	 * The slot has to hold an Integer handle. Priority comes from the sound table, or is -1 when
	 * the id is not listed. While a sound plays, a new one starts only if its value is no higher:
	 * with 2 playing, 3 is skipped and 1 or -1 plays.
	 */
	public final void playSound(final int id, final boolean loop) {
        if (id != -1) {
            final Object handle = this.resources[id];
            if (handle == null) {
                return;
            }
            int priority = -1;
            for (int i = 0; i < GameScreen2.soundIds.length; ++i) {
                if (GameScreen2.soundIds[i] == id) {
                    priority = GameScreen2.soundPriorities[i];
                    break;
                }
            }
            if (SoundManager.isPlaying() && priority > this.soundPriority) {
                return;
            }
            this.soundPriority = priority;
            SoundManager.play(((Integer)handle).intValue(), loop);
        }
    }
	/**
	 * True only while the count of completed stats is between 1 and 9.
	 */
	public final boolean hasProgress() {
        int completed = 0;
        for (int i = 0; i <= 9; ++i) {
            if (this.isCompleted(i)) {
                ++completed;
            }
        }
        return completed >= 1 && completed < 10;
    }
	
	/**
	 * Adds the ten best level scores to the two current bonus scores at indexes 10 and 11, since
	 * getBonus reads current scores rather than bests.
	 */
	private int totalScore() {
		int total = 0;
		for (int i = 0; i < 10; ++i) {
			total += this.getMaxScore(i);
		}
		for (int j = 0; j < 2; ++j) {
			total += this.getBonus(j);
		}
		return total;
	}
	
	public final int countCompleted(final int first, final int last) {
		int count = 0;
		for (int j = first; j <= last; ++j) {
			if (this.isCompleted(j)) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Only whether the label is null is kept; the text itself is not stored or drawn here.
	 */
	public final void setLeftLabel(final String s) {
        this.hasLeftLabel = (s != null);
    }
	
	public final void setRightLabel(final String s) {
        this.hasRightLabel = (s != null);
    }
	
	/**
	 * Only type 7 slots holding an Integer close a sound player. All slots are nulled, but data
	 * loaded into TileSheet's static storage stays there.
	 */
	public final void releaseEntry(final int type, final int index, final Object o) {
        if (o instanceof Integer && type == 7 && SoundManager.instance != null) {
            SoundManager.closePlayer(((Integer)o).intValue());
        }
        this.resources[index] = null;
    }
	
	/**
	 * Starts slot 67 looping only when it is not already the playing index, so repeated calls do
	 * not restart it.
	 */
	public final void ensureMusic() {
        if (SoundManager.getPlayingIndex() != 67) {
            this.playSound(67, true);
        }
    }
	public final void stopSound() {
        if (this.sound != null) {
            SoundManager.stop();
        }
    }
	public final boolean hasSaveData() {
        return this.saveData != null && this.saveData.length > 0;
    }
	/**
	 * Runs only with effects enabled, and allows at most one 500 ms vibration per 500 ms; failures
	 * are ignored.
	 */
	public final void vibrate() {
        if (this.menuView.effectsEnabled) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - this.lastVibrate >= 500) {
                    this.lastVibrate = currentTimeMillis;
                    Display.getDisplay(MIB.getInstance()).vibrate(500);
                }
            }
            catch (Exception ex) {}
        }
    }
	/**
	 * Only the snapshot is dropped; scores, bests and the continue selection are written again
	 * with the record.
	 */
	public final void clearSave() {
        this.saveData = null;
        System.gc();
        this.saveState(GameScreen.getSaveName());
    }
	/**
	 * Sets level and next step in memory only; nothing is stored until a later saveState.
	 */
	public final void saveProgress() {
        this.savedLevel = this.gameLogic.levelIndex;
        this.saveStep = this.gameLogic.attackCounter + 1;
    }
	/**
	 * Mode 0 is always open, modes 1 and 2 both open once stat 6 is unlocked, and any other mode
	 * is closed.
	 */
	public final boolean isModeUnlocked(final int mode) {
        switch (mode) {
            case 0:
                return true;
            case 1:
                return this.statUnlocked[6];
            case 2:
                return this.statUnlocked[6];
            default:
                return false;
        }
    }
}
