package kz.prirodor.messenger.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the columns shared by all stored entities: _id, _system_id, _params, _flags, _created,
 * _modified and _status.
 */
public abstract class BaseEntity {
    private String uuid = null;

    private String systemId = null;

    protected int flags = 0;
    private JSONObject params = null;
    protected long createdTime = new Date().getTime();
    protected long modifiedTime = new Date().getTime();

    public static void writeValues(BaseEntity baseEntity, ContentValues contentValues) {
        // getId generates a UUID if none exists, so a new entity gets its id on first write.
        contentValues.put("_id", baseEntity.getId());

        if (baseEntity.systemId == null) {
            contentValues.putNull("_system_id");
        } else {
            contentValues.put("_system_id", baseEntity.systemId);
        }

        if (baseEntity.params == null) {
            contentValues.putNull("_params");
        } else {
            contentValues.put("_params", baseEntity.params.toString());
        }

        contentValues.put("_flags", baseEntity.flags);
        contentValues.put("_created", baseEntity.createdTime);
        // Writing stamps a new modified time on the entity itself, not only in the values.
        baseEntity.modifiedTime = new Date().getTime();
        contentValues.put("_modified", baseEntity.modifiedTime);
        contentValues.put("_status", baseEntity.status);
    }

    public static void readCursor(BaseEntity baseEntity, Cursor cursor) {
        // Every listed column must be in the cursor, and the stored id replaces any generated one.
        baseEntity.uuid = cursor.getString(cursor.getColumnIndex("_id"));

        if (cursor.isNull(cursor.getColumnIndex("_system_id"))) {
            baseEntity.systemId = null;
        } else {
            baseEntity.systemId = cursor.getString(cursor.getColumnIndex("_system_id"));
        }

        if (cursor.isNull(cursor.getColumnIndex("_params"))) {
            baseEntity.params = null;
        } else {
            try {
                baseEntity.params = new JSONObject(cursor.getString(cursor.getColumnIndex("_params")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        baseEntity.flags = cursor.getInt(cursor.getColumnIndex("_flags"));
        baseEntity.createdTime = cursor.getLong(cursor.getColumnIndex("_created"));
        baseEntity.modifiedTime = cursor.getLong(cursor.getColumnIndex("_modified"));
        baseEntity.status = cursor.getInt(cursor.getColumnIndex("_status"));
    }

    /**
     * Params are created on first access, so the getters never see null.
     */
    private JSONObject getOrCreateParams() {
        if (this.params != null) {
            return this.params;
        } else {
            this.params = new JSONObject();
            return this.params;
        }
    }

    public Boolean getBooleanParam(String key, Boolean defaultValue) {
        JSONObject params = getOrCreateParams();
        // Locks on the params object. A stored value of the wrong type returns the default.
        synchronized (params) {
            if (params.has(key)) {
                try {
                    return params.getBoolean(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return defaultValue;
        }
    }

    public Integer getIntegerParam(String key, Integer defaultValue) {
        JSONObject params = getOrCreateParams();
        synchronized (params) {
            if (params.has(key)) {
                try {
                    return params.getInt(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return defaultValue;
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public boolean hasParam(String key) {
        JSONObject params = getOrCreateParams();
        synchronized (params) {
            return params.has(key);
        }
    }

    public String getStringParam(String key, String defaultValue) {
        JSONObject params = getOrCreateParams();
        synchronized (params) {
            if (params.has(key)) {
                try {
                    return params.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return defaultValue;
        }
    }

    public String getSystemId() {
        return systemId;
    }

    public void markDeleted() {
        status = -1;
    }

    /**
     * The random UUID is created once and stays stable afterwards.
     */
    public String getId() {
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public boolean isDeleted() {
        return status == -1;
    }

    public void setParam(String key, Object value) {
        JSONObject params = getOrCreateParams();
        synchronized (params) {
            // A null value deletes the key, so hasParam then returns false.
            if (value == null) {
                params.remove(key);
            } else {
                try {
                    params.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * -1 means deleted and 0 is the default.
     */
    protected int status = 0; // -1 - deleted
}
