/*
 * Stand-in for the vendor's native indoor map data library "glmapdata"
 * (com.taobao.aliglmap.mapcore.SearchCore). Not the vendor's map engine: it holds the POIs it is
 * given, finds them by name, lists them by pinyin prefix and names the nearest one on a floor.
 *
 * Data formats (this stand-in's own):
 *  - initGraphWithBytes: GBK-encoded JSON array of flat objects with the keys
 *    poi_id, nameCN, namePY, nameEN, poi_type, floor, xcoord, ycoord (numbers or strings);
 *  - initGraph: ArrayList of strings "poi_id|nameCN|namePY|nameEN|poi_type|floor|xcoord|ycoord".
 * A POI whose poi_id is already held replaces the old one; destoryGraph forgets them all.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef struct {
    char *poi_id, *nameCN, *namePY, *nameEN;
    int poi_type, floor;
    double xcoord, ycoord;
} Poi;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Poi *pois;
static int poiCount, poiCapacity;

static char *dup_range(const char *s, size_t len) {
    char *r = malloc(len + 1);
    if (r != NULL) {
        memcpy(r, s, len);
        r[len] = '\0';
    }
    return r;
}

static void free_poi(Poi *p) {
    free(p->poi_id);
    free(p->nameCN);
    free(p->namePY);
    free(p->nameEN);
    memset(p, 0, sizeof(*p));
}

/* takes ownership of p's strings; called with the lock held */
static void put_poi(Poi *p) {
    if (p->poi_id == NULL) {
        free_poi(p);
        return;
    }
    for (int i = 0; i < poiCount; i++) {
        if (strcmp(pois[i].poi_id, p->poi_id) == 0) {
            free_poi(&pois[i]);
            pois[i] = *p;
            return;
        }
    }
    if (poiCount == poiCapacity) {
        int capacity = poiCapacity ? poiCapacity * 2 : 16;
        Poi *grown = realloc(pois, capacity * sizeof(Poi));
        if (grown == NULL) {
            free_poi(p);
            return;
        }
        pois = grown;
        poiCapacity = capacity;
    }
    pois[poiCount++] = *p;
}

static void set_field(Poi *p, const char *key, char *value) {
    if (strcmp(key, "poi_id") == 0) {
        free(p->poi_id);
        p->poi_id = value;
        return;
    } else if (strcmp(key, "nameCN") == 0) {
        free(p->nameCN);
        p->nameCN = value;
        return;
    } else if (strcmp(key, "namePY") == 0) {
        free(p->namePY);
        p->namePY = value;
        return;
    } else if (strcmp(key, "nameEN") == 0) {
        free(p->nameEN);
        p->nameEN = value;
        return;
    } else if (strcmp(key, "poi_type") == 0) {
        p->poi_type = (int) strtol(value, NULL, 10);
    } else if (strcmp(key, "floor") == 0) {
        p->floor = (int) strtol(value, NULL, 10);
    } else if (strcmp(key, "xcoord") == 0) {
        p->xcoord = strtod(value, NULL);
    } else if (strcmp(key, "ycoord") == 0) {
        p->ycoord = strtod(value, NULL);
    }
    free(value);
}

/* ---- a small JSON reader over modified UTF-8 text ---- */

static void skip_ws(const char **s) {
    while (**s == ' ' || **s == '\t' || **s == '\r' || **s == '\n') {
        (*s)++;
    }
}

static void put_utf8(char **out, unsigned int c) {
    if (c >= 1 && c < 0x80) {
        *(*out)++ = (char) c;
    } else if (c < 0x800) {
        /* also U+0000, which modified UTF-8 writes as two bytes */
        *(*out)++ = (char) (0xC0 | (c >> 6));
        *(*out)++ = (char) (0x80 | (c & 0x3F));
    } else {
        *(*out)++ = (char) (0xE0 | (c >> 12));
        *(*out)++ = (char) (0x80 | ((c >> 6) & 0x3F));
        *(*out)++ = (char) (0x80 | (c & 0x3F));
    }
}

