package org.zalnovel.chatLocker;

/**
 * Handles /unlock: LockCommand with the opposite state.
 */
public class UnlockCommand extends LockCommand {

    public UnlockCommand(ChatLocker plugin) {
        super(plugin, false);
    }
}
