/*
 * Wraps a native shot-data retrieval library so that Java callers can fetch diagnostic channels as
 * ArcData objects. A native descriptor (rtrDes) is opened by open() and reused. Each public get
 * overload first checks whether the cached diagnostic, shot, subshot and range match the request;
 * if they differ, it reopens, and it closes again in its finally block only when it opened the
 * descriptor itself. Channel numbers or signal names are then resolved one by one through get_ch,
 * which reads either image frames or one-dimensional samples into native Memory buffers.
 */
package rentaria;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * 計測系JAVAライブラリ - RENTARIARetrieveLib をJNA Wrappingしたインターフェイスクラス
 */
public class Retriever extends RetrieveLib {
	public final static String version = "25.2.0";
	public final static int TYPE_VOLT_FLOAT = 1;
	public final static int TYPE_VOLT_DOUBLE = 2;
	public final static int TYPE_RAW = 0;
	public final static int RANGE_UNSET = 0;
	public final static int RANGE_EXP = 1;
	public final static int RANGE_TRIG = 2;
	public final static int RANGE_SAMPLES = 3;
	public final static int RANGE_FRAMES = 4;

	/**
	 * Set only by the constructors; 0 is passed as the wait timeout to both open calls when no
	 * value is given.
	 */
	private int    transTimeout;	//レトリーブタイムアウト時間
	/**
	 * Chooses the open path: an empty string opens locally, anything else opens directly against
	 * this server.
	 */
	private String transServer;	//ファイル転送サーバ ''ならローカル
	private String transPath;	//ファイル転送ディレクトリ
	private int    transPort;	//テストポート番号

	/**
	 * Native descriptor of the open retrieval; values of 1 or more mean open, 0 means closed, and
	 * a negative value is the failed status left by open().
	 */
	private int rtrDes;
	/**
	 * Shared between a get call and its finally block: true only when that call had to open the
	 * descriptor itself, so a descriptor opened by the caller stays open afterwards.
	 */
	private boolean selfOpen;
	private String rtrDiag;
	/**
	 * Together with rtrDiag, rtrSubShot, rtrRangeType and rtrRange, this records what the current
	 * descriptor was opened for; the get overloads compare against these to decide whether to
	 * reopen.
	 */
	private int rtrShot;
	private int rtrSubShot;
	private int rtrRangeType;
	private String rtrRange;

	//コンストラクタ
	public Retriever() {
		// set_bin() runs before any field is assigned, and the other constructors reach it through
		// this().
		super();
		set_bin();
		
		transTimeout = 0;
		transServer = "";
		transPath = "";
		transPort = 0;
		rtrDes = 0;
		selfOpen = false;
		rtrDiag = "";
		rtrShot = 0;
		rtrSubShot = 0;
		rtrRangeType = RANGE_UNSET;
		rtrRange = null;
	}
	//コンストラクタ
	public Retriever(int _timeout) {
		this();
		transTimeout = _timeout;
	}
	//コンストラクタ
	public Retriever(int _timeout,String _server,String _path,int _port) {
		this();
		transTimeout = _timeout;
		transServer = _server;
		transPath = _path;
		transPort = _port;
	}

	@Override
	protected void finalize() throws Throwable
	{
		try {
			super.finalize();
		} finally {
			// Releases the native descriptor if the object is collected while still open, even if
			// the superclass finalizer throws.
			destruction();
		}
	}
	private void destruction() {
		close();
	}

	public static String version() {
		// Combines the Java-side constant with the version string reported by the native library.
		return new StringBuilder(version).append(" [")
			.append(RLib.INSTR.retrieveVersion())
			.append("]").toString();
	}

