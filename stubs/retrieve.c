/*
 * Stand-in, not the real thing: replaces the native Retrieve library (libretrieve.so) and the
 * shot data servers behind it with the plain-file store of store.h, which the dbstore stand-in
 * (dbstore.c) fills, for the functions that RetrieveLib and Retriever call, with their arguments
 * in the order Retriever passes them. An open finds the record, waiting up to the given seconds
 * for it to appear, and reads it whole; the direct form takes its server and path and reads the
 * same local store.
 *
 * What it answers beyond the stored bytes, from the channel's parameters:
 * - Voltage: retrieveChVsynthesizedNumber is 1 for a channel with a parameter Gain, else 0.
 *   retrieveChV_ex gives raw * Gain + Offset (Offset 0 when absent) as float (flag 1,
 *   TYPE_VOLT_FLOAT) or double (else), and the number of values as the length; it answers -122
 *   for a channel whose samples are not INT8, INT16, INT32 or INT64.
 * - Time axis: retrieveTimeInfo2 answers 0 for a channel with parameters StartTiming and
 *   SamplingCycle (picoseconds, integers), with StartTiming, the time of its first sample, and the
 *   cycle as 8-byte integers and the number of samples (frames for a frame channel) served as
 *   time_array_size; without them it answers NO_DTS_LINK_DATA (54).
 *   retrieveGetRetrievePseudoNo and retrieveGetRetrieveNo give the first and last number served,
 *   1-origin, of samples (frames for a frame channel).
 * - Ranges, given at open as "begin:end", both ends in: RANGE_SAMPLES (3) and RANGE_FRAMES (4)
 *   are sample and frame numbers, 1-origin, and limit sample and frame channels; RANGE_EXP (1) is
 *   seconds of the channel's own time, StartTiming + (n-1) * SamplingCycle, and RANGE_TRIG (2)
 *   seconds from its first sample, on either kind of channel. retrieveChInfo_ex and the data
 *   calls serve only that part; a time range on a channel without timing, or a range string that
 *   does not parse, gives a negative status.
 * - Subshot -1, given as the all-subshot option: each channel is the channel of that number in
 *   all stored subshots of the shot, joined in subshot order.
 */
#define _GNU_SOURCE
#include <math.h>
#include <stdint.h>

#include "store.h"

typedef struct {
	record_t *rec;
	int range_type;
	double range_begin, range_end;
} desc_t;

static desc_t *open_descs[64];
static int test_port;

static const char *param_value(chan_t *c, const char *name)
{
	for (int p = 0; p < c->nparam; p++)
		if (strcmp(c->params[p].name, name) == 0) return c->params[p].value;
	return NULL;
}

/* Whether the channel has StartTiming and SamplingCycle, and their picoseconds. */
static int timing(chan_t *c, long long *start, long long *cycle)
{
	const char *start_s = param_value(c, "StartTiming"), *cycle_s = param_value(c, "SamplingCycle");
	if (!start_s || !cycle_s) return 0;
	*start = atoll(start_s);
	*cycle = atoll(cycle_s);
	return 1;
}

/* Bytes per sample of an image type, from the bits it names: INT16 2, FLT64 8; 1 at least. */
static int bytes_per(const char *image_type)
{
	int bits = atoi(image_type + strcspn(image_type, "0123456789"));
	return bits >= 8 ? bits / 8 : 1;
}

static chan_t *chan_of(int rtr_d, int ch_no, desc_t **d)
{
	*d = (rtr_d > 0 && rtr_d < 64) ? open_descs[rtr_d] : NULL;
	return (*d && ch_no >= 1 && ch_no <= (*d)->rec->nch) ? &(*d)->rec->chs[ch_no - 1] : NULL;
}

/*
 * The part of a channel that is served: its first sample (frame for a frame channel), 1-origin,
 * in *begin_no, and their count as the answer; negative when there is none such.
 */
