package com.minonix.iportal.events;

/** Posted when the address book has been loaded from the server into the database. */
public class ContactInitCompleteEvent {
}
