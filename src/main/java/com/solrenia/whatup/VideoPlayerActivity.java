/*
 * Plays a video from the URL in the "url" intent extra, in a VideoView with a MediaController
 * attached. showRemoteVideo is the launcher that puts the URL into that extra; starting the
 * activity without it makes onCreate throw.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_player_activity);

        VideoView myVideoView = (VideoView)findViewById(R.id.videoView);

        String url = null;

        // Missing extras and extras without "url" both leave url null, which the check below turns
        // into an IllegalArgumentException.
        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url");

            if(url != null) {
                MediaController mediaController = new MediaController(this);
                mediaController.show();

                myVideoView.setMediaController(mediaController);
                myVideoView.setOnCompletionListener(this);
                // Uri.parse does no validation, so a malformed URL only fails once the VideoView
                // tries to play it.
                myVideoView.setVideoURI(Uri.parse(url));
                myVideoView.start();
            }
        }

        if(url == null) {
            throw new IllegalArgumentException("Must set url extra paremeter in intent.");
        }
    }

    /**
     * Launch this activity to play a remote video.
     */
    public static void showRemoteVideo(Context context, String videoUrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("url", videoUrl);
        context.startActivity(intent);
    }

    /**
     * Completion is registered as a listener but takes no action; the activity stays open after
     * playback ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }
}