static long long served(int rtr_d, int ch_no, chan_t **c, long long *begin_no)
{
	desc_t *d;
	if (!(*c = chan_of(rtr_d, ch_no, &d))) return -11;
	long long n = (*c)->is_frame ? (*c)->nblock : (*c)->nblock ? (*c)->lens[0] / bytes_per((*c)->image_type) : 0;
	double lo = 1, hi = n;
	if (d->range_type == 1 || d->range_type == 2) {
		long long start, cyc;
		if (!timing(*c, &start, &cyc)) return -12;
		long long off = (d->range_type == 1) ? -start : 0;
		lo = ceil((double)(llround(d->range_begin * 1e12) + off) / cyc) + 1;
		hi = floor((double)(llround(d->range_end * 1e12) + off) / cyc) + 1;
	}
	else if ((d->range_type == 3 && !(*c)->is_frame) || (d->range_type == 4 && (*c)->is_frame)) {
		lo = ceil(d->range_begin);
		hi = floor(d->range_end);
	}
	*begin_no = lo > 1 ? (long long)lo : 1;
	long long end_no = hi < n ? (long long)hi : n;
	return end_no >= *begin_no ? end_no - *begin_no + 1 : 0;
}

/* The record of one subshot, or, with all, the channels of all its shot's subshots joined. */
static record_t *load(const char *diag, int shot, short sub, int all)
{
	char path[1024], prefix[300];
	record_t *r = NULL, *o;
	struct dirent **names;
	rec_path(path, diag, shot, sub);
	if (!all) return read_record(path);
	int len = snprintf(prefix, sizeof prefix, "%s_%d_", diag, shot);
	int count = scandir(store_dir(), &names, NULL, versionsort);
	for (int i = 0; i < count; i++) {
		char *end, *name = names[i]->d_name;
		if (strncmp(name, prefix, len) == 0 && (strtol(name + len, &end, 10), end > name + len && !*end)) {
			rec_path(path, diag, shot, atoi(name + len));
			if (!r) r = read_record(path);
			else if ((o = read_record(path)) != NULL) {
				for (int ch = 0; ch < r->nch && ch < o->nch; ch++)
					for (int b = 0; b < o->chs[ch].nblock; b++)
						add_bytes(&r->chs[ch], o->chs[ch].blocks[b], o->chs[ch].lens[b], r->chs[ch].is_frame);
				free_record(o);
			}
		}
		free(names[i]);
	}
	if (count >= 0) free(names);
	return r;
}

static int open_record(const char *diag, int shot, short sub, int wait, int all, int range_type, const char *range)
{
	desc_t range_of = { NULL, range_type, 0, 0 };
	char *end = NULL;
	record_t *r;
	if (range_type != 0) {
		range_of.range_begin = strtod(range ? range : "", &end);
		if (end == range || *end != ':') return -9;
		range_of.range_end = strtod(range = end + 1, &end);
		if (end == range || *end) return -9;
	}
	for (int i = 0; !(r = load(diag ? diag : "", shot, sub, all)) && i < wait * 10; i++) usleep(100000);
	if (!r) return -1;
	for (int d = 1; d < 64; d++) {
		if (!open_descs[d]) {
			open_descs[d] = malloc(sizeof(desc_t));
			*open_descs[d] = range_of;
			open_descs[d]->rec = r;
			return d;
		}
	}
	free_record(r);
	return -2;
}

int retrieveOpenWaitWithAllSub(const char *diag, const char *server, int shot, short sub, int wait, int option, const char *range, short sub_option)
{
	return open_record(diag, shot, sub, wait, sub_option == -1, option, range);
}

int retrieveOpenDirectWait(const char *diag, const char *server, const char *path, int shot, short sub, int port, int wait)
{
	return open_record(diag, shot, sub, wait, 0, 0, NULL);
}

void retrieve_SetTestPort(int port)
{
	test_port = port;
}

const char *retrieveVersion(void)
{
	return "Retrieve stand-in 1.0";
}

int retrieveClose(int rtr_d)
{
	desc_t *d;
	chan_of(rtr_d, 0, &d);
	if (!d) return -3;
	free_record(d->rec);
	free(d);
	open_descs[rtr_d] = NULL;
	return 0;
}

