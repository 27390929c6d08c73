/*
 * Carries a question activity's device-side state across Android Parcels: started and finished
 * flags, an answer array from the remote side, a drawing image URL and scripts, an instance name
 * and a result flag. writeToParcel and CREATOR.createFromParcel must handle the same seven values
 * in the same order: int, int, string, string, string, string, int.
 */
package com.zalvibex.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

public class QuestionActivityInfo implements Parcelable {
	private boolean isStarted = false;
	private boolean isFinished = false;
	/**
	 * Starts as an empty array, so a fresh instance parcels this value as "[]".
	 */
	private JSONArray remoteAnswerData = new JSONArray();
	private String drawingImageUrl;
	private String drawingScripts;
	private String instanceName;
	private boolean isResult = false;
	
	public static final Parcelable.Creator<QuestionActivityInfo> CREATOR = new Parcelable.Creator<QuestionActivityInfo>() {

		@Override
		public QuestionActivityInfo createFromParcel(Parcel in) {
			QuestionActivityInfo afterActivityInfo = new QuestionActivityInfo();  
			// Booleans travel as ints, and any nonzero value reads back as true.
			afterActivityInfo.setStarted(in.readInt() == 0?false:true);
			afterActivityInfo.setFinished(in.readInt() == 0?false:true);
			try {
				// The JSON string is already consumed by readString before parsing. If it does not
				// parse, the stack trace is printed, the empty default array stays, and the reads
				// below still line up.
				afterActivityInfo.setRemoteAnswerData(new JSONArray(in.readString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			afterActivityInfo.setDrawingImageUrl(in.readString());
			afterActivityInfo.setDrawingScripts(in.readString());
			afterActivityInfo.setInstanceName(in.readString());
			
			afterActivityInfo.setResult(in.readInt() == 0?false:true);
	        return afterActivityInfo;
		}

		@Override
		public QuestionActivityInfo[] newArray(int size) {
			return new QuestionActivityInfo[size];
		}
	};
	
	public QuestionActivityInfo() {
		
	}
	
	/**
	 * The other fields keep their defaults: an empty array, null strings and isResult false.
	 */
	public QuestionActivityInfo(boolean is_started, boolean is_finished) {
		this.isStarted = is_started;
		this.isFinished = is_finished;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isStarted?1:0);
		dest.writeInt(isFinished?1:0);
		dest.writeString(remoteAnswerData.toString());
		dest.writeString(drawingImageUrl);
		dest.writeString(drawingScripts);
		dest.writeString(this.instanceName);
		// The inverted test still writes 1 for true, which matches the nonzero check on read.
		dest.writeInt(!isResult?0:1);
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}

	public JSONArray getRemoteAnswerData() {
		return remoteAnswerData;
	}

	public void setRemoteAnswerData(JSONArray remoteAnswerData) {
		this.remoteAnswerData = remoteAnswerData;
	}

	public String getDrawingImageUrl() {
		return drawingImageUrl;
	}

	public void setDrawingImageUrl(String drawingImageUrl) {
		this.drawingImageUrl = drawingImageUrl;
	}

	public String getDrawingScripts() {
		return drawingScripts;
	}

	public void setDrawingScripts(String drawingScripts) {
		this.drawingScripts = drawingScripts;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public boolean isResult() {
		return isResult;
	}

	public void setResult(boolean isResult) {
		this.isResult = isResult;
	}
}
