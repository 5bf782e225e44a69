/*
 * Creates a VideoEncoder from a recording config and encode format, passing both to its
 * constructor.
 */
package video.encoder;

import com.netease.cc.RecordConfig;
import com.netease.cc.encoder.videoencoder.VideoEncoder;

public class VideoEncoderFactory {
    public static VideoEncoder createVideoEncoder(RecordConfig recordConfig, int encodeFormat) {
        return new VideoEncoder(recordConfig,encodeFormat);
    }
}
