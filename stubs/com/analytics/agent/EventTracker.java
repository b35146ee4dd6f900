/*
 * Stand-in for the analytics library that the client reports usage events to. That library can't
 * be had, so this class only offers the static members the client calls, and each does nothing:
 * no event is kept or sent anywhere. (The client's own gate flag is never set, so none of these
 * is reached in a normal run.)
 */
package com.analytics.agent;

import java.util.Hashtable;
import javax.microedition.midlet.MIDlet;

public final class EventTracker {

    private EventTracker() {
    }

    /** Starts a session for the MIDlet with an API key. */
    public static void startSession(MIDlet midlet, String apiKey) {
    }

    /** Reports an error text. */
    public static void logError(String error) {
    }

    /** Reports a flag. */
    public static void logFlag(boolean state) {
    }

    /** Reports an event with parameters. */
    public static void logEvent(String event, Hashtable params) {
    }

    /** Reports an event. */
    public static void logEvent(String event) {
    }

    /** Sends what is queued. */
    public static void flush() {
    }

    /** Ends the session. */
    public static void close() {
    }
}
