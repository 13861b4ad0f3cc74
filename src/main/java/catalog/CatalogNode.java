package catalog;

import java.util.List;

/**
 * A directory or file of the test-drive tree. A file has no children (null).
 */
public class CatalogNode {

    private final String name;
    private final List<CatalogNode> children;

    public CatalogNode(String name, List<CatalogNode> children) {
        this.name = name;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public List<CatalogNode> getChildren() {
        return children;
    }
}
