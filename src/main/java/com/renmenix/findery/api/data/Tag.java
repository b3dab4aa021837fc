/*
 * Wraps a tag's JSON and exposes its notes list reference and a name with newlines stripped.
 */
package com.renmenix.findery.api.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class Tag extends PrimaryData {

    public Tag(JSONObject object){
        super(object);
    }

    public ListReference getNotes(){
        return getListReference("notes");
    }

    @Override
    public String getName() {
        String fmt = super.getName();

        // isEmpty is true for both null and empty names, so replace never runs on null; only "\n"
        // is removed.
        if(!TextUtils.isEmpty(fmt)){
            fmt = fmt.replace("\n","");
        }

        return fmt;
    }
}
