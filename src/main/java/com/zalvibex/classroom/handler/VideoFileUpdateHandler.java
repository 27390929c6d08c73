/*
 * Turns captured PNG frames into a video file by running a bundled ffmpeg binary through a root
 * shell, optionally muxing in recorded audio, and then reports the outcome in a dialog.
 * performAction runs three su shell steps in order. First it encodes the frames into a temporary
 * MPEG-4 video, then it deletes the frames if that worked. Finally it combines the temporary video
 * with the temporary audio file, when one exists, into the chapter's output file. isFileMerged
 * carries the result to handleMessage, which is reached through sendEmptyMessage.
 */
package com.zalvibex.classroom.handler;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ScreenCaptureContext;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogProgress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class VideoFileUpdateHandler extends AbsUpdateHandler {
    private static final String TAG = VideoFileUpdateHandler.class.getSimpleName();
    /**
     * A constant switch that removes the frame images after a successful encode.
     */
    private static final boolean DO_DELETE_IMAGES = true;
    /**
     * Written by performAction and read by handleMessage.
     */
    private boolean isFileMerged = false;
    private String outFileName = "";
    /**
     * Field initialisers run after the super constructor, so activityContext is already set here.
     */
    private AbsCustomActivity myActivity = activityContext.get();

    public VideoFileUpdateHandler(AbsCustomActivity activity_context) {
        super(activity_context);
        // performAction joins this path to the external storage root, so it is stored here without
        // that root.
        outFileName = ScreenCaptureContext.getVideoFilePath(myActivity.getMyApplication().getSelectedCourseChapter().getCourseChapterId());
    }
        
    @Override
    public void performAction() {
        String fullRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

        String tempVideoFile = fullRoot + ScreenCaptureContext.getTempVideoFilePath();
        String tempAudioFile = fullRoot + ScreenCaptureContext.getTempAudioFilePath();
        // Reads the img%4d.png frame sequence at an input rate of 1/0.5, which is 2 frames per
        // second, and writes an MPEG-4 temp video; -y overwrites an existing one.
        String ffmpegCmd = "/data/data/com.zalvibex.classroom/ffmpeg -f image2 -r 1/0.5 -i " + fullRoot +  "/dopodits/course_video/img%4d.png -vcodec mpeg4 -qscale 10 -y " + tempVideoFile;
        Process process = null;
        OutputStream outputStream = null;
        BufferedReader br = null;
        try {
            // The command is written to su's standard input, and closing that stream ends the
            // shell's input, so the shell runs the command and exits.
            process = Runtime.getRuntime().exec("su", null, null);
            outputStream = process.getOutputStream();
            outputStream.write(ffmpegCmd.getBytes());
            outputStream.flush();
    
            outputStream.close();
            outputStream = null;
             
            // The error stream is read to the end before waitFor, so ffmpeg's output cannot fill
            // the pipe and stall the process.
            br = new BufferedReader(new InputStreamReader(process
                    .getErrorStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                stringBuilder.append(s + "\n");
            }
            br.close();
            br = null;
             
            // isFileMerged is set only when ffmpeg (the su shell's last command) exits with 0.
            int result = process.waitFor();
            Log.w(TAG, "command(result=" + result + "): " + ffmpegCmd);
            isFileMerged = result == 0;
        } catch (Exception e) {
            Log.e(TAG, "can not merge video file from images: " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                outputStream = null;
            } catch (IOException ignore) { }
    
            // destroy() in finally stops the shell even when writing or waiting threw.
            if (process != null) {
                process.destroy();
                process = null;
            }
        }
        
        // Frames are removed only after a successful encode, so a failed run leaves them in place.
        if (isFileMerged && DO_DELETE_IMAGES) {
            try {
                // The root shell expands the wildcard.
                ffmpegCmd = "rm " + fullRoot + "/dopodits/course_video/*.png";
                process = Runtime.getRuntime().exec("su", null, null);
                outputStream = process.getOutputStream();
                outputStream.write(ffmpegCmd.getBytes());
                outputStream.flush();
        
                outputStream.close();
                outputStream = null;
                // Waits for rm to finish before the merge step; its exit code is not checked, so a
                // deletion failure does not change the result.
                process.waitFor();
            } catch (Exception e) {
                Log.w(TAG, "error occured on deleting images: " + e.getMessage());
            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                    if (br != null) br.close();
                    outputStream = null;
                    br = null;
                } catch (IOException ignore) { }
        
                if (process != null) {
                    process.destroy();
                    process = null;
                }
            }
        }

        // The merge runs only when the encode succeeded and the temp video exists; otherwise the
        // result is set to false.
        if (isFileMerged && (new File(tempVideoFile)).isFile()) {
        	if ((new File(tempAudioFile)).isFile()) {
		        // With audio, the video is re-encoded as MPEG-4, the audio stream is copied, and
		        // the output goes to the chapter's path under the storage root.
		        ffmpegCmd = "/data/data/com.zalvibex.classroom/ffmpeg" +
		                    " -i " + tempVideoFile +
		                    "  -i " + tempAudioFile +
		                    " -c:v mpeg4" +
		                    " -c:a copy" +
		                    " -y " + fullRoot + outFileName + "  ";
        	} else {
                // Without audio, the same command takes only the video input.
                ffmpegCmd = "/data/data/com.zalvibex.classroom/ffmpeg" +
                        " -i " + tempVideoFile +
                        "  -c:v mpeg4" +
                        " -c:a copy" +
                        " -y " + fullRoot + outFileName + "  ";
        	}
    
            try {
                process = Runtime.getRuntime().exec("su", null, null);
                outputStream = process.getOutputStream();
                outputStream.write(ffmpegCmd.getBytes());
                outputStream.flush();
        
                outputStream.close();
                outputStream = null;
                 
                br = new BufferedReader(new InputStreamReader(process
                        .getErrorStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String s;
                while ((s = br.readLine()) != null) {
                    stringBuilder.append(s + "\n");
                }
                br.close();
                br = null;
                 
                int result = process.waitFor();
                Log.w(TAG, "command(result=" + result + "): " + ffmpegCmd);
                // Overwrites the encode result, so success now means the final file was written.
                isFileMerged = result == 0;
            } catch (Exception e) {
                Log.e(TAG, "can not merge video file from images: " + e.getMessage());
            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                    if (br != null) br.close();
                    outputStream = null;
                    br = null;
                } catch (IOException ignore) { }
        
                if (process != null) {
                    process.destroy();
                    process = null;
                }
            }
        } else {
            isFileMerged = false;
            Log.w(TAG, "output file does not existed");
        }

        // The message's what value is not read; handleMessage relies on isFileMerged.
        sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        // Closes the progress dialog and shows the success or error alert on the activity captured
        // at construction.
        DialogProgress.dismissDialog();
        if (isFileMerged) {
            DialogAlert.show(myActivity, myActivity.getResources().getString(R.string.dialog_alert_save_file_success), null);
        } else {
            DialogAlert.show(myActivity, myActivity.getResources().getString(R.string.dialog_alert_save_file_error), null);
        }
    }

}
