/*
 * Plays one media item in one of three ways, chosen in onCreate by its url: a VideoView with
 * controls, a LiveMediaPlayer stream, or a plain MediaPlayer prepared in the background. Errors
 * from the plain player's setup and from the live player both end in inError, which logs and shows
 * a toast. Only the player that was created is released in onDestroy.
 */
package com.lorrazo.xps.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.base.BaseActivity;
import com.mirono.wlgb2.function.mediaplayer.service.LiveMediaPlayer;

/**
 * Plays a media item (data type 5) from its url: a video in the page, audio with its title. Audio
 * whose url has a live scheme is a stream, played while it downloads.
 */
public class MediaActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, LiveMediaPlayer.LiveError {

	VideoView videoView;
	MediaPlayer player;
	LiveMediaPlayer livePlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getImpl() == null)
			return;
		setContentView(LayoutRes.media);
		showNavbar();
		XPSMedia media = (XPSMedia) getData();
		String url = media.getUrl();
		((TextView) findViewById(ViewIds.title)).setText(media.getTitle());
		if (XPSMedia.isVideo(url)) {
			videoView = (VideoView) findViewById(ViewIds.video);
			videoView.setVisibility(View.VISIBLE);
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
		} else if (media.isLive()) {
			// The page is both the player's context and its LiveError callback, so stream errors
			// reach inError.
			livePlayer = new LiveMediaPlayer(this);
			livePlayer.startStreaming(url, this);
		} else {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			try {
				player.setDataSource(url);
				// Preparing runs in the background; playback begins in onPrepared, not here.
				player.prepareAsync();
			} catch (Exception e) {
				inError(e.toString());
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	@Override
	public void inError(String message) {
		XLog.getLog().error("MediaActivity: " + message);
		showToast(message);
	}

	@Override
	protected void onDestroy() {
		// Only one of the three players exists, so each is released only when it is not null.
		if (videoView != null)
			videoView.stopPlayback();
		if (player != null)
			player.release();
		if (livePlayer != null)
			livePlayer.destoryCurMediaPlayer();
		super.onDestroy();
	}
}
