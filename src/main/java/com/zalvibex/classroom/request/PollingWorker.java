/*
 * Background thread that keeps a long-poll subscription open for the selected classroom and
 * dispatches each received broadcast to a handler. Each pass reuses one ClientRequest, replacing
 * it when the selected classroom changes. It fetches a response, parses its messages and hands
 * those addressed to the user's role to the handler registered as the action name plus Handler.
 * Failures and empty responses are marked on the current activity and followed by a pause before
 * the next pass. terminate stops the loop and cuts the pending request.
 */
package com.zalvibex.classroom.request;

import android.content.Context;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.handler.broadcast.AbsBroadcastHandler;
import com.zalvibex.classroom.model.remote.BroadcastInfo;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollingWorker extends Thread {
  private final static String TAG = PollingWorker.class.getSimpleName();
  private ClientRequest clientRequest;
  private String username = "";

  /**
   * Read once in the constructor; messages whose receivers do not include this role are skipped.
   */
  private AppContext.USER_ROLE currentUserRole;

  private String classroomId;
  private Map<String, AbsBroadcastHandler> handlerCache;
  private WeakReference<AbsCustomActivity> activityContext;

  /**
   * Checked at the top of every pass and before dispatching, so after terminate the thread stops
   * once the current request returns.
   */
  private boolean isContinue = true;

  public boolean isTerminated() {
    return !isContinue;
  }

  public PollingWorker(Map<String, AbsBroadcastHandler> handler_cache,
      Context context) {
    // The context must be an AbsCustomActivity, otherwise the cast throws. Role, classroom id and
    // user email are read from the application at construction.
    setName(PollingWorker.class.getSimpleName());
    handlerCache = handler_cache;
    activityContext =
        new WeakReference<AbsCustomActivity>((AbsCustomActivity) context);

    // should verify which role should be activated in current onSession.
    // this role will determine what kind of broadcast event should be processed
    // for the consideration of filtering unrelated receivers.
    activityContext.get().getMyApplication();
    currentUserRole =
        MainApplication.getLoginUser().getUserRole(); // 即時取用變動的角色
    classroomId =
        activityContext.get().getMyApplication().getSelectedClassroom()
            .getClassroomId();

    ((AbsCustomActivity) context).getMyApplication();
    username =
        MainApplication.getLoginUser().getUserEmail();
  }

  public void resumeRun() {
    isContinue = true;
  }

  public void terminate() {
    Log.w(TAG, "PollingWorker terminated here");

    isContinue = false;

    // Disconnecting the pending long-poll makes subscribeChannel fail at once instead of waiting
    // for the server's response.
    if (clientRequest != null) {
      clientRequest.terminateConnection();
    }
  }

  public void run() {
    String resultMsg = "";
    // Created on the worker thread; until this line runs, terminate has no connection to cut.
    clientRequest = new ClientRequest();

    polling:
    while (isContinue) {
      // After a MaterialChange the session goes on on the new material's channel.
      String selectedId = activityContext.get().getMyApplication().getSelectedClassroom().getClassroomId();
      // A new ClientRequest starts with an empty Etag, so the new channel is primed again below.
      if (!selectedId.equals(classroomId)) {
        classroomId = selectedId;
        clientRequest = new ClientRequest();
      }
      try {
        activityContext.get().getMyApplication().getCurrentActivity()
            .updateCourseDetailView(true);
      } catch (Exception e) {}

      // A fresh request first makes one call whose result is discarded. That call only stores the
      // Etag, so messages in that first response are never dispatched; its errors are ignored.
      if (clientRequest.isInitTag()) {
        try {
          clientRequest.subscribeChannel(classroomId, username);
        } catch (RuntimeException e) {}
      }
      try {
        resultMsg = clientRequest.subscribeChannel(classroomId, username);
      } catch (RuntimeException e) {
        // The previous response is dropped, so its messages are not handled again.
        resultMsg = "";
        Log.e(TAG, "runtimeException occured via subscribeChannel: "
            + e.getMessage());
        // This error path shows the view as failed and waits. Because resultMsg is now empty, the
        // else branch below waits once more before the next pass.
        try {
          activityContext.get().getMyApplication().getCurrentActivity()
              .updateCourseDetailView(false);
        } catch (Exception e1) {}
        try {
          Thread.sleep(AppContext.POLLING_NETWORK_CHECK_INTERVAL);
        } catch (Exception e3) {}
      }

      StringUtils.LogD(resultMsg);
      // Nothing is dispatched after terminate, even when a response has arrived.
      if (StringUtils.isNotEmpty(resultMsg) && isContinue) {
        try {
          // Expected shape: an object with a messages array. Each element holds a body string that
          // is itself JSON with receivers, action and optionally content. Any parse error ends
          // handling of the whole response in the outer catch.
          JSONObject jsonObj = new JSONObject(resultMsg);
          JSONArray messageArray = jsonObj.getJSONArray("messages");

          for (int i = 0; i < messageArray.length(); i++) {
            jsonObj = messageArray.getJSONObject(i);
            jsonObj = new JSONObject(jsonObj.getString("body"));

            // jsonobj should be confirmed
            boolean filterFlag = false;
            JSONArray receiverArray = jsonObj.getJSONArray("receivers");
            String strReceiver;
            for (int j = 0; j < receiverArray.length(); j++) {
              strReceiver = receiverArray.getString(j);
              // valueOf is applied to the upper-cased receiver, so "teacher" is compared as
              // TEACHER. An unknown name throws and drops the rest of the response.
              if (currentUserRole == AppContext.USER_ROLE
                  .valueOf(strReceiver.toUpperCase(Locale.ENGLISH))) {
                filterFlag = true;
                break;
              }
            }

            BroadcastInfo broadcastInfo = null;
            if (jsonObj != null && filterFlag) {
              String actionClass = "";
              try {
                actionClass = jsonObj.getString("action");
              } catch (Exception e) {}
              if (StringUtils.isNotEmpty(actionClass)) {
                // While the application is in heads-up mode, only HeadsUp actions are handled.
                if ("HeadsUp".equals(actionClass)
                    || !activityContext.get().getMyApplication().IS_HEADSUP) {
                  try {
                    // Handlers get the content object when it is present; when content is missing
                    // or not an object, the whole body object is passed instead.
                    broadcastInfo =
                        new BroadcastInfo(actionClass,
                            jsonObj.getJSONObject("content"));
                  } catch (Exception e) {
                    broadcastInfo = new BroadcastInfo(actionClass, jsonObj);
                    Log.w(TAG, "parsing jsonobject error: " + e.getMessage()
                        + ", will use the original jsoncontent");
                  }
                } else {
                  // the remaining messages of this response are dropped as well
                  Log.w(TAG, "in heads up status, action will be ignored");
                  continue polling;
                } // end if-else
              } // end if is notempty
            } // end if jsonobj is not empty and filter has to be true

            if (broadcastInfo != null) {
              try {
                // The handler key is the action plus Handler, so action HeadsUp looks up
                // HeadsUpHandler. Handler errors are logged, and the next message is then
                // processed.
                AbsBroadcastHandler updateHandler =
                    handlerCache.get(broadcastInfo.getAction() + "Handler");
                if (updateHandler != null) {
                  updateHandler.setBroadcastInfo(broadcastInfo);
                  updateHandler.setActivityContext(activityContext);
                  updateHandler.performAction();
                } else
                  Log.w(TAG,
                      "can't find updateHandler in cache for name: "
                          + broadcastInfo.getAction());
              } catch (Exception e) {
                Log.e(TAG, "reflection error(" + broadcastInfo.getAction() + "): "
                    + e.getMessage());
              }
            } // end if broadcastinfo is not empty
          } // end for loop
        } catch (Exception e) {
          Log.e(TAG, "receiver code error: " + e.getMessage()
              + ", respones message: " + resultMsg);
        } // end try
      } else {
        Log.e(TAG, "the response from subscribed channel is empty");
        // The view is shown as disconnected for the pause and restored before the next request.
        try {
          activityContext.get().getMyApplication().getCurrentActivity()
              .updateCourseDetailViewByLongPull(false);
        } catch (Exception e) {}

        try {
          Thread.sleep(AppContext.POLLING_NETWORK_CHECK_INTERVAL);
        } catch (Exception e3) {}

        try {
          activityContext.get().getMyApplication().getCurrentActivity()
              .updateCourseDetailViewByLongPull(true);
        } catch (Exception e) {}
      }
    }
  }
}