/* a JSON string at *s ('"' included); returns a new buffer or NULL */
static char *read_string(const char **s) {
    const char *p = *s + 1;
    char *buf = malloc(strlen(p) + 1), *out = buf;
    if (buf == NULL) {
        return NULL;
    }
    while (*p && *p != '"') {
        if (*p != '\\') {
            *out++ = *p++;
            continue;
        }
        p++;
        switch (*p) {
            case 'b': *out++ = '\b'; break;
            case 'f': *out++ = '\f'; break;
            case 'n': *out++ = '\n'; break;
            case 'r': *out++ = '\r'; break;
            case 't': *out++ = '\t'; break;
            case 'u': {
                unsigned int c = 0;
                for (int i = 1; i <= 4; i++) {
                    char h = p[i];
                    int v = h >= '0' && h <= '9' ? h - '0' : h >= 'a' && h <= 'f' ? h - 'a' + 10
                            : h >= 'A' && h <= 'F' ? h - 'A' + 10 : -1;
                    if (v < 0) {
                        free(buf);
                        return NULL;
                    }
                    c = c * 16 + v;
                }
                put_utf8(&out, c);
                p += 4;
                break;
            }
            case '\0':
                free(buf);
                return NULL;
            default: *out++ = *p; break;
        }
        p++;
    }
    if (*p != '"') {
        free(buf);
        return NULL;
    }
    *out = '\0';
    *s = p + 1;
    return buf;
}

static int skip_value(const char **s);

/* a scalar value as text (string contents or the literal); NULL for null, objects, arrays, errors */
static char *read_value(const char **s, int *ok) {
    skip_ws(s);
    *ok = 1;
    if (**s == '"') {
        char *v = read_string(s);
        *ok = v != NULL;
        return v;
    }
    if (**s == '{' || **s == '[') {
        *ok = skip_value(s);
        return NULL;
    }
    const char *start = *s;
    while (**s && strchr(",}] \t\r\n", **s) == NULL) {
        (*s)++;
    }
    if (*s == start) {
        *ok = 0;
        return NULL;
    }
    if (*s - start == 4 && strncmp(start, "null", 4) == 0) {
        return NULL;
    }
    return dup_range(start, *s - start);
}

static int skip_value(const char **s) {
    skip_ws(s);
    if (**s == '{' || **s == '[') {
        char close = **s == '{' ? '}' : ']';
        (*s)++;
        skip_ws(s);
        if (**s == close) {
            (*s)++;
            return 1;
        }
        for (;;) {
            if (close == '}') {
                skip_ws(s);
                char *key = **s == '"' ? read_string(s) : NULL;
                if (key == NULL) {
                    return 0;
                }
                free(key);
                skip_ws(s);
                if (**s != ':') {
                    return 0;
                }
                (*s)++;
            }
            if (!skip_value(s)) {
                return 0;
            }
            skip_ws(s);
            if (**s == ',') {
                (*s)++;
            } else if (**s == close) {
                (*s)++;
                return 1;
            } else {
                return 0;
            }
        }
    }
    int ok;
    free(read_value(s, &ok));
    return ok;
}

/* one flat object into p; returns 0 on a syntax error */
static int read_poi(const char **s, Poi *p) {
    skip_ws(s);
    if (**s != '{') {
        return 0;
    }
    (*s)++;
    skip_ws(s);
    if (**s == '}') {
        (*s)++;
        return 1;
    }
    for (;;) {
        skip_ws(s);
        char *key = **s == '"' ? read_string(s) : NULL;
        if (key == NULL) {
            return 0;
        }
        skip_ws(s);
        if (**s != ':') {
            free(key);
            return 0;
        }
        (*s)++;
        int ok;
        char *value = read_value(s, &ok);
        if (!ok) {
            free(key);
            return 0;
        }
        if (value != NULL) {
            set_field(p, key, value);
        }
        free(key);
        skip_ws(s);
        if (**s == ',') {
            (*s)++;
        } else if (**s == '}') {
            (*s)++;
            return 1;
        } else {
            return 0;
        }
    }
}

