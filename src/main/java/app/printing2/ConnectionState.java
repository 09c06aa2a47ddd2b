/*
 * Holds the state of one printer connection under a target string: a TCP socket or a Bluetooth
 * socket, the stream that print data is written to, and a connected flag. Every field except
 * target is public and mutable, and the print path clears these fields when a socket fails. equals
 * and hashCode read all five fields, so an instance's hash changes whenever any of them is
 * reassigned.
 */
package app.printing2;

import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.net.Socket;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionState {
    public final String target;
    public Socket socket = null;
    public BluetoothSocket bluetoothSocket = null;
    public OutputStream outputStream = null;
    public boolean connected = false;

    /**
     * target must not be null, because equals and hashCode call methods on it.
     */
    public ConnectionState(String target) {
        this.target = target;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ConnectionState)) return false;
        ConnectionState other = (ConnectionState) obj;
        // Intrinsics.areEqual treats two nulls as equal, so two unconnected instances with the
        // same target are equal.
        return this.target.equals(other.target) &&
                Intrinsics.areEqual(this.socket, other.socket) &&
                Intrinsics.areEqual(this.bluetoothSocket, other.bluetoothSocket) &&
                Intrinsics.areEqual(this.outputStream, other.outputStream) &&
                this.connected == other.connected;
    }

    @Override
    public int hashCode() {
        // Folds the five fields with multiplier 31; null fields add 0 and connected adds 1231 or
        // 1237.
        int hash = this.target.hashCode() * 31;
        hash = (this.socket == null ? 0 : this.socket.hashCode()) + hash;
        hash = hash * 31 + (this.bluetoothSocket == null ? 0 : this.bluetoothSocket.hashCode());
        hash = hash * 31 + (this.outputStream == null ? 0 : this.outputStream.hashCode());
        return Boolean.hashCode(this.connected) + hash * 31;
    }

    public String toString() {
        return "ConnectionState(target=" + target + 
               ", socket=" + socket + 
               ", bluetoothSocket=" + bluetoothSocket + 
               ", outputStream=" + outputStream + 
               ", connected=" + connected + ")";
    }
}
