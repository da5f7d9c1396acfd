/*
 * Sets the job category's values in the constructor, which runs before any lifecycle call, so they
 * are in place when onCreate runs. A subclass constructor runs after this one and overwrites them,
 * which is how the event menu changes them.
 */
package com.velderia.activity;

/**
 * Job category: the second-hand menu's two pages and tabs with its own layout. Page 0 posts with
 * child_id "zhaopin" (招聘), page 1 with child_id "qiuzhi" (求职). The event menu
 * (NewEventAdvertiseActivity) is the same with the values below changed.
 */
public class NewJobAdvertiseActivity extends NewErShouAdvertiseActivity {

	public NewJobAdvertiseActivity() {
		layout = R.layout.activity_newjobadvertise;
		tab1 = R.id.newadvertise_zhaopin;
		tab2 = R.id.newadvertise_qiuzhi;
		parents = "job";
		child1 = "zhaopin";
		child2 = "qiuzhi";
		form1 = NewJobEditActivity.class;
		form2 = NewJobFindEditActivity.class;
	}
}
