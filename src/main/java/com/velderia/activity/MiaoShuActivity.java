/*
 * Prefills the box from the "miaoshu" extra so earlier text can be edited, and shows the "title"
 * extra as the heading. Only the confirm button changes the shared static.
 */
package com.velderia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 填写描述。确定把文字写进 BaseActivity.miaoshu，返回时不改它；表单在 onRestart 里读取。
 */
public class MiaoShuActivity extends BaseActivity {
	private EditText edit_miaoshu;
	private Button com_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_miaoshu);
		titleText = (TextView) findViewById(R.id.miaoshu_title);
		titleText.setText(getIntent().getStringExtra("title"));
		edit_miaoshu = (EditText) findViewById(R.id.miaoshu_miaoshu);
		// A missing extra gives null, which setText shows as an empty box.
		edit_miaoshu.setText(getIntent().getStringExtra("miaoshu"));
		back_img = (ImageView) findViewById(R.id.miaoshu_back);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back leaves miaoshu unchanged, so the form keeps whatever it had before,
				// possibly "".
				MiaoShuActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		com_btn = (Button) findViewById(R.id.miaoshu_com);
		com_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Written before finish, so the value is in place by the time the form's onRestart
				// runs. An empty box writes "".
				miaoshu = edit_miaoshu.getText().toString();
				MiaoShuActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

	@Override
	protected Context getContext() {
		return this;
	}

	@Override
	public void showProgress(boolean isShow) {
	}
}
