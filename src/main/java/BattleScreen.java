/*
 * Runs one level of a top-down shooting game on fixed-size parallel arrays indexed by slot. load
 * reads the level bytes, and redrawFrame later turns them into the map, the paths and the placed
 * units; update, updateEntities and draw then tick, animate and paint the world while levelLoaded
 * is set. Every per-unit attribute lives in static arrays, so TileSheet and GameScreen2 read and
 * write the same state that the single instance kept in engine scores against. Key input reaches
 * handleCommand, which either sets heldAction for moveAgent or calls fire. saveState and
 * restoreState write and read the same fields in the same order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: the unit tables, the level being played and its rules. GameScreen2 creates it
 * as gameLogic, and its TileSheet (hud) is the world's HUD and script runner. Slots 0-239 are
 * units with a sprite each, 240-269 effects and 270-289 the third range. Positions are fixed
 * point, 256 per 16-pixel tile; facing is an angle of 256 per turn, 0 is +x and 64 is +y.
 */
public final class BattleScreen {

    /**
     * Length of every per-slot array; unit loops stop at 240 and the effect loops run over slots
     * 240 to 269.
     */
    public static final int SLOTS = 290;

    /**
     * Parallel per-slot tables, where unitTypes -1 marks a free slot. frameIds holds the unit's
     * weapon (76 plus the level's weapon byte, or -1 unarmed), frameCounts its health, and flagged
     * the level's last unit byte.
     */
    public static int[] posX, posY, altitudes, unitTypes, states, animFrames, flags, frameIds;
    /**
     * pathSteps and pathDirections start at 0 and 1 for each placed unit, and linkedSprite is
     * reset to -1 and set only through setPendingValue.
     */
    public static int[] pathIds, pathSteps, pathDirections, facing, frameCounts, linkedSprite;
    /**
     * actionStates 43 marks a finished scripted walk; effectXs and effectYs are the draw positions
     * of the effects in slots 240 to 269.
     */
    public static int[] flagged, actionStates, frameTable, gainTable, effectXs, effectYs, groundTypes;
    public static boolean[] activeFlags;
    public static TileSheet[] unitObjects;

    /**
     * focusIndex is the agent's slot. phase is 2 in play and 1 once the agent is down. hitCount
     * counts collected type-11 units and bankCount how many the level placed, or -1 if none.
     * defaultValue is the agent's ammunition.
     */
    public static int focusIndex, phase, hitCount, bankCount, bandIndex, defaultValue;
    public static boolean debugMode, isEnabled;
    /**
     * pendingCommand is 116 while the agent is down and -1 otherwise; hoverIndex is the last
     * target found, -1 for none.
     */
    public static int pendingCommand, hoverIndex;
    /**
     * Scratch values set by relocate just before it calls TileSheet.relocateUnit: the new
     * position, the altitude and the tile byte under the new position.
     */
    public static int lastX, edgeY, edgeHeight, moveResult;

    /**
     * The last constructed instance, handed out by getEngine.
     */
    private static BattleScreen engine;
    /**
     * frozen units skip think, and a frozen agent neither moves nor shoots.
     */
    private static boolean[] frozen;
    /**
     * targetXs and targetYs are scripted walk goals. anims is the animation last started per slot,
     * where -1 forces a restart. shotUntil is the time up to which the shooting animation shows,
     * and nextShot is an enemy's earliest next shot.
     */
    private static int[] targetXs, targetYs, anims, shotUntil, nextShot;
    /**
     * Game action of the direction key being held, -1 for none; many methods clear it so that the
     * agent stops walking.
     */
    private static int heldAction = -1;
    /**
     * takedowns counts enemies brought down; elapsedMs grows by 50 on each playing tick in which
     * the agent can act.
     */
    private static int takedowns, elapsedMs;
    /**
     * Gates update, updateEntities and draw. redrawFrame sets it and release clears it.
     */
    private static boolean levelLoaded;
    /**
     * One shared sprite that the icon methods re-point at each icon in turn, so they must not run
     * interleaved.
     */
    private static TileSheet icons;

    /**
     * gameMode is 1 for the story, 2 for a single level and 3 for a bonus level, as the start
     * methods set it. attackCounter 0 lets the level's start script run. boardScore (always 14
     * here) is passed as the last argument of each showMessage call.
     */
    public int gameMode, levelIndex, attackCounter, animType, boardScore, currentIndex, targetOpen;

    private final TileSheet hud;
    /**
     * Counters by index: 0 takedowns, 1 shots, 2 hits taken, 3 pickups, 5 advanceStage calls;
     * getStat answers index 4 with seconds played instead.
     */
    private final int[] stats = new int[9];
    /**
     * score sums the values of the enemies brought down and par is in seconds. graceUntil holds
     * enemy fire until that time, agentReady is when the agent may shoot or walk again, and
     * agentWeapon is the weapon whose ammunition defaultValue counts.
     */
    private int score, par, graceUntil, agentReady, agentWeapon;
    /**
     * Keeps queueEndLevel from recording the score twice; redrawFrame clears it.
     */
    private boolean ended;
    // the level as load read it
    private int mapW, mapH, startScript;
    /**
     * One byte per tile, row by row: tile (x, y) is at x + y * mapW.
     */
    private byte[] tiles;
    /**
     * pathPoints[p] alternates x and y tile coordinates, levelUnits rows keep the eight unit
     * fields in read order, and triggers rows are tile x, tile y and the script to queue.
     */
    private int[][] pathPoints, levelUnits, triggers;
    /**
     * One flag per trigger, so that each trigger runs its script only once per level.
     */
    private boolean[] fired;

    /**
     * The HUD is built with this instance, and engine points here from now on.
     */
    public BattleScreen() {
        engine = this;
        hud = new TileSheet(this);
    }

    public static BattleScreen getEngine() {
        return engine;
    }

