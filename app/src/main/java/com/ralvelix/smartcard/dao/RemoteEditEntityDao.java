/*
 * Stores RemoteEditEntity objects in the REMOTE_EDIT_ENTITY table, fourteen TEXT columns with the
 * text ID as primary key. The Properties ordinals, the column list, bindValues and readEntity
 * share one order, so ordinal n is statement parameter n+1 and cursor column offset+n; for example
 * Maikuan is ordinal 5, parameter 6 and offset+5. Every field is a nullable String handled by the
 * bind and string helpers.
 */
package com.ralvelix.smartcard.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;

import com.ralvelix.smartcard.data.RemoteEditEntity;

/**
 * DAO for table "REMOTE_EDIT_ENTITY", in the form greenDAO's generator gives it.
 */
public class RemoteEditEntityDao extends AbstractDao<RemoteEditEntity, String> {

    public static final String TABLENAME = "REMOTE_EDIT_ENTITY";

    /**
     * Properties of entity RemoteEditEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id is a primary key; reordering or inserting properties has to be matched in
         * createTable, bindValues and readEntity.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property ChipType = new Property(1, String.class, "chipType", false, "CHIP_TYPE");
        public final static Property Rate = new Property(2, String.class, "rate", false, "RATE");
        public final static Property RateType = new Property(3, String.class, "rateType", false, "RATE_TYPE");
        public final static Property Time = new Property(4, String.class, "time", false, "TIME");
        public final static Property Maikuan = new Property(5, String.class, "maikuan", false, "MAIKUAN");
        public final static Property Key1Value = new Property(6, String.class, "key1Value", false, "KEY1_VALUE");
        public final static Property Key2Value = new Property(7, String.class, "key2Value", false, "KEY2_VALUE");
        public final static Property Key3Value = new Property(8, String.class, "key3Value", false, "KEY3_VALUE");
        public final static Property Key4Value = new Property(9, String.class, "key4Value", false, "KEY4_VALUE");
        public final static Property Key1RemoteData = new Property(10, String.class, "key1RemoteData", false, "KEY1_REMOTE_DATA");
        public final static Property Key2RemoteData = new Property(11, String.class, "key2RemoteData", false, "KEY2_REMOTE_DATA");
        public final static Property Key3RemoteData = new Property(12, String.class, "key3RemoteData", false, "KEY3_REMOTE_DATA");
        public final static Property Key4RemoteData = new Property(13, String.class, "key4RemoteData", false, "KEY4_REMOTE_DATA");
    }

    public RemoteEditEntityDao(DaoConfig config) {
        super(config);
    }

    public RemoteEditEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Passing false, as DaoMaster's onCreate does, makes the statement fail on an existing
        // table; true skips it silently.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"REMOTE_EDIT_ENTITY\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"CHIP_TYPE\" TEXT," + // 1: chipType
                "\"RATE\" TEXT," + // 2: rate
                "\"RATE_TYPE\" TEXT," + // 3: rateType
                "\"TIME\" TEXT," + // 4: time
                "\"MAIKUAN\" TEXT," + // 5: maikuan
                "\"KEY1_VALUE\" TEXT," + // 6: key1Value
                "\"KEY2_VALUE\" TEXT," + // 7: key2Value
                "\"KEY3_VALUE\" TEXT," + // 8: key3Value
                "\"KEY4_VALUE\" TEXT," + // 9: key4Value
                "\"KEY1_REMOTE_DATA\" TEXT," + // 10: key1RemoteData
                "\"KEY2_REMOTE_DATA\" TEXT," + // 11: key2RemoteData
                "\"KEY3_REMOTE_DATA\" TEXT," + // 12: key3RemoteData
                "\"KEY4_REMOTE_DATA\" TEXT);"); // 13: key4RemoteData
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // IF EXISTS keeps the drop of a missing table from failing, which DevOpenHelper's upgrade
        // asks for by passing true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REMOTE_EDIT_ENTITY\"";
        db.execSQL(sql);
    }

    /**
     * A null value is not bound, so the parameter stays NULL from clearBindings and the column
     * stores NULL.
     */
    private static void bind(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    /**
     * Gives null for an SQL NULL column and the text otherwise.
     */
    private static String string(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RemoteEditEntity entity) {
        // Without this, a reused statement would keep a value from the previous entity wherever
        // the current one has null.
        stmt.clearBindings();
        // No other column is NOT NULL, so only a null id makes the insert fail, through the
        // primary key constraint.
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getChipType());
        bind(stmt, 3, entity.getRate());
        bind(stmt, 4, entity.getRateType());
        bind(stmt, 5, entity.getTime());
        bind(stmt, 6, entity.getMaikuan());
        bind(stmt, 7, entity.getKey1Value());
        bind(stmt, 8, entity.getKey2Value());
        bind(stmt, 9, entity.getKey3Value());
        bind(stmt, 10, entity.getKey4Value());
        bind(stmt, 11, entity.getKey1RemoteData());
        bind(stmt, 12, entity.getKey2RemoteData());
        bind(stmt, 13, entity.getKey3RemoteData());
        // The last of the fourteen fields lands at parameter 14, one above its ordinal 13.
        bind(stmt, 14, entity.getKey4RemoteData());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RemoteEditEntity entity) {
        // Adapts the platform statement to greenDAO's interface and reuses the binding above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the cursor's column at offset, where this entity's columns begin.
        return string(cursor, offset + 0);
    }

    @Override
    public RemoteEditEntity readEntity(Cursor cursor, int offset) {
        // The no-argument constructor plus the in-place fill keeps all column reading in a single
        // method.
        RemoteEditEntity entity = new RemoteEditEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RemoteEditEntity entity, int offset) {
        // Each setter takes the column at offset plus the property's ordinal; all columns are
        // text, so any of them can be null.
        entity.setId(string(cursor, offset + 0));
        entity.setChipType(string(cursor, offset + 1));
        entity.setRate(string(cursor, offset + 2));
        entity.setRateType(string(cursor, offset + 3));
        entity.setTime(string(cursor, offset + 4));
        entity.setMaikuan(string(cursor, offset + 5));
        entity.setKey1Value(string(cursor, offset + 6));
        entity.setKey2Value(string(cursor, offset + 7));
        entity.setKey3Value(string(cursor, offset + 8));
        entity.setKey4Value(string(cursor, offset + 9));
        entity.setKey1RemoteData(string(cursor, offset + 10));
        entity.setKey2RemoteData(string(cursor, offset + 11));
        entity.setKey3RemoteData(string(cursor, offset + 12));
        entity.setKey4RemoteData(string(cursor, offset + 13));
    }

    @Override
    protected final String updateKeyAfterInsert(RemoteEditEntity entity, long rowId) {
        // The id is supplied by the caller, not generated, so the rowId argument is not used.
        return entity.getId();
    }

    @Override
    public String getKey(RemoteEditEntity entity) {
        // A null entity yields a null key instead of failing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(RemoteEditEntity entity) {
        // True only when the id is set.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
