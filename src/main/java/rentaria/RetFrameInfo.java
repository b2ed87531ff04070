/*
 * Describes one frame of a channel by its channel and frame numbers, byte length, image type and
 * width and height. It is filled either from plain values or from JNA by-reference outputs, with
 * the image type read as a string from a pointer.
 */
package rentaria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

class RetFrameInfo {
	int chNo; 
	int frNo; 
	long byteLength; 
	String imageType;
	int frameX;
	int frameY;

	RetFrameInfo(int chno, int frameno, long byte_length, String image_type, int frame_x, int frame_y)
	{
		chNo = chno;
		frNo = frameno;
		byteLength = byte_length;
		imageType = image_type;
		frameX = frame_x;
		frameY = frame_y;
	}

	/**
	 * Channel and frame numbers are stored as given; only the other values are read from the
	 * references.
	 */
	RetFrameInfo(int chno, int frameno, LongByReference byte_length, Pointer image_type, IntByReference frame_x, IntByReference frame_y)
	{
		chNo = chno;
		frNo = frameno;
		byteLength = byte_length.getValue();
		imageType = image_type.getString(0);
		frameX = frame_x.getValue();
		frameY = frame_y.getValue();
	}
}
