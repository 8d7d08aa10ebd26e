/*
 * Sets up process-wide state when the app starts. onCreate stores the Application in a static
 * field, configures the shared Universal Image Loader, registers the crash handler and turns off
 * Umeng's automatic activity duration tracking. initImageLoader reads the static instance, so
 * setInstance must run before it. getInstance returns null until onCreate has run.
 */
package com.elmevan.exsd.application;

import android.app.Application;

import com.elmevan.exsd.R;
import com.elmevan.exsd.common.storage.AppStorage;
import com.elmevan.exsd.common.util.CrashHandler;
import com.elmevan.exsd.common.util.Logger;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.L;
import com.umeng.analytics.MobclickAgent;

public class MyApplication extends Application {
    private final String tag = "MyApplication";
    /**
     * Set once in onCreate and used by initImageLoader as the context for both the loader
     * configuration and its downloader.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    private void setInstance(MyApplication app) {
        instance = app;
    }

    /**
     * 初始化ImageLoader框架
     */
    private void initImageLoader() {
        // Any display request that passes no options of its own falls back to these. They use one
        // placeholder image for loading, an empty URI and failure, and turn on both memory and
        // disk caching.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                // 设置图片在下载期间显示的图片
                .showImageOnLoading(R.mipmap.common_icon_default)
                .showImageForEmptyUri(R.mipmap.common_icon_default)
                // 设置图片加载/解码过程中错误时候显示的图片
                .showImageOnFail(R.mipmap.common_icon_default).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // ImageLoader配置
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration
                .Builder(instance)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .diskCacheFileCount(500)
                .imageDownloader(new BaseImageDownloader(instance, 500, 30 * 1000))
                .defaultDisplayImageOptions(options);

        // The builder above uses three download threads below normal priority, FIFO task order,
        // MD5-hashed cache file names, and a downloader with a 500 ms connect timeout and a 30 *
        // 1000 = 30000 ms read timeout. The disk cache is set in a try: if the cache directory
        // can't be obtained, the error is only logged and start-up continues without the explicit
        // disk cache.
        try {
            config.diskCache(new UnlimitedDiskCache(AppStorage.getCacheDir(), null, new Md5FileNameGenerator()));
        } catch (Exception e) {
            Logger.debug(tag, e.toString());
        }

        // Silences the image library's own log output; init must come last because it takes the
        // finished configuration.
        L.writeLogs(false);
        ImageLoaderConfiguration configuration = config.build();
        ImageLoader.getInstance().init(configuration);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // 设置当前的Application
        setInstance(this);
        // 初始化配置
        initImageLoader();
        CrashHandler.getInstance().register();
        MobclickAgent.openActivityDurationTrack(false);
    }
}
