/*
 * Builds its layout in code: a VideoView fills a FrameLayout, and a MediaController anchored to it
 * gives play, pause and seeking. Playback starts in onCreate from the extra's path, and the
 * completion listener ends the activity.
 */
package br.com.torvitix.livrodigital.telas

import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the file named by the "pathVideo" extra full screen and closes when it ends (or at once
 * when the extra is missing).
 */
class VideoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra carries a file path; HTMLActivityTest expects the chapter folder plus the name
        // and ".mp4".
        val pathVideo = intent.getStringExtra("pathVideo")
        if (pathVideo == null) {
            finish()
            return
        }

        val videoView = VideoView(this)
        val frame = FrameLayout(this)
        frame.addView(
            videoView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        )
        setContentView(frame)

        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        // Finishing on completion returns the user to the screen that started the player, such as
        // the reader.
        videoView.setOnCompletionListener { finish() }
        videoView.setVideoPath(pathVideo)
        videoView.start()
    }
}
