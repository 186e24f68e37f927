/*
 * Fluent holder for two string values that start as null; each with-setter returns the same
 * builder for chaining, and label is never set or read.
 */
package app.database;

public class PunchDetailsBuilder {

    private String label = null;
    private String firstValue = null;
    private String secondValue = null;

    public PunchDetailsBuilder() {
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public PunchDetailsBuilder withFirstValue(String firstValue) {
        this.firstValue = firstValue;
        return this;
    }

    public PunchDetailsBuilder withSecondValue(String secondValue) {
        this.secondValue = secondValue;
        return this;
    }
}
