/*
 * Stand-in, not the real thing: the store of plain files that the stand-ins of the dbstore
 * library (dbstore.c) and the Retrieve library (retrieve.c) share in place of the shot data
 * servers. The store is the folder named by the environment variable RENTARIA_STORE; a record is
 * one folder <diag>_<shot>_<subshot> in it, holding "info" (channel count and data_type, its time
 * the time the record was stored) and one file a channel, "ch<N>": a line of the frame flag, x,
 * y, parameter and block counts, then the image type, each parameter (type code, name, value),
 * each block's length, and last the blocks' bytes. A sample channel holds one block, a frame
 * channel one a frame.
 */
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

typedef struct { int type; char *name, *value; } param_t;

typedef struct {
	int is_frame, x, y, nparam, nblock;
	char *image_type;
	param_t *params;
	long long *lens;
	char **blocks;
} chan_t;

typedef struct {
	int nch;
	char *data_type;
	chan_t *chs;
	time_t stored;
	char path[1024];
} record_t;

static const char *store_dir(void)
{
	const char *store = getenv("RENTARIA_STORE");
	return store ? store : ".";
}

static void rec_path(char *path, const char *diag, int shot, int sub)
{
	snprintf(path, 1024, "%s/%s_%d_%d", store_dir(), diag, shot, sub);
}

static char *dup_str(const char *s)
{
	return strdup(s ? s : "");
}

static chan_t *add_chan(record_t *r)
{
	r->chs = realloc(r->chs, (r->nch + 1) * sizeof(chan_t));
	memset(&r->chs[r->nch], 0, sizeof(chan_t));
	return &r->chs[r->nch++];
}

static void add_param(chan_t *c, int type, const char *name, const char *value)
{
	c->params = realloc(c->params, (c->nparam + 1) * sizeof(param_t));
	c->params[c->nparam++] = (param_t){ type, dup_str(name), dup_str(value) };
}

/* Adds the bytes as a new block, or to the end of the last one when new_block is 0. */
static void add_bytes(chan_t *c, const void *data, long long len, int new_block)
{
	if (new_block || c->nblock == 0) {
		c->lens = realloc(c->lens, (c->nblock + 1) * sizeof(long long));
		c->blocks = realloc(c->blocks, (c->nblock + 1) * sizeof(char *));
		c->lens[c->nblock] = 0;
		c->blocks[c->nblock++] = NULL;
	}
	int b = c->nblock - 1;
	c->blocks[b] = realloc(c->blocks[b], c->lens[b] + len + 1);
	if (len > 0) memcpy(c->blocks[b] + c->lens[b], data, len);
	c->lens[b] += len;
}

static void free_record(record_t *r)
{
	if (!r) return;
	for (int i = 0; i < r->nch; i++) {
		chan_t *c = &r->chs[i];
		for (int p = 0; p < c->nparam; p++) {
			free(c->params[p].name);
			free(c->params[p].value);
		}
		for (int b = 0; b < c->nblock; b++) free(c->blocks[b]);
		free(c->params);
		free(c->lens);
		free(c->blocks);
		free(c->image_type);
	}
	free(r->chs);
	free(r->data_type);
	free(r);
}

static void put_str(FILE *f, const char *s)
{
	fprintf(f, "%zu %s\n", strlen(s), s);
}

static char *get_str(FILE *f)
{
	size_t n = 0;
	if (fscanf(f, "%zu", &n) != 1) return NULL;
	fgetc(f);
	char *s = calloc(n + 1, 1);
	if (fread(s, 1, n, f) != n) {
		free(s);
		return NULL;
	}
	fgetc(f);
	return s;
}

static void remove_dir(const char *path)
{
	char file[1100];
	DIR *dir = opendir(path);
	struct dirent *e;
	while (dir && (e = readdir(dir)) != NULL) {
		snprintf(file, sizeof file, "%s/%s", path, e->d_name);
		if (e->d_name[0] != '.') unlink(file);
	}
	if (dir) closedir(dir);
	rmdir(path);
}

/* Writes the record beside its place and then puts it there, replacing an earlier one. */
static int write_record(record_t *r)
{
	char tmp[1100], file[1200];
	FILE *f;
	snprintf(tmp, sizeof tmp, "%s.tmp%d", r->path, (int)getpid());
	mkdir(store_dir(), 0777);
	if (mkdir(tmp, 0777) != 0) return -20;
	snprintf(file, sizeof file, "%s/info", tmp);
	if (!(f = fopen(file, "wb"))) return -21;
	fprintf(f, "%d\n", r->nch);
	put_str(f, r->data_type);
	fclose(f);
	for (int i = 0; i < r->nch; i++) {
		chan_t *c = &r->chs[i];
		snprintf(file, sizeof file, "%s/ch%d", tmp, i + 1);
		if (!(f = fopen(file, "wb"))) return -21;
		fprintf(f, "%d %d %d %d %d\n", c->is_frame, c->x, c->y, c->nparam, c->nblock);
		put_str(f, c->image_type);
		for (int p = 0; p < c->nparam; p++) {
			fprintf(f, "%d\n", c->params[p].type);
			put_str(f, c->params[p].name);
			put_str(f, c->params[p].value);
		}
		for (int b = 0; b < c->nblock; b++) fprintf(f, "%lld\n", c->lens[b]);
		for (int b = 0; b < c->nblock; b++) fwrite(c->blocks[b], 1, c->lens[b], f);
		fclose(f);
	}
	remove_dir(r->path);
	return rename(tmp, r->path) == 0 ? 0 : -22;
}

/* The record stored at path, or NULL when there is none. */
static record_t *read_record(const char *path)
{
	char file[1100];
	struct stat st;
	int ok = 1;
	FILE *f;
	snprintf(file, sizeof file, "%s/info", path);
	if (stat(file, &st) != 0 || !(f = fopen(file, "rb"))) return NULL;
	record_t *r = calloc(1, sizeof(record_t));
	int nch = 0;
	ok = fscanf(f, "%d", &nch) == 1 && (r->data_type = get_str(f)) != NULL;
	fclose(f);
	r->stored = st.st_mtime;
	snprintf(r->path, sizeof r->path, "%s", path);
	for (int i = 0; ok && i < nch; i++) {
		chan_t *c = add_chan(r);
		int nparam = 0, nblock = 0;
		snprintf(file, sizeof file, "%s/ch%d", path, i + 1);
		if (!(f = fopen(file, "rb"))) {
			ok = 0;
			break;
		}
		ok = fscanf(f, "%d %d %d %d %d", &c->is_frame, &c->x, &c->y, &nparam, &nblock) == 5
				&& (c->image_type = get_str(f)) != NULL;
		for (int p = 0; ok && p < nparam; p++) {
			int type = 0;
			char *name = NULL, *value = NULL;
			ok = fscanf(f, "%d", &type) == 1 && (name = get_str(f)) && (value = get_str(f));
			if (ok) add_param(c, type, name, value);
			free(name);
			free(value);
		}
		long long *lens = calloc(nblock + 1, sizeof(long long));
		for (int b = 0; ok && b < nblock; b++) ok = fscanf(f, "%lld", &lens[b]) == 1;
		fgetc(f);
		for (int b = 0; ok && b < nblock; b++) {
			char *bytes = malloc(lens[b] + 1);
			ok = fread(bytes, 1, lens[b], f) == (size_t)lens[b];
			add_bytes(c, bytes, lens[b], 1);
			free(bytes);
		}
		free(lens);
		fclose(f);
	}
	if (!ok) {
		free_record(r);
		return NULL;
	}
	return r;
}
