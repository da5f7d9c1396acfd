/*
 * Full-screen player for one .mp4 whose address comes in the "url" extra. setVideoDownLoading
 * looks in the kgg folder on external storage for a file named after the last part of the url. If
 * that file exists and is not empty it plays at once; otherwise an AsyncTask downloads it there
 * first and starts playback in onPostExecute. The loading overlay is hidden on prepare,
 * completion, error, or a failed download. Completion closes the screen, and an error closes it
 * after the user confirms a dialog.
 */
package com.velderia.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.velderia.tools.CustomVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public class VideoPlayActivity extends BaseActivity  implements  MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	CustomVideoView videoView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_video_player);
		sharePre = this.getSharedPreferences("kgg", Context.MODE_PRIVATE);
		Layout_progress = (RelativeLayout) findViewById(R.id.loading_layout);
		// The overlay is drawn at 20% opacity.
		Layout_progress.setAlpha(0.2f);
		showProgress(false);
		
		videoView =(CustomVideoView) findViewById(R.id.video_videoview);
		MediaController mediaController = new MediaController(this);
		mediaController.setVisibility(View.VISIBLE);
		videoView.setMediaController(mediaController);
	    Display currentDisplay = getWindowManager().getDefaultDisplay();
	    int videoHeight = currentDisplay.getHeight();
	    int videoWidth = currentDisplay.getWidth();
	 
	    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(videoWidth, videoHeight);
	    // The activity handles the player's completion, error and prepared callbacks itself.
	    videoView.setOnCompletionListener(this);
	    videoView.setOnErrorListener(this);
	    videoView.setOnPreparedListener(this);
		// The overlay is shown before loading starts; if setVideoDownLoading returns early on a
		// bad url, no callback runs to hide it.
		showProgress(true);
		setVideoDownLoading(getIntent().getStringExtra("url"));

		System.out.println(videoView.getWidth() + " = 视屏  = " + videoView.getWidth());
		System.out.println(videoView.getMeasuredWidth() +"  = 视屏 = "  + videoView.getMeasuredWidth());
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
		if (Layout_progress != null) {
			if (isShow) {
				Layout_progress.setVisibility(View.VISIBLE);
			} else {
				Layout_progress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		showProgress(false);
		new AlertDialog.Builder(VideoPlayActivity.this).setTitle("预览")
				.setMessage("文件预览错误！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						videoView.seekTo(0);
						finish();
						dialog.dismiss();
					}
				}).show();
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		showProgress(false);
		videoView.seekTo(0);
		// Reaching the end closes the player rather than leaving the last frame on screen.
		finish();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		showProgress(false);
		System.out.println("==========================" + mp.getCurrentPosition());
	}

	/**
	 * 视频
	 * 
	 * @param path
	 */
	public void setVideoDownLoading(final String path) {
		if (path == null || "".equals(path)) {
			return;
		}
		// Only names ending in ".mp4" or ".MP4" are handled; a url ending in ".Mp4", for example,
		// returns without playing.
		if (!path.endsWith(".mp4") && !path.endsWith(".MP4")) {
			return;
		}
		// The cached name is the text after the last slash, so a/b/clip.mp4 gives clip.mp4; two
		// urls with the same last part share one file.
		String fileName = path.substring(path.lastIndexOf("/") + 1,
				path.length());
		
		File pfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/kgg/");
		if (!pfile.exists() || pfile.length() == 0) {
			pfile.mkdirs();
		}
		
		final File file = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/kgg/" + fileName);
		// A zero-length file counts as missing and is downloaded again over the same name.
		if (file.exists() && file.length() != 0) {
			Uri uri = Uri.parse(file.getAbsolutePath());
			videoView.setMediaController(new MediaController(this));
		    videoView.setVideoURI(uri);
		    videoView.requestFocus();  
		    videoView.start();
		} else {
			// doInBackground runs off the main thread, while onPreExecute and onPostExecute run on
			// it, so only those two touch the views.
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				// 当任务执行之后
				@Override
				protected void onPostExecute(String result) {
					// On a null result the overlay from onPreExecute goes and nothing plays.
					if (result == null || "".equals(result)) {
						// 获取视频失败
						showProgress(false);
					} else {
						Uri uri = Uri.parse(result);
						videoView.setMediaController(new MediaController(VideoPlayActivity.this));
					    videoView.setVideoURI(uri);
					    videoView.requestFocus();  
					    videoView.start();
					}
					super.onPostExecute(result);
				}

				// 在后台线程中执行的方法
				@Override
				protected String doInBackground(Void... params) {
					try {
						URL url = new URL(path);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.setRequestMethod("GET");
						// Connecting is limited to 5000 ms, and each read to 30000 ms.
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(30000);
						// Both streams are closed whether the copy ends or fails.
						try (InputStream is = conn.getInputStream();
								FileOutputStream fos = new FileOutputStream(file)) {
							byte[] buff = new byte[1024];
							while (true) {
								int len = is.read(buff);
								// 无限读取
								if (len == -1) {
									break;
								} else {
									fos.write(buff, 0, len);
								}
							}
							fos.flush();
						}
						// This returns the local path, not the url, so playback reads the
						// downloaded copy.
						if (file.exists()) {
							return file.getAbsolutePath();
						}
					} catch (Exception e) {
						// Any exception gives null, and the bytes already written are dropped so
						// that a partial file is not later taken as cached.
						e.printStackTrace();
						file.delete();
					}
					return null;
				}
				
				// 当任务之前的操作
				@Override
				protected void onPreExecute() {
					showProgress(true);
					super.onPreExecute();
				}
			};
			// No arguments are passed, because the task takes the url and target file from this
			// method's final locals.
			task.execute();
		}
	};
}
