package com.minonix.iportal.events;

/** Posted when the IM server has pushed something new for the user. */
public class ReceivePushMsgEvent {
}
