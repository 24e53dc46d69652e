package edu.mx.nemaxapp;

/**
 * Constants for storing and retrieving user preferences related to GCM.
 *
 */
public class QuickstartPreferences {

    /**
     * Boolean key read by the LoginActivity receiver from the default preferences.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    /**
     * Broadcast action the LoginActivity receiver is registered for in onResume.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
