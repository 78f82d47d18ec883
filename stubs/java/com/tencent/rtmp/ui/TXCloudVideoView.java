// Stand-in for the TRTC SDK's video view: its native renderer cannot load on a JVM. It is a plain
// FrameLayout that the stand-in TRTCCloud is told to render into.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