static void load_json(const char *text) {
    const char *s = text;
    skip_ws(&s);
    if (*s != '[') {
        return;
    }
    s++;
    skip_ws(&s);
    if (*s == ']') {
        return;
    }
    for (;;) {
        Poi p;
        memset(&p, 0, sizeof(p));
        if (!read_poi(&s, &p)) {
            free_poi(&p);
            return;
        }
        put_poi(&p);
        skip_ws(&s);
        if (*s == ',') {
            s++;
        } else {
            return;
        }
    }
}

/* "poi_id|nameCN|namePY|nameEN|poi_type|floor|xcoord|ycoord" */
static void load_line(const char *line) {
    static const char *keys[] = {"poi_id", "nameCN", "namePY", "nameEN", "poi_type", "floor", "xcoord", "ycoord"};
    const char *fields[8];
    size_t lens[8];
    const char *s = line;
    for (int i = 0; i < 8; i++) {
        const char *bar = strchr(s, '|');
        if (i < 7 && bar == NULL) {
            return;
        }
        fields[i] = s;
        lens[i] = i < 7 ? (size_t) (bar - s) : strlen(s);
        s = bar + 1;
    }
    Poi p;
    memset(&p, 0, sizeof(p));
    for (int i = 0; i < 8; i++) {
        char *value = dup_range(fields[i], lens[i]);
        if (value != NULL) {
            set_field(&p, keys[i], value);
        }
    }
    put_poi(&p);
}

/* ---- results ---- */

static int contains_ci(const char *hay, const char *needle, int prefixOnly) {
    size_t n = strlen(needle);
    if (hay == NULL) {
        return n == 0;
    }
    for (const char *h = hay; *h; h++) {
        size_t i = 0;
        while (i < n && h[i]) {
            unsigned char a = (unsigned char) h[i], b = (unsigned char) needle[i];
            if (a >= 'A' && a <= 'Z') a += 32;
            if (b >= 'A' && b <= 'Z') b += 32;
            if (a != b) {
                break;
            }
            i++;
        }
        if (i == n) {
            return 1;
        }
        if (prefixOnly) {
            return 0;
        }
    }
    return n == 0;
}

static jobject new_list(JNIEnv *env, jmethodID *add) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    if (listClass == NULL) {
        return NULL;
    }
    *add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    return (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
}

static int add_poi(JNIEnv *env, jobject list, jmethodID add, jclass poiClass, const Poi *p) {
    jobject o = (*env)->NewObject(env, poiClass, (*env)->GetMethodID(env, poiClass, "<init>", "()V"));
    if (o == NULL) {
        return 0;
    }
    const char *strings[] = {p->poi_id, p->nameCN, p->namePY, p->nameEN};
    const char *names[] = {"poi_id", "nameCN", "namePY", "nameEN"};
    for (int i = 0; i < 4; i++) {
        jstring v = strings[i] ? (*env)->NewStringUTF(env, strings[i]) : NULL;
        (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, poiClass, names[i], "Ljava/lang/String;"), v);
        if (v != NULL) {
            (*env)->DeleteLocalRef(env, v);
        }
    }
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, poiClass, "poi_type", "I"), p->poi_type);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, poiClass, "floor", "I"), p->floor);
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, poiClass, "xcoord", "D"), p->xcoord);
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, poiClass, "ycoord", "D"), p->ycoord);
    (*env)->CallBooleanMethod(env, list, add, o);
    (*env)->DeleteLocalRef(env, o);
    return !(*env)->ExceptionCheck(env);
}

