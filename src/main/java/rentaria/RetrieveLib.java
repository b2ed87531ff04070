/*
 * Binds the native Retrieve library through JNA and wraps its routines in static helpers that turn
 * native out-parameters into result objects. Each helper takes a descriptor rtr_d that the caller
 * already holds. It allocates JNA Memory buffers and ByReference holders, makes the native call,
 * checks the status, and copies the filled values into RetShotInfo, RetChInfo, RetFrameInfo,
 * ArcParameters or RetTimeInfo. For the timing helpers, retrieve_t_ignore marks the status codes
 * that mean "no timing available"; those codes yield a status-only RetTimeInfo instead of an
 * exception. Any other non-zero status becomes a RetrieveException or a Retrieve_tException.
 */
package rentaria;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.IntBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * rentaria.
 *
 * This package provides a connectivity to Retrieve APIs/binary data under
 * Rentaria environment, using JNA.
 */
class RetrieveLib extends RentariaLib
{
	/**
	 * Status codes below are matched in retrieve_t_ignore; any of them makes the timing helpers
	 * return a status-only result rather than throw.
	 */
	protected static final int WRONG_PARAMETER = 10;

	protected static final int NOT_SUPPORTED_DTS_INFO = 53;
	protected static final int NO_DTS_LINK_DATA = 54;
	protected static final int NO_DTS_HOSTID = 56;

	/**
	 * Negative, unlike the other ignorable codes, so time_info must test retrieve_t_ignore before
	 * its sign-based branches or this code would raise RetrieveException.
	 */
	protected static final int TIMING_UNCLEAR = -132;

	/**
	 * Byte size of every name/identifier buffer in the DTS helpers; it is also passed to
	 * retrieveGetDTSinfoFromRetrieve2 as name_size so the native side knows the buffer limit.
	 */
	protected static final int NAME_LEN = 33;
	/**
	 * Buffer size for a parameter name in ch_params, and also for the comment buffers in shot_info
	 * and ch_info, where it is passed as comment_size.
	 */
	protected static final int PRM_NAME_SIZE = 128;
	/**
	 * Buffer size for one parameter value string; ch_params passes it as value_size.
	 */
	protected static final int PRM_VALUE_SIZE = 1024;

//-
// RetrieveLib Inner class - C functions
//-

	public static interface RLib extends Library
	{
		//
		// Select Rentaria Library: retrieve or Retrieve
		//
		public static String libname = (System.getProperty("os.name").toLowerCase().contains("window")) ? "Retrieve" : "retrieve";

		/**
		 * Loaded once, when the interface is first used, from the name chosen above: "Retrieve"
		 * when os.name contains "window" in lower case, "retrieve" otherwise. If JNA cannot find
		 * the library, this initialisation fails and every wrapper becomes unusable.
		 */
		RLib INSTR = Native.loadLibrary(libname, RLib.class);

		//
		// Each 'Retrieve' routine
		//
		int retrieveOpenWait(String server, String diag, int shot_no, short sub_shot_no, int wait);
		/**
		 * ByReference arguments throughout this interface are single out-values the native side
		 * writes. Pointer arguments are caller-allocated buffers for strings or raw values.
		 */
		int retrieveOpenDirectWait(String server, String diag, String typ, int shot_no, short sub_shot_no, int wait, int flags);

