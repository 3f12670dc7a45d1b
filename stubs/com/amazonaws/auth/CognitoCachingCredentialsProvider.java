/*
 * Stand-in for the AWS SDK's Cognito credentials provider: Cognito's sign-in cannot be reached
 * here and is not rebuilt, so this only holds the identity pool and region it was given.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
