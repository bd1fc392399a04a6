package app.feature;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import app.invoice.task.SoundPackManager;

import java.io.IOException;

import money.com.cwinvoice.MyApplication;

/**
 * 音效加载器类
 * 用于加载和播放音效文件
 */
public class SoundLoader {
    // 音效池对象，用于管理音效资源
    public SoundPool soundPool;

    // Asset管理器
    public AssetManager assets;

    // 应用上下文
    public Context context;

    // 音效播放流类型
    public static int streamType = 1;

    // 静态方法，用于设置音效播放流类型
    public static void setStreamType(Context c, int sType) {
        // A static field, so the value is shared by every SoundLoader.
        streamType = sType;
    }

    // 音效文件管理器
    public SoundPackManager audioSource;

    /**
     * 构造函数
     * @param c 应用上下文
     */
    public SoundLoader(Context c) {
        // 保存上下文引用
        context = c;

        // 获取Asset管理器
        assets = context.getAssets();

        // 初始化音效文件管理器
        audioSource = ((MyApplication) context
                .getApplicationContext()).getStorage();

        // 针对不同版本Android创建音效池
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0 (API 21) 及以上版本使用新API
            SoundPool.Builder builder = new SoundPool.Builder();
            // With one stream, starting a new sound stops the one already playing.
            builder.setMaxStreams(1);// 限制最多同时播放一路音效
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            // Android 5.0以下版本使用旧API
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * 播放指定的音效文件
     * @param sFile 音效文件的相对路径
     */
    public void playSoundFile(String sFile) {
        // The storage is read again on every call, not only in the constructor.
        audioSource = ((MyApplication) context
                .getApplicationContext()).getStorage();

        // 设置音效加载完成监听器
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sPool, int sampleId, int status) {
                // 音效加载完成后立即播放
                soundPool.play(sampleId, 0.6f, 0.6f, 1, 0, 1.0f);
            }
        });

        // 获取音效文件的文件描述符并加载
        AssetFileDescriptor descriptor = audioSource.openSoundFd(sFile, context);
        // Each call loads a new sample into the pool, even for the same file. The pool keeps its
        // own copy of the descriptor, so this one is closed.
        soundPool.load(descriptor, 1);
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放音效资源
     * 应在不再需要音效池时调用，以释放系统资源
     */
    public void release() {
        // 释放音效池资源
        if (soundPool != null) {
            soundPool.release();
        }
    }
}
