package app.database;

import java.util.List;

/**
 * Fluent holder for an item list; the list is stored by reference and index and label have no
 * getter.
 */
public class ItemListBuilder {

    private String label = null;
    private int index;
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

    public ItemListBuilder withIndex(int index) {
        this.index = index;
        return this;
    }

}
