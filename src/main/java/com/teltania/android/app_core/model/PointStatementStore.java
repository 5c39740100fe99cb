/*
 * Keeps point records that are waiting for upload, both as encrypted JSON files in per-user
 * subdirectories of the internal data directory and as an in-memory list loaded once, when the
 * singleton is first built. saveStatement and deleteStatement update the files, the list and a
 * per-user cache of point totals together. getPendingPoints fills that cache lazily, and the other
 * methods adjust it in place only for users already cached. enqueueUploadWork hands the pending
 * set to a WorkManager job.
 */
package com.teltania.android.app_core.model;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.worker.LocalPointStatementUploadWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * 管理本地待同步的点数数据
 */
public class PointStatementStore {
	/**
	 * In-memory mirror of the record files; getPendingStatements hands out copies of it, never the
	 * list itself.
	 */
	private ArrayList<PointStatement> pendingStatements;
	//userid->pendingPoints
	private Hashtable<Integer, Integer> pendingPointsByUser = new Hashtable<Integer, Integer>();

	private static PointStatementStore instance;
	public static synchronized PointStatementStore getInstance() {
		if (instance == null) {
			instance = new PointStatementStore();
		}
		return instance;
	}
	/**
	 * The files are read only here, so later changes must go through saveStatement and
	 * deleteStatement to stay in step with the list.
	 */
	private PointStatementStore() {
		pendingStatements = loadAllStatements();
		Logger.debug("PointStatementList", "" + pendingStatements.size() + " local pending point statement found.");
	}

	/**
	 * Returns the cached total, or on a miss sums the user's records from the list and caches the
	 * result. For example, records of 30 and 20 for user 5 give 50. A user with no records caches
	 * and returns 0.
	 */
	private synchronized int getPendingPoints(int userId) {
		if (pendingPointsByUser.containsKey(userId)) {
			return pendingPointsByUser.get(userId);
		}
		loadStatementsForUser(userId);
		Integer pointsInteger = pendingPointsByUser.get(userId);
		return pointsInteger != null ? pointsInteger : 0;
	}
	/**
	 * Not synchronized itself, but only reached from synchronized callers. Overwrites the user's
	 * cached total and returns a new list, so a caller may delete records while iterating it.
	 */
	private ArrayList<PointStatement> loadStatementsForUser(int userId) {
		ArrayList<PointStatement> statements = new ArrayList<PointStatement>();
		int pendingPoints = 0;
		for (PointStatement statement: pendingStatements) {
			if (statement.getUserId() == userId) {
				statements.add(statement);
				pendingPoints += statement.getPoints();
			}
		}
		pendingPointsByUser.put(userId, pendingPoints);
		return statements;
	}

