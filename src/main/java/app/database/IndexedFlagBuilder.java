package app.database;

/**
 * Fluent holder pairing an index with a flag; the index defaults to 0 and the flag to false.
 */
public class IndexedFlagBuilder {

    private int index;
    private boolean enabled = false;

    public IndexedFlagBuilder() {
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public IndexedFlagBuilder withIndex(int index) {
        this.index = index;
        return this;
    }

    public IndexedFlagBuilder withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

}
