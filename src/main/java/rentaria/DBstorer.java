/*
 * Writes ArcData items to the store through a handle from dbstore_open, one numbered channel per
 * non-null item. A framed item is written with open_frame, one write per frame and close_frame
 * with its parameters. Any other item is written as one block of samples with dbstore_write. The
 * handle is then closed, or aborted if any step throws, and the exception is rethrown. The List,
 * array and single-item methods differ only in how items are supplied.
 */
package rentaria;

import java.util.List;

public class DBstorer extends DBstoreLib {
	public static final String version = "25.2.0";

	/**
	 * Runs set_bin when an instance is created; the static write methods do not call it
	 * themselves.
	 */
	public DBstorer() { set_bin(); }

	/**
	 * Gives for example "25.2.0 [x]", where x is whatever RLib.INSTD.dbsVersion() returns.
	 */
	public static String version() { return version + " [" + RLib.INSTD.dbsVersion() + "]"; }

	/**
	 * A null or empty list returns without opening a handle. Channel numbers count only non-null
	 * entries: for [a, null, b], a goes to channel 1 and b to channel 2.
	 */
	public static void puts(int shot, int subshot, String diag, String mail_address, String data_type, List<ArcData> arc_data_array) throws RuntimeException
	{
		int ch = 1;
		// Stays 0 if dbstore_open itself throws, so the abort below is then called with 0.
		int dbs_d = 0;

		if(arc_data_array != null && arc_data_array.size() != 0) {
			try { 
				dbs_d = dbstore_open(mail_address, diag, shot, subshot, data_type);

				for(int idx = 0; idx < arc_data_array.size(); idx++) {
					ArcData chdata = arc_data_array.get(idx);
					if(chdata != null) {
						if(chdata.IsFrame()) {
							// A frame channel needs open_frame with its size and image type before
							// any frame is written, and close_frame, which also stores the
							// parameters, after the last frame.
							dbstore_open_frame(dbs_d, ch, chdata.dataFrames.xSize, chdata.dataFrames.ySize, chdata.dataFrames.imageType);
							// Frame numbers passed to the store are 1-based: block index 0 is
							// written as frame 1.
							for(int fr = 0; fr < chdata.dataFrames.num(); fr++)
								dbstore_write_frame_ex(dbs_d, ch, fr+1, chdata.dataFrames.getBlockLength(fr), chdata.dataFrames.getBlockBinary(fr));
							dbstore_close_frame(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams);
						}
						else dbstore_write(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams,
											chdata.dataSamples.blockLength,
											chdata.dataSamples.blockBinary,
											chdata.dataSamples.imageType);
						// Incremented only after a written entry, so null entries leave no gap in
						// channel numbers.
						ch++;
					}
				}

				// Reached only when every channel was written without an exception.
				dbstore_close(dbs_d);

			}
			catch(DBstoreException ex) {
				// Abort rather than close, then rethrow so the caller still sees the original
				// failure.
				dbstore_abort(dbs_d);
				throw ex;
			}
			catch(RuntimeException ex) {
				dbstore_abort(dbs_d);
				throw ex;
			}
		}
	}

	/**
	 * Same steps and rules as the List version: null or empty input opens nothing, and null
	 * elements are skipped without using a channel number.
	 */
	public static void puts(int shot, int subshot, String diag, String mail_address, String data_type, ArcData[] arc_data_array) throws RuntimeException
	{
		int ch = 1;
		int dbs_d = 0;

		if(arc_data_array != null && arc_data_array.length != 0) {
			try { 
				dbs_d = dbstore_open(mail_address, diag, shot, subshot, data_type);

				for(int idx = 0; idx < arc_data_array.length; idx++) {
					ArcData chdata = arc_data_array[idx];
					if(chdata != null) {
						if(chdata.IsFrame()) {
							dbstore_open_frame(dbs_d, ch, chdata.dataFrames.xSize, chdata.dataFrames.ySize, chdata.dataFrames.imageType);
							for(int fr = 0; fr < chdata.dataFrames.num(); fr++)
								dbstore_write_frame_ex(dbs_d, ch, fr+1, chdata.dataFrames.getBlockLength(fr), chdata.dataFrames.getBlockBinary(fr));
							dbstore_close_frame(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams);
						}
						else dbstore_write(dbs_d, ch, chdata.dataParams.dataParams, chdata.dataParams.typeParams,
											chdata.dataSamples.blockLength,
											chdata.dataSamples.blockBinary,
											chdata.dataSamples.imageType);
						ch++;
					}
				}

				dbstore_close(dbs_d);

			}
			catch(DBstoreException ex) {
				dbstore_abort(dbs_d);
				throw ex;
			}
			catch(RuntimeException ex) {
				dbstore_abort(dbs_d);
				throw ex;
			}
		}
	}

	/**
	 * Writes one item to channel 1; a null item returns before any handle is opened.
	 */
	public static void put(int shot, int subshot, String diag, String mail_address, String data_type, ArcData arc_data) throws RuntimeException
	{
		int dbs_d = 0;

		if(arc_data == null) return;

		try { 
			dbs_d = dbstore_open(mail_address, diag, shot, subshot, data_type);

			if(arc_data.IsFrame()) {
				dbstore_open_frame(dbs_d, 1, arc_data.dataFrames.xSize, arc_data.dataFrames.ySize, arc_data.dataFrames.imageType);
				for(int fr = 0; fr < arc_data.dataFrames.num(); fr++)
					dbstore_write_frame_ex(dbs_d, 1, fr+1, arc_data.dataFrames.getBlockLength(fr), arc_data.dataFrames.getBlockBinary(fr));
				dbstore_close_frame(dbs_d, 1, arc_data.dataParams.dataParams, arc_data.dataParams.typeParams);
			}
			else dbstore_write(dbs_d, 1, arc_data.dataParams.dataParams, arc_data.dataParams.typeParams,
				arc_data.dataSamples.blockLength,
				arc_data.dataSamples.blockBinary,
				arc_data.dataSamples.imageType);
			

			dbstore_close(dbs_d);

		}
		catch(DBstoreException ex) {
			dbstore_abort(dbs_d);
			throw ex;
		}
		catch(RuntimeException ex) {
			dbstore_abort(dbs_d);
			throw ex;
		}
	}
}