    /** Builds the unit tables, one sprite per slot, and TileSheet's grid and unit lists. */
    public static void initPool() {
        // Must run once before any level is laid out: redrawFrame and restoreState only reset
        // these arrays and never allocate them.
        posX = new int[SLOTS];
        posY = new int[SLOTS];
        altitudes = new int[SLOTS];
        unitTypes = new int[SLOTS];
        states = new int[SLOTS];
        animFrames = new int[SLOTS];
        flags = new int[SLOTS];
        frameIds = new int[SLOTS];
        pathIds = new int[SLOTS];
        pathSteps = new int[SLOTS];
        pathDirections = new int[SLOTS];
        facing = new int[SLOTS];
        frameCounts = new int[SLOTS];
        linkedSprite = new int[SLOTS];
        flagged = new int[SLOTS];
        actionStates = new int[SLOTS];
        frameTable = new int[SLOTS];
        gainTable = new int[SLOTS];
        effectXs = new int[SLOTS];
        effectYs = new int[SLOTS];
        groundTypes = new int[SLOTS];
        activeFlags = new boolean[SLOTS];
        frozen = new boolean[SLOTS];
        targetXs = new int[SLOTS];
        targetYs = new int[SLOTS];
        anims = new int[SLOTS];
        shotUntil = new int[SLOTS];
        nextShot = new int[SLOTS];
        unitObjects = new TileSheet[SLOTS];
        // Each slot gets its own sprite object and starts free.
        for (int i = 0; i < SLOTS; i++) {
            unitObjects[i] = new TileSheet();
            unitTypes[i] = -1;
        }
        // TileSheet's grid links and unit lists are sized to the same slot count so that they can
        // hold any slot index.
        TileSheet.gridNext = new int[SLOTS];
        TileSheet.gridPrev = new int[SLOTS];
        TileSheet.visibleUnits = new int[SLOTS];
        TileSheet.nearUnits = new int[SLOTS];
        TileSheet.areaUnits = new int[SLOTS];
        icons = new TileSheet();
    }

    /** Points slot i's sprite at its type's sheet and the animation of its state and facing. */
    public static void initSprite(int i) {
        // Free slots stop their sprite, and anims -1 makes the next use restart it.
        int type = unitTypes[i];
        if (type == -1) {
            unitObjects[i].stop();
            anims[i] = -1;
            return;
        }
        int anim = 0;
        // Only the agent (type 0) and types 6 to 9 pick among 16 animations; every other type uses
        // animation 0.
        if (type == 0 || type >= 6 && type <= 9) {
            int group;
            // Priority: down (state 14), then shooting, then active, then idle. For example, a
            // unit that shot less than 200 ms ago with direction index 3 gets 2 * 4 + 3 = 11.
            if (states[i] == 14) {
                group = 3;
            } else if (shotUntil[i] > GameScreen2.getTime()) {
                group = 2;
            } else if (activeFlags[i]) {
                group = 1;
            } else {
                group = 0;
            }
            anim = group * 4 + TileSheet.getDirectionIndex(i);
        }
        // Restarts only on a new animation or a finished one, so calling this every tick keeps a
        // running animation's frames going.
        if (anim != anims[i] || unitObjects[i].finished) {
            anims[i] = anim;
            unitObjects[i].initUnit(null, GameScreen2.spriteIds[type], null, anim, 0, null, false);
            unitObjects[i].startAnimation(true, false);
        }
    }

    /** The map's tile image: a 2-byte length, then the PNG. */
    public static void readMapData(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The length is read first as an unsigned short and passed on, so the image may be at most
        // 65535 bytes.
        TileSheet.loadMain(data, data.readUnsignedShort());
    }

    /** Reads a level: map size and tiles, paths, units, start script, trigger tiles, par time. */
    public void load(InputStream in) throws IOException {
        // All fields are unsigned bytes except each unit's flags and the par time, which are
        // big-endian unsigned shorts, so each coordinate is 0 to 255 tiles.
        DataInputStream data = new DataInputStream(in);
        mapW = data.readUnsignedByte();
        mapH = data.readUnsignedByte();
        // For example, a 20 by 15 map reads 300 tile bytes.
        tiles = new byte[mapW * mapH];
        data.readFully(tiles);
        // A path count, then for each path a point count followed by two bytes per point.
        pathPoints = new int[data.readUnsignedByte()][];
        for (int p = 0; p < pathPoints.length; p++) {
            pathPoints[p] = new int[data.readUnsignedByte() * 2];
            for (int k = 0; k < pathPoints[p].length; k++) {
                pathPoints[p][k] = data.readUnsignedByte();
            }
        }
        // A unit count, then nine bytes per unit, its flags taking two.
        levelUnits = new int[data.readUnsignedByte()][8];
        for (int u = 0; u < levelUnits.length; u++) {
            int[] unit = levelUnits[u];
            unit[0] = data.readUnsignedByte(); // type
            unit[1] = data.readUnsignedByte(); // x
            unit[2] = data.readUnsignedByte(); // y
            unit[3] = data.readUnsignedByte(); // facing
            unit[4] = data.readUnsignedShort(); // flags
            unit[5] = data.readUnsignedByte(); // path, 255 none
            unit[6] = data.readUnsignedByte(); // weapon n, 0 none
            unit[7] = data.readUnsignedByte(); // boss
        }
        // 255 means no start script, as redrawFrame checks.
        startScript = data.readUnsignedByte();
        triggers = new int[data.readUnsignedByte()][3];
        for (int t = 0; t < triggers.length; t++) {
            triggers[t][0] = data.readUnsignedByte();
            triggers[t][1] = data.readUnsignedByte();
            triggers[t][2] = data.readUnsignedByte();
        }
        // In seconds, compared with elapsedMs / 1000 in getLevelCost.
        par = data.readUnsignedShort();
    }

    public static int getRouteLength() {
        return takedowns;
    }

    public static int getPathLength() {
        return elapsedMs / 1000;
    }

    public static boolean hasStatusBarOn() {
        return bankCount != -1;
    }

    public static boolean isTutorial() {
        return levelLoaded;
    }

    public static boolean isTouching(int a, int b, int margin) {
        int[] boxA = GameScreen2.spriteMaps[unitTypes[a]];
        int[] boxB = GameScreen2.spriteMaps[unitTypes[b]];
        // Boxes come from spriteMaps per type as left, top, right and bottom offsets from the
        // position, and margin widens a's box on every side. The comparisons are strict, so boxes
        // that only share an edge don't touch. For example, with both boxes -64 to 64 and units
        // 200 apart on x, margin 0 gives 1064 > 1136, which is false, while margin 128 gives 1192
        // > 1136, which is true.
        return posX[a] + boxA[0] - margin < posX[b] + boxB[2] && posX[a] + boxA[2] + margin > posX[b] + boxB[0]
                && posY[a] + boxA[1] - margin < posY[b] + boxB[3] && posY[a] + boxA[3] + margin > posY[b] + boxB[1];
    }

