package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

/**
 * A drawable container that picks the child to show by matching the current state set.
 */
abstract class StateListDrawable extends DrawableContainer {
    private StateListState state;
    private boolean mutated;

    StateListDrawable(StateListState state) {
        if(state != null) {
            setConstantState(state);
        }
    }

    @Override
    public void applyTheme(Resources.Theme t) {
        super.applyTheme(t);

        // Re-apply the current state after theming so the selected child matches the themed
        // children.
        onStateChange(getState());
    }

    @Override
    protected abstract boolean onStateChange(int[] stateSet);

    @Override
    protected void setConstantState(DrawableContainerState state) {
        super.setConstantState(state);

        // Other container states are still passed to super but leave this.state unchanged.
        if(state instanceof StateListState) {
            this.state = (StateListState)state;
        }
    }

    /**
     * Builds a state spec from item attributes. A true flag adds its attribute id and a false flag
     * adds the negated id, meaning that state must be absent. For example state_pressed="true" and
     * state_enabled="false" give [pressed, -enabled]. Unresolved attributes, id and drawable are
     * skipped.
     */
    int[] getStateFromAttributes(AttributeSet attrs) {
        int count = attrs.getAttributeCount();
        int[] states = new int[count];
        int stx = 0;

        for(int i = 0; i < count; ++i) {
            int attr = attrs.getAttributeNameResource(i);
            if(attr != 0 && attr != android.R.attr.id && attr != android.R.attr.drawable) {
                states[stx++] = attrs.getAttributeBooleanValue(i, false) ? attr : -attr;
            }
        }
        // Trims the array to the stx entries actually filled.
        return StateSet.trimStateSet(states, stx);
    }

    @Override
    public Drawable mutate() {
        // The mutated flag makes the state mutation happen at most once per drawable.
        if(!mutated && super.mutate() == this) {
            state.mutate();
            mutated = true;
        }

        return this;
    }

    /**
     * Contains the constant state for the associated Drawable.
     */
    abstract static class StateListState extends DrawableContainerState {
        int[][] stateSets;

        StateListState(StateListState orig, StateListDrawable owner, Resources res) {
            super(orig, owner, res);

            if(orig != null) {
                // The array is shared with orig here, not copied.
                stateSets = orig.stateSets;
            } else {
                stateSets = new int[getCapacity()][];
            }
        }

        /**
         * Add a new state set to drawable mapping.
         *
         * @param stateSet - Array of state attribute ids to associate with the drawable.
         * @param drawable - The drawable to show.
         */
        int addStateSet(int[] stateSet, Drawable drawable) {
            int pos = addChild(drawable);
            // stateSets is indexed like the children, so the position from addChild addresses
            // both.
            stateSets[pos] = stateSet;
            return pos;
        }

        @Override
        public void growArray(int indexTo, int indexFrom) {
            super.growArray(indexTo, indexFrom);

            // The new array has length indexFrom and keeps the first indexTo entries.
            int[][] ss = new int[indexFrom][];
            System.arraycopy(stateSets, 0, ss, 0, indexTo);
            stateSets = ss;
        }

        /**
         * Returns the index of the first state set matching the given state, or -1 if none matches.
         */
        int findStateSet(int[] stateSet) {
            // The first match wins, so sets added earlier take priority; an empty set matches
            // every state.
            int[][] ss = stateSets;

            final int N = getChildCount();
            for(int i = 0; i < N; ++i) {
                if(StateSet.stateSetMatches(ss[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        abstract void mutate();
    }
}
