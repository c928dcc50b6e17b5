/*
 * Holds one on or off flag for each notification source: calls, SMS, several messaging and social
 * apps, calendar, and a catch-all other. Every flag is false until its setter runs, and the
 * setters only assign the value, with no checks. The class implements Serializable, so an instance
 * can travel in an Intent extra or Bundle or be written with Java serialization. No
 * serialVersionUID is declared, so the JVM derives one from the class shape; adding, removing or
 * renaming a field changes that id, and copies serialized before the change then fail to load.
 */
package com.dalravel.fitness.general;

import java.io.Serializable;

public class SerializableNotificationConfiguration implements Serializable {
    private boolean call =  false;
    private boolean sms = false;
    private boolean qq = false;
    private boolean wechat = false;
    private boolean facebook = false;
    private boolean messenger = false;
    private boolean twitter = false;
    private boolean whatsapp = false;
    private boolean instagram = false;
    private boolean linkedin = false;
    private boolean skype = false;
    private boolean calendar = false;
    private boolean other = false;

    /**
     * Getters follow the is prefix for boolean properties and pair one to one with the setters
     * below, so a new flag needs a field, a getter and a setter.
     */
    public boolean isCall() { return this.call; }
    public boolean isSms() { return this.sms; }
    public boolean isQq() { return this.qq; }
    public boolean isWechat() { return this.wechat; }
    public boolean isFacebook() { return this.facebook; }
    public boolean isMessenger() { return this.messenger; }
    public boolean isTwitter() { return this.twitter; }
    public boolean isWhatsapp() { return this.whatsapp; }
    public boolean isInstagram() { return this.instagram; }
    public boolean isLinkedin() { return this.linkedin; }
    public boolean isSkype() { return this.skype; }
    public boolean isCalendar() { return this.calendar; }
    public boolean isOther() { return this.other; }

    public void setCall(boolean call) { this.call = call; }
    public void setSms(boolean sms) { this.sms = sms; }
    public void setQq(boolean qq) { this.qq = qq; }
    public void setWechat(boolean wechat) { this.wechat = wechat; }
    public void setFacebook(boolean facebook) { this.facebook = facebook; }
    public void setMessenger(boolean messenger) { this.messenger = messenger; }
    public void setTwitter(boolean twitter) { this.twitter = twitter; }
    public void setWhatsapp(boolean whatsapp) { this.whatsapp = whatsapp; }
    public void setInstagram(boolean instagram) { this.instagram = instagram; }
    public void setLinkedin(boolean linkedin) { this.linkedin = linkedin; }
    public void setSkype(boolean skype) { this.skype = skype; }
    public void setCalendar(boolean calendar) { this.calendar = calendar; }
    public void setOther(boolean other) { this.other = other; }
}
