import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen extends FullCanvas implements CommandListener, Runnable {
    Thread gameThread=null;
    // Sprite images
    private Image cellsImage = null, numbersImage = null, blankImage = null;

    // Cursor position
    int cursorCol, cursorRow;

    // Whether the cursor is drawn
    boolean showCursor = true;

    // The board contents
    private byte[][] cells = new byte[9][9];

    // The mines, when true
    private boolean mines[][] = new boolean[9][9];

    // Is the game over?
    private boolean gameOver;

    // Time in seconds since game started
    private int elapsedTime;

    // Number of mines left
    private int minesLeft;

    // Is the timer running?
    private boolean timerRunning;

    // Timer count accumulating ticks between seconds
    private int timerTicks;

    // Command processor
    private Minesweeper midlet;
    private static final Random random = new Random();

    GameScreen(Minesweeper midlet) {
    	this.midlet = midlet;

        // Load sprites and background images
        try {
            numbersImage = Image.createImage("/numbers.png");
            cellsImage = Image.createImage("/cells.png");
        } catch (IOException ioe) {
            System.err.println(ioe);
            System.exit(1);
        }
        cursorCol = 0;
        cursorRow = 0;

        gameThread=new Thread(this);
        gameThread.start();
    	// With no valid saved board, the game starts in the over state, so the first key other
    	// than the right soft key calls newGame() instead of acting on the empty board.
    	this.gameOver = !loadBoard();   // restore saved game if any
    	showCursor = true;
        System.err.println("GameScreen()");
    }

    /**
     * Called to restart a new game
     */
    final void newGame() {
        // Clear board
        for (int i = 0; i < 9; ++i)
            for (int j = 0; j < 9; ++j) {
                cells[i][j] = 9;
                mines[i][j] = false;
            }

        // Re-init state variables
        elapsedTime = 0;
        minesLeft = 10;
        showCursor = true;
        gameOver = false;
        timerRunning = false;
        timerTicks = 0;
        // Place mines randomly on the board
        int numMines = 0;
        // Draws repeat until ten distinct cells hold mines; a cell that already has one is drawn
        // again.
        while (numMines < 10) {
            int col = Math.abs(random.nextInt()) % 9;
            int row = Math.abs(random.nextInt()) % 9;
            if (!mines[col][row]) {
                mines[col][row] = true;
                ++numMines;
            }
        }
        System.err.println("Restart game: " + cells[0][0]);

        repaint();
    }


    public void paint(Graphics g) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();

        // Clear the background
        g.setColor(0xc4c4c4);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw minefield outline
        if (rectsIntersect(cx, cy, cw, ch, 15 * 5 + 4, 0, 79, 65)) {
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0x808080);
            g.drawLine(15 * 5 + 4, 1, 15 * 5 + 4, 64);
        }

        int x1 = 16;
        if (rectsIntersect(cx, cy, cw, ch, x1, 64, 63, 32)) {
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0x808080);
            g.drawLine(x1, 64, x1 + 63, 64);
        }

        // Draw elapsed time
        if (rectsIntersect(cx, cy, cw, ch, 5 * 16 + 1, 3, 15, 7))
            drawNumber(g, elapsedTime, 5 * 16 + 1, 3);

        // Draw number of mines remaining
        if (rectsIntersect(cx, cy, cw, ch, 1, 3, 15, 7))
            drawNumber(g, minesLeft, 1, 3);

        // Draw cells
        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                int x = cellX(col);
                int y = cellY(row);
                drawSprite(this.cellsImage, g, x, y, 7, 7, 7 * cells[col][row], 0);
            }
        }

        // Draw cursor
        if (showCursor) {
            // The clip is narrowed to the 96x65 field, so the cursor rectangle cannot draw outside
            // it.
            g.setClip(0, 0, 96, 65);
            int x = cellX(cursorCol);
            int y = cellY(cursorRow);
            g.setColor(0xff0000);
            g.setStrokeStyle(Graphics.DOTTED);
            // drawRect covers width + 1 pixels, so the cursor spans 8x8. repaintCell therefore
            // repaints 8x8 rather than the 7x7 cell.
            g.drawRect(x, y, 7, 7);
        }
    }

    private final void drawNumber(Graphics g, int number, int x, int y) {
        // The first frame holds the hundreds digit, or frame 10 when the number is negative.
        // minesLeft goes below zero when more than ten flags are placed, so -3 draws frame 10,
        // then 0, then 3. Numbers of 1000 or more would ask for a frame past 9.
        drawSprite(this.numbersImage, g, x, y, 5, 7, 5 * (number >= 0 ? number / 100 : 10), 0);
        drawSprite(this.numbersImage, g, x + 5, y, 5, 7, 5 * ((Math.abs(number) / 10) % 10), 0);
        drawSprite(this.numbersImage, g, x + 10, y, 5, 7, 5 * (Math.abs(number) % 10), 0);
    }

    /**
     * Return true when rectangle *1 intersects *2, else false.
     * Rectangles just touching edges do intersect with each other.
     */
    private static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x2 > x1 + w1 || y2 > y1 + h1 || x1 > x2 + w2 || y1 > y2 + h2)
            return false;

        return true;
    }

    /**
     * Draw an indexed bitmap as a sprite.
     * Note: This code sets the clipping of the given graphics object.
     */
    private final void drawSprite(Image image, Graphics g, int x, int y, int width, int height, int sx, int sy) {
        // Set clipping to sprite size
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(x, y, width, height);

        // Draw the sprite sheet shifted so the wanted frame falls into the clip
        DirectUtils.getDirectGraphics( g ).drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT, 0);

        // Restore clipping
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }


    private static final int cellX(int col) {
        return col * 7 + 16;
    }

    private static final int cellY(int row) {
        return row * 7 + 1;
    }


    protected void keyPressed(int keyCode) {
    	// When the game is over, any key except the right soft key (-7) starts a new game, and
    	// that key is not acted on as a move.
    	if (gameOver && keyCode != -7) // right soft key
            newGame();
        else {
            // The old cursor cell is repainted before the move and the new one after, so the
            // dotted cursor is erased and redrawn.
            repaintCursor();

            switch (keyCode) {
                case -7: // right soft key
                    // The timer stops while the menu is shown. startTimer() on the next select
                    // restarts it without resetting elapsedTime.
                    timerRunning = false;
                    midlet.showMenu();
                    break;

                case -1: // up arrow
                case Canvas.KEY_NUM2:
                    moveUp();
                    break;
                case -2: // down arrow
                case Canvas.KEY_NUM8:
                    moveDown();
                    break;
                case -3: // left arrow
                case Canvas.KEY_NUM4:
                    moveLeft();
                    break;
                case -4: // right arrow
                case Canvas.KEY_NUM6:
                    moveRight();
                    break;

                case Canvas.KEY_NUM1:
                    moveUp();
                    moveLeft();
                    break;
                case Canvas.KEY_NUM3:
                    moveUp();
                    moveRight();
                    break;
                case Canvas.KEY_NUM7:
                    moveDown();
                    moveLeft();
                    break;
                case Canvas.KEY_NUM9:
                    moveDown();
                    moveRight();
                    break;

                case Canvas.KEY_NUM0: // Toggle flag on cell
                    toggleFlag();
                    break;
                case -5: // select key
                case Canvas.KEY_NUM5:
                    selectCell();
                    break;
                default: // a fire key that is reported through its game action
                    if (getGameAction(keyCode) == Canvas.FIRE)
                        selectCell();
                    break;
            }

            repaintCursor();
        }
    }

    final boolean isGameOver() {
        return gameOver;
    }

    /**
     * Uncover a cell.
     * Uncovering a mine ends the game.
     * Otherwise the cell is labeled with the count of neighboring mines,
     * and cells with a zero count also uncover all neighboring cells.
     */
    private final void revealCell(int col, int row) {
        // Is this cell a mine?
        if (!mines[col][row]) {
            // Count the mines around this cell
            byte count = 0;
            for (int x = col - 1; x <= col + 1; ++x)
                for (int y = row - 1; y <= row + 1; ++y)
                    if (x >= 0 && x < 9 && y >= 0 && y < 9 && mines[x][y])
                        ++count;
            // Use a label to show the count of attached mines
            cells[col][row] = count;

            repaintCell(col, row);

            // Automatically uncover neighbors if there's no attached mines
            if (count == 0)
                revealNeighbors(col, row);
        } else {
            // The hit mine gets its own icon. The other covered mines become 11 in selectCell.
            cells[col][row] = 12; // change the icon to show an armed mine
            gameOver = true;
        }
    }

    /**
     * Recursively reveal all covered neighbors around the given cell,
     * including diagonals.
     */
    private final void revealNeighbors(int col, int row) {
        for (int x = col - 1; x <= col + 1; ++x)
            for (int y = row - 1; y <= row + 1; ++y)
                if (x >= 0 && x < 9 && y >= 0 && y < 9 && cells[x][y] == 9)
                    revealCell(x, y);
    }

    /**
     * Toggle the flag on the cell.
     * The rules here are:
     * - For a covered cell, the cover is changed to the flag icon.
     * - For a flagged cell, the flag is removed and a cover is applied.
     * - The mine count updates according to the current number of flags.
     * - For an uncovered cell, nothing changes.
     */
    private final void toggleFlag() {
        if (cells[cursorCol][cursorRow] == 9) {
            cells[cursorCol][cursorRow] = 10; // flagged
            --minesLeft;
            // This is the same 15x7 region where paint draws minesLeft.
            repaint(1, 3, 15, 7);
        } else if (cells[cursorCol][cursorRow] == 10) {
            cells[cursorCol][cursorRow] = 9; // covered
            ++minesLeft;
            repaint(1, 3, 15, 7);
        }

        // The board is saved even when the cell was uncovered and nothing changed.
        saveBoard();
    }

    /*
     * initialize timer to 0 (if off) on first play action
     */
    public final void startTimer() {
        if (!timerRunning) {
            timerTicks = 0;
            timerRunning = true;
        }
    }

    private final void selectCell() {
        startTimer();

        /*
         * if not covered, rules are:
         * - count surrounding flags
         * - if the surrounding flags equals the number on the cell (e.g.
         * 3 neighbor mines and 3 neighbor flags),
         * uncover the entire neighborhood around the cell
         * - otherwise ignore
         */
        {
            System.err.println("doSelect start:" + cells[cursorCol][cursorRow]);
            try {
                byte cellStatus = cells[cursorCol][cursorRow];
                if (cellStatus == 9) // covered cell
                {
                    System.err.println("1");
                    revealCell(cursorCol, cursorRow);
                } else if (cellStatus < 9) { // a label denoting the number of neighbor mines
                    int flags = 0;
                    for (int col = cursorCol - 1; col <= cursorCol + 1; ++col) {
                        for (int row = cursorRow - 1; row <= cursorRow + 1; ++row) {
                            if (col >= 0 && col < 9 && row >= 0 && row < 9 && cells[col][row] == 10)
                                ++flags;
                        }
                    }
                    System.err.println("F:" + flags);
                    // If one of the counted flags is on a non-mine, revealNeighbors uncovers a
                    // real mine and the game ends.
                    if (flags == cellStatus) // as many flags around as the label says
                        revealNeighbors(cursorCol, cursorRow);
                }

                // The board is saved before the game-over check. deleteBoard() then drops the
                // record on a loss, and checkWin() drops it on a win, so a finished game is never
                // restored.
                saveBoard();

                // Check for game over
                if (isGameOver()) {
                    // Mark mines as uncovered
                    for (int col = 0; col < 9; ++col) {
                        for (int row = 0; row < 9; ++row) {
                            // Cell states seen here: 0-8 neighbour counts, 9 covered, 10 flagged,
                            // 11 revealed mine, 12 the mine that was hit, 13 wrong flag. Each
                            // value is a 7-pixel frame index into cells.png.
                            if (mines[col][row] && cells[col][row] == 9) // covered mine
                                cells[col][row] = 11; // icon - a mine is found
                            if (!mines[col][row] && cells[col][row] == 10) // non-mine and previous flag
                                cells[col][row] = 13; // icon - a non-mine area
                        }
                    }

                    timerRunning = false;
                    deleteBoard();
                    repaint();
                } else {
                    checkWin();
                }
            } catch (Exception er) {
                er.printStackTrace();
            } // end try

            System.err.println("doSelect End " + isGameOver());
        }
    }

    /**
     * Check whether the game is won
     */
    private void checkWin() {
        // Check uncovered cells
        for (int col = 0; col < 9; ++col)
            for (int row = 0; row < 9; ++row)
                if (!mines[col][row] && cells[col][row] >= 9) // a covered non-mine area
                    return;   // we don't have a mine-field winner yet

        // We got here -- the game is done
        // Make sure that all non-flagged mines are labeled with flags
        for (int col = 0; col < 9; ++col)
            for (int row = 0; row < 9; ++row)
                if (mines[col][row] && cells[col][row] == 9) { // mine(s) found ...
                    // The remaining mines get flags, and the counter is lowered with them, so it
                    // shows zero once the board is won.
                    cells[col][row] = 10; // a flag added
                    --minesLeft;          // mines --
                }

        gameOver = true;
        timerRunning = false;
        deleteBoard();
        repaint();

        // If new high score, save it
        int highScore = loadBestTime();
        System.err.println("MINESWEEPER." + elapsedTime + " highScore" + highScore);
        // loadBestTime() returns 999 when no record exists. Because the test is strict, a time of
        // 999 never counts as a new best.
        if (elapsedTime < highScore) {
            saveBestTime(elapsedTime);

            midlet.showNewHighScore();
        }
    }

    protected void keyRepeated(int keyCode) {
        // Holding a key repeats its action, so the cursor keeps moving while a direction key is
        // held.
        keyPressed(keyCode);
    }

    /**
     * Repaint the minefield area where the cell at [col][row] appears.
     */
    private final void repaintCell(int col, int row) {
        if (col >= 0 && row >= 0)
            repaint(cellX(col), cellY(row), 8, 8);
    }

    /**
     * Repaint the minefield area where the cursor is located.
     */
    private final void repaintCursor() {
        repaintCell(cursorCol, cursorRow);
    }

    /**
     * Decrement the cursor position, keeping the cursor in bounds.
     */
    private final void moveLeft() {
        if (--cursorCol < 0)
            cursorCol = 0;
    }

    /**
     * Increment the cursor position, keeping the cursor in bounds.
     */
    private final void moveRight() {
        if (++cursorCol >= 9)
            cursorCol = 8;
    }

    /**
     * Decrement the cursor position, keeping the cursor in bounds.
     */
    private final void moveUp() {
        if (--cursorRow < 0)
            cursorRow = 0;
    }

    /**
     * Increment the cursor position, keeping the cursor in bounds.
     */
    private final void moveDown() {
        if (++cursorRow >= 9)
            cursorRow = 8;
    }

    /**
     * Called every 100 ms to increment the timer
     */
    private final void tickTimer() {
        // Is the timer running?
        if (timerRunning) {
            // Has a second passed?
            if (++timerTicks >= 10) {
                timerTicks = 0;
                // Has the limit been reached?
                if (elapsedTime < 999) {
                    ++elapsedTime;
                    repaint(16 * 5 + 1, 3, 15, 7);
                }
            }
        }

    }


    /**
     * Game thread. Drives the timer.
     */
    public void run() {
        long ms = System.currentTimeMillis();

        while (gameThread != null) {
            tickTimer();

            // Sleep for 100 ms
            long elapsed = System.currentTimeMillis() - ms;
            if (elapsed < 100) {
                try {
                    Thread.sleep(100 - elapsed);
                } catch (InterruptedException ex) {
                    // Ignore
                }
            }
            ms = System.currentTimeMillis();
        }
    }


    /**
     * Returns null if not exists
     */
    static final byte[] loadRecord(String recordName) {
        RecordStore rs = null;
        RecordEnumeration re;
        byte[] record = null;

        try {
            rs = RecordStore.openRecordStore(recordName, false);
            re = rs.enumerateRecords(null, null, false);
            // Only the first record of the store is read. An absent store throws from
            // openRecordStore, and the method returns null.
            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                record = rs.getRecord(id);
            }
        } catch (RecordStoreException e) {
        } finally {
            if (rs != null)
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
        }

        return record;
    }


    private static final void deleteBoard() {
        try {
            RecordStore.deleteRecordStore("Board");
        } catch (RecordStoreException ex) {
        }
    }


    final boolean loadBoard() {
        byte[] rec = loadRecord("Board");
        if (rec != null && rec.length == 9 * 9 + 4) {
            decodeBoard(rec);
            return true;
        }
        return false;
    }


    /**
     * A saved board is 85 bytes: one byte per cell in column-major order (col * 9 + row), then
     * elapsedTime as four big-endian bytes. The mine-left count and the timer state are rebuilt
     * here rather than stored, so a restored game's timer resumes only on the next select.
     */
    private final void decodeBoard(byte[] rec) {
        // Re-init state variables

        minesLeft = 10;

        showCursor = true;

        timerRunning = false;

        for (int col = 0; col < 9; ++col)
            for (int row = 0; row < 9; ++row) {
                byte b = rec[col * 9 + row];
                cells[col][row] = (byte) (b / 2);
                mines[col][row] = (b % 2) == 1;
                if (cells[col][row] == 10) // recount the mines left
                    --minesLeft;
            }

        elapsedTime = readInt(rec, 9 * 9);
    }


    private final byte[] encodeBoard() {
        byte[] rec = new byte[9 * 9 + 4];

        for (int col = 0; col < 9; ++col)
            for (int row = 0; row < 9; ++row)
                rec[col * 9 + row] = (byte) (cells[col][row] * 2 + (mines[col][row] ? 1 : 0));

        writeInt(rec, 9 * 9, elapsedTime);

        return rec;
    }


    final boolean saveBoard() {
        return saveRecord("Board", encodeBoard());
    }


    static final boolean saveBestTime(int time) {
        byte[] rec = new byte[4];
        writeInt(rec, 0, time); // time represents the best time
        return saveRecord("BestTime", rec);
    }


    static final boolean saveRecord(String recordName, byte[] rec) {
        boolean success = false;
        RecordStore rs = null;
        RecordEnumeration re;
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs != null) {
                re = rs.enumerateRecords(null, null, false);
                // The store holds one record, which is overwritten in place. It is added only the
                // first time.
                if (re.hasNextElement()) {
                    int id = re.nextRecordId();
                    rs.setRecord(id, rec, 0, rec.length);
                } else {
                    rs.addRecord(rec, 0, rec.length);
                }
                success = true;
            }
        } catch (RecordStoreNotOpenException e) {
            success = false;
        } catch (RecordStoreNotFoundException e) {
            success = false;
        } catch (RecordStoreFullException e) {
            success = false;
        } catch (RecordStoreException e) {
            success = false;
        } finally {
            if (rs != null)
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
        }
        return success;
    }


    private static final void writeInt(byte[] b, int ofs, int x) {
        b[ofs + 0] = (byte) ((x >> 24) & 0xff);
        b[ofs + 1] = (byte) ((x >> 16) & 0xff);
        b[ofs + 2] = (byte) ((x >> 8) & 0xff);
        b[ofs + 3] = (byte) ((x >> 0) & 0xff);
    }


    private static final int readInt(byte[] b, int ofs) {
        // The & 0xff masks undo the sign extension of each byte. For example, 123 is stored as 00
        // 00 00 7B and reads back as 123.
        return ((b[ofs + 0] & 0xff) << 24) |
                ((b[ofs + 1] & 0xff) << 16) |
                ((b[ofs + 2] & 0xff) << 8) |
                (b[ofs + 3] & 0xff);
    }


    static final int loadBestTime() {
        byte[] rec = loadRecord("BestTime");
        int time = 999;

        if (rec != null && rec.length == 4)
            time = readInt(rec, 0);

        return time;
    }


	public void commandAction(Command cmd, Displayable s) {
	}

}//class
