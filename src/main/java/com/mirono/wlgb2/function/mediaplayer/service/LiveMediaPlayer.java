/*
 * Plays an audio stream while it downloads. A worker thread saves the URL to a cache file chunk by
 * chunk, and once CACHESIZE kilobytes are saved the buffer thread prepares a MediaPlayer on that
 * file and starts it. A check every 50 ms treats a player that is not playing while isStop is
 * false as stalled. It then copies the saved download to copy.dat, prepares a new player on the
 * copy and seeks to pos. pos, isStop and downLoadFlag are shared by the download thread, the
 * buffer thread and the handler callbacks.
 */
package com.mirono.wlgb2.function.mediaplayer.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;

public class LiveMediaPlayer implements Serializable {

	private static final long serialVersionUID = -8398484321039868243L;

	/**
	 * Kilobytes compared with totalKbRead; with integer division, 30,719 bytes count as 29 and
	 * 30,720 bytes reach the threshold.
	 */
	private static final int CACHESIZE = 30;

	public MediaPlayer mediaPlayer;

	/**
	 * Stream into copy.dat during a re-buffer; the download loop writes through its own local
	 * stream of the same name.
	 */
	public FileOutputStream out;

	/**
	 * The file startMediaPlayer opens: the download file at first and copy.dat after a re-buffer;
	 * destoryCurMediaPlayer deletes whichever it is.
	 */
	public File downloadingMediaFile = null;

	// the whole download, in the cache folder; a stall re-buffers from it
	private static final String DOWNLOAD_FILE_NAME = "downloadingMediaFile.dat";

	private Context context;

	// 播放按钮
	private Button playButton;

	// 分：秒
	private int min;
	private int sec;

	/**
	 * Bound to the Looper of the thread that constructs this object, which must have one; error
	 * reports and progress updates run there.
	 */
	private final Handler handler = new Handler();
	// Buffer passes, with their sleep and file copy, run here and not on the UI thread
	private final Handler bufferHandler;
	/**
	 * Latest stall-check handler and runnable; each pass replaces both, so removeCallbacks on
	 * these fields cancels the one pending pass.
	 */
	Handler handlingHandler;
	private Runnable handling;

	// 取巧方式，当前播放时间
	int pos;
	// 总共读取kb数
	int totalKbRead;
	/**
	 * Set by a user pause, a stop, the end of the download or a detected stall; the stall check
	 * skips while it is set.
	 */
	boolean isStop = false;
	// 标志是否终止播放线程
	boolean downLoadFlag = true;

	LiveError error;

	/**
	 * The buffer thread lives until destoryCurMediaPlayer quits its looper, and later posts to it
	 * are then dropped.
	 */
	public LiveMediaPlayer(Context context) {
		this.context = context;
		final HandlerThread bufferThread = new HandlerThread("LiveMediaPlayer");
		bufferThread.start();
		bufferHandler = new Handler(bufferThread.getLooper());
	}

	/**
	 * 一直判断当前线程的状态休眠等待等
	 */
	private void HandlingofStalledProcesses() {
		// Each pass creates its handler on the calling thread's Looper; when reached from
		// testMediaBuffer, that is the buffer thread.
		handlingHandler = new Handler();
		handling = new Runnable() {

			@Override
			public void run() {
				if (mediaPlayer != null) {
					if (!isStop) {
						// 播放中 (only the position: the progress updater reposts itself while playing)
						pos = mediaPlayer.getCurrentPosition();
						// 未播放完成，判断卡住状态
						if (!mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() == pos) {
							// Reached whenever the player is not playing, since pos was just read
							// from the same position, so reaching the end of the saved data counts
							// as a stall. Setting isStop keeps later passes out until the
							// re-buffer restarts playback.
							isStop = true;
							Log.i(getClass().getName(), "卡顿isStop = " + isStop);
							// 卡住了
							mediaPlayer.pause();
							testMediaBuffer(true);
						}
					}
				}
				// Calling again keeps the check running every 50 ms until the pending pass is
				// removed.
				HandlingofStalledProcesses();
			}
		};

		handlingHandler.postDelayed(handling, 50);

	}

