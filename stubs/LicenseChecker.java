/*
 * Stand-in for the SMS billing service behind the activation banner. It always answers unpaid;
 * only a test's own call to setPaid makes it answer paid. Nothing in the game, no setting and no
 * file can make it paid.
 */
public final class LicenseChecker {

	private static LicenseChecker instance;
	private static boolean paid;

	public static synchronized LicenseChecker getInstance() {
		if (instance == null)
			instance = new LicenseChecker();
		return instance;
	}

	/** Would send the activation SMS for this service; the stand-in sends nothing. */
	public void verify(String serviceId, String key) {
	}

	public boolean isLicensed() {
		return paid;
	}

	/** For tests only. */
	public static void setPaid(boolean answer) {
		paid = answer;
	}
}