		//
		int retrieveShotInfo(int rtr_d, IntByReference n_channel, ShortByReference year, ShortByReference month, ShortByReference day, ShortByReference hour, ShortByReference min, ShortByReference sec, Pointer management, Pointer comment, int comment_size, Pointer server);
		/**
		 * Lengths come back through LongByReference, so they are read as 64-bit values.
		 */
		int retrieveChInfo_ex(int rtr_d, int ch_no, LongByReference data_length, LongByReference comp_length, ShortByReference param_count, ShortByReference data_type, Pointer image_type, ShortByReference value_len, ShortByReference is_nframe, Pointer management, Pointer comment, int comment_size);
		/**
		 * Same output as retrieveChInfo_ex, but the channel is chosen by signal name and its
		 * number is written back through ch_no.
		 */
		int retrieveChInfo2_ex(int rtr_d, String signal_name, LongByReference data_length, LongByReference comp_length, ShortByReference param_count, ShortByReference data_type, Pointer image_type, ShortByReference value_len, ShortByReference is_nframe, Pointer management, Pointer comment, int comment_size, IntByReference ch_no);
		int retrieveChData_ex(int rtr_d, int ch_no, Pointer data, long element_cnt, LongByReference data_length);
		int retrieveChV_ex(int rtr_d, int ch_no, Pointer data, long el_cnt, LongByReference data_length, int flag);
		int retrieveChVsynthesizedNumber(int rtr_d, int ch_no);
		/**
		 * Name and value buffers are bounded by the explicit size arguments; param_type receives
		 * the numeric type code that ch_params may widen.
		 */
		int retrieveChParam_s(int rtr_d, int ch_no, int param_no, Pointer param_name, int name_size, Pointer param_value, int value_size, IntByReference param_type);
		//
		int retrieveFrameInfo_ex(int rtr_d, int ch_no, int frame_no, LongByReference data_length, Pointer image_type, IntByReference frame_x, IntByReference frame_y);
		int retrieveFrameData_ex(int rtr_d, int ch_no, int frame_no, Pointer data, long element_cnt, LongByReference data_length);
		//
		int retrieveClose(int rtr_d);
		/**
		 * JNA converts the returned C string into a Java String.
		 */
		String retrieveVersion();
		String retrieveErrorMessage(int err_code);
		//
		int retrieveGetDTSinfox(String diag, int shot_no, short sub_shot_no, short ch_begin, short ch_end, String reserved, Pointer dts_source, Pointer dts_hostid, Pointer dts_moduleid, ShortByReference trig_channel, ShortByReference clk_channel, IntByReference dts_user_define, IntByReference array_size, Pointer clk_ext_int, IntByReference pre_samplings, IntByReference samp_interval, IntByReference clk_hostid, Pointer clk_moduleid);
		/**
		 * Takes the DTS and clock identity as strings and writes results into clock_cycle,
		 * trigger_timing (8-byte buffers) and first_samp_adjust.
		 */
		int retrieveGetDTStimeArray(String diag, String dts_source, String dts_hostid, String dts_moduleid, String dts_trig_channel, String clk_source, String clk_hostid, String clk_moduleid, String dts_clk_channel, IntByReference dts_user_define, long array_size, int shot_no, short sub, String clk_ext_int, String internal_clock, String samp_interval, String pre_samplings, long last_count, String module_type, String measure_mode, String samp_clock_edge, String trigger_edge, int start_clock_delay, int flag, Pointer reserved, Pointer clock_cycle, Pointer trigger_timing, LongByReference first_samp_adjust);
		int retrieveGetDTSinfoFromRetrieve2(int rtr_d, int ch_type, Pointer ch_pointer, int need_dts_link, IntByReference real_channel, IntByReference shot_no, ShortByReference sub, Pointer dts_source, Pointer dts_hostid, Pointer dts_moduleid, Pointer dts_trig_channel, Pointer clk_source, Pointer clk_hostid, Pointer clk_moduleid, Pointer dts_clk_channel, IntByReference dts_user_define, LongByReference array_size, Pointer clk_ext_int, Pointer internal_clock, Pointer samp_interval, Pointer pre_samplings, LongByReference last_count, int name_size, IntByReference start_delay, DoubleByReference digitizer_clock, Pointer module_type, Pointer measure_mode, IntByReference start_clock_delay, Pointer samp_clock_edge);

		//
		int cleanup_byte_array(Pointer arr);
		/**
		 * Release routines taking a native array pointer, one per element width.
		 */
		int cleanup_short_array(Pointer arr);
		int cleanup_int_array(Pointer arr);
		int cleanup_long_array(Pointer arr);
		//
		void retrieve_SetTestPort(int port);

