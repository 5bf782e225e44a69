package tv.danmaku.ijk.media.player;

import java.util.List;

/**
 * Stand-in for the CC fork of ijkplayer's player interface (not served): the listener types that CCPlayer implements.
 */
public interface IMediaPlayer {
    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface onGetVbrListListener {
        void setVbrList(List<String> vbrList, String curVbr);
    }

    interface onReportStatics {
        void reportHttpStatics(String statics);
    }

    interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int isFree);
    }
}