	public void close() {
		// Only positive descriptors are closed, so a negative status left by a failed open is
		// never passed to retrieveClose; resetting to 0 forces the next get to reopen.
		if(rtrDes > 0) {
			RLib.INSTR.retrieveClose(rtrDes);
			rtrDes = 0;
		}
	}
	public void open(String diag,int shot,int subshot) throws RetrieveException {
		open(diag,shot,subshot,RANGE_UNSET,null);
	}
	public void open(String diag,int shot,int subshot,int range_type,String range) throws RetrieveException {
		// Any previously open descriptor is released first, so one Retriever holds at most one
		// open retrieval.
		close();
		String except_mes;
		// The default path is written back into the field, so it stays set for every later open on
		// this instance.
		if(!transServer.equals("") && transPath.equals(""))
			transPath = "ShotDataFS";
		if(transServer.equals("")) {
			if(transPort != 0) RLib.INSTR.retrieve_SetTestPort(transPort);
			// A subshot of -1 is kept as all_sub and the call itself uses subshot 1; rtrSubShot
			// then stores 1, so a later get with -1 does not match the cache and reopens.
			short all_sub = ((short) subshot);
			if(-1 == subshot) subshot = 1;
			rtrDes = RLib.INSTR.retrieveOpenWaitWithAllSub(diag,"",shot,(short) subshot,transTimeout,range_type,range,all_sub);
			except_mes = "retrieveOpenWaitWithAllSub";
		} else {
			rtrDes = RLib.INSTR.retrieveOpenDirectWait(diag,transServer,transPath,shot,(short) subshot,transPort,transTimeout);
			except_mes = "retrieveOpenDirectWait";
		}
		// On failure the negative status stays in rtrDes and the cached request fields keep their
		// old values, which forces the next get to reopen.
		if( rtrDes < 0 ) { //open失敗
			throw new RetrieveException(rtrDes,except_mes);
		} else { //open成功
			rtrDiag = diag;
			rtrShot = shot;
			rtrSubShot = subshot;
			rtrRangeType = range_type;
			rtrRange = range;
		}
	}

