package com.aldevex.events;

/** A kind of sticky event cleared when the app starts. */
public class StickyMessageEvent {
}
