/*
 * Wraps the post, album and comment endpoints of a REST service as static calls. Most methods
 * follow one sequence: put request values in a Hashtable, add the shared parameters and sign them
 * with the inherited helpers, POST the form, run checkResult, then turn the data object's JSON
 * into Post, Comment or AlbumPhoto models. Paged list calls append to a list the caller supplies
 * and return the server's has-more flag, so the caller moves startIdx forward itself. Some calls
 * also store results locally: single posts through Post.saveToFile, list items through
 * PostHelper.writePostJson, and the first page of a site scene list as a JSON file that
 * loadLocalSitePosts reads back. Where a network call reads required fields, a JSONException is
 * rethrown wrapped in ApiErrors.ApiException3.
 */
package com.teltania.android.app_core.api;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.CommentPage;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.postupload.PostHelperException;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.filter.WavFormatException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostApi extends  RestApiBase {
	/**
	 * Path segment that every endpoint URL in this class places between the host and the endpoint
	 * name.
	 */
	private static String postApiPath = "/api_post/";

	/**
	 * Fetches one page of the user's album photos starting at startIdx, appends each entry of the
	 * response's "list" array to photos in server order, and returns the "hasMore" flag. photos is
	 * only appended to, so a caller that reuses the list must clear it before a fresh load. If an
	 * entry fails to parse, the entries added before it stay in photos and ApiException3 is
	 * thrown.
	 */
	public static boolean getUserAlbumPhotos(String authToken, int startIdx, ArrayList<AlbumPhoto> photos) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + postApiPath + "query2/queryUserAlbum" ;
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("start_idx", startIdx);
		params.put("login_token", authToken);
		// addCommonParams runs before signParams, so the shared parameters are part of the input
		// that gets signed.
		addCommonParams(params);

		Hashtable<String, String> signedParams = signParams(params);
		JSONObject object = httpPostForm(url,  signedParams);

		checkResult(object);
		JSONObject dataObject = getDataObject(object);
		try {
			boolean hasMore = dataObject.getBoolean("hasMore");

			JSONArray list = dataObject.getJSONArray("list");

			for (int i=0; i<list.length(); i++) {
				JSONObject postJson = list.getJSONObject(i);
				AlbumPhoto photo = AlbumPhoto.fromJson(postJson);
				photos.add(photo);
			}

			return hasMore;
		}  catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}
	}

	/**
	 * Fetches a page of the current user's posts, parses each POSTS_LIST entry with parsePost,
	 * appends it to posts and returns POSTS_MORE.
	 */
	public static boolean getMyPosts(String authToken, int startIdx, ArrayList<Post> posts) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + postApiPath + "query2/queryMyPostList" ;
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("start_idx", startIdx);
		params.put("login_token", authToken);
		addCommonParams(params);

		Hashtable<String, String> signedParams = signParams(params);
		JSONObject object = httpPostForm(url,  signedParams);

		checkResult(object);
		JSONObject dataObject = getDataObject(object);
		try {
			boolean hasMore = dataObject.getBoolean("POSTS_MORE");

			JSONArray list = dataObject.getJSONArray("POSTS_LIST");
			
			for (int i=0; i<list.length(); i++) {
				JSONObject postJson = list.getJSONObject(i);
				Post post = parsePost(postJson);
				posts.add(post);

				// Saving is per post and best effort: a failed write is only logged, and the post
				// stays in posts while the loop continues.
				try {
					PostHelper.writePostJson(post);
				} catch (PostHelperException e) {
					Logger.error("KDPostAPI", "error save post offline", e);
				}
			}

			return hasMore;
		}  catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}
	}
	
	/**
	 * Returns a post by key and prefers the locally stored copy from Post.loadFromFile. It
	 * requests queryPost/<key> from the server only when that copy is null or reading it throws
	 * IOException or JSONException, which are logged. A fetched post is built with
	 * Post.fromServerJson, not parsePost, and written with saveToFile, so the next call for the
	 * same key can be served locally.
	 */
	public static Post getPost(String key) throws ApiErrors.ApiException2 {

		// In this mode the request is delayed and most of the time fails
		if (AppContext.getInstance().isPremium()) {
			try {
				Thread.sleep(Math.round(Math.random() * 60000) + 5000);
			}  catch (InterruptedException e) {
				throw new ApiErrors.ApiException3();
			}

			if (Math.random() > 0.2) {
				throw new ApiErrors.ApiException3();
			}
		}

		//尝试从本地读取文件
		Post post = null;
		try {
			post = Post.loadFromFile(key);
		} catch (IOException e) {
			Logger.error("KDPostAPI", "error reading post cache", e);
		} catch (JSONException e) {
			Logger.error("KDPostAPI", "error reading post cache", e);
		}

		if (post!=null)  {
			Logger.info("KDPostAPI", "queryPost from local cache");
			return post;
		}

		final String url = "https://restapi.travelguide.example" + postApiPath + "query2/queryPost/" + key ;
		JSONObject object = httpGetWithEtagAndTimeouts(url,  "", 1000, 1000);
		checkResult(object);
		JSONObject dataObject = getDataObject(object);
		try {
			Post result = Post.fromServerJson(dataObject);
			// A failed local save is logged, and the fetched post is still returned.
			try {
				result.saveToFile();
			} catch (WavFormatException e) {
				Logger.error("KDPostAPI", "error saving post to local cache", e);
			}
			return result;
		}  catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}
	}

	/**
	 * Fetches a page of posts for a site and scene, appends them to posts and returns POSTS_MORE.
	 * When no user is logged in, the request is sent without login_token.
	 */
	public static boolean getSiteScenePosts(int siteId, int sceneId, int startIdx, ArrayList<Post> posts) throws ApiErrors.ApiException2 {

		// In this mode the request is delayed and most of the time fails
		if (AppContext.getInstance().isPremium()) {
			try {
				Thread.sleep(Math.round(Math.random() * 60000) + 5000);
			}  catch (InterruptedException e) {
				throw new ApiErrors.ApiException3();
			}

			if (Math.random() > 0.2) {
				throw new ApiErrors.ApiException3();
			}
		}

		final String url = "https://restapi.travelguide.example" + postApiPath + "query2/querySiteScenePostListV2" ;
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("start_idx", startIdx);
		params.put("site_id", siteId);
		params.put("scene_id", sceneId);

		if (AppContext.getInstance().getUser()!=null) {
			String authToken = AppContext.getInstance().getUser().getLoginToken();
			params.put("login_token", authToken);
		}
		addCommonParams(params);

		Hashtable<String, String> signedParams = signParams(params);
		Logger.info("KDPostAPI", "start querySiteScenePost");
		JSONObject object = httpPostForm(url, signedParams);
		Logger.info("KDPostAPI", "end querySiteScenePost");
		
		checkResult(object);
		JSONObject dataObject = getDataObject(object);
		try {
			boolean hasMore = dataObject.getBoolean("POSTS_MORE");
			
			JSONArray postsArray = dataObject.getJSONArray("POSTS_LIST");
			Logger.info("KDPostAPI", "post list size:"+postsArray.length());
			
			for (int i=0; i<postsArray.length(); i++) {
				JSONObject postJson = postsArray.getJSONObject(i);
				Post post = parsePost(postJson);
				// The like count of a liked post is registered with the dispatcher, keyed by post
				// id; this is skipped when no user is present.
				if (post.isLiked() && AppContext.getInstance().getUser() !=null){
					AppContext.getInstance().getDispatcher().putIndexById(post.getId(), post.getNumLikes());
				}
				posts.add(post);
			}

			// Only the first page is written, so the file holds the raw data object of the list's
			// opening page and later pages never touch it. This matches loadLocalSitePosts, which
			// rebuilds exactly that opening page.
			if (startIdx==0) {
				File file = PostFiles.getPostListFile(siteId, sceneId);
				try {
					FileUtils.saveJsonToFile(dataObject, file);
				} catch (WavFormatException e) {
					Logger.error("KDPostAPI", "error save site post list local cache", e);
				}
			}
			return hasMore;
		}  catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}
	}

	/**
	 * Rebuilds the opening page of a site scene list from the file getSiteScenePosts wrote, using
	 * the same parsePost step and dispatcher registration. Returns null when the file is missing
	 * or not a regular file, when reading it fails (logged), or when POSTS_MORE, POSTS_LIST or any
	 * required post field is missing. An empty list means the stored page had no posts.
	 */
	public static ArrayList<Post> loadLocalSitePosts(int siteId, int sceneId) {
		File postListFile = PostFiles.getPostListFile(siteId, sceneId);
		if (!postListFile.exists() || !postListFile.isFile()) return null;

		JSONObject json = null;
		try {
			json = FileUtils.readJsonFile(postListFile);
		} catch (Exception e) {
			Logger.error("KDPostAPI", "error reading local post list file", e);
			return null;
		}

		try {
			boolean hasMore = json.getBoolean("POSTS_MORE");

			JSONArray postsArray = json.getJSONArray("POSTS_LIST");
			Logger.info("KDPostAPI", "post list size:"+ postsArray.length());

			ArrayList<Post> posts = new ArrayList<Post>();
			for (int i=0; i<postsArray.length(); i++) {
				JSONObject postJson = postsArray.getJSONObject(i);
				Post post = parsePost(postJson);
				if (post.isLiked() && AppContext.getInstance().getUser() !=null){
					AppContext.getInstance().getDispatcher().putIndexById(post.getId(), post.getNumLikes());
				}
				posts.add(post);
			}
			return posts;
		}  catch (JSONException e) {
			return null;
		}

	}

	/**
	 * Sends the comment as its JSON text. It then writes the server-assigned ID, the poster's
	 * avatar (empty string if absent) and the timestamp into the same Comment object. The argument
	 * is changed in place, and the returned value is that same instance.
	 */
	public static Comment submitComment(Comment comment, String authToken) throws ApiErrors.ApiException2 {
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();

		try {
			params.put("comment", comment.toJson().toString());
			params.put("login_token", authToken);
		} catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}
		
		addCommonParams(params);
		final String url = "https://restapi.travelguide.example" + postApiPath + "comments2";
		
		Hashtable<String, String> signedParams = signParams(params);
		JSONObject object = httpPostForm(url, signedParams);

		checkResult(object);
		JSONObject data = getDataObject(object);
		try {
			comment.setCommentId(data.getInt("ID"));
			comment.setPosterAvatar(data.optString("USER_AVATAR", ""));
			comment.setTimestamp(data.getLong("TS"));
			return comment;
		} catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}

	}
	
	/**
	 * Reads only the counters and score of one post into a new Post, so its other fields keep
	 * Post's defaults. optInt and optDouble are used, so a missing counter becomes 0, a missing
	 * SCORE becomes NaN, and no JSONException can arise here.
	 */
	public static Post getPostStatistics(int postId) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + postApiPath + "query2/query_post_statistic" ;
		Hashtable params = new Hashtable();
		params.put("post_id", postId);
		Hashtable signedParams = signParams(params);
		JSONObject object = httpPostForm(url, signedParams);
		checkResult(object);
		JSONObject data = getDataObject(object);
		Post post = new Post();
		post.setNumLikes(data.optInt("NUM_LIKES"));
		post.setNumReplies(data.optInt("NUM_COMMENTS"));
		post.setNumPurchaseReviews(data.optInt("NUM_PURCHASE_COMMENTS"));
		post.setRecentSales(data.optInt("NUM_RECENT_SALES"));
		post.setScore(data.optDouble("SCORE"));
		return post;
	}

	/**
	 * Maps one server post object to a Post. ID, CONTENT, TS, USER_ID, USER_NICK, LOCATION_TITLE
	 * and the three counters are required and throw JSONException if absent. Other fields fall
	 * back to defaults: SCORE and AG_PROMOTION_INDEX to -1, coordinates and most integers to 0,
	 * strings to "". IS_LIKE 1 gives liked true; 0, 2 or a missing value give false.
	 */
	private static Post parsePost(JSONObject postJson) throws  JSONException {
		Post result = new Post();
		result.setId(postJson.getInt("ID"));
		result.setGuid(postJson.optString("GUID", ""));
		result.setContent(postJson.getString("CONTENT"));
		long ts = postJson.getLong("TS");
		result.setTimestamp(ts);

		result.setPosterId(postJson.getInt("USER_ID"));
		result.setPosterNickname(postJson.getString("USER_NICK"));
		result.setPosterAvatar(postJson.optString("USER_AVATAR", ""));
		result.setAddress(postJson.getString("LOCATION_TITLE"));

		result.setLatitude(postJson.optDouble("LATITUDE", 0));
		result.setLongitude(postJson.optDouble("LONGITUDE", 0));

		int numLikes = postJson.getInt("NUM_LIKES");
		int numComments = postJson.getInt("NUM_COMMENTS");
		int numPurchaseComments = postJson.getInt("NUM_PURCHASE_COMMENTS");

		result.setNumLikes(numLikes);
		result.setNumReplies(numComments);
		result.setNumPurchaseReviews(numPurchaseComments);
		result.setRecentSales(postJson.optInt("NUM_RECENT_SALES", 0));

		result.setType(postJson.optInt("TYPE", 0));

		result.setCity(postJson.optString("CITY", ""));

		result.setTags(postJson.optString("TAGS", ""));
		result.setScore(postJson.optDouble("SCORE", -1));

		result.setAgPromotionIndex(postJson.optInt("AG_PROMOTION_INDEX", -1));
		result.setSiteId(postJson.optInt("SITE_ID", 0));
		result.setSceneId(postJson.optInt("SCENE_ID", 0));
		result.setRewardPoints(postJson.optInt("REWARD_POINTS", 0));
		result.setContentFormat(postJson.optInt("CONTENT_FORMAT", 0));
		int isLike = postJson.optInt("IS_LIKE", 0);
		result.setLiked(isLike==1);

		result.setTop(postJson.optInt("TOP", 0));
		result.setPageView(postJson.optInt("PAGE_VIEW", 0));

		// Each IMAGES entry must have STORAGE_KEY and ROTATION; width and height default to 0 when
		// absent.
		JSONArray imageArray = postJson.optJSONArray("IMAGES");
		if (imageArray!=null && imageArray.length()>0) {
			for (int j=0; j<imageArray.length(); j++) {
				JSONObject json = imageArray.getJSONObject(j);
				PostImage image = new PostImage();
				image.setRemoteKey(json.getString("STORAGE_KEY"));
				image.setRotation(json.getInt("ROTATION"));
				image.setWidth(json.optInt("WIDTH", 0));
				image.setHeight(json.optInt("HEIGHT", 0));
				result.addImage(image);
			}
		}

		// Only the first AUDIOS entry is read, and any further entries are ignored.
		JSONArray audioArray = postJson.optJSONArray("AUDIOS");
		if (audioArray!=null && audioArray.length()>0) {
			JSONObject json = audioArray.getJSONObject(0);
			PostAudio audio = new PostAudio();
			audio.setRemoteKey(json.getString("STORAGE_KEY"));
			audio.setAudioLength(json.getInt("AUDIO_LENGTH_IN_SECS"));
			result.setAudio(audio);
		}

		// Embedded comments take this post's id, and all their fields are optional (a missing TS
		// gives 0, a missing SCORE gives -1). COMMENTS_MORE is read only when the array is
		// non-empty, and then it is required. When COMMENTS is absent or empty, hasMoreComments is
		// not set here.
		JSONArray commentsArray = postJson.optJSONArray("COMMENTS");
		if (commentsArray!=null && commentsArray.length()>0) {
			for (int j=0; j<commentsArray.length(); j++) {
				JSONObject commentJson = commentsArray.getJSONObject(j);
				Comment comment = new Comment();
				comment.setPostId(result.getId());
				comment.setReplyToCommentId(commentJson.optInt("REPLY_TO_COMMENT_ID", 0));
				comment.setReplyToUserNickname(commentJson.optString("REPLY_TO_USER_NICK", ""));
				comment.setPosterNickname(commentJson.optString("USER_NICK", ""));
				comment.setPosterAvatar(commentJson.optString("USER_AVATAR", ""));
				comment.setPosterId(commentJson.optInt("USER_ID", 0));
				comment.setCommentId(commentJson.optInt("ID", 0));
				comment.setText(commentJson.optString("CONTENT"));
				comment.setType(commentJson.optInt("TYPE", 0));
				comment.setTimestamp(commentJson.optLong("TS"));
				comment.setScore(commentJson.optInt("SCORE", -1));
				result.addComment(comment);


			}
			result.setHasMoreComments(postJson.getBoolean("COMMENTS_MORE"));
		}

		return result;
	}
	
	
	/**
	 * Fetches several posts in one request, sends the ids as a JSON array string, and returns the
	 * posts keyed by id. An id the server does not return is simply absent from the table. If two
	 * entries share an id, the later one replaces the earlier. Each post is also saved with
	 * PostHelper.writePostJson, and failures are only logged.
	 */
	public static Hashtable<Integer, Post> getPostsByIds(ArrayList<Integer> ids) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + postApiPath + "query2/list_by_ids";
		
		JSONArray idArray = new JSONArray();
		for (Integer id : ids)   idArray.put(id);
		
		Hashtable params = new Hashtable();
		params.put("ids", idArray.toString());
		params.put("debug", 1);
		Hashtable signedParams = signParams(params);
		JSONObject object = httpPostForm(url, signedParams);
		checkResult(object);
		
		JSONArray list = getDataArray(object);
		Hashtable<Integer, Post> result = new Hashtable<Integer, Post>();
		try {
			for (int i=0; i<list.length(); i++) {
				JSONObject postJson = list.getJSONObject(i);
				Post post = parsePost(postJson);
				result.put(post.getId(), post);

				try {
					PostHelper.writePostJson(post);
				} catch (PostHelperException e) {
					Logger.error("KDPostAPI", "error save post offline", e);
				}
			}

			return result;
		} catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}
		
	}

	/**
	 * Publishes the post as its toJson text. On success it writes the server-assigned ID into the
	 * post and returns it. For example, data {"ID": 812} sets the post's id to 812 and returns
	 * 812.
	 */
	public static int publishPost(Post post, String authToken) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + postApiPath + "publish2";
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		try {
			params.put("post", post.toJson().toString());
			params.put("login_token", authToken);
		} catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}

		addCommonParams(params);

		Hashtable<String, String> signedParams = signParams(params);
		JSONObject object = httpPostForm(url,  signedParams);
		checkResult(object);

		JSONObject data = getDataObject(object);
		if (data==null)  throw new ApiErrors.ApiException3("Error getting server prepay id from wechat");
		int id = 0;
		try {
			id = data.getInt("ID");
			post.setId(id);
		} catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}

		return id;
	}
	
	/**
	 * Delegates to getCommentsOfType with type -1, which is sent to the server unchanged.
	 */
	public static boolean getComments(int postId, int startIdx, ArrayList<Comment> comments) throws ApiErrors.ApiException2 {
		return getCommentsOfType(postId, startIdx, comments, -1);
	}
	
	/**
	 * Fetches a page of a post's comments of the given type, appends them to comments and returns
	 * COMMENTS_MORE. Unlike the comments parsed in parsePost, here POST_ID, ID, USER_ID and TS are
	 * required. Reply fields are not read, and the reply-to id is set to 0. No login_token is
	 * sent.
	 */
	public static boolean getCommentsOfType(int postId, int startIdx, ArrayList<Comment> comments, int type) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + postApiPath + "comments2/query";
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("post_id", postId);
		params.put("start_idx", startIdx);
		params.put("type", type);
		addCommonParams(params);
		
		Hashtable signedParams = signParams(params);
		JSONObject object = httpPostForm(url, signedParams);
		
		checkResult(object);
		
		JSONObject data = getDataObject(object);
		try {
			JSONArray commentsArray = data.getJSONArray("COMMENTS_LIST");
			boolean hasMore = data.getBoolean("COMMENTS_MORE");
			for (int i=0; i<commentsArray.length(); i++) {
				JSONObject json = commentsArray.getJSONObject(i);
				Comment comment = new Comment();
				comment.setPostId(json.getInt("POST_ID"));
				comment.setCommentId(json.getInt("ID"));
				comment.setText(json.optString("CONTENT", ""));
				comment.setPosterId(json.getInt("USER_ID"));
				comment.setPosterNickname(json.optString("USER_NICK", ""));
				comment.setPosterAvatar(json.optString("USER_AVATAR", ""));
				comment.setTimestamp(json.getLong("TS"));
				comment.setType(json.optInt("TYPE", 0));
				comment.setScore(json.optInt("SCORE", -1));
				comment.setReplyToCommentId(0);
				comments.add(comment);
			}
			return hasMore;
		} catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}
			
	}

	/**
	 * Same comment parsing as getCommentsOfType, but addressed by post key. It sends login_token
	 * when a user is logged in and returns the results as a CommentPage. If data has POST_UPDATE,
	 * that object must contain IS_LIKE, PAGE_VIEW, NUM_LIKES and NUM_COMMENTS, or the whole call
	 * fails with ApiException3. Without POST_UPDATE, this method sets neither totalCount nor
	 * pageNumber.
	 */
	public static CommentPage getCommentPage(String postKey, int startIdx, int type) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + postApiPath + "comments2/query2";
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("post_key", postKey);
		params.put("start_idx", startIdx);
		params.put("type", type);
		if (AppContext.getInstance().getUser()!=null) {
			params.put("login_token", AppContext.getInstance().getUser().getLoginToken());
		}
		addCommonParams(params);

		Hashtable signedParams = signParams(params);
		JSONObject object = httpPostForm(url, signedParams);

		checkResult(object);

		CommentPage page=new CommentPage();
		JSONObject data = getDataObject(object);
		try {
			ArrayList<Comment> comments = new ArrayList<>();
			JSONArray commentsArray = data.getJSONArray("COMMENTS_LIST");
			boolean hasMore = data.getBoolean("COMMENTS_MORE");
			for (int i = 0; i < commentsArray.length(); i++) {
				JSONObject json = commentsArray.getJSONObject(i);
				Comment comment = new Comment();
				comment.setPostId(json.getInt("POST_ID"));
				comment.setCommentId(json.getInt("ID"));
				comment.setText(json.optString("CONTENT", ""));
				comment.setPosterId(json.getInt("USER_ID"));
				comment.setPosterNickname(json.optString("USER_NICK", ""));
				comment.setPosterAvatar(json.optString("USER_AVATAR", ""));
				comment.setTimestamp(json.getLong("TS"));
				comment.setType(json.optInt("TYPE", 0));
				comment.setScore(json.optInt("SCORE", -1));
				comment.setReplyToCommentId(0);
				comments.add(comment);
			}

			page.comments = comments;
			page.hasMore = hasMore;

			if (data.has("POST_UPDATE")) {
				JSONObject post = data.getJSONObject("POST_UPDATE");

				int isLike = post.getInt("IS_LIKE");
				int pageView = post.getInt("PAGE_VIEW");
				page.totalCount = post.getInt("NUM_LIKES");
				page.pageNumber = post.getInt("NUM_COMMENTS");
			}
			return page;
		} catch (JSONException e) {
			throw new ApiErrors.ApiException3(e);
		}

	}

}
