/*
 * With no saved progress the menu has five items, so four downs reach Exit, and confirming it ends
 * the MIDlet.
 */
package Game;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitFromTheMainMenuDestroysTheMidlet() {
		GameCanvas.savedProgress = -1;
		Emulator.toMainMenu();

		Emulator.press('8', '8', '8', '8', '5');
		Emulator.waitFor("the MIDlet is destroyed", 5000, () -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null);
	}
}
