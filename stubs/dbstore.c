/*
 * Stand-in, not the real thing: replaces the native dbstore library (libdbstore.so) and the shot
 * data servers behind it with the plain-file store of store.h, for the functions that DBstorer
 * calls. dbsOpen starts a record of (diag, shot, subshot, data_type); dbsWrite and
 * dbsOpenFrame/dbsWriteFrame_ex/dbsCloseFrame add channels 1, 2, ... in turn; dbsClose makes the
 * record readable, replacing an earlier one of the same shot; dbsAbort drops it. A bad
 * descriptor, an empty diag, a channel or frame out of turn, or bytes missing give a negative
 * status.
 */
#include "store.h"

static record_t *open_records[64];

static record_t *record_of(int dbs_d)
{
	return (dbs_d > 0 && dbs_d < 64) ? open_records[dbs_d] : NULL;
}

const char *dbsVersion(void)
{
	return "dbstore stand-in 1.0";
}

int dbsOpen(const char *mail_address, const char *diag, int shot, short subshot, const char *data_type)
{
	if (!diag || !*diag) return -1;
	for (int d = 1; d < 64; d++) {
		if (!open_records[d]) {
			record_t *r = open_records[d] = calloc(1, sizeof(record_t));
			r->data_type = dup_str(data_type);
			rec_path(r->path, diag, shot, subshot);
			return d;
		}
	}
	return -2;
}

static void add_params(chan_t *c, int count, const char **names, const char **values, const int *types)
{
	for (int p = 0; p < count; p++) add_param(c, types[p], names[p], values[p]);
}

/* The next channel, when ch is its number. */
static chan_t *new_chan(int dbs_d, int ch, const char *image_type)
{
	record_t *r = record_of(dbs_d);
	if (!r || ch != r->nch + 1) return NULL;
	chan_t *c = add_chan(r);
	c->image_type = dup_str(image_type);
	return c;
}

/* The last channel, when ch is its number and it holds frames. */
static chan_t *frame_chan(int dbs_d, int ch)
{
	record_t *r = record_of(dbs_d);
	return (r && ch == r->nch && r->chs[ch - 1].is_frame) ? &r->chs[ch - 1] : NULL;
}

int dbsWrite(int dbs_d, int ch, int param_count, const char **param_names, const char **param_values, const int *param_types, long long byte_length, const void *data, const char *image_type)
{
	if (byte_length < 0 || (byte_length > 0 && !data)) return -3;
	chan_t *c = new_chan(dbs_d, ch, image_type);
	if (!c) return -4;
	add_params(c, param_count, param_names, param_values, param_types);
	add_bytes(c, data, byte_length, 1);
	return 0;
}

int dbsOpenFrame(int dbs_d, int ch, int x_size, int y_size, const char *image_type)
{
	chan_t *c = new_chan(dbs_d, ch, image_type);
	if (!c) return -4;
	c->is_frame = 1;
	c->x = x_size;
	c->y = y_size;
	return 0;
}

int dbsWriteFrame_ex(int dbs_d, int ch, int frame_no, long long byte_length, const void *data)
{
	chan_t *c = frame_chan(dbs_d, ch);
	if (!c || frame_no != c->nblock + 1) return -4;
	if (byte_length < 0 || (byte_length > 0 && !data)) return -3;
	add_bytes(c, data, byte_length, 1);
	return 0;
}

int dbsCloseFrame(int dbs_d, int ch, int param_count, const char **param_names, const char **param_values, const int *param_types)
{
	chan_t *c = frame_chan(dbs_d, ch);
	if (!c) return -4;
	add_params(c, param_count, param_names, param_values, param_types);
	return 0;
}

int dbsClose(int dbs_d)
{
	record_t *r = record_of(dbs_d);
	if (!r) return -5;
	int sts = write_record(r);
	free_record(r);
	open_records[dbs_d] = NULL;
	return sts;
}

int dbsAbort(int dbs_d)
{
	record_t *r = record_of(dbs_d);
	if (!r) return -5;
	free_record(r);
	open_records[dbs_d] = NULL;
	return 0;
}