	/**
	 * Each file is decrypted and then parsed; a file that fails either step is logged and skipped,
	 * so one bad file does not stop the rest from loading.
	 */
	private synchronized ArrayList<PointStatement> readStatementsFromDir(File pointStatementDir) {
		ArrayList<PointStatement> statements = new ArrayList<PointStatement>();
		if (!pointStatementDir.exists() || !pointStatementDir.isDirectory()) {
			return statements;
		}
		for(File file : pointStatementDir.listFiles()) {
			if (file.isFile() && file.exists()) {
				try {
					String pointStatementJsonString = Crypto.decrypt("", FileUtils.readText(file));
					statements.add(PointStatement.fromJson(new JSONObject(pointStatementJsonString)));
				} catch (Exception e) {
					Logger.error("PointStatementList", "error deserialize point statement item", e);
				}
			}
		}
		return statements;
	}
	/**
	 * Only subdirectories of the data directory are scanned, and the records of every user end up
	 * in one list.
	 */
	private ArrayList<PointStatement> loadAllStatements() {
		ArrayList<PointStatement> statements = new ArrayList<PointStatement>();
		File pointStatementsDir = ResourcePaths.getInternalDataDir();
		if (!pointStatementsDir.exists() || !pointStatementsDir.isDirectory()) {
			return statements;
		}
		for (File file: pointStatementsDir.listFiles()) {
			if (file.isDirectory()) {
				statements.addAll(readStatementsFromDir(file));
			}
		}
		return statements;
	}
	/**
	 * Hex of the user id plus a fixed offset: user 0 gives "b3bd2" and user 9 gives "b3bdb".
	 */
	private String getUserDirName(int userId) {
		return Integer.toHexString(userId + 736210);
	}
	/**
	 * Returns true once the file is written and the record is added to the list. On any exception
	 * it logs and returns false, leaving the list and cache untouched.
	 */
	public synchronized boolean saveStatement(PointStatement statement) {
		File dir = new File(ResourcePaths.getInternalDataDir(), getUserDirName(statement.getUserId()));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(dir, statement.getFileName());
		FileOutputStream os = null;
		try {
			String pointStatementJsonString = statement.toJson().toString();
			pointStatementJsonString = Crypto.encrypt("", pointStatementJsonString);
			os = new FileOutputStream(file);
			os.write(pointStatementJsonString.getBytes());
			os.close();

			// Only totals already cached are adjusted; an uncached user's total is summed later
			// from the list, which then includes this record.
			if (pendingPointsByUser.containsKey(statement.getUserId())) {
				int points = pendingPointsByUser.get(statement.getUserId());
				pendingPointsByUser.put(statement.getUserId(), points + statement.getPoints());
			}
			pendingStatements.add(statement);
			return true;
		} catch (Exception e) {
			Logger.error("PointStatementList", "error serializing point statement item", e);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Logger.error("PointStatementList", "error closing folder", e);
			}
		}
		return false;
	}
	/**
	 * Finds the file by recomputing the directory and name from the record's current user id and
	 * fields, so it must run before either changes. If no such file exists, nothing at all
	 * changes. A failed file delete is logged, but the in-memory removal still goes ahead.
	 */
	public synchronized void deleteStatement(PointStatement statement) {
		File dir = new File(ResourcePaths.getInternalDataDir(), getUserDirName(statement.getUserId()));
		File file = new File(dir, statement.getFileName());
		if (file.isFile() && file.exists()) {
			if (!file.delete()) {
				Logger.warn("PointStatementList", "error deleting local point statement file:" + file.getAbsolutePath());
			}
			//remove it from pending
			if (pendingPointsByUser.containsKey(statement.getUserId())) {
				Integer points = pendingPointsByUser.get(statement.getUserId());
                if (points != null) {
                    pendingPointsByUser.put(statement.getUserId(), points - statement.getPoints());
                }
			}
			// Matches on file name rather than object identity and removes only the first match.
			for (int i=0;i<pendingStatements.size();i++) {
				if (pendingStatements.get(i).getFileName().equals(statement.getFileName())) {
					Logger.debug("PointStatementList", "local pending point statement deleted");
					pendingStatements.remove(i);
					break;
				}
			}
		}
	}

	public synchronized boolean hasPending() {
		if (pendingStatements.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a copy, so callers can iterate it without holding the store's lock.
	 */
	public synchronized ArrayList<PointStatement> getPendingStatements() {
		return new ArrayList<PointStatement>(pendingStatements);
	}

	/**
	 * Moves user-0 records to the given user. Each record is deleted while its id is still 0,
	 * because the file location depends on the id, and is then saved again under the new id. For
	 * user 9, a file moves from directory b3bd2 to b3bdb. Both cache entries are then dropped, so
	 * the next getPendingPoints recomputes them from the list.
	 */
	public synchronized void reassignGuestStatements(int userId) {
		ArrayList<PointStatement> guessStatements = loadStatementsForUser(0);
		for (PointStatement statement: guessStatements) {
			deleteStatement(statement);
			statement.setUserId(userId);
			saveStatement(statement);
		}
		pendingPointsByUser.remove(0);
		pendingPointsByUser.remove(userId);
	}

	/**
	 * A null user reads the total for id 0.
	 */
	public synchronized int getPendingPoints(User user) {
		return user == null ?  getPendingPoints(0) : getPendingPoints(user.getUserId());
	}

	//schedules the upload worker for pending statements, to run once the network is connected
	public synchronized void enqueueUploadWork() {
		// Nothing is scheduled when the list is empty. With APPEND, a request enqueued while work
		// of the same unique name exists is chained after that work instead of replacing it.
		if (this.hasPending()) {
			Constraints.Builder builder = new Constraints.Builder();
			builder.setRequiredNetworkType(NetworkType.CONNECTED);
			Constraints constraints = builder.build();
			WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder2 = new OneTimeWorkRequest.Builder(LocalPointStatementUploadWorker.class);
			builder2.setConstraints(constraints);
			OneTimeWorkRequest uploader = builder2.build();
			WorkManager.getInstance(AppContext.getInstance().getApp()).enqueueUniqueWork("workerLocalPendingPointStatementUploaderV2", ExistingWorkPolicy.APPEND, uploader);
		}

	}
}
