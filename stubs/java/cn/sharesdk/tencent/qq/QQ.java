// Plain stand-in for the ShareSDK sign-in service (not rebuilt): the QQ platform's name.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
