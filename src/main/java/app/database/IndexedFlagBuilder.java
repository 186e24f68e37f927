package app.database;

/**
 * Fluent holder for a tenant's configuration; the history work-number punch hours default to 0 and
 * the real-time multi-punch flag to false.
 */
public class IndexedFlagBuilder {

    private int historyWorkNumberPunchHours;
    private boolean realTimeMultiPunchEnabled = false;

    public IndexedFlagBuilder() {
    }

    public int getHistoryWorkNumberPunchHours() {
        return historyWorkNumberPunchHours;
    }

    public boolean isRealTimeMultiPunchEnabled() {
        return realTimeMultiPunchEnabled;
    }

    public IndexedFlagBuilder withHistoryWorkNumberPunchHours(int historyWorkNumberPunchHours) {
        this.historyWorkNumberPunchHours = historyWorkNumberPunchHours;
        return this;
    }

    public IndexedFlagBuilder withRealTimeMultiPunchEnabled(boolean realTimeMultiPunchEnabled) {
        this.realTimeMultiPunchEnabled = realTimeMultiPunchEnabled;
        return this;
    }

}
