package rentaria;

/**
 * A Retrieve function answered an error status.
 */
public class RetrieveException extends Exception {
	/**
	 * Checked, so every read path must declare or handle it.
	 */
	RetrieveException(int status, String function)
	{
		super(function + " status " + status);
	}
}
