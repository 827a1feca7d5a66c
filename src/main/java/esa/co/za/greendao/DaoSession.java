/*
 * Builds one session's DAOs from the master's config map. For each of the seven DAO classes it
 * clones the shared config, gives the clone an identity scope of the requested type, creates the
 * DAO with that clone and this session, and registers the DAO under its entity class. Cloning
 * keeps each session's entity cache separate from the master and from other sessions. The configs
 * are kept so that clear can empty every cache later. The DAOs are fixed when the session is
 * built, and the getters hand them out.
 */
package esa.co.za.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import esa.co.za.grendao.SocialNotifications;
import esa.co.za.grendao.BusinessNotifications;
import esa.co.za.grendao.ChatNotifications;
import esa.co.za.grendao.EventNotifications;
import esa.co.za.grendao.GroupNotification;
import esa.co.za.grendao.CommentNotifications;
import esa.co.za.grendao.FollowerNotifications;

/**
 * Holds one DAO per notification table, each with its own copy of the master's DaoConfig and an
 * identity scope of the given type.
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each field is the session's own copy of one DAO's config, and it holds that DAO's identity
     * scope.
     */
    private final DaoConfig socialNotificationsDaoConfig;
    private final DaoConfig businessNotificationsDaoConfig;
    private final DaoConfig chatNotificationsDaoConfig;
    private final DaoConfig eventNotificationsDaoConfig;
    private final DaoConfig groupNotificationDaoConfig;
    private final DaoConfig commentNotificationsDaoConfig;
    private final DaoConfig followerNotificationsDaoConfig;

    /**
     * Each DAO is created once per session and shares this session's database and caches.
     */
    private final SocialNotificationsDao socialNotificationsDao;
    private final BusinessNotificationsDao businessNotificationsDao;
    private final ChatNotificationsDao chatNotificationsDao;
    private final EventNotificationsDao eventNotificationsDao;
    private final GroupNotificationDao groupNotificationDao;
    private final CommentNotificationsDao commentNotificationsDao;
    private final FollowerNotificationsDao followerNotificationsDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Clone before initIdentityScope, because the master's configs are shared by every
        // session; initializing the original would let sessions see each other's cached entities.
        // A class that was never registered gives null here, and the clone call then throws.
        socialNotificationsDaoConfig = daoConfigMap.get(SocialNotificationsDao.class).clone();
        socialNotificationsDaoConfig.initIdentityScope(type);

        businessNotificationsDaoConfig = daoConfigMap.get(BusinessNotificationsDao.class).clone();
        businessNotificationsDaoConfig.initIdentityScope(type);

        chatNotificationsDaoConfig = daoConfigMap.get(ChatNotificationsDao.class).clone();
        chatNotificationsDaoConfig.initIdentityScope(type);

        eventNotificationsDaoConfig = daoConfigMap.get(EventNotificationsDao.class).clone();
        eventNotificationsDaoConfig.initIdentityScope(type);

        groupNotificationDaoConfig = daoConfigMap.get(GroupNotificationDao.class).clone();
        groupNotificationDaoConfig.initIdentityScope(type);

        commentNotificationsDaoConfig = daoConfigMap.get(CommentNotificationsDao.class).clone();
        commentNotificationsDaoConfig.initIdentityScope(type);

        followerNotificationsDaoConfig = daoConfigMap.get(FollowerNotificationsDao.class).clone();
        followerNotificationsDaoConfig.initIdentityScope(type);

        // The configs must be ready before this point; passing this lets each DAO's attachEntity
        // link loaded entities back to this session.
        socialNotificationsDao = new SocialNotificationsDao(socialNotificationsDaoConfig, this);
        businessNotificationsDao = new BusinessNotificationsDao(businessNotificationsDaoConfig, this);
        chatNotificationsDao = new ChatNotificationsDao(chatNotificationsDaoConfig, this);
        eventNotificationsDao = new EventNotificationsDao(eventNotificationsDaoConfig, this);
        groupNotificationDao = new GroupNotificationDao(groupNotificationDaoConfig, this);
        commentNotificationsDao = new CommentNotificationsDao(commentNotificationsDaoConfig, this);
        followerNotificationsDao = new FollowerNotificationsDao(followerNotificationsDaoConfig, this);

        // Maps each entity class to its DAO so the base session's generic calls, such as
        // insert(entity), can find the right DAO from the entity's class; an entity type missing
        // here has no DAO to route to.
        registerDao(SocialNotifications.class, socialNotificationsDao);
        registerDao(BusinessNotifications.class, businessNotificationsDao);
        registerDao(ChatNotifications.class, chatNotificationsDao);
        registerDao(EventNotifications.class, eventNotificationsDao);
        registerDao(GroupNotification.class, groupNotificationDao);
        registerDao(CommentNotifications.class, commentNotificationsDao);
        registerDao(FollowerNotifications.class, followerNotificationsDao);
    }

    /**
     * Empties each table's identity cache, so later loads build new objects from the database;
     * entities the caller already holds are not changed.
     */
    public void clear() {
        socialNotificationsDaoConfig.clearIdentityScope();
        businessNotificationsDaoConfig.clearIdentityScope();
        chatNotificationsDaoConfig.clearIdentityScope();
        eventNotificationsDaoConfig.clearIdentityScope();
        groupNotificationDaoConfig.clearIdentityScope();
        commentNotificationsDaoConfig.clearIdentityScope();
        followerNotificationsDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the same DAO instance on every call for the life of the session.
     */
    public SocialNotificationsDao getSocialNotificationsDao() {
        return socialNotificationsDao;
    }

    public BusinessNotificationsDao getBusinessNotificationsDao() {
        return businessNotificationsDao;
    }

    public ChatNotificationsDao getChatNotificationsDao() {
        return chatNotificationsDao;
    }

    public EventNotificationsDao getEventNotificationsDao() {
        return eventNotificationsDao;
    }

    public GroupNotificationDao getGroupNotificationDao() {
        return groupNotificationDao;
    }

    public CommentNotificationsDao getCommentNotificationsDao() {
        return commentNotificationsDao;
    }

    public FollowerNotificationsDao getFollowerNotificationsDao() {
        return followerNotificationsDao;
    }

}
