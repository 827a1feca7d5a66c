package esa.co.za.grendao;

import esa.co.za.greendao.DaoSession;

/**
 * Active entity stored by SocialNotificationsDao in table SOCIAL_NOTIFICATIONS. The id is the push message id and is
 * also the SQLite rowid. employeeID is NOT NULL in the table, so it must be set before insert.
 */
public class SocialNotifications {

    private long id;
    private String title;
    private String message;
    private Long employeeID;
    private java.util.Date sentTime;
    private boolean isRead;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    public SocialNotifications() {
    }

    public SocialNotifications(long id, String title, String message, Long employeeID, java.util.Date sentTime, boolean isRead) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.employeeID = employeeID;
        this.sentTime = sentTime;
        this.isRead = isRead;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(Long employeeID) {
        this.employeeID = employeeID;
    }

    public java.util.Date getSentTime() {
        return sentTime;
    }

    public void setSentTime(java.util.Date sentTime) {
        this.sentTime = sentTime;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

}
