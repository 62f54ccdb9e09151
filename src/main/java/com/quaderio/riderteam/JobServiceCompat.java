/*
 * Runs scheduled jobs by handing each one to a handler on the main thread. The handler finishes
 * the job and reopens MainActivity in a new task when it is not alive. onStartJob returns true
 * because the job is finished later, in that handler.
 */
package com.quaderio.riderteam;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaderio.riderteam.utils.CommonUtil;

public class JobServiceCompat extends JobService {

    /**
     * 日志标签
     */
    protected static final String TAG = "JobService";
    /**
     * handler用于处理异步回调
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            // On API 24 and later needsReschedule is true, so the job is scheduled again under its
            // backoff policy. Below API 24 it is not.
            jobFinished((JobParameters) msg.obj, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

            if(!CommonUtil.isMainActivityAlive(getApplicationContext())) {
                MainActivity.setIsFromBackground();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return true;
        }
    });

    @Override public void onCreate() {
        super.onCreate();
    }

    /**
     * 在主线程中执行任务
     * @param params 系统传递的参数封装类，可控制任务执行
     * @return 是否存在异步任务，true存在，false不存在
     */
    @Override public boolean onStartJob(JobParameters params) {
        Message m = Message.obtain();
        m.obj = params;
        handler.sendMessage(m);
        // 任务交给handler异步处理，返回true
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Drops messages not yet handled, so a stopped job is neither finished nor used to
        // relaunch. Returning false declines rescheduling.
        handler.removeCallbacksAndMessages(null);
        return false;
    }
    /**
     * 服务被杀死后由系统重新启动
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
