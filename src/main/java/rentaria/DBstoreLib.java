/*
 * Passes each dbstore call straight to the native library loaded through JNA and, for every call
 * but dbsAbort, turns a negative status into a DBstoreException naming the function. dbstore_open
 * gives back the descriptor that the other calls take as dbs_d. Parameter maps are flattened into
 * three arrays of names, values and type codes that share one index.
 */
package rentaria;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Map;

/**
 * rentaria.
 *
 * This package provides a connectivity to dbstore APIs under Rentaria environment, using JNA.
 */
class DBstoreLib extends RentariaLib
{
	/**
	 * JNA binds each method by its name to the native function of that name, so names and argument
	 * types here must match what the library exports.
	 */
	public static interface RLib extends Library
	{
		//
		// Select Rentaria Library: dbstore or DBstore
		//
		public static String libname = (System.getProperty("os.name").toLowerCase().contains("window")) ? "DBstore" : "dbstore";

		/**
		 * Loaded once, when RLib is first used; if the library cannot be found the load throws and
		 * no dbstore call can run.
		 */
		RLib INSTD = Native.loadLibrary(libname, RLib.class);

		String dbsVersion();
		int dbsOpen(String mail_address, String diag, int shot, short subshot, String data_type);
		int dbsWrite(int dbs_d, int ch, int param_count, String[] param_names, String[] param_values, int[] param_types, long byte_length, Pointer data, String image_type);
		int dbsOpenFrame(int dbs_d, int ch, int x_size, int y_size, String image_type);
		int dbsWriteFrame_ex(int dbs_d, int ch, int frame_no, long byte_length, Pointer data);
		int dbsCloseFrame(int dbs_d, int ch, int param_count, String[] param_names, String[] param_values, int[] param_types);
		int dbsClose(int dbs_d);
		int dbsAbort(int dbs_d);
	}

	/**
	 * Throws on a negative status, else gives it back.
	 */
	static int dbstore_status(int sts, String function)
	{
		// Zero and positive statuses pass unchanged, which is how dbsOpen's descriptor reaches the
		// caller of dbstore_open.
		if (sts < 0) {
			throw new DBstoreException(sts, function);
		}
		return sts;
	}

	/**
	 * The type codes of the parameters, in the order of their names.
	 */
	static int[] param_types(String[] param_names, Map<String, Integer> types)
	{
		int[] ret_val = new int[param_names.length];
		// A name missing from types makes get return null, and unboxing that into the int array
		// throws NullPointerException.
		for (int idx = 0; idx < param_names.length; idx++)
			ret_val[idx] = types.get(param_names[idx]);
		return ret_val;
	}

	static int dbstore_open(String mail_address, String diag, int shot, int subshot, String data_type)
	{
		// The subshot is narrowed to short, so a value past 32767 wraps, e.g. 40000 becomes
		// -25536.
		return dbstore_status(RLib.INSTD.dbsOpen(mail_address, diag, shot, (short) subshot, data_type), "dbsOpen");
	}

	static void dbstore_write(int dbs_d, int ch, Map<String, String> params, Map<String, Integer> types, long byte_length, Pointer data, String image_type)
	{
		// Names and values come from the same unchanged map, relying on keySet and values
		// iterating in one order so that index i of each array is one parameter.
		String[] names = params.keySet().toArray(new String[0]);
		dbstore_status(RLib.INSTD.dbsWrite(dbs_d, ch, names.length, names, params.values().toArray(new String[0]), param_types(names, types), byte_length, data, image_type), "dbsWrite");
	}

	static void dbstore_open_frame(int dbs_d, int ch, int x_size, int y_size, String image_type)
	{
		dbstore_status(RLib.INSTD.dbsOpenFrame(dbs_d, ch, x_size, y_size, image_type), "dbsOpenFrame");
	}

	static void dbstore_write_frame_ex(int dbs_d, int ch, int frame_no, long byte_length, Pointer data)
	{
		dbstore_status(RLib.INSTD.dbsWriteFrame_ex(dbs_d, ch, frame_no, byte_length, data), "dbsWriteFrame_ex");
	}

	static void dbstore_close_frame(int dbs_d, int ch, Map<String, String> params, Map<String, Integer> types)
	{
		String[] names = params.keySet().toArray(new String[0]);
		dbstore_status(RLib.INSTD.dbsCloseFrame(dbs_d, ch, names.length, names, params.values().toArray(new String[0]), param_types(names, types)), "dbsCloseFrame");
	}

	static void dbstore_close(int dbs_d)
	{
		dbstore_status(RLib.INSTD.dbsClose(dbs_d), "dbsClose");
	}

	/**
	 * Drops what was written since the open; throws nothing, as it is called while an error is
	 * on its way.
	 */
	static void dbstore_abort(int dbs_d)
	{
		RLib.INSTD.dbsAbort(dbs_d);
	}
}
