package rentaria;

/**
 * A Retrieve timing function answered a positive status that is not ignorable.
 */
public class Retrieve_tException extends RetrieveException {
	/**
	 * A subclass, so catching RetrieveException also catches timing failures.
	 */
	Retrieve_tException(int status, String function)
	{
		super(status, function);
	}
}
