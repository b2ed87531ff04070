/*
 * Describes one stored channel: its byte and compressed lengths, parameter count, data type, image
 * type, value length, frame flag and two text fields. It is built either from plain values or from
 * JNA by-reference outputs and string pointers. Both constructors substitute an image type derived
 * from the value length when none is given, then derive the sample count from that type.
 */
package rentaria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

class RetChInfo {
	protected int	chNo;
	protected long bytesLength;
	protected long compLength;
	protected short paramCount;
	protected short dataType;
	protected String imageType;
	protected short valueLen;
	protected short isNframe;
	protected String managementStr;
	protected String commentStr;

	/**
	 * Counts samples rather than bytes, derived from bytesLength at the end of each constructor.
	 */
	protected long	dataLength;	///< use internal

	RetChInfo(int	chno, long data_length, long comp_length, short param_count, short data_type, String image_type, short value_len, short is_nframe, String management, String comment)
	{
		chNo = chno;
		bytesLength = data_length;
		compLength = comp_length;
		paramCount = param_count;
		dataType = data_type;
		valueLen = value_len;
		isNframe = is_nframe;
		managementStr = management;
		commentStr = comment;

		// valueLen is assigned before this line because the fallback image type is computed from
		// it.
		if(image_type != null && !image_type.equals("")) imageType = image_type;
		else imageType = ArcData.ToImageType(valueLen);

		// Integer division: if ToBytesPerSample gives 4, 800 bytes give 200 samples and any
		// remainder is dropped.
		dataLength = bytesLength/ArcData.ToBytesPerSample(imageType);
	}

	/**
	 * Every reference and pointer is read here, so none may be null; strings are read from offset
	 * 0.
	 */
	RetChInfo(int chno, LongByReference data_length, LongByReference comp_length, ShortByReference param_count, ShortByReference data_type, Pointer image_type, ShortByReference value_len, ShortByReference is_nframe, Pointer management, Pointer comment)
	{
		chNo = chno;
		bytesLength = data_length.getValue();
		compLength = comp_length.getValue();
		paramCount = param_count.getValue();
		dataType = data_type.getValue();
		imageType = image_type.getString(0);
		valueLen = value_len.getValue();
		isNframe = is_nframe.getValue();
		managementStr = management.getString(0);
		commentStr = comment.getString(0);

		if(imageType == null || imageType.equals("")) imageType = ArcData.ToImageType(valueLen);

		dataLength = bytesLength/ArcData.ToBytesPerSample(imageType);
	}
}
