package rentaria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

/**
 * Per-frame size and image type of one channel.
 */
class RetFrameInfo {
	int chNo; 
	int frNo; 
	long byteLength; 
	String imageType;
	int farmeX;
	int farmeY;

	RetFrameInfo(int chno, int frameno, long byte_length, String image_type, int frame_x, int frame_y)
	{
		chNo = chno;
		frNo = frameno;
		byteLength = byte_length;
		imageType = image_type;
		farmeX = frame_x;
		farmeY = frame_y;
	}

	/**
	 * Copies the native out-values at construction.
	 */
	RetFrameInfo(int chno, int frameno, LongByReference byte_length, Pointer image_type, IntByReference frame_x, IntByReference frame_y)
	{
		chNo = chno;
		frNo = frameno;
		byteLength = byte_length.getValue();
		imageType = image_type.getString(0);
		farmeX = frame_x.getValue();
		farmeY = frame_y.getValue();
	}
}
