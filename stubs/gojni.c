/* Stand-in for the Go engine's native library "gojni" (gomobile's bridge and the engine behind it):
 * a plain JNI library that serves the binding's natives that the project calls, and no more.
 * Bound values live in a table by refnum for the life of the process. The coordinator is not
 * rebuilt: login reads the network from a local file, which becomes the device credential, and
 * running hands that network to the platform. Platform callbacks run on the calling thread. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define PKG(f) Java_world_fennec_quietlane_mobile_##f

/* one Go value: its object fields (strings, nested values) and number fields, by index */
typedef struct { jobject o[6]; jlong n[4]; } value;

static value table[1 << 16];
static int count;

static jint newref(void) { return __atomic_add_fetch(&count, 1, __ATOMIC_SEQ_CST); }

static value *of(JNIEnv *e, jobject self) {
  jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, self), "refnum", "I");
  return &table[(*e)->GetIntField(e, self, f)];
}

static void put(JNIEnv *e, jobject *slot, jobject v) {
  if (*slot) (*e)->DeleteGlobalRef(e, *slot);
  *slot = v ? (*e)->NewGlobalRef(e, v) : NULL;
}

/* the bound values: __New, and a getter and setter a field */
#define NEW(C) JNIEXPORT jint JNICALL PKG(C##__1_1New)(JNIEnv *e, jclass c) { return newref(); }
#define OBJ(C, F, T, i) \
  JNIEXPORT T JNICALL PKG(C##_get##F)(JNIEnv *e, jobject self) { return (*e)->NewLocalRef(e, of(e, self)->o[i]); } \
  JNIEXPORT void JNICALL PKG(C##_set##F)(JNIEnv *e, jobject self, T v) { put(e, &of(e, self)->o[i], v); }
#define NUM(C, F, T, i) \
  JNIEXPORT T JNICALL PKG(C##_get##F)(JNIEnv *e, jobject self) { return (T) of(e, self)->n[i]; } \
  JNIEXPORT void JNICALL PKG(C##_set##F)(JNIEnv *e, jobject self, T v) { of(e, self)->n[i] = v; }

#define HOSTNAME 1 /* the engine reads the Options' hostname */
NEW(Options) OBJ(Options, DataDir, jstring, 0) NUM(Options, TunFD, jint, 0) OBJ(Options, Hostname, jstring, HOSTNAME)
OBJ(Options, OSVersion, jstring, 2) OBJ(Options, DeviceModel, jstring, 3) OBJ(Options, AppVersion, jstring, 4)
NUM(Options, MemoryLimitMB, jlong, 1)

NEW(Device) OBJ(Device, Name, jstring, 0) OBJ(Device, DNSName, jstring, 1) OBJ(Device, Address, jstring, 2)
OBJ(Device, OS, jstring, 3) NUM(Device, Online, jboolean, 0) OBJ(Device, Connection, jstring, 4) OBJ(Device, Relay, jstring, 5)

NEW(Member) OBJ(Member, Name, jstring, 0) OBJ(Member, Email, jstring, 1) OBJ(Member, Picture, jstring, 2)

NEW(Service) OBJ(Service, Name, jstring, 0) OBJ(Service, DNSName, jstring, 1) OBJ(Service, Address, jstring, 2)
OBJ(Service, Kind, jstring, 3) OBJ(Service, URL, jstring, 4)

NEW(Status) OBJ(Status, State, jstring, 0) NUM(Status, SignedIn, jboolean, 0) NUM(Status, AllowIncoming, jboolean, 1)
OBJ(Status, NetworkDomain, jstring, 1) OBJ(Status, Member, jobject, 2) OBJ(Status, Self, jobject, 3)

NEW(NetworkConfig) NUM(NetworkConfig, MTU, jlong, 0)

/* the engine: its platform, options, last interface and push topic; state, signed in, allow
 * incoming, and its UDP socket's descriptor + 1 */
enum { PLATFORM, OPTIONS, IFACE, TOPIC };
enum { STATE, SIGNED_IN, ALLOW_INCOMING, SOCKET };
static const char *states[] = {"NeedsLogin", "Running", "Stopped"};
enum { NEEDS_LOGIN, RUNNING, STOPPED };

static char *utf(JNIEnv *e, jstring s) {
  if (!s) return strdup("");
  const char *c = (*e)->GetStringUTFChars(e, s, NULL);
  char *r = strdup(c);
  (*e)->ReleaseStringUTFChars(e, s, c);
  return r;
}

/* a JSON string, or null */
static char *quote(JNIEnv *e, jstring s) {
  if (!s) return strdup("null");
  char *u = utf(e, s), *q = malloc(strlen(u) * 6 + 3), *w = q;
  *w++ = '"';
  for (unsigned char *c = (unsigned char *) u; *c; c++) {
    if (*c == '"' || *c == '\\') { *w++ = '\\'; *w++ = *c; }
    else if (*c < 0x20) w += sprintf(w, "\\u%04x", *c);
    else *w++ = *c;
  }
  strcpy(w, "\"");
  free(u);
  return q;
}

static void fail(JNIEnv *e, const char *msg) { (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/Exception"), msg); }

static jmethodID method(JNIEnv *e, jobject o, const char *name, const char *sig) {
  return (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name, sig);
}

static jstring ask(JNIEnv *e, value *v, const char *name) {
  return (*e)->CallObjectMethod(e, v->o[PLATFORM], method(e, v->o[PLATFORM], name, "()Ljava/lang/String;"));
}

static void say(JNIEnv *e, value *v, const char *fmt, ...) {
  char *line;
  va_list ap;
  va_start(ap, fmt);
  if (vasprintf(&line, fmt, ap) < 0) line = NULL;
  va_end(ap);
  if (!line || (*e)->ExceptionCheck(e)) { free(line); return; }
  jstring s = (*e)->NewStringUTF(e, line);
  (*e)->CallVoidMethod(e, v->o[PLATFORM], method(e, v->o[PLATFORM], "log", "(Ljava/lang/String;)V"), s);
  (*e)->DeleteLocalRef(e, s);
  free(line);
}

JNIEXPORT void JNICALL PKG(Mobile__1init)(JNIEnv *e, jclass c) {}

JNIEXPORT jobject JNICALL PKG(Mobile_start)(JNIEnv *e, jclass c, jobject opts, jobject platform) {
  jint ref = newref();
  value *v = &table[ref];
  put(e, &v->o[PLATFORM], platform);
  put(e, &v->o[OPTIONS], opts);
  char *host = utf(e, of(e, opts)->o[HOSTNAME]);
  say(e, v, "engine started for %s", host);
  free(host);
  jclass engine = (*e)->FindClass(e, "world/fennec/quietlane/mobile/Engine");
  return (*e)->NewObject(e, engine, (*e)->GetMethodID(e, engine, "<init>", "(I)V"), ref);
}

static void halt(value *v, int state) {
  if (v->n[SOCKET]) close((int) v->n[SOCKET] - 1);
  v->n[SOCKET] = 0;
  v->n[STATE] = state;
}

/* runs on the stored credential: protects a socket, asks for the interfaces and DNS, hands on the network */
static void run(JNIEnv *e, value *v) {
  jstring token = ask(e, v, "loadDeviceToken");
  if ((*e)->ExceptionCheck(e)) return;
  if (!token || (*e)->GetStringUTFLength(e, token) == 0) { fail(e, "not signed in"); return; }
  if (!v->n[SOCKET]) v->n[SOCKET] = socket(AF_INET, SOCK_DGRAM, 0) + 1;
  int fd = (int) v->n[SOCKET] - 1;
  jboolean protect = (*e)->CallBooleanMethod(e, v->o[PLATFORM], method(e, v->o[PLATFORM], "protect", "(I)Z"), fd);
  say(e, v, "protect(%d): %s", fd, protect ? "true" : "false");
  const char *asked[] = {"interfaces", "baseDNS"};
  for (int i = 0; i < 2 && !(*e)->ExceptionCheck(e); i++) {
    char *answer = utf(e, ask(e, v, asked[i]));
    say(e, v, "%s: %s", asked[i], answer);
    free(answer);
  }
  if ((*e)->ExceptionCheck(e)) return;
  /* running before the platform builds the tunnel, so that the snapshot it pushes says so */
  v->n[STATE] = RUNNING;
  v->n[SIGNED_IN] = 1;
  jint tun = (*e)->CallIntMethod(e, v->o[PLATFORM], method(e, v->o[PLATFORM], "applyNetwork", "(Ljava/lang/String;)I"), token);
  if ((*e)->ExceptionCheck(e)) { halt(v, STOPPED); return; }
  if (tun == -2) { halt(v, STOPPED); fail(e, "the platform could not apply the network"); return; }
  say(e, v, "running on tunnel descriptor %d", tun);
}

JNIEXPORT void JNICALL PKG(Engine_login)(JNIEnv *e, jobject self, jstring control, jstring key) {
  value *v = of(e, self);
  char *url = utf(e, control), *path = url;
  if (!strncmp(path, "file:", 5)) path += strncmp(path, "file://", 7) ? 5 : 7;
  FILE *f = fopen(path, "r");
  if (!f) {
    fail(e, "can't read the coordinator file");
    free(url);
    return;
  }
  fseek(f, 0, SEEK_END);
  long size = ftell(f);
  rewind(f);
  char *text = calloc(size + 1, 1);
  size = fread(text, 1, size, f);
  fclose(f);
  say(e, v, "login at %s", path);
  (*e)->CallBooleanMethod(e, v->o[PLATFORM], method(e, v->o[PLATFORM], "saveDeviceToken", "(Ljava/lang/String;)Z"),
                          (*e)->NewStringUTF(e, text));
  if (!(*e)->ExceptionCheck(e)) run(e, v);
  free(text);
  free(url);
}

JNIEXPORT void JNICALL PKG(Engine_setRunning)(JNIEnv *e, jobject self, jboolean running) {
  value *v = of(e, self);
  if (running) run(e, v);
  else if (v->n[STATE] == RUNNING) halt(v, STOPPED);
}

JNIEXPORT void JNICALL PKG(Engine_networkChanged)(JNIEnv *e, jobject self, jstring name) {
  value *v = of(e, self);
  put(e, &v->o[IFACE], name);
  char *s = utf(e, name);
  say(e, v, "network changed: '%s'", s);
  free(s);
}

JNIEXPORT void JNICALL PKG(Engine_setDeviceToken)(JNIEnv *e, jobject self, jstring environment, jstring topic, jstring token) {
  value *v = of(e, self);
  put(e, &v->o[TOPIC], topic);
  char *env = utf(e, environment), *t = utf(e, topic);
  say(e, v, "push token for %s at %s", t, env);
  free(env);
  free(t);
}

JNIEXPORT void JNICALL PKG(Engine_setAllowIncoming)(JNIEnv *e, jobject self, jboolean allowed) {
  value *v = of(e, self);
  v->n[ALLOW_INCOMING] = allowed;
  say(e, v, "allow incoming: %s", allowed ? "true" : "false");
}

JNIEXPORT jstring JNICALL PKG(Engine_status)(JNIEnv *e, jobject self) {
  value *v = of(e, self);
  char *host = quote(e, of(e, v->o[OPTIONS])->o[HOSTNAME]), *iface = quote(e, v->o[IFACE]), *topic = quote(e, v->o[TOPIC]), *json;
  if (asprintf(&json, "{\"state\":\"%s\",\"signed_in\":%s,\"allow_incoming\":%s,\"hostname\":%s,\"interface\":%s,\"push_topic\":%s}",
               states[v->n[STATE]], v->n[SIGNED_IN] ? "true" : "false", v->n[ALLOW_INCOMING] ? "true" : "false", host, iface, topic) < 0)
    json = NULL;
  jstring s = json ? (*e)->NewStringUTF(e, json) : NULL;
  free(host);
  free(iface);
  free(topic);
  free(json);
  return s;
}

JNIEXPORT void JNICALL PKG(Engine_signOut)(JNIEnv *e, jobject self) {
  value *v = of(e, self);
  (*e)->CallBooleanMethod(e, v->o[PLATFORM], method(e, v->o[PLATFORM], "deleteDeviceToken", "()Z"));
  if ((*e)->ExceptionCheck(e)) return;
  halt(v, NEEDS_LOGIN);
  v->n[SIGNED_IN] = 0;
  say(e, v, "signed out");
}
