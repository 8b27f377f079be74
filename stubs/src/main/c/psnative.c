/* Stand-in for the maker's PowerShell native host (JNI, Windows only), which can't be had: every native method of
 * PSNativeHandler reports through its NativeException that no PowerShell host is available here and returns
 * null/false, so the product's own error handling treats each call as a failed, critical PowerShell error; the
 * install-requirements probe answers as on a machine without PowerShell and .NET. */
#include <jni.h>

#define X(ret, name) JNIEXPORT ret JNICALL Java_com_calvodex_o365_server_powershell_PSNativeHandler_##name
#define H JNIEnv *env, jclass cls
typedef jobject O;
typedef jstring S;
typedef jobjectArray A;
typedef jboolean B;

/* ne.setErrorList("POWERSHELL", "SEVERE", code, module, category, message) */
static void fail(JNIEnv *env, O ne)
{
    if (ne == NULL) return;
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ne), "setErrorList",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V");
    if (set == NULL) return;
    (*env)->CallVoidMethod(env, ne, set, (*env)->NewStringUTF(env, "POWERSHELL"), (*env)->NewStringUTF(env, "SEVERE"),
        (*env)->NewStringUTF(env, "PowerShellHostNotAvailable"), (*env)->NewStringUTF(env, "PowerShell"),
        (*env)->NewStringUTF(env, "NotInstalled"),
        (*env)->NewStringUTF(env, "No PowerShell host is available on this machine: the native PowerShell layer runs on Windows only."));
}

/* The command, sync and cache members of one PowerShell module; the variable part is the module's extra trailing parameter. */
#define COMMANDS(M, STOP, ...) \
X(void, execute##M##CommandAsync)(H, S c, A k, O p, S id, O ne, O l, ##__VA_ARGS__) { fail(env, ne); } \
X(O, execute##M##CommandSyncList)(H, S c, A k, O p, S id, O ne, ##__VA_ARGS__) { fail(env, ne); return NULL; } \
X(O, execute##M##CommandSyncHashTable)(H, S c, A k, O p, S id, O ne, ##__VA_ARGS__) { fail(env, ne); return NULL; } \
X(void, rmv##M##RunSpaceCache)(H, O p, S id, O ne) { fail(env, ne); } \
X(void, STOP)(H, O p, S id, O ne) { fail(env, ne); }

COMMANDS(MSOnline, stopMsolOperation)
COMMANDS(AzureAD, stopAzureADOperation)
COMMANDS(Skype, stopSkypeOperation, B x)
COMMANDS(Teams, stopTeamsOperation, B x)
COMMANDS(ExchangeRPS, stopExchangeRPSOperation, B x)
COMMANDS(ExchangeModule, stopExchangeModuleOperation, O x)

X(B, prepareMsolSession)(H, O p, S id, O ne) { fail(env, ne); return JNI_FALSE; }
X(B, prepareAzureADSession)(H, O p, S id, O ne) { fail(env, ne); return JNI_FALSE; }
X(B, prepareSkypeSession)(H, O p, S id, O ne, B x) { fail(env, ne); return JNI_FALSE; }
X(B, prepareTeamsSession)(H, O p, S id, O ne, B x) { fail(env, ne); return JNI_FALSE; }
X(B, prepareExchangeRPSSession)(H, O p, S id, O ne, B x, B check) { fail(env, ne); return JNI_FALSE; }
X(B, prepareExchangeModuleSession)(H, O p, S id, O ne, O x) { fail(env, ne); return JNI_FALSE; }

X(void, executePSCommand)(H, S c, O ne) { fail(env, ne); }
X(O, executePSObjectCommand)(H, S c, A k, O ne) { fail(env, ne); return NULL; }
X(B, hasInternetConnection)(H, O ne) { fail(env, ne); return JNI_FALSE; }
X(B, authenticateO365User)(H, O p, S id, O ne, B exchange, B forced, O proxy) { fail(env, ne); return JNI_FALSE; }
X(void, logGCDetails)(H) { }

/* The requirements probe on a machine without PowerShell or .NET: one row of version 0 of each and no module or
 * sign-in assistant installed, which getEnvironmentDetails reads as "requires .NET and PowerShell". */
X(O, checkInstallRequirements)(H, O ne)
{
    static const char *row[][2] = {{"PSMajorVersion", "0"}, {"PSMinorVersion", "0"}, {"dotNetVersion", "0"},
        {"hasSignInAssistant", "false"}, {"hasMsolModule", "false"}, {"hasSkypeModule", "false"},
        {"hasTeamsModule", "false"}, {"hasAzureADModule", "false"}};
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    jclass table = (*env)->FindClass(env, "java/util/Hashtable");
    if (list == NULL || table == NULL) return NULL;
    O data = (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
    O details = (*env)->NewObject(env, table, (*env)->GetMethodID(env, table, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, table, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (unsigned i = 0; i < sizeof(row) / sizeof(row[0]); i++) {
        (*env)->CallObjectMethod(env, details, put, (*env)->NewStringUTF(env, row[i][0]), (*env)->NewStringUTF(env, row[i][1]));
    }
    (*env)->CallBooleanMethod(env, data, (*env)->GetMethodID(env, list, "add", "(Ljava/lang/Object;)Z"), details);
    return data;
}
