/*
 * Runs an image-based scene recognition task in three steps. submitSceneScan uploads a photo and
 * returns a task id. queryScanTaskResult is polled with that id for progress or for the matched
 * scene ids. cancelSceneScanTask stops a task. Each request is a signed form post built with the
 * same inherited helpers as the other APIs in this package.
 */
package com.teltania.android.app_core.api;

import android.location.Location;

import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.filter.WavFormatException;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneScanApi extends RestApiBase {

    /**
     * Throws ApiException3 before any request if the image is not an existing regular file.
     * Location fields are sent only when location is non-null. The whole image travels inside the
     * form, and this call uses the timeout variant with 5000 for both values. The data string
     * returned is the task id.
     */
    public static String submitSceneScan(int siteId, int userId, Location location, File originalImageFile) throws ApiErrors.InvalidCouponException, ApiErrors.ApiException3 {
        if (!originalImageFile.exists() || !originalImageFile.isFile()) {
            throw new ApiErrors.ApiException3("invalid image file");
        }

        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("site_id", siteId);
        params.put("scan_type", 0);
        params.put("create_post", true);
        params.put("user_id", userId);
        if (location!=null) {
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            params.put("location_accuracy", location.getAccuracy());
            params.put("location_ts", location.getTime());
        }

        //读取图片并转为base64
        String imageData;
        try {
            imageData = FileUtils.readFileAsBase64(originalImageFile);
        } catch (WavFormatException e) {
            throw new ApiErrors.ApiException3(e);
        }

        params.put("image_data", imageData);
        addCommonParams(params);


        Hashtable<String, String> signedParams = signParams(params);
        String url = "https://restapi.travelguide.example/api_ugc/sceneScan/submit";
        JSONObject object = httpPostFormWithTimeouts(url, signedParams, 5000, 5000);
        checkResult(object);
        String taskId = getDataString(object);
        return  taskId;
    }

    /**
     * Reads the response code itself instead of calling checkResult. Code 0 appends every matched
     * scene id to sceneIds and returns 100. Code 1 returns the server's progress and leaves
     * sceneIds unchanged; for example, {"code":1,"data":{"progress":40}} returns 40. Any other
     * code throws InvalidCouponException carrying that code. A missing code, data, matches or
     * progress raises ApiException3.
     */
    public static int queryScanTaskResult(String taskId, ArrayList<Integer> sceneIds) throws ApiErrors.InvalidCouponException, ApiErrors.ApiException3 {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("task_id", taskId);
        addCommonParams(params);

        Hashtable<String, String> signedParams = signParams(params);
        String url = "https://restapi.travelguide.example/api_ugc/sceneScan/queryTaskResult";
        JSONObject object = httpPostForm(url, signedParams);
        int code;
        int progress = 0;
        JSONObject data;
        try {
            code = object.getInt("code");
            data = object.getJSONObject("data");
        } catch (JSONException e) {
            throw new ApiErrors.ApiException3(e);
        }
        if (data==null)  throw new ApiErrors.ApiException3("invalid data");
        if (code==0) {
            //识别完成，任务完成
            JSONArray matches = null;
            try {
                matches = data.getJSONArray("matches");
            } catch (JSONException e) {
                throw new ApiErrors.ApiException3(e);
            }

            if (matches==null)  throw new ApiErrors.ApiException3("invalid data");
            for(int i=0; i<matches.length(); i++) {
                try {
                    sceneIds.add(matches.getInt(i));
                } catch (JSONException e) {
                    throw new ApiErrors.ApiException3(e);
                }
            }
            return 100;

        } else if (code==1) {
            //正在识别中，任务继续
            try {
                progress = data.getInt("progress");
            } catch (JSONException e) {
                throw new ApiErrors.ApiException3("invalid data");
            }
            return progress;
        } else {
            //出错，报错
            throw new ApiErrors.InvalidCouponException(code);
        }
    }

    /**
     * Sends the task id to the cancel endpoint. Nothing is returned; an error reply surfaces only
     * through checkResult.
     */
    public static void cancelSceneScanTask(String taskId) throws ApiErrors.InvalidCouponException, ApiErrors.ApiException3{
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("task_id", taskId);
        addCommonParams(params);

        Hashtable<String, String> signedParams = signParams(params);
        String url = "https://restapi.travelguide.example/api_ugc/sceneScan/cancelTask";
        JSONObject object = httpPostForm(url, signedParams);
        checkResult(object);
    }
}
