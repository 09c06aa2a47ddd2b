/*
 * Holds the single CommandBuffer that serial-port writes go through.
 */
package command;

/** The serial port's one CommandBuffer. */
public final class CommandBufferHolder {

    public static final CommandBuffer INSTANCE = new CommandBuffer();

    private CommandBufferHolder() {
    }
}
