// Stand-in for the Idoo watch SDK's database owner: one greenDAO session over the SQLite file "ido_sdk.db".
package com.vallelia.ble.storage.dao;

import com.vallelia.ble.common.AppContext;
import com.vallelia.ble.data.manage.database.DaoSession;
import com.vallelia.ble.event.stat.one.faildata.FailLogInfoDao;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoManager {
    static final String DB_NAME = "ido_sdk.db";
    static final int SCHEMA_VERSION = 1;
    private static DaoManager instance;
    private DaoSession daoSession;

    public static synchronized DaoManager getInstance() {
        if (instance == null) {
            instance = new DaoManager();
        }
        return instance;
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            DatabaseOpenHelper helper = new DatabaseOpenHelper(AppContext.getContext(), DB_NAME, SCHEMA_VERSION) {
                @Override
                public void onCreate(Database db) {
                    FailLogInfoDao.createTable(db, false);
                }
            };
            daoSession = new DaoSession(helper.getWritableDb(), IdentityScopeType.Session);
        }
        return daoSession;
    }
}
