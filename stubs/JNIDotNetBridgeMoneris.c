/*
 * Stand-in for the native bridge JNIDotNetBridgeMoneris.dll (not the real one), built as a Linux shared library
 * under that name. The library it hands on to is the class ActivePinPad on the class path (stubs/ActivePinPad.java),
 * so there is no assembly to resolve.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_APDMonerisInterfaceApplet_registerAssemblyHandler(JNIEnv *env, jobject applet,
		jstring location, jboolean write_to_log)
{
	return 0;
}

/* Returns ActivePinPad.submitTransaction(applet, request); a Java exception from it stays pending for the applet. */
JNIEXPORT jobject JNICALL Java_APDMonerisInterfaceApplet_submitTransaction(JNIEnv *env, jobject applet,
		jobject request)
{
	jclass pinpad = (*env)->FindClass(env, "ActivePinPad");
	if (pinpad == NULL)
		return NULL;
	jmethodID submit = (*env)->GetStaticMethodID(env, pinpad, "submitTransaction",
			"(LAPDMonerisInterfaceApplet;Ljava/lang/Object;)LAPDMonerisInterfaceApplet$AMSResponse;");
	if (submit == NULL)
		return NULL;
	return (*env)->CallStaticObjectMethod(env, pinpad, submit, applet, request);
}
