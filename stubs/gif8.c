/* Stand-in for the prebuilt native library libgif8 that GifImage loads: a small JNI replacement,
 * built for the host, that hands the GIF decoding to giflib and composes the frames itself. */
#include <jni.h>
#include <gif_lib.h>
#include <stdlib.h>
#include <string.h>

/* The state of one open GIF. GifImage's int field ptr_decoder holds its slot number (0: none). */
typedef struct {
	GifFileType *gif;
	int frame;       /* index of the frame on the canvas */
	jint *canvas;    /* screen-sized ARGB pixels */
	jint *previous;  /* the canvas before the current frame, for DISPOSE_PREVIOUS */
} Gif;

static Gif **slots;
static int slotCount;

static jfieldID intField(JNIEnv *env, jobject self, const char *name) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I");
}

static Gif *current(JNIEnv *env, jobject self) {
	int slot = (*env)->GetIntField(env, self, intField(env, self, "ptr_decoder"));
	return slot > 0 && slot <= slotCount ? slots[slot - 1] : NULL;
}

static int store(Gif *g) {
	int i = 0;
	while (i < slotCount && slots[i]) i++;
	if (i == slotCount) {
		Gif **grown = realloc(slots, (slotCount + 8) * sizeof *slots);
		if (!grown) return 0;
		memset(grown + slotCount, 0, 8 * sizeof *grown);
		slots = grown;
		slotCount += 8;
	}
	slots[i] = g;
	return i + 1;
}

static GraphicsControlBlock control(GifFileType *gif, int i) {
	GraphicsControlBlock gcb = { DISPOSAL_UNSPECIFIED, false, 0, NO_TRANSPARENT_COLOR };
	DGifSavedExtensionToGCB(gif, i, &gcb);
	return gcb;
}

/* Draws frame i over the canvas after disposing of the frame before it, and sets GifImage's
 * duration to frame i's delay in ms. */
static void render(JNIEnv *env, jobject self, Gif *g, int i) {
	GifFileType *gif = g->gif;
	int w = gif->SWidth, h = gif->SHeight, x, y;
	if (i == 0) {
		memset(g->canvas, 0, (size_t) w * h * sizeof(jint));
	} else {
		GifImageDesc *last = &gif->SavedImages[i - 1].ImageDesc;
		int mode = control(gif, i - 1).DisposalMode;
		if (mode == DISPOSE_PREVIOUS) {
			memcpy(g->canvas, g->previous, (size_t) w * h * sizeof(jint));
		} else if (mode == DISPOSE_BACKGROUND) {
			for (y = last->Top; y < last->Top + last->Height && y < h; y++)
				for (x = last->Left; x < last->Left + last->Width && x < w; x++)
					g->canvas[y * w + x] = 0;
		}
	}
	GraphicsControlBlock gcb = control(gif, i);
	if (gcb.DisposalMode == DISPOSE_PREVIOUS)
		memcpy(g->previous, g->canvas, (size_t) w * h * sizeof(jint));
	SavedImage *image = &gif->SavedImages[i];
	GifImageDesc *d = &image->ImageDesc;
	ColorMapObject *map = d->ColorMap ? d->ColorMap : gif->SColorMap;
	for (y = 0; y < d->Height && d->Top + y < h; y++) {
		for (x = 0; x < d->Width && d->Left + x < w; x++) {
			int c = image->RasterBits[y * d->Width + x];
			if (c == gcb.TransparentColor || !map || c >= map->ColorCount) continue;
			GifColorType color = map->Colors[c];
			g->canvas[(d->Top + y) * w + d->Left + x] =
				(jint) (0xFF000000u | color.Red << 16 | color.Green << 8 | color.Blue);
		}
	}
	g->frame = i;
	(*env)->SetIntField(env, self, intField(env, self, "duration"), gcb.DelayTime * 10);
}

static void copyToBitmap(JNIEnv *env, Gif *g, jobject bitmap) {
	int w = g->gif->SWidth, h = g->gif->SHeight;
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, pixels, 0, w * h, g->canvas);
	jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap),
			"setPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT jint JNICALL Java_com_bradetor_libgif_GifImage_closeAll(JNIEnv *env, jobject self) {
	jfieldID slotField = intField(env, self, "ptr_decoder");
	Gif *g = current(env, self);
	if (g) {
		DGifCloseFile(g->gif, NULL);
		free(g->canvas);
		free(g->previous);
		free(g);
		slots[(*env)->GetIntField(env, self, slotField) - 1] = NULL;
	}
	(*env)->SetIntField(env, self, slotField, 0);
	return 0;
}

/* Opens the file and returns frame 0 in a new ARGB_8888 bitmap of the GIF's screen size, or null
 * when the file can't be read as a GIF or its buffers would need more than memory bytes. */
JNIEXPORT jobject JNICALL Java_com_bradetor_libgif_GifImage_getFirstFrame(JNIEnv *env,
		jobject self, jstring fileName, jlong memory) {
	Java_com_bradetor_libgif_GifImage_closeAll(env, self);
	const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
	GifFileType *gif = DGifOpenFileName(name, NULL);
	(*env)->ReleaseStringUTFChars(env, fileName, name);
	if (!gif) return NULL;
	int w = gif->SWidth, h = gif->SHeight;
	/* The canvas, its saved copy and the Java bitmap. */
	if (w <= 0 || h <= 0 || 3 * 4 * (jlong) w * h > memory
			|| DGifSlurp(gif) != GIF_OK || gif->ImageCount == 0) {
		DGifCloseFile(gif, NULL);
		return NULL;
	}
	Gif *g = calloc(1, sizeof *g);
	g->gif = gif;
	g->canvas = malloc((size_t) w * h * sizeof(jint));
	g->previous = malloc((size_t) w * h * sizeof(jint));
	(*env)->SetIntField(env, self, intField(env, self, "ptr_decoder"), store(g));
	render(env, self, g, 0);

	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject argb = (*env)->GetStaticObjectField(env, configClass, (*env)->GetStaticFieldID(env,
			configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
			"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, w, h, argb);
	copyToBitmap(env, g, bitmap);
	return bitmap;
}

/* Draws the next frame into bitmap, going back to frame 0 after the last. */
JNIEXPORT jint JNICALL Java_com_bradetor_libgif_GifImage_getNextFrame(JNIEnv *env, jobject self,
		jobject bitmap) {
	Gif *g = current(env, self);
	if (!g || !bitmap) return -1;
	render(env, self, g, (g->frame + 1) % g->gif->ImageCount);
	copyToBitmap(env, g, bitmap);
	return g->frame;
}
