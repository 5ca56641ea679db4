/*
 * A singleton uncaught-exception handler that logs the stack trace, shows a toast on a new Looper
 * thread, and schedules MainActivity to start one second later through AlarmManager before killing
 * the process. init must run first: it stores the context used for the restart and captures the
 * current default handler. That captured handler is used only when handleException returns false,
 * which happens only for a null throwable.
 */
package com.dralador.virtuallauncher.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.dralador.virtuallauncher.App;
import com.dralador.virtuallauncher.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyCrashHandler1 implements Thread.UncaughtExceptionHandler {
    private  static MyCrashHandler1 instance;
    private Thread.UncaughtExceptionHandler defaultHandler ; // 系统默认的异常处理器
    private Context context; // 上下文环境
    private MyCrashHandler1(){}
    /**
     * 获取的实例
     */
    public static synchronized MyCrashHandler1 getInstance(){
        if ( null == instance ){
            instance = new MyCrashHandler1();
        }
        return instance; // 因为 instance 是静态的，所以只能同时存在一个 它对象
    }
    /**
     * 保存上下文并记录系统默认的异常处理器
     */
    public void init( Context context ){
        this.context = context ;
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    /**
     * 当 UncaughtException 发生时会转入 该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The restart path runs for every non-null exception, and also for a null one when no
        // default handler was captured.
        if (!handleException(ex) && defaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(2000);//睡眠2秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Toast needs a Looper, so a new thread prepares one and loops; that thread runs until
            // the process is killed.
            new Thread(){
                @Override
                public void run() {
                    Looper.prepare();
                    Toast.makeText(App.getInstance(), "系统异常！", Toast.LENGTH_SHORT).show();
                    Looper.loop();
                }
            }.start();
            try {
                // The three-second sleep gives the toast time to appear; if the sleep is
                // interrupted, the alarm and the kill are skipped and the method simply returns.
                Thread.sleep(3000);//睡眠3秒
                Intent restartIntent = new Intent(context.getApplicationContext(),MainActivity.class);
                PendingIntent restartPendingIntent = PendingIntent.getActivity(context.getApplicationContext(),0,restartIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // The alarm uses wall-clock RTC time one second ahead, so the PendingIntent fires
                // after killProcess below has ended this process.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartPendingIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 自定义异常处理方法
     */
    private boolean  handleException( Throwable ex ){
        // Returns false only for null; for any other throwable it logs the trace and returns true.
        if(ex == null ) return false ;
        final  String  errorMsg = stackTraceToString(ex);
        LogUtil.debug("handleException-------------errorMsg="+errorMsg);
        return  true ;
    }
    private String  stackTraceToString( Throwable throwable ){
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        return  info.toString();
    }
}
