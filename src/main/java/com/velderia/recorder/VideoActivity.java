/*
 * Records a short video for an ad: a camera preview runs on a SurfaceView, a single button toggles
 * recording, and a once-a-second Handler tick drives the progress bar and stops at MAX_TIME. On a
 * good stop it saves one frame as a JPEG beside the video and opens NewVideoEditActivity with both
 * paths. The camera is opened when the surface appears or when recording starts, unlocked for
 * MediaRecorder while recording, and released on stop or onPause. isRecording, time and videoPath
 * are shared by the button, the timer and onPause.
 */
package com.velderia.recorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velderia.activity.BaseActivity;
import com.velderia.activity.MyApplication;
import com.velderia.activity.NewVideoEditActivity;
import com.velderia.activity.R;
import com.velderia.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录制视频广告。录完把视频和一张预览图交给 NewVideoEditActivity，child_id 和 json 原样带过去
 * （json 为 "0" 是新广告，否则是要修改的广告）。
 */
public class VideoActivity extends BaseActivity implements SurfaceHolder.Callback {
	/** 最长录制秒数 */
	private static final int MAX_TIME = 10;
	private SurfaceHolder surfaceHolder;
	private Button state_btn;
	private ProgressBar progressBar;
	private Camera camera;
	private MediaRecorder mediaRecorder;
	private boolean isRecording = false;
	/**
	 * Whole seconds recorded; reset in startRecord, and compared with the progress bar's max of
	 * MAX_TIME.
	 */
	private int time = 0;
	/** 录像文件，开始录制时定下 */
	public String videoPath;
	/**
	 * Created with the activity on the main thread, so timeRunnable can update views and call
	 * stopRecord directly.
	 */
	private Handler handler = new Handler();
	// 每秒走一格，到 MAX_TIME 自动停止
	private Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			time++;
			progressBar.setProgress(time);
			// Started at 0, the ticks come at 1 s through 10 s; on the tenth time is 10, recording
			// stops and no further tick is posted.
			if (time >= MAX_TIME) {
				stopRecord();
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_recorder);
		back_img = (ImageView) findViewById(R.id.recorder_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.recorder_surfaceview);
		surfaceHolder = surfaceView.getHolder();
		// Surface callbacks trigger openCamera, because setPreviewDisplay needs a surface that
		// exists.
		surfaceHolder.addCallback(this);
		progressBar = (ProgressBar) findViewById(R.id.recorder_progress);
		progressBar.setMax(MAX_TIME);
		state_btn = (Button) findViewById(R.id.recorder_surface_state);
		state_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isRecording) {
					stopRecord();
				} else {
					startRecord();
				}
			}
		});
	}

	private void openCamera() {
		// Guarded so surfaceCreated and startRecord can both call it; only the first call opens
		// the camera.
		if (camera == null) {
			camera = Camera.open();
			// Rotates the preview for portrait; setOrientationHint(90) below tags the file with
			// the same rotation.
			camera.setDisplayOrientation(90);
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
		}
	}

	private void startRecord() {
		openCamera();
		// Falls back to the internal cache directory when external app storage is unavailable.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getCacheDir();
		}
		// Named by the current time in milliseconds; stopRecord derives the JPEG name from this
		// path.
		videoPath = new File(dir, System.currentTimeMillis() + ".mp4").getPath();
		// MediaRecorder needs the camera unlocked before setCamera, and sources must be set before
		// the profile or output format, with output file and preview set before prepare.
		camera.unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// The QUALITY_LOW profile sets format, encoders and sizes together; the else branch sets
		// only format and codecs.
		if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
			mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
		} else {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}
		mediaRecorder.setOrientationHint(90);
		mediaRecorder.setOutputFile(videoPath);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			// isRecording stays false, so the next button press tries startRecord again.
			e.printStackTrace();
			releaseRecorder();
			ToastUtil.show(getContext(), "无法录制视频");
			return;
		}
		mediaRecorder.start();
		isRecording = true;
		time = 0;
		progressBar.setProgress(0);
		state_btn.setText("停止");
		// The first tick comes one second after recording starts.
		handler.postDelayed(timeRunnable, 1000);
	}

	/**
	 * Stops, writes the preview image and opens the post form.
	 */
	private void stopRecord() {
		// Removing the pending tick first stops a manual stop from being followed by a second
		// stopRecord from the timer.
		handler.removeCallbacks(timeRunnable);
		isRecording = false;
		state_btn.setText("录制");
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// 录得太短，没有可用的视频
			e.printStackTrace();
			releaseRecorder();
			// The camera is locked back and the activity stays open, so the user can record again.
			camera.lock();
			new File(videoPath).delete();
			ToastUtil.show(getContext(), "录制时间太短");
			return;
		}
		// Recorder and camera are released before the file is read back for a frame.
		releaseRecorder();
		releaseCamera();

		// 取一帧作预览图，取不到就传 "-"
		String imagePath = "-";
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			bitmap = retriever.getFrameAtTime();
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap != null) {
			// Swaps the last four characters, so "/x/123.mp4" becomes "/x/123.jpg".
			String jpg = videoPath.substring(0, videoPath.length() - 4) + ".jpg";
			try {
				FileOutputStream out = new FileOutputStream(jpg);
				// JPEG quality 90 out of 100.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				imagePath = jpg;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The editor gets "-" as imagePath when no frame could be taken.
		Intent mainIntent = new Intent(getContext(), NewVideoEditActivity.class);
		mainIntent.putExtra("child_id", getIntent().getStringExtra("child_id"));
		mainIntent.putExtra("json", getIntent().getStringExtra("json"));
		mainIntent.putExtra("path", videoPath);
		mainIntent.putExtra("imagePath", imagePath);
		startActivity(mainIntent);
		// Finishing means Back from the editor does not return to this recorder.
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.lock();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onPause() {
		// 离开本页就放下相机；录到一半的视频不要了
		handler.removeCallbacks(timeRunnable);
		// The stop result is ignored here; the recorder and camera are released either way before
		// the activity pauses.
		if (isRecording) {
			isRecording = false;
			state_btn.setText("录制");
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		releaseRecorder();
		releaseCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The earliest point at which the preview can be attached.
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Nothing to do here; the camera is released in onPause and stopRecord.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected Context getContext() {
		return VideoActivity.this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
