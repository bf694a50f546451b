import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: the unit tables, the level being played and its rules. GameScreen2 creates it
 * as gameLogic, and TileSheet(BattleScreen) makes a TileSheet its HUD and script runner. Slots
 * 0-239 are units with a sprite each, 240-269 effects and 270-289 the third range. Positions are
 * fixed point, 256 per 16-pixel tile; facing is an angle of 256 per turn.
 */
public final class BattleScreen {

    public static final int SLOTS = 290;

    public static int[] posX, posY, altitudes, unitTypes, states, animFrames, flags, frameIds;
    public static int[] pathIds, pathSteps, pathDirections, facing, frameCounts, linkedSprite;
    public static int[] flagged, actionStates, frameTable, gainTable, effectXs, effectYs, groundTypes;
    public static boolean[] activeFlags;
    public static TileSheet[] unitObjects;

    public static int focusIndex, phase, hitCount, bankCount, bandIndex, defaultValue;
    public static boolean debugMode, isEnabled;
    public static int pendingCommand, hoverIndex;
    public static int lastX, edgeY, edgeHeight, moveResult;

    private static BattleScreen engine;

    public int gameMode, levelIndex, attackCounter, animType, boardScore, currentIndex, targetOpen;

    public BattleScreen() {
        engine = this;
    }

    public static BattleScreen getEngine() {
        return engine;
    }

    public static void initPool() {
    }

    public static void initSprite(int index) {
    }

    public static void readMapData(InputStream in) throws IOException {
    }

    public static int getRouteLength() {
        return 0;
    }

    public static int getPathLength() {
        return 0;
    }

    public static boolean hasStatusBarOn() {
        return false;
    }

    public static boolean isTutorial() {
        return false;
    }

    public static boolean isTouching(int a, int b, int margin) {
        return false;
    }

    public static void setPendingValue(int unit, int value) {
    }

    public static void clearAll() {
    }

    public static int countFree() {
        return 0;
    }

    public static int getIconsWidth(int[] icons) {
        return 0;
    }

    public static int getIconsHeight(int[] icons) {
        return 0;
    }

    public static void drawIcons(Graphics g, int x, int y, int[] icons) {
    }

    public void issueCommand(int level, int step) {
    }

    public void load(InputStream in) throws IOException {
    }

    public void redrawFrame() {
    }

    public void beginRound() {
    }

    public void release() {
    }

    public void update() {
    }

    public void updateEntities() {
    }

    public void draw(Graphics g) {
    }

    public void handleCommand(int n, int arg) {
    }

    public void clearRound() {
    }

    public void queueStateOne() {
    }

    public void moveTo(int level) {
    }

    public void queueStateThree(int n) {
    }

    public void showMenu() {
    }

    public void clearChanged() {
    }

    public void clearTargets() {
    }

    public int computeTotal() {
        return 0;
    }

    public void saveState(DataOutputStream out, int mode) throws IOException {
    }

    public void restoreState(DataInputStream in) throws IOException {
    }

    public boolean isRunning() {
        return false;
    }

    public boolean isChanged(int n) {
        return false;
    }

    public int getStat(int n) {
        return 0;
    }

    public String getStatLabel(int n) {
        return null;
    }

    public int sumWeights() {
        return 0;
    }

    public int getLevelCost() {
        return 0;
    }

    public int getTotal() {
        return 0;
    }

    public void handleKey(int how) {
    }

    public boolean tryStep(int unit, int x, int y, int altitude, int dir) {
        return false;
    }

    public void moveUnitTo(int unit, int x, int y) {
    }

    public void processAction(int unit) {
    }

    public void setFrozen(int unit, boolean frozen) {
    }

    public void refreshSlot(int unit, boolean b) {
    }

    public void advanceUnit(int unit, boolean b) {
    }

    public void checkTarget() {
    }

    public void damage(int unit, int amount) {
    }

    public void setUnitState(int unit, boolean b) {
    }

    public void fireWeapon(int shooter, int target) {
    }

    public void changeState(int unit, int state, int dir) {
    }

    public void activateUnit(int unit) {
    }

    public void setCooldown(int n) {
    }

    public void advanceStage() {
    }

    public void alertNearby(int unit) {
    }

    public void resume() {
    }

    public void queueEndLevel() {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean hasDebugMode() {
        return debugMode;
    }

    public boolean hasAlert() {
        return false;
    }

    public void setMode(int mode) {
    }
}
