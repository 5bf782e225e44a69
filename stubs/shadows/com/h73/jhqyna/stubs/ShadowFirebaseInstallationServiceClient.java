package com.h73.jhqyna.stubs;

import com.google.firebase.installations.FirebaseInstallationsException;
import com.google.firebase.installations.remote.FirebaseInstallationServiceClient;
import com.google.firebase.installations.remote.InstallationResponse;
import com.google.firebase.installations.remote.TokenResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's Firebase installations server, which FirebaseInstanceId.getId() registers a
 * new installation id with: it refuses every request as an unreachable server would, so no run or
 * test calls that outside host. The installation id itself is made on the device and still returned.
 */
@Implements(FirebaseInstallationServiceClient.class)
public class ShadowFirebaseInstallationServiceClient {
    @Implementation
    protected InstallationResponse createFirebaseInstallation(String apiKey, String fid, String projectId, String appId,
                                                              String iidMigrationAuth) throws FirebaseInstallationsException {
        throw unavailable();
    }

    @Implementation
    protected TokenResult generateAuthToken(String apiKey, String fid, String projectId, String refreshToken)
            throws FirebaseInstallationsException {
        throw unavailable();
    }

    private static FirebaseInstallationsException unavailable() {
        return new FirebaseInstallationsException("no installations server here",
                FirebaseInstallationsException.Status.UNAVAILABLE);
    }
}
