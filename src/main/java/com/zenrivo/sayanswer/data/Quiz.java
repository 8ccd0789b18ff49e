/*
 * Plain holder for one game, filled through its setters by whatever parses the game list and read
 * back through its getters. No field is checked or converted: bonus and startTime stay strings in
 * whatever form they arrived, and each field keeps its Java default until it is set.
 */
package com.zenrivo.sayanswer.data;

/**
 * One game of a quiz app, as read from the config server's game list.
 */
public class Quiz {

    private String app;
    private String downUrl;
    private String inviteCode;
    private String packageName;
    private String title;
    private String bonus;
    private String startTime;
    /**
     * Defaults to false for a new Quiz and changes only through setSubscribe.
     */
    private boolean subscribe;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }
}
