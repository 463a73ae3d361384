package com.vellenix.android;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** A settings toggle row: a click hands the opposite of the current value to the action. */
final class ToggleAction {
    private final Function1<Boolean, Unit> action;
    private final boolean value;

    ToggleAction(Function1<Boolean, Unit> action, boolean value) {
        this.action = action;
        this.value = value;
    }

    public Unit invoke() {
        return action.invoke(!value);
    }
}
