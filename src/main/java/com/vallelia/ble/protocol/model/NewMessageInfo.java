/*
 * Serializable holder for one message notification: an int type code plus name, number and content
 * strings, all public and mutable. The constants list the codes the type field is meant to carry,
 * but nothing here checks type against them.
 */
package com.vallelia.ble.protocol.model;

import java.io.Serializable;

public class NewMessageInfo implements Serializable {

    /**
     * Type codes are hex and not contiguous: 0x0F, 0x18 through 0x1F and 0x22 have no constant
     * here.
     */
    public static final int TYPE_SMS = 0x01;
    public static final int TYPE_EMAIL = 0x02;
    public static final int TYPE_WX = 0x03;
    public static final int TYPE_QQ = 0x04;
    public static final int TYPE_WEIBO = 0x05;
    public static final int TYPE_FACEBOOK = 0x06;
    public static final int TYPE_TWITTER = 0x07;
    public static final int TYPE_WHATSAPP = 0x08;
    public static final int TYPE_MESSENGER = 0x09;
    public static final int TYPE_INSTAGRAM = 0x0A;
    public static final int TYPE_LINKEDIN = 0x0B;
    public static final int TYPE_CALENDAR = 0x0C;
    public static final int TYPE_SKYPE = 0x0D;
    public static final int TYPE_ALARM = 0x0E;
    public static final int TYPE_VKONTAKTE = 0x10;
    public static final int TYPE_LINE = 0x11;
    /**
     * The zero after 0x does not make this octal, so 0x012 equals 0x12, decimal 18, one above
     * TYPE_LINE.
     */
    public static final int TYPE_VIBER = 0x012;
    public static final int TYPE_KAKAO_TALK = 0x13;
    public static final int TYPE_GMAIL = 0x14;
    public static final int TYPE_OUTLOOK = 0x015;
    public static final int TYPE_SNAPCHAT = 0x016;
    public static final int TYPE_TELEGRAM = 0x017;
    public static final int TYPE_CHATWORK = 0x20;
    public static final int TYPE_SLACK = 0x21;
    public static final int TYPE_TUMBLR = 0x23;
    public static final int TYPE_YOUTUBE = 0x24;
    public static final int TYPE_PINTEREST_YAHOO = 0x25; // pinterest\yahoo
    /**
     * Java serialization compares this value when reading a stream, so changing it stops streams
     * written with value 1 from deserializing.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 消息类型
     */
    public int type;
    /**
     * 消息所属人姓名
     */
    public String name;
    /**
     * 消息所属人号码
     */
    public String number;
    /**
     * 消息内容
     */
    public String content;

    @Override
    public String toString() {
        // A null string field prints as 'null' in quotes, which looks the same as the text null.
        return "NewMessageInfo{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
