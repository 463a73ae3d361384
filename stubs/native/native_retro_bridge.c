/*
 * Stand-in for the native_retro_bridge library (the JNI side of NativeRetroCore): no emulation
 * core and no renderer are here, and the core file is not loaded. A handle keeps the ROM file's
 * bytes, the pressed buttons and axes per player and a frame counter. Each frame is a plain
 * picture: 8x8 tiles coloured from the ROM bytes, and a bottom strip with one lit cell per pressed
 * button. Audio is silence; the state (frame, buttons, axes) can be serialized and restored. The
 * brand label is empty, so IntegrityCheck uses its own.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WIDTH 256
#define HEIGHT 224
#define PLAYERS 4
#define AXES 4
#define RATE 44100

struct state {
    int64_t frame;
    int64_t audio_frames;
    uint16_t buttons[PLAYERS];
    float axes[PLAYERS][AXES];
};

struct core {
    pthread_mutex_t lock;
    unsigned char *rom;
    long size;
    int fast_audio, preset, gl;
    struct state s;
};

#define CORE(h) ((struct core *) (intptr_t) (h))
#define FN(name) JNICALL Java_com_vellenix_android_NativeRetroCore_##name

JNIEXPORT jstring FN(nativeBrandLabel)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong FN(nativeCreate)(JNIEnv *env, jobject self, jstring corePath, jstring romPath, jstring systemDir,
                                 jstring saveDir, jboolean fastAudio, jint preset, jboolean useOpenGl) {
    const char *path = (*env)->GetStringUTFChars(env, romPath, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, romPath, path);
    if (f == NULL) return 0;
    struct core *c = NULL;
    long size = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
    if (size > 0 && (c = calloc(1, sizeof *c)) != NULL) {
        rewind(f);
        c->rom = malloc(size);
        c->size = c->rom != NULL ? (long) fread(c->rom, 1, size, f) : 0;
        if (c->size <= 0) {
            free(c->rom);
            free(c);
            c = NULL;
        } else {
            pthread_mutex_init(&c->lock, NULL);
            c->fast_audio = fastAudio;
            c->preset = preset;
            c->gl = useOpenGl;
        }
    }
    fclose(f);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void FN(nativeDestroy)(JNIEnv *env, jobject self, jlong h) {
    struct core *c = CORE(h);
    pthread_mutex_destroy(&c->lock);
    free(c->rom);
    free(c);
}

JNIEXPORT jint FN(nativeGetFrameWidth)(JNIEnv *env, jobject self, jlong h) {
    return WIDTH;
}

JNIEXPORT jint FN(nativeGetFrameHeight)(JNIEnv *env, jobject self, jlong h) {
    return HEIGHT;
}

/* Writes the frame into argbFrame (rows frameWidth apart) unless the core draws through OpenGL. */
JNIEXPORT jint FN(nativeRunFrame)(JNIEnv *env, jobject self, jlong h, jintArray argbFrame, jint frameWidth,
                                  jint frameHeight) {
    struct core *c = CORE(h);
    jint row[WIDTH];
    pthread_mutex_lock(&c->lock);
    unsigned pressed = 0;
    for (int p = 0; p < PLAYERS; p++) pressed |= c->s.buttons[p];
    jsize length = argbFrame != NULL ? (*env)->GetArrayLength(env, argbFrame) : 0;
    int width = frameWidth < WIDTH ? frameWidth : WIDTH;
    for (int y = 0; !c->gl && y < HEIGHT && y < frameHeight; y++) {
        for (int x = 0; x < width; x++) {
            uint32_t rgb;
            if (y >= HEIGHT - 8) {
                rgb = (pressed >> (x / 16)) & 1 ? 0xFFFFFF : 0x202020;
            } else {
                unsigned v = c->rom[((y / 8) * (WIDTH / 8) + x / 8) % c->size];
                rgb = ((v * 53u) & 0xFF) << 16 | ((v * 97u) & 0xFF) << 8 | ((v * 29u) & 0xFF);
            }
            row[x] = (jint) (0xFF000000u | rgb);
        }
        if (width > 0 && (jlong) y * frameWidth + width <= length) {
            (*env)->SetIntArrayRegion(env, argbFrame, y * frameWidth, width, row);
        }
    }
    c->s.frame++;
    c->s.audio_frames += RATE / 60;
    if (c->s.audio_frames > RATE) c->s.audio_frames = RATE;
    pthread_mutex_unlock(&c->lock);
    return 1;
}

