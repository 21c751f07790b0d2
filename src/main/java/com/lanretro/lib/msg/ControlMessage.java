package com.lanretro.lib.msg;

public interface ControlMessage extends Message {
    /**
     * Returns the ActionID from the message if it exists, returns -1 if the ActionID is not present.
     *
     * @return the ActionID
     */
    default int id() {
        // Returns -1 when the message has no "id" key, including when get() is not overridden.
        return get(Id, -1);
    }
}
