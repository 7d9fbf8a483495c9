/*
 * Starts the canvas through Phone, then waits for each intro phase in turn and checks the splash,
 * title and language-screen state it reaches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Job 1: the splash on xgx1's colour, then the title, then the language screen. */
    @Test
    public void introAndTitleRunThroughToTheLanguageScreen() throws Exception {
        GameCanvas canvas = Phone.start();
        Phone.waitFor("splash", () -> Phone.get("splashImage") != null);
        assertEquals(1, Phone.num("phase"));
        // While phase 1 shows the splash, the top-left pixel must hold xgx1's colour.
        assertEquals(0x202060, Phone.pixel(0, 0));
        Phone.waitFor("title", () -> Phone.num("phase") == 2);
        assertTrue(Phone.get("titleImage") != null);
        assertEquals(0xffffff, Phone.pixel(0, 0));
        // No paletteData may remain once the title phase is reached.
        assertEquals(null, Phone.get("paletteData"));
        Phone.waitFor("language screen", () -> Phone.num("phase") == 3);
        // Two more frames pass before languageCount is read.
        Phone.frames(2);
        assertEquals(2, Phone.num("languageCount"));
        assertTrue(canvas.running);
    }
}
