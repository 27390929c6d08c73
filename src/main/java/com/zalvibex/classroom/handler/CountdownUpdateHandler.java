/*
 * On any message, tells the student question activity to send its answer; performAction does
 * nothing, and the message content is ignored.
 */
package com.zalvibex.classroom.handler;

import android.os.Message;

import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivityStudent;

public class CountdownUpdateHandler extends AbsUpdateHandler {

	public CountdownUpdateHandler(AbsCustomActivity activity_context) {
		super(activity_context);
	}

	@Override
	public void performAction() {

	}

	@Override
	public void handleMessage(Message msg) {
		((QuestionShowingActivityStudent) activityContext.get()).processSendAnswer();
	}

}
