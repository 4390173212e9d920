/*
 * Handles the supervisor's two message kinds under the lock on supervisor.d, each carrying a zzn
 * key in obj. Message 0 drops the key's connection once it has no clients, unbinding it first if
 * bound. Message 1 is the bind timeout: if the connection is still in state 3 it logs and reports
 * a disconnect to its clients. Other messages return false so the Handler handles them itself.
 */
package app.connection;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzn;
import com.google.android.gms.common.internal.zzp;

final class SupervisorHandlerCallback implements Handler.Callback {
    final d1_2 supervisor;

    @Override
    public final boolean handleMessage(Message msg) {
        zzn key;
        switch (msg.what) {
            case 0:
                // Releases a connection that no longer has any clients
                synchronized (supervisor.d) {
                    key = (zzn) msg.obj;
                    ServiceConnectionState connection = (ServiceConnectionState) supervisor.d.get(key);
                    // A client registered after the message was posted keeps the connection alive,
                    // and a missing entry is skipped.
                    if (connection != null && connection.hasNoConnections()) {
                        if (connection.isBound()) {
                            connection.unbind("GmsClientSupervisor");
                        }

                        supervisor.d.remove(key);
                    }

                    return true;
                }
            case 1: {
                // A bind is still pending after the timeout
                ComponentName name;
                synchronized (supervisor.d) {
                    key = (zzn) msg.obj;
                    ServiceConnectionState connection = (ServiceConnectionState) supervisor.d.get(key);
                    // Once onServiceConnected has run the state is 1, so a stale timeout does
                    // nothing.
                    if (connection != null && connection.getState() == 3) {
                        String keyStr = String.valueOf(key);
                        // The capacity is the key text plus 47, the length of the message prefix.
                        StringBuilder keyStrBuilder = (new StringBuilder(keyStr.length() + 47))
                                .append("Timeout waiting for ServiceConnection callback ").append(keyStr);
                        // The new Exception is passed only so the log carries a stack trace.
                        Log.e("GmsClientSupervisor", keyStrBuilder.toString(), new Exception());
                        name = connection.getComponentName();
                        // The name falls back from the last known component name to key.zzb(),
                        // then to one built from key.zzd() with class unknown; checkNotNull throws
                        // if that is null too.
                        if (name == null) {
                            name = key.zzb();
                        }

                        if (name == null) {
                            String srcPackage = key.zzd();
                            Preconditions.checkNotNull(srcPackage);
                            name = new ComponentName(srcPackage, "unknown");
                        }

                        connection.onServiceDisconnected(name);
                    }

                    return true;
                }
            }
            default:
                return false;
        }
    }

    SupervisorHandlerCallback(d1_2 supervisor, zzp looper) {
        this.supervisor = supervisor;
    }
}
