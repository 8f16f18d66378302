// Plain stand-in for the ShareSDK sign-in service (not rebuilt): the WeChat platform's name.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
