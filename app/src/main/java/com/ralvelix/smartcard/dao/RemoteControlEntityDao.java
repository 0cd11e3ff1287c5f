/*
 * Maps RemoteControlEntity objects to and from the REMOTE_CONTROL_ENTITY table, keyed by a text id
 * rather than a row number. Properties, the CREATE TABLE column list, bindValues and readEntity
 * all follow one order of 19 columns, so property ordinal n is bound as parameter n+1 and read at
 * cursor offset+n. Writes go through bindValues and reads through readEntity, with the bind and
 * string helpers turning Java null into SQL NULL and back.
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

import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity;

/**
 * DAO for table "REMOTE_CONTROL_ENTITY", in the form greenDAO's generator gives it.
 */
public class RemoteControlEntityDao extends AbstractDao<RemoteControlEntity, String> {

    public static final String TABLENAME = "REMOTE_CONTROL_ENTITY";

    /**
     * Properties of entity RemoteControlEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are column positions: Id is 0 and the primary key, while DType is 2, so it is
         * read at offset+2 and bound as parameter 3; reordering means changing the table,
         * bindValues and readEntity together.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property DName = new Property(1, String.class, "dName", false, "D_NAME");
        /**
         * The three int properties, DType, UserFeedback and DevType, map to NOT NULL INTEGER
         * columns; all others are nullable TEXT.
         */
        public final static Property DType = new Property(2, int.class, "dType", false, "D_TYPE");
        public final static Property VideoUrl = new Property(3, String.class, "videoUrl", false, "VIDEO_URL");
        public final static Property UserFeedback = new Property(4, int.class, "userFeedback", false, "USER_FEEDBACK");
        public final static Property DesImgs = new Property(5, String.class, "desImgs", false, "DES_IMGS");
        public final static Property CalcStrs = new Property(6, String.class, "calcStrs", false, "CALC_STRS");
        public final static Property Remark = new Property(7, String.class, "remark", false, "REMARK");
        public final static Property Fccid = new Property(8, String.class, "fccid", false, "FCCID");
        public final static Property DevType = new Property(9, int.class, "devType", false, "DEV_TYPE");
        public final static Property FileUuid = new Property(10, String.class, "fileUuid", false, "FILE_UUID");
        public final static Property DYear = new Property(11, String.class, "dYear", false, "D_YEAR");
        public final static Property DMode = new Property(12, String.class, "dMode", false, "D_MODE");
        public final static Property DMachineType = new Property(13, String.class, "dMachineType", false, "D_MACHINE_TYPE");
        public final static Property DDes = new Property(14, String.class, "dDes", false, "D_DES");
        public final static Property DChip = new Property(15, String.class, "dChip", false, "D_CHIP");
        public final static Property DUpdateTime = new Property(16, String.class, "dUpdateTime", false, "D_UPDATE_TIME");
        public final static Property DRate = new Property(17, String.class, "dRate", false, "D_RATE");
        public final static Property DImgurl = new Property(18, String.class, "dImgurl", false, "D_IMGURL");
    }

    public RemoteControlEntityDao(DaoConfig config) {
        super(config);
    }

    public RemoteControlEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, as DaoMaster's onCreate passes, the statement fails if the table
        // already exists; with true it is skipped.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"REMOTE_CONTROL_ENTITY\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"D_NAME\" TEXT," + // 1: dName
                "\"D_TYPE\" INTEGER NOT NULL ," + // 2: dType
                "\"VIDEO_URL\" TEXT," + // 3: videoUrl
                "\"USER_FEEDBACK\" INTEGER NOT NULL ," + // 4: userFeedback
                "\"DES_IMGS\" TEXT," + // 5: desImgs
                "\"CALC_STRS\" TEXT," + // 6: calcStrs
                "\"REMARK\" TEXT," + // 7: remark
                "\"FCCID\" TEXT," + // 8: fccid
                "\"DEV_TYPE\" INTEGER NOT NULL ," + // 9: devType
                "\"FILE_UUID\" TEXT," + // 10: fileUuid
                "\"D_YEAR\" TEXT," + // 11: dYear
                "\"D_MODE\" TEXT," + // 12: dMode
                "\"D_MACHINE_TYPE\" TEXT," + // 13: dMachineType
                "\"D_DES\" TEXT," + // 14: dDes
                "\"D_CHIP\" TEXT," + // 15: dChip
                "\"D_UPDATE_TIME\" TEXT," + // 16: dUpdateTime
                "\"D_RATE\" TEXT," + // 17: dRate
                "\"D_IMGURL\" TEXT);"); // 18: dImgurl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false a missing table makes the drop fail; DaoMaster passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REMOTE_CONTROL_ENTITY\"";
        db.execSQL(sql);
    }

    /**
     * Skipping null leaves the parameter at the NULL that clearBindings in bindValues already set,
     * so a null field stores SQL NULL.
     */
    private static void bind(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    /**
     * Reads a TEXT column, giving Java null for SQL NULL.
     */
    private static String string(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RemoteControlEntity entity) {
        // Clearing first matters for a reused statement: without it, a null field would keep the
        // previous entity's value at that index.
        stmt.clearBindings();
        // A null id leaves parameter 1 NULL, which the NOT NULL primary key rejects, so every
        // stored entity needs its id set beforehand.
        bind(stmt, 1, entity.getId());
        bind(stmt, 2, entity.getDName());
        // Int fields are bound with bindLong unconditionally, widened to 64 bits, and read back
        // with getInt.
        stmt.bindLong(3, entity.getDType());
        bind(stmt, 4, entity.getVideoUrl());
        stmt.bindLong(5, entity.getUserFeedback());
        bind(stmt, 6, entity.getDesImgs());
        bind(stmt, 7, entity.getCalcStrs());
        bind(stmt, 8, entity.getRemark());
        bind(stmt, 9, entity.getFccid());
        stmt.bindLong(10, entity.getDevType());
        bind(stmt, 11, entity.getFileUuid());
        bind(stmt, 12, entity.getdYear());
        bind(stmt, 13, entity.getdMode());
        bind(stmt, 14, entity.getdMachineType());
        bind(stmt, 15, entity.getdDes());
        bind(stmt, 16, entity.getdChip());
        bind(stmt, 17, entity.getdUpdateTime());
        bind(stmt, 18, entity.getdRate());
        bind(stmt, 19, entity.getdImgurl());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RemoteControlEntity entity) {
        // Wraps the raw Android statement so both overloads share the one binding routine above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, 0 for a plain table query;
        // the key is the first of them.
        return string(cursor, offset + 0);
    }

    @Override
    public RemoteControlEntity readEntity(Cursor cursor, int offset) {
        // Builds an empty entity and fills it through the three-argument readEntity, so the column
        // mapping lives in one place.
        RemoteControlEntity entity = new RemoteControlEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RemoteControlEntity entity, int offset) {
        // Text columns go through string() so NULL stays null, int columns through getInt; each
        // offset matches its Properties ordinal.
        entity.setId(string(cursor, offset + 0));
        entity.setDName(string(cursor, offset + 1));
        entity.setDType(cursor.getInt(offset + 2));
        entity.setVideoUrl(string(cursor, offset + 3));
        entity.setUserFeedback(cursor.getInt(offset + 4));
        entity.setDesImgs(string(cursor, offset + 5));
        entity.setCalcStrs(string(cursor, offset + 6));
        entity.setRemark(string(cursor, offset + 7));
        entity.setFccid(string(cursor, offset + 8));
        entity.setDevType(cursor.getInt(offset + 9));
        entity.setFileUuid(string(cursor, offset + 10));
        entity.setdYear(string(cursor, offset + 11));
        entity.setdMode(string(cursor, offset + 12));
        entity.setdMachineType(string(cursor, offset + 13));
        entity.setdDes(string(cursor, offset + 14));
        entity.setdChip(string(cursor, offset + 15));
        entity.setdUpdateTime(string(cursor, offset + 16));
        entity.setdRate(string(cursor, offset + 17));
        entity.setdImgurl(string(cursor, offset + 18));
    }

    @Override
    protected final String updateKeyAfterInsert(RemoteControlEntity entity, long rowId) {
        // The key is the text id already on the entity, so the SQLite row id from the insert is
        // ignored.
        return entity.getId();
    }

    @Override
    public String getKey(RemoteControlEntity entity) {
        // A null entity gives a null key instead of failing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(RemoteControlEntity entity) {
        // An entity counts as keyed only when its id is non-null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