    public static void setPendingValue(int unit, int value) {
        linkedSprite[unit] = value;
    }

    public static void clearAll() {
        heldAction = -1;
        hoverIndex = -1;
    }

    /** Enemies still standing. */
    public static int countFree() {
        // Only unit slots below 240 are counted, and only types 7 to 9 that TileSheet still
        // reports as selectable.
        int n = 0;
        for (int i = 0; i < 240; i++) {
            if (isEnemy(i) && TileSheet.isSelectable(i)) {
                n++;
            }
        }
        return n;
    }

    public static int getIconsWidth(int[] list) {
        // Each entry is a frame of sheet 9: widths add up for a row of icons, while getIconsHeight
        // takes the tallest.
        int w = 0;
        for (int i = 0; i < list.length; i++) {
            icons.initUnit(null, 9, null, list[i], 0, null, false);
            w += icons.getTileWidth();
        }
        return w;
    }

    public static int getIconsHeight(int[] list) {
        int h = 0;
        for (int i = 0; i < list.length; i++) {
            icons.initUnit(null, 9, null, list[i], 0, null, false);
            h = Math.max(h, icons.getTileHeight());
        }
        return h;
    }

    public static void drawIcons(Graphics g, int x, int y, int[] list) {
        for (int i = 0; i < list.length; i++) {
            // The next icon starts where this one's width ends, so the icons are drawn left to
            // right without gaps.
            icons.initUnit(null, 9, null, list[i], 0, null, false);
            icons.drawSprites(g, x, y, 0x20);
            x += icons.getTileWidth();
        }
    }

    private static boolean isEnemy(int i) {
        // Types 7, 8 and 9 are the enemies; type 7 is the one think treats as a drone.
        return unitTypes[i] >= 7 && unitTypes[i] <= 9;
    }

    /** Queues the level's entries behind the loading bar: the sheets once, then map, scripts, texts and level. */
    public void issueCommand(int level, int step) {
        GameScreen2 host = GameScreen2.instance;
        levelIndex = level;
        attackCounter = step;
        // For example, level 4 gives animType 1.
        animType = level % 3;
        boardScore = 14;
        // The first pack is loaded only once; the progress bar then needs 16 steps instead of 4.
        boolean sheets = !host.isLoaded(0);
        host.beginProgress(sheets ? 16 : 4);
        if (sheets) {
            host.loadPack(0, false);
        }
        host.queueOrLoad(1, 12, false);
        host.queueOrLoad(1, 13, false);
        host.queueOrLoad(1, 14, false);
        // The level's own entry is at 24 plus the level number, so level 3 reads entry 27.
        host.queueOrLoad(2, 24 + level, false);
    }

    /** The back buffer exists now: the level is laid out and the view drawn around the agent. */
    public void redrawFrame() {
        // Needs load to have run, because every field used here comes from the level it read;
        // tiles are 16 pixels wide, hence the shift by 4.
        TileSheet.tileMap = tiles;
        TileSheet.mapTilesW = mapW;
        TileSheet.mapTilesH = mapH;
        TileSheet.mapPixelWidth = mapW << 4;
        TileSheet.mapPixelHeight = mapH << 4;
        TileSheet.pathXs = new int[pathPoints.length][];
        TileSheet.pathYs = new int[pathPoints.length][];
        TileSheet.pathNodes = new int[pathPoints.length][];
        // Splits each path's interleaved points into x and y arrays; pathNodes[p][k] starts as k.
        for (int p = 0; p < pathPoints.length; p++) {
            int n = pathPoints[p].length / 2;
            TileSheet.pathXs[p] = new int[n];
            TileSheet.pathYs[p] = new int[n];
            TileSheet.pathNodes[p] = new int[n];
            for (int k = 0; k < n; k++) {
                TileSheet.pathXs[p][k] = pathPoints[p][k * 2];
                TileSheet.pathYs[p][k] = pathPoints[p][k * 2 + 1];
                TileSheet.pathNodes[p][k] = k;
            }
        }
        // The HUD and the map grid are reset before any unit is placed, since placing a unit goes
        // through TileSheet's grid.
        hud.reset();
        TileSheet.initMap();
        // Every slot, effects included, is freed so that nothing from the last level remains.
        for (int i = 0; i < SLOTS; i++) {
            unitTypes[i] = -1;
            states[i] = 0;
            frameTable[i] = -1;
            linkedSprite[i] = -1;
            frozen[i] = false;
            anims[i] = -1;
        }
        bankCount = -1;
        focusIndex = 0;
        for (int u = 0; u < levelUnits.length; u++) {
            int[] unit = levelUnits[u];
            int i = TileSheet.allocSlot(1);
            unitTypes[i] = unit[0];
            // Units stand at the centre of their tile: tile 5 becomes 5 * 256 + 128 = 1408.
            posX[i] = (unit[1] << 8) + 128;
            posY[i] = (unit[2] << 8) + 128;
            altitudes[i] = 0;
            facing[i] = unit[3];
            flags[i] = unit[4];
            pathIds[i] = unit[5] == 255 ? -1 : unit[5];
            pathSteps[i] = 0;
            pathDirections[i] = 1;
            // Weapon byte n becomes id 76 + n, so n = 1 gives 77, which ammunition and fireWeapon
            // read from tileMaps row 0.
            frameIds[i] = unit[6] == 0 ? -1 : 76 + unit[6];
            flagged[i] = unit[7];
            frameCounts[i] = TileSheet.getMaxHealth(i);
            // Type 6 starts in state 7, units with a path patrol in state 2, and all others stand
            // in state 1.
            states[i] = unit[0] == 6 ? 7 : pathIds[i] != -1 ? 2 : 1;
            actionStates[i] = 0;
            gainTable[i] = -1;
            groundTypes[i] = 0;
            activeFlags[i] = false;
            shotUntil[i] = 0;
            nextShot[i] = 0;
            // The agent is the type-0 unit; if there are several, the last one wins, and if there
            // are none focusIndex stays 0.
            if (unit[0] == 0) {
                focusIndex = i;
            } else if (unit[0] == 11) {
                // Counts the type-11 units from -1, so the first one makes it 1 and hasStatusBarOn
                // turns true.
                bankCount = bankCount == -1 ? 1 : bankCount + 1;
            }
            TileSheet.centerOnTileIndex(i);
            initSprite(i);
        }
        // A fresh array, so every trigger can fire again on a restart.
        fired = new boolean[triggers.length];
        agentWeapon = frameIds[focusIndex];
        defaultValue = ammunition(agentWeapon);
        hitCount = 0;
        phase = 2;
        isEnabled = false;
        pendingCommand = -1;
        hoverIndex = -1;
        debugMode = false;
        currentIndex = 0;
        targetOpen = 14;
        takedowns = 0;
        elapsedMs = 0;
        score = 0;
        graceUntil = 0;
        agentReady = 0;
        ended = false;
        for (int n = 0; n < stats.length; n++) {
            stats[n] = 0;
        }
        heldAction = -1;
        levelLoaded = true;
        TileSheet.cameraTarget = focusIndex;
        hud.moveToUnit(focusIndex);
        // The start script runs only on step 0, so a call with a later step skips it.
        if (startScript != 255 && attackCounter == 0) {
            TileSheet.enqueue(startScript, -1);
        }
    }

