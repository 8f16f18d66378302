// Plain stand-in for the ShareSDK WeChat service (not rebuilt): a message WeChat exchanges with the app.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
