/*
 * Stores failed-log records in the database and reads them back, through one shared instance that
 * is built lazily. The instance takes its DAO session from DaoManager once, when it is first
 * created, and every later call reuses that session.
 */
package com.vallelia.ble.event.stat.one.faildata;

import com.vallelia.ble.data.manage.database.DaoSession;
import com.vallelia.ble.storage.dao.DaoManager;

import java.util.List;

public class FailLogManager {
    private static FailLogManager instance;

    private DaoSession daoSession;

    private FailLogManager() {

    }

    /**
     * The class lock keeps two threads from each building an instance, so initSession runs once.
     */
    public synchronized static FailLogManager getInstance() {
        if (instance == null) {
            instance = new FailLogManager();
            instance.initSession();
        }

        return instance;
    }

    private void initSession() {
        daoSession = DaoManager.getInstance().getDaoSession();
    }

    public List<FailLogInfo> getAllFailLogs() {
        return daoSession.getFailLogInfoDao().loadAll();
    }

    public synchronized void saveFailLog(FailLogInfo log) {
        daoSession.getFailLogInfoDao().insertOrReplace(log);
    }

    /**
     * Removes every row whose LogTime equals the given string, and leaves entities that were
     * already loaded attached.
     */
    public synchronized void deleteFailLog(String logTime) {
        daoSession.getFailLogInfoDao().queryBuilder().where(FailLogInfoDao.Properties.LogTime.eq(logTime)).buildDelete().executeDeleteWithoutDetachingEntities();
    }

}
