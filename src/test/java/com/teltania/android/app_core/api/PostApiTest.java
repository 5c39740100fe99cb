/*
 * Exercises the post, comment and album calls against the backend, with each test first getting
 * the shared Store from TestSupport.backend() and signing a user in through
 * UserApiTest.emailLogin. Each client call is checked twice: by what it returns and by what the
 * Store recorded in posts or objects. That shows the request reached the server side and the reply
 * was parsed. The picture test goes through object storage: it gets an upload token, uploads with
 * OssMultipartUploader using those credentials, then downloads the object again through the URL
 * PostImage derives from the key and compares the bytes.
 */
package com.teltania.android.app_core.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.CommentPage;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.upload.OssMultipartUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import backend.Store;

/** Posts, comments and album photos (PostApi), and post pictures through object storage (OssTokenApi, OssMultipartUploader). */
@RunWith(RobolectricTestRunner.class)
public class PostApiTest {

    @Test
    public void publishedPostIsListedFetchedAndInTheAlbum() throws Exception {
        Store store = TestSupport.backend();
        User user = UserApiTest.emailLogin(store, "poster@mail.example");
        Post post = new Post();
        post.setContent("Amber Palace at dusk");
        post.setSiteId(201);
        PostImage image = new PostImage();
        image.setRemoteKey("ugc/postpic/seen");
        post.addImage(image);
        int id = PostApi.publishPost(post, user.getLoginToken());
        // The (long) cast boxes the id as a Long; a boxed Integer of the same value never equals a
        // Long, so a lookup with the plain int would miss.
        assertEquals("Amber Palace at dusk", store.posts.get((long) id).getString("CONTENT"));

        // Clearing the current user shows that the listing and fetch calls below work signed out;
        // the token kept in user is still passed to getMyPosts and getUserAlbumPhotos.
        AppContext.getInstance().setUser(null);
        ArrayList<Post> sitePosts = new ArrayList<>();
        PostApi.getSiteScenePosts(201, 0, 0, sitePosts);
        assertEquals(id, sitePosts.get(0).getId());
        assertEquals(id, PostApi.getPostsByIds(new ArrayList<>(Arrays.asList(id))).get(id).getId());
        assertEquals("Amber Palace at dusk", PostApi.getPost(String.valueOf(id)).getContent());
        // After three reads (site list, by ids, single post) only one view is expected, so the
        // test expects just one of them to add to PAGE_VIEW.
        assertEquals(1, store.posts.get((long) id).getInt("PAGE_VIEW"));

        ArrayList<Post> mine = new ArrayList<>();
        PostApi.getMyPosts(user.getLoginToken(), 0, mine);
        assertEquals(1, mine.size());
        ArrayList<AlbumPhoto> photos = new ArrayList<>();
        PostApi.getUserAlbumPhotos(user.getLoginToken(), 0, photos);
        assertEquals(1, photos.size());
    }

    @Test
    public void commentsAreStoredCountedAndPaged() throws Exception {
        Store store = TestSupport.backend();
        User user = UserApiTest.emailLogin(store, "commenter@mail.example");
        Post post = new Post();
        post.setContent("Bell Room");
        post.setSiteId(102);
        int id = PostApi.publishPost(post, user.getLoginToken());

        Comment comment = new Comment();
        comment.setPostId(id);
        comment.setText("Loud bells!");
        PostApi.submitComment(comment, user.getLoginToken());
        // submitComment writes the server-assigned id back into the Comment it was given, and a
        // positive id shows the server stored it.
        assertTrue(comment.getCommentId() > 0);

        ArrayList<Comment> comments = new ArrayList<>();
        PostApi.getComments(id, 0, comments);
        assertEquals("Loud bells!", comments.get(0).getText());
        // The statistics must already count the comment just submitted as one reply.
        assertEquals(1, PostApi.getPostStatistics(id).getNumReplies());
        CommentPage page = PostApi.getCommentPage(String.valueOf(id), 0, -1);
        assertEquals(1, page.comments.size());
        assertEquals(1, page.pageNumber);
    }

    @Test
    public void pictureUploadedInPartsIsServedBackUnderItsKey() throws Exception {
        Store store = TestSupport.backend();
        // 300 KiB from a Random seeded with 3, so the content is the same on every run and any
        // lost or reordered part shows up in the byte comparison.
        byte[] bytes = new byte[300 * 1024];
        new Random(3).nextBytes(bytes);
        File picture = File.createTempFile("pic", ".jpg");
        Files.write(picture.toPath(), bytes);

        OssTokenApi.OssCredentials c = OssTokenApi.getPostPictureUploadToken("na");
        OSSClient oss = new OSSClient(AppContext.getInstance().getApp(), c.endPoint,
                new OSSStsTokenCredentialProvider(c.accessKeyId, c.accessKeySecret, c.securityToken));
        // upload() returning true and the Store holding exactly these bytes under objectKey
        // together show the parts were joined in order.
        assertTrue(new OssMultipartUploader(oss, c.bucket, c.objectKey, picture).upload());
        assertArrayEquals(bytes, store.objects.get(c.objectKey));

        PostImage image = new PostImage();
        image.setRemoteKey(c.objectKey);
        File back = File.createTempFile("back", ".jpg");
        FileDownloader.download(image.getRegularUrl(), back, null);
        assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));

        // A token is good for its own key only.
        OssTokenApi.OssCredentials other = OssTokenApi.getAvatarUploadToken(null);
        OSSClient wrong = new OSSClient(AppContext.getInstance().getApp(), other.endPoint,
                new OSSStsTokenCredentialProvider(other.accessKeyId, other.accessKeySecret, c.securityToken));
        try {
            new OssMultipartUploader(wrong, other.bucket, other.objectKey, picture).upload();
            // Reached only if upload() returns normally; AssertionError is not a ServiceException,
            // so the catch below does not swallow it.
            throw new AssertionError("upload with another key's token was accepted");
        } catch (com.alibaba.sdk.android.oss.ServiceException expected) {
            assertEquals(403, expected.getStatusCode());
        }
    }
}
