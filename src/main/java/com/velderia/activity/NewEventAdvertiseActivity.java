/*
 * Reuses the job menu's behaviour and only swaps the values it reads: the layout, the two tab ids,
 * the parents and child keys, and the form screen opened from each page.
 */
package com.velderia.activity;

/**
 * Event category: the job menu's two pages and tabs with its own layout. Page 0 posts with
 * child_id "fabu" (发布活动), page 1 with child_id "zhaoevent" (找活动).
 */
public class NewEventAdvertiseActivity extends NewJobAdvertiseActivity {

	public NewEventAdvertiseActivity() {
		layout = R.layout.activity_neweventadvertise;
		tab1 = R.id.newadvertise_bulid;
		tab2 = R.id.newadvertise_find;
		parents = "event";
		child1 = "fabu";
		child2 = "zhaoevent";
		form1 = NewEventEditActivity.class;
		form2 = NewEventFindEditActivity.class;
	}
}
