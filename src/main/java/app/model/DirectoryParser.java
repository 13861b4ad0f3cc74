/*
 * Turns a JSON document into a Catalog. parse reads the "root" string and passes the
 * "directoryList" object to parseNode, which recurses through nested "elems" arrays to build a
 * CatalogNode tree. Any parse failure is logged and gives null instead of being thrown.
 */
package app.model;

import catalog.Catalog;
import catalog.CatalogNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

import log.Logger;

public class DirectoryParser {
    private static final String TAG = "DirectoryParser";

    /**
     * Builds one node recursively. An object with no "elems" array becomes a leaf with a null
     * child list. A node whose array is empty, or whose children all fail, returns null, so its
     * parent drops it. A missing "name" is also logged and returns null.
     */
    private CatalogNode parseNode(final JSONObject node) {
        CatalogNode result = null;
        JSONArray elems = null;
        try {
            try {
                elems = node.getJSONArray("elems");
            } catch (final JSONException e) {
                // No child elements: leaf node
            }
            List list = null;
            if (elems != null) {
                list = new LinkedList();
                for (int i = 0; i < elems.length(); i++) {
                    final CatalogNode elem = parseNode(elems.getJSONObject(i));
                    if (elem != null) list.add(elem);
                }
            }
            // Example: "elems" present but holding 0 usable children gives a list of size 0, so no
            // node is made. With no "elems" at all the list is null and a leaf is made.
            if (list == null || list.size() > 0)
                result = new CatalogNode(node.getString("name"), list);
        } catch (final JSONException e) {
            Logger.logException(TAG, "JSON Ausnahme beim Parsen!", e);
        } catch (final Throwable t) {
            Logger.logException(TAG, "Unerwarteter Fehler", t);
        }
        return result;
    }

    public Catalog parse(final String jsonData) {
        Catalog result = null;
        if (jsonData != null && !jsonData.isEmpty()) {
            try {
                final JSONObject node = new JSONObject(jsonData);
                final String root = node.getString("root");
                // dirNode can be null here, for example when the top-level "elems" array was
                // empty, and the Catalog is still built with it.
                final CatalogNode dirNode = parseNode(node.getJSONObject("directoryList"));
                result = new Catalog(root, dirNode);
            } catch (final JSONException e) {
                Logger.logException(TAG, "JSON Ausnahme beim Parsen!", e);
            } catch (final Throwable t) {
                Logger.logException(TAG, "Unerwarteter Fehler", t);
            }
        }
        return result;
    }
}
