// Plain stand-in for the ShareSDK sign-in service (not rebuilt): a sign-in platform (QQ, WeChat).
// showUser answers as a user who did not authorise (onCancel), unless a test gave an account with
// ShareSDK.testAccount; then it fills db, becomes auth-valid and calls onComplete.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    private final String[] account; // userID, unionid, nickname; null: the user does not authorise
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean authValid;

    Platform(String[] account) {
        this.account = account;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return authValid;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        int action = 8; // ShareSDK's "user info" action
        if (this.account == null) {
            if (listener != null) listener.onCancel(this, action);
            return;
        }
        db.values.put("userID", this.account[0]);
        db.values.put("unionid", this.account[1]);
        db.values.put("nickname", this.account[2]);
        authValid = true;
        HashMap<String, Object> res = new HashMap<>(db.values);
        if (listener != null) listener.onComplete(this, action, res);
    }
}