		//
		int retrieveOpenWaitWithRange(String server, String diag, int shot_no, short sub_shot_no, int wait, int option, String ch_range);

		/**
		 * Timing counterpart used by time_info; the int flag selects the mode, and time_info
		 * passes -1.
		 */
		int retrieveTimeInfo2(int rtr_d, int ch_no, Pointer dts_source, Pointer dts_hostid, Pointer dts_moduleid, Pointer dts_trig_channel, Pointer clk_source, Pointer clk_hostid, Pointer clk_moduleid, Pointer dts_clk_channel, IntByReference dts_user_define, Pointer clk_ext_int, LongByReference time_array_size, Pointer clock_cycle, Pointer trig_delay, Pointer sampling0timing, int flag, LongByReference first_adjustment);
		int retrieveTimeData(int rtr_d, int ch_no, Pointer data, long el_cnt, LongByReference data_length, int flag);
		int retrieveGetRetrieveNo(int rtr_d, int ch_no, LongByReference begin_no, LongByReference end_no);
		/**
		 * time_info calls this with begin_no preset and reads both bounds back through the
		 * references.
		 */
		int retrieveGetRetrievePseudoNo(int rtr_d, int ch_no, LongByReference begin_no, LongByReference end_no);

		//
		int retrieveOpenWaitWithAllSub(String server, String diag, int shot_no, short sub_shot_no, int wait, int option, String ch_range, short sub_option);
		/**
		 * Writes into a java.nio.IntBuffer, which JNA passes as an int array.
		 */
		int retrieveMakeChannelPool(int rtr_d, int count, IntBuffer pool);
	}

//--------------------------------------------------------------------------------------------------------------
// RetrieveLib - wrappers of the C functions
//--------------------------------------------------------------------------------------------------------------

	static RetShotInfo shot_info(int rtr_d) throws RetrieveException
	{
		// Receives the channel count and the six timestamp components.
		IntByReference n_channel = new IntByReference();
		ShortByReference year = new ShortByReference();
		ShortByReference month = new ShortByReference();
		ShortByReference day = new ShortByReference();
		ShortByReference hour = new ShortByReference();
		ShortByReference min = new ShortByReference();
		ShortByReference sec = new ShortByReference();

		// Only the comment buffer gets an explicit size argument; management and server are fixed
		// 32-byte buffers.
		int comment_s = PRM_NAME_SIZE;
		Pointer management_a = new Memory(32);
		Pointer comment_a = new Memory(comment_s);
		Pointer server_a = new Memory(32);

		int sts = RLib.INSTR.retrieveShotInfo(rtr_d, n_channel, year, month, day, hour, min, sec, management_a, comment_a, comment_s, server_a);
		// Any non-zero status throws here; shot info has no ignorable codes.
		if (sts != 0) {
			throw new RetrieveException(sts, "Error: retrieveShotInfo");
		}

		// RetShotInfo is built from the holders and buffers themselves, so it reads the native
		// output after the call.
		return new RetShotInfo(n_channel, year, month, day, hour, min, sec, management_a, comment_a, server_a);
	}

	/**
	 * Channel chosen by number; the same number is stored in the result unchanged.
	 */
	static RetChInfo ch_info(int rtr_d, int ch_no) throws RetrieveException
	{
		LongByReference data_length = new LongByReference();
		LongByReference comp_length = new LongByReference();

		ShortByReference param_count = new ShortByReference();
		ShortByReference data_type = new ShortByReference();
		// Fixed 32-byte buffers for image type and management; only comment has a size passed to
		// the native call.
		Pointer image_type = new Memory(32);
		ShortByReference value_len = new ShortByReference();
		ShortByReference is_nframe = new ShortByReference();
		Pointer management = new Memory(32);

		int comment_size = PRM_NAME_SIZE;
		Pointer comment = new Memory(comment_size);

		int sts = RLib.INSTR.retrieveChInfo_ex(rtr_d, ch_no, data_length, comp_length,
				param_count, data_type, image_type, value_len, is_nframe, management, comment, comment_size);
		if (sts != 0) {
			throw new RetrieveException(sts, "retrieveChInfo");
		}

		return new RetChInfo(ch_no, data_length, comp_length,
				param_count, data_type, image_type, value_len, is_nframe, management, comment);
	}

