/*
 * Channel data is written into JNA Memory before storing. The read loop tells frames from samples
 * with IsFrame, prints frames as bytes and samples as shorts, which fits only the INT16 samples
 * stored here, and numbers channels from 1 in read order.
 */
package example;

import com.sun.jna.Memory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import rentaria.ArcData;
import rentaria.ArcParameters;
import rentaria.DBstorer;
import rentaria.Retriever;

/**
 * The example: stores a shot of two sample channels and one frame channel with DBstorer, reads it
 * back with Retriever and prints what came back.
 */
public class StoreAndRead {
	static ArcParameters params(String signal_name)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		values.put("SignalName", signal_name);
		types.put("SignalName", 1);
		return new ArcParameters(values, types);
	}

	public static void main(String[] args) throws Exception
	{
		ArcData[] channels = new ArcData[3];
		for (int ch = 0; ch < 2; ch++) {
			// Four INT16 samples of two bytes each; channel ch holds 100*(ch+1)+idx, so 100..103
			// then 200..203.
			Memory samples = new Memory(4 * 2);
			for (int idx = 0; idx < 4; idx++)
				samples.setShort(idx * 2, (short) (100 * (ch + 1) + idx));
			channels[ch] = new ArcData(0d, 0d, 4, params("signal" + (ch + 1)));
			channels[ch].setSamples("INT16", samples, samples.size());
		}
		channels[2] = new ArcData(0d, 0d, 2, params("camera"));
		// Must come before addFrame, which appends to dataFrames.
		channels[2].initFrames("INT8", 3, 2);
		for (int fr = 0; fr < 2; fr++) {
			// 3x2 pixels of one byte each; frame fr holds 10*(fr+1)+idx, so 10..15 then 20..25.
			Memory frame = new Memory(3 * 2);
			for (int idx = 0; idx < 6; idx++)
				frame.setByte(idx, (byte) (10 * (fr + 1) + idx));
			channels[2].addFrame(frame, frame.size());
		}

		DBstorer storer = new DBstorer();
		storer.puts(1001, 1, "EXAMPLE", "user@localhost", "RAW", channels);
		System.out.println("stored shot 1001 of EXAMPLE with " + DBstorer.version());

		Retriever retriever = new Retriever();
		int ch = 1;
		// A channel range of 0 to 0 reads every channel of the shot, as the tests also expect.
		for (ArcData data : retriever.get_raw("EXAMPLE", 1001, 1, 0, 0)) {
			System.out.print("channel " + ch++ + " " + data.dataParams.dataParams + ": ");
			if (data.IsFrame()) {
				System.out.println(data.dataFrames.num() + " frames of " + data.dataFrames.xSize + "x" + data.dataFrames.ySize + " " + data.dataFrames.imageType);
				for (int fr = 0; fr < data.dataFrames.num(); fr++)
					System.out.println("  frame " + (fr + 1) + ": " + Arrays.toString(data.dataFrames.getBlockBinary(fr).getByteArray(0, (int) data.dataFrames.getBlockLength(fr))));
			}
			else
				System.out.println(data.dataSamples.imageType + " " + Arrays.toString(data.dataSamples.blockBinary.getShortArray(0, (int) data.dataSamples.blockLength / 2)));
		}
		System.out.println("read with " + Retriever.version());
	}
}
