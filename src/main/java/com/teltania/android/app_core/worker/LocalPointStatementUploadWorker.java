/*
 * Uploads point statements saved offline to the server, one at a time, and removes each from the
 * local store once the server accepts it. Statements with no user id are given the signed-in
 * user's id before submission. When the server's reply names the current user, the returned value
 * is saved in preferences together with the current time. The first failure stops the run and asks
 * WorkManager to retry, and statements already submitted have been deleted, so they are not sent
 * again.
 */
package com.teltania.android.app_core.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException3;
import com.teltania.android.app_core.api.ApiErrors.InvalidCouponException;
import com.teltania.android.app_core.model.PointStatement;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;

/**
 * 将离线保存的资产记录，上传到服务器
 */
public class LocalPointStatementUploadWorker extends Worker {
    public LocalPointStatementUploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("LocalPointStatementUploadWorker","start LocalPointStatementUploadWorker");
        if (PointStatementStore.getInstance().hasPending()) {
            ArrayList<PointStatement> statements = PointStatementStore.getInstance().getPendingStatements();
            Logger.info("LocalPointStatementUploadWorker", statements.size() + " pending local point statement to be uploaded");
            User user = AppContext.getInstance().getUser();
            // This stays 0 when nobody is signed in, and statements without a user id are then
            // submitted with 0.
            int currentUserId = 0;
            if (user!=null) {
                currentUserId = user.getUserId();
            }
            for(PointStatement statement : statements) {
                Logger.info("LocalPointStatementUploadWorker", "start submitting point statement, point:" + statement.getPoints() + ",notes:" + statement.getNotes());
                if ((user!=null) && statement.getUserId()==0) {
                    statement.setUserId(user.getUserId());
                }
                try {
                    // The reply is read as a pair: index 0 is compared with the current user id,
                    // and index 1 is stored in preferences.
                    int userPoint[] = PurchaseApi.submitPointStatement(statement);
                    // Deleting right after a successful submit means a later failure in this loop
                    // does not cause this statement to be sent again.
                    PointStatementStore.getInstance().deleteStatement(statement);
                    if (userPoint[0] == currentUserId) {
                        AppContext.getInstance().getPrefs().saveTimedPair(userPoint[1], System.currentTimeMillis());
                    }
                } catch (ApiException3 e) {
                    Logger.error("LocalPointStatementUploadWorker", "Error submitPendingPointStatement, worker id:" + getId().toString(), e);
                    // Retry returns before the remaining statements are tried; they stay pending
                    // for the next attempt.
                    return Result.retry();
                } catch (InvalidCouponException e) {
                    Logger.error("LocalPointStatementUploadWorker", "Error submitPendingPointStatement, worker id:" + getId().toString(), e);
                    return Result.retry();
                }

            }
        } else {
            Logger.info("LocalPointStatementUploadWorker", "There is no pending point statement to be uploaded, worker id:" + getId().toString());
        }

        return Result.success();
    }
}
