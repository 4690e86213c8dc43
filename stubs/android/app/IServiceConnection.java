package android.app;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Compile-time declaration of the framework's hidden IServiceConnection, with both the pre-26 form of connected()
 * and the later one, so that ServiceManager builds. At run time Robolectric and a device load the framework's own
 * class.
 */
public interface IServiceConnection extends IInterface {

    void connected(ComponentName name, IBinder service) throws RemoteException;

    void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IServiceConnection {
        public static IServiceConnection asInterface(IBinder obj) {
            // Throws; the framework's Stub returns a proxy instead.
            throw new UnsupportedOperationException("compile-time declaration only");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
