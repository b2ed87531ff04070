/*
 * Each test stores channels with DBstorer under its own shot numbers on TESTDIAG, reads them back
 * with Retriever and checks values, parameters, timing, conversion and errors. Helpers build
 * ArcParameters from name, type and value triples, wrap short samples as INT16 and byte frames as
 * INT8 in JNA Memory, and decode results back into arrays. Most tests share one Retriever that
 * never opens a shot; one test uses its own to show how an open descriptor pins what is read.
 */
package rentaria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Stores shots with DBstorer and reads them back with Retriever, through the stand-ins in stubs/.
 */
class StoreRetrieveTest {
	static final String DIAG = "TESTDIAG";
	static final String MAIL = "test@localhost";
	/**
	 * Never opened, so each of its reads sees the latest store of a shot.
	 */
	static final Retriever retriever = new Retriever();

	/** Parameters from triples of name, type code and value. */
	static ArcParameters params(Object... name_type_value)
	{
		// LinkedHashMap keeps insertion order, which the read-back check of parameter names relies
		// on.
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		// Triple i sits at idx, idx+1, idx+2: ("Gain", 1, "2") gives value "2" and type 1; a
		// length that is not a multiple of three throws ArrayIndexOutOfBoundsException.
		for (int idx = 0; idx < name_type_value.length; idx += 3) {
			values.put((String) name_type_value[idx], (String) name_type_value[idx + 2]);
			types.put((String) name_type_value[idx], (Integer) name_type_value[idx + 1]);
		}
		return new ArcParameters(values, types);
	}

	static ArcData samples(ArcParameters params, short... values)
	{
		// Two bytes a sample, counted in long: three values take 6 bytes.
		Memory data = new Memory(values.length * 2L);
		data.write(0, values, 0, values.length);
		ArcData ret = new ArcData(0d, 0d, values.length, params);
		ret.setSamples("INT16", data, data.size());
		return ret;
	}

	static ArcData frames(ArcParameters params, int x_size, int y_size, byte[]... frames)
	{
		ArcData ret = new ArcData(0d, 0d, frames.length, params);
		ret.initFrames("INT8", x_size, y_size);
		for (byte[] frame : frames) {
			Memory data = new Memory(frame.length);
			data.write(0, frame, 0, frame.length);
			// The byte length is the array's length, not xSize*ySize, so callers must size each
			// frame themselves.
			ret.addFrame(data, frame.length);
		}
		return ret;
	}

	static short[] shorts(ArcData data)
	{
		// Reads blockLength/2 shorts, so it fits only two-byte samples: 4 bytes give 2 values.
		return data.dataSamples.blockBinary.getShortArray(0, (int) data.dataSamples.blockLength / 2);
	}

	static byte[] frame(ArcData data, int idx)
	{
		return data.dataFrames.getBlockBinary(idx).getByteArray(0, (int) data.dataFrames.getBlockLength(idx));
	}

