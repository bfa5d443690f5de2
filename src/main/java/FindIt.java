import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts. It shows FindItCanvas, starts the game and plays the music: track 0
 * is the menu's, track 1 the game's.
 */
public final class FindIt extends MIDlet {
    private static final String[] MUSIC = {"/menu.mid", "/juego.mid"}; // Resource of each track
    private Player[] players = new Player[MUSIC.length]; // Made once per track, on first play
    private FindItCanvas canvas;
    private Game game;
    
    /**
     * Shows the splash and then the menu on the first start; a start after a pause goes on
     */
    protected final void startApp() {
        if (canvas == null) {
            canvas = new FindItCanvas(this);
            game = new Game(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.showSplash();
        }
    }
    
    /**
     * Pauses the MIDlet
     */
    protected final void pauseApp() {
    }
    
    /**
     * Stops the music and ends the MIDlet
     * 
     * @param unconditional
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        for (int i = 0; i < players.length; i++) {
            stopMusic(i);
        }
        notifyDestroyed();
    }
    
    /**
     * Plays a track in a loop while the sound is on
     * 
     * @param track
     */
    public final void playMusic(int track) {
        if (!canvas.isSoundOn()) {
            return;
        }
        try {
            if (players[track] == null) {
                players[track] = Manager.createPlayer(getClass().getResourceAsStream(MUSIC[track]),
                        "audio/midi");
                players[track].setLoopCount(-1);
            }
            players[track].start();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stops a track
     * 
     * @param track
     */
    public final void stopMusic(int track) {
        if (players[track] != null) {
            try {
                players[track].stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * @return Returns the game being played or just ended.
     */
    public final Game getGame() {
        return game;
    }
    
    /**
     * Starts a new game with the game music
     */
    public final void startGame() {
        stopMusic(0);
        Display.getDisplay(this).setCurrent(game);
        game.start();
        playMusic(1);
    }
    
    /**
     * Called by the game when its time runs out: shows the name entry with the score
     */
    public final void endGame() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showNameEntry();
    }
}
