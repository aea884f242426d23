import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * A player's moves, played on the MIDlet as MicroEmulator starts it headless, with the phone's
 * key codes. A board with known mines is set through the game's own save and restore:
 * column 4 is all mines, and so is the bottom right corner, so the left part opens from a zero
 * at (0,0) without winning and the right part then wins from (6,0).
 */
public class MinesweeperTest {
    static final int[] MINES = {4, 0, 4, 1, 4, 2, 4, 3, 4, 4, 4, 5, 4, 6, 4, 7, 4, 8, 8, 8};

    static Minesweeper midlet;
    static GameScreen game;

    @BeforeClass
    public static void startEmulator() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Minesweeper"});
        midlet = (Minesweeper) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameScreen;
    }

    /** Starts the MIDlet again, as the emulator does, on the same record stores. */
    static void start() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = (Minesweeper) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameScreen;
    }

    /** Loads a game in progress through the game's own restore: all covered, the given time. */
    static void load(int time) {
        byte[] rec = new byte[9 * 9 + 4];
        for (int i = 0; i < 81; ++i)
            rec[i] = 9 * 2;
        for (int i = 0; i < MINES.length; i += 2)
            rec[MINES[i] * 9 + MINES[i + 1]] = 9 * 2 + 1;
        rec[83] = (byte) (time >> 8);
        rec[84] = (byte) time;
        GameScreen.saveRecord("Board", rec);
        if (game.isGameOver())
            game.keyPressed(-2);
        assertTrue(game.loadBoard());
    }

    static void press(int col, int row, int key) {
        game.cursorCol = col;
        game.cursorRow = row;
        game.keyPressed(key);
    }

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    static int cell(int col, int row) throws Exception {
        return ((byte[][]) field("cells"))[col][row];
    }

    static int number(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    /** Counts ticks of 100 ms, as the timer thread would. */
    static void tick(int ticks) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("tickTimer");
        m.setAccessible(true);
        for (int i = 0; i < ticks; ++i)
            m.invoke(game);
    }

    static Displayable shown(Class<?> type) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 50 && !type.isInstance(display.getCurrent()); ++i)
            Thread.sleep(100);
        return display.getCurrent();
    }

    /** Picks a menu entry: 0 Continue, 1 New game, 2 Exit. */
    static void choose(int index) throws InterruptedException {
        game.keyPressed(-7);
        List menu = (List) shown(List.class);
        menu.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    @Test
    public void startShowsTheFieldOverUntilAKey() throws Exception {
        load(0);
        press(4, 0, 53); // lost: no saved game
        start();
        assertSame(game, shown(GameScreen.class));
        midlet.startApp(); // resumed: the same screen
        assertSame(game, midlet.gameScreen);
        assertTrue(game.isGameOver());
        game.keyPressed(-2); // starts a game, does not move
        assertFalse(game.isGameOver());
        assertEquals(0, game.cursorRow);

        load(0);
        press(4, 0, 53);
        GameScreen.saveRecord("Board", new byte[4]); // not a board
        start();
        assertTrue(game.isGameOver());
    }

    @Test
    public void anyKeyButTheRightSoftKeyStartsANewGameOnceOver() throws Exception {
        load(5);
        press(4, 0, 53); // a mine
        choose(0); // the right soft key shows the menu instead
        assertTrue(game.isGameOver());
        game.keyPressed(48);
        int mines = 0;
        for (int col = 0; col < 9; ++col)
            for (int row = 0; row < 9; ++row) {
                assertEquals(9, cell(col, row));
                mines += ((boolean[][]) field("mines"))[col][row] ? 1 : 0;
            }
        assertEquals(10, mines);
        assertEquals(10, number("minesLeft"));
        assertEquals(0, number("elapsedTime"));
        assertFalse(game.isGameOver());
    }

    @Test
    public void keysMoveTheCursorAndStopAtTheEdges() {
        load(0);
        int[][] moves = { // key, then the column and row it leads to, from (0,0)
                {-1, 0, 0}, {-3, 0, 0}, {-4, 1, 0}, {-2, 1, 1}, {54, 2, 1}, {56, 2, 2}, {52, 1, 2},
                {50, 1, 1}, {51, 2, 0}, {49, 1, 0}, {57, 2, 1}, {55, 1, 2}};
        game.cursorCol = game.cursorRow = 0;
        for (int i = 0; i < moves.length; ++i) {
            game.keyPressed(moves[i][0]);
            assertEquals("key " + moves[i][0], moves[i][1], game.cursorCol);
            assertEquals("key " + moves[i][0], moves[i][2], game.cursorRow);
        }
        game.keyRepeated(-4);
        game.keyRepeated(-4);
        assertEquals(3, game.cursorCol);
        press(8, 8, 57);
        game.keyPressed(54);
        assertEquals(8, game.cursorCol);
        assertEquals(8, game.cursorRow);
    }

    @Test
    public void uncoverShowsCountsOpensZerosAndEndsOnAMine() throws Exception {
        load(0);
        press(3, 4, -5);
        assertEquals(3, cell(3, 4));
        assertEquals(9, cell(2, 4));
        press(0, 0, 53); // a zero opens the left part
        assertEquals(0, cell(0, 8));
        assertEquals(2, cell(3, 0));
        assertEquals(9, cell(5, 0));
        assertFalse(game.isGameOver());

        press(8, 8, 48); // a right flag
        press(6, 0, 48); // a wrong flag
        press(4, 4, 53);
        assertTrue(game.isGameOver());
        assertEquals(12, cell(4, 4));
        assertEquals(11, cell(4, 0));
        assertEquals(10, cell(8, 8));
        assertEquals(13, cell(6, 0));
        assertEquals(Boolean.FALSE, field("timerRunning"));
        assertNull(GameScreen.loadRecord("Board"));
    }

    @Test
    public void selectOnANumberOpensAroundItWhenFlagsMatch() throws Exception {
        load(0);
        press(3, 4, 53);
        press(4, 3, 48);
        press(4, 4, 48);
        press(3, 4, 53); // two flags around a 3: nothing opens
        assertEquals(9, cell(2, 4));
        press(4, 5, 48);
        press(3, 4, 53);
        assertEquals(3, cell(3, 3));
        assertEquals(0, cell(0, 0)); // the zero at (2,4) opened the rest
        assertFalse(game.isGameOver());

        load(0);
        press(3, 4, 53);
        press(4, 3, 48);
        press(4, 4, 48);
        press(2, 4, 48); // wrong: (4,5) is the mine
        press(3, 4, 53);
        assertTrue(game.isGameOver());
        assertEquals(12, cell(4, 5));
        assertEquals(13, cell(2, 4));
    }

    @Test
    public void zeroTogglesFlagsAndMinesLeftFollows() throws Exception {
        load(0);
        press(0, 0, 48);
        assertEquals(10, cell(0, 0));
        assertEquals(9, number("minesLeft"));
        game.keyPressed(48);
        assertEquals(9, cell(0, 0));
        assertEquals(10, number("minesLeft"));

        press(3, 4, 53);
        game.keyPressed(48); // uncovered: left alone
        assertEquals(3, cell(3, 4));
        assertEquals(10, number("minesLeft"));

        for (int i = 0; i < 11; ++i)
            press(5 + i / 9, i % 9, 48);
        assertEquals(-1, number("minesLeft"));
    }

    @Test
    public void timerCountsFromTheFirstUncoverAndStops() throws Exception {
        load(998);
        press(3, 4, 53);
        Thread.sleep(2500);
        assertEquals(999, number("elapsedTime")); // counted, and stopped at 999

        game.gameThread = null; // the ticks are counted here from now on
        Thread.sleep(300);
        load(0);
        press(3, 4, 53);
        tick(9);
        assertEquals(0, number("elapsedTime"));
        tick(1);
        assertEquals(1, number("elapsedTime"));
        choose(0); // the menu stops it
        tick(10);
        assertEquals(1, number("elapsedTime"));
        press(5, 0, 53); // the next uncover goes on
        tick(10);
        assertEquals(2, number("elapsedTime"));
    }

    @Test
    public void winFlagsTheMinesAndStoresANewBestTime() throws Exception {
        load(7);
        press(0, 0, 53);
        press(6, 0, 53);
        assertTrue(game.isGameOver());
        assertEquals(10, cell(4, 4));
        assertEquals(10, cell(8, 8));
        assertEquals(0, number("minesLeft"));
        assertEquals(Boolean.FALSE, field("timerRunning"));
        assertNull(GameScreen.loadRecord("Board"));
        int best = number("elapsedTime");
        assertEquals(best, GameScreen.loadBestTime());
        assertTrue(((Alert) shown(Alert.class)).getString().indexOf("" + best) >= 0);

        load(900); // slower: the best stays
        press(0, 0, 53);
        press(6, 0, 53);
        assertTrue(game.isGameOver());
        assertEquals(best, GameScreen.loadBestTime());
    }

    @Test
    public void movesAndExitSaveTheGameAndTheNextStartRestoresIt() throws Exception {
        load(42);
        press(4, 4, 48);
        byte[] rec = GameScreen.loadRecord("Board");
        assertEquals(85, rec.length);
        assertEquals(10 * 2 + 1, rec[4 * 9 + 4]);
        press(3, 4, 53);
        assertEquals(3 * 2, GameScreen.loadRecord("Board")[3 * 9 + 4]);

        game.keyPressed(-7); // the menu stops the timer
        Field time = GameScreen.class.getDeclaredField("elapsedTime");
        time.setAccessible(true);
        time.setInt(game, 77); // time passed since the last move
        Minesweeper exited = midlet;
        choose(2);
        assertTrue(MIDletBridge.getCurrentMIDlet() != exited);
        start();
        assertFalse(game.isGameOver());
        assertEquals(10, cell(4, 4));
        assertEquals(3, cell(3, 4));
        assertTrue(((boolean[][]) field("mines"))[4][4]);
        assertEquals(9, number("minesLeft"));
        assertEquals(77, number("elapsedTime"));
    }

    @Test
    public void menuContinuesOrStartsANewGame() throws Exception {
        load(0);
        press(3, 4, 53);
        game.keyPressed(-7);
        List menu = (List) shown(List.class);
        assertEquals(3, menu.size());
        assertEquals("Continue", menu.getString(0));
        assertEquals("New game", menu.getString(1));
        assertEquals("Exit", menu.getString(2));
        choose(0);
        assertSame(game, shown(GameScreen.class));
        assertEquals(3, cell(3, 4));
        choose(1);
        assertSame(game, shown(GameScreen.class));
        assertEquals(9, cell(3, 4));
        assertEquals(10, number("minesLeft"));
    }
}
