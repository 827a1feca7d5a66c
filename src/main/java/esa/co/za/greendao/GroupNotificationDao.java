/*
 * Maps GroupNotification objects to rows of the GROUP_NOTIFICATION SQLite table for greenDAO's
 * AbstractDao, which drives these overrides when it saves, loads and refreshes entities.
 * bindValues writes each field to bind index ordinal plus one, and readKey and readEntity read it
 * back from cursor column offset plus ordinal. That one column order is shared by Properties,
 * createTable and both overloads of bindValues and readEntity, so any schema change has to touch
 * all of them. Once a row is inserted, updateKeyAfterInsert stores the row id in the entity, and
 * attachEntity gives the entity the session held by this DAO.
 */
package esa.co.za.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import esa.co.za.grendao.GroupNotification;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for GroupNotification rows, keyed by a primitive long id held in _id. Column order in
 * Properties, createTable, bindValues and readEntity must match: bind index is ordinal plus one,
 * and the cursor column is offset plus ordinal.
 */
public class GroupNotificationDao extends AbstractDao<GroupNotification, Long> {

    /**
     * createTable and dropTable spell this name out again, so it must be renamed in all three
     * places.
     */
    public static final String TABLENAME = "GROUP_NOTIFICATION";

    /**
     * Properties of entity GroupNotification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal gives the column position; id at 0 binds at index 1 and is read at offset
         * plus 0.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
        /**
         * This is a Long, but EMPLOYEE_ID is NOT NULL and bindValues unboxes it, so writing an
         * entity with a null employeeID throws NullPointerException.
         */
        public final static Property EmployeeID = new Property(3, Long.class, "employeeID", false, "EMPLOYEE_ID");
        public final static Property SentTime = new Property(4, java.util.Date.class, "sentTime", false, "SENT_TIME");
        public final static Property IsRead = new Property(5, boolean.class, "isRead", false, "IS_READ");
    }

    /**
     * Remains null if this DAO was built with the one-argument constructor, and entities then
     * receive a null session.
     */
    private DaoSession daoSession;


    public GroupNotificationDao(DaoConfig config) {
        super(config);
    }
    
    public GroupNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix applies to both the table and the index, so passing true makes repeated
        // calls harmless and passing false fails if either exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY becomes the SQLite rowid; SENT_TIME stores milliseconds since
        // the epoch and IS_READ stores 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_NOTIFICATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"MESSAGE\" TEXT," + // 2: message
                "\"EMPLOYEE_ID\" INTEGER NOT NULL ," + // 3: employeeID
                "\"SENT_TIME\" INTEGER," + // 4: sentTime
                "\"IS_READ\" INTEGER NOT NULL );"); // 5: isRead
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_GROUP_NOTIFICATION_EMPLOYEE_ID ON GROUP_NOTIFICATION" +
                " (\"EMPLOYEE_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // The EMPLOYEE_ID index goes away with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_NOTIFICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupNotification entity) {
        // Wipes the previous row's bindings on a reused statement, so skipped null fields bind as
        // NULL and do not keep old values.
        stmt.clearBindings();
 
        // The id is primitive and always bound, so id 0 writes row 0 rather than an SQLite-chosen
        // key.
        stmt.bindLong(1, entity.getId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
        // The Long is unboxed here, which is the point where a null employeeID fails.
        stmt.bindLong(4, entity.getEmployeeID());
 
        java.util.Date sentTime = entity.getSentTime();
        if (sentTime != null) {
            // A Date is stored as its millisecond value, for example new Date(86400000) is written
            // as 86400000.
            stmt.bindLong(5, sentTime.getTime());
        }
        // Writes true as 1 and false as 0 into the NOT NULL INTEGER column.
        stmt.bindLong(6, entity.getIsRead() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupNotification entity) {
        // Mirrors the DatabaseStatement overload for Android's SQLiteStatement, so both must bind
        // the same values at the same indexes.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
        stmt.bindLong(4, entity.getEmployeeID());
 
        java.util.Date sentTime = entity.getSentTime();
        if (sentTime != null) {
            stmt.bindLong(5, sentTime.getTime());
        }
        stmt.bindLong(6, entity.getIsRead() ? 1L: 0L);
    }

    @Override
    protected final void attachEntity(GroupNotification entity) {
        super.attachEntity(entity);
        // Called after the base attach, so the entity holds this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of the entity's block at offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupNotification readEntity(Cursor cursor, int offset) {
        // The nullable title, message and sentTime are checked with isNull; with offset 0, id is
        // column 0 and isRead is column 5.
        GroupNotification entity = new GroupNotification( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // message
            cursor.getLong(offset + 3), // employeeID
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // sentTime
            cursor.getShort(offset + 5) != 0 // isRead
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupNotification entity, int offset) {
        // Overwrites every field of an existing object using the same mapping as the constructor
        // path, so the two must change together.
        entity.setId(cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmployeeID(cursor.getLong(offset + 3));
        entity.setSentTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setIsRead(cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(GroupNotification entity, long rowId) {
        // rowId equals the bound id because _id aliases the rowid, so an entity inserted with id 7
        // keeps 7.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupNotification entity) {
        // Gives null for a null entity; otherwise it returns the boxed primitive id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupNotification entity) {
        // Always throws, because a primitive long id has no unset state to check.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Permits updates and in-place refreshes through the three-argument readEntity.
        return true;
    }
    
}
