/* Stand-in for Firebase Instance ID (com.google.firebase.iid): the id and token of this install. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
