package com.jalrania.platyFramework;

/**
 * How FragNavController runs its fragment transactions; for now the transition of each one.
 */
public class FragNavTransactionOptions {
    public final int transition;

    private FragNavTransactionOptions(Builder builder) {
        transition = builder.transition;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int transition;

        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        public FragNavTransactionOptions build() {
            return new FragNavTransactionOptions(this);
        }
    }
}
