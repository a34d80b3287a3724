package com.minonix.iportal.events;

/** Posted when the main screen's message summary has changed. */
public class RefreshMainActivityEvent {
}
