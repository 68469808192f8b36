/*
 * Wraps one int with a single optional listener. setValue stores the new value before notifying,
 * so onChange can read it through getValue.
 */
package me.ralrarex.classes;

/**
 * An int that tells its listener each time setValue is called.
 */
public class IntVariable {
    private int value;

    private ChangeListener listener;

    public interface ChangeListener {
        void onChange();
    }

    public IntVariable(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        if (listener != null)
            listener.onChange();
    }

    /**
     * Replaces any earlier listener, since there is only one slot; passing null stops
     * notifications.
     */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }
}
