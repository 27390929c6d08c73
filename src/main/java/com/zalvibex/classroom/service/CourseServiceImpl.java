/*
 * Course service that loads classroom materials and activity details from the course web API,
 * posts student activity logs, uploads images and canvas pages, and keeps a local ORM cache of
 * last-modify stamps for materials and activities. The blocking fetch, publish and upload paths
 * read a token from TokenManage and call the server. When a reply asks for a token refresh, they
 * reset the token and retry at most once, guarded by a first-call flag. Blocking activity fetches
 * feed checkAndUpdateActivity, whose database write decides whether cached activity images are
 * purged. Asynchronous variants hand the request to OAuthHelper and report through the caller's
 * callback, while publish and image upload build HttpURLConnection requests by hand, picking the
 * master or cachebox URL through ServiceContext and guarding each with a ReadTimeoutChecker.
 */
package com.zalvibex.classroom.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.ServerDataCallback;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.TokenManage;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.CourseActivityResult;
import com.zalvibex.classroom.model.MaterialResult;
import com.zalvibex.classroom.model.StudentInfoResult;
import com.zalvibex.classroom.model.UploadImgResult;
import com.zalvibex.classroom.model.User;
import com.zalvibex.classroom.model.orm.ActivityModel;
import com.zalvibex.classroom.model.orm.MaterialModel;
import com.zalvibex.classroom.model.remote.BroadcastInfo;
import com.zalvibex.classroom.model.remote.MaterialInfo;
import com.zalvibex.classroom.request.ReadTimeoutChecker;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.ConnectionUtil;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Database-backed implementation; databaseHelper is not declared here and is the DAO source for
 * the cache methods below.
 */
public class CourseServiceImpl extends AbsDatabaseService implements CourseService {
    private static final String TAG = CourseServiceImpl.class.getSimpleName();

    /**
     * initDatabaseHelper must run here because checkAndUpdateMaterial, checkAndUpdateActivity and
     * dumpMaterial use databaseHelper without a null check.
     */
    public CourseServiceImpl(Context context) {
        initDatabaseHelper(context);
    }

    /**
     * Fetches the chapter's materials and appends them to material_list, which is never cleared
     * here, so repeated calls accumulate entries. Returns silently when the token, chapter id or
     * context is missing. first_time allows one retry: a non-OK reply that calls for a token
     * refresh resets the token and recurses with first_time false, so an expired token costs at
     * most two requests.
     */
    private void getMaterialListByCourseIdAndToken(String courseChapterId, List<Classroom> material_list,
            boolean is_study_mode, Context context, String token, boolean first_time) {
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(courseChapterId) || context == null) {
            return;
        }

        String json_result = ConnectionUtil
                .loadDataNeedRefreshToken(ServiceContext.URL_COURSE_MATERIAL_LIST + "?course_chapter_id="
                        + courseChapterId + "&access_token=" + token);

