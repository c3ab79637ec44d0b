package it.ellevio.privatemessages.utils;

import java.util.HashMap;
import java.util.UUID;

public class DataStorage {

    //HashMap that contains reply data.
    private final HashMap<UUID, UUID> inreply = new HashMap<>();

    public DataStorage() {}

    //Get the reply HashMap.
    public HashMap<UUID, UUID> getReply() {
        return inreply;
    }
}
