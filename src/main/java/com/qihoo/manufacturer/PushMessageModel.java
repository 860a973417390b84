package com.qihoo.manufacturer;

import java.io.Serializable;

/** A push message handed to the click receiver: its id and content. */
public class PushMessageModel implements Serializable {
    public String messageId;
    public String content;
}
