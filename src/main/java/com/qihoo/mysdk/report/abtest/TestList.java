package com.qihoo.mysdk.report.abtest;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of A/B test ids as the server and the cache write it: the ids joined by ",".
 */
final class TestList {

    static final class Item {
        final String testId;

        Item(String testId) {
            this.testId = testId;
        }
    }

    static final class Builder {
        final List<Item> items = new ArrayList<Item>();

        Builder addTest(String testId) {
            items.add(new Item(testId));
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Item item : items) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(item.testId);
            }
            return sb.toString();
        }
    }

    final List<Item> items = new ArrayList<Item>();

    TestList(String text) {
        if (text != null) {
            for (String id : text.split(",")) {
                if (id.trim().length() > 0) {
                    items.add(new Item(id.trim()));
                }
            }
        }
    }

    /** An empty list to build the next one in. */
    Builder newBuilder() {
        return new Builder();
    }

    /** The tests of current that were already in previous: those stay joined. */
    static TestList diff(TestList current, TestList previous) {
        TestList kept = new TestList(null);
        for (Item item : current.items) {
            for (Item old : previous.items) {
                if (old.testId.equals(item.testId)) {
                    kept.items.add(item);
                    break;
                }
            }
        }
        return kept;
    }
}