	/**
	 * Creates the Android MediaPlayer object and registers listeners
	 */
	final MediaPlayer createMediaPlayer(final File mediaFile) throws IOException {
		MediaPlayer mPlayer = new MediaPlayer();
		mPlayer.setOnErrorListener(new OnErrorListener() {

			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				Log.e(getClass().getName(), "mediaPlayErrorWhat=>" + what + " extra=>" + extra + "\n" + mp.toString());
				return false;
			}
		});
		mPlayer.setDataSource(new FileInputStream(mediaFile).getFD());
		mPlayer.prepare();
		return mPlayer;
	}

	final void startMediaPlayer() {
		// Media is already present, start it immediately
		try {
			// 创建MediaPlayer
			final MediaPlayer previous = mediaPlayer;
			// The new player is prepared before the old one is released, so a failure here leaves
			// the previous player in place.
			mediaPlayer = createMediaPlayer(downloadingMediaFile);
			if (previous != null) {
				previous.release();
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// a re-buffer goes on where the stall stopped
			mediaPlayer.seekTo(pos);
			// Plays while the download is running or the player is not stopped; otherwise it only
			// prepares and seeks.
			if (downLoadFlag || !isStop) {
				// 播放
				mediaPlayer.start();
				startPlayProgressUpdater();
			}
			// one stall check at a time
			if (handlingHandler != null && handling != null) {
				handlingHandler.removeCallbacks(handling);
			}
			HandlingofStalledProcesses();
		} catch (final IOException e) {
			Log.e(getClass().getName(), "Error initializing the MediaPlayer", e);
			handler.post(new Runnable() {

				public void run() {
					error.inError("IOException");
				}
			});
			return;
		}
	}

	/**
	 * Test the capacity of Buffer; stalled tells a stall (which re-buffers) from a chunk read (which only starts the first play)
	 */
	private void testMediaBuffer(final boolean stalled) {
		// 轮询缓冲区是否足够
		final Runnable pBCounter = new Runnable() {

			public void run() {
				// Below CACHESIZE a pass does nothing. Example: with 31 KB saved and no player,
				// the pass starts playback; later chunk passes stop at the stalled test, and only
				// a stall pass goes on to copy.
				if (totalKbRead >= CACHESIZE) {
					if (mediaPlayer == null) {
						// The first start, once enough is buffered; none once the player is destroyed.
						if (downLoadFlag) {
							startMediaPlayer();
						}
						return;
					}
					if (!stalled) {
						// Only a stall (see HandlingofStalledProcesses) re-buffers, not a chunk read or a user pause.
						return;
					}
					// 暂停100mS，给播放器一些时间，否则数据很容易出现不对称的情况
					boolean isMediaPlayerReset = false;
					// copy.dat is rewritten from the start of the download each time, so it holds
					// all the saved data and startMediaPlayer can seek to pos inside it.
					final File copy = new File(context.getCacheDir(), "copy.dat");
					if (copy.exists()) {
						copy.delete();
					}
					try {
						Thread.sleep(100);
						out = new FileOutputStream(copy);
						final byte buf[] = new byte[1024 * 500];
						int len = 0;
						// 取巧方式，先将MediaPlayer文件读出后放置到另外一个文件Copy
						mediaPlayer.pause();

						// 有可能MediaPlayer被释放掉了，需要重新分配
						try {
							// from the download, not from the copy played so far
							final FileInputStream in = new FileInputStream(new File(context.getCacheDir(), DOWNLOAD_FILE_NAME));
							try {
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
							} catch (final IOException e) {
								// IOException: bad file descriptor
								isMediaPlayerReset = true;
							}
						} catch (final FileNotFoundException e) {
							isMediaPlayerReset = true;
						}

						if (isMediaPlayerReset) {
							// 创建MediaPlayer
							mediaPlayer = createMediaPlayer(downloadingMediaFile);
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						}

						if (isMediaPlayerReset) {
							mediaPlayer.release();
						}

						// 将内部缓存文件用小内存文件替代
						downloadingMediaFile = copy;
						Log.i(getClass().getName(), "audioFile length=>" + downloadingMediaFile.length());
					} catch (final InterruptedException e) {
						e.printStackTrace();
					} catch (final IOException e) {
						Log.e(getClass().getName(), e.getMessage());
						e.printStackTrace();
					}
					try {
						if (out != null) {
							out.close();
						}
					} catch (final IOException e) {
						Log.e(getClass().getName(), e.getMessage());
						e.printStackTrace();
					}

					// Both branches leave isStop false before restarting, so the stall check
					// resumes with the new player.
					if (!isStop) {
						startMediaPlayer();
					} else {
						isStop = false;
						startMediaPlayer();
					}
				}
			}
		};
		bufferHandler.post(pBCounter);
	}

	/**
	 * 停止播放并销毁线程
	 */
	public void destoryCurMediaPlayer() {
		// Clearing downLoadFlag ends the download loop after its current read and stops a queued
		// pass from starting a first player.
		downLoadFlag = false;
		setStop(true);
		// 终止运行中的线程
		if (handlingHandler != null && handling != null) {
			handlingHandler.removeCallbacks(handling);
		}
		bufferHandler.getLooper().quit();

        if (mediaPlayer != null) {
			mediaPlayer.reset();
		}

		// 数据重置
		if (null != downloadingMediaFile && downloadingMediaFile.exists())
			downloadingMediaFile.delete();

	}

	/**
	 * Downloads the url to file
	 */
	@SuppressLint("HandlerLeak")
	public void downloadAudioIncrement(final String mediaUrl) throws IOException {

		// Blocks the calling thread until the stream ends or downLoadFlag is cleared;
		// startStreaming runs it on its own thread.
		isStop = false;
		downLoadFlag = true;
		final URLConnection cn = new URL(mediaUrl).openConnection();
		cn.connect();
		final InputStream stream = cn.getInputStream();
		if (stream == null) {
			Log.e(getClass().getName(), "Unable to get input stream for mediaUrl:" + mediaUrl);
		}

		// Create a temp file
		downloadingMediaFile = new File(context.getCacheDir(), DOWNLOAD_FILE_NAME);
		if (downloadingMediaFile.exists())
			downloadingMediaFile.delete();

		final FileOutputStream out = new FileOutputStream(downloadingMediaFile);
		final byte buf[] = new byte[1024 * 100];
		int totalBytesRead = 0;
		do {
			final int numRead = stream.read(buf);
			if (numRead <= 0 || !downLoadFlag) {
				break;
			}
			out.write(buf, 0, numRead);
			out.flush();

			totalBytesRead += numRead;
			// Example: reads of 102,400 and 20,000 bytes give totalKbRead 119, already past
			// CACHESIZE after the first read.
			totalKbRead = totalBytesRead / 1024;

			testMediaBuffer(false);
		} while (downLoadFlag);
		stream.close();

		// Once the download ends, the stall check skips until isStop is cleared, for example by
		// manualStart.
		setStop(true);
		Log.i(getClass().getName(), "下载线程被打断");
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public int getMin() {
		return min;
	}

	public Button getPlayButton() {
		return playButton;
	}

	public int getSec() {
		return sec;
	}

	public boolean isStop() {
		return isStop;
	}

	public void manualPause() {
		if (null != mediaPlayer) {
			// isStop is set first so the stall check does not take this pause for a stall.
			setStop(true);
			mediaPlayer.pause();
		}
	}

	public void manualStart() {
		if (null != mediaPlayer) {
			setStop(false);
			mediaPlayer.start();
			startPlayProgressUpdater();
		}
	}

	/**
	 * 结束当前播放线程
	 * 
	 */
	public void manualStop() {
		// Unlike destoryCurMediaPlayer, it keeps the buffer thread and the cache file.
		downLoadFlag = false;
		setStop(true);
		if (null != mediaPlayer) {
			mediaPlayer.stop();
		}
	}

	public void setMin(final int min) {
		this.min = min;
	}

	public void setPlayButton(final Button playButton) {
		this.playButton = playButton;
	}

	public void setSec(final int sec) {
		this.sec = sec;
	}

	public void setStop(final boolean isStop) {
		this.isStop = isStop;
	}

	/**
	 * This is the runnable that will be used to update the audio play time in the UI
	 */
	public void startPlayProgressUpdater() {
		if (null != mediaPlayer) {
			pos = mediaPlayer.getCurrentPosition();
		}

		// Example: pos 83,500 ms gives min 1 and sec 23. The pos written here is also the seek
		// target of the next re-buffer.
		setMin(pos / 1000 / 60);
		setSec(pos / 1000 % 60);

		// Reposts itself every 50 ms only while the player is playing, so a pause ends the chain
		// and each start begins a new one.
		if (null != mediaPlayer && mediaPlayer.isPlaying()) {
			final Runnable notification = new Runnable() {

				@Override
				public void run() {
					startPlayProgressUpdater();
				}
			};
			handler.postDelayed(notification, 50);
		}
	}

	/**
	 * Start streaming content.
	 * 
	 * @param mediaUrl
	 *            The media URL.
	 */

	public void startStreaming(final String mediaUrl, LiveError error) {
		// The listener must be stored before the download starts, since startMediaPlayer reports
		// to it as well; all reports are posted to handler.
		this.error = error;
		Log.i(getClass().getName(), "播放地址为：" + mediaUrl);
		new Thread(new Runnable() {

			public void run() {
				try {
					// Download the file
					downloadAudioIncrement(mediaUrl);
				} catch (final IOException e) {
					e.printStackTrace();
					handler.post(new Runnable() {

						public void run() {
							error.inError(e.toString());
						}
					});
				}
			}
		}).start();
	}

	public interface LiveError {
		void inError(String message);
	}
}