        if (StringUtils.isNotEmpty(json_result)) {
            MaterialResult material_result = JsonUtil.convertToObject(json_result,
                    MaterialResult.class);

            // A null parse result or a state other than OK falls through to the refresh check
            // below; an OK reply with no materials adds nothing and does not retry.
            if (material_result != null && "OK".equals(material_result.getState())) {
                MaterialInfo material_info = material_result.getMaterialInfo();
                if (material_info != null && !material_info.isMaterialEmpty()) {

                    // Study mode keeps only classrooms flagged public, otherwise every classroom
                    // in the reply is added. Example: a reply of three classrooms with one public
                    // adds one entry in study mode and three otherwise.
                    if (is_study_mode) {
                        for (Classroom classroom : material_info.getClassroomList()) {
                            if (classroom.isPublic()) {
                                material_list.add(classroom);
                            }
                        }
                    } else {
                        material_list.addAll(material_info.getClassroomList());
                    }
                }
            } else {
                if (first_time && JsonUtil.needRefreshToken(json_result)) {
                    String new_token = TokenManage.instance(context).resetToken();

                    this.getMaterialListByCourseIdAndToken(courseChapterId, material_list, is_study_mode, context,
                            new_token, false);
                }
            }
        }
    }

    /**
     * Reads the current token and starts the fetch with first_time true so one token reset is
     * allowed; an empty token is rejected inside the private method.
     */
    @Override
    public void getMaterialListByCourseId(String courseChapterId, List<Classroom> material_list,
            boolean is_study_mode, Context context) {
        if (StringUtils.isEmpty(courseChapterId) || context == null) {
            return;
        }

        String token = TokenManage.instance(context).getToken();

        this.getMaterialListByCourseIdAndToken(courseChapterId, material_list, is_study_mode, context, token, true);
    }

    /**
     * Both async activity getters share getCourseActivity; this one routes through the cachebox
     * URL, the next through the direct detail URL.
     */
    @Override
    public void getCourseActivityByCourseIdWithCachebox(String activity_id, OAuthCallback callback) {
        getCourseActivity(activity_id, true, callback);
    }

    @Override
    public void getCourseActivityByCourseId(String activity_id, OAuthCallback callback) {
        getCourseActivity(activity_id, false, callback);
    }

    /**
     * Blocking variant: it waits for the detail reply on the calling thread and always uses the
     * direct URL, so the image-cache check can run. Returns null on a missing id, context or
     * token, or on any failed fetch.
     */
    @Override
    public CourseActivity getCourseActivityByCourseIdSynchronized(String classroomId, String activity_id,
            Context context) {
        if (StringUtils.isEmpty(activity_id) || context == null) {
            return null;
        }

        String token = TokenManage.instance(context).getToken();

        if (StringUtils.isEmpty(token)) {
            return null;
        }
        return this.reGetCourseActivityByRefreshToken(classroomId, activity_id, context, token, true, false);
    }

    /**
     * Fetches an activity, tags it with classroomId and returns it; returns null when the body is
     * empty, unparsable or holds no activity and no token retry applies.
     */
    private CourseActivity reGetCourseActivityByRefreshToken(String classroomId, String activity_id, Context context,
            String token, boolean first_time, boolean cachebox_store) {
        String url = ServiceContext.URL_COURSE_ACTIVITY_DETAIL;
        // The cachebox flag only swaps the base URL; activity_id and the token are appended the
        // same way in both cases.
        if (cachebox_store) {
            url = ServiceContext.getCacheboxAPI(ServiceContext.URL_COURSE_ACTIVITY_DETAIL);
        }
        String json_result = ConnectionUtil
                .loadDataNeedRefreshToken(url + activity_id + "?access_token=" + token);

        if (StringUtils.isNotEmpty(json_result)) {
            CourseActivityResult activity_result = JsonUtil.convertToObject(json_result,
                    CourseActivityResult.class);

            if (activity_result != null) {
                CourseActivity activity = activity_result.getActivity();
                if (activity != null) {
                    activity.setClassroomId(classroomId);
                    //判斷圖像是否異動
                    if (StringUtils.isNotEmpty(activity.getActivityImage()) && !cachebox_store
                            && checkAndUpdateActivity(classroomId, activity_id, activity.getLastModifyTime())) {
                        // Reached only when the activity has an image, the fetch is not cachebox
                        // and checkAndUpdateActivity reports a change. The && order matters:
                        // checkAndUpdateActivity writes the database, so it is skipped for
                        // cachebox fetches and imageless activities. A null last-modify also
                        // counts as a change and purges the cached subject images for this
                        // activity id.
                        MyUrlImageViewHelper.cleanupCacheImagesByResource(context, activity_id,
                                ImageUtil.CACHE_TYPE.SUBJECT_CACHE);
                    }
                    return activity;
                }
            }
            // Only a reply without a usable activity gets here; with first_time true and a
            // refresh-token marker, the token is reset and one more request is made with the same
            // cachebox flag.
            if (first_time && JsonUtil.needRefreshToken(json_result)) {
                String new_token = TokenManage.instance(context).resetToken();

                return this.reGetCourseActivityByRefreshToken(classroomId, activity_id, context, new_token, false, cachebox_store);
            }
        }
        return null;
    }

    /**
     * Asynchronous fetch whose reply goes to callback through OAuthHelper; no token is appended
     * here, unlike the blocking path. Nothing is sent, and the callback never fires, when
     * activity_id is empty or callback is null.
     */
    private void getCourseActivity(String activity_id, boolean cachebox_store, OAuthCallback callback) {
        if (StringUtils.isNotEmpty(activity_id) && callback != null) {
            String url = ServiceContext.URL_COURSE_ACTIVITY_DETAIL;
            if (cachebox_store) {
                url = ServiceContext.getCacheboxAPI(ServiceContext.URL_COURSE_ACTIVITY_DETAIL);
            }
            OAuthHelper.get(url + activity_id, callback);
        }
    }

    /**
     * Requests online status and always reports to dataCallback: the student info on an OK reply,
     * otherwise null.
     */
    @Override
    public void getOnlineStudentInfo(String classroomId, final ServerDataCallback dataCallback) {
        OAuthHelper.get(ServiceContext.URL_COURSE_ONLINE_STATUS + "?classroom_id=" + classroomId,
                new OAuthCallback() {
                    @Override
                    public void onSuccess(String content) {
                        if (StringUtils.isNotEmpty(content)) {
                            StudentInfoResult sinfo_result = JsonUtil.convertToObject(content,
                                    StudentInfoResult.class);

                            if (sinfo_result != null && "OK".equals(sinfo_result.getState())) {
                                dataCallback.setServerData(sinfo_result.getStudentInfo());
                                return;
                            }
                        }
                        // An empty body, unparsable JSON or non-OK state is routed to onFailure
                        // with status 0, so the caller gets null just as on a transport failure.
                        onFailure(0, content);
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        dataCallback.setServerData(null);
                        return;
                    }
                }
        );
    }

    /**
     * Posts one activity log as a form body and returns true only for HTTP 200. On any other
     * status the error body is read, and if it asks for a token refresh while first is true, the
     * token is reset and the post repeats once with first false. Exceptions, timeouts and a second
     * failure all return false.
     */
    private boolean publishCourseActivityByStudentRetry(String token, String activity_id, BroadcastInfo json_info, Context context, boolean first) {

        if (StringUtils.isEmpty(activity_id) || json_info == null || context == null || StringUtils.isEmpty(token)) {
            return false;
        }

        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        ReadTimeoutChecker readTimeoutChecker = null;

        try {
            // The master server posts to the direct log URL; otherwise the same path goes through
            // the cachebox API.
            if (ServiceContext.isMasterServer()) {
                conn = (HttpURLConnection) (new URL(ServiceContext.URL_COURSE_ACTIVITY_LOG)).openConnection();
            } else {
                conn = (HttpURLConnection) (new URL(ServiceContext.getCacheboxAPI(ServiceContext.URL_COURSE_ACTIVITY_LOG))).openConnection();
            }
            conn.setConnectTimeout(AppContext.CONNECTION_TIME_OUT_INTERVAL);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // The checker starts before the output stream opens, so a stalled write or reply is
            // covered too; finally interrupts it on every exit path.
            readTimeoutChecker = new ReadTimeoutChecker(conn, AppContext.UPLOAD_READ_TIME_OUT_INTERVAL);

            readTimeoutChecker.start();

            os = conn.getOutputStream();

            // The body is UTF-8 encoded; closing the stream here completes the request body before
            // getResponseCode waits for the reply.
            os.write(("access_token=" + token + "&json_content=" + json_info.toJsonContent()).getBytes("UTF-8"));
            os.close();

            int response_code = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == response_code) {
                return true;
            } else {
                //for authorized check
                is = new BufferedInputStream(ConnectionUtil.getInputStream(conn));
                String result = ConnectionUtil.getStringFromStream(is);

                if (first && JsonUtil.needRefreshToken(result)) {
                    String new_token = TokenManage.instance(context).resetToken();

                    return this.publishCourseActivityByStudentRetry(new_token, activity_id, json_info, context, false);
                } else {
                    Log.e(TAG, "publishCourseActivityByStudent API failed, returned code=" + response_code);
                }
            }

        } catch (Exception e) {
            // isReadTimeout lets the log tell a checker-triggered timeout from other I/O or URL
            // errors; both cases end in false.
            if (readTimeoutChecker != null && readTimeoutChecker.isReadTimeout()) {
                Log.e(TAG, "upload connection read timeout: " + conn.getURL().toString() + ", " + e.getMessage());
            } else {
                Log.e(TAG, "publishCourseActivityByStudent API error: " + e.getMessage());
                e.printStackTrace();
            }
        } finally {
            if (readTimeoutChecker != null) readTimeoutChecker.interrupt();
            if (os != null) try {
                os.close();
            } catch (IOException e) {
            }
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
            if (conn != null) conn.disconnect();
        }

        return false;
    }

    @Override
    public boolean publishCourseActivityByStudent(String activity_id, BroadcastInfo json_info, Context context) {

        boolean result = false;

        if (context != null) {
            String token = TokenManage.instance(context).getToken();

            result = this.publishCourseActivityByStudentRetry(token, activity_id, json_info, context, true);
        }

        return result;
    }

    /**
     * Uploads the bitmap as a multipart/form-data POST and returns the hex id from an OK reply, or
     * null. Parts go out in order access_token, user_id, classroom_id, type,
     * classroom_activity_id, then the JPEG file. A non-200 reply that asks for a token refresh
     * while first is true resets the token and retries once.
     */
    private String uploadImageRetry(String token, User login_user, String classroomId, Bitmap upload_image,
                                    IMAGE_TYPE image_type, String subject_id, Context context, boolean first) {
        if (login_user == null || StringUtils.isEmpty(classroomId) || upload_image == null
                || StringUtils.isEmpty(subject_id) || context == null || StringUtils.isEmpty(token)) {
            return null;
        }

        HttpURLConnection httpUrlConnection = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // Declared outside the try so the exception log can include any error body read before the
        // failure.
        String result = "";
        ReadTimeoutChecker readTimeoutChecker = null;

        try {
            if (ServiceContext.isMasterServer()) {
                httpUrlConnection = (HttpURLConnection) (new URL(ServiceContext.URL_COURSE_IMAGE_UPLOAD)).openConnection();
            } else {
                httpUrlConnection = (HttpURLConnection) (new URL(ServiceContext.getCacheboxAPI(ServiceContext.URL_COURSE_IMAGE_UPLOAD))).openConnection();
            }
            httpUrlConnection.setConnectTimeout(AppContext.CONNECTION_TIME_OUT_INTERVAL);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);

            // Use a post method.
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            // Content-Type is a must!!
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            // Guards the whole upload, including the multipart write, and is interrupted in
            // finally.
            readTimeoutChecker = new ReadTimeoutChecker(httpUrlConnection, AppContext.UPLOAD_READ_TIME_OUT_INTERVAL);

            readTimeoutChecker.start();

            os = httpUrlConnection.getOutputStream();

            writeParamData(os, "access_token", token);
            writeParamData(os, "user_id", login_user.getUserId());
            writeParamData(os, "classroom_id", classroomId);
            writeParamData(os, "type", image_type.toString());
            writeParamData(os, "classroom_activity_id", subject_id);

            baos = new ByteArrayOutputStream();
            // JPEG at quality 80. If compress returns false no file part is written, yet the
            // request is still finished and sent with only the text parts.
            if (upload_image.compress(Bitmap.CompressFormat.JPEG, 80, baos)) {
                addFilePart(os, "upload_file", "upload_file.jpeg", baos.toByteArray());
            }
            if (baos != null) try {
                baos.close();
            } catch (IOException e) {
            }
            // Ends the multipart body: a CRLF, then the closing delimiter, which with BOUNDARY
            // "*****" is "--*****--" followed by CRLF.
            os.write(CRLF.getBytes());
            os.write((TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF).getBytes());
            os.flush();

            os.close();

            int response_code = httpUrlConnection.getResponseCode();
            // Only a 200 reply is parsed for the hex id; any other status reads and logs the error
            // body and returns null unless the single token retry applies.
            if (HttpURLConnection.HTTP_OK == response_code) {
                is = new BufferedInputStream(httpUrlConnection.getInputStream());
            } else {
                is = new BufferedInputStream(ConnectionUtil.getInputStream(httpUrlConnection));
                //read error message
                result = ConnectionUtil.getStringFromStream(is);
                Log.e(TAG, "uploadImage API failed, ===" + result);

                if (first && JsonUtil.needRefreshToken(result)) {
                    String new_token = TokenManage.instance(context).resetToken();

                    return this.uploadImageRetry(new_token, login_user, classroomId, upload_image,
                            image_type, subject_id, context, false);
                } else {
                    Log.e(TAG, "uploadImage API failed,=== returned code=" + response_code);
                }
                return null;
            }

            result = ConnectionUtil.getStringFromStream(is);
            if (StringUtils.isNotEmpty(result)) {
                UploadImgResult upload_result = JsonUtil.convertToObject(result,
                        UploadImgResult.class);
                // The state must be OK; a missing hex id or a reply of another shape throws inside
                // the inner try, which logs and falls through to return null.
                if ("OK".equals(upload_result.getState())) {
                    String hex_id = "";
                    try {//避免 json 格式不相容，要做例外處裡
                        hex_id = upload_result.getHexId().getHex_id();
                        return hex_id;
                    } catch (Exception e) {
                        Log.e(TAG, "===" + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            if (readTimeoutChecker != null && readTimeoutChecker.isReadTimeout()) {
                Log.e(TAG, "upload image read timeout:=== " + httpUrlConnection.getURL().toString() + ", " + e.getMessage());
            } else {
                Log.e(TAG, "uploadImage API error:===" + e.getMessage() + ", response result: " + result);
            }
        } finally {
            if (readTimeoutChecker != null) readTimeoutChecker.interrupt();
            if (os != null) try {
                os.close();
            } catch (IOException e) {
            }
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
            if (httpUrlConnection != null) httpUrlConnection.disconnect();
        }

        return null;
    }

    /**
     * Checks the same arguments as uploadImageRetry, reads the current token and starts the upload
     * with first true so one token reset is allowed. Returns null with no network call when an
     * argument or the token is missing.
     */
    @Override
    public String uploadImage(User login_user, String classroomId, Bitmap upload_image, IMAGE_TYPE image_type,
                              String subject_id, Context context) {
        if (login_user == null || StringUtils.isEmpty(classroomId) || upload_image == null
                || StringUtils.isEmpty(subject_id) || context == null) {
            return null;
        }

        String token = TokenManage.instance(context).getToken();

        if (StringUtils.isEmpty(token)) {
            return null;
        }

        return this.uploadImageRetry(token, login_user, classroomId, upload_image, image_type, subject_id, context, true);
    }

    private final static String CRLF = "\r\n";
    private final static String TWO_HYPHENS = "--";
    private final static String BOUNDARY = "*****";
    /**
     * Opening delimiter for each part: with these constants it is "--*****" plus CRLF; the closing
     * delimiter adds two more hyphens after BOUNDARY.
     */
    private final static String MIXED_CRLF = TWO_HYPHENS + BOUNDARY + CRLF;

    /**
     * Writes one text part. For name "type" and value V the bytes are the delimiter line,
     * "Content-Type: text/plain", the Content-Disposition line naming "type", a blank line, then V
     * and a CRLF. getBytes() without a charset uses the platform default encoding.
     */
    private void writeParamData(OutputStream os, String outParamName, String outParamData) throws Exception {
        os.write(MIXED_CRLF.getBytes());

        os.write(("Content-Type: text/plain" + CRLF).getBytes());
        os.write(("Content-Disposition: form-data; name=\"" + outParamName + "\"" + CRLF).getBytes());
        os.write((CRLF + outParamData + CRLF).getBytes());//final line may not need CRLF
    }

    /**
     * Writes the binary part: delimiter, disposition with field and file name, image/jpeg type,
     * binary transfer encoding, a blank line, the raw bytes and a CRLF, then a closing delimiter
     * line.
     */
    private void addFilePart(OutputStream os, String filePartName, String fileName, byte[] fileData) throws Exception {
        os.write(MIXED_CRLF.getBytes());

        // Content-Disposition: form-data; name="upload_file"; filename="request.jpg"
        os.write(("Content-Disposition: form-data; name=\"" + filePartName + "\"; filename=\"" + fileName + "\"" + CRLF).getBytes());
        // Content-Type: image/jpeg
        os.write(("Content-Type: image/jpeg" + CRLF).getBytes());
        // Content-Transfer-Encoding: binary
        os.write(("Content-Transfer-Encoding: binary" + CRLF).getBytes());
        os.write(CRLF.getBytes());

        os.flush();//※必要

        // file upload
        os.write(fileData);
        os.flush();

        // add final line
        os.write(CRLF.getBytes());
        os.write((TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF).getBytes());

    }

    /**
     * Queues an asynchronous canvas-page POST through OAuthHelper and returns true once it is
     * queued, not when the server accepts it; the callback gets the reply. Returns false without
     * sending when the classroom id is empty or the file or callback is null.
     */
    @Override
    public boolean uploadCanvas(String classroom_id, int current_page, File imageFile, OAuthCallback callback) {

        if (StringUtils.isNotEmpty(classroom_id) && imageFile != null && callback != null) {
            String url = ServiceContext.URL_COURSE_CANVAS_UPLOAD;
            RequestParams params = new RequestParams();
            params.put("classroom_id", classroom_id);
            params.put("page_no", current_page);

            try {
                params.put("upload_file", imageFile);
            } catch (FileNotFoundException e) {
                // A missing file is only logged; the request still goes out with classroom_id and
                // page_no but no upload_file.
                StringUtils.LogD(e.getMessage());
            }

            OAuthHelper.post(url, params, callback);
            return true;
        }
        return false;
    }

    /**
     * Reports whether the material needs an update, as checkAndUpdateActivity does for an activity:
     * true when last_modify is null or differs from the stored one; a new material is stored and
     * reports false.
     *
     * @param courseChapterId
     * @param classroomId
     * @param last_modify     last modify date from web service
     */
    @Override
    public boolean checkAndUpdateMaterial(String courseChapterId, String classroomId, BigDecimal last_modify) {
        // A null stamp counts as changed and returns before the database is touched, so nothing is
        // stored.
        if (last_modify == null) {
            return true;
        }

        MaterialModel target_material = null;
        try {
            QueryBuilder<MaterialModel, Integer> qb = databaseHelper.getRuntimeDao(MaterialModel.class).queryBuilder();
            // The lookup matches classroomId against the material-id column, bound through
            // SelectArg. A SQLException is logged and leaves target_material null, so a fresh
            // record is created.
            target_material = databaseHelper.getRuntimeDao(MaterialModel.class).queryForFirst(qb.where().eq(MaterialModel.FIELD_NAME_MATERIAL_ID, new SelectArg(classroomId)).prepare());
        } catch (SQLException e) {
            Log.e(TAG, "query material in database error: ", e);
        }

        boolean need_to_update = false;
        // A first sighting inserts a record and reports false. An existing record reports true
        // only when its stored stamp is non-null and differs; BigDecimal.compareTo ignores scale,
        // so 1.0 and 1.00 count as equal. Example: stored 100, incoming 101 reports true and
        // stores 101. A stored null stamp stays null and reports false.
        if (target_material == null) {
            target_material = new MaterialModel(courseChapterId, classroomId, last_modify);
        } else if (target_material.getLastModifyDate() != null && target_material.getLastModifyDate().compareTo(last_modify) != 0) {
            need_to_update = true;
            target_material.setLastModifyDate(last_modify);
        }
        // Every call past the null check refreshes the update date and writes the record through
        // createOrUpdate.
        target_material.setUpdateDate(new Date());
        databaseHelper.getRuntimeDao(MaterialModel.class).createOrUpdate(target_material);

        return need_to_update;
    }

    /**
     * Same rule as checkAndUpdateMaterial, but records are keyed by activity_id alone and
     * classroomId is stored only when a new record is created. Empty ids return false without
     * touching the database.
     */
    @Override
    public boolean checkAndUpdateActivity(String classroomId, String activity_id, BigDecimal last_modify) {
        if (last_modify == null) {
            return true;
        }

        if (StringUtils.isEmpty(classroomId) || StringUtils.isEmpty(activity_id)) {
            return false;
        }

        ActivityModel target_activity = null;

        try {
            QueryBuilder<ActivityModel, Integer> qb = databaseHelper.getRuntimeDao(ActivityModel.class).queryBuilder();
            // activity_id is passed straight to eq; a query failure is logged and handled like a
            // missing record.
            target_activity = databaseHelper.getRuntimeDao(ActivityModel.class).queryForFirst(qb.where().eq("activity_id", activity_id).prepare());
        } catch (SQLException e) {
            Log.e(TAG, "query material in database error: ", e);
        }

        boolean need_to_update = false;

        if (target_activity == null) {
            //new record, no need to compare, only insert activity_id
            target_activity = new ActivityModel(classroomId, activity_id, last_modify);
        } else if (target_activity.getLastModifyDate() != null && target_activity.getLastModifyDate().compareTo(last_modify) != 0) {
            //exist record, compare last_modify
            Log.w(TAG, "local cahce need to be update: " + target_activity.getLastModifyDate() + ", " + last_modify);
            // Example: stored 5, incoming 6 sets the flag and stores 6. An existing record whose
            // stored stamp is null keeps it and reports false.
            need_to_update = true;

            target_activity.setLastModifyDate(last_modify);
        }

        //update activity date
        target_activity.setUpdateDate(new Date());
        //update database cache
        databaseHelper.getRuntimeDao(ActivityModel.class).createOrUpdate(target_activity);

        return need_to_update;
    }

    /**
     * Logs every stored material record at warn level with its row id, material id and last-modify
     * stamp; it only reads and changes nothing.
     */
    @Override
    public void dumpMaterial() {
        List<MaterialModel> material_list = databaseHelper.getRuntimeDao(MaterialModel.class).queryForAll();
        Iterator<MaterialModel> iterator = material_list.iterator();
        while (iterator.hasNext()) {
            MaterialModel item = iterator.next();
            Log.w(TAG, "material: " + item.getId() + ", " + item.getMaterialId() + ", lastmodify: " + item.getLastModifyDate());
        }
    }
}
