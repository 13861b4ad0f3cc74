package catalog;

/**
 * The test-drive directory tree from the server: the base path of the files and the root node.
 */
public class Catalog {

    private final String basePath;
    private final CatalogNode root;

    public Catalog(String basePath, CatalogNode root) {
        this.basePath = basePath;
        this.root = root;
    }

    public String getBasePath() {
        return basePath;
    }

    public CatalogNode getRoot() {
        return root;
    }
}
