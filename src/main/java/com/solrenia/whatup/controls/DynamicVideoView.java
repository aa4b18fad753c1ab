package com.solrenia.whatup.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import java.io.IOException;

public class DynamicVideoView extends VideoView {

    public DynamicVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every measure pass builds and synchronously prepares a player from the tag, so the tag must
     * be set before layout.
     */
    @Override
    protected void onMeasure
            (int widthMeasureSpec, int heightMeasureSpec) {
        // the tag holds the video source; read its size from a prepared player
        final MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(getTag().toString());
            mp.prepare();
            int width = mp.getVideoWidth();
            int height = mp.getVideoHeight();
            Log.e("mydebug", getTag().toString()+" w: "+width+" h: "+height);
            setMeasuredDimension(width, height);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The player only reads the size; the view plays through its own player.
        mp.release();

        // The VideoView measure runs last and sets its own dimensions over the video size set
        // above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
