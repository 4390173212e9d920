/*
 * Tracks one shared service binding for a key and fans its callbacks out to every registered
 * client connection. bind asks the supervisor to bind and, on success, schedules message 1 for the
 * key as a timeout. The connect and disconnect callbacks cancel that message under the lock on
 * supervisor.d, update the stored binder and name, notify each client and set the state; unbind
 * cancels the timeout and unbinds.
 */
package app.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import com.google.android.gms.common.internal.zzn;
import com.google.android.gms.common.internal.zzs;

import java.util.HashMap;
import java.util.Map;

final class ServiceConnectionState implements ServiceConnection, zzs {
    final d1_2 supervisor;
    private final zzn key;
    /**
     * Keyed by the client's connection; the mapped value is what receives the forwarded callbacks.
     */
    private final Map<ServiceConnection, ServiceConnection> connections;
    /**
     * State codes as set here: 2 idle or disconnected, 3 bind requested and waiting for a
     * callback, 1 connected.
     */
    private int state;
    private boolean bound;
    private IBinder binder;
    private ComponentName componentName;

    public ServiceConnectionState(d1_2 supervisor, zzn key) {
        this.supervisor = supervisor;
        this.key = key;
        connections = new HashMap<>();
        this.state = 2;
    }

    public final void bind(String tag) {
        // State 3 marks the bind as pending; the timeout handler acts only while it holds, and a
        // failed bind drops it back to 2.
        state = 3;
        bound = supervisor.g.zza(supervisor.e, tag, key.zzc(supervisor.e), this, key.zza(), null);
        if (bound) {
            // Schedules the timeout check for the pending bind
            Message msg = supervisor.f.obtainMessage(1, key);
            supervisor.f.sendMessageDelayed(msg, supervisor.i);
        } else {
            state = 2;

            try {
                // Any IllegalArgumentException from this cleanup unbind is ignored, so a failed
                // bind still ends with bound false and state 2.
                supervisor.g.unbindService(supervisor.e, this);
            } catch (IllegalArgumentException ignored) {
            }

        }
    }

    public final void unbind(String tag) {
        // Cancelling the timeout first keeps a late message 1 from reporting a disconnect for a
        // binding already released.
        supervisor.f.removeMessages(1, key);
        supervisor.g.unbindService(supervisor.e, this);
        bound = false;
        state = 2;
    }

    public final void addConnection(ServiceConnection connection, ServiceConnection serviceConnection, String tag) {
        connections.put(connection, serviceConnection);
    }

    public final void removeConnection(ServiceConnection serviceConnection, String tag) {
        connections.remove(serviceConnection);
    }

    public final boolean containsConnection(ServiceConnection serviceConnection) {
        return connections.containsKey(serviceConnection);
    }

    public final boolean hasNoConnections() {
        return connections.isEmpty();
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
        synchronized (supervisor.d) {
            supervisor.f.removeMessages(1, key);
            this.binder = binder;
            this.componentName = componentName;

            for (ServiceConnection serviceConnection : connections.values()) {
                serviceConnection.onServiceConnected(componentName, binder);
            }

            state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (supervisor.d) {
            supervisor.f.removeMessages(1, key);
            this.binder = null;
            // The binder is cleared but the component name is kept, and bound is left unchanged.
            this.componentName = componentName;

            for (ServiceConnection serviceConnection : connections.values()) {
                serviceConnection.onServiceDisconnected(componentName);
            }

            state = 2;
        }
    }

    public final boolean isBound() {
        return bound;
    }

    public final int getState() {
        return state;
    }

    public final IBinder getBinder() {
        return binder;
    }

    public final ComponentName getComponentName() {
        return componentName;
    }
}
