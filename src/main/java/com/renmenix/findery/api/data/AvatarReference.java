/*
 * Extends ImageReference with an avatar flag and hash read from the same avatar JSON object.
 */
package com.renmenix.findery.api.data;

import org.json.JSONObject;

public class AvatarReference extends ImageReference {
    public AvatarReference(JSONObject jo) {
        super(jo);
    }

    /**
     * Reports false when "hasAvatar" is missing, JSON null or not a boolean.
     */
    public boolean hasAvatar() {
        boolean rv = false;
        Boolean b = getBoolean("hasAvatar");
        if (b != null) {
            rv = b.booleanValue();
        }
        return rv;
  }

  public String getHash() {
      return getString("hash");
  }
}
