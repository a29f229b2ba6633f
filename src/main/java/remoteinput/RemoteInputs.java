/*
 * Converts an array of RemoteInputs into a platform RemoteInput array of the same length. A null
 * array gives null and an empty array gives an empty array. Any element makes toRemoteInput throw.
 */
package remoteinput;

import android.app.RemoteInput;

public abstract class RemoteInputs {

    // Always throws a NullPointerException.
    static RemoteInput toRemoteInput(RemoteInputs remoteInput) {
        throw null;
    }

    static RemoteInput[] toRemoteInputs(RemoteInputs[] remoteInputs) {
        if (remoteInputs == null) return null;
        RemoteInput[] results = new RemoteInput[remoteInputs.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = toRemoteInput(null);
        }
        return results;
    }

}
