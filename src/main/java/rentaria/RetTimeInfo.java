/*
 * Describes a time base in picoseconds: start time, sampling cycle, sample count and a
 * first-sample adjustment that the value constructors add into startTiming.
 */
package rentaria;

class RetTimeInfo {
	protected int	retrieve_tStatus;	// use internal for time checking
	protected long	startTiming;
	protected long	samplingCycle;
	protected long	numOfTimes;
	protected long	firstSampleAdjust;

	/**
	 * Converts seconds to picoseconds (10^12).
	 */
	protected static final long	SEC2PICO = 1000000000000L;

	RetTimeInfo(double start_timing, double sampling_cycle, long first_sample_adjust)
	{
		retrieve_tStatus =	0;
		// For a start of 0.5 s and an adjustment of 10, startTiming is 500000000010; the cast
		// truncates any fraction of a picosecond.
		startTiming =	(long)(start_timing*SEC2PICO)+first_sample_adjust;
		samplingCycle =	(long)(sampling_cycle*SEC2PICO);
		// No count is given to this constructor, so numOfTimes is set to -1.
		numOfTimes =	-1;
		firstSampleAdjust =	first_sample_adjust;
	}

	RetTimeInfo(long start_timing, long sampling_cycle, long first_sample_adjust, long num_times)
	{
		retrieve_tStatus =	0;
		startTiming =	start_timing+first_sample_adjust;
		samplingCycle =	sampling_cycle;
		numOfTimes =	num_times;
		firstSampleAdjust =	first_sample_adjust;
	}

	RetTimeInfo(long start_timing, long sampling_cycle, long first_sample_adjust, long num_times, long begin_no)
	{
		retrieve_tStatus =	0;
		// Moves the start to sample begin_no: start 1000, cycle 10, begin_no 3 and adjustment 0
		// give 1020.
		startTiming =	start_timing+(begin_no-1)*sampling_cycle+first_sample_adjust; // begin_no : 1-origin
		samplingCycle =	sampling_cycle;
		numOfTimes =	num_times;
		firstSampleAdjust =	first_sample_adjust;
	}

	RetTimeInfo(int status)
	{
		retrieve_tStatus =	status;
		startTiming =	0;
		// A status-only time base: start 0, a cycle of one second in picoseconds and a count of
		// -1.
		samplingCycle =	SEC2PICO;
		numOfTimes =	-1;
		firstSampleAdjust =	0;
	}
}
