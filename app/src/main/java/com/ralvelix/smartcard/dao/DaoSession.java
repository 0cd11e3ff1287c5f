/*
 * Builds one session's two DAOs from the master's config map and registers each under its entity
 * class, so generic session calls made with an entity type reach the matching DAO.
 */
package com.ralvelix.smartcard.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.ralvelix.smartcard.data.RemoteEditEntity;
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig remoteControlEntityDaoConfig;
    private final DaoConfig remoteEditEntityDaoConfig;

    private final RemoteControlEntityDao remoteControlEntityDao;
    private final RemoteEditEntityDao remoteEditEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so this session's identity scope stays its own, leaving the
        // master's shared config and other sessions untouched; get returns null, and clone then
        // throws, if DaoMaster did not register this DAO class.
        remoteControlEntityDaoConfig = daoConfigMap.get(RemoteControlEntityDao.class).clone();
        remoteControlEntityDaoConfig.initIdentityScope(type);

        remoteEditEntityDaoConfig = daoConfigMap.get(RemoteEditEntityDao.class).clone();
        remoteEditEntityDaoConfig.initIdentityScope(type);

        // Each DAO is built from its scoped config, so the configs are prepared first.
        remoteControlEntityDao = new RemoteControlEntityDao(remoteControlEntityDaoConfig, this);
        remoteEditEntityDao = new RemoteEditEntityDao(remoteEditEntityDaoConfig, this);

        registerDao(RemoteControlEntity.class, remoteControlEntityDao);
        registerDao(RemoteEditEntity.class, remoteEditEntityDao);
    }

    public RemoteControlEntityDao getRemoteControlEntityDao() {
        return remoteControlEntityDao;
    }

    public RemoteEditEntityDao getRemoteEditEntityDao() {
        return remoteEditEntityDao;
    }

}
