package rentaria;

import java.util.Map;

/**
 * The parameters of one channel: value and type code by name, in the channel's order.
 */
public class ArcParameters {
	/**
	 * Held as given, not copied. DBstoreLib writes parameters in this map's key order.
	 */
	public Map<String, String>	dataParams;
	public Map<String, Integer>	typeParams;

	public ArcParameters(Map<String, String> values, Map<String, Integer> types)
	{
		dataParams = values;
		typeParams = types;
	}
}