/* POIs whose names contain the query, or whose pinyin starts with it */
static jobject select_pois(JNIEnv *env, jstring query, int byPinyinPrefix) {
    jmethodID add;
    jobject list = new_list(env, &add);
    jclass poiClass = (*env)->FindClass(env, "com/taobao/aliglmap/mapcore/POIInfo");
    if (list == NULL || poiClass == NULL || query == NULL) {
        return list;
    }
    const char *q = (*env)->GetStringUTFChars(env, query, NULL);
    if (q == NULL) {
        return list;
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < poiCount; i++) {
        const Poi *p = &pois[i];
        int match = byPinyinPrefix ? contains_ci(p->namePY, q, 1)
                : contains_ci(p->nameCN, q, 0) || contains_ci(p->namePY, q, 0) || contains_ci(p->nameEN, q, 0);
        if (match && !add_poi(env, list, add, poiClass, p)) {
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, query, q);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_getPOIKeys
        (JNIEnv *env, jclass cls, jstring prefix) {
    return select_pois(env, prefix, 1);
}

JNIEXPORT jobject JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_search
        (JNIEnv *env, jclass cls, jstring query) {
    return select_pois(env, query, 0);
}

JNIEXPORT jstring JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_graphPoint2NearestPOI
        (JNIEnv *env, jclass cls, jobject point) {
    if (point == NULL) {
        return NULL;
    }
    jclass pointClass = (*env)->GetObjectClass(env, point);
    int layer = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, pointClass, "layer", "I"));
    double lon = (*env)->GetDoubleField(env, point, (*env)->GetFieldID(env, pointClass, "longitude", "D"));
    double lat = (*env)->GetDoubleField(env, point, (*env)->GetFieldID(env, pointClass, "latitude", "D"));
    double cosLat = cos(lat * M_PI / 180);
    jstring result = NULL;
    pthread_mutex_lock(&lock);
    int best = -1;
    double bestDistance = 0;
    for (int i = 0; i < poiCount; i++) {
        if (pois[i].floor != layer) {
            continue;
        }
        /* x and y are longitude and latitude: a degree of longitude spans cos(latitude) as much */
        double dx = (pois[i].xcoord - lon) * cosLat, dy = pois[i].ycoord - lat;
        double d = dx * dx + dy * dy;
        if (best < 0 || d < bestDistance) {
            best = i;
            bestDistance = d;
        }
    }
    if (best >= 0) {
        result = (*env)->NewStringUTF(env, pois[best].poi_id);
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_destoryGraph
        (JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < poiCount; i++) {
        free_poi(&pois[i]);
    }
    free(pois);
    pois = NULL;
    poiCount = poiCapacity = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_initGraphWithBytes
        (JNIEnv *env, jclass cls, jbyteArray bytes) {
    if (bytes == NULL) {
        return;
    }
    /* the JVM decodes GBK; its modified UTF-8 goes back unchanged through NewStringUTF */
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "GBK");
    jstring text = (jstring) (*env)->NewObject(env, stringClass, ctor, bytes, charset);
    if (text == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    if (utf == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    load_json(utf);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, text, utf);
}

JNIEXPORT void JNICALL Java_com_taobao_aliglmap_mapcore_SearchCore_initGraph
        (JNIEnv *env, jclass cls, jobject lines) {
    if (lines == NULL) {
        return;
    }
    jclass listClass = (*env)->GetObjectClass(env, lines);
    jmethodID size = (*env)->GetMethodID(env, listClass, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    jint n = (*env)->CallIntMethod(env, lines, size);
    for (jint i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jstring line = (jstring) (*env)->CallObjectMethod(env, lines, get, i);
        if (line == NULL) {
            continue;
        }
        const char *utf = (*env)->GetStringUTFChars(env, line, NULL);
        if (utf != NULL) {
            pthread_mutex_lock(&lock);
            load_line(utf);
            pthread_mutex_unlock(&lock);
            (*env)->ReleaseStringUTFChars(env, line, utf);
        }
        (*env)->DeleteLocalRef(env, line);
    }
}
