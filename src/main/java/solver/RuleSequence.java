/*
 * Describes rule levels indexed from 0, where each level is a list of strategies. Builder appends
 * levels in call order and rejects empty ones. build returns a sequence over a snapshot of the
 * levels.
 */
package solver;

import strategy.Strategy;

import java.util.ArrayList;
import java.util.List;

public interface RuleSequence {
    List<Strategy> getRules(int i);

    int getSize();

    public static final class Builder {
        private final List<List<Strategy>> levels = new ArrayList<>();

        public Builder addLevel(Strategy... rules) {
            if (rules.length == 0) {
                throw new IllegalArgumentException();
            }
            // List.of makes the level unmodifiable and throws if any rule is null.
            this.levels.add(List.of(rules));
            return this;
        }

        public RuleSequence build() {
            // Copies the outer list so that later addLevel calls on this builder leave already
            // built sequences unchanged.
            final List<List<Strategy>> levels = new ArrayList<>(this.levels);
            return new RuleSequence() {
                @Override
                public int getSize() {
                    return levels.size();
                }

                @Override
                public List<Strategy> getRules(int index) {
                    return levels.get(index);
                }
            };
        }
    }
}
