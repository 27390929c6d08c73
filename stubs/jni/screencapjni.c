/*
 * Stand-in for the device's native screen-capture library libscreencapjni.so (not that library),
 * written for this project from its one caller, ScreenCaptureService.captureScreen(String): the
 * device's library writes the frame buffer /dev/graphics/fb0 to the given file as a PNG image; this
 * one copies the frame-buffer stand-in FB0, a PNG of the 1024x552 screen (stubs/device/fb0.png,
 * named when build.sh compiles it), to that file. Returns 0, or -1 when it could not.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL
Java_com_zalvibex_classroom_service_android_ScreenCaptureService_captureScreen(JNIEnv *env, jobject self, jstring path)
{
	const char *out = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *src = fopen(FB0, "rb");
	FILE *dst = src != NULL ? fopen(out, "wb") : NULL;
	char buf[8192];
	size_t n;
	int result = -1;

	if (dst != NULL) {
		while ((n = fread(buf, 1, sizeof buf, src)) > 0) {
			fwrite(buf, 1, n, dst);
		}
		result = fclose(dst) == 0 ? 0 : -1;
	}
	if (src != NULL) {
		fclose(src);
	}
	(*env)->ReleaseStringUTFChars(env, path, out);
	return result;
}