	public List<ArcData> get(String diag,int shot,int subshot,int start_channel,int end_channel,int conv_type) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,start_channel,end_channel,conv_type,RANGE_UNSET,null);
	}
	public List<ArcData> get_raw(String diag,int shot,int subshot,int start_channel,int end_channel) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,start_channel,end_channel,TYPE_RAW,RANGE_UNSET,null);
	}
	public List<ArcData> get(String diag,int shot,int subshot,int start_channel,int end_channel,int conv_type,int range_type,String range) throws RetrieveException, IndexOutOfBoundsException {
		boolean volt_convert = true;
		int arr_conv_type;
		List<ArcData> list = new ArrayList<ArcData>();
		// Any conv_type other than TYPE_VOLT_FLOAT or TYPE_VOLT_DOUBLE, not only TYPE_RAW, yields
		// unconverted raw data.
		if(TYPE_VOLT_FLOAT != conv_type && TYPE_VOLT_DOUBLE != conv_type) {
			arr_conv_type = TYPE_RAW;
			volt_convert = false;
		} else {
			arr_conv_type = conv_type;
		}
		try {
			selfOpen = false;
			// Reopens when nothing is open or any part of the request differs; Objects.equals lets
			// a null range match a cached null.
			if(1 > rtrDes || !diag.equals(rtrDiag) || shot != rtrShot || subshot != rtrSubShot || range_type != rtrRangeType || !Objects.equals(range, rtrRange)) {
				open(diag,shot,subshot,range_type,range);
				selfOpen = true;
			}
			RetShotInfo sinfo = shot_info(rtrDes);
			//get_ch()へ実パラメータを渡す
			//call retrieveMakeChannelPool DLL
			int st = start_channel;
			int en = end_channel;
			// A start of 0 means channel 1 and an end of 0 means the last channel reported by
			// shot_info.
			if(start_channel == 0) st = 1;
			if(end_channel == 0) en = sinfo.nChannel;
			// The reversed range is rebuilt from the original arguments; for example, start 3 and
			// end 1 give st=1 and en=3, so channels 1, 2 and 3 are read.
			if(st>en) {st = end_channel; en = start_channel;}
			final int[] chs_array = IntStream.rangeClosed(st, en).toArray();
			final IntBuffer ch_numbers = IntBuffer.allocate(chs_array.length);
			ch_numbers.put(chs_array, 0, chs_array.length);
			ch_numbers.rewind();
			// The pool is registered for the whole requested range before any channel is checked
			// against nChannel.
			RLib.INSTR.retrieveMakeChannelPool(rtrDes, chs_array.length, ch_numbers);
			for(int ch=st;ch<en+1;ch++) {
				// A channel above nChannel aborts the loop with an exception, and channels already
				// read are discarded.
				if(ch>sinfo.nChannel)
					throw new IndexOutOfBoundsException("Channel Number");
				else
					list.add(get_ch(ch,null,volt_convert,arr_conv_type));
			}
		} finally {
			if(selfOpen) close();
		}
		return list;
	}
	public List<ArcData> get(String diag,int shot,int subshot,int[] channel,int conv_type) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,channel,conv_type,RANGE_UNSET,null);
	}
	public List<ArcData> get_raw(String diag,int shot,int subshot,int[] channel) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,channel,TYPE_RAW,RANGE_UNSET,null);
	}
	public List<ArcData> get(String diag,int shot,int subshot,int[] channel,int conv_type,int range_type,String range) throws RetrieveException, IndexOutOfBoundsException {
		boolean volt_convert = true;
		int arr_conv_type;
		List<ArcData> list = new ArrayList<ArcData>();
		if(TYPE_VOLT_FLOAT != conv_type && TYPE_VOLT_DOUBLE != conv_type) {
			arr_conv_type = TYPE_RAW;
			volt_convert = false;
		} else {
			arr_conv_type = conv_type;
		}
		try {
			selfOpen = false;
			if(1 > rtrDes || !diag.equals(rtrDiag) || shot != rtrShot || subshot != rtrSubShot || range_type != rtrRangeType || !Objects.equals(range, rtrRange)) {
				open(diag,shot,subshot,range_type,range);
				selfOpen = true;
			}
			RetShotInfo sinfo = shot_info(rtrDes);
			//get_ch()へ実パラメータを渡す
			//call retrieveMakeChannelPool DLL
			final IntBuffer ch_numbers = IntBuffer.allocate(channel.length);
			ch_numbers.put(channel, 0, channel.length);
			ch_numbers.rewind();
			RLib.INSTR.retrieveMakeChannelPool(rtrDes, channel.length, ch_numbers);
			int ch = 0;
			for(int idx=0;idx<channel.length;idx++) {
				ch = channel[idx];
				if(ch>sinfo.nChannel)
					throw new IndexOutOfBoundsException("Channel Number");
				else
					list.add(get_ch(ch,null,volt_convert,arr_conv_type));
			}
		} finally {
			if(selfOpen) close();
		}
		return list;
	}
	public List<ArcData> get(String diag,int shot,int subshot,String[] signal_name,int conv_type) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,signal_name,conv_type,RANGE_UNSET,null);
	}
	public List<ArcData> get_raw(String diag,int shot,int subshot,String[] signal_name) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,signal_name,TYPE_RAW,RANGE_UNSET,null);
	}
	public List<ArcData> get(String diag,int shot,int subshot,String[] signal_name,int conv_type,int range_type,String range) throws RetrieveException, IndexOutOfBoundsException {
		boolean volt_convert = true;
		int arr_conv_type;
		List<ArcData> list = new ArrayList<ArcData>();
		if(TYPE_VOLT_FLOAT != conv_type && TYPE_VOLT_DOUBLE != conv_type) {
			arr_conv_type = TYPE_RAW;
			volt_convert = false;
		} else {
			arr_conv_type = conv_type;
		}
		try {
			selfOpen = false;
			if(1 > rtrDes || !diag.equals(rtrDiag) || shot != rtrShot || subshot != rtrSubShot || range_type != rtrRangeType || !Objects.equals(range, rtrRange)) {
				open(diag,shot,subshot,range_type,range);
				selfOpen = true;
			}
			// The returned shot information is not used here; names are resolved by ch_info inside
			// get_ch, and a name that is not found has no bounds check here.
			shot_info(rtrDes);
			for(int idx=0;idx<signal_name.length;idx++) 
				list.add(get_ch(0,signal_name[idx],volt_convert,arr_conv_type));
		} finally {
			if(selfOpen) close();
		}
		return list;
	}
	public ArcData    get(String diag,int shot,int subshot,int channel, int conv_type) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,channel,conv_type,RANGE_UNSET,null);
	}
	public ArcData    get_raw(String diag,int shot,int subshot,int channel) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,channel,TYPE_RAW,RANGE_UNSET,null);
	}
	public ArcData    get(String diag,int shot,int subshot,int channel, int conv_type,int range_type,String range) throws RetrieveException, IndexOutOfBoundsException {
		// Channel 0 is rejected because the range overload would read 0 as channel 1 or as the
		// last channel; the one-element range then returns its only entry.
		if(channel<=0) throw new IndexOutOfBoundsException("Channel Number");
		return get(diag,shot,subshot,channel,channel,conv_type,range_type,range).get(0);
	}
	public ArcData    get(String diag,int shot,int subshot,String signal_name, int conv_type) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,signal_name,conv_type,RANGE_UNSET,null);
	}
	public ArcData    get_raw(String diag,int shot,int subshot,String signal_name) throws RetrieveException, IndexOutOfBoundsException {
		return get(diag,shot,subshot,signal_name,TYPE_RAW,RANGE_UNSET,null);
	}
	public ArcData    get(String diag,int shot,int subshot,String signal_name, int conv_type,int range_type,String range) throws RetrieveException, IndexOutOfBoundsException {
		ArcData ret = null;
		boolean volt_convert = true;
		int arr_conv_type;
		if(TYPE_VOLT_FLOAT != conv_type && TYPE_VOLT_DOUBLE != conv_type) {
			arr_conv_type = TYPE_RAW;
			volt_convert = false;
		} else {
			arr_conv_type = conv_type;
		}
		try {
			selfOpen = false;
			if(1 > rtrDes || !diag.equals(rtrDiag) || shot != rtrShot || subshot != rtrSubShot || range_type != rtrRangeType || !Objects.equals(range, rtrRange)) {
				open(diag,shot,subshot,range_type,range);
				selfOpen = true;
			}
			shot_info(rtrDes);
			ret = get_ch(0,signal_name,volt_convert,arr_conv_type);
		} finally {
			if(selfOpen) close();
		}
		return ret;
	}
	/**
	 * Reads one channel, picked by number when signal_name is null and by name otherwise, from the
	 * currently open descriptor; callers must have opened rtrDes first.
	 */
	ArcData   get_ch(int channel,String signal_name, boolean volt_convert, int array_type) throws RetrieveException {
		int sts=0;
		ArcData arcd;
		RetChInfo cinfo = null;
		RetTimeInfo tinfo;

		//get channel informations
		if(signal_name == null)
			cinfo = ch_info(rtrDes, channel);
		else
			cinfo = ch_info(rtrDes, signal_name);
		//get parameters
		ArcParameters cparams = ch_params(rtrDes, cinfo.chNo, cinfo.paramCount);

		// A non-zero isNframe marks image data; it also serves as the default last frame number.
		if(0 != cinfo.isNframe) { //画像
			tinfo = time_info(rtrDes, cinfo.chNo);
			// Timing is attached only when the time status is 0; otherwise the data gets zero
			// start and cycle with a count of -1.
			if(tinfo.retrieve_tStatus == 0)
				arcd = new ArcData(tinfo.startTiming, tinfo.samplingCycle, tinfo.numOfTimes, tinfo.retrieve_tStatus, cparams);
			else
				arcd = new ArcData(0d, 0d, -1, cparams);
			int bframe=1, eframe=cinfo.isNframe;
			LongByReference begin_no = new LongByReference(),end_no = new LongByReference();
			sts = RLib.INSTR.retrieveGetRetrieveNo(rtrDes,cinfo.chNo,begin_no,end_no);
			// When the native call succeeds, its reported frame range replaces the default of 1 to
			// isNframe, and the long values are narrowed to int.
			if(sts == 0) {
				bframe = (int) begin_no.getValue();
				eframe = (int) end_no.getValue();
			}
			// The size and shape of the first frame in the range are used to size the buffer for
			// every frame.
			RetFrameInfo finfo = frame_info(rtrDes, cinfo.chNo, bframe);
			arcd.initFrames(finfo.imageType, finfo.frameX, finfo.frameY);
			LongByReference get_length = new LongByReference();
			for(int f=bframe;f<=eframe;f++) {
				// Each frame gets its own buffer, and the length actually read is passed to
				// addFrame.
				Pointer frdata = new Memory(finfo.byteLength);
				sts = RLib.INSTR.retrieveFrameData_ex(rtrDes,cinfo.chNo,f,frdata,finfo.byteLength,get_length);
				if(sts < 0)
					throw new RetrieveException(sts,"retrieveFrameData_ex");
				else
					arcd.addFrame(frdata,get_length.getValue());
			}
		} else { //一次元配列
			if(cinfo.bytesLength > 0) { //データ有り
				Pointer chdata = null;
				if(volt_convert) {
					LongByReference get_length = new LongByReference();
					// The number returned here divides dataLength when sizing the converted
					// buffer; for example, dataLength 1000, a value of 2 and FLOAT give 500*4 =
					// 2000 bytes.
					int syn_num = RLib.INSTR.retrieveChVsynthesizedNumber(rtrDes,cinfo.chNo);
					if(syn_num != 0) {
						if(TYPE_VOLT_FLOAT == array_type)
							chdata = new Memory((cinfo.dataLength/syn_num)*4L);
						else
							chdata = new Memory((cinfo.dataLength/syn_num)*8L);
						sts = RLib.INSTR.retrieveChV_ex(rtrDes,cinfo.chNo,chdata,cinfo.dataLength,get_length,array_type);
					}
					// sts is still 0 when syn_num is 0, so the raw branch is reached through
					// either condition.
					if(syn_num == 0 || -122 == sts) { //retrieveChV_exが使えない場合(合成数0またはステータス-122)は生データを取得する
						if(sts == -122) chdata=null;
						chdata = new Memory(cinfo.bytesLength);
						sts = RLib.INSTR.retrieveChData_ex(rtrDes,cinfo.chNo,chdata,cinfo.bytesLength,get_length);
						if(sts < 0)
							throw new RetrieveException(sts,"retrieveChData_ex");
					} else if(sts < 0) {
						throw new RetrieveException(sts,"retrieveChV_ex");
					} else {
						// The data now holds floating-point values, so the image type and byte
						// length in cinfo are overwritten; for example, 500 returned values give
						// 2000 bytes for FLT32 or 4000 for FLT64.
						if(TYPE_VOLT_FLOAT == array_type) {
							cinfo.imageType = "FLT32";
							cinfo.bytesLength = get_length.getValue() * 4;
						} else {
							cinfo.imageType = "FLT64";
							cinfo.bytesLength = get_length.getValue() * 8;
						}
					}
				} else {
					LongByReference get_length = new LongByReference();
					chdata = new Memory(cinfo.bytesLength);
					sts = RLib.INSTR.retrieveChData_ex(rtrDes,cinfo.chNo,chdata,cinfo.bytesLength,get_length);
					if(sts < 0)
						throw new RetrieveException(sts,"retrieveChData_ex");
				}
				// Timing is read after the samples and, unlike the frame path, is attached
				// whatever its status.
				tinfo = time_info(rtrDes, cinfo.chNo);
				arcd = new ArcData(tinfo.startTiming, tinfo.samplingCycle, tinfo.numOfTimes, tinfo.retrieve_tStatus, cparams);
				arcd.setSamples(cinfo.imageType, chdata, cinfo.bytesLength);
			} else { //データ無し
				// A channel with no bytes still yields an ArcData with its parameters, a count of
				// -1 and empty samples.
				arcd = new ArcData(0d, 0d, -1, cparams);
				arcd.setSamples(cinfo.imageType, null, 0L);
			}
		}
		return arcd;
	}

	/**
	 * Returns the diagnostic name of the last successful open; it is not cleared by close().
	 */
	public String getDiag() {
		return rtrDiag;
	}
}
