package app.database;

import java.util.List;

/**
 * Fluent holder for an item list; the list is stored by reference and userId and label have no
 * getter.
 */
public class ItemListBuilder {

    private String label = null;
    private int userId;
    private List<String> items = null;

    public ItemListBuilder() {
    }

    public List<String> getItems() {
        return items;
    }

    public ItemListBuilder withItems(List<String> items) {
        this.items = items;
        return this;
    }

    public ItemListBuilder withUserId(int userId) {
        this.userId = userId;
        return this;
    }

}
