/*
 * Stand-in for the app's hidden "native-lib".
 *
 * com.adapter.oishi.API.ApiManager loads this library and asks it for the AES key
 * (stringFromJNI) and IV (stringFromJNI1) used for its encrypted requests. This
 * stand-in holds no key: it hands back what the run supplies at run time through
 * the Java system properties "oishi.aes.key" and "oishi.aes.iv", read with
 * java.lang.System.getProperty through JNI. When a property is not set, the call
 * throws java.lang.IllegalStateException, so the encrypted calls fail as they
 * would without the real library.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libnative-lib.so native-lib.c
 */
#include <jni.h>
#include <stddef.h>

static jstring read_property(JNIEnv *env, const char *name)
{
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    if (systemClass == NULL) {
        return NULL; /* NoClassDefFoundError pending */
    }
    jmethodID getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    if (getProperty == NULL) {
        (*env)->DeleteLocalRef(env, systemClass);
        return NULL; /* NoSuchMethodError pending */
    }
    jstring key = (*env)->NewStringUTF(env, name);
    if (key == NULL) {
        (*env)->DeleteLocalRef(env, systemClass);
        return NULL; /* OutOfMemoryError pending */
    }
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, systemClass, getProperty, key);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, systemClass);
    if ((*env)->ExceptionCheck(env)) {
        return NULL; /* e.g. SecurityException from getProperty */
    }
    if (value == NULL || (*env)->GetStringUTFLength(env, value) == 0) {
        if (value != NULL) {
            (*env)->DeleteLocalRef(env, value);
        }
        jclass ise = (*env)->FindClass(env, "java/lang/IllegalStateException");
        if (ise != NULL) {
            char message[160];
            const char *prefix = "native-lib: system property not set: ";
            size_t i = 0, j = 0;
            while (prefix[j] != '\0' && i < sizeof(message) - 1) message[i++] = prefix[j++];
            j = 0;
            while (name[j] != '\0' && i < sizeof(message) - 1) message[i++] = name[j++];
            message[i] = '\0';
            (*env)->ThrowNew(env, ise, message);
            (*env)->DeleteLocalRef(env, ise);
        }
        return NULL;
    }
    return value;
}

JNIEXPORT jstring JNICALL
Java_com_adapter_oishi_API_ApiManager_stringFromJNI(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return read_property(env, "oishi.aes.key");
}

JNIEXPORT jstring JNICALL
Java_com_adapter_oishi_API_ApiManager_stringFromJNI1(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return read_property(env, "oishi.aes.iv");
}
