/*
 * Stand-in for the native engine cvtz-lib (the app's own protocol engine, not part of this
 * source): JniApiEx records each text it is given, one per line (line breaks inside a text are
 * written as \n and \r), in the file that CVTZ_LIB_LOG names, else on standard error.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_com_zaltavan_zaltavan_Cvtz50BluetoothService_JniApiEx(JNIEnv *env, jobject self, jstring text)
{
    const char *path = getenv("CVTZ_LIB_LOG");
    FILE *out = path ? fopen(path, "a") : stderr;
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    if (!out) out = stderr;
    for (const char *c = chars ? chars : ""; *c; c++) {
        if (*c == '\n') fputs("\\n", out);
        else if (*c == '\r') fputs("\\r", out);
        else fputc(*c, out);
    }
    fputc('\n', out);
    if (out != stderr) fclose(out);
    else fflush(out);
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
}
