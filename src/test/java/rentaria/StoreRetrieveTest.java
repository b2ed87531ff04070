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
	static final Retriever retriever = new Retriever();

	/** Parameters from triples of name, type code and value. */
	static ArcParameters params(Object... name_type_value)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		for (int idx = 0; idx < name_type_value.length; idx += 3) {
			values.put((String) name_type_value[idx], (String) name_type_value[idx + 2]);
			types.put((String) name_type_value[idx], (Integer) name_type_value[idx + 1]);
		}
		return new ArcParameters(values, types);
	}

	static ArcData samples(ArcParameters params, short... values)
	{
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
			ret.addFrame(data, frame.length);
		}
		return ret;
	}

	static short[] shorts(ArcData data)
	{
		return data.dataSamples.blockBinary.getShortArray(0, (int) data.dataSamples.blockLength / 2);
	}

	static byte[] frame(ArcData data, int idx)
	{
		return data.dataFrames.getBlockBinary(idx).getByteArray(0, (int) data.dataFrames.getBlockLength(idx));
	}

	@Test
	void puts_and_put_store_each_entry_as_the_next_channel() throws Exception
	{
		DBstorer.puts(101, 1, DIAG, MAIL, "RAW", Arrays.asList(samples(params(), (short) 1, (short) 2), null, frames(params(), 1, 1, new byte[] { 7 })));
		List<ArcData> got = retriever.get_raw(DIAG, 101, 1, 0, 0);
		assertEquals(2, got.size());
		assertArrayEquals(new short[] { 1, 2 }, shorts(got.get(0)));
		assertTrue(got.get(1).IsFrame());

		DBstorer.puts(102, 1, DIAG, MAIL, "RAW", new ArcData[] { null, samples(params(), (short) 3) });
		got = retriever.get_raw(DIAG, 102, 1, 0, 0);
		assertEquals(1, got.size());
		assertArrayEquals(new short[] { 3 }, shorts(got.get(0)));

		DBstorer.put(103, 1, DIAG, MAIL, "RAW", samples(params(), (short) 4));
		assertArrayEquals(new short[] { 4 }, shorts(retriever.get_raw(DIAG, 103, 1, 1)));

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

		List<ArcData> range = retriever.get_raw(DIAG, 201, 1, 2, 3);
		assertEquals(2, range.size());
		assertArrayEquals(new short[] { 20 }, shorts(range.get(0)));
		assertArrayEquals(new short[] { 30 }, shorts(range.get(1)));

		List<ArcData> picked = retriever.get_raw(DIAG, 201, 1, new int[] { 3, 1, 3 });
		assertEquals(3, picked.size());
		assertArrayEquals(new short[] { 30 }, shorts(picked.get(0)));
		assertArrayEquals(new short[] { 10, 11 }, shorts(picked.get(1)));
		assertArrayEquals(new short[] { 30 }, shorts(picked.get(2)));

		assertArrayEquals(new short[] { 20 }, shorts(retriever.get_raw(DIAG, 201, 1, "S2")));
		List<ArcData> named = retriever.get_raw(DIAG, 201, 1, new String[] { "S3", "S1" });
		assertArrayEquals(new short[] { 30 }, shorts(named.get(0)));
		assertArrayEquals(new short[] { 10, 11 }, shorts(named.get(1)));

		ArcData first = retriever.get_raw(DIAG, 201, 1, 1);
		assertEquals("INT16", first.dataSamples.imageType);
		assertEquals(4, first.dataSamples.blockLength);
		assertEquals(Arrays.asList("SignalName", "Small", "Byte", "Short", "Int"), new ArrayList<String>(first.dataParams.dataParams.keySet()));
		assertEquals("3000000000", first.dataParams.dataParams.get("Int"));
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
		own.open(DIAG, 401, 1);
		assertEquals(DIAG, own.getDiag());
		DBstorer.put(401, 1, DIAG, MAIL, "RAW", samples(params(), (short) 2));
		assertArrayEquals(new short[] { 1 }, shorts(own.get_raw(DIAG, 401, 1, 1)));
		assertArrayEquals(new short[] { 1 }, shorts(own.get_raw(DIAG, 401, 1, 0, 0).get(0)));
		own.close();
		assertArrayEquals(new short[] { 2 }, shorts(own.get_raw(DIAG, 401, 1, 1)));

		assertArrayEquals(new short[] { 2 }, shorts(new Retriever(1, "localhost", "", 0).get_raw(DIAG, 401, 1, 1)));
		assertTrue(Retriever.version().startsWith(Retriever.version + " ["));
		assertTrue(DBstorer.version().startsWith(DBstorer.version + " ["));
	}

	@Test
	void errors_come_through_and_a_failed_store_leaves_no_record() throws Exception
	{
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 999999, 1, 0, 0));

		DBstorer.put(501, 1, DIAG, MAIL, "RAW", samples(params("SignalName", 1, "S1"), (short) 1));
		assertThrows(IndexOutOfBoundsException.class, () -> retriever.get_raw(DIAG, 501, 1, 2));
		assertThrows(IndexOutOfBoundsException.class, () -> retriever.get_raw(DIAG, 501, 1, 0));
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 501, 1, "S9"));

		ArcData no_samples = new ArcData(0d, 0d, 0, params());
		assertThrows(NullPointerException.class, () -> DBstorer.puts(502, 1, DIAG, MAIL, "RAW", new ArcData[] { samples(params(), (short) 1), no_samples }));
		ArcData refused = new ArcData(0d, 0d, 4, params());
		refused.setSamples("INT16", null, 8);
		assertThrows(DBstoreException.class, () -> DBstorer.puts(503, 1, DIAG, MAIL, "RAW", Arrays.asList(samples(params(), (short) 1), refused)));
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 502, 1, 0, 0));
		assertThrows(RetrieveException.class, () -> retriever.get_raw(DIAG, 503, 1, 0, 0));
	}
}
