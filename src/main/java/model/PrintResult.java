/*
 * Holds readiness, completeness, bytes and an attached object for one queued reply.
 */
package model;

/** Bytes that the printer SDK built or read, handed back through ServiceConstants.resultQueue. */
public final class PrintResult {
    public boolean ready;
    public boolean complete;
    public byte[] data;
    public Object extra;
}
