package com.zalvanex.player;

import org.json.JSONObject;

/**
 * One playable channel from the catalogue.
 */
final class Channel {
    final String id;
    final String name;
    final String group;
    final String logo;

    /**
     * Absent keys become empty strings; only group falls back to "Other".
     */
    Channel(JSONObject object) {
        id = object.optString("id");
        name = object.optString("name");
        group = object.optString("group", "Other");
        logo = object.optString("tvgLogo");
    }
}
