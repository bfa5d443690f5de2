/*
 * Draws the splash, main menu, instructions, credits, ranking and high-score name-entry screens
 * into an off-screen image, and paint only copies that image to the full-screen canvas. The screen
 * methods set the five screen flags, redraw the buffer and force an immediate repaint with
 * serviceRepaints; keyPressed reads those flags to choose a key handler. Name entry is multi-tap:
 * a digit key picks a letter, pressing it again cycles letters, and the run thread started by
 * showNameEntry sets repeatPending after a pause so the same key starts the next slot. Pressing #
 * calls saveRanking, which reloads the record store "findit" into the ranking Vector, inserts the
 * new name and score, rewrites the store and shows the ranking.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class FindItCanvas extends FullCanvas implements Runnable {
    private FindIt midlet;
    /**
     * Slot 0 is scratch space that the splash, instructions and credits screens reload each time;
     * slots 1 to 4 hold the menu background, cursor frame, sound mark and options image, loaded
     * once by showMenu and then kept.
     */
    private Image[] images = new Image[5];
    private Image buffer; // Canvas double buffer
    private boolean menuActive; // Indicates if the menu is active or not
    private boolean instructionsActive; // Indicates if the instructions is active or not
    private boolean creditsActive; // Indicates if the credits is active or not
    private boolean rankingActive; // Indicates if the ranking is active or not
    private boolean nameEntryActive; // Indicates if the name entry is active or not
    /**
     * Highlighted main-menu row, kept in 0..5 by handleMenuKey, which wraps at both ends.
     */
    private int selectedItem;
    /**
     * Flipped by menu row 4; showMenu reads it to place the sound mark.
     */
    private boolean soundOn;
    private int nameCursor; // Name enry cursor
    private char[] nameChars; // Name char array
    private int lastKey; // Last key pressed(for repeat)
    private int letterIndex; // Current letter(during repeat)
    /**
     * Written by handleNameInput on the key thread and read by run on the background thread to
     * measure the pause since the last key.
     */
    private long lastKeyTime = 0; //Time a key was pressed
    /**
     * Only run writes and reads this value.
     */
    private long currentTime = 0; // For control repeat
    /**
     * Set by run once a key pause passes; handleNameInput clears it on every letter key, and while
     * it is set a repeat of the same key opens a new slot instead of cycling.
     */
    private boolean repeatPending = false; // Indicate if letter can change
    /**
     * Holds alternating entries: even indices are name Strings and odd indices are their Integer
     * scores, so pair k is at 2k and 2k+1.
     */
    private Vector ranking;
    /**
     * @return Returns true if the sound is on.
     */
    public final boolean isSoundOn() {
        return soundOn;
    }
    
    /**
     * Class Constructor
     * 
     * @param midlet
     */
    public FindItCanvas(FindIt midlet) {
        ranking = new Vector();
        this.midlet = midlet;
        // The buffer is created once at canvas size, and every screen draws into it through
        // buffer.getGraphics().
        buffer = Image.createImage(getWidth(), getHeight());
        menuActive = false;
        selectedItem = 0;
        instructionsActive = false;
        creditsActive = false;
        rankingActive = false;
        nameEntryActive = false;
        this.soundOn = true;
        // Ten slots, all spaces; a nameCursor of -1 means nothing has been typed yet, so the first
        // letter key moves the cursor to slot 0.
        nameChars = new char[10];
        for (int i = 0; i < nameChars.length; i++) {
            nameChars[i] = ' ';
        }
        nameCursor = -1;
        letterIndex = 0;
    }
    
    /**
     * Paint - draws the buffer
     * 
     * @param g
     */
    public final void paint(Graphics g) {
        try {
            // All drawing happens in the buffer before repaint is called, so paint only has to
            // blit it; any exception from the draw is swallowed and the frame is skipped.
            g.drawImage(buffer, this.getWidth() / 2, this.getHeight() / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
        } catch (Exception e) {
        }
    }
    
    /**
     * Draws main menu
     */
    public final void showMenu() {
        // Music is started each time the menu is drawn, including redraws caused by moving the
        // cursor.
        midlet.playMusic(0);
        // Clearing the other flags makes keyPressed route the next keys only to handleMenuKey.
        creditsActive = instructionsActive = rankingActive = nameEntryActive = false;
        menuActive = true;
        Graphics g = buffer.getGraphics();
        int x = 0, y = 0;
        g.setColor(110, 24, 61);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The lazy loads keep images[1] to images[4] across calls, so cursor moves redraw from
        // memory instead of reloading the resources.
        if (images[1] == null) {
            try {
                images[1] = Image.createImage("/fondo.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (images[4] == null) {
            try {
                images[4] = Image.createImage("/opciones.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        g.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[4], 64, 74, Graphics.VCENTER | Graphics.HCENTER);
        // marco items
        switch (this.selectedItem) {
            case 0:
                x = 35;
                y = 36;
                break;
            case 1:
                x = 10;
                y = 51;
                break;
            case 2:
                x = 27;
                y = 66;
                break;
            case 3:
                x = 25;
                y = 81;
                break;
            case 4:
                x = 11;
                y = 96;
                break;
            case 5:
                x = 35;
                y = 111;
                break;
        }
        if (images[2] == null) {
            try {
                images[2] = Image.createImage("/Cursor1.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        g.drawImage(images[2], x, y, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(images[2], x, y, Graphics.VCENTER | Graphics.HCENTER);
        // the X mark sits at a different position depending on the sound state
        if (images[3] == null) {
            try {
                images[3] = Image.createImage("/X.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The sound mark sits at x 75 when sound is on and at x 98 when it is off, on the same row
        // (y 96) as the sound option, menu item 4.
        if (this.isSoundOn()) {
            g.drawImage(images[3], 75, 96, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            g.drawImage(images[3], 98, 96, Graphics.VCENTER | Graphics.HCENTER);
        }
        // serviceRepaints blocks until paint has run, so the new menu is on screen before this
        // method returns; the other screens use the same pair of calls.
        repaint();
        serviceRepaints();
        // Both calls only ask the VM to collect garbage, freeing images that slot 0 or an earlier
        // screen has dropped.
        System.gc();
        Runtime.getRuntime().gc();
    }
    
    /**
     * Draws splash screen
     */
    public final void showSplash() {
        // The splash draws into the same buffer as every other screen and uses images[0] as
        // scratch, overwriting it for each logo.
        Graphics g = buffer.getGraphics();
        g.setColor(68, 83, 101);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        try {
            images[0] = Image.createImage("/kit.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        g.drawImage(images[0], this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
                | Graphics.HCENTER);
        // The forced repaint must come before the sleep, otherwise the logo would not be shown
        // until after the calling thread wakes up.
        repaint();
        serviceRepaints();
        try {
            // Blocks the calling thread for three seconds; with the second pause below, the splash
            // takes about six seconds before the menu appears.
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        g.setColor(68, 83, 101);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        try {
            images[0] = Image.createImage("/mini_kit.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The two small logos sit side by side 30 pixels above centre, one shifted 40 pixels left
        // and the other 20 pixels right.
        g.drawImage(images[0], this.getWidth() / 2 - 40, this.getHeight() / 2 - 30, Graphics.VCENTER
                | Graphics.HCENTER);
        try {
            images[0] = Image.createImage("/mini_kitmaker.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        g.drawImage(images[0], this.getWidth() / 2 + 20, this.getHeight() / 2 - 30, Graphics.VCENTER
                | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("www.gamestudio.example", this.getWidth() / 2, this.getHeight() / 2 + 30,
                Graphics.BASELINE | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("info@gamestudio.example", this.getWidth() / 2, this.getHeight() / 2 + 45,
                Graphics.BASELINE | Graphics.HCENTER);
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // showMenu resets the other screen flags and redraws the whole buffer, replacing the white
        // fill.
        menuActive = true;
        this.showMenu();
    }
    
    /**
     * Draws instructions screen
     */
    private void showInstructions() {
        // Only instructionsActive stays set, so keyPressed sends keys to handleBackKey.
        creditsActive = false;
        nameEntryActive = false;
        instructionsActive = true;
        menuActive = false;
        rankingActive = false;
        Graphics g = buffer.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        try {
            // Loaded into the scratch slot on every visit, unlike the menu images, which are
            // cached.
            images[0] = Image.createImage("/Instrucciones.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The hint names the * key because handleBackKey reacts to that key alone.
        g.drawString("Exit (*)", 2, 125, Graphics.BASELINE | Graphics.LEFT);
        repaint();
        serviceRepaints();
    }
    
    /**
     * Draws credits screen
     */
    private void showCredits() {
        // Only creditsActive stays set, so keyPressed routes keys to handleBackKey.
        creditsActive = true;
        nameEntryActive = false;
        instructionsActive = false;
        menuActive = false;
        rankingActive = false;
        
        Graphics g = buffer.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        try {
            // Reloaded into the scratch slot each time the credits are shown.
            images[0] = Image.createImage("/creditos.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Exit (*)", 4, 125, Graphics.BASELINE | Graphics.LEFT);
        repaint();
        serviceRepaints();
    }
    
    /**
     * Handles key pressed events
     * 
     * @param keyCode
     */
    public final void keyPressed(int keyCode) {
        // The checks are not exclusive and each one reads the flags after the previous handler
        // ran, so one key can reach two handlers; for example # in name entry saves, showRanking
        // sets rankingActive, and handleBackKey then also receives # and ignores it because it
        // acts only on *.
        if (menuActive) {
            handleMenuKey(keyCode);
        }
        if (nameEntryActive) {
            handleNameInput(keyCode);
        }
        if ((instructionsActive) || (creditsActive) || (rankingActive)) {
            handleBackKey(keyCode);
        }
    }
    
    /**
     * Handles key pressed events during name entry
     * 
     * @param keyCode
     */
    private void handleNameInput(final int keyCode) {
        // # ends name entry; saveRanking stores the name with the current game score and then
        // switches to the ranking screen.
        if (keyCode == Canvas.KEY_POUND) {
            saveRanking();
            return;
        }
        // * clears the current slot and the caret after it, then steps back one slot, to -1 when
        // the first slot is cleared, so the next key starts a new letter in the freed slot.
        if (keyCode == Canvas.KEY_STAR) {
            if (nameCursor >= 0) {
                nameChars[nameCursor] = ' ';
                if (nameCursor < 9) {
                    nameChars[nameCursor + 1] = ' ';
                }
                nameCursor--;
                // Resetting lastKey means the next digit, even a repeat of the one just used, is
                // treated as a new key and fills a fresh slot instead of cycling the erased one.
                lastKey = 0;
                drawNameField();
            }
        } else {
            // The name has slots 0..9; once nameCursor reaches 9, letter keys are ignored and only
            // * and # still act.
            if (nameCursor < 9) {
                // The timestamp is taken for any key that reaches here, including keys with no
                // case below, so such keys also restart the pause that run measures.
                lastKeyTime = System.currentTimeMillis();
                switch (keyCode) {
                    // Key 1 always opens a new slot holding a space, which separates words in the
                    // name.
                    case Canvas.KEY_NUM1:
                        nameCursor++;
                        lastKey = Canvas.KEY_NUM1;
                        letterIndex = 1;
                        nameChars[nameCursor] = ' ';
                        repeatPending = false;
                        break;
                    // A different key, or the same key after run has set repeatPending, moves to
                    // the next slot at letter 1; a quick repeat cycles the letter in place.
                    // Example: pressing 2 three times quickly gives A, B, C in one slot, and a
                    // fourth press gives A again; pressing 2, pausing over a second, then 2 gives
                    // "AA". Keys 3 to 9 follow the same pattern with their own letters.
                    case Canvas.KEY_NUM2:
                        if (lastKey != Canvas.KEY_NUM2) {
                            lastKey = Canvas.KEY_NUM2;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM2;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                // A letterIndex of 0 only occurs after the last letter of the key
                                // was shown, so this branch wraps the cycle back to the first
                                // letter.
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else {
                                    letterIndex = 3;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'A';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'B';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'C';
                                // Resetting to 0 after the third letter lets the next quick press
                                // of the same key wrap back to A.
                                letterIndex = 0;
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM3:
                        if (lastKey != Canvas.KEY_NUM3) {
                            lastKey = Canvas.KEY_NUM3;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM3;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else {
                                    letterIndex = 3;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'D';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'E';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'F';
                                letterIndex = 0;
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM4:
                        if (lastKey != Canvas.KEY_NUM4) {
                            lastKey = Canvas.KEY_NUM4;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM4;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else {
                                    letterIndex = 3;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'G';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'H';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'I';
                                letterIndex = 0;
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        if (lastKey != Canvas.KEY_NUM5) {
                            lastKey = Canvas.KEY_NUM5;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM5;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else {
                                    letterIndex = 3;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'J';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'K';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'L';
                                letterIndex = 0;
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM6:
                        if (lastKey != Canvas.KEY_NUM6) {
                            lastKey = Canvas.KEY_NUM6;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM6;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else {
                                    letterIndex = 3;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'M';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'N';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'O';
                                letterIndex = 0;
                                break;
                        }
                        break;
                    // Key 7 carries four letters, so its cycle counts up to 4 before wrapping.
                    case Canvas.KEY_NUM7:
                        if (lastKey != Canvas.KEY_NUM7) {
                            lastKey = Canvas.KEY_NUM7;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM7;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else if (letterIndex == 2) {
                                    letterIndex = 3;
                                } else {
                                    letterIndex = 4;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'P';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'Q';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'R';
                                break;
                            case 4:
                                nameChars[nameCursor] = 'S';
                                // Only the fourth letter resets letterIndex for this key, since
                                // three letters precede it.
                                letterIndex = 0;
                                break;
                        }
                        break;
                    case Canvas.KEY_NUM8:
                        if (lastKey != Canvas.KEY_NUM8) {
                            lastKey = Canvas.KEY_NUM8;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM8;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else {
                                    letterIndex = 3;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'T';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'U';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'V';
                                letterIndex = 0;
                                break;
                        }
                        break;
                    // Key 9 also carries four letters and wraps after Z.
                    case Canvas.KEY_NUM9:
                        if (lastKey != Canvas.KEY_NUM9) {
                            lastKey = Canvas.KEY_NUM9;
                            letterIndex = 1;
                            nameCursor++;
                            repeatPending = false;
                        } else {
                            if (repeatPending) {
                                lastKey = Canvas.KEY_NUM9;
                                letterIndex = 1;
                                nameCursor++;
                                repeatPending = false;
                            } else {
                                repeatPending = false;
                                if (letterIndex == 0) {
                                    letterIndex = 1;
                                } else if (letterIndex == 1) {
                                    letterIndex = 2;
                                } else if (letterIndex == 2) {
                                    letterIndex = 3;
                                } else {
                                    letterIndex = 4;
                                }
                            }
                        }
                        switch (letterIndex) {
                            case 1:
                                nameChars[nameCursor] = 'W';
                                break;
                            case 2:
                                nameChars[nameCursor] = 'X';
                                break;
                            case 3:
                                nameChars[nameCursor] = 'Y';
                                break;
                            case 4:
                                nameChars[nameCursor] = 'Z';
                                letterIndex = 0;
                                break;
                        }
                        break;
                }
                // Redraws the name row with the caret after the current slot; this runs for every
                // non-* key while slots remain, even keys with no case.
                drawNameField();
            }
        }
    }
    
    /**
     * Save the ranking to record store
     */
    private void saveRanking() {
        // Reloading first makes the insert below work against the stored entries in the order
        // RankingComparator produces, not against a list left over from an earlier screen.
        loadRanking();
        boolean buscandoPuesto = true;
        // si hay menos de 5 registros lo agrego sin más
        if (ranking.size() < 9) {
            String nombre = "";
            for (int x = 0; x < 10; x++) {
                nombre += nameChars[x];
            }
            // drawNameField keeps the caret as an underscore inside nameChars, so it is turned
            // back into a space before the name is stored.
            nombre = nombre.replace('_', ' ');
            ranking.insertElementAt(nombre, 0);
            ranking.insertElementAt(new Integer(midlet.getGame().getScore()), 1);
        } else {
            // Only odd indices are visited, since those hold scores. The first stored score that
            // the new score beats marks the insertion point, and clearing buscandoPuesto stops the
            // scan so the pair is added only once. If no score is beaten, nothing is added.
            for (int i = 1; (i < ranking.size()) && (buscandoPuesto); i += 2) {
                int puntaje = (Integer) ranking.elementAt(i);
                if (midlet.getGame().getScore() > puntaje) {
                    // i debe estar en el puesto "i" y los demás desplazarse
                    buscandoPuesto = false;
                    // Inserting the score at i - 1 and then the name at the same index leaves the
                    // name at i - 1 and the score at i, ahead of the beaten pair. Example: stored
                    // scores 80 at index 1 and 40 at index 3 with a new score of 50; the scan
                    // stops at i = 3, and the new pair lands at indices 2 and 3 while the old 40
                    // pair moves to 4 and 5.
                    ranking.insertElementAt(new Integer(midlet.getGame().getScore()), i - 1);
                    String nombre = "";
                    for (int x = 0; x < 10; x++) {
                        nombre += nameChars[x];
                    }
                    nombre = nombre.replace('_', ' ');
                    ranking.insertElementAt(nombre, i - 1);
                }
            }
        }
        // borro y salvo únicamente los 5 mejores
        try {
            // The store is deleted and recreated so it ends up holding only the records written
            // below; loadRanking opened it with create set to true and closed it again, so it
            // exists and is closed when the delete runs.
            RecordStore.deleteRecordStore("findit");
            RecordStore rs = RecordStore.openRecordStore("findit", true);
            byte buffer[] = null;
            ByteArrayOutputStream barrayOutputStream = null;
            DataOutputStream outDataStream = null;
            boolean stream = false;
            String nombre = null;
            int puntaje = 0;
            // Only even indices 0, 2, 4, 6 and 8 are visited, so at most five pairs are written;
            // with twelve elements, the pair at indices 10 and 11 is dropped from the store.
            for (int i = 0; i < ranking.size() && i < 9; i += 2) {
                stream = true;
                barrayOutputStream = new ByteArrayOutputStream();
                outDataStream = new DataOutputStream(barrayOutputStream);
                // An element is cast to String and its score unboxed only if the name slot holds a
                // value.
                if (ranking.elementAt(i) != null) {
                    nombre = (String) ranking.elementAt(i);
                    puntaje = (Integer) ranking.elementAt(i + 1);
                    // un stream por puntaje+nombre
                    outDataStream.writeUTF(nombre);
                    outDataStream.writeInt(puntaje);
                    outDataStream.flush();
                    buffer = barrayOutputStream.toByteArray();
                    rs.addRecord(buffer, 0, buffer.length);
                }
            }
            // Only the streams from the last pair written are closed here.
            if (stream) {
                barrayOutputStream.close();
                outDataStream.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resets the name-entry state so the next showNameEntry starts from an empty name;
        // showRanking then clears nameEntryActive, which ends the loop in run.
        nameChars = new char[10];
        for (int i = 0; i < nameChars.length; i++) {
            nameChars[i] = ' ';
        }
        nameCursor = -1;
        letterIndex = 0;
        lastKey = 0;
        showRanking();
    }
    
    /**
     * Loads data from the record store to the ranking vector
     */
    private void loadRanking() {
        // A fresh Vector replaces any earlier contents, so a failed load leaves only the pairs
        // read before the failure.
        ranking = new Vector();
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            // Open a new record store would store high scores
            rs = RecordStore.openRecordStore("findit", true);
            ByteArrayInputStream barrayInputStream = null;
            DataInputStream inputDataStream = null;
            boolean stream = false;
            // Records come back in the order that RankingComparator defines, and the enumeration
            // is kept in step with changes to the store.
            re = rs.enumerateRecords(null, new RankingComparator(), true);
            System.out.println(rs.getNumRecords());
            
            // The loop runs from 1 to numRecords, reading each record exactly once; with three
            // records it runs for i = 1, 2, 3.
            int tamanio = re.numRecords() + 1;
            byte[] buffer;
            String nombre = null;
            Integer puntaje = null;
            for (int i = 1; i < tamanio; i++) {
                stream = true;
                buffer = re.nextRecord();
                barrayInputStream = new ByteArrayInputStream(buffer);
                inputDataStream = new DataInputStream(barrayInputStream);
                nombre = inputDataStream.readUTF();
                puntaje = new Integer(inputDataStream.readInt());
                // Entries whose score is zero or less are read but not added to the list.
                if (puntaje.intValue() > 0) {
                    ranking.addElement(nombre);
                    ranking.addElement(puntaje);
                }
                inputDataStream.reset();
            }
            if (stream) {
                barrayInputStream.close();
                inputDataStream.close();
            }
            rs.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Update the name field char array
     */
    private void drawNameField() {
        Graphics g = buffer.getGraphics();
        g.setColor(0, 0, 0);
        // Only the name band from y 95 to 115 is cleared, so the labels drawn by showNameEntry
        // stay in place.
        g.fillRect(0, 95, this.getWidth(), 20);
        g.setColor(255, 255, 255);
        String nombre = "";
        // The caret is written into the slot after the cursor; with nameCursor at -1 it appears in
        // slot 0, and at 9 no caret is drawn because no slot is left.
        if (nameCursor < 9) {
            nameChars[nameCursor + 1] = '_';
        }
        for (int i = 0; i < 10; i++) {
            nombre += nameChars[i];
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(nombre, this.getWidth() / 2, 105, Graphics.BASELINE | Graphics.HCENTER);
        repaint();
        serviceRepaints();
    }
    
    /**
     * Handles key pressed events when in main menu
     * 
     * @param keyCode
     */
    private void handleMenuKey(int keyCode) {
        // getGameAction maps the device keys to UP, DOWN and FIRE, so either arrow keys or their
        // mapped digit keys move the selection.
        switch (getGameAction(keyCode)) {
            case UP:
                // Moving up from row 0 wraps to row 5, and moving down from row 5 wraps to row 0,
                // so selectedItem never leaves 0..5.
                if (selectedItem == 0) {
                    selectedItem = 5;
                } else {
                    selectedItem--;
                }
                showMenu();
                break;
            case DOWN:
                if (selectedItem == 5) {
                    selectedItem = 0;
                } else {
                    selectedItem++;
                }
                showMenu();
                break;
            case FIRE:
                // Row 0 starts the game, row 1 shows the instructions, row 2 the ranking, row 3
                // the credits, row 4 toggles sound and row 5 ends the MIDlet.
                switch (selectedItem) {
                    case 0:
                        midlet.startGame();
                        break;
                    case 1:
                        menuActive = false;
                        instructionsActive = true;
                        creditsActive = false;
                        rankingActive = false;
                        showInstructions();
                        break;
                    case 2:
                        showRanking();
                        break;
                    case 3:
                        menuActive = false;
                        instructionsActive = false;
                        creditsActive = true;
                        rankingActive = false;
                        showCredits();
                        break;
                    case 4:
                        // The toggle starts or stops the music, then redraws the menu so the sound
                        // mark moves.
                        this.soundOn = !isSoundOn();
                        if (this.isSoundOn()) {
                            midlet.playMusic(0);
                        } else {
                            midlet.stopMusic(0);
                        }
                        showMenu();
                        break;
                    case 5:
                        try {
                            // Passes true so the MIDlet is destroyed unconditionally; a
                            // state-change exception is printed and the menu stays active.
                            midlet.destroyApp(true);
                        } catch (MIDletStateChangeException ex) {
                            ex.printStackTrace();
                        }
                }
        }
    }
    
    /**
     * Handles back key on the instructions, credits and ranking screens
     * 
     * @param keyCode
     */
    private void handleBackKey(int keyCode) {
        // Only * leaves these screens; showMenu then clears every flag except menuActive, so the
        // instructions flag set here does not stay set.
        if (keyCode == Canvas.KEY_STAR) {
            creditsActive = false;
            rankingActive = false;
            instructionsActive = true;
            menuActive = true;
            showMenu();
        }
    }
    
    /**
     * Shows name entry screen
     */
    public final void showNameEntry() {
        // nameEntryActive must be set before the thread starts, because run exits at once when it
        // reads false; each call starts a new thread.
        creditsActive = false;
        rankingActive = false;
        nameEntryActive = true;
        instructionsActive = false;
        menuActive = false;
        new Thread(this).start();
        midlet.stopMusic(1);
        Graphics g = buffer.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("ENTER TO THE RANKING", this.getWidth() / 2, 15, Graphics.BASELINE
                | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Save (#)", 122, 125, Graphics.BASELINE | Graphics.RIGHT);
        g.drawString("Erase (*)", 4, 125, Graphics.BASELINE | Graphics.LEFT);
        g.drawString("Score", this.getWidth() / 2, 45, Graphics.BASELINE | Graphics.HCENTER);
        // The score shown comes from the current game, the same value that saveRanking will store.
        g.drawString("" + midlet.getGame().getScore(), this.getWidth() / 2, 65, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("Name", this.getWidth() / 2, 85, Graphics.BASELINE | Graphics.HCENTER);
        repaint();
        serviceRepaints();
        // Draws the empty name row with the caret in slot 0 after the static labels are on screen.
        drawNameField();
    }
    
    /**
     * Shows ranking
     */
    public final void showRanking() {
        // Only rankingActive stays set, so * returns to the menu through handleBackKey.
        creditsActive = false;
        nameEntryActive = false;
        instructionsActive = false;
        menuActive = false;
        rankingActive = true;
        // The list is reloaded from the record store on every visit, so it shows what was last
        // written.
        this.loadRanking();
        Graphics g = buffer.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("RANKING", 64, 20, Graphics.BASELINE | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Exit (*)", 4, 125, Graphics.BASELINE | Graphics.LEFT);
        // At most three pairs are drawn, at indices 0, 2 and 4; rows sit at y 40 + i * 10, so i =
        // 2 draws at y 60, with the name left-aligned at x 10 and the score right-aligned at x
        // 118.
        for (int i = 0; i < ranking.size() && i < 6; i += 2) {
            // Pairs with a score of zero or less are skipped, leaving their row empty.
            if (((Integer) ranking.elementAt(i + 1)).intValue() > 0) {
                g.drawString((String) ranking.elementAt(i), 10, 40 + i * 10, Graphics.BASELINE
                        | Graphics.LEFT);
                g.drawString("" + ((Integer) ranking.elementAt(i + 1)).intValue(), 118,
                        40 + i * 10, Graphics.BASELINE | Graphics.RIGHT);
            }
        }
        repaint();
        serviceRepaints();
    }
    
    /**
     * Implementation of Runnable
     */
    public final void run() {
        // The loop ends once nameEntryActive turns false, which happens when the ranking or menu
        // screen is shown.
        while (nameEntryActive) {
            try {
                Thread.sleep(1000);
                currentTime = System.currentTimeMillis();
                // The check runs only once per second, so the pause that ends a letter is
                // effectively between one and two seconds; after a 1.5-second wait, for example,
                // the same key may either cycle the letter or open a new slot, depending on when
                // the check runs.
                if ((currentTime - lastKeyTime) > 1000) {
                    repeatPending = true;
                    System.out.println("repetir " + repeatPending);
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}
