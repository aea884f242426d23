import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Minesweeper extends MIDlet implements CommandListener {
    // The one game screen
    GameScreen gameScreen = null;

    // The menu shown by the right soft key
    private List menu = null;

    protected void startApp() {
        // GameScreen restores a saved game itself
        if (gameScreen == null)
            gameScreen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            // The timer thread's run loop ends when gameThread is null
            gameScreen.gameThread = null;
            // Keep the time since the last move of a game in progress
            if (!gameScreen.isGameOver())
                gameScreen.saveBoard();
        }
    }

    /**
     * Called by GameScreen on the right soft key. The timer is already stopped; it goes on at the
     * next uncover.
     */
    final void showMenu() {
        if (menu == null) {
            menu = new List("Minesweeper", List.IMPLICIT);
            menu.append("Continue", null);
            menu.append("New game", null);
            menu.append("Exit", null);
            menu.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(menu);
    }

    /**
     * Called by GameScreen after a win that beats the stored best time.
     */
    final void showNewHighScore() {
        Alert alert = new Alert("New best time", "Best time: " + GameScreen.loadBestTime() + " s", null,
                AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, gameScreen);
    }

    public void commandAction(Command cmd, Displayable s) {
        switch (menu.getSelectedIndex()) {
            case 1: // New game
                gameScreen.newGame();
                break;
            case 2: // Exit
                destroyApp(true);
                notifyDestroyed();
                return;
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }
}
