package x.com.net.listener;

/**
 * 上传|下载进度监听
 */

public interface ProgressListener {
    /**
     * 已传输|已下载 字节数
     *
     * @param bytesRead 字节数
     */
    void onProgress(long bytesRead);
}