	@Test
	void puts_and_put_store_each_entry_as_the_next_channel() throws Exception
	{
		// The null entry is skipped: three entries give two channels, and the frame channel
		// becomes channel 2.
		DBstorer.puts(101, 1, DIAG, MAIL, "RAW", Arrays.asList(samples(params(), (short) 1, (short) 2), null, frames(params(), 1, 1, new byte[] { 7 })));
		List<ArcData> got = retriever.get_raw(DIAG, 101, 1, 0, 0);
		assertEquals(2, got.size());
		assertArrayEquals(new short[] { 1, 2 }, shorts(got.get(0)));
		assertTrue(got.get(1).IsFrame());

		// A leading null does not shift numbering; the samples become channel 1.
		DBstorer.puts(102, 1, DIAG, MAIL, "RAW", new ArcData[] { null, samples(params(), (short) 3) });
		got = retriever.get_raw(DIAG, 102, 1, 0, 0);
		assertEquals(1, got.size());
		assertArrayEquals(new short[] { 3 }, shorts(got.get(0)));

		DBstorer.put(103, 1, DIAG, MAIL, "RAW", samples(params(), (short) 4));
		assertArrayEquals(new short[] { 4 }, shorts(retriever.get_raw(DIAG, 103, 1, 1)));

		// A null list, an empty list and an empty array all store nothing, so shot 104 then reads
		// as missing.
		DBstorer.puts(104, 1, DIAG, MAIL, "RAW", (List<ArcData>) null);
		DBstorer.puts(104, 1, DIAG, MAIL, "RAW", new ArrayList<ArcData>());
		DBstorer.puts(104, 1, DIAG, MAIL, "RAW", new ArcData[0]);
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 104, 1, 0, 0));
	}

	@Test
	void get_raw_reads_the_channels_asked_for_with_their_parameters() throws Exception
	{
		DBstorer.puts(201, 1, DIAG, MAIL, "RAW", new ArcData[] {
			samples(params("SignalName", 1, "S1", "Small", 2, "5", "Byte", 2, "200", "Short", 3, "40000", "Int", 4, "3000000000"), (short) 10, (short) 11),
			samples(params("SignalName", 1, "S2"), (short) 20),
			samples(params("SignalName", 1, "S3"), (short) 30) });

		// Channels 2 to 3, counted from 1 and inclusive at both ends.
		List<ArcData> range = retriever.get_raw(DIAG, 201, 1, 2, 3);
		assertEquals(2, range.size());
		assertArrayEquals(new short[] { 20 }, shorts(range.get(0)));
		assertArrayEquals(new short[] { 30 }, shorts(range.get(1)));

		// Channels may repeat and come in any order; results follow the list.
		List<ArcData> picked = retriever.get_raw(DIAG, 201, 1, new int[] { 3, 1, 3 });
		assertEquals(3, picked.size());
		assertArrayEquals(new short[] { 30 }, shorts(picked.get(0)));
		assertArrayEquals(new short[] { 10, 11 }, shorts(picked.get(1)));
		assertArrayEquals(new short[] { 30 }, shorts(picked.get(2)));

		// A String picks the channel whose SignalName matches.
		assertArrayEquals(new short[] { 20 }, shorts(retriever.get_raw(DIAG, 201, 1, "S2")));
		List<ArcData> named = retriever.get_raw(DIAG, 201, 1, new String[] { "S3", "S1" });
		assertArrayEquals(new short[] { 30 }, shorts(named.get(0)));
		assertArrayEquals(new short[] { 10, 11 }, shorts(named.get(1)));

		ArcData first = retriever.get_raw(DIAG, 201, 1, 1);
		assertEquals("INT16", first.dataSamples.imageType);
		// Two INT16 samples make 4 bytes.
		assertEquals(4, first.dataSamples.blockLength);
		assertEquals(Arrays.asList("SignalName", "Small", "Byte", "Short", "Int"), new ArrayList<String>(first.dataParams.dataParams.keySet()));
		assertEquals("3000000000", first.dataParams.dataParams.get("Int"));
		// Type codes come back as 1,2,3,4,7 though stored as 1,2,2,3,4; only names and values come
		// back as stored.
		assertEquals(Arrays.asList(1, 2, 3, 4, 7), new ArrayList<Integer>(first.dataParams.typeParams.values()));
	}

	@Test
	void get_raw_reads_every_frame_of_a_frame_channel() throws Exception
	{
		DBstorer.put(301, 1, DIAG, MAIL, "RAW", frames(params(), 3, 2, new byte[] { 1, 2, 3, 4, 5, 6 }, new byte[] { 7, 8, 9, 10, 11, 12 }));
		ArcData got = retriever.get_raw(DIAG, 301, 1, 1);
		assertTrue(got.IsFrame());
		assertEquals("INT8", got.dataFrames.imageType);
		assertEquals(3, got.dataFrames.xSize);
		assertEquals(2, got.dataFrames.ySize);
		assertEquals(2, got.dataFrames.num());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, frame(got, 0));
		assertArrayEquals(new byte[] { 7, 8, 9, 10, 11, 12 }, frame(got, 1));
	}

	@Test
	void reads_go_through_the_callers_open_descriptor_until_close() throws Exception
	{
		DBstorer.put(401, 1, DIAG, MAIL, "RAW", samples(params(), (short) 1));
		Retriever own = new Retriever();
		// The open pins shot 401 as first stored, so reads through own still give 1 after the
		// rewrite below, and give 2 only after close.
		own.open(DIAG, 401, 1);
		assertEquals(DIAG, own.getDiag());
		DBstorer.put(401, 1, DIAG, MAIL, "RAW", samples(params(), (short) 2));
		assertArrayEquals(new short[] { 1 }, shorts(own.get_raw(DIAG, 401, 1, 1)));
		assertArrayEquals(new short[] { 1 }, shorts(own.get_raw(DIAG, 401, 1, 0, 0).get(0)));
		own.close();
		assertArrayEquals(new short[] { 2 }, shorts(own.get_raw(DIAG, 401, 1, 1)));

		assertArrayEquals(new short[] { 2 }, shorts(new Retriever(1, "localhost", "", 0).get_raw(DIAG, 401, 1, 1)));
		// version() is the version field followed by " [" and more.
		assertTrue(Retriever.version().startsWith(Retriever.version + " ["));
		assertTrue(DBstorer.version().startsWith(DBstorer.version + " ["));
	}

	@Test
	void errors_come_through_and_a_failed_store_leaves_no_record() throws Exception
	{
		// A shot never stored throws the checked RetrieveException.
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 999999, 1, 0, 0));

		DBstorer.put(501, 1, DIAG, MAIL, "RAW", samples(params("SignalName", 1, "S1"), (short) 1));
		// Channels run from 1 to the count: 2 of a one-channel shot and 0 both throw
		// IndexOutOfBoundsException.
		assertThrows(IndexOutOfBoundsException.class, () -> retriever.get_raw(DIAG, 501, 1, 2));
		assertThrows(IndexOutOfBoundsException.class, () -> retriever.get_raw(DIAG, 501, 1, 0));
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 501, 1, "S9"));

		ArcData no_samples = new ArcData(0d, 0d, 0, params());
		// A channel with neither samples nor frames throws NullPointerException during puts, after
		// channel 1 has been written.
		assertThrows(NullPointerException.class, () -> DBstorer.puts(502, 1, DIAG, MAIL, "RAW", new ArcData[] { samples(params(), (short) 1), no_samples }));
		ArcData refused = new ArcData(0d, 0d, 4, params());
		// A null data pointer with a length of 8 makes dbsWrite answer a negative status, hence
		// DBstoreException.
		refused.setSamples("INT16", null, 8);
		assertThrows(DBstoreException.class, () -> DBstorer.puts(503, 1, DIAG, MAIL, "RAW", Arrays.asList(samples(params(), (short) 1), refused)));
		// Neither failed shot can be read, so the channel written before each failure was not
		// kept.
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 502, 1, 0, 0));
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 503, 1, 0, 0));
	}

	@Test
	void volts_come_from_gain_and_offset_and_other_channels_stay_raw() throws Exception
	{
		Memory flt32 = new Memory(4);
		flt32.setFloat(0, 2.5f);
		ArcData flt32_channel = new ArcData(0d, 0d, 1, params("Gain", 1, "2"));
		flt32_channel.setSamples("FLT32", flt32, 4);
		// Channel 1 has gain 0.5 and offset 1: 1*0.5+1 = 1.5 and -2*0.5+1 = 0.
		DBstorer.puts(601, 1, DIAG, MAIL, "RAW", new ArcData[] { samples(params("Gain", 1, "0.5", "Offset", 1, "1"), (short) 1, (short) -2), samples(params(), (short) 3), flt32_channel });

		ArcData floats = retriever.get(DIAG, 601, 1, 1, Retriever.TYPE_VOLT_FLOAT);
		assertEquals("FLT32", floats.dataSamples.imageType);
		// Two FLT32 values of four bytes each; FLT64 below takes 16.
		assertEquals(8, floats.dataSamples.blockLength);
		assertArrayEquals(new float[] { 1.5f, 0f }, floats.dataSamples.blockBinary.getFloatArray(0, 2));
		ArcData doubles = retriever.get(DIAG, 601, 1, 1, Retriever.TYPE_VOLT_DOUBLE);
		assertEquals("FLT64", doubles.dataSamples.imageType);
		assertEquals(16, doubles.dataSamples.blockLength);
		assertArrayEquals(new double[] { 1.5, 0 }, doubles.dataSamples.blockBinary.getDoubleArray(0, 2));

		// Channel 2 has no gain or offset and stays INT16; channel 3 is already FLT32 and keeps
		// 2.5, not 5 from its gain of 2.
		List<ArcData> raw = retriever.get(DIAG, 601, 1, 2, 3, Retriever.TYPE_VOLT_DOUBLE);
		assertEquals("INT16", raw.get(0).dataSamples.imageType);
		assertArrayEquals(new short[] { 3 }, shorts(raw.get(0)));
		assertEquals("FLT32", raw.get(1).dataSamples.imageType);
		assertEquals(4, raw.get(1).dataSamples.blockLength);
		assertEquals(2.5f, raw.get(1).dataSamples.blockBinary.getFloat(0));
	}

	@Test
	void the_time_axis_comes_from_start_timing_and_sampling_cycle() throws Exception
	{
		// Type code 4 timing in picoseconds: start 1000000, one sample every 500.
		DBstorer.puts(701, 1, DIAG, MAIL, "RAW", new ArcData[] {
			samples(params("StartTiming", 4, "1000000", "SamplingCycle", 4, "500"), (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6),
			samples(params(), (short) 1) });
		ArcData timed = retriever.get_raw(DIAG, 701, 1, 1);
		assertEquals(0, timed.tStatus);
		assertEquals(1000000, timed.startTiming);
		assertEquals(500, timed.samplingCycle);
		assertEquals(6, timed.numOfTimes);

		ArcData part = retriever.get(DIAG, 701, 1, 1, Retriever.TYPE_RAW, Retriever.RANGE_SAMPLES, "3:5");
		assertArrayEquals(new short[] { 3, 4, 5 }, shorts(part));
		// Sample 3 starts at 1000000 + (3-1)*500 = 1001000, and samples 3 to 5 count 3.
		assertEquals(1001000, part.startTiming);
		assertEquals(3, part.numOfTimes);

		// A channel without timing parameters reads with a status in tStatus, not an exception.
		assertEquals(RetrieveLib.NO_DTS_LINK_DATA, retriever.get_raw(DIAG, 701, 1, 2).tStatus);
	}

	@Test
	void each_range_type_limits_samples_and_frames() throws Exception
	{
		// Sample n at 1 ms + (n-1) * 0.1 ms, frame n at 1 ms + (n-1) * 1 ms.
		DBstorer.puts(801, 1, DIAG, MAIL, "RAW", new ArcData[] {
			samples(params("StartTiming", 4, "1000000000", "SamplingCycle", 4, "100000000"), (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7, (short) 8),
			frames(params("StartTiming", 4, "1000000000", "SamplingCycle", 4, "1000000000"), 1, 1, new byte[] { 1 }, new byte[] { 2 }, new byte[] { 3 }, new byte[] { 4 }),
			samples(params(), (short) 1) });

		// EXP is absolute seconds, TRIG seconds after StartTiming, SAMPLES 1-based indices; sample
		// 3 sits at 1 ms + 2*0.1 ms = 1.2 ms, or 0.2 ms after the start.
		Object[][] sample_ranges = { { Retriever.RANGE_EXP, "0.0012:0.0015" }, { Retriever.RANGE_TRIG, "0.0002:0.0005" }, { Retriever.RANGE_SAMPLES, "3:6" } };
		for (Object[] range : sample_ranges)
			assertArrayEquals(new short[] { 3, 4, 5, 6 }, shorts(retriever.get(DIAG, 801, 1, 1, Retriever.TYPE_RAW, (Integer) range[0], (String) range[1])));
		// Frame 2 sits at 2 ms and frame 3 at 3 ms, which is 0.001 and 0.002 s after the start.
		Object[][] frame_ranges = { { Retriever.RANGE_EXP, "0.002:0.003" }, { Retriever.RANGE_TRIG, "0.001:0.002" }, { Retriever.RANGE_FRAMES, "2:3" } };
		for (Object[] range : frame_ranges) {
			ArcData got = retriever.get(DIAG, 801, 1, 2, Retriever.TYPE_RAW, (Integer) range[0], (String) range[1]);
			assertEquals(2, got.dataFrames.num());
			assertArrayEquals(new byte[] { 2 }, frame(got, 0));
			assertArrayEquals(new byte[] { 3 }, frame(got, 1));
		}

		// A range needs a colon, and channel 3 has no timing to place a time range on.
		assertThrows(RetrieveException.class, () -> retriever.get(DIAG, 801, 1, 1, Retriever.TYPE_RAW, Retriever.RANGE_SAMPLES, "3-6"));
		assertThrows(RetrieveException.class, () -> retriever.get(DIAG, 801, 1, 3, Retriever.TYPE_RAW, Retriever.RANGE_EXP, "0:1"));
	}

	@Test
	void subshot_minus_one_joins_a_channel_over_all_subshots() throws Exception
	{
		// Subshot 10 is stored before subshot 2, yet the joined values run 1,2,3,4, in subshot
		// order.
		DBstorer.put(901, 10, DIAG, MAIL, "RAW", samples(params(), (short) 3, (short) 4));
		DBstorer.put(901, 2, DIAG, MAIL, "RAW", samples(params(), (short) 1, (short) 2));
		assertArrayEquals(new short[] { 1, 2, 3, 4 }, shorts(retriever.get_raw(DIAG, 901, -1, 1)));
	}
}
