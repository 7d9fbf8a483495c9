package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class QuitTest {

    /** Job 16: with no setting changed, save and quit ends the MIDlet at once. */
    @Test
    public void unchangedQuitsAtOnce() throws Exception {
        Phone.toMenu();
        GameCanvas.settings[5] = 44;
        Phone.choose(8);
        assertFalse(Phone.canvas.running);
        // The cast unboxes, so a missing field throws instead of passing as false.
        assertFalse((Boolean) Phone.get("saveRequested"));
    }
}
