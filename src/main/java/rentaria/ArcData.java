package rentaria;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.List;

/**
 * One channel, as Retriever reads it and DBstorer stores it: its timing in picoseconds, its
 * parameters, and either its samples or its frames.
 */
public class ArcData {
	/**
	 * In picoseconds; the seconds constructor converts before storing here.
	 */
	public long	startTiming;
	public long	samplingCycle;
	public long	numOfTimes;
	public int	tStatus;
	public ArcParameters	dataParams;
	public Samples	dataSamples;
	/**
	 * IsFrame looks only at this field, so a channel with both samples and frames set reads as
	 * frames.
	 */
	public Frames	dataFrames;

	/**
	 * All samples of a channel in one block.
	 */
	public static class Samples {
		public String	imageType;
		public long	blockLength;
		public Pointer	blockBinary;

		Samples(String image_type, long block_length, Pointer block_binary)
		{
			imageType = image_type;
			blockLength = block_length;
			blockBinary = block_binary;
		}
	}

	/**
	 * The frames of a channel, one block a frame, all of one image type and size.
	 */
	public static class Frames {
		public String	imageType;
		public int	xSize;
		public int	ySize;
		private List<Long>	blockLength = new ArrayList<Long>();
		private List<Pointer>	blockBinary = new ArrayList<Pointer>();

		Frames(String image_type, int x_size, int y_size)
		{
			imageType = image_type;
			xSize = x_size;
			ySize = y_size;
		}

		public int num() { return blockBinary.size(); }
		public long getBlockLength(int idx) { return blockLength.get(idx); }
		public Pointer getBlockBinary(int idx) { return blockBinary.get(idx); }
	}

	public ArcData(long start_timing, long sampling_cycle, long num_times, int t_status, ArcParameters params)
	{
		startTiming = start_timing;
		samplingCycle = sampling_cycle;
		numOfTimes = num_times;
		tStatus = t_status;
		dataParams = params;
	}

	/**
	 * Times in seconds, held as picoseconds.
	 */
	public ArcData(double start_timing, double sampling_cycle, long num_times, ArcParameters params)
	{
		// The cast truncates toward zero, so any fraction of a picosecond is dropped. tStatus
		// starts at 0.
		this((long)(start_timing*RetTimeInfo.SEC2PICO), (long)(sampling_cycle*RetTimeInfo.SEC2PICO), num_times, 0, params);
	}

	public void setSamples(String image_type, Pointer data, long byte_length)
	{
		dataSamples = new Samples(image_type, byte_length, data);
	}

	/**
	 * Replaces any frames added before.
	 */
	public void initFrames(String image_type, int x_size, int y_size)
	{
		dataFrames = new Frames(image_type, x_size, y_size);
	}

	/**
	 * Needs initFrames first, or dataFrames is null and this throws. Both lists grow together, so
	 * index idx means the same frame in each.
	 */
	public void addFrame(Pointer data, long byte_length)
	{
		dataFrames.blockLength.add(byte_length);
		dataFrames.blockBinary.add(data);
	}

	public boolean IsFrame()
	{
		return dataFrames != null;
	}

	/**
	 * The image type of samples value_len bytes wide; "" for a width that has none.
	 */
	static String ToImageType(short value_len)
	{
		switch (value_len) {
		case 1: return "INT8";
		case 2: return "INT16";
		case 4: return "INT32";
		case 8: return "INT64";
		default: return "";
		}
	}

	/**
	 * Bytes per sample of an image type; 1 for a type it does not know, never 0.
	 */
	static int ToBytesPerSample(String image_type)
	{
		switch (image_type) {
		case "INT16": return 2;
		case "INT32": case "FLT32": return 4;
		case "INT64": case "FLT64": return 8;
		// INT8 and every unknown name fall here.
		default: return 1;
		}
	}
}
