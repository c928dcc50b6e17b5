// Stand-in for the Idoo watch SDK's greenDAO-generated session (only the fail-log DAO is held).
package com.vallelia.ble.data.manage.database;

import com.vallelia.ble.event.stat.one.faildata.FailLogInfo;
import com.vallelia.ble.event.stat.one.faildata.FailLogInfoDao;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    private final FailLogInfoDao failLogInfoDao;

    public DaoSession(Database db, IdentityScopeType type) {
        super(db);
        DaoConfig failLogInfoDaoConfig = new DaoConfig(db, FailLogInfoDao.class);
        failLogInfoDaoConfig.initIdentityScope(type);
        failLogInfoDao = new FailLogInfoDao(failLogInfoDaoConfig, this);
        registerDao(FailLogInfo.class, failLogInfoDao);
    }

    public FailLogInfoDao getFailLogInfoDao() {
        return failLogInfoDao;
    }
}
