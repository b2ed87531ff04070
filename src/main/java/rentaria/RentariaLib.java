/*
 * Points jna.library.path at the bin64 directory under the Retrieve environment variable when
 * os.arch contains "64" (e.g. "amd64"), and at bin otherwise.
 */
package rentaria;

public class RentariaLib {
	protected static boolean ISNOT_SET_BIN = true;

	static void set_bin()
	{
		if(ISNOT_SET_BIN) {
			String retrieve_p = System.getenv("Retrieve");
			if(retrieve_p != null) {
				String retrieve_bin = retrieve_p
						+ ((System.getProperty("os.arch").contains("64")) ? "/bin64" : "/bin");
				System.setProperty("jna.library.path", retrieve_bin);
			}
			// Cleared even when Retrieve is unset, so later calls never try again.
			ISNOT_SET_BIN = false;
		}
	}
}
