// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (com.google.android.gms.gcm), which
// is not served by Maven Central. Only the token scope constant is used.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Scope of a token that receives GCM messages. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
