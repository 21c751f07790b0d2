package com.lanretro.lib.msg;

import java.util.Map;

/**
 * The type manage message. Type id is 17
 */
public class ManageMessage extends SimpleMessage implements ControlMessage {
    /**
     * The manage metadata.
     */
    private final Map<String, Object> metadata;

    /**
     * Message Type ID of Manage Message.
     */
    private static final Integer TypeID = 17;

    /**
     * Instantiates a new Manage message.
     *
     * @param data     the data
     * @param metadata the metadata
     */
    public ManageMessage(Map<String, Object> data, Map<String, Object> metadata) {
        super(data);
        // Stored as given and may be null.
        this.metadata = metadata;
    }

    @Override
    public Map<String, Object> metadata() {
        return metadata;
    }

    /**
     * Checks if the Message TypeID is 17 which is a manage message.
     *
     * @return the boolean
     */
    public final boolean isValidType() {
        // Integer.equals needs an Integer holding 17. A Long 17 or the string "17" is rejected.
        return TypeID.equals(get("type_id"));
    }

    /**
     * Returns the ActionID from the message if it exists, returns -1 if the ActionID is not present.
     *
     * @return the ActionID
     */
    @Override
    public final int id() {
        // Returns -1 when the message has no "id" key.
        return get(Id, -1);
    }
}
