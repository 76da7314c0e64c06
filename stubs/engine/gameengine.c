/*
 * Stand-in for the native game engine, which is not part of this project: it holds only the
 * entitlement callback that the Java side calls, and prints what it receives.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_welsarix_tengamipackage_entitlement_NymEntitlementHandler_nativeAuthenticationCallback(
    JNIEnv *env, jclass cls, jlong pointer, jint tier, jint source) {
  printf("nativeAuthenticationCallback: pointer %lld, tier %d, source %d\n", (long long) pointer, (int) tier, (int) source);
  fflush(stdout);
}
