/*
 * Keeps app-wide state: a static context, a cache folder path chosen at start-up, and a list of
 * open activities. Each screen adds itself to that list so that exit() can finish them all at
 * once. onCreate must run before getCacheDirPath or mAppContext are read; until then both are
 * null.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.velderia.util.MyCrashHandler;
import com.velderia.util.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 系统APP（Android应用程序）级别的一个全局类，可以方便地获取全局对象
 */
@SuppressLint("NewApi")
public class MyApplication extends Application {
	
	public static int COMPANYID = 1;
	
	public static int COMPANY_LIUCHENG = 4;

	public static int INIT_FLAG = 0;
	
	private static final String TAG = "MyApplication";

    /**
     * 声明单例对象
     */
    public static MyApplication myApp;
    
    /**
     * 创建的Activity列表
     */
    private List<Activity> records = new ArrayList<Activity>();
    
    /**
     * 注册ID
     */
    private String registrationID="";


    /**
     * 声明全局Application对象
     */
    public static Context mAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so code without a Context of its own can reach the application.
        mAppContext = this;
        
        getSharedPreferences("kgg", MODE_PRIVATE);  
           
        // Set on the thread running onCreate, which is the main thread, so only that thread's
        // uncaught exceptions reach the crash handler.
        Thread.currentThread().setUncaughtExceptionHandler(MyCrashHandler.getInstance(getApplicationContext()));
        initCacheDirPath();
        RequestManager.init(this);
    }
    
    /**
     * Creates the shared object with the constructor on the first call. It is synchronized so that
     * two threads calling together get the same object.
     */
    public static synchronized MyApplication getInstance() {
        if (myApp == null) {
            myApp = new MyApplication();
        }
        return myApp;
    }

    public void onTerminate() {
        // 程序终止的时候执行
        super.onTerminate();
    }

	/**
	 * 得到注册ID
	 * @return
	 */
	public String getRegistrationID() {
		return registrationID;
	}

	public List<Activity> getRecords() {
		return records;
	}

	public void setRecords(List<Activity> records) {
		this.records = records;
	}
	
	public static String getCacheDirPath(){
		return cacheDir;
	}
	
	private static String cacheDir;
	
	private void initCacheDirPath(){
		File file;
		// When external storage is mounted, the path is a folder under its root, created if
		// missing; otherwise it is the app's private cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory() + "/sosceo_car_diy_3/");
			if (!file.exists()) {
				file.mkdirs();
			}
		}else{
			file = getApplicationContext().getCacheDir();
		}
		cacheDir = file.getAbsolutePath();
	}
	
	public void addActivity(Activity activity) {
		records.add(activity);
		Log.d(TAG, "Current Acitvity Size :" + getCurrentActivitySize());
	}

	public void removeActivity(Activity activity) {
		records.remove(activity);
		Log.d(TAG, "Current Acitvity Size :" + getCurrentActivitySize());
	}
	
	/**
	 * Finishes every recorded activity but leaves each one in the list; only removeActivity takes
	 * entries out.
	 */
	public void exit(){
		for (Activity act : records) {
			System.out.println("退出");
			act.finish();
		}
	}

	public int getCurrentActivitySize() {
		return records.size();
	}

}