	/**
	 * Channel chosen by signal name; the number stored in the result is the one the native routine
	 * resolved, read from ch_no.
	 */
	static RetChInfo ch_info(int rtr_d, String signal_name) throws RetrieveException
	{
		LongByReference data_length = new LongByReference();
		LongByReference comp_length = new LongByReference();

		ShortByReference param_count = new ShortByReference();
		ShortByReference data_type = new ShortByReference();
		Pointer image_type = new Memory(32);
		ShortByReference value_len = new ShortByReference();
		ShortByReference is_nframe = new ShortByReference();
		Pointer management = new Memory(32);

		int comment_size = PRM_NAME_SIZE;
		Pointer comment = new Memory(comment_size);

		IntByReference ch_no = new IntByReference();

		int sts = RLib.INSTR.retrieveChInfo2_ex(rtr_d, signal_name, data_length, comp_length,
				param_count, data_type, image_type, value_len, is_nframe, management, comment, comment_size, ch_no);
		if (sts != 0) {
			throw new RetrieveException(sts, "retrieveChInfo2");
		}

		return new RetChInfo(ch_no.getValue(), data_length, comp_length,
				param_count, data_type, image_type, value_len, is_nframe, management, comment);
	}

	//
	static RetFrameInfo frame_info(int rtr_d, int ch_no, int frame_no) throws RetrieveException
	{
		// Receives the frame's byte length and its x/y dimensions; image_type is a 32-byte string
		// buffer.
		LongByReference data_length = new LongByReference();

		IntByReference frame_x = new IntByReference();
		IntByReference frame_y = new IntByReference();
		Pointer image_type = new Memory(32);

		int sts = RLib.INSTR.retrieveFrameInfo_ex(rtr_d, ch_no, frame_no, data_length, image_type, frame_x, frame_y);
		if (sts != 0) {
			throw new RetrieveException(sts, "retrieveFrameInfo_ex");
		}

		return new RetFrameInfo(ch_no, frame_no, data_length, image_type, frame_x, frame_y);
	}

	//
	static ArcParameters ch_params(int rtr_d, int ch_no, int param_num) throws RetrieveException
	{
		// Reads parameters 0 to param_num-1 one by one; param_num of zero or less returns empty
		// maps.
		int sts = 0;
		//
		Map<String, String> map_val = new LinkedHashMap<String, String>();
		Map<String, Integer> map_typ = new LinkedHashMap<String, Integer>();
		//
		Pointer param_name = new Memory(PRM_NAME_SIZE);
		Pointer param_value = new Memory(PRM_VALUE_SIZE);

		IntByReference param_type = new IntByReference();

		for (int no = 0; no < param_num; no++) {
			sts = RLib.INSTR.retrieveChParam_s(rtr_d, ch_no, no, param_name, PRM_NAME_SIZE, param_value, PRM_VALUE_SIZE, param_type);
			if (sts == 0) {
				// Native type code, widened below when the textual value exceeds that type's
				// range, e.g. type 2 with value "200" becomes 3 because 200 > 127.
				int ptype_tmp = param_type.getValue();

				// check type: promote to a wider type code if the value does not fit
				switch (ptype_tmp) {
				case 2:
					// check actual data size
					short bval = Short.parseShort(param_value.getString(0));
					if (bval > Byte.MAX_VALUE || bval < Byte.MIN_VALUE) {
						ptype_tmp = 3;
					}
					break;

				case 3:
					// check actual data size
					int ival = Integer.parseInt(param_value.getString(0));
					if (ival > Short.MAX_VALUE || ival < Short.MIN_VALUE) {
						ptype_tmp = 4;
					}
					break;

				case 4:
					// check actual data size
					long lval = Long.parseLong(param_value.getString(0));
					if (lval > Integer.MAX_VALUE || lval < Integer.MIN_VALUE) {
						ptype_tmp = 7;
					}
					break;

				default:
					break;
				}

				// LinkedHashMap keeps parameter order; a repeated name overwrites the earlier
				// value and type but keeps its first position.
				map_val.put(param_name.getString(0), param_value.getString(0));
				map_typ.put(param_name.getString(0), ptype_tmp);

			}
			else {
				// Both maps are cleared before throwing, so a failure on any parameter returns no
				// partial result.
				map_val.clear();
				map_typ.clear();
				//
				throw new RetrieveException(sts, "retrieveChParam");
			}
		}

		// ret
		return new ArcParameters(map_val, map_typ);
	}
	
