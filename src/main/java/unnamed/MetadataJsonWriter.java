package unnamed;

import com.google.gson.GsonBuilder;

/**
 * Turns an object into pretty-printed JSON for the log files.
 */
public class MetadataJsonWriter {

    public String write(Object object) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(object);
    }
}
