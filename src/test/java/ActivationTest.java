/*
 * Drives the trial's licensing screen end to end. A new game is played until the banner appears,
 * then the billing check is answered first unpaid and then paid through LicenseChecker. The
 * registered state is then checked in the record store, in the main menu's painted pixels and in a
 * later game that passes the same tick count.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The trial's banner, the billing service asked twice, the registered copy. */
public class ActivationTest extends GameHarness {

	/**
	 * Waits up to 60 s for the banner and requires at least 200 idle ticks. The scroll position
	 * must then change within 2 s, so a banner that is shown but frozen fails.
	 */
	static void waitForBanner() throws Exception {
		waitForScreen(LICENSING, 60000);
		assertTrue(canvas.idleTicks >= 200);
		int scroll = canvas.scrollX;
		waitFor("the banner to scroll", () -> canvas.scrollX != scroll, 2000);
	}

	@Test
	public void bannerThenActivation() throws Exception {
		toMainMenu();
		newGame();
		skipOpening();
		// unpaid: OK keeps the banner, right soft goes to the main menu
		waitForBanner();
		press(OK);
		assertEquals(LICENSING, screen());
		assertFalse(canvas.registered);
		press(RIGHT_SOFT);
		assertEquals(START, screen());

		// paid: the first answer never counts, the second registers the copy
		newGame();
		skipOpening();
		waitForBanner();
		// From here the billing check reports paid, yet the first OK still leaves the banner up;
		// only the second one switches to the map.
		LicenseChecker.setPaid(true);
		press(OK);
		assertEquals(LICENSING, screen());
		press(OK);
		assertEquals(GAME, screen());
		assertTrue(canvas.registered);
		RecordStore sms = RecordStore.openRecordStore("SMS", false);
		// Record 1 of the "SMS" store must begin with a true boolean once the copy is registered.
		assertTrue(new DataInputStream(new ByteArrayInputStream(sms.getRecord(1))).readBoolean());
		sms.closeRecordStore();

		// the main menu shows the badge
		toMainMenu();
		Image shot = Image.createImage(128, 128);
		canvas.paint(shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		// The alpha byte is masked off so that only the RGB of the pixel at (5, 5) is compared.
		assertEquals(0x00a000, pixel[0] & 0xffffff);

		// and a new game plays on past 200 ticks with no banner
		newGame();
		skipOpening();
		// Waiting past 210 ticks, beyond the 200 at which the banner showed before, proves a
		// registered game goes on.
		waitFor("200 ticks", () -> canvas.idleTicks > 210, 60000);
		assertEquals(GAME, screen());
	}
}
