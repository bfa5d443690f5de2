import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One game of FindIt: a target letter is shown above a grid of letters, and the player moves a
 * frame to the one cell that holds it and presses FIRE, as many times as the time allows.
 */
public final class Game extends FullCanvas implements Runnable {
    private static final int ROWS = 4;
    private static final int COLUMNS = 5;
    private static final int CELL = 20; // Cell size in pixels
    private static final int GRID_X = 14; // Left of the grid
    private static final int GRID_Y = 28; // Top of the grid
    private FindIt midlet;
    private Image buffer; // Canvas double buffer
    private Random random = new Random();
    private char[] cells = new char[ROWS * COLUMNS]; // Grid letters, row by row
    private char target; // Letter to find
    private int targetCell; // Cell holding the target
    private int selectedCell; // Cell under the frame
    private int score;
    private int timeLeft; // Seconds left
    
    /**
     * Class Constructor
     * 
     * @param midlet
     */
    public Game(FindIt midlet) {
        this.midlet = midlet;
        buffer = Image.createImage(getWidth(), getHeight());
    }
    
    /**
     * @return Returns the score of the game being played or just ended.
     */
    public final int getScore() {
        return score;
    }
    
    /**
     * Starts a new game: score 0, 30 seconds, and the clock running
     */
    public final void start() {
        score = 0;
        timeLeft = 30;
        selectedCell = 0;
        newRound();
        new Thread(this).start();
    }
    
    /**
     * Chooses a new target and fills the grid, with the target in one random cell only
     */
    private void newRound() {
        target = (char) ('A' + random.nextInt(26));
        targetCell = random.nextInt(cells.length);
        for (int i = 0; i < cells.length; i++) {
            // 25 letters, skipping the target
            char letter = (char) ('A' + random.nextInt(25));
            cells[i] = (letter >= target) ? (char) (letter + 1) : letter;
        }
        cells[targetCell] = target;
        draw();
    }
    
    /**
     * Paint - draws the buffer
     * 
     * @param g
     */
    public final void paint(Graphics g) {
        g.drawImage(buffer, this.getWidth() / 2, this.getHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);
    }
    
    /**
     * Draws the target, the grid, the frame, the score and the time left
     */
    private synchronized void draw() {
        Graphics g = buffer.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("Find: " + target, 64, 20, Graphics.BASELINE | Graphics.HCENTER);
        for (int i = 0; i < cells.length; i++) {
            int x = GRID_X + (i % COLUMNS) * CELL;
            int y = GRID_Y + (i / COLUMNS) * CELL;
            g.drawString("" + cells[i], x + CELL / 2, y + CELL - 4, Graphics.BASELINE
                    | Graphics.HCENTER);
        }
        g.setColor(255, 220, 0);
        g.drawRect(GRID_X + (selectedCell % COLUMNS) * CELL,
                GRID_Y + (selectedCell / COLUMNS) * CELL, CELL - 1, CELL - 1);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Score " + score, 4, 125, Graphics.BASELINE | Graphics.LEFT);
        g.drawString("Time " + timeLeft, 124, 125, Graphics.BASELINE | Graphics.RIGHT);
        repaint();
    }
    
    /**
     * Handles key pressed events: the arrows move the frame, FIRE picks the cell
     * 
     * @param keyCode
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                if (selectedCell >= COLUMNS) {
                    selectedCell -= COLUMNS;
                }
                break;
            case DOWN:
                if (selectedCell < cells.length - COLUMNS) {
                    selectedCell += COLUMNS;
                }
                break;
            case LEFT:
                if (selectedCell % COLUMNS > 0) {
                    selectedCell--;
                }
                break;
            case RIGHT:
                if (selectedCell % COLUMNS < COLUMNS - 1) {
                    selectedCell++;
                }
                break;
            case FIRE:
                if (selectedCell == targetCell) {
                    score += 10;
                    newRound();
                }
                break;
        }
        draw();
    }
    
    /**
     * Implementation of Runnable: the clock, counting down once a second until the game ends
     */
    public final void run() {
        while (timeLeft > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            timeLeft--;
            draw();
        }
        midlet.endGame();
    }
}