int retrieveShotInfo(int rtr_d, int *n_channel, short *year, short *month, short *day, short *hour, short *min, short *sec, char *management, char *comment, int comment_size, char *server)
{
	desc_t *d;
	chan_of(rtr_d, 0, &d);
	if (!d) return -3;
	struct tm t;
	localtime_r(&d->rec->stored, &t);
	*n_channel = d->rec->nch;
	*year = t.tm_year + 1900;
	*month = t.tm_mon + 1;
	*day = t.tm_mday;
	*hour = t.tm_hour;
	*min = t.tm_min;
	*sec = t.tm_sec;
	snprintf(management, 32, "%s", d->rec->data_type);
	snprintf(comment, comment_size, "%s", "");
	snprintf(server, 32, "%s", "localhost");
	return 0;
}

int retrieveMakeChannelPool(int rtr_d, int count, const int *pool)
{
	desc_t *d;
	for (int i = 0; i < count; i++)
		if (!chan_of(rtr_d, pool[i], &d)) return -4;
	return 0;
}

int retrieveChInfo_ex(int rtr_d, int ch_no, long long *data_length, long long *comp_length, short *param_count, short *data_type, char *image_type, short *value_len, short *is_nframe, char *management, char *comment, int comment_size)
{
	chan_t *c;
	long long begin_no, n = served(rtr_d, ch_no, &c, &begin_no);
	if (n < 0) return (int)n;
	*data_length = c->is_frame ? 0 : n * bytes_per(c->image_type);
	for (long long i = 0; c->is_frame && i < n; i++) *data_length += c->lens[begin_no - 1 + i];
	*comp_length = *data_length;
	*param_count = c->nparam;
	*data_type = 0;
	snprintf(image_type, 32, "%s", c->image_type);
	*value_len = bytes_per(c->image_type);
	*is_nframe = c->is_frame ? n : 0;
	snprintf(management, 32, "%s", open_descs[rtr_d]->rec->data_type);
	snprintf(comment, comment_size, "%s", "");
	return 0;
}

/* retrieveChInfo_ex of the channel whose parameter SignalName is signal_name. */
int retrieveChInfo2_ex(int rtr_d, const char *signal_name, long long *data_length, long long *comp_length, short *param_count, short *data_type, char *image_type, short *value_len, short *is_nframe, char *management, char *comment, int comment_size, int *ch_no)
{
	desc_t *d;
	chan_t *c;
	for (*ch_no = 1; (c = chan_of(rtr_d, *ch_no, &d)) != NULL; (*ch_no)++) {
		const char *name = param_value(c, "SignalName");
		if (name && strcmp(name, signal_name) == 0)
			return retrieveChInfo_ex(rtr_d, *ch_no, data_length, comp_length, param_count, data_type, image_type, value_len, is_nframe, management, comment, comment_size);
	}
	return -5;
}

int retrieveChParam_s(int rtr_d, int ch_no, int param_no, char *param_name, int name_size, char *param_value, int value_size, int *param_type)
{
	desc_t *d;
	chan_t *c = chan_of(rtr_d, ch_no, &d);
	if (!c || param_no < 0 || param_no >= c->nparam) return -6;
	snprintf(param_name, name_size, "%s", c->params[param_no].name);
	snprintf(param_value, value_size, "%s", c->params[param_no].value);
	*param_type = c->params[param_no].type;
	return 0;
}

int retrieveChData_ex(int rtr_d, int ch_no, char *data, long long element_cnt, long long *data_length)
{
	chan_t *c;
	long long begin_no, n = served(rtr_d, ch_no, &c, &begin_no);
	if (n < 0 || c->is_frame) return -7;
	int bps = bytes_per(c->image_type);
	*data_length = n * bps < element_cnt ? n * bps : element_cnt;
	memcpy(data, c->blocks[0] + (begin_no - 1) * bps, *data_length);
	return 0;
}