	/**
	 * Gets channel timing from retrieveTimeInfo2 and then the pseudo-number range from
	 * retrieveGetRetrievePseudoNo.
	 */
	static RetTimeInfo time_info(int rtr_d, int ch_number) throws RetrieveException, Retrieve_tException
	{
		int sts = 0;

		Pointer dts_source = new Memory(NAME_LEN);
		Pointer dts_hostid = new Memory(NAME_LEN);
		Pointer dts_moduleid = new Memory(NAME_LEN);
		IntByReference dts_user_define = new IntByReference();
		Pointer clk_ext_int = new Memory(NAME_LEN);
		Pointer clk_source = new Memory(NAME_LEN);
		Pointer clk_hostid = new Memory(NAME_LEN);
		Pointer clk_moduleid = new Memory(NAME_LEN);
		Pointer dts_trig_channel = new Memory(NAME_LEN);
		Pointer dts_clk_channel = new Memory(NAME_LEN);
		//
		LongByReference time_array_size_tmp = new LongByReference();
		// 8-byte buffers for single 64-bit results; this method reads clock_cycle and
		// sampling0timing as long values.
		Pointer clock_cycle = new Memory(8);
		Pointer sampling0timing = new Memory(8);
		Pointer trig_delay = new Memory(8);
		LongByReference first_adjustment_tmp = new LongByReference();

		sts = RLib.INSTR.retrieveTimeInfo2(rtr_d, ch_number, dts_source, dts_hostid, dts_moduleid, dts_trig_channel,
				clk_source, clk_hostid, clk_moduleid, dts_clk_channel, dts_user_define, clk_ext_int,
				time_array_size_tmp, clock_cycle, trig_delay, sampling0timing, -1, first_adjustment_tmp);
		// Order matters: ignorable codes first, then positive statuses as Retrieve_tException,
		// then negative ones as RetrieveException; only zero continues.
		if (retrieve_t_ignore(sts)) {
			return new RetTimeInfo(sts);
		}
		else if (sts > 0) {
			throw new Retrieve_tException(sts, "retrieveTimeInfo2");
		}
		else if (sts < 0) {
			throw new RetrieveException(sts, "retrieveTimeInfo2");
		}

		LongByReference begin_no = new LongByReference();
		LongByReference end_no = new LongByReference();
		// begin_no starts at 1 before the call; whatever it holds afterwards becomes the last
		// argument of the result.
		begin_no.setValue(1);
		sts = RLib.INSTR.retrieveGetRetrievePseudoNo(rtr_d, ch_number, begin_no, end_no);

		// Result holds sampling-0 timing, clock cycle, first adjustment, time-array size and begin
		// number.
		return new RetTimeInfo(sampling0timing.getLong(0), clock_cycle.getLong(0), first_adjustment_tmp.getValue(), time_array_size_tmp.getValue(), begin_no.getValue());
	}


