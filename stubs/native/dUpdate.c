/*
 * Stand-in for the native library libdUpdate (the app's C core, not part of the sources).
 * It keeps one in-memory key -> value store of strings for the life of the process and answers
 * the app's native calls from their arguments and from what earlier calls stored.
 * Licence checks always refuse; no key, file or setting changes that.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <dirent.h>
#include <sys/stat.h>

typedef struct { char *key, *val; int changed; } Entry;
typedef struct { char *p; size_t n, cap; } Buf;
typedef struct { char *action, *result, *error; } Action;

static Entry *store;
static int count, cap;
static char *dataDir, *storage;
static int queryRow;

/* ---- helpers ---------------------------------------------------------- */

static void add(Buf *b, const char *s, size_t len)
{
	if (b->n + len + 1 > b->cap) {
		b->cap = (b->n + len + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, len);
	b->n += len;
	b->p[b->n] = 0;
}

static void adds(Buf *b, const char *s) { add(b, s, strlen(s)); }

static void vaddf(Buf *b, const char *fmt, va_list ap)
{
	char tmp[512];
	vsnprintf(tmp, sizeof tmp, fmt, ap);
	adds(b, tmp);
}

static void addf(Buf *b, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vaddf(b, fmt, ap);
	va_end(ap);
}

/* a JSON string literal, quotes included */
static void addjson(Buf *b, const char *s)
{
	adds(b, "\"");
	for (; *s; s++) {
		unsigned char c = *s;
		if (c == '"' || c == '\\') { char e[2] = { '\\', c }; add(b, e, 2); }
		else if (c == '\n') adds(b, "\\n");
		else if (c == '\r') adds(b, "\\r");
		else if (c == '\t') adds(b, "\\t");
		else if (c < 0x20) addf(b, "\\u%04x", c);
		else add(b, (char *) &c, 1);
	}
	adds(b, "\"");
}

/* text, then a JSON string */
static void addpair(Buf *b, const char *before, const char *s)
{
	adds(b, before);
	addjson(b, s);
}

static char *cstr(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return strdup("");
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static jstring jbuf(JNIEnv *env, Buf *b)
{
	jstring r = jstr(env, b->p ? b->p : "");
	free(b->p);
	return r;
}

static jstring jfmt(JNIEnv *env, const char *fmt, ...)
{
	Buf b = { 0 };
	va_list ap;
	va_start(ap, fmt);
	vaddf(&b, fmt, ap);
	va_end(ap);
	return jbuf(env, &b);
}

static unsigned fnv(const char *s)
{
	unsigned h = 2166136261u;
	for (; *s; s++)
		h = (h ^ (unsigned char) *s) * 16777619u;
	return h;
}

static int starts(const char *s, const char *prefix) { return strncmp(s, prefix, strlen(prefix)) == 0; }

/* ---- the store -------------------------------------------------------- */

static int find(const char *key)
{
	for (int i = 0; i < count; i++)
		if (strcmp(store[i].key, key) == 0)
			return i;
	return -1;
}

static const char *get(const char *key)
{
	int i = find(key);
	return i < 0 ? NULL : store[i].val;
}

static void put(const char *key, const char *val, int changed)
{
	int i = find(key);
	if (i < 0) {
		if (count == cap) {
			cap = cap ? cap * 2 : 64;
			store = realloc(store, cap * sizeof(Entry));
		}
		i = count++;
		store[i].key = strdup(key);
		store[i].val = NULL;
		store[i].changed = 0;
	}
	free(store[i].val);
	store[i].val = strdup(val);
	store[i].changed |= changed;
}

static void removeAt(int i)
{
	free(store[i].key);
	free(store[i].val);
	store[i] = store[--count];
}

static void clearStore(void)
{
	while (count > 0)
		removeAt(count - 1);
}

static int changedCount(void)
{
	int n = 0;
	for (int i = 0; i < count; i++)
		n += store[i].changed;
	return n;
}

/* applies "key<TAB>value" lines; returns how many */
static int applyLines(const char *text)
{
	int n = 0;
	char *copy = strdup(text), *save = NULL;
	for (char *line = strtok_r(copy, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		size_t len = strlen(line);
		if (len > 0 && line[len - 1] == '\r')
			line[len - 1] = 0;
		char *tab = strchr(line, '\t');
		if (tab == NULL)
			continue;
		*tab = 0;
		put(line, tab + 1, 0);
		n++;
	}
	free(copy);
	return n;
}

static jstring hashes(JNIEnv *env, int forms)
{
	Buf b = { 0 };
	for (int i = 0; i < count; i++)
		if (starts(store[i].key, "questions.") == forms)
			addf(&b, "%s\t%08x\n", store[i].key, fnv(store[i].val));
	return jbuf(env, &b);
}

static jstring setter(JNIEnv *env, const char *key, jstring p)
{
	char *v = cstr(env, p);
	put(key, v, 1);
	jstring r = jfmt(env, "%zu B", strlen(v));
	free(v);
	return r;
}

static char *backupDir(void)
{
	if (storage == NULL)
		return NULL;
	char *dir = malloc(strlen(storage) + 16);
	sprintf(dir, "%sdgbak/b0/", storage);
	return dir;
}

/* ---- com.meltanix.dupdate2.NDK ---------------------------------------- */

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_init(JNIEnv *env, jclass c, jstring lang, jstring dir)
{
	free(dataDir);
	dataDir = cstr(env, dir);
	char *l = cstr(env, lang);
	jstring r = jfmt(env, "stand-in %s", l);
	free(l);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_SignOnSync(JNIEnv *env, jclass c)
{
	return jstr(env, get("signon.users"));
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_encrypt(JNIEnv *env, jclass c, jstring s, jstring salt, jstring text)
{
	char *k = cstr(env, s), *t = cstr(env, text);
	size_t kl = strlen(k);
	Buf b = { 0 };
	adds(&b, "");
	for (size_t i = 0; t[i]; i++)
		addf(&b, "%02x", (unsigned char) (t[i] ^ (kl ? k[i % kl] : 0)));
	free(k);
	free(t);
	return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_getData(JNIEnv *env, jclass c, jboolean a, jboolean b2, jstring u, jstring p)
{
	Buf b = { 0 };
	for (int i = 0; i < count; i++)
		if (store[i].changed)
			addf(&b, "%s\t", store[i].key), adds(&b, store[i].val), adds(&b, "\n");
	return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_getDataHashes(JNIEnv *env, jclass c, jboolean a, jboolean b, jstring u, jstring p)
{
	return hashes(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_setDataDiff(JNIEnv *env, jclass c, jboolean a, jboolean b, jstring u, jstring p, jstring data)
{
	char *d = cstr(env, data);
	int n = applyLines(d);
	free(d);
	return jfmt(env, "%d changes", n);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_syncDone(JNIEnv *env, jclass c)
{
	return jfmt(env, "sync done: %d values", count);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_generateID(JNIEnv *env, jclass c)
{
	static int seeded;
	if (!seeded)
		srand((unsigned) time(NULL) ^ (unsigned) clock()), seeded = 1;
	return jfmt(env, "%04X%04X", rand() & 0xffff, rand() & 0xffff);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_deleteDB(JNIEnv *env, jclass c)
{
	int n = count;
	clearStore();
	return jfmt(env, "%d values deleted", n);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_createBackup(JNIEnv *env, jclass c)
{
	char *dir = backupDir();
	if (dir == NULL)
		return jstr(env, "error: no storage for backups");
	char name[64], *path = malloc(strlen(dir) + sizeof name);
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	strftime(name, sizeof name, "%Y%m%d_%H%M%S", localtime(&ts.tv_sec));
	sprintf(name + strlen(name), "_%03ld.bak", ts.tv_nsec / 1000000);
	sprintf(path, "%s%s", dir, name);
	FILE *f = fopen(path, "w");
	free(dir);
	free(path);
	if (f == NULL)
		return jfmt(env, "error: cannot write %s", name);
	for (int i = 0; i < count; i++)
		fprintf(f, "%s\t%s\n", store[i].key, store[i].val);
	fclose(f);
	return jstr(env, name);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_getRestorePath(JNIEnv *env, jclass c)
{
	char *dir = backupDir();
	jstring r = jstr(env, dir ? dir : "error: no storage for backups");
	free(dir);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_createRestore(JNIEnv *env, jclass c, jstring path, jstring x)
{
	char *p = cstr(env, path);
	FILE *f = fopen(p, "r");
	if (f == NULL) {
		jstring r = jfmt(env, "error: cannot read %s", p);
		free(p);
		return r;
	}
	free(p);
	Buf b = { 0 };
	char tmp[4096];
	size_t n;
	adds(&b, "");
	while ((n = fread(tmp, 1, sizeof tmp, f)) > 0)
		add(&b, tmp, n);
	fclose(f);
	clearStore();
	int restored = applyLines(b.p);
	free(b.p);
	return jfmt(env, "%d values restored", restored);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_getStats(JNIEnv *env, jclass c, jboolean full)
{
	return jfmt(env, "%d values, %d changed", count, changedCount());
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_NDK_getPassword(JNIEnv *env, jclass c, jstring licenseFile)
{
	return jstr(env, "");
}

JNIEXPORT void JNICALL Java_com_meltanix_dupdate2_NDK_clearTiles(JNIEnv *env, jclass c, jstring path)
{
	if (path == NULL)
		return;
	char *p = cstr(env, path);
	DIR *d = opendir(p);
	if (d != NULL) {
		struct dirent *e;
		while ((e = readdir(d)) != NULL) {
			char *f = malloc(strlen(p) + strlen(e->d_name) + 2);
			sprintf(f, "%s/%s", p, e->d_name);
			struct stat st;
			if (stat(f, &st) == 0 && S_ISREG(st.st_mode))
				remove(f);
			free(f);
		}
		closedir(d);
	}
	free(p);
}

/* ---- com.meltanix.shared.License: always refuses ----------------------- */

JNIEXPORT jboolean JNICALL Java_com_meltanix_shared_License_checkLicense(JNIEnv *env, jclass c, jstring k, jstring a)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_meltanix_shared_License_getLicenseOption(JNIEnv *env, jclass c, jstring k, jstring a, jstring o)
{
	return JNI_FALSE;
}

/* ---- com.meltanix.dupdate2.DUpdate ------------------------------------ */

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_getForms_1Hashes(JNIEnv *env, jclass c)
{
	return hashes(env, 1);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_setForms_1Diff(JNIEnv *env, jclass c, jstring diff)
{
	char *d = cstr(env, diff);
	int n = applyLines(d);
	free(d);
	return jfmt(env, "%d changes", n);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_getDevice(JNIEnv *env, jclass c, jstring kind)
{
	char *k = cstr(env, kind), key[256];
	Buf b = { 0 };
	snprintf(key, sizeof key, "device.%s.type", k);
	addf(&b, "{\"type\":%d,\"mac\":", get(key) ? atoi(get(key)) : 0);
	snprintf(key, sizeof key, "device.%s.mac", k);
	addjson(&b, get(key) ? get(key) : "");
	snprintf(key, sizeof key, "device.%s.name", k);
	addpair(&b, ",\"name\":", get(key) ? get(key) : "");
	adds(&b, "}");
	free(k);
	return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_setDevice(JNIEnv *env, jclass c, jstring kind, jint type, jstring mac, jstring name)
{
	char *k = cstr(env, kind), *m = cstr(env, mac), *n = cstr(env, name), key[256], t[16];
	snprintf(key, sizeof key, "device.%s.type", k);
	snprintf(t, sizeof t, "%d", type);
	put(key, t, 1);
	snprintf(key, sizeof key, "device.%s.mac", k);
	put(key, m, 1);
	snprintf(key, sizeof key, "device.%s.name", k);
	put(key, n, 1);
	free(k);
	free(m);
	free(n);
	return jstr(env, "ok");
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_recalcHashes(JNIEnv *env, jclass c, jstring dir, jstring appList)
{
	char *a = cstr(env, appList);
	jstring r = jfmt(env, "%08x", fnv(a));
	free(a);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_setDatumAbrechnungMZE(JNIEnv *env, jclass c, jstring p)
{
	return setter(env, "mze.datumAbrechnung", p);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_setStringsMZE(JNIEnv *env, jclass c, jstring p)
{
	return setter(env, "mze.strings", p);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_setRegistrierungMEA(JNIEnv *env, jclass c, jstring p)
{
	return setter(env, "mea.registrierung", p);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_setRegistrierung2MEA(JNIEnv *env, jclass c, jstring p)
{
	return setter(env, "mea.registrierung2", p);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_setMinMax(JNIEnv *env, jclass c, jboolean mze, jstring p)
{
	return setter(env, mze ? "mze.maxmin" : "mea.maxmin", p);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_clearFreeTasksMEA(JNIEnv *env, jclass c)
{
	int n = 0;
	for (int i = count - 1; i >= 0; i--)
		if (starts(store[i].key, "freetask."))
			removeAt(i), n++;
	return jfmt(env, "%d", n);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_DUpdate_clearSync(JNIEnv *env, jclass c, jboolean mze)
{
	for (int i = 0; i < count; i++)
		store[i].changed = 0;
	return jstr(env, "ok");
}

/* ---- com.meltanix.shared.JNI: actions by handle ----------------------- */

JNIEXPORT jlong JNICALL Java_com_meltanix_shared_JNI_prepare(JNIEnv *env, jclass c, jstring action)
{
	Action *a = calloc(1, sizeof(Action));
	a->action = cstr(env, action);
	if (strcmp(a->action, "setExternalSD") == 0) {
		a->result = strdup("");
	} else if (strcmp(a->action, "about") == 0) {
		char tmp[128];
		snprintf(tmp, sizeof tmp, "dUpdate native stand-in, store: %d values", count);
		a->result = strdup(tmp);
	} else {
		a->error = malloc(strlen(a->action) + 32);
		sprintf(a->error, "unknown action %s", a->action);
	}
	return (jlong) (intptr_t) a;
}

JNIEXPORT void JNICALL Java_com_meltanix_shared_JNI_paramStr(JNIEnv *env, jclass c, jlong h, jstring name, jstring value)
{
	Action *a = (Action *) (intptr_t) h;
	char *n = cstr(env, name);
	if (strcmp(a->action, "setExternalSD") == 0 && strcmp(n, "path") == 0) {
		free(storage);
		storage = cstr(env, value);
	}
	free(n);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_JNI_getStr(JNIEnv *env, jclass c, jlong h)
{
	Action *a = (Action *) (intptr_t) h;
	return a->result ? jstr(env, a->result) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_JNI_finalize(JNIEnv *env, jclass c, jlong h)
{
	Action *a = (Action *) (intptr_t) h;
	jstring r = jstr(env, a->error ? a->error : "");
	free(a->action);
	free(a->result);
	free(a->error);
	free(a);
	return r;
}

/* ---- com.meltanix.dupdate2.Settings ----------------------------------- */

JNIEXPORT void JNICALL Java_com_meltanix_dupdate2_Settings_setDgRadioDb(JNIEnv *env, jclass c, jstring v)
{
	char *s = cstr(env, v);
	put("dgRadioDb", s, 1);
	free(s);
}

JNIEXPORT jboolean JNICALL Java_com_meltanix_dupdate2_Settings_hasBackupSettings(JNIEnv *env, jclass c)
{
	for (int i = 0; i < count; i++)
		if (starts(store[i].key, "setting."))
			return JNI_TRUE;
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_meltanix_dupdate2_Settings_backupSetting(JNIEnv *env, jclass c, jstring key, jstring val)
{
	char *k = cstr(env, key), *v = cstr(env, val), *full = malloc(strlen(k) + 9);
	sprintf(full, "setting.%s", k);
	put(full, v, 1);
	free(full);
	free(k);
	free(v);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dupdate2_Settings_restoreSettings(JNIEnv *env, jclass c)
{
	Buf b = { 0 };
	adds(&b, "[");
	for (int i = 0; i < count; i++)
		if (starts(store[i].key, "setting.")) {
			addpair(&b, b.n > 1 ? ",{\"key\":" : "{\"key\":", store[i].key + 8);
			addpair(&b, ",\"val\":", store[i].val);
			adds(&b, "}");
		}
	adds(&b, "]");
	return jbuf(env, &b);
}

JNIEXPORT jboolean JNICALL Java_com_meltanix_dupdate2_Settings_swipeInMeterView(JNIEnv *env, jclass c, jboolean set, jboolean val)
{
	if (set)
		put("swipeInMeterView", val ? "1" : "0", 1);
	const char *v = get("swipeInMeterView");
	return v != NULL && strcmp(v, "1") == 0;
}

/* ---- com.meltanix.shared.Note ----------------------------------------- */

static const char *rowValue(const char *prefix, int row)
{
	char key[128];
	snprintf(key, sizeof key, "%s.%d", prefix, row);
	const char *v = get(key);
	return v ? v : "";
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Note_loadNotes(JNIEnv *env, jclass c, jint row)
{
	Buf b = { 0 };
	addpair(&b, "{\"notes\":", rowValue("notes", row));
	addpair(&b, ",\"kdnr\":", rowValue("kdnr", row));
	addpair(&b, ",\"znr\":", rowValue("znr", row));
	adds(&b, ",\"items\":[");
	char *items = strdup(rowValue("items", row)), *save = NULL;
	int first = 1;
	for (char *it = strtok_r(items, ";", &save); it; it = strtok_r(NULL, ";", &save)) {
		addpair(&b, first ? "" : ",", it);
		first = 0;
	}
	free(items);
	adds(&b, "]}");
	return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Note_saveNotes(JNIEnv *env, jclass c, jint row, jstring note)
{
	char key[64], *n = cstr(env, note);
	snprintf(key, sizeof key, "notes.%d", row);
	put(key, n, 1);
	free(n);
	return jstr(env, "");
}

/* ---- com.meltanix.shared.Query ---------------------------------------- */

JNIEXPORT void JNICALL Java_com_meltanix_shared_Query_loadQValues(JNIEnv *env, jclass c, jint row)
{
	queryRow = row;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_getQValue(JNIEnv *env, jclass c, jint q, jint id)
{
	char key[128];
	snprintf(key, sizeof key, "answer.%d.%d.%d", queryRow, q, id);
	return jstr(env, get(key));
}

JNIEXPORT void JNICALL Java_com_meltanix_shared_Query_setQValue(JNIEnv *env, jclass c, jint q, jint id, jstring value)
{
	char key[128], *v = cstr(env, value);
	snprintf(key, sizeof key, "answer.%d.%d.%d", queryRow, q, id);
	put(key, v, 1);
	free(v);
}

/* is key "answer.<row>.<q>.<id>" for the given ".<q>.<id>" suffix? */
static int isAnswerTo(const char *key, const char *suffix)
{
	size_t kl = strlen(key), sl = strlen(suffix);
	return starts(key, "answer.") && kl > sl + 7 && strcmp(key + kl - sl, suffix) == 0 && strchr(key + 7, '.') == key + kl - sl;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_getQueryHistory(JNIEnv *env, jclass c, jint q, jint id)
{
	char suffix[64];
	snprintf(suffix, sizeof suffix, ".%d.%d", q, id);
	Buf b = { 0 };
	adds(&b, "[");
	for (int i = 0; i < count; i++) {
		if (!isAnswerTo(store[i].key, suffix))
			continue;
		int seen = 0;
		for (int j = 0; j < i && !seen; j++)
			seen = isAnswerTo(store[j].key, suffix) && strcmp(store[j].val, store[i].val) == 0;
		if (seen)
			continue;
		addpair(&b, b.n > 1 ? "," : "", store[i].val);
	}
	adds(&b, "]");
	return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_saveQValues(JNIEnv *env, jclass c, jint row)
{
	char prefix[64];
	int n = 0;
	snprintf(prefix, sizeof prefix, "answer.%d.", row);
	for (int i = 0; i < count; i++)
		n += starts(store[i].key, prefix);
	return jfmt(env, "%d answers saved", n);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_listQuestions(JNIEnv *env, jclass c, jint q)
{
	char key[64];
	snprintf(key, sizeof key, "questions.%d", q);
	return jstr(env, get(key) ? get(key) : "[]");
}

/* ---- com.meltanix.shared.SearchActivity ------------------------------- */

static char **history;
static int historyCount;

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_SearchActivity_search(JNIEnv *env, jclass c, jstring term)
{
	char *t = cstr(env, term);
	/* the term goes to the front of the history, once */
	for (int i = 0; i < historyCount; i++)
		if (strcmp(history[i], t) == 0) {
			free(history[i]);
			memmove(history + i, history + i + 1, (historyCount - i - 1) * sizeof(char *));
			historyCount--;
			break;
		}
	history = realloc(history, (historyCount + 1) * sizeof(char *));
	memmove(history + 1, history, historyCount * sizeof(char *));
	history[0] = strdup(t);
	historyCount++;

	Buf b = { 0 };
	int *rows = malloc((count + 1) * sizeof(int)), nrows = 0;
	adds(&b, "[");
	for (int i = 0; i < count; i++) {
		const char *k = store[i].key;
		if (!(starts(k, "text1.") || starts(k, "text2.") || starts(k, "text3.")))
			continue;
		int row = atoi(k + 6), seen = 0;
		for (int j = 0; j < nrows; j++)
			seen |= rows[j] == row;
		if (seen || !(strstr(rowValue("text1", row), t) || strstr(rowValue("text2", row), t) || strstr(rowValue("text3", row), t)))
			continue;
		rows[nrows++] = row;
		addf(&b, "%s{\"rowid\":%d,\"text1\":", nrows > 1 ? "," : "", row);
		addjson(&b, rowValue("text1", row));
		addpair(&b, ",\"text2\":", rowValue("text2", row));
		addpair(&b, ",\"text3\":", rowValue("text3", row));
		adds(&b, "}");
	}
	adds(&b, "]");
	free(rows);
	free(t);
	return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_SearchActivity_getSearchHistory(JNIEnv *env, jclass c)
{
	Buf b = { 0 };
	adds(&b, "[");
	for (int i = 0; i < historyCount; i++) {
		addpair(&b, i > 0 ? "," : "", history[i]);
	}
	adds(&b, "]");
	return jbuf(env, &b);
}

/* ---- com.meltanix.shared.Signature ------------------------------------ */

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Signature_getSignatureTitle(JNIEnv *env, jclass c, jint row)
{
	const char *v = rowValue("sigtitle", row);
	return jstr(env, *v ? v : "[]");
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Signature_getSignature(JNIEnv *env, jclass c, jint row)
{
	Buf b = { 0 };
	addpair(&b, "{\"kunde\":", rowValue("kunde", row));
	addpair(&b, ",\"monteur\":", rowValue("monteur", row));
	adds(&b, "}");
	return jbuf(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Signature_setSignature(JNIEnv *env, jclass c, jint row, jstring employee, jstring customer)
{
	char key[64], *e = cstr(env, employee), *k = cstr(env, customer);
	snprintf(key, sizeof key, "monteur.%d", row);
	put(key, e, 1);
	snprintf(key, sizeof key, "kunde.%d", row);
	put(key, k, 1);
	free(e);
	free(k);
	return jstr(env, "ok");
}