/* The served frame frame_no of a frame channel, or NULL. */
static chan_t *frame_of(int rtr_d, int ch_no, int frame_no)
{
	chan_t *c;
	long long begin_no, n = served(rtr_d, ch_no, &c, &begin_no);
	return (n >= 0 && c->is_frame && frame_no >= begin_no && frame_no < begin_no + n) ? c : NULL;
}

int retrieveFrameInfo_ex(int rtr_d, int ch_no, int frame_no, long long *data_length, char *image_type, int *frame_x, int *frame_y)
{
	chan_t *c = frame_of(rtr_d, ch_no, frame_no);
	if (!c) return -8;
	*data_length = c->lens[frame_no - 1];
	snprintf(image_type, 32, "%s", c->image_type);
	*frame_x = c->x;
	*frame_y = c->y;
	return 0;
}

int retrieveFrameData_ex(int rtr_d, int ch_no, int frame_no, char *data, long long element_cnt, long long *data_length)
{
	chan_t *c = frame_of(rtr_d, ch_no, frame_no);
	if (!c) return -8;
	*data_length = c->lens[frame_no - 1] < element_cnt ? c->lens[frame_no - 1] : element_cnt;
	memcpy(data, c->blocks[frame_no - 1], *data_length);
	return 0;
}

int retrieveChVsynthesizedNumber(int rtr_d, int ch_no)
{
	desc_t *d;
	chan_t *c = chan_of(rtr_d, ch_no, &d);
	return !c ? -11 : param_value(c, "Gain") ? 1 : 0;
}

int retrieveChV_ex(int rtr_d, int ch_no, void *data, long long el_cnt, long long *data_length, int flag)
{
	chan_t *c;
	char type[40];
	long long begin_no, n = served(rtr_d, ch_no, &c, &begin_no);
	if (n < 0) return (int)n;
	const char *gain = param_value(c, "Gain"), *offset = param_value(c, "Offset");
	snprintf(type, sizeof type, " %s ", c->image_type);
	if (!gain || c->is_frame || !strstr(" INT8 INT16 INT32 INT64 ", type)) return -122;
	int bps = bytes_per(c->image_type), shift = 64 - 8 * bps;
	*data_length = n < el_cnt ? n : el_cnt;
	for (long long i = 0; i < *data_length; i++) {
		uint64_t raw = 0;
		memcpy(&raw, c->blocks[0] + (begin_no - 1 + i) * bps, bps);
		double volt = (double)((int64_t)(raw << shift) >> shift) * atof(gain) + (offset ? atof(offset) : 0);
		if (flag == 1) ((float *)data)[i] = (float)volt;
		else ((double *)data)[i] = volt;
	}
	return 0;
}

int retrieveTimeInfo2(int rtr_d, int ch_no, char *dts_source, char *dts_hostid, char *dts_moduleid, char *dts_trig_channel, char *clk_source, char *clk_hostid, char *clk_moduleid, char *dts_clk_channel, int *dts_user_define, char *clk_ext_int, long long *time_array_size, long long *clock_cycle, long long *trig_delay, long long *sampling0timing, int flag, long long *first_adjustment)
{
	chan_t *c;
	long long begin_no, n = served(rtr_d, ch_no, &c, &begin_no);
	if (n < 0) return (int)n;
	if (!timing(c, sampling0timing, clock_cycle)) return 54;	/* NO_DTS_LINK_DATA */
	*time_array_size = n;
	*trig_delay = 0;
	*first_adjustment = 0;
	return 0;
}

/* The first and last served number, 1-origin: samples, or frames for a frame channel. */
int retrieveGetRetrieveNo(int rtr_d, int ch_no, long long *begin_no, long long *end_no)
{
	chan_t *c;
	long long n = served(rtr_d, ch_no, &c, begin_no);
	if (n < 0) return (int)n;
	*end_no = *begin_no + n - 1;
	return 0;
}

int retrieveGetRetrievePseudoNo(int rtr_d, int ch_no, long long *begin_no, long long *end_no)
{
	return retrieveGetRetrieveNo(rtr_d, ch_no, begin_no, end_no);
}
