/*
 * Serializable data holder for one message from the server: id, title, HTML content, push time,
 * type and read flag. It has plain getters and setters and a toString that prints all six fields.
 */
package com.elmevan.exsd.message.vo;

import java.io.Serializable;

/**
 * Desc: 消息Vo
 */

public class MessageVo implements Serializable {

    private String messageTitle;
    private String messageContent;
    /**
     * Unix time kept as a string; MessageFragment converts it with StringUtil.toLong before
     * formatting it.
     */
    private String pushTime;
    private String messageType;
    private int id;
    /**
     * Read flag kept as a string; MessageFragment treats any value that parses to 0 as unread.
     */
    private String isRead;

    public int getId() {
        return id;
    }

    public String getIsRead() {
        return isRead;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    @Override
    public String toString() {
        return "MessageVo{" +
                "id=" + id +
                ", messageTitle='" + messageTitle + '\'' +
                ", messageContent='" + messageContent + '\'' +
                ", pushTime='" + pushTime + '\'' +
                ", messageType='" + messageType + '\'' +
                ", isRead='" + isRead + '\'' +
                '}';
    }
}