	/**
	 * Builds DTS and clock identity for one channel, then computes trigger timing and clock cycle
	 * through retrieveGetDTStimeArray.
	 */
	static RetTimeInfo dts_data_from_retrieve(int rtr_d, String diag, int shot_number, int subshot_number, int ch_number) throws RetrieveException, Retrieve_tException
	{
		Pointer dts_source = new Memory(NAME_LEN);
		Pointer dts_hostid = new Memory(NAME_LEN);
		Pointer dts_moduleid = new Memory(NAME_LEN);
		ShortByReference trig_channel = new ShortByReference();
		ShortByReference clk_channel = new ShortByReference();
		IntByReference dts_user_define = new IntByReference();
		// Names starting with dmy are only for output slots whose values are later ignored, except
		// the array size, which is widened and passed on.
		IntByReference dmy_array_size = new IntByReference();
		LongByReference dmy_array_size64 = new LongByReference();
		Pointer clk_ext_int = new Memory(NAME_LEN);
		IntByReference dmy_pre_samplings = new IntByReference();
		IntByReference dmy_samp_interval = new IntByReference();
		IntByReference dmy_clk_hostid = new IntByReference();
		Pointer dmy_clk_moduleid = new Memory(NAME_LEN);
		Pointer clk_source = new Memory(NAME_LEN);
		Pointer clk_hostid = new Memory(NAME_LEN);
		Pointer clk_moduleid = new Memory(NAME_LEN);
		Pointer dts_trig_channel = new Memory(NAME_LEN);
		Pointer dts_clk_channel = new Memory(NAME_LEN);
		//
		int need_dts_link = 1;
		//
		int sts = 0;

		// older shots: take the DTS link information from retrieveGetDTSinfox
		if (56221 > shot_number) {
			// Channel range begin and end are both ch_number, so exactly one channel is queried;
			// the reserved argument is null.
			sts = RLib.INSTR.retrieveGetDTSinfox(diag, shot_number, (short) subshot_number, (short) ch_number, (short) ch_number, null, dts_source, dts_hostid, dts_moduleid, trig_channel, clk_channel, dts_user_define, dmy_array_size, clk_ext_int, dmy_pre_samplings, dmy_samp_interval, dmy_clk_hostid, dmy_clk_moduleid);

			if (retrieve_t_ignore(sts)) {
				return new RetTimeInfo(sts);
			}
			else if (sts != 0) {
				throw new Retrieve_tException(sts, "retrieveGetDTSinfox");
			}

			// Link data has been supplied here, so the next native call is told not to fetch it
			// again; for shot numbers of 56221 and above it stays 1.
			need_dts_link = 0;

			// The clock identity is set equal to the DTS identity by copying all NAME_LEN bytes of
			// each buffer.
			clk_source.write(0, dts_source.getByteArray(0, NAME_LEN), 0, NAME_LEN);
			clk_hostid.write(0, dts_hostid.getByteArray(0, NAME_LEN), 0, NAME_LEN);
			clk_moduleid.write(0, dts_moduleid.getByteArray(0, NAME_LEN), 0, NAME_LEN);
			//
			dts_trig_channel.setString(0, Short.toString(trig_channel.getValue()));
			dts_clk_channel.setString(0, Short.toString(clk_channel.getValue()));
			//
			dmy_array_size64.setValue(dmy_array_size.getValue());
		}

		//
		int ch_type = 4;  // size of the channel number (int)
		//
		Pointer ch_pointer = new Memory(ch_type);
		// The channel is passed as raw bytes; ch_type (4) tells the native side how wide they are.
		ch_pointer.setInt(0, ch_number);

		IntByReference real_channel = new IntByReference();
		IntByReference dmy_shot_number = new IntByReference();
		ShortByReference dmy_sub_shot_number = new ShortByReference();

		Pointer internal_clock = new Memory(NAME_LEN);
		Pointer sampling_interval = new Memory(NAME_LEN);
		Pointer pre_sampling = new Memory(NAME_LEN);
		//
		LongByReference last_count = new LongByReference();
		//
		IntByReference is_autostart = new IntByReference();
		DoubleByReference horizontal_offset = new DoubleByReference();
		//
		Pointer module_type = new Memory(NAME_LEN);
		Pointer measure_mode = new Memory(NAME_LEN);
		//
		IntByReference start_clock_delay = new IntByReference();
		//
		Pointer samp_clock_edge = new Memory(NAME_LEN);

		// Fills the remaining DTS and clock fields; real_channel and the shot and sub-shot outputs
		// are not used afterwards.
		sts = RLib.INSTR.retrieveGetDTSinfoFromRetrieve2(rtr_d, ch_type, ch_pointer, need_dts_link, real_channel, dmy_shot_number, dmy_sub_shot_number, dts_source, dts_hostid, dts_moduleid, dts_trig_channel, clk_source, clk_hostid, clk_moduleid, dts_clk_channel, dts_user_define, dmy_array_size64, clk_ext_int, internal_clock, sampling_interval, pre_sampling, last_count, NAME_LEN, is_autostart, horizontal_offset, module_type, measure_mode, start_clock_delay, samp_clock_edge);

		if (retrieve_t_ignore(sts)) {
			return new RetTimeInfo(sts);
		}
		else if (sts != 0) {
			throw new Retrieve_tException(sts, "retrieveGetDTSinfoFromRetrieve2");
		}

		//
		Pointer clockCycle = new Memory(8);
		Pointer triggerTiming = new Memory(8);
		LongByReference firstSampAdjust = new LongByReference();

		// Each string argument is read from the buffers filled above; trigger slope is fixed to
		// "Rising" and the channel count to 1.
		sts = RLib.INSTR.retrieveGetDTStimeArray(
				null, // diag
				dts_source.getString(0), // board
				dts_hostid.getString(0), // hostid
				dts_moduleid.getString(0), // module
				dts_trig_channel.getString(0), // trig_ch
				clk_source.getString(0), // clk_board
				clk_hostid.getString(0), // clk_host_id
				clk_moduleid.getString(0), // clk_module
				dts_clk_channel.getString(0), // clk_ch
				dts_user_define, // user_define
				dmy_array_size64.getValue(), // array_size
				shot_number, // shot_number
				(short) subshot_number, // subshot_number
				clk_ext_int.getString(0), // clk_ext_int
				internal_clock.getString(0), // internal_clock
				sampling_interval.getString(0), // sampling_interval
				pre_sampling.getString(0), // pre_sampling
				last_count.getValue(), // last_count
				module_type.getString(0), // module_type
				measure_mode.getString(0), // measuring_mode
				samp_clock_edge.getString(0), // trig_clock_edge
				"Rising", // trig_slope
				start_clock_delay.getValue(),  // pre_trig_range
				1,  // channel count
				null, // reserved
				clockCycle, // clock_cycle
				triggerTiming, // trig_delay
				firstSampAdjust // first_sampling_adjust
				);

		if (retrieve_t_ignore(sts)) {
			return new RetTimeInfo(sts);
		}
		else if (sts != 0) {
			throw new Retrieve_tException(sts, "retrieveGetDTStimeArray");
		}

		// Unlike time_info, these 8-byte results are read as doubles; the result has no array size
		// or begin number.
		return new RetTimeInfo(triggerTiming.getDouble(0), clockCycle.getDouble(0), firstSampAdjust.getValue());
	}

	/**
	 * check error status
	 * @param status status code returned by a Retrieve routine
	 * @return true if the status means the timing information is not available and should be ignored
	 */
	static boolean retrieve_t_ignore(int status)
	{
		// Example: 53 gives true, while 0 and -1 give false, so success is never treated as
		// ignorable.
		boolean ret_flg = false;

		switch (status) {
		// Shares the true branch with the four codes below by falling through.
		case TIMING_UNCLEAR:

		case WRONG_PARAMETER:
		case NOT_SUPPORTED_DTS_INFO:
		case NO_DTS_LINK_DATA:
		case NO_DTS_HOSTID:
			ret_flg = true;
			break;
		default:
			ret_flg = false;
		}

		return ret_flg;
	}

}