    private static int ammunition(int weapon) {
        // Row weapon - 77 of tileMaps holds damage at [0], ammunition at [1] and the reload time
        // in milliseconds at [2]; -1 means unarmed and no ammunition.
        return weapon == -1 ? 0 : GameScreen2.tileMaps[weapon - 77][1];
    }

    public void beginRound() {
        heldAction = -1;
        clearChanged();
    }

    public void release() {
        levelLoaded = false;
        heldAction = -1;
    }

    /** One game tick of 50 ms: scripts, messages, the agent, the other units. */
    public void update() {
        if (!levelLoaded) {
            return;
        }
        int now = GameScreen2.getTime();
        // A timed message closes once its expiry time has passed; -1 in either field keeps it
        // open.
        if (TileSheet.timedMessage != -1 && TileSheet.messageExpiry != -1 && now >= TileSheet.messageExpiry) {
            hud.cancelSelection();
        }
        // Scripts advance on every tick, even during cutscenes and dialogs, since they drive
        // those.
        hud.runScript(false, false);
        boolean playing = phase == 2 && !TileSheet.cutsceneActive && !TileSheet.dialogOpen;
        // Cleared each tick before the units are handled, so a unit shows the active group only
        // for ticks in which something sets it again.
        for (int i = 0; i < 240; i++) {
            activeFlags[i] = false;
        }
        for (int i = 0; i < 240; i++) {
            if (unitTypes[i] == -1 || !TileSheet.isSelectable(i)) {
                continue;
            }
            // State 18 is a scripted walk: it steps towards the target until tryStep reports
            // arrival, stays marked 43, and returns to patrol or idle only once play resumes.
            if (states[i] == 18) {
                if (actionStates[i] != 43 && tryStep(i, targetXs[i], targetYs[i], altitudes[i], 0)) {
                    actionStates[i] = 43;
                }
                if (actionStates[i] == 43 && playing) {
                    states[i] = pathIds[i] != -1 && isEnemy(i) ? 2 : 1;
                }
            } else if (playing && !frozen[i] && isEnemy(i)) {
                think(i, now);
            }
        }
        // State 29 is the agent at the exit, and from then on it no longer moves or takes damage.
        if (playing && !frozen[focusIndex] && TileSheet.isSelectable(focusIndex) && states[focusIndex] != 29) {
            elapsedMs += 50;
            moveAgent();
            TileSheet.damageTouching(focusIndex);
        }
        // A band every 300 ms: 900 ms gives band 3.
        bandIndex = elapsedMs / 300;
    }

    /** An enemy notices the agent in range (drones on contact) and shoots; otherwise it patrols. */
    private void think(int i, int now) {
        // A downed agent (state 14) is never seen. Drones need their box within 32 of the agent's,
        // while the other enemies need TileSheet's range check and a clear line of sight.
        boolean sees = states[focusIndex] != 14 && (unitTypes[i] == 7 ? isTouching(i, focusIndex, 32)
                : TileSheet.isInRange(i) && canSee(i, focusIndex));
        if (sees) {
            states[i] = 3;
            facing[i] = GameScreen2.angleOf(posX[focusIndex] - posX[i], posY[focusIndex] - posY[i]);
            // Shoots only when both its own interval and the global grace time have passed.
            if (now >= nextShot[i] && now >= graceUntil) {
                fireWeapon(i, focusIndex);
                // Unarmed enemies shoot every 1000 ms; armed ones wait six times the weapon's
                // reload, so a reload of 150 gives 900 ms.
                nextShot[i] = now + (frameIds[i] == -1 ? 1000 : GameScreen2.tileMaps[frameIds[i] - 77][2] * 6);
            }
        } else if (pathIds[i] != -1) {
            states[i] = 2;
            // Patrol: reached path nodes are skipped, then TileSheet moves the unit along its
            // path.
            TileSheet.skipReachedNodes(i);
            TileSheet.tryMove(i, 0);
        } else {
            states[i] = 1;
        }
    }

