/*
 * A mutable holder for the logged-in user's account fields, all stored as strings, including the
 * numeric and flag values. Callers fetch it from the login manager and read fields such as
 * memberid to check whether a user is logged in.
 */
package com.dalreno.sdk;

public class UserInfo {
    /**
     * The coin balance is kept as text, so callers must parse it themselves before doing any
     * arithmetic.
     */
    private String usercoin;
    private String phonenumber;
    private String username;
    private String password;
    private String isbind;
    private String isphoneuser;
    private String memberid;
    private String playerid;
    private String notice;

    public String getUsercoin() {
        return usercoin;
    }

    public void setUsercoin(String usercoin) {
        this.usercoin = usercoin;
    }

    /**
     * Clears the phone binding in place by setting both flags to "0"; the phone number also
     * becomes "0" rather than null, so an emptiness check on it will still see a value.
     */
    public void unbind() {
        this.isphoneuser = "0";
        this.isbind = "0";
        this.phonenumber = "0";
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIsbind() {
        return isbind;
    }

    public void setIsbind(String isbind) {
        this.isbind = isbind;
    }

    public String getIsphoneuser() {
        return isphoneuser;
    }

    public void setIsphoneuser(String isphoneuser) {
        this.isphoneuser = isphoneuser;
    }

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public String getPlayerid() {
        return playerid;
    }

    public void setPlayerid(String playerid) {
        this.playerid = playerid;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }
}
