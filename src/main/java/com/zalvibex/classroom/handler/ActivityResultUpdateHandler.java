/*
 * Shows the replies to the course activity selected in the application. performAction stores that
 * activity and posts a message. handleMessage hides the examine button and enables publishing. For
 * graffiti activities it also opens a popup with a grid of reply images and a toggleable list of
 * students who did not reply. Choosing an image highlights it and replays its answer image or
 * draw/erase scripts on the activity, then publishes and closes the popup. The runnable passed
 * with the popup shows an alert only if no replies were found.
 */
package com.zalvibex.classroom.handler;

import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.adapter.AnswerImageAdapter;
import com.zalvibex.classroom.adapter.AnswerNoReplyAdapter;
import com.zalvibex.classroom.handler.broadcast.AbsBroadcastHandler;
import com.zalvibex.classroom.handler.broadcast.drawHandler;
import com.zalvibex.classroom.handler.broadcast.eraseHandler;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.ReplyContent;
import com.zalvibex.classroom.ui.dialog.DialogAlert;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityResultUpdateHandler extends AbsUpdateHandler {

	private static final String TAG = ActivityResultUpdateHandler.class.getSimpleName();

	private CourseActivity courseActivity;
	private QuestionShowingActivity myActivity;
	private Button noReplyCountButton;
	private ListView noReplyListView;
	private GridView replyGraffitiGridview;
	private RelativeLayout noReplyCountListLayout;
	/**
	 * Starts true and is cleared only when handleGraffitiActivity finds at least one reply; both
	 * the alert runnable and the back button read it.
	 */
	private boolean noBodyAnswered = true;
	private boolean showNoReplyList = false;

	/**
	 * Weak reference to the highlighted grid cell, kept so the next selection or the back button
	 * can restore its default background.
	 */
	private WeakReference<View> lastReplyView;
	private Runnable checkActivityAnswerRunner = new Runnable() {

		@Override
		public void run() {
			if (noBodyAnswered) {
				DialogAlert.show(
						myActivity,
						myActivity.getResources().getString(R.string.dialog_message_no_answer_info),
						null);
			}
		}
	};

	public ActivityResultUpdateHandler(AbsCustomActivity activity_context) {
		super(activity_context);
		// The cast requires the activity to be a QuestionShowingActivity; any other
		// AbsCustomActivity fails here with ClassCastException.
		myActivity = (QuestionShowingActivity) activityContext.get();
	}

	@Override
	public void performAction() {
		// Must run before the message is handled, because handleMessage reads this activity's
		// type.
		courseActivity = myActivity.getMyApplication().getSelectedActivity();
		sendEmptyMessage(1);
	}

	@Override
	public void handleMessage(Message msg) {
		myActivity.getExamineButton().setEnabled(false);
		myActivity.getExamineButton().setVisibility(View.GONE);
		myActivity.getPublishButton().setEnabled(true);

		// 判斷現在activity的type為何，再設置相對應之回復內容
		if (CourseActivity.ACTIVITY_TYPE.GRAFFITI == courseActivity.getActivityType()) {
			handleGraffitiActivity();

		} else {
			// Non-graffiti activities open no popup; they only make the publish button visible.
			myActivity.getPublishButton().setVisibility(View.VISIBLE);
		}
	}

	private void handleGraffitiActivity() {
		LayoutInflater _inflater = (LayoutInflater) myActivity.getSystemService(AbsCustomActivity.LAYOUT_INFLATER_SERVICE);
		final View view = _inflater.inflate(R.layout.popup_question_showing_answer_result_graffiti, null);

		// For example, three replies clear the flag, so the alert is suppressed and the back
		// button resets the highlight.
		if (myActivity.getReplyContentList().size() > 0) {
			noBodyAnswered = false;
		}

		((TextView) view.findViewById(R.id.textview_activity_answer_description)).setText(String.format(
				myActivity.getResources().getString(R.string.textview_activity_answer_description), myActivity
						.getReplyContentList().size()));

		noReplyCountButton = ((Button) view.findViewById(R.id.textview_popup_activity_no_reply_count));
		noReplyCountListLayout = ((RelativeLayout) view.findViewById(R.id.layout_popup_activity_no_reply));
		noReplyListView = ((ListView) view.findViewById(R.id.listview_popup_activity_noreply_list));
		
		
		noReplyCountButton.setBackgroundResource(R.drawable.button_activity_option_count_long);
		// Each click flips showNoReplyList: the first click shows the no-reply list and the second
		// hides it again.
		noReplyCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleNoReplyWidget();
			}
		});

		replyGraffitiGridview = ((GridView) view.findViewById(R.id.gridview_ansers_images));
		replyGraffitiGridview.setAdapter(new AnswerImageAdapter(myActivity, myActivity.getReplyContentList()));
		replyGraffitiGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View selected_view, int position, long item_id) {
				try {
					// Resets the previously highlighted cell before the new one is marked; a
					// failure is only logged, so selection still proceeds.
					if (lastReplyView != null && lastReplyView.get() != null) {
						lastReplyView.get().setBackgroundResource(R.color.activity_answer_item_default_background);
					}
				} catch (Exception e) {
					Log.w(TAG, "update lastReplyView error: " + e.getMessage());
				}

				// Stores the grid cell found by the selected view's tag, which is what is reset on
				// the next click.
				lastReplyView = new WeakReference<View>(replyGraffitiGridview.findViewWithTag(selected_view.getTag()));

				selected_view.setBackgroundResource(R.color.activity_answer_item_selected_background);

				// The index is saved on the activity first because showSelectedAnswerImage reads
				// it back from there.
				myActivity.setSelectedImageIndex(position);
				showSelectedAnswerImage();
			}
		});

		((ImageButton) view.findViewById(R.id.button_activity_answer_mode_go_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no replies nothing can be highlighted, so only the popup is closed.
						if (!noBodyAnswered) {
							try {
								if (lastReplyView != null && lastReplyView.get() != null) {
									lastReplyView.get().setBackgroundResource(
											R.color.activity_answer_item_default_background);
								}
							} catch (Exception e) {
								Log.w(TAG, "update lastReplyView error: " + e.getMessage());
							}
						}

						myActivity.closePopupWindow();
					}
				});

		noReplyCountButton.setText(String.format(
				myActivity.getResources().getString(R.string.textview_activity_no_reply_count),
				myActivity.getStudentNoReplyCount()));
		noReplyListView.setAdapter(new AnswerNoReplyAdapter(myActivity, R.layout.listview_instance_item, myActivity
				.getNoReplyStudentList()));

		// A failure to open the popup is logged and not rethrown, so handleMessage returns
		// normally.
		try {
			myActivity.openPopupWindow(view, checkActivityAnswerRunner);
		} catch (Exception e) {
			Log.e(TAG, "update examine result error: " + e.getMessage());
		}
	}

	private void fillNoReplyList() {
		noReplyCountListLayout.setVisibility(View.VISIBLE);
		// Both the layout and the list are raised so that they draw above the reply grid.
		noReplyCountListLayout.bringToFront();
		noReplyListView.bringToFront();
	}

	private void toggleNoReplyWidget() {
		showNoReplyList = !showNoReplyList;

		if (showNoReplyList) {
			fillNoReplyList();
		} else {
			noReplyCountListLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void showSelectedAnswerImage() {
		// An index of -1 means nothing is selected; then nothing is drawn, published or closed.
		if (-1 != myActivity.getSelectedImageIndex()) {
			ReplyContent replyContent = myActivity.getReplyContentList().get(myActivity.getSelectedImageIndex());
			if (replyContent != null) {
				if (replyContent.getAnswerContent() != null) {
					// Only the first answer string is shown.
					myActivity.performAnswerImageUpdate(replyContent.getAnswerContent().toArray(new String[1])[0]);
				} else if (replyContent.getPathScripts() != null && replyContent.getPathScripts().length() > 0) {
					myActivity.toHideAnswerImage();
					JSONArray scriptArray = replyContent.getPathScripts();

					// Each entry is handled on its own: an unknown action is skipped, and an error
					// is logged without stopping the loop.
					for (int i = 0; i < scriptArray.length(); i++) {
						try {
							JSONObject scriptJsonObj = scriptArray.getJSONObject(i);
							AbsBroadcastHandler handler = null;
							String actionClass = scriptJsonObj.getString("action");

							if ("draw".equals(actionClass)) {
								handler = new drawHandler();
							} else if ("erase".equals(actionClass)) {
								handler = new eraseHandler();
							}

							if (handler != null) {
								// Each script handler gets its own weak reference to the activity
								// before it processes the entry's content object.
								handler.setActivityContext(new WeakReference<AbsCustomActivity>(myActivity));
								handler.processJsonContent(scriptJsonObj.getJSONObject("content"));
							}
						} catch (Exception e) {
							Log.e(TAG, "path scripts drawing error: " + e.getMessage());
						}
					}
				}

				myActivity.updateAnswerInstanceInfo(String.format(
						myActivity.getResources().getString(R.string.textview_question_showing_instance_name),
						replyContent.getUserFullName()));
			}

			// Publishing and closing run whenever an index is set, even when the list holds null
			// at that position.
			myActivity.performPublishTask();
			myActivity.closePopupWindow();
		}
	}
}
