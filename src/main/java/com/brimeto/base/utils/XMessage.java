package com.brimeto.base.utils;

/**
 * Message posted on the app's event bus (HermesEventBus). what is the event code (for example 257:
 * the shelf changed; 1025/1026: the account changed), arg1 and obj carry its data. Each obtain()
 * gives a new message, since one posted message may reach several subscribers at once.
 */
public class XMessage {
    public int what;
    public int arg1;
    public Object obj;

    public static XMessage obtain() {
        return new XMessage();
    }

    public static XMessage obtain(int what) {
        XMessage message = new XMessage();
        message.what = what;
        return message;
    }
}