JNIEXPORT jint FN(nativeGetSampleRate)(JNIEnv *env, jobject self, jlong h) {
    return RATE;
}

/* Hands out up to stereoFramesWanted frames of the audio made so far, as silence. */
JNIEXPORT jint FN(nativeReadAudio)(JNIEnv *env, jobject self, jlong h, jshortArray pcm16, jint stereoFramesWanted) {
    struct core *c = CORE(h);
    static const jshort silence[512];
    pthread_mutex_lock(&c->lock);
    jlong frames = c->s.audio_frames;
    if (frames > stereoFramesWanted) frames = stereoFramesWanted;
    if (frames > (*env)->GetArrayLength(env, pcm16) / 2) frames = (*env)->GetArrayLength(env, pcm16) / 2;
    if (frames < 0) frames = 0;
    for (jsize done = 0; done < frames * 2; done += 512) {
        jsize n = frames * 2 - done < 512 ? (jsize) (frames * 2 - done) : 512;
        (*env)->SetShortArrayRegion(env, pcm16, done, n, silence);
    }
    c->s.audio_frames -= frames;
    pthread_mutex_unlock(&c->lock);
    return (jint) frames;
}

JNIEXPORT void FN(nativeClearAudio)(JNIEnv *env, jobject self, jlong h) {
    struct core *c = CORE(h);
    pthread_mutex_lock(&c->lock);
    c->s.audio_frames = 0;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void FN(nativeReset)(JNIEnv *env, jobject self, jlong h) {
    struct core *c = CORE(h);
    pthread_mutex_lock(&c->lock);
    c->s.frame = 0;
    c->s.audio_frames = 0;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void FN(nativeSetButtonForPlayer)(JNIEnv *env, jobject self, jlong h, jint button, jint player,
                                            jboolean value) {
    struct core *c = CORE(h);
    if (button < 0 || button > 15 || player < 0 || player >= PLAYERS) return;
    pthread_mutex_lock(&c->lock);
    if (value) {
        c->s.buttons[player] |= (uint16_t) (1u << button);
    } else {
        c->s.buttons[player] &= (uint16_t) ~(1u << button);
    }
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void FN(nativeSetButton)(JNIEnv *env, jobject self, jlong h, jint button, jboolean value) {
    Java_com_vellenix_android_NativeRetroCore_nativeSetButtonForPlayer(env, self, h, button, 0, value);
}

JNIEXPORT void FN(nativeSetAxis)(JNIEnv *env, jobject self, jlong h, jint player, jint axis, jfloat value) {
    struct core *c = CORE(h);
    if (player < 0 || player >= PLAYERS || axis < 0 || axis >= AXES) return;
    pthread_mutex_lock(&c->lock);
    c->s.axes[player][axis] = value;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT jbyteArray FN(nativeSerialize)(JNIEnv *env, jobject self, jlong h) {
    struct core *c = CORE(h);
    jbyteArray out = (*env)->NewByteArray(env, sizeof(struct state));
    pthread_mutex_lock(&c->lock);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, sizeof(struct state), (const jbyte *) &c->s);
    pthread_mutex_unlock(&c->lock);
    return out;
}

JNIEXPORT jboolean FN(nativeUnserialize)(JNIEnv *env, jobject self, jlong h, jbyteArray data) {
    struct core *c = CORE(h);
    if (data == NULL || (*env)->GetArrayLength(env, data) != (jsize) sizeof(struct state)) return JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    (*env)->GetByteArrayRegion(env, data, 0, sizeof(struct state), (jbyte *) &c->s);
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}