    /** True when no wall stands between the two units. */
    private static boolean canSee(int a, int b) {
        int dx = posX[b] - posX[a];
        int dy = posY[b] - posY[a];
        // Samples the line about every half tile, excluding both ends. For example, dx 640 and dy
        // 0 give 6 steps and test 5 points, at 106, 213, 320, 426 and 533 from a.
        int steps = (Math.abs(dx) + Math.abs(dy)) / 128 + 1;
        for (int s = 1; s < steps; s++) {
            if (isSolid(posX[a] + dx * s / steps, posY[a] + dy * s / steps)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSolid(int x, int y) {
        int tx = x >> 8;
        int ty = y >> 8;
        // Negative coordinates are tested before the shift, because any x from -255 to -1 shifts
        // to tile -1, which the upper-bound test would not catch; everything outside the map
        // counts as a wall.
        if (x < 0 || y < 0 || tx >= TileSheet.mapTilesW || ty >= TileSheet.mapTilesH) {
            return true;
        }
        // Bit 0 of the tile's flag entry marks a wall.
        return (GameScreen2.flagTable[TileSheet.tileMap[tx + ty * TileSheet.mapTilesW]] & 1) != 0;
    }

    /** The agent walks while a direction is held; tiles it enters may start scripts or end the level. */
    private void moveAgent() {
        int i = focusIndex;
        // Nothing happens without a held direction, or until the reload of the agent's last shot
        // has passed.
        if (heldAction == -1 || GameScreen2.getTime() < agentReady) {
            return;
        }
        // Action 5 walks towards +x, 6 towards +y, 2 towards angle 128, and any other held action
        // towards 192.
        int angle = heldAction == 5 ? 0 : heldAction == 6 ? 64 : heldAction == 2 ? 128 : 192;
        int speed = GameScreen2.speeds[0];
        // The tile before the move, so that triggers and the exit react only on entering a new
        // tile.
        int oldTile = (posX[i] >> 8) + (posY[i] >> 8) * TileSheet.mapTilesW;
        facing[i] = angle;
        // The step is the agent's speed scaled by the sine and cosine tables and shifted down by
        // 16 bits, then tried whole or along one axis by step.
        step(i, posX[i] + (speed * GameScreen2.sinFixed(angle) >> 16), posY[i] + (speed * GameScreen2.cosFixed(angle) >> 16));
        int tx = posX[i] >> 8;
        int ty = posY[i] >> 8;
        // Every type-11 unit the agent's box touches is collected and its slot cleared; the last
        // one needed shows message 7 instead of 4.
        for (int k = 0; k < 240; k++) {
            if (unitTypes[k] == 11 && TileSheet.isSelectable(k) && isTouching(i, k, 0)) {
                hitCount++;
                stats[3]++;
                TileSheet.updateSector(k);
                TileSheet.clearSlot(k);
                TileSheet.showMessage(hitCount >= bankCount ? 7 : 4, null, 1500,
                        hitCount >= bankCount ? 56 : boardScore);
            }
        }
        if (tx + ty * TileSheet.mapTilesW == oldTile) {
            return;
        }
        for (int t = 0; t < triggers.length; t++) {
            // Each trigger fires only once and only when the agent steps onto its exact tile.
            if (!fired[t] && triggers[t][0] == tx && triggers[t][1] == ty) {
                fired[t] = true;
                TileSheet.enqueue(triggers[t][2], -1);
            }
        }
        // Tile value 2 is the exit: it refuses with message 0 while pickups remain, otherwise the
        // agent enters state 29, which ends its movement.
        if (TileSheet.tileMap[tx + ty * TileSheet.mapTilesW] == 2) {
            if (bankCount != -1 && hitCount < bankCount) {
                TileSheet.showMessage(0, null, 2000, boardScore);
            } else {
                changeState(i, 29, -1);
                TileSheet.cameraTarget = i;
                TileSheet.cameraInstant = false;
            }
        }
    }

    /**
     * Moves the unit to (x, y) if the map and the other units allow it, or along one axis if only
     * that is free; the move goes through TileSheet.relocateUnit.
     */
    private boolean step(int i, int x, int y) {
        // If the full move is blocked it tries the x part alone, then the y part alone, so that
        // units slide along walls instead of stopping.
        if (blocked(i, x, y)) {
            if (!blocked(i, x, posY[i])) {
                y = posY[i];
            } else if (!blocked(i, posX[i], y)) {
                x = posX[i];
            } else {
                return false;
            }
        }
        relocate(i, x, y);
        return true;
    }

    /** Puts the unit at (x, y) through TileSheet.relocateUnit, which keeps the unit grid. */
    private static void relocate(int i, int x, int y) {
        // posX and posY are not written here; the new position reaches TileSheet.relocateUnit only
        // through these static fields.
        lastX = x;
        edgeY = y;
        edgeHeight = altitudes[i];
        moveResult = TileSheet.tileMap[(x >> 8) + (y >> 8) * TileSheet.mapTilesW];
        TileSheet.relocateUnit(i);
    }

    /** Walls and the map's edges under the unit's box, or another standing unit's box. */
    private static boolean blocked(int i, int x, int y) {
        // All four corners of the box at the new position are tested; right and bottom are
        // exclusive edges, hence the -1.
        int[] box = GameScreen2.spriteMaps[unitTypes[i]];
        if (isSolid(x + box[0], y + box[1]) || isSolid(x + box[2] - 1, y + box[1])
                || isSolid(x + box[0], y + box[3] - 1) || isSolid(x + box[2] - 1, y + box[3] - 1)) {
            return true;
        }
        // Gathers the units within 512 of this one into areaUnits, which the loop below reads.
        TileSheet.centerOnTile(i, 512);
        int oldX = posX[i];
        int oldY = posY[i];
        for (int n = 0; n < TileSheet.areaCount; n++) {
            int k = TileSheet.areaUnits[n];
            // Effects, units that are not selectable and types 11 and 12 never block.
            if (k == i || k >= 240 || !TileSheet.isSelectable(k) || unitTypes[k] == 11 || unitTypes[k] == 12) {
                continue;
            }
            // The unit is put at the new position only long enough to test the overlap, then put
            // back.
            posX[i] = x;
            posY[i] = y;
            boolean hits = isTouching(i, k, 0);
            posX[i] = oldX;
            posY[i] = oldY;
            // Blocks only moves that create a new overlap, so units that already overlap can still
            // move apart.
            if (hits && !isTouching(i, k, 0)) {
                return true;
            }
        }
        return false;
    }

    /** The agent and the effects animate, the panel bars move and the camera follows. */
    public void updateEntities() {
        if (!levelLoaded) {
            return;
        }
        // The panel animates and the camera moves before the sprites advance.
        hud.animatePanel();
        TileSheet.updateCamera();
        TileSheet.updateScroll();
        for (int i = 0; i < 240; i++) {
            if (unitTypes[i] != -1) {
                // Re-evaluating the animation each frame picks up state, facing and shooting
                // changes without restarting running animations.
                initSprite(i);
                unitObjects[i].advanceFrame();
            }
        }
        for (int e = 240; e < 270; e++) {
            // Only type-87 effects animate; other effect slots stay still.
            if (unitTypes[e] == 87) {
                unitObjects[e].advanceFrame();
            }
        }
    }

    public void draw(Graphics g) {
        int w = TileSheet.viewWidth;
        int h = TileSheet.viewHeight;
        if (!levelLoaded) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            return;
        }
        TileSheet.drawBackground(g);
        // The world is clipped below the 15-pixel top bar and above the 9-pixel status bar, which
        // is there only when the level has pickups.
        g.setClip(0, 15, w, h - 15 - (hasStatusBarOn() ? 9 : 0));
        TileSheet.collectVisible();
        int[] list = TileSheet.visibleUnits;
        int count = TileSheet.visibleCount;
        // nearer the bottom is drawn later
        for (int a = 1; a < count; a++) {
            int u = list[a];
            int b = a - 1;
            while (b >= 0 && posY[list[b]] > posY[u]) {
                list[b + 1] = list[b];
                b--;
            }
            list[b + 1] = u;
        }
        for (int n = 0; n < count; n++) {
            int i = list[n];
            // Effects in the list are skipped here and drawn in the pass below, so they always lie
            // over the units.
            if (i < 240 && unitTypes[i] != -1 && TileSheet.isOnScreen(i)) {
                // Altitude shifts the sprite on screen; the extra 6 pixels sit it on its tile.
                unitObjects[i].drawSprites(g, TileSheet.fixedToScreenX(posX[i]),
                        TileSheet.fixedToScreenY(posY[i] + altitudes[i]) + 6, 0x21);
            }
        }
        for (int e = 240; e < 270; e++) {
            if (unitTypes[e] == 87 && !unitObjects[e].finished) {
                unitObjects[e].drawSprites(g, TileSheet.fixedToScreenX(effectXs[e]),
                        TileSheet.fixedToScreenY(effectYs[e]) - 4, 3);
            }
        }
        // The HUD may draw over the whole screen, including both bars.
        g.setClip(0, 0, w, h);
        // the top bar shows health, time and ammunition, which change all the time; the status
        // bar is drawn when it changes, so a message box over it stays readable
        hud.needsRedraw = true;
        hud.drawHud(g);
    }

    /** Key events (0 press, 1 release) and the answers of the in-game screens. */
    public void handleCommand(int n, int arg) {
        GameScreen2 host = GameScreen2.instance;
        switch (n) {
            case 0: {
                // Key code -21 drops the held direction and posts event 103.
                if (arg == -21) {
                    heldAction = -1;
                    host.enqueueEvent(103, 0, null);
                    break;
                }
                // Fire shoots once per press, while any other action is held until its key is
                // released.
                int action = host.getGameAction(arg);
                if (action == 8) {
                    fire();
                } else if (action != -1) {
                    heldAction = action;
                }
                break;
            }
            case 1:
                // Only the key that set heldAction stops the walk, so releasing an older key keeps
                // the agent walking.
                if (host.getGameAction(arg) == heldAction) {
                    heldAction = -1;
                }
                break;
            case 117:
                restartLevel();
                break;
            case 118:
                host.enqueueEvent(129, 6, null);
                break;
            case 121:
            case 123:
                // results closed: the story goes on, other games go back to their list
                if (gameMode != 1) {
                    host.clearSave();
                    host.enqueueEvent(129, 6, null);
                } else if (levelIndex >= 9) {
                    host.enqueueEvent(119, 0, null);
                } else {
                    host.setSelection(12, levelIndex + 1);
                    host.saveProgress();
                    host.clearSave();
                    host.enqueueEvent(108, levelIndex + 1, new Integer(0));
                }
                break;
            case 128:
                // The agent stands again before the HUD restores its state.
                states[focusIndex] = 1;
                hud.restoreState();
                break;
            default:
                break;
        }
    }

    /** Fire pages a dialog, skips a cutscene or answers a prompt; in play the agent shoots. */
    private void fire() {
        int i = focusIndex;
        int now = GameScreen2.getTime();
        // Outside play, Fire goes to the HUD to page a dialog or answer a prompt.
        if (phase != 2 || TileSheet.cutsceneActive || TileSheet.dialogOpen) {
            hud.handleKey(8);
            return;
        }
        if (!TileSheet.isSelectable(i) || frozen[i] || now < agentReady) {
            return;
        }
        int weapon = frameIds[i];
        // Only armed agents need ammunition; unarmed shots are unlimited.
        if (weapon != -1 && defaultValue <= 0) {
            TileSheet.showMessage(1, null, 1500, boardScore);
            return;
        }
        int target = TileSheet.findTarget();
        // In debug mode message 2 shows and no shot is taken.
        if (debugMode) {
            TileSheet.showMessage(2, null, 1500, boardScore);
            return;
        }
        stats[1]++;
        // The agent waits 500 ms after an unarmed shot, otherwise the weapon's reload time;
        // moveAgent honours the same wait.
        agentReady = now + (weapon == -1 ? 500 : GameScreen2.tileMaps[weapon - 77][2]);
        shotUntil[i] = now + 200;
        if (weapon != -1) {
            // A shot with no target found still spends ammunition and counts in stats[1].
            defaultValue--;
        }
        hoverIndex = target;
        if (target != -1) {
            fireWeapon(i, target);
        }
    }

    public void restartLevel() {
        // Event 108 loads the level with the level number and step 0, which redrawFrame then reads
        // as attackCounter.
        GameScreen2.instance.enqueueEvent(108, levelIndex, new Integer(0));
    }

    public void startStory() {
        gameMode = 1;
        GameScreen2.instance.enqueueEvent(108, 0, new Integer(0));
    }

    public void playLevel(int level) {
        gameMode = 2;
        GameScreen2.instance.enqueueEvent(108, level, new Integer(0));
    }

    public void playBonus(int n) {
        gameMode = 3;
        // Bonus levels follow the ten story levels, so bonus n is level 10 + n.
        GameScreen2.instance.enqueueEvent(108, 10 + n, new Integer(0));
    }

    /** Goes on with the story at the level GameScreen2.setSelection kept. */
    public void continueStory() {
        gameMode = 1;
        GameScreen2.instance.enqueueEvent(108, GameScreen2.instance.continueLevel, new Integer(0));
    }

    public void clearChanged() {
        heldAction = -1;
        hud.needsRedraw = true;
        hud.looping = true;
    }

    public void clearTargets() {
        heldAction = -1;
    }

    public int computeTotal() {
        // Bonus games score only takedowns; the other modes add the time bonus.
        return gameMode == 3 ? sumWeights() : sumWeights() + getLevelCost();
    }

    /** The level snapshot: counters, the units, the triggers, the script queue and the checkpoint. */
    public void saveState(DataOutputStream out, int mode) throws IOException {
        // The order here must match restoreState field for field.
        out.writeByte(gameMode);
        out.writeByte(levelIndex);
        out.writeInt(elapsedMs);
        out.writeInt(score);
        out.writeInt(takedowns);
        for (int n = 0; n < stats.length; n++) {
            out.writeInt(stats[n]);
        }
        out.writeInt(hitCount);
        out.writeInt(bankCount);
        out.writeInt(defaultValue);
        out.writeInt(focusIndex);
        // A free slot writes only its type, -1; slots from 240 up are not saved.
        for (int i = 0; i < 240; i++) {
            out.writeInt(unitTypes[i]);
            if (unitTypes[i] != -1) {
                out.writeInt(states[i]);
                out.writeInt(posX[i]);
                out.writeInt(posY[i]);
                out.writeInt(facing[i]);
                out.writeInt(frameCounts[i]);
                out.writeInt(frameIds[i]);
                out.writeInt(pathIds[i]);
                out.writeInt(pathSteps[i]);
                out.writeInt(pathDirections[i]);
                out.writeInt(flags[i]);
                out.writeInt(flagged[i]);
                out.writeInt(actionStates[i]);
                out.writeInt(targetXs[i]);
                out.writeInt(targetYs[i]);
                out.writeBoolean(frozen[i]);
            }
        }
        // Writes one flag per trigger of the current level, so restoreState must run with the same
        // level laid out, or the counts won't match.
        for (int t = 0; t < fired.length; t++) {
            out.writeBoolean(fired[t]);
        }
        TileSheet.saveQueue(out);
        out.writeBoolean(TileSheet.cutsceneActive);
        out.writeInt(TileSheet.stickyMessage);
        out.writeBoolean(TileSheet.checkpointPending);
        out.writeInt(hud.frameLimit);
        out.writeInt(hud.offsetIndex);
    }

    public void restoreState(DataInputStream in) throws IOException {
        gameMode = in.readByte();
        levelIndex = in.readByte();
        elapsedMs = in.readInt();
        score = in.readInt();
        takedowns = in.readInt();
        for (int n = 0; n < stats.length; n++) {
            stats[n] = in.readInt();
        }
        hitCount = in.readInt();
        bankCount = in.readInt();
        defaultValue = in.readInt();
        focusIndex = in.readInt();
        // The grid is reset before the units are placed back, since centerOnTileIndex links each
        // one in again.
        TileSheet.initMap();
        for (int i = 0; i < 240; i++) {
            unitTypes[i] = in.readInt();
            // Forces initSprite to restart every sprite; free slots get their sprite stopped.
            anims[i] = -1;
            if (unitTypes[i] != -1) {
                states[i] = in.readInt();
                posX[i] = in.readInt();
                posY[i] = in.readInt();
                facing[i] = in.readInt();
                frameCounts[i] = in.readInt();
                frameIds[i] = in.readInt();
                pathIds[i] = in.readInt();
                pathSteps[i] = in.readInt();
                pathDirections[i] = in.readInt();
                flags[i] = in.readInt();
                flagged[i] = in.readInt();
                actionStates[i] = in.readInt();
                targetXs[i] = in.readInt();
                targetYs[i] = in.readInt();
                frozen[i] = in.readBoolean();
                TileSheet.centerOnTileIndex(i);
            }
            initSprite(i);
        }
        for (int t = 0; t < fired.length; t++) {
            fired[t] = in.readBoolean();
        }
        hud.loadQueue(in);
        if (in.readBoolean()) {
            // the cutscene that was running goes on behind its panel
            hud.setMode(true, false);
        }
        int sticky = in.readInt();
        if (sticky != -1) {
            // A sticky message comes back with the longest possible duration, so it stays until it
            // is closed.
            TileSheet.showMessage(sticky, null, Integer.MAX_VALUE, boardScore);
        }
        TileSheet.checkpointPending = in.readBoolean();
        hud.frameLimit = in.readInt();
        hud.offsetIndex = in.readInt();
        // Taking the weapon from the restored agent keeps the next changeState from refilling the
        // saved ammunition.
        agentWeapon = frameIds[focusIndex];
        TileSheet.cameraTarget = focusIndex;
        hud.moveToUnit(focusIndex);
    }

    public boolean isRunning() {
        return TileSheet.cutsceneActive;
    }

    public boolean isChanged(int n) {
        return getStat(n) != 0;
    }

    public int getStat(int n) {
        // Index 4 is derived from the play time rather than stored.
        if (n == 4) {
            return elapsedMs / 1000;
        }
        return stats[n];
    }

    public String getStatLabel(int n) {
        // Label text 20 + n of entry 56, followed by the value.
        return GameScreen2.instance.getSprite(56).getText(20 + n) + getStat(n);
    }

    public int sumWeights() {
        return score;
    }

    /** Five points for every second under the level's par time. */
    public int getLevelCost() {
        // For example, a par of 120 s finished in 95 s gives 25 * 5 = 125; at or over par it gives
        // 0.
        return Math.max(0, par - elapsedMs / 1000) * 5;
    }

    public int getTotal() {
        return computeTotal();
    }

    /** The panel bars settled: 0 full cover, 2 partial, 1 closed. */
    public void handleKey(int how) {
        if (how == 1) {
            currentIndex = 0;
        }
        clearChanged();
    }

    /** One step towards (x, y); true once the unit stands there. */
    public boolean tryStep(int unit, int x, int y, int altitude, int dir) {
        // Arrival counts only when the unit stands exactly on the goal.
        int dx = x - posX[unit];
        int dy = y - posY[unit];
        if (dx == 0 && dy == 0) {
            return true;
        }
        int speed = GameScreen2.speeds[unitTypes[unit]];
        int angle = GameScreen2.angleOf(dx, dy);
        facing[unit] = angle;
        // Within one step on both axes the unit tries to land exactly on the goal and reports
        // success only if nothing blocked it; for example, speed 40 with dx 30 and dy -20 lands
        // there at once.
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
            return step(unit, x, y) && posX[unit] == x && posY[unit] == y;
        }
        // Otherwise it moves one step of its speed along the angle and reports false until it
        // arrives.
        step(unit, posX[unit] + (speed * GameScreen2.sinFixed(angle) >> 16),
                posY[unit] + (speed * GameScreen2.cosFixed(angle) >> 16));
        return false;
    }

    /** A script walks the unit to (x, y); while a checkpoint is replayed it is put there at once. */
    public void moveUnitTo(int unit, int x, int y) {
        targetXs[unit] = x;
        targetYs[unit] = y;
        // State 18 is picked up by update, which walks the unit each tick.
        states[unit] = 18;
        actionStates[unit] = 0;
        if (TileSheet.restoring) {
            processAction(unit);
        }
    }

    /** Skip mode: a scripted walk ends where it was going. */
    public void processAction(int unit) {
        // A walk already marked 43 is left alone, so repeated calls do nothing.
        if (states[unit] == 18 && actionStates[unit] != 43) {
            relocate(unit, targetXs[unit], targetYs[unit]);
            actionStates[unit] = 43;
        }
    }

    public void setFrozen(int unit, boolean value) {
        frozen[unit] = value;
    }

    public void refreshSlot(int unit, boolean b) {
        anims[unit] = -1;
        initSprite(unit);
    }

    public void advanceUnit(int unit, boolean b) {
        unitObjects[unit].stop();
    }

    public void checkTarget() {
        hoverIndex = TileSheet.findTarget();
    }

    /** Hits the unit; at no health left it goes down, and an explosive one blasts what touches it. */
    public void damage(int unit, int amount) {
        // Units that are not selectable and the agent at the exit take no damage.
        if (!TileSheet.isSelectable(unit) || states[unit] == 29) {
            return;
        }
        frameCounts[unit] -= amount;
        // Each hit on the agent counts, shakes the view and vibrates, even when it is the last
        // one.
        if (unit == focusIndex) {
            stats[2]++;
            TileSheet.startShake();
            GameScreen2.instance.vibrate();
        }
        if (frameCounts[unit] > 0) {
            return;
        }
        // Health is clamped at 0. The unit goes to state 14, gets flag 0x400 and spawns effect 76.
        frameCounts[unit] = 0;
        states[unit] = 14;
        flags[unit] |= 0x400;
        TileSheet.spawnUnit(unit, 76);
        if (unit == focusIndex) {
            heldAction = -1;
            // Phase 1 stops play for every unit, and pendingCommand 116 tells the host what to
            // offer next.
            phase = 1;
            isEnabled = true;
            pendingCommand = 116;
            hud.setMode(true, false);
        } else if (isEnemy(unit)) {
            takedowns++;
            stats[0]++;
            // The score gains the per-type value from GameScreen2.values.
            score += GameScreen2.values[unitTypes[unit]];
        }
        // Flag 0x20 marks an explosive unit: the agent takes 100 when within 128 of its box, and
        // the wreck's slot is freed.
        if ((flags[unit] & 0x20) != 0) {
            if (unit != focusIndex && isTouching(unit, focusIndex, 128)) {
                damage(focusIndex, 100);
            }
            TileSheet.updateSector(unit);
            TileSheet.clearSlot(unit);
        }
    }

    public void setUnitState(int unit, boolean b) {
        states[unit] = b ? 7 : 1;
    }

    /** The shooter turns to the target and hits it with its weapon's damage (10 unarmed). */
    public void fireWeapon(int shooter, int target) {
        int weapon = frameIds[shooter];
        facing[shooter] = GameScreen2.angleOf(posX[target] - posX[shooter], posY[target] - posY[shooter]);
        shotUntil[shooter] = GameScreen2.getTime() + 200;
        // The hit effect spawned is the weapon id, or 77 when unarmed.
        TileSheet.spawnUnit(target, weapon == -1 ? 77 : weapon);
        damage(target, weapon == -1 ? 10 : GameScreen2.tileMaps[weapon - 77][0]);
    }

    /** A new state, and facing unless dir is -1; a weapon change refills the ammunition. */
    public void changeState(int unit, int state, int dir) {
        states[unit] = state;
        if (dir != -1) {
            facing[unit] = dir;
        }
        // Only a change of the agent's weapon refills, to that weapon's full ammunition, so a
        // state change with the same weapon keeps the count.
        if (unit == focusIndex && frameIds[unit] != agentWeapon) {
            agentWeapon = frameIds[unit];
            defaultValue = ammunition(agentWeapon);
        }
        hud.needsRedraw = true;
    }

    public void activateUnit(int unit) {
        frozen[unit] = false;
        states[unit] = pathIds[unit] != -1 ? 2 : 1;
    }

    /** Enemies hold their fire for n times three seconds. */
    public void setCooldown(int n) {
        // For example, n = 2 holds enemy fire for 6000 ms from now.
        graceUntil = GameScreen2.getTime() + n * 3000;
    }

    public void advanceStage() {
        attackCounter++;
        stats[5]++;
    }

    /** Enemies near a speaking unit turn to it. */
    public void alertNearby(int unit) {
        // Gathers the units within 768 of the speaker; only selectable enemies among them turn.
        TileSheet.centerOnTile(unit, 768);
        for (int n = 0; n < TileSheet.areaCount; n++) {
            int k = TileSheet.areaUnits[n];
            if (k != unit && k < 240 && isEnemy(k) && TileSheet.isSelectable(k)) {
                facing[k] = GameScreen2.angleOf(posX[unit] - posX[k], posY[unit] - posY[k]);
            }
        }
    }

    /** Back at a checkpoint: the agent is up again with full health. */
    public void resume() {
        states[focusIndex] = 1;
        // Health returns to full, but ammunition stays as it was.
        frameCounts[focusIndex] = TileSheet.getMaxHealth(focusIndex);
        phase = 2;
        isEnabled = false;
        pendingCommand = -1;
        heldAction = -1;
    }

    /** The agent is at the exit: the score is recorded and the results open. */
    public void queueEndLevel() {
        if (!ended) {
            // ended is cleared only by redrawFrame, so the score is recorded once per laid-out
            // level.
            ended = true;
            GameScreen2.instance.recordScore();
            GameScreen2.instance.enqueueEvent(120, 0, null);
        }
    }

    public boolean isBusy() {
        return TileSheet.cutsceneActive;
    }

    public boolean hasDebugMode() {
        return debugMode;
    }

    public boolean hasAlert() {
        // State 14 is the agent down.
        return states[focusIndex] == 14;
    }

    public void setMode(int mode) {
        currentIndex = mode;
        heldAction = -1;
    }
}
