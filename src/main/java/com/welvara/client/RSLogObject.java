/*
 * Wraps one JSON payload and offers it as the object, as its string form, or as an unsigned 32-bit
 * hash of that string that is computed once and then cached.
 */
package com.welvara.client;

import org.json.JSONObject;

public class RSLogObject
{
        private JSONObject m_trackingObject      = null;

        private long       m_dataHash            = 0;

        public RSLogObject(JSONObject data) {
                m_trackingObject = data;
        }

        public JSONObject getTrackingObject() {
                return m_trackingObject;
        }

        public String getTrackingString() {
                return m_trackingObject.toString();
        }

        public long getHash() {
                // The mask maps String.hashCode into 0..4294967295, so -1 becomes 4294967295. A
                // stored 0 means "not yet computed": a payload whose hash is 0 is rehashed on
                // every call, and edits to the JSON after the first nonzero result do not change
                // the cached value.
                if (m_dataHash == 0) {
                        m_dataHash = m_trackingObject.toString().hashCode() & 0xffffffffL;
                }
                return m_dataHash;
        }
}
