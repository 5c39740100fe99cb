/*
 * Installs a downloaded site package as a WorkManager job. doWork reads the zip path from the
 * LOCAL_URI input and unpacks it into a new cache folder. It then reads scene/install.json to find
 * the stored site, refreshes the site meta, and builds the scene list and the optional site map
 * pictures. Finally it moves their files into the site's folder. Failures before the move delete
 * the temporary folder where one exists, call reportFailure and return failure, while missing or
 * misplaced resource files during the move are only logged and reported as issue events.
 * reportFailure and reportSuccess each queue a user event and touch the stored download state only
 * when the site's extra info holds this worker's id.
 */
package com.teltania.android.app_core.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.api.ApiErrors.NotModifiedException;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.site.model.SiteMapPic;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.filter.WavFormatException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SitePackageWorker extends Worker {

	public SitePackageWorker(Context context, WorkerParameters params) {
		super(context, params);
	}


	@Override
	public ListenableWorker.Result doWork() {
		Logger.debug("SitePackageWorker", "start work, thread:"+Thread.currentThread().getName()+","+Thread.currentThread().getId());
		
		Data data = getInputData();
		// The input must carry a URI string under LOCAL_URI; only its path part is used to locate
		// the zip.
		String localUrl = data.getString("LOCAL_URI");
		Uri localUri = Uri.parse(localUrl);
		Logger.debug("SitePackageWorker", "download file path:"+localUri.getPath());
		
		File downloadedFile = new File(localUri.getPath());
		// A missing or non-regular file fails at once with site id 0, since no site is known yet.
		if (downloadedFile.exists()==false || downloadedFile.isFile()==false) {
			//Failed in finding the downloaded file
			Logger.debug("SitePackageWorker", "download file does not exist:"+downloadedFile.toString());
			reportFailure(0,"download package file does not exist");
			return ListenableWorker.Result.failure();
		}
		
		File downloadDir = null;
		// Draws random UUID folder names under DOWNLOAD in the external cache root until the name
		// is unused, so this run unpacks into a folder of its own.
		do {
			downloadDir = new File(PostFiles.getExternalCacheRoot(), "DOWNLOAD/"+UUID.randomUUID().toString());
		} while(downloadDir.exists());
		
		//Unzip package
		Logger.debug("SitePackageWorker", "Unzip file to folder:"+downloadDir.getAbsolutePath());
		try {
			// unzip creates the target folder itself, so it is not made here.
			unzip(downloadedFile.getAbsolutePath(), downloadDir.getAbsolutePath());
			Logger.debug("SitePackageWorker", "unzip succeeded, delete zip file:"+downloadedFile.getAbsolutePath());
		} catch (IOException e) {
			Logger.error("SitePackageWorker", "Error unzip package file", e);
			// A partial unpack is removed before the failure is reported.
			FileUtils.deleteDir(downloadDir);

			//Failed to unzip package.
			reportFailure(0,"fail to unzip pkg file:"+e);
			return ListenableWorker.Result.failure();
		} finally {
			// The zip is deleted whether or not unpacking succeeded, so a failed package has to be
			// downloaded again to retry.
			downloadedFile.delete();
		}

		//Process install.json
		Site site = null;
		JSONObject json = null;
		
		// All package content sits under the scene subfolder; install.json there names the site by
		// its guid and lists the scenes.
		File installJsonFile = new File(downloadDir, "scene"+File.separator+"install.json");
		Logger.debug("SitePackageWorker", "Process install.json, "+installJsonFile.getAbsolutePath());

		// A missing install.json is only logged here; json stays null and the check below turns
		// that into a failure.
		if (installJsonFile.isFile()==false || installJsonFile.exists()==false) {
			Logger.warn("SitePackageWorker", "Scene installation file doens't exists."+installJsonFile.getAbsolutePath());
		} else {
			try {
				//Read install.json
				InputStream is = Crypto.openInputStream(installJsonFile);
				// The file is opened through Crypto.openInputStream, as the zip is, and copied
				// into memory in 10240-byte chunks; the input is closed even if a read fails.
				ByteArrayOutputStream os=new ByteArrayOutputStream();
				byte[] data1=new byte[10240];
				try {
					int len= is.read(data1);
					while (len!=-1)
					{
					    os.write(data1,0,len);
					    len=is.read(data1);
					}
				} finally {
					is.close();
				}
				os.flush();
				os.close();
				// Decodes the bytes with the platform default charset.
				String json1 = new String(os.toByteArray());

				if (TextUtils.isEmpty(json1)) {
					Logger.warn("SitePackageWorker", "Empty package installion json: "+installJsonFile.getAbsolutePath());
				} else {
					try {
						json = new JSONObject(json1);
						Logger.debug("SitePackageWorker", "install.json:"+json1);
						// A missing guid throws JSONException and leaves site null; if
						// SiteDao.getSite returns null for the guid, site stays null as well.
						int guid = json.getInt("guid");
						site = SiteDao.getSite(guid);
					} catch (JSONException e) {
						Logger.error("SitePackageWorker", "Error processing site installation json, make sure the format is right.",e);
					}
				}
			} catch (IOException|RuntimeException e) {
				// Read and runtime errors are swallowed with a warning; json may already be set at
				// that point, but site then stays null, so the check below still fails.
				Logger.warn("SitePackageWorker", "Error reading install.json: "+installJsonFile.getAbsolutePath());
			}
		}
		

		// Both are needed: json supplies the scene paths, and site supplies the id and the
		// destination folder.
		if (json==null||site==null) {
			Logger.debug("SitePackageWorker", "error processing install.json");
			
			FileUtils.deleteDir(downloadDir);
			reportFailure(0,"fail to get site info from install.json");
			return ListenableWorker.Result.failure();
		}

		//Update site meta to latest version
		try {
			// Asks the server for newer meta using the stored sync tag. On NotModifiedException
			// the stored site object is kept unchanged, and any other ApiException fails the
			// install under the site's id.
			site = SiteApi.loadSiteMeta(site.getSiteId(), site.getSyncTag());
		} catch (NotModifiedException err) {
			//Site meta unchanged
			Logger.debug("SitePackageWorker", "site meta 304, already latest version");
		} catch (ApiException err) {
			Logger.error("SitePackageWorker", "error retrieving site meta", err);
			FileUtils.deleteDir(downloadDir);

			reportFailure(site.getSiteId(), "fail to update site meta:" + err.toString());
			return ListenableWorker.Result.failure();
		}

		//Process install.json
		ArrayList<Scene> scenes = new ArrayList<Scene>();
		Hashtable<Integer, Scene> sceneMap = new Hashtable<Integer, Scene>();
		try {
			Scene scene = new Scene();
			// The package's own top-level audio and image become scene 0. Each scene stores the
			// site id in its type field, the audio path in region and the image path in address.
			scene.setId(0);//Set main scene id to 0
			scene.setType(site.getSiteId());
			String audioPath = json.getString("audio");
			File audioFile = new File(downloadDir, "scene"+File.separator+audioPath);
			// If the audio file is not at the given path, its file name is prefixed with the site
			// id and that path is used without a further check; for site 42, audio/main.mp3
			// becomes audio/42_main.mp3. A path with no slash, a slash only at the start, or a
			// trailing slash is kept as is.
			if (audioFile.exists()&& audioFile.isFile()) {
				scene.setRegion(audioPath);
			} else {
				int sep = audioPath.lastIndexOf("/");
				if (sep>0 && sep<audioPath.length()-1) {
					String dir = audioPath.substring(0, sep+1);
					String filename = audioPath.substring(sep+1);
					audioPath = dir+site.getSiteId()+"_"+filename;
				}
				scene.setRegion(audioPath);
			}


			String imgPath = json.getString("img");
			File imgFile = new File(downloadDir, "scene"+File.separator+imgPath);
			// Same fallback as for the audio: a missing image is looked for under a
			// site-id-prefixed file name.
			if (imgFile.exists()&&imgFile.isFile()) {
				scene.setAddress(imgPath);
			} else {
				int sep = imgPath.lastIndexOf("/");
				if (sep>0&&sep<imgPath.length()-1) {
					String dir = imgPath.substring(0, sep+1);
					String filename = imgPath.substring(sep+1);
					imgPath = dir+site.getSiteId()+"_"+filename;
				}
				scene.setAddress(imgPath);
			}
			scenes.add(scene);
			sceneMap.put(scene.getId(), scene);
			
			// Each sublist entry becomes a scene with its subid and its audio and img paths taken
			// verbatim, with no existence check or renaming. A missing sublist, subid, audio or
			// img key throws JSONException and fails the install.
			JSONArray jarray = json.getJSONArray("sublist");
			for (int i=0; i<jarray.length(); i++){
				JSONObject scene_ = (JSONObject)jarray.get(i);
				scene = new Scene();
				scene.setId(scene_.getInt("subid"));
				scene.setType(site.getSiteId());
				scene.setRegion(scene_.getString("audio"));
				scene.setAddress(scene_.getString("img"));
				
				scenes.add(scene);
				sceneMap.put(scene.getId(), scene);
			}
			Logger.debug("SitePackageWorker", "Scene list loaded from installation JSON, total scene to be added:"+scenes.size());
		} catch (JSONException e) {
			Logger.error("SitePackageWorker", "Fail extracting scene from install.json", e);
			FileUtils.deleteDir(downloadDir);
			reportFailure(site.getSiteId(), "error extracting scene from install.json:" + e.toString());
			return ListenableWorker.Result.failure();
		}
		
		//Verify scene map files
		File sceneMapDir = new File(downloadDir, "scene"+File.separator+"sitemap");
		ArrayList<SiteMapPic> sceneMapPics = new ArrayList<SiteMapPic>();
		File sceneMapFile = new File(downloadDir, "scene"+File.separator+"sitemap.json");
		// sitemap.json is optional; if it is absent, empty or unreadable, the install goes on with
		// no site map pictures.
		if (sceneMapFile.exists()&&sceneMapFile.isFile()) {
			//Process
			try {
				String jsonStr = FileUtils.readText(sceneMapFile);
				Logger.debug("SitePackageWorker", "sitemap.json:"+jsonStr);
				if (!TextUtils.isEmpty(jsonStr)) {
					JSONArray json1 = new JSONArray(jsonStr);
					for (int i=0; i<json1.length(); i++) {
						JSONObject json_sceneMapPic = json1.getJSONObject(i);
						if (json_sceneMapPic!=null) {
							String imgPath = json_sceneMapPic.getString("img");
							File imgFile = new File(sceneMapDir, imgPath);
							if (imgFile.exists()&&imgFile.isFile()) {
								//do nothing
							} else {
								// A picture not found at its img path under scene/sitemap is tried
								// again with everything up to the first slash dropped. Failing
								// that, every slash becomes an underscore, used unchecked. For
								// example, maps/a/b.png tries maps/a/b.png, then a/b.png, then
								// settles on maps_a_b.png.
								int sep = imgPath.indexOf("/");
								String filename = imgPath;
								if (sep>0) {
									filename = imgPath.substring(sep+1);
								}
								File altFile = new File(sceneMapDir, filename);
								if (altFile.exists()&&altFile.isFile()) {
									imgPath = filename;
								} else {
									imgPath = imgPath.replace("/", "_");
								}
							}
							SiteMapPic sceneMapPic = new SiteMapPic();
							sceneMapPic.setPath(imgPath);
							// The entry's idx value is kept in the width field, and it is later
							// sent as the issue target when the picture file is missing.
							sceneMapPic.setWidth(json_sceneMapPic.getInt("idx"));
							sceneMapPics.add(sceneMapPic);
							Logger.debug("SitePackageWorker", "scene map pic found:" + sceneMapPic.getPath());
						}
					}
				}
			} catch (Exception e) {
				// An unreadable sitemap.json is ignored
			}
		}
		
		File siteDir = ResourcePaths.getSiteDir(site);
		
		// The site's existing files are deleted before the new ones are moved in, and the folder
		// is recreated if it no longer exists afterwards.
		ResourcePaths.deleteSiteFiles(site);

		if (!siteDir.exists()) {
			siteDir.mkdirs();
		}
		
		File destSceneDir = new File(siteDir, "scene");
		if (!destSceneDir.exists()) {
			destSceneDir.mkdirs();
		}
		// For each scene, the image file and then the audio file are moved into siteDir/scene at
		// the same relative path. A missing file is reported as a report_issue event with the site
		// and scene id and skipped, and the install still succeeds.
		for (Scene scene: scenes) {
			File sceneFile = new File(downloadDir, "scene"+File.separator+scene.getAddress());
			if (!sceneFile.exists()||!sceneFile.isFile()) {
				//Process miss pic file, report error to backend
				Logger.warn("SitePackageWorker", "site package miss scene pic file, scene: " + scene.getId() + ",file:"+sceneFile.getAbsolutePath());
				UserEvent event = new UserEvent();
				event.setEventName("report_issue");
				event.setTarget("missing_pkg_scene_pic_resource");
				event.setTarget2(site.getSiteId());
				event.setTarget3(scene.getId());

				UserEventManager.getInstance().addEvent(event);
			} else {
				File dest = new File(destSceneDir, scene.getAddress());
				// Both the source and the destination must resolve inside their folders; a path
				// such as ../x that leaves either one is skipped with a warning only.
				if (!isInside(downloadDir, sceneFile) || !isInside(destSceneDir, dest)) {
					Logger.warn("SitePackageWorker", "scene pic path outside package folder, scene: " + scene.getId() + ",file:"+scene.getAddress());
				} else {
					// Relative paths may contain subfolders, so the destination's parent is
					// created first.
					if (!dest.getParentFile().exists()){
						dest.getParentFile().mkdirs();
					}
					try {
						// A failed move is only logged; the scene stays in the list later passed
						// to reportSuccess.
						FileUtils.moveFile(sceneFile, dest);
					} catch (WavFormatException e) {
						Logger.error("SitePackageWorker", "error moving scene pic", e);
					}
					Logger.debug("SitePackageWorker", "check scene pic existence pass:"+sceneFile.getAbsolutePath());
				}
			}
			
			// Same handling as the image, using the audio path held in region.
			File sceneAudioFile = new File(downloadDir, "scene"+File.separator+scene.getRegion());
			if (!sceneAudioFile.exists()||!sceneAudioFile.isFile()) {
				//Process miss audio file, report error to backend
				Logger.warn("SitePackageWorker", "site package miss scene audio file, scene: "+scene.getId()+",file:"+sceneAudioFile.getAbsolutePath());
				UserEvent event = new UserEvent();
				event.setEventName("report_issue");
				event.setTarget("missing_pkg_scene_audio_resource");
				event.setTarget2(site.getSiteId());
				event.setTarget3(scene.getId());

				UserEventManager.getInstance().addEvent(event);
			} else {
				File dest = new File(destSceneDir, scene.getRegion());
				if (!isInside(downloadDir, sceneAudioFile) || !isInside(destSceneDir, dest)) {
					Logger.warn("SitePackageWorker", "scene audio path outside package folder, scene: " + scene.getId() + ",file:"+scene.getRegion());
				} else {
					if (!dest.getParentFile().exists()) {
						dest.getParentFile().mkdirs();
					}
					try {
						FileUtils.moveFile(sceneAudioFile, dest);
					} catch (WavFormatException e) {
						Logger.error("SitePackageWorker", "error moving scene audio", e);
					}
					
					Logger.debug("SitePackageWorker", "check scene audio existence pass:"+sceneAudioFile.getAbsolutePath());
				}
			}
		}
		
		
				
		//Copy scene map files (only those specified in json)
		File destSceneMapDir = new File(destSceneDir, "sitemap");
		if (!destSceneMapDir.exists()) {
			destSceneMapDir.mkdirs();
		}
		// Only the pictures listed in sitemap.json are moved, into siteDir/scene/sitemap; a
		// missing file's event carries the picture's idx value as its third target.
		for (SiteMapPic sceneMapPic: sceneMapPics) {
			File sceneMapPicFile = new File(sceneMapDir, sceneMapPic.getPath());
			if (!sceneMapPicFile.exists()||!sceneMapPicFile.isFile()) {
				//Process miss pic file, report error to backend
				Logger.warn("SitePackageWorker", "site package miss site map pic file, file:"+sceneMapPicFile.getAbsolutePath());
				UserEvent event = new UserEvent();
				event.setEventName("report_issue");
				event.setTarget("missing_pkg_map_pic_resource");
				event.setTarget2(site.getSiteId());
				event.setTarget3(sceneMapPic.getWidth());

				UserEventManager.getInstance().addEvent(event);
			} else {
				File dest = new File(destSceneMapDir, sceneMapPic.getPath());
				// Containment is checked against the two sitemap folders rather than the package
				// root.
				if (!isInside(sceneMapDir, sceneMapPicFile) || !isInside(destSceneMapDir, dest)) {
					Logger.warn("SitePackageWorker", "site map pic path outside package folder, file:"+sceneMapPic.getPath());
				} else {
					if (!dest.getParentFile().exists()) {
						dest.getParentFile().mkdirs();
					}
					try {
						FileUtils.moveFile(sceneMapPicFile, dest);
					} catch (WavFormatException e) {
						Logger.error("SitePackageWorker", "error moving site map pic", e);
					}
					
					Logger.debug("SitePackageWorker", "check site map pic existence pass:"+sceneMapPicFile.getAbsolutePath());
				}
			}
		}
		
		
		// Anything not moved, such as files no JSON lists, is discarded with the temporary folder.
		FileUtils.deleteDir(downloadDir);
		
		Logger.debug("SitePackageWorker", "Site package successfully downloaded and installed." );
		// Success is reported with the full scene list from install.json, including scenes whose
		// files were missing.
		reportSuccess(site.getSiteId(), siteDir.getAbsolutePath(), scenes, sceneMapPics);

		return ListenableWorker.Result.success();
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. Appending the separator stops a
	 * sibling such as /a/bc from matching the folder /a/b. The folder itself does not count as
	 * inside, and an IOException while resolving counts as outside.
	 */
	private static boolean isInside(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Clears the stored download state only when the site's extra info equals this worker's id, so
	 * a worker that is not the one recorded for the site leaves it alone. A download_fail event
	 * with the site id and error text is queued either way.
	 */
	void reportFailure(int siteId, String error) {
		Site site = SiteDao.getSite(siteId);
		if (site!=null && site.getExtraInfo().equals(this.getId().toString())) {
			//Reset download information
			SiteDao.clearSiteDownload(site.getSiteId());
		}

		UserEvent event = new UserEvent();
		event.setEventName("download_fail");
		event.setTarget(siteId);
		event.setTarget3(error);

		UserEventManager.getInstance().addEvent(event);
	}

	/**
	 * Applies the same worker-id check before SiteDao.finishDownload stores the path, scenes and
	 * maps, and before null scenes are passed to the dispatcher for the site. A download_ok event
	 * is queued in either case.
	 */
	void reportSuccess(int siteId, String path, ArrayList<Scene> scenes, ArrayList<SiteMapPic> maps) {
		Site site = SiteDao.getSite(siteId);
		if (site!=null && site.getExtraInfo().equals(this.getId().toString())) {
			//Update download information
			SiteDao.finishDownload(siteId, path, scenes, maps);
			AppContext.getInstance().getDispatcher().putScenes(siteId, null);
		}

		UserEvent event = new UserEvent();
		event.setEventName("download_ok");
		event.setTarget(siteId);
		UserEventManager.getInstance().addEvent(event);
	}

	/**
	 * Extracts every zip entry under location, reading the archive through Crypto.openInputStream.
	 */
	void unzip(String zipFile, String location) throws IOException {
		//Let's have 10kb blocks
		final int kRelocSizeBlock = 10240;
		
		byte[] buffer = new byte[kRelocSizeBlock];
		// The trailing slash makes location plus entry name a path inside the folder;
		// canonicalLocation ends with the separator for the same prefix test isInside uses.
		if (!location.endsWith("/"))
			location += "/";
		File f = new File(location);
		if (!f.isDirectory()) {
			f.mkdirs();
		}
		String canonicalLocation = f.getCanonicalPath() + File.separator;
		
		InputStream inputStream = Crypto.openInputStream(new File(zipFile));
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream, kRelocSizeBlock));
		
		try {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				
				// Create file
				String sNewFilePath = location + ze.getName();
				// An entry whose canonical path leaves the folder, such as ../outside.txt, is
				// skipped rather than written.
				File newFile = new File(sNewFilePath);
				// Skip entries that would be written outside the target folder
				if (!newFile.getCanonicalPath().startsWith(canonicalLocation)) {
					continue;
				}
				if (ze.isDirectory()) {
					if (!newFile.isDirectory())
						newFile.mkdirs();
				} else {
					// Parents are created for file entries too, since a zip need not list
					// directory entries before their files.
					File parentDir = newFile.getParentFile();
					if (parentDir != null && !parentDir.isDirectory()) {
						parentDir.mkdirs();
					}
					
					FileOutputStream fileoutputstream;
					// An existing file at the same path is overwritten, so a later duplicate entry
					// wins.
					fileoutputstream = new FileOutputStream(newFile, false);
					BufferedOutputStream bos = new BufferedOutputStream(fileoutputstream, kRelocSizeBlock);
					try {
						int size;
						// read returns -1 at the end of the current entry, not of the whole
						// archive.
						while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, size);
						}
						zin.closeEntry();
						bos.flush();
					} finally {
						bos.close();
					}
				}
			}
		} finally {
			// Closing zin also closes the buffered and Crypto streams beneath it.
			zin.close();
		}
	}

}
