package app.model;

import catalog.Catalog;
import catalog.CatalogNode;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import java.util.LinkedList;
import java.util.List;

import log.Logger;

public class DirectoryParser {
    private static final String TAG = "x";

    /**
     * A missing "elems" array means a leaf, which gets a null child list. Children that fail to
     * parse are skipped. Any error makes this return null.
     */
    private CatalogNode parseNode(final JsonObject node) {
        CatalogNode result = null;
        JsonArray elems = null;
        try {
            try {
                elems = node.getArray("elems");
            } catch (final JsonException e) {
                // No child elements: leaf node
            }
            List list = null;
            if (elems != null) {
                list = new LinkedList();
                for (int i = 0; i < elems.length(); i++) {
                    final CatalogNode elem = parseNode(elems.getObject(i));
                    if (elem != null) list.add(elem);
                }
            }
            // A branch whose "elems" array yields no surviving children returns null and is
            // dropped by its parent.
            if (list == null || list.size() > 0)
                result = new CatalogNode(node.getString("name"), list);
        } catch (final JsonException e) {
            Logger.logException(TAG, "JSON Ausnahme beim Parsen!", e);
        } catch (final Throwable t) {
            Logger.logException(TAG, "Unerwarteter Fehler", t);
        }
        return result;
    }

    /**
     * Returns null for null or empty input and on any error.
     */
    public Catalog parse(final String jsonData) {
        Catalog result = null;
        if (jsonData != null && !jsonData.isEmpty()) {
            try {
                final JsonObject node = new JsonObject(jsonData);
                final String root = node.getString("root");
                // A null directory node still produces a Catalog with the given root.
                final CatalogNode dirNode = parseNode(node.getObject("directoryList"));
                result = new Catalog(root, dirNode);
            } catch (final JsonException e) {
                Logger.logException(TAG, "JSON Ausnahme beim Parsen!", e);
            } catch (final Throwable t) {
                Logger.logException(TAG, "Unerwarteter Fehler", t);
            }
        }
        return result;
    }
}
