/*
 * Keeps a small queue of crash and exit records as a JSON array string in private preferences. The
 * web layer reads the queue and removes entries by id once acknowledged. Records come from the
 * uncaught-exception handler set by install and from Android's exit history read in collectExits.
 * The methods that touch the queue are synchronized on the class, so read-modify-write steps do
 * not interleave within the process. Failures are swallowed, so diagnostics never throw to
 * callers.
 */
package ir.galdedor.radif;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeDiagnostics {
    /**
     * This makes install take effect once per process.
     */
    private static boolean installed;
    /**
     * Fields are filled in order, and a throw stops the rest, leaving a partial object. Sizes are
     * whole MiB: 3221225472 bytes divided by 1048576 gives 3072.
     */
    static JSONObject environment(Context context){JSONObject value=new JSONObject();try{value.put("osVersion",Build.VERSION.RELEASE);value.put("androidApi",Build.VERSION.SDK_INT);value.put("securityPatch",Build.VERSION.SECURITY_PATCH);if(Build.SUPPORTED_ABIS.length>0)value.put("architecture",Build.SUPPORTED_ABIS[0]);value.put("manufacturer",Build.MANUFACTURER);value.put("model",Build.MODEL);value.put("nativeVersion",BuildConfig.VERSION_NAME);value.put("nativeBuild",BuildConfig.VERSION_CODE);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){final PackageInfo info=WebView.getCurrentWebViewPackage();if(info!=null)value.put("webViewVersion",info.versionName);}value.put("freeStorageMiB",context.getFilesDir().getUsableSpace()/1048576);ActivityManager.MemoryInfo memory=new ActivityManager.MemoryInfo();((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);value.put("availableMemoryMiB",memory.availMem/1048576);value.put("totalMemoryMiB",memory.totalMem/1048576);value.put("lowMemory",memory.lowMemory);}catch(Throwable ignored){}return value;}
    private static SharedPreferences prefs(Context context){return context.getSharedPreferences("native-diagnostics-v1",Context.MODE_PRIVATE);}
    // Strips everything but identifier-like characters and caps the length at 100.
    static String token(String value){String sanitized=value==null?"":value.replaceAll("[^a-zA-Z0-9_.$-]","");return sanitized.substring(0,Math.min(100,sanitized.length()));}
    /**
     * A missing or corrupt stored value yields an empty array.
     */
    static synchronized JSONArray pending(Context context){try{return new JSONArray(prefs(context).getString("pending","[]"));}catch(Exception ignored){return new JSONArray();}}
    /**
     * recordAt builds each record. Exit records leave out environment and nativeBuild, since they
     * describe an earlier process. It keeps at most 8 stack frames and 4 cause class names, all
     * passed through token. It saves with commit, so the write finishes before a crashing process
     * is killed.
     */
    public static synchronized void record(Context context,String source,String stage,Throwable error,String code){recordAt(context,source,stage,error,code,System.currentTimeMillis());}
    // Keeps the newest 31 stored records plus the new one.
    private static synchronized void recordAt(Context context,String source,String stage,Throwable error,String code,long timestamp){try{JSONArray old=pending(context);JSONArray values=new JSONArray();for(int i=Math.max(0,old.length()-31);i<old.length();i++)values.put(old.getJSONObject(i));JSONObject item=new JSONObject();item.put("id",UUID.randomUUID().toString());item.put("at",timestamp);if(!"android_exit".equals(source))item.put("environment",environment(context));item.put("source",token(source));item.put("stage",token(stage));item.put("errorCode",token(code));item.put("errorName",error==null?"NativeProcessExit":token(error.getClass().getName()));if(!"android_exit".equals(source))item.put("nativeBuild",BuildConfig.VERSION_CODE);JSONArray frames=new JSONArray();if(error!=null)for(StackTraceElement frame:error.getStackTrace()){if(frames.length()>=8)break;frames.put(token(frame.getClassName())+"."+token(frame.getMethodName())+":"+frame.getLineNumber());}item.put("frames",frames);values.put(item);JSONArray causes=new JSONArray();Throwable cause=error;for(int i=0;cause!=null&&i<4;i++,cause=cause.getCause())causes.put(token(cause.getClass().getName()));item.put("causes",causes);prefs(context).edit().putString("pending",values.toString()).commit();}catch(Throwable ignored){}}
    /**
     * Only the first 32 ids are honoured. Ids not in the queue are ignored.
     */
    static synchronized void ack(Context context,JSONArray ids){try{Set<String> acknowledged=new HashSet<>();for(int i=0;i<Math.min(ids.length(),32);i++)acknowledged.add(ids.getString(i));JSONArray retained=new JSONArray();JSONArray existing=pending(context);for(int i=0;i<existing.length();i++)if(!acknowledged.contains(existing.getJSONObject(i).getString("id")))retained.put(existing.getJSONObject(i));prefs(context).edit().putString("pending",retained.toString()).commit();}catch(Exception ignored){}}
    /**
     * The previous default handler still runs after the record is saved. With none, the process
     * kills itself and exits with code 10.
     */
    public static synchronized void install(Context context){if(installed)return;installed=true;final Context app=context.getApplicationContext();final Thread.UncaughtExceptionHandler previous=Thread.getDefaultUncaughtExceptionHandler();Thread.setDefaultUncaughtExceptionHandler((thread,error)->{try{record(app,"android_crash","uncaught_exception",error,"UNCAUGHT_EXCEPTION");}finally{if(previous!=null)previous.uncaughtException(thread,error);else{android.os.Process.killProcess(android.os.Process.myPid());System.exit(10);}}});}
    /**
     * This needs API 30 or later. The cursor starts 24 hours back and holds the newest exit time
     * seen, taken from up to 16 recent exits. Only ANR, crash, native crash and low-memory exits
     * are recorded. With cursor 1000 and exits at 900 and 1500, only 1500 is recorded, and the
     * cursor becomes 1500.
     */
    static synchronized void collectExits(Context context){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return;try{long cursor=prefs(context).getLong("exitCursor",System.currentTimeMillis()-86400000L);long newest=cursor;for(ApplicationExitInfo item:((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getHistoricalProcessExitReasons(context.getPackageName(),0,16)){newest=Math.max(newest,item.getTimestamp());if(item.getTimestamp()<=cursor)continue;int reason=item.getReason();if(reason==ApplicationExitInfo.REASON_ANR||reason==ApplicationExitInfo.REASON_CRASH||reason==ApplicationExitInfo.REASON_CRASH_NATIVE||reason==ApplicationExitInfo.REASON_LOW_MEMORY)recordAt(context,"android_exit","previous_process",null,"EXIT_REASON_"+reason,item.getTimestamp());}prefs(context).edit().putLong("exitCursor",newest).commit();}catch(Exception ignored){}}
}
