package rentaria;

/**
 * A dbstore function answered a negative status.
 */
public class DBstoreException extends RuntimeException {
	/**
	 * Unchecked, unlike RetrieveException, so callers need not declare it.
	 */
	DBstoreException(int status, String function)
	{
		super(function + " status " + status);
	}
}
