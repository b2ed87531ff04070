/*
 * Copies a shot's channel count, date and time, and three native strings out of JNA holders into
 * plain fields once, at construction, so later reads need no native call.
 */
package rentaria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.ShortByReference;

class RetShotInfo {
	protected int	nChannel;
	protected short	year;
	protected short	month;
	protected short	day;
	protected short	hour;
	protected short	min;
	protected short	sec;
	protected String	managementStr;
	protected String	commentStr;
	protected String	serverStr;

	RetShotInfo(IntByReference n_channel, ShortByReference year, ShortByReference month, ShortByReference day, ShortByReference hour, ShortByReference min, ShortByReference sec, Pointer management, Pointer comment, Pointer server)
	{
		nChannel = n_channel.getValue();
		this.year = year.getValue();
		this.month = month.getValue();
		this.day = day.getValue();
		this.hour = hour.getValue();
		this.min = min.getValue();
		this.sec = sec.getValue();
		// getString(0) reads from the pointer's start up to the first zero byte.
		managementStr = management.getString(0);
		commentStr = comment.getString(0);
		serverStr = server.getString(0);
	}
}
