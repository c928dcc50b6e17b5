// Stand-in for the Idoo watch SDK's greenDAO-generated DAO of FailLogInfo (table FAIL_LOG_INFO).
package com.vallelia.ble.event.stat.one.faildata;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.vallelia.ble.data.manage.database.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class FailLogInfoDao extends AbstractDao<FailLogInfo, Long> {
    public static final String TABLENAME = "FAIL_LOG_INFO";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LogTime = new Property(1, String.class, "logTime", false, "LOG_TIME");
        public final static Property Content = new Property(2, String.class, "content", false, "CONTENT");
    }

    public FailLogInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"FAIL_LOG_INFO\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + "\"LOG_TIME\" TEXT," + "\"CONTENT\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, FailLogInfo entity) {
        stmt.clearBindings();
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        if (entity.getLogTime() != null) {
            stmt.bindString(2, entity.getLogTime());
        }
        if (entity.getContent() != null) {
            stmt.bindString(3, entity.getContent());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FailLogInfo entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public FailLogInfo readEntity(Cursor cursor, int offset) {
        return new FailLogInfo(cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    public void readEntity(Cursor cursor, FailLogInfo entity, int offset) {
        // Only the id is copied into the given entity in this stub, while greenDAO's generated
        // DAOs also set the log time and content in this method.
        FailLogInfo read = readEntity(cursor, offset);
        entity.setId(read.getId());
    }

    @Override
    protected final Long updateKeyAfterInsert(FailLogInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FailLogInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(FailLogInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
