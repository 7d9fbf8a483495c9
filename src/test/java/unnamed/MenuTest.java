/*
 * Takes the MIDlet's first run in one emulator through the language screen, loading, the code
 * screen, the menu, the help page and quitting, checking reflected fields and record stores after
 * each key. All tests share that one running canvas and its record stores, so each one starts
 * where the one before it stopped. The a_ to f_ prefixes with NAME_ASCENDING fix that order, so a
 * test run alone does not find the state it expects. Phone paces every key by the frame time in
 * settings[5].
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2 to 6 and 16, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Opens store devilsfatincubation plus index without creating it, and reads the first four
     * bytes of record 1 as a big-endian int, e.g. bytes 0, 0, 0, 60 give 60; if the store does not
     * exist, openRecordStore throws.
     */
    static int record(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("devilsfatincubation" + index, false);
        int value = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return value;
    }

    /** Job 2: the highlight wraps both ways, fire picks the Spanish file. */
    @Test
    public void a_languageChoice() throws Exception {
        Phone.start();
        Phone.waitFor("language screen", () -> Phone.num("phase") == 3);
        Phone.frames(2);
        // After the first RIGHT, cursorCol is 2. The second RIGHT sets languageIndex to 1, and
        // LEFT then brings both to 2.
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.num("cursorCol"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("languageIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.num("cursorCol"));
        assertEquals(2, Phone.num("languageIndex"));
        // a stored speed, read back on loading
        RecordStore store = RecordStore.openRecordStore("devilsfatincubation5", true);
        // This is written before FIRE starts loading, so the loader finds a stored value in store
        // 5; b_ then sees 60 in settings[5] instead of a seeded value.
        byte[] sixty = {0, 0, 0, 60};
        store.addRecord(sixty, 0, 4);
        store.closeRecordStore();
        Phone.press(Phone.FIRE);
        Phone.waitFor("code screen", () -> Phone.num("phase") == 9);
        assertEquals("nuevo juego", Phone.text(1));
    }

    /** Job 3: the dots count the steps; empty stores are seeded, stored ones are read. */
    @Test
    public void b_loadingSeedsTheRecords() throws Exception {
        // Runs after a_ has finished loading: records 0, 2 and 6 hold seeded values, while
        // settings[5] holds the 60 that a_ stored.
        assertEquals(3, Phone.num("step"));
        assertEquals(0, record(0));
        assertEquals(3, record(2));
        assertEquals(1, record(6));
        assertEquals(60, GameCanvas.settings[5]);
        assertEquals(0, GameCanvas.settings[0]);
    }

    /** Job 4: six wrong digits show the failure mark, delete clears it, back and skip. */
    @Test
    public void c_codeScreen() throws Exception {
        // Phone.frames sleeps n × (settings[5] + 15) ms, so 30 makes each half of a press 2 × 45 =
        // 90 ms.
        GameCanvas.settings[5] = 30;
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("codeStep"));
        String hint = ((String[]) Phone.staticField("codeHints"))[Phone.num("codeIndex")];
        assertEquals(6, hint.length());
        // The hint is six characters long. Seven presses with the cursor unmoved leave only six
        // zeros, and codeStatus 1 marks the wrong code.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("000000", Phone.staticField("codeEntered"));
        assertEquals(1, Phone.num("codeStatus"));
        // UP puts the cursor on position 10, where FIRE removes one digit and clears the failure
        // mark.
        Phone.press(Phone.UP);
        assertEquals(10, Phone.num("codeCursor"));
        Phone.press(Phone.FIRE);
        assertEquals("00000", Phone.staticField("codeEntered"));
        assertEquals(0, Phone.num("codeStatus"));
        // RIGHT then FIRE goes back to code step 1. DOWN then FIRE there skips to the menu,
        // leaving settings[0] at 0 and codeAnswers null.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("codeStep"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menu", () -> Phone.num("phase") == 5);
        assertEquals(0, GameCanvas.settings[0]);
        assertEquals(null, Phone.staticField("codeAnswers"));
    }

    /** Job 5: moving through the items, the locked ticker, sound and speed. */
    @Test
    public void d_menu() throws Exception {
        GameCanvas.settings[5] = 30;
        assertEquals(1, Phone.menuItem());
        Phone.press(Phone.UP);
        assertEquals(1, Phone.menuItem());
        boolean[] arrows = (boolean[]) Phone.get("navArrows");
        assertFalse(arrows[3]);
        assertTrue(arrows[4]);
        int tickerX = Phone.num("textX");
        Phone.frames(3);
        assertTrue(Phone.num("textX") < tickerX);
        // Text 3 is the sound item: settings[6] is still 0 after choose's FIRE, and the next FIRE
        // sets it to 1, the value f_ finds in record 6.
        Phone.choose(3);
        assertEquals(0, GameCanvas.settings[6]);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameCanvas.settings[6]);
        Phone.press(Phone.DOWN);
        // Forty LEFT presses stop at 90. From 36, five RIGHT presses stop at 30 with navArrows[2]
        // cleared, so the speed stays within 30 to 90.
        for (int i = 0; i < 40; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(90, GameCanvas.settings[5]);
        GameCanvas.settings[5] = 36;
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(30, GameCanvas.settings[5]);
        assertFalse(((boolean[]) Phone.get("navArrows"))[2]);
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(8, Phone.menuItem());
    }

    /** Job 6: the help page opens, scrolls down and back, fire returns to the menu. */
    @Test
    public void e_helpPage() throws Exception {
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(Phone.text(6), Phone.text(Phone.menuItem()));
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.num("phase"));
        int top = Phone.num("scrollY");
        Phone.hold(Phone.DOWN, 40);
        assertTrue(Phone.num("scrollY") < top);
        assertTrue(Phone.num("scrollOverflowY") > 0);
        // drawText wraps the page within its width, over several lines
        int[] x = (int[]) Phone.get("charX"), y = (int[]) Phone.get("charY"), width = (int[]) Phone.get("charWidth");
        for (int i = 0; i < x.length; i++) {
            assertTrue(x[i] + width[i] <= Phone.num("scrollRangeX"));
        }
        assertTrue(y[y.length - 1] - y[0] > 10 * 8);
        assertEquals(0, Phone.num("scrollOverflowX"));
        // Sixty frames of UP, more than the 40 spent going down, end exactly at the first scrollY,
        // so scrolling stops at the top.
        Phone.hold(Phone.UP, 60);
        assertEquals(top, Phone.num("scrollY"));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.num("phase"));
    }

    /** Job 16: changed speed and sound are written, then the MIDlet ends. */
    @Test
    public void f_saveAndQuit() throws Exception {
        // Text 8 quits. The canvas's running flag drops, and records 5 and 6 hold the speed 30 and
        // sound 1 left by c_ and d_.
        Phone.choose(8);
        Phone.waitFor("quit", () -> !Phone.canvas.running);
        assertEquals(30, record(5));
        assertEquals(1, record(6));
    }
}
